/*
 * Shows the enterprise-crisis analyses in a grid and keeps the checklist view following the
 * selected analysis. On load and on each grid selection, the PROGRIGA of the first selected row is
 * passed to EnterpriseCrisisChecklistView.setFilter, and a checklist refresh event is then fired.
 * createPartControl builds the popup menu (delete, reopen, export), the toolbar actions and the
 * grid listener, and registers the view with EventManager so an analysis-list refresh event
 * reloads it; dispose unregisters it. When EnterpriseCrisisUtils.isFunctionDisabled is true, the
 * view shows a notice, the name column is not editable, and new, delete and reopen are disabled.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.EnterpriseCrisiAnalysisListProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.utils.enterprisecrisis.ReclassifiedUpdate;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashSet;

import javax.event.Event;
import javax.event.Observes;

import org.apache.log4j.Logger;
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
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class EnterpriseCrisisAnalysisListView extends AbstractExtensionView {

    public static final String ID="it.smi.adex.v.EnterpriseCrisisAnalysisList";
    private static final Logger log = Logger.getLogger(EnterpriseCrisisAnalysisListView.class);
    /**
     * Event used to ask the checklist view to refresh; the instance initializer builds it with the
     * EnterpriseCrisisCheckListRefresh qualifier, and it is fired after every filter change made
     * by ricarica and the grid selection listener.
     */
    private final Event<Annotations.EnterpriseCrisisCheckListRefreshEvent> event;
    {
        event = new Event<Annotations.EnterpriseCrisisCheckListRefreshEvent>(Annotations.EnterpriseCrisisCheckListRefresh.class);
    }
    /**
     * Full field names of the grid columns, also used as keys into SimpleRecord; ALLERT_ANALISI is
     * the only one without the CRDIA00F prefix.
     */
    public static final String DATA_ANALISI = "CRDIA00F.DATAANL";
    public static final String STATO_ANALISI = "CRDIA00F.STATOANL";
    public static final String ALLERT_ANALISI = "GRADO_DI_RISCHIO";
    public static final String NOME_ANALIS = "CRDIA00F.NOMEANL";
    public static final String UTENTE_CHIUSURA = "CRDIA00F.UTENCHIU";
    public static final String DATAORA_CHIUSURA = "CRDIA00F.DTORACHIU";
    public static final String PROG = "CRDIA00F.PROGRIGA";
    private NewAction newAction;
    /**
     * Static images are created once when the class loads and shared by every instance of the
     * view.
     */
    private static Image newImage = Images.getDescriptor("icons/text_edit.png").createImage();
    private static Image deleteImage = Images.getDescriptor("icons/cross.png").createImage();
    private static Image reopenImage = Images.getDescriptor("icons/pencil.png").createImage();
    private static Image gradoverde = Images.getDescriptor("icons/OK.png").createImage();;
	private static Image gradoarancione = Images.getDescriptor("icons/error.png").createImage();
	private static Image gradorosso = Images.getDescriptor("icons/NO.png").createImage();
    /**
     * The single provider instance returned by getProvider; checkData reads its set of modified
     * records.
     */
    private final AbstractExtensionProvider provider = new EnterpriseCrisiAnalysisListProvider();
    @Override
	protected void ricarica(){
    	super.ricarica();
    	this.getViewViewer().getGrid().setSelection(0);
    	// After a reload on an empty grid, setSelection(0) leaves the selection empty, so the
    	// array length is the emptiness test.
    	if (((IStructuredSelection) getViewViewer().getSelection()).toArray().length!=0){
	      Object obj = ((IStructuredSelection) getViewViewer().getSelection()).toArray()[0];
	      SimpleRecord r = (SimpleRecord) obj;
	      // The PROGRIGA value is converted through toString, so a record holding 42 sets the
	      // checklist filter to 42 whatever numeric type it is stored as.
	      EnterpriseCrisisChecklistView.setFilter(new BigDecimal(r.get("CRDIA00F.PROGRIGA").toString()),true);
    	}else{
  	      //altrimenti inizia a svuotare i filtri
	      EnterpriseCrisisChecklistView.setFilter(BigDecimal.ZERO,true);    		
    	}
        // The event is fired after setFilter so observers see the new filter when they refresh.
        Annotations.EnterpriseCrisisCheckListRefreshEvent  refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
        event.fire(refreshEvent);
    };

    /**
     * The order matters: super builds the grid that every later step reads, and the observer is
     * registered before any refresh event can arrive.
     */
    public void createPartControl(final Composite parent) {
        super.createPartControl(parent);
        EventManager.registerObserver(this);
        // With the function disabled, the user only gets an information notice; otherwise the
        // reference reclassifier version is checked against the available ones.
        if (EnterpriseCrisisUtils.isFunctionDisabled()) {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.gestionecrisidimpresa, Messages.licenzascadutaalcunefunzionalitanonsarannodisponibili);
	      } else {
	    	  //e' abilitata ma devo fare il controllo se esistono nuovi riclassificatori utilizzabili
	    	  try {
				BigDecimal actualVersion = ReclassifiedUpdate.getInstance().selectVersionRefRecl();
				// A stored version of zero skips existNewVersion entirely; only a nonzero version
				// with a newer one available shows the update notice.
				if ((actualVersion.compareTo(BigDecimal.ZERO)!=0) && ReclassifiedUpdate.getInstance().existNewVersion(actualVersion)) {
					//E' necessario allineare i controlli dell'analisi secondo il nuovo riclassificatore
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.gestionecrisidimpresa, Messages.messnotificaaggiornamentoriclassificatoriferimento);
				}
			} catch (SQLException e) {
				// A database error is only logged, so the view still opens without the version
				// notice.
				log.error(e.getMessage());
			}
	      }
        // Same initial filtering as ricarica, but with false as the second argument and no refresh
        // event fired.
        this.getViewViewer().getGrid().setSelection(0);
        if (((IStructuredSelection) getViewViewer().getSelection()).toArray().length!=0){
	      Object obj = ((IStructuredSelection) getViewViewer().getSelection()).toArray()[0];
	      SimpleRecord r = (SimpleRecord) obj;
	      EnterpriseCrisisChecklistView.setFilter(new BigDecimal(r.get("CRDIA00F.PROGRIGA").toString()),false);
    	}else{
  	      //altrimenti inizia a svuotare i filtri
	      EnterpriseCrisisChecklistView.setFilter(BigDecimal.ZERO,false);    		
    	}
        // The popup menu is attached to the grid control; its three items get their enabled state
        // each time it opens.
        Menu menuPopup = new Menu(this.getViewViewer().getControl());
        this.getViewViewer().getControl().setMenu(menuPopup);
        final MenuItem popupDelete= new MenuItem(menuPopup, SWT.NONE);
        popupDelete.setText(Messages.cancellaanalisi);
        popupDelete.setImage(deleteImage);
        final MenuItem popupReopen= new MenuItem(menuPopup, SWT.NONE);
        popupReopen.setText(Messages.riaprianalisi);
        popupReopen.setImage(reopenImage);
        final MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);
        popupSel.setText(Messages.esportadati);
        popupSel.setImage(Images.get("icons/export.gif"));
        // Toolbar layout: separator, NewAction, separator, OpenChartsAction, separator; newAction
        // is kept in a field.
        IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
        tbm.add(new Separator());
        newAction = new NewAction();
        tbm.add(newAction);
        tbm.add(new Separator());
        tbm.add(new OpenChartsAction());
        tbm.add(new Separator());
        
        menuPopup.addMenuListener(new MenuListener() {
          // Recomputed on every opening: disabled function turns off delete and reopen; otherwise
          // exactly one selected row is required. The export item is never disabled.
          public void menuShown(MenuEvent menuEvent) {
        	  if (EnterpriseCrisisUtils.isFunctionDisabled()) {
        		  //non permettere nessun modo di gestire anlisi esistenti perche' disabilitate/scadute
        		  popupDelete.setEnabled(false);
                  popupReopen.setEnabled(false);
        	  } else {
	            Object[] objs = ((IStructuredSelection) getViewViewer().getSelection()).toArray();
	            if (objs.length==0 || objs.length >1) {
	              //le azioni sono disponibili solo con una singola analisi selezionata
	              popupDelete.setEnabled(false);
	              popupReopen.setEnabled(false);
	            }
	            else {
		            // The length check above means this loop runs for exactly one record. A closed
		            // analysis (state CS) can only be reopened; any other state can only be
		            // deleted.
		            for(Object obj : objs) {
		                    SimpleRecord r = (SimpleRecord)obj;
		                    switch (r.get("CRDIA00F.STATOANL").toString()) {
			                	case "CS" : {
			                		popupReopen.setEnabled(true);
			                		popupDelete.setEnabled(false);
			                		break;
			                	}
			                	default: {
			                		popupDelete.setEnabled(true);
			                		popupReopen.setEnabled(false);
			                		break;
			                	}
			                };
	                }
	            }
        	  }
          }
          public void menuHidden(MenuEvent menuEvent) {
          }
        });
        // Export opens a GridExportDialog over the whole grid and is available regardless of
        // selection or licence.
        popupSel.addSelectionListener(new SelectionListener() {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()),false);
			ed.open();			
		}
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
      });
        // Asks for confirmation, then deletes each selected analysis by PROGRIGA; an SQLException
        // on one record is logged and the loop goes on to the next, and the list is reloaded once
        // at the end.
        popupDelete.addSelectionListener(new SelectionListener() {
	      public void widgetSelected(SelectionEvent selectionEvent) {
	        if ( !MessageDialog.openQuestion(getViewViewer().getControl().getShell(), EnterpriseCrisisAnalysisListView.this.getTitle(), Messages.msgconfermacancellazioneanalisi))
	          return;
	        for(Object obj : (( IStructuredSelection) getViewViewer().getSelection()).toArray() ) {
	                SimpleRecord r = (SimpleRecord)obj;                
	                try {
	                		EnterpriseCrisisUtils.deleteAnalysis(new BigDecimal(r.get("CRDIA00F.PROGRIGA").toString()));	                  
	                  } 
	                catch (SQLException e) {
	                  log.error("Errore in esecuzione dell'elimina "+e.getMessage());
	                }
	              }
	        ricarica();
	      }
	
	      public void widgetDefaultSelected(SelectionEvent selectionEvent) {}
	    });
        // After confirmation, each selected analysis is set back to state RZ through
        // reopenAnlysis; failures are logged per record.
        popupReopen.addSelectionListener(new SelectionListener() {
       	  public void widgetSelected(SelectionEvent selectionEvent) {
   	        if ( !MessageDialog.openQuestion(getViewViewer().getControl().getShell(),EnterpriseCrisisAnalysisListView.this.getTitle(), Messages.popupopenAnalysis))
   	          return;
   	        for(Object obj : (( IStructuredSelection) getViewViewer().getSelection()).toArray() ) {
   	                SimpleRecord r = (SimpleRecord)obj;                
   	                try {
   	                	EnterpriseCrisisUtils.reopenAnlysis( "RZ", new BigDecimal(r.get("CRDIA00F.PROGRIGA").toString()));
   	                }
	            		catch (SQLException e) {	                  
	            			log.error("Errore in riapertura analisi da elenco analisi "+e.getMessage());
	            			}
   	              }
   	        //nascondere la multicharts view
   	        IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
   	        // The charts view is hidden after reopening, and only then is the list reloaded, which
   	        // refilters the checklist.
   	        IViewPart view = wp.findView("it.smi.adex.v.EnterpriseCrisisChartsView");
   	        wp.hideView(view);   	        
   	        ricarica();
 	      }
 	
 	      public void widgetDefaultSelected(SelectionEvent selectionEvent) {}
 	    });
        // Each grid selection points the checklist filter at the first selected record and fires
        // the refresh event; empty selections and objects that are not SimpleRecord are ignored.
        this.getViewViewer().getGrid().addSelectionListener(new SelectionListener() {
		
		@Override
		public void widgetSelected(SelectionEvent selectionEvent) {
			IStructuredSelection ss = (IStructuredSelection)getViewViewer().getSelection();
			if (!ss.isEmpty()){
				Object obj = ss.toArray()[0];
				if (obj instanceof SimpleRecord){
					SimpleRecord r = (SimpleRecord) obj;
					EnterpriseCrisisChecklistView.setFilter(new BigDecimal(r.get("CRDIA00F.PROGRIGA").toString()),true);
					Annotations.EnterpriseCrisisCheckListRefreshEvent  refreshEvent = new Annotations.EnterpriseCrisisCheckListRefreshEvent();
					event.fire(refreshEvent);
				}
			}
		}
		
		@Override
		public void widgetDefaultSelected(SelectionEvent selectionEvent) {
		}
      });
    }

    @Override
    public boolean isEditable(ColumnMetadata columnMetadata, SimpleRecord sr) {
        // String.valueOf turns a null state into "null", so such rows stay editable; only state CS
        // makes a row read-only.
        if (String.valueOf(sr.get("CRDIA00F.STATOANL")).equals("CS")) {
            return false;
        }
        else
            return true;
    }

    @Override
    protected void defineMetadata() {
        // Columns appear in the order they are added; the last three are work fields and hold the
        // closing user, closing timestamp and row key.
        new ColumnBuilder(DATA_ANALISI).withTitle(Messages.dataanalisi).withDataType(DataType.DATE).withDefaulObjcet(0).withColumnWidth(170).add();
        new ColumnBuilder(STATO_ANALISI).withTitle(Messages.stato).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(130).add();
        new ColumnBuilder(ALLERT_ANALISI).withTitle(Messages.allert).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(130).add();
        // The analysis name is limited to 500 characters and is made editable only while the
        // function is enabled.
        ColumnBuilder cbAnalisysName = new ColumnBuilder(NOME_ANALIS).withTitle(Messages.nomeanalisi).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(1400).withCharLimitOf(500);
        if (EnterpriseCrisisUtils.isFunctionDisabled()) {
        	// e' non editabile perche' disabilitata la gestione crisi di impresa
        	cbAnalisysName.add();
        }	else {
        	cbAnalisysName.isEditable().add();
        }
        new ColumnBuilder(UTENTE_CHIUSURA).withTitle(Messages.gbutente).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(130).isWorkfield().add();
        new ColumnBuilder(DATAORA_CHIUSURA).withTitle(Messages.gbutente).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(130).isWorkfield().add();
        new ColumnBuilder(PROG).withTitle(Messages.progressivo).withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).withColumnWidth(130).isWorkfield().add();
    }

    @Override
    public boolean isSelectFirstRecordActive() {
        return true;
    }

    @Override
    public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
        // Runs after the base styling and rewrites the state and risk columns by their own
        // metadata index, not by position, so any cell update refreshes both columns of the row.
        super.updateCellAttribute(element, position, cell);
        for (ColumnMetadata colum : element.getMetadata().getColumns()) {
            if (colum.getFullFieldName().equals(STATO_ANALISI)) {
                final String stato = (String) element.get(STATO_ANALISI);
                // Codes map to labels: RZ shows the in-progress text, CS the closed text with a
                // tooltip, any other code a blank cell and tooltip.
                switch (stato) {
                    case "RZ": {
                        cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATO_ANALISI), Messages.analisiinredazione);
                        ((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO_ANALISI), "");
                        break;
                    }
                    case "CS": {
                        cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATO_ANALISI), Messages.analisichiusa);
                        ((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO_ANALISI), String.format(Messages.tooltipanalisichiusa, element.get("CRDIA00F.UTENCHIU").toString(), String.format("%1$s-%2$s-%3$s", (element.get("CRDIA00F.DTORACHIU").toString()).substring(6, 8), (element.get("CRDIA00F.DTORACHIU").toString()).substring(4, 6), (element.get("CRDIA00F.DTORACHIU").toString()).substring(0, 4))));
                        break;
                    }
                    default: {
                        cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(STATO_ANALISI), "");
                        ((GridItem) cell.getItem()).setToolTipText(element.getMetadata().getMetadataIndex(STATO_ANALISI), "");
                        break;
                    }
                }
                
            }
            if (colum.getFullFieldName().equals(ALLERT_ANALISI)) {
                final String gradoRischio = (String) element.get(ALLERT_ANALISI);
                // Risk grades map to a label and an icon: A red, B green, M orange; any other code
                // clears both text and image.
                switch (gradoRischio) {
                	case "A": {
                		cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(ALLERT_ANALISI), Messages.gradorosso);
                		cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(ALLERT_ANALISI),gradorosso);
                		break;
                	}
                	case "B": {
                		cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(ALLERT_ANALISI), Messages.gradoverde);
                		cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(ALLERT_ANALISI),gradoverde);
                		break;
                	}
                	case "M": {
                		cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(ALLERT_ANALISI), Messages.gradoarancione);
                		cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(ALLERT_ANALISI),gradoarancione);
                		break;
                	}
                	default: {
                		cell.getViewerRow().setText(element.getMetadata().getMetadataIndex(ALLERT_ANALISI), "");
                		cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(ALLERT_ANALISI),null);
                		break;
                	}
                }
                
            }
            
        }
    }

    /**
     * No mapped editing support is supplied for any column.
     */
    @Override
    protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol, AbstractExtensionProvider abstractExtensionProvider) {
        return null;
    }

    /**
     * No mapping descriptions are supplied for values in this view.
     */
    @Override
    protected WithDescription getMappingDescription(String val) {
        return null;
    }

    /**
     * Rejects the save when any modified record has an empty analysis name, showing an error for
     * the first one found. An empty set of modified records passes.
     */
    @Override
    protected boolean checkData() {
        HashSet<SimpleRecord> modified = this.provider.getModified();
        if (!modified.isEmpty()) {
          for(SimpleRecord item : modified) {
            if ( item.get("CRDIA00F.NOMEANL").toString().isEmpty()) {
              MessageDialog.openError(getViewViewer().getControl().getShell(), getTitle(), Messages.msgnomeanalisimancante);
              return false;
            }
          }
        }
        return true;
    }

    /**
     * Toolbar action that opens the new-analysis dialog.
     */
    class NewAction extends Action {
        public NewAction() {
            this.setId("new");
            this.setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
            this.setToolTipText(Messages.nuovo);
        }

        public void run() {
            EnterpriseCrisisAnalysisNewDialog newDialog = new EnterpriseCrisisAnalysisNewDialog(Display.getCurrent().getActiveShell());
            int ok = newDialog.open();
            	// The list reloads only when the dialog is confirmed.
            	if (ok==Window.OK) {
            		EnterpriseCrisisAnalysisListView.this.ricarica();
            	}
        }
        @Override
        public boolean isEnabled(){
        	return ((!EnterpriseCrisisUtils.isFunctionDisabled()));
        }
    }
    /**
     * Toolbar action that opens the charts view in the active workbench page; a PartInitException
     * is only logged.
     */
    class OpenChartsAction extends Action {
        public OpenChartsAction() {
            this.setId("openCharts");
            this.setImageDescriptor(Images.getDescriptor("icons/chartselector.gif"));
            this.setToolTipText(Messages.andamentostorico);
        }
        public void run() {
            try {
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.EnterpriseCrisisChartsView");
            }
            catch (PartInitException e) {
                log.error(e);
            }
        }
    }

    /**
     * Returns the same provider instance that checkData inspects.
     */
    @Override
    public AbstractExtensionProvider getProvider() {
        return this.provider;
    }
    /**
     * The view is read-only exactly when the enterprise-crisis function is disabled.
     */
    protected boolean isReadOnly() {
    return  EnterpriseCrisisUtils.isFunctionDisabled();
    }
    /**
     * Returns false; analyses are removed here only through the popup delete item, which calls
     * EnterpriseCrisisUtils.deleteAnalysis.
     */
    protected boolean isDeletable() {
        return false;
    }
    
    @Override
    public void dispose() {
    	// The observer is removed before the base dispose, so a late refresh event does not call
    	// ricarica on a disposed grid.
    	EventManager.removeObserver(this);
    	super.dispose();
    }
    

    /**
     * Reloads the list when an analysis-list refresh event arrives; ricarica then refilters the
     * checklist and fires its own refresh event.
     */
    public void observerEvents(@Observes @Annotations.EnterpriseCrisisAnalysisListRefresh Annotations.EnterpriseCrisisAnalysisListRefreshEvent evt) {
    	ricarica();    	
    }
}
