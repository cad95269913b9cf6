/*
 * Shows a read-only grid of operation rows for one customer or supplier record under a Mod347
 * declaration header, and lets the user suspend, restore, edit, add or export those rows.
 * setValLoadData must first store the header record, the customer/supplier detail record and a
 * confirmation flag in static fields. createPartControl and ricarica pass the two records to
 * Mod347OperationsDetailProvider as its filter before loading, and both rebuild the text header
 * above the grid from the detail record. After any change made through the popup menu or the
 * new-row dialog, the view reloads itself and then fires two events so the customer/supplier
 * detail grid and the declarations list reload too. The view also reloads when it receives a
 * Mod347OperationsDetailRefresh event, for which it is registered as an observer from
 * createPartControl until dispose.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.mod347.Mod347OperationsDetailProvider;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347ErrorMsgType;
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
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

/**
 * The header record, the detail record and the confirmation flag are static, so every instance of
 * this view works on whatever setValLoadData stored last, not on values of its own.
 */
public class Mod347OperationsDetailView extends AbstractExtensionView {
	public static final String ID = "it.smi.adex.v.Mod347OperationsDetail";
	private static final Logger log = Logger.getLogger(Mod347OperationsDetailView.class);
	
	/**
	 * Created in createPartControl and returned by getProvider, so it is null until the part
	 * control exists.
	 */
	private AbstractExtensionProvider provider;
	/**
	 * Fires Mod347CustomersSuppliersDetailRefreshEvent with the
	 * Mod347CustomersSuppliersDetailRefresh qualifier, so the parent customer/supplier grid
	 * reloads after a change here.
	 */
	private final Event<Annotations.Mod347CustomersSuppliersDetailRefreshEvent> event =
            new Event(new Class[] {
                Annotations.Mod347CustomersSuppliersDetailRefresh.class});
	/**
	 * Fires Mod347DeclarationsListRefreshEvent with its own qualifier, so the declarations list
	 * reloads after a change here.
	 */
	private final Event<Annotations.Mod347DeclarationsListRefreshEvent> eventDeclarationsList =
            new Event(new Class[] {
                Annotations.Mod347DeclarationsListRefresh.class});
	
	/**
	 * Assigned in createPartControl; setCheckSuspend dereferences it, so it can only be called
	 * once the toolbar has been built.
	 */
	private Action suspendedDisplayAction;
	private Action newAction;
	
