package it.smi.adex.jobs;

import static it.smi.adex.UiTestSupport.find;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.views.receivedElectronicInvoicesManagement.AssignTagsToSupplierDialog;

/** Supplier assignment to the VAT numbers of received invoices, supplier tags, accounting references. */
public class RetrieveSuppliersJobTest {

	@BeforeClass
	public static void seed() throws Exception {
		HostTestSupport.signOn();
		for (Object[] r : new Object[][] { { 811, "11111111111", "Alfa SRL" }, { 812, "22222222222", "Beta SPA" }, { 813, "33333333333", "Gamma SNC" } }) {
			HostTestSupport.exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, IDCODCED, DENOMCED, DOWNLOAD) VALUES (?, ?, ?, ?, 'S')", r[0], r[0], r[1], r[2]);
			HostTestSupport.exec("INSERT INTO {CXXCI00F} (PROGID, EXTID, IDCODCED, DENOMCED) VALUES (?, ?, ?, ?)", r[0], r[0], r[1], r[2]);
			HostTestSupport.exec("INSERT INTO {CXXCF00F} (PROGID, PROGFATT) VALUES (?, 1)", r[0]);
		}
		HostTestSupport.exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP, CLFOCP) VALUES ('F0000811', 'Alfa SRL', 'F')");
		HostTestSupport.exec("INSERT INTO {CGANA00F} (CONTCA, PIVACA, TPGICA, CDPGCA) VALUES ('F0000811', '11111111111', 'A1', 'B30')");
		HostTestSupport.exec("INSERT INTO {CXMGI00F} (CONTMG, TPGIMG) VALUES ('F0000812', 'A2')");
		HostTestSupport.exec("INSERT INTO {FTXCTE0F} (FORNITORE, PARTITAIVA, DENOM) VALUES ('F0000812', '22222222222', 'Beta SPA')");
	}

	/** One supplier found in the chart of accounts (and remembered), one from the memory file, one unknown; the accounting copies of the
	 * first two get their VAT register (memory file CXMGI00F, else the account's) and payment code. */
	@Test
	public void assignsSuppliersFromAccountsAndMemory() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			new RetrieveSuppliersJob("Fornitori", new GridTableViewer(shell)).run(new NullProgressMonitor());
		} catch (RuntimeException e) { // the final refresh of the open views needs the workbench
		}
		shell.dispose();
		List<Object[]> r = HostTestSupport.rows("SELECT TRIM(I.CONTO), TRIM(C.CONTO) FROM {FTXCI00F} I JOIN {CXXCI00F} C ON I.PROGID = C.PROGID WHERE I.PROGID BETWEEN 811 AND 813 ORDER BY I.PROGID");
		assertEquals("F0000811", r.get(0)[0]);
		assertEquals("F0000811", r.get(0)[1]);
		assertEquals("F0000812", r.get(1)[0]);
		assertEquals("", r.get(2)[0]);
		assertEquals(1, HostTestSupport.rows("SELECT * FROM {FTXCTE0F} WHERE FORNITORE = 'F0000811' AND PARTITAIVA = '11111111111'").size());
		r = HostTestSupport.rows("SELECT TRIM(TPGICX), TRIM(CDPFCX) FROM {CXXCF00F} WHERE PROGID IN (811, 812) ORDER BY PROGID");
		assertEquals("A1 B30", HostTestSupport.line(r.get(0)));
		assertEquals("A2", r.get(1)[0]);
	}

	/** On the default release the accounting references job finds the registration of the supplier's invoice and stores its register and protocol. */
	@Test
	public void accountingReferencesOfRegistrationAssigned() throws Exception {
		HostTestSupport.exec("INSERT INTO {FTXCI00F} (PROGID, EXTID, CONTO, DOWNLOAD, DATARICE) VALUES (821, '821', 'F0000821', 'S', 20240301)");
		HostTestSupport.exec("INSERT INTO {FTXCF00F} (PROGID, PROGFATT, DATAFATT, NUMEFATT) VALUES (821, 1, 20240228, 'AC-1')");
		HostTestSupport.exec("INSERT INTO {CGMOV00F} (AAPRCM, TPGICM, NONPCM, NRRGCM, NPROCM, DTRGCM, DTDOCM, NDOCCM, CONTCM) VALUES ('2024', 'A1', 41, 1, 17, 20240305, 20240228, 'AC-1', 'F0000821')");
		HostTestSupport.exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'A1', ?)", String.format("%-56sA", "Acquisti"));
		Shell shell = new Shell(Display.getDefault());
		try {
			new RetrieveAccountingTransactionJob("Estremi", new GridTableViewer(shell)).run(new NullProgressMonitor());
		} catch (RuntimeException e) { // the final refresh of the open views needs the workbench
		}
		shell.dispose();
		Object[] r = HostTestSupport.rows("SELECT TRIM(TPGIFF), NPROFF FROM {FTXCF00F} WHERE PROGID = 821").get(0);
		assertEquals("A1", r[0]);
		assertEquals(17, ((Number) r[1]).intValue());
	}

	/** The tags dialog writes the supplier extension and hands the tags to the accounting copies still without registration. */
	@Test
	public void tagsDialogStoresTagsOfSupplier() throws Exception {
		HostTestSupport.exec("UPDATE {CXXCI00F} SET CONTO = 'F0000813' WHERE PROGID = 813");
		Shell shell = new Shell(Display.getDefault());
		AssignTagsToSupplierDialog dialog = new AssignTagsToSupplierDialog(shell, "F0000813", "Gamma SNC", "", "");
		dialog.setBlockOnOpen(false);
		dialog.open();
		find(dialog.getShell(), Text.class, null).setText(" MAGAZZINO ");
		find(dialog.getShell(), Button.class, "Ok").notifyListeners(SWT.Selection, null);
		shell.dispose();
		assertEquals("MAGAZZINO", HostTestSupport.rows("SELECT TRIM(TAGS) FROM {FTFPE00F} WHERE CODCLI = 'F0000813'").get(0)[0]);
		List<Object[]> r = HostTestSupport.rows("SELECT PROGID, TRIM(TAGS) FROM {CXXCF00F} WHERE PROGID BETWEEN 812 AND 813 ORDER BY PROGID");
		assertEquals("", r.get(0)[1]);
		assertEquals("MAGAZZINO", r.get(1)[1]);
	}
}
