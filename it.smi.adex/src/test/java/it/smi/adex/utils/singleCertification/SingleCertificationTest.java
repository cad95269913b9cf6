/*
 * Runs single-certification operations against the host database and checks the rows they leave.
 * Before each test seven tables are emptied and two supplies, 1 and 2, of year 2024 and type O are
 * seeded. Each supply gets A, B and Z rows and a D and an H row for each of two percipient tax
 * codes, so every test starts from 2 D and 2 H rows per supply. The tests cover the extract
 * program call, confirmation, suspension, deletion and the settings row. They also cover the D
 * list view and the D and H form views, which are built in a plain shell and driven through
 * reflective helpers.
 */
package it.smi.adex.utils.singleCertification;

import static it.smi.adex.HostTestSupport.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.UiTestSupport;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.SuspensionReason;
import it.smi.adex.utils.CGU15I0FUtils;
import it.smi.adex.views.singlecertification.SingleCertificationDFormView;
import it.smi.adex.views.singlecertification.SingleCertificationDView;
import it.smi.adex.views.singlecertification.SingleCertificationHFormView;
import it.smi.adex.wrapper.CGCEU15Wrapper;

public class SingleCertificationTest {

	/**
	 * These are the year and the two supply numbers used in every key. Comparisons against them
	 * use compareTo, so scale does not matter.
	 */
	static final BigDecimal Y = new BigDecimal(2024), N1 = BigDecimal.ONE, N2 = new BigDecimal(2);

	@BeforeClass
	public static void host() throws Exception {
		// Sign-on happens once for the class, and the per-test seed relies on it.
		signOn();
	}

	@Before
	public void seed() throws Exception {
		// CGU15I0F and ABFIS15V are cleared too, so checkCGU15I0F starts from no settings row in
		// every test.
		for (String t : new String[] { "CGU15A0F", "CGU15B0F", "CGU15D0F", "CGU15H0F", "CGU15Z0F", "CGU15I0F", "ABFIS15V" })
			exec("DELETE FROM {" + t + "}");
		for (BigDecimal n : new BigDecimal[] { N1, N2 }) {
			exec("INSERT INTO {CGU15A0F} (ANFOAA, TPINAA, NUFOAA, STATAA) VALUES (?, 'O', ?, ' ')", Y, n);
			exec("INSERT INTO {CGU15B0F} (ANFOBB, TPINBB, NUFOBB, STATBB) VALUES (?, 'O', ?, ' ')", Y, n);
			exec("INSERT INTO {CGU15Z0F} (ANFOZZ, TPINZZ, NUFOZZ) VALUES (?, 'O', ?)", Y, n);
			for (String cf : new String[] { "RSSMRA80A01H501U", "VRDLGU70B02F205X" }) {
				exec("INSERT INTO {CGU15D0F} (ANFODD, TPINDD, NUFODD, CFPCDD, PRCEDD, STATDD, MANUDD) VALUES (?, 'O', ?, ?, 1, ' ', ' ')", Y, n, cf);
				exec("INSERT INTO {CGU15H0F} (ANFOHH, TPINHH, NUFOHH, CFPCHH, PRCEHH, STATHH) VALUES (?, 'O', ?, ?, 1, ' ')", Y, n, cf);
			}
		}
	}

	@Test
	public void extractCallsTheHostProgram() throws Exception {
		// The settings row is ensured before the host program is invoked.
		CGU15I0FUtils.checkCGU15I0F();
		assertTrue(new CGCEU15Wrapper().invoke("I", "", Y, "N", BigDecimal.ZERO, "", BigDecimal.ZERO, "", BigDecimal.ZERO, BigDecimal.ZERO));
		// After the call, the two seeded supplies are still the only A rows for the year.
		assertEquals(2, rows("SELECT * FROM {CGU15A0F} WHERE ANFOAA = ?", Y).size());
	}

	@Test
	public void confirmSetsStateOnOneSupplyOnly() throws Exception {
		// Confirming supply 1 sets state C on its A row and on both its D and H rows, while supply
		// 2's D rows keep their blank state.
		SingleCertificationUtils.confirmSingleCertification(Y, "O", N1);
		assertEquals("C", rows("SELECT STATAA FROM {CGU15A0F} WHERE NUFOAA = 1").get(0)[0].toString().trim());
		assertEquals(2, rows("SELECT * FROM {CGU15D0F} WHERE NUFODD = 1 AND STATDD = 'C'").size());
		assertEquals(2, rows("SELECT * FROM {CGU15H0F} WHERE NUFOHH = 1 AND STATHH = 'C'").size());
		assertEquals(0, rows("SELECT * FROM {CGU15D0F} WHERE NUFODD = 2 AND STATDD = 'C'").size());
	}

