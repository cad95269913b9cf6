/*
 * Builds a resizable dialog that lists invoice-data supplies in a grid and lets the user act on
 * the selected rows through a context menu and two buttons. Rows come from a
 * SupplyManagementContentProvider built on a Metadata column list. GridCellLabelProvider turns
 * stored codes into readable text, and four check boxes narrow the rows by send type. Before the
 * popup opens, menuShown decides which items are enabled, and along the way it fills the static
 * vector fornScartateSel that annullaInvio later walks. Each action queries or updates the
 * database through helper classes and then calls ricarica to reload the grid.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.communicationinvoicedata.SupplyManagementContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.sdiuploader.CheckConnectionXC;
import it.smi.adex.sdiuploader.CheckXmlFileXC;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.communicationInvoiceData.ExtractedInvoicesDataUtils;
import it.smi.adex.whereami.WhereAmI;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.CCheckBox;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A JFace dialog whose content area comes from an XWT layout, with a Nebula grid added below it;
 * the OK and Cancel buttons are suppressed in createButton.
 */
public class SupplyManagementDialog extends Dialog {

	/**
	 * Package-private content provider, created in createDialogArea once the column metadata is
	 * complete; the label providers and the state filter read it.
	 */
	SupplyManagementContentProvider provider;
	
	private static final Logger log = Logger.getLogger(SupplyManagementDialog.class);

	/**
	 * Column keys used both as ColumnMetadata field names and as keys into each SimpleRecord;
	 * DA_MESECC and A_MESECC are display-only columns whose text is taken from MESE_INIZIO and
	 * MESE_FINE.
	 */
	public static final String CGDTC00F_ANNOCC = "ANNOCC";
	public static final String MESE_INIZIO = "MESEINI";
	public static final String MESE_FINE = "MESEFINE";
	public static final String DA_MESECC = "DAMESE";
	public static final String A_MESECC = "AMESE";
	public static final String CGDTC00F_EMRCCC = "EMRCCC";
	public static final String CGDTC00F_TPIVCC = "TPIVCC";
	public static final String CGDTC00F_CDFRCC = "CDFRCC";
	public static final String CGDTC00F_NMFLCC = "NMFLCC";
	public static final String CGDTC00F_TPINCC = "TPINCC";
	public static final String CGDTC00F_IDFICC = "IDFICC";

	/**
	 * Set in createDialogArea; every menu action reads its current selection.
	 */
	private GridTableViewer viewer;
	
	public SupplyManagementDialog(Shell parentShell) {
		super(parentShell);
		// finestra ridimensionabile
		setShellStyle(getShellStyle()|SWT.RESIZE);
	}

	protected Point getInitialSize() {
		return new Point(1500, 500);
	}

	// valori del filtro tipo invio, nell'ordine delle check box chxState1..4
	final static String[] orderedValues = { "", "R", "A", "G" };

	/**
	 * Static images are created once when the class loads and are shared by every instance of the
	 * dialog.
	 */
	private static Image showImage = Images.getDescriptor("icons/showPreview.gif").createImage();
	private static Image rubberImage = Images.getDescriptor("icons/clear.gif").createImage();
	private static Image anomalyImage = Images.getDescriptor("icons/anomaly.gif").createImage();
	private static Image renameImage = Images.getDescriptor("icons/configure.png").createImage();
	private static Image medalImage = Images.getDescriptor("icons/medal-bronze-red-premium.png").createImage();
	private Button verificaStatoForniture;
	private Button discoveryXC;
	/**
	 * Static and shared across instances; it is rebuilt with the selected supply codes by
	 * verificaStatoFornitura, inEsameOrPending, fornitureScartate and the verify button.
	 */
	private static Vector fornitureSelezionate = new Vector();
	/**
	 * Supply codes that "annulla invio" will process; menuShown resets it and then refills it,
	 * directly for a single selection or through fornitureScartate for several.
	 */
	private static Vector fornScartateSel = new Vector();


	/**
	 * The order of steps matters: the XWT control must exist before loadWidget looks up the
	 * buttons by name, addButtonListener needs the fields loadWidget sets, and the provider must
	 * exist before setLabelProvider passes it to each cell provider.
	 */
	protected Control createDialogArea(Composite parent) {
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());

		// The grid is placed in the composite returned by the superclass, while the XWT control is
		// what the method returns.
		Composite composite = (Composite)super.createDialogArea(parent);

