/*
 * Static helpers for the enterprise-crisis analyses: they read and write the CRD* tables through
 * names resolved by SqlLibrary and statements from StatementFactory, and they decide whether an
 * index or tax-debt figure raises an alert. Three loaders, getInformationReclOfRef,
 * getInfoEntriesGalileoRecl and getInfoTotalRowsGalileoRecl, refill static lists and maps. The
 * getters expose those collections, and checkExistConnEntries and checkIfReclConfCompleted compare
 * them, so a loader must run before its getters are read, and each later call replaces the earlier
 * results. The info* methods return maps keyed by column name, which isIndexAllert and
 * isTaxDebtsAllert read back while setting a tooltip on an optional label. Some reads log a
 * failure and return an empty or zero result, while others rethrow it; each write and delete
 * statement run here rethrows SQLException with the SQL text in the message.
 */
package it.smi.adex.utils.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.enums.EnterpriseCrisisIndexEnum;
import it.smi.adex.enums.EnterpriseCrisisTaxDebtsEnum;
import it.smi.adex.enums.TypeOfCompanyEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.widgets.Label;

/**
 * Has no instance state: every member is static, so the loaded reference and Galileo collections
 * are shared by all callers and are replaced on each reload.
 */
public class EnterpriseCrisisUtils {

	/**
	 * Every code listed in the VOCECOLL column of the reference rows, one element per
	 * comma-separated code, with duplicates kept; filled by getInformationReclOfRef.
	 */
	private static List<BigDecimal> connectedEntriesList;
	/**
	 * CODVOCE of each reference row whose FLAGMAPP is "S"; checkIfReclConfCompleted subtracts
	 * these codes from the Galileo entries.
	 */
	private static List<BigDecimal> notMappingEntriesList;
	/**
	 * Maps a reference PROGRIGA to the trimmed VOCECOLL text, such as "120,130", and holds only
	 * rows whose VOCECOLL is not blank.
	 */
	private static Map<BigDecimal, String> connectedEntriesMap;
	/**
	 * Distinct non-zero GRRIBA values of the chosen Galileo file and reclassification type, filled
	 * by getInfoTotalRowsGalileoRecl.
	 */
	private static List<BigDecimal> totalRowsList;
	/**
	 * Every non-zero CNRCBA for the chosen type; checkIfReclConfCompleted shrinks this same list
	 * in place, so after that call it no longer holds title or total rows.
	 */
	private static List<BigDecimal> galileoReclEntriesList;
	/**
	 * The entries whose FLINBA is "S", kept apart so they can be removed from
	 * galileoReclEntriesList.
	 */
	private static List<BigDecimal> galileoReclTitleEntriesList;
	private static Map<BigDecimal, BigDecimal> totalRowsRefReclMap;	// <Progrigla, voce di totale riclassificato>
	private static List<ReclassifiedOfReferenceInfo> reclOfRefInfoList;	// info voci riclassificato di riferimento collegate

	/**
	 * squaringSignal compares each row's CODVOCE with this value, and a match fills the first
	 * operand of both differences it returns.
	 */
	private final static int SP_PASSIVE_TOTAL_ROW = 3070;

	/**
	 * getFileNameFromPreferencesPage returns one of these two names, depending on the analytic
	 * setting, and the Galileo loaders read that file.
	 */
	private static final String ANANA00F = "ANANA00F";
	private static final String BBANA00F = "BBANA00F";
	private static final String SMTAB = "SMTAB00F";

	// Enterprise Crisis
	private static final String CRDIA = "CRDIA00F";
	private static final String CRDIB = "CRDIB00F";

	/**
	 * Cached result of retrievingGalileoVersion; it stays null after a failed lookup, so the next
	 * call tries again.
	 */
	private static AbstractInstaller.SmiVersion galileoVersion = null;

	private static final Logger log = Logger.getLogger(EnterpriseCrisisUtils.class);

