/*
 * Assigns suppliers to VAT numbers for received electronic invoices in a background job, after
 * first running the invoice realignment of ControlAndIntegrationOfInvoicesToBeIntegratedJob. It
 * takes the supplier count from ReimDB and lets ReceivedElectronicInvoicesUtils.retrieveSuppliers
 * do the work under the monitor. It then refreshes, on the UI thread, the same four invoice views
 * as RetrieveAccountingTransactionJob. The job is its own scheduling rule and conflicts with every
 * other instance of this class.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesCheckListView;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementView;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedInvoicesCheckListView;

import java.util.HashMap;

import javax.event.Event;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class RetrieveSuppliersJob extends Job implements ISchedulingRule {
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	private GridTableViewer viewer = null;
	private int suppliersNumber;
	
	public RetrieveSuppliersJob(String jobTitle, GridTableViewer viewer) {
		super(jobTitle);
		this.viewer = viewer;
		this.setRule(this);
	}

	protected IStatus run(IProgressMonitor monitor) {
		
		// The realignment runs before the supplier count is read, so it happens even on runs that
		// then stop with a zero count.
		ControlAndIntegrationOfInvoicesToBeIntegratedJob.getInstance().realignmentInvoicesIntegrate();
		
		this.suppliersNumber = ReimDB.initReadingSuppliers();
		if(this.suppliersNumber == 0) return Status.CANCEL_STATUS;
		// The supplier count is the total number of work units given to the monitor.
		monitor.beginTask("Assegnazione fornitori a partita IVA...", this.suppliersNumber);
		// Errors are cleared only when there is work, so a zero-count run leaves the previous
		// entries in place.
		errors.clear();
		monitor.setTaskName("Assegnazione fornitori a partita IVA...");
		ReceivedElectronicInvoicesUtils.retrieveSuppliers(this.suppliersNumber, monitor);
		// syncExec keeps the job running until the views have been refreshed on the UI thread.
		viewer.getControl().getDisplay().syncExec(new Runnable() {
			public void run() {
				IViewPart view = 
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.findView("it.smi.adex.v.ReceivedElectronicInvoicesManagement");
				if(view != null){
					ReceivedElectronicInvoicesManagementView invoicesView = (ReceivedElectronicInvoicesManagementView) view;
					invoicesView.ricarica();
				}
				
				view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesCheckList");
				if(view != null){
					ReceivedElectronicInvoicesCheckListView checkListView = (ReceivedElectronicInvoicesCheckListView) view;
					checkListView.ricarica();
				}
				
				view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedInvoicesManagement");
				if(view != null){
					Event<Annotations.ReceivedInvoicesManagementViewRefreshEvent> eventRefresh = new Event<Annotations.ReceivedInvoicesManagementViewRefreshEvent>(Annotations.ReceivedInvoicesManagementViewRefresh.class);
					Annotations.ReceivedInvoicesManagementViewRefreshEvent refreshEvent = new Annotations.ReceivedInvoicesManagementViewRefreshEvent();
					eventRefresh.fire(refreshEvent);
				}
				view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedInvoicesCheckList");
				if(view != null){
					ReceivedInvoicesCheckListView.setRefresh();
				}
			}
		});
		// The result is OK whether or not the monitor was canceled during supplier retrieval.
		return Status.OK_STATUS;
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
		// Conflicting with all instances of this class keeps supplier assignment runs from
		// overlapping.
		if (rule instanceof RetrieveSuppliersJob)
			return true;
		return false;
	}

}
