/*
 * Produces the PDF of a received invoice through the same table models, report and merge as the
 * PDF job, with the template read from the test classpath. seed stores two invoice headers with
 * their XML as a blob: 841 ordinary and 842 simplified. pdf rebuilds the data factory from the
 * blob, loads FatturaPassiva.prpt and calls the job's private replaceFileName by reflection, then
 * renders into a temporary file with doTheWork. The tests extract page text, merge files with
 * PdfUtils.catPDF, cancel a render, read a file of two invoice bodies and merge a list that holds
 * a damaged PDF.
 */
package it.smi.adex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.reporting.engine.classic.core.AbstractReportDefinition;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportInterruptedException;
import org.pentaho.reporting.engine.classic.core.TableDataFactory;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import it.smi.adex.HostTestSupport;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.InvoiceReferences;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.PdfUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoice;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.XmlInvoiceSemplified;
import it.smi.xml.FatturaPA;

/**
 * The PDF of a received invoice from the report template, single and cumulative. The job reads the template
 * through the OSGi bundle, so this runs the steps beneath it with the job's own table models, report and merge.
 */
public class ReceivedInvoicesPdfTest {

	/**
	 * Runs once per class. Index i gives PROGID 841+i and EXTID "41"/"42", and the raw bytes of
	 * each resource become BLOBXML; each header also gets document PROGFATT 1 in FTXCF00F.
	 */
	@BeforeClass
	public static void seed() throws Exception {
		HostTestSupport.signOn();
		String[] names = { "IT01234567890_FPR01.xml", "IT01234567890_FSM01.xml" };
		for (int i = 0; i < 2; i++)
			try (InputStream in = ReceivedInvoicesPdfTest.class.getResourceAsStream("/fatturapa/" + names[i])) {
				HostTestSupport.exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, NOMEXML, DATARICE, CONTO, DOWNLOAD, BLOBXML) VALUES (?, ?, ?, 20240305, 'F0000841', 'S', ?)",
						841 + i, String.valueOf(41 + i), names[i], in.readAllBytes());
			}
		HostTestSupport.exec("INSERT INTO {FTXCF00F} (PROGID, PROGFATT) VALUES (841, 1), (842, 1)");
	}

	/**
	 * Renders with a monitor that is never cancelled.
	 */
	private static File pdf(String progId) throws Exception {
		return pdf(progId, new NullProgressMonitor());
	}

	private static File pdf(String progId, IProgressMonitor monitor) throws Exception {
		// The Pentaho classic engine has to be booted before a report is read or processed.
		// Calling start again on each render keeps every test independent of order.
		ClassicEngineBoot.getInstance().start();
		String data = ReimDB.dataRetrieval(progId);
		// One two-element array is shared by all table models of an invoice. The header test below
		// shows that a first element of 1 selects the second body of a file, so zeros here start
		// from the first.
		int[] counters = new int[2];
		TableDataFactory tdf;
		var invoice = FatturaPA.getFatturaElettronica(ReceivedElectronicInvoicesUtils.getXmlFromBlob(progId));
		// A parsed ordinary invoice with no version is treated as simplified and read again from
		// the blob, because the first stream is already consumed. The ordinary path registers
		// header, line detail and VAT summary tables; the simplified path registers only the
		// header and the VAT summary.
		if (invoice.getVersione() != null) {
			XmlInvoice xml = new XmlInvoice(progId, data, invoice);
			tdf = new TableDataFactory(CreateReceivedElectronicInvoicesReportPdfJob.INTESTAZIONE_E_CORPO_FATTURA,
					new XmlTableModel(CreateReceivedElectronicInvoicesReportPdfJob.INTESTAZIONE_E_CORPO_FATTURA, xml, counters));
			for (String t : new String[] { CreateReceivedElectronicInvoicesReportPdfJob.DETTAGLIO_LINEA, CreateReceivedElectronicInvoicesReportPdfJob.RIEPILOGO_IVA })
				tdf.addTable(t, new XmlTableModel(t, xml, counters));
		} else {
			XmlInvoiceSemplified xmlS = new XmlInvoiceSemplified(progId, FatturaPA.getFatturaElettronicaSemplificata(ReceivedElectronicInvoicesUtils.getXmlFromBlob(progId)), data);
			tdf = new TableDataFactory(CreateReceivedElectronicInvoicesReportPdfJob.INTESTAZIONE_E_CORPO_FATTURA,
					new XmlTableModelSemplified(CreateReceivedElectronicInvoicesReportPdfJob.INTESTAZIONE_E_CORPO_FATTURA, xmlS, counters));
			tdf.addTable(CreateReceivedElectronicInvoicesReportPdfJob.RIEPILOGO_IVA, new XmlTableModelSemplified(CreateReceivedElectronicInvoicesReportPdfJob.RIEPILOGO_IVA, xmlS, counters));
		}
		// The preview job is built only to reach replaceFileName and doTheWork. Its map holds a
		// single entry keyed by the PROGID followed by ";1".
		PreviewReceivedElectronicInvoicesReportPdfJob job = new PreviewReceivedElectronicInvoicesReportPdfJob("Anteprima", Collections.singletonMap(progId + ";1", ""), false, false, false);
		MasterReport report;
		try (InputStream in = ReceivedInvoicesPdfTest.class.getResourceAsStream("/report/FatturaPassiva.prpt")) {
			report = CreatePdfJob.readReport(in);
		}
		// replaceFileName is private, so it is reached by reflection. It must run on the report
		// and data factory before doTheWork renders them.
		Method replace = CreateReceivedElectronicInvoicesReportPdfJob.class.getDeclaredMethod("replaceFileName", AbstractReportDefinition.class, DataFactory.class);
		replace.setAccessible(true);
		replace.invoke(job, report, tdf);
		File out = File.createTempFile("FatturaPassiva_" + progId, ".pdf");
		// The monitor is passed through, so a cancelled monitor interrupts report processing (see
		// aCancelledPdfFailsToTheJob).
		job.doTheWork(report, null, monitor, new FileOutputStream(out));
		return out;
	}

	/**
	 * PdfReader pages are numbered from 1, so the loop runs up to getNumberOfPages inclusive and
	 * adds a newline after each page's text.
	 */
	private static String text(PdfReader r) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int p = 1; p <= r.getNumberOfPages(); p++)
			b.append(new PdfTextExtractor(r).getTextFromPage(p)).append('\n');
		return b.toString();
	}

	@Test
	public void singleAndCumulativePdfHoldInvoiceData() throws Exception {
		// 841 takes the ordinary path and 842 the simplified one.
		File ordinary = pdf("841"), simplified = pdf("842");
		String single = text(new PdfReader(ordinary.getPath()));
		assertTrue(single, single.contains("FT-123") && single.contains("Fornitore Esempio SRL") && single.contains("Consulenza"));
		List<InvoiceReferences> list = new ArrayList<>();
		list.add(new InvoiceReferences("841", "1", ordinary.getPath()));
		list.add(new InvoiceReferences("842", "1", simplified.getPath()));
		// catPDF returns the path of the merged file. Its page count must equal the pages of the
		// two inputs added together.
		PdfReader cumulative = new PdfReader(PdfUtils.catPDF(list, "Pdf_cumulativo_test.pdf", false));
		assertEquals(new PdfReader(ordinary.getPath()).getNumberOfPages() + new PdfReader(simplified.getPath()).getNumberOfPages(), cumulative.getNumberOfPages());
		String all = text(cumulative);
		assertTrue(all, all.contains("FT-123") && all.contains("S-7") && all.contains("Riparazione"));
	}

	/** Cancelled while the report is processed: the interruption reaches the job, which so records the invoice as failed instead of printing a truncated PDF. */
	@Test
	public void aCancelledPdfFailsToTheJob() throws Exception {
		// The monitor is cancelled before rendering starts. The ReportInterruptedException must
		// arrive as the cause of the RuntimeException that pdf throws.
		NullProgressMonitor cancelled = new NullProgressMonitor();
		cancelled.setCanceled(true);
		try {
			pdf("841", cancelled);
			fail("the cancel did not reach the caller");
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ReportInterruptedException);
		}
	}

	/** A file holding two invoices: the header table of the second invoice's PDF is that invoice, once. */
	@Test
	public void headerOfAnInvoiceInAFileOfTwoIsOneRowOfThatInvoice() throws Exception {
		String x = new String(ReceivedInvoicesPdfTest.class.getResourceAsStream("/fatturapa/IT01234567890_FPR01.xml").readAllBytes(), "UTF-8");
		// b is where the first body starts and e is just past its closing tag. The copy of that
		// body, renamed FT-124, is spliced in right after it, giving header, body FT-123, body
		// FT-124, then the rest.
		int b = x.indexOf("<FatturaElettronicaBody>"), e = x.indexOf("</FatturaElettronicaBody>") + "</FatturaElettronicaBody>".length();
		x = x.substring(0, e) + x.substring(b, e).replace("FT-123", "FT-124") + x.substring(e);
		XmlInvoice xml = new XmlInvoice("1", "", FatturaPA.getFatturaElettronica(new ByteArrayInputStream(x.getBytes("UTF-8"))));
		// Counters {1, 0} ask for the second body. The header table must then be exactly one row
		// holding FT-124 and not FT-123.
		XmlTableModel header = new XmlTableModel(CreateReceivedElectronicInvoicesReportPdfJob.INTESTAZIONE_E_CORPO_FATTURA, xml, new int[] { 1, 0 });
		assertEquals(1, header.getRowCount());
		List<Object> row = new ArrayList<>();
		for (int c = 0; c < header.getColumnCount(); c++)
			row.add(header.getValueAt(0, c));
		assertTrue(row.toString(), row.contains("FT-124") && !row.contains("FT-123"));
	}

	/** A cumulative PDF that fails partway, at a damaged PDF whose page box is cut short, leaves no file for the job to open as made; a non-PDF last file is skipped. */
	@Test
	public void aCumulativePdfThatFailsPartwayIsNotLeftAsMade() throws Exception {
		// plain is a valid one-page PDF written with the PDF library; text stays an empty .txt
		// file.
		File plain = File.createTempFile("plain", ".pdf"), damaged = File.createTempFile("damaged", ".pdf"), text = File.createTempFile("note", ".txt");
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(plain));
		d.open();
		d.add(new Paragraph("plain"));
		d.close();
		// The page's MediaBox has three numbers where a rectangle needs four, so reading that page
		// fails.
		Files.writeString(damaged.toPath(), "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
				+ "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595] >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n");
		List<InvoiceReferences> list = new ArrayList<>();
		list.add(new InvoiceReferences("1", "1", plain.getPath()));
		list.add(new InvoiceReferences("2", "1", damaged.getPath()));
		list.add(new InvoiceReferences("3", "1", plain.getPath()));
		// With the damaged file in the middle of plain, damaged, plain, the merge stops partway
		// and the returned path must not exist.
		assertFalse(new File(PdfUtils.catPDF(list, "Pdf_cumulativo_danneggiato_test.pdf", false)).exists());
		list.set(1, new InvoiceReferences("2", "1", text.getPath()));
		// Merging plain followed by the text file skips the non-PDF and yields the single page of
		// plain.
		assertEquals(1, new PdfReader(PdfUtils.catPDF(list.subList(0, 2), "Pdf_cumulativo_nota_test.pdf", false)).getNumberOfPages());
	}
}
