/*
 * Tests the model 347 flow on the shared host database. declaration() empties the 347 tables,
 * seeds a company, register V1 of type B, a province mapping, two customers and their movements,
 * runs the 2023 extraction with send type B and loads the declaration list. Each test then drives
 * dialogs (opened non-blocking, confirmed with press), providers or the text-file job, and
 * compares host rows or file lines. setUp hooks closeDialogs to the messages list, so message
 * boxes are collected and tests can assert on their text.
 */
package it.smi.adex.views.mod347;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static it.smi.adex.UiTestSupport.load;
import static it.smi.adex.UiTestSupport.press;
import static it.smi.adex.UiTestSupport.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.Messages;
import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.mod347.Mod347CustomersSuppliersDetailProvider;
import it.smi.adex.contentproviders.mod347.Mod347ProvincesExtensionProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347SendTypeEnum;
import it.smi.adex.perspectives.Mod347ProvincesExtensionPerspective;
import it.smi.adex.perspectives.Mod347VatRegistersExtensionPerspective;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.mod347.Mod347CheckPreFileCreation;
import it.smi.adex.utils.mod347.Mod347DataExtractor;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;

/** Model 347: extraction, checklist edits, AEAT text file, province and VAT register mappings. */
public class Mod347Test {

	private final Display display = Display.getDefault();
	private Shell shell;
	/**
	 * JUnit 4 creates a new instance per test, so each test starts with an empty list, which
	 * closeDialogs fills with dialog texts.
	 */
	private final List<String> messages = new ArrayList<>();

	@BeforeClass
	public static void host() throws Exception {
		HostTestSupport.signOn();
		UiTestSupport.images();
	}

