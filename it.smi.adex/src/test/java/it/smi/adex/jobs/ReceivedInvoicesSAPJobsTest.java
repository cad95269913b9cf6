/*
 * Tests received-invoice jobs and the grid of the management view for a firm kept in SAP. seed
 * inserts two headers for firm D01: 861, whose VAT number matches a GOFFE00F supplier, and 862,
 * which matches none. It also inserts documents SAP-1, SAP-2 (861) and SAP-3 (862), CGMOV00F
 * registrations for SAP-1 and SAP-2, and the V9 register entry in SMTAB00F. The jobs run
 * synchronously through run, and results are read back from FTXCI00F and FTXCF00F.
 */
package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementSAPView;

/** Supplier and accounting references of received invoices for a firm kept in SAP (suppliers GOFFE00F, registrations CGMOV00F). */
public class ReceivedInvoicesSAPJobsTest {

	@BeforeClass
	public static void seed() throws Exception {
		HostTestSupport.signOn();
		exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, IDPAECED, IDCODCED, CODFICED, DENOMCED, CDDITTA, DOWNLOAD, DATARICE) VALUES"
				+ " (861, '61', 'IT', '77777777777', '77777777777', 'Zeta SRL', 'D01', 'S', 20240301), (862, '62', 'IT', '88888888888', '', 'Eta SRL', 'D01', 'S', 20240301)");
		exec("INSERT INTO {FTXCF00F} (PROGID, PROGFATT, DATAFATT, NUMEFATT) VALUES (861, 1, 20240228, 'SAP-1'), (861, 2, 20240229, 'SAP-2'), (862, 1, 20240228, 'SAP-3')");
		// The supplier code is stored with two leading blanks; the checks read CONTO through TRIM.
		exec("INSERT INTO {GOFFE00F} (OFAZI, OFTIP, OFCOD, OFRAG, OFISO, OFPIV, OFCFI) VALUES ('D01', 'F', '  0000000861', 'Zeta SRL', 'IT', '77777777777', '77777777777')");
		exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, NPROCM, DTRGCM, DTDOCM, NDOCCM, CONTCM) VALUES"
				+ " ('2024', 'V9', 31, 1, 12, 20240305, 20240228, 'SAP-1', '0000000861'), ('2024', 'V9', 32, 1, 13, 20240305, 20240229, 'SAP-2', '0000000861')");
		// "%-56sA" pads "Acquisti" with blanks to 56 characters and appends "A", so the A is the
		// 57th character of XDATTB.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V9', ?)", String.format("%-56sA", "Acquisti"));
	}

	/**
	 * Every RuntimeException is swallowed, not only the one from the view refresh, so the database
	 * asserts after each call are what show the job's outcome.
	 */
	private static void run(Runnable job) {
		try {
			job.run();
		} catch (RuntimeException e) { // the final refresh of the open views needs the workbench
		}
	}

	@Test
	public void suppliersFromSapMasterThenRegistrationsAssigned() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		// After the supplier job, 861 carries the matched code and 862 keeps an empty CONTO with
		// FLFORGAL set to R.
		run(() -> new ReceivedElectronicInvoicesSAPRetrieveSuppliersJob("Fornitori", new GridTableViewer(shell)).run(new NullProgressMonitor()));
		List<Object[]> r = rows("SELECT TRIM(CONTO), TRIM(FLFORGAL) FROM {FTXCI00F} WHERE PROGID IN (861, 862) ORDER BY PROGID");
		assertEquals("0000000861", r.get(0)[0]);
		assertEquals("", r.get(1)[0]);
		assertEquals("R", r.get(1)[1]);

		// Rows come back in PROGID, PROGFATT order: 861/1 gets register V9 with NONPFF 31 and
		// NPROFF 12, and 861/2 gets NONPFF 32. 862/1 has no registration in CGMOV00F, so its
		// NONPFF stays 0.
		run(() -> new ReceivedElectronicInvoicesSAPRetrieveAccountingTransactionJob("Estremi", new GridTableViewer(shell)).run(new NullProgressMonitor()));
		shell.dispose();
		r = rows("SELECT TRIM(AAPRFF), TRIM(TPGIFF), NONPFF, NPROFF, DTRGFF FROM {FTXCF00F} WHERE PROGID IN (861, 862) ORDER BY PROGID, PROGFATT");
		assertEquals("V9", r.get(0)[1]);
		assertEquals(31, ((BigDecimal) r.get(0)[2]).intValue());
		assertEquals(12, ((BigDecimal) r.get(0)[3]).intValue());
		assertEquals(32, ((BigDecimal) r.get(1)[2]).intValue());
		assertEquals(0, ((BigDecimal) r.get(2)[2]).intValue());
	}

	/** The row of the grid that shows this invoice document. */
	private static int row(GridTableViewer v, int progid, int progfatt) {
		// Walks the viewer until getElementAt returns null. PROGID is compared through its trimmed
		// text turned into a BigDecimal, while PROGFATT is cast directly. An AssertionError is
		// thrown if the document is not listed.
		for (int i = 0; v.getElementAt(i) != null; i++) {
			SimpleRecord r = (SimpleRecord) v.getElementAt(i);
			if (new BigDecimal(r.get(ReceivedElectronicInvoicesManagementSAPView.PROGID).toString().trim()).intValue() == progid
					&& ((BigDecimal) r.get(ReceivedElectronicInvoicesManagementSAPView.PROGFATT)).intValue() == progfatt)
				return i;
		}
		throw new AssertionError(progid + "/" + progfatt + " not listed");
	}

	@Test
	public void doNotKeepIsRefusedWhenAnotherSelectedDocumentIsAlreadyNotKept() throws Exception {
		exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, IDPAECED, IDCODCED, DENOMCED, CDDITTA, DOWNLOAD, DATARICE) VALUES (871, '71', 'IT', '66666666666', 'Theta SRL', 'D01', 'S', 20240301)");
		// Both documents of 871 have STATOF C. The first has ATTRIDOC A and the second already has
		// AN.
		exec("INSERT INTO {FTXCF00F} (PROGID, PROGFATT, DATAFATT, NUMEFATT, STATOF, ATTRIDOC, TIPODOCU) VALUES (871, 1, 20240228, 'NC-1', 'C', 'A', 'TD01'), (871, 2, 20240228, 'NC-2', 'C', 'AN', 'TD16')");
		// Images, header colours and a view site are set up before createPartControl builds the
		// view on the shell.
		UiTestSupport.images();
		UiTestSupport.headerColours();
		Shell shell = new Shell(Display.getDefault());
		ReceivedElectronicInvoicesManagementSAPView view = new ReceivedElectronicInvoicesManagementSAPView();
		UiTestSupport.site(view);
		view.createPartControl(shell);
		GridTableViewer v = view.getViewer();
		List<String> messages = new ArrayList<>();
		// Dialogs opened on the shell are closed and their messages collected, so the refusal can
		// be checked without a user.
		UiTestSupport.closeDialogs(shell, messages);
		// Selects both documents of 871 and runs the popup command. It must leave ATTRIDOC
		// unchanged and report that the attribute cannot be set.
		run(() -> UiTestSupport.popup(v, "Imposta 'Non contabilizzare'", row(v, 871, 1), row(v, 871, 2)));
		assertEquals("[A, AN]", rows("SELECT TRIM(ATTRIDOC) FROM {FTXCF00F} WHERE PROGID = 871 ORDER BY PROGFATT").stream().map(r -> r[0]).collect(Collectors.toList()).toString());
		assertTrue(messages.toString(), messages.toString().contains("non è possibile impostare l'attributo non contabilizzare"));
		view.dispose();
		shell.dispose();
	}
}
