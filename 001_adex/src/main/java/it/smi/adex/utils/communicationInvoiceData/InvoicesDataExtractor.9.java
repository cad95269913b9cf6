package it.smi.adex.utils.communicationInvoiceData;

import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;

public class InvoicesDataExtractor {
	
	/**
	 * Built when the class is first loaded, so a current iSeries connection with a profile must
	 * already exist by then. The pattern gives an eight-digit yyyyMMdd string that is later parsed
	 * as a number.
	 */
	private static DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",
			ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
	/**
	 * Taken once at class load, so every DTESAA stamp in this JVM carries that moment rather than
	 * the time of the write.
	 */
	private static Date date = Calendar .getInstance() .getTime();
	private static String sql = "";

	/**
	 * Statements and cursors are class-wide, so every call shares them and they are reassigned on
	 * each pass.
	 */
	private static PreparedStatement ps = null;
	private static ResultSet rs = null;
	private static PreparedStatement psCgmovC = null;
	private static ResultSet rsCgmovC = null;
	private static PreparedStatement psCgmovB = null;
	private static ResultSet rsCgmovB = null;
	private static PreparedStatement psInsB = null;
	private static PreparedStatement psInsUpdA = null;

	private static boolean extractionFound = false;
	private static String selectCgdtc00fB = "";
	private static String selectCgdtc00fDB = "";
	private static String selectCgmov00fC = "";
	private static String selectCgmpi00fC = "";
	private static String insertCgdtb00f = "";
	private static String insertCgdta00f = "";
	private static BigDecimal newProgressive = null;
	private static boolean hasCgdtcWrite = false;
	
	private static final Logger log = Logger.getLogger(InvoicesDataExtractor.class);
	
