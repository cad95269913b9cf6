/*
 * Drives the 770 supply through the CG77016 wrapper and the utilities around it: extraction,
 * suspend and restore, validation, deletion, copy into a supply of type N, the text file job,
 * confirmation, the D and Y form views and the parameter dialog. The class signs on once and
 * points LILPATH at a temporary directory with both customer program flags off. Before each test,
 * seed empties the 770 and source tables, then inserts one company, the year's C770I16F row, one
 * mapped payment code, three payments, and a CGU15 supply in state C with two recipients. Tests
 * run the wrapper through call, which fails the test with the wrapper's own error message.
 */
package it.smi.adex.utils.mod770;

import static it.smi.adex.HostTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.contentproviders.mod770.Mod770AContentProvider;
import it.smi.adex.UiTestSupport;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.CreateTextFileJob;
import it.smi.adex.views.mod770.Mod770DFormView;
import it.smi.adex.views.mod770.Mod770ParameterDialog;
import it.smi.adex.views.mod770.Mod770YFormView;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.wrapper.CG77016Wrapper;

public class Mod770Test {

	/**
	 * Y is the supply year, N1 the supply and record number 1, and Z the zero passed for numeric
	 * arguments left blank.
	 */
	static final BigDecimal Y = new BigDecimal(2024), N1 = BigDecimal.ONE, Z = BigDecimal.ZERO;
	static File dir;

	@BeforeClass
	public static void host() throws Exception {
		signOn();
		dir = Files.createTempDirectory("m770").toFile();
		// Both call flags start at 0. Only missingCustomerProgramBeforeTheExtractionIsReported
		// turns M770CALLA on, and its finally sets it back to 0.
		exec("UPDATE {FTPSET55F} SET LILPATH = ?, M770CALLA = 0, M770CALLB = 0", dir.getPath());
		SettingsUtils.getInstance().refreshSettings();
	}

	@Before
	public void seed() throws Exception {
		for (String t : new String[] { "C770A16F", "C770B16F", "C770D16F", "C770Y16F", "C770J16F", "C770Z16F", "C770I16F", "CGMOR00F", "CGANR00F", "ABFIS00F" })
			exec("DELETE FROM {" + t + "}");
		exec("INSERT INTO {ABFIS00F} (PEFIFI, DENOFI, CDFIFI, PIVAFI) VALUES ('N', 'ROSSI SPA', '01234567890', '01234567890')");
		exec("INSERT INTO {C770I16F} (ANNOII, ORSEII) VALUES (?, 'O')", Y);
		// Only group 12 code 100 has a CGANR00F row, mapped to A; the first two payments use it,
		// while the third uses group 13 code 200, which has no row.
		exec("INSERT INTO {CGANR00F} (GRCOAR, CDSRAR, C770AR, DSCOAR) VALUES ('12', '100', 'A', 'LAVORO AUTONOMO')");
		// The asserts expect the two 1040 payments, 100.50 + 50, to become one D row of 150.50
		// with period 202402, the year and month of their fourth value, and the 1001 payment a row
		// of 300.00 with period 202403.
		Object[][] mov = { { "1040", 20240116, 20240216, 100.5, "12", "100" }, { "1040", 20240116, 20240216, 50, "12", "100" }, { "1001", 20240316, 20240316, 300, "13", "200" } };
		for (Object[] m : mov)
			exec("INSERT INTO {CGMOR00F} (CDVEOR, DAVEOR, NUVEOR, DAPGOR, IMRAOR, GRCOOR, CDSROR, M770OR) VALUES (?, ?, 1, ?, ?, ?, ?, 'S')", m);
		for (String t : new String[] { "CGU15A0F", "CGU15D0F", "CGU15H0F" })
			exec("DELETE FROM {" + t + "}");
		// A CGU15 supply 1 in state C whose two recipients each get a D row and an H row;
		// extraction is expected to turn them into two Y rows, ROSSI first with 1000.00 and
		// 200.00.
		exec("INSERT INTO {CGU15A0F} (ANFOAA, TPINAA, NUFOAA, STATAA) VALUES (?, 'O', 1, 'C')", Y);
		Object[][] perc = { { "RSSMRA80A01H501U", "ROSSI", 1000, 200 }, { "VRDLGU70B02F205X", "VERDI", 2000, 400 } };
		for (Object[] p : perc) {
			exec("INSERT INTO {CGU15D0F} (ANFODD, TPINDD, NUFODD, CFPCDD, CFPC2DD, PRCEDD, COGPDD, MOSODD, MANUDD) VALUES (?, 'O', 1, ?, ?, 1, ?, '7', 'X')", Y, p[0], p[0], p[1]);
			exec("INSERT INTO {CGU15H0F} (ANFOHH, TPINHH, NUFOHH, CFPCHH, PRCEHH, C770HH, TOACHH, IMPOHH, IMRIHH) VALUES (?, 'O', 1, ?, 1, 'A', ?, ?, ?)", Y, p[0], p[2], p[2], p[3]);
		}
	}

