/*
 * Downloads received electronic invoices from the Discovery XChange service as an Eclipse
 * background job and hands them to a WriteInvoicesJob for writing. run first builds the shared
 * static connector in testConnectionXC and goes on only when the returned code is empty or E_000.
 * A non-empty selection map then goes through downloadSelectedInvoices; otherwise
 * downloadAllInvoices fetches batches until the service returns none. For each batch,
 * downloadWriteKeyInvoice stores headers (only when writeKeys is true), downloads each invoice and
 * records per-invoice errors, then writeInvoice schedules the writer with the index range just
 * covered. The job is its own scheduling rule, so two download jobs never run at once.
 */
package it.smi.adex.jobs;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class DownloadInvoicesJob extends Job implements ISchedulingRule {

	private GridTableViewer viewer = null;
	/**
	 * Static, so every instance shares it; run clears it at the start and getErrors hands out this
	 * same map object.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<>();
	private static final org.apache.log4j.Logger log = Logger.getLogger(DownloadInvoicesJob.class);
	/**
	 * oldInvoiceIndex and currentInvoiceIndex bound the invoices handled in the current pass and
	 * both go to WriteInvoicesJob. Example: a first pass of 40 invoices gives 0 and 40, and the
	 * next pass starts at 40.
	 */
	private int oldInvoiceIndex = 0;
	private int currentInvoiceIndex = 0;
	private int invoicesNumber = 0;
	/**
	 * Last header progressive returned by ReimDB.insertReceivedInvoice; reset to zero before each
	 * pass, so an unchanged value signals that no header was written.
	 */
	private BigDecimal progressivoIntestazione = new BigDecimal(0);
	private Map<String, String> invoicesMap = new HashMap<>();
	/**
	 * Created by testConnectionXC and used by every download step and by the write job, so
	 * testConnectionXC must run first.
	 */
	private static XCSuiteConnector xcSuiteConnector = null;
	private boolean isSimpleDownload = false;
	/**
	 * Last code returned by testConnectionXC; static like errors, so it is shared across
	 * instances.
	 */
	private static String errorCode = "";
	/**
	 * Resolved once per instance and passed to the header inserts as the target file name.
	 */
	private final String C_FTXCI00F = SqlLibrary.getInstance()
			.getFileLibraryName("FTXCI00F");

	public DownloadInvoicesJob(String name, GridTableViewer viewer,
			boolean isSimpleDownload, Map<String, String> invoicesMap) {
		super(name);
		this.viewer = viewer;
		this.invoicesMap = invoicesMap;
		this.isSimpleDownload = isSimpleDownload;
		// The job is its own rule; together with isConflicting below, the job manager never runs
		// two DownloadInvoicesJob instances at the same time.
		setRule(this);
	}

	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Connessione al servizio Discovery XChange...", 2);
		// Clearing first means getErrors reflects only this run.
		errors.clear();
		errorCode = "";
		try {
			 errorCode = testConnectionXC();
			// Any other code has already been shown to the user by testConnectionXC, and the job
			// ends with OK status without downloading.
			if (errorCode.isEmpty() || errorCode.equals("E_000")) {
				monitor.worked(1);
				// A caller-supplied map re-downloads just those invoices without rewriting
				// headers; otherwise all pending invoices are fetched and their headers written.
				if (invoicesMap != null && !invoicesMap.isEmpty()) {
					downloadSelectedInvoices(monitor, false);
				} else {
					downloadAllInvoices(monitor, true);
				}
			}
		} catch (Exception e) {
			// Failures thrown during connection setup end the job with CANCEL status rather than
			// an error status.
			log.error("Errore in download prospettiva: " + e);
			return Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Called with writeKeys false, so entry values must already be name;progressive. deleteFiles
	 * clears earlier detail rows for those progressives, headers are not reinserted, and the
	 * invoices are downloaded and handed to a single write job.
	 */
	private void downloadSelectedInvoices(IProgressMonitor monitor,
			boolean writeKeys) {
		// 1: Cancella i file FTXCx00F se permessi
		deleteFiles(writeKeys);
		currentInvoiceIndex = 0;
		progressivoIntestazione = new BigDecimal(0);
		// The selection size is the total used for progress reporting.
		invoicesNumber = invoicesMap.size();

		monitor.beginTask("Download fatture...", invoicesNumber);

		// inserimento intestazioni
		downloadWriteKeyInvoice(monitor, writeKeys);

		// A cancel from the download phase, the duplicate check or a batch failure stops before
		// the writer is scheduled.
		if (monitor.isCanceled()) {
			return;
		}
		// inserimento fatture elettroniche
		writeInvoice();
	}

	/**
	 * Calls getReceivedFattura again after each processed batch and stops once it returns null or
	 * an empty map.
	 */
	private void downloadAllInvoices(IProgressMonitor monitor, boolean writeKeys) {
		invoicesMap = new HashMap<>();
		currentInvoiceIndex = 0;
		progressivoIntestazione = new BigDecimal(0);
		boolean exit = false;
		try {
			invoicesMap = xcSuiteConnector.getReceivedFattura();
		} catch (Exception e) {
			log.error("Errore in reperimento lista fatture da XC: " + e);
			exit = true;
			// Dialogs must open on the UI thread; syncExec blocks this worker thread until the
			// user closes the dialog.
			viewer.getControl().getDisplay().syncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(viewer.getControl().getDisplay()
							.getActiveShell(), "Errore",
							"Errore in download fatture. Riprovare più tardi.");
				}
			});
		}
		if (exit) {
			// Cancelling the monitor is how this method reports failure; run still returns OK
			// afterwards.
			monitor.setCanceled(true);
			return;
		}
		// Taken from the connector rather than from this batch's size, because the monitor spans
		// every pass.
		invoicesNumber = (int) xcSuiteConnector.getInvoicesNumber();
		monitor.beginTask("Download fatture...", invoicesNumber);

		while (invoicesMap != null) {
			// Start of this pass's range for the write job.
			oldInvoiceIndex = currentInvoiceIndex;
			progressivoIntestazione = new BigDecimal(0);

			// The first pass uses the map fetched above. After a pass, downloadWriteKeyInvoice has
			// advanced currentInvoiceIndex, so each later pass fetches a new map.
			if (currentInvoiceIndex != 0) {
				try {
					invoicesMap = xcSuiteConnector.getReceivedFattura();
				} catch (Exception e) {
					log.error("Errore in reperimento lista fatture da XC: " + e);
					exit = true;
					viewer.getControl().getDisplay().syncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(
									viewer.getControl().getDisplay()
											.getActiveShell(),
									"Errore",
									"Errore in download fatture. Riprovare più tardi.");
						}
					});
				}
			}
			if (exit) {
				monitor.setCanceled(true);
				return;
			}

			if (invoicesMap == null || invoicesMap.isEmpty()) {
				break;
			}

			// inserimento intestazioni
			downloadWriteKeyInvoice(monitor, writeKeys);
			if (monitor.isCanceled()) {
				return;
			}
			// inserimento fatture elettroniche
			writeInvoice();
			// Lets waiting jobs whose rules conflict with this one run between passes before this
			// job takes the rule back.
			yieldRule(monitor);
		}
	}

	/**
	 * Works in two phases over invoicesMap. With writeKeys it batches header inserts and rewrites
	 * each entry value from name;date to name;progressive, or name;0 when skipped; it then
	 * downloads every entry and records failures through ReimDB.setErrorInvoice. The monitor is
	 * cancelled on a statement, duplicate-check or batch failure.
	 */
	private void downloadWriteKeyInvoice(final IProgressMonitor monitor,
			boolean writeKeys) {
		Statement writeStatement = null;
		String errore = "";

		try {
			writeStatement = StatementFactory.newStatement();
		} catch (SQLException e) {
			log.error("Errore in creazione statement per il job di download: "
					+ e);
			monitor.setCanceled(true);
			return;
		}
		// download e inserimento delle intestazioni
		Iterator itr = invoicesMap.entrySet().iterator();
		String addWhereForCheckId = "";
		while (itr.hasNext()) {
			if (monitor.isCanceled()) {
				StatementFactory.close(new Statement[] { writeStatement });
				return;
			}
			Map.Entry<String, String> entry = (Map.Entry<String, String>) itr
					.next();
			if (writeKeys) {
				// The part after the first semicolon is read as a numeric date; with writeKeys
				// false the values are left untouched.
				BigDecimal dtB = new BigDecimal(entry.getValue().split(";")[1]);
				// se la data dell'intestazione è uguale o successiva alla data di attivazione
				// inserisce intestazione
				if (dtB.compareTo(SettingsUtils.getActivationDateFatElePass()) >= 0) {
					BigDecimal progressivo = ReimDB
							.insertReceivedInvoice(writeStatement, entry,
									progressivoIntestazione, C_FTXCI00F);
					// An unchanged progressive means no header was written: the entry is skipped
					// like one before the activation date, and the progressive does not advance.
					if (progressivo.equals(progressivoIntestazione)) {
						entry.setValue(entry.getValue().split(";")[0] + ";" + "0");
						continue;
					}
					progressivoIntestazione = progressivo;
					entry.setValue(entry.getValue().split(";")[0] + ";"
							+ progressivoIntestazione.toString());
					// Builds a comma list for the duplicate check; trim drops only the trailing
					// space, so progressives 5 then 6 give "5 , " and then "5 ,6 , ".
					addWhereForCheckId = addWhereForCheckId.trim()
							+ progressivoIntestazione.toString() + " , ";
				} else {
					// Entries dated before activation get progressive 0 but are still downloaded
					// in the second loop.
					entry.setValue(entry.getValue().split(";")[0] + ";" + "0");

				}
			}
		}
			
		if (writeKeys) {
			// Checked before the batch runs: when ReimDB reports a match for these progressives,
			// the user is told a download is already running and nothing is executed.
			if(ReimDB.checkProgIdDownloadedInvoiceHeader(addWhereForCheckId))
			{
				viewer.getControl().getDisplay().syncExec(new Runnable() {
					public void run() {
						MessageDialog
								.openError(
										viewer.getControl().getDisplay()
												.getActiveShell(),
										"Download fatture ricevute",
										"Non è possibile procedere."
												+ "Il download risulta già in esecuzione.");
					}
				});
				monitor.setCanceled(true);
				StatementFactory.close(new Statement[] { writeStatement });
				return;
			}
			
		
			try {
				// Runs the batch accumulated on writeStatement; a failure cancels the monitor, so
				// the download phase is skipped.
				writeStatement.executeBatch();
			} catch (SQLException e) {
				log.error("Errore in scrittura lista fatture ricevute da XC: "
						+ e);
				viewer.getControl().getDisplay().syncExec(new Runnable() {
					public void run() {
						MessageDialog
								.openError(
										viewer.getControl().getDisplay()
												.getActiveShell(),
										"Download fatture ricevute",
										"Errore in scrittura fatture ricevute. "
												+ "Rieseguire il download.");
					}
				});
				monitor.setCanceled(true);
				StatementFactory.close(new Statement[] { writeStatement });
				return;
			}
		}	
		
		// Closed here on the success path; each earlier return closes the statement itself.
		StatementFactory.close(new Statement[] { writeStatement });
		if (monitor.isCanceled()) {
			return;
		}

		// download e inserimento delle fatture elettroniche
		itr = invoicesMap.entrySet().iterator();
		while (itr.hasNext()) {
			if (monitor.isCanceled()) {
				return;
			}

			// Incremented before the download, so a failed invoice still advances the index and
			// the task name.
			currentInvoiceIndex++;
			if (isSimpleDownload) {
				monitor.setTaskName("Download fattura: " + currentInvoiceIndex
						+ "/" + invoicesNumber);
			} else {
				monitor.setTaskName("Download fattura incompleta per interruzione: "
						+ currentInvoiceIndex + "/" + invoicesNumber);
			}

			Map.Entry<String, String> entry = (Map.Entry<String, String>) itr
					.next();
			long idSdi = 0L;
			String nomeFile = "";
			errore = "";
			try {
				// A non-blank returned string is handled the same as a thrown exception: both are
				// stored against the invoice key.
				errore = xcSuiteConnector.downloadReceivedFattura(entry);
			} catch (Exception e) {
				errore = String.valueOf(e);
				// The key is parsed as a number only for the log line.
				idSdi = new BigDecimal(entry.getKey()).longValue();
				nomeFile = entry.getValue().split(";")[0];
				log.error("Errore in download fattura --> Codice SDI :" + idSdi
						+ ", File xml: " + nomeFile + ", Errore: " + e);
			}

			if (!errore.trim().isEmpty()) {
				ReimDB.setErrorInvoice(entry.getKey(), errore);
			}
			monitor.worked(1);
		}

		if (monitor.isCanceled()) {
			return;
		}
	}

	private void writeInvoice() {
		// richiamo un nuovo job che scrive le fatture ricevute man mano che vengono scaricate
		try {
			// Runs asynchronously; the next pass rebinds the invoicesMap field rather than
			// replacing the map object given here.
			WriteInvoicesJob job = new WriteInvoicesJob(
					"Scrittura fatture ricevute...", viewer, isSimpleDownload,
					invoicesMap, xcSuiteConnector, oldInvoiceIndex,
					currentInvoiceIndex);
			job.schedule();
		} catch (Exception e) {
			log.error("Errore avviando il job schedulato di scrittura fatture: "
					+ e);
		}
	}

	/**
	 * Queues the deletions on one statement and runs them together. With writeKeys false, each
	 * entry's second field, a progressive, becomes a PROGID filter; for example, entries with 12
	 * and 15 give PROGID = 12 OR PROGID = 15. The header file FTXCI00F is cleared only when
	 * writeKeys is true, and the filter then stays empty.
	 */
	private void deleteFiles(boolean writeKeys) {
		Statement deleteStatement = null;
		try {
			deleteStatement = StatementFactory.newStatement();
		} catch (SQLException e) {
			log.error("Errore in creazione statement di cancellazione nel job di download: "
					+ e);
		}
		
		String additionalWhere = "";
		if (invoicesMap != null && !writeKeys) {
			Iterator itr = invoicesMap.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) itr
						.next();
				if (additionalWhere.isEmpty()) {
					additionalWhere = "PROGID = "
							+ toProgIdLiteral(entry.getValue().split(";")[1]);
				}else {
					additionalWhere = additionalWhere.trim() + " OR PROGID = "
							+ toProgIdLiteral(entry.getValue().split(";")[1]);
				}
			}
		}
		if (writeKeys) {
			// pulisce il file delle intestazioni
			ReimDB.deleteFile("FTXCI00F", "", deleteStatement);
		}
		// pulisce il file delle fatture elettroniche
		ReimDB.deleteFile("FTXCF00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCV00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCS00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCK00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCO00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCT00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCZ00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCD00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCG00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCA00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCB00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCL00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCR00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCJ00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCQ00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCM00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCU00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCY00F", additionalWhere, deleteStatement);
		// A failed batch is only logged; the caller goes on with the download.
		try {
			// esegue
			deleteStatement.executeBatch();
		} catch (SQLException e) {
			log.error("Errore in cancellazione file per download fatture: "
					+ e);
		}
		StatementFactory.close(new Statement[] { deleteStatement });
	}

	/**
	 * Normalises the value through BigDecimal, so " 0012 " gives "12"; a non-numeric value throws
	 * NumberFormatException.
	 */
	private static String toProgIdLiteral(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}

	/**
	 * Keeps the first non-empty message per record; later messages for the same record are
	 * ignored.
	 */
	private void setMessage(String message, SimpleRecord elem) {
		if (message != null && !message.isEmpty() && !errors.containsKey(elem)) {
			errors.put(elem, message);
		}
	}

	public static HashMap<SimpleRecord, String> getErrors() {
		return errors;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		if (rule == this) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		// Every download job conflicts with every other, whatever its name or map.
		return rule instanceof DownloadInvoicesJob;
	}
	
	/**
	 * Must run before any download method. It builds the static connector from the stored
	 * credentials and the current iSeries JDBC connection and user, then tests the service. A
	 * missing connection or a failed test throws; an error code is instead returned after the user
	 * has seen its message.
	 */
	public String testConnectionXC() throws Exception {
		String user = "";
		// This local shadows the static field; run stores the return value there.
		String errorCode = "";
		Connection connection = null;

		try {
			connection = ((IConnectionISeries) ConnectionFactory.getInstance()
					.getCurrentISeriesConnection()).getJDBCConnection();
		} catch (Exception e) {
			throw new Exception(
					"Errore in reperimento connessione Iseries nel job di download fatture: " + e);
		}
		user = ConnectionFactory.getInstance().getCurrentISeriesConnection()
				.getCurrentUser();
		
		xcSuiteConnector = new XCSuiteConnector(SettingsUtils.getInstance()
				.getUserXc(), SettingsUtils.getInstance().getPasswordXc(),
				connection, user, CompanyFiscalData.getPartitaIvaFornitore());

		// test di connessione al servizio Discovery XChange
		try {
			errorCode = xcSuiteConnector.testConnectionWithError(SettingsUtils
					.getInstance().getUserXc(), SettingsUtils.getInstance()
					.getPasswordXc());
		} catch (Exception e) {
			viewer.getControl().getDisplay().syncExec(new Runnable() {
				public void run() {
					MessageDialog
							.openError(
									viewer.getControl().getDisplay()
											.getActiveShell(),
									"Connessione Discovery XChange",
									"Impossibile stabilire una connessione con il servizio Discovery XChange.\r");
				}
			});
			throw new Exception("Errore in test di connessione a Discovery XChange : " + e);
		}

		// apre preference page con credenziali Discovery XChange
		if (!errorCode.isEmpty() && !errorCode.equals("E_000")) {
			final String errorMsg = ReceivedElectronicInvoicesUtils.getErrorMessage(errorCode);
			final String errorCodePref = errorCode;
			viewer.getControl().getDisplay().syncExec(new Runnable() {
				public void run() {
					MessageDialog
							.openError(
									viewer.getControl().getDisplay()
											.getActiveShell(),
									"Connessione Discovery XChange",
									"Impossibile stabilire una connessione con il servizio Discovery XChange.\r"
											+ errorMsg);
				}
			});
			// Opens the preference page mapped to this code, if there is one, after the modal
			// message dialog has been closed.
			if (!ReceivedElectronicInvoicesUtils.getErrorPage(errorCode).isEmpty()) {
				viewer.getControl().getDisplay().syncExec(new Runnable() {
					public void run() {
						PreferenceDialog dialog =  PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(),
								ReceivedElectronicInvoicesUtils.getErrorPage(errorCodePref), null,null);
						if (dialog != null) {
							dialog.open();
						}
					}
				});
			}
		}
		return errorCode;
	}
}
