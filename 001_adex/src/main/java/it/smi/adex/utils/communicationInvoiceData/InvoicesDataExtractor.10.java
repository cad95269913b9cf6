package it.smi.adex.utils.communicationInvoiceData;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Classe Extractor.
 * Estrae i dati delle fatture (passive/attive), delle note di credito e note di addebito.
 */

public class InvoicesDataExtractor {

  /**
   * This must be set before preparedSqlStatement or either close method runs, because they call
   * toString() or name() on it without a null check.
   */
  private static AbstractInstaller.SmiVersion galileoVersion = null;
  /**
   * When this is empty, the bolla doganale statements on CGMOV00F are never prepared and stay
   * null.
   */
  private static String tpgiPosition = "";
  
  //Database
  private static String insertUpdateCgdtc00f = ""; // Insert / Update fatture passive/attive (CGDTC00F)
  private static String insertCgdtd00f = ""; // Insert note di addebito/credito (CGDTD00F)
  private static String updateCgdtd00f = ""; // Update note di addebito/credito (CGDTD00F)
  private static String selectCgmov01fNRDOC = ""; // Estrae numero documento esteso (CGMOV01F)
  private static String selectCgmov01fDTDOC = ""; // Estrae data documento (CGMOV01F)
  private static String selectCgmov01fCDFOR = ""; // Estrae fornitore (CGMOV01F)
  private static String selectCgleg00fC = ""; // Estrae record da CGLEG00F (conta record)
  private static String selectCgleg00fContoC = ""; // Estrae record da CGLEG00F (reperimento conto per bolla doganale)
  private static String selectCgleg00fDataC = ""; // Estrae record da CGLEG00F (reperimento conto per autofattura)
  private static String selectCgmov00fBolla = ""; // Estrae record da CGMOV00F (reperimento numero fornitori per bolla doganale)
  private static String selectCgmov00fBollaConto = ""; // Estrae record da CGMOV00F (reperimento fornitore per bolla doganale)

  // DB - Oggetti JDBC
  private static PreparedStatement psCgmovC = null;
  /**
   * All statements and result sets below are shared static state. preparedSqlStatement fills them
   * and the close methods close them and reset them to null, so only one extraction can use them
   * at a time.
   */
  private static ResultSet rsCgmovC = null;
  private static PreparedStatement psCgmov1NRDOC = null;
  private static ResultSet rsCgmov1NRDOC = null;
  private static PreparedStatement psCgmov1DTDOC = null;
  private static ResultSet rsCgmov1DTDOC = null;
  private static PreparedStatement psCgmov1CDFOR = null;
  private static ResultSet rsCgmov1CDFOR = null;
  private static PreparedStatement psInsUpdC = null;

  private static PreparedStatement psInsD = null;
  private static PreparedStatement psUpdD = null;
  private static PreparedStatement psCgmovB = null;
  private static ResultSet rsCgmovB = null;
  private static PreparedStatement psCgleg = null;
  private static ResultSet rsCgleg = null;
  private static PreparedStatement psCglegData = null;
  private static ResultSet rsCglegData = null;
  private static PreparedStatement psCglegConto = null;
  private static ResultSet rsCglegConto = null;
  private static PreparedStatement psBolla = null;
  private static ResultSet rsBolla = null;
  private static PreparedStatement psBollaConto = null;
  private static ResultSet rsBollaConto = null;
  private static PreparedStatement psInsB = null;
  
