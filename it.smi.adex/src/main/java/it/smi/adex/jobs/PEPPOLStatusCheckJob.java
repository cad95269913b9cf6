/*
 * For each transmission service provider returned by DB, obtains a WebSuitePeppolConnector,
 * downloads despatch advice statuses, then queries each selected record's PROGID and copies the
 * returned status and error text into the record. Grid rows are refreshed asynchronously on the
 * display thread. Error messages go into a static map that every instance shares and that is
 * cleared at each run. If a connector cannot be obtained, a login-error event is fired on the
 * display thread and the whole job is cancelled. The job conflicts only with other
 * PEPPOLStatusCheckJob instances.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.PEPPOLCustomTooltip;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.utils.ixutils.DatiDDT;
import it.smi.adex.widgets.GridWrapper;
import it.smi.ix.WebSuitePeppolConnector;

import java.util.HashMap;
import java.util.List;

import javax.event.Event;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;

public class PEPPOLStatusCheckJob extends Job implements ISchedulingRule {

	final GridWrapper wrapper;
	private final SimpleRecord[] selection;
	final Object input;
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	/**
	 * Holds the last connector failure text, read later by the runnable that fires the login-error
	 * event.
	 */
	private String message;

	private final Event<Annotations.PEPPOLErrorLoginEvent> evento=new Event<Annotations.PEPPOLErrorLoginEvent>(new Class[] { Annotations.PEPPOLErrorLogin.class });


	public PEPPOLStatusCheckJob(String name, GridTableViewer viewer, List<SimpleRecord> list) {
		super(name);
		this.wrapper = GridWrapper.get(viewer);
		this.selection = list.toArray(new SimpleRecord[0]);
		this.input = viewer.getInput();
		setRule(this);
	}
	
	protected IStatus run(IProgressMonitor monitor) {
		
		try {
			wrapper.getProvider().getMetadata();
	
			monitor.beginTask("Controllo stato DDT...", this.selection.length);
			PEPPOLStatusCheckJob.errors.clear();
			
	 		List<SettingsUtils.FatturaServiceProviderType> transissionServiceProvider = DB.getTransissionServiceProvider();
	 		for (SettingsUtils.FatturaServiceProviderType serviceProvider : transissionServiceProvider) {

	 			// The same flag selects the connector and is passed again to the status download.
	 			boolean isArxivar = ReadResources.isIXServiceProviderPeppol(serviceProvider.getValue());

	 			WebSuitePeppolConnector wsc = null;
	 			try {
					wsc = WebSuitePeppolConnector.get(isArxivar);
				} catch (Exception e) {
					// A failure here skips every remaining provider and cancels the job.
					this.message = e.getMessage();
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							Annotations.PEPPOLErrorLoginEvent errorLogin = new Annotations.PEPPOLErrorLoginEvent(message);
							evento.fire(errorLogin);
						}
					});
					return Status.CANCEL_STATUS;
				}
				try {
				// Statuses are downloaded once per provider before any record is checked. The
				// finally block logs out even on cancel or error.
				wsc.downloadDespatchAdviceStatus(isArxivar, serviceProvider.getValue());

				for (SimpleRecord record : this.selection) {
					final SimpleRecord elem = record;
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					// A record with a null PROGID is skipped. A non-numeric PROGID throws; this
					// ends the job through the outer catch after logout, and the job still returns
					// OK_STATUS.
					if (elem.get("PROGID") != null) {
						DatiDDT ddt = wsc.verificaStatoDDT(Integer.valueOf(String.valueOf(elem.get("PROGID"))));
						
						if (ddt != null) {

							// When no DatiDDT is returned or its status is null, the record is
							// left untouched and no progress is reported for it.
							if (ddt.getTransactionStatus() != null) {
								// ERRORI is refreshed from the tooltip helper before this
								// provider's exception is recorded.
								elem.set("ERRORI", PEPPOLCustomTooltip.getExistError(elem));
								Exception err = ddt.getException();
								String status = ddt.getTransactionStatus();

								if (err != null)
									setMessage(err.getMessage(), elem);

								if (status != null)
									elem.set("STATO", status);

								if (!this.wrapper.getViewer().getControl().isDisposed()) {
									this.wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {

										@Override
										public void run() {
											ColumnViewer vv = wrapper.getViewer();
											// The runnable executes later, so disposal is checked
											// again at that point.
											if (vv.getControl().isDisposed()) {
												return;
											}

											if (vv.getInput() == input)
												vv.update(elem, null);
											else {
												// When the viewer's input has changed, both STATO
												// and ERRORI are copied onto the matching record in
												// the current content.
												GenericsContentProvider gcp = (GenericsContentProvider) vv.getContentProvider();
												SimpleRecord newElem = gcp.findEqualRecord(elem);
												if (newElem != null) {
													newElem.set("STATO", elem.get("STATO"));
													newElem.set("ERRORI", elem.get("ERRORI"));

													vv.update(newElem, null);
												}
											}

										}
									});
								}
								monitor.worked(1);
							}
						}
							
					}
				}
				} finally {
					wsc.logout();
				}
	 		}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return Status.OK_STATUS;
	}

	private void setMessage(String message, SimpleRecord elem) {
		// Keeps only the first non-empty message per record.
		if (message != null && !message.isEmpty() && !errors.containsKey(elem)) {
			errors.put(elem, message);
		}
	}

	public static HashMap<SimpleRecord, String> getErrors() {
		return errors;
	}

	/**
	 * Direct lookup first, then a scan with areRecordsEqual; returns null when no record matches.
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

	public boolean contains(ISchedulingRule rule) {
		if (rule == this) {
			return true;
		}
		return false;
	}

	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof PEPPOLStatusCheckJob;
	}
}
