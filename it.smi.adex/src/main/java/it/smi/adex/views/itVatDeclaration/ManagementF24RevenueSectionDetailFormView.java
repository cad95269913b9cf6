/*
 * Shows and edits one revenue-section row of an F24 record in a form built from an XWT layout. On
 * load, dbToVideoExchange fills the inherited originalValueMap either from the selected row's
 * ManagementF24RecordV1 or with blank defaults, and loadData copies those values into the widgets.
 * On save, videoToDbExchange copies the widget contents into updatedValueMap, and persist writes
 * them onto the same record object, saves it and fires a refresh event for the section list. The
 * loadValuesRecordV1 field links these steps, so dbToVideoExchange must run before persist. A
 * detail-refresh event reloads the form through ricarica.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.entity.ManagementF24RecordV1;
import it.smi.adex.entity.ManagementF24RecordV1.ManagementF24RecordV1Enum;
import it.smi.adex.entity.ManagementF24RecordV1.ManagementF24RecordV1EnumFirst;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.itVatDeclaration.ManagementF24Utils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The parent form supplies the two value maps, the record accessors and the load, reload and
 * persist hooks that the overrides below fill in.
 */
public class ManagementF24RevenueSectionDetailFormView extends ManagementF24GenericSectionForm {

	public static final String ID = "it.smi.adex.v.ManagementF24RevenueSectionDetail";

	/**
	 * Produces a 14-digit year-to-second stamp with no separators, which persist turns into a
	 * BigDecimal for the modification time.
	 */
	private final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private final Logger log = Logger.getLogger(ManagementF24RevenueSectionDetailFormView.class);

	/**
	 * Fired after each successful save so the revenue section list reloads.
	 */
	private final Event<Annotations.ManagementF24RevenueSectionRefreshEvent> event = 
			new Event<Annotations.ManagementF24RevenueSectionRefreshEvent>(Annotations.ManagementF24RevenueSectionRefresh.class);

	//Labels
	private Label financialOfficeCodeLabel;
	private Label deedCodeLabel;
	private Label taxCodeLabel;
	private Label certificationNumberLabel;
	private Label installmentRegionProvinceLabel;
	private Label referenceYearLabel;
	private Label debitAmountLabel;
	private Label creditAmountLabel;

	private Group revenueSectionGroup;
	private Text financialOfficeCodeText;
	private FormattedText deedCodeText;
	private Group rows;
	private Text taxCodeText;
	private Text certificationNumberText;
	private Text installmentRegionProvinceText;
	private FormattedText referenceYearText;
	private FormattedText debitAmountText;
	private FormattedText creditAmountText;
	
	/**
	 * Created anew by each dbToVideoExchange call and later filled and saved by persist, so
	 * persist relies on a prior load.
	 */
	ManagementF24RecordV1 loadValuesRecordV1;


	//createPartControl è il metodo principale che crea il contenuto della view
	@Override
	public void createPartControl(Composite parent) {

		// Registration lets observerEvents receive detail-refresh events; dispose removes it
		// again.
		EventManager.registerObserver(this); //registra questa classe
		Control viewCtrl = 	UIUtils.createWidgetFromXWT(parent,
				ManagementF24RevenueSectionDetailFormView.class, Messages.class);

		super.createPartControl(parent);

		// The widget fields stay null until loadWidgets runs, so it has to come before setLabel
		// and loadData, which use them.
		loadWidgets(viewCtrl);
		setLabel();
		try {
			loadData();
		} catch (SQLException e) {	
			// A failed load is only logged; the view stays open with whatever the widgets already
			// hold.
			log.error(e.getMessage());
		}

	}

