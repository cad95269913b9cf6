/*
 * Builds an Eclipse view that lists invoice records in a Nebula grid. The user ticks rows into a
 * shared selection set, narrows the list with status checkboxes and an optional minimum date, and
 * hands the ticked rows to background jobs that extract, delete, send or status-check them.
 * createPartControl wires the parts in a fixed order: popup menu, column metadata, content
 * provider, cell editors and label providers, status checkboxes, initial filters and sort, then
 * the toolbar actions. The sets elementSelect, elementExtract, elementError and elementFakeKey are
 * shared by the toolbar actions. Each action sorts the ticked rows into eligible and rejected,
 * asks for confirmation when any were rejected, then clears every set before scheduling its job on
 * a copy. The observerEvents methods, registered with EventManager, refresh the legend, the
 * filters or the send actions when events fire elsewhere, and dispose unregisters them.
 */
package it.smi.adex.cantieri.views;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.cantieri.jobs.ExtractJobCantieri;
import it.smi.adex.cantieri.jobs.SendJobCantieri;
import it.smi.adex.cantieri.jobs.StatusCheckJobCantieri;
import it.smi.adex.cantieri.utils.CustomTooltipCantieri;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.cantieri.views.mapping.NatureMappingViewCantieri;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.Firm;
import it.smi.adex.jobs.ChannelFindingJobSchedule;
import it.smi.adex.jobs.ConfirmJob;
import it.smi.adex.jobs.CreateZipJob;
import it.smi.adex.jobs.ExtractJob;
import it.smi.adex.jobs.SendJob;
import it.smi.adex.jobs.WSCSelector;
import it.smi.adex.preferences.CustomFiltersPrefPage;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.FEInvoiceData;
import it.smi.adex.utils.GestoreWS;
import it.smi.adex.utils.NotifierManager;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.WebSuiteConnector;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.views.AbstractSendReceiveView;
import it.smi.adex.views.SendReceiveView;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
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
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * viewer and provider are never declared in this class, so they are inherited fields of
 * AbstractSendReceiveView; provider is replaced wholesale by filterApply, so code should read the
 * field each time rather than keep a reference.
 */
public class SendReceiveViewCantieri extends AbstractSendReceiveView {

	/**
	 * Field names used both as column keys in the Metadata built by createPartControl and as keys
	 * for SimpleRecord.get. Each *_NEW constant names the current master-data value that
	 * isObsolete, isChannelObsolete and getObsoleteMessage compare with the value stored on the
	 * invoice.
	 */
	public static final String CODEIPA = "CODEIPA";
	public static final String CODEIPA_NEW = "IPA_NEW";

	public static final String MAILPEC = "MAILPEC";
	public static final String MAILPEC_NEW = "MAILPEC_NEW";

	public static final String FTPAI55F_PROGID = "PROGID";
	public static final String CGPCO00F_DSCOCP = "DSCOCP";
	
	public static final String CLIENTE = "CLIENTE";
	public static final String CLIENTE_NEW = "CLIENTE_NEW";
	
	public static final String TFTPD = "TFTPD";
	public static final String TFNRF = "TFNRF";
	public static final String TIPODOC = "TIPODOC";
	public static final String DESC_GIVA = "DESC_GIVA";
	public static final String TDREG = "TDREG";
	public static final String TFTPN = "TFTPN";
	public static final String TFDTF = "TFDTF";
	public static final String FLSEL = "FLSEL";
	
	public static final String TFAZI = "TFAZI";
	public static final String TFFL2 = "TFFL2";
	
	//Campo virtuale
	public static final String STATE_FIELD = "STATO";
	public static final String FLALL = "ALLEGATO";

	public static final String IPA_PEC = "IPA_PEC";
	public static final String ERRORI = "ERRORI";
	public static final String ID_ESTERNO = "EXTID";

	public static final String PRIVATO = "PRIVATO";
	public static final String PRIVATO_NEW = "PRIVATO_NEW";
	
	public static final String NOMEXML = "NOMEXML";
	public static final String SERVTRA = "SERVTRA";

	public static final String NUMEFATT = "NUMEFATT";

	public static final String IMPOFATT = "IMPOFAT";
	
	public static final String VENDACQU = "VENDACQU";
	
	private static final Logger log =
			Logger.getLogger(SendReceiveViewCantieri.class);

	/**
	 * Rows ticked in the Selezione column. The same instance is passed to every
	 * SendReceiveContentProviderCantieri and SendAction, so clearing it here clears it for them
	 * too. Being a HashSet, ticking a row twice keeps one entry, and membership depends on
	 * SimpleRecord's equals and hashCode.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();

	/**
	 * Scratch set that an action fills with the rows eligible for its job. It is cloned and
	 * cleared before the job is scheduled, so it is empty between actions.
	 */
	private final HashSet<SimpleRecord> elementExtract = new HashSet<SimpleRecord>();

	/**
	 * Keys from getKeyElement seen during one action pass. Two rows with the same key are queued
	 * only once. The set is cleared straight after the pass so keys never carry over to the next
	 * action.
	 */
	private final HashSet<String> elementFakeKey = new HashSet<String>();

	/**
	 * Rows an action rejected. When it is not empty the user must confirm before the job runs;
	 * cancelling clears this set and elementExtract and leaves elementSelect untouched.
	 */
	private final HashSet<SimpleRecord> elementError = new HashSet<SimpleRecord>();

	/**
	 * Shown on every status checkbox and its label; the Shift and Ctrl behaviour it describes is
	 * implemented in stateSelectionAdapter and in the label mouse listener.
	 */
	private static final String CHECK_TOOLTIP = "Premere Shift per selezionare solo uno stato, premere Ctrl per selezionare tutti gli stati";
	private static final String titleMessageDialog = "Errori";
	/**
	 * Confirmation texts passed to UIUtils.getConfirmQuestionMessage by ExtractAction,
	 * DeleteAction and CheckStatusAction. A negative answer aborts the action, and a positive one
	 * lets it continue with the rejected rows left out.
	 */
	private static final String extractMsg = "Sono state scelte delle fatture che non si possono " +
			"estrarre. Premendo 'OK' sarà possibile proseguire e le fatture non idonee verranno automaticamente deselezionate.";
	private static final String deleteMsg = "Sono state scelte delle fatture che non si possono " +
			"eliminare. Premendo 'OK' sarà possibile proseguire e le fatture non idonee verranno automaticamente deselezionate.";
	private static final String statusMsg = "Sono state scelte delle fatture che non si possono " +
			"verificare. Premendo 'OK' sarà possibile proseguire e le fatture non idonee verranno automaticamente deselezionate.";

	// T - xml creato
	// R - inviato e in regola (ossia pronto per la conferma da parte del cliente)
	// A - confermato dal cliente (stato terminale)
	// V - rifiutato dal cliente
	// G - rifiutato dal sistema
	// M - utente utilizza manualmente l'URL fornito per fare l'upload dell'xml
	// B - Da lavorare
	// C - fittizio; intermedio tra "V" e "R"
	// Z - In attesa di invio
	// E - Errore sul file xml creato
	final static String[] orderedValues = new String[] {"B", "T", "R", "A", "V", "G", "M", "C", "Z", "E" };

	/**
	 * Status filter checkboxes. checks[i] is the XWT widget chxState(i+1) and filters on
	 * orderedValues[i]. The array is only filled by the loop in createPartControl, so
	 * deselectAllCheck, selectAllCheck, refreshLegenda and both recalcStateFilter methods must not
	 * run before it.
	 */
	CCheckBox[] checks;
    /**
     * manage the different state of the button
     */

	private OpenXCAction openXCAction;
	/**
	 * Enabled only while status checkbox changes are waiting to be applied; setFilterApplied(true)
	 * disables it again.
	 */
	private Button applyFilterButton;
	private Button applyAndSelectButton;

