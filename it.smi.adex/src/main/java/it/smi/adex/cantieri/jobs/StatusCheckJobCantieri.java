/*
 * Runs as an Eclipse background job that checks the web-service status of a snapshot of selected
 * invoice records, one record after another. For each record it picks and logs in a connector,
 * asks for the status, and may reload the record's fields from the database. It then pushes the
 * new STATO and ERRORI values to the grid on the UI thread and, for some sales records, marks the
 * matching FTFIS00F row. Per-record error messages go into a static map that every instance shares
 * and that is cleared at the start of each run. The job is its own scheduling rule and conflicts
 * with every other instance, so the job manager never runs two of them at once.
 */
package it.smi.adex.cantieri.jobs;

import it.smi.adex.cantieri.utils.CustomTooltipCantieri;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.WSCSelector;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.FEInvoiceData;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.WebSuiteConnector;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.event.Event;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.widgets.Display;

public class StatusCheckJobCantieri extends Job implements ISchedulingRule {

	final GridWrapper wrapper;
	/**
	 * The list is copied into a new array at construction, so later changes to the caller's list
	 * do not change the work. The records themselves are shared and are changed in place.
	 */
	private final SimpleRecord[] selection;
	/**
	 * This is the viewer input seen at construction. It is compared by identity on the UI thread
	 * to tell whether the viewer still shows the same data.
	 */
	final Object input;
	/**
	 * The map is keyed by record and only the first message per record is kept. It is read through
	 * getErrors and emptied at the start of each run.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String>();


	/**
	 * The field holds the login failure text so that the anonymous UI runnable can read it.
	 */
	private String message;
	private final Event<Annotations.ErrorLoginEvent> evento = new Event<Annotations.ErrorLoginEvent>(Annotations.ErrorLogin.class);

