package it.smi.adex.utils.adexutils;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.installation.Installer;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

public class SettingsUtilsHostTest {

	@BeforeClass
	public static void signOn() throws Exception {
		System.setProperty("adex.host.dir", Files.createTempDirectory("adex-host").toString());
		ConnectionFactory.getInstance().login("localhost", "ADEXDEMO", "demo");
		EventManager.registerObserver(new Installer());
	}

	@Test
	public void refreshSettingsReadsTheFirmRowOfFtpset55f() throws Exception {
		try (PreparedStatement ps = StatementFactory.newPreparedStatement("UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")
				+ " SET SETUSER = ?, PRXHOST = ? WHERE CDDITTA = ?")) {
			ps.setString(1, "IXUSER");
			ps.setString(2, "proxy.local");
			ps.setString(3, SettingsUtils.getSelectedFirm());
			assertEquals(1, ps.executeUpdate());
		}
		SettingsUtils.getInstance().refreshSettings();
		assertEquals("IXUSER", SettingsUtils.getInstance().getUserIX());
		assertEquals("proxy.local", SettingsUtils.getInstance().getProxyHost());
	}
}
