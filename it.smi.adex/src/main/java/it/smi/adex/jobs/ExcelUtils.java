package it.smi.adex.jobs;

import it.smi.adex.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {

	private static final Logger LOG = Logger.getLogger(ExcelUtils.class);

	/*
	 * Expected file extensions
	 */
	final private static List<String> EXTENSIONS = Arrays.asList("xls","xlsx");


	/**
	 * Import data from xls or xlsx file and return a list of rows containing
	 * all the cell values of the file specified by filePath 
	 * @param filePath the path of the file
	 * @param ignoreFirstRow if true, the first row is ignored because it usually contains a header
	 * @return the imported rows of the active sheet
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public static ExcelImporter importFile(String filePath, boolean ignoreFirstRow) throws FileNotFoundException, IOException {

		// Only a lowercase xls or xlsx extension passes, since the check is case-sensitive; "XLSX"
		// is rejected.
		if(!isPathValid(filePath)){
			final String msg = "Percorso file mancante o non valido: "+filePath;
			LOG.error(msg);
			throw new IllegalArgumentException(msg);
		}

		try(FileInputStream file = new FileInputStream(new File(filePath))){

			Workbook workbook = getWorkbook(file, FilenameUtils.getExtension(filePath));

			//gets first sheet or another one if specified by default active sheet
			Sheet sheet = workbook.getSheetAt(workbook.getActiveSheetIndex());

			Iterator<Row> rowIterator = sheet.iterator();
			final ExcelImporter importer = new ExcelImporter();
			while (rowIterator.hasNext()) {
				Row currentRow = rowIterator.next();

				// The flag is reused to drop just the first row the iterator returns. That is the
				// first physically present row, not necessarily row 0.
				if(ignoreFirstRow) {
					ignoreFirstRow = false;
					continue;
				}

				// The iterator skips cells that were never defined, so column positions shift when
				// cells are missing. Blank and error cells become null.
				Iterator<Cell> cellIterator = currentRow.iterator();

				List<Object> r = new ArrayList<>();

				while (cellIterator.hasNext()) {
					Cell currentCell = cellIterator.next();
					r.add(getCellValue(currentCell).orElse(null));
				}
				importer.addRow(r);
			}

			return importer;
		}
	}


	private static boolean isPathValid(final String path) {

		if(StringUtils.isEmpty(path)) {
			return false;
		}

		return EXTENSIONS.contains(FilenameUtils.getExtension(path));
	}

	private static Workbook getWorkbook(final FileInputStream file, final String fileExtension) throws IOException {
		// "xls" in any case opens as HSSF; every other extension opens as XSSF.
		return EXTENSIONS.get(0).equalsIgnoreCase(fileExtension) ? 
				new HSSFWorkbook(file) :
					new XSSFWorkbook(file);
	}

	
	private static Optional<Object> getCellValue(final Cell cell){
		Optional<Object> val = Optional.empty();
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_STRING: //field that represents string cell type
			val = Optional.of(cell.getStringCellValue());

			break;
		case Cell.CELL_TYPE_NUMERIC: //field that represents number cell type
			// Is it a date cell or a number cell?
			if(DateUtil.isCellDateFormatted(cell)) {
				// Since there is no date cell type we need 
				// to extract the result from a numeric cell
				val = Optional.of(cell.getDateCellValue());
				break;
			}
			// valueOf uses the double's shortest decimal string, so 0.1 stays 0.1 rather than its
			// binary expansion.
			val = Optional.of(BigDecimal.valueOf(cell.getNumericCellValue()));
			break;
		case Cell.CELL_TYPE_BOOLEAN: //field that represents boolean cell type
			val = Optional.of(cell.getBooleanCellValue());
			break;
		case Cell.CELL_TYPE_FORMULA: //field that represents formula cell type
			// Formula cells give the formula text, not its computed result.
			val = Optional.of(cell.getCellFormula());
			break;
		case Cell.CELL_TYPE_BLANK:
		case Cell.CELL_TYPE_ERROR:
			break;
		default:
			final String msg = "Tipo cella sconosciuto: "+ cell.getCellType();
			LOG.error(msg);
			throw new IllegalArgumentException(msg);
		}
		return val;
	}

}
