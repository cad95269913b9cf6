/*
 * Sends the given invoice data to Discovery XChange through the supplied connector, which reports
 * progress on the job's monitor. A zero count returned by the connector cancels the job with no UI
 * change. Otherwise, the two received-invoices views are reloaded on the UI thread, and a dialog
 * reports how many documents were processed. Instances of this class conflict with each other, so
 * they never run together.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.AbstractSuiteConnector;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesCheckListView;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementView;
import it.smi.adex.xcuploader.XCSuiteConnector;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class SendDataToXCJob extends Job implements ISchedulingRule {


	/**
	 * Shared by every instance and cleared at the start of each run. Nothing in this class adds
	 * entries.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	private static final Logger log = Logger.getLogger(SendDataToXCJob.class);
	private GridTableViewer viewer = null;
	private XCSuiteConnector xcSuiteConnector = null;
	private List<AbstractSuiteConnector.InvoiceInformations> listOfDocumentsFromSend;
	/**
	 * Written by the job thread and read later by the UI runnable for the dialog text.
	 */
	private int invoicesNumber;

	public SendDataToXCJob(String name
			, GridTableViewer viewer
			, XCSuiteConnector xcSuiteConnector
			, List<AbstractSuiteConnector.InvoiceInformations> listOfDocumentsFromSend ) {
		super(name);
		this.viewer = viewer;
		this.xcSuiteConnector = xcSuiteConnector;
		this.listOfDocumentsFromSend = listOfDocumentsFromSend;
		this.setRule(this);		
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		errors.clear();
		invoicesNumber = xcSuiteConnector.sendDataToXC(monitor, listOfDocumentsFromSend);
		// Zero documents means nothing to report: the job returns CANCEL, with no view reload and
		// no dialog.
		if( invoicesNumber == 0 ) return Status.CANCEL_STATUS;

		// asyncExec lets the job return OK right away, while the reload and dialog run later on
		// the UI thread.
		viewer.getControl().getDisplay().asyncExec(new Runnable() {
			public void run()
			{						   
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
				// The dialog is parented to the display's active shell at the moment the runnable
				// executes.
				MessageDialog.openInformation(viewer.getControl().getDisplay().getActiveShell(), 
						"Trasferimento estremi contabili a Discovery XChange", 
						"Sono stati elaborati " + invoicesNumber + " documenti.");	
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
	 * Any other instance of this class conflicts, so sends to XChange are serialized.
	 */
	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof SendDataToXCJob;
	}
}
