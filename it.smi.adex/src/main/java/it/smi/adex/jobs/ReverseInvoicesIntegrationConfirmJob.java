/*
 * Confirms selected invoice records one by one through AbstractSuiteConnector.confirmation, using
 * each record's PROGID. It collects one message per failed record in the static errors map that
 * getErrors returns. After the loop, if the grid control is still alive, it fires a
 * ReverseInvoicesIntegrationViewRefresh event asynchronously on the UI thread. The job is its own
 * scheduling rule and conflicts with every instance of this class.
 */
package it.smi.adex.jobs;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.AbstractSuiteConnector;
import it.smi.adex.utils.Annotations;
import it.smi.adex.widgets.GridWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Control;

/**
 * Job per la conferma manuale delle fatture
 *
 */
public class ReverseInvoicesIntegrationConfirmJob extends Job implements ISchedulingRule {
	final GridWrapper wrapper;
	private final SimpleRecord[] selection;
	final Object input;
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationConfirmJob.class);
	
	public ReverseInvoicesIntegrationConfirmJob(String jobTitle, GridTableViewer viewer, List<SimpleRecord> list) {
		super(jobTitle);
		this.wrapper = GridWrapper.get(viewer);
		// The selection is copied into an array at construction, so later changes to the caller's
		// list do not affect the run.
		this.selection = list.toArray(new SimpleRecord[0]);
		this.input = viewer.getInput();
		this.setRule(this);
	}

	protected IStatus run(IProgressMonitor monitor) {
		IStatus ris = Status.OK_STATUS;
		try{
			
			// Total work is the selection size, but records with a null PROGID are skipped without
			// a worked call, so the bar can stop short.
			monitor.beginTask(Messages.confermamanualefatture+"...", this.selection.length);
			errors.clear();
			
			for (SimpleRecord elem : this.selection){
				
				// A cancel returns at once, with no refresh event for the records already
				// confirmed.
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				if(elem.get("PROGID") != null){

					// A non-numeric PROGID or a failed confirmation is recorded as this record's
					// error, and the loop goes on with the next record.
					try{
					// PROGID passes through String.valueOf first, so both the Integer 42 and the
					// String "42" give 42.
					Map<String, Exception> statoFattura = AbstractSuiteConnector.confirmation(Integer.valueOf((String.valueOf(elem.get("PROGID")))));
					
					Set<Map.Entry<String, Exception>> entry = statoFattura.entrySet();
					// Only the first entry from the map's iterator is read, and a null exception
					// in it counts as success.
					if(entry.size() > 0){
						Map.Entry<String, Exception> keyVal = entry.iterator().next();
						
						Exception err = keyVal.getValue();
						if(err != null) setMessage(err.getMessage(),elem);
						
					}
					}catch(Exception e){
						log.error("Errore in conferma manuale fattura: " + e.getMessage());
						// Falls back to toString when the exception has no message, so the record
						// still gets an entry.
						setMessage(e.getMessage() != null ? e.getMessage() : e.toString(), elem);
					}
					
					monitor.worked(1);
				}

			}
			
			final Control controlView = this.wrapper.getViewer().getControl();
			
			@SuppressWarnings("unchecked")
			final Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent> event = new Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent>(Annotations.ReverseInvoicesIntegrationViewRefresh.class);
			
			// A disposed grid gets no refresh. asyncExec lets the job finish without waiting for
			// the UI thread.
			if(!controlView.isDisposed()){
				controlView.getDisplay().asyncExec(new Runnable(){
					public void run(){
						
						Annotations.ReverseInvoicesIntegrationViewRefreshEvent refreshReverseInvoicesIntegrationView = new Annotations.ReverseInvoicesIntegrationViewRefreshEvent();
						
						event.fire(refreshReverseInvoicesIntegrationView);
						
					}
				});
	        }

				
			
		}catch(Throwable t){
			// Any other failure is logged, and the run still returns OK_STATUS.
			log.error("Errore in esecuzione del job di conferma manuale fatture: " + t.getMessage());
			t.printStackTrace();
		}
		return ris;
		
	}
	
	/**
	 * Ignores null or empty messages and keeps the first message recorded for each record.
	 */
	private void setMessage(String message, SimpleRecord elem) {
		if (message != null && !message.isEmpty()){
			if(!errors.containsKey(elem)){
				errors.put(elem, message);
			}
		}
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

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		if (rule instanceof ReverseInvoicesIntegrationConfirmJob)
			return true;
		return false;
	}
}
