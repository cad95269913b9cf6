/*
 * Constants for building a spreadsheet of periodic VAT settlement rows: the file and sheet names,
 * the font and cell formats, the column headers, and the key names of the row fields in column
 * order. The two key arrays differ only in NPRO, which is present in the _GREATER_EQ_THAN_1504
 * list (19 names) and absent from the _LESS_THAN_1504 list (18 names).
 */
package it.smi.adex.utils.itVatDeclaration;

public class ITVatDeclarationConstantToXls {

//	xlsx
	public static final String TITLE = "Liquidazione periodica IVA";
	public static final String ZIP_FILE_EXTENSION = ".zip";
	public static final String UNDERSCORE = "_";
	public static final String FILE_EXTENSION = ".xlsx";
	public static final String SHEET = "Foglio1";
	public static final String FONT_TYPE = "Arial";
	public static final String CELL_STRING_FORMAT = "text";
	/**
	 * Excel number pattern with thousands grouping and two decimals, so 1234.5 shows as 1,234.50.
	 */
	public static final String CELL_NUMERIC_FORMAT = "#,##0.00";
	public static final String COLUMN_1 = "Attività aziendale";
	/**
	 * The embedded \n puts the header on two lines when the cell wraps text.
	 */
	public static final String COLUMN_2 = "Descrizione\nattività aziendale";
	public static final String COLUMN_3 = "Registro IVA";
	public static final String COLUMN_4 = "Descrizione\nregistro IVA";
	public static final String COLUMN_5 = "Codice IVA";
	public static final String COLUMN_6 = "Descrizione\ncodice IVA";
	public static final String COLUMN_7 = "Aliquota IVA";
	public static final String COLUMN_8 = "Anno operazione";
	public static final String COLUMN_9 = "Numero operazione";
	public static final String COLUMN_10 = "Numero\nprotocollo IVA";
	public static final String COLUMN_11 = "Data registrazione";
	public static final String COLUMN_12 = "Numero documento";
	public static final String COLUMN_12_1 = "Numero documento esteso";
	public static final String COLUMN_13 = "Data documento";
	public static final String COLUMN_14 = "VP2";
	public static final String COLUMN_15 = "VP3";
	public static final String COLUMN_16 = "VP4";
	public static final String COLUMN_17 = "VP5";
	public static final String COLUMN_18 = "Imponibile escluso";
	public static final String COLUMN_19 = "Imposta esclusa";

 	/**
 	 * Each key string equals its constant's name and appears in the arrays below.
 	 */
 	public static final String TABAA = "TABAA";
	public static final String DESCTABAA = "DESCTABAA";
	public static final String TPGI = "TPGI";
	public static final String DESCTPGI = "DESCTPGI";
	public static final String CDIV = "CDIV";
	public static final String DESCCDIV = "DESCCDIV";
	public static final String TAXRATE = "TAXRATE";
	public static final String AAPR = "AAPR";
	public static final String NONP = "NONP";
	public static final String NPRO = "NPRO";
	public static final String DTRG = "DTRG";
	public static final String NDOC = "NDOC";
	public static final String DTDO = "DTDO";
	public static final String VP2 = "VP2";
	public static final String VP3 = "VP3";
	public static final String VP4 = "VP4";
	public static final String VP5 = "VP5";
	public static final String EXIMPONIBILE = "EXIMPONIBILE";
	public static final String EXIMPOSTA = "EXIMPOSTA";
	
	/**
	 * Splitting on a bare comma keeps the space after each comma, so every name after the first
	 * starts with a space, as in " DESCTABAA".
	 */
	public static final String[] COLUMNS_NAME_GREATER_EQ_THAN_1504 = "TABAA, DESCTABAA, TPGI, DESCTPGI, CDIV, DESCCDIV, TAXRATE, AAPR, NONP, NPRO, DTRG, NDOC, DTDO, VP2, VP3, VP4, VP5, EXIMPONIBILE, EXIMPOSTA"
		.split(",");
	
	public static final String[] COLUMNS_NAME_LESS_THAN_1504 = "TABAA, DESCTABAA, TPGI, DESCTPGI, CDIV, DESCCDIV, TAXRATE, AAPR, NONP, DTRG, NDOC, DTDO, VP2, VP3, VP4, VP5, EXIMPONIBILE, EXIMPOSTA"
		.split(",");

}
