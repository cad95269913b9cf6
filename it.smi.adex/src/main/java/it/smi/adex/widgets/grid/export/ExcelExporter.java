/*
 * Writes grid records into a single sheet of an Apache POI workbook, which a subclass must assign
 * to wb before calling init. init precomputes one cell style per exported column from field
 * metadata. writeFirstRow fills row 0 with headers, and writeRecord fills the row numbered by
 * globalCount. end sizes the columns and saves the workbook to the file. No option panel is
 * offered and no preferences are stored.
 */
package it.smi.adex.widgets.grid.export;

import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.widgets.GridWrapper;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.DateFormatConverter;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.prefs.Preferences;

public class ExcelExporter implements Exporter {
	protected Workbook wb;
	private ColumnExportData[] ceds;
	private Sheet sheet;
	private GridWrapper grid;
	/**
	 * Indexed like ceds; a null entry leaves the cell with the default style.
	 */
	private CellStyle[] cellStyles;
	private int[] columnIndices;
	private String fileName;

	@Override
	public void init(String fileName, ColumnExportData[] ceds,
			int[] columnIndices, Locale locale, GridWrapper grid)
					throws Exception {
		this.fileName = fileName;
		this.ceds = ceds;
		this.grid = grid;
		this.columnIndices = columnIndices;

		CreationHelper helper = wb.getCreationHelper();
		cellStyles = new CellStyle[ceds.length];
		sheet = wb.createSheet();

		CellStyle dateStyle = wb.createCellStyle();
		// The locale's short date pattern is converted to a spreadsheet format string and
		// lowercased. One style object is shared by all date columns.
		String sdf = DateFormatConverter.convert(locale,
				java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT,
						locale));
		dateStyle.setDataFormat(helper.createDataFormat().getFormat(
				sdf.toLowerCase()));

		Metadata md = grid.getProvider().getMetadata();
		int colIndex = 0;
		for (ColumnExportData ced : ceds) {
			ColumnMetadata field = md.getMetadata(ced.column);
			Class<?> fieldType = field.getDataType().getJavaClass();
			if (fieldType == BigDecimal.class) {
				// A decimal column with d places gets the format 0. followed by d zeros, so d = 2
				// gives 0.00. Columns with no decimals keep the default style.
				int d = field.getDecimalLength();
				if (d > 0) {
					String decs = "";
					for (int j = 0; j < field.getDecimalLength(); j++) {
						decs += "0";
					}
					CellStyle decsStyle = wb.createCellStyle();
					DataFormat dataFormat = wb.createDataFormat();
					decsStyle.setDataFormat(dataFormat
							.getFormat("0." + decs));
					cellStyles[colIndex] = decsStyle;
				}
			} else if (fieldType == Date.class) {
				cellStyles[colIndex] = dateStyle;
			}
			colIndex++;
		}
	}

	@Override
	public void writeFirstRow() throws Exception {
		Row row = sheet.createRow(0);
		int colIndex = 0;
		// One wrapping style is shared by every header cell. Grouped columns read as group text, a
		// dash, then the column text.
		CellStyle style = wb.createCellStyle();
		style.setWrapText(true);
		for (ColumnExportData ced : this.ceds) {
			Cell cell = row.createCell(colIndex, Cell.CELL_TYPE_STRING);
			cell.setCellStyle(style);
			if (ced.gridColumnGroup != null) {
				cell.setCellValue(ced.gridColumnGroup.getText()+" - " +ced.text);
			} 
			else {
				cell.setCellValue(ced.text);
			}
			colIndex++;
		}
	}

	@Override
	public void writeRecord(SimpleRecord record, int globalCount) throws Exception {
		// The row number comes straight from the caller's globalCount, while the header sits in
		// row 0.
		Row row = sheet.createRow(globalCount);
		Metadata metadata = grid.getProvider().getMetadata();

		for (int i = 0; i < ceds.length; i++) {

			ColumnExportData ced = ceds[i];
			Cell cell = row.createCell(i);

			/* copio le label (come scritte nella grid) se richiesto (ced.pureData=false), altrimenti il valore raw*/
			if(!ced.pureData) {
				String textToWrite = "";
				// Displayed text is taken from the grid item holding this same record instance and
				// written as a string without the column's style. If no item matches, the cell
				// gets an empty string.
				for (int j = 0; j < grid.getViewer().getGrid().getItems().length; j++) {
					final GridItem gi = grid.getViewer().getGrid().getItems()[j];
					if (( (SimpleRecord) gi.getData()) == record){
						textToWrite = gi.getText(columnIndices[i]);
						break;
					}
				}
				cell.setCellValue(textToWrite);
			}
			else {
				String fullFieldName = ced.column;
				ColumnMetadata field = metadata.getMetadata(fullFieldName);
				Class<?> fieldType = field.getDataClass();
				// The precomputed style is applied even when the value is null, and values of
				// types not listed here leave the cell blank.
				if (cellStyles[i] != null) {
					cell.setCellStyle(cellStyles[i]);
				}
				Object fieldValue = record.get(fullFieldName);
				if (fieldValue != null) {
					if (fieldType == BigDecimal.class) {
						// Decimals are stored as doubles, so the number format, not the value,
						// fixes the digits shown.
						cell.setCellValue(((BigDecimal) fieldValue)
								.doubleValue());
					} else if (fieldType == String.class) {
						cell.setCellValue((String) fieldValue);
					} else if (fieldType == Date.class) {
						cell.setCellValue((Date) fieldValue);
					} else if (fieldType == Boolean.class) {
						cell.setCellValue((boolean) fieldValue);
					}
				}
			}
		}
	}

	@Override
	public void end() throws Exception {
		// Columns are auto-sized only after all rows are written, so the widths reflect every
		// value.
		for (int i = 0; i < ceds.length; i++) {
			sheet.autoSizeColumn(i);
		}
		try (FileOutputStream fileOut = new FileOutputStream(fileName)) {
			wb.write(fileOut);
		}
	}

	@Override
	public org.eclipse.swt.widgets.Composite createOptions(
			org.eclipse.swt.widgets.Composite parent, FormToolkit toolkit) {
		return null;
	}

	@Override
	public void readWriteData(Preferences parentNode, boolean reading) {

	}

}