	private void setLabel() {
		revenueSectionGroup.setText(Messages.daticontabili + " - " + Messages.sezioneerario);
		rows.setText(Messages.datiriga);
		financialOfficeCodeLabel.setText(Messages.codiceufficio);
		deedCodeLabel.setText(Messages.codiceatto);
		taxCodeLabel.setText(Messages.codicetributo);
		certificationNumberLabel.setText(Messages.numerocertifizazione);
		installmentRegionProvinceLabel.setText(Messages.rateazioneregioneprovmeserif);
		referenceYearLabel.setText(Messages.annoriferimento);
		debitAmountLabel.setText(Messages.importoadebito);
		creditAmountLabel.setText(Messages.importoacredito);
	}


	private void loadWidgets(Control viewControl) {

		// Each control is found by its name in the XWT layout, so these strings must match the
		// names used there.
		revenueSectionGroup =
				(Group) XWT.findElementByName(viewControl, "revenueSectionGroup");
		financialOfficeCodeLabel =
				(Label) XWT.findElementByName(viewControl, "financialOfficeCodeLabel");
		financialOfficeCodeText =
				(Text) XWT.findElementByName(viewControl, "financialOfficeCodeText");
		deedCodeLabel =
				(Label) XWT.findElementByName(viewControl, "deedCodeLabel");
		// The formatted fields wrap the existing Text controls; their enabled state is therefore
		// set through getControl() elsewhere.
		deedCodeText =
				new FormattedText((Text)XWT.findElementByName(viewControl, "deedCodeText"));
		// Integer pattern with no grouping separators and up to eleven digit positions.
		deedCodeText.setFormatter(new NumberFormatter("##########0"));

		rows =
				(Group) XWT.findElementByName(viewControl, "rows");
		taxCodeLabel =
				(Label) XWT.findElementByName(viewControl, "taxCodeLabel");
		taxCodeText =
				(Text) XWT.findElementByName(viewControl, "taxCodeText");
		certificationNumberLabel =
				(Label) XWT.findElementByName(viewControl, "certificationNumberLabel");
		certificationNumberText =
				(Text) XWT.findElementByName(viewControl, "certificationNumberText");
		installmentRegionProvinceLabel =
				(Label) XWT.findElementByName(viewControl, "installmentRegionProvinceLabel");
		installmentRegionProvinceText =
				(Text) XWT.findElementByName(viewControl, "installmentRegionProvinceText");
		referenceYearLabel =
				(Label) XWT.findElementByName(viewControl, "referenceYearLabel");
		referenceYearText =
				new FormattedText((Text)XWT.findElementByName(viewControl, "referenceYearText"));
		// Four-place integer pattern without grouping, so a year is shown as plain digits rather
		// than split by a thousands separator.
		referenceYearText.setFormatter(new NumberFormatter("###0"));
		debitAmountLabel =
				(Label) XWT.findElementByName(viewControl, "debitAmountLabel");
		debitAmountText =
				new FormattedText((Text)XWT.findElementByName(viewControl, "debitAmountText"));
		// Two fixed decimals with grouping, so 1234.5 is shown as 1,234.50 where the locale groups
		// with commas; the credit field below uses the same pattern.
		debitAmountText.setFormatter(new BigDecimalFormatter("##,###,###,##0.00"));
		creditAmountLabel =
				(Label) XWT.findElementByName(viewControl, "creditAmountLabel");
		creditAmountText =
				new FormattedText((Text)XWT.findElementByName(viewControl, "creditAmountText"));
		creditAmountText.setFormatter(new BigDecimalFormatter("##,###,###,##0.00"));

		ControlListener defFormCtrlAdap =
				new DefaultFormControlAdapter(790);

		Composite cmp =
				(Composite)XWT.findElementByName(viewControl, "layoutComposite");
		ScrolledComposite scmp =
				(ScrolledComposite)XWT.findElementByName(viewControl, "scrLayoutComposite");

		// The content must be set before its preferred size is measured, so the minimum size makes
		// scroll bars appear once the view is smaller than the form.
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
	}

