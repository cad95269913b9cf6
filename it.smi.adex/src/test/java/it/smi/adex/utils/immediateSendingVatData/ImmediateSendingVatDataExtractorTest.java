package it.smi.adex.utils.immediateSendingVatData;

import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import it.smi.adex.utils.communicationInvoiceData.InvoicesDataExtractorTest;

/** Extraction of the issued invoices of a month for the immediate supply of VAT records, as the parameters dialog runs it: a Spanish customer's VAT by rate, a foreign one's split by operation type. */
public class ImmediateSendingVatDataExtractorTest {

	@Test
	public void issuedInvoicesAreExtractedWithTheirVat() throws Exception {
		InvoicesDataExtractorTest.seed("B12345678", "FR", "ES", 3);
		ImmediateSendingVatDataExtractor.extract("2024", "03", "A0", BigDecimal.ONE, false, false, false, null);
		assertEquals("03", rows("SELECT LIQUAA FROM {CGETA00F} WHERE ANNOAA = 2024 AND MESEAA = 3 AND TPIVAA = 'A0'").get(0)[0].toString().trim());
		List<Object[]> docs = rows("SELECT CONTBB, EMRCBB, NIEMBB, CICOBB, TPCOBB, IDCOBB, NICOBB, AL01BB, IM01BB, IS01BB, DESGBB FROM {CGETB00F} WHERE ANNOBB = 2024 AND MESEBB = 3 AND EMRCBB = 'DTE' ORDER BY NONPBB");
		assertEquals(2, docs.size());
		assertEquals("C001|DTE|B12345678||02|FR123456780||22.00|100.00|22.00|DO", String.join("|", InvoicesDataExtractorTest.s(docs.get(0))));
		assertEquals("C002|DTE|B12345678||||A12345671|22.00|100.00|22.00|DF", String.join("|", InvoicesDataExtractorTest.s(docs.get(1))));
	}
}
