/*
 * Checks the remote status of each selected invoice record in a grid and writes the result back
 * onto the record, the viewer and, in one case, a database table. For each record with a PROGID,
 * it gets a connector by the record's SERVTRA value, logs in if needed and asks for the invoice
 * status. Then it may reload stored invoice data, sets STATO and ERRORI, and posts a viewer
 * refresh to the display thread. Status exception messages collect in a static map that is cleared
 * at the start of each run and read through getErrors. The job is its own scheduling rule and
 * conflicts with every other StatusCheckJob, so the platform runs at most one at a time.
 */
package it.smi.adex.jobs;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.CustomTooltip;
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

public class StatusCheckJob extends Job implements ISchedulingRule {

	final GridWrapper wrapper;
	private final SimpleRecord[] selection;
	final Object input;

	/**
	 * Shared by all instances and cleared when each run starts; it is safe to read after a run
	 * because isConflicting stops two status checks from overlapping.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<>();

	/**
	 * Written in the login catch block and read later by the runnable posted to the display
	 * thread.
	 */
	private String message;

	/**
	 * Evento che indica che si è verificato un errore al login
	 *
	 */
	private final Event<Annotations.ErrorLoginEvent> evento = new Event<Annotations.ErrorLoginEvent>(
			new Class<?>[] { Annotations.ErrorLogin.class });

	/**
	 * The selection is copied into an array when the job is built, so later changes to the
	 * caller's list do not affect the run; the viewer input is kept so the refresh can tell
	 * whether the grid was reloaded meanwhile.
	 */
	public StatusCheckJob(final String name, final GridTableViewer viewer, List<SimpleRecord> list) {
		super(name);
		this.wrapper = GridWrapper.get(viewer);
		this.selection = list.toArray(new SimpleRecord[0]);
		this.input = viewer.getInput();
		setRule(this);
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		try {
			monitor.beginTask(this.getName(), selection.length);
			// Messages from a previous run are dropped before any record is checked.
			errors.clear();

			for (final SimpleRecord record : selection) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				// Records without a PROGID are skipped and do not advance the progress monitor.
				if (record.get("PROGID") != null) {

					WebSuiteConnector wsc = null;
					try {
						wsc = WSCSelector.getWSC((String) record.get("SERVTRA"));
						if (!wsc.isLoggedIn()) {
							wsc.login();
						}
					} catch (final Exception e) {
						message = e.getMessage();
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								Annotations.ErrorLoginEvent errorLogin = new Annotations.ErrorLoginEvent(message);
								evento.fire(errorLogin);
							}
						});

						// A login failure cancels the whole run, not just this record.
						WSCSelector.logout();
						return Status.CANCEL_STATUS;
					}
					// PROGID goes through its string form, so an Integer 42 and a String "42" both
					// give 42; a non-numeric value throws, and the outer catch ends the run with
					// an ERROR status.
					final int id = Integer.valueOf(String.valueOf(record.get("PROGID")));
					final WebSuiteConnector.InvoiceStatus statoFattura = wsc.verificaStatoFattura(id,
							(String) record.get("NOMEXML"), (String) record.get("EXTID"),
							(String) record.get("NUMEFATT"), "R".equals(record.get("STATO")));

