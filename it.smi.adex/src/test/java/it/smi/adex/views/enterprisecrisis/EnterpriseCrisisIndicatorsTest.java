/*
 * Exercises the enterprise-crisis features against the host database: balance PDF, index
 * calculation, the liquidity detail provider, DSCR import, degree of risk with closing, and the
 * report PDF. host writes the DSCR scheme, code and ledger name to FTPSET55F once. seed rebuilds
 * the analyses before each test: analysis 1 dated 20241231 with DIVESRZ 50, and analysis 2 dated
 * 20251231 with DIVESRZ 0, both in state AP. Each test adds balance, DSCR or risk rows through
 * balance, dscrSeed and riskSeed. The PDFs come from pdf, which runs a job's private steps
 * reflectively on a template read from the class path and returns the text of every page.
 */
package it.smi.adex.views.enterprisecrisis;

import static it.smi.adex.HostTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.jfree.chart.ChartUtilities;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.reporting.engine.classic.core.AbstractReportDefinition;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.CompoundDataFactory;
import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.SubReport;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SQLReportDataFactory;

import com.ibm.as400.access.AS400JDBCDriver;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.enterprisecrisis.EnterpriseCrisisInfoIndexDialogProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DscrSchemaEnum;
import it.smi.adex.enums.EnterpriseCrisisIndexEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.jobs.CreatePdfJob;
import it.smi.adex.jobs.EnterpriseCrisisCreateReportPdfJob;
import it.smi.adex.jobs.FinancialStatementPdfJob;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.charts.enterprisecrisis.AbstractEnterpriseCrisisChart;
import it.smi.adex.utils.charts.enterprisecrisis.EnterpriseCrisisChartUtils;
import it.smi.adex.utils.enterprisecrisis.CheckDegreeOfRisk;
import it.smi.adex.utils.enterprisecrisis.DscrUtils;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

/** Balance PDF, indicators, DSCR import, degree of risk, closing and report PDF. */
public class EnterpriseCrisisIndicatorsTest {

	private static final BigDecimal ONE = BigDecimal.ONE, TWO = new BigDecimal(2);

	@BeforeClass
	public static void host() throws Exception {
		signOn();
		UiTestSupport.images();
		Locale.setDefault(Locale.ITALY); // the charts show amounts in the currency of the user's country
		// These settings must match dscrSeed, which uses scheme T2, code F and ledger name AN1.
		exec("UPDATE {FTPSET55F} SET SETTAZN = 'S3', PATNETTO = 100, SCDSCR = 'T2', CDRCDSCR = 'F', ANLDSCR = 'AN1'");
		SettingsUtils.getInstance().refreshSettings();
	}

	@Before
	public void seed() throws Exception {
		// Also clears the DSCR tables and ABPAR00F, so each test seeds its own.
		for (String f : "CRDIA00F CRDIB00F CRDID00F CRDIE00F CRDIF00F CRDII00F CRDIQ00F CRDIX00F CRDIT00F CRDIRT0F RBIRP00F ABPAR00F".split(" "))
			exec("DELETE FROM {" + f + "}");
		for (int p = 1; p <= 2; p++)
			exec("INSERT INTO {CRDIA00F} (PROGRIGA, DATAANL, NOMEANL, STATOANL, DIVESRZ) VALUES (?, ?, ?, 'AP', ?)", p, 20231231 + p * 10000, "Analisi " + p, 50 * (2 - p));
	}

	private static void balance(int anl, int code, String desc, int amount, int rect, String cashFlow) throws Exception {
		// Writes one SP detail row whose PROGRICL and CODVOCE both equal code. IMPOBLN holds the
		// amount, IMPORETT the rectification and IMPOBLNG their difference, so 450 with -50 stores
		// 500, 450 and -50.
		exec("INSERT INTO {CRDIB00F} (PROGANL, PROGRICL, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, CASHFLOW, IMPOBLNG, IMPOBLN, IMPORETT) VALUES (?, ?, 'SP', ?, ?, 'DT', ?, ?, ?, ?)",
				anl, code, code, desc, cashFlow, amount - rect, amount, rect);
	}

	private static BigDecimal value(String sql, Object... values) throws Exception {
		// Reads the first column of the first row, and fails if the query returns no row.
		return (BigDecimal) rows(sql, values).get(0)[0];
	}

