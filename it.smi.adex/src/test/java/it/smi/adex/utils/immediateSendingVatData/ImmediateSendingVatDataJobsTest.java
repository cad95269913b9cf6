/*
 * Exercises the Spain immediate supply of VAT records against CGETA00F, CGETB00F and CGETC00F:
 * suspending and restoring a document, confirming one month's extraction and deleting another,
 * confirming customs accounts, and saving the nature mapping through its content provider. The
 * class signs on once. Before each test, seed rebuilds two extractions for months 1 and 2 of 2024,
 * each with one A header row and two documents that each have a B row and a C row. Every test
 * therefore starts from two headers, four B rows and four C rows, all in blank state, and can
 * change them without affecting the others.
 */
package it.smi.adex.utils.immediateSendingVatData;

import static it.smi.adex.HostTestSupport.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.Messages;
import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.immediatesendingvatdata.NatureExtensionSpainProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.immediatesendingvatdata.NatureExtensionSpainView;

/** Spain immediate supply of VAT records: review, confirm and delete, nature mapping. */
public class ImmediateSendingVatDataJobsTest {

	/**
	 * Shared key values: year 2024, months 1 and 2, progressive 1, and a zero passed in the
	 * suspend and customs calls.
	 */
	static final BigDecimal Y = new BigDecimal(2024), M1 = BigDecimal.ONE, M2 = new BigDecimal(2), P = BigDecimal.ONE, Z = BigDecimal.ZERO;

	@BeforeClass
	public static void host() throws Exception {
		signOn();
	}

	@Before
	public void seed() throws Exception {
		// seed runs before every test, so emptying the three tables first keeps the row counts
		// asserted in each test exact.
		for (String t : new String[] { "CGETA00F", "CGETB00F", "CGETC00F" })
			exec("DELETE FROM {" + t + "}");
		for (BigDecimal m : new BigDecimal[] { M1, M2 }) {
			exec("INSERT INTO {CGETA00F} (ANNOAA, MESEAA, TPIVAA, PROGAA, STATAA) VALUES (?, ?, 'E', 1, ' ')", Y, m);
			// Each document n gets a B row and a C row with the same year, month, register V,
			// protocol year 24 and NONP n; the C rows also get NRFTCC F1 or F2.
			for (int n = 1; n <= 2; n++) {
				exec("INSERT INTO {CGETB00F} (ANNOBB, MESEBB, TPIVBB, PROGBB, TPGIBB, AAPRBB, NONPBB, STATBB, MANUBB) VALUES (?, ?, 'E', 1, 'V', '24', ?, ' ', ' ')", Y, m, n);
				exec("INSERT INTO {CGETC00F} (ANNOCC, MESECC, TPIVCC, PROGCC, TPGICC, AAPRCC, NONPCC, PRFTCC, NRFTCC) VALUES (?, ?, 'E', 1, 'V', '24', ?, 1, ?)", Y, m, n, "F" + n);
			}
		}
	}

	@Test
	public void suspendAndRestoreInvoice() throws Exception {
		// Suspending document 1 of month 1 must fill MANUBB on that row only, leaving document 2
		// blank; the same call with false clears it again.
		assertTrue(ImmediateSendingExtractedInvoicesDataUtils.sospendiRipristinaDocumento(true, Y, M1, "E", P, "V", "24", BigDecimal.ONE, Z));
		assertNotEquals("", rows("SELECT MANUBB FROM {CGETB00F} WHERE MESEBB = 1 AND NONPBB = 1").get(0)[0].toString().trim());
		assertEquals("", rows("SELECT MANUBB FROM {CGETB00F} WHERE MESEBB = 1 AND NONPBB = 2").get(0)[0].toString().trim());
		assertTrue(ImmediateSendingExtractedInvoicesDataUtils.sospendiRipristinaDocumento(false, Y, M1, "E", P, "V", "24", BigDecimal.ONE, Z));
		assertEquals("", rows("SELECT MANUBB FROM {CGETB00F} WHERE MESEBB = 1 AND NONPBB = 1").get(0)[0].toString().trim());
	}

