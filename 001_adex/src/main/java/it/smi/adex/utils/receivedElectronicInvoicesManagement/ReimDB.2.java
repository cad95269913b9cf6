package it.smi.adex.utils.receivedElectronicInvoicesManagement;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReimDB {

    private static final Logger log = Logger.getLogger(ReimDB.class);
    private static final String C_FTXCI00F  = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
    private static final String C_FTXCF00F  = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F"); 
    private static final String C_CXXCI00F    = SqlLibrary.getInstance().getFileLibraryName("CXXCI00F");
    private static final String C_CXXCF00F    = SqlLibrary.getInstance().getFileLibraryName("CXXCF00F");
    private static final String C_FTFPE00F    = SqlLibrary.getInstance().getFileLibraryName("FTFPE00F");
    
    /**
     * Maps EXTID to "NOMEXML;PROGID" for invoices that are not yet downloaded or have no FTXCF00F
     * row. A repeated EXTID keeps the last row read. On an SQL error, the entries read so far are
     * returned.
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
                	// For example, NOMEXML "f.xml" and PROGID 7 give "f.xml;7".
                	invoicesMap.put(rsSelect.getString("EXTID").trim(), rsSelect.getString("NOMEXML").trim()+";"
                			+rsSelect.getString("PROGID").trim());
                }}catch(SQLException e){
			log.error("Errore scrittura SDI e nome file xml in FTXCI00F: "+ e);
			log.error("Stringa sql in errore: "+selectFDup);
       }
       return invoicesMap; 		
    }

    public static void writeSupplier(String vatNumber, String supplier, String denominazione,String nome, String cognome) {
      // Only downloaded rows whose CONTO is still blank are updated, so an account already
      // assigned is never replaced. FLFORGAL is reset to a blank.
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
    
    public static void writeSupplierCX(String vatNumber, String supplier, String denominazione,String nome, String cognome) {
    	String strProgIdFornitori = " ";
        // There is no DOWNLOAD condition here, unlike the FTXCI00F update. Any CXXCI00F row with a
        // blank account and the same supplier data receives the account.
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
        
         String sqlSelectProgId="SELECT PROGID FROM "+
         	C_CXXCI00F +
         	" WHERE " +         	
         	"IDCODCED = ? AND " +
         	"CONTO = ? AND " +
         	"DENOMCED = ? AND "+
         	"NOMECED= ? AND "+
         	"COGNOCED = ?";
        
          // This select runs after the update and matches CONTO = supplier. It therefore finds the
          // rows just written and also any rows that already held this account.
          try (PreparedStatement stmt =StatementFactory.newPreparedStatement(sqlSelectProgId)){
              stmt.setString(1, vatNumber);
              stmt.setString(2, supplier);
              stmt.setString(3, denominazione);
              stmt.setString(4, nome);
              stmt.setString(5, cognome);
              try (ResultSet rs = stmt.executeQuery() ){
	                // condizione sui PROGID trovati; resta vuota se non ce ne sono
	                if( rs.next() ){ 
	                	// Each PROGID read back is added to the filter. For example, PROGIDs 12
	                	// and 15 give " (progid = 12 or progid = 15 ) ". The same string is passed
	                	// to the CXXCF00F update and to transcodingJgalileoData.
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
         
         String updateCxxcf = "UPDATE "+C_CXXCF00F+" SET "
         		+ "TAGS = COALESCE((SELECT TAGS FROM "+ C_FTFPE00F + " WHERE CODCLI = ?), '')"
         		+ " where " +strProgIdFornitori;
          
         try (PreparedStatement stmt =StatementFactory.newPreparedStatement(updateCxxcf)){
             stmt.setString(1, supplier);
             stmt.executeUpdate();
         }catch(Exception e) {
             log.error("Errore in scrittura tags fornitore nel file CXXCF00F: "+ e); 
         } 
         ReceivedElectronicInvoicesUtils.transcodingJgalileoData(strProgIdFornitori);
    }

    /**
     * Copies accounts from FTXCI00F into CXXCI00F rows whose account is still blank, then fills
     * blank CXXCF00F tags. Both updates run only when the count finds at least one such row.
     */
    public static void countSupplier(){
    	String selectCxci = "SELECT COUNT(CX.CONTO) AS COUNTCX FROM "+C_FTXCI00F+" FT"+
    			" LEFT JOIN "+C_FTXCF00F+" FTF ON FT.EXTID = FTF.EXTID "+
    			" LEFT JOIN "+C_CXXCI00F+" CX ON FT.EXTID = CX.EXTID "+
    			" WHERE FT.CONTO <>'' AND CX.CONTO=''";
    	
        try (PreparedStatement stmt =StatementFactory.newPreparedStatement(selectCxci)){
        	try(ResultSet rs = stmt.executeQuery()){
			    if(rs.next()){
				  int countCX = rs.getInt("COUNTCX");
				  if(!(countCX==0)) {
	    			 // When a CX row has no FTXCI00F row with a non-blank account, COALESCE writes
	    			 // back '' and the row stays blank.
	    			 String updatePrjfi = "UPDATE "+C_CXXCI00F+" AS CX SET CX.CONTO = COALESCE((SELECT FT.CONTO "
	    	        		+ "FROM "+C_FTXCI00F+" AS FT " 
	    	        		+ "WHERE FT.EXTID = CX.EXTID AND FT.CONTO <> '' AND CX.CONTO=''),'') "
	    	        		+ "WHERE CX.CONTO=''";

					// If this update fails, the error is logged and the tags update still runs.
					try (PreparedStatement stmt1 = StatementFactory.newPreparedStatement(updatePrjfi)) {
						stmt1.executeUpdate();
					} catch (Exception e) {
						log.error("Errore in scrittura conto per fatture con fornitore non allienato: " +e+" errore causato da: "+updatePrjfi);
			        }
				    // Tags are taken from FTFPE00F through the account that FTXCI00F holds for the
				    // same PROGID. Only rows with blank TAGS are changed.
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
     * Returns the trimmed CONTOXPIVA of the first FTFPE00F row for the supplier. Returns "" when
     * there is no row or the query fails.
     */
    public static String getMemoryFlag(String supplier) {
        
		String ricordaConto="SELECT CONTOXPIVA "
				+ "FROM "+SqlLibrary.getInstance().getFileLibraryName("FTFPE00F")+" "
				+ "WHERE CODCLI = ?";
        
        try (PreparedStatement psSelect = StatementFactory.newPreparedStatement(ricordaConto)) {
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
     * Both updates use the connection behind the given statement, not a new statement from
     * StatementFactory. A non-numeric idProgressivo is caught and logged, and no update runs. If
     * the first update fails, the second is skipped.
     */
    public static void setDownloadedInvoice(Statement s, String idProgressivo) {     
        try{
		    BigDecimal progId = new BigDecimal(idProgressivo.trim());
		    String updateSetDownloadedInvoice = "UPDATE "+C_FTXCI00F + " SET "+"ERRORI = '', "+
		    "DOWNLOAD = 'S' WHERE PROGID = ?";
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
	 * Sets STATOF to 'C' and clears ERRORI on the one row matching both PROGID and PROGFATT. The
	 * year and registry are bound as strings, so a null value is stored as "null".
	 */
	public static void protocolUpdate(BigDecimal progressiveId, BigDecimal invoiceId, String operationYear,
			String vatRegistry, BigDecimal operationNumber, BigDecimal registrationDate, BigDecimal documentNumber) {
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
	 * Performs the same update as protocolUpdate and also writes isPopupAction into STORFM.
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
}
