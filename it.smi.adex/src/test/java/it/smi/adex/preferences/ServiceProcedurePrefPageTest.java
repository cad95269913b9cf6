/*
 * Exercises the service procedures against the host. The realign button copies sent sales invoices
 * into FTFIS00F and must add none on a second press. ArchivingInvoicesUtils moves invoices up to a
 * limit date from the live files into backup files. The helper seeds one header and its link row
 * per invoice, and archiving is driven step by step: set the in-progress limit, check space, copy,
 * delete, then record the limit and clear the in-progress date.
 */
package it.smi.adex.preferences;

import static it.smi.adex.HostTestSupport.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.as400.access.AS400;

import it.smi.adex.HostTestSupport;
import it.smi.adex.Messages;
import it.smi.adex.UiTestSupport;
import it.smi.adex.utils.ArchivingInvoicesUtils;
import it.smi.adex.utils.ArchivingInvoicesUtils.continueEnum;
import it.smi.adex.utils.ArchivingInvoicesUtils.progNameEnum;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;

/** The service procedures: realignment of the sent-invoice link table and archiving of old sent invoices. */
public class ServiceProcedurePrefPageTest {

	private final Display display = Display.getDefault();
	private final Shell shell = new Shell(display);
	/**
	 * Holds the texts of the dialogs that closeDialogs closes; the realign test reads the last
	 * one.
	 */
	private final List<String> messages = new ArrayList<>();

	@BeforeClass
	public static void signOn() throws Exception {
		HostTestSupport.signOn();
	}

	@After
	public void close() {
		shell.dispose();
	}

	/**
	 * Seeds one invoice: a header in FTPAF55F with document code FT1 and register V1, and its link
	 * row in FTPAI55F for the selected firm. The type goes to VENDACQU, where 'V' marks a sales
	 * invoice, and the state goes to STATOTRAS.
	 */
	private static void invoice(int progId, int date, int number, String customer, String type, String state) throws Exception {
		HostTestSupport.exec("INSERT INTO {FTPAF55F} (PROGID, PROGFATT, CDDTFM, DTFTFM, NRFTFM, GIVAFM, CDCFFM, VENDACQU) VALUES (?, 1, 'FT1', ?, ?, 'V1', ?, ?)",
				progId, date, number, customer, type);
		HostTestSupport.exec("INSERT INTO {FTPAI55F} (PROGID, CDDITTA, STATOTRAS) VALUES (?, ?, ?)", progId, SettingsUtils.getSelectedFirm(), state);
	}

	@Test
	public void realignButtonCopiesTheSentSalesInvoicesIntoFtfis00fOnce() throws Exception {
		// Two sales invoices, in states R and C, and one 'A' invoice that the realignment must
		// leave out.
		invoice(101, 20200110, 1, "REAL01", "V", "R");
		invoice(102, 20200111, 2, "REAL02", "V", "C");
		invoice(103, 20200112, 3, "REAL03", "A", "R");
		ServiceProcedurePrefPage page = new ServiceProcedurePrefPage();
		page.createControl(shell);
		// Registered before the clicks, so each dialog the button shows is closed and its text
		// kept.
		UiTestSupport.closeDialogs(shell, messages);
		for (int run = 0; run < 2; run++) // a second run finds the invoices already there and adds none
			((Button) XWT.findElementByName(page.getControl(), "realButt")).notifyListeners(SWT.Selection, new Event());

		List<Object[]> rows = HostTestSupport.rows("SELECT CIFAFE, STATFE, EDITFE, PROFFE FROM {FTFIS00F} WHERE CIFAFE LIKE 'REAL%' ORDER BY CIFAFE");
		assertEquals(2, rows.size());
		// EDITFE follows the state, S for R and N for C, and PROFFE holds the signed-on user.
		assertEquals("REAL01 R S ADEXDEMO", line(rows.get(0)));
		assertEquals("REAL02 C N ADEXDEMO", line(rows.get(1)));
		assertTrue(messages.get(messages.size() - 1).contains(Messages.riallineamentoconcluso));
	}

