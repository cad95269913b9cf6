/*
 * Exercises the remaining send-list jobs and helpers: preview, manual send and confirmation,
 * attachments, B2B channel lookup, document type change, error export, connection test and the
 * self-billing list. It reuses SendReceiveJobsTest's class setup, seed data and column layout, so
 * invoices 11 and 12 start in state T before each test. Tests that change FTPAI55F directly go
 * through reloaded, which reloads the grid before reading states. The attachment tests drive
 * ManagementAttachmentsContentProvider without its dialog, giving it the columns and values the
 * dialog would.
 */
package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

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

import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.ManagementAttachmentsContentProvider;
import it.smi.adex.contentproviders.SendReceiveContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.exception.AggiornaDBException;
import it.smi.adex.utils.ChannelFindingUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.widgets.GridWrapper;

/** Preview, manual completion, attachments, B2B channel, document type, XML error export, connection test, self-billing. */
public class SendReceiveMoreJobsTest {

	private Shell shell;
	private GridTableViewer viewer;
	private SendReceiveContentProvider provider;

	@BeforeClass
	public static void setUpHost() throws Exception {
		// Same stub, firm row and activator as SendReceiveJobsTest.
		SendReceiveJobsTest.setUpHost();
	}

	@Before
	public void setUp() throws Exception {
		SendReceiveJobsTest.seed();
		shell = new Shell(Display.getDefault());
		viewer = new GridTableViewer(new Grid(shell, SWT.MULTI));
		provider = SendReceiveJobsTest.list(viewer);
	}

	@After
	public void tearDown() {
		UiTestSupport.inState(provider, "");
		shell.dispose();
	}

	private List<SimpleRecord> reloaded(String state) {
		// Reloads through the grid wrapper so states written straight to the tables are seen.
		GridWrapper.get(viewer).reload();
		return UiTestSupport.inState(provider, state);
	}