	/**
	 * Column keys, used both to declare the grid columns in defineMetadata and to read values from
	 * each row's SimpleRecord; STATO, ANOMALIA and DESC_TIPO_OPERAZIONE are the only keys without
	 * the CG347D0F. prefix.
	 */
	public final static String STATO 							= "STATO";
	public final static String ANOMALIA 						= "ANOMALIA";
	public final static String INVIO_SEPARATO 					= "CG347D0F.INVSEP";
	public final static String TIPO_OPERAZIONE 					= "CG347D0F.TPOPE";
	public final static String DESC_TIPO_OPERAZIONE 			= "DESC_TIPO_OPERAZIONE";
	public final static String IMPORTO_OPERAZIONE 				= "CG347D0F.IMPOPANN";
	public final static String OPERAZIONE_SICURA				= "CG347D0F.OPESIC";
	public final static String AFFITTO_LOCALI_COMMERCIALI 		= "CG347D0F.AFFLOCCOM";
	public final static String VENDITA_IMMOBILI 				= "CG347D0F.VENDIMM";
	public final static String CONTANTI 						= "CG347D0F.CONTANTI";
	public final static String IVA_CASSA 						= "CG347D0F.IVACASSA";
	public final static String INVERSIONE_SOGGETTO_PASSIVO 		= "CG347D0F.INVSOGPAS";
	public final static String OPERAZIONI_DOGANALI 				= "CG347D0F.OPDOG";
	public final static String IMP_TRASMISSIONE_IMMOBILI 		= "CG347D0F.IMPTSMIMM";
	public final static String IMPORTO_OP_1_TRI 				= "CG347D0F.IMPOP1TRM";
	public final static String IMPORTO_TRA_IMM_1_TRI 			= "CG347D0F.IMPIM1TRM";
	public final static String IMPORTO_OP_2_TRI 				= "CG347D0F.IMPOP2TRM";
	public final static String IMPORTO_TRA_IMM_2_TRI	 		= "CG347D0F.IMPIM2TRM";
	public final static String IMPORTO_OP_3_TRI 				= "CG347D0F.IMPOP3TRM";
	public final static String IMPORTO_TRA_IMM_3_TRI 			= "CG347D0F.IMPIM3TRM";
	public final static String IMPORTO_OP_4_TRI 				= "CG347D0F.IMPOP4TRM";
	public final static String IMPORTO_TRA_IMM_4_TRI 			= "CG347D0F.IMPIM4TRM";
	public final static String IMPORTO_CONTANTI 				= "CG347D0F.IMPCONT";
	public final static String IMPORTO_OP_IVA_PER_CASSA 		= "CG347D0F.IMPIVCASS";
	public final static String DATA_REGISTRAZIONE 				= "CG347D0F.DTRG";
	public final static String REGISTRO_IVA 					= "CG347D0F.TPGI";
	public final static String NUMERO_OPERAZIONE 				= "CG347D0F.NONP";
	public final static String MANU_SOSP 	 					= "CG347D0F.MANUSOSP";
	public final static String PARTITA_IVA 	 					= "CG347D0F.NIFDICH";
	public final static String DENOMINAZIONE 	 				= "CG347D0F.DENOM";
	public final static String PARTITA_IVA_RAPPR 				= "CG347D0F.NIFRAPLEG";
	public final static String PROVINCIA 						= "CG347D0F.CODPROV";
	public final static String CODICE_ISO 						= "CG347D0F.CODISO";
	public final static String ESERCIZIO_CONTANTI				= "CG347D0F.ESCONT";
	public final static String CODICE_ISO_OPE_COM 	 			= "CG347D0F.CODOPCOM";
	public final static String PARTITA_IVA_OPE_COM	 			= "CG347D0F.NIFOPCOM";
	public final static String ERRORI			 				= "CG347D0F.ERRORI";
	public final static String PROGID			 				= "CG347D0F.PROGID";
	
	/**
	 * Status icons built once when the class loads and shared by every instance;
	 * updateCellAttribute puts them in the STATO column.
	 */
	private static final Image USER_IMAGE 						= Images.getDescriptor("icons/user.gif").createImage();
	private static final Image ANOMALY_IMAGE 					= Images.getDescriptor("icons/anomaly.gif").createImage();
	private static final Image SUSPEND_IMAGE 					= Images.getDescriptor("icons/sospendi.gif").createImage();
	
	private Text header;
	/**
	 * Read by ricarica, createPartControl, setHeaderText and the popup and dialog handlers;
	 * recCustSupplDetail must be non-null before the view is created, because setHeaderText calls
	 * getString on it.
	 */
	private static SimpleRecord recHeader;
	private static SimpleRecord recCustSupplDetail;
	private static boolean isRecOfConfirmPresent;
	
	/**
	 * Must run before the view is created or reloaded, because the provider filter and the header
	 * text are taken from these values at that time.
	 */
	public static void setValLoadData(SimpleRecord recH, SimpleRecord rec, boolean isRecPresent) {
		recHeader = recH;
		recCustSupplDetail = rec;
		isRecOfConfirmPresent = isRecPresent;
	}
	
    @Override
	protected void ricarica() {
    	//Sovrascrivo metodo ricarica per settare i filtri di ricerca e i dati
    	Mod347OperationsDetailProvider.setFilter(recHeader, recCustSupplDetail);
    	super.ricarica();
    	
    	//Testata griglia, mi serve settarla al volo durante il ricarica()
		setHeaderText();
    	
		// Selects the first row after every reload so the popup handlers find a selection to work
		// on.
		this.getViewViewer().getGrid().setSelection(0);
	}
	
