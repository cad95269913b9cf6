/*
 * Links suppliers to VAT numbers in a background job. It gets the number of suppliers to read from
 * ReceivedElectronicInvoicesSAPReimDB, queries the distinct supplier rows of FTXCI00F that still
 * have an empty CONTO, and hands each row to lookInMemoryOrReadGOFFE. It then reloads the SAP
 * invoice and check list views on the UI thread and builds the status. retrieveSuppliers passes
 * any SQL failure back to run through the retrieveError field, so both must run on the same
 * instance and in that order.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesSAPReimDB;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementSAPView;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesSAPCheckListView;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class ReceivedElectronicInvoicesSAPRetrieveSuppliersJob extends Job implements ISchedulingRule {
	private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesSAPRetrieveSuppliersJob.class);
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	private GridTableViewer viewer = null;
	private int suppliersNumber;
	/**
	 * Written only by retrieveSuppliers and read at the end of run. Null means the query completed
	 * or was canceled.
	 */
	private SQLException retrieveError = null;
	
	public ReceivedElectronicInvoicesSAPRetrieveSuppliersJob(String jobTitle, GridTableViewer viewer){
		super(jobTitle);
		this.viewer = viewer;
		this.setRule(this);
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		this.suppliersNumber = ReceivedElectronicInvoicesSAPReimDB.initReadingSuppliers();
		// A zero count returns before errors is cleared, so the previous run's entries stay
		// visible and the views are not reloaded.
		if(this.suppliersNumber == 0) return Status.CANCEL_STATUS;
		// The count from initReadingSuppliers sets the total work units, and each processed row
		// adds one.
		monitor.beginTask("Assegnazione fornitori a partita IVA...", this.suppliersNumber);
		errors.clear();
		// Reset on each run because the same Job instance can be scheduled again and would
		// otherwise report an older failure.
		this.retrieveError = null;
		monitor.setTaskName("Assegnazione fornitori a partita IVA...");
		retrieveSuppliers(this.suppliersNumber, monitor);
		// This runs even when the supplier query failed, because retrieveSuppliers logs and
		// records SQLException.
		viewer.getControl().getDisplay().syncExec(new Runnable() {
			public void run() {
				IViewPart view = 
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.findView("it.smi.adex.v.ReceivedElectronicInvoicesManagementSAP");
				if(view != null){
					ReceivedElectronicInvoicesManagementSAPView invoicesView = (ReceivedElectronicInvoicesManagementSAPView) view;
					invoicesView.ricarica();
				}
				
				view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesSAPCheckList");
				if(view != null){
					ReceivedElectronicInvoicesSAPCheckListView checkListView = (ReceivedElectronicInvoicesSAPCheckListView) view;
					checkListView.ricarica();
				}
			}
		});
		// An SQL error is reported ahead of cancellation. A canceled monitor gives CANCEL_STATUS
		// only when there is no such error.
		if(this.retrieveError != null){
			return new Status(IStatus.ERROR, "it.smi.adex", "Errore in reperimento fornitore: " + this.retrieveError.getMessage(), this.retrieveError);
		}
		return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}
	
	public static HashMap<SimpleRecord, String> getErrors() {
		return errors;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		if (rule == this)
			return true;
		return false;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		if (rule instanceof ReceivedElectronicInvoicesSAPRetrieveSuppliersJob)
			return true;
		return false;
	}
	
	public void retrieveSuppliers(int totalSupplier, IProgressMonitor monitor){
		
		StringBuilder supplierSelect = new StringBuilder();
		
		// DISTINCT spans every listed column. A VAT number whose name or address differs between
		// rows therefore comes back more than once and is looked up once per row.
		supplierSelect.append("SELECT ")
			.append("DISTINCT IDCODCED, DENOMCED, NOMECED, COGNOCED, INDICED, CIVICED, COMUCED, IDPAECED, CAPCED, PROVCED, CODFICED, NAZICED, CDDITTA")
			.append(" FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName("FTXCI00F"))
			.append(" WHERE CONTO = '' AND DOWNLOAD = 'S' AND IDCODCED <> ''");
		
		// Try-with-resources closes the result set and the statement on a normal end, on a cancel
		// break and on SQLException.
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(supplierSelect.toString());
				ResultSet rs = ps.executeQuery();){
			
			while(rs.next()){
				// Cancellation is checked before each row, so a cancel takes effect between rows
				// and never halfway through one.
				if(monitor.isCanceled()) break;
				String vatNumber = rs.getString("IDCODCED").trim();
				String denomXml = rs.getString("DENOMCED");
				String nomeXml = rs.getString("NOMECED");
				String cognomeXml = rs.getString("COGNOCED");
				String indirizzoXml = rs.getString("INDICED");
				String civicoXml = rs.getString("CIVICED");
				String comuneXml = rs.getString("COMUCED");
				String idPaeseXml = rs.getString("IDPAECED");
				String capXml = rs.getString("CAPCED");
				String provinciaXml = rs.getString("PROVCED");
				String codFiscaleXml = rs.getString("CODFICED");
				String nazioneXml = rs.getString("NAZICED");
				String dittaCodeXml = rs.getString("CDDITTA");
				
				ReceivedElectronicInvoicesSAPReimDB.lookInMemoryOrReadGOFFE(vatNumber, denomXml, nomeXml, cognomeXml, indirizzoXml, civicoXml, comuneXml, idPaeseXml, capXml, provinciaXml, codFiscaleXml, nazioneXml, dittaCodeXml);
				// The supplier counter advances only when automatic accounting is on.
				if(ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()){
					ReceivedElectronicInvoicesSAPReimDB.countSupplier();
				}
				monitor.worked(1);
					
			}
			
			
		} catch (SQLException e) {
			// An SQL error skips the remaining rows. The caller still refreshes the views and
			// returns an error status.
			log.error("Errore in reperimento fornitore: " + e.getMessage(),e);
			this.retrieveError = e;
		}
		
	}
	
}
