package it.smi.adex.utils.itVatDeclaration;

import it.smi.adex.enums.ItPeriodQuarterType;
import it.smi.adex.enums.ItTypeQuarterEnum;
import it.smi.adex.enums.ItVPReferenceEnum;
import it.smi.adex.enums.MonthsOfTheYearEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Extracts the VAT movements for VP2–VP5, writes them to an xlsx sheet, zips it and stores it in
 * BLOBEXCEL of the CGLQT header record. All working state lives in static fields rebuilt by each
 * createExcel call, so two runs must not overlap.
 */
public class ITVatDeclarationDataCreateExcel
{
	private final static Logger log = Logger.getLogger(ITVatDeclarationDataCreateExcel.class);
	private final static String CGLQT = SqlLibrary.getInstance().getFileLibraryName("CGLQT00F");
	private final static String CGLQD = SqlLibrary.getInstance().getFileLibraryName("CGLQD00F");
	private final static String CGLQG = SqlLibrary.getInstance().getFileLibraryName("CGLQG00F");
	private final static String CGLQI = SqlLibrary.getInstance().getFileLibraryName("CGLQI00F");
	private final static String CGMOV = SqlLibrary.getInstance().getFileLibraryName("CGMOV00F");
	private final static String CGMPI = SqlLibrary.getInstance().getFileLibraryName("CGMPI00F");
	private final static String SMTAB = SqlLibrary.getInstance().getFileLibraryName("SMTAB00F");
	private final static String CGIED = SqlLibrary.getInstance().getFileLibraryName("CGIED00F");
	private static BigDecimal maxProgIdCGLQT;
	private static BigDecimal maxProgIdCGLQT5;
	private static String cliAuto = "";
	private static String forAuto = "";
	private static boolean isSmiVersionGreaterThanV901504;
	private static String protocolNumberCgmov;
	private static String protocolNumberCgmpi;
	private static String documentNumberCgmov;
	private static String documentNumberCgmpi;
	private static String activityDesc;
	private static String vatRegisterDesc;
	private static String vatCodeDesc;
	private static String taxRate;
	private static String addVenditeTabGiCgmov;
	private static String addAcquistiTabGiCgmov;
	private static String addVenditeTabGiCgmpi;
	private static String addAcquistiTabGiCgmpi;
	private static String addCGLQG;
	private static String addCGLQICgmov;
	private static String addCGLQICgmpi;
	private static String addFilterDateCgmov;
	private static String addFilterDateCgmpi;
	private static String addTabAa;
	private static String addTabCiCgmov;
	private static String addTabCiCgmpi;
	private static XSSFWorkbook workBook;
	private static XSSFSheet sheet;
	private static XSSFFont font80;
	private static XSSFFont font90;
	private static XSSFFont font112;
	private static XSSFCellStyle checkStyleValue;
	private static XSSFCellStyle stringStyleValue;
	private static XSSFCellStyle stringStyleGeneralHeader;
	private static XSSFCellStyle stringStyleColumnHeaders;
	private static XSSFCellStyle numericStyle;
	private static XSSFRow rowExcel;
	private static XSSFCell cellExcel;
	private static int rowNumberExcel;
	private static File zipTempOut;
	private static Map<String, String> mapCompanyActivity;
	private static Map<String, List<String>> mapVATCode;
	private static List<MovementsDetail> movementsDetailList;
	private static List<MovementsDetail> fifthQuarterMovementsDetList;
	
