/*
 * Runs, as an Eclipse background job, either the extraction of a set of invoice records chosen in
 * a grid or the cancellation of that extraction. It can first wait for a channel-update job and
 * then re-resolve the selection against the reloaded grid. For each record it checks the status
 * against the database and calls an RPG program wrapper chosen by the VENDACQU field. It then
 * writes the outcome into a shared per-document message map and, for sales records, keeps a
 * matching row in FTFIS00F. Finally it pushes the new status to the grid on the UI thread; because
 * the job is its own scheduling rule, jobs with overlapping selections are kept from running
 * together.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.views.SendReceiveView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.wrapper.FTAUWrapper;
import it.smi.adex.wrapper.FTPAWrapper;
import it.smi.adex.wrapper.RPGWrapper;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.jfree.util.Log;

/**
 * Implementing ISchedulingRule lets the job manager call isConflicting whenever this job would run
 * beside another job that has a rule.
 */
public class ExtractJob extends Job implements ISchedulingRule, JobWithSelection {
	/**
	 * Value of elab that selects extraction; any other value takes the cancellation path, which
	 * sets status B instead of T and marks existing FTFIS00F rows as updatable.
	 */
	private static final String EXTRACTION_ELAB = "I";
	private static final String UPDATABLE_INVOICE = "S";
	private static final String NOT_UPDATABLE_INVOICE = "N";
	
	protected final GridWrapper wrapper;
	/**
	 * Ordered by the provider metadata's identity comparator, so membership and conflict checks
	 * compare records by that comparator, not by equals; refreshSelecionList replaces its contents
	 * in place under the set's own lock.
	 */
	protected final TreeSet<SimpleRecord> selection;
	/**
	 * Grid input captured at construction; the UI update compares against it to know whether the
	 * grid still shows the same data.
	 */
	public final Object input;
	protected final String elab;
	protected Job updChannelJob;
	protected GridTableViewer viewer;

	/**
	 * Both maps are static, so every ExtractJob instance shares them; docMessages is keyed by
	 * SendReceiveView.getKeyElement and is guarded by synchronizing on the map itself in
	 * setMessage.
	 */
	protected static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();
	protected static final HashMap<String, String> docMessages = new HashMap<String, String>();
	private static final Logger log = Logger.getLogger(ExtractJob.class);
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ExtractJob(String name, GridTableViewer viewer, HashSet<SimpleRecord> list, String elab, Job updChannelJob) {
		super(name);
		wrapper = GridWrapper.get(viewer);
		// Records that the identity comparator treats as equal collapse into one entry when the
		// list is copied in.
		selection = new TreeSet(wrapper.getProvider().getMetadata().createIdentityComparator());
		for (SimpleRecord record : list)
			selection.add(record);
		this.input = viewer.getInput();
		this.viewer = viewer;
		this.elab = elab;
		this.updChannelJob = updChannelJob;
		// Using the job itself as its rule makes the job manager consult contains and
		// isConflicting against other running rules.
		setRule(this);
	}


