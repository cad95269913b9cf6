/*
 * Holds fixed strings for exporting the reclassification mapping to an xlsx workbook: file naming
 * parts, sheet, font, cell formats, seven column headers and the matching seven column names.
 */
package it.smi.adex.utils.enterprisecrisis;

import it.smi.adex.Messages;

public class EnterpriseCrisisConstantToXls {

	public static final String TITLE = Messages.mappaturariclassificato;
	public static final String UNDERSCORE = "_";
	public static final String FILE_EXTENSION = ".xlsx";
	public static final String SHEET = "Foglio1";
	public static final String FONT_TYPE = "Arial";
	public static final String CELL_STRING_FORMAT = "text";
	/**
	 * In Excel's "#" pattern, insignificant zeros are not shown, so a cell holding 0 appears
	 * blank.
	 */
	public static final String CELL_NUMERIC_FORMAT = "#####";
	public static final String COLUMN_1 = "Tipo Schema";
	public static final String COLUMN_2 = "Codice voce";
	public static final String COLUMN_3 = "Descrizione\nvoce";
	public static final String COLUMN_4 = "Tipo riga";
	public static final String COLUMN_5 = "Non mappare";
	public static final String COLUMN_6 = "Voce di collegamento\ncon Galileo";
	public static final String COLUMN_7 = "Cashflow";
	public static final String TPSCHEMA = "TPSCHEMA";
	public static final String CODVOCE = "CODVOCE";
	public static final String DESCVOCE = "DESCVOCE";
	public static final String TPRIGA = "TPRIGA";
	public static final String FLAGMAPP = "FLAGMAPP";
	public static final String VOCECOLL = "VOCECOLL";
	public static final String CASHFLOW = "CASHFLOW";	
	/**
	 * Splitting on a bare comma leaves the spaces around each name, for example "TPSCHEMA " and "
	 * VOCECOLL ". Callers comparing these with the column constants above must trim them first.
	 */
	public static final String [] COLUMNS_NAME = "TPSCHEMA , CODVOCE , DESCVOCE , TPRIGA ,FLAGMAPP ,  VOCECOLL ,  CASHFLOW".split(",");

}
