/*
 * Lists the rows of the CGETA00F extraction table in a Nebula grid, lets the user tick rows, and
 * runs toolbar operations on the ticked rows: extraction by parameters, XML creation for Spain,
 * and confirmation. Ticks are not stored in the rows. They live in the elementSelect set, which is
 * also handed to the content provider and read by the check label provider when it draws each row.
 * XML creation and confirmation each sort the ticked rows by STATAA into elementExtract and
 * elementError, clear the ticks, work on a copy of the accepted rows, and reload through ricarica.
 * Each change of grid selection calls filterPercipientView, which narrows the
 * ImmediateSendingExtractedInvoicesData view to the key of the first selected row. The view
 * registers with EventManager when its controls are built and unregisters in dispose.
 */
package it.smi.adex.views.immediatesendingvatdata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.immediatesendingvatdata.ImmediateSendingVatDataTransmissionContentProvider;
import it.smi.adex.contentproviders.singlecertification.SingleCertificationAContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.immediatesendingvatdata.xml.CreateXmlSpain;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.TranslateProgressMonitorDialog;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.immediateSendingVatData.CheckSendingVatData;
import it.smi.adex.utils.immediateSendingVatData.ImmediateInvoicesDataTransmissionDataUtils;
import it.smi.adex.utils.immediateSendingVatData.ImmediateSendingExtractedInvoicesDataUtils;
import it.smi.adex.views.communicationinvoicedata.InvoicesDataTransmissionView;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Visualizza le estrazioni dati fatture da inviare in immediato all'Agenzia Entrate Spagna
 */
public class ImmediateSendingVatDataTransmissionView extends ViewPart {

    public static final String ID = "it.smi.adex.v.ImmediateSendingVatDataTransmission";
    /**
     * Key of the tick column. The column is declared in the metadata, but its checked state is
     * drawn from elementSelect by GridCellCheckProvider, not read from the record.
     */
    private static final String FLSEL = "FLSEL";

    /**
     * Column names of CGETA00F. They serve as record keys and as column names in the UPDATE SQL.
     * ANNOAA, MESEAA, TPIVAA and PROGAA together form the key passed to every per-record call:
     * delete, filter, check, XML creation, date update and confirmation.
     */
    public static final String CGETA00F_ANNOAA = "ANNOAA";
    public static final String CGETA00F_MESEAA = "MESEAA";
    public static final String CGETA00F_LIQUAA = "LIQUAA";
    public static final String CGETA00F_TPIVAA = "TPIVAA";
    public static final String CGETA00F_PROGAA = "PROGAA";
    public static final String CGETA00F_DTESAA = "DTESAA";
    public static final String CGETA00F_DXMLAA = "DXMLAA";
    public static final String CGETA00F_STATAA = "STATAA";

    /**
     * Rows ticked by the user, held in a HashSet, so a row counts once however often it is ticked.
     * The same set object is passed to the content provider. Both actions clear it before they
     * process anything.
     */
    private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
    /**
     * Scratch set of ticked rows that an action accepts by status. Every path through both actions
     * leaves it empty again.
     */
    private final HashSet<SimpleRecord> elementExtract = new HashSet<SimpleRecord>();
    /**
     * Scratch set of ticked rows that an action rejects by status. It is emptied together with
     * elementExtract.
     */
    private final HashSet<SimpleRecord> elementError = new HashSet<SimpleRecord>();
    /**
     * Companion view, cached after the first lookup that finds it. While that view is not open the
     * field stays null, so the lookup is repeated on every call.
     */
    private IViewPart view = null;

    private ImmediateSendingVatDataTransmissionContentProvider provider;
    private GridTableViewer viewer;
    /**
     * The four state filter checkboxes. Index i pairs with orderedValues[i] and with the XWT
     * elements chxState(i+1) and lblState(i+1).
     */
    CCheckBox[] checks;
    private RefreshAction refAction; // azione per la ricarica
    private ConfirmExtractionAction confirmAction; // azione per la conferma di invio dati
    private ExtractXmlAction extractXmlAction; // azione per la creazione xml

    // ---------------------------- CostantiMessaggi ----------------------------
    private static final String titleMessageDialog = Messages.errori;
    private static final String txtMsg = Messages.sonostatescelteestrazionidatichenonsipossonoincluderenelfile;
    private static final String noSelection = Messages.selezionareconilcheckalmenounrecord;
    private static final String confirmErrorMsg = Messages.sonostatescelteestrazionidatinonvalide;
    private static final String confirmConfirmation = Messages.sesiconfermalinviodeidati;
    private static final String noProtocolMsg = Messages.nellafornituranonsonopresentientrambe;
    // ---------------------------------------------------------------------------

    static final String[] orderedValues = { "", "A", "I", "C" }; //per il filtro
    /**
     * The SQL text and the statement are static, so every instance of the view shares them.
     * updtateXmlDate rebuilds both on each call and closes the statement in its finally block.
     */
    private static String updateCgeta00f = "";
    private static PreparedStatement psUpdA = null;
    /**
     * Formats dates as yyyyMMdd. It is built once, when the class is initialised, with the locale
     * of the profile of the connection current at that moment.
     */
    private static DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",
            ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
    private static final Logger log = Logger.getLogger(InvoicesDataTransmissionView.class);

