/*
 * Shows entry records of one reclassification schema in a read-only grid, with a filter copied
 * from the view registered as "it.smi.adex.v.ReclassifiedOfReference", and lets the user act on
 * them from a popup menu and a toolbar action. Detail rows can be marked into a set shared with
 * the provider; the marks are drawn as checkboxes and feed the connect action, which stores their
 * codes in VOCECOLL of a row marked in the reference view. Other menu items remove one code from
 * such a link, or insert and delete "not mapped" rows (FLAGMAPP "S") in CRDIR00F through the three
 * private SQL helpers. After each change the grid reloads through ricarica, and link changes also
 * fire a refresh event. The view registers with EventManager when its control is built and removes
 * itself in dispose, reloading whenever the Galileo refresh event arrives.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.ReclassifiedOfGalileoProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.EnterpriseCrisisRowStatusEnum;
import it.smi.adex.enums.EnterpriseCrisisRowTypeEnum;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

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
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

/**
 * The base view supplies the grid viewer, the column builder and the reload in super.ricarica;
 * this subclass adds the menu, the toolbar action, the cell rendering and the database writes.
 */
public class ReclassifiedOfGalileoView extends AbstractExtensionView{
	public static final String ID = "it.smi.adex.v.ReclassifiedOfGalileo";
	
	private static final Logger log = Logger.getLogger(ReclassifiedOfGalileoView.class);
	
	/**
	 * Compared with the first element of the advanced filter to choose between the two
	 * single-schema header labels.
	 */
	private final String CONTO_ECONOMICO = "CE";
	/**
	 * Created here so that the provider built by the next field initializer receives it, because
	 * field initializers run in textual order; the constructor then adopts whatever set the
	 * provider returns, so view and provider work on the same marks.
	 */
	private HashSet<SimpleRecord> galileoReclSelectedElementsSet = new HashSet<SimpleRecord>();
	
	/**
	 * Fired after a link is added or removed, so that observers of the reference-reclassified
	 * refresh qualifier can reload.
	 */
	private final Event<Annotations.EnterpriseCrisisRefReclRefreshEvent> event 	
	   	= new Event<Annotations.EnterpriseCrisisRefReclRefreshEvent>(new Class<?>[] { Annotations.EnterpriseCrisisRefReclRefresh.class });
	
	 /**
	  * Column keys used with SimpleRecord.get and with the column metadata; FLSEL, VOCERICLRIF and
	  * TITOLODIRIF are not loaded from the database but filled in by this view.
	  */
	 public static final String FLSEL  	  	  = "FLSEL";
	 public static final String CODVOCE		  = "CNRCBA";
	 public static final String DESCVOCE      = "DSRCBA";
	 public static final String TIPORIGA      = "TIPORIGA";
	 public static final String STATORIGA     = "STATORIGA";
	 public static final String VOCERICLRIF   = "VOCERICLRIF";
	 public static final String TITOLODIRIF   = "TITOLODIRIF";
	 
	 /**
	  * Found by its XWT name in createPartControl, so it must be set before ricarica runs.
	  */
	 private Label header;
	 
	 private AbstractExtensionProvider provider = new ReclassifiedOfGalileoProvider(galileoReclSelectedElementsSet);

	// Collega
	private ConnectAction connectAction;
	
	
	 /**
	  * Replaces the field with the provider's set, so the marks read by the menu handlers, the
	  * connect action and updateCellAttribute are those the provider holds.
	  */
	 public ReclassifiedOfGalileoView() {
		 galileoReclSelectedElementsSet = ((ReclassifiedOfGalileoProvider)(provider)).getGalileoReclSelectedElementsSet();
	 }
	 
	 
	 
