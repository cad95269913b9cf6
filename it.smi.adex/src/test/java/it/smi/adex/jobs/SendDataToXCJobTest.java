/*
 * Tests the job that returns the accounting references of received documents to the exchange stub.
 * The class setup stores two received files and documents 831 and 832 in the host tables, with a
 * matching registration only for 831. confirmPeriod drives the dialog as a user would, and the
 * dialog's static list of documents feeds SendDataToXCJob. Results are read from FTXCF00F and from
 * the reference files the stub writes under the firm's VAT directory.
 */
package it.smi.adex.jobs;

import static it.smi.adex.UiTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.views.receivedElectronicInvoicesManagement.SendDataToXCDialog;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.widgets.basic.DateChooserCombo;

/** The accounting references of the period's documents, checked against their registrations, go back to the exchange service. */
public class SendDataToXCJobTest {

	private static Path xcDir;

	@BeforeClass
	public static void setUp() throws Exception {
		HostTestSupport.signOn();
		xcDir = UiTestSupport.xcServer(null).toPath();
		// The received files sit under the VAT directory of the connector used in the test.
		Path received = Files.createDirectories(xcDir.resolve("09876543210/received"));
		Files.writeString(received.resolve("IT1_A.xml"), "<a/>");
		Files.writeString(received.resolve("IT1_B.xml"), "<b/>");
		// a registered invoice (with its registration) and a "do not keep" document
		HostTestSupport.exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, DATARICE, DOWNLOAD, CONTO) VALUES (831, '1', 20240215, 'S', 'F0000831'), (832, '2', 20240301, 'S', '')");
		HostTestSupport.exec("INSERT INTO {FTXCF00F} (PROGID, PROGFATT, ATTRIDOC, AAPRFF, TPGIFF, NONPFF, NPROFF, DTRGFF, DATAFATT, NUMEFATT, NUMFATNUM, STATOF)"
				+ " VALUES (831, 1, '', '2024', 'A', 15, 7, 20240220, 20240210, 'FT-831', 831, 'C'), (832, 1, 'DN', '', '', 0, 0, 0, 20240225, '77', 77, '')");
		// Matches document 831 on year 2024, register A, number 15, protocol 7, dates, document
		// number FT-831 and numeric number 831.
		HostTestSupport.exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, NPROCM, DTRGCM, DTDOCM, NDOCCM, NRDOCM, CONTCM, DTIVCM, FSBICM, FLLICM)"
				+ " VALUES ('2024', 'A', 15, 1, 7, 20240220, 20240210, 'FT-831', 831, 'F0000831', 20240220, 'S', 'S')");
		HostTestSupport.exec("INSERT INTO {CGPCO00F} (CONTCP, CLFOCP) VALUES ('F0000831', 'F')");
	}

	/** Opens the dialog on shell, gives it the period from..to (yyyyMMdd) and presses Ok, as the user does. */
	private static void confirmPeriod(Shell shell, String from, String to) throws Exception {
		SendDataToXCDialog dialog = new SendDataToXCDialog(shell);
		dialog.setBlockOnOpen(false);
		dialog.open();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		int n = 0;
		// Finds one DateChooserCombo and walks its parent's children in order: the first combo
		// gets from and every later combo gets to.
		for (var c : find(dialog.getShell(), DateChooserCombo.class, null).getParent().getChildren())
			if (c instanceof DateChooserCombo)
				((DateChooserCombo) c).setValue(f.parse(n++ == 0 ? from : to));
		// Firing Selection on the Ok button runs the dialog's confirmation without a real click.
		find(dialog.getShell(), Button.class, "Ok").notifyListeners(SWT.Selection, null);
	}

	@Test
	public void referencesOfPeriodAreSentAndDocumentsMarkedTransferred() throws Exception {
		UiTestSupport.images();
		Shell shell = new Shell(Display.getDefault());
		confirmPeriod(shell, "20240101", "20240331");
		// Both documents of the period are listed for sending.
		assertEquals(2, SendDataToXCDialog.getListOfDocumentsFromSend().size());

		new SendDataToXCJob("Trasferimento", new GridTableViewer(shell), new XCSuiteConnector("xcuser", "xcpwd", null, "ADEXDEMO", "09876543210"),
				SendDataToXCDialog.getListOfDocumentsFromSend()).run(new NullProgressMonitor());
		shell.dispose();
		List<Object[]> r = HostTestSupport.rows("SELECT TRIM(STATOF), TRIM(ERRORI) FROM {FTXCF00F} WHERE PROGID IN (831, 832) ORDER BY PROGID");
		assertEquals("F", r.get(0)[0]);
		assertEquals("F", r.get(1)[0]);
		String sent = Files.readString(xcDir.resolve("09876543210/references/1.txt"));
		// Traces 831's fields: EXTID 1, empty ATTRIDOC, registration date 20240220, protocol 7,
		// register A, number 15, year 2024, document FT-831, document date 20240210, account
		// F0000831.
		assertTrue(sent, sent.startsWith("1;;20240220;7;A;15;2024;FT-831;20240210;F0000831"));
		// 832 has no registration; its line starts with EXTID 2 and ATTRIDOC DN.
		assertTrue(Files.readString(xcDir.resolve("09876543210/references/2.txt")).startsWith("2;DN;"));
	}

	/** A registration whose document number is blank does not match the document's number: the document is flagged M102, not transferable. */
	@Test
	public void documentWhoseRegistrationHasNoNumberIsNotTransferable() throws Exception {
		// Year 2023, so the first test's Q1 2024 period never lists this document.
		HostTestSupport.exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, DATARICE, DOWNLOAD, CONTO) VALUES (833, '3', 20230115, 'S', 'F0000833')");
		HostTestSupport.exec("INSERT INTO {FTXCF00F} (PROGID, PROGFATT, ATTRIDOC, AAPRFF, TPGIFF, NONPFF, NPROFF, DTRGFF, DATAFATT, NUMEFATT, NUMFATNUM, STATOF)"
				+ " VALUES (833, 1, '', '2023', 'A', 16, 8, 20230120, 20230110, 'FT-833', 833, 'C')");
		// NDOCCM is blank and NRDOCM is 0, against FT-833 and 833 on the document; the mismatch is
		// expected to give STATOF N and error M102.
		HostTestSupport.exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, NPROCM, DTRGCM, DTDOCM, NDOCCM, NRDOCM, CONTCM, DTIVCM, FSBICM, FLLICM)"
				+ " VALUES ('2023', 'A', 16, 1, 8, 20230120, 20230110, '', 0, 'F0000833', 20230120, 'S', 'S')");
		HostTestSupport.exec("INSERT INTO {CGPCO00F} (CONTCP, CLFOCP) VALUES ('F0000833', 'F')");
		UiTestSupport.images();
		Shell shell = new Shell(Display.getDefault());
		List<String> messages = new ArrayList<>();
		// Collects the text of each dialog that opens and closes it, so the test does not block.
		UiTestSupport.closeDialogs(shell, messages);
		try {
			confirmPeriod(shell, "20230101", "20230131");
			Object[] r = HostTestSupport.rows("SELECT TRIM(STATOF), TRIM(ERRORI) FROM {FTXCF00F} WHERE PROGID = 833").get(0);
			assertEquals("N M102;", r[0] + " " + r[1]);
			assertTrue(messages.toString(), messages.toString().contains("non è coerente con la registrazione contabile collegata"));
		} finally {
			// Runs in finally, so a failed assertion still removes document 833's rows.
			shell.dispose();
			HostTestSupport.exec("DELETE FROM {FTXCI00F} WHERE PROGID = 833");
			HostTestSupport.exec("DELETE FROM {FTXCF00F} WHERE PROGID = 833");
			HostTestSupport.exec("DELETE FROM {CGMOV00F} WHERE AAPRCM = '2023' AND NONPCM = 16");
			HostTestSupport.exec("DELETE FROM {CGPCO00F} WHERE CONTCP = 'F0000833'");
		}
	}
}
