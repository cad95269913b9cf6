/*
 * Exercises SupplierExtensionProvider, which lists suppliers with their VAT numbers and lets TAGS
 * and the CONTOXPIVA flag be edited and saved to FTFPE00F. provider() builds the column metadata
 * the view would use and then loads the rows through inputChanged. The first test edits two
 * suppliers with setValue, persists, and reads the tables back. The second shows that a persist
 * failing on an overlong value throws to the caller and leaves the provider dirty, so the edit is
 * not lost.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.receivedElectronicInvoicesManagement.SupplierExtensionView;

/** The supplier extension of received invoices (tags, "do not remember the account per VAT number"). */
public class SupplierExtensionProviderTest {

	@BeforeClass
	public static void seed() throws Exception {
		HostTestSupport.signOn();
		// Two suppliers (CLFOCP 'F') and one customer ('C'); the F000082 prefix lets the tests
		// pick out the suppliers among other rows.
		exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP, CLFOCP) VALUES ('F0000821', 'Delta SRL', 'F'), ('F0000822', 'Epsilon SPA', 'F'), ('C0000823', 'Cliente', 'C')");
		exec("INSERT INTO {CGANA00F} (CONTCA, PIVACA) VALUES ('F0000821', '44444444444'), ('F0000822', '55555555555'), ('C0000823', '66666666666')");
		// F0000822 already has an FTFPE00F row with tags VECCHIO, so persist must update that row
		// while F0000821 gets a new one.
		exec("INSERT INTO {FTFPE00F} (CODCLI, TAGS) VALUES ('F0000822', 'VECCHIO')");
		// This remembered row for F0000822 must be removed once its CONTOXPIVA flag is set and
		// persisted.
		exec("INSERT INTO {FTXCTE0F} (FORNITORE, PARTITAIVA, DENOM) VALUES ('F0000822', '55555555555', 'Epsilon SPA')");
	}

	private static SupplierExtensionProvider provider() {
		SupplierExtensionProvider p = new SupplierExtensionProvider();
		Metadata m = p.getMetadata();
		// Read-only string columns for account, name and VAT number.
		for (String c : new String[] { SupplierExtensionView.CONTCP, SupplierExtensionView.DSCOCP, SupplierExtensionView.PIVACA })
			m.add(new ColumnMetadata.Builder(c).withTitle(c).withDataType(DataType.STRING).build());
		// Editable columns default to "" and false; FOUND is marked as a workfield.
		m.add(new ColumnMetadata.Builder(SupplierExtensionView.TAGS).withTitle("Tags").isEditable().withDataType(DataType.STRING).withDefaulObjcet("").build());
		m.add(new ColumnMetadata.Builder(SupplierExtensionView.CONTOXPIVA).withTitle("Conto").isEditable().withDataType(DataType.BOOL).withDefaulObjcet(false).build());
		m.add(new ColumnMetadata.Builder(SupplierExtensionView.FOUND).withTitle("Trovato").withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield().build());
		// Rows are loaded only once the metadata is complete.
		p.inputChanged(null, null, new Object());
		return p;
	}

	@Test
	public void tagsAndMemoryFlagAreSavedPerSupplier() throws Exception {
		SupplierExtensionProvider p = provider();
		Metadata m = p.getMetadata();
		List<SimpleRecord> r = new ArrayList<>();
		for (Object o : p.getElements(null))
			if (((String) ((SimpleRecord) o).get(SupplierExtensionView.CONTCP)).startsWith("F000082"))
				r.add((SimpleRecord) o);
		assertEquals(2, r.size());
		// Tags go to F0000821 and the flag to F0000822, as the ORDER BY CODCLI read-back below
		// shows.
		p.setValue(m.getMetadataIndex(SupplierExtensionView.TAGS), r.get(0), "SERVIZI");
		p.setValue(m.getMetadataIndex(SupplierExtensionView.CONTOXPIVA), r.get(1), Boolean.TRUE);
		p.persist();
		List<Object[]> saved = rows("SELECT TRIM(CODCLI), TRIM(TAGS), TRIM(CONTOXPIVA) FROM {FTFPE00F} ORDER BY CODCLI");
		assertEquals(2, saved.size());
		assertEquals("SERVIZI", saved.get(0)[1]);
		// F0000821's unset flag is saved blank; F0000822's true flag is saved as "S" and its
		// untouched tags stay VECCHIO.
		assertEquals("", saved.get(0)[2]);
		assertEquals("VECCHIO", saved.get(1)[1]);
		assertEquals("S", saved.get(1)[2]);
		assertEquals(0, rows("SELECT * FROM {FTXCTE0F} WHERE FORNITORE = 'F0000822'").size());
	}

	@Test
	public void tagsTooLongForTheColumnFailToTheCallerAndStayPending() throws Exception {
		SupplierExtensionProvider p = provider();
		// 101 characters is more than the TAGS column accepts, so persist must fail.
		p.setValue(p.getMetadata().getMetadataIndex(SupplierExtensionView.TAGS), (SimpleRecord) p.getElements(null)[0], "X".repeat(101));
		try {
			p.persist();
			// fail() throws AssertionError, which is not a RuntimeException, so it escapes the
			// catch and the test fails if persist succeeds.
			fail();
		} catch (RuntimeException e) {
			// The provider keeps its pending changes after the failure.
			assertTrue(p.isDirty());
		}
	}
}