	@Test
	public void confirmOneExtractionAndDeleteTheOther() throws Exception {
		// Confirming month 1 sets state C on its header and on both of its B and C rows. Deleting
		// month 2 then removes its documents and its header, so the only header left is the one
		// for month 1.
		assertTrue(ImmediateInvoicesDataTransmissionDataUtils.confirmExtraction(Y, M1, "E", P));
		assertEquals("C", rows("SELECT STATAA FROM {CGETA00F} WHERE MESEAA = 1").get(0)[0]);
		assertEquals(2, rows("SELECT * FROM {CGETB00F} WHERE MESEBB = 1 AND STATBB = 'C'").size());
		assertEquals(2, rows("SELECT * FROM {CGETC00F} WHERE MESECC = 1 AND STATCC = 'C'").size());
		assertTrue(ImmediateInvoicesDataTransmissionDataUtils.deleteData(Y, M2, "E", P));
		assertEquals(0, rows("SELECT * FROM {CGETB00F} WHERE MESEBB = 2").size());
		assertEquals(0, rows("SELECT * FROM {CGETC00F} WHERE MESECC = 2").size());
		assertEquals(1, rows("SELECT * FROM {CGETA00F}").size());
	}

	/** Customs accounts with no name row (a person without CGANA01F, a firm without CGPCO00F) are confirmed with a blank name and their identity fields. */
	@Test
	public void customsAccountWithoutANameRowIsConfirmed() throws Exception {
		exec("DELETE FROM {CGANA00F} WHERE CONTCA IN ('D1', 'D2')");
		exec("DELETE FROM {CGANA01F} WHERE CONTCB IN ('D1', 'D2')");
		exec("DELETE FROM {CGPCO00F} WHERE CONTCP IN ('D1', 'D2')");
		// D1 gets PEFSCA X and D2 a blank, so both kinds of account named in the doc comment are
		// covered, and neither has a CGANA01F or CGPCO00F row.
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, PIVACA, RIN4CA, PEFSCA) VALUES ('D1', 'FR', '12345', '02', 'X'), ('D2', 'DE', '67890', '02', ' ')");
		for (int n = 1; n <= 2; n++)
			assertTrue(ImmediateSendingExtractedInvoicesDataUtils.confermaDoganaEstratta(true, Y, M1, "E", P, "V", "24", new BigDecimal(n), "D" + n, Z, "", " ", "D" + n, "Dogana"));
		List<Object[]> saved = rows("SELECT CONTBB, DENCBB, CICOBB, IDCOBB, DOGABB FROM {CGETB00F} WHERE MESEBB = 1 ORDER BY NONPBB");
		for (int n = 1; n <= 2; n++) {
			Object[] r = saved.get(n - 1);
			assertEquals("D" + n, r[0].toString().trim());
			assertEquals("", r[1].toString().trim());
			assertEquals(n == 1 ? "FR" : "DE", r[2].toString().trim());
			assertEquals(n == 1 ? "12345" : "67890", r[3].toString().trim());
			assertEquals("S", r[4]);
		}
	}

	@Test
	public void natureMappingIsSaved() throws Exception {
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01CI'");
		exec("DELETE FROM {CGETN00F}");
		// Each XDATTB is the code padded to 8, the description padded to 20, then 0000; the
		// provider is expected to list exactly these two codes.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01CI', 'E20', ?), ('01CI', 'N21', ?)",
				String.format("%-8s%-20s0000", "E20", "Exenta art. 20"), String.format("%-8s%-20s0000", "N21", "No sujeta"));
		NatureExtensionSpainProvider p = new NatureExtensionSpainProvider();
		Metadata m = p.getMetadata();
		// setValue below addresses ESENCI and NONSCI by their index in this metadata, so those
		// columns must be added before the records are changed.
		m.add(new ColumnMetadata(Messages.codicegalileo, NatureExtensionSpainView.COD_NAT, DataType.STRING, false, true, null, true, false, 125));
		m.add(new ColumnMetadata(Messages.descrizionegalileo, NatureExtensionSpainView.DESC_NAT, DataType.STRING, false, true, null, true, false, 150));
		m.add(new ColumnMetadata(Messages.inclusoneglielenchiclientifornitori, NatureExtensionSpainView.INCLUSO, DataType.BOOL, false, true, Boolean.FALSE, false, false, 150));
		m.add(new ColumnMetadata(Messages.aliquota, NatureExtensionSpainView.ALIQU, DataType.DECIMAL, false, true, null, true, false, 90));
		m.add(new ColumnMetadata(Messages.benedainvestimento, NatureExtensionSpainView.BNIVCI, DataType.BOOL, true, true, Boolean.FALSE, false, false, 160));
		m.add(new ColumnMetadata(Messages.sigladinonassoggettamento, NatureExtensionSpainView.SIGLA, DataType.STRING, false, true, null, true, false, 150));
		m.add(new ColumnMetadata(Messages.aliquotarecargo, NatureExtensionSpainView.ALIQ_REC, DataType.BOOL, false, true, Boolean.FALSE, false, false, 80));
		m.add(new ColumnMetadata(Messages.tipoesenzione, NatureExtensionSpainView.ESENCI, DataType.STRING, true, true, "", true, false, 150));
		m.add(new ColumnMetadata(Messages.descrizionetipoesenzione, NatureExtensionSpainView.DESC_ESENCI, DataType.STRING, false, false, null, true, false, 240));
		m.add(new ColumnMetadata(Messages.tipononsoggetto, NatureExtensionSpainView.NONSCI, DataType.STRING, true, true, "", true, false, 150));
		m.add(new ColumnMetadata(Messages.descrizionetipononsoggetto, NatureExtensionSpainView.DESC_NONSCI, DataType.STRING, false, false, null, true, false, 240));
		m.add(new ColumnMetadata(Messages.classificazionesoggezione, NatureExtensionSpainView.ASSOCI, DataType.STRING, true, true, "", false, false, 250));
		m.add(new ColumnMetadata(Messages.descrizioneclassificazionesoggezione, NatureExtensionSpainView.DESC_ASSOCI, DataType.STRING, false, false, null, true, false, 240));
		m.add(new ColumnMetadata(Messages.tipocessione, NatureExtensionSpainView.TPCECI, DataType.STRING, true, true, "", false, false, 250));
		m.add(new ColumnMetadata(Messages.descrizionetipocessione, NatureExtensionSpainView.DESC_TPCECI, DataType.STRING, false, false, null, true, false, 240));
		m.add(new ColumnMetadata(Messages.trovato, NatureExtensionSpainView.FOUND, DataType.BOOL, false, true, false, false, true, 10));
		// Records are read after inputChanged with a non-null input. After persist, ordering by
		// CDGACI puts the row edited as record 0 first with ESENCI E1, and the row edited as
		// record 1 second with NONSCI N.
		p.inputChanged(null, null, new Object());
		List<SimpleRecord> r = UiTestSupport.records(p);
		assertEquals(2, r.size());
		p.setValue(m.getMetadataIndex(NatureExtensionSpainView.ESENCI), r.get(0), "E1");
		p.setValue(m.getMetadataIndex(NatureExtensionSpainView.NONSCI), r.get(1), "N");
		p.persist();
		List<Object[]> saved = rows("SELECT CDGACI, ESENCI, NONSCI FROM {CGETN00F} ORDER BY CDGACI");
		assertEquals(2, saved.size());
		assertEquals("E1", saved.get(0)[1].toString().trim());
		assertEquals("N", saved.get(1)[2].toString().trim());
	}
}
