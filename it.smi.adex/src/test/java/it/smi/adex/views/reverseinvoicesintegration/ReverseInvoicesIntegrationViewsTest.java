/*
 * Runs the reverse-charge integration screens without a workbench, against the host database that
 * ReverseInvoicesIntegrationJobsTest seeds before each test and cleans after the class. The
 * reflection helpers call and set reach private members, so grid and form can wire viewers,
 * providers and XWT widgets the way the views do themselves. A timer started in setUp closes each
 * MessageDialog and stores its label texts in messages, so checks that show an error do not block
 * and tests can assert on the text. Each test gets a fresh shell, and tests that build several
 * forms dispose the shell's children between them so that name lookups find the newest widgets.
 */
package it.smi.adex.views.reverseinvoicesintegration;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.reverseinvoicesintegration.ReverseInvoicesIntegrationExportContentProvider;
import it.smi.adex.contentproviders.reverseinvoicesintegration.ReverseInvoicesIntegrationProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DocumentTypeReverseChargeEnum;
import it.smi.adex.enums.ReverseInvoicesIntegrationErrorMsgEnum;
import it.smi.adex.jobs.ReverseInvoicesIntegrationJobsTest;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.adex.views.mapping.AbstractExtensionView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.widgets.basic.DateChooserCombo;

/** Reverse-charge integration screens: the document form, export rows and documents not in the ERP, numerators, VAT codes, VAT registers and suppliers. */
public class ReverseInvoicesIntegrationViewsTest {

	private final Display display = Display.getDefault();
	private Shell shell;
	/**
	 * Label texts of each MessageDialog the timer closed, in the order it found them; tests read
	 * get(0), so the message they expect must be the first one shown during the test.
	 */
	private final List<String> messages = new ArrayList<>();

	@BeforeClass
	public static void host() throws Exception {
		// Signs on to the host once for the whole class and then fills the icon registry.
		HostTestSupport.signOn();
		images();
	}

	/** The icon registry the workbench window fills at start, filled from the class path. */
	public static void images() throws Exception {
		// Each public static String constant of Images is used both as the registry key and as a
		// path from the class-path root.
		ImageRegistry registry = new ImageRegistry(Display.getDefault());
		for (Field f : Images.class.getFields())
			if (f.getType() == String.class && Modifier.isStatic(f.getModifiers()))
				registry.put((String) f.get(null), ImageDescriptor.createFromURL(Images.class.getResource("/" + f.get(null))));
		set(null, Images.class, "registry", registry);
	}