  //Logging
  private static final Logger log = Logger.getLogger(InvoicesDataExtractor.class);

   
  //Aggiorna codice ISO e partita IVA in CGDTB00F per i conti registrati con anno/mese a zero
  public static String setPivaTop20(String year, String month, String sendType){
    // The method returns an empty string both on success and after a SQLException has been
    // printed.
    String q2="";

    Statement stCgdtb = null;
    ResultSet rsCgdtb = null;

    Statement stIso = null;
    ResultSet rsIso = null;

    PreparedStatement updatePivaCgdtb = null;

    String conto = "";
    String iso ="";
    String partitaIva = "";

    try {
      stCgdtb = StatementFactory.newReadOnlyStatement();
      // The source rows hold one entry per account with year, month and progressive at zero and an
      // empty send type. Their PIV1BB is copied into the period rows.
      rsCgdtb = stCgdtb.executeQuery(
          "SELECT " +
              "CONTBB, " +
              "PIV1BB " +
              "FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
              " WHERE " +
              "ANNOBB = 0 " +
              "AND MESEBB = 0 " +
              "AND TPIVBB = '' " +
              "AND PROGBB = 0");

      while (rsCgdtb.next()){
        conto = rsCgdtb.getString("CONTBB").trim();
        partitaIva = rsCgdtb.getString("PIV1BB").trim();

        // A new statement is opened for each account and closed right after the lookup, so at most
        // two cursors are open at once.
        stIso = StatementFactory.newReadOnlyStatement();
        // The ISO code comes from the account registry. When CISOCA is blank, the fallback is the
        // two characters at position 29 of the SMTAB00F entry of type '01NZ' whose code matches
        // NAZICA.
        rsIso = stIso.executeQuery(
            "SELECT " +
                "CISOCA, " +
                "SUBSTR(XDATTB, 29,2) AS CISONZ " +
                "FROM " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") +
                " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("SMTAB00F") +
                " ON XTIPTB = '01NZ' AND TRIM(NAZICA) = TRIM(XCODTB) " +
                " WHERE CONTCA = '" + escapeSqlLiteral(conto) + "'");
        if (rsIso.next()){
          iso = rsIso.getString("CISOCA");
          if (iso.trim().isEmpty()){
            iso = rsIso.getString("CISONZ");
          }
        }
        StatementFactory.close(rsIso, stIso);

        // CLFOBB picks the side: 'F' writes CIS1BB/PIV1BB, 'C' writes CIS2BB/PIV2BB, and any other
        // value leaves the row as it was. Only PROGBB 1 rows for this account, period and send
        // type are updated. Rows with a matching CGDTC00F record in state 'I' are skipped.
        q2 =
            "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +
                " SET" +
                " CIS1BB = " +
                "CASE WHEN CLFOBB = 'F' THEN '" + escapeSqlLiteral(iso) + "' ELSE CIS1BB END," +
                " CIS2BB = " +
                "CASE WHEN CLFOBB = 'C' THEN '" + escapeSqlLiteral(iso) + "' ELSE CIS2BB END," +
                " PIV1BB = " +
                "CASE WHEN CLFOBB = 'F' THEN '" + escapeSqlLiteral(partitaIva) + "' ELSE PIV1BB END," +
                " PIV2BB = " +
                "CASE WHEN CLFOBB = 'C' THEN '" + escapeSqlLiteral(partitaIva) + "' ELSE PIV2BB END" +
                " WHERE" +
                " ANNOBB = ?" +
                " AND MESEBB = ?" +
                " AND TPIVBB = '" + escapeSqlLiteral(sendType) + "'" +
                " AND PROGBB = 1" +
                " AND CONTBB = '" + escapeSqlLiteral(conto) +"'" +
                " AND NOT EXISTS(" +
                " SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +
                " WHERE " +
                "ANNOBB = ANNOCC" +
                " AND MESEBB = MESECC" +
                " AND TPIVBB = TPIVCC AND" +
                " PROGBB = PROGCC AND" +
                " CONTBB = CONTCC AND" +
                " STATCC = 'I'" +
                ")";

        // The literals are inlined, so the SQL text differs per account and the statement is
        // prepared and closed on each pass. Only year and month are bound.
        updatePivaCgdtb = StatementFactory.newPreparedStatement(q2);
        updatePivaCgdtb.setString(1, year);
        updatePivaCgdtb.setString(2, month);

        updatePivaCgdtb.executeUpdate();
        updatePivaCgdtb.close();
      }
      return "";
    } catch (SQLException e) {
      e.printStackTrace();
      return "";
    } finally {
      // Chiudi i cursori aperti
      StatementFactory.close(rsCgdtb, stCgdtb);
    }
  }

  //Raddoppia gli apici per l'uso del valore in un letterale SQL
  private static String escapeSqlLiteral(String value){
    if(value == null){
      return null;
    }
    // For example, O'Neil becomes O''Neil, which SQL reads back as O'Neil.
    return value.replace("'", "''");
  }

