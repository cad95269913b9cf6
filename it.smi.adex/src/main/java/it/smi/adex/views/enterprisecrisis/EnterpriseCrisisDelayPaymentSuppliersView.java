/*
 * Edits the supplier payment-delay figures of one analysis: two amounts (DBTFSCAD and DBTFNSCAD),
 * a derived index IDXRTDPAG and a mandatory note, all kept in one CRDIF00F row keyed by PROGANL.
 * refresh reads that row into originalValueMap through getValueDb and loadData, and isDirty
 * rebuilds updatedValueMap from the widgets through setUpdateValue and compares the two maps.
 * saveDb writes updatedValueMap and then reloads. When the CGD1P00F file exists, an import action
 * can fill the row from sums in that file. The analysis is the static progAnl set through
 * setValLoadData, so every instance shares it, and each refresh also filters
 * EnterpriseCrisisChecklistView and fires a checklist refresh event.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.MathContext;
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
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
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

/**
 * La vista dedicata alla gestione del decreto legge crisi impresa
 * inerente i ritardi pagamento fornitori.
 * 
 */

public class EnterpriseCrisisDelayPaymentSuppliersView extends ViewPart implements ISaveablePart2{
	public static final String ID = "it.smi.adex.v.EnterpriseCrisisDelayPaymentSuppliers";
	private static final Logger log = Logger.getLogger(EnterpriseCrisisDelayPaymentSuppliersView.class);
	private final Event<Annotations.EnterpriseCrisisCheckListRefreshEvent> event = new Event<>(Annotations.EnterpriseCrisisCheckListRefresh.class);
	Image onAllertImg = Images.get("icons/NO.png");
	Image offAllertImg = Images.get("icons/OK.png");

	/**
	 * originalValueMap holds the values last read from the database and updatedValueMap holds the
	 * values rebuilt from the widgets. Both are keyed by the CR_ column names and hold strings
	 * with scale 2, or "-" for the index, so that isDirty can compare them with equals.
	 */
	private final Map<String,String> originalValueMap = new HashMap<>();
	private final Map<String,String> updatedValueMap = new HashMap<>();
	private final String CONCLUSA = "CS";
	private Action reload;
	private Action save;
	private Action importValue;

	private static final String CGD1P00F_LIB = SqlLibrary.getInstance().getLibrary("CGD1P00F");
	/**
	 * Static and set in createPartControl; it decides whether the import action exists at all, so
	 * every later use of importValue is guarded by it.
	 */
	private static Boolean exsistCGD1P00F = false;
	/**
	 * The PROGANL of the analysis being edited; setValLoadData must set it before refresh runs, or
	 * the view reads and writes the row with PROGANL zero.
	 */
	private static BigDecimal progAnl = BigDecimal.ZERO ;

	private FormattedText DBTFSCAD;
	private FormattedText DBTFNSCAD;
	private Text IDXRTDPAG;
	private Text NOTA;
	private Label debitiscadutida90gg;
	private Label debitinonscaduti;
	private Label index;
	private Label aLabel;
	private Label bLabel;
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
	 * These strings serve both as CRDIF00F column names in the SQL and as keys of the two value
	 * maps, so renaming one changes both uses.
	 */
	private String CR_DBTFSCAD= "DBTFSCAD";
	private String CR_DBTFNSCAD= "DBTFNSCAD";
	private String CR_IDXRTDPAG= "IDXRTDPAG";
	private String CR_NOTA= "NOTA";
	
	/**
	 * True when getValueDb found a row for progAnl; saveDb and importGalileo use it to pick UPDATE
	 * over INSERT, and loadData uses it to hide the alert icon.
	 */
	private Boolean exsistRecord=false;
	/**
	 * Analysis data from EnterpriseCrisisUtils.getInfoAnalisys, read by refresh (STATOANL) and by
	 * verifyDateAnalysi (DATAANL); it stays empty until a refresh runs with functions enabled.
	 */
	private Map<String, String> infoAnl = new HashMap<>();

