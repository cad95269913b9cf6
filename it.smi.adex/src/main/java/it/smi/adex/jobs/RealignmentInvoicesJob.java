/*
 * Realigns received electronic invoices between a remote download service and the local invoice
 * tables, and runs the whole job as soon as the object is built. run() tests the service
 * connection only when the blob map has entries, then downloadSelectedInvoices downloads those
 * entries and, when automatic accounting is active, rebuilds the table rows for each CX entry
 * (delete by PROGID, then re-parse and insert), clears CXTRA00F, regenerates the Galileo tables
 * and fills missing BLOBXML values. Map values in both maps are split on ";" as file name then
 * progressive id, and the map key is the SDI code. The errors map and errorCode are static, so
 * every instance shares them.
 */
package it.smi.adex.jobs;

import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.FatturaElettronicaType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.DecriptXmlPAMapUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.DecriptedInvoice;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoiceSemplified;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.xml.FatturaPA;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Holds the progress dialog and viewer only to close the dialog and show messages; the parsed
 * invoice and decrypted result are fields that each writeInvoice call overwrites.
 */
public class RealignmentInvoicesJob {
		
	private GridTableViewer viewer = null;
	
	/**
	 * Static and shared by all instances; run() clears it at the start of each job, so getErrors
	 * shows only the most recent run.
	 */
	private static final HashMap<SimpleRecord,String> errors = new HashMap<>();
	private static final Logger log = Logger.getLogger(RealignmentInvoicesJob.class);
		
	private Map<String, String> invoicesMapBlob = new HashMap<String, String>();
	private Map<String, String> invoicesMapCX = new HashMap<String, String>();
	private XCSuiteConnector xcSuiteConnector = null;
	
	/**
	 * Static and reset to empty at the start of run(); the error dialog's Runnable reads it to
	 * build its message after the connection test.
	 */
	private static String errorCode = "";
	private DecriptedInvoice decriptedInvoice = null;
	private ProgressMonitorDialog monitor1;
	
	/**
	 * Each name is resolved once, when the class loads, through SqlLibrary; these resolved names
	 * are the insert targets in writeInvoice, while deleteFiles passes the bare names to ReimDB.
	 */
	private static final String	 C_FTXCV00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCV00F");
	private static final String	 C_FTXCS00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCS00F");
	private static final String	 C_FTXCK00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCK00F");
	private static final String	 C_FTXCO00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCO00F");
	private static final String	 C_FTXCT00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCT00F");
	private static final String	 C_FTXCZ00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCZ00F");
	private static final String	 C_FTXCD00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCD00F");
	private static final String	 C_FTXCG00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCG00F");
	private static final String	 C_FTXCA00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCA00F");
	private static final String	 C_FTXCB00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCB00F");
	private static final String	 C_FTXCL00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCL00F");
	private static final String	 C_FTXCR00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCR00F");
	private static final String	 C_FTXCJ00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCJ00F");
	private static final String	 C_FTXCM00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCM00F");
	private static final String	 C_FTXCY00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCY00F");
	private static final String	 C_FTXCI00F		= SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
	private static final String	 C_CXXCI00F		= SqlLibrary.getInstance().getFileLibraryName("CXXCI00F");
	
	/**
	 * Sent to Galileo one by one, in this order, after all CX entries are rewritten; it also holds
	 * FTXCF00F, FTXCQ00F and two combined entries that have no matching constant above.
	 */
	private static final String[] files = {
    		"FTXCI00F" ,
    		"FTXCF00F" ,
    		"FTXCA00F" ,
    		"FTXCB00F" ,
    		"FTXCD00F" ,
    		"FTXCG00F" ,
    		"FTXCJ00F" ,
    		"FTXCK00F" ,
    		"FTXCL00F" ,
    		"FTXCM00F" ,
    		"FTXCO00F" ,
    		"FTXCQ00F" ,
    		"FTXCR00F" ,
    		"FTXCS00F" ,
    		"FTXCT00F" ,
    		"FTXCV00F" ,
    		"FTXCZ00F" , 
    		"FTXCY00F" ,
    		"CXXCL00F - FTXCV00F" ,
    		"CXXCL00F - FTXCS00F"
    };
		
