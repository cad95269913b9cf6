/*
 * Tests the Italian periodic VAT return screens against the host database. Dialogs, extension
 * providers and form views are built on a shell, driven through their widgets or through methods
 * invoked by call, and checked by querying the CGLQT00F headers and CGLQD00F details. Each test
 * starts from emptied tables and an SMTAB00F seeded with two sales registers, two VAT codes and
 * two activities. The dialog closer installed on the shell gathers the text of every message into
 * messages, which tests count and inspect. Views that take their month from setValLoadData get
 * that static state before they load, so the order of those calls matters.
 */
package it.smi.adex.views.itVatDeclaration;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static it.smi.adex.UiTestSupport.call;
import static it.smi.adex.UiTestSupport.find;
import static it.smi.adex.UiTestSupport.load;
import static it.smi.adex.UiTestSupport.press;
import static it.smi.adex.UiTestSupport.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.Messages;
import it.smi.adex.UiTestSupport;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.enums.TypeTrasmissionAbfis;
import it.smi.adex.itvatdeclaration.xml.CreateXmlVatDeclarationIT;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationDataExtractor;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.widgets.GridWrapper;

/**
 * LIPE review of VP fields and details, mappings, the warning on an unvalidated previous return, and the
 * extraction list's popup (confirm, restore, delete) before the XML.
 */
public class ItVatDeclarationViewsTest {

	private final Display display = Display.getDefault();
	/**
	 * A new shell for each test, disposed in tearDown; dialogs and views are parented to it.
	 */
	private Shell shell;
	/**
	 * JUnit creates a new instance for each test, so this list starts empty every time.
	 */
	private final List<String> messages = new ArrayList<>();

	@BeforeClass
	public static void host() throws Exception {
		// Signs on once and loads images and header colours before any view is built.
		HostTestSupport.signOn();
		UiTestSupport.images();
		UiTestSupport.headerColours();
	}

	@Before
	public void setUp() throws Exception {
		shell = new Shell(display);
		// Registered before any data is written, so every message shown during the test is
		// captured.
		UiTestSupport.closeDialogs(shell, messages);
		for (String t : new String[] { "SMTAB00F", "CGLQA00F", "CGLQI00F", "CGLQG00F", "CGLQT00F", "CGLQD00F", "CGMOV00F", "CGIED00F" })
			exec("DELETE FROM {" + t + "}");
		// XDATTB values are built by width. Register rows pad the code to 8 and the description to
		// 42 characters, so the character at offset 50 is S for V01 and blank for V02. VAT code
		// rows pad the description to 20 before four digits, and activity rows hold the code in 8
		// characters before the description.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V01', ?), ('01GI', 'V02', ?), ('01CI', 'I22', ?), ('01CI', 'I10', ?), ('01AA', '01', ?), ('01AA', '02', ?)",
				String.format("%-8s%-42sS%-25s01", "V01", "Vendite", ""), String.format("%-8s%-42s %-25s01", "V02", "Vendite estero", ""),
				String.format("%-8s%-20s2200", "I22", "Iva 22"), String.format("%-8s%-20s1000", "I10", "Iva 10"), "01      Commercio", "02      Servizi");
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Walks the provider elements in order and reads each named field, trimmed. Joins all values
	 * with single spaces; a null field shows as "null" through String.valueOf.
	 */
	private static String column(AbstractExtensionProvider p, String... fields) {
		List<String> out = new ArrayList<>();
		for (Object o : p.getElements(null))
			for (String f : fields)
				out.add(String.valueOf(((SimpleRecord) o).get(f)).trim());
		return String.join(" ", out);
	}

