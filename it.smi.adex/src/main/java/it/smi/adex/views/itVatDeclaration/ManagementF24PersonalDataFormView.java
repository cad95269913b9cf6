/*
 * Edits the personal data behind one F24 header in an Eclipse view: supplier data kept in record
 * A, and taxpayer, signatory, co-obligated and deposit data kept in record M, both read and
 * written by the header's PROGID. createPartControl builds the XWT layout, adds the toolbar
 * actions, binds the widgets in loadWidgets and sets captions in setLabel. It then calls loadData,
 * which reads both records into originalValueMap through dbToVideoExchange and copies that map
 * onto the widgets. Every dirty check first copies the widgets into updatedValueMap through
 * videoToDbExchange and compares the two maps, and persist writes updatedValueMap onto the loaded
 * records and saves A, M and a record V. The header and the confirmation flag are static state set
 * through setValLoadData before the view opens; the flag decides whether the fields and the save
 * and confirm actions are enabled, and confirming sets it, advances the checklist and fires a
 * refresh event.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordA;
import it.smi.adex.entity.ManagementF24RecordA.ManagementF24RecordAEnum;
import it.smi.adex.entity.ManagementF24RecordM;
import it.smi.adex.entity.ManagementF24RecordM.ManagementF24RecordMEnum;
import it.smi.adex.entity.ManagementF24RecordV;
import it.smi.adex.enums.GenderEnum;
import it.smi.adex.enums.ManagementF24CheckListElement;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.Annotations.ManagementF24CheckListRefreshEvent;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Implements ISaveablePart2, so when the view closes the workbench asks isSaveOnCloseNeeded and
 * then promptToSaveOnClose. The toolbar actions do not go through the workbench: they call
 * isDirty, persist and loadData directly. Each of those paths refreshes updatedValueMap from the
 * widgets before comparing or saving.
 */
public class ManagementF24PersonalDataFormView extends ViewPart implements ISaveablePart2 {

	/**
	 * Identifier under which the workbench refers to this view, for example when another part
	 * opens it by id. Changing it changes how the view is found, not how it behaves once open.
	 */
	public static final String ID = "it.smi.adex.v.ManagementF24PersonalData";

	/**
	 * One logger per instance, used for load, save and confirmation errors. A database error
	 * during a load is only logged and the view stays open. A failed save is logged with its stack
	 * trace and also reported in a dialog.
	 */
	private final Logger log = Logger
			.getLogger(ManagementF24PersonalDataFormView.class);

	/**
	 * Fired by ConfirmDataAction after a confirmation, with the ManagementF24CheckListRefresh
	 * qualifier.
	 */
	private final Event<Annotations.ManagementF24CheckListRefreshEvent> event = new Event<Annotations.ManagementF24CheckListRefreshEvent>(
			Annotations.ManagementF24CheckListRefresh.class);

	/**
	 * Icon for the IBAN search button, from the shared image registry.
	 */
	private final Image editImage = Images.get(Images.EDIT);

	/**
	 * Record A values are keyed by "A" plus the enum name, and record M values by the bare enum
	 * name. Both enums share names such as CDFISFOR, SPINFAGG, COGNOPF, NOMEPF, SESSOPF and
	 * DTNAPF, so "ACDFISFOR" and "CDFISFOR" must stay two distinct entries. dbToVideoExchange,
	 * loadData, videoToDbExchange and persist must all build the same key, or a field silently
	 * stops being loaded, compared or saved.
	 */
	private Map<String, Object> originalValueMap = new HashMap<>();
	/**
	 * Rewritten from the widgets by videoToDbExchange on every dirty check. It reflects the screen
	 * as of the last isDirty call, not only the last save.
	 */
	private Map<String, Object> updatedValueMap = new HashMap<>();

	/**
	 * Caption labels, one per input field. loadWidgets finds them by their XWT element name and
	 * setLabel gives them their text, so a label missing from the layout makes setLabel fail when
	 * the view is created. The names follow the input widgets they describe, starting with the
	 * record A supplier fields.
	 */
	private Label supplierTypeLabel;
	private Label supplierFiscalCodeLabel;
	private Label supplierSurnamePhysicalPersonLabel;
	private Label supplierNamePhysicalPersonLabel;
	private Label supplierGenderPhysicalPersonLabel;
	private Label supplierDateOfBirthPhysicalPersonLabel;
	private Label supplierBirthPlacePhysicalPersonLabel;
	private Label supplierProvinceOfBirthPhysicalPersonLabel;
	private Label supplierMunicipalityOfResidencePhysicalPersonLabel;
	private Label supplierProvinceOfResidencePhysicalPersonLabel;
	private Label supplierResidenceAdressPhysicalPersonLabel;
	private Label supplierResidenceCapPhysicalPersonLabel;
	private Label supplierDenominationNotPhysicalPersonLabel;
	private Label supplierMunicipalityRegisteredOfficeNotPhysicalPersonLabel;
	private Label supplierProvinceRegisteredOfficeNotPhysicalPersonLabel;
	private Label supplierAdressRegisteredOfficeNotPhysicalPersonLabel;
	private Label supplierCapRegisteredOfficeNotPhysicalPersonLabel;
	private Label supplierMunicipalityTaxDomicileNotPhysicalPersonLabel;
	private Label supplierProvinceTaxDomicileNotPhysicalPersonLabel;
	private Label supplierAdressTaxDomicileNotPhysicalPersonLabel;
	private Label supplierCapTaxDomicileNotPhysicalPersonLabel;
	private Label userSpaceLabel;

	/**
	 * Captions for the record M part of the form: taxpayer tax code, header data, signatory,
	 * taxpayer residence and birth data, co-obligated party, IBAN, e-mail and summary currency.
	 */
	private Label taxpayerTaxCodeLabel;
	private Label userSpaceMLabel;
	private Label userSpaceFor24Label;
	private Label currencyLabel;
	private Label fiscalYearLabel;
	private Label flagSignatoryLabel;
	private Label taxCodeSignatoryLabel;
	private Label typeSignatoryLabel;
	private Label surnameSignatoryLabel;
	private Label nameSignatoryLabel;
	private Label genderSignatoryLabel;
	private Label birthDateSignatoryLabel;
	private Label birthPlaceSignatoryLabel;
	private Label provinceOfBirthSignatoryLabel;
	private Label municipalityOfResidenceSignatoryLabel;
	private Label provinceOfResidenceSignatoryLabel;
	private Label residenceCapSignatoryLabel;
	private Label residenceAdressSignatoryLabel;
	private Label municipalityOfResidenceTaxPayerLabel;
	private Label provinceOfResidenceTaxPayerLabel;
	private Label residenceCapTaxPayerLabel;
	private Label residenceAdressTaxPayerLabel;
	private Label phoneTaxPayerLabel;
	private Label surnameTaxPayerPhysicalPersonLabel;
	private Label nameTaxPayerPhysicalPersonLabel;
	private Label birthDateTaxPayerPhysicalPersonLabel;
	private Label genderTaxPayerPhysicalPersonLabel;
	private Label birthPlaceTaxPayerPhysicalPersonLabel;
	private Label provinceOfBirthTaxPayerPhysicalPersonLabel;
	private Label denominationTaxPayerNotPhysicalPersonLabel;
	private Label coobligatedIdentificationCodeLabel;
	private Label coobligatedTaxCodeLabel;
	private Label ibanLabel;
	private Label emailAddressLabel;
	private Label currencySummaryLabel;

	/**
	 * Record A supplier inputs. Plain Text fields carry String values and the Combo carries a
	 * GenderEnum position. The DateChooserCombo carries a date that is saved as a BigDecimal, and
	 * each FormattedText carries a CAP number shown with five digits.
	 */
	private Text supplierTypeText;
	private Text supplierFiscalCodeText;
	private Text supplierSurnamePhysicalPersonText;
	private Text supplierNamePhysicalPersonText;
	private Combo supplierGenderPhysicalPersonCombo;
	private DateChooserCombo supplierDateOfBirthPhysicalPersonText;
	private Text supplierBirthPlacePhysicalPersonText;
	private Text supplierProvinceOfBirthPhysicalPersonText;
	private Text supplierMunicipalityOfResidencePhysicalPersonText;
	private Text supplierProvinceOfResidencePhysicalPersonText;
	private Text supplierResidenceAdressPhysicalPersonText;
	private FormattedText supplierResidenceCapPhysicalPersonText;
	private Text supplierDenominationNotPhysicalPersonText;
	private Text supplierMunicipalityRegisteredOfficeNotPhysicalPersonText;
	private Text supplierProvinceRegisteredOfficeNotPhysicalPersonText;
	private Text supplierAdressRegisteredOfficeNotPhysicalPersonText;
	private FormattedText supplierCapRegisteredOfficeNotPhysicalPersonText;
	private Text supplierMunicipalityTaxDomicileNotPhysicalPersonText;
	private Text supplierProvinceTaxDomicileNotPhysicalPersonText;
	private Text supplierAdressTaxDomicileNotPhysicalPersonText;
	private FormattedText supplierCapTaxDomicileNotPhysicalPersonText;

	/**
	 * Record M inputs. fiscalYearText and flagSignatoryText are Buttons whose selection state is
	 * saved as BigDecimal 1 or 0, and typeSignatoryText holds a whole number through a
	 * BigDecimalFormatter. The signatory inputs, from taxCodeSignatoryText to
	 * residenceAdressSignatoryText, are enabled only while flagSignatoryText is selected and the
	 * view is editable.
	 */
	private Text userSpaceText;
	private Text taxpayerTaxCodeText;
	private Text userSpaceMText;
	private Text userSpaceFor24Text;
	private Text currencyText;
	private Button fiscalYearText;
	private Button flagSignatoryText;
	private Text taxCodeSignatoryText;
	private FormattedText typeSignatoryText;
	private Text surnameSignatoryText;
	private Text nameSignatoryText;
	private Combo genderSignatoryCombo;
	private DateChooserCombo birthDateSignatoryText;
	private Text birthPlaceSignatoryText;
	private Text provinceOfBirthSignatoryText;
	private Text municipalityOfResidenceSignatoryText;
	private Text provinceOfResidenceSignatoryText;
	private FormattedText residenceCapSignatoryText;
	private Text residenceAdressSignatoryText;
	private Text municipalityOfResidenceTaxPayerText;
	private Text provinceOfResidenceTaxPayerText;
	private FormattedText residenceCapTaxPayerText;
	private Text residenceAdressTaxPayerText;
	private Text phoneTaxPayerText;
	private Text surnameTaxPayerPhysicalPersonText;
	private Text nameTaxPayerPhysicalPersonText;
	private DateChooserCombo birthDateTaxPayerPhysicalPersonText;
	private Combo genderTaxPayerPhysicalPersonCombo;
	private Text birthPlaceTaxPayerPhysicalPersonText;
	private Text provinceOfBirthTaxPayerPhysicalPersonText;
	private Text denominationTaxPayerNotPhysicalPersonText;
	private Text coobligatedIdentificationCodeText;
	private Text coobligatedTaxCodeText;
	/**
	 * The IBAN can be typed directly or filled by the dialog that buttonSearchIban opens. Either
	 * way it reaches the database only through a later save.
	 */
	private Text ibanText;
	private Button buttonSearchIban;
	private Text emailAddressText;
	private Text currencySummaryText;

	/**
	 * Titled sections of the form. Only their captions are set in this class, in setLabel; the
	 * layout decides what each one contains.
	 */
	private Group physicalPerson;
	private Group notPhysicalPerson;
	private Group additionalDateHeader;
	private Group otherDataOfDelegation;
	private Group signatory;
	private Group taxPayerPhysicalPerson;
	private Group coobligated;
	private Group additionalDateDeposit;

	/**
	 * Kept as plain Action fields so that setActionsEnabled can write each action's computed
	 * isEnabled back through setEnabled.
	 */
	private Action reload;
	private Action save;
	private Action confirmData;
	/**
	 * Both fields are static, so every open instance of this view shares one header record and one
	 * confirmation flag. setValLoadData must run before the view is created, because
	 * dbToVideoExchange, persist and ConfirmDataAction all read the PROGID from recHeader. The
	 * last call wins for all instances.
	 */
	private static SimpleRecord recHeader;
	/**
	 * Set by setValLoadData and switched to true by ConfirmDataAction after a confirmation. Only
	 * setValLoadData can set it back to false. It is passed to ManagementF24Utils.isViewEnabled by
	 * setFieldsEnabled, SaveAction and ConfirmDataAction.
	 */
	private static boolean isRecOfConfirmPresent;

	/**
	 * The records read by the most recent dbToVideoExchange. persist writes the edited values onto
	 * these same instances and saves them, so a load must have run before any save. They have no
	 * access modifier, so other classes in the package can reach them.
	 */
	ManagementF24RecordA loadValuesRecordA;
	ManagementF24RecordM loadValuesRecordM;

	/**
	 * Stores the header record and whether a confirmation record already exists. Call it before
	 * opening the view. A later call changes what the next load, save or confirmation uses, even
	 * in a view that is already open.
	 */
	public static void setValLoadData(SimpleRecord rec, boolean isRecPresent) {
		// These are plain assignments: nothing is reloaded here. An open view keeps showing its
		// old data and its old enabled state until its next loadData, which then uses the new
		// header and flag.
		recHeader = rec;
		isRecOfConfirmPresent = isRecPresent;
	}

