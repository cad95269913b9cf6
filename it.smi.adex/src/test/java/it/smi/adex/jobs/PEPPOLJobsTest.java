/*
 * Covers the PEPPOL despatch-advice jobs: extraction and its undo, sending, the state check from
 * notification files, and the stop on missing credentials. The class setup signs on and points the
 * job store at a temporary directory. Before each test, four advices are seeded with their
 * recipients (1 and 2 ready to send, 3 and 4 to extract). A multi-selection grid is filled through
 * the content provider with the view's columns. Jobs run on the test thread, the records read back
 * through the provider show their state changes, and each shell is disposed after its test.
 */
package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.PEPPOLSendReceiveContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.PEPPOLSendReceiveView;
import it.smi.palmax.crypt.symmetric.aes.Aes;
import it.smi.palmax.event.EventManager;

/** PEPPOL despatch advice: extraction and its cancellation, XML creation and sending, state check and connection test. */
public class PEPPOLJobsTest {

	private static File store;
	private Shell shell;
	private GridTableViewer viewer;
	private PEPPOLSendReceiveContentProvider provider;

	@BeforeClass
	public static void setUpHost() throws Exception {
		HostTestSupport.signOn();
		store = Files.createTempDirectory("ix-store").toFile();
		// The property is set before the activator starts; the status test later writes
		// notification files below this directory.
		System.setProperty("ix.store.dir", store.getPath());
		UiTestSupport.activator();
	}

