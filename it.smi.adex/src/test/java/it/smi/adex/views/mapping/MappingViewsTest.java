/*
 * Drives the mapping and settings views through their real SWT widgets on a plain shell, without a
 * running workbench. Each view gets a site that gives it only a tool bar, and its
 * createPartControl runs until the Save action throws for lack of the workbench. The helpers then
 * finish the loading by hand. Tests seed host tables with SQL, edit cells through the view's
 * provider or widgets reached by reflection, call doSave and check the stored rows with SQL.
 * Sign-on, images and three module switches are set once per class, and each test gets a fresh
 * shell that is disposed after it.
 */
package it.smi.adex.views.mapping;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static it.smi.adex.UiTestSupport.call;
import static it.smi.adex.UiTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.AdexAuthirization;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;

/** Mapping screens with their own columns: installment type, tax regime and operation transfer, document types, articles with PEPPOL temperatures, risk, administration reference and barcode type, packing and order type. */
public class MappingViewsTest {

	/**
	 * Created fresh for each test; views opened in child shells of it are disposed together with
	 * it.
	 */
	private Shell shell;

	/**
	 * Module switches are set on the authorization object once, before any view of this class is
	 * built.
	 */
	@BeforeClass
	public static void host() throws Exception {
		HostTestSupport.signOn();
		UiTestSupport.images();
		AdexAuthirization a = UiTestSupport.modules();
		a.setArt55Enabled(true);
		a.setPrivatiEnabled(true);
		a.setPEPPOLEnabled(true);
	}

	@Before
	public void setUp() {
		shell = new Shell(Display.getDefault());
	}

	/**
	 * Disposing the shell also disposes every child shell and widget the test built on it.
	 */
	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Opens a view as the workbench would: its createPartControl builds the layout, the columns, the popups and the
	 * toolbar up to the Save action, whose icon (like the column headers) comes from the running workbench; the grid is
	 * then loaded as the rest of createPartControl does.
	 */
	public static GridTableViewer open(ViewPart view, Composite parent) throws Exception {
		// After create the view is only half built, because its Save action failed; the lines that
		// follow mirror what createPartControl would have done next.
		create(view, parent);
		GridTableViewer v = (GridTableViewer) field(view, "viewer");
		GridWrapper gw = GridWrapper.get(v);
		// The column filter trackers are marked open before the first reload, in the same order
		// the view uses.
		gw.getTrackerManager().setOpen(true);
		// An extension view whose loadOnCreate returns false is left empty, and the test loads it
		// itself with setInput, as the temperature and risk tests do. Every other view reloads
		// here.
		if (!(view instanceof AbstractExtensionView) || (Boolean) call(view, "loadOnCreate"))
			gw.reload();
		return v;
	}

