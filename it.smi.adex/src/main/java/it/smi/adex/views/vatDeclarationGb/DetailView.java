/*
 * Shows a read-only grid of detail rows (VAT register, VAT code, amount, manual flag) for one box
 * of a GB VAT declaration, keyed by the static values that filterByKey stores. From the toolbar or
 * a right-click menu the user opens a dialog to create a detail, either blank or copied from the
 * selected row, opens a row's history, or exports the grid. Creation is enabled only while
 * VatDeclarationGbUtils.notModify returns false for progIdT, and any exception there disables it.
 * After a dialog closes the view may reload, recheck box errors and fire a transmission change
 * event, and it also reloads on every detail change event it observes.
 */
package it.smi.adex.views.vatDeclarationGb;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.vatDeclarationGb.DetailProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.BoxReferenceGbType;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.vatDeclaration.VatDeclarationCheckData;
import it.smi.adex.utils.vatDeclaration.VatDeclarationGbUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.GridExportDialog;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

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

public class DetailView extends AbstractExtensionView {
  public static final String ID = "it.smi.adex.v.Detail";

  private static final Logger log = Logger.getLogger(DetailView.class);

  /**
   * Fired after the new-detail and history dialogs close so that observers of the
   * VatDeclarationTransmissionGbChangeRecord qualifier can refresh their grids.
   */
  private final Event<Annotations.VatDeclarationTransmissionGbChangeRecordEvent> event = new Event(new Class[] { Annotations.VatDeclarationTransmissionGbChangeRecord.class });

  /**
   * Assigned in createPartControl after super.createPartControl returns; ricarica and
   * createPartControl both set its enabled state.
   */
  private NewAction newAction;
  
  // icone
  private static Image newImage = Images.getDescriptor("icons/text_edit.png").createImage();
  /**
   * Images are created once per class load; userImage marks rows whose MANUDETT flag is true.
   */
  private static Image detailImage = Images.getDescriptor("icons/details_view.gif").createImage();
  private static Image userImage = Images.getDescriptor("icons/user.gif").createImage();

  // lista campi da visualizzare in tabella e nel dettaglio
  public final static String IMPODETT = "CGUKD00F.IMPODETT"; 
  /**
   * Full table.column keys, used both to define the columns and to read values from each
   * SimpleRecord.
   */
  public final static String REGIVA = "CGUKD00F.REGIVA";
  public final static String CODIVA = "CGUKD00F.CODIVA";
  public final static String MANU = "CGUKD00F.MANUDETT";
  
  // testatina
  public static Label testatina; 
  
  /**
   * Static key of the box being shown, shared by every instance; filterByKey writes these values
   * and ricarica, the enablement checks and the dialogs read them.
   */
  public static String boxDescr;
  public static String progIdT;
  public static String rifImpoT;
  
  /**
   * Only stores the key; the header label shows desc at the next ricarica.
   */
  public static void filterByKey(String progId, String rifImpo, String desc){
    progIdT = progId;
    rifImpoT = rifImpo;
    boxDescr = desc;
  }
  
  private AbstractExtensionProvider provider = new DetailProvider();

  @Override
  protected EditingSupport getMapEditingSupport(GridTableViewer viewer, int idxCol, AbstractExtensionProvider provider) {
    // The view is read-only (isReadOnly returns true), so no editing support is supplied.
    return null;
  }

  @Override
  protected
  WithDescription getMappingDescription(String val) {
    return null;
  }

  @Override
  protected void ricarica() {
    // After the superclass reload, row 0 is selected and the header label is set to the current
    // boxDescr.
    super.ricarica();
    getViewViewer().getGrid().setSelection(0);
    testatina.setText(boxDescr);
    try {
	    // notModify returning true disables creation; for example, with progIdT "12" and
	    // notModify(12) false the action is enabled. A null or non-numeric progIdT makes new
	    // BigDecimal throw, which lands in the catch and disables the action.
	    if (!VatDeclarationGbUtils.notModify(new BigDecimal(progIdT))) 
	      newAction.setEnabled(true);
	    else
	      newAction.setEnabled(false);
    } catch (Exception e) {
      newAction.setEnabled(false);
      log.error("Errore in reperimento stato per abilitazione action " + e.getMessage());
    }
  }

  @Override
  protected boolean checkData() {
    return true;
  }

