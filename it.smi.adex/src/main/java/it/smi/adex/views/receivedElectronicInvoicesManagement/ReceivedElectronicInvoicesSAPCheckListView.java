/*
 * Builds an Eclipse view whose grid shows rows holding a priority (PRIORI) and an operation label
 * (OPERAZ), loaded through a content provider that shares the elementSelect set with the view. The
 * space key adds records to or removes them from that set, and the check label provider reads it
 * to tick rows. Each OPERAZ cell runs count queries on the invoice tables to pick an empty,
 * green-tick or pending icon for rows 20 and 40. Double-clicking either of those rows schedules
 * the matching background job. Reloads come from the toolbar refresh action, from an
 * extraction-error event, or from direct ricarica calls. testConnectionXC checks the Discovery
 * XChange credentials and shows its errors in dialogs run on the UI thread.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesSAPCheckListContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.jobs.ReceivedElectronicInvoicesSAPRetrieveAccountingTransactionJob;
import it.smi.adex.jobs.ReceivedElectronicInvoicesSAPRetrieveSuppliersJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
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

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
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

public class ReceivedElectronicInvoicesSAPCheckListView extends ViewPart {

  public static final String ID = "it.smi.adex.v.ReceivedElectronicInvoicesSAPCheckList";

  /**
   * Column key in table.field form, used both as the metadata column name and as the key for
   * reading a SimpleRecord's value.
   */
  public static final String PRIORI = "FTXCKL0F.PRIORI";

  public static final String OPERAZ = "FTXCKL0F.OPERAZ";

  /**
   * Records the user has marked with the space key; the same instance is handed to the content
   * provider and read by GridCellCheckProvider, so membership relies on SimpleRecord equality.
   */
  private final HashSet<SimpleRecord> elementSelect = new HashSet<SimpleRecord>();
  private IViewPart view=null;

  private ReceivedElectronicInvoicesSAPCheckListContentProvider provider;

  private GridTableViewer viewer;

  CCheckBox[] checks;

  /**
   * Static so that the static refreshActionState can reach it; it holds the action of the view
   * whose createPartControl ran most recently.
   */
  private static RefreshAction refreshAction;

  private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesSAPCheckListView.class);

  private Metadata metadata;

  private GridWrapper gw = null;

  private static XCSuiteConnector xcSuiteConnector = null;

  /**
   * Created once when the class loads and shared by every instance of the view; the OPERAZ label
   * provider picks among these three icons.
   */
  private static Image emptyImage = Images.getDescriptor("icons/empty_image.gif").createImage();

  private static Image okImage = Images.getDescriptor("icons/tick_green_big.gif").createImage();

  private static Image smartmodeImage = Images.getDescriptor("icons/smartmode_co.gif").createImage();
  
  public void createPartControl(Composite parent) 
  {
    EventManager.registerObserver(this);

    Control context = UIUtils.createWidgetFromXWT(parent, this.getClass());

    Grid table = (Grid) XWT.findElementByName(context, "table");

    viewer = new GridTableViewer(table);
    // With hash lookup on, the viewer maps elements to grid items through their equals and
    // hashCode.
    viewer.setUseHashlookup(true);

    Menu menuPopup = new Menu(viewer.getControl());
    viewer.getControl().setMenu(menuPopup);

    metadata = new Metadata();
    gw = new GridWrapper(viewer, metadata);

    metadata.add(new ColumnMetadata(Messages.attivita, PRIORI, DataType.DECIMAL, true, true, null, false, true, 400));
    metadata.add(new ColumnMetadata(Messages.attivita, OPERAZ, DataType.STRING, true, true, null, false, false, 400));

    // Passing false selects the plain text-and-icon provider for both columns rather than the
    // check provider.
    setLabelProvider(metadata, gw, PRIORI, false);

    setLabelProvider(metadata, gw, OPERAZ, false);

    // The provider receives the same metadata and selection set, so changes made here by the key
    // listener are visible to it.
    provider = new ReceivedElectronicInvoicesSAPCheckListContentProvider(metadata, elementSelect);

    viewer.setContentProvider(provider);
    table.addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(KeyEvent e) {
        switch (e.keyCode) {
          case SWT.SPACE:
            IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();

            // Se seleziono qualsisi elemento della tabella, e' buono anche il primo
            boolean check = !elementSelect.contains(ss.getFirstElement());

            // The new state comes from the first selected record alone: if it was unmarked, every
            // selected record is added, otherwise every one is removed. For example, with A marked
            // and B unmarked and A first, both end up unmarked.
            for (Object o : ss.toArray()) {
              if (check) {
                elementSelect.add((SimpleRecord) o);
              } else {
                elementSelect.remove(o);
              }

            }
            // Aggiorno la tabella
            viewer.update(ss.toArray(), null);
        }

      }
    });

    // Doppio click
    viewer.addDoubleClickListener(new IDoubleClickListener() {

      public void doubleClick(DoubleClickEvent event) 
      {
        // The match uses BigDecimal.equals, which compares scale as well as value, so PRIORI must
        // be exactly 20 with scale zero.
        if (((SimpleRecord) ((IStructuredSelection) event.getSelection()).getFirstElement()).get(PRIORI).equals(new BigDecimal(20))) 
        {
          try {
            // schedule returns at once and the job runs in the background with the viewer; a
            // failure to start it is only logged.
            new ReceivedElectronicInvoicesSAPRetrieveSuppliersJob("Assegnazione fornitori a partita IVA...", viewer).schedule();
          } catch (Exception e) {
            log.error("Errore avviando il job schedulato di Assegnazione fornitori a partita IVA: " + e);
          }
        }

        // A separate test rather than an else branch; a row's PRIORI can equal at most one of 20
        // and 40, so at most one job starts.
        if (((SimpleRecord) ((IStructuredSelection) event.getSelection()).getFirstElement()).get(PRIORI).equals(new BigDecimal(40))) {
          try {
        	  new ReceivedElectronicInvoicesSAPRetrieveAccountingTransactionJob("Assegnazione estremi contabili...", viewer).schedule();
          } catch (Exception e) {
            log.error("Errore avviando il job schedulato di Assegnazione estremi contabili: " + e);
          }
        }
      }
    });

    IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();

    refreshAction = new RefreshAction();
    tbm.add(refreshAction);

    gw.apply("R");

    // The initial load, followed by selecting the first row, mirrors what ricarica does later.
    gw.reload();

    viewer.getGrid().setSelection(0);

    refreshActionState();

    table.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
      
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {

      }
    });

  }

  /**
   * The check flag decides which provider renders the column; each provider receives the
   * ColumnMetadata registered under the same field name.
   */
  private void setLabelProvider(Metadata md, GridWrapper gw, String fullfieldName, boolean check) {
    gw.setLabelProvider(fullfieldName, check ? new GridCellCheckProvider(fullfieldName, md.getMetadata(fullfieldName)) : new GridCellLabelProvider(fullfieldName, md.getMetadata(fullfieldName)));
  }

  /**
   * Sets each row's check box from elementSelect membership; rows the provider reports as fake
   * keep whatever check state they already have.
   */
  private class GridCellCheckProvider extends GridCellLabelProvider {

    public GridCellCheckProvider(String fullFieldName, ColumnMetadata metadata) {
      super(fullFieldName, metadata);
    }

    @Override
    public void update(ViewerCell cell) {

      if (cell.getElement() instanceof SimpleRecord) {

        if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
          return;
        }

        SimpleRecord elem = (SimpleRecord) cell.getElement();

        Boolean b = elementSelect.contains(elem);

        ((GridItem) cell.getItem()).setChecked(b);
      }
    }

    @Override
    public String getToolTipText(Object element) {
      // An empty tooltip, so check cells show no hover text.
      return "";
    }

  }

  public void setFocus() {
    viewer.getGrid().setFocus();
  }

  /**
   * The reload is skipped only when the provider is dirty and the user does not confirm with OK;
   * the tracker refresh and the action-state update run in both cases.
   */
  public void ricarica(GridTableViewer viewer) {
    if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
      GridWrapper.get(viewer).reload();
      viewer.getGrid().setSelection(0);
    }
    GridWrapper.get(viewer).getTrackerManager().refreshTracker();

    refreshActionState();

  }

  /**
   * Requires createPartControl to have run, otherwise refreshAction is still null. It re-applies
   * isEnabled, which RefreshAction always answers true.
   */
  public static void refreshActionState() {
    // Provoco solo il controllo dello stato.
    refreshAction.setEnabled(refreshAction.isEnabled());
  }

  class RefreshAction extends Action {

    public RefreshAction() {
      setId("refresh");
      setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
      setToolTipText(Messages.ricarica);
    }

    /**
     * Reloads this view's own viewer, so unsaved changes still trigger the confirmation prompt.
     */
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
    // Unregistering before disposal stops extraction-error events from reaching a view whose grid
    // is gone.
    EventManager.removeObserver(this);
    super.dispose();
  }

  public GridTableViewer getViewer() {
    return viewer;
  }

  public class GridCellLabelProvider extends CellLabelProvider {

    protected final String fullFieldName;

    protected final ColumnMetadata metadata;

    public GridCellLabelProvider(String fullFieldName, ColumnMetadata metadata) {
      this.fullFieldName = fullFieldName;
      this.metadata = metadata;
    }

    /**
     * The text is the field's toString, or empty when the value is null. Only OPERAZ cells also
     * get an icon, and working it out costs up to two database queries each time the cell is
     * updated.
     */
    public void update(ViewerCell cell) {
      if (cell.getElement() instanceof SimpleRecord) {
        SimpleRecord record = (SimpleRecord) cell.getElement();
        cell.setText(record.get(fullFieldName) != null ? record.get(fullFieldName).toString() : "");

        if (fullFieldName.equals(OPERAZ)) {

          // Carico la check per testare se sono stati scaricati i dati fattura da I-SERIES
          String fatture = "SELECT COUNT(PROGID) AS PROGID FROM " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");

          // If no invoice has been downloaded, or this query fails, the cell shows the empty image
          // and skips the other checks.
          try (Statement readStatement = StatementFactory.newStatement(); ResultSet rsRead = readStatement.executeQuery(fatture)) {
            // If the count query returns no row, the code falls through to the per-priority
            // checks; only an explicit count of zero stops here.
            if (rsRead.next() && rsRead.getInt("PROGID") == 0) {
              cell.setImage(emptyImage);
              // Nessuna fattura scaricata: non servono altri controlli
              return;
            }
          } catch (Exception e) {
            log.error("Errore in reperimento numero fatture per sequenza attività: " + e);
            cell.setImage(emptyImage);
            return;
          }

          // E' "Assegnazione fornitori a partita IVA"
          if (record.get(PRIORI).toString().equals("20")) {

            // Carico il numero dei fornitori da assegnare
            BigDecimal recordsNumber = null;
            // Counts downloaded invoice lines (DOWNLOAD = 'S') that still have an empty CONTO,
            // joined to their header and leaving out ATTRIDOC values AN, DN and PM.
            String select = "SELECT COUNT(CONTO) AS CONTIMANCANTI FROM " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " AS I" + " INNER JOIN "
                + SqlLibrary.getInstance().getFileLibraryName("FTXCF00F") + " AS F ON I.PROGID = F.PROGID" + " WHERE I.CONTO = ''" + " AND I."
                + "DOWNLOAD = 'S' AND F.ATTRIDOC NOT IN ('AN', 'DN', 'PM')";

            try (Statement readStatement = StatementFactory.newStatement()) {
              try (ResultSet rsRead = readStatement.executeQuery(select)) {
                if (rsRead.next()) {
                  recordsNumber = rsRead.getBigDecimal("CONTIMANCANTI");
                }
                // A count of zero means no supplier is left to assign, so the tick is shown; for
                // example, 3 unassigned lines give the smartmode icon.
                if (recordsNumber.equals(new BigDecimal(0))) {
                  cell.setImage(okImage);
                } else {
                  cell.setImage(smartmodeImage);
                }
              }
            } catch (SQLException e) {
              // Only SQLException is caught here, and in that case the cell falls back to the
              // empty icon.
              cell.setImage(emptyImage);
              log.error("Errore in reperimento numero fornitori per sequenza attività: " + e);
            }
          }

          // E' "Assegnazione estremi contabili"
          if (record.get(PRIORI).toString().equals("40")) {
        	  
            // Carico il numero dei documenti DA ASSEGNARE
            BigDecimal recordsNumber = new BigDecimal(0);
            // Counts headers with NONPFF = 0, outside AN, DN and PM, that have at least one
            // downloaded line whose CONTO is filled in.
            String count = 
            		  "SELECT COUNT(*) AS CONT "
                    + "FROM " + SqlLibrary.getInstance().getFileLibraryName("FTXCF00F") + " FF "
                    + "WHERE FF.NONPFF = 0 AND FF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
                    + " AND EXISTS (SELECT 1 FROM " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " FI WHERE FI.PROGID = FF.PROGID "
        	        + "AND FI.DOWNLOAD = 'S' AND CONTO <> '')";            		

            try (Statement readStatement = StatementFactory.newStatement()) {
              try (ResultSet rsRead = readStatement.executeQuery(count)) {
                if (rsRead.next()) {
                  // A null count leaves the default of zero, so that case shows the tick.
                  if (rsRead.getBigDecimal("CONT") != null) {
                    recordsNumber = rsRead.getBigDecimal("CONT");
                  }
                }
                // Zero documents left gives the tick; for example, 5 gives the smartmode icon.
                if (recordsNumber.equals(new BigDecimal(0))) {
                  cell.setImage(okImage);
                } else {
                  cell.setImage(smartmodeImage);
                }
              }
            } catch (Exception e) {
              // Any exception, not just SQL errors, leads to the empty icon.
              cell.setImage(emptyImage);
              log.error("Errore in reperimento numero documenti per aggiornamento icona della funzione Assegnazione estremi contabili in sequenza attività: " + e);
            }
          }
        }
      }
    }

  }

  /**
   * Unlike ricarica(viewer), this skips the tracker refresh and updates the action state only when
   * the reload actually happens.
   */
  public void ricarica() {
    if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
      GridWrapper.get(viewer).reload();
      viewer.getGrid().setSelection(0);
      refreshActionState();
    }
  }

  // In caso di errori di estrazione: messaggio di errore + ricarica
  public void observerEvents(@Observes @Annotations.SCExtractionError Annotations.SCExtractionErrorEvent event) {
    // The error box is modal on the grid's shell, so the reload below starts only after the user
    // closes it; that reload may itself prompt if the provider is dirty.
    MessageBox mb = new MessageBox(viewer.getGrid().getShell(), SWT.OK | SWT.ICON_ERROR);
    mb.setText("Errori");
    mb.setMessage(event.getErrorMessage());
    mb.open();

    ricarica();
  }

  /**
   * Returns the service error code; an empty code or E_000 gives no dialog. Dialogs are shown
   * through syncExec, so the method can be called off the UI thread and blocks until they close.
   */
  public String testConnectionXC() throws Exception {
    String user = "";
    String errorCode = "";

    Connection connection = null;
    try {
      // A failure to obtain the JDBC connection is rethrown as an Exception with a message, before
      // the connector is built.
      connection = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection();
    } catch (Exception e) {
      throw new Exception("Errore in reperimento connessione Iseries nel job di download fatture: " + e);
    }

    user = ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser();

    // The connector lands in a static field and is replaced on every call; it is built from the
    // stored XChange user and password, the JDBC connection, the current user and the company's
    // VAT number.
    xcSuiteConnector = new XCSuiteConnector(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc(), connection, user, CompanyFiscalData.getPartitaIvaFornitore());
    // Test di connessione
    try {
      errorCode = xcSuiteConnector.testConnectionWithError(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc());
    } catch (Exception e) {
      // If the test call throws, the generic error dialog is shown on the UI thread and the method
      // then throws, so no error code is returned.
      viewer.getControl().getDisplay().syncExec(new Runnable() {

        @Override
        public void run() {
          MessageDialog.openError(viewer.getControl().getDisplay().getActiveShell(), "Connessione Discovery XChange", "Impossibile stabilire una connessione con il servizio Discovery XChange.\r");
        }
      });
 
      throw new Exception("Errore in test di connessione a Discovery XChange : " + e);
    }

    // Any other non-empty code is a failure: its message is shown first, then, if one exists, the
    // related preference page is opened.
    if (!errorCode.isEmpty() && !errorCode.equals("E_000")) {
      
      final String errorMsg = ReceivedElectronicInvoicesUtils.getErrorMessage(errorCode);
      
      // A final copy is needed because errorCode is reassigned above and so cannot be captured by
      // the anonymous Runnable.
      final String errorCodePref = errorCode;
      viewer.getControl().getDisplay().syncExec(new Runnable() {

        @Override
        public void run() {
          MessageDialog.openError(viewer.getControl().getDisplay().getActiveShell(), "Connessione Discovery XChange", "Impossibile stabilire una connessione con il servizio Discovery XChange.\r" + errorMsg);
        }
      });     

      // The preference dialog opens only when the utilities return a non-empty page id for this
      // code.
      if(!ReceivedElectronicInvoicesUtils.getErrorPage(errorCode).isEmpty())
      {
	    viewer.getControl().getDisplay().syncExec(new Runnable() {
	
	      @Override
	      public void run() {
	
	          // Display.getCurrent is non-null here because syncExec runs the runnable on the UI
	          // thread; a null dialog is simply skipped.
	          PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(), ReceivedElectronicInvoicesUtils.getErrorPage(errorCodePref), null, null);
	          if (dialog != null) 
	          {
	             dialog.open();
	          } 
	      }
	    });       	
      }      
    }

    // On success this is whatever the test returned, either an empty string or E_000.
    return errorCode;
  }
}
