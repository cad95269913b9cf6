package it.smi.adex.jobs;

import static it.smi.adex.HostTestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Assume;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.UiTestSupport;
import it.smi.adex.smb2util.Smb2Util;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.views.receivedElectronicInvoicesManagement.CreatePdfToDocumentManageDialog;

/**
 * The received invoices' document archive (ERP module 82) on a real SMB share (stubs/samba/share.sh), named by
 * -Dadex.test.archive=smb://user@host/share/ (.ci/run gives it; without it the test is skipped): the preference pages'
 * document test, the invoices of a period that have a barcode in the ERP's archive file, and their PDFs on the share
 * under the barcode as the PDF job saves them (the job itself reads its report template from the bundle).
 */
public class ReceivedInvoicesArchiveTest {

	@Test
	public void invoicesWithABarcodeGoToTheShareUnderIt() throws Exception {
		String archive = System.getProperty("adex.test.archive");
		Assume.assumeNotNull(archive);
		URI share = URI.create(archive);
		HostTestSupport.signOn();
		// the archive on (firm record 5, document type 82), its PDFs from 2024, the share and its user
		exec("UPDATE {ABAZI00F} SET DATIPA = SPACE(242) || 'S' WHERE NRRGPA = 5");
		exec("INSERT INTO {CGSDO00F} (CONTDO, TPDODO, FLGDDO) VALUES ('', '82', 'S')");
		exec("UPDATE {FTPSET55F} SET DOCPDFFPE = 'S', DOCDTFPE = 20240101, DOCSSFPE = 'S'");
		exec("INSERT INTO {ABBAD00F} (ATTID0, DIRMD0) VALUES ('S', ?)", "smb://" + share.getHost() + share.getPath());
		exec("INSERT INTO {ABPRSV2F} (PROTS2, SRVDS2, UTENS2) VALUES ('smb', ?, ?)", share.getHost(), share.getUserInfo());
		SettingsUtils.getInstance().refreshSettings();
		assertTrue(ReceivedElectronicInvoicesUtils.testConnection());

		// three invoices registered in March, two of them with a barcode in the archive
		String run = Long.toString(System.currentTimeMillis(), 36);
		for (int i = 0; i < 3; i++) {
			exec("INSERT INTO {FTXCI00F} (PROGID, NOMEXML) VALUES (?, ?)", 4101 + i, "IT01234567890_A" + i + ".xml");
			exec("INSERT INTO {FTXCF00F} (PROGID, PROGFATT, AAPRFF, TPGIFF, NONPFF, DTRGFF) VALUES (?, 1, '4', 'A', ?, 20240310)", 4101 + i, 10 + i);
		}
		exec("INSERT INTO {ABDOC01J} (DTRGD1, GIVAD1, NONPD1, CDITDO, BARCD1) VALUES (20240310, 'A', 10, '82', ?), (20240310, 'A', 11, '82', ?)", "A" + run, "B" + run);
		Map<?, ?> invoices = (Map<?, ?>) UiTestSupport.call(new CreatePdfToDocumentManageDialog(null), "documentsRetrievalOfPeriod",
				" AND FF.DTRGFF BETWEEN 20240301 AND 20240331");
		assertEquals("[4101;1;A" + run + ", 4102;1;B" + run + "]", new TreeSet<>(invoices.keySet().stream().map(String::valueOf).toList()).toString());

		CreateReceivedElectronicInvoicesReportPdfJob job = new CreateReceivedElectronicInvoicesReportPdfJob("Creazione documenti pdf per gestione documentale...",
				null, true, false, false);
		for (Object key : invoices.keySet()) {
			String barcode = key.toString().split(";")[2];
			File pdf = File.createTempFile(barcode, ".pdf");
			Files.writeString(pdf.toPath(), "%PDF-1.4 " + key);
			UiTestSupport.call(job, "saveSmbFile", pdf, barcode);
			assertFalse(pdf.exists()); // deleted once on the share
			assertTrue(barcode, Smb2Util.getInstance().SmbSmbExists(SettingsUtils.getLoginDocumentManagement().getDirectory() + barcode + ".pdf"));
		}
	}
}
