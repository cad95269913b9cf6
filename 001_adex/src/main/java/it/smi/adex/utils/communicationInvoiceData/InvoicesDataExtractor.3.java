package it.smi.adex.utils.communicationInvoiceData;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class InvoicesDataExtractor {
	//Versions
	private static AbstractInstaller.SmiVersion galileoVersion = null;
	//Insert update delete records
	private static PreparedStatement psInsUpdC = null;
	private static PreparedStatement psUpdD = null;
	//	Cancellazioni record obsoleti
	private static PreparedStatement psDeleteCgdtd00f = null;
	private static PreparedStatement psDeleteCgdtc00f = null;
	private static PreparedStatement psDeleteCgdtb00f = null;
	private static PreparedStatement psDeleteCgdta00f = null;
	//	Autofatturazione e aggiornamento CGDTC00F per rettifica
	private static PreparedStatement psAutoInvoiceSupplier = null;
	private static PreparedStatement psUpdateCgdtc00f = null;
	//	Recupero fornitore autofattura extra-cee
	private static ResultSet rsAutoInvoiceSupplier = null;
	private static String insertUpdateCgdtc00f = "";
	private static String insertCgdtd00f = "";
	private static String selectAutoInvoiceSupplier = "";
	private static String clearCgdtd = "";
	private static String clearCgdtc = "";
	private static String clearCgdtb = "";
	private static String clearCgdta = "";
	private static String updateCgdtc00f = "";
	private static BigDecimal newProgressive = null;
	//	Fornitore autofattura extra-cee
	private static String autoInvoiceSupplier = "";
	/**
	 * True when the supplier code came from the DSIEXCEE data area, false when it came from
	 * FTPAE55F.
	 */
	private static boolean dtaaraExtraCee = false;
	private static final Logger log = Logger.getLogger(InvoicesDataExtractor.class);
	
	//	Cancella i record obsoleti (senza figli o senza padri) per anno, mese, tipo invio e progressivo
	private static void clearFiles(String anno, String mese, String tracciato, BigDecimal progComunicazione) {
		// Order matters: CGDTC rows without CGDTD children go first, so that the later CGDTB and
		// CGDTA deletes also catch parents whose last children were removed here, all in one call.
		clearCgdtc = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " "
				   + "WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ? AND "
				   + "NOT EXISTS"
				   + "("
				   + "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " "
				   + "WHERE ANNODD = ANNOCC AND MESEDD = MESECC AND TPIVDD = TPIVCC AND PROGDD = PROGCC AND TPGIDD = TPGICC AND AAPRDD = AAPRCC AND NONPDD = NONPCC AND ANNUDD = ANNUCC"
				   + ")";
		// Each of the four deletes has its own try, so a failing delete is only logged and the
		// later ones still run.
		try {
			psDeleteCgdtc00f = StatementFactory.newPreparedStatement(clearCgdtc);
			psDeleteCgdtc00f.setString(1, anno);
			psDeleteCgdtc00f.setString(2, mese);
			psDeleteCgdtc00f.setString(3, tracciato);
			psDeleteCgdtc00f.setBigDecimal(4, progComunicazione);
			psDeleteCgdtc00f.execute();
		} catch (SQLException e) {
			log.error("Errore in pulizia record obsoleti senza figli file CGDTC00F: " + e);
		} finally {
			try {
				psDeleteCgdtc00f.close();
				psDeleteCgdtc00f = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli file CGDTC00F: " + e);
			}
		}
		// Removes CGDTD rows whose CGDTC parent is gone, matching on all eight key columns that
		// the CGDTC delete above also uses.
		clearCgdtd = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " "
				   + "WHERE ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ? AND "
				   + "NOT EXISTS"
				   + "("
				   + "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " "
				   + "WHERE ANNODD = ANNOCC AND MESEDD = MESECC AND TPIVDD = TPIVCC AND PROGDD = PROGCC AND TPGIDD = TPGICC AND AAPRDD = AAPRCC AND NONPDD = NONPCC AND ANNUDD = ANNUCC"
				   + ")";
		try {
			psDeleteCgdtd00f = StatementFactory.newPreparedStatement(clearCgdtd);
			psDeleteCgdtd00f.setString(1, anno);
			psDeleteCgdtd00f.setString(2, mese);
			psDeleteCgdtd00f.setString(3, tracciato);
			psDeleteCgdtd00f.setBigDecimal(4, progComunicazione);
			psDeleteCgdtd00f.execute();
		} catch (SQLException e) {
			log.error("Errore in pulizia record obsoleti senza padri file CGDTD00F: " + e);
		} finally {
			try {
				psDeleteCgdtd00f.close();
				psDeleteCgdtd00f = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza senza file CGDTD00F: " + e);
			}
		}
		// This runs after the CGDTC cleanup, so CGDTB rows left without children by it are removed
		// now.
		clearCgdtb = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") + " "
		   		   + "WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ? AND "
		   		   + "NOT EXISTS"
		   		   + "("
		   		   + "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " "
		   		   + "WHERE ANNOBB = ANNOCC AND MESEBB = MESECC AND TPIVBB = TPIVCC AND PROGBB = PROGCC AND CONTBB = CONTCC"
		   		   + ")";
		try {
			psDeleteCgdtb00f = StatementFactory.newPreparedStatement(clearCgdtb);
			psDeleteCgdtb00f.setString(1, anno);
			psDeleteCgdtb00f.setString(2, mese);
			psDeleteCgdtb00f.setString(3, tracciato);
			psDeleteCgdtb00f.setBigDecimal(4, progComunicazione);
			psDeleteCgdtb00f.execute();
		} catch (SQLException e) {
			log.error("Errore in pulizia record obsoleti senza figli file CGDTB00F: " + e);
		} finally {
			try {
				psDeleteCgdtb00f.close();
				psDeleteCgdtb00f = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli file CGDTB00F: " + e);
			}
		}
		// This must stay last because it depends on the CGDTB rows already removed above.
		clearCgdta = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTA00F") + " "
		   		   + "WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ? AND "
		   		   + "NOT EXISTS"
		   		   + "("
		   		   + "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") + " "
		   		   + "WHERE ANNOBB = ANNOAA AND MESEBB = MESEAA AND TPIVBB = TPIVAA AND PROGBB = PROGAA"
		   		   + ")";
		try {
			psDeleteCgdta00f = StatementFactory.newPreparedStatement(clearCgdta);
			psDeleteCgdta00f.setString(1, anno);
			psDeleteCgdta00f.setString(2, mese);
			psDeleteCgdta00f.setString(3, tracciato);
			psDeleteCgdta00f.setBigDecimal(4, progComunicazione);
			psDeleteCgdta00f.execute();
		} catch (SQLException e) {
			log.error("Errore in pulizia record obsoleti senza figli file CGDTA00F: " + e);
		} finally {
			try {
				psDeleteCgdta00f.close();
				psDeleteCgdta00f = null;
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli file CGDTA00F: " + e);
			}
		}
	}
	
	//	Recupero fornitore autofattura...
	private static void retrievingAutoInvoiceSupplier() {
		try {
			IConnectionISeries conn = (IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection();
			QSYSObjectPathName nomeObj = new QSYSObjectPathName("*LIBL", "DSIEXCEE", "DTAARA");
			CharacterDataArea dtaaraExtracee = new CharacterDataArea(conn.getConnection(), nomeObj.getPath());
			String dataExtraCee = dtaaraExtracee.read();
			//	Recupero il codice fornitore dalle posizioni 12-22 della dtaara
			int codanacor_from_string_from = 12;
			int codanacor_from_string_to = 22;
			// If the data area value is shorter than 22 characters, this throws, and the catch
			// below falls back to FTPAE55F.
			autoInvoiceSupplier = dataExtraCee.substring(codanacor_from_string_from, codanacor_from_string_to);
			autoInvoiceSupplier = autoInvoiceSupplier.trim();
			//	Se il campo recuperato contiene solo spazi (versione V80J412) uso FTPAE55F
			if (galileoVersion.name().equals("V80J412")) {
				if(autoInvoiceSupplier.equals("")) {
					dtaaraExtraCee = false;
					autoInvoice();
				} else {
					dtaaraExtraCee = true;
				}
			} else {
				dtaaraExtraCee = true;
			}
		} catch (Exception e) {
			//	In assenza della dtaara DSIEXCEE recupero il codice fornitore da FTPAE55F
			autoInvoice();
			dtaaraExtraCee = false;
		}
	}
	
	private static String autoInvoice(){
		try {
			selectAutoInvoiceSupplier = "SELECT CODCLI FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPAE55F")
									+ " WHERE FORNAUTEC = 'S'";
			psAutoInvoiceSupplier = StatementFactory.newPreparedStatement(selectAutoInvoiceSupplier);
			rsAutoInvoiceSupplier = psAutoInvoiceSupplier.executeQuery();
			// Reset before reading, so that when no row has FORNAUTEC = 'S' the result is empty.
			// Only the first matching row is used.
			autoInvoiceSupplier = "";
			if (rsAutoInvoiceSupplier.next()) {
				autoInvoiceSupplier = rsAutoInvoiceSupplier.getString("CODCLI");
			}
		} catch (SQLException e1) {
			log.error("Errore in reperimento fornitore autofattura extra-cee: " + e1);
		}
		return autoInvoiceSupplier;
	}
	
	/**
	 * JDBC parameter indexes start at 1. The list order must match the placeholder order in the
	 * SQL text.
	 */
	private static void bindParameters(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}
	
	//	Rettifica
	private static void updateForCorrection(String anno, String mese, String tracciato, BigDecimal progComunicazione, HashSet<SimpleRecord> elementsSelectCorrection) {
		
		//	AGGIORNO CGDTC00F - rettificando le vecchie fatture ancora da aggiornare...
		String querySplit = null;
		Boolean firstQuerySplit = true;
		List<Object> params = new ArrayList<Object>();
		// Each record adds one OR group with seven placeholders and seven values in the same
		// order. For example, 3 records give 21 parameters.
		for (SimpleRecord r:elementsSelectCorrection) {
			if (firstQuerySplit) {
				// The RETTCC = '' condition keeps rows already marked 'S' from being matched again
				// on a later run.
				querySplit = " WHERE (ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ?"
						   + " AND STATCC = 'I' AND IDFICC <> ''"
						   + " AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ?"
						   + " AND RETTCC = '')";
			} else {
				querySplit = querySplit.trim() 
						   + " OR (ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ?"
						   + " AND STATCC = 'I' "
						   + " AND IDFICC <> '' AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ?"
						   + " AND RETTCC = '')";
			}
			params.add(anno);
			params.add(mese);
			params.add(tracciato);
			params.add(progComunicazione);
			params.add(r.get("TPGICC"));
			params.add(r.get("AAPRCC"));
			params.add(r.get("NONPCC"));
			firstQuerySplit = false;
		}
		insertUpdateCgdtc00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " SET RETTCC = 'S'";
		// An empty set leaves querySplit null, so no UPDATE is run.
		if (querySplit != null) {
			insertUpdateCgdtc00f = insertUpdateCgdtc00f.trim() + " " + querySplit;
			try {
				psInsUpdC = StatementFactory.newPreparedStatement(insertUpdateCgdtc00f);
				bindParameters(psInsUpdC, params);
				psInsUpdC.executeUpdate();
			} catch (SQLException e) {
				log.error("Errore in contrassegno record precedenti come rettificati CGDTC00F: " + e);
			} finally {
				try {
					if (psInsUpdC != null) {
						psInsUpdC.close();
					}
				} catch (SQLException e) {
					log.error("Errore in chiusura cursori - contrassegno record precedenti come rettificati CGDTC00F: " + e);
				}
				psInsUpdC = null;
			}
		}
		
		//	AGGIORNO CGDTC00F - codice invio e posizione sui record della nuova estrazione di rettifica...
		querySplit = null;
		firstQuerySplit = true;
		// The try wraps the whole loop, so one SQL error skips the updates for all remaining
		// records.
		try {
			for (SimpleRecord r:elementsSelectCorrection) {
				List<Object> updateParams = new ArrayList<Object>();
				// This targets the rows of the new correction extraction (TPIVCC 'R', progressive
				// newProgressive), not the rows marked above.
				querySplit = " WHERE (ANNOCC = ? AND MESECC = ? AND TPIVCC = 'R' AND PROGCC = ?"
						   + " AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ?)";
				// If the record's TPIVCC is blank, its IDFICC/POSICC values are copied. Otherwise
				// its IDFOCC/POSOCC values are carried forward.
				if (r.get("TPIVCC").equals("")) {
					updateCgdtc00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")
								   + " SET IDFOCC = ?, POSOCC = ? " + querySplit;
					updateParams.add(r.get("IDFICC"));
					updateParams.add(r.get("POSICC"));
				} else {
					updateCgdtc00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")
							   	   + " SET IDFOCC = ?, POSOCC = ? " + querySplit;
					updateParams.add(r.get("IDFOCC"));
					updateParams.add(r.get("POSOCC"));
				}
				// The two SET values come first, then the six WHERE values, for eight parameters
				// in all.
				updateParams.add(anno);
				updateParams.add(mese);
				updateParams.add(newProgressive);
				updateParams.add(r.get("TPGICC"));
				updateParams.add(r.get("AAPRCC"));
				updateParams.add(r.get("NONPCC"));
				psUpdateCgdtc00f = StatementFactory.newPreparedStatement(updateCgdtc00f);
				bindParameters(psUpdateCgdtc00f, updateParams);
				psUpdateCgdtc00f.executeUpdate();
			}
		} catch (SQLException e) {
			log.error("Errore aggiornamento record nuova estrazione di rettifica (codice invio, posizione) nel file CGDTC00F: " + e);
		}
		
		//	AGGIORNO CGDTD00F - rettifico i record precedenti...
		firstQuerySplit = true;
		querySplit = null;
		List<Object> paramsD = new ArrayList<Object>();
		for (SimpleRecord r:elementsSelectCorrection) {
			// Records with a blank IDFICC are skipped here. This matches the IDFICC <> ''
			// condition in the CGDTC update above.
			if (!r.get("IDFICC").equals("")) {
				if (firstQuerySplit) {
					querySplit = " WHERE (ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ?"
						   + " AND STATDD = 'I'"
						   + " AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ?"
						   + " AND RETTDD = '')";
				} else {
					querySplit = querySplit.trim()
						   + " OR (ANNODD = ? AND MESEDD = ? AND TPIVDD = ? AND PROGDD = ?"
						   + " AND STATDD = 'I'"
						   + " AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ?"
						   + " AND RETTDD = '')";
				}
				paramsD.add(anno);
				paramsD.add(mese);
				paramsD.add(tracciato);
				paramsD.add(progComunicazione);
				// The key values are read with the CGDTC field names but compared to the CGDTD
				// columns.
				paramsD.add(r.get("TPGICC"));
				paramsD.add(r.get("AAPRCC"));
				paramsD.add(r.get("NONPCC"));
				firstQuerySplit = false;
			}
		}
		insertCgdtd00f = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+ " SET RETTDD = 'S'";
		if (querySplit != null && !querySplit.equals("")) {
			insertCgdtd00f = insertCgdtd00f.trim() + " " + querySplit;
			try {
				psUpdD = StatementFactory.newPreparedStatement(insertCgdtd00f);
				bindParameters(psUpdD, paramsD);
				psUpdD.executeUpdate();
			} catch (SQLException e) {
				log.error("Errore in contrassegno record precedenti come rettificati CGDTD00F: " + e);
			} finally {
				try {
					if (psUpdD != null) {
						psUpdD.close();
					}
				} catch (SQLException e) {
					log.error("Errore in chiusura cursori - contrassegno record precedenti come rettificati CGDTD00F: " + e);
				}
				psUpdD = null;
			}
		}
	}
}