	/**
	 * Create contents of the view part.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Builds the widget tree declared in this class's XWT layout. The returned root is the
		// control that loadWidgets searches by element name.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
				ManagementF24PersonalDataFormView.class, Messages.class);
		// The actions are created before loadData runs, because loadData calls setActionsEnabled
		// on these fields.
		ReloadAction reloadAction = new ReloadAction();
		reload = reloadAction;
		// Each action is added to the view's own toolbar in turn, giving the order reload, save,
		// confirm. The toolbar reads each action's enablement through isEnabled, and
		// setActionsEnabled refreshes it after every load.
		getViewSite().getActionBars().getToolBarManager().add(reloadAction);
		SaveAction saveAction = new SaveAction();
		save = saveAction;
		getViewSite().getActionBars().getToolBarManager().add(saveAction);
		ConfirmDataAction confirmDataAction = new ConfirmDataAction();
		confirmData = confirmDataAction;
		getViewSite().getActionBars().getToolBarManager()
				.add(confirmDataAction);
		// load widgets
		loadWidgets(viewCtrl);
		// set message in view
		setLabel();
		// A database error is only logged. The view still opens, showing whatever was loaded
		// before the error plus the defaults set in loadWidgets.
		try {
			// load data
			loadData();
		} catch (SQLException e) {
			// write error in log
			log.error(e.getMessage());
		}
		// Listeners are added after the first load. Programmatic changes made during that load
		// raise no SWT events anyway.
		addButtonListener();
	}

	/**
	 * Adds the two listeners that react to user input: the IBAN search button and the signatory
	 * checkbox. It runs once, after the first load. Running it again would add every listener a
	 * second time, because SWT keeps each listener it is given.
	 */
	private void addButtonListener() {
		// add dialog listener
		buttonSearchIban.addSelectionListener(new SelectionAdapter() {

			// The IBAN text is replaced only when the dialog closes with OK. Cancelling keeps the
			// current text.
			public void widgetSelected(SelectionEvent e) {
				// The dialog's parent is whatever shell is active at click time.
				// Display.getCurrent() returns the UI thread's display because SWT delivers
				// selection events on that thread.
				ManagementF24SettingPaymentIbanDialog dialogSettingPaymentIban = new ManagementF24SettingPaymentIbanDialog(
						Display.getCurrent().getActiveShell());
				// The dialog's return code is compared with Window.OK. Any other code, such as
				// closing the window, leaves ibanText unchanged.
				int ok = dialogSettingPaymentIban.open();
				if (ok == Window.OK) {
					// The IBAN chosen in the dialog becomes an ordinary edit. The next dirty check
					// sees it as a change against the loaded IBAN, and it is written only by a
					// later save.
					ibanText.setText(dialogSettingPaymentIban.getIban());
				}
			}

		});

		// Checking the box only enables the signatory fields. Unchecking disables them and clears
		// them: text to "", type and CAP to 0, gender to position 0, date to null. Re-checking
		// does not bring earlier values back, and a later save writes the cleared values.
		flagSignatoryText.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// getSelection already reflects the click when widgetSelected runs, so a true
				// result means the user has just checked the box.
				if (flagSignatoryText.getSelection()) {
					taxCodeSignatoryText.setEnabled(true);
					typeSignatoryText.getControl().setEnabled(true);
					surnameSignatoryText.setEnabled(true);
					nameSignatoryText.setEnabled(true);
					genderSignatoryCombo.setEnabled(true);
					birthDateSignatoryText.setEnabled(true);
					birthPlaceSignatoryText.setEnabled(true);
					provinceOfBirthSignatoryText.setEnabled(true);
					municipalityOfResidenceSignatoryText.setEnabled(true);
					provinceOfResidenceSignatoryText.setEnabled(true);
					residenceCapSignatoryText.getControl().setEnabled(true);
					residenceAdressSignatoryText.setEnabled(true);

				} else {
					taxCodeSignatoryText.setEnabled(false);
					taxCodeSignatoryText.setText("");
					typeSignatoryText.getControl().setEnabled(false);
					// The type and CAP fields are reset with setValue(0), not emptied. persist
					// rebuilds these two with new BigDecimal(value.toString()), which needs a
					// value to convert.
					typeSignatoryText.setValue(0);
					surnameSignatoryText.setEnabled(false);
					surnameSignatoryText.setText("");
					nameSignatoryText.setEnabled(false);
					nameSignatoryText.setText("");
					genderSignatoryCombo.setEnabled(false);
					// Position 0 is the first GenderEnum constant, the same default that
					// loadWidgets selects. On save it becomes GenderEnum.fromIndex(0).getValue().
					genderSignatoryCombo.select(0);
					birthDateSignatoryText.setEnabled(false);
					// A null date is saved as BigDecimal.ZERO by videoToDbExchange. When the
					// record is read again, loadData clears the widget because "0" is not 8
					// characters long.
					birthDateSignatoryText.setValue(null);
					birthPlaceSignatoryText.setEnabled(false);
					birthPlaceSignatoryText.setText("");
					provinceOfBirthSignatoryText.setEnabled(false);
					provinceOfBirthSignatoryText.setText("");
					municipalityOfResidenceSignatoryText.setEnabled(false);
					municipalityOfResidenceSignatoryText.setText("");
					provinceOfResidenceSignatoryText.setEnabled(false);
					provinceOfResidenceSignatoryText.setText("");
					residenceCapSignatoryText.getControl().setEnabled(false);
					residenceCapSignatoryText.setValue(0);
					residenceAdressSignatoryText.setEnabled(false);
					residenceAdressSignatoryText.setText("");
				}
			}

