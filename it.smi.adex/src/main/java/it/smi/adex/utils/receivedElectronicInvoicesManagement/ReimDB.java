/*
 * Static JDBC helpers that read and write the received-invoice tables: the FTXC… tables filled
 * while invoices are downloaded, and the CXXC… tables they are later copied into. A download first
 * batches a header row with insertReceivedInvoice, then fills it with
 * updateDownloadedInvoiceHeader and adds body rows. Attachments are added only after
 * initStatementAttachment has prepared the shared psAttachment, and setDownloadedInvoice then
 * flags the header. Supplier assignment writes CONTO into both header tables, and
 * sendDataToJgalileo copies the eligible rows of each FTXC table into its CXXC counterpart. The
 * confirm and restore methods switch ATTRIDOC while setting or clearing the NONPFF marker 9999999
 * in CXXCF00F. Most methods log SQL errors and return a default value instead of throwing.
 */
package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import java.util.Calendar;
import it.smi.adex.enums.CashTypeFPE;
import java.util.stream.Collectors;
import it.smi.palmax.connection.ConnectionFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.time.LocalDateTime;
import java.util.Set;
import java.text.SimpleDateFormat;

/**
 * Every member is static, and the static synchronized methods all lock on ReimDB.class, so only
 * one of them can run at a time across threads.
 */
public class ReimDB {

	
	/**
	 * Receives every error message; most methods catch their SQL failures, log them here and carry
	 * on with a default result.
	 */
	private static final Logger log = Logger.getLogger(ReimDB.class);

	/**
	 * Shared prepared INSERT for attachments. It stays null until initStatementAttachment
	 * succeeds, and every later insertDownloadedAttachment call reuses it with new parameters.
	 */
	private static PreparedStatement psAttachment = null;
	/**
	 * SQL text of the attachment insert, kept next to the statement prepared from it.
	 */
	private static String insertAttachment = "";
	
	/**
	 * Library-qualified table names, resolved once when the class loads. The SQL built below
	 * concatenates these names rather than the bare table names.
	 */
	private static final String C_FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
	private static final String C_FTXCS00F = SqlLibrary.getInstance().getFileLibraryName("FTXCS00F");
	private static final String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");
	private static final String C_FTXCQ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCQ00F");
	private static final String C_FTXCL00F = SqlLibrary.getInstance().getFileLibraryName("FTXCL00F");
	private static final String C_FTXCV00F = SqlLibrary.getInstance().getFileLibraryName("FTXCV00F");
	
	/**
	 * CXXC… names are the copy targets used by sendDataToJgalileo and by the supplier, confirm and
	 * restore updates.
	 */
	private static final String C_CXXCI00F = SqlLibrary.getInstance().getFileLibraryName("CXXCI00F");
	private static final String C_CXXCF00F = SqlLibrary.getInstance().getFileLibraryName("CXXCF00F");
	private static final String C_CXXCL00F = SqlLibrary.getInstance().getFileLibraryName("CXXCL00F");
	private static final String C_CXXCV00F = SqlLibrary.getInstance().getFileLibraryName("CXXCV00F");
	
	/**
	 * These three resolved names are not referenced by the methods below, which resolve FTFPE00F
	 * again by name where they need it.
	 */
	private static final String C_CGMOV00F = SqlLibrary.getInstance().getFileLibraryName("CGMOV00F");
	private static final String C_SMTAB00F = SqlLibrary.getInstance().getFileLibraryName("SMTAB00F");
	private static final String C_FTFPE00F = SqlLibrary.getInstance().getFileLibraryName("FTFPE00F");
	
	private static final String C_FTXCA00F = SqlLibrary.getInstance().getFileLibraryName("FTXCA00F");
	private static final String C_CXXCA00F = SqlLibrary.getInstance().getFileLibraryName("CXXCA00F");
	
	private static final String C_FTXCB00F = SqlLibrary.getInstance().getFileLibraryName("FTXCB00F");
	private static final String C_CXXCB00F = SqlLibrary.getInstance().getFileLibraryName("CXXCB00F");
	
	private static final String C_FTXCD00F = SqlLibrary.getInstance().getFileLibraryName("FTXCD00F");
	private static final String C_CXXCD00F = SqlLibrary.getInstance().getFileLibraryName("CXXCD00F");
	
	private static final String C_FTXCG00F = SqlLibrary.getInstance().getFileLibraryName("FTXCG00F");
	private static final String C_CXXCG00F = SqlLibrary.getInstance().getFileLibraryName("CXXCG00F");
	
	private static final String C_FTXCJ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCJ00F");
	private static final String C_CXXCJ00F = SqlLibrary.getInstance().getFileLibraryName("CXXCJ00F");
	
	private static final String C_FTXCK00F = SqlLibrary.getInstance().getFileLibraryName("FTXCK00F");
	private static final String C_CXXCK00F = SqlLibrary.getInstance().getFileLibraryName("CXXCK00F");
	
	private static final String C_FTXCM00F = SqlLibrary.getInstance().getFileLibraryName("FTXCM00F");
	private static final String C_CXXCM00F = SqlLibrary.getInstance().getFileLibraryName("CXXCM00F");
	
	private static final String C_FTXCO00F = SqlLibrary.getInstance().getFileLibraryName("FTXCO00F");
	private static final String C_CXXCO00F = SqlLibrary.getInstance().getFileLibraryName("CXXCO00F");
	
	private static final String C_CXXCQ00F = SqlLibrary.getInstance().getFileLibraryName("CXXCQ00F");
	
	private static final String C_FTXCR00F = SqlLibrary.getInstance().getFileLibraryName("FTXCR00F");
	private static final String C_CXXCR00F = SqlLibrary.getInstance().getFileLibraryName("CXXCR00F");
	
	private static final String C_CXXCS00F = SqlLibrary.getInstance().getFileLibraryName("CXXCS00F");

	private static final String C_FTXCT00F = SqlLibrary.getInstance().getFileLibraryName("FTXCT00F");
	private static final String C_CXXCT00F = SqlLibrary.getInstance().getFileLibraryName("CXXCT00F");
	
	private static final String C_FTXCZ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCZ00F");
	private static final String C_CXXCZ00F = SqlLibrary.getInstance().getFileLibraryName("CXXCZ00F");
	
	private static final String C_FTXCY00F = SqlLibrary.getInstance().getFileLibraryName("FTXCY00F");
	private static final String C_CXXCY00F = SqlLibrary.getInstance().getFileLibraryName("CXXCY00F");

	
	

	/**
	 * Doubles each single quote so that the value can sit inside a '…' SQL literal; for example
	 * O'Neil becomes O''Neil. A null input stays null, which string concatenation then renders as
	 * the text null.
	 */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Queues, but does not run, the INSERT of a header row and returns the PROGID it used. The
	 * caller must run the batch on s. The entry key is the EXTID, and the entry value is
	 * "NOMEXML;n", where n is inserted unquoted into DATARICE. The C_FTXCI00F parameter shadows
	 * the field of the same name, so the caller picks the target table. The returned value is
	 * meant to be passed back in on the next call, so that successive rows number themselves
	 * without another query.
	 */
	public static synchronized BigDecimal insertReceivedInvoice(Statement s, Entry<String, String> entry, BigDecimal progressivoIntestazione, String C_FTXCI00F) {
		
		String insertReceivedInvoice = "";
		// Kept so that either failure path can fall back to the caller's value.
		BigDecimal progressivoIniziale = progressivoIntestazione;
		try {

			// A zero argument means no number has been handed out yet, so the next number is read
			// from the table. With MAX(PROGID) = 41 the query yields 42, and on an empty table MAX
			// is NULL, giving 1.
			if (progressivoIntestazione.equals(BigDecimal.ZERO)) {
				String selectId = "SELECT MAX(PROGID) + 1 AS PROGID FROM " + C_FTXCI00F;
				ResultSet rsId = s.executeQuery(selectId);
				
				if(rsId.next()) {
					if (rsId.getBigDecimal("PROGID") == null) {
						progressivoIntestazione = new BigDecimal(1);
					}else {
						progressivoIntestazione = rsId.getBigDecimal("PROGID");
					}
				}
			}else {
				// Any non-zero argument is the last number used in this batch: passing 42 gives 43
				// without touching the database, because the queued inserts are not yet visible to
				// a MAX query.
				progressivoIntestazione = progressivoIntestazione.add(new BigDecimal(1));
			}
			
			// The value must contain a ';', otherwise split(";")[1] throws
			// ArrayIndexOutOfBoundsException. That exception is not an SQLException, so it lands
			// in the generic Throwable handler below.
			insertReceivedInvoice = "INSERT INTO "+ C_FTXCI00F +" (PROGID, EXTID, NOMEXML, DATARICE) " + 
					                "VALUES ("+ progressivoIntestazione + ", '"+ escapeQuotes(entry.getKey()) +"', '"+ escapeQuotes(entry.getValue().split(";")[0]) +"', " + entry.getValue().split(";")[1] + ")";
		
			// addBatch only queues the row. Duplicate-key errors surface when the caller runs the
			// batch, not here.
			s.addBatch(insertReceivedInvoice);
				
		} catch (SQLException e) {//on failure, read back the PROGID already stored for this EXTID
			// Recovery for an SQL failure: restore the caller's number, then look the EXTID up. If
			// a row exists its PROGID is returned; a NULL PROGID gives 0; no row leaves the
			// caller's original value.
			progressivoIntestazione = progressivoIniziale;
			String selectId = "SELECT PROGID FROM "+ C_FTXCI00F +" WHERE EXTID = ?";

			try (PreparedStatement ps = StatementFactory.newPreparedStatement(selectId)){
				  ps.setString(1, entry.getKey().toString().trim());
				  try (ResultSet rsId = ps.executeQuery()){
				
					if (rsId.next()) { 
						if (rsId.getBigDecimal("PROGID") == null) {
							progressivoIntestazione = new BigDecimal(0);
						}else {
							progressivoIntestazione = rsId.getBigDecimal("PROGID");	
						}
					}
				  }
			}catch (Throwable e1) {
				log.error("Errore in reperimento PROGID da FTXCI00F: " + e1);
			}
			
		}catch (Throwable e) {
			// Any non-SQL failure, such as a value without ';', returns the caller's number
			// unchanged after logging.
			progressivoIntestazione = progressivoIniziale;
			log.error("Errore in scrittura intestazione fattura ricevuta in FTXCI00F: " + e);
		}
		// The result is the new PROGID on success and, on failure, either the stored PROGID for
		// the EXTID or the input value, so the caller cannot tell from the number alone whether a
		// row was queued.
		return progressivoIntestazione;
	}
	