	/*
	 * (non-Javadoc)
	 *
	 * @see it.smi.adex.views.AbstractSendReceiveView#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent)
	{
		//Data scadenza versione
		if (checkOutdatedValue())
			return;

		// Registration is paired with EventManager.removeObserver in dispose. It comes after the
		// outdated-version check, so an early return leaves no observer and no widgets.
		EventManager.registerObserver(this);
		// Builds the widget tree from the XWT description tied to this class. Every name looked up
		// below (table, applyFilterButton, applyAndSelectButton, chxState1-10, lblState1-10) must
		// exist in it, or the casts and calls that follow fail.
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		final Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		// Lets the JFace viewer map elements to grid items through a hash table, which speeds up
		// the many viewer.update(element, null) calls made after ticking rows; it relies on the
		// records' hashCode.
		viewer.setUseHashlookup(true);

		// A single popup menu serves every row; menuShown below enables each item from the first
		// selected row each time the menu opens.
		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);

		table.addKeyListener(new AdvancedModeCheck());

		// Adds every highlighted row to elementSelect without the state checks that the checkbox
		// editor and selectRow apply, then repaints those rows so their check cells redraw.
		MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText("Seleziona");
		popupSel.setImage(Images.get("icons/visible.gif"));
		popupSel.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();

				Object[] objs = ss.toArray();
				for(Object o  : objs)
					elementSelect.add((SimpleRecord) o);

				viewer.update(objs, null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) { }
		});

		MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText("Deseleziona");
		popupDes.setImage(Images.get("icons/invisible.gif"));
		popupDes.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Removes the highlighted rows from elementSelect and repaints them; rows that
				// were not ticked are simply ignored by remove.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();

				Object[] objs = ss.toArray();
				for(Object o  : objs)
					elementSelect.remove( o );

				viewer.update(objs, null);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) { }
		});

		final MenuItem popupZip = new MenuItem(menuPopup, SWT.NONE);
		popupZip.setText("Conferma fattura per invio manuale");
		popupZip.setImage(Images.get("icons/file_change.gif"));
		popupZip.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {

				// The job runs only after the user answers OK to the warning. Of the highlighted
				// rows, only those in state Z go to CreateZipJob and the rest are silently
				// dropped.
				MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
				mb.setText("Attenzione");
				mb.setMessage("Per procedere è necessario aver verificato la documentazione dal portale ed aver contattato il cessionario interessato. Continuare?");
				int b = mb.open();
				if(b == SWT.OK){
					IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
					ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
					
					for (Iterator<?> iter = sel.iterator(); iter.hasNext(); ) {
						SimpleRecord sr = (SimpleRecord) iter.next();
						if (sr.get(STATE_FIELD).equals("Z"))		list.add(sr);
					}
					CreateZipJob job = new CreateZipJob("Conferma fatture per invio manuale...", viewer, list);

					job.schedule();
				}
				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}});

		final MenuItem popupManAtt = new MenuItem(menuPopup, SWT.NONE);
		popupManAtt.setText("Gestione allegati");
		popupManAtt.setImage(Images.get("icons/11020.annotate.gif"));
		popupManAtt.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {

				// Works on the first highlighted row only. menuShown enables this item for a
				// single T row or when the first row is in state E. The grid is reloaded once open
				// returns so attachment flags reflect what the dialog changed.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				SimpleRecord sr = (SimpleRecord) objs[0];
				ManagementAttachmentsDialogCantieri mad = new ManagementAttachmentsDialogCantieri(Display.getCurrent().
						getActiveShell(),(String) sr.get(TFAZI),(Date) sr.get(TFDTF),(BigDecimal) sr.get(TFNRF),(String) sr.get(TDREG),(String) sr.get(TFTPN));
				mad.open();
				GridWrapper.get(viewer).reload();

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}});

		final MenuItem popupCheckYellow = new MenuItem(menuPopup, SWT.NONE);
		popupCheckYellow.setText("Conferma manuale fatture");
		popupCheckYellow.setImage(Images.get("icons/user.gif"));
		popupCheckYellow.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Only rows in state G are passed to ConfirmJob; other highlighted rows are
				// skipped without a message.
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
				
				for (Iterator<?> iter = sel.iterator(); iter.hasNext(); ) {
					SimpleRecord sr = (SimpleRecord) iter.next();
					if (sr.get(STATE_FIELD).equals("G"))		list.add(sr);
				}
				ConfirmJob job = new ConfirmJob("Conferma manuale fatture...", viewer, list);

				job.schedule();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}});
		
		final MenuItem popupGetChannel = new MenuItem(menuPopup, SWT.NONE);
		popupGetChannel.setText("Reperimento canale");
		popupGetChannel.setImage(Images.get("icons/file_change.gif"));
		popupGetChannel.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetSelected(SelectionEvent e) {

					// Collects rows in state B whose IPA_PEC column holds one of the two literal
					// codes tested below, matching the rule menuShown uses to enable the item. The
					// job receives the column indices of CLIENTE and IPA_PEC so it can read and
					// write those cells.
					IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
					ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
					
					for (Iterator<?> iter = sel.iterator(); iter.hasNext(); ) {
						SimpleRecord sr = (SimpleRecord) iter.next();
						if ((sr.get(IPA_PEC).equals("0000000") || sr.get(IPA_PEC).equals("XXXXXXX")) && sr.get(STATE_FIELD).equals("B"))		list.add(sr);
					}
					int idxConto = provider.getMetadata().getMetadataIndex(CLIENTE);
					int idxChannel = provider.getMetadata().getMetadataIndex(IPA_PEC);
					ChannelFindingJobSchedule channelFinderJob = new ChannelFindingJobSchedule(viewer, list, idxConto, idxChannel, YardEnvironment.getAzienda(),null, true);

					channelFinderJob.schedule();
				}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
				
			}});
		
		final MenuItem popupCheckPendingInvoiceStatus = new MenuItem(menuPopup, SWT.NONE);
		popupCheckPendingInvoiceStatus.setText(Messages.verificastatofatturainpending);
		popupCheckPendingInvoiceStatus.setImage(Images.get("icons/gear_replace.png"));
		popupCheckPendingInvoiceStatus.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Uses the first highlighted row, which menuShown limits to a single row in state
				// A whose external id is exactly "PENDING".
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				SimpleRecord record = (SimpleRecord) objs[0];
				try {
					WebSuiteConnector wsc = WSCSelector.getWSC((String) record.get(SERVTRA));
						
					// If login throws, the stack trace is printed and the handler returns without
					// showing any message to the user.
					if(!wsc.isLoggedIn())
						try {
							wsc.login();
						} catch (Exception e1) {
							e1.printStackTrace();
							return;
						}

					// PROGID goes through String.valueOf and Integer.valueOf, so a BigDecimal 42
					// becomes "42" and then 42. A value whose text is not a plain integer throws
					// NumberFormatException, which the outer catch shows in an error dialog.
					int id = Integer.valueOf(String.valueOf(record.get(FTPAI55F_PROGID)));
					wsc.verificaStatoFattura(id, (String)record.get(NOMEXML), (String)record.get(ID_ESTERNO), (String)record.get(NUMEFATT), false);
					// After the web-service check, the stored invoice data is re-read. Only if a
					// row is found are the external id and state copied onto the record and the
					// row repainted; otherwise the grid keeps its old values.
					Optional<FEInvoiceData> datiFatt = DB.getInvoiceData(id);
					if(datiFatt.isPresent()) {

						record.set(SendReceiveViewCantieri.ID_ESTERNO, datiFatt.get().getExternalID());
						record.set(SendReceiveViewCantieri.STATE_FIELD, datiFatt.get().getStatoFattura());

						viewer.update(record, null);
					}

				} catch (Exception e1) {
					e1.printStackTrace();
					MessageDialog.openError(viewer.getGrid().getShell(), Messages.verificastatofatturainpending, String.valueOf(e1.getMessage()));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}});
		
		final MenuItem popupChangeDocType = new MenuItem(menuPopup, SWT.NONE);
		popupChangeDocType.setText(Messages.modificatipodocumento);
		popupChangeDocType.setImage(Images.get("icons/pencil.png"));
		popupChangeDocType.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Delegates to the inherited manageChangeDocumentType, passing this view's field
				// names for the document type, date, number, customer, customer description, id
				// and state columns.
				manageChangeDocumentType(TIPODOC, TFDTF, NUMEFATT, CLIENTE, CGPCO00F_DSCOCP, FTPAI55F_PROGID, STATE_FIELD);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}});
		
		final MenuItem popupExportError = new MenuItem(menuPopup, SWT.NONE);
		popupExportError.setText("Esporta dettaglio errori XML");
		popupExportError.setImage(Images.get("icons/export.gif"));
		popupExportError.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Uses the first highlighted row and does nothing unless its state is E. PRIVATO
				// picks the GestoreWS implementation, and PROGID, read as a BigDecimal, is passed
				// to zippa as an int.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				SimpleRecord elem = (SimpleRecord)objs[0];
				boolean privato = (Boolean)elem.get(PRIVATO);
				String state = (String) elem.get(STATE_FIELD);

				if(state.equals("E")) {
					GestoreWS ges;
					try {
						ges = WSCSelector.getWS(privato);
						ges.zippa(((BigDecimal)elem.get(FTPAI55F_PROGID)).intValue(), false);
					} catch (Exception e1) {
						e1.printStackTrace();
						MessageDialog.openError(viewer.getGrid().getShell(), "Esporta dettaglio errori XML", String.valueOf(e1.getMessage()));
					}
				}


			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}});
		
		menuPopup.addMenuListener(new MenuListener()
		{
			@Override
			public void menuHidden(MenuEvent e) { }

			@Override
			public void menuShown(MenuEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				if(objs.length>0){
					SimpleRecord sr = (SimpleRecord) objs[0];
					popupCheckYellow.setEnabled(sr.get(STATE_FIELD).equals("G"));
					popupZip.setEnabled(sr.get(STATE_FIELD).equals("Z"));
					popupManAtt.setEnabled((objs.length == 1 && sr.get(STATE_FIELD).equals("T")) || (sr.get(STATE_FIELD).equals("E")));
					popupGetChannel.setEnabled(sr.get(STATE_FIELD).equals("B") && (sr.get(IPA_PEC).equals("0000000") || sr.get(IPA_PEC).equals("XXXXXXX")));
					popupExportError.setEnabled((objs.length==1 && sr.get(STATE_FIELD).equals("E")));
					popupCheckPendingInvoiceStatus.setEnabled(objs.length == 1 && sr.get(STATE_FIELD).equals("A") && "PENDING".equals(sr.get(ID_ESTERNO)));
					popupChangeDocType.setEnabled(objs.length == 1 && (sr.get(STATE_FIELD).equals("T") || sr.get(STATE_FIELD).equals("E")));
				} else {
					menuPopup.setVisible(false);
				}
			}
		});

		// Column definitions; the field name in each entry is the key that getMetadataIndex,
		// gw.setEditor and gw.setLabelProvider use below, and the provider reads its columns from
		// this same Metadata.
		Metadata M = new Metadata();

		GridWrapper gw = new GridWrapper(viewer, M);

		// Colonne disponibili
		M.add(new ColumnMetadata("Selezione", FLSEL, DataType.BOOL, true, false, Boolean.FALSE, false, false, 70));
		M.add(new ColumnMetadata("Allegati", FLALL, DataType.BOOL, false, true, null, false, false, 60));
		M.add(new ColumnMetadata("Data fattura", TFDTF, DataType.DATE, false, true, null, true, false, 110));
		M.add(new ColumnMetadata("Numeratore", TFTPN, DataType.STRING, false, true, null, true, false, 80));
		M.add(new ColumnMetadata("Numero fattura", TFNRF, DataType.DECIMAL, false, true, null, true, false, 100));
		M.add(new ColumnMetadata("Tipo Fattura", TFTPD, DataType.STRING, false, true, null, false, false, 80));
		M.add(new ColumnMetadata("Tipo documento", TIPODOC, DataType.STRING, false, true, null, false, false, 80));
		M.add(new ColumnMetadata("Contab.", TFFL2, DataType.BOOL, false, true, null, false, false, 60));
		M.add(new ColumnMetadata("Cliente", CLIENTE, DataType.STRING, false, true, null, true, false, 100));
		M.add(new ColumnMetadata("Descrizione cliente", CGPCO00F_DSCOCP, DataType.STRING, false, true, null, false, false, 250));
		M.add(new ColumnMetadata( "Stato transazione", STATE_FIELD, DataType.STRING, false, true, null, false, true, 100));
		M.add(new ColumnMetadata("Codice Ufficio/PEC", IPA_PEC, DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata("Ufficio/Canale", CODEIPA, DataType.STRING, false, true, null, false, false, 80));
        M.add(new ColumnMetadata("PEC", MAILPEC, DataType.STRING, false, true, null, false, false, 180));
		M.add(new ColumnMetadata("Privato", PRIVATO, DataType.BOOL, false, true, null, false, false, 50));
		M.add(new ColumnMetadata("Registro IVA", TDREG, DataType.STRING, false, true, null, true, false, 90));
		M.add(new ColumnMetadata("Descrizione registro IVA", DESC_GIVA, DataType.STRING, false, true, null, false, false, 160));
		M.add(new ColumnMetadata("Totale fattura", IMPOFATT, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 100));
		M.add(new ColumnMetadata("Id transazione", FTPAI55F_PROGID, DataType.DECIMAL, false, true, null, false, false, 100));
		M.add(new ColumnMetadata( "Codice ditta", TFAZI, DataType.STRING, false, true, null, true, true, 100));
		M.add(new ColumnMetadata( "Errori", ERRORI, DataType.BOOL, false, true, null, false, true, 10));
		M.add(new ColumnMetadata( "ID Esterno", ID_ESTERNO, DataType.STRING, false, true, null, false, true, 160));
		M.add(new ColumnMetadata( "Nome File", NOMEXML, DataType.STRING, false, true, null, false, false, 200));
		M.add(new ColumnMetadata( "Servizio di Trasmissione", SERVTRA, DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata( "Numero Fattura inviata", NUMEFATT, DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata( "Nuovo codice ufficio", CODEIPA_NEW, DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata( "Nuovo privato", PRIVATO_NEW, DataType.BOOL, false, true, null, false, true, 0));
        M.add(new ColumnMetadata("Nuovo cliente", CLIENTE_NEW, DataType.STRING, false, true, null, false, true, 0));
        M.add(new ColumnMetadata("Nuova PEC", MAILPEC_NEW, DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata("Acquisto/Vendita", VENDACQU, DataType.STRING, false, true, null, false, true, 0));

		// Provider per i dati da visualizzare nel datagrid
		provider = new SendReceiveContentProviderCantieri(M, elementSelect);

		// The Selezione editor drops tick changes for locked rows: states A, G, Z, M and C, and V
		// once an external id is present. These are the same rules as selectRow. Rows in the
		// provider's grey map are repainted instead, which resets the checkbox to what
		// GridCellCheckProvider draws.
		gw.setEditor(FLSEL, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {

				SimpleRecord elem = (SimpleRecord) element;
				String status = (String) elem.get(STATE_FIELD);

				if ("A".equals(status))		// Non posso modificare una fattura confermata
					return;
				if ("G".equals(status))		// Non posso modificare una fattura confermata
					return;
				if("Z".equals(status)) 		// Non può modificare un record in creazione zip
					return;
				if("M".equals(status))		// Non posso modificare un record con invio manuale
					return;
				if ("C".equals(status)) 	//Non posso modificare un record in conferma
					return;
				if ("V".equals(status) && isSent(elem.get(ID_ESTERNO))) //Non posso selezionare fatture già in conto visione
					return;
				
				// The grey map is filled by GridCellCheckProvider whenever setColorArticolo55
				// returns true, so a row becomes untickable only after it has been painted.
				if (provider.getGreyMap().contains(element)) 
					viewer.update(element, null);
				else if ((Boolean) value)
	                elementSelect.add(elem);
	            else
	                elementSelect.remove(elem);
			}
		});

		// The Allegati, Contab. and Privato columns are display-only. setValue just repaints the
		// row, so any click reverts to the value FlagCheckProvider reads from the record.
		gw.setEditor(FLALL, new CheckEditingSupport(viewer){
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		gw.setEditor(TFFL2,  new CheckEditingSupport(viewer){
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});
		
		gw.setEditor( PRIVATO , new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		// Only FLSEL gets the checkbox provider with state icons; the other listed columns get the
		// shared GridCellLabelProvider with the same extra arguments.
		setLabelProvider(M, gw, FLSEL, true);
		setLabelProvider(M, gw, TFDTF, false);
		setLabelProvider(M, gw, TFTPN, false);
		setLabelProvider(M, gw, DESC_GIVA, false);
		setLabelProvider(M, gw, TFNRF, false);
		setLabelProvider(M, gw, TIPODOC, false);
		setLabelProvider(M, gw, CLIENTE, false);
		setLabelProvider(M, gw, CGPCO00F_DSCOCP, false);
		setLabelProvider(M, gw, CODEIPA, false);
		setLabelProvider(M, gw, TFAZI, false);
		
		gw.setLabelProvider(TFFL2, new FlagCheckProvider(M.getMetadataIndex(TFFL2), provider, M.getMetadata(TFFL2)));
		gw.setLabelProvider(FLALL, new FlagCheckProvider(M.getMetadataIndex(FLALL), provider, M.getMetadata(FLALL)));
		gw.setLabelProvider(PRIVATO , new FlagCheckProvider(M.getMetadataIndex(PRIVATO), provider, M.getMetadata(PRIVATO)));

		this.applyFilterButton = (Button) XWT.findElementByName(context, "applyFilterButton");
		// The initial filters are built further down in this method, so the apply button starts
		// disabled until a status checkbox changes.
		this.setFilterApplied(true);
		this.applyFilterButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				filterApply(M, elementSelect);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
			
		});
		this.applyAndSelectButton = (Button) XWT.findElementByName(context, "applyAndSelectButton");
		this.applyAndSelectButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// After rebuilding the filtered provider, fetches until the provider reports EOF
				// so every matching row is in the grid. It then ticks each row through selectRow,
				// which skips locked states, and scrolls back to the top.
				filterApply(M, elementSelect);

				while (!provider.isEof()) {
					provider.fetch();
				}
				
				viewer.refresh();
				
				for (int i=0; i< viewer.getTable().getItems().length; i++)
				{
					SimpleRecord sr = (SimpleRecord) viewer.getTable().getItem(i).getData();
					selectRow(sr, true);
				}
				viewer.getGrid().setTopIndex(0);
				viewer.refresh();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
			
		});

		// Shared by all ten checkboxes. Ctrl ticks every visible box, Shift leaves only the
		// clicked one ticked, and a plain click keeps SWT's own toggle. Every click marks the
		// filter as pending. If the box carries CHK_POS, the box at that index is forced to the
		// same state.
		SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CCheckBox chx = (CCheckBox) e.widget;
				if ((e.stateMask & SWT.CTRL) != 0) { // Ctrl key
					selectAllCheck();
				} else if ((e.stateMask & SWT.SHIFT) != 0) { //shift key						
					// deselect other 
					deselectAllCheck();
					chx.setSelection(true);
				}
				setFilterApplied(false);
				Integer pos = (Integer) chx.getData("CHK_POS");
				if (pos != null)
					checks[pos].setSelection(chx.getSelection());
			}
		};
        // la checkbox dello stato "G" e' collegata a quella dello stato "Z"
        int zPos = 0;
        // With orderedValues as declared, Z sits at index 8. The G box at index 5 (chxState6)
        // therefore gets CHK_POS 8, and ticking or unticking it does the same to checks[8].
        for(int i = 0; i < 10; i++) {
            if (orderedValues[i] == "Z") {
                zPos = i;
            }
        }
		// Ten boxes, one for each entry of orderedValues; the XWT names count from 1, so checks[0]
		// is chxState1.
		checks = new CCheckBox[10];
		for (int i = 0; i < 10; i++) {
			final CCheckBox chx = (CCheckBox) XWT.findElementByName(context, "chxState"+(i+1));
            if (orderedValues[i] == "G") {
                chx.setData("CHK_POS", zPos);
            }
			chx.addSelectionListener(stateSelectionAdapter);
			chx.setToolTipText(CHECK_TOOLTIP);
			checks[i] = chx;
			Label lbl = (Label) XWT.findElementByName(context, "lblState"+(i+1));
			lbl.setToolTipText(CHECK_TOOLTIP);
			// Clicking the label behaves like clicking its box with the same modifiers. The
			// plain-click toggle is done by hand here because a label has no check state of its
			// own.
			lbl.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					if ((e.stateMask & SWT.CTRL) != 0) { //Ctrl key
						// select all 
						selectAllCheck();
					} else if ((e.stateMask & SWT.SHIFT) != 0) { //Shift key
						// deselect others
						deselectAllCheck();
						chx.setSelection(true);
					} else {
						chx.setSelection(!chx.getSelection());
					}
					
					setFilterApplied(false);
					Integer pos = (Integer) chx.getData("CHK_POS");
					if (pos != null)
						checks[pos].setSelection(chx.getSelection());
				}
			});
		}
		
		// This must run before recalcStateFilter so that states hidden by the legend are already
		// deselected when the first filter is built. The toolbar items are not added yet at this
		// point, which is why refreshLegenda checks find() for null. The check-status visibility
		// and the send tooltip are set again once the toolbar items are added below.
		refreshLegenda();

		// With no box ticked this adds no status filter at all, so every state is listed until the
		// user picks some.
		recalcStateFilter();
		// Set only after the date and status filters exist, so the first fetch already uses them.
		viewer.setContentProvider(provider);

		// Space ticks or unticks all highlighted rows together, depending on the first one. If the
		// first row is not ticked, all are added, otherwise all are removed. This path does not
		// apply the locked-state rules of the checkbox editor.
		table.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.SPACE) {
					IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
					boolean check = !elementSelect.contains(ss.getFirstElement());
					Object[] objs = ss.toArray();
                    for (Object o : objs) {
                         if (check)
                            elementSelect.add((SimpleRecord) o);
                        else
                            elementSelect.remove(o);
                    }
					viewer.update(objs, null);
				}
			}
		});

		// addOrder and changeFilterDate run here for the initial provider; filterApply repeats
		// them for every new provider it builds.
		addOrder();
		
		this.changeFilterDate();

		IToolBarManager tbm = this.getViewSite().getActionBars().getToolBarManager();
		
		NotifierManager.addNotifyAction(getViewSite());
				
		// Toolbar order: notifications, channel retrieval, web portal, reload, extract, the first
		// SendAction, either a separator (SAP firms) or the non-extractable documents perspective,
		// the second SendAction, delete and status check.
		tbm.add(new RetrieveChannelAction());
		
		this.openXCAction = new OpenXCAction();
		
		tbm.add(this.openXCAction);
		
		tbm.add(new RefreshAction());
		tbm.add(new ExtractAction());
		tbm.add(new SendAction(true, viewer, elementSelect, elementError, elementFakeKey, elementExtract, this.isSelfBilling()));
		
		//TODO: pensare a come gestire questa action per SAP
		if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP))
			tbm.add( new Separator() );
		else
			tbm.add(new OpenNonExtractableDocumentsAction());
		
		tbm.add(new SendAction(false, viewer, elementSelect, elementError, elementFakeKey, elementExtract,this.isSelfBilling()));
		tbm.add(new Separator());
		tbm.add(new DeleteAction());
		tbm.add(new Separator());
		tbm.add(new CheckStatusAction());
		
		// The check-status item exists only from here on; refreshLegenda ran before it was added,
		// so its visibility and the send tooltip are set again here from the same setting.
		tbm.find("checkStatus").setVisible(SettingsUtils.getInstance().isGenericWSCantieriEnabled());
		if (!SettingsUtils.getInstance().isGenericWSCantieriEnabled())
			((ActionContributionItem) tbm.find("send")).getAction().setToolTipText("Estrai xml");

		CustomTooltipCantieri.enableFor(viewer);

		// Applies the tracker state with an empty argument, opens the query column tracker and
		// reloads the grid so the first rows appear.
		gw.apply("");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		gw.reload();

		enableXC();
		
		// Runs the inherited channel import once for the current firm as soon as the grid has
		// data.
		SendReceiveView.importChannel(viewer, provider, YardEnvironment.getAzienda());
	}

	/**
	 * Unticks every visible status box and mirrors through CHK_POS. Hidden boxes keep their state,
	 * although refreshLegenda unticks the ones it hides when the web service is disabled.
	 * checks[8] is hidden in both legend layouts, so the Z filter only follows the G box.
	 */
	protected void deselectAllCheck() {
		for(CCheckBox check : checks) {
			if (!check.getVisible())
				continue;
			
			check.setSelection(false);

			Integer pos = (Integer) check.getData("CHK_POS");
			if (pos != null)
				checks[pos].setSelection(check.getSelection());
		}
	}

