/*
 * Tests the UK VAT return against the host database: extraction from VAT movements into a header
 * and per-box details, manual and reversal details, XML creation with its submission command, and
 * the VAT code to supply-type mapping. setUp empties the return and movement tables, then seeds a
 * company row, two registers S1 and P1 and two VAT codes, V20 and Z0. extract adds one sale and
 * one purchase and runs the extraction for January to March 2024, and the other tests build on the
 * header it returns. Messages from dialogs are collected through UiTestSupport.closeDialogs and
 * asserted as texts.
 */
package it.smi.adex.views.vatDeclarationGb;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.line;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.Messages;
import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.vatDeclarationGb.VatCodesExtensionProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.vatDeclaration.DataExtractorVatDeclarationGb;
import it.smi.adex.utils.vatDeclaration.VatDeclarationGbUtils;
import it.smi.adex.vatdeclarationgb.xml.CreateXmlGb;

/** UK VAT return: extraction, boxes and manual detail, XML and submission command, VAT code to box mapping. */
public class VatDeclarationGbTest {

	private final Display display = Display.getDefault();
	private Shell shell;
	/**
	 * Filled through UiTestSupport.closeDialogs with the texts of dialogs shown during a test.
	 */
	private final List<String> messages = new ArrayList<>();

	@BeforeClass
	public static void host() throws Exception {
		HostTestSupport.signOn();
		UiTestSupport.images();
	}

