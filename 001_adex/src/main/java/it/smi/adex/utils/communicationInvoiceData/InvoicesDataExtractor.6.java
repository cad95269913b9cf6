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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class InvoicesDataExtractor {

	/**
	 * Built once at class load, with the locale of the connection profile that is current at that
	 * time.
	 */
	private static DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
	
	/**
	 * Taken once at class load, so every header written afterwards carries that day, not the day
	 * of the call.
	 */
	private static Date date = Calendar.getInstance().getTime();
	private static String sql = ""; // Query SQL
	/**
	 * These statements and SQL strings are static and shared by all calls, so calls must not
	 * overlap.
	 */
	private static PreparedStatement ps = null;	private static ResultSet rs = null;
	private static PreparedStatement psInsUpdC = null;
	private static PreparedStatement psInsD = null;
	private static PreparedStatement psUpdD = null;
	private static PreparedStatement psInsUpdA = null;
	private static String insertUpdateCgdtc00f = ""; 
	private static String insertCgdtd00f = "";
	private static String insertCgdta00f = "";
		
	// Logger
	private static final Logger log = Logger.getLogger(InvoicesDataExtractor.class);
	
	// Imposta i parametri della query nell'ordine in cui compaiono
	private static void bindParameters(PreparedStatement statement, List<Object> parameters) throws SQLException {
		for (int j = 0; j < parameters.size(); j++) {
			// JDBC placeholders count from 1, so list element 0 fills the first ?. The list must
			// follow the order of the ? marks in the SQL.
			statement.setObject(j + 1, parameters.get(j));
		}
	}
	
	// Scrive in CGDTA00F una testata con il progressivo successivo e lo restituisce
	private static BigDecimal writeForAnnulmentOrCorrectionA(String year, String month, String sendType, BigDecimal progressive) {
		
		BigDecimal newProgressive = null;
		
		sql = "SELECT MAX(PROGAA) AS PROGAA FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") + " WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ?";
		
		try{
			
			// Query per recuperare l'ultimo progressivo
			ps = StatementFactory.newPreparedStatement(sql);
			ps.setString(1, year);
			ps.setString(2, month);
			ps.setString(3, sendType);
			rs = ps.executeQuery();
			// MAX always returns exactly one row, holding null when nothing matches, so next()
			// needs no check.
			rs.next();
			
			if(rs.getBigDecimal("PROGAA") != null){			
				// A MAX of 7 gives 8, and no previous header gives 1. Any fraction is dropped by
				// intValue().
				newProgressive = new BigDecimal(String.valueOf(rs.getBigDecimal("PROGAA").intValue()+1));				
			}
			else
				newProgressive = new BigDecimal(String.valueOf(1));
			
			insertCgdta00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") + " (ANNOAA, MESEAA, TPIVAA, PROGAA, DTESAA, DXMLAA, STATAA) " + 
					 "VALUES (?, ?, ?, ?, ?, ?, ?)";
			
			psInsUpdA = StatementFactory.newPreparedStatement(insertCgdta00f);
			psInsUpdA.setString(1, year);
			psInsUpdA.setString(2, month);
			psInsUpdA.setString(3, sendType);
			psInsUpdA.setBigDecimal(4, newProgressive);
			dateFormatter.setValue(date);
			// DTESAA holds the date as an 8-digit yyyyMMdd number.
			psInsUpdA.setBigDecimal(5, new BigDecimal(dateFormatter.getEditString()));
			psInsUpdA.setBigDecimal(6, new BigDecimal(0));
			psInsUpdA.setString(7, "");
			psInsUpdA.executeUpdate();			
			
		}
		catch(SQLException e){
			log.error("Errore in scrittura file CGDTA00F per rettifica o annullamento: " + e);
		}
		finally{
			try{
				if(ps != null) ps.close();
				if(rs != null) rs.close();
				ps=null; rs=null;
				if(psInsUpdA != null) psInsUpdA.close();
			}
			catch(SQLException e){
				log.error("Errore in chiusura cursori - scrittura file CGDTA00F per rettifica o annullamento: " + e);
			}
		}
		
		return newProgressive;
	}
	
	// Duplica in CGDTC00F i documenti selezionati come annullamento e contrassegna i record precedenti come annullati
	private static boolean writeForAnnulmentC(String year, String month, String sendType, BigDecimal progressive, BigDecimal newProgressive, HashSet<SimpleRecord> elementSelect) {
		
		String filters = null;
		Boolean firstFilter = true;
		PreparedStatement psCheck = null; ResultSet rsCheck = null;
		// This local sql hides the static field, which stays untouched in this method.
		String sql = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " t0";
		List<Object> checkParameters = new ArrayList<Object>();
		List<Object> filterParameters = new ArrayList<Object>();
		
		Iterator iterator = elementSelect.iterator();
		while (iterator.hasNext()) {
			
			SimpleRecord record = (SimpleRecord) iterator.next();

			if(firstFilter)
				sql = sql.trim() + " WHERE ((t0.TPGICC = ? AND t0.AAPRCC = ? AND t0.NONPCC = ?)";
			else
				sql = sql.trim() + " OR (t0.TPGICC = ? AND t0.AAPRCC = ? AND t0.NONPCC = ?)";
			
			checkParameters.add(record.get("TPGICC"));
			checkParameters.add(record.get("AAPRCC"));
			checkParameters.add(record.get("NONPCC"));
				
			firstFilter = false;
		}
		
		// This closes the parenthesis opened by the first filter. The check finds 'A' rows for a
		// selected document where a row with the same type, key and ANNUCC is not yet sent (STATCC
		// <> 'I') or has an empty CDFRCC or IDFICC.
		sql = sql.trim() + ") AND t0.TPIVCC = 'A' AND EXISTS (SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + 
				" t1 WHERE t1.TPIVCC = t0.TPIVCC AND (t1.STATCC <> 'I' OR t1.CDFRCC = '' OR T1.IDFICC = '')" +
				" AND t0.TPGICC = t1.TPGICC AND t0.AAPRCC = t1.AAPRCC AND t0.NONPCC = t1.NONPCC AND t0.ANNUCC = t1.ANNUCC)";
		
		try{
			// Verifica la presenza di annullamenti precedenti non ancora inviati o privi di codice SDI
			psCheck = StatementFactory.newPreparedStatement(sql);
			bindParameters(psCheck, checkParameters);
			rsCheck = psCheck.executeQuery();
			
			if(rsCheck.next()) {
				
				// Display.getCurrent() is non-null only on the SWT UI thread, so this method has
				// to be called from that thread.
				MessageBox mb = new MessageBox (Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				mb.setMessage("Non è possibile effettuare un reinvio per annullamento di documenti precedentemente annullati, non ancora inviati e privi di un codice di invio SDI.");
				mb.open();
				return false;					
			}
		}
		catch(SQLException e){
			e.printStackTrace();
		}
				
		firstFilter = true;
		
		// With an empty send type the file id IDFICC/POSICC is copied into IDFOCC/POSOCC;
		// otherwise the existing IDFOCC/POSOCC and RETTCC are carried over. New rows get type 'A',
		// the new progressive, ANNUCC 0, and empty STATCC, IDFICC and CDFRCC.
		if(sendType.equals("")) {
			
			insertUpdateCgdtc00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " (ANNOCC, MESECC, TPIVCC, PROGCC, EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, " +
					"NPROCC, DTCICC, TOTACC, STATCC, NMFLCC, RETTCC, ANNUCC, IDFICC, POSICC, IDFOCC, POSOCC, DOGACC, CONTCC, " +
					"FRFOCC, CDFRCC, TPINCC, MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC) " +
					" SELECT ANNOCC, MESECC, 'A', " + newProgressive +
					", EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, " +
					"NPROCC, DTCICC, TOTACC, '', '', '', 0, '', 0, IDFICC, POSICC, DOGACC, CONTCC, " +
					"FRFOCC, '', '', MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F");
		}
		else {
			
			insertUpdateCgdtc00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " (ANNOCC, MESECC, TPIVCC, PROGCC, EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, " +
					"NPROCC, DTCICC, TOTACC, STATCC, NMFLCC, RETTCC, ANNUCC, IDFICC, POSICC, IDFOCC, POSOCC, DOGACC, CONTCC, " +
					"FRFOCC, CDFRCC, TPINCC, MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC) " +
					" SELECT ANNOCC, MESECC, 'A', " + newProgressive +
					", EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, " +
					"NPROCC, DTCICC, TOTACC, '', '', RETTCC, 0, '', 0, IDFOCC, POSOCC, DOGACC, CONTCC, " +
					"FRFOCC, '', '', MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F");
		}
		
		
		iterator = elementSelect.iterator();
		while (iterator.hasNext()) {
			
			SimpleRecord record = (SimpleRecord) iterator.next();

			if(firstFilter)
				filters = " WHERE (ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ? AND STATCC = 'I' " +
						" AND IDFICC <> ''" + " AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ?)";
			else
				filters = filters.trim() + " OR (ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ? AND STATCC = 'I'" +
						" AND IDFICC <> ''" + " AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ?)";
			
			// Eight values per record, in the order of the placeholders in the group above. The
			// INSERT and the UPDATE both reuse this list.
			filterParameters.add(year);
			filterParameters.add(month);
			filterParameters.add(sendType);
			filterParameters.add(progressive);
			filterParameters.add(record.get("TPGICC"));
			filterParameters.add(record.get("AAPRCC"));
			filterParameters.add(record.get("NONPCC"));
			filterParameters.add(record.get("ANNUCC_NUM").toString());
			
			firstFilter = false;
		}
		
		
		if(filters != null) insertUpdateCgdtc00f = insertUpdateCgdtc00f.trim() + " " + filters;		
		
		// The INSERT must run before the UPDATE below. Both use the same filter, which matches on
		// the old ANNUCC value, so once ANNUCC has changed the source rows no longer match.
		try{
			psInsUpdC = StatementFactory.newPreparedStatement(insertUpdateCgdtc00f);
			bindParameters(psInsUpdC, filterParameters);
			psInsUpdC.executeUpdate();			
		}
		catch(SQLException e){
			log.error("Errore in scrittura file CGDTC00F per annullamento: " + e);
		}
		finally{
			try{
				if(psInsUpdC != null) psInsUpdC.close();
			}
			catch(SQLException e){
				log.error("Errore in chiusura cursori - scrittura file CGDTC00F per annullamento: " + e);
			}
			psInsUpdC = null;
		}
		
		// Update delle righe invece: si prova con valori crescenti di ANNUCC finché l'update riesce
		int i = 1;
		
		// The loop leaves only through break, after an UPDATE succeeds; every SQLException,
		// whatever its cause, retries with the next ANNUCC value, starting from 1.
		while(i != 0){
			
			// Rows just inserted have STATCC '' and IDFICC '', so the STATCC = 'I' AND IDFICC <>
			// '' filter never picks them up here.
			insertUpdateCgdtc00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " SET ANNUCC = " + i;
			
			if(filters != null) insertUpdateCgdtc00f = insertUpdateCgdtc00f.trim() + " " + filters;
			
			try{
				psInsUpdC = StatementFactory.newPreparedStatement(insertUpdateCgdtc00f);
				bindParameters(psInsUpdC, filterParameters);
				psInsUpdC.executeUpdate();
				break;
			}
			catch(SQLException e){
				i++;
			}
			finally{
				try{
					if(psInsUpdC != null) psInsUpdC.close();
				}
				catch(SQLException e){
					log.error("Errore in chiusura cursori - contrassegno record precedenti (CGDTC00F) come annullati: " + e);
				}
				psInsUpdC = null;
			}
		}
		
		// true only means no blocking annulment was found. SQL errors in the steps above are
		// logged, not returned.
		return true;
	}
	
	
	// Duplica in CGDTD00F i dettagli dei documenti selezionati come annullamento e contrassegna i record precedenti come annullati
	private static void writeForAnnulmentD(String year, String month, String sendType, BigDecimal progressive, BigDecimal newProgressive, HashSet<SimpleRecord> elementSelect) {
		
		String filters = null;
		Boolean firstFilter = true;
		List<Object> filterParameters = new ArrayList<Object>();
		
		insertCgdtd00f = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " (ANNODD, MESEDD, TPIVDD, PROGDD, TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, NATEDD, " + 
				" NATUDD, DETRDD, DEDUDD, STATDD, MANUDD, ERRODD, DT01DD, DTMNDD, UTENDD, RETTDD, ANNUDD) " + 					
				" SELECT ANNODD, MESEDD, 'A', " + newProgressive + 
				", TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, NATEDD, NATUDD, DETRDD, " + 
				"DEDUDD, '', MANUDD, ERRODD, DT01DD, DTMNDD, UTENDD, RETTDD, 0 FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F");
		
		
		Iterator iterator = elementSelect.iterator();
		while (iterator.hasNext()) {
			
			SimpleRecord record = (SimpleRecord) iterator.next();
			
			// Only documents with a file id are copied, in line with the IDFICC <> '' condition
			// used for CGDTC00F.
			if(!record.get("IDFICC").equals("")) {

				// Both ANNUDD = 0 and ANNUDD = ? apply, so a detail row matches only when the
				// record's ANNUCC_NUM is "0".
				if(firstFilter)
					filters = " WHERE (ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ? AND STATDD = 'I' AND ANNUDD = 0" + 
						" AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ? AND ANNUDD = ?)";
				else
					filters = filters.trim() + " OR (ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ?" + 
							" AND STATDD = 'I' AND ANNUDD = 0 AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ?" + 
							" AND ANNUDD = ?)";
				
				filterParameters.add(year);
				filterParameters.add(month);
				filterParameters.add(sendType);
				filterParameters.add(progressive);
				filterParameters.add(record.get("TPGICC"));
				filterParameters.add(record.get("AAPRCC"));
				filterParameters.add(record.get("NONPCC"));
				filterParameters.add(record.get("ANNUCC_NUM").toString());

				firstFilter = false;
			}
		}
		
		// uscendo dal ciclo devo andare a modificare il filtro e il marker ANNUDD
		if(filters != null && !filters.equals("")) {
			
			insertCgdtd00f = insertCgdtd00f.trim() + " " + filters;
			
		try{
				psInsD = StatementFactory.newPreparedStatement(insertCgdtd00f);
				bindParameters(psInsD, filterParameters);
				psInsD.executeUpdate();
			}
			catch(SQLException e){
				log.error("Errore in scrittura file CGDTD00F per annullamento: " + e);
			}
			finally{
				try{
					if(psInsD != null) psInsD.close();
				}
				catch(SQLException e){
					log.error("Errore in chiusura cursori - scrittura file CGDTC00F per annullamento: " + e);
				}
				psInsD = null;
			}
		}				
		
		// eseguo anche un'update
		if(filters != null && !filters.equals("")) {
			
			// Update delle righe invece: si prova con valori crescenti di ANNUDD finché l'update riesce
			int i = 1;
				
			while(i != 0){
				
				insertCgdtd00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " SET ANNUDD = " + i;
					
				insertCgdtd00f = insertCgdtd00f.trim() + " " + filters;
				
				try{
					psUpdD = StatementFactory.newPreparedStatement(insertCgdtd00f);
					bindParameters(psUpdD, filterParameters);
					psUpdD.executeUpdate();
					break;
				}
				catch(SQLException e){
					i++;
				}
				finally{
					try{
						if(psUpdD != null) psUpdD.close();
					}
					catch(SQLException e){
						log.error("Errore in chiusura cursori - contrassegno record precedenti (CGDTD00F) come annullati: " + e);
					}
					psUpdD = null;
				}
			}
		}
	}
	}
