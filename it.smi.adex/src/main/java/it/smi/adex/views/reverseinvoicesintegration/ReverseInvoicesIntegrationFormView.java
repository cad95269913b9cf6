/*
 * Edits one reverse-charge invoice record in an Eclipse view. The static setValLoadData stores the
 * selected record and derives the editability flags, and createPartControl builds the widgets from
 * XWT and loads the data. Loading goes database → originalValueMap (dbToVideoExchange) → widgets
 * (loadData). Saving goes widgets → updatedValueMap (videoToDbExchange) → compare with
 * originalValueMap (isDirty) → isConsistentDocumentType → persist → reload → refreshView. The
 * static recView and flags are shared by every instance, and loadData reads whatever the last
 * setValLoadData call stored. Refresh events arriving through observerEvents reload the form the
 * same way.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DocumentTypeReverseChargeEnum;
import it.smi.adex.enums.ReverseInvoicesIntegrationErrorMsgEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ReverseInvoicesIntegrationFormView extends ViewPart implements ISaveablePart2 {

	/**
	 * Stored form of an empty date. loadData shows any value numerically equal to zero as an empty
	 * chooser, and videoToDbExchange writes "0" back when a chooser is empty, so an untouched
	 * empty date compares equal in isDirty.
	 */
	private final static String _DEFAULT_DATE = "0";
	private final Image WARNING_IMAGE = Images.get(Images.WARNING);

	/**
	 * Suffix added to a field key to find that field's warning-icon label in the XWT tree, e.g.
	 * "DATAFATT" + "I" gives "DATAFATTI".
	 */
	private final String ICONS = "I";
	/**
	 * Table names are never used directly in SQL; each is passed through
	 * SqlLibrary.getFileLibraryName to get the library-qualified name.
	 */
	private final static String FTPAX55F = "FTPAX55F";
	private final String CGIGA00F = "CGIGA00F";
	private final String FTPAI55F = "FTPAI55F";
	private final String SMTAB00F = "SMTAB00F";
	private final String FTPAG55F = "FTPAG55F";
	private final String CGPCO00F = "CGPCO00F";
	private final String FTPAF55F = "FTPAF55F";
	/**
	 * Suffix added to a field key to find its caption label, e.g. "NUMEFATT" + "L".
	 */
	private final String LABEL = "L";
	
	/**
	 * Set only by getIsoAndIsoCee, and only when its query returns a row. If no row comes back,
	 * both fields keep the values from the last successful query.
	 */
	private boolean isoCee = false;
	private String isoCode = "";
	
	public static final String ID = "it.smi.adex.v.ReverseInvoicesIntegrationForm";

	private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationFormView.class);
	/**
	 * Dates are held in the database as numbers whose digits read yyyyMMdd. This format turns
	 * those digit strings into Date values for the choosers and formats chooser values back.
	 */
	private DateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Iteration follows declaration order, and setComboValue adds entries in that order. loadData
	 * selects an entry by getIndex and videoToDbExchange reads one through fromIndex, so those
	 * indexes have to match this order.
	 */
	private final EnumSet<DocumentTypeReverseChargeEnum> documentTypeEnum = EnumSet
			.allOf(DocumentTypeReverseChargeEnum.class);

	/**
	 * Fired by refreshView when inGalileoView is true.
	 */
	private final Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent> event = new Event<>(
			new Class[] { Annotations.ReverseInvoicesIntegrationViewRefresh.class });
	/**
	 * Fired by refreshView when inGalileoView is false.
	 */
	private final Event<Annotations.ReverseInvoicesIntegrationExtrDocNotInGalileoViewRefreshEvent> eventExtr = new Event<>(
			new Class[] { Annotations.ReverseInvoicesIntegrationExtrDocNotInGalileoViewRefresh.class });

	/**
	 * Field key → value as loaded from the database, or the defaults from
	 * setOriginalMapWithInitialValue. Every value is a String, so isDirty can compare it with
	 * equals against updatedValueMap.
	 */
	private Map<String, String> originalValueMap = new HashMap<>();
	/**
	 * Field key → current widget value, rebuilt by videoToDbExchange on each isDirty call. persist
	 * reads the parameter values from this map.
	 */
	private Map<String, String> updatedValueMap = new HashMap<>();

	/**
	 * Each key serves three roles: result-set column name, map key, and XWT element name for the
	 * input widget.
	 */
	private static final String DATA_FATTURA = "DATAFATT";
	private static final String NUMERO_FATTURA = "NUMEFATT";
	private static final String CONTO = "CDCFFM";
	private static final String DESCRIZIONE_CONTO = "DSCOCP";
	private static final String TIPO_DOCUMENTO = "TIPODOCU";
	private static final String DATA_FATTURA_COLLEGATA = "DATACOLL";
	private static final String NUMERO_FATTURA_COLLEGATA = "IDDOCOLL";

	private Label invoiceDate;
	private Label invoiceNumber;
	private Label account;
	private Label accountDescription;
	private Label documentType;
	private Label linkedInvoiceDate;
	private Label linkedInvoiceNumber;

	private Label invoiceDateIcons;
	private Label invoiceNumberIcons;
	private Label accountIcons;
	private Label accountDescriptionIcons;
	private Label documentTypeIcons;
	private Label linkedInvoiceDateIcons;
	private Label linkedInvoiceNumberIcons;

	private Group groupDocumentData;
	private Group groupLinkedDocumentData;

	private DateChooserCombo invoiceDateChooserCombo;
	private Text invoiceNumberText;
	private Text accountText;
	private Text accountDescriptionText;
	private Combo documentTypeCombo;
	private DateChooserCombo linkedInvoiceDateChooserCombo;
	private Text linkedInvoiceNumberText;

	private Action reload;
	private Action save;

	/**
	 * Static, so every instance of the view shows and saves the record last passed to
	 * setValLoadData.
	 */
	private static SimpleRecord recView;
	private static boolean isRecModified;
	private static boolean haveGenericError;
	private static boolean inGalileoView;

	/**
	 * Must run before the view loads data, since loadData and persist read these statics. The
	 * record is editable (isRecModified) only when STATO is "T" or "E" and
	 * checkIfDuplicatedRecords is false; e.g. STATO "E" with the check true gives a read-only
	 * form. GENERIC_ERROR_EXTRACTOR is read only when STATO is "E", because of the short-circuit
	 * &&. It is then unboxed to boolean, so the key must be present in that case.
	 */
	public static void setValLoadData(SimpleRecord rec, boolean checkIfDuplicatedRecords, boolean inGalileo) {

		inGalileoView = inGalileo;
		recView = rec;

		if ((recView.getString("STATO").equals("T")
				|| recView.getString("STATO").equals("E")) && !checkIfDuplicatedRecords) {
			isRecModified = true;
		} else {
			isRecModified = false;
		}

		if (recView.getString("STATO").equals("E") && (boolean) recView.get("GENERIC_ERROR_EXTRACTOR")) {
			haveGenericError = true;
		} else {
			haveGenericError = false;
		}

	}

	@Override
	public void createPartControl(Composite parent) {

		// Registers this view with EventManager so observerEvents receives form-refresh events.
		// dispose removes the registration.
		EventManager.registerObserver(this);

		// Builds the widget tree from the XWT resource tied to this class, with texts resolved
		// from Messages.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, ReverseInvoicesIntegrationFormView.class,
				Messages.class);

		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		// Order matters. Widgets must be looked up before the combo is filled, and the combo needs
		// its entries before loadData selects an index in it.
		loadWidgets(viewCtrl);
		setComboValue();

		// If loading fails, originalValueMap falls back to the empty defaults so isDirty still has
		// a full set of keys to compare. Widgets keep whatever loadData set before the failure.
		try {
			loadData();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setOriginalMapWithInitialValue();
		}

	}

	@Override
	public void dispose() {

		EventManager.removeObserver(this);
		super.dispose();

	}

	/**
	 * Looks up every XWT element by name, sets captions, and creates the two date choosers inside
	 * their placeholder composites. Also hooks the resize adapter that keeps the form at least 700
	 * pixels wide.
	 */
	private void loadWidgets(Control viewControl) {

		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(700);

		Composite cmp = (Composite) XWT.findElementByName(viewControl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewControl, "scrLayoutComposite");
		scmp.setContent(cmp);
		// The minimum scroll size is taken from the content's preferred size at creation time.
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);

		// Date pattern and locale come from the current iSeries connection profile. The
		// two-digit-year pivot comes from UIUtils, so typed two-digit years resolve the same way
		// as elsewhere in the application.
		final DateFormatter dateFormatter = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		dateFormatter.set2DigitYearStart(UIUtils.getTwoDigitStartDate());

		groupDocumentData = (Group) XWT.findElementByName(viewControl, "groupDocumentData");
		groupDocumentData.setText(Messages.datidocumento);

		invoiceDate = (Label) XWT.findElementByName(viewControl, DATA_FATTURA + LABEL);
		invoiceDate.setText(Messages.data);
		Composite cmpInvoiceDate = (Composite) XWT.findElementByName(viewControl, DATA_FATTURA);
		// Anonymous subclass that overrides getImage only to show the calendar icon on the chooser
		// button.
		invoiceDateChooserCombo = new DateChooserCombo(cmpInvoiceDate, 34816, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		invoiceDateChooserCombo.setFormatter(dateFormatter);
		invoiceDateIcons = (Label) XWT.findElementByName(viewControl, DATA_FATTURA + ICONS);

		invoiceNumber = (Label) XWT.findElementByName(viewControl, NUMERO_FATTURA + LABEL);
		invoiceNumber.setText(Messages.numero);
		invoiceNumberText = (Text) XWT.findElementByName(viewControl, NUMERO_FATTURA);
		invoiceNumberIcons = (Label) XWT.findElementByName(viewControl, NUMERO_FATTURA + ICONS);

		account = (Label) XWT.findElementByName(viewControl, CONTO + LABEL);
		account.setText(Messages.conto);
		accountText = (Text) XWT.findElementByName(viewControl, CONTO);
		accountIcons = (Label) XWT.findElementByName(viewControl, CONTO + ICONS);

		accountDescription = (Label) XWT.findElementByName(viewControl, DESCRIZIONE_CONTO + LABEL);
		accountDescription.setText(Messages.descrizioneconto);
		accountDescriptionText = (Text) XWT.findElementByName(viewControl, DESCRIZIONE_CONTO);
		accountDescriptionIcons = (Label) XWT.findElementByName(viewControl, DESCRIZIONE_CONTO + ICONS);

		documentType = (Label) XWT.findElementByName(viewControl, TIPO_DOCUMENTO + LABEL);
		documentType.setText(Messages.tipodocumento);
		documentTypeCombo = (Combo) XWT.findElementByName(viewControl, TIPO_DOCUMENTO);
		documentTypeIcons = (Label) XWT.findElementByName(viewControl, TIPO_DOCUMENTO + ICONS);

		groupLinkedDocumentData = (Group) XWT.findElementByName(viewControl, "groupLinkedDocumentData");
		groupLinkedDocumentData.setText(Messages.datifatturacollegata);

		linkedInvoiceDate = (Label) XWT.findElementByName(viewControl, DATA_FATTURA_COLLEGATA + LABEL);
		linkedInvoiceDate.setText(Messages.data);
		// Each date chooser gets its own formatter instance, built the same way as the one above.
		final DateFormatter dateFormatter2 = new DateFormatter(
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),
				ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		dateFormatter2.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		Composite cmpLinkedInvoiceDate = (Composite) XWT.findElementByName(viewControl, DATA_FATTURA_COLLEGATA);
		linkedInvoiceDateChooserCombo = new DateChooserCombo(cmpLinkedInvoiceDate, 34816, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		linkedInvoiceDateChooserCombo.setFormatter(dateFormatter2);
		linkedInvoiceDateIcons = (Label) XWT.findElementByName(viewControl, DATA_FATTURA_COLLEGATA + ICONS);

		linkedInvoiceNumber = (Label) XWT.findElementByName(viewControl, NUMERO_FATTURA_COLLEGATA + LABEL);
		linkedInvoiceNumber.setText(Messages.identificativo);
		linkedInvoiceNumber.setToolTipText(Messages.tooltipidentificativo);
		linkedInvoiceNumberText = (Text) XWT.findElementByName(viewControl, NUMERO_FATTURA_COLLEGATA);
		linkedInvoiceNumberIcons = (Label) XWT.findElementByName(viewControl, NUMERO_FATTURA_COLLEGATA + ICONS);
		// Caps typed input for the linked document identifier at 20 characters.
		linkedInvoiceNumberText.setTextLimit(20);

	}

	/**
	 * The BLANK constant becomes an empty entry; every other constant shows as "value -
	 * description". This keeps one combo index per enum constant.
	 */
	private void setComboValue() {

		if (documentTypeEnum != null) {
			for (DocumentTypeReverseChargeEnum item : documentTypeEnum) {
				documentTypeCombo.add(
						(item.getValue().equals(DocumentTypeReverseChargeEnum.BLANK.getValue()) ? ""
								: item.getValue() + " - " + item.getDescription()));
			}
		}
	}

	@SuppressWarnings("serial")
	private class SaveAction extends Action {

		public SaveAction() {
			setText(Messages.salva);
			setToolTipText(Messages.salva);
			setImageDescriptor(
					PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}

		@Override
		public void run() {
			if (!isDirty())
				return;
			if (checkData()) {
				doSave(null);
				// After the write, the map is cleared and the data re-read, so originalValueMap
				// reflects what the database now holds. This runs even when persist reported an
				// error, because persist handles its own failures.
				updatedValueMap.clear();
				try {
					loadData();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					setOriginalMapWithInitialValue();
				}
				// Tells the listing view to refresh; ReloadAction does not do this.
				refreshView();
			}
		}

		@Override
		public boolean isEnabled() {
			if (haveGenericError || !isRecModified) {
				return false;
			}
			return true;
		}

	}

	@SuppressWarnings("serial")
	private class ReloadAction extends Action {

		public ReloadAction() {
			setText(Messages.ricarica);
			setToolTipText(Messages.ricarica);
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			if (isDirty() && MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), getTitle(),
					Messages.ilcontenutoestatomodificatoricarica)) {
				if (checkData()) {
					doSave(null);
					updatedValueMap.clear();
				}
			}
			try {
				loadData();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				setOriginalMapWithInitialValue();
			}
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

	}

	/**
	 * Fills originalValueMap from the database, then pushes each value into its widget and resets
	 * the warning icons and enabled states. Any key missing from the map leaves that widget as it
	 * was. A date that is not zero but cannot be parsed is rethrown with a message, and callers
	 * then fall back to the default map.
	 */
	private void loadData() throws Exception {

		dbToVideoExchange();

		if (originalValueMap.containsKey(DATA_FATTURA)) {
			// Compares numerically, so "0" and "0.00" both count as an empty date. The "0" default
			// also keeps new BigDecimal from failing on an empty string.
			if (new BigDecimal(originalValueMap.get(DATA_FATTURA)).compareTo(BigDecimal.ZERO) == 0) {
				invoiceDateChooserCombo.setValue(null);
			} else {
				try {
					invoiceDateChooserCombo.setValue(iso8DateFormat.parse(String.valueOf(originalValueMap.get(DATA_FATTURA))));
				} catch (Exception e) {
					throw new Exception("Errore in reperimento valore del combo data fattura," + e.getMessage());
				}
			}
		}

		if (originalValueMap.containsKey(NUMERO_FATTURA))
			invoiceNumberText.setText(originalValueMap.get(NUMERO_FATTURA).toString());

		if (originalValueMap.containsKey(CONTO))
			accountText.setText(originalValueMap.get(CONTO).toString());

		if (originalValueMap.containsKey(DESCRIZIONE_CONTO))
			accountDescriptionText.setText(originalValueMap.get(DESCRIZIONE_CONTO).toString());

		// fromValue maps the stored code to its enum constant, whose getIndex is the combo
		// position; a blank code was already replaced by BLANK's value in dbToVideoExchange.
		if (originalValueMap.containsKey(TIPO_DOCUMENTO))
			documentTypeCombo
					.select(DocumentTypeReverseChargeEnum.fromValue(originalValueMap.get(TIPO_DOCUMENTO).toString()).getIndex());

		if (originalValueMap.containsKey(DATA_FATTURA_COLLEGATA)) {
			if (new BigDecimal(originalValueMap.get(DATA_FATTURA_COLLEGATA)).compareTo(BigDecimal.ZERO) == 0) {
				linkedInvoiceDateChooserCombo.setValue(null);
			} else {
				try {
					linkedInvoiceDateChooserCombo.setValue(iso8DateFormat.parse(String.valueOf(originalValueMap.get(DATA_FATTURA_COLLEGATA))));
				} catch (Exception e) {
					throw new Exception("Errore in reperimento valore del combo data fattura collegata," + e.getMessage());
				}
			}
		}

		if (originalValueMap.containsKey(NUMERO_FATTURA_COLLEGATA))
			linkedInvoiceNumberText.setText(originalValueMap.get(NUMERO_FATTURA_COLLEGATA).toString());

		// Every icon gets the warning image but starts hidden. Only the account and
		// linked-identifier icons can become visible, under the conditions below.
		invoiceDateIcons.setImage(WARNING_IMAGE);
		invoiceDateIcons.setVisible(false);
		invoiceNumberIcons.setImage(WARNING_IMAGE);
		invoiceNumberIcons.setVisible(false);
		accountIcons.setImage(WARNING_IMAGE);

		// Warns when an editable record's account equals the account returned by
		// getAccountAutoInvoiceSupplier.
		if (isRecModified && ReverseInvoicesIntegrationUtils.getAccountAutoInvoiceSupplier().equals(accountText.getText())) {
			accountIcons.setVisible(true);
			accountIcons.setToolTipText(Messages.msgcontougualeaextracee);
		} else {
			accountIcons.setVisible(false);
			accountIcons.setToolTipText(null);
		}

		accountDescriptionIcons.setImage(WARNING_IMAGE);
		accountDescriptionIcons.setVisible(false);
		documentTypeIcons.setImage(WARNING_IMAGE);
		documentTypeIcons.setVisible(false);
		linkedInvoiceDateIcons.setImage(WARNING_IMAGE);
		linkedInvoiceDateIcons.setVisible(false);
		linkedInvoiceNumberIcons.setImage(WARNING_IMAGE);
		linkedInvoiceNumberIcons.setVisible(false);

		// Warns when the linked identifier is blank for an editable record without a generic error
		// whose isoCode is "IT". isoCode may still hold the previous record's value if
		// getIsoAndIsoCee found no row.
		if (!haveGenericError && isRecModified && isoCode.trim().equals("IT") && linkedInvoiceNumberText.getText().trim().equals("")) {
			linkedInvoiceNumberIcons.setVisible(true);
			linkedInvoiceNumberIcons.setToolTipText(Messages.msgidsdibiancoeisoit);
		} else {
			linkedInvoiceNumberIcons.setVisible(false);
			linkedInvoiceNumberIcons.setToolTipText(null);
		}

		setFieldsEnabled();
		setActionsEnabled();

	}

	/**
	 * Only the invoice date and document type become editable; number and account fields stay
	 * locked even then. The linked date and identifier unlock only when PROGFPE is zero, so a
	 * record with PROGFPE 5 keeps them read-only.
	 */
	private void setFieldsEnabled() {

		if (!haveGenericError && isRecModified) {
			if (isRecModified) {
				invoiceDateChooserCombo.setEnabled(true);
				invoiceNumberText.setEnabled(false);
				accountText.setEnabled(false);
				accountDescriptionText.setEnabled(false);
				documentTypeCombo.setEnabled(true);
				if (recView.getBigDecimal("PROGFPE").compareTo(BigDecimal.ZERO) == 0) {
					linkedInvoiceDateChooserCombo.setEnabled(true);
					linkedInvoiceNumberText.setEnabled(true);
				} else {
					linkedInvoiceDateChooserCombo.setEnabled(false);
					linkedInvoiceNumberText.setEnabled(false);
				}
			}
		} else {
			disableFields();
		}

	}

	private void disableFields() {

		invoiceDateChooserCombo.setEnabled(false);
		invoiceNumberText.setEnabled(false);
		accountText.setEnabled(false);
		accountDescriptionText.setEnabled(false);
		documentTypeCombo.setEnabled(false);
		linkedInvoiceDateChooserCombo.setEnabled(false);
		linkedInvoiceNumberText.setEnabled(false);

	}

	/**
	 * Passes the state computed by each action's isEnabled override to setEnabled, so the toolbar
	 * items follow the current record's flags.
	 */
	private void setActionsEnabled() {

		reload.setEnabled(reload.isEnabled());
		save.setEnabled(save.isEnabled());

	}

	@Override
	public void setFocus() {
	}

	/**
	 * Runs the query only when recView exists and has a non-zero PROGID; otherwise the defaults
	 * are used. Only the first row is read. Left-joined columns such as DSCOCP, DATACOLL and
	 * IDDOCOLL may be null and are replaced with "" or zero. Any failure, including one while
	 * reading a column, is rethrown as SQLException carrying the SQL text.
	 */
	private void dbToVideoExchange() throws Exception {

		if (recView != null && recView.get("PROGID") != null
				&& recView.getBigDecimal("PROGID").compareTo(BigDecimal.ZERO) != 0) {

			// FTPAF55F is joined to CGPCO00F on the account code for its description, and to
			// FTPAG55F on PROGID plus PROGFATT for the linked-document columns.
			final String selectSql = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(FTPAF55F)
					+ " AS FTPAF LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(CGPCO00F)
					+ " ON  FTPAF.CDCFFM = CONTCP LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName(FTPAG55F)
					+ " AS FTPAG ON FTPAF.PROGID = FTPAG.PROGID AND FTPAF.PROGFATT = FTPAG.PROGFATT"
					+ " WHERE FTPAF.PROGID = ?";

			int i = 0;
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectSql)) {

				ps.setBigDecimal(++i, new BigDecimal(recView.get("PROGID").toString()));

				try (ResultSet rs = ps.executeQuery()) {

					if (rs.next()) {

						originalValueMap.put(DATA_FATTURA, rs.getBigDecimal("DATAFATT").toString());

						originalValueMap.put(NUMERO_FATTURA, rs.getString("NUMEFATT").trim());

						originalValueMap.put(CONTO, rs.getString("CDCFFM").trim());

						originalValueMap.put(DESCRIZIONE_CONTO,
								Optional.ofNullable(rs.getString("DSCOCP")).orElse("").trim());

						// A blank TIPODOCU is stored as BLANK's value so that loadData's fromValue
						// lookup and the later comparison both use the same code.
						originalValueMap.put(TIPO_DOCUMENTO,
								rs.getString("TIPODOCU").trim().isEmpty()
										? DocumentTypeReverseChargeEnum.BLANK.getValue()
										: rs.getString("TIPODOCU").trim());

						originalValueMap.put(DATA_FATTURA_COLLEGATA,
								Optional.ofNullable(rs.getBigDecimal("DATACOLL")).orElse(BigDecimal.ZERO).toString());

						originalValueMap.put(NUMERO_FATTURA_COLLEGATA, Optional
								.ofNullable(StringUtils.rightTrim(rs.getString("IDDOCOLL"))).orElse(""));

					} else {
						setOriginalMapWithInitialValue();
					}

				}
			} catch (Exception e) {
				throw new SQLException("Problema in reperimento record " + e + ", causato da " + selectSql);
			}

			// Runs only for a real record, after the main query, so isConsistentDocumentType and
			// loadData's warning see this record's country.
			getIsoAndIsoCee();

		} else {

			setOriginalMapWithInitialValue();

		}

	}

	/**
	 * Writes the same seven keys videoToDbExchange produces, so isDirty can compare every field.
	 * With empty widgets and the BLANK type selected, the view reports no changes.
	 */
	private void setOriginalMapWithInitialValue() {

		originalValueMap.put(DATA_FATTURA, _DEFAULT_DATE);
		originalValueMap.put(NUMERO_FATTURA, "");
		originalValueMap.put(CONTO, "");
		originalValueMap.put(DESCRIZIONE_CONTO, "");
		originalValueMap.put(TIPO_DOCUMENTO, DocumentTypeReverseChargeEnum.BLANK.getValue());
		originalValueMap.put(DATA_FATTURA_COLLEGATA, _DEFAULT_DATE);
		originalValueMap.put(NUMERO_FATTURA_COLLEGATA, "");

	}

	/**
	 * Copies widget state into updatedValueMap in the same string forms the database load
	 * produces. Dates become yyyyMMdd digits or "0", and the document type is read back through
	 * fromIndex of the selected combo entry.
	 */
	private void videoToDbExchange() throws Exception {

		if (invoiceDateChooserCombo.getValue() != null) {
			updatedValueMap.put(DATA_FATTURA, iso8DateFormat.format(invoiceDateChooserCombo.getValue()));
		} else {
			updatedValueMap.put(DATA_FATTURA, _DEFAULT_DATE);
		}

		updatedValueMap.put(NUMERO_FATTURA, invoiceNumberText.getText().trim());

		updatedValueMap.put(CONTO, accountText.getText());

		updatedValueMap.put(DESCRIZIONE_CONTO, accountDescriptionText.getText());

		updatedValueMap.put(TIPO_DOCUMENTO, DocumentTypeReverseChargeEnum.fromIndex(documentTypeCombo.getSelectionIndex()).getValue());

		if (linkedInvoiceDateChooserCombo.getValue() != null) {
			updatedValueMap.put(DATA_FATTURA_COLLEGATA, iso8DateFormat.format(linkedInvoiceDateChooserCombo.getValue()));
		} else {
			updatedValueMap.put(DATA_FATTURA_COLLEGATA, _DEFAULT_DATE);
		}

		updatedValueMap.put(NUMERO_FATTURA_COLLEGATA, linkedInvoiceNumberText.getText());

	}

	/**
	 * Runs four statements in order. First it stamps CGIGA00F with time and user where PROGFTE
	 * equals the record's PROGID. Then it writes the date and type to FTPAF55F and the linked date
	 * and identifier to FTPAG55F. Finally it deletes the document-type error message rows from
	 * FTPAX55F. A failure stops the remaining steps, shows the save-error dialog and does not
	 * reach the caller.
	 */
	private void persist() {

		String sqlUpdate = "";
		int i = 0;

		try {

			sqlUpdate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGIGA00F) + " SET "
					+ "DATAORA = ?, "
					+ "UTENTE = ? "
					+ " WHERE PROGFTE"
					+ " = ?";
			i = 0;

			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sqlUpdate)) {

				// The current time is converted to the numeric form by
				// UIUtils.fromNotNullDateToBigDecimal before being bound.
				ps.setBigDecimal(++i, UIUtils.fromNotNullDateToBigDecimal(new Date()));
				ps.setString(++i, ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase());
				ps.setBigDecimal(++i, new BigDecimal(recView.get("PROGID").toString()));
				ps.execute();

			} catch (Exception e) {
				throw new SQLException( "Errore durante il salvataggio dei dati: " + e + ", causato da " + sqlUpdate);

			}

			sqlUpdate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(FTPAF55F) + " SET "
					+ "DATAFATT = ?, "
					+ " TIPODOCU = ?" + " WHERE PROGID = ?";
			i = 0;

			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sqlUpdate)) {

				// Values come from updatedValueMap, which isDirty filled just before; "0" becomes
				// a numeric zero date.
				ps.setBigDecimal(++i, new BigDecimal(updatedValueMap.get(DATA_FATTURA).toString()));
				ps.setString(++i, updatedValueMap.get(TIPO_DOCUMENTO));
				ps.setBigDecimal(++i, new BigDecimal(recView.get("PROGID").toString()));
				ps.execute();

			} catch (Exception e) {
				throw new SQLException( "Errore durante il salvataggio dei dati: " + e + ", causato da " + sqlUpdate);

			}

			sqlUpdate = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(FTPAG55F) + " SET "
					+ "DATACOLL = ?, "
					+ "IDDOCOLL = ?" + " WHERE PROGID = ?";
			i = 0;

			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sqlUpdate)) {

				ps.setBigDecimal(++i, new BigDecimal(updatedValueMap.get(DATA_FATTURA_COLLEGATA).toString()));
				ps.setString(++i, updatedValueMap.get(NUMERO_FATTURA_COLLEGATA));
				ps.setBigDecimal(++i, new BigDecimal(recView.get("PROGID").toString()));
				ps.execute();

			} catch (Exception e) {
				throw new SQLException( "Errore durante il salvataggio dei dati: " + e + ", causato da " + sqlUpdate);

			}

			// Removes only FTPAX55F rows for this PROGID whose TESTO equals the MSG_DOCUMENTTYPE
			// description, i.e. the document-type message this save may have resolved.
			sqlUpdate = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(FTPAX55F) + " WHERE "
					+ "PROGID = ? AND TESTO"
					+ "=?";

			i = 0;
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sqlUpdate)) {

				ps.setBigDecimal(++i, new BigDecimal(recView.get("PROGID").toString()));
				ps.setString(++i, ReverseInvoicesIntegrationErrorMsgEnum.MSG_DOCUMENTTYPE.getDescription());
				ps.execute();

			} catch (Exception e) {
				throw new SQLException( "Errore durante il salvataggio dei dati: " + e + ", causato da " + sqlUpdate);

			}

			// updateRowProgAnomalies is called only when checkRowZeroInErrorFile reports no row 0
			// for this PROGID.
			boolean isPresentRowZero = checkRowZeroInErrorFile(recView);

			if(!isPresentRowZero) {

				// senza riga 0 nel file errori aggiorna le righe anomalie
				ReverseInvoicesIntegrationUtils.updateRowProgAnomalies(new BigDecimal(recView.get("PROGID").toString()));

			}

		} catch (Exception e) {
			log.error(e.getMessage());
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(),
					Messages.erroreduranteilsalvataggiodeidati);
		}

	}

	/**
	 * Shows a dialog and returns false when the document type is inconsistent or the check throws.
	 * SaveAction, ReloadAction and promptToSaveOnClose call it before saving.
	 */
	private boolean checkData() {

		try {

			if (isConsistentDocumentType()) {

				return true;

			} else {

				MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(),
						Messages.msgerroretipodocumentoincongruente);
				return false;

			}

		} catch (Exception e) {
			log.error(e.getMessage());
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(),
					Messages.erroreduranteilsalvataggiodeidati);
			return false;

		}

	}

	/**
	 * TD99 is always accepted. When isoCode is "IT", only TD16 passes. Otherwise, if
	 * retrievingGalileoVersion matches V50, or isoCee is true, TD17, TD18, TD19 and TD28 pass. For
	 * any other case TD18 is also rejected. Example: isoCode "IT" with TD17 gives false; a non-IT
	 * country with isoCee false on another version and TD18 gives false.
	 */
	public boolean isConsistentDocumentType() throws Exception {

		String documentTypeSelection = DocumentTypeReverseChargeEnum.fromIndex(documentTypeCombo.getSelectionIndex()).getValue();

		if (!documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD99.getValue())) {

			if (isoCode.equals("IT")) {
				if (!documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD16.getValue())) {

					return false;

				}
			} else {

				if (ReverseInvoicesIntegrationUtils.retrievingGalileoVersion().toString().compareTo(AbstractInstaller.SmiVersion.V50.toString()) == 0) {

					if (!documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD17.getValue()) && !documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD18.getValue())
							&& !documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD19.getValue()) && !documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD28.getValue())) {
						return false;
					}

				} else {

					if (isoCee) {

						if (!documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD17.getValue()) && !documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD18.getValue())
								&& !documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD19.getValue())
								&& !documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD28.getValue())) {
							return false;
						}

					} else {

						if (!documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD17.getValue()) &&
								!documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD19.getValue())
								&& !documentTypeSelection.equals(DocumentTypeReverseChargeEnum.TD28.getValue())) {
							return false;
						}

					}
				}

			}

		}
		return true;

	}

	/**
	 * Joins rows of SMTAB00F with XTIPTB '01IO' to FTPAI55F on IDPAECED = XCODTB for this PROGID,
	 * reading only the first row. isoCee becomes true when the single character at offset 149 of
	 * XDATTB is "C". isoCode is the trimmed IDPAECED.
	 */
	public void getIsoAndIsoCee() throws Exception {

		String selectIsoCee =

			"SELECT XDATTB, IDPAECED" +
				" FROM "+ SqlLibrary.getInstance().getFileLibraryName(SMTAB00F) +
				" LEFT JOIN "+ SqlLibrary.getInstance().getFileLibraryName(FTPAI55F) +
				" ON IDPAECED = XCODTB "																									+
				" WHERE XTIPTB = '01IO' AND PROGID = ?";

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectIsoCee)) {

			ps.setBigDecimal(++i, new BigDecimal(recView.get("PROGID").toString()));

			try (ResultSet rs = ps.executeQuery()) {

				if (rs.next()) {
					// CEE
					isoCee = rs.getString("XDATTB").substring(149, 150).equals("C") ? true : false;
					// ISO
					isoCode = rs.getString("IDPAECED").trim();
				}

			}
		} catch (Exception e) {
			throw new Exception( "Errore in reperimento CEE, esecuzione: " + selectIsoCee + ", " + e);
		}
	}

	/**
	 * Counts FTPAX55F rows for the record's PROGID with PROGRIGA 0. Presence means a count of
	 * exactly 1, so a count of 2 also returns false.
	 */
	private boolean checkRowZeroInErrorFile(SimpleRecord rec) throws SQLException {

		boolean isPresent = false;
		String selectZeroRow = "";

		selectZeroRow = "SELECT COUNT(*) AS COUNT FROM " + SqlLibrary.getInstance().getFileLibraryName(FTPAX55F) + " WHERE "
				+ "PROGID = ? AND "
				+ "PROGRIGA = ?";

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectZeroRow);) {

			ps.setBigDecimal(++i, new BigDecimal(rec.get("PROGID").toString()));
			ps.setBigDecimal(++i, BigDecimal.ZERO);

			try (ResultSet rs = ps.executeQuery()) {

				if (rs.next()) {
					isPresent = rs.getInt("COUNT") == 1 ? true : false;
				}
			}
		} catch (SQLException e) {
			throw new SQLException( "Problema in reperimento record in FTPAX con progressivo riga 0: " + selectZeroRow + ", " + e);
		}

		return isPresent;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		persist();

	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public boolean isDirty() {

		try {
			videoToDbExchange();
		} catch (Exception e) {
			log.error(e.getMessage());
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(),
					Messages.erroreduranteilsalvataggiodeidati);
		}

		boolean isDirty = false;
		if (originalValueMap != null && updatedValueMap != null && !originalValueMap.isEmpty() && !updatedValueMap.isEmpty()) {
			String key;
			for (Map.Entry<String, String> dataValue : originalValueMap.entrySet()) {
				key = dataValue.getKey();
				if (updatedValueMap.containsKey(key) && !dataValue.getValue().equals(updatedValueMap.get(key))) {
					isDirty = true;
					break;
				}
			}
		}
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	/**
	 * A YES answer on invalid data shows the validation error, saves nothing and keeps the view
	 * open. With no changes, -1 is returned without a prompt.
	 */
	@Override
	public int promptToSaveOnClose() {
		if (isDirty()) {
			final MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage(Messages.ilcontenutoestatomodificato);
			switch (mb.open()) {
				case SWT.YES:
					// The workbench saves on YES.
					return checkData() ? ISaveablePart2.YES : ISaveablePart2.CANCEL;
				case SWT.NO:
					return ISaveablePart2.NO;
				case SWT.CANCEL:
					return ISaveablePart2.CANCEL;
			}
		}
		return -1;
	}

	/**
	 * Resize listener for the scrolled form. On each resize it computes the content's preferred
	 * height for the visible width and applies a minimum width.
	 */
	class DefaultFormControlAdapter extends ControlAdapter {

		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		@Override
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// When the content is taller than the viewport, the vertical bar's width is subtracted
			// as well as both borders. For example, width 900, bar 17 and border 1 give a width
			// hint of 900 − 17 − 2 = 881.
			if (initial.y > scSize.y) {
				// Vertical scroll bar is visible
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			} else {
				// Vertical scroll bar is not visible
				initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			}
			// Below the floor the content keeps minWidth, e.g. 700 in a 600-pixel viewport, so it
			// ends up wider than the view.
			if (initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			content.layout();
		}

	}

	/**
	 * Reacts to a form-refresh event by reloading the current recView. Pending edits are not
	 * saved; the user is only told they will be lost. The isDirty call here also rebuilds
	 * updatedValueMap.
	 */
	public void observerEvents(@Observes @Annotations.ReverseInvoicesIntegrationFormViewRefresh Annotations.ReverseInvoicesIntegrationFormViewRefreshEvent event) {

		if (isDirty()) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getTitle(),
					Messages.ilcontenutoestatomodificatolemodificheperseericaricatiidati);
		}
		try {
			loadData();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			setOriginalMapWithInitialValue();
		}

	}

	/**
	 * Chooses which of the two refresh events to fire from the static inGalileoView flag set by
	 * setValLoadData.
	 */
	private void refreshView() {
		if (inGalileoView) {
			Annotations.ReverseInvoicesIntegrationViewRefreshEvent refreshReverseInvoicesIntegrationView = new Annotations.ReverseInvoicesIntegrationViewRefreshEvent();
			event.fire(refreshReverseInvoicesIntegrationView);
		} else {
			Annotations.ReverseInvoicesIntegrationExtrDocNotInGalileoViewRefreshEvent refreshReverseInvoicesIntegrationExtrView = new Annotations.ReverseInvoicesIntegrationExtrDocNotInGalileoViewRefreshEvent();
			eventExtr.fire(refreshReverseInvoicesIntegrationExtrView);
		}
	}

}
