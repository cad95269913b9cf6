/*
 * Exports the rows of a grid through an Exporter as an Eclipse runnable that reports progress. run
 * first collects the selected records when only the selection is wanted, then doExport calls init
 * and writeFirstRow on the exporter. doExport then feeds records one at a time to writeRecord,
 * taken either from the grid's provider by index or from the collected selection, and calls end
 * when the loop finishes. The loop stops on cancellation, on a null record or on a fake record
 * from the provider. After the export the viewer is refreshed if the provider was not at EOF
 * beforehand, and any failure is rethrown wrapped in InvocationTargetException.
 */
package it.smi.adex.widgets.grid.export;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.widgets.GridWrapper;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.graphics.Point;

public class GridExportRunnable implements IRunnableWithProgress {

	private static final Logger log = Logger.getLogger(GridExportRunnable.class);

	private final String xlsFile;
	private final GridWrapper grid;
	private final Exporter.ColumnExportData[] colDatas;
	private final String format;
	private final boolean selectionOnly;
	private final int[] columnIndices;
	private final Locale locale;
	private final Exporter exporter;
	/**
	 * Next output row number. It starts at 1 after the header row and grows by one per written
	 * record. In selection mode it also indexes the next selected record as globalRowCount - 1.
	 */
	public int globalRowCount;

	public GridExportRunnable(GridWrapper grid, String format, String fileName,
			Exporter.ColumnExportData[] colDatas, Exporter exporter,
			boolean selectionOnly, Locale locale) {
		super();
		this.grid = grid;
		this.xlsFile = fileName;
		this.colDatas = colDatas;
		this.format = format;
		this.selectionOnly = selectionOnly;
		// Field names are resolved to grid column indices once, here, and handed to the exporter
		// in init.
		this.columnIndices = new int[colDatas.length];
		for (int i = 0; i < colDatas.length; i++) {
			columnIndices[i] = grid
					.getColumnIndexByFieldName(colDatas[i].column);
		}
		this.locale = locale;
		this.exporter = exporter;
	}

	/**
	 * Runs apart from the export: prints every available locale's display name, sorted without
	 * regard to case, with its SHORT date pattern and today's date in that pattern.
	 */
	public static void main(String[] args) {
		TreeMap<String, Locale> map = new TreeMap<String, Locale>(
				String.CASE_INSENSITIVE_ORDER);
		for (Locale l : Locale.getAvailableLocales()) {
			map.put(l.getDisplayName(), l);
		}
		Date d = new Date();
		for (Map.Entry<String, Locale> e : map.entrySet()) {
			SimpleDateFormat sdf = ((SimpleDateFormat) DateFormat
					.getDateInstance(SimpleDateFormat.SHORT, e.getValue()));
			System.out.println(e.getKey() + ": " + sdf.toPattern() + " - "
					+ sdf.format(d).trim());
		}
	}

	private IProgressMonitor monitor;
	private SimpleRecord[] selection = new SimpleRecord[0];

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		this.monitor = monitor;
		// Read before the export runs; after it, the viewer is refreshed only when this was false.
		boolean isEof = grid.getProvider().isEof();
		if (selectionOnly) {
			// The TreeSet keeps one entry per row, in ascending order, so several selected cells
			// in a row give one record. For example, cells (0,5), (2,5) and (1,3) yield rows 3 and
			// 5.
			TreeSet<Integer> set = new TreeSet<Integer>();
			for (Point pt : grid.getViewer().getGrid().getCellSelection()) {
				set.add(pt.y);
			}
			selection = new SimpleRecord[set.size()];
			int i = 0;
			for (Integer row : set) {
				selection[i++] = (SimpleRecord) grid.getViewer().getGrid()
						.getItem(row).getData();
			}
		}
		// doExport catches every exception and returns it, so the refresh below still runs before
		// the failure is rethrown.
		Exception exportFailure = doExport(exporter);

		if (!isEof) {
			grid.getViewer().refresh();
		}
		if (exportFailure != null) {
			throw new InvocationTargetException(exportFailure);
		}
	}

	/** Returns the exception that stopped the export, or null when it ran to the end. */
	private Exception doExport(Exporter exporter) {
		try {
			exporter.init(xlsFile, colDatas, columnIndices, locale, grid);

			exporter.writeFirstRow();
			globalRowCount = 1; // a valore 1 perchè lascio la prima riga per
								// l'intestazione del file
			SimpleRecord record = null;
			int rowIndex = 0;
			if (!selectionOnly) {
				record = grid.getProvider().getRecord(rowIndex);
			} else if (globalRowCount <= selection.length) {
				// The first selected record is selection[0]. An empty selection leaves record
				// null, so the loop is skipped but end is still called.
				record = selection[globalRowCount - 1];
			}
			while (!monitor.isCanceled() && record != null
					&& !grid.getProvider().isFakeRecord(record)) {
				export(exporter, record);
				if (!selectionOnly) {
					rowIndex++;
					record = grid.getProvider().getRecord(rowIndex);
				} else if (globalRowCount <= selection.length) {
					// export has already advanced the counter. After selection[0] is written at
					// row 1 the counter is 2, which picks selection[1]; once it passes the array
					// length, record becomes null.
					record = selection[globalRowCount - 1];
				} else {
					record = null;
				}
				updateMonitor();
			}
			// Reached only without an exception; on failure end is skipped and the exception is
			// returned to run.
			exporter.end();
		} catch (Exception e) {
			log.error(e);
			return e;
		}
		return null;
	}

	private int totalCount = -1;

	private void updateMonitor() {
		// The task is restarted whenever the provider's record count changes. In full-grid mode,
		// worked is then given the rows already written.
		if (totalCount != grid.getProvider().getRecordCount()) {
			totalCount = grid.getProvider().getRecordCount();
			if (!selectionOnly) {
				monitor.beginTask("Esportazione righe...", IProgressMonitor.UNKNOWN);
				monitor.worked(globalRowCount);
			} else {
				monitor.beginTask("Esportazione righe...",
						IProgressMonitor.UNKNOWN);
			}
		}
		// Shows the current row over the record count plus one. For example, after four records
		// with a count of 100 the text is "5 / 101".
		monitor.subTask(String.valueOf(globalRowCount) + " / "
				+ (totalCount + 1));
	}

	private void export(Exporter exporter, SimpleRecord record)
			throws Exception {
		// Post-increment: the record is written at the current row, then the counter advances. The
		// loop below then dispatches queued SWT events until none remain; Display.readAndDispatch
		// only works on the display's thread.
		exporter.writeRecord(record, globalRowCount++);
		// Process pending UI events
		while (grid.getViewer().getGrid().getDisplay().readAndDispatch())
			;
	}

}
