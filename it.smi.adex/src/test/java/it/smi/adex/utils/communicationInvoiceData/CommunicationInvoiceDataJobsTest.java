/*
 * Exercises the invoice-data utilities, dialogs and content providers against host files that are
 * seeded fresh before each test. For 2024 and months 1 and 2, the seed holds one extraction head,
 * one customer and two documents per month, each document with one VAT line. Supplies and file
 * names are numbered from month and document. Most tests act on month 1 and check that month 2 or
 * document 2 is left alone. A shared active shell hosts the dialogs, and the helpers exec, rows
 * and c reach the files named in braces.
 */
package it.smi.adex.utils.communicationInvoiceData;

import static it.smi.adex.HostTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import it.smi.adex.UiTestSupport;
import it.smi.adex.contentproviders.communicationinvoicedata.CommunicationInvoiceDataTotalsContentProvider;
import it.smi.adex.contentproviders.communicationinvoicedata.DocumentTypeContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.CompanyFiscalData;
import it.smi.adex.sdiuploader.CheckXmlFileXC;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.communicationinvoicedata.ArchivingCommunicationInvoicesUtils;
import it.smi.adex.views.communicationinvoicedata.CommunicationInvoiceDataTotalsDialog;
import it.smi.adex.views.communicationinvoicedata.CustomerSupplierExtensionAdditionalData;
import it.smi.adex.views.communicationinvoicedata.DocumentTypeView;
import it.smi.adex.views.communicationinvoicedata.RenameFileSendDialog;
import it.smi.adex.views.communicationinvoicedata.SendCheckCodeDialog;
import it.smi.palmax.crypt.symmetric.aes.Aes;

/** Communication of invoice data: review, supply management, mappings, archiving. */
public class CommunicationInvoiceDataJobsTest {

	/**
	 * Y, M1 or M2 and P form the period key that most utilities receive together with VAT type "
	 * ".
	 */
	static final BigDecimal Y = new BigDecimal(2024), M1 = BigDecimal.ONE, M2 = new BigDecimal(2), P = BigDecimal.ONE, Z = BigDecimal.ZERO;
	static File xcDir;
	static Shell shell;

	@BeforeClass
	public static void host() throws Exception {
		signOn();
		shell = new Shell(Display.getDefault()); // the utilities keep a save dialog on the active shell
		shell.open();
		shell.forceActive();
		// Drains pending events so the shell is really active before any dialog looks for it.
		while (Display.getDefault().readAndDispatch())
			;
		// Directory that the exchange-service check reads state files from; the supply-state test
		// writes under it.
		xcDir = UiTestSupport.xcServer(null);
	}

	@Before
	public void seed() throws Exception {
		// The working files and their CGDB backup copies are emptied so that every test starts
		// from the same seed.
		for (String t : new String[] { "CGDTA00F", "CGDTB00F", "CGDTC00F", "CGDTD00F", "CGDBA00F", "CGDBB00F", "CGDBC00F", "CGDBD00F" })
			exec("DELETE FROM {" + t + "}");
		for (BigDecimal m : new BigDecimal[] { M1, M2 }) {
			exec("INSERT INTO {CGDTA00F} (ANNOAA, MESEAA, TPIVAA, PROGAA, STATAA) VALUES (?, ?, ' ', 1, 'I')", Y, m);
			exec("INSERT INTO {CGDTB00F} (ANNOBB, MESEBB, TPIVBB, PROGBB, CONTBB, CLFOBB) VALUES (?, ?, ' ', 1, 'C001', 'C')", Y, m);
			for (int n = 1; n <= 2; n++) {
				// Supply code and file name come from month and number: month 1, document 2 gives
				// F12 and IT01234567890_DF_12.xml.
				exec("INSERT INTO {CGDTC00F} (ANNOCC, MESECC, TPIVCC, PROGCC, TPGICC, AAPRCC, NONPCC, CONTCC, STATCC, MANUCC, CDFRCC, NMFLCC) VALUES (?, ?, ' ', 1, 'V', '24', ?, 'C001', 'I', ' ', ?, ?)",
						Y, m, n, "F" + m + n, "IT01234567890_DF_" + m + n + ".xml");
				exec("INSERT INTO {CGDTD00F} (ANNODD, MESEDD, TPIVDD, PROGDD, TPGIDD, AAPRDD, NONPDD, IMIPDD, IMPODD, ALIQDD, STATDD, MANUDD) VALUES (?, ?, ' ', 1, 'V', '24', ?, 100, 22, 22, 'I', ' ')", Y, m, n);
			}
		}
	}