	/**
	 * Expects createPartControl to throw IllegalStateException at the Save action. If the call
	 * returns normally, fail raises an AssertionError; the catch does not take that, so the test
	 * stops.
	 */
	static void create(ViewPart view, Composite parent) throws Exception {
		UiTestSupport.site(view);
		try {
			view.createPartControl(parent);
			fail("the Save action needs the workbench");
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Records as the viewer's content provider holds them after its last load.
	 */
	public static List<SimpleRecord> records(GridTableViewer v) {
		return UiTestSupport.records((IStructuredContentProvider) v.getContentProvider());
	}

	private static int col(Metadata m, String name) {
		return m.getMetadataIndex(name);
	}

	/**
	 * Trims stored values so the assertions compare text without the padding of fixed-width
	 * columns; null stays null.
	 */
	private static String s(Object o) {
		return o == null ? null : o.toString().trim();
	}

	@Test
	public void installmentTypesAreMappedAndOmitted() throws Exception {
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01ET'");
		exec("DELETE FROM {FTPAW55F}");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01ET', 'BO', 'BO      Bonifico'), ('01ET', 'RB', 'RB      Ricevuta bancaria')");
		InstallmentTypeMappingView view = new InstallmentTypeMappingView();
		List<SimpleRecord> r = records(open(view, shell));
		assertEquals(2, r.size());
		Metadata m = view.getProvider().getMetadata();
		// Row 0 (BO) gets only an XML code and row 1 (RB) only the omit flag. Both rows are saved,
		// each with the other field stored empty.
		view.getProvider().setValue(col(m, InstallmentTypeMappingView.COD_SDI), r.get(0), "MP05");
		view.getProvider().setValue(col(m, InstallmentTypeMappingView.OMETTI), r.get(1), "S");
		view.doSave(null);
		List<Object[]> saved = rows("SELECT TABGAET, TABPAET, FLOMETTIR FROM {FTPAW55F} ORDER BY TABGAET");
		assertEquals(2, saved.size());
		assertEquals("MP05", s(saved.get(0)[1]));
		assertEquals("", s(saved.get(0)[2]));
		assertEquals("", s(saved.get(1)[1]));
		assertEquals("S", s(saved.get(1)[2]));
	}

	/** A list view built from its layout shows its column titles with the filter row in the grid header; a value in a column's filter narrows the rows, and clearing it brings them back; the view closes with the cursor in the filter. */
	@Test
	public void headerFilterOfAColumnNarrowsTheRows() throws Exception {
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01ET'");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01ET', 'BO', 'BO      Bonifico'), ('01ET', 'RB', 'RB      Ricevuta bancaria')");
		UiTestSupport.headerColours();
		// A fill layout and a real size give the grid actual bounds; the header check below needs
		// a tracker with a positive height.
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 300);
		shell.open();
		InstallmentTypeMappingView view = new InstallmentTypeMappingView();
		create(view, shell);
		GridTableViewer v = view.getViewViewer();
		GridWrapper gw = GridWrapper.get(v);
		// the rest of createPartControl, past the Save action
		gw.apply("");
		gw.getTrackerManager().setOpen(true);
		gw.reload();
		shell.layout(true, true);
		Grid grid = v.getGrid();
		// The filter field of a column is kept in the column's data under the key __TRACKER.
		QueryColumnTracker t = (QueryColumnTracker) gw.getColumnByFieldName(InstallmentTypeMappingView.COD_GAL).getData("__TRACKER");
		Rectangle r = t.getBounds();
		// The filter must sit inside the header band: the header and tracker are visible, and the
		// tracker has a height with its bottom no lower than the header height.
		assertTrue(grid.getHeaderVisible() && t.isVisible() && r.height > 0 && r.y + r.height <= grid.getHeaderHeight());
		assertEquals("Codice Galileo", grid.getColumn(0).getText());
		assertEquals(2, grid.getItemCount());
		// Each value is applied by sending a Return traverse to the tracker's control, as pressing
		// Enter does. RB leaves one row; the empty value that follows clears the filter and both
		// rows come back.
		for (String value : new String[] { "RB", "" }) {
			t.setText(value);
			Event enter = new Event();
			enter.detail = SWT.TRAVERSE_RETURN;
			t.getControl().notifyListeners(SWT.Traverse, enter);
			assertEquals(value.isEmpty() ? "[BO, RB]" : "[RB]", codes(grid));
		}
		// the view closes with the cursor in the filter field
		assertTrue(t.getControl().forceFocus());
		// The shell goes first, so the view's dispose runs after its widgets are already disposed.
		shell.dispose();
		view.dispose();
	}

	/**
	 * The trimmed text of column 0 of each grid item, as a list string such as [BO, RB].
	 */
	private static String codes(Grid grid) {
		List<String> l = new ArrayList<>();
		for (GridItem i : grid.getItems())
			l.add(i.getText(0).trim());
		return l.toString();
	}

	/**
	 * Needs no host data or widgets. MP12 passes without throwing, while MX99 must raise
	 * IllegalArgumentException with the message valore non valido.
	 */
	@Test
	public void installmentCodeOutsideThePaymentMethodsIsRejected() {
		InstallmentTypeMappingView view = new InstallmentTypeMappingView();
		view.checkValidMapValue("MP12");
		try {
			view.checkValidMapValue("MX99");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("valore non valido", e.getMessage());
		}
	}

