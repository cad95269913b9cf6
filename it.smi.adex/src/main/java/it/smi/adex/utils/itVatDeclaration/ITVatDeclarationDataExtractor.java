/*
 * Computes one period's VAT settlement and stores it in the CGLQT header table and the CGLQD
 * detail table. It sums rows of the CGMOV and CGMPI movement files into per-section totals (VP2 to
 * VP5), looks up carry-over values from the previous period (VP7, VP8), and writes them all in one
 * JDBC batch. extract drives the steps in a fixed order. The header rows are inserted first,
 * marked as anomalies, and the mark is cleared only when every batched statement reports success.
 * All state lives in static fields shared between the steps, so prepareSql, and prepareDate on
 * V50, must run before any extractDataToVp method, and initializeMap must empty the totals maps
 * first. The class may also open SWT information dialogs and, outside deposit runs, call
 * createExcel.
 */
package it.smi.adex.utils.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.enums.ItErrorMsgType;
import it.smi.adex.enums.ItTypeQuarterEnum;
import it.smi.adex.enums.ItVPReferenceEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller.SmiVersion;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Every member is static, so totals, progressive ids and SQL fragments from one run stay in place
 * for the next call. Runs of extract must therefore not overlap, and getProgIdVatDeclaration
 * reports whatever the last run left behind.
 */
@SuppressWarnings("deprecation") public class ITVatDeclarationDataExtractor {

  private static final Logger log = Logger.getLogger(ITVatDeclarationDataExtractor.class);

  /**
   * Each constant holds the library-qualified name of a file, resolved once when the class loads
   * and spliced into the SQL text below. SMTAB is joined several times under different aliases
   * (TABGI, TABAA, TABCI, each selecting its own XTIPTB), so one file serves as several lookup
   * tables.
   */
  private static final String CGLQT = (SqlLibrary.getInstance().getFileLibraryName("CGLQT00F"));
  private static final String CGLQD = (SqlLibrary.getInstance().getFileLibraryName("CGLQD00F"));
  private static final String CGLQG = (SqlLibrary.getInstance().getFileLibraryName("CGLQG00F"));
  private static final String CGLQI = (SqlLibrary.getInstance().getFileLibraryName("CGLQI00F"));
  private static final String CGMOV = (SqlLibrary.getInstance().getFileLibraryName("CGMOV00F"));
  private static final String CGMPI = (SqlLibrary.getInstance().getFileLibraryName("CGMPI00F"));
  private static final String SMTAB = (SqlLibrary.getInstance().getFileLibraryName("SMTAB00F"));
  private static final String CGIED = (SqlLibrary.getInstance().getFileLibraryName("CGIED00F"));
  /**
   * Threshold for saveInfoVatDepositConfirmedInMapHeader. It is compared with compareTo, so scale
   * does not matter: 103.290 qualifies and 103.28 does not.
   */
  private static final BigDecimal MIN_DEPOSIT_AMOUNT = new BigDecimal("103.29");
  
  /**
   * PROGID of the main header row this run inserts: the stored maximum plus one, set in extract
   * before insertCGLQT reads it.
   */
  private static BigDecimal maxProgIdCGLQT;
  /**
   * PROGID of the header row written with TRIMESTRE 5, or null when a non-deposit run inserts
   * none. It equals maxProgIdCGLQT when only O-type activities exist, and maxProgIdCGLQT plus one
   * when N-type activities exist too.
   */
  private static BigDecimal maxProgIdCGLQT5;
  /**
   * Last detail PROGID used. prepareAllInsertCGLQD increments it before each insert, so the first
   * detail row gets the stored maximum plus one.
   */
  private static BigDecimal maxProgIdCGLQD;
  
  /**
   * Auto-invoice customer and supplier codes, emptied at the start of every run and then filled
   * from the data area or from the settings. Only cliAuto is bound in the shown queries, in the
   * VP2 subquery.
   */
  private static String cliAuto = "";
  private static String forAuto = "";
  /**
   * Set by prepareSql. It decides which physical columns the queries read for the protocol and
   * document numbers.
   */
  private static boolean isSmiVersionGreaterThanV901504;
  /**
   * SELECT-list fragments set by prepareSql, each aliased to NPRO or NDOC, so the result column
   * keeps one name whichever physical column is read.
   */
  private static String protocolNumberCgmov;
  private static String protocolNumberCgmpi;
  private static String documentNumberCgmov;
  private static String documentNumberCgmpi;
  /**
   * SELECT-list fragments from prepareSql that alias the descriptions and the tax rate.
   * extractDataToVp4 and extractDataToVp5 read the TAXRATE alias to skip zero-rate rows.
   */
  private static String activityDesc;
  private static String vatRegisterDesc;
  private static String vatCodeDesc;
  private static String taxRate; 
  /**
   * JOIN fragments built by prepareSql, plus the date filters that prepareDate builds on V50 only.
   * They refer to the aliases CGMOV, CGMPI and TABGI, so they fit only the queries assembled in
   * this class.
   */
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
  
  /**
   * mapTotalBreak is keyed 'section-register-vatCode-activity' and becomes CGLQD rows.
   * mapTotalHeader is keyed by a CGLQT column name and becomes header updates. Both are TreeMaps,
   * so detail PROGIDs are handed out in key string order.
   */
  private static Map<String, BigDecimal> mapTotalBreak;
  private static Map<String, BigDecimal> mapTotalHeader;
  /**
   * Maps each activity code to its quarter type, as returned by getRecordCompanyActivity. The
   * values are compared against the N and O values of ItTypeQuarterEnum.
   */
  private static Map<String, String> mapCompanyActivity;
  
  /**
   * trimestre and month must be non-null even on monthly runs, because they are compared with 4
   * and 12 here and in insertCGLQT. trimestrale must be non-null because it is unboxed. fromDate
   * and toDate are yyyyMMdd strings. On V50 the date filter uses fromDate only, while other
   * versions bind both dates to the DTIV BETWEEN clauses. callFromVatDeposit changes the VP7/VP8
   * period arithmetic, drops the TRIMESTRE 5 header, skips the year-end deposit copy and skips
   * createExcel.
   */
  @SuppressWarnings("resource")
  public static void extract(
      boolean callFromVatDeposit,
      String fromDate, 
      String toDate, 
      BigDecimal year,
      BigDecimal month, 
      BigDecimal trimestre,
      Boolean trimestrale,
      BigDecimal extractProgressive
  ) throws Exception {
    
  log.debug("INIZIO ESTRATTORE ");
  int[] resultQueryDb = null;
  boolean dataarea  = false; 
  cliAuto = "";
  forAuto = "";
  
  //effettua tutte le query di inizializzazione (eventualmente al bisogno vengono rifatte altre query dopo)
  ITVatDeclarationUtils.retrievingGalileoVersion();
  initializeMap();
  
  // When the data area lookup returns true, the codes come from ITVatDeclarationUtils; otherwise
  // they come from the user settings. Both are trimmed here, and VP2 later appends one space to
  // cliAuto before binding it.
  dataarea = ITVatDeclarationUtils.retrievingAutoInvoiceDataArea();
  if(dataarea) {
    cliAuto = ITVatDeclarationUtils.getAutoInvoiceCustomer().trim();
    forAuto = ITVatDeclarationUtils.getAutoInvoiceSupplier().trim();
  }else {
    cliAuto = SettingsUtils.getInstance().getCliAutoITVatDeclaration().trim();
    forAuto = SettingsUtils.getInstance().getForAutoITVatDeclaration().trim();
  }
  
  mapCompanyActivity = ITVatDeclarationUtils.getRecordCompanyActivity();
  // The new header PROGID is the stored maximum plus one, so 41 becomes 42. The detail counter
  // stays at the maximum because prepareAllInsertCGLQD increments it before each use.
  maxProgIdCGLQT = ITVatDeclarationUtils.getHeaderProgMax();
  maxProgIdCGLQT = maxProgIdCGLQT.add(BigDecimal.ONE);
  maxProgIdCGLQD = ITVatDeclarationUtils.getDetailProgMax();
  // Headers are inserted now with STATO 'A' and the IT06 error, so a run that fails anywhere later
  // leaves them marked as anomalies. Only resetAnomalyStatusCGLQT, after a fully successful batch,
  // clears the mark.
  insertCGLQT(year, month, trimestre, extractProgressive, callFromVatDeposit);

  // Must come before the extract calls, which concatenate these fragments. On V50, prepareDate
  // also builds the DTRG date filters from fromDate; other versions bind fromDate and toDate as
  // parameters instead.
  prepareSql();
  
  //prepare filter date
  if( ITVatDeclarationUtils.getGalileoVersion().equals(SmiVersion.V50)) {
    prepareDate(fromDate, trimestrale);
  }


  // VP2 to VP5 add into mapTotalBreak, while VP7 and VP8 put single values into mapTotalHeader.
  // VP8 also runs checkPreviousExtraction, which may open a dialog before anything is written.
  extractDataToVp2(fromDate, toDate);
  extractDataToVp3(fromDate, toDate);
  extractDataToVp4(fromDate, toDate);
  extractDataToVp5(fromDate, toDate);
  extractDataToVp7(year, month, trimestre, trimestrale, callFromVatDeposit);
  extractDataToVp8(year, month, trimestre, trimestrale, callFromVatDeposit);
  // Only a non-deposit run for month 12 or quarter 4 copies the year's confirmed deposit into the
  // header map.
  if(!callFromVatDeposit && (month.compareTo(new BigDecimal(12))==0 || trimestre.compareTo(new BigDecimal(4))==0)) {
    //chiamo questo metodo se siamo alla estrazione dell'ultimo mese o trimestre dell'anno
    saveInfoVatDepositConfirmedInMapHeader(year);
  }
  
  //try with resources completa!(apre e chiude in automatico il statment)
  try (Statement statementBatch = StatementFactory.newStatement()) {
    // Detail inserts are queued before header updates, and both go out in one executeBatch on the
    // same Statement.
    prepareAllInsertCGLQD(statementBatch, callFromVatDeposit);
    prepareAllInsertCGLQT(statementBatch);
    resultQueryDb = statementBatch.executeBatch();
    
    // JDBC returns one count per statement. EXECUTE_FAILED (-3) and SUCCESS_NO_INFO (-2) are both
    // negative, so either one makes allMatch false and leaves the headers in anomaly. An empty
    // batch gives an empty array, for which allMatch is true.
    boolean allMatch = IntStream.of(resultQueryDb)
        .allMatch(x -> x >= 0); //devono comunque essere eseguite senza errori

    if (allMatch) { //tutte le query sono state eseguite in batch senza errori
      resetAnomalyStatusCGLQT(callFromVatDeposit);
      if (trimestrale) {
        //se è trimestrale verifico se mi ha estratto nella mappa totali breakdown delle AA che mi sono sconosciute
      
        List<String> codeAA = new ArrayList<String>();
        // On quarterly runs, each activity code from a breakdown key that is not a key of
        // mapCompanyActivity is collected once. A blank activity was stored as DFT, so it is
        // listed unless DFT is in the map. Example: keys VP2-V1-22-A1 and VP3-A2-10-X9 with only
        // A1 known give [X9].
        for(Map.Entry<String,BigDecimal> dataValue:mapTotalBreak.entrySet()) {  
          // Keys with three or fewer dash-separated segments carry no activity and are skipped.
          if(!(dataValue.getKey().split("-").length > 3)) {
            continue;
          }
          if(!mapCompanyActivity.containsKey(dataValue.getKey().split("-")[3]) 
              && !codeAA.contains(dataValue.getKey().split("-")[3])){
            // se la AA non è valida inserisco dentro la lista
            codeAA.add(dataValue.getKey().split("-")[3]);
          }        
        }
        // se è vuota vuol dire che non ho codici di AA sconosciuti
        if(!codeAA.isEmpty()) {
          // The message is the IT07 text, then the codes joined with ', ', then '; '. For example,
          // X9 and Y1 give the IT07 text followed by 'X9, Y1; '. Only the main header is flagged
          // again, right after the reset above; the TRIMESTRE 5 header keeps its cleared state.
          String errore = (ItErrorMsgType.IT07.getValue() + codeAA.stream().collect(Collectors.joining(", ")) + "; ");
          ITVatDeclarationUtils.updateStateHeader("A", errore, maxProgIdCGLQT);
        }
      }
    }
    // These checks and post steps run whether or not every batch count was non-negative.
    checkNotManager(year, fromDate, toDate);
    // The post-extraction program runs for the main header and, in non-deposit runs that have one,
    // for the TRIMESTRE 5 header as well.
    ITVatDeclarationUtils.personalizedProgramPostExtraction(maxProgIdCGLQT);
    if (!callFromVatDeposit && maxProgIdCGLQT5 != null) { 
      ITVatDeclarationUtils.personalizedProgramPostExtraction(maxProgIdCGLQT5); 
    }
  } catch (SQLException  e) {
    throw new SQLException(
        "problema in aggiunta di almeno un comando sql alla lista di comandi, o nell'esecuzione batch di almeno un comando sql, causata da "
        + e);
  }

  log.debug("FINE ESTRATTORE ");
  // Report output is skipped for deposit runs and when getCreateExcel is off.
  if(!callFromVatDeposit) {
  log.debug("INIZIO creazione excel ");
  if(SettingsUtils.getInstance().getCreateExcel()) {
    // This branch covers a main header in anomaly, or a main header that is itself the TRIMESTRE 5
    // row because the ids are equal. In either case the report is built only when a TRIMESTRE 5
    // header exists and is not in anomaly. Example: quarter 4 with only O-type activities gives
    // equal ids, so that single row's state decides. Otherwise the report is built whenever the
    // main header is not in anomaly.
    if(isHeaderRecordInAnomaly(maxProgIdCGLQT) 
        || (maxProgIdCGLQT.compareTo(maxProgIdCGLQT5 != null ? maxProgIdCGLQT5 : BigDecimal.ZERO) == 0 )){
      if(maxProgIdCGLQT5 != null && !isHeaderRecordInAnomaly(maxProgIdCGLQT5)) {
        ITVatDeclarationDataCreateExcel.createExcel(fromDate, toDate, year, month, trimestre, trimestrale, extractProgressive, maxProgIdCGLQT, maxProgIdCGLQT5, mapCompanyActivity);
      }
    }else {
      // non sono in anomalia
      ITVatDeclarationDataCreateExcel.createExcel(fromDate, toDate, year, month, trimestre, trimestrale, extractProgressive, maxProgIdCGLQT, maxProgIdCGLQT5, mapCompanyActivity);
    }
  }
  log.debug("FINE creazione excel ");
  }
  }


