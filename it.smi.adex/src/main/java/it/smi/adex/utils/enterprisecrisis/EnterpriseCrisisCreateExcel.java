/*
 * Reads every row of the CRDIR table, ordered by PROGRIGA, into a list of RowReclassified and
 * writes the rows as an .xlsx sheet to a given file path. createExcel drives the flow:
 * initializeList empties the static list and extractData fills it. Only a non-empty list leads to
 * createXlsx, which builds fonts, then styles, then the header row and the data rows, and finally
 * hands off to generateExcel, which writes through a temporary file. All working state (workbook,
 * sheet, styles, current row and cell, row counter and list) lives in static fields shared by
 * every call, and each step reads what the step before it set.
 */
package it.smi.adex.utils.enterprisecrisis;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class EnterpriseCrisisCreateExcel {
	private static final Logger log = Logger.getLogger(EnterpriseCrisisCreateExcel.class);
	/**
	 * Resolved once when the class loads and spliced into the SELECT text as the table name.
	 */
	private static final String CRDIR = SqlLibrary.getInstance().getFileLibraryName("CRDIR00F");
	
	/**
	 * Set by createXlsx; prepareFont, prepareFormat and generateExcel all read it, so they work
	 * only after a workbook has been created.
	 */
	private static XSSFWorkbook workBook;
	private static XSSFSheet sheet;
	private static XSSFFont font80;
	private static XSSFFont font90;
	private static XSSFCellStyle stringStyleValue;
	private static XSSFCellStyle stringStyleColumnHeaders;
	private static XSSFCellStyle numericStyle;
	private static XSSFRow rowExcel;
	private static XSSFCell cellExcel;
	
	/**
	 * Index of the last sheet row written; setColumnHeaders resets it to 0 and setRows
	 * pre-increments it, so data starts on row 1.
	 */
	private static int rowNumberExcel;
	/**
	 * Reused across calls; initializeList empties it before each extraction.
	 */
	private static List<RowReclassified> rowReclassifiedList;
	
	/**
	 * Precondition: directoryPath is a full file path whose last "." starts the extension, for
	 * example "/out/report.xlsx", from which generateExcel takes ".xlsx". An empty table writes no
	 * file and raises no error.
	 */
	public static void createExcel(String directoryPath) throws Exception {
		initializeList();
		extractData();
		if(!rowReclassifiedList.isEmpty()) {
			createXlsx(directoryPath);
		}
	}
	
	private static void createXlsx(String directoryPath) throws Exception {
        log.debug("Inizio creazione foglio di calcolo riclassificato");
        
		String[] columnsNameArray = EnterpriseCrisisConstantToXls.COLUMNS_NAME;
		workBook = new XSSFWorkbook();
		// Fonts must exist before prepareFormat runs, because its styles attach font80 and font90.
		prepareFont();
		prepareFormat();
		sheet = workBook.createSheet("Foglio1");

		setColumnHeaders(columnsNameArray);
		setRows(columnsNameArray);

		generateExcel(directoryPath);

		log.debug("Fine creazione foglio di calcolo con tutti i movimenti estratti");
	}
	
    private static void prepareFont() {
        font80 = workBook.createFont();
        font80.setFontName("Arial");
        font80.setFontHeightInPoints((short) 8);
        font90 = workBook.createFont();
        font90.setFontName("Arial");
        font90.setFontHeightInPoints((short) 9);
        // 700 is the POI bold weight; font80 keeps the normal weight.
        font90.setBoldweight((short) 700);
    }
    
    private static void prepareFormat() {
        XSSFDataFormat format = workBook.createDataFormat();
        stringStyleColumnHeaders = workBook.createCellStyle();
        stringStyleColumnHeaders.setFont(font90);
        stringStyleColumnHeaders.setWrapText(true);
        stringStyleColumnHeaders.setAlignment(XSSFCellStyle.ALIGN_LEFT);
        stringStyleColumnHeaders.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
        stringStyleColumnHeaders.setDataFormat(format.getFormat("text"));
        stringStyleValue = workBook.createCellStyle();
        stringStyleValue.setFont(font80);
        stringStyleValue.setWrapText(true);
        stringStyleValue.setAlignment(XSSFCellStyle.ALIGN_LEFT);
        stringStyleValue.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
        stringStyleValue.setDataFormat(format.getFormat("text"));
        numericStyle = workBook.createCellStyle();
        numericStyle.setFont(font80);
        numericStyle.setWrapText(true);
        numericStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
        numericStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
        // The "#####" format shows the code with no decimals, so 12.0 displays as 12 and a code of
        // 0 displays as an empty cell.
        numericStyle.setDataFormat(format.getFormat("#####"));
    }
    
    private static void setColumnHeaders(String[] columnsNameArray){
        rowNumberExcel = 0;
        rowExcel = sheet.createRow(rowNumberExcel);
        // Height is in twentieths of a point, so 700 gives 35 points, room for the two-line labels
        // below that wrap at the embedded \n.
        rowExcel.setHeight((short) 700);
        for (int columnNumber=0; columnNumber<columnsNameArray.length; columnNumber++) {
            cellExcel = rowExcel.createCell(columnNumber);
            cellExcel.setCellType(Cell.CELL_TYPE_STRING);
            cellExcel.setCellStyle(stringStyleColumnHeaders);
            // Codes are matched after trim; a code with no case here leaves an empty header cell
            // that still carries the header style.
            switch(columnsNameArray[columnNumber].trim()) {
            case "TPSCHEMA":
            	cellExcel.setCellValue("Tipo Schema");
            	break;
            case "CODVOCE":
            	cellExcel.setCellValue("Codice voce");
            	break;
            case "DESCVOCE":
            	cellExcel.setCellValue("Descrizione\nvoce");
            	break;
            case "VOCECOLL":
            	cellExcel.setCellValue("Voce di collegamento\ncon Galileo");
            	break;
            case "TPRIGA":
            	cellExcel.setCellValue("Tipo riga");
            	break;
            case "FLAGMAPP":
            	cellExcel.setCellValue("Non mappare");
            	break;
            case "CASHFLOW":
            	cellExcel.setCellValue("Cashflow");
            	break;
            }
        }
    }
    
    private static void setRows(String[] columnsNameArray){
	    for (RowReclassified elem : rowReclassifiedList) {
	        // Pre-increment keeps row 0 for the headers, so setColumnHeaders must run first; the
	        // first element lands on row 1.
	        rowNumberExcel++;
	        rowExcel = sheet.createRow(rowNumberExcel);
	        for (int columnNumber=0; columnNumber<columnsNameArray.length; columnNumber++) {
	            cellExcel = rowExcel.createCell(columnNumber);
	            switch(columnsNameArray[columnNumber].trim()) {
	            case "TPSCHEMA":
	            	cellExcel.setCellType(Cell.CELL_TYPE_STRING);
	            	cellExcel.setCellValue(elem.getTpSchema());
	            	cellExcel.setCellStyle(stringStyleValue);
	            	break;
	            case "CODVOCE":
	            	cellExcel.setCellType(Cell.CELL_TYPE_NUMERIC);
	            	// A null CODVOCE from the query reaches doubleValue and throws
	            	// NullPointerException.
	            	cellExcel.setCellValue(elem.getCodVoce().doubleValue());
	            	cellExcel.setCellStyle(numericStyle);
	            	break;
	            case "DESCVOCE":
	            	cellExcel.setCellType(Cell.CELL_TYPE_STRING);
	            	cellExcel.setCellValue(elem.getDescVoce());
	            	cellExcel.setCellStyle(stringStyleValue);
	            	break;
	            case "VOCECOLL":
	            	cellExcel.setCellType(Cell.CELL_TYPE_STRING);
	            	cellExcel.setCellValue(elem.getVoceColl());
	            	cellExcel.setCellStyle(stringStyleValue);
	            	break;
	            case "TPRIGA":
	            	cellExcel.setCellType(Cell.CELL_TYPE_STRING);
	            	cellExcel.setCellValue(elem.getTpRiga());
	            	cellExcel.setCellStyle(stringStyleValue);
	            	break;
	            case "FLAGMAPP":
	            	cellExcel.setCellType(Cell.CELL_TYPE_STRING);
	            	cellExcel.setCellValue(elem.getFlagMapp());
	            	cellExcel.setCellStyle(stringStyleValue);
	            	break;
	            case "CASHFLOW":
	            	cellExcel.setCellType(Cell.CELL_TYPE_NUMERIC);
	            	cellExcel.setCellValue(elem.getCashFlow());
	            	cellExcel.setCellStyle(stringStyleValue);
	            	break;
	            }
				// Each column is resized to its content after every data cell is placed, so its
				// width reflects all rows written so far.
				sheet.autoSizeColumn(columnNumber);
	        }
	    }
    }
	
	private static void generateExcel(String directoryPath) throws Exception {
    	String fileName = EnterpriseCrisisConstantToXls.TITLE;
    	// lastIndexOf finds the final dot anywhere in the path, so "/out/report.xlsx" yields
    	// ".xlsx". A path with no dot gives -1, and substring then throws before the try below is
    	// entered.
    	String ext = directoryPath.substring(directoryPath.lastIndexOf("."));
    	File tempOut =  null;
    	
    	try {
            // The temp file is created in the JVM default temporary directory, named TITLE plus
            // "_", a generated part and the extension.
            tempOut = File.createTempFile(fileName + "_", ext);
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempOut)) {
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    try (FileOutputStream copyStream = new FileOutputStream(tempOut);){
                        // The workbook is serialized into memory first and then copied into the
                        // temp file in a single write.
                        workBook.write(bos);
                        bos.writeTo(copyStream);
                    } 
                }
                
            }
            
			Path sorgente = Paths.get(tempOut.getPath());
			Path copyPath = Paths.get(directoryPath);
            // REPLACE_EXISTING overwrites any file already at the target path instead of failing.
            Files.copy(sorgente, copyPath, StandardCopyOption.REPLACE_EXISTING);
            
            // The temp file is removed as soon as it has been copied.
            Files.deleteIfExists(sorgente);
    	} catch (Exception e) {
            // tempOut is null only when createTempFile itself failed, and then there is no file to
            // remove.
            if (tempOut != null) {
                tempOut.delete();
            }
            // The cause is embedded as text in the message and not chained, so callers see only
            // its toString.
            throw new Exception("Problema in generazione file " + tempOut + " nella cartella temporanea dell'utente "+ ", causata da: " + e);
        }
	}
	
    private static void initializeList() {
        // Lazy creation followed by clear means each createExcel call starts from an empty list,
        // even though the list is static.
        if (rowReclassifiedList == null) {
        	rowReclassifiedList = new ArrayList<>();
        }
        if (!rowReclassifiedList.isEmpty()) {
        	rowReclassifiedList.clear();
        }
    }
    
    private static void extractData() throws Exception {
    	// ORDER BY PROGRIGA fixes the row order in the sheet; columns are read by name below, so
    	// any extra columns returned by SELECT * are ignored.
    	String selectData = "SELECT *  FROM " + CRDIR + " ORDER BY PROGRIGA";
    	
        try (PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectData);
        		ResultSet rs = psSelect.executeQuery();) {
        	
			while (rs.next()) {
				// Each string column is trimmed before it is stored. A SQL NULL in one of them
				// makes trim throw NullPointerException, which is not an SQLException and so
				// passes the catch below unwrapped.
				rowReclassifiedList.add(new RowReclassified(
						rs.getString("TPSCHEMA").trim(), 
						rs.getBigDecimal("CODVOCE"), 
						rs.getString("DESCVOCE").trim(), 
						rs.getString("TPRIGA").trim(), 
						rs.getString("FLAGMAPP").trim(), 
						rs.getString("VOCECOLL").trim(), 
						rs.getString("CASHFLOW").trim()
					));
		    }
	    } catch (SQLException e) {
            // Only SQLExceptions are rethrown here, with the query text added to the message.
            throw new SQLException("problema in reperimento dati riclassificato, " + e + ", causato da " + selectData);
        }
    }
    
    /**
     * One CRDIR row as read by extractData: text fields arrive trimmed, codVoce keeps the database
     * BigDecimal and cashFlow stays a String.
     */
    public static class RowReclassified {
    	private String tpSchema;
    	private BigDecimal codVoce;
    	private String descVoce;
    	private String tpRiga;
    	private String flagMapp;
    	private String voceColl;
    	private String cashFlow;
    	
	    public RowReclassified (String tpSchema, BigDecimal codVoce, String descVoce, String tpRiga, String flagMapp, String voceColl, String cashFlow) {
	    	this.setTpSchema(tpSchema);
	    	this.setCodVoce(codVoce);
	    	this.setDescVoce(descVoce);
	    	this.setTpRiga(tpRiga);
	    	this.setFlagMapp(flagMapp);
	    	this.setVoceColl(voceColl);
	    	this.setCashFlow(cashFlow);
	    }

		public String getTpSchema() {
			return tpSchema;
		}

		public void setTpSchema(String tpSchema) {
			this.tpSchema = tpSchema;
		}

		public BigDecimal getCodVoce() {
			return codVoce;
		}

		public void setCodVoce(BigDecimal codVoce) {
			this.codVoce = codVoce;
		}

		public String getDescVoce() {
			return descVoce;
		}

		public void setDescVoce(String descVoce) {
			this.descVoce = descVoce;
		}

		public String getTpRiga() {
			return tpRiga;
		}

		public void setTpRiga(String tpRiga) {
			this.tpRiga = tpRiga;
		}

		public String getFlagMapp() {
			return flagMapp;
		}

		public void setFlagMapp(String flagMapp) {
			this.flagMapp = flagMapp;
		}

		public String getVoceColl() {
			return voceColl;
		}

		public void setVoceColl(String voceColl) {
			this.voceColl = voceColl;
		}

		public String getCashFlow() {
			return cashFlow;
		}

		public void setCashFlow(String cashFlow) {
			this.cashFlow = cashFlow;
		}
    }
}
