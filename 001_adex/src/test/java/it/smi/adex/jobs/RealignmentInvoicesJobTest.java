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

/** J36: the realignment the received-invoices preference page starts, on two invoices already downloaded. */
public class RealignmentInvoicesJobTest {

	@BeforeClass
	public static void seed() throws Exception {
		HostTestSupport.signOn();
		String[] names = { "IT01234567890_FPR01.xml", "IT01234567890_FSM01.xml" };
		for (int i = 0; i < 2; i++)
			try (InputStream in = RealignmentInvoicesJobTest.class.getResourceAsStream("/fatturapa/" + names[i])) {
				exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, NOMEXML, DOWNLOAD, BLOBXML) VALUES (?, ?, ?, 'S', ?)", 3601 + i, "3601" + i, names[i], in.readAllBytes());
				exec("INSERT INTO {CXXCI00F} (PROGID, EXTID) VALUES (?, ?)", 3601 + i, "3601" + i);
			}
		exec("INSERT INTO {FTXCV00F} (PROGID, PROGFATT, PROGRIGA, TIPOCASS) VALUES (3601, 9, 9, 'OLD')");
	}

	/** Rows left from an earlier run give way to those read from the stored XML (the reason of the ordinary invoice), the accounting copies get it, and the end is told. */
	@Test
	public void rewritesInvoiceRowsFromStoredXml() throws Exception {
		Map<String, String> cx = new HashMap<>();
		cx.put("36010", "IT01234567890_FPR01.xml;3601");
		cx.put("36011", "IT01234567890_FSM01.xml.p7m;3602");
		Shell shell = new Shell(Display.getDefault());
		List<String> messages = new ArrayList<>();
		UiTestSupport.closeDialogs(shell, messages);
		try {
			new RealignmentInvoicesJob("Riallineamento archivi...", new GridTableViewer(shell), true, new HashMap<>(), cx, new ProgressMonitorDialog(shell));
		} catch (IllegalStateException e) { // the preference dialog opened last needs the workbench
		}
		shell.dispose();
		assertEquals("[Riallineamento concluso.]", messages.toString());
		assertEquals(0, rows("SELECT * FROM {FTXCV00F} WHERE TIPOCASS = 'OLD'").size());
		assertEquals("[3601 36010 Fornitura di marzo]", rows("SELECT PROGID, TRIM(EXTID), TRIM(CAUSALE) FROM {FTXCK00F} WHERE PROGID IN (3601, 3602)").stream().map(HostTestSupport::line).toList().toString());
		List<Object[]> copies = rows("SELECT BLOBXML FROM {CXXCI00F} WHERE PROGID IN (3601, 3602)");
		assertEquals(2, copies.size());
		for (Object[] r : copies)
			assertNotNull(r[0]);
	}
}
