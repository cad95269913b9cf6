/*
 * Retrieves received electronic invoices in a background job, starting from the minimum date that
 * ReimDB reports. When the returned count is not zero, it refreshes up to four invoice views on
 * the UI thread. Two views are reloaded directly, the received invoices management view is
 * refreshed by firing a ReceivedInvoicesManagementViewRefresh event, and the received invoices
 * check list only gets its static refresh flag set. The job is its own scheduling rule and
 * conflicts with any other instance of this class.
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

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class RetrieveAccountingTransactionJob extends Job implements ISchedulingRule {
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	private static final Logger log = Logger.getLogger(RetrieveAccountingTransactionJob.class);
	private GridTableViewer viewer = null;
	private int invoicesNumber;
	
	public RetrieveAccountingTransactionJob(String jobTitle, GridTableViewer viewer) {
		super(jobTitle);
		this.viewer = viewer;
		this.setRule(this);
	}

	protected IStatus run(IProgressMonitor monitor) {
		IStatus ris = Status.OK_STATUS;
		// The minimum date is read first and handed to retrieveInvoices, together with the monitor
		// and a false flag.
		int minimumDate = ReimDB.retrieveMinimumDate();
		errors.clear();
		
		invoicesNumber = ReceivedElectronicInvoicesUtils.retrieveInvoices(minimumDate, monitor, false);
		// A zero count ends the run with CANCEL_STATUS and skips every view refresh. The errors
		// map has already been cleared by then.
		if(this.invoicesNumber == 0) return Status.CANCEL_STATUS;
		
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
					// The event is fired only when the view is open. The view object itself is not
					// used.
					Event<Annotations.ReceivedInvoicesManagementViewRefreshEvent> eventRefresh = new Event<Annotations.ReceivedInvoicesManagementViewRefreshEvent>(Annotations.ReceivedInvoicesManagementViewRefresh.class);
			    	
					Annotations.ReceivedInvoicesManagementViewRefreshEvent refreshEvent = new Annotations.ReceivedInvoicesManagementViewRefreshEvent();
					
			    	eventRefresh.fire(refreshEvent);
				}
				view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedInvoicesCheckList");
				if(view != null){
					// A static call sets the refresh flag, and no reload is triggered here.
					ReceivedInvoicesCheckListView.setRefresh();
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
		// Any instance of this class conflicts, so the job manager runs these retrievals one after
		// another.
		if (rule instanceof RetrieveAccountingTransactionJob)
			return true;
		return false;
	}

}