	@Override
	public void createPartControl(Composite parent) {
		// The filter is set before super.createPartControl so any data load the base class
		// performs uses the current header and detail records.
		Mod347OperationsDetailProvider.setFilter(recHeader, recCustSupplDetail);
		provider = new Mod347OperationsDetailProvider();
		super.createPartControl(parent);
		// Registration lets observerEvents receive refresh events; dispose removes it so a closed
		// view is not reloaded.
		EventManager.registerObserver(this);
		
		this.getViewViewer().getGrid().setSelection(0);
		
		//Testata griglia
		header = (Text) XWT.findElementByName(getContext(), "header");
		header.setEditable(false);
		setHeaderText();
		//###########################################################################
		//	Popup menu
		//###########################################################################
		Menu menuPopup = new Menu(this.getViewViewer().getControl());
		this.getViewViewer().getControl().setMenu(menuPopup);
		final MenuItem popupSuspend = new MenuItem(menuPopup, SWT.NONE);
		popupSuspend.setText(Messages.sospendi);
		//icona popup sospendi
		popupSuspend.setImage(SUSPEND_IMAGE);
		final MenuItem popupRestore = new MenuItem(menuPopup, SWT.NONE);
		popupRestore.setText(Messages.ripristina);
		//icona popup ripristina
		popupRestore.setImage(Images.get(Images.RIPRISTINA));
		final MenuItem popupDataModify = new MenuItem(menuPopup, SWT.NONE);
		popupDataModify.setText(Messages.modificadati347);
		//icona popup modifica dati
		popupDataModify.setImage(Images.get(Images.EDIT));
		MenuItem popupExportData = new MenuItem(menuPopup, SWT.NONE);
		popupExportData.setText(Messages.esportadati);
		//icona popup esporta dati
		popupExportData.setImage(Images.get(Images.EXPORT));
		//###########################################################################
		//	ToolBar della view
		//###########################################################################
		final IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		// The toolbar gets the new-row action and the suspended-rows check box, each set off by a
		// separator.
		tbm.add(new Separator());
		newAction = new NewAction();
		tbm.add(newAction);
		
		tbm.add(new Separator());
		suspendedDisplayAction = new SuspendedDisplayAction();
		tbm.add(suspendedDisplayAction);
		
		tbm.add(new Separator());
		// Suspends each selected row: for every SimpleRecord in the selection a WHERE clause is
		// built from the row's PROGID and the header's PROGID, and Mod347Utils.modifyStatusRecord
		// is called with the row's current MANU_SOSP flag and the flags true, false, false.
		popupSuspend.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				SimpleRecord record;
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				String whereAdd = "";
				Object[] objs = ss.toArray();
				for (Object object : objs) {
					if(object instanceof SimpleRecord){
						record = (SimpleRecord)object;
						
						// Example: a row with PROGID 12 under a header whose CG347T0F.PROGID is 5
						// gives " where PROGID = 12 and PROGTST = 5"; the clause is rebuilt for
						// each row, never appended to.
						whereAdd = new StringBuilder(" where PROGID = ").append(record.getBigDecimal(Mod347OperationsDetailView.PROGID)).append(
								" and PROGTST = ").append(recHeader.getBigDecimal("CG347T0F.PROGID")).toString();
						// A failure on one row is only logged, and the loop goes on with the
						// remaining selected rows.
						try {
							Mod347Utils.modifyStatusRecord(record.getString(Mod347OperationsDetailView.MANU_SOSP),
									whereAdd, true, false, false);
						} catch (SQLException e) {
							log.error("Errore in esecuzione funzione di sospensione "+e.getMessage());
						}
					}
				}
				
				//aggiorno il flag manutentato della testata se necessario
				try {
					Mod347Utils.updateHeaderFile(recHeader);
				} catch (SQLException e) {
					log.error("Errore in sospendi, "+e.getMessage());					
				}
									
				//Ricarico i dati di questa griglia
				ricarica();
				//Ricarico la griglia padre				
				Annotations.Mod347CustomersSuppliersDetailRefreshEvent refreshEvent = 
						new Annotations.Mod347CustomersSuppliersDetailRefreshEvent();
				event.fire(refreshEvent);
									
				// Lancio evento per aggiornare Il dettaglio Dichiarazioni
				Annotations.Mod347DeclarationsListRefreshEvent refreshDeclListEvent = 
						new Annotations.Mod347DeclarationsListRefreshEvent();
				eventDeclarationsList.fire(refreshDeclListEvent);				
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Restores each selected row the same way as the suspend handler, with the same WHERE
		// clause, but calls modifyStatusRecord with the flags false, false, true.
		popupRestore.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				SimpleRecord record;
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				String whereAdd = "";
				Object[] objs = ss.toArray();
				for (Object object : objs) {
					if(object instanceof SimpleRecord){
						record = (SimpleRecord)object;					
						
						whereAdd = new StringBuilder(" where PROGID = ").append(record.getBigDecimal(Mod347OperationsDetailView.PROGID)).append(
								" and PROGTST = ").append(recHeader.getBigDecimal("CG347T0F.PROGID")).toString();
						// As with suspend, a failure on one row is logged and the remaining rows
						// are still processed.
						try {
							Mod347Utils.modifyStatusRecord(record.getString(Mod347OperationsDetailView.MANU_SOSP),
									whereAdd, false, false, true);
						} catch (SQLException e) {
							log.error("Errore in esecuzione funzione di ripristino "+e.getMessage());
						}
					}
				}
								
				//aggiorno il flag manutentato della testata se necessario
				try {
					// Updates the header record once after all selected rows are handled.
					Mod347Utils.updateHeaderFile(recHeader);
				} catch (SQLException e) {
					log.error("Errore in sospendi, "+e.getMessage());					
				}
									
				//Ricarico i dati di questa griglia
				ricarica();
				
				//Ricarico la griglia padre				
				Annotations.Mod347CustomersSuppliersDetailRefreshEvent refreshEvent = 
						new Annotations.Mod347CustomersSuppliersDetailRefreshEvent();
				event.fire(refreshEvent);		
									
				// Lancio evento per aggiornare Il dettaglio Dichiarazioni
				Annotations.Mod347DeclarationsListRefreshEvent refreshDeclListEvent = 
						new Annotations.Mod347DeclarationsListRefreshEvent();
				eventDeclarationsList.fire(refreshDeclListEvent);
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});		
		
		popupDataModify.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				Object obj;
				SimpleRecord record;
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				// Only the first selected element is edited; menuShown enables this item only when
				// exactly one row is selected.
				obj = ss.toArray()[0];
				if (obj instanceof SimpleRecord) {
					record = (SimpleRecord) obj;
					// The dialog gets the header Text, both stored records and the selected row;
					// the new-row action opens the same dialog with a null row instead.
					Mod347OperationsDetailModifyDialog modifyDialog = 
							new Mod347OperationsDetailModifyDialog(getViewViewer().getGrid().getShell(), 
									header, recHeader, recCustSupplDetail, record);
					int ok = modifyDialog.open();
					// Only an OK result reloads this grid and refreshes the parent grid and the
					// declarations list; on cancel nothing is reloaded.
					if (ok == Window.OK) {
						ricarica();
						//Ricarico la griglia padre
						Annotations.Mod347CustomersSuppliersDetailRefreshEvent refreshEvent = 
								new Annotations.Mod347CustomersSuppliersDetailRefreshEvent();
						event.fire(refreshEvent);
						
						// Lancio evento per aggiornare Il dettaglio Dichiarazioni
						Annotations.Mod347DeclarationsListRefreshEvent refreshDeclListEvent = 
								new Annotations.Mod347DeclarationsListRefreshEvent();
						eventDeclarationsList.fire(refreshDeclListEvent);
					}
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		popupExportData.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				//Dialog di esportazione
				GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()), false);
				ed.open();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		//###########################################################################
		//	Gestione menu popup
		//###########################################################################
		menuPopup.addMenuListener(new MenuListener() {
			
			@Override
			public void menuShown(MenuEvent menuEvent) {
				//Disabilito o abilito i menu popup rispetto alla profilatura
				IStructuredSelection ss = (IStructuredSelection) getViewViewer().getSelection();
				Object[] objs = ss.toArray();
				// When the view is not enabled for the stored confirmation flag, the suspend,
				// restore and edit items are all disabled, whatever is selected; export is never
				// disabled here.
				if(Mod347Utils.isViewEnabled(isRecOfConfirmPresent)){
					if(objs.length != 0){
						
						//abilito il tasto di modifica solo se è selezionato 1 solo elem altrimenti lo disabilito
						if(objs.length == 1){
							popupDataModify.setEnabled(true);
						}else{
							popupDataModify.setEnabled(false);
						}
						
						// Suspend and restore are chosen by the first selected row only; example:
						// two rows selected with the first suspended gives edit off, suspend off
						// and restore on, whatever the second row's state.
						SimpleRecord record = (SimpleRecord) objs[0];
						// A MANU_SOSP flag of Sospeso or ManutenzionatoSospeso offers restore;
						// every other value offers suspend.
						switch (TipoManutenzione.fromString(record.getString(Mod347OperationsDetailView.MANU_SOSP))) {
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
					}else{
						//disabilito opzioni se non è stta effettuata alcuna selezione
						popupSuspend.setEnabled(false);
						popupRestore.setEnabled(false);
						popupDataModify.setEnabled(false);
					}
				}else{
					//disabilito opzioni modifica per profilatura
					popupSuspend.setEnabled(false);
					popupRestore.setEnabled(false);
					popupDataModify.setEnabled(false);
				}
				
			}
			
			@Override
			public void menuHidden(MenuEvent e) {
				//evento Hidden non gestito
			}
		});
		
	}

	@Override
	protected void defineMetadata() {
		// Columns appear in the order they are added; STATO is marked not loadable and holds no
		// data of its own, because updateCellAttribute fills it with an icon and a tooltip.
		new ColumnBuilder(STATO).withTitle(Messages.stato).withDataType(DataType.STRING).withDefaulObjcet("").isNotLoadable().withColumnWidth(50).add();
		new ColumnBuilder(ANOMALIA).withTitle(Messages.anomalia).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(100).add();
		new ColumnBuilder(INVIO_SEPARATO).withTitle(Messages.invioseparato347).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(130).add();
		new ColumnBuilder(TIPO_OPERAZIONE).withTitle(Messages.tipooperazione347).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(150).add();
		new ColumnBuilder(DESC_TIPO_OPERAZIONE).withTitle(Messages.descrizionetipooperazione347).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(250).add();
		// The amount columns are declared as DECIMAL with setAmount and default to
		// BigDecimal.ZERO; the flag columns are BOOL and default to false.
		new ColumnBuilder(IMPORTO_OPERAZIONE).withTitle(Messages.importototaleoperazioni347).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(IMP_TRASMISSIONE_IMMOBILI).withTitle(Messages.importopercepitopertrasmissionidiimmobili347).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(OPERAZIONE_SICURA).withTitle(Messages.operazionesicura347).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(150).add();
		new ColumnBuilder(AFFITTO_LOCALI_COMMERCIALI).withTitle(Messages.affittolocalicommerciali347).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(150).add();
		new ColumnBuilder(VENDITA_IMMOBILI).withTitle(Messages.venditaimmobili347).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(150).add();
		new ColumnBuilder(ESERCIZIO_CONTANTI).withTitle(Messages.eserciziocontanti347).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(130).add();
		new ColumnBuilder(IMPORTO_CONTANTI).withTitle(Messages.importopercepitoincontanti347).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(IVA_CASSA).withTitle(Messages.operazioniivapercassa347).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(150).add();
		new ColumnBuilder(IMPORTO_OP_IVA_PER_CASSA).withTitle(Messages.importoperazioniivapercassa347).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(INVERSIONE_SOGGETTO_PASSIVO).withTitle(Messages.operazioniconinversionedelsoggettopassivo347).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(150).add();
		new ColumnBuilder(OPERAZIONI_DOGANALI).withTitle(Messages.operazionidoganali347).withDataType(DataType.BOOL).withDefaulObjcet(false).withColumnWidth(150).add();
		// The quarterly columns join two messages with a carriage return to build the title, one
		// pair of columns per quarter.
		new ColumnBuilder(IMPORTO_OP_1_TRI).withTitle(Messages.importooperazione347+"\r"+Messages.primotrimestre).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(IMPORTO_TRA_IMM_1_TRI).withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.primotrimestre).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(IMPORTO_OP_2_TRI).withTitle(Messages.importooperazione347+"\r"+Messages.secondotrimestre).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(IMPORTO_TRA_IMM_2_TRI).withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.secondotrimestre).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(IMPORTO_OP_3_TRI).withTitle(Messages.importooperazione347+"\r"+Messages.terzotrimestre).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(IMPORTO_TRA_IMM_3_TRI).withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.terzotrimestre).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(IMPORTO_OP_4_TRI).withTitle(Messages.importooperazione347+"\r"+Messages.quartotrimestre).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		new ColumnBuilder(IMPORTO_TRA_IMM_4_TRI).withTitle(Messages.importopercepitopertrasmissionidiimmobili347+"\r"+Messages.quartotrimestre).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(200).setAmount().add();
		// The registration date is the only column whose default is null rather than an empty or
		// zero value.
		new ColumnBuilder(DATA_REGISTRAZIONE).withTitle(Messages.dataregistrazione).withDataType(DataType.DATE).withDefaulObjcet(null).withColumnWidth(120).add();
		new ColumnBuilder(REGISTRO_IVA).withTitle(Messages.giornaleiva).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(120).add();
		new ColumnBuilder(NUMERO_OPERAZIONE).withTitle(Messages.numerooperazione).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(120).add();
		//Campi di lavoro
		new ColumnBuilder(MANU_SOSP).withTitle(Messages.stato).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
		new ColumnBuilder(PARTITA_IVA).withTitle(Messages.partitaiva).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(120).isWorkfield().add();
		new ColumnBuilder(DENOMINAZIONE).withTitle(Messages.denominazione347).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(200).isWorkfield().add();
		new ColumnBuilder(PARTITA_IVA_RAPPR).withTitle(Messages.partitaiva+"\r"+Messages.rappresentantelegale347).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(180).isWorkfield().add();
		new ColumnBuilder(PROVINCIA).withTitle(Messages.provincia347).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(80).isWorkfield().add();
		new ColumnBuilder(CODICE_ISO).withTitle(Messages.codiceiso).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
		new ColumnBuilder(CODICE_ISO_OPE_COM).withTitle(Messages.codiceiso+"\r"+Messages.operatorecomunitario347).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(100).isWorkfield().add();
		new ColumnBuilder(PARTITA_IVA_OPE_COM).withTitle(Messages.partitaiva+"\r"+Messages.operatorecomunitario347).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(200).isWorkfield().add();
		new ColumnBuilder(ERRORI).withTitle(Messages.errori).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(150).isWorkfield().add();
		// PROGID is the identity column; suspend and restore use it to build the WHERE clause of
		// each selected row.
		new ColumnBuilder(PROGID).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(130).isWorkfield().isIdentity().add();
	}

	@Override
	public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);
		boolean anomaly = (Boolean) element.get(Mod347OperationsDetailView.ANOMALIA);
		// The flag is trimmed before it is compared with the TipoManutenzione flags, so padding in
		// the stored value does not change the match.
		String status = element.getString(Mod347OperationsDetailView.MANU_SOSP).trim();		
		if(status.equals(TipoManutenzione.Sospeso.getFlag()) || status.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())){
			cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(STATO), SUSPEND_IMAGE);
			((GridItem)cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO), Messages.rigasospesachenonverrainclusanellinvio);
		}else if(anomaly){
			cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(STATO), ANOMALY_IMAGE);
			((GridItem)cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO),  Mod347ErrorMsgType.getConcatErrorsTooltip(element.getString(Mod347OperationsDetailView.ERRORI).trim()));
		}else if(status.equals(TipoManutenzione.Manutenzionato.getFlag())){
			cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(STATO), USER_IMAGE);
			((GridItem)cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO),  Messages.rigamodificatadopolestrazione);
		}else{
			// Clearing the icon and tooltip keeps a row whose state changed since the last update
			// from showing its old status.
			cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(STATO), null);
			((GridItem)cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO), "");
		}					
	}
	
	@Override
	public AbstractExtensionProvider getProvider() {return this.provider;}

	@Override
	protected boolean isReadOnly() {return true;}

	@Override
	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}

	@Override
	protected boolean checkData() {return false;}

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		return null;
	}
	
	class NewAction extends Action {
		public NewAction() {
			setId("new");
			setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
			setToolTipText(Messages.nuovo);
		}

		/**
		 * Opens the edit dialog with a null row to create a new one; on OK it reloads and fires
		 * the same two refresh events as the popup handlers.
		 */
		public void run() {
			Mod347OperationsDetailModifyDialog newDialog = 
					new Mod347OperationsDetailModifyDialog(getViewViewer().getGrid().getShell(), header, 
							recHeader, recCustSupplDetail, null);
			int ok = newDialog.open();
			if (ok == Window.OK) {
				ricarica();
				//Ricarico la griglia padre
				Annotations.Mod347CustomersSuppliersDetailRefreshEvent refreshEvent = 
						new Annotations.Mod347CustomersSuppliersDetailRefreshEvent();
				event.fire(refreshEvent);
				
				// Lancio evento per aggiornare Il dettaglio Dichiarazioni
				Annotations.Mod347DeclarationsListRefreshEvent refreshDeclListEvent = 
						new Annotations.Mod347DeclarationsListRefreshEvent();
				eventDeclarationsList.fire(refreshDeclListEvent);
			}
		}

		@Override
		public boolean isEnabled() {
			return Mod347Utils.isViewEnabled(isRecOfConfirmPresent);
		}
	}
	
	/**
	 * Check-box toolbar action that switches the provider between showing and hiding suspended
	 * rows.
	 */
	class SuspendedDisplayAction extends Action {
		public SuspendedDisplayAction() {
			super(Messages.visualizzasospesi, AS_CHECK_BOX);			
			setId("suspendedDisplay");
			setImageDescriptor(Images.getDescriptor("icons/show_suspended.gif"));
			setToolTipText(Messages.visualizzasospesi);			
		}

		public void run() {
			((Mod347OperationsDetailProvider) getProvider()).setFilterSuspended(isChecked());
			ricarica();
		}

		@Override
		public boolean isEnabled() {
			// Always enabled, since showing or hiding suspended rows changes no data.
			return true;
		}
	}
	
	/**
	 * Only changes the check box state: run is not called, so the provider filter and the grid
	 * stay as they are until something calls run or reloads.
	 */
	public void setCheckSuspend(boolean check) {
		suspendedDisplayAction.setChecked(check);
	}
	
