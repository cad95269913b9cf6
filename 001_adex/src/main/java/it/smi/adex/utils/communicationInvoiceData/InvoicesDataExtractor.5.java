package it.smi.adex.utils.communicationInvoiceData;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")

public class InvoicesDataExtractor {

	private static PreparedStatement ps = null;
	private static ResultSet rs = null;
	private static String  insertUpdateCgdtc00f="";
	private static String  insertUpdateCgdtb00f="";
	private static String  insertCgdtd00f="";
	private static final Logger log = Logger.getLogger(InvoicesDataExtractor.class);

	/**
	 * Copies the status 'I' headers of IdSdi that are not yet annulled under the new
	 * year/month/sendType/progressive key. It then stamps the sources with the next annulment
	 * number. It returns false at the first failing step and leaves earlier writes in place.
	 */
	private static boolean writeForGlobalAnnulmentC(String year, String month,	String sendType, BigDecimal progressive,String IdSdi){
	  try {
		String insertCgdtc00f = "INSERT INTO "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+
				" (ANNOCC, MESECC, TPIVCC, PROGCC, EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, "
				+ "NPROCC, DTCICC, TOTACC, STATCC, NMFLCC, RETTCC, ANNUCC, IDFICC, POSICC, IDFOCC, POSOCC, DOGACC, CONTCC, "+
			    "FRFOCC, CDFRCC, TPINCC, MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC) "
			    +" SELECT ?, ?, ?, ?, EMRCCC, TPDCCC, DTDCCC, NRDCCC, NDOCCC, DTRGCC, TPGICC, AAPRCC, NONPCC, "+
			    "NPROCC, DTCICC, TOTACC, '', '', '', 0, '', 0, IDFICC, POSICC, DOGACC, CONTCC, "+
			    "FRFOCC, '', '', MANUCC, ERROCC, DT01CC, DTMNCC, UTENCC, CAUSCC, IDTRCC, CDCACC, ESIGCC FROM "+
			    SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE IDFICC = ? AND STATCC = 'I' AND ANNUCC=0";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertCgdtc00f)) {

          // The first four placeholders fill the select list and the fifth is the WHERE id, so the
          // setter order must follow the SQL text.
          ps.setString(1, year);
          ps.setString(2, month);
          ps.setString(3, sendType);
          ps.setBigDecimal(4, progressive);
          ps.setString(5, IdSdi);
          try {
            ps.executeUpdate();
          } catch(SQLException s) {
			log.error("Errore in scrittura file "+insertCgdtc00f+" per annullamento globale causato da : "+s);
			return false;
          }

		} catch(SQLException s) {

			log.error("Errore in scrittura file "+insertCgdtc00f+" per annullamento globale: "+s);
			return false;
		}


		int nextAnnulment =0;

		// The number is scoped to the year only, across all months and send types. With no rows
		// MAX is NULL, getInt gives 0, and the first annulment is 1. A max of 4 gives 5.
		String selectCGDTC00f = "SELECT MAX(ANNUCC) AS ANNUCC FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+
		                           " WHERE ANNOCC = ? ";
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(selectCGDTC00f)) {

          ps.setString(1, year);

          try (ResultSet rs = ps.executeQuery()) {
            if (rs.next())
              nextAnnulment = rs.getInt("ANNUCC") + 1; }
          catch (Exception e) {
          	log.error("Errore in reperimento massimo annullato esecuzione: "+selectCGDTC00f+" per annullamento globale causato da "+e);
          	return false;
		        }

		} catch (Exception e) {
			log.error("Errore in select massimo annullato : "+selectCGDTC00f+" per annullamento globale causato da "+e);
			return false;

		}

