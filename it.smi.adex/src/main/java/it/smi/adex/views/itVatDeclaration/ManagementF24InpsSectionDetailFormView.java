/*
 * Provides an Eclipse form view that edits one row of the INPS section of an F24 record:
 * headquarters code, contribution causal, INPS register, a from/to reference period, and debit and
 * credit amounts. Widgets come from an XWT layout. loadData fills originalValueMap through
 * dbToVideoExchange and copies those values into the widgets. videoToDbExchange copies the widget
 * values into updatedValueMap, and persist writes that map into loadValuesRecordV2, stamps the
 * user and time, saves, and fires an event that refreshes the INPS section view. The view is
 * registered with EventManager while open, so a detail-refresh event reloads it.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.entity.ManagementF24RecordV2;
import it.smi.adex.entity.ManagementF24RecordV2.ManagementF24RecordV2Enum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.Annotations.ManagementF24InpsSectionDetailRefresh;
import it.smi.adex.utils.Annotations.ManagementF24InpsSectionRefresh;
import it.smi.adex.utils.Annotations.ManagementF24InpsSectionRefreshEvent;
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
import org.eclipse.nebula.widgets.formattedtext.DateTimeFormatter;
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

public class ManagementF24InpsSectionDetailFormView extends ManagementF24GenericSectionForm{
	/**
	 * Identifier of this view. The ID passed to hideView in dispose is a different one, belonging
	 * to the INPS section view.
	 */
	public static final String ID = "it.smi.adex.v.ManagementF24InpsSectionDetail";
	/**
	 * Turns the current time into a 14-digit yyyyMMddHHmmss string, which persist parses into a
	 * BigDecimal modification timestamp.
	 */
	private final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private final Logger log = Logger.getLogger(ManagementF24InpsSectionDetailFormView.class);
	/**
	 * This event is fired after every successful save to make the INPS section view refresh.
	 */
	private final Event<ManagementF24InpsSectionRefreshEvent> event = new Event<ManagementF24InpsSectionRefreshEvent>(ManagementF24InpsSectionRefresh.class);
		
	private Label headquartersCodeLabel;
	private Label causalContributionLabel;
	private Label registerINPSLabel;
	private Label referencePeriodFromLabel;
	private Label referencePeriodToLabel;
	private Label debitAmountLabel;
	private Label creditAmountLabel;
	private Group inpsRecord;
	private Group rows;
	private FormattedText headquartersCodeText;
	private Text causalContributionText;
	private Text registerINPSText;
	private FormattedText referencePeriodFromText;
	private FormattedText referencePeriodToText;
	private FormattedText debitAmountText;
	private FormattedText creditAmountText;
	/**
	 * Record being edited. dbToVideoExchange rebuilds it on every load and persist writes into it,
	 * so persist depends on a prior load; if it is still null, the resulting exception takes the
	 * error path in persist.
	 */
	ManagementF24RecordV2 loadValuesRecordV2;
	
	@Override
	public void createPartControl(Composite parent) {
		// Registering here lets observerEvents receive detail-refresh events; dispose removes the
		// registration.
		EventManager.registerObserver(this);
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
				ManagementF24InpsSectionDetailFormView.class, Messages.class);
		super.createPartControl(parent);
		// Must run before setLabel and loadData, because both dereference the widget fields this
		// call assigns.
		loadWidgets(viewCtrl);
		setLabel();
		// A database failure is only logged, so the view still opens with whatever values were
		// already set.
		try {
			loadData();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	private void setLabel() {
		// Group titles are built by joining message constants, so they follow the active message
		// bundle.
		inpsRecord.setText(Messages.daticontabili + " - " + Messages.sezioneinps);
		rows.setText(Messages.datiriga);
		headquartersCodeLabel.setText(Messages.codice + " " + Messages.sede);
		causalContributionLabel.setText(Messages.causale + " " + Messages.contributo);
		registerINPSLabel.setText(Messages.matricola + " " + Messages.INPS);
		referencePeriodFromLabel.setText(Messages.itperiodo + " " + Messages.diriferimento + " " + Messages.da);
		referencePeriodToLabel.setText(Messages.itperiodo + " " + Messages.diriferimento + " " + Messages.aminuscola);
		debitAmountLabel.setText(Messages.importoadebito);
		creditAmountLabel.setText(Messages.importoacredito);
	}
	
	private void loadWidgets(Control viewControl) {
		inpsRecord = (Group)XWT.findElementByName(viewControl,"inpsRecord");
		rows = (Group)XWT.findElementByName(viewControl,"rows");
		headquartersCodeLabel = (Label) XWT.findElementByName(viewControl, "headquartersCodeLabel");
		// Wraps the Text from the layout. The "###0" pattern shows the code as an integer with no
		// grouping separators.
		headquartersCodeText = new FormattedText((Text) XWT.findElementByName(viewControl, "headquartersCodeText"));
		headquartersCodeText.setFormatter(new NumberFormatter("###0"));
		causalContributionLabel = (Label) XWT.findElementByName(viewControl, "causalContributionLabel");
		causalContributionText = (Text) XWT.findElementByName(viewControl, "causalContributionText");
		registerINPSLabel = (Label) XWT.findElementByName(viewControl, "registerINPSLabel");
		registerINPSText = (Text) XWT.findElementByName(viewControl, "registerINPSText");
		referencePeriodFromLabel = (Label) XWT.findElementByName(viewControl, "referencePeriodFromLabel");
		referencePeriodFromText = new FormattedText((Text) XWT.findElementByName(viewControl, "referencePeriodFromText"));
		// The MM/yyyy pattern limits the edit to month and year. setPeriodToDisplay and
		// setPeriodToDB convert between that value and the stored number.
		referencePeriodFromText.setFormatter(new DateTimeFormatter("MM/yyyy"));
		referencePeriodToLabel = (Label) XWT.findElementByName(viewControl, "referencePeriodToLabel");
		referencePeriodToText = new FormattedText((Text) XWT.findElementByName(viewControl, "referencePeriodToText"));
		referencePeriodToText.setFormatter(new DateTimeFormatter("MM/yyyy"));
		debitAmountLabel = (Label) XWT.findElementByName(viewControl, "debitAmountLabel");
		debitAmountText = new FormattedText((Text) XWT.findElementByName(viewControl, "debitAmountText"));
		// Shows amounts with grouping separators and exactly two decimals, for example 1234.5
		// displays as 1,234.50.
		debitAmountText.setFormatter(new BigDecimalFormatter("##,###,###,##0.00"));
		creditAmountLabel = (Label) XWT.findElementByName(viewControl, "creditAmountLabel");
		creditAmountText = new FormattedText((Text) XWT.findElementByName(viewControl, "creditAmountText"));
		creditAmountText.setFormatter(new BigDecimalFormatter("##,###,###,##0.00"));

		// Resize listener from the base form, attached to the scrolled composite below.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(790);
		Composite cmp = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(
				viewControl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum size is the content's preferred size, computed once here, so scrollbars
		// appear when the viewport is smaller than that.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
	}
	
	@Override
	public void loadData() throws SQLException {
		// The map must be filled before the widgets are set. Each widget is written only if its
		// key is present.
		dbToVideoExchange();
		setFieldsEnabled();
		// Keys are the enum constant names, the same keys dbToVideoExchange fills and
		// videoToDbExchange writes.
		if (originalValueMap.containsKey(ManagementF24RecordV2Enum.CODSEDE.name()))
			headquartersCodeText.setValue(originalValueMap.get(ManagementF24RecordV2Enum.CODSEDE.name()));
		if (originalValueMap.containsKey(ManagementF24RecordV2Enum.CAUSCONT.name()))
			causalContributionText.setText((String) originalValueMap.get(ManagementF24RecordV2Enum.CAUSCONT.name()));
		if (originalValueMap.containsKey(ManagementF24RecordV2Enum.MATINPS.name()))
			registerINPSText.setText((String) originalValueMap.get(ManagementF24RecordV2Enum.MATINPS.name()));
		if (originalValueMap.containsKey(ManagementF24RecordV2Enum.DADATA.name()))
			referencePeriodFromText.setValue(setPeriodToDisplay(new BigDecimal(originalValueMap.get(ManagementF24RecordV2Enum.DADATA.name()).toString())));
		if (originalValueMap.containsKey(ManagementF24RecordV2Enum.ADATA.name()))
			referencePeriodToText.setValue(setPeriodToDisplay(new BigDecimal(originalValueMap.get(ManagementF24RecordV2Enum.ADATA.name()).toString())));
		if (originalValueMap.containsKey(ManagementF24RecordV2Enum.IMPODEB.name()))
			debitAmountText.setValue(originalValueMap.get(ManagementF24RecordV2Enum.IMPODEB.name()));
		if (originalValueMap.containsKey(ManagementF24RecordV2Enum.IMPOCRED.name()))
			creditAmountText.setValue(originalValueMap.get(ManagementF24RecordV2Enum.IMPOCRED.name()));
		
		// Runs after the widgets hold their values.
		super.loadData();
	}

	private void setFieldsEnabled() {
		// All seven editors get the same enabled state, decided by
		// ManagementF24Utils.isViewEnabled from isRecOfConfirmPresent(). Formatted editors are
		// toggled through their underlying control.
		if (!ManagementF24Utils.isViewEnabled(isRecOfConfirmPresent())){
			headquartersCodeText.getControl().setEnabled(false);        
			causalContributionText.setEnabled(false);        
			registerINPSText.setEnabled(false);                
			referencePeriodFromText.getControl().setEnabled(false);    
			referencePeriodToText.getControl().setEnabled(false);    
			debitAmountText.getControl().setEnabled(false);        
			creditAmountText.getControl().setEnabled(false);
		}else{
			headquartersCodeText.getControl().setEnabled(true);        
			causalContributionText.setEnabled(true);        
			registerINPSText.setEnabled(true);                
			referencePeriodFromText.getControl().setEnabled(true);    
			referencePeriodToText.getControl().setEnabled(true);    
			debitAmountText.getControl().setEnabled(true);        
			creditAmountText.getControl().setEnabled(true);
		}
	}
	
	@Override
	protected void ricarica() {
		try {
			// Widgets are reloaded before the base class's own reload runs.
			loadData();
		} catch (SQLException e) {
			log.error("Errore in caricamento form sezione erario "+e.getMessage());
		}
		super.ricarica();
	}

	@Override
	protected void dbToVideoExchange() {
		// With no current row, a new record is keyed by the header's PROGID and a zero row key.
		// Defaults are zero for numeric fields and an empty string for text fields.
		if (getRecord() == null) {
			loadValuesRecordV2 = new ManagementF24RecordV2(
					getRecHeader().getBigDecimal("F24A000F.PROGID"),
					BigDecimal.ZERO);

			originalValueMap.put(ManagementF24RecordV2Enum.CODSEDE.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV2Enum.CAUSCONT.name(),"");
			originalValueMap.put(ManagementF24RecordV2Enum.MATINPS.name(),"");
			originalValueMap.put(ManagementF24RecordV2Enum.DADATA.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV2Enum.ADATA.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV2Enum.IMPODEB.name(),BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV2Enum.IMPOCRED.name(),BigDecimal.ZERO);
			// Returning here skips reading values from a stored record.
			return;
		} else {
			// An existing row is keyed by its PROGTST and PROGID columns.
			loadValuesRecordV2 = new ManagementF24RecordV2(
					getRecord().getBigDecimal("F24V200F.PROGTST"),
					getRecord().getBigDecimal("F24V200F.PROGID"));

			// For a record flagged new, every value already in the map is reset, so the widgets do
			// not keep the previous record's values.
			if (loadValuesRecordV2.isNew()) {
				// Returning here leaves the map with the reset values instead of copying fields
				// from the new record.
				resetOriginalValues();
				return;
			}
			
			// Each record field is copied into the map under its enum name.
			originalValueMap.put(ManagementF24RecordV2Enum.CODSEDE.name(),
					loadValuesRecordV2.getHeadquartersCode());
			originalValueMap.put(ManagementF24RecordV2Enum.CAUSCONT.name(),
					loadValuesRecordV2.getCausalContribution());
			originalValueMap.put(ManagementF24RecordV2Enum.MATINPS.name(),
					loadValuesRecordV2.getRegisterINPS());
			originalValueMap.put(ManagementF24RecordV2Enum.DADATA.name(),
					loadValuesRecordV2.getReferencePeriodFrom());
			originalValueMap.put(ManagementF24RecordV2Enum.ADATA.name(),
					loadValuesRecordV2.getReferencePeriodTo());
			originalValueMap.put(ManagementF24RecordV2Enum.IMPODEB.name(),
					loadValuesRecordV2.getDebitAmount());
			originalValueMap.put(ManagementF24RecordV2Enum.IMPOCRED.name(),
					loadValuesRecordV2.getCreditAmount());
		}
	}

	@Override
	protected void videoToDbExchange() {
		// For formatted editors, getValue returns the formatter's parsed value rather than the raw
		// text. The two period values are converted by setPeriodToDB before storing.
		updatedValueMap.put(ManagementF24RecordV2Enum.CODSEDE.name(),
				headquartersCodeText.getValue());
		updatedValueMap.put(ManagementF24RecordV2Enum.CAUSCONT.name(),
				causalContributionText.getText());
		updatedValueMap.put(ManagementF24RecordV2Enum.MATINPS.name(),
				registerINPSText.getText());
		updatedValueMap.put(ManagementF24RecordV2Enum.DADATA.name(),
				setPeriodToDB(referencePeriodFromText.getValue()));
		updatedValueMap.put(ManagementF24RecordV2Enum.ADATA.name(),
				setPeriodToDB(referencePeriodToText.getValue()));
		updatedValueMap.put(ManagementF24RecordV2Enum.IMPODEB.name(),
				debitAmountText.getValue());
		updatedValueMap.put(ManagementF24RecordV2Enum.IMPOCRED.name(),
				creditAmountText.getValue());
	}

	/**
	 * Any exception from the value conversions or from save is logged, shown and rethrown, so the
	 * caller keeps the edits. The section refresh event is fired only after a successful save.
	 */
	@Override
	protected void persist(boolean isInsert) {
		try {
			if (isInsert) {
				// An insert marks the record new and takes its keys from the header progressive.
				// An update only clears the new flag.
				loadValuesRecordV2.setNew(true);
				loadValuesRecordV2.setKeysToDB(loadValuesRecordV2
						.getProgressiveHeader());
			} else {
				loadValuesRecordV2.setNew(false);
			}
			// Values are read back through toString and rebuilt as BigDecimal; an empty field is
			// saved as zero. Unparsable text throws here and is caught below, so save is skipped.
			loadValuesRecordV2.setHeadquartersCode(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV2Enum.CODSEDE.name())));
			// Text fields come from getText, so these toString calls receive the typed string,
			// which may be empty.
			loadValuesRecordV2.setCausalContribution(updatedValueMap.get(ManagementF24RecordV2Enum.CAUSCONT.name()).toString());
			loadValuesRecordV2.setRegisterINPS(updatedValueMap.get(ManagementF24RecordV2Enum.MATINPS.name()).toString());
			// The converted period is reparsed from its string form. Text that is not numeric
			// throws NumberFormatException and falls into the catch below.
			loadValuesRecordV2.setReferencePeriodFrom(new BigDecimal(updatedValueMap.get(ManagementF24RecordV2Enum.DADATA.name()).toString()));
			loadValuesRecordV2.setReferencePeriodTo(new BigDecimal(updatedValueMap.get(ManagementF24RecordV2Enum.ADATA.name()).toString()));
			loadValuesRecordV2.setDebitAmount(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV2Enum.IMPODEB.name())));
			loadValuesRecordV2.setCreditAmount(UIUtils.toBigDecimal(updatedValueMap.get(ManagementF24RecordV2Enum.IMPOCRED.name())));
			// Records the current connection user, upper-cased, as the last modifier.
			loadValuesRecordV2.setUserModification(ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase());
			// The timestamp is stored as a 14-digit number built from the current time.
			loadValuesRecordV2.setDateTimeModification(new BigDecimal(isoDateTimeFormat.format(Calendar.getInstance().getTime())));

			loadValuesRecordV2.save();
			ManagementF24InpsSectionRefreshEvent sectionInpsSectionRefresh = new ManagementF24InpsSectionRefreshEvent();
			// Fired only after save returns normally, so the section view is not refreshed after a
			// failed save.
			event.fire(sectionInpsSectionRefresh);
		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			// Logs the failure and shows a generic save error on the active shell before
			// rethrowing.
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			// Wrapping lets the caller see the failure without declaring a checked exception.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void dispose() {
		// Deregistering first stops refresh events from reaching a view that is being disposed.
		EventManager.removeObserver(this);
		
		// Also calls hideView with the INPS section view's ID when this detail view closes.
		hideView("it.smi.adex.v.ManagementF24InpsSection");

		super.dispose();
	}
	
	/**
	 * Called through EventManager for events carrying the detail-refresh qualifier, and reloads
	 * the form from the current record.
	 */
	public void observerEvents(
			@Observes @ManagementF24InpsSectionDetailRefresh Annotations.ManagementF24InpsSectionDetailRefreshEvent event) {
		ricarica();
	}
}