	@Test
	public void previewWritesTheInvoiceFilesAndKeepsTheState() throws Exception {
		// A second of slack, so files written during this run still count if file times are
		// coarser than the clock.
		long start = System.currentTimeMillis() - 1000;
		// The true flag makes this a preview run.
		new SendJob("Anteprima fattura...", viewer, new HashSet<>(UiTestSupport.inState(provider, "T")), true).run(new NullProgressMonitor());
		assertTrue(SendJob.getErrors().toString(), SendJob.getErrors().isEmpty());
		// The temp directory may hold earlier previews; only files modified since start are
		// counted.
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("anteprima_") && n.endsWith(".xml"));
		int found = 0;
		for (File f : files)
			if (f.lastModified() >= start) {
				String xml = Files.readString(f.toPath());
				// Each new file is one of the two seeded invoices, matched by its number.
				assertTrue(xml.contains("<Numero>V1/1</Numero>") || xml.contains("<Numero>V1/2</Numero>"));
				found++;
			}
		assertEquals(2, found);
		// A preview leaves both invoices in T.
		assertEquals(2, rows("SELECT * FROM {FTPAI55F} WHERE STATOTRAS = 'T'").size());
	}

	@Test
	public void manualSendingThenManualConfirmation() throws Exception {
		// Puts every invoice in Z with a service, skipping the real send.
		exec("UPDATE {FTPAI55F} SET STATOTRAS = 'Z', SERVTRA = 'DISCOVERY-XChange'");
		List<SimpleRecord> z = reloaded("Z");
		assertEquals(2, z.size());
		// The zip job takes the Z records to G in place and in FTPAI55F.
		new CreateZipJob("Conferma fatture per invio manuale...", viewer, z).run(new NullProgressMonitor());
		assertTrue(CreateZipJob.getErrors().toString(), CreateZipJob.getErrors().isEmpty());
		assertEquals("G", z.get(0).get("STATO"));
		assertEquals(2, rows("SELECT * FROM {FTPAI55F} WHERE STATOTRAS = 'G'").size());
		// The manual-send note is written to the message log of PROGID 11.
		assertTrue(DB.getFtError(11).contains("inviata manualmente"));
		// The G rows are read again from the tables before confirmation, which takes them to M.
		new ConfirmJob("Conferma manuale fatture...", viewer, reloaded("G")).run(new NullProgressMonitor());
		assertEquals(2, rows("SELECT * FROM {FTPAI55F} WHERE STATOTRAS = 'M'").size());
		assertTrue(DB.getFtError(12).contains("confermata manualmente"));
	}

	/** The attachments dialog opens only in the workbench: its provider is driven with the dialog's columns and values. */
	@Test
	public void attachmentsAreSavedShownAndDeleted() throws Exception {
		// Starts from an empty table so the saved attachments get PROGRIGA 1 and 2.
		exec("DELETE FROM {FTPAU55F}");
		Date date = new SimpleDateFormat("yyyyMMdd").parse("20240105");
		Metadata m = new Metadata();
		m.add(new ColumnMetadata("Nome", "NOMEALL", DataType.STRING, true, true, null, true, false, 160));
		m.add(new ColumnMetadata("Estensione", "EXTALL", DataType.STRING, false, true, null, true, false, 60));
		m.add(new ColumnMetadata("Descrizione", "DESCALL", DataType.STRING, true, true, null, true, false, 200));
		m.add(new ColumnMetadata("Dimensione", "DIMALL", DataType.DECIMAL, false, true, null, false, false, 80));
		m.add(new ColumnMetadata("Data fattura", "DATAFAT", DataType.DATE, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Numero fattura", "NUMFAT", DataType.DECIMAL, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("G. Iva", "GIVAFAT", DataType.STRING, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Progressivo", "PROGRIGA", DataType.DECIMAL, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Path file", "PATH", DataType.STRING, false, false, null, true, true, 100));
		m.add(new ColumnMetadata("Compressione", "COMPALL", DataType.STRING, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Ditta", "CDDTFAT", DataType.STRING, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("fornitore", "FORNFAT", DataType.STRING, false, true, null, true, true, 0));
		GridTableViewer v = new GridTableViewer(new Grid(shell, SWT.MULTI));
		new GridWrapper(v, m);
		ManagementAttachmentsContentProvider p = new ManagementAttachmentsContentProvider(m);
		// Filters on company 01, date 20240105, number 1, register V1 and an empty supplier, the
		// same key every record below carries.
		p.setWhere("01", new BigDecimal(20240105), BigDecimal.ONE, "V1", "");
		v.setContentProvider(p);
		for (String name : new String[] { "ordine", "contratto" }) {
			// Each attachment is a temp PDF whose path goes into PATH and whose length goes into
			// DIMALL.
			File f = File.createTempFile("fisc_", ".pdf");
			Files.writeString(f.toPath(), "%PDF " + name);
			SimpleRecord sr = new SimpleRecord(m);
			sr.set("NOMEALL", name);
			sr.set("EXTALL", "pdf");
			sr.set("DESCALL", "Allegato " + name);
			sr.set("COMPALL", "");
			sr.set("PATH", f.getAbsolutePath());
			sr.set("CDDTFAT", "01");
			sr.set("DATAFAT", date);
			sr.set("NUMFAT", BigDecimal.ONE);
			sr.set("GIVAFAT", "V1");
			sr.set("FORNFAT", "");
			sr.set("DIMALL", f.length());
			p.addInsert(sr);
		}
		// Writes both pending inserts.
		p.persist();
		GridWrapper.get(v).reload();
		Object[] saved = p.getElements(null);
		assertEquals(2, saved.length);
		assertEquals(2, rows("SELECT * FROM {FTPAU55F} WHERE NUMFAT = 1 AND EXTALL = 'pdf' AND PROGRIGA IN (1, 2)").size());
		// Total size 25 = "%PDF ordine" (11 bytes) + "%PDF contratto" (14 bytes).
		assertEquals(25, p.sizeTotal("01", date, BigDecimal.ONE, "V1", ""));
		SimpleRecord first = (SimpleRecord) saved[0];
		// showFile writes the stored content out to a file, which must match the attachment's own
		// name.
		assertEquals("%PDF " + first.getString("NOMEALL").trim(), Files.readString(p.showFile(first).toPath()));
		// Invoice 1 is then flagged as having an attachment in the FTFTE55V view.
		assertEquals("1", rows("SELECT ALLEGATO FROM {FTFTE55V} WHERE NRFTFM = 1").get(0)[0]);
		// Deleting one attachment leaves the other.
		p.addDelete(first);
		p.persist();
		assertEquals(1, rows("SELECT * FROM {FTPAU55F}").size());
	}

	/** An attachment description longer than its column is refused by the database: the save fails to the caller and the edit stays pending. */
	@Test
	public void failedSaveOfAnAttachmentReachesTheCallerAndStaysPending() throws Exception {
		exec("DELETE FROM {FTPAU55F}");
		// One existing attachment to edit.
		exec("INSERT INTO {FTPAU55F} (CDDTFAT, DATAFAT, NUMFAT, GIVAFAT, PROGRIGA, NOMEALL, DESCALL, EXTALL, DIMALL) VALUES ('01', 20240105, 1, 'V1', 1, 'ordine', 'Ordine', 'pdf', 5)");
		Metadata m = new Metadata();
		m.add(new ColumnMetadata("Nome", "NOMEALL", DataType.STRING, true, true, null, true, false, 160));
		m.add(new ColumnMetadata("Descrizione", "DESCALL", DataType.STRING, true, true, null, true, false, 200));
		m.add(new ColumnMetadata("Data fattura", "DATAFAT", DataType.DATE, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Numero fattura", "NUMFAT", DataType.DECIMAL, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("G. Iva", "GIVAFAT", DataType.STRING, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Progressivo", "PROGRIGA", DataType.DECIMAL, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Ditta", "CDDTFAT", DataType.STRING, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("fornitore", "FORNFAT", DataType.STRING, false, true, null, true, true, 0));
		ManagementAttachmentsContentProvider p = new ManagementAttachmentsContentProvider(m);
		p.setWhere("01", new BigDecimal(20240105), BigDecimal.ONE, "V1", "");
		// A new non-null input makes the provider load the rows for the setWhere key.
		p.inputChanged(null, null, 1L);
		SimpleRecord r = (SimpleRecord) p.getElements(null)[0];
		// 25 characters repeated 5 times gives a 125-character description.
		p.setValue("DESCALL", r, "Ordine del fornitore uno ".repeat(5));
		try {
			p.persist();
			fail();
		} catch (RuntimeException e) {
			// The edit stays pending after the failed save.
			assertTrue(p.isDirty());
		}
	}

	@Test
	public void attachmentShownIsTheOneOfItsCompany() throws Exception {
		exec("DELETE FROM {FTPAU55F}");
		// Two rows with the same key except the company (01 and 02), whose stored bytes are "01"
		// and "02".
		exec("INSERT INTO {FTPAU55F} (CDDTFAT, DATAFAT, NUMFAT, GIVAFAT, PROGRIGA, NOMEALL, EXTALL, BLOBALL) VALUES "
				+ "('01', 20240105, 1, 'V1', 1, 'nostro', 'txt', ?), ('02', 20240105, 1, 'V1', 1, 'altrui', 'txt', ?)", "01".getBytes(), "02".getBytes());
		Metadata m = new Metadata();
		for (String c : new String[] { "CDDTFAT", "GIVAFAT", "FORNFAT" })
			m.add(new ColumnMetadata(c, c, DataType.STRING, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("", "DATAFAT", DataType.DATE, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("", "NUMFAT", DataType.DECIMAL, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("", "PROGRIGA", DataType.DECIMAL, false, true, null, true, false, 100));
		ManagementAttachmentsContentProvider p = new ManagementAttachmentsContentProvider(m);
		p.setWhere("01", new BigDecimal(20240105), BigDecimal.ONE, "V1", "");
		p.inputChanged(null, null, 1L);
		// Only company 01's content comes back.
		assertEquals("01", Files.readString(p.showFile((SimpleRecord) p.getElements(null)[0]).toPath()));
	}

	@Test
	public void channelFindingWritesTheCustomerExtension() throws Exception {
		exec("DELETE FROM {CGANA00F}");
		exec("DELETE FROM {FTPAE55F}");
		// C1 and C2 carry a code in RIN3CA, C3 only a blank, and C4 already has an FTPAE55F row
		// with UFABCD and P.
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, RIN3CA) VALUES ('C1', 'IT', 'ABC1234')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, RIN3CA) VALUES ('C2', 'IT', 'XYZ9876')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, RIN3CA) VALUES ('C3', 'IT', ' ')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, RIN3CA) VALUES ('C4', 'IT', 'PAC4567')");
		exec("INSERT INTO {FTPAE55F} (CDDITTA, CODCLI, CODIPA, PAOPRIV) VALUES ('01', 'C4', 'UFABCD', 'P')");
		// The lookup runs for all four accounts of company 01.
		ChannelFindingJob.byStringAccountList(viewer, "01", new HashSet<>(Set.of("C1", "C2", "C3", "C4"))).run(new NullProgressMonitor());
		List<Object[]> r = rows("SELECT CODCLI, CODIPA, PAOPRIV FROM {FTPAE55F} WHERE CDDITTA = '01' ORDER BY CODCLI");
		// Three rows: C3 gets none, and C4's existing row is kept.
		assertEquals(3, r.size());
		assertEquals("ABC1234", r.get(0)[1].toString().trim());
		// A code found in RIN3CA is stored with PAOPRIV R.
		assertEquals("R", r.get(0)[2].toString().trim());
		assertEquals("XYZ9876", r.get(1)[1].toString().trim());
		// The third row is C4, since C3 has none.
		assertEquals("UFABCD", r.get(2)[1].toString().trim());
	}

	/** A failed write of the found channel reaches the caller as an error, not as a skipped account. */
	@Test
	public void channelFindingReportsAFailedWrite() throws Exception {
		exec("DELETE FROM {CGANA00F}");
		exec("DELETE FROM {FTPAE55F}");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, RIN3CA) VALUES ('C1', 'IT', 'ABC1234')");
		exec("ALTER TABLE {FTPAE55F} ADD CONSTRAINT NOABC CHECK (CODIPA <> 'ABC1234')"); // the database refuses the write
		try (ChannelFindingUtils cf = new ChannelFindingUtils("01")) {
			cf.getChannelOrPEC("C1");
			fail("no error for a failed write");
		} catch (AggiornaDBException e) {
			assertFalse(e.getMessage().isEmpty());
		} finally {
			// Dropped in finally so later tests can write FTPAE55F again.
			exec("ALTER TABLE {FTPAE55F} DROP CONSTRAINT NOABC");
		}
	}

	@Test
	public void documentTypeChangesOnlyForInvoicesToSend() throws Exception {
		// Moves invoice 12 out of T while invoice 11 stays in T.
		exec("UPDATE {FTPAI55F} SET STATOTRAS = 'A' WHERE PROGID = 12");
		// Allowed for 11, whose state matches the T passed in.
		assertTrue(DB.setInvoiceDocumentType("TD24", 11, "T"));
		assertEquals("TD24", DB.getInvoiceData(11).get().getTipodocumento().trim());
		// Refused for 12, which keeps TD01.
		assertFalse(DB.setInvoiceDocumentType("TD24", 12, "T"));
		assertEquals("TD01", rows("SELECT TIPODOCU FROM {FTPAF55F} WHERE PROGID = 12").get(0)[0].toString().trim());
	}

	@Test
	public void xmlErrorDetailIsExportedWithTheInvoice() throws Exception {
		for (int id = 11; id <= 12; id++) {
			exec("UPDATE {FTPAI55F} SET STATOTRAS = 'E' WHERE PROGID = ?", id);
			// Message lines "Errore 0011" and "Errore 0012".
			exec("INSERT INTO {FTPAX55F} (PROGID, PROGRIGA, TESTO) VALUES (?, 1, ?)", id, "Errore 00" + id);
		}
		for (SimpleRecord e : reloaded("E")) {
			// zippa returns the path of the zip for the PROGID; PRIVATO picks which service builds
			// it.
			String zip = WSCSelector.getWS((Boolean) e.get("PRIVATO")).zippa(((BigDecimal) e.get("PROGID")).intValue(), false);
			try (ZipFile z = new ZipFile(zip)) {
				assertNotNull(z.getEntry("errori.txt"));
				// errori.txt carries the invoice's own message line.
				assertTrue(new String(z.getInputStream(z.getEntry("errori.txt")).readAllBytes()).startsWith("Errore 00" + e.get("PROGID")));
			}
		}
	}

	@Test
	public void connectionTestFailsWithAWrongPassword() throws Exception {
		// Logs out before each getWSC so the connector is built with the settings current at that
		// moment.
		WSCSelector.logout();
		assertTrue(WSCSelector.getWSC(false).testConnection());
		SendReceiveJobsTest.setXC("xcuser", "wrong");
		WSCSelector.logout();
		assertFalse(WSCSelector.getWSC(false).testConnection());
	}

	@Test
	public void selfInvoicesAreListedAndSent() throws Exception {
		// Every invoice becomes VENDACQU A so the self-billing list shows them.
		exec("UPDATE {FTPAF55F} SET VENDACQU = 'A'");
		// The true last argument selects the self-billing list over the same columns.
		SendReceiveContentProvider self = new SendReceiveContentProvider(provider.getMetadata(), new HashSet<>(),
				it.smi.adex.preferences.CustomFiltersPrefPage.AnalysisTime.ATTUALI, true);
		viewer.setContentProvider(self);
		viewer.setInput(new Object());
		// The field now points at this provider so tearDown uses the one on the viewer.
		provider = self;
		List<SimpleRecord> t = UiTestSupport.inState(self, "T");
		assertEquals(2, t.size());
		new SendJob("Estrazione xml e invio fatture...", viewer, new HashSet<>(t), false).run(new NullProgressMonitor());
		assertTrue(SendJob.getErrors().toString(), SendJob.getErrors().isEmpty());
		// Both self-billing invoices are sent and reach state A.
		assertEquals(2, rows("SELECT * FROM {FTPAI55F} WHERE STATOTRAS = 'A'").size());
	}
}
