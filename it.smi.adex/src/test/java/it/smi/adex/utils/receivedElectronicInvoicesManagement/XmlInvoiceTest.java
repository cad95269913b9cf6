/*
 * Parses two sample invoice files from the test class path into the generated invoice types and
 * checks how XmlInvoice and XmlInvoiceSemplified lay them out as positional Object arrays. The
 * ordinary invoice is checked across three lists: invoice records, detail lines per invoice and
 * payment details per invoice. The simplified file is opened twice, once per parse, because each
 * try block reads and closes its stream.
 */
package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import org.junit.Test;

import it.gov.agenziaentrate.ivaservizi.docs.xsd.fatture.v1.FatturaElettronicaType;
import it.smi.xml.FatturaPA;

public class XmlInvoiceTest {

	private static final int CORPO = 37; // header fields follow the 37 body fields in each invoice record

	@Test
	public void readsOrdinaryInvoiceIntoRecords() throws Exception {
		FatturaElettronicaType invoice;
		try (InputStream is = getClass().getResourceAsStream("/fatturapa/IT01234567890_FPR01.xml")) {
			invoice = FatturaPA.getFatturaElettronica(is);
		}
		// The first argument comes back as element 0 of the invoice record, as the assertion on
		// "7" shows.
		XmlInvoice xml = new XmlInvoice("7", "SDI123;C001;20240316", invoice);

		Object[] fattura = xml.getListaFatture().get(0);
		assertEquals("7", fattura[0]);
		assertEquals("15/03/2024", fattura[5]);
		assertEquals("FT-123", fattura[6]);
		// Amounts come back as text in Italian form, with a dot for thousands and a comma for
		// decimals, so 1464 reads "1.464,00".
		assertEquals("1.464,00", fattura[14]);
		// Header fields sit after the 37 body fields, so CORPO + 6 is index 43.
		assertEquals("Verso privati (FPR12)", fattura[CORPO + 6]);
		assertEquals("IT01234567890", fattura[CORPO + 12]);
		assertEquals("Fornitore Esempio SRL", fattura[CORPO + 14]);
		assertEquals("Cliente Esempio SPA", fattura[CORPO + 33]);
		assertEquals("16/03/2024", fattura[CORPO + 46]);

		Object[] linea = xml.getListaDettaglio().get(0).get(0);
		assertEquals("Consulenza", linea[2]);
		assertEquals("2,00", linea[3]);
		assertEquals("1.200,00", linea[8]);
		assertEquals("Modalità: bonifico (MP05)", xml.getListaDettaglioPagamento().get(0).get(0)[1]);
	}

	@Test
	public void simplifiedInvoiceHasNoOrdinaryVersionAndReadsAsSimplified() throws Exception {
		try (InputStream is = getClass().getResourceAsStream("/fatturapa/IT01234567890_FSM01.xml")) {
			// The ordinary reader yields no version for the simplified file, so the file is read
			// again below with the simplified reader.
			assertNull(FatturaPA.getFatturaElettronica(is).getVersione());
		}
		try (InputStream is = getClass().getResourceAsStream("/fatturapa/IT01234567890_FSM01.xml")) {
			XmlInvoiceSemplified xml = new XmlInvoiceSemplified("8", FatturaPA.getFatturaElettronicaSemplificata(is), "");
			assertEquals("EUR", xml.getListaFatture().get(0)[4]);
			assertEquals("S-7", xml.getListaFatture().get(0)[6]);
		}
	}
}