  @Override
  public void createPartControl(Composite parent) {
    // The superclass builds the grid first; registering here lets observerEvents receive detail
    // change events until dispose removes the observer.
    super.createPartControl(parent);
    EventManager.registerObserver(this);
    getViewViewer().getGrid().setSelection(0);
    // The header label is looked up by name in the XWT context and shows the BOX1 description
    // until ricarica replaces it with boxDescr.
    testatina = (Label)XWT.findElementByName(getContext(), "gbriferimentobox");
    testatina.setText(BoxReferenceGbType.BOX1.getDescription());
    
    // apertura menu contestuale
    Menu menuPopup = new Menu(getViewViewer().getControl());
    getViewViewer().getControl().setMenu(menuPopup);
    MenuItem popupNew = new MenuItem(menuPopup,SWT.NONE); 
    popupNew.setText(Messages.gbpopupnew);
    popupNew.setImage(newImage);
    MenuItem popupHistory = new MenuItem(menuPopup,SWT.NONE); 
    popupHistory.setText(Messages.gbpopuphistory);
    popupHistory.setImage(detailImage);
    
    final MenuItem popupSel = new MenuItem(menuPopup,SWT.NONE); 
    popupSel.setText(Messages.esportadati);
    popupSel.setImage(Images.get("icons/export.gif"));

    // aggiunta actions in toolbar
    IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
    tbm.add(new Separator());
    newAction = new NewAction();
    tbm.add(newAction);
    tbm.add(new Separator());
    // Same enablement rule and failure handling as in ricarica, applied once when the toolbar is
    // built.
    try {
    if (!VatDeclarationGbUtils.notModify(new BigDecimal(progIdT)))
        newAction.setEnabled(true); 
    else 
        newAction.setEnabled(false);
    } catch (Exception e) {
      newAction.setEnabled(false);
      log.error("Errore in reperimento stato per abilitazione action " + e.getMessage());
    }
    
    // gestione evento apertura menu
    menuPopup.addMenuListener(new MenuListener() {
      public void menuHidden(MenuEvent menuEvent) {}

      // With 0 or 2+ rows selected, history and new are both disabled; with exactly 1, history is
      // enabled and new follows the notModify check.
      public void menuShown(MenuEvent menuEvent) {
        Object[] objs = (((IStructuredSelection)getViewViewer().getSelection()).toArray());
        if (objs.length == 0 || objs.length > 1) {
        	popupHistory.setEnabled(false);
        	popupNew.setEnabled(false);
        } else {
        	popupHistory.setEnabled(true);
            try {
          	    if (!VatDeclarationGbUtils.notModify(new BigDecimal(progIdT)))
                    popupNew.setEnabled(true); 
                else 
                    popupNew.setEnabled(false);
            } catch (Exception e) {
              popupNew.setEnabled(false);
              log.error("Errore in reperimento stato estrazione per abilitazione popup " + e.getMessage());
            }	
        }
      }
    });
    
    // gestione evento clic voce New
    popupNew.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent selectionEvent) {
      }

      // Relies on menuShown having enabled this item only for a single selection, so objs[0] is
      // the row to copy.
      public void widgetSelected(SelectionEvent selectionEvent) {
        Object[] objs = (((IStructuredSelection)getViewViewer().getSelection()).toArray());

        SimpleRecord record = ((SimpleRecord)objs[0]);
        
        BigDecimal progid;
        // If the query fails, it is reported and no detail is created.
        try {
        	// progDetail supplies the next detail progressive.
        	progid = progDetail();
        } catch (SQLException e) {
        	log.error("Errore in reperimento massimo progressivo dettaglio " + e);
        	MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.gbparametriinserimento, e.getMessage());
        	return;
        }
        