	private static void prepareSupplierSqlString() {
		// COALESCE turns columns missed by the LEFT JOINs into empty strings, so readers get ''
		// instead of null.
		selectCgdtc00fDB = new StringBuilder()
				.append("SELECT COALESCE(CONTCP, '') AS CONTCP, COALESCE(CLFOCP, '') AS CLFOCP, COALESCE(CISOCA, '') AS CISOCA, COALESCE(PIVACA, '') AS PIVACA, COALESCE(CDFICA, '') AS CDFICA, COALESCE(CAPOCA, '') AS CAPOCA, COALESCE(NAZICA, '') AS NAZICA, COALESCE(DSCOCP, '') AS DSCOCP, COALESCE(NOMSCB, '') AS NOMSCB, COALESCE(COGSCB, '') AS COGSCB, COALESCE(INDICA, '') AS INDICA, COALESCE(LOCACA, '') AS LOCACA, COALESCE(PROVCA, '') AS PROVCA, COALESCE(PEFSCA, '') AS PEFSCA, COALESCE(FLALCA, '') AS FLALCA, COALESCE(INDISTAO, '') AS INDISTAO, COALESCE(CIVISTAO, '') AS CIVISTAO, COALESCE(CAPSTAO, '') AS CAPSTAO, COALESCE(COMUSTAO, '') AS COMUSTAO, COALESCE(PROVSTAO, '') AS PROVSTAO, COALESCE(NAZISTAO, '') AS NAZISTAO, COALESCE(IDFISRAF, '') AS IDFISRAF, COALESCE(IDCODRAF, '') AS IDCODRAF, COALESCE(DENOMRAF, '') AS DENOMRAF, COALESCE(NOMERAF, '') AS NOMERAF, COALESCE(COGNRAF, '') AS COGNRAF, COALESCE(XDATTB, '') AS XDATTB FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "CGPCO00F"))
				.append(" LEFT JOIN ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "CGANA00F"))
				.append(" ON CONTCP = CONTCA ")
				.append(" LEFT JOIN ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "CGANA01F"))
				.append(" ON CONTCP = CONTCB ")
				.append(" LEFT JOIN ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "FTPAE55F"))
				.append(" ON CODCLI = CONTCP ")
				.append(" LEFT JOIN ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "SMTAB00F"))
				.append(" ON XTIPTB = '01NZ' AND NAZICA = XCODTB ")
				.append("WHERE CONTCP = ?")
				.toString();
		// The column list and the VALUES placeholders must stay the same length and order as the
		// bindings that fill them.
		insertCgdtb00f = new StringBuilder()
				.append("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName( "CGDTB00F"))
				.append(" (ANNOBB, MESEBB, TPIVBB, PROGBB, CONTBB, CLFOBB, CIS1BB, PIV1BB, CDF1BB, DEN1BB, NOM1BB, COG1BB, ")
				.append("IND1BB, NUM1BB, CAP1BB, COM1BB, PRO1BB, NAZ1BB, STI1BB, STN1BB, STC1BB, STO1BB, STP1BB, STZ1BB, RFI1BB, ")
				.append("RFC1BB, RFD1BB, RFN1BB, RFG1BB, CIS2BB, PIV2BB, CDF2BB, DEN2BB, NOM2BB, COG2BB, IND2BB, NUM2BB, CAP2BB, ")
				.append("COM2BB, PRO2BB, NAZ2BB, STI2BB, STN2BB, STC2BB, STO2BB, STP2BB, STZ2BB, RFI2BB, RFC2BB, RFD2BB ,RFN2BB, ")
				.append("RFG2BB, DOGABB, STATBB, ERROBB) ")
				.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ")
				.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
				.toString();
	}
	
	private static void checkExtraction(String year, String month) {
		sql = new StringBuilder()
			.append("SELECT * FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName( "CGDTA00F"))
			.append(" WHERE ANNOAA = ?")
			.append(" AND MESEAA = ?")
			.append(" AND TPIVAA = '' AND PROGAA = 1")
			.toString();
		
		try {
			ps = StatementFactory.newPreparedStatement(sql); 
			ps.setString(1, year);
			ps.setString(2, month);
			rs = ps.executeQuery();
			if (rs.next()) {
				extractionFound=true;
			}
			else {
				// If the query throws, this flag keeps whatever value the previous call left.
				extractionFound=false;
			}
		}
		catch (SQLException e) {
			log.error("Errore in controllo se presente estrazione (CGDTA00F): "+e);
		}
		finally {
			try {
				rs.close();
				ps.close();
				rs=null;
				ps=null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - controllo se presente estrazione (CGDTA00F): "+e);
			}
		}
	}
	
	/**
	 * The parameter hides the static flag of the same name. It is true for an UPDATE of the header
	 * and false for an INSERT, and the method returns 1 either way.
	 */
	private static BigDecimal writeUpdateExtractionFileA(String year, String month, Boolean extractionFound) {
		if (extractionFound) {
			insertCgdta00f = new StringBuilder()
					.append("UPDATE ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGDTA00F"))
					.append(" SET DTESAA = ?, STATAA = ? ")
					.append(" WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ?")
					.toString();
		}
		else {
			insertCgdta00f = new StringBuilder()
					.append("INSERT INTO ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGDTA00F"))
					.append(" (ANNOAA, MESEAA, TPIVAA, PROGAA, DTESAA, DXMLAA, STATAA) VALUES (?, ?, ?, ?, ?, ?, ?)")
					.toString();
		}
		try {
			psInsUpdA = StatementFactory.newPreparedStatement(insertCgdta00f); 
			if (extractionFound) {
				dateFormatter.setValue(date);
				psInsUpdA.setBigDecimal(1,new BigDecimal(dateFormatter.getEditString()));
				// Updating an existing header resets STATAA to blank and restamps DTESAA, but
				// leaves DXMLAA untouched.
				psInsUpdA.setString(2, "");
				psInsUpdA.setBigDecimal(3, new BigDecimal(year));
				psInsUpdA.setBigDecimal(4, new BigDecimal(month));
				psInsUpdA.setString(5, "");
				psInsUpdA.setBigDecimal(6, new BigDecimal(1));
			}
			else {
				psInsUpdA.setBigDecimal(1, new BigDecimal(year));
				psInsUpdA.setBigDecimal(2, new BigDecimal(month));
				psInsUpdA.setString(3, "");
				psInsUpdA.setBigDecimal(4, new BigDecimal(1));
				dateFormatter.setValue(date);
				psInsUpdA.setBigDecimal(5, new BigDecimal(dateFormatter.getEditString()));
				// A new header starts with DXMLAA 0 and a blank STATAA.
				psInsUpdA.setBigDecimal(6, new BigDecimal(0));
				psInsUpdA.setString(7, "");
			}
			psInsUpdA.executeUpdate();
		}
		catch (SQLException e) {
			log.error("Errore in scrittura/aggiornamento file CGDTA00F: "+e);
		}
		finally {
			try {
				psInsUpdA.close();
				psInsUpdA=null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - scrittura/aggiornamento file CGDTA00F: "+e);
			}
		}
		return new BigDecimal(1);
	}
	
	private static void readInvoicesData(String year, String month, String sendType, boolean overwriteChangedData, boolean overwriteSuspendedInvoicesData, boolean correction, HashSet<SimpleRecord> elementSelect) {

		// Month must be two digits. Year plus month plus "01" and "31" brackets every yyyyMMdd day
		// of that month as a numeric range.
		BigDecimal dateFrom = new BigDecimal(new StringBuilder()
				.append(year)
				.append(month)
				.append("01")
				.toString());

		BigDecimal dateTo = new BigDecimal(new StringBuilder()
				.append(year)
				.append(month)
				.append("31")
				.toString());

		// The CGMOV00F pass runs only when its query text is non-empty.
		if (!selectCgmov00fC.equals("")) {
			
			
			try {
				psCgmovC = StatementFactory.newPreparedStatement(selectCgmov00fC); 
				psCgmovC.setBigDecimal(1,dateFrom);
				psCgmovC.setBigDecimal(2,dateTo);
				rsCgmovC = psCgmovC.executeQuery();
			}
			catch (SQLException e) {
				log.error("Errore in preparazione statement per lettura CGMOV00F: "+e);
			}
			
			preparedSqlStatement();

			// The counter starts at 1 in each pass and advances only for rows that pass the
			// filter.
			int i = 1;
			BigDecimal rowNumber = new BigDecimal("0");
			
			try {
				while (rsCgmovC.next()) {

					// Skip the rows that are not to be written
					if(rsCgmovC.getString("FLESCL").equals("S")
							|| ((rsCgmovC.getString("FLALCL").trim().equals("1") || rsCgmovC.getBigDecimal("NRRGCL").intValue()!=1) && rsCgmovC.getBigDecimal("NRRGCL").intValue()<=1)
							|| !(!(rsCgmovC.getString("TGIOCL").trim().equals("")) ||  (rsCgmovC.getString("TGIOCL").trim().equals("") && rsCgmovC.getString("CONSCL").trim().equals(""))) 
							|| (rsCgmovC.getBigDecimal("NRRGCL").intValue()!=1 && (rsCgmovC.getString("INCLCL").trim().equals("*")==false || rsCgmovC.getBigDecimal("NRRGCL").intValue()<=1))
							)
					continue;
					
					// A head row restarts the detail numbering. Detail rows are written only when
					// CDIVCL is non-blank and hasCgdtcWrite is set.
					if (rsCgmovC.getBigDecimal("NRRGCL").intValue()==1) {
						rowNumber = new BigDecimal("0");
						writeCgdtc00f(year, month, i, sendType);
					}
					else {
						if (!rsCgmovC.getString("CDIVCL").trim().isEmpty() && hasCgdtcWrite) {
							rowNumber = writeCgdtd00f(year, month, i, sendType, rowNumber);
						}
					}
					
					i++;
				}
			}
			catch (SQLException e) {
				log.error("Errore in ciclo di lettura CGMOV00F: "+e);
			}
			
			closeCursAfterCgmov();

		}

		// This pass reuses the same statement and cursor fields as the CGMOV00F pass.
		if (!selectCgmpi00fC.equals("")) {
			try {
				psCgmovC = StatementFactory.newPreparedStatement(selectCgmpi00fC); 
				psCgmovC.setBigDecimal(1,dateFrom);
				psCgmovC.setBigDecimal(2,dateTo);
				rsCgmovC = psCgmovC.executeQuery();
			}
			catch (SQLException e) {
				log.error("Errore in preparazione statement per lettura CGMPI00F: "+e);
			}
	
			preparedSqlStatement();
			int i = 1;
			BigDecimal rowNumber = new BigDecimal("0");
			try {
				while (rsCgmovC.next()) {
					
					// Skip the rows that are not to be written
					if(rsCgmovC.getString("FLESCL").equals("S")
							|| ((rsCgmovC.getString("FLALCL").trim().equals("1") || rsCgmovC.getBigDecimal("NRRGCL").intValue()!=1) && rsCgmovC.getBigDecimal("NRRGCL").intValue()<=1)
							|| (rsCgmovC.getBigDecimal("NRRGCL").intValue()!=1 && (rsCgmovC.getString("INCLCL").trim().equals("*")==false || rsCgmovC.getBigDecimal("NRRGCL").intValue()<=1))
							)
					continue;

					if (rsCgmovC.getBigDecimal("NRRGCL").intValue()==1) {
						rowNumber = new BigDecimal("0");
						writeCgdtc00f(year, month, i, sendType);		
					}
					else {
						if (!rsCgmovC.getString("CDIVCL").trim().isEmpty() && hasCgdtcWrite) {
							rowNumber = writeCgdtd00f(year, month, i, sendType, rowNumber);
						}
					}
					
					i++;
				}
			}catch (SQLException e) {
				log.error("Errore in ciclo di lettura CGMPI00F: "+e);
			}
			
			//query to write CGDTB00F
			selectCgdtc00fB = new StringBuilder()
					.append("SELECT COALESCE(CONTCP, '') AS CONTCP, COALESCE(CLFOCP, '') AS CLFOCP, COALESCE(CISOCA, '') AS CISOCA, COALESCE(PIVACA, '') AS PIVACA, COALESCE(CDFICA, '') AS CDFICA, COALESCE(CAPOCA, '') AS CAPOCA, COALESCE(NAZICA, '') AS NAZICA, COALESCE(DSCOCP, '') AS DSCOCP, COALESCE(NOMSCB, '') AS NOMSCB, COALESCE(COGSCB, '') AS COGSCB, COALESCE(INDICA, '') AS INDICA, COALESCE(LOCACA, '') AS LOCACA, COALESCE(PROVCA, '') AS PROVCA, COALESCE(PEFSCA, '') AS PEFSCA, COALESCE(FLALCA, '') AS FLALCA, COALESCE(INDISTAO, '') AS INDISTAO, COALESCE(CIVISTAO, '') AS CIVISTAO, COALESCE(CAPSTAO, '') AS CAPSTAO, COALESCE(COMUSTAO, '') AS COMUSTAO, COALESCE(PROVSTAO, '') AS PROVSTAO, COALESCE(NAZISTAO, '') AS NAZISTAO, COALESCE(IDFISRAF, '') AS IDFISRAF, COALESCE(IDCODRAF, '') AS IDCODRAF, COALESCE(DENOMRAF, '') AS DENOMRAF, COALESCE(NOMERAF, '') AS NOMERAF, COALESCE(COGNRAF, '') AS COGNRAF, COALESCE(XDATTB, '') AS XDATTB FROM ")
					.append("( SELECT DISTINCT CONTCC FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGDTC00F"))
					.append(" WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ?)")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGPCO00F"))
					.append(" ON CONTCC = CONTCP ")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGANA00F"))
					.append(" ON CONTCC = CONTCA ")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "CGANA01F"))
					.append(" ON CONTCC = CONTCB ")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "FTPAE55F"))
					.append(" ON CODCLI = CONTCC ")
					.append(" LEFT JOIN ")
					.append(SqlLibrary.getInstance().getFileLibraryName( "SMTAB00F"))
					.append(" ON XTIPTB = '01NZ' AND NAZICA = XCODTB")
					.toString();
			
			// Account rows come from the distinct CONTCC values written to CGDTC00F for this year,
			// month, send type and newProgressive. They are built only in this pass, so CGDTB00F
			// and the top-20 step run only when selectCgmpi00fC is non-empty.
			try {
				psCgmovB = StatementFactory.newPreparedStatement(selectCgdtc00fB); 
				psCgmovB.setBigDecimal(1, new BigDecimal(year));
				psCgmovB.setBigDecimal(2, new BigDecimal(month));
				psCgmovB.setString(3, sendType);
				psCgmovB.setBigDecimal(4, newProgressive);
				rsCgmovB = psCgmovB.executeQuery();
			}
			catch (SQLException e) {
				log.error("Errore in preparazione statement per lettura CGDTC00F, propedeutico alla scrittura dei conti: "+e);
			}
			
			try {
				psInsB = StatementFactory.newPreparedStatement(insertCgdtb00f); 
			}
			catch (SQLException e) {
				log.error("Errore in preparazione statement per scrittura conti in CGDTB00F: "+e);
			}
			
			try {
				// One CGDTB00F insert runs per distinct account.
				while (rsCgmovB.next()) {
					writeCgdtb00f(year, month, sendType);
				}
				
				// These run only after every account row has been inserted without an
				// SQLException: first the "1"/"F" update, then "2"/"C", then the top-20 step.
				aggiornamentofileb("1", "F", year, month, sendType);
				aggiornamentofileb("2", "C", year, month, sendType);
				setPivaTop20(year, month, sendType);
			}catch (SQLException e) {
				log.error("Errore in ciclo di lettura CGDTC00F: "+e);
			}
			closeCursAfterCgmpi();

		}
	
	}
}