	@Test
	public void archivingMovesTheInvoicesUpToTheLimitDateIntoTheBackupFiles() throws Exception {
		invoice(201, 20190105, 11, "ARCH01", "V", "C");
		invoice(202, 20190320, 12, "ARCH02", "V", "C");
		invoice(203, 20250101, 13, "ARCH03", "V", "C");
		String lib = SqlLibrary.getInstance().getLibrary("FTPAI55F");
		// The limit 20191231 covers the two 2019 invoices and leaves the 2025 one in place.
		BigDecimal limit = new BigDecimal(20191231);
		AS400 profile = new AS400("localhost", "ADEXDEMO", "demo");
		assertFalse(ArchivingInvoicesUtils.checkArchivingWip(lib, "DTARICFTE"));
		ArchivingInvoicesUtils.setLimitDateWip(lib, limit, progNameEnum.FTE);
		assertTrue(ArchivingInvoicesUtils.checkArchivingWip(lib, "DTARICFTE"));
		String[] files = { "FTPAI55F", "FTPAF55F" };
		for (String file : files) {
			assertEquals(continueEnum.BLANK, ArchivingInvoicesUtils.checkFileSpaceTotalRecord(profile, limit, lib, file, null, progNameEnum.FTE));
			// The backup name swaps the 'FTPA' prefix for 'FTPB', so FTPAI55F becomes FTPBI55F and
			// FTPAF55F becomes FTPBF55F.
			ArchivingInvoicesUtils.insertRecordBackupFTE(lib, file, limit, lib, "FTPB" + file.substring(4));
		}
		// Deletes run only after both files are copied, so no row leaves the live files before its
		// backup exists.
		for (String file : files)
			ArchivingInvoicesUtils.deleteRecordFileOriginalFTE(lib, file, limit);
		// Records the limit as the last archiving date and clears the in-progress date, as the
		// last two checks confirm.
		ArchivingInvoicesUtils.setLimitDateAndLimitDateWipFTE(lib, limit, BigDecimal.ZERO);

		assertEquals(2, HostTestSupport.rows("SELECT * FROM {FTPBI55F} WHERE PROGID IN (201, 202)").size());
		assertEquals(2, HostTestSupport.rows("SELECT * FROM {FTPBF55F} WHERE CDCFFM LIKE 'ARCH%'").size());
		List<Object[]> left = HostTestSupport.rows("SELECT F.CDCFFM FROM {FTPAF55F} F JOIN {FTPAI55F} I ON I.PROGID = F.PROGID WHERE F.CDCFFM LIKE 'ARCH%'");
		assertEquals(1, left.size());
		assertEquals("ARCH03", left.get(0)[0].toString().trim());
		assertFalse(ArchivingInvoicesUtils.checkArchivingWip(lib, "DTARICFTE"));
		assertEquals(0, limit.compareTo((BigDecimal) HostTestSupport.rows("SELECT DTULARFTE FROM {FTPSET55F} WHERE CDDITTA = ?", SettingsUtils.getSelectedFirm()).get(0)[0]));
	}

	@Test
	public void archivingKeepsInTheBackupTheAttachmentOfAStoredInvoice() throws Exception {
		// A stored invoice (STORFM 'S') with one attachment row matching its document code, date,
		// number and register.
		invoice(301, 20180210, 21, "ARCHU1", "V", "C");
		HostTestSupport.exec("UPDATE {FTPAF55F} SET STORFM = 'S' WHERE PROGID = 301");
		HostTestSupport.exec("INSERT INTO {FTPAU55F} (CDDTFAT, DATAFAT, NUMFAT, GIVAFAT, PROGRIGA, NOMEALL) VALUES ('FT1', 20180210, 21, 'V1', 1, 'ordine.pdf')");
		String lib = SqlLibrary.getInstance().getLibrary("FTPAI55F");
		BigDecimal limit = new BigDecimal(20181231);
		// Only the attachment file is archived here: its row is copied to FTPBU55F and then
		// removed from FTPAU55F.
		ArchivingInvoicesUtils.insertRecordBackupFTE(lib, "FTPAU55F", limit, lib, "FTPBU55F");
		ArchivingInvoicesUtils.deleteRecordFileOriginalFTE(lib, "FTPAU55F", limit);

		assertEquals(0, HostTestSupport.rows("SELECT * FROM {FTPAU55F} WHERE DATAFAT = 20180210").size());
		List<Object[]> kept = HostTestSupport.rows("SELECT NOMEALL FROM {FTPBU55F} WHERE DATAFAT = 20180210 AND NUMFAT = 21");
		assertEquals(1, kept.size());
		assertEquals("ordine.pdf", kept.get(0)[0].toString().trim());
	}
}
