/*
 * Runs in the background over a selected set of records, sending each record's PROGID alone to
 * GestoreIXPeppol.elabora, either as a preview only or for full processing. Per-record failure
 * messages go into a static map that every instance shares; it is cleared at the start of each run
 * and read back through getErrors and getError. When a record succeeds outside preview, its STATO
 * is set and its grid row is refreshed on the display thread. The job is its own scheduling rule
 * and conflicts with any other PEPPOLSendJob, so two of them never run at once.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.preferences.PEPPOLPreviewPrefPage;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.ix.GestoreIXPeppol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.event.Event;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

public class PEPPOLSendJob extends Job implements ISchedulingRule {

	final GridWrapper wrapper;
	private final SimpleRecord[] selection;
	final Object input;
	/**
	 * Shared by all instances and keyed by the record object, so its contents always reflect only
	 * the most recent run of any send job.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	private boolean soloAnteprima = false;
	
	public PEPPOLSendJob(String name, GridTableViewer viewer, HashSet<SimpleRecord> list, boolean justPreview) {
		super(name);
		this.wrapper = GridWrapper.get(viewer);
		this.selection = list.toArray(new SimpleRecord[0]);
		// Saved so that each refresh can tell whether the viewer has been given new input while
		// the job was running.
		this.input = viewer.getInput();
		this.soloAnteprima = justPreview;
		// Used as the rule, together with contains and isConflicting below, this serialises send
		// jobs against each other.
		setRule(this);
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			if(this.soloAnteprima)
				monitor.beginTask("Anteprima ...", this.selection.length);
			else if(!SettingsUtils.getInstance().useIXServicePEPPOL())
				monitor.beginTask("Estrazione xml...", this.selection.length);
			else
				monitor.beginTask("Estrazione xml e invio DDT...", this.selection.length);
			
			// Cleared before processing, so callers of getErrors see an empty map until new
			// failures arrive.
			PEPPOLSendJob.errors.clear();
			
		 	Map<Integer, Exception> risultatoElaborazione =  new HashMap<Integer, Exception>();
		 	HashMap<Integer, ArrayList<SimpleRecord>> sel = new HashMap<Integer, ArrayList<SimpleRecord>>();
		 	
		 	
		 	GestoreIXPeppol ges = new GestoreIXPeppol();
		 	
		 	for (final SimpleRecord elem : this.selection){
				if(monitor.isCanceled()){
					return Status.CANCEL_STATUS;
				}
				
	 			// A PROGID that does not parse as an integer is recorded as this record's error
	 			// and only this record is skipped.
	 			int key;
	 			try {
	 				key = Integer.valueOf(String.valueOf(elem.get("PROGID")));
	 			} catch (NumberFormatException e) {
	 				setMessage(e.getMessage(), elem);
	 				continue;
	 			}

				// Each call gets a one-element list, and the returned map is looked up by that
				// same PROGID.
				List<Integer> ddt= new ArrayList<>();
				ddt.add(key);
				
				risultatoElaborazione= ges.elabora(ddt, this.soloAnteprima, PEPPOLPreviewPrefPage.getPreviewMode());
				// If the key is absent, nothing is recorded and STATO is left alone, but the
				// record is still grouped and refreshed.
				if (risultatoElaborazione.containsKey(key)) {
				 	Exception err=risultatoElaborazione.get(key);
				 	if (err !=  null) {
				 		setMessage(err.getMessage(), elem);

				 	}else if (!this.soloAnteprima) {
				 		
				 		// With the IX service enabled the state becomes "A"; otherwise it becomes
				 		// "V".
				 		if (SettingsUtils.getInstance().useIXServicePEPPOL())
				 			elem.set("STATO", "A");
				 		else
				 			elem.set("STATO", "V");
				 		
				 	}
				 	
				}

				// Groups records by PROGID, so a second record with the same PROGID is appended to
				// the existing list.
				if (sel.containsKey(key)) {
					sel.get(key).add(elem);
				}else {
					ArrayList<SimpleRecord>value = new ArrayList<>();
					value.add(elem);
					sel.put(Integer.valueOf(String.valueOf(elem.get("PROGID"))), value);
				}

	 			// If the grid control is already disposed, the row is not refreshed and no
	 			// progress is reported for this record.
	 			if (!this.wrapper.getViewer().getControl().isDisposed()) {
					this.wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
						public void run() {
							ColumnViewer vv = wrapper.getViewer();
							// If the input is the same, the record itself is repainted. Otherwise
							// the equal record is found in the current content and given this
							// STATO.
							if (vv.getInput()==input)
								vv.update(elem, null);
							else {
								GenericsContentProvider gcp = (GenericsContentProvider) vv.getContentProvider();
								SimpleRecord newElem = gcp.findEqualRecord(elem);
								if (newElem!=null) {
									newElem.set("STATO", elem.get("STATO"));
									vv.update(newElem, null);
								} 
							}
						}
					});
					monitor.worked(1);
				}
			}
	
		} catch (Throwable t) {
			t.printStackTrace();
		}finally {
			// Because this sits in finally, the event is fired after a normal finish, a cancel or
			// an error alike.
			Event<Annotations.PEPPOLEnabledSendEvent> evento = new Event<Annotations.PEPPOLEnabledSendEvent>(new Class[] { Annotations.EnabledSend.class });
			final Annotations.PEPPOLEnabledSendEvent enabledSend = new Annotations.PEPPOLEnabledSendEvent();
			evento.fire(enabledSend);
		}
		return Status.OK_STATUS;
	}



	/**
	 * Only the first non-empty message per record is kept; later ones for the same record are
	 * ignored.
	 */
	private void setMessage(String message, SimpleRecord elem) {
		if(message!=null && !message.isEmpty() && !errors.containsKey(elem)) {
			errors.put(elem, message);
		}
	}

	public static HashMap<SimpleRecord, String> getErrors() {
		return errors;
	}
	
	/**
	 * Tries a direct map lookup first, then scans the keys with the metadata's areRecordsEqual, so
	 * a record reloaded into the viewer still finds its error; returns null when nothing matches.
	 */
	public static String getError(SimpleRecord record, GenericsContentProvider gcp) {
		if (errors.containsKey(record)) {
			return errors.get(record);
		}
		for (SimpleRecord recordWithError : errors.keySet()) {
			boolean equalRecords = gcp.getMetadata().areRecordsEqual(record, recordWithError);
			if (equalRecords)
				return errors.get(recordWithError);
		}
		return null;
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
		// Any other send job conflicts, whatever its selection.
		return rule instanceof PEPPOLSendJob;
	}
}
