/*
 * Seeds the VAT tables with one sales register, one VAT code, last December's validated
 * extractions and two December 2024 sales movements. It then runs the deposit job for 2024 and
 * checks the single summary row it writes to CGLQC00F. The month helper follows the extraction ids
 * stored in that row to each extraction's header and VP2 amount.
 */
package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;

import it.smi.adex.HostTestSupport;
import it.smi.adex.enums.VatDepositErrorMsgEnum;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** VAT deposit: one run computes the historical, forecast and actual deposit of a year. */
public class VatDepositExtractJobTest {

	@Test
	public void depositRunStoresTheHistoricalAmountAndBothDecemberExtractions() throws Exception {
		HostTestSupport.signOn();
		// Every table the job reads or writes is emptied first, so the counts and sums asserted
		// below come only from the rows seeded here.
		for (String t : new String[] { "SMTAB00F", "CGLQA00F", "CGLQT00F", "CGLQD00F", "CGLQC00F", "CGMOV00F", "FTMOV00F", "MGMOF00F" })
			exec("DELETE FROM {" + t + "}");
		exec("DELETE FROM {CSTAB} WHERE K00001 = '01DDFA'");
		exec("INSERT INTO {CSTAB} (K00001, F00002) VALUES ('01DDFA', 'FA       F')");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V01', ?), ('01CI', 'I22', ?), ('01AA', '01', ?)",
				String.format("%-8s%-42sS%-25s01", "V01", "Vendite", ""), String.format("%-8s%-20s2200", "I22", "Iva 22"), String.format("%-8s%s", "01", "Commercio"));
		exec("INSERT INTO {CGLQA00F} (TABGAAA, TIPTRM) VALUES ('01', 'N')");
		// December of the year before: an older and the latest validated extraction (the latest one counts).
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO, PROGESTR, VP14IVVERP, VP13ACCDOV) VALUES (1, 2023, 12, 0, 'C', 1, 500, 0), (2, 2023, 12, 0, 'C', 2, 1000, 234.56)");
		// Taxable amounts are 100 on 5 December and 50 on 28 December; their dates decide which
		// December extraction each one enters.
		exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, CONTCM, TPMVCM, CDIVCM, DTIVCM, IMPOCM, IMPSCM) VALUES "
				+ "('2024', 'V01', 1, 1, 'C001', 'I', 'I22', 20241205, -100, -22), ('2024', 'V01', 2, 1, 'C002', 'I', 'I22', 20241228, -50, -11)");
		// an issued invoice not yet posted to the accounts
		exec("INSERT INTO {FTMOV00F} (TDOCFM, FLSFFM, FLCGFM, NRFTFM, DTIVFM) VALUES ('FA', 'S', ' ', 12, 20241210)");

		Shell shell = new Shell(Display.getDefault());
		// Only the constructor is called, so the assertions below rely on the rows being written
		// by the time it returns.
		new VatDepositExtractJob(new GridTableViewer(shell), new BigDecimal(2024));
		shell.dispose();

		List<Object[]> c = rows("SELECT STATO, ERRORI, BSMTSTOR, ACCMTSTOR, PROGMTPREV, PROGMTEFF FROM {CGLQC00F} WHERE ANNO = 2024");
		assertEquals(1, c.size());
		// 1234.56 is 1000 plus 234.56, the two amounts of extraction 2, and 1234.56 × 0.88 =
		// 1086.4128, rounded to 1086.41; STATO must trim to empty for the joined string to match.
		assertEquals("1234.56 1086.41", c.get(0)[0].toString().trim() + c.get(0)[2] + " " + c.get(0)[3]);
		assertEquals(VatDepositErrorMsgEnum.CDERR1.getValue() + ";", c.get(0)[1].toString().trim());
		// forecast: 1-31 December as month 98; actual: 1-20 December as month 99
		assertEquals("98 150.00", month(c.get(0)[4]));
		assertEquals("99 100.00", month(c.get(0)[5]));
	}

	/**
	 * Looks up the extraction header by id and requires its STATO to be blank, unlike the 'C' of
	 * the seeded ones. It returns the month and the VP2 detail amount joined by a space; get(0)
	 * fails if either row is missing.
	 */
	private static String month(Object progId) throws Exception {
		Object[] t = rows("SELECT MESE, STATO FROM {CGLQT00F} WHERE PROGID = ?", progId).get(0);
		assertEquals("", t[1].toString().trim());
		return t[0] + " " + rows("SELECT IMPODETT FROM {CGLQD00F} WHERE PROGTST = ? AND RIFVP = 'VP2'", progId).get(0)[0];
	}
}
