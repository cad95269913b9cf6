/*
 * Updates the status and maintenance flags of extracted invoice data kept in the database files
 * CGDTA00F, CGDTB00F, CGDTC00F and CGDTD00F, using JDBC prepared statements whose table names are
 * qualified through SqlLibrary. The two document-level operations, suspend/restore and customs
 * confirmation, first rewrite a single C row. They then cascade: suspend/restore rewrites the D
 * detail rows, and customs confirmation writes supplier output. Both finish by calling
 * AggiornaStatoRecordA, which recomputes STATAA on the A header from all C rows with the same
 * year, month, type and progressive. The remaining methods undo a send by supplier code, mark a
 * supply as discarded, blank or delete B identity columns, and look for linked 'G' records. SQL
 * failures are logged and reported as false, or only logged in the void methods.
 */
package it.smi.adex.utils.communicationInvoiceData;

import it.smi.adex.enums.TipoManutenzione;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Holds only static methods; the shared state is the logger and the three table-name fields.
 */
public class ExtractedInvoicesDataUtils {
	private static final Logger log = Logger.getLogger(ExtractedInvoicesDataUtils.class);
	
	/**
	 * These names are passed to getFileLibraryName to build the qualified table name. Several
	 * queries below use the same names as string literals instead, so reassigning these public
	 * fields does not change those queries.
	 */
	public static String CGDTA00F = "CGDTA00F";
	public static String CGDTB00F = "CGDTB00F";
	public static String CGDTC00F = "CGDTC00F";
	
	
	/**
	 * Reads MANUCC of the one C row named by the eight key values and picks the suspended or
	 * restored flag. It writes that flag back, then remaps MANUDD on every D row of the document,
	 * and finally recomputes the A header state. A state conflict is thrown as an Exception before
	 * anything is written. An SQLException returns false and keeps every update made before it.
	 */
	public static boolean sospendiRipristinaDocumento(boolean isSuspend, BigDecimal anno, BigDecimal mese, String tipo,
			BigDecimal progressivo, String turno, String lavorazione, BigDecimal idDocumento, BigDecimal versione) throws Exception {
    	String sql = "";
    	String manu = null;
    	String newManu= null;
    	
    	sql = "select manuCC from " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " where ANNOCC = ? and MESECC = ? and TPIVCC = ? AND PROGCC = ? AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ?  AND ANNUCC = ?";
    	
        try(PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
			st.setBigDecimal(1, anno);
			st.setBigDecimal(2, mese);
			st.setString(3, tipo);
			st.setBigDecimal(4, progressivo);
			st.setString(5, turno);
		    st.setString(6, lavorazione);
			st.setBigDecimal(7, idDocumento);
			st.setBigDecimal(8, versione);
			
			try (ResultSet result = st.executeQuery();) {
				// The result of next() is ignored. If no C row matches, the cursor is not on a row
				// and getString raises an SQLException, which ends the method with false before
				// any update.
				result.next();
				manu = result.getString(1);
			}
		} catch (SQLException e) {
			log.error("errore in esecuzione di" + sql, e);
			return false;
		}
    	
    	// When suspending, Manutenzionato becomes ManutenzionatoSospeso and any other
    	// non-suspended flag becomes Sospeso. When restoring, ManutenzionatoSospeso goes back to
    	// Manutenzionato and any other suspended flag goes to NonManutenzionato.
    	if(isSuspend) {
    		if(TipoManutenzione.fromString(manu).isSospeso()) {
				// This exception reaches the caller instead of being turned into false, so the
				// caller can tell a state conflict apart from a database error.
				throw new Exception("Non è possibile Sospendere il documento perchè è già Sospeso");
				
    		}
    		if(manu.equals(TipoManutenzione.Manutenzionato.getFlag())) {
    			newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
    		}else {
    			newManu = TipoManutenzione.Sospeso.getFlag();
    		}
    	}else{
    		
    		if(!TipoManutenzione.fromString(manu).isSospeso()) {
				throw new Exception("Non è possibile Ripristinare il documento perchè NON è Sospeso");
    		}
    	
    		if(manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())) {
    			newManu = TipoManutenzione.Manutenzionato.getFlag();
    		}else {
    			newManu = TipoManutenzione.NonManutenzionato.getFlag();
    		}
    	}
    	