	/**
	 * The ordinary-format parse result; when its version is null the same stream is parsed again
	 * into invoiceS, the simplified-format type from the v1s package.
	 */
	private FatturaElettronicaType invoice;
	private it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.FatturaElettronicaType invoiceS;
	
	/**
	 * Calls run() itself, so building the object performs the whole job on the caller's thread;
	 * run closes monitor1 on a connection failure and downloadSelectedInvoices closes it at the
	 * end.
	 */
	public RealignmentInvoicesJob(String name, GridTableViewer viewer, boolean pSimpleDownload,
			Map<String, String> invoicesMapBlob, Map<String, String> invoicesMapCX, ProgressMonitorDialog monitor1) {		
		this.viewer = viewer;
		this.invoicesMapBlob = invoicesMapBlob;
		this.invoicesMapCX = invoicesMapCX;
		this.monitor1 = monitor1;
		run();
	}
	
	/**
	 * Returns null when the connection test throws or reports an error, after showing a dialog and
	 * closing the monitor; otherwise returns OK_STATUS. With an empty blob map the test is skipped
	 * entirely, so a CX-only realignment needs no service connection.
	 */
	protected IStatus run() {	
		errors.clear();
		Connection connection = null;
		String user = "";
		errorCode = "";
		
		// test the connection with the service discovery XChange
		if (!this.invoicesMapBlob.isEmpty()) {
			try {
				// A failure here is only logged; connection stays null and is still handed to the
				// XCSuiteConnector below.
				connection = ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getJDBCConnection();
			} catch (Exception e) {
				log.error("Errore in reperimento connessione Iseries nel job di download fatture: " + e);
			}
			user = ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser();
			xcSuiteConnector = new XCSuiteConnector(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc(),
					connection, user, CompanyFiscalData.getPartitaIvaFornitore());
			try {
				// The returned code is checked below: an empty code or "E_000" counts as success,
				// any other code aborts the job with its message.
				errorCode = xcSuiteConnector.testConnectionWithError(SettingsUtils.getInstance().getUserXc(), SettingsUtils.getInstance().getPasswordXc());
			} catch (Exception e) {
				// syncExec runs the dialog on the display's UI thread and waits until it is
				// dismissed, so the monitor is closed only after the user has seen the error.
				viewer.getControl().getDisplay().syncExec(new Runnable() {
					public void run() {
						MessageDialog.openError(viewer.getControl().getDisplay().getActiveShell(), "Connessione Discovery XChange",
								"Impossibile stabilire una connessione con il servizio Discovery XChange.\r");
					}
				});
				monitor1.close();
				return null;
			}
			// Example: code "E_000" or "" continues to the download; any other value shows the
			// message from getErrorMessage and stops.
			if (!errorCode.isEmpty() && !errorCode.equals("E_000")) {
				viewer.getControl().getDisplay().syncExec(new Runnable() {
					public void run() {
						MessageDialog.openError(viewer.getControl().getDisplay().getActiveShell(), "Connessione Discovery XChange",
								"Impossibile stabilire una connessione con il servizio Discovery XChange.\r" + ReceivedElectronicInvoicesUtils.getErrorMessage(errorCode));
					}
				});
				monitor1.close();
				return null;
			}
		}
		
		downloadSelectedInvoices();
		
		return Status.OK_STATUS;
	}

