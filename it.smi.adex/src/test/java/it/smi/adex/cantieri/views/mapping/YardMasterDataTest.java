/*
 * Tests the yard master-data mapping views against table rows each test inserts first, under a
 * firm of a given type made current by the firm helper. Each test opens a view on a per-test
 * Shell, edits cells through the view's provider, saves with doSave and reads the written rows
 * back through saved, which joins each row's values with "|". The tax-regime view cannot finish
 * building without the running workbench, so its steps are driven by reflection through call,
 * field and proxy.
 */
package it.smi.adex.cantieri.views.mapping;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.part.ViewPart;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.cantieri.views.mapping.customerextens.CustomerExtensionCustYardView;
import it.smi.adex.cantieri.views.mapping.customerextens.CustomerExtensionCustYardProvider;
import it.smi.adex.cantieri.views.mapping.customerextens.CustomerExtensionViewCantieri;
import it.smi.adex.cantieri.views.mapping.customerextens.CustomerExtensionProviderCantieri;
import it.smi.adex.cantieri.views.mapping.customerextens.CustomerExtensionYardView;
import it.smi.adex.cantieri.views.mapping.customerextens.CustomerExtensionYardProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.Firm;
import it.smi.adex.enums.TaxRegime;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.MappingViewsTest;
import it.smi.adex.views.reverseinvoicesintegration.ReverseInvoicesIntegrationViewsTest;

/** Yard master data with the firm chosen at login: nature, payment and tax regime mappings, customer, yard and customer-yard extensions. */
public class YardMasterDataTest {

	/**
	 * A fresh Shell per test, created in setUp and disposed in tearDown, so one view's widgets
	 * never outlive its test.
	 */
	private Shell shell;

	@BeforeClass
	public static void host() throws Exception {
		HostTestSupport.signOn();
		ReverseInvoicesIntegrationViewsTest.images();
	}

	@Before
	public void setUp() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Makes a firm of the given type current under the name "Ditta " plus its code; the SAP tests
	 * read their source rows from BTABE00F and GOFFE00F, the SMI tests from SMTAB00F and BCANT00F.
	 */
	private static void firm(String code, Firm.FirmType type) {
		Firm f = new Firm();
		f.TipoAzienda = type;
		YardEnvironment.setFirm(code, "Ditta " + code, f);
	}

	/**
	 * Returns the provider's rows in the order getElements gives them, so index 0 is the first row
	 * shown.
	 */
	private static List<SimpleRecord> mapping(AbstractExtensionProvider p) {
		List<SimpleRecord> l = new ArrayList<>();
		for (Object o : p.getElements(null))
			l.add((SimpleRecord) o);
		return l;
	}

	/**
	 * Turns each result row into one string of trimmed values joined by "|": a row ('RD', '', 'S')
	 * becomes "RD||S", since an empty value still gets its separator, but an empty first value
	 * adds nothing, so ('', 'X') gives just "X".
	 */
	private static List<String> saved(String sql) throws Exception {
		List<String> l = new ArrayList<>();
		for (Object[] r : rows(sql)) {
			StringBuilder b = new StringBuilder();
			for (Object o : r)
				b.append(b.length() > 0 ? "|" : "").append(o.toString().trim());
			l.add(b.toString());
		}
		return l;
	}

