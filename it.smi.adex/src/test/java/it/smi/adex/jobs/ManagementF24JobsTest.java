/*
 * Drives the F24 payment-form jobs on the host database: extraction from VAT returns and deposits,
 * creation of the telematic text file, and its control. A shared helper signs on, wipes eleven
 * tables and seeds one company, its fiscal-year start, two monthly returns and a deposit. It then
 * builds the extract job, whose constructor already writes the form, so each test starts from
 * exactly one header. Tests then read the written records, force a database failure or vary the
 * fiscal year. Others add summary, closing and section records before running the list view's
 * text-file action, with the control tables served by a local stub.
 */
package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.smi.adex.Colors;
import it.smi.adex.HostTestSupport;
import it.smi.adex.Messages;
import it.smi.adex.UiTestSupport;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.ADEControlProceduresUtil;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.itVatDeclaration.ManagementF24ListOfProxiesView;
import it.smi.adex.views.itVatDeclaration.ManagementF24SectionsTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import stubs.ade.ADEServer;

public class ManagementF24JobsTest {

	/** Seeds a return and a deposit and extracts them into one F24 form; returns its header's PROGID. */
	private static Object extract(GridTableViewer viewer) throws Exception {
		// With the "ddMM" format, "1612" makes the fiscal year start on 16 December.
		return extract(viewer, "1612");
	}

