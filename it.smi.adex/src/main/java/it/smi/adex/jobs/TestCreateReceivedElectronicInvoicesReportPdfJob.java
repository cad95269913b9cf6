/*
 * Renders a PDF for every invoice XML file in a fixed folder using a Pentaho report bundled with
 * the plug-in, then opens that folder. Each file is parsed as an ordinary invoice, or re-read as a
 * simplified one when the first result has no version. Each invoice body in the file gets its own
 * TableDataFactory with one table model per report section, all sharing a counters array, and is
 * written to "<name>_<index>.pdf" through the inherited doTheWork. The MasterReport is read once
 * into a static field and reused, with replaceFileName rebinding its data factory, subreports
 * included, before each render. At the end the log file is copied into the folder; errors are
 * logged and the job returns OK unless cancelled.
 */
package it.smi.adex.jobs;

import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.FatturaElettronicaType;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoice;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoiceSemplified;
import it.smi.palmax.logging.LoggingUtils;
import it.smi.xml.FatturaPA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.swt.program.Program;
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

public class TestCreateReceivedElectronicInvoicesReportPdfJob extends CreatePdfJob implements ISchedulingRule {
// sezioni
	public static final String INTESTAZIONE_E_CORPO_FATTURA = "INTESTAZIONE_E_CORPO_FATTURA";
	public static final String DETTAGLIO_LINEA = "DETTAGLIO_LINEA";
	public static final String ALTRI_DATI_GESTIONALI = "ALTRI_DATI_GESTIONALI";
	public static final String RIEPILOGO_IVA = "RIEPILOGO_IVA";
	public static final String DETTAGLIO_PAGAMENTI = "DETTAGLIO_PAGAMENTI";
	public static final String DATI_DDT = "DATI_DDT";
	public static final String DATI_CASSA = "DATI_CASSA";
	public static final String DATI_ORDINE_ACQUISTO = "DATI_ORDINE_ACQUISTO";
	public static final String DATI_CONTRATTO = "DATI_CONTRATTO";
	public static final String DATI_CONVENZIONE = "DATI_CONVENZIONE";
	public static final String DATI_RICEZIONE = "DATI_RICEZIONE";
	public static final String DATI_FATTURE_COLLEGATE = "DATI_FATTURE_COLLEGATE";
	public static final String ALLEGATI = "ALLEGATI";


	/**
	 * A path inside this plug-in's bundle, resolved through FileLocator each time a file is
	 * processed.
	 */
	private final String REPORT_PATH = "report/FatturaPassiva.prpt";

	/**
	 * The folder is both input and output: source XML files are read from it, and PDFs and the
	 * copied log are written into it.
	 */
	private final String xmlpath = "U:\\Analisi\\Fiscality\\Contabilizzazione fatture elettroniche di acquisto\\XML test automatico";
	private final Logger log = Logger.getLogger(TestCreateReceivedElectronicInvoicesReportPdfJob.class);

	/**
	 * Holds the file name currently being processed so the error log lines can name it.
	 */
	private String xmlerror = "";

	private FatturaElettronicaType invoice;
	private it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1s.FatturaElettronicaType invoiceS;

	/**
	 * Static, so the parsed report template survives across files and across runs of this job.
	 */
	private static MasterReport report = null;