	/**
	 * Order matters: service downloads first, then per-entry delete and rewrite of the CX entries,
	 * then the CXTRA00F clear, Galileo regeneration and transcoding, and last the BLOBXML
	 * realignment.
	 */
	private void downloadSelectedInvoices() {		
		
		//Se la mappa delle fatture da ricevere non è vuota si comunica l'elenco dei files da trasmettere
		if (!this.invoicesMapBlob.isEmpty()) {
			//creo il file per le chiavi
			downloadWriteKeyInvoice();
		}
		
		//Se la mappa delle fatture es. dal cliente ricevute da cassetto è vuota, non si fa nulla (solo per feature automaticAccounting)
	    if (!this.invoicesMapCX.isEmpty() && ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {							
			// For each entry the old rows for its PROGID are deleted before the new rows are
			// inserted, so running the realignment again does not duplicate that invoice's rows.
			Iterator<?> iterator = invoicesMapCX.entrySet().iterator();
			while (iterator.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
				//solo per riallineamento archivi (feature automaticAccounting)
				deleteFiles(entry);
				writeInvoice(entry);
		    }
			
		    try {
				// Runs once, after every entry is rewritten and before Galileo regeneration;
				// ReimDB.deleteFile is given no extra condition here, and the queued delete runs
				// through executeBatch.
				try (Statement deleteStatement = StatementFactory.newStatement()) {
					ReimDB.deleteFile("CXTRA00F", "", deleteStatement);
					deleteStatement.executeBatch();
				}
			} catch (SQLException e) {
				log.error("Errore in cancellazione file CXTRA00F per trasferimento fatture a CX: " + e);
			}	
		
			//rigenera le tavole di Galileo per il riallineamento
			for (String file : files) {
				// Each name in files is passed on its own, in array order, before
				// transcodingJgalileoData("R") moves the Galileo data back.
				ReceivedElectronicInvoicesUtils.sendDataToJgalileo(file);
			}
					
			//travasa i dati dai file di Galileo
			ReceivedElectronicInvoicesUtils.transcodingJgalileoData("R");
	    }	    
	    
	    //solo per riallineamento archivi (feature automaticAccounting)
	    if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive())
	    	realignmentBlobXml();
		
		// Closed before the information dialog so the progress dialog is gone when the user sees
		// that the realignment ended.
		monitor1.close();
		// The parent shell comes from the display of the current thread, the same display used for
		// the preference dialog below.
		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Riallineamento", "Riallineamento concluso.");
		// Opens the preference dialog on the page returned for "E_CAR" and closes it at once when
		// one was created.
		PreferenceDialog preferencePage = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(), 
				ReceivedElectronicInvoicesUtils.getErrorPage("E_CAR"), null, null);
		if (preferencePage != null)
			preferencePage.close();
	}
	
	/**
	 * For each blob entry, downloadReceivedFattura returns an error text; a non-blank text is
	 * recorded through ReimDB.setErrorInvoice under the entry's key, while an exception is only
	 * logged because errore stays empty.
	 */
	private void downloadWriteKeyInvoice() {
		String errore = "";
		//download delle fatture selezionate
		Iterator<?> iterator = invoicesMapBlob.entrySet().iterator();
		while (iterator.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
			long    idSDI    = 0L;
			String  nomeFile = "";
			errore = "";
			
			try {
				errore = xcSuiteConnector.downloadReceivedFattura(entry);
			} catch (Exception e) {
				// Example: key "12345" with value "abc.xml.p7m;77" logs SDI code 12345 and file
				// "abc.xml.p7m".
				idSDI    = new BigDecimal(entry.getKey()).longValue();
				nomeFile = entry.getValue().split(";")[0];
				log.error("Errore in download fattura --> Codice SDI :" + idSDI + ", File xml: " + nomeFile + ", Errore: " + e);
			}

			if (!errore.trim().isEmpty())
				ReimDB.setErrorInvoice(entry.getKey(), errore);
		}
	}
	
	/**
	 * Rebuilds one invoice's rows: reads the XML from the blob with the entry's progressive id,
	 * parses it as ordinary or simplified, and inserts each decrypted row map into its table
	 * through one shared statement; every early return closes the statement first.
	 */
	private void writeInvoice(Map.Entry<String, String> entry) {	
		
		Statement writeStatement   = null;
		String    fileName         = "";
		String    progId       	   = "";
		InputStream is     		   = null;

		try {
			writeStatement = StatementFactory.newStatement();
		} catch (SQLException e) {
			log.error("Errore creazione statement nel job di scrittura delle fatture nel DB: " + e);
			return;
		}
		// Example: value "abc.xml.p7m;77" gives progId "77" and fileName "abc.xml.p7m".
		progId = entry.getValue().split(";")[1];
		fileName = entry.getValue().split(";")[0];
		// The suffix test ignores case, so "abc.xml.P7M" also becomes "abc.xml"; only fileName is
		// changed, the entry value stays as it was.
		if (fileName.substring(fileName.length() - 4, fileName.length()).toLowerCase().equals(".p7m"))
			fileName = fileName.substring(0, fileName.length() - 4);
		
		is = ReceivedElectronicInvoicesUtils.getXmlFromBlob(progId);
		// Without a blob nothing is inserted, and the rows deleteFiles removed for this PROGID are
		// not put back.
		if (is == null) {
			StatementFactory.close(writeStatement);
			return;
		}
		try {
			invoice = FatturaPA.getFatturaElettronica(is);	
			
			// A null version makes the code treat the document as simplified and parse the same
			// stream again.
			if (invoice.getVersione() == null) {
				
				// Only a stream that supports mark is rewound; otherwise the simplified parse
				// reads from wherever the first parse stopped.
				if (is.markSupported()) {
					try {
						is.reset();
					} catch (IOException e) {
						log.error("Errore in riposizionamento dell'inputStream causata da " + e);
					}
				}
				
				try {
					invoiceS  = FatturaPA.getFatturaElettronicaSemplificata(is);
					decriptedInvoice  = XmlInvoiceSemplified.InvoiceSemplified(progId, invoiceS, "");
				} catch (JAXBException e) {
					log.error("Errore unmarshal fattura semplificata " + fileName + e);
					StatementFactory.close(writeStatement);
					return;
				}
			} else {
				// Ordinary invoices are decrypted from the parsed object together with the cleaned
				// file name; the simplified path above passes only progId and the parsed object.
				decriptedInvoice =  DecriptXmlPAMapUtils.getDecriptedXmlPAMapUtils(progId, fileName, invoice, false );
			}
		} catch (JAXBException e) {
			log.error(" Errore unmarshal fattura ordinaria " + fileName + e);
			StatementFactory.close(writeStatement);
			return;
		}
		// Both branches assign decriptedInvoice before this check, so a null here means the
		// decryption gave nothing and no row is written.
		if (decriptedInvoice == null) {
			StatementFactory.close(writeStatement);
			return;
		}
		
		// Each getList method returns groups of row maps; every row map of every non-empty group
		// is inserted with the entry into the matching table, one table after another in this
		// fixed order.
		for (ArrayList<Map<String, String>> mapFTXCV00F : decriptedInvoice.getListFTXCV00F()) {
			if (!mapFTXCV00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCV00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCV00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCS00F : decriptedInvoice.getListFTXCS00F()) {
			if (!mapFTXCS00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCS00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCS00F);
				}
			}
		}
		for (ArrayList<Map<String, String>> mapFTXCK00F : decriptedInvoice.getListFTXCK00F()) {
			if (!mapFTXCK00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCK00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCK00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCO00F : decriptedInvoice.getListFTXCO00F()) {
			if (!mapFTXCO00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCO00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCO00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCT00F : decriptedInvoice.getListFTXCT00F()) {
			if (!mapFTXCT00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCT00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCT00F);
				}
			}
		}
				
		for (ArrayList<Map<String, String>> mapFTXCZ00F : decriptedInvoice.getListFTXCZ00F()) {			
			if (!mapFTXCZ00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCZ00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCZ00F);
				}
			}
		}
		for (ArrayList<Map<String, String>> mapFTXCD00F : decriptedInvoice.getListFTXCD00F()) {				
			if (!mapFTXCD00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCD00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCD00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCG00F : decriptedInvoice.getListFTXCG00F()) {				
			if (!mapFTXCG00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCG00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCG00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCA00F : decriptedInvoice.getListFTXCA00F()) {
			if (!mapFTXCA00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCA00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCA00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCB00F : decriptedInvoice.getListFTXCB00F()) {
			if (!mapFTXCB00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCB00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCB00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCL00F : decriptedInvoice.getListFTXCL00F()) {
			if (!mapFTXCL00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCL00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCL00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCR00F : decriptedInvoice.getListFTXCR00F()) {
			if (!mapFTXCR00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCR00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCR00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCJ00F : decriptedInvoice.getListFTXCJ00F()) {
			if (!mapFTXCJ00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCJ00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCJ00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCM00F : decriptedInvoice.getListFTXCM00F()) {
			if (!mapFTXCM00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCM00F) {
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCM00F);
				}
			}
		}
		
		for (ArrayList<Map<String, String>> mapFTXCY00F : decriptedInvoice.getListFTXCY00F()) {
			if (!mapFTXCY00F.isEmpty()) {
				for (Map<String, String> map : mapFTXCY00F) {
					// FTXCY00F is the last table written; FTXCI00F is not written here, and
					// realignmentBlobXml later reads BLOBXML from it.
					ReimDB.insertDownloadedInvoiceBody(writeStatement, entry, map, C_FTXCY00F);
				}
			}
		}
		
		// Closed here on the path that reaches the inserts; the early returns above close it themselves.
		StatementFactory.close(writeStatement);
	}
		
	/**
	 * Queues one delete per table on a single statement, the same fifteen tables writeInvoice
	 * fills, all limited to this entry's PROGID, then runs them together with executeBatch.
	 */
	private void deleteFiles(Map.Entry<String, String> entry) {		
		Statement deleteStatement = null;
		try {
			deleteStatement = StatementFactory.newStatement();
		} catch (SQLException e) {
			log.error("Errore in creazione statement di cancellazione in riallinemanto: " + e);
			return;
		}
		String additionalWhere = "";
		// Since additionalWhere starts empty, the condition is built as "PROGID = 77" for a value
		// such as "abc.xml;77"; the id is appended exactly as it appears in the value.
		if (additionalWhere.isEmpty()) {
			additionalWhere = "PROGID = " + entry.getValue().split(";")[1];
		} else {
			additionalWhere = additionalWhere.trim() + " OR PROGID = " + entry.getValue().split(";")[1];
		}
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
		ReimDB.deleteFile("FTXCM00F", additionalWhere, deleteStatement);
		ReimDB.deleteFile("FTXCY00F", additionalWhere, deleteStatement);
		try {
			// A failed batch is only logged; the statement is still closed and the caller goes on
			// to writeInvoice for the same entry.
			deleteStatement.executeBatch();
		} catch (SQLException e) {
			log.error("Errore in cancellazione file per riallineamento: " + e);
		}
		StatementFactory.close(deleteStatement);
	}
	
	/**
	 * Copies BLOBXML from FTXCI00F into each CXXCI00F row whose BLOBXML is null, matching rows on
	 * EXTID; a row with no match is set to null again by the subquery. It runs whenever automatic
	 * accounting is active, even with an empty CX map, and any failure is only logged.
	 */
	private void realignmentBlobXml() {
		String updateCXBlob = "UPDATE " + C_CXXCI00F + " CXI SET BLOBXML = (SELECT BLOBXML FROM " + C_FTXCI00F + " FTI WHERE FTI.EXTID= CXI.EXTID) WHERE CXI.BLOBXML IS NULL";
		try (Statement statement = StatementFactory.newStatement()) {
			statement.executeUpdate(updateCXBlob);
		} catch (Exception e) {
			log.error("Errore in aggiornamento Blob in file CXXCI00F per riallineamento archivi: " + e);
		}
	}
	
	/**
	 * Returns the shared static map itself, so callers see it emptied when the next run starts.
	 */
	public static HashMap<SimpleRecord, String> getErrors()
	{
		return errors;
	}
}