  /**
   * Returns true when the CGLQT row with this PROGID has STATO 'A' after trimming, and also when
   * no such row exists. A blank status, as left by the reset, gives false. Only the first row
   * returned is examined.
   */
  private static boolean isHeaderRecordInAnomaly(
      BigDecimal progressiveId) throws SQLException {
    String cglqtSelect = new StringBuilder()
        .append("SELECT * FROM ")
        .append(CGLQT)
        .append(" WHERE PROGID = ?")
        .toString();
    int i = 0; 
    boolean isAnomaly = false;
    try (
        PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(cglqtSelect);
    ) {
      i++;
      ps.setBigDecimal(i, progressiveId);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          if (rs.getString("STATO").trim().equals("A")) {
            isAnomaly = true;
          }
        } else {
          // se non riesco a reperire il record allora sono in anomalia
          isAnomaly = true; 
        }
      }
    } catch (SQLException e) {
      throw new SQLException(
          "Problema nel verificare se il record con progressivo " + progressiveId + " è in anomalia, " + e
          + ", causato da " + cglqtSelect);
    }
    return isAnomaly;
  }

  /**
   * Creates the two TreeMaps on first use and empties them on later runs, so totals never carry
   * over between runs even though the map objects are reused.
   */
  private static void initializeMap() {
    if (mapTotalBreak == null) {
      mapTotalBreak = new TreeMap<String, BigDecimal>();
    }
    if (!mapTotalBreak.isEmpty()) {
      mapTotalBreak.clear();
    }
    if (mapTotalHeader == null) {
      mapTotalHeader = new TreeMap<String, BigDecimal>();
    }
    if (!mapTotalHeader.isEmpty()) {
      mapTotalHeader.clear();
    }
  }
  
  /**
   * Inserts the header rows a run will fill, each with STATO 'A', the IT06 error plus ';', and
   * extractProgressive as PROGESTR. Outside deposit runs, && binds tighter than ||, so the main
   * row is written for any trimestre except 4, and for 4 only when an N-type activity exists. A
   * TRIMESTRE 5 row is added in quarter 4 when any O-type activity exists. Example: quarter 4 with
   * one N and one O activity and id 42 gives rows 42 (TRIMESTRE 4) and 43 (TRIMESTRE 5). With only
   * O activities, just row 42 is written, with TRIMESTRE 5.
   */
  private static void insertCGLQT(BigDecimal year, BigDecimal month, BigDecimal trimestre, BigDecimal extractProgressive, boolean callFromVatDeposit) throws SQLException {
    long exsistNaturale = mapCompanyActivity.entrySet().stream().filter(x ->   x.getValue().trim().equals(ItTypeQuarterEnum.N.getValue())).count();
    long exsistOpzionale = mapCompanyActivity.entrySet().stream().filter(x ->   x.getValue().trim().equals(ItTypeQuarterEnum.O.getValue())).count();
    
    if(!callFromVatDeposit) {
    
    String insertCGLQT = ("");
    int i = 0;
    //ENTRAMBE TRIMESTRALE O MENSILE
    if((exsistNaturale != 0 && trimestre.compareTo(new BigDecimal(4))==0 || trimestre.compareTo(new BigDecimal(4))!=0)) {
        insertCGLQT = 
          new StringBuilder().append(
                "INSERT INTO ")
                .append(CGLQT)
                .append("(PROGID, ANNO, MESE, TRIMESTRE, STATO, ERRORI, PROGESTR) VALUES")
                .append("(?, ?, ?, ?, ?, ?, ?)") 
                .toString();
      i = 0;
      try (PreparedStatement psInsertCGLQT = StatementFactory.newPreparedStatement(insertCGLQT);) {     
        i++;
        psInsertCGLQT.setBigDecimal(i, maxProgIdCGLQT);
        i++;
        psInsertCGLQT.setBigDecimal(i, year);
        i++;
        psInsertCGLQT.setBigDecimal(i, month);
        i++;
        psInsertCGLQT.setBigDecimal(i, trimestre);
        i++;
        //imposto di default in anomalia
        psInsertCGLQT.setString(i, "A");
        i++;
        psInsertCGLQT.setString(i, ItErrorMsgType.IT06.getValue().concat(";"));
        i++;
        psInsertCGLQT.setBigDecimal(i, extractProgressive);
        psInsertCGLQT.execute();
      } catch (SQLException e) {
        throw new SQLException(
            "problema in inserimento record sul file di testata " + e
            + ", causato da " + insertCGLQT);
      }
    } 
    if(exsistOpzionale != 0 &&  trimestre.compareTo(new BigDecimal(4))==0) {
      insertCGLQT = 
          new StringBuilder().append(
                "INSERT INTO ")
                .append(CGLQT)
                .append("(PROGID, ANNO, MESE, TRIMESTRE, STATO, ERRORI, PROGESTR) VALUES")
                .append("(?, ?, ?, ?, ?, ?, ?)") 
                .toString();
      maxProgIdCGLQT5 = (exsistNaturale != 0)? maxProgIdCGLQT.add(BigDecimal.ONE) : maxProgIdCGLQT;
      i = 0;
      try (PreparedStatement psInsertCGLQT = StatementFactory.newPreparedStatement(insertCGLQT);) {     
        i++;
        psInsertCGLQT.setBigDecimal(i, maxProgIdCGLQT5);
        i++;
        psInsertCGLQT.setBigDecimal(i, year);
        i++;
        psInsertCGLQT.setBigDecimal(i, month);
        i++;
        psInsertCGLQT.setBigDecimal(i, new BigDecimal(5));
        i++;
        //imposto di default in anomalia
        psInsertCGLQT.setString(i, "A");
        i++;
        psInsertCGLQT.setString(i, ItErrorMsgType.IT06.getValue().concat(";"));
        i++;
        psInsertCGLQT.setBigDecimal(i, extractProgressive);
        psInsertCGLQT.execute();
      } catch (SQLException e) {
        throw new SQLException(
            "problema in inserimento record sul file di testata " + e
            + ", causato da " + insertCGLQT);
      }
    
    }else {
      // Setting null here records that this run has no TRIMESTRE 5 row. Detail routing, the
      // anomaly reset and the report checks all test for null.
      maxProgIdCGLQT5 = null;
    }
    }else{
      
      // Deposit runs write only the main row, and only when at least one N-type or O-type activity
      // exists. maxProgIdCGLQT5 is not assigned in this branch.
      if(exsistNaturale != 0 ||  exsistOpzionale != 0) {
        //ENTRAMBE TRIMESTRALE O MENSILE
        String insertCGLQT = 
            new StringBuilder().append(
                "INSERT INTO ")
                .append(CGLQT)
                .append("(PROGID, ANNO, MESE, TRIMESTRE, STATO, ERRORI, PROGESTR) VALUES")
                .append("(?, ?, ?, ?, ?, ?, ?)") 
                .toString();   
        int i = 0;     
        try (PreparedStatement psInsertCGLQT = StatementFactory.newPreparedStatement(insertCGLQT);) {     
          i++;
          psInsertCGLQT.setBigDecimal(i, maxProgIdCGLQT);
          i++;
          psInsertCGLQT.setBigDecimal(i, year);
          i++;
          psInsertCGLQT.setBigDecimal(i, month);
          i++;
          psInsertCGLQT.setBigDecimal(i, trimestre);
          i++;
          psInsertCGLQT.setString(i, "A");
          i++;
          psInsertCGLQT.setString(i, ItErrorMsgType.IT06.getValue().concat(";"));
          i++;
          psInsertCGLQT.setBigDecimal(i, extractProgressive);
          psInsertCGLQT.execute();
        } catch (SQLException e) {
          throw new SQLException(
              "problema in inserimento record sul file di testata " + e
              + ", causato da " + insertCGLQT);
        }
      }
      }
    
  }
  
  
  /**
   * Sums the taxable amounts IMPOCM and IMPOPI per register, VAT code and activity over sales
   * registers, whose TABGI position 57 is not 'A', from both movement files. A CGMOV row is
   * dropped when any row of its protocol (same AAPR, TPGI, NONP) has NRRGCM 1 and either a
   * non-blank CONSCM or a CONTCM equal to the auto-invoice customer. That subquery exists only on
   * the CGMOV side.
   */
  private static void extractDataToVp2(String fromDate, String toDate) throws Exception {
 
    String selectDataVp2 = (""); 
    if(!ITVatDeclarationUtils.getGalileoVersion().equals(SmiVersion.V50)){
     // In a UNION ALL the result columns take their names from the first SELECT, and the CGMPI
     // side is matched by position. The two sides must therefore keep the same column count and
     // order for rs.getString("TPGI") and the other lookups to read the right values.
     selectDataVp2 = 
          new StringBuilder().append(
                "SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPOCM AS IMPO, ")
              .append(activityDesc)
              .append(", ")
              .append(vatRegisterDesc)
              .append(", ")
              .append(vatCodeDesc)
              .append(", ")
              .append(taxRate)
              .append(", ")
              .append(protocolNumberCgmov)
              .append(", ")
              .append(documentNumberCgmov)
              .append(" FROM ")
          .append(CGMOV)
          .append(" AS CGMOV ")
          .append(addVenditeTabGiCgmov.trim())
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQG.trim())
          .append(" ")
          .append(addCGLQICgmov.trim())
          .append(" ")
          .append(addTabCiCgmov.trim())
          .append(" WHERE NOT EXISTS(SELECT * FROM ")
          .append(CGMOV)
          .append(" AS CGMOV1 ")
          .append(" WHERE ")
          .append("CGMOV.AAPRCM = CGMOV1.AAPRCM AND CGMOV.TPGICM = CGMOV1.TPGICM AND CGMOV.NONPCM = CGMOV1.NONPCM ")
          .append("AND ((CGMOV1.CONSCM <> '' AND CGMOV1.NRRGCM=1) OR (CGMOV1.CONTCM= ?")
          .append(" AND CGMOV1.NRRGCM=1))) ")
          .append("AND CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ")
          .append("AND CGMOV.DTIVCM BETWEEN ? AND ?")
          .append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP = 1)")
          .append(" AND (ESCLATT NOT IN ('E1', 'E3') OR ESCLATT IS NULL)")
          .append(" AND FLVZCM <>'E' AND FLIICM =''") 
          .append(" UNION ALL ")
          .append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2),")
          .append(" CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI,")
          .append(" CGMPI.DTDOPI, CGMPI.IMPOPI, ") 
          .append(activityDesc)
          .append(", ")
          .append(vatRegisterDesc)
          .append(", ")
          .append(vatCodeDesc)
          .append(", ")
          .append(taxRate)
          .append(", ")
          .append(protocolNumberCgmpi)
          .append(", ")
          .append(documentNumberCgmpi)
          .append(" FROM ")
          .append(CGMPI)
          .append(" AS CGMPI ")
          .append(addVenditeTabGiCgmpi.trim()) 
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQG.trim())
          .append(" ")
          .append(addCGLQICgmpi.trim())
          .append(" ")
          .append(addTabCiCgmpi.trim())
          .append(" WHERE ") 
          .append("CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ")
          .append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP = 1)")
          .append(" AND (ESCLATT NOT IN ('E1', 'E3') OR ESCLATT IS NULL)")
          .append(" AND FLVZPI <>'E' AND FLIIPI =''")
          .append(" AND CGMPI.DTIVPI BETWEEN ? AND ?")
          .toString();
    } else {
      selectDataVp2 = 
            new StringBuilder().append(
                "SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPOCM AS IMPO, ")
                .append(activityDesc)
                .append(", ")
                .append(vatRegisterDesc)
                .append(", ")
                .append(vatCodeDesc)
                .append(", ")
                .append(taxRate)
                .append(", ")
                .append(protocolNumberCgmov)
                .append(", ")
                .append(documentNumberCgmov)
                .append(" FROM ")
            .append(CGMOV)
            .append(" AS CGMOV ")
            .append(addVenditeTabGiCgmov.trim())
            .append(" ")
            .append(addTabAa.trim())
            .append(" ")
            .append(addCGLQG.trim())
            .append(" ")
            .append(addCGLQICgmov.trim())
            .append(" ")
            .append(addTabCiCgmov.trim())
            .append(" WHERE NOT EXISTS(SELECT * FROM ")
            .append(CGMOV)
            .append(" AS CGMOV1 ")
            .append(" WHERE ")
            .append("CGMOV.AAPRCM = CGMOV1.AAPRCM AND CGMOV.TPGICM = CGMOV1.TPGICM AND CGMOV.NONPCM = CGMOV1.NONPCM ")
            .append("AND ((CGMOV1.CONSCM <> '' AND CGMOV1.NRRGCM=1) OR (CGMOV1.CONTCM= ?")
            .append(" AND CGMOV1.NRRGCM=1))) ")
            .append("AND CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ")
            .append(addFilterDateCgmov.trim())
            .append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP = 1)")
            .append(" AND (ESCLATT NOT IN ('E1', 'E3') OR ESCLATT IS NULL)")
            .append(" AND FLVZCM <>'E' AND FLIICM =''")
            .append(" UNION ALL ")
            .append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA,")
            .append(" CGMPI.AAPRPI AS AAPR, CGMPI.NONPPI AS NONP, CGMPI.DTRGPI AS DTRG,") 
            .append(" CGMPI.DTDOPI, CGMPI.IMPOPI, ") 
            .append(activityDesc)
            .append(", ")
            .append(vatRegisterDesc)
            .append(", ")
            .append(vatCodeDesc)
            .append(", ")
            .append(taxRate)
            .append(", ")
            .append(protocolNumberCgmpi)
            .append(", ")
            .append(documentNumberCgmpi)
            .append(" FROM ")
          .append(CGMPI)
          .append(" AS CGMPI ")
          .append(addVenditeTabGiCgmpi.trim()) 
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQG.trim())
          .append(" ")
          .append(addCGLQICgmpi.trim())
          .append(" ")
          .append(addTabCiCgmpi.trim())
          .append(" WHERE ") 
          .append("CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ")
          .append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP = 1)")
          .append(" AND (ESCLATT NOT IN ('E1', 'E3') OR ESCLATT IS NULL)")
          .append(" AND FLVZPI <>'E' AND FLIIPI ='' ") 
          .append(addFilterDateCgmpi.trim())
          .toString();
    }
    // Parameter order follows the placeholders: the CONTCM one inside the subquery comes first,
    // then the CGMOV date range, then the CGMPI date range. On V50 the dates are literals inside
    // addFilterDate, so only cliAuto is bound.
    List<String> params = new ArrayList<String>();
    params.add(cliAuto + " ");
    if(!ITVatDeclarationUtils.getGalileoVersion().equals(SmiVersion.V50)){
      Collections.addAll(params, fromDate, toDate, fromDate, toDate);
    }
    String vpReference = ItVPReferenceEnum.VP2.getValue();
    BigDecimal impo;
    String vatRegister; //tipo registro
    String vatCode; //codice iva
    String activityCode;
    String mapKey;
    try (
        PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp2);
    ) {
      setStringParameters(psSelect, params);
      try (ResultSet rs = psSelect.executeQuery()) {
        while (rs.next()) {
          vatRegister = rs.getString("TPGI").trim();
          vatCode = rs.getString("CDIV").trim();
          // A blank activity code is stored as DFT, so every key keeps four non-empty segments.
          // For example, register V1, code 22 and a blank activity give VP2-V1-22-DFT.
          activityCode = (rs.getString("TABAA").trim().isEmpty()) ? "DFT" : rs.getString("TABAA").trim();
          impo = rs.getBigDecimal("IMPO");
          mapKey = vpReference + "-" + vatRegister + "-" + vatCode + "-" + activityCode;
          // Running sum per key: the first row stores its amount, and later rows add to it.
          mapTotalBreak.put(mapKey, (mapTotalBreak.containsKey(mapKey)) ? mapTotalBreak.get(mapKey).add(impo) : impo);
        }
      }
    } catch (SQLException e) {
      throw new SQLException("problema in reperimento dati per quadro VP2, " + e
          + ", causato da " + selectDataVp2);
    }
  }
  
  /**
   * Same shape as VP2, but for purchase registers (TABGI position 57 'A' and position 51
   * non-blank), filtering on ESCLPASS instead of ESCLATT. There is no auto-invoice subquery and no
   * CGLQG join.
   */
  private static void extractDataToVp3(String fromDate, String toDate) throws Exception {
    
    String selectDataVp3 = (""); 
    if(!ITVatDeclarationUtils.getGalileoVersion().equals(SmiVersion.V50)){
     selectDataVp3 = 
          new StringBuilder().append(
                "SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPOCM AS IMPO, ")
              .append(activityDesc)
              .append(", ")
              .append(vatRegisterDesc)
              .append(", ")
              .append(vatCodeDesc)
              .append(", ")
              .append(taxRate)
              .append(", ")
              .append(protocolNumberCgmov)
              .append(", ")
              .append(documentNumberCgmov)
              .append(" FROM ")
          .append(CGMOV)
          .append(" AS CGMOV ")
          .append(addAcquistiTabGiCgmov.trim())
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQICgmov.trim())
          .append(" ")
          .append(addTabCiCgmov.trim())
          .append(" WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ")
          .append(" AND CGMOV.DTIVCM BETWEEN ? AND ?")
          .append(" AND (ESCLPASS NOT IN ('E1', 'E3') OR ESCLPASS IS NULL)")
          .append(" AND FLVZCM <>'E' AND FLIICM =''")
          .append(" UNION ALL ")
          .append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2),")
          .append(" CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI,")
          .append(" CGMPI.DTDOPI, CGMPI.IMPOPI, ") 
          .append(activityDesc)
          .append(", ")
          .append(vatRegisterDesc)
          .append(", ")
          .append(vatCodeDesc)
          .append(", ")
          .append(taxRate)
          .append(", ")
          .append(protocolNumberCgmpi)
          .append(", ")
          .append(documentNumberCgmpi)
          .append(" FROM ")
          .append(CGMPI)
          .append(" AS CGMPI ")
          .append(addAcquistiTabGiCgmpi.trim()) 
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQICgmpi.trim())
          .append(" ")
          .append(addTabCiCgmpi.trim())
          .append(" WHERE ") 
          .append("CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ")
          .append(" AND (ESCLPASS NOT IN ('E1', 'E3') OR ESCLPASS IS NULL)")
          .append(" AND FLVZPI <>'E' AND FLIIPI =''")
          .append(" AND CGMPI.DTIVPI BETWEEN ? AND ?")
          .toString();
    } else {
      selectDataVp3 = 
            new StringBuilder().append(
                "SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPOCM AS IMPO, ")
                .append(activityDesc)
                .append(", ")
                .append(vatRegisterDesc)
                .append(", ")
                .append(vatCodeDesc)
                .append(", ")
                .append(taxRate)
                .append(", ")
                .append(protocolNumberCgmov)
                .append(", ")
                .append(documentNumberCgmov)
                .append(" FROM ")
            .append(CGMOV)
            .append(" AS CGMOV ")
            .append(addAcquistiTabGiCgmov.trim())
            .append(" ")
            .append(addTabAa.trim())
            .append(" ")
            .append(addCGLQICgmov.trim())
            .append(" ")
            .append(addTabCiCgmov.trim())
            .append(" WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ")
            .append(addFilterDateCgmov.trim())
            .append(" AND (ESCLPASS NOT IN ('E1', 'E3') OR ESCLPASS IS NULL)")
            .append(" AND FLVZCM <>'E' AND FLIICM =''")
            .append(" UNION ALL ")
            .append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2),")
            .append(" CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI,") 
            .append(" CGMPI.DTDOPI, CGMPI.IMPOPI, ") 
            .append(activityDesc)
            .append(", ")
            .append(vatRegisterDesc)
            .append(", ")
            .append(vatCodeDesc)
            .append(", ")
            .append(taxRate)
            .append(", ")
            .append(protocolNumberCgmpi)
            .append(", ")
            .append(documentNumberCgmpi)
            .append(" FROM ")
          .append(CGMPI)
          .append(" AS CGMPI ")
          .append(addAcquistiTabGiCgmpi.trim()) 
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQICgmpi.trim())
          .append(" ")
          .append(addTabCiCgmpi.trim())
          .append(" WHERE ") 
          .append("CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ")
          .append(" AND (ESCLPASS NOT IN ('E1', 'E3') OR ESCLPASS IS NULL)") 
          .append(" AND FLVZPI <>'E' AND FLIIPI ='' ") 
          .append(addFilterDateCgmpi.trim())
          .toString();
    }
    // Here the only placeholders are the two date ranges. On V50 there are none, so the list stays
    // empty.
    List<String> params = new ArrayList<String>();
    if(!ITVatDeclarationUtils.getGalileoVersion().equals(SmiVersion.V50)){
      Collections.addAll(params, fromDate, toDate, fromDate, toDate);
    }
    String vpReference = ItVPReferenceEnum.VP3.getValue();
    BigDecimal impo;
    String vatRegister; //tipo registro
    String vatCode; //codice iva
    String activityCode;
    String mapKey;
    try (
        PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp3);
    ) {
      setStringParameters(psSelect, params);
      try (ResultSet rs = psSelect.executeQuery()) {
        while (rs.next()) {
          vatRegister = rs.getString("TPGI").trim();
          vatCode = rs.getString("CDIV").trim();
          activityCode = (rs.getString("TABAA").trim().isEmpty()) ? "DFT" : rs.getString("TABAA").trim();
          impo = rs.getBigDecimal("IMPO"); 

          mapKey = vpReference + "-" + vatRegister + "-" + vatCode + "-" + activityCode;
          mapTotalBreak.put(mapKey, (mapTotalBreak.containsKey(mapKey)) ? mapTotalBreak.get(mapKey).add(impo) : impo);

        }
      }
    } catch (SQLException e) {
      throw new SQLException("problema in reperimento dati per quadro VP3, " + e
          + ", causato da " + selectDataVp3);
    }
  }
  
  /**
   * Sales registers again, but summing IMPSCM and IMPSPI. It keeps rows where TABGI position 51 is
   * non-blank or FLAGSP is not 1 (VP2 tests FLAGSP = 1 in the same place), and it excludes ESCLATT
   * E2/E3 rather than E1/E3.
   */
  private static void extractDataToVp4(String fromDate, String toDate) throws Exception {
    String selectDataVp4 = (""); 
    if(!ITVatDeclarationUtils.getGalileoVersion().equals(SmiVersion.V50)){
     selectDataVp4 = 
          new StringBuilder().append(
                "SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPSCM AS IMPO, ")
              .append(activityDesc)
              .append(", ")
              .append(vatRegisterDesc)
              .append(", ")
              .append(vatCodeDesc)
              .append(", ")
              .append(taxRate)
              .append(", ")
              .append(protocolNumberCgmov)
              .append(", ")
              .append(documentNumberCgmov)
              .append(" FROM ")
          .append(CGMOV)
          .append(" AS CGMOV ")
          .append(addVenditeTabGiCgmov.trim())
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQG.trim())
          .append(" ")
          .append(addCGLQICgmov.trim())
          .append(" ")
          .append(addTabCiCgmov.trim())
          .append(" WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ")
          .append("AND CGMOV.DTIVCM BETWEEN ? AND ?")
          .append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP <> 1)")
          .append(" AND (ESCLATT NOT IN ('E2', 'E3') OR ESCLATT IS NULL)") 
          .append(" AND FLVZCM <>'E' AND FLIICM =''")
          .append(" UNION ALL ")
          .append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2),")
          .append(" CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI,") 
          .append(" CGMPI.DTDOPI, CGMPI.IMPSPI, ") 
          .append(activityDesc)
          .append(", ")
          .append(vatRegisterDesc)
          .append(", ")
          .append(vatCodeDesc)
          .append(", ")
          .append(taxRate)
          .append(", ")
          .append(protocolNumberCgmpi)
          .append(", ")
          .append(documentNumberCgmpi)
          .append(" FROM ")
          .append(CGMPI)
          .append(" AS CGMPI ")
          .append(addVenditeTabGiCgmpi.trim()) 
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQG.trim())
          .append(" ")
          .append(addCGLQICgmpi.trim())
          .append(" ")
          .append(addTabCiCgmpi.trim())
          .append(" WHERE ") 
          .append("CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ")
          .append("AND CGMPI.DTIVPI BETWEEN ? AND ?")
          .append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP <> 1)")
          .append(" AND (ESCLATT NOT IN ('E2', 'E3') OR ESCLATT IS NULL)") 
          .append(" AND FLVZPI <>'E' AND FLIIPI =''")
          .toString(); 
    } else {
      selectDataVp4 = 
            new StringBuilder().append(
                "SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, CGMOV.IMPSCM AS IMPO, ")
                .append(activityDesc)
                .append(", ")
                .append(vatRegisterDesc)
                .append(", ")
                .append(vatCodeDesc)
                .append(", ")
                .append(taxRate)
                .append(", ")
                .append(protocolNumberCgmov)
                .append(", ")
                .append(documentNumberCgmov)
                .append(" FROM ")
            .append(CGMOV)
            .append(" AS CGMOV ")
            .append(addVenditeTabGiCgmov.trim())
            .append(" ")
            .append(addTabAa.trim())
            .append(" ")
            .append(addCGLQG.trim())
            .append(" ")
            .append(addCGLQICgmov.trim())
            .append(" ")
            .append(addTabCiCgmov.trim())
            .append(" WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' ")
            .append(addFilterDateCgmov.trim())
            .append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP <> 1)")
            .append(" AND (ESCLATT NOT IN ('E2', 'E3') OR ESCLATT IS NULL)") 
            .append(" AND FLVZCM <>'E' AND FLIICM =''")
            .append(" UNION ALL ")
            .append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2),")
            .append(" CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI,")
            .append(" CGMPI.DTDOPI, CGMPI.IMPSPI, ") 
            .append(activityDesc)
            .append(", ")
            .append(vatRegisterDesc)
            .append(", ")
            .append(vatCodeDesc)
            .append(", ")
            .append(taxRate)
            .append(", ")
            .append(protocolNumberCgmpi)
            .append(", ")
            .append(documentNumberCgmpi)
            .append(" FROM ")
          .append(CGMPI)
          .append(" AS CGMPI ")
          .append(addVenditeTabGiCgmpi.trim()) 
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQG.trim())
          .append(" ")
          .append(addCGLQICgmpi.trim())
          .append(" ")
          .append(addTabCiCgmpi.trim())
          .append(" WHERE ") 
          .append("CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ") 
          .append(addFilterDateCgmpi.trim())
          .append(" AND (SUBSTR(TABGI.XDATTB, 51, 1) <> '' OR FLAGSP <> 1)")
          .append(" AND (ESCLATT NOT IN ('E2', 'E3') OR ESCLATT IS NULL)")
          .append(" AND FLVZPI <>'E' AND FLIIPI =''")
          .toString(); 
    }

    List<String> params = new ArrayList<String>();
    if(!ITVatDeclarationUtils.getGalileoVersion().equals(SmiVersion.V50)){
      Collections.addAll(params, fromDate, toDate, fromDate, toDate);
    }
    String vpReference = ItVPReferenceEnum.VP4.getValue();
    BigDecimal impo;
    String vatRegister; //tipo registro
    String vatCode; //codice iva
    String activityCode;
    BigDecimal aliquota;
    String mapKey;
    try (
        PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp4);
    ) {
      setStringParameters(psSelect, params);
      try (ResultSet rs = psSelect.executeQuery()) {
        while (rs.next()) {
          vatRegister = rs.getString("TPGI").trim();
          vatCode = rs.getString("CDIV").trim();
          activityCode = (rs.getString("TABAA").trim().isEmpty()) ? "DFT" : rs.getString("TABAA").trim();
          impo = rs.getBigDecimal("IMPO");
          // TAXRATE comes from the TABCI fragment built in prepareSql. A rate that compares equal
          // to zero (0.00 included) skips the row, so zero-rate codes never reach VP4.
          aliquota = rs.getBigDecimal("TAXRATE");
          if (aliquota.compareTo(BigDecimal.ZERO)==0) {continue;} //tolgo le aliquote 0%
          
          mapKey = vpReference + "-" + vatRegister + "-" + vatCode + "-" + activityCode;
          mapTotalBreak.put(mapKey, (mapTotalBreak.containsKey(mapKey)) ? mapTotalBreak.get(mapKey).add(impo) : impo);
        }
      }
    } catch (SQLException e) {
        throw new SQLException(
            "problema in reperimento dati per quadro VP4, "
            + e + ", causato da " + selectDataVp4);
    }
  }
  
  /**
   * Purchase registers. For CGMOV, IMPO is IMPSCM minus ROUND(IMPSCM × INDECM / 100, 2) when
   * INDECM is non-zero; for example, 220.00 at 40 gives 220.00 - 88.00 = 132.00. The CGMPI side
   * takes IMPSPI as it is. DETFOR is TABGI positions 52 to 56 divided by 100, so 05000 gives
   * 50.00.
   */
  private static void extractDataToVp5(String fromDate, String toDate) throws Exception {
    String selectDataVp5 = (""); 
    if(!ITVatDeclarationUtils.getGalileoVersion().equals(SmiVersion.V50)){
     selectDataVp5 = 
          new StringBuilder().append(
                "SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, DECIMAL((CAST(SUBSTR(TABGI.XDATTB, 52, 5) AS NUMERIC)/100), 5, 2) AS DETFOR, CASE WHEN CGMOV.INDECM = 0 THEN CGMOV.IMPSCM ELSE CAST(CGMOV.IMPSCM - ROUND(((CGMOV.IMPSCM*CGMOV.INDECM)/100),2) AS NUMERIC(15,2)) END AS IMPO, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, ")
              .append(activityDesc)
              .append(", ")
              .append(vatRegisterDesc)
              .append(", ")
              .append(vatCodeDesc)
              .append(", ")
              .append(taxRate)
              .append(", ")
              .append(protocolNumberCgmov)
              .append(", ")
              .append(documentNumberCgmov)
              .append(" FROM ")
          .append(CGMOV)
          .append(" AS CGMOV ")
          .append(addAcquistiTabGiCgmov.trim())
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQICgmov.trim())
          .append(" ")
          .append(addTabCiCgmov.trim())
          .append(" WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> ''")
          .append(" AND CGMOV.DTIVCM BETWEEN ? AND ?")
          .append(" AND (ESCLPASS NOT IN ('E2', 'E3') OR ESCLPASS IS NULL)")
          .append(" AND FLVZCM <>'E' AND FLIICM =''")
          .append(" UNION ALL ")
          .append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA,")
          .append(" DECIMAL((CAST(SUBSTR(TABGI.XDATTB, 52, 5) AS NUMERIC)/100), 5, 2) AS DETFOR,")
          .append(" CGMPI.IMPSPI, CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI, CGMPI.DTDOPI, ")
          .append(activityDesc)
          .append(", ")
          .append(vatRegisterDesc)
          .append(", ")
          .append(vatCodeDesc)
          .append(", ")
          .append(taxRate)
          .append(", ")
          .append(protocolNumberCgmpi)
          .append(", ")
          .append(documentNumberCgmpi)
          .append(" FROM ")
          .append(CGMPI)
          .append(" AS CGMPI ")
          .append(addAcquistiTabGiCgmpi.trim()) 
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQICgmpi.trim())
          .append(" ")
          .append(addTabCiCgmpi.trim())
          .append(" WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ")
          .append("AND CGMPI.DTIVPI BETWEEN ? AND ?")
          .append(" AND (ESCLPASS NOT IN ('E2', 'E3') OR ESCLPASS IS NULL)") 
          .append(" AND FLVZPI <>'E' AND FLIIPI =''")
          .toString();
    } else {
      selectDataVp5 = 
            new StringBuilder().append(
                "SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA, DECIMAL((CAST(SUBSTR(TABGI.XDATTB, 52, 5) AS NUMERIC)/100), 5, 2) AS DETFOR, CASE WHEN CGMOV.INDECM = 0 THEN CGMOV.IMPSCM ELSE CAST(CGMOV.IMPSCM - ROUND(((CGMOV.IMPSCM*CGMOV.INDECM)/100),2) AS NUMERIC(15,2)) END AS IMPO, CGMOV.AAPRCM AS AAPR, CGMOV.NONPCM AS NONP, CGMOV.DTRGCM AS DTRG, CGMOV.DTDOCM AS DTDO, ")
                .append(activityDesc)
                .append(", ")
                .append(vatRegisterDesc)
                .append(", ")
                .append(vatCodeDesc)
                .append(", ")
                .append(taxRate)
                .append(", ")
                .append(protocolNumberCgmov)
                .append(", ")
                .append(documentNumberCgmov)
                .append(" FROM ")
            .append(CGMOV)
            .append(" AS CGMOV ")
            .append(addAcquistiTabGiCgmov.trim())
            .append(" ")
            .append(addTabAa.trim())
            .append(" ")
            .append(addCGLQICgmov.trim())
            .append(" ")
            .append(addTabCiCgmov.trim())
            .append(" WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> ''")
            .append(addFilterDateCgmov.trim())
            .append(" AND (ESCLPASS NOT IN ('E2', 'E3') OR ESCLPASS IS NULL)")
            .append(" AND FLVZCM <>'E' AND FLIICM =''")
            .append(" UNION ALL ")
            .append("SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUBSTR(TABGI.XDATTB, 77,2) AS TABAA,")
            .append(" DECIMAL((CAST(SUBSTR(TABGI.XDATTB, 52, 5) AS NUMERIC)/100), 5, 2) AS DETFOR,")
            .append(" CGMPI.IMPSPI, CGMPI.AAPRPI, CGMPI.NONPPI, CGMPI.DTRGPI, CGMPI.DTDOPI, ")
            .append(activityDesc)
            .append(", ")
            .append(vatRegisterDesc)
            .append(", ")
            .append(vatCodeDesc)
            .append(", ")
            .append(taxRate)
            .append(", ")
            .append(protocolNumberCgmpi)
            .append(", ")
            .append(documentNumberCgmpi)
            .append(" FROM ")
          .append(CGMPI)
          .append(" AS CGMPI ")
          .append(addAcquistiTabGiCgmpi.trim()) 
          .append(" ")
          .append(addTabAa.trim())
          .append(" ")
          .append(addCGLQICgmpi.trim())
          .append(" ")
          .append(addTabCiCgmpi.trim())
          .append(" WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' ")
          .append(addFilterDateCgmpi.trim())
          .append(" AND (ESCLPASS NOT IN ('E2', 'E3') OR ESCLPASS IS NULL)") 
          .append(" AND FLVZPI <>'E' AND FLIIPI =''")
          .toString();
    }

    List<String> params = new ArrayList<String>();
    if(!ITVatDeclarationUtils.getGalileoVersion().equals(SmiVersion.V50)){
      Collections.addAll(params, fromDate, toDate, fromDate, toDate);
    }
    String vpReference = ItVPReferenceEnum.VP5.getValue();
    BigDecimal impo;
    String vatRegister; //tipo registro
    String vatCode; //codice iva
    String activityCode;
    BigDecimal aliquota;
    BigDecimal detrazioneForfettaria;
    // Sums the rows with a non-zero DETFOR per register, activity and DETFOR. The key is
    // 'register-activity-DETFOR', with DETFOR in toString form such as 50.00, so the rate can be
    // parsed back from the third segment.
    Map<String, BigDecimal> mapDetrazione = new TreeMap<String, BigDecimal>();
    String mapKey;
    try (
        PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp5);
    ) {
      setStringParameters(psSelect, params);
      try (ResultSet rs = psSelect.executeQuery()) {
        while (rs.next()) {
          vatRegister = rs.getString("TPGI").trim();
          vatCode = rs.getString("CDIV").trim();
          activityCode = (rs.getString("TABAA").trim().isEmpty()) ? "DFT" : rs.getString("TABAA").trim();
          // DETFOR and TAXRATE are read as BigDecimals and compared with compareTo, so scale
          // differences such as 0 and 0.00 do not matter.
          detrazioneForfettaria = rs.getBigDecimal("DETFOR");
          impo = rs.getBigDecimal("IMPO");
          aliquota = rs.getBigDecimal("TAXRATE");
          if (aliquota.compareTo(BigDecimal.ZERO)==0) {continue;} //tolgo le aliquote 0%
          
          if (detrazioneForfettaria.compareTo(BigDecimal.ZERO)!=0) {
            //costruisco la mappa degli importi soggetti alla detrazione forfettaria,
            //la chiave sarà REGIVA-AA-DETFOR e dentro IMPONO
            BigDecimal importo = (BigDecimal.ZERO);
            if (mapDetrazione.get(vatRegister + "-" + activityCode + "-" + detrazioneForfettaria.toString()) != null) {
              importo = mapDetrazione.get(vatRegister + "-" + activityCode + "-" + detrazioneForfettaria.toString()).add(impo);
            }else {
              importo = impo;
            }
            mapDetrazione.put(vatRegister + "-" + activityCode + "-" + detrazioneForfettaria.toString(), importo);
          }
          mapKey = vpReference + "-" + vatRegister + "-" + vatCode + "-" + activityCode;
          mapTotalBreak.put(mapKey, (mapTotalBreak.containsKey(mapKey)) ? mapTotalBreak.get(mapKey).add(impo) : impo);
          
        }
        //applico la detrazione forfettaria come importo negativo per registro e attività
        BigDecimal detrazione;
        BigDecimal value;
        // After all rows are read, each group gives one negative breakdown amount: sum × DETFOR /
        // 100, rounded HALF_UP to 2 places. Example: 1000.00 at 50.00 gives 500.00, stored as
        // -500.00. Dividing by 100 always terminates, so divide without a MathContext cannot
        // throw.
        for (Map.Entry<String, BigDecimal> entrymap : mapDetrazione.entrySet()) {
          detrazione = new BigDecimal(entrymap.getKey().split("-")[2]);
          value = entrymap.getValue().multiply(detrazione).divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
          // The key has an empty VAT-code segment, for example VP5-V1--A1. split keeps that inner
          // empty string, so prepareAllInsertCGLQD writes CODIVA '' and ATTAZN A1, and the
          // unknown-activity check still sees A1.
          mapTotalBreak.put( 
              vpReference + "-" + entrymap.getKey().split("-")[0] + "-" +"-"+ entrymap.getKey().split("-")[1],
              value.multiply(new BigDecimal(-1)));
        }
      }
    } catch (SQLException e) {
        throw new SQLException(
            "problema in reperimento dati per quadro VP5, " + e
            + ", causato da " + selectDataVp5);
    }
  }

  /**
   * Reads VP14IVVERP from the latest confirmed extraction (STATO C or I) of the preceding period,
   * only when it is at most 25.82, into header column VP7DEBPP. Reassigning the parameters changes
   * only local references, so the caller's values are unaffected.
   */
  private static void extractDataToVp7(BigDecimal year, BigDecimal month, BigDecimal trimestre, Boolean trimestrale, boolean callFromVatDeposit) throws SQLException {
      
      //recupero proprio la precendete
      
      String operatoreTri = "=";
      // Deposit runs always look at quarter 3 or month 11 of the same year. Otherwise quarter 5
      // maps to 3, and quarters 2 to 4 step back one. Quarter 1 moves to the previous year with
      // TRIMESTRE >= 4, so both the 4 and 5 rows match. Monthly runs step back one month, with
      // January moving to December of the previous year. Example: quarter 1 of 2024 searches ANNO
      // 2023 with TRIMESTRE >= 4.
      if(callFromVatDeposit) {
        if(trimestrale) {
          trimestre = new BigDecimal("3");
        }else {
          month = new BigDecimal("11");
        }
      }else {
        if(trimestrale) {
          if(trimestre.compareTo(new BigDecimal("5"))==0) {
            trimestre = new BigDecimal("3");
          }else if(trimestre.compareTo(new BigDecimal("1"))!= 0){
            trimestre = trimestre.subtract(BigDecimal.ONE);
          }else {
            year = year.subtract(BigDecimal.ONE);
            trimestre = new BigDecimal("4");
            operatoreTri = ">=";
          }
        }else {
          if(month.compareTo(BigDecimal.ONE)==0) {
            year = year.subtract(BigDecimal.ONE);
            month = new BigDecimal("12");
          }else {
            month = month.subtract(BigDecimal.ONE);
          }
        }
      }
      // Year, month and quarter are concatenated into the SQL text as BigDecimal strings. MESE is
      // matched on quarterly runs too, so the month passed in must equal the one stored on those
      // headers. The PROGESTR subquery keeps only the highest extraction number of each period.
      String selectDataVp7 = new StringBuilder().append(
              "SELECT VP14IVVERP AS IMPO FROM ")
      .append(CGLQT)
      .append(" AS CGLQ ")
      .append(" WHERE (STATO='C' OR STATO='I') ")
      .append("AND ANNO = ")
      .append(year)
      .append(" AND MESE = ")
      .append(month)
      .append(" AND  TRIMESTRE ")
      .append(operatoreTri)
      .append(trimestre)
      .append(" AND VP14IVVERP <= 25.82 ")
      .append(" AND PROGESTR = (SELECT MAX(PROGESTR) FROM ")
      .append(CGLQT)
      .append(" AS CGLQ2")
      .append(" WHERE CGLQ2.ANNO = CGLQ.ANNO AND CGLQ2.MESE=CGLQ.MESE AND CGLQ2.TRIMESTRE =CGLQ.TRIMESTRE)")
      .toString();
       
      String vp7Reference = "VP7DEBPP";
      BigDecimal impo;
      try (
          PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp7);
      ) {
      try (ResultSet rs = psSelect.executeQuery()) {
        // Only the first matching row is used. When none matches, VP7DEBPP is simply absent from
        // the header map and its column is not updated.
        if (rs.next()) {
        impo = rs.getBigDecimal("IMPO");
        mapTotalHeader.put(vp7Reference, impo);
        }
      }
      } catch (SQLException e) {
          throw new SQLException("problema in reperimento dati per il VP7 e di conseguenza l'inserimento nella mappa di testata "
                                + e
                                + ", causato da " + selectDataVp7);
      }
    }

  
  /**
   * The same lookup for VP14IVVERN into VP8CREPP, without the 25.82 limit. On non-deposit runs,
   * quarter 1 and January return at once, so no VP8 value crosses a year and
   * checkPreviousExtraction is skipped. The original period is kept in the Extract variables for
   * the dialog text.
   */
  private static void extractDataToVp8(BigDecimal year, BigDecimal month, BigDecimal trimestre, Boolean trimestrale, boolean callFromVatDeposit) throws SQLException {
    
    BigDecimal yearExtract = year;
    BigDecimal monthExtract = month;
    BigDecimal trimestreExtract = trimestre;
    
    //recupero proprio la precendete
    
    if(callFromVatDeposit) {
      if(trimestrale) {
        trimestre = new BigDecimal("3");
      }else {
        month = new BigDecimal("11");
      }
    }else {
      if(trimestrale) {
        if(trimestre.compareTo(new BigDecimal("1")) == 0) {
          return;
        }
        // Quarters 2 to 4 step back one; any value above 4, which means quarter 5, maps to 3.
        if(trimestre.compareTo(new BigDecimal("4"))<= 0) {
          trimestre = trimestre.subtract(BigDecimal.ONE);
        }else if (trimestre.compareTo(new BigDecimal("4"))> 0) {
          trimestre = new BigDecimal("3");
        }
      }else {
        if(month.compareTo(new BigDecimal("1")) == 0) {
          return;
        }
        month = month.subtract(BigDecimal.ONE);
      }
    }
    String selectDataVp8 = new StringBuilder().append(
        "SELECT VP14IVVERN AS IMPO FROM ")
        .append(CGLQT)
        .append(" AS CGLQ ")
        .append(" WHERE (STATO='C' OR STATO='I') ")
        .append("AND ANNO = ")
        .append(year)
        .append(" AND MESE = ")
        .append(month)
        .append(" AND  TRIMESTRE = ")
        .append(trimestre)
        .append(" AND PROGESTR = (SELECT MAX(PROGESTR) FROM ")
        .append(CGLQT)
        .append(" AS CGLQ2")
        .append(" WHERE CGLQ2.ANNO = CGLQ.ANNO AND CGLQ2.MESE=CGLQ.MESE AND CGLQ2.TRIMESTRE =CGLQ.TRIMESTRE)")
        .toString();
    
    String vpReference = "VP8CREPP";
    BigDecimal impo;
    try (
        PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp8);
    ) {
      try (ResultSet rs = psSelect.executeQuery()) {
        // Every matching row overwrites VP8CREPP, so the last row read wins.
        while (rs.next()) {
        impo = rs.getBigDecimal("IMPO");
        mapTotalHeader.put(vpReference, impo);
        }
      }
    } catch (SQLException e) {
        throw new SQLException("problema in reperimento dati per il VP8 e di conseguenza l'inserimento nella mappa di testata"
                              + e
                              + ", causato da " + selectDataVp8);
    }
    // Receives the preceding period as just computed, plus the period being extracted, for the
    // message.
    checkPreviousExtraction(year, month, trimestre, trimestrale, yearExtract, monthExtract, trimestreExtract);
  }

  /**
   * Looks for an unconfirmed extraction (STATO neither C nor I) of the previous period at its
   * highest PROGESTR. If its VP14 total from calculateTotals is negative, it shows an information
   * dialog naming both periods as year/period, for example 2024/2 and 2024/3 for a quarterly run
   * of quarter 3.
   */
  private static void checkPreviousExtraction(
      BigDecimal year, 
      BigDecimal month, 
      BigDecimal trimestre,
      Boolean trimestrale, 
      BigDecimal yearExtract, 
      BigDecimal monthExtract, 
      BigDecimal trimestreExtract) throws SQLException {
    
    // verifica se il periodo precedente ha un'estrazione non confermata con VP14 negativo

    String selectDataVp8 = new StringBuilder().append(
        "SELECT MAX(PROGID) AS PROGID FROM ")
        .append(CGLQT)
        .append(" AS CGLQ ")
        .append(" WHERE (STATO<>'C' AND STATO<>'I') ")
        .append("AND ANNO = ")
        .append(year)
        .append(" AND MESE = ")
        .append(month)
        .append(" AND  TRIMESTRE = ")
        .append(trimestre)
        .append(" AND PROGESTR = (SELECT MAX(PROGESTR) FROM ")
        .append(CGLQT)
        .append(" AS CGLQ2")
        .append(" WHERE CGLQ2.ANNO = CGLQ.ANNO AND CGLQ2.MESE=CGLQ.MESE AND CGLQ2.TRIMESTRE =CGLQ.TRIMESTRE)")
        .toString();
    try (
        PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectDataVp8);
    ) {
      try (ResultSet rs = psSelect.executeQuery()) {
          // MAX always returns one row, holding null when nothing matches, so the null test
          // decides and rs.next alone would not.
          if (rs.next()) {
              BigDecimal progID = rs.getBigDecimal("PROGID");
              if(progID != null) {
                  Map<String, BigDecimal> totalMap = ITVatDeclarationUtils.calculateTotals(progID, (trimestrale)?trimestre:null);
                  // calculateTotals receives the quarter only on quarterly runs. The returned map
                  // must contain the VP14 entry, because signum is called on it directly.
                  if(totalMap.get(ItVPReferenceEnum.VP14.getValue()).signum()<0) {
                      // Display.getCurrent returns null outside the SWT UI thread, so this call
                      // and the dialogs in checkNotManager must run on that thread.
                      MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.itestrazione, String.format(Messages.itmsgliquidazionenonvalidata, (year + "/" +((trimestrale)?trimestre:month)) ,(yearExtract + "/" +((trimestrale)?trimestreExtract:monthExtract))));
                  }
              }
            }
        }
    } catch (SQLException e) {
        throw new SQLException("problema in verifica presente mese precedente per VP8"
                              + e
                              + ", causato da " + selectDataVp8);
    }
  }
  
  /**
   * Copies the year's confirmed deposit into header columns VP13MTDAC (the map key) and VP13ACCDOV
   * (the amount) when the amount is at least MIN_DEPOSIT_AMOUNT. When several entries qualify,
   * each one overwrites the last, so the final entry iterated is the one written.
   */
  private static void saveInfoVatDepositConfirmedInMapHeader(BigDecimal year) {
    Map<BigDecimal, BigDecimal> mapInfoVatDepositConfirmed = ITVatDeclarationUtils.getInfoVatDepositConfirmedByYear(year);
    if(!mapInfoVatDepositConfirmed.isEmpty()) {
      for(Map.Entry<BigDecimal, BigDecimal> entry : mapInfoVatDepositConfirmed.entrySet()) {
        if(entry.getValue().compareTo(MIN_DEPOSIT_AMOUNT)>=0) {
          mapTotalHeader.put("VP13MTDAC", entry.getKey());
          mapTotalHeader.put("VP13ACCDOV", entry.getValue());
        }
      }
    }
  }
  
  /**
   * Shows up to two warnings and stores nothing. The first appears when SMTAB has a 01DV/D row
   * with 'V' at position 31 (23 on V50). The second appears when CGIED has any DTDOCI between the
   * same month and day one year before fromDate and toDate. Query failures are rethrown as
   * SQLException with the SQL text.
   */
  public static void checkNotManager(
      BigDecimal year, 
      String fromDate, 
      String toDate
  ) throws Exception {
      String selectVentilazione = new StringBuilder().append(
          "SELECT * FROM ")
              .append(SMTAB)
              .append(" WHERE  XTIPTB='01DV' AND XCODTB='D' AND SUBSTR(XDATTB, 31, 1) ='V' ")
          .toString();
          // The version lookup is wrapped on its own so a failure there is reported together with
          // the SQL it was about to change.
          try {
              if( ITVatDeclarationUtils.getGalileoVersion().equals(SmiVersion.V50)){
                  selectVentilazione = new StringBuilder().append(
                      "SELECT * FROM ")
                  .append(SMTAB)
                  .append(" WHERE  XTIPTB='01DV' AND XCODTB='D' AND SUBSTR(XDATTB, 23, 1) ='V' ")
              .toString();
              }
          }
          catch (Exception e1) {
              throw new Exception("problema in reperimento versione di Galileo per sql: " + selectVentilazione
                      + e1);
            }

      try (
              PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectVentilazione);
      ) {
          try (ResultSet rs = ps.executeQuery()) {
              if(rs.next()) {
                  MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.itestrazione, Messages.itmsgventilazione);}
              }
        } catch (Exception e) {
            throw new SQLException("errore in controllo gestione ventilazione: " + e 
                                 + ", causato da sql: " + selectVentilazione);
        }
      // fromDate must be yyyyMMdd: its first four characters are replaced by the year argument
      // minus one, not by fromDate's own year. For example, year 2024 and 20240401 give 20230401.
      // The window is bound as strings.
      year = year.subtract(BigDecimal.ONE);
      fromDate = (year.toString()).concat(fromDate.substring(4));
      String selectCgied = new StringBuilder().append(
              "SELECT * FROM ")
              .append(CGIED)
              .append(" WHERE  DTDOCI BETWEEN ?  AND ?")
          .toString();
          try (
                  PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectCgied);
          ) {
              ps.setString(1, fromDate);
              ps.setString(2, toDate);
              try (ResultSet rs = ps.executeQuery()) {
                  if(rs.next()) {
                    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.itestrazione, Messages.itmsgesigibilitadifferita);}
                  }
          } catch (Exception e) {
              throw new SQLException("errore in controllo esigibilità differità: " + e 
                              + ", causato da sql: " + selectCgied);
          }
  }
  
  
  /**
   * Queues one CGLQD insert per breakdown entry, splitting the key into RIFVP, REGIVA, CODIVA and
   * ATTAZN. A dash inside a register, VAT or activity code would shift these segments. Detail
   * PROGIDs follow the TreeMap key order.
   */
  private static void prepareAllInsertCGLQD(Statement stInsert, boolean callFromVatDeposit) throws SQLException {
    for (Map.Entry<String, BigDecimal> dataValue : mapTotalBreak.entrySet()) {
      maxProgIdCGLQD = maxProgIdCGLQD.add(BigDecimal.ONE);
      String vpReference = dataValue.getKey().split("-")[0];
      BigDecimal amount = dataValue.getValue();
      
      // VP2 and VP4 amounts are stored negated, so a VP2 sum of 1500.00 is written as -1500.00.
      // VP3 and VP5 keep their sign, including VP5's already negative deduction rows.
      if (vpReference.equals(ItVPReferenceEnum.VP2.getValue()) || vpReference.equals(ItVPReferenceEnum.VP4.getValue())) {
        //VP2 e VP4 vengono registrati in CGLQD con segno opposto
        amount = amount.negate();
      }
      
      BigDecimal progTst = maxProgIdCGLQT; 
      // When a TRIMESTRE 5 header exists, rows whose activity is in mapCompanyActivity with a
      // value other than N go to it. Unknown activities such as DFT, and N-type ones, stay on the
      // main header. Example: A2 of type O goes to maxProgIdCGLQT5, and A1 of type N goes to
      // maxProgIdCGLQT.
      if(!callFromVatDeposit && maxProgIdCGLQT5 != null) {
        //le righe di attività riconosciute e non naturali vanno sulla testata del trimestre 5
        progTst = (mapCompanyActivity.get(dataValue.getKey().split("-")[3].trim()) != null && !mapCompanyActivity.get(dataValue.getKey().split("-")[3].trim()).equals(ItTypeQuarterEnum.N.getValue()))? maxProgIdCGLQT5 : maxProgIdCGLQT; 
      }
      String insertCGLQD = new StringBuilder().append("INSERT INTO ")
              .append(CGLQD)
              .append("(PROGID, PROGTST, RIFVP, REGIVA, CODIVA, ATTAZN, IMPODETT) VALUES")
              .append("(")
              .append(maxProgIdCGLQD)
              .append(", ")
              .append(progTst)
              .append(", '")
              .append(vpReference)
              .append("', '")
              .append(dataValue.getKey().split("-")[1])
              .append("', '")
              .append(dataValue.getKey().split("-")[2])
              .append("', '")
              .append((dataValue != null && dataValue.getKey().split("-").length > 3) ? dataValue.getKey().split("-")[3] : "")
              .append("', ")
              .append(amount)
              .append(")").toString();
      stInsert.addBatch(insertCGLQD);
   }
  }
  
  /**
   * Queues one UPDATE per header-map entry, using the key itself as the column name. The keys must
   * therefore be CGLQT columns, as are the four this class puts: VP7DEBPP, VP8CREPP, VP13MTDAC and
   * VP13ACCDOV. A null amount is written as the literal null.
   */
  private static void prepareAllInsertCGLQT(Statement stUpdate) throws SQLException {
    String vpReference = ("");
    BigDecimal amount = BigDecimal.ZERO;
    String where = "";
    long exsistNaturale = mapCompanyActivity.entrySet().stream().filter(x ->   x.getValue().trim().equals(ItTypeQuarterEnum.N.getValue())).count();
    long exsistOpzionale = mapCompanyActivity.entrySet().stream().filter(x ->   x.getValue().trim().equals(ItTypeQuarterEnum.O.getValue())).count();
    for (Map.Entry<String, BigDecimal> dataValue : mapTotalHeader.entrySet()) {
        vpReference = dataValue.getKey();
        amount = dataValue.getValue();
        if(vpReference.equals("VP13MTDAC") || vpReference.equals("VP13ACCDOV")) {
          // The two VP13 columns go to the TRIMESTRE 5 header only when it exists and there are
          // O-type but no N-type activities. Every other column goes to the main header.
          if(maxProgIdCGLQT5 != null && exsistNaturale == 0 && exsistOpzionale != 0) {
            //solo se esiste un attività opzionale viene inserito il record
            where = (" WHERE PROGID = ") + maxProgIdCGLQT5;
          }else {
            where = (" WHERE PROGID = ") + maxProgIdCGLQT;
          }
        }else {
          where = (" WHERE PROGID = ") + maxProgIdCGLQT;
        }
        String updateCGLQT = new StringBuilder().append("UPDATE ")
            .append(CGLQT)
            .append(" SET ")
            .append(vpReference)
            .append(" = ")
            .append(amount)
            .append(where).toString();
      stUpdate.addBatch(updateCGLQT);
    }
  }

  /**
   * Clears STATO and ERRORI on the main header and, outside deposit runs, on the TRIMESTRE 5
   * header. Failures are only logged, so extract carries on and the header keeps its 'A' status.
   */
  private static void resetAnomalyStatusCGLQT(boolean callFromVatDeposit) {
    String updateCGLQT = new StringBuilder().append("UPDATE ")
        .append(CGLQT)
        .append(" SET STATO = '', ERRORI = ''")
        .append(" WHERE PROGID = ")
            .append(maxProgIdCGLQT)
            .toString();
    try (
        PreparedStatement stUpdateCGLQT = StatementFactory.newPreparedStatement(updateCGLQT);
    ) { 
      stUpdateCGLQT.executeUpdate();
    } catch (SQLException e) {
      log.error("Errore in pulizia stato e campo errori nel file CGLQT00F " 
                + e
                    + ", causato da " + updateCGLQT);
    }
    if(!callFromVatDeposit && maxProgIdCGLQT5 != null) {
      updateCGLQT = new StringBuilder().append("UPDATE ")
              .append(CGLQT)
              .append(" SET STATO = '', ERRORI = ''")
              .append(" WHERE PROGID = ")
              .append(maxProgIdCGLQT5)
              .toString();
      try (
              PreparedStatement stUpdateCGLQT = StatementFactory.newPreparedStatement(updateCGLQT);
      ) { 
        stUpdateCGLQT.executeUpdate();
      } catch (SQLException e) {
          log.error("Errore in pulizia stato e campo errori nel file CGLQT00F " 
            + e
                + ", causato da " + updateCGLQT);
      } 
    }
  }
      
  /**
   * Fills the static fragments the extract methods concatenate. The sales and purchase register
   * joins differ in TABGI position 57 (not 'A' versus 'A'), and purchases also require position 51
   * to be non-blank. TABAA, CGLQG and CGLQI are LEFT JOINs, so movements without a match still
   * count. TABGI and TABCI are INNER JOINs, so movements without a register or VAT-code entry are
   * dropped.
   */
  private static void prepareSql() throws Exception{
    
    //entrambi usati per dati vendite
    addVenditeTabGiCgmov =  new StringBuilder()
        .append("INNER JOIN ")
        .append(SMTAB).append(" AS TABGI ")
        .append("ON TABGI.XTIPTB = '01GI' AND CGMOV.TPGICM = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) <>'A'")
        .toString(); 
    
    addAcquistiTabGiCgmov = 
        new StringBuilder()
        .append("INNER JOIN ")
        .append(SMTAB).append(" AS TABGI ")
        .append("ON TABGI.XTIPTB = '01GI' AND CGMOV.TPGICM = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) = 'A'")
        .append(" AND SUBSTR(TABGI.XDATTB, 51, 1) <> ''") 
        .toString(); 
    
    //entrambi usati per dati vendite
    addVenditeTabGiCgmpi = 
        new StringBuilder()
        .append("INNER JOIN ")
        .append(SMTAB).append(" AS TABGI ")
        .append("ON TABGI.XTIPTB = '01GI' AND CGMPI.TPGIPI = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) <>'A'").toString();
    
    addAcquistiTabGiCgmpi = 
        new StringBuilder()
        .append("INNER JOIN ")
        .append(SMTAB).append(" AS TABGI ")
        .append("ON TABGI.XTIPTB = '01GI' AND CGMPI.TPGIPI = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) = 'A'")
        .append(" AND SUBSTR(TABGI.XDATTB, 51, 1) <> ''") 
        .toString(); 
    
    addTabAa = 
        new StringBuilder()
        .append("LEFT JOIN ")
        .append(SMTAB)
        .append(" AS TABAA ON TABAA.XTIPTB = '01AA' AND SUBSTR(TABGI.XDATTB, 77, 2) = TABAA.XCODTB ")
        .toString();
    
    addTabCiCgmov = 
        new StringBuilder()
        .append("INNER JOIN ")
        .append(SMTAB).append(" AS TABCI ")
        .append("ON TABCI.XTIPTB = '01CI' AND CGMOV.CDIVCM = TABCI.XCODTB ")
        .toString();
    
    addTabCiCgmpi =  new StringBuilder()
        .append("INNER JOIN ")
        .append(SMTAB).append(" AS TABCI ")
        .append("ON TABCI.XTIPTB = '01CI' AND CGMPI.CDIVPI = TABCI.XCODTB ")
        .toString();
    
    addCGLQG = new StringBuilder()
        .append("LEFT JOIN ")
        .append(CGLQG)
        .append(" ON TABGAGI = TABGI.XCODTB ")
        .toString();
    
    addCGLQICgmov = new StringBuilder()
        .append("LEFT JOIN ")
        .append(CGLQI)
        .append(" ON TABGACI = CDIVCM ")
        .toString();
    
    addCGLQICgmpi = new StringBuilder()
        .append("LEFT JOIN ")
        .append(CGLQI)
        .append(" ON TABGACI = CDIVPI ")
        .toString();
    
    activityDesc = "SUBSTR(TABAA.XDATTB, 9) AS DESCTABAA";
    vatRegisterDesc = "SUBSTR(TABGI.XDATTB, 9 , 20) AS DESCTPGI";
    vatCodeDesc = "SUBSTR(TABCI.XDATTB, 9, 20) AS DESCCDIV";
    // Positions 29 to 32 of the VAT-code entry divided by 100, so 2200 gives 22.00.
    taxRate = "DECIMAL(DECIMAL(SUBSTR(TABCI.XDATTB, 29, 4), 4)/ 100, 4, 2) AS TAXRATE";
    
    // Compares the two toString forms with String.compareTo, character by character. When the
    // result is true, protocol and document numbers come from the NPRO and NDOC columns; otherwise
    // they come from NONP and NRDO.
    try {
      isSmiVersionGreaterThanV901504 = ITVatDeclarationUtils.getGalileoVersion().toString()
          .compareTo(SmiVersion.V901504.toString()) >= 0;
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
    protocolNumberCgmov = (isSmiVersionGreaterThanV901504) ? "CGMOV.NPROCM AS NPRO" : "CGMOV.NONPCM AS NPRO";
    protocolNumberCgmpi = (isSmiVersionGreaterThanV901504) ? "CGMPI.NPROPI AS NPRO" : "CGMPI.NONPPI AS NPRO";
    
    documentNumberCgmov = (isSmiVersionGreaterThanV901504) ? "CGMOV.NDOCCM AS NDOC" : "CGMOV.NRDOCM AS NDOC";
    documentNumberCgmpi = (isSmiVersionGreaterThanV901504) ? "CGMPI.NDOCPI AS NDOC" : "CGMPI.NRDOPI AS NDOC";
    
  }
  
  /**
   * Builds the V50 filters on registration dates DTRGCM and DTRGPI as numeric yyyyMMdd literals.
   * Monthly: the first month for rows whose FLVZ is not 'P', plus the next month for 'P' rows
   * only. Quarterly: the first month without 'P', the next two months in full, and the fourth
   * month for 'P' only. Example: quarterly from 20240101 gives 20240101–20240131 non-P,
   * 20240201–20240331 any, and 20240401–20240430 P only.
   */
  private static void prepareDate(String dateStr, Boolean trimestrale) {
    
    DateTimeFormatter fomartDate = DateTimeFormatter.ofPattern("yyyyMMdd");
    List<LocalDate> dateList = getDateFilter(dateStr, trimestrale);
     
    //costruire query di filtro su date
    if(trimestrale) {
      // Range starts take fromDate's day of month, while range ends are always month ends. An
      // unparsable fromDate yields an empty list, and get(0) then throws
      // IndexOutOfBoundsException.
      addFilterDateCgmov = new StringBuilder()
          .append("AND ((CGMOV.DTRGCM BETWEEN ")
          .append(new BigDecimal((dateList.get(0)).format(fomartDate)))
          .append(" AND ")
          .append(new BigDecimal(YearMonth.from(dateList.get(0)).atEndOfMonth().format(fomartDate))) 
          .append(" AND CGMOV.FLVZCM<>'P')")
          .append(" OR (CGMOV.DTRGCM BETWEEN ")
          .append(new BigDecimal((dateList.get(1)).format(fomartDate)))
          .append(" AND ")
          .append(new BigDecimal(YearMonth.from(dateList.get(2)).atEndOfMonth().format(fomartDate)))  
          .append(" ) OR (CGMOV.DTRGCM BETWEEN ")
          .append(new BigDecimal((dateList.get(3)).format(fomartDate)))
          .append(" AND ")
          .append(new BigDecimal(YearMonth.from(dateList.get(3)).atEndOfMonth().format(fomartDate))) 
          .append(" AND CGMOV.FLVZCM='P'))")
          .toString(); 
           
          addFilterDateCgmpi = new StringBuilder()
          .append("AND ((CGMPI.DTRGPI BETWEEN ")
          .append(new BigDecimal((dateList.get(0)).format(fomartDate)))
          .append(" AND ")
          .append(new BigDecimal(YearMonth.from(dateList.get(0)).atEndOfMonth().format(fomartDate))) 
          .append(" AND CGMPI.FLVZPI<>'P')")
          .append(" OR (CGMPI.DTRGPI BETWEEN ")
          .append(new BigDecimal((dateList.get(1)).format(fomartDate)))
          .append(" AND ")
          .append(new BigDecimal(YearMonth.from(dateList.get(2)).atEndOfMonth().format(fomartDate)))  
          .append(" ) OR (CGMPI.DTRGPI BETWEEN ")
          .append(new BigDecimal((dateList.get(3)).format(fomartDate)))
          .append(" AND ")
          .append(new BigDecimal(YearMonth.from(dateList.get(3)).atEndOfMonth().format(fomartDate))) 
          .append(" AND CGMPI.FLVZPI='P'))")
          .toString(); 
    } else {
      
      // Monthly example: from 20240301 gives 20240301–20240331 without 'P' and 20240401–20240430
      // with 'P'.
      addFilterDateCgmov = new StringBuilder()
          .append("AND ((CGMOV.DTRGCM BETWEEN ")
          .append(new BigDecimal((dateList.get(0)).format(fomartDate)))
          .append(" AND ")
          .append(new BigDecimal(YearMonth.from(dateList.get(0)).atEndOfMonth().format(fomartDate))) 
          .append(" AND CGMOV.FLVZCM<>'P') OR (CGMOV.DTRGCM BETWEEN ")
          .append(new BigDecimal((dateList.get(1)).format(fomartDate)))
          .append(" AND ")
          .append(new BigDecimal(YearMonth.from(dateList.get(1)).atEndOfMonth().format(fomartDate))) 
          .append(" AND CGMOV.FLVZCM='P'))")
          .toString(); 
           
          addFilterDateCgmpi = new StringBuilder()
          .append("AND ((CGMPI.DTRGPI BETWEEN ")
          .append(new BigDecimal((dateList.get(0)).format(fomartDate)))
          .append(" AND ")
          .append(new BigDecimal(YearMonth.from(dateList.get(0)).atEndOfMonth().format(fomartDate))) 
          .append(" AND CGMPI.FLVZPI<>'P') OR (CGMPI.DTRGPI BETWEEN ")
          .append(new BigDecimal((dateList.get(1)).format(fomartDate)))
          .append(" AND ")
          .append(new BigDecimal(YearMonth.from(dateList.get(1)).atEndOfMonth().format(fomartDate))) 
          .append(" AND CGMPI.FLVZPI='P'))")
          .toString(); 
    }
  }
  
  /**
   * Returns the start date followed by the same day in each of the next 4 (quarterly) or 2 months,
   * which is 5 or 3 dates. plusMonths clamps to the month end, so 20240131 is followed by
   * 20240229. An input that does not match yyyyMMdd is logged and returns an empty list.
   */
  private static List<LocalDate> getDateFilter(String dateStr, Boolean trimestrale) {
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
     LocalDate startingDate = null;
    try {
    startingDate = LocalDate.parse(dateStr, formatter);
    } catch(DateTimeParseException e) {
    log.error("Data non valida: [" +dateStr + "]", e);
    return Collections.emptyList();
    }
    //ottengo i 2 o 4 mesi successivi alla data
    int mesi = (trimestrale) ? 4 : 2;
    List<LocalDate> dates = new ArrayList<>();
        dates.add(startingDate);
        for (int i = 1; i <= mesi; i++) {
            dates.add(startingDate.plusMonths(i));
        }
      return dates;
  }

  /**
   * Main header PROGID of the most recent run, or null before any run.
   */
  public static BigDecimal getProgIdVatDeclaration() {
    return maxProgIdCGLQT;
  }

  /**
   * Binds the values in list order starting at index 1, all as strings. An empty list binds
   * nothing.
   */
  private static void setStringParameters(PreparedStatement ps, List<String> values) throws SQLException {
    int i = 0;
    for (String value : values) {
      i++;
      ps.setString(i, value);
    }
  }
  
}