	@Test
	public void balancePdfListsTheBalanceOfTheAnalysis() throws Exception {
		balance(1, 30, "Ricavi vendite", 1234, 0, " ");
		balance(1, 2080, "Totale attivo", 450, -50, " ");
		balance(2, 30, "Ricavi vendite", 7777, 0, " ");
		String text = pdf(new FinancialStatementPdfJob(ONE), "financial_statement", ONE);
		assertTrue(text, text.contains("Analisi 1") && text.contains("Ricavi vendite") && text.contains("1234") && text.contains("Totale attivo") && text.contains("450"));
		// The amount of analysis 2 must not appear, since the report is run for analysis 1 only.
		assertFalse(text, text.contains("7777"));
	}

	@Test
	public void indexCalculationWritesIndicesAndSectorThresholds() throws Exception {
		int[][] items = { { 670, 30 }, { 30, 1000 }, { 2110, 400 }, { 2360, 200 }, { 3050, 800 }, { 2080, 500 }, { 2960, 25 }, { 2070, 120 }, { 1990, 150 } };
		for (int[] i : items)
			balance(1, i[0], "Voce " + i[0], i[1], 0, i[0] == 1990 ? "S" : " ");
		// A rectified item, 9999 with rectification 5, is seeded beside the nine items.
		balance(1, 2150, "Rettificata", 9999, 5, " ");
		balance(2, 670, "Oneri", 10, 0, " ");
		balance(2, 30, "Ricavi", 200, 0, " ");
		// A stale row with indices 99 for analysis 2, which must be rewritten rather than
		// duplicated.
		exec("INSERT INTO {CRDII00F} (PROGANL, IDXSOST, IDXADG) VALUES (2, 99, 99)");
		for (BigDecimal anl : new BigDecimal[] { ONE, TWO })
			EnterpriseCrisisIndexCalculationView.getInstance().calculationIndex(new BigDecimal(EnterpriseCrisisUtils.getInfoAnalisys(anl).get("DIVESRZ")), anl);
		String[] cols = "PATNETTO IDXSOST IDXADG IDXEQFNZ IDXLQT IDXIPT SPATNETTO SIDXSOST SIDXADG SIDXEQFNZ SIDXLQT SIDXIPT".split(" ");
		// Values pair with cols by position: the six indices first, then the six sector thresholds
		// with the S prefix.
		String[] expected = "350 3 18.75 15 30 5 100 3 7.6 93.7 0.5 4.9".split(" ");
		for (int c = 0; c < cols.length; c++)
			assertEquals(cols[c], 0, new BigDecimal(expected[c]).compareTo(value("SELECT " + cols[c] + " FROM {CRDII00F} WHERE PROGANL = 1")));
		assertEquals(1, rows("SELECT * FROM {CRDII00F} WHERE PROGANL = 2").size());
		// Analysis 2 keeps a single row, in which IDXSOST becomes 5 and IDXADG 0.
		assertEquals(0, new BigDecimal(5).compareTo(value("SELECT IDXSOST FROM {CRDII00F} WHERE PROGANL = 2")));
		assertEquals(0, BigDecimal.ZERO.compareTo(value("SELECT IDXADG FROM {CRDII00F} WHERE PROGANL = 2")));
	}

	@Test
	public void liquidityDetailListsEveryCashFlowItemBeyondTheFirstPage() throws Exception {
		// Seeds 61 items with CASHFLOW S and amounts 1 to 61, and every one of them must be
		// listed.
		for (int code = 1; code <= 61; code++)
			balance(1, code, "Voce " + code, code, 0, "S");
		balance(1, 2080, "Totale attivo", 500, 0, " ");
		exec("INSERT INTO {CRDII00F} (PROGANL, IDXLQT, NUMLQT, DENLQT) VALUES (1, 10, 50, 500)");
		Metadata md = new Metadata();
		md.add(new ColumnMetadata("voce", EnterpriseCrisisInfoIndexDialog.COD_VOCE, DataType.STRING, false, true, 0, false, false, 120));
		md.add(new ColumnMetadata("importo", EnterpriseCrisisInfoIndexDialog.IMPO_BLN, DataType.DECIMAL, false, true, 0, false, false, 200));
		EnterpriseCrisisInfoIndexDialogProvider p = new EnterpriseCrisisInfoIndexDialogProvider(md, ONE, EnterpriseCrisisIndexEnum.LQ);
		// The input must change before getElements, which returns the rows loaded at that point.
		p.inputChanged(null, null, new Object());
		StringBuilder codes = new StringBuilder(), expected = new StringBuilder();
		for (Object o : p.getElements(null))
			codes.append(((SimpleRecord) o).get(0).toString().trim()).append(' ');
		for (int code = 1; code <= 61; code++)
			expected.append(code).append(' ');
		// The 61 codes come in order, followed by the numerator, total-assets item 2080, the
		// denominator and the index rows.
		assertEquals(expected + "Numeratore 2080 Denominatore Indice ", codes.toString());
	}

