/*
 * Shows and edits one yes/no mark, stored as "S" or an empty string in column FORNAUTEC of table
 * FTPAE55F, for the account in codcli; the library-qualified table name comes from SqlLibrary.
 * setInput picks the account, offers to save any pending change for the previous one, then calls
 * loadData. loadData reads the row through dbToVideoExchange and buildReadQuery, and sets the
 * checkbox from it. originalValueMap holds the stored value and updatedValueMap the shown one, and
 * isDirty compares the two. Saving first runs checkData, which refuses a ticked mark if another
 * account already holds it, then persist inserts or updates the row. createPartControl must run
 * before setInput, because setInput uses the actions, the widgets and cmp.
 */
package it.smi.adex.views.immediatesendingvatdata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.utils.UIUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

/**
 * A workbench view that is also a saveable part, so the workbench asks promptToSaveOnClose before
 * closing it.
 */
@SuppressWarnings("restriction")
public class CustomerSupplierExtensionAdditionalDataSpain extends ViewPart implements
	ISaveablePart2 {

    public static final String ID = "it.smi.adex.v.CustomerSupplierExtensionAdditionalDataSpain";

    private Composite cmp; // layout composite
    /**
     * Column name shared by the UPDATE and read queries.
     */
    @SuppressWarnings("hiding")
    protected final String CODCLI = "CODCLI";

    /**
     * Used as the column name, as the XWT widget name and as the key of both value maps.
     */
    protected final String FORNAUTEC = "FORNAUTEC";

    /**
     * Key of the account shown, null until the first setInput; the same value is later passed as
     * null-safe argument to equals.
     */
    private String codcli;
    /**
     * Only "F" makes the checkbox visible; loadData needs it non-null, so setInput must set it
     * first.
     */
    private String tipoConto;
    private String flag;

    private static final Logger log = Logger
	    .getLogger(CustomerSupplierExtensionAdditionalDataSpain.class);

    /**
     * True only while setInput runs its prompt, which removes the Cancel button.
     */
    private boolean cambiataSelezione = false;

    /**
     * Renders the jOOQ read query in DB2 syntax.
     */
    protected Factory f = new Factory(SQLDialect.DB2);

    /**
     * Unmodifiable snapshot of the stored values; null when the account has no row, which keeps
     * isDirty false.
     */
    private Map<String, Object> originalValueMap;
    /**
     * Current values as shown, written by the checkbox listener and videoToDbExchange, and cleared
     * after a successful save.
     */
    private final Map<String, Object> updatedValueMap = new HashMap<String, Object>();

    private Button fornautText;

    private Action reload;
    private Action save;

    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     */
    @Override
    public void createPartControl(Composite parent) {
	// Crea il layout iniziale : Un composite che contiene la form
	parent.setLayout(new FillLayout());

	// Builds the widget tree from the XWT resource tied to this class, with Messages supplying the
	// localized strings.
	Control viewCtrl = UIUtils.createWidgetFromXWT(parent,
		CustomerSupplierExtensionAdditionalDataSpain.class,
		Messages.class);

	// The actions are kept in fields because setInput enables or disables them.
	reload = new ReloadAction();
	getViewSite().getActionBars().getToolBarManager().add(reload);
	save = new SaveAction();
	getViewSite().getActionBars().getToolBarManager().add(save);

	// Must run before addListener, which attaches to the checkbox found here.
	loadWidgets(viewCtrl);

	ControlListener defFormCtrlAdap = new DefaultFormControlAdapter(250);

	cmp = (Composite) XWT.findElementByName(viewCtrl, "layoutComposite");
	ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(
		viewCtrl, "scrLayoutComposite");
	// The natural size of the content becomes the minimum, so the scroller adds scrollbars below
	// it; the adapter then refits the width on each resize.
	scmp.setContent(cmp);
	scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	scmp.addControlListener(defFormCtrlAdap);

	addListener();

    }

    private void addListener() {

	// Each toggle records the new value, so isDirty can compare it with the stored one.
	fornautText.addSelectionListener(new SelectionListener() {

	    @Override
	    public void widgetSelected(SelectionEvent e) {
		if (fornautText.getSelection()) {
		    updatedValueMap.put(FORNAUTEC, "S");
		} else {
		    updatedValueMap.put(FORNAUTEC, "");
		}
	    }

	    @Override
	    public void widgetDefaultSelected(SelectionEvent e) {
	    }
	});

    }

    private void loadWidgets(Control viewControl) {
	fornautText = (Button) XWT.findElementByName(viewControl,
		FORNAUTEC);

    }

    /**
     * Fits the content width to the visible area of the scroller while letting its height grow,
     * with a lower limit on the width.
     */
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

	    // A taller content means a vertical scrollbar, whose width is subtracted: with a width of
	    // 400, a bar of 17 and a border of 1, the content gets 400 - 17 - 2 = 381.
	    if (initial.y > scSize.y) {
		initial = content.computeSize(
			scSize.x - sc.getVerticalBar().getSize().x
				- sc.getBorderWidth() * 2, SWT.DEFAULT);
	    } else {
		initial = content.computeSize(scSize.x - sc.getBorderWidth()
			* 2, SWT.DEFAULT);
	    }
	    // Clamps narrow widths, so a width of 200 becomes 250 and the scroller scrolls sideways.
	    if (initial.x < minWidth) {
		initial.x = minWidth;
	    }
	    content.setSize(initial);
	    content.layout();
	}

    }

    private class SaveAction extends Action {

	public SaveAction() {
	    setText(Messages.salva);
	    setToolTipText(Messages.salva);
	    setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
		    .getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
	}

	@Override
	public void run() {
	    // Only after a save reports success is the pending value dropped and the row read again,
	    // so the snapshot matches the table.
	    boolean salvato = salva();
	    if (salvato) {
		updatedValueMap.clear();
		loadData();
	    }
	}
    }

    private class ReloadAction extends Action {

	public ReloadAction() {
	    setText(Messages.ricarica);
	    setToolTipText(Messages.ricarica);
	    setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
	}

	@Override
	public void run() {
	    // A dirty view asks before discarding the change; a clean one reloads at once.
	    if (CustomerSupplierExtensionAdditionalDataSpain.this.isDirty()) {
		int ris = UIUtils
			.showReloadMessageBox(CustomerSupplierExtensionAdditionalDataSpain.this.cmp
				.getShell());
		if (ris == SWT.OK) { // l'utente ha confermato
		    loadData();
		}
	    } else {
		loadData();
	    }
	}
    }

    /**
     * Returns whether the account has a row; either way updatedValueMap ends up matching the
     * checkbox.
     */
    protected boolean loadData() {
	boolean haveRecord = dbToVideoExchange();
	if (!haveRecord) {
	    // With no row the checkbox starts unticked and is shown only for "F" accounts.
	    if (!tipoConto.equals("F")) {
		fornautText.setVisible(false);
	    } else {
		fornautText.setVisible(true);
		fornautText.setSelection(false);
	    }
	    // Without a snapshot isDirty stays false, yet a later save still inserts the shown value.
	    originalValueMap = null;
	    videoToDbExchange();
	    return false;
	}

	if (tipoConto.equals("F")) {
	    fornautText.setVisible(true);
	} else {
	    fornautText.setVisible(false);
	}

	// dbToVideoExchange trims the value, so a stored "S " also ticks the box.
	if (originalValueMap.get(FORNAUTEC).equals("S")) {
	    fornautText.setSelection(true);
	} else {
	    fornautText.setSelection(false);
	}

	// Makes the shown value equal the stored one, so the view starts clean.
	videoToDbExchange();
	return true;
    }

    @Override
    public void setFocus() {
    }

    /**
     * Code of the other account found by fetchPageRecords, appended to the error message in
     * checkData.
     */
    String cod = null;

    /**
     * Returns true when some other account already has FORNAUTEC = 'S' and keeps its code in cod;
     * returns false when none does.
     */
    public boolean fetchPageRecords() {
	MessageBox mbox = new MessageBox(Display.getCurrent().getActiveShell(),
		SWT.ICON_ERROR | SWT.OK);
	ResultSet rs = null;
	PreparedStatement ps = null;
	try {
	    String query = new StringBuilder()
		    .append("SELECT CODCLI FROM ")
		    .append(SqlLibrary.getInstance().getFileLibraryName(
			    "FTPAE55F"))
		    .append(" where FORNAUTEC = 'S' AND CODCLI <> ?")
		    .toString();

	    ps = StatementFactory.newPreparedStatement(query);
	    // Excludes the current account, so saving a mark it already holds is not refused.
	    ps.setString(1, codcli);
	    rs = ps.executeQuery();
	    // Only the first matching row is used.
	    while (rs.next()) {
		cod = rs.getString(1);
		return true;
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	    // Without the check the save is refused, as if another supplier held the mark.
	    cod = "";
	    return true;
	} finally {
	    try {
		if (ps != null && !ps.isClosed())
		    ps.close();
	    } catch (SQLException e) {
		log.error(new StringBuilder(
			"Errore nel reperimento del conto fornitore autofattura : ")
			.append(e).toString());
	    }
	}

	return false;
    }

    /**
     * The table is queried only when the box is ticked, so clearing the mark always passes.
     */
    private boolean checkData() {

	MessageBox mbox = new MessageBox(Display.getCurrent().getActiveShell(),
		SWT.ICON_ERROR | SWT.OK);

	if (fornautText.getSelection()) {
	    if (fetchPageRecords()) {
		mbox.setText(getTitle());
		mbox.setMessage(Messages.unsolofornitorepuoessereidentificatocomefornitoreautofatturaextracee
			+ cod);
		mbox.open();
		return false;
	    } else {
		return true;

	    }
	} else {
	    return true;

	}

    }

    /**
     * dbToVideoExchange decides between INSERT and UPDATE and, on a hit, also refreshes
     * originalValueMap. Returns true once the statement runs, and false after showing a message on
     * an SQLException.
     */
    private boolean persist() {

	PreparedStatement st = null;
	PreparedStatement st1 = null;
	boolean haveRecord = dbToVideoExchange();
	if (!haveRecord) {
	    try {
		String query = new StringBuilder().append("INSERT INTO ")
			.append(SqlLibrary.getInstance().getFileLibraryName(
				"FTPAE55F"))
			.append("(CODCLI,FORNAUTEC) Values(?,?)").toString();
		st1 = StatementFactory.newPreparedStatement(query);
		st1.setString(1, codcli);
		// Holds "S" or "", as set by the listener or videoToDbExchange.
		st1.setString(2, (String) updatedValueMap.get(FORNAUTEC));
		st1.execute();

		return true;

	    } catch (SQLException e) {
		MessageBox mbox = new MessageBox(Display.getCurrent()
			.getActiveShell(), SWT.OK);
		mbox.setText(getTitle());
		mbox.setMessage("Errore durante il salvataggio dei dati");
		mbox.open();
		e.printStackTrace();
	    } finally {
		try {
		    if (st1 != null && !st1.isClosed())
			st1.close();
		} catch (SQLException e) {
		    log.error(new StringBuilder(
			    "Errore nel salvataggio dei dati : ").append(e)
			    .toString());
		}
	    }
	} else {
	    try {
		// The WHERE clause uses the same three empty key columns as buildReadQuery, so it targets
		// the row that was read.
		String query = new StringBuilder().append("UPDATE ")
			.append(SqlLibrary.getInstance().getFileLibraryName(
				"FTPAE55F")).append(" SET ").append(FORNAUTEC)
			.append("= ? ").append("WHERE ").append(CODCLI)
			.append("= ? AND CDDITTA = '' and CDCOMME = '' and CDCANT = ''").toString();
		st = StatementFactory.newPreparedStatement(query);
		st.setString(1, (String) updatedValueMap.get(FORNAUTEC));

		st.setString(2, codcli);

		st.execute();

		return true;

	    } catch (SQLException e) {
		MessageBox mbox = new MessageBox(Display.getCurrent()
			.getActiveShell(), SWT.OK);
		mbox.setText(getTitle());
		mbox.setMessage(Messages.erroreduranteilsalvataggiodeidati);
		mbox.open();
		e.printStackTrace();
	    } finally {
		try {
		    if (st != null && !st.isClosed())
			st.close();
		} catch (SQLException e) {
		    log.error(new StringBuilder(
			    "Errore nel salvataggio dei dati : ").append(e)
			    .toString());
		}
	    }
	}
	return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.ISaveablePart#doSave(org.eclipse.core.runtime.IProgressMonitor
     * )
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
	// Calls persist directly, without checkData, and does not use its result.
	persist();
    }

    @Override
    public void doSaveAs() {

    }

    /**
     * Compares only keys present in both maps: a stored "S" with a shown "" is dirty, and a
     * missing key counts as unchanged.
     */
    @Override
    public boolean isDirty() {
	boolean isDirty = false;
	if (originalValueMap == null)
	    return false;

	for (Map.Entry<String, Object> dataValue : originalValueMap.entrySet()) {
	    String key = dataValue.getKey();
	    if (updatedValueMap != null && updatedValueMap.containsKey(key)
		    && (!dataValue.getValue().equals(updatedValueMap.get(key)))) {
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
	return true;
    }

    @Override
    public int promptToSaveOnClose() {
	// A clean view returns DEFAULT and leaves the choice to the workbench.
	if (isDirty()) {
	    int style = 0;
	    // During setInput the selection has already moved, so Cancel is not offered.
	    if (cambiataSelezione)
		style = SWT.YES | SWT.NO;
	    else
		style = SWT.YES | SWT.NO | SWT.CANCEL;

	    MessageBox mbox = new MessageBox(Display.getCurrent()
		    .getActiveShell(), style);
	    mbox.setText(getTitle());
	    mbox.setMessage(Messages.ilcontenutoestatomodificato);

	    int id = mbox.open();
	    switch (id) {
	    case SWT.YES:
		// A failed check turns YES into CANCEL; in setInput that means nothing is saved and the
		// new account still loads.
		if (checkData()) {
		    return ISaveablePart2.YES;
		} else
		    return ISaveablePart2.CANCEL;
	    case SWT.NO:
		return ISaveablePart2.NO;
	    case SWT.CANCEL:
		return ISaveablePart2.CANCEL;
	    default:
		break;
	    }
	}
	return ISaveablePart2.DEFAULT;
    }

    /**
     * On a hit it replaces originalValueMap and returns true. On no row or an SQLException it
     * returns false and leaves the map unchanged.
     */
    private boolean dbToVideoExchange() {
	Map<String, Object> tempMap = new HashMap<String, Object>();
	Statement st = null;
	ResultSet rs = null;
	try {
	    st = StatementFactory.newReadOnlyStatement();
	    rs = st.executeQuery(buildReadQuery().getSQL());
	    if (rs.next()) {
		// Trimming drops trailing blanks, so comparisons with "S" work.
		tempMap.put(FORNAUTEC, rs.getString(FORNAUTEC).trim());

	    } else {
		return false;
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	    return false;
	} finally {
	    try {
		if (st != null && !st.isClosed())
		    st.close();
	    } catch (SQLException e) {
		log.error(new StringBuilder(
			"Errore reperimento fornitore autofattura : ").append(e)
			.toString());
	    }

	}

	originalValueMap = Collections.unmodifiableMap(tempMap);
	return true;
    }

    private void videoToDbExchange() {

	// Converts the checkbox state to the stored form: ticked is "S", unticked is "".
	updatedValueMap.put(FORNAUTEC, (fornautText.getSelection()) ? "S" : "");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Select<Record> buildReadQuery() {

	Table<Record> customerExtension = Factory.table(SqlLibrary.getInstance()
		.getFileLibraryName("FTPAE55F"));

	Select<Record> s = (Select) f.select(new Field[] { Factory.field(FORNAUTEC) })
		.from(new TableLike[] { customerExtension })
		.where(new Condition[] { Factory.field(CODCLI).equal((Object) Factory.inline(codcli)) })
		.and(Factory.field("CDDITTA", String.class).eq((Field) Factory.inline(""))
			.and(Factory.field("CDCOMME", String.class).eq((Field) Factory.inline(""))
				.and(Factory.field("CDCANT", String.class).eq((Field) Factory.inline("")))));

	return s;
    }

    private boolean salva() {
	if (checkData()) {
	    // A failed write answers false, so the pending change is kept.
	    return persist();
	} else {
	    return false;
	}

    }

    public void setInput(String codcli, boolean solaVisualizzazione,
	    String tipoConto, String flag) {

	// Selecting the same account again neither prompts nor reloads.
	if (this.codcli != null && this.codcli.equals(codcli)) {
	    // non faccio nulla
	} else {

	    this.tipoConto = tipoConto;
	    this.flag = flag;

	    cambiataSelezione = true;

	    int azione;

	    // The prompt runs while codcli still names the previous account, so salva writes to that
	    // account.
	    azione = promptToSaveOnClose();

	    cambiataSelezione = false;

	    if (azione == ISaveablePart2.YES) {
		salva();
	    }

	    // The new code is assigned only after the pending save.
	    this.codcli = codcli;

	    // Read-only mode disables both actions and, through recursiveSetEnabled, every widget
	    // under cmp.
	    reload.setEnabled(!solaVisualizzazione);
	    save.setEnabled(!solaVisualizzazione);
	    recursiveSetEnabled(cmp, !solaVisualizzazione);

	    loadData();

	}

    }

    /**
     * Disables or enables a control and, for a Composite, every descendant.
     */
    private static void recursiveSetEnabled(final Control ctrl,
	    final boolean enabled) {
	if (ctrl instanceof Composite) {
	    Composite comp = (Composite) ctrl;
	    comp.setEnabled(enabled);

	    for (Control c : comp.getChildren()) {
		recursiveSetEnabled(c, enabled);
	    }
	} else {
	    ctrl.setEnabled(enabled);
	}
    }
}
