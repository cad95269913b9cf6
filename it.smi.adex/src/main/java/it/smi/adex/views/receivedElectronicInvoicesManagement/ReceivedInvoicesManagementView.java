/*
 * Presents received electronic invoices in a read-only grid and drives the actions on them:
 * download jobs, PDF creation, supplier and accounting-detail assignment, attachment and XML
 * viewing, and a state filter. createPartControl installs toolbar actions and builds the grid
 * through the base view. It then registers for events, may offer an automatic download, and wires
 * a context menu whose item enablement is recomputed from the first selected record each time it
 * opens. defineMetadata declares the columns that updateCellAttribute later decorates with state
 * labels, PDF icons, document-type and ranking descriptions; ranking descriptions are cached in a
 * static map filled by a table query. Three state checkboxes feed recalcStateFilter through the
 * apply button, and most paths that change data end in ricarica, which reloads, selects the first
 * row and fires a refresh event.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.ReceivedInvoicesManagementContentProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ElectronicInvoiceType;
import it.smi.adex.enums.ReceivedElectronicInvoicesDocumentType;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.jobs.CreateReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.jobs.ReceivedInvoicesElaboratesJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.Message;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.awt.Desktop;
import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.event.Event;
import javax.event.Observes;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Records are read with the same constant keys that defineMetadata passes to ColumnBuilder, so
 * renaming a constant changes both the declared column and every lookup made by the handlers
 * below.
 */
public class ReceivedInvoicesManagementView extends AbstractExtensionView {

	public static final String ID = "it.smi.adex.v.ReceivedInvoicesManagement"; //$NON-NLS-1$
	/**
	 * Tooltip for the state checks and their labels; it describes the Ctrl and Shift handling
	 * implemented by the selection and mouse listeners set up in createPartControl.
	 */
	private static final String CHECK_TOOLTIP = "Tieni premuto Shift per selezionare solo uno stato \npremi Ctrl per selezionare tutti gli stati";
	/**
	 * Shown by the PDF menu item when an XML file is missing; the next constant is the variant
	 * shown by the XML viewer item.
	 */
	private final String fileNotFoundError = "Non è stato possibile generare il pdf, almeno un file xml non è stato trovato. Procedere nuovamente con il download della fattura ricevuta.";
	private final String fileNotFoundErrorXML = "Almeno un file xml non è stato trovato. Procedere nuovamente con il download della fattura ricevuta.";
	private static final Logger log = Logger.getLogger(ReceivedInvoicesManagementView.class);
	/**
	 * Created once in the constructor; the same instance receives the state filters and is set
	 * again on the viewer by filterApply.
	 */
	private final AbstractExtensionProvider provider;
	/**
	 * Fired at the end of every ricarica so a listening check-list view can refresh as well.
	 */
	private final Event<Annotations.ReceivedInvoicesCheckListViewRefreshEvent> event = new Event<Annotations.ReceivedInvoicesCheckListViewRefreshEvent>(Annotations.ReceivedInvoicesCheckListViewRefresh.class);
	/**
	 * Filled in createPartControl with the three state checks; check i selects orderedValues[i] in
	 * recalcStateFilter.
	 */
	private CCheckBox[] checks;
	private Button applyFilterButton;
	private DownloadAction downloadAction;
	private CreatePdfAction createPdfAction;
	private DocumentManagementVerificationAction documentManagementVerificationAction;
	/**
	 * Keys have the form TABLE.COLUMN and serve both as column identifiers and as SimpleRecord
	 * lookup keys; the few without a table prefix, such as INT_CONTO, PRESENZA_ALLEGATI,
	 * SELF_INVOICE and ISSUED_FOR_THIRD_PARTIES, are used the same way.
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
	public static final String SELF_INVOICE = "SELF_INVOICE";
	public static final String ISSUED_FOR_THIRD_PARTIES = "ISSUED_FOR_THIRD_PARTIES";
	
	/**
	 * State values in check order: the first check means a blank state, the second "A" and the
	 * third "C". With only three checks, recalcStateFilter never reaches the later entries.
	 */
	static final String[] orderedValues = new String[] { "", "A", "C", "N", //$NON-NLS-1$
																	"F" //$NON-NLS-1$
	};

	/**
	 * Table name used by the ranking-description query, obtained through SqlLibrary when the view
	 * instance is created.
	 */
	private final String SMTAB00F = SqlLibrary.getInstance().getFileLibraryName("SMTAB00F");
	
	/**
	 * The images are static, so each is created once when the class loads and is shared by every
	 * instance of the view, by the menu items and by the grid cells.
	 */
	private static Image modifyImage = Images.getDescriptor("icons/pencil.png").createImage();
	private static Image textEditImage = Images.getDescriptor("icons/text_edit.png").createImage();
	private static Image loopImage = Images.getDescriptor("icons/loop_obj.gif").createImage();
	private static Image downloadImage = Images.getDescriptor("icons/17022.package_mode.png").createImage();
	private static Image deleteImage = Images.getDescriptor("icons/cross.png").createImage();
	private static Image reportImage = Images.getDescriptor("icons/13694.e_print_topic.gif").createImage();
	private static Image attachmentImage = Images.getDescriptor("icons/11020.annotate.gif").createImage();
	private static Image emptyImage = Images.getDescriptor("icons/empty_image.gif").createImage();
	private static Image pdfImage = Images.getDescriptor("icons/pdfIcon.png").createImage();
	private static Image showPreviewImage = Images.getDescriptor("icons/showPreview.gif").createImage();
	private static Image infoImage = Images.getDescriptor("icons/infoIconGrey.png").createImage();
	
	/**
	 * Cache of ranking descriptions keyed by "F", the ranking number and the class code. It is
	 * static and lazily created, so all instances share it, and nothing in this class clears it.
	 */
	private static Map<String,String> supplierRankingsMap;
	
	/**
	 * Only the content provider is created here; widgets, menus and listeners wait for
	 * createPartControl.
	 */
	public ReceivedInvoicesManagementView() {
		provider = new ReceivedInvoicesManagementContentProvider();
	}
	
	/**
	 * Ricarica la lista di fatture e notifica l'aggiornamento alla check list
	 * */
	@Override
	protected void ricarica() {
		// The reload runs first so that selecting row 0 targets the refreshed rows.
		super.ricarica();
		this.getViewViewer().getGrid().setSelection(0);
		Annotations.ReceivedInvoicesCheckListViewRefreshEvent refreshEvent = new Annotations.ReceivedInvoicesCheckListViewRefreshEvent();
		// The refresh event goes out after the reload, so observers see the grid already updated.
		event.fire(refreshEvent);
	}
	
	/**
	 * Returns true so the base view selects the first record, in line with the explicit
	 * setSelection(0) calls after loading.
	 */
	@Override
	public boolean isSelectFirstRecordActive() {
		return true;
	}

