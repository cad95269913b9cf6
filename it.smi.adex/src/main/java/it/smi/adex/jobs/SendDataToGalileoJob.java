/*
 * Runs as a background job that begins an 18-unit task and clears the shared error map. It then
 * reloads the received-invoices management view and the check-list view, if they are open. The
 * reload runs on the UI thread, and the job waits for it before returning OK. Instances of this
 * class conflict with each other, so they never run together.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesCheckListView;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementView;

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

public class SendDataToGalileoJob extends Job implements ISchedulingRule {

	
	/**
	 * Shared by every instance, cleared at the start of each run, and exposed through getErrors.
	 * Nothing in this class adds entries.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	private static final Logger log = Logger.getLogger(SendDataToGalileoJob.class);
	private GridTableViewer viewer = null;
	private final int progressBar = 18;
	

	
	public SendDataToGalileoJob(String name, GridTableViewer viewer ) {
		super(name);
		this.viewer = viewer;
		this.setRule(this);		
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Always true here, so the reload below always runs.
		boolean transferOk = true;
		monitor.beginTask("Trasferimento documenti a Galileo...", progressBar);
		errors.clear();
		monitor.setTaskName("Trasferimento documenti a Galileo...");		
		if (transferOk)
			viewer.getControl().getDisplay().syncExec(new Runnable() {
				public void run()
				{						   
					// findView returns null when the view is not open in the active page. That
					// view is then skipped.
					IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesManagement");
					if (view != null) {
						ReceivedElectronicInvoicesManagementView invoicesView = (ReceivedElectronicInvoicesManagementView) view;
						invoicesView.ricarica();
					}
					view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesCheckList");
					if (view != null) {
						ReceivedElectronicInvoicesCheckListView checkListView = (ReceivedElectronicInvoicesCheckListView) view;
						checkListView.ricarica();
					}
				}
			});					
		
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
	/**
	 * Any other instance of this class conflicts, so sends to Galileo are serialized.
	 */
	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof SendDataToGalileoJob;
	}
}
