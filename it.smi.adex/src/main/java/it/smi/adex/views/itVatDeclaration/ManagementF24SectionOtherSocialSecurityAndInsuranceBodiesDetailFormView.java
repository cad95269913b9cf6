/*
 * Shows one row of an F24 record (`ManagementF24RecordV6`) in an editable form and writes edits
 * back to it. `createPartControl` builds the widgets from XWT, labels them and calls `loadData`.
 * `dbToVideoExchange` fills the inherited `originalValueMap` from the stored record, or with
 * defaults, and `loadData` pushes those values into the widgets. `videoToDbExchange` copies widget
 * values into `updatedValueMap`, which `persist` reads, converts, writes into `loadValuesRecordV6`
 * and saves, then fires a refresh event. So `dbToVideoExchange` must have set
 * `loadValuesRecordV6`, and `videoToDbExchange` must have filled the map, before `persist` runs.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.entity.ManagementF24RecordV6;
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

public class ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailFormView extends
		ManagementF24GenericSectionForm {

	/**
	 * Public view identifier. It differs from the id passed to `hideView` in `dispose`, which
	 * lacks the `Detail` suffix.
	 */
	public static final String ID = "it.smi.adex.v.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetail";

	/**
	 * Gives a string of 14 digits, year to second, with no separators. So `persist` can parse it
	 * straight into a `BigDecimal` for the modification timestamp.
	 */
	private final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");
	private final Logger log = Logger
			.getLogger(ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailFormView.class);

	/**
	 * Fired after every successful save with the non-Detail refresh qualifier. This view listens only
	 * for the Detail qualifier, so it does not reload itself from its own save.
	 */
	private final Event<Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesRefreshEvent> event = new Event(
			new Class[] { Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesRefresh.class });

	/**
	 * Caption labels, filled in `setLabel` from `Messages`.
	 */
	private Label institutionCodeLabel;
	private Label headquartersCodeLabel;

	private Label contributionCausalLabel;
	private Label locationCodeLabel;
	private Label referencePeriodFromLabel;
	private Label referencePeriodToLabel;
	private Label debitAmountLabel;
	private Label creditAmountLabel;
	private Group accountingRecord;

	/**
	 * Typed inputs wrap XWT `Text` widgets in `FormattedText`, so `getValue` returns parsed values
	 * rather than raw text. The two plain `Text` fields give back strings.
	 */
	private FormattedText institutionCodeText;
	private Group rows;
	private Text headquartersCodeText;
	private Text contributionCausalText;

	private FormattedText locationCodeText;
	private FormattedText referencePeriodFromText;
	private FormattedText referencePeriodToText;
	private FormattedText debitAmountText;
	private FormattedText creditAmountText;

	/**
	 * Record behind the form. It is replaced on every `dbToVideoExchange` call and mutated and
	 * saved by `persist`.
	 */
	ManagementF24RecordV6 loadValuesRecordV6;

	@Override
	public void createPartControl(Composite parent) {
		// Registered before any widget exists so `observerEvents` can receive refresh events.
		// `dispose` removes the registration.
		EventManager.registerObserver(this);
		// XWT builds the widget tree here. `loadWidgets` later finds each widget in this tree by
		// name.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
				ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailFormView.class,
				Messages.class);

		super.createPartControl(parent);
		// `loadWidgets` must run before `setLabel` and `loadData`, because both dereference the
		// widget fields it assigns.
		loadWidgets(viewCtrl);
		this.setLabel();
		try {
			loadData();
		} catch (SQLException e) {
			// A failed load is only logged. The view still opens, with whatever the widgets hold.
			log.error(e.getMessage());
		}
	}

	private void setLabel() {
		// The group caption joins two localized strings with " - ". The other captions are built
		// by joining message fragments with spaces.
		this.accountingRecord.setText(Messages.daticontabili
				+ " - "
				+ Messages.sezionealtrientiprevidenzialiedassicurativi);
		this.rows.setText(Messages.datiriga);
		this.institutionCodeLabel.setText(Messages.codiceente);
		this.headquartersCodeLabel.setText(Messages.codice + " "
				+ Messages.sede);

		this.contributionCausalLabel.setText(Messages.causale + " "
				+ Messages.contributo);
		this.locationCodeLabel.setText(Messages.codice + " "
				+ Messages.posizione);
		this.referencePeriodFromLabel.setText(Messages.itperiodo + " "
				+ Messages.diriferimento + " " + Messages.da);
		this.referencePeriodToLabel.setText(Messages.itperiodo + " "
				+ Messages.diriferimento + " " + Messages.aminuscola);
		this.debitAmountLabel.setText(Messages.importoadebito);
		this.creditAmountLabel.setText(Messages.importoacredito);

	}

	private void loadWidgets(Control viewControl) {
		// Each lookup is cast to the expected widget type. A renamed XWT element yields null and a
		// later `NullPointerException`, and a changed element type yields a `ClassCastException`.
		this.accountingRecord = (Group) XWT.findElementByName(viewControl,
				"accountingRecord"); //$NON-NLS-1$
		this.institutionCodeLabel = (Label) XWT.findElementByName(viewControl,
				"institutionCodeLabel"); //$NON-NLS-1$

		this.institutionCodeText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "institutionCodeText")); //$NON-NLS-1$
		// Integer pattern with no grouping separator and no decimals.
		this.institutionCodeText.setFormatter(new NumberFormatter(
				"###0")); //$NON-NLS-1$

		this.rows = (Group) XWT.findElementByName(viewControl, "rows");

		this.headquartersCodeLabel = (Label) XWT.findElementByName(viewControl,
				"headquartersCodeLabel"); //$NON-NLS-1$
		this.headquartersCodeText = (Text) XWT.findElementByName(viewControl,
				"headquartersCodeText"); //$NON-NLS-1$

		this.contributionCausalLabel = (Label) XWT.findElementByName(
				viewControl, "contributionCausalLabel"); //$NON-NLS-1$
		this.contributionCausalText = (Text) XWT.findElementByName(viewControl,
				"contributionCausalText"); //$NON-NLS-1$

		this.locationCodeLabel = (Label) XWT.findElementByName(viewControl,
				"locationCodeLabel"); //$NON-NLS-1$
		this.locationCodeText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "locationCodeText")); //$NON-NLS-1$
		// `BigDecimal` pattern with no grouping and no fraction digits.
		this.locationCodeText.setFormatter(new BigDecimalFormatter(
				"########0")); //$NON-NLS-1$

		this.referencePeriodFromLabel = (Label) XWT.findElementByName(
				viewControl, "referencePeriodFromLabel"); // $NON-NLS-1$
		this.referencePeriodFromText = new FormattedText(
				(Text) XWT.findElementByName(viewControl,
						"referencePeriodFromText")); // $NON-NLS-1$
		// Both period widgets edit month and year only. The stored value is converted to and from
		// this form by `setPeriodToDisplay` and `setPeriodToDB`.
		this.referencePeriodFromText.setFormatter(new DateTimeFormatter(
				"MM/yyyy")); // $NON-NLS-1$

		this.referencePeriodToLabel = (Label) XWT.findElementByName(
				viewControl, "referencePeriodToLabel"); // $NON-NLS-1$
		this.referencePeriodToText = new FormattedText(
				(Text) XWT.findElementByName(viewControl,
						"referencePeriodToText")); // $NON-NLS-1$
		this.referencePeriodToText.setFormatter(new DateTimeFormatter(
				"MM/yyyy")); // $NON-NLS-1$

		this.debitAmountLabel = (Label) XWT.findElementByName(viewControl,
				"debitAmountLabel"); //$NON-NLS-1$
		this.debitAmountText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "debitAmountText")); //$NON-NLS-1$
		// Amounts show grouping separators and always two decimals, for example 1234.5 displays as
		// 1,234.50 under a locale that uses those separators.
		this.debitAmountText.setFormatter(new BigDecimalFormatter("##,###,###,##0.00")); //$NON-NLS-1$

		this.creditAmountLabel = (Label) XWT.findElementByName(viewControl,
				"creditAmountLabel"); //$NON-NLS-1$
		this.creditAmountText = new FormattedText(
				(Text) XWT.findElementByName(viewControl, "creditAmountText")); //$NON-NLS-1$
		this.creditAmountText.setFormatter(new BigDecimalFormatter("##,###,###,##0.00")); //$NON-NLS-1$

		// Resize handling for the scrolled area is delegated to this adapter.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(800-10);
		Composite cmp = (Composite) XWT.findElementByName(viewControl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewControl, "scrLayoutComposite");
		// The minimum size is computed once from the content's preferred size, so scroll bars
		// appear when the view is smaller than the form.
		scmp.setContent(cmp);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
	}

	@Override
	public void loadData() throws SQLException {

		// Fills `originalValueMap` before the widgets read from it. Enabling then depends on
		// `isRecOfConfirmPresent`.
		this.dbToVideoExchange();
		setFieldsEnabled();

		// Every widget is set only when its key is present. When `resetOriginalValues` was used
		// instead of filling the map, missing keys leave the widget unchanged.
		if (originalValueMap
				.containsKey(ManagementF24RecordV6.ManagementF24RecordV6EnumFirst.CODENTE
						.name()))
			this.institutionCodeText
					.setValue(originalValueMap
							.get(ManagementF24RecordV6.ManagementF24RecordV6EnumFirst.CODENTE
									.name()));
		if (originalValueMap
				.containsKey(ManagementF24RecordV6.ManagementF24RecordV6Enum.CODSEDE
						.name()))
			this.headquartersCodeText
					.setText((String) originalValueMap
							.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.CODSEDE
									.name()));

		if (originalValueMap
				.containsKey(ManagementF24RecordV6.ManagementF24RecordV6Enum.CAUSCONT
						.name()))
			this.contributionCausalText
					.setText((String) originalValueMap
							.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.CAUSCONT
									.name()));
		// The position code is rebuilt through `toString`, so any stored numeric type works. For
		// example, an `Integer` 42 becomes `BigDecimal` 42.
		if (originalValueMap
				.containsKey(ManagementF24RecordV6.ManagementF24RecordV6Enum.CODPOS
						.name()))
			this.locationCodeText
					.setValue(new BigDecimal(
							originalValueMap
									.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.CODPOS
											.name()).toString()));

		if (originalValueMap
				.containsKey(ManagementF24RecordV6.ManagementF24RecordV6Enum.DADATA
						.name())) {
			// The stored period goes through `setPeriodToDisplay` before reaching the `MM/yyyy`
			// widget. The same applies to the end period below.
			this.referencePeriodFromText.setValue(setPeriodToDisplay((new BigDecimal(
					originalValueMap
							.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.DADATA
									.name()).toString()))));
		}

		if (originalValueMap
				.containsKey(ManagementF24RecordV6.ManagementF24RecordV6Enum.ADATA
						.name())) {
			this.referencePeriodToText.setValue(setPeriodToDisplay(new BigDecimal(
					originalValueMap
							.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.ADATA
									.name()).toString())));
		}

		if (originalValueMap
				.containsKey(ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPODEB
						.name()))
			this.debitAmountText
					.setValue(originalValueMap
							.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPODEB
									.name()));
		if (originalValueMap
				.containsKey(ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPOCRED
						.name()))
			this.creditAmountText
					.setValue(originalValueMap
							.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPOCRED
									.name()));

		// The superclass step runs only after all widgets hold the loaded values.
		super.loadData();

	}

	private void setFieldsEnabled() {
		// All eight inputs switch together on one check. `FormattedText` fields are toggled
		// through `getControl()` because the wrapper is not itself a widget.
		if (!ManagementF24Utils.isViewEnabled(isRecOfConfirmPresent())) {
			this.institutionCodeText.getControl().setEnabled(false);
			this.headquartersCodeText.setEnabled(false);
			this.contributionCausalText.setEnabled(false);
			this.locationCodeText.getControl().setEnabled(false);
			this.referencePeriodFromText.getControl().setEnabled(false);
			this.referencePeriodToText.getControl().setEnabled(false);
			this.debitAmountText.getControl().setEnabled(false);
			this.creditAmountText.getControl().setEnabled(false);
		} else {
			this.institutionCodeText.getControl().setEnabled(true);
			this.headquartersCodeText.setEnabled(true);
			this.contributionCausalText.setEnabled(true);
			this.locationCodeText.getControl().setEnabled(true);
			this.referencePeriodFromText.getControl().setEnabled(true);
			this.referencePeriodToText.getControl().setEnabled(true);
			this.debitAmountText.getControl().setEnabled(true);
			this.creditAmountText.getControl().setEnabled(true);
		}
	}

	@Override
	protected void ricarica() {
		// Reloads the form first, logging any SQL failure rather than propagating it, then lets
		// the superclass finish its own reload.
		try {
			loadData();
		} catch (SQLException e) {
			log.error("Errore in caricamento form sezione erario "
					+ e.getMessage());
		}
		super.ricarica();
	}

	@Override
	protected void dbToVideoExchange() {

		// With no selected record, a fresh record is built from the header's `PROGID` and a zero
		// second key. Text codes default to "" and every numeric field defaults to zero, so a new
		// row shows 0 in numeric fields and blanks in the two text fields.
		if (this.getRecord() == null) {
			this.loadValuesRecordV6 = new ManagementF24RecordV6(this
					.getRecHeader().getBigDecimal("F24A000F.PROGID"),
					BigDecimal.ZERO);

			this.originalValueMap.put(
					ManagementF24RecordV6.ManagementF24RecordV6EnumFirst.CODENTE
							.name(), BigDecimal.ZERO);
			this.originalValueMap.put(
					ManagementF24RecordV6.ManagementF24RecordV6Enum.CODSEDE
							.name(), "");
			this.originalValueMap.put(
					ManagementF24RecordV6.ManagementF24RecordV6Enum.CAUSCONT
							.name(), "");
			this.originalValueMap.put(
					ManagementF24RecordV6.ManagementF24RecordV6Enum.CODPOS
							.name(), BigDecimal.ZERO);
			this.originalValueMap.put(
					ManagementF24RecordV6.ManagementF24RecordV6Enum.DADATA
							.name(), BigDecimal.ZERO);
			this.originalValueMap.put(
					ManagementF24RecordV6.ManagementF24RecordV6Enum.ADATA
							.name(), BigDecimal.ZERO);
			this.originalValueMap.put(
					ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPODEB
							.name(), BigDecimal.ZERO);
			this.originalValueMap.put(
					ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPOCRED
							.name(), BigDecimal.ZERO);
		} else {
			// An existing row is rebuilt from its `PROGTST` and `PROGID` columns, which are passed
			// in that order to the constructor.
			this.loadValuesRecordV6 = new ManagementF24RecordV6(getRecord()
					.getBigDecimal("F24V600F.PROGTST"), getRecord()
					.getBigDecimal("F24V600F.PROGID"));

			// Popolo la mappa originale solo se il record non è nuovo
			if (!loadValuesRecordV6.isNew()) {
				// Keys match the ones `loadData` checks, so each getter's value lands in the
				// matching widget.
				this.originalValueMap.put(
						ManagementF24RecordV6.ManagementF24RecordV6EnumFirst.CODENTE
								.name(), loadValuesRecordV6.getInstitutionCode());
				this.originalValueMap.put(
						ManagementF24RecordV6.ManagementF24RecordV6Enum.CODSEDE
								.name(),
						loadValuesRecordV6.getHeadquartersCode());
				this.originalValueMap.put(
						ManagementF24RecordV6.ManagementF24RecordV6Enum.CAUSCONT
								.name(),
						loadValuesRecordV6.getContributionCausal());
				this.originalValueMap.put(
						ManagementF24RecordV6.ManagementF24RecordV6Enum.CODPOS
								.name(), loadValuesRecordV6.getLocationCode());
				this.originalValueMap.put(
						ManagementF24RecordV6.ManagementF24RecordV6Enum.DADATA
								.name(),
						loadValuesRecordV6.getReferencePeriodFrom());
				this.originalValueMap.put(
						ManagementF24RecordV6.ManagementF24RecordV6Enum.ADATA
								.name(), loadValuesRecordV6.getReferencePeriodTo());
				this.originalValueMap.put(
						ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPODEB
								.name(), loadValuesRecordV6.getDebitAmount());
				this.originalValueMap.put(
						ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPOCRED
								.name(), loadValuesRecordV6.getCreditAmount());
			} else
				this.resetOriginalValues();
		}
	}

	@Override
	protected void videoToDbExchange() {

		// Stores raw widget values: parsed objects from the `FormattedText` fields, plain strings
		// from the two `Text` fields. Conversion to database types is left to `persist`.
		this.updatedValueMap
				.put(ManagementF24RecordV6.ManagementF24RecordV6EnumFirst.CODENTE
						.name(), this.institutionCodeText.getValue());
		this.updatedValueMap.put(
				ManagementF24RecordV6.ManagementF24RecordV6Enum.CODSEDE.name(),
				this.headquartersCodeText.getText());
		this.updatedValueMap.put(
				ManagementF24RecordV6.ManagementF24RecordV6Enum.CAUSCONT
						.name(), this.contributionCausalText.getText());
		this.updatedValueMap.put(
				ManagementF24RecordV6.ManagementF24RecordV6Enum.CODPOS.name(),
				this.locationCodeText.getValue());
		// Both periods are converted back to their stored form here, so `persist` receives values
		// that `new BigDecimal(toString())` can parse.
		this.updatedValueMap
				.put(ManagementF24RecordV6.ManagementF24RecordV6Enum.DADATA
						.name(), setPeriodToDB(this.referencePeriodFromText
						.getValue()));
		this.updatedValueMap
				.put(ManagementF24RecordV6.ManagementF24RecordV6Enum.ADATA
						.name(), setPeriodToDB(this.referencePeriodToText
						.getValue()));
		this.updatedValueMap.put(
				ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPODEB.name(),
				this.debitAmountText.getValue());
		this.updatedValueMap.put(
				ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPOCRED.name(),
				this.creditAmountText.getValue());
	}

	@Override
	protected void persist(boolean isInsert) {

		try {

			// An insert marks the record new and assigns its keys from the header progressive. An
			// update only clears the new flag and keeps the keys loaded earlier.
			if (isInsert) {
				this.loadValuesRecordV6.setNew(true);
				this.loadValuesRecordV6.setKeysToDB(this.loadValuesRecordV6
						.getProgressiveHeader());
			} else {
				this.loadValuesRecordV6.setNew(false);

			}

			// Each map value goes through `toString` into a `BigDecimal`. An empty amount or code is
			// saved as zero.
			this.loadValuesRecordV6
					.setInstitutionCode(UIUtils.toBigDecimal(
							this.updatedValueMap
									.get(ManagementF24RecordV6.ManagementF24RecordV6EnumFirst.CODENTE
											.name())));

			// The two text codes are saved as strings through `toString`, so an empty field is
			// stored as "".
			this.loadValuesRecordV6
					.setHeadquartersCode(this.updatedValueMap
							.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.CODSEDE
									.name()).toString());

			this.loadValuesRecordV6.setContributionCausal(this.updatedValueMap
					.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.CAUSCONT
							.name()).toString());

			this.loadValuesRecordV6.setLocationCode(UIUtils.toBigDecimal(updatedValueMap
					.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.CODPOS
							.name())));

			// Periods use `new BigDecimal(...)` directly rather than `UIUtils.toBigDecimal`. A
			// non-numeric string throws `NumberFormatException`, which the catch below turns into
			// the error dialog.
			this.loadValuesRecordV6
					.setReferencePeriodFrom(new BigDecimal(
							this.updatedValueMap
									.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.DADATA
											.name()).toString()));

			this.loadValuesRecordV6
					.setReferencePeriodTo(new BigDecimal(
							this.updatedValueMap
									.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.ADATA
											.name()).toString()));

			this.loadValuesRecordV6.setDebitAmount(UIUtils.toBigDecimal(
					this.updatedValueMap
							.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPODEB
									.name())));

			this.loadValuesRecordV6.setCreditAmount(UIUtils.toBigDecimal(
					this.updatedValueMap
							.get(ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPOCRED
									.name())));

			// Records the current connection user, upper-cased, as the last modifier.
			this.loadValuesRecordV6.setUserModification(ConnectionFactory
					.getInstance().getDefaultConnection().getCurrentUser()
					.toUpperCase());

			// Timestamp from the current time, parsed as a 14-digit number.
			this.loadValuesRecordV6.setDateTimeModification((new BigDecimal(
					isoDateTimeFormat.format(Calendar.getInstance().getTime()))));

			// `save` runs before the event is fired, so listeners are notified only after a save
			// that did not throw.
			this.loadValuesRecordV6.save();

			Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesRefreshEvent sectionSectionOtherSocialSecurityAndInsuranceBodiesRefresh = new Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesRefreshEvent();
			event.fire(sectionSectionOtherSocialSecurityAndInsuranceBodiesRefresh);
		} catch (Exception e) {
			// Any failure is logged, shown in a dialog and rethrown unchecked so the caller sees
			// it. `Display.getCurrent()` returns null off the SWT UI thread, so this path expects
			// to run on that thread.
			log.error(e.getMessage(), e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			throw new RuntimeException(e);
		}

	}

	@Override
	public void dispose() {
		// The observer is removed first so no refresh event reaches widgets that are being
		// disposed.
		EventManager.removeObserver(this);

		// Hides the view whose id lacks the `Detail` suffix before the superclass disposes this
		// one.
		hideView("it.smi.adex.v.ManagementF24SectionOtherSocialSecurityAndInsuranceBodies");

		super.dispose();

	}

	public void observerEvents(
			@Observes @Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefresh Annotations.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetailRefreshEvent event) {
		// Triggered only by the `Detail` refresh qualifier. It reloads the form from the database
		// through `ricarica`.
		ricarica();
	}
}
