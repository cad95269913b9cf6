/*
 * Seeds the ledger files of a firm with customer and supplier invoices, runs
 * InvoicesDataExtractor.extract for one month and checks the head, document, VAT and account rows
 * it writes. seed is public and static and takes the firm's fiscal code, two countries and the
 * months to fill. s trims each value of a row so that rows can be compared as one joined string.
 */
package it.smi.adex.utils.communicationInvoiceData;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.data.SimpleRecord;

/** Extraction of the invoice data of a period, as the parameters dialog runs it for one month. */
public class InvoicesDataExtractorTest {

	/**
	 * The firm, a sales and a purchase register, VAT 22% (mapped for Spain: subject S1, goods), the invoice causals, and a
	 * customer (C001, C002) and an intra-EU supplier (F001, F002) of each country, each with an invoice in each month given: head
	 * row and VAT row with the ledger's signs (a sale's total in debit, its base and VAT in credit; a purchase the other
	 * way round).
	 */
	public static void seed(String firmFiscalCode, String country1, String country2, int... months) throws Exception {
		HostTestSupport.signOn();
		// Source files are emptied, and only the tables seeded below are removed from SMTAB00F, so
		// each run starts from the same data.
		for (String t : new String[] { "ABFIS00F", "CGMOV00F", "CGPCO00F", "CGANA00F", "CGETN00F", "CGETO00F" })
			exec("DELETE FROM {" + t + "}");
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB IN ('01GI', '01CI', '01DV', '01NZ')");
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI, PEFIFI, DENOFI, INDLFI, CAPLFI, COMLFI, PROLFI) VALUES ('01234567890', ?, 'N', 'Ditta Srl', 'Via Roma 1', '20100', 'Milano', 'MI')", firmFiscalCode);
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V', 'Vendite'), ('01GI', 'A', ?), ('01CI', '22', ?), ('01DV', 'D', ?), ('01NZ', ?, ?), ('01NZ', ?, ?)",
				String.format("%-56sA", "Acquisti"), String.format("%-28s2200%76s*", "Iva 22", ""), String.format("%31sM", ""), country1, String.format("%28s", "") + country1,
				country2, String.format("%28s", "") + country2);
		exec("DELETE FROM {CGDTU00F} WHERE TABGACA IN ('FT', 'FA')");
		// Causal FT maps to document type TD01 and FA to TD10.
		exec("INSERT INTO {CGDTU00F} (TABGACA, TABPACA) VALUES ('FT', 'TD01'), ('FA', 'TD10')");
		exec("INSERT INTO {CGETN00F} (CDGACI, ASSOCI, TPCECI) VALUES ('22', 'S1', 'B')");
		exec("INSERT INTO {CGETO00F} (CDGACA, TDFECA, OFE1CA, TDFRCA, OFR1CA) VALUES ('FT', 'F1', '01', ' ', ' '), ('FA', ' ', ' ', 'F1', '01')");
		for (int k = 0; k < 4; k++) {
			// k runs from 0 to 3: C001 in country1, C002 in country2, F001 in country1 and F002 in
			// country2.
			String account = (k < 2 ? "C00" : "F00") + (k % 2 + 1), country = k % 2 == 0 ? country1 : country2;
			exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP, CLFOCP) VALUES (?, ?, ?)", account, (k < 2 ? "Cliente " : "Fornitore ") + country, k < 2 ? "C" : "F");
			// Spanish accounts get a VAT number starting A1234567 and others one starting
			// 12345678, each ending in k.
			exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, PIVACA, INDICA, CAPOCA, LOCACA, NAZICA, RIN4CA) VALUES (?, ?, ?, 'Strada 1', '10117', 'Citta', ?, ?)", account, country,
					(country.equals("ES") ? "A1234567" : "12345678") + k, country, country.equals("ES") ? " " : "02");
			for (int m : months)
				for (int row = 1; row <= 2; row++) {
					// For month 3 the invoices are numbered 31 and 32 in each register; a sale's
					// total row is +122 and its base and VAT row is -100 and -22, while a purchase
					// has the reverse signs.
					int nonp = m * 10 + k % 2 + 1, sign = (k < 2 ? 1 : -1) * (row == 1 ? 1 : -1);
					// Operation and registration dates are 20240010 plus 100 per month, so month 3
					// gives 20240310, with document date 20240305.
					exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, DTOPCM, DTRGCM, DTDOCM, NRDOCM, NDOCCM, NPROCM, CONTCM, CAUSCM, TPMVCM, DTIVCM, FSBICM, CDIVCM, IMPOCM, IMPSCM, DSUPCM) "
							+ "VALUES ('4', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'I', ?, '*', ?, ?, ?, 'Merci')", k < 2 ? "V" : "A", nonp, row, 20240010 + m * 100, 20240010 + m * 100,
							20240005 + m * 100, nonp, "FT/" + nonp, nonp, account, k < 2 ? "FT" : "FA", 20240010 + m * 100, row == 1 ? " " : "22", sign * (row == 1 ? 122 : 100),
							sign * (row == 1 ? 0 : 22));
				}
		}
	}

	@Test
	public void salesToForeignCustomersAreExtracted() throws Exception {
		seed("01234567890", "FR", "DE", 3);
		// Month 3 is extracted with progressive 1, the three flags false and no record set.
		InvoicesDataExtractor.extract("2024", "03", "", BigDecimal.ONE, false, false, false, null);
		assertEquals(1, rows("SELECT * FROM {CGDTA00F} WHERE ANNOAA = 2024 AND MESEAA = 3").size());
		List<Object[]> docs = rows("SELECT CONTCC, EMRCCC, TPDCCC, NDOCCC, TOTACC, MANUCC, ERROCC FROM {CGDTC00F} WHERE ANNOCC = 2024 AND MESECC = 3 AND EMRCCC = 'DTE' ORDER BY NONPCC");
		assertEquals(2, docs.size());
		// Each row, trimmed and joined, reads the account, DTE, TD01 from causal FT, document
		// FT/31 or FT/32, total 122.00, and blank suspension and error fields.
		for (int n = 0; n < 2; n++)
			assertEquals("C00" + (n + 1) + "|DTE|TD01|FT/3" + (n + 1) + "|122.00||", String.join("|", s(docs.get(n))));
		List<Object[]> vat = rows("SELECT NONPDD, ALIQDD, IMIPDD, IMPODD FROM {CGDTD00F} WHERE ANNODD = 2024 AND MESEDD = 3 AND TPGIDD = 'V' ORDER BY NONPDD");
		assertEquals(2, vat.size());
		// Document 31 of register V yields one VAT line at 22% on base 100.
		assertEquals("31|22.00|100.00|22.00", String.join("|", s(vat.get(0))));
		assertEquals(2, rows("SELECT * FROM {CGDTB00F} WHERE CONTBB IN ('C001', 'C002')").size());
	}

	@Test
	public void correctionAfterAReextractionKeepsTheExtractedPeriod() throws Exception {
		seed("01234567890", "FR", "DE", 3);
		InvoicesDataExtractor.extract("2024", "03", "", BigDecimal.ONE, false, false, false, null);
		// A second extraction of the same month sets the baseline count of documents.
		InvoicesDataExtractor.extract("2024", "03", "", BigDecimal.ONE, false, false, false, null);
		String docs = "SELECT * FROM {CGDTC00F} WHERE ANNOCC = 2024 AND MESECC = 3 AND TPIVCC = ''";
		int extracted = rows(docs).size();
		assertTrue(extracted > 0);
		// The correction run, with the last flag true and an empty record set, must leave that
		// count unchanged.
		InvoicesDataExtractor.extract("2024", "03", "", BigDecimal.ONE, false, false, true, new HashSet<SimpleRecord>());
		assertEquals(extracted, rows(docs).size());
	}

	/**
	 * Trims each value's text; a null value would throw.
	 */
	public static String[] s(Object[] r) {
		String[] out = new String[r.length];
		for (int i = 0; i < r.length; i++)
			out[i] = r[i].toString().trim();
		return out;
	}
}