	static void call(String tpel, String tpin, BigDecimal nufo, String tpinor) {
		CG77016Wrapper w = new CG77016Wrapper();
		// An empty tpinor sends zero, blank, empty and zero as the last four numeric and text
		// arguments before the flag; otherwise it sends Y, O, tpinor and 1, as the copy in
		// recordsSuspendRestoreValidateDeleteAndCopy does.
		boolean ok = w.invoke(tpel, Y, "O", tpin, Z, Z, nufo, tpinor.isEmpty() ? Z : Y, tpinor.isEmpty() ? "" : "O", tpinor, tpinor.isEmpty() ? Z : N1, true);
		assertTrue(w.getErrorMessage(), ok);
	}

	@Test
	public void extractionBuildsTheSupplyFromTheYearsPayments() throws Exception {
		call("I", "I", Z, "");
		assertEquals("A", rows("SELECT C770OR FROM {CGMOR00F} WHERE CDSROR = '100'").get(0)[0].toString().trim());
		assertEquals(1, rows("SELECT * FROM {C770A16F} WHERE ANFOAA = ? AND NUFOAA = 1 AND TPINAA = 'I'", Y).size());
		assertEquals(1, rows("SELECT * FROM {C770B16F} WHERE CDFIBB = '01234567890'").size());
		List<Object[]> d = rows("SELECT CTRIDD, RIOPDD, PERIDD FROM {C770D16F} ORDER BY PRRIDD");
		assertEquals(2, d.size());
		assertEquals("1040 150.50 202402", d.get(0)[0].toString().trim() + " " + d.get(0)[1] + " " + d.get(0)[2]);
		assertEquals("1001 300.00 202403", d.get(1)[0].toString().trim() + " " + d.get(1)[1] + " " + d.get(1)[2]);
		assertEquals(1, rows("SELECT * FROM {C770Z16F}").size());
		List<Object[]> y = rows("SELECT CGDNYY, IMPOYY, RTIMYY FROM {C770Y16F} ORDER BY PRRIYY");
		assertEquals("ROSSI 1000.00 200.00", y.get(0)[0].toString().trim() + " " + y.get(0)[1] + " " + y.get(0)[2]);
		assertEquals(2, y.size());
	}