	 /**
	  * Needs the reference view to be open, because its advanced filter is read on every reload;
	  * the filter is handed to the provider before super.ricarica so that the new load uses it.
	  */
	 protected void ricarica()
	 {
		 IViewPart viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReclassifiedOfReference");
	
		 ArrayList<String> filterAdvanced = ((ReclassifiedOfReferenceView)viewReference).getfilterAdvanced();
		 setFilter(filterAdvanced);
		 super.ricarica();
		// seleziono la prima riga della griglia
		getViewViewer().getGrid().setSelection(0);
		// aggiorno label
		header.setText(SettingsUtils.getInstance().getTipoRiclassificatoCe().equals(SettingsUtils.getInstance().getTipoRiclassificatoSp()) 
							? 
					    Messages.contoeconomicostatopatrimoniale 
							: 
					  filterAdvanced.get(0).equals(CONTO_ECONOMICO) ? Messages.contoeconomico : Messages.statopatrimoniale);
		// All marks are dropped after each reload, so every connect, disconnect or not-mapped
		// operation leaves the user with no marks.
		galileoReclSelectedElementsSet.clear();
	 }

	 
	 /**
	  * The filter has to reach the provider before the base class builds the part, which is why it
	  * is read here from the reference view as in ricarica.
	  */
	 @Override
	 public void createPartControl(Composite parent)
	 {
		 IViewPart viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReclassifiedOfReference");
		 ArrayList<String> filterAdvanced = ((ReclassifiedOfReferenceView)viewReference).getfilterAdvanced();
		 setFilter(filterAdvanced);
		 super.createPartControl(parent);
		 // Registration lets EventManager call observerEvents; dispose removes it again.
		 EventManager.registerObserver(this);
		 
	
			// Looked up only after super.createPartControl has built the XWT content that
			// getContext refers to.
			this.header = (Label)XWT.findElementByName(getContext(),"schemaTypeRef");
			 // seleziono la prima riga della griglia
			getViewViewer().getGrid().setSelection(0);
			// aggiorno label
			header.setText(SettingsUtils.getInstance().getTipoRiclassificatoCe().equals(SettingsUtils.getInstance().getTipoRiclassificatoSp()) 
								? 
						    Messages.contoeconomicostatopatrimoniale 
								: 
						  filterAdvanced.get(0).equals(CONTO_ECONOMICO) ? Messages.contoeconomico : Messages.statopatrimoniale);

			
			 
			 //popup menu
			 Menu menuPopup = new Menu(getViewViewer().getControl());
		        // Export needs no selection and is never disabled; the other five items are
		        // enabled or disabled in menuShown each time the menu opens.
		        getViewViewer().getControl().setMenu(menuPopup);
		        // MenuItems
		        final MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
		        popupSel.setText(Messages.seleziona);
		        popupSel.setImage(Images.get("icons/visible.gif"));
		        final MenuItem popupDes = new MenuItem(menuPopup, SWT.NONE);
		        popupDes.setText(Messages.deseleziona);
		        popupDes.setImage(Images.get("icons/invisible.gif"));
		        final MenuItem popupDeleteLink = new MenuItem(menuPopup, SWT.NONE);
		        popupDeleteLink.setText(Messages.eliminacollegamento);
		        popupDeleteLink.setImage(Images.get("icons/cross.png"));
		        final MenuItem popupSetNotMapped = new MenuItem(menuPopup, SWT.NONE);
		        popupSetNotMapped.setText(Messages.impostanonmappare);
		        popupSetNotMapped.setImage(Images.get("icons/text_edit.png"));
		        final MenuItem popupDeleteNotMapped = new MenuItem(menuPopup, SWT.NONE);
		        popupDeleteNotMapped.setText(Messages.eliminanonmappare);
		        popupDeleteNotMapped.setImage(Images.get("icons/docerror.png"));
		        final MenuItem popupExport = new MenuItem(menuPopup, SWT.NONE);
		        popupExport.setText(Messages.esportadati);
		        popupExport.setImage(Images.get("icons/export.gif"));
		        
		        
				 // TOOLBAR
    			IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
    			tbm.add(new Separator());
    			
    			// Collega
    			connectAction = new ConnectAction();
    			// Only one ConnectAction is built per view; its run method reads the marks of both
    			// views.
    			tbm.add(connectAction);
    			
    			tbm.add(new Separator());
    			
		        
		        //LISTENER LISTENERMANAGER
		        
		        popupSel.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The handler marks every selected row that passes the check below.
						IStructuredSelection ss = (IStructuredSelection)(getViewViewer().getSelection());
						Object[] objs= ss.toArray();
						
						for (Object obj : objs) {
							SimpleRecord rec = (SimpleRecord)obj;
							// Only detail rows (DT) whose status is not NM are marked; for
							// example, a selection of a TI row and two DT rows with blank status
							// marks just the two DT rows, with no message for the rest.
							if(String.valueOf(rec.get(TIPORIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())
									&& 
							   !String.valueOf(rec.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.NM.getValue())) 
								{ rec.set(FLSEL,true); galileoReclSelectedElementsSet.add(rec); }
						}
						// Updating the same objects makes the viewer call updateCellAttribute
						// again, which redraws the checkbox from set membership.
						getViewViewer().update(objs,null);
					}
					

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
		        
		        popupDes.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						IStructuredSelection ss = (IStructuredSelection)(getViewViewer().getSelection());
						Object[] objs= ss.toArray();
						for (Object obj : objs) {
							// Removing a row that was never marked does nothing; FLSEL is left as
							// it is, because the checkbox is drawn from the set and not from
							// FLSEL.
							galileoReclSelectedElementsSet.remove(obj);
						}
						getViewViewer().update(objs,null);
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
		        
		        popupDeleteLink.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						IStructuredSelection ss = (IStructuredSelection)(getViewViewer().getSelection());
						// Only one record is handled: a selection of more than one is refused just
						// below with an error message.
						Object obj = ss.toArray()[0];
						if (ss.size() > 1) {
							MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.selezionareunsolorecord);
							return;
						}
						if (obj instanceof SimpleRecord) {
							SimpleRecord rec = (SimpleRecord)obj;
							String entryCode = String.valueOf(rec.get(CODVOCE));	
							BigDecimal rowProg = BigDecimal.ZERO;
							String connectedEntries = "";
							
							// Each map value is a comma-separated list of entry codes, keyed by
							// the PROGRIGA of a reference row; the search stops at the first key
							// whose list holds this code after trimming. A key of zero is treated
							// the same as not found.
							for (Map.Entry<BigDecimal, String> entry : EnterpriseCrisisUtils.getConnectedEntriesMap().entrySet()) {
								for (String elem : entry.getValue().split(",")) {
								if (elem.trim().equals(entryCode)) {
									rowProg = entry.getKey();
									break;
									}
								}
								if (rowProg.compareTo(BigDecimal.ZERO) != 0) {
									break;
								}							
							}
							// Example: map {7: "101, 102, 105"} and code 102 give rowProg 7 and a
							// new list "101, 105". If the code is in no list, nothing is written
							// and no message is shown.
							if (rowProg.compareTo(BigDecimal.ZERO) != 0) {
								connectedEntries = Arrays.stream(EnterpriseCrisisUtils.getConnectedEntriesMap().
									get(rowProg).split(","))
									.filter(x ->  !x.trim().equals(entryCode))
									.map(x -> x.trim())
									.collect(Collectors.joining(", "));
								
								// The new list is written first, then this grid reloads, then the
								// event lets observers of the reference refresh reload as well.
								updateRefRecl(connectedEntries, rowProg);
								ricarica();
								
								Annotations.EnterpriseCrisisRefReclRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisRefReclRefreshEvent();
							    event.fire(refreshEvent);
							}
							
						}
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
		        
