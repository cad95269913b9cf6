/*
 * Tests the mapping content providers without any view or shell. Each test clears the host source
 * table and the mapping table and inserts its own source rows. It then fills the provider with the
 * column metadata its view would define, loads records through inputChanged, edits cells with
 * setValue by column index and calls persist. Finally it reads the mapping table back with SQL.
 * Sign-on happens once for the class, and each test rebuilds every row it reads, so the tests do
 * not depend on one another's order.
 */
package it.smi.adex.views.mapping;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;

/** Mapping tables edited through their providers with the columns their views define: nature, payment method, measure unit. */
public class MappingProvidersTest {

	/**
	 * Signs on once for the whole class, so the exec and rows calls of every test run against a
	 * signed-on host session.
	 */
	@BeforeClass
	public static void setUpHost() throws Exception {
		HostTestSupport.signOn();
	}

	/**
	 * Loads a provider the way a viewer does, by announcing a new plain Object input and then
	 * collecting the records it offers. Tests call it again after persist to start a second round
	 * of edits from the saved state.
	 */
	private static List<SimpleRecord> load(IStructuredContentProvider p) {
		p.inputChanged(null, null, new Object());
		return UiTestSupport.records(p);
	}

	/**
	 * Fills a nature provider's metadata with the thirteen columns its view defines, in the same
	 * order. Tests look columns up by name with getMetadataIndex, so they do not depend on that
	 * order.
	 */
	private static NatureExtensionProvider natureProvider() {
		NatureExtensionProvider p = new NatureExtensionProvider();
		Metadata m = p.getMetadata();
		m.add(new ColumnMetadata("Codice Galileo", NatureExtensionView.COD_NAT, DataType.STRING, false, true, null, true, false, 125));
		m.add(new ColumnMetadata("Descrizione Galileo", NatureExtensionView.DESC_NAT, DataType.STRING, false, true, null, true, false, 150));
		m.add(new ColumnMetadata("Aliquota", NatureExtensionView.ALIQU, DataType.DECIMAL, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("IVA estera", NatureExtensionView.IVA_ESTERA, DataType.BOOL, true, true, false, false, false, 100));
		m.add(new ColumnMetadata("Inversione\rcontabile", NatureExtensionView.INVERSIONE_CONTABILE, DataType.BOOL, true, true, false, false, false, 100));
		m.add(new ColumnMetadata("Tipo natura", NatureExtensionView.COD_PA, DataType.STRING, true, true, "", true, false, 100));
		m.add(new ColumnMetadata("Descrizione natura", NatureExtensionView.DESC_PA, DataType.STRING, false, false, null, true, false, 240));
		m.add(new ColumnMetadata("Riferimento normativo", NatureExtensionView.RIF_NORM, DataType.STRING, true, true, "", false, false, 625));
		m.add(new ColumnMetadata("Tipo natura\rimposta estera", NatureExtensionView.TP_NAT_IMP_ESTERA, DataType.STRING, true, true, "", false, false, 100));
		m.add(new ColumnMetadata("Descrizione natura\rimposta estera", NatureExtensionView.DESC_TP_NAT_IMP_ESTERA, DataType.STRING, false, false, "", false, false, 240));
		m.add(new ColumnMetadata("Riferimento normativo\rimposta estera", NatureExtensionView.RIF_NORM_IMP_ESTERA, DataType.STRING, true, true, "", false, false, 625));
		m.add(new ColumnMetadata("trovato", NatureExtensionView.FOUND, DataType.BOOL, false, true, false, false, true, 10));
		m.add(new ColumnMetadata("Incluso negli elenchi\rclienti/fornitori", NatureExtensionView.INCLUSO, DataType.BOOL, false, true, Boolean.FALSE, false, false, 150));
		return p;
	}

	@Test
	public void natureMappingIsSavedAndItsForeignVatRuleApplied() throws Exception {
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01CI'");
		exec("DELETE FROM {FTPAN55F}");
		// Two source codes, E08 and E15. Each description is formatted as the code padded to 8
		// characters, the text padded to 20, then the fixed digits 0000.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01CI', 'E08', ?), ('01CI', 'E15', ?)",
				String.format("%-8s%-20s0000", "E08", "Esente art. 8"), String.format("%-8s%-20s0000", "E15", "Escluso art. 15"));
		NatureExtensionProvider p = natureProvider();
		Metadata m = p.getMetadata();
		List<SimpleRecord> r = load(p);
		// One record per source code, E08 then E15; none of them is mapped yet because FTPAN55F
		// was just emptied.
		assertEquals(2, r.size());
		// Row 0 (E08) gets a nature code and a legal reference; row 1 (E15) gets only the
		// foreign-VAT flag.
		p.setValue(m.getMetadataIndex(NatureExtensionView.COD_PA), r.get(0), "N3.1");
		p.setValue(m.getMetadataIndex(NatureExtensionView.RIF_NORM), r.get(0), "Art. 8 DPR 633/72");
		p.setValue(m.getMetadataIndex(NatureExtensionView.IVA_ESTERA), r.get(1), Boolean.TRUE);
		p.persist();
		// Both rows are expected even though row 1 got no nature code: the N7 and S stored for E15
		// show that setting the foreign-VAT flag alone stores nature N7 and the flag as S.
		List<Object[]> saved = rows("SELECT TABGACI, TABPACI, RIFNORM, FLIVAEST FROM {FTPAN55F} ORDER BY TABGACI");
		assertEquals(2, saved.size());
		assertEquals("N3.1", saved.get(0)[1].toString().trim());
		assertEquals("Art. 8 DPR 633/72", saved.get(0)[2].toString().trim());
		assertEquals("N7", saved.get(1)[1].toString().trim());
		assertEquals("S", saved.get(1)[3].toString().trim());
	}