	@Before
	public void setUp() throws Exception {
		shell = new Shell(display);
		shell.open();
		UiTestSupport.closeDialogs(shell, messages);
		// Every table is emptied before each test, so a lookup of the first CGUKT00F row always
		// finds the header this test extracted.
		for (String t : new String[] { "CGUKT00F", "CGUKD00F", "CGUKI00F", "CGMOV00F", "CGMPI00F", "ABAZI00F" })
			exec("DELETE FROM {" + t + "}");
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB IN ('01GI', '01CI')");
		exec("INSERT INTO {ABAZI00F} (NRRGPA, DATIPA) VALUES (3, ?)", String.format("%224sGB", ""));
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'S1', ?), ('01GI', 'P1', ?), ('01CI', 'V20', ?), ('01CI', 'Z0', ?)",
				String.format("%-50sX      ", "S1      Sales"), String.format("%-50sX     A", "P1      Purchases"),
				String.format("%-28s2000%-76s*", "V20     Standard 20%", ""), String.format("%-28s0000%-76s*", "Z0      Zero rated", ""));
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Posts one movement on 10 February 2024 with VAT code V20; callers sign sales negative and
	 * purchases positive.
	 */
	private static void movement(String register, int nonp, String amount, String tax) throws Exception {
		exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, DTRGCM, DTIVCM, CDIVCM, IMPOCM, IMPSCM, TPMVCM) VALUES ('2024', ?, ?, 2, 20240210, 20240210, 'V20', ?, ?, 'I')",
				register, nonp, new BigDecimal(amount), new BigDecimal(tax));
	}

	/** Extracts the first quarter of 2024 with a sale and a purchase; returns the header id. */
	private BigDecimal extract() throws Exception {
		movement("S1", 1, "-1000", "-200");
		movement("P1", 2, "500", "100");
		// The period is given as yyyymmdd strings plus year 2024 and months 1 to 3, the values the
		// header test reads back.
		DataExtractorVatDeclarationGb.extract("20240101", "20240331", new BigDecimal(2024), BigDecimal.ONE, new BigDecimal(3), BigDecimal.ONE);
		return (BigDecimal) rows("SELECT PROGID FROM {CGUKT00F}").get(0)[0];
	}

	@Test
	public void extractionWritesOneDetailPerBoxRegisterAndVatCode() throws Exception {
		BigDecimal progid = extract();
		// The status and error columns add only trailing blanks, which trim removes, so the header
		// has no errors.
		assertEquals("2024 1 3", line(rows("SELECT ANNO, DAMESE, AMESE, STATO, ERRORI FROM {CGUKT00F}").get(0)).trim());
		List<Object[]> d = rows("SELECT RIFIMPO, REGIVA, CODIVA, IMPODETT FROM {CGUKD00F} WHERE PROGTST = ? ORDER BY RIFIMPO", progid);
		assertEquals(4, d.size());
		// Signs are normalised: the sale of -1000/-200 gives box 1 200.00 and box 6 1000.00, and
		// the purchase gives box 4 100.00 and box 7 500.00.
		assertEquals("B1 S1 V20 200.00|B4 P1 V20 100.00|B6 S1 V20 1000.00|B7 P1 V20 500.00",
				line(d.get(0)) + "|" + line(d.get(1)) + "|" + line(d.get(2)) + "|" + line(d.get(3)));
	}

	/** A quarter with purchases only: boxes 6 and 8 both zero meet the rule box 6 >= box 8. */
	@Test
	public void purchasesOnlyPassTheBoxChecks() throws Exception {
		movement("P1", 2, "500", "100");
		// With no sales, boxes 6 and 8 are both zero, and the header is still written without
		// errors.
		DataExtractorVatDeclarationGb.extract("20240101", "20240331", new BigDecimal(2024), BigDecimal.ONE, new BigDecimal(3), BigDecimal.ONE);
		assertEquals("2024 1 3", line(rows("SELECT ANNO, DAMESE, AMESE, STATO, ERRORI FROM {CGUKT00F}").get(0)).trim());
	}

	@Test
	public void periodWithoutMovementsGivesItsMessage() throws Exception {
		DataExtractorVatDeclarationGb.extract("20230101", "20230331", new BigDecimal(2023), BigDecimal.ONE, new BigDecimal(3), BigDecimal.ONE);
		assertEquals(0, rows("SELECT * FROM {CGUKT00F}").size());
		// No movements in 2023: no header is written and exactly one message is shown.
		assertTrue(messages.toString(), messages.size() == 1 && messages.get(0).contains(Messages.gbmsgextrazionenorecord));
	}

	@Test
	public void manualDetailIsAddedToItsBox() throws Exception {
		BigDecimal progid = extract();
		// Detail 10 adds -50 to box 1: 200 - 50 = 150, and box 5 becomes 150 - 100 = 50.
		new VatDetailGbNewDialog(shell, new BigDecimal(10), progid, "B1", false, BigDecimal.ZERO, "S1", "V20").insertDetail(new BigDecimal(10), progid, "B1", "S1", "V20",
				new BigDecimal("-50"));
		// The view reads the header id from this static field when it builds, so it must be set
		// before createPartControl.
		VatDeclarationView.progTst = progid.toString();
		new VatDeclarationView().createPartControl(shell);
		assertEquals("150.00", ((Text) XWT.findElementByName(shell, "BOX1")).getText());
		assertEquals("50.00", ((Text) XWT.findElementByName(shell, "BOX5")).getText());
		assertEquals("1000.00", ((Text) XWT.findElementByName(shell, "BOX6")).getText());
		// Only box 1 received a manual detail, and only its label is visible.
		assertTrue(((Label) XWT.findElementByName(shell, "omino1")).getVisible() && !((Label) XWT.findElementByName(shell, "omino6")).getVisible());
		assertEquals("1 ADEXDEMO", line(rows("SELECT MANUDETT, UTENTE FROM {CGUKD00F} WHERE PROGID = 10").get(0)));
	}

	@Test
	public void xmlIsWrittenStoredAndTheMissingSubmissionCommandReported() throws Exception {
		BigDecimal progid = extract();
		File dir = Files.createTempDirectory("vatgb").toFile();
		// Every output path points at the temp directory; the command path names submit.bat, which
		// is never created there.
		exec("UPDATE {FTPSET55F} SET WINPATHUK = ?, LINPATHUK = ?, OSXPATHUK = ?, BATPATHUK = ?", dir.getPath(), dir.getPath(), dir.getPath(),
				new File(dir, "submit.bat").getPath());
		// Settings are reread so that the new paths take effect.
		SettingsUtils.getInstance().refreshSettings();
		exec("DELETE FROM {ABFIS00F}");
		// The GB prefix is stripped before the insert, so the stored number is 123456789.
		exec("INSERT INTO {ABFIS00F} (PIVAFI) VALUES ('GB123456789')".replace("GB", ""));
		// Boxes 6 and 7 get fractions so the XML shows them rounded to whole units: 1000.4 becomes
		// 1000 and 500.6 becomes 501, while box 5 keeps two decimals.
		exec("UPDATE {CGUKT00F} SET IMPO1 = 200, IMPO3 = 200, IMPO4 = 100, IMPO5 = 100, IMPO6 = 1000.4, IMPO7 = 500.6");
		CreateXmlGb.createXml("20240101", "20240331", progid);
		Object[] t = rows("SELECT STATO, NOMEFILE FROM {CGUKT00F}").get(0);
		assertEquals("I", t[0].toString().trim());
		String xml = new String(Files.readAllBytes(VatDeclarationGbUtils.showFileXML(progid.toString()).toPath()));
		for (String s : new String[] { "<VATNO>123456789</VATNO>", "<PERIODFROM>2024-01-01</PERIODFROM>", "<BOX5>100.00</BOX5>", "<BOX6>1000</BOX6>", "<BOX7>501</BOX7>" })
			assertTrue(s, xml.contains(s));
		assertTrue(new File(dir, t[1].toString().trim()).exists());
		assertTrue(VatDeclarationGbUtils.notModify(progid));
		try {
			// Running the submission command must throw, with a message that starts with the
			// bat-execution error text.
			VatDeclarationGbUtils.batXmlExecute();
			fail("the submission command cannot run here");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Errore in esecuzione bat"));
		}
	}

	/** "0012345678" keeps 8 digits once its leading zeros are dropped: they are taken whole. */
	@Test
	public void aVatNumberWithLeadingZerosThatKeepsFewerThanNineDigitsIsTakenWhole() throws Exception {
		BigDecimal progid = extract();
		File dir = Files.createTempDirectory("vatgb").toFile();
		// No command path is set, since this test only writes the XML.
		exec("UPDATE {FTPSET55F} SET WINPATHUK = ?, LINPATHUK = ?, OSXPATHUK = ?", dir.getPath(), dir.getPath(), dir.getPath());
		SettingsUtils.getInstance().refreshSettings();
		exec("DELETE FROM {ABFIS00F}");
		exec("INSERT INTO {ABFIS00F} (PIVAFI) VALUES ('0012345678')");
		CreateXmlGb.createXml("20240101", "20240331", progid);
		String xml = new String(Files.readAllBytes(VatDeclarationGbUtils.showFileXML(progid.toString()).toPath()));
		assertTrue(xml, xml.contains("<VATNO>12345678</VATNO>"));
	}

	/** A reversal whose amount is cleared writes the cancelling row and a zero row, as the Italian dialog does. */
	@Test
	public void reversalWithTheAmountClearedWritesTheCancellingRowAndAZeroRow() throws Exception {
		BigDecimal progid = extract();
		// Reversal dialog for detail 100 against box 1 with amount 200.00; it opens without
		// blocking so the test can edit the field and press OK.
		VatDetailGbNewDialog d = new VatDetailGbNewDialog(shell, new BigDecimal(100), progid, "B1", true, new BigDecimal("200.00"), "S", "V2");
		d.setBlockOnOpen(false);
		d.open();
		((FormattedText) UiTestSupport.field(d, "importo")).getControl().setText("");
		UiTestSupport.press(d.getShell(), IDialogConstants.OK_ID);
		List<Object[]> r = rows("SELECT PROGID, IMPODETT FROM {CGUKD00F} WHERE PROGID >= 100 ORDER BY PROGID");
		assertEquals(2, r.size());
		// The cancelling row 100 holds -200.00 and the cleared amount adds row 101 with 0.00.
		assertEquals("100 -200.00|101 0.00", line(r.get(0)) + "|" + line(r.get(1)));
	}

	@Test
	public void vatCodeMappingSavesTheSupplyType() throws Exception {
		VatCodesExtensionProvider p = new VatCodesExtensionProvider();
		// Without a view, the columns are declared here: code at index 0, supply type at index 1,
		// and found as a work field.
		for (String c : new String[] { VatCodesExtensionView.COD_IVA, VatCodesExtensionView.TIPO_CESS })
			p.getMetadata().add(new ColumnMetadata.Builder(c).withTitle(c).withDataType(DataType.STRING).withDefaulObjcet("").isEditable().build());
		p.getMetadata().add(new ColumnMetadata.Builder(VatCodesExtensionView.FOUND).withTitle("found").withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield().build());
		p.inputChanged(null, null, new Object());
		Object[] codes = p.getElements(null);
		assertEquals(2, codes.length);
		// Index 1 is the supply-type column: V20 gets B and Z0 gets S, in the order the provider
		// lists the two seeded codes.
		p.setValue(1, (SimpleRecord) codes[0], "B");
		p.setValue(1, (SimpleRecord) codes[1], "S");
		p.persist();
		List<Object[]> r = rows("SELECT TABGACI, TIPOCESS FROM {CGUKI00F} ORDER BY TABGACI");
		assertEquals("V20 B|Z0 S", line(r.get(0)) + "|" + line(r.get(1)));
	}
}
