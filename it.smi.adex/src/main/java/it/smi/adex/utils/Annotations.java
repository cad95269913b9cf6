/*
 * Declares the event payload classes and the binding-type annotations that observers use to
 * exchange events through the injection container. The nested static classes are the payloads.
 * Most are empty, so their type alone is the signal. A few carry a message or a customer code,
 * SCStatusChangedEvent carries five values fixed at construction, and ExistArt55Event holds a flag
 * that an observer can write back. The annotations that follow have no members and may be put only
 * on fields and parameters, where the container matches them by annotation type. The outer class
 * only groups these nested types and holds no state.
 */
package it.smi.adex.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.math.BigDecimal;

import javax.inject.BindingType;

/**
 * <h1>Annotations</h1>
 * 
 * <p>
 * classe contenente tutti gli eventi che possono essere generati e raccolti all'interno di un
 * EventObserver.
 *
 */
public class Annotations {

  /**
   * Marker event with no fields. It is built with the implicit no-argument constructor, and an
   * observer learns everything from the event's class. Adding state later means changing the
   * places that create it.
   */
  public static class CheckXmlEvent {}

  public static class ChangeDateEvent {}

  public static class PEPPOLChangeDateEvent {}

  /**
   * Carries one message string. The constructor accepts null, in which case getErrorMessage
   * returns null, so observers should not assume text is present.
   */
  public static class ErrorLoginEvent {

    /**
     * The null initializer never survives construction, because the only constructor always
     * assigns msg, possibly to null.
     */
    String msg = null;

    public ErrorLoginEvent(final String message) {

      msg = message;

    }

    /**
     * Returns the same String reference given to the constructor. Strings are immutable, so every
     * observer sees the same unchanging text.
     */
    public String getErrorMessage() {

      return msg;

    }

  }

  /**
   * Same shape as ErrorLoginEvent but a distinct class, so an observer typed on one is never
   * handed the other, even when the messages are identical.
   */
  public static class PEPPOLErrorLoginEvent {

    String msg = null;

    public PEPPOLErrorLoginEvent(final String message) {

      msg = message;

    }

    public String getErrorMessage() {

      return msg;

    }

  }

  /**
   * Three separate empty marker types, so each can be observed without receiving the other two.
   */
  public static class EnabledSendEvent {}

  public static class EnabledSendReverseInvoiceIntegrationEvent {}

  public static class PEPPOLEnabledSendEvent {}

  /**
   * Message holder of the same shape as the login events. A null message is stored and returned
   * unchanged.
   */
  public static class DILExtractionErrorEvent {

    String msg = null;

    public DILExtractionErrorEvent(final String message) {

      msg = message;

    }

    public String getErrorMessage() {

      return msg;

    }

  }

  /**
   * Structurally identical to DILExtractionErrorEvent but kept as its own type, so an observer of
   * one is not notified for the other.
   */
  public static class SCExtractionErrorEvent {

    String msg = null;

    public SCExtractionErrorEvent(final String message) {

      msg = message;

    }

    public String getErrorMessage() {

      return msg;

    }

  }

  /**
   * Marker event with no payload; only its type carries meaning.
   */
  public static class ApplicationStartedEvent {}

  /**
   * Answered by the observer of ExistArt55: whether the add-on's master file is on the host.
   */
  public static class ExistArt55Event {

    /**
     * Starts false, so if no observer calls setExistArt55 the code that fired the event reads
     * false from the same instance afterwards. The flag is only worth reading back once the fire
     * call has returned.
     */
    private boolean existArt55 = false;

    public boolean getExistArt55() {
      return existArt55;
    }

    /**
     * Plain assignment with no accumulation. If several observers set the flag, the last write
     * wins, and a later false overwrites an earlier true.
     */
    public void setExistArt55(final boolean exists) {
      existArt55 = exists;
    }

  }

  /**
   * Bundles five values. There are no setters, so code outside this package sees them fixed once
   * the event is built.
   */
  public static class SCStatusChangedEvent {

    BigDecimal ANFO = null;
    private String TPIN = null;
    private BigDecimal NUFO = null;
    private String CFPC = null;
    private BigDecimal PRCE = null;

    /**
     * No argument is checked; nulls are stored as given and returned by the matching getter.
     * BigDecimal and String are immutable, so keeping the caller's references lets no later change
     * leak in.
     */
    public SCStatusChangedEvent(final BigDecimal ANFO,
        final String TPIN,
        final BigDecimal NUFO,
        final String CFPC,
        final BigDecimal PRCE) {

      this.ANFO = ANFO;
      this.TPIN = TPIN;
      this.NUFO = NUFO;
      this.CFPC = CFPC;
      this.PRCE = PRCE;

    }

