/*
 * Shows a grid of certification supplies, each keyed by the ANFOAA, TPINAA and NUFOAA fields, and
 * lets the user tick rows, filter them by state and run toolbar actions on the ticked ones:
 * extract new data, reload, print PDFs, build the transmission text file and confirm. Ticks are
 * not stored in the grid items but in the elementSelect set, which is shared with the content
 * provider and read by the check-column label provider. Each action sorts the ticked records into
 * elementExtract or elementError by state, clears the ticks, processes the accepted copy and then
 * reloads through ricarica. createPartControl must run before anything else, because it creates
 * the viewer, the provider and the actions that the other methods use. Row highlight changes are
 * forwarded to the percipient view through filterPercipientView, and events arrive through the two
 * observerEvents methods while the view is registered.
 */
package it.smi.adex.views.singlecertification;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.singlecertification.SingleCertificationAContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.CreateSingleCertificationPdfJob;
import it.smi.adex.jobs.CreateTextFileJob;
import it.smi.adex.utils.ADEControlProceduresUtil;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.CGU15I0FUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.singleCertification.SingleCertDelete;
import it.smi.adex.utils.singleCertification.SingleCertificationUtils;
import it.smi.adex.views.itVatDeclaration.DockerFileOpener;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.adex.wrapper.CGCEU15Wrapper;
import it.smi.connection.http.HttpSettingsUtils;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.event.Observes;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The workbench calls createPartControl once when it builds the view and calls dispose when the
 * view closes, so all widget and provider fields are null before the first call.
 */
public class SingleCertificationAView extends ViewPart {

    private static final Logger log = Logger.getLogger(SingleCertificationAView.class);

    /**
     * Public identifier of this view; it does not match the class name, so any lookup of this view
     * must use this constant.
     */
    public static final String ID = "it.smi.adex.v.SingleCertificationExtraction";

    /**
     * Key of the check column; the tick shown there is read from elementSelect by
     * GridCellCheckProvider, not from a value stored in the record under this key.
     */
    private static final String FLSEL = "FLSEL";

    /**
     * Record field names; the three key fields together identify one supply in the delete, detail,
     * totals, filter, PDF and confirm calls, while STATE_FIELD holds the state codes ("", "A", "I"
     * or "C") that the actions test.
     */
    public static final String STATE_FIELD = "STATAA";
    public static final String CGU15A0F_ANFOAA = "ANFOAA";
    public static final String CGU15A0F_TPINAA = "TPINAA";
    public static final String CGU15A0F_NUFOAA = "NUFOAA";
    public static final String CGU15A0F_DTESAA = "DTESAA";

    /**
     * The rows the user has ticked; the same set object is handed to the content provider, changed
     * by the check editor, the popup items and the space key, and emptied by each action once it
     * has sorted the ticks.
     */
    private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
    /**
     * Scratch sets that are filled during a single action run (records that pass the action's
     * state test go to elementExtract, the rest go to elementError); once they have been filled,
     * both are cleared before the action returns, so the next run starts empty.
     */
    private final HashSet<SimpleRecord> elementExtract = new HashSet<SimpleRecord>();
    private final HashSet<SimpleRecord> elementError = new HashSet<SimpleRecord>();

    private SingleCertificationAContentProvider provider;

    private GridTableViewer viewer;

    /**
     * The four state filter boxes, indexed like orderedValues, so checks[i] switches the filter
     * for orderedValues[i].
     */
    CCheckBox[] checks;

    /**
     * Kept as fields so that refreshActionState can re-evaluate their enablement after each
     * reload.
     */
    private RefreshAction refAction;
    private CreatePdfAction pdfAction;
    private CreateTxtAction txtAction;
    private ConfirmCertificationAction confirmAction;

    private static final String titleMessageDialog = "Errori";

    /* ERROR MESSAGE */
    private static final String txtMsg = "Sono state scelte estrazioni dati che non si possono includere nel file .txt. Premendo 'OK' sarà possibile proseguire e le estrazioni non idonee verranno automaticamente deselezionate.";
    private static final String noSelection = "Selezionare con il check almeno un record.";
    private static final String pdfMsg = "Sono state scelte estrazioni dati che non si possono includere nel file PDF. Premendo 'OK' sarà possibile proseguire e le estrazioni non idonee verranno automaticamente deselezionate.";
    private static final String confirmErrorMsg = "Sono state scelte estrazioni dati non valide per la conferma. Premendo 'OK' sarà possibile proseguire e le estrazioni non idonee verranno automaticamente deselezionate.";
    private static final String confirmConfirmation = "Se viene confermata la fornitura di certificazione i dati non saranno piu manutenzionabili. Premere 'OK' per confermare.";
    /**
     * %1$s receives the text "year - type - progressive" of the supply that has no complete
     * protocol.
     */
    private static final String noProtocolMsg = "Nella fornitura %1$s non sono presenti entrambe o una delle parti del protocollo assegnato, compilarle correttamente per generare il file di trasmissione";

    /**
     * State codes matched to the filter boxes by index: chxState1 filters "", chxState2 "A",
     * chxState3 "I" and chxState4 "C"; the length must stay equal to the four boxes created in
     * createPartControl.
     */
    static final String[] orderedValues = {
            "",
            "A",
            "I",
            "C"};

