/*
 * Shows and edits one row of the INAIL section stored in table F24V500F, inside a scrollable form
 * built from XWT markup. createPartControl builds the widgets, sets their labels and calls
 * loadData. loadData uses dbToVideoExchange to read a ManagementF24RecordV5 into the inherited
 * originalValueMap, and then copies that map into the widgets. On save, videoToDbExchange copies
 * the widgets into the inherited updatedValueMap, and persist writes that map through the same
 * record object, so persist needs a prior dbToVideoExchange. After a successful save, persist
 * fires an INAIL section refresh event; an incoming detail refresh event reloads the form through
 * ricarica.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.entity.ManagementF24RecordV5;
import it.smi.adex.entity.ManagementF24RecordV5.ManagementF24RecordV5Enum;
import it.smi.adex.utils.Annotations.ManagementF24InailSectionDetailRefresh;
import it.smi.adex.utils.Annotations.ManagementF24InailSectionDetailRefreshEvent;
import it.smi.adex.utils.Annotations.ManagementF24InailSectionRefresh;
import it.smi.adex.utils.Annotations.ManagementF24InailSectionRefreshEvent;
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
 * Questa classe rappresenta la finestra di dettaglio dei record della sezione INAIL in 
 * tabella F24V500F di AdEx.<br>
 * 
 */
public class ManagementF24InailSectionDetailFormView extends ManagementF24GenericSectionForm {

	/**
	 * Identificativo della vista
	 */
	public static final String ID="it.smi.adex.v.ManagementF24InailSectionDetail";
	
	/**
	 * Formatter di data e ora, utilizzato per rappresentare una data nel
	 * database nel formato AAAAMMGGhhMMss
	 */
	private final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Logger 
	 */
	@SuppressWarnings("unused")
	private  final Logger log = Logger.getLogger(ManagementF24InailSectionDetailFormView.class);
	
	/**
	 * Gestore eventi interni dell'applicazione.
	 */
	private final Event<ManagementF24InailSectionRefreshEvent> event = new Event<ManagementF24InailSectionRefreshEvent>(ManagementF24InailSectionRefresh.class);
	
	/**
	 * Etichette e widget
	 */
	private Label headquartersCodeLabel;
	/**
	 * Labels are found by name in loadWidgets and given their text in setLabel; they stay null
	 * until createPartControl runs.
	 */
	private Label firmCodeLabel;
	private Label controlCodeFirmCodeLabel;
	private Label referenceNumberLabel;
	private Label causalLabel;
	private Label debitAmountLabel;
	private Label creditAmountLabel;
	
	/**
	 * Group boxes whose titles are set in setLabel, the first combining two message texts joined
	 * by " - ".
	 */
	private Group accountingRecord;
	private Group rows;
	
	/**
	 * Formatted wrappers around Text controls taken from the XWT tree; each gets its own number
	 * formatter in loadWidgets.
	 */
	private FormattedText headquartersCodeText;
	private FormattedText firmCodeText;
	private FormattedText controlCodeFirmCodeText;
	private FormattedText referenceNumberText;
	/**
	 * A plain Text with no formatter, so the causal code is read and written as a raw string.
	 */
	private Text causalText;
	private FormattedText debitAmountText;
	private FormattedText creditAmountText;
	
	
	/**
	 * Record di F24V500F
	 */
	ManagementF24RecordV5 loadValuesRecordV5;
	
	/**
	 * Creazione del Widget caricamento dati.
	 * 
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Registering here lets observerEvents receive detail refresh events; dispose removes the
		// registration again.
		EventManager.registerObserver(this);
		// Builds the widget tree from the XWT markup tied to this class, using Messages to resolve
		// texts.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, ManagementF24InailSectionDetailFormView.class, Messages.class);
		
		super.createPartControl(parent);
		// loadWidgets must run before setLabel and loadData, because both dereference the widget
		// fields it assigns.
		loadWidgets(viewCtrl);
		
		setLabel();
		
		// A database failure during the first load is only logged, so the view still opens with
		// its labels and whatever values the widgets already hold.
		try {
			loadData();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * Inizializzazioni di etichette.
	 */
	private void setLabel(){
		accountingRecord.setText(Messages.daticontabili + " - " + Messages.sezioneinail);
		rows.setText(Messages.datiriga);
		
		headquartersCodeLabel.setText(Messages.codice + " " + Messages.sede);
		firmCodeLabel.setText(Messages.codiceditta);
		controlCodeFirmCodeLabel.setText(Messages.codice + " " + Messages.controllodelcodiceditta);
		referenceNumberLabel.setText(Messages.numero + " " + Messages.diriferimento);
		causalLabel.setText(Messages.causale);
		debitAmountLabel.setText(Messages.importoadebito);
		creditAmountLabel.setText(Messages.importoacredito);
	}
	
