/*
 * Shows, in a read-only grid, the detail rows of one header record and lets the user suspend,
 * restore, modify and confirm them. The header record and its confirm state arrive through the
 * static setValLoadData, which must run before createPartControl or ricarica, because both read
 * recHeader and key the provider's static filter on its PROGID. Each reload redraws the header
 * label, recomputes the modify and confirm actions with database queries, and hands row 0 to the
 * operations detail view. Suspend and restore update groups of CG347D0F rows, rebuild the header
 * totals and fire a declarations list refresh. Confirm fires a checklist refresh, and detail
 * refresh events arriving through EventManager trigger a reload.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.mod347.Mod347CustomersSuppliersDetailProvider;
import it.smi.adex.contentproviders.mod347.Mod347OperationsDetailProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347ProgressStatusEnum;
import it.smi.adex.enums.Mod347SendTypeEnum;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.sql.SQLException;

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
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * The grid columns come from defineMetadata, and updateCellAttribute fills in their icons, check
 * boxes and formatted text. Both override hooks of the superclass, as do ricarica, getProvider and
 * dispose.
 */
public class Mod347CustomersSuppliersDetailView extends AbstractExtensionView {
	public static final String ID = "it.smi.adex.v.Mod347CustomersSuppliersDetail";
	private static final Logger log = Logger.getLogger(Mod347CustomersSuppliersDetailView.class);
	/**
	 * Assigned once in createPartControl and returned by getProvider. The three check box actions
	 * cast it to Mod347CustomersSuppliersDetailProvider to set their filters, so it must keep that
	 * concrete type.
	 */
	private AbstractExtensionProvider provider;
	
	/**
	 * Table queried by the existence checks in the actions.
	 */
	private final String CG347D0F = "CG347D0F";		
	
	/**
	 * Fired only by ConfirmDataAction, after the checklist filter has been set to this header.
	 */
	private final Event<Annotations.Mod347CheckListRefreshEvent> event = new Event<Annotations.Mod347CheckListRefreshEvent>(Annotations.Mod347CheckListRefresh.class);
	private final Event<Annotations.Mod347OperationsDetailRefreshEvent> eventDetail = new Event<Annotations.Mod347OperationsDetailRefreshEvent>(Annotations.Mod347OperationsDetailRefresh.class);
	/**
	 * Fired after every suspend or restore, once the header totals are rebuilt and this view has
	 * reloaded.
	 */
	private final Event<Annotations.Mod347DeclarationsListRefreshEvent> eventDeclarationsList = new Event<Annotations.Mod347DeclarationsListRefreshEvent>(Annotations.Mod347DeclarationsListRefresh.class);
		
	/**
	 * Created once when the class loads and shared by every instance. The anomaly, user and
	 * suspend images go into the STATO cell, and the warning image goes into the cash amount cell.
	 */
	private static final Image IMAGE_USER = Images.getDescriptor("icons/user.gif").createImage();
	private static final Image IMAGE_ANOMALY = Images.getDescriptor("icons/anomaly.gif").createImage();
	private static final Image IMAGE_SOSPENDI = Images.getDescriptor("icons/sospendi.gif").createImage();
	private static final Image IMAGE_WARNING = Images.getDescriptor("icons/error.png").createImage();
	
	/**
	 * dataModify and confirmDataAction are kept as fields so that setActionsEnabled can recompute
	 * them at each reload. The other three actions are check boxes whose checked state drives
	 * provider filters.
	 */
	private Action dataModify;
	private Action amountLessThanThresholdDisplayAction;
	private Action suspendedDisplayAction;
	private Action anomalyDisplayAction;
	private Action confirmDataAction;
	
	/**
	 * Each name serves both as a grid column and, in setWhereAdd and the action queries, as a
	 * CG347D0F column in SQL text, so renaming one changes both the grid and the queries.
	 */
	public static final String ANOMALIA = "ANOMALIA";
	public static final String INVIO_SEPARATO = "INVSEP";
	public static final String MANU_SOSP = "MANUSOSP";
	public static final String MANUTENZIONATI = "MANUTENZIONATI";
	public static final String PARTITA_IVA = "NIFDICH";
	public static final String PARTITA_IVA_RAPPR = "NIFRAPLEG";
	public static final String DENOMINAZIONE ="DENOM";
	public static final String PROVINCIA ="CODPROV";
	public static final String DESCRIZIONE_PROVINCIA ="DESCPROV";
	public static final String CODICE_ISO ="CODISO";
	public static final String TIPO_OPERAZIONE ="TPOPE";
	public static final String DESCRIZIONE_TIPO_OPERAZIONE ="DESC_TPOPE";
	public static final String IMPORTO_ANNUO_OPERAZIONI ="IMPOPANN";
	public static final String OPERAZIONI_SICURE ="OPESIC";
	public static final String AFFITTO_LOCALI_COMMERCIALI ="AFFLOCCOM";
	public static final String OPERAZIONI_CONTANTI ="CONTANTI";
	public static final String IMPORTO_CONTANTI ="IMPCONT";
	public static final String ESERCIZIO_CONTANTI ="ESCONT";
	public static final String IMP_TRASMISSIONE_IMMOBILI ="IMPTSMIMM";
	public static final String IMPORTO_OP_1_TRI = "IMPOP1TRM";
	public static final String IMPORTO_TRA_IMM_1_TRI = "IMPIM1TRM";
	public static final String IMPORTO_OP_2_TRI = "IMPOP2TRM";
	public static final String IMPORTO_TRA_IMM_2_TRI = "IMPIM2TRM";
	public static final String IMPORTO_OP_3_TRI = "IMPOP3TRM";
	public static final String IMPORTO_TRA_IMM_3_TRI = "IMPIM3TRM";
	public static final String IMPORTO_OP_4_TRI = "IMPOP4TRM";
	public static final String IMPORTO_TRA_IMM_4_TRI = "IMPIM4TRM";
	public static final String CODICE_ISO_OPE_COM = "CODOPCOM";
	public static final String PARTITA_IVA_OPE_COM = "NIFOPCOM";
	public static final String OPERAZIONI_IVA_PER_CASSA = "IVACASSA";
	public static final String IMPORTO_OP_IVA_PER_CASSA = "IMPIVCASS";
	public static final String OPERAZIONI_INVERSIONE_SOGG_PASS = "INVSOGPAS";
	public static final String OPERAZIONI_DOGANALI = "OPDOG";
	public static final String VENDITA_IMMOBILI = "VENDIMM";
	
	/**
	 * Display-only names. Each *_VIEW column pairs with the constant that has the same prefix, and
	 * updateCellAttribute copies that column's loaded value into it.
	 */
	public static final String STATO = "STATO";
	public static final String ANOMALIA_VIEW = "ANOMALIA_VIEW";
	public static final String DESCRIZIONE_PROVINCIA_VIEW = "DESCPROV_VIEW";
	public static final String ESERCIZIO_CONTANTI_VIEW = "ESCONT_VIEW";
	public static final String IMP_TRASMISSIONE_IMMOBILI_VIEW = "IMPTSMIMM_VIEW";
	public static final String IMPORTO_OP_1_TRI_VIEW = "IMPOP1TRM_VIEW";
	public static final String IMPORTO_TRA_IMM_1_TRI_VIEW = "IMPIM1TRM_VIEW";
	public static final String IMPORTO_OP_2_TRI_VIEW = "IMPOP2TRM_VIEW";
	public static final String IMPORTO_TRA_IMM_2_TRI_VIEW = "IMPIM2TRM_VIEW";
	public static final String IMPORTO_OP_3_TRI_VIEW = "IMPOP3TRM_VIEW";
	public static final String IMPORTO_TRA_IMM_3_TRI_VIEW = "IMPIM3TRM_VIEW";
	public static final String IMPORTO_OP_4_TRI_VIEW = "IMPOP4TRM_VIEW";
	public static final String IMPORTO_TRA_IMM_4_TRI_VIEW = "IMPIM4TRM_VIEW";
	public static final String IMPORTO_OP_IVA_PER_CASSA_VIEW = "IMPIVCASS_VIEW";
	public static final String IMPORTO_CONTANTI_VIEW = "IMPCONT_VIEW";
	public static final String IMPORTO_ANNUO_OPERAZIONI_VIEW = "IMPOPANN_VIEW";
	
