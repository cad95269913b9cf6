/*
 * Generates PDFs for a set of received electronic invoices, one per map entry, and then opens,
 * merges, prints or files them, depending on how the job was invoked. run picks one of two
 * generation paths. When PdfUtils.pdfEqualsXc() is true, it makes sure helper archives are
 * unpacked in the workspace, reads three launch paths from percorsi.txt and runs an external
 * process for each invoice. Otherwise it unmarshals each invoice's XML from the database into an
 * ordinary or simplified model and renders the shared Pentaho report template. Generated files
 * collect in listPdfCreate, then are opened, concatenated with attachments, or copied to the
 * document store over SMB by saveSmbFile. Failures gather in xmlErrorPdf and documentsErrorlist
 * and are shown in dialogs on the UI thread at the end.
 */
package it.smi.adex.jobs;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;

import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.FatturaElettronicaType;
import it.smi.adex.smb2util.Smb2Util;
import it.smi.adex.utils.LoginDocumentManagement;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.InvoiceReferences;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.PdfUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoice;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoiceSemplified;
import it.smi.connection.http.HttpSettings;
import it.smi.connection.http.HttpSettingsUtils;
import it.smi.palmax.logging.LoggingUtils;
import it.smi.xml.FatturaPA;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.pentaho.reporting.engine.classic.core.AbstractReportDefinition;
import org.pentaho.reporting.engine.classic.core.Band;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.Element;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportElement;
import org.pentaho.reporting.engine.classic.core.SubReport;
import org.pentaho.reporting.engine.classic.core.TableDataFactory;
import org.pentaho.reporting.engine.classic.core.filter.types.bands.BandType;

/**
 * Eclipse job that is also its own ISchedulingRule. Because isConflicting rejects every other
 * instance of this class, two runs do not overlap on the static fields they share: report,
 * xmlErrorPdf and the launch paths.
 */
public class CreateReceivedElectronicInvoicesReportPdfJob extends CreatePdfJob implements ISchedulingRule {

	/**
	 * Table names registered in the TableDataFactory. Each name is also passed to XmlTableModel or
	 * XmlTableModelSemplified to pick the invoice section it exposes, so the strings must match
	 * the queries used by the report template.
	 */
	public final static String INTESTAZIONE_E_CORPO_FATTURA = "INTESTAZIONE_E_CORPO_FATTURA";
	public final static String DETTAGLIO_LINEA = "DETTAGLIO_LINEA";
	public final static String ALTRI_DATI_GESTIONALI = "ALTRI_DATI_GESTIONALI";
	public final static String RIEPILOGO_IVA = "RIEPILOGO_IVA";
	public final static String DETTAGLIO_PAGAMENTI = "DETTAGLIO_PAGAMENTI";
	public final static String DATI_DDT = "DATI_DDT";
	public final static String DATI_RITENUTA = "DATI_RITENUTA";
	public final static String DATI_CASSA = "DATI_CASSA";
	public final static String DATI_ORDINE_ACQUISTO = "DATI_ORDINE_ACQUISTO";
	public final static String DATI_CONTRATTO = "DATI_CONTRATTO";
	public final static String DATI_CONVENZIONE = "DATI_CONVENZIONE";
	public final static String DATI_RICEZIONE = "DATI_RICEZIONE";
	public final static String DATI_FATTURE_COLLEGATE = "DATI_FATTURE_COLLEGATE";
	public final static String ALLEGATI = "ALLEGATI";


	/**
	 * Workspace folder, snapshotted at construction. It is used as a plain string prefix, so it
	 * must end with a path separator for names such as percorsi.txt and node-server.zip to land
	 * inside it.
	 */
	private String wrkspcPath;

	/**
	 * Bundle-relative path of the Pentaho template used when the external generator is off; it is
	 * resolved through the OSGi bundle of this class.
	 */
	private final String REPORT_PATH = "report/FatturaPassiva.prpt";//percorso report passivo

	private final Logger log = Logger.getLogger(CreateReceivedElectronicInvoicesReportPdfJob.class);

	/**
	 * Parsed template, loaded the first time an invoice needs it and kept for later invoices and
	 * later jobs because it is static. Each invoice only swaps the data factory on it through
	 * replaceFileName.
	 */
	private static MasterReport report = null;
	/**
	 * Keys are "progressive id;invoice number", with a third field read as the document-store file
	 * name in document-store mode; values are the invoice XML file names.
	 */
	private Map<String, String> invoicesMap;

	//è la chiamata proviene da documentale passivo
	private boolean isDocumentaleCalling = false;
	//è la chiamata proviene da stampa massiva passivo
	private boolean isActionCalling = false;
	//la stampa pronteggia fronte retro
	private boolean printerBackFront = false;

	//creo l'oggetto per leggere ordinario
	private FatturaElettronicaType invoice;
	//creo l'oggetto per leggere semplificato
	private it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.FatturaElettronicaType invoiceS;

	//lista di pdf generati da creare, usata anche per i pdf da aprire singolarmente
	private List<InvoiceReferences> listPdfCreate;

	//lista di pdf che rilevano errori in fase di generazione
	private List<InvoiceReferences> documentsErrorlist;

	//estraggo errori creazione pdf
	private static Map<String, String> xmlErrorPdf;

	//percorsi
	private static String jsFileName = "";
	/**
	 * Together with jsFileName and nodeName, holds the three lines read from percorsi.txt by
	 * readFile. The external command is built only when all three are non-empty, and being static
	 * they keep their values across runs.
	 */
	private static String jsonFileName = "";
	private static String nodeName = "";