	@Test
	public void suspendAndRestoreDocumentWithItsVatLines() throws Exception {
		// Passing true suspends document 1 of register V, protocol year 24, month 1.
		assertTrue(ExtractedInvoicesDataUtils.sospendiRipristinaDocumento(true, Y, M1, " ", P, "V", "24", BigDecimal.ONE, Z));
		String suspended = rows("SELECT MANUCC FROM {CGDTC00F} WHERE MESECC = 1 AND NONPCC = 1").get(0)[0].toString();
		assertNotEquals(" ", suspended);
		// The document's VAT line takes the same flag as its head, while document 2 keeps its
		// blank one.
		assertEquals(suspended, rows("SELECT MANUDD FROM {CGDTD00F} WHERE MESEDD = 1 AND NONPDD = 1").get(0)[0].toString());
		assertEquals(" ", rows("SELECT MANUCC FROM {CGDTC00F} WHERE MESECC = 1 AND NONPCC = 2").get(0)[0].toString());
		assertTrue(ExtractedInvoicesDataUtils.sospendiRipristinaDocumento(false, Y, M1, " ", P, "V", "24", BigDecimal.ONE, Z));
		// Restoring clears the flag; the trim accepts either a space or an empty value.
		assertEquals("", rows("SELECT MANUCC FROM {CGDTC00F} WHERE MESECC = 1 AND NONPCC = 1").get(0)[0].toString().trim());
	}

	@Test
	public void suspendingRewritesEachVatLineFromItsOwnFlag() throws Exception {
		exec("UPDATE {CGDTD00F} SET MANUDD = 'S' WHERE MESEDD = 1 AND NONPDD = 1");
		exec("INSERT INTO {CGDTD00F} (ANNODD, MESEDD, TPIVDD, PROGDD, TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, STATDD, MANUDD) VALUES (?, 1, ' ', 1, 'V', '24', 1, 1, 50, 11, 22, 'I', ' ')", Y);
		// The VAT line with IDRGDD 0 held S and the one with IDRGDD 1 was blank; afterwards they
		// read blank and X, so each VAT line's new flag follows its own previous flag, not the
		// head's.
		assertTrue(ExtractedInvoicesDataUtils.sospendiRipristinaDocumento(true, Y, M1, " ", P, "V", "24", BigDecimal.ONE, Z));
		assertEquals("", c("SELECT MANUDD FROM {CGDTD00F} WHERE MESEDD = 1 AND NONPDD = 1 AND IDRGDD = 0"));
		assertEquals("X", c("SELECT MANUDD FROM {CGDTD00F} WHERE MESEDD = 1 AND NONPDD = 1 AND IDRGDD = 1"));
	}

	@Test
	public void restoringADocumentNotSuspendedIsRefused() throws Exception {
		try {
			ExtractedInvoicesDataUtils.sospendiRipristinaDocumento(false, Y, M1, " ", P, "V", "24", BigDecimal.ONE, Z);
			// fail throws an AssertionError, which the catch of Exception does not take, so a
			// restore that returns normally fails the test.
			fail();
		} catch (Exception e) {
			assertEquals("Non è possibile Ripristinare il documento perchè NON è Sospeso", e.getMessage());
		}
	}

	@Test
	public void confirmOneExtractionAndDeleteTheOther() throws Exception {
		exec("UPDATE {CGDTC00F} SET STATCC = ' ' WHERE MESECC = 2");
		// Confirming month 1 turns its head, both documents and both VAT lines to state C.
		assertTrue(InvoicesDataTransmissionDataUtils.confirmExtraction(Y, M1, " ", P));
		assertEquals("C", rows("SELECT STATAA FROM {CGDTA00F} WHERE MESEAA = 1").get(0)[0]);
		assertEquals(2, rows("SELECT * FROM {CGDTC00F} WHERE MESECC = 1 AND STATCC = 'C'").size());
		assertEquals(2, rows("SELECT * FROM {CGDTD00F} WHERE MESEDD = 1 AND STATDD = 'C'").size());
		// Deleting month 2 removes its documents and head but leaves both documents of the
		// confirmed month 1.
		assertTrue(InvoicesDataTransmissionDataUtils.deleteData(Y, M2, " ", P));
		assertEquals(0, rows("SELECT * FROM {CGDTC00F} WHERE MESECC = 2").size());
		assertEquals(0, rows("SELECT * FROM {CGDTA00F} WHERE MESEAA = 2").size());
		assertEquals(2, rows("SELECT * FROM {CGDTC00F} WHERE MESECC = 1").size());
	}