	@Before
	public void setUp() throws Exception {
		// Drains events left by earlier tests: readAndDispatch returns false once the queue is
		// empty, and an SWTException from a stale runnable is swallowed so the loop keeps going.
		for (;;)
			try {
				if (!display.readAndDispatch())
					break;
			} catch (SWTException e) {
				// a runnable another test left queued
			}
		// Reseeds before each test so every test starts from the same ERP rows, whatever the last
		// test changed.
		ReverseInvoicesIntegrationJobsTest.seedErp();
		shell = new Shell(display);
		// Polls every 50 ms for open message dialogs and reschedules itself; once tearDown
		// disposes the shell, the next tick returns without rescheduling, which ends the chain.
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				if (shell.isDisposed())
					return;
				for (Shell s : display.getShells())
					if (s.getData() instanceof MessageDialog) {
						// The text is read before close, while the dialog's labels still exist.
						messages.add(texts(s));
						((MessageDialog) s.getData()).close();
					}
				display.timerExec(50, this);
			}
		});
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	@AfterClass
	public static void clean() throws Exception {
		ReverseInvoicesIntegrationJobsTest.cleanErp();
	}

	/**
	 * Concatenates Label texts depth-first; controls that are neither labels nor composites add an
	 * empty string.
	 */
	private static String texts(Control c) {
		String t = c instanceof Label ? ((Label) c).getText() : "";
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				t += texts(child);
		return t;
	}

	/**
	 * Picks the first declared method with that name and argument count without looking at
	 * parameter types, and sees only methods declared on owner itself, not inherited ones; throws
	 * NoSuchMethodException when none matches.
	 */
	private static Object call(Object o, Class<?> owner, String method, Object... args) throws Exception {
		for (Method m : owner.getDeclaredMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(method);
	}

	/**
	 * Looks only at fields declared on owner, so callers pass the class that declares the field;
	 * pass a null object for a static field.
	 */
	private static void set(Object o, Class<?> owner, String field, Object value) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The list of a view as its createPartControl builds it: the view's own columns over its provider, loaded. */
	public static GridTableViewer grid(AbstractExtensionView view, Shell shell) throws Exception {
		// Covers the main view and its subclass ReverseInvoicesIntegrationExtrDocNotInGalileoView;
		// the provider gets false for that subclass and true otherwise.
		if (view instanceof ReverseInvoicesIntegrationView) {
			ReverseInvoicesIntegrationView.NRDOC = "NDOCCM";
			set(view, ReverseInvoicesIntegrationView.class, "provider", new ReverseInvoicesIntegrationProvider(!(view instanceof ReverseInvoicesIntegrationExtrDocNotInGalileoView)));
		}
		// A multi-selection grid is injected as viewer, with a GridWrapper over the provider's
		// current metadata, before defineMetadata is called.
		GridTableViewer v = new GridTableViewer(new Grid(shell, SWT.MULTI));
		set(view, AbstractExtensionView.class, "viewer", v);
		set(view, AbstractExtensionView.class, "gw", new GridWrapper(v, view.getProvider().getMetadata()));
		Class<?> c = view.getClass();
		// call sees only declared methods, so this climbs the hierarchy to the class that declares
		// a no-argument defineMetadata.
		while (!java.util.Arrays.stream(c.getDeclaredMethods()).anyMatch(m -> m.getName().equals("defineMetadata") && m.getParameterCount() == 0))
			c = c.getSuperclass();
		call(view, c, "defineMetadata");
		v.setContentProvider(view.getProvider());
		// Setting an input makes the provider's inputChanged run, which loads the rows; the input
		// object itself carries nothing.
		v.setInput(new Object());
		return v;
	}

	/**
	 * Loads the provider's rows directly, with a dummy input and no viewer, and casts each element
	 * to SimpleRecord.
	 */
	private static List<SimpleRecord> elements(AbstractExtensionProvider p) {
		p.inputChanged(null, null, new Object());
		List<SimpleRecord> l = new ArrayList<>();
		for (Object o : p.getElements(null))
			l.add((SimpleRecord) o);
		return l;
	}

	/**
	 * Fires Selection on every button whose data equals the id, the value JFace dialogs store on
	 * the buttons they create.
	 */
	private void press(Shell dialog, int id) {
		for (Control c : all(dialog))
			if (c instanceof Button && Integer.valueOf(id).equals(c.getData()))
				c.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Pre-order list of the control and all its descendants, with the control itself first.
	 */
	private static List<Control> all(Control c) {
		List<Control> l = new ArrayList<>();
		l.add(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				l.addAll(all(child));
		return l;
	}

	/**
	 * Builds the form as a view would: XWT widgets under the test shell, loadWidgets binding them
	 * and setComboValue filling the combos. The reload and save actions get empty Action objects,
	 * then the record is handed over through the static setValLoadData and loadData fills the
	 * widgets, so the widgets must exist before loadData runs.
	 */
	private ReverseInvoicesIntegrationFormView form(SimpleRecord rec) throws Exception {
		ReverseInvoicesIntegrationFormView form = new ReverseInvoicesIntegrationFormView();
		Control ctrl = UIUtils.createWidgetFromXWT(shell, ReverseInvoicesIntegrationFormView.class, Messages.class);
		call(form, ReverseInvoicesIntegrationFormView.class, "loadWidgets", ctrl);
		call(form, ReverseInvoicesIntegrationFormView.class, "setComboValue");
		for (String action : new String[] { "reload", "save" })
			set(form, ReverseInvoicesIntegrationFormView.class, action, new Action() {
			});
		ReverseInvoicesIntegrationFormView.setValLoadData(rec, false, true);
		call(form, ReverseInvoicesIntegrationFormView.class, "loadData");
		return form;
	}

	@Test
	public void formSavesTheDocumentTypeAndTheLinkedInvoice() throws Exception {
		// Extraction through the main grid gives the documents this test edits one at a time.
		List<SimpleRecord> t = ReverseInvoicesIntegrationJobsTest.extract(grid(new ReverseInvoicesIntegrationView(), shell));
		for (SimpleRecord rec : t) {
			BigDecimal progid = (BigDecimal) rec.get(ReverseInvoicesIntegrationView.PROGID);
			// Gives each document a document-type error row, which the save must remove (checked
			// below).
			exec("INSERT INTO {FTPAX55F} (PROGID, PROGRIGA, TESTO) VALUES (?, 1, ?)", progid, ReverseInvoicesIntegrationErrorMsgEnum.MSG_DOCUMENTTYPE.getDescription());
			ReverseInvoicesIntegrationFormView form = form(rec);
			assertFalse(form.isDirty());
			Combo type = (Combo) XWT.findElementByName(shell, "TIPODOCU");
			// Supplier F002 gets TD19 and all others get TD16, the pairing that checkData accepts.
			boolean german = "F002".equals(((Text) XWT.findElementByName(shell, "CDCFFM")).getText().trim());
			type.select((german ? DocumentTypeReverseChargeEnum.TD19 : DocumentTypeReverseChargeEnum.TD16).getIndex());
			((Text) XWT.findElementByName(shell, "IDDOCOLL")).setText("SDI-" + progid);
			assertTrue(form.isDirty());
			assertTrue((Boolean) call(form, ReverseInvoicesIntegrationFormView.class, "checkData"));
			form.doSave(null);
			assertEquals(german ? "TD19" : "TD16", rows("SELECT TIPODOCU FROM {FTPAF55F} WHERE PROGID = ?", progid).get(0)[0].toString().trim());
			assertEquals("SDI-" + progid, rows("SELECT IDDOCOLL FROM {FTPAG55F} WHERE PROGID = ?", progid).get(0)[0].toString().trim());
			assertEquals(0, rows("SELECT * FROM {FTPAX55F} WHERE PROGID = ?", progid).size());
			assertEquals("ADEXDEMO", rows("SELECT UTENTE FROM {CGIGA00F} WHERE PROGFTE = ?", progid).get(0)[0].toString().trim());
			// Disposes this form's widgets so that the next iteration's findElementByName reaches
			// the new form, not this one.
			for (Control c : shell.getChildren())
				c.dispose();
		}
	}

	@Test
	public void formRefusesADocumentTypeThatDoesNotFitTheSupplier() throws Exception {
		List<SimpleRecord> t = ReverseInvoicesIntegrationJobsTest.extract(grid(new ReverseInvoicesIntegrationView(), shell));
		// Takes the first F002 document and pairs it with TD16, the type the previous test avoided
		// for that supplier.
		ReverseInvoicesIntegrationFormView form = form(t.stream().filter(r -> "F002".equals(r.getString("CONT").trim())).findFirst().get());
		((Combo) XWT.findElementByName(shell, "TIPODOCU")).select(DocumentTypeReverseChargeEnum.TD16.getIndex());
		assertFalse((Boolean) call(form, ReverseInvoicesIntegrationFormView.class, "checkData"));
		assertTrue(messages.toString(), messages.get(0).contains(Messages.msgerroretipodocumentoincongruente));
	}

	@Test
	public void exportListsTheExtractedDocumentsOfThePeriodAndNotInErpListsTheOthers() throws Exception {
		ReverseInvoicesIntegrationJobsTest.extract(grid(new ReverseInvoicesIntegrationView(), shell));
		// Metadata built by hand: three string columns keyed by their names, then the date and two
		// decimal columns.
		Metadata m = new Metadata();
		for (String c : new String[] { ReverseInvoicesIntegrationExportDialog.GIORNALE_IVA, ReverseInvoicesIntegrationExportDialog.NUMERO_FATTURA,
				ReverseInvoicesIntegrationExportDialog.TIPO_DOCUMENTO })
			m.add(new ColumnMetadata(c, c, DataType.STRING, false, true, "", false, false, 100));
		m.add(new ColumnMetadata("", ReverseInvoicesIntegrationExportDialog.DATA_REGISTRAZIONE, DataType.DATE, false, true, 0, false, false, 150));
		m.add(new ColumnMetadata("", ReverseInvoicesIntegrationExportDialog.TOTALE_IMPONIBILE, DataType.DECIMAL, false, true, 0, false, false, 150));
		m.add(new ColumnMetadata("", ReverseInvoicesIntegrationExportDialog.TOTALE_IMPOSTA, DataType.DECIMAL, false, true, 0, false, false, 150));
		ReverseInvoicesIntegrationExportContentProvider export = new ReverseInvoicesIntegrationExportContentProvider(m);
		// Dates are yyyymmdd numbers, so the range 20240101 to 20240131 keeps January 2024 only.
		export.addFilter(new GenericsContentProvider.ColumnFilter(ReverseInvoicesIntegrationExportDialog.DATA_REGISTRAZIONE, FilterOperator.Between,
				new Object[] { new BigDecimal(20240101), new BigDecimal(20240131) }));
		List<SimpleRecord> rows = elements(export);
		assertEquals(2, rows.size());
		assertEquals("A1 TD16", rows.get(0).get(ReverseInvoicesIntegrationExportDialog.NUMERO_FATTURA).toString().trim() + " "
				+ rows.get(0).get(ReverseInvoicesIntegrationExportDialog.TIPO_DOCUMENTO).toString().trim());
		// intValue truncates, so the second row's taxable and tax amounts are compared as whole
		// units, 250 and 44.
		assertEquals("250 44", ((BigDecimal) rows.get(1).get(ReverseInvoicesIntegrationExportDialog.TOTALE_IMPONIBILE)).intValue() + " "
				+ ((BigDecimal) rows.get(1).get(ReverseInvoicesIntegrationExportDialog.TOTALE_IMPOSTA)).intValue());

		// Removes the movements with NONPCM 2; after that, exactly one extracted document in state
		// T, B7, is listed as not in the ERP.
		exec("DELETE FROM {CGMOV00F} WHERE NONPCM = 2");
		GridTableViewer notInErp = grid(new ReverseInvoicesIntegrationExtrDocNotInGalileoView(), shell);
		List<SimpleRecord> l = ReverseInvoicesIntegrationJobsTest.inState(notInErp, "T");
		assertEquals(1, l.size());
		assertEquals("B7", l.get(0).get(ReverseInvoicesIntegrationView.NRDOC).toString().trim());
	}

	@Test
	public void exportParametersRefuseAStartAfterTheEnd() throws Exception {
		ReverseInvoicesIntegrationExportParametersDialog dialog = new ReverseInvoicesIntegrationExportParametersDialog(shell);
		dialog.create();
		DateChooserCombo start = (DateChooserCombo) ((Composite) XWT.findElementByName(dialog.getShell(), "dateStartComp")).getChildren()[0];
		// Only the start date is set, to today, and OK must then be refused with the date-mismatch
		// message while the dialog stays open.
		start.setValue(new Date());
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).contains(Messages.dateincoerenti));
		assertFalse(dialog.getShell().isDisposed());
		dialog.close();
	}

	@Test
	public void numeratorsAreAddedAndOnlyUnusedOnesDeleted() throws Exception {
		// A TD16 numerator A/41 together with an invoice numbered A41 gives a numerator that
		// counts as used.
		exec("INSERT INTO {CGIGN00F} (ANNO, TIPODOCU, PREF, NRPAR) VALUES (2024, 'TD16', 'A', '41')");
		exec("INSERT INTO {FTPAF55F} (PROGID, PROGFATT, TIPODOCU, DATAFATT, NUMEFATT, VENDACQU) VALUES (900, 1, 'TD16', 20240110, 'A41', 'I')");
		ReverseInvoicesIntegrationNumeratorsDialog dialog = new ReverseInvoicesIntegrationNumeratorsDialog(shell);
		dialog.create();
		((Text) XWT.findElementByName(dialog.getShell(), "ANNO")).setText("2024");
		Combo type = (Combo) XWT.findElementByName(dialog.getShell(), "TIPODOCU");
		// Selects the combo entry whose text starts with TD17; if several do, the last one wins.
		for (int i = 0; i < type.getItemCount(); i++)
			if (type.getItem(i).startsWith("TD17"))
				type.select(i);
		((Text) XWT.findElementByName(dialog.getShell(), "PREF")).setText("B");
		((Text) XWT.findElementByName(dialog.getShell(), "NRPAR")).setText("9");
		((Button) XWT.findElementByName(dialog.getShell(), "POSPRE")).setSelection(true);
		press(dialog.getShell(), IDialogConstants.OK_ID);
		// The checked POSPRE box is stored as S.
		assertEquals(messages.toString(), "B 9 S", rows("SELECT PREF, NRPAR, POSPRE FROM {CGIGN00F} WHERE ANNO = 2024 AND TIPODOCU = 'TD17'").stream()
				.map(r -> r[0].toString().trim() + " " + r[1].toString().trim() + " " + r[2].toString().trim()).findFirst().orElse(""));

		ReverseInvoicesIntegrationNumeratorsExtensionView view = new ReverseInvoicesIntegrationNumeratorsExtensionView();
		grid(view, shell);
		List<SimpleRecord> l = elements(view.getProvider());
		assertEquals(2, l.size());
		for (SimpleRecord r : l)
			view.getProvider().addDeleted(r);
		// Marking both numerators deleted must fail because TD16 is used; once TD16 is taken off
		// the deleted list, the check passes and persist removes only TD17, leaving one row.
		assertFalse((Boolean) call(view, ReverseInvoicesIntegrationNumeratorsExtensionView.class, "checkData"));
		assertTrue(messages.get(0).contains(Messages.msgerrorenumeratoreusato));
		view.getProvider().getDeleted().removeIf(r -> "TD16".equals(r.get("TIPODOCU").toString().trim()));
		assertTrue((Boolean) call(view, ReverseInvoicesIntegrationNumeratorsExtensionView.class, "checkData"));
		view.getProvider().persist();
		assertEquals(1, rows("SELECT * FROM {CGIGN00F}").size());
	}

	@Test
	public void numeratorWithoutPrefixIsRefused() throws Exception {
		ReverseInvoicesIntegrationNumeratorsDialog dialog = new ReverseInvoicesIntegrationNumeratorsDialog(shell);
		dialog.create();
		((Text) XWT.findElementByName(dialog.getShell(), "ANNO")).setText("2025");
		((Text) XWT.findElementByName(dialog.getShell(), "NRPAR")).setText("1");
		// A year and number without a prefix are refused with one message and nothing is written.
		press(dialog.getShell(), IDialogConstants.OK_ID);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).contains(Messages.msgprefissoobbligatorio));
		assertEquals(0, rows("SELECT * FROM {CGIGN00F}").size());
		dialog.close();
	}

	@Test
	public void vatCodeRegisterAndSupplierMappings() throws Exception {
		ReverseInvoicesIntegrationVatCodesExtensionView codes = new ReverseInvoicesIntegrationVatCodesExtensionView();
		grid(codes, shell);
		AbstractExtensionProvider p = codes.getProvider();
		List<SimpleRecord> l = elements(p);
		assertEquals(2, l.size());
		// Relies on the provider's order: the first code is N6 and the second R22.
		SimpleRecord n6 = l.get(0), r22 = l.get(1);
		p.setValue(p.getMetadata().getMetadataIndex(ReverseInvoicesIntegrationVatCodesExtensionView.TIPO_DOCUMENTO), n6, "TD19");
		p.setValue(p.getMetadata().getMetadataIndex(ReverseInvoicesIntegrationVatCodesExtensionView.REV_CHARGE_MISTO), r22, Boolean.TRUE);
		p.persist();
		// N6 keeps blank flags, so trimming leaves two spaces after TD19; R22 is expected with
		// TD17 and both flags S.
		assertEquals("N6 TD19  ;R22 TD17 S S;", rows("SELECT CDGACI, TIPODOCU, FLINCL, FLINCRCM FROM {CGIGC00F} ORDER BY CDGACI").stream()
				.map(r -> r[0].toString().trim() + " " + r[1].toString().trim() + " " + r[2].toString().trim() + " " + r[3].toString().trim() + ";").reduce("", String::concat));

		ReverseInvoicesIntegrationVatRegistersExtensionView registers = new ReverseInvoicesIntegrationVatRegistersExtensionView();
		grid(registers, shell);
		p = registers.getProvider();
		l = elements(p);
		assertEquals(1, l.size());
		// The single register V1 gets the inclusion flag, which persists as S.
		p.setValue(p.getMetadata().getMetadataIndex(ReverseInvoicesIntegrationVatRegistersExtensionView.INCLUSIONE), l.get(0), Boolean.TRUE);
		p.persist();
		assertEquals("S", rows("SELECT FLINCL FROM {CGIGG00F} WHERE CDGAGI = 'V1'").get(0)[0].toString().trim());

		ReverseInvoicesIntegrationSuppliersExtensionView suppliers = new ReverseInvoicesIntegrationSuppliersExtensionView();
		grid(suppliers, shell);
		l = elements(suppliers.getProvider());
		// At least the two suppliers whose code starts with F00 must be listed.
		assertEquals(2, l.stream().filter(r -> r.get(ReverseInvoicesIntegrationSuppliersExtensionView.CONTCP).toString().startsWith("F00")).count());
	}

	/** A refresh for one supplier, sent while another supplier's row is selected, updates that supplier's row and leaves the selected one as it was. */
	@Test
	public void supplierRefreshUpdatesItsOwnRowNotTheSelectedOne() throws Exception {
		ReverseInvoicesIntegrationSuppliersExtensionView view = new ReverseInvoicesIntegrationSuppliersExtensionView();
		GridTableViewer v = grid(view, shell);
		SimpleRecord f001 = null, f002 = null;
		// f001 and f002 stay null if the seed lacks suppliers F001 or F002.
		for (SimpleRecord r : UiTestSupport.records((IStructuredContentProvider) v.getContentProvider())) {
			String cont = r.get(ReverseInvoicesIntegrationSuppliersExtensionView.CONTCP).toString();
			if (cont.startsWith("F001"))
				f001 = r;
			else if (cont.startsWith("F002"))
				f002 = r;
		}
		// Keeps F001's value so the test can show that the refresh left the selected row alone.
		Object before = f001.get(ReverseInvoicesIntegrationSuppliersExtensionView.DATI_AGG);
		v.setSelection(new StructuredSelection(f001));
		// An additional-data row for F002 makes its DATI_AGG true once the row is refreshed.
		exec("INSERT INTO {FTPAE55F} (CDDITTA, CODCLI, CDCOMME, CDCANT, INDISTAO) VALUES ('', 'F002', '', '', 'Hauptstrasse 5')");
		try {
			view.observerEvents(new Annotations.ReverseInvoicesIntegrationSuppliersExtensionRefreshEvent((String) f002.get(ReverseInvoicesIntegrationSuppliersExtensionView.CONTCP)));
			assertEquals(Boolean.TRUE, f002.get(ReverseInvoicesIntegrationSuppliersExtensionView.DATI_AGG));
			assertEquals(before, f001.get(ReverseInvoicesIntegrationSuppliersExtensionView.DATI_AGG));
		} finally {
			// Removed in finally so the row does not carry into later tests, even when an
			// assertion fails.
			exec("DELETE FROM {FTPAE55F} WHERE CODCLI = 'F002'");
		}
	}
}
