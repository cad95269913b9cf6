/*
 * Checks that the CSV and XLSX exporters write a grid's rows. The class signs on once and inserts
 * two attachment rows for one invoice key. Each test opens a fresh attachments grid on its own
 * shell and reloads those rows. Then export() saves the exporter's options and runs a
 * GridExportRunnable into a temp file, which the test reads back. The only test that adds a third
 * row deletes it again, so the others still see exactly two.
 */
package it.smi.adex.widgets.grid.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

import it.smi.adex.HostTestSupport;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.ManagementAttachmentsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.views.ManagementAttachmentsDialog;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.grid.export.Exporter.ColumnExportData;

/** Export of a grid's rows (the attachments of an invoice) through the registered CSV and XLSX exporters. */
public class GridExportTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own shell. Disposing
	 * it in close() also disposes the grid and the option controls built on it.
	 */
	private final Shell shell = new Shell(Display.getDefault());
	/**
	 * Set by openGrid and read by export. Java evaluates call arguments left to right, so
	 * openGrid() runs before export's body.
	 */
	private GridWrapper grid;

	@BeforeClass
	public static void signOn() throws Exception {
		HostTestSupport.signOn();
		// Inserts rows with PROGRIGA 1 and 2 under the key that openGrid filters on. Nothing
		// deletes them, and every test expects exactly these two.
		for (int i = 1; i <= 2; i++)
			HostTestSupport.exec("INSERT INTO {FTPAU55F} (CDDTFAT, DATAFAT, NUMFAT, GIVAFAT, FORNFAT, PROGRIGA, NOMEALL, DESCALL, EXTALL, DIMALL) VALUES ('EXP', 20240105, 7, 'V1', ' ', ?, ?, ?, 'PDF', 100)",
					i, "allegato" + i, "Descrizione " + i);
	}

	@After
	public void close() {
		shell.dispose();
	}

	/** The attachments grid of an invoice, with the provider and metadata of ManagementAttachmentsDialog (its columns and the dialog itself need the workbench). */
	private ColumnExportData[] openGrid() throws Exception {
		GridTableViewer viewer = new GridTableViewer(shell);
		Metadata m = new Metadata();
		grid = new GridWrapper(viewer, m);
		m.add(new ColumnMetadata("Nome", ManagementAttachmentsDialog.NOMEALL, DataType.STRING, true, true, null, true, false, 160));
		m.add(new ColumnMetadata("Descrizione", ManagementAttachmentsDialog.DESCALL, DataType.STRING, true, true, null, true, false, 200));
		ManagementAttachmentsContentProvider provider = new ManagementAttachmentsContentProvider(m);
		// Filters on the key used in signOn, so the grid shows those rows.
		provider.setWhere("EXP", new BigDecimal(20240105), new BigDecimal(7), "V1", "");
		viewer.setContentProvider(provider);
		grid.reload();
		// One entry per metadata column, in the same order and with the same titles, so the titles
		// become the CSV header and row 0 of the sheet.
		return new ColumnExportData[] { new ColumnExportData(ManagementAttachmentsDialog.NOMEALL, "Nome", true, true, false, null),
				new ColumnExportData(ManagementAttachmentsDialog.DESCALL, "Descrizione", true, true, false, null) };
	}

	private File export(Exporter exporter, ColumnExportData[] columns, String ext) throws Exception {
		File file = File.createTempFile("export", "." + ext);
		// node returns the proxy itself, so nested nodes resolve to it. Every other method returns
		// null, and a method returning a primitive would throw NullPointerException on unboxing.
		Preferences prefs = (Preferences) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Preferences.class },
				(p, m, a) -> m.getName().equals("node") ? p : null); // the dialog's preference node, here only written
		exporter.readWriteData(prefs, false);
		new GridExportRunnable(grid, ext, file.getPath(), columns, exporter, false, Locale.ITALY).run(new NullProgressMonitor());
		return file;
	}

	/** A CSV exporter with the user's choices in the export dialog: separator ";", UTF-8. */
	private CsvExporter semicolonCsvExporter() {
		CsvExporter exporter = new CsvExporter();
		// Only the button whose text is Messages.carattere stays selected, and every text field
		// gets ";". If UTF-8 were not listed, indexOf gives -1 and SWT ignores the select.
		for (Control c : exporter.createOptions(shell, new FormToolkit(shell.getDisplay())).getChildren()) {
			if (c instanceof Button)
				((Button) c).setSelection(Messages.carattere.equals(((Button) c).getText()));
			else if (c instanceof Text)
				((Text) c).setText(";");
			else if (c instanceof Combo)
				((Combo) c).select(((Combo) c).indexOf("UTF-8"));
		}
		return exporter;
	}

	@Test
	public void csvExporterWritesTheHeaderAndEveryRowOfTheGrid() throws Exception {
		File csv = export(semicolonCsvExporter(), openGrid(), "csv");
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		assertEquals("Nome;Descrizione", lines.get(0));
		assertEquals("allegato1;Descrizione 1", lines.get(1));
		assertEquals("allegato2;Descrizione 2", lines.get(2));
		// Exactly a header plus two rows, so a leftover third row fails this.
		assertEquals(3, lines.size());
	}

	@Test
	public void xlsxExporterWritesOneSheetRowPerGridRow() throws Exception {
		File xlsx = export(new Excel2007Exporter(), openGrid(), "xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals("Descrizione", sheet.getRow(0).getCell(1).getStringCellValue());
			// Trimmed, so padding blanks around the value are ignored.
			assertEquals("allegato1", sheet.getRow(1).getCell(0).getStringCellValue().trim());
			assertEquals("Descrizione 2", sheet.getRow(2).getCell(1).getStringCellValue().trim());
			// getLastRowNum is zero-based: 2 means the header plus two data rows.
			assertEquals(2, sheet.getLastRowNum());
		}
	}

	/** A value holding the separator is written as one quoted field, not split in two. */
	@Test
	public void csvValueHoldingTheSeparatorStaysOneField() throws Exception {
		HostTestSupport.exec("INSERT INTO {FTPAU55F} (CDDTFAT, DATAFAT, NUMFAT, GIVAFAT, FORNFAT, PROGRIGA, NOMEALL, DESCALL, EXTALL, DIMALL) VALUES ('EXP', 20240105, 7, 'V1', ' ', 3, 'allegato3', 'a;b', 'PDF', 100)");
		try {
			List<String> lines = Files.readAllLines(export(semicolonCsvExporter(), openGrid(), "csv").toPath(), StandardCharsets.UTF_8);
			// contains ignores the row's position, and the whole list is printed on failure.
			assertTrue(lines.toString(), lines.contains("allegato3;\"a;b\""));
		} finally {
			// Deleted in finally, so the other tests find exactly two rows whatever the run order.
			HostTestSupport.exec("DELETE FROM {FTPAU55F} WHERE NUMFAT = 7 AND PROGRIGA = 3");
		}
	}
}