	@Test
	public void recordsSuspendRestoreValidateDeleteAndCopy() throws Exception {
		call("I", "I", Z, "");
		// Each suspend on record 1 of supply 1 is undone before the next step, so the later checks
		// see the records as they were extracted.
		assertTrue(Mod770Utils.sospendiRipristinaPercipiente(true, Y, "O", "I", N1, N1));
		assertEquals(1, rows("SELECT * FROM {C770D16F} WHERE PRRIDD = 1 AND MANUDD <> ' '").size());
		assertTrue(Mod770Utils.sospendiRipristinaPercipiente(false, Y, "O", "I", N1, N1));
		assertTrue(Mod770Utils.sospendiRipristinaY(true, Y, "O", "I", N1, N1));
		assertEquals("S", rows("SELECT SOSPYY FROM {C770Y16F} WHERE PRRIYY = 1").get(0)[0].toString().trim());
		try {
			// Suspending the same Y record a second time must throw, and the message must contain
			// the text checked in the catch.
			Mod770Utils.sospendiRipristinaY(true, Y, "O", "I", N1, N1);
			fail("a suspended Y record is suspended again");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("gi\u00e0 Sospeso"));
		}
		assertTrue(Mod770Utils.sospendiRipristinaY(false, Y, "O", "I", N1, N1));
		// With Y record 2 in state A, AggiornaStatoRecordA must put the A header in state A;
		// validateRecordY on record 2 then returns the header to blank.
		exec("UPDATE {C770Y16F} SET STATYY = 'A' WHERE PRRIYY = 2");
		assertTrue(Mod770Utils.AggiornaStatoRecordA(Y, "O", "I", N1));
		assertEquals("A", rows("SELECT STATAA FROM {C770A16F}").get(0)[0].toString().trim());
		assertTrue(Mod770Utils.validateRecordY(Y, "O", "I", N1, new BigDecimal(2)));
		assertEquals("", rows("SELECT STATAA FROM {C770A16F}").get(0)[0].toString().trim());
		// After these two deletions, one D row and one Y row remain.
		assertTrue(Mod770Delete.deleteData(Y, "O", "I", N1, new BigDecimal(2)));
		assertTrue(Mod770Delete.deleteDataY(Y, "O", "I", N1, N1));
		assertEquals(1, rows("SELECT * FROM {C770D16F}").size());
		assertEquals(1, rows("SELECT * FROM {C770Y16F}").size());
		call("C", "N", Z, "I");
		assertEquals("1", rows("SELECT DIINBB FROM {C770B16F} WHERE TPINBB = 'N' AND NUFOBB = 1").get(0)[0].toString());
		assertEquals(1, rows("SELECT * FROM {C770D16F} WHERE TPINDD = 'N'").size());
	}

	@Test
	public void textFileCarriesTheSupplyThenConfirmationLocksIt() throws Exception {
		call("I", "I", Z, "");
		// After extraction I, run P on supply 1 comes before the file is written; the selection
		// holds only the first A row the provider lists.
		call("P", "I", N1, "");
		Metadata md = new Metadata();
		for (String f : new String[] { "ANFOAA", "ORSEAA", "TPINAA", "NUFOAA", "STATAA" })
			md.add(new ColumnMetadata(f, "C770A16F." + f, f.startsWith("N") || f.startsWith("AN") ? DataType.DECIMAL : DataType.STRING, false, 50));
		Mod770AContentProvider p = new Mod770AContentProvider(md, new HashSet<>());
		Shell shell = new Shell(Display.getDefault());
		GridTableViewer viewer = UiTestSupport.show(new GridTableViewer(shell), md, p);
		HashSet<SimpleRecord> sel = new HashSet<>();
		sel.add((SimpleRecord) p.getElements(null)[0]);
		Job job = Mod770Utils.getTextJob("Creazione file .txt...", viewer, sel, false);
		job.schedule();
		job.join();
		shell.dispose();
		List<String> txt = Files.readAllLines(new File(SettingsUtils.getInstance().getMod770DirectoryPath(), CreateTextFileJob.getFileName().getName()).toPath());
		assertEquals("ABDIJZ", txt.stream().map(l -> l.substring(0, 1)).collect(Collectors.joining()));
		assertTrue(txt.get(2).contains("1040") && txt.get(2).contains("150,50") && txt.get(2).contains("1001"));
		assertTrue(txt.get(3).contains("ROSSI") && txt.get(3).contains("VERDI"));
		// Writing the file leaves the A header in state I; confirmMod770 must then mark it
		// confirmed and set both D rows and both Y rows to C.
		assertEquals("I", rows("SELECT STATAA FROM {C770A16F}").get(0)[0].toString().trim());
		Mod770Utils.confirmMod770(Y, "O", "I", N1);
		assertTrue(Mod770Utils.isRecordAConfirmed(Y, "O", "I", N1));
		assertEquals(2, rows("SELECT * FROM {C770D16F} WHERE STATDD = 'C'").size());
		assertEquals(2, rows("SELECT * FROM {C770Y16F} WHERE STATYY = 'C'").size());
	}

	@Test
	public void naturalPersonWithoutVatNumberIsExtracted() throws Exception {
		// Makes the company a natural person with a blank VAT number; the B row must then take its
		// tax code and surname from ABFIS00F.
		exec("UPDATE {ABFIS00F} SET PEFIFI = 'S', PIVAFI = ' ', CDFIFI = 'RSSMRA80A01H501U', COGNFI = 'ROSSI'");
		call("I", "I", Z, "");
		Object[] b = rows("SELECT CDFIBB, COGNBB FROM {C770B16F}").get(0);
		assertEquals("RSSMRA80A01H501U ROSSI", b[0].toString().trim() + " " + b[1].toString().trim());
	}

	@Test
	public void extractionWithoutTheYearsSettingsAsksForThem() throws Exception {
		// With the year's C770I16F row removed, the wrapper must return false with the error
		// checked below and write no A row.
		exec("DELETE FROM {C770I16F}");
		CG77016Wrapper w = new CG77016Wrapper();
		assertFalse(w.invoke("I", Y, "O", "I", Z, Z, Z, Z, "", "", Z, true));
		assertTrue(w.getErrorMessage().startsWith("Errore nel reperimento dei dati aggiuntivi"));
		assertEquals(0, rows("SELECT * FROM {C770A16F}").size());
	}

	/** Opens the D or Y form view on record 1 of supply 1 and loads it, as its createPartControl does past the Save action. */
	private static <V extends ViewPart> V openForm(V view, Shell shell) throws Exception {
		UiTestSupport.images();
		Control c = UiTestSupport.form(view, shell);
		// loadWidgets is called on the built form control before any key is set or data loaded.
		UiTestSupport.call(view, "loadWidgets", c);
		if (view instanceof Mod770YFormView) { // its loadData enables its two forms, which createPartControl finds after the Save action
			UiTestSupport.set(view, Mod770YFormView.class, "cmp", XWT.findElementByName(c, "layoutComposite"));
			UiTestSupport.set(view, Mod770YFormView.class, "cmp_1", XWT.findElementByName(c, "layoutComposite_1"));
		}
		UiTestSupport.call(view, "setValLoadData", Y, "O", "I", N1, N1);
		assertEquals(true, UiTestSupport.call(view, "loadData"));
		return view;
	}

	/** A D or Y record edited in its form and not saved makes the view dirty, so closing it asks to save, and the workbench's save writes it. */
	@Test
	public void dAndYRecordsEditedButNotSavedAreDirty() throws Exception {
		// Both rows are inserted directly so each form has a record 1 of supply 1 to load.
		exec("INSERT INTO {C770D16F} (ANFODD, ORSEDD, TPINDD, NUFODD, PRRIDD, CTRIDD, RIOPDD, PERIDD) VALUES (?, 'O', 'I', 1, 1, '1040', 150.50, 202402)", Y);
		exec("INSERT INTO {C770Y16F} (ANFOYY, ORSEYY, TPINYY, NUFOYY, PRRIYY, CGDNYY, IMPOYY, RTIMYY) VALUES (?, 'O', 'I', 1, 1, 'ROSSI', 1000, 200)", Y);
		Shell shell = new Shell(Display.getDefault());
		Mod770DFormView d = openForm(new Mod770DFormView(), shell);
		// A freshly loaded form is clean; typing into the note field alone makes it dirty, and
		// doSave(null) writes the text to NOTEDD.
		assertFalse(d.isDirty());
		((Text) UiTestSupport.field(d, "noteWidget")).setText("Nota");
		assertTrue(d.isDirty());
		d.doSave(null);
		assertEquals("Nota", rows("SELECT NOTEDD FROM {C770D16F}").get(0)[0].toString().trim());
		// The Y form opens on the same shell; the locality typed must end up in LOCEYY after
		// doSave.
		Mod770YFormView y = openForm(new Mod770YFormView(), shell);
		assertFalse(y.isDirty());
		((Text) UiTestSupport.field(y, "localitaWidget")).setText("Lugano");
		assertTrue(y.isDirty());
		y.doSave(null);
		assertEquals("Lugano", rows("SELECT LOCEYY FROM {C770Y16F}").get(0)[0].toString().trim());
		shell.dispose();
	}

	/** Clearing the year of the extraction dialog to type another one keeps the dialog working. */
	@Test
	public void extractionDialogTakesANewYearAfterTheOldOneIsCleared() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		Mod770ParameterDialog dialog = new Mod770ParameterDialog(shell);
		// With blocking off, open returns at once, so the test can drive the dialog's widgets
		// itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The first Text found is taken as the year; after it is cleared and retyped, the first
		// Combo must still be enabled.
		Text year = UiTestSupport.find(dialog.getShell(), Text.class, null);
		year.setText("");
		year.setText("2016");
		assertTrue(UiTestSupport.find(dialog.getShell(), Combo.class, null).isEnabled());
		shell.dispose();
	}

	/** With the customer program enabled before the extraction but missing on the host, the extraction stops with a message naming it. */
	@Test
	public void missingCustomerProgramBeforeTheExtractionIsReported() throws Exception {
		exec("UPDATE {FTPSET55F} SET M770CALLA = 1, M770CUSPGM = 'NOPGM'"); // M770CALLA: the call before the extraction
		SettingsUtils.getInstance().refreshSettings();
		// The finally sets the flag and program name back, so later tests run with the calls off
		// even if an assert here fails.
		try {
			CG77016Wrapper w = new CG77016Wrapper();
			assertFalse(w.invoke("I", Y, "O", "I", Z, Z, Z, Z, "", "", Z, true));
			// String.valueOf prevents the contains check from throwing when the message is null.
			assertTrue(w.getErrorMessage(), String.valueOf(w.getErrorMessage()).contains("NOPGM"));
			assertEquals(0, rows("SELECT * FROM {C770A16F}").size());
		} finally {
			exec("UPDATE {FTPSET55F} SET M770CALLA = 0, M770CUSPGM = ' '");
			SettingsUtils.getInstance().refreshSettings();
		}
	}
}