	/**
	 * Payment columns built with the builder form; only COD_SDI and OMETTI are editable. OMETTI
	 * and ATTIVO are string columns edited as booleans, with true stored as S and 1. The metadata
	 * is returned so the caller can chain the index lookup.
	 */
	private static Metadata paymentColumns(Metadata m) {
		m.add(new ColumnMetadata.Builder(PaymentMappingView.COD_GAL).withTitle("Codice Galileo").withDataType(DataType.STRING).withColumnWidth(200).build());
		m.add(new ColumnMetadata.Builder("DESC_GAL").withTitle("Descrizione Galileo").withDataType(DataType.STRING).withColumnWidth(200).build());
		m.add(new ColumnMetadata.Builder(PaymentMappingView.COD_SDI).isEditable().withTitle("Codice XML").withDataType(DataType.STRING).withColumnWidth(250).build());
		m.add(new ColumnMetadata.Builder("DESC_PA").withTitle("Descrizione codice XML").withDataType(DataType.STRING).withColumnWidth(250).isNotLoadable().build());
		m.add(new ColumnMetadata.Builder(PaymentMappingView.OMETTI).withTitle("Ometti dati").isEditable().withDataType(DataType.STRING)
				.withCellEditorType(DataType.BOOL).withTrueValue("S").withDefaulObjcet("").withColumnWidth(80).build());
		m.add(new ColumnMetadata.Builder("ATTIVO").withTitle("Attivo").withDataType(DataType.STRING).withCellEditorType(DataType.BOOL).withTrueValue("1")
				.withColumnWidth(60).build());
		m.add(new ColumnMetadata.Builder(PaymentMappingView.FOUND).withTitle("trovato").withDataType(DataType.BOOL).withDefaulObjcet(false).isWorkfield().build());
		return m;
	}

