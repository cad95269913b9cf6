/*
 * Looks up a channel for customer accounts through ChannelFindingUtils and shows the results in a
 * grid viewer. The run method chooses between two paths. The account path takes accounts from a
 * given set, or from the record stream of a WithCustomerList provider, and only collects counts of
 * new, updated and cleared channels; it then reports a summary and either reloads the grid or
 * fires an event. The record path fills in the channel column of each selected record whose code
 * is a placeholder and refreshes that row. Dialogs and viewer updates are posted with asyncExec on
 * a display, so the lookups themselves can run off the UI thread.
 */
package it.smi.adex.jobs;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.WithCustomerList;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.ChannelFindingUtils;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.widgets.GridWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.jooq.Record;

public class ChannelFindingJob {
	final GridWrapper wrapper;
	private SimpleRecord[] selection = null;
	private Set<String> accountSet = null;
	final Object input;
	private int idxConto;
	private int idxChannel;
	private String ditta;
	/**
	 * Static, so one map is shared by every instance. It is cleared when a record-selection run
	 * starts, and getErrors returns this same map.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<>();
	/**
	 * True when an account set or a provider was given; run uses it to choose the account path
	 * over the record path.
	 */
	private boolean runByAccountList = false;
	/**
	 * These counters and found are copied from ChannelFindingUtils at the end of an account-set
	 * run; found decides both the message text and whether anything is reloaded.
	 */
	int newCount = 0;
	int updateCount = 0;
	int clearCount = 0;
	boolean found = false;
	private WithCustomerList provider = null;
	/**
	 * The provider constructor does not assign this field, so it keeps its initial true there.
	 */
	private boolean showResultAndReload = true;
	/**
	 * When true, a run that finds something fires a GenericCustomerExtensionChangeEvent instead of
	 * reloading the grid.
	 */
	private boolean fireEvent = false;
	private final Event<Annotations.GenericCustomerExtensionChangeEvent> gcecEvent = new Event<>(Annotations.GenericCustomerExtensionChange.class);

	private static final Logger log = Logger.getLogger(ChannelFindingJob.class);

	public ChannelFindingJob(GridTableViewer viewer, final List<SimpleRecord> list, int idxConto, int idxChannel) {
		// Takes the record path with an empty ditta, then shows the result and reloads.
		this(viewer, list, idxConto, idxChannel, "", null, true);
	}
	
	public static ChannelFindingJob byStringAccountList(GridTableViewer viewer, String ditta, Set<String> list) {
		// Takes the account path with no records, so the two column indexes are unused; the
		// summary dialog and the reload are both skipped.
		return new ChannelFindingJob(viewer, null, 0, 0, ditta, list, false);
	}

	public ChannelFindingJob(GridTableViewer viewer, final List<SimpleRecord> list, int idxConto, int idxChannel,
			String ditta, Set<String> accList, boolean showResultAndReload) {
		super();
		wrapper = GridWrapper.get(viewer);
		if (list != null)
			this.selection = list.toArray(new SimpleRecord[] {});
		this.accountSet = accList;
		this.runByAccountList = accList != null;
		// The record path later compares this input with the viewer's current input to tell
		// whether the grid still shows the same record objects.
		this.input = viewer.getInput();
		this.idxConto = idxConto;
		this.idxChannel = idxChannel;
		this.ditta = ditta;
		this.showResultAndReload = showResultAndReload;
	}

	
	/**
	 * Leaves accountSet null, so runByAccountSelection pulls the accounts from the provider.
	 */
	public ChannelFindingJob(GridTableViewer viewer, WithCustomerList provider, String ditta, boolean fireEvent) {
		super();
		wrapper = GridWrapper.get(viewer);
		this.input = viewer.getInput();
		this.runByAccountList = true;
		this.ditta = ditta;
		this.provider = provider;
		this.fireEvent = fireEvent;
	}


	public IStatus run(IProgressMonitor monitor) {		
		if (runByAccountList) return runByAccountSelection(monitor);
		else return runBySRSelection(monitor);
	}
	
	private IStatus runByAccountSelection(IProgressMonitor monitor) {
		Set<String> intAccountSet;
		// A null accountSet means the accounts come from the provider. If fetching them fails, the
		// error is logged and shown to the user, and the run ends with OK_STATUS.
		if (accountSet == null) {
			Stream<Record> accStream; 
			try {
				accStream = provider.getCustomerListForUpdateChannel();
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
				showError(e);
				return Status.OK_STATUS;
			}
			intAccountSet = new HashSet<>();
			// Each record adds its column 0 and column 1 values when they are not empty. Because
			// the set drops duplicates, rows ("A","B") and ("A","") give {A, B}, and A is looked
			// up only once.
			accStream.forEach(r -> {
				String account = r.getValue(0, String.class);
				if (StringUtils.isNotEmpty(account)) 
					intAccountSet.add(account);
				account = r.getValue(1, String.class);
				if (!StringUtils.isEmpty(account)) 
					intAccountSet.add(account);
			});
		} else 
			intAccountSet = accountSet;
		return runByAccountSet(monitor, intAccountSet);
	}

