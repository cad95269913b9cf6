/*
 * Loads reclassification data from two database tables into static lists and maps that callers
 * read back through the getters, and can empty the reference table. The reference loader reads
 * CRDIRT0F, while the two Galileo loaders read RBANR00F filtered by a reclassification type. Each
 * loader swaps in new collections before querying, so a getter returns null until its loader has
 * run, and afterwards it reflects the most recent call. The state is static and shared by every
 * caller.
 */
package it.smi.adex.utils.enterprisecrisis;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DscrReclassifiedUtils {

	/**
	 * Only getInformationReclFinancialOfRef resets this to an empty list, and no code in this
	 * class ever adds to it.
	 */
	private static List<BigDecimal> notMappingFinancialEntriesList;
	private static List<BigDecimal> galileoReclFinancialEntriesList;
	private static List<BigDecimal> galileoReclFinancialTitleEntriesList;
	private static List<BigDecimal> totalRowsFinancialList;
	private static List<BigDecimal> connectedFinancialEntriesList;
	/**
	 * Maps the PROGRIGA of each TO row to its CODVOCE. A LinkedHashMap keeps the iteration order
	 * of the ORDER BY CODVOCE query.
	 */
	private static Map<BigDecimal, BigDecimal> totalRowsFinancialRefReclMap;
	private static Map<BigDecimal, String> connectedFinancialEntriesMap;
	private static final Logger log = Logger
			.getLogger(DscrReclassifiedUtils.class);

	/**
	 * Reads every row of the reference table and rebuilds the connected-entries list and map and
	 * the total-rows map. Any SQL failure is rethrown as a new SQLException whose message carries
	 * the original error and the statement text.
	 */
	public static void getInformationReclFinancialOfRef() throws SQLException {
		StringBuilder infoReclOfRefSel = new StringBuilder("SELECT * FROM ");
		infoReclOfRefSel.append(SqlLibrary.getInstance().getFileLibraryName(
				"CRDIRT0F"));
		infoReclOfRefSel.append(" ORDER BY CODVOCE");
		connectedFinancialEntriesList = new ArrayList<BigDecimal>();
		notMappingFinancialEntriesList = new ArrayList<BigDecimal>();
		connectedFinancialEntriesMap = new HashMap<BigDecimal,String>();
		totalRowsFinancialRefReclMap = new LinkedHashMap<BigDecimal, BigDecimal>();
		try (PreparedStatement ps = StatementFactory
				.newReadOnlyPreparedStatement(infoReclOfRefSel.toString());
				ResultSet rs = ps.executeQuery();) {
			while (rs.next()) {
				String connectedEntries = rs.getString("VOCECOLL").trim();
				BigDecimal rowProg = rs.getBigDecimal("PROGRIGA");
				String rowType = rs.getString("TPRIGA");
				// A repeated PROGRIGA overwrites the earlier entry in either map, but the list
				// keeps every parsed entry, duplicates included.
				if (rowType.equals("TO"))
					totalRowsFinancialRefReclMap.put(rowProg, rs.getBigDecimal("CODVOCE"));
				if (!connectedEntries.equals("")) {
					connectedFinancialEntriesMap.put(rowProg, connectedEntries);
					// For example, VOCECOLL "10, 20" stores "10, 20" under the row's PROGRIGA and
					// adds 10 and 20 to the list. A non-numeric or empty piece, as in "10,,20",
					// makes the BigDecimal constructor throw NumberFormatException, which is not
					// caught here.
					String[] parts = connectedEntries.split(",");
					for (String entry : parts) {
						entry = entry.trim();
						connectedFinancialEntriesList.add(new BigDecimal(entry));
					}
				}
			}

		} catch (SQLException sqlEx) {
			throw new SQLException(
					"Errore in reperimento informazioni dal riclassificato finanziario di riferimento "
							+ sqlEx + ", causato da " + infoReclOfRefSel);
		}
	}

	/**
	 * Collects the distinct non-zero GRTORA values for one reclassification type, in the order the
	 * database returns them. On an SQL error it only logs, so the list stays empty or partly
	 * filled.
	 */
	public static void getInfoTotalRowsGalileoReclFinancial(String reclType) {
		StringBuilder infoReclOfGalileoSel = new StringBuilder("SELECT DISTINCT(GRTORA)");
		infoReclOfGalileoSel.append(" FROM ");
		infoReclOfGalileoSel.append(SqlLibrary.getInstance().getFileLibraryName(
				"RBANR00F"));
		infoReclOfGalileoSel.append(" WHERE GRTORA <> 0 AND CDRCRA = ?");
		totalRowsFinancialList = new ArrayList<BigDecimal>();
		int i = 0;
		try (PreparedStatement ps = StatementFactory
				.newReadOnlyPreparedStatement(infoReclOfGalileoSel.toString());) {
			// Binds reclType to the single placeholder, which is index 1.
			ps.setString(++i, reclType);
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					totalRowsFinancialList.add(rs.getBigDecimal("GRTORA"));
				}
			}
		} catch (SQLException sqlEx) {
			log.error("Errore in reperimento righe di totale dal riclassificato finanziario di Galileo");
		}
	}
	
	/**
	 * Collects every non-zero CNRCRA for the type. The same value is also added to the title list
	 * when FLTTRA is "C", so the title list is a subset of the entries list.
	 */
	public static void getInfoEntriesGalileoReclFinancial(String reclType) {

		StringBuilder infoReclOfGalileoSel = new StringBuilder("SELECT * FROM ");
		infoReclOfGalileoSel.append(SqlLibrary.getInstance().getFileLibraryName(
				"RBANR00F"));
		infoReclOfGalileoSel.append(" WHERE CNRCRA <> 0 AND CDRCRA = ?");
		int i = 0;
		galileoReclFinancialEntriesList = new ArrayList<BigDecimal>();
		galileoReclFinancialTitleEntriesList = new ArrayList<BigDecimal>();
		try (PreparedStatement ps = StatementFactory
				.newReadOnlyPreparedStatement(infoReclOfGalileoSel.toString());) {
			ps.setString(++i, reclType);
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					galileoReclFinancialEntriesList.add(rs.getBigDecimal("CNRCRA"));
					if(rs.getString("FLTTRA").equals("C")) {
						galileoReclFinancialTitleEntriesList.add(rs.getBigDecimal("CNRCRA"));
					}
				}
			}
		} catch (SQLException sqlEx) {
			log.error("Errore in reperimento voci dal riclassificato di tesoreria di Galileo per tipo riclassificato "
					+ reclType
					+ ", causato da "
					+ sqlEx
					+ ", "
					+ infoReclOfGalileoSel);
		}
	}

	/**
	 * The getters hand out the stored collections themselves, so callers see later reloads only if
	 * they call the getter again.
	 */
	public static List<BigDecimal> getTotalRowsFinancialList() {
		return totalRowsFinancialList;
	}

	public static List<BigDecimal> getConnectedFinancialEntriesList() {
		return connectedFinancialEntriesList;
	}

	public static List<BigDecimal> getNotMappingFinancialEntriesList() {
		return notMappingFinancialEntriesList;
	}

	public static Map<BigDecimal, String> getConnectedFinancialEntriesMap() {
		return connectedFinancialEntriesMap;
	}

	public static List<BigDecimal> getGalileoReclFinancialEntriesList() {
		return galileoReclFinancialEntriesList;
	}
	
	public static List<BigDecimal> getGalileoReclFinancialTitleEntriesList() {
		return galileoReclFinancialTitleEntriesList;
	}

	/**
	 * Removes every row of the reference table, because the statement has no WHERE clause.
	 */
	public static void deleteFinancialRicla() throws SQLException {
		StringBuilder deleteFinancialRicla = new StringBuilder("DELETE FROM ");
		deleteFinancialRicla.append(SqlLibrary.getInstance().getFileLibraryName(
				"CRDIRT0F"));
		try (PreparedStatement statement = StatementFactory
				.newPreparedStatement(deleteFinancialRicla.toString());) {
			statement.executeUpdate();
		} catch (SQLException sqlEx) {
			throw new SQLException(
					"Errore in cancellazione file riclassificato di tesoreria : "
							+ sqlEx + ", causata da " + deleteFinancialRicla);
		}
	}

}