	/*
	 * Raccolta informazioni dal file del Riclassificato di riferimento
	 */
	public static void getInformationReclOfRef(String schemaTypeFilter) throws SQLException {
		// schemaTypeFilter is appended straight after the table name, so it must be empty or start
		// with a WHERE clause; rows come in CODVOCE order, which also fixes the insertion order of
		// the LinkedHashMap of totals.
		String infoReclOfRefSel = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIR00F") + schemaTypeFilter
				+ " ORDER BY CODVOCE";
		// All five collections are replaced before the query runs, so after a failure the getters
		// return empty or partly filled data from this call, never data from the previous call.
		connectedEntriesList = new ArrayList<BigDecimal>();
		notMappingEntriesList = new ArrayList<BigDecimal>();
		connectedEntriesMap = new HashMap<BigDecimal, String>();
		totalRowsRefReclMap = new LinkedHashMap<BigDecimal, BigDecimal>();
		reclOfRefInfoList = new ArrayList<ReclassifiedOfReferenceInfo>();
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(infoReclOfRefSel);
				ResultSet rs = ps.executeQuery();
				) {
			while (rs.next()) {
				String mappFlag = rs.getString("FLAGMAPP");
				// VOCECOLL is trimmed here, so a value made only of blanks counts as empty in the
				// check below.
				String connectedEntries = rs.getString("VOCECOLL").trim();
				BigDecimal rowProg = rs.getBigDecimal("PROGRIGA");
				String rowType = rs.getString("TPRIGA");

				// Row type "TO" marks a total row; its PROGRIGA is mapped to its CODVOCE.
				if (rowType.equals("TO")) {
					totalRowsRefReclMap.put(rowProg, rs.getBigDecimal("CODVOCE"));
				}

				// These tests are independent, so one row can be a total row, a not-mapped row and
				// a connected row at the same time.
				if (mappFlag.equals("S")) {
					notMappingEntriesList.add(rs.getBigDecimal("CODVOCE"));
				}
				if(!connectedEntries.equals("")) {
					connectedEntriesMap.put(rowProg, connectedEntries);
					// Each comma-separated code yields one list element and one info record, so
					// "120, 130" adds 120 and 130 and two ReclassifiedOfReferenceInfo objects that
					// share the row's CODVOCE, TITRIF, TPSCHEMA and INVSEGNO. A non-numeric piece
					// makes new BigDecimal throw NumberFormatException, which the SQLException
					// handler below does not catch.
					for(String entry : connectedEntries.split(",")) {
						entry = entry.trim();
						connectedEntriesList.add(new BigDecimal(entry));
						reclOfRefInfoList.add(new ReclassifiedOfReferenceInfo(rs.getBigDecimal("CODVOCE"), new BigDecimal(entry), rs.getString("TITRIF").trim(),
								rs.getString("TPSCHEMA"), rs.getString("INVSEGNO")));
					}
				}
			}
		} catch (SQLException sqlException) {
			// The original exception is folded into the text of a new SQLException rather than
			// chained as its cause.
			throw new SQLException("Errore in reperimento informazioni dal riclassificato di riferimento " + sqlException + ", causato da " + infoReclOfRefSel);
		}
	}

	/*
	 * Raccolta righe di totale del riclassificato di Galileo con tipo riclassificato 
	 */
	public static void getInfoTotalRowsGalileoRecl(String fileName, String reclType) {
		// Zero GRRIBA values are excluded, and DISTINCT keeps each total row once even when many
		// entries point to it.
		String rowsSelect = "SELECT DISTINCT(GRRIBA) FROM " 
					+ SqlLibrary.getInstance().getFileLibraryName(fileName) 
					+ " WHERE GRRIBA <> 0 AND TPRCBA = ?";
		// The list is reset before the query, so a logged failure leaves it empty or partly filled
		// rather than holding the previous type's totals.
		totalRowsList = new ArrayList<BigDecimal>();
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect);
				) {
			int i;
			i = 0;
			// The counter binds the only parameter, TPRCBA, to reclType.
			ps.setString(++i, reclType);
			try (
					ResultSet rs = ps.executeQuery();
					) {
				while (rs.next()) {
					totalRowsList.add(rs.getBigDecimal("GRRIBA"));
				}
			}
		} catch (SQLException sqlException) {
			// Failures are only logged, so callers see the same empty list as for a type with no
			// totals.
			log.error("Errore in reperimento righe di totale dal riclassificato di Galileo, file " + fileName + ", " + sqlException + ", causato da " + rowsSelect);
		}
	}

	/*
	 * Raccolta voci e titoli del riclassificato di Galileo con tipo riclassificato
	 */
	public static void getInfoEntriesGalileoRecl(String fileName, String reclType) {
		// Reads only rows with a non-zero CNRCBA, filtered by reclassification type.
		String infoReclOfGalileoSel = "SELECT * FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName(fileName) 
				+ " WHERE CNRCBA <> 0 AND TPRCBA = ?";
		int i;
		// Both lists are replaced on every call, so a failure leaves them empty or partial.
		galileoReclEntriesList = new ArrayList<BigDecimal>();
		galileoReclTitleEntriesList = new ArrayList<BigDecimal>();
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(infoReclOfGalileoSel);
				) {
			i = 0;
			ps.setString(++i, reclType);
			try (
					ResultSet rs = ps.executeQuery();
					) {
				while (rs.next()) {
					galileoReclEntriesList.add(rs.getBigDecimal("CNRCBA"));
					// A title row goes into both lists, so when this method ends the title list is
					// a subset of the entries list.
					if (rs.getString("FLINBA").equals("S")) {
						galileoReclTitleEntriesList.add(rs.getBigDecimal("CNRCBA"));
					}
				}
			}
		} catch (SQLException sqlException) {
			log.error("Errore in reperimento voci dal riclassificato di Galileo per tipo riclassificato " + reclType + ", causato da " + sqlException + ", " + infoReclOfGalileoSel);
		}	
	}

	/*
	 * Raccolta tipi riclassificato di Galileo
	 */
	public static List<String> getReclTypesList(String fileName) {
		// There is no filter, so this returns every distinct TPRCBA of the file, trimmed; on an
		// error the failure is logged and the list built so far is returned.
		String reclTypesSelect = "SELECT DISTINCT TPRCBA FROM " + SqlLibrary.getInstance().getFileLibraryName(fileName);
		List<String> reclTypesList = new ArrayList<String>();
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(reclTypesSelect);
				) {
			try (
					ResultSet rs = ps.executeQuery();
					) {
				while (rs.next()) {
					reclTypesList.add(rs.getString("TPRCBA").trim());
				}
			}
		} catch (SQLException sqlException) {
			log.error("Errore in reperimento tipi riclassificato " + sqlException + ", causato da " + reclTypesSelect);
		}
		return reclTypesList;
	}

	/**
	 * These getters hand out the static collections themselves, and each is null until its loader
	 * has run once. Changes made through them, such as the removeAll calls in
	 * checkIfReclConfCompleted, are seen by every later caller.
	 */
	public static List<BigDecimal> getTotalRowsList() {
		return totalRowsList;
	}

	public static List<BigDecimal> getConnectedEntriesList() {
		return connectedEntriesList;
	}

	public static List<BigDecimal> getNotMappingEntriesList() {
		return notMappingEntriesList;
	}

	public static Map<BigDecimal, String> getConnectedEntriesMap() {
		return connectedEntriesMap;
	}

	public static List<ReclassifiedOfReferenceInfo> getReclOfRefInfoList() {
		return reclOfRefInfoList;
	}

	public static Map<BigDecimal, BigDecimal> getTotalRowsRefReclMap() {
		return totalRowsRefReclMap;
	}

	/**
	 * After checkIfReclConfCompleted this list no longer holds the title, total and not-mapped
	 * codes that the method removed from it.
	 */
	public static List<BigDecimal> getGalileoReclEntriesList() {
		return galileoReclEntriesList;
	}

	public static List<BigDecimal> getGalileoReclTitleEntriesList() {
		return galileoReclTitleEntriesList;
	}

	/*
	 * Controllo esistenza File x galileo
	 */
	public static boolean existsFile(String libName, String objName) {
		// Looks the table up in the system catalog named by SqlLibrary, matching schema and table
		// name exactly as passed; any matching row means the file exists.
		String checkFileIsPresent = "SELECT * FROM " 
				+ SqlLibrary.getInstance().getSysTables() 
				+ " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
		int i;
		try (
				PreparedStatement psFilePresent = StatementFactory.newReadOnlyPreparedStatement(checkFileIsPresent);
				) {
			i = 0;
			psFilePresent.setString(++i, libName);
			psFilePresent.setString(++i, objName);
			try (
					ResultSet rsFilePresent = psFilePresent.executeQuery();
					) {
				if (rsFilePresent.next()) {
					return true;
				}
			}

		} catch (SQLException sqlException) {
			// A failed query is logged and reported as false, the same result as a missing file.
			log.error("Errore in test esistenza file " + libName + " causato da : " + checkFileIsPresent + sqlException);
		}
		return false;
	}

	/*
	 * Reperimento versione di Galileo 
	 */
	public static AbstractInstaller.SmiVersion retrievingGalileoVersion() {
		if (galileoVersion == null) {
			try {
				galileoVersion = AbstractInstaller.getSmiVersion();
			} catch (Exception e) {
				// The error is only logged, so null reaches the caller, and the cache stays empty
				// for a retry.
				log.error("Errore in reperimento versione di Galileo: " + e);
			}
		}
		return galileoVersion;
	}

	/*
	 * Cancellazione di un'analisi
	 */
	public static void deleteAnalysis(BigDecimal progId) throws SQLException {
		// CRDIQ
		String deleteQuestionnaireManagerment = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIQ00F") + " WHERE PROGANL = ?";
		// Rows are removed table by table, keyed on PROGANL, and CRDIA00F, whose own key is
		// PROGRIGA, is deleted last after every dependent table. Each step throws on failure and
		// stops the sequence, and this method issues no rollback, so tables already cleared stay
		// cleared.
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(deleteQuestionnaireManagerment);
				) {
			statement.setBigDecimal(1, progId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in cancellazione file gestione questionario: " + sqlException +  ", causata da " + deleteQuestionnaireManagerment);
		}

		// CRDIB 
		String deleteBalanceManagement = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIB) + " WHERE PROGANL = ?";
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(deleteBalanceManagement);
				) {
			statement.setBigDecimal(1, progId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in cancellazione file gestione bilancio: " + sqlException +  ", causata da " + deleteBalanceManagement);
		}

		// CRDII
		String deleteIndexCalculation = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDII00F") + " WHERE PROGANL = ?";
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(deleteIndexCalculation);
				) {
			statement.setBigDecimal(1, progId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in cancellazione file indici: " + sqlException +  ", causata da " + deleteIndexCalculation);
		}

		// CRDIF
		String deleteDelayPaymentSuppliers = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIF00F") + " WHERE PROGANL = ?";
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(deleteDelayPaymentSuppliers);
				) {
			statement.setBigDecimal(1, progId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in cancellazione file pagamento fornitori : " + sqlException +  ", causata da " + deleteDelayPaymentSuppliers);
		}

		// CRDID
		String deleteDelayPaymentEmployee = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDID00F") + " WHERE PROGANL = ?";
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(deleteDelayPaymentEmployee);
				) {
			statement.setBigDecimal(1, progId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in cancellazione file pagamento dipendenti: " + sqlException +  ", causata da " + deleteDelayPaymentEmployee);
		}

		// CRDIE
		String deleteEhxibits = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIE00F") + " WHERE PROGANL = ?";
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(deleteEhxibits);
				) {
			statement.setBigDecimal(1, progId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in cancellazione file esposizioni: " + sqlException +  ", causata da " + deleteEhxibits);
		}

		// CRDIX
		String deleteTaxDebts = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIX00F") + " WHERE PROGANL = ?";
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(deleteTaxDebts);
				) {
			statement.setBigDecimal(1, progId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in cancellazione file debiti tributari: " + sqlException +  ", causata da " + deleteTaxDebts);
		}
		
		// CRDITM
		DscrUtils.deleteCRDITM0F(progId, "");

		// CRDIT
		String deleteDscrManage = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName("CRDIT00F") + " WHERE PROGANL = ?";
		// The CRDITM rows have just been removed through DscrUtils, before this CRDIT delete runs.
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(deleteDscrManage);
				) {
			statement.setBigDecimal(1, progId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in cancellazione file gestione DSCR: " + sqlException +  ", causata da " + deleteDscrManage);
		}
		
		// CRDIA
		String deleteAnalysisList = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIA) + " WHERE PROGRIGA = ?";
		// The analysis header is deleted last; its PROGRIGA is the same number that the other
		// tables store in PROGANL.
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(deleteAnalysisList);
				) {
			statement.setBigDecimal(1, progId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in cancellazione file elenco analisi : " + sqlException +  ", causata da " + deleteAnalysisList);
		}
	}

	/*
	 * Riapertura di un'analisi
	 */
	public static void reopenAnlysis(String stato, BigDecimal progId) throws SQLException {
		// Sets the new state, the reopening user and a yyyyMMddHHmmss timestamp, and clears
		// GRDINSCR, the degree of risk that updateDegreeOfRisk writes.
		String analysisUpdate = "UPDATE " 
				+ SqlLibrary.getInstance().getFileLibraryName(CRDIA)
				+ " SET STATOANL = ?, UTENRIAP = ? , DTORARIAP = ?, GRDINSCR = ''" 
				+ " WHERE PROGRIGA = ?";

		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(analysisUpdate);
				) {
			// The user name comes from the default connection and is stored in upper case.
			String currentUser =  ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
			DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
			String date = "0";

			try {
				// The current time is formatted with the long pattern, parsed back and reformatted
				// as yyyyMMddHHmmss, so the stored number keeps the time to the second; a time of
				// 14:30:05 makes the value end in 143005.
				date = formatter.format(df.parse(df.format(new Date())));
			} catch (ParseException parseError) {
				// If the round trip fails, the timestamp column receives 0.
				date = "0";
			}
			statement.setString(1, stato);
			statement.setString(2, currentUser);
			statement.setBigDecimal(3, new BigDecimal(date));
			statement.setBigDecimal(4, progId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in aggiornamento file CRDIA00F : " + sqlException +  ", causata da " + analysisUpdate);
		}
	}

	/*
	 *  Verifica i record modificati nel riclassificato
	 */
	public static BigDecimal getModifyRicla(String whereAdd) {
		// Counts reference rows that are flagged not-mapped or that carry connected codes.
		// whereAdd follows that condition directly, so it must be empty or a continuation such as
		// an AND condition. A failed query gives zero.
		String recordModifyRicla = "SELECT COUNT(*) NRECORD FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName("CRDIR00F") 
				+ " WHERE (FLAGMAPP ='S' OR VOCECOLL <> '') " + whereAdd;

		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(recordModifyRicla);
				) {
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if (rs.next()) {
					return rs.getBigDecimal("NRECORD");
				}
			}

		} catch (SQLException sqlException) {
			log.error("Errore in reperimento numero recordo modificati nel file del riclassificato " + sqlException +  ", causato da " + recordModifyRicla);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Counts the analysis's rows in any table keyed by PROGANL. The number is written into the SQL
	 * text rather than bound, and a failure gives 0, the same result as no rows.
	 */
	public static int getNumberRecsForAnalysis(BigDecimal progAnalisi, String fileName) {
		String record = "SELECT COUNT(*) AS COUNT FROM "
				+ SqlLibrary.getInstance().getFileLibraryName(fileName)
				+ " WHERE PROGANL = " + progAnalisi;

		try(
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(record);
				) {
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if (rs.next()) {
					return rs.getInt("COUNT");
				}
			}
		} catch (SQLException sqlException) {
			log.error("Errore in reperimento record nel file " + fileName + " per una specifica analisi " + sqlException + ", causato da " + record);
		}
		return 0;
	}

	/*
	 * Eliminazione dal riclassificato
	 */
	public static void deleteRicla(String whereAgg) throws SQLException {
		// whereAgg must be a complete WHERE clause, because here it follows the SET directly and
		// below it is followed by AND. Every matching row first loses its connected codes, then
		// only the matching rows flagged FLAGMAPP 'S' are deleted, so unflagged rows remain with a
		// blank VOCECOLL.
		String updateRic = "UPDATE " 
				+ SqlLibrary.getInstance().getFileLibraryName("CRDIR00F")
				+ " SET VOCECOLL =''" + " " + whereAgg.trim() ;
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(updateRic);
				) {
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in aggiornamento file riclassificato : " + sqlException +  ", causata da " + updateRic);
		}
		String deleteRicla = "DELETE FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName("CRDIR00F")
				+ " " + whereAgg.trim() + " AND FLAGMAPP ='S'";
		try (
				PreparedStatement statement = StatementFactory.newPreparedStatement(deleteRicla);
				) {
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in cancellazione file riclassificato : " + sqlException +  ", causata da " + deleteRicla);
		}
	}

	/*
	 *  Verifica date analisi di enterprise crisis
	 */
	public static Map<String,BigDecimal> infoAnalysisToDate(BigDecimal dateAnalysis) {
		// Takes only strictly earlier dates, newest first, and reads just the first row, so the
		// map describes the most recent earlier analysis.
		String rowsSelect = "SELECT * FROM "
				+ SqlLibrary.getInstance().getFileLibraryName(CRDIA)
				+ " WHERE DATAANL < ? ORDER BY DATAANL desc";
		// The map is empty when no earlier analysis exists or the query fails; otherwise it holds
		// the keys PROGRIGA and DATAANL.
		Map<String,BigDecimal> infoAnalysi = new HashMap <String,BigDecimal>();
		int i;
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect);
				) {
			i = 0;
			ps.setBigDecimal(++i, dateAnalysis);
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if (rs.next()) {
					//popolo mappa
					infoAnalysi.put("PROGRIGA", rs.getBigDecimal("PROGRIGA"));
					infoAnalysi.put("DATAANL", rs.getBigDecimal("DATAANL"));
				}
			}
		} catch (SQLException sqlException) {
			log.error("Errore in reperimento informazioni dell'analisi con data analisi: " + dateAnalysis + " da sql : "+ rowsSelect + " causato da: " + sqlException);	
		}
		return infoAnalysi;
	}

	/*
	 *  Verifica quadratura analisi di enterprise crisis
	 */
	public static boolean retrieverSquadrature(BigDecimal progAnl) {
		// Reads the CODVOCE 9999 row of the analysis; the result is true only if that row exists
		// and its IMPOBLN is zero, checked with compareTo so 0.00 also counts. A missing row or a
		// failed query gives false.
		String rowsSelect = "SELECT * FROM "
				+ SqlLibrary.getInstance().getFileLibraryName(CRDIB)
				+ " WHERE PROGANL = ? AND CODVOCE=9999";
		int i;
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect);
				) {
			i = 0;
			ps.setBigDecimal(++i, progAnl);
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if (rs.next() && rs.getBigDecimal("IMPOBLN").compareTo(BigDecimal.ZERO) == 0) {
					return true;
				}
			}
		} catch (SQLException sqlException) {
			log.error("Errore in reperimento informazioni dell'analisi con data analisi: " + progAnl + " da sql : "+ rowsSelect + " causato da: " + sqlException);	
		}
		return false;
	}

	/*
	 * Valore del campo importo, zero se vuoto
	 */
	public static BigDecimal amountOf(FormattedText field) {
		// Leaves the conversion of the field's current value to a number to UIUtils.
		return UIUtils.toBigDecimal(field.getValue());
	}

	/*
	 * Raccolta informazioni da analisi
	 */
	public static Map<String, String> getInfoAnalisys(BigDecimal progAnl) {
		String rowsSelect = "SELECT *" 
				+ " FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIA)
				+ " WHERE PROGRIGA = ?";
		// Keys are the column names, and every value is read as a trimmed string, DATAANL
		// included. The map is empty when no analysis has that PROGRIGA or the query fails, so
		// callers must expect missing keys.
		Map<String,String> infoAnalysi = new HashMap <String,String>();
		int i;
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect);
				) {
			i = 0;
			ps.setBigDecimal(++i, progAnl);
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if (rs.next()) {
					//popolo mappa
					infoAnalysi.put("DATAANL", rs.getString("DATAANL").trim());
					infoAnalysi.put("NOMEANL", rs.getString("NOMEANL").trim());
					infoAnalysi.put("STATOANL", rs.getString("STATOANL").trim());
					infoAnalysi.put("GRDINSCR", rs.getString("GRDINSCR").trim());
					infoAnalysi.put("BLNIMPORT", rs.getString("BLNIMPORT").trim());
					infoAnalysi.put("DIVESRZ", rs.getString("DIVESRZ").trim());
					infoAnalysi.put("BLNCHIU", rs.getString("BLNCHIU").trim());
					infoAnalysi.put("QSTCHIU", rs.getString("QSTCHIU").trim());
					infoAnalysi.put("DSCRIMPORT", rs.getString("DSCRIMPORT").trim());
					infoAnalysi.put("DSCRCHIU", rs.getString("DSCRCHIU").trim());
					infoAnalysi.put("VRSRICLCI", rs.getString("VRSRICLCI").trim());
				}
			}
		} catch (SQLException sqlException) {
			log.error("Errore in reperimento informazioni dell'analisi con prog: " + progAnl + " da sql : "+ rowsSelect + " causato da: " + sqlException);	
		}
		return infoAnalysi;
	}

	/*
	 * Raccolta delle informazioni dal file del riclassificato di riferimento e dal riclassificato di Galileo
	 * verifico se il riclassificato collegato, a quello di riferimento, esiste per Galileo
	 */
	public static boolean checkExistConnEntries(String reclType, String schemaTypeFilter) {
		// Starts true and is cleared when the Galileo file has no entries for the type or when a
		// connected code is missing from those entries. For example, connected {120, 130} against
		// Galileo {100, 120, 130} stays true, while connected {140} makes it false. An empty
		// connected list passes, since containsAll of nothing is true. Matching uses
		// BigDecimal.equals, so 120 and 120.0 do not match.
		boolean exist = true;
		try {
			// A failure here is logged and makes the result false, because the reference lists
			// are then empty or partly filled.
			getInformationReclOfRef(schemaTypeFilter);
		} catch (SQLException sqlException) {
			log.error(sqlException.getMessage());
			exist = false;
		}
		// The Galileo file is chosen by the analytic setting at the moment of the call.
		getInfoEntriesGalileoRecl(getFileNameFromPreferencesPage(), reclType);
		if (!getGalileoReclEntriesList().isEmpty()) {
			if (!getGalileoReclEntriesList().containsAll(getConnectedEntriesList())) {
				exist = false;
			}
		} else {
			exist = false;
		}
		return exist;
	}

	/*
	 * Raccolta delle informazioni dal file del riclassificato di riferimento e dal riclassificato di Galileo
	 * controllo se ho mappato/mediato tutte le righe di ste
	 */
	public static boolean checkIfReclConfCompleted(String reclType, String schemaTypeFilter) {
		// Unlike checkExistConnEntries, a failed reference load is only logged here and does not
		// by itself make the result false; the comparison then runs on whatever the freshly reset
		// reference lists hold.
		boolean reclConfCompleted = true;
		try {
			getInformationReclOfRef(schemaTypeFilter);
		} catch (SQLException sqlException) {
			log.error(sqlException.getMessage());
		}
		getInfoEntriesGalileoRecl(getFileNameFromPreferencesPage(), reclType);
		// Both Galileo loaders must run before the subtraction below: the entries loader also
		// fills the title list, and the totals loader fills totalRowsList.
		getInfoTotalRowsGalileoRecl(getFileNameFromPreferencesPage(), reclType);
		// The Galileo entries, minus titles, totals and not-mapped codes, must all appear among
		// the connected codes. For example, entries {10, 20, 30, 40}, titles {10}, totals {40} and
		// no not-mapped codes leave {20, 30}; connected {20, 30, 50} then gives true, and
		// connected {20} gives false. The removals change the shared static list in place.
		if (!getGalileoReclEntriesList().isEmpty()) {
			// rimuovo dalla lista le righe di titolo
			getGalileoReclEntriesList().removeAll(getGalileoReclTitleEntriesList());
			// rimuovo dalla lista le righe di totali
			getGalileoReclEntriesList().removeAll(getTotalRowsList());
			// rimuovo le righe di non mappatura nel caso ci siano
			getGalileoReclEntriesList().removeAll(getNotMappingEntriesList());


			if (!getGalileoReclEntriesList().isEmpty()) {
				if (!getConnectedEntriesList().containsAll(getGalileoReclEntriesList())) {
					reclConfCompleted = false;
				}
			} else {	// Galileo contiene solo totali e titoli, li ho già rimossi
				reclConfCompleted = true;
			}
		} else {
			// When there are no Galileo entries at all, which includes a failed load, the
			// configuration counts as not complete.
			reclConfCompleted = false;
		}
		return reclConfCompleted;
	}

	/*
	 * Se c'è almeno un record restituisce true, altrimenti false
	 */
	public static boolean checkIfRecordPresent(String fileName, String whereAdd) throws SQLException {
		boolean exist = false;
		// whereAdd follows the table name directly, so it must be empty or start with a WHERE
		// clause; when it is empty, the check asks whether the table has any row at all.
		String existingCheck = "SELECT COUNT(*) FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName(fileName) 
				+ whereAdd;

		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(existingCheck);
				) {
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if (rs.next()) {
					// COUNT(*) without grouping returns one row, and any non-zero count gives
					// true.
					exist = rs.getInt(1) != 0 ? true : false;
				}
			}
		} catch (SQLException sqlException) {
			throw new SQLException("Errore nel verificare se esiste un record nel file " + fileName + ", " + sqlException + ", causato da " + existingCheck);
		}
		return exist;
	}

	/*
	 * Segnalazione squadratura
	 */
	public static QuadratureBalance squaringSignal(BigDecimal analisysProg) throws SQLException {
		// Reads the rows coded 3070 and 2080 for the analysis and returns two differences, each
		// the 3070 amount minus the 2080 amount: the first uses IMPOBLNG, the second IMPOBLN. For
		// example, IMPOBLNG values of 1000 and 990 give 10. A missing row leaves its side at zero,
		// so if only 3070 is present with 1000, the difference is 1000.
		String retrieveSql = "SELECT * FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName(CRDIB) 
				+ " WHERE PROGANL = " + analisysProg
				+ " AND CODVOCE IN (3070, 2080)"; // totale passivo e totale attivo

		BigDecimal totAssets = BigDecimal.ZERO;
		BigDecimal totPassive = BigDecimal.ZERO;

		BigDecimal totAssetsWithRect = BigDecimal.ZERO;
		BigDecimal totPassiveWithRect = BigDecimal.ZERO;
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(retrieveSql);
				ResultSet rs = ps.executeQuery();
				) {
			while(rs.next()) {
				// Each row is told apart by comparing it with SP_PASSIVE_TOTAL_ROW using
				// compareTo; any other row, which the query limits to 2080, goes to the else
				// branch, and if a code appears on several rows the last one read wins.
				if(rs.getBigDecimal("CODVOCE").compareTo(new BigDecimal(SP_PASSIVE_TOTAL_ROW)) == 0) {
					totPassive = rs.getBigDecimal("IMPOBLNG"); // imp rett
					totPassiveWithRect = rs.getBigDecimal("IMPOBLN"); //imp senza rette
				} else { // totale attivo
					totAssets = rs.getBigDecimal("IMPOBLNG");// imp rett
					totAssetsWithRect = rs.getBigDecimal("IMPOBLN"); //imp senza rette
				}
			}
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in reperimento voci totale passivo e totale attivo dell'analisi " + analisysProg + " per segnalazione squadratura " + sqlException + ", causato da " + retrieveSql);
		}

		return new QuadratureBalance(totPassive.subtract(totAssets), totPassiveWithRect.subtract(totAssetsWithRect));
	}

	/*
	 * Reperimento massimo progressivo del riclassificato (file CRDIB00F) per analisi
	 */
	public static BigDecimal retrieveMaxReclProg(BigDecimal analisysProg) throws SQLException {
		// Returns the next free PROGRICL for the analysis, the current maximum plus one, so 7
		// gives 8. MAX over no rows yields one row holding NULL, which the Optional turns into 1,
		// so a new analysis starts at 1.
		String maxReclProgSel = "SELECT MAX(PROGRICL) AS PROGRICL FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName(CRDIB) 
				+ " WHERE PROGANL = " + analisysProg;
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(maxReclProgSel);
				) {
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if (rs.next()) {
					return Optional.ofNullable(rs.getBigDecimal("PROGRICL")).map(prog -> prog.add(BigDecimal.ONE)).orElse(BigDecimal.ONE);
				}
			}
			return BigDecimal.ONE;
		} catch (SQLException sqlException) {
			throw new SQLException("Problema in reperimento massimo progressivo riclassificato - CRDIB00F, per progressivo analisi " + analisysProg + ", " + sqlException + ", causata da " + maxReclProgSel);
		}
	}

	/*
	 * Reperimento massimo progressivo riga dal riclassificato di riferimento - file CRDIR00F
	 */
	public static BigDecimal retrieveMaxRowProg() throws SQLException {
		// Unlike retrieveMaxReclProg, this returns the current maximum PROGRIGA itself rather than
		// the next value, and 0 when the table is empty, so a caller that wants the next value
		// must add one.
		String selectMaxRowProg = "SELECT MAX(PROGRIGA) AS PROGRIGA FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName("CRDIR00F");

		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectMaxRowProg);
				) {
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if (rs.next()) {
					return Optional.ofNullable(rs.getBigDecimal("PROGRIGA")).orElse(BigDecimal.ZERO);
				}
			}
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in reperimento massimo progressivo riga dal riclassificato di riferimento: " + sqlException + ", causato da " + selectMaxRowProg);
		}
		return BigDecimal.ZERO;
	}

	/*
	 * Copia preventiva della configurazione del questionario ( file CRDIC00F) nel file (CRDIQ00F)
	 */
	public static void preventiveCopyQuestConf(BigDecimal analisysProg) throws SQLException {
		// A single INSERT ... SELECT copies every CRDIC00F row into CRDIQ00F and stamps each copy
		// with analisysProg as PROGANL. Existing rows for that analysis are neither checked nor
		// removed first; deleteAnalysis is the method that clears them.
		String insertCRDIQ = "INSERT INTO " 
				+ SqlLibrary.getInstance().getFileLibraryName("CRDIQ00F")
				+ "(PROGANL, PROGGRP, PROGRIGA, DOMANDA, RSPCNT, FLAGDMNF, FLAGRGTI) "
				+ "SELECT " + analisysProg + ", PROGGRP, PROGRIGA, DOMANDA, RSPCNT, FLAGDMNF, FLAGRGTI FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CRDIC00F");
		try (
				PreparedStatement ps = StatementFactory.newPreparedStatement(insertCRDIQ);
				) {
			ps.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Problema nella copia preventiva della configurazione del questionario, " + sqlException + ", per progressivo analisi " + analisysProg + ", causato da " + insertCRDIQ);
		}
	}

	/**
	 * Reads the first questionnaire row of the analysis flagged FLAGDMNF 'S' and returns its
	 * trimmed RSPDMN and RSPCNT. The map is empty when there is no such row, and a query failure
	 * is rethrown.
	 */
	public static Map<String, Object> getInfoQuestionnaireFinalQues(BigDecimal analisysProg) throws SQLException {
		String finalQuestSelect = "SELECT * FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName("CRDIQ00F")
				+ " WHERE PROGANL = ? AND FLAGDMNF = 'S'";
		Map<String, Object> infoFinalQuestMap = new HashMap<String, Object>();
		int i;
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(finalQuestSelect);
				) {
			i = 0;
			ps.setBigDecimal(++i, analisysProg);
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if(rs.next()) {
					infoFinalQuestMap.put("RSPDMN", rs.getString("RSPDMN").trim());
					infoFinalQuestMap.put("RSPCNT", rs.getString("RSPCNT").trim());
				}
			}
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in reperimento informazioni domanda finale del questionario, dell'analisi con prog: " + analisysProg + ", da sql: "+ finalQuestSelect + ", causato da: " + sqlException);	
		}
		return infoFinalQuestMap;
	}

	/*
	 * Reperimento esistenza o meno di risposte corrette per le domande di crisi di impresa
	 */
	public static boolean getCorrectResQuestionnaire(BigDecimal analisysProg) throws SQLException {
		// Only questions with both FLAGDMNF and FLAGRGTI blank are checked.
		String questSelect = "SELECT * FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName("CRDIQ00F")
				+ " WHERE PROGANL = ? AND FLAGDMNF = '' AND FLAGRGTI = ''";
		boolean value = false;
		int i;
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(questSelect);
				) {
			i = 0;
			ps.setBigDecimal(++i, analisysProg);
			try (
					ResultSet rs = ps.executeQuery();
					) {
				// The result is true only when every checked row has matching answers, both S or
				// both N, and the loop stops at the first mismatch. For example, rows (S,S) and
				// (N,N) give true, and adding (S,N) or a blank answer gives false. With no checked
				// rows the result stays false.
				while(rs.next()) {
					if ((rs.getString("RSPDMN").trim().equals("S") && rs.getString("RSPCNT").trim().equals("S"))
							  || (rs.getString("RSPDMN").trim().equals("N") && rs.getString("RSPCNT").trim().equals("N"))) {
						value = true;
					} else {
						value = false;
						break;
					}
				}
			}
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in reperimento informazioni domande del questionario, dell'analisi con prog: " + analisysProg + ", da sql: "+ questSelect + ", causato da: " + sqlException);
		}
		return value;
	}

	/*
	 * Recupero informazioni per debiti tributari
	 */
	public static Map<String,Object> infoTaxDebtsAnalisy(BigDecimal progAnl) {
		String rowsSelect = "SELECT * FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CRDIX00F")
				+ " WHERE PROGANL = ?";
		// Keys are the column names supplied by EnterpriseCrisisTaxDebtsEnum; amounts are
		// BigDecimal and the two condition fields are strings. The loaded keys are exactly those
		// isTaxDebtsAllert reads, with INAIL and RISCOSSIONE contributing only their numerator, so
		// a new check there needs its column added here. The map is empty when no row exists or
		// the query fails.
		Map<String,Object> infoAnalysi = new HashMap <String,Object>();
		int i;
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect);
				) {
			i = 0;
			ps.setBigDecimal(++i, progAnl);
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if (rs.next()) {
					//popolo mappa
					infoAnalysi.put("PROGANL", rs.getBigDecimal("PROGANL"));
					infoAnalysi.put(EnterpriseCrisisTaxDebtsEnum.INPS.getValue(), rs.getBigDecimal(EnterpriseCrisisTaxDebtsEnum.INPS.getValue()));
					infoAnalysi.put(EnterpriseCrisisTaxDebtsEnum.ADE.getValue(), rs.getBigDecimal(EnterpriseCrisisTaxDebtsEnum.ADE.getValue()));
					infoAnalysi.put(EnterpriseCrisisTaxDebtsEnum.INPS.getNumeratore(), rs.getBigDecimal(EnterpriseCrisisTaxDebtsEnum.INPS.getNumeratore()));
					infoAnalysi.put(EnterpriseCrisisTaxDebtsEnum.INAIL.getNumeratore(), rs.getBigDecimal(EnterpriseCrisisTaxDebtsEnum.INAIL.getNumeratore()));
					infoAnalysi.put(EnterpriseCrisisTaxDebtsEnum.ADE.getNumeratore(), rs.getBigDecimal(EnterpriseCrisisTaxDebtsEnum.ADE.getNumeratore()));
					infoAnalysi.put(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getNumeratore(), rs.getBigDecimal(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getNumeratore()));
					infoAnalysi.put(EnterpriseCrisisTaxDebtsEnum.INPS.getDenominatore(), rs.getBigDecimal(EnterpriseCrisisTaxDebtsEnum.INPS.getDenominatore()));
					infoAnalysi.put(EnterpriseCrisisTaxDebtsEnum.ADE.getDenominatore(), rs.getBigDecimal(EnterpriseCrisisTaxDebtsEnum.ADE.getDenominatore()));

					infoAnalysi.put(EnterpriseCrisisTaxDebtsEnum.INPS.getConditionField(), rs.getString(EnterpriseCrisisTaxDebtsEnum.INPS.getConditionField()) );
					infoAnalysi.put(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getConditionField(), rs.getString(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getConditionField()) );
				}
			}
		} catch (SQLException sqlException) {
			log.error("Errore in reperimento informazioni da debiti tributari per progressivo analisi: " + progAnl + " da sql : "+ rowsSelect + " causato da: " + sqlException);	
		}
		return infoAnalysi;
	}

	/*
	 * Recupero informazioni per indici
	 */
	public static Map<String,BigDecimal> infoIndexAnalisy(BigDecimal progAnl) {
		String rowsSelect = "SELECT * FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("CRDII00F")
				+ " WHERE PROGANL = ?";
		// Keys come from EnterpriseCrisisIndexEnum. PT contributes only its value and threshold,
		// while the other six indices also add their numerator and denominator. The map is empty
		// when the analysis has no index row or the query fails.
		Map<String,BigDecimal> infoAnalysi = new HashMap <String,BigDecimal>();
		int i;
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(rowsSelect);
				) {
			i = 0;
			ps.setBigDecimal(++i, progAnl);
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if (rs.next()) {
					//popolo mappa
					infoAnalysi.put("PROGANL", rs.getBigDecimal("PROGANL"));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.PT.getValue() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.PT.getValue()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.SO.getValue() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.SO.getValue()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.AD.getValue() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.AD.getValue()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.EQ.getValue() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.EQ.getValue()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.LQ.getValue() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.LQ.getValue()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.IN.getValue() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.IN.getValue()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.DSCR.getValue() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.DSCR.getValue()));

					infoAnalysi.put(EnterpriseCrisisIndexEnum.SO.getNumeratore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.SO.getNumeratore()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.AD.getNumeratore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.AD.getNumeratore()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.EQ.getNumeratore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.EQ.getNumeratore()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.LQ.getNumeratore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.LQ.getNumeratore()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.IN.getNumeratore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.IN.getNumeratore()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.DSCR.getNumeratore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.DSCR.getNumeratore()));

					infoAnalysi.put(EnterpriseCrisisIndexEnum.SO.getDenominatore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.SO.getDenominatore()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.AD.getDenominatore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.AD.getDenominatore()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.EQ.getDenominatore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.EQ.getDenominatore()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.LQ.getDenominatore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.LQ.getDenominatore()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.IN.getDenominatore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.IN.getDenominatore()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.DSCR.getDenominatore() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.DSCR.getDenominatore()));

					infoAnalysi.put(EnterpriseCrisisIndexEnum.PT.getThreshold() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.PT.getThreshold()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.SO.getThreshold() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.SO.getThreshold()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.AD.getThreshold() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.AD.getThreshold()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.EQ.getThreshold() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.EQ.getThreshold()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.LQ.getThreshold() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.LQ.getThreshold()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.IN.getThreshold() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.IN.getThreshold()));
					infoAnalysi.put(EnterpriseCrisisIndexEnum.DSCR.getThreshold() , rs.getBigDecimal(EnterpriseCrisisIndexEnum.DSCR.getThreshold()));
				}
			}
		} catch (SQLException sqlException) {
			log.error("Errore in reperimento informazioni da calcolo indici per progressivo analisi: " + progAnl + " da sql : "+ rowsSelect + " causato da: " + sqlException);	
		}
		return infoAnalysi;
	}

	/*
	 * Restituisce true se l'indice considerato mette in allerta l'analisi
	 */
	public static boolean isIndexAllert(EnterpriseCrisisIndexEnum index, Map<String, BigDecimal> analisysIndexMap, Label allertIndexLbl) {
		// Branches are tested in order, and the first match decides both the result and the
		// tooltip. The label may be null, in which case only the result is computed. The map must
		// hold the numerator, denominator, value and threshold of the index being checked,
		// otherwise the lookups throw NullPointerException.
		boolean isAllert = false;
		switch (index) {
		// SO alerts when the value is at or above the threshold. Zero numerator with zero
		// denominator gives no alert, and a positive numerator over a zero denominator gives an
		// alert. For example, value 9.4 with threshold 9.4 alerts.
		case SO:
			// N = 0 e D = 0
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getNumeratore()).compareTo(BigDecimal.ZERO) == 0
			&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getDenominatore()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoreedenominatoreazero); 
				}
			// N > 0 e D = 0
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getNumeratore()).compareTo(BigDecimal.ZERO) > 0
					&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getDenominatore()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoremaggioredizeroedenominatoreazero); 
				}
			// N < 0
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getNumeratore()).compareTo(BigDecimal.ZERO) < 0) {
				// A negative numerator alerts whatever the denominator, since the earlier branches
				// catch only zero or positive numerators with a zero denominator; for example, N
				// -1 with D 0 lands here.
				isAllert = true;
				if (allertIndexLbl != null) {	
					allertIndexLbl.setToolTipText(Messages.numeratoreminoredizero);
				}
			// >= S
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getValue())
					.compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.SO.getThreshold())) >= 0) {
				// A zero numerator over a non-zero denominator is not caught earlier and is judged
				// by this threshold test, which uses compareTo, so scale does not matter.
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indicemaggioreugualedellasoglia);
				}
			// < S
			} else {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indiceminoredellasoglia); 
				}
			}
			break;
		// AD reverses the SO rule: it alerts at or below the threshold, alerts when numerator and
		// denominator are both zero, and gives no alert for a positive numerator over a zero
		// denominator. For example, value 5 with threshold 5 alerts, and 5.01 does not.
		case AD:
			// N = 0 e D = 0 
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getNumeratore()).compareTo(BigDecimal.ZERO) == 0
					&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getDenominatore()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoreedenominatoreazero);
				}
			// N > 0 e D = 0
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getNumeratore()).compareTo(BigDecimal.ZERO) > 0
					&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getDenominatore()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoremaggioredizeroedenominatoreazero); 
				}
			// N < 0	
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getNumeratore()).compareTo(BigDecimal.ZERO) < 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoreminoredizero); 
				}
			// <= S
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getValue())
					.compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.AD.getThreshold())) <= 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indiceminoreugualedellasoglia); 
				}
			// > S
			} else {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indicemaggioredellasoglia); 
				}
			}
			break;
		// Same branch order and outcomes as AD.
		case EQ:
			// N = 0 e D =0
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getNumeratore()).compareTo(BigDecimal.ZERO) == 0
					&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getDenominatore()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoreedenominatoreazero);
				}				
			// N > 0 & D =0
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getNumeratore()).compareTo(BigDecimal.ZERO) > 0
					&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getDenominatore()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoremaggioredizeroedenominatoreazero); 
				}
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getNumeratore()).compareTo(BigDecimal.ZERO) < 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoreminoredizero); 
				}
			// <= S
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getValue())
					.compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.EQ.getThreshold())) <= 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indiceminoreugualedellasoglia); 
				}
			// > S
			} else {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indicemaggioredellasoglia); 
				}

			}
			break;
		// Same branch order and outcomes as AD.
		case LQ:
			// N = 0 e D = 0
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getNumeratore()).compareTo(BigDecimal.ZERO) == 0
					&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getDenominatore()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoreedenominatoreazero); 
				}
				// N > 0 & D =0
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getNumeratore()).compareTo(BigDecimal.ZERO) > 0
					&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getDenominatore()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoremaggioredizeroedenominatoreazero); 
				}
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getNumeratore()).compareTo(BigDecimal.ZERO) < 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoreminoredizero); 
				}
				// <= S
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getValue())
					.compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.LQ.getThreshold())) <= 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indiceminoreugualedellasoglia); 
				}
				// > S
			} else {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indicemaggioredellasoglia); 
				}
			}
			break;
		// Same outcomes as SO: an alert at or above the threshold, and none when numerator and
		// denominator are both zero.
		case IN:
			// N = 0 e D = 0
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getNumeratore()).compareTo(BigDecimal.ZERO) == 0
					&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getDenominatore()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoreedenominatoreazero);
				}
				// N > 0 e D = 0
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getNumeratore()).compareTo(BigDecimal.ZERO) > 0
					&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getDenominatore()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoremaggioredizeroedenominatoreazero);
				}
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getNumeratore()).compareTo(BigDecimal.ZERO) < 0) {	// n < 0
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.numeratoreminoredizero);
				}
				// >= S
			} else if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getValue())
					.compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.IN.getThreshold())) >= 0) {
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indicemaggioreugualedellasoglia); 
				}
				// < S
			} else {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indiceminoredellasoglia);
				}
			}
			break;
		// DSCR has no negative-numerator branch. A zero denominator alerts unless the numerator is
		// positive; otherwise only a value strictly below the threshold alerts, so value 1.0 with
		// threshold 1.0 gives no alert.
		case DSCR:
			if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.DSCR.getDenominatore()).compareTo(BigDecimal.ZERO) == 0){
				if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.DSCR.getNumeratore()).compareTo(BigDecimal.ZERO) > 0) {
					isAllert = false;
				} else {
					isAllert = true;
				}
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.denominatoreazero); 
				}
			} else	if(analisysIndexMap.get(EnterpriseCrisisIndexEnum.DSCR.getValue())
					.compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.DSCR.getThreshold())) == -1) {
				// This branch is reached only with a non-zero denominator; compareTo returning -1
				// means strictly below the threshold.
				isAllert = true;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indiceminoredellasoglia); 
				}
			} else {
				isAllert = false;
				if (allertIndexLbl != null) {
					allertIndexLbl.setToolTipText(Messages.indicemaggioreugualedellasoglia); 
				}
			}
			break;
		// Any other constant, PT included, leaves the result false and the label untouched.
		default:
			break;
		}
		return isAllert;
	}

	/*
	 * Restituisce true se il debito tributario considerato mette in allerta l'analisi
	 */
	public static boolean isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum section, Map<String, Object> analisysTaxDebtsMap, Label allertTaxDebtsLbl) {
		// Each map value is turned into a BigDecimal through toString, so it must be present and
		// numeric; the BigDecimal objects from infoTaxDebtsAnalisy convert back exactly. As in
		// isIndexAllert, the first matching branch sets the result and, when the label is not
		// null, its tooltip.
		boolean isAllert = false;
		switch (section) {
		// The blank-condition test comes first, so with a blank condition a numerator above 5000
		// alerts even when the denominator is zero; N 6000 alerts, and N 5000 does not.
		case INPS:
			// condizione vuota && N > 5000
			if(StringUtils.isEmpty(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.INPS.getConditionField()).toString().trim())
			&& new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.INPS.getNumeratore()).toString()).compareTo(new BigDecimal(5000)) > 0) {
				isAllert = true;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltinonrispettalasoglia);
				}
				// N = 0 && D==0
			} else if(new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.INPS.getNumeratore()).toString()).compareTo(BigDecimal.ZERO) == 0
					&& new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.INPS.getDenominatore()).toString()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = false;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.numeratoreedenominatoreazero); 
				}
				// N > 0 && D==0
			} else if(new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.INPS.getNumeratore()).toString()).compareTo(BigDecimal.ZERO) > 0
					&& new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.INPS.getDenominatore()).toString()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = true;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.numeratoremaggioredizeroedenominatoreazero); 
				}
				// condizione = S && V > 30 && N > 15000
			} else	if(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.INPS.getConditionField()).toString().trim().equals("S") && new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.INPS.getValue()).toString()).compareTo(new BigDecimal(30)) > 0
					&& new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.INPS.getNumeratore()).toString()).compareTo(new BigDecimal(15000)) > 0) {
				// With condition "S", an alert needs both a value above 30 and a numerator above
				// 15000: V 31 with N 15001 alerts, while V 31 with N 15000 falls through to the
				// else.
				isAllert = true;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltinonrispettalasoglia); 
				}
				// altrimenti
			} else {
				// Also reached by a blank condition with a numerator of 5000 or less over a
				// non-zero denominator, and by any condition other than blank or "S" once the
				// zero-denominator cases are passed.
				isAllert = false;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltiprispettalasoglia); 
				}
			}
			break;
		// Only the numerator counts, and it must be strictly above 5000, so 5000 exactly gives no
		// alert.
		case INAIL:
			// N > S
			if(new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.INAIL.getNumeratore()).toString()).compareTo(new BigDecimal(5000)) > 0) {
				isAllert = true;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltinonrispettalasoglia); 
				}
			} else {
				isAllert = false;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltiprispettalasoglia); 
				}
			}
			break;
		// Tested in this order: a numerator above 20000 alerts, then come the zero-denominator
		// cases, then a numerator above 5000 together with a value above 10. For example, N 8000
		// with V 12 alerts, N 8000 with V 10 does not, and N 25000 alerts whatever the value.
		case ADE:
			// N > Vs
			if(new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.ADE.getNumeratore()).toString()).compareTo(new BigDecimal(20000)) > 0) {
				isAllert = true;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltinonrispettalasoglia); 
				}
				// N = 0 && D=0
			} else if(new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.ADE.getNumeratore()).toString()).compareTo(BigDecimal.ZERO) == 0
					&& new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.ADE.getDenominatore()).toString()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = false;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.numeratoreedenominatoreazero); 
				}
				// N > 0 && D==0
			} else if(new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.ADE.getNumeratore()).toString()).compareTo(BigDecimal.ZERO) > 0
					&& new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.ADE.getDenominatore()).toString()).compareTo(BigDecimal.ZERO) == 0) {
				isAllert = true;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.numeratoremaggioredizeroedenominatoreazero); 
				}
			} else	if(new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.ADE.getNumeratore()).toString()).compareTo(new BigDecimal(5000)) > 0
					&& new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.ADE.getValue()).toString()).compareTo(new BigDecimal(10)) > 0) {
				isAllert = true;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltinonrispettalasoglia); 
				}
			} else {
				isAllert = false;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltiprispettalasoglia); 
				}
			}
			break;
		// The numerator limit depends on the company type in the trimmed condition field: above
		// 100000 for II, above 200000 for SP and above 500000 for AS. Any other type never alerts,
		// and N 150000 alerts for II but not for SP.
		case RISCOSSIONE:
			if(new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getNumeratore()).toString()).compareTo(new BigDecimal(100000)) > 0
					&& analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getConditionField()).toString().trim().equals(TypeOfCompanyEnum.II.getValue()) 
					) {
				isAllert = true;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltinonrispettalasoglia); 
				}
			} else	if(new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getNumeratore()).toString()).compareTo(new BigDecimal(200000)) > 0
					&& analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getConditionField()).toString().trim().equals(TypeOfCompanyEnum.SP.getValue())) {
				isAllert = true;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltinonrispettalasoglia); 
				}
			} else	if(new BigDecimal(analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getNumeratore()).toString()).compareTo(new BigDecimal(500000)) > 0
					&& analisysTaxDebtsMap.get(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE.getConditionField()).toString().trim().equals(TypeOfCompanyEnum.AS.getValue())) {
				isAllert = true;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltinonrispettalasoglia); 
				}
			} else {
				isAllert = false;
				if (allertTaxDebtsLbl != null) {
					allertTaxDebtsLbl.setToolTipText(Messages.tooltiprispettalasoglia); 
				}
			}
			break;
		default:
			break;
		}
		return isAllert;
	}

	/**
	 * Controllo se la feautures di Enterprise Crisis deve essere disabilitata
	 * 
	 * @return true se la feautures è da disabilitare, altrimenti false
	 */
	public static boolean isFunctionDisabled() {
		// Both expiry checks are evaluated, and either one being true disables the feature.
		boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
		boolean enterpriseCrisisModuleExpired = FiscalityEnvironment.isEnterpriseCrisisModuleExpired();
		if (baseModuleExpired || enterpriseCrisisModuleExpired) {
			return true;
		} else {
			return false;
		}
	}

	public static String getFileNameFromPreferencesPage() {
		// Reads the analytic flag from SettingsUtils on each call, so a settings change takes
		// effect at the next load.
		return SettingsUtils.getInstance().isAnalyticActived() ? ANANA00F : BBANA00F;
	}

	/**
	 * Writes the degree of risk into the analysis header row; reopenAnlysis is the method that
	 * blanks it again.
	 */
	public static void updateDegreeOfRisk(BigDecimal analisysProg, String degreeOfRisk) throws SQLException {
		String updateAnl = "UPDATE " 
				+ SqlLibrary.getInstance().getFileLibraryName(CRDIA)
				+ " SET GRDINSCR = ?" 
				+ " WHERE PROGRIGA = ?";

		int i;
		try (
				PreparedStatement ps = StatementFactory.newPreparedStatement(updateAnl);
				) {
			i = 0;
			ps.setString(++i, degreeOfRisk);
			ps.setBigDecimal(++i, analisysProg);
			ps.executeUpdate();
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in aggiornamento grado di rischio con progressivo " + analisysProg + ", sql: " + updateAnl + ", causato da " + sqlException);
		}
	}

	/*
	 * Reperimento del giorno e mese di inizio esercizio dalla tabella DD
	 */
	private static Map<String, String> getDayAndMonthBalanceStart() throws SQLException {
		// Reads the first DD row of SMTAB00F and takes two-character slices of XDATTB at positions
		// 59 and 61, aliased DAY and MONTH. The map is empty when the row is missing, which
		// getProfitPastYear treats as zero profit, and a query failure is rethrown.
		Map<String, String> mapDayAndMonth = new HashMap<String, String>();
		String selectDayAndMonth = "SELECT SUBSTR(XDATTB, 59, 2) AS DAY, SUBSTR(XDATTB, 61, 2) AS MONTH FROM " 
				+ SqlLibrary.getInstance().getFileLibraryName(SMTAB)
				+ " WHERE XTIPTB = '01DD' AND XCODTB = 'D'";
		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectDayAndMonth);
				) {
			try (
					ResultSet rs = ps.executeQuery();
					) {
				if(rs.next()) {
					String day = rs.getString("DAY");
					// The loop bound re-reads the length after each prefix, so a one-character
					// value such as "1" gets exactly one zero and becomes "01"; a two-character
					// value is kept as read, untrimmed.
					for(int i=1; i <= 2 - day.length(); i++) {
						day = "0" + day.toString().trim();
					}
					String month = rs.getString("MONTH");
					for(int i=1; i <= 2 - month.length(); i++) {
						month = "0" + month.toString().trim();
					}
					mapDayAndMonth.put("DAY", day);
					mapDayAndMonth.put("MONTH", month);
				}
			}
		} catch (SQLException sqlException) {
			throw new SQLException("Errore in reperimento giorno e mese inizio esercizio da tabella DD , causato da " + sqlException);
		}
		return mapDayAndMonth;
	}

	/*
	 * Reperimento utile da CRDIB anno precedente
	 */
	public static BigDecimal getProfitPastYear(BigDecimal actualyDate) {
		// Finds the last day of the fiscal year that closed before actualyDate, then returns the
		// CODVOCE 930 amount of the analysis dated that day, but only when its 9999 amount is
		// zero.
		BigDecimal profitPastYear = BigDecimal.ZERO;
		Map<String, String> mapDayAndMonth;
		try {
			// Reperimento giorno e mese inizio esercizio da tabella DD
			mapDayAndMonth = getDayAndMonthBalanceStart();
		} catch (SQLException sqlException) {
			log.error("errore in reperimento data da tabella DD imposto valore utile a 0" + sqlException.getMessage());
			return BigDecimal.ZERO;
		}
		// actualyDate is a yyyyMMdd number, so its first four digits give the year. The
		// fiscal-year start day and month come from table DD. When the DD row is missing,
		// getDayAndMonthBalanceStart returns an empty map and the profit is 0.
		if (mapDayAndMonth.isEmpty()) {
			return BigDecimal.ZERO;
		}
		// The year of actualyDate is joined with the DD month and day into an ISO date string; if
		// those values do not form a valid date, LocalDate.parse throws DateTimeParseException,
		// which is not caught here.
		String date = new BigDecimal(actualyDate.toString().substring(0,4)).toString().concat("-" + mapDayAndMonth.get("MONTH").toString()).concat("-" + mapDayAndMonth.get("DAY").toString());
		LocalDate data = LocalDate.parse(date);
		// Reperimento data per capire se c'è stata squadratura nell'esercizio precedente al quale reperisco il risultato d'esercizio
		data = data.minusDays(1);
		// The day before the fiscal start is pushed to the last day of its month, so a start of
		// 07/01 in year Y gives Y0630, and a start of 07/15 gives Y-07-14 and then Y0731.
		data = LocalDate.of(data.getYear(), data.getMonth(), data.lengthOfMonth());
		BigDecimal dateFind =  new BigDecimal(data.toString().replace("-", ""));
		// A candidate that is not before actualyDate cannot be a past closing, so a year is taken
		// off. With start 07/01 and actualyDate Y0630, the candidate Y0630 becomes (Y-1)0630; with
		// start 01/01 the candidate (Y-1)1231 is already earlier and stays.
		if(dateFind.compareTo(actualyDate) >= 0) {
			data = data.minusYears(1);
			// minusYears from a non-leap February 28 lands on February 28 even in a leap year, and
			// this line moves it to the 29th so the date stays the last day of the month.
			data = LocalDate.of(data.getYear(), data.getMonth(), data.lengthOfMonth());
			dateFind =  new BigDecimal(data.toString().replace("-", ""));
		}

		// Joins each analysis header to its balance rows and keeps codes 930 and 9999 of the
		// analyses dated dateFind; if several analyses share that date, the last row read for each
		// code wins.
		String selectProfit = "SELECT CODVOCE, IMPOBLN FROM  "  
				+ SqlLibrary.getInstance().getFileLibraryName(CRDIA) + " AS A"  
				+ " INNER JOIN " + SqlLibrary.getInstance().getFileLibraryName(CRDIB) + " AS B ON A.PROGRIGA = B.PROGANL " 
				+ " WHERE DATAANL = ? AND CODVOCE IN (930, 9999)";

		int i;
		BigDecimal utile = BigDecimal.ZERO; 
		BigDecimal squadratura = BigDecimal.ZERO;

		try (
				PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectProfit);
				) {
			i = 0;
			ps.setBigDecimal(++i, dateFind);
			try (
					ResultSet rs = ps.executeQuery();
					) {
				while(rs.next()) {
					// CODVOCE is read here as a trimmed string, and every row other than 930 is
					// treated as the 9999 row, since the query selects only those two.
					if(rs.getString("CODVOCE").trim().equals("930")) {// voce utile
						utile = rs.getBigDecimal("IMPOBLN");
					} else {	// 9999 
						squadratura = rs.getBigDecimal("IMPOBLN");
					}
				}
			}
		} catch (SQLException sqlException) {
			// On a query failure both amounts stay zero, so zero is returned.
			log.error("Errore in reperimento giorno e mese inizio esercizio da tabella DD , causato da " + sqlException);
		}
		// A missing 9999 row leaves that amount at zero, so the 930 amount is still returned; a
		// non-zero 9999 amount gives zero profit.
		if(squadratura.compareTo(BigDecimal.ZERO) == 0) {
			profitPastYear = utile;
		}
		return profitPastYear;
	}

}
