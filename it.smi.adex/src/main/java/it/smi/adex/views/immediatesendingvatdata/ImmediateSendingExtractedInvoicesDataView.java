/*
 * Shows the invoice records extracted for one immediate VAT sending in a Nebula grid, and lets the
 * user act on them: mark rows for sending, suspend or restore them, confirm customs data, pick
 * suppliers, cancel a sending, build the XML file and re-extract for correction. createPartControl
 * builds the grid columns, popup menu, editors, label providers and toolbar actions. filterByKey
 * sets the content provider's key and calls ricarica, which reloads the grid and keeps the related
 * invoices, detail and transmission views in step. The set elementSelect is shared by reference
 * with the content provider, the check-column editor, the label provider and the toolbar actions.
 * The static autoInvoiceSupplier code is re-read on every reload and drives menu enablement, row
 * graying, the anomaly icon and its tooltip.
 */
package it.smi.adex.views.immediatesendingvatdata;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.immediatesendingvatdata.ImmediateSendingExtractedInvoicesDataContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.immediatesendingvatdata.xml.CreateXmlSpain;
import it.smi.adex.utils.TranslateProgressMonitorDialog;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.immediateSendingVatData.CheckSendingVatData;
import it.smi.adex.utils.immediateSendingVatData.ImmediateSendingExtractedInvoicesDataUtils;
import it.smi.adex.utils.immediateSendingVatData.ImmediateSendingVatDataExtractor;
import it.smi.adex.utils.immediateSendingVatData.Message;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.adex.wrapper.ProgramPersonalizedImmediateSendingVatDataWrapper;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ImmediateSendingExtractedInvoicesDataView extends ViewPart {

	/**
	 * Workbench id of this view; other views find it through this id, while this class finds its
	 * sibling views through literal id strings.
	 */
	public final static String ID = "it.smi.adex.v.ImmediateSendingExtractedInvoicesData";

	private static final Logger log = Logger.getLogger(ImmediateSendingExtractedInvoicesDataView.class);

	/**
	 * Column key for the selection check box; GridCellCheckProvider draws it from membership in
	 * elementSelect, not from a stored record value.
	 */
	private static final String FLSEL = "FLSEL";
	/**
	 * Column key for the anomaly flag; its check and icon come from the state field being "A" or
	 * the counterparty being the auto-invoice supplier.
	 */
	private static final String ANOMALY = "ANOMALY";
	/**
	 * Each constant is used both as a grid column key in the Metadata and as the field name read
	 * from a SimpleRecord, so renaming one changes both.
	 */
	public final static String CGETB00F_DOGABB = "DOGABB";
	public final static String CGETB00F_EMRCBB = "EMRCBB";
	public final static String CGETB00F_CONTBB = "CONTBB";
	public final static String CGETB00F_DENCBB = "DENCBB";
	public final static String CGETB00F_CDOGBB = "CDOGBB";
	/**
	 * Record state; the code treats "C" as confirmed, "I" as in sending and "A" as anomalous, and
	 * each of these blocks different actions.
	 */
	public final static String STATE_FIELD_B = "STATBB";
	public final static String DOC_INV = "DOC_INV";
	public final static String CGETB00F_MANUBB = "MANUBB";
	public final static String CGETB00F_RETTBB = "RETTBB";
	public final static String DATI_FATT_RAGGR = "DATI_FATT_RAGGR";
	public final static String DATI_FATT_RAGGR_STR = "DATI_FATT_RAGGR_STR";
	public final static String DATI_FATT_RETT = "DATI_FATT_RETT";
	public final static String DATI_FATT_RETT_STR = "DATI_FATT_RETT_STR";
	public final static String DATI_IMM = "DATI_IMM";
	public final static String CGETB00F_DTFTBB = "DTFTBB";
	public final static String CGETB00F_SERIBB = "SERIBB";
	public final static String CGETB00F_TPFTBB = "TPFTBB";
	public final static String CGETB00F_DSTFBB = "DSTFBB";
	public final static String CGETB00F_IMPOBB = "IMPOBB";
	public final static String CGETB00F_DTRGBB = "DTRGBB";
	public final static String CGETB00F_CDFRBB = "CDFRBB";
	public final static String CGETB00F_NMFLBB = "NMFLBB";
	public final static String CGETB00F_ANNOBB = "ANNOBB";
	public final static String CGETB00F_MESEBB = "MESEBB";
	public final static String CGETB00F_TPIVBB = "TPIVBB";
	public final static String CGETB00F_PROGBB = "PROGBB";

	public static final String CGETB00F_TPGIBB = "TPGIBB";
	public static final String CGETB00F_AAPRBB = "AAPRBB";
	public static final String CGETB00F_NONPBB = "NONPBB";
	/**
	 * Read as a boolean (cast at the menu listener), while ANNUBB_NUM below carries the same
	 * annulment as a number for the document key.
	 */
	public static final String CGETB00F_ANNUBB = "ANNUBB";
	/**
	 * Numeric annulment value, turned into a BigDecimal wherever a document key is built and
	 * written into every whereAgg filter.
	 */
	public static final String ANNUBB_NUM = "ANNUBB_NUM";

	/**
	 * Holds "A" when the customs data is anomalous; the check provider then shows the anomaly icon
	 * on the customs column and grays the row.
	 */
	public final static String A_DOG = "A_DOG";
	public final static String ERROBB = "ERROBB";

	public final static String CGETB00F_DESGBB = "DESGBB";

	/**
	 * Rows the user has checked for sending or re-extraction; the content provider gets the same
	 * instance, and the grid redraws its check column from it, so changes must be followed by
	 * viewer.update.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
	/**
	 * Working set of CreateXML.run: selected rows that can be sent; it is cleared on every path
	 * after each run.
	 */
	private final HashSet<SimpleRecord> elementExtract = new HashSet<SimpleRecord>();
	/**
	 * Working set of CreateXML.run: selected rows already in state "C" or "I"; their presence
	 * triggers a confirmation before the run goes on.
	 */
	private final HashSet<SimpleRecord> elementError = new HashSet<SimpleRecord>();

	private ImmediateSendingExtractedInvoicesDataContentProvider provider;
	private GridTableViewer viewer;
	private IViewPart totalView = null;
	private RefreshAction refAction;
	private ShowSuspendedAction showSuspendedAction;
	private CreateXML createXML;
	private CopyForReplacementAction crAction;
	private MenuItem miWithCover = null;
	private static final String titleMessageDialog = Messages.errori;
	private static final String pdfMsg = Messages.sonostatesceltedellerighechenonsipossonoestrarre;
	private static final String noSelection = Messages.selezionareconilcheckalmenounrecord;
	private static final String confirmErrorMsg = Messages.sonostatescelteestrazionidatinonvalide;
	/**
	 * The header key (year, month, send type, progressive) last passed to filterByKey.
	 */
	private BigDecimal actualYear;
	private BigDecimal actualMonth;
	private String actualType;
	private BigDecimal actualProg;

	/**
	 * Customs counterparty description; it is overwritten only when a row's counterparty equals
	 * its customs account, and otherwise keeps the value from an earlier row.
	 */
	private static String descdogana = "";
	/**
	 * Statement, cursor and SQL text used only by the database fallback in
	 * retrievingAutoInvoiceSupplier; they are closed in its finally block.
	 */
	private static PreparedStatement psAutoInvoiceSupplier = null;
	private static ResultSet rsAutoInvoiceSupplier = null;
	private static String selectAutoInvoiceSupplier = "";
	/**
	 * Counterparty code of the auto-invoice supplier; rows whose CONTBB equals it are grayed, get
	 * the anomaly icon and enable the auto-invoice menu entry. It stays empty when no lookup finds
	 * a code.
	 */
	private static String autoInvoiceSupplier = "";

	/**
	 * Icons created once when the class loads and shared by every instance of the view.
	 */
	private static Image imageAnomaly = Images.getDescriptor("icons/anomaly.gif").createImage();
	private static Image imageUser = Images.getDescriptor("icons/user.gif").createImage();
	/**
	 * The order of steps matters: the supplier code must exist before the menu listener and the
	 * label providers compare against it, the provider must exist before setLabelProvider captures
	 * it, and the toolbar actions must exist before refreshActionState runs.
	 */
	@SuppressWarnings("restriction")
   @Override
	public void createPartControl(Composite parent) {

		// Registers for application events; dispose removes the registration.
		EventManager.registerObserver(this);

		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass(), Messages.class);

		// The XWT layout must contain an element named "table", otherwise the cast and the viewer
		// get nothing to work on.
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// Hash lookup maps records to grid items by equals/hashCode, the same rule elementSelect
		// uses, so update(objs) finds the rows taken from the set.
		viewer.setUseHashlookup(true);

		// Loaded before the menu and cell providers so the first paint and the first menu opening
		// can already compare counterparties.
		retrievingAutoInvoiceSupplier();

		 // Creo il menu popup per l'editor
		Menu menuPopup = new Menu(viewer.getControl());
		// Every entry below is enabled or disabled again by the menu listener each time the menu
		// opens.
		viewer.getControl().setMenu(menuPopup);

		// Registra i tooltip per la tabella
		ColumnViewerToolTipSupport.enableFor(viewer);

		// Seleziona
		MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText(Messages.seleziona);
		popupSel.setImage(Images.getDescriptor("icons/visible.gif").createImage());
		popupSel.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Adds all highlighted rows to the checked set; unlike the check-box editor, this
				// path does not test the maintenance code or the "A" state, and the menu listener
				// disables it only when a confirmed row is selected.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();

				for (Object o : objs) {
					elementSelect.add((SimpleRecord) o);
				}
				// Repaints only the touched rows so their check cell is redrawn from
				// elementSelect.
				viewer.update(objs, null);
				
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Deseleziona
		MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText(Messages.deseleziona);
		popupDes.setImage(Images.getDescriptor("icons/invisible.gif").createImage());
		popupDes.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();

				for (Object o : objs) {
					// Removal works by record equality, so rows that were never checked are
					// ignored.
					elementSelect.remove(o);
				}
				viewer.update(objs, null);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Sospendi
		MenuItem popupSospendi = new MenuItem(menuPopup, SWT.NONE);
		popupSospendi.setText(Messages.sospendi);
		popupSospendi.setImage(Images.getDescriptor("icons/sospendi.gif").createImage());
		popupSospendi.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// A progress dialog stays open while each highlighted row is suspended; true
				// selects suspension, false restoration.
				TranslateProgressMonitorDialog monitor = new TranslateProgressMonitorDialog(viewer.getGrid().getShell());
				monitor.open();
				sospendiRipristinaDocumento(true);
				monitor.close();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Ripristina
		MenuItem popupRipristina = new MenuItem(menuPopup, SWT.NONE);
		popupRipristina.setText(Messages.ripristina);
		popupRipristina.setImage(Images.getDescriptor("icons/resume.gif").createImage());
		popupRipristina.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				TranslateProgressMonitorDialog monitor = new TranslateProgressMonitorDialog(viewer.getGrid().getShell());
				monitor.open();
				sospendiRipristinaDocumento(false);
				monitor.close();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Conferma dogana estratta
		MenuItem popupConfermaDoganaEstratta = new MenuItem(menuPopup, SWT.NONE);
		popupConfermaDoganaEstratta.setText(Messages.confermadoganaestratta);
		popupConfermaDoganaEstratta.setImage(Images.getDescriptor("icons/tick_green_big.gif").createImage());
		popupConfermaDoganaEstratta.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Confirms the customs data of every highlighted row; the menu listener enables
				// this only for customs documents that are neither confirmed nor in sending.
				confermaDoganaEstratta(true);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Seleziona fornitore/bolla doganale
		MenuItem popupSelezionaFornitoreBollaDoganale = new MenuItem(menuPopup, SWT.NONE);
		popupSelezionaFornitoreBollaDoganale.setText(Messages.selezionafornitorebolladoganale);
		popupSelezionaFornitoreBollaDoganale.setImage(Images.getDescriptor("icons/pencil.png").createImage());
		popupSelezionaFornitoreBollaDoganale.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				// Only the first highlighted row is edited, even when several are selected.
				Object obj = ss.toArray()[0];

					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;

						// The customs description is remembered only when the counterparty is the
						// customs account itself.
						if (String.valueOf(record.get(CGETB00F_CDOGBB)).equals(String.valueOf(record.get(CGETB00F_CONTBB))) == true) {
							descdogana = String.valueOf(record.get(CGETB00F_DENCBB));
						}

						// The pair true,false opens the dialog in its bill-of-entry mode; the
						// auto-invoice entry below passes false,true to the same dialog class.
						SelectSupplierBillOfEntrySpainDialog SelezionaFornitoreBollaDoganaleDialog = 
								new SelectSupplierBillOfEntrySpainDialog(Display.getCurrent().getActiveShell(), 
										new BigDecimal(String.valueOf(record.get(CGETB00F_ANNOBB))), 
										new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB))), 
										String.valueOf(record.get(CGETB00F_TPIVBB)), 
										new BigDecimal(String.valueOf(record.get(CGETB00F_PROGBB))),
										String.valueOf(record.get(CGETB00F_TPGIBB)),
										String.valueOf(record.get(CGETB00F_AAPRBB)),
										new BigDecimal(String.valueOf(record.get(CGETB00F_NONPBB))),
										new BigDecimal(String.valueOf(record.get(ANNUBB_NUM))),
										true,
										false,
										String.valueOf(record.get(ERROBB)),
										String.valueOf(record.get(CGETB00F_MANUBB)));
						
						SelezionaFornitoreBollaDoganaleDialog.create();
						SelezionaFornitoreBollaDoganaleDialog.open();
						
						// Restricts the check to this one document; text keys are quoted and
						// numeric keys are not. Example: journal V, prefix 24, operation 15,
						// annulment 0 gives " AND TPGIBB = 'V' AND AAPRBB = '24' AND NONPBB = 15
						// AND ANNUBB = 0".
						String whereAgg = " AND TPGIBB = '" + String.valueOf(record.get(CGETB00F_TPGIBB)) + "'"
								+ " AND AAPRBB = " + "'"+ String.valueOf(record.get(CGETB00F_AAPRBB)) + "'"
								+ " AND NONPBB = " + String.valueOf(record.get(CGETB00F_NONPBB))
								+ " AND ANNUBB = " + String.valueOf(record.get(ANNUBB_NUM));
						
						// Re-runs the checks for the document once the dialog's open call returns;
						// the month is passed as both range bounds.
						CheckSendingVatData.check(String.valueOf(record.get(CGETB00F_ANNOBB)),
								String.valueOf(record.get(CGETB00F_MESEBB)),
								String.valueOf(record.get(CGETB00F_MESEBB)),
								String.valueOf(record.get(CGETB00F_TPIVBB)),
								String.valueOf(record.get(CGETB00F_PROGBB)),
								whereAgg,
								false);
	   					
						// This grid is reloaded first, then the transmission view's header grid,
						// so the header shows the state the check wrote.
						ricarica();
						ricaricaGridA();
					}
				}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		
		// Seleziona fornitore autofattura 
		MenuItem popupSelezionaFornitoreAutofattura = new MenuItem(menuPopup, SWT.NONE);
		popupSelezionaFornitoreAutofattura.setText(Messages.selezionafornitoreautofatturaextracee);
		popupSelezionaFornitoreAutofattura.setImage(Images.getDescriptor("icons/pencil.png").createImage());
		popupSelezionaFornitoreAutofattura.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				// Same flow as the bill-of-entry entry, for rows whose counterparty is the
				// auto-invoice supplier; again only the first highlighted row is used.
				Object obj = ss.toArray()[0];

					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						
						SelectSupplierBillOfEntrySpainDialog SelezionaFornitoreAutofatturaDialog = 
								new SelectSupplierBillOfEntrySpainDialog(Display.getCurrent().getActiveShell(), 
										new BigDecimal(String.valueOf(record.get(CGETB00F_ANNOBB))), 
										new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB))), 
										String.valueOf(record.get(CGETB00F_TPIVBB)), 
										new BigDecimal(String.valueOf(record.get(CGETB00F_PROGBB))),
										String.valueOf(record.get(CGETB00F_TPGIBB)),
										String.valueOf(record.get(CGETB00F_AAPRBB)),
										new BigDecimal(String.valueOf(record.get(CGETB00F_NONPBB))),
										new BigDecimal(String.valueOf(record.get(ANNUBB_NUM))),
										false,
										true,
										String.valueOf(record.get(ERROBB)),
										String.valueOf(record.get(CGETB00F_MANUBB)));
						
						SelezionaFornitoreAutofatturaDialog.create();
						SelezionaFornitoreAutofatturaDialog.open();

						String whereAgg = " AND TPGIBB = '" + String.valueOf(record.get(CGETB00F_TPGIBB)) + "'"
								+ " AND AAPRBB = " + "'"+ String.valueOf(record.get(CGETB00F_AAPRBB)) + "'"
								+ " AND NONPBB = " + String.valueOf(record.get(CGETB00F_NONPBB))
								+ " AND ANNUBB = " + String.valueOf(record.get(ANNUBB_NUM));
						
						// Re-checks only the edited document, through the same whereAgg key
						// filter, before both grids are reloaded.
						CheckSendingVatData.check(String.valueOf(record.get(CGETB00F_ANNOBB)),
								String.valueOf(record.get(CGETB00F_MESEBB)),
								String.valueOf(record.get(CGETB00F_MESEBB)),
								String.valueOf(record.get(CGETB00F_TPIVBB)),
								String.valueOf(record.get(CGETB00F_PROGBB)),
								whereAgg,
								false);
	   					
						ricarica();
						ricaricaGridA();
					}
				}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Annulla invio
		MenuItem popupAnnullaInvio = new MenuItem(menuPopup, SWT.NONE);
		popupAnnullaInvio.setText(Messages.annullainvio);
		popupAnnullaInvio.setImage(Images.getDescriptor("icons/clear.gif").createImage());
		popupAnnullaInvio.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Cancels the sending of the highlighted rows; the menu listener enables this only
				// for a sent row that is neither rectified nor annulled.
				annullaInvio();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// fatture rett / raggr
		MenuItem popupFattureRettRaggr = new MenuItem(menuPopup, SWT.NONE);
		popupFattureRettRaggr.setText(Messages.fatturerettificateraggruppate);
		popupFattureRettRaggr.setImage(Images.getDescriptor("icons/file_change.gif").createImage());
		popupFattureRettRaggr.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// false brings the invoices view forward instead of only creating it.
				openAdditionalData(false);
			}
		});

		// Disabilita alcune voci del menu a seconda del record scelto. Metto il
		// task in ascolto...
		menuPopup.addMenuListener(new MenuListener() {
			public void menuHidden(MenuEvent e) {
			}

			// se apro il menu pooup, controllo se sono stati selezionati un/più records (classe IStructuredSelection)
			public void menuShown(MenuEvent event) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();

				boolean hasConfirmed = false;
				boolean hasSending = false;
				boolean hasSuspended = false;
				boolean hasNotSuspended = false;
				boolean isBillOfEntry = false;
				boolean assignCode = false;
				boolean autoInvoice = false;

				for (Object obj : objs) {
					SimpleRecord sr = (SimpleRecord) obj;

					if (sr.get(STATE_FIELD_B).equals("C")) {
						hasConfirmed = true;
					}

					if (sr.get(STATE_FIELD_B).equals("I")) {
						hasSending = true;
					}

					// A mixed selection sets both hasSuspended and hasNotSuspended, which later
					// disables both Sospendi and Ripristina.
					if (TipoManutenzione.fromString((String) sr.get(CGETB00F_MANUBB)).isSospeso()) {
						hasSuspended = true;
					} else {
						hasNotSuspended = true;
					}

					// The customs flag is a Boolean, so the comparison is with true and not with a
					// string.
					if (sr.get(CGETB00F_DOGABB).equals(true)) {
						isBillOfEntry = true;
					}

					if (sr.get(CGETB00F_CONTBB).equals(autoInvoiceSupplier)) {
						autoInvoice = true;
					}

					// The preference table is queried once per selected row and only its first
					// result row is read.
					PreparedStatement ps = null;
					ResultSet rs = null;
					String sql = "";
					try {
						sql = "SELECT NOIXCHKF FROM "
								+ SqlLibrary.getInstance().getFileLibraryName("FTPSET55F");
						ps = StatementFactory.newReadOnlyPreparedStatement(sql);
						rs = ps.executeQuery();
						String sendType = "";
						if (rs.next()) {
							sendType = rs.getString(1);
						}
						// assignCode is true only for a row in state "I" when the preference value
						// is "1"; each row overwrites it, so the last row decides.
						if (sr.get(STATE_FIELD_B).toString().trim().equals("I".trim()) && sendType.equals("1")) {
							assignCode = true;
						} else {
							assignCode = false;
						}
					} catch (SQLException e1) {
						log.error("Errore in reperimento informazioni dal file delle preferenze: " + e1);
					} finally {
						try {
							if (rs != null && !rs.isClosed())
								rs.close();
						} catch (SQLException e) {
							log.error("Errore in chiusura cursore result in reperimento informazioni dal file delle preferenze: " + e);
						}
						try {
							if (ps != null && !ps.isClosed())
								ps.close();
						} catch (SQLException e) {
							log.error("Errore in chiusura cursore statement in reperimento informazioni dal file delle preferenze: " + e);
						}
					}

					// Set inside the loop, so the last selected row decides. Example: selecting a
					// plain "I" row and then a "C" row leaves Annulla invio disabled.
					if (sr.get(STATE_FIELD_B).equals("I") && (boolean) sr.get(CGETB00F_RETTBB)) {
						popupAnnullaInvio.setEnabled(false);
					} else if (sr.get(STATE_FIELD_B).equals("I") && (boolean) sr.get(CGETB00F_ANNUBB)) {
						popupAnnullaInvio.setEnabled(false);
					} else if (sr.get(STATE_FIELD_B).equals("I")) {
						popupAnnullaInvio.setEnabled(true);
					} else {
						popupAnnullaInvio.setEnabled(false);
					}
				}

				// Se c'è un record Confermato il menu per operare sullo stato dei
				// documenti si disabilita
				if (hasConfirmed) {
					popupSospendi.setEnabled(false);
					popupRipristina.setEnabled(false);
					popupSel.setEnabled(false);
					popupDes.setEnabled(false);
				} else {
					// Sospendi needs no suspended row and Ripristina needs every row suspended.
					// Example: one suspended and one active row disables both.
					popupSospendi.setEnabled(!hasSuspended);
					popupRipristina.setEnabled(hasSuspended && !hasNotSuspended);
					popupSel.setEnabled(true);
					popupDes.setEnabled(true);
				}

				// Abbiamo proceduto alla selezione di documenti bolla doganale, adesso abilitiamo la voce
				// corrispondente nel popup menu
				if (isBillOfEntry) {
					popupConfermaDoganaEstratta.setEnabled(true);
					popupSelezionaFornitoreBollaDoganale.setEnabled(true);
				} else {
					popupConfermaDoganaEstratta.setEnabled(false);
					popupSelezionaFornitoreBollaDoganale.setEnabled(false);
				}
				// Abbiamo proceduto alla selezione di documenti autofattura, adesso abilitiamo la voce
				// corrispondente nel popup menu
				if (autoInvoice) {
					popupSelezionaFornitoreAutofattura.setEnabled(true);
				} else {
					popupSelezionaFornitoreAutofattura.setEnabled(false);
				}
				// Se c'è almeno un elemento già confermato o in invio disattiviamo
				// documento dogana
				if (hasConfirmed
						|| hasSending) {
					popupConfermaDoganaEstratta.setEnabled(false);
					popupSelezionaFornitoreBollaDoganale.setEnabled(false);
					popupSelezionaFornitoreAutofattura.setEnabled(false);
				}
			}
		});// End menupopup

		// Creazione dei metadata della griglia
		Metadata metadata = new Metadata();
		GridWrapper gridWrapper = new GridWrapper(viewer, metadata);
		metadata.add(new ColumnMetadata(Messages.selezione, FLSEL, DataType.BOOL, true, false, Boolean.valueOf(false),
				false, false, 80));
		metadata.add(new ColumnMetadata(Messages.anomalia, ANOMALY, DataType.BOOL, false, true, Boolean.valueOf(false), false,
				false, 80));
		metadata.add(new ColumnMetadata(Messages.documentodogana, CGETB00F_DOGABB, DataType.BOOL, false, true, Boolean.valueOf(false), false,
				false, 150));
		metadata.add(
				new ColumnMetadata(Messages.emessericevute, CGETB00F_EMRCBB, DataType.STRING, false, true, null, false, false, 150));
		metadata.add(new ColumnMetadata(Messages.controparte, CGETB00F_CONTBB, DataType.STRING, true, true, null, false, false, 120));
		metadata.add(new ColumnMetadata(Messages.descrizionecontroparte, CGETB00F_DENCBB, DataType.STRING, false, true, null, false,
				false, 180));
		metadata.add(new ColumnMetadata(Messages.contodogana, CGETB00F_CDOGBB, DataType.STRING, true, true, null, false, false, 120));
		metadata.add(new ColumnMetadata(Messages.documentoinviato, DOC_INV, DataType.BOOL, false, true, Boolean.valueOf(false), false,
				false, 150));
		metadata.add(new ColumnMetadata(Messages.documentorettificato, CGETB00F_RETTBB, DataType.BOOL, false, true, Boolean.valueOf(false),
				false, false, 170));
		// The boolean annulment column; the numeric ANNUBB_NUM further down carries the same
		// caption.
		metadata.add(new ColumnMetadata(Messages.documentoannullato, CGETB00F_ANNUBB, DataType.BOOL, false, true, Boolean.valueOf(false),
				false, true, 170));// colonna annullamento
		metadata.add(new ColumnMetadata(Messages.datifattureraggruppate, DATI_FATT_RAGGR, DataType.BOOL, false, true, Boolean.valueOf(false),
				false, false, 200));
		metadata.add(new ColumnMetadata(Messages.datifattureraggruppatestringa, DATI_FATT_RAGGR_STR, DataType.STRING, false, true, null,
				false, true, 200));
		metadata.add(new ColumnMetadata(Messages.datifatturerettificate, DATI_FATT_RETT, DataType.BOOL, false, true, Boolean.valueOf(false),
				false, false, 170));
		metadata.add(new ColumnMetadata(Messages.datifatturerettificatestringa, DATI_FATT_RETT_STR, DataType.STRING, false, true, null,
				false, true, 200));
		metadata.add(
				new ColumnMetadata(Messages.datiimmobili, DATI_IMM, DataType.BOOL, false, true, Boolean.valueOf(false), false, false, 170));
		metadata.add(new ColumnMetadata(Messages.datadocumento, CGETB00F_DTFTBB, DataType.DATE, false, true, null, false, false, 140));
		metadata.add(new ColumnMetadata(Messages.numerodocumento, CGETB00F_SERIBB, DataType.STRING, false, true, null, false, false, 150));
		metadata.add(new ColumnMetadata(Messages.tipodocumento, CGETB00F_TPFTBB, DataType.STRING, false, true, null, false, false, 150));
		metadata.add(new ColumnMetadata(Messages.descrizionetipodocumento, CGETB00F_DSTFBB, DataType.STRING, false, true, null, false,
				false, 200));
		metadata.add(new ColumnMetadata(Messages.totaledocumento, CGETB00F_IMPOBB, DataType.DECIMAL, false, true, null, false, false,
				170));
		metadata.add(new ColumnMetadata(Messages.dataregistrazione, CGETB00F_DTRGBB, DataType.DATE, false, true, null, false, false, 150));

		metadata.add(new ColumnMetadata(Messages.giornaleiva, CGETB00F_TPGIBB, DataType.STRING, false, true, null, false, false, 100));
		metadata.add(new ColumnMetadata(Messages.prefissoanno, CGETB00F_AAPRBB, DataType.STRING, false, true, null, false, false, 100));
		metadata.add(
				new ColumnMetadata(Messages.numerooperazione, CGETB00F_NONPBB, DataType.DECIMAL, false, true, null, false, false, 150));

		metadata.add(new ColumnMetadata(Messages.codiceinvio, CGETB00F_CDFRBB, DataType.STRING, false, true, null, false, true, 100));
		metadata.add(new ColumnMetadata(Messages.nomefilecreato, CGETB00F_NMFLBB, DataType.STRING, false, true, null, false, false, 150));
		metadata.add(new ColumnMetadata(Messages.anno, CGETB00F_ANNOBB, DataType.DECIMAL, false, true, null, false, true, 120));
		metadata.add(new ColumnMetadata(Messages.mese, CGETB00F_MESEBB, DataType.DECIMAL, false, true, null, false, true, 120));
		metadata.add(new ColumnMetadata(Messages.tipoinvio, CGETB00F_TPIVBB, DataType.STRING, false, true, null, false, true, 80));
		metadata.add(new ColumnMetadata(Messages.progressivoinvio, CGETB00F_PROGBB, DataType.DECIMAL, false, true, null, false, true, 80));
		metadata.add(new ColumnMetadata(Messages.recordmanutenzionato, CGETB00F_MANUBB, DataType.STRING, false, true, null, false, true, 80));
		metadata.add(new ColumnMetadata(Messages.anomaliadogana, A_DOG, DataType.STRING, false, true, null, false, true, 80));
		metadata.add(new ColumnMetadata(Messages.errorib, ERROBB, DataType.STRING, false, true, null, false, true, 120));
		metadata.add(new ColumnMetadata(Messages.statob, STATE_FIELD_B, DataType.STRING, false, true, null, false, true, 80));
		metadata.add(new ColumnMetadata(Messages.documentoannullato, ANNUBB_NUM, DataType.DECIMAL, false, true, null, false, true, 80));// colonna annullamento
		// DESGBB has an empty caption; its value is read by loadDetailView and passed to the
		// detail form.
		metadata.add(new ColumnMetadata("", CGETB00F_DESGBB, DataType.STRING, false, true, null, false, true, 80));
		try {
			// The provider receives the shared elementSelect set; a SQLException here is only
			// logged and provider stays null.
			provider = new ImmediateSendingExtractedInvoicesDataContentProvider(metadata, elementSelect);
		} catch (SQLException e1) {
			log.error("Errore in creazione oggetto provider: " + e1);
		}
		// Set delle CellLabelEditors
		gridWrapper.setEditor(FLSEL, new CheckEditingSupport(viewer) {

			public void setValue(Object element, Object value) {
				SimpleRecord elem = (SimpleRecord) element;
				if (!TipoManutenzione.fromString((String) elem.get(CGETB00F_MANUBB)).isSospeso()
						&& !((String) elem.get(STATE_FIELD_B)).equals("A")) {
					if ((boolean) value) {
						elementSelect.add(elem);
					} else {
						elementSelect.remove(elem);
					}
				}
			}
		});


		// For the remaining check columns setValue only repaints, so a click is discarded and the
		// cell is redrawn from the record by GridCellCheckProvider.
		gridWrapper.setEditor(ANOMALY, new CheckEditingSupport(viewer) {

			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		gridWrapper.setEditor(DOC_INV, new CheckEditingSupport(viewer) {

			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		gridWrapper.setEditor(DATI_FATT_RAGGR, new CheckEditingSupport(viewer) {

			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		gridWrapper.setEditor(DATI_FATT_RETT, new CheckEditingSupport(viewer) {

			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		gridWrapper.setEditor(CGETB00F_RETTBB, new CheckEditingSupport(viewer) {

			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});
		
		//set editor colonna annullamento
		gridWrapper.setEditor(CGETB00F_ANNUBB,new CheckEditingSupport(viewer) {
			public void setValue(Object element,Object value){
				viewer.update(element, null);
			}
		});

		gridWrapper.setEditor(CGETB00F_DOGABB, new CheckEditingSupport(viewer) {

			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}

		});

		// Set del LabelProvider
		setLabelProvider(metadata, gridWrapper, FLSEL, true);
		setLabelProvider(metadata, gridWrapper, ANOMALY, true);
		setLabelProvider(metadata, gridWrapper, CGETB00F_DOGABB, true);
		setLabelProvider(metadata, gridWrapper, CGETB00F_EMRCBB, true);
		setLabelProvider(metadata, gridWrapper, CGETB00F_CONTBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_DENCBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_CDOGBB, false);
		setLabelProvider(metadata, gridWrapper, DOC_INV, true);
		setLabelProvider(metadata, gridWrapper, CGETB00F_RETTBB, true);
		setLabelProvider(metadata, gridWrapper, CGETB00F_ANNUBB, true);
		setLabelProvider(metadata, gridWrapper, ANNUBB_NUM, false);
		setLabelProvider(metadata, gridWrapper, DATI_FATT_RAGGR, true);
		setLabelProvider(metadata, gridWrapper, DATI_FATT_RAGGR_STR, false);
		setLabelProvider(metadata, gridWrapper, DATI_FATT_RETT, true);
		setLabelProvider(metadata, gridWrapper, DATI_FATT_RETT_STR, false);
		setLabelProvider(metadata, gridWrapper, DATI_IMM, true);
		setLabelProvider(metadata, gridWrapper, CGETB00F_DTFTBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_SERIBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_TPFTBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_DSTFBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_IMPOBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_DTRGBB, false);

		setLabelProvider(metadata, gridWrapper, CGETB00F_TPGIBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_AAPRBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_NONPBB, false);

		setLabelProvider(metadata, gridWrapper, CGETB00F_CDFRBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_NMFLBB, false);
		setLabelProvider(metadata, gridWrapper, A_DOG, false);
		setLabelProvider(metadata, gridWrapper, ERROBB, false);
		setLabelProvider(metadata, gridWrapper, CGETB00F_DESGBB, false);

		// The content provider is attached only after editors and label providers are in place.
		viewer.setContentProvider(provider);

		// The actions are kept in fields so refreshActionState can recompute their enablement
		// after each reload.
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		//Refresh
		refAction = new RefreshAction();
		tbm.add(refAction);
		tbm.add(new Separator());
		//Visualizza sospesi
		showSuspendedAction = new ShowSuspendedAction();
		tbm.add(showSuspendedAction);
		tbm.add(new Separator());
		//Crea xml per i documenti selezionati
		createXML = new CreateXML();
		tbm.add(createXML);
		tbm.add(new Separator());
		//Riestrai per rettifica
	    crAction = new CopyForReplacementAction();
		tbm.add(crAction);
		tbm.add(new Separator());
			

		// Keeps the invoices view in step with the selection, but only when that view is already
		// open; openAdditionalData(true) creates it without activating it.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				IViewPart fattRettRaggr = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.findView("it.smi.adex.v.ImmediateSendingVatDataInvoices");
				
				if (fattRettRaggr != null) {
					openAdditionalData(true);
				}
			}

		});

		// "D" is the same mode string passed to every GridCellLabelProvider in this class.
		gridWrapper.apply("D");

		QueryColumnTrackerManager trackerManager = GridWrapper.get(viewer).getTrackerManager();
		trackerManager.setOpen(true);
		// The first row is selected so that the menu and the detail view have a current record
		// from the start.
		viewer.getGrid().setSelection(0);

		// Called both before and after the grid listener is added; each action's enablement
		// follows the current item count.
		refreshActionState();

		// Widget selection, not viewer selection, drives the detail form view.
		viewer.getGrid().addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				loadDetailView();
			}

			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});

		refreshActionState();
	}
	
	
	/**
	 * Reads the supplier code from a fixed substring of the DSIEXCEE data area found through the
	 * library list. Any exception (no connection, no data area, text too short) switches to the
	 * first FTPAE55F row flagged FORNAUTEC = 'S'. A blank substring yields an empty code with no
	 * fallback; an SQL failure before the reset keeps the previous code.
	 */
	private static void retrievingAutoInvoiceSupplier() {
		try {
			IConnectionISeries connection = (IConnectionISeries) ConnectionFactory.getInstance()
					.getCurrentISeriesConnection();
			QSYSObjectPathName path = new QSYSObjectPathName("*LIBL", "DSIEXCEE", "DTAARA");
			CharacterDataArea dataArea = new CharacterDataArea(connection.getConnection(), path.getPath()); //$NON-NLS-1$
			autoInvoiceSupplier = dataArea.read().substring(13, 21).trim();
		} catch (Exception e) {
			try {
				selectAutoInvoiceSupplier = "SELECT CODCLI"
						+ " FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPAE55F") 
						+ " WHERE FORNAUTEC" + " = 'S'";
				psAutoInvoiceSupplier = StatementFactory.newPreparedStatement(selectAutoInvoiceSupplier);
				rsAutoInvoiceSupplier = psAutoInvoiceSupplier.executeQuery();
				// Cleared before reading so that an empty result set leaves no earlier code
				// behind.
				autoInvoiceSupplier = "";
				if (rsAutoInvoiceSupplier.next()) {
					autoInvoiceSupplier = rsAutoInvoiceSupplier.getString("CODCLI");
				}
			} catch (SQLException e1) {
				log.error("Errore in reperimento fornitore autofattura contrassegnato nell'estensione clienti/fornitori: " + e1);
			} finally {
				try {
					if (rsAutoInvoiceSupplier != null && !rsAutoInvoiceSupplier.isClosed())
						rsAutoInvoiceSupplier.close();
				} catch (SQLException e2) {
					log.error("Errore in chiusura cursore result in reperimento fornitore autofattura contrassegnato nell'estensione clienti/fornitori: " + e2);
				}
				try {
					if (psAutoInvoiceSupplier != null && !psAutoInvoiceSupplier.isClosed())
						psAutoInvoiceSupplier.close();
				} catch (SQLException e3) {
					log.error("Errore in chiusura cursore statement in reperimento fornitore autofattura contrassegnato nell'estensione clienti/fornitori: " + e3);
				}
			}
		}
	}

	/**
	 * Needs exactly one highlighted row: with more it only shows a message, with one it opens the
	 * send-code dialog on that row's header key, file name and send code. The grid is reloaded in
	 * both cases.
	 */
	protected void sendCheckCodeDialog() {
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object[] objs = ss.toArray();
		
		if (objs.length > 1) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
			mb.setText(getTitle());
			mb.setMessage(String.format(Messages.selezionareunsolorecord));
			mb.open();
		} else {
			if (objs[0] instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) objs[0];
				SendCheckCodeSpainDialog AssegnaCodiceInvio = 
						new SendCheckCodeSpainDialog(Display.getCurrent().getActiveShell(), 
								new BigDecimal(String.valueOf(record.get(CGETB00F_ANNOBB))), 
								new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB))), 
								String.valueOf(record.get(CGETB00F_TPIVBB)), 
								new BigDecimal(String.valueOf(record.get(CGETB00F_PROGBB))),
								String.valueOf(record.get(CGETB00F_NMFLBB)).trim(),
								String.valueOf(record.get(CGETB00F_CDFRBB)).trim());
				
				AssegnaCodiceInvio.create();
				AssegnaCodiceInvio.open();
			}
		}
		ricarica();
	}

	/**
	 * Suspends (true) or restores (false) each highlighted row. Confirmed rows are skipped with a
	 * message, and a false result or an exception shows the error text, with an empty string when
	 * the exception has no message. After the loop the header state is recomputed once.
	 */
	protected void sospendiRipristinaDocumento(boolean sospendi) {

		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object[] objs = ss.toArray();
		if (objs.length == 0) {
			return;
		}
		for (Object object : objs) {
			if (object instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) object;

				BigDecimal year = new BigDecimal(String.valueOf(record.get(CGETB00F_ANNOBB)));
				BigDecimal month = new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB)));
				String type = String.valueOf(record.get(CGETB00F_TPIVBB));
				BigDecimal prog = new BigDecimal(String.valueOf(record.get(CGETB00F_PROGBB)));
				String tpGi = String.valueOf(record.get(CGETB00F_TPGIBB));
				String aaPr = String.valueOf(record.get(CGETB00F_AAPRBB));
				BigDecimal nonp = new BigDecimal(String.valueOf(record.get(CGETB00F_NONPBB)));
				BigDecimal annulment = new BigDecimal(String.valueOf(record.get(ANNUBB_NUM)));

				// Confirmed rows are refused individually, and the loop continues with the other
				// rows.
				if (record.get(STATE_FIELD_B).equals("C")) {// record già confermato
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage(String.format(Messages.ildocumentononpuoesseresospesoperchegiaconfermata));
					mb.open();
				} else {
					boolean isOk = false;
					// recupero notizie aggiuntive da parte di eventuali errori provenienti dalle operazioni eseguite
					// sul database
					String dettaglioErrore = "";
					try {
						isOk = ImmediateSendingExtractedInvoicesDataUtils.sospendiRipristinaDocumento(sospendi, year, month, type,
								prog, tpGi, aaPr, nonp, annulment);
					} catch (Exception e1) {
						log.error("Errore in sospendi/ripristina documento: " + e1);
						dettaglioErrore = e1.getMessage();
						if (dettaglioErrore == null) {
							dettaglioErrore = "";
						}
					}
					if (!isOk) { // operazione di sospendi/ripristina non eseguita, dare un
									// messaggio a video che riporta il motivo
						MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
						mb.setText(getTitle());
						mb.setMessage(Messages.erroreduranteloperazionedisospensioneripristina + dettaglioErrore);
						mb.open();
					}
				}
			}
		}

		// Aggiornamento stato della testata
		CheckSendingVatData.check(String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_ANNOBB)),
				String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_MESEBB)),
				String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_MESEBB)),
				String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_TPIVBB)),
				String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_PROGBB)), "",
				false);

		ricarica();
		ricaricaGridA();

	}

	/**
	 * Reloads the transmission (header) view only if it is open in the active page; when it is
	 * closed nothing happens.
	 */
	protected void ricaricaGridA() {
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView("it.smi.adex.v.ImmediateSendingVatDataTransmission");
		if (view != null) {
			ImmediateSendingVatDataTransmissionView provTotView = (ImmediateSendingVatDataTransmissionView) view;
			provTotView.ricarica(provTotView.getViewer());
		}
	}

	/**
	 * For each highlighted row, calls the customs confirmation with the full document key, the
	 * account, the customs code and the remembered description. Each document is then re-checked
	 * through whereAgg even when the confirmation failed, and both grids are reloaded once at the
	 * end.
	 */
	protected void confermaDoganaEstratta(boolean conferma) {
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object[] objs = ss.toArray();
		for (Object object : objs) {
			if (object instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) object;

				BigDecimal year = new BigDecimal(String.valueOf(record.get(CGETB00F_ANNOBB)));
				BigDecimal month = new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB)));
				String type = String.valueOf(record.get(CGETB00F_TPIVBB));
				BigDecimal prog = new BigDecimal(String.valueOf(record.get(CGETB00F_PROGBB)));
				String tpGi = String.valueOf(record.get(CGETB00F_TPGIBB));
				String aaPr = String.valueOf(record.get(CGETB00F_AAPRBB));
				BigDecimal nonp = new BigDecimal(String.valueOf(record.get(CGETB00F_NONPBB)));
				String conto = String.valueOf(record.get(CGETB00F_CONTBB));
				BigDecimal annulment = new BigDecimal(String.valueOf(record.get(ANNUBB_NUM)));
				String error = String.valueOf(record.get(ERROBB));
				String manu = String.valueOf(record.get(CGETB00F_MANUBB));
				String dogana = String.valueOf(record.get(CGETB00F_CDOGBB));
				// descdogana changes only when the counterparty is the customs account; otherwise
				// the value from an earlier row or menu action is passed on.
				if (conto.equals(dogana) == true) {
					descdogana = String.valueOf(record.get(CGETB00F_DENCBB));
				}
				boolean isOk = false;
				// recupero notizie aggiuntive da parte di eventuali errori provenienti dalle operazioni eseguite sul database
				String dettaglioErrore = "";
				try {
					isOk = ImmediateSendingExtractedInvoicesDataUtils.confermaDoganaEstratta(conferma, year, month, type, prog, tpGi, aaPr, nonp, conto, annulment, error, manu, dogana, descdogana);
				} catch (Exception e1) {
					log.error("Errore in conferma dogana estratta: " + e1);
					dettaglioErrore = e1.getMessage();
					if (dettaglioErrore == null) {
						dettaglioErrore = "";
					}
				}
				if (!isOk) { // operazione di conferma dogana non eseguita,
								// dare un messaggio a video che riporta il motivo
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage(Messages.erroreduranteloperazionediconfermadogana + dettaglioErrore);
					mb.open();
				}

				String whereAgg = " AND TPGIBB = '" + String.valueOf(record.get(CGETB00F_TPGIBB)) + "'"
						+ " AND AAPRBB = " + "'"+ String.valueOf(record.get(CGETB00F_AAPRBB)) + "'"
						+ " AND NONPBB = " + String.valueOf(record.get(CGETB00F_NONPBB))
						+ " AND ANNUBB = " + String.valueOf(record.get(ANNUBB_NUM));
				
				CheckSendingVatData.check(String.valueOf(record.get(CGETB00F_ANNOBB)),
						String.valueOf(record.get(CGETB00F_MESEBB)),
						String.valueOf(record.get(CGETB00F_MESEBB)),
						String.valueOf(record.get(CGETB00F_TPIVBB)),
						String.valueOf(record.get(CGETB00F_PROGBB)),
						whereAgg,
						false);
			}
		}
		ricarica();
		ricaricaGridA();
	}

	/**
	 * Entry point used by other views: it restricts the provider to one header key, remembers the
	 * key and reloads.
	 */
	public void filterByKey(BigDecimal year, BigDecimal month, String type, BigDecimal prog) {
		provider.setFilter(year, month, type, prog);
		actualYear = year;
		actualMonth = month;
		actualType = type;
		actualProg = prog;
		ricarica();
	}

	/**
	 * Cancels the sending of each highlighted row, reporting failures one by one, then refreshes
	 * the header state once from the first highlighted row's key and reloads both grids.
	 */
	private void annullaInvio() {
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
		Object[] objs = ss.toArray();
		if (objs.length == 0) {
			return;
		}
		for (Object object : objs) {
			if (object instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) object;

				BigDecimal year = new BigDecimal(String.valueOf(record.get(CGETB00F_ANNOBB)));
				BigDecimal month = new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB)));
				String type = String.valueOf(record.get(CGETB00F_TPIVBB));
				BigDecimal prog = new BigDecimal(String.valueOf(record.get(CGETB00F_PROGBB)));
				String tpGi = String.valueOf(record.get(CGETB00F_TPGIBB));
				String aaPr = String.valueOf(record.get(CGETB00F_AAPRBB));
				BigDecimal nonp = new BigDecimal(String.valueOf(record.get(CGETB00F_NONPBB)));
				BigDecimal annulment = new BigDecimal(String.valueOf(record.get(ANNUBB_NUM)));

				boolean isOk = false;
				// recupero notizie aggiuntive da parte di eventuali errori provenienti dalle operazioni eseguite sul database
				String dettaglioErrore = "";
				try {
					isOk = ImmediateSendingExtractedInvoicesDataUtils.annullaInvio(year, month, type, prog, tpGi, aaPr, nonp, annulment);
				} catch (Exception e1) {
					log.error("Errore in annulla invio: " + e1);
					dettaglioErrore = e1.getMessage();
					if (dettaglioErrore == null) {
						dettaglioErrore = "";
					}
				}
				if (!isOk) { // operazione di annulla invio non eseguita,
								// dare un messaggio a video che riporta il motivo
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
					mb.setText(getTitle());
					mb.setMessage(Messages.erroreduranteloperazionediannullainvio + dettaglioErrore);
					mb.open();
				}
			}
		}
		// Aggiornamento stato della testata
		ImmediateSendingExtractedInvoicesDataUtils.AggiornaStatoRecordA(
				new BigDecimal(String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_ANNOBB))),
				new BigDecimal(String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_MESEBB))),
				String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_TPIVBB)),
				new BigDecimal(String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_PROGBB))));
		ricarica();
		ricaricaGridA();
	}

	/**
	 * With reload false the invoices view is shown and activated; with true it is created without
	 * being activated. An empty selection passes zeros and empty strings as the key; otherwise the
	 * first row's key is sent.
	 */
	private void openAdditionalData(boolean reload) { // si richiama la
														// view relativa
														// alle fatture
														// rettificate e
														// raggruppate
		ImmediateSendingVatDataInvoicesView totView = null;

		Boolean solaVisualizzazione = false;

		try {
			if (!reload) {
				totView = (ImmediateSendingVatDataInvoicesView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView("it.smi.adex.v.ImmediateSendingVatDataInvoices");
			} else {
				totView = (ImmediateSendingVatDataInvoicesView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView("it.smi.adex.v.ImmediateSendingVatDataInvoices", null, IWorkbenchPage.VIEW_CREATE);
			}

			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			if (objs.length == 0) {
				totView.filterByKey(BigDecimal.ZERO, BigDecimal.ZERO, "", BigDecimal.ZERO, "", "", BigDecimal.ZERO, BigDecimal.ZERO, "",
						false);
			} else {

			SimpleRecord record = (SimpleRecord) objs[0];

				if (record != null) {
					// Rows in state "C" or "I" open the invoices view with the last filter
					// argument set to true.
					if (record.get(STATE_FIELD_B).equals("C") || record.get(STATE_FIELD_B).equals("I")) {
						solaVisualizzazione = true;
					}

					totView.filterByKey(new BigDecimal(String.valueOf(record.get(CGETB00F_ANNOBB))),
							new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB))),
							String.valueOf(record.get(CGETB00F_TPIVBB)),
							new BigDecimal(String.valueOf(record.get(CGETB00F_PROGBB))),
							String.valueOf(record.get(CGETB00F_TPGIBB)),
							String.valueOf(record.get(CGETB00F_AAPRBB)),
							new BigDecimal(String.valueOf(record.get(CGETB00F_NONPBB))),
							new BigDecimal(String.valueOf(record.get(ANNUBB_NUM))),
							new String(String.valueOf(record.get(CGETB00F_TPFTBB))),
							Boolean.valueOf(solaVisualizzazione));
				}
			}
		} catch (PartInitException e1) {
			log.error("Errore in apertura view fatture rettificate/raggruppate: " + e1);
		}
	}

	private void loadDetailView() {
		// The form view is looked up on each selection, so a view closed in the meantime is not
		// kept.
		IViewPart detailView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(ImmediateSendingExtractedInvoicesDataFormView.ID);

		if (detailView != null) {

			ImmediateSendingExtractedInvoicesDataFormView detPer = (ImmediateSendingExtractedInvoicesDataFormView) detailView;

			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			
			// With no selection the form gets the no-argument setValLoadData before loading,
			// instead of a record key.
			if (objs.length == 0) {
				detPer.setValLoadData();
				detPer.loadData();
				return;
			}

			SimpleRecord record = (SimpleRecord) objs[0];
			if (record != null) {
				// Besides the document key, the form receives the maintenance code,
				// issued/received code, DESGBB and state of the first highlighted row.
				detPer.setValLoadData(new BigDecimal(String.valueOf(record.get(CGETB00F_ANNOBB))),
						new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB))),
						String.valueOf(record.get(CGETB00F_TPIVBB)), new BigDecimal(String.valueOf(record.get(CGETB00F_PROGBB))),
						String.valueOf(record.get(CGETB00F_TPGIBB)), String.valueOf(record.get(CGETB00F_AAPRBB)),
						new BigDecimal(String.valueOf(record.get(CGETB00F_NONPBB))),
						String.valueOf(record.get(CGETB00F_MANUBB)), String.valueOf(record.get(CGETB00F_EMRCBB)),
						String.valueOf(record.get(CGETB00F_DESGBB)),
									String.valueOf(record.get(STATE_FIELD_B)));
				detPer.loadData();
			}

		}
	}

	/*
	 * Classe RefreshAction
	 */
	class RefreshAction extends Action {
		public RefreshAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText(Messages.ricarica);
		}

		public void run() {
			ricarica();
		}

		public boolean isEnabled() {
			if (viewer.getGrid().getItemCount() > 0)
				return true;
			return false;
		}
	}

	/**
	 * Check-box action; its checked state is passed to the provider as the suspended-rows filter
	 * before the grid reloads.
	 */
	class ShowSuspendedAction extends Action {
		public ShowSuspendedAction() {
			super(Messages.visualizzasospesi, AS_CHECK_BOX);
			setId("showSuspended");
			setImageDescriptor(Images.getDescriptor("icons/show_suspended.gif"));
			setToolTipText(Messages.visualizzasospesi);
		}

		public void run() {
			provider.setFilterSuspended(isChecked());
			ricarica();
		}

		public boolean isEnabled() {
			if (viewer.getGrid().getItemCount() > 0)
				return true;
			return false;
		}
	}

	/**
	 * Builds the XML file for the checked rows; it does not override isEnabled, so
	 * refreshActionState keeps its stored enablement.
	 */
	class CreateXML extends Action {

		public CreateXML() {
			super(Messages.creaxmldocumentiselezionati);
			setId(Messages.createxml);
			setImageDescriptor(Images.getDescriptor("icons/file_change.gif")); //$NON-NLS-1$
			setToolTipText(Messages.creaxmldocumentiselezionati);
		}

		public void run() {
			boolean xmlCanNotGenerated = false;
			boolean xmlError = false;
			String whereAgg = "";
			// Returns before the progress dialog opens when the send function is disabled.
			if (ImmediateSendingExtractedInvoicesDataUtils.isSendFunctionDisabled(this.getDescription(), viewer.getGrid().getShell())) {
				return;
			}			
			TranslateProgressMonitorDialog monitor = new TranslateProgressMonitorDialog(viewer.getGrid().getShell());
			monitor.open();
			if (!elementSelect.isEmpty()) {
				// Splits the checked rows: state "C" or "I" goes to elementError, the rest to
				// elementExtract, and each extractable row adds one OR'd key group to whereAgg.
				for (Iterator<SimpleRecord> i = elementSelect.iterator(); i.hasNext();) {
					SimpleRecord elem = i.next();
					if (elem.get(STATE_FIELD_B).equals("C") || elem.get(STATE_FIELD_B).equals("I")) {
						elementError.add(elem);
					} else {
						elementExtract.add(elem);
						if (whereAgg.equals("")) {
							whereAgg += " AND (";
							} else {
								whereAgg += " OR ";
							}
						// Example with operations 15 and 16 in journal V, prefix 24: " AND (
						// (TPGIBB = 'V' AND AAPRBB = '24' AND NONPBB = 15 AND ANNUBB = 0) OR
						// (TPGIBB = 'V' AND AAPRBB = '24' AND NONPBB = 16 AND ANNUBB = 0))".
						whereAgg += " (TPGIBB = '" + String.valueOf(elem.get(CGETB00F_TPGIBB)) + "'"
						+ " AND AAPRBB = " + "'"+ String.valueOf(elem.get(CGETB00F_AAPRBB)) + "'"
						+ " AND NONPBB = " + String.valueOf(elem.get(CGETB00F_NONPBB))
						+ " AND ANNUBB = " + String.valueOf(elem.get(ANNUBB_NUM)) + ")";
					}
				}
				// The closing parenthesis is appended even when no row was extractable; the clause
				// is then only ")", but the empty copy below stops it from being used.
				whereAgg += ")";
				if (elementError.size() != 0) {
					// Answering no abandons the run and clears only the working sets;
					// elementSelect and its check marks stay.
					if (!UIUtils.getConfirmQuestionMessage(titleMessageDialog, confirmErrorMsg)) {
						// Abbandono l'operazione
						elementError.clear();
						elementExtract.clear();
					} else {
						// Continuo...
						// Sbianco la lista di selezione e faccio la
						// deseleziozione grafica
						Object[] objs = elementSelect.toArray();
						elementSelect.clear();
						viewer.update(objs, null);
						// The extractable rows are copied before the working sets are cleared;
						// only the copy's emptiness is tested afterwards.
						HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
						elementExtract.clear();
						elementError.clear();
						
						if (!cp.isEmpty()) {
							// The header key comes from the first element of the array taken from
							// elementSelect, whose order follows the HashSet, and may be a
							// rejected row; check returning true means extraction errors block the
							// XML.
							if (CheckSendingVatData.check(String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_ANNOBB)),
									String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_MESEBB)),
									String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_MESEBB)),
									String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_TPIVBB)),
									String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_PROGBB)), 
									whereAgg,
									false)) {
								xmlCanNotGenerated = true;
							}else {
								//CREATE XML
								if(CreateXmlSpain.createXml(
										String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_ANNOBB)),
										String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_MESEBB)),
										String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_TPIVBB)),
										new BigDecimal(((SimpleRecord) objs[0]).get(CGETB00F_PROGBB).toString()),
										xmlError,
										whereAgg))
									xmlError = true;
							}
							if (xmlCanNotGenerated) {
								MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
								mb.setText(getTitle());
								mb.setMessage(Messages.presentierrorinellestrazione);
								mb.open();
							} else {
								// When the XML finished with errors, confirming the dialog opens
								// the configured service directory in the desktop file manager.
								if (xmlError) {
									  if (MessageDialog.openConfirm(viewer.getGrid().getShell(),
									      getTitle(), Messages.elaborazioneterminataconerrori)) {
									     try {
									    	 Desktop.getDesktop().open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathSpain())); 
									     } catch (IOException e) {
									      e.printStackTrace();
									     }
									    }
								} else {
									MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
									mb.setText(getTitle());
									mb.setMessage(Messages.elaborazionecompletata);
									mb.open();
								}	
								ricarica();
							}
						}
					}
				} else {
					// No rejected rows: the selection is cleared and repainted first, then the
					// same check and XML steps run without asking.
					Object[] objs = elementSelect.toArray();
					elementSelect.clear();
					viewer.update(objs, null);
					
					// Ora deve lanciare l'estrazione, controlli compresi
					HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) elementExtract.clone();
					elementExtract.clear();
					elementError.clear();
					
					if (!cp.isEmpty()) {
						if (CheckSendingVatData.check(String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_ANNOBB)),
								String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_MESEBB)),
								String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_MESEBB)),
								String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_TPIVBB)),
								String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_PROGBB)), 
								whereAgg,
								false)) {
							xmlCanNotGenerated = true;
						} else {
							//CREATE XML
							if(CreateXmlSpain.createXml(
									String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_ANNOBB)),
									String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_MESEBB)),
									String.valueOf(((SimpleRecord) objs[0]).get(CGETB00F_TPIVBB)),
									new BigDecimal(((SimpleRecord) objs[0]).get(CGETB00F_PROGBB).toString()),
									xmlError,
									whereAgg))
								xmlError = true;
						}
						if (xmlCanNotGenerated) {
							MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
							mb.setText(getTitle());
							mb.setMessage(Messages.presentierrorinellestrazione);
							mb.open();
						} else {
							if (xmlError) {
								  if (MessageDialog.openConfirm(viewer.getGrid().getShell(),
								      getTitle(), Messages.elaborazioneterminataconerrori)) {
								     try {
								    	 Desktop.getDesktop().open(new File(SettingsUtils.getInstance().getNoIxServiceDirectoryPathSpain())); 
								     } catch (IOException e) {
								      e.printStackTrace();
								     }
								    }
						} else {
							MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK);
							mb.setText(getTitle());
							mb.setMessage(Messages.elaborazionecompletata);
							mb.open();
						}	
							ricarica();
					}
					}
				}
			} else {
				// An empty selection shows the notice through a question dialog whose answer is
				// ignored.
				UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
			}
			// The progress dialog is closed on every path that opened it.
			monitor.close();
	}
} 
	

	/**
	 * Re-extracts the checked documents for correction; all checked rows are validated before any
	 * work starts.
	 */
	class CopyForReplacementAction extends Action {
		public CopyForReplacementAction() {
			setId("copyForReplacement");
			setImageDescriptor(Images.getDescriptor("icons/gear_replace.png"));
			setToolTipText(Messages.riestraiperrettifica);
		}

		public void run() {
			
			for (Iterator<SimpleRecord> i = elementSelect.iterator(); i.hasNext();) {
                SimpleRecord elem = i.next();
                // Any rectified row, or any row not in state "I", stops the whole action with an
                // error before the progress dialog opens.
                if ((boolean) elem.get(CGETB00F_RETTBB)){
				MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.nonpossibilerettificaredocumentirettificati);
				return;
                }
				if (!elem.get(STATE_FIELD_B).equals("I")){
					MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), Messages.nonpossibilerettificaredocumentinoninviati);
					return;
				}
			}
			TranslateProgressMonitorDialog monitor = new TranslateProgressMonitorDialog(Display.getCurrent().getActiveShell());
			monitor.open();
			if (!elementSelect.isEmpty()) {
				if (elementSelect.toArray()[0] instanceof SimpleRecord) {
					SimpleRecord record = (SimpleRecord) elementSelect.toArray()[0];
					// Year and month come from the first element of elementSelect; the custom
					// program runs with send type "A0" and progressive 1 before the extraction,
					// and again after it.
					personalizedProgramPreExtraction(new BigDecimal(String.valueOf(record.get(CGETB00F_ANNOBB))), new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB))), "A0", new BigDecimal(1));
					String monthStr = "";
					BigDecimal monthBD = new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB)));
					// Months below 10 get a leading zero for the extractor: 3 becomes "03", while
					// 11 stays "11".
					if (monthBD.intValue() < 10){
						monthStr = "0" + String.valueOf(monthBD);
					} else {
						monthStr = String.valueOf(monthBD);
					}
					// The checked set itself is passed to the extractor, and it is cleared only
					// after the post-extraction program has run.
					ImmediateSendingVatDataExtractor.extract(String.valueOf(record.get(CGETB00F_ANNOBB)), 
							monthStr, 
							String.valueOf(record.get(CGETB00F_TPIVBB)), 
							new BigDecimal(record.get(CGETB00F_PROGBB).toString()), 
							false, 
							false, 
							true, 
							elementSelect);
					personalizedProgramPostExtraction(new BigDecimal(String.valueOf(record.get(CGETB00F_ANNOBB))), new BigDecimal(String.valueOf(record.get(CGETB00F_MESEBB))), "A0", new BigDecimal(1));
					
					// Clearing the selection before the reload stops the re-extracted rows from
					// appearing still checked.
					elementSelect.clear();
					ricarica();
					ricaricaGridA();
				}
			} else {
				UIUtils.getConfirmQuestionMessage(titleMessageDialog, noSelection);
			}
			monitor.close();
		}
		/**
		 * Enabled only while the grid has rows; refreshActionState copies this result into the
		 * action.
		 */
		public boolean isEnabled() {
			if (viewer.getGrid().getItemCount() > 0)
				return true;
			return false;
		}
	}
	
	/**
	 * Invokes the customizable wrapper with phase "PR"; it runs just before the extractor.
	 */
	private void personalizedProgramPreExtraction(BigDecimal year, BigDecimal month, String sendType, BigDecimal progressive) {
		ProgramPersonalizedImmediateSendingVatDataWrapper pgmPreExtraction = new ProgramPersonalizedImmediateSendingVatDataWrapper();
		pgmPreExtraction.invoke("PR", year, month, sendType, progressive);
	}

	/**
	 * Invokes the same wrapper with phase "PO" once the extractor returns.
	 */
	private void personalizedProgramPostExtraction(BigDecimal year, BigDecimal month, String sendType, BigDecimal progressive) {
		ProgramPersonalizedImmediateSendingVatDataWrapper pgmPostExtraction = new ProgramPersonalizedImmediateSendingVatDataWrapper();
		pgmPostExtraction.invoke("PO", year, month, sendType, progressive);
	}

	/**
	 * Both provider kinds get the column's position from the metadata, so a field name must
	 * already be in the metadata before this call.
	 */
	private void setLabelProvider(Metadata metadata, GridWrapper gridWrapper, String fullfieldName, boolean check) {
		gridWrapper.setLabelProvider(fullfieldName, check ? new GridCellCheckProvider(metadata.getMetadataIndex(fullfieldName),
				provider, metadata.getMetadata(fullfieldName))
				: new GridCellLabelProvider(metadata.getMetadataIndex(fullfieldName), provider, metadata.getMetadata(fullfieldName),
						"D"));

	}

	public void setFocus() {
		viewer.getGrid().setFocus();
	}

	/**
	 * Reloads only when the provider has no unsaved changes or the user accepts the reload prompt.
	 * It then reselects the first row, refreshes the invoices view if open, the detail view and
	 * the action states. The tracker refresh, redraw and supplier lookup run even when the prompt
	 * is refused.
	 */
	public void ricarica() {
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		
			IViewPart fattRettRaggr = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView("it.smi.adex.v.ImmediateSendingVatDataInvoices");
			
			if (fattRettRaggr != null) {
				openAdditionalData(true);
			}
			loadDetailView();
			refreshActionState();
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
		viewer.getGrid().redraw();
		
		retrievingAutoInvoiceSupplier();
	}

	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * Pushes each action's isEnabled result into its enabled state so the toolbar icons follow the
	 * current row count.
	 */
	public void refreshActionState() {
		refAction.setEnabled(refAction.isEnabled());
		crAction.setEnabled(crAction.isEnabled());
		showSuspendedAction.setEnabled(showSuspendedAction.isEnabled());
		createXML.setEnabled(createXML.isEnabled());
	}

	/**
	 * Draws every check-style column and its icons and tooltips from the record, not from the
	 * clicked value, which is why the read-only editors only repaint.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {

		public GridCellCheckProvider(int position, final GenericsContentProvider provider, ColumnMetadata metadata) {
			super(position, provider, metadata, "D");
		}

		public void update(ViewerCell cell) {

			if (cell.getElement() instanceof SimpleRecord) {

				// Fake records returned by the provider are left undrawn.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}

				SimpleRecord elem = (SimpleRecord) cell.getElement();

				((GridItem) cell.getItem())
						.setGrayed(TipoManutenzione.fromString((String) elem.get(CGETB00F_MANUBB)).isSospeso()
								|| ((String) elem.get(A_DOG)).equals("A") || ((String) elem.get(STATE_FIELD_B)).equals("A")
								|| elem.get(CGETB00F_CONTBB).equals(autoInvoiceSupplier)
								|| elem.get(STATE_FIELD_B).equals("C"));

				// The issued/received column shows text, not a check: "DTE" reads as issued and
				// any other value as received, and the method returns early.
				if (metadata.getFullFieldName().equals(CGETB00F_EMRCBB)) {
					String fattEmeRic = (String) elem.get(CGETB00F_EMRCBB);
					if (fattEmeRic.equals("DTE")) {
						((GridItem) cell.getItem()).setText(cell.getColumnIndex(), Messages.emesse);
					} else {
						((GridItem) cell.getItem()).setText(cell.getColumnIndex(), Messages.ricevute);
					}
					return;
				} else if (metadata.getFullFieldName().equals(ANOMALY)) {
					String stato = (String) elem.get(STATE_FIELD_B);
					((GridItem) cell.getItem()).setChecked(position, stato
							.equals("A"));
					// The anomaly icon and tooltip appear for state "A" or an auto-invoice row;
					// the tooltip text is built by errori from the record's error codes.
					if ((!stato
							.equals("A")) 
							&& (!elem.get(CGETB00F_CONTBB).equals(autoInvoiceSupplier))) {
						cell.setImage(null);
						((GridItem) cell.getItem()).setToolTipText(1, "");

					} else {
						cell.setImage(imageAnomaly);
						((GridItem) cell.getItem()).setToolTipText(1, ImmediateSendingExtractedInvoicesDataView.errori(elem.get(ERROBB), elem.get(CGETB00F_DOGABB), elem.get(CGETB00F_CDOGBB), elem));
					}
				} 
							else if (metadata.getFullFieldName().equals(FLSEL)) {
					// per la colonna check
					Boolean b = elementSelect.contains(elem);
					((GridItem) cell.getItem()).setChecked(b);
				}

				if (metadata.getFullFieldName().equals(FLSEL)) {
					String manuten = (String) elem.get(CGETB00F_MANUBB);
					// The maintenance code picks the selection column icon: "S" marks a row
					// modified after extraction, "X" and "Y" a suspended row, and any other value
					// clears icon and tooltip.
					switch (manuten) {
					case "S":
						cell.setImage(imageUser);
						((GridItem) cell.getItem()).setToolTipText(0, Messages.rigamodificatadopolestrazione);
						break;
					case "X":
						cell.setImage(Images.get("icons/sospendi.gif"));
						((GridItem) cell.getItem()).setToolTipText(0, Messages.rigasospesachenonverrainclusanellinvio);
						break;
					case "Y":
						cell.setImage(Images.get("icons/sospendi.gif"));
						((GridItem) cell.getItem()).setToolTipText(0, Messages.rigasospesachenonverrainclusanellinvio);
						break;
					default:
						cell.setImage(null);
						((GridItem) cell.getItem()).setToolTipText(0, "");
						break;
					}
				} 
					else {
					// Every other check column is checked from the boolean stored at this column's
					// position in the record.
					Object value = elem.get(position);
					((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), ((boolean) value));
				}

				if (metadata.getFullFieldName().equals(CGETB00F_DOGABB)) {
					String dogana = (String) elem.get(A_DOG);
					if (dogana.equals("A")) {
						cell.setImage(imageAnomaly);
						((GridItem) cell.getItem()).setToolTipText(2, Messages.anomaliadogana);
					} else {
						cell.setImage(null);
						((GridItem) cell.getItem()).setToolTipText(2, "");
					}
				}
				
				if (metadata.getFullFieldName().equals(DOC_INV)) {
					String nameFile = (String)elem.get(CGETB00F_NMFLBB);
					((GridItem) cell.getItem()).setChecked(position, !nameFile.equals(""));
				}

				if (metadata.getFullFieldName().equals(DATI_FATT_RAGGR)) {
					String cont_Raggr = (String) elem.get(DATI_FATT_RAGGR_STR);
					// The grouped and rectified columns are checked from their count strings: "0"
					// unchecks and any other value, such as "2", checks.
					if (cont_Raggr.equals("0")) {
						((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), false);
					} else {
						((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), true);
					}
				}

				if (metadata.getFullFieldName().equals(DATI_FATT_RETT)) {
					String cont_Rett = (String) elem.get(DATI_FATT_RETT_STR);
					if (cont_Rett.equals("0")) {
						((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), false);
					} else {
						((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), true);
					}
				}
			}
		}
	}


	/**
	 * Builds the anomaly tooltip: a fixed heading, then one translated line per ';'-separated code
	 * in ERROBB, then an auto-invoice line when the counterparty is the supplier. trim() removes
	 * the heading's trailing "\r" before each "\r" is appended, so lines are separated by exactly
	 * one. Example: "X1;X2" gives heading, "\r", text of X1, "\r", text of X2.
	 */
	public static String errori(Object errobb, Object dogana, Object fornitoreDogana, SimpleRecord record) {
		String errori = "";
		String[] messaggi = ((String)errobb).split(";");
		int first = 0;
		errori = errori.trim() + Messages.errorebloccantecherichiedeunariestrazione + "\r";
		// An empty ERROBB splits into one empty string, so no code lines are added and the heading
		// keeps its trailing "\r".
		if (!messaggi[first].equals("")){
			for (int i = 0; i < messaggi.length; i++) {
				errori  = errori.trim() + "\r" + Message.getMessage(messaggi[i]);
			}
			
		}
		
		if (autoInvoiceSupplier.equals(record.get(CGETB00F_CONTBB)))
			errori  = errori.trim() + "\r" + Messages.autofattura;
		
		return errori;
	}

}
