/*
 * Tests the yard send list and the yard attachment provider against rows written straight into the
 * host tables. Each test declares the columns it wants in a Metadata, binds a provider to a
 * GridTableViewer on a new Shell, sets the viewer input and reads the records back from
 * getElements. The current firm is shared: setUpHost makes firm 01 of type SMI current, and the
 * test that switches to firm 02 restores firm 01 in its finally block.
 */
package it.smi.adex.cantieri.views;

import static it.smi.adex.HostTestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.HostTestSupport;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.Firm;
import it.smi.adex.widgets.GridWrapper;

/** The yard send list: yard invoices with their send state, as SendReceiveViewCantieri lists them; private customers stay out without the yard private-invoice module; the attachments of a yard invoice. */
public class CantieriJobsTest {

	@BeforeClass
	public static void setUpHost() throws Exception {
		// Signs on to the host before any table is written or any firm is set.
		HostTestSupport.signOn();
		Firm f = new Firm();
		f.TipoAzienda = Firm.FirmType.SMI;
		YardEnvironment.setFirm("01", "Ditta Srl", f);
	}

	@Test
	public void yardInvoicesAreListedWithTheirSendState() throws Exception {
		exec("INSERT INTO {LFTPD00F} (TDAZI, TDCDO, TDREG) VALUES ('01', 'FT1', 'V1')");
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V1', 'V1      Vendite cantieri')");
		for (int i = 1; i <= 2; i++) {
			// TFCLS holds XXK1 and XXK2 while the name and country rows use K1 and K2; the
			// assertions expect CLIENTE as K1 and K2, so the listing drops the two-character
			// prefix.
			exec("INSERT INTO {VBFTE00F} (TFAZI, TFTPD, TFDTF, TFNRF, TFCLS, TFCOM, TFCAN, TFFL1) VALUES ('01', 'FT1', 20240105, ?, ?, 'COM1', 'CAN1', 'S')", i, "XX" + "K" + i);
			exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP) VALUES (?, ?)", "K" + i, "Cliente cantiere " + i);
			exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA) VALUES (?, 'IT')", "K" + i);
		}
		// Only invoice 1 gets a send transaction, id 31 for customer K1, whose state row next is
		// T; invoice 2 has none.
		exec("INSERT INTO {FTPAF55F} (PROGID, PROGFATT, CDDTFM, DTFTFM, NRFTFM, GIVAFM, NFATFM, CDCFFM, VENDACQU, TIPODOCU, NUMEFATT, IMPOTOT) VALUES (31, 1, '01', 20240105, 1, 'V1', ' ', 'K1', 'V', 'TD01', 'C/1', 244)");
		exec("INSERT INTO {FTPAI55F} (PROGID, CDDITTA, STATOTRAS, PAOPRIV) VALUES (31, '01', 'T', 'P')");
		// K2 has an extension row and K3, added next, has none; only K1 and K2 are expected in the
		// list, K2 in state B because it has no transaction.
		exec("INSERT INTO {FTPAE55F} (CDDITTA, CODCLI, CODIPA, PAOPRIV) VALUES ('01', 'K2', 'UFK222', 'P')");
		exec("INSERT INTO {VBFTE00F} (TFAZI, TFTPD, TFDTF, TFNRF, TFCLS, TFFL1) VALUES ('01', 'FT1', 20240106, 3, 'XXK3', 'S')");
		exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA) VALUES ('K3', 'IT')");
		exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP) VALUES ('K3', 'Privato senza estensione')");
		// Column names must match the ones the provider fills; the assertions read STATO, CLIENTE
		// and PROGID.
		Metadata m = new Metadata();
		m.add(new ColumnMetadata("Data fattura", "TFDTF", DataType.DATE, false, true, null, true, false, 110));
		m.add(new ColumnMetadata("Numeratore", "TFTPN", DataType.STRING, false, true, null, true, false, 80));
		m.add(new ColumnMetadata("Numero fattura", "TFNRF", DataType.DECIMAL, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("Cliente", "CLIENTE", DataType.STRING, false, true, null, true, false, 100));
		m.add(new ColumnMetadata("Descrizione cliente", "DSCOCP", DataType.STRING, false, true, null, false, false, 250));
		m.add(new ColumnMetadata("Stato transazione", "STATO", DataType.STRING, false, true, null, false, true, 100));
		m.add(new ColumnMetadata("Privato", "PRIVATO", DataType.BOOL, false, true, null, false, false, 50));
		m.add(new ColumnMetadata("Registro IVA", "TDREG", DataType.STRING, false, true, null, true, false, 90));
		m.add(new ColumnMetadata("Totale fattura", "IMPOFAT", DataType.DECIMAL, false, true, BigDecimal.ZERO, false, false, 100));
		m.add(new ColumnMetadata("Id transazione", "PROGID", DataType.DECIMAL, false, true, null, false, false, 100));
		m.add(new ColumnMetadata("Codice ditta", "TFAZI", DataType.STRING, false, true, null, true, true, 100));
		Shell shell = new Shell(Display.getDefault());
		SendReceiveContentProviderCantieri provider = list(shell, m);
		// A TreeMap keyed by state prints its keys sorted, [B, T], whatever order the rows come
		// in; two rows with one state would collapse into one key, which is why the row count is
		// checked separately.
		Map<String, SimpleRecord> byState = new TreeMap<>();
		for (Object o : provider.getElements(null))
			byState.put((String) ((SimpleRecord) o).get("STATO"), (SimpleRecord) o);
		assertEquals("[B, T]", byState.keySet().toString());
		assertEquals("K1", byState.get("T").getString("CLIENTE").trim());
		// BigDecimal equality also compares scale, so the id must come back as 31 with no
		// decimals.
		assertEquals(new BigDecimal(31), byState.get("T").get("PROGID"));
		assertEquals("K2", byState.get("B").getString("CLIENTE").trim());
		assertEquals(2, provider.getElements(null).length);
		shell.dispose();
	}

	/** Only the firm's own settings row filters the list: another company's B2B start date does not let an earlier invoice in. */
	@Test
	public void otherCompaniesSettingsDoNotFilterTheList() throws Exception {
		Firm f = new Firm();
		f.TipoAzienda = Firm.FirmType.SMI;
		YardEnvironment.setFirm("02", "Altra Srl", f);
		// The blank-company row gets B2B start 20250101 and an S9 row gets 0. Invoice 7 (20240105)
		// falls before 20250101 and invoice 8 (20250105) after, so only 8 is expected; with S9's 0
		// applied, both would appear.
		exec("UPDATE {FTPSET55F} SET DATAINB2B = 20250101 WHERE CDDITTA = ' '");
		exec("INSERT INTO {FTPSET55F} (CDDITTA, DATAINB2B) VALUES ('S9', 0)");
		try {
			exec("INSERT INTO {LFTPD00F} (TDAZI, TDCDO, TDREG) VALUES ('02', 'FT2', 'V2')");
			exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01GI', 'V2', 'V2      Vendite cantieri')");
			exec("INSERT INTO {CGPCO00F} (CONTCP, DSCOCP) VALUES ('K7', 'Cliente sette')");
			exec("INSERT INTO {CGANA00F} (CONTCA, CISOCA) VALUES ('K7', 'IT')");
			exec("INSERT INTO {FTPAE55F} (CDDITTA, CODCLI, CODIPA, PAOPRIV) VALUES ('02', 'K7', 'UFK777', 'P')");
			exec("INSERT INTO {VBFTE00F} (TFAZI, TFTPD, TFDTF, TFNRF, TFCLS, TFFL1) VALUES ('02', 'FT2', 20240105, 7, 'XXK7', 'S'), ('02', 'FT2', 20250105, 8, 'XXK7', 'S')");
			Metadata m = new Metadata();
			m.add(new ColumnMetadata("Data fattura", "TFDTF", DataType.DATE, false, true, null, true, false, 110));
			m.add(new ColumnMetadata("Numero fattura", "TFNRF", DataType.DECIMAL, false, true, null, true, false, 100));
			m.add(new ColumnMetadata("Cliente", "CLIENTE", DataType.STRING, false, true, null, true, false, 100));
			m.add(new ColumnMetadata("Codice ditta", "TFAZI", DataType.STRING, false, true, null, true, true, 100));
			Shell shell = new Shell(Display.getDefault());
			SendReceiveContentProviderCantieri provider = list(shell, m);
			Object[] rows = provider.getElements(null);
			assertEquals(1, rows.length);
			assertEquals(new BigDecimal(8), ((SimpleRecord) rows[0]).get("TFNRF"));
			shell.dispose();
		} finally {
			// Runs even when an assertion fails, since the other tests expect the settings back at
			// 0 and firm 01 current.
			exec("DELETE FROM {FTPSET55F} WHERE CDDITTA = 'S9'");
			exec("UPDATE {FTPSET55F} SET DATAINB2B = 0 WHERE CDDITTA = ' '");
			YardEnvironment.setFirm("01", "Ditta Srl", f);
		}
	}

	/** An attachment description longer than its column is refused by the database: the save fails to the caller and the edit stays pending. */
	@Test
	public void failedSaveOfAnAttachmentReachesTheCallerAndStaysPending() throws Exception {
		exec("DELETE FROM {FTPAU55F}");
		// The only attachment row after the clear: firm 01, invoice 1 of 20240105, register V1,
		// row 1, the same invoice that setWhere names below.
		exec("INSERT INTO {FTPAU55F} (CDDTFAT, DATAFAT, NUMFAT, GIVAFAT, NFATFAT, PROGRIGA, NOMEALL, DESCALL, EXTALL, DIMALL) VALUES ('01', 20240105, 1, 'V1', ' ', 1, 'ordine', 'Ordine', 'pdf', 5)");
		Metadata m = new Metadata();
		m.add(new ColumnMetadata("Nome", "NOMEALL", DataType.STRING, true, true, null, true, false, 100));
		m.add(new ColumnMetadata("Descrizione", "DESCALL", DataType.STRING, true, true, null, true, false, 200));
		m.add(new ColumnMetadata("Data fattura", "DATAFAT", DataType.DATE, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Numero fattura", "NUMFAT", DataType.DECIMAL, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("G. Iva", "GIVAFAT", DataType.STRING, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Numeratore", "NFATFAT", DataType.STRING, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Progressivo", "PROGRIGA", DataType.DECIMAL, false, true, null, true, true, 100));
		m.add(new ColumnMetadata("Ditta", "CDDTFAT", DataType.STRING, false, true, null, true, true, 100));
		Shell shell = new Shell(Display.getDefault());
		GridTableViewer viewer = new GridTableViewer(new Grid(shell, SWT.MULTI));
		new GridWrapper(viewer, m);
		ManagementAttachmentsContentProviderCantieri p = new ManagementAttachmentsContentProviderCantieri(m);
		p.setWhere("01", new BigDecimal(20240105), BigDecimal.ONE, "V1", "");
		viewer.setContentProvider(p);
		viewer.setInput(new Object());
		SimpleRecord r = (SimpleRecord) p.getElements(null)[0];
		// 24 characters repeated five times give a 120-character description, which the database
		// refuses.
		p.setValue("DESCALL", r, "Ordine del cantiere uno ".repeat(5));
		try {
			// fail() throws an AssertionError, not a RuntimeException, so a save that succeeds is
			// not caught below and the test fails.
			p.persist();
			fail();
		} catch (RuntimeException e) {
			// The refused save must leave the provider dirty, so the edit is kept for another try.
			assertTrue(p.isDirty());
		} finally {
			shell.dispose();
			// Clears the attachments whatever the outcome, so no later test sees this row.
			exec("DELETE FROM {FTPAU55F}");
		}
	}

	/** The yard send list's provider over a grid of the given columns, loaded. */
	private static SendReceiveContentProviderCantieri list(Shell shell, Metadata m) {
		GridTableViewer viewer = new GridTableViewer(new Grid(shell, SWT.MULTI));
		new GridWrapper(viewer, m);
		SendReceiveContentProviderCantieri provider = new SendReceiveContentProviderCantieri(m, new HashSet<>());
		viewer.setContentProvider(provider);
		// Setting the input makes the viewer call the provider's inputChanged and refresh, and the
		// callers rely on the rows being loaded by then.
		viewer.setInput(new Object());
		return provider;
	}
}