		Grid grid = new Grid(composite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(gridData);

		loadWidget(context);
		addButtonListener();

		viewer = new GridTableViewer(grid);
		// Hash lookup lets the viewer find rows by element equality when it refreshes.
		viewer.setUseHashlookup(true);

		// Menu contestuale
		Menu menuPopup = new Menu(viewer.getControl());
		// Five items follow; menuShown below enables each of them according to the current
		// selection.
		viewer.getControl().setMenu(menuPopup);
		
		MenuItem popupStatoFornitura = new MenuItem(menuPopup, SWT.NONE);
		popupStatoFornitura.setText(Messages.verificastatoforniture);		
		popupStatoFornitura.setImage(showImage);
		popupStatoFornitura.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// controlli presenza certificati solo se attiva servizio XC
				boolean exec = true;
				// se è abilitato certificati ma nessun certificato è correttamente installato su database 
				if(SettingsUtils.getInstance().useIXServiceComDatiFat()) {
					// With the service setting on, the action only runs if the connection check
					// passes; with it off, exec stays true.
					exec = CheckConnectionXC.checkConnectionXC(false);
				}

				if(exec) {
					// The progress dialog is opened and closed around a call that runs
					// synchronously on the UI thread, so it only shows that work is in progress.
					ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
					monitor.open();
					verificaStatoFornitura();
					monitor.close();
				}

			}
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});	

		MenuItem popupFornituraScartata = new MenuItem(menuPopup, SWT.NONE);
		popupFornituraScartata.setText(Messages.forniturascartata);		
		popupFornituraScartata.setImage(anomalyImage);
		popupFornituraScartata.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				fornituraScartata();
			}
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});	
		
		MenuItem popupAnnullaInvio = new MenuItem(menuPopup, SWT.NONE);
		popupAnnullaInvio.setText(Messages.annullainvio);		
		popupAnnullaInvio.setImage(rubberImage);
		popupAnnullaInvio.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				annullaInvio();
			}
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});	

		MenuItem popupAssegnaCodiceInvio = new MenuItem(menuPopup, SWT.NONE);
		popupAssegnaCodiceInvio.setText("Assegna codice invio di accettazione");		
		popupAssegnaCodiceInvio.setImage(medalImage);
		popupAssegnaCodiceInvio.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				sendCheckCodeDialog();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});	

		MenuItem popupRinominaFileInviato = new MenuItem(menuPopup, SWT.NONE);
		popupRinominaFileInviato.setText("Rinomina file inviato");		
		popupRinominaFileInviato.setImage(renameImage);
		popupRinominaFileInviato.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				renameFileSendDialog();				
			}
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});	

		// Enablement is worked out again each time the menu opens, so it always reflects the
		// selection at that moment.
		menuPopup.addMenuListener(new MenuListener() {

			public void menuHidden(MenuEvent e) {
			}

			public void menuShown(MenuEvent e) {
				
				// Cleared first so that codes left over from an earlier selection are never
				// cancelled.
				fornScartateSel = new Vector();

				popupAnnullaInvio.setEnabled(false);
				popupStatoFornitura.setEnabled(false);

				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				
				//flag
				boolean abilStatoFornitura = false;
				boolean notAbilStatoFornitura = false;
				boolean abilAnnullaInvio = false;
				boolean notAbilAnnullaInvio= false;
				boolean abilAssegnaInvio = false;
				boolean notAbilAssegnaInvio= false;
				boolean abilRinFileInviato = false;
				boolean notAbilRinFileInviato= false;
				boolean abilFornScart = false;
				boolean notAbilFornScart= false;
				
				// For each menu item, a record sets either its abil flag or its notAbil flag, so
				// "abil || !notAbil" enables an item exactly when at least one selected record
				// qualifies. Example: two rows with TPINCC "" and "A" enable "fornitura scartata",
				// because the first row sets abilFornScart.
				if(objs.length!=0) {
					// calcolo abilitazioni ai menu
					for (Object obj : objs) {
						SimpleRecord sr = (SimpleRecord) obj;
						// For several rows, the state and cancel checks query the database for the
						// whole selection; they run once per record with the same result, and each
						// call to fornitureScartate rebuilds fornScartateSel.
						if(objs.length>1) {
							// Both conditions must hold: the service must be active, and at least
							// one selected supply must be stored with TPINCC 'E' or 'P'.
							if(attivazioneXC() && inEsameOrPending(objs)) {
								// selezione multipla
								abilStatoFornitura = true;
							} else {
								notAbilStatoFornitura = true;
							}
							
							if(fornitureScartate(objs)) {
								abilAnnullaInvio = true;
							} else {
								notAbilAnnullaInvio = true;
							}
						}else {
							// controllare se Annulla e In esame sono a true --> E o P...salvo per Annulla che può essere visibile anche con selezione "gli scartati"
							if((sr.get(SupplyManagementDialog.CGDTC00F_TPINCC).equals("R") || sr.get(SupplyManagementDialog.CGDTC00F_TPINCC).equals("S"))) {
								// For a single row, the code is collected here because
								// fornitureScartate is not called in this branch.
								fornScartateSel.addElement(sr.get(SupplyManagementDialog.CGDTC00F_CDFRCC));
								abilAnnullaInvio = true;
							} else {
								notAbilAnnullaInvio = true;
							}
							// State check for a single row: the service is active and the status
							// is "In esame" (E) or "Pending" (P).
							if((attivazioneXC()) && (sr.get(SupplyManagementDialog.CGDTC00F_TPINCC).equals("E") || sr.get(SupplyManagementDialog.CGDTC00F_TPINCC).equals("P"))) {
								abilStatoFornitura = true;
							} else {
								notAbilStatoFornitura = true;
							}
						}

						// A send code can be assigned only to rows with status "Inviato" ("") or
						// "Accettato" (M).
						if((sr.get(SupplyManagementDialog.CGDTC00F_TPINCC).equals("") || sr.get(SupplyManagementDialog.CGDTC00F_TPINCC).equals("M"))) {
							abilAssegnaInvio = true;
						} else {
							notAbilAssegnaInvio = true;
						}
						
						// Renaming requires status M together with a non-empty acceptance code in
						// IDFICC.
						if((sr.get(SupplyManagementDialog.CGDTC00F_TPINCC).equals("M")) && (!sr.get(SupplyManagementDialog.CGDTC00F_IDFICC).equals(""))) {
							abilRinFileInviato = true;
						} else {
							notAbilRinFileInviato = true;
						}

						// A supply can be marked as rejected only while its status is "Inviato"
						// ("").
						if(sr.get(SupplyManagementDialog.CGDTC00F_TPINCC).equals("")) {
							abilFornScart = true;
						} else {
							notAbilFornScart = true;
						}
					}
					
					popupStatoFornitura.setEnabled(abilStatoFornitura || !notAbilStatoFornitura);
					popupAnnullaInvio.setEnabled(abilAnnullaInvio || !notAbilAnnullaInvio);
					popupAssegnaCodiceInvio.setEnabled(abilAssegnaInvio || !notAbilAssegnaInvio);
					popupRinominaFileInviato.setEnabled(abilRinFileInviato || !notAbilRinFileInviato);
					popupFornituraScartata.setEnabled(abilFornScart || !notAbilFornScart);
					
				}else {
					//nessun record selezionato caso di lista vuota o nessuna selezione
					popupStatoFornitura.setEnabled(false);
					popupAnnullaInvio.setEnabled(false);
					popupAssegnaCodiceInvio.setEnabled(false);
					popupRinominaFileInviato.setEnabled(false);
					popupFornituraScartata.setEnabled(false);
				}
			}
		});
		
		
		// ColumnMetadata arguments are positional and their meaning is defined in that class; only
		// the label, key, data type and final width can be read here.
		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer, M);

		M.add(new ColumnMetadata("Anno", CGDTC00F_ANNOCC, DataType.DECIMAL, false, true, 0, false, false, 60));
		
		// MESE_INIZIO and MESE_FINE have the same eighth argument, true, which differs from every
		// other column; the visible month values are shown through DA_MESECC and A_MESECC.
		M.add(new ColumnMetadata("Mese inizio", MESE_INIZIO, DataType.DECIMAL, false, true, 0, false, true, 80));
		M.add(new ColumnMetadata("Mese fine", MESE_FINE, DataType.DECIMAL, false, true, 0, false, true, 80));
		
		M.add(new ColumnMetadata("Da mese", DA_MESECC, DataType.DECIMAL, false, false, 0, false, false, 80));
		M.add(new ColumnMetadata("A mese", A_MESECC, DataType.DECIMAL, false, false, 0, false, false, 80));
		
		M.add(new ColumnMetadata("Tipo fornitura", CGDTC00F_EMRCCC, DataType.STRING, true, true, null, false, false, 120));
		M.add(new ColumnMetadata("Tipo invio", CGDTC00F_TPIVCC, DataType.STRING, true, true, null, false, false, 150));

		M.add(new ColumnMetadata("Codice fornitura", CGDTC00F_CDFRCC, DataType.STRING, true, true, null, false, false, 300));

		M.add(new ColumnMetadata("Nome file inviato", CGDTC00F_NMFLCC, DataType.STRING, true, true, null, false, false, 300));
		

		M.add(new ColumnMetadata("Avanzamento fornitura", CGDTC00F_TPINCC, DataType.STRING, true, true, null, false, false, 200));
		M.add(new ColumnMetadata("Codice SDI\rdi accettazione", CGDTC00F_IDFICC, DataType.STRING, true, true, null, false, false, 150));

		// Built only after all columns are added, so the provider receives the full column list.
		provider = new SupplyManagementContentProvider(M);		

		// Every call here passes false, so each column gets a GridCellLabelProvider and none gets
		// the check variant.
		setLabelProvider(M, gw, CGDTC00F_ANNOCC, false);

		setLabelProvider(M, gw, MESE_INIZIO, false);
		setLabelProvider(M, gw, MESE_FINE, false);

		setLabelProvider(M, gw, DA_MESECC, false);
		setLabelProvider(M, gw, A_MESECC, false);

		setLabelProvider(M, gw, CGDTC00F_EMRCCC, false);
		setLabelProvider(M, gw, CGDTC00F_TPIVCC, false);	
		setLabelProvider(M, gw, CGDTC00F_CDFRCC, false);
		setLabelProvider(M, gw, CGDTC00F_NMFLCC, false);
		setLabelProvider(M, gw, CGDTC00F_TPINCC, false);
		setLabelProvider(M, gw, CGDTC00F_IDFICC, false);

		SelectionAdapter stateSelectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CCheckBox chx = (CCheckBox) e.widget;
				recalcStateFilter(chx);
			}
		};

		// Index i in checks matches orderedValues[i], so check box chxState1 stands for the ""
		// value and chxState4 for "G".
		checks = new CCheckBox[4];
		for(int i = 0; i < 4; i++) {
			CCheckBox chx = (CCheckBox)
					XWT.findElementByName(context, "chxState" + (i+1));
			chx.addSelectionListener(stateSelectionAdapter);
			checks[i] = chx;

			// Clicking the matching label toggles its check box and reapplies the filter, the same
			// as clicking the box.
			Label lbl = (Label)
					XWT.findElementByName(context, "lblState" + (i+1));
			lbl.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					chx.setSelection(!chx.getSelection());
					recalcStateFilter(chx);
				}
			});
		}

		// The content provider is attached only after the label providers and filter widgets are
		// ready.
		viewer.setContentProvider(provider);


		// The tracker is opened before the first reload so the query columns are tracked from the
		// first load.
		gw.apply("X");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		gw.reload();
		
		return context;
	}

	/**
	 * Returning null for OK and Cancel means those buttons are never created, so the dialog is
	 * closed from its shell; any other id is created normally.
	 */
	protected Button createButton(Composite parent, int id,	String label, boolean defaultButton) {
		if (id == IDialogConstants.OK_ID) {
			return null;
		}
		if (id == IDialogConstants.CANCEL_ID) {
			return null;
		}
		return super.createButton(parent, id, label, defaultButton);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Gestione forniture");
	}

	/**
	 * Both button fields must already be set by loadWidget, or the listener registration throws
	 * NullPointerException.
	 */
	@SuppressWarnings("unused")
	private void addButtonListener() {
		
		// Unlike the popup action, this passes a freshly emptied vector to checkXmlFileXC instead
		// of the selected codes, then reloads the grid.
		verificaStatoForniture.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// controlli presenza certificati solo se attiva servizio XC
				boolean exec = true;
				// se è abilitato certificati ma nessun certificato è correttamente installato su database 
				if(SettingsUtils.getInstance().useIXServiceComDatiFat()) {
					exec = CheckConnectionXC.checkConnectionXC(false);
				}
				
				if(exec) {
					ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
					monitor.open();
					fornitureSelezionate = new Vector();
					CheckXmlFileXC.checkXmlFileXC(fornitureSelezionate);
					monitor.close();
					ricarica();
				}
			}
		});
		
		// Opens the service web page in the external browser; which address is used depends on
		// WhereAmI's hosting and demo flags.
		discoveryXC.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					String percorso ="";
					if(WhereAmI.isCsvRunning()) {
						// l'applicazione è in hosting su CSV
						if(WhereAmI.isDemoMode()) {
							// demo
							percorso ="https://demo.xchange.example/xc-web-gui/webgui/index";
						}else {
							percorso ="https://internal.xchange.example/xc-web-gui/webgui/index";
						}
					}else {
						// eseguo l'operazione per conto del mondo esterno
						percorso ="https://www.xchange.example/xc-web-gui/webgui/index";
					}
					
					// A bad URL or a browser failure is caught and only logged, so the user sees
					// nothing.
					PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(percorso));
				}catch (Exception x) {
					log.error("Errore in apertura pagina web Discovery XChange: "+x);
				}

			}
		});
	}

	/**
	 * Builds the TPIVCC filter from the ticked boxes. Example: boxes 2 and 3 ticked gives
	 * {"R","A"}, so the filter is InSet; one box gives EqualTo; all four remove the filter.
	 */
	void recalcStateFilter(CCheckBox chx) {
		ArrayList<String> strs = new ArrayList<String>();
		for (int i = 0; i < checks.length; i++) {
			if (checks[i].getSelection())
				strs.add(orderedValues[i]);
		}
		// At least one box must stay ticked: if the user clears the last one, it is ticked again
		// and nothing is reloaded.
		if (strs.isEmpty()) {
			chx.setSelection(true);
			return;
		}

		// If the grid has unsaved edits and the user declines to discard them, the clicked box is
		// restored to its previous state and the filter is left unchanged.
		if (provider.isDirty()) {
			// verifica se scartare le modifiche correnti
			if(UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) != SWT.OK) {
				chx.setSelection(!chx.getSelection());
				return;
			}
		}

		if (strs.size() == checks.length)
			provider.removeFilter(CGDTC00F_TPIVCC); // nessun filtro
		else {
			if (strs.size() == 1){
				provider.addFilter(new GenericsContentProvider.ColumnFilter(CGDTC00F_TPIVCC, FilterOperator.EqualTo, strs.toArray()));
			} else {
				provider.addFilter(new GenericsContentProvider.ColumnFilter(CGDTC00F_TPIVCC, FilterOperator.InSet, strs.toArray()));
			}
		}
		// Reloads under a busy cursor, moves the selection to the first row and refreshes the
		// tracker.
		BusyIndicator.showWhile(viewer.getGrid().getDisplay(), new Runnable() {
			public void run() {
				GridWrapper.get(viewer).reload();
				// porto il focus sulla prima riga
				viewer.getGrid().setSelection(0);
				GridWrapper.get(viewer).getTrackerManager().refreshTracker();
			}
		});
	}

	/**
	 * Filled in createDialogArea, in the same order as orderedValues; recalcStateFilter depends on
	 * that matching order.
	 */
	CCheckBox[] checks;

	/**
	 * Picks the label provider for a column, using the column's index and metadata taken from M;
	 * check chooses the blank-rendering variant.
	 */
	private void setLabelProvider(Metadata M, GridWrapper gw, String fullfieldName, boolean check) {
		gw.setLabelProvider(fullfieldName, check?
				new GridCellCheckProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName)):
					new GridCellLabelProvider(M.getMetadataIndex(fullfieldName), provider, M.getMetadata(fullfieldName), "X"));
	}	

	/**
	 * Renders a cell as text; the status, type and month columns are decoded from stored codes,
	 * and any other column shows its value at position.
	 */
	public class GridCellLabelProvider extends CellLabelProvider {
		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;

		public GridCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Placeholder records from the provider are left blank.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				// Send type codes: R becomes "Rettifica", A becomes "Annullamento", G uses a
				// message string, and "" stays empty.
				if (metadata.getFullFieldName().equals(CGDTC00F_TPIVCC)) {
					String tpiv = (String) ((SimpleRecord) cell.getElement()).get(CGDTC00F_TPIVCC);
					if(tpiv.equals("R")) {
						cell.setText("Rettifica");
					} else if(tpiv.equals("A")) {
						cell.setText("Annullamento");
					} else if(tpiv.equals("G")) {
						cell.setText(Messages.annullamentoglobale);
					}else if(tpiv.equals("")) {
						cell.setText("");
					}
				} else if (metadata.getFullFieldName().equals(CGDTC00F_EMRCCC)) {
					String emrc = (String) ((SimpleRecord) cell.getElement()).get(CGDTC00F_EMRCCC);
					if(emrc.equals("DTE")) {
						cell.setText("Emesse");
					} else if(emrc.equals("DTR")) {
						cell.setText("Ricevute");
					}else if(emrc.equals("")) {
						cell.setText("");
					}
				} else if (metadata.getFullFieldName().equals(CGDTC00F_TPINCC)) {
					String tpin = (String) ((SimpleRecord) cell.getElement()).get(CGDTC00F_TPINCC);
					if(tpin.equals("E")) {
						cell.setText("In esame");
					} else if(tpin.equals("P")) {
						cell.setText("Pending");
					} else if(tpin.equals("A")) {
						cell.setText("Accettato dal servizio");
					} else if(tpin.equals("R")) {
						cell.setText("Scartato dal servizio");
					} else if(tpin.equals("M")) {
						cell.setText("Accettato");
					} else if(tpin.equals("S")) {
						cell.setText("Scartato");
					} else if(tpin.equals("")) {
						cell.setText("Inviato");
					}
				} else if (metadata.getFullFieldName().equals(DA_MESECC)) {
					// The display-only month column reads MESE_INIZIO; a value of 13 is shown as
					// an empty cell.
					String meseIni = String.valueOf(((SimpleRecord) cell.getElement()).get(MESE_INIZIO));
					if(meseIni.equals("13")) {
						cell.setText("");
					} else {
						cell.setText(meseIni);	
					}
				} else if (metadata.getFullFieldName().equals(A_MESECC)) {
					String meseFine = String.valueOf(((SimpleRecord) cell.getElement()).get(MESE_FINE));
					if(meseFine.equals("13")) {
						cell.setText("");
					} else {
						cell.setText(meseFine);	
					}
				} else {
					// Generic case: the value at the column index as text, with null shown as
					// empty.
					Object elem = ((SimpleRecord) cell.getElement()).get(position);
					cell.setText(elem!=null?elem.toString():"");
				}
			}
		}
	}

	/**
	 * Same as ricarica() but for a given viewer and without the final redraw; the reload happens
	 * only if nothing is dirty or the user agrees to discard edits, while the tracker refresh
	 * always runs.
	 */
	public void ricarica(GridTableViewer viewer) {
		// verifica se scartare le modifiche correnti
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			// porto il focus sulla prima riga
			viewer.getGrid().setSelection(0);
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
	
	/**
	 * Variant used when check is true; it sets no text or image, so the cell stays blank, and its
	 * tooltip is always empty.
	 */
	private class GridCellCheckProvider extends GridCellLabelProvider {

		public GridCellCheckProvider(int i, GenericsContentProvider provider, ColumnMetadata metadata) {
			super(i, provider, metadata, "X");
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord ) {
				if (provider.isFakeRecord((SimpleRecord)cell.getElement()))
					return;
			}
		}

		@Override
		public String getToolTipText(Object element) {
			return "";
		}
	}
	
	/**
	 * Cancels the send of every code in fornScartateSel, the set prepared by menuShown, after the
	 * user confirms.
	 */
	private void annullaInvio() {	
		
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
        ss.toArray();
    
		if(MessageDialog.openQuestion(viewer.getGrid().getShell(), "", "ATTENZIONE si sta annullando l'invio: \r\r"+
										"per procedere premere si."+"\r\r"+"Si consiglia di consultare la guida operativa al capitolo \"Funzione annulla invio\".")) {
			
			ProgressMonitorDialog monitor = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
			monitor.open();
			
	        // Each code is handled on its own; one failure shows a message box and the loop goes
	        // on with the next code.
	        for (Object object : fornScartateSel) {
	        	boolean isOk = false;
	        	String dettaglioErrore = "";
	        	try {
	        		isOk = ExtractedInvoicesDataUtils.annullaInvio(object.toString());

	        	}catch(Exception e) {
	        		log.error("Errore in annulla invio: " + e);
	        		// A null exception message becomes "" so the error text can be joined without
	        		// printing "null".
	        		dettaglioErrore = e.getMessage();
					if(dettaglioErrore == null) {
						dettaglioErrore = "";
					}
	        	}
		        	if(!isOk) {
		    			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
						mb.setText("");
						mb.setMessage(Messages.erroreduranteloperazionediannullainvio+dettaglioErrore);
						mb.open();
					}
			}
        
	    	// The grid is reloaded only when the user confirmed; choosing No leaves it unchanged.
	    	monitor.close();
	    	
	    	// al termine rinfresco la griglia
	    	ricarica();
		}

	}
	
	/**
	 * Marks one selected supply as rejected after confirmation; if more than one row is selected,
	 * it shows an error and stops.
	 */
	private void fornituraScartata() {	
		
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
        Object[] objs = ss.toArray();
		
		if(objs.length>1) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
			mb.setMessage(String.format(Messages.selezionareunsolorecord));
			mb.open();
			return;
		}
    
		if(MessageDialog.openQuestion(viewer.getGrid().getShell(), "", "ATTENZIONE si sta contrassegnando una fornitura come scartata: \r\r"+
										"procedere SOLO se la fornitura è stata scartata dall'Agenzia delle Entrate."+"\r\r"+"Eseguire successivamente l'operazione di annulla invio")) {
			
			for (Object object : objs) {
	        	if(object instanceof SimpleRecord) {
		        	SimpleRecord record = (SimpleRecord) object;	        	
		        	// The year is rebuilt as a BigDecimal from the text of ANNOCC, and the supply
		        	// code is read as text.
		        	BigDecimal year = new BigDecimal(String.valueOf(record.get(SupplyManagementDialog.CGDTC00F_ANNOCC)));
		        	String codFornit = String.valueOf(record.get(SupplyManagementDialog.CGDTC00F_CDFRCC));
		        	boolean isOk = false;
		        
		        	isOk = ExtractedInvoicesDataUtils.fornituraScartata(year, codFornit);

		        	if(!isOk) {
		    			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK);
						mb.setText("");
						mb.setMessage(Messages.erroreduranteloperazionediforniturascartata);
						mb.open();
					}
	        	}
			}
			
			ricarica();
		}

	}
	
	/**
	 * Collects the supply codes of every selected row, asks checkXmlFileXC to check them, then
	 * reloads.
	 */
	private void verificaStatoFornitura() {
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
        Object[] objs = ss.toArray();
		
		fornitureSelezionate = new Vector();
        for (Object obj : objs) {
    		SimpleRecord sr = (SimpleRecord) obj;
        	fornitureSelezionate.addElement(sr.get(CGDTC00F_CDFRCC).toString());
        }
        
        CheckXmlFileXC.checkXmlFileXC(fornitureSelezionate);
        ricarica();
		
	}

	/**
	 * Opens the send-code dialog for one row. An empty selection never reaches objs[0], because
	 * menuShown disables the item when nothing is selected.
	 */
	protected void sendCheckCodeDialog() {
		
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
        Object[] objs = ss.toArray();
		
		if(objs.length>1) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
			mb.setText("");
			mb.setMessage(String.format(Messages.selezionareunsolorecord));
			mb.open();
		}else {
			if(objs[0] instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) objs[0];
				// A supply that has correcting or cancelled invoices, according to
				// presenzaFatturaRettAnn, cannot get a send code and shows an error instead.
				if(!presenzaFatturaRettAnn(record.get(CGDTC00F_CDFRCC).toString().trim())) {
					SendCheckCodeDialog AssegnaCodiceInvio = new SendCheckCodeDialog(Display.getCurrent().getActiveShell(), 
							String.valueOf(record.get(CGDTC00F_IDFICC)).trim(), String.valueOf(record.get(CGDTC00F_CDFRCC)).trim());
					AssegnaCodiceInvio.create();
					AssegnaCodiceInvio.open();
				}else {
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
					mb.setMessage(String.format(Messages.variazionecodiceinvio));
					mb.open();
				}
			}
		}
		// Reloads after any outcome, including the error branches.
		ricarica();
	}
	
	/**
	 * Opens the rename dialog with the trimmed file name and supply code of the single selected
	 * row, then reloads.
	 */
	protected void renameFileSendDialog() {
		IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
        Object[] objs = ss.toArray();
        
        if(objs.length>1) {
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
			mb.setText("");
			mb.setMessage(String.format(Messages.selezionareunsolorecord));
			mb.open();
		} else {
			if(objs[0] instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) objs[0];
				
				RenameFileSendDialog RenameFileSendDialog = new RenameFileSendDialog(Display.getCurrent().getActiveShell(), 
						String.valueOf(record.get(CGDTC00F_NMFLCC)).trim(), String.valueOf(record.get(CGDTC00F_CDFRCC)).trim());
				RenameFileSendDialog.create();
				RenameFileSendDialog.open();
			}
		}
		
		ricarica();
		
	}

	/**
	 * Looks up the two XWT buttons by name and disables both when attivazioneXC reports the
	 * service as off.
	 */
	protected void loadWidget(Control prefPageControl) {   
		verificaStatoForniture = (Button) XWT.findElementByName(prefPageControl, "verificaStatoForniture");
		discoveryXC = (Button) XWT.findElementByName(prefPageControl, "discoveryXC");
		
		if(!attivazioneXC()) {
			verificaStatoForniture.setEnabled(false);
			discoveryXC.setEnabled(false);
		}
		
	}

	/**
	 * Reads NOIXCHKF from the first row of FTPSET55F; any value other than "0" means active. A SQL
	 * error is logged and returns false.
	 */
	public boolean attivazioneXC() {

		boolean noixchkf = false;

		boolean operOK = true;

		String dbQuery = "SELECT NOIXCHKF FROM "+ SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") + " FETCH FIRST 1 ROWS ONLY";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(dbQuery);
			 ResultSet rs = ps.executeQuery()) {

			// The result of next() is not checked, so the code assumes the table has a row.
			rs.next();
			if (!rs.getString("NOIXCHKF").equals("0"))
				noixchkf = true;

		} catch (SQLException sqlException) {

			log.error("Errore in reperimento attivazione XC file FTPSET55F: " + sqlException + " causata da "+dbQuery);
			operOK = false;
		}

		if (operOK) {
            return noixchkf;
		}
		return false;
	}

	/**
	 * Returns true when at least one selected supply is stored with TPINCC 'E' or 'P'; a SQL error
	 * returns false.
	 */
	public boolean inEsameOrPending(Object[] objs) {

		String whereAggiuntiva = "";
		boolean esito = false;

		fornitureSelezionate = new Vector();
		for (Object obj : objs) {
			SimpleRecord sr = (SimpleRecord) obj;
			fornitureSelezionate.addElement(sr.get(CGDTC00F_CDFRCC).toString());
		}

		// One placeholder per code, joined by OR. Example for three codes: " CDFRCC = ? OR CDFRCC
		// = ? OR CDFRCC = ? ".
		for(int i = 0; i<fornitureSelezionate.size(); i++) {
			whereAggiuntiva += " " + CGDTC00F_CDFRCC + " = ? ";

			if(i != fornitureSelezionate.size()-1) {
				whereAggiuntiva += "OR";
			}
		}

		String dbQuery = "SELECT COUNT(*) AS conta FROM "+ SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
		" WHERE (" + SupplyManagementDialog.CGDTC00F_TPINCC + "='E'" +" OR " + SupplyManagementDialog.CGDTC00F_TPINCC + " = 'P'" +") AND (" + whereAggiuntiva +")";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(dbQuery)) {

			// Parameters are bound in the same order as the codes, starting at index 1, with each
			// code trimmed.
			for(int i = 0; i<fornitureSelezionate.size(); i++) {
				ps.setString(i + 1, fornitureSelezionate.elementAt(i).toString().trim());
			}

			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				if (!rs.getString("conta").equals("0"))
					esito = true;
			}

		} catch (SQLException sqlException) {

			log.error("Errore in conta forniture in esame o in pending file CGDTC00F: " + sqlException + " causata da "+dbQuery);
			esito = false;
		}

		return esito;
	}

	/**
	 * Fills fornScartateSel with the distinct codes among the selection that are stored with
	 * TPINCC 'S' or 'R', and returns true if there is at least one.
	 */
	public boolean fornitureScartate(Object[] objs) {

		String whereAggiuntiva = "";
		boolean esito = false;

		// Both shared vectors are reset, so a failed query leaves fornScartateSel empty and the
		// cancel action has no codes to process.
		fornitureSelezionate = new Vector();
		fornScartateSel = new Vector();

		for (Object obj : objs) {
			SimpleRecord sr = (SimpleRecord) obj;
			fornitureSelezionate.addElement(sr.get(CGDTC00F_CDFRCC).toString());
		}

		for(int i = 0; i<fornitureSelezionate.size(); i++) {
			whereAggiuntiva += " " + CGDTC00F_CDFRCC + " = ? ";

			if(i != fornitureSelezionate.size()-1) {
				whereAggiuntiva += "OR";
			}
		}

		// da tabella dati ci prendiamo i codici fornitura...
		String dbQuery = "SELECT distinct("+ CGDTC00F_CDFRCC + ")" + " FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+
				" WHERE (" + SupplyManagementDialog.CGDTC00F_TPINCC + "='S'" +" OR " + SupplyManagementDialog.CGDTC00F_TPINCC + "='R'" +") AND (" + whereAggiuntiva +")";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(dbQuery)) {

			for(int i = 0; i<fornitureSelezionate.size(); i++) {
				ps.setString(i + 1, fornitureSelezionate.elementAt(i).toString().trim());
			}

			try (ResultSet rs = ps.executeQuery()) {

				while(rs.next()) {

					// The read value is trimmed so it matches the trimmed codes bound as
					// parameters.
					fornScartateSel.addElement(rs.getString("CDFRCC").trim());

				}

				if(fornScartateSel.size()>0) {
					esito = true;
				}
			}

		} catch (SQLException sqlException) {

			log.error("Errore in reperimento forniture scartate file CGDTC00F: " + sqlException + " causata da "+dbQuery);
			esito = false;
		}

		return esito;
	}

	/**
	 * Counts rows for the code with RETTCC='S' or ANNUCC=1; any count above zero returns true, and
	 * a SQL error returns false.
	 */
	public boolean presenzaFatturaRettAnn(String codiceFornitura) {

		boolean esito = false;
		int contaFatt = 0;
		
		String dbQuery = "SELECT COUNT(*) AS CONTAFATT FROM "+ SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
				" WHERE "+"(RETTCC='S' OR ANNUCC=1)"+" AND " + CGDTC00F_CDFRCC+ " = ?";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(dbQuery)) {

			ps.setString(1, codiceFornitura);

			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				contaFatt = rs.getInt("CONTAFATT");
				
				if (contaFatt>0)
					esito = true;
			}

		} catch (SQLException sqlException) {

			log.error("Errore conteggio fatture rettificate e/o annullate per quel codice fornitura: " + sqlException + " causata da "+dbQuery);
			esito = false;
		}
		
		return esito;
	}
	
	/**
	 * Shared reload after actions: it reloads and selects the first row only if nothing is dirty
	 * or the user agrees to discard edits, then always refreshes the tracker and redraws the grid.
	 */
	public void ricarica() {
		// verifica se scartare le modifiche correnti
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			// porto il focus sulla prima riga
			viewer.getGrid().setSelection(0);
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
		viewer.getGrid().redraw();
	}

}
