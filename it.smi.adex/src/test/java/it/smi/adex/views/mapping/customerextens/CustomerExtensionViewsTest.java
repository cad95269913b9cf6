/*
 * Runs the customer and supplier extension views against host tables, reusing the host setup and
 * the open and records helpers of MappingViewsTest. Each test gets a fresh shell and empties
 * CGPCO00F, CGANA00F and FTPAE55F. It seeds accounts and their registry rows, opens the view, and
 * edits rows either through popup menu imports or directly on the provider. It then saves and
 * compares the FTPAE55F rows as strings built by row().
 */
package it.smi.adex.views.mapping.customerextens;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static it.smi.adex.UiTestSupport.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.MappingViewsTest;

/** Customer extension with the PA office import and the B2B channel import; supplier extension. */
public class CustomerExtensionViewsTest {

	/**
	 * Created in setUp and disposed in tearDown, so each test opens its view in its own shell.
	 */
	private Shell shell;

	@BeforeClass
	public static void host() throws Exception {
		MappingViewsTest.host();
	}

	@Before
	public void setUp() throws Exception {
		shell = new Shell(Display.getDefault());
		// All three tables are emptied, so the row counts asserted later come only from the test's
		// own inserts and saves.
		for (String t : new String[] { "CGPCO00F", "CGANA00F", "FTPAE55F" })
			exec("DELETE FROM {" + t + "}");
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/**
	 * Joins trimmed values with '|', but a separator is added only once the text is non-empty. So
	 * ["C1","X",""] gives "C1|X|", while ["","A"] gives "A", not "|A".
	 */
	private static String row(Object[] r) {
		StringBuilder b = new StringBuilder();
		for (Object o : r)
			b.append(b.length() > 0 ? "|" : "").append(o.toString().trim());
		return b.toString();
	}

	@Test
	public void officeCodesComeFromTheDirectoryAndTheB2BChannelFromTheRegistry() throws Exception {
		// All three accounts are customers ('C'), and the view is expected to list all three.
		exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP, CLFOCP) VALUES ('C1', 'Comune di Lodi', 'C'), ('C2', 'ASL Pavia', 'C'), ('C3', 'Rossi srl', 'C')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, CDFICA, RIN3CA) VALUES ('C1', 'IT', '80000000001', ' '), ('C2', 'IT', '80000000002', ' '), "
				+ "('C3', 'IT', '01234567890', 'ABC1234')");
		CustomerExtensionView view = new CustomerExtensionView();
		GridTableViewer v = MappingViewsTest.open(view, shell);
		assertEquals(3, MappingViewsTest.records(v).size());
		// The office import runs on rows 0 and 1 and is saved. No doSave follows the B2B import on
		// row 2, yet its row is expected in FTPAE55F.
		popup(v, "Importa codici ufficio PA", 0, 1);
		view.doSave(null);
		popup(v, "Importa Canale/PEC B2B", 2);
		List<Object[]> saved = rows("SELECT CODCLI, CODIPA, DTIPA, PAOPRIV FROM {FTPAE55F} ORDER BY CODCLI");
		assertEquals(3, saved.size());
		// The trailing '|' means PAOPRIV is empty for the two office-code rows.
		assertEquals("C1|UF0001|20140606|", row(saved.get(0)));
		assertEquals("C2|UF0003|20150331|", row(saved.get(1)));
		// The date is matched as any digits; the code comes from the registry's RIN3CA, and
		// PAOPRIV is 'R'.
		assertTrue(row(saved.get(2)), row(saved.get(2)).matches("C3\\|ABC1234\\|\\d+\\|R"));
	}

	@Test
	public void supplierExtensionKeepsPecAndChannel() throws Exception {
		// Two suppliers ('F') and one customer; the supplier view is expected to list only the two
		// suppliers.
		exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP, CLFOCP) VALUES ('F1', 'Bianchi spa', 'F'), ('F2', 'Verdi srl', 'F'), ('C1', 'Comune di Lodi', 'C')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA) VALUES ('F1', 'IT'), ('F2', 'IT'), ('C1', 'IT')");
		SupplierExtensionView view = new SupplierExtensionView();
		List<SimpleRecord> r = MappingViewsTest.records(MappingViewsTest.open(view, shell));
		assertEquals(2, r.size());
		// The values are written straight through the provider at the column indexes idxMail and
		// idxIpa, without going through the grid.
		view.provider.setValue(view.idxMail, r.get(0), "fatture@pec.bianchi.it");
		view.provider.setValue(view.idxIpa, r.get(1), "M5UXCR1");
		view.doSave(null);
		List<Object[]> saved = rows("SELECT CODCLI, CODIPA, MAILPEC, PAOPRIV FROM {FTPAE55F} ORDER BY CODCLI");
		assertEquals(2, saved.size());
		// F1 got no IPA code and is saved with '0000000'; F2 got no PEC, so MAILPEC is empty and
		// shows as "||".
		assertEquals("F1|0000000|fatture@pec.bianchi.it|R", row(saved.get(0)));
		assertEquals("F2|M5UXCR1||R", row(saved.get(1)));
	}
}
