/*
 * Runs AbstractSuiteConnector.confirmation in the background for each selected record that has a
 * PROGID. It writes the returned state into the record's STATO field, keeps an error message per
 * record, and refreshes the row on the UI thread. Errors go into a static map shared by all
 * instances and read through getErrors. Using itself as the scheduling rule makes ConfirmJob
 * instances run one at a time.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.AbstractSuiteConnector;
import it.smi.adex.utils.Annotations;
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

public class ConfirmJob extends Job implements ISchedulingRule {
	final GridWrapper wrapper;
	private final SimpleRecord [] selection;
	final Object input;
	/**
	 * Static and cleared at the start of each run, so it holds the messages of the current or
	 * latest run only.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	private String message;
	private final Event<Annotations.ErrorLoginEvent> evento = new Event<Annotations.ErrorLoginEvent>(Annotations.ErrorLogin.class);
	
	public ConfirmJob(String name, GridTableViewer viewer, List<SimpleRecord> list) {
		super(name);
		wrapper = GridWrapper.get(viewer);
		this.selection = list.toArray(new SimpleRecord[0]);
		this.input = viewer.getInput();
		setRule(this);
	}
	
	protected IStatus run(IProgressMonitor monitor) {
		try {
			wrapper.getProvider().getMetadata();
			monitor.beginTask("Conferma fatture...", selection.length);
			errors.clear();
			for(final SimpleRecord record : selection) {
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				if(record.get("PROGID") != null) {
					// A PROGID that is not an integer throws NumberFormatException. The error is
					// recorded for that record and the run goes on with the rest of the selection.
					try {
					// Only the first entry of the result is used: its key is the new state and its
					// value is an error. For example, {"X": null} sets STATO to "X"; {"Y": ex}
					// records the error message and also sets STATO to "Y"; {null: ex} records the
					// error message only.
					Map<String, Exception> statoFattura = AbstractSuiteConnector.confirmation(Integer.valueOf(String.valueOf(record.get("PROGID"))));
					Set<Map.Entry<String, Exception>> entry = statoFattura.entrySet();
					if(entry.size() > 0) {
						Map.Entry<String, Exception> keyVal = entry.iterator().next(); 
						Exception err = keyVal.getValue();
						if (err != null) {
							this.setMessage(err.getMessage(), record);
							if (keyVal.getKey() != null) 
								record.set("STATO", keyVal.getKey());	
						} else record.set("STATO", keyVal.getKey());							
					}
					} catch (Throwable t) {
						t.printStackTrace();
						this.setMessage(t.getMessage() != null ? t.getMessage() : t.toString(), record);
					}
					// The row is refreshed even after a failure. If the viewer's input has
					// changed, STATO is copied into the equal record of the new content.
					if (!wrapper.getViewer().getControl().isDisposed()) 
						wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {				
							@Override
							public void run() {
								ColumnViewer vv = wrapper.getViewer();
								if (vv.getControl().isDisposed())
									return;
								if (vv.getInput() == input)
									vv.update(record, null);
								else {
									GenericsContentProvider gcp = (GenericsContentProvider) vv.getContentProvider();
									SimpleRecord newElem = gcp.findEqualRecord(record);
									if (newElem != null) {
										newElem.set("STATO", record.get("STATO"));
										vv.update(newElem, null);
									}
								}
							}
						}); 
						// Work is counted only for records that have a PROGID.
						monitor.worked(1);
				}
			}
		} catch (Throwable t) {
			// Any failure outside a single record's handling stops the loop, but the run still
			// returns OK.
			t.printStackTrace();
		}		
		return Status.OK_STATUS;
	}

	private void setMessage(String message, SimpleRecord elem) {
		// Null and empty messages are ignored, and the first message kept for a record is never
		// overwritten by a later one.
		if (message != null && !message.isEmpty()) {
			if (!errors.containsKey(elem))
				errors.put(elem, message );
		}
	}

	public static HashMap<SimpleRecord, String> getErrors() {
		return errors;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		if (rule == this) {
			return true;
		}
		return false;
	}


	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		// Any two ConfirmJob instances conflict, so the job manager never runs two of them at the
		// same time.
		return rule instanceof ConfirmJob;
	}

}