        // apertura finestra dettaglio in copia
        VatDetailGbNewDialog newDialog = new VatDetailGbNewDialog(Display.getCurrent().getActiveShell(), progid,
        																new BigDecimal(progIdT), rifImpoT, true, 
        																new BigDecimal(record.get(IMPODETT).toString()),
        																record.get(REGIVA).toString(), 
        																record.get(CODIVA).toString());
        int ok = newDialog.open();
        // aggiornamento griglia di dettaglio per refresh 
        if (ok == Window.OK) {
        	ricarica();
        	// aggiornamento errori per testata
	        VatDeclarationCheckData.boxErrorsCheck(new BigDecimal(progIdT));
	        // aggiorno griglie con errori per refresh
	        Annotations.VatDeclarationTransmissionGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationTransmissionGbChangeRecordEvent();
	        event.fire(changeRecord);
          }
      }
    });
    
    // gestione evento clic voce Storico
    popupHistory.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent selectionEvent) {
      }

      public void widgetSelected(SelectionEvent selectionEvent) {
        Object[] objs = (((IStructuredSelection)getViewViewer().getSelection()).toArray());

        // objs[0] is safe to read only because menuShown enables history for a single selection.
        SimpleRecord record = ((SimpleRecord)objs[0]);
       
        // apertura finestra storico dettaglio
        HistoryDetailDialog historyDialog = new HistoryDetailDialog(Display.getCurrent().getActiveShell(), progIdT,  rifImpoT, boxDescr,
        											record.get(REGIVA).toString(), 
        											record.get(CODIVA).toString());
        // The reload depends on OK, but the change event below is fired however the dialog closes.
        int ok = historyDialog.open();
        // aggiornamento griglia di dettaglio per refresh 
        if (ok == Window.OK) 
          ricarica();
        // aggiorno griglie per refresh
        Annotations.VatDeclarationTransmissionGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationTransmissionGbChangeRecordEvent();
        event.fire(changeRecord);
      }
    });

    // gestione evento clic voce Esporta
    popupSel.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) {
      }

      public void widgetSelected(SelectionEvent e) {
          // Exports whatever the grid wrapped around this viewer currently holds.
          GridExportDialog ed = new GridExportDialog(GridWrapper.get(getViewViewer()),false);
          ed.open();
      }
    });
    
    // nascondo il pannello filtri
    GridWrapper.get(getViewViewer()).getTrackerManager().setOpen(false);
  }

  @Override
  protected void defineMetadata() {
    // MANU is boolean with default 0 and is shown as an icon by updateCellAttribute; IMPODETT is
    // decimal with default 0, and the two string columns default to an empty string.
    new ColumnBuilder(MANU).withTitle(Messages.gbmanutenzione).withDataType(DataType.BOOL).withDefaulObjcet(0).withColumnWidth(170).add();  
    new ColumnBuilder(REGIVA).withTitle(Messages.gbregistroiva).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(130).add();  
    new ColumnBuilder(CODIVA).withTitle(Messages.gbcodiceiva).withDataType(DataType.STRING).withDefaulObjcet("").withColumnWidth(130).add();  
    new ColumnBuilder(IMPODETT).withTitle(Messages.gbimportodettaglio).withDataType(DataType.DECIMAL).withDefaulObjcet(0).withColumnWidth(200).add();  
  }
  
  @Override
  public void updateCellAttribute(SimpleRecord element, int position, ViewerCell cell) {
    super.updateCellAttribute(element, position, cell);
    // Acts only when the row metadata contains MANU; the value is cast to Boolean and unboxed, so
    // it must be non-null.
    for (ColumnMetadata colum : element.getMetadata().getColumns()) {
      if (colum.getFullFieldName().equals(MANU)) {
          Boolean manu = ((Boolean)element.get(MANU));
          if (manu)
            cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(MANU), userImage);
          else
            cell.getViewerRow().setImage(element.getMetadata().getMetadataIndex(MANU), null);
      }
    }
  }

  @Override
  public AbstractExtensionProvider getProvider() {
    return provider;
  }
  
  @Override
  protected boolean isReadOnly() {
    return true;
  }

  /**
   * Action new record
   *
   */
  class NewAction extends Action {
    /**
     * Sets the toolbar id, icon and tooltip of the action that creates a blank detail.
     */
    public NewAction() {
      setId("new");
      setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));
      setToolTipText(Messages.gbnuovodettaglio);
    }
    /**
     * Creates a blank detail: copy flag false, amount zero, empty register and code. Unlike the
     * popup copy, the box error recheck and the change event run even when the dialog is
     * cancelled.
     */
    public void run() {
      
      BigDecimal progid;
      try {
      	progid = progDetail();
      } catch (SQLException e) {
      	log.error("Errore in reperimento massimo progressivo dettaglio " + e);
      	MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.gbparametriinserimento, e.getMessage());
      	return;
      }
      
      // apertura finestra nuovo dettaglio
      VatDetailGbNewDialog newDialog = new VatDetailGbNewDialog(Display.getCurrent().getActiveShell(), progid,
      														new BigDecimal(progIdT), rifImpoT, false, BigDecimal.ZERO, "", "");
      int ok = newDialog.open();
      
      // refresh griglia di dettaglio dopo creazione nuovo record
      if (ok == Window.OK) {
    	  ricarica();
      }
      
      // aggiornamento errori per testata
      VatDeclarationCheckData.boxErrorsCheck(new BigDecimal(progIdT));

      // aggiorno griglie con errori per refresh
      Annotations.VatDeclarationTransmissionGbChangeRecordEvent changeRecord = new Annotations.VatDeclarationTransmissionGbChangeRecordEvent();
      event.fire(changeRecord);
      
    }
  }
  
  @Override
  public void dispose() {
    // Unregisters before the superclass disposes the part, mirroring the registration in
    // createPartControl.
    EventManager.removeObserver(this);
    super.dispose();
  }

  /**
   * Any detail change event reloads the grid.
   */
  public void observerEvents(@Observes @Annotations.VatDeclarationDetailGbChangeRecord Annotations.VatDeclarationDetailGbChangeRecordEvent event) {
	  // refresh della griglia
      ricarica();
   }
  
  
  /**
   * Next detail progressive is MAX(PROGID)+1 over the whole CGUKD00F table in the configured
   * library, with no filter on the declaration: a maximum of 41 gives 42, and an empty table gives
   * 1.
   */
  private static BigDecimal progDetail() throws SQLException {
    String select = "SELECT MAX(PROGID) AS PROGID FROM " +
    				SqlLibrary.getInstance().getFileLibraryName("CGUKD00F");
    
    // Both the statement and the result set are closed by try-with-resources; a failure is
    // rethrown as a new SQLException whose message carries the original exception text and the
    // query.
    try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(select)) {
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          // MAX su tabella vuota restituisce NULL
          return Optional.ofNullable(rs.getBigDecimal("PROGID")).map(p -> p.add(BigDecimal.ONE)).orElse(BigDecimal.ONE);
        }
        else
          return BigDecimal.ONE;
      }
    } catch (SQLException e) {
      throw new SQLException("Errore in reperimento progressivo dettaglio: " + e + ", causata da " + select);
    }
  }
  
}