	private static ArrayList<BigDecimal> dscrSeed(String analysis) throws Exception {
		// Registers the ledger name for code F. The refusal test passes AN2, which differs from
		// the AN1 setting.
		exec("INSERT INTO {ABPAR00F} (PGMCPA, MBRCPA, DATIPA) VALUES ('RBIR01', ?, 'F')", analysis);
		// Each row holds PROGRIGA, CODVOCE, DESCVOCE, TPRIGA, TNUMDEN, TOTVOCE and VOCECOLL.
		// Detail 100 collects ledger codes 10 and 11 into total 230, and detail 200 collects code
		// 20 into total 300.
		Object[][] scheme = { { 1, 100, "Incassi", "DT", "N", 230, "10,11" }, { 2, 230, "Totale entrate", "TO", " ", 0, " " },
				{ 3, 200, "Pagamenti", "DT", "D", 300, "20" }, { 4, 300, "Totale uscite", "TO", " ", 0, " " } };
		for (Object[] s : scheme)
			exec("INSERT INTO {CRDIRT0F} (PROGRIGA, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, TNUMDEN, TOTVOCE, VOCECOLL) VALUES (?, 'T2', ?, ?, ?, ?, ?, ?)", s);
		ArrayList<BigDecimal> dates = new ArrayList<>();
		// The period dates after 20241231, as getNextDates gives them, are stored as yyyyMMdd
		// decimals.
		DscrUtils.getNextDates("20241231").forEach(d -> dates.add(new BigDecimal(d.format(DateTimeFormatter.BASIC_ISO_DATE))));
		for (BigDecimal d : dates)
			for (int[] r : new int[][] { { 10, 100 }, { 11, 50 }, { 20, -60 }, { -1, d.equals(dates.get(0)) ? 1000 : 0 } })
				exec("INSERT INTO {RBIRP00F} (CDRCRW, NOMERW, PERIRW, CNRCRW, IMPORW) VALUES ('F', 'AN1', ?, ?, ?)", d, r[0], r[1]);
		return dates;
	}

	@Test
	public void dscrImportWritesPeriodsBalancesAndIndex() throws Exception {
		ArrayList<BigDecimal> dates = dscrSeed("AN1");
		assertTrue(DscrUtils.checkPreImport(AbstractInstaller.SmiVersion.V50, ONE, dates));
		DSCRImportJob job = new DSCRImportJob("dscr", AbstractInstaller.SmiVersion.V50, ONE, dates);
		assertTrue(job.run(new NullProgressMonitor()).isOK());
		// Adds the DSCR index of analysis 1 at 20241231 with scheme T2 to CRDII00F.
		DscrUtils.addIndexCRDII00F(ONE, new BigDecimal(20241231), DscrSchemaEnum.T2, false);
		// Each entry is CODVOCE, IMPO1 and IMP12. Item 100 is 100 + 50 = 150. Rows 999995 and
		// 999996 carry the numerator and denominator, and row 999999 their ratio: 1150 / 60 =
		// 19.17 and 2800 / 720 = 3.89.
		String[][] expected = { { "100", "150", "150" }, { "230", "150", "150" }, { "300", "-60", "-60" }, { "-1", "1000", "1990" }, { "99999", "1090", "2080" },
				{ "999995", "1150", "2800" }, { "999996", "60", "720" }, { "999999", "19.17", "3.89" } };
		for (String[] e : expected) {
			Object[] r = rows("SELECT IMPO1, IMP12 FROM {CRDIT00F} WHERE PROGANL = 1 AND CODVOCE = ?", new BigDecimal(e[0])).get(0);
			assertEquals(e[0], 0, new BigDecimal(e[1]).compareTo((BigDecimal) r[0]));
			assertEquals(e[0], 0, new BigDecimal(e[2]).compareTo((BigDecimal) r[1]));
		}
		// The analysis is flagged S as imported.
		assertEquals("S", EnterpriseCrisisUtils.getInfoAnalisys(ONE).get("DSCRIMPORT"));
		Object[] idx = rows("SELECT IDXDSCR, NUMDSCR, DENDSCR FROM {CRDII00F} WHERE PROGANL = 1").get(0);
		// The index row matches row 999999: 2800 / 720 = 3.888, rounded to 3.89.
		assertEquals(0, new BigDecimal("3.89").compareTo((BigDecimal) idx[0]));
		assertEquals(0, new BigDecimal(2800).compareTo((BigDecimal) idx[1]));
		assertEquals(0, new BigDecimal(720).compareTo((BigDecimal) idx[2]));
		// Nothing is imported for analysis 2.
		assertTrue(rows("SELECT * FROM {CRDIT00F} WHERE PROGANL = 2").isEmpty());
	}

