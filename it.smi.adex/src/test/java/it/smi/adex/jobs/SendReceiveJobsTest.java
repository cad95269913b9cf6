/*
 * Covers the invoice send list and its jobs against the host and the exchange stub. Before each
 * test, seed rewrites the send tables so that two invoices are extracted (PROGID 11 and 12, state
 * T) and two exist only as headers (state B). list wires a SendReceiveContentProvider to the grid
 * with the send list's columns. Jobs run synchronously and update the records they are given in
 * place; tests read them back through inState or check FTPAI55F and FTFIS00F. seed, list, setXC
 * and inState are static so that SendReceiveMoreJobsTest builds on the same data.
 */
package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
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
import it.smi.adex.contentproviders.SendReceiveContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.preferences.CustomFiltersPrefPage;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.SendReceiveView;
import it.smi.palmax.crypt.symmetric.aes.Aes;

/** Send list, extraction and its cancellation, XML creation and sending and the state check. */
public class SendReceiveJobsTest {

	private static final String VAT = "01234567890";
	/**
	 * Stub directory; the send test counts the XML files under VAT/sent.
	 */
	static File xcDir;
	private Shell shell;
	private GridTableViewer viewer;
	private SendReceiveContentProvider provider;

	@BeforeClass
	public static void setUpHost() throws Exception {
		HostTestSupport.signOn();
		// The users file holds the same user and password that seed writes through setXC, bound to
		// VAT.
		xcDir = UiTestSupport.xcServer("xcuser=secret;" + VAT + "\n");
		// Leaves exactly one firm row, with VAT as both VAT number and tax code.
		exec("DELETE FROM {ABFIS00F}");
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI) VALUES (?, ?)", VAT, VAT);
		CompanyFiscalData.refresh();
		UiTestSupport.activator();
	}

	@Before
	public void setUp() throws Exception {
		seed();
		shell = new Shell(Display.getDefault());
		viewer = new GridTableViewer(new Grid(shell, SWT.MULTI));
		provider = list(viewer);
	}

	/** Two extracted invoices (state T, PROGID 11 and 12) and two not extracted (state B). */
	static void seed() throws Exception {
		// Empties every table seed writes, so rows from an earlier test never show up in the list.
		for (String t : new String[] { "FTPAFE55F", "FTPAF55F", "FTPAI55F", "FTPAL55F", "FTPAX55F", "FTFIS00F" })
			exec("DELETE FROM {" + t + "}");
		// Restores the correct password, which the wrong-password tests change.
		setXC("xcuser", "secret");
		for (int i = 1; i <= 2; i++) {
			// Headers of invoices 1 and 2, for customers C1 and C2.
			exec("INSERT INTO {FTPAFE55F} (CDDTFM, TDOCFM, NRDFFM, CDCFFM, DTFTFM, NRFTFM, GIVAFM, FLCGFM) VALUES ('01', 'FT', ?, ?, 20240105, ?, 'V1', '1')", i, "C" + i, i);
			// PROGID 10 + i gives 11 and 12, numbered V1/1 and V1/2; the preview test looks for
			// these numbers.
			exec("INSERT INTO {FTPAF55F} (PROGID, PROGFATT, CDDTFM, DTFTFM, NRFTFM, GIVAFM, CDCFFM, VENDACQU, TIPODOCU, DATAFATT, NUMEFATT, IMPOTOT) "
					+ "VALUES (?, 1, '01', 20240105, ?, 'V1', ?, 'V', 'TD01', '20240105', ?, 122)", 10 + i, i, "C" + i, "V1/" + i);
			// State T, with the firm's VAT as transmitter and supplier and customer 09876543210 as
			// transferee.
			exec("INSERT INTO {FTPAI55F} (PROGID, CDDITTA, STATOTRAS, PAOPRIV, IDPAETRA, IDCODTRA, IDPAECED, IDCODCED, DENOMCED, REGIFISC, INDICED, CAPCED, COMUCED, "
					+ "IDPAECES, IDCODCES, DENOMCES, INDICES, CAPCES, COMUCES, CODIDEST) VALUES (?, '01', 'T', 'A', 'IT', ?, 'IT', ?, 'Ditta Srl', 'RF01', 'Via Roma 1', "
					+ "'20100', 'Milano', 'IT', '09876543210', ?, 'Via Po 2', '10100', 'Torino', 'UFABCD')", 10 + i, VAT, VAT, "Cliente " + i);
			// One line each: 100 at rate 22.
			exec("INSERT INTO {FTPAL55F} (PROGID, PROGFATT, LINEA, DESCARTI, PREZZOUNI, PREZZOTOT, ALIQUOIVA) VALUES (?, 1, 1, 'Consulenza', 100, 100, 22)", 10 + i);
		}
		// Customers C3 and C4 are registered in CGANA00F before their invoices are written.
		exec("DELETE FROM {CGANA00F} WHERE CONTCA IN ('C3', 'C4')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA) VALUES ('C3', 'IT'), ('C4', 'IT')");
		// Invoices 3 and 4 exist only as headers dated 20240106, so they list as B; the extraction
		// test expects that date in FTFIS00F.
		exec("INSERT INTO {FTPAFE55F} (CDDTFM, TDOCFM, NRDFFM, CDCFFM, DTFTFM, NRFTFM, GIVAFM) VALUES ('01', 'FT', 3, 'C3', 20240106, 3, 'V1')");
		exec("INSERT INTO {FTPAFE55F} (CDDTFM, TDOCFM, NRDFFM, CDCFFM, DTFTFM, NRFTFM, GIVAFM) VALUES ('01', 'FT', 4, 'C4', 20240106, 4, 'V1')");
		// Logs out so the next job signs on with the settings just written.
		WSCSelector.logout();
	}

	/** The send list's columns and content provider on the viewer, as SendReceiveView joins them. */
	static SendReceiveContentProvider list(GridTableViewer viewer) {
		Metadata m = new Metadata();
		m.add(new ColumnMetadata("Data fattura", "DTFTFM", DataType.DATE, false, true, null, true, false, 120));
		m.add(new ColumnMetadata("Numero fattura", "NRFTFM", DataType.DECIMAL, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("Cliente", "CDCFFM", DataType.STRING, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("Stato", "STATO", DataType.STRING, false, true, null, false, true, 100));
		m.add(new ColumnMetadata("Ufficio", "IPA", DataType.STRING, false, true, null, false, false, 80));
		m.add(new ColumnMetadata("Privato", "PRIVATO", DataType.BOOL, false, true, null, false, false, 50));
		m.add(new ColumnMetadata("Registro IVA", "GIVAFM", DataType.STRING, false, true, null, true, false, 70));
		m.add(new ColumnMetadata("Codice ditta", "CDDTFM", DataType.STRING, false, true, null, false, true, 100));
		m.add(new ColumnMetadata("Id transazione", "PROGID", DataType.DECIMAL, false, true, null, false, false, 100));
		m.add(new ColumnMetadata("Errori", "ERRORI", DataType.BOOL, false, true, null, false, true, 10));
		m.add(new ColumnMetadata("ID Esterno", "EXTID", DataType.STRING, false, true, null, false, true, 160));
		m.add(new ColumnMetadata("Nome File", "NOMEXML", DataType.STRING, false, true, null, false, false, 200));
		m.add(new ColumnMetadata("Servizio", "SERVTRA", DataType.STRING, false, true, null, false, true, 0));
		m.add(new ColumnMetadata("Numero inviato", "NUMEFATT", DataType.STRING, false, true, null, false, true, 0));
		m.add(new ColumnMetadata("Acquisto/Vendita", "VENDACQU", DataType.STRING, false, true, null, false, true, 0));
		m.add(new ColumnMetadata("Privato con IPA", "PRFORDEST", DataType.BOOL, false, true, Boolean.FALSE, false, true, 0));
		m.add(new ColumnMetadata("Nuovo codice ufficio", "IPA_NEW", DataType.STRING, false, true, null, false, true, 0));
		m.add(new ColumnMetadata("Nuovo privato", "PRIVATO_NEW", DataType.BOOL, false, true, null, false, true, 0));
		m.add(new ColumnMetadata("Nuovo cliente", "CLIENTE_NEW", DataType.STRING, false, true, null, false, true, 0));
		// The last argument is false here; SendReceiveMoreJobsTest passes true for the
		// self-billing list.
		SendReceiveContentProvider provider = new SendReceiveContentProvider(m, new HashSet<>(), CustomFiltersPrefPage.AnalysisTime.ATTUALI, false);
		UiTestSupport.show(viewer, m, provider);
		return provider;
	}

	@After
	public void tearDown() {
		inState("");
		shell.dispose();
	}

	static void setXC(String user, String password) throws Exception {
		// Sets both services, the check flags and the credentials on the selected firm's row;
		// refreshSettings makes SettingsUtils read them.
		exec("UPDATE {FTPSET55F} SET SERVTRAPR = 'DISCOVERY-XChange', SERVTRAPA = 'DISCOVERY-XChange', NOIXCHK = '0', NOIXCHKR = '0', SETUSERF = ?, SETPWDBF = ? WHERE CDDITTA = ?",
				user, Aes.encrypt(password), SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
	}

	private List<SimpleRecord> inState(String state) {
		return inState(provider, state);
	}

	static List<SimpleRecord> inState(SendReceiveContentProvider provider, String state) {
		return UiTestSupport.inState(provider, state);
	}

	@Test
	public void sendListShowsExtractedAndNotExtractedInvoices() {
		assertEquals(2, inState("T").size());
		assertEquals(2, inState("B").size());
		// The extracted rows come with the lowest PROGID first.
		assertEquals(new BigDecimal(11), inState("T").get(0).get("PROGID"));
	}

	@Test
	public void extractThenDeleteWritesTheFiscalRegister() throws Exception {
		List<SimpleRecord> b = inState("B");
		// "I" extracts; the job sets STATO on the same records in place.
		new ExtractJob("Estrazione fatture...", viewer, new HashSet<>(b), "I", null).run(new NullProgressMonitor());
		assertEquals("T", b.get(0).get("STATO"));
		assertEquals("T", b.get(1).get("STATO"));
		// Two FTFIS00F rows, state T and not editable, for the two invoices dated 20240106.
		assertEquals(2, rows("SELECT * FROM {FTFIS00F} WHERE STATFE = 'T' AND EDITFE = 'N' AND CDDTFE = '01' AND DTFTFE = '20240106'").size());
		// "D" on the same records takes them back to B and makes their tax rows editable again.
		new ExtractJob("Cancellazione fatture estratte...", viewer, new HashSet<>(b), "D", null).run(new NullProgressMonitor());
		assertEquals("B", b.get(0).get("STATO"));
		assertEquals(2, rows("SELECT * FROM {FTFIS00F} WHERE STATFE = 'B' AND EDITFE = 'S'").size());
	}

	@Test
	public void sendAndCheckStatusThroughTheExchangeService() throws Exception {
		// The false flag makes this a real send; the preview test passes true.
		new SendJob("Estrazione xml e invio fatture...", viewer, new HashSet<>(inState("T")), false).run(new NullProgressMonitor());
		assertTrue(SendJob.getErrors().toString(), SendJob.getErrors().isEmpty());
		// After sending, each row is in state A with an external id and an XML file name.
		List<Object[]> sent = rows("SELECT STATOTRAS, EXTID, NOMEXML FROM {FTPAI55F} ORDER BY PROGID");
		for (Object[] r : sent) {
			assertEquals("A", r[0].toString().trim());
			assertFalse(r[1].toString().trim().isEmpty());
			assertTrue(r[2].toString().trim().endsWith(".xml"));
		}
		List<SimpleRecord> pending = inState("A");
		assertEquals(2, pending.size());
		new StatusCheckJob("Controllo stato fatture...", viewer, pending).run(new NullProgressMonitor());
		assertTrue(StatusCheckJob.getErrors().toString(), StatusCheckJob.getErrors().isEmpty());
		assertEquals(2, rows("SELECT * FROM {FTPAI55F} WHERE STATOTRAS = 'V'").size());
		assertEquals(2, new File(xcDir, VAT + "/sent").list((d, n) -> n.endsWith(".xml")).length);
	}

	@Test
	public void wrongPasswordLeavesTheInvoicesToSendWithAMessage() throws Exception {
		// A password the stub does not accept; seed restores the right one before the next test.
		setXC("xcuser", "wrong");
		new SendJob("Estrazione xml e invio fatture...", viewer, new HashSet<>(inState("T")), false).run(new NullProgressMonitor());
		// One error per invoice, and neither invoice leaves T.
		assertEquals(2, SendJob.getErrors().size());
		assertEquals(2, rows("SELECT * FROM {FTPAI55F} WHERE STATOTRAS = 'T'").size());
	}

	/** With the host program FTPA missing, the extraction ends normally, the invoices stay to extract and their message names the program. */
	@Test
	public void extractionWithoutTheHostProgramKeepsTheInvoicesAndSaysWhy() throws Exception {
		// Saves the program's library so that finally puts the row back exactly.
		Object lib = rows("SELECT LIB FROM QSYS.OBJECTS WHERE NAME = 'FTPA' AND TYPE = 'PGM'").get(0)[0];
		exec("DELETE FROM QSYS.OBJECTS WHERE NAME = 'FTPA' AND TYPE = 'PGM'");
		try {
			List<SimpleRecord> b = inState("B");
			IStatus status = new ExtractJob("Estrazione fatture...", viewer, new HashSet<>(b), "I", null).run(new NullProgressMonitor());
			// The run still ends OK; the failure shows only in each invoice's message.
			assertTrue(status.toString(), status.isOK());
			for (SimpleRecord r : b) {
				assertEquals("B", r.get("STATO"));
				// Messages are keyed by SendReceiveView.getKeyElement of the record.
				String message = ExtractJob.getMessages().get(SendReceiveView.getKeyElement(r));
				assertTrue(message, message.contains("FTPA"));
			}
		} finally {
			exec("INSERT INTO QSYS.OBJECTS (LIB, NAME, TYPE) VALUES (?, 'FTPA', 'PGM')", lib);
		}
	}
}