    public ImmediateSendingVatDataTransmissionView() {
    }

    public void createPartControl(Composite parent) {

        // Registration lets the two observerEvents methods receive their events. dispose removes
        // it.
        EventManager.registerObserver(this);

        // Builds the controls from the XWT description bound to this class. The names looked up
        // below, table plus chxState1 to chxState4 and lblState1 to lblState4, must exist in it.
        Control context = UIUtils.createWidgetFromXWT(parent, getClass(), Messages.class);

        final Grid table = (Grid) XWT.findElementByName(context, "table");

        viewer = new GridTableViewer(table);
        // Hash lookup lets viewer.update find a row from its SimpleRecord, which the menu items,
        // the key handler and the actions rely on to redraw check marks.
        viewer.setUseHashlookup(true);

        //Menu popup
        Menu menuPopup = new Menu(viewer.getControl());
        viewer.getControl().setMenu(menuPopup);

        // Select adds every row of the grid selection to elementSelect. update redraws only those
        // rows, so their check column reads the new set.
        final MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
        popupSel.setText(Messages.seleziona);
        popupSel.setImage(Images.get("icons/visible.gif"));
        popupSel.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
                Object[] objs = ss.toArray();
                for (Object o : objs)
                    elementSelect.add((SimpleRecord) o);
                viewer.update(objs, null);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        // Deselect removes the selected rows from elementSelect. Rows that were not ticked are
        // simply not found in the set.
        final MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
        popupDes.setText(Messages.deseleziona);
        popupDes.setImage(Images.get("icons/invisible.gif"));
        popupDes.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
                Object[] objs = ss.toArray();
                for (Object o : objs)
                    elementSelect.remove(o);
                viewer.update(objs, null);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        final MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
        popupDelete.setText(Messages.eliminaestrazione);
        popupDelete.setImage(Images.get("icons/cross.png"));
        popupDelete.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                // Answering no to the question leaves every row untouched and skips the reload.
                if (!MessageDialog.openQuestion(viewer.getGrid().getShell(), getTitle(),
                        Messages.sistacancellandouninteraestrazione))
                    return;
                IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
                Object[] objs = ss.toArray();
                for (Object object : objs) {
                    if (object instanceof SimpleRecord) {
                        SimpleRecord r = (SimpleRecord) object;
                        // Each key value is rebuilt from its string form. For example, a PROGAA
                        // value of 3 becomes BigDecimal 3 and a TPIVAA value of A1 becomes the
                        // string A1.
                        BigDecimal year = new BigDecimal(String.valueOf(r.get(CGETA00F_ANNOAA)));
                        BigDecimal mounth = new BigDecimal(String.valueOf(r.get(CGETA00F_MESEAA)));
                        String type = String.valueOf(r.get(CGETA00F_TPIVAA));
                        BigDecimal prog = new BigDecimal(String.valueOf(r.get(CGETA00F_PROGAA)));
                        // Only state C is refused at this point. A message naming year - type -
                        // prog is shown for each such row, and the loop goes on with the rest of
                        // the selection.
                        if (r.get(CGETA00F_STATAA).equals("C")) {
                            MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
                            mb.setText(ImmediateSendingVatDataTransmissionView.this.getTitle());
                            mb.setMessage(String.format(Messages.lestrazionenonpuoesserecancellata, year + " - " + type + " - " + prog));
                            mb.open();
                        }
                        else {
                            ImmediateInvoicesDataTransmissionDataUtils.deleteData(year, mounth, type, prog);
                        }
                    }
                }
                // Reloads once after the loop, even if every row was refused. If the provider is
                // dirty, the user is asked first.
                ricarica(viewer);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        menuPopup.addMenuListener(new MenuListener() {
            public void menuHidden(MenuEvent e) {
            }

            // Runs each time the menu opens and decides only whether Delete is enabled. Select and
            // Deselect are always enabled.
            public void menuShown(MenuEvent e) {
                IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
                Object[] objs = ss.toArray();
                if (objs.length == 0) {
                    popupDelete.setEnabled(false);
                    return;
                }
                // Only the first selected row decides. A selection whose first row is in state A
                // enables Delete for all rows, and the C check inside Delete then refuses any
                // confirmed rows.
                SimpleRecord sr = (SimpleRecord) objs[0];
                // se lo stato della fattura è C (confermato) o I (inviata)
                // l'opzione elimina resta disabilitata
                if (sr.get(CGETA00F_STATAA).equals("C") || sr.get(CGETA00F_STATAA).equals("I")) {
                    popupDelete.setEnabled(false);
                }
                else { // altrimenti l'opzione resta abilitata
                    popupDelete.setEnabled(true);
                }
            }
        });

        // The columns are added to m before m is passed to the provider and to the label
        // providers. The order of the add calls gives the order of the columns.
        Metadata m = new Metadata();
        GridWrapper gw = new GridWrapper(viewer, m);

        m.add(new ColumnMetadata(Messages.selezione, FLSEL, DataType.BOOL, true, false, Boolean.FALSE, false, false, 80));
        m.add(new ColumnMetadata(Messages.anno, CGETA00F_ANNOAA, DataType.DECIMAL, true, true, null, true, false, 70));
        m.add(new ColumnMetadata(Messages.mese, CGETA00F_MESEAA, DataType.DECIMAL, true, true, null, true, false, 70));
        m.add(new ColumnMetadata(Messages.periodoliquidazione, CGETA00F_LIQUAA, DataType.STRING, true, true, null, false,
                false, 130));
        m.add(new ColumnMetadata(Messages.stato, CGETA00F_STATAA, DataType.STRING, true, true, null, false, false, 90));
        m.add(
                new ColumnMetadata(Messages.tipodiinvio, CGETA00F_TPIVAA, DataType.STRING, true, true, null, true, false, 120));
        m.add(new ColumnMetadata(Messages.progressivoestrazione, CGETA00F_PROGAA, DataType.DECIMAL, true, true, null, true,
                false, 180));
        m.add(new ColumnMetadata(Messages.dataultimaestrazione, CGETA00F_DTESAA, DataType.DATE, true, true, null, false,
                false, 180));
        m.add(new ColumnMetadata(Messages.dataultimacreazionexml, CGETA00F_DXMLAA, DataType.DATE, true, true, null, false,
                false, 220));

        // The provider gets the same elementSelect instance, so ticks made here are the ones it
        // sees.
        provider =  
                new ImmediateSendingVatDataTransmissionContentProvider(m, elementSelect);
        // A click on the check cell of a row in the provider's grey map changes nothing. update
        // redraws the row with its previous check state. For other rows a true value adds the row
        // to elementSelect and false removes it.
        gw.setEditor(FLSEL, new CheckEditingSupport(viewer) {
            public void setValue(Object element, Object value) {
                final SimpleRecord elem = (SimpleRecord) element;

                if (provider.getGreyMap().contains(element))
                    viewer.update(element, null);
                else if (((Boolean) value).booleanValue())
                    elementSelect.add(elem);
                else
                    elementSelect.remove(elem);
            }
        });
        // Must run after provider is assigned, because setLabelProvider passes the provider field
        // to each label provider. FLSEL gets the check provider and every other column gets
        // ACellLabelProvider.
        setLabelProvider(m, gw, FLSEL, true);
        setLabelProvider(m, gw, CGETA00F_STATAA, false);
        setLabelProvider(m, gw, CGETA00F_ANNOAA, false);
        setLabelProvider(m, gw, CGETA00F_MESEAA, false);
        setLabelProvider(m, gw, CGETA00F_LIQUAA, false);
        setLabelProvider(m, gw, CGETA00F_TPIVAA, false);
        setLabelProvider(m, gw, CGETA00F_PROGAA, false);
        setLabelProvider(m, gw, CGETA00F_DTESAA, false);
        setLabelProvider(m, gw, CGETA00F_DXMLAA, false);

        // One listener serves all four checkboxes. It passes the box that fired so
        // recalcStateFilter can restore it.
        SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CCheckBox chx = (CCheckBox) e.widget;
                recalcStateFilter(chx);
            }
        };
        checks = new CCheckBox[4];
        for (int i = 0; i < 4; i++) {
            final CCheckBox chx = (CCheckBox) XWT.findElementByName(context, "chxState" + (i + 1));
            chx.addSelectionListener(stateSelectionAdapter);
            checks[i] = chx;
            Label lbl = (Label) XWT.findElementByName(context, "lblState" + (i + 1));
            // A click on the label toggles its checkbox by hand and then recalculates the filter
            // in the same way as a click on the box.
            lbl.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDown(MouseEvent e) {
                    chx.setSelection(!chx.getSelection());
                    recalcStateFilter(chx);
                }
            });
        }
        // Lays out the area that holds the checkboxes once they are all wired.
        refreshLegenda();

        viewer.setContentProvider(provider);
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Space ticks or unticks the whole selection at once. The choice is the opposite
                // of the first row's current state. For example, if the first row is ticked and
                // the second is not, both end up unticked.
                if (e.keyCode == SWT.SPACE) {
                    IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
                    boolean check = !elementSelect.contains(ss.getFirstElement());
                    Object[] objs = ss.toArray();
                    for (Object o : objs) {
                        if (check) {
                            elementSelect.add((SimpleRecord) o);
                        }
                        else {
                            elementSelect.remove(o);
                        }
                    }
                    viewer.update(objs, null);
                    return;
                }
            }
        });

        // impostazione toolbar

        IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
        // Toolbar order: extraction by parameters, refresh, XML creation, confirmation, with
        // separators between them.
        tbm.add(new ExtractInvoiceDataByParameterAction()); // Avvia estrazione fatture per parametro
        tbm.add(new Separator());
        refAction = new RefreshAction();
        tbm.add(refAction); // ricarica   
        tbm.add(new Separator());
        extractXmlAction = new ExtractXmlAction();
        tbm.add(extractXmlAction);
        tbm.add(new Separator());
        confirmAction = new ConfirmExtractionAction();
        tbm.add(confirmAction); // conferma l'estrazione

        gw.apply("F");

        QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
        // The first load happens after the tracker is opened. The first row is then selected,
        // action states are set from the row count, and the companion view is filtered to that
        // row.
        tm.setOpen(true);
        gw.reload();
        viewer.getGrid().setSelection(0);
        refreshActionState();
        filterPercipientView(viewer);
        // Every later change of grid selection filters the companion view again.
        viewer.getGrid().addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                filterPercipientView(viewer);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    /**
     * Sends the key of the first selected row (year, month, type, progressive) to the companion
     * view's filterByKey. If no row is selected it sends zero for the numeric keys and an empty
     * type. If the companion view is not open, nothing happens.
     */
    public void filterPercipientView(GridTableViewer viewer) {
        if (view == null)
            view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .findView("it.smi.adex.v.ImmediateSendingExtractedInvoicesData");
        if (view != null) {
            ImmediateSendingExtractedInvoicesDataView extractedInvoicesDataView = (ImmediateSendingExtractedInvoicesDataView) view;

            IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
            Object[] objs = ss.toArray();
            if (objs.length == 0) {
                extractedInvoicesDataView.filterByKey(BigDecimal.ZERO, BigDecimal.ZERO, "", BigDecimal.ZERO);
                return;
            }

            // Only objs[0] is used, so with several rows selected the companion view shows the
            // data of the first one.
            SimpleRecord record = (SimpleRecord) objs[0];
            if (record != null) {
                extractedInvoicesDataView.filterByKey
                (new BigDecimal(String.valueOf(record.get(CGETA00F_ANNOAA))),
                 new BigDecimal(String.valueOf(record.get(CGETA00F_MESEAA))),
                 String.valueOf(record.get(CGETA00F_TPIVAA)),
                 new BigDecimal(String.valueOf(record.get(CGETA00F_PROGAA))));
            }
        }
    }

    /**
     * Ricalcola l'insieme di stati elementi da visualizzare
     */
    void recalcStateFilter(CCheckBox chx) {
        // Collects the filter values of the ticked boxes. For example, boxes 2 and 3 give [A, I],
        // which becomes an InSet filter. Box 4 alone gives [C], which becomes EqualTo. All four
        // ticked removes the STATAA filter.
        ArrayList<String> strs = new ArrayList<String>();
        for (int i = 0; i < checks.length; i++) {
            if (checks[i].getSelection()) {
                strs.add(orderedValues[i]);
            }
        }
        // If the click left no box ticked, the box is ticked again and nothing reloads, so at
        // least one box always stays on.
        if (strs.isEmpty()) {
            chx.setSelection(true);
            return;
        }
        // If the provider is dirty and the user does not confirm the reload, the box goes back to
        // its previous state and the provider's filter stays as it was.
        if (provider.isDirty() && UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) != SWT.OK) {
            chx.setSelection(!chx.getSelection());
        }
        else {
            if (strs.size() == checks.length) {
                provider.removeFilter(CGETA00F_STATAA);
            }
            else if (strs.size() == 1) {
                provider.addFilter(new GenericsContentProvider.ColumnFilter(CGETA00F_STATAA, FilterOperator.EqualTo,
                        strs.toArray()));
            }
            else {
                provider.addFilter(
                        new GenericsContentProvider.ColumnFilter(CGETA00F_STATAA, FilterOperator.InSet, strs.toArray()));
            }
            // The reload runs under a busy cursor. The tracker and the action states are refreshed
            // after it, because the row count may have changed.
            BusyIndicator.showWhile(viewer.getGrid().getDisplay(), new Runnable() {
                public void run() {
                    reloadGrid(viewer);
                    GridWrapper.get(viewer).getTrackerManager().refreshTracker();
                    refreshActionState();
                }
            });
        }
    }

    /**
     * Refreshes the toolbar, then lays out again the composite three parents above the first
     * checkbox. This depends on how the XWT description nests the checkboxes.
     */
    private void refreshLegenda() {
        getViewSite().getActionBars().getToolBarManager().update(true);
        Control c = checks[0];
        c = c.getParent().getParent().getParent();
        ((Composite) c).layout(true, true);
    }

    /**
     * check true gives the column a GridCellCheckProvider. Otherwise the column gets an
     * ACellLabelProvider. Both are built from the column's metadata index and entry in m.
     */
    private void setLabelProvider(Metadata m, GridWrapper gw, String fullfieldName, boolean check) {
        gw.setLabelProvider(fullfieldName, check
                ? new GridCellCheckProvider(m.getMetadataIndex(fullfieldName),
                        provider, m.getMetadata(fullfieldName))
                : new ACellLabelProvider(m.getMetadataIndex(fullfieldName),
                        provider, m.getMetadata(fullfieldName), "F"));
    }

    /**
     * Draws the check mark of each row from elementSelect rather than from the record. It adds
     * grayed rows to the provider's grey map, which the check editor consults to refuse clicks on
     * them.
     */
    private class GridCellCheckProvider extends GridCellLabelProvider {
        public GridCellCheckProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
            super(position, provider, metadata, "F");
        }

        public void update(ViewerCell cell) {
            if (cell.getElement() instanceof SimpleRecord) {
                // Rows the provider marks as fake get no check drawing at all.
                if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
                    return;
                }
                final SimpleRecord elem = (SimpleRecord) cell.getElement();
                final Boolean b = elementSelect.contains(elem);

                ((GridItem) cell.getItem()).setChecked(b);

                // When setColorSingleCertification reports true for the cell, the check is shown
                // grayed and the row is added to the grey map once. The contains test keeps
                // repeated redraws from adding it again.
                if (setColorSingleCertification(cell)) {
                    ((GridItem) cell.getItem()).setGrayed(true);
                    // immediate viene visualizzato in grigio
                    // ma deve essere selezionabile per le stampe selezioni
                    if (!((SingleCertificationAContentProvider) provider).getGreyMap().contains(cell.getElement())) { //non duplica elementi grigi
                        ((SingleCertificationAContentProvider) provider).addGreyElement(cell.getElement());
                    }
                }
            }
        }

        /**
         * An empty string gives the check column no tooltip text.
         */
        public String getToolTipText(Object element) {
            return "";
        }

    }

    @Override
    public void setFocus() {
        viewer.getGrid().setFocus();
    }

    /**
     * Reloads only if there are no pending changes or the user confirms. The tracker and the
     * action states are refreshed either way.
     */
    public void ricarica(GridTableViewer viewer) {
        if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
            reloadGrid(viewer);
        }
        GridWrapper.get(viewer).getTrackerManager().refreshTracker();
        refreshActionState();
    }

    /**
     * Reloads the grid, selects its first row and applies the percipient filter.
     */
    private void reloadGrid(GridTableViewer viewer) {
        // Each reload selects the first row and filters the companion view again, so the companion
        // view follows the new content.
        GridWrapper.get(viewer).reload();
        viewer.getGrid().setSelection(0);
        filterPercipientView(viewer);
    }

    /**
     * Each action overrides isEnabled to depend on the grid's row count. Passing that result to
     * setEnabled updates the state the toolbar shows.
     */
    private void refreshActionState() {
        refAction.setEnabled(refAction.isEnabled());
        confirmAction.setEnabled(confirmAction.isEnabled());
        extractXmlAction.setEnabled(extractXmlAction.isEnabled());
    }

    // bottone per aprire pop-up di avvio estrazione parametri e run avvio estrazione
    class ExtractInvoiceDataByParameterAction extends Action {

        public ExtractInvoiceDataByParameterAction() {
            // Opens the parameter dialog that starts an extraction.
            setId("year");
            setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
            setToolTipText(Messages.estraifatture);
        }

        public void run() {
            // The dialog is modal on the grid's shell.
            ImmediateSendingVatDataParameterDialog dialog = new ImmediateSendingVatDataParameterDialog(
                    viewer.getControl().getShell());
            int ok = dialog.open();
            // The grid reloads only when the dialog is confirmed.
            if (ok == Window.OK)
                ricarica(viewer);
        }
    }

    // bottone per ricaricare la griglia

    class RefreshAction extends Action {

        public RefreshAction() {
            setId("refresh");
            setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
            setToolTipText(Messages.ricarica);
        }

        /**
         * Reloads with the same dirty prompt as every other reload.
         */
        public void run() {
            ricarica(viewer);
        }

        /**
         * Enabled only while the grid has at least one row.
         */
        public boolean isEnabled() {
            if (viewer.getGrid().getItemCount() > 0)
                return true;
            return false;
        }
    }

    // bottone per la creazione dell'xml dati Spagna
    class ExtractXmlAction extends Action {

        public ExtractXmlAction() {
            setId("extractXml");
            setImageDescriptor(Images.getDescriptor("icons/file_change.gif"));
            setToolTipText(Messages.creaxml);
        }

        /**
         * Order of steps: the send-disabled check, the directory check, the progress dialog,
         * sorting the ticked rows by state, the optional confirmation, clearing the ticks, then
         * check, XML creation and date update for each accepted row, a summary message and a
         * reload.
         */
        public void run() {
            // xmlCanNotGenerated records that some row failed CheckSendingVatData. xmlError
            // records that some createXml call reported an error. The messages at the end choose
            // from these two flags.
            boolean xmlCanNotGenerated = false;
            boolean xmlError = false;
            // If the helper reports the send function as disabled, the action stops before the
            // directory check and before any dialog.
            if (ImmediateSendingExtractedInvoicesDataUtils.isSendFunctionDisabled(getDescription(),
                                                                                  viewer.getGrid().getShell())) {
                return;
            }

            // If the Spain output directory does not exist, the user sees its path and is asked to
            // create it. The grid is then reloaded without the dirty prompt and the action stops,
            // with the ticks kept.
            if (!checkDirectory()) {
                MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
                mb.setText(ImmediateSendingVatDataTransmissionView.this.getTitle());
                mb.setMessage(
                        new StringBuilder(Messages.percorsoinesistente).append(": ").append(SettingsUtils.getInstance().getNoIxServiceDirectoryPathSpain())
                                .append(".\r")
                                .append(Messages.crearelacartellanelpercorsoindicato)
                                .append(".")
                                .toString());
                mb.open();

                GridWrapper.get(viewer).reload();
                viewer.getGrid().setSelection(0);
                filterPercipientView(viewer);
                refreshActionState();

                return;
            }
            // Opened only after both early returns. It is closed near the end of run.
            TranslateProgressMonitorDialog monitor = new TranslateProgressMonitorDialog(viewer.getGrid().getShell());
            monitor.open();

            if (!elementSelect.isEmpty()) {
                // separo l'insieme degli elementi in due: quelli con stato 'c' e 'i' da escludere
                // e quelli con lo stato differenti.
                Iterator<SimpleRecord> i = elementSelect.iterator();
                while (i.hasNext()) {
                    final SimpleRecord elem = i.next();
                    if (!elem.get(CGETA00F_STATAA).equals("C") && !elem.get(CGETA00F_STATAA).equals("I"))
                        elementExtract.add(elem);
                    else
                        elementError.add(elem);
                }

                // If any row was rejected and the user declines, both scratch sets are emptied and
                // nothing is processed, but the ticks stay. If the user accepts, only the accepted
                // rows go on.
                if (elementError.size() != 0
                        && !UIUtils.getConfirmQuestionMessage(titleMessageDialog, confirmErrorMsg)) {
                    elementError.clear();
                    elementExtract.clear();
                }
                else {
                    // The ticks are cleared before processing, and the update redraws those rows
                    // unticked. A row that later fails has to be ticked again to retry.
                    Object[] objs = elementSelect.toArray();
                    elementSelect.clear();
                    viewer.update(objs, null);

                    // Works on a copy, so both scratch sets can be emptied at once and are empty
                    // for the next run.
                    HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
                    elementExtract.clear();
                    elementError.clear();

                    if (!cp.isEmpty()) {
                        // per ogni elemento estratto controlla se ci sono problemi di inconsistenze
                        // via id e righe fattura: se si non genera l'xml, altrimenti genera l'xml
                        // e aggiorna la data; i messaggi sono mostrati alla fine.
                        Iterator<SimpleRecord> iterator = cp.iterator();
                        while (iterator.hasNext()) {
                            SimpleRecord record = iterator.next();
                            //controllo se ci sono problemi di inconsistenze via id e righe fattura
                            if (CheckSendingVatData.check(String.valueOf(record.get(CGETA00F_ANNOAA)),
                                                          String.valueOf(record.get(CGETA00F_MESEAA)),
                                                          String.valueOf(record.get(CGETA00F_MESEAA)),
                                                          String.valueOf(record.get(CGETA00F_TPIVAA)),
                                                          String.valueOf(record.get(CGETA00F_PROGAA)), "", false)) {
                                // errore
                                xmlCanNotGenerated = true;
                                continue;
                            }

                            //generare e salvare l'xml
                            if (CreateXmlSpain.createXml(String.valueOf(record.get(CGETA00F_ANNOAA)),
                                                         String.valueOf(record.get(CGETA00F_MESEAA)),
                                                         String.valueOf(record.get(CGETA00F_TPIVAA)),
                                                         new BigDecimal(((record.get(CGETA00F_PROGAA))).toString()),
                                                         xmlError, ""))
                                // errore
                                xmlError = true;
                            // aggiornamento data xml
                            else
                                updtateXmlDate(new BigDecimal(String.valueOf(record.get(CGETA00F_ANNOAA))),
                                               new BigDecimal(String.valueOf(record.get(CGETA00F_MESEAA))),
                                               record.get(CGETA00F_TPIVAA).toString(),
                                               new BigDecimal(String.valueOf(record.get(CGETA00F_PROGAA))));
                        }
                        // A failed check takes priority, and then only an error message is shown.
                        // Otherwise a generation error asks whether to open the output directory
                        // with the desktop handler, and a clean run shows a completion message.
                        if (xmlCanNotGenerated) { // non generato
                            MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
                            mb.setText(ImmediateSendingVatDataTransmissionView.this.getTitle());
                            mb.setMessage(Messages.presentierrorinellestrazione);
                            mb.open();
                        }
                        else {
                            if (xmlError) { // generato con errore
                                // If the user confirms, the output directory opens in the system
                                // file browser. An IOException from that is only printed.
                                if (MessageDialog.openConfirm(viewer.getGrid().getShell(),
                                                              ImmediateSendingVatDataTransmissionView.this.getTitle(),
                                                              Messages.elaborazioneterminataconerrori)) {
                                    try {
                                        Desktop.getDesktop()
                                                .open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathSpain()));
                                    }
                                    catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else { // generato correttamente
                                MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
                                mb.setText(ImmediateSendingVatDataTransmissionView.this.getTitle());
                                mb.setMessage(Messages.elaborazionecompletata);
                                mb.open();
                            }
                            // On this path the grid is reloaded here and again after the monitor
                            // closes, and each reload may show the dirty prompt.
                            ricarica(viewer);
                        }
                    }
                }
            }
            else {
                // With nothing ticked the user is told to tick at least one row. The answer is not
                // used.
                UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
            }

            // Closes the progress dialog and reloads on every path that got past the two early
            // returns.
            monitor.close();
            ricarica(viewer);
        }

        /**
         * Enabled only while the grid has at least one row.
         */
        public boolean isEnabled() {
            if (viewer.getGrid().getItemCount() > 0)
                return true;
            return false;
        }
    }

    /**
     * The result depends only on whether the configured Spain directory path exists at the moment
     * of the call.
     */
    private boolean checkDirectory() {
        File f = new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathSpain());

        return f.exists();
    }

    /**
     * Sets DXMLAA of the single row with the given year, month, type and progressive to today's
     * date as an eight-digit yyyyMMdd number. The table name is qualified through SqlLibrary.
     */
    private void updtateXmlDate(BigDecimal year, BigDecimal month, String type, BigDecimal prog) {

        // The key columns are bound as parameters, so the values reach the database without being
        // joined into the SQL text.
        updateCgeta00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETA00F") +
                " SET DXMLAA = ?" +
                " WHERE " + CGETA00F_ANNOAA + " = ? AND " + CGETA00F_MESEAA + " = ? AND " + CGETA00F_TPIVAA + " = ? AND " +
                CGETA00F_PROGAA +
                " = ?";

        // An SQLException is only logged and the caller is not told, so ExtractXmlAction goes on
        // as if the date had been written.
        try {
            psUpdA = StatementFactory.newPreparedStatement(updateCgeta00f);

            // The date is read at each update, so every XML date written carries the day of
            // this update.
            dateFormatter.setValue(Calendar.getInstance().getTime());
            psUpdA.setBigDecimal(1, new BigDecimal(dateFormatter.getEditString())); // tipo DECIMAL
            psUpdA.setBigDecimal(2, year);
            psUpdA.setBigDecimal(3, month);
            psUpdA.setString(4, type);
            psUpdA.setBigDecimal(5, prog);
            psUpdA.executeUpdate();
        }
        catch (SQLException e) {
            log.error("Errore in scrittura/aggiornamento file CGETA00F: " + e);
        }
        finally {
            // The statement is closed and the static field reset on every path, so the next call
            // starts with a fresh statement.
            try {
                if (psUpdA != null)
                    psUpdA.close();
                psUpdA = null;
            }
            catch (SQLException e) {
                log.error("Errore in chiusura cursori - scrittura/aggiornamento file CGDTA00F: " + e);
            }
        }

    }

    // bottone per confermare l'estrazione 
    class ConfirmExtractionAction extends Action {

        public ConfirmExtractionAction() {
            setId("confirm");
            setImageDescriptor(Images.getDescriptor("icons/tick_green_big.gif"));
            setToolTipText(Messages.confermainviodati);
        }

        /**
         * Confirms only ticked rows in state I. Declining the first question leaves everything
         * unchanged. Declining the question about rejected rows empties the scratch sets, keeps
         * the ticks and returns without a reload.
         */
        public void run() {
            if (!elementSelect.isEmpty()) {
                if (UIUtils.getConfirmQuestionMessage(titleMessageDialog, confirmConfirmation)) {
                    // separo l'insieme degli elementi in due: quelli con stato 'i' da estrarre
                    // e quelli con lo stato differenti.
                    Iterator<SimpleRecord> i = elementSelect.iterator();
                    while (i.hasNext()) {
                        final SimpleRecord elem = i.next();
                        if (elem.get(CGETA00F_STATAA).equals("I"))
                            elementExtract.add(elem);
                        else
                            elementError.add(elem);
                    }
                    if (elementError.size() != 0) {
                        if (!UIUtils.getConfirmQuestionMessage(titleMessageDialog, confirmErrorMsg)) {
                            elementError.clear();
                            elementExtract.clear();
                            return;
                        }
                    }

                    // The ticks are cleared before confirmation starts, and the update redraws
                    // those rows unticked.
                    Object[] objs = elementSelect.toArray();
                    elementSelect.clear();
                    viewer.update(objs, null);

                    // Works on a copy, so both scratch sets are empty before the database calls.
                    HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
                    elementExtract.clear();
                    elementError.clear();

                    // If every ticked row was rejected, no confirmation call is made, but the grid
                    // is still reloaded below.
                    if (!cp.isEmpty()) {
                        Iterator s = cp.iterator();
                        while (s.hasNext()) {
                            SimpleRecord record = (SimpleRecord) s.next();
                            try {
                                // A false result only shows a message. The loop goes on with the
                                // other records, and an SQLException is printed and shown the
                                // same way without stopping the loop.
                                if (!ImmediateInvoicesDataTransmissionDataUtils.confirmExtraction(new BigDecimal(
                                                                                                                 String.valueOf(record.get(CGETA00F_ANNOAA))),
                                                                                                  new BigDecimal(String.valueOf(record.get(CGETA00F_MESEAA))),
                                                                                                  String.valueOf(record.get(CGETA00F_TPIVAA)),
                                                                                                  new BigDecimal(String.valueOf(record
                                                                                                                                        .get(CGETA00F_PROGAA)))))
                                {
                                    MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
                                    mb.setText(ImmediateSendingVatDataTransmissionView.this.getTitle());
                                    mb.setMessage(Messages.erroreduranteloperazionediconferma);
                                    mb.open();
                                }
                            }
                            catch (SQLException e) {
                                e.printStackTrace();
                                MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
                                mb.setText(ImmediateSendingVatDataTransmissionView.this.getTitle());
                                mb.setMessage(Messages.erroreduranteloperazionediconferma);
                                mb.open();
                            }
                        }
                    }
                    // Reloads once after all rows are processed, so the new states show in the
                    // grid.
                    ricarica(viewer);
                }
            }
            else {
                // With nothing ticked the user is told to tick at least one row. The answer is not
                // used.
                UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
            }
        }

        /**
         * Enabled only while the grid has at least one row.
         */
        public boolean isEnabled() {
            if (viewer.getGrid().getItemCount() > 0)
                return true;
            return false;
        }
    }

    /**
     * Unregisters before the part is disposed, so no event handler runs against disposed widgets.
     */
    public void dispose() {
        EventManager.removeObserver(this);

        super.dispose();
    }

    /**
     * Exposes the grid viewer to code outside the view.
     */
    public GridTableViewer getViewer() {
        return viewer;
    }

    /**
     * Shows the event's error text in an error box, then reloads through the no-argument ricarica,
     * which may ask about pending changes first.
     */
    public void observerEvents(@Observes @Annotations.SCExtractionError Annotations.SCExtractionErrorEvent event) {
        MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
        mb.setText(Messages.errori);
        mb.setMessage(event.getErrorMessage());
        mb.open();
        ricarica();
    }

    /**
     * The status-changed event is received but ignores its argument.
     */
    public void observerEvents(@Observes @Annotations.SCStatusChanged Annotations.SCStatusChangedEvent event) {
    }

    public class ACellLabelProvider extends GridCellLabelProvider {
        public ACellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
            super(position, provider, metadata, appl);
        }

        public void update(ViewerCell cell) {
            super.update(cell);
            if (cell.getElement() instanceof SimpleRecord) {
                // Fake rows keep the superclass text and skip the color step.
                if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
                    return;

                if (metadata.getFullFieldName().equals(CGETA00F_STATAA)) {
                    String state = (String) ((SimpleRecord) cell.getElement()).get(CGETA00F_STATAA);

                    if (state.equals("A")) {
                        cell.setText(Messages.anomalia);
                    }
                    else if (state.equals("C")) {
                        cell.setText(Messages.confermato);
                    }
                    else if (state.equals("I")) {
                        cell.setText(Messages.inviato);
                    }
                }

                if (metadata.getFullFieldName().equals(CGETA00F_LIQUAA)) {

                    String periodo = (String) ((SimpleRecord) cell.getElement()).get(CGETA00F_LIQUAA);

                    // For example, 03 shows the text for March and 2T the text for the second
                    // quarter. A value with no case keeps the text that super.update set.
                    switch (periodo) {

                    case "01":
                        cell.setText(Messages.gennaio);
                        break;
                    case "02":
                        cell.setText(Messages.febbraio);
                        break;
                    case "03":
                        cell.setText(Messages.marzo);
                        break;
                    case "04":
                        cell.setText(Messages.aprile);
                        break;
                    case "05":
                        cell.setText(Messages.maggio);
                        break;
                    case "06":
                        cell.setText(Messages.giugno);
                        break;
                    case "07":
                        cell.setText(Messages.luglio);
                        break;
                    case "08":
                        cell.setText(Messages.agosto);
                        break;
                    case "09":
                        cell.setText(Messages.settembre);
                        break;
                    case "10":
                        cell.setText(Messages.ottobre);
                        break;
                    case "11":
                        cell.setText(Messages.novembre);
                        break;
                    case "12":
                        cell.setText(Messages.dicembre);
                        break;
                    case "1T":
                        cell.setText(Messages.primotrimestre);
                        break;
                    case "2T":
                        cell.setText(Messages.secondotrimestre);
                        break;
                    case "3T":
                        cell.setText(Messages.terzotrimestre);
                        break;
                    case "4T":
                        cell.setText(Messages.quartotrimestre);
                        break;
                    }
                }

                if (metadata.getFullFieldName().equals(CGETA00F_TPIVAA)) {
                    String state = (String) ((SimpleRecord) cell.getElement()).get(CGETA00F_TPIVAA);

                    if (state.equals("A0")) {
                        cell.setText("");
                    }
                    else if (state.equals("A1")) {
                        cell.setText(Messages.rettifica);
                    }
                    else if (state.equals("A2")) {
                        cell.setText(Messages.regimediviaggio);
                    }
                }
                // Applied to every cell of a non-fake row, whatever its column.
                setColorSingleCertification(cell);
            }
        }
    }

    /**
     * Same prompt and reload as ricarica(viewer) on the view's own viewer, followed by the action
     * states, but without the tracker refresh.
     */
    public void ricarica() {
        if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
            reloadGrid(viewer);
        }
        refreshActionState();
    }
}
