/*
 * Shows received electronic invoices in a Nebula grid inside a workbench view, and lets the user
 * check, filter and act on them. The grid rows are SimpleRecords supplied by a content provider
 * that is built from the column Metadata and from the elementSelect set, so columns must be
 * defined before the provider exists. Context-menu items check each selected record and then call
 * ReimDB to change accounting data, or schedule PDF jobs, or open dialogs; almost every change
 * ends in a reload. A three-checkbox state filter, a preference-driven exclusion filter and the
 * toolbar actions all add filters to the provider and then reload. Observed events also trigger a
 * reload.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementSAPContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.enums.ElectronicInvoiceSAPType;
import it.smi.adex.enums.ReceivedElectronicInvoicesDocumentType;
import it.smi.adex.enums.ReceivedElectronicInvoicesFilter;
import it.smi.adex.jobs.CreateReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.jobs.PreviewReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.jobs.TestCreateReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.ArchivingInvoicesUtils;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

public class ReceivedElectronicInvoicesManagementSAPView extends ViewPart {

	/**
	 * Identifier under which the workbench knows this view part.
	 */
	public static final String ID = "it.smi.adex.v.ReceivedElectronicInvoicesManagementSAP";

	/**
	 * Tooltip on the state checkboxes and their labels; the Ctrl and Shift behaviour it describes
	 * is implemented by stateSelectionAdapter and by the label mouse listener.
	 */
	private static final String CHECK_TOOLTIP = "Tieni premuto Shift per selezionare solo uno stato \n"
			+"premi Ctrl per selezionare tutti gli stati";

	/**
	 * Keys of the form file.field, used both as ColumnMetadata full field names and as
	 * SimpleRecord.get keys. The keys with no file prefix are the ones marked as calculated.
	 */
	public static final String CODICE_DITTA = "FTXCI00F.CDDITTA";
	public static final String DESC_CODICE_DITTA = "BDITT00F.DIRGS";
	public static final String PROGID = "FTXCI00F.PROGID";
	public static final String PROGFATT = "FTXCF00F.PROGFATT";
	public static final String STATO_FATTURA = "FTXCF00F.STATOF";
	public static final String ERRORI_I = "FTXCI00F.ERRORI";
	public static final String ERRORI_F = "FTXCF00F.ERRORI";
	public static final String PDF = "FTXCF00F.PDF";
	public static final String INT_CONTO = "INT_CONTO"; // Calcolato
	public static final String DENOMCED = "FTXCI00F.DENOMCED";
	public static final String NOMECED = "FTXCI00F.NOMECED";
	public static final String COGNOCED = "FTXCI00F.COGNOCED";
	public static final String CONTO = "FTXCI00F.CONTO";
	public static final String DESCRIZIONE_CONTO = "GOFFE00F.OFRAG";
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
	public static final String TAGSDOC = "FTXCF00F.TAGSDOC";
	public static final String UTENATTRI = "FTXCF00F.UTENATTRI";
	public static final String DATORATTRI = "FTXCF00F.DATORATTRI";
	public static final String NOME_FILE_XML = "FTXCI00F.NOMEXML";
	public static final String PRESENZA_ALLEGATI = "PRESENZA_ALLEGATI"; // Calcolato
	public static final String ALL_PROTETTO = "FTXCF00F.ALLPRT";
	public static final String DOWNLOAD = "FTXCI00F.DOWNLOAD";
	public static final String TAGS = "FTFPE00F.TAGS";
	public static final String CONTOXPIVA = "FTFPE00F.CONTOXPIVA";
	public static final String ANNO_OPERAZIONE = "FTXCF00F.AAPRFF";
	public static final String DATA_REGISTRAZIONE = "FTXCF00F.DTRGFF";
	public static final String NUMERO_PROTOCOLLO = "FTXCF00F.NPROFF";
	public static final String NUMFATTNUM = "FTXCF00F.NUMFATNUM";
	public static final String RICH_CODI_FORN = "FTXCI00F.FLFORGAL";
	public static final String REVERSE_CHARGE = "REVERSE_CHARGE"; // Calcolato
	public static final String SELF_INVOICE = "SELF_INVOICE"; // Calcolato
	public static final String ISSUED_FOR_THIRD_PARTIES = "ISSUED_FOR_THIRD_PARTIES"; // Calcolato

	/**
	 * Rows marked with the space bar. The same set is handed to the content provider, and it is
	 * cleared each time the state filter is recalculated, so marks do not survive a filtered
	 * reload.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
	/**
	 * Holds whichever check-list view the last reload found; it is overwritten on every reload.
	 */
	private IViewPart view = null;

	private ReceivedElectronicInvoicesManagementSAPContentProvider provider;
	private GridTableViewer viewer;
	/**
	 * The three state checkboxes; checks[i] is paired with orderedValues[i] when the state filter
	 * is built.
	 */
	CCheckBox[] checks;
	private Button applyFilterButton;
	private RefreshAction refreshAction;
	private PreviewPdfAction previewPdfAction;
	private CreatePdfAction createPdfAction;
	private DocumentManagementVerificationAction documentManagementVerificationAction;
	private CreatePdfTestAction createPdfTestAction;
	private FilterPrefPageApplyAction filterPrefPageApplyAction;
	/**
	 * Index-aligned with checks: a ticked chxState(i+1) contributes orderedValues[i] to the
	 * STATO_FATTURA filter.
	 */
	static final String[] orderedValues = { "", "A", "C" };	//determina lo stato del filtro
	private static final Logger log = Logger
			.getLogger(ReceivedElectronicInvoicesManagementSAPView.class);
	/**
	 * Images are created once, when the class loads, and are shared by every instance of the view.
	 */
	private static Image modifyImage = Images.getDescriptor("icons/pencil.png")
			.createImage();
	private static Image deleteImage = Images.getDescriptor("icons/cross.png")
			.createImage();
	private static Image previewImage = Images.getDescriptor(
			"icons/showPreview.gif").createImage();
	private static Image reportImage = Images.getDescriptor(
			"icons/13694.e_print_topic.gif").createImage();
	private static Image attachmentImage = Images.getDescriptor(
			"icons/11020.annotate.gif").createImage();
	private static Image xcImage = Images.getDescriptor(
			"icons/discoveryXC.ico").createImage();
	private static Image emptyImage = Images.getDescriptor(
			"icons/empty_image.gif").createImage();
	private static Image pdfImage = Images.getDescriptor("icons/pdfIcon.png")
			.createImage();
	private static Image xcImageByUser = Images.getDescriptor("icons/user.gif")
			.createImage();
	private static Image showPreviewImage = Images.getDescriptor(
			"icons/showPreview.gif").createImage();
	private static Image stopImage = Images.getDescriptor("icons/stop.png")
			.createImage();
	private static Image warningImage = Images.getDescriptor("icons/warning.png")
			.createImage();
	private static Image infoImage = Images.getDescriptor("icons/infoIconGrey.png").createImage();

	/**
	 * Shown when ReimDB.checkXmlExist reports a missing XML file; the first is for the PDF actions
	 * and the second for the XML viewer.
	 */
	private final String fileNotFoundError = "Non è stato possibile generare il pdf, almeno un file xml non è stato trovato. Procedere nuovamente con il download della fattura ricevuta.";
	private final String fileNotFoundErrorXML = "Almeno un file xml non è stato trovato. Procedere nuovamente con il download della fattura ricevuta.";

	/**
	 * Column definitions shared by the GridWrapper, the content provider and the label providers.
	 */
	private Metadata metadata;
	private GridWrapper gw = null;
	/**
	 * Set only by testConnectionXC.
	 */
	private XCSuiteConnector xcSuiteConnector = null;

	/**
	 * Builds the whole view in a fixed order: layout, viewer, popup menu and its enabling logic,
	 * columns, provider, label providers and editors, state checkboxes, toolbar, first load, then
	 * the startup checks. setLabelProvider reads the provider field, so it must run after the
	 * provider is created.
	 */
	public void createPartControl(Composite parent) {
		// Needed so the observerEvents methods get called; dispose removes the registration.
		EventManager.registerObserver(this);
		Control ww = UIUtils.createWidgetFromXWT(parent, getClass());
		// The XWT layout must contain a Grid named "table", or this cast fails.
		Grid table = (Grid) XWT.findElementByName(ww, "table");

		viewer = new GridTableViewer(table);
		// Hash lookup lets viewer.update(record, null) find the grid item for a record quickly.
		viewer.setUseHashlookup(true);

		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);

		// This menu is never attached to the control. An item created on it is never shown, which
		// is how the document-verification item is hidden when its preconditions fail.
		Menu menuPopupHidden = new Menu(viewer.getControl());
		menuPopupHidden.setVisible(false);

		final MenuItem popupPreviewDocPdf = new MenuItem(menuPopup, SWT.NONE);
		popupPreviewDocPdf.setText("Anteprima documento pdf");
		popupPreviewDocPdf.setImage(previewImage);
		popupPreviewDocPdf.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each selected record maps "PROGID;PROGFATT" to its XML file name. For example,
				// PROGID 15 with PROGFATT 2 gives key "15;2".
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				Map<String, String> invoicesMap = new HashMap();
				invoicesMap.clear();
				for (Object object : objs) {
					SimpleRecord record = (SimpleRecord) object;
					invoicesMap.put(record.get(PROGID).toString().concat(";").concat(record.get(PROGFATT).toString()), record.get(NOME_FILE_XML).toString());
				}
				boolean xmlNotExistError = false;
				if(!invoicesMap.isEmpty()){
					// checkXmlExist returns true when at least one file is missing. In that case
					// the job is not scheduled; an error is shown and the grid is reloaded
					// instead.
					xmlNotExistError = ReimDB.checkXmlExist(invoicesMap);
					if(!xmlNotExistError) {
						try
						{
							// The job runs asynchronously. Only a failure to create or schedule it
							// is caught here.
							new PreviewReceivedElectronicInvoicesReportPdfJob("Anteprima documento pdf...", invoicesMap , false, false, false).schedule();
						}
						catch(Exception ex)
						{
							log.error("Errore avviando il job di anteprima del documento pdf: " +ex.getMessage(),ex);
						}
					}
					else {
						MessageDialog.openError(viewer.getGrid().getShell(),getTitle(),fileNotFoundError);
						ricarica();
					}
				}
			}
		});

		final MenuItem popupCreaDocPdf = new MenuItem(menuPopup, SWT.NONE);
		popupCreaDocPdf.setText("Crea documento pdf");
		popupCreaDocPdf.setImage(reportImage);
		// Same flow as the preview item, except that it schedules the create job.
		popupCreaDocPdf.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				Map<String, String> invoicesMap = new HashMap();
				invoicesMap.clear();
				for (Object object : objs) {
					SimpleRecord record = (SimpleRecord) object;
					invoicesMap.put(record.get(PROGID).toString().concat(";").concat(record.get(PROGFATT).toString()), record.get(NOME_FILE_XML).toString());
				}
				boolean xmlNotExistError = false;
				if(!invoicesMap.isEmpty()){
					xmlNotExistError = ReimDB.checkXmlExist(invoicesMap);
					if(!xmlNotExistError) {
						try
						{
							new CreateReceivedElectronicInvoicesReportPdfJob("Creazione documento pdf...", invoicesMap , false, false, false).schedule();
						}
						catch(Exception ex)
						{
							log.error("Errore avviando il job di creazione del documento pdf: " +ex.getMessage(),ex);
						}
					}
					else {
						MessageDialog.openError(viewer.getGrid().getShell(),getTitle(),fileNotFoundError);
						ricarica();
					}
				}
			}
		});

		final MenuItem popupSelezionaFornitore = new MenuItem(menuPopup, SWT.NONE);
		popupSelezionaFornitore.setText("Assegna fornitore a partita IVA");
		popupSelezionaFornitore.setImage(modifyImage);
		// Assigns a supplier account to the selection, which must be one supplier's downloaded,
		// unbooked documents. The first record that fails any check aborts the whole action before
		// the dialog opens.
		popupSelezionaFornitore.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {

				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				List<String> invoicesMap = new ArrayList<>();
				Object[] objs = ss.toArray();
				String denominazione = null;
				String cognome = null;
				String nome = null;
				String partitaIVA = null;
				String iso = null;
				String dittaCode = null;
				
				for (Object object : objs) {
					SimpleRecord record = (SimpleRecord) object;
					
					// The supplier fields are copied from the first record only. They are non-null
					// from then on, so later records are only compared against them.
					if (denominazione == null && cognome == null && nome == null)
					{
						denominazione = record.get(DENOMCED).toString();
						cognome = record.get(COGNOCED).toString();
						nome = record.get(NOMECED).toString();
						partitaIVA = record.get(IDCODCED).toString();
						iso = record.get(IDPAECED).toString();
						dittaCode = record.get(CODICE_DITTA).toString();
					}
					
					// Checks the link to Galileo for each record; this is a database call per
					// selected record.
					if (ReimDB.ifLinkCX(record.get(PROGID).toString(), record.get(PROGFATT).toString())) {
						MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),"Attenzione! Uno dei documenti selezionati risulta già contabilizzato in Galileo");
						return;
					}
					
					// Only a blank state is accepted; surrounding spaces are trimmed before the
					// comparison.
					if (!record.get(STATO_FATTURA).toString().trim().equals("")){
						MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),"Attenzione! Uno dei documenti selezionati ha uno stato diverso da scaricato");
						return;
					}
					// Records are compared on denominazione, cognome, nome and partita IVA. The
					// ISO code and company code passed to the dialog come from the first record.
					if (!denominazione.equals(record.get(DENOMCED).toString()) ||
							!cognome.equals(record.get(COGNOCED).toString()) || 
							!nome.equals(record.get(NOMECED).toString()) || !partitaIVA.equals(record.get(IDCODCED).toString())) 
					{
						MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),	"Attenzione! Selezionare solo documenti dello stesso fornitore");
						return;
					}
					// Only PROGID is collected, not PROGFATT, even though the variable is named as
					// a map.
					invoicesMap.add(record.get(PROGID).toString());
				}
				viewer.update(objs, null);
				ReceivedElectronicInvoicesSAPSelectSupplierDialog selectSupplierDialog = new ReceivedElectronicInvoicesSAPSelectSupplierDialog(Display.getCurrent().getActiveShell(),iso, partitaIVA, denominazione, cognome, nome, invoicesMap, dittaCode);
				selectSupplierDialog.create();
				selectSupplierDialog.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Removes the accounting references from the selected invoices. Every selected record must
		// be in state "C" or "N", otherwise nothing is changed.
		final MenuItem popupEliminaEstremiContabilizzazione = new MenuItem(menuPopup, SWT.NONE);
		popupEliminaEstremiContabilizzazione.setText("Elimina estremi contabili");
		popupEliminaEstremiContabilizzazione.setImage(deleteImage);
		popupEliminaEstremiContabilizzazione.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				String additionalWhere = "";
				if (objs.length == 0)
				{
					MessageDialog.openError(viewer.getGrid().getShell(),getTitle(),	"Selezionare almeno una fattura.");
					return;
				}

				for (Object obj : objs)
				{
					SimpleRecord record = ((SimpleRecord) obj);
					if (!record.get(STATO_FATTURA).toString().equals("C") && !record.get(STATO_FATTURA).toString().equals("N"))
					{
						MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),	"Per almeno una fattura non è possibile eliminare gli estremi contabili.");
						return;
					}
					// Builds one OR clause over the selected keys. For example, records (15,1) and
					// (15,2) give "(PROGID = 15 AND PROGFATT = 1) OR (PROGID = 15 AND PROGFATT =
					// 2)".
					if (additionalWhere.isEmpty())
						additionalWhere = "(PROGID = " + record.get(PROGID).toString() + " AND PROGFATT = "+ record.get(PROGFATT).toString() + ")";
					else
						additionalWhere = additionalWhere.trim()	+ " OR (PROGID = "+ record.get(PROGID).toString()+ " AND PROGFATT = "+ record.get(PROGFATT).toString()+ ")";
				}

				// The database is touched only when the user confirms; answering no leaves the
				// data as it was.
				if (MessageDialog.openQuestion(viewer.getGrid().getShell(),getTitle(),"Procedere con la rimozione del protocollo di contabilizzazione?")== true)
				{
					ReimDB.deleteProtocol(additionalWhere);
					ricarica();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		
		final MenuItem popupConfermaNoncontabilizzare = new MenuItem(menuPopup, SWT.NONE);
		popupConfermaNoncontabilizzare.setText("Imposta 'Non contabilizzare'");
		popupConfermaNoncontabilizzare.setImage(stopImage);
		// Sets "Non contabilizzare" on the selected documents after checking every record.
		popupConfermaNoncontabilizzare.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				String additionalWhereA = "";
				String additionalWhereD = "";
				for (Object obj : objs)
				{
					SimpleRecord record = ((SimpleRecord) obj);
					// Rejected if the state is "A" or the attribute is already AN, DN or PM.
					// null.equals is never called here, because the literal is on the left.
					if("A".equals(record.get(STATO_FATTURA)) || "AN".equals(record.get(ATTRIDOC))
							|| "DN".equals(record.get(ATTRIDOC)) || "PM".equals(record.get(ATTRIDOC))) {
						MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),
								"Attenzione! Almeno per un documento non è possibile impostare l'attributo non contabilizzare.");
						return;
					}
					// Checked only when the attribute is present and is not "A": the document then
					// passes only if its invoice year is 2018 or its type is one of the listed TD
					// codes.
					if(record.get(ATTRIDOC) != null){
						if(!record.get(ATTRIDOC).toString().equals("A")){
							if (!QueryColumnTracker.iso8DateFormat.format(record.get(DATAFATT)).substring(0, 4).equals("2018")
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD16.getValue())
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD17.getValue())
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD18.getValue())
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD19.getValue())
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD20.getValue())
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD21.getValue())
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD22.getValue())
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD23.getValue())
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD27.getValue())
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD29.getValue())
									&&  !record.get(TIPODOCU).toString().equals(ReceivedElectronicInvoicesDocumentType.TD28.getValue())
									) {
								MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),
										"Attenzione! Almeno per un documento non è possibile impostare l'attributo non contabilizzare.");
								return;
							}
						}
					}
					// A non-zero protocol number means accounting references exist, so the action
					// stops here with an information dialog rather than an error dialog.
					if(record.get(NUMERO_PROTOCOLLO) != null){
						if(((BigDecimal)record.get(NUMERO_PROTOCOLLO)).compareTo(BigDecimal.ZERO) != 0) {
							MessageDialog.openInformation(viewer.getGrid().getShell(), getTitle(),
									"Attenzione! Almeno un documento ha gli estremi contabili, funzione non ammessa.");
							return;
						}
					}
					
					
					// Records whose attribute is "A" go to confirmDontKeepA; all others, including
					// a null attribute, go to confirmDontKeepD. A mixed selection runs both
					// updates.
					if(record.get(ATTRIDOC) != null && record.get(ATTRIDOC).toString().equals("A")) {
						if (additionalWhereA.isEmpty())
							additionalWhereA = "(PROGID = " + record.get(PROGID).toString() + " AND PROGFATT = "  + record.get(PROGFATT).toString() + ")";
						else
							additionalWhereA = additionalWhereA.trim()	+ " OR (PROGID = "+ record.get(PROGID).toString()+ " AND PROGFATT = "+ record.get(PROGFATT).toString()+ ")";
					} else {
						if (additionalWhereD.isEmpty())
							additionalWhereD = "(PROGID = " + record.get(PROGID).toString() + " AND PROGFATT = "  + record.get(PROGFATT).toString() + ")";
						else
							additionalWhereD = additionalWhereD.trim()	+ " OR (PROGID = "+ record.get(PROGID).toString()+ " AND PROGFATT = "+ record.get(PROGFATT).toString()+ ")";
					}
				}

				if (MessageDialog.openQuestion(viewer.getGrid().getShell(),getTitle(),"Verrà impostato 'Non contabilizzare' per i documenti selezionati, procedere?")== true)
				{
					// Empty clauses are skipped, so only the groups that have records are written,
					// followed by a single reload.
					if(StringUtils.isNotEmpty(additionalWhereA))
						ReimDB.confirmDontKeepA(additionalWhereA);
					if(StringUtils.isNotEmpty(additionalWhereD))
						ReimDB.confirmDontKeepD(additionalWhereD);
					ricarica();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});
		
		final MenuItem popupEliminazioneNoncontabilizzare = new MenuItem(menuPopup, SWT.NONE);
		popupEliminazioneNoncontabilizzare.setText("Elimina 'Non contabilizzare'");
		popupEliminazioneNoncontabilizzare.setImage(deleteImage);
		// Removes "Non contabilizzare"; only attributes AN and DN are accepted.
		popupEliminazioneNoncontabilizzare.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				String additionalWhereAN = "";
				String additionalWhereDNCC = "";
				String additionalWhereDN = "";
				for (Object obj : objs)
				{
					SimpleRecord record = ((SimpleRecord) obj);
					// A record with a null attribute passes this check but falls into none of the
					// clauses below, so no update covers it.
					if(record.get(ATTRIDOC) != null){
						if(!record.get(ATTRIDOC).toString().equals("AN") && !record.get(ATTRIDOC).toString().equals("DN")) {
							MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),
									"Attenzione! Almeno un documento non ha l'attributo non contabilizzare.");
							return;
						}
						
					}
					
					if(record.get(ATTRIDOC) != null && record.get(ATTRIDOC).toString().equals("AN")) {
						if (additionalWhereAN.isEmpty())
							additionalWhereAN = "(PROGID = " + record.get(PROGID).toString() + " AND PROGFATT = "  + record.get(PROGFATT).toString() + ")";
						else
							additionalWhereAN = additionalWhereAN.trim() + " OR (PROGID = "+ record.get(PROGID).toString()+ " AND PROGFATT = "+ record.get(PROGFATT).toString()+ ")";
					}
					else if(record.get(ATTRIDOC) != null && record.get(ATTRIDOC).toString().equals("DN")) {
						// DN records are split on the third-party flag; the cast unboxes the
						// value, so the flag must be non-null.
						if((boolean) record.get(ISSUED_FOR_THIRD_PARTIES)) {
							if (additionalWhereDNCC.isEmpty())
								additionalWhereDNCC = "(PROGID = " + record.get(PROGID).toString() + " AND PROGFATT = "  + record.get(PROGFATT).toString() + ")";
							else
								additionalWhereDNCC = additionalWhereDNCC.trim() + " OR (PROGID = "+ record.get(PROGID).toString()+ " AND PROGFATT = "+ record.get(PROGFATT).toString()+ ")";
						}
						else {
							if (additionalWhereDN.isEmpty())
								additionalWhereDN = "(PROGID = " + record.get(PROGID).toString() + " AND PROGFATT = "  + record.get(PROGFATT).toString() + ")";
							else
								additionalWhereDN = additionalWhereDN.trim() + " OR (PROGID = "+ record.get(PROGID).toString()+ " AND PROGFATT = "+ record.get(PROGFATT).toString()+ ")";
						}
					}
				}

				if (MessageDialog.openQuestion(viewer.getGrid().getShell(),getTitle(),"Verrà eliminato 'Non contabilizzare' per i documenti selezionati, procedere?")== true)
				{
					// Updates run in the order DNCC, AN, DN, and reload once at the end.
					if(StringUtils.isNotEmpty(additionalWhereDNCC))
						ReimDB.restConfirmDontKeepDCC(additionalWhereDNCC);
					if(StringUtils.isNotEmpty(additionalWhereAN))
						ReimDB.restConfirmDontKeepA(additionalWhereAN);
					if(StringUtils.isNotEmpty(additionalWhereDN))
						ReimDB.restConfirmDontKeepD(additionalWhereDN);
					ricarica();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});
		
		// Goes on the visible menu only when the document store 82 is active, the connection test
		// succeeds and the PDF document-store setting is on; otherwise it is attached to the
		// hidden menu. The toolbar repeats the same test, which calls testConnection a second
		// time.
		final MenuItem popupVerificaStatoDocumentale = new MenuItem(SettingsUtils.isDocumentale82Active() 
				&& ReceivedElectronicInvoicesUtils.testConnection()
				&& SettingsUtils.getInstance().isPdfDocumentale() ? menuPopup 
						: menuPopupHidden, SWT.NONE);
		popupVerificaStatoDocumentale.setText("Verifica stato documentale");
		popupVerificaStatoDocumentale.setImage(infoImage);
		popupVerificaStatoDocumentale.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				// menuShown disables this item when the selection is empty, so a first element
				// exists; selecting more than one record is rejected.
				Object obj = ss.toArray()[0];
				if(ss.size() > 1) {
					MessageDialog.openError(viewer.getGrid().getShell(), getTitle(),	"Selezionare una sola fattura.");
					return;
				}
				if (obj instanceof SimpleRecord)
				{
					SimpleRecord record = (SimpleRecord) obj;
					// Opened with false and the record's SDI id, whereas the toolbar version
					// passes true and no id.
					DocumentManagementVerificationDialog documentManagementVerificationDialog = new DocumentManagementVerificationDialog(Display.getCurrent().getActiveShell(),false,record.get(CODICE_SDI).toString());
					documentManagementVerificationDialog.open();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		
		final MenuItem popupVisualizzaXmlBlob = new MenuItem(menuPopup, SWT.NONE);
		popupVisualizzaXmlBlob.setText("Visualizza XML");
		popupVisualizzaXmlBlob.setImage(showPreviewImage);
		// Opens each selected document's XML with the desktop's default application. Nothing
		// happens when the AWT Desktop is not supported.
		popupVisualizzaXmlBlob.addSelectionListener(new SelectionListener() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				Map<String, String> invoicesMapXml = new HashMap();
				if(Desktop.isDesktopSupported()) {
					final Desktop desktop = Desktop.getDesktop();
					invoicesMapXml.clear();
					for (Object se : objs) {
						SimpleRecord record = (SimpleRecord) se;
						// The key is PROGID plus ";" without PROGFATT, and the map keeps growing
						// across iterations. Each check therefore covers every record seen so far;
						// the first missing file shows an error, reloads and ends the loop, and
						// files already opened stay open.
						invoicesMapXml.put(record.get(PROGID).toString().concat(";"), record.get(NOME_FILE_XML).toString());
						boolean xmlNotExistError = false;
						if(!invoicesMapXml.isEmpty()){
							xmlNotExistError = ReimDB.checkXmlExist(invoicesMapXml);
							if(xmlNotExistError) {
								MessageDialog.openError(viewer.getGrid().getShell(),getTitle(),fileNotFoundErrorXML);
								ricarica();
								break;
							}
						}

						try {
							/**
							 * show file to preview
							 */
							final File file = ReceivedElectronicInvoicesUtils.showFileXML(record.get(CODICE_SDI).toString());
							desktop.open(file);
							file.deleteOnExit();
						}
						catch(Exception x) {
							log.error("Errore in visualizzazione XML da blob FTXCI00F: " +x.getMessage());
						}
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});
		
		final MenuItem popupVisualizzaAllegati = new MenuItem(menuPopup, SWT.NONE);
		popupVisualizzaAllegati.setText("Allegati");
		popupVisualizzaAllegati.setImage(attachmentImage);
		popupVisualizzaAllegati.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();

				// Only the first selected record's attachments are shown.
				SimpleRecord record = (SimpleRecord) objs[0];
				ReceivedElectronicInvoicesManagementAttachmentsDialog managementAttachmentsDialog = new ReceivedElectronicInvoicesManagementAttachmentsDialog(Display.getCurrent().getActiveShell(),record.get(PROGID).toString(), record.get(PROGFATT).toString());
				managementAttachmentsDialog.create();
				managementAttachmentsDialog.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

		// Enabling is decided from the first selected record only, even when several are selected.
		// The action handlers then check every record themselves.
		menuPopup.addMenuListener(new MenuListener() {

			@Override
			public void menuShown(MenuEvent event) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				// With nothing selected, every item is disabled, so no handler runs on an empty
				// selection.
				if (objs.length == 0) {
					popupSelezionaFornitore.setEnabled(false);
					popupEliminaEstremiContabilizzazione.setEnabled(false);
					popupPreviewDocPdf.setEnabled(false);
					popupCreaDocPdf.setEnabled(false);
					popupVisualizzaAllegati.setEnabled(false);
					popupVisualizzaXmlBlob.setEnabled(false);
					popupConfermaNoncontabilizzare.setEnabled(false);
					popupEliminazioneNoncontabilizzare.setEnabled(false);
					popupVerificaStatoDocumentale.setEnabled(false);
				}
				else {
					SimpleRecord record = ((SimpleRecord) objs[0]);					
					
					popupVisualizzaXmlBlob.setEnabled(true);
					
					// Assign-supplier needs: state not "A", DOWNLOAD "S", protocol null or zero,
					// and a non-empty partita IVA. It is then disabled again when ifLinkCX finds a
					// link, which costs one database query each time the menu opens.
					if ((!record.get(STATO_FATTURA).toString().equals("A"))
							&& (record.get(DOWNLOAD).equals("S") && ((BigDecimal) (record.get(NUMERO_PROTOCOLLO) != null 
									? record.get(NUMERO_PROTOCOLLO) : BigDecimal.ZERO)).compareTo(BigDecimal.ZERO) == 0 
									&& !"".equals((record.get(IDCODCED) != null) ? record.get(IDCODCED) : ""))
							) {
						popupSelezionaFornitore.setEnabled(true);
						if(ReimDB.ifLinkCX(record.get(PROGID).toString(), record.get(PROGFATT).toString())) {
							popupSelezionaFornitore.setEnabled(false);
						}
					}
					else{
						popupSelezionaFornitore.setEnabled(false);
					}
					// Enabled only for a non-zero protocol in state C or N. For example, protocol
					// 120 in state C enables it; a null protocol counts as zero and disables it.
					if (!(((BigDecimal) (record.get(NUMERO_PROTOCOLLO) != null 
							? record.get(NUMERO_PROTOCOLLO) : BigDecimal.ZERO)).compareTo(BigDecimal.ZERO) == 0) && (record.get(STATO_FATTURA).toString().equals("C") || record.get(STATO_FATTURA).toString().equals("N"))) {
						popupEliminaEstremiContabilizzazione.setEnabled(true);
					} else {
						popupEliminaEstremiContabilizzazione.setEnabled(false);
					}
					
					
					// Because && binds tighter than ||, the last group reads as: attribute "A", OR
					// (year 2018 AND attribute empty or CC). Both cases also require a state other
					// than "A" and a zero or null protocol.
					if(!record.get(STATO_FATTURA).toString().equals("A")
							&&(((BigDecimal)(record.get(NUMERO_PROTOCOLLO) != null 
									? record.get(NUMERO_PROTOCOLLO) : BigDecimal.ZERO)).compareTo(BigDecimal.ZERO) == 0)
							&&( ("A".equals((record.get(ATTRIDOC) != null) ? record.get(ATTRIDOC).toString() : "")) 
									|| ("2018".equals(
											record.get(DATAFATT) != null 
											? QueryColumnTracker.iso8DateFormat.format(record.get(DATAFATT)).substring(0, 4) : "" ))
											 && (("".equals((record.get(ATTRIDOC) != null) ? record.get(ATTRIDOC).toString() : "")) 
													 || ("CC".equals(record.get(ATTRIDOC) != null ? record.get(ATTRIDOC).toString() : ""))))
											 )
					{
						popupConfermaNoncontabilizzare.setEnabled(true);
					}
					else {
						// Fallback path: state not "A", protocol zero, attribute not AN, DN or PM,
						// and one of the listed TD types. For example, a TD17 with an empty
						// attribute and a year other than 2018 is enabled here.
						String documentType = (record.get(TIPODOCU) != null) ? record.get(TIPODOCU).toString().trim() : ""; 
						if(!record.get(STATO_FATTURA).toString().equals("A")
								&& (((BigDecimal) (record.get(NUMERO_PROTOCOLLO) != null 
										? record.get(NUMERO_PROTOCOLLO) : BigDecimal.ZERO)).compareTo(BigDecimal.ZERO) == 0)
								&& !"AN".equals((record.get(ATTRIDOC) != null) ? record.get(ATTRIDOC).toString() : "")
								&& !"DN".equals((record.get(ATTRIDOC) != null) ? record.get(ATTRIDOC).toString() : "")
								&& !"PM".equals((record.get(ATTRIDOC) != null) ? record.get(ATTRIDOC).toString() : "")
								&& (documentType.equals(ReceivedElectronicInvoicesDocumentType.TD16.getValue())
										|| documentType.equals(ReceivedElectronicInvoicesDocumentType.TD17.getValue())
										|| documentType.equals(ReceivedElectronicInvoicesDocumentType.TD18.getValue())
										|| documentType.equals(ReceivedElectronicInvoicesDocumentType.TD19.getValue())
										|| documentType.equals(ReceivedElectronicInvoicesDocumentType.TD20.getValue())
										|| documentType.equals(ReceivedElectronicInvoicesDocumentType.TD21.getValue())
										|| documentType.equals(ReceivedElectronicInvoicesDocumentType.TD22.getValue())
										|| documentType.equals(ReceivedElectronicInvoicesDocumentType.TD23.getValue())
										|| documentType.equals(ReceivedElectronicInvoicesDocumentType.TD27.getValue())
										|| documentType.equals(ReceivedElectronicInvoicesDocumentType.TD29.getValue())
										|| documentType.equals(ReceivedElectronicInvoicesDocumentType.TD28.getValue())
										))
						{
							popupConfermaNoncontabilizzare.setEnabled(true);
						}
						else{
							popupConfermaNoncontabilizzare.setEnabled(false);
						}
					}
					
					// Removal is offered only for AN or DN documents whose state is neither "A"
					// nor "F".
					if(!record.get(STATO_FATTURA).toString().equals("A") 
							&& record.get(ATTRIDOC) != null
							&& !record.get(STATO_FATTURA).toString().equals("F") && 
							(record.get(ATTRIDOC).toString().equals("AN") || record.get(ATTRIDOC).toString().equals("DN")))
					{
						popupEliminazioneNoncontabilizzare.setEnabled(true);
					}
					else{
						popupEliminazioneNoncontabilizzare.setEnabled(false);
					}
					
					// The cast unboxes the calculated flag, so it must be non-null for every real
					// record.
					if ((boolean) record.get(PRESENZA_ALLEGATI))
						popupVisualizzaAllegati.setEnabled(true);
					else
						popupVisualizzaAllegati.setEnabled(false);

					if (!record.get(STATO_FATTURA).toString().equals("A")) {
						popupPreviewDocPdf.setEnabled(true);
						popupCreaDocPdf.setEnabled(true);
					} else {
						popupPreviewDocPdf.setEnabled(false);
						popupCreaDocPdf.setEnabled(false);
					}
					
					// The formatted registration date is turned into a BigDecimal and compared
					// numerically with the activation setting. Verification is enabled only when
					// that date is on or after the setting, with download "S", a state other than
					// "A" and a non-zero protocol.
					String regDateFormat = record.get(DATA_REGISTRAZIONE) != null 
							? QueryColumnTracker.iso8DateFormat.format(record.get(DATA_REGISTRAZIONE)) : "";
					if(record.get(DOWNLOAD).equals("S") 
							&& !record.get(STATO_FATTURA).equals("A") 
							&& (((BigDecimal)(record.get(NUMERO_PROTOCOLLO) != null 
							? record.get(NUMERO_PROTOCOLLO) : BigDecimal.ZERO)).compareTo(BigDecimal.ZERO) != 0) 
							&& StringUtils.isNotEmpty(regDateFormat) 
							&& new BigDecimal(regDateFormat).compareTo(SettingsUtils.getActivationPdfDateFatElePass()) >= 0)
						popupVerificaStatoDocumentale.setEnabled(true);
					else 
						popupVerificaStatoDocumentale.setEnabled(false);
					
					// The label switches to "Modifica fornitore" once a supplier account is set.
					if ("".equals(record.get(CONTO) != null
								? record.get(CONTO) : "")) {
						popupSelezionaFornitore.setText("Assegna fornitore a partita IVA");
					}
					else {
						popupSelezionaFornitore.setText("Modifica fornitore");
					}
				}

			}

			@Override
			public void menuHidden(MenuEvent e) {
			}
		});

		// Each full field name added here becomes a key that the provider and the label providers
		// look up by name. INT_CONTO and DENOMCED share the header "Denominazione".
		metadata = new Metadata();
		gw = new GridWrapper(viewer, metadata);

		metadata.add(new ColumnMetadata("Codice ditta",CODICE_DITTA, DataType.STRING, false, true, null, false, false, 100));
		metadata.add(new ColumnMetadata("Descrizione codice ditta",DESC_CODICE_DITTA, DataType.STRING, false, true, null, false, false, 200));
		metadata.add(new ColumnMetadata("Id",PROGID, DataType.DECIMAL, true, true, null, false, false, 70));
		metadata.add(new ColumnMetadata("Id SDI",CODICE_SDI, DataType.STRING, true, true, null, false, false, 95));
		metadata.add(new ColumnMetadata("Stato documento",STATO_FATTURA, DataType.STRING,true, true, null, false, false, 160));
		metadata.add(new ColumnMetadata("Attributo\rdocumento", ATTRIDOC, DataType.STRING, false, true, null, false, false, 200));
		metadata.add(new ColumnMetadata("Tags documento",TAGSDOC, DataType.STRING, false, true, null, false, false, 200));
		metadata.add(new ColumnMetadata("PDF generato",PDF, DataType.STRING,true, true, null, false, true, 130));
		metadata.add(new ColumnMetadata("Errori FTXCI00F",ERRORI_I, DataType.STRING,true, true, null, false, true, 130));
		metadata.add(new ColumnMetadata("Errori FTXCF00F", ERRORI_F,DataType.STRING,true, true, null, false, true, 130));
		metadata.add(new ColumnMetadata("Denominazione", INT_CONTO,DataType.STRING,true, true, null, false, false, 200));
		metadata.add(new ColumnMetadata("Denominazione", DENOMCED,DataType.STRING,false, true, null, false, true, 150));
		metadata.add(new ColumnMetadata("Nome",NOMECED, DataType.STRING,false, true, null, false, true,150));
		metadata.add(new ColumnMetadata("Cognome",COGNOCED, DataType.STRING,false, true, null, false, true,150));
		metadata.add(new ColumnMetadata("Fornitore", CONTO,DataType.STRING,true, true, null, false, false, 90));
		metadata.add(new ColumnMetadata("Ragione sociale fornitore",DESCRIZIONE_CONTO, DataType.STRING, true, true, null, false, false, 200));
		metadata.add(new ColumnMetadata("Richiesta\rcodifica",RICH_CODI_FORN, DataType.BOOL, false, true, Boolean.FALSE, false, false, 90));
		metadata.add(new ColumnMetadata("Codice\rISO",IDPAECED, DataType.STRING,true, true, null, false, false, 80));
		metadata.add(new ColumnMetadata("Partita\rIVA",IDCODCED, DataType.STRING,true, true, null, false, false, 100));
		metadata.add(new ColumnMetadata("Codice\rfiscale",CODFICED, DataType.STRING,true, true, null, false, false, 100));
		metadata.add(new ColumnMetadata("Data ricezione",DATARICE, DataType.DATE,true,true, null, false, false, 120));
		metadata.add(new ColumnMetadata("Reverse\rcharge", REVERSE_CHARGE, DataType.BOOL, false, true, Boolean.FALSE, false, false, 60));
		metadata.add(new ColumnMetadata("Tipo\rdocumento",TIPODOCU, DataType.STRING, true, true, null, false, false, 130));
		metadata.add(new ColumnMetadata("Data\rdocumento",DATAFATT, DataType.DATE,true, true, null, false, false, 120));
		metadata.add(new ColumnMetadata("Numero\rdocumento",NUMEFATT, DataType.STRING,true, true, null, false, false, 140));
		metadata.add(new ColumnMetadata("Totale\rdocumento",IMPOTOT, DataType.DECIMAL,true, true, null, false, false, 120));
		metadata.add(new ColumnMetadata("Presenza\rallegati", PRESENZA_ALLEGATI, DataType.BOOL, false, true, Boolean.FALSE, false, false, 80));
		metadata.add(new ColumnMetadata("Allegato protetto", ALL_PROTETTO, DataType.BOOL, false, true, Boolean.FALSE, false, false, 130));
		metadata.add(new ColumnMetadata("Numero\rprotocollo",NUMERO_PROTOCOLLO, DataType.DECIMAL,true, true, null, false, false, 125));
		metadata.add(new ColumnMetadata("Data\rregistrazione",DATA_REGISTRAZIONE, DataType.DATE,true, true, null, false, false, 130));
		metadata.add(new ColumnMetadata("Anno\roperazione",ANNO_OPERAZIONE, DataType.STRING, true, true, null, false, false, 130));
		metadata.add(new ColumnMetadata("Posizione documento\rnel file ricevuto", PROGFATT, DataType.DECIMAL, true, true, null, false, false, 160));
		metadata.add(new ColumnMetadata("File ricevuto", NOME_FILE_XML,DataType.STRING, true, true, null, false, false, 230));
		metadata.add(new ColumnMetadata("Numero\rdocumento numerico", NUMFATTNUM,DataType.STRING, true, true, null, false, true, 140));
		metadata.add(new ColumnMetadata("Download completo",DOWNLOAD, DataType.STRING, true, true, null, false, true, 85));
		metadata.add(new ColumnMetadata("Non memorizzare conto fornitore\rper partita IVA",CONTOXPIVA, DataType.STRING, false, true, null, false, true, 200));
		metadata.add(new ColumnMetadata("Autofattura", SELF_INVOICE, DataType.BOOL, false, true, Boolean.FALSE, false, true, 80));
		metadata.add(new ColumnMetadata("Emesso per conto terzi", ISSUED_FOR_THIRD_PARTIES, DataType.BOOL, false, true, Boolean.FALSE, false, true, 80));

		// The provider receives elementSelect, so rows marked with the space bar are visible to
		// it.
		provider = new ReceivedElectronicInvoicesManagementSAPContentProvider(metadata, elementSelect);
		// Boolean columns get the checkbox renderer; the other four get ACellLabelProvider for
		// custom text, colours and icons.
		setLabelProvider(metadata, gw, PROGID, false);
		setLabelProvider(metadata, gw, STATO_FATTURA, false);
		setLabelProvider(metadata, gw, PRESENZA_ALLEGATI, true);
		setLabelProvider(metadata, gw, ALL_PROTETTO, true);
		setLabelProvider(metadata, gw, TIPODOCU, false);
		setLabelProvider(metadata, gw, ATTRIDOC, false);
		setLabelProvider(metadata, gw, RICH_CODI_FORN, true);
		setLabelProvider(metadata, gw, REVERSE_CHARGE, true);

		// setValue only redraws the row and writes nothing, so clicking a check cell leaves the
		// record as it was and the checkbox is redrawn from the record.
		gw.setEditor(PRESENZA_ALLEGATI, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		gw.setEditor(ALL_PROTETTO, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		gw.setEditor(RICH_CODI_FORN, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});
		
		gw.setEditor(REVERSE_CHARGE, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		// Ctrl-click ticks every visible checkbox; Shift-click leaves only the clicked one ticked;
		// a plain click keeps the checkbox's own toggle. Nothing is filtered until the apply
		// button is pressed.
		final SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				CCheckBox chx = ((CCheckBox) e.widget);

				if ((e.stateMask & SWT.CTRL) != 0)
				{
					selectAllCheck();
				}
				else if ((e.stateMask & SWT.SHIFT) != 0){
					deselectAllCheck();
					chx.setSelection(true);			
				}
			}
		};

		checks = new CCheckBox[3];
		for (int i = 0; i < 3; i++)
		{
			
			// Widgets chxState1..3 and lblState1..3 must exist in the layout. Index i maps to
			// orderedValues[i].
			final CCheckBox chx = (CCheckBox) XWT.findElementByName(ww,"chxState"+ (i + 1));
			chx.addSelectionListener(stateSelectionAdapter);
			chx.setToolTipText(CHECK_TOOLTIP);
			checks[i] = chx;
			Label lbl=(Label)XWT.findElementByName(ww,"lblState"+ (i + 1));
			lbl.setToolTipText(CHECK_TOOLTIP);
			lbl.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseDown(MouseEvent e) {
					if ((e.stateMask & SWT.CTRL) != 0)
					{
						selectAllCheck();
					}else if ((e.stateMask & SWT.SHIFT) != 0){
						deselectAllCheck();
						chx.setSelection(true);			
					}else{
						// A plain click on the label toggles its checkbox, so the label behaves as
						// part of the checkbox.
						chx.setSelection(!chx.getSelection());
					}
				}
			});
		}

		viewer.setContentProvider(provider);

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == ' ')
				{
					IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
					// The direction comes from the first selected row: if it is unmarked, all
					// selected rows get marked, otherwise all get unmarked. For example, unmarked
					// first plus marked second gives both marked.
					boolean check = !elementSelect.contains(ss.getFirstElement());

					Object[] objs = ss.toArray();
					for (Object o : objs)
					{
						if (check == true)
							elementSelect.add((SimpleRecord) o);
						else
							elementSelect.remove(o);

					}

					viewer.update(objs, null);
				}
			}
		});

		// Toolbar order: notifier, preview, create, optional document verification, optional test,
		// preference filter, refresh.
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		NotifierManager.addNotifyAction(getViewSite());

		tbm.add(new Separator());
		previewPdfAction = new PreviewPdfAction();
		tbm.add(previewPdfAction);
		
		tbm.add(new Separator());
		createPdfAction = new CreatePdfAction();
		tbm.add(createPdfAction);
		tbm.add(new Separator());
		
		if(SettingsUtils.isDocumentale82Active() 
				&& ReceivedElectronicInvoicesUtils.testConnection()
				&& SettingsUtils.getInstance().isPdfDocumentale()) {
			documentManagementVerificationAction = new DocumentManagementVerificationAction();
			tbm.add(documentManagementVerificationAction);
			tbm.add(new Separator());
		}
		else if(SettingsUtils.getInstance().isPdfDocumentale() && !ReceivedElectronicInvoicesUtils.testConnection()) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(),getTitle(), Messages.impostazionidocumentalepassivoerrate);
		}

		// The automatic PDF test action exists only when WhereAmI.isCsvRunning is true.
		if (WhereAmI.isCsvRunning())
		{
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
		
		gw.apply("R");
		
		// Trackers are opened before the first reload so that it loads through them.
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
			
		// Initial load, then the first row is selected.
		gw.reload();
		viewer.getGrid().setSelection(0);
		refreshActionState();
		
		viewer.getGrid().addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});		
		
		// An SQLException here is only logged, and the view still opens.
		try {
			boolean isArchivingWip = ArchivingInvoicesUtils.checkArchivingWip(SqlLibrary.getInstance().getLibrary("FTPSET55F"),"DTARICFPE");
			if(isArchivingWip) {
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(),getTitle(), Messages.msgarchiviazioneincorso);
			}
		}
		catch(SQLException ex) {
			log.error("Errore in verifica archivizione in corso " +ex.getMessage());
		}
		
		// Any row in the CXTRA file produces this notice; see getErrorCXTRA.
		if(getErrorCXTRA()) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(),getTitle(), "Attenzione! Sono presenti errori di comunicazione con Contabilizzazione fatturazione elettronica.");
		}

		applyFilterButton = (Button) XWT.findElementByName(ww,"applyFilterButton");
		// The flag is passed straight to setEnabled, so true enables the button.
		setFilterApplied(true);
		applyFilterButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				filterApply(metadata, elementSelect);
				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		
		// The preference exclusion filter is applied at startup only when a filter column is
		// configured.
		if(!SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter().equals(""))
			applyPrefPageFilter();
		
	}

	/**
	 * Invisible checkboxes are left untouched. A checkbox carrying CHK_POS data also copies its
	 * state to checks at that index.
	 */
	protected void selectAllCheck() {
		for (CCheckBox check : checks) {
			if (check.getVisible()) {
				check.setSelection(true);
				
				Integer pos = (Integer) check.getData("CHK_POS");
				if(pos != null) checks[pos.intValue()].setSelection(check.getSelection());					
			}
		}
	}

	protected void deselectAllCheck() {		
		for (CCheckBox check : checks) {
			if (check.getVisible()) {
				check.setSelection(false);
				
				Integer pos = (Integer) check.getData("CHK_POS");
				if(pos != null) checks[pos.intValue()].setSelection(check.getSelection());					
			}
		}
	}

	private void setFilterApplied(boolean applicato) {
		applyFilterButton.setEnabled(applicato);
	}

	/**
	 * If the user declines the reload prompt, recalcStateFilter returns false and nothing else
	 * happens. Otherwise the provider is set again, trackers are applied and the grid scrolls to
	 * the top.
	 */
	protected void filterApply(Metadata m, final HashSet<SimpleRecord> elementSelect)
	{

		if (!recalcStateFilter())
			return;
		viewer.setContentProvider(provider);
		GridWrapper.get(viewer).getTrackerManager().applyTrackers();
		setFilterApplied(true);
		viewer.getGrid().setTopIndex(0);
		
	}

	/**
	 * Builds the STATO_FATTURA filter from the ticked boxes: all ticked or none ticked removes it,
	 * one uses EqualTo and two use InSet. For example, boxes 2 and 3 give InSet ["A","C"]. When
	 * the provider is dirty, the user must confirm, or the method returns false with the filters
	 * unchanged.
	 */
	boolean recalcStateFilter() {
		ArrayList<String> strs = new ArrayList<String>();
		for (int i = 0; i < checks.length; i++) {
			if (checks[i].getSelection()) {
				strs.add(orderedValues[i]);
			}
		}

		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)
		{
			if (strs.size() == checks.length || strs.size() == 0) {
				provider.removeFilter(STATO_FATTURA);
			} else if (strs.size() == 1) {
				provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO_FATTURA, FilterOperator.EqualTo, strs.toArray()));
			} else {
				provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO_FATTURA, FilterOperator.InSet, strs.toArray()));
			}

			BusyIndicator.showWhile(viewer.getGrid().getDisplay(),
					new Runnable() {
						@Override
						public void run() {
							// Marks are cleared before the reload so that rows removed by the new
							// filter do not stay marked.
							elementSelect.clear();
							ricarica(viewer);
						}
					});
			return true;
		}
		return false;
	}

	/**
	 * Index and column metadata are looked up by full field name, so the column must already be in
	 * meta.
	 */
	private void setLabelProvider(Metadata meta, GridWrapper gw,String fullfieldName, boolean check) {
		gw.setLabelProvider(
				fullfieldName,
				check ? new GridCellCheckProvider(
						meta.getMetadataIndex(fullfieldName), provider,
						meta.getMetadata(fullfieldName)) : new ACellLabelProvider(
								meta.getMetadataIndex(fullfieldName), provider,
								meta.getMetadata(fullfieldName), "R"));
	}

	/**
	 * Draws the checkbox of the four boolean columns from the record's value; each value is
	 * unboxed, so it must be non-null.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {
		public GridCellCheckProvider(int position, GenericsContentProvider provider,ColumnMetadata metadata) {
			super(position, provider, metadata, "R");
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Rows the provider reports as fake are left undrawn.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;

				SimpleRecord elem = (SimpleRecord) cell.getElement();
				if (metadata.getFullFieldName().equals(PRESENZA_ALLEGATI))
				{
					((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(),
							(boolean) elem.get(PRESENZA_ALLEGATI));
				}
				if (metadata.getFullFieldName().equals(ALL_PROTETTO))
				{
					((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(),
							(boolean) elem.get(ALL_PROTETTO));
				}
				if (metadata.getFullFieldName().equals(RICH_CODI_FORN))
				{
					((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(),
							(boolean) elem.get(RICH_CODI_FORN));
				}
				if (metadata.getFullFieldName().equals(REVERSE_CHARGE))
				{
					((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(),
							(boolean) elem.get(REVERSE_CHARGE));
				}
			}
		}

		/**
		 * Check cells always show an empty tooltip.
		 */
		public String getToolTipText(Object element) {
			return "";
		}

	}

	@Override
	public void setFocus()
	{
		viewer.getGrid().setFocus();
	}

	/**
	 * Reloads when the provider is clean or the user confirms. Tracker refresh and action state
	 * run even when the user declines, and an open ReceivedElectronicInvoicesCheckList view is
	 * reloaded too. The no-argument ricarica does everything only after confirmation, and it
	 * targets the SAP check list instead.
	 */
	public void ricarica(GridTableViewer viewer)
	{
		if (!provider.isDirty()) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		} else if (UIUtils.showReloadMessageBox(viewer.getGrid()
				.getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
		refreshActionState();
		view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesCheckList");
		if(view != null){
			ReceivedElectronicInvoicesCheckListView checkListView = (ReceivedElectronicInvoicesCheckListView) view;
			checkListView.ricarica();
		}	
	}

	/**
	 * RefreshAction.isEnabled always returns true, so this always leaves refresh enabled.
	 */
	public void refreshActionState()
	{
		refreshAction.setEnabled(refreshAction.isEnabled());	
	}

	/**
	 * Opens the PDF parameters dialog with true; the grid reloads only when the dialog ends with
	 * OK.
	 */
	class PreviewPdfAction extends Action {
		public PreviewPdfAction()
		{
			setId("previewPdf");
			setImageDescriptor(Images.getDescriptor("icons/showPreview.gif"));
			setToolTipText(Messages.anteprimadocumentopdfcumulativo);
		}

		@Override
		public void run()
		{
			PdfDocumentParametersDialog pdfDocumentParametersDialog = new PdfDocumentParametersDialog (viewer.getControl().getShell(), true);
			int ok = pdfDocumentParametersDialog.open();
			// Cancelling does not reload.
			if(ok == Window.OK){
				ReceivedElectronicInvoicesManagementSAPView.this.ricarica(viewer);
			}
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Same as PreviewPdfAction but passes false to the dialog.
	 */
	class CreatePdfAction extends Action {
		public CreatePdfAction()
		{
			setId("createPdf");
			setImageDescriptor(Images.getDescriptor("icons/13694.e_print_topic.gif"));
			setToolTipText(Messages.creazionedocumentopdfcumulativo);
		}

		@Override
		public void run()
		{
			PdfDocumentParametersDialog pdfDocumentParametersDialog = new PdfDocumentParametersDialog (viewer.getControl().getShell(), false);
			int ok = pdfDocumentParametersDialog.open();
			if(ok == Window.OK){
				ReceivedElectronicInvoicesManagementSAPView.this.ricarica(viewer);
			}
		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}
	}
	
	/**
	 * Opens the verification dialog with true and no SDI id, unlike the popup item.
	 */
	class DocumentManagementVerificationAction extends Action {
		public DocumentManagementVerificationAction()
		{
			setId("documentManagementVerification");
			setImageDescriptor(Images.getDescriptor("icons/infoIconGrey.png"));
			setToolTipText(Messages.verificastatodocumentale);
		}

		@Override
		public void run()
		{
			DocumentManagementVerificationDialog documentManagementVerificationDialog = new DocumentManagementVerificationDialog(viewer.getControl().getShell(), true);
			documentManagementVerificationDialog.open();

		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}
	}

	/**
	 * Schedules the automatic test job; the action is added only under the condition checked in
	 * createPartControl.
	 */
	class CreatePdfTestAction extends Action {
		public CreatePdfTestAction()
		{
			setId("createPdfTest");
			setImageDescriptor(Images.getDescriptor("icons/11020.annotate.gif"));
			setToolTipText("Pdf test automatico U:\\Analisi\\Fiscality\\Contabilizzazione fatture elettroniche di acquisto\\XML test automatico");
		}

		@Override
		public void run()
		{
			new TestCreateReceivedElectronicInvoicesReportPdfJob().schedule();
		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}
	}

	/**
	 * Reloads through ricarica(viewer), so a dirty provider prompts first.
	 */
	class RefreshAction extends Action
	{
		public RefreshAction()
		{
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText(Messages.ricarica);
		}

		@Override
		public void run()
		{
			ricarica(viewer);
		}

		@Override
		public boolean isEnabled()
		{
			return true;
		}
	}
	
	/**
	 * The tooltip names the configured column and the excluded values, and is built only when a
	 * column is set. isEnabled reads the setting again on each call.
	 */
	class FilterPrefPageApplyAction extends Action
	{
		public FilterPrefPageApplyAction()
		{
			setId("refreshFilter");
			setImageDescriptor(Images.getDescriptor("icons/filter.png"));
			if(!SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter().equals("")){
				setToolTipText("Applica il filtro Esclusione impostato nelle preferenze. \n" 
				+ ReceivedElectronicInvoicesFilter.fromValue(SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter()).getName()
				+ " diverso da " 
				+ SettingsUtils.getInstance().getReceivedElectronicInvoicesValuesFilter().trim());
			}
		}

		@Override
		public void run()
		{
			applyPrefPageFilter();
		}

		@Override
		public boolean isEnabled()
		{
			if(!SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter().equals(""))
				return true;
			else 
				return false;
		}
	}
	
	@Override
	public void dispose()
	{
		// Unregisters before super.dispose, so no event reaches a disposed view.
		EventManager.removeObserver(this);
		super.dispose();
	}

	public GridTableViewer getViewer()
	{
		return viewer;
	}

	/**
	 * Lets the superclass draw the default text first, then overrides text, colour, icon or
	 * tooltip for the state, type, id and attribute columns.
	 */
	public class ACellLabelProvider extends GridCellLabelProvider {

		public ACellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
			super(position, provider, metadata, appl);
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		@Override
		public void update(ViewerCell cell)
		{
			super.update(cell);
			Object value = cell.getElement();
			
			if(value instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;

				final SimpleRecord record = (SimpleRecord) cell.getElement();
				if (metadata.getFullFieldName().equals(STATO_FATTURA)) {
					((GridItem) cell.getItem()).setToolTipText(record.getMetadata().getMetadataIndex(STATO_FATTURA),"");
					String state = ((SimpleRecord) cell.getElement()).get(STATO_FATTURA) != null 
							? ((String) ((SimpleRecord) cell.getElement())
									.get(STATO_FATTURA)) : null;
					String attrDoc = (String) record.get(ATTRIDOC);
					if(state != null) {
						// "A" shows the errors from both error columns, "C" none, "N" those of
						// ERRORI_F. "F" shows manual protocolling when the attribute is PM,
						// otherwise "Trasferita".
						if (state.equals("A")) {
							cell.setText("Anomalia");
							cell.setBackground(Colors.get("FF0000"));
							cell.setImage(emptyImage);
							((GridItem) cell.getItem()).setToolTipText(record.getMetadata().getMetadataIndex(STATO_FATTURA),erroriFtxci00f(record).concat(erroriFtxcf00f(record)));
						} else if (state.equals("C")) {
							cell.setText("Contabilizzata");
							cell.setBackground(Colors.get("FF7F00"));
							cell.setImage(emptyImage);
							((GridItem) cell.getItem()).setToolTipText(record.getMetadata().getMetadataIndex(STATO_FATTURA),"");
						} else if (state.equals("N")) {
							cell.setText("Non trasferibile");
							cell.setBackground(Colors.get("FFFF00"));
							cell.setImage(emptyImage);
							((GridItem) cell.getItem()).setToolTipText(record.getMetadata().getMetadataIndex(STATO_FATTURA),erroriFtxcf00f(record));
						} else if (state.equals("F")) {
							cell.setBackground(Colors.get("32CD32"));
							if("PM".equals((attrDoc != null) ? attrDoc : "")) {
								cell.setText("Protocollazione manuale");
								cell.setImage(xcImageByUser);
								((GridItem) cell.getItem()).setToolTipText(record.getMetadata().getMetadataIndex(STATO_FATTURA),"Protocollare manualmente in Discovery XChange");
							}
							else {
								cell.setText("Trasferita");
								cell.setImage(xcImage);
							}
						} else {
							cell.setText("");
							cell.setBackground(null);
							// Only an ERRORI_F value exactly equal to "M106;" gets the warning
							// icon; that code together with others gets the empty image.
							if(record.get(ERRORI_F) != null && record.get(ERRORI_F).toString().equals("M106;")) {
								cell.setImage(warningImage);
								((GridItem) cell.getItem()).setToolTipText(record.getMetadata().getMetadataIndex(STATO_FATTURA),erroriFtxcf00f(record));
							}
							else {
								cell.setImage(emptyImage);
								((GridItem) cell.getItem()).setToolTipText(record.getMetadata().getMetadataIndex(STATO_FATTURA),"");
							}
						}
					}
					else {
						// A null state is shown as an anomaly with the ERRORI_I errors only.
						cell.setText("Anomalia");
						cell.setBackground(Colors.get("FF0000"));
						cell.setImage(emptyImage);
						((GridItem) cell.getItem()).setToolTipText(record.getMetadata().getMetadataIndex(STATO_FATTURA),erroriFtxci00f(record));
					}
				}
				if (metadata.getFullFieldName().equals(TIPODOCU)) {
					if (((SimpleRecord) cell.getElement()).get(TIPODOCU) != null) {
						String type = ((SimpleRecord) cell.getElement()).get(TIPODOCU).toString().trim();
							// valueOf matches the enum constant name, not getValue, so the stored
							// code must equal a constant name such as TD16, or an
							// IllegalArgumentException is thrown.
							cell.setText(ReceivedElectronicInvoicesDocumentType.valueOf(type).getDescription());
					}
					else {
						cell.setText("");
					}

				}
				// The id cell carries the PDF icon when PDF is "S".
				if (metadata.getFullFieldName().equals(PROGID)) {
					if (record.get(PDF) != null) {
						if (record.get(PDF).toString().equals("S"))
							cell.setImage(pdfImage);
						else
							cell.setImage(emptyImage);
					} else {
						cell.setImage(emptyImage);
					}
				}

				if (metadata.getFullFieldName().equals(ATTRIDOC)) {

					if (((SimpleRecord) cell.getElement()).get(ATTRIDOC) != null) {
						String type = ((SimpleRecord) cell.getElement()).get(ATTRIDOC).toString().trim();
						// Compared with each type's getValue; an unknown code shows empty text.
						if (type.equals(ElectronicInvoiceSAPType.A.getValue())) {
							cell.setText(ElectronicInvoiceSAPType.A.getDescription());
						}
						else if (type.equals(ElectronicInvoiceSAPType.CC.getValue())) {
							cell.setText(ElectronicInvoiceSAPType.CC.getDescription());
						} 
						else if (type.equals(ElectronicInvoiceSAPType.AN.getValue())) {
							cell.setText(ElectronicInvoiceSAPType.AN.getDescription());
						} 
						else if (type.equals(ElectronicInvoiceSAPType.DN.getValue())) {
							cell.setText(ElectronicInvoiceSAPType.DN.getDescription());
						} 
						else if (type.equals(ElectronicInvoiceSAPType.PM.getValue())) {
							cell.setText(ElectronicInvoiceSAPType.PM.getDescription());
						} 
						else {
							cell.setText("");
						}
					}
					else {
						cell.setText("");
					}

				}
			}
			
		}
	}

	/**
	 * Splits ERRORI_I on ";", translates each code through Message.getMessage and joins the
	 * results with "\r". The value must be a non-null String. For example, "M106;" splits to
	 * ["M106"], because split drops trailing empty strings.
	 */
	public String erroriFtxci00f(SimpleRecord record) {
		String errori = "";
		String[] messaggi = ((String) record.get(ERRORI_I)).split(";");

		for (int i = 0; i < messaggi.length; i++) {
			if (i == 0) {
				errori = Message.getMessage(messaggi[i]);
			} else {
				// The text built so far is trimmed before each append, which removes trailing
				// whitespace from the earlier messages.
				errori = errori.trim() + "\r" + Message.getMessage(messaggi[i]);
			}
		}
		return errori;
	}
	
	/**
	 * Same as erroriFtxci00f for ERRORI_F, but a null value yields "".
	 */
	public String erroriFtxcf00f(SimpleRecord record) {
		if (record.get(ERRORI_F) == null) {
			return "";
		}
		String errori = "";
		String[] messaggi = ((String) record.get(ERRORI_F)).split(";");

		for (int i = 0; i < messaggi.length; i++) {
			if (i == 0) {
				errori = Message.getMessage(messaggi[i]);
			} else {
				errori = errori.trim() + "\r" + Message.getMessage(messaggi[i]);
			}
		}
		return errori;
	}

	/**
	 * Reload, selection, action state and the SAP check-list reload all run only when the provider
	 * is clean or the user confirms.
	 */
	public void ricarica() {
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid()
				.getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
			refreshActionState();
			view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesSAPCheckList");
			if(view != null){
				ReceivedElectronicInvoicesSAPCheckListView checkListView = (ReceivedElectronicInvoicesSAPCheckListView) view;
				checkListView.ricarica();
			}
		}
	}

	/**
	 * Each observed change event reloads the grid.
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
	 * Shows the event's error text before reloading.
	 */
	public void observerEvents(@Observes @Annotations.SCExtractionError Annotations.SCExtractionErrorEvent event)
	{
		MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
		mb.setText("Errori");
		mb.setMessage(event.getErrorMessage());
		mb.open();
		ricarica();
	}

	/**
	 * Opens the received-invoice URL from XCSuiteConnector in an external browser; any failure,
	 * including a malformed URL, is only logged.
	 */
	public void openDiscoveryXC() {
		try {
			IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
			IWebBrowser browser = browserSupport.getExternalBrowser();

			URL urlCall = new URL(XCSuiteConnector.getServerURLRicevute());
			browser.openURL(urlCall);
		}
		catch(Exception x) {
			log.error("Errore in apertura pagina web Discovery XChange: " + x);
		}

	}

	/**
	 * Gets JDBC from the current iSeries connection and builds a connector with the configured
	 * user, password and partita IVA, then tests the link. An empty code or "E_000" counts as
	 * success. Other codes show a message and, when a preference page is mapped, open it. The
	 * dialogs use syncExec, so a non-UI caller blocks until they close.
	 */
	public String testConnectionXC() throws Exception{
		String user = "";
		String errorCode = "";
		Connection connection = null;
		try {
			connection = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection();
		} catch (Exception e) {
			throw new Exception("Errore in reperimento connessione Iseries nel job di download fatture: " + e);
		}
		user = ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser();
		xcSuiteConnector = new XCSuiteConnector(SettingsUtils.getInstance().getUserXc(),SettingsUtils.getInstance().getPasswordXc(),connection, user, CompanyFiscalData.getPartitaIvaFornitore());
		try {
			errorCode = xcSuiteConnector.testConnectionWithError(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc());
		}
		catch(Exception e) {
			// A failed test shows an error and is then rethrown to the caller.
			viewer.getControl().getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					MessageDialog.openError(viewer.getControl().getDisplay().getActiveShell(),"Connessione Discovery XChange", "Impossibile stabilire una connessione con il servizio Discovery XChange.\r");
				}
			});

			throw new Exception("Errore in test di connessione a Discovery XChange : " + e);
		}
		if(!(errorCode.isEmpty()) && !(errorCode.equals("E_000") )) {
			final String errorMsg = ReceivedElectronicInvoicesUtils.getErrorMessage(errorCode);
			// Final copy of the code for the anonymous Runnable below.
			final String errorCodePref =errorCode;
			viewer.getControl().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(viewer.getControl().getDisplay().getActiveShell(), "Connessione Discovery XChange","Impossibile stabilire una connessione con il servizio Discovery XChange.\r" + errorMsg);
				}
			});
			if(!ReceivedElectronicInvoicesUtils.getErrorPage(errorCode).isEmpty()) {
				viewer.getControl().getDisplay().syncExec(new Runnable()
				{
					@Override
					public void run() {

						PreferenceDialog dialog = PreferencesUtil
								.createPreferenceDialogOn(Display.getCurrent().getActiveShell(),
										ReceivedElectronicInvoicesUtils.getErrorPage(errorCodePref), null, null);
						// createPreferenceDialogOn can return null, hence the check.
						if (dialog != null)
							dialog.open();
					}
				});
			}
		}
		return errorCode;
	}


	/**
	 * applica il filtro di esclusione impostato nella pagina delle preferenze
	 */
	private void applyPrefPageFilter() {
		// With several comma-separated values, the full list of known values minus the excluded
		// ones becomes an InSet filter. With one value, a DifferentFrom filter is used. For
		// example, "AN, DN" keeps every other attribute value.
		String[] values = SettingsUtils.getInstance().getReceivedElectronicInvoicesValuesFilter().split(",");
		if(values.length > 1) {
			List<Object> filterValuesRemove = new ArrayList<Object>();
			List<Object> documentList = new ArrayList<Object>();
			for (String value : values) {
				filterValuesRemove.add(value.trim());
			}
			if(SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter().equals(ReceivedElectronicInvoicesFilter.TIPODOCU.getValue())) {
				for(ReceivedElectronicInvoicesDocumentType value : ReceivedElectronicInvoicesDocumentType.values()) {
					documentList.add(value.getValue());
				}
			}
			else {
				documentList.add("");	//include il valore vuoto
				for(ElectronicInvoiceSAPType value : ElectronicInvoiceSAPType.values()) {
					documentList.add(value.getValue());
				}
			}
			// removeAll uses String equality, so configured values must match getValue exactly
			// after trimming.
			documentList.removeAll(filterValuesRemove);
			Object[] valuesFilter = documentList.toArray();
			provider.addFilter(new GenericsContentProvider.ColumnFilter(ReceivedElectronicInvoicesFilter.fromValue(SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter()).getColumnName(), FilterOperator.InSet, valuesFilter));
		}
		else if(values.length == 1) {
			values[0] = values[0].trim();
			provider.addFilter(new GenericsContentProvider.ColumnFilter(ReceivedElectronicInvoicesFilter.fromValue(SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter()).getColumnName(), FilterOperator.DifferentFrom, values));
		}

		// The new filter takes effect through the reload below, which runs under a busy cursor.
		viewer.setContentProvider(provider);
		viewer.getGrid().setTopIndex(0);
		BusyIndicator.showWhile(viewer.getGrid().getDisplay(),
				new Runnable() {
					@Override
					public void run() {
						ricarica(viewer);
					}
				});

	}
	
	/**
	 * Counts the rows of CXTRA00F and returns true when the count is non-zero. Any exception is
	 * logged and gives false; the statement and result set are closed by try-with-resources.
	 */
	public static boolean getErrorCXTRA(){ 
		String countError = "SELECT COUNT(*) AS COUNT FROM " + SqlLibrary.getInstance().getFileLibraryName("CXTRA00F");
		try(Statement psSelect = StatementFactory.newReadOnlyStatement();ResultSet rsSelect = psSelect.executeQuery(countError)){
			if (rsSelect.next()) {
				if(new BigDecimal(rsSelect.getString("COUNT").trim()).compareTo(BigDecimal.ZERO) != 0) return true;
			}
		}
		catch (Exception ex) {
			log.error("Errore reperimento errori dal file CXTRA di Galileo: " + ex);
		}

		return false;
	}

}
