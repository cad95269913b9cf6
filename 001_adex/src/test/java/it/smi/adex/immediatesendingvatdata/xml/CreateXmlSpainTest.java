package it.smi.adex.immediatesendingvatdata.xml;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.smi.adex.HostTestSupport;
import it.smi.adex.utils.adexutils.SettingsUtils;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import javax.xml.validation.SchemaFactory;

import org.junit.Test;

public class CreateXmlSpainTest {

	@Test
	public void writesIssuedAndReceivedSuppliesAndMarksThemSent() throws Exception {
		HostTestSupport.signOn();
		File dir = Files.createTempDirectory("sii").toFile();
		exec("UPDATE {FTPSET55F} SET LINPATHS = ? WHERE CDDITTA = ?", dir.getPath(), SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
		exec("INSERT INTO {CGETA00F} (ANNOAA, MESEAA, TPIVAA, PROGAA, DENOAA, PIVAAA) VALUES (2024, 3, 'A0', 1, 'EMPRESA SL', 'B12345678')");
		String insert = "INSERT INTO {CGETB00F} (ANNOBB, MESEBB, TPIVBB, PROGBB, EMRCBB, TPGIBB, AAPRBB, NONPBB, NIEMBB, SERIBB, DTFTBB, DTRGBB, TPFTBB,"
				+ " CLSOBB, DSTFBB, IMPOBB, DENCBB, NICOBB, AL01BB, IM01BB, IS01BB, IVDTBB) VALUES (2024, 3, 'A0', 1, ?, ?, '24', ?, ?, ?, ?, ?, 'F1', '01', ?, ?, ?, ?, 21, ?, ?, ?)";
		exec(insert, "DTE", "V", 15, "B12345678", "F-15", 20240305, 0, "Venta", 121, "CLIENTE SA", "A87654321", 100, 21, 0);
		exec(insert, "DTR", "A", 16, "A11111111", "P-9", 20240302, 20240310, "Compra", 242, "PROVEEDOR SA", "A11111111", 200, 42, 42);

		assertFalse(CreateXmlSpain.createXml("2024", "3", "A0", BigDecimal.ONE, false, ""));

		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(getClass().getResource("/resources/SuministroLR_2021.xsd")).newValidator();
		File issued = new File(dir, "202403_A0_1_E.xml"), received = new File(dir, "202403_A0_1_R.xml");
		validator.validate(new StreamSource(issued));
		validator.validate(new StreamSource(received));
		String e = new String(Files.readAllBytes(issued.toPath())), r = new String(Files.readAllBytes(received.toPath()));
		assertTrue(e.contains("<siiLR:NumSerieFacturaEmisor>F-15</siiLR:NumSerieFacturaEmisor>") && e.contains("<siiLR:CuotaRepercutida>21.00</siiLR:CuotaRepercutida>")
				&& e.contains("<siiLR:NIF>B12345678</siiLR:NIF>") && !e.contains("P-9"));
		assertTrue(r.contains("<siiLR:FechaRegContable>10-03-2024</siiLR:FechaRegContable>") && r.contains("<siiLR:CuotaSoportada>42.00</siiLR:CuotaSoportada>")
				&& r.contains("PROVEEDOR SA"));
		assertEquals(2, rows("SELECT * FROM {CGETB00F} WHERE ANNOBB = 2024 AND MESEBB = 3 AND STATBB = 'I'").size());
	}
}