	protected IStatus run(final IProgressMonitor monitor) {
		try {
			if (elab.equals("I"))
				monitor.beginTask("Estrazione fatture...", selection.size());
			else
				monitor.beginTask("Cancellazione fatture estratte...", selection.size());
	
			GenericsContentProvider prov = wrapper.getProvider();
			
			// Must come before the loop: when a channel job is given, it waits for it and swaps
			// the selection for the freshly loaded records, so the loop works on current data.
			refreshSelecionList(prov, updChannelJob, viewer, selection, monitor);
			
			log.debug("Avvio estrazione dopo dell'aggiornamento canale modo " +
            		SettingsUtils.getInstance().getAutoChannelUpdate());
			errors.clear();
			
			for(final SimpleRecord elem : selection) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				boolean callPgm = true;
				try {
					BigDecimal prog = (BigDecimal) elem.get("PROGID");
					// Records with a null or zero PROGID skip the database status check and go
					// straight to the program call.
					if(prog != null && prog.intValue() != 0){
						String gridStatus = (String) elem.get("STATO");
						String dbStatus = DB.getInvoiceStatus(prog.intValue());
						// The action is refused when the database status differs from the grid
						// status, except for the single pair database T with grid E; the record
						// then takes the database status so the grid can show it.
						if(dbStatus != null && !dbStatus.equals(gridStatus) && !(dbStatus.equals("T") && gridStatus.equals("E"))){
							callPgm = false;
							setMessage("Lo stato del documento \u00e8 cambiato, non n\u00e8 possibile eseguire l'azione richiesta", elem);
							Log.debug("Lo stato del documento \u00e8 cambiato, non n\u00e8 possibile eseguire l'azione richiesta " + this.elab);
							elem.set("STATO", dbStatus);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					// Any failure during the check also blocks the program call for this record
					// only; the loop goes on with the next one.
					callPgm = false;
					setMessage("Impossibile verificare lo stato del documento", elem);
				}
				if(callPgm){
					RPGWrapper caller;
					// VENDACQU equal to V selects FTPAWrapper, any other value FTAUWrapper.
					if (((String)elem.get("VENDACQU")).equals("V"))
						caller = new FTPAWrapper();
					else
						caller = new FTAUWrapper();
					
					Date origDate = (Date) elem.get("DTFTFM");
					// A missing date is passed as zero; otherwise the date is formatted with
					// QueryColumnTracker.iso8DateFormat and that text is parsed as a number.
					BigDecimal date = origDate != null?
						new BigDecimal(QueryColumnTracker.iso8DateFormat.format(origDate)) : BigDecimal.ZERO;
					String ipa;
					// The _NEW fields override the originals: IPA_NEW and PRIVATO_NEW whenever
					// they are not null, and CLIENTE_NEW only when it is not blank, so a blank
					// CLIENTE_NEW falls back to CDCFFM.
					String ipa_new = (String) elem.get("IPA_NEW");
					if(ipa_new == null) {
						ipa = (String) elem.get("IPA");		
					}else
						ipa = ipa_new;
					
					boolean privato;
					if(elem.get("PRIVATO_NEW") == null){
						privato = (Boolean) elem.get("PRIVATO");
					} else {
						privato = (Boolean) elem.get("PRIVATO_NEW");
					}
						
					String cliente;
					String cliente_new = (String) elem.get("CLIENTE_NEW");
					if(cliente_new == null || cliente_new.trim().isEmpty()){
						cliente = (String) elem.get("CDCFFM"); 
					} else
						cliente = cliente_new;
					
					boolean res = caller.invoke(elab, 
							(String) elem.get("CDDTFM"),
							date,
							(BigDecimal) elem.get("NRFTFM"),
							(String) elem.get("GIVAFM"),
							cliente,
							ipa,
							privato,
							(Boolean) elem.get("PRFORDEST"));										
						
					String message = "";
					if (!res) {
						message = caller.getErrorMessage();
						if(message == null)
							setMessage("Errore non gestito in estrazione", elem);
						else
							setMessage("Errore in estrazione!\n" + message, elem);
					}
					else {
						// An empty message removes any earlier message for this document.
						setMessage("",elem);
						BigDecimal progSend;
						progSend = caller.getProgSend();
						// On success the status becomes T for extraction or B for cancellation,
						// and PROGID takes the value the program returned.
						elem.set("STATO", elab.equals(EXTRACTION_ELAB)? "T" : "B");
						elem.set("PROGID", progSend);
						
						//Aggiornamento stati su FTFIS00F
						if(StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("FTFIS00F").trim()) &&
									elem.getString("VENDACQU").trim().equals("V")) {
							
							String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase(); 							
							final DateFormatter fmt = new DateFormatter("yyyyMMdd",
									ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());	
							
							final String ftfis00fFile = SqlLibrary.getInstance().getFileLibraryName("FTFIS00F");
							// The six key columns are filled from the record's invoice fields,
							// with NFATFE always bound to a single space.
							final String sqlParams = " WHERE CDDTFE = ? AND DTFTFE = ? AND NRFTFE = ? AND GIVAFE = ? AND NFATFE = ? AND CIFAFE = ?";
							final String sqlCheckExisting = "select count(*) from " + ftfis00fFile + sqlParams;
							final String sqlInsert = "insert into " + ftfis00fFile + " (PROFFE,CDDTFE,DTFTFE,NRFTFE,GIVAFE,NFATFE,CIFAFE,STATFE,EDITFE)" +
									" values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
							final String sqlUpdate = "UPDATE " + ftfis00fFile + " SET EDITFE = ?,  STATFE = ? , PROFFE = ? " + sqlParams;
							
							
							// Try-with-resources closes all three statements; an SQLException only
							// sets a message, and the status already written to the record stays.
							try(PreparedStatement statementCheckExisting = StatementFactory.newReadOnlyPreparedStatement(sqlCheckExisting);
									PreparedStatement statementInsert = StatementFactory.newPreparedStatement(sqlInsert);
									PreparedStatement statementUpdate = StatementFactory.newPreparedStatement(sqlUpdate)) {
								
								statementCheckExisting.setString(1, elem.getString("CDDTFM"));
								statementCheckExisting.setString(2, fmt.format(elem.get("DTFTFM"))); 
								statementCheckExisting.setString(3, elem.get("NRFTFM").toString());
								statementCheckExisting.setString(4, elem.getString("GIVAFM"));
								statementCheckExisting.setString(5, " "); 
								statementCheckExisting.setString(6, elem.getString("CDCFFM"));						
								ResultSet rs = statementCheckExisting.executeQuery();
								
								// When a row with this key exists, it is updated: EDITFE becomes N
								// on extraction and S on cancellation.
								if(rs.next() && rs.getInt(1) > 0){
										if(elab.equals(EXTRACTION_ELAB)) {
											statementUpdate.setString(1, NOT_UPDATABLE_INVOICE);
										} else {  // (Cancellazione)
											statementUpdate.setString(1, UPDATABLE_INVOICE);
										}
										// Update parameters follow the SQL text: the three SET
										// values first, then the six WHERE keys.
										statementUpdate.setString(2, elem.getString("STATO"));
										statementUpdate.setString(3, currentUser);
										statementUpdate.setString(4, elem.getString("CDDTFM"));
										statementUpdate.setString(5, fmt.format(elem.get("DTFTFM"))); 
										statementUpdate.setString(6, elem.get("NRFTFM").toString());
										statementUpdate.setString(7, elem.getString("GIVAFM"));
										statementUpdate.setString(8, " "); 
										statementUpdate.setString(9, elem.getString("CDCFFM"));
										statementUpdate.executeUpdate();
								}	else if(elab.equals(EXTRACTION_ELAB)) {
										statementInsert.setString(1, currentUser);
										statementInsert.setString(2, elem.getString("CDDTFM"));
										statementInsert.setString(3, fmt.format(elem.get("DTFTFM"))); 
										statementInsert.setString(4, elem.get("NRFTFM").toString());
										statementInsert.setString(5, elem.getString("GIVAFM"));
										statementInsert.setString(6, " "); 
										statementInsert.setString(7, elem.getString("CDCFFM"));
										statementInsert.setString(8, elem.getString("STATO"));
										statementInsert.setString(9, NOT_UPDATABLE_INVOICE);
										statementInsert.executeUpdate();
								}
							
							} catch (SQLException e) {
								e.printStackTrace();
								setMessage("Errore aggiornamento FTFIS00F: " + e.getMessage(), elem);
							}
						}
					}
				}
				// Grid updates run asynchronously on the UI thread and only while the control is
				// not disposed; elem is final, so each runnable sees its own iteration's record.
				if (!wrapper.getViewer().getControl().isDisposed())
					wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() { 
						public void run() {
							ColumnViewer vv = wrapper.getViewer();
							// The same input object means elem is still displayed; otherwise STATO
							// and PROGID are copied onto the matching record of the new input, if
							// one is found.
							if (vv.getInput() == input)
								vv.update(elem, null);
							else {
								GenericsContentProvider gcp = (GenericsContentProvider) vv.getContentProvider();
								SimpleRecord newElem = gcp.findEqualRecord(elem);
								if (newElem != null) {
									newElem.set("STATO", elem.get("STATO"));
									if (elem.get("PROGID") != null)
										newElem.set("PROGID", elem.get("PROGID"));
									vv.update(newElem, null);
								}
							}

						}
					});
				monitor.worked(1);
			}
			Thread.sleep(100L);
			if (!wrapper.getViewer().getControl().isDisposed())
				wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
					public void run() {
						GridWrapper.get(wrapper.getViewer()).reload();
					}
				});
		} catch (Throwable t) {
			t.printStackTrace();
			log.error("Errore in elaborazione", t);
			return new Status(IStatus.ERROR, ExtractJob.class.getName(), "Errore in elaborazione", t);
		}
		log.debug("Fine estrazione dell'aggiornamento canale modo " +
        		SettingsUtils.getInstance().getAutoChannelUpdate());
		return Status.OK_STATUS;
	}


	/**
	 * Does nothing without a channel job; otherwise it waits for that job, reloads the grid, and
	 * replaces each selected record with its equal in the reloaded provider, dropping any that no
	 * longer exist.
	 */
	public static void refreshSelecionList(GenericsContentProvider prov, 
			Job updChannelJob, GridTableViewer viewer, 
			TreeSet<SimpleRecord> selection, IProgressMonitor monitor)
	throws InterruptedException {
		if (updChannelJob != null) 
		{
			updChannelJob.join();
			monitor.subTask("...aggiornamento dati in griglia");
			Display display = PlatformUI.getWorkbench().getDisplay();
			// syncExec blocks until the reload finishes, so the lookups below see the new data.
			display.syncExec(() -> GridWrapper.get(viewer).reload());
			HashSet<SimpleRecord> srList2 = new HashSet<SimpleRecord>();
			for (SimpleRecord sr : selection){
               	SimpleRecord sr2 = prov.findEqualRecord(sr, true,0);
               	if (sr2 != null)
               		srList2.add(sr2);
			}
			display.syncExec(() -> viewer.refresh());
			// The swap happens under the set's lock, the same lock snapshot takes, so
			// isConflicting never copies a half-filled selection.
			synchronized (selection) {
				selection.clear();
				selection.addAll(srList2);
			}
			monitor.subTask("...inizio estrazione");
		}
	}


	@SuppressWarnings("static-access")
	protected void setMessage(String message, SimpleRecord elem){
		String key = SendReceiveView.getKeyElement(elem);
		synchronized (docMessages) {
			if(message.trim().isEmpty()) {
				if(docMessages.containsKey(key))
					docMessages.remove(key);
			} else
				docMessages.put(key, message);
		}
	}

	/**
	 * Copying under the lock lets isConflicting iterate without holding it; a TreeSet built from a
	 * SortedSet keeps the same comparator.
	 */
	private static TreeSet<SimpleRecord> snapshot(TreeSet<SimpleRecord> set) {
		synchronized (set) {
			return new TreeSet<SimpleRecord>((java.util.SortedSet<SimpleRecord>) set);
		}
	}


	public static HashMap<SimpleRecord, String> getErrors() {
		return errors;
	}


	/**
	 * A rule contains only itself.
	 */
	public boolean contains(ISchedulingRule rule) {
		if (rule == this) {
			return true;
		}
		return false;
	}


	@SuppressWarnings("unchecked")
	public boolean isConflicting(ISchedulingRule rule) {
		if (rule == this)
			return true;
		if (rule instanceof JobWithSelection) {
			TreeSet<SimpleRecord> sel1 = snapshot(getSelection());
			TreeSet<SimpleRecord> sel2 = snapshot(((JobWithSelection)rule).getSelection());
			int size1 = sel1.size(), size2 = sel2.size();
			if (size1 * size2 > 10000)
				return true;
			if (size1 < size2) {
				for (SimpleRecord value : sel1)
					if (sel2.contains(value))
						return true;
			} else {
				for (SimpleRecord value : sel2)
					if (sel1.contains(value))
						return true;
			}
			return false;
		} else
			return false;
	}


	@Override
	@SuppressWarnings("unchecked")
	public TreeSet<SimpleRecord> getSelection() {
		return selection;
	}


	/**
	 * Returns the live shared map, not a copy; callers reading it alongside running jobs should
	 * synchronize on it as setMessage does.
	 */
	public static HashMap<String, String> getMessages() {
		return docMessages;
	}

}
