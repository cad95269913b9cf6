/*
 * Shows the received-invoice checklist as a one-column table, one row per checklist step, each
 * with a status icon worked out from count queries against the invoice tables, and double-clicking
 * a row starts the background job for that step. setRefresh runs the queries, stores the chosen
 * icons in static fields, then sets the viewer input again so the label provider paints the new
 * icons. It runs when the part is created, from the toolbar RefreshAction and on the refresh event
 * observed through EventManager. The viewer and the icons are static, so every caller shares one
 * state, and setRefresh needs createPartControl to have set the viewer first.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.enums.ReceivedInvoicesCheckListElement;
import it.smi.adex.jobs.ReceivedInvoicesElaboratesJob;
import it.smi.adex.jobs.RetrieveAccountingTransactionJob;
import it.smi.adex.jobs.RetrieveSuppliersJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.event.Observes;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

/**
 * Elenco attivita propedeutiche per la sequenza Fatture elettroniche passive
 */
public class ReceivedInvoicesCheckListView extends ViewPart {

	private static Image emptyImage = Images.getDescriptor("icons/empty_image.gif").createImage();//Immagine vuota
	/**
	 * Each status icon is okImage when its count query returns zero, smartmodeImage when it
	 * returns a nonzero count, and emptyImage when no invoices exist or the query throws; it keeps
	 * its earlier value if the query returns no row.
	 */
	private static Image imageIncompleteInvoices;//Immagine su attivita fatture da scaricare: null, empty (vuota), ok, smartmode
	private static Image imageAssignSupplierToVatNumber;//Immagine su attivita fornitori senza partita iva: null, empty (vuota), ok, smartmode  
	private static Image imageAssignProtocolAccounting;//Immagine su attivita documenti senza estremi: null, empty (vuota), ok, smartmode	
	private static Image okImage = Images.getDescriptor("icons/tick_green_big.gif").createImage();//Immagine spunta verde ok
	private static Image smartmodeImage = Images.getDescriptor("icons/smartmode_co.gif").createImage();//Immagine magica
	private final static Logger log = Logger.getLogger(ReceivedInvoicesCheckListView.class);//logger

