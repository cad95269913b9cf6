/*
 * Sends, or only previews, the selected invoices one at a time through the GestoreWS chosen by
 * each record's private flag. Each result either records an error or sets the record's state. The
 * grid row is refreshed on the UI thread as each record is processed, and the whole grid is
 * reloaded at the end, including after a failure. The finally block fires EnabledSend on every
 * outcome. Subclasses can change the field names and the obsolete and service checks through the
 * protected hooks.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.preferences.PreviewPrefPage;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.GestoreWS;
import it.smi.adex.utils.UsageLogHelper;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.SendReceiveView;
import it.smi.adex.widgets.GridWrapper;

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

public class SendJob extends Job implements ISchedulingRule {

	final GridWrapper wrapper;
	private final SimpleRecord[] selection;
	final Object input;
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	/**
	 * True for preview only. Preview also processes obsolete records and never changes the state
	 * field.
	 */
	private boolean soloAnteprima = false;
	
	public SendJob(String name, GridTableViewer viewer, HashSet<SimpleRecord> list,boolean justPreview) {
		super(name);
		this.wrapper = GridWrapper.get(viewer);
		this.selection = (list.toArray(new SimpleRecord[0]));
		this.input = viewer.getInput();
		this.soloAnteprima = justPreview;
		this.setRule(this);		
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {

			String testo = null;
			// The task text follows the mode. Preview comes first; otherwise extraction alone is
			// shown when no fattura service is in use.
			if (soloAnteprima)
				testo = "Anteprima fattura...";
			else if (this.isServiceDisabled())	
				testo = "Estrazione xml...";
			else
				testo = "Estrazione xml e invio fatture...";
			monitor.beginTask(testo, selection.length);
			errors.clear();
			// Replaced on each iteration by the result for the single PROGID just processed.
			Map<Integer, Exception> risultatoElaborazione = new HashMap<Integer, Exception>();
			// Groups the processed records by PROGID. A second record with the same PROGID is
			// appended to the existing list.
			HashMap<Integer, ArrayList<SimpleRecord>> sel = new HashMap<Integer, ArrayList<SimpleRecord>>();
			for(final SimpleRecord elem : selection) {
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;

				// Obsolete records are skipped outside preview, but they still add one unit of
				// progress.
				if( soloAnteprima || !isObsolete(elem) ) {
					// A non-numeric PROGID throws here. The Throwable catch then reloads the grid
					// and ends with an error status.
					int key = Integer.valueOf(String.valueOf(elem.get(getProgIDName())));
					List<Integer> FatturePA = new ArrayList<Integer>();
					FatturePA.add(key);
					// Unboxing a null PRIVATO value throws NullPointerException, which ends the
					// run with an error status.
					boolean privato = (boolean) elem.get(getPrivateName());
					GestoreWS ges = WSCSelector.getWS(privato); // serve per riagganciare l'eventuale sessione già attiva
					risultatoElaborazione = ges.elabora(FatturePA, soloAnteprima,PreviewPrefPage.isJavaPreviewMode(),false);
					// When the result has no entry for this PROGID, the error map and the record's
					// state stay as they are.
					if (risultatoElaborazione.containsKey(key)) {
						Exception err = risultatoElaborazione.get(key);
						if( err != null)
							setMessage(err.getMessage(), elem);
						else {
							setMessage(null, elem);
							// A successful send sets the state to "A" when the fattura service is
							// used for this private flag, and to "V" otherwise. Preview sets
							// neither.
							if (!soloAnteprima) {
								if (SettingsUtils.getInstance().useFatturaService(privato))
									elem.set(getStateFieldName(), "A");
								else
									elem.set(getStateFieldName(), "V");
							}
						}
					}
					if (sel.containsKey(key)) {
						sel.get(key).add(elem);
					} else {
						ArrayList<SimpleRecord> value = new ArrayList<SimpleRecord>();
						value.add(elem);
						sel.put(Integer.valueOf(String.valueOf(elem.get(getProgIDName()))), value);
					}
					
					if(!wrapper.getViewer().getControl().isDisposed())
						wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								ColumnViewer vv = wrapper.getViewer();
								// If the grid still shows the same input, the row is updated in
								// place. Otherwise, the equal record in the new input receives the
								// state and is updated.
								if( vv.getInput() == input )
									vv.update(elem, null);
								else {
									GenericsContentProvider gcp = (GenericsContentProvider) vv.getContentProvider();
									SimpleRecord newElem = gcp.findEqualRecord(elem);
									if (newElem != null) {
										newElem.set(getStateFieldName(), elem.get(getStateFieldName()));
										vv.update(newElem, null);
									}
								}
							}
						});

					monitor.worked(1);
				}
				else
					monitor.worked(1);
			}
			
			// Usage is logged once per run, and only for real sends.
			if (!soloAnteprima) 
				UsageLogHelper.log();
				
			if(!wrapper.getViewer().getControl().isDisposed()) {
				wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						GridWrapper.get(wrapper.getViewer()).reload();		
					}
				});
			}

		} catch (Throwable t) {
			// On failure, the grid is still reloaded if it is alive, and the job returns an error
			// status.
			t.printStackTrace();
			if(!wrapper.getViewer().getControl().isDisposed()) {
				wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						GridWrapper.get(wrapper.getViewer()).reload();		
					}
				});
			}
			return new Status(IStatus.ERROR, SendJob.class.getName(), String.valueOf(t.getMessage()), t);
		}
		finally{
			
			// Fired directly on the job thread, after success, cancel or failure alike.
			@SuppressWarnings("unchecked")
			Event<Annotations.EnabledSendEvent> evento = new Event<Annotations.EnabledSendEvent>(Annotations.EnabledSend.class);
			Annotations.EnabledSendEvent enabledSend = new Annotations.EnabledSendEvent();
			evento.fire(enabledSend);
		}
		return Status.OK_STATUS;
	}

	/**
	 * A non-empty message is added only if the record has no entry yet. A null or empty message
	 * removes the record's entry.
	 */
	private void setMessage(String message, SimpleRecord elem) {
		if( message != null && !message.isEmpty() ) {
			if( !errors.containsKey(elem) ) 
				errors.put(elem, message);
		}
		else {
			if( errors.containsKey(elem) ) 
				errors.remove(elem);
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
		// Any other SendJob, including subclasses, conflicts, so sends never overlap.
		return rule instanceof SendJob;
	}

	/**
	 * Name of the record field that holds the private flag; subclasses may override it.
	 */
	protected String getPrivateName() {
		return "PRIVATO";
	}

	protected String getStateFieldName() {
		return "STATO";
	}

	protected String getProgIDName() {
		return "PROGID";
	}

	/**
	 * The service counts as disabled only when it is used for neither value of the private flag.
	 */
	protected boolean isServiceDisabled() {
		if (SettingsUtils.getInstance().useFatturaService(false) ||
				SettingsUtils.getInstance().useFatturaService(true) )
			return false;
		return true;
	}

	/**
	 * Delegates to the send/receive view's rule. Subclasses may override it.
	 */
	protected boolean isObsolete(SimpleRecord elem) {
		return SendReceiveView.isObsolete(elem);
	}
	
	
}
