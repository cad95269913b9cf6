/*
 * Tests the enterprise-crisis analysis code against the signed-on host database. Before each test
 * the setup writes two analyses and loads the reference reclassification scheme from the bundled
 * spreadsheet. The tests then call utilities, the balance import job, a content provider or
 * questionnaire dialogs, and check the rows left in the tables. Private job and dialog methods are
 * reached through call, in the order the import itself runs them. Dialog tests build their own
 * shell on the default display and dispose it once the dialog has run.
 */
package it.smi.adex.views.enterprisecrisis;

import static it.smi.adex.HostTestSupport.*;
import static it.smi.adex.UiTestSupport.call;
import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ibmi.Host;
import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.enterprisecrisis.FinancialReclassifiedOfReferenceProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.jobs.ExcelUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.utils.enterprisecrisis.ReclassifiedUpdate;

public class EnterpriseCrisisTest {

	@BeforeClass
	public static void host() throws Exception {
		signOn();
	}

	@Before
	public void seed() throws Exception {
		// Empties the analysis headers, balance rows, questionnaire rows and reference scheme, so
		// each test sees only what this seed writes.
		for (String f : new String[] { "CRDIA00F", "CRDIB00F", "CRDIQ00F", "CRDIR00F" })
			exec("DELETE FROM {" + f + "}");
		// Analysis p gets PROGRIGA p and the date 20231231 + p*10000, so analysis 1 is dated
		// 20241231 and analysis 2 is dated 20251231, both in state CS.
		for (int p = 1; p <= 2; p++)
			exec("INSERT INTO {CRDIA00F} (PROGRIGA, DATAANL, NOMEANL, STATOANL) VALUES (?, ?, ?, 'CS')", p, 20231231 + p * 10000, "Analisi " + p);
		// the bundled reference scheme, as the reclassification configuration loads it
		String xls = new File(getClass().getResource("/resources/schemaBilancioRiclCrisiImpresa_1.xls").toURI()).getPath();
		// The scheme is reloaded before every test, so a VOCECOLL link set by one test does not
		// reach the next.
		ReclassifiedUpdate.getInstance().writeDB(ExcelUtils.importFile(xls, true).getAllRows(), null, null, true);
	}

	@Test
	public void referenceSchemeLoadsFromBundledSpreadsheet() throws Exception {
		// compareTo is used on amounts because it ignores scale, so 3070 and 3070.00 compare
		// equal.
		assertEquals(40, rows("SELECT * FROM {CRDIR00F}").size());
		assertEquals("TO", rows("SELECT TPRIGA FROM {CRDIR00F} WHERE CODVOCE = 930").get(0)[0].toString().trim());
		assertEquals(0, new BigDecimal(3070).compareTo((BigDecimal) rows("SELECT VOCETOT FROM {CRDIR00F} WHERE CODVOCE = 2330").get(0)[0]));
	}