    /**
     * Each getter returns one constructor argument: getAnno gives ANFO, getTipo TPIN,
     * getNumeroFornitura NUFO, getPercipiente CFPC and getProgressivo PRCE. ANFO, NUFO and PRCE
     * share the BigDecimal type, and TPIN and CFPC share String. Swapping two of them in the
     * constructor call or its parameter list would still compile while handing observers the wrong
     * value.
     */
    public BigDecimal getAnno() {

      return ANFO;

    }

    public String getTipo() {

      return TPIN;

    }

    public BigDecimal getNumeroFornitura() {

      return NUFO;

    }

    public String getPercipiente() {

      return CFPC;

    }

    public BigDecimal getProgressivo() {

      return PRCE;

    }

  }

  /**
   * Start of a long run of empty marker events. Each is a separate type, so observers select the
   * one they need by class alone, and adding a new event means adding a new class here.
   */
  public static class SingleCertificationRefreshEvent {}

  public static class InvoiceExtractionChangeEvent {}

  public static class GenericCustomerExtensionChangeEvent {}

  public static class SupplierExtensionChangeTagsEvent {}

  public static class ReceivedElectronicInovicesManagementChangeTagsEvent {}

  public static class VatDeclarationGbChangeRecordEvent {}

  public static class VatDeclarationDetailGbChangeRecordEvent {}

  public static class VatDeclarationTransmissionGbChangeRecordEvent {}

  /**
   * The EnterpriseCrisis events are all empty. Having one class each lets an observer react to one
   * of them without being called for the others.
   */
  public static class EnterpriseCrisisGalileoReclRefreshEvent {}

  public static class EnterpriseCrisisGalileoReclFinancialRefreshEvent {}

  public static class EnterpriseCrisisRefReclRefreshEvent {}

  public static class EnterpriseCrisisRefReclFinancialRefreshEvent {}

  public static class EnterpriseCrisisCheckListRefreshEvent {}

  public static class EnterpriseCrisisDelayPaymentEmployeeRefreshEvent {}

  public static class EnterpriseCrisisDelayPaymentSuppliersRefreshEvent {}

  public static class EnterpriseCrisisIndexCalculationRefreshEvent {}

  public static class EnterpriseCrisisAnalysisListRefreshEvent {}

  public static class EnterpriseCrisisExhibitsRefreshEvent {}

  public static class EnterpriseCrisisTaxDebtsRefreshEvent {}

  /**
   * Separate empty types again. Firing one never reaches observers declared for a sibling with a
   * similar name.
   */
  public static class ItVatDeclarationTransmissionChangeRecordEvent {}

  public static class ItVatDeclarationVpReferenceChangeEvent {}

  public static class ItVatDeclarationDetailChangeEvent {}

  /**
   * Mod347 markers carry no data. An observer that needs the current record must fetch it itself,
   * since nothing travels in the event.
   */
  public static class Mod347DeclarationsListRefreshEvent {}

  public static class Mod347CheckListRefreshEvent {}

  /**
   * Unlike the neighbouring refresh events, this one carries a single string, CODCLI, which
   * observers read through getCODCLI. Null is stored and returned unchanged, and there is no
   * setter.
   */
  public static class ReverseInvoicesIntegrationSuppliersExtensionRefreshEvent {

    private String CODCLI = null;

    public ReverseInvoicesIntegrationSuppliersExtensionRefreshEvent(final String codcli) {

      CODCLI = codcli;

    }

    public String getCODCLI() {

      return CODCLI;

    }
  }

  /**
   * More Mod347 markers; each class is distinct, so their observers are independent.
   */
  public static class Mod347CustomersSuppliersDetailRefreshEvent {}

  public static class Mod347OperationsDetailRefreshEvent {}

  public static class Mod347DeclarantDataRefreshEvent {}

  public static class Mod347PropertiesDataRefreshEvent {}

  public static class Mod347SummaryRefreshEvent {}

  /**
   * Empty event; its type alone carries the signal.
   */
  public static class SendDataToXCDialogOkPressedEvent {}

  public static class NewNotifificationsEvent {}

  public static class ReverseInvoicesIntegrationFormViewRefreshEvent {}

  public static class ChangeDateReverseInvoicesIntegrationEvent {}

  public static class ReverseInvoicesIntegrationExtrDocNotInGalileoViewRefreshEvent {}

  public static class ReverseInvoicesIntegrationViewRefreshEvent {}

  /**
   * Same message-holder shape as ErrorLoginEvent, kept as a distinct class so observers of
   * ErrorLoginEvent are not notified of it.
   */
  public static class ReverseInvoicesIntegrationErrorLoginEvent {

    String msg = null;

    public ReverseInvoicesIntegrationErrorLoginEvent(final String message) {

      msg = message;

    }

    public String getErrorMessage() {

      return msg;

    }

  }

  /**
   * Payload-free refresh markers; observers receive an instance with nothing to read.
   */
  public static class ReceivedInvoicesManagementViewRefreshEvent {}