			// A default selection, such as pressing Enter on the box, does nothing. Only
			// widgetSelected changes the signatory fields.
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

	}

	/**
	 * Captions are assembled from message fragments. Those joined with "\r" put the qualifier
	 * after a carriage return, the others after a space. The group titles are set here too.
	 */
	private void setLabel() {
		physicalPerson.setText(Messages.personafisica);
		notPhysicalPerson.setText(Messages.personanonfisica);
		additionalDateHeader.setText(Messages.ulterioriinformazioni);
		otherDataOfDelegation.setText(Messages.altridatidelladelega);
		signatory.setText(Messages.versantefirmatario);
		taxPayerPhysicalPerson.setText(Messages.contribuente);
		coobligated.setText(Messages.coobbligato);
		// The header group and the deposit group get the same title, ulterioriinformazioni. They
		// are told apart only by where they sit in the layout.
		additionalDateDeposit.setText(Messages.ulterioriinformazioni);
		supplierTypeLabel.setText(Messages.tipoinvio);
		// Most captions join two message fragments with a space. For example, the supplier tax
		// code caption is codicefiscale followed by trasmittente, and the birth date caption is
		// data followed by dinascita.
		supplierFiscalCodeLabel.setText(Messages.codicefiscale + " "
				+ Messages.trasmittente);
		supplierSurnamePhysicalPersonLabel.setText(Messages.cognome);
		supplierNamePhysicalPersonLabel.setText(Messages.nome);
		supplierGenderPhysicalPersonLabel.setText(Messages.sesso);
		supplierDateOfBirthPhysicalPersonLabel.setText(Messages.data + " "
				+ Messages.dinascita);
		supplierBirthPlacePhysicalPersonLabel
				.setText(Messages.comuneostatoestero + " " + Messages.dinascita);
		supplierProvinceOfBirthPhysicalPersonLabel
				.setText(Messages.sigladellaprovincia + " "
						+ Messages.dinascita);
		// The " o " joining residence and tax domicile is a literal in the code, not a message.
		// That part of these captions is therefore the same in every language that Messages
		// supplies.
		supplierMunicipalityOfResidencePhysicalPersonLabel
				.setText(Messages.comune347 + "\r"
						+ Messages.dellaresidenzaanagrafica + " o "
						+ Messages.deldomiciliofiscale);
		supplierProvinceOfResidencePhysicalPersonLabel
				.setText(Messages.sigladellaprovincia + "\r"
						+ Messages.dellaresidenzaanagrafica + " o "
						+ Messages.deldomiciliofiscale);
		supplierResidenceAdressPhysicalPersonLabel.setText(Messages.indirizzo347
				+ "\r" + Messages.dellaresidenzaanagrafica + " o "
				+ Messages.deldomiciliofiscale);
		supplierResidenceCapPhysicalPersonLabel.setText(Messages.cap + "\r"
				+ Messages.dellaresidenzaanagrafica + " o "
				+ Messages.deldomiciliofiscale);
		// The non-physical-person supplier captions join their fragments with a space rather than
		// a carriage return. Registered office and tax domicile each get their own four captions:
		// municipality, province, address and CAP.
		supplierDenominationNotPhysicalPersonLabel
				.setText(Messages.denominazione);
		supplierMunicipalityRegisteredOfficeNotPhysicalPersonLabel
				.setText(Messages.comune347 + " "
						+ Messages.dellasedelegale);
		supplierProvinceRegisteredOfficeNotPhysicalPersonLabel
				.setText(Messages.sigladellaprovincia + " "
						+ Messages.dellasedelegale);
		supplierAdressRegisteredOfficeNotPhysicalPersonLabel
				.setText(Messages.indirizzo347 + " "
						+ Messages.dellasedelegale);
		supplierCapRegisteredOfficeNotPhysicalPersonLabel.setText(
				Messages.cap + " " + Messages.dellasedelegale
			
			);
			
		supplierMunicipalityTaxDomicileNotPhysicalPersonLabel
				.setText(
						Messages.comune347 + " " + Messages.deldomiciliofiscale
				
				);
			
		supplierProvinceTaxDomicileNotPhysicalPersonLabel
				.setText(
						Messages.sigladellaprovincia + " "+ Messages.deldomiciliofiscale	
				);
			
		supplierAdressTaxDomicileNotPhysicalPersonLabel
				.setText(
						Messages.indirizzo347 + " " + Messages.deldomiciliofiscale
				
						
			);
			
		supplierCapTaxDomicileNotPhysicalPersonLabel.setText(Messages.cap + " " + Messages.deldomiciliofiscale);
		// userSpaceLabel, for record A, uses campoutente, while userSpaceMLabel, for record M,
		// uses spazioadisposizionedellutente. The two fields are loaded and saved separately.
		userSpaceLabel.setText(Messages.campoutente);
		taxpayerTaxCodeLabel.setText(
				Messages.codicefiscale	+ " " + Messages.contribuenteminuscolo
		);
		userSpaceMLabel.setText(Messages.spazioadisposizionedellutente);
		userSpaceFor24Label.setText(
				Messages.spazioadisposizionedellutente + "\r" + Messages.peridentificazioneF24
			);
			
		currencyLabel.setText(Messages.valutadelega);
		// fiscalYearLabel and flagSignatoryLabel are captions beside the two checkboxes. The
		// Buttons themselves get no text here.
		fiscalYearLabel.setText(Messages.esercizioacavallo);
		flagSignatoryLabel.setText(
				Messages.versantefirmatario + "\r"
						+ Messages.diversodalcontribuenteodatirappresentantelegale
				
		);
			
		taxCodeSignatoryLabel.setText(Messages.codicefiscale);
		typeSignatoryLabel.setText(Messages.tipo);
		surnameSignatoryLabel.setText(Messages.cognome);
		nameSignatoryLabel.setText(Messages.nome);
		genderSignatoryLabel.setText(Messages.sesso);
		birthDateSignatoryLabel.setText(Messages.data + " " + Messages.dinascita);
		birthPlaceSignatoryLabel.setText(
				Messages.comuneostatoestero + " " + Messages.dinascita
		);
		provinceOfBirthSignatoryLabel
				.setText(
						Messages.sigladellaprovincia + " " + Messages.dinascita
			);
		// The signatory residence captions start with comuneostatoestero and name only the
		// registered residence. The supplier residence captions start with comune347 and name both
		// residence and tax domicile.
		municipalityOfResidenceSignatoryLabel.setText(
				Messages.comuneostatoestero + " "
							+ Messages.dellaresidenzaanagrafica
			);
			
		provinceOfResidenceSignatoryLabel.setText(
				Messages.sigladellaprovincia + " "
							+ Messages.dellaresidenzaanagrafica
			);
			
		residenceCapSignatoryLabel.setText(
				Messages.cap + " " + Messages.dellaresidenzaanagrafica
			);
			
		residenceAdressSignatoryLabel.setText(
				Messages.indirizzo347 + " " + Messages.dellaresidenzaanagrafica
			);
			
		// The taxpayer residence captions follow the supplier physical-person pattern: a carriage
		// return, then residence " o " tax domicile.
		municipalityOfResidenceTaxPayerLabel
				.setText(
						Messages.comuneostatoestero + "\r"
							+ Messages.dellaresidenzaanagrafica + " o "
							+ Messages.deldomiciliofiscale
			);
			
		provinceOfResidenceTaxPayerLabel.setText(
				Messages.sigladellaprovincia + "\r"
							+ Messages.dellaresidenzaanagrafica + " o "
							+ Messages.deldomiciliofiscale
					);
				
		residenceCapTaxPayerLabel.setText(
				Messages.cap + "\r"
							+ Messages.dellaresidenzaanagrafica + " o "
							+ Messages.deldomiciliofiscale
					);
				
		residenceAdressTaxPayerLabel.setText(
				Messages.indirizzo347 + "\r" + Messages.dellaresidenzaanagrafica
							+ " o " + Messages.deldomiciliofiscale
		);
			
		phoneTaxPayerLabel.setText(Messages.telefono347);
		// The taxpayer's physical-person captions reuse the same fragments as the supplier and
		// signatory sections, so a change to cognome, nome, sesso or dinascita changes all three
		// sections at once.
		surnameTaxPayerPhysicalPersonLabel.setText(Messages.cognome);
		nameTaxPayerPhysicalPersonLabel.setText(Messages.nome);
		birthDateTaxPayerPhysicalPersonLabel
				.setText(
						Messages.data + " " + Messages.dinascita
				
		);
			
		genderTaxPayerPhysicalPersonLabel.setText(Messages.sesso);
		birthPlaceTaxPayerPhysicalPersonLabel
				.setText(
						Messages.comuneostatoestero + " " + Messages.dinascita
				
						
		);
			
		provinceOfBirthTaxPayerPhysicalPersonLabel
				.setText(
						Messages.sigladellaprovincia + " "
							+ Messages.dinascita
				
		);
			
		denominationTaxPayerNotPhysicalPersonLabel
				.setText(Messages.denominazione);
		coobligatedIdentificationCodeLabel
				.setText(Messages.codiceidentificativo);
		coobligatedTaxCodeLabel.setText(Messages.codicefiscale);
		// The last captions belong to the deposit section: IBAN, e-mail and summary currency.
		ibanLabel.setText(Messages.coordinateiban);
		emailAddressLabel.setText(Messages.indirizzodipostaelettronica);
		currencySummaryLabel.setText(Messages.valuta);
	}

	/**
	 * Looks each widget up by its XWT name and casts it to the expected type, so names and types
	 * must match the layout exactly. Date, CAP and type fields are built on top of the looked-up
	 * element rather than used as they are.
	 */
	private void loadWidgets(Control viewControl) {
		// Items follow GenderEnum.values() declaration order. Positions are converted with
		// getIndex() and fromIndex(), so each constant's index must equal its position in this
		// array. Every gender combo starts at position 0, which is also what a cleared signatory
		// resets to.
		String[] genderComboValues = Arrays.stream(GenderEnum.values())
				.map(GenderEnum::getDescription).toArray(String[]::new);
		// Each cast assumes the layout declares the element with that exact class. A different
		// widget type throws ClassCastException here, while the view is being created.
		supplierTypeLabel = (Label) XWT.findElementByName(viewControl, "supplierTypeLabel");
		supplierFiscalCodeLabel = (Label) XWT.findElementByName(viewControl, "supplierFiscalCodeLabel");
		supplierSurnamePhysicalPersonLabel = (Label) XWT.findElementByName(viewControl,	"supplierSurnamePhysicalPersonLabel");
		supplierNamePhysicalPersonLabel = (Label) XWT.findElementByName(viewControl, "supplierNamePhysicalPersonLabel");
		supplierGenderPhysicalPersonLabel = (Label) XWT.findElementByName(viewControl, "supplierGenderPhysicalPersonLabel"	);
		supplierDateOfBirthPhysicalPersonLabel = (Label) 	XWT.findElementByName(viewControl,	"supplierDateOfBirthPhysicalPersonLabel"	);
		supplierBirthPlacePhysicalPersonLabel = (Label) XWT.findElementByName(viewControl,"supplierBirthPlacePhysicalPersonLabel");
		supplierProvinceOfBirthPhysicalPersonLabel = (Label) XWT.findElementByName(viewControl,"supplierProvinceOfBirthPhysicalPersonLabel");
		supplierMunicipalityOfResidencePhysicalPersonLabel = (Label)XWT.findElementByName(viewControl,"supplierMunicipalityOfResidencePhysicalPersonLabel");
		supplierProvinceOfResidencePhysicalPersonLabel = (Label)		XWT.findElementByName(viewControl,"supplierProvinceOfResidencePhysicalPersonLabel");
		supplierResidenceAdressPhysicalPersonLabel = (Label)	XWT.findElementByName(viewControl,		"supplierResidenceAdressPhysicalPersonLabel");
		supplierResidenceCapPhysicalPersonLabel = (Label)XWT.findElementByName(viewControl,		"supplierResidenceCapPhysicalPersonLabel");
		supplierDenominationNotPhysicalPersonLabel = (Label)XWT.findElementByName(viewControl,		"supplierDenominationNotPhysicalPersonLabel");
		supplierMunicipalityRegisteredOfficeNotPhysicalPersonLabel = (Label)XWT.findElementByName(viewControl,"supplierMunicipalityRegisteredOfficeNotPhysicalPersonLabel");
		supplierProvinceRegisteredOfficeNotPhysicalPersonLabel = (Label)XWT.findElementByName(viewControl,"supplierProvinceRegisteredOfficeNotPhysicalPersonLabel");
		supplierAdressRegisteredOfficeNotPhysicalPersonLabel = (Label) 	XWT.findElementByName(viewControl,"supplierAdressRegisteredOfficeNotPhysicalPersonLabel");
		supplierCapRegisteredOfficeNotPhysicalPersonLabel = (Label)XWT.findElementByName(viewControl,"supplierCapRegisteredOfficeNotPhysicalPersonLabel");
		supplierMunicipalityTaxDomicileNotPhysicalPersonLabel = (Label)XWT.findElementByName(viewControl,"supplierMunicipalityTaxDomicileNotPhysicalPersonLabel");
		supplierProvinceTaxDomicileNotPhysicalPersonLabel = (Label)	XWT.findElementByName(viewControl,"supplierProvinceTaxDomicileNotPhysicalPersonLabel");
		supplierAdressTaxDomicileNotPhysicalPersonLabel = (Label)XWT.findElementByName(viewControl,"supplierAdressTaxDomicileNotPhysicalPersonLabel");
		supplierCapTaxDomicileNotPhysicalPersonLabel = (Label)XWT.findElementByName(viewControl,"supplierCapTaxDomicileNotPhysicalPersonLabel"	);
		userSpaceLabel = (Label) XWT.findElementByName(viewControl,"userSpaceLabel");
		taxpayerTaxCodeLabel = (Label) XWT.findElementByName(viewControl,"taxpayerTaxCodeLabel"	);
		userSpaceMLabel = (Label) XWT.findElementByName(viewControl,"userSpaceMLabel"	);
		userSpaceFor24Label = (Label) XWT.findElementByName(viewControl,"userSpaceFor24Label"	);
		currencyLabel = (Label) XWT.findElementByName(viewControl,"currencyLabel"	);
		fiscalYearLabel = (Label) XWT.findElementByName(viewControl,"fiscalYearLabel"	);
		flagSignatoryLabel = (Label) XWT.findElementByName(viewControl,"flagSignatoryLabel");
		taxCodeSignatoryLabel = (Label) XWT.findElementByName(viewControl,"taxCodeSignatoryLabel");
		typeSignatoryLabel = (Label) XWT.findElementByName(viewControl,"typeSignatoryLabel");
		surnameSignatoryLabel = (Label) XWT.findElementByName(viewControl,	"surnameSignatoryLabel"	);
		nameSignatoryLabel = (Label)	XWT.findElementByName(viewControl,"nameSignatoryLabel"	);
		genderSignatoryLabel = (Label)XWT.findElementByName(viewControl,	"genderSignatoryLabel"	);
		birthDateSignatoryLabel = (Label)XWT.findElementByName(viewControl,"birthDateSignatoryLabel");
		birthPlaceSignatoryLabel = (Label)XWT.findElementByName(viewControl,	"birthPlaceSignatoryLabel");
		provinceOfBirthSignatoryLabel = (Label)	XWT.findElementByName(viewControl,	"provinceOfBirthSignatoryLabel");
		municipalityOfResidenceSignatoryLabel = (Label)	XWT.findElementByName(viewControl,		"municipalityOfResidenceSignatoryLabel");
		provinceOfResidenceSignatoryLabel = (Label)	XWT.findElementByName(viewControl,"provinceOfResidenceSignatoryLabel");
		residenceCapSignatoryLabel = (Label)	XWT.findElementByName(viewControl,"residenceCapSignatoryLabel");
		residenceAdressSignatoryLabel = (Label)XWT.findElementByName(viewControl,"residenceAdressSignatoryLabel");
		municipalityOfResidenceTaxPayerLabel = (Label)	XWT.findElementByName(viewControl,  "municipalityOfResidenceTaxPayerLabel");
		provinceOfResidenceTaxPayerLabel = (Label)	XWT.findElementByName(viewControl,"provinceOfResidenceTaxPayerLabel");
		residenceCapTaxPayerLabel = (Label)	XWT.findElementByName(viewControl,"residenceCapTaxPayerLabel");
		residenceAdressTaxPayerLabel = (Label)		XWT.findElementByName(viewControl,"residenceAdressTaxPayerLabel");
		phoneTaxPayerLabel = (Label)XWT.findElementByName(viewControl,"phoneTaxPayerLabel");
		surnameTaxPayerPhysicalPersonLabel = (Label)	XWT.findElementByName(viewControl,"surnameTaxPayerPhysicalPersonLabel");
		nameTaxPayerPhysicalPersonLabel = (Label)	XWT.findElementByName(viewControl,"nameTaxPayerPhysicalPersonLabel");
		birthDateTaxPayerPhysicalPersonLabel = (Label)		XWT.findElementByName(viewControl,"birthDateTaxPayerPhysicalPersonLabel");
		genderTaxPayerPhysicalPersonLabel = (Label)		XWT.findElementByName(viewControl,"genderTaxPayerPhysicalPersonLabel");
		birthPlaceTaxPayerPhysicalPersonLabel = (Label)	XWT.findElementByName(viewControl,"birthPlaceTaxPayerPhysicalPersonLabel");
		provinceOfBirthTaxPayerPhysicalPersonLabel = (Label)		XWT.findElementByName(viewControl,"provinceOfBirthTaxPayerPhysicalPersonLabel");
		denominationTaxPayerNotPhysicalPersonLabel = (Label)		XWT.findElementByName(viewControl,"denominationTaxPayerNotPhysicalPersonLabel");
		coobligatedIdentificationCodeLabel = (Label)XWT.findElementByName(viewControl,"coobligatedIdentificationCodeLabel");
		coobligatedTaxCodeLabel = (Label)XWT.findElementByName(viewControl,"coobligatedTaxCodeLabel");
		ibanLabel = (Label)XWT.findElementByName(viewControl,"ibanLabel");
		emailAddressLabel = (Label)XWT.findElementByName(viewControl,"emailAddressLabel");
		currencySummaryLabel =(Label) XWT.findElementByName(viewControl,"currencySummaryLabel");
		// Record A supplier inputs and the groups that hold them start here.
		supplierTypeText = (Text) XWT.findElementByName(viewControl,"supplierTypeText");
		supplierFiscalCodeText = (Text) XWT.findElementByName(viewControl,"supplierFiscalCodeText");
		physicalPerson = (Group)XWT.findElementByName(viewControl,"physicalPerson");
		supplierSurnamePhysicalPersonText = (Text)XWT.findElementByName(viewControl,"supplierSurnamePhysicalPersonText");
		supplierNamePhysicalPersonText = (Text) XWT.findElementByName(viewControl,"supplierNamePhysicalPersonText");
		supplierGenderPhysicalPersonCombo = (Combo) XWT.findElementByName(viewControl,	"supplierGenderPhysicalPersonCombo");
		// setItems replaces any items the layout may declare with the GenderEnum descriptions.
		// Every gender combo gets the same array, so one index means the same gender in all three.
		supplierGenderPhysicalPersonCombo.setItems(genderComboValues);
		supplierGenderPhysicalPersonCombo.select(0);
		// The element named "...Text" in the layout is a Composite that hosts the DateChooserCombo
		// created below, not a Text.
		Composite supplierDateOfBirthPhysicalPersonComposite = (Composite)		XWT.findElementByName(viewControl,	"supplierDateOfBirthPhysicalPersonText"	);
		// The date pattern and its locale come from the profile of the current iSeries connection,
		// read once while the view is built. A later switch of connection does not reformat dates
		// in a view that is already open.
		DateFormatter supplierDateFormatter = new DateFormatter(ConnectionFactory
				.getInstance().getCurrentISeriesConnection().getProfile()
				.getDateFormat(), ConnectionFactory.getInstance()
				.getCurrentISeriesConnection().getProfile().getLocale());
		// The calendar popup is Italian. The text format and its locale come from the current
		// connection profile through the formatter set below. getImage is overridden to supply the
		// calendar icon.
		supplierDateOfBirthPhysicalPersonText = new DateChooserCombo(supplierDateOfBirthPhysicalPersonComposite, 34816, Locale.ITALIAN) {

			@Override
			protected Image getImage() {
				return Images.get(Images.CALENDAR);
			}

		};
		// Sets the pivot used when a two-digit year is typed. The century given to an entry such
		// as "85" depends on UIUtils.getTwoDigitStartDate().
		supplierDateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		supplierDateOfBirthPhysicalPersonText
				.setFormatter(supplierDateFormatter);
		supplierBirthPlacePhysicalPersonText = (Text) XWT.findElementByName(viewControl,"supplierBirthPlacePhysicalPersonText"	);
		supplierProvinceOfBirthPhysicalPersonText = (Text)XWT.findElementByName(viewControl,"supplierProvinceOfBirthPhysicalPersonText"	);
		supplierMunicipalityOfResidencePhysicalPersonText = 
				(Text)XWT.findElementByName(viewControl,"supplierMunicipalityOfResidencePhysicalPersonText");
		supplierProvinceOfResidencePhysicalPersonText = (Text) XWT.findElementByName(viewControl,"supplierProvinceOfResidencePhysicalPersonText");
		supplierResidenceAdressPhysicalPersonText = (Text)XWT.findElementByName(viewControl,"supplierResidenceAdressPhysicalPersonText");
		// FormattedText wraps the Text found in the layout. Enabling and disabling must therefore
		// go through getControl(), as is done throughout this class.
		supplierResidenceCapPhysicalPersonText = new FormattedText((Text)XWT.findElementByName(viewControl,"supplierResidenceCapPhysicalPersonText"));
		// The edit pattern is "####0" and the display pattern "00000", so a CAP of 123 is shown as
		// 00123 while the field is not being edited. Every CAP field uses the same pair.
		supplierResidenceCapPhysicalPersonText.setFormatter(new NumberFormatter("####0", "00000"));
		// Supplier data for a non-physical person: denomination, then registered office and tax
		// domicile, each with municipality, province, address and CAP.
		notPhysicalPerson = (Group) XWT.findElementByName(viewControl, "notPhysicalPerson");
		supplierDenominationNotPhysicalPersonText = (Text)XWT.findElementByName(viewControl,"supplierDenominationNotPhysicalPersonText");
		supplierMunicipalityRegisteredOfficeNotPhysicalPersonText = (Text)XWT.findElementByName(viewControl,"supplierMunicipalityRegisteredOfficeNotPhysicalPersonText");
		supplierProvinceRegisteredOfficeNotPhysicalPersonText = (Text)XWT.findElementByName(viewControl,"supplierProvinceRegisteredOfficeNotPhysicalPersonText"	);
		supplierAdressRegisteredOfficeNotPhysicalPersonText = (Text)XWT.findElementByName(viewControl,"supplierAdressRegisteredOfficeNotPhysicalPersonText");
		// Same wrapping as the physical-person CAP: the layout's Text becomes a FormattedText with
		// the five-digit display pattern.
		supplierCapRegisteredOfficeNotPhysicalPersonText = new FormattedText((Text)XWT.findElementByName(viewControl,"supplierCapRegisteredOfficeNotPhysicalPersonText"));
		supplierCapRegisteredOfficeNotPhysicalPersonText
				.setFormatter(new NumberFormatter("####0", "00000"));
		supplierMunicipalityTaxDomicileNotPhysicalPersonText = (Text)XWT.findElementByName(viewControl,"supplierMunicipalityTaxDomicileNotPhysicalPersonText");
		supplierProvinceTaxDomicileNotPhysicalPersonText = (Text)XWT.findElementByName(viewControl,"supplierProvinceTaxDomicileNotPhysicalPersonText");
		supplierAdressTaxDomicileNotPhysicalPersonText = (Text)XWT.findElementByName(viewControl,	"supplierAdressTaxDomicileNotPhysicalPersonText");
		supplierCapTaxDomicileNotPhysicalPersonText = new FormattedText(
				(Text)	XWT.findElementByName(viewControl,"supplierCapTaxDomicileNotPhysicalPersonText"));
		supplierCapTaxDomicileNotPhysicalPersonText
				.setFormatter(new NumberFormatter("####0", "00000"));
		// The header group holds record A's user space field first. The record M fields follow it.
		additionalDateHeader = (Group) XWT.findElementByName(viewControl,"additionalDateHeader");
		userSpaceText = (Text)XWT.findElementByName(viewControl,	"userSpaceText"	);
		// From taxpayerTaxCodeText on, every input belongs to record M. Its values are stored
		// under keys without the "A" prefix.
		taxpayerTaxCodeText = (Text)XWT.findElementByName(viewControl,"taxpayerTaxCodeText");
		userSpaceMText = (Text) XWT.findElementByName(viewControl,"userSpaceMText");
		userSpaceFor24Text = (Text)XWT.findElementByName(viewControl,	"userSpaceFor24Text"	);
		currencyText = (Text) XWT.findElementByName(viewControl,	"currencyText"	);
		// The fiscal year element is a Button; only its selection state is read and written.
		fiscalYearText = (Button) XWT.findElementByName(viewControl,"fiscalYearText");
		otherDataOfDelegation = (Group)XWT.findElementByName(viewControl,	"otherDataOfDelegation"	);
		signatory = (Group) XWT.findElementByName(viewControl,	"signatory"	);
		flagSignatoryText = (Button)XWT.findElementByName(viewControl,	"flagSignatoryText");
		taxCodeSignatoryText = (Text)	XWT.findElementByName(viewControl,"taxCodeSignatoryText"	);
		// The signatory type is the only field that uses a BigDecimalFormatter. videoToDbExchange
		// stores its getValue, and persist turns that into a BigDecimal again.
		typeSignatoryText = new FormattedText((Text) XWT.findElementByName(viewControl,"typeSignatoryText"));
		// Pattern "0" accepts whole numbers only. Unchecking the signatory box resets this field
		// to 0.
		typeSignatoryText.setFormatter(new BigDecimalFormatter("0"));
		surnameSignatoryText = (Text) XWT.findElementByName(viewControl, "surnameSignatoryText");
		nameSignatoryText = (Text)XWT.findElementByName(viewControl,	"nameSignatoryText");
		genderSignatoryCombo = (Combo)XWT.findElementByName(viewControl,	"genderSignatoryCombo"	);
		genderSignatoryCombo.setItems(genderComboValues);
		genderSignatoryCombo.select(0);
		// Like the supplier date, the element named birthDateSignatoryText is a Composite that
		// hosts the DateChooserCombo built below.
		Composite birthDateSignatoryComposite = 	(Composite)XWT.findElementByName(viewControl,"birthDateSignatoryText");
		DateFormatter birthDateSignatoryFormatter = new DateFormatter(
				ConnectionFactory.getInstance()
						.getCurrentISeriesConnection().getProfile()
						.getDateFormat(), ConnectionFactory.getInstance()
						.getCurrentISeriesConnection().getProfile().getLocale());
		// Each date widget gets its own DateFormatter and its own DateChooserCombo with the
		// calendar icon. The setup is repeated for the signatory and taxpayer dates.
		birthDateSignatoryText = new DateChooserCombo(birthDateSignatoryComposite, 34816, Locale.ITALIAN) {

			@Override
			protected Image getImage() {
				return Images.get(Images.CALENDAR);
			}

		};
		birthDateSignatoryFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		birthDateSignatoryText.setFormatter(birthDateSignatoryFormatter);
		birthPlaceSignatoryText = (Text) XWT.findElementByName(viewControl,"birthPlaceSignatoryText");
		provinceOfBirthSignatoryText = (Text)XWT.findElementByName(viewControl,"provinceOfBirthSignatoryText"	);
		municipalityOfResidenceSignatoryText = (Text) XWT.findElementByName(viewControl,"municipalityOfResidenceSignatoryText");
		provinceOfResidenceSignatoryText = (Text)XWT.findElementByName(viewControl,	"provinceOfResidenceSignatoryText"	);
		// The signatory CAP uses the same "####0" / "00000" formatter pair as the other CAP
		// fields.
		residenceCapSignatoryText = new FormattedText((Text) XWT.findElementByName(viewControl,"residenceCapSignatoryText"));
		residenceCapSignatoryText.setFormatter(new NumberFormatter("####0", "00000"));
		residenceAdressSignatoryText = (Text) XWT.findElementByName(viewControl,"residenceAdressSignatoryText");
		// Taxpayer section: residence, phone, physical-person data and denomination, all saved to
		// record M.
		taxPayerPhysicalPerson = (Group)
				XWT.findElementByName(viewControl, "taxPayerPhysicalPerson");
		municipalityOfResidenceTaxPayerText = (Text)XWT.findElementByName(viewControl, "municipalityOfResidenceTaxPayerText"	);
		provinceOfResidenceTaxPayerText = (Text) XWT.findElementByName(viewControl,	"provinceOfResidenceTaxPayerText"	);
		residenceCapTaxPayerText = new FormattedText(
				(Text) XWT.findElementByName(viewControl,	"residenceCapTaxPayerText"	));
		residenceCapTaxPayerText
				.setFormatter(new NumberFormatter("####0", "00000"));
		residenceAdressTaxPayerText = (Text) XWT.findElementByName(viewControl,	"residenceAdressTaxPayerText"	);
		phoneTaxPayerText = (Text)		XWT.findElementByName(viewControl, "phoneTaxPayerText"	);
		surnameTaxPayerPhysicalPersonText = 				(Text)		XWT.findElementByName(viewControl,
						"surnameTaxPayerPhysicalPersonText");
		nameTaxPayerPhysicalPersonText = (Text)		XWT.findElementByName(viewControl,
						"nameTaxPayerPhysicalPersonText");
		Composite birthDateTaxPayerPhysicalPersonComposite = (Composite)
				XWT.findElementByName(viewControl,
						"birthDateTaxPayerPhysicalPersonText");
		DateFormatter birthDateTaxPayerFormatter = new DateFormatter(
				ConnectionFactory.getInstance()
						.getCurrentISeriesConnection().getProfile()
						.getDateFormat(), ConnectionFactory.getInstance()
						.getCurrentISeriesConnection().getProfile().getLocale());
		// The taxpayer birth date is built like the other two: a DateChooserCombo inside the
		// layout's Composite, with the calendar icon, the profile's format and the two-digit year
		// pivot.
		birthDateTaxPayerPhysicalPersonText = new DateChooserCombo(birthDateTaxPayerPhysicalPersonComposite,34816, Locale.ITALIAN) {

			@Override
			protected Image getImage() {
				return Images.get(Images.CALENDAR);
			}

		};
		birthDateTaxPayerFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		birthDateTaxPayerPhysicalPersonText
				.setFormatter(birthDateTaxPayerFormatter);
		genderTaxPayerPhysicalPersonCombo = (Combo)			XWT.findElementByName(viewControl,"genderTaxPayerPhysicalPersonCombo"	);
		genderTaxPayerPhysicalPersonCombo.setItems(genderComboValues);
		genderTaxPayerPhysicalPersonCombo.select(0);
		birthPlaceTaxPayerPhysicalPersonText = (Text)XWT.findElementByName(viewControl,"birthPlaceTaxPayerPhysicalPersonText"	);
		provinceOfBirthTaxPayerPhysicalPersonText = (Text) XWT.findElementByName(viewControl,"provinceOfBirthTaxPayerPhysicalPersonText");
		denominationTaxPayerNotPhysicalPersonText = (Text)	XWT.findElementByName(viewControl,"denominationTaxPayerNotPhysicalPersonText");
		// The co-obligated section has two free-text fields, an identification code and a tax
		// code.
		coobligated = (Group)	XWT.findElementByName(viewControl,"coobligated");
		coobligatedIdentificationCodeText =(Text) XWT.findElementByName(viewControl,	"coobligatedIdentificationCodeText"	);
		coobligatedTaxCodeText = (Text)	XWT.findElementByName(viewControl,	"coobligatedTaxCodeText"	);
		// Deposit section: IBAN with its search button, e-mail address and summary currency.
		additionalDateDeposit = (Group)XWT.findElementByName(viewControl,		"additionalDateDeposit"	);
		ibanText = (Text)XWT.findElementByName(viewControl,	"ibanText"	);
		buttonSearchIban = (Button)XWT.findElementByName(viewControl,"buttonSearchIban"	);
		// The image comes from the editImage field. The tooltip is the ricerca message.
		buttonSearchIban.setImage(editImage);
		buttonSearchIban.setToolTipText(Messages.ricerca);
		emailAddressText = (Text)XWT.findElementByName(viewControl,	"emailAddressText");
		currencySummaryText = (Text)	XWT.findElementByName(viewControl,"currencySummaryText"	);
		// Minimum content width in pixels, shared by the forms on both tabs.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(790);
		// The first tab's form and the ScrolledComposite that scrolls it. The element names must
		// match the layout.
		Composite cmp = (Composite)XWT.findElementByName(viewControl, "layoutComposite"	);
		ScrolledComposite scmp = (ScrolledComposite)	XWT.findElementByName(viewControl,			"scrLayoutComposite");
		// The minimum scroll size is the natural size at load time. The resize listener then sets
		// the content size on every resize.
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		// The second tab is set up the same way and shares the same listener instance, which reads
		// the composite from each event.
		cmp = (Composite)XWT.findElementByName(viewControl,  "layoutComposite_2");
		scmp = (ScrolledComposite)XWT.findElementByName(viewControl,"scrLayoutComposite_2");
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		// headClient is the tab folder that holds both scrolled forms.
		CTabFolder table = (CTabFolder)XWT.findElementByName(viewControl,"headClient");
		// The view opens on the first tab.
		table.setSelection(0);
	}

	/**
	 * Sizes the scrolled content to the viewport width and lets the layout decide the height for
	 * that width. One instance serves both scrolled composites, since it reads everything from the
	 * event's widget.
	 */
	class DefaultFormControlAdapter extends ControlAdapter {
		/**
		 * Lower bound for the content width, in pixels. loadWidgets passes 790.
		 */
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(ControlEvent e) {
			// The cast holds because loadWidgets adds this listener only to ScrolledComposites.
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			// The natural size without a width hint is used only to decide whether the vertical
			// scroll bar will be needed. The size actually applied is computed again below with a
			// width hint.
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// When the natural height exceeds the viewport, the vertical bar will show, so its
			// width is subtracted as well as both borders. E.g. viewport 1000 wide, border 1, bar
			// 17: 1000 - 17 - 2 = 981.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x
						- sc.getVerticalBar().getSize().x
						- (sc.getBorderWidth() * 2), SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x
						- (sc.getBorderWidth() * 2), SWT.DEFAULT);
			}
			// The width never goes below minWidth. With 790, a viewport 700 wide gets content 790
			// wide, wider than what is visible.
			if (initial.x < minWidth)
				initial.x = minWidth;
			// Setting the content size explicitly defines the scrollable area. If it is wider or
			// taller than the viewport, the ScrolledComposite shows scroll bars for the
			// difference.
			content.setSize(initial);
			// layout() arranges the children within the new size. Without it they would keep the
			// positions they had at the old size.
			content.layout();
		}
	}

	/**
	 * The order matters. dbToVideoExchange must fill originalValueMap before the widgets are set
	 * from it. setFieldsEnabled must come last because it reads the signatory checkbox that FLAGVS
	 * sets below. Text values are cast to String, so those record getters must return strings. CAP
	 * and type values go to FormattedText.setValue unchanged.
	 */
	private void loadData() throws SQLException {
		dbToVideoExchange();
		// The actions' enablement is refreshed on every load, so once ConfirmDataAction has set
		// the flag and reloaded, the save and confirm buttons follow the new value.
		setActionsEnabled();

		// Each widget is set only when its key is present. containsKey is also true for a key
		// stored with a null value, so this check does not filter nulls. Each record getter that
		// feeds a Text must return a String.
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.TPFORN.name()))
			supplierTypeText.setText((String) originalValueMap
					.get("A" + ManagementF24RecordAEnum.TPFORN.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.CDFISFOR.name()))
			supplierFiscalCodeText.setText((String) originalValueMap
					.get("A" + ManagementF24RecordAEnum.CDFISFOR.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.COGNOPF.name()))
			supplierSurnamePhysicalPersonText.setText((String) originalValueMap
					.get("A" + ManagementF24RecordAEnum.COGNOPF.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.NOMEPF.name()))
			supplierNamePhysicalPersonText.setText((String) originalValueMap
					.get("A" + ManagementF24RecordAEnum.NOMEPF.name()));
		// fromValue maps the stored code to a GenderEnum constant and getIndex gives its combo
		// position. For example, a code for the constant at index 1 selects the second item, and
		// saving maps position 1 back through fromIndex(1).getValue() to the same code.
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.SESSOPF.name()))
			supplierGenderPhysicalPersonCombo
					.select(GenderEnum
							.fromValue(
									(String) originalValueMap.get("A" + ManagementF24RecordAEnum.SESSOPF.name()))
							.getIndex());
		// A date is converted only when its string form has exactly 8 characters, e.g. 8 digits.
		// Any other value, such as the 0 that videoToDbExchange writes for an empty date, clears
		// the date widget. A ParseException is logged with the field name, and the rest
		// of the load goes on.
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.DTNAPF.name())) {
			if (originalValueMap.get("A" + ManagementF24RecordAEnum.DTNAPF.name()).toString().length() == 8) {
				try {
					// fromBigDecimalToDate turns the 8-character number into a Date. Its digit
					// layout has to be the one that fromNotNullDateToBigDecimal produces on save,
					// or a date would change on every save and reload.
					supplierDateOfBirthPhysicalPersonText.setValue(
							UIUtils.fromBigDecimalToDate(
									new BigDecimal(originalValueMap
											.get("A" + ManagementF24RecordAEnum.DTNAPF.name()).toString()))
											);
				} catch (ParseException e) {
					log.error("Errore inconversione data per campo: A"
							+ ManagementF24RecordAEnum.DTNAPF.name());
				}
			} else
				supplierDateOfBirthPhysicalPersonText.setValue(null);
		}

		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.COMNSPF.name()))
			supplierBirthPlacePhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.COMNSPF.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.PRONSPF.name()))
			supplierProvinceOfBirthPhysicalPersonText.setText((String) originalValueMap
					.get("A" + ManagementF24RecordAEnum.PRONSPF.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.COMUPF.name()))
			supplierMunicipalityOfResidencePhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.COMUPF.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.PROVPF.name()))
			supplierProvinceOfResidencePhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.PROVPF.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.INDIPF.name()))
			supplierResidenceAdressPhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.INDIPF.name()));
		// The CAP value is passed on as whatever type the record getter returns. That type also
		// matters for isDirty, which compares it with the value getValue hands back after
		// videoToDbExchange.
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.CAPPF.name()))
			supplierResidenceCapPhysicalPersonText
					.setValue(originalValueMap.get("A" + ManagementF24RecordAEnum.CAPPF.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.DENOM.name()))
			supplierDenominationNotPhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.DENOM.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.COMUSL.name()))
			supplierMunicipalityRegisteredOfficeNotPhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.COMUSL.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.PROVSL.name()))
			supplierProvinceRegisteredOfficeNotPhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.PROVSL.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.INDISL.name()))
			supplierAdressRegisteredOfficeNotPhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.INDISL.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.CAPSL.name()))
			supplierCapRegisteredOfficeNotPhysicalPersonText
					.setValue(originalValueMap.get("A" + ManagementF24RecordAEnum.CAPSL.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.COMUSO.name()))
			supplierMunicipalityTaxDomicileNotPhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.COMUSO.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.PROVSO.name()))
			supplierProvinceTaxDomicileNotPhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.PROVSO.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.INDISO.name()))
			supplierAdressTaxDomicileNotPhysicalPersonText
					.setText((String) originalValueMap.get("A" + ManagementF24RecordAEnum.INDISO.name()));
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.CAPSO.name()))
			supplierCapTaxDomicileNotPhysicalPersonText
					.setValue(originalValueMap.get("A" + ManagementF24RecordAEnum.CAPSO.name()));
		// SPINFAGG exists in both records. Here record A's value, stored under "ASPINFAGG", goes
		// to userSpaceText.
		if (originalValueMap.containsKey("A" + ManagementF24RecordAEnum.SPINFAGG.name()))
			userSpaceText.setText(
					(String) originalValueMap.get("A" + ManagementF24RecordAEnum.SPINFAGG.name()));
		// From here on the keys carry no prefix and belong to record M.
		if (originalValueMap
				.containsKey(ManagementF24RecordMEnum.CDFISFOR.name()))
			taxpayerTaxCodeText
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.CDFISFOR.name()));
		// Record M's SPINFAGG, under the bare key, goes to a different widget, so the two user
		// space values are edited and saved independently.
		if (originalValueMap
				.containsKey(ManagementF24RecordMEnum.SPINFAGG.name()))
			userSpaceMText.setText(
						(String) originalValueMap.get(ManagementF24RecordMEnum.SPINFAGG.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.SPINFF24.name()))
			userSpaceFor24Text
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.SPINFF24.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.VALUTA.name()))
			currencyText.setText(
					(String) originalValueMap.get(ManagementF24RecordMEnum.VALUTA.name()));
		// The box is checked only when the trimmed value reads exactly "1". " 1" checks it, while
		// "0", or a BigDecimal printed as "1.0", leaves it unchecked.
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.ESECAV.name()))
			fiscalYearText
					.setSelection((originalValueMap.get(ManagementF24RecordMEnum.ESECAV.name()).toString().trim()
							.equals("1")));
		// Setting the selection programmatically fires no SWT selection event, so the listener
		// that clears the signatory fields does not run here. setFieldsEnabled, called at the end
		// of this method, applies the enabled state instead.
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.FLAGVS.name()))
			flagSignatoryText
					.setSelection((originalValueMap.get(ManagementF24RecordMEnum.FLAGVS.name()).toString().trim()
							.equals("1")));
		// The signatory values are loaded even when FLAGVS is not "1". The fields then show the
		// stored values, but setFieldsEnabled leaves them disabled.
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.CODVS.name()))
			taxCodeSignatoryText
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.CODVS.name()));
		// The type goes straight to setValue. If its stored type differs from what the
		// BigDecimalFormatter returns from getValue, isDirty reports a change that nobody made.
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.TIPOVS.name()))
			typeSignatoryText.setValue(originalValueMap.get(ManagementF24RecordMEnum.TIPOVS.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.COGNOVS.name()))
			surnameSignatoryText.setText(
					(String) originalValueMap.get(ManagementF24RecordMEnum.COGNOVS.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.NOMEVS.name()))
			nameSignatoryText
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.NOMEVS.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.SESSOVS.name()))
			genderSignatoryCombo
					.select(GenderEnum
							.fromValue((String) originalValueMap.get(ManagementF24RecordMEnum.SESSOVS.name()))
							.getIndex());
		// Same 8-character rule as the supplier date. The error log names the field without the
		// "A" prefix.
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.DTNSVS.name())) {
			if (originalValueMap.get(ManagementF24RecordMEnum.DTNSVS.name())
					.toString().length() == 8) {
				try {
					birthDateSignatoryText
							.setValue(UIUtils.fromBigDecimalToDate(
									new BigDecimal(originalValueMap.get(
											ManagementF24RecordMEnum.DTNSVS.name()).toString())));
				} catch (ParseException e) {
					log.error("Errore inconversione data per campo: "
							+ ManagementF24RecordMEnum.DTNSVS.name());
				}
			} else
				birthDateSignatoryText.setValue(null);
		}
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.COMNSVS.name()))
			birthPlaceSignatoryText.setText(
					(String) originalValueMap.get(ManagementF24RecordMEnum.COMNSVS.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.PROVNSVS.name()))
			provinceOfBirthSignatoryText.setText((String) originalValueMap
					.get(ManagementF24RecordMEnum.PROVNSVS.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.COMUVS.name()))
			municipalityOfResidenceSignatoryText.setText((String) originalValueMap
					.get(ManagementF24RecordMEnum.COMUVS.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.PROVVS.name()))
			provinceOfResidenceSignatoryText
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.PROVVS.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.CAPVS.name()))
			residenceCapSignatoryText
					.setValue(originalValueMap.get(ManagementF24RecordMEnum.CAPVS.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.INDIVS.name()))
			residenceAdressSignatoryText
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.INDIVS.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.COMUCT.name()))
			municipalityOfResidenceTaxPayerText.setText((String) originalValueMap
					.get(ManagementF24RecordMEnum.COMUCT.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.PROVCT.name()))
			provinceOfResidenceTaxPayerText.setText((String) originalValueMap
					.get(ManagementF24RecordMEnum.PROVCT.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.CAPCT.name()))
			residenceCapTaxPayerText
					.setValue(originalValueMap.get(ManagementF24RecordMEnum.CAPCT.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.INDICT.name()))
			residenceAdressTaxPayerText
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.INDICT.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.TELCT.name()))
			phoneTaxPayerText
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.TELCT.name()));
		// The taxpayer physical-person fields use the bare keys COGNOPF, NOMEPF, DTNAPF and
		// SESSOPF. The supplier's fields of the same names live under the "A" prefix.
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.COGNOPF.name()))
			surnameTaxPayerPhysicalPersonText.setText((String) originalValueMap
					.get(ManagementF24RecordMEnum.COGNOPF.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.NOMEPF.name()))
			nameTaxPayerPhysicalPersonText
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.NOMEPF.name()));
		// The outer if has no braces: the inner length check is its whole body. The same
		// 8-character rule as the supplier date applies.
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.DTNAPF.name()))
			if (originalValueMap.get(ManagementF24RecordMEnum.DTNAPF.name())
					.toString().length() == 8) {
				try {
				birthDateTaxPayerPhysicalPersonText
						.setValue(UIUtils.fromBigDecimalToDate(
								new BigDecimal(originalValueMap.get(
										ManagementF24RecordMEnum.DTNAPF.name())
										.toString())));
				} catch (ParseException e) {
				log.error("Errore inconversione data per campo: "
						+ ManagementF24RecordMEnum.DTNAPF.name());
			}
		} else
			birthDateTaxPayerPhysicalPersonText.setValue(null);

		// The taxpayer gender is converted like the other two, through fromValue and then
		// getIndex.
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.SESSOPF.name()))
			genderTaxPayerPhysicalPersonCombo
					.select(GenderEnum
							.fromValue((String) originalValueMap.get(ManagementF24RecordMEnum.SESSOPF.name()))
							.getIndex());
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.COMNSPF.name()))
			birthPlaceTaxPayerPhysicalPersonText.setText((String) originalValueMap
					.get(ManagementF24RecordMEnum.COMNSPF.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.PRONSPF.name()))
			provinceOfBirthTaxPayerPhysicalPersonText.setText((String) originalValueMap
					.get(ManagementF24RecordMEnum.PRONSPF.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.DENOM.name()))
			denominationTaxPayerNotPhysicalPersonText.setText((String) originalValueMap
					.get(ManagementF24RecordMEnum.DENOM.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.CODCOOB.name()))
			coobligatedIdentificationCodeText.setText((String) originalValueMap
					.get(ManagementF24RecordMEnum.CODCOOB.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.CFCOOB.name()))
			coobligatedTaxCodeText
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.CFCOOB.name()));
		// The IBAN is loaded as text. The search dialog only replaces this text later, when the
		// user confirms it.
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.IBAN.name()))
			ibanText.setText(
					(String) originalValueMap.get(ManagementF24RecordMEnum.IBAN.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.EMAIL.name()))
			emailAddressText
					.setText((String) originalValueMap.get(ManagementF24RecordMEnum.EMAIL.name()));
		if (originalValueMap.containsKey(ManagementF24RecordMEnum.VALUTARPL.name()))
			currencySummaryText.setText((String) originalValueMap
					.get(ManagementF24RecordMEnum.VALUTARPL.name()));
		setFieldsEnabled();

	}

	/**
	 * Editability is decided by ManagementF24Utils.isViewEnabled with the shared confirmation
	 * flag. When the view is editable, the signatory fields also follow the checkbox. Unlike the
	 * checkbox listener, this path never clears their contents.
	 */
	private void setFieldsEnabled() {
		// Whether the form is editable depends only on what ManagementF24Utils.isViewEnabled
		// returns for the shared confirmation flag.
		if (!ManagementF24Utils
				.isViewEnabled(isRecOfConfirmPresent)) {
			// Read-only branch: every input, both checkboxes and the IBAN button are disabled,
			// whatever state the signatory checkbox is in.
			supplierTypeText.setEnabled(false);
			supplierFiscalCodeText.setEnabled(false);
			supplierSurnamePhysicalPersonText.setEnabled(false);
			supplierNamePhysicalPersonText.setEnabled(false);
			supplierGenderPhysicalPersonCombo.setEnabled(false);
			supplierDateOfBirthPhysicalPersonText.setEnabled(false);
			supplierBirthPlacePhysicalPersonText.setEnabled(false);
			supplierProvinceOfBirthPhysicalPersonText.setEnabled(false);
			supplierMunicipalityOfResidencePhysicalPersonText.setEnabled(false);
			supplierProvinceOfResidencePhysicalPersonText.setEnabled(false);
			supplierResidenceAdressPhysicalPersonText.setEnabled(false);
			supplierResidenceCapPhysicalPersonText.getControl().setEnabled(
					false);
			supplierDenominationNotPhysicalPersonText.setEnabled(false);
			supplierMunicipalityRegisteredOfficeNotPhysicalPersonText
					.setEnabled(false);
			supplierProvinceRegisteredOfficeNotPhysicalPersonText
					.setEnabled(false);
			supplierAdressRegisteredOfficeNotPhysicalPersonText
					.setEnabled(false);
			supplierCapRegisteredOfficeNotPhysicalPersonText.getControl()
					.setEnabled(false);
			supplierMunicipalityTaxDomicileNotPhysicalPersonText
					.setEnabled(false);
			supplierProvinceTaxDomicileNotPhysicalPersonText.setEnabled(false);
			supplierAdressTaxDomicileNotPhysicalPersonText.setEnabled(false);
			supplierCapTaxDomicileNotPhysicalPersonText.getControl()
					.setEnabled(false);
			userSpaceText.setEnabled(false);

			taxpayerTaxCodeText.setEnabled(false);
			userSpaceMText.setEnabled(false);
			userSpaceFor24Text.setEnabled(false);
			currencyText.setEnabled(false);
			fiscalYearText.setEnabled(false);
			flagSignatoryText.setEnabled(false);
			taxCodeSignatoryText.setEnabled(false);
			typeSignatoryText.getControl().setEnabled(false);
			surnameSignatoryText.setEnabled(false);
			nameSignatoryText.setEnabled(false);
			genderSignatoryCombo.setEnabled(false);
			birthDateSignatoryText.setEnabled(false);
			birthPlaceSignatoryText.setEnabled(false);
			provinceOfBirthSignatoryText.setEnabled(false);
			municipalityOfResidenceSignatoryText.setEnabled(false);
			provinceOfResidenceSignatoryText.setEnabled(false);
			residenceCapSignatoryText.getControl().setEnabled(false);
			residenceAdressSignatoryText.setEnabled(false);
			municipalityOfResidenceTaxPayerText.setEnabled(false);
			provinceOfResidenceTaxPayerText.setEnabled(false);
			residenceCapTaxPayerText.getControl().setEnabled(false);
			residenceAdressTaxPayerText.setEnabled(false);
			phoneTaxPayerText.setEnabled(false);
			surnameTaxPayerPhysicalPersonText.setEnabled(false);
			nameTaxPayerPhysicalPersonText.setEnabled(false);
			birthDateTaxPayerPhysicalPersonText.setEnabled(false);
			genderTaxPayerPhysicalPersonCombo.setEnabled(false);
			birthPlaceTaxPayerPhysicalPersonText.setEnabled(false);
			provinceOfBirthTaxPayerPhysicalPersonText.setEnabled(false);
			denominationTaxPayerNotPhysicalPersonText.setEnabled(false);
			coobligatedIdentificationCodeText.setEnabled(false);
			coobligatedTaxCodeText.setEnabled(false);
			ibanText.setEnabled(false);
			buttonSearchIban.setEnabled(false);
			emailAddressText.setEnabled(false);
			currencySummaryText.setEnabled(false);
		} else {
			// Editable branch. Every control is set explicitly, so the outcome does not depend on
			// the state left by an earlier load.
			supplierTypeText.setEnabled(true);
			supplierFiscalCodeText.setEnabled(true);
			supplierSurnamePhysicalPersonText.setEnabled(true);
			supplierNamePhysicalPersonText.setEnabled(true);
			supplierGenderPhysicalPersonCombo.setEnabled(true);
			supplierDateOfBirthPhysicalPersonText.setEnabled(true);
			supplierBirthPlacePhysicalPersonText.setEnabled(true);
			supplierProvinceOfBirthPhysicalPersonText.setEnabled(true);
			supplierMunicipalityOfResidencePhysicalPersonText.setEnabled(true);
			supplierProvinceOfResidencePhysicalPersonText.setEnabled(true);
			supplierResidenceAdressPhysicalPersonText.setEnabled(true);
			supplierResidenceCapPhysicalPersonText.getControl().setEnabled(true);
			supplierDenominationNotPhysicalPersonText.setEnabled(true);
			supplierMunicipalityRegisteredOfficeNotPhysicalPersonText.setEnabled(true);
			supplierProvinceRegisteredOfficeNotPhysicalPersonText.setEnabled(true);
			supplierAdressRegisteredOfficeNotPhysicalPersonText.setEnabled(true);
			supplierCapRegisteredOfficeNotPhysicalPersonText.getControl().setEnabled(true);
			supplierMunicipalityTaxDomicileNotPhysicalPersonText.setEnabled(true);
			supplierProvinceTaxDomicileNotPhysicalPersonText.setEnabled(true);
			supplierAdressTaxDomicileNotPhysicalPersonText.setEnabled(true);
			supplierCapTaxDomicileNotPhysicalPersonText.getControl().setEnabled(true);
			userSpaceText.setEnabled(true);
			
			taxpayerTaxCodeText.setEnabled(true);
			userSpaceMText.setEnabled(true);
			userSpaceFor24Text.setEnabled(true);
			currencyText.setEnabled(true);
			fiscalYearText.setEnabled(true);
			flagSignatoryText.setEnabled(true);
			// Reads the checkbox as loadData has just set it, which is why this method runs last
			// there.
			if (flagSignatoryText.getSelection()) {
				taxCodeSignatoryText.setEnabled(true);
				typeSignatoryText.getControl().setEnabled(true);
				surnameSignatoryText.setEnabled(true);
				nameSignatoryText.setEnabled(true);
				genderSignatoryCombo.setEnabled(true);
				birthDateSignatoryText.setEnabled(true);
				birthPlaceSignatoryText.setEnabled(true);
				provinceOfBirthSignatoryText.setEnabled(true);
				municipalityOfResidenceSignatoryText.setEnabled(true);
				provinceOfResidenceSignatoryText.setEnabled(true);
				residenceCapSignatoryText.getControl().setEnabled(true);
				residenceAdressSignatoryText.setEnabled(true);
			} else {
				taxCodeSignatoryText.setEnabled(false);
				typeSignatoryText.getControl().setEnabled(false);
				surnameSignatoryText.setEnabled(false);
				nameSignatoryText.setEnabled(false);
				genderSignatoryCombo.setEnabled(false);
				birthDateSignatoryText.setEnabled(false);
				birthPlaceSignatoryText.setEnabled(false);
				provinceOfBirthSignatoryText.setEnabled(false);
				municipalityOfResidenceSignatoryText.setEnabled(false);
				provinceOfResidenceSignatoryText.setEnabled(false);
				residenceCapSignatoryText.getControl().setEnabled(false);
				residenceAdressSignatoryText.setEnabled(false);
			}
			// The taxpayer, co-obligated and deposit inputs are enabled whatever the signatory
			// checkbox says.
			municipalityOfResidenceTaxPayerText.setEnabled(true);
			provinceOfResidenceTaxPayerText.setEnabled(true);
			residenceCapTaxPayerText.getControl().setEnabled(true);
			residenceAdressTaxPayerText.setEnabled(true);
			phoneTaxPayerText.setEnabled(true);
			surnameTaxPayerPhysicalPersonText.setEnabled(true);
			nameTaxPayerPhysicalPersonText.setEnabled(true);
			birthDateTaxPayerPhysicalPersonText.setEnabled(true);
			genderTaxPayerPhysicalPersonCombo.setEnabled(true);
			birthPlaceTaxPayerPhysicalPersonText.setEnabled(true);
			provinceOfBirthTaxPayerPhysicalPersonText.setEnabled(true);
			denominationTaxPayerNotPhysicalPersonText.setEnabled(true);
			coobligatedIdentificationCodeText.setEnabled(true);
			coobligatedTaxCodeText.setEnabled(true);
			ibanText.setEnabled(true);
			buttonSearchIban.setEnabled(true);
			emailAddressText.setEnabled(true);
			currencySummaryText.setEnabled(true);

		}

	}

	private void setActionsEnabled() {
		// ReloadAction.isEnabled always returns true, so this call always stores true.
		reload.setEnabled(reload.isEnabled());
		// JFace's Action.setEnabled stores the value and fires a property change only when it
		// differs from the stored flag. SaveAction and ConfirmDataAction compute isEnabled from
		// the confirmation flag, so writing that result back makes their toolbar buttons follow
		// it.
		save.setEnabled(save.isEnabled());
		confirmData.setEnabled(confirmData.isEnabled());

	}

	@Override
	public void setFocus() {
	}

	/**
	 * Re-reads both records from the database by the header's PROGID on every load.
	 * loadValuesRecordA and loadValuesRecordM are replaced, so persist always writes onto the
	 * instances from the latest load. The map is not cleared; entries are overwritten key by key
	 * with the same key set each time.
	 */
	private void dbToVideoExchange() throws SQLException {
		// recHeader must already be set. The same PROGID selects record A here, record M below and
		// record V in persist.
		loadValuesRecordA = new ManagementF24RecordA(recHeader.getBigDecimal("F24A000F.PROGID"));
		// Every record A value is stored under "A" plus the enum name, e.g. "ATPFORN", so it
		// cannot collide with a record M key of the same name.
		originalValueMap.put("A" + ManagementF24RecordAEnum.TPFORN.name(),
				loadValuesRecordA.getSupplierType());
		originalValueMap.put("A" + ManagementF24RecordAEnum.CDFISFOR.name(),
				loadValuesRecordA.getSupplierFiscalCode());
		originalValueMap.put("A" + ManagementF24RecordAEnum.COGNOPF.name(),
				loadValuesRecordA.getSupplierSurnamePhysicalPerson());
		originalValueMap.put("A" + ManagementF24RecordAEnum.NOMEPF.name(),
				loadValuesRecordA.getSupplierNamePhysicalPerson());
		originalValueMap.put("A" + ManagementF24RecordAEnum.SESSOPF.name(),
				loadValuesRecordA.getSupplierGenderPhysicalPerson());
		// The date is stored as the record returns it. loadData looks only at the length of its
		// toString, and isDirty compares it with the BigDecimal that videoToDbExchange builds.
		originalValueMap.put("A" + ManagementF24RecordAEnum.DTNAPF.name(),
				loadValuesRecordA.getSupplierDateOfBirthPhysicalPerson());
		originalValueMap.put("A" + ManagementF24RecordAEnum.COMNSPF.name(),
				loadValuesRecordA.getSupplierBirthPlacePhysicalPerson());
		originalValueMap.put("A" + ManagementF24RecordAEnum.PRONSPF.name(),
				loadValuesRecordA.getSupplierProvinceOfBirthPhysicalPerson());
		originalValueMap.put("A" + ManagementF24RecordAEnum.COMUPF.name(),
				loadValuesRecordA
						.getSupplierMunicipalityOfResidencePhysicalPerson());
		originalValueMap.put("A" + ManagementF24RecordAEnum.PROVPF.name(),
				loadValuesRecordA
						.getSupplierProvinceOfResidencePhysicalPerson());
		originalValueMap.put("A" + ManagementF24RecordAEnum.INDIPF.name(),
				loadValuesRecordA
						.getSupplierResidenceAdressPhysicalPerson());
		// The CAP goes into the map unchanged. loadData hands it to FormattedText.setValue as it
		// is.
		originalValueMap.put("A" + ManagementF24RecordAEnum.CAPPF.name(),
				loadValuesRecordA.getSupplierResidenceCapPhysicalPerson());
		originalValueMap.put("A" + ManagementF24RecordAEnum.DENOM.name(),
				loadValuesRecordA
						.getSupplierDenominationNotPhysicalPerson());
		originalValueMap
				.put("A" + ManagementF24RecordAEnum.COMUSL.name(),
						loadValuesRecordA
								.getSupplierMunicipalityRegisteredOfficeNotPhysicalPerson());
		originalValueMap
				.put("A" + ManagementF24RecordAEnum.PROVSL.name(),
						loadValuesRecordA
								.getSupplierProvinceRegisteredOfficeNotPhysicalPerson());
		originalValueMap
				.put("A" + ManagementF24RecordAEnum.INDISL.name(),
						loadValuesRecordA
								.getSupplierAdressRegisteredOfficeNotPhysicalPerson());
		originalValueMap
				.put("A" + ManagementF24RecordAEnum.CAPSL.name(),
						loadValuesRecordA
								.getSupplierCapRegisteredOfficeNotPhysicalPerson());
		originalValueMap
				.put("A" + ManagementF24RecordAEnum.COMUSO.name(),
						loadValuesRecordA
								.getSupplierMunicipalityTaxDomicileNotPhysicalPerson());
		originalValueMap
				.put("A" + ManagementF24RecordAEnum.PROVSO.name(),
						loadValuesRecordA
								.getSupplierProvinceTaxDomicileNotPhysicalPerson());
		originalValueMap
				.put("A" + ManagementF24RecordAEnum.INDISO.name(),
						loadValuesRecordA
								.getSupplierAdressTaxDomicileNotPhysicalPerson());
		originalValueMap.put("A" + ManagementF24RecordAEnum.CAPSO.name(),
				loadValuesRecordA.getSupplierCapTaxDomicileNotPhysicalPerson());

		originalValueMap.put("A" + ManagementF24RecordAEnum.SPINFAGG.name(),
				loadValuesRecordA.getUserSpace());

		// Record M is keyed by the same PROGID. Its keys carry no prefix.
		loadValuesRecordM = new ManagementF24RecordM(recHeader.getBigDecimal("F24A000F.PROGID"));
		originalValueMap.put(ManagementF24RecordMEnum.CDFISFOR.name(),
				loadValuesRecordM.getTaxpayerTaxCode());
		originalValueMap.put(ManagementF24RecordMEnum.SPINFAGG.name(),
				loadValuesRecordM.getUserSpace());
		originalValueMap.put(ManagementF24RecordMEnum.SPINFF24.name(),
				loadValuesRecordM.getUserSpaceFor24());
		originalValueMap.put(ManagementF24RecordMEnum.VALUTA.name(),
				loadValuesRecordM.getCurrency());
		// ESECAV and FLAGVS are stored as returned. To count as unchanged in isDirty, they must
		// equal the BigDecimal.ONE or ZERO that videoToDbExchange writes for the same checkbox
		// state.
		originalValueMap.put(ManagementF24RecordMEnum.ESECAV.name(),
				loadValuesRecordM.getFiscalYear());
		originalValueMap.put(ManagementF24RecordMEnum.FLAGVS.name(),
				loadValuesRecordM.getFlagSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.CODVS.name(),
				loadValuesRecordM.getTaxCodeSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.TIPOVS.name(),
				loadValuesRecordM.getTypeSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.COGNOVS.name(),
				loadValuesRecordM.getSurnameSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.NOMEVS.name(),
				loadValuesRecordM.getNameSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.SESSOVS.name(),
				loadValuesRecordM.getGenderSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.DTNSVS.name(),
				loadValuesRecordM.getBirthDateSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.COMNSVS.name(),
				loadValuesRecordM.getBirthPlaceSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.PROVNSVS.name(),
				loadValuesRecordM.getProvinceOfBirthSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.COMUVS.name(),
				loadValuesRecordM.getMunicipalityOfResidenceSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.PROVVS.name(),
				loadValuesRecordM.getProvinceOfResidenceSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.CAPVS.name(),
				loadValuesRecordM.getResidenceCapSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.INDIVS.name(),
				loadValuesRecordM.getResidenceAdressSignatory());
		originalValueMap.put(ManagementF24RecordMEnum.COMUCT.name(),
				loadValuesRecordM.getMunicipalityOfResidenceTaxPayer());
		originalValueMap.put(ManagementF24RecordMEnum.PROVCT.name(),
				loadValuesRecordM.getProvinceOfResidenceTaxPayer());
		originalValueMap.put(ManagementF24RecordMEnum.CAPCT.name(),
				loadValuesRecordM.getResidenceCapTaxPayer());
		originalValueMap.put(ManagementF24RecordMEnum.INDICT.name(),
				loadValuesRecordM.getResidenceAdressTaxPayer());
		originalValueMap.put(ManagementF24RecordMEnum.TELCT.name(),
				loadValuesRecordM.getPhoneTaxPayer());
		originalValueMap.put(ManagementF24RecordMEnum.COGNOPF.name(),
				loadValuesRecordM.getSurnameTaxPayerPhysicalPerson());
		originalValueMap.put(ManagementF24RecordMEnum.NOMEPF.name(),
				loadValuesRecordM.getNameTaxPayerPhysicalPerson());
		originalValueMap.put(ManagementF24RecordMEnum.DTNAPF.name(),
				loadValuesRecordM.getBirthDateTaxPayerPhysicalPerson());
		originalValueMap.put(ManagementF24RecordMEnum.SESSOPF.name(),
				loadValuesRecordM.getGenderTaxPayerPhysicalPerson());
		originalValueMap.put(ManagementF24RecordMEnum.COMNSPF.name(),
				loadValuesRecordM.getBirthPlaceTaxPayerPhysicalPerson());
		originalValueMap.put(ManagementF24RecordMEnum.PRONSPF.name(),
				loadValuesRecordM.getProvinceOfBirthTaxPayerPhysicalPerson());
		originalValueMap.put(ManagementF24RecordMEnum.DENOM.name(),
				loadValuesRecordM.getDenominationTaxPayerNotPhysicalPerson());
		originalValueMap.put(ManagementF24RecordMEnum.CODCOOB.name(),
				loadValuesRecordM.getCoobligatedIdentificationCode());
		originalValueMap.put(ManagementF24RecordMEnum.CFCOOB.name(),
				loadValuesRecordM.getCoobligatedTaxCode());
		originalValueMap.put(ManagementF24RecordMEnum.IBAN.name(),
				loadValuesRecordM.getIban());
		originalValueMap.put(ManagementF24RecordMEnum.EMAIL.name(),
				loadValuesRecordM.getEmailAddress());
		originalValueMap.put(ManagementF24RecordMEnum.VALUTARPL.name(),
				loadValuesRecordM.getCurrencySummary());

	}

	/**
	 * The reverse of loadData: every widget is written into updatedValueMap. Empty dates become
	 * BigDecimal.ZERO, checkboxes BigDecimal.ONE or ZERO, and gender the GenderEnum value at the
	 * selected position. Formatted number fields store getValue() as returned.
	 */
	private void videoToDbExchange() {
		// Uses the same keys and the same A/M split as dbToVideoExchange. isDirty compares only
		// keys found in both maps, so a key written here but never loaded is not compared, and a
		// loaded key missing here counts as unchanged.
		updatedValueMap.put("A" + ManagementF24RecordAEnum.TPFORN.name(),
				supplierTypeText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.CDFISFOR.name(),
				supplierFiscalCodeText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.COGNOPF.name(),
				supplierSurnamePhysicalPersonText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.NOMEPF.name(),
				supplierNamePhysicalPersonText.getText());
		// The selected combo position is mapped back through GenderEnum.fromIndex. loadData
		// selects by getIndex(), and loadWidgets fills the items in GenderEnum.values() order, so
		// these three must agree or a saved gender changes on reload.
		updatedValueMap.put(
				"A" + ManagementF24RecordAEnum.SESSOPF.name(),
				GenderEnum.fromIndex(
						supplierGenderPhysicalPersonCombo.getSelectionIndex())
						.getValue());
		// An empty date is stored as BigDecimal.ZERO rather than null, so persist can always build
		// a BigDecimal from it. loadData later clears the widget for that 0 because it is not 8
		// characters long.
		if (supplierDateOfBirthPhysicalPersonText.getValue() != null)
			updatedValueMap.put("A" + ManagementF24RecordAEnum.DTNAPF.name(), UIUtils.fromNotNullDateToBigDecimal(
						supplierDateOfBirthPhysicalPersonText.getValue()));
		else
			updatedValueMap.put("A" + ManagementF24RecordAEnum.DTNAPF.name(), BigDecimal.ZERO);
		updatedValueMap.put("A" + ManagementF24RecordAEnum.COMNSPF.name(),
				supplierBirthPlacePhysicalPersonText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.PRONSPF.name(),
				supplierProvinceOfBirthPhysicalPersonText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.COMUPF.name(),
				supplierMunicipalityOfResidencePhysicalPersonText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.PROVPF.name(),
				supplierProvinceOfResidencePhysicalPersonText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.INDIPF.name(),
				supplierResidenceAdressPhysicalPersonText.getText());
		// The CAP's getValue is stored as it is. Its type comes from the NumberFormatter, and for
		// isDirty it has to match the type the record getter returned.
		updatedValueMap.put("A" + ManagementF24RecordAEnum.CAPPF.name(),
				supplierResidenceCapPhysicalPersonText.getValue());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.DENOM.name(),
				supplierDenominationNotPhysicalPersonText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.COMUSL.name(),
				supplierMunicipalityRegisteredOfficeNotPhysicalPersonText
						.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.PROVSL.name(),
				supplierProvinceRegisteredOfficeNotPhysicalPersonText
						.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.INDISL.name(),
				supplierAdressRegisteredOfficeNotPhysicalPersonText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.CAPSL.name(),
				supplierCapRegisteredOfficeNotPhysicalPersonText.getValue());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.COMUSO.name(),
				supplierMunicipalityTaxDomicileNotPhysicalPersonText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.PROVSO.name(),
				supplierProvinceTaxDomicileNotPhysicalPersonText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.INDISO.name(),
				supplierAdressTaxDomicileNotPhysicalPersonText.getText());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.CAPSO.name(),
				supplierCapTaxDomicileNotPhysicalPersonText.getValue());
		updatedValueMap.put("A" + ManagementF24RecordAEnum.SPINFAGG.name(),
				userSpaceText.getText());

		// Record M keys carry no prefix from here on.
		updatedValueMap.put(ManagementF24RecordMEnum.CDFISFOR.name(),
				taxpayerTaxCodeText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.SPINFAGG.name(),
				userSpaceMText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.SPINFF24.name(),
				userSpaceFor24Text.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.VALUTA.name(),
				currencyText.getText());
		// Checkbox states are stored as BigDecimal 1 or 0. persist rebuilds them through toString,
		// and loadData reads them back by comparing with "1".
		updatedValueMap.put(
				ManagementF24RecordMEnum.ESECAV.name(),
				(fiscalYearText.getSelection()) ? BigDecimal.ONE
						: BigDecimal.ZERO);
		updatedValueMap
				.put(ManagementF24RecordMEnum.FLAGVS.name(),
						(flagSignatoryText.getSelection()) ? BigDecimal.ONE
								: BigDecimal.ZERO);
		updatedValueMap.put(ManagementF24RecordMEnum.CODVS.name(),
				taxCodeSignatoryText.getText());
		// The signatory type is stored as returned by the BigDecimalFormatter. persist converts it
		// through toString into a new BigDecimal.
		updatedValueMap.put(ManagementF24RecordMEnum.TIPOVS.name(),
				typeSignatoryText.getValue());
		updatedValueMap.put(ManagementF24RecordMEnum.COGNOVS.name(),
				surnameSignatoryText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.NOMEVS.name(),
				nameSignatoryText.getText());
		// getSelectionIndex returns -1 when nothing is selected. loadWidgets and the signatory
		// listener both select position 0, so every combo has a selection as long as GenderEnum
		// has constants.
		updatedValueMap.put(
				ManagementF24RecordMEnum.SESSOVS.name(),
				GenderEnum.fromIndex(
						genderSignatoryCombo.getSelectionIndex())
						.getValue());
		// Same null-to-zero rule as the supplier date.
		if (birthDateSignatoryText.getValue() != null)
			updatedValueMap.put(ManagementF24RecordMEnum.DTNSVS.name(), UIUtils.fromNotNullDateToBigDecimal(
								birthDateSignatoryText.getValue()));
		else
			updatedValueMap.put(ManagementF24RecordMEnum.DTNSVS.name(), BigDecimal.ZERO);
		updatedValueMap.put(ManagementF24RecordMEnum.COMNSVS.name(),
				birthPlaceSignatoryText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.PROVNSVS.name(),
				provinceOfBirthSignatoryText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.COMUVS.name(),
				municipalityOfResidenceSignatoryText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.PROVVS.name(),
				provinceOfResidenceSignatoryText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.CAPVS.name(),
				residenceCapSignatoryText.getValue());
		updatedValueMap.put(ManagementF24RecordMEnum.INDIVS.name(),
				residenceAdressSignatoryText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.COMUCT.name(),
				municipalityOfResidenceTaxPayerText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.PROVCT.name(),
				provinceOfResidenceTaxPayerText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.CAPCT.name(),
				residenceCapTaxPayerText.getValue());
		updatedValueMap.put(ManagementF24RecordMEnum.INDICT.name(),
				residenceAdressTaxPayerText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.TELCT.name(),
				phoneTaxPayerText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.COGNOPF.name(),
				surnameTaxPayerPhysicalPersonText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.NOMEPF.name(),
				nameTaxPayerPhysicalPersonText.getText());
		// Same null-to-zero rule as the supplier date.
		if (birthDateTaxPayerPhysicalPersonText.getValue() != null)
			updatedValueMap.put(ManagementF24RecordMEnum.DTNAPF.name(), UIUtils.fromNotNullDateToBigDecimal(
								birthDateTaxPayerPhysicalPersonText.getValue()));
		else
			updatedValueMap.put(ManagementF24RecordMEnum.DTNAPF.name(), BigDecimal.ZERO);
		updatedValueMap.put(
				ManagementF24RecordMEnum.SESSOPF.name(),
				GenderEnum.fromIndex(
						genderTaxPayerPhysicalPersonCombo.getSelectionIndex())
						.getValue());
		updatedValueMap.put(ManagementF24RecordMEnum.COMNSPF.name(),
				birthPlaceTaxPayerPhysicalPersonText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.PRONSPF.name(),
				provinceOfBirthTaxPayerPhysicalPersonText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.DENOM.name(),
				denominationTaxPayerNotPhysicalPersonText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.CODCOOB.name(),
				coobligatedIdentificationCodeText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.CFCOOB.name(),
				coobligatedTaxCodeText.getText());
		// Whatever text the field holds, typed or set by the dialog, is what gets saved.
		updatedValueMap
				.put(ManagementF24RecordMEnum.IBAN.name(), ibanText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.EMAIL.name(),
				emailAddressText.getText());
		updatedValueMap.put(ManagementF24RecordMEnum.VALUTARPL.name(),
				currencySummaryText.getText());

	}

	/**
	 * Copies updatedValueMap into the two records loaded last. It relies on videoToDbExchange
	 * having run, which isDirty does on every save path in this class. Numeric fields are rebuilt
	 * with new BigDecimal(value.toString()), so each such value must be non-null; an empty date's
	 * BigDecimal.ZERO stays 0. Returns false when a save failed.
	 */
	private boolean persist() {

		// Text values are cast back to String. They came from getText, and SWT's getText returns a
		// string, not null.
		loadValuesRecordA.setSupplierType((String) updatedValueMap.get("A" + ManagementF24RecordAEnum.TPFORN.name()));
		loadValuesRecordA.setSupplierFiscalCode(	(String) updatedValueMap.get("A" + ManagementF24RecordAEnum.CDFISFOR.name()));
		loadValuesRecordA.setSupplierSurnamePhysicalPerson(	(String) updatedValueMap.get("A"	+ ManagementF24RecordAEnum.COGNOPF.name()));
		loadValuesRecordA.setSupplierNamePhysicalPerson((String) updatedValueMap.get("A" + ManagementF24RecordAEnum.NOMEPF.name()));
		// Gender is stored as the string form of the GenderEnum value chosen in the combo.
		loadValuesRecordA.setSupplierGenderPhysicalPerson(		updatedValueMap.get("A"	+ ManagementF24RecordAEnum.SESSOPF.name()).toString());
		// An empty date arrives as BigDecimal.ZERO, so 0 is written. A set date arrives as the
		// BigDecimal from fromNotNullDateToBigDecimal and keeps its value through toString and new
		// BigDecimal.
		loadValuesRecordA
				.setSupplierDateOfBirthPhysicalPerson(new BigDecimal(
						updatedValueMap.get("A"
								+ ManagementF24RecordAEnum.DTNAPF.name())
						.toString()));
		loadValuesRecordA.setSupplierBirthPlacePhysicalPerson(
				(String) updatedValueMap.get("A"
						+ ManagementF24RecordAEnum.COMNSPF.name())
				);
		loadValuesRecordA
				.setSupplierProvinceOfBirthPhysicalPerson(
						(String) updatedValueMap.get("A"
								+ ManagementF24RecordAEnum.PRONSPF.name())
						);
		loadValuesRecordA
				.setSupplierMunicipalityOfResidencePhysicalPerson(
						(String) updatedValueMap.get("A"
								+ ManagementF24RecordAEnum.COMUPF.name())
					);
		loadValuesRecordA
				.setSupplierProvinceOfResidencePhysicalPerson(
						(String) updatedValueMap.get("A"
								+ ManagementF24RecordAEnum.PROVPF.name())
						);
		loadValuesRecordA
				.setSupplierResidenceAdressPhysicalPerson(
						(String) updatedValueMap.get("A"
								+ ManagementF24RecordAEnum.INDIPF.name())
						);
		// The CAP is rebuilt from the string form of FormattedText.getValue(). E.g. 123 is saved
		// as 123 and shown again as 00123 after a reload.
		loadValuesRecordA
				.setSupplierResidenceCapPhysicalPerson(new BigDecimal(
						updatedValueMap.get("A"
								+ ManagementF24RecordAEnum.CAPPF.name()).toString()));
		loadValuesRecordA
				.setSupplierDenominationNotPhysicalPerson(
						(String) updatedValueMap.get("A"
								+ ManagementF24RecordAEnum.DENOM.name()));
		loadValuesRecordA
				.setSupplierMunicipalityRegisteredOfficeNotPhysicalPerson(
						(String) updatedValueMap.get("A"
								+ ManagementF24RecordAEnum.COMUSL.name())
						);
		loadValuesRecordA
				.setSupplierProvinceRegisteredOfficeNotPhysicalPerson((String) updatedValueMap
						.get("A" + ManagementF24RecordAEnum.PROVSL.name()));
		loadValuesRecordA
				.setSupplierAdressRegisteredOfficeNotPhysicalPerson((String) updatedValueMap
						.get("A" + ManagementF24RecordAEnum.INDISL.name()));
		// The registered-office CAP follows the same toString-to-BigDecimal rule, so its getValue
		// must not be null.
		loadValuesRecordA
				.setSupplierCapRegisteredOfficeNotPhysicalPerson(new BigDecimal(
						updatedValueMap.get("A"
								+ ManagementF24RecordAEnum.CAPSL.name()).toString()));
		loadValuesRecordA.setSupplierMunicipalityTaxDomicileNotPhysicalPerson(
				(String) updatedValueMap.get("A"
						+ ManagementF24RecordAEnum.COMUSO.name())
				
		);
				
		loadValuesRecordA
				.setSupplierProvinceTaxDomicileNotPhysicalPerson(
						(String) updatedValueMap.get("A"	+ ManagementF24RecordAEnum.PROVSO.name())
						);
		loadValuesRecordA.setSupplierAdressTaxDomicileNotPhysicalPerson((String) updatedValueMap.get("A" + ManagementF24RecordAEnum.INDISO.name()));
		// The tax-domicile CAP and record A's user space are the last record A values. Record V
		// later reads this record's supplier fiscal code.
		loadValuesRecordA.setSupplierCapTaxDomicileNotPhysicalPerson(new BigDecimal(updatedValueMap.get("A"	+ ManagementF24RecordAEnum.CAPSO.name()).toString()));
		loadValuesRecordA.setUserSpace(					(String) updatedValueMap	.get("A"	+ ManagementF24RecordAEnum.SPINFAGG.name()));

		// Record M starts here, reading the bare keys that videoToDbExchange wrote.
		loadValuesRecordM.setTaxpayerTaxCode((String) updatedValueMap.get(ManagementF24RecordMEnum.CDFISFOR.name()));
		
		loadValuesRecordM.setUserSpace((String) updatedValueMap	.get(ManagementF24RecordMEnum.SPINFAGG.name()));
		loadValuesRecordM.setUserSpaceFor24((String) updatedValueMap.get(ManagementF24RecordMEnum.SPINFF24.name()));
		loadValuesRecordM.setCurrency((String) updatedValueMap.get(ManagementF24RecordMEnum.VALUTA.name()));
		// ESECAV and FLAGVS come from BigDecimal.ONE or ZERO, so 1 or 0 is stored, which loadData
		// reads back by comparing with "1".
		loadValuesRecordM.setFiscalYear(new BigDecimal(updatedValueMap.get(ManagementF24RecordMEnum.ESECAV.name()).toString()));
		loadValuesRecordM.setFlagSignatory(new BigDecimal(updatedValueMap.get(ManagementF24RecordMEnum.FLAGVS.name()).toString()));
		loadValuesRecordM.setTaxCodeSignatory((String) updatedValueMap.get(ManagementF24RecordMEnum.CODVS.name()));
		// The signatory type is rebuilt from the formatter's value. After the signatory box has
		// been unchecked it is 0.
		loadValuesRecordM.setTypeSignatory(new BigDecimal(updatedValueMap.get(ManagementF24RecordMEnum.TIPOVS.name()).toString()));
		loadValuesRecordM.setSurnameSignatory((String) updatedValueMap.get(ManagementF24RecordMEnum.COGNOVS.name()));
		loadValuesRecordM.setNameSignatory((String) updatedValueMap	.get(ManagementF24RecordMEnum.NOMEVS.name()));
		// The signatory gender is stored as the string form of the GenderEnum value chosen in its
		// combo.
		loadValuesRecordM.setGenderSignatory(updatedValueMap	.get(ManagementF24RecordMEnum.SESSOVS.name()).toString());
		loadValuesRecordM.setBirthDateSignatory(new BigDecimal(updatedValueMap.get(ManagementF24RecordMEnum.DTNSVS.name()).toString()));
		loadValuesRecordM.setBirthPlaceSignatory((String)updatedValueMap.get(ManagementF24RecordMEnum.COMNSVS.name()));
		loadValuesRecordM.setProvinceOfBirthSignatory((String)updatedValueMap.get(ManagementF24RecordMEnum.PROVNSVS.name()));
		loadValuesRecordM
				.setMunicipalityOfResidenceSignatory((String)updatedValueMap.get(ManagementF24RecordMEnum.COMUVS.name()));
		loadValuesRecordM
				.setProvinceOfResidenceSignatory(
						(String)updatedValueMap.get(ManagementF24RecordMEnum.PROVVS.name())
						);
		// The signatory CAP follows the same rule as the other CAPs and is 0 after the box has
		// been unchecked.
		loadValuesRecordM.setResidenceCapSignatory(new BigDecimal(updatedValueMap.get(ManagementF24RecordMEnum.CAPVS.name()).toString()));
		loadValuesRecordM.setResidenceAdressSignatory((String)updatedValueMap.get(ManagementF24RecordMEnum.INDIVS.name()));
		loadValuesRecordM
				.setMunicipalityOfResidenceTaxPayer(
						(String)updatedValueMap.get(ManagementF24RecordMEnum.COMUCT.name())
						);
		loadValuesRecordM
				.setProvinceOfResidenceTaxPayer(
						(String)updatedValueMap.get(ManagementF24RecordMEnum.PROVCT.name())
				);
				
		// The taxpayer CAP is rebuilt from its formatter value like the others.
		loadValuesRecordM.setResidenceCapTaxPayer(new BigDecimal(updatedValueMap.get(ManagementF24RecordMEnum.CAPCT.name()).toString()));
		loadValuesRecordM.setResidenceAdressTaxPayer((String)updatedValueMap.get(ManagementF24RecordMEnum.INDICT.name()));
		loadValuesRecordM.setPhoneTaxPayer((String)updatedValueMap.get(ManagementF24RecordMEnum.TELCT.name()));
		loadValuesRecordM.setSurnameTaxPayerPhysicalPerson(	(String)	updatedValueMap.get(ManagementF24RecordMEnum.COGNOPF.name()));
		loadValuesRecordM
				.setNameTaxPayerPhysicalPerson((String)	updatedValueMap.get(ManagementF24RecordMEnum.NOMEPF.name()));
		// The taxpayer birth date is either 0 for an empty widget or the converted date, the same
		// as the other two dates.
		loadValuesRecordM
				.setBirthDateTaxPayerPhysicalPerson(new BigDecimal(updatedValueMap.get(ManagementF24RecordMEnum.DTNAPF.name()).toString()));
		// The taxpayer gender follows the same string rule as the supplier and signatory genders.
		loadValuesRecordM
				.setGenderTaxPayerPhysicalPerson(updatedValueMap.get(ManagementF24RecordMEnum.SESSOPF.name()).toString());
		loadValuesRecordM
				.setBirthPlaceTaxPayerPhysicalPerson(
						(String)updatedValueMap.get(ManagementF24RecordMEnum.COMNSPF.name())
						);
		loadValuesRecordM
				.setProvinceOfBirthTaxPayerPhysicalPerson(
						(String)updatedValueMap.get(ManagementF24RecordMEnum.PRONSPF.name())
					);
		loadValuesRecordM
				.setDenominationTaxPayerNotPhysicalPerson(
						(String)updatedValueMap.get(ManagementF24RecordMEnum.DENOM.name())
					);
		loadValuesRecordM
				.setCoobligatedIdentificationCode(
						(String)updatedValueMap.get(ManagementF24RecordMEnum.CODCOOB.name())
					);
		// The last record M values: co-obligated tax code, IBAN, e-mail and summary currency, all
		// plain text.
		loadValuesRecordM	.setCoobligatedTaxCode((String)updatedValueMap.get(ManagementF24RecordMEnum.CFCOOB.name()));
		loadValuesRecordM	.setIban((String)updatedValueMap.get(ManagementF24RecordMEnum.IBAN.name()));
		loadValuesRecordM	.setEmailAddress((String)	updatedValueMap.get(ManagementF24RecordMEnum.EMAIL.name()));
		loadValuesRecordM	.setCurrencySummary((String)	updatedValueMap.get(ManagementF24RecordMEnum.VALUTARPL.name()));

		// The saves run in the order A, M, V. An exception from any of them stops the remaining
		// saves, is logged with its stack trace, is shown and makes this return false. The callers
		// check it and keep the edits instead of carrying on as after a successful save.
		try {
			// A new record V is built for each save from the same PROGID. Only its taxpayer tax
			// code is set here before it is saved.
			ManagementF24RecordV recV = new ManagementF24RecordV(recHeader.getBigDecimal("F24A000F.PROGID"));
			// Record V takes its taxpayer tax code from record A's supplier fiscal code, not from
			// record M's taxpayer code. It is read after the setters above, so it is the value
			// just typed.
			recV.setTaxpayerTaxCode(loadValuesRecordA.getSupplierFiscalCode());
			loadValuesRecordA.save();
			loadValuesRecordM.save();
			recV.save();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The dialog shows a fixed message under the view's title. The exception text goes
			// only to the log.
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			return false;
		}
		// Reached only when all three saves returned without an exception.
		return true;
	}

	private boolean checkData() {

		return true;
	}

	/**
	 * Ignores the monitor; every caller here passes null. It does not recheck isDirty or
	 * checkData; callers do that.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		// The boolean from persist is dropped here, so on this path a failed save shows up only in
		// the error dialog and the log.
		persist();
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * isDirty has a side effect: it first copies every widget into updatedValueMap. It returns
	 * true at the first key present in both maps whose values differ. It returns false when either
	 * map is empty.
	 */
	@Override
	public boolean isDirty() {
		videoToDbExchange();
		boolean isDirty = false;
		// Both maps are created with the instance and never reassigned in this class. After
		// videoToDbExchange, updatedValueMap always has entries, so the result is false here only
		// when originalValueMap is empty, for example when the first read failed before any put.
		if (originalValueMap != null && updatedValueMap != null
				&& !originalValueMap.isEmpty() && !updatedValueMap.isEmpty()) {
			// HashMap iteration order is unspecified, so which changed field ends the loop varies.
			// Only the boolean result is visible to callers.
			for (Map.Entry<String, Object> dataValue : originalValueMap
					.entrySet()) {
				String key = dataValue.getKey();
				// For example, a loaded FLAGVS of BigDecimal.ONE with the box still checked
				// compares ONE with ONE and counts as unchanged. With the box unchecked it
				// compares ONE with ZERO and the method returns true.
				if (updatedValueMap.containsKey(key)) {
					// equals compares type as well as value. A Long and a BigDecimal holding the
					// same number differ, and BigDecimal.equals also compares scale, so 1 and 1.0
					// count as a change. Each loaded value therefore has to match what
					// videoToDbExchange produces for its key, e.g. BigDecimal.ONE for a checked
					// box. Otherwise the view reports a change nobody made. equals is called on
					// the loaded value, so each entry of originalValueMap must be non-null.
					if (!dataValue.getValue().equals(updatedValueMap.get(key))) {
						return true;
					}
				}
			}

		}
		// The loop returns true on its own, so reaching this point means no compared value
		// differed.
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Always true, so closing goes through promptToSaveOnClose, which checks for changes
		// itself.
		return true;
	}

	/**
	 * Prompts only when the content is dirty. Confirming saves here, provided checkData allows it,
	 * and returns NO so the workbench does not save a second time. Declining, and the case with
	 * nothing changed, return NO.
	 */
	@Override
	public int promptToSaveOnClose() {
		// isDirty refreshes updatedValueMap from the widgets, so persist below saves the screen
		// exactly as it is at close.
		if (isDirty()) {
			// The confirm dialog reuses the reload message. OK means save before closing.
			if (MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
					getTitle(), Messages.ilcontenutoestatomodificatoricarica)) {
				if (checkData()) {
					// A failed save returns CANCEL, which keeps the view open with its edits. A
					// successful one returns NO, because the save has already happened here.
					return persist() ? ISaveablePart2.NO : ISaveablePart2.CANCEL;
				} else
					return ISaveablePart2.CANCEL;
			} else
				return ISaveablePart2.NO;
		}
		return ISaveablePart2.NO;
	}

	/**
	 * Enabled only while ManagementF24Utils.isViewEnabled accepts the shared confirmation flag.
	 * Running it does nothing when no field differs from the loaded values.
	 */
	private class SaveAction extends Action {

		/**
		 * Text and tooltip both use the salva message. The icon is the workbench's shared save
		 * image.
		 */
		public SaveAction() {
			setText(Messages.salva);
			setToolTipText(Messages.salva);
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run() {
			// isDirty also refreshes updatedValueMap, which persist reads right after.
			if (!isDirty()) {
				return;
			}
			if (checkData()) {
				// On a failed save the edits stay on screen and nothing is reloaded, so the user
				// can correct them and try again.
				if (!persist())
					return;
				// After saving, the data is read back so that originalValueMap matches what was
				// just stored and the next dirty check compares against it.
				updatedValueMap.clear();
				try {
					// The reload also runs setFieldsEnabled and setActionsEnabled again.
					loadData();
				} catch (SQLException e) {
					// A failed reload is only logged. The widgets keep the values just saved, and
					// originalValueMap holds whatever dbToVideoExchange read before the error.
					log.error(e.getMessage());
				}
			}
		}

		@Override
		public boolean isEnabled() {
			// SaveAction and ConfirmDataAction use the same expression, so their toolbar buttons
			// are enabled and disabled together.
			return ManagementF24Utils
					.isViewEnabled(isRecOfConfirmPresent);
		}
	}

	/**
	 * Always enabled. With unsaved changes it asks first: confirming saves, declining drops the
	 * edits. Either way the data is then read again from the database.
	 */
	private class ReloadAction extends Action {

		public ReloadAction() {
			setText(Messages.ricarica);
			setToolTipText(Messages.ricarica);
			// The icon is loaded from the plugin's image path through Images.getDescriptor.
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			// isDirty refreshes updatedValueMap so that a confirmed save writes the current
			// screen.
			if (isDirty()) {
				if (MessageDialog.openConfirm(Display.getCurrent()
						.getActiveShell(), getTitle(),
						Messages.ilcontenutoestatomodificatoricarica)) {
					if (checkData()) {
						// A failed save returns before the reload, so the edits stay on screen.
						if (!persist())
							return;
						updatedValueMap.clear();
					}
				}
			}
			// Reached after a successful save, after the prompt is declined (which drops the
			// edits), and when nothing has changed.
			try {
				loadData();
			} catch (SQLException e) {
				log.error(e.getMessage());
			}

		}

		@Override
		public boolean isEnabled() {
			// Returns true whatever the confirmation flag, so the user can always re-read the
			// data.
			return true;
		}
	}

	/**
	 * Confirms the personal data. Unsaved changes must be saved first. Declining the save prompt
	 * reloads from the database and ends the action without confirming.
	 */
	private class ConfirmDataAction extends Action {

		public ConfirmDataAction() {
			setText(Messages.conferma);
			setToolTipText(Messages.conferma);
			// The icon is loaded through Images.getDescriptor, like the reload icon.
			setImageDescriptor(Images.getDescriptor("icons/tick_green_big.gif"));
		}

		@Override
		public void run() {
			// An SQLException from the checklist update or the reload is logged, shown and ends the
			// action. Steps already carried out are not undone.
			try {
				// isDirty refreshes updatedValueMap from the widgets before the save question is
				// asked.
				if (isDirty()) {
					if (MessageDialog.openConfirm(Display.getCurrent()
							.getActiveShell(), getTitle(),
							Messages.ilcontenutoestatomodificatoricarica)) {
						// Returning here leaves the edits on screen and the data unconfirmed.
						if (!checkData())
							return;
						if (!persist())
							return;
						// After the save the map is cleared and the code goes on to the
						// confirmation question without reloading. The reload comes only after the
						// user confirms.
						updatedValueMap.clear();
					} else {
						// Declining the save discards the edits by reloading, and the confirmation
						// question is not asked.
						try {
							loadData();
							return;
						} catch (SQLException e) {
							log.error(e.getMessage());
							return;
						}

					}
				}
				// The confirmation question is asked after a successful save and also when nothing
				// has changed. Answering no leaves the data and the flag as they are.
				if (MessageDialog
						.openQuestion(Display.getCurrent().getActiveShell(),
								getTitle(),
								Messages.messinfasediconfermadati347)) {
					// Records progress on the FRONTESPIZIO checklist element for this PROGID. This
					// happens before the local flag changes.
					ManagementF24Utils.progressActivityFile(
							recHeader.getBigDecimal("F24A000F.PROGID"),
							ManagementF24CheckListElement.FRONTESPIZIO);
					// The flag is set before loadData so that setFieldsEnabled and the action
					// enablement are recomputed with it. Because the field is static, this also
					// changes what every other open instance of this view sees on its next load.
					isRecOfConfirmPresent = true;
					// An SQLException from this reload goes to the outer catch after the checklist
					// progress and the flag change have already happened. In that case the
					// checklist is not re-filtered and no refresh event is fired.
					loadData();
					// Afterwards the checklist view is filtered on this header and a refresh event
					// is fired, so the checklist reflects the new state.
					ManagementF24CheckListView
							.setFilter(recHeader, true);
					ManagementF24CheckListRefreshEvent refreshCheckList = new ManagementF24CheckListRefreshEvent();
					// Fired only after the reload has succeeded, on the UI thread that runs the
					// action.
					event.fire(refreshCheckList);
				}

			} catch (SQLException e) {
				log.error("errore in conferma dati anagrafici "
						+ e.getMessage());
				// Unlike persist, which shows a fixed message, this dialog shows the raw exception
				// message.
				MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), e.getMessage());
			}

		}

		@Override
		public boolean isEnabled() {
			// Once a confirmation has set the flag, this action and SaveAction are both enabled or
			// both disabled, as isViewEnabled decides for the new flag value.
			return ManagementF24Utils
					.isViewEnabled(isRecOfConfirmPresent);
		}

	}

}
