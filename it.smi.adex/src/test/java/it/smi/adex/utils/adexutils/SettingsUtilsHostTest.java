/*
 * Writes a user and a proxy host into the selected firm's FTPSET55F row on the host, then checks
 * that refreshSettings makes SettingsUtils return them.
 */
package it.smi.adex.utils.adexutils;

import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

public class SettingsUtilsHostTest {

	@BeforeClass
	public static void signOn() throws Exception {
		HostTestSupport.signOn();
	}

	@Test
	public void refreshSettingsReadsTheFirmRowOfFtpset55f() throws Exception {
		try (PreparedStatement ps = StatementFactory.newPreparedStatement("UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")
				+ " SET SETUSER = ?, PRXHOST = ? WHERE CDDITTA = ?")) {
			ps.setString(1, "IXUSER");
			ps.setString(2, "proxy.local");
			ps.setString(3, SettingsUtils.getSelectedFirm());
			// Exactly one row must match the selected firm, so the values read back can only come
			// from that row.
			assertEquals(1, ps.executeUpdate());
		}
		SettingsUtils.getInstance().refreshSettings();
		assertEquals("IXUSER", SettingsUtils.getInstance().getUserIX());
		assertEquals("proxy.local", SettingsUtils.getInstance().getProxyHost());
	}
}