		        popupSetNotMapped.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {

						// The schema type stored in the new rows is the first element of the
						// reference view's filter at the moment of the click.
						Object[] objs= ((IStructuredSelection)(getViewViewer().getSelection())).toArray();
						
						IViewPart viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReclassifiedOfReference");
						String filterAdvanced = ((ReclassifiedOfReferenceView)viewReference).getfilterAdvanced().get(0);
						
						// The operation is refused if any selected row is not a detail row, or is
						// a detail row whose status is not BLANK; it is allowed only for DT rows
						// with blank status.
						boolean isError = Arrays.stream(objs)
								.anyMatch(x -> !String.valueOf((((SimpleRecord)x).get(TIPORIGA))).equals(EnterpriseCrisisRowTypeEnum.DT.getValue()) 
										|| 
										String.valueOf((((SimpleRecord)x).get(TIPORIGA))).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())
										   && 
										!String.valueOf((((SimpleRecord)x).get(STATORIGA))).equals(EnterpriseCrisisRowStatusEnum.BLANK.getValue()));
						
						if (isError) { 
							MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.messaggiononidoneitafunzioneimpostanonmappare);
						} else {								
							boolean result = MessageDialog.openQuestion(getViewViewer().getGrid().getShell(), getTitle(), Messages.messaggioconfermaimpostanonmappare);
							if (!result) {
								return;
							}
							
							BigDecimal maxRowProg;
							try {
								// Each selected row gets the next number after the current
								// maximum: with a maximum of 40 and three rows, the inserts use
								// 41, 42 and 43.
								maxRowProg = EnterpriseCrisisUtils.retrieveMaxRowProg();
								
								for (Object obj : objs) {
									
									SimpleRecord record = (SimpleRecord)obj;
									
									maxRowProg = maxRowProg.add(BigDecimal.ONE);
									
									insRecRefRecl(record, maxRowProg, filterAdvanced);
								}
								
							} catch (SQLException x) {
								// Only a failure to read the maximum ends up here; insert failures
								// are logged inside insRecRefRecl and the loop goes on with the
								// next row.
								log.error(x.getMessage());
							}							
						}
						// The reload runs after the error dialog as well, but not when the user
						// declines the confirmation, because of the early return.
						ricarica();
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
		        
		        popupDeleteNotMapped.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						
						Object[] objs = ((IStructuredSelection)(getViewViewer().getSelection())).toArray();
						
						IViewPart viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReclassifiedOfReference");
						String filterAdvanced = ((ReclassifiedOfReferenceView)viewReference).getfilterAdvanced().get(0);
						
						// Every selected row must already have status NM; a single row with
						// another status refuses the whole selection.
						boolean isError = Arrays.stream(objs)
								.anyMatch(x -> !String.valueOf((((SimpleRecord)x).get(STATORIGA))).equals(EnterpriseCrisisRowStatusEnum.NM.getValue()));
						
						if (isError) {
							MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.messaggiononidoneitafunzioneeliminanonmappare);	
						} else { 
							boolean result = MessageDialog.openQuestion(getViewViewer().getGrid().getShell(), getTitle(), Messages.messaggioconfermaeliminanonmappare);
							if (!result) {
								return;
							}
							
							// il flag che indica la presenza che il filtro sullo schema è attivato nel view di riferimento
							boolean schemaTypeFilter = !SettingsUtils.getInstance().getTipoRiclassificatoCe().
									equals(SettingsUtils.getInstance().getTipoRiclassificatoSp());
							
							for (Object obj : objs) {
								SimpleRecord rec = (SimpleRecord)obj;
								
								// One DELETE per selected row; a failure is logged and the loop
								// goes on.
								deleteNotMapRecRefRecl(rec, filterAdvanced, schemaTypeFilter);
							}						
						}		
						ricarica();
					}
					
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
		        
		        popupExport.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The dialog exports the grid wrapped around this view's viewer.
						GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()),false);
						ed.open();
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {}
				});
		        
		        // With no selection the five row actions are disabled. With several rows they are
		        // all enabled, and each handler then checks the rows itself. With one row each
		        // item follows that row's type and status.
		        menuPopup.addMenuListener(new MenuListener() {
					
					@Override
					public void menuShown(MenuEvent e) {
						IStructuredSelection ss = (IStructuredSelection)(getViewViewer().getSelection());
						Object[] objs= ss.toArray();
						if (objs.length == 0) {
							popupSel.setEnabled(false);
							popupDes.setEnabled(false);
							popupDeleteLink.setEnabled(false);
							popupSetNotMapped.setEnabled(false);
							popupDeleteNotMapped.setEnabled(false);
						} else if (objs.length > 1) {
							popupSel.setEnabled(true);
							popupDes.setEnabled(true);
							popupDeleteLink.setEnabled(true);
							popupSetNotMapped.setEnabled(true);
							popupDeleteNotMapped.setEnabled(true);
						} else {
							// Example: a DT row with status CL enables select, deselect and delete
							// link but not the two not-mapped items; a DT row with blank status
							// enables select, deselect and set not mapped.
							SimpleRecord sr = (SimpleRecord)objs[0];
							
							if(String.valueOf(sr.get(TIPORIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue()) && 
							  (String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.CL.getValue()) ||
							   String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.BLANK.getValue()))) {
								popupSel.setEnabled(true);
								popupDes.setEnabled(true);
							} else { 
								popupSel.setEnabled(false);
								popupDes.setEnabled(false);
							}
							
							if(String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.CL.getValue())) {
								popupDeleteLink.setEnabled(true);
							} else { popupDeleteLink.setEnabled(false); }
							
							if(String.valueOf(sr.get(TIPORIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue()) &&
							   String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.BLANK.getValue())) {
								popupSetNotMapped.setEnabled(true);
							} else { popupSetNotMapped.setEnabled(false); }
							
							
							if(String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.NM.getValue())) {
								popupDeleteNotMapped.setEnabled(true);
							} else { popupDeleteNotMapped.setEnabled(false); }
						}	
					}
					
					@Override
					public void menuHidden(MenuEvent e) {}
				});	
	 }


    
	
	
	/**
	 * Columns are built in this order, which is also the order they appear in the grid.
	 */
	@Override
	protected void defineMetadata() {
		// FLSEL is editable and not loaded; its checkbox is drawn from the marked set in
		// updateCellAttribute.
		new ColumnBuilder(FLSEL).withTitle(Messages.selezione).withDataType(DataType.BOOL)
	 							 .withDefaulObjcet(Boolean.FALSE).isEditable().isNotLoadable()
	 							 .withColumnWidth(80).add();
		// CODVOCE is the column marked as identity; the handlers and SQL helpers use it as the
		// entry code.
		new ColumnBuilder(CODVOCE).withTitle(Messages.voce).withDataType(DataType.DECIMAL)
				 				  .withDefaulObjcet(BigDecimal.ZERO).isIdentity()
				 				  .withColumnWidth(50).add();
		new ColumnBuilder(DESCVOCE).withTitle(Messages.descrizionevoce).withDataType(DataType.STRING)
				 				   .withDefaulObjcet("").withColumnWidth(350).add();
		new ColumnBuilder(TIPORIGA).withTitle(Messages.tiporiga).withDataType(DataType.STRING)
				 				   .withDefaulObjcet("").withColumnWidth(100).add();
		new ColumnBuilder(STATORIGA).withTitle(Messages.statoriga).withDataType(DataType.STRING)
		                            .withDefaulObjcet("").withColumnWidth(150).add();
		// The two reference columns are not loaded; updateCellAttribute fills their text from the
		// reference info list.
		new ColumnBuilder(VOCERICLRIF).withTitle(Messages.vocericlassificatodiriferimento).withDataType(DataType.DECIMAL)
									   .withDefaulObjcet(0).isNotLoadable().withColumnWidth(200).add();
		new ColumnBuilder(TITOLODIRIF).withTitle(Messages.titolovocericlassificatodiriferimento).withDataType(DataType.STRING)
									  .withDefaulObjcet("").isNotLoadable().withColumnWidth(400).add();
	}
	
	
	
	/**
	 * Called for each cell: sets the background from the row type, then rewrites the display text
	 * of the row's type, status, reference code and reference title columns and the FLSEL
	 * checkbox.
	 */
	@Override
	public void updateCellAttribute(SimpleRecord element, int position,
			ViewerCell cell) {
		super.updateCellAttribute(element, position, cell);		
			
		// fromValue takes the string form of TIPORIGA, so that value must be present in the
		// record.
		EnterpriseCrisisRowTypeEnum lt = EnterpriseCrisisRowTypeEnum.fromValue(element.get(TIPORIGA).toString());
			
		// TI rows and TO rows get their own light backgrounds; any other type clears it, so a
		// reused cell does not keep an old colour.
		switch(lt) {
			case TI:
				cell.setBackground(Colors.get("BFCFFF"));
				break;
			case TO:
				cell.setBackground(Colors.get("DCFFE1"));
				break;
			default:
				cell.setBackground(null);		
		    	break;
		}
		 
		for (ColumnMetadata column : element.getMetadata().getColumns())
		{
			if(column.getFullFieldName()
					.equals(TIPORIGA)) 
				{ 	
					String rowType = element.get(TIPORIGA).toString();
					// Shown as value and description, for example "DT - " followed by the enum's
					// description.
					cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TIPORIGA), 
							EnterpriseCrisisRowTypeEnum.fromValue(rowType).getValue() + " - " + 
							EnterpriseCrisisRowTypeEnum.fromValue(rowType).getDescription());
				}
			if(column.getFullFieldName()
					.equals(STATORIGA)) 
				{ 
					String rowStatus = element.get(STATORIGA).toString();
					// A status whose enum value is empty is shown as an empty cell rather than as
					// " - " with a description.
					cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATORIGA),
							!EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getValue().equals("") ? 
							EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getValue() + " - " + 
							EnterpriseCrisisRowStatusEnum.fromValue(rowStatus).getDescription() : "");
				}
			 
			// The checkbox reflects membership in the marked set, so marking or unmarking from the
			// menu followed by an update is enough to redraw it.
			if(column.getFullFieldName().equals(FLSEL)) 
				((GridItem)(cell.getItem()))
					.setChecked(element.getMetadata().getMetadataIndex(FLSEL),
								galileoReclSelectedElementsSet.contains(element)
					);
			if(column.getFullFieldName().equals(VOCERICLRIF)) 
			{
				// Every reference entry linked to this code contributes one value: codes 12 and 15
				// linked to entry 101 are shown as "12, 15", and no link shows an empty cell.
				BigDecimal galileoEntryCode = new BigDecimal(String.valueOf(element.get(CODVOCE)));
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(VOCERICLRIF),
						EnterpriseCrisisUtils.getReclOfRefInfoList().stream()
						.filter(e ->  e.getGalileoReclEntryCode().compareTo(galileoEntryCode) == 0)
						.map(e -> e.getRefReclEntryCode().toString())
						.collect(Collectors.joining(", "))
				);
			}
			if(column.getFullFieldName().equals(TITOLODIRIF)) 
			{
				BigDecimal galileoEntryCode = new BigDecimal(String.valueOf(element.get(CODVOCE)));
				cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(TITOLODIRIF),
						EnterpriseCrisisUtils.getReclOfRefInfoList().stream()
						.filter(e ->  e.getGalileoReclEntryCode().compareTo(galileoEntryCode) == 0)
						.map(e -> e.getRefReclEntryTitle().toString())
						.collect(Collectors.joining(", "))
				);
			}
		}
	}
	
	
	 
	 /**
	  * Returns false for the FLSEL column on any row that is not a detail row, and for every
	  * column on a DT row with status NM; any other cell is editable.
	  */
	 @Override
	 public boolean isEditable(ColumnMetadata columnMetadata, SimpleRecord sr) {
		
		 boolean test1 = columnMetadata.getFullFieldName().equals(FLSEL);
		 // Example: a DT row with status NM gives test2 true, so none of its cells can be edited.
		 boolean test2 = String.valueOf(sr.get(TIPORIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue()) &&
				 		 String.valueOf(sr.get(STATORIGA)).equals(EnterpriseCrisisRowStatusEnum.NM.getValue()); 
			
		 // non editabile: selezione su righe non di dettaglio, oppure righe di dettaglio in stato "Non mappare"
		 if ((test1 && !String.valueOf(sr.get(TIPORIGA)).equals(EnterpriseCrisisRowTypeEnum.DT.getValue())) || 
			  test2
		 ) 
		{
			return false;
		} 
		 
		 return true;			   
	 }
 

	/**
	 * This view gives the base class no editing support for a mapping column.
	 */
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol,
			AbstractExtensionProvider abstractExtensionProvider) {
	
		return null;
	}

	@Override
	protected WithDescription getMappingDescription(String val) {
		
		return null;
	}

	/**
	 * Returns false for every call.
	 */
	@Override
	protected boolean checkData() 
	{		
		return false;
	}




	@Override
	public AbstractExtensionProvider getProvider() {				
		return provider;
	}
	
	/**
	 * Returns true for every call, so the base class treats this view as read-only.
	 */
	@Override
	protected boolean isReadOnly() {
		return true;
	}
	
	@Override
	public void dispose() {
		// Unregistering first stops refresh events from reaching a view that is being disposed.
		EventManager.removeObserver(this);
		super.dispose();
	}
	
	/**
	 * Called through EventManager after registration; the whole reload, including clearing the
	 * marks, runs on every event.
	 */
	public void observerEvents(@Observes @Annotations.EnterpriseCrisisGalileoReclRefresh Annotations.EnterpriseCrisisGalileoReclRefreshEvent event) {
		ricarica();
	}


	/**
	 * The provider must be the ReclassifiedOfGalileoProvider built in the field initializer for
	 * this cast to work.
	 */
	public void setFilter(ArrayList<String> filterAdvanced) {
		((ReclassifiedOfGalileoProvider)provider).setFilter(filterAdvanced);
	}
	
	
	/**
	 * Replaces the whole VOCECOLL list of one reference row, so callers pass the complete new
	 * list, not only the added or removed codes.
	 */
	private void updateRefRecl(String connectedEntries, BigDecimal rowProgRefRicl) 
	{		
		int idx = 0;
		String sql = new StringBuilder()
				.append("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CRDIR00F"))
				.append(" SET VOCECOLL = ? WHERE PROGRIGA = ?")
				.toString();
		// The join of codes is stored in VOCECOLL of the reference row. Failures are logged and
		// shown to the user, and callers reload and fire the refresh event anyway.
		try (PreparedStatement stmt = StatementFactory.newPreparedStatement(sql))
		{
			// The increments bind the two placeholders in the order they appear in the SQL: first
			// VOCECOLL, then PROGRIGA.
			++idx; stmt.setString(idx, connectedEntries);
			++idx; stmt.setBigDecimal(idx, rowProgRefRicl);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.error(new StringBuilder()
					.append("Errore nel collegamento o rimozione delle voci del riclassificato di Galileo alla voce del riclassificato di riferimento ")
				    .append(e)
				    .append(", causato da ")
				    .append(sql)
				    .toString());
			MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * Writes one "not mapped" row: FLAGMAPP "S", TPSCHEMA from the first filter element, and the
	 * code, description and row type copied from the record.
	 */
	private void insRecRefRecl(SimpleRecord rec, BigDecimal rowProg, String filterAdvanced) 
	{		
		int idx = 0;
		String sql = new StringBuilder()
				.append("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CRDIR00F"))
				.append("(PROGRIGA, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, FLAGMAPP)")
				.append(" VALUES(?, ?, ?, ?, ?, ?)")
				.toString();
		try (PreparedStatement stmt = StatementFactory.newPreparedStatement(sql))
		{
			++idx; stmt.setBigDecimal(idx, rowProg);
			++idx; stmt.setString(idx, filterAdvanced);
			// CODVOCE is defined as a DECIMAL column, and the value is cast to BigDecimal here.
			++idx; stmt.setBigDecimal(idx, (BigDecimal)rec.get(CODVOCE));
			++idx; stmt.setString(idx, String.valueOf(rec.get(DESCVOCE)));
			++idx; stmt.setString(idx, String.valueOf(rec.get(TIPORIGA)));
			++idx; stmt.setString(idx, "S");
			
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			// The failure is only logged and no dialog is shown, so a failed row in the caller's
			// loop does not stop the others.
			log.error(new StringBuilder()
					.append("Errore in inserimento record con flag non mappare nel riclassificato di riferimento per la voce ")
				    .append(rec.get(CODVOCE))
				    .append(": ")
					.append(e)
				    .append(", causato da ")
				    .append(sql)
				    .toString());
		}
	}
	
	
	/**
	 * Deletes every "not mapped" row with the record's code; with schemaTypeFilter set, only the
	 * rows of the current schema type are deleted.
	 */
	private void deleteNotMapRecRefRecl(SimpleRecord rec, String filterAdvanced, boolean schemaTypeFilter)
	{
		int idx = 0;
		// The optional clause adds a third placeholder: with the filter active the statement binds
		// code, "S" and schema type; without it, only the first two.
		String schemaTypeAdd = schemaTypeFilter ? " AND TPSCHEMA = ?" : "";
		String sql = new StringBuilder()
				.append("DELETE FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CRDIR00F"))
				.append(" WHERE CODVOCE = ? AND FLAGMAPP = ?")
				.append(schemaTypeAdd)
				.toString();
		try (PreparedStatement stmt = StatementFactory.newPreparedStatement(sql))
		{
			++idx; stmt.setBigDecimal(idx, (BigDecimal)rec.get(CODVOCE));
			++idx; stmt.setString(idx, "S");
			if (schemaTypeFilter) {
				++idx; stmt.setString(idx, filterAdvanced);
			}
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.error(new StringBuilder()
					.append("Errore in cancellazione record con flag non mappare nel riclassificato di riferimento per la voce ")
				    .append(rec.get(CODVOCE))
				    .append(": ")
					.append(e)
				    .append(", causato da ")
				    .append(sql)
				    .toString());
		}
	}
	
	/**
	 * Toolbar action that links the marked entries of this view to the row marked in the reference
	 * view.
	 */
	class ConnectAction extends Action {
		
		public ConnectAction() {
			setId("connect");
			setImageDescriptor(Images.getDescriptor("icons/arrow_join.png"));
			setToolTipText(Messages.collega);
		}
		
		
		@Override
		public void run() {
			
			IViewPart viewReference = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReclassifiedOfReference");
			// The set stays null when the reference view is not open; the short-circuit test below
			// checks the view before it reads the set.
			HashSet<SimpleRecord> refReclSelectedElementsSet = viewReference != null ? ((ReclassifiedOfReferenceView)viewReference).getRefReclSelectedElementsSet() : null;
			
			if (viewReference == null || galileoReclSelectedElementsSet.isEmpty() || refReclSelectedElementsSet.isEmpty()) {
				// Linking needs the reference view open and marks in both views.
				UIUtils.getConfirmQuestionMessage(getTitle(), Messages.selunasolavocedelricldirifealmenounadelricldigalileo);
			} else {
			
				// Any marked row with status CL refuses the whole link, so a code is never added
				// to a second reference row.
				boolean error = galileoReclSelectedElementsSet.stream()
						.anyMatch(e -> e.get(STATORIGA).toString().equals(EnterpriseCrisisRowStatusEnum.CL.getValue()));  	
				
				if (error) { 
					MessageDialog.openError(getViewViewer().getGrid().getShell(), getTitle(), Messages.messaggiononidoneitafunzionecollega);
				} else {
					// The marked codes joined with ", ", for example "102, 105"; a HashSet has no
					// defined order, so the order can vary.
					String connectedEntries = galileoReclSelectedElementsSet.stream()
				 			.map(e -> e.get(CODVOCE).toString())
				 			.collect(Collectors.joining(", "));
					
					// The PROGRIGA values of the marked reference rows are joined and parsed into
					// one number; one marked row with PROGRIGA 7 gives 7.
					BigDecimal rowProgRefRicl = new BigDecimal(refReclSelectedElementsSet.stream()
				 			.map(e -> e.get("CRDIR00F.PROGRIGA").toString())
				 			.collect(Collectors.joining(", "))
					);
						
					if (EnterpriseCrisisUtils.getConnectedEntriesMap().containsKey(rowProgRefRicl)) {
						String connectedEntriesPres = EnterpriseCrisisUtils.getConnectedEntriesMap().get(rowProgRefRicl);
						// An existing list comes first: stored "101" plus new "102, 105" gives
						// "101, 102, 105".
						connectedEntries = new StringBuilder(String.valueOf(connectedEntriesPres)).append(", ").append(connectedEntries).toString();      
					}
						
					updateRefRecl(connectedEntries, rowProgRefRicl);	 			
				}
				
				// The reload and the event also follow the error branch, in which nothing was
				// written; either way the reload clears the marks.
				ricarica();
				
				Annotations.EnterpriseCrisisRefReclRefreshEvent refreshEvent = new Annotations.EnterpriseCrisisRefReclRefreshEvent();
			    event.fire(refreshEvent);
			}
			
		}
	}

}
