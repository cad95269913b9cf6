/*
 * Shows and edits one CRDIE00F row for the analysis chosen through the static progressive number:
 * two amounts, a percentage derived from them and a required note. On open and on each refresh it
 * reads the row into originalValueMap, fills the widgets and sets a warning image. It then enables
 * or locks editing by license and analysis status, filters the checklist view and fires a refresh
 * event. setUpdateValue reads edits back into updatedValueMap, and isDirty calls it on every
 * check, so each dirty check also recomputes the shown percentage. Saving inserts or updates the
 * row, depending on whether a record was found, and then refreshes.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.event.Event;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class EnterpriseCrisisExhibitsView extends ViewPart implements ISaveablePart2 {

    public static final String ID = "it.smi.adex.v.EnterpriseCrisisExhibits"; //$NON-NLS-1$
    private static final Logger log = Logger.getLogger(EnterpriseCrisisExhibitsView.class);
    /**
     * Fired at the end of every refresh, carrying a new CheckListRefreshEvent, after the checklist
     * filter has been set to the current progressive.
     */
    private final Event<Annotations.EnterpriseCrisisCheckListRefreshEvent> event = new Event<Annotations.EnterpriseCrisisCheckListRefreshEvent>(
            Annotations.EnterpriseCrisisCheckListRefresh.class);

    private Image onAllertImg = Images.get("icons/NO.png");
    private Image offAllertImg = Images.get("icons/OK.png");

    /**
     * Values as last loaded, keyed by column name; isDirty compares them with updatedValueMap, so
     * the same key must hold the same type and scale in both maps (12.5 and 12.50 are not equal
     * under BigDecimal.equals).
     */
    private final Map<String, Object> originalValueMap = new HashMap<String, Object>();
    private final Map<String, Object> updatedValueMap = new HashMap<String, Object>();

    // Stati dell'analisi
    private final String CONCLUSA = "CS";
    // Campi tab CRDIE00F
    private final String CR_ESPCONBAN = "ESPCONBAN";
    private final String CR_TOTESP = "TOTESP";
    private final String CR_PERESPSCA = "PERESPSCA";
    private final String CR_UTENTE = "UTENMAN";
    private final String CR_DATAORA = "DTORAMAN";
    private final String CR_NOTA = "NOTA";
    private final String CR_PROGANL = "PROGANL";

    private Action reload;
    private Action save;
    /**
     * Static, so every instance of the view shares one analysis number; it is read on each load,
     * save and refresh, and it starts at zero.
     */
    private static BigDecimal progAnl = BigDecimal.ZERO;

    // Formatted Text
    private FormattedText ESPCONBAN;
    private FormattedText TOTESP;
    private Text PERESPSCA;
    private Text NOTA;
    private Label ALLERT;

    /**
     * Set by getValueDb and used by saveDb to choose UPDATE over INSERT, and by loadData to hide
     * the alert when no row exists.
     */
    private Boolean exsistRecord = false;
    private Map<String, String> infoAnl = new HashMap<String, String>();

    @Override
    public void createPartControl(Composite parent) {
        Control viewCtrl = UIUtils.createWidgetFromXWT(parent, EnterpriseCrisisExhibitsView.class, Messages.class);
        EventManager.registerObserver(this);
        // Keeps the scrolled content at least 1000 pixels wide, so narrower views scroll
        // horizontally instead of squeezing the form.
        ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(1000);
        Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
        ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
        scmp.setContent(cmp);
        scmp.addControlListener(defFormCtrlAdap);

        // action ricarica
		reload = new ReloadAction();
		// Both actions are created before refresh runs at the end of this method, because refresh
		// enables or disables save.
		getViewSite().getActionBars().getToolBarManager().add(reload);

        // action salva
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

        // campi datati
        ESPCONBAN = new FormattedText((Text) XWT.findElementByName(viewCtrl, "ESPCONBAN"));
        // The pattern shows two fixed decimals with grouping; getValueDb scales stored amounts to
        // 2 for the same reason.
        ESPCONBAN.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
        TOTESP = new FormattedText((Text) XWT.findElementByName(viewCtrl, "TOTESP"));
        TOTESP.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
        // campi non datati
        PERESPSCA = (Text) XWT.findElementByName(viewCtrl, "PERESPSCA");
        NOTA = (Text) XWT.findElementByName(viewCtrl, "NOTA");

        ALLERT = (Label) XWT.findElementByName(viewCtrl, "ALLERT");
        ALLERT.setImage(offAllertImg);
        // campi non editabili
        PERESPSCA.setEnabled(false);

        refresh();
    }

    /**
     * Only changes which row the next load or save uses; the view does not reload until refresh is
     * called.
     */
    public static void setValLoadData(BigDecimal prog) {
        progAnl = prog;
    }

    // ReloadAction click
    private class ReloadAction extends Action {
        public ReloadAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText(Messages.ricarica);
		}

        @Override
		public void run() {
			// Confirming saves, and a successful save reloads; a rejected save keeps the edits.
			// Declining reloads and discards the edits.
			if (isDirty()) {
				if (MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
						getTitle(), Messages.ilcontenutoestatomodificatoricarica)) {
					saveDb();
				}
				else
					refresh();
			}
			else
                refresh();
		}
    }

    // SaveAction click
    private class SaveAction extends Action {
        public SaveAction() {
			setId("save");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
			setToolTipText(Messages.salva);
		}

        @Override
		public void run() {
			// isDirty also recomputes the percentage from the current amounts, so the data written
			// by saveDb is always current.
			if (isDirty())
				saveDb();
        }
    }

    // Recupero informazioni da file CRDIE00F
    private void getValueDb() {
        // The progressive is joined into the SQL through BigDecimal.toString, and at most the
        // first matching row is read.
        String selectEmployee = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIE00F") + " WHERE " + CR_PROGANL
                + " = " + progAnl;
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectEmployee);
				ResultSet rs = ps.executeQuery();) {
            // valorizzo Mappa se esiste il record
            if (rs.next()) {
                exsistRecord = true;
                // Every value is stored with scale 2 so it matches the scale setUpdateValue
                // produces; PERESPSCA is kept as a String, because the updated map holds it as
                // text too.
                originalValueMap.put(CR_ESPCONBAN, rs.getBigDecimal(CR_ESPCONBAN).setScale(2, RoundingMode.HALF_UP));
                originalValueMap.put(CR_TOTESP, rs.getBigDecimal(CR_TOTESP).setScale(2, RoundingMode.HALF_UP));
                originalValueMap.put(CR_PERESPSCA, rs.getBigDecimal(CR_PERESPSCA).setScale(2, RoundingMode.HALF_UP).toString());
                originalValueMap.put(CR_NOTA, rs.getString(CR_NOTA).trim());
            } else {
                exsistRecord = false;
                // With no row the form starts at 0.00 for both amounts and an empty note; saving
                // it later performs an INSERT.
                originalValueMap.put(CR_ESPCONBAN, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
                originalValueMap.put(CR_TOTESP, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
                originalValueMap.put(CR_PERESPSCA, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString());
                originalValueMap.put(CR_NOTA, "");
            }
        } catch (SQLException e) {
            // On failure the original map is cleared, so the form reads as unmodified and cannot
            // be saved until a load succeeds.
            log.error("Errore in reperimento informazioni dal file CRDIE00F: " + e + ", causato da " + selectEmployee);
            originalValueMap.clear();
            exsistRecord = false;
        }
    }

    // Caricamento dati sui campi della form
    private void loadData() {
        // Recupero informazioni dal DB
        getValueDb();

        // Ricostruisco il/i campi datati da Mappa
        if (originalValueMap.containsKey(CR_ESPCONBAN))
			ESPCONBAN
					.setValue(new BigDecimal(originalValueMap.get(CR_ESPCONBAN).toString()).setScale(2, RoundingMode.HALF_UP));

		// compareTo ignores scale, so a stored 0.00 counts as zero, and the "-" written into the
		// text box marks a percentage with no defined value.
		if (originalValueMap.containsKey(CR_TOTESP)) {
            TOTESP.setValue(new BigDecimal(originalValueMap.get(CR_TOTESP).toString()).setScale(2, RoundingMode.HALF_UP));
            if (new BigDecimal(originalValueMap.get(CR_TOTESP).toString()).compareTo(BigDecimal.ZERO) == 0)
				PERESPSCA.setText("-");
			else
                PERESPSCA.setText("");
        }
        // Formattatore per separatore di gruppi di triple
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        // Grouping is forced to a dot, while the decimal separator still comes from the default
        // locale.
        symbols.setGroupingSeparator('.');
        DecimalFormat formatter = new DecimalFormat("###,##0.00", symbols);

        if (originalValueMap.containsKey(CR_PERESPSCA)) {
            if (!PERESPSCA.getText().toString().equals("-")) {
                PERESPSCA.setText(
						formatter.format(new BigDecimal(originalValueMap.get(CR_PERESPSCA).toString()).setScale(2, RoundingMode.HALF_UP))
								.toString());
                // The alert turns on at 5.00 or more and stays off below it, so 4.99 shows
                // offAllertImg; the check parses the map value, not the formatted text.
                if (new BigDecimal(originalValueMap.get(CR_PERESPSCA).toString()).compareTo(new BigDecimal(5)) >= 0) {
                    // Prendo il file con NO sovrapposto
                    ALLERT.setVisible(true);
                    ALLERT.setImage(onAllertImg);
                } else {
                    // Prendo il file verde con V
                    ALLERT.setVisible(true);
                    ALLERT.setImage(offAllertImg);
                }
                // The "%" is added only after the number is formatted, so the text box never holds
                // a bare number here.
                PERESPSCA.setText(PERESPSCA.getText().toString() + "%");
            } else {
                // When TOTESP is zero, a positive ESPCONBAN still raises the alert, since exposure
                // exists against no total.
                if (new BigDecimal(originalValueMap.get(CR_ESPCONBAN).toString()).compareTo(BigDecimal.ZERO) > 0
						&& new BigDecimal(originalValueMap.get(CR_TOTESP).toString()).compareTo(BigDecimal.ZERO) == 0) {
                    // Prendo il file con NO sovrapposto
                    ALLERT.setVisible(true);
                    ALLERT.setImage(onAllertImg);
                } else {
                    // Prendo il file verde con V
                    ALLERT.setVisible(true);
                    ALLERT.setImage(offAllertImg);
                }
                // Stores "-" so the original value matches the "-" that setUpdateValue writes for
                // a zero total; otherwise isDirty would report a change right after loading.
                originalValueMap.put(CR_PERESPSCA, "-");
            }
        }

        if (originalValueMap.containsKey(CR_NOTA))
			NOTA.setText(originalValueMap.get(CR_NOTA).toString().trim());

		// Nasconde allert se non ho record
        if (!exsistRecord) {
            // Without a row the alert is hidden whatever branch set it above.
            ALLERT.setVisible(false);
        }
    }

    // Prepara la form per la visualizzazione dei dati
    private void refresh() {
        loadData();
        // The license check wins over the analysis state: when functions are disabled the status
        // is not read and infoAnl keeps its previous value.
        if (EnterpriseCrisisUtils.isFunctionDisabled()) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.esposizioni,
					Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
			ESPCONBAN.getControl().setEnabled(false);
			TOTESP.getControl().setEnabled(false);
			save.setEnabled(false);
			NOTA.setEnabled(false);
        } else {
            ESPCONBAN.getControl().setEnabled(true);
            TOTESP.getControl().setEnabled(true);
            save.setEnabled(true);
            NOTA.setEnabled(true);
            // Recupero informazioni generali sull'analisi corrente
            infoAnl = EnterpriseCrisisUtils.getInfoAnalisys(progAnl);
            if (!infoAnl.isEmpty()) {
				// A concluded analysis is read-only; an empty info map also locks the form, so
				// editing needs a known analysis in a state other than "CS".
				if (infoAnl.get("STATOANL").trim().equals(CONCLUSA)) {
					ESPCONBAN.getControl().setEnabled(false);
					TOTESP.getControl().setEnabled(false);
					save.setEnabled(false);
					NOTA.setEnabled(false);
                }
            } else {
				ESPCONBAN.getControl().setEnabled(false);
				TOTESP.getControl().setEnabled(false);
				save.setEnabled(false);
				NOTA.setEnabled(false);
            }
        }

        // Setto il filtro sulla progressivo
		EnterpriseCrisisChecklistView.setFilter(progAnl, false);
        Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
        event.fire(refreshEvent);

    }

    // Lettura dei valori inseriti dall'utente e ricalcolo della percentuale
    private void setUpdateValue() {

        // Amounts are scaled to 2 so equals against originalValueMap depends only on the value and
        // not on how many decimals were typed.
        updatedValueMap.put(CR_ESPCONBAN, EnterpriseCrisisUtils.amountOf(ESPCONBAN).setScale(2, RoundingMode.HALF_UP));
        updatedValueMap.put(CR_TOTESP, EnterpriseCrisisUtils.amountOf(TOTESP).setScale(2, RoundingMode.HALF_UP));

        // Formattatore per separatore di gruppi di triple
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setGroupingSeparator('.');
        DecimalFormat formatter = new DecimalFormat("###,##0.00", symbols);

        if (EnterpriseCrisisUtils.amountOf(TOTESP).compareTo(BigDecimal.ZERO) != 0) {
            try {
                // Worked example: 1234.56 / 10000.00 is 0.123456, rounded at scale 4 to 0.1235,
                // times 100 gives 12.3500, and scale 2 gives 12.35.
                PERESPSCA.setText(EnterpriseCrisisUtils.amountOf(ESPCONBAN)
						.divide(EnterpriseCrisisUtils.amountOf(TOTESP), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100))
						.setScale(2, RoundingMode.HALF_UP).toString());
            } catch (Exception e) {
                log.error("Errore in calcolo percentuale esposizioni scadute" + e.getMessage(), e);
                // Any failure in the division leaves a percentage of 0.00 rather than stopping the
                // dirty check.
                PERESPSCA.setText(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString());
            }
        } else {
            PERESPSCA.setText("-");
        }

        if (!PERESPSCA.getText().toString().equals("-")) {
            // The plain "12.35" form is parsed and stored before the text is replaced by its
            // formatted version with "%", since the formatted text would not parse back.
            updatedValueMap.put(CR_PERESPSCA, new BigDecimal(PERESPSCA.getText().toString()).setScale(2, RoundingMode.HALF_UP).toString());
            PERESPSCA.setText(formatter.format(new BigDecimal(PERESPSCA.getText().toString()).setScale(2, RoundingMode.HALF_UP)) + "%");
        } else
			updatedValueMap.put(CR_PERESPSCA, PERESPSCA.getText().toString());

		updatedValueMap.put(CR_NOTA, NOTA.getText().trim());
    }

    // Salvataggio dei dati su DB
    private void saveDb() {
        String insertQuery = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CRDIE00F") + "(" +
                CR_ESPCONBAN + "," +
                CR_TOTESP + "," +
                CR_PERESPSCA + "," +
                CR_NOTA + "," +
                CR_UTENTE + "," +
                CR_DATAORA + "," +
                CR_PROGANL +
                ") VALUES(?,?,?,?,?,?,?)";
        String updateQuery = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CRDIE00F") + " SET " +
                CR_ESPCONBAN + " = ?, " +
                CR_TOTESP + " = ?, " +
                CR_PERESPSCA + " = ?, " +
                CR_NOTA + " = ?, " +
                CR_UTENTE + " = ?, " +
                CR_DATAORA + " = ? " +
                " WHERE " + CR_PROGANL + " = ? ";
        // Both statements take the same seven values in the same order, with PROGANL last (in
        // UPDATE it feeds the WHERE clause), so one sequence of ++i bindings serves either query.
        int i = 0;
        String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // The timestamp is stored as a 14-digit number, year through seconds, formed from the
        // current local time.
        BigDecimal date = new BigDecimal(formatter.format(new Date()));

        try (PreparedStatement ps = StatementFactory.newPreparedStatement(exsistRecord ? updateQuery : insertQuery);) {
            // A blank note, or a zero total with a positive exposure, shows an error and skips
            // both the write and the refresh, so the edits remain and the view stays dirty.
            if (updatedValueMap.get(CR_NOTA).toString().trim().isEmpty()) {
                MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), getTitle(), Messages.msgnoteobbligatorie,
						SWT.NONE);
            } else if (updatedValueMap.get(CR_TOTESP).toString().compareTo(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString()) == 0
							&& updatedValueMap.get(CR_ESPCONBAN).toString()
									.compareTo(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString()) > 0) {
                MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), getTitle(),
						Messages.msgdenominatoremaggiorenumeratore, SWT.NONE);
            } else {
                ps.setBigDecimal(++i, new BigDecimal(updatedValueMap.get(CR_ESPCONBAN).toString()));
                ps.setBigDecimal(++i, new BigDecimal(updatedValueMap.get(CR_TOTESP).toString()));
                if (updatedValueMap.get(CR_PERESPSCA).toString().equals("-"))
					ps.setBigDecimal(++i, BigDecimal.ZERO);
				else
                    ps.setBigDecimal(++i, new BigDecimal(updatedValueMap.get(CR_PERESPSCA).toString()));
                ps.setString(++i, updatedValueMap.get(CR_NOTA).toString().trim());
                ps.setString(++i, currentUser);
                ps.setBigDecimal(++i, date);
                ps.setBigDecimal(++i, progAnl);

                ps.execute();
                // Reloading after the write makes originalValueMap equal to the saved values,
                // which is what lets promptToSaveOnClose see a clean view and return YES.
                refresh();
            }

        } catch (SQLException e) {
            log.error("Errore in salvataggio dati da form esposizioni " + e.getMessage(), e);
            // On a database error the edits are kept and no refresh happens.
            MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), e.getMessage());
        }

    }

    static class DefaultFormControlAdapter extends ControlAdapter {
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
            // When the content is taller than the viewport a vertical bar appears, so its width is
            // taken from the available width before the height is computed for that width.
            if (initial.y > scSize.y)
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth() * 2, SWT.DEFAULT);
			else
                initial = content.computeSize(scSize.x - sc.getBorderWidth() * 2, SWT.DEFAULT);
            // Example: in a viewport 800 pixels wide the content is still set to 1000 wide, and
            // the horizontal bar scrolls the extra.
            if (initial.x < minWidth)
				initial.x = minWidth;
            content.setSize(initial);
            content.layout();
        }
    }

    /**
     * Saving does not go through the workbench save; the actions and promptToSaveOnClose call
     * saveDb directly.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
    }

	@Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        // This refreshes updatedValueMap and the percentage text on every call, including calls
        // made by the workbench.
        setUpdateValue();
        boolean isDirty = false;
        if (originalValueMap == null)
			return false;
		// Only keys present in the loaded map are checked, and the loop stops at the first
		// difference; if loading failed and the map was cleared, this returns false.
		Iterator<Map.Entry<String, Object>> it = originalValueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> dataValue = it.next();
            String key = dataValue.getKey();
            if (updatedValueMap != null && updatedValueMap.containsKey(key)) {
                if (dataValue.getValue() != null) {
                    if (!dataValue.getValue().equals(updatedValueMap.get(key))) {
                        isDirty = true;
                        break;
                    }
                } else {
                    if (updatedValueMap.get(key) != null) {
                        isDirty = true;
                        break;
                    }
                }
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
        // Returning true makes the workbench call promptToSaveOnClose when the view closes.
        return true;
    }

    @Override
    public void dispose() {
        // Undoes the registration made in createPartControl.
        EventManager.removeObserver(this);
        super.dispose();
    }

    @Override
    public int promptToSaveOnClose() {
    	if (isDirty()) {
    		if (MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
    				getTitle(), Messages.ilcontenutoestatomodificatoricarica))
    			{
					saveDb();
					// After a save that was rejected or failed the view is still dirty, so close
					// is cancelled and the edits are kept; a successful save has already refreshed
					// the view, so the second check returns false.
					return isDirty() ? ISaveablePart2.CANCEL : ISaveablePart2.YES;
    			}
    		else
    			return ISaveablePart2.NO;
    	}
		// A view that is not dirty lets the workbench use its default behavior.
		return ISaveablePart2.DEFAULT;

    }

    @Override
    public void setFocus() {
    }

}
