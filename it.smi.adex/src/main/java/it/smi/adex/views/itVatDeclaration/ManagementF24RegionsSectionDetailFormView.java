/*
 * Builds the form from an XWT layout, finds its widgets by name, and moves a record's fields
 * between database and widgets through two maps keyed by ManagementF24RecordV3Enum names. Loading
 * runs dbToVideoExchange, which fills originalValueMap and sets loadValuesRecordV3, then fills the
 * widgets from that map. persist reads updatedValueMap, which videoToDbExchange fills from the
 * widgets, and writes it onto the same loadValuesRecordV3, so a load must have run before any
 * save. Detail-refresh events trigger a reload. The six inputs are enabled or disabled together
 * depending on the header's confirmation state.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.entity.ManagementF24RecordV3;
import it.smi.adex.entity.ManagementF24RecordV3.ManagementF24RecordV3Enum;
import it.smi.adex.utils.Annotations.ManagementF24RegionsSectionDetailRefresh;
import it.smi.adex.utils.Annotations.ManagementF24RegionsSectionDetailRefreshEvent;
import it.smi.adex.utils.Annotations.ManagementF24RegionsSectionRefresh;
import it.smi.adex.utils.Annotations.ManagementF24RegionsSectionRefreshEvent;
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
 * Detail form for one regions-section row. It loads the record from the shared slot into the
 * widgets, saves changes through ManagementF24RecordV3, and fires a section refresh after a
 * successful save so the list reloads.
 */
