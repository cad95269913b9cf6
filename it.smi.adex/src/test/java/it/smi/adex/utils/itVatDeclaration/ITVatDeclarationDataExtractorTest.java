/*
 * Runs the monthly VAT declaration extraction for January 2024 over three seeded sales movements
 * and checks the header and detail rows it writes. SMTAB00F gets register V01, VAT code I22 and
 * activity 01, and CGMOV00F gets three movements; only two of them are dated in January.
 */
package it.smi.adex.utils.itVatDeclaration;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;

import it.smi.adex.HostTestSupport;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

public class ITVatDeclarationDataExtractorTest {

	@Test
	public void monthlyExtractionSumsSalesPerRegisterAndVatCode() throws Exception {
		HostTestSupport.signOn();
		for (String t : new String[] { "SMTAB00F", "CGLQA00F", "CGLQT00F", "CGLQD00F", "CGMOV00F", "CGMPI00F" })
			exec("DELETE FROM {" + t + "}");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V01', ?), ('01CI', 'I22', ?), ('01AA', '01', ?)",
				String.format("%-8s%-42sS%-25s01", "V01", "Vendite", ""), String.format("%-8s%-20s2200", "I22", "Iva 22"), String.format("%-8s%s", "01", "Commercio"));
		exec("INSERT INTO {CGLQA00F} (TABGAAA, TIPTRM) VALUES ('01', 'N')");
		exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, CONTCM, TPMVCM, CDIVCM, DTIVCM, IMPOCM, IMPSCM) VALUES "
				+ "('2024', 'V01', 1, 1, 'C001', 'I', 'I22', 20240110, -100, -22), ('2024', 'V01', 2, 1, 'C002', 'I', 'I22', 20240120, -200.5, -44.11), ('2024', 'V01', 3, 1, 'C001', 'I', 'I22', 20240205, -999, -219.78)");

		// The bounds 20240101 to 20240131 leave out the 20240205 movement of 999.
		ITVatDeclarationDataExtractor.extract(false, "20240101", "20240131", new BigDecimal(2024), BigDecimal.ONE, BigDecimal.ZERO, false, BigDecimal.ONE);

		BigDecimal id = ITVatDeclarationDataExtractor.getProgIdVatDeclaration();
		List<Object[]> t = rows("SELECT STATO, ANNO, MESE FROM {CGLQT00F} WHERE PROGID = ?", id);
		assertEquals(" 2024 1", t.get(0)[0].toString().trim() + " " + t.get(0)[1] + " " + t.get(0)[2]);
		List<Object[]> d = rows("SELECT RIFVP, REGIVA, CODIVA, ATTAZN, IMPODETT FROM {CGLQD00F} WHERE PROGTST = ? ORDER BY RIFVP", id);
		assertEquals(2, d.size());
		// The VP2 row carries 100 + 200.50 = 300.50 and the VP4 row 22 + 44.11 = 66.11: the
		// January amounts with their negative signs dropped.
		assertEquals("VP2 V01 I22 01 300.50", String.join(" ", d.get(0)[0].toString().trim(), d.get(0)[1].toString().trim(), d.get(0)[2].toString().trim(), d.get(0)[3].toString().trim(), d.get(0)[4].toString()));
		assertEquals("VP4 66.11", d.get(1)[0].toString().trim() + " " + d.get(1)[4]);
	}
}