	@Test
	public void supplyStatesComeFromTheExchangeService() throws Exception {
		exec("DELETE FROM {ABFIS00F}");
		// The firm's VAT number matches the IT01234567890 prefix of the seeded file names and
		// names the folder that the check reads.
		exec("INSERT INTO {ABFIS00F} (PIVAFI, CDFIFI) VALUES ('01234567890', '01234567890')");
		CompanyFiscalData.refresh();
		// The exchange credentials are stored encrypted with Aes, and both refresh calls follow
		// the row changes so that the check works with the new values.
		exec("UPDATE {FTPSET55F} SET SETUSERF = ?, SETPWDBF = ?", "xcuser", Aes.encrypt("xcpwd"));
		SettingsUtils.getInstance().refreshSettings();
		File dir = new File(xcDir, "01234567890/datifattura");
		dir.mkdirs();
		// DF_11 is reported as state C with id 1001 and DF_12 as state S with id 1002; no file is
		// written for month 2.
		Files.write(new File(dir, "IT01234567890_DF_11.xml.properties").toPath(), "state=C\nidFile=1001\n".getBytes());
		Files.write(new File(dir, "IT01234567890_DF_12.xml.properties").toPath(), "state=S\nidFile=1002\n".getBytes());
		CheckXmlFileXC.checkXmlFileXC(new Vector<Object>());
		List<Object[]> r = rows("SELECT TPINCC, IDFICC FROM {CGDTC00F} WHERE MESECC = 1 ORDER BY NONPCC");
		assertEquals("C", r.get(0)[0].toString().trim());
		assertEquals("1001", r.get(0)[1].toString().trim());
		assertEquals("S", r.get(1)[0].toString().trim());
		// Document 1 of month 2 has no state file, so its id stays blank.
		assertEquals("", rows("SELECT IDFICC FROM {CGDTC00F} WHERE MESECC = 2 AND NONPCC = 1").get(0)[0].toString().trim());
	}

	@Test
	public void archivingMovesConfirmedPeriodsIntoTheCopies() throws Exception {
		// Only month 1 is confirmed before archiving; month 2 stays as extracted.
		InvoicesDataTransmissionDataUtils.confirmExtraction(Y, M1, " ", P);
		String lib = it.smi.palmax.sqlutility.SqlLibrary.getInstance().getLibrary("CGDTA00F");
		// Copies run before deletions, since deleting first would leave nothing to copy. The
		// period 012024 is month then year, and CGDTA00F maps to CGDBA00F through its last four
		// characters.
		for (String f : new String[] { "CGDTA00F", "CGDTB00F", "CGDTC00F", "CGDTD00F" })
			ArchivingCommunicationInvoicesUtils.insertRecordBackup(lib, f, "012024", lib, "CGDB" + f.substring(4));
		for (String f : new String[] { "CGDTA00F", "CGDTB00F", "CGDTC00F", "CGDTD00F" })
			ArchivingCommunicationInvoicesUtils.deleteRecordFileOriginal(lib, f, "012024");
		// The copies hold month 1's head, both documents and both VAT lines, while the working
		// files keep only month 2.
		assertEquals(1, rows("SELECT * FROM {CGDBA00F}").size());
		assertEquals(2, rows("SELECT * FROM {CGDBC00F} WHERE MESECC = 1").size());
		assertEquals(2, rows("SELECT * FROM {CGDBD00F}").size());
		assertEquals(0, rows("SELECT * FROM {CGDTC00F} WHERE MESECC = 1").size());
		assertEquals(2, rows("SELECT * FROM {CGDTC00F} WHERE MESECC = 2").size());
	}