public class ManagementF24RegionsSectionDetailFormView extends
		ManagementF24GenericSectionForm {

	public static final String ID = "it.smi.adex.v.ManagementF24RegionsSectionDetail";

	/**
	 * Turns the modification time into fourteen digits, year down to second, which persist parses
	 * as a BigDecimal for the record's timestamp.
	 */
	private final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");
	private final Logger log = Logger
			.getLogger(ManagementF24RegionsSectionDetailFormView.class);

	/**
	 * Section-refresh event fired by persist after a successful save, received by observers
	 * qualified with ManagementF24RegionsSectionRefresh.
	 */
	private final Event<ManagementF24RegionsSectionRefreshEvent> event = new Event<ManagementF24RegionsSectionRefreshEvent>(
			ManagementF24RegionsSectionRefresh.class);

	private Label regionCodeLabel;
	private Label taxCodeLabel;
	private Label installmentLabel;
	private Label referenceYearLabel;
	private Label debitAmountLabel;
	private Label creditAmountLabel;

	private Group regionsRecord;
	private Group rows;

	private FormattedText regionCodeText;
	private Text taxCodeText;
	private Text installmentText;
	private FormattedText referenceYearText;
	private FormattedText debitAmountText;
	private FormattedText creditAmountText;

	/**
	 * Record being edited: replaced on each dbToVideoExchange and written by persist, which relies
	 * on it being set.
	 */
	ManagementF24RecordV3 loadValuesRecordV3;

	/**
	 * Order matters: the XWT tree is created before loadWidgets looks names up in it, and setLabel
	 * and loadData need the fields loadWidgets assigns. An SQLException during the first load is
	 * only logged, leaving the form as far as the load got.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// La registrazione deve essere qui, perchè è questo
		// controllo che riceve gli eventi.
		EventManager.registerObserver(this);
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
				ManagementF24RegionsSectionDetailFormView.class, Messages.class);
		super.createPartControl(parent);
		this.loadWidgets(viewCtrl);
		this.setLabel();
		try {
			this.loadData();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}

	private void setLabel() {
		regionsRecord.setText(Messages.daticontabili + " - "
				+ Messages.sezioneregioni);
		rows.setText(Messages.datiriga);
		regionCodeLabel.setText(Messages.codice + " " + Messages.regione);
		taxCodeLabel.setText(Messages.codicetributo);
		installmentLabel.setText(Messages.rateazione);
		referenceYearLabel.setText(Messages.annoriferimento);
		debitAmountLabel.setText(Messages.importoadebito);
		creditAmountLabel.setText(Messages.importoacredito);

	}

	private void loadWidgets(Control viewControl) {

		// Each widget is found by its element name in the XWT tree built in createPartControl.
		regionsRecord = (Group) XWT.findElementByName(viewControl,
				"regionsRecord");
		rows = (Group) XWT.findElementByName(viewControl, "rows");

		regionCodeLabel = (Label) XWT.findElementByName(viewControl,
				"regionCodeLabel");
		// Numeric fields are wrapped in FormattedText so getValue returns a Number; "#0" shows the
		// region code as a plain integer with no grouping.
		regionCodeText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "regionCodeText"));
		regionCodeText.setFormatter(new NumberFormatter("#0"));

		taxCodeLabel = (Label) XWT.findElementByName(viewControl,
				"taxCodeLabel");
		taxCodeText = (Text) XWT.findElementByName(viewControl, "taxCodeText");

		installmentLabel = (Label) XWT.findElementByName(viewControl,
				"installmentLabel");
		installmentText = (Text) XWT.findElementByName(viewControl,
				"installmentText");

		referenceYearLabel = (Label) XWT.findElementByName(viewControl,
				"referenceYearLabel");
		referenceYearText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "referenceYearText"));
		referenceYearText.setFormatter(new NumberFormatter("###0"));

		debitAmountLabel = (Label) XWT.findElementByName(viewControl,
				"debitAmountLabel");
		debitAmountText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "debitAmountText"));
		// Amounts use grouping and two decimals, so 1234567.5 is shown as 1,234,567.50 in an
		// English locale.
		debitAmountText.setFormatter(new BigDecimalFormatter(
				"##,###,###,##0.00"));

		creditAmountLabel = (Label) XWT.findElementByName(viewControl,
				"creditAmountLabel");
		creditAmountText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "creditAmountText"));
		creditAmountText.setFormatter(new BigDecimalFormatter(
				"##,###,###,##0.00"));

		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(790);
		Composite cmp = (Composite) XWT.findElementByName(viewControl,
				"layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(
				viewControl, "scrLayoutComposite");
		// The scrolled composite wraps the layout composite with the layout's preferred size as
		// its minimum, so scroll bars appear once the view is smaller than that.
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

	}

	@Override
	public void loadData() throws SQLException {
		// dbToVideoExchange must run first: it fills originalValueMap, which the checks below
		// read.
		this.dbToVideoExchange();
		this.setFieldsEnabled();
		// Each widget is set only when its key is in the map; a missing key leaves the widget's
		// previous contents in place.
		if (originalValueMap
				.containsKey(ManagementF24RecordV3Enum.CODREG.name())) {
			regionCodeText.setValue(originalValueMap
					.get(ManagementF24RecordV3Enum.CODREG.name()));
		}
		if (originalValueMap
				.containsKey(ManagementF24RecordV3Enum.CODTRIB.name())) {
			// Tax code and installment are plain Text fields, so their map values are cast to
			// String and set as text rather than through setValue.
			taxCodeText
					.setText((String) originalValueMap
							.get(ManagementF24RecordV3Enum.CODTRIB.name()));
		}
		if (originalValueMap
				.containsKey(ManagementF24RecordV3Enum.RATEA.name())) {
			installmentText.setText((String) originalValueMap
					.get(ManagementF24RecordV3Enum.RATEA.name()));
		}
		if (originalValueMap
				.containsKey(ManagementF24RecordV3Enum.ANNORIF.name())) {
			referenceYearText.setValue(originalValueMap
					.get(ManagementF24RecordV3Enum.ANNORIF.name()));
		}
		if (originalValueMap
				.containsKey(ManagementF24RecordV3Enum.IMPODEB.name())) {
			debitAmountText.setValue(originalValueMap
					.get(ManagementF24RecordV3Enum.IMPODEB.name()));
		}
		if (originalValueMap
				.containsKey(ManagementF24RecordV3Enum.IMPOCRED.name())) {
			creditAmountText.setValue(originalValueMap
					.get(ManagementF24RecordV3Enum.IMPOCRED.name()));
		}
		super.loadData();
	}

	private void setFieldsEnabled() {
		// FormattedText fields are toggled through getControl(), plain Text fields directly.
		if (!ManagementF24Utils
				.isViewEnabled(this.isRecOfConfirmPresent())) {
			regionCodeText.getControl().setEnabled(false);
			taxCodeText.setEnabled(false);
			installmentText.setEnabled(false);
			referenceYearText.getControl().setEnabled(false);
			debitAmountText.getControl().setEnabled(false);
			creditAmountText.getControl().setEnabled(false);
		} else {
			regionCodeText.getControl().setEnabled(true);
			taxCodeText.setEnabled(true);
			installmentText.setEnabled(true);
			referenceYearText.getControl().setEnabled(true);
			debitAmountText.getControl().setEnabled(true);
			creditAmountText.getControl().setEnabled(true);
		}

	}

	@Override
	protected void ricarica() {
		try {
			// This form's own loadData runs before the base ricarica; a failing load is logged and
			// the base step still runs.
			this.loadData();
		} catch (SQLException e) {
			
			log.error("Errore in caricamento form sezione erario "+ e.getMessage());
		}
		super.ricarica();
		
	
		
	}
	/**
	 * Chiamata dal metodo loadData().
	 */
	@Override
	protected void dbToVideoExchange() {

		// With no record in the shared slot, a fresh ManagementF24RecordV3 is made from the
		// header's F24A000F.PROGID and a zero row id. The map gets zero or empty defaults.
		if (this.getRecord() == null) {
			loadValuesRecordV3 = new ManagementF24RecordV3(
					this.getRecHeader().getBigDecimal("F24A000F.PROGID"),
					BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV3Enum.CODREG.name(),
					BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV3Enum.CODTRIB.name(), "");
			originalValueMap.put(ManagementF24RecordV3Enum.RATEA.name(), "");
			originalValueMap.put(ManagementF24RecordV3Enum.ANNORIF.name(),
					BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV3Enum.IMPODEB.name(),
					BigDecimal.ZERO);
			originalValueMap.put(ManagementF24RecordV3Enum.IMPOCRED.name(),
					BigDecimal.ZERO);
			return;
		}

		// Otherwise the record is rebuilt from the selected row's F24V300F.PROGTST and
		// F24V300F.PROGID; when it reports isNew, the map is reset through resetOriginalValues
		// instead of copied from it.
		loadValuesRecordV3 = new ManagementF24RecordV3(this.getRecord()
				.getBigDecimal("F24V300F.PROGTST"),
				this.getRecord().getBigDecimal("F24V300F.PROGID"));
		if (!loadValuesRecordV3.isNew()) {

			originalValueMap.put(ManagementF24RecordV3Enum.CODREG.name(),
					loadValuesRecordV3.getRegionCode());
			originalValueMap.put(ManagementF24RecordV3Enum.CODTRIB.name(),
					loadValuesRecordV3.getTaxCode());
			originalValueMap.put(ManagementF24RecordV3Enum.RATEA.name(),
					loadValuesRecordV3.getInstallment());
			originalValueMap.put(ManagementF24RecordV3Enum.ANNORIF.name(),
					loadValuesRecordV3.getReferenceYear());
			originalValueMap.put(ManagementF24RecordV3Enum.IMPODEB.name(),
					loadValuesRecordV3.getDebitAmount());
			originalValueMap.put(ManagementF24RecordV3Enum.IMPOCRED.name(),
					loadValuesRecordV3.getCreditAmount());
		} else
			resetOriginalValues();

	}

	@Override
	protected void videoToDbExchange() {
		// FormattedText fields contribute their parsed Number from getValue, Text fields their raw
		// string.
		updatedValueMap.put(ManagementF24RecordV3Enum.CODREG.name(),
				regionCodeText.getValue());
		updatedValueMap.put(ManagementF24RecordV3Enum.CODTRIB.name(),
				taxCodeText.getText());
		updatedValueMap.put(ManagementF24RecordV3Enum.RATEA.name(),
				installmentText.getText());
		updatedValueMap.put(ManagementF24RecordV3Enum.ANNORIF.name(),
				referenceYearText.getValue());
		updatedValueMap.put(ManagementF24RecordV3Enum.IMPODEB.name(),
				debitAmountText.getValue());
		updatedValueMap.put(ManagementF24RecordV3Enum.IMPOCRED.name(),
				creditAmountText.getValue());
	}

	@Override
	protected void persist(boolean isInsert) {
		try {
			// On insert the record is flagged new and its keys are set from its own header
			// progressive; on update it is explicitly flagged not new.
			if (isInsert) {
				loadValuesRecordV3.setNew(true);
				loadValuesRecordV3.setKeysToDB(loadValuesRecordV3
						.getProgressiveHeader());
			} else
				loadValuesRecordV3.setNew(false);

			// Each number goes through toString into a BigDecimal, whatever Number type the
			// formatter returned. A Long 12 becomes 12; an empty field is saved as zero.
			loadValuesRecordV3
					.setRegionCode(UIUtils.toBigDecimal(
							updatedValueMap
									.get(ManagementF24RecordV3Enum.CODREG.name())));
			loadValuesRecordV3
					.setTaxCode(updatedValueMap
							.get(ManagementF24RecordV3Enum.CODTRIB.name())
							.toString());
			loadValuesRecordV3
					.setInstallment(updatedValueMap
							.get(ManagementF24RecordV3Enum.RATEA.name())
							.toString());
			loadValuesRecordV3.setReferenceYear(UIUtils.toBigDecimal(
					updatedValueMap
							.get(ManagementF24RecordV3Enum.ANNORIF.name())));
			loadValuesRecordV3.setDebitAmount(UIUtils.toBigDecimal(
					updatedValueMap
							.get(ManagementF24RecordV3Enum.IMPODEB.name())));
			loadValuesRecordV3.setCreditAmount(UIUtils.toBigDecimal(
					updatedValueMap
							.get(ManagementF24RecordV3Enum.IMPOCRED.name())));
			// The audit user is the default connection's current user, upper-cased; the timestamp
			// is the current time formatted to fourteen digits and stored as a number.
			loadValuesRecordV3.setUserModification(ConnectionFactory
					.getInstance().getDefaultConnection().getCurrentUser()
					.toUpperCase());
			loadValuesRecordV3.setDateTimeModification(new BigDecimal(
					isoDateTimeFormat.format(Calendar.getInstance().getTime())));
			loadValuesRecordV3.save();
			// Fired only after the save succeeded, so the list reloads with the stored values.
			ManagementF24RegionsSectionRefreshEvent sectionRegionsSectionRefresh = new ManagementF24RegionsSectionRefreshEvent();
			event.fire(sectionRegionsSectionRefresh);
		} catch (Exception e) {
			// Any failure, including one from save or from firing the event, is logged, shown in
			// an error dialog, and rethrown as a RuntimeException so the caller sees that the save
			// did not complete.
			log.error(e.getMessage(), e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public void dispose() {
		// The observer is removed first so no detail-refresh reaches a disposed form. The view
		// with ID it.smi.adex.v.ManagementF24RegionsSection is then hidden before the base
		// dispose.
		EventManager.removeObserver(this);
		hideView("it.smi.adex.v.ManagementF24RegionsSection");
		super.dispose();
	}

	public void observerEvents(
			@Observes @ManagementF24RegionsSectionDetailRefresh ManagementF24RegionsSectionDetailRefreshEvent event) {
		// A detail-refresh event reloads the form, picking up whatever record the shared slot now
		// holds.
		this.ricarica();
	}
}