	/** The same, with the fiscal year starting on dayMonth ("ddMM"). */
	private static Object extract(GridTableViewer viewer, String dayMonth) throws Exception {
		HostTestSupport.signOn();
		// Emptying every seeded and written table means the get(0) at the end can only be the form
		// this call makes.
		for (String t : new String[] { "ABFIS00F", "SMTAB00F", "CGLQT00F", "CGLQC00F", "F24A000F", "F24M000F", "F24V000F", "F24V100F", "F24VT00F", "F24S000F", "F24Z000F" })
			exec("DELETE FROM {" + t + "}");
		exec("INSERT INTO {ABFIS00F} (PEFIFI, DENOFI, CDFIFI, COMLFI, PROLFI, CDFRFI, COGRFI, NOMRFI) VALUES ('N', 'ROSSI SPA', '01234567890', 'MILANO', 'MI', 'RSSMRA80A01H501U', 'ROSSI', 'MARIO')");
		// "%58s" of an empty string gives 58 spaces, so dayMonth sits at offsets 58 to 61 of
		// XDATTB.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01DD', 'D', ?)", String.format("%58s%s", "", dayMonth));
		// Two closed monthly returns (TRIMESTRE 0): January owing 1500.25 and February owing 99.
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO, VP14IVVERP) VALUES (71, 2024, 1, 0, 'C', 1500.25), (72, 2024, 2, 0, 'C', 99)");
		exec("INSERT INTO {CGLQC00F} (ANNO, STATO, MTDACC, ACCMTSTOR) VALUES (2024, 'C', 1, 830.4)");
		// The payment date is 16 February 2024 for month 1, so only the January return and the
		// 830.4 deposit are expected in the form.
		new ManagementF24ExtractJob(viewer, false, new SimpleDateFormat("yyyyMMdd").parse("20240216"), true, 2024, true, 2024, null, 1, false, null, null);
		// Only one header can exist after the wipe, so its PROGID identifies the form.
		return rows("SELECT PROGID FROM {F24A000F}").get(0)[0];
	}

	@Test
	public void extractsReturnAndDepositIntoTheRevenueSectionAndWritesTheTelematicFile() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		GridTableViewer viewer = new GridTableViewer(shell);
		extract(viewer);

		List<Object[]> a = rows("SELECT PROGID, STATO, DENOM, COMUSL, ANNOACC, ANNOLIPE, MESELIPE, PROGESTR FROM {F24A000F}");
		assertEquals(1, a.size());
		assertEquals("", a.get(0)[1].toString().trim());
		assertEquals("ROSSI SPA", a.get(0)[2].toString().trim());
		assertEquals("MILANO", a.get(0)[3].toString().trim());
		assertEquals("2024 2024 1 1", a.get(0)[4] + " " + a.get(0)[5] + " " + a.get(0)[6] + " " + a.get(0)[7]);
		assertEquals("20240216", rows("SELECT DATAVERS FROM {F24M000F} WHERE PROGTST = ?", a.get(0)[0]).get(0)[0].toString());
		List<Object[]> v1 = rows("SELECT CODTRIB, ANNORIF, IMPODEB FROM {F24V100F} WHERE PROGTST = ? ORDER BY PROGID", a.get(0)[0]);
		assertEquals(2, v1.size());
		// Rows come in PROGID order, so the return's 6001 line is first and the deposit's 6013
		// line is second.
		assertEquals("6013 2024 830.40", v1.get(1)[0].toString().trim() + " " + v1.get(1)[1] + " " + v1.get(1)[2]);
		assertEquals("6001 2024 1500.25", v1.get(0)[0].toString().trim() + " " + v1.get(0)[1] + " " + v1.get(0)[2]);

		// the summary confirmation leaves the totals and the closing record
		exec("INSERT INTO {F24VT00F} (PROGTST, PROGRIGA, TOTDEBSE, SALDOSE, SALDOF24) VALUES (?, 1, 2330.65, 2330.65, 2330.65)", a.get(0)[0]);
		exec("INSERT INTO {F24Z000F} (PROGTST, TPRIGA, NRECV, NRECM) VALUES (?, 'Z', 1, 1)", a.get(0)[0]);
		HashSet<SimpleRecord> sel = new HashSet<>();
		sel.add(ManagementF24SectionsTest.form());
		// run is called directly with a NullProgressMonitor, so the file is written on this thread
		// before the assertion.
		assertEquals(Status.OK_STATUS, new ManagementF24CreateTextJob("F24", viewer, sel).run(new NullProgressMonitor()));
		shell.dispose();
		// getFileName gives the file the text job last wrote.
		List<String> txt = Files.readAllLines(ManagementF24CreateTextFileJob.getFileName().toPath());
		// The first character of each line is its record type: one each of A, M, V and Z, in that
		// order.
		assertEquals("AMVZ", txt.stream().map(l -> l.substring(0, 1)).collect(Collectors.joining()));
		// The third line, the V record, carries both tribute codes.
		assertTrue(txt.get(2).contains("6001") && txt.get(2).contains("6013"));
		List<Object[]> sent = rows("SELECT STATO, NOMEFILE FROM {F24A000F}");
		assertEquals("I", sent.get(0)[0].toString().trim());
		assertEquals(ManagementF24CreateTextFileJob.getFilePrefix() + ".txt", sent.get(0)[1].toString().trim());
	}

	/** The revenue section refused by the database after the header, taxpayer and accounting records are written: the failure is shown, and the header stays in anomaly. */
	@Test
	public void extractionFailingAfterTheFirstRecordsIsReported() throws Exception {
		HostTestSupport.signOn();
		Shell shell = new Shell(Display.getDefault());
		List<String> messages = new ArrayList<>();
		// closeDialogs collects dialog texts into messages, so the error that is shown can be
		// checked.
		UiTestSupport.closeDialogs(shell, messages);
		// The constraint admits the 830.40 deposit but rejects the 1500.25 return line, so the
		// failure comes after the first records exist.
		exec("ALTER TABLE {F24V100F} ADD CONSTRAINT DEBIT_UNDER_1000 CHECK (IMPODEB < 1000)");
		Object id;
		try {
			id = extract(new GridTableViewer(shell));
		} finally {
			exec("ALTER TABLE {F24V100F} DROP CONSTRAINT DEBIT_UNDER_1000");
			shell.dispose();
		}
		assertEquals("A", rows("SELECT STATO FROM {F24A000F} WHERE PROGID = ?", id).get(0)[0].toString().trim());
		assertEquals(messages.toString(), 1, messages.size());
		assertTrue(messages.toString(), messages.get(0).contains(Messages.msgerroreestrazione));
	}

	@Test
	public void fiscalYearStartingOnTheFirstOfJulyIsMarkedAsNotTheCalendarYear() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		// In ddMM, "0107" is 1 July.
		Object id = extract(new GridTableViewer(shell), "0107");
		shell.dispose();
		assertEquals("1", rows("SELECT ESECAV FROM {F24M000F} WHERE PROGTST = ?", id).get(0)[0].toString());
	}

	@Test
	public void textFileOfTheListViewIsRefusedByTheControlWhenItsLastRecordIsNotZ() throws Exception {
		// Images and header colours are loaded before the view builds its widgets.
		UiTestSupport.images();
		UiTestSupport.headerColours();
		Shell shell = new Shell(Display.getDefault());
		Object id = extract(new GridTableViewer(shell));
		// the closing record lacks its type; the summary is confirmed
		exec("INSERT INTO {F24VT00F} (PROGTST, PROGRIGA, TOTDEBSE, SALDOSE, SALDOF24) VALUES (?, 1, 2330.65, 2330.65, 2330.65)", id);
		// With TPRIGA left out, the closing record has no type, which is what the control reports
		// in the .wri file.
		exec("INSERT INTO {F24Z000F} (PROGTST, NRECV, NRECM) VALUES (?, 1, 1)", id);
		exec("INSERT INTO {F24S000F} (PROGTST, TIPOATT) VALUES (?, 'RP')", id);
		// A fresh temporary directory receives the .txt, .dcm and .wri files; LINPATHF24 points
		// the job at it, and the settings are reloaded because they are cached.
		File dir = Files.createTempDirectory("f24").toFile();
		exec("UPDATE {FTPSET55F} SET LINPATHF24 = ?", dir.getPath());
		SettingsUtils.getInstance().refreshSettings();
		// The control procedures read their tables from the stub server's URL.
		System.setProperty(ADEControlProceduresUtil.TABLE_PROPERTY, ADEServer.start().getURL());

		ManagementF24ListOfProxiesView view = new ManagementF24ListOfProxiesView();
		// site returns the toolbar manager that the view fills in createPartControl, so its
		// actions can be found by id.
		ToolBarManager tbm = UiTestSupport.site(view);
		view.createPartControl(shell);
		// The action with id createTextFile is run directly, as a toolbar press would run it.
		for (IContributionItem i : tbm.getItems())
			if (i instanceof ActionContributionItem && "createTextFile".equals(i.getId()))
				((ActionContributionItem) i).getAction().run();
		shell.dispose();
		String base = new File(dir, ManagementF24CreateTextFileJob.getFilePrefix()).getPath();
		assertTrue(new File(base + ".txt").exists());
		// No .dcm file is made for a rejected file, and the .wri report states why.
		assertFalse(new File(base + ".dcm").exists());
		String report = Files.readString(Paths.get(base + ".wri"));
		assertTrue(report, report.contains("file scartato") && report.contains("l'ultimo record deve essere di tipo Z"));
		// the form is open to changes again
		assertEquals("", rows("SELECT STATO FROM {F24A000F}").get(0)[0].toString().trim());
		// The closing record is removed along with the state reset.
		assertEquals(0, rows("SELECT * FROM {F24Z000F}").size());
	}

	@Test
	public void textFileIsMadeForEachOfSeveralSelectedForms() throws Exception {
		UiTestSupport.images();
		UiTestSupport.headerColours();
		Colors.init(Display.getDefault());
		Shell shell = new Shell(Display.getDefault());
		GridTableViewer viewer = new GridTableViewer(shell);
		extract(viewer);
		// three more forms: the returns of February to April, each paid the month after
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO, VP14IVVERP) VALUES (73, 2024, 3, 0, 'C', 310), (74, 2024, 4, 0, 'C', 420)");
		for (int month = 2; month <= 4; month++)
			new ManagementF24ExtractJob(viewer, false, new SimpleDateFormat("yyyyMMdd").parse(String.format("20240%d16", month + 1)), false, null, true, 2024, null, month, false, null, null);
		List<Object[]> forms = rows("SELECT PROGID FROM {F24A000F} ORDER BY PROGID");
		// One form per extraction: the helper's January form plus February, March and April.
		assertEquals(4, forms.size());
		for (Object[] f : forms) {
			// Each form gets the same summary, typed closing record and section row as in the
			// single-form case.
			exec("INSERT INTO {F24VT00F} (PROGTST, PROGRIGA, TOTDEBSE, SALDOSE, SALDOF24) VALUES (?, 1, 100, 100, 100)", f[0]);
			exec("INSERT INTO {F24Z000F} (PROGTST, TPRIGA, NRECV, NRECM) VALUES (?, 'Z', 1, 1)", f[0]);
			exec("INSERT INTO {F24S000F} (PROGTST, TIPOATT) VALUES (?, 'RP')", f[0]);
		}
		File dir = Files.createTempDirectory("f24").toFile();
		exec("UPDATE {FTPSET55F} SET LINPATHF24 = ?", dir.getPath());
		SettingsUtils.getInstance().refreshSettings();
		System.setProperty(ADEControlProceduresUtil.TABLE_PROPERTY, ADEServer.start().getURL());

		ManagementF24ListOfProxiesView view = new ManagementF24ListOfProxiesView();
		ToolBarManager tbm = UiTestSupport.site(view);
		view.createPartControl(shell);
		// Selecting all grid rows makes the action work on all four forms.
		view.getViewViewer().getGrid().selectAll();
		for (IContributionItem i : tbm.getItems())
			if (i instanceof ActionContributionItem && "createTextFile".equals(i.getId()))
				((ActionContributionItem) i).getAction().run();
		shell.dispose();
		for (Object[] f : forms) {
			// Each file is named F24_, then the company's fiscal code 01234567890 from ABFIS00F,
			// then the form's PROGID, so each form gets its own file and NOMEFILE.
			assertTrue(Arrays.toString(dir.list()), new File(dir, "F24_01234567890_" + f[0] + ".txt").exists());
			assertEquals("F24_01234567890_" + f[0] + ".txt", rows("SELECT NOMEFILE FROM {F24A000F} WHERE PROGID = ?", f[0]).get(0)[0].toString().trim());
		}
	}
}