	@Test
	public void dscrImportRefusedWhenTheAnalysisIsNotInTheLedger() throws Exception {
		// The same seed with ledger AN2 does not match the AN1 setting, so the pre-import check
		// refuses it.
		assertFalse(DscrUtils.checkPreImport(AbstractInstaller.SmiVersion.V50, ONE, dscrSeed("AN2")));
	}

	private static void riskSeed(int anl, int netAssets, int inailDebt) throws Exception {
		// Seeds each table the risk check reads for one analysis; only the net assets and
		// DEBPRESCA vary between calls.
		exec("INSERT INTO {CRDII00F} (PROGANL, PATNETTO, SPATNETTO) VALUES (?, ?, 0)", anl, netAssets);
		exec("INSERT INTO {CRDIX00F} (PROGANL, AMMRITPAG, TOTCONT, DEBPRESCA) VALUES (?, 100, 1000, ?)", anl, inailDebt);
		exec("INSERT INTO {CRDID00F} (PROGANL, DBTRSCAD, AMMRTB, IDXRTDPAG) VALUES (?, 100, 1000, 10)", anl);
		exec("INSERT INTO {CRDIF00F} (PROGANL, DBTFSCAD, DBTFNSCAD, IDXRTDPAG) VALUES (?, 100, 1000, 10)", anl);
		exec("INSERT INTO {CRDIE00F} (PROGANL, ESPCONBAN, TOTESP, PERESPSCA) VALUES (?, 100, 1000, 1)", anl);
		exec("INSERT INTO {CRDIQ00F} (PROGANL, PROGGRP, PROGRIGA, DOMANDA, RSPCNT, RSPDMN) VALUES (?, 1, 1, 'Domanda', 'S', 'S')", anl);
		exec("INSERT INTO {CRDIQ00F} (PROGANL, PROGGRP, PROGRIGA, DOMANDA, RSPCNT, RSPDMN, FLAGDMNF) VALUES (?, 2, 1, 'Domanda finale', 'S', 'S', 'S')", anl);
	}

	@Test
	public void degreeOfRiskThenClosing() throws Exception {
		riskSeed(1, 1000, 0);
		riskSeed(2, -500, 8000);
		// With true, analysis 1, with net assets 1000 and no debt, gets grade B and stays open.
		CheckDegreeOfRisk.determinesDegreeOfRisk(ONE, true);
		Map<String, String> info = EnterpriseCrisisUtils.getInfoAnalisys(ONE);
		assertEquals("B", info.get("GRDINSCR"));
		assertEquals("AP", info.get("STATOANL"));
		try {
			// With false, the analysis is also closed. The IllegalStateException comes only after
			// the writes, as the checks below show.
			CheckDegreeOfRisk.determinesDegreeOfRisk(TWO, false);
			fail("closing then hides the charts view of the workbench");
		} catch (IllegalStateException noWorkbench) {
		}
		info = EnterpriseCrisisUtils.getInfoAnalisys(TWO);
		// Analysis 2, with net assets -500 and debt 8000, gets grade A, state CS and the signed-on
		// user as UTENCHIU.
		assertEquals("A", info.get("GRDINSCR"));
		assertEquals("CS", info.get("STATOANL"));
		assertEquals("ADEXDEMO", rows("SELECT UTENCHIU FROM {CRDIA00F} WHERE PROGRIGA = 2").get(0)[0].toString().trim());
	}

	@Test
	public void noEmployeesAndNoOverdueSalariesIsNoDelay() throws Exception {
		riskSeed(1, 1000, 0);
		// Zeroes DBTRSCAD, AMMRTB and IDXRTDPAG, and grade B must still result.
		exec("UPDATE {CRDID00F} SET DBTRSCAD = 0, AMMRTB = 0, IDXRTDPAG = 0 WHERE PROGANL = 1");
		CheckDegreeOfRisk.determinesDegreeOfRisk(ONE, true);
		assertEquals("B", EnterpriseCrisisUtils.getInfoAnalisys(ONE).get("GRDINSCR"));
	}

