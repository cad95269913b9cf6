/*
 * Tests the job that imports received invoices from a folder holding, for each invoice, an XML
 * file and a metadata file. Each test signs on to the host and points the input and output paths
 * (LINPATHFEP, LPATHDFEP in FTPSET55F) at fresh temporary folders. It then reloads the settings,
 * fills the input folder with put and runs ReceivedInvoicesElaboratesJob. Finally it reads back
 * the header, document and line rows the job wrote and checks which files were moved.
 */
package it.smi.adex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.utils.adexutils.SettingsUtils;

/** Received invoices imported from a folder (invoice XML + metadata file), without the exchange service. */
public class ReceivedInvoicesElaboratesJobTest {

	private static void put(Path dir, String name, String id) throws Exception {
		try (InputStream in = ReceivedInvoicesElaboratesJobTest.class.getResourceAsStream("/fatturapa/" + name + ".xml")) {
			Files.copy(in, dir.resolve(name + "@" + id + ".xml"));
		}
		Files.writeString(dir.resolve(name + "@" + id + "_metadato.xml"), "<m:MetadatiFattura xmlns:m=\"http://xsd.metadata.xc.without.invoices.received\">"
				+ "<Metadato><Nome>idfile</Nome><Valore>" + id + "</Valore></Metadato><Metadato><Nome>nomefile</Nome><Valore>" + name + "@" + id + ".xml</Valore></Metadato>"
				+ "<Metadato><Nome>dataaccoglienza</Nome><Valore>2024-03-04T10:15:00.000000000</Valore></Metadato></m:MetadatiFattura>");
	}

	@Test
	public void importsInvoicesOfSourceFolderAndMovesThem() throws Exception {
		HostTestSupport.signOn();
		Path source = Files.createTempDirectory("fpass-in"), dest = Files.createTempDirectory("fpass-out");
		// Only the settings table is updated here, so refreshSettings must follow before the job
		// runs for it to see the two temporary paths.
		HostTestSupport.exec("UPDATE {FTPSET55F} SET LINPATHFEP = ?, LPATHDFEP = ?", source.toString(), dest.toString());
		SettingsUtils.getInstance().refreshSettings();
		put(source, "IT01234567890_FPR01", "9001");
		put(source, "IT01234567890_FSM01", "9002");
		Shell shell = new Shell(Display.getDefault());

		// While an empty Semaforo.txt sits in the source folder, a direct run returns CANCEL
		// severity and leaves FTXCI00F empty. The file is deleted before the real import.
		Files.writeString(source.resolve("Semaforo.txt"), "");
		// run is called on the test thread, so its status can be read at once; the import below
		// goes through schedule and waitForJobs instead.
		assertEquals(IStatus.CANCEL, new ReceivedInvoicesElaboratesJob("Importazione", new GridTableViewer(shell), false, null).run(new NullProgressMonitor()).getSeverity());
		assertEquals(0, HostTestSupport.rows("SELECT * FROM {FTXCI00F}").size());
		Files.delete(source.resolve("Semaforo.txt"));

		new ReceivedInvoicesElaboratesJob("Importazione", new GridTableViewer(shell), false, null).schedule();
		UiTestSupport.waitForJobs();
		shell.dispose();

		// Ordering by EXTID puts 9001 (FPR01) before 9002 (FSM01). DATARICE holds the reception
		// day as a yyyymmdd number, so 2024-03-04 becomes 20240304.
		List<Object[]> r = HostTestSupport.rows("SELECT TRIM(I.EXTID), TRIM(I.NOMEXML), I.DATARICE, TRIM(F.NUMEFATT) FROM {FTXCI00F} I JOIN {FTXCF00F} F ON I.PROGID = F.PROGID ORDER BY I.EXTID");
		assertEquals(2, r.size());
		assertEquals("9001", r.get(0)[0]);
		assertEquals("IT01234567890_FPR01.xml", r.get(0)[1]);
		assertEquals(20240304, ((Number) r.get(0)[2]).intValue());
		assertEquals("FT-123", r.get(0)[3]);
		assertEquals("S-7", r.get(1)[3]);
		r = HostTestSupport.rows("SELECT TRIM(L.DESCARTI) FROM {FTXCI00F} I JOIN {FTXCL00F} L ON I.PROGID = L.PROGID ORDER BY I.EXTID");
		assertEquals(2, r.size());
		assertEquals("Consulenza", r.get(0)[0]);
		// After the import the metadata file is in the destination folder and the invoice file is
		// gone from the source.
		assertTrue(Files.exists(dest.resolve("IT01234567890_FSM01@9002_metadato.xml")));
		assertFalse(Files.exists(source.resolve("IT01234567890_FPR01@9001.xml")));
	}

	/** A reception date with a nine-digit fraction of a second is stored as its own day, the fraction is not read as milliseconds. */
	@Test
	public void receptionDateWithNanosecondsKeepsItsDay() throws Exception {
		HostTestSupport.signOn();
		Path source = Files.createTempDirectory("fpass-in"), dest = Files.createTempDirectory("fpass-out");
		HostTestSupport.exec("UPDATE {FTPSET55F} SET LINPATHFEP = ?, LPATHDFEP = ?", source.toString(), dest.toString());
		SettingsUtils.getInstance().refreshSettings();
		put(source, "IT01234567890_FPR01", "9101");
		Path metadata = source.resolve("IT01234567890_FPR01@9101_metadato.xml");
		// Moving the time to 23:15:00.5 makes any misread fraction cross midnight. Read as
		// milliseconds, 500000000 ms is about 5 days 18.9 hours, which would land on 2024-03-10
		// instead of 20240304.
		Files.writeString(metadata, Files.readString(metadata).replace("10:15:00.000000000", "23:15:00.500000000"));
		HostTestSupport.exec("INSERT INTO {FTXCI00F} (PROGID, EXTID) VALUES (500, 'other')"); // keeps this test's PROGIDs apart
		Shell shell = new Shell(Display.getDefault());
		try {
			new ReceivedInvoicesElaboratesJob("Importazione", new GridTableViewer(shell), false, null).schedule();
			UiTestSupport.waitForJobs();
			// get(0) fails with an exception if the job stored no header for EXTID 9101.
			assertEquals(20240304, ((Number) HostTestSupport.rows("SELECT DATARICE FROM {FTXCI00F} WHERE EXTID = '9101'").get(0)[0]).intValue());
		} finally {
			shell.dispose();
			// Removes the seed row 500 and every header with a higher PROGID; the other tables are
			// not cleaned here.
			HostTestSupport.exec("DELETE FROM {FTXCI00F} WHERE PROGID >= 500");
		}
	}
}
