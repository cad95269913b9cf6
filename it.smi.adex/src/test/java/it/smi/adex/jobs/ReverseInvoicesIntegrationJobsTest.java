/*
 * Drives the reverse-charge integration jobs end to end against the test host and a local
 * exchange-service stub. Each test reseeds two purchase registrations through seedErp and builds
 * the view's grid on a fresh shell. It then moves rows through the states the list reads from
 * STATO: B (to extract), T (extracted), A, V, Z, G and M. Jobs run synchronously with a
 * NullProgressMonitor, and each outcome is checked both in the grid, through inState, and directly
 * in the host tables. The class setup has to run first: it starts the stub, points the adex.xc.url
 * property at it and installs an Activator with an in-memory preference store.
 */
package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.app.Activator;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.reverseinvoicesintegration.ReverseInvoicesIntegrationView;
import it.smi.adex.views.reverseinvoicesintegration.ReverseInvoicesIntegrationViewsTest;
import it.smi.palmax.crypt.symmetric.aes.Aes;
import stubs.xc.XCServer;

/** Reverse-charge integration: extraction and deletion, numbering, sending, state check, manual zip and confirmation. */
public class ReverseInvoicesIntegrationJobsTest {

	/**
	 * Company VAT number used for the firm row, the transmitter code, the stub's users file and
	 * the expected transferee code, so these values line up.
	 */
	private static final String VAT = "01234567890";
	/**
	 * Stub working directory; the sending test counts the XML files the stub leaves under
	 * VAT/sent.
	 */
	private static File xcDir;
	private Shell shell;
	private GridTableViewer viewer;

	@BeforeClass
	public static void setUpHost() throws Exception {
		HostTestSupport.signOn();
		ReverseInvoicesIntegrationViewsTest.images();
		xcDir = Files.createTempDirectory("xc").toFile();
		// Gives the stub the same user and password that setUp stores in FTPSET55F, bound to VAT.
		Files.writeString(new File(xcDir, "users.properties").toPath(), "xcuser=secret;" + VAT + "\n");
		System.setProperty("xc.stub.dir", xcDir.getPath());
		// Port 0 lets the stub take a free port; the real address is read back from
		// XCServer.start() on the next line.
		System.setProperty("xc.stub.port", "0");
		System.setProperty("adex.xc.url", XCServer.start().getURL());
		// Replaces Activator's static plugin field by reflection with an anonymous subclass whose
		// getPreferenceStore returns one in-memory PreferenceStore; it stays installed for the
		// rest of the JVM.
		Field plugin = Activator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		plugin.set(null, new Activator() {
			private final IPreferenceStore store = new PreferenceStore();

			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});
	}

	/** Leaves the host as other areas expect it: no rows of this area. */
	@AfterClass
	public static void cleanErp() throws Exception {
		// Empties every table this area writes; seedErp calls this first, so each test starts from
		// only the rows seedErp adds.
		for (String t : new String[] { "CGMOV00F", "CGMPI00F", "CGMOV01F", "CGANA01F", "CGIGA00F", "CGIGC00F", "CGIGG00F", "CGIGN00F", "CGFIS00F",
				"FTPAG55F", "FTPAI55F", "FTPAF55F", "FTPAL55F", "FTPAQ55F", "FTPAX55F", "ABFIS00F" })
			exec("DELETE FROM {" + t + "}");
		// These tables also hold other areas' rows, so only the table types, account prefix and
		// VAT mapping that seedErp inserts are removed.
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB IN ('01GI', '01CA', '01CI', '01IO')");
		exec("DELETE FROM {CGANA00F} WHERE CONTCA LIKE 'F00%'");
		exec("DELETE FROM {CGPCO00F} WHERE CONTCP LIKE 'F00%'");
		exec("DELETE FROM {FTPAN55F} WHERE TABGACI = 'N6'");
	}

