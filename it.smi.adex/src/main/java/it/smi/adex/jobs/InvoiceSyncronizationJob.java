/*
 * Background job that runs the invoice synchronization and then reloads the bound grid on the UI
 * thread. A failure is only logged: the job still reports OK and still reloads the grid. The job
 * can serve as its own scheduling rule, and under it every instance of this class conflicts with
 * every other.
 */
package it.smi.adex.jobs;

import it.smi.adex.utils.FTESynchronization;
import it.smi.adex.widgets.GridWrapper;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

public class InvoiceSyncronizationJob extends Job implements
		ISchedulingRule {

	private GridTableViewer viewer = null;
	
	public InvoiceSyncronizationJob(String name,
			GridTableViewer gridTableViewer) {
		super(name);
		viewer = gridTableViewer;
	}

	private static final Logger log = Logger.getLogger(InvoiceSyncronizationJob.class);

	@Override
	protected synchronized IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Sincronizzazione fatture...", 1);
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		try {
			FTESynchronization.go();
		} catch (Exception e) {
			// The exception is only logged as text, so the stack trace is not passed to the
			// logger.
			log.error("Errore in sincronizzazione fatture, job terminato: "+e);
		}
		monitor.worked(1);
		monitor.done();
		// Skipping the reload when the widget is already gone avoids touching a disposed SWT
		// control after its view has closed.
		if (! viewer.getControl().isDisposed()){
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					GridWrapper.get(viewer).reload();
				}
			});
		}
		return Status.OK_STATUS;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		if(rule == this) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof InvoiceSyncronizationJob;
	}

}
