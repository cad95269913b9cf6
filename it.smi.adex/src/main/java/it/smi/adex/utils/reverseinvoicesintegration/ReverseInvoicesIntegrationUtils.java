/*
 * Static helpers for integrating reverse-charge invoices. They check module and settings state,
 * cache the product version and a supplier code read from an IBM i character data area, and run
 * SQL against physical files whose library-qualified names come from SqlLibrary. Three static
 * fields hold shared state: the cached version, whether the data area is present, and the supplier
 * code. The supplier code is only set by retrievingAutoInvoiceDataArea, so getAutoInvoiceSupplier
 * returns "" until that method has run. The version decides how a document number is bound: from
 * V901504 on, the numeric column gets zero and the text column gets the number; before that, the
 * numeric column gets the number and the text column gets "". FPE extraction runs in this order:
 * isCallExtractFromFpe decides, exctractCallFromFpe reads the movement, adds linked-invoice data
 * and hands the elements to the extractor.
 */
package it.smi.adex.utils.reverseinvoicesintegration;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.reverseinvoicesintegration.ReverseInvoicesIntegrationView;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class ReverseInvoicesIntegrationUtils
{
   /**
    * Log4j logger shared by all static methods; most failures are logged here or wrapped and
    * rethrown.
    */
   private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationUtils.class);

   /**
    * Lazily cached product version; it stays null if the lookup fails, so the next call to
    * retrievingGalileoVersion tries again.
    */
   private static AbstractInstaller.SmiVersion galileoVersion = null;

   /**
    * Three-state cache: null means the data area has not been checked yet; once set to true or
    * false it is never re-read by this class.
    */
   private static Boolean isAutoInvoiceDataAreaPresent = null;

   /**
    * Supplier code read from the data area; it stays "" until retrievingAutoInvoiceDataArea reads
    * it successfully.
    */
   private static String autoInvoiceSupplier = "";

   /**
    * STOR value that marks a discarded document; getLastDocumentDiscarded filters on it.
    */
   private static final String DISCARDED = "S";

   /**
    * Processing code for extraction; only this code allows an insert into CGFIS00F and selects
    * EDITEX "N" with STATEX "T".
    */
   private static final String EXTRACTION_ELAB = "I";

   /**
    * EDITEX value written when the processing code is not extraction.
    */
   private static final String UPDATABLE_INVOICE = "S";

   /**
    * EDITEX value written for extraction.
    */
   private static final String NOT_UPDATABLE_INVOICE = "N";

   /**
    *
    * Verifica se il modulo è scaduto o no
    *
    * @return
    */
   public static boolean isModuleExpired()
   {
      // The module counts as expired when either the base module or the B2B module is expired.
      boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
      boolean b2bModuleExpired = FiscalityEnvironment.isB2BExpired();
      if (baseModuleExpired || b2bModuleExpired) return true;
      return false;
   }

   /**
    *
    * Verifica tipo di fiscalità
    *
    * @return
    */
   public static boolean isPrivate()
   {
      // True when either of the two "privati" settings is enabled.
      if (SettingsUtils.getInstance().isPrivatiEnabled() || SettingsUtils.getInstance().isPrivatiCantieriEnabled()) return true;
      return false;
   }

   /**
    *
    * Verifica presenza di data di attivazione modulo
    *
    * @return
    */
   public static boolean isModuleActivationDatePresent()
   {
      boolean isPresent = true;
      // The activation date is a BigDecimal in which zero means "not set"; compareTo ignores
      // scale, so 0.00 also counts as missing, unlike equals.
      if (SettingsUtils.getInstance().getActivationDateReverseInvoices().compareTo(BigDecimal.ZERO) == 0) isPresent = false;
      return isPresent;
   }

   /**
    *
    * Reperimento versione di Galileo
    *
    * @return
    */
   public static AbstractInstaller.SmiVersion retrievingGalileoVersion()
   {
      // Lazy load: the version is fetched only on the first call, or again after a failed attempt.
      if (galileoVersion == null)
      {
         try
         {
            galileoVersion = AbstractInstaller.getSmiVersion();
         }
         catch (Exception e)
         {
            // The failure is only logged, so callers can get null back.
            log.error("Errore in reperimento versione di Galileo: " + e);
         }
      }

      return galileoVersion;
   }

   /**
    *
    * Verifica se la Data Area di Auto Invoice DSIEXCEE esiste e legge il fornitore auto invoice associato
    *
    * @return
    */
   public static boolean retrievingAutoInvoiceDataArea()
   {
      if (isAutoInvoiceDataAreaPresent == null)
      {
         try
         {
            // Makes sure the version is cached before the version check below.
            retrievingGalileoVersion();
            // Reads the DSIEXCEE data area from the current job's library list over the current
            // IBM i connection.
            IConnectionISeries connection = (IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection();
            QSYSObjectPathName path = new QSYSObjectPathName("*LIBL", "DSIEXCEE", "DTAARA");
            CharacterDataArea dataArea = new CharacterDataArea(connection.getConnection(), path.getPath());
            // The supplier code is taken from characters 12 to 21 (ten characters) of the area
            // text and trimmed; text shorter than 22 characters makes substring throw, and the
            // catch below treats that as absent.
            autoInvoiceSupplier = dataArea.read().substring(12, 22).trim();
            isAutoInvoiceDataAreaPresent = true;
            // Only for V80J412 does an empty supplier mean the area counts as absent; on any other
            // version the area counts as present even with an empty code.
            if (galileoVersion.name().equals("V80J412") && autoInvoiceSupplier.equals("")) isAutoInvoiceDataAreaPresent = false;

         }
         catch (Exception e)
         {
            // Any failure, including a missing data area, is cached as false and logged only at
            // debug level.
            log.debug("Errore in esistenza o lettura data area, " + e.getMessage());
            isAutoInvoiceDataAreaPresent = false;
         }
      }
      return isAutoInvoiceDataAreaPresent;
   }

   /**
    *
    * Recupero fornitore auto invoice convenzionale
    *
    * @return
    */
   public static String getAutoInvoiceSupplier()
   {
      return autoInvoiceSupplier;
   }

   /**
    *
    * Recupero fornitore auto invoice conto sostitutivo
    *
    * @return
    */
   public static String getAccountAutoInvoiceSupplier()
   {
      // The data-area supplier takes priority; when the area is absent the settings value is used
      // instead.
      if (retrievingAutoInvoiceDataArea()) return autoInvoiceSupplier;
      return SettingsUtils.getInstance().getForAutoITVatDeclaration();
   }

   /**
    *
    * Recupero dello stato della fattura tramite progressivo id
    *
    * @param progID
    * @return
    * @throws Exception
    */
   public static String getInvoiceStatus(int progID) throws Exception
   {
      // The file name resolves to its library-qualified form, and PROGID is bound as a parameter.
      String query = "SELECT STATOTRAS FROM " + SqlLibrary.getInstance().getFileLibraryName(ReverseInvoicesIntegrationUtils.FTPAI55F) + " WHERE PROGID = ?";
      String status = null;

      try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(query))
      {
         ps.setInt(1, progID);
         try (ResultSet resultSet = ps.executeQuery())
         {
            if (resultSet.next())
            {
               // Only the first matching row is read, and its status is trimmed.
               status = resultSet.getString(1).trim();
            }
            else throw new Exception("Fattura non trovata per progressivo ID: " + progID);
         }
      }
      catch (Exception e)
      {
         // This also catches the "not found" exception thrown just above, so callers get one
         // exception type; the cause is added only as text, not chained.
         throw new Exception("Errore in esecuzione query per reperimento stato del progressivo ID: " + progID + ", " + e);
      }

      return status;
   }

   /**
    *
    * Rimuove la condizione di anomalia (a livello di riga) a tutte le righe dell'anomalia che ha indice progressivo di
    * riga maggiore
    *
    * @param progID
    * @throws Exception
    */
   public static void updateRowProgAnomalies(BigDecimal progID) throws Exception
   {
      // A correlated subquery finds the highest PROGRIGA for the same PROGID and sets it to 0. For
      // example, rows 1, 2 and 3 leave 1, 2 and 0; if several rows share the maximum, all are
      // reset. A PROGID with no rows updates nothing and raises no error.
      String updateAnomalies = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(ReverseInvoicesIntegrationUtils.FTPAX55F) + " AS FTX" + " SET FTX.PROGRIGA = 0"
            + " WHERE FTX.PROGRIGA=" + " (SELECT MAX(PROGRIGA) FROM " + SqlLibrary.getInstance().getFileLibraryName(ReverseInvoicesIntegrationUtils.FTPAX55F)
            + " AS FX WHERE FTX.PROGID=FX.PROGID)" + " AND FTX.PROGID = ? ";
      int i = 0;

      try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateAnomalies))
      {
         // A single parameter: the PROGID filter at the end of the statement.
         ps.setBigDecimal(++i, progID);
         ps.executeUpdate();
      }
      catch (Exception e)
      {
         throw new Exception("Errore in aggiornamento file: " + ReverseInvoicesIntegrationUtils.FTPAX55F + ", per progressivo: " + progID + ", " + e);
      }
   }

   /**
    *
    * Reperimento progID documento in errore
    *
    * @param reversePurchaseRow
    * @return
    * @throws Exception
    */
   public static BigDecimal getLastDocumentDiscarded(SimpleRecord reversePurchaseRow) throws Exception
   {
      // The version is resolved once, before binding, because it decides how the document number
      // is bound.
      boolean isV9 = getIfV9();

      // Joins FTPAI55F to CGIGA00F on the invoice id, filters on the document key plus STOR, and
      // keeps only the highest PROGID.
      String selectLastDocInError = "SELECT FTPAI.PROGID FROM " + SqlLibrary.getInstance().getFileLibraryName(ReverseInvoicesIntegrationUtils.FTPAI55F) + " AS FTPAI"
            + " INNER JOIN " + SqlLibrary.getInstance().getFileLibraryName(ReverseInvoicesIntegrationUtils.CGIGA00F) + " AS CGIGA ON FTPAI.PROGID = CGIGA.PROGFTE" + " WHERE CGIGA.TPGI = ? AND CGIGA.CONT = ? AND CGIGA.CONS = ?"
            + " AND CGIGA.DTDO = ? AND CGIGA.NRDO = ? AND CGIGA.NDOC = ?" + " AND CGIGA.CAUS = ? AND CGIGA.STOR = ?"
            + " ORDER BY FTPAI.PROGID DESC" + " FETCH FIRST 1 ROWS ONLY";
      int i = 0;

      // ZERO is returned when no discarded document matches.
      BigDecimal recordID = BigDecimal.ZERO;
      String vatRegister = reversePurchaseRow.getString("TPGI").trim();
      String accountingAccount = reversePurchaseRow.getString("CONT").trim();
      String replacementAccount = reversePurchaseRow.getString("CONS").trim();
      // The Date in DTDOC is turned into the BigDecimal form compared against CGIGA.DTDO.
      BigDecimal documentDate = UIUtils.fromNotNullDateToBigDecimal((Date) reversePurchaseRow.get("DTDOC"));
      // The document number is read through toString, so the NRDOC value must not be null.
      String documentNumber = reversePurchaseRow.get(ReverseInvoicesIntegrationView.NRDOC).toString();
      String causal = reversePurchaseRow.getString("CAUS").trim();

      try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectLastDocInError))
      {
         ps.setString(++i, vatRegister);
         ps.setString(++i, accountingAccount);
         ps.setString(++i, replacementAccount);
         ps.setBigDecimal(++i, documentDate);
         // For document "123", V9 binds NRDO=0 and NDOC="123"; older versions bind NRDO=123 and
         // NDOC="". On older versions a non-numeric number makes new BigDecimal throw, and that is
         // wrapped below.
         if (isV9)
         {
            ps.setBigDecimal(++i, BigDecimal.ZERO);
            ps.setString(++i, documentNumber);
         }
         else
         {
            ps.setBigDecimal(++i, new BigDecimal(documentNumber));
            ps.setString(++i, "");
         }
         ps.setString(++i, causal);
         // Only rows whose STOR is "S" count as discarded.
         ps.setString(++i, DISCARDED);
         try (ResultSet resultSet = ps.executeQuery();)
         {
            if (resultSet.next())
            {
               log.debug("Ultimo documento in errore trovato.");
               recordID = resultSet.getBigDecimal("PROGID");
            }
            else
               log.debug("Ultimo documento in errore non trovato.");

         }
      }
      catch (Exception e)
      {
         // Wraps the failure with every key value for diagnosis and chains the cause.
         throw new Exception("Problema nel recupero dell'ultimo documento in errore " + "con:\n" + "Registro IVA: " + vatRegister + "\n" + "Conto contabile: "
               + accountingAccount + "\n" + "Conto sostitutivo: " + replacementAccount + "\n" + "Data documento: " + documentDate + "\n" + "Numero documento: "
               + documentNumber + "\n" + "Causale contabile: " + causal + ".", e);
      }
      return recordID;
   }

   /**
    *
    * Verifica se versione è V9 o no
    *
    * @return
    */
   public static boolean getIfV9()
   {
      // Compares the versions' toString text, not their enum order, so the ordering goes character
      // by character rather than by release number.
      if (retrievingGalileoVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0) return true;
      else return false;
   }

   /**
    *
    * Update file CGIGA00F E FTPAF55F:
    *
    * update campo STOR dei file CGIGA00F e FTPAF55F
    *
    * @param progid progressivo ID
    * @param stor update value for STOR field
    * @throws Exception
    */
   public static void updateStorFields(BigDecimal progid, String stor) throws Exception
   {

      // Both updates touch only the first invoice of the batch (PROGFATT / PROFATFTE = 1) for the
      // given progid.
      String updateFtpaf = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(ReverseInvoicesIntegrationUtils.FTPAF55F) + " SET STORFM = ?"
            + " WHERE PROGID = ? AND PROGFATT = ? ";

      String updateCgiga = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(ReverseInvoicesIntegrationUtils.CGIGA00F) + " SET STOR = ?"
            + " WHERE PROGFTE = ? AND PROFATFTE = ? ";

      try (PreparedStatement upFtpaf = StatementFactory.newPreparedStatement(updateFtpaf))
      {
         try (PreparedStatement upCgiga = StatementFactory.newPreparedStatement(updateCgiga))
         {
            // FTPAF55F is updated first and CGIGA00F second, with the same STOR value and key.
            upFtpaf.setString(1, stor);
            upFtpaf.setBigDecimal(2, progid);
            upFtpaf.setBigDecimal(3, BigDecimal.ONE);
            upFtpaf.executeUpdate();

            upCgiga.setString(1, stor);
            upCgiga.setBigDecimal(2, progid);
            upCgiga.setBigDecimal(3, BigDecimal.ONE);
            upCgiga.executeUpdate();
         }

      }
      catch (Exception e)
      {
         // Any failure is wrapped with both file names and chained, so the message does not say
         // which update failed.
         throw new Exception("Errore in aggiornamento campi STOR del file " + ReverseInvoicesIntegrationUtils.CGIGA00F + " o " + ReverseInvoicesIntegrationUtils.FTPAF55F
               + ":" + e.getMessage(), e);
      }
   }

   /**
    *
    * up/insert CGFIS00F file con dati da estrazione fatture reverse charge.
    *
    *
    * @param vatRegister
    * @param accountingAccount
    * @param replaceAccount
    * @param invoiceDate
    * @param invoiceNumber
    * @param accountingCausal
    * @param elab
    * @throws Exception
    */
   public static void insertOrUpdateCGFIS00F(String vatRegister, String accountingAccount, String replaceAccount, BigDecimal invoiceDate,
         String invoiceNumber, String accountingCausal, String elab) throws Exception
   {

      String CGFIS00FFile;

      // When no library resolves for CGFIS00F, the method does nothing and raises no error.
      if (StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("CGFIS00F").trim()))
      {
         CGFIS00FFile = SqlLibrary.getInstance().getFileLibraryName("CGFIS00F");

         // The column order must match the binding from selectInsertOrUpdate with isInsertOrUpdate
         // true: EDITEX and STATEX, then the seven key fields.
         String insertQuery = "INSERT INTO " + CGFIS00FFile + " (EDITEX,STATEX,TPGIEX,CONTEX,CONSEX,DTDOEX,NRDOEX,NDOCEX,CAUSEX)"
               + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

         // Shared by the select and the update: in the select the keys are parameters 1 to 7; in
         // the update they are 3 to 9, after the two SET values.
         String whereClause = " WHERE TPGIEX = ? AND CONTEX = ? AND CONSEX = ? AND DTDOEX = ? AND NRDOEX = ? AND NDOCEX = ? AND CAUSEX = ?";

         String existQuery = "SELECT COUNT(*) FROM " + CGFIS00FFile + whereClause;

         String updateQuery = "UPDATE " + CGFIS00FFile + " SET EDITEX = ?, STATEX = ?" + whereClause;

         int i = 0;
         try (PreparedStatement select = StatementFactory.newReadOnlyPreparedStatement(existQuery);)
         {
            try (PreparedStatement psInsert = StatementFactory.newPreparedStatement(insertQuery))
            {
               try (PreparedStatement psUpdate = StatementFactory.newPreparedStatement(updateQuery))
               {
                  // false binds only the seven key fields, which is what the COUNT query expects.
                  selectInsertOrUpdate(vatRegister, accountingAccount, replaceAccount, invoiceDate, invoiceNumber, accountingCausal, elab, select, i, false);
                  ResultSet rs = select.executeQuery();
                  // i is passed by value, so the helper's increments never reach this variable; it
                  // is already 0 here.
                  i = 0;
                  // if record exists, update
                  if (rs.next() && rs.getInt(1) > 0)
                  {
                     // An existing record is always updated, whatever the processing code; only
                     // EDITEX and STATEX change.
                     selectInsertOrUpdate(vatRegister, accountingAccount, replaceAccount, invoiceDate, invoiceNumber, accountingCausal, elab, psUpdate, i,
                           true);
                     psUpdate.executeUpdate();

                     // else insert record into CGFIS00F, only on extraction
                  }
                  else if (elab.equals(EXTRACTION_ELAB))
                  {
                     // A missing record is inserted only during extraction; for any other code
                     // with no record, nothing is written.
                     selectInsertOrUpdate(vatRegister, accountingAccount, replaceAccount, invoiceDate, invoiceNumber, accountingCausal, elab, psInsert, i, true);
                     psInsert.executeUpdate();
                  }
               }
            }
         }
         catch (SQLException e)
         {
            // Only SQLException is wrapped here; other exceptions reach the caller unchanged.
            throw new SQLException("Errore in inserimento o in aggiornamento record file:CGFIS00F" + e.getMessage(), e);
         }
      }
   }

   /**
    *
    * Metodo utilizzato per richiamare il PreparedStatement correttamente a seconda del record inserito (o aggiornato)
    * del file CGFIS00F
    *
    * @param vatRegister
    * @param accountingAccount
    * @param replaceAccount
    * @param invoiceDate
    * @param invoiceNumber
    * @param accountingCausal
    * @param elab
    * @param statement
    * @param i
    * @param isInsertOrUpdate
    * @throws SQLException
    */
   public static void selectInsertOrUpdate(String vatRegister, String accountingAccount, String replaceAccount, BigDecimal invoiceDate, String invoiceNumber,
         String accountingCausal, String elab, PreparedStatement statement, int i, boolean isInsertOrUpdate) throws SQLException
   {
      // Binds parameters in statement order starting after i. With true, EDITEX and STATEX come
      // first: elab "I" gives "N" and "T", any other value gives "S" and "B".
      if (isInsertOrUpdate)
      {
         // EDITEX and STATEX, only for insert and update
         if (elab.equals(EXTRACTION_ELAB))
         {
            statement.setString(++i, NOT_UPDATABLE_INVOICE);
         }
         else
         {
            statement.setString(++i, UPDATABLE_INVOICE);
         }

         statement.setString(++i, elab.equals(EXTRACTION_ELAB) ? "T" : "B");
      }

      // key fields
      statement.setString(++i, vatRegister);
      statement.setString(++i, accountingAccount);
      statement.setString(++i, replaceAccount);
      statement.setBigDecimal(++i, invoiceDate);
      // The same version rule as getIfV9: from V901504 the number goes in the text column with the
      // numeric column at zero.
      if (retrievingGalileoVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString()) >= 0)
      {
         statement.setBigDecimal(++i, BigDecimal.ZERO);
         statement.setString(++i, invoiceNumber);
      }
      else
      {
         // Before V901504 invoiceNumber must be numeric, or new BigDecimal throws
         // NumberFormatException.
         statement.setBigDecimal(++i, new BigDecimal(invoiceNumber));
         statement.setString(++i, "");
      }
      statement.setString(++i, accountingCausal);

   }

   /**
    *
    * Metodo per estrarre (se necessario) dal file FPE
    *
    * @param selectedAAPR
    * @param selectedTPGI
    * @param selectedNONP
    * @param selectedNRRG
    * @param selectedDTRG
    * @param date
    * @param receivedDate
    * @param progId
    * @param numId
    */
   public static void exctractCallFromFpe(String selectedAAPR, String selectedTPGI, BigDecimal selectedNONP, BigDecimal selectedNRRG, BigDecimal selectedDTRG,
         BigDecimal date, String receivedDate, BigDecimal progId, BigDecimal numId)
   {

      // Looks up the accounting movement by year, register, protocol and registration date, always
      // taking row number 1.
      String selectMovement = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(ReverseInvoicesIntegrationUtils.CGMOV00F) + " WHERE AAPRCM = ?"
            + " AND TPGICM= ?" + " AND NONPCM= ?" + " AND DTRGCM = ?" + " AND NRRGCM = 1";

      try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectMovement))
      {
         ps.setString(1, selectedAAPR);
         ps.setString(2, selectedTPGI);
         ps.setBigDecimal(3, selectedNONP);
         ps.setBigDecimal(4, selectedDTRG);

         try (ResultSet rs = ps.executeQuery())
         {
            if (rs.next())
            {

               // The document number comes from NDOCCM on V9 and from NRDOCM as text otherwise;
               // the other fields start as zero, empty or the "not assigned" message.
               ReverseInvoicesIntegrationExtractionElements extractelement = new ReverseInvoicesIntegrationExtractionElements(selectedTPGI,
                     (getIfV9() ? rs.getString("NDOCCM") : rs.getBigDecimal("NRDOCM").toString()), BigDecimal.ZERO, "", rs.getString("CONTCM").trim(),
                     rs.getString("CONSCM").trim(), rs.getBigDecimal("DTDOCM"), Messages.nonattribuito, rs.getString("CAUSCM").trim(), selectedAAPR, selectedNONP,
                     selectedNRRG, progId, numId, selectedDTRG, date, receivedDate, BigDecimal.ZERO, "");

               // Fills in the linked invoice's date and number when FTXCF00F has a matching row;
               // otherwise the elements come back unchanged.
               extractelement = getlinkedInvoiceInfo(progId, numId, extractelement);

               // The extractor receives the library that holds CGLEG00F together with the prepared
               // elements.
               ReverseInvoicesIntegrationExtraction extractor = new ReverseInvoicesIntegrationExtraction(SqlLibrary.getInstance().getLibrary("CGLEG00F"), extractelement);

               extractor.extract();

            }
            else
            {
               // A missing movement is thrown here but caught just below, so this method never
               // throws to its caller; every failure is only logged.
               throw new Exception("Fattura non trovata per: AAPR: " + selectedAAPR + ", TPGI: " + selectedTPGI + ", NONP: " + selectedNONP);
            }
         }
      }
      catch (Exception e)
      {
         log.error("Errore in esecuzione query per reperimento movimento contabile da FPE per scrivere INFAT ", e);
      }
   }

   /**
    * 
    * get data e numero fattura collegata da FTXCF00F file
    * 
    * @param progId
    * @param numId
    * @param extractelement
    * @return
    * @throws Exception
    */
   private static ReverseInvoicesIntegrationExtractionElements getlinkedInvoiceInfo(BigDecimal progId, BigDecimal numId,
         ReverseInvoicesIntegrationExtractionElements extractelement) throws Exception
   {
      // Reads the linked invoice's date, number and external id for the given PROGID and PROGFATT.
      String selectMovement = "SELECT DATAFATT, NUMEFATT, EXTID FROM " + SqlLibrary.getInstance().getFileLibraryName("FTXCF00F")
            + " WHERE PROGID = ? AND PROGFATT = ?";
      String idsdi = "";
      try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectMovement))
      {
         ps.setBigDecimal(1, progId);
         ps.setBigDecimal(2, numId);
         
         try (ResultSet rs = ps.executeQuery())
         {
            if (rs.next())
            {
               extractelement.setLinkedInvoiceDate(rs.getBigDecimal("DATAFATT"));
               idsdi = rs.getString("EXTID");
               // An EXTID of at most 20 characters after trimming becomes the linked number; when
               // EXTID is empty or longer, the untrimmed NUMEFATT is used instead. For example,
               // EXTID "12345" gives "12345".
               if (StringUtils.isEmpty(idsdi) || idsdi.trim().length() > 20)
               {
                  extractelement.setLinkedInvoiceNumber(rs.getString("NUMEFATT"));
               }
               else
               {
                  extractelement.setLinkedInvoiceNumber(rs.getString("EXTID").trim());
               }
            }
         }
      }
      catch (

      Exception e)
      {
         // Wraps the failure with both ids and chains the cause.
         throw new Exception("Errore in esecuzione query per reperimento informazioni fattura collegata per: PROGID: " + progId + ", progfatt: " + numId, e);
      }
      return extractelement;
   }

   /**
    * Verifica se la fattura è a reverse charge: almeno un riepilogo in FTXCQ00F con natura "N6", IMPOIMPO diverso da
    * zero e IVATOT = 0
    * 
    * @param progId
    * @param numId
    * @return
    * @throws Exception
    */
   public static boolean isReverseCharge(BigDecimal progId, BigDecimal numId) throws Exception
   {
      // Counts summary rows with nature N6, a non-zero taxable amount and zero total VAT for the
      // invoice.
      String countReverse = "SELECT COUNT(*) AS COUNT FROM " + SqlLibrary.getInstance().getFileLibraryName(ReverseInvoicesIntegrationUtils.FTXCQ00F)
            + " WHERE PROGID = ? AND PROGFATT= ? AND NATURATOT = 'N6' AND IMPOIMPO <> 0 AND IVATOT = 0";

      try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(countReverse))
      {
         ps.setBigDecimal(1, progId);
         ps.setBigDecimal(2, numId);
         
         try (ResultSet rs = ps.executeQuery())
         {
            // A single qualifying summary row is enough to treat the invoice as reverse charge.
            if (rs.next() && rs.getInt("COUNT") > 0) return true;
         }
      }
      catch (Exception e)
      {
         throw new Exception(
               "Errore in esecuzione query per verificare se documento è di reverse charge per INFAT, fattura con progID: " + progId + ", progFatt: " + numId, e);
      }
      return false;
   }

   /**
    *
    * True se il documento fattura è per reverse charge ed è stato ricevuto non prima della data di avvio del modulo,
    * altrimenti false
    *
    * @param progId
    * @param numId
    * @param date
    * @return
    */
   public static boolean isCallExtractFromFpe(BigDecimal progId, BigDecimal numId, BigDecimal date)
   {

      try
      {
         // False when the invoice is not reverse charge or its date is earlier than the activation
         // date; a date equal to the activation date passes.
         if (!isReverseCharge(progId, numId) || date.compareTo(SettingsUtils.getInstance().getActivationDateReverseInvoices()) < 0) return false;
         return true;
      }
      catch (Exception e)
      {
         // Errors, including the wrapped query failure, are logged and treated as "do not
         // extract".
         log.error("Errore in verifica documento da estrarre da FPE per integrazione fatture reverse charge.", e);
         return false;
      }
   }

   /**
    * File names resolved through SqlLibrary in the queries above.
    */
   private static final String FTPAX55F = "FTPAX55F";

   private static final String FTXCQ00F = "FTXCQ00F";

   private static final String FTPAF55F = "FTPAF55F";

   private static final String FTPAI55F = "FTPAI55F";

   private static final String CGIGA00F = "CGIGA00F";

   private static final String CGFIS00F = "CGFIS00F";

   private static final String CGMOV00F = "CGMOV00F";

}