	@Test
	public void taxRegimeOfTheCompanyIsSaved() throws Exception {
		exec("DELETE FROM {ABFIS00F}");
		exec("DELETE FROM {FTPAR55F}");
		exec("INSERT INTO {ABFIS00F} (CDDTFI) VALUES ('01')");
		// Company 01 has a row with a blank regime. Row 02 is there to prove that the save leaves
		// other companies untouched.
		exec("INSERT INTO {FTPAR55F} (CDDTAR, REGFISAR, SOGNRESAR, CAPSOCAR, COMUNEAR) VALUES ('01', ' ', '0', 5000, 'Milano'), ('02', 'RF02', '1', 0, 'Roma')");
		TaxRegimeView view = new TaxRegimeView();
		create(view, shell);
		// Only one view was built on this shell, so its composite is child 0.
		call(view, "loadWidgets", shell.getChildren()[0]);
		call(view, "setComboValue");
		((FormattedText) field(view, "socialCapitalTxt")).setFormatter(new org.eclipse.nebula.widgets.formattedtext.NumberFormatter("###########,##0.00"));
		assertEquals(true, call(view, "loadData"));
		assertEquals("01", ((Text) field(view, "companyCodeText")).getText());
		Combo regime = (Combo) field(view, "taxregimeCombo");
		// A blank stored regime is shown as RF01's description.
		assertEquals(it.smi.adex.enums.TaxRegime.RF01.getDescription(), regime.getText());
		regime.select(regime.indexOf(it.smi.adex.enums.TaxRegime.RF04.getDescription()));
		((Button) field(view, "residentSubjectCheck")).setSelection(true);
		((Text) field(view, "reaOfficeText")).setText("MI");
		((Text) field(view, "readNumberText")).setText("123456");
		Combo liquidation = (Combo) field(view, "liquiStCombo");
		liquidation.select(liquidation.indexOf(LiquidationState.LN.toString()));
		call(view, "videoToDbExchange");
		view.doSave(null);
		// Row 01 is expected with regime RF04, resident flag 1, the REA number and liquidation
		// state LN. Its capital of 5000 and its town were not edited and must keep their values,
		// and row 02 must keep RF02.
		List<Object[]> saved = rows("SELECT CDDTAR, REGFISAR, SOGNRESAR, UFFREAAR, NUMREAAR, STALIQAR, CAPSOCAR, COMUNEAR FROM {FTPAR55F} ORDER BY CDDTAR");
		assertEquals("RF04", s(saved.get(0)[1]));
		assertEquals("1", s(saved.get(0)[2]));
		assertEquals("123456", s(saved.get(0)[4]));
		assertEquals("LN", s(saved.get(0)[5]));
		// compareTo ignores scale, so a stored 5000.00 equals 5000 here, where equals would not.
		assertEquals(0, new BigDecimal("5000").compareTo((BigDecimal) saved.get(0)[6]));
		assertEquals("Milano", s(saved.get(0)[7]));
		assertEquals("RF02", s(saved.get(1)[1]));
	}

	/** The tax regime view of company 01 over these FTPAR55F rows, loaded as its createPartControl does past the Save action. */
	private TaxRegimeView taxRegime(String ftpar) throws Exception {
		exec("DELETE FROM {ABFIS00F}");
		exec("DELETE FROM {FTPAR55F}");
		exec("INSERT INTO {ABFIS00F} (CDDTFI) VALUES ('01')");
		exec("INSERT INTO {FTPAR55F} (CDDTAR, REGFISAR, SOGNRESAR, CAPSOCAR, COMUNEAR) VALUES " + ftpar);
		TaxRegimeView view = new TaxRegimeView();
		create(view, shell);
		// The last child is this view's composite, since a test may already have built another
		// view on the same shell.
		call(view, "loadWidgets", shell.getChildren()[shell.getChildren().length - 1]);
		call(view, "setComboValue");
		((FormattedText) field(view, "socialCapitalTxt")).setFormatter(new org.eclipse.nebula.widgets.formattedtext.NumberFormatter("###########,##0.00"));
		assertEquals(true, call(view, "loadData"));
		return view;
	}

