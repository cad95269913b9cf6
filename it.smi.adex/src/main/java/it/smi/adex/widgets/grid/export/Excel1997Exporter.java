/*
 * Supplies a binary HSSF workbook to ExcelExporter, assigned before the inherited init runs
 * because that init builds the sheet and styles on it.
 */
package it.smi.adex.widgets.grid.export;

import it.smi.adex.widgets.GridWrapper;

import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class Excel1997Exporter extends ExcelExporter {
	@Override
	public void init(String fileName, ColumnExportData[] ceds,
			int[] columnIndices, Locale locale, GridWrapper grid)
					throws Exception {
		wb = new HSSFWorkbook();
		super.init(fileName, ceds, columnIndices, locale, grid);
	}
}