    /**
     * Builds the UI in a fixed order: the provider must exist before setLabelProvider, because the
     * label providers receive it, and all four actions must exist before the closing
     * refreshActionState call, which dereferences them.
     */
    @Override
    public void createPartControl(Composite parent) {
        // Registration routes the two observerEvents methods' events to this instance until
        // dispose removes it.
        EventManager.registerObserver(this);
        Control context = UIUtils.createWidgetFromXWT(parent, this.getClass());

        /*
         * TABELLA CERT UNICA
         */
        Grid table = (Grid) XWT.findElementByName(context, "table");
        viewer = new GridTableViewer(table);
        // Hash lookup lets viewer.update(element, null) find the matching grid item by element,
        // which the tick handlers use to repaint single rows.
        viewer.setUseHashlookup(true);

        final Menu menuPopup = new Menu(viewer.getControl());
        viewer.getControl().setMenu(menuPopup);
        MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
        popupSel.setText("Seleziona");
        popupSel.setImage(Images.get("icons/visible.gif"));
        popupSel.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Adds every highlighted row to elementSelect and then repaints only those rows,
                // so the check provider reads the new ticks.
                IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
                Object[] objs = ss.toArray();
                for (Object o : objs) {
                    elementSelect.add((SimpleRecord) o);
                }
                viewer.update(objs, null);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }
        });
        MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
        popupDes.setText("Deseleziona");
        popupDes.setImage(Images.get("icons/invisible.gif"));
        popupDes.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Removes the highlighted rows from the ticks; rows that were not ticked are
                // ignored by HashSet.remove.
                IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
                Object[] objs = ss.toArray();
                for (Object o : objs) {
                    elementSelect.remove(o);
                }
                viewer.update(objs, null);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }
        });
        final MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
        popupDelete.setText("Elimina fornitura");
        popupDelete.setImage(Images.get("icons/cross.png"));
        popupDelete.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Processes every highlighted row separately; key values go through String.valueOf
                // before BigDecimal, so the field may hold a number or numeric text (2023 gives
                // "2023", which gives 2023), while a null value turns into "null" and makes the
                // BigDecimal constructor throw NumberFormatException.
                IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
                Object[] objs = ss.toArray();
                for (Object object : objs) {
                    if (object instanceof SimpleRecord) {
                        SimpleRecord record = (SimpleRecord) object;
                        BigDecimal year = new BigDecimal(String.valueOf(record.get(CGU15A0F_ANFOAA)));
                        String type = String.valueOf(record.get(CGU15A0F_TPINAA));
                        BigDecimal prog = new BigDecimal(String.valueOf(record.get(CGU15A0F_NUFOAA)));
                        // Confirmed supplies are refused with a message, and the loop moves on to
                        // the next highlighted row.
                        if (record.get(STATE_FIELD).equals("C")) {
                            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
                            mb.setText(getTitle());
                            mb.setMessage(String.format("La fornitura %1$s non può essere cancellata perchè già confermata",
                                    year + " - " + type + " - " + prog));
                            mb.open();
                        } else {
                            // A failed delete reports the error, but the loop still continues, so
                            // later rows are still deleted.
                            boolean isOk = SingleCertDelete.deleteData(true, year, type, prog, "", BigDecimal.ZERO);
                            if (!isOk) {
                                MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
                                mb.setText(getTitle());
                                mb.setMessage("Errore durante l'operazione di cancellazione");
                                mb.open();
                            }
                        }
                    }
                }
                // A single reload after the whole loop; if the provider is dirty and the user
                // declines the prompt, the deleted rows stay visible until the next reload.
                ricarica(viewer);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }
        });
        MenuItem popupDett = new MenuItem(menuPopup, SWT.NONE);
        popupDett.setText("Visualizza frontespizio");
        popupDett.setImage(Images.get("icons/details_view.gif"));
        popupDett.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
                Object[] objs = ss.toArray();
                // Only the first highlighted row is used; menuShown disables every item when
                // nothing is highlighted, so objs[0] exists when this runs from the menu.
                Object objs0 = objs[0];
                if (objs0 instanceof SimpleRecord) {
                    SimpleRecord record = (SimpleRecord) objs0;
                    SingleCertificationBFormDialog detailDialog = new SingleCertificationBFormDialog(Display.getCurrent().getActiveShell());
                    // create() builds the dialog before open(), so the key can be set and loadData
                    // can run before the dialog is shown.
                    detailDialog.create();
                    detailDialog.setValLoadData(new BigDecimal(String.valueOf(record.get(CGU15A0F_ANFOAA))), String.valueOf(record.get(CGU15A0F_TPINAA)),
                            new BigDecimal(String.valueOf(record.get(CGU15A0F_NUFOAA))));
                    detailDialog.loadData();
                    detailDialog.open();
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }
        });
        MenuItem popupTotals = new MenuItem(menuPopup, SWT.NONE);
        popupTotals.setText("Riepilogo totali");
        popupTotals.setImage(Images.get("icons/sum.png"));
        popupTotals.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
                Object[] objs = ss.toArray();
                Object objs0 = objs[0];
                if (objs0 instanceof SimpleRecord) {
                    SimpleRecord record = (SimpleRecord) objs0;
                    // The supply key is passed to the constructor here, unlike the detail dialog,
                    // which receives it through setValLoadData after create().
                    SingleCertificationTotalsDialog totalsDialog = new SingleCertificationTotalsDialog(Display.getCurrent().getActiveShell(),
                            new BigDecimal(String.valueOf(record.get(CGU15A0F_ANFOAA))), String.valueOf(record.get(CGU15A0F_TPINAA)),
                            new BigDecimal(String.valueOf(record.get(CGU15A0F_NUFOAA))));
                    totalsDialog.create();
                    totalsDialog.open();
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }
        });
        menuPopup.addMenuListener(new MenuListener() {

            @Override
            public void menuHidden(MenuEvent e) {
            }

            // menuShown looks only at the first highlighted row, so delete stays enabled when that
            // row is unconfirmed even if other highlighted rows are confirmed; the delete handler
            // still checks each row's state.
            @Override
            public void menuShown(MenuEvent e) {
                IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
                Object[] objs = ss.toArray();
                // Without a selected row every item is disabled.
                for (MenuItem item : ((Menu) e.widget).getItems())
                    item.setEnabled(objs.length > 0);
                if (objs.length == 0)
                    return;
                SimpleRecord sr = (SimpleRecord) objs[0];
                if (sr.get(STATE_FIELD).equals("C")) {
                    popupDelete.setEnabled(false);
                } else {
                    popupDelete.setEnabled(true);
                }
            }
        });

        // Preparo la struttura con i campi che possono comparire nella griglia
        Metadata M = new Metadata();
        // Each column is registered under its field name; setLabelProvider and gw.setEditor later
        // look columns up by the same names, so any name used there must be added here first.
        GridWrapper gw = new GridWrapper(viewer, M);
        M.add(new ColumnMetadata("Selezione", FLSEL, DataType.BOOL, true, false, Boolean.FALSE, false, false, 80));
        M.add(new ColumnMetadata("Anno", CGU15A0F_ANFOAA, DataType.DECIMAL, true, true, null, true, false, 70));
        M.add(new ColumnMetadata("Stato", STATE_FIELD, DataType.STRING, true, true, null, false, false, 90));
        M.add(new ColumnMetadata("Tipo certificazione", CGU15A0F_TPINAA, DataType.STRING, true, true, null, true, false, 100));
        M.add(new ColumnMetadata("Progressivo certificazione", CGU15A0F_NUFOAA, DataType.DECIMAL, true, true, null, true, false, 100));
        M.add(new ColumnMetadata("Data estrazione", CGU15A0F_DTESAA, DataType.DECIMAL, true, true, null, false, false, 100));

        // Preparo il content provider
        provider = new SingleCertificationAContentProvider(M, elementSelect);
        // Rows in the provider's grey map refuse the toggle: update repaints the row from
        // elementSelect and undoes the click. Otherwise true adds the row to the ticks and false
        // removes it. Rows enter the grey map only when GridCellCheckProvider paints them, so a
        // row is locked only after it has been drawn once.
        gw.setEditor(FLSEL, new CheckEditingSupport(viewer) {

            @Override
            public void setValue(Object element, Object value) {
                SimpleRecord elem = (SimpleRecord) element;
                if (provider.getGreyMap().contains(element)) {
                    viewer.update(element, null);
                } else {
                    Boolean b = (Boolean) value;
                    if (b) {
                        elementSelect.add(elem);
                    } else {
                        elementSelect.remove(elem);
                    }
                }
            }
        });
        // Only the FLSEL column gets the check provider; every other column gets
        // ACellLabelProvider with "C" as the last argument.
        setLabelProvider(M, gw, FLSEL, true);
        setLabelProvider(M, gw, STATE_FIELD, false);
        setLabelProvider(M, gw, CGU15A0F_ANFOAA, false);
        setLabelProvider(M, gw, CGU15A0F_TPINAA, false);
        setLabelProvider(M, gw, CGU15A0F_NUFOAA, false);
        setLabelProvider(M, gw, CGU15A0F_DTESAA, false);

        // One adapter serves all four boxes; e.widget tells which box changed, and
        // recalcStateFilter needs that box to undo the change.
        SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                CCheckBox chx = (CCheckBox) e.widget;
                recalcStateFilter(chx);
            }
        };
        checks = new CCheckBox[4];
        // Finds chxState1..chxState4 and lblState1..lblState4 in the XWT layout; the count 4
        // matches orderedValues.
        for (int i = 0; i < 4; i++) {
            final CCheckBox chx = (CCheckBox) XWT.findElementByName(context, "chxState" + (i + 1));
            chx.addSelectionListener(stateSelectionAdapter);
            checks[i] = chx;
            final Label lbl = (Label) XWT.findElementByName(context, "lblState" + (i + 1));
            // A click on a label flips its box and then calls recalcStateFilter directly, the same
            // call that the box's own listener makes.
            lbl.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseDown(MouseEvent e) {
                    chx.setSelection(!chx.getSelection());
                    recalcStateFilter(chx);
                }
            });
        }
        // refreshLegenda reaches the layout through checks[0], so it must run after the loop has
        // filled the array.
        refreshLegenda();
        viewer.setContentProvider(provider);

        /*
         * Aggiunto la possibilità di selezionare le righe
         * prementando la barra spaziatrice
         */
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // The new tick state comes from the first highlighted row and is applied to all
                // highlighted rows: with A ticked and first, and B unticked, both end up unticked;
                // with A unticked, both end up ticked.
                if (e.keyCode == SWT.SPACE) {
                    IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
                    boolean check = !elementSelect.contains(ss.getFirstElement());
                    Object[] objs = ss.toArray();
                    for (Object o : objs) {
                        if (check) {
                            elementSelect.add((SimpleRecord) o);
                        } else {
                            elementSelect.remove(o);
                        }
                    }
                    viewer.update(objs, null);
                }
            }
        });

        // Items appear in the order they are added, and the separators split the toolbar into
        // extract, reload, output and confirm groups.
        IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
        tbm.add(new ExtractSingleCertificationByParameterAction());
        tbm.add(new Separator());
        refAction = new RefreshAction();
        tbm.add(refAction);
        tbm.add(new Separator());
        pdfAction = new CreatePdfAction();
        tbm.add(pdfAction);
        txtAction = new CreateTxtAction();
        tbm.add(txtAction);
        tbm.add(new Separator());

        confirmAction = new ConfirmCertificationAction();
        tbm.add(confirmAction);

        gw.apply("C");
        QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
        tm.setOpen(true);

        // The first load calls gw.reload directly, skipping the dirty prompt that ricarica shows,
        // and then selects row 0 so the percipient view and the actions follow the first supply.
        gw.reload();
        viewer.getGrid().setSelection(0);
        refreshActionState();
        filterPercipientView(viewer);

        // Each change of the highlighted rows filters the percipient view again on the first
        // highlighted row.
        viewer.getGrid().addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                filterPercipientView(viewer);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Do nothing
            }
        });
    }

    /**
     * If the percipient view is not open in the active page, nothing happens. With no highlighted
     * row it is filtered on the key zero, "", zero; otherwise it is filtered on the first row's
     * key. The found view must be a SingleCertificationDView, or the cast fails.
     */
    public void filterPercipientView(GridTableViewer viewer) {
        // The lookup runs on each call, so a reopened view is the one filtered.
        IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.SingleCertificationPercipient");
        if (view != null) {
            SingleCertificationDView percipeintView = (SingleCertificationDView) view;
            IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
            Object[] objs = ss.toArray();
            if (objs.length == 0) {
                percipeintView.filterByKey(BigDecimal.ZERO, "", BigDecimal.ZERO);
                return;
            }
            SimpleRecord record = ((SimpleRecord) objs[0]);
            if (record != null) {
                percipeintView.filterByKey(new BigDecimal(String.valueOf(record.get(CGU15A0F_ANFOAA))), String.valueOf(record.get(CGU15A0F_TPINAA)),
                        new BigDecimal(String.valueOf(record.get(CGU15A0F_NUFOAA))));
            }
        }
    }

    /**
     * Collects the codes of the ticked boxes and turns them into a state filter on the provider,
     * then reloads. The chx argument is the box that has just changed, which is needed to undo
     * that change.
     */
    void recalcStateFilter(final CCheckBox chx) {
        ArrayList<String> strs = new ArrayList<String>();

        for (int i = 0; i < checks.length; i++) {
            if (checks[i].getSelection()) {
                strs.add(orderedValues[i]);
            }
        }

        // Unticking the last box is refused by ticking it again, so at least one state stays
        // selected and no reload happens.
        if (strs.isEmpty()) {
            chx.setSelection(true);
        } else {
            // With unsaved provider changes, a declined reload prompt undoes the box change
            // further down, so the boxes keep matching the active filter.
            if (!provider.isDirty()
                    || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {

                // All four ticked removes the filter; one ticked uses EqualTo; two or three use
                // InSet. For example, boxes 2 and 4 give ["A", "C"] and an InSet filter.
                if (strs.size() == checks.length) {
                    provider.removeFilter(STATE_FIELD);
                } else {
                    if (strs.size() == 1) {
                        provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD,
                                FilterOperator.EqualTo, strs.toArray()));
                    } else {
                        provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD,
                                FilterOperator.InSet, strs.toArray()));
                    }
                }
                // The reload runs under a busy cursor, and the tracker refresh follows it so that
                // the tracker reflects the new rows.
                BusyIndicator.showWhile(viewer.getGrid().getDisplay(), new Runnable() {

                    @Override
                    public void run() {
                        reloadGrid(viewer);
                        GridWrapper.get(viewer).getTrackerManager().refreshTracker();
                    }
                });
            } else {
                chx.setSelection(!chx.getSelection());
            }
        }
    }

    /**
     * Forces the toolbar to redraw and re-lays out the composite three parents above the first
     * filter box, so this depends on the boxes keeping that nesting depth in the XWT layout.
     */
    private void refreshLegenda() {
        getViewSite().getActionBars().getToolBarManager().update(true);
        // refresh the dashboard
        checks[0].getParent().getParent().getParent().layout(true, true);
    }

    /**
     * Both provider kinds receive the column index and metadata looked up by field name, plus the
     * provider field, which must already be assigned.
     */
    private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
        gw.setLabelProvider(fullfieldName, check ?
                new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName))
                :
                new ACellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName), "C"));
    }

    /**
     * Draws the check column from elementSelect rather than from record data. Rows that the
     * provider reports as fake are skipped. When setColorSingleCertification returns true, the row
     * is greyed and its record is added to the provider's grey map, which from then on blocks the
     * check editor for that row.
     */
    private class GridCellCheckProvider
            extends GridCellLabelProvider {

        public GridCellCheckProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata) {
            super(i, provider, metadata, "C");
        }

        @Override
        public void update(ViewerCell cell) {
            if ((cell.getElement() instanceof SimpleRecord)) {
                if (provider.isFakeRecord(((SimpleRecord) cell.getElement()))) {
                    return;
                }
                SimpleRecord elem = (SimpleRecord) cell.getElement();
                Boolean b = elementSelect.contains(elem);
                ((GridItem) cell.getItem()).setChecked(b);
                /* GESTIONE DEL COLORE */
                if (setColorSingleCertification(cell)) {
                    ((GridItem) cell.getItem()).setGrayed(true);
                    // The contains test means that repeated repaints add a record to the grey map
                    // only when it is absent.
                    if (!((SingleCertificationAContentProvider) provider).getGreyMap().contains(cell.getElement())) {
                        ((SingleCertificationAContentProvider) provider).addGreyElement(cell.getElement());
                    }
                }
            }
        }

        @Override
        public String getToolTipText(Object element) {
            return "";
        }
    }

    @Override
    public void setFocus() {
        // Gives keyboard focus to the grid, so the space-key handler works as soon as the view is
        // activated.
        viewer.getGrid().setFocus();
    }

    /**
     * Reloads only when the provider is clean or the user confirms the prompt, but it refreshes
     * the tracker in both cases.
     */
    public void ricarica(GridTableViewer viewer) {
        if (!provider.isDirty()
                || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
            reloadGrid(viewer);
        }
        GridWrapper.get(viewer).getTrackerManager().refreshTracker();
    }

    /**
     * Reloads the grid, selects its first row and updates the percipient view and the actions.
     */
    private void reloadGrid(GridTableViewer viewer) {
        GridWrapper.get(viewer).reload();
        // Selecting row 0 makes the following filterPercipientView call use the first loaded
        // supply.
        viewer.getGrid().setSelection(0);
        filterPercipientView(viewer);
        refreshActionState();
    }

    /**
     * Each action overrides isEnabled to compute its state from the grid's row count; passing that
     * value to setEnabled stores it and notifies the action's listeners, such as the toolbar item,
     * when it changes.
     */
    private void refreshActionState() {
        refAction.setEnabled(refAction.isEnabled());
        pdfAction.setEnabled(pdfAction.isEnabled());
        txtAction.setEnabled(txtAction.isEnabled());
        confirmAction.setEnabled(confirmAction.isEnabled());
    }

    class ExtractSingleCertificationByParameterAction
            extends Action {

        /**
         * This action has no isEnabled override, so it stays enabled even on an empty grid, where
         * it is the way to load data.
         */
        public ExtractSingleCertificationByParameterAction() {
            super();
            setId("year");
            setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
            setToolTipText("Estrai dati certificazione unica");
        }

        /**
         * On OK the year text becomes a BigDecimal, so a non-numeric year throws
         * NumberFormatException. The overwrite flag becomes "S" or "N", and the wrapper is invoked
         * with "I", an empty date text and three values from SettingsUtils. A failure shows the
         * wrapper's error message, and the grid is reloaded in both cases; Cancel does nothing.
         */
        @Override
        public void run() {
            // Controllo presenza data elaborazione e passo al dialogo
            String datElabTRIM = "";
            CGU15I0FUtils.checkCGU15I0F();
            SingleCertParameterDialog dialog = new SingleCertParameterDialog(viewer.getControl().getShell());
            int ok = dialog.open();
            if (ok == Dialog.OK) {
                String p_anno = dialog.getYear();
                String p_overwrite = dialog.overwriteData() == true ? "S" : "N";
                CGCEU15Wrapper cgi15 = new CGCEU15Wrapper();
                boolean isOk = cgi15.invoke("I", datElabTRIM, new BigDecimal(p_anno),
                        p_overwrite, BigDecimal.ZERO, "",
                        BigDecimal.ZERO, SettingsUtils.getInstance().getNoticeCodeToExemptionCode(),
                        new BigDecimal(SettingsUtils.getInstance().getNoticeRowToExemptionCode()), new BigDecimal(SettingsUtils.getInstance().getNoticeRowParticularCases()));
                if (!isOk) {
                    MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
                    mb.setText("Errore");
                    mb.setMessage(cgi15.getErrorMessage());
                    mb.open();
                }
                ricarica(viewer);
            }
        }
    }

    class RefreshAction
            extends Action {

        public RefreshAction() {
            super();
            setId("refresh");
            setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
            setToolTipText("Ricarica");
        }

        @Override
        public void run() {
            ricarica(viewer);
        }

        @Override
        public boolean isEnabled() {
            if (viewer.getGrid().getItemCount() > 0) {
                return true;
            }
            return false;
        }
    }

    /* CREAZIONE TRASMISSIONE */
    class CreateTxtAction extends Action {

        /**
         * Builds the transmission text file: one file per accepted supply, followed, for years
         * from 2021 onwards, by the control procedure on that file.
         */
        public CreateTxtAction() {
            super();
            setId("createTextFile");
            setImageDescriptor(Images.getDescriptor("icons/table.png"));
            setToolTipText("Crea file di testo");
        }

        @Override
        public void run() {
            // When SingleCertificationUtils reports the send function as disabled, the action
            // stops before touching the ticks.
            if (SingleCertificationUtils.isSendFunctionDisabled(getDescription(), viewer.getGrid().getShell())) {
                return;
            }
            if (!elementSelect.isEmpty()) {
                Iterator<SimpleRecord> i = elementSelect.iterator();
                while (i.hasNext()) {
                    SimpleRecord elem = i.next();
                    // Supplies in state "C" or "A" are rejected; only states "" and "I" (and any
                    // other code) are accepted for the file.
                    if (elem.get(STATE_FIELD).equals("C") || elem.get(STATE_FIELD).equals("A")) {
                        elementError.add(elem);
                    } else {
                        elementExtract.add(elem);
                    }
                }
                if (elementError.size() != 0) {
                    // Declining the prompt empties both scratch sets but leaves the ticks
                    // untouched, so the user can fix the choice and run again.
                    if (!UIUtils.getConfirmQuestionMessage(titleMessageDialog, txtMsg)) {
                        elementError.clear();
                        elementExtract.clear();
                        return;
                    }
                }
                // The ticks are cleared and repainted before processing, and the accepted records
                // are cloned so that the scratch sets can be emptied at once.
                Object[] objs = elementSelect.toArray();
                elementSelect.clear();
                viewer.update(objs, null);
                HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
                elementExtract.clear();
                elementError.clear();
                if (!cp.isEmpty()) {
                    for (SimpleRecord simpleRecord : cp) {
                        // Supplies of type "A" or "S" must have both protocol parts; one that
                        // lacks them gets an error and no file, and the loop continues with the
                        // next record.
                        if ((simpleRecord.get(CGU15A0F_TPINAA).equals("A") ||
                                simpleRecord.get(CGU15A0F_TPINAA).equals("S")) &&
                                !SingleCertificationUtils.haveAllCertificationProtocol(
                                        new BigDecimal(String.valueOf(simpleRecord.get(CGU15A0F_ANFOAA))),
                                        String.valueOf(simpleRecord.get(CGU15A0F_TPINAA)),
                                        new BigDecimal(String.valueOf(simpleRecord.get(CGU15A0F_NUFOAA))))) {

                            String messageNoProtocol =
                                    String.format(noProtocolMsg, String.valueOf(simpleRecord.get(CGU15A0F_ANFOAA)) + " - " +
                                            String.valueOf(simpleRecord.get(CGU15A0F_TPINAA)) + " - " + String.valueOf(simpleRecord.get(CGU15A0F_NUFOAA)));
                            MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), messageNoProtocol);
                        } else {
                            // Each record gets its own job with a one-element set. join blocks the
                            // calling thread until that job ends, so the file exists before its
                            // name is read and controlled.
                            HashSet<SimpleRecord> set = new HashSet<SimpleRecord>();
                            set.add(simpleRecord);
                            // This cast needs the field to hold a BigDecimal, whereas the other
                            // key reads go through String.valueOf; it sits outside the try, so a
                            // ClassCastException is not caught there.
                            BigDecimal year = (BigDecimal) simpleRecord.get(CGU15A0F_ANFOAA);
                            Job textJob = SingleCertificationUtils.getTextJob("Creazione file .txt...", viewer, set);
                            textJob.schedule();
                            String fileNamePath = "";
                            try {
                                textJob.join();
                                if (year.compareTo(new BigDecimal(2021)) >= 0) {
                                    // The name comes from a static getter on CreateTextFileJob and
                                    // is read right after join, so it refers to the file of the
                                    // job just finished.
                                    String fileName = CreateTextFileJob.getFileName().getName().trim();
                                    String destPath = SettingsUtils.getInstance().getSingleCertDirectoryPath();
                                    fileNamePath = destPath + File.separator + fileName;
                                    ADEControlProceduresUtil ivm = new ADEControlProceduresUtil();
                                    HttpSettingsUtils.initHttpProxySettings(ivm);
                                    // The procedure code is "CUR" plus the last two digits of the
                                    // year after the supply year: 2023 plus one gives "2024",
                                    // substring(2, 4) gives "24", so the code is "CUR24".
                                    ivm.build("CUR" + year.add(BigDecimal.ONE).toString().substring(2, 4), fileNamePath);
                                    // The .wri and .dcm paths replace the extension after the last
                                    // dot: "/out/f.txt" gives "/out/f.wri" and "/out/f.dcm". A
                                    // name without a dot makes lastIndexOf return -1 and substring
                                    // throw, which the catch reports.
                                    File fileWri = new File((fileNamePath.substring(0, fileNamePath.lastIndexOf(".")).concat(".wri")));
                                    File fileDcm = new File((fileNamePath.substring(0, fileNamePath.lastIndexOf(".")).concat(".dcm")));
                                    // When no .dcm file exists after the control, changeStatus
                                    // clears the supply's state in all four tables; the .wri file
                                    // is then opened in both cases.
                                    if (!fileDcm.exists()) {
                                        changeStatus(simpleRecord);
                                    }
                                    Program.launch(fileWri.toString());
                                }
                            } catch (Exception e) {
                                log.error("Errore nella chiamata al servizio di controllo dell'Agenzia delle Entrate per la validazione del file da inviare: " + fileNamePath +
                                        ", " + e.getMessage(), e);
                                MessageDialog.openError(viewer.getGrid().getShell(), "Controllo certificazione unica",
                                        "Problema nella chiamata al servizio di controllo dell'Agenzia delle Entrate per la validazione del file da inviare. Verificare il file prima di procedere all'invio.");
                            }
                        }
                    }
                    // One reload after all records, so the grid shows any state that changeStatus
                    // cleared.
                    ricarica(viewer);
                }
            } else {
                UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
            }
        }

        @SneakyThrows
        private void changeStatus(SimpleRecord simpleRecord) {
            BigDecimal year = simpleRecord.getBigDecimal(CGU15A0F_ANFOAA);
            String type = simpleRecord.getString(CGU15A0F_TPINAA);
            BigDecimal prog = simpleRecord.getBigDecimal(CGU15A0F_NUFOAA);
            String updateFileA = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGU15A0F")
                    + " SET STATAA" + " = '' WHERE ANFOAA = ? AND TPINAA = ? AND NUFOAA = ?";
            String updateFileB = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGU15B0F")
                    + " SET STATBB = '' WHERE ANFOBB = ? AND TPINBB = ? AND NUFOBB = ?";
            String updateFileD = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGU15D0F")
                    + " SET STATDD = '' WHERE ANFODD = ? AND TPINDD =  ? AND NUFODD = ?"
                    + " AND MANUDD <> 'X' AND MANUDD <> 'Y'";
            String updateFileH = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGU15H0F")
                    + " SET STATHH = '' WHERE ANFOHH = ? AND TPINHH = ? AND NUFOHH = ?"
                    + " AND MANUHH <> 'X' AND MANUHH <> 'Y'";
            try (PreparedStatement psA = StatementFactory.newPreparedStatement(updateFileA);
                    PreparedStatement psB = StatementFactory.newPreparedStatement(updateFileB);
                    PreparedStatement psD = StatementFactory.newPreparedStatement(updateFileD);
                    PreparedStatement psH = StatementFactory.newPreparedStatement(updateFileH)) {
                // The counter restarts at 0 for each statement, so every statement binds year,
                // type and progressive to parameters 1, 2 and 3 in the order of its WHERE clause.
                int i = 0;
                psA.setBigDecimal(++i, year);
                psA.setString(++i, type);
                psA.setBigDecimal(++i, prog);
                i = 0;
                psB.setBigDecimal(++i, year);
                psB.setString(++i, type);
                psB.setBigDecimal(++i, prog);
                i = 0;
                psD.setBigDecimal(++i, year);
                psD.setString(++i, type);
                psD.setBigDecimal(++i, prog);
                i = 0;
                psH.setBigDecimal(++i, year);
                psH.setString(++i, type);
                psH.setBigDecimal(++i, prog);
                // The updates run in the order A, B, D, H; an SQLException is logged and the
                // remaining updates are skipped, while statements that already ran are not undone
                // by this code.
                psA.executeUpdate();
                psB.executeUpdate();
                psD.executeUpdate();
                psH.executeUpdate();
            } catch (SQLException e) {
                log.error("Errore in esecuzione query di update per pulizia stato in caso di errore nella creazione file txt, " + e.getMessage(), e);
            }
        }

        @Override
        public boolean isEnabled() {
            if (viewer.getGrid().getItemCount() > 0) {
                return true;
            }
            return false;
        }
    }

    /* CREAZIONE REPORT */
    class CreatePdfAction extends Action {

        /**
         * printSignature is flipped by the dropdown's check item, lasts as long as the action, and
         * is passed to every PDF job; menu is created on the first arrow click and disposed with
         * the tool item.
         */
        boolean printSignature = false;
        Menu menu;

        public CreatePdfAction() {
            super("", Action.AS_DROP_DOWN_MENU);
            setId("print");
            setImageDescriptor(Images.getDescriptor("icons/13694.e_print_topic.gif"));
            setToolTipText("Stampa fornitura");
        }

        @Override
        public void runWithEvent(Event event) {
            // The arrow part of the dropdown opens the options menu, and a click on the button
            // body prints the ticked supplies.
            if (event.detail == SWT.ARROW) {
                ToolItem ti = (ToolItem) event.widget;
                if (menu == null) {
                    // The listener disposes the menu together with the tool item and unregisters
                    // itself, so a new tool item will build a fresh menu.
                    ti.addDisposeListener(new DisposeListener() {

                        @Override
                        public void widgetDisposed(DisposeEvent e) {
                            if (menu != null) {
                                menu.dispose();
                                menu = null;
                                ((ToolItem) e.widget).removeDisposeListener(this);
                            }
                        }
                    });
                    menu = new Menu(ti.getParent().getShell(), SWT.POP_UP);
                    MenuItem miWithSignature = new MenuItem(menu, SWT.CHECK);
                    miWithSignature.setText("Stampa firma del sostituto di imposta");
                    miWithSignature.addSelectionListener(new SelectionAdapter() {

                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            printSignature = !printSignature;
                        }
                    });
                    // The new check item starts from the current flag, so a rebuilt menu shows the
                    // value the user chose earlier.
                    miWithSignature.setSelection(printSignature);
                }
                Rectangle rect = ti.getBounds();
                // The menu opens just below the item: bounds x=40, y=0, height=22 give the toolbar
                // point (40, 22), which toDisplay converts to screen coordinates.
                Point pt = new Point(rect.x, rect.y + rect.height);
                pt = ti.getParent().toDisplay(pt);
                menu.setLocation(pt.x, pt.y);
                menu.setVisible(true);
            } else {
                // Unlike the text and confirm actions, every ticked record is accepted for
                // printing, whatever its state.
                if (!elementSelect.isEmpty()) {
                    Iterator<SimpleRecord> i = elementSelect.iterator();
                    while (i.hasNext()) {
                        SimpleRecord elem = i.next();
                        elementExtract.add(elem);
                    }
                    if (elementError.size() != 0) {
                        if (!UIUtils.getConfirmQuestionMessage(titleMessageDialog, pdfMsg)) {
                            elementError.clear();
                            elementExtract.clear();
                            return;
                        }
                    }
                    Object[] objs = elementSelect.toArray();
                    elementSelect.clear();
                    viewer.update(objs, null);
                    HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
                    elementExtract.clear();
                    elementError.clear();
                    if (!cp.isEmpty()) {
                        for (SimpleRecord record : cp) {
                            boolean draft = false;
                            // States "C" and "I" print as final copies; any other state, such as
                            // "" or "A", prints as a draft.
                            if (record.get(STATE_FIELD).equals("C") || record.get(STATE_FIELD).equals("I")) {
                                draft = false;
                            } else {
                                draft = true;
                            }
                            // One job per supply is scheduled without waiting, so the jobs may
                            // still be running when the directory is opened and the grid reloaded.
                            Job job = new CreateSingleCertificationPdfJob("Creazione report PDF...",
                                    String.valueOf(record.get(CGU15A0F_ANFOAA)),
                                    String.valueOf(record.get(CGU15A0F_TPINAA)),
                                    String.valueOf(record.get(CGU15A0F_NUFOAA)),
                                    null, null, null,
                                    draft, true, printSignature);
                            job.schedule();
                        }
                        // A stored preference value of 1 opens the output directory after
                        // printing; any other value, including an unset one, skips it.
                        int open = new ScopedPreferenceStore(InstanceScope.INSTANCE, "it.smi.adex").getInt("afterPdfCreate");
                        if (open == 1) {
                            String osName = System.getProperty("os.name").toLowerCase();
                            boolean isLinux = osName.contains("linux");

                            if (isLinux) {
                                log.info("Linux detected, using xdg-open method");
                                File dir = new File(SettingsUtils.getInstance().getSingleCertDirectoryPath());
                                try {
                                    // On Linux the current thread sleeps for 2.5 seconds, then the
                                    // directory is created if missing and opened through
                                    // DockerFileOpener.
                                    Thread.sleep(2500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }

                                DockerFileOpener.open(dir.getPath());
                            } else {
                                // Elsewhere the directory is opened 5 seconds later through
                                // timerExec, which does not block the current thread; neither
                                // delay is tied to the end of the jobs.
                                PlatformUI.getWorkbench().getDisplay().timerExec(5000, new Runnable() {

                                    @Override
                                    public void run() {
                                        File dir = new File(SettingsUtils.getInstance().getSingleCertDirectoryPath());
                                        Program.launch(dir.getPath());
                                    }
                                });
                            }
                        }
                        ricarica(viewer);
                    }
                } else {
                    UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
                }
            }
        }

        @Override
        public boolean isEnabled() {
            if (viewer.getGrid().getItemCount() > 0) {
                return true;
            }
            return false;
        }
    }

    /* CONFERMA CERTIFICAZIONE */
    class ConfirmCertificationAction extends Action {

        /**
         * Confirms the ticked supplies after two prompts: a general warning first, then, if any
         * ticked supply is not in state "I", a second prompt about dropping those.
         */
        public ConfirmCertificationAction() {
            super();
            setId("confirm");
            setImageDescriptor(Images.getDescriptor("icons/tick_green_big.gif"));
            setToolTipText("Conferma invio certificazione");
        }

        @Override
        public void run() {
            // Declining the first prompt leaves the ticks and the scratch sets untouched, and
            // nothing reloads.
            if (!elementSelect.isEmpty()) {
                if (UIUtils.confirmMessage(titleMessageDialog, confirmConfirmation)) {
                    Iterator<SimpleRecord> i = elementSelect.iterator();
                    while (i.hasNext()) {
                        SimpleRecord elem = i.next();
                        // Only state "I" is accepted for confirmation; every other state,
                        // including "", goes to elementError.
                        if (!elem.get(STATE_FIELD).equals("I")) {
                            elementError.add(elem);
                        } else {
                            elementExtract.add(elem);
                        }
                    }
                    if (elementError.size() != 0) {
                        if (!UIUtils.confirmMessage(titleMessageDialog, confirmErrorMsg)) {
                            elementError.clear();
                            elementExtract.clear();
                            return;
                        }
                    }
                    Object[] objs = elementSelect.toArray();
                    elementSelect.clear();
                    viewer.update(objs, null);
                    HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
                    elementExtract.clear();
                    elementError.clear();
                    if (!cp.isEmpty()) {
                        for (SimpleRecord record : cp) {
                            try {
                                // Each supply is confirmed separately; an SQLException shows a
                                // message and the loop moves on, so earlier confirmations stay
                                // done.
                                SingleCertificationUtils.confirmSingleCertification(
                                        new BigDecimal(String.valueOf(record.get(CGU15A0F_ANFOAA))),
                                        String.valueOf(record.get(CGU15A0F_TPINAA)),
                                        new BigDecimal(String.valueOf(record.get(CGU15A0F_NUFOAA))));
                            } catch (SQLException e) {
                                MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
                                mb.setText(getTitle());
                                mb.setMessage("Errore durante l'operazione di conferma");
                                mb.open();
                                e.printStackTrace();
                            }
                        }
                    }
                    // Reloads whenever the first prompt was accepted and the second was not
                    // declined, even if no record was accepted.
                    ricarica(viewer);
                }
            } else {
                UIUtils.confirmMessage(titleMessageDialog, noSelection);
            }
        }

        @Override
        public boolean isEnabled() {
            if (viewer.getGrid().getItemCount() > 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void dispose() {
        // Removing the observer stops events from reaching this view after its widgets are gone.
        EventManager.removeObserver(this);
        super.dispose();
    }

    /**
     * Gives other code access to this view's grid viewer, which exists only after
     * createPartControl.
     */
    public GridTableViewer getViewer() {
        return viewer;
    }

    /**
     * Draws the non-check columns with the default rendering, then replaces the state codes "A",
     * "C" and "I" with words; other codes, including "", keep the default text. Fake records keep
     * only the default rendering and get no colour.
     */
    public class ACellLabelProvider extends GridCellLabelProvider {

        public ACellLabelProvider(int i, GenericsContentProvider provider,
                ColumnMetadata metadata, String appl) {
            super(i, provider, metadata, appl);
        }

        @Override
        public void update(ViewerCell cell) {
            super.update(cell);
            if (cell.getElement() instanceof SimpleRecord) {
                if (provider.isFakeRecord(((SimpleRecord) cell.getElement()))) {
                    return;
                }
                if (metadata.getFullFieldName().equals(STATE_FIELD)) {
                    String state = (String) ((SimpleRecord) cell.getElement()).get(STATE_FIELD);
                    if (state.equals("A")) {
                        cell.setText("Anomalia");
                    } else if (state.equals("C")) {
                        cell.setText("Confermato");
                    } else if (state.equals("I")) {
                        cell.setText("Inviato");
                    }
                }
                /* GESTIONE DEL COLORE */
                setColorSingleCertification(cell);
            }
        }
    }

    /**
     * Same prompt-and-reload as ricarica(viewer) but without the tracker refresh; it is used after
     * an extraction error event.
     */
    public void ricarica() {
        if (!provider.isDirty()
                || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
            reloadGrid(viewer);
        }
    }

    /**
     * Shows the error text carried by the event, then reloads through the dirty prompt, so the
     * grid reflects whatever the extraction left behind.
     */
    public void observerEvents(@Observes @Annotations.SCExtractionError Annotations.SCExtractionErrorEvent event) {
        // Carico il mesaggio di errore catturato nell'evento
        MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
        mb.setText("Errori");
        mb.setMessage(event.getErrorMessage());
        mb.open();
        ricarica();
    }

    /**
     * Updates the state of the matching loaded supply after a status change is reported.
     */
    public void observerEvents(@Observes @Annotations.SCStatusChanged Annotations.SCStatusChangedEvent event) {
        // Refresh per modifica stato simplerecord dopo la ricezione della
        // notifica
        final IStructuredSelection ss = ((IStructuredSelection) viewer.getSelection());
        // Nothing is updated when no row is highlighted, because the probe record takes its
        // metadata from the first highlighted record.
        Object o = ss.getFirstElement();
        SimpleRecord sr = null;
        if (o != null) {
            sr = (SimpleRecord) o;
            GenericsContentProvider gcp = (GenericsContentProvider) viewer.getContentProvider();
            // The probe record carries only the event's key, and findEqualRecord looks for the
            // loaded record that the provider considers equal to it; a supply that is not loaded
            // leaves the grid unchanged.
            SimpleRecord elem = new SimpleRecord(sr.getMetadata());
            elem.set(CGU15A0F_ANFOAA, event.getAnno());
            elem.set(CGU15A0F_TPINAA, event.getTipo());
            elem.set(CGU15A0F_NUFOAA, event.getNumeroFornitura());
            SimpleRecord newElem = gcp.findEqualRecord(elem);
            if (newElem != null) {
                // The new state is fetched through SingleCertificationUtils.getStatus for the
                // event, written into the loaded record and repainted for that single row, without
                // a full reload.
                SingleCertificationUtils.SomeCertField dc = SingleCertificationUtils.getStatus(event, SingleCertificationUtils.CGU15A0F);
                newElem.set(STATE_FIELD, dc.getStatus());
                viewer.update(newElem, null);
            }
        }
    }
}