	@Before
	public void setUp() throws Exception {
		// The four tables are emptied so that the seeded PROGIDs 1 to 4 are the only advices.
		for (String t : new String[] { "FTPEI55F", "FTPEP55F", "FTPEE55F", "FTPEFN55F" })
			exec("DELETE FROM {" + t + "}");
		setService("peppoluser", "secret");
		for (int i = 1; i <= 4; i++) {
			exec("INSERT INTO {FTPEI55F} (PROGID, CDDTFM, TDOCFM, NRDFFM, DTBOFM, NRBOFM, CDBOFM, CDCFFM, DSCOCP, IPA, STATOTEI) "
					+ "VALUES (?, '01', 'B', ?, 20240110, ?, 'B01', ?, ?, 'UFF001', ?)", i, i, i, "C" + i, "Ente " + i, i <= 2 ? "T" : "B");
			// Each advice gets one recipient row carrying the same office code UFF001 as its IPA.
			exec("INSERT INTO {FTPEP55F} (PROGID, PRORIGEP, SPEDESEP, IDSPDEEP) VALUES (?, 1, 'S', '0201:UFF001')", i);
		}
		shell = new Shell(Display.getDefault());
		// SWT.MULTI lets the grid hold several selected rows.
		viewer = new GridTableViewer(new Grid(shell, SWT.MULTI));
		Metadata m = new Metadata();
		m.add(new ColumnMetadata("Selezione", "FLSEL", DataType.BOOL, true, false, Boolean.FALSE, false, false, 80));
		m.add(new ColumnMetadata("Data DDT", "DTBOFM", DataType.DATE, false, true, null, true, false, 120));
		m.add(new ColumnMetadata("Numero DDT", "NRBOFM", DataType.DECIMAL, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("DDT contabilizzato", "FLCG", DataType.BOOL, true, true, null, false, false, 130));
		m.add(new ColumnMetadata("Cliente", "CDCFFM", DataType.STRING, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("Descrizione cliente", "DSCOCP", DataType.STRING, false, true, null, false, false, 250));
		m.add(new ColumnMetadata("Destinatario", "CSPEFM", DataType.STRING, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("Stato transazione", "STATO", DataType.STRING, false, true, null, false, true, 100));
		m.add(new ColumnMetadata("Codice Ufficio", "IPA", DataType.STRING, false, true, null, false, false, 90));
		m.add(new ColumnMetadata("Bollettario", "CDBOFM", DataType.STRING, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("Descrizione bollettario", "DESC_CDBO", DataType.STRING, false, true, null, false, false, 160));
		m.add(new ColumnMetadata("Codice ditta", "CDDTFM", DataType.STRING, false, true, null, false, true, 100));
		m.add(new ColumnMetadata("Id transazione", "PROGID", DataType.DECIMAL, false, true, null, false, false, 100));
		m.add(new ColumnMetadata("Errori", "ERRORI", DataType.BOOL, false, true, null, false, true, 10));
		m.add(new ColumnMetadata("Tipo documento", "TDOCFM", DataType.STRING, false, true, null, false, false, 110));
		m.add(new ColumnMetadata("Numero documento", "NRDFFM", DataType.DECIMAL, false, true, null, true, false, 130));
		provider = new PEPPOLSendReceiveContentProvider(m, new HashSet<>(), true, null);
		// show attaches the metadata and provider to the viewer, so the provider's rows are
		// loaded.
		UiTestSupport.show(viewer, m, provider);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	private static void setService(String user, String password) throws Exception {
		// Only the selected firm's row changes; the password is stored AES-encrypted, and settings
		// are reloaded because they are cached.
		exec("UPDATE {FTPSET55F} SET SERVTRAPEP = '', NOIXCHKP = '0', SETUSERP = ?, SETPWDBP = ? WHERE CDDITTA = ?", user, Aes.encrypt(password),
				SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
	}

	/**
	 * Returns the provider's records whose state matches the given one.
	 */
	private List<SimpleRecord> inState(String state) {
		return UiTestSupport.inState(provider, state);
	}

	@Test
	public void extractThenDeleteTheDespatchAdvices() {
		List<SimpleRecord> b = inState("B");
		assertEquals(2, b.size());
		// Operation "I" extracts and "D" undoes it; both run synchronously on the same records, so
		// their STATO is read back from those objects.
		new PEPPOLExtractJob("Estrazione DDT...", viewer, new HashSet<>(b), "I").run(new NullProgressMonitor());
		// The error list is static and is printed as the failure message.
		assertTrue(PEPPOLExtractJob.getErrors().toString(), PEPPOLExtractJob.getErrors().isEmpty());
		assertEquals("T", b.get(0).get("STATO"));
		assertEquals("T", b.get(1).get("STATO"));
		new PEPPOLExtractJob("Cancellazione DDT estratti...", viewer, new HashSet<>(b), "D").run(new NullProgressMonitor());
		assertEquals("B", b.get(0).get("STATO"));
		assertEquals("B", b.get(1).get("STATO"));
	}

	@Test
	public void sendThenCheckStateDeliveredAndRejected() throws Exception {
		List<SimpleRecord> t = inState("T");
		new PEPPOLSendJob("Estrazione xml e invio alla pubblica amministrazione", viewer, new HashSet<>(t), false).run(new NullProgressMonitor());
		assertTrue(PEPPOLSendJob.getErrors().toString(), PEPPOLSendJob.getErrors().isEmpty());
		// After sending, both advices are in state A and carry the XML name their notification
		// must quote.
		List<Object[]> sent = rows("SELECT NOMEXML FROM {FTPEI55F} WHERE STATOTEI = 'A' ORDER BY PROGID");
		assertEquals(2, sent.size());
		File notes = new File(store, "peppol/notifications");
		notes.mkdirs();
		// Notification files refer to advices by XML file name: PEP_ID is expected to move advice
		// 1 to V, and HUB_SE with its addInfo to move advice 2 to R.
		Files.writeString(new File(notes, "1.properties").toPath(), "fileName=" + sent.get(0)[0].toString().trim() + "\nstatus=PEP_ID\ndateTime=2024-01-11\n");
		Files.writeString(new File(notes, "2.properties").toPath(), "fileName=" + sent.get(1)[0].toString().trim() + "\nstatus=HUB_SE\naddInfo=Destinatario errato\n");
		new PEPPOLStatusCheckJob("Controllo stato DDT...", viewer, inState("A")).run(new NullProgressMonitor());
		assertEquals(1, rows("SELECT * FROM {FTPEI55F} WHERE PROGID = 1 AND STATOTEI = 'V'").size());
		assertEquals(1, rows("SELECT * FROM {FTPEI55F} WHERE PROGID = 2 AND STATOTEI = 'R'").size());
		// The stored rejection text is the status and the addInfo joined by a space.
		assertEquals("HUB_SE Destinatario errato", rows("SELECT TESTO FROM {FTPEE55F} WHERE TIPO = 'D' AND PROGID = 2").get(0)[0].toString().trim());
	}

	@Test
	public void missingCredentialsStopTheStateCheck() throws Exception {
		new PEPPOLSendJob("Estrazione xml e invio alla pubblica amministrazione", viewer, new HashSet<>(inState("T")), false).run(new NullProgressMonitor());
		// An empty password leaves the credentials incomplete.
		setService("peppoluser", "");
		PEPPOLSendReceiveView view = new PEPPOLSendReceiveView();
		// The view is given this test's viewer and registered as an observer, so the event the job
		// posts reaches it.
		UiTestSupport.set(view, PEPPOLSendReceiveView.class, "viewer", viewer);
		EventManager.registerObserver(view);
		List<String> messages = new ArrayList<>();
		UiTestSupport.closeDialogs(shell, messages);
		// The job returns CANCEL_STATUS instead of checking any state.
		assertEquals(Status.CANCEL_STATUS, new PEPPOLStatusCheckJob("Controllo stato DDT...", viewer, inState("A")).run(new NullProgressMonitor()));
		assertEquals(2, inState("A").size()); // after the posted login event has reached the view
		// Neither the provider nor the table changes: both advices stay in state A.
		assertEquals(2, rows("SELECT * FROM {FTPEI55F} WHERE STATOTEI = 'A'").size());
		// Exactly one dialog is shown, and it carries this text.
		assertEquals(List.of("Credenziali del servizio di trasmissione DDT mancanti"), messages);
	}
}
