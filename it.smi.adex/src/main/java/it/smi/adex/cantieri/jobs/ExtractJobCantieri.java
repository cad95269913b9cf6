/*
 * Runs in the background over the selected invoice records, either extracting them or cancelling
 * an earlier extraction, as chosen by elab. After the superclass refreshes the selection, each
 * record is checked against its database status and passed to FTPAWrapperCantieri.invoke. On
 * success, the record takes a new status and progressive id, and for sales records a row in the
 * FTFIS00F table is inserted or updated. Per-record messages go into the shared docMessages map.
 * Grid changes are posted asynchronously to the UI thread, and a full grid reload is posted after
 * the loop.
 */
package it.smi.adex.cantieri.jobs;

import it.smi.adex.cantieri.utils.FTPAWrapperCantieri;
import it.smi.adex.cantieri.views.SendReceiveViewCantieri;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.ExtractJob;
import it.smi.adex.jobs.JobWithSelection;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;

public class ExtractJobCantieri extends ExtractJob implements ISchedulingRule, JobWithSelection {
	/**
	 * elab value meaning extraction; any other value is treated as cancellation throughout run.
	 */
	private static final String EXTRACTION_ELAB = "I";
	/**
	 * EDITFE value written when a cancellation updates an existing FTFIS00F row.
	 */
	private static final String UPDATABLE_INVOICE = "S";
	/**
	 * EDITFE value written by extraction, both on insert and on update.
	 */
	private static final String NOT_UPDATABLE_INVOICE = "N";
    private static final Logger log = Logger.getLogger(ExtractJobCantieri.class);
    
    public ExtractJobCantieri(String name, GridTableViewer viewer, HashSet<SimpleRecord> selection, String elab, Job updChannelJob) {
    	super(name,viewer,selection,elab,updChannelJob);
        
    }