	@Override
	public void createPartControl(Composite parent) {
		// Toolbar actions are added before super.createPartControl builds the grid; the action
		// fields are needed by the auto-download prompt further down, and each action touches the
		// viewer only when run.
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		
		tbm.add(new Separator());
		downloadAction = new DownloadAction();
		tbm.add(downloadAction);
		
		tbm.add(new Separator());
		createPdfAction = new CreatePdfAction();
		tbm.add(createPdfAction);
		
		tbm.add(new Separator());
		// The document-management verification action appears only when all three conditions hold:
		// the setting flag, a successful connection test and the PDF document-management setting.
		// The context menu item below repeats the same test.
		if (SettingsUtils.isDocumentale82Active() && ReceivedElectronicInvoicesUtils.testConnection() && SettingsUtils.getInstance().isPdfDocumentale()) {
			documentManagementVerificationAction = new DocumentManagementVerificationAction();
			tbm.add(documentManagementVerificationAction);
			tbm.add(new Separator());
		}

		// The base view creates the viewer here, so every getViewViewer call in this method must
		// come after this line.
		super.createPartControl(parent);
		// Registers the observerEvents methods for the qualified events; dispose removes the
		// registration.
		EventManager.registerObserver(this);
			
		this.getViewViewer().getGrid().setSelection(0);

		// AUTO DOWNLOAD (if there are files, and is needed)
		// check if modules have expired
		boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
		boolean recInvWithoutXCModuleExpired = FiscalityEnvironment.isReceivedInvoicesWithoutXCModuleExpired();

		// Automatic download is offered only when neither module is expired; the download action
		// repeats its own expiry check when it runs.
		if (!baseModuleExpired && !recInvWithoutXCModuleExpired) {
			String sourcePath = SettingsUtils.getInstance().getDirectorySourcePathReceivedInvoices();
			
			if (ReceivedElectronicInvoicesUtils.checkPathExistence(sourcePath)) {
				File pathSourceFiles = new File(sourcePath);
				// A file named Semaforo.txt in the source folder blocks the prompt. It is tested
				// first, so it wins even when metadata files are also present.
				if (Arrays.stream(pathSourceFiles.listFiles()).anyMatch(e -> e.getName().matches("Semaforo.txt"))) {
					log.debug("La procedura non può essere eseguita per la presenza del file Semaforo.");
				} else if (Arrays.stream(pathSourceFiles.listFiles()).anyMatch(e -> e.getPath().endsWith("_metadato.xml"))) {
					if (MessageDialog.openQuestion(this.getViewViewer().getGrid().getShell(), this.getTitle(), "Sono presenti fatture da scaricare, procedere con il download?")) {
						downloadAction.run();
					}
				}
			}
		}

		// The visible context menu is attached to the grid; the second menu below is never
		// attached and is hidden, so items created on it are never shown.
		Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);
		
		Menu menuPopupHidden = new Menu(getViewViewer().getControl());
		menuPopupHidden.setVisible(false);