	/** The ERP side: two purchase registrations of register V1, one from an Italian supplier, one from a German one. */
	public static void seedErp() throws Exception {
		cleanErp();
		// Writes the transmitter data on the FTPSET55F rows; the extracted TD17 document later
		// carries this VAT as IDCODCES.
		exec("UPDATE {FTPSET55F} SET DTATINFAT = 20240101, CLMFLTINF = 'DD', RFINFAT = 'RF01', IDPAETRA = 'IT', IDCODTRA = ?, PROGIPART = 0", VAT);
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI, DENOFI, INDLFI, COMLFI) VALUES (?, ?, 'Mia Ditta Spa', 'Via Po 2', 'Torino')", VAT, VAT);
		// Runs after the ABFIS00F insert, so the firm data reflects the row just written.
		CompanyFiscalData.refresh();
		// Table data is fixed width: String.format pads each code to 8 characters and each
		// description to 20 or 48 before the trailing field.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V1', ?), ('01CA', 'FAR', ?), ('01CI', 'R22', ?), ('01CI', 'N6', ?), ('01IO', 'DE', ?), ('01IO', 'IT', ?)",
				String.format("%-8s%-48sA", "V1", "Acquisti reverse"), String.format("%-8s%-20s", "FAR", "Fattura acquisto"),
				String.format("%-8s%-20s2200", "R22", "Iva 22%"), String.format("%-8s%-20s0000", "N6", "Inversione contabile"), String.format("%149sC", ""), String.format("%149sC", ""));
		// Maps VAT code N6 to nature N6.3, which the first test expects on the zero-rate line.
		exec("INSERT INTO {FTPAN55F} (TABGACI, TABPACI) VALUES ('N6', 'N6.3')");
		// Links VAT code R22 to document type TD17; the German supplier's document is asserted as
		// TD17 and the Italian one as TD16.
		exec("INSERT INTO {CGIGC00F} (CDGACI, TIPODOCU, FLINCL) VALUES ('R22', 'TD17', 'S')");
		exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP, CLFOCP) VALUES ('F001', 'Fornitore Uno Srl', 'F'), ('F002', 'Lieferant GmbH', 'F')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, PIVACA, CDFICA, INDICA, CAPOCA, LOCACA, PROVCA) VALUES "
				+ "('F001', 'IT', '01111111111', '01111111111', 'Via Roma 1', '20100', 'Milano', 'MI'), ('F002', 'DE', 'DE123456789', '', 'Hauptstrasse 5', '10115', 'Berlin', '')");
		// Registration 1 has one R22 line, 100 taxable plus 22 tax, so its document total is 122;
		// registration 2 has R22 200 + 44 and N6 50 + 0, so its total is 294.
		movement(1, "F001", "A1", 20240110, new Object[] { "R22", 100, 22 });
		movement(2, "F002", "B7", 20240112, new Object[] { "R22", 200, 44 }, new Object[] { "N6", 50, 0 });
	}

	/**
	 * Writes one registration of register V1 for 2024. Row 1 is the supplier row, with an empty
	 * VAT code and zero amounts. Each element of lines then becomes one row on account C6010,
	 * numbered from 2, and holds {VAT code, taxable amount, tax amount}, bound to CDIVCM, IMPOCM
	 * and IMPSCM.
	 */
	private static void movement(int nonp, String supplier, String ndoc, int dtdo, Object[]... lines) throws Exception {
		String sql = "INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, DTOPCM, DTRGCM, DTDOCM, NDOCCM, CONTCM, CAUSCM, CDIVCM, IMPOCM, IMPSCM) "
				+ "VALUES ('2024', 'V1', ?, ?, 20240120, 20240120, ?, ?, ?, 'FAR', ?, ?, ?)";
		exec(sql, nonp, 1, dtdo, ndoc, supplier, "", 0, 0);
		for (int i = 0; i < lines.length; i++)
			exec(sql, nonp, i + 2, dtdo, ndoc, "C6010", lines[i][0], lines[i][1], lines[i][2]);
	}

	/** The rows the list shows in the given state. */
	public static List<SimpleRecord> inState(GridTableViewer viewer, String state) {
		// Drains pending display events first, so work a job posted to the UI thread has run
		// before the list is read; setInput then makes the content provider load again.
		while (Display.getDefault().readAndDispatch())
			;
		viewer.setInput(new Object());
		List<SimpleRecord> l = new ArrayList<>();
		for (Object o : ((org.eclipse.jface.viewers.IStructuredContentProvider) viewer.getContentProvider()).getElements(null))
			if (state.equals(((SimpleRecord) o).get(ReverseInvoicesIntegrationView.STATO)))
				l.add((SimpleRecord) o);
		return l;
	}

	/** Extracts every registration the list offers, as the Extract action does. */
	public static List<SimpleRecord> extract(GridTableViewer viewer) {
		// The true flag on the set of B rows is the extraction run; the same job with false
		// deletes the rows it is given.
		new ReverseInvoicesIntegrationExtractJob("Estrazione fatture...", viewer, new HashSet<>(inState(viewer, "B")), true,
				ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS).run(new NullProgressMonitor());
		return inState(viewer, "T");
	}

	@Before
	public void setUp() throws Exception {
		seedErp();
		// Service name, user and AES-encrypted password that match the stub's users file;
		// refreshSettings runs afterwards so SettingsUtils reads them.
		exec("UPDATE {FTPSET55F} SET SERVTRAPR = 'DISCOVERY-XChange', NOIXCHKR = '0', SETUSERF = ?, SETPWDBF = ?", "xcuser", Aes.encrypt("secret"));
		SettingsUtils.getInstance().refreshSettings();
		// Logs out after the settings are refreshed, so the next job signs on with them.
		WSCSelector.logout();
		shell = new Shell(Display.getDefault());
		// The grid hangs on the new shell, which tearDown disposes after each test.
		viewer = ReverseInvoicesIntegrationViewsTest.grid(new ReverseInvoicesIntegrationView(), shell);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Host fields come back padded, so they are trimmed before being compared with plain literals.
	 */
	private static String text(Object o) {
		return o.toString().trim();
	}

	@Test
	public void extractionWritesTheIntegrationDocumentsAndDeletionTakesThemBack() throws Exception {
		// Both seeded registrations start in state B.
		assertEquals(2, inState(viewer, "B").size());
		List<SimpleRecord> t = extract(viewer);
		assertEquals(ReverseInvoicesIntegrationExtractJob.getMessages().toString(), 2, t.size());
		// Ordered by PROGID, so the Italian registration, extracted first, comes first.
		List<Object[]> docs = rows("SELECT F.TIPODOCU, F.IMPOTOT, F.VENDACQU, I.STATOTRAS, I.PAOPRIV, I.DENOMCED, I.IDCODCES FROM {FTPAF55F} F JOIN {FTPAI55F} I ON I.PROGID = F.PROGID ORDER BY F.PROGID");
		assertEquals("TD16", text(docs.get(0)[0]));
		// compareTo rather than equals, because BigDecimal.equals also compares scale; 100 + 22 =
		// 122.
		assertEquals(0, new BigDecimal(122).compareTo((BigDecimal) docs.get(0)[1]));
		// Joins the fields into one string so that one assertion shows them all: type TD17, total
		// 200 + 44 + 50 + 0 = 294, VENDACQU I, state T, PAOPRIV R, the German supplier as DENOMCED
		// and the firm's VAT as IDCODCES.
		assertEquals("TD17 294 I T R Lieferant GmbH " + VAT, text(docs.get(1)[0]) + " " + ((BigDecimal) docs.get(1)[1]).intValue() + " " + text(docs.get(1)[2]) + " "
				+ text(docs.get(1)[3]) + " " + text(docs.get(1)[4]) + " " + text(docs.get(1)[5]) + " " + text(docs.get(1)[6]));
		assertEquals("N6.3", text(rows("SELECT NATURARIG FROM {FTPAL55F} WHERE ALIQUOIVA = 0").get(0)[0]));
		// A clean extraction leaves no message lines.
		assertEquals(0, rows("SELECT * FROM {FTPAX55F}").size());
		// Each extracted registration has its CGFIS00F row marked.
		assertEquals(2, rows("SELECT * FROM {CGFIS00F} WHERE EDITEX = 'N' AND STATEX = 'T'").size());

		// Deletion with the false flag, given only the first extracted row.
		new ReverseInvoicesIntegrationExtractJob("Cancellazione fatture estratte...", viewer, new HashSet<>(t.subList(0, 1)), false,
				ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS).run(new NullProgressMonitor());
		assertEquals(1, inState(viewer, "B").size());
		assertEquals(1, rows("SELECT * FROM {FTPAI55F}").size());
		// The deleted registration's tax link goes back to S/B; the other keeps N/T.
		assertEquals(1, rows("SELECT * FROM {CGFIS00F} WHERE EDITEX = 'S' AND STATEX = 'B'").size());
	}

	/** A document the list still shows as V but which has meanwhile been sent (EXTID set) is not deleted, and its CGFIS00F row stays extracted. */
	@Test
	public void deletionOfADocumentSentMeanwhileLeavesItAndItsTaxLinkAsTheyAre() throws Exception {
		// Extracts, then puts the first document in state V.
		BigDecimal progid = (BigDecimal) extract(viewer).get(0).get(ReverseInvoicesIntegrationView.PROGID);
		exec("UPDATE {FTPAI55F} SET STATOTRAS = 'V' WHERE PROGID = ?", progid);
		// The list snapshot is taken while EXTID is still empty, so the rows handed to the
		// deletion job still look deletable.
		List<SimpleRecord> v = inState(viewer, "V");
		exec("UPDATE {FTPAI55F} SET EXTID = '77' WHERE PROGID = ?", progid);
		new ReverseInvoicesIntegrationExtractJob("Cancellazione fatture estratte...", viewer, new HashSet<>(v), false,
				ReverseInvoicesIntegrationView.TypeMoviments.ACCOUNTINGMOVIMENTS).run(new NullProgressMonitor());
		// Both documents and both tax links stay as they were.
		assertEquals(2, rows("SELECT * FROM {FTPAI55F}").size());
		assertEquals(2, rows("SELECT * FROM {CGFIS00F} WHERE EDITEX = 'N' AND STATEX = 'T'").size());
	}

	@Test
	public void sendingNumbersTheDocumentsAndTheExchangeTakesThemToDelivered() throws Exception {
		List<SimpleRecord> t = extract(viewer);
		// Numerators: TD16 with prefix A at 41 and an empty POSPRE, TD17 with prefix B at 9 and
		// POSPRE S. Sending takes the next value, giving A42 (prefix before) and 10B (prefix
		// after, with S), and stores 42 and 10 back.
		exec("INSERT INTO {CGIGN00F} (ANNO, TIPODOCU, PREF, NRPAR, POSPRE) VALUES (2024, 'TD16', 'A', '41', ''), (2024, 'TD17', 'B', '9', 'S')");
		new ReverseInvoicesIntegrationSendJob("Estrazione xml e invio al cessionario", viewer, new HashSet<>(t), false, ReverseInvoicesIntegrationView.PRIVATO,
				ReverseInvoicesIntegrationView.STATO, ReverseInvoicesIntegrationView.PROGID, ReverseInvoicesIntegrationView.TIPODOC, ReverseInvoicesIntegrationView.DATAFATT)
						.run(new NullProgressMonitor());
		assertTrue(ReverseInvoicesIntegrationSendJob.getErrors().toString(), ReverseInvoicesIntegrationSendJob.getErrors().isEmpty());
		List<Object[]> sent = rows("SELECT F.NUMEFATT, I.STATOTRAS, I.EXTID FROM {FTPAF55F} F JOIN {FTPAI55F} I ON I.PROGID = F.PROGID ORDER BY F.PROGID");
		assertEquals("A42 A", text(sent.get(0)[0]) + " " + text(sent.get(0)[1]));
		assertEquals("10B A", text(sent.get(1)[0]) + " " + text(sent.get(1)[1]));
		assertEquals("42 10", text(rows("SELECT NRPAR FROM {CGIGN00F} WHERE TIPODOCU = 'TD16'").get(0)[0]) + " "
				+ text(rows("SELECT NRPAR FROM {CGIGN00F} WHERE TIPODOCU = 'TD17'").get(0)[0]));

		List<SimpleRecord> pending = inState(viewer, "A");
		assertEquals(2, pending.size());
		// The check runs on the two rows in state A and is expected to take both to V.
		new ReverseInvoicesIntegrationStatusCheckJob("Controllo stato", viewer, pending).run(new NullProgressMonitor());
		assertTrue(ReverseInvoicesIntegrationStatusCheckJob.getErrors().toString(), ReverseInvoicesIntegrationStatusCheckJob.getErrors().isEmpty());
		assertEquals(2, inState(viewer, "V").size());
		// The stub keeps delivered files under VAT/sent, one XML file per document.
		assertEquals(2, new File(xcDir, VAT + "/sent").list((d, n) -> n.endsWith(".xml")).length);
	}

	/** A row the check cannot read (here one without its replacement account) ends the run with an error, not with OK. */
	@Test
	public void aStatusCheckThatFailsOnARowReportsAnError() throws Exception {
		// Gives both documents the service name, so the only difference between them is the null
		// replacement account set next.
		for (SimpleRecord r : extract(viewer))
			exec("UPDATE {FTPAI55F} SET SERVTRA = 'DISCOVERY-XChange' WHERE PROGID = ?", r.get(ReverseInvoicesIntegrationView.PROGID));
		List<SimpleRecord> t = inState(viewer, "T");
		// Changes only the in-memory record; the table row is untouched.
		t.get(0).set(ReverseInvoicesIntegrationView.CONTO_SOSTITUTIVO, null);
		// One unreadable row is enough for the whole run's status to be ERROR.
		assertEquals(IStatus.ERROR, new ReverseInvoicesIntegrationStatusCheckJob("Controllo stato", viewer, t).run(new NullProgressMonitor()).getSeverity());
	}

	@Test
	public void manualZipAndConfirmationMoveTheDocumentsToConfirmed() throws Exception {
		List<SimpleRecord> t = extract(viewer);
		// Puts both documents straight into Z with a service, skipping the real send.
		for (SimpleRecord r : t)
			exec("UPDATE {FTPAI55F} SET STATOTRAS = 'Z', SERVTRA = 'DISCOVERY-XChange' WHERE PROGID = ?", r.get(ReverseInvoicesIntegrationView.PROGID));
		// The zip job takes Z rows to G; confirmation then takes G rows to M and writes a message
		// line for each.
		new ReverseInvoicesIntegrationCreateZipJob("Conferma", viewer, inState(viewer, "Z")).run(new NullProgressMonitor());
		assertTrue(ReverseInvoicesIntegrationCreateZipJob.getErrors().toString(), ReverseInvoicesIntegrationCreateZipJob.getErrors().isEmpty());
		List<SimpleRecord> g = inState(viewer, "G");
		assertEquals(2, g.size());
		new ReverseInvoicesIntegrationConfirmJob("Conferma manuale", viewer, g).run(new NullProgressMonitor());
		assertEquals(2, rows("SELECT * FROM {FTPAI55F} WHERE STATOTRAS = 'M'").size());
		assertEquals(2, rows("SELECT * FROM {FTPAX55F} WHERE TESTO LIKE 'Fattura confermata manualmente%'").size());
	}

	@Test
	public void sendingWithoutANumeratorIsRefusedWithItsMessage() throws Exception {
		List<SimpleRecord> t = extract(viewer);
		BigDecimal progid = (BigDecimal) t.get(0).get(ReverseInvoicesIntegrationView.PROGID);
		// With no CGIGN00F row for TD16 in 2024, haveCgignRecord returns false and leaves its
		// reason in FTPAX55F for that PROGID.
		assertFalse(ReverseInvoicesIntegrationView.haveCgignRecord("TD16", "2024", progid));
		assertEquals("Numeratore nell'anagrafica mancante per anno e tipo documento.", text(rows("SELECT TESTO FROM {FTPAX55F} WHERE PROGID = ?", progid).get(0)[0]));
	}
}
