/*
 * Lists received electronic invoices in a Nebula grid and lets the user act on them one row or
 * many rows at a time. createPartControl builds the whole view: popup menu items, column metadata,
 * label providers, the five state checkboxes, the toolbar actions, and then the first load,
 * followed by a connection test that may offer a download. Each time the menu opens, item
 * enablement is recomputed from the first selected row. Most menu handlers check every selected
 * record, build an OR-joined PROGID/PROGFATT clause for each target group, ask for confirmation,
 * pass the clauses to ReimDB and then call ricarica. The content provider shares elementSelect,
 * which holds rows marked with the space bar. A reload also reloads the checklist view when it is
 * open.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.enums.ElectronicInvoiceType;
import it.smi.adex.enums.ReceivedElectronicInvoicesDocumentType;
import it.smi.adex.enums.ReceivedElectronicInvoicesFilter;
import it.smi.adex.enums.ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum;
import it.smi.adex.jobs.CreateReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.jobs.DownloadInvoicesJob;
import it.smi.adex.jobs.TestCreateReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.ArchivingInvoicesUtils;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.NotifierManager;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.Message;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.whereami.WhereAmI;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.awt.Desktop;
import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view part. createPartControl registers it as an observer and dispose removes it, so
 * the observerEvents methods at the bottom only run while the view exists.
 */