	/**
	 * Invokes the first method declared on owner itself, not inherited, whose name and argument
	 * count match, ignoring parameter types and access; if none matches it throws
	 * NoSuchMethodException, and exceptions thrown by the method arrive wrapped in
	 * InvocationTargetException.
	 */
	private static Object call(Object o, Class<?> owner, String name, Object... args) throws Exception {
		for (Method m : owner.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void natureOfASapFirmIsReadFromItsTablesAndMapped() throws Exception {
		firm("S1", Firm.FirmType.SAP);
		exec("DELETE FROM {BTABE00F}");
		exec("DELETE FROM {FTPAN55F}");
		// Each TGCI row's TBDAT is the code padded to 8 characters, the description padded to 148
		// and a one-letter class: "E08" plus five blanks, "Esente E08" padded, then "C". Only the
		// two class C rows are expected in the mapping; F01, with class F, is not.
		for (String[] n : new String[][] { { "E08", "C" }, { "E15", "C" }, { "F01", "F" } })
			exec("INSERT INTO {BTABE00F} (TBCDA, TBTIP, TBELE, TBDAT) VALUES ('001', 'TGCI', ?, ?)", n[0], String.format("%-8s%-148s%s", n[0], "Esente " + n[0], n[1]));
		NatureMappingViewCantieri view = new NatureMappingViewCantieri();
		ReverseInvoicesIntegrationViewsTest.grid(view, shell);
		List<SimpleRecord> r = mapping(view.getProvider());
		assertEquals(2, r.size());
		assertEquals("Esente E08", r.get(0).getString("DESC_GAL").trim());
		int pa = view.getProvider().getMetadata().getMetadataIndex(NatureMappingViewCantieri.COD_PA);
		view.getProvider().setValue(pa, r.get(0), "N3.1");
		view.getProvider().setValue(pa, r.get(1), "N1");
		view.doSave(null);
		assertEquals("[E08|N3.1, E15|N1]", saved("SELECT TABGACI, TABPACI FROM {FTPAN55F} ORDER BY TABGACI").toString());
		try {
			// Codes outside the accepted nature list are refused with this exception and message.
			view.checkValidMapValue("N9");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("valore non valido", e.getMessage());
		}
	}

	@Test
	public void paymentMethodsAreMappedAndOmitted() throws Exception {
		firm("01", Firm.FirmType.SMI);
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01CP'");
		exec("DELETE FROM {FTPAP55F}");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01CP', 'BB', 'BB      Bonifico'), ('01CP', 'RD', 'RD      Rimessa diretta')");
		PaymentMappingViewCantieri view = new PaymentMappingViewCantieri();
		ReverseInvoicesIntegrationViewsTest.grid(view, shell);
		List<SimpleRecord> r = mapping(view.getProvider());
		Metadata m = view.getProvider().getMetadata();
		view.getProvider().setValue(m.getMetadataIndex(PaymentMappingViewCantieri.COD_SDI), r.get(0), "MP05");
		// The omit flag is stored as S, and a code left unset is stored empty, as the expected row
		// strings show.
		view.getProvider().setValue(m.getMetadataIndex(PaymentMappingViewCantieri.OMETTI), r.get(1), Boolean.TRUE);
		view.doSave(null);
		assertEquals("[BB|MP05|, RD||S]", saved("SELECT TABGACP, TABPACP, FLOMETTI FROM {FTPAP55F} ORDER BY TABGACP").toString());
	}

	@Test
	public void taxRegimeOfFirm01IsTakenOverByTheSapFirm() throws Exception {
		firm("S2", Firm.FirmType.SAP);
		exec("DELETE FROM {FTPAR55F}");
		exec("DELETE FROM {BAFIS00F}");
		// Firm S2 is known in BAFIS00F but has no tax-regime row; only firm 01 has one, RF02, and
		// loading must copy it to S2.
		exec("INSERT INTO {BAFIS00F} (CDDTFI) VALUES ('S2')");
		exec("INSERT INTO {FTPAR55F} (CDDTAR, REGFISAR, SOGNRESAR) VALUES ('01', 'RF02', '1')");
		TaxRegimeViewCantieri view = new TaxRegimeViewCantieri();
		// The view site is a proxy that only answers getActionBars, with action bars that only
		// answer getToolBarManager with a real manager; other calls return null.
		view.init((IViewSite) proxy(IViewSite.class, proxy(IActionBars.class, new ToolBarManager(), "getToolBarManager"), "getActionBars"));
		try {
			// createPartControl is expected to stop with IllegalStateException at the Save action,
			// after the view's composite is already the shell's first child, which the next call
			// fills.
			view.createPartControl(shell);
			fail("the Save action needs the workbench");
		} catch (IllegalStateException e) {
		}
		// loadWidgets and setComboValue are declared on TaxRegimeView, while loadData is declared
		// on the yard subclass, hence the different owner classes.
		call(view, it.smi.adex.views.mapping.TaxRegimeView.class, "loadWidgets", shell.getChildren()[0]);
		call(view, it.smi.adex.views.mapping.TaxRegimeView.class, "setComboValue");
		assertEquals(true, call(view, TaxRegimeViewCantieri.class, "loadData"));
		assertEquals("S2", ((Text) field(view, "companyCodeText")).getText());
		assertEquals(TaxRegime.RF02.getDescription(), ((Combo) field(view, "taxregimeCombo")).getText());
		// Both firms now hold RF02: the 01 row is kept and a new S2 row is written.
		assertEquals("[01|RF02, S2|RF02]", saved("SELECT CDDTAR, REGFISAR FROM {FTPAR55F} ORDER BY CDDTAR").toString());
	}

	/**
	 * Reads a private field declared on TaxRegimeView, whatever the object's runtime subclass.
	 */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = it.smi.adex.views.mapping.TaxRegimeView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Builds a one-interface proxy: the named method returns answer, equals compares identity and
	 * hashCode is the identity hash; any other method returns null, which throws
	 * NullPointerException if that method returns a primitive.
	 */
	private static Object proxy(Class<?> type, Object answer, String method) {
		return Proxy.newProxyInstance(YardMasterDataTest.class.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> m.getName().equals(method) ? answer : m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : null);
	}

	@Test
	public void customerExtensionOfTheSapFirmIsSaved() throws Exception {
		firm("S3", Firm.FirmType.SAP);
		exec("DELETE FROM {GOFFE00F}");
		exec("DELETE FROM {FTPAE55F}");
		// Two customers of S3 and one of S9; only the two of S3 are expected, and their codes C0K1
		// and C0K2 are expected back as K1 and K2.
		exec("INSERT INTO {GOFFE00F} (OFAZI, OFTIP, OFCOD, OFRAG, OFISO) VALUES ('S3', 'C', 'C0K1', 'Cliente uno', 'FR'), ('S3', 'C', 'C0K2', 'Cliente due', 'DE'), ('S9', 'C', 'C0K3', 'Altra ditta', 'FR')");
		CustomerExtensionViewCantieri view = new CustomerExtensionViewCantieri();
		GridTableViewer v = MappingViewsTest.open(view, shell);
		CustomerExtensionProviderCantieri p = (CustomerExtensionProviderCantieri) v.getContentProvider();
		List<SimpleRecord> r = MappingViewsTest.records(v);
		assertEquals(2, r.size());
		assertEquals("K1", r.get(0).getString("CONTCP").trim());
		Metadata m = r.get(0).getMetadata();
		p.setValue(m.getMetadataIndex("CODIPA"), r.get(0), "UFK111");
		p.setValue(m.getMetadataIndex("CODIPA"), r.get(1), "UFK222");
		view.doSave(null);
		assertEquals("[S3|K1|UFK111, S3|K2|UFK222]", saved("SELECT CDDITTA, CODCLI, CODIPA FROM {FTPAE55F} ORDER BY CODCLI").toString());
	}

	@Test
	public void openYardsOfTheFirmAreListedAndTheirExtensionsSavedOrCleared() throws Exception {
		firm("01", Firm.FirmType.SMI);
		exec("DELETE FROM {BCANT00F}");
		exec("DELETE FROM {FTPAE55F}");
		// Four yards: CAN1 with blank state, CAN2 with A, CAN3 with C, and CAN9 of firm 02. Only
		// CAN1 and CAN2 are expected, CAN2 second with its existing office code.
		exec("INSERT INTO {BCANT00F} (CNAZI, CNCOM, CNCOD, CNNOM, CNCAC) VALUES ('01', 'COM1', 'CAN1', 'Cantiere uno', ' '), ('01', 'COM1', 'CAN2', 'Cantiere due', 'A'), ('01', 'COM1', 'CAN3', 'Chiuso', 'C'), ('02', 'COM9', 'CAN9', 'Altra ditta', ' ')");
		exec("INSERT INTO {FTPAE55F} (CDDITTA, CODCLI, CDCOMME, CDCANT, CODIPA) VALUES ('01', ' ', 'COM1', 'CAN2', 'UFOLD2')");
		CustomerExtensionYardView view = new CustomerExtensionYardView();
		GridTableViewer v = MappingViewsTest.open(view, shell);
		CustomerExtensionYardProvider p = (CustomerExtensionYardProvider) v.getContentProvider();
		List<SimpleRecord> r = MappingViewsTest.records(v);
		assertEquals(2, r.size());
		assertEquals("UFOLD2", r.get(1).getString("FTPAE55F.CODIPA").trim());
		p.setValue(CustomerExtensionYardView.idxColIPA, r.get(0), "UFCAN1");
		// Clearing CAN2's code must delete its extension row, so after saving only the CAN1 row is
		// left.
		p.setValue(CustomerExtensionYardView.idxColIPA, r.get(1), "");
		view.doSave(null);
		assertEquals("[01|COM1|CAN1|UFCAN1]", saved("SELECT CDDITTA, CDCOMME, CDCANT, CODIPA FROM {FTPAE55F}").toString());
		assertFalse(p.isDirty());
	}

	@Test
	public void customerYardExtensionIsSavedWithItsSplitPaymentExclusion() throws Exception {
		exec("DELETE FROM {VCANC00F}");
		exec("DELETE FROM {FTPAE55F}");
		exec("DELETE FROM {CGANA00F} WHERE CONTCA IN ('K1', 'K2')");
		// Fiscal codes for customers K1 and K2, deleted first so the inserts cannot clash with
		// rows left by other tests.
		exec("INSERT INTO {CGANA00F} (CONTCA, CDFICA) VALUES ('K1', 'RSSMRA80A01F205X'), ('K2', '01234567890')");
		// Yard links carry the customer as XXK1 and XXK2; the saved rows hold K1 and K2.
		exec("INSERT INTO {VCANC00F} (CCAZI, CCCLI, CCCAN, CCDES) VALUES ('01', 'XXK1', 'CAN1', 'Cantiere K1'), ('01', 'XXK2', 'CAN2', 'Cantiere K2')");
		CustomerExtensionCustYardView view = new CustomerExtensionCustYardView();
		GridTableViewer v = MappingViewsTest.open(view, shell);
		CustomerExtensionCustYardProvider p = (CustomerExtensionCustYardProvider) v.getContentProvider();
		List<SimpleRecord> r = MappingViewsTest.records(v);
		assertEquals(2, r.size());
		p.setValue(CustomerExtensionCustYardView.idxColIPA, r.get(0), "UFK1C1");
		p.setValue(CustomerExtensionCustYardView.idxColIPA, r.get(1), "UFK2C2");
		p.setValue(CustomerExtensionCustYardView.idxColSplit, r.get(1), Boolean.TRUE);
		view.doSave(null);
		// The split-payment exclusion is stored as Y when set and empty when not.
		assertEquals("[01|K1|CAN1|UFK1C1|, 01|K2|CAN2|UFK2C2|Y]", saved("SELECT CDDITTA, CODCLI, CDCANT, CODIPA, NOSPPA FROM {FTPAE55F} ORDER BY CODCLI").toString());
		assertFalse(p.isDirty());
	}

	@Test
	public void savedChangeOfACustomerExtensionLeavesNothingPending() throws Exception {
		firm("S4", Firm.FirmType.SAP);
		exec("DELETE FROM {GOFFE00F}");
		exec("DELETE FROM {FTPAE55F}");
		exec("INSERT INTO {GOFFE00F} (OFAZI, OFTIP, OFCOD, OFRAG, OFISO) VALUES ('S4', 'C', 'C0K5', 'Cliente cinque', 'FR')");
		// An extension already exists for K5, so the save must update it: exactly one row, now
		// UFNEW5, is expected.
		exec("INSERT INTO {FTPAE55F} (CDDITTA, CODCLI, CODIPA) VALUES ('S4', 'K5', 'UFOLD5')");
		CustomerExtensionViewCantieri view = new CustomerExtensionViewCantieri();
		GridTableViewer v = MappingViewsTest.open(view, shell);
		CustomerExtensionProviderCantieri p = (CustomerExtensionProviderCantieri) v.getContentProvider();
		SimpleRecord r = MappingViewsTest.records(v).get(0);
		p.setValue(r.getMetadata().getMetadataIndex("CODIPA"), r, "UFNEW5");
		view.doSave(null);
		assertEquals("[S4|K5|UFNEW5]", saved("SELECT CDDITTA, CODCLI, CODIPA FROM {FTPAE55F}").toString());
		assertFalse(p.isDirty());
	}
}