	public void createPartControl(Composite parent) {
		// The widgets come from the XWT layout and are looked up by name below, so each name
		// passed to findElementByName must match an element in that layout, or the cast or the
		// next call fails.
		Control viewCtrl = UIUtils.createWidgetFromXWT(parent, EnterpriseCrisisDelayPaymentSuppliersView.class);
		EventManager.registerObserver(this);
		// Checked once per view creation; the result is stored in a static field, so it also
		// decides the guards of views opened later.
		exsistCGD1P00F = EnterpriseCrisisUtils.existsFile(CGD1P00F_LIB, "CGD1P00F");

		// Keeps the scrolled content at least 800 pixels wide; below that width a horizontal
		// scrollbar takes over.
		ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(800);
		Composite cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(viewCtrl, "scrLayoutComposite");
		scmp.setContent(cmp);
		scmp.addControlListener(defFormCtrlAdap);

		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		if(exsistCGD1P00F) {
			importValue = new ImportValueAction();
			getViewSite().getActionBars().getToolBarManager().add(importValue);
		}
		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		debitiscadutida90gg=(Label) XWT.findElementByName(viewCtrl, "debitiscadutida90gg");
		debitiscadutida90gg.setText(Messages.debitiscadutida90gg);
		aLabel=(Label) XWT.findElementByName(viewCtrl, "a");
		aLabel.setText(Messages.a);
		DBTFSCAD=new FormattedText((Text) (XWT.findElementByName(viewCtrl, "DBTFSCAD")));
		// Both amount fields show two decimals with grouping, and EnterpriseCrisisUtils.amountOf
		// reads them back as BigDecimal in setUpdateValue.
		DBTFSCAD.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
		debitinonscaduti=(Label) XWT.findElementByName(viewCtrl, "debitinonscaduti");
		debitinonscaduti.setText(Messages.debitinonscaduti);
		bLabel=(Label) XWT.findElementByName(viewCtrl, "b");
		bLabel.setText(Messages.b);
		DBTFNSCAD=new FormattedText((Text) (XWT.findElementByName(viewCtrl, "DBTFNSCAD")));
		DBTFNSCAD.setFormatter(new BigDecimalFormatter("##,###,###,###,###,###,##0.00"));
		index=(Label) XWT.findElementByName(viewCtrl, "indiceritardopagamentifornitori");
		index.setText(Messages.indiceritardopagamentifornitori);
		ab100= (Label) XWT.findElementByName(viewCtrl, "ab100");
		ab100.setText(Messages.c);
		IDXRTDPAG= (Text) XWT.findElementByName(viewCtrl, "IDXRTDPAG");
		ALLERT= (Label) XWT.findElementByName(viewCtrl, "ALLERT");
		ALLERT.setImage(offAllertImg);
		note= (Group) XWT.findElementByName(viewCtrl, "note");
		note.setText(Messages.notepagamentofornitori);
		NOTA= (Text) XWT.findElementByName(viewCtrl, "NOTA");
		// The note is limited to 500 characters in the widget itself; saveDb writes it without
		// further length checks.
		NOTA.setTextLimit(500);

		normaGroup= (Group) XWT.findElementByName(viewCtrl, "normaGroup");
		normaGroup.setText(Messages.decretoleggecrisiimpresa);
		Norma1= (Label) XWT.findElementByName(viewCtrl, "Norma1");
		Norma1.setText(Messages.normapagamento1);
		Norma2= (Label) XWT.findElementByName(viewCtrl, "Norma2");
		Norma2.setText(Messages.normapagamentodipendenti);
		Norma3= (Label) XWT.findElementByName(viewCtrl, "Norma3");
		Norma3.setText(Messages.normapagamentofornitori);
		Norma4= (Label) XWT.findElementByName(viewCtrl, "Norma4");
		Norma4.setText(Messages.normapagamento2);
		Norma5= (Label) XWT.findElementByName(viewCtrl, "Norma5");
		Norma5.setText(Messages.normapagamento3);
		// The index is never typed: setUpdateValue and loadData compute and format it, so the
		// field stays disabled.
		IDXRTDPAG.setEnabled(false);

		// The first load has to come after every widget and action above is assigned, because
		// refresh and loadData touch all of them.
		refresh();
	}

	/**
	 * Static, so it changes the analysis for every open instance; callers must follow it with a
	 * refresh (for example through the refresh event) to show the new analysis.
	 */
	public static void setValLoadData(BigDecimal prog){
		progAnl = prog ;
	}

	public void dispose() {
		// The observer is removed before the part is disposed, so no refresh event reaches widgets
		// that no longer exist.
		EventManager.removeObserver(this);
		super.dispose();
	}

	public void setFocus(){
	}