	/**
	 * Runs at once (not batched) an UPDATE that sets each map key as a column to its value on the
	 * header row matching both the EXTID and the NOMEXML part of the entry value. Values that
	 * start with a quote are string literals and have their inner quotes doubled. All other values
	 * are inserted verbatim, so numbers must already be valid SQL. Every value must be non-empty,
	 * since its first character is read.
	 */
	public static synchronized void updateDownloadedInvoiceHeader(Statement s, Entry<String, String> entry, Map<String, String> headerInformation, String C_FTXCI00F) {
		
		String value = "";
		String updateDownloadedInvoice = "UPDATE " + C_FTXCI00F +" SET";
		
		try {
			for (Entry<String, String> entrySet : headerInformation.entrySet()) {
				value = entrySet.getValue();
				
				// Example: the value 'O'Brien' loses its outer quotes, becomes O''Brien, and is
				// wrapped again as 'O''Brien'. A numeric value such as 12.50 skips this block and
				// is written as is.
				if (value.substring(0, 1).equals("'")) {
					//tolgo gli apici dalla stringa. Il valore della stringa puo' contenere apici. Dovro' trattare questi a parte
					value = value.substring(1, value.length() - 1);
					
					//gli apici presenti nel contenuto diventano due apici
					value = value.replace("'", "''");
					
					//rimetto gli apici ad inizio e fine stringa
					value = "'" + value + "'";
				}
				
				// Each pair is appended followed by a comma, giving "UPDATE T SET A = 1, B =
				// 'x',".
				updateDownloadedInvoice = updateDownloadedInvoice.trim() + " " + entrySet.getKey() + " = " + value +",";
			}
			// Drops the trailing comma left by the loop before the WHERE clause is added.
			updateDownloadedInvoice = updateDownloadedInvoice.trim().substring(0, updateDownloadedInvoice.trim().length()-1);
			// The row is identified by EXTID together with the file name before the first ';' of
			// the entry value, so one SDI id with several XML names updates only the matching row.
			updateDownloadedInvoice = updateDownloadedInvoice.trim() + " WHERE EXTID = '" + escapeQuotes(entry.getKey()) + "' AND NOMEXML = '" + escapeQuotes(entry.getValue().split(";")[0]) + "'";
			
			// Unlike insertReceivedInvoice this executes immediately, so the header row must
			// already exist in the database, not just in an unexecuted batch.
			s.executeUpdate(updateDownloadedInvoice);
			
		} catch (SQLException e) {
			log.error("Errore in aggiornamento FTXCI00F (scrittura fattura scaricata): " + e);
			log.error("Stringa sql in errore: " + updateDownloadedInvoice);
		}
	}

	
	/**
	 * Runs at once an INSERT into the given table. The column list and value list are built from
	 * the map in its iteration order, and EXTID, taken from the entry key, is always appended as
	 * the last column. Value quoting follows the same rule as updateDownloadedInvoiceHeader. Only
	 * SQLException is caught, so an empty value raises StringIndexOutOfBoundsException to the
	 * caller.
	 */
	public static synchronized void insertDownloadedInvoiceBody(Statement s, Entry<String, String> entry, Map<String, String> bodyInformation, String file) {
		
		String value = "";
		String insertDownloadedInvoice = ""; 
		try {
			insertDownloadedInvoice = "INSERT INTO " + file;
			
			String fields = "(";
			String values = "VALUES(";

			for (Entry<String, String> entrySet : bodyInformation.entrySet()) {
				value = entrySet.getValue();

				if (value.substring(0, 1).equals("'")) {
					//tolgo gli apici dalla stringa. Il valore della stringa puo' contenere apici. Dovro' trattare questi a parte
					value = value.substring(1, value.length() - 1);
					
					//gli apici presenti nel contenuto diventano due apici
					value = value.replace("'", "''");

					//rimetto gli apici ad inizio e fine stringa
					value = "'" + value + "'";
				}

				// Columns and values are appended in the same loop step, which keeps them aligned
				// position by position whatever order the map yields.
				fields = fields.trim()  + " " + entrySet.getKey() + ",";
				values = values.trim() + " " + value + ",";
			}
			
			// The loop leaves both lists ending in a comma, so appending EXTID here also closes
			// them without trimming.
			fields = fields.trim()  + " EXTID " + " ) ";
			// Example: a map {IMPO=10, DESC='a'} with key K gives "( IMPO, DESC, EXTID ) VALUES(
			// 10, 'a','K' )", with the column order following the map's iteration.
			values = values.trim() + "'" +  escapeQuotes(entry.getKey()) + "' )"; 
			
			//aggiungo le clausole dei campi e dei valori alla stringa
			insertDownloadedInvoice = insertDownloadedInvoice.trim() + fields + values;
			
			// A failure is logged together with the full SQL text and is not rethrown, so the
			// caller continues with the next body row.
			s.executeUpdate(insertDownloadedInvoice);			

		} catch (SQLException e) {
			log.error("Errore in scrittura " + file + ": " + e);
			log.error("Stringa sql in errore: " + insertDownloadedInvoice);
		}
	}
	
	
	/**
	 * Prepares the shared attachment INSERT for the given table. It must run before
	 * insertDownloadedAttachment, and running it again replaces the statement that later calls
	 * use.
	 */
	public static void initStatementAttachment(String file) {
		try{
			insertAttachment = "INSERT INTO "+ file +" (PROGID, PROGFATT, PROGRIGA, EXTID, NOMEALL, COMPALL, EXTALL, DESCALL, BLOBALL, DIMALL) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// If preparation fails, psAttachment keeps its previous value, which is null on first
			// use, and later attachment inserts then fail inside their own catch.
			psAttachment = StatementFactory.newPreparedStatement(insertAttachment);
		}catch(Exception e){
			log.error("Errore in preparazione statement per scrittura allegato: " + e);
		}
	}
	
	
	/**
	 * Inserts one attachment row through the shared psAttachment, binding the values as
	 * parameters. The map holds PROGID, PROGFATT and PROGRIGA as numeric text, the four text
	 * fields, a java.sql.Blob under BLOBALL and the size under DIMALL. The EXTID comes from the
	 * entry key.
	 */
	public static synchronized void insertDownloadedAttachment(Statement s, Entry<String, String> entry, Map<String, Object> bodyInformation, String file) {
		
		try {
			String EXTID = entry.getKey();
			// toString plus new BigDecimal accepts any numeric type or numeric string. A missing
			// key raises NullPointerException and non-numeric text raises NumberFormatException,
			// both caught and logged below.
			BigDecimal PROGID = new BigDecimal(bodyInformation.get("PROGID").toString());
			BigDecimal PROGFATT = new BigDecimal(bodyInformation.get("PROGFATT").toString());
			BigDecimal PROGRIGA = new BigDecimal(bodyInformation.get("PROGRIGA").toString());
			String NOMEALL = bodyInformation.get("NOMEALL") != null ? bodyInformation.get("NOMEALL").toString() : "";
			
			// Text values may arrive already wrapped in quotes for literal SQL. They are unwrapped
			// here and not escaped, because parameter binding needs the raw text: 'report.pdf'
			// becomes report.pdf.
			if (NOMEALL.startsWith("'") && NOMEALL.endsWith("'")) {
				NOMEALL = NOMEALL.substring(1, NOMEALL.length()-1);
			}
			
			String COMPALL = bodyInformation.get("COMPALL") != null ? bodyInformation.get("COMPALL").toString() : "";
			
			if (COMPALL.startsWith("'") && COMPALL.endsWith("'")) {
				COMPALL = COMPALL.substring(1, COMPALL.length()-1);
			}
			
			String EXTALL = bodyInformation.get("EXTALL") != null ? bodyInformation.get("EXTALL").toString() : "";
			
			if (EXTALL.startsWith("'") && EXTALL.endsWith("'")) {
				EXTALL = EXTALL.substring(1, EXTALL.length()-1);
			}
			
			String DESCALL = bodyInformation.get("DESCALL") != null ? bodyInformation.get("DESCALL").toString() : "";
			
			if (DESCALL.startsWith("'") && DESCALL.endsWith("'")) {
				DESCALL = DESCALL.substring(1, DESCALL.length()-1);
			}
			
			// The map must hold a Blob or null under BLOBALL; any other type fails the cast and is
			// logged.
			Blob BLOBALL = (Blob) bodyInformation.get("BLOBALL");
			// An absent size is stored as 0 rather than failing the insert.
			BigDecimal DIMALL = new BigDecimal(bodyInformation.get("DIMALL") != null ? bodyInformation.get("DIMALL").toString() : "0");

			psAttachment.setBigDecimal(1, PROGID);
			psAttachment.setBigDecimal(2, PROGFATT);
			psAttachment.setBigDecimal(3, PROGRIGA);
			psAttachment.setString(4, EXTID);
			psAttachment.setString(5, NOMEALL);
			psAttachment.setString(6, COMPALL);
			psAttachment.setString(7, EXTALL);
			psAttachment.setString(8, DESCALL);
			psAttachment.setBlob(9, BLOBALL);
			psAttachment.setBigDecimal(10, DIMALL);

			// Each call executes at once; nothing is batched and no commit is issued here.
			psAttachment.executeUpdate();			

		} catch (Exception e) {
			log.error("Errore in scrittura allegato: " + e + " progid: " + String.valueOf(bodyInformation.get("PROGID")));
		}
	}
	
	
	/**
	 * Queues a DELETE on the given table, optionally filtered by the raw WHERE text, into
	 * deleteStatement's batch. The caller runs the batch. additionalWhere must not be null; the
	 * empty string deletes every row of the table.
	 */
	public static void deleteFile(String file, String additionalWhere, Statement deleteStatement) {
		
		String sql = "";
		
		try {
			// The name passed in is unqualified and is resolved to its library name here, unlike
			// the constant-based methods.
			if (additionalWhere.isEmpty()) {
				sql = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(file);
			}else {
				sql = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(file) + " WHERE " + additionalWhere;
			}
			
			// Only queued: an invalid WHERE clause surfaces when the batch is executed, not in
			// this catch.
			deleteStatement.addBatch(sql);
			
		} catch (SQLException e) {
			log.error("Errore in pulizia " + file +": " + e);
		}
	}
	
	
	/**
	 * Reports whether any PROGID from the given list already exists in the header table. The
	 * argument must be a sequence of values each followed by a comma, for example "5, 7,".
	 */
	public static boolean checkProgIdDownloadedInvoiceHeader(String addWhereForCheckId) {
		
		// The trailing 0 closes the list, so "5, 7," gives IN ( 5, 7, 0 ) and an empty argument
		// gives IN ( 0 ), which is still valid SQL.
		String select = "SELECT COUNT(PROGID) AS CHECKPROGID FROM " + C_FTXCI00F + " WHERE PROGID IN ( " + addWhereForCheckId + " 0  )";
		
		try (Statement readStatement = StatementFactory.newStatement();
			 ResultSet rsRead = readStatement.executeQuery(select);){
			
			 if(rsRead.next()) {
				if(rsRead.getInt("CHECKPROGID") != 0) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			log.error("Errore in verifica se presente progid nel file FTXCI00F: " + e);
			// On any failure the method answers true, so a caller treats the ids as already
			// present rather than reusing them.
			return true;
		}		
	}
	
	
	/**
	 * Counts the distinct supplier codes (IDCODCED) of downloaded headers that still have no
	 * CONTO. Returns 0 when there are none or when the query fails.
	 */
	public static int initReadingSuppliers() {
		
		// Headers with a blank IDCODCED are excluded, so they never count as suppliers to resolve.
		String select = "SELECT COUNT(DISTINCT IDCODCED) AS NUMERO FROM " + C_FTXCI00F + " WHERE CONTO = '' AND DOWNLOAD = 'S' AND IDCODCED <> ''";
		
		try (Statement readStatement = StatementFactory.newStatement();
			 ResultSet rsRead = readStatement.executeQuery(select);){
			
			 if(rsRead.next()) {
					return rsRead.getInt("NUMERO");
				}

		} catch (Exception e) {	
			log.error("Errore in reperimento numero di fornitori da reperire: " + e);
		}	
		
		return 0;
	}
    
    /**
     * Returns the header rows still needing work: those whose DOWNLOAD flag is blank, or that have
     * no FTXCF00F row for their PROGID. The map key is the trimmed EXTID and the value is
     * "NOMEXML;PROGID". On error the rows read so far are returned.
     */
    public static synchronized Map<String,String> getIncompleteInvoices(){
    	Map<String,String> invoicesMap= new HashMap<String, String>();
               
        String selectFDup="SELECT "+
	               "FI.EXTID AS EXTID, "+
	               "FI.NOMEXML AS NOMEXML, "+
	               "FI.PROGID AS PROGID "+
			"FROM "+C_FTXCI00F+" FI "+		
			"WHERE FI.DOWNLOAD = '' OR NOT EXISTS"+ 
					"(SELECT * FROM "+
							C_FTXCF00F+" FF WHERE " + 
							"FF.PROGID = FI.PROGID)"; 
			
            try (Statement psSelect = StatementFactory.newStatement();
                ResultSet rsSelect = psSelect.executeQuery(selectFDup);){
                while(rsSelect.next()){ 		                	
                	// If several rows share one EXTID, each put replaces the previous one, so the
                	// map keeps only the last row read for it.
                	invoicesMap.put(rsSelect.getString("EXTID").trim(), rsSelect.getString("NOMEXML").trim()+";"
                			+rsSelect.getString("PROGID").trim());
                }}catch(SQLException e){
			log.error("Errore scrittura SDI e nome file xml in FTXCI00F: "+ e);
			log.error("Stringa sql in errore: "+selectFDup);
       }
       return invoicesMap; 		
    }

    /**
     * Assigns the supplier account to downloaded header rows that match the given VAT code and all
     * three name fields and still have an empty CONTO. FLFORGAL is reset to a blank in the same
     * update.
     */
    public static void writeSupplier(String vatNumber, String supplier, String denominazione,String nome, String cognome) {
      // Because CONTO = '' is part of the WHERE clause, running this twice, or with a different
      // supplier, never overwrites an account that is already set.
      String updateFtxci = "UPDATE "+C_FTXCI00F +" SET CONTO = ? , FLFORGAL = ' ' WHERE IDCODCED = ? AND DOWNLOAD = 'S' AND CONTO = '' AND DENOMCED = ? AND NOMECED= ? AND COGNOCED = ?";
      try (PreparedStatement stmt =StatementFactory.newPreparedStatement(updateFtxci)){
        stmt.setString(1, supplier);
    	stmt.setString(2, vatNumber);
    	stmt.setString(3, denominazione);
    	stmt.setString(4, nome);
    	stmt.setString(5, cognome);
        stmt.executeUpdate();
      }catch(Exception e) {
    	log.error("Errore in scrittura fornitore nel file FTXCI00F: "+ e+"causata da"+updateFtxci);
      }
    }
    
    /**
     * Applies the same supplier assignment to CXXCI00F, then propagates the supplier's TAGS to
     * CXXCF00F and passes the affected PROGIDs on for transcoding. The three steps run in order,
     * and the later ones work only on rows the first step marked.
     */
    public static void writeSupplierCX(String vatNumber, String supplier, String denominazione,String nome, String cognome) {
    	// Starts as a single space, so that trim().isEmpty() can later tell that no PROGID was
    	// found.
    	String strProgIdFornitori = " ";
        // Unlike writeSupplier, this update does not require DOWNLOAD = 'S'.
        String updateCxxci = "UPDATE "+C_CXXCI00F+" SET CONTO = ?" +
        		" WHERE " +
        		"IDCODCED = ? AND CONTO = '' AND DENOMCED = ? AND NOMECED= ? AND COGNOCED = ?";
          
         try (PreparedStatement stmt =StatementFactory.newPreparedStatement(updateCxxci)){
             stmt.setString(1, supplier);
             stmt.setString(2, vatNumber);
             stmt.setString(3, denominazione);
             stmt.setString(4, nome);
             stmt.setString(5, cognome);
      	 stmt.executeUpdate();
         }catch(Exception e) {
         	log.error("Errore in scrittura fornitore nel file CXXCI00F: "+ e);
         } 
        
         // Re-reads the rows now carrying this supplier as CONTO, including any that held it
         // before this call, to collect their PROGIDs.
         String sqlSelectProgId="SELECT PROGID FROM "+
         	C_CXXCI00F +
         	" WHERE " +         	
         	"IDCODCED = ? AND " +
         	"CONTO = ? AND " +
         	"DENOMCED = ? AND "+
         	"NOMECED= ? AND "+
         	"COGNOCED = ?";
        
          try (PreparedStatement stmt =StatementFactory.newPreparedStatement(sqlSelectProgId)){
              stmt.setString(1, vatNumber);
              stmt.setString(2, supplier);
              stmt.setString(3, denominazione);
              stmt.setString(4, nome);
              stmt.setString(5, cognome);
              try (ResultSet rs = stmt.executeQuery() ){
	                // condizione sui PROGID trovati; resta vuota se non ce ne sono
	                if( rs.next() ){ 
	                	// Builds an OR list from the rows: PROGIDs 3 and 8 give " (progid = 3 or
	                	// progid = 8 ) ". The parentheses keep the list intact when it is combined
	                	// with other conditions.
	                	strProgIdFornitori=" (progid = "+rs.getBigDecimal("PROGID");
	                	while( rs.next() ){
	                		strProgIdFornitori += " or progid = "+rs.getBigDecimal("PROGID");
	                	}
	                	strProgIdFornitori  += " ) ";   
	                }
              }catch(Exception e) {
              	log.error("Errore in reperimento tags fornitore execute: "+ e);
              }
            }catch(Exception e) {
            	log.error("Errore in reperimento tags fornitore prepare: "+ e);
            }
         
         // No matching rows means nothing to tag or transcode, so both later steps are skipped.
         if (strProgIdFornitori.trim().isEmpty()) {
         	return;
         }
         // COALESCE writes '' when the supplier has no FTFPE00F row, rather than NULL.
         String updateCxxcf = "UPDATE "+C_CXXCF00F+" SET "
         		+ "TAGS = COALESCE((SELECT TAGS FROM "+ C_FTFPE00F + " WHERE CODCLI = ?), '')"
         		+ " where " +strProgIdFornitori;
          
         try (PreparedStatement stmt =StatementFactory.newPreparedStatement(updateCxxcf)){
             stmt.setString(1, supplier);
             stmt.executeUpdate();
         }catch(Exception e) {
             log.error("Errore in scrittura tags fornitore nel file CXXCF00F: "+ e); 
         } 
         // The same OR list is handed on, so the transcoding step touches only these PROGIDs.
         ReceivedElectronicInvoicesUtils.transcodingJgalileoData(strProgIdFornitori);
    }

    /**
     * Realigns CXXCI00F with FTXCI00F for invoices whose account was set on the FTXC side after
     * they were copied. It counts the rows that differ first, and only when there is at least one
     * does it copy the account and then the supplier TAGS.
     */
    public static void countSupplier(){
    	// The filter FT.CONTO <> '' with CX.CONTO = '' finds headers whose copy still lacks the
    	// account; rows with no CX match drop out, because CX.CONTO is NULL.
    	String selectCxci = "SELECT COUNT(CX.CONTO) AS COUNTCX FROM "+C_FTXCI00F+" FT"+
    			" LEFT JOIN "+C_FTXCF00F+" FTF ON FT.EXTID = FTF.EXTID "+
    			" LEFT JOIN "+C_CXXCI00F+" CX ON FT.EXTID = CX.EXTID "+
    			" WHERE FT.CONTO <>'' AND CX.CONTO=''";
    	
        try (PreparedStatement stmt =StatementFactory.newPreparedStatement(selectCxci)){
        	try(ResultSet rs = stmt.executeQuery()){
			    if(rs.next()){
				  int countCX = rs.getInt("COUNTCX");
				  if(!(countCX==0)) {
	    			 // The account is copied by EXTID. COALESCE leaves '' where FTXCI00F still has
	    			 // no account, so the update can safely cover every empty CX row.
	    			 String updatePrjfi = "UPDATE "+C_CXXCI00F+" AS CX SET CX.CONTO = COALESCE((SELECT FT.CONTO "
	    	        		+ "FROM "+C_FTXCI00F+" AS FT " 
	    	        		+ "WHERE FT.EXTID = CX.EXTID AND FT.CONTO <> '' AND CX.CONTO=''),'') "
	    	        		+ "WHERE CX.CONTO=''";

					try (PreparedStatement stmt1 = StatementFactory.newPreparedStatement(updatePrjfi)) {
						stmt1.executeUpdate();
					} catch (Exception e) {
						log.error("Errore in scrittura conto per fatture con fornitore non allienato: " +e+" errore causato da: "+updatePrjfi);
			        }
				    // The TAGS come from FTFPE00F through the header's CONTO (CODCLI), and only
				    // blank TAGS are filled, so TAGS already present are kept.
				    String updateTags = "UPDATE "+C_CXXCF00F+" AS CX SET CX.TAGS = COALESCE((SELECT FT.TAGS "
			        		+ "FROM "+C_FTFPE00F+" AS FT"+
			        		" LEFT JOIN "+C_FTXCI00F+" AS FTI ON FTI.CONTO = FT.CODCLI "+ 
			        		" WHERE FTI.PROGID = CX.PROGID AND FT.TAGS <> '' AND CX.TAGS=''),'') WHERE CX.TAGS=''";
	    	      
					try (PreparedStatement stmt2 = StatementFactory.newPreparedStatement(updateTags)) {
						stmt2.executeUpdate();
					} catch (Exception e) {
						log.error("Errore in scrittura tags per fatture con fornitore non allienato: " +e +" errore causato da: "+updateTags);
					}
				  }
			    }
        	}
         }catch(Exception e) {
        	log.error("Errore in verifica conto fornitore non allienato in CX: " +e);
         }
    }

    /**
     * Reads CONTOXPIVA for the given supplier code from FTFPE00F. Returns the trimmed value, or ""
     * when there is no row or the query fails.
     */
    public static String getMemoryFlag(String supplier) {
        
		String ricordaConto="SELECT CONTOXPIVA "
				+ "FROM "+SqlLibrary.getInstance().getFileLibraryName("FTFPE00F")+" "
				+ "WHERE CODCLI = ?";
        
        try (PreparedStatement psSelect = StatementFactory.newPreparedStatement(ricordaConto)) {
			// String.valueOf turns a null supplier into the text "null", so the query runs and
			// simply finds no row.
			psSelect.setString(1, String.valueOf(supplier));
			try (ResultSet rsSelect = psSelect.executeQuery()) {
				// recupero il valore di CONTOXPIVA
				if (rsSelect.next()) {
					return rsSelect.getString("CONTOXPIVA").trim();
				}
			}
        } catch (Exception e) {
            log.error("Errore reperimento memoria per scrittura file FTFPE00F: "+ e);
        }
        return "";
    }

    /**
     * Marks a header as downloaded and clears its errors, then clears ERRORI and STATOF on every
     * FTXCF00F invoice with that PROGID. Both updates go through s's own connection, so they share
     * the caller's connection and transaction.
     */
    public static void setDownloadedInvoice(Statement s, String idProgressivo) {     
        try{
		    // A blank or non-numeric id raises NumberFormatException here, which the catch below
		    // logs, and no update runs.
		    BigDecimal progId = new BigDecimal(idProgressivo.trim());
		    String updateSetDownloadedInvoice = "UPDATE "+C_FTXCI00F + " SET "+"ERRORI = '', "+
		    "DOWNLOAD = 'S' WHERE PROGID = ?";
		    // Preparing on s.getConnection() keeps both updates on the caller's connection rather
		    // than opening new statements from the factory.
		    try (PreparedStatement ps = s.getConnection().prepareStatement(updateSetDownloadedInvoice)) {
		        ps.setBigDecimal(1, progId);
		        ps.executeUpdate();
		    }
		    String updateSetNotAnomalyInvoice = "UPDATE "+C_FTXCF00F + " SET "+"ERRORI = '', "+
		    "STATOF = '' WHERE PROGID = ?";
		    try (PreparedStatement ps = s.getConnection().prepareStatement(updateSetNotAnomalyInvoice)) {
		        ps.setBigDecimal(1, progId);
		        ps.executeUpdate();
		    }
		}catch(Exception e){
		    log.error("Errore in aggiornamento stato fattura al termine del download: "+ e);
		}                                             
    }
	
    
	/**
	 * Stores the accounting references on one invoice (PROGID plus PROGFATT), clears ERRORI and
	 * sets STATOF to 'C'. The year and registry are bound as parameters; the numeric references
	 * are concatenated into the SQL text.
	 */
	public static void protocolUpdate(BigDecimal progressiveId, BigDecimal invoiceId, String operationYear,
			String vatRegistry, BigDecimal operationNumber, BigDecimal registrationDate, BigDecimal documentNumber) {
		// A null BigDecimal argument is concatenated as the word null, and String.valueOf of a
		// null year or registry binds the text "null".
		String updateForProtocol = "UPDATE " + C_FTXCF00F + " SET " + "ERRORI = '', " + "AAPRFF = ?, "
				+ "TPGIFF = ?, " + "NONPFF = " + operationNumber + ", " + "DTRGFF = "
				+ registrationDate + ", " + "NPROFF = " + documentNumber + ", " + "STATOF = 'C' " + "WHERE PROGID = "
				+ progressiveId + " " + "AND PROGFATT = " + invoiceId;
		try( PreparedStatement statementProtocolUpdate = StatementFactory.newPreparedStatement(updateForProtocol)){
			statementProtocolUpdate.setString(1, String.valueOf(operationYear));
			statementProtocolUpdate.setString(2, String.valueOf(vatRegistry));
			statementProtocolUpdate.executeUpdate();
		}catch(Exception e) {
       	log.error("Errore in aggiornamento estremi contabili nel file FTXCF00F: "+ e
				+"causata da "+ updateForProtocol);
		}
	}
	
	
	/**
	 * Does the same as protocolUpdate and additionally writes isPopupAction into STORFM, as a
	 * third bound parameter.
	 */
	public static void updateForSanMarino(BigDecimal progressiveId, BigDecimal invoiceId, String operationYear,
			String vatRegistry, BigDecimal operationNumber, BigDecimal registrationDate, BigDecimal documentNumber, String isPopupAction) {
		String updateForProtocol = "UPDATE " + C_FTXCF00F + " SET " + "ERRORI = '', " + "AAPRFF = ?, "
				+ "TPGIFF = ?, " + "NONPFF = " + operationNumber + ", " + "DTRGFF = "
				+ registrationDate + ", " + "NPROFF = " + documentNumber + ", " + "STATOF = 'C', " + "STORFM = ?"
				+" WHERE PROGID = " + progressiveId + " " + "AND PROGFATT = " + invoiceId;
		try( PreparedStatement statementProtocolUpdate = StatementFactory.newPreparedStatement(updateForProtocol)){
			statementProtocolUpdate.setString(1, String.valueOf(operationYear));
			statementProtocolUpdate.setString(2, String.valueOf(vatRegistry));
			statementProtocolUpdate.setString(3, String.valueOf(isPopupAction));
			statementProtocolUpdate.executeUpdate();
		}catch(Exception e) {
       	log.error("Errore in aggiornamento estremi contabili nel file FTXCF00F: "+ e
				+"causata da "+ updateForProtocol);
		}
	}

    /**
     * Metodo che restituisce la data minima (DATARICE) dei documenti scaricati, con conto valorizzato e non ancora
     * protocollati.
     *
     * @return la data minima trovata, 0 se non presente o in caso di errore.
     */
    public static int retrieveMinimumDate() {
        int minimumDate = 0;
        // Because FI columns appear in the WHERE clause, FF rows without a matching header are
        // filtered out, and the LEFT JOIN acts like an inner join. With no qualifying rows MIN
        // returns SQL NULL, which getInt reads as 0.
        String selectRetrieveInvoices = "SELECT MIN(FI.DATARICE) AS DATARICE " +
                "FROM " + C_FTXCF00F + " FF LEFT JOIN " + C_FTXCI00F + " FI " +
                "ON FF.PROGID = FI.PROGID " +
                " WHERE FI.DOWNLOAD = 'S' AND FI.CONTO <> '' AND FF.NPROFF = 0";
        try (Statement psRetrieveInvoices = StatementFactory.newStatement();
             ResultSet rsRetrieveInvoices = psRetrieveInvoices.executeQuery(selectRetrieveInvoices)) {
            if (rsRetrieveInvoices.next()) {
                minimumDate = rsRetrieveInvoices.getInt("DATARICE");
            }
            return minimumDate;
        } catch (Exception e) {
            log.error("Errore in reperimento data minima per aggancio movimenti contabili: " + e);
        }
        return 0;
    }

    /**
     * Metodo che azzera gli estremi di protocollazione e del movimento contabile dei documenti, resettando stato ed
     * errori.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void deleteProtocol(String condition) {

        // Only FTXCF00F is reset; condition is inserted verbatim and must be a valid predicate on
        // that table.
        String protocolDelete = "UPDATE " + C_FTXCF00F +
                " SET AAPRFF = '', TPGIFF = '', NONPFF = 0, DTRGFF = 0, NPROFF = 0, STATOF = '', ERRORI='', STORFM =''" +
                " WHERE " + condition;
        try (Statement deleteProtocolStatement = StatementFactory.newStatement()) {
            deleteProtocolStatement.executeUpdate(protocolDelete);
        } catch (Exception e) {
            log.error("Errore in pulizia estremi movimento contabile: " + e);
        }
    }

    /**
     * Metodo che conferma di non conservare le autofatture selezionate (attributo ATTRIDOC in AN), registrando utente
     * e data-ora, e resetta il campo errori. Con la contabilizzazione automatica attiva aggiorna anche CX.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void confirmDontKeepA(String condition) {

        // The current database user, upper-cased, is written into UTENATTRI as a quoted literal.
        String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();

        // Each date part is padded to two digits and then concatenated into a yyyyMMddHHmmss
        // number: month 3 becomes 03 and second 7 becomes 07, always giving 14 digits.
        String year = new BigDecimal(LocalDateTime.now().getYear()).toString();
        String month = new BigDecimal(LocalDateTime.now().getMonthValue()).toString();
        month = month.length() == 1 ? "0" + month : month;
        String day = new BigDecimal(LocalDateTime.now().getDayOfMonth()).toString();
        day = day.length() == 1 ? "0" + day : day;
        String hour = new BigDecimal(LocalDateTime.now().getHour()).toString();
        hour = hour.length() == 1 ? "0" + hour : hour;
        String minute = new BigDecimal(LocalDateTime.now().getMinute()).toString();
        minute = minute.length() == 1 ? "0" + minute : minute;
        String second = new BigDecimal(LocalDateTime.now().getSecond()).toString();
        second = second.length() == 1 ? "0" + second : second;
        String datateTimeStamp = year + month + day + hour + minute + second;

        // condition is inserted verbatim, so it must be a valid predicate on FTXCF00F.
        String confirmUpdate = "UPDATE " + C_FTXCF00F +
                " SET ATTRIDOC = 'AN' , " +
                "ERRORI = '', " +
                "UTENATTRI = '" + currentUser + "' , " +
                "DATORATTRI = " + datateTimeStamp + "  " +
                "WHERE " + condition;
        try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
            confirmDontKeepStatement.executeUpdate(confirmUpdate);
        } catch (Exception e) {
            log.error("Errore in conferma di non conservare autofatture selezionate: " + e);
        }

        // The CX copy gets NONPFF 9999999 only where NONPFF is still 0. That leaves invoices
        // already recorded intact, and the restore methods undo only this marker value.
        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            // The same condition is reused on CXXCF00F, so its column names must exist in both
            // tables; the parentheses keep an OR in it from escaping the NONPFF = 0 test.
            confirmUpdate = "UPDATE " + C_CXXCF00F +
                    " SET NONPFF = 9999999  " +
                    "WHERE NONPFF = 0 AND (" + condition + ")";
            try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
                confirmDontKeepStatement.executeUpdate(confirmUpdate);
            } catch (Exception e) {
                log.error("Errore in conferma di non conservare autofatture selezionate in CX: " + e);
            }
        }
    }

    /**
     * Metodo che conferma di non conservare i documenti selezionati (attributo ATTRIDOC in DN), registrando utente e
     * data-ora, e resetta il campo errori. Con la contabilizzazione automatica attiva aggiorna anche CX.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void confirmDontKeepD(String condition) {

        // Same timestamp and user stamping as confirmDontKeepA; only the ATTRIDOC value written
        // differs.
        String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();

        String year = new BigDecimal(LocalDateTime.now().getYear()).toString();
        String month = new BigDecimal(LocalDateTime.now().getMonthValue()).toString();
        month = month.length() == 1 ? "0" + month : month;
        String day = new BigDecimal(LocalDateTime.now().getDayOfMonth()).toString();
        day = day.length() == 1 ? "0" + day : day;
        String hour = new BigDecimal(LocalDateTime.now().getHour()).toString();
        hour = hour.length() == 1 ? "0" + hour : hour;
        String minute = new BigDecimal(LocalDateTime.now().getMinute()).toString();
        minute = minute.length() == 1 ? "0" + minute : minute;
        String second = new BigDecimal(LocalDateTime.now().getSecond()).toString();
        second = second.length() == 1 ? "0" + second : second;
        String datateTimeStamp = year + month + day + hour + minute + second;

        // The FTXCF00F and CXXCF00F updates run on separate statements and are not atomic, so a
        // failure in the second leaves the first one applied.
        String confirmUpdate = "UPDATE " + C_FTXCF00F +
                " SET ATTRIDOC = 'DN', " +
                "ERRORI = '', " +
                "UTENATTRI = '" + currentUser + "' , " +
                "DATORATTRI = " + datateTimeStamp + " " +
                "WHERE " + condition;
        try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
            confirmDontKeepStatement.executeUpdate(confirmUpdate);
        } catch (Exception e) {
            log.error("Errore in conferma di non conservare i documenti selezionati: " + e);
        }

        // The marker 9999999 makes ifLinkCX report these invoices as recorded, since it tests only
        // NONPFF ≠ 0.
        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            confirmUpdate = "UPDATE " + C_CXXCF00F +
                    " SET NONPFF = 9999999  " +
                    "WHERE NONPFF = 0 AND (" + condition + ")";
            try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
                confirmDontKeepStatement.executeUpdate(confirmUpdate);
            } catch (Exception e) {
                log.error("Errore in conferma di non conservare i documenti selezionati in CX: " + e);
            }
        }
    }

    /**
     * Metodo che segna i documenti selezionati come protocollati manualmente in XC (attributo ATTRIDOC in PM),
     * registrando utente e data-ora, e resetta il campo errori. Con la contabilizzazione automatica attiva aggiorna
     * anche CX.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void confirmManualProtXC(String condition) {

        // Same pattern as the two confirmDontKeep methods, writing ATTRIDOC 'PM'.
        String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();

        String year = new BigDecimal(LocalDateTime.now().getYear()).toString();
        String month = new BigDecimal(LocalDateTime.now().getMonthValue()).toString();
        month = month.length() == 1 ? "0" + month : month;
        String day = new BigDecimal(LocalDateTime.now().getDayOfMonth()).toString();
        day = day.length() == 1 ? "0" + day : day;
        String hour = new BigDecimal(LocalDateTime.now().getHour()).toString();
        hour = hour.length() == 1 ? "0" + hour : hour;
        String minute = new BigDecimal(LocalDateTime.now().getMinute()).toString();
        minute = minute.length() == 1 ? "0" + minute : minute;
        String second = new BigDecimal(LocalDateTime.now().getSecond()).toString();
        second = second.length() == 1 ? "0" + second : second;
        String datateTimeStamp = year + month + day + hour + minute + second;

        // The attribute values 'AN', 'DN' and 'PM' are the same ones sendDataToJgalileo excludes,
        // so documents marked here are no longer copied to the CXXC tables.
        String confirmUpdate = "UPDATE " + C_FTXCF00F +
                " SET ATTRIDOC = 'PM', " +
                "ERRORI = '', " +
                "UTENATTRI = '" + currentUser + "' , " +
                "DATORATTRI = " + datateTimeStamp + " " +
                "WHERE " + condition;
        try (Statement confirmManualProtXCStatement = StatementFactory.newStatement()) {
            confirmManualProtXCStatement.executeUpdate(confirmUpdate);
        } catch (Exception e) {
            log.error("Errore in protocollazione manuale in XC dei documenti selezionati: " + e);
        }
        // The CX marking is skipped when automatic accounting is off, and so are the restore
        // counterparts, so the two sides stay consistent.
        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            confirmUpdate = "UPDATE " + C_CXXCF00F +
                    " SET NONPFF = 9999999  " +
                    "WHERE NONPFF = 0 AND (" + condition + ")";
            try (Statement confirmManualProtXCStatement = StatementFactory.newStatement()) {
                confirmManualProtXCStatement.executeUpdate(confirmUpdate);
            } catch (Exception e) {
                log.error("Errore in protocollazione manuale in XC dei documenti selezionati in CX: " + e);
            }
        }
    }

    /**
     * Metodo che annulla la conferma di non conservare i documenti emessi per conto terzi (attributo ATTRIDOC in CC),
     * e resetta stato ed errori. Con la contabilizzazione automatica attiva riporta NONPFF a 0 in CX.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void restConfirmDontKeepDCC(String condition) {

        // Restores ATTRIDOC to 'CC' and clears STATOF and ERRORI; user and time stamps written by
        // the confirm methods are left as they are.
        String confirmUpdate = "UPDATE " + C_FTXCF00F +
                " SET ATTRIDOC = 'CC', STATOF='', ERRORI = '' " +
                "WHERE " + condition;
        try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
            confirmDontKeepStatement.executeUpdate(confirmUpdate);
        } catch (Exception e) {
            log.error("Errore in ripristino conferma di non conservare documenti selezionati emessi per conto terzi: " + e);
        }
        // Only rows still carrying the 9999999 marker are reset to 0, so a real NONPFF written
        // after confirmation is never cleared.
        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            confirmUpdate = "UPDATE " + C_CXXCF00F +
                    " SET NONPFF = 0  " +
                    "WHERE NONPFF = 9999999 AND (" + condition + ")";
            try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
                confirmDontKeepStatement.executeUpdate(confirmUpdate);
            } catch (Exception e) {
                log.error("Errore in ripristino conferma di non conservare documenti selezionati emessi per conto terzi in CX: " + e);
            }
        }
    }

    /**
     * Metodo che annulla la conferma di non conservare le autofatture (attributo ATTRIDOC in 'A '), e resetta stato ed
     * errori. Con la contabilizzazione automatica attiva riporta NONPFF a 0 in CX.
     *
     * @param condition condizione SQL dei documenti da aggiornare.
     */
    public static void restConfirmDontKeepA(String condition) {

        // The restored value is 'A ' with a trailing space, while
        // restConfirmManualProtXCSelfInvoice writes 'A'.
        String confirmUpdate = "UPDATE " + C_FTXCF00F +
                " SET ATTRIDOC = 'A ', STATOF='', ERRORI = '' " +
                "WHERE " + condition;
        try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
            confirmDontKeepStatement.executeUpdate(confirmUpdate);
        } catch (Exception e) {
            log.error("Errore in ripristino conferma di non conservare autofatture selezionate: " + e);
        }
        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            confirmUpdate = "UPDATE " + C_CXXCF00F +
                    " SET NONPFF = 0  " +
                    "WHERE NONPFF = 9999999 AND (" + condition + ")";
            try (Statement confirmDontKeepStatement = StatementFactory.newStatement()) {
                confirmDontKeepStatement.executeUpdate(confirmUpdate);
            } catch (Exception e) {
                log.error("Errore in ripristino conferma di non conservare autofatture selezionate in CX: " + e);
            }
        }
    }
	
    /**
     * Clears the document attribute entirely, then resets the CX marker when automatic accounting
     * is active, using condPhase1 as the predicate on both tables.
     */
    public static void restConfirmDontKeepD(String condPhase1) {
        try {
            // condPhase1 is appended verbatim after WHERE here, and wrapped in parentheses in the
            // CX update.
            String sOpe = "UPDATE "+C_FTXCF00F+" SET ATTRIDOC = '', STATOF='', ERRORI = '' WHERE "+condPhase1;
            try {
                try (Statement st = StatementFactory.newStatement()) {
                    st.executeUpdate(sOpe);
                }
            } catch (Exception e) {
                log.error("Errore in ripristino conferma di non conservare i documenti selezionati: " + e);
            }
            if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
                sOpe = "UPDATE "+C_CXXCF00F+" SET NONPFF = 0  WHERE NONPFF = 9999999 AND (" + condPhase1 + ")";;
                try {
                    try (Statement st = StatementFactory.newStatement()) {
                        st.executeUpdate(sOpe);
                    }
                } catch (Exception e) {
                    log.error("Errore in ripristino conferma di non conservare i documenti selezionati in CX: " + e);
                }
            }
        } catch (Throwable undeclared$) {
            // rethrow$ passes on anything not caught by the inner handlers, such as a failure in
            // isAutomaticAccountingActive, unchanged and without declaring it.
            throw rethrow$(undeclared$);
        }
    }
    
    /**
     * Undoes confirmManualProtXC: clears ATTRIDOC, STATOF and ERRORI, then resets the 9999999
     * marker in CX.
     */
    public static void restConfirmManualProtXC(String condPhase1) {
        try {
            String sOpe = "UPDATE "+C_FTXCF00F+" SET ATTRIDOC = '', STATOF='', ERRORI = '' WHERE "+condPhase1;
            try {
                try (Statement st = StatementFactory.newStatement()) {
                    st.executeUpdate(sOpe);
                }
            } catch (Exception e) {
                log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati: " + e);
            }
            if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
                sOpe = "UPDATE "+C_CXXCF00F+" SET NONPFF = 0  WHERE NONPFF = 9999999 AND (" + condPhase1 + ")";;
                try {
                    try (Statement st = StatementFactory.newStatement()) {
                        st.executeUpdate(sOpe);
                    }
                } catch (Exception e) {
                    log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati in CX: " + e);
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    
    /**
     * Undoes a manual protocol by restoring ATTRIDOC 'A', for documents that carried that
     * attribute before.
     */
    public static void restConfirmManualProtXCSelfInvoice(String condPhase1) {
        try {
            String sOpe = "UPDATE "+C_FTXCF00F+" SET ATTRIDOC = 'A', STATOF='', ERRORI = '' WHERE "+condPhase1;
            try {
                try (Statement st = StatementFactory.newStatement()) {
                    st.executeUpdate(sOpe);
                }
            } catch (Exception e) {
                log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati con attributo autofattura: " + e);
            }
            if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
                sOpe = "UPDATE "+C_CXXCF00F+" SET NONPFF = 0  WHERE NONPFF = 9999999 AND (" + condPhase1 + ")";;
                try {
                    try (Statement st = StatementFactory.newStatement()) {
                        st.executeUpdate(sOpe);
                    }
                } catch (Exception e) {
                    log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati con attributo autofattura in CX: " + e);
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    
    /**
     * Undoes a manual protocol by restoring ATTRIDOC 'CC', for documents that carried that
     * attribute before.
     */
    public static void restConfirmManualProtXCDocIssuedForThirdParties(String condPhase1) {
        try {
            String sOpe = "UPDATE "+C_FTXCF00F+" SET ATTRIDOC = 'CC', STATOF='', ERRORI = '' WHERE "+condPhase1;
            try {
                try (Statement st = StatementFactory.newStatement()) {
                    st.executeUpdate(sOpe);
                }
            } catch (Exception e) {
                log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati con attributo emesso per conto terzi: " + e);
            }
            if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
                sOpe = "UPDATE "+C_CXXCF00F+" SET NONPFF = 0  WHERE NONPFF = 9999999 AND (" + condPhase1 + ")";;
                try {
                    try (Statement st = StatementFactory.newStatement()) {
                        st.executeUpdate(sOpe);
                    }
                } catch (Exception e) {
                    log.error("Errore in ripristino protocollazione manuale in XC dei documenti selezionati con attributo emesso per conto terzi in CX: " + e);
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

	/**
	 * Copies the rows of the given file that are not yet transferred into the matching CXXC table.
	 * Returns false when a transfer step fails.
	 */
	public static boolean sendDataToJgalileo(String file, Integer dbLvlCX){
		String insertFile = "";
		String insertFile2 = "";
		String insertFileCX = "";
		String maxLinea = "";
		BigDecimal newLinea;
		
		String cassaPreviQ = "";
				
		BigDecimal progid = BigDecimal.ZERO;
		BigDecimal progfatt = BigDecimal.ZERO;
		
		// At database level 0 the FTXCY00F copy is skipped and reported as successful, without any
		// SQL.
		if(dbLvlCX.intValue()==0 && file.equals("FTXCY00F")){
			return true;
		}

		// Each case builds an INSERT … SELECT from one FTXC table into its CXXC twin. Rows qualify
		// only if their invoice still has NPROFF 0, an ATTRIDOC outside 'AN', 'DN' and 'PM', and a
		// TIPODOCU outside the listed codes. The LEFT JOIN … IS NULL keeps rows already present in
		// the target from being copied again, so a repeated call copies only what is new. A name
		// with no case leaves insertFile empty.
		switch (file) {
			case "FTXCV00F":
				
				// At database level 1 one extra column is copied on both sides of the insert; at
				// other levels the column lists are unchanged.
				String addToInsert = (dbLvlCX.intValue()==1)?", NATUCASS6":"";
				String addToInsertSelect = (dbLvlCX.intValue()==1)?", FV.NATUCASS6":"";

                                insertFile = "INSERT INTO " + C_CXXCV00F + " ("
                                    +  " PROGID, PROGFATT, PROGRIGA, TIPOCASS, ALICASS,"
                                    +  " IMPCOCAS, IMPOCASS, ALIQIVA, RITECASS, NATUCASS,"
					+  " RIFECASS" + addToInsert + ") "
					+  "SELECT"
					+  " FV.PROGID, FV.PROGFATT, FV.PROGRIGA, FV.TIPOCASS, FV.ALICASS,"
					+  " FV.IMPCOCAS, FV.IMPOCASS,"
					+  " FV.ALIQIVA, FV.RITECASS, FV.NATUCASS,"
					+  " FV.RIFECASS" + addToInsertSelect
					+  " FROM " + C_FTXCV00F + " FV "

					+  " INNER JOIN " + C_FTXCF00F + " CF ON FV.PROGID = CF.PROGID"
					+  " AND FV.PROGFATT = CF.PROGFATT"

					+  " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "

					+  " LEFT JOIN " + C_CXXCV00F + " CV ON FV.PROGID = CV.PROGID"
					+  " AND FV.PROGFATT = CV.PROGFATT AND FV.PROGRIGA = CV.PROGRIGA"

					+  " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
					+  " AND CV.PROGID IS NULL";
				break;
			case "FTXCQ00F":
				
				addToInsert = (dbLvlCX.intValue()==1)?", NATURATOT6":"";
				addToInsertSelect = (dbLvlCX.intValue()==1)?", FQ.NATURATOT6":"";
                    insertFile = "INSERT INTO " + C_CXXCQ00F + " ("
					+  " PROGID, PROGFATT, PROGRIGA, IVATOT, NATURATOT,"
					+  " SPESEACC, ARROSPES, IMPOIMPO, IMPOSTA, ESIGIIVA, RIFENORM"
					+  addToInsert + ") "
					+  "SELECT"
					+  " FQ.PROGID, FQ.PROGFATT, FQ.PROGRIGA, FQ.IVATOT, FQ.NATURATOT,"
					+  " FQ.SPESEACC, FQ.ARROSPES, FQ.IMPOIMPO,"
					+  " FQ.IMPOSTA, FQ.ESIGIIVA, FQ.RIFENORM"
					+  addToInsertSelect
					+  " FROM " + C_FTXCQ00F + " FQ"
					+  "	INNER JOIN " + C_FTXCF00F + " CF  ON FQ.PROGID = CF.PROGID AND FQ.PROGFATT = CF.PROGFATT"
					+  " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
					+  " LEFT JOIN " + C_CXXCQ00F + " CQ ON FQ.PROGID = CQ.PROGID AND FQ.PROGFATT = CQ.PROGFATT AND FQ.PROGRIGA = CQ.PROGRIGA"
					+  " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
					+  " AND CQ.PROGID IS NULL";
				break;
			case "FTXCI00F":
				// Header rows are matched on EXTID rather than PROGID, and DISTINCT collapses the
				// one row per invoice produced by joining FTXCF00F. DOWNLOAD is written as '' in
				// the copy.
				insertFile = "INSERT INTO " + C_CXXCI00F + " ("
					+  " PROGID, CDDITTA, IDPAETRA, IDCODTRA, PROGRESS, STATOTRAS, FORMTRAS,"
					+  " CODIDEST, TELETRAS, EMAITRAS, IDPAECED, IDCODCED, CODFICED, DENOMCED,"
					+  " NOMECED, COGNOCED, TITOLCED, CEORICED, ALBOPROF, PROVALBO, NUMEALBO,"
					+  " DATAALBO, REGIFISC, INDICED, CIVICED, CAPCED, COMUCED, PROVCED, NAZICED,"
					+  " INDISTAB, CIVISTAB, CAPSTAB, COMUSTAB, PROVSTAB, NAZISTAB, UFFIREA,"
					+  " NUMEREA, CAPISOCI, SOCIOUNI, STATLIQU, TELECONT, FAXCONT, EMAICONT,"
					+  " RIFECED, IDPAERAP, IDCODRAP, CODFIRAP, DENOMRAP, NOMERAP, COGNORAP,"
					+  " TITOLRAP, CEORIRAP, IDPAECES, IDCODCES, CODFICES, DENOMCES, NOMECES,"
					+  " COGNOCES, TITOLCES, CEORICES, INDICES, CIVICES, CAPCES, COMUCES, PROVCES,"
					+  " NAZICES, IDPAETER, IDCODTER, CODFITER, DENOMTER, NOMETER, COGNOTER,"
					+  " TITOLTER, CEORITER, SOGGEMIT, EXTID, PAOPRIV, MAILPEC,"
					+  " INDISTAO, CIVISTAO, CAPSTAO, COMUSTAO, PROVSTAO, NAZISTAO, IDFISRAF,"
					+  " IDCODRAF, DENOMRAF, NOMERAF, COGNRAF, NOMEXML, SERVTRA, PROGINVIO,"
					+  " CONTO, DATARICE, NFATTURE, DOWNLOAD, BLOBXML) "
					+"	SELECT DISTINCT"
					+  " FI.PROGID, FI.CDDITTA, FI.IDPAETRA, FI.IDCODTRA, FI.PROGRESS, FI.STATOTRAS, FI.FORMTRAS,"
					+  " FI.CODIDEST, FI.TELETRAS, FI.EMAITRAS, FI.IDPAECED, FI.IDCODCED, FI.CODFICED, FI.DENOMCED,"
					+  " FI.NOMECED, FI.COGNOCED, FI.TITOLCED, FI.CEORICED, FI.ALBOPROF, FI.PROVALBO, FI.NUMEALBO,"
					+  " FI.DATAALBO, FI.REGIFISC, FI.INDICED, FI.CIVICED, FI.CAPCED, FI.COMUCED, FI.PROVCED, FI.NAZICED,"
					+  " FI.INDISTAB, FI.CIVISTAB, FI.CAPSTAB, FI.COMUSTAB, FI.PROVSTAB, FI.NAZISTAB, FI.UFFIREA,"
					+  " FI.NUMEREA, FI.CAPISOCI, FI.SOCIOUNI, FI.STATLIQU, FI.TELECONT, FI.FAXCONT, FI.EMAICONT,"
					+  " FI.RIFECED, FI.IDPAERAP, FI.IDCODRAP, FI.CODFIRAP, FI.DENOMRAP, FI.NOMERAP, FI.COGNORAP,"
					+  " FI.TITOLRAP, FI.CEORIRAP, FI.IDPAECES, FI.IDCODCES, FI.CODFICES, FI.DENOMCES, FI.NOMECES,"
					+  " FI.COGNOCES, FI.TITOLCES, FI.CEORICES, FI.INDICES, FI.CIVICES, FI.CAPCES, FI.COMUCES, FI.PROVCES,"
					+  " FI.NAZICES, FI.IDPAETER, FI.IDCODTER, FI.CODFITER, FI.DENOMTER, FI.NOMETER, FI.COGNOTER,"
					+  " FI.TITOLTER, FI.CEORITER, FI.SOGGEMIT, FI.EXTID, FI.PAOPRIV, FI.MAILPEC,"
					+  " FI.INDISTAO, FI.CIVISTAO, FI.CAPSTAO, FI.COMUSTAO, FI.PROVSTAO, FI.NAZISTAO, FI.IDFISRAF,"
					+  " FI.IDCODRAF, FI.DENOMRAF, FI.NOMERAF, FI.COGNRAF, FI.NOMEXML, FI.SERVTRA, FI.PROGINVIO,"
					+  " FI.CONTO, FI.DATARICE, FI.NFATTURE, '', FI.BLOBXML"

					+"	FROM "+ C_FTXCI00F +" FI INNER JOIN "
					+ C_FTXCF00F +" CF "
					+ " ON  FI.PROGID = CF.PROGID"
					+" LEFT JOIN "+ C_CXXCI00F +" CI ON FI.EXTID = CI.EXTID"

					+" WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') "
					+ "AND CI.EXTID IS NULL";
					break;
			case "FTXCF00F":
                                // The day of the transfer, formatted yyyyMMdd, is written as a
                                // numeric literal into DATAWKF of every copied invoice.
                                SimpleDateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd");
                                String transferDate = iso8DateFormat.format(Calendar.getInstance().getTime());		

				// Besides a straight copy, NUMEFATT is trimmed and upper-cased, and the header's
				// DATARICE fills both DTRGCX and DTIVCX.
				insertFile = "INSERT INTO " + C_CXXCF00F + " ("
					+  " PROGID, PROGFATT, CDDTFM, DTFTFM, NRFTFM, CDCFFM, GIVAFM, NFATFM,"
					+  " STORFM, TIPODOCU, DIVISA, DATAFATT, NUMEFATT, NUMFATNUM, TIPORITE,"
					+  " IMPORITE, ALIQRITE, CAUSAPAG, NUMBOLLO, IMPBOLLO, IMPOTOT,"
					+  " ARROTON, CAUSALE, ART73, IDPAEVET, IDCODVET, CODFIVET, DENOMVET,"
					+  " NOMEVET, COGNOVET, TITOLVET, CEORIVET, LICEGUIDA, MEZZTRAS,"
					+  " CAUSATRA, NUMECOLLI, DESCRTRA, MISUTRAS, PESOLORDO, PESONETTO,"
					+  " DATARITIRO, DATATRAS, TIPORESA, INDIRESA, CIVIRESA, CAPRESA,"
					+  " COMURESA, PROVRESA, NAZIRESA, DATACONS, NORMARIF, FATTPRINC,"
					+  " DATAPRINC, DATAVET, TOTPERCO, BOLLOVI, AAPRFF, TPGIFF, NONPFF,"
					+  " DTRGFF, NPROFF, STATOF, DTRGCX, DTIVCX, DATAWKF"
					+  ") "
					+ " SELECT"
					+  " FF.PROGID, FF.PROGFATT, FF.CDDTFM, FF.DTFTFM, FF.NRFTFM, FF.CDCFFM, FF.GIVAFM, FF.NFATFM,"
					+  " FF.STORFM, FF.TIPODOCU, FF.DIVISA, FF.DATAFATT, TRIM(UPPER(FF.NUMEFATT)), FF.NUMFATNUM, FF.TIPORITE,"
					+  " FF.IMPORITE, FF.ALIQRITE, FF.CAUSAPAG, FF.NUMBOLLO, FF.IMPBOLLO, FF.IMPOTOT,"
					+  " FF.ARROTON, FF.CAUSALE, FF.ART73, FF.IDPAEVET, FF.IDCODVET, FF.CODFIVET, FF.DENOMVET,"
					+  " FF.NOMEVET, FF.COGNOVET, FF.TITOLVET, FF.CEORIVET, FF.LICEGUIDA, FF.MEZZTRAS,"
					+  " FF.CAUSATRA, FF.NUMECOLLI, FF.DESCRTRA, FF.MISUTRAS, FF.PESOLORDO, FF.PESONETTO,"
					+  " FF.DATARITIRO, FF.DATATRAS, FF.TIPORESA, FF.INDIRESA, FF.CIVIRESA, FF.CAPRESA,"
					+  " FF.COMURESA, FF.PROVRESA, FF.NAZIRESA, FF.DATACONS, FF.NORMARIF, FF.FATTPRINC,"
					+  "  FF.DATAPRINC, FF.DATAVET, FF.TOTPERCO, FF.BOLLOVI, FF.AAPRFF, FF.TPGIFF, FF.NONPFF,"
					+  " FF.DTRGFF, FF.NPROFF, FF.STATOF, FTI.DATARICE, FTI.DATARICE, " + transferDate + " AS DATATRASF"
					+ " FROM " + C_FTXCF00F + " FF  "
					+ " INNER JOIN " + C_FTXCI00F + " FTI ON FF.PROGID = FTI.PROGID "
					+ " LEFT JOIN " + C_CXXCF00F + " CF "
					+ " ON FF.PROGID = CF.PROGID AND FF.PROGFATT = CF.PROGFATT"
					+ " WHERE FF.NPROFF = 0 AND FF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND FF.TIPODOCU"
					+ " NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CF.PROGID IS NULL";

					break;
			case "FTXCL00F":
				// The L variants are separate variables, but they follow the same level-1 rule as
				// the V and Q cases.
				String addToInsertL = (dbLvlCX.intValue()==1)?", NATURARIG6":"";
				String addToInsertSelectL = (dbLvlCX.intValue()==1)?", FL.NATURARIG6":"";

                                insertFile = "INSERT INTO " + C_CXXCL00F + " ("
					+  " PROGID, PROGFATT, LINEA, TIPOCESS, DESCARTI, QUANTITA,"
					+  " UNITAMISUR, DATAINIZ, DATAFINE, PREZZOUNI, PREZZOTOT,"
					+  " ALIQUOIVA, RITENUTA, NATURARIG, RIFEAMMI, TIPODATO,"
					+  " RIFETESTO, RIFENUME, RIFEDATA, CDDTFM, TDOCFM, NRDFFM,"
					+  " NRRGFM, NSRGFM, ANNOFM, NFATFM" + addToInsertL + ") "
					+  "SELECT"
					+  " FL.PROGID, FL.PROGFATT, FL.LINEA, FL.TIPOCESS, FL.DESCARTI, FL.QUANTITA,"
					+  " FL.UNITAMISUR, FL.DATAINIZ, FL.DATAFINE, FL.PREZZOUNI, FL.PREZZOTOT,"
					+  " FL.ALIQUOIVA, FL.RITENUTA, FL.NATURARIG, FL.RIFEAMMI, FL.TIPODATO,"
					+  " FL.RIFETESTO, FL.RIFENUME, FL.RIFEDATA, FL.CDDTFM, FL.TDOCFM, FL.NRDFFM,"
					+  " FL.NRRGFM, FL.NSRGFM, FL.ANNOFM, FL.NFATFM" + addToInsertSelectL
					+  " FROM " + C_FTXCL00F + " FL"
					+  " INNER JOIN " + C_FTXCF00F + " CF ON FL.PROGID = CF.PROGID"
					+  " AND FL.PROGFATT = CF.PROGFATT"
					+  " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
					+  " LEFT JOIN " + C_CXXCL00F + " CL ON"
					+  " FL.PROGID = CL.PROGID AND FL.PROGFATT = CL.PROGFATT AND FL.LINEA = CL.LINEA"
					+  " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
					+  " AND CL.PROGID IS NULL";
                    
				break;
			case "FTXCS00F": //SCONTI su CXXCS00F
				// This copies only discount rows into CXXCS00F; the extra CXXCL00F lines built
				// from discounts come from the "CXXCL00F - FTXCS00F" pass below.
				insertFile = "INSERT INTO " + C_CXXCS00F + " ("
					+  " PROGID, PROGFATT, LINEA, PROGRIGA, TIPOSCO, PERCSCO, IMPOSCO"
					+  ") "
					+  "SELECT"
					+  " FS.PROGID, FS.PROGFATT, FS.LINEA, FS.PROGRIGA, FS.TIPOSCO, FS.PERCSCO, FS.IMPOSCO"
					+  " FROM " + C_FTXCS00F + " FS INNER JOIN " + C_FTXCF00F + " CF"
					+  " ON FS.PROGID = CF.PROGID AND FS.PROGFATT = CF.PROGFATT"
					+  " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
					+  " LEFT JOIN " + C_CXXCS00F + " CS ON FS.PROGID = CS.PROGID AND FS.PROGFATT = CS.PROGFATT AND FS.LINEA = CS.LINEA "
					+  " AND FS.PROGRIGA = CS.PROGRIGA WHERE CF.NPROFF = 0 AND"
					+  " CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
					+  " AND CS.PROGID IS NULL";
                    
				break;
		case "FTXCA00F":
			insertFile = "" +
				"INSERT INTO " + C_CXXCA00F + " ("
				+ " PROGID, PROGFATT, PROGRIGA, RIFEFASE"
				+ ") "
				+ "SELECT"
				+ " FA.PROGID, FA.PROGFATT, FA.PROGRIGA, FA.RIFEFASE"
				+ " FROM " + C_FTXCA00F + " FA "
				+ " INNER JOIN  " + C_FTXCF00F + " CF"
				+ " ON FA.PROGID = CF.PROGID AND FA.PROGFATT = CF.PROGFATT "
				+ " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
				+ " LEFT JOIN " + C_CXXCA00F + " CA"
				+ "	ON  FA.PROGID = CA.PROGID AND FA.PROGFATT = CA.PROGFATT AND FA.PROGRIGA = CA.PROGRIGA"
				+ "	WHERE  CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
				+ "	AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
				+ "	AND CA.PROGID IS NULL";
			break;
		case "FTXCB00F":
			insertFile = "" +
							"INSERT INTO " + C_CXXCB00F + " ("
							+ " PROGID, PROGFATT, NUMERODDT, DATADDT, LINEA, PROGLINEA"
							+ ") "
							+ "SELECT"
							+ " FB.PROGID, FB.PROGFATT, FB.NUMERODDT, FB.DATADDT, FB.LINEA, FB.PROGLINEA"
							+ " FROM " + C_FTXCB00F + " FB INNER JOIN " + C_FTXCF00F + " CF "
							+ " ON FB.PROGID = CF.PROGID AND FB.PROGFATT = CF.PROGFATT INNER JOIN " 
							+ C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
							+ " LEFT JOIN " + C_CXXCB00F + " CB ON "
							+ " FB.PROGID = CB.PROGID AND FB.PROGFATT = CB.PROGFATT "
							+ " AND FB.LINEA = CB.LINEA AND FB.PROGLINEA = CB.PROGLINEA AND FB.NUMERODDT = CB.NUMERODDT"
							+ " AND FB.DATADDT = CB.DATADDT WHERE  CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CB.PROGID IS NULL";
				break;
		case "FTXCD00F":
            insertFile = "" +
				"INSERT INTO " + C_CXXCD00F + " ("
				+ " PROGID, PROGFATT, LINEA, IDDORICE, DATARICE, ITEMRICE, COMMERICE, CUPRICE, CIGRICE, PROGLINEA"
				+ ") "
				+ "SELECT"
				+ " FD.PROGID, FD.PROGFATT, FD.LINEA, FD.IDDORICE, FD.DATARICE, FD.ITEMRICE, FD.COMMERICE, FD.CUPRICE, FD.CIGRICE, FD.PROGLINEA"
				+ " FROM " + C_FTXCD00F + " FD INNER JOIN  " + C_FTXCF00F + " CF "
				+ " ON FD.PROGID = CF.PROGID AND FD.PROGFATT = CF.PROGFATT INNER  JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID  "
				+ " LEFT JOIN " + C_CXXCD00F + " CD ON  FD.PROGID = CD.PROGID AND FD.PROGFATT = CD.PROGFATT AND FD.LINEA = CD.LINEA "
				+ " AND FD.PROGLINEA = CD.PROGLINEA"
				+ "	WHERE  CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
				+ "	AND CD.PROGID IS NULL";
				break;
		case "FTXCG00F":
			insertFile = "" +
							"INSERT INTO " + C_CXXCG00F + " ("
							+ " PROGID, PROGFATT, LINEA, IDDOCOLL, DATACOLL, ITEMCOLL, COMMECOLL, CUPCOLL, CIGCOLL, PROGLINEA"
							+ ") "
							+ "SELECT"
							+ " FG.PROGID, FG.PROGFATT, FG.LINEA, FG.IDDOCOLL, FG.DATACOLL, FG.ITEMCOLL, FG.COMMECOLL, FG.CUPCOLL, FG.CIGCOLL, FG.PROGLINEA"
							+ " FROM " + C_FTXCG00F + " FG INNER JOIN " + C_FTXCF00F + " CF "
							+ " ON FG.PROGID = CF.PROGID AND FG.PROGFATT = CF.PROGFATT INNER JOIN " + C_FTXCI00F + " FTI "
							+ " ON CF.PROGID = FTI.PROGID"
							+ " LEFT JOIN " + C_CXXCG00F + " CG ON "
							+ " FG.PROGID = CG.PROGID AND FG.PROGFATT = CG.PROGFATT AND FG.LINEA = CG.LINEA"
							+ " AND FG.PROGLINEA = CG.PROGLINEA WHERE  CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
							+ "	AND CG.PROGID IS NULL";
				break;
		case "FTXCJ00F":
			insertFile = "" +
							"INSERT INTO " + C_CXXCJ00F + " ("
							+ " PROGID, PROGFATT, LINEA, PROGLINEA, TIPODATO, RIFETESTO, RIFENUME, RIFEDATA"
							+ ") "
							+ "SELECT"
							+ " FJ.PROGID, FJ.PROGFATT, FJ.LINEA, FJ.PROGLINEA, FJ.TIPODATO, FJ.RIFETESTO, FJ.RIFENUME, FJ.RIFEDATA"
							+ " FROM " + C_FTXCJ00F + " FJ INNER JOIN " + C_FTXCF00F + " CF "
							+ " ON FJ.PROGID = CF.PROGID AND FJ.PROGFATT = CF.PROGFATT INNER  JOIN " + C_FTXCI00F + " FTI"
							+ " ON CF.PROGID = FTI.PROGID LEFT JOIN " + C_CXXCJ00F + " CJ ON "
							+ " FJ.PROGID = CJ.PROGID AND FJ.PROGFATT = CJ.PROGFATT AND FJ.LINEA = CJ.LINEA"
							+ " AND FJ.PROGLINEA = CJ.PROGLINEA WHERE   CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
							+ " AND CJ.PROGID IS NULL";
				break;
		case "FTXCK00F":
			insertFile = "" +
							"INSERT INTO " + C_CXXCK00F + " ("
							+ " PROGID, PROGFATT, PROGCOMME, CAUSALE"
							+ ") "
							+ "SELECT"
							+ " FK.PROGID, FK.PROGFATT, FK.PROGCOMME, FK.CAUSALE"
							+ " FROM " + C_FTXCK00F + " FK INNER JOIN  " + C_FTXCF00F + " CF"
							+ " ON FK.PROGID = CF.PROGID AND FK.PROGFATT = CF.PROGFATT "
							+ " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID"
							+ " LEFT JOIN " + C_CXXCK00F + " CK ON FK.PROGID = CK.PROGID"
							+ " AND FK.PROGFATT = CK.PROGFATT AND FK.PROGCOMME = CK.PROGCOMME"
							+ " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CK.PROGID IS NULL";
				break;
		case "FTXCM00F":
			insertFile = "" +
				"INSERT INTO " + C_CXXCM00F + " ("
				+ " PROGID, PROGFATT, PROGRIGA, BENEFICI, MODAPAG, DATATERPAG,"
				+ " GIORNIPAG, DATASCPAG, IMPOPAG, UFFICIOPOS, COGNOQUI, NOMEQUI,"
				+ " CODFIQUI, TITOLQUI, ISTFINAN, IBAN, ABI, CAB, BIC, SCONTANT,"
				+ " DATAANT, PENARITA, DATAPENA, CONDPAG, CODIPAG"
				+ ") "
				+ "SELECT"
				+ " FM.PROGID, FM.PROGFATT, FM.PROGRIGA, FM.BENEFICI, FM.MODAPAG, FM.DATATERPAG,"
				+ " FM.GIORNIPAG, FM.DATASCPAG, FM.IMPOPAG, FM.UFFICIOPOS, FM.COGNOQUI, FM.NOMEQUI,"
				+ " FM.CODFIQUI, FM.TITOLQUI, FM.ISTFINAN, FM.IBAN, FM.ABI, FM.CAB, FM.BIC, FM.SCONTANT,"
				+ " FM.DATAANT, FM.PENARITA, FM.DATAPENA, FM.CONDPAG, FM.CODIPAG"
				+ " FROM " + C_FTXCM00F + " FM INNER JOIN  " + C_FTXCF00F + " CF"
				+ " ON FM.PROGID = CF.PROGID AND FM.PROGFATT = CF.PROGFATT"
				+ " INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID"
				+ " LEFT JOIN " + C_CXXCM00F  + " CM ON  FM.PROGID = CM.PROGID"
				+ " AND FM.PROGFATT = CM.PROGFATT AND FM.PROGRIGA = CM.PROGRIGA"
				+ " WHERE   CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND CF.TIPODOCU"
				+ " NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')	AND CM.PROGID IS NULL";
				break;
		case "FTXCO00F":
			insertFile = "" +
							"INSERT INTO " + C_CXXCO00F + " ("
							+ " PROGID, PROGFATT, LINEA, IDDOORD, DATAORD, ITEMORD, COMMEORD, CUPORD, CIGORD, PROGLINEA"
							+ ") "
							+ "SELECT"
							+ " FO.PROGID, FO.PROGFATT, FO.LINEA, FO.IDDOORD, FO.DATAORD, FO.ITEMORD, FO.COMMEORD, FO.CUPORD, FO.CIGORD, FO.PROGLINEA"
							+ " FROM " + C_FTXCO00F + " FO"
							+ "  INNER JOIN  " + C_FTXCF00F + " CF "
							+ " ON FO.PROGID = CF.PROGID AND FO.PROGFATT = CF.PROGFATT INNER JOIN " + C_FTXCI00F + " FTI "
							+ " ON CF.PROGID = FTI.PROGID LEFT JOIN " + C_CXXCO00F + " CO ON "
							+ " FO.PROGID = CO.PROGID AND FO.PROGFATT = CO.PROGFATT "
							+ " AND FO.LINEA = CO.LINEA AND FO.PROGLINEA = CO.PROGLINEA AND FO.DATAORD = CO.DATAORD"
							+ " AND FO.IDDOORD = CO.IDDOORD"
							+ " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
							+ " AND CO.PROGID IS NULL";
				break;
			case "FTXCR00F":
				insertFile = "" +
								"INSERT INTO " + C_CXXCR00F + " ("
								+ " PROGID, PROGFATT, LINEA, PROGTIPAR, CODITIPO, CODIVALO"
								+ ") "
								+ "SELECT"
								+ " FR.PROGID, FR.PROGFATT, FR.LINEA, FR.PROGTIPAR, FR.CODITIPO, FR.CODIVALO"
								+ " FROM " + C_FTXCR00F + " FR "
								+ " INNER JOIN " + C_FTXCF00F + " CF "
								+ " ON FR.PROGID = CF.PROGID AND FR.PROGFATT = CF.PROGFATT INNER JOIN " + C_FTXCI00F + " FTI "
								+ " ON CF.PROGID = FTI.PROGID LEFT JOIN " + C_CXXCR00F + " CR "
								+ " ON  FR.PROGID = CR.PROGID AND FR.PROGFATT = CR.PROGFATT AND FR.LINEA = CR.LINEA"
								+ " AND FR.PROGTIPAR = CR.PROGTIPAR WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT"
								+ " IN ('AN', 'DN', 'PM') AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CR.PROGID IS NULL";
					break;
			case "FTXCT00F":
				insertFile = "" +
								"INSERT INTO " + C_CXXCT00F + " ("
								+ " PROGID, PROGFATT, LINEA, IDDOCONT, DATACONT, ITEMCONT, COMMECONT, CUPCONT, CIGCONT, PROGLINEA"
								+ ") "
								+ "SELECT"
								+ " FT.PROGID, FT.PROGFATT, FT.LINEA, FT.IDDOCONT, FT.DATACONT, FT.ITEMCONT, FT.COMMECONT, FT.CUPCONT, FT.CIGCONT, FT.PROGLINEA"
								+ " FROM " + C_FTXCT00F + " FT INNER JOIN " + C_FTXCF00F + " CF "
								+ " ON FT.PROGID = CF.PROGID AND FT.PROGFATT = CF.PROGFATT INNER  JOIN " + C_FTXCI00F + " FTI "
								+ " ON CF.PROGID = FTI.PROGID  LEFT JOIN " + C_CXXCT00F + " CT  "
								+ " ON FT.PROGID = CT.PROGID AND FT.PROGFATT = CT.PROGFATT AND FT.LINEA = CT.LINEA "
								+ "AND FT.PROGLINEA = CT.PROGLINEA WHERE  CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
								+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CT.PROGID IS NULL";
				break;
			case "FTXCZ00F":
				insertFile = "" +
								"INSERT INTO " + C_CXXCZ00F + " ("
								+ " PROGID, PROGFATT, LINEA, IDDOCONV, DATACONV, ITEMCONV, COMMECONV, CUPCONV, CIGCONV, PROGLINEA"
								+ ") "
								+ "SELECT"
								+ " FZ.PROGID, FZ.PROGFATT, FZ.LINEA, FZ.IDDOCONV, FZ.DATACONV, FZ.ITEMCONV, FZ.COMMECONV, FZ.CUPCONV, FZ.CIGCONV, FZ.PROGLINEA"
								+ " FROM " + C_FTXCZ00F + " FZ INNER JOIN  " + C_FTXCF00F + " CF  "
								+ " ON FZ.PROGID = CF.PROGID AND FZ.PROGFATT = CF.PROGFATT INNER  JOIN " + C_FTXCI00F + " FTI"
								+ " ON CF.PROGID = FTI.PROGID LEFT JOIN " + C_CXXCZ00F + " CZ ON "
								+ " FZ.PROGID = CZ.PROGID"
								+ " AND FZ.PROGFATT = CZ.PROGFATT AND FZ.LINEA = CZ.LINEA AND FZ.PROGLINEA = CZ.PROGLINEA"
								+ "	WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
								+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')	AND CZ.PROGID IS NULL ";
				break;
			case "FTXCY00F":
				insertFile = "INSERT INTO " + C_CXXCY00F + " ("
						+  " PROGID, PROGFATT, PROGRIGA, TIPORITE, IMPORITE, ALIQRITE, CAUSAPAG)"

						+ " SELECT FY.PROGID, FY.PROGFATT, FY.PROGRIGA, FY.TIPORITE, FY.IMPORITE, FY.ALIQRITE, FY.CAUSAPAG"

						+ " FROM " + C_FTXCY00F + " FY INNER JOIN  " + C_FTXCF00F + " CF"
						+ " ON FY.PROGID = CF.PROGID AND FY.PROGFATT = CF.PROGFATT INNER  JOIN " + C_FTXCI00F + " FTI"
						+ " ON CF.PROGID = FTI.PROGID LEFT JOIN " + C_CXXCY00F + " CY ON FY.PROGID = CY.PROGID AND FY.PROGFATT = CY.PROGFATT AND FY.PROGRIGA = CY.PROGRIGA"
						+ " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM')"
						+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CY.PROGID IS NULL";
					break;
		}
		
		
		try {
			try (Statement statement = StatementFactory.newStatement()) {
				// The two composite names match no case above, so insertFile is empty for them and
				// this generic copy is skipped; they run only their own branch below.
				if(!file.equals("CXXCL00F - FTXCV00F") && !file.equals("CXXCL00F - FTXCS00F"))
					statement.executeUpdate(insertFile);
			
				// Adds one CXXCL00F line with TIPOCESS '**' for each FTXCV00F row of an eligible
				// invoice that has no '**' line yet. The amount goes to PREZZOTOT and the VAT rate
				// to ALIQUOIVA.
				if(file.equals("CXXCL00F - FTXCV00F")){
					// Righe di cassa previdenziale riportate come linee '**' su CXXCL00F
					cassaPreviQ = ""
							+ "SELECT FV.PROGID, FV.PROGFATT, FV.TIPOCASS, FV.IMPCOCAS, FV.ALIQIVA FROM " + C_FTXCV00F + " FV "
							+ "INNER JOIN " + C_FTXCF00F + " CF ON FV.PROGID = CF.PROGID AND FV.PROGFATT = CF.PROGFATT "
							+ "INNER JOIN " + C_FTXCI00F + " FTI ON CF.PROGID = FTI.PROGID "
							+ "LEFT JOIN " + C_CXXCL00F + " CL ON FV.PROGID = CL.PROGID AND FV.PROGFATT = CL.PROGFATT AND CL.TIPOCESS = '**'"
							+ " WHERE CF.NPROFF = 0 AND CF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') "
							+ " AND CF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28') AND CL.PROGID IS NULL";
						
					try (PreparedStatement s2 = StatementFactory.newReadOnlyPreparedStatement(cassaPreviQ);
							ResultSet rs = s2.executeQuery()) {
							
						// The next LINEA is re-read with MAX for every row, so each inserted line
						// is numbered after those that already exist for its invoice.
						while(rs.next()) {
							maxLinea = "SELECT MAX(LINEA) AS MAXLINEA FROM " + C_CXXCL00F 
									+ " WHERE PROGID = " + rs.getBigDecimal("PROGID")
									+ " AND PROGFATT = " + rs.getBigDecimal("PROGFATT");
							newLinea = new BigDecimal(1);
							
							try (PreparedStatement ps1 = StatementFactory.newReadOnlyPreparedStatement(maxLinea);
									ResultSet rsMaxLinea = ps1.executeQuery()) {
								// MAX over the invoice's lines sets the next number. The default
								// of 1 applies when the invoice has no lines yet.
								if(rsMaxLinea.next() && rsMaxLinea.getBigDecimal("MAXLINEA") != null)
									newLinea = rsMaxLinea.getBigDecimal("MAXLINEA").add(new BigDecimal(1));							
							} catch (SQLException e) {
								log.error("Errore in trasferimento dati dal file: " + file + " " + e + "causato da " + maxLinea);
								return false;
							}
							
							String desc = "";
							// A non-blank TIPOCASS gives a description such as "code -
							// description" from CashTypeFPE; a blank code leaves the description
							// empty.
							if(!rs.getString("TIPOCASS").equals(""))
								desc = rs.getString("TIPOCASS") + " - " + CashTypeFPE.fromString(rs.getString("TIPOCASS")).getDescription();
								
							insertFile2 = "INSERT INTO " + C_CXXCL00F + " ("
								+  " PROGID, PROGFATT, LINEA, TIPOCESS, DESCARTI, PREZZOTOT, ALIQUOIVA "
								+  ") VALUES (?, ?, ?, '**', ?, ?, ?)"; 
								
							// The insert uses the connection of the generic statement opened
							// above, not a read-only one.
							try (PreparedStatement s11 = statement.getConnection().prepareStatement(insertFile2)) {
								s11.setBigDecimal(1, rs.getBigDecimal("PROGID"));
								s11.setBigDecimal(2, rs.getBigDecimal("PROGFATT"));
								s11.setBigDecimal(3, newLinea);
								s11.setString(4, desc);
								s11.setBigDecimal(5, rs.getBigDecimal("IMPCOCAS"));
								s11.setBigDecimal(6, rs.getBigDecimal("ALIQIVA"));
								s11.executeUpdate();
							} catch (SQLException sqle) {
								log.error("Errore in trasferimento dati dal file: " + file + " " + sqle + "causato da " + insertFile2);
								return false;
							}
								
						}
					} catch (SQLException e) {
						log.error("Errore in trasferimento dati dal file: " + file + " " + e + " causata da " + cassaPreviQ);
						return false;
					}
				}
				
				// Adds one CXXCL00F line with TIPOCESS '*S' for each whole-invoice discount or
				// surcharge (FTXCS00F rows with LINEA 0) of an eligible invoice that has no '*S'
				// line yet. Each line carries a sign-corrected amount.
				if(file.equals("CXXCL00F - FTXCS00F")){
					insertFileCX = "";
					// The ORDER BY keeps all rows of one invoice adjacent and in PROGRIGA order,
					// which both the per-invoice total below and the chaining of percentages
					// depend on.
					String discountIncreaseSql = "SELECT * FROM " + C_FTXCS00F + " FTS INNER JOIN " 
							+ C_FTXCF00F + " FTF ON FTS.PROGID = FTF.PROGID AND FTS.PROGFATT = FTF.PROGFATT INNER JOIN " 
							+ C_FTXCI00F + " FTI ON FTF.PROGID = FTI.PROGID LEFT JOIN " 
							+ C_CXXCL00F + " CL ON FTS.PROGID = CL.PROGID AND FTS.PROGFATT = CL.PROGFATT AND CL.TIPOCESS = '*S'"
							+ " WHERE FTF.NPROFF = 0 AND FTF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') " 
							+ " AND FTF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')"
							+ " AND FTS.LINEA = 0 AND CL.PROGID IS NULL "
							+ " ORDER BY FTS.PROGID, FTS.PROGFATT, FTS.PROGRIGA";
					try (PreparedStatement stDiscountIncrease
							= StatementFactory.newReadOnlyPreparedStatement(discountIncreaseSql);
							ResultSet rs = stDiscountIncrease.executeQuery()) {
						String maxLineaSelect;
						BigDecimal impInsert;
						// docTotal holds the current invoice's taxable amount plus VAT, and amount
						// holds the signed sum of the lines already inserted for it.
						BigDecimal docTotal = BigDecimal.ZERO;
						BigDecimal amount;
						String desc = "";

						amount = BigDecimal.ZERO;// Importo totale sconto/maggiorazioni
						progid = BigDecimal.ZERO;
						progfatt = BigDecimal.ZERO;
						impInsert = BigDecimal.ZERO;
						
						while (rs.next()) {
							// Il totale fattura va calcolato solo al cambio delle chiavi
							if(progid.compareTo(rs.getBigDecimal("PROGID"))!=0 || progfatt.compareTo(rs.getBigDecimal("PROGFATT"))!=0) {
								progid = rs.getBigDecimal("PROGID");
								progfatt = rs.getBigDecimal("PROGFATT");
		
								amount = BigDecimal.ZERO;// azzeriamo l'importo ad ogni cambio fattura
								docTotal = BigDecimal.ZERO;
		
								// The total is taken from the FTXCQ00F summary rows. If the
								// invoice has none, GROUP BY yields no row and docTotal stays 0.
								String selectAmount
										= "SELECT SUM(IMPOIMPO) AS IMPORTO, SUM(IMPOSTA) AS IMPOSTA FROM " + C_FTXCQ00F 
										+ " WHERE PROGID = " + progid + " AND PROGFATT = " + progfatt + " GROUP BY PROGID, PROGFATT";
							
								try (PreparedStatement ps
										= StatementFactory.newReadOnlyPreparedStatement(selectAmount)) {
									try (ResultSet rsTotal = ps.executeQuery()) {
										if (rsTotal.next()) {
											docTotal = rsTotal.getBigDecimal("IMPORTO").add(rsTotal.getBigDecimal("IMPOSTA"));
										}
									}
								} catch (Exception ex) {
									log.error("Errore in reperimento importo ed imposta per calcolo sconto/maggiorazione di fattura: " 
											+ ex + " causata da " + selectAmount);
									return false;
								}
							}

							// LINEA is re-read for each discount row, so discounts of the same
							// invoice are numbered one after the other following its existing
							// lines.
							maxLineaSelect = "SELECT MAX(LINEA) AS MAXLINEA FROM " + C_CXXCL00F 
									+ " WHERE PROGID = " + progid
									+ " AND PROGFATT = " + progfatt;
							
							newLinea = BigDecimal.ONE;
								
							try (PreparedStatement psMaxLinea					
									= StatementFactory.newReadOnlyPreparedStatement(maxLineaSelect)) {
								try (ResultSet rsMaxLinea = psMaxLinea.executeQuery()) {
									if (rsMaxLinea.next() && rsMaxLinea.getBigDecimal("MAXLINEA") != null) {
										newLinea = rsMaxLinea.getBigDecimal("MAXLINEA").add(BigDecimal.ONE);
									}
								}
							} catch (SQLException sqldme) {
								log.error("Errore in reperimento numero linea massima dal file CXXCL00F per sconto/maggiorazioni: "
									+ file + " "+ sqldme + "causato da " + maxLineaSelect);
								return false;
							}
							
							// A non-zero IMPOSCO is used as the amount; only a zero IMPOSCO falls
							// back to the percentage in PERCSCO.
							switch (rs.getString("TIPOSCO")) {
								case "SC":
									desc = "Sconto di totale";
									// Percentages apply to the total already adjusted by earlier
									// rows: with docTotal 1000, a first 10% discount gives 100,
									// and a second 5% discount gives (1000 − 100) × 5 / 100 = 45.
									impInsert = rs.getBigDecimal("IMPOSCO").compareTo(BigDecimal.ZERO)!=0?rs.getBigDecimal("IMPOSCO")
										:getAmountFromPercentage(
											rs.getBigDecimal("PROGID"),
											rs.getBigDecimal("PROGFATT"), 
											rs.getBigDecimal("PERCSCO"), 
											docTotal, 
											amount);
									break;
								case "MG":
									desc = "Maggiorazione di totale";
									impInsert = rs.getBigDecimal("IMPOSCO").compareTo(BigDecimal.ZERO)!=0?rs.getBigDecimal("IMPOSCO")
										: getAmountFromPercentage(
											rs.getBigDecimal("PROGID"),
											rs.getBigDecimal("PROGFATT"), 
											rs.getBigDecimal("PERCSCO"), 
											docTotal, 
											amount);
									break;
								default:
									break;
							}
	                        
							// Stays 0 for any TIPODOCU not listed below and, in the second group,
							// for a zero docTotal, so such rows are inserted with PREZZOTOT 0.
							BigDecimal impInsertCorrectSign = BigDecimal.ZERO;

							// TD04 and TD08 invert the usual sign: a discount is stored positive
							// and a surcharge negative.
							switch (rs.getString("TIPODOCU")) {
								case "TD04":
								case "TD08":
									if(rs.getString("TIPOSCO").equals("MG"))
										impInsertCorrectSign = impInsert.abs().negate();
									else
										impInsertCorrectSign = impInsert.abs();
									
									break;
								case "TD01":
								case "TD02":
								case "TD03":
								case "TD05":
								case "TD06":
								case "TD07":
								case "TD09":
								case "TD16":
								case "TD17":
								case "TD18":
								case "TD19":
								case "TD20":
								case "TD21":
								case "TD22":
								case "TD23":
								case "TD24":
								case "TD25":
								case "TD26":
								case "TD27":
								case "TD28":
								case "TD29":
									// For the other listed types the sign follows the invoice
									// total: on a positive total, discount 100 becomes −100 and
									// surcharge 100 stays +100; on a negative total both are
									// reversed.
									if (docTotal.signum()==1){
										if(rs.getString("TIPOSCO").equals("MG"))
											impInsertCorrectSign = impInsert.abs();
										else
											impInsertCorrectSign = impInsert.abs().negate();
									}
									else if (docTotal.signum()==-1) {
										if(rs.getString("TIPOSCO").equals("MG"))
											impInsertCorrectSign = impInsert.abs().negate();
										else
											impInsertCorrectSign = impInsert.abs();
										
									}
									break;
							}
							
							// The signed value is accumulated so that the next percentage row of
							// the same invoice is computed on the reduced or increased total.
							amount = amount.add(impInsertCorrectSign);
	                        
							// desc is one of two fixed texts and the numbers are BigDecimal
							// values, so this literal SQL contains no user-supplied quotes.
							insertFileCX = "INSERT INTO " + C_CXXCL00F + " ("
								+ "PROGID, PROGFATT, LINEA, TIPOCESS, DESCARTI, PREZZOTOT)"
								+ " VALUES (" + progid
								+ ", " + progfatt
								+ ", " + newLinea
								+ ", " + "'*S'"
								+ ", '" + desc + "', "
								+ impInsertCorrectSign + ")"; 
	                        
							try (Statement stInsertSconto = StatementFactory.newStatement()) {
								stInsertSconto.executeUpdate(insertFileCX);
							} catch (SQLException sqliSc) {
								log.error("Errore in trasferimento dati degli sconti/maggiorazioni dal file: " + file + " " 
										+ sqliSc + "causato da " + insertFileCX);
								return false;
							}
	                    }
					} catch (SQLException sqls) {
						log.error("Errore in reperimento dati sconti/maggiorazioni dal file: " + file + " " + sqls + " causata da " + discountIncreaseSql);
						return false;
					}
					
				}
					
				// Reached only when every step for this file succeeded; each failure above has
				// already logged its SQL and returned false.
				return true;
					
			} catch (SQLException sqls) {
				log.error("Errore in trasferimento dati dal file: " + file + " " + sqls + " causata da " + insertFile);
				return false;
			}
		} catch (Throwable thrown) {
			// Anything not handled above, including runtime exceptions, is rethrown unchanged
			// through rethrow$.
			throw rethrow$(thrown);
		}
	}

    /**
     * Computes percentage of (docTotal + amount); a zero percentage gives 0. The sign of the
     * percentage is dropped, because the caller chooses the sign from the document type.
     */
    private static BigDecimal getAmountFromPercentage(BigDecimal progid, BigDecimal progfatt,
            BigDecimal percentage, BigDecimal docTotal, BigDecimal amount) {
        BigDecimal amountResult = BigDecimal.ZERO;
        if (percentage.compareTo(BigDecimal.ZERO) == 0) {
            amountResult = BigDecimal.ZERO;
        } else {
            // Dividing by 100 always gives a terminating decimal, so BigDecimal.divide needs no
            // rounding mode here.
            amountResult = (docTotal.add(amount)).multiply(percentage.abs()).divide(new BigDecimal(100));
        }
        return amountResult;
    }

    /**
     * Trascodifica dei dati del file CXXCF00F
     *
     * effettuata una join con un file esistente nella libreria in cui vengono mappati tutti i conti della ditta in uso e viene applicato il codice del giornale a cui appartiene il conto
     */
    public static void transcodingJgalileoData(String whereProgIdSupplier) {

        // whereProgIdSupplier is either "R", which means every unrecorded row whose target column
        // is still blank, or a raw predicate such as the progid OR list from writeSupplierCX,
        // applied to all four steps.
        String whereTranscoding = whereProgIdSupplier;
        String updateFile = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CXXCF00F") + " CX " +
                "SET CX.TPGICX = COALESCE((SELECT CI.TPGIMG FROM " + SqlLibrary.getInstance().getFileLibraryName("CXMGI00F") + " CI " +
                "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " FI ON FI.PROGID = CX.PROGID WHERE FI.CONTO = CI.CONTMG AND FI.CONTO <> ''), '') " +
                "WHERE CX.NPROFF = 0 AND ";

        // The first pass sets TPGICX from the CXMGI00F mapping of the header's CONTO, writing ''
        // where no mapping exists.
        if (whereProgIdSupplier.equals("R"))
            updateFile += "CX.TPGICX = ''";
        else
            updateFile += (whereTranscoding);

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(updateFile);

        } catch (SQLException ex) {
            log.error("Errore in trascodifica giornale IVA dal file di memoria CXMGI00F: " + ex);
        }

        /**
         * Trascodifica del dato del file CXXCF00F per tutti quelli non trovati per conto sopra
         *
         * effettuata una join con il file CGANA00F in cui vengono mappati tutti i conti della ditta in uso e viene applicato il codice del giornale a cui appartiene il conto
         */
        updateFile = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CXXCF00F") + " CX " +
                "SET CX.TPGICX = COALESCE((SELECT TPGICA FROM " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " CI " +
                "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " FI ON FI.PROGID = CX.PROGID WHERE FI.CONTO = CONTCA AND FI.CONTO <> ''), '') " +
                "WHERE CX.NPROFF = 0 AND ";

        // The second pass touches only rows the first left blank, taking TPGICX from CGANA00F
        // instead, so a CXMGI00F mapping always wins.
        if (whereProgIdSupplier.equals("R"))
            updateFile += "CX.TPGICX = ''";
        else
            updateFile += (" CX.TPGICX = '' AND " + whereTranscoding);

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(updateFile);

        } catch (SQLException ex) {
            log.error("Errore in trascodifica giornale IVA dal file CGANA00F per tutti quelli non trovati: " + ex);
        }

        /**
         * Trascodifica del codice pagamento del file CXXCF00F
         *
         * Viene recuperato il codice del metodo di pagamento dal file CGANA00F in cui c'è il raccordo tra il conto associato alla fattura ed il metodo di pagamento ad esso collegato
         */
        if (whereProgIdSupplier.equals("R")) {
            // In "R" mode the predicate is switched to rows without a payment code, and the next
            // step keeps that switch.
            whereTranscoding = " CX.CDPFCX = ''";
        }

        // The payment code comes from CGANA00F for the header's CONTO and is written to every row
        // the predicate matches, overwriting any existing value when a predicate list is used.
        updateFile = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CXXCF00F") + " CX " +
                "SET CX.CDPFCX = COALESCE((SELECT CDPGCA FROM " + SqlLibrary.getInstance().getFileLibraryName("CGANA00F") + " CI " +
                "LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " FI ON FI.PROGID = CX.PROGID " +
                "WHERE FI.CONTO = CONTCA AND FI.CONTO <> ''), '') " +
                "WHERE CX.NPROFF = 0 AND " + whereTranscoding;

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(updateFile);

        } catch (SQLException ex) {
            log.error("Errore in trascodifica codice pagamento dal file CGANA00F: " + ex);
        }

        /**
         * Reperimento della divisione dal file CSTAB: carattere in posizione 113 del campo F00002 della riga di chiave 01DGF
         */
        if (whereProgIdSupplier.equals("R"))
            whereTranscoding = " CX.DIVICX = ''";

        // Stays "" when CSTAB has no 01DGF row or the read fails.
        String division = "";
        try (Statement statement = StatementFactory.newStatement()) {

            String dataRetrieval = "SELECT SUBSTR(F00002, 113, 1) AS DIVISIONE FROM " + SqlLibrary.getInstance().getFileLibraryName("CSTAB") + " WHERE K00001 = '01DGF'";

            try (ResultSet rs = statement.executeQuery(dataRetrieval)) {
                if (rs.next())
                    division = rs.getString("DIVISIONE");
            }

        } catch (Exception ex) {
            log.error("Errore in reperimento numero fatture contabilizzate: " + ex);
        }
        // A blank division is stored as "0".
        division = (division.trim().isEmpty() ? "0" : division.trim());

        // Every unrecorded row selected by the predicate receives the same single division
        // character.
        updateFile = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CXXCF00F") + " CX " +
                "SET CX.DIVICX = '" + division.trim() + "' " +
                "WHERE CX.NPROFF = 0 AND " + whereTranscoding;

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(updateFile);

        } catch (Exception ex) {
            log.error("Errore in trascodifica divisione: " + ex);
        }
    }

    /**
     * Restituisce EXTID, CONTO e DATARICE del file FTXCI00F separati da ";" oppure una stringa vuota se non trovati
     */
    public static String dataRetrieval(String progressivoId) {
        // Parsing happens before the try block, so a non-numeric id throws NumberFormatException
        // to the caller instead of returning "".
        BigDecimal progID = new BigDecimal(progressivoId);
        String dataRetrieval = "SELECT EXTID, CONTO, DATARICE FROM " + C_FTXCI00F + " WHERE PROGID = " + progID;

        try (Statement read = StatementFactory.newStatement()) {

            try (ResultSet rsRead = read.executeQuery(dataRetrieval)) {
                // Each part is trimmed before joining, giving "EXTID;CONTO;DATARICE"; an empty
                // CONTO still yields two separators, as in "X1;;N".
                if (rsRead.next())
                    return rsRead.getString("EXTID").trim().concat(";").concat(rsRead.getString("CONTO").trim()).concat(";").concat(rsRead.getString("DATARICE").trim());
            }

        } catch (Exception ex) {
            log.error("Errore in reperimento dati dal file dei dati di intestazione: " + ex);
        }
        return "";
    }

    /**
     * Comunicazione di avvenuta contabilizzazione del documento fiscale etichettato dal progid e dal progfatt
     * restituendo vero se la fattura è stata contabilizzata e falso altrimenti
     *
     * @param progressivoId
     * @param progressivoFatt
     * @return boolean
     */
    public static boolean ifLinkCX(String progressivoId, String progressivoFatt) {
        // Answers false without any query when automatic accounting is off.
        boolean link = false;
        BigDecimal progId = new BigDecimal(progressivoId);
        BigDecimal progFatt = new BigDecimal(progressivoFatt);

        // The CX row counts as recorded whenever NONPFF is non-zero, which includes the 9999999
        // marker written by the confirm methods.
        if (ReceivedElectronicInvoicesUtils.isAutomaticAccountingActive()) {
            String dataRetrieval = "SELECT NONPFF FROM " + C_CXXCF00F + " WHERE PROGID = " + progId + " AND PROGFATT = " + progFatt;
            try (Statement read = StatementFactory.newStatement()) {

                try (ResultSet rsRead = read.executeQuery(dataRetrieval)) {
                    // A missing CX row leaves the answer false.
                    if (rsRead.next())
                        if (rsRead.getBigDecimal("NONPFF").compareTo(BigDecimal.ZERO) != 0)
                            link = true;
                }

            } catch (Exception ex) {
                log.error("Errore in reperimento dati dal file CXXCF00F per sapere se documento contabilizzato: " + ex);
            }
        }
        return link;
    }


    /**
     * Restituisce vero se almeno una fattura non ha il file xml nel campo BLOBXML del file FTXCI00F
     */
    public static boolean checkXmlExist(Map<String, String> invoicesMap) {
        // Only the emptiness of this set is returned; the ids collected here are not passed out.
        Set<String> progressiveIdSet = new HashSet<>();

        for (Map.Entry<String, String> entry : invoicesMap.entrySet()) {
            // The map key is expected to start with the PROGID, followed by ';' if anything else
            // comes after it.
            String progid = entry.getKey().split(";")[0];
            if (ReceivedElectronicInvoicesUtils.getXmlFromBlob(progid) == null) {
                progressiveIdSet.add(new StringBuilder().append(progid).append(", ").toString());
                log.debug("Errore gestito per mancanza file xml nel campo BLOBXML del file FTXCI00F " + entry.getValue().toString());
            }
        }
        // True means at least one invoice has no XML in BLOBXML, as reported by getXmlFromBlob
        // returning null.
        return (!progressiveIdSet.isEmpty());
    }


    /**
     * Si imposta lo stato 'A' nel file FTXCF00F per i progid indicati, ognuno terminato da ", "
     */
    public static void updateAnomaliedInvoice(Set<String> progressiveIdSet) {
        // Each element must end with ", ". Joined, the set {"3, ", "8, "} gives "3, 8, ", and
        // dropping the last two characters yields "3, 8".
        String result = progressiveIdSet.stream().collect(Collectors.joining());
        // The substring runs before the try, so an empty set raises
        // StringIndexOutOfBoundsException to the caller.
        String invoiceStatusUpdate = "UPDATE " + C_FTXCF00F + " SET STATOF = 'A'" +
                " WHERE PROGID IN (" + result.substring(0, result.length() - 2) + ")";

        try (Statement updateStatement = StatementFactory.newStatement()) {

            updateStatement.executeUpdate(invoiceStatusUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento stato fattura: " + ex);
        }
    }


    /**
     * Si segnala il pdf generato tramite aggiornamento della flag PDF nel file FTXCF00F
     */
    public static void pdfUpdate(String progressiveId, int invoiceId) {
        // Marks one invoice; a non-numeric progressiveId raises NumberFormatException inside the
        // try and is only logged.
        try (Statement statement = StatementFactory.newStatement()) {

            String pdfUpdate = "UPDATE " + C_FTXCF00F + " SET PDF = 'S'" +
                    " WHERE PROGID = " + new BigDecimal(progressiveId.trim()) +
                    " AND PROGFATT = " + invoiceId;
            statement.executeUpdate(pdfUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento aggiornamento flag pdf generato: " + ex);
        }
    }

    /**
     * Si scrive il messaggio di errore nel campo ERRORI del file FTXCI00F per la fattura con l'EXTID indicato.
     */
    public static void setErrorInvoice(String idSdi, String errore) {
        try (Statement statement = StatementFactory.newStatement()) {

            // The message is trimmed, its quotes are doubled and it is terminated with ';',
            // replacing any earlier ERRORI text of every header with that EXTID.
            String errorUpdate = "UPDATE " + C_FTXCI00F + " SET ERRORI = '" + errore.trim().replace("'", "''").concat(";") + "'" +
                    " WHERE EXTID = '" + escapeQuotes(idSdi.trim()) + "'";
            statement.executeUpdate(errorUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento aggiornamento file FTXCI00F per errore download file xml: " + ex);
        }
    }

    /**
     * Si imposta lo stato 'F' (fattura trasferita) nel file FTXCF00F per la fattura indicata
     */
    public static void setTransferredInvoice(String progid, String progFatt) {
        try (Statement statement = StatementFactory.newStatement()) {

            // Sets STATOF 'F' on exactly one invoice, identified by PROGID and PROGFATT parsed
            // from text.
            String errorUpdate = "UPDATE " + C_FTXCF00F + " SET STATOF = 'F'" +
                    " WHERE PROGID = " + new BigDecimal(progid.trim()) +
                    " AND PROGFATT = " + new BigDecimal(progFatt.trim());
            statement.executeUpdate(errorUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento aggiornamento flag fattura trasferita ad xc: " + ex);
        }
    }

    /**
     * Si segnano come scaricate le fatture con conto nel file CXXCI00F e come trasferite a Galileo quelle nel file FTXCI00F
     */
    public static void setTransferredInvoiceToGalileo() {

        // Every CXXCI00F row with an account is flagged as downloaded, not just those touched by
        // the current run.
        String errorUpdate = "UPDATE " + C_CXXCI00F + " SET DOWNLOAD = 'S'" +
                " WHERE CONTO <> ''";

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(errorUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento aggiornamento flag fattura trasferita ad Galileo: " + ex);
        }

        // Runs even if the first update failed; it flags only downloaded headers with an account
        // whose TRASFTOGAL is still blank, so repeated calls change nothing further.
        errorUpdate = "UPDATE " + C_FTXCI00F + " SET TRASFTOGAL = 'S'" +
                " WHERE DOWNLOAD = 'S' AND CONTO <> '' AND TRASFTOGAL = ''";

        try (Statement statement = StatementFactory.newStatement()) {

            statement.executeUpdate(errorUpdate);

        } catch (Exception ex) {
            log.error("Errore in aggiornamento aggiornamento flag fattura trasferita ad Galileo: " + ex);
        }
    }

    /**
     * Generic sneaky rethrow: the unchecked cast to T is erased at runtime, so any Throwable,
     * checked ones included, propagates without a throws clause. The RuntimeException return type
     * only lets callers write "throw rethrow$(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }
}