	public StatusCheckJobCantieri(String name, GridTableViewer viewer,
			List<SimpleRecord> list) {
		super(name);
		wrapper = GridWrapper.get(viewer);
		this.selection = list.toArray(new SimpleRecord[0]);
		input = viewer.getInput();

		this.setRule(this);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// The total work is the number of selected records. Records skipped for a null PROGID
			// do not call worked.
			monitor.beginTask("Controllo stato fatture...", selection.length);
			// Clearing the shared map here means it reflects only this run. The scheduling rule
			// keeps other instances from clearing it at the same time.
			errors.clear();
			for (final SimpleRecord record : selection) {
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;

				if ((record.get("PROGID")) == null)
					continue;

				WebSuiteConnector wsc = null;

				try {
					// The connector is chosen by the record's SERVTRA value and is logged in only
					// if it is not already.
					wsc = WSCSelector.getWSC((String) record.get("SERVTRA"));
					if (!wsc.isLoggedIn())
						wsc.login();
				} catch (Exception e) {
					// Any failure to get or log in a connector fires the login error event on the
					// UI thread, logs out and cancels the whole job, leaving later records
					// unchecked.
					message = e.getMessage();
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							Annotations.ErrorLoginEvent errorLogin = new Annotations.ErrorLoginEvent(message);
							evento.fire(errorLogin);

						}		
					});
					WSCSelector.logout();
					return Status.CANCEL_STATUS;
				}

				// PROGID goes through its string form, so a value of 42 becomes "42" and then 42.
				// A non-numeric value throws, which the outer handler turns into an ERROR status.
				int id = Integer.valueOf(String.valueOf(record.get("PROGID")));
				WebSuiteConnector.InvoiceStatus statoFattura = wsc.verificaStatoFattura(id,
						(String) record.get("NOMEXML"), (String) record.get("EXTID"),
						(String) record.get("NUMEFATT"), "R".equals(record.get("STATO")));

				// A null status leaves the record unchanged, but it still counts as one unit of
				// work.
				if (statoFattura != null) {

					// The record is reloaded from the database when EXTID is "PENDING" or STATO is
					// "R". The id returned with the status is preferred over PROGID.
					if ("PENDING".equals(record.get("EXTID")) || "R".equals(record.get("STATO"))) {	

						Optional<FEInvoiceData> datiFatt = DB.getInvoiceData(statoFattura.getId() != null ? statoFattura.getId() : id);
						if (datiFatt.isPresent()) {
							FEInvoiceData invoice = datiFatt.get();
							record.set("EXTID",  invoice.getExternalID());
							// The status takes the database state here, so the STATO assignment
							// further down keeps the database value rather than the web-service
							// one.
							statoFattura.setStatus(datiFatt.get().getStatoFattura());
							record.set("PROGID", invoice.getId());
							record.set("STATO",  invoice.getStatoFattura());
							record.set("NOMEXML",  invoice.getNomeXML());
						}
					}

					// ERRORI becomes true when the lookup counts at least one related record.
					record.set("ERRORI", CustomTooltipCantieri.getExistRecordFtpax(record) > 0);

					if (statoFattura.getStatus() != null) {
						record.set("STATO", statoFattura.getStatus());
					}

					if (statoFattura.getException() != null) {
						setMessage(statoFattura.getException().getMessage(), record);
					}

					// AGGIORNO L'OGGETTO RECORD NEL VIEWER
					if (!wrapper.getViewer().getControl().isDisposed())
						wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
							public void run() {
								ColumnViewer vv = wrapper.getViewer();

								// The control can be disposed between scheduling and running this
								// runnable, so it is checked again.
								if (vv.getControl().isDisposed())
									return;

								// If the input changed, the viewer holds different record objects.
								// The equal record is looked up through the content provider, and
								// only STATO and ERRORI are copied onto it.
								if (vv.getInput() == input) {
									vv.update(record, null);
								} else {
									GenericsContentProvider gcp = (GenericsContentProvider) vv
											.getContentProvider();
									SimpleRecord newElem = gcp.findEqualRecord(record);
									if (newElem != null) {
										newElem.set("STATO", record.get("STATO"));
										newElem.set("ERRORI", record.get("ERRORI"));
										vv.update(newElem, null);
									}
								}
							}
						});

					// The FTFIS00F update runs only when that library is configured non-blank,
					// VENDACQU is "V" and the refreshed STATO is "R".
					if (StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("FTFIS00F").trim()) && "V".equals(record.getString("VENDACQU")) && "R".equals(record.get("STATO") )){
						String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
						// TFDTF is formatted as eight digits, year then month then day, to match
						// the key columns.
						DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
						String ftfis00fFile = SqlLibrary.getInstance().getFileLibraryName("FTFIS00F");
						// Both queries share these six key parameters. In the update they move to
						// positions 3 to 8, because STATFE and PROFFE come first.
						String whereClause = " WHERE CDDTFE = ? AND DTFTFE = ? AND NRFTFE = ? AND GIVAFE = ? AND NFATFE = ? AND CIFAFE = ?"; 
						String existQuery = (new StringBuilder("select count(*) from ")
								.append(ftfis00fFile)
								.append(whereClause))
								.toString();
						String updateQuery = new StringBuilder("UPDATE ").append(ftfis00fFile).append(" SET EDITFE = 'S',  STATFE = ?, PROFFE = ? ").append(whereClause).toString();
						try (PreparedStatement select = StatementFactory.newReadOnlyPreparedStatement(existQuery);PreparedStatement psUpdate = StatementFactory.newPreparedStatement(updateQuery);){
							
							select.setString(1, record.getString("TFAZI"));
							select.setString(2, dateFormatter.format( record.get("TFDTF")));
							select.setString(3, record.get("TFNRF").toString());
							select.setString(4, record.getString("TDREG"));
							select.setString(5, record.getString("TFTPN"));
							select.setString(6, record.getString("CLIENTE"));
							ResultSet    rs = select.executeQuery();
							// The update runs only if the count finds a matching row. It sets
							// EDITFE to 'S', STATFE to the record's STATO and PROFFE to the
							// upper-cased current user.
							if (rs.next() && rs.getInt(1) > 0 ) {		
							psUpdate.setString(1, record.getString("STATO") );
				            psUpdate.setString(2, currentUser );
				            psUpdate.setString(3, record.getString("TFAZI"));
							psUpdate.setString(4, dateFormatter.format( record.get("TFDTF")));
							psUpdate.setString(5, record.get("TFNRF").toString());
							psUpdate.setString(6, record.getString("TDREG"));
							psUpdate.setString(7, record.getString("TFTPN"));
							psUpdate.setString(8, record.getString("CLIENTE"));
							psUpdate.executeUpdate();
							} 
							
						} catch (SQLException e) {
							// An SQL failure is only printed, and the loop goes on with the next
							// record.
							e.printStackTrace();
						}
					}
					
				}

				monitor.worked(1);
			}

			// A cancel through the monitor returns before this point and so skips this logout.
			Thread.sleep(100);
			WSCSelector.logout();

		} catch (Throwable t) {
			// Any failure ends the run and returns an error status.
			t.printStackTrace();
			WSCSelector.logout();
			// String.valueOf turns a null exception message into "null".
			return new Status(IStatus.ERROR, getClass().getName(), String.valueOf(t.getMessage()), t);
		}
		return Status.OK_STATUS;
	}



	/**
	 * Null or empty messages are ignored, and a record that already has a message keeps its first
	 * one.
	 */
	private void setMessage(String message, SimpleRecord elem) {
		if (message != null && !message.isEmpty() && !errors.containsKey(elem))
			errors.put(elem, message);

	}
	
	/**
	 * This returns the live static map, which the next run of any instance clears.
	 */
	public static HashMap<SimpleRecord, String> getErrors(){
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
		// This returns true for every instance, this one included, so runs of this job are
		// serialized.
		return rule instanceof StatusCheckJobCantieri;
	}
}
