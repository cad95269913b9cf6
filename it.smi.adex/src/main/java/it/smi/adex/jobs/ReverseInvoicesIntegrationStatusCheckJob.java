/*
 * Checks the integration status of each selected reverse invoice on the UI grid from a background
 * job, using a WebSuite connection that is reopened per record from the record's SERVTRA value.
 * Each status error is kept in a static map keyed by the view's key element. For records in state
 * "R", matching CGFIS00F rows are updated when that library is configured. After the loop, a
 * refresh event is posted to the UI thread, and the finally block logs out of WebSuite. The job is
 * its own scheduling rule, so no two instances of this class run at the same time.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.CustomTooltip;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.WebSuiteConnector;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.adex.views.reverseinvoicesintegration.ReverseInvoicesIntegrationView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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

public class ReverseInvoicesIntegrationStatusCheckJob extends Job implements ISchedulingRule {

	final GridWrapper wrapper;
	/**
	 * The list is copied into an array at construction, so later changes to the caller's list do
	 * not affect a running job.
	 */
	private final SimpleRecord[] selection;
	final Object input;
	/**
	 * Shared by every instance and cleared at the start of each run. Only the first message per
	 * key is kept.
	 */
	private static final HashMap<String, String> errors = new HashMap<String, String>();
	private String message;
	private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationStatusCheckJob.class);
	
	/**
	 * Fired on the UI thread when login to WebSuite fails.
	 */
	@SuppressWarnings("unchecked")
	private final Event<Annotations.ErrorLoginEvent> evento = new Event<Annotations.ErrorLoginEvent>(
			Annotations.ErrorLogin.class);

	/**
	 * Fired on the UI thread after the loop, so the view reloads with the updated records.
	 */
	@SuppressWarnings("unchecked")
	private final Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent> event = new Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent>(
			Annotations.ReverseInvoicesIntegrationViewRefresh.class);
		
	public ReverseInvoicesIntegrationStatusCheckJob(String name, GridTableViewer viewer, List<SimpleRecord> list) {
		super(name);
		this.wrapper = GridWrapper.get(viewer);
		this.selection = list.toArray(new SimpleRecord[0]);
		this.input = viewer.getInput();
		this.setRule(this);		
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// Total work is one unit per selected record, but only records with a PROGID call
			// worked.
			monitor.beginTask(this.getName(), selection.length);
		errors.clear();
		for(SimpleRecord record : selection) {
			if (monitor.isCanceled())
				return Status.CANCEL_STATUS;
			
			// Records without a PROGID are skipped entirely: no status check and no database
			// update.
			if (record.get("PROGID") != null) {
				WebSuiteConnector wsc = null;
				try {
					wsc = WSCSelector.getWSC((String)record.get("SERVTRA")); // serve per riagganciare l'eventuale sessione già attiva
					if(!wsc.isLoggedIn())
						wsc.login(); // mi riconnetto a WebSuite 
				}
				catch (Exception e) {
					// The message goes into a field because the Runnable reads it later on the UI
					// thread. A login failure cancels the whole run, with no refresh event.
					message =e.getMessage();
					Display.getDefault().asyncExec(new Runnable() {				
						@Override
						public void run() {
							Annotations.ErrorLoginEvent errorLogin = new Annotations.ErrorLoginEvent(message);
							evento.fire(errorLogin);
						}
					});
					return Status.CANCEL_STATUS;
				}
				// PROGID is parsed from its string form. A non-numeric value throws, and the outer
				// catch ends the run with an error status.
				int id = Integer.valueOf(String.valueOf(record.get("PROGID")));
				WebSuiteConnector.InvoiceStatus statoFattura = null;
					// The last argument is true only when the record's STATO is "R". The same
					// condition later gates the CGFIS00F update.
					statoFattura = wsc.checkStatusInvoiceToIntegration(id, (String)record.get("NOMEXML"), (String)record.get("EXTID"), (String)record.get("NUMEFATT"), "R".equals(record.get("STATO")));
					
				// A null status leaves the record untouched, records no error, and skips the
				// database update.
				if(statoFattura != null){
					// ERRORI becomes true when at least one matching Ftpax record exists,
					// otherwise false.
					record.set("ERRORI", (CustomTooltip.getExistRecordFtpax(record) > 0) ? true : false); // deve ritornare un valore booleano
					if(statoFattura.getException() != null)			
						setMessage(statoFattura.getException().getMessage(), ReverseInvoicesIntegrationView.getKeyElement(record));
					String TPGI = record.getString("TPGI").trim();
					String CONT = record.getString("CONT").trim();
					String CONS = record.getString("CONS").trim();
					// DTDOC is converted to its numeric form so it can be bound against the DTDOEX
					// column.
					BigDecimal DTDOC = UIUtils.fromNotNullDateToBigDecimal((Date) record.get("DTDOC")); 
					String NRDOC = record.get(ReverseInvoicesIntegrationView.NRDOC).toString();
					String CAUS = record.getString("CAUS").trim();
					if("R".equals(record.get("STATO"))  ) {
						// An empty library name for CGFIS00F means the file is not in use, so the
						// update step is skipped.
						if(StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("CGFIS00F").trim())) {
							// aggiorna CGFIS00F solo se il record esiste già
							String CGFIS00FFile = SqlLibrary.getInstance().getFileLibraryName("CGFIS00F");
							// The SELECT and the UPDATE share this WHERE clause, so the update
							// touches exactly the rows that were counted.
							String whereStatement= " WHERE TPGIEX = ? AND CONTEX = ? AND CONSEX = ? AND DTDOEX = ? AND NRDOEX = ? AND NDOCEX = ? AND CAUSEX = ?";
							String sqlSelect = new StringBuilder("SELECT COUNT(*) FROM ").append(CGFIS00FFile).append(whereStatement).toString();
							String sqlUpdate = new StringBuilder("UPDATE ").append(CGFIS00FFile).append(" SET EDITEX = ?, STATEX = ?").append(whereStatement).toString(); 
							int indexStament = 0;
							try (PreparedStatement select = StatementFactory.newReadOnlyPreparedStatement(sqlSelect);) {
								try (PreparedStatement  psUpdate = StatementFactory.newPreparedStatement(sqlUpdate.toString());) {
									ReverseInvoicesIntegrationUtils.selectInsertOrUpdate(TPGI, CONT, CONS, DTDOC,
											NRDOC, CAUS, "", select, indexStament, false);
									indexStament = 0;
									ResultSet rs = select.executeQuery();
									// The UPDATE runs only when the count is above zero. Missing
									// rows are never created here.
									if(rs.next() && rs.getInt(1) > 0) {
										ReverseInvoicesIntegrationUtils.selectInsertOrUpdate(TPGI, CONT, CONS, DTDOC,
												NRDOC, CAUS, "", psUpdate, indexStament, true);
										psUpdate.executeUpdate();	
									}
								} 
							} catch (SQLException e) {
								log.error("Errore nell' agggiormaneto del file:CGFIS00F durante il controllo stato fatture " + e.getMessage(), e);
							}
						}
					}
				}
				monitor.worked(1);
			}
			
		}
	
		Thread.sleep(100);
		
		
		final Control controlView = wrapper.getViewer().getControl();
		final Display display = Display.getDefault();
		// If the grid is already disposed, no refresh event is posted.
		if(!controlView.isDisposed()) {
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					Annotations.ReverseInvoicesIntegrationViewRefreshEvent refreshReverseInvoicesIntegrationView = new Annotations.ReverseInvoicesIntegrationViewRefreshEvent();
					event.fire(refreshReverseInvoicesIntegrationView);
				}
			});
		}
		} catch (Throwable t) {
			// Any failure is logged and ends the run with an error status.
			log.error("Errore in esecuzione del job di verifica stato fornitura: " + t.getMessage());
			return new Status(IStatus.ERROR, getClass().getName(), String.valueOf(t.getMessage()), t);
		} finally {
			// Logout runs however the run ends, including cancel, login failure and exceptions.
			WSCSelector.logout();
		}
		// Reached only on the normal path. Cancel and error returns skip the debug log and
		// monitor.done.
		log.debug("Fine procedura di verifica stato fornitura");
		monitor.done();
		return Status.OK_STATUS;
	}

	/**
	 * Null or empty messages are ignored, and an existing entry for the same key is never
	 * overwritten.
	 */
	private void setMessage(String message, String elem) {
		if( message != null && !message.isEmpty() ) {
			if( !errors.containsKey(elem) ) 
				errors.put(elem, message);
		}
		
	}
	
	/**
	 * Returns the live static map, so callers see the next run's clear and additions.
	 */
	public static HashMap<String, String> getErrors() {
		return errors;
	}
	
	/**
	 * Contains only itself, so the job holds no broader rule.
	 */
	@Override
	public boolean contains(ISchedulingRule rule) {
		if (rule == this)
			return true;
		return false;
	}
	/**
	 * Conflicts with every instance of this class, so the job manager runs them one after another.
	 */
	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof ReverseInvoicesIntegrationStatusCheckJob;
	}
}