		MenuItem popupCreaDocPdf = new MenuItem(menuPopup, SWT.NONE);
		popupCreaDocPdf.setText("Crea documento pdf");
		popupCreaDocPdf.setImage(reportImage);
		popupCreaDocPdf.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				Object[] objs = ss.toArray();
				// Key is PROGID and PROGFATT joined by a semicolon, and the value is the XML file
				// name: for PROGID 12 and PROGFATT 1 the key is "12;1". Records in state "A" are
				// left out, and an empty map starts nothing.
				Map<String, String> invoicesMap = new HashMap<>();
				boolean xmlNotExistError = false;
				invoicesMap.clear();
				for (Object object : objs) {
					SimpleRecord record = (SimpleRecord) object;
			
					if (!(record.get(STATO_FATTURA).toString().equals("A"))) {
						invoicesMap.put(
								record.get(PROGID).toString().concat(";").concat(record.get(PROGFATT).toString()),
								record.get(NOME_FILE_XML).toString());
					}
				}
				if (!invoicesMap.isEmpty()) {
					// A true result means at least one XML file is missing; the job is then not
					// started, and the grid is reloaded instead.
					xmlNotExistError = ReimDB.checkXmlExist(invoicesMap);
					if(xmlNotExistError) {
						MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(),fileNotFoundError);
						ReceivedInvoicesManagementView.this.ricarica();
						return;
					}
					try {
						// The job runs in the background once scheduled, so this handler returns
						// at once; only a failure to create or schedule it is logged.
						CreateReceivedElectronicInvoicesReportPdfJob job = new CreateReceivedElectronicInvoicesReportPdfJob(
								"Creazione documento pdf...",
								invoicesMap, 
								false,
								false,
								false); //$NON-NLS-1$
						job.schedule();
					} catch (Exception e1) {
						log.error("Errore avviando il job di creazione del documento pdf: " + e1);
					}
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		MenuItem popupSelezionaFornitore = new MenuItem(menuPopup, SWT.NONE);
		popupSelezionaFornitore.setText("Assegna fornitore a partita IVA");
        popupSelezionaFornitore.setImage(modifyImage);
        popupSelezionaFornitore.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				List<String> invoicesMap = new ArrayList<>();
				Object[] objs = ss.toArray();
				String denominazione = null;
				String cognome = null;
				String nome = null;
				String partitaIVA = null;
				String iso = null;
				for (Object object : objs) {
					SimpleRecord record = (SimpleRecord) object;
					
					// The first record's supplier fields become the reference. Once captured they
					// are non-null strings, so this branch runs only for the first record.
					if (denominazione == null && cognome == null && nome == null) {
						denominazione = record.get(DENOMCED).toString();
						cognome = record.get(COGNOCED).toString();
						nome = record.get(NOMECED).toString();
						partitaIVA = record.get(IDCODCED).toString();
						iso = record.get(IDPAECED).toString();
					}
					
					// Each check aborts the whole action at the first failing record, so the
					// dialog opens only if every selected record has a blank state, has no link
					// reported by ReimDB.ifLinkCX and belongs to the same supplier.
					if (!(record.get(STATO_FATTURA).toString().trim().equals(""))) {
						MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), 
								"Attenzione! Uno dei documenti selezionati ha uno stato diverso da scaricato");
						return;
					}	
					
					if (ReimDB.ifLinkCX(record.get(PROGID).toString(), record.get(PROGFATT).toString())) {
						MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), 
								"Attenzione! Uno dei documenti selezionati risulta già contabilizzato in Galileo");
						return;
					}
					
					// Supplier sameness compares denomination, surname, name and VAT number, but
					// not the ISO country code; the first record always matches itself.
					if (denominazione.equals(record.get(DENOMCED).toString()) && 
						cognome.equals(record.get(COGNOCED).toString()) && 
						nome.equals(record.get(NOMECED).toString()) &&
						partitaIVA.equals(record.get(IDCODCED).toString())) {
						// Only PROGID values are collected, and the dialog receives them as a list
						// together with the reference supplier fields.
						invoicesMap.add(record.get(PROGID).toString());
					} else {
						MessageDialog.openError(getViewViewer().getGrid().getShell(), 
								getTitle(), "Attenzione! Selezionare solo documenti dello stesso fornitore");
						return;
					}
				}
				// Refreshes the selected rows in the viewer before the supplier dialog opens.
				getViewViewer().update(objs, null);
				SelectSupplierDialog selectSupplierDialog = new SelectSupplierDialog(Display.getCurrent().getActiveShell(), iso, partitaIVA, denominazione, cognome, nome, invoicesMap);
				selectSupplierDialog.create();
				selectSupplierDialog.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});

		MenuItem popupAssegnaTagsFornitore = new MenuItem(menuPopup, SWT.NONE);
		popupAssegnaTagsFornitore.setText("Assegna tags a fornitore");
        popupAssegnaTagsFornitore.setImage(textEditImage);
        popupAssegnaTagsFornitore.addSelectionListener(new SelectionListener() {
        	
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				Object obj = ss.toArray()[0];
				// Only a single selected invoice proceeds; a larger selection shows an error and
				// opens no dialog.
				if (ss.size() > 1) {
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), "Selezionare una sola fattura.");
					return;
				}
				
				if(obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					// The dialog gets the supplier account, its description, the tags and the
					// CONTOXPIVA value of the chosen record.
					AssignTagsToSupplierDialog assignTagsToSupplierDialog = new AssignTagsToSupplierDialog(Display.getCurrent().getActiveShell(), 
							record.get(CONTO).toString(), record.get(DESCRIZIONE_CONTO).toString(), record.get(TAGS).toString(), record.get(CONTOXPIVA).toString());
					assignTagsToSupplierDialog.create();
					assignTagsToSupplierDialog.open();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {			
			}
		});
		
		MenuItem popupSelezionaProtocolloFatturaContabilizzata = new MenuItem(menuPopup, SWT.NONE);
		popupSelezionaProtocolloFatturaContabilizzata.setText("Assegna estremi contabili");
		popupSelezionaProtocolloFatturaContabilizzata.setImage(loopImage);
        popupSelezionaProtocolloFatturaContabilizzata.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				Object obj = ss.toArray()[0];
				if (ss.size() > 1) {
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), "Selezionare una sola fattura.");
					return;
				}
				
				if(obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					// Identifiers and numeric fields are parsed to BigDecimal, and the two dates
					// are first formatted with QueryColumnTracker.iso8DateFormat so that the
					// resulting digit string can be parsed as a number.
					SelectProtocolAccountingTransactionDialog selectProtocolAccountingTransactionDialog = new SelectProtocolAccountingTransactionDialog(
							Display.getCurrent().getActiveShell(),
							new BigDecimal(record.get(PROGID).toString()),
							new BigDecimal(record.get(PROGFATT).toString()),
							record.get(CONTO).toString(),
							new BigDecimal(QueryColumnTracker.iso8DateFormat.format(record.get(DATAFATT))),
							new BigDecimal(QueryColumnTracker.iso8DateFormat.format(record.get(DATARICE))),
							record.get(NOME_FILE_XML).toString(),
							record.get(ATTRIDOC).toString(),
							record.get(NUMEFATT).toString(),
							new BigDecimal(record.get(NUMFATTNUM).toString()),
							record.get(IDPAECED).toString());
					selectProtocolAccountingTransactionDialog.create();
					selectProtocolAccountingTransactionDialog.open();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem popupDownload = new MenuItem(menuPopup, SWT.NONE);
		popupDownload.setText("Download fattura ricevuta");
		popupDownload.setImage(downloadImage);
		popupDownload.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// check if module has expired
				boolean recInvWithoutXCModuleExpired = ReceivedElectronicInvoicesUtils.isReceivedInvoicesWithoutXCModuleExpired("Download fattura ricevuta", getViewViewer().getGrid().getShell());
				
				// The utility receives the item title and the shell, and a true result ends the
				// handler before any selection is read.
				if(recInvWithoutXCModuleExpired) {
					return;
				}
				
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				Object[] objs = ss.toArray();
				Map<String, String> invoicesMap = new HashMap<>();
				
				// The confirmation uses the singular wording for zero or one selected record and
				// the plural otherwise.
				if(!MessageDialog.openQuestion(getViewViewer().getGrid().getShell(), getTitle(), objs.length <= 1 ? 
						"Procedere con il download sovrascrivendo la fattura?" : "Procedere con il download sovrascrivendo le fatture?")) {
					return;
				}
				
				for (Object object : objs) {
					SimpleRecord record = (SimpleRecord) object;
					// Only records without a protocol number, null or "0", are downloaded again.
					// The map is keyed by SDI id with the value "xmlName;PROGID", e.g. file f.xml
					// and PROGID 9 give "f.xml;9". If every selected record has a protocol,
					// nothing is scheduled.
					if(record.get(NUMERO_PROTOCOLLO) == null || record.get(NUMERO_PROTOCOLLO).toString().equals("0")) {
						invoicesMap.put(record.get(CODICE_SDI).toString(), record.get(NOME_FILE_XML).toString() + ";" + record.get(PROGID).toString());
					}
				}
				
				if(!invoicesMap.isEmpty()) {
					// Passing the map limits the job to these invoices, whereas the toolbar
					// download passes null.
					new ReceivedInvoicesElaboratesJob("Download fatture ricevute...", getViewViewer(), true, invoicesMap).schedule();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		MenuItem popupEliminaEstremiContabilizzazione = new MenuItem(menuPopup, SWT.NONE);
		popupEliminaEstremiContabilizzazione.setText("Elimina estremi contabili");
		popupEliminaEstremiContabilizzazione.setImage(deleteImage);
        popupEliminaEstremiContabilizzazione.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				Object[] objs = ss.toArray();
				String additionalWhere = "";
				
				// An empty selection is rejected here as well, even though menuShown already
				// disables the item when nothing is selected.
				if (objs.length == 0) {
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), "Selezionare almeno una fattura.");
					return;
				}
				
				for (Object obj : objs) {
					SimpleRecord record = (SimpleRecord) obj;
					// Every selected record must be in state "C". Records are combined into one OR
					// condition, e.g. PROGID 5/PROGFATT 1 and PROGID 7/PROGFATT 2 give "(PROGID =
					// 5 AND PROGFATT = 1) OR (PROGID = 7 AND PROGFATT = 2)".
					if(!(record.get(STATO_FATTURA).toString().equals("C"))) {
						MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), "Per almeno una fattura non è possibile eliminare gli estremi contabili.");
						return;
					} else if(additionalWhere.isEmpty()) {
						additionalWhere = "(PROGID = " + record.get(PROGID).toString() + " AND PROGFATT = " + record.get(PROGFATT).toString() + ")";
					} else {
						additionalWhere = additionalWhere.trim() + " OR (PROGID = " + record.get(PROGID).toString() + " AND PROGFATT = " + record.get(PROGFATT).toString() +")";
					}
				}
				
				if (!MessageDialog.openQuestion(getViewViewer().getGrid().getShell(), getTitle(), "Procedere con la rimozione del protocollo di contabilizzazione?"))
					return;
				
				// Removal runs only after the whole selection has been validated and confirmed,
				// and the reload then shows the updated state.
				ReimDB.deleteProtocol(additionalWhere);	
				ricarica();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// The item is always created so that menuShown can set its enablement, but it goes on the
		// hidden, unattached menu unless the same three conditions as the toolbar action hold.
		MenuItem popupVerificaStatoDocumentale = new MenuItem(SettingsUtils.isDocumentale82Active() && 
				  ReceivedElectronicInvoicesUtils.testConnection() && 
				  SettingsUtils.getInstance().isPdfDocumentale() ? menuPopup : menuPopupHidden,
				  SWT.NONE);
		popupVerificaStatoDocumentale.setText("Verifica stato documentale");
		popupVerificaStatoDocumentale.setImage(infoImage);
        popupVerificaStatoDocumentale.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				Object obj = ss.toArray()[0];
				
				if (ss.size() > 1) {
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), "Selezionare una sola fattura.");
					return;
				}
				
				if(obj instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) obj;
					// Passes false and the record's SDI id, while the toolbar action opens the
					// same dialog with true and no id.
					DocumentManagementVerificationDialog documentManagementVerificationDialog = new DocumentManagementVerificationDialog( Display.getCurrent().getActiveShell(), false, record.get(CODICE_SDI).toString());
					documentManagementVerificationDialog.open();
				}
			}			
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {			
			}
		});
        
        MenuItem popupVisualizzaXmlBlob = new MenuItem(menuPopup, SWT.NONE);
		popupVisualizzaXmlBlob.setText("Visualizza XML");
		popupVisualizzaXmlBlob.setImage(showPreviewImage);
        popupVisualizzaXmlBlob.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				Object[] objs = ss.toArray();
				Map<String, String> invoicesMapXml = new HashMap<>();
				boolean xmlNotExistError = false;
					
				// Nothing happens when the desktop API is not supported on this platform.
				if(Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					invoicesMapXml.clear();
					
					for (Object se : objs) {
						SimpleRecord record = (SimpleRecord) se;
						// Keys here are PROGID followed by a semicolon, without PROGFATT. The map
						// keeps growing across the loop, so each check covers all records seen so
						// far.
						invoicesMapXml.put(record.get(PROGID).toString().concat(";"), record.get(NOME_FILE_XML).toString());
						
						if (!invoicesMapXml.isEmpty()) {
							xmlNotExistError = ReimDB.checkXmlExist(invoicesMapXml);
							// On a missing file the loop stops, so records after it are not
							// opened, even though earlier ones may already have been opened.
							if(xmlNotExistError) {
								MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), fileNotFoundErrorXML);
								ReceivedInvoicesManagementView.this.ricarica();
								return;
							}
						}
						try {
							// The XML is obtained by SDI id and opened with the system's default
							// application. deleteOnExit removes the file when the JVM exits, not
							// when the viewer closes, and failures are logged while the loop moves
							// on to the next record.
							File file = ReceivedElectronicInvoicesUtils.showFileXML(record.get(CODICE_SDI).toString());
							desktop.open(file);
							file.deleteOnExit();
						} catch(Exception x) {
							log.error("Errore in visualizzazione XML da blob FTXCI00F: " + x.getMessage());
						} 
					}
				}	
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
        
        MenuItem popupVisualizzaAllegati = new MenuItem(menuPopup, SWT.NONE);
        popupVisualizzaAllegati.setText("Allegati");
        popupVisualizzaAllegati.setImage(attachmentImage);
		popupVisualizzaAllegati.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = ((IStructuredSelection) getViewViewer().getSelection());
				Object[] objs = ss.toArray();
				
				// Attachments are shown for exactly one invoice, identified by the PROGID and
				// PROGFATT pair.
				if(ss.size() > 1) {
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), "Selezionare una sola fattura.");
					return;
				}
				
				SimpleRecord record = (SimpleRecord) objs[0];
				ReceivedElectronicInvoicesManagementAttachmentsDialog managementAttachmentsDialog = new ReceivedElectronicInvoicesManagementAttachmentsDialog(
						Display.getCurrent().getActiveShell(),
						record.get(PROGID).toString(),
						record.get(PROGFATT).toString());
				managementAttachmentsDialog.create();
				managementAttachmentsDialog.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		MenuItem popupExportData = new MenuItem(menuPopup, SWT.NONE);
		popupExportData.setText(Messages.esportadati);
		popupExportData.setImage(Images.get("icons/export.gif"));  //$NON-NLS-1$
		popupExportData.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Exports through the wrapped grid; menuShown never disables this item.
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()), false);
				ed.open();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Texts and enablement are recomputed every time the menu opens, and only from the first
		// selected record, so with a multiple selection the other records do not affect which
		// items are offered.
		menuPopup.addMenuListener(new MenuListener() {

			@Override
			public void menuShown(MenuEvent e) {
				Object[] objs = ((IStructuredSelection) getViewViewer().getSelection()).toArray();
				// With no selection, every item except the export one is disabled.
				if (objs.length == 0) {
					popupCreaDocPdf.setEnabled(false);
					popupSelezionaFornitore.setEnabled(false);
					popupAssegnaTagsFornitore.setEnabled(false);
					popupSelezionaProtocolloFatturaContabilizzata.setEnabled(false);
					popupDownload.setEnabled(false);
					popupVerificaStatoDocumentale.setEnabled(false);
					popupEliminaEstremiContabilizzazione.setEnabled(false);
					popupVisualizzaXmlBlob.setEnabled(false);
					popupVisualizzaAllegati.setEnabled(false);
				}
				else {
					SimpleRecord record = (SimpleRecord) objs[0];
					
					if(!record.get(STATO_FATTURA).toString().equals("A")) { //fatture con stato documento "anomalia" non possono essere create in PDF
						popupCreaDocPdf.setEnabled(true);
					} else { 
						popupCreaDocPdf.setEnabled(false);
					}

					// A null account is treated as an empty string, the same null-to-empty pattern
					// used by the tests below. Without an account the item reads as an assignment
					// and tags are disabled; otherwise it offers a modification and tags are
					// enabled.
					if("".equals(record.get(CONTO) != null ? record.get(CONTO) : "")) {
						popupSelezionaFornitore.setText("Assegna fornitore a partita IVA");
						popupAssegnaTagsFornitore.setEnabled(false);
					} else {
						popupSelezionaFornitore.setText("Modifica fornitore"); 
						popupAssegnaTagsFornitore.setEnabled(true);
					}
					
					// Supplier assignment requires all of: state not "A", DOWNLOAD equal to "S",
					// no VAT register, a non-empty VAT number, and no link reported by
					// ReimDB.ifLinkCX. That last call is made each time the menu opens.
					if(!record.get(STATO_FATTURA).toString().equals("A")
					   && record.get(DOWNLOAD).equals("S") 
					   && "".equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "")
					   && !"".equals(record.get(IDCODCED) != null ? record.get(IDCODCED) : "")) { //fatture in uno stato errato o fatture di cui sono stai scaricati solo metadati non possono essere assegnate a fornitori
						popupSelezionaFornitore.setEnabled(true);
						if (ReimDB.ifLinkCX(record.get(PROGID).toString(), record.get(PROGFATT).toString())) { 
							popupSelezionaFornitore.setEnabled(false);
						} 
					} else { 
						popupSelezionaFornitore.setEnabled(false);
					}
					
					// Only the label depends on whether a VAT register is set; whether the item is
					// enabled is decided by the next test.
					if("".equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "")) {
						popupSelezionaProtocolloFatturaContabilizzata.setText("Assegna estremi contabili");
					} else {
						popupSelezionaProtocolloFatturaContabilizzata.setText("Modifica estremi contabili");
					}
					
					// Assigning accounting details needs a non-anomaly state and a supplier
					// account. The text switches to "Modifica" once a VAT register exists (the
					// setText above).
					if(!record.get(STATO_FATTURA).toString().equals("A") 
					   && !"".equals(record.get(CONTO) != null ? record.get(CONTO) : "")) { //fatture con stato documento "anomalia" o senza fornitore non possono essere contabilizzate
						popupSelezionaProtocolloFatturaContabilizzata.setEnabled(true);
					} else { 
						popupSelezionaProtocolloFatturaContabilizzata.setEnabled(false);
					}
					
					if("".equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA).toString() : "")) { //fatture già contabilizzate non possono essere scaricate
						popupDownload.setEnabled(true);
					} else {
						popupDownload.setEnabled(false);
					}
					
					// Deleting accounting details needs both a VAT register and state "C", in line
					// with the per-record validation in the item's own handler.
					if(!"".equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "") && record.get(STATO_FATTURA).toString().equals("C")) { 
						popupEliminaEstremiContabilizzazione.setEnabled(true);
					} else { 
						popupEliminaEstremiContabilizzazione.setEnabled(false);
					}
					
					// The registration date is formatted into a digit string so it can be compared
					// numerically with the activation date from SettingsUtils; an empty string
					// means no date and keeps the item disabled.
					String regDateFormat = "";
					
					if(record.get(DATA_REGISTRAZIONE) != null) {
						regDateFormat = QueryColumnTracker.iso8DateFormat.format(record.get(DATA_REGISTRAZIONE));
					}

					// Verification needs a complete download, a non-anomaly state, a VAT register
					// and a registration date not earlier than the activation value: a date that
					// formats to a number equal to that value passes, and a smaller one fails.
					if(record.get(DOWNLOAD).equals("S") 
					   && !record.get(STATO_FATTURA).equals("A")
					   && !"".equals(record.get(REGISTRO_IVA) != null ? record.get(REGISTRO_IVA) : "")
					   && StringUtils.isNotEmpty(regDateFormat)
					   && new BigDecimal(regDateFormat).compareTo(SettingsUtils.getActivationPdfDateFatElePass()) >= 0) {
						popupVerificaStatoDocumentale.setEnabled(true);
					} else {
						popupVerificaStatoDocumentale.setEnabled(false);
					}
				
					popupVisualizzaXmlBlob.setEnabled(true);
					
					// PRESENZA_ALLEGATI is unboxed to boolean, so the record must hold a Boolean
					// in that field.
					if((boolean) record.get(PRESENZA_ALLEGATI)) {
						popupVisualizzaAllegati.setEnabled(true);
					} else {
						popupVisualizzaAllegati.setEnabled(false);
					}
				}
			}
			
			@Override
			public void menuHidden(MenuEvent e) {
			}
		});
		
		// Ctrl-click checks every visible state box, and Shift-click leaves only the clicked box
		// checked; a plain click is left to the checkbox's own toggle.
		SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CCheckBox chx = (CCheckBox) e.widget;
				if ((e.stateMask & SWT.CTRL) != 0) {
					selectAllCheck();
				} else if ((e.stateMask & SWT.SHIFT) != 0) {
					deselectAllCheck();
					chx.setSelection(true);
				}
			}
		};
		
		// The three checks and labels are looked up by name in the XWT layout (chxState1 to 3 and
		// lblState1 to 3), so those names must exist there.
		checks = new CCheckBox[3];
		for (int i = 0; i < checks.length; i++) {
			final CCheckBox chx = (CCheckBox) XWT.findElementByName(getContext(), "chxState"+(i+1));
			chx.addSelectionListener(stateSelectionAdapter);
			chx.setToolTipText(CHECK_TOOLTIP);
			checks[i] = chx;
			final Label lbl = (Label) XWT.findElementByName(getContext(), "lblState"+(i+1));
			lbl.setToolTipText(CHECK_TOOLTIP);
			// Clicking a label behaves like clicking its check, with the same Ctrl and Shift
			// handling; a plain click toggles the check explicitly.
			lbl.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					if ((e.stateMask & SWT.CTRL) != 0) {
						selectAllCheck();
					} else if ((e.stateMask & SWT.SHIFT) != 0) {
						deselectAllCheck();
						chx.setSelection(true);
					} else {
						chx.setSelection(!chx.getSelection());
					}
				}
			});
		}
		
		// Changing checks does not filter anything by itself; the state filter is applied only
		// through this button.
		applyFilterButton = (Button) XWT.findElementByName(getContext(), "applyFilterButton");
		// Only true is ever passed to setFilterApplied, so the button stays enabled.
		setFilterApplied(true);
		applyFilterButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// filterApply already reloads through recalcStateFilter when the reload is
				// accepted, and this handler then reloads once more.
				filterApply();
				ricarica();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
	}
	
	/**
	 * Toolbar action that downloads pending invoices; the auto-download prompt in
	 * createPartControl also calls its run method.
	 */
	class DownloadAction extends Action {
		public DownloadAction() {
			setId("download");
			setImageDescriptor(Images.getDescriptor("icons/import_arrow.png"));
			setToolTipText(Messages.downloadfatturericevute);
		}

		@Override
		public void run() {
			// check if module has expired
			boolean recInvWithoutXCModuleExpired = ReceivedElectronicInvoicesUtils.isReceivedInvoicesWithoutXCModuleExpired(this.getDescription(), getViewViewer().getGrid().getShell());
			
			if(recInvWithoutXCModuleExpired) {
				return;
			}
			
			try {	
				// first of all check if there are incomplete invoices (interrupted download)
				Map<String, String> invoicesMap = ReimDB.getIncompleteInvoices();
				if(!invoicesMap.isEmpty()) {
					ReceivedInvoicesElaboratesJob job1 = new ReceivedInvoicesElaboratesJob("Download fatture incomplete per interruzione download...", getViewViewer(), false, invoicesMap);
					job1.schedule();
				}
				
				ReceivedInvoicesElaboratesJob job2 = new ReceivedInvoicesElaboratesJob("Download fatture ricevute...", getViewViewer(), true, null);
				job2.schedule();
			} catch(Exception e) {
				log.error("Errore avviando il job schedulato di download fatture: "+ e);
			}
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}
	
	/**
	 * Toolbar action for the cumulative PDF: it only opens the parameters dialog, unlike the
	 * context menu item, which schedules the job directly.
	 */
	class CreatePdfAction extends Action {
		public CreatePdfAction() {
			setId("createPdf");
			setImageDescriptor(Images.getDescriptor("icons/13694.e_print_topic.gif")); //$NON-NLS-1$
			setToolTipText(Messages.creazionedocumentopdfcumulativo);
		}

		@Override
		public void run() {	
			PdfDocumentParametersDialog pdfDocumentParametersDialog = new PdfDocumentParametersDialog(getViewViewer().getControl().getShell(), false);
			int ok = pdfDocumentParametersDialog.open();
			
			// The grid is reloaded only when the parameters dialog returns OK.
			if(ok == Window.OK) {
				ricarica();
			}	
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}
	
	/**
	 * Toolbar variant of the document-management check, added only when the conditions tested in
	 * createPartControl hold.
	 */
	class DocumentManagementVerificationAction extends Action {
		public DocumentManagementVerificationAction() {
			setId("documentManagementVerification");
			setImageDescriptor(Images.getDescriptor("icons/infoIconGrey.png"));
			setToolTipText(Messages.verificastatodocumentale);
		}

		@Override
		public void run() {	
			DocumentManagementVerificationDialog documentManagementVerificationDialog = new DocumentManagementVerificationDialog(getViewViewer().getControl().getShell(), true);
			documentManagementVerificationDialog.open();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}
	
	
	@Override
	protected void defineMetadata() {

		// PROGID and PROGFATT are the two columns marked as identity, the same pair the menu
		// handlers use to identify an invoice.
		new ColumnBuilder(PROGID)
				.withTitle("Id").withDataType(DataType.DECIMAL).withDefaulObjcet(null).withColumnWidth(70).isIdentity()
				.add();
		new ColumnBuilder(CODICE_SDI)
				.withTitle("Id SDI").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(95).add(); //$NON-NLS-1$
		new ColumnBuilder(STATO_FATTURA)
				.withTitle("Stato documento").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(160).add(); //$NON-NLS-1$

		new ColumnBuilder(ATTRIDOC)
				.withTitle("Attributo\rdocumento").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(200).add(); //$NON-NLS-1$
		new ColumnBuilder(TAGS)
				.withTitle("Tags").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(200).add(); //$NON-NLS-1$
		new ColumnBuilder(INT_CONTO)
				.withTitle("Denominazione").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(200).add(); //$NON-NLS-1$
		new ColumnBuilder(CONTO)
				.withTitle("Fornitore").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(90).add(); //$NON-NLS-1$
		new ColumnBuilder(DESCRIZIONE_CONTO)
				.withTitle("Ragione sociale fornitore").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(200).add(); //$NON-NLS-1$
		
		// RICH_CODI_FORN is defined exactly once: as a normal column when the setting is on,
		// otherwise as a workfield further down.
		if(SettingsUtils.getInstance().getRichCodFor()) {
			new ColumnBuilder(RICH_CODI_FORN)
					.withTitle("Richiesta\rcodifica").withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(90).add(); //$NON-NLS-1$
		}		
		
		new ColumnBuilder(IDPAECED)
				.withTitle("Codice\rISO").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(80).add(); //$NON-NLS-1$
		new ColumnBuilder(IDCODCED)
				.withTitle("Partita\rIVA").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(100).add(); //$NON-NLS-1$
		new ColumnBuilder(CODFICED)
				.withTitle("Codice\rfiscale").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(100).add(); //$NON-NLS-1$
		new ColumnBuilder(DATARICE)
				.withTitle("Data ricezione").withDataType(DataType.DATE).withDefaulObjcet(null).withColumnWidth(100).add(); //$NON-NLS-1$
		new ColumnBuilder(TIPODOCU)
				.withTitle("Tipo\rdocumento").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(130).add(); //$NON-NLS-1$
		new ColumnBuilder(DATAFATT)
				.withTitle("Data\rdocumento").withDataType(DataType.DATE).withDefaulObjcet(null).withColumnWidth(140).add(); //$NON-NLS-1$
        new ColumnBuilder(NUMEFATT)
	            .withTitle("Numero\rdocumento").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(140).add();
		new ColumnBuilder(IMPOTOT)
				.withTitle("Totale\rdocumento").withDataType(DataType.DECIMAL).withDefaulObjcet(null).withColumnWidth(120).add(); //$NON-NLS-1$
		new ColumnBuilder(PRESENZA_ALLEGATI)
				.withTitle("Presenza\rallegati").withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(80).add(); //$NON-NLS-1$
		new ColumnBuilder(ALL_PROTETTO)
				.withTitle("Allegato protetto").withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(130).add(); //$NON-NLS-1$
		new ColumnBuilder(REGISTRO_IVA)
				.withTitle("Registro\rIVA").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(90).add(); //$NON-NLS-1$
		new ColumnBuilder(NUMERO_PROTOCOLLO)
		        .withTitle("Numero\rprotocollo").withDataType(DataType.DECIMAL).withDefaulObjcet(null).withColumnWidth(125).add();
		new ColumnBuilder(DATA_REGISTRAZIONE)
		        .withTitle("Data\rregistrazione").withDataType(DataType.DATE).withDefaulObjcet(null).withColumnWidth(130).add();
		new ColumnBuilder(NUMERO_OPERAZIONE)
		        .withTitle("Numero\roperazione").withDataType(DataType.DECIMAL).withDefaulObjcet(null).withColumnWidth(130).add();
		new ColumnBuilder(ANNO_OPERAZIONE)
	            .withTitle("Anno\roperazione").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(130).add();
		new ColumnBuilder(PROGFATT)
				.withTitle("Posizione documento\rnel file ricevuto").withDataType(DataType.DECIMAL).withDefaulObjcet(null).withColumnWidth(160).isIdentity().add(); //$NON-NLS-1$ //$NON-NLS-2$
		new ColumnBuilder(NOME_FILE_XML)
				.withTitle("File ricevuto").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(230).add(); //$NON-NLS-1$
		new ColumnBuilder(CLASSIFICA_1)
				.withTitle("Classifica 1").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(180).add(); //$NON-NLS-1$
		new ColumnBuilder(CLASSIFICA_2)
				.withTitle("Classifica 2").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(180).add(); //$NON-NLS-1$
		new ColumnBuilder(CLASSIFICA_3)
				.withTitle("Classifica 3").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(180).add(); //$NON-NLS-1$
		new ColumnBuilder(CLASSIFICA_4)
				.withTitle("Classifica 4").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(180).add(); //$NON-NLS-1$
		new ColumnBuilder(CLASSIFICA_5)
				.withTitle("Classifica 5").withDataType(DataType.STRING).withDefaulObjcet(null).withColumnWidth(180).add(); //$NON-NLS-1$
		// Columns marked as workfields from here on are still read elsewhere: PDF for the cell
		// icon, the error field for the anomaly tooltip, the three name fields for supplier
		// matching, and NUMFATTNUM and DOWNLOAD by the menus.
		new ColumnBuilder(PDF)
				.withTitle("PDF generato").withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(130).add(); //$NON-NLS-1$
		new ColumnBuilder(ERRORI_I)
		        .withTitle("Errori FTXCI00F").withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(130).add();
		new ColumnBuilder(ERRORI_F)
				.withTitle("Errori FTXCF00F").withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(130).add(); //$NON-NLS-1$
		new ColumnBuilder(DENOMCED)
				.withTitle("Denominazione").withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(150).add(); //$NON-NLS-1$
		new ColumnBuilder(NOMECED)
				.withTitle("Nome").withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(150).add(); //$NON-NLS-1$
		new ColumnBuilder(COGNOCED)
				.withTitle("Cognome").withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(150).add(); //$NON-NLS-1$
		
		// Workfield variant of RICH_CODI_FORN with a null default, whereas the column variant
		// above defaults to false.
		if(!SettingsUtils.getInstance().getRichCodFor()) {
			new ColumnBuilder(RICH_CODI_FORN)
					.withTitle("Richiesta\rcodifica").withDataType(DataType.BOOL).withDefaulObjcet(null).withColumnWidth(90).isWorkfield().add(); //$NON-NLS-1$
		}
		new ColumnBuilder(NUMFATTNUM)
				.withTitle("Numero\rdocumento numerico").withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(140).add(); //$NON-NLS-1$
		new ColumnBuilder(DOWNLOAD)
				.withTitle("Download completo").withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(85).add(); //$NON-NLS-1$
		new ColumnBuilder(CONTOXPIVA)
				.withTitle("Non memorizzare conto fornitore\rper partita IVA").withDataType(DataType.STRING).withDefaulObjcet(null).isWorkfield().withColumnWidth(200).add(); //$NON-NLS-1$
		new ColumnBuilder(SELF_INVOICE)
				.withTitle("Autofattura").withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield().withColumnWidth(80).add(); //$NON-NLS-1$
		new ColumnBuilder(ISSUED_FOR_THIRD_PARTIES)
				.withTitle("Emesso per conto terzi").withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield().withColumnWidth(80).add(); //$NON-NLS-1$
	}


	// set texts, colours and icons of the cells depending on the invoice data
	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		// Base attributes are applied first and then overwritten for the columns handled below.
		// Each block runs only when the metadata found for its key reports the same full field
		// name.
		super.updateCellAttribute(element, position, cell);
		
		if (element.getMetadata().getMetadata(STATO_FATTURA).getFullFieldName().equals(STATO_FATTURA)) {
			((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO_FATTURA), ""); //$NON-NLS-1$
			// States other than "A" and "C", including blank, get an empty text, no background and
			// no tooltip.
			String state = element.getString(STATO_FATTURA).trim();
			if (state != null) {
				// State "A" gets its label, a highlighted background and a tooltip listing the
				// messages built by erroriFtxci00f; state "C" gets its own label and colour.
				if (state.equals("A")) {
					((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(STATO_FATTURA), "Anomalia"); //$NON-NLS-1$ 
					((GridItem) cell.getItem()).setBackground(element.getMetadata().getMetadataIndex(STATO_FATTURA), Colors.get("FF0000")); //$NON-NLS-1$
					((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(STATO_FATTURA), emptyImage);
					((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO_FATTURA), erroriFtxci00f(element));
				} else if (state.equals("C")) {
					((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(STATO_FATTURA), "Contabilizzata"); //$NON-NLS-1$
					((GridItem) cell.getItem()).setBackground(element.getMetadata().getMetadataIndex(STATO_FATTURA), Colors.get("FF7F00")); //$NON-NLS-1$
					((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(STATO_FATTURA), emptyImage);
					((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO_FATTURA), ""); //$NON-NLS-1$
				}
				else {
					((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(STATO_FATTURA), "");
					((GridItem) cell.getItem()).setBackground(element.getMetadata().getMetadataIndex(STATO_FATTURA), null);
					((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(STATO_FATTURA), emptyImage);
					((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO_FATTURA), ""); //$NON-NLS-1$
				}
			} else {
				((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(STATO_FATTURA), "Anomalia"); //$NON-NLS-1$ 
				((GridItem) cell.getItem()).setBackground(element.getMetadata().getMetadataIndex(STATO_FATTURA), Colors.get("FF0000")); //$NON-NLS-1$
				((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex(STATO_FATTURA), emptyImage);
				((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO_FATTURA), erroriFtxci00f(element));
			}

		}
		
		// The PROGID cell shows the PDF icon when PDF equals "S", and the empty image otherwise.
		if (element.getMetadata().getMetadata("FTXCI00F.PROGID").getFullFieldName().equals("FTXCI00F.PROGID")) {
			if (element.get("FTXCF00F.PDF") != null && element.get("FTXCF00F.PDF").toString().equals("S")) {
				((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex("FTXCI00F.PROGID"), pdfImage);
			} else {
				((GridItem) cell.getItem()).setImage(element.getMetadata().getMetadataIndex("FTXCI00F.PROGID"), emptyImage);
			}
		}
		
		if (element.getMetadata().getMetadata(ATTRIDOC).getFullFieldName().equals(ATTRIDOC)) {
			if(element.get(ATTRIDOC) != null) {
				String type = element.get(ATTRIDOC).toString().trim();
				// Only the A and CC values of ElectronicInvoiceType are turned into their
				// descriptions; any other value, or null, shows blank.
				if(type.equals(ElectronicInvoiceType.A.getValue())) { 		     
					((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(ATTRIDOC), ElectronicInvoiceType.A.getDescription());
				} else if (type.equals(ElectronicInvoiceType.CC.getValue())) {
					((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(ATTRIDOC), ElectronicInvoiceType.CC.getDescription());
				} else {
					((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(ATTRIDOC), ""); //$NON-NLS-1$
				}
			} else {
				((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(ATTRIDOC), ""); //$NON-NLS-1$
			}
		}
		
		if (element.getMetadata().getMetadata(TIPODOCU).getFullFieldName().equals(TIPODOCU)) {
			if(element.get(TIPODOCU) != null) {
				// The trimmed value is looked up with valueOf, so it must equal a
				// ReceivedElectronicInvoicesDocumentType constant name, otherwise valueOf throws
				// IllegalArgumentException.
				String type = element.get(TIPODOCU).toString().trim();
				((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(TIPODOCU), ReceivedElectronicInvoicesDocumentType.valueOf(type).getDescription());
			} else {
				((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(TIPODOCU), ""); //$NON-NLS-1$
			}
		}
		
		// Each ranking column is paired with its number from 1 to 5, and that number becomes part
		// of the lookup key.
		setRankingCodeDescription(element, cell, CLASSIFICA_1 , 1);
		setRankingCodeDescription(element, cell, CLASSIFICA_2 , 2);
		setRankingCodeDescription(element, cell, CLASSIFICA_3 , 3);
		setRankingCodeDescription(element, cell, CLASSIFICA_4 , 4);
		setRankingCodeDescription(element, cell, CLASSIFICA_5 , 5);
		
	}

	/**
	 * For a non-blank class code, replaces the cell text with "code - description", e.g. code "AB"
	 * with description "X" shows "AB - X". A blank or null code leaves the base text, and a query
	 * failure is only logged.
	 */
	private void setRankingCodeDescription(SimpleRecord element, ViewerCell cell, String ranking, int rankingNumber) {
		if (element.getMetadata().getMetadata(ranking).getFullFieldName().equals(ranking)) {
			if( ((SimpleRecord) cell.getElement()).get(ranking) != null) {
				String classCodeOfTheRanking  = ((SimpleRecord) cell.getElement()).get(ranking).toString().trim();
				
				try {
					if(!classCodeOfTheRanking.equals("")) {
						((GridItem) cell.getItem()).setText(element.getMetadata().getMetadataIndex(ranking), classCodeOfTheRanking + " - " +
							   getDescriptionClassCodeOfTheRanking(rankingNumber, classCodeOfTheRanking));	 
					}
				} catch (SQLException e) {
					log.error("Problema in reperimento descrizione classe " + classCodeOfTheRanking + " della classifica fornitore " +
							   rankingNumber + ", causata da " + e);
				}
			}
		}
	}
	       				
	/**
	 * Builds the key "F" + rankingNumber + code (ranking 2 with code "AB" gives "F2AB") and
	 * answers from the cache, querying only on a miss. Only rows that are found are cached, so a
	 * code with no row is queried again on every call and yields null.
	 */
	private String getDescriptionClassCodeOfTheRanking(int rankingNumber, String classCodeOfTheRanking) throws SQLException {
	   if(supplierRankingsMap == null) {
	       supplierRankingsMap = new HashMap<>();
 	   }
	   
	   String tabCode = "F" + rankingNumber + classCodeOfTheRanking;
	   
	   if(!supplierRankingsMap.containsKey(tabCode)) {
	       String selectDescClassCodeOfTheRanking = "SELECT XDATTB FROM " + SMTAB00F
    		  								+ " WHERE XTIPTB = '01C2'"
    		  								+ " AND XCODTB = ?";

	       // Statement and result set are closed by try-with-resources, and the key is bound as a
	       // parameter rather than concatenated.
	       try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectDescClassCodeOfTheRanking)) {
	           ps.setString(1, tabCode);
	           try(ResultSet rs = ps.executeQuery()) {
	               if(rs.next()) {	 
	                   String classDescOfTheRanking  = rs.getString("XDATTB").trim();
	                   supplierRankingsMap.put(tabCode, classDescOfTheRanking);
	               }
	           }
	       }
	   }
	   return supplierRankingsMap.get(tabCode);
	}
	
	/**
	 * Splits the stored error codes on semicolons and translates each one through
	 * Message.getMessage, joining the results with carriage returns: "X;Y" becomes message(X) +
	 * "\r" + message(Y). The text built so far is trimmed before each append.
	 */
	public String erroriFtxci00f(SimpleRecord record) {
		String errori = "";
		String[] messaggi = ((String) record.get("FTXCI00F.ERRORI")).split(";");
		for (int i = 0; i < messaggi.length; i++) {
			if (i==0) {
				errori = Message.getMessage(messaggi[i]);
			} else {
				errori = errori.trim() + "\r" + Message.getMessage(messaggi[i]);
			}
		}
		return errori;
	}
	
	@Override
	public AbstractExtensionProvider getProvider() {
		return provider;
	}

	/**
	 * Declares the view read-only; editing support and mapping description below are likewise not
	 * supplied.
	 */
	@Override
	protected boolean isReadOnly() {
		return true;
	}

	@Override
	public void dispose() {
		// Unregisters the observer added in createPartControl before the base dispose runs.
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected boolean checkData() {
		return false;
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, final int idxCol, AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}

	/**
	 * One checked box gives an EqualTo filter on the state, two give an InSet filter, and none or
	 * all three remove the filter, since both mean every state. For example, the first and third
	 * boxes checked give InSet on blank and "C".
	 */
	private void recalcStateFilter() {

		ArrayList<String> strs = new ArrayList<>();
		for (int i = 0; i < checks.length; i++) {
			if (checks[i].getSelection() ) {
				strs.add(orderedValues[i]);
			}
		}
		
		// If the provider holds unsaved changes, the user must confirm the reload; declining
		// leaves both the filter and the grid unchanged.
		if(!provider.isDirty() || UIUtils.showReloadMessageBox(getViewViewer().getGrid().getShell()) == SWT.OK) {
			if (strs.size() != checks.length && strs.size() != 0) {
				
                if (strs.size() == 1) {
                    provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO_FATTURA, FilterOperator.EqualTo, strs.toArray()));
                }
                else {
                    provider.addFilter(new GenericsContentProvider.ColumnFilter(STATO_FATTURA, FilterOperator.InSet, strs.toArray()));	
                }
			}

			else {
				provider.removeFilter(STATO_FATTURA);
			}

			// BusyIndicator.showWhile runs the reload synchronously on this thread while showing a
			// busy cursor on the grid's display.
			BusyIndicator.showWhile(getViewViewer().getGrid().getDisplay(), new Runnable() {
				public void run() {
					ReceivedInvoicesManagementView.this.ricarica();
				}
			});
		}	
	}

	/**
	 * Checks every visible state box; a box carrying a CHK_POS position also copies its state to
	 * the box at that index.
	 */
	private void selectAllCheck() {
		for (CCheckBox check : checks) {
			if (check.getVisible()) {
				check.setSelection(true);
				Integer pos = (Integer) check.getData("CHK_POS");
				if (pos != null) {
					checks[pos].setSelection(check.getSelection());
				}
			}
		}
	}
	
	/**
	 * Counterpart of selectAllCheck that clears the visible boxes, with the same CHK_POS
	 * mirroring.
	 */
	private void deselectAllCheck() {
		for (CCheckBox check : checks) {
			if (check.getVisible()) {
				check.setSelection(false);
				Integer pos = (Integer) check.getData("CHK_POS");
				if (pos != null) {
					checks[pos].setSelection(check.getSelection());
				}
			}
		}
	}
	

	private void setFilterApplied(boolean applicato) {
		applyFilterButton.setEnabled(applicato);
	}

	/**
	 * Applies the state filter, sets the provider on the viewer again, reapplies the grid trackers
	 * and scrolls back to the top row.
	 */
	private void filterApply() {
		recalcStateFilter();
		getViewViewer().setContentProvider(provider);
		GridWrapper.get(getViewViewer()).getTrackerManager().applyTrackers();
		setFilterApplied(true);
		getViewViewer().getGrid().setTopIndex(0);
	}
	
	/**
	 * Each observer overload is selected by its qualifier annotation; tag changes for suppliers or
	 * invoices, and explicit refresh requests, all reload the grid.
	 */
	public void observerEvents(@Observes @Annotations.SupplierExtensionChangeTags Annotations.SupplierExtensionChangeTagsEvent event) {
		ricarica();
	}
	
	public void observerEvents(@Observes @Annotations.ReceivedElectronicInovicesManagementChangeTags Annotations.ReceivedElectronicInovicesManagementChangeTagsEvent event) {
		ricarica();
	}
	
	public void observerEvents(@Observes @Annotations.ReceivedInvoicesManagementViewRefresh Annotations.ReceivedInvoicesManagementViewRefreshEvent event) {
		ricarica();
	}

}