		// This must run after the insert above, because the insert selects only source rows with
		// ANNUCC=0. The copies carry '' in IDFICC and the id in IDFOCC, so IDFICC = ? marks only
		// the source rows.
		String insertUpdateCgdtc00f = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+ " SET ANNUCC = ? WHERE IDFICC = ? AND ANNUCC=0";
	 try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertUpdateCgdtc00f)) {
	    ps.setInt(1, nextAnnulment);
	    ps.setString(2, IdSdi);

	    try {
	      ps.executeUpdate();
	    }
	    catch(SQLException s) {
	    	log.error("Errore in esecuzione aggiornamento record per annullamento globale: "
		    +insertUpdateCgdtc00f +" causato da "+s);
	      return false;
	    }
	    }
	    catch(SQLException s) {
	    	log.error("Errore in aggiornamento record per annullamento globale: "
		    +insertUpdateCgdtc00f +" causato da "+s);
	      return false;
		  }
		return true;
	  } catch (Throwable undeclared) {
		// rethrows any checked exception without declaring it
		throw rethrow$(undeclared);
	  }
	}

	/**
	 * Does the same as the header step for detail rows, matched to their header on year, month,
	 * sendType, progressive, TPGI, AAPR and NONP.
	 */
	private static boolean writeForGlobalAnnulmentD(String year, String month,	String sendType, BigDecimal progressive,String IdSdi){
	  try {
		String insertCgdtd00f = "INSERT INTO "+SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+
				" (ANNODD, MESEDD, TPIVDD, PROGDD, TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, NATEDD, "
				+" NATUDD, DETRDD, DEDUDD, STATDD, MANUDD, ERRODD, DT01DD, DTMNDD, UTENDD, RETTDD, ANNUDD) "
			    +" SELECT ?, ?, ?, ?, TPGIDD, AAPRDD, NONPDD, IDRGDD, IMIPDD, IMPODD, ALIQDD, NATEDD, NATUDD, DETRDD, "+
			    "DEDUDD, '', MANUDD, ERRODD, DT01DD, DTMNDD, UTENDD, RETTDD, 0 FROM "+
			   	SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+" WHERE EXISTS "+
			   	"(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE IDFICC= ?"+
			   	" AND STATCC = 'I' AND ANNOCC= ANNODD AND MESECC= MESEDD AND TPIVCC=TPIVDD AND PROGCC=PROGDD AND TPGICC =TPGIDD AND AAPRCC=AAPRDD"+
			   	" AND NONPCC= NONPDD AND ANNUDD=0)";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertCgdtd00f)) {

          ps.setString(1, year);
          ps.setString(2, month);
          ps.setString(3, sendType);
          ps.setBigDecimal(4, progressive);
          ps.setString(5, IdSdi);
          try {
            ps.executeUpdate();
          } catch(SQLException s) {
			log.error("Errore in scrittura file "+insertCgdtd00f+" per annullamento globale causato da : "+s);
			return false;
          }

		} catch(SQLException s) {

			log.error("Errore in scrittura file "+insertCgdtd00f+" per annullamento globale: "+s);
			return false;
		}

		int nextAnnulment =0;

		// The max covers detail rows of status 'I' headers for the year, whatever their ANNUDD, so
		// each annulment already stamped raises the next number.
		String selectCGDTD00f = "SELECT MAX(ANNUDD) AS ANNUDD FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+
		                          " WHERE EXISTS "+
		                          "(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE ANNOCC= ?"+
		                          " AND STATCC = 'I' AND ANNOCC= ANNODD AND MESECC= MESEDD AND TPIVCC=TPIVDD AND PROGCC=PROGDD AND TPGICC =TPGIDD AND AAPRCC=AAPRDD"+
		                          " AND NONPCC= NONPDD)";
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(selectCGDTD00f)) {

          ps.setString(1, year);

          try (ResultSet rs = ps.executeQuery()) {
            if (rs.next())
              nextAnnulment = rs.getInt("ANNUDD") + 1; }
          catch (Exception e) {
          	log.error("Errore in reperimento massimo annullato esecuzione: "+selectCGDTD00f+"  per annullamento globale causato da "+e);
          	return false;
		        }
        } catch (Exception e) {
			log.error("Errore in select massimo annullato : "+selectCGDTD00f+" per annullamento globale causato da "+e);
			return false;
		}
		// The number goes into the SQL text rather than a placeholder. It is an int, so only
		// digits are added. Copies are not matched, because their header has '' in IDFICC.
		String insertUpdateCgdtd00f = "UPDATE "+SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+ " SET ANNUDD = "+nextAnnulment+" WHERE EXISTS "+
	   	"(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE IDFICC= ?"+
	   	" AND STATCC = 'I' AND ANNOCC= ANNODD AND MESECC= MESEDD AND TPIVCC=TPIVDD AND PROGCC=PROGDD AND TPGICC =TPGIDD AND AAPRCC=AAPRDD"+
	   	" AND NONPCC= NONPDD AND ANNUDD=0)";
	try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertUpdateCgdtd00f)) {
	    ps.setString(1, IdSdi);

	    try {
	      ps.executeUpdate();
	    }
	    catch(SQLException s) {
	    	log.error("Errore in esecuzione aggiornamento record per annullamento globale: "
		    +insertUpdateCgdtd00f +" causato da "+s);
	      return false;
	    }
	    }
	    catch(SQLException s) {
	    	log.error("Errore in aggiornamento record per annullamento globale: "
		    +insertUpdateCgdtd00f +" causato da "+s);
	      return false;
		}
		return true;
	  } catch (Throwable undeclared) {
		// rethrows any checked exception without declaring it
		throw rethrow$(undeclared);
	  }
	}

	/**
	 * Copies the CGDTB00F rows joined to the status 'I' headers of IdSdi, once per CONTBB.
	 * Failures are only logged, and the caller gets no result to check.
	 */
	private static void writeForGlobalAnnulmentB(String year, String month,	String sendType, BigDecimal progressive,String IdSdi){
	  try {
		String insertUpdateCgdtb00f = "INSERT INTO "+SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")+
				" (CONTBB, ANNOBB, MESEBB, TPIVBB, PROGBB, CLFOBB, CIS1BB, PIV1BB,  CDF1BB, DEN1BB, NOM1BB, "
				+" COG1BB, IND1BB, NUM1BB, CAP1BB, COM1BB, PRO1BB, NAZ1BB, STI1BB, STN1BB, STC1BB, STO1BB, STP1BB, "+
			    " STZ1BB, RFI1BB, RFC1BB, RFD1BB, RFN1BB,  RFG1BB, CIS2BB, PIV2BB, CDF2BB, DEN2BB, NOM2BB,COG2BB, "+
			    " IND2BB, NUM2BB, CAP2BB, COM2BB, PRO2BB, NAZ2BB, STI2BB, STN2BB, STC2BB, STO2BB, STP2BB, STZ2BB, RFI2BB, "+
			    " RFC2BB, RFD2BB, RFN2BB, RFG2BB, DOGABB, STATBB, ERROBB)"+
			    " SELECT  DISTINCT( CONTBB), ?, ?, ?, ?, CLFOBB, CIS1BB, PIV1BB,  CDF1BB, DEN1BB, NOM1BB, "
				+" COG1BB, IND1BB, NUM1BB, CAP1BB, COM1BB, PRO1BB, NAZ1BB, STI1BB, STN1BB, STC1BB, STO1BB, STP1BB, "+
			    " STZ1BB, RFI1BB, RFC1BB, RFD1BB, RFN1BB,  RFG1BB, CIS2BB, PIV2BB, CDF2BB, DEN2BB, NOM2BB,COG2BB, "+
			    " IND2BB, NUM2BB, CAP2BB, COM2BB, PRO2BB, NAZ2BB, STI2BB, STN2BB, STC2BB, STO2BB, STP2BB, STZ2BB, RFI2BB, "+
			    " RFC2BB, RFD2BB, RFN2BB, RFG2BB, DOGABB, '', ERROBB FROM "+
			    SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" INNER JOIN "+SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")+
			    " ON ANNOCC= ANNOBB AND MESECC= MESEBB AND TPIVCC=TPIVBB AND PROGCC=PROGBB AND CONTBB=CONTCC"+
			    " WHERE STATCC = 'I' AND IDFICC = ? ";
	// The fifth placeholder is the IDFICC filter. The first four set the new key columns.
	try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertUpdateCgdtb00f)) {
	    ps.setString(1, year);
	    ps.setString(2, month);
	    ps.setString(3, sendType);
	    ps.setBigDecimal(4, progressive);
	    ps.setString(5, IdSdi);

	    try {
	      ps.executeUpdate();
	    }
	    catch(SQLException s) {
	    	// No return here, unlike the C and D steps, so the method ends normally after a failed
	    	// insert.
	    	log.error("Errore in scrittura file "+insertUpdateCgdtb00f +" per annullamento globale : "+s);

		}
	    }
	    catch(SQLException s) {
	    	// The outer catch handles failures in preparing or closing the statement. The inner
	    	// one handles the execute.
	    	log.error("Errore in chiusura cursori - scrittura file "+insertUpdateCgdtb00f +" per annullamento globale : "+s);
		}
	  } catch (Throwable undeclared) {
		// rethrows any checked exception without declaring it
		throw rethrow$(undeclared);
	  }
	}
}