	@Override
	public void loadData() throws SQLException {
		// The map is filled first and the enabled state set next, and only then are values copied
		// into the widgets.
		dbToVideoExchange();
		setFieldsEnabled();
		// Each widget is set only when its key is present, and a missing key leaves the widget's
		// previous value. Text fields cast the value to String, so any other type stored under
		// these keys would fail here.
		if(originalValueMap.containsKey(
				ManagementF24RecordV1EnumFirst.CODUFFI.name()))
			financialOfficeCodeText.setText(
					((String) originalValueMap.get(
							ManagementF24RecordV1EnumFirst.CODUFFI.name())));
		if(originalValueMap.containsKey(
				ManagementF24RecordV1EnumFirst.CODATTO.name()))
			deedCodeText.setValue(
					originalValueMap.get(
							ManagementF24RecordV1EnumFirst.CODATTO.name()));
		if(originalValueMap.containsKey(
				ManagementF24RecordV1Enum.CODTRIB.name()))
			taxCodeText.setText(
					((String) originalValueMap.get(
							ManagementF24RecordV1Enum.CODTRIB.name())));
		if(originalValueMap.containsKey(
				ManagementF24RecordV1Enum.NUMCER.name()))
			certificationNumberText.setText(
					((String) originalValueMap.get(
							ManagementF24RecordV1Enum.NUMCER.name())));
		if(originalValueMap.containsKey(
				ManagementF24RecordV1Enum.RATREGPROV.name()))
			installmentRegionProvinceText.setText(
					((String) originalValueMap.get(
							ManagementF24RecordV1Enum.RATREGPROV.name())));
		if(originalValueMap.containsKey(
				ManagementF24RecordV1Enum.ANNORIF.name()))
			referenceYearText.setValue(
					originalValueMap.get(
							ManagementF24RecordV1Enum.ANNORIF.name()));
		if(originalValueMap.containsKey(
				ManagementF24RecordV1Enum.IMPODEB.name()))
			debitAmountText.setValue(
					originalValueMap.get(
							ManagementF24RecordV1Enum.IMPODEB.name()));
		if(originalValueMap.containsKey(
				ManagementF24RecordV1Enum.IMPOCRED.name()))
			creditAmountText.setValue(
					originalValueMap.get(
							ManagementF24RecordV1Enum.IMPOCRED.name()));
		// The parent's loadData runs last, once every widget holds the loaded values.
		super.loadData();		
	}

	private void setFieldsEnabled() {
		// All eight inputs are switched together: they are editable only when the utility accepts
		// the presence of the confirmation record, and read-only otherwise.
		if(!ManagementF24Utils.isViewEnabled(isRecOfConfirmPresent())){
			financialOfficeCodeText.setEnabled(false);
			deedCodeText.getControl().setEnabled(false);
			taxCodeText.setEnabled(false);
			certificationNumberText.setEnabled(false);
			installmentRegionProvinceText.setEnabled(false);
			referenceYearText.getControl().setEnabled(false);
			debitAmountText.getControl().setEnabled(false);
			creditAmountText.getControl().setEnabled(false);
		}
		else {
			financialOfficeCodeText.setEnabled(true);
			deedCodeText.getControl().setEnabled(true);
			taxCodeText.setEnabled(true);
			certificationNumberText.setEnabled(true);
			installmentRegionProvinceText.setEnabled(true);
			referenceYearText.getControl().setEnabled(true);
			debitAmountText.getControl().setEnabled(true);
			creditAmountText.getControl().setEnabled(true);
		}	
	}

	@Override
	protected void ricarica() {

		try {
			// A reload re-reads the record and resets the widgets before the parent's own reload
			// step.
			loadData();
		} catch (SQLException e) {
			log.error("Errore in caricamento form sezione erario "
					+ e.getMessage());
		}

		super.ricarica();
	}