  //Chiude gli statement e i resultset aperti dopo l'estrazione da CGMPI00F
  private static void closeCursAfterCgmpi(){
    // Result sets are closed before their statements. The fields are then nulled so a repeated
    // close does nothing and the next prepare starts from null. One SQLException stops the
    // remaining closes.
    try{
      if(rsCgmovC!=null){
        rsCgmovC.close();
      }
      if(psCgmovC!=null){
        psCgmovC.close();
      }
      rsCgmovC = null;
      psCgmovC = null;
      // Unlike the CGMOV00F variant, this closes the CGMOV01F cursors, psCgmovB and psInsB
      // whatever the version.
      if(rsCgmov1NRDOC!=null){
        rsCgmov1NRDOC.close();
      }
      if(psCgmov1NRDOC!=null){
        psCgmov1NRDOC.close();
      }
      rsCgmov1NRDOC = null;
      psCgmov1NRDOC = null;
      if(rsCgmov1DTDOC!=null){
        rsCgmov1DTDOC.close();
      }
      if(psCgmov1DTDOC!=null){
        psCgmov1DTDOC.close();
      }
      rsCgmov1DTDOC = null;
      psCgmov1DTDOC = null;
      if(rsCgmov1CDFOR!=null){
        rsCgmov1CDFOR.close();
      }
      if(psCgmov1CDFOR!=null){
        psCgmov1CDFOR.close();
      }
      rsCgmov1CDFOR = null;
      psCgmov1CDFOR = null;

      if(psInsUpdC!=null){
        psInsUpdC.close();
      }
      psInsUpdC= null;

      if(psInsD!=null){
        psInsD.close();
      }
      psInsD = null;

      if(psUpdD!=null){
        psUpdD.close();
      }
      psUpdD = null;

      if(rsCgmovB!=null){
        rsCgmovB.close();
      }
      if(psCgmovB!=null){
        psCgmovB.close();
      }
      rsCgmovB = null;
      psCgmovB = null;

      if(psInsB!=null){
        psInsB.close();
      }
      psInsB = null;

      // This is a plain string comparison, not a numeric one. "V80J412" sorts before "V900000"
      // because '8' < '9', and a version equal to "V900000" takes the else branch. The split
      // mirrors the one in preparedSqlStatement.
      if (galileoVersion.toString().compareTo("V900000")>0){
        if(rsCgleg!=null){
          rsCgleg.close();
        }
        if(psCgleg!=null){
          psCgleg.close();
        }
        rsCgleg = null;
        psCgleg = null;

        if(rsCglegConto!=null){
          rsCglegConto.close();
        }
        if(psCglegConto!=null){
          psCglegConto.close();
        }
        rsCglegConto = null;
        psCglegConto = null;

        if(rsCglegData!=null){
          rsCglegData.close();
        }
        if(psCglegData!=null){
          psCglegData.close();
        }
        rsCglegData = null;
        psCglegData = null;
      }else {
        if(rsBolla!=null){
          rsBolla.close();
        }
        if(psBolla!=null){
          psBolla.close();
        }
        rsBolla = null;
        psBolla = null;

        if(rsBollaConto!=null){
          rsBollaConto.close();
        }
        if(psBollaConto!=null){
          psBollaConto.close();
        }
        rsBollaConto = null;
        psBollaConto = null;
      }
    }catch(SQLException e){
      log.error("Errore in chiusura cursori post estrazione CGMPI00F: "+e);
    }
  }

  //Chiude gli statement e i resultset aperti dopo l'estrazione da CGMOV00F
  private static void closeCursAfterCgmov(){
    try{
      if(rsCgmovC!=null){
        rsCgmovC.close();
      }
      if(psCgmovC!=null){
        psCgmovC.close();
      }
      rsCgmovC = null;
      psCgmovC = null;

      // The CGMOV01F statements are prepared only below V900000.
      if(galileoVersion.toString().compareTo("V900000")<0){
        if(rsCgmov1NRDOC!=null){
          rsCgmov1NRDOC.close();
        }
        if(psCgmov1NRDOC!=null){
          psCgmov1NRDOC.close();
        }
        rsCgmov1NRDOC = null;
        psCgmov1NRDOC = null;
        if(rsCgmov1DTDOC!=null){
          rsCgmov1DTDOC.close();
        }
        if(psCgmov1DTDOC!=null){
          psCgmov1DTDOC.close();
        }
        rsCgmov1DTDOC = null;
        psCgmov1DTDOC = null;
        if(rsCgmov1CDFOR!=null){
          rsCgmov1CDFOR.close();
        }
        if(psCgmov1CDFOR!=null){
          psCgmov1CDFOR.close();
        }
        rsCgmov1CDFOR = null;
        psCgmov1CDFOR = null;
      }

      if(psInsUpdC!=null){
        psInsUpdC.close();
      }
      psInsUpdC= null;

      if(psInsD!=null){
        psInsD.close();
      }
      psInsD = null;

      if(psUpdD!=null){
        psUpdD.close();
      }
      psUpdD = null;

      if (galileoVersion.toString().compareTo("V900000")>0){
        if(rsCgleg!=null){
          rsCgleg.close();
        }
        if(psCgleg!=null){
          psCgleg.close();
        }
        rsCgleg = null;
        psCgleg = null;

        if(rsCglegConto!=null){
          rsCglegConto.close();
        }
        if(psCglegConto!=null){
          psCglegConto.close();
        }
        rsCglegConto = null;
        psCglegConto = null;

        if(rsCglegData!=null){
          rsCglegData.close();
        }
        if(psCglegData!=null){
          psCglegData.close();
        }
        rsCglegData = null;
        psCglegData = null;
      } else {
        if (rsBolla != null) {
          rsBolla.close();
        }
        if (psBolla != null) {
          psBolla.close();
        }
        rsBolla = null;
        psBolla = null;

        if (rsBollaConto != null) {
          rsBollaConto.close();
        }
        if (psBollaConto != null) {
          psBollaConto.close();
        }
        rsBollaConto = null;
        psBollaConto = null;
      }
    }catch(SQLException e){
      log.error("Errore in chiusura cursori post estrazione CGMOV00F: "+e);
    }
  }