	/**
	 * On an external refresh request, pending edits are offered for saving first; saveDb already
	 * reloads on success, and the refresh below then runs in every case, so declined edits are
	 * discarded.
	 */
	public void observerEvents(@Observes @Annotations.EnterpriseCrisisDelayPaymentSuppliersRefresh Annotations.EnterpriseCrisisDelayPaymentSuppliersRefreshEvent event){
		if(isDirty()) {
			if(MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), getTitle(), Messages.ilcontenutoestatomodificatoricarica))  saveDb();
		}
		refresh();
	}
	
	/**
	 * Recupera le informazioni presenti nell'analisi.
	 * 
	 */

	private void getValueDb() {
		// Only the first returned row is used. progAnl is written into the SQL text rather than
		// bound as a parameter.
		String selectEmployee = 
				new StringBuilder("SELECT * ").
				append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIF00F")).
				append(" WHERE PROGANL = ").append(progAnl).toString();

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectEmployee);
				ResultSet rs = ps.executeQuery()) {

			// Every value is stored with scale 2 so that it matches the strings setUpdateValue
			// builds; for example, 1500 is stored as "1500.00".
			if(rs.next()) {
				exsistRecord = true;
				originalValueMap.put(CR_DBTFSCAD, rs.getBigDecimal(CR_DBTFSCAD).setScale(2, RoundingMode.HALF_UP).toString());
				originalValueMap.put(CR_DBTFNSCAD, rs.getBigDecimal(CR_DBTFNSCAD).setScale(2, RoundingMode.HALF_UP).toString());
				originalValueMap.put(CR_IDXRTDPAG, rs.getBigDecimal(CR_IDXRTDPAG).setScale(2, RoundingMode.HALF_UP).toString());
				originalValueMap.put(CR_NOTA, rs.getString(CR_NOTA).trim());	
			} else {
				// With no row, the form shows zeros and an empty note, and exsistRecord makes a
				// later save run an INSERT.
				exsistRecord = false;
				originalValueMap.put(CR_DBTFSCAD, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString().toString());
				originalValueMap.put(CR_DBTFNSCAD,BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString().toString());
				originalValueMap.put(CR_IDXRTDPAG,BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString().toString());
				originalValueMap.put(CR_NOTA, "");
			}

		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in reperimento informazioni dal file CRDIF00F: ").append(e).
					append(", causato da ").append(selectEmployee).toString());
			// With the map cleared, every containsKey check in loadData fails, so the fields keep
			// the blank values set here.
			originalValueMap.clear();
			exsistRecord = false;
			DBTFSCAD.setValue(null);
			DBTFNSCAD.setValue(null);
			IDXRTDPAG.setText("");
			NOTA.setText("");
		}
	}

	/** 
	 * Carica le informazioni presenti nell'analisi
	 * e le inserisce nei campi di input.
	 * 
	 * */

	private void loadData() {
		getValueDb();

		if(originalValueMap.containsKey(CR_DBTFSCAD)) {
			DBTFSCAD.setValue(new BigDecimal(originalValueMap.get(CR_DBTFSCAD)).setScale(2, RoundingMode.HALF_UP));
		}
		if(originalValueMap.containsKey(CR_DBTFNSCAD)) {
			DBTFNSCAD.setValue(new BigDecimal(originalValueMap.get(CR_DBTFNSCAD)).setScale(2, RoundingMode.HALF_UP));

			// A zero DBTFNSCAD makes the index undefined, so the field shows "-". The check on the
			// field text below depends on this step running first in the same call.
			if(new BigDecimal(originalValueMap.get(CR_DBTFNSCAD)).compareTo(BigDecimal.ZERO)==0) {
				IDXRTDPAG.setText("-");
			}else {
				IDXRTDPAG.setText("");
			}
		}
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		// Only the grouping separator is forced to '.'; the decimal separator still comes from the
		// default locale.
		symbols.setGroupingSeparator('.');
		DecimalFormat formatter = new DecimalFormat("###,##0.00", symbols);

		if(originalValueMap.containsKey(CR_IDXRTDPAG)) {
			if (!IDXRTDPAG.getText().toString().equals("-")) {

				IDXRTDPAG.setText(formatter.format(new BigDecimal(originalValueMap.get(CR_IDXRTDPAG)).setScale(2, RoundingMode.HALF_UP)).toString());

				// The alert fires only when the index is strictly above 100: 100.00 shows the OK
				// icon and 100.01 shows the NO icon.
				if(new BigDecimal(originalValueMap.get(CR_IDXRTDPAG)).compareTo(new BigDecimal(100))>0) {
					ALLERT.setVisible(true);
					ALLERT.setImage(onAllertImg);
				}else {
					ALLERT.setVisible(true);
					ALLERT.setImage(offAllertImg);
				}
				IDXRTDPAG.setText(IDXRTDPAG.getText().toString()+"%");	
			}else {
				// With no DBTFNSCAD the alert depends only on the amounts: DBTFSCAD 500.00 with
				// DBTFNSCAD 0.00 shows the NO icon, and both at zero show OK.
				if(new BigDecimal(originalValueMap.get(CR_DBTFSCAD).toString()).compareTo(BigDecimal.ZERO)>0 && 
						new BigDecimal(originalValueMap.get(CR_DBTFNSCAD).toString()).compareTo(BigDecimal.ZERO)==0) {
					ALLERT.setVisible(true);
					ALLERT.setImage(onAllertImg);
				}else {
					ALLERT.setVisible(true);
					ALLERT.setImage(offAllertImg);
				}
				// The original index becomes "-" to match what setUpdateValue stores when
				// DBTFNSCAD is zero; otherwise isDirty would see "0.00" against "-" and report a
				// change.
				originalValueMap.put(CR_IDXRTDPAG, "-");
			}
		}	
		if(originalValueMap.containsKey(CR_NOTA)) {

			NOTA.setText(originalValueMap.get(CR_NOTA).trim());
		}
		// When no row exists, the alert is hidden whatever icon was chosen above.
		if(exsistRecord==false) {
			ALLERT.setVisible(false);

		}

	}
	
	/**
	 * Calcola l'indice di ritardo pagamenti fornitori.
	 * 
	 */

	private void setUpdateValue() {

		// Rebuilds updatedValueMap from the widgets and rewrites the index field. isDirty calls
		// this, so every dirty check also recomputes and reformats the displayed index.
		updatedValueMap.put(CR_DBTFSCAD, EnterpriseCrisisUtils.amountOf(DBTFSCAD).setScale(2, RoundingMode.HALF_UP).toString());
		updatedValueMap.put(CR_DBTFNSCAD, EnterpriseCrisisUtils.amountOf(DBTFNSCAD).setScale(2, RoundingMode.HALF_UP).toString());
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setGroupingSeparator('.');
		DecimalFormat formatter = new DecimalFormat("###,##0.00", symbols);
		
		// The index is DBTFSCAD / DBTFNSCAD rounded to 4 decimals, then times 100 at scale 2. For
		// example, 150.00 / 1000.00 gives 0.1500, then 15.00, and 1 / 3 gives 0.3333, then 33.33.
		if(EnterpriseCrisisUtils.amountOf(DBTFNSCAD).compareTo(BigDecimal.ZERO)!=0) {
			try {
				IDXRTDPAG.setText(EnterpriseCrisisUtils.amountOf(DBTFSCAD).
						divide(EnterpriseCrisisUtils.amountOf(DBTFNSCAD),4, RoundingMode.HALF_UP).
						multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).toString());
				
			} catch (Exception e) {
				log.error("Errore in calcolo indice ritardo pagamento fornitori");
				IDXRTDPAG.setText(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString());
				
			}
		} else {
			// A zero DBTFNSCAD gives "-" instead of a division; saveDb later stores this as zero.
			IDXRTDPAG.setText("-");

		}

		// The plain number set above is parsed again for the map and then shown with '.' grouping
		// and a trailing "%". The order matters, because the formatted text could no longer be
		// parsed.
		if (!IDXRTDPAG.getText().toString().equals("-")) {
			updatedValueMap.put(CR_IDXRTDPAG, new BigDecimal(IDXRTDPAG.getText().toString()).setScale(2, RoundingMode.HALF_UP).toString());
			IDXRTDPAG.setText(formatter.format(new BigDecimal(IDXRTDPAG.getText().toString()).setScale(2, RoundingMode.HALF_UP)).toString()+"%");
		}else {

			updatedValueMap.put(CR_IDXRTDPAG, IDXRTDPAG.getText().toString());
		}
		
		updatedValueMap.put(CR_NOTA,NOTA.getText().trim());
	}
	
	/**
	 * Aggiorna i campi della form.
	 *
	 */

	private void refresh() {
		// The data is reloaded first, and the inputs and actions are then enabled or disabled. The
		// locks below apply to the freshly loaded values.
		loadData();
		// When EnterpriseCrisisUtils.isFunctionDisabled() is true, the dialog appears on every
		// refresh and all inputs and the save and import actions are locked. infoAnl is not
		// reloaded in that case.
		if(EnterpriseCrisisUtils.isFunctionDisabled()) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.ritardipagamentifornitori, Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
			DBTFSCAD.getControl().setEnabled(false);
			DBTFNSCAD.getControl().setEnabled(false);
			NOTA.setEnabled(false);
			if(exsistCGD1P00F)  importValue.setEnabled(false);
			save.setEnabled(false);
		} else {
			infoAnl = EnterpriseCrisisUtils.getInfoAnalisys(progAnl);
			DBTFSCAD.getControl().setEnabled(true);
			DBTFNSCAD.getControl().setEnabled(true);
			NOTA.setEnabled(true);
			if(exsistCGD1P00F) importValue.setEnabled(true);
			save.setEnabled(true);
			// An analysis whose STATOANL equals CONCLUSA ("CS") becomes read-only. An empty
			// infoAnl also locks the form, because there is no analysis to edit.
			if(!infoAnl.isEmpty()) {
				if(infoAnl.get("STATOANL").trim().equals(CONCLUSA)) {
					DBTFSCAD.getControl().setEnabled(false);
					DBTFNSCAD.getControl().setEnabled(false);
					NOTA.setEnabled(false);
					if(exsistCGD1P00F) importValue.setEnabled(false);
					save.setEnabled(false);
				}
			} else {
				DBTFSCAD.getControl().setEnabled(false);
				DBTFNSCAD.getControl().setEnabled(false);
				NOTA.setEnabled(false);
				if(exsistCGD1P00F) importValue.setEnabled(false);
				save.setEnabled(false);
			}
		}

		// Runs after every refresh, whatever the lock state, so the checklist view always follows
		// progAnl.
		EnterpriseCrisisChecklistView.setFilter(progAnl, false);
		Annotations.EnterpriseCrisisCheckListRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
		event.fire(refreshEvent);
	}	

	/**
	 * Toolbar action that reloads from the database, after first offering to save when isDirty
	 * reports changes.
	 */
	private class ReloadAction extends Action {

		public ReloadAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText(Messages.ricarica);
		}

		public void run() {
			if(isDirty()) {
				// Confirming saves, and a successful save reloads; a rejected save keeps the edits.
				// Declining reloads from the database.
				if(MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), getTitle(), Messages.ilcontenutoestatomodificatoricarica)) {
					saveDb();
				} else
					refresh();
			} else {
				refresh();
			}
		}
	}

	/**
	 * Calls saveDb only when there are changes. isDirty also fills updatedValueMap, which saveDb
	 * reads, so this check must come first.
	 */
	private class SaveAction extends Action {

		public SaveAction() {
			setId("save");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
			setToolTipText(Messages.salva);
		}
		public void run() {
			if(isDirty()) {
				saveDb();
			}
		}
	}

	/**
	 * Before importing, the action checks, in order, that a supplier analysis name is configured,
	 * that its date matches the analysis date, and, when a row already exists, that the user
	 * agrees to overwrite it. Any failed check returns without importing.
	 */
	private class ImportValueAction extends Action {

		public ImportValueAction() {
			setId("import");
			setImageDescriptor(Images.getDescriptor("icons/import_arrow.png"));
			setToolTipText(Messages.importazionedati);
		}

		public void run() {
			if(SettingsUtils.getInstance().getAnalisiFornitori().toString().trim().isEmpty()) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.msgmancaanalisiforntiori); 
				return;
			}

			if(!verifyDateAnalysi()) {
				return;
			}
			if(exsistRecord) {
				if(!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), getTitle(), Messages.msgdeletererecordimportazione))
					return;
			}
			ProgressMonitorDialog monitor1 = new ProgressMonitorDialog(getViewSite().getShell());
			monitor1.open();
			// The import writes straight to the database, and the refresh afterwards reloads the
			// form and resets the baseline, so imported values are not seen as unsaved edits.
			importGalileo();
			refresh();
			monitor1.close();
		}
	}
	
	/**
	 * Aggiorno indice ritardo pagamenti fornitori.
	 * 
	 */

	private void index() {
		// Writes only the index column of the progAnl row. It expects updatedValueMap to hold a
		// numeric index, because new BigDecimal would reject "-".
		String updateIndex = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIF00F")).append(" SET ").append(CR_IDXRTDPAG).append(" = ? ").append(" WHERE PROGANL = ? ").toString();

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateIndex)) {

			int i=0;
			ps.setBigDecimal(++i,  new BigDecimal(updatedValueMap.get(CR_IDXRTDPAG)));
			ps.setBigDecimal(++i,  progAnl);	
			ps.executeUpdate();
		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in salvataggio indice nella form ritardo pagamenti fornitori ").append(e.getMessage()).toString());
		}
	}
	
	
	/**
	 * Resize handler for a ScrolledComposite. It recomputes the content size for the current
	 * viewport width and never lets the width fall below minWidth.
	 */
	static class DefaultFormControlAdapter extends ControlAdapter {
		private final int minWidth;
		DefaultFormControlAdapter(int minWidth) {
			this.minWidth = minWidth;
		}
		public void controlResized(ControlEvent e) {
			ScrolledComposite sc = (ScrolledComposite)e.widget;
			Composite content = (Composite)sc.getContent();
			Point scSize = sc.getSize();
			Point initial = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// When the content is taller than the viewport, a vertical scrollbar will appear, so
			// its width is subtracted before computing the wrapped size.
			if(initial.y > scSize.y) {
				initial = content.computeSize(scSize.x - sc.getVerticalBar().getSize().x - sc.getBorderWidth()*2, SWT.DEFAULT);
			} else {
				initial = content.computeSize(scSize.x - sc.getBorderWidth()*2, SWT.DEFAULT);
			}
			// For example, a 700-pixel viewport with a 1-pixel border asks for width 698, and the
			// result is then raised to 800.
			if(initial.x < minWidth) {
				initial.x = minWidth;
			}
			content.setSize(initial);
			content.layout();
		}
	}
	
	/**
	 * Aggiorna/inserisce i campi della form
	 * nel file per la gestione del decreto crisi impresa.
	 * 
	 */

	private void saveDb() {
		// Both statements bind the same seven parameters in the same order (DBTFSCAD, DBTFNSCAD,
		// IDXRTDPAG, UTENMAN, DTORAMAN, NOTA, PROGANL), so the single binding sequence below
		// serves either one. Reordering the columns in only one of them would break it.
		String insertQuery = new StringBuilder("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIF00F")).
				append("(").append(CR_DBTFSCAD).append(",").append(CR_DBTFNSCAD).append(",").append(CR_IDXRTDPAG).
				append(",").append("UTENMAN").append(",").append("DTORAMAN").append(",").append(CR_NOTA).append(",").
				append(" PROGANL").append(") VALUES(?,?,?,?,?,?,?)").toString();

		String updateQuery = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIF00F")).
				append(" SET ").append(CR_DBTFSCAD).append(" = ?, ").append(CR_DBTFNSCAD).append(" = ?, ").
				append(CR_IDXRTDPAG).append(" = ?, ").append("UTENMAN = ?, ").append("DTORAMAN  = ?, ").
				append(CR_NOTA).append(" = ? ").append(" WHERE PROGANL = ? ").toString();

		int i = 0;
		// The current connection user, in upper case, is stored in UTENMAN.
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();

		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
		BigDecimal date = BigDecimal.ZERO;  

		try {
			// The current time is formatted, parsed back and reformatted as yyyyMMddHHmmss, so
			// DTORAMAN gets a 14-digit number. If parsing fails, zero is stored.
			date = new BigDecimal(formatter.format(df.parse(df.format(new Date()))));
		} catch (ParseException e) { 
			date = BigDecimal.ZERO;	
		}

		// exsistRecord from the last load picks UPDATE over INSERT. updatedValueMap must already
		// be filled by isDirty, as every caller does.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(exsistRecord? updateQuery : insertQuery)) {
			
			// The note is mandatory: an empty or blank note shows an error and returns without
			// writing, and the edits stay pending.
			if(updatedValueMap.get(CR_NOTA).toString().trim().isEmpty()) {
				MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), getTitle(), Messages.msgnoteobbligatorie, SWT.NONE);
				return;
			}

			ps.setBigDecimal(++i,new BigDecimal(updatedValueMap.get(CR_DBTFSCAD)));
			ps.setBigDecimal(++i, new BigDecimal(updatedValueMap.get(CR_DBTFNSCAD)));
			// The "-" of an undefined index is stored as zero.
			if(updatedValueMap.get(CR_IDXRTDPAG).toString().equals("-")){
				ps.setBigDecimal(++i, BigDecimal.ZERO);
			}else {
				ps.setBigDecimal(++i, new BigDecimal(updatedValueMap.get(CR_IDXRTDPAG)));
			}
			ps.setString(++i, currentUser);
			ps.setBigDecimal(++i,  date);
			ps.setString(++i,  updatedValueMap.get(CR_NOTA).trim());
			ps.setBigDecimal(++i,  progAnl);

			ps.execute();
			// After a successful write, refresh reloads originalValueMap, so isDirty becomes
			// false. promptToSaveOnClose depends on this to tell success from failure.
			refresh();

		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in salvataggio dati da form ritardo pagamenti fornitori ").
					append(e.getMessage()).append("causata da ").append(updateQuery).append(insertQuery).toString());
			// On failure the exception text is shown, and no reload happens, so the edits remain.
			MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), e.toString());
		}
	}
	
	/**
	 * Import del valore presente nell'analisi clienti/fornitori di Galileo.
	 * 
	 */

	private void importGalileo() {
		// The CGD1P00F sums are stored as positive values: a negative sum such as -1200.456
		// becomes 1200.46, and a zero or positive sum becomes 0.00.
		Map<String,BigDecimal> infoAnalysiSuppliers= new HashMap<>();
		// The index here divides with 23 significant digits and then rounds to 2 decimals after
		// multiplying by 100. This can differ in the last digit from setUpdateValue, which rounds
		// the quotient to 4 decimals first.
		MathContext mc = new MathContext(23, RoundingMode.HALF_UP); 
		int i = 0;
		String analysisDate = new StringBuilder("SELECT  SUM(SCA2PW) AS DBTFSCAD,").
				append(" SUM(ISCDPW) AS DBTFNSCAD  FROM ").
				append(SqlLibrary.getInstance().getFileLibraryName("CGD1P00F")).
				append(" WHERE NOMEPW= ? ").
				append("GROUP BY NOMEPW").toString();

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(analysisDate)) {			
			ps.setString(++i, SettingsUtils.getInstance().getAnalisiFornitori());
			try (ResultSet rs = ps.executeQuery()) {
				if(rs.next()) {
					infoAnalysiSuppliers.put("DBTFSCAD", rs.getBigDecimal("DBTFSCAD").setScale(2, RoundingMode.HALF_UP).
							compareTo(BigDecimal.ZERO)<0?rs.getBigDecimal("DBTFSCAD").setScale(2, RoundingMode.HALF_UP).abs():BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
					infoAnalysiSuppliers.put("DBTFNSCAD", rs.getBigDecimal("DBTFNSCAD").setScale(2, RoundingMode.HALF_UP).
							compareTo(BigDecimal.ZERO)<0?rs.getBigDecimal("DBTFNSCAD").setScale(2, RoundingMode.HALF_UP).abs():BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));

					if (infoAnalysiSuppliers.get("DBTFNSCAD").compareTo(BigDecimal.ZERO)!=0) {			
						try {
							infoAnalysiSuppliers.put("IDXRTDPAG", new BigDecimal(infoAnalysiSuppliers.get("DBTFSCAD").toString(
									)).divide(infoAnalysiSuppliers.get("DBTFNSCAD"),mc).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP));
						} catch (Exception e) {
							log.error("Errore in calcolo indice ritardo pagamenti fornitori ");
							infoAnalysiSuppliers.put("IDXRTDPAG",  BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
						}		

					}else {
						infoAnalysiSuppliers.put("IDXRTDPAG",  BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));	
					}
				}else {
					// If the configured analysis has no rows, nothing is written; the caller still
					// refreshes afterwards.
					MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.msganalisisenzadati); 
					return;
				}
			}
		}catch (SQLException e) {
			log.error("Errore reperimento informazioni dall'analisi clienti/fornitori di Galileo");
			return;
		}

		ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
		BigDecimal date = BigDecimal.ZERO;  

		try {
			date = new BigDecimal(formatter.format(df.parse(df.format(new Date()))));
		} catch (ParseException e) { 
			date = BigDecimal.ZERO;	
		}

		// The computed values are written into the SQL as literals. The SELECT from CGD1P00F,
		// filtered by the same NOMEPW, yields one row, so the INSERT adds the record only when the
		// analysis has data. UTENMAN and NOTA are not set by the INSERT.
		String insertQuery = new StringBuilder("INSERT INTO ").
				append(SqlLibrary.getInstance().getFileLibraryName("CRDIF00F")).
				append("(").append("PROGANL , ").append(CR_DBTFSCAD).append(",").append(CR_DBTFNSCAD).append(",").append(CR_IDXRTDPAG).append(", ").
				append("DTORAMAN ").append(") ").append(" SELECT ").append(progAnl).append(" ,").
				append(infoAnalysiSuppliers.get("DBTFSCAD")).append(" AS DBTFSCAD, ").
				append(infoAnalysiSuppliers.get("DBTFNSCAD")).append(" AS DBTFNSCAD, ").
				append(infoAnalysiSuppliers.get("IDXRTDPAG")).append("  AS IDXRTDPAG, ").
				append(date).append(" FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGD1P00F")).
				append(" WHERE NOMEPW= ?").
				append(" GROUP BY NOMEPW").toString();

		// The UPDATE overwrites the three figures and DTORAMAN, and clears UTENMAN and NOTA to
		// empty strings. Because NOTA is then empty, the next save from the form requires a new
		// note.
		String updateQuery = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIF00F")).append(" SET ").
				append("(").append(CR_DBTFSCAD).append(", ").append(CR_DBTFNSCAD).append(" , ").append(CR_IDXRTDPAG).append(", UTENMAN, DTORAMAN, NOTA ")
				.append(") = ").append(" (SELECT ").append(infoAnalysiSuppliers.get("DBTFSCAD")).append(" AS DBTFSCAD, ")
				.append(infoAnalysiSuppliers.get("DBTFNSCAD")).append(" AS DBTFNSCAD, ").append(infoAnalysiSuppliers.get("IDXRTDPAG")).append(" AS IDXRTDPAG, ")
				.append("'', ").append(date).append(" ,''  FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGD1P00F")).
				append(" WHERE NOMEPW= ?").append(" GROUP BY NOMEPW) ")
				.append(" WHERE PROGANL =  ").append(progAnl).toString();

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(exsistRecord ? updateQuery : insertQuery)) {
			// Both statements have a single placeholder, the NOMEPW of the supplier analysis.
			ps.setString(1, SettingsUtils.getInstance().getAnalisiFornitori());
			ps.execute();

		} catch (SQLException e) {
			log.error(new StringBuilder("Errore in importazione dei dati da Galileo per ritardo pagamenti fornitori ").
					append(e.getMessage()).toString());
		}
	}

	public void doSave(IProgressMonitor monitor) {}

	public void doSaveAs() {}

	/**
	 * Compares only the keys present in originalValueMap, and stops at the first difference.
	 * Because it calls setUpdateValue first, it also refreshes updatedValueMap and the displayed
	 * index as a side effect.
	 */
	public boolean isDirty() {
		setUpdateValue();
		boolean isDirty=false;
		if (originalValueMap==null) return false;

		for(Map.Entry<String, String> dataValue:originalValueMap.entrySet()) {
			String key = dataValue.getKey();
			if(updatedValueMap!=null && updatedValueMap.containsKey(key)) {
				if(dataValue.getValue()!=null) {
					if( !dataValue.getValue().equals(updatedValueMap.get(key))) {
						isDirty=true;
						break;
					}
				}else {
					if(updatedValueMap.get(key)!=null) {
						isDirty=true;
						break;
					}
				}
			}
		}
		return isDirty;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	/**
	 * Returns YES after a successful save, CANCEL when the save does not complete, NO when the
	 * user declines, and DEFAULT when nothing changed.
	 */
	public int promptToSaveOnClose() {
		if(isDirty()){
			if(MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), getTitle(), Messages.ilcontenutoestatomodificatoricarica)) {
				saveDb();
				// saveDb reloads on success, which makes isDirty false. A missing note or an SQL
				// error leaves the maps different, and CANCEL keeps the view open.
				return isDirty() ? ISaveablePart2.CANCEL : ISaveablePart2.YES;
			}else
				return ISaveablePart2.NO ;
		}else 
			return ISaveablePart2.DEFAULT;	
	}
	
	/**
	 * Verifica la data dell'analisi con il file ABPAR00F.
	 * 
	 */

	public boolean verifyDateAnalysi() {

		// Looks for the ABPAR00F row of a CGD1% program whose member is the configured supplier
		// analysis, and takes the 6 characters starting at position 4 of DATIPA.
		String analysisDate = new StringBuilder("SELECT SUBSTR(DATIPA, 4, 6) AS DTANL FROM ").
				append(SqlLibrary.getInstance().getFileLibraryName("ABPAR00F")).
				append(" WHERE PGMCPA LIKE 'CGD1%' AND MBRCPA = ? ").toString();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(analysisDate)) {	

			ps.setString(++i, SettingsUtils.getInstance().getAnalisiFornitori());
			try (ResultSet rs = ps.executeQuery()) {
				if(rs.next()) {
					// DATAANL is rearranged from positions 6-8, 4-6 and 2-4 of the trimmed value.
					// For a value "ABCDEFGH" that gives "GHEFCD". The value must have at least 8
					// characters, and infoAnl must contain DATAANL, which it does only after a
					// refresh with functions enabled.
					String dateAnalysi = infoAnl.get("DATAANL").trim().substring(6,8).concat(infoAnl.get("DATAANL").trim().substring(4,6)).concat(infoAnl.get("DATAANL").trim().substring(2,4)); 
					if( !dateAnalysi.equals(rs.getString("DTANL").trim())) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.msganalisidatediverse); 
						return false;
					}
				}else {
					// A missing ABPAR00F row and an SQL error both return false, so the import
					// does not run.
					MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.msganalisiinesistente); 
					return false;
				}
			}
		}catch (SQLException e) {
			log.error("Errore verifica data analici clienti fornitori con data analisi");
			return false;
		}
		return true;
	}
}