	/**
	 * Ticks every visible status box and, through CHK_POS, the linked one, so with G visible the
	 * hidden Z box is ticked too.
	 */
	protected void selectAllCheck() {
		for(CCheckBox check : checks) {
			if (!check.getVisible())
				continue;
			
			check.setSelection(true);

			Integer pos = (Integer) check.getData("CHK_POS");
			if (pos != null)
				checks[pos].setSelection(check.getSelection());
		}
	}

	@Override
	protected String getNaturePerspID() {
		return "it.smi.adex.cantieri.p.Nature";
	}
	
	@Override
	protected void openInvalidNature(Object[] invNature) {
		try {
			openPerspective(getNaturePerspID());

			NatureMappingViewCantieri natureMapView = (NatureMappingViewCantieri) PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow()
					.getActivePage().findView("it.smi.adex.cantieri.v.NatureMapping");

			natureMapView.setFilter(new GenericsContentProvider.ColumnFilter("TABPACI", FilterOperator.InSet, invNature));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Imposta lo stato di filtro applicato sull'interfaccia 
	 * @param applicato <b>true</b> se il filtro risulta applicato, <b>false</b> se non è stato produto nessun filtro
	 */
	private void setFilterApplied(boolean applicato) {
		// Enabling is the inverse of the flag, so the apply button is clickable only while a
		// change is pending.
		this.applyFilterButton.setEnabled(!applicato);
	}

	/**
	 * Replaces the provider instead of changing the old one, which drops rows already fetched and
	 * any earlier filters. The date filter, status filter and sort are then rebuilt before the
	 * viewer gets the new provider. elementSelect is passed back in, so ticks survive a re-filter.
	 */
	protected void filterApply(Metadata m, HashSet<SimpleRecord> elementSelect) {
		provider = new SendReceiveContentProviderCantieri(m, elementSelect);
		changeFilterDate();
		recalcStateFilter();
		addOrder();
		
		viewer.setContentProvider(provider);
		GridWrapper.get(viewer).getTrackerManager().applyTrackers();
		setFilterApplied(true);
		viewer.getGrid().setTopIndex(0);
	}

	/**
	 * Adds two sorters, first on the invoice date and then on the state. Each new provider needs
	 * them again, which is why filterApply calls this.
	 */
	private void addOrder() {
		GenericsContentProvider.ColumnSort cs = new GenericsContentProvider.ColumnSort(TFDTF, false, false);
		provider.addSorter(cs);
		GenericsContentProvider.ColumnSort cs1 = new GenericsContentProvider.ColumnSort(STATE_FIELD, true, false);
		provider.addSorter(cs1);
	}

	/**
	 * Re-lays out the legend whenever an XML check event fires, for example after the web-service
	 * setting changes.
	 */
	public void observerEvents(@Observes @Annotations.CheckXml Annotations.CheckXmlEvent event) {
		refreshLegenda();
	}

	/**
	 * A date-preference change rebuilds the date filter on the current provider and reloads
	 * through the inherited ricarica.
	 */
	public void observerEvents(@Observes @Annotations.ChangeDate Annotations.ChangeDateEvent event) {
		changeFilterDate();
		ricarica();
	}

	/**
	 * Re-enables the actions found under the toolbar ids "send" and "preview" once a send job
	 * signals it.
	 */
	public void observerEvents(@Observes @Annotations.EnabledSend Annotations.EnabledSendEvent event) {
		enabledSend().setEnabled(true);
		enabledPreview().setEnabled(true);
	}
	public void observerEvents(@Observes @Annotations.ErrorLogin Annotations.ErrorLoginEvent event) {
		MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
		mb.setText(titleMessageDialog);
		mb.setMessage(event.getErrorMessage());
		mb.open();
	}

	public void observerEvents(@Observes @Annotations.GenericCustomerExtensionChange Annotations.GenericCustomerExtensionChangeEvent event) {
		ricarica();
	}
	
	/**
	 * Switches between two legend layouts depending on whether the generic web service is enabled.
	 * Setting RowData.exclude removes a hidden box from the row layout so no gap remains. The
	 * final layout(true, true) on the great-grandparent reflows the whole legend.
	 */
	private void refreshLegenda() {
        ((Label) XWT.findElementByName(viewer.getControl(), "imgState10")).setImage(Images.get("icons/error.png"));
		// Without the web service, boxes 2, 3, 5, 6, 7 and 8 (states R, A, G, M, C and Z) are
		// hidden and unticked, and the V box is relabelled. The unticking matters because
		// recalcStateFilter reads every box, visible or not.
		if (!SettingsUtils.getInstance().isGenericWSCantieriEnabled()) {
			RowData rd = null;
			
			this.checks[2].setVisible(false);
			this.checks[2].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState3")).setVisible(false);
			rd = (RowData) this.checks[2].getParent().getLayoutData();
			rd.exclude = true;
			
			this.checks[3].setVisible(false);
			this.checks[3].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState4")).setVisible(false);
			rd = (RowData) this.checks[3].getParent().getLayoutData();
			rd.exclude = true;

			((Label) XWT.findElementByName(viewer.getControl(), "lblState5")).setText("Xml creato");
			
			this.checks[5].setVisible(false);
			this.checks[5].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState6")).setVisible(false);
			rd = (RowData) this.checks[5].getParent().getLayoutData();
			rd.exclude = true;
			
			this.checks[6].setVisible(false);
			this.checks[6].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState7")).setVisible(false);
			rd = (RowData) this.checks[6].getParent().getLayoutData();
			rd.exclude = true;
			
			this.checks[7].setVisible(false);
			this.checks[7].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState8")).setVisible(false);
			rd = (RowData) this.checks[7].getParent().getLayoutData();
			rd.exclude = true;
			
			this.checks[8].setVisible(false);
			this.checks[8].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState9")).setVisible(false);
			rd = (RowData) this.checks[8].getParent().getLayoutData();
			rd.exclude = true;

            if (getViewSite().getActionBars().getToolBarManager().find("checkStatus") != null)
                getViewSite().getActionBars().getToolBarManager().find("checkStatus").setVisible(false);
            if (getViewSite().getActionBars().getToolBarManager().find("send") != null)
                ((ActionContributionItem) getViewSite().getActionBars().getToolBarManager().find("send")).getAction().setToolTipText("Crea xml");
			getViewSite().getActionBars().getToolBarManager().update(true);
			
			this.checks[0].getParent().getParent().getParent().layout(true, true);
		} else {
			// With the web service, the boxes for R, A, G, M and C are shown again, without
			// changing their ticks, and state 8 stays hidden.
			RowData rd = null;
			
			((Label) XWT.findElementByName(viewer.getControl(), "imgState7")).setImage(Images.get("icons/user.gif"));
			((Label) XWT.findElementByName(viewer.getControl(), "imgState8")).setImage(Images.get("icons/money_euro.png"));

			this.checks[2].setVisible(true);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState3")).setVisible(true);
			rd = (RowData) this.checks[2].getParent().getLayoutData();
			rd.exclude = false;
			
			this.checks[3].setVisible(true);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState4")).setVisible(true);
			rd = (RowData) this.checks[3].getParent().getLayoutData();
			rd.exclude = false;
			
			((Label) XWT.findElementByName(viewer.getControl(), "lblState5")).setText("In esame cessionario");

			this.checks[5].setVisible(true);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState6")).setVisible(true);
			rd = (RowData) this.checks[5].getParent().getLayoutData();
			rd.exclude = false;
			
			this.checks[6].setVisible(true);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState7")).setVisible(true);
			rd = (RowData) this.checks[6].getParent().getLayoutData();
			rd.exclude = false;
			
			this.checks[7].setVisible(true);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState8")).setVisible(true);
			rd = (RowData) this.checks[7].getParent().getLayoutData();
			rd.exclude = false;
			
			this.checks[8].setVisible(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState9")).setVisible(false);
			rd = (RowData) this.checks[8].getParent().getLayoutData();
			rd.exclude = true;
			
            if (getViewSite().getActionBars().getToolBarManager().find("checkStatus") != null)
                getViewSite().getActionBars().getToolBarManager().find("checkStatus").setVisible(true);
            if (getViewSite().getActionBars().getToolBarManager().find("send") != null)
                ((ActionContributionItem) getViewSite().getActionBars().getToolBarManager().find("send")).getAction().setToolTipText("Crea xml e invia");
			getViewSite().getActionBars().getToolBarManager().update(true);

			this.checks[0].getParent().getParent().getParent().layout(true, true);
		}
	}

	/**
	 * Imposta il label provider della colonna indicata.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
		// Chooses the checkbox provider with state icons for check columns and the generic label
		// provider otherwise; both get the column's index and metadata from M.
		gw.setLabelProvider(fullfieldName, check ?
		        new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName))
		        : new GridCellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName), "A", TFNRF, TIPODOC, SERVTRA, ID_ESTERNO));
	}

	/**
	 * calc the condition filter for the state
	 */
	@SuppressWarnings("unchecked")
	void recalcStateFilter(CCheckBox chx) {
		// Lists the states of all ticked boxes. If none is ticked, chx is ticked again so at least
		// one state stays selected. If the provider has unsaved changes and the user declines the
		// reload, chx is flipped back. Otherwise all ten ticked removes the filter, one ticked
		// gives EqualTo, and several give InSet, for example B and T produce InSet [B, T], before
		// a reload under a busy cursor.
		ArrayList<String> strs = new ArrayList<String>();
		for(int i = 0; i < checks.length; i++)
			if (checks[i].getSelection())
				strs.add(orderedValues[i]);
		if (strs.isEmpty()) {
			chx.setSelection(true);
		} else {
			if (provider.isDirty() && UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) != SWT.OK)		
				chx.setSelection(!chx.getSelection());
			else {
				if (strs.size() == checks.length)
					provider.removeFilter(STATE_FIELD);
				else if (strs.size() == 1)
					provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.EqualTo, strs.toArray()));
				else
					provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.InSet, strs.toArray()));

				BusyIndicator.showWhile(viewer.getGrid().getDisplay(), new Runnable() {
					@Override
					public void run() {
						GridWrapper.get(viewer).reload();
					}
				});
			}		
		}
	}
	
	/**
	 * calc the condition filter for the state
	 */
	@SuppressWarnings("unchecked")
	void recalcStateFilter() {
		// Same mapping from ticks to a status filter as the overload above, with no dialogs and no
		// reload. If nothing is ticked it returns and leaves the provider's status filter as it
		// was, which on a fresh provider means no status filter.
		ArrayList<String> strs = new ArrayList<String>();
		for(int i = 0; i < checks.length; i++)
			if (checks[i].getSelection())
				strs.add(orderedValues[i]);
		if (strs.isEmpty()) {
			return;
		} else {
			if (strs.size() == checks.length)
				provider.removeFilter(STATE_FIELD);
			else if (strs.size() == 1)
				provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.EqualTo, strs.toArray()));
			else
				provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.InSet, strs.toArray()));
		}
		
	}

	@Override
	public void setFocus() {
		viewer.getGrid().setFocus();
	}

	/**
	 * Estrae le fatture selezionate
	 *
	 */
	class ExtractAction extends Action {

		public ExtractAction() {
			setId("extract");
			setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
			setToolTipText("Estrai fatture");
		}

		/**
		 * Only rows in state B or R are queued, once per getKeyElement key. Other states are
		 * rejected. A second row with the same key as one already queued is neither queued nor
		 * rejected, and it simply ends up unticked.
		 */
		public void run() {

			Iterator<SimpleRecord> i = elementSelect.iterator();
			while (i.hasNext()) {
				SimpleRecord elem = i.next();
				if (elem.get(STATE_FIELD).equals("B") || elem.get(STATE_FIELD).equals("R")) {
					String key = getKeyElement(elem);
					if (!elementFakeKey.contains(key)) {
						elementFakeKey.add(key);
						elementExtract.add(elem);
					}
				}else {
					elementError.add(elem);
				}
			}
			elementFakeKey.clear();

			if (elementError.size() != 0 && !UIUtils.getConfirmQuestionMessage(titleMessageDialog, extractMsg)) {
				elementError.clear();
				elementExtract.clear();
				return;
			}
			// From here on the action is committed: all ticks are cleared and repainted, and the
			// queued rows are copied, so the job's set is independent of the shared scratch sets
			// that are cleared just after.
			Object[] objs = elementSelect.toArray();
			elementSelect.clear();
			viewer.update(objs, null);

			HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) 
				elementExtract.clone();
			elementExtract.clear();
			elementError.clear();
			// PRIMA IMPORTO I CANALI DEI CLIENTI,
			// DOPO ESEGUO L'ESTRAZIONE DATI
			Job j = SendReceiveView.importChannelByList (cp, viewer, provider.getMetadata().getMetadataIndex(CLIENTE), 0, YardEnvironment.getAzienda(), provider);
			ExtractJobCantieri job = new ExtractJobCantieri("Estrazione fatture...", viewer, cp, "I", j);
			job.schedule();
		}
	}

	/**
	 * Joins five fields with "|" in a fixed order. For example, company "01", date d, number 15,
	 * customer "C1" and numerator "N" give "01|" + d + "|15|C1|N". A null field appears as the
	 * text "null", so two rows with the same nulls still share a key.
	 */
	public static String getKeyElement(SimpleRecord elem) {
		return elem.get(TFAZI) + "|" +
			elem.get(TFDTF) + "|" +
			elem.get(TFNRF) + "|" +
			elem.get(CLIENTE) + "|" +
			elem.get(TFTPN)
		;
	}

	class OpenNonExtractableDocumentsAction extends Action {
		/**
		 * Opens a separate perspective; a WorkbenchException is only printed. The action is left
		 * off the toolbar for SAP firms.
		 */
		public OpenNonExtractableDocumentsAction() {
			setId("nonextractabledocuments");
			setImageDescriptor(Images.getDescriptor("icons/details_view.gif"));
			setToolTipText(Messages.verificadocumentinonestraibili);
		}
		public void run() {
			IWorkbenchWindow workbenchWindow = getViewSite().getWorkbenchWindow();
			try {
				workbenchWindow.getWorkbench().showPerspective(
						"it.smi.adex.cantieri.p.NonExtractableDocuments", workbenchWindow);
			} catch (WorkbenchException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adapts the shared send action to this view's columns. It supplies the state, date, private
	 * flag, key, obsolescence checks and the yard-specific job, so the superclass logic works
	 * unchanged.
	 */
	class SendAction extends 
	SendReceiveView.SendAction {

		public SendAction(boolean _soloAnteprima, GridTableViewer viewer,
				HashSet<SimpleRecord> elementSelect,
				HashSet<SimpleRecord> elementError,
				HashSet<String> elementFakeKey,
				HashSet<SimpleRecord> elementExtract,
				boolean isSelfBilling) {
			super(_soloAnteprima, viewer, elementSelect, elementError,
					elementFakeKey, elementExtract, isSelfBilling);
		}

		/**
		 * The same setting that drives refreshLegenda decides whether sending goes through the web
		 * service.
		 */
		@Override
		protected boolean isWSEnabled() {
			return SettingsUtils.getInstance().isGenericWSCantieriEnabled();
		}

		@Override
		protected void scheduleNewSendJob(String testoAzione,
				GridTableViewer viewer2, HashSet<SimpleRecord> cp,
				boolean soloAnteprima) {
			// Schedules SendJobCantieri on the copy the superclass prepared, with the preview flag
			// it was given.
			SendJobCantieri job = new SendJobCantieri(testoAzione, viewer2, cp, soloAnteprima);
			job.schedule();
		}

		@Override
		protected boolean isPrivateInvoice(SimpleRecord elem) {
			return (Boolean)elem.get(PRIVATO);
		}

		@Override
		protected Object getInvoiceDate(SimpleRecord elem) {
			return elem.get(TFDTF);
		}

		@Override
		protected String getInvoiceState(SimpleRecord elem) {
			return (String) elem.get(STATE_FIELD);
		}

		@Override
		protected boolean isObsoleteElement(SimpleRecord elem) {
			return isObsolete(elem);
		}

		@Override
		protected String getInvoiceKeyElement(SimpleRecord elem) {
			return getKeyElement(elem);
		}

		@Override
		protected boolean isInvoiceChannelObsolete(SimpleRecord elem) {
			return isChannelObsolete(elem);
		}

	}

	class DeleteAction extends Action {

		public DeleteAction() {
			setId("delete");
			setImageDescriptor(Images.getDescriptor("icons/cross.png"));
			setToolTipText("Elimina");
		}

		/**
		 * Rows in state T or E are queued once per key. Any other row with a non-blank external id
		 * is rejected. Rows without one are queued only in states V, C or M, without the key
		 * check. For example, V with a blank id is deleted and V with a non-blank id is rejected.
		 */
		public void run() {

			Iterator<SimpleRecord> i = elementSelect.iterator();

			while (i.hasNext()) {
				SimpleRecord elem = i.next();
				if (!elem.get(STATE_FIELD).equals("T") && !elem.get(STATE_FIELD).equals("E")){
					if(isSent(elem.get(ID_ESTERNO))){
						elementError.add(elem);
					}else{
						if(elem.get(STATE_FIELD).equals("V") || elem.get(STATE_FIELD).equals("C") || elem.get(STATE_FIELD).equals("M")){
							elementExtract.add(elem);
						}else{
							elementError.add(elem);
						}
					}					
				}else {
					String key = getKeyElement(elem);
					if (!elementFakeKey.contains(key)) {
						elementFakeKey.add(key);
						elementExtract.add(elem);
					}
				}
			}
			elementFakeKey.clear();

			if (elementError.size() != 0 && !UIUtils.getConfirmQuestionMessage(titleMessageDialog, deleteMsg)) {
				elementError.clear();
				elementExtract.clear();
				return;
			}
			Object[] objs = elementSelect.toArray();
			elementSelect.clear();
			viewer.update(objs, null);

			@SuppressWarnings("unchecked")
			HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>) 
					elementExtract.clone();
			elementExtract.clear();
			elementError.clear();

			// Same commit sequence as ExtractAction, but the job is given mode "D" and no prior
			// channel-import job.
			ExtractJobCantieri job = new ExtractJobCantieri("Cancellazione fatture estratte...", viewer, cp, "D", null);
			job.schedule();		
		}
	}

	class OpenXCAction extends Action {

		public OpenXCAction() {
			setId("Discovery-XChange");
			setImageDescriptor(Images.getDescriptor("icons/discoveryXC.png"));
			setToolTipText("Portale Discovery-XChange");
		}

		public void run() {
			openDiscoveryXC();
		}
		
		/**
		 * Only forwards to Action.setEnabled; enableXC is what decides the value.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
		}
		
	}

	/**
	 * Opens the portal address from XCSuiteConnector in the workbench's external browser. A
	 * malformed address or a browser failure is only logged.
	 */
	public void openDiscoveryXC() {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(XCSuiteConnector.getServerURL()));
		} catch (Exception x) {
			log.error("Errore in apertura pagina web Discovery XChange: " + x);
		}		
	}
	
	/**
	 * Aggiorna la lista delle fatture
	 *
	 */
	class RefreshAction extends Action {

		public RefreshAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText("Ricarica");
		}

		/**
		 * Delegates to the inherited ricarica, the same reload the date and extension events use.
		 */
		public void run() {
			ricarica();
		}
	}

	/**
	 * Reperisce i dati del canale B2b
	 *
	 */
	class RetrieveChannelAction extends Action {
		int count = 0;
		boolean good = false;
		
		public RetrieveChannelAction() {
			setId("retieveChannel");
			setImageDescriptor(Images.getDescriptor("icons/start_gear.png"));
			setToolTipText(Messages.reperimentocanaleb2b);
		}

		/**
		 * Runs the inherited channel import with progress for the current firm; any exception is
		 * logged and printed, and the grid is not reloaded here.
		 */
		public void run() {
            try {
		    	SendReceiveView.progressImportChannel(viewer, provider, YardEnvironment.getAzienda(), false);
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Toolbar drop-down whose id "checkStatus" is looked up by createPartControl and
	 * refreshLegenda to show or hide it.
	 */
	class CheckStatusAction extends Action {

		Menu menu;

		public CheckStatusAction() {
			super("", IAction.AS_DROP_DOWN_MENU);
			setId("checkStatus");
			setImageDescriptor(Images.getDescriptor("icons/rainbow.png"));
			setToolTipText("Controlla stato fatture selezionate");
		}

		@Override
		public void runWithEvent(Event event) {
			// Detail SWT.ARROW shows the drop-down menu. Any other detail runs the check directly on the
			// current grid selection. The menu is built lazily once and reused on later clicks.
			if (event.detail == SWT.ARROW) {
				ToolItem ti = (ToolItem) event.widget;

				if (menu == null) {
					// The menu belongs to the shell rather than the tool item, so this listener
					// disposes it with the item and clears the field; a later rebuild of the
					// toolbar then creates a fresh menu.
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
					MenuItem mi = new MenuItem(menu, SWT.CASCADE);
					mi.setText("Controlla tutte le fatture elencate");
					// Checks every listed invoice. It fetches until EOF, then highlights only rows
					// with a non-blank external id in state A, R or V, runs esegui on that
					// highlight and clears it afterwards.
					mi.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							
							while (!provider.isEof()) {
								provider.fetch();
							}
							
							viewer.refresh();
							viewer.getTable().deselectAll();
							
							for (int i=0; i< viewer.getTable().getItems().length; i++){
								SimpleRecord sr = (SimpleRecord) viewer.getTable().getItem(i).getData();
								if(isSent(sr.get(ID_ESTERNO))&&(sr.get(STATE_FIELD).equals("A") 
										|| sr.get(STATE_FIELD).equals("R") || sr.get(STATE_FIELD).equals("V")))
									viewer.getTable().select(i);
							}
							
							esegui();
							
							viewer.getTable().deselectAll();
						}
					});
				}

				Rectangle rect = ti.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = ti.getParent().toDisplay(pt);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			} else {
				esegui();
			}

			// Action.runWithEvent calls run(), which this class does not override, so this call
			// adds no second check.
			super.runWithEvent(event);
		}

		/**
		 * First pass: for each highlighted row in state M, or without an external id, the user is
		 * asked again; a negative answer aborts everything. Second pass keeps only the other rows.
		 * For example, with three rows (A with an id, M, and B with a blank id) there are two
		 * prompts, and if both are accepted only the A row is checked.
		 */
		public void esegui() {
			IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();

			for (Iterator<?> i = sel.iterator(); i.hasNext();) {
				SimpleRecord elem = (SimpleRecord) i.next();
				if (!elem.get(STATE_FIELD).equals("M") && isSent(elem.get(ID_ESTERNO)))
					continue;

				if (!UIUtils.getConfirmQuestionMessage(titleMessageDialog, statusMsg))
					return;
			}

			ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
			
			for (Iterator<?> iter = sel.iterator(); iter.hasNext(); ) {
				SimpleRecord sr = (SimpleRecord) iter.next();
				if (!sr.get(STATE_FIELD).equals("M") && isSent(sr.get(ID_ESTERNO)))
					list.add(sr);
			}
			StatusCheckJobCantieri job = new StatusCheckJobCantieri("Controllo stato fatture...", viewer, list);

			job.schedule();
		}
	}

	/**
	 * Custom label provider per includere errori validazione XML.
	 *
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {
	    
	    /**
	     * Same extra constructor arguments as the generic provider; this subclass only replaces
	     * update to draw the selection checkbox and state icons.
	     */
	    public GridCellCheckProvider(int i, GenericsContentProvider provider,
	            ColumnMetadata metadata) {
	        super(i, provider, metadata, "A", TFNRF, TIPODOC, SERVTRA, ID_ESTERNO);
	    }

        @Override
        public void update(ViewerCell cell) {
            // Skips the provider's fake record so the totals row gets no checkbox or icons.
            if (cell.getElement() instanceof SimpleRecord) {                        // evito la creazione del FakeRecord
                if (provider.isFakeRecord((SimpleRecord) cell.getElement()))        // quello con le somme
                    return;
                
                SimpleRecord elem = (SimpleRecord) cell.getElement();
                Boolean b = elementSelect.contains(elem);

                String status = (String) elem.get(STATE_FIELD);

                // Locked rows (A, G, C, M, and V with an external id) are drawn grayed and checked
                // whatever elementSelect holds, so they look selected but cannot be toggled. Z is
                // not in this list, although the editor refuses ticks for it.
                boolean g = "A".equals(status) || "G".equals(status) || "C".equals(status)
                		|| ("V".equals(status) && isSent(elem.get(ID_ESTERNO))) || "M".equals(status);
                ((GridItem) cell.getItem()).setGrayed(g);
                ((GridItem) cell.getItem()).setChecked(g || b);

                // When setColorArticolo55 reports the row, it is grayed and put into the grey map
                // that the editor and selectRow consult; otherwise it is removed. Because this
                // runs on every repaint, the grey map follows the latest painted state.
                if (setColorArticolo55(
                        cell, true, STATE_FIELD, ID_ESTERNO)) {
                	((GridItem) cell.getItem()).setGrayed(true);
                    if (!((SendReceiveContentProviderCantieri)provider).getGreyMap().contains(cell.getElement()))
                    	((SendReceiveContentProviderCantieri)provider).addGreyElement(cell.getElement());
                } else {
                    ((SendReceiveContentProviderCantieri)provider).getGreyMap().remove(cell.getElement());
                }

                // An error icon is shown if the row is in any job's error map, or if it is in
                // state B and extraction left a message under its getKeyElement key.
                HashMap<SimpleRecord, String> errorsExtract = ExtractJob.getErrors();
                HashMap<String, String> messageExtract = ExtractJob.getMessages();
                HashMap<SimpleRecord, String> errorsSend = SendJob.getErrors();
                HashMap<SimpleRecord, String> errorsState = StatusCheckJobCantieri.getErrors();
                if (errorsExtract.containsKey(elem) ||
                        errorsSend.containsKey(elem) ||
                        errorsState.containsKey(elem) ||
                        ( elem.get(STATE_FIELD).equals("B") &&                      // B - Da lavorare
                                messageExtract.containsKey(getKeyElement(elem)) // messaggio ricevuto in estrazione
                        )) {

                    cell.setImage(Images.get("icons/error.png"));
                } else {
                    if(cell.getImage() != null)
                        cell.setImage(null);
                }

                // The state icons below can replace the error icon set above. A row in state A
                // with no real external id always shows the pending icon. For example, state E
                // always shows the error icon, and state C shows the euro icon even without the
                // ERRORI flag.
                if (elem.get(STATE_FIELD) != null) {
					if (isPending(elem)) {
						cell.setImage(Images.get("icons/ihigh_obj.gif"));
					} else {
						boolean existFtpax = (boolean) elem.get(ERRORI);
						if ((existFtpax && (elem.get(STATE_FIELD).equals("T")||elem.get(STATE_FIELD).equals("R"))) 		// T - xml creato
								|| (elem.get(STATE_FIELD).equals("G"))		 										//G - errore dal canale.
								|| (elem.get(STATE_FIELD).equals("E"))														//E- errore su xml creato
								) {

							cell.setImage(Images.get("icons/error.png"));
						} else if ((existFtpax && elem.get(STATE_FIELD).equals("V")) || (elem.get(STATE_FIELD).equals("C"))) {	//V - rifiutato dal cliente
							cell.setImage(Images.get("icons/money_euro.png"));
						} else if ((existFtpax && elem.get(STATE_FIELD).equals("M"))) {	//M - invio manuale
							cell.setImage(Images.get("icons/user.gif"));
						}
					}
				}
            }
        }

        /**
         * Returns an empty string so this column shows no tooltip text of its own.
         */
        public String getToolTipText(Object element) {
            return "";
        }
    }

	/**
	 * Custom label provider per le colonne flag visualizzate come checkbox.
	 *
	 */
	private static class FlagCheckProvider extends GridCellLabelProvider {

		/**
		 * Static because it needs nothing from the view; it reads the Boolean at the inherited
		 * position index and sets the item's check state for that column only.
		 */
		public FlagCheckProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(i, provider, metadata, "A", TFNRF, TIPODOC, SERVTRA, ID_ESTERNO);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void update(ViewerCell cell) {
			if(cell.getElement() instanceof SimpleRecord){ 
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), (Boolean) elem.get(position));
			}
		}
	}
	
	/**
	 * set or clear the date filter
	 */
	private void changeFilterDate(){
		// A stored value of 0 removes the date filter. Any other value is formatted as yyyyMMdd in
		// the connection profile's locale and turned into a BigDecimal. Because the digits run
		// from year down to day, a later day is always a larger number, which lets the filter
		// compare TFDTF with GreaterOrEqualTo.
		long dateLong = CustomFiltersPrefPage.getFilterDate();
		
		if (dateLong != 0) {
            DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", 
                    ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
            dateFormatter.setValue(new Date(dateLong));
            
            provider.addFilter(new GenericsContentProvider.ColumnFilter(TFDTF, FilterOperator.GreaterOrEqualTo, new Object[] { new BigDecimal(dateFormatter.getEditString()) }));
        } else {
            provider.removeFilter(TFDTF);
        }
	}
	
	/**
	 * if the xml has been sent or not.
	 * 
	 * @param extID
	 * @return
	 */
	public boolean isSent(Object extID){
		// A null id or one made only of blanks counts as not sent; any other text, "PENDING"
		// included, counts as sent. For example, " " gives false and "PENDING" gives true.
		if(extID == null)
			return false;
	
		return !((String)extID).trim().isEmpty();
	}
	
	/**
	 * if the xml has been sent or not. When it been see the invoice.
	 * 
	 * @param extID
	 * @return
	 */
	public boolean isSentConfirm(Object extID){
		// Like isSent, but the exact text "PENDING" counts as not confirmed; " PENDING" with a
		// leading blank would still count as confirmed.
		if(isSent(extID) && !(extID.equals("PENDING")))
			return true;
	
		return false;
	}

	/**
	 * Enable the XC action
	 */
	public void enableXC(){
		// The portal action needs both the web-service setting and a non-blank XC user; it is
		// called once after the toolbar is built and is not re-run by events.
		boolean enable = SettingsUtils.getInstance().isGenericWSCantieriEnabled();
		String userXC = SettingsUtils.getInstance().getUserXc();
		
		this.openXCAction.setEnabled(enable && userXC != null && !userXC.trim().isEmpty());
	}
	
	/**
	 * Looks the actions up by toolbar id each time, so these work only after createPartControl has
	 * added the items.
	 */
	public IAction enabledSend(){
		return ((ActionContributionItem) this.getViewSite().getActionBars().getToolBarManager().find("send")).getAction();
	}
	public IAction enabledPreview(){
		return ((ActionContributionItem) this.getViewSite().getActionBars().getToolBarManager().find("preview")).getAction();
	}
	
	/**
	 * Unregisters the observer before the inherited dispose so no event reaches a disposed grid.
	 */
	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * True only for state A when the external id is null, blank or exactly "PENDING". For example,
	 * A with "PENDING" is pending, while R with a blank id is not.
	 */
	private boolean isPending(SimpleRecord elem) {
		
		String extID = (String)elem.get(ID_ESTERNO);
		if(elem.get(STATE_FIELD).equals("A") && (extID == null || extID.equals("PENDING") || extID.trim().isEmpty())){
			return true;
		}
		return false;
	}

	/**
	 * Objects.equals handles nulls, so a row whose old and new customer are both null is not
	 * obsolete, while null against a value is.
	 */
	public static boolean isObsolete(SimpleRecord elem) {
		return ! Objects.equals(elem.get(CLIENTE), elem.get(CLIENTE_NEW));
	}
	
	/**
	 * Obsolete as soon as any one of the office code, PEC address or private flag differs from its
	 * new value, with nulls compared through Objects.equals.
	 */
	public static boolean isChannelObsolete(SimpleRecord elem) {
	    if (Objects.equals(elem.get(CODEIPA), elem.get(CODEIPA_NEW)) &&
	            Objects.equals(elem.get(MAILPEC), elem.get(MAILPEC_NEW)) &&
	            Objects.equals(elem.get(PRIVATO), elem.get(PRIVATO_NEW)))
	        return false;
	    else
	        return true;
	}
	
	/**
	 * Reports only the first difference found, checking customer, then private flag, then office
	 * code, then PEC. For example, if both the customer and the PEC changed, only the customer
	 * message is returned. It returns null when nothing differs.
	 */
	public static String getObsoleteMessage(SimpleRecord elem) {
	    if (! Objects.equals(elem.get(CLIENTE), elem.get(CLIENTE_NEW))) {
	        
	        return String.format("Il cliente della fattura è cambiato, ora la fattura è intestata a %s.", 
	                elem.get(CLIENTE_NEW));
	        
	    } else if (! Objects.equals(elem.get(PRIVATO), elem.get(PRIVATO_NEW))) {
	        
	        return String.format("La tipologia di cliente è cambiata, ora il cliente è %s.", 
	                (Boolean) elem.get(PRIVATO_NEW) ? "un privato" : "una PA");
	        
	    } else if (! Objects.equals(elem.get(CODEIPA), elem.get(CODEIPA_NEW))) {
	        
	        return String.format("Il codice canale è cambiato, ora il canale è %s.", 
	                elem.get(CODEIPA_NEW));
	    } else if (! Objects.equals(elem.get(MAILPEC), elem.get(MAILPEC_NEW))) {
	        
	        return String.format("La mail-PEC è cambiata, ora la mail è %s.", 
	                elem.get(MAILPEC_NEW)); 
	    } else
	        return null;
	}
	
	/**
	 * Applies the same locked-state and grey-map rules as the Selezione editor, so bulk ticking
	 * through applyAndSelectButton can only select rows a user could tick by hand.
	 */
	private void selectRow(Object element, boolean select)
	{
		SimpleRecord elem = (SimpleRecord) element;
		String status = (String) elem.get(STATE_FIELD);

		if ("A".equals(status))		// Non posso modificare una fattura confermata
			return;
		if ("G".equals(status))		// Non posso modificare una fattura confermata
			return;
		if("Z".equals(status)) 		// Non può modificare un record in creazione zip
			return;
		if("M".equals(status))		// Non posso modificare un record con invio manuale
			return;
		if ("C".equals(status)) 	//Non posso modificare un record in conferma
			return;
		if ("V".equals(status) && isSent(elem.get(ID_ESTERNO))) //Non posso selezionare fatture già in conto visione
			return;
		
		if (provider.getGreyMap().contains(element)) 
			viewer.update(element, null);
		else if (select)
            elementSelect.add(elem);
        else
            elementSelect.remove(elem);
	}
	
}
