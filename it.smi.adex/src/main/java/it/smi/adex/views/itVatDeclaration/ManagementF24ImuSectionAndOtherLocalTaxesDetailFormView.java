/*
 * Shows and edits one row of the IMU and other local taxes section of an F24 form, built from an
 * XWT layout. On creation it finds the widgets by name, sets their captions and loads data:
 * dbToVideoExchange fills originalValueMap from a ManagementF24RecordV4, or from defaults when no
 * row is selected, and loadData copies that map into the widgets. On save, videoToDbExchange
 * gathers widget values into updatedValueMap, and persist writes them to the same record.
 * loadValuesRecordV4 links loading to saving, so a save needs a prior load. A save fires a section
 * refresh event, and a detail refresh event reloads the form.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.entity.ManagementF24RecordV4;
import it.smi.adex.entity.ManagementF24RecordV4.ManagementF24RecordV4Enum;
import it.smi.adex.entity.ManagementF24RecordV4.ManagementF24RecordV4EnumFirst;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.Annotations.ManagementF24ImuSectionAndOtherLocalTaxesDetailRefresh;
import it.smi.adex.utils.Annotations.ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent;
import it.smi.adex.utils.Annotations.ManagementF24ImuSectionAndOtherLocalTaxesRefreshEvent;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ManagementF24ImuSectionAndOtherLocalTaxesDetailFormView extends
		ManagementF24GenericSectionForm {

	/**
	 * Public view identifier for this detail form.
	 */
	public static final String ID = "it.smi.adex.v.ManagementF24ImuSectionAndOtherLocalTaxesDetail";
	/**
	 * Produces the 14-digit modification timestamp (year, month, day, hour, minute, second digits
	 * run together) that persist turns into a BigDecimal.
	 */
	private final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");
	private final Logger log = Logger.getLogger(
			ManagementF24ImuSectionAndOtherLocalTaxesDetailFormView.class);
	
	/**
	 * Fired after each successful save, qualified so only observers of the section refresh receive it.
	 */
	private final Event<ManagementF24ImuSectionAndOtherLocalTaxesRefreshEvent> event = new Event<Annotations.ManagementF24ImuSectionAndOtherLocalTaxesRefreshEvent>(Annotations.ManagementF24ImuSectionAndOtherLocalTaxesRefresh.class);
	/**
	 * Captions are filled by setLabel from Messages; the widgets below hold the editable values
	 * and are bound by loadWidgets.
	 */
	private Label operationIDLabel;
	private Label institutionProvinceMunicipalityCodeLabel;
	private Label activeRepentanceLabel;
	private Label variedPropertiesLabel;
	private Label accountLabel;
	private Label balanceLabel;
	private Label propertiesNumberLabel;
	private Label deductionHouseLabel;
	private Label taxCodeLabel;
	private Label installmentLabel;
	private Label referenceYearLabel;
	private Label debitAmountLabel;
	private Label creditAmountLabel;
	private Group accountingRecord;
	private Text operationIDText;
	private Group rows;
	private Text institutionProvinceMunicipalityCodeText;
	/**
	 * The four flag fields are check-style Buttons despite the Text suffix; their selection maps
	 * to 1 or 0 in the value maps.
	 */
	private Button activeRepentanceText;
	private Button variedPropertiesText;
	private Button accountText;
	private Button balanceText;
	/**
	 * FormattedText fields wrap an XWT Text, so enabling them goes through getControl().
	 */
	private FormattedText propertiesNumberText;
	private FormattedText deductionHouseText;
	private Text taxCodeText;
	private Text installmentText;
	private FormattedText referenceYearText;
	private FormattedText debitAmountText;
	private FormattedText creditAmountText;

	/**
	 * Record being shown and edited. dbToVideoExchange sets it and persist writes to it, so
	 * persist depends on a load having run first.
	 */
	ManagementF24RecordV4 loadValuesRecordV4;

	@Override
	public void createPartControl(Composite parent) {
		// Registers before anything else so observerEvents can receive detail refresh events;
		// dispose removes this registration.
		EventManager.registerObserver(this);

		// Builds the widget tree from the XWT layout tied to this class, with captions from
		// Messages.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
				ManagementF24ImuSectionAndOtherLocalTaxesDetailFormView.class,
				Messages.class);
		super.createPartControl(parent);
		// Must run before setLabel and loadData, because both dereference the widget fields that
		// are still null until the lookups here.
		loadWidgets(viewCtrl);
		setLabel();
		try {
		loadData();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
	/**
	 * Builds each caption from one or more Messages entries joined with spaces or slashes; for
	 * example the entity code caption is four entries joined by "/".
	 */
	private void setLabel() {
		accountingRecord.setText(Messages.daticontabili + " - " + Messages.sezioneimuedaltritributilocali);
		rows.setText(Messages.datiriga);
		operationIDLabel.setText(Messages.identificativo + " " + Messages.operazioneminuscolo);
		institutionProvinceMunicipalityCodeLabel.setText(Messages.codice + " " + Messages.ente + "/" + Messages.prov + "/" + Messages.comune347);
		activeRepentanceLabel.setText(Messages.ravvedimentooperoso);
		variedPropertiesLabel.setText(Messages.immobili + " " + Messages.variati);
		accountLabel.setText(Messages.acconto);
		balanceLabel.setText(Messages.saldo);
		propertiesNumberLabel.setText(Messages.numeroimmobili);
		deductionHouseLabel.setText(Messages.detrazione + " " + Messages.abitazione + " " + Messages.principale);
		taxCodeLabel.setText(Messages.codicetributo);
		installmentLabel.setText(Messages.rateazione);
		referenceYearLabel.setText(Messages.annoriferimento);
		debitAmountLabel.setText(Messages.importoadebito);
		creditAmountLabel.setText(Messages.importoacredito);

		
	}
	

	/**
	 * Resolves each named element from the XWT tree and casts it to its expected widget type; a
	 * name missing from the layout leaves the field null or fails on the cast.
	 */
	private void loadWidgets(Control viewControl) {
		accountingRecord = (Group) XWT.findElementByName(viewControl, "accountingRecord");
		operationIDLabel = (Label) XWT.findElementByName(viewControl, "operationIDLabel");
		operationIDText = (Text) XWT.findElementByName(viewControl, "operationIDText");
		rows = (Group) XWT.findElementByName(viewControl, "rows");
		institutionProvinceMunicipalityCodeLabel = (Label) XWT.findElementByName(viewControl, "institutionProvinceMunicipalityCodeLabel");
		institutionProvinceMunicipalityCodeText = (Text) XWT.findElementByName(viewControl, "institutionProvinceMunicipalityCodeText");			
		activeRepentanceLabel = (Label) XWT.findElementByName(viewControl, "activeRepentanceLabel");
		activeRepentanceText = (Button) XWT.findElementByName(viewControl, "activeRepentanceText");
		variedPropertiesLabel = (Label) XWT.findElementByName(viewControl, "variedPropertiesLabel");
		variedPropertiesText = (Button) XWT.findElementByName(viewControl, "variedPropertiesText");
		accountLabel = (Label) XWT.findElementByName(viewControl, "accountLabel");
		accountText = (Button) XWT.findElementByName(viewControl, "accountText");
		balanceLabel = (Label) XWT.findElementByName(viewControl, "balanceLabel");
		balanceText =(Button) XWT.findElementByName(viewControl, "balanceText");
		propertiesNumberLabel = (Label) XWT.findElementByName(viewControl, "propertiesNumberLabel");
		// Whole-number format with no grouping separator.
		propertiesNumberText = new FormattedText((Text) XWT.findElementByName(viewControl, "propertiesNumberText"));			
		propertiesNumberText.setFormatter(new NumberFormatter("##0"));
		deductionHouseLabel = (Label) XWT.findElementByName(viewControl, "deductionHouseLabel");
		deductionHouseText = new FormattedText((Text) XWT.findElementByName(viewControl, "deductionHouseText"));			
		// Two decimal places with thousands grouping; values come back from the formatter as a
		// number.
		deductionHouseText.setFormatter(new NumberFormatter("#,###,###,###,##0.00"));
		taxCodeLabel = (Label) XWT.findElementByName(viewControl, "taxCodeLabel");
		taxCodeText = (Text) XWT.findElementByName(viewControl, "taxCodeText");
		installmentLabel = (Label) XWT.findElementByName(viewControl, "installmentLabel");
		installmentText = (Text) XWT.findElementByName(viewControl, "installmentText");
		referenceYearLabel = (Label) XWT.findElementByName(viewControl, "referenceYearLabel");
		referenceYearText = new FormattedText((Text) XWT.findElementByName(viewControl, "referenceYearText"));	
		// No grouping separator, so a year shows as plain digits rather than with a thousands
		// separator.
		referenceYearText.setFormatter(new NumberFormatter("###0"));
		debitAmountLabel = (Label) XWT.findElementByName(viewControl, "debitAmountLabel");
		debitAmountText = new FormattedText((Text) XWT.findElementByName(viewControl, "debitAmountText"));			
		// BigDecimal formatters keep the two-decimal amounts as BigDecimal, which persist converts
		// through UIUtils.toBigDecimal.
		debitAmountText.setFormatter(new BigDecimalFormatter("##,###,###,##0.00"));
		creditAmountLabel = (Label) XWT.findElementByName(viewControl, "creditAmountLabel");
		creditAmountText= new FormattedText((Text) XWT.findElementByName(viewControl, "creditAmountText"));			
		creditAmountText.setFormatter(new BigDecimalFormatter("##,###,###,##0.00"));

		
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(790);

		// The form content sits inside a scrolled composite: the minimum size is the content's
		// natural size, so scroll bars appear when the view is smaller than that.
		Composite cmp = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(
				viewControl, "scrLayoutComposite");
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// Adds the resize listener only after content and minimum size are set.
		scmp.addControlListener(defFormCtrlAdap);
	}

	
	@Override
	public void loadData() throws SQLException {
		// Valorizza la valueMap
		dbToVideoExchange();
		// Enabling is decided before values are shown, so a locked record is displayed read-only.
		setFieldsEnabled();
		
		// Operation Identifier
		if (originalValueMap.containsKey(ManagementF24RecordV4EnumFirst.IDEOPE.name()))
			operationIDText.setText((String) originalValueMap.get(ManagementF24RecordV4EnumFirst.IDEOPE.name()));
		
		// Municipality Province Code
		if (originalValueMap.containsKey(ManagementF24RecordV4EnumFirst.CODENTE.name()))
			institutionProvinceMunicipalityCodeText.setText((String) originalValueMap.get(ManagementF24RecordV4EnumFirst.CODENTE.name()));
		
		// Active Repentance
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.FLRAVOPE.name()))
			activeRepentanceText.setSelection(originalValueMap.get(ManagementF24RecordV4Enum.FLRAVOPE.name()).toString().trim().equals("1"));
		
		// Varied Properties
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.FLIMMVAR.name()))
			variedPropertiesText.setSelection(originalValueMap.get(ManagementF24RecordV4Enum.FLIMMVAR.name()).toString().trim().equals("1"));
		
		// Account
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.FLACC.name()))
			accountText.setSelection(originalValueMap.get(ManagementF24RecordV4Enum.FLACC.name()).toString().trim().equals("1"));
		
		// Balance
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.FLSALDO.name()))
			balanceText.setSelection(originalValueMap.get(ManagementF24RecordV4Enum.FLSALDO.name()).toString().trim().equals("1"));
		
		// Properties Number
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.NUMIMM.name())) 
			propertiesNumberText.setValue(originalValueMap.get(ManagementF24RecordV4Enum.NUMIMM.name()));
		
		// Deduction House
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.DETRABIT.name())) 
			deductionHouseText.setValue(originalValueMap.get(ManagementF24RecordV4Enum.DETRABIT.name()));
		
		// Tax Code
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.CODTRIB.name()))
			taxCodeText.setText((String) originalValueMap.get(ManagementF24RecordV4Enum.CODTRIB.name()));
		
		// Installment
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.RATEA.name())) 
			installmentText.setText((String) originalValueMap.get(ManagementF24RecordV4Enum.RATEA.name()));
		
		// Reference Year 
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.ANNORIF.name())) 
			referenceYearText.setValue(originalValueMap.get(ManagementF24RecordV4Enum.ANNORIF.name()));
		
		// Debit Amount
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.IMPODEB.name())) 
			debitAmountText.setValue(originalValueMap.get(ManagementF24RecordV4Enum.IMPODEB.name()));
		
		// Credit Amount
		if (originalValueMap.containsKey(ManagementF24RecordV4Enum.IMPOCRED.name())) 
			creditAmountText.setValue(originalValueMap.get(ManagementF24RecordV4Enum.IMPOCRED.name()));
		
		
		// Base-class loading runs last, after every widget holds the map values.
		super.loadData();
	}
	/**
	 * All thirteen input controls are switched together, according to whether
	 * ManagementF24Utils.isViewEnabled accepts the result of isRecOfConfirmPresent.
	 */
	private void setFieldsEnabled() {
		if (!ManagementF24Utils.isViewEnabled(isRecOfConfirmPresent())) {
			
			operationIDText.setEnabled(false);
			institutionProvinceMunicipalityCodeText.setEnabled(false);
			activeRepentanceText.setEnabled(false);
			variedPropertiesText.setEnabled(false);
			accountText.setEnabled(false);
			balanceText.setEnabled(false);
			propertiesNumberText.getControl().setEnabled(false);
			deductionHouseText.getControl().setEnabled(false);
			taxCodeText.setEnabled(false);
			installmentText.setEnabled(false);
			referenceYearText.getControl().setEnabled(false);
			debitAmountText.getControl().setEnabled(false);
			creditAmountText.getControl().setEnabled(false);
		}else {
			
			operationIDText.setEnabled(true);
			institutionProvinceMunicipalityCodeText.setEnabled(true);
			activeRepentanceText.setEnabled(true);
			variedPropertiesText.setEnabled(true);
			accountText.setEnabled(true);
			balanceText.setEnabled(true);
			propertiesNumberText.getControl().setEnabled(true);
			deductionHouseText.getControl().setEnabled(true);
			taxCodeText.setEnabled(true);
			installmentText.setEnabled(true);
			referenceYearText.getControl().setEnabled(true);
			debitAmountText.getControl().setEnabled(true);
			creditAmountText.getControl().setEnabled(true);
		}
	}
	/**
	 * Rebuilds the value map and the widgets from the database before the base-class reload.
	 */
	@Override
	protected void ricarica() {
		try {
			loadData();
		} catch (SQLException e) {
			// Load errors are logged and do not stop the base-class reload.
			log.error("Errore in caricamento form sezione erario " + e.getMessage());
		}
		super.ricarica();
	}

	/**
	 * Fills originalValueMap either with defaults for a new row or with the stored record's
	 * values.
	 */
	@Override
	protected void dbToVideoExchange() {
		
		// With no selected row, a fresh record is keyed by the header's PROGID and a zero row id,
		// and the form starts blank: empty strings for text and zero for numbers and flags.
		if (getRecord() == null) {
			loadValuesRecordV4 = new ManagementF24RecordV4(getRecHeader()
					.getBigDecimal("F24A000F.PROGID"), BigDecimal.ZERO);
			
			originalValueMap.put(ManagementF24RecordV4EnumFirst.IDEOPE.name(),"");
			originalValueMap.put(ManagementF24RecordV4Enum.CODENTE.name(),"");
			originalValueMap.put(ManagementF24RecordV4Enum.FLRAVOPE.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV4Enum.FLIMMVAR.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV4Enum.FLACC.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV4Enum.FLSALDO.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV4Enum.NUMIMM.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV4Enum.DETRABIT.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV4Enum.CODTRIB.name(),"");
			originalValueMap.put(ManagementF24RecordV4Enum.RATEA.name(),"");													
			originalValueMap.put(ManagementF24RecordV4Enum.ANNORIF.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV4Enum.IMPODEB.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV4Enum.IMPOCRED.name(),BigDecimal.ZERO);
		
			// Returns early so the default values are not overwritten.
			return;
		} else {
			// An existing row is identified by its header progressive and its own progressive,
			// both read from the selected row.
			loadValuesRecordV4 = new ManagementF24RecordV4(getRecord()
					.getBigDecimal("F24V400F.PROGTST"), getRecord()
					.getBigDecimal("F24V400F.PROGID"));
			// Valorizza la valueMap
			if (!loadValuesRecordV4.isNew()) {
				// The getters' values go into the map unchanged; loadData later compares flag
				// values by their trimmed text against "1", so a stored 1 checks the box and
				// anything else clears it.
				originalValueMap.put(ManagementF24RecordV4EnumFirst.IDEOPE.name(),loadValuesRecordV4.getOperationID());
				originalValueMap.put(ManagementF24RecordV4Enum.CODENTE.name(),loadValuesRecordV4.getInstitutionProvinceMunicipalityCode());
				originalValueMap.put(ManagementF24RecordV4Enum.FLRAVOPE.name(),loadValuesRecordV4.getActiveRepentance());
				originalValueMap.put(ManagementF24RecordV4Enum.FLIMMVAR.name(),loadValuesRecordV4.getVariedProperties());
				originalValueMap.put(ManagementF24RecordV4Enum.FLACC.name(),loadValuesRecordV4.getAccount());
				originalValueMap.put(ManagementF24RecordV4Enum.FLSALDO.name(),loadValuesRecordV4.getBalance());
				originalValueMap.put(ManagementF24RecordV4Enum.NUMIMM.name(),loadValuesRecordV4.getPropertiesNumber());
				originalValueMap.put(ManagementF24RecordV4Enum.DETRABIT.name(),loadValuesRecordV4.getDeductionHouse());
				originalValueMap.put(ManagementF24RecordV4Enum.CODTRIB.name(),loadValuesRecordV4.getTaxCode());
				originalValueMap.put(ManagementF24RecordV4Enum.RATEA.name(),loadValuesRecordV4.getInstallment());													
				originalValueMap.put(ManagementF24RecordV4Enum.ANNORIF.name(),loadValuesRecordV4.getReferenceYear());
				originalValueMap.put(ManagementF24RecordV4Enum.IMPODEB.name(),loadValuesRecordV4.getDebitAmount());
				originalValueMap.put(ManagementF24RecordV4Enum.IMPOCRED.name(),loadValuesRecordV4.getCreditAmount());
			} else
				resetOriginalValues();
			}
	}

	/**
	 * Copies widget state into updatedValueMap under the same keys that dbToVideoExchange uses, so
	 * persist can read each field by key.
	 */
	@Override
	 protected void videoToDbExchange() {
		
				updatedValueMap.put(ManagementF24RecordV4EnumFirst.IDEOPE.name(),operationIDText.getText());
				updatedValueMap.put(ManagementF24RecordV4Enum.CODENTE.name(),institutionProvinceMunicipalityCodeText.getText());
				// Each checked flag becomes BigDecimal.ONE and each unchecked flag
				// BigDecimal.ZERO, so persist rebuilds them from the text "1" or "0".
				updatedValueMap.put(ManagementF24RecordV4Enum.FLRAVOPE.name(),activeRepentanceText.getSelection() ? BigDecimal.ONE: BigDecimal.ZERO);
				updatedValueMap.put(ManagementF24RecordV4Enum.FLIMMVAR.name(),variedPropertiesText.getSelection() ? BigDecimal.ONE: BigDecimal.ZERO);
				updatedValueMap.put(ManagementF24RecordV4Enum.FLACC.name(),accountText.getSelection() ? BigDecimal.ONE: BigDecimal.ZERO);
				updatedValueMap.put(ManagementF24RecordV4Enum.FLSALDO.name(),balanceText.getSelection() ? BigDecimal.ONE: BigDecimal.ZERO);
				// Formatted fields store the value reported by their formatter, not the text
				// shown.
				updatedValueMap.put(ManagementF24RecordV4Enum.NUMIMM.name(),propertiesNumberText.getValue());
				updatedValueMap.put(ManagementF24RecordV4Enum.DETRABIT.name(),deductionHouseText.getValue());
				updatedValueMap.put(ManagementF24RecordV4Enum.CODTRIB.name(),taxCodeText.getText());													
				updatedValueMap.put(ManagementF24RecordV4Enum.RATEA.name(),installmentText.getText());
				updatedValueMap.put(ManagementF24RecordV4Enum.ANNORIF.name(),referenceYearText.getValue());
				updatedValueMap.put(ManagementF24RecordV4Enum.IMPODEB.name(),debitAmountText.getValue());
				updatedValueMap.put(ManagementF24RecordV4Enum.IMPOCRED.name(),creditAmountText.getValue());
	}

	/**
	 * Copies updatedValueMap into loadValuesRecordV4, stamps the user and time, saves, and signals
	 * the section view; any failure is reported and rethrown.
	 */
	@Override
	protected void persist(boolean isInsert) {
		
		try {
			
			//Identificazione Record, valori chiave
			if (isInsert) {
				// An insert marks the record as new and copies the header progressive into its
				// keys before saving.
				loadValuesRecordV4.setNew(true);
				loadValuesRecordV4.setKeysToDB(loadValuesRecordV4.getProgressiveHeader());
			} else {
				loadValuesRecordV4.setNew(false);
			}
				
			
				
			// Persiste dati Form e salvo
			loadValuesRecordV4.setOperationID(updatedValueMap.get(ManagementF24RecordV4EnumFirst.IDEOPE.name()).toString());
			loadValuesRecordV4.setInstitutionProvinceMunicipalityCode(updatedValueMap.get(ManagementF24RecordV4Enum.CODENTE.name()).toString());
			// Values are converted through their text, so both BigDecimal and Number values from
			// the formatters are accepted; an empty formatted field is saved as zero.
			loadValuesRecordV4.setActiveRepentance(new BigDecimal(updatedValueMap.get(ManagementF24RecordV4Enum.FLRAVOPE.name()).toString()));
			loadValuesRecordV4.setVariedProperties(new BigDecimal(updatedValueMap.get(ManagementF24RecordV4Enum.FLIMMVAR.name()).toString()));
			loadValuesRecordV4.setAccount(new BigDecimal(updatedValueMap.get(ManagementF24RecordV4Enum.FLACC.name()).toString()));
			loadValuesRecordV4.setBalance(new BigDecimal(updatedValueMap.get(ManagementF24RecordV4Enum.FLSALDO.name()).toString()));
			loadValuesRecordV4.setPropertiesNumber(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV4Enum.NUMIMM.name())));
			loadValuesRecordV4.setDeductionHouse(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV4Enum.DETRABIT.name())));
			loadValuesRecordV4.setTaxCode(updatedValueMap.get(ManagementF24RecordV4Enum.CODTRIB.name()).toString());
			loadValuesRecordV4.setInstallment(updatedValueMap.get(ManagementF24RecordV4Enum.RATEA.name()).toString());
			loadValuesRecordV4.setReferenceYear(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV4Enum.ANNORIF.name())));
			loadValuesRecordV4.setDebitAmount(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV4Enum.IMPODEB.name())));
			loadValuesRecordV4.setCreditAmount(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV4Enum.IMPOCRED.name())));
			
			// The current connection's user name is stored in upper case as the last modifier.
			loadValuesRecordV4.setUserModification(ConnectionFactory.getInstance()
					.getDefaultConnection().getCurrentUser().toUpperCase());
			// The timestamp string is parsed as one integer, so its 14 digits fit exactly in a
			// BigDecimal.
			loadValuesRecordV4.setDateTimeModification(new BigDecimal(
					isoDateTimeFormat.format(Calendar.getInstance().getTime())));

			loadValuesRecordV4.save();
			// This runs only after the save succeeded, so the section view refreshes with the
			// saved data.
			ManagementF24ImuSectionAndOtherLocalTaxesRefreshEvent sectionImuSectionAndOtherLocalTaxesRefresh = new ManagementF24ImuSectionAndOtherLocalTaxesRefreshEvent();
			event.fire(sectionImuSectionAndOtherLocalTaxesRefresh);
		} catch (Exception e) {
			// The error is logged with its stack trace and shown to the user, then rethrown
			// unchecked so the caller can tell that the save failed.
			log.error(e.getMessage(), e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			throw new RuntimeException(e);
		}

	}

	@Override
	public void dispose() {
		// Stops receiving refresh events before the view goes away, and also closes the parent
		// section view by its identifier.
		EventManager.removeObserver(this);
		hideView("it.smi.adex.v.ManagementF24ImuSectionAndOtherLocalTaxes");
		super.dispose();
	}

	/**
	 * Runs on each detail refresh event and reloads the form from the database through ricarica.
	 */
	public void observerEvents(
			@Observes @ManagementF24ImuSectionAndOtherLocalTaxesDetailRefresh final ManagementF24ImuSectionAndOtherLocalTaxesDetailRefreshEvent event) {
		ricarica();
	}

}
