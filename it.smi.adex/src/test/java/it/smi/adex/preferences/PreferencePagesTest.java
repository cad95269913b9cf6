/*
 * Opens preference pages on a test shell, fills their XWT-named fields, calls performOk, and
 * checks both its result and the selected firm's FTPSET55F row. Secrets are read as blob bytes to
 * show the plaintext is absent, and a reopened page shows what gets reloaded. Failure cases use a
 * blank value, an oversized path or a temporary CHECK constraint that makes the update fail, then
 * retry on the same page.
 */
package it.smi.adex.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.utils.adexutils.SettingsUtils;

/** Save and reload of preference pages through performOk, with the passwords stored encrypted. */
public class PreferencePagesTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own shell, disposed after
	 * it.
	 */
	private final Shell shell = new Shell(Display.getDefault());

	@BeforeClass
	public static void signOn() throws Exception {
		HostTestSupport.signOn();
	}

	@After
	public void close() {
		shell.dispose();
	}

	/**
	 * Builds the page's controls on the test shell and returns the page, so the call can wrap its
	 * constructor.
	 */
	private <T extends AdexPreferencePage> T open(T page) {
		page.createControl(shell);
		return page;
	}

	private static Text text(AdexPreferencePage page, String name) {
		return (Text) XWT.findElementByName(page.getControl(), name);
	}

	private static Object[] settings(String columns) throws Exception {
		// Reads the given columns of the selected firm's settings row; get(0) throws if that firm
		// has no row.
		return HostTestSupport.rows("SELECT " + columns + " FROM {FTPSET55F} WHERE CDDITTA = ?", SettingsUtils.getSelectedFirm()).get(0);
	}

	private static String stored(Object blob) throws Exception {
		Blob b = (Blob) blob;
		// JDBC blob positions start at 1; all the bytes are read and decoded with the platform
		// charset, which is enough to search them for the plaintext.
		return new String(b.getBytes(1, (int) b.length()));
	}

	@Test
	public void credentialsAreStoredEncryptedAndComeBackDecrypted() throws Exception {
		InvoiceCredentialServicePrefPage page = open(new InvoiceCredentialServicePrefPage());
		text(page, "user").setText("IXUSER");
		text(page, "passwd").setText("ix-secret");
		text(page, "userXC").setText("XCUSER");
		text(page, "passwdXC").setText("xc-secret");
		assertTrue(page.performOk());

		Object[] row = settings("SETUSER, SETPWDB, SETUSERF, SETPWDBF");
		assertEquals("IXUSER", row[0].toString().trim());
		assertEquals("XCUSER", row[2].toString().trim());
		// The stored password blobs must not contain the typed text, while a new page and
		// SettingsUtils both give it back in clear.
		assertFalse(stored(row[1]).contains("ix-secret"));
		assertFalse(stored(row[3]).contains("xc-secret"));

		InvoiceCredentialServicePrefPage again = open(new InvoiceCredentialServicePrefPage());
		assertEquals("ix-secret", text(again, "passwd").getText());
		assertEquals("xc-secret", text(again, "passwdXC").getText());
		assertEquals("IXUSER", SettingsUtils.getInstance().getUserIX());
		assertEquals("ix-secret", SettingsUtils.getInstance().getPasswordIX());
	}

	@Test
	public void proxySettingsRoundTripAndABlankPasswordIsStoredAsNull() throws Exception {
		ConnectionSettingsPrefPage page = open(new ConnectionSettingsPrefPage());
		text(page, "proxyHost").setText("localhost");
		text(page, "proxyPort").setText("3128");
		((Button) XWT.findElementByName(page.getControl(), "proxyLogin")).setSelection(true);
		text(page, "proxyUser").setText("proxyuser");
		text(page, "proxyPwd").setText("proxy-secret");
		page.performOk();
		assertEquals("proxy-secret", SettingsUtils.getInstance().getProxyPwd());
		assertFalse(stored(settings("PRXPWD")[0]).contains("proxy-secret"));

		ConnectionSettingsPrefPage again = open(new ConnectionSettingsPrefPage());
		assertEquals("3128", text(again, "proxyPort").getText());
		assertTrue(((Button) XWT.findElementByName(again.getControl(), "proxyLogin")).getSelection());
		assertEquals("proxy-secret", text(again, "proxyPwd").getText());
		// A single blank clears the password, and after saving PRXPWD must be SQL NULL, not
		// blanks.
		text(again, "proxyPwd").setText(" ");
		again.performOk();
		assertNull(settings("PRXPWD")[0]);
		assertEquals("localhost", SettingsUtils.getInstance().getProxyHost());
	}

	@Test
	public void aBlankSubstituteIdIsRefusedAndNotWritten() throws Exception {
		shell.open();
		shell.forceActive(); // the page's error box opens on the active shell
		// Processes pending events so the shell is active before the page can raise its error box.
		while (shell.getDisplay().readAndDispatch())
			;
		UiTestSupport.closeDialogs(shell, new ArrayList<>());
		CommunicationTransmissionSettingsPreferencePage page = open(new CommunicationTransmissionSettingsPreferencePage());
		text(page, "transmNat").setText("IT");
		text(page, "transmCode").setText("01234567890");
		((Button) XWT.findElementByName(page.getControl(), "noIXChk")).setSelection(true);
		text(page, "chargeCode").setText("1");
		text(page, "transmCodeSost").setText("RSSMRA80A01H501U");
		assertTrue(page.performOk());

		CommunicationTransmissionSettingsPreferencePage again = open(new CommunicationTransmissionSettingsPreferencePage());
		text(again, "transmCodeSost").setText(" ");
		// The blank substitute id is refused, and the value saved by the first page stays in the
		// table.
		assertFalse(again.performOk());
		assertEquals("RSSMRA80A01H501U", settings("IDFISSOS")[0].toString().trim());
	}

	@Test
	public void anEmptiedReaRowIsSavedAsZeroOnTheReverseInvoicesPage() throws Exception {
		UiTestSupport.activator();
		UiTestSupport.images();
		UiTestSupport.closeDialogs(shell, new ArrayList<>());
		ReverseInvoicesIntegrationSettingsPrefPage page = new ReverseInvoicesIntegrationSettingsPrefPage();
		// The page gets an in-memory store before its controls are created.
		page.setPreferenceStore(new PreferenceStore());
		open(page);
		text(page, "CDPECINFAT").setText("fatture@pec.example.it");
		text(page, "RSCNOTREAU").setText("");
		assertTrue(page.performOk());
		Object[] row = settings("CDPECINFAT, RSCNOTREAU");
		assertEquals("fatture@pec.example.it", row[0].toString().trim());
		// The emptied RSCNOTREAU field is written as 0.
		assertEquals(0, ((Number) row[1]).intValue());
	}

	@Test
	public void aFailedSaveOfTheSingleCertificationSettingsKeepsThePageOpen() throws Exception {
		UiTestSupport.closeDialogs(shell, new ArrayList<>());
		SingleCertificationSettingsPrefPage page = open(new SingleCertificationSettingsPrefPage());
		// While this temporary constraint exists the notice row 95 breaks it, so the update fails
		// and performOk must return false.
		HostTestSupport.exec("ALTER TABLE {FTPSET55F} ADD CONSTRAINT NOTICE_ROW_BELOW_90 CHECK (RGNOTCDESE < 90)");
		try {
			text(page, "textNoticeCode").setText("AB");
			text(page, "textNoticeRow").setText("95");
			text(page, "textParticularCases").setText("3");
			assertFalse(page.performOk());
		} finally {
			// The constraint is dropped even when an assertion fails, so later tests can still
			// save to FTPSET55F.
			HostTestSupport.exec("ALTER TABLE {FTPSET55F} DROP CONSTRAINT NOTICE_ROW_BELOW_90");
		}
		// The same values are entered again on the same page, which must still save once the
		// constraint is gone.
		text(page, "textNoticeCode").setText("AB");
		text(page, "textNoticeRow").setText("95");
		text(page, "textParticularCases").setText("3");
		assertTrue(page.performOk());
		assertEquals(95, ((Number) settings("RGNOTCDESE")[0]).intValue());
	}

	@Test
	public void aFailedSaveOfTheReceivedInvoicesSettingsKeepsThePageOpen() throws Exception {
		UiTestSupport.images();
		UiTestSupport.closeDialogs(shell, new ArrayList<>());
		ReceivedInvoicesManagementSettingsPrefPage page = open(new ReceivedInvoicesManagementSettingsPrefPage());
		// Same pattern as above: the check rejects the path 'X' only while the constraint exists.
		HostTestSupport.exec("ALTER TABLE {FTPSET55F} ADD CONSTRAINT SOURCE_PATH_NOT_X CHECK (WINPATHFEP <> 'X')");
		try {
			text(page, "windowsSourcePath").setText("X");
			assertFalse(page.performOk());
		} finally {
			HostTestSupport.exec("ALTER TABLE {FTPSET55F} DROP CONSTRAINT SOURCE_PATH_NOT_X");
		}
		text(page, "windowsSourcePath").setText("X");
		assertTrue(page.performOk());
		assertEquals("X", settings("WINPATHFEP")[0].toString().trim());
	}

	@Test
	public void aPathLongerThanTheColumnKeepsTheImmediateVatDataPageOpen() throws Exception {
		UiTestSupport.closeDialogs(shell, new ArrayList<>());
		ImmediateVatDataSettingsPrefPage page = open(new ImmediateVatDataSettingsPrefPage());
		// 'C:\' plus 300 characters makes 303, longer than the column, so the save fails; a short
		// path then saves.
		text(page, "windowsPath").setText("C:\\" + "x".repeat(300));
		assertFalse(page.performOk());
		text(page, "windowsPath").setText("C:\\sii");
		assertTrue(page.performOk());
		assertEquals("C:\\sii", settings("WINPATHS")[0].toString().trim());
	}

	/** A second realignment collects only the invoices still without a protocol number, not those the first one collected as well. */
	@Test
	public void aSecondRealignmentLeavesOutTheInvoicesOfTheFirst() throws Exception {
		UiTestSupport.images();
		HostTestSupport.exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, NOMEXML, DOWNLOAD) VALUES (3691, '36910', 'IT01234567890_R1.xml', 'S')");
		HostTestSupport.exec("INSERT INTO {FTXCF00F} (PROGID, PROGFATT, NPROFF, TIPODOCU) VALUES (3691, 1, 0, 'TD01')");
		try {
			// Both received-invoice pages are checked through their private invoiceMap method;
			// invoicesMapCX is read with a null target, so it is a static field.
			for (AdexPreferencePage page : new AdexPreferencePage[] { new ReceivedInvoicesManagementSettingsPrefPage(), new ReceivedElectronicInvoicesManagementSettingsPrefPage() }) {
				Method invoiceMap = page.getClass().getDeclaredMethod("invoiceMap");
				invoiceMap.setAccessible(true);
				Field cx = page.getClass().getDeclaredField("invoicesMapCX");
				cx.setAccessible(true);
				// Resetting NPROFF to 0 gives each page the same starting state, whatever the
				// previous page's pass left behind.
				HostTestSupport.exec("UPDATE {FTXCF00F} SET NPROFF = 0 WHERE PROGID = 3691");
				invoiceMap.invoke(page);
				assertTrue(((Map<?, ?>) cx.get(null)).containsKey("36910"));
				// With protocol number 5 the invoice must drop out of the map, so a call does not
				// keep keys collected by an earlier one.
				HostTestSupport.exec("UPDATE {FTXCF00F} SET NPROFF = 5 WHERE PROGID = 3691");
				invoiceMap.invoke(page);
				assertFalse(page.getClass().getSimpleName(), ((Map<?, ?>) cx.get(null)).containsKey("36910"));
			}
		} finally {
			// Cleanup runs even on failure, removing the seeded rows so they cannot affect other
			// tests.
			HostTestSupport.exec("DELETE FROM {FTXCF00F} WHERE PROGID = 3691");
			HostTestSupport.exec("DELETE FROM {FTXCI00F} WHERE PROGID = 3691");
		}
	}
}