	@Test
	public void forcedAmountReplacesTheDetailAndUpdatesHistoryTotalsAndVpFields() throws Exception {
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO) VALUES (10, 2024, 3, 0, ' ')");
		exec("INSERT INTO {CGLQD00F} (PROGID, PROGTST, RIFVP, REGIVA, CODIVA, ATTAZN, IMPODETT) VALUES (1, 10, 'VP2', 'V01', 'I22', '01', 100), (2, 10, 'VP2', 'V01', 'I22', '01', 50), "
				+ "(3, 10, 'VP2', 'V02', 'I10', '01', 30), (4, 10, 'VP4', 'V01', 'I22', '01', 22)");
		// Filters on header 10 and VP2. The view is expected to sum V01 I22's two details, 100 +
		// 50 = 150, while the VP4 row stays out.
		ItDetailView.filterByKey("10", " ", "VP2", "VP2", true, false);
		assertEquals("V01 I22 150.00 V02 I10 30.00", column(load(new ItDetailView(), shell), ItDetailView.REGIVA, ItDetailView.CODIVA, ItDetailView.IMPOSUM));

		// force amount on the first row: 150 becomes 120
		ItVatDeclarationDetailNewDialog d = new ItVatDeclarationDetailNewDialog(shell, ITVatDeclarationUtils.getDetailProgMax().add(BigDecimal.ONE), new BigDecimal(10), "VP2", true,
				new BigDecimal("150.00"), "V01", "I22", "01");
		// Without blocking, open returns at once, so the test can fill in the amount and press OK
		// itself.
		d.setBlockOnOpen(false);
		d.open();
		((Text) XWT.findElementByName(d.getShell(), "detailAmountTxt")).setText("120");
		press(d.getShell(), IDialogConstants.OK_ID);
		// OK must raise exactly one message, carrying the reversal text.
		assertTrue(messages.toString(), messages.size() == 1 && messages.get(0).contains(Messages.gbmsgstorno));
		AbstractExtensionProvider p = load(new ItDetailView(), shell);
		// V01 now shows 120 with MANUMAX 1, marking a manual amount; V02 keeps 30 and 0.
		assertEquals("V01 120.00 1.00 V02 30.00 0.00", column(p, ItDetailView.REGIVA, ItDetailView.IMPOSUM, ItDetailView.MANUMAX));

		ItVatDeclarationDetailHistoryDialog h = new ItVatDeclarationDetailHistoryDialog(shell, new BigDecimal(10), "VP2", "VP2", "V01", "I22", "01");
		h.setBlockOnOpen(false);
		h.open();
		// The history of V01 I22 on VP2 is expected to hold four entries after the forced amount.
		assertEquals(4, find(h.getShell(), Grid.class, null).getItemCount());
		h.close();
		ItVatDeclarationTotalsForRegisterDialog t = new ItVatDeclarationTotalsForRegisterDialog(shell, "10", "VP2");
		t.setBlockOnOpen(false);
		t.open();
		Grid g = find(t.getShell(), Grid.class, null);
		// In the per-register totals grid, column 0 holds the register and column 2 the amount.
		assertEquals("V01 120.00 V02 30.00", g.getItem(0).getText(0).trim() + " " + g.getItem(0).getText(2) + " " + g.getItem(1).getText(0).trim() + " " + g.getItem(1).getText(2));
		t.close();