	@Test
	public void balanceImportWritesDetailsTotalsAndSquaring() throws Exception {
		// Each pair links a scheme item (first) to a CSV account (second) through VOCECOLL: item
		// 30 to account 1, 200 to 2, 2070 to 3 and 2110 to 4.
		String[][] links = { { "30", "1" }, { "200", "2" }, { "2070", "3" }, { "2110", "4" } };
		for (String[] l : links)
			exec("UPDATE {CRDIR00F} SET VOCECOLL = ? WHERE CODVOCE = ?", l[1], new BigDecimal(l[0]));
		File csv = new File(Host.ifsRoot(), "QDLS/" + Host.dataLibrary() + "/R1_202412.CSV");
		csv.getParentFile().mkdirs();
		// Semicolon-separated with a header row and Italian number format, dot for thousands and
		// comma for decimals, so -1.000,00 is minus one thousand.
		Files.write(csv.toPath(), "Conto;Descrizione;Importo\n1;Ricavi;-1.000,00\n2;Materie;-600,00\n3;Banca;500,00\n4;Capitale;100,00\n".getBytes(StandardCharsets.UTF_8));
		// The job is built for analysis 1, the first BigDecimal.ONE, so analysis 2 must stay
		// without balance rows.
		BalanceImportJob job = new BalanceImportJob("import", AbstractInstaller.SmiVersion.V50, BigDecimal.ONE, BigDecimal.ONE);
		// The order follows the import: copy the reference scheme, write the CE and SP balance
		// from the named file, add the squaring row from amounts computed for analysis 1, then
		// mark the analysis imported.
		call(job, "preventiveCopyRefRecl");
		assertTrue((Boolean) call(job, "writeBalance", new NullProgressMonitor(), " WHERE TPSCHEMA IN ('CE', 'SP')", "", "", "", "R1_202412.CSV"));
		call(job, "insertQuadratureRow", EnterpriseCrisisUtils.retrieveMaxReclProg(BigDecimal.ONE),
				EnterpriseCrisisUtils.squaringSignal(BigDecimal.ONE).getQuadratureAmount(), EnterpriseCrisisUtils.squaringSignal(BigDecimal.ONE).getQuadratureAmountWithRect());
		call(job, "updateFlagBalanceImport", "S");
		// Expected results: revenue 1000 and materials 600 give 1000 - 600 = 400 on items 340, 930
		// and 2330. The bank's 500 shows on 2080 and 3070, and the squaring item 9999 holds 0.
		String[][] expected = { { "30", "1000" }, { "330", "600" }, { "340", "400" }, { "930", "400" }, { "2330", "400" }, { "2080", "500" }, { "3070", "500" }, { "9999", "0" } };
		for (String[] e : expected)
			assertEquals(e[0], 0, new BigDecimal(e[1]).compareTo((BigDecimal) rows("SELECT IMPOBLN FROM {CRDIB00F} WHERE PROGANL = 1 AND CODVOCE = ?", new BigDecimal(e[0])).get(0)[0]));
		assertTrue(EnterpriseCrisisUtils.retrieverSquadrature(BigDecimal.ONE));
		assertEquals("S", EnterpriseCrisisUtils.getInfoAnalisys(BigDecimal.ONE).get("BLNIMPORT"));
		assertTrue(rows("SELECT * FROM {CRDIB00F} WHERE PROGANL = 2").isEmpty());
	}

	@Test
	public void unbalancedBalanceIsNotSquared() throws Exception {
		// A nonzero total of 25 on squaring item 9999 of analysis 2 must make the check report it
		// as not squared.
		exec("INSERT INTO {CRDIB00F} (PROGANL, PROGRICL, TPSCHEMA, CODVOCE, TPRIGA, IMPOBLN) VALUES (2, 1, 'SP', 9999, 'TO', 25)");
		assertFalse(EnterpriseCrisisUtils.retrieverSquadrature(new BigDecimal(2)));
	}

	@Test
	public void reopenAndDeleteAnalysis() throws Exception {
		// Both analyses get a questionnaire row, so the delete can be seen to remove only the rows
		// of analysis 2.
		for (int p = 1; p <= 2; p++)
			exec("INSERT INTO {CRDIQ00F} (PROGANL, PROGGRP, PROGRIGA, DOMANDA) VALUES (?, 1, 1, 'Domanda')", p);
		EnterpriseCrisisUtils.reopenAnlysis("AP", BigDecimal.ONE);
		assertEquals("AP", EnterpriseCrisisUtils.getInfoAnalisys(BigDecimal.ONE).get("STATOANL"));
		EnterpriseCrisisUtils.deleteAnalysis(new BigDecimal(2));
		assertTrue(EnterpriseCrisisUtils.getInfoAnalisys(new BigDecimal(2)).isEmpty());
		// After the delete, one questionnaire row and one header remain, both for analysis 1.
		assertEquals(1, rows("SELECT * FROM {CRDIQ00F}").size());
		assertEquals(1, rows("SELECT * FROM {CRDIA00F}").size());
	}

	@Test
	public void profitOfThePastYearWithTheFiscalYearFromMarchInALeapYear() throws Exception {
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01DD' AND XCODTB = 'D'");
		// Replaces any 01DD/D row with one whose XDATTB is 58 blanks followed by four digits.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01DD', 'D', ?)", String.format("%58s0103", ""));
		// Analysis 1 is dated 20230228 with a CE total of 700 on item 930. The profit for the year
		// before 20240131 is expected to come from it, across the February end of 2024, a leap
		// year.
		exec("UPDATE {CRDIA00F} SET DATAANL = 20230228 WHERE PROGRIGA = 1");
		exec("INSERT INTO {CRDIB00F} (PROGANL, PROGRICL, TPSCHEMA, CODVOCE, TPRIGA, IMPOBLN) VALUES (1, 1, 'CE', 930, 'TO', 700)");
		assertEquals(0, new BigDecimal(700).compareTo(EnterpriseCrisisUtils.getProfitPastYear(new BigDecimal(20240131))));
	}