	private IStatus runByAccountSet(IProgressMonitor monitor, Set<String> listaConti) {
		monitor.beginTask("Reperimento canale...", listaConti.size());
		// try-with-resources closes the lookup helper even when a lookup throws. The counters are
		// read only after every account has been processed.
		try (ChannelFindingUtils cf = new ChannelFindingUtils(ditta)) {
			for (String conto : listaConti) {
				cf.getChannelOrPEC(conto);
				monitor.worked(1);
			}
			newCount = cf.getNewCount();
			updateCount = cf.getUpdateCount();
			clearCount = cf.getClearCount();
			found = cf.found();
		} catch (Exception ex) {
			// When a lookup fails, progress is ended and an error dialog is shown. The summary and
			// the reload are skipped, but the run still returns OK.
			monitor.done();
			ex.printStackTrace();
			showError(ex);
			return Status.OK_STATUS;
		} 
		
		if (showResultAndReload) {
			String messaggio;
			if (found) {
				messaggio = Messages.aggiornamentocanaliconcluso;
				// The summary gets one line for each counter above zero. For example, new=2,
				// update=0 and clear=1 adds two lines, each with its count filled in by format.
				if (newCount > 0)
					messaggio = messaggio
							.concat(String.format(
									"%n".concat(Messages.snuovicanaliinseriti), 
									newCount));
				if (updateCount > 0)
					messaggio = messaggio
							.concat(String.format(
									"%n".concat(Messages.scanalisostituiti), 
									updateCount));
				if (clearCount > 0)
					messaggio = messaggio
							.concat(String.format(
									"%n".concat(Messages.scanalieliminati), 
									clearCount));
			} else messaggio = String.format(
					Messages.aggiornamentocanaliconcluso
					.concat("%n").concat(Messages.nonestatorilevatonessunnuovocanale));
			final String textmsg = messaggio;
			if (found) {
				if (fireEvent) {
					Annotations.GenericCustomerExtensionChangeEvent change = new Annotations.GenericCustomerExtensionChangeEvent();
					gcecEvent.fire(change);
				} else if (!wrapper.getViewer().getControl().isDisposed()) 
					wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {				
						@Override
							public void run() {
								wrapper.reload();
							}
						});
			}
			// The viewer's display is reachable only while its control exists, so the dialog is
			// posted only when the control is not disposed.
			if (!wrapper.getViewer().getControl().isDisposed()) {
				Display display = wrapper.getViewer().getControl().getDisplay();					
				display.asyncExec(new Runnable() {				
					@Override
					public void run() {
						MessageDialog.openInformation(display.getActiveShell(), Messages.reperimentocanaleb2b, textmsg);
					}
				});
			}
		}
		monitor.done();
		return Status.OK_STATUS;		
	}

	private IStatus runBySRSelection(IProgressMonitor monitor) {
		wrapper.getProvider().getMetadata();
		monitor.beginTask("Reperimento canale...", selection.length);
		// Clears the shared map left over from the previous run.
		errors.clear();
		boolean trovato = false;
		System.out.println("Reperimento canale");
		try (ChannelFindingUtils fc = new ChannelFindingUtils(ditta)) {
			if (selection != null) {
				String channelCode = "";
				for (final SimpleRecord record : selection) {
					// Cancellation is checked before each record. Returning here skips the final
					// reload, even if channels were already set, while the helper is still closed.
					if (monitor.isCanceled())
						return Status.CANCEL_STATUS;
					/*
					 * eseguo solo se è '0000000' o 'XXXXXXX'
					 */
					channelCode = ((String) record.get(idxChannel)).trim(); 
					// Only placeholder codes trigger a lookup; records that already have a real
					// channel are left unchanged.
					if (channelCode.equals("0000000") || channelCode.equals("XXXXXXX")) {
						ChannelFindingUtils.PecOrChannel canale = null;
						// A failed lookup for one record is printed and leaves canale null, so
						// that record is skipped and the loop continues.
						try {
							String conto = (String) record.get(idxConto);
							canale = fc.getChannelOrPEC(conto);
						} catch (Exception ex) {
							ex.printStackTrace();						
						}
						if (canale != null && canale.isValid()) {
							trovato = true;
							// The record is changed on the job thread before the row refresh is
							// posted, so the UI runnable reads the new value.
							record.set(idxChannel, canale.getChannel());
							if (!wrapper.getViewer().getControl().isDisposed()) 
								wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {				
									@Override
									public void run() {
										ColumnViewer vv = wrapper.getViewer();
										if (vv.getControl().isDisposed())
											return;
										// If the viewer still shows the same input, the record
										// itself is refreshed. Otherwise the content has been
										// replaced, so the channel is copied into an equal record
										// found in the new content, if there is one.
										if (vv.getInput() == input)
											vv.update(record, null);
										else {
											GenericsContentProvider gcp = (GenericsContentProvider) vv.getContentProvider();
											SimpleRecord newElem = gcp.findEqualRecord(record);
											if (newElem != null) {
												newElem.set(idxChannel, record.get(idxChannel));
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
		} catch (Throwable t) {
			t.printStackTrace();
			showError(t);
		}
		// After the loop, any record that got a channel leads to one full reload of the grid.
		if (trovato && !wrapper.getViewer().getControl().isDisposed()) {
			wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {				
				@Override
				public void run() {
					wrapper.reload();
				}
			});			
		}
		return Status.OK_STATUS;
	}

	
	public static HashMap<SimpleRecord, String> getErrors() {
		return errors;
	}
	

	/** Shows the error of a channel lookup in a dialog on the workbench display. */
	private static void showError(Throwable t) {
		// Uses the workbench display rather than the viewer's, so the error can be shown even when
		// the grid control is gone.
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(display.getActiveShell(), 
						Messages.reperimentocanaleb2b, 
						String.format("Errore in reperimento canale B2B %n%s", t.getMessage()));
			}
		});
	}
}