					if (statoFattura != null) {

						// Stored invoice data is reloaded using the id from the status if it has
						// one, otherwise PROGID; the status is aligned with the stored state so
						// the write at the STATO check below keeps it.
						if ("PENDING".equals(record.get("EXTID")) || "R".equals(record.get("STATO"))) {

							Optional<FEInvoiceData> datiFatt = DB.getInvoiceData(
									statoFattura.getId() != null ? statoFattura.getId() : id);

							if (datiFatt.isPresent()) {
								FEInvoiceData invoice = datiFatt.get();
								record.set("EXTID", invoice.getExternalID());
								statoFattura.setStatus(invoice.getStatoFattura());
								record.set("PROGID", invoice.getId());
								record.set("STATO", invoice.getStatoFattura());
								record.set("NOMEXML", invoice.getNomeXML());
							}
						}

						// ERRORI becomes a boolean: true when the count lookup returns more than
						// zero.
						record.set("ERRORI", CustomTooltip.getExistRecordFtpax(record) > 0);
						if (statoFattura.getStatus() != null) {
							record.set("STATO", statoFattura.getStatus());
						}
						// setMessage keeps only the first non-empty message per record for this
						// run.
						if (statoFattura.getException() != null) {
							setMessage(statoFattura.getException().getMessage(), record);
						}

						// Disposal is checked here and again inside the runnable, because the grid
						// can be closed before the posted runnable executes.
						if (!wrapper.getViewer().getControl().isDisposed()) {
							wrapper.getViewer().getControl().getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {

									final ColumnViewer vv = wrapper.getViewer();

									if (vv.getControl().isDisposed()) {
										return;
									}

									// Identity comparison: if the viewer still shows the same
									// input object, the record itself is refreshed; otherwise the
									// matching record in the new content gets STATO and ERRORI
									// copied over before its refresh.
									if (vv.getInput() == input) {
										vv.update(record, null);
									} else {
										final GenericsContentProvider gcp = (GenericsContentProvider) vv
												.getContentProvider();

										final SimpleRecord newElem = gcp.findEqualRecord(record);
										if (newElem != null) {
											newElem.set("STATO", record.get("STATO"));
											newElem.set("ERRORI", record.get("ERRORI"));
											vv.update(newElem, null);
										}
									}
								}
							});
						}
						// The table write happens only when STATO is "R", VENDACQU is "V" and the
						// FTFIS00F library name is not blank after trimming.
						if ("R".equals(record.get("STATO")) && "V".equals(record.getString("VENDACQU")) && StringUtils
								.isNotEmpty(SqlLibrary.getInstance().getLibrary("FTFIS00F").trim())) {

							final String currentUser = ConnectionFactory.getInstance().getDefaultConnection()
									.getCurrentUser().toUpperCase();

							// Dates are formatted as yyyyMMdd, giving an eight-digit
							// year-month-day string, in the locale of the current iSeries profile.
							DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",
									ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile()
											.getLocale());

							String ftfis00fFile = SqlLibrary.getInstance().getFileLibraryName("FTFIS00F");

							// Both statements share these six parameters in the same order; in the
							// update they are shifted to positions 3 to 8, after the new status
							// and the current user.
							final String whereClause = " WHERE CDDTFE = ? AND DTFTFE = ? AND NRFTFE = ? AND GIVAFE = ? AND NFATFE = ? AND CIFAFE = ?";

							final String existQuery = new StringBuilder("select count(*) from ")
									.append(ftfis00fFile).append(whereClause).toString();

							final String updateQuery = new StringBuilder("UPDATE ").append(ftfis00fFile)
									.append(" SET EDITFE = 'S',  STATFE = ?, PROFFE = ? ")
									.append(whereClause).toString();

							// Both statements are closed by try-with-resources; an SQLException is
							// only printed, and the loop goes on with the next record.
							try (PreparedStatement select = StatementFactory.newReadOnlyPreparedStatement(existQuery);
									PreparedStatement psUpdate = StatementFactory
											.newPreparedStatement(updateQuery)) {

								select.setString(1, record.getString("CDDTFM"));
								select.setString(2, dateFormatter.format(record.get("DTFTFM")));
								select.setString(3, record.get("NRFTFM").toString());
								select.setString(4, record.getString("GIVAFM"));
								select.setString(5, " ");
								select.setString(6, record.getString("CDCFFM"));
								final ResultSet rs = select.executeQuery();
								if (rs.next()) {
									// The update runs only if the count query finds at least one
									// matching row.
									if (rs.getInt(1) > 0) {
										psUpdate.setString(1, record.getString("STATO"));
										psUpdate.setString(2, currentUser);
										psUpdate.setString(3, record.getString("CDDTFM"));
										psUpdate.setString(4, dateFormatter.format(record.get("DTFTFM")));
										psUpdate.setString(5, record.get("NRFTFM").toString());
										psUpdate.setString(6, record.getString("GIVAFM"));
										psUpdate.setString(7, " ");
										psUpdate.setString(8, record.getString("CDCFFM"));
										psUpdate.executeUpdate();
									}
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
					monitor.worked(1);
				}
			}
			Thread.sleep(100);
			WSCSelector.logout();

		}

		catch (Throwable t) {
			// Any failure ends the run and returns an error status.
			t.printStackTrace();
			WSCSelector.logout();
			// String.valueOf turns a null exception message into the text "null" rather than
			// failing.
			return new Status(IStatus.ERROR, getClass().getName(), String.valueOf(t.getMessage()), t);
		}

		monitor.done();

		return Status.OK_STATUS;

	}

	/**
	 * Null or empty messages are ignored, and a record that already has a message keeps its first
	 * one.
	 */
	private void setMessage(final String message, final SimpleRecord elem) {
		if (message != null && !message.isEmpty() && !errors.containsKey(elem)) {
			errors.put(elem, message);
		}

	}

	/**
	 * Returns the live static map, so callers see the entries added during a run and the clearing
	 * at the next run.
	 */
	public static HashMap<SimpleRecord, String> getErrors() {
		return errors;
	}

	@Override
	public boolean contains(final ISchedulingRule rule) {
		if (rule == this) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isConflicting(final ISchedulingRule rule) {
		// Any StatusCheckJob conflicts, this one included, so the job manager serializes all
		// status checks.
		return rule instanceof StatusCheckJob;
	}

}
