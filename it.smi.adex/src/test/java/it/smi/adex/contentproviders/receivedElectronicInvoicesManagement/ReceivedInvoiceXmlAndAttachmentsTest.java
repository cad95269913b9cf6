/*
 * Checks that a received invoice's stored XML and its attachments are written out as files for
 * viewing. seed signs on and stores two invoices in FTXCI00F, external ids 51 and 52, and three
 * attachment rows in FTXCU00F, two of which belong to PROGID 851.
 * ReceivedElectronicInvoicesUtils.showFileXML looks an invoice up by external id. The attachments
 * content provider is given column metadata plus a PROGID and invoice number, and it lists and
 * opens the matching attachments.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import static it.smi.adex.HostTestSupport.exec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementAttachmentsDialog;

/** The XML of a received invoice and its attachments, written to files for viewing. */
public class ReceivedInvoiceXmlAndAttachmentsTest {

	/**
	 * Holds the sample invoice bytes so the written file can be compared byte for byte.
	 */
	private static byte[] xml;

	@BeforeClass
	public static void seed() throws Exception {
		HostTestSupport.signOn();
		try (InputStream in = ReceivedInvoiceXmlAndAttachmentsTest.class.getResourceAsStream("/fatturapa/IT01234567890_FPR01.xml")) {
			// If the resource is absent, in is null and readAllBytes throws NullPointerException.
			xml = in.readAllBytes();
		}
		// Id 51 stores the sample bytes under a .xml.p7m name; id 52 stores a tiny "<x/>" document
		// under a plain .xml name.
		exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, NOMEXML, BLOBXML) VALUES (851, '51', 'IT01234567890_FPR51.xml.p7m', ?), (852, '52', 'IT01234567890_FPR52.xml', ?)", xml, "<x/>".getBytes());
		// DIMALL matches each blob's byte length: "contratto" is 9, "a;b;c" is 5 and "x" is 1. All
		// three rows use PROGFATT 1.
		exec("INSERT INTO {FTXCU00F} (PROGID, PROGFATT, PROGRIGA, NOMEALL, EXTALL, DESCALL, DIMALL, BLOBALL) VALUES (851, 1, 1, 'contratto', 'txt', 'Contratto', 9, ?), (851, 1, 2, 'ordine', 'csv', 'Ordine', 5, ?), (852, 1, 1, 'altro', 'txt', '', 1, ?)",
				"contratto".getBytes(), "a;b;c".getBytes(), "x".getBytes());
	}

	@Test
	public void xmlOfInvoiceIsWrittenWithoutSignatureExtension() throws Exception {
		// The returned file drops the .p7m suffix of NOMEXML, but its content is the stored blob
		// unchanged.
		File f = ReceivedElectronicInvoicesUtils.showFileXML("51");
		assertEquals("IT01234567890_FPR51.xml", f.getName());
		assertArrayEquals(xml, Files.readAllBytes(f.toPath()));
		// The name has no .p7m suffix here; the stored bytes come back as written.
		assertEquals("<x/>", Files.readString(ReceivedElectronicInvoicesUtils.showFileXML("52").toPath()));
	}

	@Test
	public void attachmentsOfInvoiceAreListedAndOpened() throws Exception {
		// The provider reads its columns from this metadata, so the keys must be the dialog's
		// column constants.
		Metadata m = new Metadata();
		m.add(new ColumnMetadata("Nome", ReceivedElectronicInvoicesManagementAttachmentsDialog.NOMEALL, DataType.STRING, true, true, null, true, false, 300));
		m.add(new ColumnMetadata("Estensione", ReceivedElectronicInvoicesManagementAttachmentsDialog.EXTALL, DataType.STRING, false, true, null, true, false, 80));
		m.add(new ColumnMetadata("Dimensione", ReceivedElectronicInvoicesManagementAttachmentsDialog.DIMALL, DataType.DECIMAL, false, true, null, false, false, 80));
		m.add(new ColumnMetadata("Progressivo", ReceivedElectronicInvoicesManagementAttachmentsDialog.PROGRIGA, DataType.DECIMAL, false, true, null, true, true, 100));
		// "851" and "1" match PROGID and PROGFATT of two attachments; the row of 852 must not be
		// listed.
		ReceivedElectronicInvoicesManagementAttachmentsContentProvider p = new ReceivedElectronicInvoicesManagementAttachmentsContentProvider(m, "851", "1");
		// A non-null new input is passed before getElements is read.
		p.inputChanged(null, null, new Object());
		Object[] r = p.getElements(null);
		assertEquals(2, r.length);
		// The second element is the PROGRIGA 2 row, "ordine".
		SimpleRecord order = (SimpleRecord) r[1];
		// trim removes the padding the stored name may carry.
		assertEquals("ordine", ((String) order.get("NOMEALL")).trim());
		File f = p.showFile(order);
		// Only the end of the name is checked: it is NOMEALL followed by "." and EXTALL.
		assertTrue(f.getName().endsWith("ordine.csv"));
		assertEquals("a;b;c", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}
}