	@Test
	public void reportPdfHoldsQuestionnaireBalanceAndDscr() throws Exception {
		riskSeed(1, 1000, 0);
		riskSeed(2, 2000, 0);
		balance(1, 30, "Ricavi vendite", 4321, 0, " ");
		balance(2, 30, "Ricavi vendite", 8765, 0, " ");
		// Adds one DSCR row and the index with its date for analysis 1, which the report must
		// show.
		exec("INSERT INTO {CRDIT00F} (PROGANL, PROGRICL, TPSCHEMA, CODVOCE, DESCVOCE, IMPO1) VALUES (1, 1, 'T2', 100, 'Incassi', 150)");
		exec("UPDATE {CRDII00F} SET IDXDSCR = 3.89, DTDSCR = 20241231 WHERE PROGANL = 1");
		Map<String, String> info = EnterpriseCrisisUtils.getInfoAnalisys(ONE);
		String text = pdf(new EnterpriseCrisisCreateReportPdfJob(ONE, info), "enterprise_crisis_report", ONE);
		for (String s : new String[] { "Analisi 1", "Domanda finale", "4321", "Incassi", "3.89", "20241231" })
			assertTrue(s + " in " + text, text.contains(s));
		// The amount of analysis 2, formatted with decimals, must not appear.
		assertFalse(text, text.contains("8765.00"));
	}

	/** The report as the PDF jobs make it, with the template read from the class path (the jobs read it from the bundle). */
	@SuppressWarnings("unchecked")
	private static String pdf(CreatePdfJob job, String template, BigDecimal analysis) throws Exception {
		// The reporting engine must be booted before a report can be read.
		ClassicEngineBoot.getInstance().start();
		MasterReport report;
		try (InputStream in = EnterpriseCrisisIndicatorsTest.class.getResourceAsStream("/report/" + template + ".prpt")) {
			// readReport is called reflectively with no target, since it is invoked as a static
			// method.
			report = (MasterReport) call(CreatePdfJob.class, null, "readReport", in);
		}
		Properties prop = new Properties();
		// The JDBC connection is opened with the naming property set to system.
		prop.setProperty("naming", "system");
		File out = File.createTempFile(template, ".pdf");
		try (Connection c = new AS400JDBCDriver().connect(StatementFactory.getAS400(), prop, null)) {
			// The master report and each subreport get a data factory on this one connection.
			rewire(report, c);
			for (SubReport sr : (Set<SubReport>) call(job.getClass(), job, "getSubReports", report))
				rewire(sr, c);
			// APROGRIGA selects the analysis the report reads.
			report.getParameterValues().put("APROGRIGA", analysis);
			if (job instanceof EnterpriseCrisisCreateReportPdfJob)
				for (AbstractEnterpriseCrisisChart chart : EnterpriseCrisisChartUtils.getCharts(EnterpriseCrisisUtils.getInfoAnalisys(analysis).get("DATAANL"), false)) {
					File png = File.createTempFile("chart", ".png");
					try (OutputStream os = new FileOutputStream(png)) {
						ChartUtilities.writeChartAsPNG(os, chart.getChart(), 1200, 600);
					}
					report.getParameterValues().put(chart.getKey(), png.getAbsolutePath());
				}
			// doTheWork writes the PDF through the FileOutputStream on out.
			call(CreatePdfJob.class, job, "doTheWork", report, null, new NullProgressMonitor(), new FileOutputStream(out));
		}
		PdfReader reader = new PdfReader(out.getPath());
		StringBuilder b = new StringBuilder();
		// PDF pages are numbered from 1.
		for (int p = 1; p <= reader.getNumberOfPages(); p++)
			b.append(new PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
		return b.toString();
	}

	private static void rewire(AbstractReportDefinition report, Connection c) {
		DataFactory df = report.getDataFactory();
		// For a compound factory, only its first member is used.
		if (df instanceof CompoundDataFactory)
			df = ((CompoundDataFactory) df).get(0);
		SQLReportDataFactory original = (SQLReportDataFactory) df, factory = new SQLReportDataFactory(c);
		// Only the first named query is copied into the new factory.
		String name = original.getQueryNames()[0];
		factory.setQuery(name, original.getQuery(name));
		report.setDataFactory(factory);
	}

	private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
		// Searches only the methods declared by the type itself, matching by name and argument
		// count, so with overloads of equal count the first one found is called.
		for (Method m : type.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}
}
