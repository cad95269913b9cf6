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

public class ReimDB {

	
	private static final Logger log = Logger.getLogger(ReimDB.class);

	private static PreparedStatement psAttachment = null;
	private static String insertAttachment = "";
	
	private static final String C_FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
	private static final String C_FTXCS00F = SqlLibrary.getInstance().getFileLibraryName("FTXCS00F");
	private static final String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");
	private static final String C_FTXCQ00F = SqlLibrary.getInstance().getFileLibraryName("FTXCQ00F");
	private static final String C_FTXCL00F = SqlLibrary.getInstance().getFileLibraryName("FTXCL00F");
	private static final String C_FTXCV00F = SqlLibrary.getInstance().getFileLibraryName("FTXCV00F");
	
	private static final String C_CXXCI00F = SqlLibrary.getInstance().getFileLibraryName("CXXCI00F");
	private static final String C_CXXCF00F = SqlLibrary.getInstance().getFileLibraryName("CXXCF00F");
	private static final String C_CXXCL00F = SqlLibrary.getInstance().getFileLibraryName("CXXCL00F");
	private static final String C_CXXCV00F = SqlLibrary.getInstance().getFileLibraryName("CXXCV00F");
	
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

	
	

	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public static synchronized BigDecimal insertReceivedInvoice(Statement s, Entry<String, String> entry, BigDecimal progressivoIntestazione, String C_FTXCI00F) {
		
		String insertReceivedInvoice = "";
		try {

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
				progressivoIntestazione = progressivoIntestazione.add(new BigDecimal(1));
			}
			
			insertReceivedInvoice = "INSERT INTO "+ C_FTXCI00F +" (PROGID, EXTID, NOMEXML, DATARICE) " + 
					                "VALUES ("+ progressivoIntestazione + ", '"+ escapeQuotes(entry.getKey()) +"', '"+ escapeQuotes(entry.getValue().split(";")[0]) +"', " + entry.getValue().split(";")[1] + ")";
		
			s.addBatch(insertReceivedInvoice);
				
		} catch (SQLException e) {//on failure, read back the PROGID already stored for this EXTID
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
			}catch (Throwable e1) {}
			
		}catch (Throwable e) {}
		return progressivoIntestazione;
	}
	

	public static synchronized void updateDownloadedInvoiceHeader(Statement s, Entry<String, String> entry, Map<String, String> headerInformation, String C_FTXCI00F) {
		
		String value = "";
		String updateDownloadedInvoice = "UPDATE " + C_FTXCI00F +" SET";
		
		try {
			for (Entry<String, String> entrySet : headerInformation.entrySet()) {
				value = entrySet.getValue();
				
				if (value.substring(0, 1).equals("'")) {
					//tolgo gli apici dalla stringa. Il valore della stringa puo' contenere apici. Dovro' trattare questi a parte
					value = value.substring(1, value.length() - 1);
					
					//gli apici presenti nel contenuto diventano due apici
					value = value.replace("'", "''");
					
					//rimetto gli apici ad inizio e fine stringa
					value = "'" + value + "'";
				}
				
				updateDownloadedInvoice = updateDownloadedInvoice.trim() + " " + entrySet.getKey() + " = " + value +",";
			}
			updateDownloadedInvoice = updateDownloadedInvoice.trim().substring(0, updateDownloadedInvoice.trim().length()-1);
			updateDownloadedInvoice = updateDownloadedInvoice.trim() + " WHERE EXTID = '" + escapeQuotes(entry.getKey()) + "' AND NOMEXML = '" + escapeQuotes(entry.getValue().split(";")[0]) + "'";
			
			s.executeUpdate(updateDownloadedInvoice);
			
		} catch (SQLException e) {
			log.error("Errore in aggiornamento FTXCI00F (scrittura fattura scaricata): " + e);
			log.error("Stringa sql in errore: " + updateDownloadedInvoice);
		}
	}

	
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

				fields = fields.trim()  + " " + entrySet.getKey() + ",";
				values = values.trim() + " " + value + ",";
			}
			
			fields = fields.trim()  + " EXTID " + " ) ";
			values = values.trim() + "'" +  escapeQuotes(entry.getKey()) + "' )"; 
			
			//aggiungo le clausole dei campi e dei valori alla stringa
			insertDownloadedInvoice = insertDownloadedInvoice.trim() + fields + values;
			
			s.executeUpdate(insertDownloadedInvoice);			

		} catch (SQLException e) {
			log.error("Errore in scrittura " + file + ": " + e);
			log.error("Stringa sql in errore: " + insertDownloadedInvoice);
		}
	}
	
	
	public static void initStatementAttachment(String file) {
		try{
			insertAttachment = "INSERT INTO "+ file +" (PROGID, PROGFATT, PROGRIGA, EXTID, NOMEALL, COMPALL, EXTALL, DESCALL, BLOBALL, DIMALL) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			psAttachment = StatementFactory.newPreparedStatement(insertAttachment);
		}catch(Exception e){
			log.error("Errore in preparazione statement per scrittura allegato: " + e);
		}
	}
	
	
	public static synchronized void insertDownloadedAttachment(Statement s, Entry<String, String> entry, Map<String, Object> bodyInformation, String file) {
		
		try {
			String EXTID = entry.getKey();
			BigDecimal PROGID = new BigDecimal(bodyInformation.get("PROGID").toString());
			BigDecimal PROGFATT = new BigDecimal(bodyInformation.get("PROGFATT").toString());
			BigDecimal PROGRIGA = new BigDecimal(bodyInformation.get("PROGRIGA").toString());
			String NOMEALL = bodyInformation.get("NOMEALL") != null ? bodyInformation.get("NOMEALL").toString() : "";
			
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
			
			Blob BLOBALL = (Blob) bodyInformation.get("BLOBALL");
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

			psAttachment.executeUpdate();			

		} catch (Exception e) {
			log.error("Errore in scrittura allegato: " + e + " progid: " + String.valueOf(bodyInformation.get("PROGID")));
		}
	}
	
	
	public static void deleteFile(String file, String additionalWhere, Statement deleteStatement) {
		
		String sql = "";
		
		try {
			if (additionalWhere.isEmpty()) {
				sql = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(file);
			}else {
				sql = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(file) + " WHERE " + additionalWhere;
			}
			
			deleteStatement.addBatch(sql);
			
		} catch (SQLException e) {
			log.error("Errore in pulizia " + file +": " + e);
		}
	}
	
	
	public static boolean checkProgIdDownloadedInvoiceHeader(String addWhereForCheckId) {
		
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
			return true;
		}		
	}
	
	
	public static int initReadingSuppliers() {
		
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

}
