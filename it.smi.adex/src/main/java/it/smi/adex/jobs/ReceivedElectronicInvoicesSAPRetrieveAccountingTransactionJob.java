/*
 * Runs invoice retrieval through ReceivedElectronicInvoicesSAPUtils as a background job. Then, on
 * the UI thread, it reloads the SAP invoice management view and the SAP check list view if either
 * is open. The job is its own scheduling rule and conflicts with every instance of this class, so
 * two of these retrievals never run at the same time. The static errors map is shared by all
 * instances and emptied at the start of each run.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesSAPUtils;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementSAPView;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesSAPCheckListView;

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

public class ReceivedElectronicInvoicesSAPRetrieveAccountingTransactionJob extends Job implements ISchedulingRule {
	/**
	 * Shared by every instance and exposed through getErrors, so readers see whatever the latest
	 * run left in it.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesSAPRetrieveAccountingTransactionJob.class);
	private GridTableViewer viewer = null;
	
	public ReceivedElectronicInvoicesSAPRetrieveAccountingTransactionJob(String jobTitle, GridTableViewer viewer) {
		super(jobTitle);
		this.viewer = viewer;
		// Together with contains and isConflicting, this makes the job manager hold back a second
		// instance until the first one finishes.
		this.setRule(this);
	}

	protected IStatus run(IProgressMonitor monitor) {
		errors.clear();
		IStatus ris = Status.OK_STATUS;
		
		try{
			// A failure here is logged and reported in the returned status. The run still refreshes the views.
			ReceivedElectronicInvoicesSAPUtils.retrieveInvoices(monitor);
		}catch(Exception e){
			log.error(e.getMessage(),e);
			ris = new Status(IStatus.ERROR, ReceivedElectronicInvoicesSAPRetrieveAccountingTransactionJob.class.getName(), e.getMessage(), e);
		}
		
		// Cancellation outranks failure. A canceled run returns CANCEL_STATUS even if retrieval
		// threw, and it skips the view refresh.
		if(monitor.isCanceled()) return Status.CANCEL_STATUS;
		
		// syncExec blocks this worker thread until the views have reloaded, because workbench
		// pages must be used on the UI thread.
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
		
		return ris;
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
		if (rule instanceof ReceivedElectronicInvoicesSAPRetrieveAccountingTransactionJob)
			return true;
		return false;
	}

}
