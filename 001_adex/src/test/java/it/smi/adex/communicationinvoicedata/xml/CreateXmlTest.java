package it.smi.adex.communicationinvoicedata.xml;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.smi.adex.HostTestSupport;
import it.smi.adex.utils.adexutils.SettingsUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.Test;

public class CreateXmlTest {

	@Test
	public void writesDteAndDtrOfTheExtractionAndMarksTheDocumentsSent() throws Exception {
		HostTestSupport.signOn();
		File dir = Files.createTempDirectory("datifattura").toFile();
		exec("UPDATE {FTPSET55F} SET LINPATHF = ?, IDTRCDF = 'RSSMRA80A01H501U', CDCACDF = 1 WHERE CDDITTA = ?", dir.getPath(), SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
		exec("DELETE FROM {ABFIS00F}");
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI) VALUES ('01234567890', '01234567890')");
		String party = "INSERT INTO {CGDTB00F} (ANNOBB, MESEBB, TPIVBB, PROGBB, CONTBB, CLFOBB, CIS1BB, PIV1BB, DEN1BB, IND1BB, COM1BB, NAZ1BB) VALUES (2024, 6, ' ', 1, ?, ?, 'IT', ?, ?, 'VIA ROMA 1', 'ROMA', 'IT')";
		exec(party, "C001", "C", "09876543210", "CLIENTE SPA");
		exec(party, "F001", "F", "05555555555", "FORNITORE SRL");
		String doc = "INSERT INTO {CGDTC00F} (ANNOCC, MESECC, TPIVCC, PROGCC, CONTCC, EMRCCC, TPDCCC, DTDCCC, NRDCCC, DTRGCC, TPGICC, AAPRCC, NONPCC) VALUES (2024, 6, ' ', 1, ?, ?, 'TD01', ?, ?, ?, ?, '24', ?)";
		exec(doc, "C001", "E", 20240610, 100, 20240610, "V", 100);
		exec(doc, "F001", "R", 20240605, 7, 20240612, "A", 7);
		String sum = "INSERT INTO {CGDTD00F} (ANNODD, MESEDD, TPIVDD, PROGDD, TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD) VALUES (2024, 6, ' ', 1, ?, '24', ?, 1, ?, ?, 22)";
		exec(sum, "V", 100, 1000, 220);
		exec(sum, "A", 7, 300, 66);

		// the key forms InvoicesDataTransmissionView builds for the selected extraction
		String key = "ANNO%1$s = 2024 AND MESE%1$s = 6 AND TPIV%1$s = ' ' AND PROG%1$s = 1";
		String where = " (" + String.format(key, "CC") + ")", whereB = " (" + String.format(key, "BB") + " AND CLFOBB = ?)";
		String whereExtract = " (" + String.format(key, "BB") + " AND CLFOBB = ? AND STATCC <> 'I' AND (STATCC <> 'A' AND (MANUCC = ' ' OR MANUCC = 'S')))";
		String whereIDFICC = " (" + String.format(key, "CC") + " AND IDFICC = ?)";
		assertEquals("", CreateXml.createXml(where, whereExtract, whereB, whereIDFICC, 1, " ", true));

		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(getClass().getResource("/resources/datiFattura_v2.1.xsd")).newValidator();
		List<Object[]> sent = rows("SELECT EMRCCC, NMFLCC, STATCC, POSICC FROM {CGDTC00F} WHERE ANNOCC = 2024 AND MESECC = 6 ORDER BY EMRCCC");
		assertEquals(2, sent.size());
		String[] expected = { "<Denominazione>CLIENTE SPA</Denominazione>", "<Denominazione>FORNITORE SRL</Denominazione>" };
		for (int i = 0; i < 2; i++) {
			assertEquals("I", sent.get(i)[2].toString().trim());
			File xml = new File(dir, sent.get(i)[1].toString().trim());
			validator.validate(new StreamSource(xml));
			String text = new String(Files.readAllBytes(xml.toPath()));
			assertTrue(text.contains(expected[i]) && text.contains("<IdCodice>01234567890</IdCodice>")
					&& text.contains("<Carica>1</Carica>"));
		}
		assertTrue(new String(Files.readAllBytes(new File(dir, sent.get(0)[1].toString().trim()).toPath())).contains("<ImponibileImporto>1000.00</ImponibileImporto>"));
		assertTrue(new String(Files.readAllBytes(new File(dir, sent.get(1)[1].toString().trim()).toPath())).contains("<DataRegistrazione>2024-06-12</DataRegistrazione>"));
	}
}