  public static class ReceivedInvoicesCheckListViewRefreshEvent {}

  public static class VatDepositChangeRecordEvent {}

  public static class VatDepositRefreshEvent {}

  public static class ItVatDeclarationFromVatDepositDetailChangeEvent {}
  
  /**
   * The ManagementF24 events are empty. Detail and non-detail variants are separate classes, so
   * firing one does not reach observers of the other.
   */
  public static class ManagementF24CheckListRefreshEvent {}
  
  public static class ManagementF24RevenueSectionDetailRefreshEvent {}
  
  public static class ManagementF24RevenueSectionRefreshEvent {}

  public static class ManagementF24SummaryDetailRefreshEvent {}
  
  public static class ManagementF24InpsSectionDetailRefreshEvent {}
  
  public static class ManagementF24InpsSectionRefreshEvent {}
  
  public static class ManagementF24RegionsSectionDetailRefreshEvent {}
  
  public static class ManagementF24RegionsSectionRefreshEvent {}
  
  public static class ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent {}
  
  public static class ManagementF24ImuSectionAndOtherLocalTaxesRefreshEvent {}
  
  public static class ManagementF24InailSectionDetailRefreshEvent {}
  
  public static class ManagementF24InailSectionRefreshEvent {}

  public static class ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent {}
  
  public static class ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesRefreshEvent {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ApplicationStarted {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ChangeDate {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ChangeDateReverseInvoicesIntegration {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface CheckXml {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface DILExtractionError {}

  /**
   * Same member-less pattern. Renaming any of these annotations means updating every field and
   * parameter that carries it, because matching is by annotation type.
   */
  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnabledSend {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnabledSendReverseInvoiceIntegration {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisAnalysisListRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisCheckListRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisDelayPaymentEmployeeRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisDelayPaymentSuppliersRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisExhibitsRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisGalileoReclFinancialRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisGalileoReclRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisIndexCalculationRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisRefReclFinancialRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisRefReclRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface EnterpriseCrisisTaxDebtsRefresh {}

  /**
   * Has no message member, so text cannot be matched or filtered at the qualifier level. Any
   * message has to travel inside an event object.
   */
  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ErrorLogin {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface GenericCustomerExtensionChange {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface InvoiceExtractionChange {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ItVatDeclarationDetailChange {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ItVatDeclarationFromVatDepositDetailChange {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ItVatDeclarationTransmissionChangeRecord {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ItVatDeclarationVpReferenceChange {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24CheckListRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24ImuSectionAndOtherLocalTaxesDetailRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24ImuSectionAndOtherLocalTaxesRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24InailSectionDetailRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24InailSectionRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24InpsSectionDetailRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24InpsSectionRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24RegionsSectionDetailRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24RegionsSectionRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24RevenueSectionDetailRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24RevenueSectionRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ManagementF24SummaryDetailRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Mod347CheckListRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Mod347CustomersSuppliersDetailRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Mod347DeclarantDataRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Mod347DeclarationsListRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Mod347OperationsDetailRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Mod347PropertiesDataRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Mod347SummaryRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface NewNotififications {}

  /**
   * The PEPPOL qualifiers are distinct annotation types from ChangeDate, EnabledSend and
   * ErrorLogin, so uses of one never match uses of the other.
   */
  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface PEPPOLChangeDate {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface PEPPOLEnabledSend {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface PEPPOLErrorLogin {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ReceivedElectronicInovicesManagementChangeTags {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ReceivedInvoicesCheckListViewRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ReceivedInvoicesManagementViewRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ReverseInvoicesIntegrationErrorLogin {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ReverseInvoicesIntegrationExtrDocNotInGalileoViewRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ReverseInvoicesIntegrationFormViewRefresh {}

  /**
   * Since the annotation has no members, a value such as a CODCLI code cannot be expressed here.
   * It can only be carried inside an event object.
   */
  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ReverseInvoicesIntegrationSuppliersExtensionRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ReverseInvoicesIntegrationViewRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface SCExtractionError {}

  /**
   * Having no members, this qualifier cannot narrow delivery by any of the values an event
   * carries. Filtering on those values must happen inside the observer.
   */
  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface SCStatusChanged {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface SendDataToXCDialogOkPressed {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface SingleCertificationRefresh {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface SupplierExtensionChangeTags {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface VatDeclarationDetailGbChangeRecord {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface VatDeclarationGbChangeRecord {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface VatDeclarationTransmissionGbChangeRecord {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface VatDepositChangeRecord {}

  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface VatDepositRefresh {}

  /**
   * Sits outside the name ordering above. Declaration order has no effect on annotation lookup, so
   * moving it changes nothing.
   */
  @BindingType
  @Target({ ElementType.FIELD, ElementType.PARAMETER })
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ExistArt55 {}

}
