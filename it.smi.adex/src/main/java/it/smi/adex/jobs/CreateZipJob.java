/*
 * Asks a web-service connector to build a zip for each selected record that has a PROGID, stores
 * the returned state in the record's STATO field and collects per-record error messages in a
 * static map. The connector is chosen per record from SERVTRA; if it cannot be obtained, a
 * login-error event is fired on the display thread and the whole job is cancelled. Grid rows are
 * refreshed asynchronously on the UI thread. The job is its own scheduling rule and conflicts with
 * every CreateZipJob, so these jobs run one at a time. WSCSelector.logout runs in finally on every
 * exit.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.WebSuiteConnector;
import it.smi.adex.widgets.GridWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.event.Event;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;

public class CreateZipJob extends Job implements ISchedulingRule {


	   final GridWrapper wrapper;
		private final SimpleRecord[] selection;
		final Object input;
		/**
		 * Shared by all instances, cleared at the start of each run and read through getErrors()
		 * after it.
		 */
		private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
		/**
		 * Holds the exception text for the runnable that fires the login-error event.
		 */
		private String message;
		private final Event<Annotations.ErrorLoginEvent> evento = new Event<>(Annotations.ErrorLogin.class);

		
		public CreateZipJob(String name,
				GridTableViewer viewer, List<SimpleRecord> list) {
			super(name);
			this.wrapper = GridWrapper.get(viewer);

			this.selection = list.toArray(new SimpleRecord[0]);
			this.input = viewer.getInput();
			// Combined with isConflicting, this makes the job manager run CreateZipJob instances
			// one after another.
			setRule(this);
		}
 
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				wrapper.getProvider().getMetadata();

				monitor.beginTask("Conferma fatture per invio manuale...", this.selection.length);


				// Clearing here means errors from a previous run are lost once a new run starts.
				errors.clear();
				for (SimpleRecord record : selection	) {
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}

					// Records without PROGID are skipped but still count as one unit of work.
					if (record.get("PROGID")!=null) {

						 WebSuiteConnector wsc = null;
						try {
							// A failure here cancels the remaining records; records already
							// processed keep their new STATO.
							wsc = WSCSelector.getWSC((String) record.get("SERVTRA"));
						} catch (Exception e) {
							 message = e.getMessage();
							 Display.getDefault().asyncExec(new Runnable() {
									public void run() {
										Annotations.ErrorLoginEvent errorLogin = new Annotations.ErrorLoginEvent(message);
										evento.fire(errorLogin);
									}
							    });
							return Status.CANCEL_STATUS;
						}



						// PROGID is turned into text and parsed, so any value whose text is an
						// integer is accepted; other text throws and the job ends with ERROR.
						Map<String, Exception> statoFattura = wsc.createZip(Integer.valueOf(String.valueOf(record.get("PROGID"))));
						Set<Map.Entry<String, Exception>> entry = statoFattura.entrySet();
						// Only the first entry is used: its key is the new state and its value an
						// error. With an error, the message is recorded and STATO changes only if
						// the key is not null; without one, STATO takes the key as is.
						if (entry.size()>0) {
							Map.Entry<String, Exception> keyVal = entry.iterator().next();
							Exception err = keyVal.getValue();
							if (err!=null) {
								setMessage(err.getMessage(), record);
								if (keyVal.getKey()!=null) record.set("STATO", keyVal.getKey());
							} else {
								record.set("STATO", keyVal.getKey());
							}
						}
						// Skips the refresh once the grid is gone; the runnable checks again
						// because the control may be disposed before it runs.
						if(!wrapper.getViewer().getControl().isDisposed()){
							wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								ColumnViewer vv = wrapper.getViewer();
															
								if (vv.getControl().isDisposed()) return;
								// If the viewer input changed meanwhile, the equal record in the
								// new content is found and given the new STATO before being
								// refreshed.
								if (vv.getInput()==input) {
									vv.update(record, null);
								} else {
									GenericsContentProvider gcp = (GenericsContentProvider) vv.getContentProvider();
									SimpleRecord newElem = gcp.findEqualRecord(record);
									if (newElem!=null) {
										newElem.set("STATO", record.get("STATO"));
										vv.update(newElem, null);
									}
								}
							}
						});
					}
					monitor.worked(1);
				}
					
				}
			} catch (Throwable t) {
				t.printStackTrace();
				return new Status(IStatus.ERROR, CreateZipJob.class.getName(), t.toString(), t);
			} finally {
				// Runs on success, cancel and error alike, including after a connector lookup
				// failure.
				WSCSelector.logout();
			}
			return Status.OK_STATUS;
		}
		
		private void setMessage (String message, SimpleRecord elem) {
			// Null or empty messages are ignored, and only the first message per record is kept.
			if (message == null || message.isEmpty()) return;
			if (!errors.containsKey(elem)) errors.put(elem, message);
		}
						
		public static HashMap<SimpleRecord, String> getErrors () {
			return errors;
		}

		@Override
		public boolean contains(ISchedulingRule rule) {
			// A rule contains only itself.
			if (rule==this) return true;
			return false;
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			// Any CreateZipJob, this one included, counts as conflicting.
			return rule instanceof CreateZipJob;
		}

}