	@Test
	public void documentTypeMappingIsSaved() throws Exception {
		exec("DELETE FROM {SMTAB00F} WHERE XTIPTB = '01CA'");
		exec("DELETE FROM {CGDTU00F}");
		// Two codes of table 01CA, each with XDATTB holding the code padded to 8, the description
		// padded to 20 and a final F.
		exec("INSERT INTO {SMTAB00F} (XTIPTB, XCODTB, XDATTB) VALUES ('01CA', 'FTV', ?), ('01CA', 'NCV', ?)",
				String.format("%-8s%-20sF", "FTV", "Fattura vendita"), String.format("%-8s%-20sF", "NCV", "Nota credito vendita"));
		DocumentTypeContentProvider p = new DocumentTypeContentProvider();
		Metadata m = p.getMetadata();
		// The provider's metadata gets the view's columns before anything is loaded.
		m.add(new ColumnMetadata("Codice Galileo", DocumentTypeView.COD_GAL, DataType.STRING, false, true, null, true, false, 120));
		m.add(new ColumnMetadata("Descrizione Galileo", DocumentTypeView.DESC_GAL, DataType.STRING, false, true, null, true, false, 210));
		m.add(new ColumnMetadata("Tipo documento", DocumentTypeView.TIP_DOC, DataType.STRING, true, true, "", true, false, 180));
		m.add(new ColumnMetadata("Descrizione tipo documento", DocumentTypeView.DESC_TIP_DOC, DataType.STRING, false, false, null, true, false, 210));
		m.add(new ColumnMetadata("trovato", DocumentTypeView.FOUND, DataType.BOOL, false, true, false, false, true, 10));
		p.inputChanged(null, null, new Object());
		List<SimpleRecord> r = UiTestSupport.records(p);
		assertEquals(2, r.size());
		// The saved rows, sorted by TABGACA, expect FTV with TD01 and NCV with TD04, so the loaded
		// records must come in that order.
		p.setValue(m.getMetadataIndex(DocumentTypeView.TIP_DOC), r.get(0), "TD01");
		p.setValue(m.getMetadataIndex(DocumentTypeView.TIP_DOC), r.get(1), "TD04");
		p.persist();
		List<Object[]> saved = rows("SELECT TABGACA, TABPACA FROM {CGDTU00F} ORDER BY TABGACA");
		assertEquals(2, saved.size());
		assertEquals("TD01", saved.get(0)[1].toString().trim());
		assertEquals("TD04", saved.get(1)[1].toString().trim());
	}

	/** A long VAT number that does not fit its CGDTB00F column fails the save, so the Save action keeps the edit instead of reloading as if saved. */
	@Test
	public void longVatNumberThatCannotBeWrittenFailsTheSave() throws Exception {
		// Removes any extension row for C009 so that none is loaded for it.
		exec("DELETE FROM {FTPAE55F} WHERE CODCLI = 'C009'");
		UiTestSupport.images();
		CustomerSupplierExtensionAdditionalData view = new CustomerSupplierExtensionAdditionalData();
		Shell s = new Shell(shell);
		// The view is built through its private steps in order: widgets in a form on the child
		// shell, then listeners, then the account key C009 of type C, then the data.
		UiTestSupport.call(view, "loadWidgets", UiTestSupport.form(view, s));
		s.open(); // checkData's message box opens on the active shell
		s.forceActive();
		while (Display.getDefault().readAndDispatch())
			;
		UiTestSupport.call(view, "addListener");
		UiTestSupport.set(view, CustomerSupplierExtensionAdditionalData.class, "codcli", "C009");
		UiTestSupport.set(view, CustomerSupplierExtensionAdditionalData.class, "tipoConto", "C");
		UiTestSupport.call(view, "loadData");
		((Text) UiTestSupport.field(view, "pivatop20Text")).setText("ES" + "1234567890".repeat(3));
		// The number set just above, ES followed by thirty digits, is 32 characters long, and
		// salva must return false for it.
		assertEquals(false, UiTestSupport.call(view, "salva"));
		s.dispose();
	}

	/**
	 * Returns the first column of the first row, trimmed; a query that returns no rows throws and
	 * so fails the test.
	 */
	static String c(String sql) throws Exception {
		return rows(sql).get(0)[0].toString().trim();
	}

