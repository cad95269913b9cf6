/*
 * Copies the selected single-certification records in a background Eclipse job, then, on the UI
 * thread, shows an error dialog if the copy failed and reloads the view. The constructor turns the
 * selection set into a new array, so later changes to the set do not reach the job. The type
 * string picks the progress label and is passed on to the copy.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.singleCertification.SingleCertificationCopy;
import it.smi.adex.views.singlecertification.SingleCertificationAView;
import it.smi.adex.widgets.GridWrapper;

import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;

/**
 * Runs SingleCertificationCopy on the selection, then asks the view to reload.
 */
public class CopyCancelReplaceJob extends Job {

	protected GridWrapper wrapper;
	protected SimpleRecord [] selection;
	private String type;
	private IViewPart view;
	
	/**
	 * view must be a SingleCertificationAView, since the UI runnable casts it to that type before
	 * calling ricarica.
	 */
	public CopyCancelReplaceJob(String name, String type, HashSet<SimpleRecord> list, GridTableViewer viewer, IViewPart view) {
		super(name);
		this.type = type;
		this.selection = list.toArray(new SimpleRecord[0]);
		wrapper = GridWrapper.get(viewer);
		this.view = view;
	}

	protected IStatus run(IProgressMonitor monitor) {
		try {
			// "A" means annulment copy and "R" means resend after rejection. Any other value means
			// replacement copy. Each is 5 work units, advanced by the copy through monitor.
			if (type.equals("A"))
				monitor.beginTask("Copia per annullamento...", 5);
			else if (type.equals("R"))
				monitor.beginTask("Reinvio per Scarto...", 5);
			else monitor.beginTask("Copia per sostituzione...", 5);
			// Cancellation is checked once here, before the copy starts; this method does not
			// check it again.
			if (monitor.isCanceled())
				return Status.CANCEL_STATUS;
			
			final SingleCertificationCopy copy = new SingleCertificationCopy(type, selection, monitor);
			// true means the copy reported an error.
			final boolean isError = copy.copy();
			// If the grid is already disposed, neither the error dialog nor the reload runs.
			if (!wrapper.getViewer().getControl().isDisposed()) 
				wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {				
					@Override
					public void run() {
						// openError is modal, so the reload below runs only after the user closes
						// the dialog; without an error the reload runs at once.
						if (isError)
							MessageDialog.openError(Display.getDefault().getActiveShell(), "Errore", "Errore durante l'operazione di copia.");
						((SingleCertificationAView)view).ricarica(wrapper.getViewer());
					}

				}); 
		} catch (Throwable t) {
			t.printStackTrace();
			// Only a thrown exception, including a null type failing on equals, gives an ERROR
			// status; a copy that reports an error still ends with OK.
			return new Status(IStatus.ERROR, CopyCancelReplaceJob.class.getName(), "Errore durante l'operazione di copia.", t);
		}		
		return Status.OK_STATUS;
	}

}