	@Override
	protected void dbToVideoExchange() {

		// With no selected row, a new record is keyed by the header's PROGID with a zero second
		// key, and the defaults show blank text and zero amounts.
		if(getRecord() == null){
			loadValuesRecordV1 =
					new ManagementF24RecordV1(
							getRecHeader().getBigDecimal("F24A000F.PROGID"), BigDecimal.ZERO);
			originalValueMap.put(
					ManagementF24RecordV1EnumFirst.CODUFFI.name(),
					"");
			originalValueMap.put(
					ManagementF24RecordV1EnumFirst.CODATTO.name(),
					BigDecimal.ZERO);
			originalValueMap.put(
					ManagementF24RecordV1Enum.CODTRIB.name(),
					"");
			originalValueMap.put(
					ManagementF24RecordV1Enum.NUMCER.name(),
					"");
			originalValueMap.put(
					ManagementF24RecordV1Enum.RATREGPROV.name(),
					"");
			originalValueMap.put(
					ManagementF24RecordV1Enum.ANNORIF.name(),
					BigDecimal.ZERO);
			originalValueMap.put(
					ManagementF24RecordV1Enum.IMPODEB.name(),
					BigDecimal.ZERO);
			originalValueMap.put(
					ManagementF24RecordV1Enum.IMPOCRED.name(),
					BigDecimal.ZERO);
		} else {
			// With a selected row, the record is built from that row's PROGTST and PROGID.
			loadValuesRecordV1 =
					new ManagementF24RecordV1(
							getRecord().getBigDecimal("F24V100F.PROGTST"),
							getRecord().getBigDecimal("F24V100F.PROGID"));
			// For a record that reports itself new, every value already in the map is reset, so the
			// widgets do not keep the previous record's values.
			if(!loadValuesRecordV1.isNew()){
				// The record's values are stored under the same keys that loadData reads and
				// videoToDbExchange writes.
				originalValueMap.put(
						ManagementF24RecordV1EnumFirst.CODUFFI.name(),
						loadValuesRecordV1.getFinancialOfficeCode());
				originalValueMap.put(
						ManagementF24RecordV1EnumFirst.CODATTO.name(),
						loadValuesRecordV1.getDeedCode());
				originalValueMap.put(
						ManagementF24RecordV1Enum.CODTRIB.name(),
						loadValuesRecordV1.getTaxCode());
				originalValueMap.put(
						ManagementF24RecordV1Enum.NUMCER.name(),
						loadValuesRecordV1.getCertificationNumber());
				originalValueMap.put(
						ManagementF24RecordV1Enum.RATREGPROV.name(),
						loadValuesRecordV1.getInstallmentRegionProvince());
				originalValueMap.put(
						ManagementF24RecordV1Enum.ANNORIF.name(),
						loadValuesRecordV1.getReferenceYear());
				originalValueMap.put(
						ManagementF24RecordV1Enum.IMPODEB.name(),
						loadValuesRecordV1.getDebitAmount());
				originalValueMap.put(
						ManagementF24RecordV1Enum.IMPOCRED.name(),
						loadValuesRecordV1.getCreditAmount());
			} else
				resetOriginalValues();
		}
	}

	@Override
	protected void videoToDbExchange() {

		// Text fields give their raw string, and formatted fields give the parsed value from
		// getValue. The keys match those of dbToVideoExchange, so the original and updated maps
		// line up key by key.
		updatedValueMap.put(ManagementF24RecordV1EnumFirst.CODUFFI.name(), financialOfficeCodeText.getText());
		updatedValueMap.put(ManagementF24RecordV1EnumFirst.CODATTO.name(), deedCodeText.getValue());
		updatedValueMap.put(ManagementF24RecordV1Enum.CODTRIB.name(), taxCodeText.getText());
		updatedValueMap.put(ManagementF24RecordV1Enum.NUMCER.name(), certificationNumberText.getText());
		updatedValueMap.put(ManagementF24RecordV1Enum.RATREGPROV.name(), installmentRegionProvinceText.getText());
		updatedValueMap.put(ManagementF24RecordV1Enum.ANNORIF.name(), referenceYearText.getValue());
		updatedValueMap.put(ManagementF24RecordV1Enum.IMPODEB.name(), debitAmountText.getValue());
		updatedValueMap.put(ManagementF24RecordV1Enum.IMPOCRED.name(), creditAmountText.getValue());
	}