/**
 * Builds the header from unqualified fields of recCustSupplDetail: NIFDICH if not blank, else
 * NIFOPCOM, else DENOM alone; example: NIFDICH "X1" and DENOM "Y" give the VAT-number and declared
 * messages followed by "X1 - Y", and with DENOM blank the " - Y" part is left out.
 */
private void setHeaderText() {
		String headerText = "";
		if (!recCustSupplDetail.getString("NIFDICH").trim().equals("")) {			
			headerText = Messages.partitaiva+" "+Messages.dichiarato347+" "+recCustSupplDetail.getString("NIFDICH").trim()+
					(!recCustSupplDetail.getString("DENOM").trim().equals("") ? " - "+recCustSupplDetail.getString("DENOM").trim() : "");			
		} else if (!recCustSupplDetail.getString("NIFOPCOM").trim().equals("")) {			
			headerText = Messages.partitaiva+" "+Messages.operatorecomunitario347+" "+recCustSupplDetail.getString("NIFOPCOM").trim()+
					(!recCustSupplDetail.getString("DENOM").trim().equals("") ? " - "+recCustSupplDetail.getString("DENOM").trim() : "");			
		} else {			
			headerText = (!recCustSupplDetail.getString("DENOM").trim().equals("") ? recCustSupplDetail.getString("DENOM").trim() : "");			
		}
		// All three branches trim the field values, and if NIFDICH, NIFOPCOM and DENOM are all
		// blank the header is set to an empty string.
		header.setText(headerText);
	}
	
	// Metodo per ascoltare l'evento Mod347OperationsDetailRefreshEvent in modo da rieseguire la
	// query per la ricerca dei dati per la griglia e la messa in errore
	public void observerEvents(
			@Observes @Annotations.Mod347OperationsDetailRefresh Annotations.Mod347OperationsDetailRefreshEvent event) {
		// The reload resets the provider filter from the static records and selects the first row
		// again, just like any other call to ricarica.
		ricarica();
	}
	
}
