/*
 * Shows a read-only grid of VAT extraction header rows and lets the user start a new extraction,
 * build the XML, and confirm, restore or delete the selected extractions. createPartControl wires
 * the popup menu, toolbar actions, state checkboxes and grid listeners. Whenever the first
 * selected row changes or the grid reloads, its period text and PROGID go to
 * VatDeclarationView.setValLoadData and a change-record event fires so observers can follow.
 * Confirm totals detail amounts per box from CGUKD00F and writes them, with state, user and
 * timestamp, into header table CGUKT00F through confirmExtract. Delete removes detail rows before
 * the header, and the state filter built from the checkboxes reaches the provider only through
 * filterApply.
 */
package it.smi.adex.views.vatDeclarationGb;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.vatDeclarationGb.VatDeclarationTransmissionProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.BoxReferenceGbType;
import it.smi.adex.enums.ErrorMsgGbType;
import it.smi.adex.enums.ExtractStateGbType;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.vatDeclaration.VatDeclarationCheckData;
import it.smi.adex.utils.vatDeclaration.VatDeclarationGbUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.whereami.WhereAmI;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.awt.Desktop;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.event.Event;
import javax.event.Observes;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class VatDeclarationTransmissionView extends AbstractExtensionView {
    public static final String ID = "it.smi.adex.v.VatDeclarationTransmission";

    private static final Logger log = Logger.getLogger(VatDeclarationTransmissionView.class);
    /**
     * Fired with the VatDeclarationGbChangeRecord qualifier after every change of the published
     * row: on grid selection, once at the end of createPartControl, and on each ricarica, even
     * when the grid is empty.
     */
    private final Event<Annotations.VatDeclarationGbChangeRecordEvent> event =
            new Event<>(new Class[] { Annotations.VatDeclarationGbChangeRecord.class });
    /**
     * The four popup icons are static, so they are created once when the class loads and are
     * shared by every instance of the view.
     */
    private static Image confirmImage
     = Images.getDescriptor("icons/tick_green_big.gif").createImage();
    private static Image restoreImage = Images.getDescriptor("icons/resume.gif").createImage();
    private static Image deleteImage = Images.getDescriptor("icons/cross.png").createImage();
    private static Image xmlShowImage
     = Images.getDescriptor("icons/11020.annotate.gif").createImage();
    private ExtractAction extractAction;
    private CreateXmlAction createXmlAction;
    /**
     * The four state checkboxes, looked up in createPartControl as chxState1..chxState4; position
     * i pairs with orderedValues[i] when recalcStateFilter builds the STATO filter.
     */
    CCheckBox[] checks;

    private Button applyFilterButton;

    /**
     * STATO codes indexed by checkbox position, so checking the second box adds "A" to the filter;
     * the empty entry is the state that a restore writes through confirmExtract("").
     */
    static final String[] orderedValues = new String[] { "", "A", "I", "C" };

    /**
     * Qualified table.field keys used both to read values from each SimpleRecord and to register
     * the grid columns in defineMetadata.
     */
    public static final String PROGID = "CGUKT00F.PROGID";
    public static final String ANNO = "CGUKT00F.ANNO";
    public static final String DAMESE = "CGUKT00F.DAMESE";
    public static final String AMESE = "CGUKT00F.AMESE";
    public static final String STATO = "CGUKT00F.STATO";
    public static final String NOMEFILE = "CGUKT00F.NOMEFILE";
    public static final String PROGESTR = "CGUKT00F.PROGESTR";
    public static final String UTENTE = "CGUKT00F.UTENTE";
    public static final String DATAORA = "CGUKT00F.DATAORA";
    public static final String ERRORI = "CGUKT00F.ERRORI";

    /**
     * Single provider for this view; recalcStateFilter adds or removes its STATO filter and checks
     * isDirty before reloading.
     */
    private AbstractExtensionProvider provider = new VatDeclarationTransmissionProvider();

    @Override
    public void createPartControl(Composite parent) {

        super.createPartControl(parent);
        // Registration lets observerEvents receive transmission change events; dispose removes it
        // again, so the two calls must stay paired.
        EventManager.registerObserver(this);
        // Selects the first row so that the block after the listeners finds a record to publish
        // when the view opens.
        getViewViewer().getGrid().setSelection(0);

        // Never attached to a control, so it is never shown; the XML view item is parented here
        // when WhereAmI.isCsvRunning() is false, which keeps its listeners and enable calls
        // working while hiding it.
        final Menu menuPopupHidden = new Menu(getViewViewer().getControl());
        menuPopupHidden.setVisible(false);

        final Menu menuPopup = new Menu(getViewViewer().getControl());
        getViewViewer().getControl().setMenu(menuPopup);

        // confirm
        final MenuItem popupConfirm = new MenuItem(menuPopup, SWT.NONE);
        popupConfirm.setText(Messages.gbpopupconfirm);
        popupConfirm.setImage(confirmImage);

        // restore
        final MenuItem popupRestores = new MenuItem(menuPopup, SWT.NONE);
        popupRestores.setText(Messages.gbpopuprestores);
        popupRestores.setImage(restoreImage);

        // delete
        final MenuItem popupDelete = new MenuItem(menuPopup, SWT.NONE);
        popupDelete.setText(Messages.gbdelete);
        popupDelete.setImage(deleteImage);
        
        // visualizzazione xml da blob
        final MenuItem popupVisualizzaXmlBlob = 
            new MenuItem(WhereAmI.isCsvRunning() ? menuPopup : menuPopupHidden, SWT.NONE);
        popupVisualizzaXmlBlob.setText(Messages.gbvisualizzaxml);
        popupVisualizzaXmlBlob.setImage(xmlShowImage);
        
        // Export item; its listener opens a GridExportDialog over the wrapped grid.
        final MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
        popupSel.setText(Messages.esportadati);
        popupSel.setImage(Images.get("icons/export.gif"));

        IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
        tbm.add(new Separator());
        extractAction = new ExtractAction();
        tbm.add(extractAction); // bottone estrai

        tbm.add(new Separator());
        createXmlAction = new CreateXmlAction();
        tbm.add(createXmlAction); // bottone crea xml

        tbm.add(new Separator());

        // Shared by all four checkboxes: Ctrl-click checks every visible box, Shift-click leaves
        // only the clicked box checked, and a plain click keeps the checkbox's own toggle. Nothing
        // is filtered until the apply button is pressed.
        SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CCheckBox chx = (CCheckBox) e.widget;
                if ((e.stateMask & SWT.CTRL) != 0)
                    selectAllCheck();
                else if ((e.stateMask & SWT.SHIFT) != 0) {
                    deselectAllCheck();
                    chx.setSelection(true);
                }
            }
        };

        checks = new CCheckBox[4];
        for (int i = 0; i < 4; i++) {
            // Element names are built from the 1-based position, so checks[0] comes from chxState1
            // and its label from lblState1.
            final CCheckBox chx = (CCheckBox) XWT.findElementByName(getContext(), "chxState" + (i + 1));
            chx.addSelectionListener(stateSelectionAdapter);
            chx.setToolTipText(Messages.gbtooltipcheck);
            checks[i] = chx;
            Label lbl = (Label) XWT.findElementByName(getContext(), "lblState" + (i + 1));
            lbl.setToolTipText(Messages.gbtooltipcheck);
            // A label does not toggle its checkbox by itself, so a plain click flips the paired
            // checkbox here; Ctrl and Shift behave as on the checkbox.
            lbl.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseDown(MouseEvent e) {
                    if ((e.stateMask & SWT.CTRL) != 0)
                        selectAllCheck();
                    else if ((e.stateMask & SWT.SHIFT) != 0) {
                        deselectAllCheck();
                        chx.setSelection(true);
                    } else {
                        chx.setSelection(!chx.getSelection());
                    }
                }

            });
        }

        // Enables the apply button at startup; filterApply enables it again after each use.
        applyFilterButton = (Button) XWT.findElementByName(getContext(), "applyFilterButton");
        setFilterApplied(true);
        applyFilterButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent selectionEvent) {
                // filterApply can already reload through recalcStateFilter; ricarica then also
                // reselects the first row and republishes it.
                filterApply();
                ricarica();
            }

            public void widgetDefaultSelected(SelectionEvent selectionEvent) {

            }
        });

        getViewViewer().getGrid().addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {

                // With several rows selected, only the first one supplies the period text and
                // PROGID.
                IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
                if (!ss.isEmpty()) {
                    Object[] objs = ss.toArray();
                    Object obj = objs[0];
                    if (obj instanceof SimpleRecord) {
                        SimpleRecord record = (SimpleRecord) obj;
                        // per estrazioni di un solo mese dam = am si scrive un solo mese altrimenti da mese - a
                        // mese
                        if (record.get(DAMESE).toString().equals(record.get(AMESE).toString())) {
                            // Single-month extractions show one month, otherwise a range: with
                            // DAMESE 4 and AMESE 6 the text is gbperiodo + ANNO + " / 4 - 6",
                            // while with both 4 it is gbperiodo + ANNO + " / 4". The months are
                            // compared by their string form.
                            VatDeclarationView.setValLoadData(
                                             Messages.gbperiodo + record.get(ANNO).toString() + " / " + record.get(DAMESE).toString(), 
                                             record.get(PROGID).toString());
                        } else {
                            VatDeclarationView.setValLoadData(
                                        Messages.gbperiodo + record.get(ANNO).toString() + " / " + record.get(DAMESE).toString() + " - "
                                            + record.get(AMESE).toString(),
                                        record.get(PROGID).toString());
                        }
                        // Lets observers of VatDeclarationGbChangeRecord reload for the PROGID
                        // just passed to setValLoadData.
                        Annotations.VatDeclarationGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationGbChangeRecordEvent();
                        event.fire(changeRecord);
                    }
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent selectionEvent) {
            }
        });

        // A programmatic setSelection does not raise an SWT selection event, so the first row is
        // published here by hand, with the same text rules as the listener above.
        IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
        if (!ss.isEmpty()) {
            Object[] objs = ss.toArray();
            Object obj = objs[0];
            if (obj instanceof SimpleRecord) {
                SimpleRecord record = (SimpleRecord) obj;
                
                // per estrazioni di un solo mese dam = am si scrive un solo mese altrimenti da mese - a mese
                if (record.get(DAMESE).toString().equals(record.get(AMESE).toString())) {
                    VatDeclarationView.setValLoadData(
                                    Messages.gbperiodo + record.get(ANNO).toString() + " / " + record.get(DAMESE).toString(), 
                                    record.get(PROGID).toString());
                } else {
                    VatDeclarationView.setValLoadData(
                                    Messages.gbperiodo + record.get(ANNO).toString() + " / " + record.get(DAMESE).toString() + " - "
                                        + record.get(AMESE).toString(),
                                    record.get(PROGID).toString());
                }
                Annotations.VatDeclarationGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationGbChangeRecordEvent();
                event.fire(changeRecord);
            }
        }
        // Enablement is worked out each time the menu opens, from the STATO of every selected row.
        menuPopup.addMenuListener(new MenuListener() {
            @Override
            public void menuShown(MenuEvent menuEvent) {
                // Each flag starts true and is cleared by any row that breaks its rule. For
                // example, one row in state B plus one in state A disables confirm (A is not B)
                // and restore (neither is C), but keeps delete enabled (both are B or A).
                Boolean abilitaconferma = true;
                Boolean abilitaelimina = true;
                Boolean abilitaripristina = true;
                IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
                Object[] objs = ss.toArray();
                if (objs.length != 0) {
                    for (Object obj : objs) {
                        SimpleRecord record = (SimpleRecord) obj;

                        // XML view needs exactly one selected row in state I; with several rows
                        // every pass sets it false, so it ends up disabled.
                        if (record.get(STATO).equals(ExtractStateGbType.I.getValue().trim())
                         && objs.length == 1) {
                            popupVisualizzaXmlBlob.setEnabled(true);
                        } else {
                            popupVisualizzaXmlBlob.setEnabled(false);
                        }
                        
                        // abilito conferma solo se estrazioni selezionate sono tutte 
                        // in stato 'B'
                        if (!record.get(STATO).equals(ExtractStateGbType.B.getValue().trim())) {
                            abilitaconferma = false;
                        } 
                        // abilito ripristina solo se estrazioni selezionate sono tutte 
                        // in stato CONFERMATO -> 'C'
                        if (!record.get(STATO).equals(ExtractStateGbType.C.getValue().trim())) {
                            abilitaripristina = false;
                        } 
                        // abilito elimina solo se estrazioni selezionate sono tutte 
                        // in stato 'B' o in stato ANOMALIA -> 'A'
                        if (!record.get(STATO).equals(ExtractStateGbType.B.getValue().trim())
                         && !record.get(STATO).equals(ExtractStateGbType.A.getValue().trim())) {
                            abilitaelimina = false;
                        }
                    }
                    popupConfirm.setEnabled(abilitaconferma);
                    popupDelete.setEnabled(abilitaelimina);
                    popupRestores.setEnabled(abilitaripristina);

                } else {
                    // An empty selection disables every state-changing item and the XML view;
                    // export stays enabled.
                    popupConfirm.setEnabled(false);
                    popupDelete.setEnabled(false);
                    popupRestores.setEnabled(false);
                    popupVisualizzaXmlBlob.setEnabled(false);
                }
            }

            @Override
            public void menuHidden(MenuEvent menuEvent) {
            }
        });
        popupConfirm.addSelectionListener(new SelectionListener() {
            @Override
            @SneakyThrows
            public void widgetSelected(SelectionEvent selectionEvent) {

                // Declining the question cancels the whole confirm action before any row is
                // touched.
                if (!MessageDialog.openQuestion(getViewViewer().getControl().getShell(),
                   Messages.gbtrasmissioneliquidazioneiva, Messages.gbmsgconferma)) {
                    return;
                }
                IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
                Object[] objs = ss.toArray();
                for (Object obj : objs) {
                    SimpleRecord record = (SimpleRecord) obj;
                    // Each box total stays zero when no detail row carries its code; impo3 and
                    // impo5 are never read from the database and are derived after the query.
                    BigDecimal impo1 = BigDecimal.ZERO;
                    BigDecimal impo2 = BigDecimal.ZERO;
                    BigDecimal impo3 = BigDecimal.ZERO;
                    BigDecimal impo4 = BigDecimal.ZERO;
                    BigDecimal impo5 = BigDecimal.ZERO;
                    BigDecimal impo6 = BigDecimal.ZERO;
                    BigDecimal impo7 = BigDecimal.ZERO;
                    BigDecimal impo8 = BigDecimal.ZERO;
                    BigDecimal impo9 = BigDecimal.ZERO;

                    // Sums IMPODETT per RIFIMPO over the detail rows whose PROGTST is this
                    // header's PROGID. The PROGID text is parsed to BigDecimal first, so a
                    // non-numeric value throws NumberFormatException before any SQL runs.
                    String select =
                                new StringBuilder("SELECT RIFIMPO, SUM(IMPODETT) as SUMD,")
                                                .append(" MAX(MANUDETT) as MANUDETT").append(" FROM ")
                                                .append(SqlLibrary.getInstance().getFileLibraryName("CGUKD00F"))
                                                .append(" WHERE PROGTST = ")
                                                .append(new BigDecimal(record.get(PROGID).toString()))
                                                .append(" GROUP BY RIFIMPO ")
                                                .toString();

                    try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select)) {
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                // Boxes 6 to 9 are rounded to whole units with HALF_UP, so 12.5
                                // becomes 13 and 12.49 becomes 12; boxes 1, 2 and 4 keep their
                                // scale. Codes matching no listed case fall to default and are
                                // ignored.
                                switch (BoxReferenceGbType.fromValue(rs.getString("RIFIMPO"))) {
                                    case BOX1:
                                        impo1 = rs.getBigDecimal("SUMD");
                                        break;
                                    case BOX2:
                                        impo2 = rs.getBigDecimal("SUMD");
                                        break;
                                    case BOX4:
                                        impo4 = rs.getBigDecimal("SUMD");
                                        break;
                                    case BOX6:
                                        impo6 = rs.getBigDecimal("SUMD").setScale(0, RoundingMode.HALF_UP);
                                        break;
                                    case BOX7:
                                        impo7 = rs.getBigDecimal("SUMD").setScale(0, RoundingMode.HALF_UP);
                                        break;
                                    case BOX8:
                                        impo8 = rs.getBigDecimal("SUMD").setScale(0, RoundingMode.HALF_UP);
                                        break;
                                    case BOX9:
                                        impo9 = rs.getBigDecimal("SUMD").setScale(0, RoundingMode.HALF_UP);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Box 3 is box 1 plus box 2, and box 5 is the absolute gap between box
                            // 3 and box 4. For example, 100 + 20 gives 120, and against a box 4 of
                            // 150 that gives |120 - 150| = 30.
                            impo3 = impo1.add(impo2);
                            impo5 = (impo3.subtract(impo4)).abs();
                            // An empty result from boxErrorsCheck means no anomalies. Only then is
                            // the row set to "C" with the nine totals; otherwise a dialog is shown
                            // and the row is left unchanged while the loop goes on to the next
                            // selected row.
                            String errori = VatDeclarationCheckData.boxErrorsCheck(
                                                new BigDecimal(record.get(PROGID).toString()));
                            
                            if (errori.isEmpty()) {
                                confirmExtract("C",
                                                impo1, impo2,
                                                impo3, impo4,
                                                impo5, impo6,
                                                impo7, impo8,
                                                impo9, new BigDecimal(record.get(PROGID).toString()));
                            } else {
                                MessageDialog.openInformation(
                                        getViewViewer().getControl().getShell(),
                                        Messages.gbtrasmissioneliquidazioneiva,
                                        Messages.gbmsganomalia);
                            }
                        }
                    } catch (SQLException e) {
                        // A SQL failure on one row is only logged, and the remaining selected rows
                        // are still processed.
                        log.error("Errore in esecuzione della conferma " + e.getMessage());
                    }
                }
                // Reloads once after every selected row has been handled, whatever their outcome,
                // so the state colours and menu rules reflect the new STATO values.
                ricarica();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent selectionEvent) {

            }
        });

        popupRestores.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {

                if (!MessageDialog.openQuestion(getViewViewer().getControl().getShell(),
                        Messages.gbtrasmissioneliquidazioneiva, Messages.gbmsgrestore)) {
                    return;
                }
                IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
                Object[] objs = ss.toArray();
                for (Object obj : objs) {
                    SimpleRecord record = (SimpleRecord) obj;
                    try {
                        // Restore writes an empty state and zero for all nine boxes, which undoes
                        // a confirmation; UTENTE and DATAORA are still overwritten with the
                        // current user and time.
                        confirmExtract("", BigDecimal.ZERO, BigDecimal.ZERO,
                                        BigDecimal.ZERO, BigDecimal.ZERO,
                                        BigDecimal.ZERO, BigDecimal.ZERO,
                                        BigDecimal.ZERO, BigDecimal.ZERO,
                                        BigDecimal.ZERO, new BigDecimal(record.get(PROGID).toString()));
                    } catch (SQLException e) {
                        log.error("Errore in esecuzione del ripristino conferma " + e.getMessage());
                    }

                }
                ricarica();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent selectionEvent) {

            }
        });

        popupDelete.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {

                if (!MessageDialog.openQuestion(getViewViewer().getControl().getShell(),
                        Messages.gbtrasmissioneliquidazioneiva, Messages.gbmsgdelete)) {
                    return;
                }
                IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
                Object[] objs = ss.toArray();
                for (Object obj : objs) {
                    SimpleRecord record = (SimpleRecord) obj;
                    try {
                        // deleteExtract removes the detail rows, then the header; a failure is
                        // logged and the loop continues with the next row.
                        deleteExtract(new BigDecimal(record.get(PROGID).toString()));
                    } catch (SQLException e) {
                        log.error("Errore in esecuzione dell'elimina " + e.getMessage());
                    }
                }
                ricarica();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent selectionEvent) {

            }
        });
        
        popupVisualizzaXmlBlob.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
                Object[] objs = ss.toArray();
                // When the platform offers no Desktop support, the item does nothing and shows no
                // message.
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    // Uses the first selected record; the menu rules only enable this item for a
                    // single row in state I.
                    SimpleRecord record = (SimpleRecord) objs[0];
                    try {
                        // The file built by showFileXML is opened with the system's default
                        // application; deleteOnExit removes it only when the JVM ends, so the
                        // opened copy stays readable while the application runs.
                        File file = VatDeclarationGbUtils.showFileXML(record.get(PROGID).toString());
                        desktop.open(file);
                        file.deleteOnExit();
                    } catch (Exception x) {
                        log.error("Errore in visualizzazione XML da Blob: " 
                                   + x.getMessage());
                        MessageDialog.openError(getViewViewer().getControl().getShell(),
                                Messages.gbtrasmissioneliquidazioneiva, 
                                Messages.gberroreinvisualizzazionexml);
                    }
                }
            }
            public void widgetDefaultSelected(SelectionEvent e) {}
        });
        
        popupSel.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()), false);
                ed.open();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    /**
     * Each builder registers one grid column by its key, with title, data type, default value and
     * width. Columns flagged isWorkfield or isIdentity use those builder options.
     */
    @Override
    protected void defineMetadata() {
        new it.smi.adex.views.mapping.AbstractExtensionView.ColumnBuilder(ANNO)
                           .withTitle(Messages.gbanno)
                           .withDataType(DataType.DECIMAL)
                           .withDefaulObjcet(BigDecimal.ZERO)
                           .withColumnWidth(55)
                           .add();
        
        new it.smi.adex.views.mapping.AbstractExtensionView
                    .ColumnBuilder(DAMESE)
                     .withTitle(Messages.gbdamese)
                     .withDataType(DataType.DECIMAL)
                     .withDefaulObjcet(BigDecimal.ZERO)
                     .withColumnWidth(100)
                     .add();

        new it.smi.adex.views.mapping.AbstractExtensionView
                    .ColumnBuilder(AMESE)
                     .withTitle(Messages.gbamese)
                     .withDataType(DataType.DECIMAL)
                     .withDefaulObjcet(BigDecimal.ZERO)
                     .withColumnWidth(100)
                     .add();
        
        new it.smi.adex.views.mapping.AbstractExtensionView
                     .ColumnBuilder(STATO)
                     .withTitle(Messages.gbstato)
                     .withDataType(DataType.STRING)
                     .withDefaulObjcet("")
                     .withColumnWidth(150)
                     .add();
        
        new it.smi.adex.views.mapping.AbstractExtensionView
                      .ColumnBuilder(PROGESTR)
                       .withTitle(Messages.gbprogressivoestrazione)
                       .withDataType(DataType.DECIMAL)
                       .withDefaulObjcet(BigDecimal.ZERO)
                       .withColumnWidth(100)
                       .add();
        
        new it.smi.adex.views.mapping.AbstractExtensionView
                      .ColumnBuilder(NOMEFILE)
                       .withTitle(Messages.gbprogressivofile)
                       .withDataType(DataType.STRING)
                       .withDefaulObjcet("")
                       .withColumnWidth(250)
                       .add();
        
        // PROGID is the identity column; its value is the key used by every update, delete and
        // detail lookup in this view.
        new it.smi.adex.views.mapping.AbstractExtensionView
                      .ColumnBuilder(PROGID)
                       .withTitle(Messages.gbprogressivo)
                       .withDataType(DataType.DECIMAL)
                       .withDefaulObjcet(BigDecimal.ZERO)
                       .withColumnWidth(50)
                       .isWorkfield()
                       .isIdentity()
                       .add();
        
        new it.smi.adex.views.mapping.AbstractExtensionView
                       .ColumnBuilder(UTENTE)
                       .withTitle(Messages.gbutente)
                       .withDataType(DataType.STRING)
                       .withDefaulObjcet("")
                       .withColumnWidth(50)
                       .isWorkfield()
                       .add();
        
        // Holds the yyyyMMddHHmmss stamp written by confirmExtract, which updateCellAttribute
        // slices for the confirmation tooltip.
        new it.smi.adex.views.mapping.AbstractExtensionView
                       .ColumnBuilder(DATAORA)
                       .withTitle(Messages.gbdataora)
                       .withDataType(DataType.DECIMAL)
                       .withDefaulObjcet(BigDecimal.ZERO)
                       .withColumnWidth(50)
                       .isWorkfield()
                       .add();
        
        new it.smi.adex.views.mapping.AbstractExtensionView
                       .ColumnBuilder(ERRORI)
                       .withTitle(Messages.gberrori)
                       .withDataType(DataType.STRING)
                       .withDefaulObjcet("")
                       .withColumnWidth(50)
                       .isWorkfield()
                       .add();
    }

    /**
     * After the base rendering, replaces the STATO cell's text, tooltip and background according
     * to the state code, using the column index looked up from the record's metadata.
     */
    @Override
    public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
        super.updateCellAttribute(element, position, cell);

        // Only acts when the record's metadata contains the STATO column; all other columns keep
        // the base rendering.
        for (ColumnMetadata colum : element.getMetadata().getColumns()) {
            if (colum.getFullFieldName().equals(STATO)) {
                String status = element.get(STATO).toString();
                switch (ExtractStateGbType.fromValue(status)) {
                    case A:
                        // Anomaly rows show the gbanomalia text, with a tooltip that lists one
                        // description per ERRORI code through getMessageError.
                        cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATO), Messages.gbanomalia);
                        ((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO), getMessageError(element.get(ERRORI).toString()));
                        cell.getViewerRow().setBackground(element.getMetadata().getMetadataIndex(STATO), Colors.get("FF0000"));
                        break;
                    case C:
                        // Confirmed rows show user and day in the tooltip. A DATAORA shaped
                        // YYYYMMDDhhmmss is sliced at (6,8), (4,6) and (0,4) into DD-MM-YYYY, so
                        // it must have at least eight characters or substring throws.
                        cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATO), Messages.gbconfermata);
                        ((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO), 
                                        String.format(Messages.gbmsgconfutenpass, 
                                                      element.get(UTENTE).toString(),
                                                      String.format("%1$s-%2$s-%3$s", 
                                                      element.get(DATAORA).toString().substring(6, 8), 
                                                      element.get(DATAORA).toString().substring(4, 6), 
                                                      element.get(DATAORA).toString().substring(0, 4))));
                        cell.getViewerRow().setBackground(element.getMetadata().getMetadataIndex(STATO), Colors.get("FFFF00"));
                        break;
                    case I:
                        cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATO), Messages.gbinviata);
                        ((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO), "");
                        cell.getViewerRow().setBackground(element.getMetadata().getMetadataIndex(STATO), Colors.get("FF7F00"));
                        break;
                    // Any other code, including the empty state left by restore, gets blank text
                    // and no tooltip, and the cell background is cleared to its default.
                    default:
                        cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATO), "");
                        ((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO), "");
                        cell.setBackground(null);
                        break;
                }
            }
        }
    }

    /**
     * Splits the ';'-separated ERRORI value and maps each code to its ErrorMsgGbType description,
     * ending each with a newline; for codes X;Y the result is descX, a newline, descY and a
     * trailing newline.
     */
    public static String getMessageError(String errors) {
        String[] errorCodesArray = errors.split(";");
        String tooltip = "";
        for (String errorCode : errorCodesArray) {
            tooltip = tooltip.concat(ErrorMsgGbType.fromValue(errorCode).getDescription() + "\n");
        }
        return tooltip;
    }

    @Override
    public AbstractExtensionProvider getProvider() {
        return provider;
    }

    /**
     * The grid is read-only: no editing support, no data check, and no mapping description, which
     * together with isReadOnly keep every cell uneditable.
     */
    @Override
    protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
            AbstractExtensionProvider abstractExtensionProvider) {
        return null;
    }

    @Override
    protected boolean checkData() {
        return false;
    }

    @Override
    protected boolean isReadOnly() {
        return true;
    }

    @Override
    protected WithDescription getMappingDescription(String val) {
        return null;
    }

    /**
     * After the base reload, selects and publishes the first row, since a programmatic selection
     * raises no listener call. With no rows the event still fires, so observers refresh to an
     * empty state.
     */
    @Override
    protected void ricarica() {
        super.ricarica();
        getViewViewer().getGrid().setSelection(0);
        IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
        if (!ss.isEmpty()) {
            Object[] objs = ss.toArray();
            Object obj = objs[0];
            if (obj instanceof SimpleRecord) {
                SimpleRecord record = (SimpleRecord) obj;
                // per estrazioni di un solo mese dam = am si scrive un solo mese altrimenti da mese - a mese
                if (record.get(DAMESE).toString().equals(record.get(AMESE).toString())) {
                    VatDeclarationView.setValLoadData(
                                    Messages.gbperiodo + record.get(ANNO).toString() + " / " + record.get(DAMESE).toString(), 
                                    record.get(PROGID).toString());
                } else {
                    VatDeclarationView.setValLoadData(
                                    Messages.gbperiodo + record.get(ANNO).toString() + " / " + record.get(DAMESE).toString() + " - "
                                        + record.get(AMESE).toString(),
                                    record.get(PROGID).toString());
                }
                Annotations.VatDeclarationGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationGbChangeRecordEvent();
                event.fire(changeRecord);
            }
        } else {
            // invio change record event anche se non ci sono righe
            Annotations.VatDeclarationGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationGbChangeRecordEvent();
            event.fire(changeRecord);
        }
    }

    /**
     * Collects the codes of the checked boxes. If the provider has unsaved changes, it proceeds
     * only when the reload prompt returns OK. All or none checked removes the STATO filter, one
     * uses EqualTo, and several use InSet; for example, boxes 2 and 4 give InSet over A and C. It
     * then reloads under a busy cursor.
     */
    private void recalcStateFilter() {
        ArrayList<String> strs = new ArrayList<>();
        for (int i = 0; i < checks.length; i++) {
            if (checks[i].getSelection())
                strs.add(orderedValues[i]);
        }
        if (!provider.isDirty() || (UIUtils.showReloadMessageBox(getViewViewer().getGrid().getShell()) == SWT.OK)) {
            if (strs.size() == checks.length || strs.size() == 0)
                provider.removeFilter(STATO);
            else
                if (strs.size() == 1)
                    provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO, FilterOperator.EqualTo, strs.toArray()));
                else
                    provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO, FilterOperator.InSet, strs.toArray()));
            BusyIndicator.showWhile(getViewViewer().getGrid().getDisplay(), new Runnable() {
                @Override
                public void run() {
                    ricarica();
                }
            });
        }
    }

    /**
     * Unregisters before the base disposal so observerEvents no longer reaches a disposed view.
     */
    @Override
    public void dispose() {
        EventManager.removeObserver(this);
        super.dispose();

    }

    /**
     * Only visible checkboxes are changed. When a box carries CHK_POS data, the checkbox at that
     * index is set to the same state; without it, only the box itself changes.
     */
    protected void selectAllCheck() {
        for (CCheckBox check : checks) {
            if (check.getVisible()) {
                check.setSelection(true);
                Integer pos = (Integer) check.getData("CHK_POS");
                if (pos != null)
                    checks[pos.intValue()].setSelection(check.getSelection());
            }
        }
    }

    /**
     * Mirror of selectAllCheck that clears the visible boxes, along with any box named by their
     * CHK_POS data.
     */
    protected void deselectAllCheck() {
        for (CCheckBox check : checks) {
            if (check.getVisible()) {
                check.setSelection(false);
                Integer pos = (Integer) check.getData("CHK_POS");
                if (pos != null)
                    checks[pos.intValue()].setSelection(check.getSelection());
            }
        }
    }

    /**
     * Only toggles the apply button's enabled state.
     */
    private void setFilterApplied(boolean applicato) {
        applyFilterButton.setEnabled(applicato);
    }

    /**
     * The order matters: build the STATO filter first, then rebind the provider so the grid picks
     * it up, reapply the grid trackers, re-enable the button, and scroll back to the first row.
     */
    protected void filterApply() {

        recalcStateFilter();
        getViewViewer().setContentProvider(provider);
        GridWrapper.get(getViewViewer()).getTrackerManager().applyTrackers();
        setFilterApplied(true);
        getViewViewer().getGrid().setTopIndex(0);
    }

    /**
     * Toolbar action that opens the extraction dialog and reloads the grid only when it closes
     * with OK, so a new extraction shows up as a row.
     */
    class ExtractAction extends Action {

        public ExtractAction() {
            setId("extract");
            setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
            setToolTipText(Messages.gbestrazione);
        }

        @Override
        public void run() {

            VatDeclarationExtractDialog dialog = new VatDeclarationExtractDialog(getViewViewer().getControl().getShell());
            final int ok = dialog.open();
            if (ok == Window.OK) {
                ricarica();
            }
        }
    }

    /**
     * Toolbar action that creates the XML after checking, in turn, that sending is enabled, that
     * the path exists, and that the batch setting is usable; each failed check ends the run with
     * its own error dialog.
     */
    class CreateXmlAction extends Action {

        public CreateXmlAction() {
            setId("createXml");
            setImageDescriptor(Images.getDescriptor("icons/file_change.gif"));
            setToolTipText(Messages.gbcreazionexml);
        }

        @Override
        public void run() {
            
            if (VatDeclarationGbUtils.isSendFunctionDisabled(getDescription(), getViewViewer().getGrid().getShell())) {
                return;
            }
            
            if (VatDeclarationGbUtils.checkExistPath()) {

                // && binds tighter than ||, so this passes when the batch path is empty, or when
                // checkBatPath is true and the path is non-empty and ends in ".bat"; a set path
                // ending in ".cmd" fails it and shows gbmsgpercorsobat.
                if (VatDeclarationGbUtils.checkBatPath()
                    && !SettingsUtils.getInstance().getBatPath().isEmpty()
                        && SettingsUtils.getInstance().getBatPath().endsWith(".bat")
                    || (SettingsUtils.getInstance().getBatPath().isEmpty())) {
                                  
                    VatDeclarationCreateXmlDialog dialog = new VatDeclarationCreateXmlDialog(getViewViewer()
                                                .getControl().getShell());
                    final int ok = dialog.open();

                    if (ok == Window.OK) {
                        ricarica();
                    }
                    
                    // The batch file is run only when a path is configured; a failure is logged
                    // and reported with gbmsgbat.
                    if (!SettingsUtils.getInstance().getBatPath().isEmpty()) {
                        
                        try {
                            VatDeclarationGbUtils.batXmlExecute();
                        } catch (Exception e) {
                            log.error("Errore in esecuzione bat dopo creazione xml" + e.getMessage());
                            MessageDialog.openError(getViewViewer().getControl().getShell(),
                                    Messages.gbtrasmissioneliquidazioneiva,
                                    Messages.gbmsgbat);
                        }
                    }
                } else {
                    MessageDialog.openError(getViewViewer().getControl().getShell(),
                                        Messages.gbtrasmissioneliquidazioneiva, 
                                        Messages.gbmsgpercorsobat);
                }
            } else {
                MessageDialog.openError(getViewViewer().getControl().getShell(),
                            Messages.gbtrasmissioneliquidazioneiva, 
                            Messages.gbpercorsoperilsistemaoperativononvalido);
            }
        }
    }

    /**
     * Rewrites the header row whose PROGID matches with the given state, the upper-cased current
     * user, the current yyyyMMddHHmmss stamp as a decimal, and the nine box amounts. The
     * parameters are bound 1 to 13 in the order of the SET list, then the WHERE clause. Confirm
     * passes "C" with computed totals; restore passes "" with zeros. A SQL failure is rethrown
     * with the statement text.
     */
    @SneakyThrows
    public void confirmExtract(String confirm,
                               BigDecimal impo1, BigDecimal impo2,
                               BigDecimal impo3, BigDecimal impo4,
                               BigDecimal impo5, BigDecimal impo6,
                               BigDecimal impo7, BigDecimal impo8,
                               BigDecimal impo9, BigDecimal progId) throws SQLException {

        String confirmUpdate =
                        new StringBuilder("UPDATE ")
                                        .append(SqlLibrary.getInstance().getFileLibraryName("CGUKT00F"))
                                        .append(" SET STATO = ?, ")
                                        .append("UTENTE = ? , DATAORA = ? ,")
                                        .append(" IMPO1 = ? ,IMPO2 = ?,")
                                        .append(" IMPO3 = ?,")
                                        .append(" IMPO4 = ? ,")
                                        .append(" IMPO5 = ? ,")
                                        .append(" IMPO6 = ? ,")
                                        .append(" IMPO7 = ? ,")
                                        .append(" IMPO8 = ? ,")
                                        .append(" IMPO9 = ?")
                                        
                                        .append(" WHERE PROGID = ?")
                                        .toString();

        String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = formatter.format(new Date());
        try (PreparedStatement statement = StatementFactory.newPreparedStatement(confirmUpdate)) {
            statement.setString(1, confirm);
            statement.setString(2, currentUser);
            statement.setBigDecimal(3, new BigDecimal(date));
            statement.setBigDecimal(4, impo1);
            statement.setBigDecimal(5, impo2);
            statement.setBigDecimal(6, impo3);
            statement.setBigDecimal(7, impo4);
            statement.setBigDecimal(8, impo5);
            statement.setBigDecimal(9, impo6);
            statement.setBigDecimal(10, impo7);
            statement.setBigDecimal(11, impo8);
            statement.setBigDecimal(12, impo9);
            statement.setBigDecimal(13, progId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException("Errore in aggiornamento per conferma: " + e + ", causata da " + confirmUpdate);
        }
    }

    /**
     * Detail rows (PROGTST) are deleted before the header (PROGID). If the detail delete fails,
     * the exception is thrown before the header statement runs, so the header is kept and the
     * extraction stays visible.
     */
    @SneakyThrows
    public void deleteExtract(BigDecimal progId) throws SQLException {

        String deleteD =
                        new StringBuilder("DELETE FROM ")
                                        .append(SqlLibrary.getInstance().getFileLibraryName("CGUKD00F"))
                                        .append(" WHERE PROGTST = ?")
                                        .toString();
        try (PreparedStatement statement = StatementFactory.newPreparedStatement(deleteD)) {
            statement.setBigDecimal(1, progId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException("Errore in cancellazione file righe: " + e + ", causata da " + deleteD);
        }
        String deleteT =
                        new StringBuilder("DELETE FROM ")
                                        .append(SqlLibrary.getInstance().getFileLibraryName("CGUKT00F"))
                                        .append(" WHERE PROGID = ?")
                                        .toString();
        try (PreparedStatement statement = StatementFactory.newPreparedStatement(deleteT)) {
            statement.setBigDecimal(1, progId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new SQLException("Errore in cancellazione file testate: " + e + ", causata da " + deleteT);
        }
    }
    
    /**
     * Reached through the EventManager registration made in createPartControl; each transmission
     * change event reloads the grid and republishes its first row.
     */
    public void observerEvents(@Observes @Annotations.VatDeclarationTransmissionGbChangeRecord
    Annotations.VatDeclarationTransmissionGbChangeRecordEvent event) {
        ricarica();
    }
}