  //Preparazione degli statement SQL (update e select)
  private static void preparedSqlStatement(){

    // Each prepare has its own try, so one failure leaves the others prepared and the failed field
    // keeps its old value (null after a close). The SQL strings start empty and must be assigned
    // before this runs.
    try{
      psInsUpdC = StatementFactory.newPreparedStatement(insertUpdateCgdtc00f);
    } catch (SQLException e){
      log.error(
          "Errore in preparazione statement per scrittura CGDTC00F: "+e);
    }

    try{
      psInsD = StatementFactory.newPreparedStatement(insertCgdtd00f);
      psUpdD = StatementFactory.newPreparedStatement(updateCgdtd00f);
    } catch (SQLException e){
      log.error(
          "Errore in preparazione statement per scrittura/aggiornamento CGDTD00F: "+e);
    }

    // Above V900000 the CGLEG00F lookups are used instead of the CGMOV01F ones.
    if (galileoVersion.toString().compareTo("V900000")>0){
      try{
        psCgleg = StatementFactory.newPreparedStatement(selectCgleg00fC);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGLEG00F (conta record): "+e);
      }
      try{
        psCglegConto = StatementFactory.newPreparedStatement(selectCgleg00fContoC);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGLEG00F (reperimento conto per bolla doganale): "+e);
      }
      try{
        psCglegData = StatementFactory.newPreparedStatement(selectCgleg00fDataC);
      } catch (Exception e){
        log.error(
            "Errore in preparazione statement per lettura CGLEG00F (reperimento conto per autofattura): "+e);
      }
    } else {
      try{
        psCgmov1NRDOC = StatementFactory.newPreparedStatement(selectCgmov01fNRDOC);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGMOV01F (reperimento numero documento esteso): "+e);
      }
      try{
        psCgmov1DTDOC = StatementFactory.newPreparedStatement(selectCgmov01fDTDOC);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGMOV01F (reperimento data documento per autofattura): "+e);
      }
      try{
        psCgmov1CDFOR = StatementFactory.newPreparedStatement(selectCgmov01fCDFOR);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGMOV01F (reperimento fornitore per autofattura): "+e);
      }
      // Without tpgiPosition, psBolla and psBollaConto stay null.
      if(!tpgiPosition.equals("")){
        try{
          psBolla = StatementFactory.newPreparedStatement(selectCgmov00fBolla);
        } catch (SQLException e){
          log.error(
              "Errore in preparazione statement per lettura CGMOV00F (reperimento numero fornitori per bolla doganale): "+e);
        }
        try{
          psBollaConto = StatementFactory.newPreparedStatement(selectCgmov00fBollaConto);
        } catch (SQLException e){
          log.error(
              "Errore in preparazione statement per lettura CGMOV00F (reperimento fornitore per bolla doganale): "+e);
        }
      }
    }

    // "V80J412" sorts below "V900000", so this version already has the CGMOV01F statements and
    // additionally gets the two CGLEG00F lookups here.
    if(galileoVersion.name().equals("V80J412")){
      try{
        psCglegConto = StatementFactory.newPreparedStatement(selectCgleg00fContoC);
      } catch (SQLException e){
        log.error(
            "Errore in preparazione statement per lettura CGLEG00F (reperimento conto per bolla doganale/autofattura extracee): "+e);
      }
      try{
        psCglegData = StatementFactory.newPreparedStatement(selectCgleg00fDataC);
      } catch (Exception e){
        log.error(
            "Errore in preparazione statement per lettura CGLEG00F (reperimento conto per autofattura): "+e);
      }
    }
  }

}