	/**
	 * Looked up by its XWT name in the view context at each create and reload. A lookup that
	 * returns null would fail at setText.
	 */
	private Label header;
	/**
	 * Static, so it is shared by every instance of the view. It is read through the qualified
	 * names CG347T0F.PROGID, ANNO, TPINVIO and NIFDICH.
	 */
	private static SimpleRecord recHeader;
	/**
	 * Passed to Mod347Utils.isViewEnabled and on to the operations view. ConfirmDataAction sets it
	 * to true after a successful confirm.
	 */
	private static boolean isRecOfConfirmPresent;
	
	/**
	 * Static hand-off from the caller, shared by every instance of this view. It must be set
	 * before the view is created or reloaded, since both dereference recHeader.
	 */
	public static void setValLoadData(SimpleRecord rec, boolean isRecPresent)
	{		
		// Both fields are overwritten for all instances, so any open instance uses the new header
		// at its next reload.
		recHeader =rec;
		isRecOfConfirmPresent = isRecPresent;		
	}
	
	@Override
	protected void ricarica() {
		// The provider filter is static and keyed on the header PROGID. It is set before
		// super.ricarica so the reload works on this header's rows.
		Mod347CustomersSuppliersDetailProvider.setFilter(recHeader.getBigDecimal("CG347T0F.PROGID"));	
		super.ricarica();
		// The lookup runs again after the superclass reload, and the label text below follows the
		// same format as in createPartControl.
		header = (Label) XWT.findElementByName(getContext(), "header");
		// The header label shows the year, then the send type description and the declarant NIF.
		// Each of the last two is omitted when it is blank after trimming.
		header.setText(Messages.anno + " "+ recHeader.getBigDecimal("CG347T0F.ANNO") +
				(recHeader.getString("CG347T0F.TPINVIO").trim().equals("")?"":
					 " - "+ Mod347SendTypeEnum.fromValue(recHeader.getString("CG347T0F.TPINVIO").trim()).getDescription())
				+ (recHeader.getString("CG347T0F.NIFDICH").trim().equals("")?"":
					" - "+Messages.partitaivadichiarante347+ " "+ recHeader.getString("CG347T0F.NIFDICH").trim()));
		// Recomputed at every reload, because both actions depend on database state that suspend,
		// restore and confirm change.
		setActionsEnabled();
		// The first row is selected and handed to the operations view. If nothing ends up
		// selected, the block below is skipped.
		getViewViewer().getGrid().setSelection(0);	
		IStructuredSelection ss = (IStructuredSelection) getViewViewer()
		.getSelection();
		if (!ss.isEmpty()) {
			// Only the first selected element is handed over, even when several rows are selected.
			Object obj = ss.toArray()[0];
			if (obj instanceof SimpleRecord) {
				SimpleRecord record = (SimpleRecord) obj;
				Mod347OperationsDetailView.setValLoadData(recHeader,record,isRecOfConfirmPresent);
				// MANU_SOSP is compared here without trimming, unlike the status in
				// updateCellAttribute, so the stored value must equal the flag exactly.
				boolean isChecked = record.getString(MANU_SOSP)
						.equals(TipoManutenzione.Sospeso.getFlag()) || record.getString(MANU_SOSP)
						.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag());
				
				// findView returns null when the operations view is not open, and the view is then
				// left closed.
				IViewPart viewReference = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage()
						.findView("it.smi.adex.v.Mod347OperationsDetail");
				// The suspended filter and the check box are set before the operations view
				// reloads, so that reload already applies the suspended filter.
				if(viewReference!=null){
					((Mod347OperationsDetailProvider) ((Mod347OperationsDetailView)(viewReference)).getProvider()).setFilterSuspended(isChecked);
					((Mod347OperationsDetailView) viewReference).setCheckSuspend(isChecked);
					((Mod347OperationsDetailView) viewReference).ricarica();
				}					
			}
		}
	}
	
	/**
	 * Order of setup: filter and provider, the superclass part, observer registration, first row,
	 * header label, row listener, popup menu, toolbar actions, then the menu handlers.
	 */
	@Override
	public void createPartControl(Composite parent) {
			
		// The static filter and the provider are set up before the superclass builds the part.
		Mod347CustomersSuppliersDetailProvider.setFilter(recHeader.getBigDecimal("CG347T0F.PROGID"));		
		provider = new Mod347CustomersSuppliersDetailProvider();
		super.createPartControl(parent);
		
		// Removed again in dispose.
		EventManager.registerObserver(this);
		
		// SWT does not send a selection event for a programmatic selection, and the listener is
		// only added further down, so creation selects row 0 without passing it to the operations
		// view.
		getViewViewer().getGrid().setSelection(0);
		header = (Label) XWT.findElementByName(getContext(), "header");
		// Example: with TPINVIO blank and NIFDICH set to "X1 ", the text is the year label, the
		// ANNO value, then " - ", the declarant label and "X1".
		header.setText(Messages.anno + " "+ recHeader.getBigDecimal("CG347T0F.ANNO") +
				(recHeader.getString("CG347T0F.TPINVIO").trim().equals("")?"":
					 " - "+ Mod347SendTypeEnum.fromValue(recHeader.getString("CG347T0F.TPINVIO").trim()).getDescription())
				+ (recHeader.getString("CG347T0F.NIFDICH").trim().equals("")?"":
					" - "+Messages.partitaivadichiarante347+ " "+ recHeader.getString("CG347T0F.NIFDICH").trim()));

		// Same steps as the end of ricarica. Selecting a row hands it to the operations view and
		// reloads that view if it is open.
		getViewViewer().getGrid().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				IStructuredSelection ss = (IStructuredSelection) getViewViewer()
						.getSelection();
				if (!ss.isEmpty()) {
					Object obj = ss.toArray()[0];
					if (obj instanceof SimpleRecord) {
						SimpleRecord record = (SimpleRecord) obj;
						Mod347OperationsDetailView.setValLoadData(recHeader,record,isRecOfConfirmPresent);
						boolean isChecked = record.getString(MANU_SOSP)
						.equals(TipoManutenzione.Sospeso.getFlag()) || record.getString(MANU_SOSP)
						.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag());
						
						// Looked up fresh at each selection, because the operations view can be
						// opened or closed at any time.
						IViewPart viewReference = PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getActivePage()
								.findView("it.smi.adex.v.Mod347OperationsDetail");
						if(viewReference!=null){
							((Mod347OperationsDetailProvider) ((Mod347OperationsDetailView)(viewReference)).getProvider()).setFilterSuspended(isChecked);
							((Mod347OperationsDetailView) viewReference).setCheckSuspend(isChecked);
							((Mod347OperationsDetailView) viewReference).ricarica();
						}						
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {				
			}
		});
		
		// The menu is attached to the grid control. The enabled state of suspend, restore and open
		// detail is set each time the menu opens.
		Menu menuPopup = new Menu(getViewViewer().getControl());
		getViewViewer().getControl().setMenu(menuPopup);		
		final MenuItem popupSuspend = new MenuItem(menuPopup, SWT.NONE);
		popupSuspend.setText(Messages.sospendi);
		popupSuspend.setImage(IMAGE_SOSPENDI);		
		final MenuItem popupRestore = new MenuItem(menuPopup, SWT.NONE);
		popupRestore.setText(Messages.ripristina);
		popupRestore.setImage(Images.get(Images.RIPRISTINA));		
		final MenuItem popupOpenDetail = new MenuItem(menuPopup, SWT.NONE);
		popupOpenDetail.setText(Messages.dettagliooperazioni347);
		popupOpenDetail.setImage(Images.get(Images.DETAIL_VIEW));	
		// menuShown never touches this item, so export stays available even with no selection.
		final MenuItem popupExportData = new MenuItem(menuPopup, SWT.NONE);
		popupExportData.setText(Messages.esportadati);
		popupExportData.setImage(Images.get(Images.EXPORT));		
		
		// ricarica depends on dataModify and confirmDataAction being assigned here, because
		// setActionsEnabled dereferences both of them.
		IToolBarManager tbm = this.getViewSite().getActionBars().getToolBarManager();		
		tbm.add(new Separator());
		dataModify = new DataModifyAction();
		tbm.add(dataModify);	
		tbm.add(new Separator());	
		amountLessThanThresholdDisplayAction = new AmountLessThanThresholdDisplayAction();
		tbm.add(amountLessThanThresholdDisplayAction);
		tbm.add(new Separator());	
		suspendedDisplayAction = new SuspendedDisplayAction();
		tbm.add(suspendedDisplayAction);	
		tbm.add(new Separator());	
		anomalyDisplayAction = new AnomalyDisplayAction();
		tbm.add(anomalyDisplayAction);
		tbm.add(new Separator());	
		// ConfirmDataAction passes no text to its superclass, so its toolbar entry shows only an
		// icon and a tooltip.
		confirmDataAction = new ConfirmDataAction();
		tbm.add(confirmDataAction);
		tbm.add(new Separator());	
		
		popupSuspend.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Every selected row is processed, even though menuShown judged only the first
				// one.
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();	
				Object[] objs = ss.toArray();
				String whereAdd = "";
				String addManu = "";
				for(Object object:objs)
				{
					if(object instanceof SimpleRecord)
					{						
						SimpleRecord record = (SimpleRecord) object;
						// The clause is rebuilt for each record. Two selected rows from the same
						// group therefore update the same database rows twice.
						whereAdd = setWhereAdd(record);
						try {							
							// Each selected row's group is split by its current MANU_SOSP. Rows
							// equal to the Manutenzionato flag get that flag passed, and all other
							// rows get NonManutenzionato. This way rows already maintained are
							// updated with a different flag from the rest.
							addManu = " AND "+ MANU_SOSP+" = '"+ TipoManutenzione.Manutenzionato.getFlag() +
							"'";
							// The equal and not-equal conditions split the group, so each row with
							// a non-null MANU_SOSP is updated by exactly one of the two calls.
							Mod347Utils.modifyStatusRecord(TipoManutenzione.Manutenzionato.getFlag(), whereAdd+addManu, true, false, false);
							addManu = " AND  "+MANU_SOSP + " <> '"+ TipoManutenzione.Manutenzionato.getFlag() +
							"'";
							Mod347Utils.modifyStatusRecord(TipoManutenzione.NonManutenzionato.getFlag(), whereAdd+ addManu, true, false, false);	
						} catch (SQLException e) {
							log.error("Errore in esecuzione funzione di sospensione " + e.getMessage());
							MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), e.getMessage());
							// Processing stops at the first failing row. Rows handled before it
							// keep their update, rows after it are skipped, and the header update
							// below still runs.
							break;
						}
					}					
				}
				// Header data is recomputed once after all records. This also happens when some
				// updates failed or the selection was empty.
				try {
					// This overload takes the whole header record, unlike the PROGID-based
					// overload used when confirming.
					Mod347Utils.updateHeaderFile(recHeader);
				} catch (SQLException e) {
					// A failure here is only logged. Unlike a row failure, it shows no dialog, and
					// the reload and refresh event below still happen.
					log.error("Errore in sospensione, " + e.getMessage());				
				}
				// Reload so the icons and action states reflect the new status, then ask the
				// declarations list to refresh.
				ricarica();
				Annotations.Mod347DeclarationsListRefreshEvent refreshEvent = new Annotations.Mod347DeclarationsListRefreshEvent();
				eventDeclarationsList.fire(refreshEvent);
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {
				
			}
		});
		
		popupRestore.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Same loop as in suspension: the clause is rebuilt for each record, and the first
				// failure breaks out of the loop.
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();	
				Object[] objs = ss.toArray();
				String whereAdd = "";
				String addManu = "";
				for(Object object:objs)
				{
					if(object instanceof SimpleRecord)
					{						
						SimpleRecord record = (SimpleRecord) object;
						whereAdd = setWhereAdd(record);
						try {							
							// Mirrors suspension. Rows flagged ManutenzionatoSospeso get that flag
							// passed and all others get NonManutenzionato. The boolean arguments
							// differ from the suspend calls.
							addManu = " AND "+ MANU_SOSP+" = '"+TipoManutenzione.ManutenzionatoSospeso.getFlag() +
							"'";
							// As with suspension, the equal and not-equal conditions split the
							// group, so each row with a non-null MANU_SOSP matches exactly one of
							// the two calls.
							Mod347Utils.modifyStatusRecord(TipoManutenzione.ManutenzionatoSospeso.getFlag(), whereAdd+addManu, false, false, true);
							addManu = " AND  "+MANU_SOSP + " <> '"+ TipoManutenzione.ManutenzionatoSospeso.getFlag() +
							"'";
							Mod347Utils.modifyStatusRecord(TipoManutenzione.NonManutenzionato.getFlag(), whereAdd+ addManu, false, false, true);	
						} catch (SQLException e) {
							log.error("Errore in esecuzione funzione di sospensione " + e.getMessage());
							MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), e.getMessage());
							// The first failure ends the loop. Earlier rows stay restored, and the
							// header is still rebuilt.
							break;
						}
					}					
				}
				try {
					// The header totals are rebuilt once, after every row has been processed or
					// the loop has broken.
					Mod347Utils.updateHeaderFile(recHeader);
				} catch (SQLException e) {
					log.error("Errore in ripristina, " + e.getMessage());				
				}
				// The reload shows the restored status icons and recomputes the modify and confirm
				// actions before the declarations list is told to refresh.
				ricarica();	
				Annotations.Mod347DeclarationsListRefreshEvent refreshEvent = new Annotations.Mod347DeclarationsListRefreshEvent();
				eventDeclarationsList.fire(refreshEvent);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {
				
			}
		});
		
		popupOpenDetail.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {

				// The row object is not checked for null here. The instanceof test below only
				// skips elements that are not records.
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				// Taking element 0 relies on the menu listener, which enables this item only when
				// exactly one row is selected.
				Object obj = ss.toArray()[0];
				if(obj instanceof SimpleRecord)
				{
					SimpleRecord record = (SimpleRecord) obj;	 
					try {						
						// Hands the header, the row and the confirm state to the operations view
						// before that view is reloaded below.
						Mod347OperationsDetailView.setValLoadData(recHeader,record,isRecOfConfirmPresent);
						// isChecked is true when the row is Sospeso or ManutenzionatoSospeso. The
						// operations view's suspended filter and check box are set to match it.
						boolean isChecked = record.getString(MANU_SOSP)
						.equals(TipoManutenzione.Sospeso.getFlag()) || record.getString(MANU_SOSP)
						.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag());
						
						// showView opens the operations view if it is closed and activates it. The
						// selection listener, by contrast, only updates a view that is already
						// open.
						IViewPart viewReference = PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getActivePage()
								.showView("it.smi.adex.v.Mod347OperationsDetail");
						((Mod347OperationsDetailProvider) ((Mod347OperationsDetailView)(viewReference)).getProvider()).setFilterSuspended(isChecked);
						((Mod347OperationsDetailView) viewReference).setCheckSuspend(isChecked);
						((Mod347OperationsDetailView) viewReference).ricarica();

					} catch (PartInitException e) {
						// The failure is only logged. No dialog appears, and the operations view
						// is neither configured nor reloaded.
						log.error("Errore in apertura view di dettaglio operazioni "+e);						
					}					
				}				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent selectionEvent) {
				
			}
		});
		
		popupExportData.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new dialog is built on each click, over the wrapper of this view's viewer.
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()),false);
				ed.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		// menuShown runs each time the popup opens, so enablement follows the selection and the
		// confirm state at that moment.
		menuPopup.addMenuListener(new MenuListener() {
			
			@Override
			public void menuShown(MenuEvent menuEvent) {
				
				// The cast below assumes the first element is a SimpleRecord. It has no instanceof
				// check, unlike the item handlers.
				Object[] objs = ((IStructuredSelection) getViewViewer().getSelection()).toArray();
				 // With no selection every row action is off. Export keeps whatever state it has.
				 if (objs.length == 0) {
					 	popupSuspend.setEnabled(false);
					 	popupRestore.setEnabled(false);
					 	popupOpenDetail.setEnabled(false);
		            } else {
		            	// Opening the detail works on a single row only.
		            	if(objs.length==1)
		            		popupOpenDetail.setEnabled(true);
		            	else
		            		popupOpenDetail.setEnabled(false);
		                // When the view is not enabled for the current confirm state, suspend and
		                // restore stay off whatever the rows hold.
		                if(!Mod347Utils.isViewEnabled(isRecOfConfirmPresent))
		                {
		                	popupSuspend.setEnabled(false);
		                	popupRestore.setEnabled(false);
		                	
		                }
		                else
		                {
		                	 // The suspend and restore state is taken from the first selected row
		                	 // only, so a mixed selection follows that row.
		                	 SimpleRecord record = (SimpleRecord) objs[0];
		                	
		                	// Any value that is neither Sospeso nor ManutenzionatoSospeso,
		                	// including Manutenzionato and NonManutenzionato, offers suspend only.
		                	switch (TipoManutenzione.fromString(record.getString(MANU_SOSP))) {
								case Sospeso:
								case ManutenzionatoSospeso:
									popupSuspend.setEnabled(false);	
									popupRestore.setEnabled(true);
									break;
								default:
									popupSuspend.setEnabled(true);	
									popupRestore.setEnabled(false);
									break;
							}		                
		                }		                
		            }				
			}
			
			@Override
			public void menuHidden(MenuEvent menuEvent) {
				
			}
		});
	}

	/**
	 * Each builder call chain sets the title, data type, default value and width, plus an optional
	 * not-loadable, workfield or amount flag, then registers the column. Titles joined with a
	 * carriage return combine two messages in one header.
	 */
	@Override
	protected void defineMetadata() {											
		// STATO and the *_VIEW columns are not loadable; they exist only for display.
		// updateCellAttribute fills each *_VIEW column from the workfield column loaded under the
		// database name, e.g. IMPOPANN_VIEW shows IMPOPANN.
		new ColumnBuilder(STATO)
		.withTitle(Messages.stato)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(50)
		.isNotLoadable()
		.add();	
		
		// The check box in this column is set in updateCellAttribute from the ANOMALIA workfield.
		new ColumnBuilder(ANOMALIA_VIEW)
		.withTitle(Messages.anomalia)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.withColumnWidth(100)
		.isNotLoadable()
		.add();
			
		// Shown exactly as loaded. Like the ISO code, NIF, province and representative NIF
		// columns, it is also matched, trimmed, in setWhereAdd.
		new ColumnBuilder(DENOMINAZIONE)
		.withTitle(Messages.denominazione347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.add();	
		
		new ColumnBuilder(CODICE_ISO)
		.withTitle(Messages.codiceiso)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.add();	
		
		new ColumnBuilder(PARTITA_IVA)
		.withTitle(Messages.partitaiva)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(120)
		.add();	
		
		new ColumnBuilder(PROVINCIA)
		.withTitle(Messages.provincia347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(80)
		.add();	
		
		// Its text comes from DESCRIZIONE_PROVINCIA as plain text, through
		// metadataNotFiltrableString.
		new ColumnBuilder(DESCRIZIONE_PROVINCIA_VIEW)
		.withTitle(Messages.descrizioneprovincia347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(160)
		.isNotLoadable()
		.add();	
		
		new ColumnBuilder(CODICE_ISO_OPE_COM)
		.withTitle(Messages.codiceiso+"\r"+Messages.operatorecomunitario347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(120)
		.add();													
				
		new ColumnBuilder(PARTITA_IVA_OPE_COM)
		.withTitle(Messages.partitaiva+"\r"+Messages.operatorecomunitario347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(180)
		.add();	
		new ColumnBuilder(TIPO_OPERAZIONE)
		.withTitle(Messages.tipooperazione347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(150)
		.add();
				
		// A loadable column without a *_VIEW partner, and it does not appear in the setWhereAdd
		// clause.
		new ColumnBuilder(DESCRIZIONE_TIPO_OPERAZIONE)
		.withTitle(Messages.descrizionetipooperazione347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(150)
		.add();
		
		// Decimal amount columns flagged with setAmount. Their displayed text is replaced by the
		// two-decimal format of the paired workfield column.
		new ColumnBuilder(IMPORTO_ANNUO_OPERAZIONI_VIEW)
		.withTitle(Messages.importototaleoperazioni347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		new ColumnBuilder(IMP_TRASMISSIONE_IMMOBILI_VIEW)
		.withTitle(Messages.importopercepitopertrasmissionidiimmobili347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		// Loadable flag columns. setWhereAdd writes them as 'X' or '' only for rows sent
		// separately.
		new ColumnBuilder(OPERAZIONI_SICURE)
		.withTitle(Messages.operazionesicura347)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.withColumnWidth(150)
		.add();		
	
		new ColumnBuilder(AFFITTO_LOCALI_COMMERCIALI)
		.withTitle(Messages.affittolocalicommerciali347)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.withColumnWidth(150)
		.add();	
		
		new ColumnBuilder(VENDITA_IMMOBILI)
		.withTitle(Messages.venditaimmobili347)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.withColumnWidth(150)
		.add();	
		
		// A decimal without setAmount. Its text is copied without formatting, so 2.5 stays "2.5".
		new ColumnBuilder(ESERCIZIO_CONTANTI_VIEW)
		.withTitle(Messages.eserciziocontanti347)
		.withDataType(DataType.DECIMAL)		
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(130)
		.isNotLoadable()
		.add();
		
		// Besides the formatted amount, this column gets a warning icon when the cash threshold
		// check in updateCellAttribute applies.
		new ColumnBuilder(IMPORTO_CONTANTI_VIEW)
		.withTitle(Messages.importopercepitoincontanti347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();

		new ColumnBuilder(OPERAZIONI_IVA_PER_CASSA)
		.withTitle(Messages.operazioniivapercassa347)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.withColumnWidth(150)
		.add();	
		
		new ColumnBuilder(IMPORTO_OP_IVA_PER_CASSA_VIEW)
		.withTitle(Messages.importoperazioniivapercassa347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		new ColumnBuilder(OPERAZIONI_INVERSIONE_SOGG_PASS)
		.withTitle(Messages.operazioniconinversionedelsoggettopassivo347)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.withColumnWidth(150)
		.add();	
		
		new ColumnBuilder(OPERAZIONI_DOGANALI)
		.withTitle(Messages.operazionidoganali347)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.withColumnWidth(150)
		.add();
				
		// Four quarters, each with one operations amount and one property-transmission amount, all
		// formatted from their workfield partners.
		new ColumnBuilder(IMPORTO_OP_1_TRI_VIEW)
		.withTitle(Messages.importooperazione347+"\r"+Messages.primotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		new ColumnBuilder(IMPORTO_TRA_IMM_1_TRI_VIEW)
		.withTitle(Messages.importopercepitopertrasmissionidiimmobili347 +"\r"+Messages.primotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		new ColumnBuilder(IMPORTO_OP_2_TRI_VIEW)
		.withTitle(Messages.importooperazione347+"\r"+Messages.secondotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		new ColumnBuilder(IMPORTO_TRA_IMM_2_TRI_VIEW)
		.withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.secondotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		new ColumnBuilder(IMPORTO_OP_3_TRI_VIEW)
		.withTitle(Messages.importooperazione347+"\r"+Messages.terzotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		new ColumnBuilder(IMPORTO_TRA_IMM_3_TRI_VIEW)
		.withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.terzotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		new ColumnBuilder(IMPORTO_OP_4_TRI_VIEW)
		.withTitle(Messages.importooperazione347+"\r"+Messages.quartotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		new ColumnBuilder(IMPORTO_TRA_IMM_4_TRI_VIEW)
		.withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.quartotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(200)
		.isNotLoadable()
		.setAmount()
		.add();
		
		// Matched, trimmed and with quotes doubled, in both branches of setWhereAdd.
		new ColumnBuilder(PARTITA_IVA_RAPPR)
		.withTitle(Messages.partitaiva+"\r"+Messages.rappresentantelegale347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(180)
		.add();
		
		// The workfield columns below hold the raw loaded values that setWhereAdd, the popup menu
		// and updateCellAttribute read.
		new ColumnBuilder(MANU_SOSP)
		.withTitle(Messages.stato)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(100)
		.isWorkfield()
		.add();												
		
		// Read by casting to Boolean in updateCellAttribute, so a loaded null would fail when
		// unboxed to boolean.
		new ColumnBuilder(ANOMALIA)
		.withTitle(Messages.anomalia)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.withColumnWidth(100)
		.isWorkfield()
		.add();		
		
		new ColumnBuilder(DESCRIZIONE_PROVINCIA)
		.withTitle(Messages.descrizioneprovincia347)
		.withDataType(DataType.STRING)
		.withDefaulObjcet("")
		.withColumnWidth(200)
		.isWorkfield()
		.add();	
			
		// The only numeric term in setWhereAdd, written there unquoted as its BigDecimal text.
		new ColumnBuilder(ESERCIZIO_CONTANTI)
		.withTitle(Messages.eserciziocontanti347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(100)
		.isWorkfield()
		.add();
						
		new ColumnBuilder(IMP_TRASMISSIONE_IMMOBILI)
		.withTitle(Messages.importopercepitopertrasmissionidiimmobili347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();
		
		new ColumnBuilder(IMPORTO_OP_1_TRI)
		.withTitle(Messages.importooperazione347+"\r"+Messages.primotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();
		
		new ColumnBuilder(IMPORTO_TRA_IMM_1_TRI)
		.withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.primotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();
		
		new ColumnBuilder(IMPORTO_OP_2_TRI)
		.withTitle(Messages.importooperazione347+"\r"+Messages.secondotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();
		
		new ColumnBuilder(IMPORTO_TRA_IMM_2_TRI)
		.withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.secondotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();
		
		new ColumnBuilder(IMPORTO_OP_3_TRI)
		.withTitle(Messages.importooperazione347+"\r"+Messages.terzotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();
		
		new ColumnBuilder(IMPORTO_TRA_IMM_3_TRI)
		.withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.terzotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();
		
		new ColumnBuilder(IMPORTO_OP_4_TRI)
		.withTitle(Messages.importooperazione347+"\r"+Messages.quartotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();				 
		
		new ColumnBuilder(IMPORTO_TRA_IMM_4_TRI)
		.withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.quartotrimestre)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();
		
		new ColumnBuilder(IMPORTO_OP_IVA_PER_CASSA)
		.withTitle(Messages.importoperazioniivapercassa347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(150)
		.isWorkfield()
		.add();
				
		new ColumnBuilder(IMPORTO_CONTANTI)
		.withTitle(Messages.importopercepitoincontanti347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();	
								
		new ColumnBuilder(IMPORTO_ANNUO_OPERAZIONI)
		.withTitle(Messages.importototaleoperazioni347)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(250)
		.isWorkfield()
		.add();
		
		// Gates the cash warning. With it false, no warning icon shows at any amount.
		new ColumnBuilder(OPERAZIONI_CONTANTI)
		.withTitle(Messages.contanti347)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.withColumnWidth(150)
		.isWorkfield()
		.add();
																																							
		// Chooses which branch of setWhereAdd builds the group condition.
		new ColumnBuilder(INVIO_SEPARATO)
		.withTitle(Messages.invioseparato347)
		.withDataType(DataType.BOOL)
		.withDefaulObjcet(false)
		.withColumnWidth(150)
		.isWorkfield()
		.add();
								
		// Parsed from its trimmed text in updateCellAttribute, so it must hold numeric text.
		new ColumnBuilder(MANUTENZIONATI)
		.withTitle(Messages.recordmanutenzionato)
		.withDataType(DataType.DECIMAL)
		.withDefaulObjcet(BigDecimal.ZERO)
		.withColumnWidth(100)
		.isWorkfield()
		.add();
	}

	/**
	 * position is not consulted. Every call walks all columns and writes images and text by column
	 * index through the viewer row, so one call redraws every derived column of that row.
	 */
	@Override
	public void updateCellAttribute(final SimpleRecord element, final int position,
			final ViewerCell cell) {
		// The superclass runs first, so the images, check states and text set below replace
		// whatever it put in those columns.
		super.updateCellAttribute(element, position, cell);
		for (ColumnMetadata colum : element.getMetadata().getColumns()) {							
			if (colum.getFullFieldName().equals(STATO)) {
				// Icon precedence for STATO: a suspended row always shows the suspend icon.
				// Otherwise an anomaly beats a non-zero MANUTENZIONATI count. With neither, the
				// icon and the tooltip are cleared.
				boolean anomaly = (Boolean) element.get(ANOMALIA);
				// Trimmed here, unlike the comparisons in the selection hand-off, so a value
				// padded with spaces still matches its flag.
				String status = element.getString(MANU_SOSP).trim();
				// MANUTENZIONATI is parsed from its trimmed text and compared with compareTo, so
				// both 0 and 0.00 count as unmodified.
				BigDecimal modifiedRecordsNumber = new BigDecimal(element.get(Mod347CustomersSuppliersDetailView.MANUTENZIONATI).toString().trim());														
		    	if(!(status.equals(TipoManutenzione.Sospeso.getFlag()) || status.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag()))){
		    		if (anomaly) {
		    			// The anomaly tooltip goes to the same STATO index as the image, so the
		    			// tooltip always matches the icon.
		    			cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(Mod347CustomersSuppliersDetailView.STATO), IMAGE_ANOMALY);
		    			((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(Mod347CustomersSuppliersDetailView.STATO), Messages.tooltipdettaglioclientefornitore347);
		    		}
					else if (modifiedRecordsNumber.compareTo(BigDecimal.ZERO) != 0) {
						cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(Mod347CustomersSuppliersDetailView.STATO), IMAGE_USER);
						((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(Mod347CustomersSuppliersDetailView.STATO), Messages.rigamodificatadopolestrazione);
					}		
					else{
						cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(Mod347CustomersSuppliersDetailView.STATO), null);
						((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(Mod347CustomersSuppliersDetailView.STATO), "");
					}		
										
		    	}
		    	else
				{
					cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(Mod347CustomersSuppliersDetailView.STATO), IMAGE_SOSPENDI);
					((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(Mod347CustomersSuppliersDetailView.STATO),Messages.rigasospesachenonverrainclusanellinvio);	
				}	
			}
			// The check state mirrors ANOMALIA. A null value would fail when unboxed.
			if (colum.getFullFieldName().equals(ANOMALIA_VIEW)) {				
				Boolean anomaly = ((Boolean)element.get(ANOMALIA));
				((GridItem) cell.getItem()).setChecked(element.getMetadata().getMetadataIndex(Mod347CustomersSuppliersDetailView.ANOMALIA_VIEW), anomaly);  
			}			
			
			// Each helper acts only when colum is its own *_VIEW column, so every column can pass
			// through all of them.
			metadataNotFiltrableString(element, cell, colum,
					DESCRIZIONE_PROVINCIA_VIEW, DESCRIZIONE_PROVINCIA);
			metadataNotFiltrableString(element, cell, colum,
					ESERCIZIO_CONTANTI_VIEW, ESERCIZIO_CONTANTI);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_CONTANTI_VIEW, IMPORTO_CONTANTI);
			metadataNotFiltrable(element, cell, colum,
					IMP_TRASMISSIONE_IMMOBILI_VIEW, IMP_TRASMISSIONE_IMMOBILI);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_OP_IVA_PER_CASSA_VIEW, IMPORTO_OP_IVA_PER_CASSA);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_ANNUO_OPERAZIONI_VIEW, IMPORTO_ANNUO_OPERAZIONI);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_OP_1_TRI_VIEW, IMPORTO_OP_1_TRI);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_TRA_IMM_1_TRI_VIEW, IMPORTO_TRA_IMM_1_TRI);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_OP_2_TRI_VIEW, IMPORTO_OP_2_TRI);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_TRA_IMM_2_TRI_VIEW, IMPORTO_TRA_IMM_2_TRI);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_OP_3_TRI_VIEW, IMPORTO_OP_3_TRI);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_TRA_IMM_3_TRI_VIEW, IMPORTO_TRA_IMM_3_TRI);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_OP_4_TRI_VIEW, IMPORTO_OP_4_TRI);
			metadataNotFiltrable(element, cell, colum,
					IMPORTO_TRA_IMM_4_TRI_VIEW, IMPORTO_TRA_IMM_4_TRI);
			
			if (colum.getFullFieldName().equals(IMPORTO_CONTANTI_VIEW)) {		
				// The threshold below compares this loaded value, not the formatted text of the
				// display column.
				BigDecimal impo = element.getBigDecimal(Mod347CustomersSuppliersDetailView.IMPORTO_CONTANTI);
				Boolean contanti = (Boolean) element
						.get(Mod347CustomersSuppliersDetailView.OPERAZIONI_CONTANTI);
				// The warning shows only when the cash flag is set and the cash amount is below
				// 6000. For example, 5999.99 shows it and 6000.00 does not. With the flag off, no
				// warning shows at any amount.
				if (impo.compareTo(new BigDecimal(6000)) == -1 && contanti) {
					cell.getViewerRow()
							.setImage(
									element.getMetadata().getMetadataIndex(
											Mod347CustomersSuppliersDetailView.IMPORTO_CONTANTI_VIEW),
									IMAGE_WARNING);
					((GridItem) cell.getItem())
							.setToolTipText(
									element.getMetadata().getMetadataIndex(
											Mod347CustomersSuppliersDetailView.IMPORTO_CONTANTI_VIEW),
									Messages.importononverrainclusanellinvio347);
				} else {
					// Only the image is cleared in this branch. The tooltip keeps whatever text it
					// already had.
					cell.getViewerRow().setImage(
							element.getMetadata().getMetadataIndex(
									Mod347CustomersSuppliersDetailView.IMPORTO_CONTANTI_VIEW),
							null);
				}
			}			
		}		
	}
	
	/**
	 * Writes only when colum is columnName. The loaded value is read through toString and parsed,
	 * so both a BigDecimal and numeric text work.
	 */
	private void metadataNotFiltrable(final SimpleRecord element, final ViewerCell cell, ColumnMetadata colum, String columnName, String columnNameDb) {
		if (colum.getFullFieldName().equals(columnName)) {
			// Formats with two decimals and digit grouping, e.g. 1234567.5 becomes 1,234,567.50
			// with English separators.
			NumberFormatter formatter = new NumberFormatter("#,###,###,###,##0.00");
			cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(columnName),formatter.format(new BigDecimal(element.get(columnNameDb).toString())));
		}										
	}
	
	private void metadataNotFiltrableString(final SimpleRecord element, final ViewerCell cell, ColumnMetadata colum, String columnName, String columnNameDb) {
		// Writes only when colum is columnName. A null loaded value would fail at toString.
		if (colum.getFullFieldName().equals(columnName)) {
			// The value is copied as plain text. ESERCIZIO_CONTANTI is a decimal but is shown
			// through toString, without amount formatting.
			cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(columnName),element.get(columnNameDb).toString());
		}										
	}

	@Override
	public AbstractExtensionProvider getProvider() {
		// Null until createPartControl assigns it, so the filter actions rely on the part being
		// created.
		return provider;
	}

	@Override
	protected boolean isReadOnly() {
		// Always true. Changes to the data go through the modify dialog and the suspend and
		// restore menu items.
		return true;
	}
	
	/**
	 * Order: remove the observer, hide the operations view, then let the superclass dispose.
	 */
	@Override
	public void dispose() {
		// The observer registered in createPartControl is removed here, so refresh events no
		// longer reach a disposed view.
		EventManager.removeObserver(this);
		// The operations view shows data handed over by this view, so it is hidden together with
		// it. The page is checked for null.
		IWorkbenchPage wp = getSite().getPage();
		if(wp !=null)
		{
			IViewPart view = wp.findView("it.smi.adex.v.Mod347OperationsDetail");
			if(view!=null)
				wp.hideView(view);		
		}				
		// Runs last, after the operations view has been hidden.
		super.dispose();				
	}

	@Override
	protected boolean checkData() {		
		// Returns false whatever the data.
		return false;
	}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		// Returns null for every column.
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		// Returns null for every value.
		return null;
	}
	
	/**
	 * Opens the modify dialog for the current header. Its enabled state depends on the database
	 * and is recomputed at each reload.
	 */
	class DataModifyAction extends Action {

		public DataModifyAction() {
			super(Messages.modificadati347);
			setId("modify");
			setImageDescriptor(Images
					.getDescriptor("icons/pencil.png"));
			setToolTipText(Messages.modificadati347);
		}

		@Override
		public void run() {
			// The dialog gets the static header record, so it edits the header current at click
			// time.
			Mod347CustomersSuppliersDetailModifyDialog newDialog = 
					new Mod347CustomersSuppliersDetailModifyDialog(getViewViewer().getGrid().getShell(), recHeader);			
			int ok = newDialog.open();
			// Reloads only when the dialog was closed with OK.
			if (ok == Window.OK) {				
				ricarica();				
			}
			}

		@Override
		public boolean isEnabled() {
			// Enabled only when the view is enabled for the confirm state and CG347D0F holds at
			// least one non-suspended row for this header. Every call runs a query.
			String whereAdd = " WHERE PROGTST= "+recHeader.getBigDecimal("CG347T0F.PROGID") + " AND "+ MANU_SOSP+" NOT IN ('"+ TipoManutenzione.Sospeso.getFlag() +
					"', '"+TipoManutenzione.ManutenzionatoSospeso.getFlag() +
					"') ";			
			try {
				// && short-circuits, so when isViewEnabled returns false the query is not run.
				if (Mod347Utils.isViewEnabled(isRecOfConfirmPresent) && Mod347Utils.checkIfRecordPresent(CG347D0F,whereAdd)) {
					return true;
				}
				return false;
			} catch (SQLException e) {
				log.error(e.getMessage());	
				// A query failure disables the action instead of propagating the exception.
				return false;
			}
			
		}
	}
	
	/**
	 * A toolbar check box that filters by amount. It is always enabled, so setActionsEnabled skips
	 * it.
	 */
	class AmountLessThanThresholdDisplayAction extends Action {

		public AmountLessThanThresholdDisplayAction() {
			// A check box. run() passes the new checked state to the provider filter and reloads.
			super(Messages.visualizzaoperazioniconimportoinferioreatremilacinquevirgolazerosei, AS_CHECK_BOX);
			setId("amountLess");
			setImageDescriptor(Images
					.getDescriptor("icons/smartmode_co.gif"));
			setToolTipText(Messages.visualizzaoperazioniconimportoinferioreatremilacinquevirgolazerosei);
		}

		@Override
		public void run() {
			((Mod347CustomersSuppliersDetailProvider) getProvider())
					.setFilterShowAmountLessThanThreshold(isChecked());
			ricarica();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}
	
	/**
	 * A toolbar check box that shows suspended rows. It is always enabled.
	 */
	class SuspendedDisplayAction extends Action {

		public SuspendedDisplayAction() {
			super(Messages.visualizzasospesi,AS_CHECK_BOX);
			setId("suspend");
			setImageDescriptor(Images
					.getDescriptor("icons/show_suspended.gif"));
			setToolTipText(Messages.visualizzasospesi);
		}

		@Override
		public void run() {
			((Mod347CustomersSuppliersDetailProvider) getProvider())
					.setFilterSuspended(isChecked());
			ricarica();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}
	
	/**
	 * A toolbar check box that filters anomalies. It is always enabled.
	 */
	class AnomalyDisplayAction extends Action {

		public AnomalyDisplayAction() {
			super(Messages.visualizzaanomalie,AS_CHECK_BOX);
			setId("suspend");
			setImageDescriptor(Images
					.getDescriptor("icons/docerror.png"));
			setToolTipText(Messages.visualizzaanomalie);		
			}

		@Override
		public void run() {
			((Mod347CustomersSuppliersDetailProvider) getProvider())
					.setFilterAnomaly(isChecked());
			ricarica();
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}
	
	/**
	 * Confirms the header after two checks: no unsuspended row with errors, then a yes from the
	 * user. The enabled state uses the same condition as DataModifyAction.
	 */
	class ConfirmDataAction extends Action {

		public ConfirmDataAction() {
			setId("confirmData");
			setImageDescriptor(Images
					.getDescriptor("icons/tick_green_big.gif"));
			setToolTipText(Messages.conferma);
		}

		@Override
		public void run() {						
			try {
				// Confirmation is refused while any non-suspended detail row of this header has a
				// non-empty ERRORI.
				String whereAdd = " WHERE ERRORI <>'' AND " + MANU_SOSP + " NOT IN ('"+
						TipoManutenzione.ManutenzionatoSospeso.getFlag()+'\'' + ",'" +
						TipoManutenzione.Sospeso.getFlag()+'\''+") AND PROGTST = "
						+ recHeader.getBigDecimal("CG347T0F.PROGID");				
				if(Mod347Utils.checkIfRecordPresent(CG347D0F,whereAdd)){
					// When an errored row exists, only the dialog appears. Nothing is written, and
					// the view is not reloaded.
					MessageDialog.openError(Display.getCurrent()
							.getActiveShell(),
							getTitle(),
							Messages.gbmsganomalia);
					
				}else{
				// openQuestion returns true only on a yes answer. A no answer leaves everything
				// unchanged.
				if(MessageDialog.openQuestion(Display.getCurrent()
						.getActiveShell(),
						getTitle(),
						Messages.messinfasediconfermadati347))
				{
					// Runs before the two getters passed on the next lines. Their results are
					// written into the header as NRECDET and TOTIMPO.
					Mod347Utils.getInfoDetailFile(recHeader.getBigDecimal("CG347T0F.PROGID"));
					// The two placeholders are filled in order, first with the unsuspended row
					// count and then with the unsuspended total amount.
					String fieldsName = " SET NRECDET = ?, TOTIMPO = ? ";
					Mod347Utils.updateHeaderFile(recHeader.getBigDecimal("CG347T0F.PROGID"),fieldsName, Mod347Utils.getDetailRecCountNotSusp(),Mod347Utils.getDetailTotOpAmountNotSusp());
					// Example of a partial failure: if this call throws, NRECDET and TOTIMPO are
					// already written, the status is not confirmed, and isRecOfConfirmPresent
					// stays false.
					Mod347Utils.confirmData(recHeader.getBigDecimal("CG347T0F.PROGID"), Mod347ProgressStatusEnum.CO);
					// Set before reloading, so isViewEnabled and the action states see the header
					// as confirmed.
					isRecOfConfirmPresent = true;
					ricarica();
					// The checklist is filtered on this header and then told to refresh.
					Mod347ChecklistView.setFilter(recHeader, false);
					Annotations.Mod347CheckListRefreshEvent refreshCheckList = new Annotations.Mod347CheckListRefreshEvent();
					event.fire(refreshCheckList);				
				}
				}
				
			} catch (SQLException e) {
				// Any SQL failure in the steps above ends up here. Steps already completed are not
				// undone.
				log.error(e.getMessage());	
				MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), e.getMessage());
			}
			
		}

		@Override
		public boolean isEnabled() {
			// Same condition as DataModifyAction.isEnabled, so the two actions are enabled and
			// disabled together for a given database state.
			String whereAdd = " WHERE PROGTST= "+recHeader.getBigDecimal("CG347T0F.PROGID") + " AND "+ MANU_SOSP+" NOT IN ('"+ TipoManutenzione.Sospeso.getFlag() +
					"', '"+TipoManutenzione.ManutenzionatoSospeso.getFlag() +
					"') ";			
			try {
				if (Mod347Utils.isViewEnabled(isRecOfConfirmPresent) && Mod347Utils.checkIfRecordPresent(CG347D0F,whereAdd)) {
					return true;
				}
				return false;
			} catch (SQLException e) {
				log.error(e.getMessage());	
				return false;
			}
		}
	}
	
	/**
	 * Called at each reload and runs two queries, one for each action.
	 */
	private void setActionsEnabled() {
		// isEnabled is overridden to query the database. Passing its result to setEnabled makes
		// the toolbar show the state computed at each reload.
		dataModify.setEnabled(dataModify.isEnabled());
		confirmDataAction.setEnabled(confirmDataAction.isEnabled());
	}
	
	// Builds the WHERE clause selecting the detail rows grouped under the given record
	private String setWhereAdd(final SimpleRecord record)
	{
		// The result always starts with " WHERE PROGTST = ", so callers can append conditions that
		// begin with " AND ". Example for a non-separate row with PROGID 42 and NIF "B1 ": " WHERE
		// PROGTST = 42 AND INVSEP = '' AND NIFDICH = 'B1' AND ..." followed by the other identity
		// fields.
		String whereadd = "";
		// The grouping key depends on INVIO_SEPARATO. Rows not sent separately are matched on
		// identity fields only: NIF, name, operation type, representative NIF, province, ISO code,
		// and the intra-community ISO code and NIF. Rows sent separately must also match every
		// flag and ESERCIZIO_CONTANTI.
		if((Boolean)record.get(INVIO_SEPARATO) == false)
		{
			// INVIO_SEPARATO is false in this branch, so the ternary always yields ''. Text values
			// are trimmed and single quotes are doubled before quoting, e.g. A'B becomes 'A''B'.
			whereadd = " WHERE PROGTST = "
					+ recHeader.getBigDecimal("CG347T0F.PROGID") + " AND " + INVIO_SEPARATO
					+ " = '" +((Boolean)record.get(INVIO_SEPARATO) == true? "X" : "")
					+ "' AND " + PARTITA_IVA
					+ " = '" + record.getString(PARTITA_IVA).trim().replace("'", "''")
					+ "' AND " + DENOMINAZIONE
					+ " = '" + record.getString(DENOMINAZIONE).trim().replace("'", "''")
					+ "' AND " + TIPO_OPERAZIONE
					+ " = '" + record.getString(TIPO_OPERAZIONE).trim().replace("'", "''")
					+ "' AND " + PARTITA_IVA_RAPPR
					+ " = '" + record.getString(PARTITA_IVA_RAPPR).trim().replace("'", "''")
					+ "' AND " + PROVINCIA
					+ " = '" + record.getString(PROVINCIA).trim().replace("'", "''")
					+ "' AND " + CODICE_ISO
					+ " = '" + record.getString(CODICE_ISO).trim().replace("'", "''")
					+ "' AND " + CODICE_ISO_OPE_COM
					+ " = '" + record.getString(CODICE_ISO_OPE_COM).trim().replace("'", "''")
					+ "' AND " + PARTITA_IVA_OPE_COM
					+ " = '" + record.getString(PARTITA_IVA_OPE_COM).trim().replace("'", "''")
					+'\'';
		}
		else
		{
			// Booleans are written as 'X' for true and '' for false. ESERCIZIO_CONTANTI is the
			// only numeric term and goes in unquoted, as its BigDecimal text.
			whereadd = " WHERE PROGTST = "
					+ recHeader.getBigDecimal("CG347T0F.PROGID") + " AND " + INVIO_SEPARATO
					+ " = '" +((Boolean)record.get(INVIO_SEPARATO) == true? "X" : "")
					+ "' AND " + PARTITA_IVA
					+ " = '" + record.getString(PARTITA_IVA).trim().replace("'", "''")
					+ "' AND " + DENOMINAZIONE
					+ " = '" + record.getString(DENOMINAZIONE).trim().replace("'", "''")
					+ "' AND " + TIPO_OPERAZIONE
					+ " = '" + record.getString(TIPO_OPERAZIONE).trim().replace("'", "''")
					+ "' AND " + OPERAZIONI_SICURE
					+ " = '" +((Boolean)record.get(OPERAZIONI_SICURE) == true? "X" : "")
					+ "' AND " + AFFITTO_LOCALI_COMMERCIALI
					+ " = '" +((Boolean)record.get(AFFITTO_LOCALI_COMMERCIALI) == true? "X" : "")
					+ "' AND " + VENDITA_IMMOBILI
					+ " = '" +((Boolean)record.get(VENDITA_IMMOBILI) == true? "X" : "")
					+ "' AND " + OPERAZIONI_CONTANTI
					+ " = '" +((Boolean)record.get(OPERAZIONI_CONTANTI) == true? "X" : "")
					+ "' AND " + OPERAZIONI_IVA_PER_CASSA
					+ " = '" +((Boolean)record.get(OPERAZIONI_IVA_PER_CASSA) == true? "X" : "")
					+ "' AND " + OPERAZIONI_INVERSIONE_SOGG_PASS
					+ " = '" +((Boolean)record.get(OPERAZIONI_INVERSIONE_SOGG_PASS) == true? "X" : "")
					+ "' AND " + OPERAZIONI_DOGANALI
					+ " = '" +((Boolean)record.get(OPERAZIONI_DOGANALI) == true? "X" : "")
					+ "' AND " + PARTITA_IVA_RAPPR
					+ " = '" + record.getString(PARTITA_IVA_RAPPR).trim().replace("'", "''")
					+ "' AND " + PROVINCIA
					+ " = '" + record.getString(PROVINCIA).trim().replace("'", "''")
					+ "' AND " + CODICE_ISO
					+ " = '" + record.getString(CODICE_ISO).trim().replace("'", "''")
					+ "' AND " + ESERCIZIO_CONTANTI
					+ " = " + record.getBigDecimal(ESERCIZIO_CONTANTI)
					+" AND " + CODICE_ISO_OPE_COM
					+ " = '" + record.getString(CODICE_ISO_OPE_COM).trim().replace("'", "''")
					+ "' AND " + PARTITA_IVA_OPE_COM
					+ " = '" + record.getString(PARTITA_IVA_OPE_COM).trim().replace("'", "''")
					+ '\'';
		}
		// One clause per call. Callers rebuild it for each selected record.
		return whereadd;
	}
	
	/**
	 * Reached through EventManager on detail refresh events. Reloads with the current static
	 * header.
	 */
	public void observerEvents(@Observes @Annotations.Mod347CustomersSuppliersDetailRefresh Annotations.Mod347CustomersSuppliersDetailRefreshEvent event) {
		// Runs the full reload, including passing row 0 to the operations view if it is open.
		ricarica();
	}
}