	/**
	 * Caricamento dei widget
	 * 
	 * @param viewControl
	 */
	@SuppressWarnings("unused")
	private void loadWidgets(Control viewControl) {
		//LABELS
		accountingRecord = (Group) XWT.findElementByName(viewControl, "accountingRecord");
		rows = (Group) XWT.findElementByName(viewControl, "rows");
		
		headquartersCodeLabel = (Label) XWT.findElementByName(viewControl, "headquartersCodeLabel");
		firmCodeLabel = (Label) XWT.findElementByName(viewControl, "firmCodeLabel");
		controlCodeFirmCodeLabel = (Label) XWT.findElementByName(viewControl, "controlCodeFirmCodeLabel");
		referenceNumberLabel = (Label) XWT.findElementByName(viewControl, "referenceNumberLabel");
		causalLabel = (Label) XWT.findElementByName(viewControl, "causalLabel");
		headquartersCodeText = new FormattedText((Text) XWT.findElementByName(viewControl, "headquartersCodeText"));
		// Whole-number pattern with five digit positions and no decimals; the trailing 0 makes a
		// zero value show as "0" rather than blank.
		headquartersCodeText.setFormatter(new NumberFormatter("####0"));
		
		firmCodeText = new FormattedText((Text) XWT.findElementByName(viewControl, "firmCodeText"));
		// Same scheme as the headquarters code, with eight digit positions.
		firmCodeText.setFormatter(new NumberFormatter("#######0"));
		
		controlCodeFirmCodeText = new FormattedText((Text) XWT.findElementByName(viewControl, "controlCodeFirmCodeText"));
		// Two digit positions for the control code.
		controlCodeFirmCodeText.setFormatter(new NumberFormatter("#0"));
		
		referenceNumberText = new FormattedText((Text) XWT.findElementByName(viewControl, "referenceNumberText"));
		// Six digit positions for the reference number.
		referenceNumberText.setFormatter(new NumberFormatter("#####0"));
		
		causalText = (Text) XWT.findElementByName(viewControl, "causalText");
		debitAmountLabel = (Label) XWT.findElementByName(viewControl, "debitAmountLabel");
		debitAmountText = new FormattedText((Text) XWT.findElementByName(viewControl, "debitAmountText"));
		// Amounts use grouping separators and exactly two decimals; the pattern has eleven integer
		// positions, so a BigDecimal of 1234.5 is shown as 1,234.50 under a locale with comma
		// grouping.
		debitAmountText.setFormatter(new BigDecimalFormatter("##,###,###,##0.00"));
		creditAmountLabel = (Label) XWT.findElementByName(viewControl, "creditAmountLabel");
		creditAmountText = new FormattedText((Text) XWT.findElementByName(viewControl, "creditAmountText"));
		// Same amount pattern as the debit field, so both amounts display alike.
		creditAmountText.setFormatter(new BigDecimalFormatter("##,###,###,##0.00"));
		
		// The listener is attached to the scrolled composite below and reacts to its resize and
		// move events.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(790);
		
		Composite cmp = (Composite) XWT.findElementByName(viewControl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewControl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is the inner composite's preferred size, so scrollbars appear once the
		// view is smaller than the laid-out form.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
	}
	
	/*
	 * Caricamento dei dati per il dettaglio
	 * 
	 * 
	 */
	@Override
	public void loadData() throws SQLException {
		// dbToVideoExchange runs first so that originalValueMap holds this record's values before
		// the widgets read it; it stores all seven keys in both of its branches, so the
		// containsKey guards below always pass after it.
		dbToVideoExchange();	
		// Editability is decided before the values are filled.
		setFieldsEnabled();
		
		//Codice sede
		if(originalValueMap.containsKey(ManagementF24RecordV5Enum.CODSEDE.name()))
			headquartersCodeText.setValue(originalValueMap.get(ManagementF24RecordV5Enum.CODSEDE.name()));
		//Codice ditta
		if(originalValueMap.containsKey(ManagementF24RecordV5Enum.CODDITTA.name()))
			firmCodeText.setValue(originalValueMap.get(ManagementF24RecordV5Enum.CODDITTA.name()));
		//Codice controllo del codice ditta
		if(originalValueMap.containsKey(ManagementF24RecordV5Enum.CODCONT.name()))
			controlCodeFirmCodeText.setValue(originalValueMap.get(ManagementF24RecordV5Enum.CODCONT.name()));
		//Numero di riferimento
		if(originalValueMap.containsKey(ManagementF24RecordV5Enum.NUMRIF.name()))
			referenceNumberText.setValue(originalValueMap.get(ManagementF24RecordV5Enum.NUMRIF.name()));
		//Causale 
		if(originalValueMap.containsKey(ManagementF24RecordV5Enum.CAUS.name()))
			causalText.setText((String)originalValueMap.get(ManagementF24RecordV5Enum.CAUS.name()));
		//Importo a debito
		if(originalValueMap.containsKey(ManagementF24RecordV5Enum.IMPODEB.name()))
			debitAmountText.setValue(originalValueMap.get(ManagementF24RecordV5Enum.IMPODEB.name()));
		//Importo a credito 
		if(originalValueMap.containsKey(ManagementF24RecordV5Enum.IMPOCRED.name()))
			creditAmountText.setValue(originalValueMap.get(ManagementF24RecordV5Enum.IMPOCRED.name()));
		// The base class load runs last, after every widget holds the current record's values.
		super.loadData();
	}
	
	/**
	 * Attiva/disattiva i controlli nella maschera
	 */
	private void setFieldsEnabled() {
		// Both branches touch the same seven controls, so no field keeps an enabled state left
		// over from a previous record.
		if (ManagementF24Utils.isViewEnabled(isRecOfConfirmPresent())){
			headquartersCodeText.getControl().setEnabled(true);
			firmCodeText.getControl().setEnabled(true);
			controlCodeFirmCodeText.getControl().setEnabled(true);
			referenceNumberText.getControl().setEnabled(true);
			causalText.setEnabled(true);
			debitAmountText.getControl().setEnabled(true);
			creditAmountText.getControl().setEnabled(true);
		}else{
			headquartersCodeText.getControl().setEnabled(false);
			firmCodeText.getControl().setEnabled(false);
			controlCodeFirmCodeText.getControl().setEnabled(false);
			referenceNumberText.getControl().setEnabled(false);
			causalText.setEnabled(false);
			debitAmountText.getControl().setEnabled(false);
			creditAmountText.getControl().setEnabled(false);
		}
	}
	
	/**
	 * Ricaricamento dei dati cambiando i record di input. 
	 */
	@Override
	protected void ricarica() {
		// Reload errors are only logged, and super.ricarica still runs afterwards.
		try {
			loadData();
		} catch (SQLException e) {
			log.error("Errore in caricamento form sezione erario "+e.getMessage());
		}
		super.ricarica();
	}
	
	/**
	 * Caricamento di {@link #originalValueMap} con i valori relativi ai record di tipo di tabella F24V500F di
	 * AdEx.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void dbToVideoExchange() {
		// With no selected record, the row is built from the header's PROGID with zero as the
		// second key value; otherwise both keys come from the selected F24V500F row.
		if (getRecord()==null) {
			loadValuesRecordV5 = new ManagementF24RecordV5(getRecHeader().getBigDecimal("F24A000F.PROGID"), BigDecimal.ZERO);
		} else {
			loadValuesRecordV5 = new ManagementF24RecordV5(getRecord().getBigDecimal("F24V500F.PROGTST"), getRecord().getBigDecimal("F24V500F.PROGID"));
		}
		// A record that reports itself as new gets the same defaults, so the widgets do not keep
		// the values from the previous load.
		if (getRecord()!=null && !loadValuesRecordV5.isNew()) {
			// Values come straight from the loaded record's getters and are later compared or
			// written back through the same enum keys.
			originalValueMap.put(ManagementF24RecordV5Enum.CODSEDE.name(), loadValuesRecordV5.getHeadquartersCode());
			originalValueMap.put(ManagementF24RecordV5Enum.CODDITTA.name(), loadValuesRecordV5.getFirmCode());
			originalValueMap.put(ManagementF24RecordV5Enum.CODCONT.name(), loadValuesRecordV5.getControlCodeFirmCode());
			originalValueMap.put(ManagementF24RecordV5Enum.NUMRIF.name(), loadValuesRecordV5.getReferenceNumber());
			originalValueMap.put(ManagementF24RecordV5Enum.CAUS.name(), loadValuesRecordV5.getCausal());
			originalValueMap.put(ManagementF24RecordV5Enum.IMPODEB.name(), loadValuesRecordV5.getDebitAmount());
			originalValueMap.put(ManagementF24RecordV5Enum.IMPOCRED.name(), loadValuesRecordV5.getCreditAmount());
		} else {
			// Codes and amounts default to zero and the causal to an empty string, so the widgets
			// show zeros rather than blanks.
			originalValueMap.put(ManagementF24RecordV5Enum.CODSEDE.name(), BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV5Enum.CODDITTA.name(), BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV5Enum.CODCONT.name(), BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV5Enum.NUMRIF.name(), BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV5Enum.CAUS.name(), "");
			originalValueMap.put(ManagementF24RecordV5Enum.IMPODEB.name(), BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV5Enum.IMPOCRED.name(), BigDecimal.ZERO);
		}
	}
	
	/**
	 * Caricamento di {@link #updatedValueMap} con i valori relativi ai widgets dell'interfaccia.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void videoToDbExchange() {
		// FormattedText values are stored exactly as getValue returns them; conversion to
		// BigDecimal happens later in persist.
		updatedValueMap.put(ManagementF24RecordV5Enum.CODSEDE.name(), headquartersCodeText.getValue());
		updatedValueMap.put(ManagementF24RecordV5Enum.CODDITTA.name(), firmCodeText.getValue());
		updatedValueMap.put(ManagementF24RecordV5Enum.CODCONT.name(), controlCodeFirmCodeText.getValue());
		updatedValueMap.put(ManagementF24RecordV5Enum.NUMRIF.name(), referenceNumberText.getValue());
		// The causal is stored as the raw widget text.
		updatedValueMap.put(ManagementF24RecordV5Enum.CAUS.name(), causalText.getText());
		updatedValueMap.put(ManagementF24RecordV5Enum.IMPODEB.name(), debitAmountText.getValue());
		updatedValueMap.put(ManagementF24RecordV5Enum.IMPOCRED.name(), creditAmountText.getValue());
	}

	/**
	 * Scrive i valori di {@link #updatedValueMap} nel database tramite ManagementF24RecordV5
	 * e notifica l'aggiornamento della sezione INAIL.
	 * 
	 */
	@Override
	protected void persist(boolean isInsert) {
		try {
			// For an insert, the record is flagged new and given keys derived from its progressive
			// header before any field is set; an update only clears the flag.
			if(isInsert){
				loadValuesRecordV5.setNew(true);
				loadValuesRecordV5.setKeysToDB(loadValuesRecordV5.getProgressiveHeader());
			}
			else{
				loadValuesRecordV5.setNew(false);
			}
			
			// Each widget value goes through toString() into a new BigDecimal; an empty field is
			// saved as zero.
			loadValuesRecordV5.setHeadquartersCode(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV5Enum.CODSEDE.name())));
			loadValuesRecordV5.setFirmCode(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV5Enum.CODDITTA.name())));			
			loadValuesRecordV5.setControlCodeFirmCode(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV5Enum.CODCONT.name())));
			loadValuesRecordV5.setReferenceNumber(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV5Enum.NUMRIF.name())));
			// The causal map entry comes from getText, so toString returns the text as typed.
			loadValuesRecordV5.setCausal(updatedValueMap.get(ManagementF24RecordV5Enum.CAUS.name()).toString());
			loadValuesRecordV5.setDebitAmount(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV5Enum.IMPODEB.name())));
			loadValuesRecordV5.setCreditAmount(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV5Enum.IMPOCRED.name())));
				
			// The modifying user is taken from the default connection's current user and saved in
			// upper case.
			loadValuesRecordV5.setUserModification(ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase());
			// The timestamp is formatted as yyyyMMddHHmmss and stored as a fourteen-digit
			// BigDecimal.
			loadValuesRecordV5.setDateTimeModification(new BigDecimal(isoDateTimeFormat.format(Calendar.getInstance().getTime())));
			// save writes the record using the new flag set above to decide between insert and
			// update.
			loadValuesRecordV5.save();
			// The INAIL section is asked to refresh only after the save succeeded.
			ManagementF24InailSectionRefreshEvent sectionInailSectionRefresh = new ManagementF24InailSectionRefreshEvent();
			// Observers of the INAIL section refresh qualifier receive this event.
			event.fire(sectionInailSectionRefresh);
		} catch (Exception e) {
			// Any failure in conversion, user lookup or save is logged with its stack trace and
			// reported in an error dialog. It is then rethrown unchecked so the caller sees the
			// failure, and no refresh event is fired.
			log.error(e.getMessage(), e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Rimuove l'osservatore degli eventi di questa classe e nasconde la vista
	 * della sezione INAIL dalla pagina attiva.
	 * 
	 */
	@Override
	public void dispose() {
		// Removing the observer first stops refresh events from reaching widgets that are about to
		// be disposed.
		EventManager.removeObserver(this);
		// Hides the INAIL section view, named by its fixed view ID, together with this detail
		// view.
		hideView("it.smi.adex.v.ManagementF24InailSection");
		super.dispose();
	}
	
	/**
	 * Ricarica il dettaglio alla ricezione dell'evento di aggiornamento.
	 */
	@SuppressWarnings("unused")
	public void observerEvents(
			@Observes @ManagementF24InailSectionDetailRefresh ManagementF24InailSectionDetailRefreshEvent event){
		// A detail refresh event re-reads the record and refreshes the widgets through the same
		// path as a manual reload.
		ricarica();
	}
}