	/** An emptied social capital is saved as zero, as the Save action does it. */
	@Test
	public void emptiedSocialCapitalIsSavedAsZero() throws Exception {
		TaxRegimeView view = taxRegime("('01', 'RF02', '0', 5000, 'Milano')");
		((FormattedText) field(view, "socialCapitalTxt")).getControl().setText("");
		call(view, "videoToDbExchange");
		view.doSave(null);
		// An empty capital field must be stored as zero rather than left null.
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) rows("SELECT CAPSOCAR FROM {FTPAR55F}").get(0)[0]));
	}

	/** The tax regime edited and not saved makes the view dirty, so closing it asks to save, and the workbench's save writes it; an unknown stored regime, which leaves its combo empty, does not break the check. */
	@Test
	public void taxRegimeEditedButNotSavedIsDirty() throws Exception {
		TaxRegimeView view = taxRegime("('01', 'RF02', '0', 5000, 'Milano')");
		assertFalse(view.isDirty());
		((Text) field(view, "commonText")).setText("Roma");
		assertTrue(view.isDirty());
		view.doSave(null);
		assertEquals("Roma", s(rows("SELECT COMUNEAR FROM {FTPAR55F}").get(0)[0]));
		// This second view is built on the same shell as the first, which is why taxRegime takes
		// the last child.
		assertFalse(taxRegime("('01', 'RX99', '0', 5000, 'Milano')").isDirty());
	}

	/** The single certification settings edited and not saved make the view dirty, so closing it asks to save, and the workbench's save writes them; as read they are not dirty. */
	@Test
	public void singleCertificationSettingsEditedButNotSavedAreDirty() throws Exception {
		exec("DELETE FROM {CGU15I0F}");
		exec("INSERT INTO {CGU15I0F} (INTEII, DTIMII, ITTCII, DTFSII, EECCII) VALUES ('RSSMRA80A01H501U', 20240315, 1, 20240101, 3)");
		SingleCertificazionSettingsView view = new SingleCertificazionSettingsView();
		create(view, shell);
		call(view, "loadWidgets", shell.getChildren()[shell.getChildren().length - 1]);
		call(view, "setComboValue");
		assertEquals(true, call(view, "loadData"));
		assertFalse(view.isDirty());
		((Text) field(view, "codeText")).setText("VRDLGU70B02F205X");
		assertTrue(view.isDirty());
		view.doSave(null);
		// Only the code was edited; ITTCII must keep the 1 it was read with.
		assertEquals("VRDLGU70B02F205X 1", s(rows("SELECT INTEII FROM {CGU15I0F}").get(0)[0]) + " " + rows("SELECT ITTCII FROM {CGU15I0F}").get(0)[0]);
	}

	/** The letters-of-intent settings edited and not saved make the view dirty, so closing it asks to save, and the workbench's save writes them. */
	@Test
	public void declarationIntentLettersEditedButNotSavedAreDirty() throws Exception {
		exec("DELETE FROM {CGI15I0F}");
		exec("INSERT INTO {CGI15I0F} (INTEII, DTIMII, DSARII) VALUES ('RSSMRA80A01H501U', 20240315, 'Prima')");
		DeclarationIntentLettersView view = new DeclarationIntentLettersView();
		create(view, shell);
		call(view, "loadWidgets", shell.getChildren()[0]);
		assertEquals(true, call(view, "loadData"));
		assertFalse(view.isDirty());
		((Text) field(view, "dsarText")).setText("Seconda");
		assertTrue(view.isDirty());
		view.doSave(null);
		// DTIMII was not edited and must keep the value it was read with after the save.
		assertEquals("Seconda 20240315", s(rows("SELECT DSARII FROM {CGI15I0F}").get(0)[0]) + " " + rows("SELECT DTIMII FROM {CGI15I0F}").get(0)[0]);
	}

	@Test
	public void operationTransferIsMappedPerArea() throws Exception {
		exec("DELETE FROM {CSTAB} WHERE K00001 LIKE '01MB%'");
		exec("DELETE FROM {FTPAC55F}");
		// Three keys are stored. The default view is expected to list two of them (SC and PR), and
		// the supplier filter the one whose key ends in F.
		exec("INSERT INTO {CSTAB} (K00001, F00002) VALUES ('01MBSC', 'SC      Sconto cliente'), ('01MBPR', 'PR      Premio cliente'), ('01MBSCF', 'SC      Sconto fornitore')");
		TransferMappingView view = new TransferMappingView();
		GridTableViewer v = open(view, shell);
		List<SimpleRecord> r = records(v);
		assertEquals(2, r.size());
		Metadata m = view.getProvider().getMetadata();
		// Row 0 is PR, mapped to PR; row 1 is SC, mapped to SC with nature E08.
		view.getProvider().setValue(col(m, TransferMappingView.COD_PA), r.get(0), "PR");
		view.getProvider().setValue(col(m, TransferMappingView.COD_PA), r.get(1), "SC");
		view.getProvider().setValue(col(m, TransferMappingView.TAB_CI), r.get(1), "E08");
		view.doSave(null);
		// After switching to the supplier filter and reloading, only the supplier row is listed,
		// and its save adds a third row with FCLIFOR F.
		view.setFilter(TransferMappingProvider.FORNITORE);
		GridWrapper.get(v).reload();
		r = records(v);
		assertEquals(1, r.size());
		view.getProvider().setValue(col(view.getProvider().getMetadata(), TransferMappingView.COD_PA), r.get(0), "AB");
		view.doSave(null);
		List<Object[]> saved = rows("SELECT TABGAMB, FCLIFOR, TABPAMB, TABGACI FROM {FTPAC55F} ORDER BY FCLIFOR, TABGAMB");
		assertEquals(3, saved.size());
		// Rows sort by area, then by code. PR has no nature, so its blank TABGACI trims to empty
		// and leaves the trailing space in the expected text.
		assertEquals("PR PR ", s(saved.get(0)[0]) + " " + s(saved.get(0)[2]) + " " + s(saved.get(0)[3]));
		assertEquals("SC SC E08", s(saved.get(1)[0]) + " " + s(saved.get(1)[2]) + " " + s(saved.get(1)[3]));
		assertEquals("F AB", s(saved.get(2)[1]) + " " + s(saved.get(2)[2]));
	}

	@Test
	public void customerAndSupplierDocumentTypesAreMapped() throws Exception {
		exec("DELETE FROM {CSTAB} WHERE K00001 LIKE '01DD%'");
		exec("DELETE FROM {FTPA255F}");
		// The tests expect keys 01DDF and 01DDN in the customer view and 01DDFA in the supplier
		// view.
		exec("INSERT INTO {CSTAB} (K00001, F00002) VALUES ('01DDF', '          Fattura'), ('01DDN', '          Nota credito'), ('01DDFA', '          Fattura acquisto')");
		CustomerDocumentTypeMappingView customers = new CustomerDocumentTypeMappingView();
		List<SimpleRecord> r = records(open(customers, shell));
		assertEquals(2, r.size());
		Metadata m = customers.getProvider().getMetadata();
		customers.getProvider().setValue(col(m, GenericDocumentTypeMappingView.COD_PA), r.get(0), "TD01");
		customers.getProvider().setValue(col(m, GenericDocumentTypeMappingView.COD_PA), r.get(1), "TD04");
		customers.doSave(null);
		SupplierDocumentTypeMappingView suppliers = new SupplierDocumentTypeMappingView();
		// The supplier view gets its own child shell, so both views stay open on the same parent.
		r = records(open(suppliers, new Shell(shell)));
		assertEquals(1, r.size());
		m = suppliers.getProvider().getMetadata();
		suppliers.getProvider().setValue(col(m, GenericDocumentTypeMappingView.COD_PA), r.get(0), "TD18");
		suppliers.getProvider().setValue(col(m, GenericDocumentTypeMappingView.MAIL), r.get(0), "fatture@pec.it");
		suppliers.doSave(null);
		List<Object[]> saved = rows("SELECT TABDDCOD, TABDDAREA, TIPODOCU, CODIDEST, FSELFBIL, MAILPEC FROM {FTPA255F} ORDER BY TABDDAREA, TABDDCOD");
		assertEquals(3, saved.size());
		assertEquals("F TD01", s(saved.get(0)[0]) + " " + s(saved.get(0)[2]));
		assertEquals("N TD04", s(saved.get(1)[0]) + " " + s(saved.get(1)[2]));
		// Besides the type and PEC address set here, the supplier row is expected with area A,
		// destination code 0000000 and self-billing flag S.
		assertEquals("F A TD18 0000000 S fatture@pec.it", s(saved.get(2)[0]) + " " + s(saved.get(2)[1]) + " " + s(saved.get(2)[2]) + " "
				+ s(saved.get(2)[3]) + " " + s(saved.get(2)[4]) + " " + s(saved.get(2)[5]));
	}
	@Test
	public void articleTypesAdministrationReferencesAndBarcodeTypesAreSaved() throws Exception {
		for (String t : new String[] { "MGART00F", "FTPAY55F", "FTPA455F", "FTPA555F", "CGPCO00F", "CGANA00F" })
			exec("DELETE FROM {" + t + "}");
		exec("DELETE FROM {CSTAB} WHERE K00001 LIKE '01TE%'");
		exec("INSERT INTO {MGART00F} (CDARMA, DSARMA) VALUES ('A1', 'Valvola'), ('A2', 'Gasolio')");
		exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP, CLFOCP) VALUES ('C1', 'Comune di Lodi', 'C'), ('C2', 'ASL Pavia', 'C')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA) VALUES ('C1', 'IT'), ('C2', 'IT')");
		// Barcode descriptions are eight blanks, the type padded to 32 characters, then the
		// description text.
		exec("INSERT INTO {CSTAB} (K00001, F00002) VALUES ('01TE01', ?), ('01TE02', ?)", String.format("%-8s%-32s%s", "", "EAN13", "Codice a barre EAN"),
				String.format("%-8s%-32s%s", "", "CODE128", "Codice 128"));
		ArticlesExtensionView articles = new ArticlesExtensionView();
		List<SimpleRecord> r = records(open(articles, shell));
		assertEquals(2, r.size());
		Metadata m = articles.getProvider().getMetadata();
		articles.getProvider().setValue(col(m, ArticlesExtensionView.COD_TIPO_PA), r.get(0), "DM1");
		articles.getProvider().setValue(col(m, ArticlesExtensionView.TESTO_TIPO), r.get(0), "1234567");
		articles.getProvider().setValue(col(m, ArticlesExtensionView.COD_TIPO_PA), r.get(1), "CARB");
		articles.getProvider().setValue(col(m, ArticlesExtensionView.TESTO_TIPO), r.get(1), "27101943");
		articles.doSave(null);
		List<Object[]> saved = rows("SELECT CDARTIC, CDTIPOPA, CDVALOPA FROM {FTPAY55F} ORDER BY CDARTIC");
		assertEquals("A1 DM1 1234567", s(saved.get(0)[0]) + " " + s(saved.get(0)[1]) + " " + s(saved.get(0)[2]));
		assertEquals("A2 CARB 27101943", s(saved.get(1)[0]) + " " + s(saved.get(1)[1]) + " " + s(saved.get(1)[2]));

		ArticleAdministrationReferenceView reference = new ArticleAdministrationReferenceView();
		GridTableViewer v = open(reference, new Shell(shell));
		// Filtered on article A1, the reference view lists one row per customer (C1 and C2), and
		// each gets its own reference.
		reference.setFilter("A1");
		r = records(v);
		assertEquals(2, r.size());
		m = reference.getProvider().getMetadata();
		reference.getProvider().setValue(col(m, ArticleAdministrationReferenceView.RIF_AMM), r.get(0), "RIF-LODI-1");
		reference.getProvider().setValue(col(m, ArticleAdministrationReferenceView.RIF_AMM), r.get(1), "RIF-ASL-7");
		reference.doSave(null);
		saved = rows("SELECT CDARTIC, CODCLI, RIFAMMIN FROM {FTPA455F} ORDER BY CODCLI");
		assertEquals(2, saved.size());
		assertEquals("A1 C1 RIF-LODI-1", s(saved.get(0)[0]) + " " + s(saved.get(0)[1]) + " " + s(saved.get(0)[2]));
		assertEquals("RIF-ASL-7", s(saved.get(1)[2]));

		BarcodeTypeExtensionView barcodes = new BarcodeTypeExtensionView();
		r = records(open(barcodes, new Shell(shell)));
		assertEquals(2, r.size());
		m = barcodes.getProvider().getMetadata();
		// Row 0's barcode type comes from the padded CSTAB description: EAN13.
		assertEquals("EAN13", s(r.get(0).get(BarcodeTypeExtensionView.TIPO_BARCODE)));
		barcodes.getProvider().setValue(col(m, BarcodeTypeExtensionView.DESC_TIPO_BARCODE), r.get(0), "EAN");
		barcodes.getProvider().setValue(col(m, BarcodeTypeExtensionView.ESPONI_IN_FATTURA), r.get(0), Boolean.TRUE);
		barcodes.getProvider().setValue(col(m, BarcodeTypeExtensionView.DESC_TIPO_BARCODE), r.get(1), "CODE128");
		barcodes.doSave(null);
		saved = rows("SELECT TABGATE, DESCCIBC, FLESFATT FROM {FTPA555F} ORDER BY TABGATE");
		assertEquals(2, saved.size());
		assertEquals("01 EAN S", s(saved.get(0)[0]) + " " + s(saved.get(0)[1]) + " " + s(saved.get(0)[2]));
		// The stored code is the part of the CSTAB key after 01TE, so 01 and 02. Row 02 was never
		// given the exposure flag, so it is stored empty.
		assertEquals("02 CODE128 ", s(saved.get(1)[0]) + " " + s(saved.get(1)[1]) + " " + s(saved.get(1)[2]));
	}

	/** An article type edited while the database refuses the write is not saved: the save fails to the caller and the edit stays pending. */
	@Test
	public void failedSaveOfAnArticleTypeReachesTheCallerAndStaysPending() throws Exception {
		for (String t : new String[] { "MGART00F", "FTPAY55F" })
			exec("DELETE FROM {" + t + "}");
		exec("INSERT INTO {MGART00F} (CDARMA, DSARMA) VALUES ('A1', 'Valvola')");
		// A1 is already mapped, so the edit below changes an existing row.
		exec("INSERT INTO {FTPAY55F} (CDDITTA, CODCLI, CDARTIC, CDTIPOPA, CDVALOPA) VALUES ('', '', 'A1', 'DM1', '1234567')");
		ArticlesExtensionViewNew articles = new ArticlesExtensionViewNew();
		List<SimpleRecord> r = records(open(articles, shell));
		assertEquals(1, r.size());
		// A temporary check constraint makes the database refuse CDVALOPA X; finally drops it
		// again whatever the outcome, so later tests are not affected.
		exec("ALTER TABLE {FTPAY55F} ADD CONSTRAINT TYPE_VALUE_NOT_X CHECK (CDVALOPA <> 'X')");
		try {
			articles.getProvider().setValue(col(articles.getProvider().getMetadata(), ArticlesExtensionViewNew.TESTO_TIPO), r.get(0), "X");
			articles.doSave(null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(articles.getProvider().isDirty());
		} finally {
			exec("ALTER TABLE {FTPAY55F} DROP CONSTRAINT TYPE_VALUE_NOT_X");
		}
	}

	@Test
	public void peppolTemperaturesAndRiskAreAddedToAnArticle() throws Exception {
		for (String t : new String[] { "MGART00F", "FTPEX55F", "FTPEY55F" })
			exec("DELETE FROM {" + t + "}");
		exec("INSERT INTO {MGART00F} (CDARMA, DSARMA) VALUES ('A1', 'Vaccino'), ('A2', 'Solvente')");
		ArticlesTemperaturesExtensionView temperatures = new ArticlesTemperaturesExtensionView();
		GridTableViewer v = open(temperatures, shell);
		// Each pass opens a non-blocking dialog for article A1, fills its fields and presses OK,
		// which stores one temperature line.
		for (String[] t : new String[][] { { "Conservazione", "CEL", "2" }, { "Trasporto", "CEL", "8" } }) {
			ArticlesTemperaturesNewDialog d = new ArticlesTemperaturesNewDialog(shell, "A1");
			d.setBlockOnOpen(false);
			d.open();
			((Text) field(d, "ATTRIBUTText")).setText(t[0]);
			((Text) field(d, "UMTEMPERText")).setText(t[1]);
			((FormattedText) field(d, "TEMPERATText")).setValue(new BigDecimal(t[2]));
			d.okPressed();
		}
		// This view does not load when created; setInput loads the lines of article A1.
		temperatures.setInput("A1");
		assertEquals(2, records(v).size());
		List<Object[]> saved = rows("SELECT CDARTIC, PRORIGA, ATTRIBUT, UMTEMPER, TPTEMPER, TEMPERAT FROM {FTPEX55F} ORDER BY PRORIGA");
		// Lines are numbered from 0 in PRORIGA, and the first one is stored with TPTEMPER 1.
		assertEquals("A1 0 Conservazione CEL 1", s(saved.get(0)[0]) + " " + s(saved.get(0)[1]) + " " + s(saved.get(0)[2]) + " " + s(saved.get(0)[3]) + " " + s(saved.get(0)[4]));
		assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) saved.get(1)[5]));

		ArticlesRiskExtensionView risk = new ArticlesRiskExtensionView();
		v = open(risk, new Shell(shell));
		// The same risk line is added twice for A2. Both are stored, the second with PRORIGA 1.
		for (String article : new String[] { "A2", "A2" }) {
			ArticlesRiskNewDialog d = new ArticlesRiskNewDialog(shell, article);
			d.setBlockOnOpen(false);
			d.open();
			((Text) field(d, "SCHUNDGText")).setText("UNDG");
			((Text) field(d, "CDUNDGText")).setText("1263");
			((Text) field(d, "DENTECHText")).setText("Vernici");
			((Text) field(d, "IDCLASSEText")).setText("3");
			d.okPressed();
		}
		risk.setInput("A2");
		assertEquals(2, records(v).size());
		saved = rows("SELECT CDARTIC, PRORIGA, SCHUNDG, CDUNDG, IDCLASSE FROM {FTPEY55F} ORDER BY PRORIGA");
		assertEquals("A2 1 UNDG 1263 3", s(saved.get(1)[0]) + " " + s(saved.get(1)[1]) + " " + s(saved.get(1)[2]) + " " + s(saved.get(1)[3]) + " " + s(saved.get(1)[4]));
	}

	/** A risk line edited while the database refuses the write is not saved: the save fails to the caller and the edit stays pending. */
	@Test
	public void failedSaveOfARiskLineReachesTheCallerAndStaysPending() throws Exception {
		for (String t : new String[] { "MGART00F", "FTPEY55F" })
			exec("DELETE FROM {" + t + "}");
		exec("INSERT INTO {MGART00F} (CDARMA, DSARMA) VALUES ('A2', 'Solvente')");
		exec("INSERT INTO {FTPEY55F} (CDARTIC, PRORIGA, SCHUNDG, CDUNDG, IDCLASSE) VALUES ('A2', 1, 'UNDG', '1263', '3')");
		ArticlesRiskExtensionView risk = new ArticlesRiskExtensionView();
		GridTableViewer v = open(risk, shell);
		risk.setInput("A2");
		List<SimpleRecord> r = records(v);
		assertEquals(1, r.size());
		// A temporary constraint refuses IDCLASSE 9; it is dropped in finally so later tests can
		// write that table freely.
		exec("ALTER TABLE {FTPEY55F} ADD CONSTRAINT RISK_CLASS_NOT_9 CHECK (IDCLASSE <> '9')");
		try {
			risk.getProvider().setValue(col(risk.getProvider().getMetadata(), ArticlesRiskExtensionView.IDCLASSE), r.get(0), "9");
			risk.doSave(null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(risk.getProvider().isDirty());
		} finally {
			exec("ALTER TABLE {FTPEY55F} DROP CONSTRAINT RISK_CLASS_NOT_9");
		}
	}

	@Test
	public void packingAndOrderTypesAreMapped() throws Exception {
		exec("DELETE FROM {SPANA00F}");
		exec("DELETE FROM {FTPEB55F}");
		exec("DELETE FROM {FTPEN55F}");
		exec("DELETE FROM {CSTAB} WHERE K00001 LIKE '01GO%'");
		exec("INSERT INTO {SPANA00F} (CDIMSP, DSARSP) VALUES ('BANC', 'Bancale'), ('CART', 'Cartone')");
		// Three keys are stored, but the order view is expected to list only two, N and U.
		exec("INSERT INTO {CSTAB} (K00001, F00002) VALUES ('01GON', 'N       Ordine normale'), ('01GOU', 'U       Ordine urgente'), ('01GOUX', 'X       Escluso')");
		PackingExtensionView packing = new PackingExtensionView();
		List<SimpleRecord> r = records(open(packing, shell));
		assertEquals(2, r.size());
		// Column index 2 holds the mapped code, both here and in the order view.
		packing.getProvider().setValue(2, r.get(0), "PX");
		packing.getProvider().setValue(2, r.get(1), "CT");
		packing.doSave(null);
		List<Object[]> saved = rows("SELECT CDIMBAL, CDIMBPA FROM {FTPEB55F} ORDER BY CDIMBAL");
		assertEquals("BANC PX", s(saved.get(0)[0]) + " " + s(saved.get(0)[1]));
		assertEquals("CART CT", s(saved.get(1)[0]) + " " + s(saved.get(1)[1]));
		OrderTypeExtensionView orders = new OrderTypeExtensionView();
		r = records(open(orders, new Shell(shell)));
		assertEquals(2, r.size());
		orders.getProvider().setValue(2, r.get(0), "220");
		orders.getProvider().setValue(2, r.get(1), "227");
		orders.doSave(null);
		saved = rows("SELECT TABGAGO, TABUNGO FROM {FTPEN55F} ORDER BY TABGAGO");
		assertEquals("N 220", s(saved.get(0)[0]) + " " + s(saved.get(0)[1]));
		assertEquals("U 227", s(saved.get(1)[0]) + " " + s(saved.get(1)[1]));
	}

	@Test
	public void orderTypeEditedAndThenDeletedBeforeSavingIsNotStored() throws Exception {
		exec("DELETE FROM {FTPEN55F}");
		exec("DELETE FROM {CSTAB} WHERE K00001 LIKE '01GO%'");
		exec("INSERT INTO {CSTAB} (K00001, F00002) VALUES ('01GON', 'N       Ordine normale')");
		OrderTypeExtensionView orders = new OrderTypeExtensionView();
		List<SimpleRecord> r = records(open(orders, shell));
		assertEquals(1, r.size());
		orders.getProvider().setValue(2, r.get(0), "220");
		// The row is edited and then marked deleted before any save, so nothing must reach
		// FTPEN55F.
		orders.getProvider().addDeleted(r.get(0));
		orders.doSave(null);
		assertEquals(0, rows("SELECT * FROM {FTPEN55F}").size());
	}

	/** An order type mapped here while another session added its row is not saved: the save fails to the caller and the edit stays pending. */
	@Test
	public void failedSaveOfAnOrderTypeReachesTheCallerAndStaysPending() throws Exception {
		exec("DELETE FROM {FTPEN55F}");
		exec("DELETE FROM {CSTAB} WHERE K00001 LIKE '01GO%'");
		exec("INSERT INTO {CSTAB} (K00001, F00002) VALUES ('01GON', 'N       Ordine normale')");
		OrderTypeExtensionView orders = new OrderTypeExtensionView();
		List<SimpleRecord> r = records(open(orders, shell));
		assertEquals(1, r.size());
		// The view was loaded before this insert, so it still treats N as unmapped, and its save
		// must fail against the row now present.
		exec("INSERT INTO {FTPEN55F} (TABGAGO, TABUNGO) VALUES ('N', '220')");
		orders.getProvider().setValue(2, r.get(0), "227");
		try {
			orders.doSave(null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(orders.getProvider().isDirty());
		}
	}
}