    	// Uses the same eight-value key as the select, so only the C row just read is changed.
    	sql = "update " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " SET MANUCC = ? " +
    			" where ANNOCC = ? AND MESECC = ? and TPIVCC = ? and PROGCC = ? AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ?";
    	
        try(PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
        	st.setString(1, newManu);
			st.setBigDecimal(2, anno);
			st.setBigDecimal(3, mese);
			st.setString(4, tipo);
			st.setBigDecimal(5, progressivo);
			st.setString(6, turno);
			st.setString(7, lavorazione);
			st.setBigDecimal(8, idDocumento);
			st.setBigDecimal(9, versione);
			
			st.execute();
		} catch (SQLException e) {
			log.error("errore in esecuzione di" + sql, e);
			return false;
		} 
        
        
        // Selects all detail rows of the same document so that each row's flag can follow the new
        // document flag.
        sql = "select * from " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " where ANNODD = ? AND MESEDD = ? and TPIVDD = ? and PROGDD = ? AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ? AND ANNUDD = ?";

        try(PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
			st.setBigDecimal(1, anno);
			st.setBigDecimal(2, mese);
			st.setString(3, tipo);
			st.setBigDecimal(4, progressivo);
			st.setString(5, turno);
			st.setString(6, lavorazione);
			st.setBigDecimal(7, idDocumento);
			st.setBigDecimal(8, versione);
			
			try (ResultSet  result = st.executeQuery();) {
				while (result.next()) {

					
					String recManu = result.getString("MANUDD");					

					// Trimming makes a blank, padded MANUDD equal the empty string, so a value
					// such as " " takes the "" branches below.
					recManu = recManu.trim();
					// Any flag combination not listed below leaves this empty, so the row's MANUDD
					// is cleared. For example, restoring to NonManutenzionato matches no branch,
					// and a row with "X" becomes "".
					String recManuFileD = "";			
					
					// maps the detail row flag to the document's new maintenance state
					if(recManu.equals("S") && newManu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())) {
						// Blank and X pair up, as do S and Y. Suspending adds the suspended form
						// (S to Y, blank to X) and restoring to Manutenzionato removes it (Y to S,
						// X to blank).
						recManuFileD = "Y";
					}else if(recManu.equals("") && newManu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())) {
						recManuFileD = "X";
					}else if(recManu.equals("X") && newManu.equals(TipoManutenzione.Manutenzionato.getFlag())) {
						recManuFileD = "";
					}else if(recManu.equals("Y") && newManu.equals(TipoManutenzione.Manutenzionato.getFlag())) {
						recManuFileD = "S";
					}else if(recManu.equals("") && newManu.equals(TipoManutenzione.Sospeso.getFlag())) {
						recManuFileD = "X";
					}else if(recManu.equals("S") && newManu.equals(TipoManutenzione.Manutenzionato.getFlag())) {
						recManuFileD = "S";
					}else if(recManu.equals("") && newManu.equals(TipoManutenzione.Manutenzionato.getFlag())) {
						recManuFileD = "";
					}

					// The update matches on the old MANUDD value, the document key and the
					// row's VAT rate and row id, so only the current detail row is changed.
					String sql1 = "update "+ SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + 
						  " set MANUDD = ?" +
						  " where ANNODD = ? AND MESEDD = ? and TPIVDD = ? and PROGDD = ? AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ? AND ANNUDD = ? AND MANUDD = ? AND ALIQDD = ? AND IDRGDD = ?";
					
					// A new statement runs for each row while the outer ResultSet is still open.
					try(PreparedStatement st1 = StatementFactory.newPreparedStatement(sql1)) {
						
						st1.setString(1, recManuFileD);
						st1.setBigDecimal(2, anno);
						st1.setBigDecimal(3, mese);
						st1.setString(4, tipo);
						st1.setBigDecimal(5, progressivo);
						st1.setString(6, turno);
						st1.setString(7, lavorazione);
						st1.setBigDecimal(8, idDocumento);
						st1.setBigDecimal(9, versione);
						st1.setString(10, recManu);
						// ALIQDD and IDRGDD come from the row being visited, which narrows the
						// update to that single detail row.
						st1.setBigDecimal(11, result.getBigDecimal("ALIQDD"));
						st1.setBigDecimal(12, result.getBigDecimal("IDRGDD"));
						st1.execute();
					} catch (SQLException e) {
						log.error("errore in esecuzione di" + sql1, e);
						// Returning here leaves the C update and any D rows already changed in
						// place, and the A header is not recomputed.
						return false;
					}
				}
				
			} catch (SQLException e) {
				log.error("errore in esecuzione di" + sql, e);
				return false;
			} 
        } catch (SQLException e) {
			log.error("errore in esecuzione di" + sql, e);
			return false;
		} 
        
		// Its boolean result is not checked, so the true returned below reflects only the steps
		// above.
		AggiornaStatoRecordA(anno, mese, tipo, progressivo);
		
    	return true;
		
	}
	
	
	
    /**
     * Sets DOGACC to 'S' and CONTCC to the dogana value, and turns MANUCC into its maintained
     * form. When errocc is empty it also clears STATCC. Afterwards it writes the supplier data and
     * recomputes the A header. A null errocc or manu raises a NullPointerException from equals.
     */
    public static boolean confermaDoganaEstratta(Boolean doga, BigDecimal anno, BigDecimal mese, String tipo, BigDecimal progressivo,
    		String turno, String lavorazione, BigDecimal idDocumento, String conto, BigDecimal versione, String errocc, String manu, String dogana){
    	
    	String newManu= "";
    	String sql = "";
    	if(errocc.equals("")) {
    	
	    	sql = "update " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " SET DOGACC = ?, STATCC = ?, MANUCC = ?, CONTCC = ?" +
	    			" where ANNOCC = ? AND MESECC = ? and TPIVCC = ? and PROGCC = ? AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ?";
	    	
	        try(PreparedStatement st = StatementFactory.newPreparedStatement(sql)){
	        	// NonManutenzionato and Manutenzionato both become Manutenzionato, and Sospeso and
	        	// ManutenzionatoSospeso both become ManutenzionatoSospeso, so a suspension
	        	// survives confirmation. Any other manu value leaves newManu as "", which is then
	        	// written to MANUCC.
	        	if(manu.equals(TipoManutenzione.NonManutenzionato.getFlag())) {
	    			newManu = TipoManutenzione.Manutenzionato.getFlag();
	    		}
	        	if(manu.equals(TipoManutenzione.Manutenzionato.getFlag())) {
	    			newManu = TipoManutenzione.Manutenzionato.getFlag();
	    		}
	    		if(manu.equals(TipoManutenzione.Sospeso.getFlag())) {
	    			newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
	    		}
	    		if(manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())) {
	    			newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
	    		}
				st.setString(1, "S");
				// STATCC is cleared only in this branch; when errocc is set, the existing status
				// stays as it is.
				st.setString(2, "");
				st.setString(3, newManu);
				st.setString(4, dogana);
				st.setBigDecimal(5, anno);
				st.setBigDecimal(6, mese);
				st.setString(7, tipo);
				st.setBigDecimal(8, progressivo);
				st.setString(9, turno);
				st.setString(10, lavorazione);
				st.setBigDecimal(11, idDocumento);
				st.setBigDecimal(12, versione);
				st.execute();					
	        	
			} catch (SQLException e) {
				log.error("Errore in aggiornamento conferma dogana" + e + " causata da " + sql);
				return false;
			}
    	}else {
    		// Same update as above but without STATCC, so a row that carries an error code keeps
    		// its current status.
    		sql = "update " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " SET DOGACC = ?, MANUCC = ?, CONTCC = ?" +
					" where ANNOCC = ? AND MESECC = ? and TPIVCC = ? and PROGCC = ? AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ? ";
	
			 try(PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
				
		        	if(manu.equals(TipoManutenzione.NonManutenzionato.getFlag())) {
		    			newManu = TipoManutenzione.Manutenzionato.getFlag();
		    		}
		        	if(manu.equals(TipoManutenzione.Manutenzionato.getFlag())) {
		    			newManu = TipoManutenzione.Manutenzionato.getFlag();
		    		}
		    		if(manu.equals(TipoManutenzione.Sospeso.getFlag())) {
		    			newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
		    		}
		    		if(manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag())) {
		    			newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
		    		}
		    		st.setString(1, "S");
		    		st.setString(2, newManu);
		    		st.setString(3, dogana);
					st.setBigDecimal(4, anno);
					st.setBigDecimal(5, mese);
					st.setString(6, tipo);
					st.setBigDecimal(7, progressivo);
					st.setString(8, turno);
					st.setString(9, lavorazione);
					st.setBigDecimal(10, idDocumento);
					st.setBigDecimal(11, versione);
					st.execute();							
		        	
				} catch (SQLException e) {
					log.error("Errore in aggiornamento conferma dogana" + e + " causata da " + sql);
					return false;
				}
    		
    	}
    	
    	// The year and month are passed as BigDecimal.toString(), so a month of 3 with scale zero
    	// arrives as "3", not "03".
    	InvoicesDataExtractor.writeSupplier(anno.toString(), mese.toString(), tipo, progressivo, dogana);
    	
    	AggiornaStatoRecordA(anno, mese, tipo, progressivo);
    	
    	return true;
    }
	
	
	/**
	 * Sets STATAA on the A header to 'A' when any of three anomaly counts over the non-suspended C
	 * rows is positive. Otherwise it takes the minimum STATCC of those rows, with "X" written as
	 * blank. Rows whose MANUCC is X or Y are excluded from every query. The anno, mese and
	 * progressivo values are concatenated into the SQL text through toString, and only tipo is
	 * bound.
	 */
	public static boolean AggiornaStatoRecordA(BigDecimal anno, BigDecimal mese, String tipo, BigDecimal progressivo) {
		
		int anomRiepIVA = 0;
		int anomDoga = 0;
		int countAnomalia = 0;
		String stateA = "";
		
		// Counts the C rows that have at least one D detail row in state 'A'.
		String sql = "select count(*) as ANOMRIEP from " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " where ANNOCC = " + anno + " and MESECC = " + mese + " " +
				" and TPIVCC = ? " + " AND PROGCC = " + progressivo +
				" AND MANUCC NOT IN ('X', 'Y')" +
				" AND EXISTS(select STATDD from " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " WHERE ANNODD = ANNOCC AND MESEDD = MESECC AND TPIVDD = TPIVCC AND PROGDD = PROGCC AND TPGIDD = TPGICC AND AAPRDD = AAPRCC "+ 
				" AND NONPDD = NONPCC AND ANNUDD = ANNUCC AND STATDD = 'A')";
		
		
        try(PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
			st.setString(1, tipo);
			
        	try (ResultSet rs = st.executeQuery();) {
				while (rs.next()) {
					anomRiepIVA = rs.getInt("ANOMRIEP");
				}						
			} catch (Exception e) {
				log.error("Errore in SELECT file CGDTC per ANOMRIEP: " + e + " causata da " + sql);
				return false;
			}			
		} catch (Exception e) {
			log.error("Errore in SELECT file CGDTC per ANOMRIEP: " + e + " causata da " + sql);
			return false;
		}
		
		// Counts the C rows whose customs flag DOGACC is 'A'.
		sql = "select count(DOGACC) as DOGACC from " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " where DOGACC = 'A' AND MANUCC NOT IN ('X', 'Y') AND ANNOCC = " + anno + " and MESECC = " + mese + " " +
				" and TPIVCC = ? " + " AND PROGCC = " + progressivo;
		
        try(PreparedStatement st1 = StatementFactory.newPreparedStatement(sql)) {
			st1.setString(1, tipo);
			try (ResultSet rs = st1.executeQuery()) {
				while (rs.next()) {
					anomDoga = rs.getInt("DOGACC");
				}				
			} catch (Exception e) {
				log.error("Errore in SELECT file CGDTC per count(DOGACC): " + e + " causata da " + sql);
				return false;
			}				
		} catch (Exception e) {
			log.error("Errore in SELECT file CGDTC per count(DOGACC): " + e + " causata da " + sql);
			return false;
		}
		
		// The LEFT JOIN keeps C rows that have no B row for their account. For those rows STATBB
		// is null, so only STATCC = 'A' can count them.
		sql = "select count(*) as ANOM from " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " LEFT JOIN " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") + 
				" ON (ANNOBB = ANNOCC AND MESEBB = MESECC AND TPIVBB = TPIVCC AND PROGBB = PROGCC AND CONTBB = CONTCC)" +
				" where ANNOCC = " + anno + " and MESECC = " + mese + " " +
				" and TPIVCC = ? " + " AND PROGCC = " + progressivo +
				" AND MANUCC NOT IN ('X' , 'Y')" +
				" AND (STATCC = 'A' OR STATBB = 'A')";
		
        try(PreparedStatement st2 = StatementFactory.newPreparedStatement(sql)) {
        	st2.setString(1, tipo);
        	
			try (ResultSet rs = st2.executeQuery()) {
				while (rs.next()) {					
					countAnomalia = rs.getInt("ANOM");					
				}				
			} catch (Exception e) {
				log.error("Errore in SELECT file CGDTC per ANOM: " + e + " causata da " + sql);
				return false;
			}
			
		} catch (Exception e) {
			log.error("Errore in SELECT file CGDTC per ANOM: " + e + " causata da " + sql);
			return false;
		}		
		
		// any anomaly marks the record as 'A', otherwise the lowest detail state is taken
		if(anomRiepIVA > 0 || anomDoga > 0 || countAnomalia > 0) {
			stateA = "A";
		}else {
			// With no matching rows, MIN returns null and the state becomes "". With all rows at
			// 'I', the state is 'I'. A blank STATCC trims to "" whenever it is the minimum.
			sql = "select min(STATCC) as STATCC from " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + " where ANNOCC = " + anno + " and MESECC = " + mese + " " +
					" and TPIVCC = ? " + " AND PROGCC = " + progressivo +
					" AND MANUCC NOT IN ('X' , 'Y')";
			
	        try(PreparedStatement st3 = StatementFactory.newPreparedStatement(sql)) {
	        	st3.setString(1, tipo);
	        	
				try (ResultSet rs = st3.executeQuery()) {
					while (rs.next()) {
						if(rs.getString("STATCC") != null ) {
							stateA = rs.getString("STATCC").trim();
						}else {
							stateA = "";
						}						
					}				
				} catch (Exception e) {
					log.error("Errore in SELECT file CGDTC per min(STATCC): " + e + " causata da " + sql);
					return false;
				}			
				
			} catch (Exception e) {
				log.error("Errore in SELECT file CGDTC per min(STATCC): " + e + " causata da " + sql);
				return false;
			}	
		}
		
		sql = "update " + SqlLibrary.getInstance().getFileLibraryName(CGDTA00F) + " set STATAA = ? " + 
				" where ANNOAA = ? and MESEAA = ? and TPIVAA = ? and PROGAA = ?";
		
        try(PreparedStatement st4 = StatementFactory.newPreparedStatement(sql)) {
			// A computed "X" is stored as blank; every other state, "A" included, is stored as it
			// is.
			st4.setString(1, stateA.equals("X")? "" : stateA);
			st4.setBigDecimal(2, anno);
			st4.setBigDecimal(3, mese);
			st4.setString(4, tipo);
			st4.setBigDecimal(5, progressivo);
			st4.execute();					
		} catch (SQLException e) {
			log.error("Errore in aggiornamento file CGDTA STATAA: " + e + " causata da " + sql);
			return false;
		} 
        
        return true;
	}
	
	
	/**
	 * Undoes a send for the given supplier code. D rows in state 'I' and A headers in state 'I'
	 * are reset to blank, then the send data on the C rows is cleared. The D and A updates must
	 * run first, because their EXISTS clauses find the C rows through CDFRCC, which the third
	 * update blanks. In the reverse order they would match nothing.
	 */
	public static boolean annullaInvio(String codFornit) {
		String sql = "";
		sql = "update " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + 
				" SET STATDD = ' '" +
				" WHERE EXISTS(select * from " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + 
				" WHERE CDFRCC = ?" +
				" AND ANNODD = ANNOCC" +
				" AND MESEDD = MESECC" +
				" AND TPIVDD = TPIVCC" +
				" AND PROGDD = PROGCC" +
				" AND TPGIDD = TPGICC" +
				" AND AAPRDD = AAPRCC" +
				" AND NONPDD = NONPCC" +
				" AND ANNUDD = ANNUCC" +
				" AND STATDD = 'I')";
		
        try(PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
			st.setString(1, codFornit);
			st.execute();					
		} catch (SQLException e) {
			log.error("Errore in annulla invio: " + sql, e);
			return false;
		} 
    	
		String sql1 = "";
		sql1 = "update " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") + 
				" SET STATAA = ' '" +
				" WHERE EXISTS(select * from " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + 
				" WHERE CDFRCC = ?" +
				" AND ANNOAA = ANNOCC" +
				" AND MESEAA = MESECC" +
				" AND TPIVAA = TPIVCC" +
				" AND PROGAA = PROGCC AND STATAA = 'I')";

        try(PreparedStatement st2 = StatementFactory.newPreparedStatement(sql1)) {
			st2.setString(1, codFornit);
			st2.execute();					
		} catch (SQLException e) {
			log.error("Errore in annulla invio: " + sql1, e);
			return false;
		} 	
        
        String sql2 = "";
		// Clearing CDFRCC detaches these rows from the supplier code, so a second call with the
		// same code updates no rows.
		sql2 = "update  " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) + 
				" SET STATCC = ' ', NMFLCC = ' ', POSICC = 0, CDFRCC = ' ', TPINCC = ' '" + 
				" where CDFRCC = ?";
		
        try(PreparedStatement st3 = StatementFactory.newPreparedStatement(sql2)) {
			st3.setString(1, codFornit);
			st3.execute();
		} catch (SQLException e) {
			log.error("Errore in annulla invio: " + sql2,e);
			return false;
		}     
    	
    	return true;
   
    }	
	
	/**
	 * Marks as discarded ('S') the C rows of the given year and supplier whose TPINCC is still
	 * blank. Rows already carrying a TPINCC value are left alone. The year is concatenated into
	 * the SQL text.
	 */
	public static boolean fornituraScartata(BigDecimal anno, String codFornit) {
		
		String sql = "";
		sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F) +
				" SET TPINCC = 'S'" +
				" WHERE TPINCC = ' '" + 
				" AND ANNOCC = " + anno +
				" AND CDFRCC = ?";
		
        try(PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
			st.setString(1, codFornit);
			st.execute();					
		} catch (SQLException e) {
			log.error("Errore in fornitura scartata: " + sql, e);
			return false;
		} 	 
    	
    	return true;
	}
	
	
	
	/**
	 * Blanks the 23 identity columns of one B row. The column names are built by placing numero
	 * between a three-letter prefix and "BB", so numero "1" produces CIS1BB, PIV1BB and so on.
	 * Errors are only logged, and the caller gets no result.
	 */
	public static void documentoriepilogativo(BigDecimal anno, BigDecimal mese, String tipo, BigDecimal progressivo, String numero, String conto) {
		
		// numero becomes part of the column names, so it is limited to letters, digits, _, # , @
		// and $. The + also rejects an empty string.
		if (numero == null || !numero.matches("[A-Za-z0-9_#@$]+")) {
			log.error("Errore in aggiornamento dati identificativi file CGDTB00F per TD12: numero non valido " + numero);
			return;
		}
				
		String sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") + " SET " +
				" CIS" + numero + "BB = '', PIV" + numero + "BB = '', CDF" + numero + "BB = '', DEN" + numero + "BB = '', "+
				" NOM" + numero + "BB = '', COG" + numero + "BB = '', IND" + numero + "BB = '', " +
				" NUM" + numero + "BB = '', CAP" + numero + "BB = '', COM" + numero + "BB = '', PRO" + numero + "BB = '', " +
				" NAZ" + numero + "BB = '', STI" + numero + "BB = '', STN" + numero + "BB = '', STC" + numero + "BB = '', " +
				" STO" + numero + "BB = '', STP" + numero + "BB = '', STZ" + numero + "BB = '', RFI" + numero + "BB = '', " +
				" RFC" + numero + "BB = '', RFD" + numero + "BB = '', RFN" + numero + "BB = '', RFG" + numero + "BB = '' "+
				" WHERE ANNOBB = ?" +
				" and MESEBB = ?" +
				" and TPIVBB = ?" +
				" and PROGBB = ?" +
				" AND CONTBB = ?";


        try(PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
        	st.setBigDecimal(1, anno);
        	st.setBigDecimal(2, mese);
        	st.setString(3, tipo);
        	st.setBigDecimal(4, progressivo);
        	st.setString(5, conto);
			st.execute();					
		} catch (SQLException e) {
			log.error("Errore in aggiornamento dati identificativi file CGDTB00F per TD12" + e);
		} 
	   
	}
	
	
	/**
	 * Deletes the B row of the given account for this year, month, type and progressive. An
	 * SQLException is only logged, so the caller cannot tell whether the row was removed.
	 */
	public static void deleteAccount(BigDecimal anno, BigDecimal mese, String tipo, BigDecimal progressivo, String conto) {
			
		String sql = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") + 
				" WHERE ANNOBB = ?" +
				" and MESEBB = ?" +
				" and TPIVBB = ?" +
				" and PROGBB = ?" +
				" AND CONTBB = ?";
	    
		try(PreparedStatement st = StatementFactory.newPreparedStatement(sql)) {
			st.setBigDecimal(1, anno);
			st.setBigDecimal(2, mese);
			st.setString(3, tipo);
			st.setBigDecimal(4, progressivo);
			st.setString(5, conto);
			st.execute();					
		} catch (SQLException e) {
			log.error("Errore in eliminazione dati identificativi file CGDTB00F per tipo documento diverso da TD12" + e);
		} 
	   
	}

	/**
	 * Counts the C rows of type 'G' that share IDFOCC with any C row of the given key, and returns
	 * true when the count is not zero. False covers both "no such row" and a query error. If the
	 * given type is itself 'G', those rows match themselves and the result is true.
	 */
	public static boolean notDelete(BigDecimal year, BigDecimal mounth, String type, BigDecimal progressive) {
		String selectIdsdi="SELECT COUNT(*) AS COUNT FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" AS F WHERE TPIVCC='G' AND EXISTS (SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" AS C WHERE ANNOCC=? AND MESECC=? AND TPIVCC=? AND PROGCC=? AND C.IDFOCC=F.IDFOCC)";
		try(PreparedStatement state=StatementFactory.newPreparedStatement(selectIdsdi)){
				state.setBigDecimal(1, year);
				state.setBigDecimal(2, mounth);
				state.setString(3, type);
				state.setBigDecimal(4, progressive);
				
				try(ResultSet res=state.executeQuery()){
					if (res.next()) {
						if(res.getInt("COUNT")!=0) {
						return true;
						}
					}	
				}catch(Exception exc) {
					log.error("Errore in reperimento se possibile eliminare l'estrazione di annullamento: "+selectIdsdi+"causato da "+exc);
					return false;
				}
		}catch(Exception exc) {
			log.error("Errore in reperimento se possibile eliminare l'estrazione di annullamento: "+selectIdsdi+"causato da "+exc);
			return false;
		}
		
		return false;
	}
	
}