	@Override
	protected void persist(boolean isInsert) {
		try {
			// An insert marks the record new and sets its keys from the header progressive; an
			// update only clears the new flag.
			if(isInsert) {
				loadValuesRecordV1.setNew(true);
				loadValuesRecordV1.setKeysToDB(loadValuesRecordV1.getProgressiveHeader());
			} else
				loadValuesRecordV1.setNew(false);

			// Calling toString on a map value would throw if the key held null, and any such
			// failure ends in the catch block below.
			loadValuesRecordV1.setFinancialOfficeCode(
					updatedValueMap.get(ManagementF24RecordV1EnumFirst.CODUFFI.name()).toString());
			// Numeric fields go through toString and new BigDecimal so that whatever Number the
			// formatted field returns becomes a BigDecimal; an empty field is saved as zero.
			loadValuesRecordV1.setDeedCode(
					UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV1EnumFirst.CODATTO.name())));
			loadValuesRecordV1.setTaxCode(
					updatedValueMap.get(ManagementF24RecordV1Enum.CODTRIB.name()).toString());
			loadValuesRecordV1.setCertificationNumber(
					updatedValueMap.get(ManagementF24RecordV1Enum.NUMCER.name()).toString());
			loadValuesRecordV1.setInstallmentRegionProvince(
					updatedValueMap.get(ManagementF24RecordV1Enum.RATREGPROV.name()).toString());
			loadValuesRecordV1.setReferenceYear(
					UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV1Enum.ANNORIF.name())));
			loadValuesRecordV1.setDebitAmount(
					UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV1Enum.IMPODEB.name())));
			loadValuesRecordV1.setCreditAmount(
					UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV1Enum.IMPOCRED.name())));

			// The current connection user is stored in upper case as the modifying user.
			loadValuesRecordV1.setUserModification(
					ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase());
			loadValuesRecordV1.setDateTimeModification(
					new BigDecimal(isoDateTimeFormat.format(Calendar.getInstance().getTime())));

			// Every field and the audit values are set before the single save call.
			loadValuesRecordV1.save();

			// The revenue section is told to refresh only after the save succeeded.
			Annotations.ManagementF24RevenueSectionRefreshEvent 
			sectionRevenueSectionRefresh = new Annotations.ManagementF24RevenueSectionRefreshEvent();

			// The section list is notified only when save returned without an exception.
			event.fire(sectionRevenueSectionRefresh);
		} catch (Exception e) {
			// Any failure is logged, shown to the user in an error dialog and rethrown unchecked,
			// so the caller sees the save as failed and no refresh event is sent.
			log.error(e.getMessage(), e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			throw new RuntimeException(e);
		}
	}


	/**
	 * Unregisters from the event manager and hides the revenue section view, if it is open, before
	 * the parent disposes the view.
	 */
	@Override
	public void dispose(){
		//Rimuove questa classe dagli observer
		//dell'event manager
		EventManager.removeObserver(this);
		//nasconde la view della sezione erario, se aperta
		hideView("it.smi.adex.v.ManagementF24RevenueSection");
		super.dispose();
	}


	/**
	 * Called by the event manager for events carrying the detail-refresh qualifier; it reloads the
	 * form from the record through ricarica.
	 */
	public void observerEvents(@Observes
			@Annotations.ManagementF24RevenueSectionDetailRefresh 
			Annotations.ManagementF24RevenueSectionDetailRefreshEvent 
			managementF24RevenueSectionDetailRefresh){
		ricarica();
	}

}
