package it.smi.adex.utils.itVatDeclaration;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.ManagementF24RecordA;
import it.smi.adex.entity.ManagementF24RecordM;
import it.smi.adex.entity.ManagementF24RecordV;
import it.smi.adex.entity.ManagementF24RecordV1;
import it.smi.adex.entity.ManagementF24RecordV2;
import it.smi.adex.entity.ManagementF24RecordV3;
import it.smi.adex.entity.ManagementF24RecordV4;
import it.smi.adex.entity.ManagementF24RecordV5;
import it.smi.adex.entity.ManagementF24RecordV6;
import it.smi.adex.entity.ManagementF24RecordVT;
import it.smi.adex.entity.ManagementF24RecordZ;
import it.smi.adex.enums.ManagementF24CheckListElement;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ManagementF24Utils
{
	private static final String F24A000F = "F24A000F";
	private static final String F24S000F = "F24S000F";
	/**
	 * Gives a 14-digit value, year first, so larger numbers in DATAORA are later times.
	 */
	final static java.text.SimpleDateFormat isoDateTimeFormat = new java.text.SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Cancella i record associati ad una acquisizione.
	 * 
	 * @param progId
	 * @throws SQLException
	 */
	public static void deleteExtraction(BigDecimal progId) throws SQLException{
		ManagementF24RecordA recordA = new ManagementF24RecordA(progId);
		ManagementF24RecordM recordM = new ManagementF24RecordM(progId);
		ManagementF24RecordV recordV = new ManagementF24RecordV(progId);
		ManagementF24RecordVT recordVT = new ManagementF24RecordVT(progId);
		ManagementF24RecordV1 recordV1 = new ManagementF24RecordV1(progId);
		ManagementF24RecordV2 recordV2 = new ManagementF24RecordV2(progId);
		ManagementF24RecordV3 recordV3 = new ManagementF24RecordV3(progId);
		ManagementF24RecordV4 recordV4 = new ManagementF24RecordV4(progId);
		ManagementF24RecordV5 recordV5 = new ManagementF24RecordV5(progId);
		ManagementF24RecordV6 recordV6 = new ManagementF24RecordV6(progId);
		// Order matters: detail rows keyed by the header go first and record A goes last. If any
		// step throws, the header row survives, so the extraction can still be found and the
		// delete run again.
		recordV1.deleteRecordForProgHeader();
		recordV2.deleteRecordForProgHeader();
		recordV3.deleteRecordForProgHeader();
		recordV4.deleteRecordForProgHeader();
		recordV5.deleteRecordForProgHeader();
		recordV6.deleteRecordForProgHeader();
		recordVT.deleteRecordForProgHeader();
		recordV.deleteRecord();
		recordM.deleteRecord();
		// Also removes the activity rows, so a new extraction with the same progId starts with no
		// section marked as done.
		deleteFile(F24S000F, progId);
		recordA.deleteRecord();
	}

	/**
	 * Ritorna "true" se almeno uno dei seguenti inidicatori vale "true":<br>
	 * <br>
	 * -FiscalityEnvironment.isBaseModuleExpired<br>
     * -FiscalityEnvironment.isVatDeclarationITModuleExpired<br>
     * 
	 * @return
	 */
	public static boolean isModuleExpired(){
		boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
		boolean managementF24ModuleExpired = FiscalityEnvironment.isVatDeclarationITModuleExpired();
		if(baseModuleExpired || managementF24ModuleExpired){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Cancella il record dal file dato per progId
	 * 
	 * @param fileName
	 * @param progId
	 * @throws SQLException
	 */
	public static void deleteFile(String fileName, BigDecimal progId) throws SQLException{
		String sql = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(fileName) + " WHERE PROGTST = ?";
		int index = 0;
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql)){
			// JDBC parameters start at 1, so the pre-increment sets the first placeholder.
			ps.setBigDecimal(++index, progId);
			ps.executeUpdate();
		}catch(SQLException e){
			throw new SQLException("Errore in cancellazione F24 per file :" + fileName + " per progID: " + progId, e);
		}
	}

	/**
	 * Ritorna true se il record di conferma non è presente
	 * 
	 * @param isRecOfConfirmPresent
	 * @return
	 */
	public static boolean isViewEnabled(boolean isRecOfConfirmPresent){
		// Returns the negation of the flag: viewing is allowed only while no confirmation record
		// exists.
		if(!isRecOfConfirmPresent){//per record di conferma presente non viene ammesso il caso d' uso
			return true;
		}
		return false;
	}
	
	/**
	 * Per il progHeader indicato inserisce il record per indicare l' effettuazione
	 * di una determinata operazione
	 * 
	 * @param headerProgId
	 * @param actyvityName
	 * @throws SQLException
	 */
	public static void progressActivityFile(BigDecimal headerProgId, ManagementF24CheckListElement actyvityName) throws SQLException{
		// The user name is stored in upper case, whatever case the connection reports.
		String user = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		// The formatted timestamp has only digits, so it converts directly to the numeric DATAORA
		// column.
		BigDecimal currentDateTimeBD = new BigDecimal(isoDateTimeFormat.format(Calendar.getInstance().getTime()));
		String sql = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(F24S000F) 
				+ "(PROGTST, TIPOATT, UTENTE, DATAORA)" 
				+ " VALUES (?, ?, ?, ?)";
		int idx = 0;
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql)){
			ps.setBigDecimal(++idx, headerProgId);
			ps.setString(++idx, actyvityName.getActivityName());
			ps.setString(++idx, user);
			ps.setBigDecimal(++idx, currentDateTimeBD);
			ps.executeUpdate();
		}catch(SQLException e){
			throw new SQLException("Errore in inserimento record a nel file F24S000F, "+ e + ", causato da "+sql);
		}
	}

	/**
	 * Ritorna "true" se esisite il record in fileName per la where condition
	 * data
	 * 
	 * @param fileName
	 * @param whereAdd
	 * @return
	 * @throws SQLException 
	 */
	public static boolean checkIfRecordPresent(String fileName, String whereAdd) throws SQLException{
		boolean exist = false;
		// whereAdd is appended right after the table name, so it must begin with a space, such as
		// " WHERE ...". An empty string counts every row in the file.
		String sqlPresentRecog = "SELECT COUNT(*) FROM " + SqlLibrary.getInstance().getFileLibraryName(fileName)   
				+ whereAdd;
		
		try( PreparedStatement ps =  StatementFactory.newReadOnlyPreparedStatement(sqlPresentRecog)) {
			try(ResultSet rs = ps.executeQuery()){
				if(rs.next()){
					// COUNT(*) always returns one row; any count above zero means present.
					exist = (rs.getInt(1) == 0)? false: true;
				}
			}
		} catch (SQLException e) {
			throw new SQLException("Errore nel verificare se esiste un record nel file "+fileName
					+", "+e+", causato da "+sqlPresentRecog);
		}
		return exist;
	}
	
	/**
	 * Ritorna il numero di record per fileName con la where condition
	 * data
	 * 
	 * @param fileName
	 * @param whereAdd
	 * @return
	 * @throws SQLException 
	 */
	public static int getNumberRecords(String fileName, String whereAdd) throws SQLException{
		int count = 0;
		// Same rule as checkIfRecordPresent for whereAdd. Returns 0 if no row is read.
		String sqlPresentRecog = "SELECT COUNT(*) AS COUNT FROM " + SqlLibrary.getInstance().getFileLibraryName(fileName)   
				+ whereAdd;
		
		try( PreparedStatement ps =  StatementFactory.newReadOnlyPreparedStatement(sqlPresentRecog)) {
			try(ResultSet rs = ps.executeQuery()){
				if(rs.next()){
					count = rs.getInt("COUNT");
				}
			}
		} catch (SQLException e) {
			throw new SQLException("Errore nel conteggio record nel file "+fileName
					+", "+e+", causato da "+sqlPresentRecog);
		}
		return count;
	}

	/**
	 * Aggiorna i campi NOMEFILE e STATO per il record di tipo A con progHeader
	 * indicato. Si supponga di settare i campi con stringhe vuote per reintrodurre
	 * la possibilità di modificare il record
	 * 
	 * @param progHeader
	 * @param fileNameTxt
	 * @param status
	 * @throws SQLException 
	 */
	public static void updateStatusFileA(BigDecimal progHeader, String fileNameTxt, String status) throws SQLException{
		String sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(F24A000F) 
				+ " SET STATO = ?, NOMEFILE = ?"
				+ " WHERE PROGID = ?";
		int idx = 0;
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(sql)){
			ps.setString(++idx, status);
			ps.setString(++idx, fileNameTxt);
			ps.setBigDecimal(++idx, progHeader);
			ps.executeUpdate();
		}catch(SQLException e){
			throw new SQLException("Errore in aggiornamento nome e stato per creazione txt delega: "+e+
					"causata da "+sql);
		}
	}

	/**
	 * Ritorna true se almeno uno dei seguenti indicatori è vero:<br>
	 * <br>
	 * -moda è attivo<br>
	 * -cantieri è attivo<br>
	 * 
	 * @return
	 */
	public static boolean isModaOrCantieriActived(){
		boolean moda = SettingsUtils.isModaActive();
		boolean cantieri = SettingsUtils.isCantieriActive(false); 
		if(moda || cantieri){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Per il progHeader indicato si cancella il record di tipo Z (se presente), i record di tipo VT,
	 * i record di F24S000F e si aggiornano i campi NOMEFILE e STATO per il record di tipo A da stringa
	 * vuota tutti e due per reintrodurre la possibilità di modificare il record
	 * 
	 * @param progId
	 * @throws SQLException 
	 */
	public static void activeModify(BigDecimal progId) throws SQLException{
		ManagementF24RecordZ recordZ = new ManagementF24RecordZ(progId);
		// Record Z, the VT rows and the activity rows are removed before A is reopened, so no
		// section stays marked as confirmed.
		recordZ.deleteRecord();
		ManagementF24RecordVT recordVT = new ManagementF24RecordVT(progId);
		recordVT.deleteRecordForProgHeader();
		deleteFile(F24S000F, progId);
		// Blank STATO and NOMEFILE mark record A as editable again. This undoes the state left by
		// the text file creation.
		updateStatusFileA(progId, "", "");
	}

	/**
	 * Ritorna true se per ogni ManagementF24CheckListElement,
	 * per la record presa nel param. recHeader, ha in nella tabella F24S000F almeno un
	 * record di tipo Conferma
	 * 
	 * @param recHeader
	 * @return
	 * @throws SQLException 
	 */
	public static boolean areAllSectionsConfirmed(SimpleRecord recHeader) throws SQLException{
		String whereAddProgr = "";
		String whereAddProgHeader = " WHERE PROGTST = "+recHeader.getBigDecimal("F24A000F.PROGID");
		for(ManagementF24CheckListElement elem : ManagementF24CheckListElement.values()){
			switch (elem) {
				case FRONTESPIZIO:
					// The FRONTESPIZIO file is matched on its own PROGID, while every other
					// section file is matched on PROGTST, the header's id.
					whereAddProgr = " WHERE PROGID = "+recHeader.getBigDecimal("F24A000F.PROGID");
					break;
				default:
					whereAddProgr = " WHERE PROGTST = "+recHeader.getBigDecimal("F24A000F.PROGID");
					break;
			}
			
			// A section counts as unconfirmed only if it has a file name, that file holds at least
			// one row for this header, and F24S000F has no row with the section's activity name.
			// Sections with no file name or no rows are skipped, so they never block confirmation.
			if(StringUtils.isNotEmpty(elem.getFileName())
                            && (getNumberRecords(elem.getFileName(), whereAddProgr) > 0)
                            && !checkIfRecordPresent(F24S000F, whereAddProgHeader + " AND TIPOATT = '"+elem.getActivityName()+"'")){
				return false;
			}
		}
		// Also reached when no section has data, so a header with nothing extracted counts as
		// fully confirmed.
		return true;
	}
	
}
