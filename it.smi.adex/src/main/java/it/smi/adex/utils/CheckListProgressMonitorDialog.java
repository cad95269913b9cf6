package it.smi.adex.utils;

import it.smi.adex.utils.ActionData.ActionState;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Progress dialog that lists the jobs of a run with their outcome. It stays open when the run
 * ends, so the list can be read; the cancel button then reads "Chiudi" and closes it.
 */
public class CheckListProgressMonitorDialog extends ProgressMonitorDialog {

	private static CheckListProgressMonitorDialog current;
	private List jobList;
	private ActionData[] jobs = new ActionData[0];
	private boolean finished;

	public CheckListProgressMonitorDialog(Shell parent) {
		super(parent);
		current = this;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control c = super.createDialogArea(parent);
		jobList = new List(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.heightHint = 200;
		jobList.setLayoutData(gd);
		return c;
	}

	@Override
	protected void finishedRun() {
		decrementNestingDepth();
		clearCursors();
		finished = true;
		if (cancel != null && !cancel.isDisposed()) {
			cancel.setText("Chiudi");
			cancel.setEnabled(true);
		}
	}

	@Override
	protected void cancelPressed() {
		if (finished)
			close();
		else
			super.cancelPressed();
	}

	private void refresh() {
		if (getShell() == null || getShell().isDisposed())
			return;
		getShell().getDisplay().asyncExec(() -> {
			if (jobList == null || jobList.isDisposed())
				return;
			String[] items = new String[jobs.length];
			for (int i = 0; i < jobs.length; i++) {
				ActionData j = jobs[i];
				String mark = j.stato == ActionState.daIniziare ? "[ ]" : j.stato == ActionState.iniziato ? "[>]" : j.esito ? "[OK]" : "[KO]";
				items[i] = mark + " " + j + (j.message != null ? " - " + j.message : "");
			}
			jobList.setItems(items);
		});
	}

	/**
	 * The monitor a run receives, seen as a check-list monitor reporting into the dialog last
	 * created.
	 */
	public static ICheckListProgressMonitor getProgressMonitor(final IProgressMonitor monitor) {
		if (monitor instanceof ICheckListProgressMonitor)
			return (ICheckListProgressMonitor) monitor;
		final CheckListProgressMonitorDialog dlg = current;
		return new ICheckListProgressMonitor() {
			public void beginTask(String name, ActionData[] list) {
				dlg.jobs = list;
				monitor.beginTask(name, list.length);
				dlg.refresh();
			}
			public void jobStarted(ActionData job) {
				job.stato = ActionState.iniziato;
				monitor.subTask(job.toString());
				dlg.refresh();
			}
			public void jobFinished(ActionData job, String message) {
				end(job, true, message);
			}
			public void jobFinishedWithError(ActionData job, String errorMessage) {
				end(job, false, errorMessage);
			}
			private void end(ActionData job, boolean ok, String message) {
				job.stato = ActionState.terminato;
				job.esito = ok;
				job.message = message;
				monitor.worked(1);
				dlg.refresh();
			}
			public void setBlocked(IStatus reason) {
				monitor.setBlocked(reason);
			}
			public void clearBlocked() {
				monitor.clearBlocked();
			}
			public void beginTask(String name, int totalWork) {
				monitor.beginTask(name, totalWork);
			}
			public void done() {
				monitor.done();
			}
			public void internalWorked(double work) {
				monitor.internalWorked(work);
			}
			public boolean isCanceled() {
				return monitor.isCanceled();
			}
			public void setCanceled(boolean value) {
				monitor.setCanceled(value);
			}
			public void setTaskName(String name) {
				monitor.setTaskName(name);
			}
			public void subTask(String name) {
				monitor.subTask(name);
			}
			public void worked(int work) {
				monitor.worked(work);
			}
		};
	}
}