public class ReceivedElectronicInvoicesManagementView extends ViewPart {
	public static final String ID = "it.smi.adex.v.ReceivedElectronicInvoicesManagement";
	private static final String CHECK_TOOLTIP = "Tieni premuto Shift per selezionare solo uno stato \npremi Ctrl per selezionare tutti gli stati";
	/**
	 * Resolved once per view instance through SqlLibrary to the qualified file name, and used in
	 * the supplier ranking description query.
	 */
	private final String SMTAB00F = SqlLibrary.getInstance().getFileLibraryName("SMTAB00F");
	/**
	 * Keys written as FILE.FIELD name columns in the SimpleRecord rows and in provider filters.
	 * Keys without a file prefix (INT_CONTO, PRESENZA_ALLEGATI, REVERSE_CHARGE and the last four)
	 * are read from the rows by these exact strings, so every key must match what the provider
	 * puts in each record.
	 */
	public static final String PROGID = "FTXCI00F.PROGID";
	public static final String PROGFATT = "FTXCF00F.PROGFATT";
	public static final String STATO_FATTURA = "FTXCF00F.STATOF";
	public static final String ERRORI_I = "FTXCI00F.ERRORI";
	public static final String ERRORI_F = "FTXCF00F.ERRORI";
	public static final String PDF = "FTXCF00F.PDF";
	public static final String INT_CONTO = "INT_CONTO";
	public static final String DENOMCED = "FTXCI00F.DENOMCED";
	public static final String NOMECED = "FTXCI00F.NOMECED";
	public static final String COGNOCED = "FTXCI00F.COGNOCED";
	public static final String CONTO = "FTXCI00F.CONTO";
	public static final String DESCRIZIONE_CONTO = "CGPCO00F.DSCOCP";
	public static final String IDPAECED = "FTXCI00F.IDPAECED";
	public static final String IDCODCED = "FTXCI00F.IDCODCED";
	public static final String CODFICED = "FTXCI00F.CODFICED";
	public static final String DATAFATT = "FTXCF00F.DATAFATT";
	public static final String NUMEFATT = "FTXCF00F.NUMEFATT";
	public static final String DATARICE = "FTXCI00F.DATARICE";
	public static final String IMPOTOT = "FTXCF00F.IMPOTOT";
	public static final String TIPODOCU = "FTXCF00F.TIPODOCU";
	public static final String CODICE_SDI = "FTXCI00F.EXTID";
	public static final String ATTRIDOC = "FTXCF00F.ATTRIDOC";
	public static final String UTENATTRI = "FTXCF00F.UTENATTRI";
    public static final String DATORATTRI = "FTXCF00F.DATORATTRI";
	public static final String NOME_FILE_XML = "FTXCI00F.NOMEXML";
	public static final String PRESENZA_ALLEGATI = "PRESENZA_ALLEGATI";
	public static final String ALL_PROTETTO = "FTXCF00F.ALLPRT";
	public static final String DOWNLOAD = "FTXCI00F.DOWNLOAD";
	public static final String TAGS = "FTFPE00F.TAGS";
	public static final String CONTOXPIVA = "FTFPE00F.CONTOXPIVA";
	public static final String CLASSIFICA_1 = "CGANA00F.CLA1CA";
	public static final String CLASSIFICA_2 = "CGANA00F.CLA2CA";
	public static final String CLASSIFICA_3 = "CGANA00F.CLA3CA";
	public static final String CLASSIFICA_4 = "CGANA00F.CLA4CA";
	public static final String CLASSIFICA_5 = "CGANA00F.CLA5CA";
	public static final String ANNO_OPERAZIONE = "FTXCF00F.AAPRFF";
	public static final String REGISTRO_IVA = "FTXCF00F.TPGIFF";
	public static final String NUMERO_OPERAZIONE = "FTXCF00F.NONPFF";
	public static final String DATA_REGISTRAZIONE = "FTXCF00F.DTRGFF";
	public static final String NUMERO_PROTOCOLLO = "FTXCF00F.NPROFF";
	public static final String NUMFATTNUM = "FTXCF00F.NUMFATNUM";
	public static final String RICH_CODI_FORN = "FTXCI00F.FLFORGAL";
	public static final String REVERSE_CHARGE = "REVERSE_CHARGE";
	public static final String INTEGRATION_REVERSE = "INTEGRATION_REVERSE";
	public static final String SELF_INVOICE = "SELF_INVOICE";
	public static final String ISSUED_FOR_THIRD_PARTIES = "ISSUED_FOR_THIRD_PARTIES";
	/**
	 * Rows marked with the space bar. The same set instance goes to the content provider
	 * constructor, and recalcStateFilter clears it before reloading.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<>();
	private final HashSet<SimpleRecord> selectedRecords = new HashSet<>();
	/**
	 * Holds the result of the last lookup of the checklist view; ricarica reassigns it on every
	 * call that reaches the lookup.
	 */
	private IViewPart view = null;
	private ReceivedElectronicInvoicesManagementContentProvider provider;
	private GridTableViewer viewer;
	/**
	 * The five state checkboxes, indexed like orderedValues, so checks[i] selected means STATOF
	 * value orderedValues[i] is wanted.
	 */
	CCheckBox[] checks;
	private Button applyFilterButton;
	private RefreshAction refreshAction;
	private DownloadAction downloadAction;
	private OpenXCAction openXCAction;
	private CreatePdfAction createPdfAction;
	private DocumentManagementVerificationAction documentManagementVerificationAction;
	private CreatePdfTestAction createPdfTestAction;
	/**
	 * Toolbar actions, created in createPartControl. documentManagementVerificationAction and
	 * createPdfTestAction stay null when their conditions there are false.
	 */
	private FilterPrefPageApplyAction filterPrefPageApplyAction;
	/**
	 * Index i is the STATOF value for checkbox chxState(i+1); "" is the state shown as a blank
	 * status cell. The length must stay equal to the number of checkboxes (5, see the checks loop in createPartControl).
	 */
	static final String[] orderedValues = { "", "A", "C", "N", "F" };
    private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesManagementView.class);
	/**
	 * These images are created once when the class loads and are shared by every instance of the
	 * view, for menu items and grid cells.
	 */
	private static Image modifyImage = Images.getDescriptor("icons/pencil.png").createImage();
	private static Image textEditImage = Images.getDescriptor("icons/text_edit.png").createImage();
	private static Image loopImage = Images.getDescriptor("icons/loop_obj.gif").createImage();
	private static Image downloadImage = Images.getDescriptor("icons/17022.package_mode.png").createImage();
	private static Image deleteImage = Images.getDescriptor("icons/cross.png").createImage();
	private static Image reportImage = Images.getDescriptor("icons/13694.e_print_topic.gif").createImage();
	private static Image attachmentImage = Images.getDescriptor("icons/11020.annotate.gif").createImage();
	private static Image xcImage = Images.getDescriptor("icons/discoveryXC.ico").createImage();
	private static Image emptyImage = Images.getDescriptor("icons/empty_image.gif").createImage();
	private static Image pdfImage = Images.getDescriptor("icons/pdfIcon.png").createImage();
	private static Image transferImage = Images.getDescriptor("icons/gear_resend.png").createImage();
	private static Image xcImageByUser = Images.getDescriptor("icons/user.gif").createImage();
	private static Image showPreviewImage = Images.getDescriptor("icons/showPreview.gif").createImage();
	private static Image confirmImage = Images.getDescriptor("icons/tick_green_big.gif").createImage();
	private static Image stopImage = Images.getDescriptor("icons/stop.png").createImage();
	private static Image smallWarningImage = Images.getDescriptor("icons/warning.png").createImage();
	private static Image warningImage = Images.getDescriptor("icons/error.png").createImage();
	private static Image infoImage = Images.getDescriptor("icons/infoIconGrey.png").createImage();
	/**
	 * Error text for a missing XML file when building the PDF (first) and when showing the XML
	 * (second).
	 */
	private final String fileNotFoundError = "Non è stato possibile generare il pdf, almeno un file xml non è stato trovato. Procedere nuovamente con il download della fattura ricevuta.";
	private final String fileNotFoundErrorXML = "Almeno un file xml non è stato trovato. Procedere nuovamente con il download della fattura ricevuta.";
    private Metadata metadata;
	/**
	 * Wraps the viewer and the column metadata. Label providers, editors, filter trackers and
	 * reloads all go through it.
	 */
	private GridWrapper gw = null;
	/**
	 * Stays null until testConnectionXC builds it. createPartControl calls haveNewInvoice on it
	 * only after that call returns.
	 */
	private XCSuiteConnector xcSuiteConnector = null;
    /**
     * Static cache of supplier ranking descriptions shared across instances, created lazily in
     * getDescriptionClassCodeOfTheRanking. Keys are "F" + ranking number + class code.
     */
    private static Map<String, String> supplierRankingsMap;

	/**
	 * Builds the view in a fixed order. The viewer and menu come first, then the metadata, so the
	 * provider and label providers can look up columns by key. The provider is set on the viewer
	 * after the editors and checkboxes, then the toolbar is filled, and only then does the first
	 * reload run, since it needs the provider and the trackers.
	 */
	public void createPartControl(Composite parent) {
		// Registration enables the @Observes observerEvents methods below. dispose undoes it.
		EventManager.registerObserver(this);
		// The widget tree comes from an XWT description tied to this class. The table,
		// chxState1..5, lblState1..5 and applyFilterButton are found by name, so those names must
		// match it.
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// With hash lookup, viewer.update(element) finds rows through SimpleRecord
		// equals/hashCode, which the menu handlers and the space-bar handler rely on.
		viewer.setUseHashlookup(true);
	    Menu menuPopup = new Menu(viewer.getControl());
	    viewer.getControl().setMenu(menuPopup);
        // This menu is never shown. An item created on it exists but cannot be reached; the
        // verify-status item below uses it when the document-management checks fail.
        Menu menuPopupHidden = new Menu(viewer.getControl());
        menuPopupHidden.setVisible(false);
        MenuItem popupCreaDocPdf = new MenuItem(menuPopup, SWT.NONE);
	    popupCreaDocPdf.setText("Crea documento pdf");
        popupCreaDocPdf.setImage(reportImage);
	    popupCreaDocPdf.addSelectionListener(new SelectionListener() {
	      public void widgetSelected(SelectionEvent e) {
	        // Each key is "PROGID;PROGFATT", so two invoices held in the same received file stay
	        // separate. For example, PROGID 12 and PROGFATT 2 give "12;2". Each value is the XML
	        // file name.
	        IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	        Object[] objs = ss.toArray();
            Map<String, String> invoicesMap = new HashMap<>();
	        invoicesMap.clear();
	        for(Object o : objs) {
                SimpleRecord record = (SimpleRecord) o;
                invoicesMap.put(record.get(PROGID).toString().concat(";").concat(record.get(PROGFATT).toString()),
                        record.get(NOME_FILE_XML).toString());
            }
            boolean xmlNotExistError = false;
            if (!invoicesMap.isEmpty()) {
                // checkXmlExist returns true when at least one file is missing. In that case the
                // job is not started, and the grid is reloaded after the error.
                xmlNotExistError = ReimDB.checkXmlExist(invoicesMap);
                if (xmlNotExistError) {
                    MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), fileNotFoundError);
                    ricarica();
                    return;
                }
                try {
                    // The job runs asynchronously with the three flags set to false. A failure to
                    // schedule is only logged, and the user sees nothing.
                    new CreateReceivedElectronicInvoicesReportPdfJob("Creazione documento pdf...", invoicesMap, false, false, false).schedule();
                } catch (Exception e1) {
                    log.error("Errore avviando il job di creazione del documento pdf: " + e1);
                }
            }
	      }
	      public void widgetDefaultSelected(SelectionEvent e) {
	      }
	    });
        MenuItem popupSelezionaFornitore = new MenuItem(menuPopup, SWT.NONE);
	    popupSelezionaFornitore.setText("Assegna fornitore a partita IVA");
        popupSelezionaFornitore.setImage(modifyImage);
	    popupSelezionaFornitore.addSelectionListener(new SelectionListener() {
	      public void widgetSelected(SelectionEvent e) {
	        IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	        List<String> invoicesMap = new ArrayList<>();
	        Object[] objs = ss.toArray();
			// The first record sets the reference supplier. Every later record must match its
			// denominazione, cognome, nome and partita IVA; the ISO code is taken from the first
			// record but not compared.
			String denominazione = null, cognome = null, nome = null, partitaIVA = null, iso = null;
			for(Object o : objs) {
		        SimpleRecord record = (SimpleRecord) o;
				// True only on the first pass, since toString never returns null and the three
				// fields are non-null after that.
				if (denominazione == null && cognome == null && nome == null) {
					denominazione = record.get(DENOMCED).toString();
					cognome = record.get(COGNOCED).toString();
					nome = record.get(NOMECED).toString();
					partitaIVA = record.get(IDCODCED).toString();
					iso = record.get(IDPAECED).toString();
				}

				// ifLinkCX queries the database for each record. Any linked record aborts the
				// whole action before the dialog opens.
				if(ReimDB.ifLinkCX(record.get(PROGID).toString(), record.get(PROGFATT).toString())) {
					MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Attenzione! Uno dei documenti selezionati risulta già contabilizzato in Galileo");
					return;
				}
				// Only records with a blank state (downloaded, shown as an empty status cell) are
				// accepted. The value is trimmed first, so blanks count as empty.
				if(!record.get(STATO_FATTURA).toString().trim().equals("")) {
					MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Attenzione! Uno dei documenti selezionati ha uno stato diverso da scaricato");
					return;
				}
				if(!(denominazione.equals(record.get(DENOMCED).toString()) && 
					cognome.equals(record.get(COGNOCED).toString()) &&
					nome.equals(record.get(NOMECED).toString()) &&
					partitaIVA.equals(record.get(IDCODCED).toString()))) {
					MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Attenzione! Selezionare solo documenti dello stesso fornitore");
					return;
				}
				// Collects the PROGID of each accepted record. PROGFATT is not kept, so invoices
				// sharing a PROGID give duplicate entries.
				invoicesMap.add(record.get(PROGID).toString());
	        }
	        viewer.update(objs,  null);
            // The dialog gets the supplier data from the first record and the PROGID list. No
            // reload follows here; the grid refreshes through the observed events instead.
            SelectSupplierDialog selectSupplierDialog = new SelectSupplierDialog(Display.getCurrent().getActiveShell(),
                    iso, partitaIVA, denominazione, cognome, nome, invoicesMap);
            selectSupplierDialog.create();
            selectSupplierDialog.open();
          }
	      public void widgetDefaultSelected(SelectionEvent e) {
	      }
	    });
        MenuItem popupAssegnaTagsFornitore = new MenuItem(menuPopup, SWT.NONE);
        popupAssegnaTagsFornitore.setText("Assegna tags a fornitore");
        popupAssegnaTagsFornitore.setImage(textEditImage);
        popupAssegnaTagsFornitore.addSelectionListener(new SelectionListener() {
          public void widgetSelected(SelectionEvent e) {
            IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
            // menuShown disables this item for an empty selection, so index 0 exists whenever the
            // handler runs. A multiple selection is rejected after the read.
            Object obj = ss.toArray()[0];
            if (ss.size() > 1) {
              MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Selezionare una sola fattura.");
              return;
            }
            if(obj instanceof SimpleRecord) {
	            SimpleRecord record = (SimpleRecord) obj;
				AssignTagsToSupplierDialog assignTagsToSupplierDialog = new AssignTagsToSupplierDialog(
						Display.getCurrent().getActiveShell(), record.get(CONTO).toString(),
						record.get(DESCRIZIONE_CONTO).toString(), record.get(TAGS).toString(),
						record.get(CONTOXPIVA).toString());
				assignTagsToSupplierDialog.create();
				assignTagsToSupplierDialog.open();
            }
          }
          public void widgetDefaultSelected(SelectionEvent e) {
          }
        });
        MenuItem popupSelezionaProtocolloFatturaContabilizzata = new MenuItem(menuPopup, SWT.NONE);
	    popupSelezionaProtocolloFatturaContabilizzata.setText("Assegna estremi contabili");
	    popupSelezionaProtocolloFatturaContabilizzata.setImage(loopImage);
	    popupSelezionaProtocolloFatturaContabilizzata.addSelectionListener(new SelectionListener() {
	      public void widgetSelected(SelectionEvent e) {
	        IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	        // Same pattern as the tags item: the first element is read, and more than one selected
	        // row is rejected.
	        Object obj = ss.toArray()[0];
	        if (ss.size() > 1) {
	          MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Selezionare una sola fattura.");
	          return;
	        }
	        if(obj instanceof SimpleRecord) {
	            SimpleRecord record = (SimpleRecord) obj;
				// Dates go through iso8DateFormat and are then parsed as BigDecimal, so the
				// formatter must produce digits only. NUMFATTNUM and the IDs must also parse as
				// numbers, or the constructor throws before the dialog opens.
				SelectProtocolAccountingTransactionDialog selectProtocolAccountingTransactionDialog = new SelectProtocolAccountingTransactionDialog(
						Display.getCurrent().getActiveShell(), new BigDecimal(record.get(PROGID).toString()),
						new BigDecimal(record.get(PROGFATT).toString()), record.get(CONTO).toString(),
						new BigDecimal(QueryColumnTracker.iso8DateFormat.format(record.get(DATAFATT))),
						new BigDecimal(QueryColumnTracker.iso8DateFormat.format(record.get(DATARICE))),
						record.get(NOME_FILE_XML).toString(), record.get(ATTRIDOC).toString(),
						record.get(NUMEFATT).toString(), new BigDecimal(record.get(NUMFATTNUM).toString()),
						record.get(IDPAECED).toString());
				selectProtocolAccountingTransactionDialog.create();
				selectProtocolAccountingTransactionDialog.open();
	        }
	      }
	      public void widgetDefaultSelected(SelectionEvent e) {
	      }
	    });
        MenuItem popupDownload = new MenuItem(menuPopup, SWT.NONE);
	    popupDownload.setText("Download fattura ricevuta");
        popupDownload.setImage(downloadImage);
        popupDownload.addSelectionListener(new SelectionListener() {
	      public void widgetSelected(SelectionEvent e) {
	        // Returns early when the send functions are reported disabled or the pre-download
	        // check fails; both utilities get the shell or title to report to the user.
	        if (ReceivedElectronicInvoicesUtils.isSendFunctionDisabled("Download fattura ricevuta", viewer.getGrid().getShell()))
	          return;

	        if (!ReceivedElectronicInvoicesUtils.checkPreDownload()) {
	        	return;
	        }

	        IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	        Map<String, String> invoicesMap = new HashMap<>();
	        Object[] objs = ss.toArray();
	        // The wording is singular or plural depending on the number of selected rows, but the
	        // confirmation is asked before any row is filtered.
	        if (!MessageDialog.openQuestion(viewer.getGrid().getShell(), getTitle(),
	        		objs.length <=1 ?
	        		"Procedere con il download sovrascrivendo la fattura?" : "Procedere con il download sovrascrivendo le fatture?"))
	          return;
	        for(Object o : objs) {
		        SimpleRecord record = (SimpleRecord) o;
		        // Only records without a protocol number (null or "0") and without attribute AN,
		        // DN or PM are queued. Other records are skipped silently even though the user
		        // confirmed.
		        if ((record.get(NUMERO_PROTOCOLLO) == null || 
		        		record.get(NUMERO_PROTOCOLLO).toString().equals("0")) &&
		        		!("AN").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "") &&
		        		!("DN").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "") &&
		        		!("PM").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) // protocollato manualmente
		         {
		          // Key is the SDI id; value is "xmlFile;PROGID". For example, id 123, file a.xml
		          // and PROGID 7 give 123 -> "a.xml;7". Records with the same SDI id overwrite one
		          // another.
		          invoicesMap.put(record.get(CODICE_SDI).toString(), new StringBuilder().
		        		  append(record.get(NOME_FILE_XML).toString()).
		        		  append(";").
		        		  append(record.get(PROGID).toString()).toString());
		        }
	        }
            viewer.update(objs,  null);
	        try {
	            // The job gets the viewer and the prepared map. When the map is empty it is still
	            // scheduled.
	            new DownloadInvoicesJob("Download fatture ricevute...", viewer, true, invoicesMap).schedule();
	          } catch (Exception e1) {
	            log.error("Errore avviando il job schedulato di download fatture: " + e1);
	          } 
	      }  // fine selection event
	      public void widgetDefaultSelected(SelectionEvent e) {
	      }  // fine default selection event
	    });
        MenuItem popupEliminaEstremiContabilizzazione = new MenuItem(menuPopup, SWT.NONE);
        popupEliminaEstremiContabilizzazione.setText("Elimina estremi contabili");
        popupEliminaEstremiContabilizzazione.setImage(deleteImage);
        popupEliminaEstremiContabilizzazione.addSelectionListener(new SelectionListener() {
	      public void widgetSelected(SelectionEvent e) {
	        IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	        Object[] objs = ss.toArray();
	        // Stays empty until the first valid record, which decides whether the clause starts
	        // fresh or appends with OR.
	        String additionalWhere = "";
	        if (objs.length == 0) {
	        	MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Selezionare almeno una fattura.");
		        return;
	        }
	        for(Object obj : objs) {
	            SimpleRecord record = (SimpleRecord) obj;
	            // Accepted only for states C and N, the same states that enable this item in
	            // menuShown. One ineligible record aborts everything before any change is made.
	            if ((!record.get(STATO_FATTURA).toString().equals("C")) &&        // documento contabilizzato
	            		(!record.get(STATO_FATTURA).toString().equals("N"))) {      // non trasferibile
	            	MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Per almeno una fattura non è possibile eliminare gli estremi contabili.");
	            	return;
	            }
	        	// Example: records (1,1) and (1,2) give "(PROGID = 1 AND PROGFATT = 1) OR (PROGID
	        	// = 1 AND PROGFATT = 2)". The values are inserted directly into the clause text.
	        	if (additionalWhere.isEmpty())
		            additionalWhere = "(PROGID = " + record.get(PROGID).toString() +
		            		" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
	        	else
		            additionalWhere = additionalWhere.trim() + " OR (PROGID = " + record.get(PROGID).toString() +
		            		" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
	        }
	        if (!MessageDialog.openQuestion(viewer.getGrid().getShell(), getTitle(),
	        		"Procedere con la rimozione del protocollo di contabilizzazione?"))
		          return;
            // A single deleteProtocol call covers all selected records, followed by a reload that
            // asks first if the provider is dirty.
            ReimDB.deleteProtocol(additionalWhere);
            ricarica();
          }
          public void widgetDefaultSelected(SelectionEvent e) {
          }
        });
        MenuItem popupConfermaNonConservare = new MenuItem(menuPopup, SWT.NONE);
        popupConfermaNonConservare.setText("Imposta 'Non conservare'");
        popupConfermaNonConservare.setImage(stopImage);
        popupConfermaNonConservare.addSelectionListener(new SelectionListener() {
	      public void widgetSelected(SelectionEvent e) {
	        IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	        Object[] objs = ss.toArray();
	        String additionalWhereA = "";
	        String additionalWhereD = "";
	        for(Object obj : objs) {
	            SimpleRecord record = (SimpleRecord) obj;
                // Rule for 'Non conservare': a record whose attribute is non-null and not "A", and
                // whose document year is not 2018, must be one of the TD types listed. A null
                // attribute skips this check. This mirrors the menu enablement in menuShown.
                if ((record.get(ATTRIDOC) != null && !record.get(ATTRIDOC).toString().equals("A")) &&
                		!QueryColumnTracker.iso8DateFormat.format(record.get(DATAFATT)).substring(0, 4).equals("2018")) { 
                	if (!(record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD16.getValue()) ||
	            			record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD17.getValue()) ||
	            			record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD18.getValue()) ||
	            			record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD19.getValue()) ||
	            			record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD20.getValue()) ||
	            			record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD21.getValue()) ||
	            			record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD22.getValue()) ||
	            			record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD23.getValue()) ||
	            			record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD27.getValue()) ||
	            			record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD29.getValue()) ||
	            			record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD28.getValue()))) {
			        	MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),
			        			"Attenzione! Almeno per un documento non è possibile impostare l'attributo non conservare.");
				        return;
	            	}
                } 
	            // A non-zero NUMERO_OPERAZIONE means accounting references are set, and the record
	            // is refused. The cast requires the value to be a BigDecimal when present.
	            if ((record.get(NUMERO_OPERAZIONE) != null) && 
	            		((BigDecimal)record.get(NUMERO_OPERAZIONE)).compareTo(BigDecimal.ZERO) != 0) {
		        	MessageDialog.openInformation(viewer.getGrid().getShell(), getTitle(),
		        			"Attenzione! Almeno un documento ha gli estremi contabili, funzione non ammessa.");
			        return;
	            }	            
	            // Records with attribute "A" and all others (including a null attribute) go to
	            // separate clauses, because each group has its own update call below
	            // (confirmDontKeepA or confirmDontKeepD).
	            if ((record.get(ATTRIDOC)) != null && record.get(ATTRIDOC).toString().equals("A")) {
		        	if (additionalWhereA.isEmpty())
		        		additionalWhereA = "(PROGID = " + record.get(PROGID).toString() +
		        			" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		        	else
		        		additionalWhereA = additionalWhereA.trim() + " OR (PROGID = " + record.get(PROGID).toString() +
		        			" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
	            } else {
		        	if (additionalWhereD.isEmpty())
		        		additionalWhereD = "(PROGID = " + record.get(PROGID).toString() +
		        			" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		        	else
		        		additionalWhereD = additionalWhereD.trim() + " OR (PROGID = " + record.get(PROGID).toString() +
		        			" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
	            }
	        }
	        // The question is asked only after every record has passed validation, so a rejected
	        // record means no update at all.
	        if (!MessageDialog.openQuestion(viewer.getGrid().getShell(), getTitle(),
	        		"Verrà impostato 'Non conservare' per i documenti selezionati, procedere?"))
		          return;
	        // Each group is updated only when it has at least one record. A mixed selection runs
	        // both calls, A first.
	        if (StringUtils.isNotEmpty(additionalWhereA))
	        	ReimDB.confirmDontKeepA(additionalWhereA);
	        if (StringUtils.isNotEmpty(additionalWhereD))
	        	ReimDB.confirmDontKeepD(additionalWhereD);
            ricarica();
          }
          public void widgetDefaultSelected(SelectionEvent e) {
          }
        });
	    MenuItem popupEliminazioneNonConservare = new MenuItem(menuPopup, SWT.NONE);
	    popupEliminazioneNonConservare.setText("Elimina 'Non conservare'");
	    popupEliminazioneNonConservare.setImage(deleteImage);
	    popupEliminazioneNonConservare.addSelectionListener(new SelectionListener() {
	        public void widgetSelected(SelectionEvent e) {
	          IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	          Object[] objs = ss.toArray();
	          String additionalWhereAN = "";
	          String additionalWhereDNCC = "";
	          String additionalWhereDN = "";
	          for(Object obj : objs) {
		          SimpleRecord record = (SimpleRecord) obj;
		          // A record with a null attribute passes this check and matches neither branch
		          // below, so it is added to no clause and is not updated.
		          if (((record.get(ATTRIDOC)) != null && 
		        		  !record.get(ATTRIDOC).toString().equals("AN")) &&
		        		  !record.get(ATTRIDOC).toString().equals("DN")) {
		        	  MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),
		        			  "Attenzione! Almeno un documento non ha l'attributo non conservare.");
		        	  return;
		          }
		          if (((record.get(ATTRIDOC)) != null) && record.get(ATTRIDOC).toString().equals("AN")) {
			        	if (additionalWhereAN.isEmpty())
		        			additionalWhereAN = "(PROGID = " + record.get(PROGID).toString() +
			        			" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
			        	else
		        			additionalWhereAN = additionalWhereAN.trim() + " OR (PROGID = " + record.get(PROGID).toString() +
			        			" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		          } else if (record.get(ATTRIDOC) != null && record.get(ATTRIDOC).toString().equals("DN")) {
		        	  // DN records are split on the third-party flag. The cast to boolean requires
		        	  // a non-null Boolean in ISSUED_FOR_THIRD_PARTIES.
		        	  if ((boolean)record.get(ISSUED_FOR_THIRD_PARTIES)) {
			        	if (additionalWhereDNCC.isEmpty())
		        			additionalWhereDNCC = "(PROGID = " + record.get(PROGID).toString() +
			        			" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
			        	else
		        			additionalWhereDNCC = additionalWhereDNCC.trim() + " OR (PROGID = " + record.get(PROGID).toString() +
			        			" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		        	  }
		        	  else {
			        	if (additionalWhereDN.isEmpty())
		        			additionalWhereDN = "(PROGID = " + record.get(PROGID).toString() +
			        			" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
			        	else
		        			additionalWhereDN = additionalWhereDN.trim() + " OR (PROGID = " + record.get(PROGID).toString() +
			        			" AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		        	  }
		          }
	          }
	          if (!MessageDialog.openQuestion(viewer.getGrid().getShell(), getTitle(),
	        		  "Verrà eliminato 'Non conservare' per i documenti selezionati, procedere?"))
	        	  return;
	          // Up to three updates run in this order: DN for third parties, AN, then plain DN.
	          // Each runs only if its clause is non-empty.
	          if (StringUtils.isNotEmpty(additionalWhereDNCC))
	        	  ReimDB.restConfirmDontKeepDCC(additionalWhereDNCC);
	          if (StringUtils.isNotEmpty(additionalWhereAN))
	        	  ReimDB.restConfirmDontKeepA(additionalWhereAN);
	          if (StringUtils.isNotEmpty(additionalWhereDN))
	        	  ReimDB.restConfirmDontKeepD(additionalWhereDN);
	          ricarica();
	        }
	        public void widgetDefaultSelected(SelectionEvent e) {
	        }
	      });
	    MenuItem popupProtocManualeXC = new MenuItem(menuPopup, SWT.NONE);
	    popupProtocManualeXC.setText("Protocollazione manuale in Discovery XChange");
	    popupProtocManualeXC.setImage(xcImageByUser);
	    popupProtocManualeXC.addSelectionListener(new SelectionListener() {
	        public void widgetSelected(SelectionEvent e) {
	          IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	          Object[] objs = ss.toArray();
	          String additionalWhere = "";
	          for(Object obj : objs) {
		          SimpleRecord record = (SimpleRecord) obj;
		          // AN and DN records are refused first, then any record with a non-zero
		          // NUMERO_OPERAZIONE. A null attribute is accepted.
		          if ((record.get(ATTRIDOC) != null) && (record.get(ATTRIDOC).toString().equals("AN") ||
		        		  record.get(ATTRIDOC).toString().equals("DN"))) {
		        	  MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),
		        			  "Attenzione! Almeno un documento non è idoneo alla protocollazione manuale in Discovery XChange.");
		        	  return;
		          }
		          if ((record.get(NUMERO_OPERAZIONE) != null) && 
		            		((BigDecimal)record.get(NUMERO_OPERAZIONE)).compareTo(BigDecimal.ZERO) != 0) {
		              MessageDialog.openInformation(viewer.getGrid().getShell(), getTitle(),
		            		  "Attenzione! Almeno un documento ha gli estremi contabili assegnati. Procollazione manuale non possibile.");
		        	  return;		            
		          }
		          if (additionalWhere.isEmpty())
		        	  additionalWhere = "(PROGID = " + record.get(PROGID).toString() +
		        	  " AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		          else
		        	  additionalWhere = additionalWhere.trim() + " OR (PROGID = " + record.get(PROGID).toString() +
		        	  " AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
	          }
	          if (!MessageDialog.openQuestion(viewer.getGrid().getShell(), getTitle(),
	        		  "Verrà impostato 'Protocollazione manuale in Discovery XChange' per "
	        		  + " i documenti selezionati, procedere?"))
	        	  return;
	          // The clause is empty only if nothing was selected, in which case the update is
	          // skipped but the reload still runs.
	          if (StringUtils.isNotEmpty(additionalWhere))
	        	  ReimDB.confirmManualProtXC(additionalWhere);
	          ricarica();
	        }
	        public void widgetDefaultSelected(SelectionEvent e) {
	        }
	      });
	    MenuItem popupRipristinoProtocAutomatica = new MenuItem(menuPopup, SWT.NONE);
	    popupRipristinoProtocAutomatica.setText("Ripristino protocollazione automatica");
	    popupRipristinoProtocAutomatica.setImage(deleteImage);
	    popupRipristinoProtocAutomatica.addSelectionListener(new SelectionListener() {
	        public void widgetSelected(SelectionEvent e) {
	          IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	          Object[] objs = ss.toArray();
	          String additionalWherePM = "";
	          String additionalWherePMA = "";
	          String additionalWherePMCC = "";
	          for(Object obj : objs) {
		          SimpleRecord record = (SimpleRecord) obj;
		          // A null attribute counts as "", so every record must carry exactly PM.
		          if (!("PM").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) {
		              MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),
		            		  "Attenzione! Almeno un documento non ha l'attributo protocollato manualmente.");
		        	  return;
		          }
		          // SELF_INVOICE is checked before ISSUED_FOR_THIRD_PARTIES, so a record with both
		          // flags goes to the self-invoice group. Both casts need non-null Booleans.
		          if ((boolean)record.get(SELF_INVOICE)) {
		        	  if (additionalWherePMA.isEmpty())
		        		  additionalWherePMA = "(PROGID = " + record.get(PROGID).toString() +
		        		  " AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		        	  else
		        		  additionalWherePMA = additionalWherePMA.trim() + " OR (PROGID = " + record.get(PROGID).toString() +
		        		  " AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		          } else if ((boolean)record.get(ISSUED_FOR_THIRD_PARTIES)) {
		        	  if (additionalWherePMCC.isEmpty())
		        		  additionalWherePMCC = "(PROGID = " + record.get(PROGID).toString() +
		        		  " AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		        	  else
		        		  additionalWherePMCC = additionalWherePMCC.trim() + " OR (PROGID = " + record.get(PROGID).toString() +
		        		  " AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		          } else {
	        	  if (additionalWherePM.isEmpty())
	        		  additionalWherePM = "(PROGID = " + record.get(PROGID).toString() +
	        		  " AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
	        	  else
	        		  additionalWherePM = additionalWherePM.trim() + " OR (PROGID = " + record.get(PROGID).toString() +
	        		  " AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
		          }
	          }
	          if (!MessageDialog.openQuestion(viewer.getGrid().getShell(), getTitle(),
	        		  "Verrà ripristinata la protocollazione automatica per "
	        		  + " i documenti selezionati, procedere?"))
	        	  return;
	          // The three restore calls run as plain, third-party, then self-invoice. Each is
	          // skipped when its group is empty.
	          if (StringUtils.isNotEmpty(additionalWherePM))
	        	  ReimDB.restConfirmManualProtXC(additionalWherePM);
	          if (StringUtils.isNotEmpty(additionalWherePMCC))
	        	  ReimDB.restConfirmManualProtXCDocIssuedForThirdParties(additionalWherePMCC);
	          if (StringUtils.isNotEmpty(additionalWherePMA))
	        	  ReimDB.restConfirmManualProtXCSelfInvoice(additionalWherePMA);
	          ricarica();
	        }
	        public void widgetDefaultSelected(SelectionEvent e) {
	        }
	      });
        // When the document-management checks fail, the item is attached to the menu that is never
        // shown. The same condition decides the toolbar action in createPartControl.
        MenuItem popupVerificaStatoDocumentale = new MenuItem(SettingsUtils.isDocumentale82Active() &&
				ReceivedElectronicInvoicesUtils.testConnection() &&
				SettingsUtils.getInstance().isPdfDocumentale() ? menuPopup : menuPopupHidden, SWT.NONE);
        popupVerificaStatoDocumentale.setText("Verifica stato documentale");
        popupVerificaStatoDocumentale.setImage(infoImage);
        popupVerificaStatoDocumentale.addSelectionListener(new SelectionListener() {
          public void widgetSelected(SelectionEvent e) {
            IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
            // Reads the first element, then rejects a selection of more than one row. The dialog
            // gets false and the SDI id of that one record.
            Object obj = ss.toArray()[0];
            if (ss.size() > 1) {
              MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), "Selezionare una sola fattura.");
                return;
            }
            if(obj instanceof SimpleRecord) {
              SimpleRecord record = (SimpleRecord) obj;
              DocumentManagementVerificationDialog documentManagementVerificationDialog = new DocumentManagementVerificationDialog(
                      Display.getCurrent().getActiveShell(), false, record.get(CODICE_SDI).toString());
              documentManagementVerificationDialog.open();
            }
          }
          public void widgetDefaultSelected(SelectionEvent e) {
          }
        });
        MenuItem popupVisualizzaXmlBlob = new MenuItem(menuPopup, SWT.NONE);
        popupVisualizzaXmlBlob.setText("Visualizza XML");
        popupVisualizzaXmlBlob.setImage(showPreviewImage);
        popupVisualizzaXmlBlob.addSelectionListener(new SelectionListener() {
	      public void widgetSelected(SelectionEvent e) {
	        IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	        Object[] objs = ss.toArray();
          // Keys here are "PROGID;" without PROGFATT, so rows from the same received file share
          // one entry.
          Map<String, String> invoicesMapXml = new HashMap<>();
          if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            invoicesMapXml.clear();
            for(Object se : objs) {
              SimpleRecord record = (SimpleRecord) se;
              // The map grows with each loop pass, so each checkXmlExist call checks every earlier
              // record again. A missing file stops the loop, and rows already opened stay open.
              invoicesMapXml.put(record.get(PROGID).toString().concat(";"), record.get(NOME_FILE_XML).toString());
              boolean xmlNotExistError = false;
              if (!invoicesMapXml.isEmpty()) {
                  xmlNotExistError = ReimDB.checkXmlExist(invoicesMapXml);
                  if (xmlNotExistError) {
                      MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), fileNotFoundErrorXML);
                      ricarica();
                      return;
                  }
              }
              try {
                // The XML is fetched by SDI id into a temporary file, opened with the desktop's
                // default application and marked for deletion when the JVM exits. A failure is
                // logged and the loop continues.
                File file = ReceivedElectronicInvoicesUtils.showFileXML(record.get(CODICE_SDI).toString());
                desktop.open(file);
                file.deleteOnExit();
              } catch(Exception x) {
                log.error("Errore in visualizzazione XML da blob FTXCI00F: " + x.getMessage());
              }
            }
          }
          }
          public void widgetDefaultSelected(SelectionEvent e) {
          }
        });
        MenuItem popupVisualizzaAllegati = new MenuItem(menuPopup, SWT.NONE);
        popupVisualizzaAllegati.setText("Allegati");
        popupVisualizzaAllegati.setImage(attachmentImage);
        popupVisualizzaAllegati.addSelectionListener(new SelectionListener() {
          public void widgetSelected(SelectionEvent e) {
            IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
            Object[] objs = ss.toArray();
            // Only the first selected record's attachments are shown. menuShown enables the item
            // only when that record has PRESENZA_ALLEGATI set.
            SimpleRecord record = (SimpleRecord) objs[0];
            ReceivedElectronicInvoicesManagementAttachmentsDialog managementAttachmentsDialog =
                    new ReceivedElectronicInvoicesManagementAttachmentsDialog(Display.getCurrent().getActiveShell(),
                            record.get(PROGID).toString(), record.get(PROGFATT).toString());
            managementAttachmentsDialog.create();
            managementAttachmentsDialog.open();
          }
          public void widgetDefaultSelected(SelectionEvent e) {
          }
        });
	    menuPopup.addMenuListener(new MenuListener() {
	    	// Runs every time the popup opens. The enablement rules look only at the first
	    	// selected record, while the handlers above check every record again on click.
	    	public void menuShown(MenuEvent event) {
	        IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
	        Object[] objs = ss.toArray();
	        // With nothing selected, every item is disabled, including the verify-status item even
	        // when it sits on the hidden menu.
	        if(objs.length == 0) {
			      popupSelezionaFornitore.setEnabled(false);
				  popupAssegnaTagsFornitore.setEnabled(false);
			      popupSelezionaProtocolloFatturaContabilizzata.setEnabled(false);
				  popupEliminaEstremiContabilizzazione.setEnabled(false);
			      popupDownload.setEnabled(false);
			      popupCreaDocPdf.setEnabled(false);
			      popupVisualizzaAllegati.setEnabled(false);
				  popupVisualizzaXmlBlob.setEnabled(false);
			      popupConfermaNonConservare.setEnabled(false);
			      popupProtocManualeXC.setEnabled(false);
			      popupEliminazioneNonConservare.setEnabled(false);
			      popupRipristinoProtocAutomatica.setEnabled(false);
			      popupVerificaStatoDocumentale.setEnabled(false);
	        } else {
				  SimpleRecord record = (SimpleRecord) objs[0];
				  popupVisualizzaXmlBlob.setEnabled(true);
	        	  // Accounting references need a state other than A and F, a non-empty supplier
	        	  // account, and an attribute other than AN, DN and PM.
	        	  if ((!record.get(STATO_FATTURA).toString().equals("A")) && 
	        			  (!("").equals(record.get(CONTO) != null ? record.get(CONTO) : "")) &&
	        			  (!record.get(STATO_FATTURA).equals("F")) &&          
	        			  (!("AN").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) &&    
	        			  (!("DN").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) &&     
	        			  (!("PM").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : ""))) {
					  popupSelezionaProtocolloFatturaContabilizzata.setEnabled(true);
	        	  } else {
					  popupSelezionaProtocolloFatturaContabilizzata.setEnabled(false);
	        	  }
				  // Supplier assignment needs state not A, DOWNLOAD equal to "S", no VAT register
				  // yet and a non-empty partita IVA. It then runs the ifLinkCX database check on
				  // every menu open.
				  if (!record.get(STATO_FATTURA).toString().equals("A") && 
						  (record.get(DOWNLOAD).equals("S")) &&
						  ("").equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "") &&
						  (!("").equals(record.get(IDCODCED) != null ? record.get(IDCODCED) : ""))) {
					  popupSelezionaFornitore.setEnabled(true);
					  if (ReimDB.ifLinkCX(record.get(PROGID).toString(), record.get(PROGFATT).toString()))
						  popupSelezionaFornitore.setEnabled(false);
        	  } else {
					  popupSelezionaFornitore.setEnabled(false);
        	  }
				  // Download is enabled while no VAT register is set and the attribute is not AN,
				  // DN or PM, the same rule the download handler applies per record together with
				  // its protocol check.
				  if (("").equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "") &&
						  !(("AN").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) &&
						  !(("DN").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) &&
						  !(("PM").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : ""))) {
					  popupDownload.setEnabled(true);
	        	  } else {
					  popupDownload.setEnabled(false);
	        	  }
	        	  // Deleting accounting references needs a VAT register and state C or N, which
	        	  // matches the check in that item's handler.
	        	  if (!(("").equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "")) &&
	        			  ((record.get(STATO_FATTURA).toString().equals("C")) ||      // documento contabilizzato
		        			  (record.get(STATO_FATTURA).toString().equals("N")))) {      // non trasferibile
	        		  popupEliminaEstremiContabilizzazione.setEnabled(true);
	        	  } else {
	        		  popupEliminaEstremiContabilizzazione.setEnabled(false);
	        	  }
	        	  // && binds tighter than ||, so this reads: state not A, no register, and either
	        	  // attribute "A" or (document year 2018 and attribute "" or CC). Example:
	        	  // attribute "" and date 2018-05-10 enable the item; attribute "" and year 2019
	        	  // fall through to the document type rule below.
	        	  if (!record.get(STATO_FATTURA).toString().equals("A") &&
							  ("").equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "") &&
							  (("A").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "") ||
							  ("2018").equals(record.get(DATAFATT) != null ? QueryColumnTracker.iso8DateFormat.format(record.get(DATAFATT)).substring(0, 4) : "") &&   // anno 2018
							  (("").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "") ||
							  ("CC").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")))) {
					popupConfermaNonConservare.setEnabled(true);
				  } else {
					  // Trimmed before comparison, unlike the handler, which compares the raw
					  // TIPODOCU string against the same list of types.
					  final String documentType = (record.get(TIPODOCU) != null ? record.get(TIPODOCU).toString().trim() : "");
					  if (!record.get(STATO_FATTURA).toString().equals("A") &&
						  ("").equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "") &&
						  !(("AN").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) &&
						  !(("DN").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) &&
						  !(("PM").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) &&
						  (documentType.equals(ReceivedElectronicInvoicesDocumentType.TD16.getValue()) ||
						  	documentType.equals(ReceivedElectronicInvoicesDocumentType.TD17.getValue()) ||
							documentType.equals(ReceivedElectronicInvoicesDocumentType.TD18.getValue()) ||
						  	documentType.equals(ReceivedElectronicInvoicesDocumentType.TD19.getValue()) ||
							documentType.equals(ReceivedElectronicInvoicesDocumentType.TD20.getValue()) ||
						  	documentType.equals(ReceivedElectronicInvoicesDocumentType.TD21.getValue()) ||
							documentType.equals(ReceivedElectronicInvoicesDocumentType.TD22.getValue()) ||
							documentType.equals(ReceivedElectronicInvoicesDocumentType.TD23.getValue()) ||
							documentType.equals(ReceivedElectronicInvoicesDocumentType.TD27.getValue()) ||
							documentType.equals(ReceivedElectronicInvoicesDocumentType.TD29.getValue()) ||
						  	documentType.equals(ReceivedElectronicInvoicesDocumentType.TD28.getValue()))) {
						popupConfermaNonConservare.setEnabled(true);
					  } else {
						popupConfermaNonConservare.setEnabled(false);
					  }
				  }
				  // Manual protocol needs state not A, no register and an attribute other than AN,
				  // DN and PM. The handler instead checks the attribute and NUMERO_OPERAZIONE.
				  if (!record.get(STATO_FATTURA).toString().equals("A") && 
						  ("").equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "") && 
						  !(("AN").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) &&
						  !(("DN").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : "")) &&
						  !(("PM").equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : ""))) {
					  popupProtocManualeXC.setEnabled(true);
				  } else {
					  popupProtocManualeXC.setEnabled(false);
				  }
	        	  // Restoring automatic protocol is offered only for PM records whose state is
	        	  // neither A nor F.
	        	  if (!record.get(STATO_FATTURA).toString().equals("A") && 
	        			  (record.get(ATTRIDOC) != null) && 													// attributo
	        			  !record.get(STATO_FATTURA).toString().equals("F") &&
	        			  (record.get(ATTRIDOC).toString().equals("PM"))) {            // protocollata manualmente
	        		  popupRipristinoProtocAutomatica.setEnabled(true);
	        	  } else {
	        		  popupRipristinoProtocAutomatica.setEnabled(false);
	        	  }
	        	  // Removing 'Non conservare' is offered only for AN or DN records whose state is
	        	  // neither A nor F.
	        	  if (!record.get(STATO_FATTURA).toString().equals("A") && 
	        			  (record.get(ATTRIDOC) != null) && 									   // attributo							
	        			  !record.get(STATO_FATTURA).toString().equals("F") &&
	        			  ((record.get(ATTRIDOC).toString().equals("AN")) ||
	        			  (record.get(ATTRIDOC).toString().equals("DN")))) {
	        		  popupEliminazioneNonConservare.setEnabled(true);
	        	  } else {
	        		  popupEliminazioneNonConservare.setEnabled(false);
	        	  }
				  // The cast requires PRESENZA_ALLEGATI to hold a non-null Boolean in every row.
				  if ((boolean)record.get(PRESENZA_ALLEGATI)) {
					  popupVisualizzaAllegati.setEnabled(true);
				  } else {
					  popupVisualizzaAllegati.setEnabled(false);
				  }
	        	  if (!record.get(STATO_FATTURA).toString().equals("A")) {
	        		  popupCreaDocPdf.setEnabled(true);
	        	  } else {
	        		  popupCreaDocPdf.setEnabled(false);
	        	  }
	        	  // The registration date is formatted to digits and compared numerically with the
	        	  // activation date from settings. For example, 20230110 against 20230101 gives a
	        	  // result >= 0, so the item is enabled.
	        	  String regDateFormat = record.get(DATA_REGISTRAZIONE) != null ? QueryColumnTracker.iso8DateFormat.format(record.get(DATA_REGISTRAZIONE)) : "";
	        	  if (

	        	  (record.get(DOWNLOAD).equals("S")) &&                                      // download completo
	        			  !record.get(STATO_FATTURA).equals("A") && 
	        			  !("").equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "") &&
	        			  StringUtils.isNotEmpty(regDateFormat) &&
	        			  new BigDecimal(regDateFormat).compareTo(SettingsUtils.getActivationPdfDateFatElePass()) >= 0 ) {
	      			  popupVerificaStatoDocumentale.setEnabled(true);
	        	  } else {
	        		  popupVerificaStatoDocumentale.setEnabled(false);
	        	  }
	        	  // The same item reads "Assegna" before a VAT register exists and "Modifica"
	        	  // afterwards; the handler opens the same dialog either way.
	        	  if (("").equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "")) {
	        		  popupSelezionaProtocolloFatturaContabilizzata.setText("Assegna estremi contabili");
	        	  } else {
	        		  popupSelezionaProtocolloFatturaContabilizzata.setText("Modifica estremi contabili");
	        	  }
				  // Tags can only be assigned once the row has a supplier account, and the
				  // supplier item changes its label on the same condition.
				  if (("").equals(record.get(CONTO) != null ? record.get(CONTO) : "")) {
					  popupSelezionaFornitore.setText("Assegna fornitore a partita IVA");
					  popupAssegnaTagsFornitore.setEnabled(false);
				  } else {
					  popupSelezionaFornitore.setText("Modifica fornitore");
					  popupAssegnaTagsFornitore.setEnabled(true);
				  }
	        }
	      }
		public void menuHidden(MenuEvent event) {			
		}
      });
  
    // Each column is added with its label, key, type and width. A label containing \r shows on two
    // header lines.
    metadata = new Metadata();
    gw = new GridWrapper(viewer, metadata);
    // Column order is relied on elsewhere: the status column must stay at index 2 for the status
    // tooltips (set in ACellLabelProvider.update).
    metadata.add(new ColumnMetadata("Id", PROGID, DataType.DECIMAL, true, true, null, false, false, 70));
    metadata.add(new ColumnMetadata("Id SDI", CODICE_SDI, DataType.STRING, true, true, null, false, false, 95));
    metadata.add(new ColumnMetadata("Stato documento", STATO_FATTURA, DataType.STRING, true, true, null, false, false, 160));
    metadata.add(new ColumnMetadata("Attributo\rdocumento", ATTRIDOC, DataType.STRING, false, true, null, false, false, 200));
    metadata.add(new ColumnMetadata("PDF generato", PDF, DataType.STRING, true, true, null, false, true, 130));
    metadata.add(new ColumnMetadata("Errori FTXCI00F", ERRORI_I, DataType.STRING, true, true, null, false, true, 130));
    metadata.add(new ColumnMetadata("Errori FTXCF00F", ERRORI_F, DataType.STRING, true, true, null, false, true, 130));
    metadata.add(new ColumnMetadata("Tags", TAGS, DataType.STRING, false, true, null, false, false, 200));
    // INT_CONTO and DENOMCED share the label "Denominazione". They are separate columns with
    // different keys.
    metadata.add(new ColumnMetadata("Denominazione", INT_CONTO, DataType.STRING, true, true, null, false, false, 200));
    metadata.add(new ColumnMetadata("Denominazione", DENOMCED, DataType.STRING, false, true, null, false, true, 150));
    metadata.add(new ColumnMetadata("Nome", NOMECED, DataType.STRING, false, true, null, false, true, 150));
    metadata.add(new ColumnMetadata("Cognome", COGNOCED, DataType.STRING, false, true, null, false, true, 150));
    metadata.add(new ColumnMetadata("Fornitore", CONTO, DataType.STRING, true, true, null, false, false, 90));
    metadata.add(new ColumnMetadata("Ragione sociale fornitore", DESCRIZIONE_CONTO, DataType.STRING, true, true, null, false, false, 200));
    // This column's flag is the negation of the getRichCodFor setting, read once when the view is
    // built.
    metadata.add(new ColumnMetadata("Richiesta\rcodifica", RICH_CODI_FORN, DataType.BOOL, false, true, Boolean.FALSE, false, !SettingsUtils.getInstance().getRichCodFor(), 90));
    metadata.add(new ColumnMetadata("Codice\rISO", IDPAECED, DataType.STRING, true, true, null, false, false, 80));
	metadata.add(new ColumnMetadata("Partita\rIVA", IDCODCED, DataType.STRING, true, true, null, false, false, 100));
	metadata.add(new ColumnMetadata("Codice\rfiscale", CODFICED, DataType.STRING, true, true, null, false, false, 100));
    metadata.add(new ColumnMetadata("Data ricezione", DATARICE, DataType.DATE, true, true, null, false, false, 120));
    metadata.add(new ColumnMetadata("Reverse\rcharge", REVERSE_CHARGE, DataType.BOOL, false, true, Boolean.FALSE, false, false, 60));
    metadata.add(new ColumnMetadata("Integrazione\rreverse charge", INTEGRATION_REVERSE, DataType.STRING, false, true, null, false, false, 150));
    metadata.add(new ColumnMetadata("Tipo\rdocumento", TIPODOCU, DataType.STRING, true, true, null, false, false, 130));
    metadata.add(new ColumnMetadata("Data\rdocumento", DATAFATT, DataType.DATE, true, true, null, false, false, 120));
	metadata.add(new ColumnMetadata("Numero\rdocumento", NUMEFATT, DataType.STRING, true, true, null, false, false, 140));
	metadata.add(new ColumnMetadata("Totale\rdocumento", IMPOTOT, DataType.DECIMAL, true, true, null, false, false, 120));
	metadata.add(new ColumnMetadata("Presenza\rallegati", PRESENZA_ALLEGATI, DataType.BOOL, false, true, Boolean.FALSE, false, false, 80));
	metadata.add(new ColumnMetadata("Allegato protetto", ALL_PROTETTO, DataType.BOOL, false, true, Boolean.FALSE, false, false, 130));
	metadata.add(new ColumnMetadata("Registro\rIVA", REGISTRO_IVA, DataType.STRING, true, true, null, false, false, 90));
	metadata.add(new ColumnMetadata("Numero\rprotocollo", NUMERO_PROTOCOLLO, DataType.DECIMAL, true, true, null, false, false, 125));
    metadata.add(new ColumnMetadata("Data\rregistrazione", DATA_REGISTRAZIONE, DataType.DATE, true, true, null, false, false, 130));
    metadata.add(new ColumnMetadata("Numero\roperazione", NUMERO_OPERAZIONE, DataType.DECIMAL, true, true, null, false, false, 130));
    metadata.add(new ColumnMetadata("Anno\roperazione", ANNO_OPERAZIONE, DataType.STRING, true, true, null, false, false, 130));
	metadata.add(new ColumnMetadata("Posizione documento\rnel file ricevuto", PROGFATT, DataType.DECIMAL, true, true, null, false, false, 160));
	metadata.add(new ColumnMetadata("File ricevuto", NOME_FILE_XML, DataType.STRING, true, true, null, false, false, 230));
	metadata.add(new ColumnMetadata("Classifica 1", CLASSIFICA_1, DataType.STRING, false, true, null, false, false, 180));
	metadata.add(new ColumnMetadata("Classifica 2", CLASSIFICA_2, DataType.STRING, false, true, null, false, false, 180));
	metadata.add(new ColumnMetadata("Classifica 3", CLASSIFICA_3, DataType.STRING, false, true, null, false, false, 180));
	metadata.add(new ColumnMetadata("Classifica 4", CLASSIFICA_4, DataType.STRING, false, true, null, false, false, 180));
	metadata.add(new ColumnMetadata("Classifica 5", CLASSIFICA_5, DataType.STRING, false, true, null, false, false, 180));
	metadata.add(new ColumnMetadata("Numero\rdocumento numerico", NUMFATTNUM, DataType.STRING, true, true, null, false, true, 140));
	metadata.add(new ColumnMetadata("Download completo", DOWNLOAD, DataType.STRING, true, true, null, false, true, 85));
	metadata.add(new ColumnMetadata("Non memorizzare conto fornitore\rper partita IVA", CONTOXPIVA, DataType.STRING, false, true, null, false, true, 200));
	metadata.add(new ColumnMetadata("Autofattura", SELF_INVOICE, DataType.BOOL, false, true, Boolean.FALSE, false, true, 80));
	metadata.add(new ColumnMetadata("Emesso per conto terzi", ISSUED_FOR_THIRD_PARTIES, DataType.BOOL, false, true, Boolean.FALSE, false, true, 80));
    // Built after every column is added, and given elementSelect so marked rows are shared with
    // the view.
    provider = new ReceivedElectronicInvoicesManagementContentProvider(metadata, elementSelect);
   
    // Only these columns get custom providers. check=true selects GridCellCheckProvider and false
    // selects ACellLabelProvider; other columns keep what GridWrapper sets up.
    setLabelProvider(metadata, gw, PROGID, false);
    setLabelProvider(metadata, gw, STATO_FATTURA, false);
    setLabelProvider(metadata, gw, PRESENZA_ALLEGATI, true);
    setLabelProvider(metadata, gw, ALL_PROTETTO, true);
    setLabelProvider(metadata, gw, TIPODOCU, false);
    setLabelProvider(metadata, gw, ATTRIDOC, false);
    setLabelProvider(metadata, gw, CLASSIFICA_1, false);
    setLabelProvider(metadata, gw, CLASSIFICA_2, false);
    setLabelProvider(metadata, gw, CLASSIFICA_3, false);
    setLabelProvider(metadata, gw, CLASSIFICA_4, false);
    setLabelProvider(metadata, gw, CLASSIFICA_5, false);
    setLabelProvider(metadata, gw, RICH_CODI_FORN, true);
    setLabelProvider(metadata, gw, REVERSE_CHARGE, true);
    setLabelProvider(metadata, gw, INTEGRATION_REVERSE, false);
    
    // setValue stores nothing and only repaints the row, so after a click the box shows the
    // record's value again. The same holds for the three editors below.
    gw.setEditor(PRESENZA_ALLEGATI, new CheckEditingSupport(viewer) {
		public void setValue(Object element, Object value) {
		viewer.update(element,  null);
		}
	});
    
    gw.setEditor(ALL_PROTETTO, new CheckEditingSupport(viewer) {
		public void setValue(Object element, Object value) {
		viewer.update(element,  null);
		}
	});
    
    gw.setEditor(RICH_CODI_FORN, new CheckEditingSupport(viewer) {
		public void setValue(Object element, Object value) {
		viewer.update(element,  null);
		}
	});
    
    gw.setEditor(REVERSE_CHARGE, new CheckEditingSupport(viewer) {
		public void setValue(Object element, Object value) {
		viewer.update(element,  null);
		}
	});

    // Ctrl+click selects every visible checkbox, and Shift+click keeps only the clicked one. A
    // plain click is left to the checkbox's own toggle. The filter changes only when the apply
    // button is pressed.
    SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
    	@Override
    	public void widgetSelected(SelectionEvent e) {
    		final CCheckBox chx = (CCheckBox) e.widget;
    		if ((e.stateMask & SWT.CTRL) != 0) {
    			selectAllCheck();
    		}
    		else if ((e.stateMask & SWT.SHIFT) != 0) {			
    			deselectAllCheck();
    			chx.setSelection(true);
    		}
    	}
    };
    // The five boxes are found as chxState1..chxState5, and index i maps to orderedValues[i].
    checks = new CCheckBox[5];
    for(int i = 0; i < 5; i++) {
      CCheckBox chx = (CCheckBox)XWT.findElementByName(context, "chxState" + (i + 1));
      chx.addSelectionListener(stateSelectionAdapter);
      chx.setToolTipText(CHECK_TOOLTIP);
      checks[i] = chx;
      Label lbl = (Label)XWT.findElementByName(context, "lblState" + (i + 1));
      lbl.setToolTipText(CHECK_TOOLTIP);
      // Labels do not toggle their checkbox by themselves, so a plain click here flips it. Ctrl
      // and Shift behave as on the checkbox.
      lbl.addMouseListener(new MouseAdapter() {
        public void mouseDown(MouseEvent e) {
    			if ((e.stateMask & SWT.CTRL) != 0)
    				selectAllCheck();
    			else if ((e.stateMask & SWT.SHIFT) != 0)
    			{
    				deselectAllCheck();
    				chx.setSelection(true);
    			}
    			else
    				chx.setSelection(!chx.getSelection());
    		}
       });
      }
    viewer.setContentProvider(provider);
	// The space bar marks or unmarks the selected rows in elementSelect, the
	// set shared with the content provider. The direction follows the first selected row: if it is
	// unmarked, all selected rows get marked, otherwise all get unmarked. Example: rows {unmarked,
	// marked} become {marked, marked}.
	table.addKeyListener(new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.keyCode == SWT.SPACE) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				// The first selected row decides the direction. Because contains relies on
				// SimpleRecord equality, equal records count as already marked.
				boolean check = !elementSelect.contains(ss.getFirstElement());
				for (Object o : ss.toArray()) {
					if (check)
						elementSelect.add((SimpleRecord) o);
					else
						elementSelect.remove(o);
				}
				// Repaints only the affected rows, so the label providers can show the new marked
				// state.
				viewer.update(ss.toArray(),  null);
			}
		}	
	});
    // Toolbar order: download, PDF, optional document verification, optional test PDF, preference
    // filter, refresh, then the portal link.
    IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
    NotifierManager.addNotifyAction(getViewSite());
    tbm.add(new Separator());
    downloadAction = new DownloadAction();
    tbm.add(downloadAction);
    tbm.add(new Separator());
    createPdfAction = new CreatePdfAction();
    tbm.add(createPdfAction);
    tbm.add(new Separator());
	// Same condition as the verify-status popup item. When the PDF document setting is on but the
	// connection test fails, an information message is shown instead of the action.
	if (SettingsUtils.isDocumentale82Active() &&
			ReceivedElectronicInvoicesUtils.testConnection() &&
			SettingsUtils.getInstance().isPdfDocumentale()) {
		documentManagementVerificationAction = new DocumentManagementVerificationAction();
		tbm.add(documentManagementVerificationAction);
		tbm.add(new Separator());
	} else if(SettingsUtils.getInstance().isPdfDocumentale() &&
			!ReceivedElectronicInvoicesUtils.testConnection()) {
		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getTitle(), Messages.impostazionidocumentalepassivoerrate);
	}
    // The test PDF action is added only when isCsvRunning reports true.
    if (WhereAmI.isCsvRunning()) {
      createPdfTestAction = new CreatePdfTestAction();
      tbm.add(createPdfTestAction);
      tbm.add(new Separator());
    }
	filterPrefPageApplyAction = new FilterPrefPageApplyAction();
	tbm.add(filterPrefPageApplyAction);
	tbm.add(new Separator());
    refreshAction = new RefreshAction();
    tbm.add(refreshAction);
    tbm.add(new Separator());
    openXCAction = new OpenXCAction();
    tbm.add(openXCAction);

    // gw.apply("R") comes before the tracker manager is opened and the grid is reloaded, and the
    // first row is then selected so the menu has a record to work from.
    gw.apply("R");
    QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
    tm.setOpen(true);
    gw.reload();
	viewer.getGrid().setSelection(0);
    refreshActionState();
    // Listener with empty bodies; grid selection changes trigger nothing here.
    viewer.getGrid().addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {}
      public void widgetDefaultSelected(SelectionEvent e) {}
    });
    
    // The remote invoice check runs only when neither module is expired.
    boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
    boolean fpeModuleExpired = FiscalityEnvironment.isFPEModuleExpired();
    if (!baseModuleExpired && !fpeModuleExpired) {
      try {
    	// Short-circuit evaluation means haveNewInvoice is called only for an empty or E_000 code.
    	// Any exception, including one thrown by the connection test, is logged and the view still
    	// opens.
    	String errorCode = testConnectionXC();
        if((errorCode.isEmpty() || errorCode.equals("E_000")) && xcSuiteConnector.haveNewInvoice()) {
          if (MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), getTitle(),
        		  "Sono presenti fatture da scaricare, procedere con il download?"))
        	  downloadAction.run();
        }
      } catch(Exception e) {
    	  log.error("Errore in apertura prospettiva: " + e);
      }
    }
    try {
		// Only informs the user that archiving is in progress; the view stays usable.
		if(ArchivingInvoicesUtils.checkArchivingWip(SqlLibrary.getInstance().getLibrary("FTPSET55F"), "DTARICFPE"))
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getTitle(), Messages.msgarchiviazioneincorso);
	} catch (SQLException e1) {
		log.error("Errore in verifica archivizione in corso " + e1.getMessage());
	}
    
    applyFilterButton = (Button)XWT.findElementByName(context, "applyFilterButton");
    // The apply button starts enabled and setFilterApplied is only ever passed true, so it stays
    // enabled.
    setFilterApplied(true);
    applyFilterButton.addSelectionListener(new SelectionListener() {
          public void widgetSelected(SelectionEvent e) {
            // Pressing apply rebuilds the state filter from the checkboxes.
            ReceivedElectronicInvoicesManagementView.this.filterApply(ReceivedElectronicInvoicesManagementView.this.metadata, ReceivedElectronicInvoicesManagementView.this.elementSelect);
          }
          public void widgetDefaultSelected(SelectionEvent e) {}
        });

    // An exclusion filter saved in the preferences is applied right after the first load, which
    // triggers a second reload.
    if (!SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter().equals(""))
    	this.applyPrefPageFilter();
	}
	
	/**
	 * Only visible checkboxes change. When a checkbox carries CHK_POS data, the checkbox at that
	 * index gets the same selection.
	 */
	protected void selectAllCheck() {
		for(CCheckBox check : checks) {
			if(check.getVisible()) {
		      check.setSelection(true);
		      Integer pos = (Integer)check.getData("CHK_POS");
		      if(pos != null)
		        checks[pos].setSelection(check.getSelection());
		      }
		    }
	}
	
	/**
	 * Mirror of selectAllCheck that clears the visible checkboxes, with the same CHK_POS copy.
	 */
	protected void deselectAllCheck() {
		for(CCheckBox check : checks) {
			if(check.getVisible()){
		      check.setSelection(false);
		      Integer pos = (Integer)check.getData("CHK_POS");
		      if(pos != null)
		        checks[pos].setSelection(check.getSelection());
			}
		}
	}
	
	private void setFilterApplied(boolean applicato) {
		this.applyFilterButton.setEnabled(applicato);
	}

	/**
	 * Does nothing if recalcStateFilter returns false (the user declined the reload). Otherwise it
	 * sets the provider again, applies the column trackers and scrolls to the top.
	 */
	protected void filterApply(Metadata m, HashSet<SimpleRecord> elementSelect) {
		if (!this.recalcStateFilter())
			return;
		 this.viewer.setContentProvider(this.provider);

		 GridWrapper.get(this.viewer).getTrackerManager().applyTrackers();
		setFilterApplied(true);
		this.viewer.getGrid().setTopIndex(0);
	}	

	/**
	 * Maps the selected checkboxes to STATOF values. All or none removes the filter, one uses
	 * EqualTo, and more use InSet. Example: checks 0 and 2 give {"", "C"} with InSet. When the
	 * provider is dirty the user must confirm; declining changes nothing and returns false.
	 */
	boolean recalcStateFilter() {
		ArrayList<String> strs = new ArrayList<>();
		for(int i = 0; i < checks.length; i++) {
			if(checks[i].getSelection())
				strs.add(orderedValues[i]);
		}
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			if(strs.size() == checks.length || strs.size() == 0) {
				provider.removeFilter("FTXCF00F.STATOF");
			}
			else if (strs.size() == 1) {
				provider.addFilter(new GenericsContentProvider.ColumnFilter("FTXCF00F.STATOF", FilterOperator.EqualTo, strs.toArray()));
			}
			else
				provider.addFilter(new GenericsContentProvider.ColumnFilter("FTXCF00F.STATOF", FilterOperator.InSet, strs.toArray()));
			BusyIndicator.showWhile(viewer.getGrid().getDisplay(),
		             new Runnable() {
						@Override
						public void run() {
							// Marked rows are cleared before the reload so no stale marks point at
							// rows that may be filtered out.
							elementSelect.clear();
							ricarica(viewer);
						}});
			return true;
		}
		return false;
	}

	/**
	 * Updates the toolbar and lays out the container three parents above the first checkbox, so
	 * all checkboxes must share that ancestor.
	 */
	private void refreshLegenda() {
		getViewSite().getActionBars().getToolBarManager().update(true);
		checks[0].getParent().getParent().getParent().layout(true, true);
	}

    /**
     * Looks up the column position and metadata by key. The metadata must already hold
     * fullfieldName, and provider must already be built.
     */
    private void setLabelProvider(Metadata allMetadata, GridWrapper gw, String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName, check ? new GridCellCheckProvider(allMetadata.getMetadataIndex(fullfieldName),provider, allMetadata.getMetadata(fullfieldName)) : new ACellLabelProvider(allMetadata.getMetadataIndex(fullfieldName),provider, allMetadata.getMetadata(fullfieldName), "R"));
    }

    /**
     * Draws the checked state of the four boolean columns straight from the record. It skips
     * non-SimpleRecord elements and fake records, and returns no tooltip.
     */
    private class GridCellCheckProvider extends GridCellLabelProvider {
        public GridCellCheckProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata) {
          super(position, provider, metadata, "R");
        }
        public void update(ViewerCell cell) {
        if ((!(cell.getElement() instanceof SimpleRecord)))
            return;
          if (provider.isFakeRecord((SimpleRecord)cell.getElement()))
            return;
          SimpleRecord elem = (SimpleRecord)cell.getElement();
          if (metadata.getFullFieldName().equals(PRESENZA_ALLEGATI))
            ((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), (boolean)elem.get(PRESENZA_ALLEGATI));
          if (metadata.getFullFieldName().equals(ALL_PROTETTO))
              ((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), (boolean)elem.get(ALL_PROTETTO));
          if (metadata.getFullFieldName().equals(RICH_CODI_FORN))
              ((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), (boolean)elem.get(RICH_CODI_FORN));
          if (metadata.getFullFieldName().equals(REVERSE_CHARGE))
              ((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), (boolean)elem.get(REVERSE_CHARGE));
       }
       public String getToolTipText(Object element)
       {
           return "";
       }
      }
	public void setFocus() {
		this.viewer.getGrid().setFocus();
	}
	
	/**
	 * Unlike ricarica(), this one refreshes the trackers, the action state and the checklist view
	 * even when the user declines the reload.
	 */
	public void ricarica(GridTableViewer viewer) {
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();	
			viewer.getGrid().setSelection(0);
	    }
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
		refreshActionState();
		// Looks up the checklist view by ID on the active page. When it is open, it is reloaded as
		// well.
		view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesCheckList");
		if (view != null) {
			ReceivedElectronicInvoicesCheckListView checkListView = (ReceivedElectronicInvoicesCheckListView) view;
		    checkListView.ricarica();
		}
	}

	/**
	 * refreshAction.isEnabled is overridden to return true, so this always re-enables the refresh
	 * action.
	 */
	public void refreshActionState() {
		this.refreshAction.setEnabled(refreshAction.isEnabled());
	}
	/**
	 * Toolbar action that opens the PDF parameters dialog with flag false.
	 */
	class CreatePdfAction extends Action {
	    public CreatePdfAction() {
	        setId("createPdf"); //$NON-NLS-1$
	        setImageDescriptor(Images.getDescriptor("icons/13694.e_print_topic.gif")); //$NON-NLS-1$
	        setToolTipText(Messages.creazionedocumentopdfcumulativo); //$NON-NLS-1$
	      }
	      /**
	       * The grid is reloaded only when the dialog returns OK.
	       */
	      public void run() {
      		PdfDocumentParametersDialog pdfDocumentParametersDialog = new PdfDocumentParametersDialog(viewer.getControl().getShell(), false);
      		int ok = pdfDocumentParametersDialog.open();
      		if (ok == Window.OK) {
      			ricarica(viewer);	  
      		}
	      }
	      /**
	       * Overridden to return true, so the action reports enabled whatever setEnabled received;
	       * several actions below do the same.
	       */
	      public boolean isEnabled() {
	    	  return true;
	      }

	    }
	
	/**
	 * Toolbar variant of document verification. The dialog gets true and no SDI id, while the
	 * popup item passes false and the selected row's id.
	 */
	class DocumentManagementVerificationAction extends Action {
	    public DocumentManagementVerificationAction() {
	        setId("documentManagementVerification"); //$NON-NLS-1$
	        setImageDescriptor(Images.getDescriptor("icons/infoIconGrey.png")); //$NON-NLS-1$
	        setToolTipText(Messages.verificastatodocumentale); //$NON-NLS-1$
	      }
	      public void run() {
      		DocumentManagementVerificationDialog documentManagementVerificationDialog = new DocumentManagementVerificationDialog(viewer.getControl().getShell(), true);
      		documentManagementVerificationDialog.open();
	      }
	      public boolean isEnabled() {
	    	  return true;
	      }

	    }
	
	/**
	 * Schedules the test PDF job. It is only on the toolbar when isCsvRunning is true.
	 */
	class CreatePdfTestAction extends Action {
	    public CreatePdfTestAction() {
	        setId("createPdfTest"); //$NON-NLS-1$
	        setImageDescriptor(Images.getDescriptor("icons/11020.annotate.gif")); //$NON-NLS-1$
	        setToolTipText("Pdf test automatico " + "U:\\Analisi\\Fiscality\\Contabilizzazione fatture elettroniche di acquisto\\XML test automatico"); //$NON-NLS-1$
	      }
	      public void run() {
		        new TestCreateReceivedElectronicInvoicesReportPdfJob().schedule();
	      }
	      public boolean isEnabled() {
	    	  return true;
	      }
	    }

	/**
	 * Reloads through ricarica(viewer), which asks for confirmation if the provider is dirty.
	 */
	class RefreshAction extends Action {
	    public RefreshAction() {
	      setId("refresh"); //$NON-NLS-1$
	      setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png")); //$NON-NLS-1$
	      setToolTipText(Messages.ricarica); //$NON-NLS-1$
	    }
	    public void run() {
	    	ricarica(viewer);
	    }
	    public boolean isEnabled() {
	    	  return true;
	      }
	  }

	  /**
	   * The tooltip is built once, at construction, from the column and values settings, e.g.
	   * "<column name> diverso da X". A later change to the settings does not update it.
	   */
	  class FilterPrefPageApplyAction extends Action {
	    public FilterPrefPageApplyAction() {
		      setId("refreshFilter"); //$NON-NLS-1$
		      setImageDescriptor(Images.getDescriptor("icons/filter.png")); //$NON-NLS-1$
		      if (!SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter().equals(""))
		    	  setToolTipText("Applica il filtro Esclusione impostato nelle preferenze. \n" + 
		    			  ReceivedElectronicInvoicesFilter.fromValue(SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter()).getName() +
		    			  " diverso da " + SettingsUtils.getInstance().getReceivedElectronicInvoicesValuesFilter().trim());
	    }
	    public void run() {
			applyPrefPageFilter();	
	    }
	    /**
	     * Enabled exactly when an exclusion column is set in the preferences.
	     */
	    public boolean isEnabled() {
	    	if (!SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter().equals(""))
	    		return true;
	    	else
	    		return false;
	      }
	    }

	/**
	 * Schedules a job for the incomplete invoices returned by ReimDB, if there are any, and then
	 * always the normal download job with a null map. Both are queued without waiting for each
	 * other.
	 */
	class DownloadAction extends Action {
	    public DownloadAction() {
	      setId("download"); //$NON-NLS-1$
	      setImageDescriptor(Images.getDescriptor("icons/import_arrow.png")); //$NON-NLS-1$
	      setToolTipText(Messages.downloadfatturericevute); //$NON-NLS-1$
	    }
	    public void run() {
			if (ReceivedElectronicInvoicesUtils.isSendFunctionDisabled(getDescription(), viewer.getGrid().getShell()))
					return;
			try {
				if (!ReceivedElectronicInvoicesUtils.checkPreDownload())
					return;
				Map<String, String> invoicesMap = ReimDB.getIncompleteInvoices();
		        if (!invoicesMap.isEmpty())
		        	new DownloadInvoicesJob("Download fatture incomplete per interruzione download...", viewer, false, invoicesMap).schedule();
				new DownloadInvoicesJob("Download fatture ricevute...", viewer, true, null).schedule();
			} catch (Exception e) {
				log.error("Errore avviando il job schedulato di download fatture: " + e);
			}  
	    }
	    public boolean isEnabled() {
	    	  return true;
	      }
	  }

	/**
	 * Opens the received-invoice page of the remote service in the external browser.
	 */
	class OpenXCAction extends Action {
	    public OpenXCAction() {
	      setId("Discovery-XChange"); //$NON-NLS-1$
	      setImageDescriptor(Images.getDescriptor("icons/discoveryXC.ico")); //$NON-NLS-1$
	      setToolTipText("Portale Discovery XChange"); //$NON-NLS-1$
	    }
	    public void run() {
	    	openDiscoveryXC();
	    }
	    /**
	     * Only delegates to Action.setEnabled; refreshActionState does not touch this action.
	     */
	    public void setEnabled(boolean enabled) {
	    	super.setEnabled(enabled);
	    }
	  }

	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * Exposes the grid viewer of this view.
	 */
	public GridTableViewer getViewer() {
		return viewer;
	}
	
 /**
  * Lets the base provider render the cell, then overrides text, colour, image or tooltip for the
  * status, document type, reverse-charge integration, Id, attribute and ranking columns. Fake
  * records are left as the base drew them.
  */
 public class ACellLabelProvider extends GridCellLabelProvider {
   public ACellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
     super(position, provider, metadata, appl);
     this.position = position;
     this.provider = provider;
     this.metadata = metadata;
     this.appl = appl;
   }

   public void update(ViewerCell cell) {
     super.update(cell);
    if ((cell.getElement() instanceof SimpleRecord)) {
      if (provider.isFakeRecord((SimpleRecord)cell.getElement()))
        return;
      SimpleRecord record = (SimpleRecord)cell.getElement();
       // Column 2 is the status column (see the metadata order). The tooltip is cleared first so a
       // row reused for another record loses its old text.
       if (this.metadata.getFullFieldName().equals(STATO_FATTURA)) {
    	 ((GridItem) cell.getItem()).setToolTipText(2, "");
         // Casts require String values. A null state falls to the else branch at the end and shows
         // as Anomalia.
         String state = (String)((SimpleRecord)cell.getElement()).get(STATO_FATTURA);
         String attrDoc = (String)record.get(ATTRIDOC);
         if(state != null) {
           // A is red Anomalia with the FTXCI00F errors, C is orange Contabilizzata, N is yellow
           // Non trasferibile with the FTXCF00F errors, and F is green: manual protocol for PM,
           // otherwise Trasferita.
           if (state.equals("A")) {
             cell.setText("Anomalia");
             cell.setBackground(Colors.get("FF0000"));
             cell.setImage(emptyImage);
             ((GridItem) cell.getItem()).setToolTipText(2, erroriFtxci00f(record));
           } else if (state.equals("C")) {      
             cell.setText("Contabilizzata");
             cell.setBackground(Colors.get("FF7F00"));
             cell.setImage(emptyImage);
             ((GridItem) cell.getItem()).setToolTipText(2, "");
           } else if (state.equals("N")) {
             cell.setText("Non trasferibile");
             cell.setBackground(Colors.get("FFFF00"));
             cell.setImage(emptyImage);
             ((GridItem) cell.getItem()).setToolTipText(2, erroriFtxcf00f(record));
           } else if (state.equals("F")) {
             cell.setBackground(Colors.get("32CD32"));
             if (("PM").equals(attrDoc != null ? attrDoc : "")) {  
               cell.setText("Protocollazione manuale");
               cell.setImage(xcImageByUser);
               ((GridItem) cell.getItem()).setToolTipText(2, "Protocollare manualmente in Discovery XChange");
             } else {
               cell.setText("Trasferita");
               cell.setImage(xcImage);
             }
           } else {
        	 cell.setText("");
        	 cell.setBackground(null);
             // Any other state, including blank, shows no text. The warning icon appears only when
             // ERRORI_F is exactly "M106;", with the decoded errors as tooltip.
             if (record.get(ERRORI_F) != null && record.get(ERRORI_F).toString().equals("M106;")) {
               cell.setImage(smallWarningImage);
               ((GridItem) cell.getItem()).setToolTipText(2, erroriFtxcf00f(record));
             } else {
               cell.setImage(emptyImage);
               ((GridItem) cell.getItem()).setToolTipText(2, "");
             }
           }
         } else {
    	   cell.setText("Anomalia");
           cell.setBackground(Colors.get("FF0000"));
           cell.setImage(emptyImage);
           ((GridItem) cell.getItem()).setToolTipText(2, ReceivedElectronicInvoicesManagementView.this.erroriFtxci00f(record));
         }
       } if (this.metadata.getFullFieldName().equals(TIPODOCU)) {      
		       if (((SimpleRecord)cell.getElement()).get(TIPODOCU) != null) {
			       String type = ((SimpleRecord)cell.getElement()).get(TIPODOCU).toString().trim();
			       // valueOf needs an enum constant whose name equals the trimmed code, or it
			       // throws IllegalArgumentException.
			       cell.setText(ReceivedElectronicInvoicesDocumentType.valueOf(type).getDescription());
		       } else {
		    	   cell.setText("");
		       }
		   }  if (this.metadata.getFullFieldName().equals(INTEGRATION_REVERSE)) {       // reverse charge
			   // The cast and trim need a non-null String. The text is "description (value)" only
			   // when both parts are non-empty, e.g. description D and value V give "D (V)".
			   String integrationReverse = ((String)((SimpleRecord)cell.getElement()).get(INTEGRATION_REVERSE)).trim();
			   String description = ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.fromValue(integrationReverse).getDescription();
			   String value = ReceivedElectronicInvoicesStatusInvoicesIntegratedEnum.fromValue(integrationReverse).getValue();
			   if (StringUtils.isNotEmpty(value) && StringUtils.isNotEmpty(description))
				   cell.setText(description + " (" + value + ")");
			   else
				   cell.setText("");
		   } if (this.metadata.getFullFieldName().equals(PROGID)) {
               // Shows the PDF icon when PDF is "S", the warning icon for state N, and otherwise
               // an empty image, which is also used when either value is null.
               if (record.get(PDF) != null && record.get(STATO_FATTURA) != null) {
			 if (record.get(PDF).toString().equals("S")) {  // pdf creato
		           cell.setImage(pdfImage);
			 }
			 else {
			   if (record.get(STATO_FATTURA).toString().equals("N")) // non trasferibile
			     cell.setImage(warningImage);
			   else
			     cell.setImage(emptyImage);
			 }
               } else {                 
	           cell.setImage(emptyImage);
               }
		   } if (this.metadata.getFullFieldName().equals(ATTRIDOC)) {      
		       if (((SimpleRecord)cell.getElement()).get(ATTRIDOC) != null) {
			       String type = ((SimpleRecord)cell.getElement()).get(ATTRIDOC).toString().trim();
			       // Each known attribute code maps to its description. Any other code, or null,
			       // shows an empty cell.
			       if (type.equals(ElectronicInvoiceType.A.getValue()))
			    	   cell.setText(ElectronicInvoiceType.A.getDescription());
			       else if (type.equals(ElectronicInvoiceType.CC.getValue()))
			    	   cell.setText(ElectronicInvoiceType.CC.getDescription());
			       else if (type.equals(ElectronicInvoiceType.AN.getValue()))
			    	   cell.setText(ElectronicInvoiceType.AN.getDescription());
			       else if (type.equals(ElectronicInvoiceType.DN.getValue()))
			    	   cell.setText(ElectronicInvoiceType.DN.getDescription());
			       else if (type.equals(ElectronicInvoiceType.PM.getValue()))
			    	   cell.setText(ElectronicInvoiceType.PM.getDescription());
			       else
			    	   cell.setText("");
		       } else {
		    	   cell.setText("");
		       }
		   }
           // Each call compares the column key first, so at most one of the five applies to a
           // cell.
           setRankingCodeDescription(metadata, cell, ReceivedElectronicInvoicesManagementView.CLASSIFICA_1, 1);
           setRankingCodeDescription(metadata, cell, ReceivedElectronicInvoicesManagementView.CLASSIFICA_2, 2);
           setRankingCodeDescription(metadata, cell, ReceivedElectronicInvoicesManagementView.CLASSIFICA_3, 3);
           setRankingCodeDescription(metadata, cell, ReceivedElectronicInvoicesManagementView.CLASSIFICA_4, 4);
           setRankingCodeDescription(metadata, cell, ReceivedElectronicInvoicesManagementView.CLASSIFICA_5, 5);
     }
   }
 }

	/**
	 * A non-blank code is shown as "code - description". On an SQL error it is logged and the cell
	 * keeps the text from the base provider.
	 */
	private void setRankingCodeDescription(ColumnMetadata metadata, ViewerCell cell, String ranking, int rankingNumber) {
		if (metadata.getFullFieldName().equals(ranking) && ((SimpleRecord) cell.getElement()).get(ranking) != null) {
		          String classCodeOfTheRanking = ((SimpleRecord) cell.getElement()).get(ranking).toString().trim();
		          try {
					  if (!classCodeOfTheRanking.equals(""))
						  cell.setText(classCodeOfTheRanking + " - " + getDescriptionClassCodeOfTheRanking(rankingNumber, classCodeOfTheRanking));
				  } catch (SQLException e) {
					  log.error("Problema in reperimento descrizione classe " + classCodeOfTheRanking + " della classifica fornitore " + rankingNumber + ", causata da " + e);
				  }
		}
	}

	private String getDescriptionClassCodeOfTheRanking(int rankingNumber, String classCodeOfTheRanking) throws SQLException {
		if (ReceivedElectronicInvoicesManagementView.supplierRankingsMap == null)
			ReceivedElectronicInvoicesManagementView.supplierRankingsMap = new HashMap<String, String>();
		// Example: ranking 2 and code AB give the key "F2AB", which is both the cache key and the
		// XCODTB value looked up in SMTAB00F with type 01C2.
		String tabCode = "F" + rankingNumber + classCodeOfTheRanking;
		if (!supplierRankingsMap.containsKey(tabCode)) { 
			String selectDescClassCodeOfTheRanking = "SELECT XDATTB" +
					" FROM " + SMTAB00F +
					" WHERE XTIPTB = '01C2'" +
					" AND XCODTB = ?";
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectDescClassCodeOfTheRanking)) {
				ps.setString(1, tabCode);
				try (ResultSet rs = ps.executeQuery()) {
					// Only rows that are found are cached, so a missing code is queried again
					// every time the cell is drawn.
					if (rs.next()) {
						String classDescOfTheRanking = rs.getString("XDATTB").trim();
			    		supplierRankingsMap.put(tabCode, classDescOfTheRanking);
					}
				}
			}	
		}
		return supplierRankingsMap.get(tabCode);
	}
			
	/**
	 * Splits ERRORI_I on ";", turns each code into text with Message.getMessage and joins the
	 * texts with \r. Example: "E1;E2;" splits to two codes, since trailing empty parts are
	 * dropped. There is no null check, so ERRORI_I must be non-null.
	 */
	public String erroriFtxci00f(SimpleRecord record) {
	      String errori = "";
	      String[] messaggi = ((String) record.get(ERRORI_I)).split(";");
	      for (int i = 0; i < messaggi.length; i++) {
	    	  if (i == 0)
	    		  errori = Message.getMessage(messaggi[i]);
	    	  else
	    		  errori = errori.trim() + "\r" + Message.getMessage(messaggi[i]);
	      }
	      return errori;
	    }

	/**
	 * Same join as erroriFtxci00f, but returns an empty string when ERRORI_F is null.
	 */
	public String erroriFtxcf00f(SimpleRecord record) {
		if(record.get(ERRORI_F) == null) {
			return "";
		}
		else {
			String errori = "";
			String[] messaggi = ((String) record.get(ERRORI_F)).split(";");
			for (int i = 0; i < messaggi.length; i++) {
				if (i == 0)
					errori = Message.getMessage(messaggi[i]);
				else
					errori = errori.trim() + "\r" + Message.getMessage(messaggi[i]);
			}
			return errori;
		}
    }
	
	/**
	 * If the user declines the reload, nothing happens at all. The action state and checklist view
	 * are refreshed only after a reload.
	 */
	public void ricarica() {
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
            refreshActionState();
            view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesCheckList");
            if (view != null) {
              ReceivedElectronicInvoicesCheckListView checkListView = (ReceivedElectronicInvoicesCheckListView) view;
              checkListView.ricarica();
            }
		}
	}
	
	/**
	 * Each of these event observers reloads the grid; the event payload is not read.
	 */
	public void observerEvents(@Observes @Annotations.SupplierExtensionChangeTags Annotations.SupplierExtensionChangeTagsEvent event) {
		ricarica();
	}
	
	public void observerEvents(@Observes @Annotations.ReceivedElectronicInovicesManagementChangeTags Annotations.ReceivedElectronicInovicesManagementChangeTagsEvent event) {
		ricarica();
	}
	
	public void observerEvents(@Observes @Annotations.SendDataToXCDialogOkPressed Annotations.SendDataToXCDialogOkPressedEvent event) {
		ricarica();
	}
	/**
	 * Shows the error text carried by the event in a modal box before reloading.
	 */
	public void observerEvents(@Observes @Annotations.SCExtractionError Annotations.SCExtractionErrorEvent event) {
		MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
		mb.setText("Errori");
		mb.setMessage(event.getErrorMessage());
		mb.open();
		ricarica();
	}
	
  /**
   * The URL comes from XCSuiteConnector. Any failure, including a malformed URL, is logged only.
   */
  public void openDiscoveryXC() {
	try {
		PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(XCSuiteConnector.getServerURLRicevute()));
	} catch (Exception x) {
		 log.error("Errore in apertura pagina web Discovery XChange"
				 + ": " + x);
	}
  }
  
  /**
   * Also builds xcSuiteConnector as a side effect. createPartControl relies on this, so it must run before
   * haveNewInvoice is called. An empty code or "E_000" means success and is returned without any
   * dialog. Any other code shows its message and, when one is mapped, the matching preference
   * page.
   */
  public String testConnectionXC() throws Exception {
	  String user = "";
	  String errorCode = "";
      Connection connection = null;
      try {
        // The current connection must be an IConnectionISeries. Any failure is rethrown with
        // context, and the caller in createPartControl logs it.
        connection = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection();
      } catch(Exception e) {
        throw new Exception("Errore in reperimento connessione Iseries nel job di download fatture: " + e);
      }
      user = ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser();
      xcSuiteConnector = new XCSuiteConnector(SettingsUtils.getInstance().getUserXc(),
    		  						 SettingsUtils.getInstance().getPasswordXc(),
    		  						 connection, user,
                                     CompanyFiscalData.getPartitaIvaFornitore());
      try {
    	// A thrown exception shows an error through syncExec, which runs it on the UI thread
    	// whichever thread calls, and is then rethrown with context.
    	errorCode = xcSuiteConnector.testConnectionWithError(SettingsUtils.getInstance().getUserXc(),
    	  						 					SettingsUtils.getInstance().getPasswordXc());
      } catch(Exception e) {
    	  viewer.getControl().getDisplay().syncExec(new Runnable() {
    		  public void run() {
    			  MessageDialog.openError(viewer.getControl().getDisplay().getActiveShell(), "Connessione Discovery XChange",
    			  "Impossibile stabilire una connessione con il servizio Discovery XChange.\r");
    		  }
    	  });     
        throw new Exception("Errore in test di connessione a Discovery XChange : " + e);
      }
      if (!errorCode.isEmpty() && !errorCode.equals("E_000")) {
    	  String errorMsg = ReceivedElectronicInvoicesUtils.getErrorMessage(errorCode);
    	  // errorCode is assigned more than once, so it cannot be captured by the Runnable. This
    	  // copy is effectively final for the preference page lookup.
    	  String errorCodePref = errorCode;
          viewer.getControl().getDisplay().syncExec(new Runnable() {
    		  public void run() {
    			  MessageDialog.openError(viewer.getControl().getDisplay().getActiveShell(), "Connessione Discovery XChange",
    			  "Impossibile stabilire una connessione con il servizio Discovery XChange.\r" +
    			  errorMsg);
    		  }
    	  });
          // A preference page is opened only when getErrorPage maps the code to a non-empty page
          // ID. A null dialog is skipped.
          if (!ReceivedElectronicInvoicesUtils.getErrorPage(errorCode).isEmpty()) {
          	viewer.getControl().getDisplay().syncExec(new Runnable() {
              	public void run() {
            	  PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(),
            			  ReceivedElectronicInvoicesUtils.getErrorPage(errorCodePref) , null, null);
              		if (dialog != null)
              			dialog.open();
              	}
          	});
          }
      }
      return errorCode;
  }
  
  /**
   * With more than one comma-separated value, it builds the list of every code for the chosen
   * column minus the excluded ones and filters with InSet. With one value it uses DifferentFrom.
   * Example: TIPODOCU with "TD01, TD02" keeps all other document types.
   */
  private void applyPrefPageFilter() {
		String[] values = SettingsUtils.getInstance().getReceivedElectronicInvoicesValuesFilter().split(",");
		if (values.length > 1) {
			List<Object> filterValuesRemove = new ArrayList<Object>();
			List<Object> documentList = new ArrayList<Object>();
			for (String value : values)
				filterValuesRemove.add(value.trim());
			// Document types list every ReceivedElectronicInvoicesDocumentType value. Otherwise
			// the list is "" plus every attribute code, so rows with a blank attribute stay
			// visible.
			if (SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter().equals(ReceivedElectronicInvoicesFilter.TIPODOCU.getValue())) {
				for (ReceivedElectronicInvoicesDocumentType value : ReceivedElectronicInvoicesDocumentType.values())
					documentList.add(value.getValue());
			} else {
				documentList.add("");
				for (ElectronicInvoiceType value : ElectronicInvoiceType.values())
					documentList.add(value.getValue());
			}
			documentList.removeAll(filterValuesRemove);
			Object[] valuesFilter = documentList.toArray();
    		provider.addFilter(new GenericsContentProvider.ColumnFilter(ReceivedElectronicInvoicesFilter.fromValue(SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter()).getColumnName(),
    				FilterOperator.InSet, valuesFilter));
		} else if (values.length ==1) {
			values[0] = values[0].trim();
			provider.addFilter(new GenericsContentProvider.ColumnFilter(ReceivedElectronicInvoicesFilter.fromValue(SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter()).getColumnName(),
					FilterOperator.DifferentFrom, values));
		}
        // Resets the provider, scrolls to the top and reloads under a busy indicator. Unlike
        // recalcStateFilter, elementSelect is not cleared here.
        viewer.setContentProvider(provider);
		this.viewer.getGrid().setTopIndex(0);
        BusyIndicator.showWhile(viewer.getGrid().getDisplay(),
                new Runnable() {
					@Override
					public void run() {
						ricarica(viewer);
					}});	
	}
}