	//date formatter
	private static DateTimeFormatter DTF = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	/**
	 * Crea il job per la generazione dei pdf delle fatture passive indicate
	 */
	public CreateReceivedElectronicInvoicesReportPdfJob(String name, Map<String, String> invoicesMap,boolean isDocumentaleCalling,boolean isActionCalling, boolean printerBackFront) {
		// Registers the job itself as its scheduling rule, so the contains and isConflicting
		// methods below decide what may run alongside it.
		super(name);
		this.invoicesMap = invoicesMap;
		this.isDocumentaleCalling = isDocumentaleCalling;
		this.isActionCalling = isActionCalling;
		this.printerBackFront = printerBackFront;
		this.wrkspcPath = ReceivedElectronicInvoicesUtils.wrkSpace();
		setRule(this);
	}

	/**
	 * Progress has one unit per map entry, and each successfully generated invoice calls
	 * monitor.worked(1) once on either path. Every early return goes through error(), which shows
	 * a dialog and reports the job as cancelled rather than failed.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Creazione documento pdf...", invoicesMap.size());

		//avvio del motore di report per la stampa
		ClassicEngineBoot.getInstance().start();

		//INIZIO PER FISCALITY
		File pathPercorsi = new File(this.wrkspcPath + "percorsi.txt");
		// document and fosMassPdf back an iText PdfCopy that is opened only for a mass print with
		// the template path. They stay null otherwise, and closeMassPdf tolerates that.
		Document document = null;
		File tempOutMassPdf = null;
		FileOutputStream fosMassPdf = null;
		// Recreated on every run and keyed by idSdi, with the XML file name as value, for invoices
		// whose model counted errors. The final dialog and ExportXml read it.
		xmlErrorPdf=new HashMap<>();
		String erroreXc="";
		InputStream is = null;//xml file riga
		XmlInvoice xml = null;
		XmlInvoiceSemplified xmlS = null;

		//lista pdf da creare
		listPdfCreate = new ArrayList<>();
		//lista pdf con errori
		documentsErrorlist = new ArrayList<>();
		//se attivo fiscality
		if (PdfUtils.pdfEqualsXc()) {
			// The presence of these two archives in the workspace is what marks the setup as
			// already done.
			File wrkspacezip = new File(this.wrkspcPath + "node-server.zip");
			File wrkspacezipXC = new File(this.wrkspcPath + "config.zip");

			//se manca il file dei percorsi del node
			if (!pathPercorsi.exists()) {
				//elimino eventuali vecchi zip
				if (wrkspacezip.exists()) {
					// Without percorsi.txt the unpacked setup counts as incomplete, so both
					// archives are deleted to force them to be fetched and unpacked again below.
					wrkspacezip.delete();
				}
				if (wrkspacezipXC.exists()) {
					wrkspacezipXC.delete();
				}
			}

			//controllo se il zip dello strumento node é presente,se non esiste chiamo servizio http e se manca connessione
			if (!wrkspacezip.exists()) {
				//creo classe init
				PdfUtils ivm = new PdfUtils();
				// Proxy settings are applied to the PdfUtils instance before its connectivity
				// check; a failed check aborts the whole job with an error dialog.
				log.info("Controllo proxy settings");
				HttpSettingsUtils.initHttpProxySettings(ivm);
				log.info("Controllo connessione http");
				if (ivm.checkHttp() != HttpSettings.CHECK_RESULT.OK) {
					erroreXc="Non è possibile generare il PDF.\rMancata connessione al servizio";
					log.debug("Errore in creazione PDF - reperimento informazioni dal centro ricerche(http://pdf-service.example/fiscality-pdf) salvato in: " + this.wrkspcPath);
					return error(monitor, erroreXc);
				}
				log.info("Connessione avvenuta con successo");

				//zip non c'è
				if (!wrkspacezip.exists()) {
					//simulo il cancel dell'operazione
					monitor.setCanceled(true);
					// Reached when the archive is still absent after a successful check; the job
					// ends as cancelled without showing any dialog.
					return Status.CANCEL_STATUS;
				}
				try {
					PdfUtils.unzip(this.wrkspcPath + "node-server.zip", wrkspcPath, true);
				} catch (Exception e) {
					// The archive is deleted on an unzip failure so that the next run does not
					// treat it as present.
					wrkspacezip.delete();
					erroreXc="Non è possibile generare il PDF.\rErrore in unzip del file scaricato dal Centro Ricerche";
					log.debug("Errore in creazione PDF - per unzip file dal centro ricerche salvato in: " + this.wrkspcPath);
					return error(monitor, erroreXc);
				}
			}

			//controllo se il zip delle configurazione è presente,se non esiste chiamo servizio http
			if (!wrkspacezipXC.exists()) {
				//qualora non ci sia inizio acquisizione dati
				try {
					//scarico il file zip da XC
					PdfUtils.downloadPdfXc(this.wrkspcPath);
				} catch (Exception e) {
					erroreXc="Non è possibile generare il PDF.\rMancata connessione a Discovery XChange";
					log.debug("Errore in creazione PDF - per download file zip da XC salvato in: " + wrkspcPath);
					return error(monitor, erroreXc);
				}

				//ribadisco la presenza del file di XC
				if (!wrkspacezipXC.exists()) {
					//simulo il cancel dell'operazione
					monitor.setCanceled(true);
					return Status.CANCEL_STATUS;
				}
				try {
					//estraggo nella cartella d'appoggio
					PdfUtils.unzip(this.wrkspcPath + "config.zip", wrkspcPath, false);
				} catch (Exception e) {
					// Deleting the bad archive makes the next run download it again, since the
					// download is only attempted while config.zip is absent.
					wrkspacezipXC.delete();
					erroreXc="Non è possibile generare il PDF.\rErrore in unzip del file scaricato da Discovery XChange";
					log.debug("Errore in creazione PDF -  unzip file di XC salvato in: " + this.wrkspcPath);
					return error(monitor, erroreXc);
				}
			}

			//lettura contenuto del file percorsi.txt
			try {
				// Fills the static launch paths. The boolean result is not used here; only an
				// exception, for example a missing file, aborts the job.
				readFile(pathPercorsi);
			} catch (Exception e) {
				erroreXc="Non è possibile generare il PDF.\rErrore in lettura file";
				log.error("Errore in creazione PDF - lettura file per reperimento percorsi dal file: " + this.wrkspcPath);
				return error(monitor, erroreXc);
			}
		} else if (this.isActionCalling) {
			// For a mass print with the template path, a cumulative PdfCopy document is opened on
			// a temp file named Pdf_Cumulativo_*.pdf. A failure here is only logged, and the loop
			// still runs with the fields left as they were.
			try {
				document = new Document();
				tempOutMassPdf = File.createTempFile("Pdf_Cumulativo_", ".pdf");
				fosMassPdf = new FileOutputStream(tempOutMassPdf);
				new PdfCopy(document, fosMassPdf);
				document.open();
			}catch (Exception e) {
				log.error("Errore parametri per pdf cumulativo:" + e);
			}
		}
		//FINE PER FISCALITY
		ReceivedElectronicInvoicesUtils.attachmentCrypt=false;
		//scorro le fatture per generare i pdf ed inviare a stampa o allegare qualora presente iText
		for (Map.Entry<String, String> entry : this.invoicesMap.entrySet()) {
			// libero gli oggetti
			xml=null;
			xmlS=null;
			// Cancellation is checked once per invoice, before any work on it, and closes the
			// cumulative document first.
			if (monitor.isCanceled()) {
				closeMassPdf(document, fosMassPdf);
				return Status.CANCEL_STATUS;
			}

			//nella chiave della hashMap ho: IdProgressivo;NUMERICAFATTURA
			//Spezzo l'id della fattura e il numero della fattura
			String progressivoId = entry.getKey().split(";")[0];
			// For example, the key "123;4.0" gives progressivoId "123" and invoiceId 4, since
			// BigDecimal.intValue drops the fraction. invoiceId - 1, here 3, is what is passed on
			// as -p and as counters[0].
			int invoiceId = new BigDecimal(entry.getKey().split(";")[1]).intValue();

			if (progressivoId == null)
				continue;

			String nomeFileXML = entry.getValue();
			// dataRetrieval returns a record separated by ';'. Field 0 is idSdi, field 1 is passed
			// as -conto, and field 2 is a yyyyMMdd reception date that DTF reformats as
			// day/month/year for -d.
			String data = ReimDB.dataRetrieval(progressivoId);
			String idSdi = data.split(";")[0];

			// The mode is chosen again for each invoice with the same call that drove the setup
			// above.
			if (PdfUtils.pdfEqualsXc()) {//fiscality
				//recupero le date
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
				LocalDate dataRicezione = LocalDate.parse(data.split(";")[2], formatter);
				String datarice = DTF.format(dataRicezione);
				String conto = data.split(";")[1];

				//File destinatione del file PDF
				File cf = null;

				//estraggo il file xml nella cartella temporanea
				File xmlFile = ReceivedElectronicInvoicesUtils.showFileXML(idSdi);

				//genero lancio del pdf da fiscality
				if (!xmlFile.exists()) {
					//errore in generazione file xml
					erroreXc="Errore in creazione PDF";
					log.debug("Errore in creazione PDF - non esiste il file xml nella cartella temporanea: " + xmlFile);
					return error(monitor, erroreXc);
				}
				String encoding = "";
				try {
					// Only the XML prolog is needed here: the StAX reader reports the declared
					// encoding, and the stream is closed right after.
					try (FileInputStream xmlIn = new FileInputStream(xmlFile)) {
						XMLStreamReader xmlStreamReader = XMLInputFactory.newInstance().createXMLStreamReader(xmlIn);
						encoding = xmlStreamReader.getCharacterEncodingScheme();
						xmlStreamReader.close();
					}
					// A missing declaration yields null or an empty string, which is normalised to
					// "" so the switch below falls through to its default.
					encoding = StringUtils.isEmpty(encoding) ? "" : encoding.toLowerCase().trim();
					// Maps the declared encoding to the name passed as -c: utf-16 becomes utf16le,
					// iso-8859-1 becomes latin1, and anything else, including no declaration,
					// becomes utf8.
					switch (encoding) {
						case "utf-16":
							encoding = "utf16le";
							break;
						case "iso-8859-1":
							encoding = "latin1";
							break;
						default:
							encoding = "utf8";
							break;
					}
					// The command is built only when all three launch paths were read. Otherwise
					// cf stays null, and the check after the try reports the PDF as unopenable.
					if (!nodeName.equals("") && !jsFileName.equals("") && !jsonFileName.equals("")) {

						//comando node per la generazione del pdf
						ProcessBuilder builder = new ProcessBuilder(
								nodeName,
								jsFileName,
								jsonFileName,
								xmlFile.toString(),
								xmlFile.getPath().substring(0, xmlFile.getPath().length() - 4) + "_" + (invoiceId - 1) + LocalDateTime.now().getNano() + ".pdf",
								"-p=" + (invoiceId - 1),
								"-c=" + encoding,
								//cambio formato data
								"-d=" + datarice,
								"-i=" + idSdi,
								"-conto=" + conto);

						// create the process from builder
						builder.redirectErrorStream(true);
						// Argument 4 is the output path: the XML path minus its last 4 characters,
						// then "_", invoiceId - 1 and the current nanosecond field. For example,
						// a.xml with invoiceId 2 and nanos 500 gives a_1500.pdf. The same list
						// index 4 is read back afterwards to locate the file.
						Process p = builder.start();
						// Standard error is merged into standard output, and the output is drained
						// fully before waitFor so the child is not left blocked on a full pipe;
						// the content itself is ignored.
						try (InputStream pOut = p.getInputStream()) {
							byte[] pBuf = new byte[1024];
							while (pOut.read(pBuf) != -1) {
								// l'output del comando viene scartato
							}
						}
						// A non-zero exit aborts the whole job, not just this invoice.
						int exitCode = p.waitFor();

						//qualora il pdf nn venga generato esco
						if (exitCode != 0) {
							erroreXc="Errore in creazione PDF";
							log.debug("Errore in creazione PDF : " + exitCode +
									"cmd : " + nodeName + " " + jsFileName + " " + jsonFileName + xmlFile.toString() + xmlFile.getPath().substring(0, xmlFile.getPath().length() - 4) + "_" + (invoiceId - 1) + LocalDateTime.now().getNano() + ".pdf" + " -p=" + (invoiceId - 1) + " -c=" + encoding
									+ " -d=" + datarice + " -i=" + idSdi);
							return error(monitor, erroreXc);
						}
						//acquisisco il file
						cf = new File(builder.command().get(4));
					}
					monitor.worked(1);
				}catch (Exception e) {
					erroreXc="Errore in creazione PDF";
					log.error("Errore in creazione PDF -  esecuzione cmd : " + nodeName + " " + jsFileName + " " + jsonFileName + xmlFile.toString() + xmlFile.getPath().substring(0, xmlFile.getPath().length() - 4) + "_"
							+ (invoiceId - 1) + LocalDateTime.now().getNano() + ".pdf" + " -p=" + (invoiceId - 1) + " -c=" + encoding
							+ " -d=" + datarice + " -i=" + idSdi + "causato da : " + e);
					return error(monitor, erroreXc);
				}
				// qualora non esista il file pdf finale o sia vuoto genero errore
				if (cf == null || !cf.exists() || cf.length() == 0) {
					// Also covers a process that exits with 0 but leaves no file, or an empty one.
					erroreXc="Impossibile aprire il PDF";
					log.debug("Errore in creazione PDF - file mancante o vuoto " + cf);
					return error(monitor, erroreXc);
				}
				//aggiungo il pdf alla lista di pdf da mandare in stampa
				listPdfCreate.add(new InvoiceReferences(progressivoId, String.valueOf(invoiceId), cf.toString()));
				//cancello dai file temporanei
				cf.deleteOnExit();
			} else {//iText
				// Template path: any Throwable while handling this invoice records it in
				// documentsErrorlist and moves on to the next entry instead of aborting.
				try {
					//rimuovo l'estensione .p7m dal nome del file
					if (nomeFileXML.substring(nomeFileXML.length() - 4, nomeFileXML.length()).toLowerCase().equals(".p7m")) {
						// For example, "inv.xml.p7m" becomes "inv.xml". The temp PDF prefix later
						// drops 4 more characters, so the name must still end in a 4-character
						// extension.
						nomeFileXML = nomeFileXML.substring(0, nomeFileXML.length() - 4);
					}

					// xml crudo dal DB
					is = ReceivedElectronicInvoicesUtils.getXmlFromBlob(progressivoId);

					// estraggo xml
					try {
						// The stream is parsed first as an ordinary invoice; a null version is
						// taken as the sign that it is a simplified one.
						invoice = FatturaPA.getFatturaElettronica(is);
						if (invoice.getVersione() != null) {
							xml = new XmlInvoice(progressivoId, data, invoice);
						} else {
							// metodo per riposizionare l'inputStream
							if (is.markSupported()) {
								// prova di riposizionamento dell'inputSteram
								try {
									// Rewinds for the second parse when the stream supports mark
									// and reset; a reset failure is only logged.
									is.reset();
								} catch (IOException e) {
									log.error("Errore in riposizionamento dell'inputStream causata da " + e);
								}
							}
							try {
								invoiceS = FatturaPA.getFatturaElettronicaSemplificata(is);
								xmlS = new XmlInvoiceSemplified(progressivoId, invoiceS, data);
							} catch (JAXBException e) {
								log.error(" Errore unmarshal fattura semplificata " + nomeFileXML + e);
							}
						}
					} catch (Exception e) {
						// A failed ordinary parse is only logged and leaves both models null for
						// this invoice.
						log.error(" Errore unmarshal fattura ordinaria " + nomeFileXML + e);
					}
					monitor.worked(1);
					// The template stream is opened for every invoice but parsed only while the
					// static report is still null.
					Bundle bundle = FrameworkUtil.getBundle(getClass());
					URL fileURL = FileLocator.resolve(bundle.getEntry(this.REPORT_PATH));
					// creo un InputStream per aprire il template
					InputStream stream = fileURL.openStream();
					if (report == null)
						report = readReport(stream);

					// associo all'xml la datafactory
					int[] counters = new int[2];
					// counters is shared by every table model of this invoice: slot 0 starts at
					// invoiceId - 1, slot 1 at 0.
					counters[0] = invoiceId - 1;
					TableDataFactory tdf = null;
					// Ordinary invoices register all fourteen tables. Simplified ones register
					// only the header and body, the VAT summary and the attachments tables.
					if (xml != null) {
						/** INTESTAZIONE_E_CORPO_FATTURA */
						tdf = new TableDataFactory(INTESTAZIONE_E_CORPO_FATTURA, new XmlTableModel(INTESTAZIONE_E_CORPO_FATTURA, xml, counters));
						/** DETTAGLIO_LINEA */
						tdf.addTable(DETTAGLIO_LINEA, new XmlTableModel(DETTAGLIO_LINEA, xml, counters));
						/** ALTRI_DATI_GESTIONALI */
						tdf.addTable(ALTRI_DATI_GESTIONALI, new XmlTableModel(ALTRI_DATI_GESTIONALI, xml, counters));
						/** RIEPILOGO_IVA */
						tdf.addTable(RIEPILOGO_IVA, new XmlTableModel(RIEPILOGO_IVA, xml, counters));
						/** DETTAGLIO_PAGAMENTI */
						tdf.addTable(DETTAGLIO_PAGAMENTI, new XmlTableModel(DETTAGLIO_PAGAMENTI, xml, counters));
						/** DATI_DDT */
						tdf.addTable(DATI_DDT, new XmlTableModel(DATI_DDT, xml, counters));
						/** DATI_RITENUTA */
						tdf.addTable(DATI_RITENUTA, new XmlTableModel(DATI_RITENUTA, xml, counters));
						/** DATI_CASSA */
						tdf.addTable(DATI_CASSA, new XmlTableModel(DATI_CASSA, xml, counters));
						/** DATI_ORDINE_ACQUISTO */
						tdf.addTable(DATI_ORDINE_ACQUISTO, new XmlTableModel(DATI_ORDINE_ACQUISTO, xml, counters));
						/** DATI_CONTRATTO */
						tdf.addTable(DATI_CONTRATTO, new XmlTableModel(DATI_CONTRATTO, xml, counters));
						/** DATI_CONVENZIONE */
						tdf.addTable(DATI_CONVENZIONE, new XmlTableModel(DATI_CONVENZIONE, xml, counters));
						/** DATI_RICEZIONE */
						tdf.addTable(DATI_RICEZIONE, new XmlTableModel(DATI_RICEZIONE, xml, counters));
						/** DATI_FATTURE_COLLEGATE */
						tdf.addTable(DATI_FATTURE_COLLEGATE, new XmlTableModel(DATI_FATTURE_COLLEGATE, xml, counters));
						/** ALLEGATI */
						tdf.addTable(ALLEGATI, new XmlTableModel(ALLEGATI, xml, counters));
						
					} else if (xmlS != null) {
						/** INTESTAZIONE_E_CORPO_FATTURA */
						tdf = new TableDataFactory(INTESTAZIONE_E_CORPO_FATTURA, new XmlTableModelSemplified(INTESTAZIONE_E_CORPO_FATTURA, xmlS, counters));
						/** RIEPILOGO_IVA */
						tdf.addTable(RIEPILOGO_IVA, new XmlTableModelSemplified(RIEPILOGO_IVA, xmlS, counters));
						/** ALLEGATI */
						tdf.addTable(ALLEGATI, new XmlTableModelSemplified(ALLEGATI, xmlS, counters));
					}
					// Attaches this invoice's factory to the template and all its subreports,
					// replacing the previous invoice's factory on the shared report.
					replaceFileName(report, tdf);
					stream.close();

					//dichiaro il file che manterrà il pdf da inviare a stampa
					File tempOut = null;

					//creo se non ho errori
					if (xml != null ? XmlInvoice.erroriCreazionePDF != 0 : xmlS != null && XmlInvoiceSemplified.erroriCreazionePDF != 0) {
						// The error counters are static on XmlInvoice and XmlInvoiceSemplified,
						// and only the counter of the model that was built is tested. A non-zero
						// count skips rendering and records idSdi with the file name for the final
						// dialog.
						log.error("Numero di errori nel PDF: ordinaria " + XmlInvoice.erroriCreazionePDF + "semplificata: " + XmlInvoiceSemplified.erroriCreazionePDF + " del file " + nomeFileXML);
						//aggiungo il nome del file in qustione dal formato estratto da xml e non dallo stream
						xmlErrorPdf.put(idSdi, nomeFileXML);
					} else {
						// The prefix drops the last 4 characters, so "abc.xml" yields a temp file
						// like abc<random>.pdf. File.createTempFile rejects prefixes shorter than
						// 3 characters, which would land in documentsErrorlist through the catch
						// below.
						tempOut = File.createTempFile(nomeFileXML.substring(0, nomeFileXML.length() - 4), ".pdf");
						FileOutputStream fos = new FileOutputStream(tempOut);

						//crezione del pdf in doTheWork
						doTheWork(report, null, monitor, fos);
						//aggiungo il pdf alla lista di pdf da mandare in stampa
						listPdfCreate.add(new InvoiceReferences(progressivoId, String.valueOf(invoiceId), tempOut.toString()));
					}
				} catch (Throwable t) {
					log.error("Errore in fase di generazione pdf" + t);
					documentsErrorlist.add(new InvoiceReferences(progressivoId, String.valueOf(invoiceId), ""));
				}
			}

			//apertura lista dei file
			if (!listPdfCreate.isEmpty()) {
				//apertura file di riga
				if (!isActionCalling && !isDocumentaleCalling && !(SettingsUtils.getInstance().isAllegatoPdfS())) {
					// Single-invoice view with no attachment merge: the only list entry is opened
					// in the desktop viewer and scheduled for deletion at exit. The list is then
					// reset so the next invoice starts empty.
					File pdfDoc = new File(listPdfCreate.get(0).getFilePath().toString());
					//rilevo problema di apertura file
					if (!pdfDoc.exists()) {
						erroreXc="Errore in creazione PDF cumulativo";
						log.error("Errore in creazione PDF cumulativo -  non presente: " + pdfDoc);
						return error(monitor, erroreXc);
					}
					try {
						Desktop.getDesktop().open(pdfDoc);
					} catch (IOException e) {
						erroreXc="Errore in apertura PDF cumulativo";
						log.error("Errore in apertura PDF cumulativo: " + pdfDoc + "causato da:" + e);
						return error(monitor, erroreXc);
					}
					pdfDoc.deleteOnExit();
					listPdfCreate = new ArrayList<InvoiceReferences>();
				}

				// Same view, but the invoice is merged with its attachments from
				// prepareAttatchmentFile into one file by catPDF, which honours printerBackFront.
				if (!isActionCalling && !isDocumentaleCalling && (SettingsUtils.getInstance().isAllegatoPdfS())) {

					//mando in stampa cumulativi +attatchment
					listPdfCreate.addAll(ReceivedElectronicInvoicesUtils.prepareAttatchmentFile(progressivoId, invoiceId));
					String pdfCumulativo = PdfUtils.catPDF(listPdfCreate, "Pdf_" + System.currentTimeMillis() + ".pdf", printerBackFront);
					File pdfCumFile = new File(pdfCumulativo);
					//rilevo problema di apertura file
					if (!pdfCumFile.exists()) {
						erroreXc = "Errore in creazione PDF cumulativo";
						log.error("Errore in creazione PDF cumulativo -  non presente: " + pdfCumFile);
						return error(monitor, erroreXc);
					}
					try {
						Desktop.getDesktop().open(pdfCumFile);
					} catch (IOException e) {
						erroreXc = "Errore in apertura PDF cumulativo";
						log.error("Errore in apertura PDF cumulativo: " + pdfCumFile + "causato da:" + e);
						return error(monitor, erroreXc);
					}
					pdfCumFile.deleteOnExit();
					listPdfCreate = new ArrayList<>();
				}

				//in stampa massiva concateno i pdf+attatchment
				if (this.isActionCalling&&SettingsUtils.getInstance().isAllegatoPdfM()) {
					// In mass print the list is not reset here. Attachments are appended right
					// after their invoice, so the concatenation after the loop keeps each invoice
					// followed by its own attachments.
					listPdfCreate.addAll(ReceivedElectronicInvoicesUtils.prepareAttatchmentFile(progressivoId, invoiceId));
				}

				//mando in documentale
				if (this.isDocumentaleCalling&&!SettingsUtils.getInstance().isAllegatoPdfD()) {//senza attachment
					// Document-store mode without attachments: the third key field is the target
					// name, without .pdf. An empty name is only logged, and nothing is copied.
					File pdfDoc = new File(listPdfCreate.get(0).getFilePath().toString());
					String fileName = entry.getKey().split(";")[2];
					if (!fileName.trim().equals(""))
						saveSmbFile(pdfDoc, fileName.trim());
					else
						log.debug("Errore in creazione PDF per documentale manca barcode per progressivo: " + progressivoId);

					listPdfCreate = new ArrayList<>();
				}if (this.isDocumentaleCalling&&SettingsUtils.getInstance().isAllegatoPdfD()) {//con attachment
					// With attachments, the merged file is copied instead of the bare invoice, and
					// a missing merged file aborts the job.
					listPdfCreate.addAll(ReceivedElectronicInvoicesUtils.prepareAttatchmentFile(progressivoId, invoiceId));
					String pdfCumulativo = PdfUtils.catPDF(listPdfCreate, "Pdf_Doc" + System.currentTimeMillis() + ".pdf", printerBackFront);
					File pdfCumFile = new File(pdfCumulativo);
					//rilevo problema di apertura file
					if (!pdfCumFile.exists()) {
						erroreXc = "Errore in creazione PDF cumulativo per documentale";
						log.error("Errore in creazione PDF cumulativo per documentale -  non presente: " + pdfCumFile);
						closeMassPdf(document, fosMassPdf);
						return error(monitor, erroreXc);
					}
					String fileName = entry.getKey().split(";")[2];
					if (!fileName.trim().equals(""))
						saveSmbFile(pdfCumFile,fileName.trim());
					pdfCumFile.deleteOnExit();
					listPdfCreate = new ArrayList<InvoiceReferences>();
				}
			}

			//cambio il valore nel db
			if (!isPreview())
				ReimDB.pdfUpdate(progressivoId, invoiceId);
		}
		//in stampa lato iText
		if (!listPdfCreate.isEmpty() && !isDocumentaleCalling && isActionCalling) {
			// After the loop, a mass print concatenates everything gathered and opens it. This
			// runs on both paths, because the list is reset per invoice only in the other modes.
			String pdfCumulativo = PdfUtils.catPDF(listPdfCreate,"Pdf_" + System.currentTimeMillis() + ".pdf", printerBackFront);
			File pdfCumFile = new File(pdfCumulativo);
			//rilevo problema di apertura file
			if (!pdfCumFile.exists()) {
				erroreXc="Errore in creazione PDF cumulativo";
				log.error("Errore in creazione PDF cumulativo -  non presente: " + pdfCumFile);
				closeMassPdf(document, fosMassPdf);
				return error(monitor, erroreXc);
			}
			try {
				Desktop.getDesktop().open(pdfCumFile);
			} catch (IOException e) {
				erroreXc="Errore in apertura PDF cumulativo";
				log.error("Errore in apertura PDF cumulativo: " + pdfCumFile + "causato da:" + e);
				closeMassPdf(document, fosMassPdf);
				return error(monitor, erroreXc);
			}
			pdfCumFile.deleteOnExit();
		}

		//a fine ciclo segnalo gli errori e chiudo il documento cumulativo
		//INIZIO PER FISCALITY
		if (!PdfUtils.pdfEqualsXc()) {
			// Template-path wrap-up. The anomaly dialog runs through syncExec, so the job waits
			// for the user's answer before going on.
			try {
				if (!xmlErrorPdf.isEmpty() && !isDocumentaleCalling) {
					monitor.setTaskName("Anomalia in creazione PDF");
					PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

						@Override
						public void run() {
							// MessageDialog.open with QUESTION returns true for Yes, which exports
							// the log and the XML files with errors into a zip.
							if (MessageDialog.open(MessageDialog.QUESTION, Display.getCurrent().getActiveShell(),
									"Anomalie in creazione PDF", "Si sono verificate delle anomalie per i seguenti file:\r"
											+ xmlErrorPdf.values().stream().map(i -> i.toString()).collect(Collectors.joining("; "))
											+ "\rPremere Sì per esportare il dettaglio degli errori.",
									SWT.NONE)) {
								URL path = null;
								path = LoggingUtils.getLogPath();
								try {
									File Log = SettingsUtils.getFile(path, LoggingUtils.getLogFileName());
									Path Logxml = Paths.get(Log.getPath());
									// ExportXml looks for each XML by name in the JVM temp folder,
									// after calling showFileXML for its idSdi.
									Path xmlpath = Paths.get(System.getProperty("java.io.tmpdir"));
									ExportXml(Display.getCurrent().getActiveShell(), xmlpath, Logxml,
											xmlErrorPdf);
								}catch (Exception e) {
									log.error("Errore in fase di generazione pdf Fiscality per documentale" + e);
								}
							}
						}
					});
				}
				// The cumulative PdfCopy document is closed and launched only for a mass print in
				// which not every invoice ended up in xmlErrorPdf.
				if (this.invoicesMap.size()!=xmlErrorPdf.size() && this.isActionCalling) {
					document.close();
					fosMassPdf.close();
					Program.launch(tempOutMassPdf.toString());
				}
			} catch (Throwable t) {
				log.error("Errore in fase di generazione pdf Fiscality" + t);
			}
			// Closes the document only if it is still open. Outside mass print both arguments are
			// null and nothing is done.
			closeMassPdf(document, fosMassPdf);
		}
		//FINE PER FISCALITY
		if(ReceivedElectronicInvoicesUtils.attachmentCrypt) {
			// attachmentCrypt is static and reset to false before the loop, so this notice covers
			// only attachments prepared during this run.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() { 
				@Override 
				public void run() { 
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
							"Creazione PDF", 
							"Almeno un allegato non è presente in stampa perchè risulta protetto."); } });
					}
		// Invoices that threw on the template path are listed with their progressive ids and
		// invoice numbers. The message points the user to the preference that switches on the
		// external generator.
		if (!documentsErrorlist.isEmpty()) {
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					MessageDialog.openError(Display.getCurrent().getActiveShell(),
							"Creazione PDF", 
							"Errore in generazione PDF per i seguenti documenti:\n" +
							documentsErrorlist.stream().map(x -> "- Progressivo ID: " + x.getProgId() + " Progressivo fattura: " + x.getProgFatt()	).collect(Collectors.joining(";\n")) + ".\n" + 
							"Si consiglia di attivare il flag di Gestione PDF Discovery XChange nelle preferenze.");
				}
			});
		}
		// Also returned when single invoices failed on the template path; those failures surface
		// only through the dialogs above.
		return Status.OK_STATUS;
	}

	/**
	 * Each close is guarded separately, so a failure closing the document still lets the stream
	 * close.
	 */
	private void closeMassPdf(Document document, FileOutputStream fosMassPdf) {
		try {
			if (document != null && document.isOpen())
				document.close();
		} catch (Throwable t) {
			log.error("Errore in chiusura pdf cumulativo" + t);
		}
		try {
			if (fosMassPdf != null)
				fosMassPdf.close();
		} catch (IOException e) {
			log.error("Errore in chiusura pdf cumulativo" + e);
		}
	}

	/**
	 * Shows the message modally on the UI thread, then marks the monitor cancelled and returns
	 * CANCEL_STATUS. Callers return this result directly, so every failure ends the job as
	 * cancelled.
	 */
	private IStatus error(IProgressMonitor monitor, String errorXC) {
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(),
						"Creazione PDF", errorXC, SWT.NONE);
			}
		});
		monitor.setCanceled(true);
		return Status.CANCEL_STATUS;
	}

	/**
	 * Writes a zip with log.txt taken from the text path and one entry per file in xmlErrorPdf,
	 * then opens the folder holding the zip. xmlFile is the folder containing the XML files, not a
	 * file.
	 */
	public void ExportXml(Shell shell, Path xmlFile, Path text, Map<String, String> xmlErrorPdf) {

		try {
			String nomeZip = "";
			// Naming example: a single error file "a.xml" gives PDF_a_xml_ followed by the current
			// timestamp, with ':' removed and '.' replaced by '_'. Several errors give PDF_xml_
			// followed by the timestamp.
			if (xmlErrorPdf.size()==1) {
				nomeZip = "PDF_"+
						xmlErrorPdf.values().stream().map(i -> i.toString()).collect(Collectors.joining("; ")).replace(".", "_")
						+"_"+
						LocalDateTime.now().toString().replace(":", "").replace(".", "_");
			}else {
				nomeZip = "PDF_xml_"+LocalDateTime.now().toString().replace(":", "").replace(".", "_");
			}
			String toFileName = nomeZip+".zip";
			FileDialog fd = new FileDialog(shell, SWT.SAVE);
			fd.setText("Salva zip con nome");
			fd.setFileName(toFileName);
			String[] filterExt = { ".zip" };
			fd.setFilterExtensions(filterExt);
			toFileName = fd.open();
			// A cancelled save dialog returns null and ends the export without a message.
			if (toFileName == null || toFileName.trim().isEmpty()) {
				return;
			}
			Path path = Paths.get(toFileName);
			File toFile = path.toFile();

			byte[] buf = new byte[1024];
			//messageFile1 è il file di log
			File messageFile1 = text.getParent().resolve(text.getFileName()).toFile();
			try (FileOutputStream fileWriter = new FileOutputStream(toFile); ZipOutputStream zip = new ZipOutputStream(fileWriter); FileInputStream in = new FileInputStream(messageFile1)) {
				String zipname = "log.txt";
				zip.putNextEntry(new ZipEntry(zipname));
				int len;
				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}

				// aggiungo allo zip gli xml delle fatture con errori
				for (Map.Entry<String, String> entry : xmlErrorPdf.entrySet()) {
					String idSdi = entry.getKey();
					String xmlName = entry.getValue();
					// estraggo il file xml nella cartella temporanea
					ReceivedElectronicInvoicesUtils.showFileXML(idSdi);
					File messageFile = xmlFile.resolve(xmlName).toFile();
					try (FileInputStream in1 = new FileInputStream(messageFile)) {
						zip.putNextEntry(new ZipEntry(xmlName));
						while ((len = in1.read(buf)) > 0) {
							zip.write(buf, 0, len);
						}
					}
				}
				zip.flush();
			}
			String folder = toFile.getParentFile().getAbsolutePath();
			Program.launch(folder);
		} catch (Exception e) {
			// Any failure, including a missing log or XML file, is only logged.
			log.error("Errore in creazione file di Log: " + e);
		}
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		// A rule contains only itself, so rules from other jobs are never treated as nested inside
		// this one.
		if (rule == this) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {

		// Any two instances of this job conflict, so the job manager runs them one after another.
		return rule instanceof CreateReceivedElectronicInvoicesReportPdfJob;
	}

	/**
	 *
	 * @param tempOut pdf appena creato da portare in documentale
	 * @param fileName nome del file pdf
	 */
	private void saveSmbFile(File tempOut, String fileName) {
		// Copies the PDF into the document-store folder as fileName + ".pdf", using jcifs for SMB1
		// or the Smb2Util helper for later versions, as the login settings say. Every failure
		// returns early and leaves the temp file in place; it is deleted only after a successful
		// copy.
		LoginDocumentManagement loginDocumentManagement = null;
		try {
			loginDocumentManagement = SettingsUtils.getLoginDocumentManagement();
		} catch (Exception e) {
			log.error("Login Gestione Documentale: " + e);
			return;
		}
		log.debug("Documentale directory " + loginDocumentManagement.getDirectorySetted() + ", nome file da spostare " + tempOut.getName());
		log.debug("Protocollo samba, versione superiore alla 1: " + loginDocumentManagement.isSmbVersionGreaterThanOne());
		//se SMB1
		if (!loginDocumentManagement.isSmbVersionGreaterThanOne()) {
			// SMB1 uses getDirectorySetted as the path prefix, while SMB2 uses getDirectory. Both
			// are concatenated directly, so each must end with a separator.
			String path = loginDocumentManagement.getDirectorySetted().concat(fileName).concat(".pdf");
			SmbFile smbFile = null;
			try {
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(loginDocumentManagement.getSystem(), loginDocumentManagement.getUser(), loginDocumentManagement.getPassword());
				log.debug("Documentale authentication: " + auth);
				smbFile = new SmbFile(path, auth);
			} catch (Exception e) {
				log.error("Problema in generazione del pdf dal documentale passivo causato da " + e);
				return;
			}
			//lettura del file in byte array per poi trasferirlo nel del file del documentale
			byte[] bFile = null;
			try (FileInputStream fileInputStream = new FileInputStream(tempOut)) {
				// The whole file is read into one array sized from length(); the int cast limits
				// this to files under 2 GB.
				bFile = new byte[(int) tempOut.length()];
				fileInputStream.read(bFile);
			} catch (Exception e) {
				log.error("Errore riscontrato in lettura del file " + tempOut.getName() + " dalla cartella temporanea dell'utente " + tempOut.getParentFile() + ", causata da: " + e);
				return;
			}
			//scrittura del file pdf nel documentale
			try (SmbFileOutputStream smbfos = new SmbFileOutputStream(smbFile);) {
				smbfos.write(bFile);
				log.debug("Scrittura del file " + fileName + " conclusa. Operazione terminata.");
			} catch (Exception e) {
				log.error("Errore in generazione file " + fileName + ".pdf " + "nella directory " + loginDocumentManagement.getDirectorySetted() + ", causata da: " + e);
				return;
			}
			//se SMB2
		} else {
			String path = loginDocumentManagement.getDirectory().concat(fileName).concat(".pdf");
			// IFSSmbCopy returns false on failure, in which case the temp file is kept.
			if (!Smb2Util.getInstance().IFSSmbCopy(tempOut.toString(), path))
				return;
			log.debug("Scrittura del file " + fileName + " conclusa. Operazione terminata.");
		}
		//elimino il file temporaneo
		tempOut.delete();
	}

	/**
	 * In questo metodo sostituiamo il nome dello xml
	 * passando il datafactory a tutti i report presenti
	 */
	private void replaceFileName(AbstractReportDefinition report, DataFactory xmlDataFactory) {

		// The factory is set on this definition, then on each SubReport found directly inside its
		// top-level bands. Each SubReport repeats the same search in its own bands.
		report.setDataFactory(xmlDataFactory);
		//recupero i figli di report, che sono bande
		ReportElement[] bands = report.getChildElementsByType(BandType.INSTANCE);
		for (ReportElement bandElement : bands) {
			Band band = (Band) bandElement;
			//recupero i figli della band
			Element[] childElements = band.getElementArray();
			for (Element child : childElements) {
				//se il figlio è un report relazionale imposto il datafactory
				if (child instanceof SubReport) {
					replaceFileName((SubReport) child, xmlDataFactory);
				}
			}
		}
	}

	/**
	 * Metodo per caricare i percorsi di default per i pdf di xc
	 */
	private static boolean readFile(File file) throws Exception {
		// leggo il file
		FileReader fr = new FileReader(file);
		// Expects three lines in order: executable, script and config file. A missing line leaves
		// the field null and gives a false result.
		BufferedReader br = new BufferedReader(fr);
		// imposto
		nodeName = br.readLine();
		jsFileName = br.readLine();
		jsonFileName = br.readLine();
		//chiudo
		br.close();
		fr.close();
		// controllo
		if (nodeName != null && jsFileName != null && jsonFileName != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns false here, so every processed invoice is marked in the database through
	 * ReimDB.pdfUpdate; a subclass that returns true skips that update.
	 */
	protected boolean isPreview() {
		return false;
	}
}
