/*
 * Runs the received-invoices download against a file-based exchange server, and checks the
 * connection test that comes before it. The class setup signs on once, gets the server's
 * directory, registers the company VAT number and writes the firm's exchange user, encrypted
 * password and activation date, so both tests share that host state. The download test places two
 * sample invoices in the company's received folder, runs the job twice and then reads every table
 * it fills. It ends by opening the stored attachment through the attachments dialog's content
 * provider. The connection test needs no server, only the error-code lookups.
 */
package it.smi.adex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementAttachmentsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementAttachmentsDialog;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.crypt.symmetric.aes.Aes;

public class DownloadInvoicesJobTest {

	private static Path xcDir;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("adex.xc.batch", "1"); // the list comes down in batches of one
		HostTestSupport.signOn();
		xcDir = UiTestSupport.xcServer(null).toPath();
		// The VAT number must match the folder the invoices are copied under and the one the
		// connector in the second test receives.
		HostTestSupport.exec("INSERT INTO {ABFIS00F} (PIVAFI) VALUES (?)", "09876543210");
		// The cached fiscal data is reloaded so the job sees the inserted VAT number.
		CompanyFiscalData.refresh();
		// the firm's settings row follows another firm's row, whose activation date is later
		SettingsUtils.setSelectedFirm("D01");
		// There is no WHERE clause, so every existing settings row becomes firm D01 with these
		// credentials and a start of 20240101; only after that is the later-dated blank-firm row
		// added.
		HostTestSupport.exec("UPDATE {FTPSET55F} SET CDDITTA = 'D01', SETUSERF = ?, SETPWDBF = ?, DTFTPE = ?", "xcuser", Aes.encrypt("xcpwd"), 20240101);
		HostTestSupport.exec("INSERT INTO {FTPSET55F} (CDDITTA, DTFTPE) VALUES (' ', 20990101)");
		// Settings are cached, so they are reloaded after both writes.
		SettingsUtils.getInstance().refreshSettings();
	}

	/** Two received invoices (ordinary and simplified) come down once, also when downloaded twice, into FTXCI00F (id, XML), their bodies into
	 * FTXCF00F, lines, VAT summary and the attachment into FTXCL00F, FTXCQ00F and FTXCU00F, which the attachments dialog lists and opens. */
	@Test
	public void downloadsReceivedInvoicesIntoFtxcTables() throws Exception {
		Path received = Files.createDirectories(xcDir.resolve("09876543210/received"));
		for (String name : new String[] { "IT01234567890_FPR01.xml", "IT01234567890_FSM01.xml" })
			try (InputStream in = getClass().getResourceAsStream("/fatturapa/" + name)) {
				// Files.copy without options throws if the target already exists, so the received
				// folder must not already hold these names.
				Files.copy(in, received.resolve(name));
			}
		Shell shell = new Shell(Display.getDefault());
		// The count is checked after each run, so staying at 2 after the second run shows that no
		// invoice is stored twice.
		for (int run = 0; run < 2; run++) { // the second download finds nothing new
			new DownloadInvoicesJob("Download", new GridTableViewer(shell), true, null).schedule();
			// schedule only queues the job; waiting keeps the queries from running before the job
			// ends.
			UiTestSupport.waitForJobs();
			assertEquals(2, HostTestSupport.rows("SELECT * FROM {FTXCI00F}").size());
		}
		shell.dispose();

		// Ordered by PROGID, index 0 is expected to be the ordinary invoice FPR01 with external id
		// 1.
		List<Object[]> heads = HostTestSupport.rows("SELECT TRIM(EXTID), TRIM(NOMEXML), TRIM(DOWNLOAD), BLOBXML, TRIM(DENOMCED) FROM {FTXCI00F} ORDER BY PROGID");
		assertEquals(2, heads.size());
		assertEquals("1", heads.get(0)[0]);
		assertEquals("IT01234567890_FPR01.xml", heads.get(0)[1]);
		assertEquals("S", heads.get(0)[2]);
		assertNotNull(heads.get(0)[3]);
		assertEquals("Fornitore Esempio SRL", heads.get(0)[4]);
		assertEquals("S", heads.get(1)[2]);
		List<Object[]> bodies = HostTestSupport.rows("SELECT TRIM(F.EXTID), TRIM(F.NUMEFATT), F.IMPOTOT FROM {FTXCF00F} F WHERE F.PROGID < 900 ORDER BY F.PROGID, F.PROGFATT");
		assertEquals(2, bodies.size());
		assertEquals("1", bodies.get(0)[0]);
		assertEquals("FT-123", bodies.get(0)[1]);
		assertEquals("Consulenza", HostTestSupport.rows("SELECT TRIM(DESCARTI) FROM {FTXCL00F} WHERE PROGID = 1").get(0)[0]);
		// Two VAT summary rows are expected across both invoices together.
		assertEquals(2, HostTestSupport.rows("SELECT * FROM {FTXCQ00F}").size());
		Metadata m = new Metadata();
		m.add(new ColumnMetadata("Nome", ReceivedElectronicInvoicesManagementAttachmentsDialog.NOMEALL, DataType.STRING, true, true, null, true, false, 300));
		m.add(new ColumnMetadata("Progressivo", ReceivedElectronicInvoicesManagementAttachmentsDialog.PROGRIGA, DataType.DECIMAL, false, true, null, true, true, 100));
		ReceivedElectronicInvoicesManagementAttachmentsContentProvider p = new ReceivedElectronicInvoicesManagementAttachmentsContentProvider(m, "1", "1");
		// inputChanged is called before getElements, as a viewer would do when given an input.
		p.inputChanged(null, null, new Object());
		Object[] attachments = p.getElements(null);
		assertEquals(1, attachments.length);
		// showFile writes the attachment to a file and returns it; its content must be the text
		// "contratto".
		assertEquals("contratto", Files.readString(p.showFile((SimpleRecord) attachments[0]).toPath()));
	}

	/** The connection test the job runs first: an empty exchange user gives the code whose message points at the preferences. */
	@Test
	public void missingUserGivesCredentialsMessage() throws Exception {
		// User and password are both empty, and E_010 is the code expected for that case.
		String code = new XCSuiteConnector("", "", null, "ADEXDEMO", "09876543210").testConnectionWithError("", "");
		assertEquals("E_010", code);
		assertEquals("Verificare utente e password nelle preferenze.", ReceivedElectronicInvoicesUtils.getErrorMessage(code));
		assertEquals("receivedElectronicInvoicesManagementSettingsPageID", ReceivedElectronicInvoicesUtils.getErrorPage(code));
	}
}