	@Test
	public void suspendAndRestorePercipient() throws Exception {
		// Suspending with reason Modello770 sets MANUDD to a non-blank value and stores MOSODD 7.
		// Restoring with false and a null reason blanks MOSODD again.
		assertTrue(SingleCertificationUtils.sospendiRipristinaPercipiente(true, Y, "O", N1, "RSSMRA80A01H501U", N1, SuspensionReason.Modello770));
		Object[] r = rows("SELECT MANUDD, MOSODD FROM {CGU15D0F} WHERE NUFODD = 1 AND CFPCDD = 'RSSMRA80A01H501U'").get(0);
		assertNotEquals(" ", r[0].toString());
		assertEquals("7", r[1].toString().trim());
		assertTrue(SingleCertificationUtils.sospendiRipristinaPercipiente(false, Y, "O", N1, "RSSMRA80A01H501U", N1, null));
		assertEquals("", rows("SELECT MOSODD FROM {CGU15D0F} WHERE NUFODD = 1 AND CFPCDD = 'RSSMRA80A01H501U'").get(0)[0].toString().trim());
	}

	@Test
	public void deletePercipientThenSupply() throws Exception {
		// With false, only the named percipient of supply 1 is deleted, from both D and H, leaving
		// one row of each.
		assertTrue(SingleCertDelete.deleteData(false, Y, "O", N1, "RSSMRA80A01H501U", N1));
		assertEquals(1, rows("SELECT * FROM {CGU15D0F} WHERE NUFODD = 1").size());
		assertEquals(1, rows("SELECT * FROM {CGU15H0F} WHERE NUFOHH = 1").size());
		// With true, the whole supply goes, including its A row and remaining D rows; an empty
		// code and a zero percipient number suffice. Supply 2 keeps both its D rows.
		assertTrue(SingleCertDelete.deleteData(true, Y, "O", N1, "", BigDecimal.ZERO));
		assertEquals(0, rows("SELECT * FROM {CGU15A0F} WHERE NUFOAA = 1").size());
		assertEquals(0, rows("SELECT * FROM {CGU15D0F} WHERE NUFODD = 1").size());
		assertEquals(2, rows("SELECT * FROM {CGU15D0F} WHERE NUFODD = 2").size());
	}

	@Test
	public void settingsRowCreatedOnceFromCompanyData() throws Exception {
		// The company row's CFITF1 becomes INTEII of the settings row.
		exec("INSERT INTO {ABFIS15V} (CFITF1, DTPRF1) VALUES ('01234567890', 20240115)");
		CGU15I0FUtils.checkCGU15I0F();
		// A second call must not add a row, as the count of 1 below shows.
		CGU15I0FUtils.checkCGU15I0F();
		java.util.List<Object[]> r = rows("SELECT INTEII, DTIMII FROM {CGU15I0F}");
		assertEquals(1, r.size());
		assertEquals("01234567890", r.get(0)[0].toString().trim());
	}

	/** The percipients list of a supply reads the type as trimmed text and the supply number as a decimal, each from its own field. */
	@Test
	public void percipientListReadsTypeAndNumberInTheirOwnColumns() throws Exception {
		UiTestSupport.images();
		UiTestSupport.headerColours();
		Shell shell = new Shell(Display.getDefault());
		SingleCertificationDView view = new SingleCertificationDView();
		UiTestSupport.site(view);
		view.createPartControl(shell);
		try {
			// filterByKey reloads the grid before it throws, so the provider already holds the
			// filtered records.
			view.filterByKey(Y, "O", N1);
		} catch (IllegalStateException e) { // the grid is reloaded first; the linked total and detail views need the workbench
		}
		SimpleRecord r = UiTestSupport.records((IStructuredContentProvider) UiTestSupport.field(view, "provider")).get(0);
		assertEquals("O", r.get("TPINDD"));
		// compareTo ignores scale, so a value read back as 1 or 1.0 both match.
		assertEquals(0, N1.compareTo((BigDecimal) r.get("NUFODD")));
		shell.dispose();
	}

	/** Opens the D or H form view as its createPartControl does past the Save action, with the D form's number formats. */
	private static <V extends ViewPart> V openForm(V view, Shell shell) throws Exception {
		// loadWidgets is private and is called reflectively on a form composite built for the
		// view.
		UiTestSupport.call(view, "loadWidgets", UiTestSupport.form(view, shell));
		// Only the D form gets number formatters. Each pattern's count of # sets the digits of its
		// field, for example 17 for PRT1DDText and 3 for NZREDDText.
		if (view instanceof SingleCertificationDFormView)
			for (String[] f : new String[][] { { "NZREDDText", "###" }, { "PRT1DDText", "#################" }, { "PRT2DDText", "######" }, { "CDSEDDText", "###" } })
				((FormattedText) UiTestSupport.field(view, f[0])).setFormatter(new NumberFormatter(f[1]));
		return view;
	}

