/*
 * Verifies that invoice data for two months of the DatiFattura transmission is written by
 * CreateXml.createXml into files that pass the datiFattura schema. The test seeds the data, points
 * the firm's output folder at a temporary directory and reloads the settings. It then extracts
 * each month and calls createXml with the same where clauses the transmission view builds.
 * Afterwards it groups the rows marked 'I' by file, validates every file and checks the May files
 * for counterpart identities and the VAT summary.
 */
package it.smi.adex.communicationinvoicedata.xml;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.communicationInvoiceData.InvoicesDataExtractor;
import it.smi.adex.utils.communicationInvoiceData.InvoicesDataExtractorTest;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.Test;

public class CreateXmlTest {

	/** Two months extracted and written as "Crea xml" of the transmission view does: a Dutch and an Austrian customer and supplier. */
	@Test
	public void extractedDocumentsAreWrittenWithTheirCounterpartsAndMarkedSent() throws Exception {
		// Seeds firm VAT number 01234567890 with NL and AT counterparts in months 4 and 5; the
		// assertions below depend on these arguments.
		InvoicesDataExtractorTest.seed("01234567890", "NL", "AT", 4, 5);
		File dir = Files.createTempDirectory("datifattura").toFile();
		// Sets the output folder LINPATHF and the two other settings for the selected firm;
		// refreshSettings then reloads them so createXml writes into the temporary directory.
		exec("UPDATE {FTPSET55F} SET LINPATHF = ?, IDTRCDF = 'RSSMRA80A01H501U', CDCACDF = 1 WHERE CDDITTA = ?", dir.getPath(), SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
		for (int m = 4; m <= 5; m++) {
			// The month is passed zero-padded ("04", "05"); m never exceeds 5, so "0" + m always
			// gives two digits.
			InvoicesDataExtractor.extract("2024", "0" + m, "", BigDecimal.ONE, false, false, false, null);
			// the key forms InvoicesDataTransmissionView builds for the selected extraction
			String key = "ANNO%1$s = 2024 AND MESE%1$s = " + m + " AND TPIV%1$s = ' ' AND PROG%1$s = 1";
			// String.format fills every %1$s with the table suffix: for m = 4 and "CC" it gives
			// "ANNOCC = 2024 AND MESECC = 4 AND TPIVCC = ' ' AND PROGCC = 1", with the month
			// unpadded. whereB and whereIDFICC keep a ? placeholder for CLFOBB and IDFICC.
			String where = " (" + String.format(key, "CC") + ")", whereB = " (" + String.format(key, "BB") + " AND CLFOBB = ?)";
			// Leaves out rows whose STATCC is 'I' or 'A', and keeps only rows whose MANUCC is ' '
			// or 'S'.
			String whereExtract = " (" + String.format(key, "BB") + " AND CLFOBB = ? AND STATCC <> 'I' AND (STATCC <> 'A' AND (MANUCC = ' ' OR MANUCC = 'S')))";
			String whereIDFICC = " (" + String.format(key, "CC") + " AND IDFICC = ?)";
			// Each month's call is expected to return an empty string.
			assertEquals("", CreateXml.createXml(where, whereExtract, whereB, whereIDFICC, 1, " ", true));
		}
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(getClass().getResource("/resources/datiFattura_v2.1.xsd")).newValidator();
		// One group per file name, month and EMRCCC: two months times two EMRCCC values gives 4
		// files. Ordering by month puts the May files at indices 2 and 3.
		List<Object[]> files = rows("SELECT NMFLCC, COUNT(*) FROM {CGDTC00F} WHERE STATCC = 'I' GROUP BY NMFLCC, MESECC, EMRCCC ORDER BY MESECC, EMRCCC");
		assertEquals(4, files.size());
		String[] xml = new String[4];
		for (int i = 0; i < 4; i++) {
			// COUNT(*) is cast to Number because its Java type depends on the JDBC driver; each
			// file must hold exactly 2 rows.
			assertEquals(2L, ((Number) files.get(i)[1]).longValue());
			File f = new File(dir, files.get(i)[0].toString().trim());
			validator.validate(new StreamSource(f));
			// Whitespace between tags is removed so the contains checks below do not depend on
			// indentation.
			xml[i] = new String(Files.readAllBytes(f.toPath())).replaceAll(">\\s+<", "><");
		}
		// Expected summary: a 100.00 base at a 22.00 rate gives 22.00 tax.
		String vat = "<DatiRiepilogo><ImponibileImporto>100.00</ImponibileImporto><DatiIVA><Imposta>22.00</Imposta><Aliquota>22.00</Aliquota></DatiIVA>";
		// First May file: the firm as IT seller, the AT customer by VAT number and name, an NL
		// address and document FT/52.
		assertTrue(xml[2].contains("<CedentePrestatoreDTE><IdentificativiFiscali><IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>01234567890</IdCodice>")
				&& xml[2].contains("<CessionarioCommittenteDTE><IdentificativiFiscali><IdFiscaleIVA><IdPaese>AT</IdPaese><IdCodice>123456781</IdCodice></IdFiscaleIVA></IdentificativiFiscali><AltriDatiIdentificativi><Denominazione>Cliente AT</Denominazione>")
				&& xml[2].contains("<Nazione>NL</Nazione>") && xml[2].contains("<Numero>FT/52</Numero></DatiGenerali>" + vat));
		// Second May file: the NL supplier, registered 2024-05-10, and it must contain no customer
		// data.
		assertTrue(xml[3].contains("<CedentePrestatoreDTR><IdentificativiFiscali><IdFiscaleIVA><IdPaese>NL</IdPaese><IdCodice>123456782</IdCodice>")
				&& xml[3].contains("<Denominazione>Fornitore AT</Denominazione>") && xml[3].contains("<DataRegistrazione>2024-05-10</DataRegistrazione></DatiGenerali>" + vat)
				&& !xml[3].contains("Cliente"));
	}
}
