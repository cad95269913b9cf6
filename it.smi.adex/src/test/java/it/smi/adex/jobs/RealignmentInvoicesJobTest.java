/*
 * Runs the realignment job that rebuilds downloaded invoices' detail rows from their stored XML.
 * The class seed stores two sample invoices with PROGIDs 3601 and 3602, their accounting copies
 * without XML, and a leftover row in FTXCV00F. The first test realigns both invoices and checks
 * that the leftover is gone, the reason row is written and the copies get the XML. The second test
 * stores a third invoice with added delivery notes and checks their line progressives. The job
 * works inside its constructor, and its final preference dialog throws outside the workbench,
 * which both tests catch.
 */
package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;

/** The realignment the received-invoices preference page starts, on two invoices already downloaded. */
public class RealignmentInvoicesJobTest {

	@BeforeClass
	public static void seed() throws Exception {
		HostTestSupport.signOn();
		String[] names = { "IT01234567890_FPR01.xml", "IT01234567890_FSM01.xml" };
		for (int i = 0; i < 2; i++)
			try (InputStream in = RealignmentInvoicesJobTest.class.getResourceAsStream("/fatturapa/" + names[i])) {
				// EXTID is the string "3601" + i, giving "36010" and "36011", while PROGID is the
				// number 3601 + i.
				exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, NOMEXML, DOWNLOAD, BLOBXML) VALUES (?, ?, ?, 'S', ?)", 3601 + i, "3601" + i, names[i], in.readAllBytes());
				// Copies are inserted without BLOBXML, which the first test expects to be filled.
				exec("INSERT INTO {CXXCI00F} (PROGID, EXTID) VALUES (?, ?)", 3601 + i, "3601" + i);
			}
		// This 'OLD' row must be gone after the first test's realignment.
		exec("INSERT INTO {FTXCV00F} (PROGID, PROGFATT, PROGRIGA, TIPOCASS) VALUES (3601, 9, 9, 'OLD')");
	}

	/** Rows left from an earlier run give way to those read from the stored XML (the reason of the ordinary invoice), the accounting copies get it, and the end is told. */
	@Test
	public void rewritesInvoiceRowsFromStoredXml() throws Exception {
		Map<String, String> cx = new HashMap<>();
		// Keys are EXTIDs and values are "file name;PROGID".
		cx.put("36010", "IT01234567890_FPR01.xml;3601");
		// This name ends in .p7m, unlike the NOMEXML stored for 3602.
		cx.put("36011", "IT01234567890_FSM01.xml.p7m;3602");
		Shell shell = new Shell(Display.getDefault());
		List<String> messages = new ArrayList<>();
		UiTestSupport.closeDialogs(shell, messages);
		try {
			// The constructor performs the realignment; the first map is passed empty.
			new RealignmentInvoicesJob("Riallineamento archivi...", new GridTableViewer(shell), true, new HashMap<>(), cx, new ProgressMonitorDialog(shell));
		} catch (IllegalStateException e) { // the preference dialog opened last needs the workbench
		}
		shell.dispose();
		assertEquals("[Riallineamento concluso.]", messages.toString());
		assertEquals(0, rows("SELECT * FROM {FTXCV00F} WHERE TIPOCASS = 'OLD'").size());
		// Only one FTXCK00F row is expected: invoice 3601 with its reason.
		assertEquals("[3601 36010 Fornitura di marzo]", rows("SELECT PROGID, TRIM(EXTID), TRIM(CAUSALE) FROM {FTXCK00F} WHERE PROGID IN (3601, 3602)").stream().map(HostTestSupport::line).toList().toString());
		List<Object[]> copies = rows("SELECT BLOBXML FROM {CXXCI00F} WHERE PROGID IN (3601, 3602)");
		assertEquals(2, copies.size());
		for (Object[] r : copies)
			assertNotNull(r[0]);
	}

	/** A second delivery note referring back to line 1 numbers its row after the first one's, not again from 1. */
	@Test
	public void deliveryNotesOnTheSameLineKeepDistinctProgressives() throws Exception {
		String xml;
		try (InputStream in = RealignmentInvoicesJobTest.class.getResourceAsStream("/fatturapa/IT01234567890_FPR01.xml")) {
			xml = new String(in.readAllBytes(), "UTF-8");
		}
		xml = xml.replace("</DatiGeneraliDocumento>", "</DatiGeneraliDocumento>"
				+ "<DatiDDT><NumeroDDT>D1</NumeroDDT><DataDDT>2024-03-01</DataDDT><RiferimentoNumeroLinea>1</RiferimentoNumeroLinea><RiferimentoNumeroLinea>2</RiferimentoNumeroLinea></DatiDDT>"
				+ "<DatiDDT><NumeroDDT>D2</NumeroDDT><DataDDT>2024-03-02</DataDDT><RiferimentoNumeroLinea>1</RiferimentoNumeroLinea></DatiDDT>")
				.replace("<DatiRiepilogo>", "<DettaglioLinee><NumeroLinea>2</NumeroLinea><Descrizione>Trasferta</Descrizione><PrezzoUnitario>0.00</PrezzoUnitario>"
						+ "<PrezzoTotale>0.00</PrezzoTotale><AliquotaIVA>22.00</AliquotaIVA></DettaglioLinee><DatiRiepilogo>");
		// Invoice 3603 has no CXXCI00F copy, only the stored XML.
		exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, NOMEXML, DOWNLOAD, BLOBXML) VALUES (3603, '36030', 'IT01234567890_FPR03.xml', 'S', ?)", xml.getBytes("UTF-8"));
		Map<String, String> cx = new HashMap<>();
		cx.put("36030", "IT01234567890_FPR03.xml;3603");
		Shell shell = new Shell(Display.getDefault());
		UiTestSupport.closeDialogs(shell, new ArrayList<>());
		try {
			new RealignmentInvoicesJob("Riallineamento archivi...", new GridTableViewer(shell), true, new HashMap<>(), cx, new ProgressMonitorDialog(shell));
		} catch (IllegalStateException e) { // the preference dialog opened last needs the workbench
		}
		shell.dispose();
		assertEquals("[1 1 D1, 1 2 D2, 2 1 D1]", rows("SELECT LINEA, PROGLINEA, TRIM(NUMERODDT) FROM {FTXCB00F} WHERE PROGID = 3603 ORDER BY LINEA, PROGLINEA")
				.stream().map(HostTestSupport::line).toList().toString());
	}
}
