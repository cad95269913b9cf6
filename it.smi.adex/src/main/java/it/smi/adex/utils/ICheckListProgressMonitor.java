/*
 * Progress monitor for a fixed list of ActionData jobs: beginTask receives the whole list, then
 * each job is reported started and finished with a message or an error, while setBlocked and
 * clearBlocked mark waits.
 */
package it.smi.adex.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ICheckListProgressMonitor extends IProgressMonitor {
	public abstract void beginTask(String name,ActionData[] jobs);
	public abstract void jobStarted(ActionData job);
	public abstract void jobFinished(ActionData job,String message);
	public abstract void jobFinishedWithError(ActionData job,String errorMessage);
	public void setBlocked(IStatus reason);
	public void clearBlocked();
}
