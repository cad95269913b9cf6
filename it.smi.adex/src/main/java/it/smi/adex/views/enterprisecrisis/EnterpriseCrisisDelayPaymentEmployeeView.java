/*
 * Edits one row of table CRDID00F, chosen by the static progAnl, holding two amounts, an index
 * derived from them and a required note. createPartControl binds the XWT widgets and calls
 * refresh, which runs loadData (getValueDb fills originalValueMap), sets which fields can be
 * edited, and fires a checklist refresh event. isDirty calls setUpdateValue, which reads the
 * widgets into updatedValueMap and recomputes the index as DBTRSCAD / AMMRTB × 100. It then
 * compares the two maps as strings. saveDb reads updatedValueMap, so every caller runs isDirty
 * first. It writes an UPDATE or an INSERT depending on exsistRecord and then refreshes.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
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

public class EnterpriseCrisisDelayPaymentEmployeeView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.EnterpriseCrisisDelayPaymentEmployee";
	private static final Logger log = Logger.getLogger(EnterpriseCrisisDelayPaymentEmployeeView.class);
	/**
	 * Fired at the end of every refresh so observers of the checklist refresh qualifier reload.
	 */
	private final Event<Annotations.EnterpriseCrisisCheckListRefreshEvent> event = new Event<>(Annotations.EnterpriseCrisisCheckListRefresh.class);
	/**
	 * The NO image marks an alert: an index above 50, or, when AMMRTB is zero, positive DBTRSCAD;
	 * the OK image is the initial and non-alert state.
	 */
	Image onAllertImg = Images.get("icons/NO.png");
	Image offAllertImg = Images.get("icons/OK.png");

	/**
	 * Both maps use the column names as keys and hold scale-2 strings, or "-" for the index when
	 * AMMRTB is zero; isDirty compares them with String.equals, so both sides must format values
	 * identically.
	 */
	private final Map<String, String> originalValueMap = new HashMap<String, String>();
	private final Map<String, String> updatedValueMap = new HashMap<String, String>();

	private final String CONCLUSA = "CS";
	private Action reload;
	private Action save;
	/**
	 * Static, so every instance of the view shares it; it keys the SELECT, the save and the
	 * analysis lookup, and stays zero until setValLoadData is called.
	 */
	private static BigDecimal progAnl = BigDecimal.ZERO;

	private FormattedText DBTRSCAD;
	private FormattedText AMMRTB;
	private Text IDXRTDPAG;
	private Text NOTA;
	private Label debiti;
	private Label ammontare;
	private Label index;
	private Label a;
	private Label b;
	private Label ab100;
	private Label ALLERT;
	private Group note;
	private Group normaGroup;

	private Label Norma1;
	private Label Norma2;
	private Label Norma3;
	private Label Norma4;
	private Label Norma5;

	/**
	 * These names serve as map keys, ResultSet column labels and SQL column names at the same
	 * time.
	 */
	private String CR_DBTRSCAD = "DBTRSCAD";
	private String CR_AMMRTB = "AMMRTB";
	private String CR_IDXRTDPAG = "IDXRTDPAG";
	private String CR_NOTA = "NOTA";

	/**
	 * Set by getValueDb; saveDb uses it to choose UPDATE when a row was found and INSERT
	 * otherwise.
	 */
	private Boolean exsistRecord = false;

	/**
	 * Filled in refresh when the function is enabled; an empty map, or STATOANL equal to CONCLUSA
	 * after trimming, locks the form.
	 */
	private Map<String, String> infoAnl = new HashMap<String, String>();

	public void createPartControl(Composite parent) {

		Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
				EnterpriseCrisisDelayPaymentEmployeeView.class);
		EventManager.registerObserver(this);
		// Keeps the scrolled content at least 1000 pixels wide, so narrower views scroll
		// horizontally.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(1000);
		Composite cmp = (Composite) XWT.findElementByName(viewCtrl,
				"layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(
				viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		scmp.addControlListener(defFormCtrlAdap);
		// The actions must exist before refresh at the end of this method, because refresh enables
		// or disables save.
		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		debiti = (Label) XWT.findElementByName(viewCtrl, "debitiscaduti");
		debiti.setText(Messages.debitiscaduti);
		a = (Label) XWT.findElementByName(viewCtrl, "a");
		a.setText(Messages.a);
		DBTRSCAD = new FormattedText((Text) XWT.findElementByName(viewCtrl,
				"DBTRSCAD"));
		DBTRSCAD.setFormatter(new BigDecimalFormatter(
				"##,###,###,###,###,###,##0.00"));

		ammontare = (Label) XWT.findElementByName(viewCtrl,
				"ammontareretribuzioni");
		ammontare.setText(Messages.ammontareretribuzioni);
		b = (Label) XWT.findElementByName(viewCtrl, "b");
		b.setText(Messages.b);
		AMMRTB = new FormattedText((Text) XWT.findElementByName(viewCtrl,
				"AMMRTB"));
		AMMRTB.setFormatter(new BigDecimalFormatter(
				"##,###,###,###,###,###,##0.00"));

		index = (Label) XWT.findElementByName(viewCtrl,
				"indiceritardopagamentidipendenti");
		index.setText(Messages.indiceritardopagamentidipendenti);
		ab100 = (Label) XWT.findElementByName(viewCtrl, "ab100");
		ab100.setText(Messages.c);
		// A plain Text rather than a FormattedText, because it shows either "-" or a formatted
		// percentage that setUpdateValue computes.
		IDXRTDPAG = (Text) XWT.findElementByName(viewCtrl, "IDXRTDPAG");

		ALLERT = (Label) XWT.findElementByName(viewCtrl, "ALLERT");
		ALLERT.setImage(offAllertImg);

		note = (Group) XWT.findElementByName(viewCtrl, "note");
		note.setText(Messages.notepagamentofornitori);
		NOTA = (Text) XWT.findElementByName(viewCtrl, "NOTA");
		NOTA.setTextLimit(500);

		normaGroup = (Group) XWT.findElementByName(viewCtrl, "normaGroup");
		normaGroup.setText(Messages.decretoleggecrisiimpresa);

		Norma1 = (Label) XWT.findElementByName(viewCtrl, "Norma1");
		Norma1.setText(Messages.normapagamento1);
		Norma2 = (Label) XWT.findElementByName(viewCtrl, "Norma2");
		Norma2.setText(Messages.normapagamentodipendenti);
		Norma3 = (Label) XWT.findElementByName(viewCtrl, "Norma3");
		Norma3.setText(Messages.normapagamentofornitori);
		Norma4 = (Label) XWT.findElementByName(viewCtrl, "Norma4");
		Norma4.setText(Messages.normapagamento2);
		Norma5 = (Label) XWT.findElementByName(viewCtrl, "Norma5");
		Norma5.setText(Messages.normapagamento3);

		// Read-only for the user; only loadData and setUpdateValue write its text.
		IDXRTDPAG.setEnabled(false);

		refresh();

	}

	/**
	 * Only changes the shared key; the data is reloaded by the next refresh, so callers set it
	 * before the view is built or before a refresh event.
	 */
	public static void setValLoadData(BigDecimal prog) {

		progAnl = prog;
	}

	@Override
	public void dispose() {
		// Stops the event manager from delivering refresh events to a disposed view.
		EventManager.removeObserver(this);
		super.dispose();
	}

	public void setFocus() {

	}

	/**
	 * Offers to save pending edits, then always refreshes, so a declined confirm discards the
	 * edits. A save rejected for an empty note is also overwritten by this reload.
	 */
	public void observerEvents(
			@Observes @Annotations.EnterpriseCrisisDelayPaymentEmployeeRefresh Annotations.EnterpriseCrisisDelayPaymentEmployeeRefreshEvent event) {

		if (isDirty()) {
			if (MessageDialog.openConfirm(
					Display.getCurrent().getActiveShell(), getTitle(),
					Messages.ilcontenutoestatomodificatoricarica)) {

				saveDb();
			}
		}
		refresh();

	};

	private void getValueDb() {

		// Only the first row returned is read; progAnl is concatenated into the SQL text through
		// BigDecimal.toString.
		String selectEmployee = "SELECT * FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CRDID00F")
				+ " WHERE PROGANL = " + progAnl;

		try (PreparedStatement ps = StatementFactory
				.newReadOnlyPreparedStatement(selectEmployee);
				ResultSet rs = ps.executeQuery();) {
			if (rs.next()) {
				exsistRecord = true;
				// Rounding to scale 2 makes the strings match setUpdateValue's output, e.g. 1234.5
				// becomes "1234.50".
				originalValueMap.put(
						CR_DBTRSCAD,
						rs.getBigDecimal(CR_DBTRSCAD)
								.setScale(2, RoundingMode.HALF_UP).toString());
				originalValueMap.put(
						CR_AMMRTB,
						rs.getBigDecimal(CR_AMMRTB)
								.setScale(2, RoundingMode.HALF_UP).toString());
				originalValueMap.put(
						CR_IDXRTDPAG,
						rs.getBigDecimal(CR_IDXRTDPAG)
								.setScale(2, RoundingMode.HALF_UP).toString());
				originalValueMap.put(CR_NOTA, rs.getString(CR_NOTA).trim());
			} else {
				// With no row, the originals become "0.00" and an empty note, and the next save
				// inserts.
				exsistRecord = false;
				originalValueMap.put(CR_DBTRSCAD, BigDecimal.ZERO
						.setScale(2, RoundingMode.HALF_UP).toString());
				originalValueMap.put(CR_AMMRTB, BigDecimal.ZERO
						.setScale(2, RoundingMode.HALF_UP).toString());
				originalValueMap.put(CR_IDXRTDPAG, BigDecimal.ZERO
						.setScale(2, RoundingMode.HALF_UP).toString());
				originalValueMap.put(CR_NOTA, "");
			}

		} catch (SQLException e) {
			// On failure the original map is cleared, so the form reads as unmodified and cannot
			// be saved until a load succeeds.
			log.error("Errore in reperimento informazioni dal file CRDID00F: "
					+ e + ", causato da " + selectEmployee);
			originalValueMap.clear();
			exsistRecord = false;
		}

	}

	/**
	 * Copies originalValueMap into the widgets and sets the alert; the AMMRTB block must run
	 * first, because it leaves the index text as "-" or "" for the check below.
	 */
	private void loadData() {
		getValueDb();

		if (originalValueMap.containsKey(CR_DBTRSCAD)) {
			DBTRSCAD.setValue(new BigDecimal(originalValueMap.get(CR_DBTRSCAD))
					.setScale(2, RoundingMode.HALF_UP));
		}
		if (originalValueMap.containsKey(CR_AMMRTB)) {
			AMMRTB.setValue(new BigDecimal(originalValueMap.get(CR_AMMRTB))
					.setScale(2, RoundingMode.HALF_UP));

			// A zero AMMRTB leaves the index undefined, shown as "-".
			if (new BigDecimal(originalValueMap.get(CR_AMMRTB))
					.compareTo(BigDecimal.ZERO) == 0)
				IDXRTDPAG.setText("-");
			else
				IDXRTDPAG.setText("");

		}

		// Grouping is forced to '.'; the decimal separator comes from the default locale.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setGroupingSeparator('.');
		DecimalFormat formatter = new DecimalFormat("###,##0.00", symbols);

		if (originalValueMap.containsKey(CR_IDXRTDPAG)) {
			// After a failed load the map is empty, so this block and the widget updates above are
			// skipped.
			if (!IDXRTDPAG.getText().toString().equals("-")) {

				IDXRTDPAG.setText(formatter.format(
						new BigDecimal(originalValueMap.get(CR_IDXRTDPAG))
								.setScale(2, RoundingMode.HALF_UP)).toString());

				// Strictly greater than 50: a stored 60.00 shows NO, while 50.00 shows OK.
				if (new BigDecimal(originalValueMap.get(CR_IDXRTDPAG))
						.compareTo(new BigDecimal(50)) > 0) {
					ALLERT.setVisible(true);
					ALLERT.setImage(onAllertImg);
				} else {
					ALLERT.setVisible(true);
					ALLERT.setImage(offAllertImg);

				}
				// The "%" exists only in the widget; the map keeps the plain number.
				IDXRTDPAG.setText(IDXRTDPAG.getText().toString() + "%");
			} else {

				// With AMMRTB at zero, the alert shows when DBTRSCAD is positive.
				if ((new BigDecimal(originalValueMap.get(CR_DBTRSCAD)
								.toString()).compareTo(BigDecimal.ZERO) > 0 && new BigDecimal(
								originalValueMap.get(CR_AMMRTB).toString())
								.compareTo(BigDecimal.ZERO) == 0)) {
					ALLERT.setVisible(true);
					ALLERT.setImage(onAllertImg);

				} else {
					ALLERT.setVisible(true);
					ALLERT.setImage(offAllertImg);

				}
				// Matches the "-" that setUpdateValue stores when AMMRTB is zero; without it, the
				// form would read as dirty right after loading.
				originalValueMap.put(CR_IDXRTDPAG, "-");
			}

		}

		if (originalValueMap.containsKey(CR_NOTA)) {
			NOTA.setText(originalValueMap.get(CR_NOTA).trim());

		}

		// Without a stored row, no alert is shown at all.
		if (!exsistRecord) {
			ALLERT.setVisible(false);
		}

	}

	/**
	 * Has a side effect: it rewrites the index widget each time isDirty runs. The index is
	 * computed as DBTRSCAD / AMMRTB to 4 decimals, times 100, at scale 2. Example: 300 / 1200 =
	 * 0.2500, then 25.0000, then "25.00".
	 */
	private void setUpdateValue() {

		updatedValueMap.put(
				CR_DBTRSCAD,
				EnterpriseCrisisUtils.amountOf(DBTRSCAD).setScale(2,
						RoundingMode.HALF_UP).toString());
		updatedValueMap.put(
				CR_AMMRTB,
				EnterpriseCrisisUtils.amountOf(AMMRTB).setScale(2,
						RoundingMode.HALF_UP).toString());

		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setGroupingSeparator('.');
		DecimalFormat formatter = new DecimalFormat("###,##0.00", symbols);

		if (EnterpriseCrisisUtils.amountOf(AMMRTB)
				.compareTo(BigDecimal.ZERO) != 0) {
			try {

				IDXRTDPAG.setText(EnterpriseCrisisUtils.amountOf(DBTRSCAD)
						.divide(EnterpriseCrisisUtils.amountOf(AMMRTB), 4,
								RoundingMode.HALF_UP)
						.multiply(new BigDecimal(100))
						.setScale(2, RoundingMode.HALF_UP).toString());
			} catch (Exception e) {
				log.error("Errore in calcolo indice ritardo pagamento dipendenti");
				IDXRTDPAG.setText(BigDecimal.ZERO.setScale(2,
						RoundingMode.HALF_UP).toString());
			}
		} else {
			IDXRTDPAG.setText("-");
		}

		// Parses the plain toString value set just above, not formatted text. The map receives
		// "25.00", and the widget is then reformatted with grouping and "%".
		if (!IDXRTDPAG.getText().toString().equals("-")) {
			updatedValueMap.put(
					CR_IDXRTDPAG,
					new BigDecimal(IDXRTDPAG.getText().toString()).setScale(2,
							RoundingMode.HALF_UP).toString());

			IDXRTDPAG.setText(formatter.format(
					new BigDecimal(IDXRTDPAG.getText().toString()).setScale(2,
							RoundingMode.HALF_UP)).toString() + "%");
		} else {
			updatedValueMap.put(CR_IDXRTDPAG, IDXRTDPAG.getText().toString());
		}

		// Trimmed both here and in getValueDb, so whitespace at either end never marks the form
		// dirty.
		updatedValueMap.put(CR_NOTA, NOTA.getText().trim());

	}

	/**
	 * Reloads the data, then decides editability. When the function is disabled, an information
	 * dialog appears and the amounts, note and save are disabled. Otherwise they are enabled,
	 * unless the analysis info is empty or its state is CONCLUSA. Reload stays available in every
	 * case.
	 */
	private void refresh() {
		loadData();
		if (EnterpriseCrisisUtils.isFunctionDisabled()) {
			MessageDialog
					.openInformation(
							Display.getCurrent().getActiveShell(),
							Messages.ritardopagamentodipendenti,
							Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
			DBTRSCAD.getControl().setEnabled(false);
			AMMRTB.getControl().setEnabled(false);
			save.setEnabled(false);
			NOTA.setEnabled(false);
		} else {
			infoAnl = EnterpriseCrisisUtils.getInfoAnalisys(progAnl);
			DBTRSCAD.getControl().setEnabled(true);
			AMMRTB.getControl().setEnabled(true);
			save.setEnabled(true);
			NOTA.setEnabled(true);
			if (!infoAnl.isEmpty()) {
				if (infoAnl.get("STATOANL").trim().equals(CONCLUSA)) {
					DBTRSCAD.getControl().setEnabled(false);
					AMMRTB.getControl().setEnabled(false);
					save.setEnabled(false);
					NOTA.setEnabled(false);
				}
			} else {
				DBTRSCAD.getControl().setEnabled(false);
				AMMRTB.getControl().setEnabled(false);
				save.setEnabled(false);
				NOTA.setEnabled(false);
			}
		}
		// Points the checklist at the current progAnl before the event asks it to reload.
		EnterpriseCrisisChecklistView.setFilter(progAnl, false);
		Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
		event.fire(refreshEvent);
	}

	private class ReloadAction extends Action {
		public ReloadAction() {
			super();
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText(Messages.ricarica);
		}

		public void run() {
			// Confirming saves, and a successful save reloads; a rejected save keeps the edits.
			// Declining the confirm reloads from the database and discards the edits.
			if (isDirty()) {
				if (MessageDialog.openConfirm(Display.getCurrent()
						.getActiveShell(), getTitle(),
						Messages.ilcontenutoestatomodificatoricarica)) {
					saveDb();
				} else
					refresh();
			} else {
				refresh();
			}
		}
	}

	/**
	 * Saves only when isDirty reports changes; that call also refreshes updatedValueMap, which
	 * saveDb reads.
	 */
	private class SaveAction extends Action {
		public SaveAction() {
			super();
			setId("save");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
			setToolTipText(Messages.salva);
		}

		public void run() {
			if (isDirty()) {
				saveDb();
			}
		}
	}

	/**
	 * Sizes the scrolled content to the viewport width, never below minWidth. Example: an
	 * 800-pixel viewport gets 1000-pixel content and a horizontal scrollbar.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;

		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}

		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite) e.widget;
			Composite content = (Composite) sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);

			// The height at natural size decides whether a vertical scrollbar will take width from
			// the viewport.
			if (initial.y > scSize.y) {
				initial = content.computeSize(scSize.x
						- sc.getVerticalBar().getSize().x
						- sc.getBorderWidth() * 2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth()
						* 2, SWT.DEFAULT);
			}

			if (initial.x < minWidth)
				initial.x = minWidth;

			content.setSize(initial);
			content.layout();
		}
	}

	/**
	 * Both statements bind parameters in the same order: the three values, user, timestamp, note,
	 * then PROGANL. That is last in the INSERT column list and in the UPDATE's WHERE, so one
	 * binding sequence serves both.
	 */
	private void saveDb() {

		String insertQuery = "INSERT INTO "
				+ SqlLibrary.getInstance().getFileLibraryName("CRDID00F")
				+ "(" + CR_DBTRSCAD + "," + CR_AMMRTB + "," + CR_IDXRTDPAG
				+ "," + "UTENMAN" + "," + "DTORAMAN" + "," + CR_NOTA + ","
				+ " PROGANL" + ") VALUES(?,?,?,?,?,?,?)";

		String updateQuery = "UPDATE "
				+ SqlLibrary.getInstance().getFileLibraryName("CRDID00F")
				+ " SET " + CR_DBTRSCAD + " = ?, " + CR_AMMRTB + " = ?, "
				+ CR_IDXRTDPAG + " = ?, " + "UTENMAN = ?, " + "DTORAMAN  = ?, "
				+ CR_NOTA + " = ? " + " WHERE PROGANL = ? ";

		int p = 0;

		// Stored uppercased in UTENMAN.
		String currentUser = ConnectionFactory.getInstance()
				.getDefaultConnection().getCurrentUser().toUpperCase();

		// timestamp corrente nel formato numerico yyyyMMddHHmmss
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// Formatting then parsing yields the current time, which formatter turns into a 14-digit
		// number from year to seconds. A ParseException stores zero.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
		Date date;
		BigDecimal dt = BigDecimal.ZERO;

		try {
			date = df.parse(df.format(new Date()));

			dt = new BigDecimal(formatter.format(date));
		} catch (ParseException e) {

			dt = BigDecimal.ZERO;
		}

		// The statement is prepared before the note check, and is closed by try-with-resources
		// even when nothing runs.
		try (PreparedStatement ps = StatementFactory
				.newPreparedStatement(exsistRecord ? updateQuery : insertQuery);) {

			// An empty note blocks the write and skips the refresh, so the edits stay and the form
			// remains dirty.
			if (updatedValueMap.get(CR_NOTA).toString().trim().isEmpty()) {
				MessageDialog.open(MessageDialog.ERROR, Display.getCurrent()
						.getActiveShell(), getTitle(),
						Messages.msgnoteobbligatorie, 0);
			} else {
				ps.setBigDecimal(++p,
						new BigDecimal(updatedValueMap.get(CR_DBTRSCAD)));
				ps.setBigDecimal(++p,
						new BigDecimal(updatedValueMap.get(CR_AMMRTB)));

				// "-" (AMMRTB zero) is stored as a zero index.
				if (updatedValueMap.get(CR_IDXRTDPAG).toString().equals("-")) {
					ps.setBigDecimal(++p, BigDecimal.ZERO);
				} else {

					ps.setBigDecimal(++p,
							new BigDecimal(updatedValueMap.get(CR_IDXRTDPAG)));

				}

				ps.setString(++p, currentUser);
				ps.setBigDecimal(++p, dt);

				ps.setString(++p, updatedValueMap.get(CR_NOTA).trim());
				ps.setBigDecimal(++p, progAnl);

				ps.execute();
				// Reloading after a successful write resets originalValueMap and sets
				// exsistRecord, so the next save updates the row.
				refresh();
			}

		} catch (SQLException e) {
			// On SQL failure the edits stay in the widgets and the error text is shown to the
			// user.
			log.error("Errore in salvataggio dati da form ritardo pagamenti dipendenti "
					+ e.getMessage());
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					getTitle(), e.getMessage());
		}

	}

	/**
	 * Left empty; saving goes through the toolbar actions, the refresh event and
	 * promptToSaveOnClose.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public boolean isDirty() {
		// Recomputes updatedValueMap from the widgets before comparing. Only keys present in both
		// maps are compared, so an empty originalValueMap after a failed load always yields false.
		setUpdateValue();

		boolean isDirty = false;

		if (originalValueMap == null)
			return false;

		for (Map.Entry<String, String> dataValue : originalValueMap.entrySet()) {

			String key = dataValue.getKey();

			if (updatedValueMap == null || !updatedValueMap.containsKey(key))
				continue;

			if (dataValue.getValue() != null) {
				if (!dataValue.getValue().equals(updatedValueMap.get(key))) {
					isDirty = true;
					break;
				}
			} else if (updatedValueMap.get(key) != null) {
				isDirty = true;
				break;
			}
		}
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Makes the workbench call promptToSaveOnClose when the view closes.
		return true;
	}

	@Override
	public int promptToSaveOnClose() {

		// A confirm saves and returns YES, or CANCEL when nothing was stored; a cancel returns
		// NO, and DEFAULT is returned when nothing changed.
		if (isDirty()) {

			if (MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
					getTitle(), Messages.ilcontenutoestatomodificatoricarica)) {
				saveDb();
				// After a successful save, refresh reloads the originals from the widgets' values,
				// so the second isDirty is false; a rejected save leaves it true.
				return isDirty() ? ISaveablePart2.CANCEL : ISaveablePart2.YES;
			} else {
				return ISaveablePart2.NO;
			}

		} else {
			return ISaveablePart2.DEFAULT;
		}

	}

}
