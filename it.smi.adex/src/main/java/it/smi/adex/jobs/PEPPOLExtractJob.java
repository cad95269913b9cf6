/*
 * Runs an Eclipse job that either extracts documents (elab "I") or deletes extracted documents
 * (any other value) by calling FTPEWrapper once per selected record. Failures are stored per
 * record in a static map that all instances share and that is cleared at the start of each run. On
 * success the job sets STATO and PROGID on the record and refreshes the grid row on the UI thread.
 * The job is its own scheduling rule, so the scheduler keeps it from running alongside another
 * PEPPOLExtractJob or a conflicting JobWithSelection.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.wrapper.FTPEWrapper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;

public class PEPPOLExtractJob extends Job implements ISchedulingRule,JobWithSelection {

	protected final GridWrapper wrapper;
	protected final TreeSet<SimpleRecord> selection;
	public final Object input;
	protected final String elab;
	
	protected final static HashMap<SimpleRecord,String> errors = new HashMap<SimpleRecord,String>();
	
	public PEPPOLExtractJob(String name, GridTableViewer viewer, HashSet<SimpleRecord> list, String elab) {
		super(name);
		
		wrapper = GridWrapper.get(viewer);
		// The TreeSet uses the metadata's identity comparator, so records that are equal under it
		// are counted once and the loop visits them in comparator order.
		selection = new TreeSet<SimpleRecord>(wrapper.getProvider().getMetadata().createIdentityComparator());
		
		for (SimpleRecord o : list)
			selection.add(o);
		
		input = viewer.getInput();
		
		this.elab = elab;
		setRule(this);
	}
	

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			if (elab.equals("I")) {
				monitor.beginTask("Estrazione DDT...", selection.size());
			}
			else {
				monitor.beginTask("Cancellazione DDT estratti...", selection.size());
			}
			wrapper.getProvider().getMetadata();
			errors.clear();
			for (final SimpleRecord elem : selection) {
				if (monitor.isCanceled()) return Status.CANCEL_STATUS;
				FTPEWrapper caller = new FTPEWrapper();
				boolean res = caller.invoke(elab, (String)elem.get("CDDTFM"),(String)elem.get("TDOCFM"), 
						(BigDecimal)elem.get("NRDFFM"), BigDecimal.ZERO, BigDecimal.ZERO, 
						(String)elem.get("CDCFFM"), (String)elem.get("IPA"));
				if (!res) {
					BigDecimal idErr = caller.getIdErr();
					String message = caller.getErrorMessage();
					// Codes 1 to 4 get fixed messages, code 5 passes the wrapper's own message
					// through, and any other code shows both the code and the message.
					switch( idErr.intValue() ) {
					case 1:
						setMessage("Non trovato il documento da cancellare", elem);
						break;
					case 2: 
						setMessage("Errore nella scrittura dell'archivio di intestazione (FTPEI55F)", elem);
						break;
					case 3: 
						setMessage("Documento già estratto", elem);
						break;
					case 4: 
						setMessage("Documento non trovato", elem);
						break;
					case 5: 
						setMessage(message, elem);
						break;
					default:
						setMessage("Errore non gestito ("+idErr.toPlainString()+" "+message+")", elem);
					}
				}
				else {
					BigDecimal progSend = caller.getProgSend();
					// STATO becomes T after an extraction and B after a deletion; PROGID takes the
					// number the wrapper returns.
					elem.set("STATO", elab.equals("I") ? "T" : "B");
					elem.set("PROGID", progSend);
				}
				
				// Only the asyncExec call is guarded, so monitor.worked runs either way. Widgets
				// are touched inside the Runnable because SWT allows that only on the display
				// thread.
				if (!wrapper.getViewer().getControl().isDisposed())
				wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						ColumnViewer vv = wrapper.getViewer();
						// If the viewer now shows a different input, the updated record is not
						// part of it, so the matching record in the new content receives the
						// copied STATO and PROGID instead.
						if (vv.getInput() == input)
							vv.update(elem, null);
						else {
							GenericsContentProvider gcp = (GenericsContentProvider)vv.getContentProvider();
							SimpleRecord newElem = gcp.findEqualRecord(elem);
				
							if (newElem != null) {
								newElem.set("STATO", elem.get("STATO"));
								if (elem.get("PROGID") != null) newElem.set("PROGID", elem.get("PROGID"));
								vv.update(newElem, null);
							}
						}
					}
				});
				monitor.worked(1);
			}
		} catch (Throwable t) {
			// Any throwable is printed, and the job returns an error status.
			t.printStackTrace();
			return new Status(IStatus.ERROR, getClass().getName(), String.valueOf(t.getMessage()), t);
		}
		return Status.OK_STATUS;
	}

	protected void setMessage(String message, SimpleRecord elem) {
		// Empty messages are dropped, and the first message stored for a record wins.
		if (!message.isEmpty() && !errors.containsKey(elem)) errors.put(elem,message);
	}
	
	public static HashMap<SimpleRecord, String> getErrors() {
		return errors;
	}
	
	/**
	 * Does a direct lookup first, then a linear scan with areRecordsEqual. The scan finds the
	 * error for an equal record that is a different object, for example after the grid was
	 * reloaded.
	 */
	public static String getError(SimpleRecord record,GenericsContentProvider gcp) {
		if (errors.containsKey(record)) return errors.get(record);
		for (SimpleRecord recordWithError : errors.keySet()) {
			boolean equalRecords = gcp.getMetadata().areRecordsEqual(record, recordWithError);
			if (equalRecords) return errors.get(recordWithError);
		}
		return null;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		if (rule == this) return true;
		return false;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		
		if (rule == this) return true;
		
		if (rule instanceof PEPPOLExtractJob) return true;
		
		if (rule instanceof JobWithSelection) {
			TreeSet<SimpleRecord> sel1 = this.getSelection();
			TreeSet<SimpleRecord> sel2 = ((JobWithSelection)rule).getSelection();
			int size1 = getSelection().size();
			int size2 = sel2.size();
			// Another PEPPOLExtractJob has already returned true above, so this branch only
			// applies to other job types. Above 10,000 pairs a conflict is assumed without
			// checking: 200 × 60 = 12,000 conflicts at once, while 100 × 100 = 10,000 still goes
			// on to the scan.
			if ( size1 * size2 > (1000*10) ) return true;
			// mi coloco sul più piccolo
			if (size1 < size2) {
				for (SimpleRecord sr : sel1)
					if (sel2.contains(sr)) return true;
			} else {
				for (SimpleRecord sr : sel2)
					if (sel1.contains(sr)) return true;
			}
			return false;
		}
		return false;
	}


	@Override
	public TreeSet<SimpleRecord> getSelection() {
		return selection;
	}
	
}