	@Test
	public void rejectedSupplyIsThenCancelled() throws Exception {
		// Marking F11 rejected sets its document's type to S and leaves F12 blank.
		assertTrue(ExtractedInvoicesDataUtils.fornituraScartata(Y, "F11"));
		assertEquals("S", c("SELECT TPINCC FROM {CGDTC00F} WHERE CDFRCC = 'F11'"));
		assertEquals("", c("SELECT TPINCC FROM {CGDTC00F} WHERE CDFRCC = 'F12'"));
		assertTrue(ExtractedInvoicesDataUtils.annullaInvio("F11"));
		assertEquals(0, rows("SELECT * FROM {CGDTC00F} WHERE CDFRCC = 'F11'").size());
		assertEquals("||", c("SELECT TRIM(STATCC) || '|' || TRIM(NMFLCC) || '|' || TRIM(TPINCC) FROM {CGDTC00F} WHERE MESECC = 1 AND NONPCC = 1"));
		assertEquals("", c("SELECT STATDD FROM {CGDTD00F} WHERE MESEDD = 1 AND NONPDD = 1"));
		assertEquals("", c("SELECT STATAA FROM {CGDTA00F} WHERE MESEAA = 1"));
		assertEquals("I|IT01234567890_DF_12.xml", c("SELECT STATCC || '|' || TRIM(NMFLCC) FROM {CGDTC00F} WHERE CDFRCC = 'F12'"));
		assertEquals("I", c("SELECT STATDD FROM {CGDTD00F} WHERE MESEDD = 1 AND NONPDD = 2"));
	}

	@Test
	public void acceptanceCodeIsAssignedToTheSupply() throws Exception {
		SendCheckCodeDialog d = new SendCheckCodeDialog(shell, "", "F21");
		d.setBlockOnOpen(false);
		d.create();
		((FormattedText) UiTestSupport.field(d, "typeinvio")).setValue("SDI777");
		List<String> messages = new ArrayList<>();
		// Message boxes opened on the shell are closed and their texts are collected; exactly one
		// is expected.
		UiTestSupport.closeDialogs(shell, messages);
		UiTestSupport.call(d, "okPressed");
		assertEquals(1, messages.size());
		// F21 gets the code SDI777 and type M; F22 keeps an empty id and type.
		assertEquals("SDI777|M", c("SELECT TRIM(IDFICC) || '|' || TPINCC FROM {CGDTC00F} WHERE CDFRCC = 'F21'"));
		assertEquals("|", c("SELECT TRIM(IDFICC) || '|' || TRIM(TPINCC) FROM {CGDTC00F} WHERE CDFRCC = 'F22'"));
	}

	@Test
	public void sentFileIsRenamed() throws Exception {
		RenameFileSendDialog d = new RenameFileSendDialog(shell, "IT01234567890_DF_22.xml", "F22");
		d.setBlockOnOpen(false);
		d.create();
		((FormattedText) UiTestSupport.field(d, "rfilename")).setValue("IT01234567890_DF_99.xml");
		UiTestSupport.call(d, "okPressed");
		// Only F22's file name changes; F21 keeps its own.
		assertEquals("IT01234567890_DF_99.xml", c("SELECT NMFLCC FROM {CGDTC00F} WHERE CDFRCC = 'F22'"));
		assertEquals("IT01234567890_DF_21.xml", c("SELECT NMFLCC FROM {CGDTC00F} WHERE CDFRCC = 'F21'"));
	}

	@Test
	public void globalAnnulmentCopiesTheSupplyAndItsDeletionRestoresIt() throws Exception {
		exec("UPDATE {CGDTC00F} SET IDFICC = 'SDI1' WHERE MESECC = 1");
		// Copies month 1's supply under month 13 and VAT type G, with each document taking SDI1 as
		// its IDFOCC.
		InvoicesDataExtractor.copyForGlobalAnnulment("2024", "13", "G", P, "SDI1");
		assertEquals(1, rows("SELECT * FROM {CGDTA00F} WHERE MESEAA = 13 AND TPIVAA = 'G'").size());
		List<Object[]> g = rows("SELECT IDFOCC, STATCC, ANNUCC FROM {CGDTC00F} WHERE MESECC = 13 AND TPIVCC = 'G'");
		assertEquals(2, g.size());
		assertEquals("SDI1", g.get(0)[0].toString().trim());
		assertEquals(2, rows("SELECT * FROM {CGDTD00F} WHERE MESEDD = 13 AND TPIVDD = 'G'").size());
		// The originals of month 1 are flagged ANNUCC 1, and month 2 stays at 0.
		assertEquals(2, rows("SELECT * FROM {CGDTC00F} WHERE MESECC = 1 AND ANNUCC = 1").size());
		assertEquals(2, rows("SELECT * FROM {CGDTC00F} WHERE MESECC = 2 AND ANNUCC = 0").size());
		// Deleting the copy removes it and resets the flag, leaving all four seeded documents at
		// 0.
		assertTrue(InvoicesDataTransmissionDataUtils.deleteData(Y, new BigDecimal(13), "G", P));
		assertEquals(0, rows("SELECT * FROM {CGDTC00F} WHERE MESECC = 13").size());
		assertEquals(0, rows("SELECT * FROM {CGDTA00F} WHERE MESEAA = 13").size());
		assertEquals(4, rows("SELECT * FROM {CGDTC00F} WHERE ANNUCC = 0").size());
	}

