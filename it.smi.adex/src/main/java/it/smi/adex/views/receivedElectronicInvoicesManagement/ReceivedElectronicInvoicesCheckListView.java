/*
 * Eclipse view that shows a checklist of activity rows, each with a priority (PRIORI) and an
 * operation text (OPERAZ), loaded through a GridWrapper and a content provider. For the OPERAZ
 * column, the label provider runs SQL counts against FTXCI00F and FTXCF00F to pick a status icon
 * for each row. Double-clicking a row whose priority is 10, 20, 40 or 50 schedules the matching
 * background job; for 50 this happens only after testConnectionXC succeeds and the user confirms a
 * dialog. The space key toggles records in a selection set that the content provider shares. The
 * view registers with EventManager when its controls are created and unregisters in dispose, so
 * extraction-error events reach observerEvents only while the view is alive.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesCheckListContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.jobs.DownloadInvoicesJob;
import it.smi.adex.jobs.RetrieveAccountingTransactionJob;
import it.smi.adex.jobs.RetrieveSuppliersJob;
import it.smi.adex.jobs.SendDataToXCJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;

import javax.event.Observes;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

public class ReceivedElectronicInvoicesCheckListView extends ViewPart{
	public static final String ID="it.smi.adex.v.ReceivedElectronicInvoicesCheckList";
	/**
	 * Full field names that key both the column metadata and the values inside each SimpleRecord;
	 * the double-click listener repeats the same names as string literals.
	 */
	public static final String PRIORI = "FTXCKL0F.PRIORI";
	public static final String OPERAZ = "FTXCKL0F.OPERAZ";
	/**
	 * Records checked with the space key; the same set is handed to the content provider and read
	 * by GridCellCheckProvider to set each row's checkbox.
	 */
	private final HashSet<SimpleRecord> elementSelect=new HashSet<SimpleRecord>();
	private IViewPart view = null;
	private ReceivedElectronicInvoicesCheckListContentProvider provider;
	private GridTableViewer viewer;
	CCheckBox [] checks;
	/**
	 * Static and assigned only in createPartControl, so refreshActionState works only after a view
	 * instance has built its controls; a later instance overwrites it.
	 */
	private static RefreshAction refreshAction;
	private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesCheckListView.class);
	private Metadata metadata;
	private GridWrapper gw=null;
	/**
	 * Replaced on every testConnectionXC call, and then passed to SendDataToXCJob.
	 */
	private static XCSuiteConnector xcSuiteConnector = null;
	/**
	 * Created once when the class loads and shared by all cells: empty when there are no invoices
	 * or a query fails, ok when the pending count is zero, smartmode otherwise.
	 */
	private static Image emptyImage = Images.getDescriptor("icons/empty_image.gif").createImage();
	private static Image okImage = Images.getDescriptor("icons/tick_green_big.gif").createImage();
	private static Image smartmodeImage = Images.getDescriptor("icons/smartmode_co.gif").createImage();
	
	public ReceivedElectronicInvoicesCheckListView() {
		super();
	}

	@Override
	public void createPartControl(Composite parent) {
		EventManager.registerObserver(this);
		// The layout comes from the XWT descriptor tied to this class; its element named "table"
		// must be a nebula Grid, or the cast fails.
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer=new GridTableViewer(table);
		// Hash lookup lets viewer.update(objs, null) find the grid items by the record's hash and
		// equality rather than by a linear scan.
		viewer.setUseHashlookup(true);
		
		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		metadata=new Metadata();
		gw=new GridWrapper(viewer, metadata);
		// Both columns use the same header message; metadata must be filled before
		// setLabelProvider, which looks columns up by full field name.
		metadata.add(new ColumnMetadata(Messages.attivita, PRIORI, DataType.DECIMAL, true,true,null,false,true,400));
		metadata.add(new ColumnMetadata(Messages.attivita, OPERAZ, DataType.STRING, true,true,null,false,false,400));
	
		// With check=false both columns get the plain GridCellLabelProvider; for OPERAZ that
		// provider also sets the status icon.
		setLabelProvider(metadata, gw, PRIORI,false); 
		setLabelProvider(metadata, gw, OPERAZ,false);

		// The provider shares this view's metadata and the selection set, so both sides see the
		// same checked records.
		provider=new ReceivedElectronicInvoicesCheckListContentProvider(metadata,elementSelect);
		viewer.setContentProvider(provider);

		table.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// The first selected record decides the direction. Example: with A checked and B
				// unchecked selected, and A first, both are removed; with B first, both are added.
				if(e.keyCode ==' '){
					IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
					boolean check=!elementSelect.contains(ss.getFirstElement());
					Object[] objs=ss.toArray();
					for(Object o:objs){
						if(check)
							elementSelect.add((SimpleRecord)o);
						else
							elementSelect.remove(o);
					}
					// Passing null properties makes the label providers run again for just the
					// changed rows, which refreshes the checkbox state.
					viewer.update(objs, null);

				}
			}
		});
		viewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				// BigDecimal.equals also compares scale, so only a PRIORI value of 10 with scale 0
				// matches here.
				if(((SimpleRecord) ((IStructuredSelection) event.getSelection()).getFirstElement()).get("FTXCKL0F.PRIORI").equals(new BigDecimal(10))){
					// Priority 10 stops if the send function is disabled for this operation or the
					// pre-download check fails; otherwise it downloads the invoices ReimDB reports
					// as incomplete, and only when there are any.
					if(ReceivedElectronicInvoicesUtils.isSendFunctionDisabled(((SimpleRecord) ((IStructuredSelection) event.getSelection()).getFirstElement()).get("FTXCKL0F.OPERAZ").toString(), viewer.getGrid().getShell())){
						return;
					} else if(!ReceivedElectronicInvoicesUtils.checkPreDownload()){
						return;
					}
						
					Map<String, String> invoicesMap = ReimDB.getIncompleteInvoices();
					try{
						if(!invoicesMap.isEmpty()){
							DownloadInvoicesJob jobSchedule = new DownloadInvoicesJob("Download fatture ricevute...", viewer, true, invoicesMap);
							jobSchedule.schedule();
						}
					} catch (Exception e){
						log.error("Errore avviando il job schedulato di download fatture incomplete: " + e);
					}
				}
				// Priority 20 schedules supplier assignment with no precondition check.
				if(((SimpleRecord) ((IStructuredSelection) event.getSelection()).getFirstElement()).get("FTXCKL0F.PRIORI").equals(new BigDecimal(20))){
					try{
						new RetrieveSuppliersJob("Assegnazione fornitori a partita IVA...", viewer).schedule();
					} catch (Exception e){
						log.error("Errore avviando il job schedulato di Assegnazione fornitori a partita IVA: " + e);
					}
				}
				// Priority 40 needs checkPreDownload to pass before accounting data is assigned.
				if(((SimpleRecord) ((IStructuredSelection) event.getSelection()).getFirstElement()).get("FTXCKL0F.PRIORI").equals(new BigDecimal(40))){
					if(!ReceivedElectronicInvoicesUtils.checkPreDownload()){
						return;
					}
					try{
						new RetrieveAccountingTransactionJob("Assegnazione estremi contabili...", viewer).schedule();
					} catch (Exception e){
						log.error("Errore avviando il job schedulato di Assegnazione estremi contabili: " + e);
					}
				}
				// Priority 50: when sending is enabled, test the XC connection, show the send
				// dialog, and schedule the transfer only when the user presses OK.
				if(((SimpleRecord) ((IStructuredSelection) event.getSelection()).getFirstElement()).get("FTXCKL0F.PRIORI").equals(new BigDecimal(50))){
					if(ReceivedElectronicInvoicesUtils.isSendFunctionDisabled(((SimpleRecord) ((IStructuredSelection) event.getSelection()).getFirstElement()).get("FTXCKL0F.OPERAZ").toString(), viewer.getGrid().getShell())){
						return;
					}
					
					try{
						// An empty code or "E_000" counts as success. testConnectionXC has already
						// shown any error dialog and has also refreshed xcSuiteConnector, which
						// the job receives.
						String errorCode = testConnectionXC();
						if(errorCode.isEmpty() || errorCode.equals("E_000")){
							SendDataToXCDialog sendDataToXCDialog = new SendDataToXCDialog(Display.getCurrent().getActiveShell());
							int ok = sendDataToXCDialog.open();
							if(ok == Dialog.OK){
								try{
									// The documents to send come from a static getter on
									// SendDataToXCDialog, so they must be read after open()
									// returns OK.
									new SendDataToXCJob("Trasferimento estremi contabili a Discovery XChange...", viewer, xcSuiteConnector, SendDataToXCDialog.getListOfDocumentsFromSend()).schedule();
								} catch (Exception e){
									log.error("Errore avviando il job schedulato di Trasferimento estremi contabili a Discovery XChange: " + e);
								}
							}
						}
					} catch (Exception e){
						log.error("Errore in connessione per trasferimento estremi contabili a Discovery XChange: " + e);
					}
					
				}
			}
		});
		
		IToolBarManager tbm=this.getViewSite().getActionBars().getToolBarManager();
		refreshAction=new RefreshAction();
		tbm.add(refreshAction);

		// Initial load; selecting row 0 afterwards gives the grid a defined selection for the
		// first space or double-click.
		gw.apply("R");
		gw.reload();
		viewer.getGrid().setSelection(0);
		refreshActionState();
		viewer.getGrid().addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}
	
	/**
	 * Chooses the checkbox provider or the text provider for one column, passing that column's
	 * metadata found by full field name.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw,String fullfieldName, boolean check){
		gw.setLabelProvider(fullfieldName, check?new GridCellCheckProvider(fullfieldName,M.getMetadata(fullfieldName)):
			new GridCellLabelProvider(fullfieldName,M.getMetadata(fullfieldName)));
	}
	/**
	 * Reflects membership in elementSelect as the grid item's check state; it sets no text because
	 * super.update is not called, and fake records from the provider are left untouched.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider{
		public GridCellCheckProvider(String fullFieldName,
				ColumnMetadata metadata) {
			super(fullFieldName, metadata);
		}
		@Override
		public void update(ViewerCell cell) {
			if(cell.getElement() instanceof SimpleRecord){
				if(provider.isFakeRecord((SimpleRecord)cell.getElement())){
					return;
				}
				SimpleRecord elem=(SimpleRecord) cell.getElement();
				Boolean b=elementSelect.contains(elem);
				((GridItem)cell.getItem()).setChecked(b);
			}
		}

		@Override
		public String getToolTipText(Object element) {
			//gestione tooltipText
			return "";
		}
	}

	@Override
	public void setFocus() {
		viewer.getGrid().setFocus();
	}

	/**
	 * Reloads only if the provider has no pending changes or the user confirms the reload box with
	 * OK. The tracker refresh and the action-state refresh run either way.
	 */
	public void ricarica(GridTableViewer viewer){
		if (!provider.isDirty() || (UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK))
		{
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
		refreshActionState();
	}
	
	/**
	 * isEnabled in RefreshAction always returns true, so this call always leaves the action
	 * enabled.
	 */
	public static void refreshActionState(){
		refreshAction.setEnabled(refreshAction.isEnabled());
	}

	/**
	 * Toolbar action that reloads this view's viewer through ricarica(viewer).
	 */
	class RefreshAction extends Action{
		public RefreshAction() {
			setId("refresh");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setToolTipText(Messages.ricarica);
		};
		@Override
		public void run() {
			ricarica(viewer);
		}
		@Override
		public boolean isEnabled() {
			return true;
		}
	}
	
	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	public GridTableViewer getViewer()
	{
		return viewer;
	}
	
	/**
	 * Shows each field's toString, or "" when the field is null. For the OPERAZ column it also
	 * queries the database on every cell update, so each repaint of that column runs these counts.
	 */
	public class GridCellLabelProvider extends CellLabelProvider {

		protected final String fullFieldName;
		protected final ColumnMetadata metadata;
		
		public GridCellLabelProvider(String fullFieldName,ColumnMetadata metadata) {
			this.fullFieldName=fullFieldName;
			this.metadata=metadata;
		}

		@Override
		@SneakyThrows
		public void update(ViewerCell cell) {
			if(cell.getElement() instanceof SimpleRecord){
				SimpleRecord record=(SimpleRecord) cell.getElement();
				cell.setText(record.get(fullFieldName)!=null?record.get(fullFieldName).toString():"");
				
				if(fullFieldName.equals("FTXCKL0F.OPERAZ")){
					
					// A total invoice count of zero short-circuits to the empty icon before any
					// per-priority query; a failing query also yields the empty icon and stops.
					String fatture =
							"SELECT COUNT(PROGID) AS PROGID FROM " +
							SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
					
					try (Statement readStatement = StatementFactory.newStatement();
						 ResultSet rsRead = readStatement.executeQuery(fatture)){
							if(rsRead.next()){
								if(rsRead.getInt("PROGID") == 0){
									// no invoices at all: empty icon, no further status checks
									cell.setImage(emptyImage);
									return;
								}
							}
						} catch (Exception e) {
									log.error("Errore in reperimento numero fatture per sequenza attività: " + e);
									cell.setImage(emptyImage);
									return;
							}
					
					// Priorities are compared by toString here, so a PRIORI of 10 matches "10" but
					// a value printed as "10.0" would not.
					if(record.get(PRIORI).toString().equals("10")){
						
						String select =
								"SELECT COUNT(FI.PROGID) AS PROGID FROM " +
							    SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " FI "+
							    " WHERE FI.DOWNLOAD = ''";
							
						// Priority 10 counts invoices whose DOWNLOAD flag is blank. A null count
						// leaves the cell's image unchanged.
						BigDecimal recordsNumber = null;
						try (Statement readStatement = StatementFactory.newStatement();
							 ResultSet rsRead = readStatement.executeQuery(select)){
								if(rsRead.next()){
									if(rsRead.getBigDecimal("PROGID") != null){
										recordsNumber = rsRead.getBigDecimal("PROGID");
										
										if(recordsNumber.equals(new BigDecimal(0))){
											cell.setImage(okImage);
										} else{
											cell.setImage(smartmodeImage);
										}
									}
								}
							} catch (SQLException e) {
								cell.setImage(emptyImage);
								log.error("Errore in reperimento numero fatture non completamente scaricate per sequenza attività: " + e);
							}
					}
					if(record.get(PRIORI).toString().equals("20")){
						
						// Priority 20 counts downloaded invoices ('S') with a blank CONTO, joined
						// on PROGID to documents whose ATTRIDOC is not AN, DN or PM.
						String select =
								"SELECT COUNT(CONTO) AS CONTIMANCANTI FROM " +
								SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " AS I INNER JOIN " +
								SqlLibrary.getInstance().getFileLibraryName("FTXCF00F") + " AS F ON I.PROGID = F.PROGID" +
								" WHERE I.CONTO = '' AND I.DOWNLOAD = 'S' AND F.ATTRIDOC NOT IN ('AN', 'DN', 'PM')";
							
						BigDecimal recordsNumber = null;
						try (Statement readStatement = StatementFactory.newStatement();
							 ResultSet rsRead = readStatement.executeQuery(select)){
								if(rsRead.next()){
									recordsNumber = rsRead.getBigDecimal("CONTIMANCANTI");
								}
								
								// A non-zero count means work is left (smartmode icon); zero means
								// done (ok icon).
								if(recordsNumber.equals(new BigDecimal(0))){
									cell.setImage(okImage);
								} else{
									cell.setImage(smartmodeImage);
								}
							} catch (SQLException e) {
								cell.setImage(emptyImage);
								log.error("Errore in reperimento numero fornitori per sequenza attività: " + e);
							}
					}
					if(record.get(PRIORI).toString().equals("30")){
						
						// Priority 30 counts downloaded invoices that have a CONTO but a blank
						// TRASFTOGAL. The count starts at 0, so when no row or a null value comes
						// back, the icon is ok.
						String select =
								"SELECT COUNT(t1.PROGID) AS PROGID FROM " +
							    SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") +
							    " AS t1 WHERE t1.DOWNLOAD = 'S' AND t1.CONTO <> '' AND t1.TRASFTOGAL = ''";
							
						BigDecimal recordsNumber = new BigDecimal(0);
						try (Statement readStatement = StatementFactory.newStatement();
							 ResultSet rsRead = readStatement.executeQuery(select)){
								if(rsRead.next()){
									if(rsRead.getBigDecimal("PROGID") != null){
										recordsNumber = rsRead.getBigDecimal("PROGID");
									}
								}
								
								if(recordsNumber.equals(new BigDecimal(0))){
									cell.setImage(okImage);
								} else{
									cell.setImage(smartmodeImage);
								}
							} catch (Exception e) {
								cell.setImage(emptyImage);
								log.error("Errore in reperimento numero fatture non trasferite a Galileo: " + e);
							}
					}
					if(record.get(PRIORI).toString().equals("40")){
						
						// Priority 40 counts FTXCF00F documents with NONPFF 0, not of type AN, DN
						// or PM, that have a downloaded FTXCI00F invoice with a CONTO.
						String select =
								"SELECT COUNT(*) AS CONT FROM " +
							    SqlLibrary.getInstance().getFileLibraryName("FTXCF00F") +
							    " FF WHERE FF.NONPFF = 0 AND FF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')" +
							    " AND EXISTS (SELECT 1 FROM " +
							    SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") +
							    " FI WHERE FI.PROGID = FF.PROGID AND FI.DOWNLOAD = 'S' AND CONTO <> '')";
							
						BigDecimal recordsNumber = new BigDecimal(0);
						try (Statement readStatement = StatementFactory.newStatement();
							 ResultSet rsRead = readStatement.executeQuery(select)){
								if(rsRead.next()){
									if(rsRead.getBigDecimal("CONT") != null){
										recordsNumber = rsRead.getBigDecimal("CONT");
									}
								}
								
								if(recordsNumber.equals(new BigDecimal(0))){
									cell.setImage(okImage);
								} else{
									cell.setImage(smartmodeImage);
								}
							} catch (Exception e) {
								cell.setImage(emptyImage);
								log.error("Errore in reperimento numero documenti per aggiornamento icona della funzione Assegnazione estremi contabili in sequenza attività: " + e);
							}
					}
					if(record.get(PRIORI).toString().equals("50")){
						
						// Priority 50 counts documents of type AN, DN or PM whose STATOF is not
						// 'F', plus documents of other types whose STATOF is 'C' or 'N'.
						String select =
								"SELECT COUNT(PROGID) AS PROGID FROM " +
							    SqlLibrary.getInstance().getFileLibraryName("FTXCF00F") +
							    " WHERE ((ATTRIDOC IN ('AN', 'DN', 'PM') AND STATOF <> 'F')" +
							    " OR (ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND (STATOF = 'C' OR STATOF = 'N')))";
							
						BigDecimal recordsNumber = null;
						try (Statement readStatement = StatementFactory.newStatement();
							 ResultSet rsRead = readStatement.executeQuery(select)){
								if(rsRead.next()){
									if(rsRead.getBigDecimal("PROGID") != null){
										recordsNumber = rsRead.getBigDecimal("PROGID");
										
										if(recordsNumber.equals(new BigDecimal(0))){
											cell.setImage(okImage);
										} else{
											cell.setImage(smartmodeImage);
										}
									}
								}
							} catch (SQLException e) {
								cell.setImage(emptyImage);
								log.error("Errore in reperimento numero documenti per aggiornamento icona della funzione Trasferimento estremi contabili a Discovery XChange in sequenza attività: " + e);
							}
					}
				}
			}
		}
	
	}
	
	/**
	 * No-argument reload used after events. Unlike ricarica(viewer), it skips the tracker refresh
	 * and refreshes the action state only when the reload actually happens.
	 */
	public void ricarica() {
		if (!provider.isDirty() || (UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)){
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
			refreshActionState();	
		} 
	}
	
	/**
	 * Delivered through EventManager while the view is registered. It shows the event's message in
	 * a modal box, then reloads, which may ask for confirmation if the provider is dirty.
	 */
	public void observerEvents(@Observes @Annotations.SCExtractionError Annotations.SCExtractionErrorEvent event){
		MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.ICON_ERROR | SWT.OK);
		mb.setText("Errori");
		mb.setMessage(event.getErrorMessage());
		mb.open();
		ricarica();
	}
	
	/**
	 * Gets the iSeries JDBC connection, builds a new XC connector, and returns its test error
	 * code; an empty code or "E_000" means success. Every error dialog is shown through syncExec,
	 * so it can be called from a job thread or from the UI thread.
	 */
	public String testConnectionXC() throws Exception {
		String user = "";
		String errorCode = "";

		Connection connection = null;
		try {
			connection = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection();
		} catch (Exception e) {
			// A failure to get the connection is rethrown before any connector is built, so
			// xcSuiteConnector keeps its previous value.
			throw new Exception("Errore in reperimento connessione Iseries nel job di download fatture: " + e);
		}
		
		user = ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser();
		// The connector is built from the XC user and password in the settings, the JDBC
		// connection, the current iSeries user and the company's VAT number.
		xcSuiteConnector = new XCSuiteConnector(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc(), connection, user, CompanyFiscalData.getPartitaIvaFornitore());

		try {
			errorCode = xcSuiteConnector.testConnectionWithError(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc());
		} catch (Exception e){
			// When the test itself throws, the user sees a generic error dialog and the exception
			// is rethrown wrapped, so callers only log it.
			viewer.getControl().getDisplay()
            .syncExec( new Runnable()
            {
                public void run()
                {
                    MessageDialog.openError(viewer.getControl().getDisplay().getActiveShell(), "Connessione Discovery XChange", "Impossibile stabilire una connessione con il servizio Discovery XChange.\r");
                }
            } );
			throw new Exception("Errore in test di connessione a Discovery XChange : " + e);
		}
		
		// A non-success code is mapped to a readable message that is appended to the error dialog.
		if(!errorCode.isEmpty() && !errorCode.equals("E_000")){
			final String errorMsg = ReceivedElectronicInvoicesUtils.getErrorMessage(errorCode);
			
			// Copied into a final local so the anonymous Runnable below can capture it.
			final String errorCodePref = errorCode;
			viewer.getControl().getDisplay()
            .syncExec( new Runnable()
            {
                public void run()
                {
                    MessageDialog.openError(viewer.getControl().getDisplay().getActiveShell(), "Connessione Discovery XChange", "Impossibile stabilire una connessione con il servizio Discovery XChange.\r" + errorMsg);
                }
            } );
			
			// If the code maps to a preference page, that page is opened after the error so the
			// user can correct the settings.
			if(!ReceivedElectronicInvoicesUtils.getErrorPage(errorCode).isEmpty()){
				viewer.getControl().getDisplay()
	            .syncExec( new Runnable()
	            {
	                public void run()
	                {
	                	PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(), ReceivedElectronicInvoicesUtils.getErrorPage(errorCodePref), null, null); 
			        	if (dialog != null) {
			        	  dialog.open();
			        	}
	                }
	            } );
			}
		}
		
		return errorCode;
	}
}
