/*
 * Tests two procedures of the received-invoices preference page: the check that relinks invoices
 * to their CGIGA00F link records, and the archiving of invoices received up to a limit date into
 * the FTXB backup files. invoice seeds a header, one document and one FTXCQ00F summary row for
 * each PROGID. The first test runs the check job with dialogs auto-closed. The second calls the
 * archiving steps one at a time in the page's order: check, mark work in progress, copy, delete,
 * then set the limit date.
 */
package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static it.smi.adex.HostTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.as400.access.AS400;

import it.smi.adex.HostTestSupport;
import it.smi.adex.Messages;
import it.smi.adex.UiTestSupport;
import it.smi.adex.preferences.ReceivedElectronicInvoicesManagementSettingsPrefPage;
import it.smi.adex.utils.ArchivingInvoicesUtils;
import it.smi.adex.utils.ArchivingInvoicesUtils.continueEnum;
import it.smi.adex.utils.ArchivingInvoicesUtils.progNameEnum;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ArchivingReceivedInvoicesLimitDateParameterDialog;
import it.smi.palmax.sqlutility.SqlLibrary;

/** The check of received invoices to integrate and the archiving of old received invoices, from the received-invoices preference page. */
public class ReceivedInvoicesServiceProceduresTest {

	@BeforeClass
	public static void signOn() throws Exception {
		HostTestSupport.signOn();
	}