	@Test
	public void paymentMappingIsInsertedUpdatedAndCleared() throws Exception {
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01CP'");
		exec("DELETE FROM {FTPAP55F}");
		// Each source description starts with its code padded to eight characters.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01CP', 'BB', 'BB      Bonifico bancario'), ('01CP', 'RD', 'RD      Rimessa diretta')");
		PaymentMethodProvider p = new PaymentMethodProvider();
		int sdi = paymentColumns(p.getMetadata()).getMetadataIndex(PaymentMappingView.COD_SDI);
		List<SimpleRecord> r = load(p);
		assertEquals(2, r.size());
		p.setValue(sdi, r.get(0), "MP05");
		p.setValue(sdi, r.get(1), "MP01");
		// The first persist inserts one mapping row per source code, two in all.
		p.persist();
		assertEquals(2, rows("SELECT * FROM {FTPAP55F}").size());
		// Reloading rebuilds the records from what was just saved, so the next edits apply to rows
		// that already exist.
		r = load(p);
		p.setValue(sdi, r.get(0), "MP09");
		// Emptying the code of RD removes its mapping: after this persist only BB remains, now
		// mapped to MP09 instead of MP05.
		p.setValue(sdi, r.get(1), "");
		p.persist();
		List<Object[]> saved = rows("SELECT TABGACP, TABPACP FROM {FTPAP55F}");
		assertEquals(1, saved.size());
		assertEquals("BB", saved.get(0)[0].toString().trim());
		assertEquals("MP09", saved.get(0)[1].toString().trim());
	}

	@Test
	public void measureUnitMappingIsSaved() throws Exception {
		exec("DELETE FROM {CSTAB} WHERE K00001 LIKE '01MI%'");
		exec("DELETE FROM {FTPEM55F}");
		// Unit keys are 01MI followed by the unit code, the same prefix the delete above clears.
		exec("INSERT INTO {CSTAB} (K00001, F00002) VALUES ('01MIKG', 'KG      Chilogrammi'), ('01MINR', 'NR      Numero')");
		MeasureExtensionProvider p = new MeasureExtensionProvider();
		Metadata m = p.getMetadata();
		m.add(new ColumnMetadata("Unità di misura", MeasureExtensionView.COD_UM, DataType.STRING, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("Descrizione unità di misura", MeasureExtensionView.DESC_UM, DataType.STRING, false, true, null, true, false, 250));
		m.add(new ColumnMetadata("Codice UN/ECE Rec 20", MeasureExtensionView.TABUNMI, DataType.STRING, true, true, "", true, false, 200));
		m.add(new ColumnMetadata("trovato", MeasureExtensionView.FOUND_FTPEM, DataType.BOOL, false, true, Boolean.valueOf(false), false, true, 10));
		List<SimpleRecord> r = load(p);
		assertEquals(2, r.size());
		// Index 2 is TABUNMI, the third column added above; the positional index holds only while
		// the metadata is filled in this order.
		p.setValue(2, r.get(0), "KGM");
		p.setValue(2, r.get(1), "C62");
		p.persist();
		List<Object[]> saved = rows("SELECT TABGAMI, TABUNMI FROM {FTPEM55F} ORDER BY TABGAMI");
		assertEquals(2, saved.size());
		assertEquals("KGM", saved.get(0)[1].toString().trim());
		assertEquals("C62", saved.get(1)[1].toString().trim());
	}

	@Test
	public void clearingTheNatureOfAReverseChargeMappingDeletesIt() throws Exception {
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01CI'");
		exec("DELETE FROM {FTPAN55F}");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01CI', 'RC', ?)", String.format("%-8s%-20s0000", "RC", "Reverse charge"));
		// The reverse-charge code is already mapped to nature N2.1 with the reverse-charge flag S.
		exec("INSERT INTO {FTPAN55F} (TABGACI, TABPACI, FLINVCONT) VALUES ('RC', 'N2.1', 'S')");
		NatureExtensionProvider p = natureProvider();
		Metadata m = p.getMetadata();
		List<SimpleRecord> r = load(p);
		assertEquals(1, r.size());
		// Clearing the nature code of an existing mapping must delete its row rather than store
		// one with an empty code.
		p.setValue(m.getMetadataIndex(NatureExtensionView.COD_PA), r.get(0), "");
		p.persist();
		assertEquals(0, rows("SELECT * FROM {FTPAN55F}").size());
	}
}