	/** A percipient (D) or its amounts (H) edited in the form and not saved make the view dirty, so closing it asks to save, and the workbench's save writes them; a freshly loaded record, even one with a code its combo does not list, is not dirty. */
	@Test
	public void dAndHRecordsEditedButNotSavedAreDirty() throws Exception {
		UiTestSupport.images();
		Shell shell = new Shell(Display.getDefault());
		// Gives the H row of supply 1 for the first percipient values for its combos and amounts,
		// so the load has them to fill.
		exec("UPDATE {CGU15H0F} SET C770HH = 'H1', ANTIHH = 1, SONCHH = 1234.56, CDEPHH = 'A', ANNOHH = 2023 WHERE NUFOHH = 1 AND CFPCHH = 'RSSMRA80A01H501U'");
		exec("UPDATE {CGU15H0F} SET CDEPHH = 'ZZ' WHERE NUFOHH = 2 AND CFPCHH = 'RSSMRA80A01H501U'"); // a code the combo does not list
		SingleCertificationHFormView h = openForm(new SingleCertificationHFormView(), shell);
		// The key is year, type O, supply 1, the percipient and progressive 1, with C770HH H1;
		// loadData must return true.
		UiTestSupport.call(h, "setValLoadData", Y, "O", N1, "RSSMRA80A01H501U", N1, "H1", " ", "", "N", BigDecimal.ZERO);
		assertEquals(true, UiTestSupport.call(h, "loadData"));
		// A freshly loaded record must not be dirty, so filling the widgets during the load must
		// not count as an edit.
		assertFalse(h.isDirty());
		((Text) UiTestSupport.field(h, "DNEPHHText")).setText("Rossi");
		assertTrue(h.isDirty());
		// doSave(null) writes with no progress monitor, as the workbench save would.
		h.doSave(null);
		assertEquals("Rossi", rows("SELECT DNEPHH FROM {CGU15H0F} WHERE NUFOHH = 1 AND CFPCHH = 'RSSMRA80A01H501U'").get(0)[0].toString().trim());
		h = openForm(new SingleCertificationHFormView(), shell);
		// Supply 2's row holds CDEPHH ZZ, which the combo does not list, and loading it must still
		// leave the view clean.
		UiTestSupport.call(h, "setValLoadData", Y, "O", N2, "RSSMRA80A01H501U", N1, " ", " ", "", "N", BigDecimal.ZERO);
		assertEquals(true, UiTestSupport.call(h, "loadData"));
		assertFalse(h.isDirty());
		// Fills the D row of supply 1 with numeric and coded values for its form.
		exec("UPDATE {CGU15D0F} SET NZREDD = 5, CDSEDD = 12, PRT1DD = 1500, EECCDD = 3, DTNPDD = 19800315, NRSHDD = 1, CTPRDD = 'A', SESPDD = 'M' WHERE NUFODD = 1 AND CFPCDD = 'RSSMRA80A01H501U'");
		exec("UPDATE {CGU15D0F} SET CTPRDD = 'I' WHERE NUFODD = 2 AND CFPCDD = 'RSSMRA80A01H501U'");
		SingleCertificationDFormView d = openForm(new SingleCertificationDFormView(), shell);
		// The D form's loader takes eight arguments, two fewer than the H form's.
		UiTestSupport.call(d, "setValLoadData", Y, "O", N1, "RSSMRA80A01H501U", N1, " ", "", "N");
		assertEquals(true, UiTestSupport.call(d, "loadData"));
		assertFalse(d.isDirty());
		((Text) UiTestSupport.field(d, "INDEDDText")).setText("Via Roma 1");
		assertTrue(d.isDirty());
		d.doSave(null);
		assertEquals("Via Roma 1", rows("SELECT INDEDD FROM {CGU15D0F} WHERE NUFODD = 1 AND CFPCDD = 'RSSMRA80A01H501U'").get(0)[0].toString().trim());
		d = openForm(new SingleCertificationDFormView(), shell);
		// Supply 2's D row differs from supply 1's in CTPRDD I, and its load must also leave the
		// view clean.
		UiTestSupport.call(d, "setValLoadData", Y, "O", N2, "RSSMRA80A01H501U", N1, " ", "", "N");
		assertEquals(true, UiTestSupport.call(d, "loadData"));
		assertFalse(d.isDirty());
		// Disposing the shell disposes all widgets of the views opened in it.
		shell.dispose();
	}
}
