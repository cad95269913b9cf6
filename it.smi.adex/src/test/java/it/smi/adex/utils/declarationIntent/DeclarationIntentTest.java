/*
 * Runs the declaration-of-intent extraction against the host and checks the version rule of
 * DeclarationIntentUtils.
 */
package it.smi.adex.utils.declarationIntent;

import static it.smi.adex.HostTestSupport.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.utils.CGI15I0FUtils;
import it.smi.adex.wrapper.CGIVI15Wrapper;

public class DeclarationIntentTest {

	@BeforeClass
	public static void host() throws Exception {
		signOn();
	}

	@Test
	public void extractByYearCreatesSettingsOnceAndCallsTheHost() throws Exception {
		exec("DELETE FROM {CGI15I0F}");
		exec("DELETE FROM {ABFIS15V}");
		exec("INSERT INTO {ABFIS15V} (CFITF1, DTPRF1) VALUES ('01234567890', 20240115)");
		// Two letters of series A, numbered 1 and 2, must both still be present after the runs.
		for (int n = 1; n <= 2; n++)
			exec("INSERT INTO {CGI15B0F} (LTRTBB, NPROBB, NUFOBB, DTESBB) VALUES ('A', ?, 0, 20240301)", n);
		// Two rounds of the settings check and the host call must still leave one CGI15I0F row,
		// carrying the fiscal code and date from ABFIS15V.
		for (int i = 0; i < 2; i++) {
			CGI15I0FUtils.checkCGI15I0F();
			assertTrue(new CGIVI15Wrapper().invoke("I", new BigDecimal(2024), BigDecimal.ZERO, "", BigDecimal.ZERO, BigDecimal.ZERO));
		}
		List<Object[]> r = rows("SELECT INTEII, DTIMII FROM {CGI15I0F}");
		assertEquals(1, r.size());
		assertEquals("01234567890", r.get(0)[0].toString().trim());
		// compareTo ignores the scale that BigDecimal.equals would compare.
		assertEquals(0, new BigDecimal("20240115").compareTo((BigDecimal) r.get(0)[1]));
		assertEquals(2, rows("SELECT * FROM {CGI15B0F} WHERE LTRTBB = 'A'").size());
	}

	@Test
	public void versionFollowsExtractionDate() {
		// 20170228 and 20160101 share a version; 20170301 and 20200302 do not.
		assertEquals(DeclarationIntentUtils.getVersion(new BigDecimal(20170228)), DeclarationIntentUtils.getVersion(new BigDecimal(20160101)));
		assertNotEquals(DeclarationIntentUtils.getVersion(new BigDecimal(20170301)), DeclarationIntentUtils.getVersion(new BigDecimal(20200302)));
	}
}
