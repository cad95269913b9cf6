package it.smi.adex.cantieri.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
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
import it.smi.adex.app.Activator;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.cantieri.views.SendReceiveContentProviderCantieri;
import it.smi.adex.cantieri.views.SendReceiveViewCantieri;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.entity.Firm;
import it.smi.adex.jobs.ExtractJob;
import it.smi.adex.jobs.WSCSelector;
import it.smi.adex.utils.adexutils.AdexAuthirization;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.crypt.symmetric.aes.Aes;
import stubs.xc.XCServer;

/** Yard invoices of the firm chosen at login: extraction and its cancellation, sending and the state check through the exchange service. */
public class YardInvoiceJobsTest {

	private static final String VAT = "01234567890";
	private static File xcDir;
	private Shell shell;
	private GridTableViewer viewer;
	private SendReceiveContentProviderCantieri provider;

	@BeforeClass
	public static void setUpHost() throws Exception {
		// Must come before any exec, which needs the connection signOn opens; repeated calls
		// return at once.
		HostTestSupport.signOn();
		Firm f = new Firm();
		f.TipoAzienda = Firm.FirmType.SMI;
		// Firm code 01 matches the TFAZI and CDDITTA values seeded in setUp.
		YardEnvironment.setFirm("01", "Ditta Srl", f);
		// The authorization object is held in a private field, so it is reached by reflection to
		// enable the yard module.
		Field a = SettingsUtils.class.getDeclaredField("authorization");
		a.setAccessible(true);
		((AdexAuthirization) a.get(SettingsUtils.getInstance())).setArt55CantieriEnabled(true);
		xcDir = Files.createTempDirectory("xc").toFile();
		// User xcuser with password secret, the same pair setUp stores in FTPSET55F (the password
		// encrypted).
		Files.writeString(new File(xcDir, "users.properties").toPath(), "xcuser=secret;" + VAT + "\n");
		System.setProperty("xc.stub.dir", xcDir.getPath());
		// Port 0, so the URL is not fixed but read back from the started server.
		System.setProperty("xc.stub.port", "0");
		System.setProperty("adex.xc.url", XCServer.start().getURL());
		exec("DELETE FROM {ABFIS00F}");
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI) VALUES (?, ?)", VAT, VAT);
		// Reloads the company fiscal data only after the single ABFIS00F row is in place.
		CompanyFiscalData.refresh();
		Field plugin = Activator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		// Replaces the plug-in unconditionally with one whose preference store lives in memory.
		plugin.set(null, new Activator() {
			private final IPreferenceStore store = new PreferenceStore();

			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		});
	}

	/** Yard invoices 1 and 2 not extracted yet (B), 3 and 4 extracted (T, PROGID 43 and 44) with their fiscal register rows. */
	@Before
	public void setUp() throws Exception {
		// Every test starts from the same rows whatever an earlier test changed, such as the send
		// test moving transmissions to A and V.
		for (String t : new String[] { "VBFTE00F", "LFTPD00F", "FTPAE55F", "FTPAF55F", "FTPAI55F", "FTPAL55F", "FTPAX55F", "FTFIS00F" })
			exec("DELETE FROM {" + t + "}");
		exec("UPDATE {FTPSET55F} SET SERVTRAPR = 'DISCOVERY-XChange', SERVTRAPA = 'DISCOVERY-XChange', NOIXCHK = '0', NOIXCHKR = '0', SETUSERF = 'xcuser', SETPWDBF = ? WHERE CDDITTA = ?",
				Aes.encrypt("secret"), SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
		WSCSelector.logout();
		// Document type FT1 is tied to VAT register V1, the register GIVAFM names in the
		// transmission rows.
		exec("INSERT INTO {LFTPD00F} (TDAZI, TDCDO, TDREG) VALUES ('01', 'FT1', 'V1')");
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01GI'");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V1', 'V1      Vendite cantieri')");
		// Customers K1 to K4 are removed first so the inserts below cannot meet rows left from an
		// earlier run.
		exec("DELETE FROM {CGPCO00F} WHERE CONTCP IN ('K1', 'K2', 'K3', 'K4')");
		exec("DELETE FROM {CGANA00F} WHERE CONTCA IN ('K1', 'K2', 'K3', 'K4')");
		for (int i = 1; i <= 4; i++) {
			// For i = 3 this gives invoice number 3, dated 20240105, customer code XXK3, with
			// chart-of-accounts customer K3 and office code UFABCD.
			exec("INSERT INTO {VBFTE00F} (TFAZI, TFTPD, TFDTF, TFNRF, TFCLS, TFCOM, TFCAN, TFFL1) VALUES ('01', 'FT1', 20240105, ?, ?, 'COM1', 'CAN1', 'S')", i, "XXK" + i);
			exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP) VALUES (?, ?)", "K" + i, "Cliente cantiere " + i);
			exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA) VALUES (?, 'IT')", "K" + i);
			exec("INSERT INTO {FTPAE55F} (CDDITTA, CODCLI, CODIPA, PAOPRIV) VALUES ('01', ?, 'UFABCD', 'P')", "K" + i);
		}
		// Only invoices 3 and 4 get transmission rows, with PROGID 40 + i, that is 43 and 44,
		// transmission state T and invoice numbers C/3 and C/4.
		for (int i = 3; i <= 4; i++) {
			exec("INSERT INTO {FTPAF55F} (PROGID, PROGFATT, CDDTFM, DTFTFM, NRFTFM, GIVAFM, NFATFM, CDCFFM, VENDACQU, TIPODOCU, DATAFATT, NUMEFATT, IMPOTOT) "
					+ "VALUES (?, 1, '01', 20240105, ?, 'V1', ' ', ?, 'V', 'TD01', '20240105', ?, 122)", 40 + i, i, "K" + i, "C/" + i);
			exec("INSERT INTO {FTPAI55F} (PROGID, CDDITTA, STATOTRAS, PAOPRIV, IDPAETRA, IDCODTRA, IDPAECED, IDCODCED, DENOMCED, REGIFISC, INDICED, CAPCED, COMUCED, "
					+ "IDPAECES, IDCODCES, DENOMCES, INDICES, CAPCES, COMUCES, CODIDEST) VALUES (?, '01', 'T', 'P', 'IT', ?, 'IT', ?, 'Ditta Srl', 'RF01', 'Via Roma 1', "
					+ "'20100', 'Milano', 'IT', '09876543210', ?, 'Via Po 2', '10100', 'Torino', 'UFABCD')", 40 + i, VAT, VAT, "Cliente cantiere " + i);
			exec("INSERT INTO {FTPAL55F} (PROGID, PROGFATT, LINEA, DESCARTI, PREZZOUNI, PREZZOTOT, ALIQUOIVA) VALUES (?, 1, 1, 'Lavori cantiere', 100, 100, 22)", 40 + i);
			// The fiscal register row starts with STATFE T and EDITFE N, the pair the cancellation
			// test expects to be reset for K3 and kept for K4.
			exec("INSERT INTO {FTFIS00F} (CDDTFE, DTFTFE, NRFTFE, GIVAFE, NFATFE, CIFAFE, STATFE, EDITFE) VALUES ('01', '20240105', ?, 'V1', ' ', ?, 'T', 'N')", String.valueOf(i), "K" + i);
		}
		shell = new Shell(Display.getDefault());
		viewer = new GridTableViewer(new Grid(shell, SWT.MULTI));
		Metadata m = new Metadata();
		// the send list's columns as SendReceiveViewCantieri defines them (the ones the jobs read)
		m.add(new ColumnMetadata("Data fattura", SendReceiveViewCantieri.TFDTF, DataType.DATE, false, true, null, true, false, 110));
		m.add(new ColumnMetadata("Numeratore", SendReceiveViewCantieri.TFTPN, DataType.STRING, false, true, null, true, false, 80));
		m.add(new ColumnMetadata("Numero fattura", SendReceiveViewCantieri.TFNRF, DataType.DECIMAL, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("Cliente", SendReceiveViewCantieri.CLIENTE, DataType.STRING, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("Stato transazione", SendReceiveViewCantieri.STATE_FIELD, DataType.STRING, false, true, null, false, true, 100));
		m.add(new ColumnMetadata("Ufficio/Canale", SendReceiveViewCantieri.CODEIPA, DataType.STRING, false, true, null, false, false, 80));
		m.add(new ColumnMetadata("Privato", SendReceiveViewCantieri.PRIVATO, DataType.BOOL, false, true, null, false, false, 50));
		m.add(new ColumnMetadata("Registro IVA", SendReceiveViewCantieri.TDREG, DataType.STRING, false, true, null, true, false, 90));
		m.add(new ColumnMetadata("Id transazione", SendReceiveViewCantieri.FTPAI55F_PROGID, DataType.DECIMAL, false, true, null, false, false, 100));
		m.add(new ColumnMetadata("Codice ditta", SendReceiveViewCantieri.TFAZI, DataType.STRING, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Errori", SendReceiveViewCantieri.ERRORI, DataType.BOOL, false, true, null, false, true, 10));
		m.add(new ColumnMetadata("ID Esterno", SendReceiveViewCantieri.ID_ESTERNO, DataType.STRING, false, true, null, false, true, 160));
		m.add(new ColumnMetadata("Nome File", SendReceiveViewCantieri.NOMEXML, DataType.STRING, false, true, null, false, false, 200));
		m.add(new ColumnMetadata("Servizio di Trasmissione", SendReceiveViewCantieri.SERVTRA, DataType.STRING, false, true, null, false, true, 0));
		m.add(new ColumnMetadata("Numero Fattura inviata", SendReceiveViewCantieri.NUMEFATT, DataType.STRING, false, true, null, false, true, 0));
		m.add(new ColumnMetadata("Nuovo codice ufficio", SendReceiveViewCantieri.CODEIPA_NEW, DataType.STRING, false, true, null, false, true, 0));
		m.add(new ColumnMetadata("Nuovo privato", SendReceiveViewCantieri.PRIVATO_NEW, DataType.BOOL, false, true, null, false, true, 0));
		m.add(new ColumnMetadata("Nuovo cliente", SendReceiveViewCantieri.CLIENTE_NEW, DataType.STRING, false, true, null, false, true, 0));
		m.add(new ColumnMetadata("Acquisto/Vendita", SendReceiveViewCantieri.VENDACQU, DataType.STRING, false, true, null, false, true, 0));
		new GridWrapper(viewer, m);
		// The provider reads the columns of m; the empty set is passed as it stands.
		provider = new SendReceiveContentProviderCantieri(m, new HashSet<>());
		viewer.setContentProvider(provider);
		// Setting an input makes the viewer ask the provider for its rows.
		viewer.setInput(new Object());
	}

	@After
	public void tearDown() {
		// Runs the display events the jobs queued while the viewer still exists, before the shell
		// and its grid are disposed.
		inState("");
		shell.dispose();
	}

	/**
	 * Pending display events run first because the jobs update the records through the display;
	 * the rows keep the provider's order.
	 */
	private List<SimpleRecord> inState(String state) {
		while (Display.getDefault().readAndDispatch())
			;
		List<SimpleRecord> l = new ArrayList<>();
		for (Object o : provider.getElements(null))
			if (state.equals(((SimpleRecord) o).get("STATO")))
				l.add((SimpleRecord) o);
		return l;
	}

	@Test
	public void extractionCallsTheYardProgramForEachInvoice() throws Exception {
		// The two B rows are invoices 1 and 2, the ones without transmission rows.
		List<SimpleRecord> b = inState("B");
		assertEquals(2, b.size());
		new ExtractJobCantieri("Estrazione fatture...", viewer, new HashSet<>(b), "I", null).run(new NullProgressMonitor());
		assertTrue(ExtractJob.getMessages().toString(), ExtractJob.getMessages().isEmpty());
		assertEquals("T", b.get(0).get("STATO"));
		assertEquals("T", b.get(1).get("STATO"));
	}

	@Test
	public void cancellationReopensTheFiscalRegisterAndStopsOnAChangedState() throws Exception {
		// The assertions below rely on the provider's order: the first row is PROGID 43 for K3,
		// the second PROGID 44 for K4.
		List<SimpleRecord> t = inState("T");
		assertEquals(2, t.size());
		// The host state of 44 moves to A behind the record's back, so the job finds a state other
		// than the one shown.
		exec("UPDATE {FTPAI55F} SET STATOTRAS = 'A' WHERE PROGID = 44");
		// Mode D cancels the extraction.
		new ExtractJobCantieri("Cancellazione fatture estratte...", viewer, new HashSet<>(t), "D", null).run(new NullProgressMonitor());
		assertEquals("B", t.get(0).get("STATO"));
		// K3's register row is reopened: EDITFE S and STATFE B.
		assertEquals("[S|B]", fiscalRegister("K3"));
		assertEquals("A", t.get(1).get("STATO"));
		// K4's row keeps its seeded values, since the job stopped on the changed state.
		assertEquals("[N|T]", fiscalRegister("K4"));
		// The message is keyed by the record's key element.
		assertEquals("Lo stato del documento è cambiato, non nè possibile eseguire l'azione richiesta", ExtractJob.getMessages().get(SendReceiveViewCantieri.getKeyElement(t.get(1))));
	}

	/**
	 * Each register row of the customer becomes "EDITFE|STATFE" with both values trimmed, e.g.
	 * "[S|B]" for one row.
	 */
	private static String fiscalRegister(String customer) throws Exception {
		List<String> l = new ArrayList<>();
		for (Object[] r : rows("SELECT EDITFE, STATFE FROM {FTFIS00F} WHERE CIFAFE = ?", customer))
			l.add(r[0].toString().trim() + "|" + r[1].toString().trim());
		return l.toString();
	}

	@Test
	public void yardInvoicesAreSentThenAcceptedByTheService() throws Exception {
		// run is protected in SendJob (another package): called as the job manager would
		Method run = Job.class.getDeclaredMethod("run", IProgressMonitor.class);
		run.setAccessible(true);
		// The job is built with the two T rows, invoices 3 and 4.
		run.invoke(new SendJobCantieri("Estrazione xml e invio fatture...", viewer, new HashSet<>(inState("T")), false), new NullProgressMonitor());
		assertTrue(SendJobCantieri.getErrors().toString(), SendJobCantieri.getErrors().isEmpty());
		// Every transmission row must have moved to A and been given an XML file name.
		for (Object[] r : rows("SELECT STATOTRAS, EXTID, NOMEXML FROM {FTPAI55F} ORDER BY PROGID")) {
			assertEquals("A", r[0].toString().trim());
			assertTrue(r[2].toString().trim().endsWith(".xml"));
		}
		// The same two invoices, now in state A, are handed to the state check.
		List<SimpleRecord> pending = inState("A");
		assertEquals(2, pending.size());
		new StatusCheckJobCantieri("Controllo stato fatture...", viewer, pending).run(new NullProgressMonitor());
		assertTrue(StatusCheckJobCantieri.getErrors().toString(), StatusCheckJobCantieri.getErrors().isEmpty());
		assertEquals(2, rows("SELECT * FROM {FTPAI55F} WHERE STATOTRAS = 'V'").size());
		assertEquals(new BigDecimal(43), pending.get(0).get("PROGID"));
		assertEquals(2, new File(xcDir, VAT + "/sent").list((d, n) -> n.endsWith(".xml")).length);
	}
}