	/**
	 * Estrazione dati per popolamento di un determinato file excel contenente tutti i movimenti estratti 
	 * @param fromDate, data REGISTRAZIONE da cui partire per estrazione dei dati 
	 * @param toDate, data REGISTRAZIONE a cui partire per estrazione dei dati 
	 * @param year, anno in cui si estraggono i movimenti
	 * @param month, mese in cui si estraggono i movimenti
	 * @param trimestre, trimestre in cui si estraggono i movimenti
	 * @param trimestrale, flag, dice se estrazioni trimestrale o mensile
	 * @param extractProgressive, progressivo estrazione
	 * @param maxProgIdCGLQTst, ultima riga estratti per quel determinato record header, serve per avere utlimissima riga, anche se in stato anomalia
	 * @param maxProgIdCGLQT5Tst, riga 5° trimestre, e serve per avere ultimissima riga, anche se in stato anomalia
	 * @param CompanyActivity, elenco attività aziendale disponibili
	 * @exception Exception, in caso di eccezioni
	 */
	public static void createExcel(String fromDate, String toDate, BigDecimal year, BigDecimal month, BigDecimal trimestre, Boolean trimestrale, 
			BigDecimal extractProgressive, BigDecimal maxProgIdCGLQTst, BigDecimal maxProgIdCGLQT5Tst, Map<String, String> CompanyActivity) throws Exception
	{
		boolean dataarea = false;
		// Static fields keep values between runs, so the self-invoice codes are cleared first. The
		// data-area values are used when the data area is found, otherwise the values from
		// SettingsUtils.
		cliAuto="";
		forAuto = "";
		// The Galileo version must be loaded before prepareSql and before every extractor, since
		// all of them branch on it.
		ITVatDeclarationUtils.retrievingGalileoVersion();
		dataarea = ITVatDeclarationUtils.retrievingAutoInvoiceDataArea();
		if (dataarea)
		{
			cliAuto = ITVatDeclarationUtils.getAutoInvoiceCustomer().trim();
			forAuto = ITVatDeclarationUtils.getAutoInvoiceSupplier().trim();
		}
		else
		{
			cliAuto = SettingsUtils.getInstance().getCliAutoITVatDeclaration().trim();
			forAuto = SettingsUtils.getInstance().getForAutoITVatDeclaration().trim();
		}
		mapCompanyActivity = CompanyActivity; 
		mapVATCode = ITVatDeclarationUtils.getRecordVATCode();
		maxProgIdCGLQT = maxProgIdCGLQTst;
		maxProgIdCGLQT5 = maxProgIdCGLQT5Tst;	
		// prepareDate is called only for V50, whose queries embed the date filter in the SQL
		// instead of binding dates.
		prepareSql();
		if (ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50))
			prepareDate(fromDate, trimestrale);	
		// The lists are static and reused, so they are emptied before the four extractors append
		// to them.
		initializeList();
		// The order VP2, VP3, VP4, VP5 decides which VP reference a shared movement keeps.
		extractDataToVp2(fromDate, toDate);
		extractDataToVp3(fromDate, toDate);
		extractDataToVp4(fromDate, toDate);
		extractDataToVp5(fromDate, toDate);
		//Se record non in anomalia, si creano le righe per foglio di calcolo da salvare per estrazione
		if (!isHeaderRecordInAnomaly(maxProgIdCGLQT)&& !movementsDetailList.isEmpty())
			createXlsx(trimestrale, trimestre, year, month, movementsDetailList, false);
		// Se presente il record del 5° trimestre non in anomalia e ci sono movimenti, creo anche il relativo foglio di calcolo
		if( maxProgIdCGLQT5 != null &&  !isHeaderRecordInAnomaly(maxProgIdCGLQT5) && !fifthQuarterMovementsDetList.isEmpty())
			createXlsx(trimestrale, trimestre, year, month, fifthQuarterMovementsDetList, true);
	}
 	
	/**
	 * Popolamento di un determinato file excel contenente  movimenti estratti 
	 * @param trimestrale, flag, dice se estrazioni trimestrale o mensile
	 * @param trimestre, trimestre in cui si estraggono i movimenti
	 * @param year, anno in cui si estraggono i movimenti
	 * @param month, mese in cui si estraggono i movimenti
	 * @param movementsDetailList, tutti i movimenti che entrano nel dettaglio della liquidazione IVA
	 * @param executeForFifthQuarter, true se il foglio si riferisce al record del 5° trimestre
	 * @exception Exception, in caso di eccezioni
	 */
	private static void createXlsx(Boolean trimestrale, BigDecimal trimestre, BigDecimal year, BigDecimal month, 
			List<MovementsDetail> movementsDetailList, boolean executeForFifthQuarter) throws Exception
	{
		log.debug("Inizio creazione foglio di calcolo con tutti i movimenti estratti");
		String[] columnsNameArray;
		if (isSmiVersionGreaterThanV901504)
			columnsNameArray = ITVatDeclarationConstantToXls.COLUMNS_NAME_GREATER_EQ_THAN_1504;
		else 
			columnsNameArray = ITVatDeclarationConstantToXls.COLUMNS_NAME_LESS_THAN_1504;
		
		// Each call builds a new workbook. With a fifth-quarter sheet this runs twice, and each
		// result is stored on its own CGLQT record.
		workBook = new XSSFWorkbook();
		// Fonts and styles belong to the workbook they were created in, so both are rebuilt here.
		// Fonts come first because the styles reference them.
		prepareFont();
		prepareFormat();
		sheet = workBook.createSheet("Foglio1");	
		setGeneralHeader(columnsNameArray, trimestrale, trimestre, year, month);
		setColumnHeaders(columnsNameArray);
		setRows(columnsNameArray, movementsDetailList);
		generateExcelAndZipFile(trimestrale, trimestre, year, month);
		updateBlobMovementsDetail(executeForFifthQuarter);
		log.debug("Fine creazione foglio di calcolo con tutti i movimenti estratti");
	}
		
	/**
	 * Preparo sviluppo font per excel
	 */
	private static void prepareFont() {
        
		font80 = workBook.createFont();
		font80.setFontName("Arial");
		font80.setFontHeightInPoints((short) 8);
		
		font90 = workBook.createFont();
		font90.setFontName("Arial");
		font90.setFontHeightInPoints((short) 9);
		font90.setBoldweight(Font.BOLDWEIGHT_BOLD);
		
		font112 = workBook.createFont();
		font112.setFontName("Arial");
		font112.setFontHeightInPoints((short) 12);
		font112.setBoldweight(Font.BOLDWEIGHT_BOLD);
	}
	
	/**
	 * Preparo sviluppo formattazione per excel
	 */
	private static void prepareFormat()
	{
		// String styles use the "text" format; numbers show two decimals with thousands grouping,
		// e.g. 1234.5 as 1,234.50.
		XSSFDataFormat format = workBook.createDataFormat();
		/* Generic Header Style */
		stringStyleGeneralHeader = workBook.createCellStyle();
		stringStyleGeneralHeader.setFont(font112);
		stringStyleGeneralHeader.setWrapText(false);
		stringStyleGeneralHeader.setAlignment(XSSFCellStyle.ALIGN_CENTER);
		stringStyleGeneralHeader.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		stringStyleGeneralHeader.setDataFormat(format.getFormat("text"));
		
		/* Column Headers Style */
		stringStyleColumnHeaders = workBook.createCellStyle();
		stringStyleColumnHeaders.setFont(font90);
		stringStyleColumnHeaders.setWrapText(true);
		stringStyleColumnHeaders.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		stringStyleColumnHeaders.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		stringStyleColumnHeaders.setDataFormat(format.getFormat("text"));
		
		// Attribute Type : String Style
		stringStyleValue = workBook.createCellStyle();
		stringStyleValue.setFont(font80);
		stringStyleValue.setWrapText(true);
		stringStyleValue.setAlignment(XSSFCellStyle.ALIGN_LEFT);
		stringStyleValue.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		stringStyleValue.setDataFormat(format.getFormat("text"));
		
		checkStyleValue = workBook.createCellStyle();
		checkStyleValue.setFont(font80);
		checkStyleValue.setWrapText(true);
		checkStyleValue.setAlignment(XSSFCellStyle.ALIGN_CENTER);
		checkStyleValue.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		checkStyleValue.setDataFormat(format.getFormat("text"));
		
		// Attribute Type: Numeric Style
		numericStyle= workBook.createCellStyle();
		numericStyle.setFont(font80);
		numericStyle.setWrapText(true);
		numericStyle.setAlignment(XSSFCellStyle.ALIGN_RIGHT);
		numericStyle.setVerticalAlignment(XSSFCellStyle.VERTICAL_CENTER);
		numericStyle.setDataFormat(format.getFormat("#,##0.00"));
	}
	
	/**
	 * Impostazione del titolo 
	 * @param columnsNameArray, elenco colonne
	 * @param trimestrale
	 * @param trimestre
	 * @param year
	 * @param month
	 */
	private static void setGeneralHeader(String[] columnsNameArray, Boolean trimestrale, BigDecimal trimestre, BigDecimal year, BigDecimal month) {
		rowNumberExcel = 0;
		rowExcel = sheet.createRow(rowNumberExcel);
		rowExcel.setHeight((short) (500)); // 25pt (1/20 of point default) 
		cellExcel = rowExcel.createCell(0);
		cellExcel.setCellType(Cell.CELL_TYPE_STRING);
		// Monthly titles pad a one-digit month before the MonthsOfTheYearEnum lookup, e.g. 3
		// becomes "03". Quarterly titles use trimestre as it is.
		cellExcel.setCellValue(!trimestrale ? "Liquidazione periodica IVA "+ MonthsOfTheYearEnum.fromValue((String.valueOf(month).trim().length() == 1 ? "0"+month : String.valueOf(month))).getDescription() 
				+ " " + year : "Liquidazione periodica IVA " +  ItPeriodQuarterType.fromValue(trimestre.toString()).getDescription() + " " + year);
		cellExcel.setCellStyle(stringStyleGeneralHeader);
		// The title is merged across as many columns as the chosen column list has.
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, columnsNameArray.length-1)); // merge cells	
	}


	/**
	 * Impostazione dell'intestazione colonne
	 * @param columnsNameArray, elenco colonne
	 */
	private static void setColumnHeaders(String[] columnsNameArray) {
		rowNumberExcel++;
		rowExcel = sheet.createRow(rowNumberExcel);
		rowExcel.setHeight((short) (700)); // 35pt (1/20 of point default)
		for (int columnNumber = 0; columnNumber < columnsNameArray.length; columnNumber++) {
			cellExcel = rowExcel.createCell(columnNumber);
			cellExcel.setCellType(Cell.CELL_TYPE_STRING);
			cellExcel.setCellStyle(stringStyleColumnHeaders);
			// A column name not handled here leaves a styled but empty header cell.
			switch (columnsNameArray[columnNumber].trim()) {
				case "VP2": cellExcel.setCellValue("VP2"); break; 
				case "VP3": cellExcel.setCellValue("VP3"); break;
				case "VP4": cellExcel.setCellValue("VP4"); break;
				case "VP5": cellExcel.setCellValue("VP5"); break;
				case "TPGI": cellExcel.setCellValue("Registro IVA"); break;
				case "DESCTPGI": cellExcel.setCellValue("Descrizione\nregistro IVA"); break;
				case "CDIV": cellExcel.setCellValue("Codice IVA"); break;
				case "DESCCDIV": cellExcel.setCellValue("Descrizione\ncodice IVA"); break;
				case "TAXRATE": cellExcel.setCellValue("Aliquota IVA"); break;
				case "AAPR": cellExcel.setCellValue("Anno operazione"); break;
				case "NONP": cellExcel.setCellValue("Numero operazione"); break;
				case "NPRO": cellExcel.setCellValue("Numero\nprotocollo IVA"); break;
				case "NDOC": cellExcel.setCellValue(isSmiVersionGreaterThanV901504 ? "Numero documento esteso" : "Numero documento"); break;
				case "DTRG": cellExcel.setCellValue("Data registrazione"); break;
				case "DTDO": cellExcel.setCellValue("Data documento"); break;
				case "TABAA": cellExcel.setCellValue("Attività aziendale"); break;
				case "DESCTABAA": cellExcel.setCellValue("Descrizione\nattività aziendale"); break;
				case "EXIMPONIBILE" : cellExcel.setCellValue("Imponibile escluso"); break;
				case "EXIMPOSTA" : cellExcel.setCellValue("Imposta esclusa"); break;
			}
		}
	}
	
	
	/**
	 * Impostazione delle righe attraverso i dati
	 * @param columnsNameArray, elenco colonne
	 * @param movementsDetailList, tutti i movimenti che entrano nel dettaglio della liquidazione IVA
	 */
	private static void setRows(String[] columnsNameArray, List<MovementsDetail> movementsDetailList) {
		for (MovementsDetail elem : movementsDetailList) {
			rowNumberExcel++;
			rowExcel = sheet.createRow(rowNumberExcel);

			for (int columnNumber = 0; columnNumber < columnsNameArray.length; columnNumber++) {
				cellExcel = rowExcel.createCell(columnNumber);
				
				// Column names are trimmed; a name not handled here leaves the cell empty.
				switch (columnsNameArray[columnNumber].trim()) {
					// VP2 and VP4 are written with the sign reversed; VP3, VP5 and the excluded
					// amounts are written as stored. Example: a VP2 total of -1000.00 shows as
					// 1000.00.
					case "VP2": cellExcel.setCellType(Cell.CELL_TYPE_NUMERIC); cellExcel.setCellValue(elem.getVp2Amount().negate().doubleValue()); cellExcel.setCellStyle(numericStyle); break; // inverse sign
					case "VP3": cellExcel.setCellType(Cell.CELL_TYPE_NUMERIC); cellExcel.setCellValue(elem.getVp3Amount().doubleValue()); cellExcel.setCellStyle(numericStyle); break;
					case "VP4": cellExcel.setCellType(Cell.CELL_TYPE_NUMERIC); cellExcel.setCellValue(elem.getVp4Amount().negate().doubleValue()); cellExcel.setCellStyle(numericStyle); break; // inverse sign
					case "VP5": cellExcel.setCellType(Cell.CELL_TYPE_NUMERIC); cellExcel.setCellValue(elem.getVp5Amount().doubleValue()); cellExcel.setCellStyle(numericStyle); break;
					case "TPGI": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue(elem.getVatRegister()); cellExcel.setCellStyle(stringStyleValue); break;
					case "DESCTPGI": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue(elem.getVatRegisterDesc()); cellExcel.setCellStyle(stringStyleValue); break;
					case "AAPR": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue(elem.getOperationYear());cellExcel.setCellStyle(stringStyleValue); break;
					case "NONP": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue(elem.getOperationNumber().toString());cellExcel.setCellStyle(stringStyleValue); break;
					case "NPRO": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue(elem.getProtocolNumber().toString()); cellExcel.setCellStyle(stringStyleValue); break;
					case "NDOC": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue(elem.getDocumentNumber()); cellExcel.setCellStyle(stringStyleValue); break;
					// DTRG and DTDO hold yyyyMMdd numbers: 20240315 prints as 15/03/2024 and 0
					// prints as an empty string. The substrings need an eight-digit value with no
					// decimal part.
					case "DTRG": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue((elem.getRegDate().compareTo(BigDecimal.ZERO) != 0 ? elem.getRegDate().toString().substring(6, 8) + "/" + elem.getRegDate().toString().substring(4, 6) + "/" + elem.getRegDate().toString().substring(0, 4) : "")); cellExcel.setCellStyle(stringStyleValue); break;
					case "DTDO": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue((elem.getDocumentDate().compareTo(BigDecimal.ZERO) != 0 ? elem.getDocumentDate().toString().substring(6, 8) + "/" + elem.getDocumentDate().toString().substring(4, 6) + "/" + elem.getDocumentDate().toString().substring(0, 4) : "")); cellExcel.setCellStyle(stringStyleValue); break;
					case "CDIV": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue(elem.getVatCode());cellExcel.setCellStyle(stringStyleValue); break;
					case "DESCCDIV": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue(elem.getVatCodeDesc());cellExcel.setCellStyle(stringStyleValue); break;
					case "TAXRATE" : cellExcel.setCellType(Cell.CELL_TYPE_NUMERIC); cellExcel.setCellValue(elem.getTaxRate().doubleValue()); cellExcel.setCellStyle(numericStyle); break;
					case "TABAA": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue(elem.getActivityCode()); cellExcel.setCellStyle(stringStyleValue); break;
					case "DESCTABAA": cellExcel.setCellType(Cell.CELL_TYPE_STRING); cellExcel.setCellValue(elem.getActivityDesc()); cellExcel.setCellStyle(stringStyleValue); break;
					case "EXIMPONIBILE" : cellExcel.setCellType(Cell.CELL_TYPE_NUMERIC); cellExcel.setCellValue(elem.getImponibileEscluso().doubleValue()); cellExcel.setCellStyle(numericStyle); break;
					case "EXIMPOSTA" : cellExcel.setCellType(Cell.CELL_TYPE_NUMERIC); cellExcel.setCellValue(elem.getImpostaEsclusa().doubleValue()); cellExcel.setCellStyle(numericStyle); break;
				}
				
				// The title is row 0 and the headers row 1, so data rows run from 2 to size+1.
				// rowNumberExcel-1 equals the list size only on the last row, so each column is
				// autosized once, after all its cells exist. Example: 3 movements fill rows 2–4,
				// and at row 4, 4-1 = 3.
				if (rowNumberExcel-1 == movementsDetailList.size())
					sheet.autoSizeColumn(columnNumber);
			}
		}
	}
	
	/**
	 * Generazione e compressione (zip) del foglio di calcolo excel 
	 * @param trimestrale
	 * @param trimestre
	 * @param year
	 * @param month
	 * @exception Exception, in caso di eccezioni
	 */
	private static void generateExcelAndZipFile(Boolean trimestrale, BigDecimal trimestre, BigDecimal year, BigDecimal month) throws Exception 
	{
		// Example names: monthly 2024 month 3 gives "Liquidazione periodica IVA 202403"; quarterly
		// 2024 trimestre 1 gives "Liquidazione periodica IVA 20241".
		String fileName = !trimestrale ? "Liquidazione periodica IVA " + year + 
				(String.valueOf(month).trim().length() == 1 ? "0"+month : month) : "Liquidazione periodica IVA " + year + trimestre;
		try
		{
			// createTempFile adds a unique part after "_", so a second sheet in the same run gets
			// its own file.
			zipTempOut = File.createTempFile(fileName+"_", ".zip");	

			int characterPosition = zipTempOut.getName().lastIndexOf(".");

			// Resources close in reverse order of declaration. zos closes first and writes the zip
			// directory, then the file stream closes, so zos must stay declared after fileWriter.
			try(FileOutputStream fileWriter = new FileOutputStream(zipTempOut);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ZipOutputStream zos = new ZipOutputStream(fileWriter);
			)
			{
				// The entry name is the temp file name with ".zip" replaced by ".xlsx", so the
				// workbook inside the archive has the same unique name.
				zos.putNextEntry(new ZipEntry(zipTempOut.getName().substring(0, characterPosition) + ".xlsx"));
				// The workbook is buffered in memory and then copied into the open zip entry.
				workBook.write(bos);
				bos.writeTo(zos);
				zos.closeEntry();
			}
		}
		catch(Exception ex)
		{
			throw new Exception("Problema in generazione file " + zipTempOut.getName() + " nella cartella temporanea dell'utente " +
					zipTempOut.getParentFile() + ", causata da: " + ex);			
		}
	}
	
	/** 
	 * Update del file excel creato nella tabella CGLQT00F in modo da memorizzarlo per il download
	 * @param executeForFifthQuarter, true se aggiornare il record del 5° trimestre
	 * @throws Exception, in caso di eccezioni 
	 * */
	private static void updateBlobMovementsDetail(boolean executeForFifthQuarter) throws Exception {
		
		// Stores the zip on the period header or on the fifth-quarter header. These are the same
		// ids whose status createExcel checked.
		String updateCGLQT;
		if (!executeForFifthQuarter)
			updateCGLQT = new StringBuilder("UPDATE ").append(CGLQT).append(" SET BLOBEXCEL = ?").append(" WHERE PROGID = ").append(maxProgIdCGLQT).toString();
		else 
			updateCGLQT = new StringBuilder("UPDATE ").append(CGLQT).append(" SET BLOBEXCEL = ?").append(" WHERE PROGID = ").append(maxProgIdCGLQT5).toString();
		
		int parameterIndex = 0;
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(updateCGLQT))
		{
			// Blob positions start at 1, so setBytes at 1 writes the whole zip from its first
			// byte.
			Blob fileBlob = StatementFactory.getConnection().createBlob();
			fileBlob.setBytes(1, byteArrayFromFile(zipTempOut));
			++parameterIndex;
			ps.setBlob(parameterIndex, fileBlob);
			ps.executeUpdate();
		}
		catch(SQLException ex)
		{
			throw new SQLException("Problema in aggiornamento campo di memorizzazione dei movimenti estratti, "+ 
					ex + ", causato da " + updateCGLQT);
		}
		finally
		{
			// The temp file is removed after the update, whether it succeeded or not.
			zipTempOut.delete();
		}
	}
	
	/** 
	 * Controlla se record in anomalia
	 * @param progressiveId, progressivo che identifica il record di testata
	 * @return isAnomaly, true se record in anomalia o non trovato - false altrimenti
	 * @throws SQLException, in caso di eccezioni 
	 * */
	private static boolean isHeaderRecordInAnomaly(BigDecimal progressiveId) throws SQLException {
		
		boolean isAnomaly = false;
		String cglqtSelect = new StringBuilder("SELECT * FROM ").append(CGLQT).append(" WHERE PROGID = ?").toString();
		int parameterIndex = 0;
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(cglqtSelect))
		{
			++parameterIndex;
			ps.setBigDecimal(parameterIndex, progressiveId);
			try(ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					// Only STATO "A" counts as anomaly. A missing header row is treated the same
					// way, so no sheet is stored for an id that does not exist.
					if (rs.getString("STATO").trim().equals("A")) 
						isAnomaly = true;
				}
				else  // record non trovato
					isAnomaly = true;
			}
		}
		catch(SQLException ex)
		{
			throw new SQLException("Problema nel verificare se il record con progressivo " + progressiveId + " è in anomalia, " + ex + ", causato da " + cglqtSelect);
		}
		
		return isAnomaly;
    }
		
	/** 
	 * trasforma il file in byte array 
	 * @param file
	 * @return incoming_file_data, file trasformato in byte
	 * @exception Exception, in caso di eccezioni
	 */
	private static byte[] byteArrayFromFile(final File file) throws Exception
	{
		byte[] incoming_file_data = null;
		int file_length = 0;
		
		try(FileInputStream fis = new FileInputStream(file);)
		{
			// The buffer is sized from file.length() cast to int and filled in full.
			file_length = (int)file.length();
			
			incoming_file_data = new byte[file_length];	
			new DataInputStream(fis).readFully(incoming_file_data,0,file_length);
		}
		catch(Exception ex)
		{
			throw new Exception("Problema in lettura file zip per memorizzazione su campo blob, " + ex);
		}
		
		return incoming_file_data;
	}
	
	/** 
	 * Inzializzo le liste con i movimenti che saranno usati per popolare le tabelle 
	 * */
	private static void initializeList() {
		
		// The lists are created on the first run and only cleared on later ones.
		if (movementsDetailList == null)
			movementsDetailList = new ArrayList<MovementsDetail>();
		
		if (!movementsDetailList.isEmpty())
			movementsDetailList.clear();
		
		if (fifthQuarterMovementsDetList == null)
			fifthQuarterMovementsDetList = new ArrayList<MovementsDetail>();
		
		if (!fifthQuarterMovementsDetList.isEmpty())
			fifthQuarterMovementsDetList.clear();
	}
	
	/**
	 * Estrazione dati per quadro VP2
	 * @param fromDate, data REGISTRAZIONE da cui partire per estrazione dei dati 
	 * @param toDate, data REGISTRAZIONE a cui partire per estrazione dei dati 
	 * @exception Exception, in caso di eccezioni
	 */
	private static void extractDataToVp2(String fromDate, String toDate) throws Exception
	{
		String selectDataVp2 = "";
		
		// Versions other than V50 filter on DTIV with bound date ranges. V50 filters on the
		// registration date DTRG through the fragment built by prepareDate, so its dates are
		// already in the SQL text.
		if (!ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50)) {
		
			// UNION ALL takes its column names from the first SELECT. The CGMPI branch needs no
			// aliases, but it must list its columns in the same order with compatible types. The
			// Java code reads TPGI, CDIV, TABAA, IMPO, NPRO, NDOC and the rest by those names for
			// rows of both tables. The NOT EXISTS clause applies only to CGMOV. It drops whole
			// operations (same AAPR, TPGI, NONP) whose line 1 has CONS filled or CONT equal to the
			// self-invoice customer. Its ? is the first placeholder, ahead of the date ranges.
			selectDataVp2 = new StringBuilder("SELECT ").
				// query to select data from CGMOV00F 
				append("CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPOCM AS IMPO, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmov).append(", ").append(documentNumberCgmov).
				// table reference for select
				append(" FROM ").append(CGMOV).append(" AS CGMOV ").
				// add joins
				append(addVenditeTabGiCgmov.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				append(addCGLQG.trim()).append(" ").
				// add left join
				append(addCGLQICgmov.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmov.trim()).append(" ").
				// escludo i movimenti che hanno una riga 1 con contropartita valorizzata o intestata al cliente autofattura
				append("WHERE NOT EXISTS(SELECT * FROM ").append(CGMOV).append(" AS CGMOV1 ").append(" WHERE ").
				append("CGMOV.AAPRCM = CGMOV1.AAPRCM AND CGMOV.TPGICM = CGMOV1.TPGICM AND CGMOV.NONPCM = CGMOV1.NONPCM ").
				append("AND ((CGMOV1.CONSCM <> '' AND CGMOV1.NRRGCM=1) OR (CGMOV1.CONTCM= ? AND CGMOV1.NRRGCM=1))) ").
				// add condition where to extract info only for:
				// a) movimenti registrazione vendita - b) imponibile/imposta - c) movimenti di tipo IVA di debito ma non differita e non esterometro
				append("AND CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ").
				append("AND CGMOV.DTIVCM BETWEEN ? AND ?").
				append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP = 1)  AND FLVZCM <>'E' AND FLIICM =''").
				append(" UNION ALL ").
				// query to select data from CGMPI00F 
				append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2),").
				append(" CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI,").append(" CGMPI.DTDOPI, CGMPI.IMPOPI, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmpi).append(", ").append(documentNumberCgmpi).
				// table reference for select
				append(" FROM ").append(CGMPI).append(" AS CGMPI ").
				// add joins
				append(addVenditeTabGiCgmpi.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				append(addCGLQG.trim()).append(" ").
				// add left join
				append(addCGLQICgmpi.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmpi.trim()).append(" ").
				// add condition where to extract info only for:
				// a) movimenti pro ivacassa  - b) movimenti che hanno gia fatto stampa estratti in database
				append("WHERE ").
				append("CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ").
				append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP = 1) AND FLVZPI <>'E' AND FLIIPI =''").
				append(" AND CGMPI.DTIVPI BETWEEN ? AND ?").toString();	
		
		} else {	
			selectDataVp2 = new StringBuilder("SELECT ").
				// query to select data from CGMOV00F 
				append("CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPOCM AS IMPO, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmov).append(", ").append(documentNumberCgmov).
				// table reference for select
				append(" FROM ").append(CGMOV).append(" AS CGMOV ").
				// add joins
				append(addVenditeTabGiCgmov.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				append(addCGLQG.trim()).append(" ").
				// add left join
				append(addCGLQICgmov.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmov.trim()).append(" ").
				// escludo i movimenti che hanno una riga 1 con contropartita valorizzata o intestata al cliente autofattura
				append("WHERE NOT EXISTS(SELECT * FROM ").append(CGMOV).append(" AS CGMOV1 ").append(" WHERE ").
				append("CGMOV.AAPRCM = CGMOV1.AAPRCM AND CGMOV.TPGICM = CGMOV1.TPGICM AND CGMOV.NONPCM = CGMOV1.NONPCM ").
				append("AND ((CGMOV1.CONSCM <> '' AND CGMOV1.NRRGCM=1) OR (CGMOV1.CONTCM= ? AND CGMOV1.NRRGCM=1))) ").
				 // add condition where to extract info only for:
				// a) movimenti registrazione vendita - b) imponibile/imposta - c) movimenti di tipo IVA di debito ma non differita e non esterometro
				append("AND CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ").append(addFilterDateCgmov.trim()).append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP = 1) AND FLVZCM <>'E' AND FLIICM =''").
				append(" UNION ALL ").
				// query to select data from CGMPI00F 
				append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA,").
				append(" CGMPI.AAPRPI AS AAPR, CGMPI.NONPPI AS NONP, CGMPI.DTRGPI AS DTRG,").append(" CGMPI.DTDOPI, CGMPI.IMPOPI, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmpi).append(", ").append(documentNumberCgmpi).
				// table reference for select
				append(" FROM ").append(CGMPI).append(" AS CGMPI ").
				// add joins
				append(addVenditeTabGiCgmpi.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				append(addCGLQG.trim()).append(" ").
				// add left join
				append(addCGLQICgmpi.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmpi.trim()).append(" ").
				// add condition where to extract info only for:
				// a) movimenti pro ivacassa  - b) movimenti che hanno gia fatto stampa estratti in database
				append("WHERE ").
				append("CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ").
				append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP = 1) AND FLVZPI <>'E' AND FLIIPI ='' ").append(addFilterDateCgmpi.trim()).toString();
		}
				
		try(PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp2))
		{
			// Placeholders in order: the self-invoice customer, then the CGMOV date range, then
			// the CGMPI date range. For V50 only the customer is bound. The customer code is bound
			// trimmed, with one trailing space appended. fromDate and toDate must be digit strings
			// such as "20240301", or new BigDecimal throws NumberFormatException.
			if (!ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50))
				bindParameters(psSelect, cliAuto + " ", new BigDecimal(fromDate.trim()), new BigDecimal(toDate.trim()), new BigDecimal(fromDate.trim()), new BigDecimal(toDate.trim()));
			else
				bindParameters(psSelect, cliAuto + " ");
			try(ResultSet rs = psSelect.executeQuery())
			{
				while(rs.next())
				{ 
					String vatCode = rs.getString("CDIV").trim();
					String activityCode = rs.getString("TABAA").trim().isEmpty() ? "DFT" :  rs.getString("TABAA").trim(); // se vuoto, memorizzo DFT per distinguere tipo attività aziendale
					BigDecimal impo = rs.getBigDecimal("IMPO");
					// Each row is routed by the next test. It goes to the fifth-quarter list only
					// when a fifth-quarter header id exists and mapCompanyActivity maps the row's
					// activity code to a value other than N. Unmapped activity codes and those
					// mapped to N go to the period list.
					boolean isPresent = false;
					List<String> excludingValue = new ArrayList<String>();
					
					// verifico criterio per soggetto inserito
					if(maxProgIdCGLQT5 != null && (maxProgIdCGLQT5 == null || (mapCompanyActivity.get(activityCode) != null && !mapCompanyActivity.get(activityCode).equals(ItTypeQuarterEnum.N.getValue())))) 
					{
						excludingValue = getVatCodeExcludedList(vatCode);
						// cerco se riga presente ed aggiorno altrimenti inserisco
						if(!excludingValue.isEmpty() && (excludingValue.get(0).equals("E1") ||excludingValue.get(0).equals("E3")))
							// esclusione secondo parametri VP2 specificati nel record presente in configurazione
							precaricateMovementsDetailList(null, isPresent, rs, fifthQuarterMovementsDetList,  BigDecimal.ZERO, 
									BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, impo, BigDecimal.ZERO);
						else
							// memorizzo dati in lista da usare per popolare excel successivamente
							precaricateMovementsDetailList(ItVPReferenceEnum.VP2, isPresent, rs, fifthQuarterMovementsDetList,  impo, 
									BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);								
					} 
					else 
					{
						// recupero info per verificare se criterio esclusione da applicare - verifica in tabella record CDIV
						excludingValue = getVatCodeExcludedList(vatCode);	
						
						// Index 0 of the VAT code's exclusion list drives VP2 and VP4; index 1
						// drives VP3 and VP5. "E1" excludes the taxable amount, "E2" the tax, "E3"
						// both. An excluded row is still listed, with its amount moved to
						// imponibileEscluso and a null VP reference. A VAT code missing from
						// mapVATCode gives an empty list and is never excluded.
						if (!excludingValue.isEmpty() && (excludingValue.get(0).equals("E1") || excludingValue.get(0).equals("E3")))
							precaricateMovementsDetailList(null, isPresent, rs, movementsDetailList, BigDecimal.ZERO, 
									BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, impo, BigDecimal.ZERO);
						else
							precaricateMovementsDetailList(ItVPReferenceEnum.VP2, isPresent, rs, movementsDetailList, impo, 
									BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
					}		
				} 
			}		
		}
		catch(SQLException ex)
		{
			throw new SQLException("problema in reperimento dati per quadro VP2, " + ex + ", causato da " + selectDataVp2);
		}	
	}
	
	/**
	 * Recupero i valori di cui usare codici iva da escludere per quadro vp2 e vp3
	 * @param vatCode, valore con cui match con codice Iva sul database
	 * @return excludingValue, valori di cui escludere elementi per codici iva selezionati
	 */
	private static List<String> getVatCodeExcludedList(String vatCode) {
		// Returns the map's own list for an exact match on the already trimmed VAT code, otherwise
		// a new empty list.
		List<String> excludingValue = new ArrayList<String>();
		// recupero info per verificare se criterio esclusione da applicare - verifica in tabella record CDIV
		for(Map.Entry<String, List<String>> elem: mapVATCode.entrySet()) 
			if(elem.getKey().equals(vatCode)) {
				excludingValue = elem.getValue();
				break;
			}
		return excludingValue;
	}

	/**
	 * Estrazione dati per quadro VP3
	 * @param fromDate, data REGISTRAZIONE da cui partire per estrazione dei dati 
	 * @param toDate, data REGISTRAZIONE a cui partire per estrazione dei dati 
	 * @exception Exception, in caso di eccezioni
	 */
	private static void extractDataToVp3(String fromDate, String toDate) throws Exception
	{
		String selectDataVp3 = "";
		
		if (!ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50)) {
		
			// VP3 reads purchase registers and their taxable amount. Unlike VP2 it has no CGLQG
			// join and no self-invoice exclusion.
			selectDataVp3 = new StringBuilder("SELECT ").
				// query to select data from CGMOV00F 
				append("CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPOCM AS IMPO, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmov).append(", ").append(documentNumberCgmov).		
				// table reference for select
				append(" FROM ").append(CGMOV).append(" AS CGMOV ").
				// add joins
				append(addAcquistiTabGiCgmov.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				// add left join
				append(addCGLQICgmov.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmov.trim()).append(" ").
				// add condition where to extract info only for:
				// a) movimenti acquisto registazione - b)imponibile/imposta - c) movimenti di tipo IVA di debito ma non differita	
				append("WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ").
				append(" AND CGMOV.DTIVCM BETWEEN ? AND ?").
				append(" AND FLVZCM <>'E' AND FLIICM =''").
				append(" UNION ALL ").
				// query to select data from CGMPI00F 
				append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2),").
				append(" CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI,").append(" CGMPI.DTDOPI, CGMPI.IMPOPI, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmpi).append(", ").append(documentNumberCgmpi).
				// table reference for select
				append(" FROM ").append(CGMPI).append(" AS CGMPI ").
				// add joins
				append(addAcquistiTabGiCgmpi.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				// add left join
				append(addCGLQICgmpi.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmpi.trim()).append(" ").
				// add condition where since you obtain info only from movimenti che hanno gia fatto stampa estratti in database
				append("WHERE ").
				append("CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ").
				append(" AND FLVZPI <>'E' AND FLIIPI =''").
				append(" AND CGMPI.DTIVPI BETWEEN ? AND ?").toString();				
		
		} else {
			selectDataVp3 = new StringBuilder("SELECT ").
				// query to select data from CGMOV00F 
				append("CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPOCM AS IMPO, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmov).append(", ").append(documentNumberCgmov).		
				// table reference for select
				append(" FROM ").append(CGMOV).append(" AS CGMOV ").
				// add joins
				append(addAcquistiTabGiCgmov.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				// add left join
				append(addCGLQICgmov.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmov.trim()).append(" ").
				// add condition where to extract info only for:
				// a) movimenti acquisto registrazione - b) imponibile/imposta - c) movimenti di tipo IVA di debito ma non differita
				append("WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ").append(addFilterDateCgmov.trim()).append(" AND FLVZCM <>'E' AND FLIICM =''").
				append(" UNION ALL ").
				// query to select data from CGMPI00F 
				append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2),").
				append(" CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI,").append(" CGMPI.DTDOPI, CGMPI.IMPOPI, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmpi).append(", ").append(documentNumberCgmpi).
				// table reference for select
				append(" FROM ").append(CGMPI).append(" AS CGMPI ").
				// add joins
				append(addAcquistiTabGiCgmpi.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				// add left join
				append(addCGLQICgmpi.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmpi.trim()).append(" ").
				// add condition where since you obtain info only from movimenti che hanno gia fatto stampa estratti in database
				append("WHERE ").
				append("CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ").
				append(" AND FLVZPI <>'E' AND FLIIPI ='' ").append(addFilterDateCgmpi.trim()).toString();
		}
				
		try(PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp3))
		{
			// VP3, VP4 and VP5 have no customer placeholder: the two date ranges are bound only
			// when the version is not V50, and nothing is bound for V50.
			if (!ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50))
				bindParameters(psSelect, new BigDecimal(fromDate.trim()), new BigDecimal(toDate.trim()), new BigDecimal(fromDate.trim()), new BigDecimal(toDate.trim()));
			try(ResultSet rs = psSelect.executeQuery())
			{
				while(rs.next())
				{ 
					String vatCode = rs.getString("CDIV").trim();
					String activityCode = rs.getString("TABAA").trim().isEmpty() ? "DFT" :  rs.getString("TABAA").trim(); // se vuoto, memorizzo DFT per distinguere tipo attività aziendale
					BigDecimal impo = rs.getBigDecimal("IMPO");
					boolean isPresent = false;
					List<String> excludingValue = new ArrayList<String>();
					
					// verifico criterio per soggetto inserito
					if(maxProgIdCGLQT5 != null && (maxProgIdCGLQT5 == null || (mapCompanyActivity.get(activityCode) != null && !mapCompanyActivity.get(activityCode).equals(ItTypeQuarterEnum.N.getValue())))) 
					{	
						excludingValue = getVatCodeExcludedList(vatCode);
						if(!excludingValue.isEmpty() && ((excludingValue.get(1).equals("E1") ||excludingValue.get(1).equals("E3"))))
							// esclusione secondo parametri VP3 specificati nel record presente in configurazione							
							precaricateMovementsDetailList(null, isPresent, rs, fifthQuarterMovementsDetList, BigDecimal.ZERO, 
									BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, impo, BigDecimal.ZERO);
						else
							// memorizzo dati in lista da usare per popolare excel successivamente
							precaricateMovementsDetailList(ItVPReferenceEnum.VP3, isPresent, rs, fifthQuarterMovementsDetList,  BigDecimal.ZERO, 
									impo, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);			
												
					} 
					else 
					{
						// recupero info per verificare se criterio esclusione da applicare - verifica in tabella record CDIV	
						excludingValue = getVatCodeExcludedList(vatCode);
	
						// VP3 reads index 1 of the exclusion list, so any non-empty list in
						// mapVATCode needs at least two elements.
						if (!excludingValue.isEmpty() && (excludingValue.get(1).equals("E1") ||excludingValue.get(1).equals("E3")))						        			       	  
							precaricateMovementsDetailList(null, isPresent, rs, movementsDetailList, BigDecimal.ZERO, 
									BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, impo, BigDecimal.ZERO);
						else
							precaricateMovementsDetailList(ItVPReferenceEnum.VP3, isPresent, rs, movementsDetailList, BigDecimal.ZERO, 
									impo, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);			
							
					}		
				} 
			}			
		}
		catch(SQLException ex)
		{
			throw new SQLException("problema in reperimento dati per quadro VP3, " + ex + ", causato da " + selectDataVp3);
		}
				
	}
	
	/**
	 * Estrazione dati per quadro VP4
	 * @param fromDate, data REGISTRAZIONE da cui partire per estrazione dei dati 
	 * @param toDate, data REGISTRAZIONE a cui partire per estrazione dei dati 
	 * @exception Exception, in caso di eccezioni
	 */
	private static void extractDataToVp4(String fromDate, String toDate) throws Exception 
	{
		String selectDataVp4 = "";
		
		if (!ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50)) {
		
			// VP4 uses the same sales registers as VP2 but selects the tax (IMPS) as IMPO. It
			// tests FLAGSP <> 1 where VP2 tests FLAGSP = 1.
			selectDataVp4 = new StringBuilder("SELECT ").
				// query to select data from CGMOV00F 
				append("CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPSCM AS IMPO, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmov).append(", ").append(documentNumberCgmov).		
				// table reference for select
				append(" FROM ").append(CGMOV).append(" AS CGMOV ").
				// add joins
				append(addVenditeTabGiCgmov.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				append(addCGLQG.trim()).append(" ").
				// add left join
				append(addCGLQICgmov.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmov.trim()).append(" ").
				// add condition where to extract info only for:
				// a) movimenti acquisto vendita - b) solo imposta - c) movimenti di tipo IVA di debito ma non differita
				append("WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ").										
				append("AND CGMOV.DTIVCM BETWEEN ? AND ?").
				append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP <> 1) AND FLVZCM <>'E' AND FLIICM =''").
				append(" UNION ALL ").
				// query to select data from CGMPI00F 
				append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2),").
				append(" CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI,").append(" CGMPI.DTDOPI, CGMPI.IMPSPI, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmpi).append(", ").append(documentNumberCgmpi).
				// table reference for select
				append(" FROM ").append(CGMPI).append(" AS CGMPI ").
				// add joins
				append(addVenditeTabGiCgmpi.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				append(addCGLQG.trim()).append(" ").
				// add left join
				append(addCGLQICgmpi.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmpi.trim()).append(" ").
				// add condition where to extract info only for:
				// a) movimenti pro ivacassa  - b) movimenti che hanno gia fatto stampa estratti in database
				append("WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ").						
				append("AND CGMPI.DTIVPI BETWEEN ? AND ?").
				append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP <> 1) AND FLVZPI <>'E' AND FLIIPI =''").toString();	
		
		} else {	
			selectDataVp4 = new StringBuilder("SELECT ").
				// query to select data from CGMOV00F 
				append("CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPSCM AS IMPO, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmov).append(", ").append(documentNumberCgmov).		
				// table reference for select
				append(" FROM ").append(CGMOV).append(" AS CGMOV ").
				// add joins
				append(addVenditeTabGiCgmov.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				append(addCGLQG.trim()).append(" ").
				// add left join
				append(addCGLQICgmov.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmov.trim()).append(" ").
				// add condition where to extract info only for:
				// a) movimenti acquisto vendita - b) solo imposta - c) movimenti di tipo IVA di debito ma non differita
				append("WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ").append(addFilterDateCgmov.trim()).
				append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP <> 1) AND FLVZCM <>'E' AND FLIICM =''").
				append(" UNION ALL ").
				// query to select data from CGMPI00F 
				append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2),").
				append(" CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI,").append(" CGMPI.DTDOPI, CGMPI.IMPSPI, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmpi).append(", ").append(documentNumberCgmpi).
				// table reference for select
				append(" FROM ").append(CGMPI).append(" AS CGMPI ").
				// add joins
				append(addVenditeTabGiCgmpi.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				append(addCGLQG.trim()).append(" ").
				// add left join
				append(addCGLQICgmpi.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmpi.trim()).append(" ").
				// add condition where to extract info only for:
				// a) movimenti pro ivacassa  - b) movimenti che hanno gia fatto stampa estratti in database
				append("WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ").append(addFilterDateCgmpi.trim()).
				append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP <> 1) AND FLVZPI <>'E' AND FLIIPI =''").toString();
		}
		
		try(PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp4))
		{
			if (!ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50))
				bindParameters(psSelect, new BigDecimal(fromDate.trim()), new BigDecimal(toDate.trim()), new BigDecimal(fromDate.trim()), new BigDecimal(toDate.trim()));
			try(ResultSet rs = psSelect.executeQuery())
			{
				while(rs.next())
				{ 
					String vatCode = rs.getString("CDIV").trim();
					String activityCode = rs.getString("TABAA").trim().isEmpty() ? "DFT" :  rs.getString("TABAA").trim(); // se vuoto, memorizzo DFT per distinguere tipo attività aziendale
					BigDecimal impo = rs.getBigDecimal("IMPO");
					BigDecimal aliquota = rs.getBigDecimal("TAXRATE");
					
					// VP4 and VP5 skip rows whose TAXRATE is zero; VP2 and VP3 keep them.
					if (aliquota.compareTo(BigDecimal.ZERO) == 0) // se 0, non considero tupla
						continue;
					
					boolean isPresent = false;
					List<String> excludingValue = new ArrayList<String>();
					
					// verifico criterio per soggetto inserito
					if(maxProgIdCGLQT5 != null && (maxProgIdCGLQT5 == null || (mapCompanyActivity.get(activityCode) != null && !mapCompanyActivity.get(activityCode).equals(ItTypeQuarterEnum.N.getValue())))) 
					{	
						excludingValue = getVatCodeExcludedList(vatCode);
						if(!excludingValue.isEmpty() && (excludingValue.get(0).equals("E2") ||excludingValue.get(0).equals("E3")))
							// esclusione secondo parametri VP4 specificati nel record presente in configurazione		
							precaricateMovementsDetailList(null, isPresent, rs, fifthQuarterMovementsDetList, BigDecimal.ZERO, 
									BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, impo);
						else
							// memorizzo dati in lista da usare per popolare excel successivamente
							precaricateMovementsDetailList(ItVPReferenceEnum.VP4, isPresent, rs, fifthQuarterMovementsDetList, BigDecimal.ZERO,
									BigDecimal.ZERO, impo, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
						
					} 
					else 
					{
						// recupero info per verificare se criterio esclusione da applicare - verifica in tabella record CDIV	
						excludingValue = getVatCodeExcludedList(vatCode);
						
						// VP4 reads index 0 and excludes on "E2" or "E3"; the tax amount moves to
						// impostaEsclusa.
						if (!excludingValue.isEmpty() && (excludingValue.get(0).equals("E2") ||excludingValue.get(0).equals("E3")))						        			       	  
							// esclusione secondo parametri VP4 specificati nel record presente in configurazione		
							precaricateMovementsDetailList(null, isPresent, rs, movementsDetailList, BigDecimal.ZERO,
									BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, impo);
						else				        			       	  
							// memorizzo dati in lista da usare per popolare excel successivamente
							precaricateMovementsDetailList(ItVPReferenceEnum.VP4, isPresent, rs, movementsDetailList, BigDecimal.ZERO,
									BigDecimal.ZERO, impo, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
						          			       	  
					}		
				} 
			}		
		}
		catch(SQLException ex)
		{
			throw new SQLException("problema in reperimento dati per quadro VP4, " + ex + ", causato da " + selectDataVp4);
		}
			
	}
	
	/**
	 * Estrazione dati per quadro VP5
	 * @param fromDate, data REGISTRAZIONE da cui partire per estrazione dei dati 
	 * @param toDate, data REGISTRAZIONE a cui partire per estrazione dei dati 
	 * @exception Exception, in caso di eccezioni
	 */
	private static void extractDataToVp5(String fromDate, String toDate) throws Exception 
	{	
		String selectDataVp5 = "";
		
		if (!ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50)) {
		
			// IMPO for CGMOV is the tax reduced by the INDECM percentage, rounded to two decimals.
			// Example: IMPSCM 220.00 with INDECM 40 gives 220.00 − 88.00 = 132.00, and INDECM 0
			// keeps 220.00. CGMPI rows bring IMPSPI unchanged. DETFOR divides five characters of
			// TABGI by 100, e.g. "10000" gives 100.00.
			selectDataVp5 = new StringBuilder("SELECT ").
				// query to select data from CGMOV00F 
				append("CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, DECIMAL((CAST(SUBSTR(TABGI.XDATTB, 52, 5) AS NUMERIC)/100), 5, 2) AS DETFOR, ").
				// if INDECM <> 0, subtract its percentage from the tax amount
				append("CASE WHEN CGMOV.INDECM = 0 THEN CGMOV.IMPSCM ELSE CAST(CGMOV.IMPSCM - ROUND(((CGMOV.IMPSCM*CGMOV.INDECM)/100),2) AS NUMERIC(15,2)) END AS ").
				// append other remaining fields
				append("IMPO, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmov).append(", ").append(documentNumberCgmov).	
				// table reference for select
				append(" FROM ").append(CGMOV).append(" AS CGMOV ").
				// add joins
				append(addAcquistiTabGiCgmov.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				// add left join
				append(addCGLQICgmov.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmov.trim()).append(" ").
				append("WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> ''").									
				append(" AND CGMOV.DTIVCM BETWEEN ? AND ?").
				append(" AND FLVZCM <>'E' AND FLIICM =''").
				append(" UNION ALL ").
				// query to select data from CGMPI00F 
				append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA,").
				append(" DECIMAL((CAST(SUBSTR(TABGI.XDATTB, 52, 5) AS NUMERIC)/100), 5, 2) AS DETFOR,").
				append(" CGMPI.IMPSPI, CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI, CGMPI.DTDOPI, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmpi).append(", ").append(documentNumberCgmpi).
				// table reference for select
				append(" FROM ").append(CGMPI).append(" AS CGMPI ").
				// add joins
				append(addAcquistiTabGiCgmpi.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				// add left join
				append(addCGLQICgmpi.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmpi.trim()).append(" ").
				append("WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ").
				append("AND CGMPI.DTIVPI BETWEEN ? AND ?").						
				append(" AND FLVZPI <>'E' AND FLIIPI =''").toString();	
		
		} else {
			selectDataVp5 = new StringBuilder("SELECT ").
				// query to select data from CGMOV00F 
				append("CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, DECIMAL((CAST(SUBSTR(TABGI.XDATTB, 52, 5) AS NUMERIC)/100), 5, 2) AS DETFOR, ").
				// if INDECM <> 0, subtract its percentage from the tax amount
				append("CASE WHEN CGMOV.INDECM = 0 THEN CGMOV.IMPSCM ELSE CAST(CGMOV.IMPSCM - ROUND(((CGMOV.IMPSCM*CGMOV.INDECM)/100),2) AS NUMERIC(15,2)) END AS ").
				// append other remaining fields
				append("IMPO, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmov).append(", ").append(documentNumberCgmov).	
				// table reference for select
				append(" FROM ").append(CGMOV).append(" AS CGMOV ").
				// add joins
				append(addAcquistiTabGiCgmov.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				// add left join
				append(addCGLQICgmov.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmov.trim()).append(" ").
				append("WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> ''").append(addFilterDateCgmov.trim()).
				append(" AND FLVZCM <>'E' AND FLIICM =''").
				append(" UNION ALL ").
				// query to select data from CGMPI00F 
				append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA,").
				append(" DECIMAL((CAST(SUBSTR(TABGI.XDATTB, 52, 5) AS NUMERIC)/100), 5, 2) AS DETFOR,").
				append(" CGMPI.IMPSPI, CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI, CGMPI.DTDOPI, ").
				// column to get other field
				append(activityDesc).append(", ").append(vatRegisterDesc).append(", ").append(vatCodeDesc).append(", ").append(taxRate).append(", ").append(protocolNumberCgmpi).append(", ").append(documentNumberCgmpi).
				// table reference for select
				append(" FROM ").append(CGMPI).append(" AS CGMPI ").
				// add joins
				append(addAcquistiTabGiCgmpi.trim()).append(" ").
				append(addTabAa.trim()).append(" ").
				// add left join
				append(addCGLQICgmpi.trim()).append(" ").
				// add inner join TABCI
				append(addTabCiCgmpi.trim()).append(" ").
				append("WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ").append(addFilterDateCgmpi.trim()).append(" AND FLVZPI <>'E' AND FLIIPI =''").toString();	
		}
				
		try(PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp5))
		{
			if (!ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50))
				bindParameters(psSelect, new BigDecimal(fromDate.trim()), new BigDecimal(toDate.trim()), new BigDecimal(fromDate.trim()), new BigDecimal(toDate.trim()));
			try(ResultSet rs = psSelect.executeQuery())
			{
				while(rs.next())
				{ 
					String vatCode = rs.getString("CDIV").trim();
					String activityCode = rs.getString("TABAA").trim().isEmpty() ? "DFT" :  rs.getString("TABAA").trim(); // se vuoto, memorizzo DFT per distinguere tipo attività aziendale
					BigDecimal impo = rs.getBigDecimal("IMPO");
					BigDecimal aliquota = rs.getBigDecimal("TAXRATE");
					
					if (aliquota.compareTo(BigDecimal.ZERO) == 0) // se 0, non considero tupla
						continue;
					
					boolean isPresent = false;
					List<String> excludingValue = new ArrayList<String>();
					
					// verifico criterio per soggetto inserito
					if(maxProgIdCGLQT5 != null && (maxProgIdCGLQT5 == null || (mapCompanyActivity.get(activityCode) != null && !mapCompanyActivity.get(activityCode).equals(ItTypeQuarterEnum.N.getValue())))) 
					{	
						excludingValue = getVatCodeExcludedList(vatCode);
						if(!excludingValue.isEmpty() && (excludingValue.get(1).equals("E2") ||excludingValue.get(1).equals("E3")))
							// esclusione secondo parametri VP5 specificati nel record presente in configurazione		
							precaricateMovementsDetailList(null, isPresent, rs, fifthQuarterMovementsDetList, BigDecimal.ZERO, 
									BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, impo);
						else
							// memorizzo dati in lista da usare per popolare excel successivamente
							precaricateMovementsDetailList(ItVPReferenceEnum.VP5, isPresent, rs, fifthQuarterMovementsDetList, BigDecimal.ZERO,
									BigDecimal.ZERO, BigDecimal.ZERO, impo, BigDecimal.ZERO, BigDecimal.ZERO);
						
					} 
					else 
					{
						// recupero info per verificare se criterio esclusione da applicare - verifica in tabella record CDIV	
						excludingValue = getVatCodeExcludedList(vatCode);
						// VP5 reads index 1 and excludes on "E2" or "E3"; the tax amount moves to
						// impostaEsclusa.
						if (!excludingValue.isEmpty() && (excludingValue.get(1).equals("E2") ||excludingValue.get(1).equals("E3")))						        			       	  
							// esclusione secondo parametri VP5 specificati nel record presente in configurazione		
							precaricateMovementsDetailList(null, isPresent, rs, movementsDetailList, BigDecimal.ZERO,
									BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, impo);
						else				        			       	  
							// memorizzo dati in lista da usare per popolare excel successivamente
							precaricateMovementsDetailList(ItVPReferenceEnum.VP5, isPresent, rs, movementsDetailList, BigDecimal.ZERO,
									BigDecimal.ZERO, BigDecimal.ZERO, impo, BigDecimal.ZERO, BigDecimal.ZERO);
						          			       	  
					}		
				} 
			}		
		}
		catch(SQLException ex)
		{
			throw new SQLException("problema in reperimento dati per quadro VP5, " + ex + ", causato da " + selectDataVp5);
		}
	}
	
	/**
	 * Secondo quadro vp obiettivo, verifico se movimento presente, e provvedo in tal caso ad aggiornare, altrimenti inserisco
	 * @param vpReference, riferimenti dei quadri vp
	 * @param isPresent, se presente movimento per vp ciclato
	 * @param rs, risultatui query 
	 * @param movementsDetailList, lista dove aggiungere
	 * @param vp2Amount, importo per quadro vp2 obbliettivo
	 * @param vp3Amount, importo per quadro vp3 obbliettivo
	 * @param vp4Amount, importo per quadro vp4 obbliettivo
	 * @param vp5Amount, importo per quadro vp5 obbliettivo
	 * @param imponibileEscluso, se vp2 o vp3 
	 * @param impostaEsclusa, se vp4 o vp5
	 * @throws SQLException, in caso di errore
	 */
	private static void precaricateMovementsDetailList(ItVPReferenceEnum vpReference, boolean isPresent, ResultSet rs, List<MovementsDetail> movementsDetailList,
			BigDecimal vp2Amount, BigDecimal vp3Amount, BigDecimal vp4Amount, BigDecimal vp5Amount, BigDecimal imponibileEscluso, BigDecimal impostaEsclusa) throws SQLException {
		 
			// Movements are merged on VAT register, operation number, registration date and VAT
			// code; the operation year is not part of the key. The first extractor that meets a
			// key creates the entry and fixes its VP reference. createExcel runs VP2, VP3, VP4,
			// VP5 in that order, so a movement found by both VP2 and VP4 keeps the VP2 reference
			// while both amounts add up on the same row. The lookup is a linear scan, so the cost
			// grows with the square of the number of rows read.
			for (MovementsDetail elem : movementsDetailList)
				// stessi TPGI - NONP - DTRG -  CDIV
				if (elem.getVatRegister().equals(rs.getString("TPGI").trim()) && elem.getOperationNumber().compareTo(rs.getBigDecimal("NONP")) == 0 
				&& elem.getRegDate().compareTo(rs.getBigDecimal("DTRG")) == 0 && elem.getVatCode().equals(rs.getString("CDIV").trim())) 
					{
						if (vpReference != null)
							switch (vpReference) {
								// On a match the amount added is read again from the IMPO column,
								// not taken from the vpXAmount arguments. Every caller passes that
								// same IMPO value in the slot of the selected VP, so both paths
								// add the same number.
								case VP2: elem.setVp2Amount(elem.getVp2Amount().add(rs.getBigDecimal("IMPO"))); break;
								case VP3: elem.setVp3Amount(elem.getVp3Amount().add(rs.getBigDecimal("IMPO"))); break;
								case VP4: elem.setVp4Amount(elem.getVp4Amount().add(rs.getBigDecimal("IMPO"))); break;
								case VP5: elem.setVp5Amount(elem.getVp5Amount().add(rs.getBigDecimal("IMPO"))); break;
								default: break;
							}	
						else {
							// With no VP reference the row is an excluded one. Only one of the two
							// excluded amounts is non-zero: imponibile for VP2/VP3, imposta for
							// VP4/VP5. Both are added, so the other total stays unchanged.
							elem.setImponibileEscluso(elem.getImponibileEscluso().add(imponibileEscluso));
							elem.setImpostaEsclusa(elem.getImpostaEsclusa().add(impostaEsclusa));
						}
						
						isPresent = true;
						break;
					} 					
				
			// Callers always pass isPresent as false, and it only becomes true inside the loop
			// above. So a new entry is appended exactly when no key matched. A new excluded row
			// starts with a null VP reference and all four VP amounts at zero.
			if (!isPresent) // se dettaglio movimento non presente in lista, lo inserisco. Altrimenti non lo faccio
			{
				// A blank activity code is stored as "DFT", the same rule the extractors use to
				// look up mapCompanyActivity. A blank activity description is stored as "DEFAULT".
				MovementsDetail movementsDetail = new MovementsDetail(vpReference != null ? vpReference.getValue() : null, rs.getString("TABAA").trim().isEmpty() ? "DFT" :  rs.getString("TABAA").trim(), 
						(StringUtils.isEmpty(rs.getString("DESCTABAA")) ? "DEFAULT" : rs.getString("DESCTABAA").trim()), rs.getString("TPGI").trim(), rs.getString("DESCTPGI"), 
						rs.getString("CDIV").trim(), rs.getString("DESCCDIV"), rs.getBigDecimal("TAXRATE"),
						rs.getString("AAPR"), rs.getBigDecimal("NONP"), rs.getBigDecimal("NPRO"), rs.getBigDecimal("DTRG"), rs.getString("NDOC"), rs.getBigDecimal("DTDO"), 
						vp2Amount, vp3Amount, vp4Amount, vp5Amount, imponibileEscluso, impostaEsclusa);
				movementsDetailList.add(movementsDetail);
			}
	}
	
	/**
	 * JDBC parameter indexes start at 1, and values must follow the order of the ? placeholders in
	 * the statement.
	 */
	private static void bindParameters(PreparedStatement ps, Object... values) throws SQLException
	{
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
	}
	
	/**
	 * Builds the SQL fragments the four extractors concatenate, so it must run before them.
	 * Register, activity and VAT code data all come from SMTAB rows picked by XTIPTB ('01GI',
	 * '01AA', '01CI'). Sales joins need TABGI position 57 to differ from 'A'. Purchase joins need
	 * it to equal 'A' and position 51 to be non-blank. So a register feeds either VP2/VP4 or
	 * VP3/VP5. TAXRATE takes four digits at TABCI position 29 and divides by 100, e.g. "2200"
	 * becomes 22.00.
	 */
	private static void prepareSql() throws Exception
	{
		// first contidion for join table CGMOV00F
		addVenditeTabGiCgmov = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABGI ON TABGI.XTIPTB = '01GI'").append(" AND CGMOV.TPGICM = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) <>'A'").toString();
		addAcquistiTabGiCgmov = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABGI ON TABGI.XTIPTB = '01GI'").append(" AND CGMOV.TPGICM = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) = 'A'").
				append(" AND SUBSTR(TABGI.XDATTB, 51, 1) <> ''").toString();
		
		// same conditions for join table CGMPI00F
		addVenditeTabGiCgmpi = new StringBuilder("INNER JOIN ").append(SMTAB)
						.append(" AS TABGI ON TABGI.XTIPTB = '01GI'").append(" AND CGMPI.TPGIPI = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) <>'A'").toString();
		addAcquistiTabGiCgmpi = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABGI ON TABGI.XTIPTB = '01GI'").append(" AND CGMPI.TPGIPI = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) = 'A'").
				append(" AND SUBSTR(TABGI.XDATTB, 51, 1) <> ''").toString();

		// second condition for join table TABAA, valid for both tables
		addTabAa = new StringBuilder("LEFT JOIN ").append(SMTAB)
				.append(" AS TABAA ON TABAA.XTIPTB = '01AA' AND SUBSTR(TABGI.XDATTB, 77, 2) = TABAA.XCODTB ").toString();
				
		// third condition for join table TABCI
		addTabCiCgmov = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABCI ON TABCI.XTIPTB = '01CI' AND CGMOV.CDIVCM = TABCI.XCODTB ").toString();
		addTabCiCgmpi = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABCI ON TABCI.XTIPTB = '01CI' AND CGMPI.CDIVPI = TABCI.XCODTB ").toString();
				
		// fourth condition for join table CGLQG00, valid for both tables
		addCGLQG = new StringBuilder("LEFT JOIN ").append(CGLQG).append(" ON TABGAGI = TABGI.XCODTB ").toString(); 
		
		// fifth condition for join table CGLQI00, valid only for CGMOV
		addCGLQICgmov = new StringBuilder("LEFT JOIN ").append(CGLQI).append(" ON TABGACI = CDIVCM ").toString();
		
		// fifth condition for join table CGLQI00, valid only for CGMPI
		addCGLQICgmpi = new StringBuilder("LEFT JOIN ").append(CGLQI).append(" ON TABGACI = CDIVPI ").toString();	
		
		// addition to obtain description for field TABAA
		activityDesc = "SUBSTR(TABAA.XDATTB, 9) AS DESCTABAA";
				
		// addition to obtain description for field TPGI
		vatRegisterDesc = "SUBSTR(TABGI.XDATTB, 9 , 20) AS DESCTPGI";
				
		// addition to obtain description for field CDIV
		vatCodeDesc = "SUBSTR(TABCI.XDATTB, 9, 20) AS DESCCDIV";
				
		// addition to obtain and set correctly field TAXRATE
		taxRate = "DECIMAL(DECIMAL(SUBSTR(TABCI.XDATTB, 29, 4), 4)/ 100, 4, 2) AS TAXRATE";
		
		try
		{
			// Compares the toString() forms character by character, not numerically. For example
			// "V50" sorts below "V901504" because '5' < '9'. An equal version also counts as
			// greater here.
			isSmiVersionGreaterThanV901504 = ITVatDeclarationUtils.getGalileoVersion()
				.toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0;
		}
		catch(Exception ex)
		{
			throw new Exception(ex.getMessage());
		}
				
		// Below V901504, NPRO is filled from the operation number and NDOC from the NRDO field.
		// The same flag picks the column list and the NDOC header text.
		protocolNumberCgmov = isSmiVersionGreaterThanV901504 ? "CGMOV.NPROCM AS NPRO" : "CGMOV.NONPCM AS NPRO";
		protocolNumberCgmpi = isSmiVersionGreaterThanV901504 ? "CGMPI.NPROPI AS NPRO" : "CGMPI.NONPPI AS NPRO";
		documentNumberCgmov = isSmiVersionGreaterThanV901504 ? "CGMOV.NDOCCM AS NDOC" : "CGMOV.NRDOCM AS NDOC"; 
		documentNumberCgmpi = isSmiVersionGreaterThanV901504 ? "CGMPI.NDOCPI AS NDOC" : "CGMPI.NRDOPI AS NDOC"; 
	}
	
	/** 
	 * preparo sql in caso di dividere estrazioni per MESE
	 * @param dateStr, date da cui parte estrazione mensile o una delle 4 del trimestre per estrazioni trimestrali
	 * @param trimestrale, flag, dice se estrazioni trimestrale o mensile
	 * */
	private static void prepareDate(String dateStr, Boolean trimestrale) {

		// yyyyMMdd matches the numeric date fields the filter is compared with.
		DateTimeFormatter fomartDate = DateTimeFormatter.ofPattern("yyyyMMdd");; // uso il formato stabilito
		List<LocalDate> dateList = getDateFilter(dateStr, trimestrale);

		// Quarterly filter, with M the start month. Rows registered in M count only if their FLVZ
		// flag is not 'P'. Rows in M+1 and M+2 count whatever the flag. Rows in M+3 count only
		// with 'P'. Example for start 20240101: 20240101–20240131 not 'P', 20240201–20240331 any
		// flag, 20240401–20240430 'P' only.
		if (trimestrale) {
			
			// Bounds are appended as bare yyyyMMdd numbers to compare with the numeric DTRG field.
			// atEndOfMonth follows month length, e.g. 20240201 gives an upper bound of 20240229.
			// Lower bounds are the listed dates as they stand, so a start of 20240115 makes the
			// second range begin at 20240215.
			addFilterDateCgmov = new StringBuilder("AND ((CGMOV.DTRGCM BETWEEN ").append(new BigDecimal(dateList.get(0).format(fomartDate))).append(" AND " + 
								new BigDecimal(YearMonth.from(dateList.get(0)).atEndOfMonth().format(fomartDate))).
								append(" AND CGMOV.FLVZCM<>'P')").append(" OR (CGMOV.DTRGCM BETWEEN ").
								append(new BigDecimal(dateList.get(1).format(fomartDate))).
								append(" AND " + new BigDecimal(YearMonth.from(dateList.get(2)).atEndOfMonth().format(fomartDate))).
								append(" ) OR (CGMOV.DTRGCM BETWEEN ").append(new BigDecimal(dateList.get(3).format(fomartDate))).
								append(" AND " + new BigDecimal(YearMonth.from(dateList.get(3)).atEndOfMonth().format(fomartDate)))
								.append(" AND CGMOV.FLVZCM='P'))").toString();
			
			addFilterDateCgmpi = new StringBuilder("AND ((CGMPI.DTRGPI BETWEEN ").append(new BigDecimal(dateList.get(0).format(fomartDate))).append(" AND " + 
								new BigDecimal(YearMonth.from(dateList.get(0)).atEndOfMonth().format(fomartDate))).
								append(" AND CGMPI.FLVZPI<>'P')").append(" OR (CGMPI.DTRGPI BETWEEN ").
								append(new BigDecimal(dateList.get(1).format(fomartDate))).
								append(" AND " + new BigDecimal(YearMonth.from(dateList.get(2)).atEndOfMonth().format(fomartDate))).
								append(" ) OR (CGMPI.DTRGPI BETWEEN ").append(new BigDecimal(dateList.get(3).format(fomartDate))).
								append(" AND " + new BigDecimal(YearMonth.from(dateList.get(3)).atEndOfMonth().format(fomartDate)))
								.append(" AND CGMPI.FLVZPI='P'))").toString();
		
		} else {
			// Monthly filter: month M without 'P' plus month M+1 with 'P' only. Example for start
			// 20240301: 20240301–20240331 not 'P', or 20240401–20240430 with 'P'.
			addFilterDateCgmov = new StringBuilder("AND ((CGMOV.DTRGCM BETWEEN ").append(new BigDecimal(dateList.get(0).format(fomartDate))).append(" AND " + 
							new BigDecimal(YearMonth.from(dateList.get(0)).atEndOfMonth().format(fomartDate))).
							append(" AND CGMOV.FLVZCM<>'P')").append(" OR (CGMOV.DTRGCM BETWEEN ").
							append(new BigDecimal(dateList.get(1).format(fomartDate))).
							append(" AND " + new BigDecimal(YearMonth.from(dateList.get(1)).atEndOfMonth().format(fomartDate)))
							.append(" AND CGMOV.FLVZCM='P'))").toString();
			
			addFilterDateCgmpi = new StringBuilder("AND ((CGMPI.DTRGPI BETWEEN ").append(new BigDecimal(dateList.get(0).format(fomartDate))).append(" AND " + 
							new BigDecimal(YearMonth.from(dateList.get(0)).atEndOfMonth().format(fomartDate))).
							append(" AND CGMPI.FLVZPI<>'P')").append(" OR (CGMPI.DTRGPI BETWEEN ").
							append(new BigDecimal(dateList.get(1).format(fomartDate))).
							append(" AND " + new BigDecimal(YearMonth.from(dateList.get(1)).atEndOfMonth().format(fomartDate)))
							.append(" AND CGMPI.FLVZPI='P'))").toString();
		}
	}
	
	/** 
	 * recupero list di date di cui usare per filtrare estrazioni in base se mensile o trimestrale
	 * @param dateStr, date da cui parte estrazione mensile o una delle 4 del trimestre per estrazioni trimestrali
	 * @return dateList, date in formato stabilito
	 * */
	private static List<LocalDate> getDateFilter(String dateStr, Boolean trimestrale) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd"); // uso il formato stabilito
		// qui sotto converto la data dal formato stabilito, nel mio caso yyyyMMdd, in LocalDate
		LocalDate startingDate = null;
		try {
			// dateStr must be exactly yyyyMMdd, such as "20240301"; it is not trimmed here.
			startingDate = LocalDate.parse(dateStr,formatter);
		} catch(DateTimeParseException ex) {
			log.error("Data non valida: [" + dateStr + "]", ex);
			// An unparseable date is logged and yields an empty list instead of an exception.
			return Collections.emptyList();
		}
		
		// Returns the start date plus the following mesi months: 5 dates when quarterly, 3 when
		// monthly. Example: 20240115 quarterly gives 20240115, 20240215, 20240315, 20240415,
		// 20240515. plusMonths clamps the day, so 20240131 plus one month is 20240229. prepareDate
		// reads indexes 0–3 when quarterly and 0–1 when monthly.
		int mesi = trimestrale ? 4 : 2;
		List<LocalDate> dates = new ArrayList<>();
		dates.add(startingDate); // aggiungo mese stabilito
		
		for (int i = 1; i<=mesi; i++)
			dates.add(startingDate.plusMonths(i));
		
		return dates;
	}
	
	/**
	 * One entry per VAT register, operation number, registration date and VAT code. All six
	 * amounts are added to with BigDecimal.add, so none may be null; callers pass BigDecimal.ZERO
	 * for the unused ones.
	 */
	public static class MovementsDetail
	{
		private String vpReference;
		private String activityCode;
		private String activityDesc;
		private String vatRegister;
		private String vatRegisterDesc;
		private String vatCode;
		private String vatCodeDesc;
		private BigDecimal taxRate;
		private String operationYear;
		private BigDecimal operationNumber;
		private BigDecimal protocolNumber;
		private BigDecimal regDate;
		private String documentNumber;
		private BigDecimal documentDate;
		private BigDecimal vp2Amount;
		private BigDecimal vp3Amount;
		private BigDecimal vp4Amount;
		private BigDecimal vp5Amount;
		private BigDecimal imponibileEscluso;
		private BigDecimal impostaEsclusa;
		
		/**
		 * Stores every argument unchanged; the defaults "DFT" and "DEFAULT" are applied by the
		 * caller.
		 */
		public MovementsDetail(String vpReference, String activityCode, String activityDesc, String vatRegister, String vatRegisterDesc, String vatCode, String vatCodeDesc, 
				BigDecimal taxRate, String operationYear, BigDecimal operationNumber, BigDecimal protocolNumber, BigDecimal regDate, String documentNumber, BigDecimal documentDate, 
				BigDecimal vp2Amount, BigDecimal vp3Amount, BigDecimal vp4Amount, BigDecimal vp5Amount, BigDecimal imponibilEscluso, BigDecimal impostaEsclusa) {
			setVpReference(vpReference);
			setActivityCode(activityCode);
			setActivityDesc(activityDesc);
			setVatRegister(vatRegister);
			setVatRegisterDesc(vatRegisterDesc);
			setVatCode(vatCode);
			setVatCodeDesc(vatCodeDesc);
			setTaxRate(taxRate);
			setOperationYear(operationYear);
			setOperationNumber(operationNumber);
			setProtocolNumber(protocolNumber);
			setRegDate(regDate);
			setDocumentNumber(documentNumber);
			setDocumentDate(documentDate);
			setVp2Amount(vp2Amount);
			setVp3Amount(vp3Amount);
			setVp4Amount(vp4Amount);
			setVp5Amount(vp5Amount);
			setImponibileEscluso(imponibilEscluso);
			setImpostaEsclusa(impostaEsclusa);
		}
		
		public String getActivityCode() {
			return activityCode;
		}
		public void setActivityCode(String activityCode) {
			this.activityCode = activityCode;
		}
		public String getActivityDesc() {
			return activityDesc;
		}
		public void setActivityDesc(String activityDesc) {
			this.activityDesc = activityDesc;
		}
		public String getVatRegister() {
			return vatRegister;
		}
		public void setVatRegister(String vatRegister) {
			this.vatRegister = vatRegister;
		}
		public String getVatRegisterDesc() {
			return vatRegisterDesc;
		}
		public void setVatRegisterDesc(String vatRegisterDesc) {
			this.vatRegisterDesc = vatRegisterDesc;
		}
		public String getVatCode() {
			return vatCode;
		}
		public void setVatCode(String vatCode) {
			this.vatCode = vatCode;
		}
		public String getVatCodeDesc() {
			return vatCodeDesc;
		}
		public void setVatCodeDesc(String vatCodeDesc) {
			this.vatCodeDesc = vatCodeDesc;
		}
		public BigDecimal getTaxRate() {
			return taxRate;
		}
		public void setTaxRate(BigDecimal taxRate) {
			this.taxRate = taxRate;
		}
		public String getOperationYear() {
			return operationYear;
		}
		public void setOperationYear(String operationYear) {
			this.operationYear = operationYear;
		}
		public BigDecimal getOperationNumber() {
			return operationNumber;
		}
		public void setOperationNumber(BigDecimal operationNumber) {
			this.operationNumber = operationNumber;
		}
		public BigDecimal getProtocolNumber() {
			return protocolNumber;
		}
		public void setProtocolNumber(BigDecimal protocolNumber) {
			this.protocolNumber = protocolNumber;
		}
		public BigDecimal getRegDate() {
			return regDate;
		}
		public void setRegDate(BigDecimal regDate) {
			this.regDate = regDate;
		}
		public String getDocumentNumber() {
			return documentNumber;
		}
		public void setDocumentNumber(String documentNumber) {
			this.documentNumber = documentNumber;
		}
		public BigDecimal getDocumentDate() {
			return documentDate;
		}
		public void setDocumentDate(BigDecimal documentDate) {
			this.documentDate = documentDate;
		}
		public BigDecimal getVp2Amount() {
			return vp2Amount;
		}
		public void setVp2Amount(BigDecimal vp2Amount) {
			this.vp2Amount = vp2Amount;
		}
		public BigDecimal getVp3Amount() {
			return vp3Amount;
		}
		public void setVp3Amount(BigDecimal vp3Amount) {
			this.vp3Amount = vp3Amount;
		}
		public BigDecimal getVp4Amount() {
			return vp4Amount;
		}
		public void setVp4Amount(BigDecimal vp4Amount) {
			this.vp4Amount = vp4Amount;
		}
		public BigDecimal getVp5Amount() {
			return vp5Amount;
		}
		public void setVp5Amount(BigDecimal vp5Amount) {
			this.vp5Amount = vp5Amount;
		}
		public String getVpReference() {
			return vpReference;
		}
		public void setVpReference(String vpReference) {
			this.vpReference = vpReference;
		}
		public BigDecimal getImponibileEscluso() {
			return imponibileEscluso;
		}
		public void setImponibileEscluso(BigDecimal imponibileEscluso) {
			this.imponibileEscluso = imponibileEscluso;
		}
		public BigDecimal getImpostaEsclusa() {
			return impostaEsclusa;
		}
		public void setImpostaEsclusa(BigDecimal impostaEsclusa) {
			this.impostaEsclusa = impostaEsclusa;
		}
	}
}