	/**
	 * For example, invoice(3611, 20240125, 361) gives EXTID SDI3611 and document 1 with NONPFF,
	 * NPROFF, NUMFATNUM 361 and NUMEFATT "361". Every invoice uses account F003601, register A1,
	 * STATOF F and one N6 row of 100.
	 */
	private static void invoice(int progId, int received, int number) throws Exception {
		exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, DOWNLOAD, DATARICE, CONTO) VALUES (?, ?, 'S', ?, 'F003601')", progId, "SDI" + progId, received);
		exec("INSERT INTO {FTXCF00F} (PROGID, PROGFATT, AAPRFF, TPGIFF, NONPFF, NPROFF, DTRGFF, DATAFATT, EXTID, NUMEFATT, NUMFATNUM, STATOF) VALUES (?, 1, '2024', 'A1', ?, ?, 20240120, 20240115, ?, ?, ?, 'F')",
				progId, number, number, "SDI" + progId, String.valueOf(number), number);
		exec("INSERT INTO {FTXCQ00F} (PROGID, PROGFATT, PROGRIGA, NATURATOT, IMPOIMPO) VALUES (?, 1, 1, 'N6', 100)", progId);
	}

	/** One invoice's link record is repointed to it; the other, already linked, is left as it is. */
	@Test
	public void checkRelinksTheInvoiceToItsLinkRecord() throws Exception {
		// The release flag decides how the first link record holds the document number: NRDO 0 and
		// NDOC "361" when true, NRDO 361 and an empty NDOC otherwise.
		boolean v9 = ReverseInvoicesIntegrationUtils.getIfV9();
		exec("INSERT INTO {CGPCO00F} (CONTCP, CLFOCP) VALUES ('F003601', 'F')");
		for (int n = 361; n <= 362; n++) {
			// n 361 and 362 give PROGIDs 3611 and 3612, each with a CGMOV00F registration numbered
			// n.
			invoice(3250 + n, 20240125, n);
			exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, NPROCM, DTRGCM, DTDOCM, NRDOCM, NDOCCM, CONTCM, CAUSCM) VALUES ('2024', 'A1', ?, 1, ?, 20240120, 20240115, ?, ?, 'F003601', 'RC')",
					n, n, n, String.valueOf(n));
		}
		// This link record has document data but no PROGFPE; the check must fill in 3611/1. The
		// next record is already linked to 3612/1 and must stay so.
		exec("INSERT INTO {CGIGA00F} (TPGI, CONT, DTDO, NRDO, NDOC, CAUS, PROGFTE, PROFATFTE) VALUES ('A1', 'F003601', 20240115, ?, ?, 'RC', 9611, 1)", v9 ? 0 : 361, v9 ? "361" : "");
		exec("INSERT INTO {CGIGA00F} (TPGI, CONT, PROGFPE, PROFATFPE, PROGFTE, PROFATFTE) VALUES ('A1', 'F003601', 3612, 1, 9612, 1)");
		Shell shell = new Shell(Display.getDefault());
		List<String> messages = new ArrayList<>();
		UiTestSupport.closeDialogs(shell, messages);
		try {
			// The job's work is triggered from its constructor here, so no run or schedule call
			// follows.
			new ControlAndIntegrationOfInvoicesToBeIntegratedJob(new GridTableViewer(shell));
		} catch (IllegalStateException e) { // the preference dialog closed last needs the workbench
		}
		shell.dispose();
		// A single message, the completion one, must have been shown.
		assertEquals("[" + Messages.elaborazionecompletata + "]", messages.toString());
		// HostTestSupport.line formats each row, so "3611 1 9611" is PROGFPE 3611, PROFATFPE 1,
		// PROGFTE 9611.
		assertEquals("[3611 1 9611, 3612 1 9612]", rows("SELECT PROGFPE, PROFATFPE, PROGFTE FROM {CGIGA00F} WHERE PROGFTE IN (9611, 9612) ORDER BY PROGFTE").stream().map(HostTestSupport::line).toList().toString());
	}

	/** The archiving steps of the page, after the *PGMR login, up to a limit date: the older invoice moves to the FTXB backup files, the newer one stays. */
	@Test
	public void archivingMovesTheOlderInvoiceIntoTheBackupFiles() throws Exception {
		// The first invoice was received before the limit date 20191231 and the second after it.
		invoice(3621, 20190110, 21);
		invoice(3622, 20250110, 22);
		// The library of FTXCF00F serves as both the source and the backup library in the calls
		// below.
		String lib = SqlLibrary.getInstance().getLibrary("FTXCF00F");
		BigDecimal limit = new BigDecimal(20191231);
		AS400 profile = new AS400("localhost", "ADEXDEMO", "demo");
		assertEquals(0, ArchivingReceivedInvoicesLimitDateParameterDialog.checkIfSendInvoice(limit));
		// The DTARICFPE work-in-progress flag must be off before setLimitDateWip and on after it.
		assertFalse(ArchivingInvoicesUtils.checkArchivingWip(lib, "DTARICFPE"));
		ArchivingInvoicesUtils.setLimitDateWip(lib, limit, progNameEnum.FPE);
		assertTrue(ArchivingInvoicesUtils.checkArchivingWip(lib, "DTARICFPE"));
		for (String file : ReceivedElectronicInvoicesManagementSettingsPrefPage.files) {
			// Backup names swap the first four characters for FTXB. For example,
			// "FTXCI00F".substring(4) is "I00F", giving FTXBI00F.
			assertTrue(ArchivingInvoicesUtils.checkIfFileExist(lib, "FTXB" + file.substring(4)));
			continueEnum space = ArchivingInvoicesUtils.checkFileSpaceTotalRecord(profile, limit, lib, file, null, progNameEnum.FPE);
			assertNotEquals(continueEnum.ASFULL, space);
			// Records are copied only when the space check returns BLANK; ASFULL must never occur
			// here.
			if (space == continueEnum.BLANK)
				ArchivingInvoicesUtils.insertRecordBackupFPE(lib, file, limit, lib, "FTXB" + file.substring(4));
		}
		// Originals are deleted only after every file has been copied.
		for (String file : ReceivedElectronicInvoicesManagementSettingsPrefPage.files)
			ArchivingInvoicesUtils.deleteRecordFileOriginalFPE(lib, file, limit);
		// Setting the limit date with a zero work-in-progress date clears the flag, as the last
		// assert checks.
		ArchivingInvoicesUtils.setLimitDateAndLimitDateWipFPE(lib, limit, BigDecimal.ZERO);

		// 3621 must sit in the backup header and summary files with exactly one joined row, and
		// 3622 must not be there.
		assertEquals("[3621 1 3621]", rows("SELECT I.PROGID, COUNT(*), MIN(F.PROGID) FROM {FTXBI00F} I JOIN {FTXBQ00F} F ON F.PROGID = I.PROGID WHERE I.PROGID IN (3621, 3622) GROUP BY I.PROGID")
				.stream().map(HostTestSupport::line).toList().toString());
		assertEquals("[3622]", rows("SELECT I.PROGID FROM {FTXCI00F} I JOIN {FTXCF00F} F ON F.PROGID = I.PROGID WHERE I.PROGID IN (3621, 3622)").stream().map(HostTestSupport::line).toList().toString());
		assertFalse(ArchivingInvoicesUtils.checkArchivingWip(lib, "DTARICFPE"));
	}
}