	public TestCreateReceivedElectronicInvoicesReportPdfJob() {
		super("test PDF");
		setRule(this);

	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {

		try {

			XmlInvoice xml = null;
			XmlInvoiceSemplified xmlS = null;
			String data = "";

			final File folder = new File(xmlpath);
			final File[] listOfFiles = folder.listFiles();

			// A list of plain file names; the folder path is prefixed again when each file is
			// opened.
			final List<String> invoicesMap = new ArrayList<>();

			for (final File file : listOfFiles) {
				if (file.isFile()) {
					// Only names ending in lower-case ".xml" are kept.
					if (file.getName().endsWith(".xml")) {
						invoicesMap.add(file.getName());
						System.out.println(file.getName());
					}
				}

			}

			monitor.beginTask("Creazione documento pdf...", invoicesMap.size());
			// Viene inizializzato report Pentaho
			ClassicEngineBoot.getInstance().start();
			log.debug("Inizio creazione PDF");

			for (final String entry : invoicesMap) {

				// Both results are reset for each file, so a file that fails to parse renders
				// nothing instead of reusing the previous invoice.
				xml = null;
				xmlS = null;
				xmlerror = entry;

				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				String nomeFileXML = entry;

				final String percorso = folder.toString();

				if (nomeFileXML.substring(nomeFileXML.length() - 4, nomeFileXML.length()).toLowerCase().equals(".p7m")) {
					nomeFileXML = nomeFileXML.substring(0, nomeFileXML.length() - 4);
				}

				final FileInputStream fis = new FileInputStream(percorso + File.separator + nomeFileXML);

				try {
					// A missing version makes the code open a second stream, because the first one
					// has already been consumed by the ordinary parse.
					invoice = FatturaPA.getFatturaElettronica(fis);
					if (invoice.getVersione() != null) {
						xml = new XmlInvoice("0", data, invoice);
					} else {
						final FileInputStream fisS = new FileInputStream(percorso + File.separator + nomeFileXML);
						try {

							invoiceS = FatturaPA.getFatturaElettronicaSemplificata(fisS);
							xmlS = new XmlInvoiceSemplified("0", invoiceS, data);
						} catch (final JAXBException e1) {
							// A simplified-parse failure leaves both xml and xmlS null, so sizexml
							// stays 0 and no PDF is produced for this file.
							log.error("Errore unmarshal fattura semplificata ".concat(nomeFileXML).concat(String.valueOf(e1)));
						} finally {
							fisS.close();
						}
					}

				} catch (final JAXBException e) {
					log.error(" Errore unmarshal fattura ordinaria ".concat(nomeFileXML).concat(String.valueOf(e)));

				} finally {
					fis.close();
				}

				monitor.worked(1);
				final Bundle bundle = FrameworkUtil.getBundle(this.getClass());
				final URL fileURL = FileLocator.resolve(bundle.getEntry(REPORT_PATH));
				final InputStream stream = fileURL.openStream();

				if (report == null) {

					report = readReport(stream);

				}

				// counters[0] is set to the current invoice index before each render; the same
				// array is given to every table model, so they all read the index the loop is at.
				final int[] counters = new int[2];
				TableDataFactory tdf = null;

				int sizexml = 0;
				if (xml != null) {
					sizexml = xml.getListaFatture().size();
				} else if (xmlS != null) {
					sizexml = xmlS.getListaFatture().size();
				}
				for (int i = 0; i < sizexml; i++) {
					counters[0] = i;

					if (xml != null) {
						tdf = new TableDataFactory(INTESTAZIONE_E_CORPO_FATTURA,
								new XmlTableModel(INTESTAZIONE_E_CORPO_FATTURA, xml, counters));

						tdf.addTable(DETTAGLIO_LINEA, new XmlTableModel(DETTAGLIO_LINEA, xml, counters));
						tdf.addTable(ALTRI_DATI_GESTIONALI, new XmlTableModel(ALTRI_DATI_GESTIONALI, xml, counters));
						tdf.addTable(RIEPILOGO_IVA, new XmlTableModel(RIEPILOGO_IVA, xml, counters));
						tdf.addTable(DETTAGLIO_PAGAMENTI, new XmlTableModel(DETTAGLIO_PAGAMENTI, xml, counters));
						tdf.addTable(DATI_DDT, new XmlTableModel(DATI_DDT, xml, counters));
						tdf.addTable(DATI_CASSA, new XmlTableModel(DATI_CASSA, xml, counters));
						tdf.addTable(DATI_ORDINE_ACQUISTO, new XmlTableModel(DATI_ORDINE_ACQUISTO, xml, counters));
						tdf.addTable(DATI_CONTRATTO, new XmlTableModel(DATI_CONTRATTO, xml, counters));
						tdf.addTable(DATI_CONVENZIONE, new XmlTableModel(DATI_CONVENZIONE, xml, counters));
						tdf.addTable(DATI_RICEZIONE, new XmlTableModel(DATI_RICEZIONE, xml, counters));
						tdf.addTable(DATI_FATTURE_COLLEGATE,
								new XmlTableModel(DATI_FATTURE_COLLEGATE, xml, counters));
						tdf.addTable(ALLEGATI, new XmlTableModel(ALLEGATI, xml, counters));
					} else if (xmlS != null) {
						tdf = new TableDataFactory(INTESTAZIONE_E_CORPO_FATTURA,
								new XmlTableModelSemplified(INTESTAZIONE_E_CORPO_FATTURA, xmlS, counters));
						tdf.addTable(RIEPILOGO_IVA, new XmlTableModelSemplified(RIEPILOGO_IVA, xmlS, counters));
						tdf.addTable(DATI_FATTURE_COLLEGATE,
								new XmlTableModelSemplified(DATI_FATTURE_COLLEGATE, xmlS, counters));
						tdf.addTable(ALLEGATI, new XmlTableModelSemplified(ALLEGATI, xmlS, counters));
					}
					// Because the report is shared, its data factory and those of its subreports
					// must be rebound before every render.
					replaceFileName(report, tdf);
					tdf.close();
					stream.close();

					try {

						// The last four characters (".xml") are replaced with the index and
						// ".pdf": for "abc.xml" and i = 1, the output is "abc_1.pdf" in the same
						// folder.
						final File tempOut = new File(xmlpath.concat(File.separator)
								.concat(nomeFileXML.substring(0, nomeFileXML.length() - 4)).concat("_" + i).concat(".pdf"));
						try (final FileOutputStream fos = new FileOutputStream(tempOut)) {
							doTheWork(report, null, monitor, fos);
						}

					} catch (final Exception e) {
						log.error("Errore scrittura file ".concat(String.valueOf(e)));
					}

				}
				stream.close();

				// The two counters are static fields of the invoice classes; whenever either is
				// nonzero after a file, both values are logged with that file's name.
				if (XmlInvoice.erroriCreazionePDF != 0 || XmlInvoiceSemplified.erroriCreazionePDF != 0) {
					log.error("Errori nel file :".concat(xmlerror).concat(", numero di errori nel PDF: ordinaria ")
							.concat(String.valueOf(XmlInvoice.erroriCreazionePDF))
							.concat(" semplificata ")
							.concat(String.valueOf(XmlInvoiceSemplified.erroriCreazionePDF)));
				}

			}

			log.debug("Fine creazione PDF");

			exportLogError();
			Program.launch(xmlpath);
		} catch (final Throwable t) {
			log.error("Errore in fase di generazione pdf"
					.concat(xmlerror)
					.concat(String.valueOf(t)));

			exportLogError();
		}
		// OK is returned even after an exception was caught and logged; only cancellation returns
		// a different status.
		return Status.OK_STATUS;
	}

	/**
	 * Copies the current log file into the XML folder in 1 KB chunks, so the errors logged during
	 * the run sit beside the generated PDFs; a failure is only logged.
	 */
	private void exportLogError() {
		//copia del file log degli errori nella directory
		try {

			final URL pathlog = LoggingUtils.getLogPath();
			final File file = SettingsUtils.getFile(pathlog, LoggingUtils.getLogFileName());

			final Path path = Paths.get(file.getPath());

			final File destFile = new File(xmlpath.concat(File.separator)
					.concat(file.getName()));

			// Parent resolved with the file name rebuilds the same path as the log file found
			// above.
			final File logMessages = path.getParent().resolve(path.getFileName()).toFile();
			try (final FileInputStream inStream = new FileInputStream(logMessages);
					final FileOutputStream outStream = new FileOutputStream(destFile)) {
				final byte[] buf = new byte[1024];
				int len;
				while ((len = inStream.read(buf)) > 0) {
					outStream.write(buf, 0, len);
				}
			}

		} catch (final Exception e) {
			log.error("errore copia file log ".concat(String.valueOf(e)));
		}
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
		// Any instance of this class conflicts, so the job manager never runs two PDF test jobs at
		// once.
		return rule instanceof TestCreateReceivedElectronicInvoicesReportPdfJob;
	}

	/**
	 * Sets the factory on the given report, then recurses into each SubReport found among the
	 * elements of its band-type children, so every subreport reached this way reads the same
	 * tables.
	 */
	private void replaceFileName(final AbstractReportDefinition reportDef, final DataFactory xmlDataFactory) {
		reportDef.setDataFactory(xmlDataFactory);

		final ReportElement[] elements = reportDef.getChildElementsByType(BandType.INSTANCE);

		for (final ReportElement s : elements) {
			final Band b = (Band) s;
			final Element[] elem = b.getElementArray();

			for (final Element e : elem) {
				if (e instanceof SubReport) {
					replaceFileName((SubReport) e, xmlDataFactory);
				}
			}
		}
	}
}