	@Before
	public void setUp() {
		shell = new Shell(display);
		UiTestSupport.closeDialogs(shell, messages);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Calls toString before trimming, so a null value throws NullPointerException.
	 */
	private static String trim(Object o) {
		return o.toString().trim();
	}

	/**
	 * Writes two CGMOV00F rows under one NONPCM: row 1 carries the account, row 2 the VAT code,
	 * taxable amount and tax. Both use the date for operation and registration, year '2023' and
	 * register 'V1'.
	 */
	private static void movement(int nonp, int date, String account, String vatCode, String amount, String tax) throws Exception {
		exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, DTOPCM, DTRGCM, CONTCM, TPMVCM) VALUES ('2023', 'V1', ?, 1, ?, ?, ?, 'I')", nonp, date, date, account);
		exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, DTOPCM, DTRGCM, CDIVCM, IMPOCM, IMPSCM, TPMVCM) VALUES ('2023', 'V1', ?, 2, ?, ?, ?, ?, ?, 'I')",
				nonp, date, date, vatCode, new BigDecimal(amount), new BigDecimal(tax));
	}

	/** A declaration of 2023 with two customers (Spanish and French), as the extraction leaves it; returns its list row. */
	private SimpleRecord declaration() throws Exception {
		// Eight tables are emptied in full, while CGANA00F, CGPCO00F and SMTAB00F lose only the
		// rows this helper re-inserts.
		for (String t : new String[] { "CG347T0F", "CG347D0F", "CG347S0F", "CG347I0F", "CGMOV00F", "CG347G0F", "CG347P0F", "ABFIS00F" })
			exec("DELETE FROM {" + t + "}");
		exec("DELETE FROM {CGANA00F} WHERE CONTCA IN ('C001', 'C002')");
		exec("DELETE FROM {CGPCO00F} WHERE CONTCP IN ('C001', 'C002')");
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01GI'");
		exec("INSERT INTO {ABFIS00F} (PIVAFI, DENOFI) VALUES ('B12345678', 'Empresa SL')");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V1', 'V1      Ventas')");
		exec("INSERT INTO {CG347G0F} (TABGAGI, TPOPE) VALUES ('V1', 'B')");
		// Maps province code 28 to the registry value 'MI', which C001 carries in PROVCA.
		exec("INSERT INTO {CG347P0F} (CDPROV, DESCPROV, TABGAVP) VALUES ('28', 'Madrid', 'MI')");
		exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP) VALUES ('C001', 'Cliente Uno'), ('C002', 'Client Deux')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, PIVACA, PROVCA) VALUES ('C001', 'ES', 'A11111111', 'MI'), ('C002', 'FR', 'FR12345678901', '')");
		// C001 has -1000 with -210 tax in February; C002 has -500 with no tax in July.
		movement(1, 20230215, "C001", "21", "-1000", "-210");
		movement(2, 20230710, "C002", "E1", "-500", "0");
		Mod347DataExtractor.extract(Mod347SendTypeEnum.B, new BigDecimal(2023));
		List<SimpleRecord> l = records(load(new Mod347DeclarationsListView(), shell));
		// The extraction is expected to produce exactly one declaration in the list.
		assertEquals(1, l.size());
		return l.get(0);
	}

	@Test
	public void extractionWritesTheHeaderAndOneDetailPerCustomer() throws Exception {
		SimpleRecord header = declaration();
		assertEquals(new BigDecimal(2023), header.getBigDecimal("CG347T0F.ANNO"));
		Object[] t = rows("SELECT STATO, ERRORI, NIFDICH, DENOM, NRECDET, TOTIMPO FROM {CG347T0F}").get(0);
		// STATO and ERRORI are blank, there are 2 details, and the total is 1710.00 = 1000 + 210 +
		// 500.
		assertEquals(" | |B12345678|Empresa SL|2|1710.00", trim(t[0]) + " |" + trim(t[1]) + " |" + trim(t[2]) + "|" + trim(t[3]) + "|" + t[4] + "|" + t[5]);
		List<Object[]> d = rows("SELECT NIFDICH, NIFOPCOM, CODOPCOM, DENOM, CODPROV, TPOPE, IMPOPANN, IMPOP1TRM, IMPOP3TRM FROM {CG347D0F} ORDER BY PROGID");
		assertEquals(2, d.size());
		// C001's detail is 1210.00 = 1000 + 210, all in the first quarter because the movement is
		// in February. Its province is 28 through the MI mapping, and its NIFOPCOM is empty.
		assertEquals("A11111111||Cliente Uno|28|B|1210.00|1210.00|0.00", trim(d.get(0)[0]) + "|" + trim(d.get(0)[1]) + "|" + trim(d.get(0)[3]) + "|"
				+ trim(d.get(0)[4]) + "|" + trim(d.get(0)[5]) + "|" + d.get(0)[6] + "|" + d.get(0)[7] + "|" + d.get(0)[8]);
		// For the French customer the VAT number goes to NIFOPCOM and CODOPCOM is 'FR'. Its 500.00
		// falls in the third quarter (July).
		assertEquals("FR12345678901|FR|500.00|500.00", trim(d.get(1)[1]) + "|" + trim(d.get(1)[2]) + "|" + d.get(1)[6] + "|" + d.get(1)[8]);
		// The extraction also logs a step row 'E' for PROGTST 1.
		assertEquals("E", trim(rows("SELECT TPOPER FROM {CG347S0F} WHERE PROGTST = 1").get(0)[0]));
	}

	/** Each re-extraction writes one header of its own, taken from the latest one of the year. */
	@Test
	public void secondReExtractionWritesOneHeader() throws Exception {
		declaration();
		Mod347DataExtractor.extract(Mod347SendTypeEnum.S, new BigDecimal(2023));
		Mod347DataExtractor.extract(Mod347SendTypeEnum.S, new BigDecimal(2023));
		// Each row is PROGID and its count, so the expected value means PROGIDs 1, 2 and 3 with
		// one header each.
		assertEquals("[1 1, 2 1, 3 1]", rows("SELECT PROGID, COUNT(*) FROM {CG347T0F} GROUP BY PROGID ORDER BY PROGID")
				.stream().map(HostTestSupport::line).toList().toString());
	}

	@Test
	public void customerModificationSetsTheLegalRepresentativeAndMarksTheRowsMaintained() throws Exception {
		SimpleRecord header = declaration();
		Mod347CustomersSuppliersDetailModifyDialog dialog = new Mod347CustomersSuppliersDetailModifyDialog(shell, header);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Combo vat = (Combo) XWT.findElementByName(dialog.getShell(), "vatNumberCombo");
		// One item per extracted customer; picking index 1 is expected to set the representative
		// on the first detail by PROGID and mark it 'S', leaving the other blank.
		assertEquals(2, vat.getItemCount());
		vat.select(1);
		((Text) XWT.findElementByName(dialog.getShell(), "vatNumberRepresentantLegal")).setText("X1234567L");
		press(dialog.getShell(), IDialogConstants.OK_ID);
		List<Object[]> d = rows("SELECT NIFRAPLEG, MANUSOSP FROM {CG347D0F} ORDER BY PROGID");
		assertEquals("X1234567L S", trim(d.get(0)[0]) + " " + trim(d.get(0)[1]));
		assertEquals("", trim(d.get(1)[0]) + trim(d.get(1)[1]));
	}

	@Test
	public void newOperationWithoutTypeIsRefused() throws Exception {
		SimpleRecord header = declaration();
		Text title = new Text(shell, SWT.NONE);
		title.setText("A11111111");
		// A null customer and null operation open the dialog for a new operation, and no type is
		// chosen before OK.
		Mod347OperationsDetailModifyDialog dialog = new Mod347OperationsDetailModifyDialog(shell, title, header, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		press(dialog.getShell(), IDialogConstants.OK_ID);
		// Exactly one message, naming the missing type, and the detail count stays at the two
		// extracted rows.
		assertTrue(messages.toString(), messages.size() == 1 && messages.get(0).contains(Messages.tipooperazionemancante));
		assertEquals(2, rows("SELECT * FROM {CG347D0F}").size());
		// The refusal leaves the dialog open, so it is closed here.
		dialog.close();
	}

	@Test
	public void fileCreationWritesTheAeatRecordsAndStoresTheZip() throws Exception {
		SimpleRecord header = declaration();
		File dir = Files.createTempDirectory("mod347").toFile();
		// The same temp dir is set for all three platform path columns, and refreshSettings
		// reloads them before the job reads the target dir.
		exec("UPDATE {FTPSET55F} SET WIN347 = ?, LIN347 = ?, OSX347 = ?", dir.getPath(), dir.getPath(), dir.getPath());
		SettingsUtils.getInstance().refreshSettings();
		exec("INSERT INTO {CG347I0F} (PROGID, PROGTST, TIPREG, NIFPROP, DENOM, IMPOPER, SITIMM, RIFCATAS, CODPROV) VALUES (1, 1, 2, 'A11111111', 'Cliente Uno', 900, 1, '9872023VH5797S0001WX', '28')");
		// Without step rows CD, CO and CI the check fails with the confirmation message; once they
		// are inserted it passes.
		assertTrue(!Mod347CheckPreFileCreation.checkPreFileCreation(header) && messages.get(0).contains(Messages.msgtutteleattivitadevonoessereconfermate347));
		for (String step : new String[] { "CD", "CO", "CI" })
			exec("INSERT INTO {CG347S0F} (PROGTST, TPOPER) VALUES (1, ?)", step);
		assertTrue(Mod347CheckPreFileCreation.checkPreFileCreation(header));
		org.eclipse.core.runtime.jobs.Job job = Mod347Utils.getTextJob("347", header);
		job.schedule();
		// join waits for the job, so the zip and file exist before the assertions.
		job.join();
		// The zip, IDFILE and text name share 3470000000001. STATO becomes 'I' and an 'I' step row
		// is added.
		assertTrue(new File(dir, "3470000000001.zip").exists());
		Object[] t = rows("SELECT STATO, IDFILE, NOMEFILE FROM {CG347T0F} WHERE PROGID = 1").get(0);
		assertEquals("I 3470000000001 3470000000001.txt", trim(t[0]) + " " + t[1] + " " + trim(t[2]));
		assertEquals(1, rows("SELECT * FROM {CG347S0F} WHERE PROGTST = 1 AND TPOPER = 'I'").size());
		List<String> lines = Files.readAllLines(Mod347Utils.showFile(header).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
		// Four fixed-width lines of 500 characters each: the header, the two customer details and
		// the property, with names in upper case.
		assertEquals(4, lines.size());
		for (String l : lines)
			assertEquals(500, l.length());
		assertTrue(lines.get(0), lines.get(0).startsWith("13472023B12345678EMPRESA SL"));
		assertTrue(lines.get(1), lines.get(1).startsWith("23472023B12345678A11111111         CLIENTE UNO"));
		assertTrue(lines.get(2), lines.get(2).contains("FR12345678901"));
		assertTrue(lines.get(3), lines.get(3).startsWith("23472023B12345678A11111111         CLIENTE UNO") && lines.get(3).contains("9872023VH5797S0001WX"));
	}

	@Test
	public void cashYearOfASeparateOperationIsReportedOnlyWithTheCashAmount() throws Exception {
		SimpleRecord header = declaration();
		File dir = Files.createTempDirectory("mod347").toFile();
		exec("UPDATE {FTPSET55F} SET WIN347 = ?, LIN347 = ?, OSX347 = ?", dir.getPath(), dir.getPath(), dir.getPath());
		SettingsUtils.getInstance().refreshSettings();
		// Marks the French detail as a separate operation with a cash amount of 3000 and cash year
		// 2022.
		exec("UPDATE {CG347D0F} SET INVSEP = 'S', IMPCONT = 3000, ESCONT = 2022 WHERE CODOPCOM = 'FR'");
		for (String step : new String[] { "CD", "CO", "CI" })
			exec("INSERT INTO {CG347S0F} (PROGTST, TPOPER) VALUES (1, ?)", step);
		org.eclipse.core.runtime.jobs.Job job = Mod347Utils.getTextJob("347", header);
		job.schedule();
		job.join();
		// Index 2 is the French detail line, after the header and C001's line.
		String line = Files.readAllLines(Mod347Utils.showFile(header).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).get(2);
		assertTrue(line, line.contains("FR12345678901"));
		// IMPCONT (columns 101-115) is below 6000 and not reported, so neither is its year ESCONT (132-135)
		assertEquals(line, "000000000000000 0000", line.substring(100, 115) + " " + line.substring(131, 135));
	}

	@Test
	public void mappingPerspectivesSeedProvincesAndRegistersAndTheProvinceMappingIsSaved() throws Exception {
		exec("DELETE FROM {CG347P0F}");
		exec("DELETE FROM {CG347G0F}");
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01GI'");
		// Each XDATTB is padded to 56 characters plus one more: a blank for V1 and 'A' for A1. The
		// expected types are B for V1 and A for A1.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V1', ?), ('01GI', 'A1', ?)", String.format("%-56s ", "V1      Ventas"),
				String.format("%-56sA", "A1      Compras"));
		// A proxy whose every method returns null, so the perspectives' layout calls do nothing
		// while their seeding runs.
		IPageLayout layout = (IPageLayout) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPageLayout.class }, (p, m, a) -> null);
		new Mod347ProvincesExtensionPerspective().createInitialLayout(layout);
		new Mod347VatRegistersExtensionPerspective().createInitialLayout(layout);
		// The province perspective is expected to seed 52 rows into the emptied CG347P0F.
		assertEquals(52, rows("SELECT * FROM {CG347P0F}").size());
		assertEquals("A1 A V1 B", rows("SELECT TRIM(TABGAGI) || ' ' || TPOPE FROM {CG347G0F} ORDER BY TABGAGI").stream().map(r -> trim(r[0]))
				.reduce((a, b) -> a + " " + b).get());
		Mod347ProvincesExtensionProvider p = new Mod347ProvincesExtensionProvider();
		for (String c : new String[] { Mod347ProvincesExtensionView.COD_PROVINCIA, Mod347ProvincesExtensionView.DESC_PROVINCIA, Mod347ProvincesExtensionView.COD_PROVINCIA_GALILEO })
			p.getMetadata().add(new ColumnMetadata.Builder(c).withTitle(c).withDataType(DataType.STRING).withDefaulObjcet("").isEditable().build());
		// A non-null new input makes the provider load its elements.
		p.inputChanged(null, null, new Object());
		for (Object o : p.getElements(null)) {
			SimpleRecord r = (SimpleRecord) o;
			String code = r.getString(Mod347ProvincesExtensionView.COD_PROVINCIA).trim();
			if (code.equals("08") || code.equals("28"))
				p.setValue(2, r, code.equals("08") ? "BA" : "MA");
		}
		p.persist();
		// Only the two mapped provinces have a non-empty TABGAVP: 08 with BA and 28 with MA.
		assertEquals("08 BA 28 MA", rows("SELECT CDPROV || ' ' || TABGAVP FROM {CG347P0F} WHERE TABGAVP <> '' ORDER BY CDPROV").stream().map(r -> trim(r[0]))
				.reduce((a, b) -> a + " " + b).get());
	}

	/** A register mapped here while another session added its extension row is not saved: the save fails to the caller and the edit stays pending. */
	@Test
	public void failedSaveOfARegisterMappingReachesTheCallerAndStaysPending() throws Exception {
		exec("DELETE FROM {CG347G0F}");
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01GI'");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V1', 'V1      Ventas')");
		AbstractExtensionProvider p = load(new Mod347VatRegistersExtensionView(), shell);
		// The row is inserted directly after the provider has loaded, so the provider still treats
		// V1 as having no extension row.
		exec("INSERT INTO {CG347G0F} (TABGAGI, TPOPE) VALUES ('V1', 'A')");
		p.setValue(p.getMetadata().getMetadataIndex(Mod347VatRegistersExtensionView.TIPO_OPERAZIONE), records(p).get(0), "B");
		try {
			p.persist();
			// fail() throws an AssertionError, which is not a RuntimeException, so the catch does
			// not swallow it.
			fail();
		} catch (RuntimeException e) {
			// The failed persist leaves the edit pending.
			assertTrue(p.isDirty());
		}
	}

	/** A new operation whose amount fields are left empty is saved, with zero amounts. */
	@Test
	public void newOperationWithEmptyAmountsIsSavedWithZero() throws Exception {
		SimpleRecord header = declaration();
		// The static filter is set to the declaration's PROGID before the view loads, and the
		// provider is put into the view's field by reflection.
		Mod347CustomersSuppliersDetailProvider.setFilter(header.getBigDecimal("CG347T0F.PROGID"));
		Mod347CustomersSuppliersDetailView view = new Mod347CustomersSuppliersDetailView();
		UiTestSupport.set(view, Mod347CustomersSuppliersDetailView.class, "provider", new Mod347CustomersSuppliersDetailProvider());
		SimpleRecord customer = records(load(view, shell)).stream()
				.filter(r -> trim(r.get("NIFDICH")).equals("A11111111")).findFirst().get();
		Text title = new Text(shell, SWT.NONE);
		title.setText("A11111111");
		Mod347OperationsDetailModifyDialog dialog = new Mod347OperationsDetailModifyDialog(shell, title, header, customer, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		((Combo) XWT.findElementByName(dialog.getShell(), "operationType")).select(2);
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertTrue(messages.toString(), messages.isEmpty());
		// The new operation gets PROGID 3, after the two extracted details 1 and 2. Both amounts
		// are 0.00 and CONTANTI is blank.
		List<Object[]> d = rows("SELECT NIFDICH, TPOPE, IMPOPANN, IMPCONT, CONTANTI FROM {CG347D0F} WHERE PROGID = 3");
		assertEquals("A11111111 B 0.00 0.00 ", trim(d.get(0)[0]) + " " + trim(d.get(0)[1]) + " " + d.get(0)[2] + " " + d.get(0)[3] + " " + trim(d.get(0)[4]));
	}

	/** A new property whose amount is left empty is saved, with a zero amount. */
	@Test
	public void newPropertyWithEmptyAmountIsSavedWithZero() throws Exception {
		SimpleRecord header = declaration();
		// A null property opens the dialog for a new one; only the owner's VAT number is filled.
		Mod347PropertiesDataNewDialog dialog = new Mod347PropertiesDataNewDialog(shell, header, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		((Text) XWT.findElementByName(dialog.getShell(), "ownerVatNumber")).setText("A11111111");
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertTrue(messages.toString(), messages.isEmpty());
		List<Object[]> i = rows("SELECT NIFPROP, IMPOPER FROM {CG347I0F}");
		assertEquals("A11111111 0.00", trim(i.get(0)[0]) + " " + i.get(0)[1]);
	}

	/** A property whose province is missing from the province table still opens for editing. */
	@Test
	public void propertyWithAnUnknownProvinceOpensForEditing() throws Exception {
		SimpleRecord header = declaration();
		// The property uses province '08', but declaration() seeds only '28' into CG347P0F.
		exec("INSERT INTO {CG347I0F} (PROGID, PROGTST, TIPREG, NIFPROP, IMPOPER, SITIMM, CODPROV) VALUES (1, 1, 2, 'A11111111', 900, 1, '08')");
		// Static load setup for the properties view, done before load reads its rows.
		Mod347PropertiesDataView.setValLoadData(header, false);
		SimpleRecord property = records(load(new Mod347PropertiesDataView(), shell)).get(0);
		Mod347PropertiesDataNewDialog dialog = new Mod347PropertiesDataNewDialog(shell, header, property);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The owner's VAT number from the loaded record shows in the dialog.
		assertEquals("A11111111", ((Text) XWT.findElementByName(dialog.getShell(), "ownerVatNumber")).getText());
		dialog.close();
	}
}
