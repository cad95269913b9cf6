/*
 * Runs as a background Eclipse job that writes downloaded electronic invoices into the database.
 * For each entry of a map of invoices, it loads the stored XML by its progressive id and
 * unmarshals it as an ordinary invoice or, when no version is present, as a simplified one. The
 * decoded header, body and detail rows then go to the FTXC tables through ReimDB, all on one
 * shared Statement. Most detail tables are written only when automatic accounting is active, and
 * in that case a CXTRA00F cleanup and a per-table send through sendDataToJgalileo follow either
 * the end of the loop or a cancellation. Once the loop finishes, the job looks for headers that
 * have no body rows and, if there are none, refreshes the open invoice views on the UI thread.
 */
package it.smi.adex.jobs;

import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.FatturaElettronicaType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.DecriptXmlPAMapUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.DecriptedInvoice;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoiceSemplified;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesCheckListView;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementView;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedInvoicesCheckListView;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.xml.FatturaPA;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.event.Event;
import javax.xml.bind.JAXBException;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class WriteInvoicesJob extends Job implements ISchedulingRule {
	private GridTableViewer viewer = null;
	/**
	 * Static, so every instance shares it. setMessage records only the first non-empty message per
	 * record, and getErrors returns this same map, not a copy.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<>();
	private Map<String, String> invoicesMap;
	

	/**
	 * currentInvoiceIndex starts at the caller's offset and grows by one for every map entry in
	 * run, skipped entries included. It drives the "n/total" label, not a count of invoices
	 * written.
	 */
	private int currentInvoiceIndex = 0, invoicesNumber = 0;
	private String message;
	private static final Logger log = Logger.getLogger(WriteInvoicesJob.class);
	private final Event<Annotations.ErrorLoginEvent> evento = new Event<Annotations.ErrorLoginEvent>(Annotations.ErrorLogin.class);

	/**
	 * Raw iterator over the invoicesMap entries, recreated at the start of run. entry holds the
	 * pair being processed and is passed to every ReimDB write for that invoice.
	 */
	private Iterator iterator;
	private Map.Entry<String, String> entry;
	private Map<String, String> mapFTXCI00F;
	private Map<String, String> mapFTXCF00F;
	/**
	 * Each table name is resolved through SqlLibrary once, when the class loads, and all instances
	 * reuse it.
	 */
	private static final String C_FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
	private static final String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");
	private static final String C_FTXCV00F = SqlLibrary.getInstance().getFileLibraryName("FTXCV00F");
	private static final String C_FTXCS00F = SqlLibrary.getInstance().getFileLibraryName("FTXCS00F");
	private static final String C_FTXCK00F = SqlLibrary.getInstance().getFileLibraryName("FTXCK00F");
	private static final String C_FTXCO00F = SqlLibrary.getInstance().getFileLibraryName("FTXCO00F");
	private static final String C_FTXCT00F = SqlLibrary.getInstance().getFileLibraryName("FTXCT00F");
	private static final String C_FTXCZ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCZ00F");
	private static final String C_FTXCD00F = SqlLibrary.getInstance().getFileLibraryName("FTXCD00F");
	private static final String C_FTXCG00F = SqlLibrary.getInstance().getFileLibraryName("FTXCG00F");
	private static final String C_FTXCA00F = SqlLibrary.getInstance().getFileLibraryName("FTXCA00F");
	private static final String C_FTXCB00F = SqlLibrary.getInstance().getFileLibraryName("FTXCB00F");
	private static final String C_FTXCL00F = SqlLibrary.getInstance().getFileLibraryName("FTXCL00F");
	private static final String C_FTXCR00F = SqlLibrary.getInstance().getFileLibraryName("FTXCR00F");
	private static final String C_FTXCJ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCJ00F");
	private static final String C_FTXCQ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCQ00F");
	private static final String C_FTXCM00F = SqlLibrary.getInstance().getFileLibraryName("FTXCM00F");
	private static final String C_FTXCU00F = SqlLibrary.getInstance().getFileLibraryName("FTXCU00F");
	private static final String C_FTXCY00F = SqlLibrary.getInstance().getFileLibraryName("FTXCY00F");
	/**
	 * Assigned by the constructor; run reads it only to pick the progress label.
	 */
	private boolean isSimpleDownload;
	/**
	 * Per-invoice parse results kept as fields; run reassigns them as it decodes each entry.
	 */
	private DecriptedInvoice decriptedInvoice = null;
	private FatturaElettronicaType invoice;
	private it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.FatturaElettronicaType invoiceS;

	/**
	 * files array is populated for an array of string with table's names related
	 * to inserted elements for also populate it and handle it properly in sending
	 * data to jgalileo job
	 */
	private static final String[] files = new String[] { "FTXCI00F", "FTXCF00F", "FTXCA00F", "FTXCB00F", "FTXCD00F",
			"FTXCG00F", "FTXCJ00F", "FTXCK00F", "FTXCL00F", "FTXCM00F", "FTXCO00F", "FTXCQ00F", "FTXCR00F", "FTXCS00F",
			"FTXCT00F", "FTXCV00F", "FTXCZ00F", "FTXCY00F", "CXXCL00F - FTXCV00F", "CXXCL00F - FTXCS00F" };

	/**
	 * Costruttore job di scrittura delle fatture elettroniche nel DB
	 * 
	 * @param name = nome job in esecuzione
	 * @param viewer = grid viewer
	 * @param isSimpleDownload = true se job eseguito per scrittura fattura completa, false fattura incompleta
	 * @param invoicesMap = mappa di fatture elettroniche processate
	 * @param xcSuiteConnector = connettore XCSuite
	 * @param currentInvoiceIndex = indice NELLA MAPPA della fattura attualmente processata
	 * @param invoicesNumber = numero di fatture nella mappa
	 */
	public WriteInvoicesJob(String name, GridTableViewer viewer, boolean isSimpleDownload, Map<String, String> invoicesMap,
			XCSuiteConnector xcSuiteConnector, int currentInvoiceIndex, int invoicesNumber) {
		// Stores the inputs that run reads later. currentInvoiceIndex and invoicesNumber fix the
		// progress range: 3 and 10 give 8 work units, and the first label reads 4/10.
		super(name);
		this.viewer = viewer;
		this.invoicesMap = invoicesMap;
		this.currentInvoiceIndex = currentInvoiceIndex;
		this.invoicesNumber = invoicesNumber;
		this.isSimpleDownload = isSimpleDownload;
	}

	@Override
	@SneakyThrows
	protected synchronized IStatus run(IProgressMonitor monitor) {

			// Total work is invoicesNumber - currentInvoiceIndex + 1, so 0 and 5 give 6 units.
			// worked(1) is called only once per invoice actually written.
			monitor.beginTask("Scrittura fatture...", invoicesNumber - currentInvoiceIndex + 1);

			// Prepares ReimDB's attachment handling for the FTXCU00F table before the loop makes
			// any insertDownloadedAttachment call.
			ReimDB.initStatementAttachment(C_FTXCU00F);
			iterator = invoicesMap.entrySet().iterator();
			Statement writeStatement = null;
			String progId = "", fileName = "";
			// Read once per run, so every invoice in this run follows the same accounting
			// decision.
			boolean isAutomaticAccountingActive = ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive();
			InputStream is = null;

			try {
				// One Statement serves every ReimDB write of the run. It is closed on cancellation
				// or after the loop, and if creating it fails, the error is logged and rethrown
				// before any invoice is touched.
				writeStatement = StatementFactory.newStatement();
			} catch (SQLException e) {
				log.error("Errore creazione statement nel job di scrittura delle fatture nel DB: " + e);
				throw e;
			}


		while (iterator.hasNext()) {		

			// Incremented before the skip checks, so a skipped entry still advances the label
			// number but adds no monitor work.
			currentInvoiceIndex++;
			if (isSimpleDownload) {
				monitor.setTaskName("Scrittura fattura: " + currentInvoiceIndex+ "/"+invoicesNumber );
			}
			else {
				monitor.setTaskName("Scrittura fattura incompleta per interruzione download: " + currentInvoiceIndex+ "/"+invoicesNumber );
			}
			entry = (Map.Entry<String, String>) iterator.next();
			// Values look like "fileName;progId". Without ';' the whole value serves as both
			// progId and fileName. For example, "a.xml.p7m;123" gives progId "123", and the ".p7m" check below
			// trims fileName to "a.xml".
			progId  = entry.getValue().contains(";") ? entry.getValue().split(";")[1] : entry.getValue();

			// An id of "0" is skipped before its file name is parsed or its blob read.
			if (progId.equals("0"))
				continue;

			fileName = entry.getValue().contains(";") ? entry.getValue().split(";")[0] : entry.getValue();

			// A trailing ".p7m" is matched case-insensitively. Stripping it leaves the inner XML
			// name, which goes to the decoder and into the log messages.
			if (fileName.substring(fileName.length() - 4, fileName.length()).toLowerCase().equals(".p7m")) {
				fileName = fileName.substring(0, fileName.length() - 4);
			}
			
			is = ReceivedElectronicInvoicesUtils.getXmlFromBlob(progId);

			// When there is no stored XML for this id, the entry is skipped: it is not marked
			// downloaded and the monitor does not advance.
			if (is == null)
				continue;

			try {

			// The XML is parsed first as an ordinary invoice. A null version on the result is
			// treated as a sign that the document is in the simplified format.
			invoice = FatturaPA.getFatturaElettronica(is);

					if (invoice.getVersione() != null) {
						decriptedInvoice = DecriptXmlPAMapUtils.getDecriptedXmlPAMapUtils(progId, fileName, invoice,
							false);
					} else {
						// The first parse has consumed the stream, so it is rewound when marks are
						// supported. Otherwise the simplified parse reads from wherever the stream
						// now stands, and a failed reset is only logged.
						if (is.markSupported()) {
							try {
								is.reset();
							} catch (IOException e) {
								log.error(
										"Errore in riposizionamento dell'inputStream " + "causata da " + e);
							}
						}
						try {
							// The simplified payload is converted with an empty third argument. If
							// unmarshalling fails, the error is logged and this invoice is
							// skipped.
							invoiceS = FatturaPA.getFatturaElettronicaSemplificata(is);
							decriptedInvoice = XmlInvoiceSemplified.InvoiceSemplified(progId, invoiceS, "");
						} catch (javax.xml.bind.JAXBException e1) {
							log.error("Errore unmarshal fattura semplificata " + fileName
									+ e1);
							continue;
						}

					}
				} catch (javax.xml.bind.JAXBException e) {
					// An ordinary unmarshal failure is logged with the file name, and the job
					// moves on to the next entry.
					log.error(" Errore unmarshal fattura ordinaria " + fileName
							+ e);
					continue;
				}
			// Without decoded data nothing is written for this entry, not even the header update.
			if (decriptedInvoice == null)
				continue;

			// si scrive su FTXCI00F decriptedInvoice.getMapFTXCI00F()
			ReimDB.updateDownloadedInvoiceHeader(writeStatement, entry, decriptedInvoice.getMapFTXCI00F(), C_FTXCI00F);

			// For each body map, the third-party, self-billing and do-not-preserve checks run
			// against the header and that map before the row is inserted. A self-billing lookup
			// failure is only logged, so the row is still written.
			for (Map<String, String> mapFTXCF00F : decriptedInvoice.getArrayFTXCF00F()) {
				ReceivedElectronicInvoicesUtils.checkIfDocumentIssuedForThirdParties(decriptedInvoice.getMapFTXCI00F(),
						mapFTXCF00F);
				try {
					ReceivedElectronicInvoicesUtils.checkIfSelfBill(decriptedInvoice.getMapFTXCI00F(), mapFTXCF00F);
				} catch (SQLException e) {
					log.error("Errore in reperimento e confronto tra la "
							+ "partita IVA presente in ABFIS00F con la partita IVA del "
							+ "cedente/prestatore per riconoscere se è un'autofattura, file " + fileName
							+ " causata da " + e);
				}
				ReceivedElectronicInvoicesUtils.checkDefaultNonConservare(mapFTXCF00F);
				ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, mapFTXCF00F, C_FTXCF00F);
			}

			// scrittura transazioni fattura
			for (ArrayList<Map<String, String>> mapFTXCQ00F : decriptedInvoice.getListFTXCQ00F()) {
				// Transaction rows are written whatever the accounting setting. An empty inner
				// list simply adds nothing.
				if (!mapFTXCQ00F.isEmpty()) {
					for (Map<String, String> map : mapFTXCQ00F) {
						ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCQ00F);
					}
				}
			}

			// scrittura allegati fattura
			for (ArrayList<Map<String, Object>> mapFTXCU00F : decriptedInvoice.getListFTXCU00F()) {
				// Attachment maps carry Object values and go through insertDownloadedAttachment
				// rather than the string-based body insert.
				if (!mapFTXCU00F.isEmpty()) {
					for (Map<String, Object> map : mapFTXCU00F) {
						ReimDB.insertDownloadedAttachment(writeStatement, entry, map, C_FTXCU00F);
					}
				}
			}

			// Every remaining detail table is written only when automatic accounting is active.
			// Otherwise an invoice produces only header, body, transaction and attachment rows.
			if (isAutomaticAccountingActive) {
				// scrittura blocchi riferimento amministrazione fattura
				for (ArrayList<Map<String, String>> mapFTXCL00F : decriptedInvoice.getListFTXCL00F()) {
					// Each block below follows the same pattern: the outer list holds groups of
					// rows, empty groups are skipped, and each map becomes one insert tied to the
					// current entry.
					if (!mapFTXCL00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCL00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCL00F);
						}
					}
				}

				// scrittura linee dettaglio fattura
				for (ArrayList<Map<String, String>> mapFTXCV00F : decriptedInvoice.getListFTXCV00F()) {
					if (!mapFTXCV00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCV00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCV00F);
						}
					}
				}
	
				// scrittura blocchi dati pagamento fattura
				for (ArrayList<Map<String, String>> mapFTXCS00F : decriptedInvoice.getListFTXCS00F()) {
					if (!mapFTXCS00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCS00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCS00F);
						}
					}
				}
	
				// scrittura dati riepilogo fattura
				for (ArrayList<Map<String, String>> mapFTXCK00F : decriptedInvoice.getListFTXCK00F()) {
					if (!mapFTXCK00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCK00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCK00F);
						}
					}
				}
	
				// scrittura dati dettagli tipo cassa fattura
				for (ArrayList<Map<String, String>> mapFTXCO00F : decriptedInvoice.getListFTXCO00F()) {
					if (!mapFTXCO00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCO00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCO00F);
						}
					}
				}
	
				// scrittura dati dettagli ritenute fattura
				for (ArrayList<Map<String, String>> mapFTXCT00F : decriptedInvoice.getListFTXCT00F()) {
					if (!mapFTXCT00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCT00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCT00F);
						}
					}
				}
	
				// scrittura dati dettagli ritenute fattura
				for (ArrayList<Map<String, String>> mapFTXCZ00F : decriptedInvoice.getListFTXCZ00F()) {
					if (!mapFTXCZ00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCZ00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCZ00F);
						}
					}
				}

				// scrittura documenti collegati fattura
				for (ArrayList<Map<String, String>> mapFTXCD00F : decriptedInvoice.getListFTXCD00F()) {
					if (!mapFTXCD00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCD00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCD00F);
						}
					}
				}

				// scrittura dati sal fattura
				for (ArrayList<Map<String, String>> mapFTXCG00F : decriptedInvoice.getListFTXCG00F()) {
					if (!mapFTXCG00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCG00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCG00F);
						}
					}
				}

				// scrittura dati ddt fattura
				for (ArrayList<Map<String, String>> mapFTXCA00F : decriptedInvoice.getListFTXCA00F()) {
					if (!mapFTXCA00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCA00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCA00F);
						}
					}
				}

				// scrittura dati dati periodo fattura
				for (ArrayList<Map<String, String>> mapFTXCB00F : decriptedInvoice.getListFTXCB00F()) {
					if (!mapFTXCB00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCB00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCB00F);
						}
					}
				}

				// scrittura dati causale fattura
				for (ArrayList<Map<String, String>> mapFTXCR00F : decriptedInvoice.getListFTXCR00F()) {
					if (!mapFTXCR00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCR00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCR00F);
						}
					}
				}

				// scrittura dati estremi doc residuali
				for (ArrayList<Map<String, String>> mapFTXCJ00F : decriptedInvoice.getListFTXCJ00F()) {
					if (!mapFTXCJ00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCJ00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCJ00F);
						}
					}
				}

				// scrittura dati nota credito fattura
				for (ArrayList<Map<String, String>> mapFTXCM00F : decriptedInvoice.getListFTXCM00F()) {
					if (!mapFTXCM00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCM00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCM00F);
						}
					}
				}

				// scrittura dati registro acquisti fattura
				for (ArrayList<Map<String, String>> mapFTXCY00F : decriptedInvoice.getListFTXCY00F()) {
					if (!mapFTXCY00F.isEmpty()) {
						for (Map<String, String> map : mapFTXCY00F) {
							ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCY00F);
						}
					}
				}

			}

			// The invoice is marked downloaded and counted only after all of its ReimDB writes, so
			// a cancellation detected below never stops the loop partway through an invoice.
			ReimDB.setDownloadedInvoice(writeStatement, progId);
			monitor.worked(1);
			// Cancellation is polled once per written invoice. Entries that are skipped never
			// reach this check.
			if (monitor.isCanceled()) {
				if (isAutomaticAccountingActive) {
					try (Statement statement = StatementFactory.newStatement();) {
						// Clears CXTRA00F and then sends every table in files, the same steps as
						// after a normal finish, so invoices already written are still passed on
						// when the job is cancelled.
						ReimDB.deleteFile("CXTRA00F", "", statement);
						statement.executeBatch();
					} catch (SQLException e) {
						log.error("Errore in cancellazione file CXTRA00F per trasferimento fatture a CX: " + e);
					}

					for (String file : files) {
						ReceivedElectronicInvoicesUtils.sendDataToJgalileo(file);
					}
				}

				StatementFactory.close(writeStatement);
				return Status.CANCEL_STATUS;
			}

		}

				// Normal end of the loop. When automatic accounting is active, the same CXTRA00F
				// cleanup and per-table send as on cancellation run once for the whole batch.
				if (isAutomaticAccountingActive) {
					
						try (Statement statement = StatementFactory.newStatement();) {
							ReimDB.deleteFile("CXTRA00F", "", statement);
							statement.executeBatch();
						} catch (SQLException e) {
							log.error("Errore in cancellazione file CXTRA00F per trasferimento fatture a CX: " + e);
						}
						for (String file : files) {
							ReceivedElectronicInvoicesUtils.sendDataToJgalileo(file);
						}
					
				}

				// The write statement is closed before the follow-up check, which opens its own
				// prepared statement.
				StatementFactory.close(writeStatement);

				// Selects headers in FTXCI00F that have no FTXCF00F row with the same PROGID. The
				// views are refreshed only when this result is empty.
				String select = "SELECT t0.PROGID" + " FROM " + C_FTXCI00F + " t0"
						+ " WHERE NOT EXISTS(SELECT t1.PROGID" + " FROM " + C_FTXCF00F + " t1" + " WHERE t0.PROGID = t1.PROGID)";
	
				try (PreparedStatement psSelect = StatementFactory.newPreparedStatement(select);
						ResultSet rsSelect = psSelect.executeQuery()) {
					if (!rsSelect.next()) {
						// syncExec runs the refresh on the display thread and blocks the job until
						// it is done. Each view is looked up by id in the active page and touched
						// only when it is open.
						viewer.getControl().getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {			
								IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesManagement");
								if (view != null) {
									ReceivedElectronicInvoicesManagementView invoicesView = (ReceivedElectronicInvoicesManagementView) view;
									invoicesView.ricarica();
								}
								view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesCheckList");
								if (view != null) {
									ReceivedElectronicInvoicesCheckListView checkListView = (ReceivedElectronicInvoicesCheckListView) view;
									checkListView.ricarica();
								}
								view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedInvoicesManagement");
								if (view != null) {
									// This view is refreshed by firing an event rather than by
									// calling it directly.
									final Event<Annotations.ReceivedInvoicesManagementViewRefreshEvent> eventRefresh = new Event<Annotations.ReceivedInvoicesManagementViewRefreshEvent>(
											Annotations.ReceivedInvoicesManagementViewRefresh.class);
									Annotations.ReceivedInvoicesManagementViewRefreshEvent refreshEvent = new Annotations.ReceivedInvoicesManagementViewRefreshEvent();
									eventRefresh.fire(refreshEvent);
								}
								view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedInvoicesCheckList");
								if (view != null) {
									// This view is refreshed through a static call, not through
									// the found instance.
									ReceivedInvoicesCheckListView.setRefresh();
								}
							}
						});
					}
				} catch (Exception e) {
					// Any failure in the check query or the refresh is only logged, and the job
					// still returns OK.
					log.error("Errore in reperimento fatture per aggiornamento grid a job terminato: " + e);
				}
	
				return Status.OK_STATUS;
	}

	/**
	 * Metodo per registrare il messaggio di errore associato all'elemento, se
	 * non ne è già presente uno
	 * 
	 * @param message = messaggio di errore
	 * @param elem = dato identificativo della fattura nel DB
	 */
	private void setMessage(String message, SimpleRecord elem) {
		// Null or empty messages are ignored and an existing entry is never overwritten, so the
		// first message for a record is the one kept.
		if (message != null && !message.isEmpty()) {
			if (!errors.containsKey(elem)) {
				errors.put(elem, message);
			}
		}
	}

	public static HashMap<SimpleRecord, String> getErrors() {
		return errors;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		// A rule contains only itself.
		if (rule == this) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		// Any two WriteInvoicesJob rules conflict, so when instances are scheduled with themselves
		// as their rule, the job manager runs them one at a time.
		if (rule instanceof WriteInvoicesJob) {
			return true;
		}
		return false;
	}
}