    protected IStatus run(IProgressMonitor monitor) {
    	
    	try {
    		
    		
    		// The task size is the selection size; monitor.worked(1) is called once per record at
    		// the end of the loop.
    		if (elab.equals(EXTRACTION_ELAB))
    			monitor.beginTask("Estrazione fatture...", selection.size());
    		else
    			monitor.beginTask("Cancellazione fatture estratte...", selection.size());
    			
    		GenericsContentProvider prov = wrapper.getProvider(); 
    		// The selection is refreshed before errors are cleared and the loop starts.
    		refreshSelecionList(prov,updChannelJob,viewer,selection,monitor);
    			

            log.debug("Avvio estrazione dopo dell'aggiornamento canale modo "+ SettingsUtils.getInstance().getAutoChannelUpdate());
            
            errors.clear();

            for (final SimpleRecord elem : selection) {
    			
    			// Cancellation is checked once per record; records already handled keep their
    			// results.
    			if (monitor.isCanceled())
    				return Status.CANCEL_STATUS;
    		
    			
    			boolean callPgm = true;
    			
    			// first check if the document status has changed
    			try {
					BigDecimal prog = (BigDecimal)elem.get("PROGID");
					
					// The status check runs only for records that already have a nonzero PROGID. A
					// mismatch blocks the call, except database "T" with grid "E". For example,
					// grid "E" and database "B" skip the record and set its STATO to "B". A null
					// database status lets the call proceed.
					if (prog!=null && prog.intValue() != 0) {
						String gridState = (String)elem.get("STATO");
						String dbState = DB.getInvoiceStatus(prog.intValue());
						if (dbState != null && !dbState.equals(gridState) &&
								(!(dbState.equals("T") && gridState.equals("E")))) {
							callPgm = false;
							setMessage("Lo stato del documento è cambiato, non nè possibile eseguire l'azione richiesta", elem);
							elem.set("STATO", dbState);
						}
					}
				} catch (Exception e) {
					// A failed status check skips the program call for this record.
					e.printStackTrace();
					callPgm = false;
					setMessage("Impossibile verificare lo stato del documento", elem);
				}
    			
    			if (callPgm) {
    			
	    			FTPAWrapperCantieri caller = new FTPAWrapperCantieri();				
	    			Date tfdtf = (Date)elem.get("TFDTF");
					// The date is formatted with QueryColumnTracker.iso8DateFormat and parsed into
					// a BigDecimal; a missing date is passed as zero.
					BigDecimal tfdtfbd = tfdtf != null ? new BigDecimal(QueryColumnTracker.iso8DateFormat.format(tfdtf)) : BigDecimal.ZERO;
					String ipa_new = (String)elem.get("IPA_NEW");
					// Edited values win over the originals: IPA_NEW replaces CODEIPA only when
					// non-null, while a blank CLIENTE_NEW also falls back to CLIENTE.
					String ipa = ipa_new==null ? (String)elem.get("CODEIPA") : ipa_new;
					
					// PRIVATO_NEW, when present, overrides PRIVATO.
					boolean privato = elem.get("PRIVATO_NEW") == null ? (Boolean) elem.get("PRIVATO") : (Boolean) elem.get("PRIVATO_NEW");
					
					String cliente_new = (String)elem.get("CLIENTE_NEW");
					String cliente = cliente_new==null || cliente_new.trim().isEmpty() ? (String)elem.get("CLIENTE"): cliente_new;
					boolean res = caller.invoke(elab,
												(String)elem.get("TFAZI"),
												tfdtfbd,
												(BigDecimal)elem.get("TFNRF"),
												(String)elem.get("TDREG"),
												cliente,
												ipa,
												(String)elem.get("TFTPN"),
												privato);
					
					String message = "";
					// On failure the wrapper's error message is stored and the record's status is
					// left unchanged.
					if (!res) {
							message = caller.getErrorMessage();
							setMessage(message,elem);
					}
					else {
						// An empty message removes any earlier message for this record.
						setMessage("",elem);
						BigDecimal progSend = caller.getProgSend();
						
						
						// Success sets STATO to "T" after extraction and "B" after cancellation,
						// and PROGID to the value returned by the wrapper.
						elem.set("STATO", elab.equals("I") ? "T" : "B");
						elem.set("PROGID", progSend);
						
						final String library = SqlLibrary.getInstance().getLibrary("FTFIS00F");
						
						// FTFIS00F is touched only when its library resolves to a non-blank name
						// and the record is a sale (VENDACQU "V").
						if (StringUtils.isNotEmpty(library.trim()) && "V".equals(elem.getString("VENDACQU"))) {
							final String queryLastUserName = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
							final DateFormatter formatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
							final String library1 = SqlLibrary.getInstance().getFileLibraryName("FTFIS00F");
							// The six key columns are company, date formatted as yyyyMMdd with the
							// profile locale, invoice number, register, numbering and the original
							// CLIENTE field.
							final String constraint = " WHERE CDDTFE = ? AND DTFTFE = ? AND NRFTFE = ? AND GIVAFE = ? AND NFATFE = ? AND CIFAFE = ?";
							final String queryCheckOldRecord = "select count(*) from " + library1 + constraint;
							final String queryInsertNewLock = "insert into " +  library1 + " (PROFFE,CDDTFE,DTFTFE,NRFTFE,GIVAFE,NFATFE,CIFAFE,STATFE,EDITFE)" +
									" values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
							final String queryUpdateOldLock = "UPDATE " + library1 + " SET EDITFE = ?,  STATFE = ? , PROFFE = ? " + constraint;
							try (final PreparedStatement psCheckOldRecord = StatementFactory.newReadOnlyPreparedStatement(queryCheckOldRecord);
									final PreparedStatement psInsertNewLock = StatementFactory.newPreparedStatement(queryInsertNewLock);
									final PreparedStatement psUpdateOldLock = StatementFactory.newPreparedStatement(queryUpdateOldLock);) {
								psCheckOldRecord.setString(1, elem.getString("TFAZI"));
								psCheckOldRecord.setString(2,formatter.format(elem.get("TFDTF")));
								psCheckOldRecord.setString(3,elem.get("TFNRF").toString());
								psCheckOldRecord.setString(4,elem.getString("TDREG"));
								psCheckOldRecord.setString(5,elem.getString("TFTPN"));
								psCheckOldRecord.setString(6,elem.getString("CLIENTE"));
								final ResultSet rs = psCheckOldRecord.executeQuery();
								// An existing row has EDITFE, STATFE and PROFFE updated. Without a
								// row, only extraction inserts one, so a cancellation with no row
								// writes nothing.
								if (rs.next() && rs.getInt(1) > 0) {
									if (elab.equals(EXTRACTION_ELAB))
										psUpdateOldLock.setString(1, NOT_UPDATABLE_INVOICE);
									else
										psUpdateOldLock.setString(1, UPDATABLE_INVOICE);
									
									psUpdateOldLock.setString(2, elem.getString("STATO"));
									psUpdateOldLock.setString(3, queryLastUserName);
									
									psUpdateOldLock.setString(4,elem.getString("TFAZI"));
									psUpdateOldLock.setString(5,formatter.format(elem.get("TFDTF")));
									psUpdateOldLock.setString(6,elem.get("TFNRF").toString());
									psUpdateOldLock.setString(7,elem.getString("TDREG"));
									psUpdateOldLock.setString(8,elem.getString("TFTPN"));
									psUpdateOldLock.setString(9,elem.getString("CLIENTE"));
									psUpdateOldLock.executeUpdate();
								} else {
									if (elab.equals(EXTRACTION_ELAB)) {
										psInsertNewLock.setString(1,queryLastUserName);
										psInsertNewLock.setString(2,elem.getString("TFAZI"));
										psInsertNewLock.setString(3,formatter.format(elem.get("TFDTF")));
										psInsertNewLock.setString(4,elem.get("TFNRF").toString());
										psInsertNewLock.setString(5,elem.getString("TDREG"));
										psInsertNewLock.setString(6,elem.getString("TFTPN"));
										psInsertNewLock.setString(7,elem.getString("CLIENTE"));
										psInsertNewLock.setString(8,elem.getString("STATO"));
										psInsertNewLock.setString(9,NOT_UPDATABLE_INVOICE);
										psInsertNewLock.executeUpdate();
									}
								}
							} catch (SQLException e) {
								// SQL errors are printed and stored as the record's message; the
								// grid status already set by the call stays.
								e.printStackTrace();
								setMessage("Errore aggiornamento FTFIS00F: " + e.getMessage(), elem);
							}
						}					
					
					
					
					}
    			}
				// The job runs off the UI thread, so viewer updates are queued with asyncExec, and
				// only while the control still exists.
				if (!wrapper.getViewer().getControl().isDisposed()) {
					wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
						public void run() {

							ColumnViewer vv = wrapper.getViewer();
							
							
							// The viewer input may have been replaced while the job ran. If so,
							// the matching record in the new input is looked up instead of
							// updating the stale element.
							if (vv.getInput() == input)
								vv.update(elem, null);
							else
							{
								GenericsContentProvider gcp = (GenericsContentProvider)vv.getContentProvider();
								
								SimpleRecord newElem = gcp.findEqualRecord(elem);
								
								if (newElem != null) {
									
									// update only status and progressive id
									
									newElem.set("STATO", elem.get("STATO"));
									// A null PROGID does not overwrite the value already on the
									// new record.
									if (elem.get("PROGID") != null)
										newElem.set("PROGID", elem.get("PROGID"));
										
									vv.update(newElem, null);
									
								}									
							}
							
						}
					});
				}
				monitor.worked(1);
    		}
			// Once every record is processed, the whole grid is reloaded on the UI thread.
			if (!wrapper.getViewer().getControl().isDisposed()) {
				wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
					public void run() {
						GridWrapper.get(wrapper.getViewer()).reload();
					}
				});
			}
		} catch (Throwable t) {
			
			// Any failure ends the loop and the job reports an error status.
			t.printStackTrace();
			// The returned error status carries the throwable's message and the throwable itself.
			return new Status(IStatus.ERROR, ExtractJobCantieri.class.getName(), t.getMessage(), t);
		}
        return Status.OK_STATUS;
    }
    
    /**
     * Keys messages by SendReceiveViewCantieri.getKeyElement and guards every access by
     * synchronizing on docMessages. A blank message clears the entry; message must be non-null
     * because it is trimmed.
     */
    protected void setMessage(String message, SimpleRecord elem) {
		String key = SendReceiveViewCantieri.getKeyElement(elem);
		synchronized (docMessages) {
			if (message.trim().isEmpty()) {
				if (docMessages.containsKey(key))
					docMessages.remove(key);
			}
			else docMessages.put(key, message);
		}
	}

}
