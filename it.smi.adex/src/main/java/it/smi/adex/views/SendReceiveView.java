/*
 * Shows invoices in a grid and drives extraction, XML sending and preview, deletion, status checks
 * and channel lookup on the rows the user ticks. createPartControl loads the widgets from XWT and
 * wires column metadata, a popup menu, ten state-filter checkboxes and the toolbar actions around
 * one GridTableViewer. The content provider behind the viewer is rebuilt by filterApply each time
 * filters change. Ticked rows live in elementSelect, which the provider and every action share.
 * Each action sorts those rows into elementExtract or elementError, drops same-key duplicates
 * through elementFakeKey, confirms with the user when some rows are rejected, then hands a copy to
 * a background job and clears all four sets. Events received through EventManager refresh the
 * legend, the date filter and the send buttons.
 */
package it.smi.adex.views;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.AbstractSendReceiveContentProvider;
import it.smi.adex.contentproviders.SendReceiveContentProvider;
import it.smi.adex.contentproviders.WithCustomerList;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.ChannelFindingJob;
import it.smi.adex.jobs.ChannelFindingJobSchedule;
import it.smi.adex.jobs.ConfirmJob;
import it.smi.adex.jobs.CreateZipJob;
import it.smi.adex.jobs.ExtractJob;
import it.smi.adex.jobs.InvoiceSyncronizationJob;
import it.smi.adex.jobs.SendJob;
import it.smi.adex.jobs.StatusCheckJob;
import it.smi.adex.jobs.WSCSelector;
import it.smi.adex.preferences.CustomFiltersPrefPage;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.ArchivingInvoicesUtils;
import it.smi.adex.utils.CustomTooltip;
import it.smi.adex.utils.FEInvoiceData;
import it.smi.adex.utils.FTESynchronization;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.GestoreWS;
import it.smi.adex.utils.NotifierManager;
import it.smi.adex.utils.PerspectiveNameEnum;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.VirtualStampDialog;
import it.smi.adex.utils.WebSuiteConnector;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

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
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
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
import org.eclipse.swt.graphics.Image;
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

@SuppressWarnings("restriction")
public class SendReceiveView extends AbstractSendReceiveView {
	/**
	 * Text shown on every state checkbox and its label; the Shift and Ctrl behaviour it describes
	 * is carried out by stateSelectionAdapter and by the label mouse listener built in
	 * createPartControl.
	 */
	private static final String CHECK_TOOLTIP = "Premere Shift per selezionare solo uno stato, premere Ctrl per selezionare tutti gli stati";
	/**
	 * Field names below serve twice: as column names when the grid metadata is declared, and as
	 * keys when record values are read with SimpleRecord.get or set with SimpleRecord.set.
	 */
	public static final String CODEIPA 									= "IPA";
	public static final String CODEIPA_NEW                  			= "IPA_NEW";
	public static final String MAILPEC 									= "MAILPEC";
	public static final String MAILPEC_NEW 								= "MAILPEC_NEW";
	public static final String IPA_PEC 									= "IPA_PEC";
	public static final String FTPAI55F_PROGID 							= "PROGID";
	protected static final String CGPCO00F_DSCOCP 						= "DSCOCP";
	public static final String CDCFFM 									= "CDCFFM";
	public static final String CLIENTE_NEW 								= "CLIENTE_NEW";
	public static final String CSPEFM 									= "CSPEFM";
	public static final String NRFTFM 									= "NRFTFM";	
	public static final String TIPODOC 									= "TIPODOC";
	private static final String DESC_GIVA								= "DESC_GIVA";
	public static final String GIVAFM 									= "GIVAFM";
	public static final String DTFTFM 									= "DTFTFM";
	private static final String FLSEL 									= "FLSEL";
	public static final String CDDTFM 									= "CDDTFM";
	protected static final String FLCGFM 								= "FLCG";	
	public static final String STATE_FIELD 								= "STATO";
	private static final String FLALL 									= "ALLEGATO";
	public static final String  ERRORI 									= "ERRORI";
	public static final String ID_ESTERNO								= "EXTID";
	public static final String PRIVATO 									= "PRIVATO";
	public static final String PRIVATO_NEW 								= "PRIVATO_NEW";
	public static final String NOMEXML 									= "NOMEXML";
	public static final String SERVTRA 									= "SERVTRA";
	public static final String NUMEFATT 								= "NUMEFATT";
	public static final String VENDACQU 								= "VENDACQU";
	public static final String PRFORDEST 								= "PRFORDEST";
	public static final String IMPOFATT 								= "IMPOFATT";
	private static final Logger log = Logger.getLogger(SendReceiveView.class);
	/**
	 * Rows the user has ticked. The same instance is passed to the content provider, to
	 * GridCellCheckProvider through the outer class, and to both SendAction instances, so every
	 * change here is seen by all of them.
	 */
	private final HashSet<SimpleRecord> elementSelect = new HashSet<>();	
	/**
	 * Scratch set filled by one action run with the rows it accepts; a clone goes to the job and
	 * the set is cleared before the run ends.
	 */
	private final HashSet<SimpleRecord> elementExtract = new HashSet<>();
	/**
	 * Keys from getKeyElement already accepted during the current action run; a second row with
	 * the same key is skipped. The set is cleared right after each selection loop.
	 */
	private final HashSet<String> elementFakeKey = new HashSet<>();	
	/**
	 * Rows rejected during the current action run; a non-empty set makes the action ask the user
	 * before going on.
	 */
	private final HashSet<SimpleRecord> elementError = new HashSet<>();
	/**
	 * Time-range radio buttons, looked up by name in createPartControl and read by getFilterTime.
	 */
	Button storico;
	Button attuale;
	Button entrambe;

	/**
	 * Title and texts of the confirmation dialogs the actions show when some ticked rows are not
	 * eligible; answering OK goes on with only the eligible rows.
	 */
	private static final String titleMessageDialog = "Errori";
	private static final String extractMsg = "Sono state scelte delle fatture che non si possono estrarre. Premendo 'OK' sar\u00e0 possibile proseguire e le fatture non idonee verranno automaticamente deselezionate.";
	private static final String sendMsg = "Sono state scelte delle fatture che non si possono inviare. Premendo 'OK' sar\u00e0 possibile proseguire e le fatture non idonee verranno automaticamente deselezionate.";
	private static final String previewMsg = "Sono state scelte delle fatture che non si possono visualizzare. Premendo 'OK' sar\u00e0 possibile proseguire e le fatture non idonee verranno automaticamente deselezionate.";
	private static final String deleteMsg = "Sono state scelte delle fatture che non si possono eliminare. Premendo 'OK' sar\u00e0 possibile proseguire e le fatture non idonee verranno automaticamente deselezionate.";
	private static final String statusMsg = "Sono state scelte delle fatture che non si possono verificare. Premendo 'OK' sar\u00e0 possibile proseguire e le fatture non idonee verranno automaticamente deselezionate.";
	private static final String titleConfirmMessageDialog = "Conferma invio fatture";
	private static final String sendConfirmMsg = "Si desidera procedere con l'invio delle fatture selezionate?";
	/**
	 * State letter filtered by each checkbox: checks[i] (widget chxState(i+1)) stands for
	 * orderedValues[i], so chxState1 is "B" and chxState10 is "E".
	 */
	static final String[] orderedValues = new String[]{"B","T","R","A","V","G","M","C","Z","E"};
	/**
	 * The ten state-filter checkboxes in orderedValues order, filled in createPartControl.
	 */
	CCheckBox[] checks;

	private OpenXCAction openXCAction;
	private Button applyFilterButton;
	private Button applyAndSelectButton;
	private Image warningImage;
	private Image moneyImage;
	private Image userImage;
	private Image alertImage;
	/**
	 * Original text of the "entrambi" radio, kept so changeFilterDate can append the start date to
	 * it without piling up suffixes on repeated calls.
	 */
	private String bothText;
	@Override
	public void createPartControl(Composite parent) {		
		// When the inherited check reports true, no widget, listener or provider is created and
		// the view stays empty.
		if (checkOutdatedValue())
			return;
		// Registers the observerEvents methods below; dispose removes the registration.
		EventManager.registerObserver(this);
		warningImage = Images.get("icons/error.png");
		moneyImage = Images.get("icons/money_euro.png");
		userImage = Images.get("icons/user.gif");
		alertImage = Images.get("icons/ihigh_obj.gif");
		// The whole layout comes from the XWT description bound to this class, so every name
		// passed to findElementByName here and in refreshLegenda must exist in it.
		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass());		
		Grid table = (Grid)XWT.findElementByName(context, "table");
		
		viewer = new GridTableViewer(table);
		// Hash lookup lets update(element, …) find the grid row for a record by equality instead
		// of scanning all items.
		viewer.setUseHashlookup(true);
		
		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		table.addKeyListener(new AdvancedModeCheck());
		
		MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		popupSel.setText("Seleziona");
		popupSel.setImage(Images.get("icons/visible.gif"));
		// Adds every highlighted row to elementSelect directly, bypassing selectRow, so states
		// that selectRow refuses can be ticked this way.
		popupSel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object[] objs = ss.toArray();
				for (Object o : objs) {
					elementSelect.add((SimpleRecord)o);
				}
				// Passing null properties redraws the rows in full, which makes the check column
				// read elementSelect again.
				viewer.update(objs, null);
				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			
		});
		
		
		MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		popupDes.setText("Deseleziona");
		popupDes.setImage(Images.get("icons/invisible.gif"));
		popupDes.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object[] objs = ss.toArray();
				for (Object o : objs) {
					// Unticks the highlighted rows; rows that were not ticked are simply ignored
					// by the set.
					elementSelect.remove(o);
				}
				viewer.update(objs, null);
				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			
		});
		
		MenuItem popupZip = new MenuItem(menuPopup, SWT.NONE);
		popupZip.setText("Conferma fattura per invio manuale");
		popupZip.setImage(Images.get("icons/file_change.gif"));
		popupZip.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Messaggio di warning
				MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
				mb.setText("Attenzione");
				mb.setMessage("Per procedere è necessario aver verificato la documentazione dal portale ed aver contattato il cessionario interessato. Continuare?");
				int b = mb.open();
				// Anything but OK, including closing the box, aborts before any row is touched.
				if (b != SWT.OK) {
					return;
				}
				
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
				Iterator<?> iter = sel.iterator();
				while (iter.hasNext()) {
					SimpleRecord sr = (SimpleRecord) iter.next();
					// Only rows in state "Z" reach the job; other highlighted rows are dropped
					// silently, and the job is scheduled even when the list ends up empty.
					if (sr.get(STATE_FIELD).equals("Z"))
							list.add(sr);
				}
				// Confermo invio
				new CreateZipJob("Conferma fatture per invio manuale...", viewer, list).schedule();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		MenuItem popupManAtt = new MenuItem(menuPopup, SWT.NONE);
		popupManAtt.setText("Gestione allegati");
		popupManAtt.setImage(Images.get("icons/11020.annotate.gif"));
		popupManAtt.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				// Works on the first highlighted row only; menuShown enables this item just for a
				// single row in state "T" or "E".
				SimpleRecord sr = (SimpleRecord) objs[0];
					ManagementAttachmentsDialog mad = new ManagementAttachmentsDialog(
							Display.getCurrent().getActiveShell(),
							(String) sr.get("CDDTFM"),
							(Date) sr.get("DTFTFM"),
							(BigDecimal) sr.get("NRFTFM"),
							(String) sr.get("GIVAFM"),
							!isSelfBilling() ? "" : (String) sr.get("CDCFFM"));
					mad.open();
					// Reloads the grid once open returns so the attachment flag column reflects
					// what was changed in the dialog.
					GridWrapper.get(viewer).reload();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		
		
		MenuItem popupCheckYellow = new MenuItem(menuPopup, SWT.NONE);
		popupCheckYellow.setText("Conferma manuale fatture");
		popupCheckYellow.setImage(Images.get("icons/user.gif"));
		popupCheckYellow.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
				Iterator<?> iter = sel.iterator();
				while (iter.hasNext()) {
					SimpleRecord sr = (SimpleRecord) iter.next();
					// Only rows in state "G" are passed to ConfirmJob; the rest of the highlight
					// is ignored.
					if (sr.get(STATE_FIELD).equals("G"))
							list.add(sr);
				}
				new ConfirmJob("Conferma manuale fatture...", viewer, list).schedule();
				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			
			}
		});
		
		MenuItem popupGetChannel = new MenuItem(menuPopup, SWT.NONE);
		popupGetChannel.setText("Reperimento canale");
		popupGetChannel.setImage(Images.get("icons/file_change.gif"));
		popupGetChannel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
				Iterator<?> iter = sel.iterator();
				while (iter.hasNext()) {
					SimpleRecord sr = (SimpleRecord) iter.next();
					// A row qualifies only when its IPA_PEC value is exactly "0000000" or
					// "XXXXXXX" and its state is "B", the same test menuShown uses to enable the
					// item.
					if ((sr.get(IPA_PEC).equals("0000000") ||sr.get(IPA_PEC).equals("XXXXXXX")) && sr.get(STATE_FIELD).equals("B"))
							list.add(sr);
				}
				// Column positions are read from the current provider's metadata and handed to the
				// job, which locates account and channel values by index.
				int idxConto = provider.getMetadata().getMetadataIndex(CDCFFM);
				int idxChannel = provider.getMetadata().getMetadataIndex(IPA_PEC);
				new ChannelFindingJobSchedule(viewer, list, idxConto, idxChannel).schedule();

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		MenuItem popupCheckPendingInvoiceStatus = new MenuItem(menuPopup, SWT.NONE);
		popupCheckPendingInvoiceStatus.setText(Messages.verificastatofatturainpending);
		popupCheckPendingInvoiceStatus.setImage(Images.get("icons/gear_replace.png"));
		popupCheckPendingInvoiceStatus.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
				Object[] objs = ss.toArray();
				// Single-row action: menuShown enables it only when exactly one row is
				// highlighted, in state "A" with external ID "PENDING".
				SimpleRecord record = (SimpleRecord)objs[0];
				try { 
					String dettaglio = "";
					// The transmission connector is chosen from the row's SERVTRA value.
					WebSuiteConnector wsc = WSCSelector.getWSC((String)record.get(SERVTRA));
					Boolean isOk;
					
					// A failing connection test is turned into isOk false, and the exception
					// message becomes the prefix of the error text shown next.
					try {
						isOk = wsc.testConnection();
					} catch (Exception e1) {
						isOk = false;
						e1.printStackTrace();
						dettaglio = e1.getMessage();
					}
					if (! isOk) {
						MessageDialog.openError(viewer.getGrid().getShell(), Messages.testconnettivita, dettaglio + Messages.impossibilecontattareilservizioditrasmissione);
						return;
					}
					// PROGID is converted through its string form, so any numeric type whose text
					// is a plain integer is accepted.
					int id = Integer.valueOf(String.valueOf(record.get(FTPAI55F_PROGID))).intValue();
					wsc.verificaStatoFattura(id, (String)record.get(NOMEXML), (String)record.get(ID_ESTERNO), (String)record.get(NUMEFATT), false);
					// After the remote check the invoice data is reread by id, and its external ID
					// and state are copied into the record so the row updates without a full
					// reload; nothing changes when no data is found.
					Optional<FEInvoiceData> datiFatt = DB.getInvoiceData(id);
					if (datiFatt.isPresent()) {
						record.set(ID_ESTERNO, datiFatt.get().getExternalID());
						record.set(STATE_FIELD, datiFatt.get().getStatoFattura());
						viewer.update(record, null);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					MessageDialog.openError(viewer.getGrid().getShell(), Messages.verificastatofatturainpending, String.valueOf(e1.getMessage()));
				}
				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		MenuItem popupChangeDocType = new MenuItem(menuPopup, SWT.NONE);
		popupChangeDocType.setText(Messages.modificatipodocumento);
		popupChangeDocType.setImage(Images.get("icons/pencil.png"));
		popupChangeDocType.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The inherited handler receives the field names it must read from the highlighted
				// record.
				manageChangeDocumentType(TIPODOC, DTFTFM, NUMEFATT, CDCFFM, CGPCO00F_DSCOCP, FTPAI55F_PROGID, STATE_FIELD);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// The inherited item is left null, so this view adds no entry of that kind to its menu.
		popupRecheckDiscardedInvoice = null;
		
		MenuItem popupExportError = new MenuItem(menuPopup, SWT.NONE);
		popupExportError.setText("Esporta dettaglio errori XML");
		popupExportError.setImage(Images.get("icons/export.gif"));
		popupExportError.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				SimpleRecord elem = (SimpleRecord) objs[0];
				// The PRIVATO flag selects which web-service handler produces the error export.
				boolean privato = ((Boolean) elem.get(PRIVATO)).booleanValue();
				
				String state = (String) elem.get(STATE_FIELD);
				
				// Only a row in state "E" is exported; for other states the action does nothing,
				// even though menuShown already disables it.
				if (state.equals("E")) {
					try {
						GestoreWS ges = WSCSelector.getWS(privato);
						// Here PROGID is cast straight to BigDecimal, unlike the string conversion
						// used by the pending-status item.
						ges.zippa(((BigDecimal)elem.get("PROGID")).intValue(), false);
					} catch (Exception e1) {
						e1.printStackTrace();
						MessageDialog.openError(viewer.getGrid().getShell(), "Esporta dettaglio errori XML", String.valueOf(e1.getMessage()));
					} 
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		menuPopup.addMenuListener(new MenuListener() {
			
			@Override
			public void menuShown(MenuEvent e) {
				// Enablement is decided from the first highlighted row only. The zip,
				// manual-confirm and channel handlers filter the whole highlight again by state,
				// while the single-row items require exactly one highlighted row.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				if (objs.length > 0) {
					SimpleRecord sr = (SimpleRecord) objs[0];
					popupCheckYellow.setEnabled(sr.get(STATE_FIELD).equals("G"));
					popupZip.setEnabled(sr.get(STATE_FIELD).equals("Z"));
					popupManAtt.setEnabled(objs.length == 1 && (sr.get(STATE_FIELD).equals("T") || sr.get(STATE_FIELD).equals("E")));
					popupGetChannel.setEnabled(sr.get(STATE_FIELD).equals("B") && (sr.get(IPA_PEC).equals("0000000") || sr.get(IPA_PEC).equals("XXXXXXX")));
					popupExportError.setEnabled(objs.length == 1 && sr.get(STATE_FIELD).equals("E"));
					popupCheckPendingInvoiceStatus.setEnabled(objs.length == 1 && sr.get(STATE_FIELD).equals("A") && ("PENDING".equals(sr.get(ID_ESTERNO))));
					popupChangeDocType.setEnabled(objs.length == 1 && (sr.get(STATE_FIELD).equals("T") || sr.get(STATE_FIELD).equals("E")));
				} else {
					// With nothing highlighted the menu is hidden instead of showing disabled
					// entries.
					menuPopup.setVisible(false);
				}
			}
			
			@Override
			public void menuHidden(MenuEvent e) {
				
			}
		});
		
		// Declared final because the radio, apply and apply-and-select listeners capture it to
		// rebuild the provider with the same columns.
		final Metadata M =  new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);
		String lblCliFor;
		String lblDescCliFor;
		// In self-billing mode the counterparty columns are labelled as supplier rather than
		// customer.
		if (isSelfBilling()) {
			lblCliFor = Messages.fornitore; 
			lblDescCliFor = Messages.descrizionefornitore;
		} else {
			lblCliFor = Messages.cliente; 
			lblDescCliFor = Messages.descrizionecliente;
		} 
		
		// Column order and names declared here make up the metadata that GridWrapper, the label
		// providers and every getMetadataIndex lookup in this class work from.
		M.add(new ColumnMetadata("Selezione", FLSEL, DataType.BOOL, true, false, Boolean.FALSE, false, false, 80));
		M.add(new ColumnMetadata("Allegati", FLALL, DataType.BOOL, false, true, null, false, false, 60));
		M.add(new ColumnMetadata("Data fattura", DTFTFM, DataType.DATE, false, true, null, true, false, 120));
		M.add(new ColumnMetadata("Numero fattura", NRFTFM, DataType.DECIMAL, false, true, null, true, false, 100));
		M.add(new ColumnMetadata("Tipo\rdocumento", TIPODOC, DataType.STRING, false, true, "", false, false, 70));
		String lblFLCG = "Fattura\rcontabilizzata";
		M.add(new ColumnMetadata(lblFLCG, FLCGFM, DataType.BOOL, true, true, null, false, false, 100));
		M.add(new ColumnMetadata(lblCliFor, CDCFFM, DataType.STRING, false, true, null, true, false, 100));
		M.add(new ColumnMetadata(lblDescCliFor, CGPCO00F_DSCOCP, DataType.STRING, false, true, null, false, false, 250));
		M.add(new ColumnMetadata("Destinatario", CSPEFM, DataType.STRING, false, true, null, true, isSelfBilling(), 100));
		M.add(new ColumnMetadata("Stato transazione", STATE_FIELD, DataType.STRING, false, true, null, false, true, 100));
		M.add(new ColumnMetadata("Codice Ufficio/PEC", "IPA_PEC", DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata("Ufficio/Canale", "IPA", DataType.STRING, false, true, null, false, false, 80));
		M.add(new ColumnMetadata("PEC", MAILPEC, DataType.STRING, false, true, null, false, false, 140));
		M.add(new ColumnMetadata("Privato", PRIVATO, DataType.BOOL, false, true, null, false, false, 50));
		M.add(new ColumnMetadata("Registro IVA", GIVAFM, DataType.STRING, false, true, null, true, false, 70));
		M.add(new ColumnMetadata("Descrizione registro IVA", DESC_GIVA, DataType.STRING, false, true, null, false, false, 160));
		M.add(new ColumnMetadata("Totale fattura", IMPOFATT, DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 100));
		M.add(new ColumnMetadata("Codice ditta", CDDTFM, DataType.STRING, false, true, null, false, true, 100));
		M.add(new ColumnMetadata("Id transazione", FTPAI55F_PROGID, DataType.DECIMAL, false, true, null, false, false, 100));
		M.add(new ColumnMetadata("Errori", ERRORI, DataType.BOOL, false, true, null, false, true, 10));
		M.add(new ColumnMetadata("ID Esterno", ID_ESTERNO, DataType.STRING, false, true, null, false, true, 160));
		M.add(new ColumnMetadata("Nome File", NOMEXML, DataType.STRING, false, true, null, false, false, 200));
		M.add(new ColumnMetadata("Servizio di Trasmissione", SERVTRA, DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata("Numero Fattura inviata", NUMEFATT, DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata("Acquisto/Vendita", VENDACQU, DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata("Privato con IPA per destinatario", PRFORDEST, DataType.BOOL, false, true, Boolean.FALSE, false, true, 0));
		M.add(new ColumnMetadata("Nuovo codice ufficio", CODEIPA_NEW, DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata("Nuovo privato", PRIVATO_NEW, DataType.BOOL, false, true, null, false, true, 0)); 
		M.add(new ColumnMetadata("Nuovo cliente", CLIENTE_NEW, DataType.STRING, false, true, null, false, true, 0));
		M.add(new ColumnMetadata("Nuova PEC", MAILPEC_NEW, DataType.STRING, false, true, null, false, true, 0));

		storico = (Button) XWT.findElementByName(context, "storico");
		attuale = (Button) XWT.findElementByName(context, "attuale");
		// The field is named entrambe while the widget name in the XWT layout is "entrambi".
		entrambe = (Button) XWT.findElementByName(context, "entrambi");
		// Radio listeners exist only outside self-billing. In self-billing the radios keep their
		// initial selection, and getFilterTime still reads it.
		if (! isSelfBilling()) {
			bothText = entrambe.getText();
			SelectionListener rdbTimeListener = new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT sends a selection event to the radio losing its selection as well; that
					// event is ignored so the filter is applied only once.
					if (!((Button)e.getSource()).getSelection())
						return;
					if (e.getSource() == entrambe) {
						// Choosing both ranges schedules a synchronization job; filterApply runs
						// at once without waiting for it.
						new InvoiceSyncronizationJob("Sincronizzazione fatture", viewer).schedule();
					}
					filterApply(M, elementSelect, getFilterTime());
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					
				}
			};
			attuale.addSelectionListener(rdbTimeListener);
			storico.addSelectionListener(rdbTimeListener);
			entrambe.addSelectionListener(rdbTimeListener);
		}
		applyFilterButton = (Button) XWT.findElementByName(context, "applyFilterButton");
		// The initial filter is applied further down, so the apply button starts disabled;
		// checkbox changes enable it again through setFilterApplied(false).
		setFilterApplied(true);
		applyFilterButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				filterApply(M, elementSelect, getFilterTime());			
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			
		});
		applyAndSelectButton = (Button) XWT.findElementByName(context, "applyAndSelectButton");
		applyAndSelectButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				filterApply(M, elementSelect, getFilterTime());
				// Pages are fetched until the provider reports EOF, so every matching row has a
				// grid item before the selection loop.
				while (!provider.isEof()) {
					provider.fetch();
				}
				viewer.refresh();
				// selectRow skips locked states and greyed rows, so only eligible rows end up
				// ticked.
				for(int i = 0; i < viewer.getTable().getItems().length; i++){
					SimpleRecord sr = (SimpleRecord)viewer.getTable().getItem(i).getData();
					selectRow(sr, true);
				}
				viewer.getGrid().setTopIndex(0); 
				viewer.refresh();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		// The stored preference picks the initial radio. Setting a selection from code fires no
		// SWT event, so the synchronization job for the both-ranges case is scheduled explicitly
		// here.
		CustomFiltersPrefPage.AnalysisTime analTime = CustomFiltersPrefPage.getDataAnalysisTime();
		if (analTime.equals(CustomFiltersPrefPage.AnalysisTime.ATTUALI))
			attuale.setSelection(true);
		else if (analTime.equals(CustomFiltersPrefPage.AnalysisTime.STORICHE))
			storico.setSelection(true);
		else {
			entrambe.setSelection(true);
			new InvoiceSyncronizationJob("Sincronizzazione fatture", viewer).schedule();
		}
		
		// The first provider is built with the preference value, which matches the radio just
		// selected.
		provider = getContentProvider(M, elementSelect, analTime);
		// Ticking in the selection column goes through selectRow, which enforces the state rules.
		gw.setEditor(FLSEL, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				selectRow(element, (Boolean)value);
			}
		});
		// The new value is ignored and the row is only redrawn, so clicks on this column and on
		// the two below do not change the record.
		gw.setEditor(FLALL, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});
		
		gw.setEditor(FLCGFM, new CheckEditingSupport(viewer) {			
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		gw.setEditor(PRIVATO, new CheckEditingSupport(viewer) {			
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});

		// Only the selection column gets GridCellCheckProvider, which draws ticks from
		// elementSelect and the status icons; the other listed columns get the plain label
		// provider.
		setLabelProvider(M, gw, FLSEL, true);
		setLabelProvider(M, gw, DTFTFM, false);
		setLabelProvider(M, gw, GIVAFM, false);		
		setLabelProvider(M, gw, DESC_GIVA, false);
		setLabelProvider(M, gw, NRFTFM, false);
		setLabelProvider(M, gw, TIPODOC, false);
		setLabelProvider(M, gw, CDCFFM, false);
		setLabelProvider(M, gw, CGPCO00F_DSCOCP, false);
		setLabelProvider(M, gw, CODEIPA, false);
		setLabelProvider(M, gw, CDDTFM, false);

		// Flag columns draw their check straight from the record's Boolean value at the column
		// index.
		gw.setLabelProvider(FLCGFM, new FlagCheckProvider(M.getMetadataIndex(FLCGFM), provider, M.getMetadata(FLCGFM)));
		gw.setLabelProvider(FLALL, new FlagCheckProvider(M.getMetadataIndex(FLALL), provider, M.getMetadata(FLALL)));
		gw.setLabelProvider(PRIVATO, new FlagCheckProvider(M.getMetadataIndex(PRIVATO), provider, M.getMetadata(PRIVATO)));

		// Shared by all state checkboxes: Ctrl ticks every visible box, Shift clears the visible
		// ones and keeps only the clicked one. Any change enables the apply button, and a box
		// carrying CHK_POS copies its new state to the box at that index.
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
				setFilterApplied(false);
				Integer pos = (Integer) chx.getData("CHK_POS");
				if (pos != null)
					checks[pos].setSelection(chx.getSelection());
			}
		};
		// Finds the index of "Z" in orderedValues; with the current array the loop leaves zPos at
		// 8. The == test matches because both sides are the same string literal.
		int zPos = 0;
		for (int i = 0; i < 10; i++) {
			if (orderedValues[i] == "Z") zPos = i;
		}

		checks = new CCheckBox[10];
		for (int i = 0; i < 10; i++) {
			// Checkbox i comes from widget chxState(i+1), so its filter letter is
			// orderedValues[i].
			final CCheckBox chx = (CCheckBox) XWT.findElementByName(context, "chxState" + (i + 1));
			// il check "G" segue la selezione del check "Z"
			if (orderedValues[i] == "G") 
				chx.setData("CHK_POS", zPos);
			chx.addSelectionListener(stateSelectionAdapter);
			chx.setToolTipText(CHECK_TOOLTIP);
			checks[i] = chx;
			Label lbl = (Label) XWT.findElementByName(context, "lblState" + (i + 1));
			lbl.setToolTipText(CHECK_TOOLTIP);
			// A click on the text label acts like a click on its box: Ctrl and Shift work as in
			// stateSelectionAdapter, and a plain click toggles the box.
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
					setFilterApplied(false);
					Integer pos = (Integer) chx.getData("CHK_POS");
					if (pos != null)
						checks[pos].setSelection(chx.getSelection());
				}
			});
		}
		// The legend runs before the first filter so boxes it hides are already unticked when
		// recalcStateFilter reads them.
		refreshLegenda();
		
		// Builds the initial state filter on the provider without reloading; the content provider
		// is set on the viewer right after.
		recalcStateFilter();
		
		viewer.setContentProvider(provider);
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The first highlighted row decides the direction:
				// if it is unchecked, all highlighted rows are checked, otherwise all are
				// unchecked. selectRow is bypassed.
				if (e.keyCode == SWT.SPACE) {
					IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
					boolean check = !elementSelect.contains(ss.getFirstElement());
					Object[] objs = ss.toArray();
					for (Object o : objs) {
						if (check) {
							elementSelect.add((SimpleRecord)o);
						} else {
							elementSelect.remove(o);
						}
					}
					viewer.update(objs, null);
					return;
				}	
			}
		});
		// The sorters are added to the provider built above; filterApply adds them again to every
		// replacement provider.
		addOrder();
		
		changeFilterDate();
		
		// Toolbar order: channel lookup, portal, reload, extract, preview, a separator or the
		// non-extractable documents action, send, delete, status check. The ids "preview", "send"
		// and "checkStatus" are looked up later with find.
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		NotifierManager.addNotifyAction(getViewSite());
		tbm.add(new RetrieveChannelAction());
		openXCAction = new OpenXCAction();
		tbm.add(openXCAction);
		tbm.add(new RefreshAction());
		tbm.add(new ExtractAction());
		tbm.add(new SendAction(true, viewer, elementSelect, elementError, elementFakeKey, elementExtract, isSelfBilling()));
		if (isSelfBilling()) {
			tbm.add(new Separator());
		} else {
			tbm.add(new OpenNonExtractableDocumentsAction());
		}
		tbm.add(new SendAction(false, viewer, elementSelect, elementError, elementFakeKey, elementExtract, isSelfBilling()));
		tbm.add(new Separator());
		tbm.add(new DeleteAction());
		tbm.add(new Separator()); 
		tbm.add(new CheckStatusAction());
		// The status-check button is visible only when the generic web service is enabled;
		// refreshLegenda sets this again on every legend refresh.
		tbm.find("checkStatus").setVisible(SettingsUtils.getInstance().isGenericWSEnabled());
		if (!SettingsUtils.getInstance().isGenericWSEnabled()) {
			((ActionContributionItem)tbm.find("send")).getAction().setToolTipText("Estrai xml");
		}
		
		CustomTooltip.enableFor(viewer);
		gw.apply("A");
		
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		try {
			// An archiving run in progress only triggers an information dialog; a query failure is
			// just logged.
			if (ArchivingInvoicesUtils.checkArchivingWip(SqlLibrary.getInstance().getLibrary("FTPSET55F"),	"DTARICFTE")) {
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getTitle(), Messages.msgarchiviazioneincorso);
			}
		} catch (SQLException e1) {
			log.error("Errore in verifica archivizione in corso " + e1.getMessage());
		}
		// The grid is loaded only after provider, filters, sorters and label providers are all in
		// place.
		gw.reload();
		enableXC();
		// Connection and path checks run after loading, so their error boxes appear over a filled
		// grid.
		checkConnection();
		checkBollo();
		// An empty company code is passed to the channel lookup started at view opening.
		importChannel(viewer, provider, "");	
	}	

	/**
	 * Starts a blocking channel lookup when the auto-update setting is BEFORE_EXTRACTION or YES,
	 * or when it is ASK and the user answers yes. Any failure, including one from the progress
	 * dialog, is shown in an error dialog.
	 */
	public static void importChannel(GridTableViewer viewer, AbstractSendReceiveContentProvider provider, String ditta) {
		try {
			SettingsUtils.AutoChannelUpdate auc = SettingsUtils.getInstance().getAutoChannelUpdate();
			if (auc.equals(SettingsUtils.AutoChannelUpdate.BEFORE_EXTRACTION) || auc.equals(SettingsUtils.AutoChannelUpdate.YES) || 
				(auc.equals(SettingsUtils.AutoChannelUpdate.ASK) && 
				MessageDialog.openQuestion(viewer.getGrid().getShell(), Messages.reperimentocanaleb2b, Messages.sivuoleavviareilreperimentocanalib2b))) {
				progressImportChannel(viewer, provider, ditta, false);
			}
		} catch (Exception e) {
			MessageDialog.openError(viewer.getGrid().getShell(), Messages.reperimentocanaleb2b, Messages.attenzionesieverificatounerrorenelreperimentocanalib2b + "\n" + e.getMessage());
		}
	}

	/**
	 * Starts a channel lookup limited to the accounts of the given rows, but only when the setting
	 * is BEFORE_EXTRACTION. It returns the scheduled job so the caller can hand it to ExtractJob,
	 * or null when nothing was started or an error was shown.
	 */
	public static Job importChannelByList(HashSet<SimpleRecord> srList, GridTableViewer viewer, int idxAccount, int idxDeliveryAccount, String ditta, 
		AbstractSendReceiveContentProvider prov) {
		try {
			
			SettingsUtils.AutoChannelUpdate autoChannelUpdate = SettingsUtils.getInstance().getAutoChannelUpdate();
			if ((!autoChannelUpdate.equals(SettingsUtils.AutoChannelUpdate.BEFORE_EXTRACTION)))
				return null; 
			// The account set merges the customer column and, when its index is not 0, the
			// delivery column of every row.
			Set<String> accList = getAccountSet(srList, idxAccount, idxDeliveryAccount);
			ChannelFindingJobSchedule ucj = ChannelFindingJobSchedule.byStringAccountList(viewer, ditta, accList);
			ucj.schedule();
			return ucj;
		} catch (Exception e) {
			MessageDialog.openError(viewer.getGrid().getShell(), Messages.reperimentocanaleb2b, Messages.attenzionesieverificatounerrorenelreperimentocanalib2b + "\n" + e.getMessage());
			return null;
		}
	}

	/**
	 * Maps the radios to a range; when neither "attuale" nor "storico" is selected the result is
	 * ENTRAMBE.
	 */
	protected CustomFiltersPrefPage.AnalysisTime getFilterTime() {
		CustomFiltersPrefPage.AnalysisTime time;
		if (attuale.getSelection()) {
			time = CustomFiltersPrefPage.AnalysisTime.ATTUALI;
		} else if (storico.getSelection()) {
			time = CustomFiltersPrefPage.AnalysisTime.STORICHE;
		} else {
			time = CustomFiltersPrefPage.AnalysisTime.ENTRAMBE;
		}
		return time;
	}
	

	/**
	 * Only visible boxes are cleared, so boxes hidden by refreshLegenda keep their state; the
	 * CHK_POS mirror keeps "Z" in step with "G".
	 */
	protected void deselectAllCheck() {
		for (CCheckBox check : checks) {
			if (check.getVisible()) {
				check.setSelection(false);
				Integer pos = (Integer) check.getData("CHK_POS");
				if (pos != null)
					checks[pos].setSelection(check.getSelection());
			}
		}		
	}

	/**
	 * Same pass as deselectAllCheck, ticking instead: visible boxes only, with the "G" state
	 * copied to "Z".
	 */
	protected void selectAllCheck() {
		for (CCheckBox check : checks) {
			if (check.getVisible()) {
				check.setSelection(true);
				Integer pos = (Integer) check.getData("CHK_POS");
				if (pos != null)
					checks[pos].setSelection(check.getSelection());
			}
		}		
	}

	/**
	 * Every provider replacement goes through this factory: the first one in createPartControl and
	 * each one in filterApply.
	 */
	SendReceiveContentProvider getContentProvider(Metadata m,
			HashSet<SimpleRecord> elementSelect,
			CustomFiltersPrefPage.AnalysisTime time) {
		return new SendReceiveContentProvider(m, elementSelect, time, isSelfBilling()); 
	}
	
	/**
	 * The apply button is enabled only while there are unapplied checkbox changes.
	 */
	private void setFilterApplied(boolean applicato) {
		applyFilterButton.setEnabled(!applicato);
	}

	/**
	 * Replaces the provider, then re-adds the date filter, state filter and sorters to it before
	 * the viewer switches, so the first load already uses them. Trackers are reapplied afterwards,
	 * the apply button is disabled and the grid scrolls to the top.
	 */
	protected void filterApply(Metadata m, HashSet<SimpleRecord> elementSelect, CustomFiltersPrefPage.AnalysisTime attuale) {
		provider = getContentProvider(m, elementSelect, attuale);
		changeFilterDate();
		recalcStateFilter();
		addOrder();
		viewer.setContentProvider(provider);
		GridWrapper.get(viewer).getTrackerManager().applyTrackers();
		setFilterApplied(true);
		viewer.getGrid().setTopIndex(0); 
	}

	/**
	 * Adds a sort on invoice date followed by one on state to the current provider; it must be
	 * called after any provider replacement or the new provider has no order.
	 */
	private void addOrder() {
		GenericsContentProvider.ColumnSort cs = new GenericsContentProvider.ColumnSort(DTFTFM, false, false);
		provider.addSorter(cs);
		GenericsContentProvider.ColumnSort cs1 = new GenericsContentProvider.ColumnSort(STATE_FIELD, true, false);
		provider.addSorter(cs1);		
	}

	/**
	 * Tests the non-private transmission service when it is in use, then the private one under the
	 * conditions below. For PA and private invoices handled without a service, it checks that the
	 * XML output directory is set and writable.
	 */
	private void checkConnection() {

		boolean error = false;
		boolean useWS = false;
		if (SettingsUtils.getInstance().useFatturaService(false)) {
			useWS = true;
			error = !testConnectionManager(false);
		}
		// The private service is tested only when the first test did not fail, and either no
		// non-private service is in use or the two configured providers differ, so the same
		// provider is not tested twice.
		if (!error 
				&& SettingsUtils.getInstance().useFatturaService(true) 
				&& ( !useWS || !SettingsUtils.getInstance().getFatturaServiceProvider().equals(SettingsUtils.getInstance().getFatturaServiceProviderPR()))) {
			testConnectionManager(true);
		}
		if (SettingsUtils.getInstance().isPrivatiEnabled()) {
			if (!SettingsUtils.getInstance().useFatturaServicePrivati()) {
				// A blank path gets an error dialog; a set path is probed by writing a temporary
				// file into it.
				if (SettingsUtils.getInstance().getNoIxServiceDirectoryPath(PerspectiveNameEnum.FTE).trim().isEmpty()) {
					MessageDialog.openError(viewer.getGrid().getShell(), "Test percorso estrazione xml",
							"Attenzione! Il percorso di creazione XML privati non è impostato.\nVerificare nelle preferenze.");
				} else {
					String s = SettingsUtils.getInstance().getNoIxServiceDirectoryPath(PerspectiveNameEnum.FTE) + File.separator + "smi_temp.txt";
					isWritable(s);
				}
			}
		}
		if (SettingsUtils.getInstance().isArt55Enabled()) {
			if (!SettingsUtils.getInstance().useFatturaService(false)) {
				if (SettingsUtils.getInstance().getNoIxServiceDirectoryPath(PerspectiveNameEnum.FTEPA).trim().isEmpty()) {
					MessageDialog.openError(viewer.getGrid().getShell(), "Test percorso estrazione xml",
							"Attenzione! Il percorso di creazione XML PA non è impostato.\nVerificare nelle preferenze.");
				} else {
					String s = SettingsUtils.getInstance().getNoIxServiceDirectoryPath(PerspectiveNameEnum.FTEPA) + File.separator + "smi_temp.txt";
					isWritable(s);
				}
			}
		}		
	}
	
	/**
	 * Returns whether the selected connector answers. An exception counts as failure, and its
	 * message is put before the standard error text in the box shown.
	 */
	private boolean testConnectionManager(boolean privato) {
		boolean isOk = true;
		String dettaglio = null;

		try { 
			WSCSelector.logout();
			isOk = WSCSelector.getWSC(privato).testConnection();
		} catch (Exception e) {
			isOk = false;
			e.printStackTrace();
			dettaglio = e.getMessage();
		}
		if (! isOk) {
			MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("Test connettività");
			// A missing detail becomes an empty string, so the box starts with a line break.
			mb.setMessage(SettingsUtils.defaultIfNull(dettaglio, "") + "\nImpossibile contattare il servizio di trasmissione,\n verificare le impostazioni di collegamento.");
			mb.open();
		}
		return isOk;
	}
	
	/**
	 * Probes a directory by creating the temporary file, checking that it can be written and
	 * deleting it in the finally block whatever the outcome. Any exception is shown together with
	 * the path.
	 */
	private void isWritable(String tempStrPath) {
		Path tempPath = Paths.get(tempStrPath);
		File f = new File(tempPath.toString());
		try {
			f.createNewFile();
			if (!f.canWrite()) {
				MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
				mb.setText("Test percorso estrazione xml");
				mb.setMessage("Impossibile trovare il percorso condiviso per l'estrazione dell'xml,\n verificare la destinazione impostata.");
				mb.open();
			}
		} catch (Exception e) {
			MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("Test percorso estrazione xml");
			mb.setMessage("Percorso: " + tempStrPath.trim() + " \n" + e.getMessage());
			mb.open();
			e.printStackTrace();
		} finally {
			f.delete();
		}
	}

	@Override
	public void setFocus() {
		viewer.getGrid().setFocus();
	}

	/**
	 * Extracts ticked rows in state "B" or "R"; other states are collected as errors.
	 */
	class ExtractAction extends Action {
		public ExtractAction() {
			setId("extract");
			setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
			setToolTipText("Estrai fatture");
		}
		
		@Override
		public void run() {
			Iterator<SimpleRecord> i = elementSelect.iterator();
			while(i.hasNext()) {
				SimpleRecord elem = i.next();
				if (elem.get(STATE_FIELD).equals("B") || elem.get(STATE_FIELD).equals("R")) {
					String key = getKeyElement(elem);
					// Two ticked rows with the same date, number, account and register are
					// extracted once; which one is kept depends on the HashSet iteration order.
					if (!elementFakeKey.contains(key)) { 
						elementFakeKey.add(key);						
						elementExtract.add(elem);
					}										
				} else {
					elementError.add(elem);
				}
			}
			elementFakeKey.clear();
			// Declining the warning clears the scratch sets but keeps the user's ticks, so the
			// choice can be corrected.
			if (elementError.size() != 0 && !UIUtils.getConfirmQuestionMessage(titleMessageDialog, extractMsg)) {
				elementError.clear();
				elementExtract.clear();
				return;
			}					
			// The ticks are cleared and the rows redrawn before the job starts, so the check
			// column empties at once.
			Object[] objs = elementSelect.toArray();
			elementSelect.clear();
			viewer.update(objs, null);
			log.debug("Avvio estrazione prima dell'aggiornamento canale modo (" + elementExtract.size() + ") " +  SettingsUtils.getInstance().getAutoChannelUpdate());
			@SuppressWarnings("unchecked")
			HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>)elementExtract.clone();
			elementExtract.clear();
			elementError.clear();
			// The channel lookup job, or null, is passed to ExtractJob together with mode "I";
			// DeleteAction uses the same job class with mode "D" and no channel job.
			Job updChannelJob = importChannelByList(cp, viewer, provider.getMetadata().getMetadataIndex(CDCFFM), provider.getMetadata().getMetadataIndex(CSPEFM), "", provider);
			new ExtractJob("Estrazione fatture...", viewer, cp, "I", updChannelJob).schedule(); 
		}
	}
	
	class OpenNonExtractableDocumentsAction extends Action {
		public OpenNonExtractableDocumentsAction() {
			setId("nonextractabledocuments");
			setImageDescriptor(Images.getDescriptor("icons/details_view.gif")); 
			setToolTipText(Messages.verificadocumentinonestraibili);
		}
		
		@Override
		public void run() {
			// Opens the non-extractable documents perspective in this window; a workbench failure
			// is only printed.
			IWorkbenchWindow workbenchWindow = getViewSite().getWorkbenchWindow();
			try {
				workbenchWindow.getWorkbench().showPerspective("it.smi.adex.p.NonExtractableDocuments", workbenchWindow);
			} catch (WorkbenchException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Static so it works only on the viewer and sets passed in; this view passes its own sets, so
	 * the scratch sets are shared with ExtractAction and DeleteAction. The same class serves
	 * preview and send, chosen by _soloAnteprima, and the protected hooks below decide which rows
	 * qualify.
	 */
	public static class SendAction extends Action {
		private boolean soloAnteprima = false;
		GridTableViewer viewer;
		private HashSet<SimpleRecord> elementSelect;
		private HashSet<SimpleRecord> elementError;
		private HashSet<String> elementFakeKey;
		private HashSet<SimpleRecord> elementExtract;
		private boolean selfBilling;

		public SendAction(boolean _soloAnteprima, GridTableViewer viewer, HashSet<SimpleRecord> elementSelect, HashSet<SimpleRecord> elementError,
				HashSet<String> elementFakeKey, HashSet<SimpleRecord> elementExtract, boolean selfBilling) {
			soloAnteprima = _soloAnteprima;
			this.viewer = viewer;
			this.elementSelect = elementSelect;
			this.elementFakeKey = elementFakeKey;
			this.elementError = elementError;
			this.elementExtract = elementExtract;
			this.selfBilling = selfBilling;
			if (soloAnteprima) {
				setId("preview");
				setImageDescriptor(Images.getDescriptor("icons/showPreview.gif"));
				setToolTipText("Anteprima fattura");
			} else {
				setId("send");
				setImageDescriptor(Images.getDescriptor("icons/book_go.png"));
				setToolTipText("Estrai xml e invia a cessionario");
			}
		}
		
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
		}
		
		@Override
		public void run() {			
			// The send-confirmation question is asked only for real sends and only when the
			// setting enables it.
			if (!soloAnteprima && SettingsUtils.getInstance().isSendConfirmCheckEnabled()) {
				if (!UIUtils.getConfirmQuestionMessage(titleConfirmMessageDialog, sendConfirmMsg)) {

					return;

				}

			}
			boolean existsObsoleteChannel = false;
			boolean existsInvoiceWithExpiredLicence = false;
			boolean isB2BExpired = FiscalityEnvironment.isB2BExpired();
			// When sending is disabled the method returns before any row is examined, so no set is
			// modified.
			if (SendReceiveView.isSendFunctionDisabled(getDescription(), viewer.getGrid().getShell(), selfBilling)) return; 
			
			Iterator<SimpleRecord> i = elementSelect.iterator();
			while(i.hasNext()) {
				SimpleRecord elem = i.next();
				// A row qualifies when its state is "T" or "E"; for a real send it must also not
				// be obsolete and isOnTime must accept its date, while preview skips those two
				// checks.
				if (isSendable(elem) && (soloAnteprima || (!isObsoleteElement(elem) && isOnTime(getInvoiceDate(elem))))) {
					// With an expired B2B licence, private invoices are rejected and flagged so a
					// message about skipped invoices can be shown later.
					if (isB2BExpired && isPrivateInvoice(elem)) {
						existsInvoiceWithExpiredLicence = true;
						elementError.add(elem);
						continue;
					}
					String key = getInvoiceKeyElement(elem);
					if (!elementFakeKey.contains(key)) { 
						elementFakeKey.add(key);						
						elementExtract.add(elem);
					}
					// Records whether at least one accepted row has a channel that differs from
					// the newly read one; later rows are not tested once one is found.
					if (!existsObsoleteChannel)
						existsObsoleteChannel = isInvoiceChannelObsolete(elem);
				} else {
					elementError.add(elem);
				}
			}
			elementFakeKey.clear();

			String textMsg = soloAnteprima ? previewMsg : sendMsg;
			// Three gates, each asked only when needed: rejected rows need OK on the error
			// message, and obsolete channels need confirmation only when their reporting is
			// active. Declining either one skips to the final clear and keeps the ticks.
			if ((elementError.size() == 0 || UIUtils.getConfirmQuestionMessage(titleMessageDialog, textMsg))
					&& (!existsObsoleteChannel || !SettingsUtils.getInstance().isReportObsoleteChannelsActive()
					|| UIUtils.getConfirmQuestionMessage(Messages.confermainviofatture, Messages.sonopresentifattureconcanaliobsoletisivuoleprocedereallinvio))) {
			
				openSkippedInvoiceMessage(existsInvoiceWithExpiredLicence, getDescription(), viewer.getGrid().getShell());

				Object[] objs = elementSelect.toArray();
				elementSelect.clear();
				viewer.update(objs, null);
				// When every row was rejected nothing is scheduled, but the ticks have already
				// been cleared.
				if (!elementExtract.isEmpty()) {
					@SuppressWarnings("unchecked")
					HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>)elementExtract.clone();
					elementExtract.clear();
					elementError.clear();
					String testoAzione;
					if (soloAnteprima) {
						testoAzione = "Anteprima fattura";
					} else {
						if (!isWSEnabled())
							testoAzione = "Estrazione xml";
						else
							testoAzione = "Estrazione xml e invio al cessionario";
					}
					// The action stays disabled until an EnabledSend event arrives; observerEvents
					// then enables both preview and send.
					setEnabled(false);				
					scheduleNewSendJob(testoAzione, viewer, cp, soloAnteprima);
					return;
				}
			}
			
			// Reached on any decline or an empty extract set; leaves the scratch sets empty for
			// the next action.
			elementError.clear();
			elementExtract.clear();
		}
		/**
		 * The protected methods below are hooks that decide eligibility, keys and the job to
		 * start; each one reads the row through the outer class constants and helpers.
		 */
		protected boolean isInvoiceChannelObsolete(SimpleRecord elem) {
			return SendReceiveView.isChannelObsolete(elem);
		}

		protected String getInvoiceKeyElement(SimpleRecord elem) {
			return SendReceiveView.getKeyElement(elem);
		}

		protected boolean isWSEnabled() {			
			return SettingsUtils.getInstance().isGenericWSEnabled();
		}

		protected void scheduleNewSendJob(String testoAzione, GridTableViewer viewer, HashSet<SimpleRecord> cp, boolean soloAnteprima) {
			new SendJob(testoAzione, viewer, cp, soloAnteprima).schedule();
		}

		protected boolean isPrivateInvoice(SimpleRecord elem) {
			// Unboxes the PRIVATO value directly.
			return ((Boolean) elem.get(PRIVATO)).booleanValue();
		}

		protected Object getInvoiceDate(SimpleRecord elem) {
			return elem.get(DTFTFM);
		}

		/**
		 * Only states "T" and "E" can be sent or previewed.
		 */
		protected boolean isSendable(SimpleRecord elem) {
			String invoiceState = getInvoiceState(elem);
			if (!invoiceState.equals("T") && !invoiceState.equals("E")) {
				return false;
			} 
			return true;
		}

		protected String getInvoiceState(SimpleRecord elem) {
			return (String) elem.get(STATE_FIELD);
		}

		protected boolean isObsoleteElement(SimpleRecord elem) {
			return SendReceiveView.isObsolete(elem);
		}
	}
	
	/**
	 * Deletes extracted invoices through ExtractJob in mode "D".
	 */
	class DeleteAction extends Action {
		public DeleteAction() {
			setId("delete");
			setImageDescriptor(Images.getDescriptor("icons/cross.png"));
			setToolTipText("Elimina");
		}
		@Override
		public void run() {
			Iterator<SimpleRecord> i = elementSelect.iterator();
			while(i.hasNext()) {
				SimpleRecord elem = i.next();
				// Rows in "T" or "E" are deduplicated by key. Rows that already have an external
				// ID are rejected whatever their state. Unsent rows in "V", "C" or "M" are
				// accepted without the key check.
				if (elem.get(STATE_FIELD).equals("T") || elem.get(STATE_FIELD).equals("E")) {
					String key = getKeyElement(elem);
					if (!elementFakeKey.contains(key)) { 
						elementFakeKey.add(key);
						elementExtract.add(elem);
					}	
				} else if(isSent(elem.get(ID_ESTERNO))) {
					elementError.add(elem);
				} else if (elem.get(STATE_FIELD).equals("V") ||  
						elem.get(STATE_FIELD).equals("C") ||
						elem.get(STATE_FIELD).equals("M") ) {
					
					elementExtract.add(elem);		
					
				} else {	
					elementError.add(elem);
				}
			}
			elementFakeKey.clear();
			// Declining keeps the ticks; confirming or having no errors clears them and schedules
			// the job, even when no row was accepted.
			if (elementError.size() != 0 && !UIUtils.getConfirmQuestionMessage(titleMessageDialog, deleteMsg)) {
				elementError.clear();
				elementExtract.clear();				
			} else {
				Object[] objs = elementSelect.toArray();
				elementSelect.clear();
				viewer.update(objs, null);
				@SuppressWarnings("unchecked")
				HashSet<SimpleRecord> cp = (HashSet<SimpleRecord>)elementExtract.clone();
				elementExtract.clear();
				elementError.clear();
				new ExtractJob("Cancellazione fatture estratte...", viewer, cp, "D", null).schedule();
			}
		}
	}
	
	/**
	 * Drop-down toolbar action: the button checks the highlighted rows, and the arrow menu first
	 * highlights every qualifying row in the list.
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
			if (event.detail == SWT.ARROW) {
				ToolItem ti = (ToolItem) event.widget;
				// The menu is built once and reused; the dispose listener frees it with the tool
				// item and removes itself.
				if (menu == null) {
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
					mi.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// All pages are loaded first so the scan covers every row, not only
							// those fetched so far.
							while (!provider.isEof())
								provider.fetch();
							viewer.refresh();
							viewer.getTable().deselectAll();
							for(int i = 0; i < viewer.getTable().getItems().length; i++){
								SimpleRecord sr = (SimpleRecord) viewer.getTable().getItem(i).getData();
								// By operator precedence a row is highlighted when it has an
								// external ID and is in "A" or "R", or when it is in "V" whether
								// sent or not.
								if (isSent(sr.get(ID_ESTERNO)) && (sr.get(STATE_FIELD).equals("A") || sr.get(STATE_FIELD).equals("R") )|| sr.get(STATE_FIELD).equals("V")) {
									viewer.getTable().select(i);
								}										
							}
							// esegui reads the highlight synchronously while building its list, so
							// clearing the highlight right after does not affect the scheduled
							// job.
							CheckStatusAction.this.esegui();
							viewer.getTable().deselectAll();
						}
					});
				}
				// Opens the menu right under the tool item, converted to display coordinates.
				Rectangle rect = ti.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = ti.getParent().toDisplay(pt);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);

			} else {
				esegui();
			}
			super.runWithEvent(event);
		}

		/**
		 * Checks status for the highlighted rows. Each row in state "M" or without an external ID
		 * triggers the question separately, and the first refusal aborts. The list then drops only
		 * "M" rows, so unsent rows accepted through the question are included.
		 */
		public void esegui() {
			IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
			Iterator<?> i = sel.iterator();
			while (i.hasNext()) {
				SimpleRecord elem = (SimpleRecord) i.next();
				if (!(!(elem.get(STATE_FIELD).equals("M")) && isSent(elem.get(ID_ESTERNO))) && !UIUtils.getConfirmQuestionMessage("Errori", statusMsg)) {
					return;
				}
			}
			ArrayList<SimpleRecord> list = new ArrayList<SimpleRecord>();
			Iterator<?> iter = sel.iterator();
			while (iter.hasNext()) {
				SimpleRecord sr = (SimpleRecord) iter.next();
				if (!sr.get(STATE_FIELD).equals("M"))
					list.add(sr);
			}
			// Scheduled even when the list is empty.
			new StatusCheckJob("Controllo stato fatture...", viewer, list).schedule();
		}        
	}

	class RetrieveChannelAction extends Action {
		int count = 0;
		boolean good = false;
		public RetrieveChannelAction() {
			setId("retieveChannel");
			setImageDescriptor(Images.getDescriptor("icons/start_gear.png")); 
			setToolTipText(Messages.reperimentocanaleb2b);
		}
		@Override
		public void run() {
			try {
				// Runs the blocking channel lookup over all listed customers with an empty company
				// code and no event; failures are logged and printed.
				progressImportChannel(viewer, provider, "", false);	
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
	}

	class RefreshAction extends Action {
		public RefreshAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png")); 
			setToolTipText("Ricarica");
		}

		@Override
		public void run() {		
			// Synchronization before reload is requested only while the both-ranges radio is
			// selected.
			ricarica(entrambe.getSelection());
		}
	}
	
	class OpenXCAction extends Action {
		public OpenXCAction() {
			setId("Discovery-XChange");
			setImageDescriptor(Images.getDescriptor("icons/discoveryXC.png")); 
			setToolTipText("Portale Discovery-XChange");
		}

		@Override
		public void run() {
			// Opens the portal URL in the external browser; enableXC decides whether this action
			// is enabled.
			openDiscoveryXC();
		}
		
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			
		}
	}

	/**
	 * Draws the selection column: tick and grey state, the grey map of the content provider, and
	 * the row's status icon.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {
		public GridCellCheckProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(i, provider, metadata, "A");
		}

		@Override
		public void update(ViewerCell cell) {
			if (!(cell.getElement() instanceof SimpleRecord)) return;
			// Fake records from the provider get no drawing at all.
			if (provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
			SimpleRecord elem = (SimpleRecord)cell.getElement();
			Boolean b = elementSelect.contains(elem);
			
			String status = (String)elem.get(STATE_FIELD);
			
			// Rows in "A", "G", "C" or "M", and sent rows in "V", are shown ticked and greyed;
			// these are the states selectRow refuses to change. Other rows are ticked only when
			// present in elementSelect.
			boolean g = "A".equals(status) || "G".equals(status) || "C".equals(status)|| ("V".equals(status) && isSent(elem.get(ID_ESTERNO))) || "M".equals(status);
			
			((GridItem)cell.getItem()).setGrayed(g);			
			((GridItem)cell.getItem()).setChecked(g || b);
			
			// When the inherited colouring reports true, the row is greyed and kept in the
			// provider's grey map, which makes selectRow leave it alone. When it reports false the
			// row is taken out of the map again.
			if (setColorArticolo55(cell, true)) {
				
				((GridItem)cell.getItem()).setGrayed(true);
				
				if (!((SendReceiveContentProvider)provider).getGreyMap().contains(cell.getElement()))
					((SendReceiveContentProvider)provider).addGreyElement(cell.getElement());
				
			}
			else
				((SendReceiveContentProvider)provider).getGreyMap().remove(cell.getElement());
			
			HashMap<SimpleRecord, String> errorsExtract = ExtractJob.getErrors();
			HashMap<String, String> messageExtract = ExtractJob.getMessages();
			HashMap<SimpleRecord, String> errorsSend = SendJob.getErrors();
			HashMap<SimpleRecord, String> errorsState =StatusCheckJob.getErrors();
			// An error or message recorded by an extraction, send or status job gives the warning
			// icon; extraction messages are keyed by getKeyElement and count only for rows in "B".
			if (errorsExtract.containsKey(elem) || errorsSend.containsKey(elem) || errorsState.containsKey(elem) || (elem.get(STATE_FIELD).equals("B")  && messageExtract.containsKey(getKeyElement(elem)))) {
				 cell.setImage(warningImage);
			} else if (cell.getImage() != null) { 
				cell.setImage(null);
			}
			if (elem.get(STATE_FIELD) != null) {
				// State icons replace the job-error icon: a pending row gets the alert icon first.
				if (isPending(elem)) {
					cell.setImage(alertImage);
				} else {
					boolean existFtpax = (Boolean)elem.get(ERRORI);
	                // By operator precedence the warning icon goes to "T" or "R" rows with errors
	                // and to every "G" or "E" row. The money icon goes to "V" rows with errors and
	                // to every "C" row, and the user icon to "M" rows with errors. In any other
	                // case the earlier image stays.
	                if (existFtpax && (elem.get(STATE_FIELD).equals("T") || (elem.get(STATE_FIELD).equals("R"))) || elem.get(STATE_FIELD).equals("G") || elem.get(STATE_FIELD).equals("E")) {
	                	cell.setImage(warningImage);
	                } else if (existFtpax && elem.get(STATE_FIELD).equals("V") || elem.get(STATE_FIELD).equals("C"))
	                	 cell.setImage(moneyImage);
	                else if (existFtpax && elem.get(STATE_FIELD).equals("M"))
	                	cell.setImage(userImage);	
	           }     
          }
		}

		@Override
		public String getToolTipText(Object element) {
		
			// An empty tooltip for this column.
			return "";
		}		
	}
	
	/**
	 * Draws a Boolean record value as the check of its own column, using the column index held by
	 * the superclass.
	 */
	private static class FlagCheckProvider extends GridCellLabelProvider {
		public FlagCheckProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(i, provider, metadata, "A");
		}
		
		@Override
		public void update(ViewerCell cell) {
			if (!(cell.getElement() instanceof SimpleRecord)) return;
			if (provider.isFakeRecord((SimpleRecord)cell.getElement())) return;		
			SimpleRecord elem = (SimpleRecord)cell.getElement();
			( (GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), ((Boolean)elem.get(position)).booleanValue());
		}
	}
	
	/**
	 * Refreshes the "both" radio caption with the synchronization start date and sets or removes
	 * the minimum-date filter on the current provider.
	 */
	private void changeFilterDate() {

		if (!isSelfBilling()) {
			// The caption is rebuilt from bothText each time, so repeated calls replace the date
			// instead of appending it again.
			entrambe.setText(bothText.concat(new StringBuilder(" (dal ").append(QueryColumnTracker.localeDateFormat8.format(FTESynchronization.getStartDate())).append(")").toString()));
			
		}
		long dateLong = CustomFiltersPrefPage.getFilterDate();
		// A stored date of 0 means no lower bound, and any existing date filter is removed.
		if (dateLong != 0) {			
			// The date is formatted as eight digits, year then month then day, using the current
			// connection profile's locale; those digits become the BigDecimal for a
			// greater-or-equal filter on DTFTFM.
			DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			dateFormatter.setValue(new Date(dateLong));				
			provider.addFilter(new GenericsContentProvider.ColumnFilter(DTFTFM, FilterOperator.GreaterOrEqualTo, new Object[]{ new BigDecimal(dateFormatter.getEditString())}));
		} else {
			provider.removeFilter(DTFTFM);
		}
    }
	

	/**
	 * Builds the duplicate-detection key from date, number, account and VAT register joined by
	 * "|". A null field appears as the text "null", so two rows missing the same field still
	 * match.
	 */
	public static String getKeyElement(SimpleRecord elem) {
		return elem.get(DTFTFM) + "|" + elem.get(NRFTFM) + "|" + elem.get(CDCFFM) + "|" + elem.get(GIVAFM);
	}
	
	public void openDiscoveryXC() {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(XCSuiteConnector.getServerURL()));
		} catch (Exception x) {
			log.error("Errore in apertura pagina web Discovery XChange: " + x);
		}
	}
	
	/**
	 * Sent means the external ID is non-null and not blank after trimming; the value is cast to
	 * String.
	 */
	public boolean isSent(Object extID) {
		if (extID == null)
			return false;
		return !((String) extID).trim().isEmpty();
	}
	
	/**
	 * Controlla che la fattura sia stata inviata e che l'ID esterno non sia in stato PENDING.
	 */
	public boolean isSentConfirm(Object extID) {
		// "PENDING" and blank or null IDs give false; any other non-blank ID gives true.
		if (isSent(extID) &&  !extID.equals("PENDING")) {
			return true;
		}
			return false;
	}

	/**
	 * Optionally synchronizes first, printing and ignoring any failure. The grid reloads only when
	 * the provider has no pending changes or the user confirms, but the trackers are refreshed in
	 * both cases.
	 */
	private void ricarica(boolean sync) {
		if (sync) {
			try {
				FTESynchronization.go();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)		
			GridWrapper.get(viewer).reload();
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
	
	/**
	 * Returns the action behind the "send" toolbar item so event handlers can enable it again.
	 */
	public IAction enabledSend() {
		return ((ActionContributionItem)getViewSite().getActionBars().getToolBarManager().find("send")).getAction();
	}

	public IAction enabledPreview() {
		return ((ActionContributionItem)getViewSite().getActionBars().getToolBarManager().find("preview")).getAction();
	}

	public void observerEvents(@Observes @Annotations.CheckXml Annotations.CheckXmlEvent event) {
		// A CheckXml event can change whether the web service is enabled, so the legend, toolbar
		// and portal button are recomputed.
		refreshLegenda();
		enableXC();
	}

	public void observerEvents(@Observes @Annotations.ChangeDate Annotations.ChangeDateEvent event) {
		// A date change updates the filter on the current provider, then reloads with
		// synchronization.
		changeFilterDate();
		ricarica(true);
	}
	
	public void observerEvents(@Observes @Annotations.EnabledSend Annotations.EnabledSendEvent event) {
		// Re-enables both buttons that SendAction disabled when it scheduled its job.
		enabledSend().setEnabled(true);
		enabledPreview().setEnabled(true);
	}

	public void observerEvents(@Observes @Annotations.ErrorLogin Annotations.ErrorLoginEvent event) {
		// Shows the login error carried by the event under the generic error title.
		MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR|SWT.OK);
		mb.setText(titleMessageDialog);
		mb.setMessage(event.getErrorMessage());
		mb.open();
	}

	public void observerEvents(@Observes @Annotations.GenericCustomerExtensionChange Annotations.GenericCustomerExtensionChangeEvent event) {
		// Reloads, synchronizing only when the both-ranges radio is selected.
		ricarica(entrambe.getSelection());
	}

	@Override
	public void dispose() {
		// Removes the observer registration made in createPartControl before the widgets are
		// disposed.
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	/**
	 * Fits the state legend to the current mode. Without the generic web service, boxes 3, 4, 6,
	 * 7, 8 and 9 ("R", "A", "G", "M", "C", "Z") are hidden and unticked, and the status-check
	 * button is hidden. With it, those boxes except the ninth ("Z") are shown and the button
	 * appears.
	 */
	private void refreshLegenda() {
		((Label)XWT.findElementByName(viewer.getControl(), "imgState10")).setImage(Images.get("icons/error.png"));
		
		if (!SettingsUtils.getInstance().isGenericWSEnabled()) {
			RowData rd = null;
			checks[2].setVisible(false);
			checks[2].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 3)).setVisible(false);
			// Setting exclude on the RowData removes the hidden box's container from the row
			// layout, so no gap is left.
			rd = (RowData) (checks[2]).getParent().getLayoutData();
			rd.exclude = true;			
			checks[3].setVisible(false);
			checks[3].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 4)).setVisible(false);
			rd = (RowData) (checks[3]).getParent().getLayoutData();
			rd.exclude = true;
			
			((Label) XWT.findElementByName(viewer.getControl(), "lblState"+5)).setText("Xml creato");
			checks[5].setVisible(false);
			checks[5].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 6)).setVisible(false);
			rd = (RowData) (checks[5]).getParent().getLayoutData();
			rd.exclude = true;
			checks[6].setVisible(false);
			checks[6].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 7)).setVisible(false);
			rd = (RowData) (checks[6]).getParent().getLayoutData();
			rd.exclude = true;
			checks[7].setVisible(false);
			checks[7].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 8)).setVisible(false);
			rd = (RowData) (checks[7]).getParent().getLayoutData();
			rd.exclude = true;
			checks[8].setVisible(false);
			checks[8].setSelection(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 9)).setVisible(false);
			rd = (RowData) (checks[8]).getParent().getLayoutData();
			rd.exclude = true;
	
			if (getViewSite().getActionBars().getToolBarManager().find("checkStatus") != null)
				getViewSite().getActionBars().getToolBarManager().find("checkStatus").setVisible(false);
			if (getViewSite().getActionBars().getToolBarManager().find("send") != null)
				((ActionContributionItem)getViewSite().getActionBars().getToolBarManager().find("send")).getAction().setToolTipText("Crea xml");
			getViewSite().getActionBars().getToolBarManager().update(true);
			// Lays out from three levels above the first checkbox so the excluded containers are
			// removed from the row.
			checks[0].getParent().getParent().getParent().layout(true, true);
		} else {
			RowData rd = null;
			((Label)XWT.findElementByName(viewer.getControl(), "imgState7")).setImage(Images.get("icons/user.gif"));
			((Label)XWT.findElementByName(viewer.getControl(), "imgState8")).setImage(Images.get("icons/money_euro.png"));
			
			// Showing a box again does not tick it; boxes unticked while hidden stay unticked.
			checks[2].setVisible(true);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 3)).setVisible(true);
			rd = (RowData) (checks[2]).getParent().getLayoutData();
			rd.exclude = false;

			checks[3].setVisible(true);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 4)).setVisible(true);
			rd = (RowData) (checks[3]).getParent().getLayoutData();
			rd.exclude = false;
	
			((Label) XWT.findElementByName(viewer.getControl(), "lblState"+5)).setText("In esame cessionario");
			checks[5].setVisible(true);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 6)).setVisible(true);
			rd = (RowData) (checks[5]).getParent().getLayoutData();
			rd.exclude = false;

			checks[6].setVisible(true);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 7)).setVisible(true);
			rd = (RowData) (checks[6]).getParent().getLayoutData();
			rd.exclude = false;
			checks[7].setVisible(true);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 8)).setVisible(true);
			rd = (RowData) (checks[7]).getParent().getLayoutData();
			rd.exclude = false;
			// The "Z" box is hidden in this mode too; its state only follows the "G" box through
			// CHK_POS.
			checks[8].setVisible(false);
			((Label) XWT.findElementByName(viewer.getControl(), "lblState" + 9)).setVisible(false);
			rd = (RowData) (checks[8]).getParent().getLayoutData();
			rd.exclude = true;
	
			if (getViewSite().getActionBars().getToolBarManager().find("checkStatus") != null)
				getViewSite().getActionBars().getToolBarManager().find("checkStatus").setVisible(true);
			if (getViewSite().getActionBars().getToolBarManager().find("send") != null)
				((ActionContributionItem)getViewSite().getActionBars().getToolBarManager().find("send")).getAction().setToolTipText("Crea xml e invia");
			getViewSite().getActionBars().getToolBarManager().update(true);
			checks[0].getParent().getParent().getParent().layout(true, true);
		} 
	}
	
	public void enableXC() {
		boolean enable = SettingsUtils.getInstance().isGenericWSEnabled();
		String userXC = SettingsUtils.getInstance().getUserXc();
		// The portal button needs the generic web service and a non-blank XC user.
		openXCAction.setEnabled(enable && userXC != null && !userXC.trim().isEmpty());
	}
	
	/**
	 * The check variant uses GridCellCheckProvider; the other uses the plain provider with the
	 * same "A" argument. Both receive the provider that is current at creation time.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName, check ? new GridCellCheckProvider(M.getMetadataIndex(fullfieldName),
				(GenericsContentProvider)provider, M.getMetadata(fullfieldName)) :
					new GridCellLabelProvider(M.getMetadataIndex(fullfieldName),
					(GenericsContentProvider)provider, M.getMetadata(fullfieldName),  "A"));		
	}
	
	private void checkBollo() {
		// Nothing happens unless the stamp message is enabled; the dialog then opens only when the
		// stamp is active but its protocol is not installed.
		if (!FiscalityEnvironment.showVirtualStampMessage())
			return;
		if (FiscalityEnvironment.isVirtualStampActive() && !FiscalityEnvironment.isVirtualStampProtocolInstalled())
			VirtualStampDialog.show();
	}
	
	
	/**
	 * Variant bound to the checkbox just changed. With no box ticked it re-ticks that box and
	 * returns. With pending provider changes and a declined reload it reverts the box. Otherwise
	 * it sets the state filter and reloads under a busy cursor.
	 */
	void recalcStateFilter(CCheckBox chx) {
		ArrayList<String> strs = new ArrayList<String>();
		for (int i = 0; i < checks.length; i++) {
			if (checks[i].getSelection())
				strs.add(orderedValues[i]);
		}
		if (strs.isEmpty()) {
			chx.setSelection(true);
			return;
		}
		
		if (provider.isDirty()) {
			if (UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) != SWT.OK) {
				chx.setSelection(! chx.getSelection());
				return;
				
			}				
		}
		// All ten ticked removes the state filter; one ticked gives an equality filter; more give
		// a set filter, for example "B" and "T" ticked give InSet on ["B", "T"].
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
	
	void recalcStateFilter() {
		ArrayList<String> strs = new ArrayList<String>();
		for (int i = 0; i < checks.length; i++) {
			if (checks[i].getSelection())
				strs.add(orderedValues[i]);
		}
		// With no box ticked the previous state filter is left unchanged.
		if (strs.isEmpty()) {
			return;
		}
		
		if (strs.size() == checks.length)
			provider.removeFilter(STATE_FIELD);
		else if (strs.size() == 1)
			provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.EqualTo, strs.toArray()));
		else
			provider.addFilter(new GenericsContentProvider.ColumnFilter(STATE_FIELD, FilterOperator.InSet, strs.toArray()));
	}


	
	/**
	 * Pending means state "A" with an external ID that is null, blank or "PENDING";
	 * GridCellCheckProvider uses it to show the alert icon.
	 */
	private boolean isPending(SimpleRecord elem) {
		String extID = (String)elem.get(ID_ESTERNO);
		if ((elem.get(STATE_FIELD).equals("A") && (extID == null ||  extID.equals("PENDING") || extID.trim().isEmpty()))) {
			return true;
		}
		return false;
	}
	/**
	 * A row is obsolete when its account differs from CLIENTE_NEW; Objects.equals treats two nulls
	 * as equal.
	 */
	public static boolean isObsolete(SimpleRecord elem) {
		return !Objects.equals(elem.get(CDCFFM), elem.get(CLIENTE_NEW));
	}
	
	/**
	 * The channel is obsolete when any of office code, PEC or private flag differs from its new
	 * value.
	 */
	public static boolean isChannelObsolete(SimpleRecord elem) {
		if (Objects.equals(elem.get(CODEIPA), elem.get(CODEIPA_NEW))  
				&& Objects.equals(elem.get(MAILPEC), elem.get(MAILPEC_NEW))
				&& Objects.equals(elem.get(PRIVATO), elem.get(PRIVATO_NEW))) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Describes the first difference found, checked in the order customer, private flag, channel,
	 * PEC, or returns null when nothing changed. For example, PRIVATO_NEW true gives the "un
	 * privato" wording.
	 */
	public static String getObsoleteMessage(SimpleRecord elem) {
		String msg;
		if (!Objects.equals(elem.get(CDCFFM), elem.get(CLIENTE_NEW))) {
			msg = "Il cliente della fattura è cambiato, ora la fattura è intestata a %s.";
			return String.format(msg,elem.get(CLIENTE_NEW));
		} else if (!Objects.equals(elem.get(PRIVATO), elem.get(PRIVATO_NEW))) {
			msg = "La tipologia di cliente è cambiata, ora il cliente è %s.";
			return String.format(msg, (Boolean)elem.get(PRIVATO_NEW) ? "un privato" : "una PA");
		} else if (!Objects.equals(elem.get(CODEIPA), elem.get(CODEIPA_NEW))) {
			msg = "Il codice canale è cambiato, ora il canale è %s.";
			return String.format(msg, elem.get(CODEIPA_NEW));
		} else if (!Objects.equals(elem.get(MAILPEC), elem.get(MAILPEC_NEW))) {
			msg = "La mail-PEC è cambiata, ora la mail è %s.";
			return String.format(msg, elem.get(MAILPEC_NEW));
		} else {
			return null;
		}
	}
	

	/**
	 * Changes a tick only when allowed. Rows in "A", "G", "Z", "M" or "C" and sent rows in "V" are
	 * ignored. A row in the provider's grey map is only redrawn. Any other row is added to or
	 * removed from elementSelect.
	 */
	private void selectRow(Object element, boolean select) {
		SimpleRecord elem = (SimpleRecord)element;
		String status = (String)elem.get(STATE_FIELD);
		if ("A".equals(status)) 
			return;
		if ("G".equals(status)) 
			return;
		if ("Z".equals(status)) 
			return;
		if ("M".equals(status)) 
			return;
		if ("C".equals(status)) 
			return;
		if ("V".equals(status) && isSent(elem.get(ID_ESTERNO))) 
			return;
		if (provider.getGreyMap().contains(element)) 
			viewer.update(element, null);
		else if (select)
			elementSelect.add(elem);
		else 
			elementSelect.remove(elem);
	}

	public static void progressImportChannel(GridTableViewer viewer, WithCustomerList provider, String ditta, boolean fireEvent) throws InvocationTargetException, InterruptedException {
		// With fork false the lookup runs in the UI thread and the dialog blocks until it ends;
		// cancel is not offered, and failures come back as InvocationTargetException.
		ProgressMonitorDialog pm = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
		pm.run(
				false, //fork		
				false, //cancellable
				mon -> new ChannelFindingJob(viewer, provider, ditta, fireEvent).run(mon));
	}
	
	/**
	 * Collects distinct non-empty account codes from the column at idxConto and, unless
	 * idxDeliveryAccount is 0, from the delivery column too. For example, two rows with account
	 * "C1" and one delivery account "D2" give {C1, D2}.
	 */
	public static Set<String> getAccountSet(HashSet<SimpleRecord> srSet, int idxConto, int idxDeliveryAccount) {
		Set<String> accList = new HashSet<>();
		for (SimpleRecord r : srSet) {
			String acc = (String)r.get(idxConto);
			if (!StringUtils.isEmpty(acc))
				accList.add(acc);
			if (idxDeliveryAccount != 0) {
				acc = (String)r.get(idxDeliveryAccount);
				if (!StringUtils.isEmpty(acc)) 
					accList.add(acc);
			}
		}
		return accList;
	}	
}