	@Test
	public void freeSchemaNumeratorEditKeepsTheItemTotal() throws Exception {
		// Every settings row is pointed at schema T1, and the cached settings are refreshed so the
		// provider reads T1.
		exec("UPDATE {FTPSET55F} SET SCDSCR = 'T1'");
		SettingsUtils.getInstance().refreshSettings();
		exec("DELETE FROM {CRDIRT0F}");
		exec("INSERT INTO {CRDIRT0F} (PROGRIGA, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, TOTVOCE) VALUES (1, 'T1', 100, 'Incassi', 'DT', 230)");
		FinancialReclassifiedOfReferenceProvider p = new FinancialReclassifiedOfReferenceProvider(new HashSet<>());
		// The editable flag column is added first, so index 0 in setValue below addresses it;
		// PROGRIGA is marked as the identity column.
		p.getMetadata().add(new ColumnMetadata.Builder(FinancialReclassifiedOfReferenceView.TNUMDEN).withTitle("n/d").withDataType(DataType.STRING).withDefaulObjcet("").isEditable().build());
		p.getMetadata().add(new ColumnMetadata.Builder(FinancialReclassifiedOfReferenceView.PROGRIGA).withTitle("riga").withDataType(DataType.DECIMAL).withDefaulObjcet(BigDecimal.ZERO).isIdentity().build());
		// inputChanged loads the T1 rows; the first element of getElements is the seeded row.
		p.inputChanged(null, null, new Object());
		p.setValue(0, (SimpleRecord) p.getElements(null)[0], "N");
		p.persist();
		// After persist the flag is N and TOTVOCE is still 230.
		assertEquals("N 230", line(rows("SELECT TNUMDEN, TOTVOCE FROM {CRDIRT0F}").get(0)));
	}

	@Test
	public void updatingTheQuestionnaireDropsTheOpenQuestionnairesOfEveryAnalysis() throws Exception {
		for (int p = 1; p <= 2; p++)
			exec("INSERT INTO {CRDIQ00F} (PROGANL, PROGGRP, PROGRIGA, DOMANDA) VALUES (?, 1, 1, 'Domanda')", p);
		Shell shell = new Shell(Display.getDefault());
		List<String> messages = new ArrayList<>();
		UiTestSupport.closeDialogs(shell, messages); // answers yes to the question
		// Expected to ask exactly once and then delete the open questionnaires of both analyses.
		QuestionnaireConfigurationView.getQuestionnaireOpen();
		shell.dispose();
		assertEquals(1, messages.size());
		assertTrue(rows("SELECT * FROM {CRDIQ00F}").isEmpty());
	}

	@Test
	public void aNewQuestionGoesToTheChosenOfTwoTitlesWithTheSameText() throws Exception {
		exec("DELETE FROM {CRDIC00F}");
		// Two title rows (FLAGRGTI S) with the same text, each as row 1 of groups 1 and 2, so only
		// the group tells them apart.
		for (int g = 1; g <= 2; g++)
			exec("INSERT INTO {CRDIC00F} (PROGGRP, PROGRIGA, DOMANDA, FLAGRGTI) VALUES (?, 1, 'Liquidita', 'S')", g);
		Shell shell = new Shell(Display.getDefault());
		EnterpriseQuestionnaireConfigurationNewDialog dialog = new EnterpriseQuestionnaireConfigurationNewDialog(shell);
		// create builds the widgets without opening the dialog, so the fields can be set directly.
		dialog.create();
		((Combo) UiTestSupport.field(dialog, "comboTitol")).select(2);
		((FormattedText) UiTestSupport.field(dialog, "questionText")).setValue("Incassi regolari?");
		call(dialog, "okPressed");
		shell.dispose();
		// The only non-title row must be row 2 of group 2, under the title picked in the combo.
		assertEquals("2 2", line(rows("SELECT PROGGRP, PROGRIGA FROM {CRDIC00F} WHERE FLAGRGTI <> 'S'").get(0)));
	}
}