	/** The first month's totals dialog, created after the VAT line of document 2 is given rate 10. */
	private CommunicationInvoiceDataTotalsDialog totalsOfTwoRates() throws Exception {
		// Document 2's VAT line becomes rate 10 with VAT 10, so month 1 splits into two rates of
		// base 100 each.
		exec("UPDATE {CGDTD00F} SET ALIQDD = 10, IMPODD = 10 WHERE MESEDD = 1 AND NONPDD = 2");
		UiTestSupport.images();
		UiTestSupport.headerColours();
		it.smi.adex.Colors.init(Display.getDefault());
		CommunicationInvoiceDataTotalsDialog d = new CommunicationInvoiceDataTotalsDialog(shell, Y, M1, P, " ");
		d.setBlockOnOpen(false);
		d.create();
		return d;
	}

	@Test
	public void totalsGroupTheVatLinesOfTheExtraction() throws Exception {
		CommunicationInvoiceDataTotalsDialog d = totalsOfTwoRates();
		List<String> r = new ArrayList<>();
		// Each row is rendered as base/VAT.
		for (SimpleRecord s : UiTestSupport.records((CommunicationInvoiceDataTotalsContentProvider) UiTestSupport.field(d, "provider")))
			r.add(s.get(CommunicationInvoiceDataTotalsDialog.CGDTD00F_IMIPDD) + "/" + s.get(CommunicationInvoiceDataTotalsDialog.CGDTD00F_IMPODD));
		d.close();
		assertEquals("[100.00/10.00, 100.00/22.00, 200.00/32.00, 200.00/32.00]", r.toString()); // two rates, the register subtotal, the general total
	}

	@Test
	public void totalsStayWhenTheListIsReloaded() throws Exception {
		CommunicationInvoiceDataTotalsDialog d = totalsOfTwoRates();
		CommunicationInvoiceDataTotalsContentProvider p = (CommunicationInvoiceDataTotalsContentProvider) UiTestSupport.field(d, "provider");
		p.inputChanged(null, null, 1L); // as a sort or filter of the list reloads it
		int n = UiTestSupport.records(p).size();
		d.close();
		assertEquals(4, n); // the two rates of register V, its subtotal and the general total
	}

	@Test
	public void exportWritesOneSheetRowPerVatLine() throws Exception {
		File f = File.createTempFile("export", ".xls");
		f.deleteOnExit();
		System.setProperty("java.awt.headless", "true"); // the saved file is not opened in a desktop application
		// The export's private static target path is pointed at the temp file; month 2 is then
		// prepared and the private dbToXlsx writer is invoked.
		UiTestSupport.set(null, InvoicesDataTransmissionDataUtils.class, "path", f.getPath());
		InvoicesDataTransmissionDataUtils.preparazioneSql(Y, M2, " ", P);
		Method m = InvoicesDataTransmissionDataUtils.class.getDeclaredMethod("dbToXlsx");
		m.setAccessible(true);
		m.invoke(null);
		try (HSSFWorkbook wb = new HSSFWorkbook(new java.io.FileInputStream(f))) {
			HSSFSheet s = wb.getSheetAt(0);
			// getLastRowNum is zero-based: index 4 is the fifth row, and the two month-2 documents
			// sit at rows 3 and 4 with their file name in column 21.
			assertEquals(4, s.getLastRowNum());
			assertEquals("IT01234567890_DF_21.xml", s.getRow(3).getCell(21).toString().trim());
			assertEquals("IT01234567890_DF_22.xml", s.getRow(4).getCell(21).toString().trim());
		}
	}
}