	public final static String ID = "it.smi.adex.v.ReceivedInvoicesCheckList";
	private Composite parent;
	/**
	 * Static so the static setRefresh can reach it from RefreshAction and from the event handler;
	 * a later createPartControl replaces it.
	 */
	private static TableViewer viewer;//visualizza elenco elementi per la view

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;

		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);

		// Registration lets observerEvents receive refresh events; dispose removes it again.
		EventManager.registerObserver(this);

		// definisco la prima e unica colonna della table
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn column = viewerColumn.getColumn();
		column.setWidth(350);
		// Text and icon for each row come from the label provider, which reads the static icon
		// fields when a row is painted.
		viewerColumn.setLabelProvider(getLabelProvider());

		Table table = viewer.getTable();
		table.setHeaderVisible(false);
		table.setLinesVisible(true);

		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// The input is every enum constant, so the table has exactly one row per constant.
		viewer.setInput(ReceivedInvoicesCheckListElement.values());

		getSite().setSelectionProvider(viewer);
		// bottone di refresh tabella
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		tbm.add(new RefreshAction());

		addListeners(viewer);
		// Fills the icon fields, which may still be null at this point, and sets the input again
		// so the rows repaint with them.
		setRefresh();
	}

	public void dispose() {
		EventManager.removeObserver(this);
		super.dispose();
	}

	/**
	 * Inizializzazione destra icone al caricamento della view o al click del bottone Ricarica
	 */
	public static void setRefresh() {
		// When the invoice table is empty or the count fails, the three step queries are skipped
		// and every row shows the blank icon.
		if (ReceivedInvoicesCheckListView.exsistsIvoices()) {
			ReceivedInvoicesCheckListView.setImageIncompleteInvoices();
			ReceivedInvoicesCheckListView.setImageAssignSupplierToVatNumber();
			ReceivedInvoicesCheckListView.setImageAssignProtocolAccounting();
		} else {
			ReceivedInvoicesCheckListView.imageIncompleteInvoices = emptyImage;
			ReceivedInvoicesCheckListView.imageAssignSupplierToVatNumber = emptyImage;
			ReceivedInvoicesCheckListView.imageAssignProtocolAccounting = emptyImage;
		}
		// Setting the same input again makes the viewer rebuild its rows, so getImage picks up the
		// icon values just assigned.
		viewer.setInput(ReceivedInvoicesCheckListElement.values());
	}

	/**
	 * @return true se sono presenti fatture ricevute con sequenza in gestione 
	 */
	private static boolean exsistsIvoices() {
		// COUNT(PROGID) over the whole table, with no filter, tells whether any received invoice
		// exists at all.
		String exsistsInvoices = new StringBuilder().append("SELECT COUNT(PROGID) AS PROGID FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTXCI00F")).toString();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(exsistsInvoices);) {
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					// Any nonzero count, for example 3, gives true; zero gives false.
					return rs.getInt("PROGID") != 0 ? true : false;
				}
				return false;
			}
		} catch (Exception ex) {
			// Every exception, not only SQLException, is logged here and treated as "no invoices",
			// so the icons go blank.
			ReceivedInvoicesCheckListView.log.error("Errore in reperimento numero fatture per sequenza attivit\u00e0: " + ex);
		}
		return false;
	}

	/**
	 * Inizializza la variabile imageIncompleteInvoices per l'attivita fatture ricevute da scaricare
	 */
	private static void setImageIncompleteInvoices() {
		// Counts invoices whose DOWNLOAD flag is empty, meaning not yet downloaded: 0 gives the
		// tick, while 2 gives the smartmode icon to show work is still pending.
		String selectIncompleteInvoices = new StringBuilder().append("SELECT COUNT(FI.PROGID) AS PROGID FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTXCI00F")).append(" FI ")
				.append(" WHERE FI.DOWNLOAD = ''").toString();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectIncompleteInvoices);) {
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					if (rs.getInt("PROGID") == 0) {
						ReceivedInvoicesCheckListView.imageIncompleteInvoices = okImage;
					} else {
						ReceivedInvoicesCheckListView.imageIncompleteInvoices = smartmodeImage;
					}
				}
			}
		} catch (SQLException ex) {
			// When the SQL fails, this row shows the blank icon and the other two checks still
			// run.
			ReceivedInvoicesCheckListView.imageIncompleteInvoices = emptyImage;
			ReceivedInvoicesCheckListView.log.error("Errore in reperimento numero fatture non completamente scaricate per sequenza attivit\u00e0: " + ex);
		}
	}

	/**
	 * Inizializza la variabile imageAssignSupplierToVatNumber per assegnare i fornitori alla partita IVA
	 */
	private static void setImageAssignSupplierToVatNumber() {
		// Counts downloaded invoices (DOWNLOAD = 'S') whose CONTO is empty, meaning no supplier
		// account has been assigned yet.
		String selectNotSupplier = new StringBuilder().append("SELECT COUNT(CONTO) AS CONTIMANCANTI FROM ").
				append(SqlLibrary.getInstance().getFileLibraryName("FTXCI00F")).append(" WHERE CONTO = '' AND DOWNLOAD = 'S'").toString();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectNotSupplier);) {
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					if (rs.getInt("CONTIMANCANTI") == 0) {
						ReceivedInvoicesCheckListView.imageAssignSupplierToVatNumber = okImage;
					} else {
						ReceivedInvoicesCheckListView.imageAssignSupplierToVatNumber = smartmodeImage;
					}
				}
			}
		} catch (SQLException ex) {
			ReceivedInvoicesCheckListView.imageAssignSupplierToVatNumber = emptyImage;
			ReceivedInvoicesCheckListView.log.error("Errore in reperimento numero fornitori per sequenza attivit\u00e0: " + ex);
		}
	}

	/**
	 * Inizializza la variabile imageAssignProtocolAccounting per assegnare i dati contabili
	 */
	private static void setImageAssignProtocolAccounting() {
		// Counts FTXCF00F rows with NONPFF zero whose FTXCI00F invoice is downloaded and already
		// has a CONTO, so only invoices that passed the two earlier steps are counted here.
		String selectNotProtocol = new StringBuilder().append("SELECT COUNT(*) AS CONT FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTXCF00F")).append(" FF WHERE FF.NONPFF = 0")
				.append(" AND EXISTS (SELECT 1 FROM ").append(SqlLibrary.getInstance().getFileLibraryName("FTXCI00F")).append(" FI WHERE FI.PROGID = FF.PROGID AND FI.DOWNLOAD = 'S' AND CONTO <> '')")
				.toString();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectNotProtocol);) {
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					if (rs.getInt("CONT") == 0) {
						ReceivedInvoicesCheckListView.imageAssignProtocolAccounting = okImage;
					} else {
						ReceivedInvoicesCheckListView.imageAssignProtocolAccounting = smartmodeImage;
					}
				}
			}
		} catch (Exception ex) {
			// This catch takes any exception, not just SQLException as in the two checks above.
			ReceivedInvoicesCheckListView.imageAssignProtocolAccounting = emptyImage;
			ReceivedInvoicesCheckListView.log.error("Errore in reperimento numero documenti senza estremi per sequenza attivit\u00e0: " + ex);
		}
	}

	@Override
	public void setFocus() {
	}

	private ColumnLabelProvider getLabelProvider() {
		return new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				ReceivedInvoicesCheckListElement elm = (ReceivedInvoicesCheckListElement) element;
				return elm.getText();
			}

			@Override
			public String getToolTipText(Object element) {
				return null;
			};

			@Override
			public Image getImage(Object element) {
				// Each row's icon is the static field for its step, read at paint time, so it
				// reflects the most recent setRefresh.
				ReceivedInvoicesCheckListElement e = (ReceivedInvoicesCheckListElement) element;
				switch (e) {
				case INCOMPLETE_INVOICES:
					return imageIncompleteInvoices;
				case ASSIGN_SUPPLIER_TO_VAT_NUMBER:
					return imageAssignSupplierToVatNumber;
				case ASSIGN_PROTOCOL_ACCOUNTING:
					return imageAssignProtocolAccounting;
				default:
					return null;
				}
			};
		};
	}

	/**
	 * Aggiunge gli ascoltatori agli eventi riguardanti le operazioni uniche
	 * 
	 * @param viewer
	 */
	private void addListeners(TableViewer viewer) {
		viewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				ReceivedInvoicesCheckListElement element = (ReceivedInvoicesCheckListElement) selection.getFirstElement();
				// Each row starts its own job, and each job gets a new GridTableViewer built on
				// the view's parent composite.
				switch (element) {
				case INCOMPLETE_INVOICES:
					// When this check returns true, the download step is skipped; it gets the step
					// label and the shell.
					if (ReceivedElectronicInvoicesUtils.isReceivedInvoicesWithoutXCModuleExpired(ReceivedInvoicesCheckListElement.INCOMPLETE_INVOICES.getText(),viewer.getControl().getShell())) {
						break;
					}
					Map<String, String> invoicesMap = ReimDB.getIncompleteInvoices();
					// The download job is scheduled only when there are incomplete invoices; an
					// empty map does nothing.
					if (!invoicesMap.isEmpty()) {
						// The false argument and the map of incomplete invoices are passed
						// straight to the job, which runs after schedule() returns.
						new ReceivedInvoicesElaboratesJob("Download fatture ricevute...", new GridTableViewer(parent), false, invoicesMap).schedule();
					}
					break;
				case ASSIGN_SUPPLIER_TO_VAT_NUMBER:
					new RetrieveSuppliersJob("Assegnazione fornitori a partita IVA...", new GridTableViewer(parent)).schedule();
					break;
				case ASSIGN_PROTOCOL_ACCOUNTING:
					new RetrieveAccountingTransactionJob("Assegnazione estremi contabili...", new GridTableViewer(parent)).schedule();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Invocato quando viene aggiornato il db con nuove fatture
	 * 
	 * @param event
	 */
	public void observerEvents(@Observes @Annotations.ReceivedInvoicesCheckListViewRefresh Annotations.ReceivedInvoicesCheckListViewRefreshEvent event) {
		// Runs the same refresh as the toolbar button, so the icons follow database changes
		// without a manual reload.
		ReceivedInvoicesCheckListView.setRefresh();
	}

}
