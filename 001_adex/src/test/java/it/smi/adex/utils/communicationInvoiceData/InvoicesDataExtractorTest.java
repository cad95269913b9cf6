package it.smi.adex.utils.communicationInvoiceData;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import it.smi.adex.HostTestSupport;

/** Extraction of the invoice data of a period (J60), as the parameters dialog runs it for one month. */
public class InvoicesDataExtractorTest {

	/** The firm, a sales register, VAT 22%, the invoice causal and two customers (FR, DE), each with an invoice of March 2024: head row and VAT row. */
	public static void seedSales(String firmFiscalCode, String country2) throws Exception {
		HostTestSupport.signOn();
		for (String t : new String[] { "ABFIS00F", "CGMOV00F", "CGPCO00F", "CGANA00F" })
			exec("DELETE FROM {" + t + "}");
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB IN ('01GI', '01CI', '01DV')");
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI, PEFIFI, DENOFI, INDLFI, CAPLFI, COMLFI, PROLFI) VALUES ('01234567890', ?, 'N', 'Ditta Srl', 'Via Roma 1', '20100', 'Milano', 'MI')", firmFiscalCode);
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V', 'Vendite'), ('01CI', '22', ?), ('01DV', 'D', ?)",
				String.format("%-28s2200%76s*", "Iva 22", ""), String.format("%31sM", ""));
		exec("DELETE FROM {CGDTU00F} WHERE TABGACA = 'FT'");
		exec("INSERT INTO {CGDTU00F} (TABGACA, TABPACA) VALUES ('FT', 'TD01')");
		exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP, CLFOCP) VALUES ('C001', 'Client SA', 'C'), ('C002', 'Kunde GmbH', 'C')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA, PIVACA, INDICA, CAPOCA, LOCACA, NAZICA) VALUES ('C001', 'FR', '12345678901', 'Rue de Rivoli 1', '75001', 'Paris', 'FR'), "
				+ "('C002', ?, '123456789', 'Unter den Linden 2', '10117', 'Berlin', ?)", country2, country2);
		for (int n = 1; n <= 2; n++)
			for (int row = 1; row <= 2; row++)
				exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, DTOPCM, DTRGCM, DTDOCM, NRDOCM, NDOCCM, NPROCM, CONTCM, CAUSCM, TPMVCM, DTIVCM, FSBICM, CDIVCM, IMPOCM, IMPSCM) "
						+ "VALUES ('4', 'V', ?, ?, 20240310, 20240310, 20240310, ?, ?, ?, ?, 'FT', 'I', 20240310, '*', ?, ?, ?)",
						n, row, n, "FT/" + n, n, "C00" + n, row == 1 ? " " : "22", row == 1 ? 122 : 100, row == 1 ? 0 : 22);
	}

	@Test
	public void salesToForeignCustomersAreExtracted() throws Exception {
		seedSales("01234567890", "DE");
		InvoicesDataExtractor.extract("2024", "03", "", BigDecimal.ONE, false, false, false, null);
		assertEquals(1, rows("SELECT * FROM {CGDTA00F} WHERE ANNOAA = 2024 AND MESEAA = 3").size());
		List<Object[]> docs = rows("SELECT CONTCC, EMRCCC, TPDCCC, NDOCCC, TOTACC, MANUCC, ERROCC FROM {CGDTC00F} WHERE ANNOCC = 2024 AND MESECC = 3 ORDER BY NONPCC");
		assertEquals(2, docs.size());
		for (int n = 0; n < 2; n++)
			assertEquals("C00" + (n + 1) + "|DTE|TD01|FT/" + (n + 1) + "|122.00||", String.join("|", s(docs.get(n))));
		List<Object[]> vat = rows("SELECT NONPDD, ALIQDD, ABS(IMIPDD), ABS(IMPODD) FROM {CGDTD00F} WHERE ANNODD = 2024 AND MESEDD = 3 ORDER BY NONPDD");
		assertEquals(2, vat.size());
		assertEquals("1|22.00|100.00|22.00", String.join("|", s(vat.get(0))));
		assertEquals(2, rows("SELECT * FROM {CGDTB00F} WHERE CONTBB IN ('C001', 'C002')").size());
	}

	public static String[] s(Object[] r) {
		String[] out = new String[r.length];
		for (int i = 0; i < r.length; i++)
			out[i] = r[i].toString().trim();
		return out;
	}
}
