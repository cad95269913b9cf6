/*
 * Creates zips for the selected records in the background, one call per record that has a PROGID,
 * through a connector chosen from the record's SERVTRA value. Failures per record go into a static
 * map that is cleared at the start of each run and read through getErrors. A connector failure
 * fires a login-error event on the UI thread and ends the run at once. Otherwise a view-refresh
 * event is posted when the loop finishes. The finally block logs out on every exit path, and the
 * job serves as its own scheduling rule so that two of these jobs never run together.
 */
package it.smi.adex.jobs;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.WebSuiteConnector;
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
import org.eclipse.swt.widgets.Display;

public class ReverseInvoicesIntegrationCreateZipJob extends Job implements ISchedulingRule {

	final GridWrapper wrapper;
    private final SimpleRecord[] selection;
    final Object input;
    /**
     * Static, so every instance shares it. It holds only the latest run's messages, and only the
     * first message per record is kept.
     */
    private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
    private String message;

    private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationCreateZipJob.class);
    
    public ReverseInvoicesIntegrationCreateZipJob(String name, GridTableViewer viewer, List<SimpleRecord> list) {
        super(name);
        wrapper = GridWrapper.get(viewer);
        // Takes an array copy, so later changes to the caller's list do not change which records
        // are processed.
        selection = list.toArray(new SimpleRecord[0]);
        this.input = viewer.getInput();
        // With isConflicting below, this makes the job manager run jobs of this class one after
        // another.
        this.setRule(this);
    }
    
    protected IStatus run(IProgressMonitor monitor) {
        try
        {
        	monitor.beginTask(Messages.confermafatturaperinviomanuale+"...", selection.length);
        	errors.clear();
            
            for(SimpleRecord record : this.selection)
            {
               	// Cancelling skips the refresh event, but the finally block still logs out.
               	if (monitor.isCanceled())
                    return Status.CANCEL_STATUS;

               	if(record.get("PROGID")!=null)
               	{
               		WebSuiteConnector wsc = null;
               		try{
               			wsc = WSCSelector.getWSC((String)record.get("SERVTRA"));
               		} catch(Exception e){
               			this.message = e.getMessage();
           				final Event<Annotations.ReverseInvoicesIntegrationErrorLoginEvent> evento = new Event<Annotations.ReverseInvoicesIntegrationErrorLoginEvent>(new Class[]{Annotations.ReverseInvoicesIntegrationErrorLogin.class});
               			// The event is fired on the UI thread, and the message field is read only
               			// when the runnable runs.
               			Display.getDefault().asyncExec(new Runnable() {							
           					public void run() {
               					Annotations.ReverseInvoicesIntegrationErrorLoginEvent errorLogin = new Annotations.ReverseInvoicesIntegrationErrorLoginEvent(message);
           						evento.fire(errorLogin);
           					}
           				});
               			// Stops the whole job. Remaining records are not processed, and the view
               			// refresh below is skipped.
               			return Status.CANCEL_STATUS;
               		}
               	
                    // PROGID must be integer text. Anything else throws, and the failure is
                    // recorded as an error for this record.
                    Map<String, Exception> statoFattura;
                    try {
                    	statoFattura = wsc.createZip(Integer.valueOf(String.valueOf(record.get("PROGID"))));
                    } catch (Exception e) {
                    	// Falls back to toString because setMessage ignores null or empty text, so
                    	// the record still gets an entry.
                    	setMessage(e.getMessage() != null ? e.getMessage() : e.toString(), record);
                    	monitor.worked(1);
                    	continue;
                    }

                    // Only the first entry the iterator yields is checked. A null exception value
                    // counts as success and records nothing.
                    Set<Map.Entry<String, Exception>> entry = statoFattura.entrySet();
                    if(entry.size() > 0){
                    	Map.Entry<String, Exception> keyVal = entry.iterator().next();
                    	Exception err = keyVal.getValue();
                    	if(err != null)
                        	setMessage(err.getMessage(), record);
                    }
                   
                   	monitor.worked(1);
               	}
            }
           
           	// Refresh della vista
           	Control controlView = wrapper.getViewer().getControl();
   	        final Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent> event = new Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent>(new Class[]{Annotations.ReverseInvoicesIntegrationViewRefresh.class});
   	        // Skips the refresh if the grid was closed while the job ran.
   	        if (!controlView.isDisposed()) {
   	        	controlView.getDisplay().asyncExec(new Runnable() {
   	        		
   	        		public void run() {
   	        			Annotations.ReverseInvoicesIntegrationViewRefreshEvent refreshReverseInvoicesIntegrationView = new Annotations.ReverseInvoicesIntegrationViewRefreshEvent();
   	        		    event.fire(refreshReverseInvoicesIntegrationView);
   	        		}
   	        	});
   	        }
           
        }
        catch (Throwable t)
        {
        	// Any Throwable is logged here and the job still returns OK.
        	log.error("Errore in esecuzione del job di conferma fattura per invio manuale: " + t.getMessage());
        	t.printStackTrace();
        }
        finally
        {
        	// Logout
        	WSCSelector.logout();
        }
        // Returns OK both on normal completion and after a caught Throwable. The cancel paths
        // return CANCEL_STATUS earlier.
        return Status.OK_STATUS;
    }

    /**
     * Keeps the first non-empty message per record and drops later ones.
     */
    private void setMessage(String message, SimpleRecord elem) {
        if(message != null && !message.isEmpty() && !errors.containsKey(elem))
        	errors.put(elem, message);
    }
    
    /**
     * Returns the live static map, not a copy.
     */
    public static HashMap<SimpleRecord, String> getErrors(){
    	return errors;
    }
    
    public boolean contains(ISchedulingRule rule) {
        if (rule == this)
            return true;
        else
            return false;
    }

    /**
     * Any instance of this class conflicts, itself included, whatever records it holds.
     */
    public boolean isConflicting(ISchedulingRule rule) {
        if (rule instanceof ReverseInvoicesIntegrationCreateZipJob)
            return true;
        else
            return false;

    }
}