		// the VP form: totals from the details, VP7 saved into the header
		Map<String, BigDecimal> vp = ITVatDeclarationUtils.calculateTotals(new BigDecimal(10), null);
		// The map from calculateTotals is changed, written whole with updateHeaderForm, then
		// computed again, so the check sees stored values.
		vp.put("VP7", new BigDecimal("10.00"));
		ITVatDeclarationUtils.updateHeaderForm(vp, new BigDecimal(10));
		vp = ITVatDeclarationUtils.calculateTotals(new BigDecimal(10), null);
		// VP2 is 120 + 30 = 150 from the details and VP4 is 22 from its detail. VP6 is 22 because
		// there is no VP5, and VP14 is 22 + the saved VP7 of 10 = 32. getManu reports 1 for VP2,
		// the manual amount.
		assertEquals("150.00 22.00 22.00 32.00 1.00", vp.get("VP2") + " " + vp.get("VP4") + " " + vp.get("VP6") + " " + vp.get("VP14") + " " + ITVatDeclarationUtils.getManu().get("VP2"));
	}

	@Test
	public void extractionWarnsWhenThePreviousReturnIsNotValidatedAndOwesCredit() throws Exception {
		// An unvalidated January header (blank state) with a VP5 detail of 500.
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO, PROGESTR) VALUES (20, 2024, 1, 0, ' ', 1)");
		exec("INSERT INTO {CGLQD00F} (PROGID, PROGTST, RIFVP, REGIVA, CODIVA, ATTAZN, IMPODETT) VALUES (1, 20, 'VP5', 'A01', 'I22', '01', 500)");
		exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, CONTCM, TPMVCM, CDIVCM, DTIVCM, IMPOCM, IMPSCM) VALUES ('2024', 'V01', 1, 1, 'C001', 'I', 'I22', 20240210, -100, -22)");
		// Extracting February while January is unvalidated must warn once, naming both periods as
		// year/month.
		ITVatDeclarationDataExtractor.extract(false, "20240201", "20240229", new BigDecimal(2024), new BigDecimal(2), BigDecimal.ZERO, false, BigDecimal.ONE);
		assertEquals(messages.toString(), 1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains(String.format(Messages.itmsgliquidazionenonvalidata, "2024/1", "2024/2")));
		// The warning does not stop the extraction: the February header is added beside January's.
		assertEquals(2, rows("SELECT * FROM {CGLQT00F}").size());
	}

	@Test
	public void mappingsOfActivitiesVatCodesAndRegistersAreSaved() throws Exception {
		// Adds a 01DV/D row whose XDATTB is 31 blanks followed by T.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01DV', 'D', ?)", String.format("%31sT", ""));
		// Activities 01 and DFT are mapped; 02 exists only in SMTAB00F.
		exec("INSERT INTO {CGLQA00F} (TABGAAA, TIPTRM) VALUES ('01', 'N'), ('DFT', 'N')");
		exec("INSERT INTO {CGLQI00F} (TABGACI, ESCLATT) VALUES ('I10', 'E1')");
		shell.open();
		AbstractExtensionProvider a = load(new ItCompanyActivitiesExtensionView(), shell);
		// Activity 02 is listed with an empty type, which gives the double space after it.
		assertEquals("01 N 02  DFT N", column(a, ItCompanyActivitiesExtensionView.ATT_AZN, ItCompanyActivitiesExtensionView.TIPO_TRIMESTRE));
		List<SimpleRecord> r = records(a);
		// Fields are addressed by their metadata index rather than by a fixed column number.
		a.setValue(a.getMetadata().getMetadataIndex(ItCompanyActivitiesExtensionView.INTERESSI), r.get(0), Boolean.TRUE);
		a.setValue(a.getMetadata().getMetadataIndex(ItCompanyActivitiesExtensionView.TIPO_TRIMESTRE), r.get(1), "O");
		a.persist();
		// Persist updates 01 with the interest flag and inserts 02 with type O; the flags are
		// stored as 1 or 0.
		assertEquals("01 N 1|02 O 0|DFT N 0", join(rows("SELECT TABGAAA, TIPTRM, FLAGINT FROM {CGLQA00F} ORDER BY TABGAAA")));

		AbstractExtensionProvider c = load(new ItVatCodesExtensionView(), shell);
		r = records(c);
		c.setValue(c.getMetadata().getMetadataIndex(ItVatCodesExtensionView.ESC_ATT), r.get(0), "");
		c.setValue(c.getMetadata().getMetadataIndex(ItVatCodesExtensionView.ESC_PASS), r.get(1), "E3");
		c.persist();
		// A single row remains. Record 0 is I10, whose only exclusion was cleared; record 1 is
		// I22, stored with ESCLPASS E3 and a blank ESCLATT.
		assertEquals("I22  E3", join(rows("SELECT TABGACI, ESCLATT, ESCLPASS FROM {CGLQI00F}")));

		AbstractExtensionProvider g = load(new ItVatRegistersExtensionView(), shell);
		g.setValue(g.getMetadata().getMetadataIndex(ItVatRegistersExtensionView.SPLIT), records(g).get(1), Boolean.TRUE);
		g.persist();
		// Record 1 is V02, and setting its split flag writes the only register row.
		assertEquals("V02 1", join(rows("SELECT TABGAGI, FLAGSP FROM {CGLQG00F}")));
	}

	/** The registers' grid shows the settlement and register type codes by their descriptions, and an unknown code blank with the rest of its row. */
	@Test
	public void registersShowTheirSettlementAndTypeDescriptions() throws Exception {
		// A01 has a dash rather than S at offset 50, followed by further characters up to the
		// final 01.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'A01', ?)", String.format("%-8s%-42s-00000A%-19s01", "A01", "Acquisti", ""));
		ItVatRegistersExtensionView view = new ItVatRegistersExtensionView();
		UiTestSupport.site(view);
		try {
			view.createPartControl(shell);
		} catch (IllegalStateException e) { // the Save action's icon needs the workbench: the rest of the steps follow
		}
		// Applies an empty filter and reloads, so the grid lists every register.
		GridWrapper.get(view.getViewViewer()).apply("");
		GridWrapper.get(view.getViewViewer()).reload();
		Grid g = view.getViewViewer().getGrid();
		// Column indexes come from the metadata, so the check does not depend on the column
		// layout.
		int type = view.getProvider().getMetadata().getMetadataIndex(ItVatRegistersExtensionView.TIPO_REG), liq = view.getProvider().getMetadata().getMetadataIndex(ItVatRegistersExtensionView.LIQUI);
		List<String> shown = new ArrayList<>();
		// Columns 0 and 1 are code and description; type and liq are the two description columns
		// under test.
		for (int i = 0; i < g.getItemCount(); i++)
			shown.add(g.getItem(i).getText(0).trim() + " " + g.getItem(i).getText(1).trim() + " " + g.getItem(i).getText(type) + " " + g.getItem(i).getText(liq));
		// V01 has S, no settlement code, at the settlement position
		assertEquals("[A01 Acquisti " + Messages.acquisti + " " + Messages.ivacredito + ", V01 Vendite " + Messages.vendite + " , V02 Vendite estero " + Messages.vendite + " " + Messages.escluso + "]",
				shown.toString());
	}

	@Test
	public void subjectExtensionIsSeededFromTheCompanyFiscalDataAndSaved() throws Exception {
		// Both tables are emptied, so the subject row is created only from the fiscal data
		// inserted below.
		exec("DELETE FROM {CGLQS00F}");
		exec("DELETE FROM {ABFIS15V}");
		exec("INSERT INTO {ABFIS15V} (CFITF1, DTPRF1, ITTCF1, FIINF1) VALUES ('RSSMRA80A01H501U', 20240315, '1', '1')");
		ItVatDeclarationSubjectExtensionView v = new ItVatDeclarationSubjectExtensionView();
		// The widgets come from the XWT layout of the view class, and loadWidgets binds them to
		// the view.
		Control c = UIUtils.createWidgetFromXWT(shell, ItVatDeclarationSubjectExtensionView.class);
		call(v, "loadWidgets", c);
		call(v, "setComboValue");
		// With CGLQS00F empty, the fiscal data is copied into a new subject row, which loadData
		// then shows.
		call(v, "ifRecordNotPresentWrite");
		v.loadData();
		assertEquals("RSSMRA80A01H501U 20240315 1 1 0", join(rows("SELECT CFINTE, DTIMP, IMPPRE, FORFIR, RICHDTIMP FROM {CGLQS00F}")));
		Combo type = (Combo) XWT.findElementByName(c, "IMPPRE");
		// Type 1 appears by its description, and the stored date selects the yes button.
		assertEquals(TypeTrasmissionAbfis.ONE.getDescription(), type.getText());
		assertTrue(((Button) XWT.findElementByName(c, "DTIMP_SI")).getSelection());
		((Text) XWT.findElementByName(c, "CFINTE")).setText("VRDLGI70B02F205X");
		// videoToDbExchange moves the edited field into the record and marks the view dirty;
		// doSave(null) then writes it.
		call(v, "videoToDbExchange");
		assertTrue(v.isDirty());
		v.doSave(null);
		assertEquals("VRDLGI70B02F205X 20240315 1 1 0", join(rows("SELECT CFINTE, DTIMP, IMPPRE, FORFIR, RICHDTIMP FROM {CGLQS00F}")));
	}

	@Test
	public void popupConfirmsRestoresAndDeletesAnExtractionAndOnlyTheConfirmedOneGivesItsXml() throws Exception {
		// Unlike the register test, A01 here has S at offset 50.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'A01', ?)", String.format("%-8s%-42sS00000A%-19s01", "A01", "Acquisti", ""));
		exec("INSERT INTO {CGLQA00F} (TABGAAA, TIPTRM) VALUES ('01', 'N')");
		// March movements: sales of 1000 with 220 tax and of 450 with 45, and a purchase of 300
		// with 66.
		exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, CONTCM, TPMVCM, CDIVCM, DTIVCM, IMPOCM, IMPSCM) VALUES ('2024', 'V01', 1, 1, 'C001', 'I', 'I22', 20240310, -1000, -220), "
				+ "('2024', 'V01', 2, 1, 'C001', 'I', 'I10', 20240312, -450, -45), ('2024', 'A01', 3, 1, 'F001', 'I', 'I22', 20240315, 300, 66)");
		// Extracting March builds an unvalidated header with its details.
		ITVatDeclarationDataExtractor.extract(false, "20240301", "20240331", new BigDecimal(2024), new BigDecimal(3), BigDecimal.ZERO, false, BigDecimal.ONE);
		ItVatDeclarationTransmissionView view = new ItVatDeclarationTransmissionFromVatDeclarationView();
		UiTestSupport.site(view);
		view.createPartControl(shell);

		UiTestSupport.popup(view.getViewViewer(), Messages.itpopupconfirm, 0);
		// The confirm entry sets state C. VP2 is 1450 = 1000 + 450, VP3 is 300, VP4 is 265 = 220 +
		// 45 and VP5 is 66. VP6 is 265 - 66 = 199, which is also VP14.
		assertEquals("C 1450.00 300.00 265.00 66.00 199.00 199.00", HostTestSupport.line(rows("SELECT STATO, VP2OATT, VP3OPASS, VP4IVESIG, VP5IVDETR, VP6IVDOVP, VP14IVVERP FROM {CGLQT00F}").get(0)));
		// what the F24 extraction reads of the month
		assertEquals(new BigDecimal("199.00"), ITVatDeclarationUtils.getInfoVatDeclValidatedByYearAndQuarterMonth(new BigDecimal(2024), new BigDecimal(3), BigDecimal.ZERO));

		// The XML is written to a fresh temporary folder set as the firm's output path; the
		// settings are refreshed so that path is read.
		File dir = Files.createTempDirectory("lipe").toFile();
		exec("UPDATE {FTPSET55F} SET LINPATHIT = ? WHERE CDDITTA = ?", dir.getPath(), SettingsUtils.getSelectedFirm());
		SettingsUtils.getInstance().refreshSettings();
		exec("DELETE FROM {ABFIS00F}");
		// Company data is inserted and the subject extension is emptied, so the XML is built
		// without a subject row.
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI, CDFRFI, CDCRFI) VALUES ('1234567890', '01234567890', 'RSSMRA80A01H501U', 1)");
		exec("DELETE FROM {CGLQS00F}");
		ITVatDeclarationCreateXmlDialog d = new ITVatDeclarationCreateXmlDialog(shell);
		d.setBlockOnOpen(false);
		d.open();
		((FormattedText) UiTestSupport.field(d, "year")).setValue(2024);
		((FormattedText) UiTestSupport.field(d, "monthFrom")).setValue(3);
		((FormattedText) UiTestSupport.field(d, "monthTo")).setValue(3);
		// With the month confirmed, the pre-check passes.
		assertEquals(true, call(d, "checkPrecreateXml"));
		List<String> progid = ITVatDeclarationUtils.progCreaXml(new BigDecimal(3), new BigDecimal(3), BigDecimal.ZERO, new BigDecimal(2024));
		// createXml returns a string separated by ';' whose second part is the path of the written
		// file.
		File xml = new File(CreateXmlVatDeclarationIT.createXml(progid, new BigDecimal(3), new BigDecimal(3), BigDecimal.ZERO, new BigDecimal(2024), null).split(";")[1]);
		// The file must validate against the bundled schema.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(getClass().getResource("/resources/ItVatDeclaration/fornituraIvp_2018_v1.xsd"))
				.newValidator().validate(new StreamSource(xml));
		// The amount due is written with a comma decimal, 199,00.
		assertTrue(new String(Files.readAllBytes(xml.toPath())).contains("<iv:ImportoDaVersare>199,00</iv:ImportoDaVersare>"));

		UiTestSupport.popup(view.getViewViewer(), Messages.itpopuprestores, 0);
		// Restoring puts the header back in blank state with VP14 zeroed.
		assertEquals("0.00", rows("SELECT VP14IVVERP FROM {CGLQT00F} WHERE STATO = ' '").get(0)[0].toString());
		// The same dialog's pre-check now fails, and its last message reports the extraction as
		// not confirmed.
		assertEquals(false, call(d, "checkPrecreateXml"));
		assertTrue(messages.toString(), messages.get(messages.size() - 1).contains(Messages.gbestrazionenonconfermata));
		d.close();

		UiTestSupport.popup(view.getViewViewer(), Messages.gbdelete, 0);
		// Deleting removes the header and all of its details.
		assertEquals(0, rows("SELECT * FROM {CGLQT00F}").size() + rows("SELECT * FROM {CGLQD00F}").size());
	}

	/** The VP form of an editable month (PROGID 40), loaded as the transmission list hands it over. */
	private ItVatDeclarationVpReferenceFormView vpForm() throws Exception {
		// Header 40 for March 2024 in blank state, so the form is editable.
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO) VALUES (40, 2024, 3, 0, ' ')");
		// setValLoadData must run before the view is built and refreshed, because the form reads
		// the month from it.
		ItVatDeclarationVpReferenceFormView.setValLoadData("2024", "3", "40", " ", BigDecimal.ONE, false, false);
		ItVatDeclarationVpReferenceFormView v = new ItVatDeclarationVpReferenceFormView();
		call(v, "loadWidgets", UiTestSupport.form(v, shell));
		call(v, "refresh");
		return v;
	}

	/** A VP form save the database refuses (a two-character VP1 code) is shown and reaches the caller, so the save action stops before its refresh. */
	@Test
	public void failedSaveOfTheVpFormIsShownAndReachesTheCaller() throws Exception {
		ItVatDeclarationVpReferenceFormView v = vpForm();
		((Combo) UiTestSupport.field(v, "VP1EECC")).setText("19");
		assertEquals(true, call(v, "isDirty"));
		try {
			// call wraps the save failure in InvocationTargetException, so reaching fail means
			// nothing was thrown. The AssertionError from fail is not caught by this catch.
			call(v, "saveDb");
			fail();
		} catch (InvocationTargetException e) {
			// The failure is shown once, with the save-error text, before it reaches the caller.
			assertTrue(messages.toString(), messages.size() == 1 && messages.get(0).contains(Messages.erroreduranteilsalvataggiodeidati));
		}
	}

	/** Cleared VP7 and VP13 amounts count as zero in the check before a save: a VP13 method with no amount is rejected with its message. */
	@Test
	public void clearedVp7AndVp13CountAsZeroInTheVpFormCheck() throws Exception {
		ItVatDeclarationVpReferenceFormView v = vpForm();
		((FormattedText) UiTestSupport.field(v, "vp7")).getControl().setText("");
		((FormattedText) UiTestSupport.field(v, "vp13")).getControl().setText("");
		((Combo) UiTestSupport.field(v, "VP13MTDAC")).setText("1");
		assertEquals(false, call(v, "checkDate"));
		assertTrue(messages.toString(), messages.size() == 1 && messages.get(0).contains(Messages.itquadrovpvp13));
	}

	/** A click or double click into a cleared VP7 to VP13 amount selects nothing, without an exception. */
	@Test
	public void clickIntoAClearedVpAmountSelectsNothing() throws Exception {
		ItVatDeclarationVpReferenceFormView v = vpForm();
		for (String f : new String[] { "vp7", "vp8", "vp9", "vp10", "vp11", "vp12", "vp13" }) {
			Text t = ((FormattedText) UiTestSupport.field(v, f)).getControl();
			t.setText("");
			// Bare events stand in for real clicks; the listeners must cope with the empty text.
			t.notifyListeners(SWT.MouseUp, new Event());
			t.notifyListeners(SWT.MouseDoubleClick, new Event());
			// The field name labels a failing assertion.
			assertEquals(f, 0, t.getSelectionCount());
		}
	}

	/** Edits saved when another month is chosen in the list go to the month they were made on, not to the one chosen. */
	@Test
	public void editsSavedOnChoosingAnotherMonthGoToTheMonthShown() throws Exception {
		ItVatDeclarationVpReferenceFormView v = vpForm();
		// A second editable header, 41 for April, with no VP8 amount.
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO) VALUES (41, 2024, 4, 0, ' ')");
		((FormattedText) UiTestSupport.field(v, "vp8")).getControl().setText("50");
		// The static month moves to 41 before the change event, as when another row is chosen in
		// the list. The pending VP8 edit must still go to 40.
		ItVatDeclarationVpReferenceFormView.setValLoadData("2024", "4", "41", " ", BigDecimal.ONE, false, false);
		v.observerEvents(new Annotations.ItVatDeclarationTransmissionChangeRecordEvent());
		// 50 is stored on header 40, while 41 keeps 0.
		assertEquals("40 50.00|41 0.00", join(rows("SELECT PROGID, VP8CREPP FROM {CGLQT00F} ORDER BY PROGID")));
	}

	private static String join(List<Object[]> rows) {
		// Each row becomes text through HostTestSupport.line, and the rows are joined with '|'.
		return rows.stream().map(HostTestSupport::line).collect(Collectors.joining("|"));
	}

	@Test
	public void reversalWithTheAmountClearedWritesTheCancellingRowAndAZeroRow() throws Exception {
		exec("INSERT INTO {CGLQT00F} (PROGID, ANNO, MESE, TRIMESTRE, STATO) VALUES (30, 2024, 4, 0, ' ')");
		exec("INSERT INTO {CGLQD00F} (PROGID, PROGTST, RIFVP, REGIVA, CODIVA, ATTAZN, IMPODETT) VALUES (1, 30, 'VP2', 'V01', 'I22', '01', 150)");
		ItVatDeclarationDetailNewDialog d = new ItVatDeclarationDetailNewDialog(shell, ITVatDeclarationUtils.getDetailProgMax().add(BigDecimal.ONE), new BigDecimal(30), "VP2", true,
				new BigDecimal("150.00"), "V01", "I22", "01");
		d.setBlockOnOpen(false);
		d.open();
		((Text) XWT.findElementByName(d.getShell(), "detailAmountTxt")).setText("");
		press(d.getShell(), IDialogConstants.OK_ID);
		// Clearing the amount writes a reversal: row 2 cancels row 1's 150, and row 3 adds a zero
		// amount.
		assertEquals("1 150.00|2 -150.00|3 0.00", join(rows("SELECT PROGID, IMPODETT FROM {CGLQD00F} WHERE PROGTST = 30 ORDER BY PROGID")));
	}

	@Test
	public void aClearedMonthIsReportedAsMissingByTheExtractionAndTheXmlDialogs() throws Exception {
		ITVatDeclarationExtractDialog e = new ITVatDeclarationExtractDialog(shell);
		e.setBlockOnOpen(false);
		e.open();
		((FormattedText) UiTestSupport.field(e, "monthFrom")).getControl().setText("");
		// With the from-month cleared, the extraction check fails with the missing-month message.
		assertEquals(false, call(e, "checkPreExtract"));
		e.close();
		ITVatDeclarationCreateXmlDialog d = new ITVatDeclarationCreateXmlDialog(shell);
		d.setBlockOnOpen(false);
		d.open();
		((FormattedText) UiTestSupport.field(d, "monthTo")).getControl().setText("");
		// The XML dialog behaves the same with a cleared to-month.
		assertEquals(false, call(d, "checkPrecreateXml"));
		d.close();
		assertEquals(messages.toString(), 2, messages.size());
		// Two messages, one from each dialog, both carrying the missing-month text.
		assertTrue(messages.toString(), messages.get(0).contains(Messages.itmesemancante) && messages.get(1).contains(Messages.itmesemancante));
	}
}
