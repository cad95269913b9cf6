/*
 * Runs the Spanish immediate VAT flow for May and June: ImmediateSendingVatDataExtractor.extract,
 * then CheckSendingVatData.check, then CreateXmlSpain.createXml. Each month's issued (E) and
 * received (R) files are validated against the SuministroLR schema. The data are seeded with
 * Spanish and Portuguese counterparts, and in June the Portuguese sale gets extra VAT rows, copied
 * from existing movement rows with new codes and amounts, and a second sale is added. The
 * extractor's log is captured to assert that nothing was logged as ERROR. Finally the June files'
 * contents are checked, along with the count of rows marked sent.
 */
package it.smi.adex.immediatesendingvatdata.xml;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.communicationInvoiceData.InvoicesDataExtractorTest;
import it.smi.adex.utils.immediateSendingVatData.CheckSendingVatData;
import it.smi.adex.utils.immediateSendingVatData.ImmediateSendingVatDataExtractor;

import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class CreateXmlSpainTest {

	/** Two months extracted, checked and written as the transmission view does: a Spanish and a Portuguese customer and supplier. */
	@Test
	public void extractedSuppliesAreWrittenWithCounterpartsKeysAndVatAndMarkedSent() throws Exception {
		InvoicesDataExtractorTest.seed("B12345678", "ES", "PT", 5, 6);
		// June: the Portuguese sale gets a second and third VAT row at 10%, the Spanish purchase its supplier's own number
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01CI', '10', ?)", String.format("%-28s1000%76s*", "Iva 10", ""));
		// Code 10 gets key S1 and type 'B'; the assertions show 'B' codes under Entrega and the
		// 'S' code 11 under PrestacionServicios.
		exec("INSERT INTO {CGETN00F} (CDGACI, ASSOCI, TPCECI) VALUES ('10', 'S1', 'B')");
		// Copies the Portuguese sale's row 2 as row 3 with code 10, base -100 and tax -10. Sale
		// amounts are negative here, yet the XML shows them as positive.
		exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, DTOPCM, DTRGCM, DTDOCM, NRDOCM, NDOCCM, NPROCM, CONTCM, CAUSCM, TPMVCM, DTIVCM, FSBICM, CDIVCM, IMPOCM, IMPSCM, DSUPCM) "
				+ "SELECT AAPRCM, TPGICM, NONPCM, 3, DTOPCM, DTRGCM, DTDOCM, NRDOCM, NDOCCM, NPROCM, CONTCM, CAUSCM, TPMVCM, DTIVCM, FSBICM, '10', -100, -10, DSUPCM FROM {CGMOV00F} WHERE TPGICM = 'V' AND NONPCM = 62 AND NRRGCM = 2");
		// Copies the row just inserted as row 4 with -50 and -5, so it must run after the previous
		// statement. Code 10 then totals 150 base and 15 tax.
		exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, DTOPCM, DTRGCM, DTDOCM, NRDOCM, NDOCCM, NPROCM, CONTCM, CAUSCM, TPMVCM, DTIVCM, FSBICM, CDIVCM, IMPOCM, IMPSCM, DSUPCM) "
				+ "SELECT AAPRCM, TPGICM, NONPCM, 4, DTOPCM, DTRGCM, DTDOCM, NRDOCM, NDOCCM, NPROCM, CONTCM, CAUSCM, TPMVCM, DTIVCM, FSBICM, CDIVCM, -50, -5, DSUPCM FROM {CGMOV00F} WHERE TPGICM = 'V' AND NONPCM = 62 AND NRRGCM = 3");
		// The invoice total becomes 100 + 22 + 150 + 15 = 287, the ImporteTotal expected below.
		exec("UPDATE {CGMOV00F} SET IMPOCM = 287 WHERE TPGICM = 'V' AND NONPCM = 62 AND NRRGCM = 1");
		// The purchase's document number, expected as NumSerieFacturaEmisor in the R file.
		exec("UPDATE {CGMOV00F} SET NDOCCM = 'AL-2024-881' WHERE TPGICM = 'A' AND NONPCM = 61");
		// and a second Portuguese sale: goods 21% 200/42, services 10% 100/10, goods 21% 100/21
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01CI', '21', ?), ('01CI', '11', ?)", String.format("%-28s2100%76s*", "Iva 21", ""), String.format("%-28s1000%76s*", "Iva 10 servizi", ""));
		exec("INSERT INTO {CGETN00F} (CDGACI, ASSOCI, TPCECI) VALUES ('21', 'S1', 'B'), ('11', 'S1', 'S')");
		// Each array fills NRRGCM, CDIVCM, IMPOCM and IMPSCM; the (Object[]) cast spreads it as
		// the varargs. Row 1 carries the total 473 = 200 + 42 + 100 + 10 + 100 + 21, and the other
		// columns are copied from sale 62's row 2.
		for (String[] row : new String[][] { { "1", " ", "473", "0" }, { "2", "21", "-200", "-42" }, { "3", "11", "-100", "-10" }, { "4", "21", "-100", "-21" } })
			exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, DTOPCM, DTRGCM, DTDOCM, NRDOCM, NDOCCM, NPROCM, CONTCM, CAUSCM, TPMVCM, DTIVCM, FSBICM, CDIVCM, IMPOCM, IMPSCM, DSUPCM) "
					+ String.format("SELECT AAPRCM, TPGICM, 63, %s, DTOPCM, DTRGCM, DTDOCM, 63, 'FT/63', 63, CONTCM, CAUSCM, TPMVCM, DTIVCM, FSBICM, '%s', %s, %s, DSUPCM", (Object[]) row)
					+ " FROM {CGMOV00F} WHERE TPGICM = 'V' AND NONPCM = 62 AND NRRGCM = 2");
		File dir = Files.createTempDirectory("sii").toFile();
		// Sets the output folder LINPATHS; refreshSettings makes the new path visible to
		// CreateXmlSpain.
		exec("UPDATE {FTPSET55F} SET LINPATHS = ? WHERE CDDITTA = ?", dir.getPath(), SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(getClass().getResource("/resources/SuministroLR_2021.xsd")).newValidator();
		// Captures the extractor's log so that an ERROR line fails the test; the appender is
		// removed afterwards so later tests do not write into it.
		StringWriter log = new StringWriter();
		WriterAppender logged = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(ImmediateSendingVatDataExtractor.class).addAppender(logged);
		// Months are passed unpadded to check and createXml, and zero-padded to extract and in the
		// file names.
		for (String m : new String[] { "5", "6" }) {
			ImmediateSendingVatDataExtractor.extract("2024", "0" + m, "A0", BigDecimal.ONE, false, false, false, null);
			// Both check and createXml are expected to return false for these data.
			assertFalse(CheckSendingVatData.check("2024", m, m, "A0", "1", "", false));
			assertFalse(CreateXmlSpain.createXml("2024", m, "A0", BigDecimal.ONE, false, ""));
			// Files are named year and padded month, "_A0_1_", then E or R: "202405_A0_1_E.xml"
			// for the May issued file.
			for (String f : new String[] { "E", "R" })
				validator.validate(new StreamSource(new File(dir, "20240" + m + "_A0_1_" + f + ".xml")));
		}
		Logger.getLogger(ImmediateSendingVatDataExtractor.class).removeAppender(logged);
		String e = xml(new File(dir, "202406_A0_1_E.xml")), r = xml(new File(dir, "202406_A0_1_R.xml"));
		// Using %s and %1$s puts the same suffix on both Cuota tags: "Repercutida" for sales and
		// "Soportada" for purchases.
		String vat = "<siiLR:DesgloseIVA><siiLR:DetalleIVA><siiLR:TipoImpositivo>22.00</siiLR:TipoImpositivo><siiLR:BaseImponible>100.00</siiLR:BaseImponible><siiLR:Cuota%s>22.00</siiLR:Cuota%1$s>";
		// June sales: the Spanish customer is identified by NIF, the Portuguese one by IDOtro type
		// 02 with a country-prefixed ID. The first Portuguese sale totals 287, with a second
		// DetalleIVA of 150.00/15.00 at 10%.
		assertTrue(e.contains("<siiLR:ClaveRegimenEspecialOTrascendencia>01</siiLR:ClaveRegimenEspecialOTrascendencia><siiLR:ImporteTotal>122.00</siiLR:ImporteTotal><siiLR:DescripcionOperacion>Merci</siiLR:DescripcionOperacion>")
				&& e.contains("<siiLR:NombreRazon>Cliente ES</siiLR:NombreRazon><siiLR:NIF>A12345670</siiLR:NIF>")
				&& e.contains("<siiLR:NombreRazon>Cliente PT</siiLR:NombreRazon><siiLR:IDOtro><siiLR:IDType>02</siiLR:IDType><siiLR:ID>PT123456781</siiLR:ID></siiLR:IDOtro>")
				&& e.contains("<siiLR:DesgloseFactura><siiLR:Sujeta><siiLR:NoExenta><siiLR:TipoNoExenta>S1</siiLR:TipoNoExenta>" + String.format(vat, "Repercutida"))
				&& e.contains("<siiLR:ImporteTotal>287.00</siiLR:ImporteTotal>") && e.contains("<siiLR:DesgloseTipoOperacion><siiLR:Entrega><siiLR:Sujeta><siiLR:NoExenta><siiLR:TipoNoExenta>S1</siiLR:TipoNoExenta>"
						+ String.format(vat, "Repercutida") + "</siiLR:DetalleIVA><siiLR:DetalleIVA><siiLR:TipoImpositivo>10.00</siiLR:TipoImpositivo><siiLR:BaseImponible>150.00</siiLR:BaseImponible><siiLR:CuotaRepercutida>15.00</siiLR:CuotaRepercutida></siiLR:DetalleIVA></siiLR:DesgloseIVA>"));
		// the second Portuguese sale keeps its services and its goods, each rate with its own amounts, and no recargo
		String line = "<siiLR:DetalleIVA><siiLR:TipoImpositivo>%s</siiLR:TipoImpositivo><siiLR:BaseImponible>%s</siiLR:BaseImponible><siiLR:CuotaRepercutida>%s</siiLR:CuotaRepercutida></siiLR:DetalleIVA></siiLR:DesgloseIVA>";
		// Services are expected before goods, and the two 21% goods rows merge into one entry: 200
		// + 100 = 300 base and 42 + 21 = 63 tax.
		assertTrue(e.contains("<siiLR:ImporteTotal>473.00</siiLR:ImporteTotal>") && e.contains("<siiLR:DesgloseTipoOperacion><siiLR:PrestacionServicios><siiLR:Sujeta><siiLR:NoExenta><siiLR:TipoNoExenta>S1</siiLR:TipoNoExenta><siiLR:DesgloseIVA>"
				+ String.format(line, "10.00", "100.00", "10.00") + "</siiLR:NoExenta></siiLR:Sujeta></siiLR:PrestacionServicios><siiLR:Entrega><siiLR:Sujeta><siiLR:NoExenta><siiLR:TipoNoExenta>S1</siiLR:TipoNoExenta><siiLR:DesgloseIVA>"
				+ String.format(line, "21.00", "300.00", "63.00")));
		// Both amounts for document 63 must be 0.00.
		assertEquals("0.00|0.00", String.join("|", InvoicesDataExtractorTest.s(rows("SELECT AR01BB, IR01BB FROM {CGETB00F} WHERE NONPBB = 63").get(0))));
		// The captured log is the failure message, so any ERROR lines show up in the report.
		assertFalse(log.toString(), log.toString().contains("ERROR"));
		// Purchases: the Portuguese supplier by IDOtro, the Spanish one by NIF, the number set at
		// 251, and the registration date formatted dd-MM-yyyy with 22.00 deductible.
		assertTrue(r.contains("<siiLR:IDEmisorFactura><siiLR:IDOtro><siiLR:IDType>02</siiLR:IDType><siiLR:ID>PT123456783</siiLR:ID></siiLR:IDOtro>")
				&& r.contains("<siiLR:DesgloseFactura>" + String.format(vat, "Soportada")) && r.contains("<siiLR:NombreRazon>Fornitore ES</siiLR:NombreRazon><siiLR:NIF>A12345672</siiLR:NIF>")
				&& r.contains("<siiLR:NumSerieFacturaEmisor>AL-2024-881</siiLR:NumSerieFacturaEmisor>") && r.contains("<siiLR:FechaRegContable>10-06-2024</siiLR:FechaRegContable><siiLR:CuotaDeducible>22.00</siiLR:CuotaDeducible>"));
		// Nine CGETB00F rows across both months must end up marked 'I'.
		assertEquals(9, rows("SELECT * FROM {CGETB00F} WHERE STATBB = 'I'").size());
	}

	/**
	 * Removes whitespace between tags, as in the month loop, so contains checks ignore
	 * indentation.
	 */
	private static String xml(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath())).replaceAll(">\\s+<", "><");
	}
}
