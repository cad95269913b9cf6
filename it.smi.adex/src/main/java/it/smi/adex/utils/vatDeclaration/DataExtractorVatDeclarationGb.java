/*
 * Builds the extraction for a VAT return: reads ledger rows from CGMOV and CGMPI for a date range,
 * sums tax or taxable amounts per box, VAT register and VAT code into a sorted map, then writes
 * one header row to CGUKT and one detail row per map entry to CGUKD. extract drives everything. It
 * fetches the company ISO code, resets the map, reads the highest ids of both tables, checks
 * whether CGLEG00F exists to build an optional join, builds the shared join fragments, runs the
 * box queries and finally inserts. All state lives in static fields that each extract call resets
 * or overwrites, so the helpers depend on that calling order. After a fully successful detail
 * batch it clears the header's status and runs VatDeclarationCheckData.boxErrorsCheck; with no
 * data it shows a dialog instead.
 */
package it.smi.adex.utils.vatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.enums.BoxReferenceGbType;
import it.smi.adex.enums.ErrorMsgGbType;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Holds no instance state: every member is static, the single entry point is extract, and
 * intermediate results are kept in the static fields below.
 */
public class DataExtractorVatDeclarationGb {
	
	/**
	 * Used only by resetAnomalyStatusCGUKT, whose failures are logged instead of thrown.
	 */
	private static final Logger log = Logger.getLogger(DataExtractorVatDeclarationGb.class);
	
	/**
	 * Table names qualified with their library, resolved once when the class loads; the SQL below
	 * concatenates them because JDBC cannot bind identifiers as parameters.
	 */
	private final static String CGUKT = SqlLibrary.getInstance().getFileLibraryName("CGUKT00F");
	private final static String CGUKD = SqlLibrary.getInstance().getFileLibraryName("CGUKD00F");
	private final static String CGUKI = SqlLibrary.getInstance().getFileLibraryName("CGUKI00F");
	private final static String CGMOV = SqlLibrary.getInstance().getFileLibraryName("CGMOV00F");
	private final static String CGMPI = SqlLibrary.getInstance().getFileLibraryName("CGMPI00F");
	private final static String SMTAB = SqlLibrary.getInstance().getFileLibraryName("SMTAB00F");
	private final static String CGLEG = SqlLibrary.getInstance().getFileLibraryName("CGLEG00F");
	private final static String CGANA = SqlLibrary.getInstance().getFileLibraryName("CGANA00F");
	private final static String ABAZI = SqlLibrary.getInstance().getFileLibraryName("ABAZI00F");
	/**
	 * Library and bare name of CGLEG00F are kept apart so checkIfFileExist can look the table up
	 * in the system catalog by schema and by name.
	 */
	private final static String CGLEG_LIB = SqlLibrary.getInstance().getLibrary("CGLEG00F");
	private final static String CGLEG_FILE = "CGLEG00F";
	
	/**
	 * Highest header PROGID in CGUKT; extract raises it by one, and that value becomes the new
	 * header's id and every detail row's PROGTST.
	 */
	private static BigDecimal maxProgIdCGUKT;
	
	/**
	 * Running detail id: starts at CGUKD's highest PROGID and prepareAllInsertCGUKD raises it by
	 * one before each detail insert.
	 */
	private static BigDecimal maxProgIdCGUKD;
	
	/**
	 * Company country code read from ABAZI, compared with CGANA.CISOCA in the box queries to tell
	 * the company's own country from others.
	 */
	private static String isoCode;
	
	/**
	 * Join fragments built by prepareSql; they stay null until it runs, so every extractDataToBox
	 * method must be called after it.
	 */
	private static String addInclusoTabCiCgmov;
	private static String addInclusoTabCiCgmpi;
	
	/**
	 * The register fragments differ only in whether position 57 of TABGI.XDATTB must be blank or
	 * 'A'; boxes 1, 2, 6 and 8 use the blank variants, boxes 4, 7 and 9 the 'A' variants.
	 */
	private static String addVenditeTabGiCgmov;
	private static String addAcquistiTabGiCgmov;
	private static String addVenditeTabGiCgmpi;
	private static String addAcquistiTabGiCgmpi;
	
	/**
	 * Matches CGANA's country against 01IO entries with 'C' at position 150 of XDATTB; used only
	 * inside subqueries that alias CGANA.
	 */
	private static String addCeeTabIo;
	
	/**
	 * Totals keyed "box-register-code"; a TreeMap, so prepareAllInsertCGUKD hands out detail ids
	 * in ascending key order.
	 */
	private static Map<String, BigDecimal> mapTotalBreak;
	
	
	/**
	 * Runs the whole extraction for one period. fromDate and toDate are bound as strings to every
	 * BETWEEN, so they must already be in the form DTIVCM and DTIVPI compare against; year,
	 * fromMonth, toMonth and extractProgressive are only copied into the header row. A failing
	 * read throws before anything is written, because all queries run before insertCGUKT.
	 */
	public static void extract(String fromDate, String toDate, BigDecimal year, BigDecimal fromMonth, BigDecimal toMonth, BigDecimal extractProgressive) throws SQLException {
		// Receives one update count per queued detail insert.
		int[] resultQueryDb = null;
		
		// Must run before the box queries, which embed isoCode directly in their SQL text.
		isoCode = retrievingCompanyData();
		// Drops totals left from a previous call so they are not written again under the new
		// header.
		initializeMap();
		retrieveMaxProgIdCGUKT();
		// Only the header id is advanced here: an existing maximum of 7 gives header 8, and an
		// empty CGUKT, whose MAX is null and read as 0, gives header 1.
		maxProgIdCGUKT = maxProgIdCGUKT.add(BigDecimal.ONE);
		// The detail maximum is left as read, because prepareAllInsertCGUKD adds one before each
		// row.
		retrieveMaxProgIdCGUKD();
		// Stays empty when CGLEG00F is missing, so the subqueries then read CGMOV1 without the
		// CGLEG join.
		String addToSelect = "";
		boolean cglegExist = checkIfFileExist(CGLEG_LIB, CGLEG_FILE);
		if(cglegExist) {
			// With CGLEG00F present, subquery rows of CGMOV1 count only when a CGLEG row matches
			// their AAPRCM, TPGICM and NONPCM in AAP200, TPG200 and NON200.
			addToSelect = new StringBuilder("INNER JOIN ").append(CGLEG)
					.append(" ON ")
					.append("CGMOV1.AAPRCM = AAP200")
					.append(" AND CGMOV1.TPGICM = TPG200")
					.append(" AND CGMOV1.NONPCM = NON200")
					.toString();
		}
		
		// Builds the shared join fragments; must come before the box methods, which trim and
		// append them.
		prepareSql();
		
		// Each box method only adds to mapTotalBreak, so the order of these calls does not change
		// any total.
		extractDataToBox1(fromDate, toDate, addToSelect);
		extractDataToBox2(fromDate, toDate, addToSelect);
		// Boxes 4, 7 and 9 do not receive addToSelect, so the CGLEG join never applies to them,
		// including the CGMOV1 subquery of box 9.
		extractDataToBox4(fromDate, toDate);
		extractDataToBox6(fromDate, toDate, addToSelect);
		extractDataToBox7(fromDate, toDate);
		extractDataToBox8(fromDate, toDate, addToSelect);
		extractDataToBox9(fromDate, toDate);
		
		// The map is empty only when no box query returned a row; then nothing is inserted and the
		// user is told instead.
		if(!mapTotalBreak.isEmpty()) {
			// The header is written first with status 'A' and the GB06 error text, so it stays
			// flagged unless the detail batch later succeeds in full.
			insertCGUKT(maxProgIdCGUKT, year, fromMonth, toMonth, extractProgressive);
			/* va ciclata la mappa e per ogni record va scritto un record nel dettaglio - inizzializzare una variabile di massimo progId dettaglio */
			/* bisogna letta la mappa per creare un insert di tutti i movimenti nel dettaglio */
			try (Statement stInsert = StatementFactory.newStatement();) {
				// Queues one literal INSERT per map entry; nothing reaches the database until
				// executeBatch.
				prepareAllInsertCGUKD(stInsert);
				resultQueryDb = stInsert.executeBatch();
				
				// Every entry must report a count of zero or more; a negative count such as
				// Statement.EXECUTE_FAILED (-3) or SUCCESS_NO_INFO (-2) leaves the header flagged
				// and skips the error check.
				boolean allMatch = IntStream.of(resultQueryDb).allMatch(x -> x >= 0);
				
				if(allMatch) {
					// Clears STATO and ERRORI on the header just written, then runs the box checks
					// against that same header id.
					resetAnomalyStatusCGUKT(maxProgIdCGUKT);
					VatDeclarationCheckData.boxErrorsCheck(maxProgIdCGUKT);
				}
			} catch (SQLException sqlException) {
				// The new exception carries the original one only as text from its toString, not
				// as a cause.
				throw new SQLException(new StringBuilder("problema in aggiunta di almeno un comando sql alla lista di comandi, " +
						"o nell'esecuzione batch di almeno un comando sql, causata da ").append(sqlException).toString());
			}
		} else {
			// Nothing is written in this branch; the dialog opens on the active shell of the
			// calling thread's display.
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.gbparametriestrazione, Messages.gbmsgextrazionenorecord);
		}
		
	}
	
	/**
	 * Returns the trimmed two characters starting at position 225 of DATIPA from the first ABAZI
	 * row with NRRGPA 3, or an empty string when no such row exists.
	 */
	private static String retrievingCompanyData() throws SQLException {
		String isoCodeRetrieve = new StringBuilder("SELECT SUBSTR(DATIPA, 225, 2) AS ISO")
				.append(" FROM ").append(ABAZI)
				.append(" WHERE NRRGPA = 3")
				.append(" FETCH FIRST 1 ROWS ONLY")
				.toString();
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(isoCodeRetrieve); ResultSet rs = ps.executeQuery();){
			if(rs.next()) {
				return rs.getString("ISO").trim();
			}
			return "";
		} catch(SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in reperimento codice ISO da ABP79 ").append(sqlException).append(", causata da ").append(isoCodeRetrieve).toString());
		}
	}
	
	/**
	 * Creates the map on first use and empties it on later calls, so totals from an earlier
	 * extraction never mix with the current one.
	 */
	private static void initializeMap() {
		if(mapTotalBreak == null) mapTotalBreak = new TreeMap<>();
		if(!mapTotalBreak.isEmpty()) mapTotalBreak.clear();
	}
	
	/**
	 * Stores CGUKT's highest PROGID in maxProgIdCGUKT, using zero when the table is empty and MAX
	 * returns null.
	 */
	private static void retrieveMaxProgIdCGUKT() throws SQLException {
		String selectMaxProgId = new StringBuilder("SELECT MAX(PROGID) AS PROGID FROM ").append(CGUKT).toString();
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectMaxProgId); ResultSet rs = ps.executeQuery();){
			if(rs.next()) {
				maxProgIdCGUKT = Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO);
			}			
		} catch (SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in reperimento del massimo progressivo ID sul file di testata - CGUKT00F, ")
					.append(sqlException).append(", causata da ").append(selectMaxProgId).toString());
		}
	}
	
	/**
	 * Same as retrieveMaxProgIdCGUKT for the detail table; the value is the base that
	 * prepareAllInsertCGUKD counts up from.
	 */
	private static void retrieveMaxProgIdCGUKD() throws SQLException {
		String selectMaxProgId = new StringBuilder("SELECT MAX(PROGID) AS PROGID FROM ").append(CGUKD).toString();
		
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectMaxProgId); ResultSet rs = ps.executeQuery();){
			if(rs.next()) {
				maxProgIdCGUKD = Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO);
			}			
		} catch (SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in reperimento del massimo progressivo ID sul file di dettaglio - CGUKD00F, ").append(sqlException).toString());
		}
	}
	
	/**
	 * Reports whether the system catalog named by SqlLibrary lists a table with this schema and
	 * name; any matching row counts, and its columns are not read.
	 */
	private static boolean checkIfFileExist(String libName, String objName) throws SQLException {
		String selectFileExist = new StringBuilder("SELECT * FROM ").append(SqlLibrary.getInstance().getSysTables())
				.append(" WHERE TABLE_SCHEMA = ?")
				.append(" AND TABLE_NAME = ?")
				.toString();
		// Parameter index, pre-incremented so the schema goes to position 1 and the name to
		// position 2.
		int i = 0;
		
		try (PreparedStatement psFilePresent = StatementFactory.newReadOnlyPreparedStatement(selectFileExist);) {
			psFilePresent.setString(++i, libName);
			psFilePresent.setString(++i, objName);
			
			try (ResultSet rsFilePresent = psFilePresent.executeQuery();){
				if(rsFilePresent.next()) {
					return true;
				}
				return false;
			}
		} catch(SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema nel determinare se il file CGLEG00F esiste ").append(sqlException).append(", causato da ").append(selectFileExist).toString());
		}
	}
	
	//PROGID, ANNO, DAMESE, AMESE, STATO, ERRORI, PROGESTR
	private static void insertCGUKT(BigDecimal progressiveId, BigDecimal year, BigDecimal fromMonth, BigDecimal toMonth, BigDecimal extractProgressive) throws SQLException {
		// Inserts the single header row, binding parameters 1 to 7 in the listed column order;
		// ERRORI holds the GB06 message value followed by ';', which resetAnomalyStatusCGUKT
		// clears later on success.
		String insertCGUKT = new StringBuilder("INSERT INTO ").append(CGUKT)
				.append("(PROGID, ANNO, DAMESE, AMESE, STATO, ERRORI, PROGESTR) VALUES")
				.append("(?, ?, ?, ?, ?, ?, ?)")
				.toString();
		int i = 0;
		
		try (PreparedStatement psInsertCGUKT = StatementFactory.newPreparedStatement(insertCGUKT);) {
			psInsertCGUKT.setBigDecimal(++i, progressiveId);
			psInsertCGUKT.setBigDecimal(++i, year);
			psInsertCGUKT.setBigDecimal(++i, fromMonth);
			psInsertCGUKT.setBigDecimal(++i, toMonth);
			psInsertCGUKT.setString(++i, "A");
			psInsertCGUKT.setString(++i, new StringBuilder(ErrorMsgGbType.fromValue("GB06").getValue()).append(";").toString());
			psInsertCGUKT.setBigDecimal(++i, extractProgressive);
			
			psInsertCGUKT.execute();
		} catch(SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in inserimento record sul file di testata - CGUKT00F ").append(sqlException).append(", causato da ").append(insertCGUKT).toString());
		}
	}
	
	//BOX1
	private static void extractDataToBox1(String fromDate, String toDate, String addToSelect) throws SQLException {
		/* si potrebbe avere che si verifica la destinazione della merce nella riga dell'articolo in CGMPI */
		String selectDataBox1 = new StringBuilder("SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUM(CGMOV.IMPSCM) AS IMPOSTA")
				.append(" FROM ").append(CGMOV).append(" AS CGMOV")
				.append(" ").append(addVenditeTabGiCgmov.trim())
				.append(" ").append(addInclusoTabCiCgmov.trim())
				.append(" WHERE NOT EXISTS(SELECT * FROM ").append(CGMOV).append(" AS CGMOV1")
				.append(" ").append(addToSelect.trim())
				.append(" INNER JOIN ").append(CGANA).append(" AS CGANA ON CGMOV1.CONSCM = CGANA.CONTCA")
				.append(" ").append(addCeeTabIo.trim())
				.append(" INNER JOIN ").append(CGUKI).append(" AS CGUKI ON CGUKI.TABGACI = CGMOV.CDIVCM AND CGUKI.TIPOCESS = 'B'")
				.append(" WHERE CGMOV.AAPRCM = CGMOV1.AAPRCM AND CGMOV.TPGICM = CGMOV1.TPGICM AND CGMOV.NONPCM = CGMOV1.NONPCM")
				.append(" AND CGANA.CISOCA <> '").append(isoCode).append("')")
				.append(" AND CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' AND CGMOV.DTIVCM BETWEEN ? AND ?")
				.append(" GROUP BY CGMOV.TPGICM, CGMOV.CDIVCM")
				.append(" UNION ALL")
				.append(" SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUM(CGMPI.IMPSPI) FROM ").append(CGMPI).append(" AS CGMPI")
				.append(" ").append(addVenditeTabGiCgmpi.trim())
				.append(" ").append(addInclusoTabCiCgmpi.trim())
				.append(" WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' AND CGMPI.DTIVPI BETWEEN ? AND ?")
				.append(" GROUP BY CGMPI.TPGIPI, CGMPI.CDIVPI")
				.toString();
		// Box 1 sums IMPSCM per register and code over CGMOV rows with TPMVCM 'I', a non-blank
		// code and DTIVCM in range, filtered by the sales register and included-code joins. A
		// document (same AAPRCM, TPGICM, NONPCM) is dropped when the outer code is in CGUKI with
		// TIPOCESS 'B' and one of its rows has a CONSCM account in 01IO whose CISOCA differs from
		// isoCode. The CGMPI branch sums IMPSPI with the same filters but no exclusion.
		String boxReference = BoxReferenceGbType.BOX1.getValue();
		
		// Two date pairs, one per BETWEEN, first for the CGMOV branch and then for the CGMPI
		// branch, in the order they appear in the text.
		try (PreparedStatement psSelect = newDateRangeStatement(selectDataBox1, 2, fromDate, toDate); ResultSet rs = psSelect.executeQuery();) {
			while(rs.next()) {
				// UNION ALL takes its column names from the first SELECT, so TPGI, CDIV and
				// IMPOSTA also name the CGMPI branch's columns.
				String vatRegister = rs.getString("TPGI").trim();
				String vatCode = rs.getString("CDIV").trim();
				BigDecimal tax = rs.getBigDecimal("IMPOSTA");
				String mapKey = new StringBuilder(boxReference)
						.append("-").append(vatRegister)
						.append("-").append(vatCode)
						.toString();
				
				// The same register and code can come from both branches: 120.00 from CGMOV and
				// 30.50 from CGMPI give 150.50 under one key. Register and code must not contain
				// '-', or prepareAllInsertCGUKD would split the key wrongly.
				mapTotalBreak.put(mapKey, mapTotalBreak.containsKey(mapKey) ? mapTotalBreak.get(mapKey).add(tax) : tax);
			}
		} catch(SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in reperimento dati per il BOX1 e di conseguenza l'inserimento nella mappa delle informazioni estratte ").append(sqlException).append(", causato da ").append(selectDataBox1).toString());
		}
	}
	
	//BOX2
	@SuppressWarnings("static-access")
	private static void extractDataToBox2(String fromDate, String toDate, String addToSelect) throws SQLException {
		/* si potrebbe avere che si verifica la destinazione della merce nella riga dell'articolo in CGMPI */
		String selectDataBox2 = new StringBuilder("SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUM(CGMOV.IMPSCM) AS IMPOSTA")
				.append(" FROM ").append(CGMOV).append(" AS CGMOV")
				.append(" ").append(addVenditeTabGiCgmov.trim())
				.append(" ").append(addInclusoTabCiCgmov.trim())
				.append(" INNER JOIN ").append(CGUKI).append(" AS CGUKI ON CGMOV.CDIVCM = CGUKI.TABGACI AND CGUKI.TIPOCESS = 'B'")
				.append(" WHERE EXISTS(SELECT * FROM ").append(CGMOV).append(" AS CGMOV1")
				.append(" ").append(addToSelect.trim())
				.append(" INNER JOIN ").append(CGANA).append(" AS CGANA ON CGMOV1.CONSCM = CGANA.CONTCA")
				.append(" ").append(addCeeTabIo.trim())
				.append(" WHERE CGMOV1.CONSCM <> '' AND CGMOV.AAPRCM = CGMOV1.AAPRCM AND CGMOV.TPGICM = CGMOV1.TPGICM AND CGMOV.NONPCM = CGMOV1.NONPCM")
				.append(" AND CGANA.CISOCA <> '").append(isoCode).append("')")
				.append(" AND CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' AND CGMOV.DTIVCM BETWEEN ? AND ?")
				.append(" GROUP BY CGMOV.TPGICM, CGMOV.CDIVCM")
				.toString();
		// Box 2 sums IMPSCM for CGMOV rows with the same range and filters whose code is in CGUKI
		// with TIPOCESS 'B' and whose document has a row with a non-blank CONSCM on an account in
		// 01IO under a country other than isoCode; there is no CGMPI branch.
		String boxReference = BoxReferenceGbType.BOX2.getValue();
		
		// Only one BETWEEN appears, so a single date pair is bound.
		try (PreparedStatement psSelect = newDateRangeStatement(selectDataBox2, 1, fromDate, toDate); ResultSet rs = psSelect.executeQuery();) {
			while(rs.next()) {
				String vatRegister = rs.getString("TPGI").trim();
				String vatCode = rs.getString("CDIV").trim();
				BigDecimal tax = rs.getBigDecimal("IMPOSTA");
				String mapKey = new StringBuilder(boxReference)
						.append("-").append(vatRegister)
						.append("-").append(vatCode)
						.toString();
				
				mapTotalBreak.put(mapKey, mapTotalBreak.containsKey(mapKey) ? mapTotalBreak.get(mapKey).add(tax) : tax);
			}
		} catch(SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in reperimento dati per il BOX2 e di conseguenza l'inserimento nella mappa delle informazioni estratte ").append(sqlException).append(", causato da ").append(selectDataBox2).toString());
		}
	}
	
	//BOX4
	private static void extractDataToBox4(String fromDate, String toDate) throws SQLException {
		// Box 4 sums, for registers matched by addAcquistiTabGiCgmov, IMPSCM as it is when INDECM
		// is 0, and otherwise IMPSCM times (100 - INDECM)/100, rounded to two decimals and cast to
		// NUMERIC(15,2). The CGMPI branch sums IMPSPI with no such reduction, and neither branch
		// filters by country or CGUKI.
		String selectDataBox4 = new StringBuilder("SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, ")
				.append("SUM(CASE WHEN CGMOV.INDECM = 0 THEN CGMOV.IMPSCM ELSE CAST(ROUND(CGMOV.IMPSCM*((100-CGMOV.INDECM)/100),2) AS NUMERIC(15,2)) END) AS IMPDETR")
				.append(" FROM ").append(CGMOV).append(" AS CGMOV")
				.append(" ").append(addAcquistiTabGiCgmov.trim())
				.append(" ").append(addInclusoTabCiCgmov.trim())
				.append(" WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' AND CGMOV.DTIVCM BETWEEN ? AND ?")
				.append(" GROUP BY CGMOV.TPGICM, CGMOV.CDIVCM")
				.append(" UNION ALL")
				.append(" SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUM(CGMPI.IMPSPI) FROM ").append(CGMPI).append(" AS CGMPI")
				.append(" ").append(addAcquistiTabGiCgmpi.trim())
				.append(" ").append(addInclusoTabCiCgmpi.trim())
				.append(" WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' AND CGMPI.DTIVPI BETWEEN ? AND ?")
				.append(" GROUP BY CGMPI.TPGIPI, CGMPI.CDIVPI")
				.toString();
		String boxReference = BoxReferenceGbType.BOX4.getValue();
		
		try (PreparedStatement psSelect = newDateRangeStatement(selectDataBox4, 2, fromDate, toDate); ResultSet rs = psSelect.executeQuery();) {
			while(rs.next()) {
				String vatRegister = rs.getString("TPGI").trim();
				String vatCode = rs.getString("CDIV").trim();
				// IMPDETR also names the CGMPI sum, through the first SELECT's alias.
				BigDecimal taxDeductible = rs.getBigDecimal("IMPDETR");
				String mapKey = new StringBuilder(boxReference)
						.append("-").append(vatRegister)
						.append("-").append(vatCode)
						.toString();
				
				mapTotalBreak.put(mapKey, mapTotalBreak.containsKey(mapKey) ? mapTotalBreak.get(mapKey).add(taxDeductible) : taxDeductible);
			}
		} catch(SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in reperimento dati per il BOX4 e di conseguenza l'inserimento nella mappa delle informazioni estratte ").append(sqlException).append(", causato da ").append(selectDataBox4).toString());
		}
	}
	
	//BOX6
	private static void extractDataToBox6(String fromDate, String toDate, String addToSelect) throws SQLException {
		// Box 6 sums the taxable IMPOCM for registers matched by addVenditeTabGiCgmov, dropping
		// any document with a row whose CONSCM account is in 01IO under a country other than
		// isoCode; unlike box 1, this exclusion does not depend on CGUKI. The CGMPI branch sums
		// IMPOPI with no country filter.
		String selectDataBox6 = new StringBuilder("SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUM(CGMOV.IMPOCM) AS IMPONIBILE")
				.append(" FROM ").append(CGMOV).append(" AS CGMOV")
				.append(" ").append(addVenditeTabGiCgmov.trim())
				.append(" ").append(addInclusoTabCiCgmov.trim())
				.append(" WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' AND CGMOV.DTIVCM BETWEEN ? AND ?")
				.append(" AND NOT EXISTS(SELECT * FROM ").append(CGMOV).append(" AS CGMOV1")
				.append(" ").append(addToSelect.trim())
				.append(" INNER JOIN ").append(CGANA).append(" AS CGANA ON CGMOV1.CONSCM = CGANA.CONTCA")
				.append(" ").append(addCeeTabIo.trim())
				.append(" WHERE CGMOV.AAPRCM = CGMOV1.AAPRCM AND CGMOV.TPGICM = CGMOV1.TPGICM AND CGMOV.NONPCM = CGMOV1.NONPCM AND CGANA.CISOCA <> '").append(isoCode).append("')")
				.append(" GROUP BY CGMOV.TPGICM, CGMOV.CDIVCM")
				.append(" UNION ALL")
				.append(" SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUM(CGMPI.IMPOPI) FROM ").append(CGMPI).append(" AS CGMPI")
				.append(" ").append(addVenditeTabGiCgmpi.trim())
				.append(" ").append(addInclusoTabCiCgmpi.trim())
				.append(" WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' AND CGMPI.DTIVPI BETWEEN ? AND ?")
				.append(" GROUP BY CGMPI.TPGIPI, CGMPI.CDIVPI")
				.toString();
		String boxReference = BoxReferenceGbType.BOX6.getValue();
		
		// Two date pairs, CGMOV branch first; the BETWEEN precedes the NOT EXISTS subquery, which
		// binds nothing.
		try (PreparedStatement psSelect = newDateRangeStatement(selectDataBox6, 2, fromDate, toDate); ResultSet rs = psSelect.executeQuery();) {
			while(rs.next()) {
				String vatRegister = rs.getString("TPGI").trim();
				String vatCode = rs.getString("CDIV").trim();
				BigDecimal taxable = rs.getBigDecimal("IMPONIBILE");
				String mapKey = new StringBuilder(boxReference)
						.append("-").append(vatRegister)
						.append("-").append(vatCode)
						.toString();
				
				mapTotalBreak.put(mapKey, mapTotalBreak.containsKey(mapKey) ? mapTotalBreak.get(mapKey).add(taxable) : taxable);
			}
		} catch(SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in reperimento dati per il BOX6 e di conseguenza l'inserimento nella mappa delle informazioni estratte ").append(sqlException).append(", causato da ").append(selectDataBox6).toString());
		}
	}
	
	//BOX7
	private static void extractDataToBox7(String fromDate, String toDate) throws SQLException {
		// Box 7 reads the same rows as box 4, same register and code joins and same conditions,
		// but sums the taxable IMPOCM and IMPOPI instead of tax.
		String selectDataBox7 = new StringBuilder("SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUM(CGMOV.IMPOCM) AS IMPONIBILE")
				.append(" FROM ").append(CGMOV).append(" AS CGMOV")
				.append(" ").append(addAcquistiTabGiCgmov.trim())
				.append(" ").append(addInclusoTabCiCgmov.trim())
				.append(" WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' AND CGMOV.DTIVCM BETWEEN ? AND ?")
				.append(" GROUP BY CGMOV.TPGICM, CGMOV.CDIVCM")
				.append(" UNION ALL")
				.append(" SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUM(CGMPI.IMPOPI) FROM ").append(CGMPI).append(" AS CGMPI")
				.append(" ").append(addAcquistiTabGiCgmpi.trim())
				.append(" ").append(addInclusoTabCiCgmpi.trim())
				.append(" WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' AND CGMPI.DTIVPI BETWEEN ? AND ?")
				.append(" GROUP BY CGMPI.TPGIPI, CGMPI.CDIVPI")
				.toString();
		String boxReference = BoxReferenceGbType.BOX7.getValue();
		
		try (PreparedStatement psSelect = newDateRangeStatement(selectDataBox7, 2, fromDate, toDate); ResultSet rs = psSelect.executeQuery();) {
			while(rs.next()) {
				String vatRegister = rs.getString("TPGI").trim();
				String vatCode = rs.getString("CDIV").trim();
				BigDecimal taxable = rs.getBigDecimal("IMPONIBILE");
				String mapKey = new StringBuilder(boxReference)
						.append("-").append(vatRegister)
						.append("-").append(vatCode)
						.toString();
				
				mapTotalBreak.put(mapKey, mapTotalBreak.containsKey(mapKey) ? mapTotalBreak.get(mapKey).add(taxable) : taxable);
			}
		} catch(SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in reperimento dati per il BOX7 e di conseguenza l'inserimento nella mappa delle informazioni estratte ").append(sqlException).append(", causato da ").append(selectDataBox7).toString());
		}
	}
	
	//BOX8
	@SuppressWarnings("static-access")
	private static void extractDataToBox8(String fromDate, String toDate, String addToSelect) throws SQLException {
		// Box 8 keeps CGMOV rows whose code is in CGUKI with TIPOCESS 'B' and whose document has
		// no row with a non-blank CONSCM on an account in 01IO; that subquery does not compare
		// CISOCA with isoCode. The row must also either have its own CONSCM non-blank or, with
		// CONSCM blank, belong to a document where some row's CONTCM account is in 01IO under a
		// country other than isoCode.
		String selectDataBox8 = new StringBuilder("SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUM(CGMOV.IMPOCM) AS IMPONIBILE")
				.append(" FROM ").append(CGMOV).append(" AS CGMOV")
				.append(" ").append(addVenditeTabGiCgmov.trim())
				.append(" ").append(addInclusoTabCiCgmov.trim())
				.append(" INNER JOIN ").append(CGUKI).append(" AS CGUKI ON CGMOV.CDIVCM = CGUKI.TABGACI AND CGUKI.TIPOCESS = 'B'")
				/* Sotto per la GB si cerca il corrispettivo destinatario in CGMOV in prima battuta e se CONSCM e' vuota si prende CONTCM 
				 * ... del record di CGMOV che è relativo e si cerca la NAZIONE della CEE di tale conto in CGANA per poi cercare la zona CEE in SMTAB
				 * in modo da fare una verifica come descritto sopra.*/
				.append(" WHERE NOT EXISTS(SELECT * FROM ").append(CGMOV).append(" AS CGMOV1")
				.append(" ").append(addToSelect.trim())
				.append(" INNER JOIN ").append(CGANA).append(" AS CGANA ON CGMOV1.CONSCM = CGANA.CONTCA")
				.append(" ").append(addCeeTabIo.trim())
				.append(" WHERE CGMOV1.CONSCM <> ''")
				.append(" AND CGMOV.AAPRCM = CGMOV1.AAPRCM AND CGMOV.TPGICM = CGMOV1.TPGICM AND CGMOV.NONPCM = CGMOV1.NONPCM)")
				.append(" AND (EXISTS (SELECT * FROM ").append(CGANA).append(" AS CGANA")
				.append(" INNER JOIN ").append(CGMOV).append(" AS CGMOV1 ON  CGMOV1.CONTCM = CGANA.CONTCA")
				.append(" INNER JOIN ").append(SMTAB).append(" AS TABIO ON TABIO.XTIPTB = '01IO' AND CGANA.CISOCA = TABIO.XCODTB AND SUBSTR(TABIO.XDATTB, 150, 1) = 'C'")
				.append(" WHERE CGMOV.CONSCM = '' AND CGMOV.AAPRCM = CGMOV1.AAPRCM AND CGMOV.TPGICM = CGMOV1.TPGICM AND CGMOV.NONPCM = CGMOV1.NONPCM AND CGANA.CISOCA <> '").append(isoCode).append("')")
				.append(" OR CGMOV.CONSCM <> '')")
				.append(" AND CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' AND CGMOV.DTIVCM BETWEEN ? AND ?")
				.append(" GROUP BY CGMOV.TPGICM, CGMOV.CDIVCM")
				.append(" UNION ALL")
				/* Sotto per la GB si cerca il corrispettivo destinatario in CGMPI se CONTPI non e' vuota, 
				 * .. si prende ctanto di ana per effettuare la verifica come descritto sotto. */
				.append(" SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUM(CGMPI.IMPOPI) FROM ").append(CGMPI).append(" AS CGMPI")
				.append(" ").append(addVenditeTabGiCgmpi.trim())
				.append(" ").append(addInclusoTabCiCgmpi.trim())
				.append(" INNER JOIN ").append(CGUKI).append(" AS CGUKI ON CGMPI.CDIVPI = CGUKI.TABGACI AND CGUKI.TIPOCESS = 'B'")
				.append(" WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' AND CGMPI.DTIVPI BETWEEN ? AND ?")
				.append(" AND EXISTS(SELECT *  FROM ").append(CGANA).append(" AS CGANA")
				.append(" INNER JOIN ").append(CGMPI).append(" AS CGMPI1 ON CGMPI1.CONTPI = CGANA.CONTCA")
				.append(" ").append(addCeeTabIo.trim())
				.append(" WHERE CGMPI.AAPRPI = CGMPI1.AAPRPI AND CGMPI.TPGIPI = CGMPI1.TPGIPI AND CGMPI.NONPPI = CGMPI1.NONPPI AND CGANA.CISOCA <> '").append(isoCode).append("')")
				.append(" GROUP BY CGMPI.TPGIPI, CGMPI.CDIVPI")
				.toString();
		
		// The parentheses around EXISTS ... OR CGMOV.CONSCM <> '' keep the OR from splitting the
		// other WHERE conditions. In the CGMPI branch, a document counts when one of its rows has
		// a CONTPI account in 01IO under a country other than isoCode.
		String boxReference = BoxReferenceGbType.BOX8.getValue();
		
		try (PreparedStatement psSelect = newDateRangeStatement(selectDataBox8, 2, fromDate, toDate); ResultSet rs = psSelect.executeQuery();) {
			while(rs.next()) {
				String vatRegister = rs.getString("TPGI").trim();
				String vatCode = rs.getString("CDIV").trim();
				BigDecimal taxable = rs.getBigDecimal("IMPONIBILE");
				String mapKey = new StringBuilder(boxReference)
						.append("-").append(vatRegister)
						.append("-").append(vatCode)
						.toString();
				
				mapTotalBreak.put(mapKey, mapTotalBreak.containsKey(mapKey) ? mapTotalBreak.get(mapKey).add(taxable) : taxable);
			}
		} catch(SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in reperimento dati per il BOX8 e di conseguenza l'inserimento nella mappa delle informazioni estratte ").append(sqlException).append(", causato da ").append(selectDataBox8).toString());
		}
	}
	
	//BOX9
	@SuppressWarnings("static-access")
	private static void extractDataToBox9(String fromDate, String toDate) throws SQLException {
		// Box 9 keeps CGMOV rows of registers matched by addAcquistiTabGiCgmov whose code is in
		// CGUKI with TIPOCESS 'B' and whose document has a row whose counterpart, CONSCM when
		// non-blank and CONTCM otherwise, is an account in 01IO under a country other than
		// isoCode. The CGMPI branch applies the same CONTPI test as box 8.
		String selectDataBox9 = new StringBuilder("SELECT CGMOV.TPGICM AS TPGI, CGMOV.CDIVCM AS CDIV, SUM(CGMOV.IMPOCM) AS IMPONIBILE")
				.append(" FROM ").append(CGMOV).append(" AS CGMOV")
				.append(" ").append(addAcquistiTabGiCgmov.trim())
				.append(" ").append(addInclusoTabCiCgmov.trim())
				.append(" INNER JOIN ").append(CGUKI).append(" AS CGUKI ON CGMOV.CDIVCM = CGUKI.TABGACI AND CGUKI.TIPOCESS = 'B'")
				/* Sotto per la GB si cerca il corrispettivo mittente in CGMOV in prima battuta e se CONSCM e' vuota si prende CONTCM 
				 * ... del record di CGMOV che è relativo e si cerca la NAZIONE della CEE di tale conto in CGANA per poi cercare la zona CEE in SMTAB
				 * in modo da fare una verifica come descritto sotto. */
				.append(" WHERE CGMOV.TPMVCM = 'I' AND CGMOV.CDIVCM <> '' AND CGMOV.DTIVCM BETWEEN ? AND ?")
				.append(" AND EXISTS (SELECT * FROM ").append(CGANA).append(" AS CGANA")
				.append(" INNER JOIN ").append(CGMOV).append(" AS CGMOV1 ON CASE WHEN CGMOV1.CONSCM <>'' THEN CGMOV1.CONSCM ELSE CGMOV1.CONTCM END  = CGANA.CONTCA")
				.append(" ").append(addCeeTabIo.trim())
				.append(" WHERE CGMOV.AAPRCM = CGMOV1.AAPRCM AND CGMOV.TPGICM = CGMOV1.TPGICM AND CGMOV.NONPCM = CGMOV1.NONPCM")
				.append(" AND CGANA.CISOCA <> '").append(isoCode).append("')")
				.append(" GROUP BY CGMOV.TPGICM, CGMOV.CDIVCM")
				.append(" UNION ALL")
				/* Sotto per la GB si cerca il corrispettivo mittente in CGMPI se CONTPI non e' vuota, si prende ctanto 
				 * ... di ana per effettuare la verifica come descritto sotto. */
				.append(" SELECT CGMPI.TPGIPI, CGMPI.CDIVPI, SUM(CGMPI.IMPOPI) FROM ").append(CGMPI).append(" AS CGMPI")
				.append(" ").append(addAcquistiTabGiCgmpi.trim())
				.append(" ").append(addInclusoTabCiCgmpi.trim())
				.append(" INNER JOIN ").append(CGUKI).append(" AS CGUKI ON CGMPI.CDIVPI = CGUKI.TABGACI AND CGUKI.TIPOCESS = 'B'")
				.append(" WHERE CGMPI.TPMVPI = 'I' AND CGMPI.CDIVPI <> '' AND CGMPI.DTIVPI BETWEEN ? AND ?")
				.append(" AND EXISTS(SELECT *  FROM ").append(CGANA).append(" AS CGANA")
				.append(" INNER JOIN ").append(CGMPI).append(" AS CGMPI1 ON CGMPI1.CONTPI = CGANA.CONTCA")
				.append(" ").append(addCeeTabIo.trim())
				.append(" WHERE CGMPI.AAPRPI = CGMPI1.AAPRPI AND CGMPI.TPGIPI = CGMPI1.TPGIPI AND CGMPI.NONPPI = CGMPI1.NONPPI AND CGANA.CISOCA <> '").append(isoCode).append("')")
				.append(" GROUP BY CGMPI.TPGIPI, CGMPI.CDIVPI")
				.toString();
		
		String boxReference = BoxReferenceGbType.BOX9.getValue();
		
		// Two date pairs, CGMOV branch first; the EXISTS subqueries take no parameters.
		try (PreparedStatement psSelect = newDateRangeStatement(selectDataBox9, 2, fromDate, toDate); ResultSet rs = psSelect.executeQuery();) {
			while(rs.next()) {
				String vatRegister = rs.getString("TPGI").trim();
				String vatCode = rs.getString("CDIV").trim();
				BigDecimal taxable = rs.getBigDecimal("IMPONIBILE");
				String mapKey = new StringBuilder(boxReference)
						.append("-").append(vatRegister)
						.append("-").append(vatCode)
						.toString();
				
				mapTotalBreak.put(mapKey, mapTotalBreak.containsKey(mapKey) ? mapTotalBreak.get(mapKey).add(taxable) : taxable);
			}
		} catch(SQLException sqlException) {
			throw new SQLException(new StringBuilder("problema in reperimento dati per il BOX9 e di conseguenza l'inserimento nella mappa delle informazioni estratte ").append(sqlException).append(", causato da ").append(selectDataBox9).toString());
		}
	}
	
	//REGIVA->CODIVA->IMPODETT->RIFIMPO
	private static void prepareAllInsertCGUKD(Statement stInsert) throws SQLException {
		// Walks the map in key order and gives each entry the next detail id: with a CGUKD maximum
		// of 41 and three entries, the rows get 42, 43 and 44, all with PROGTST set to the header
		// id.
		for(Map.Entry<String, BigDecimal> dataValue : mapTotalBreak.entrySet()) {
			maxProgIdCGUKD = maxProgIdCGUKD.add(BigDecimal.ONE);
			// Splits the key back into box, register and code; index 0 is the box value compared
			// below.
			String boxReference = dataValue.getKey().split("-")[0];
			BigDecimal amount = dataValue.getValue();
			
			// Amounts of boxes 1, 2, 6 and 8 are stored with the sign flipped, so a total of
			// 150.50 is written as -150.50; boxes 4, 7 and 9 keep their sign.
			if(boxReference.equals(BoxReferenceGbType.BOX1.getValue()) || boxReference.equals(BoxReferenceGbType.BOX2.getValue()) || boxReference.equals(BoxReferenceGbType.BOX6.getValue()) || boxReference.equals(BoxReferenceGbType.BOX8.getValue())) {
				amount = amount.negate();
			}
			
			// Values go in as literals because a plain Statement batch takes whole SQL strings:
			// the ids and amount through BigDecimal.toString, box, register and code inside single
			// quotes.
			String insertCGUKD = new StringBuilder("INSERT INTO ").append(CGUKD)
					.append("(PROGID, PROGTST, RIFIMPO, REGIVA, CODIVA, IMPODETT) VALUES")
					.append("(").append(maxProgIdCGUKD)
					.append(", ").append(maxProgIdCGUKT)
					.append(", '").append(boxReference)
					.append("', '").append(dataValue.getKey().split("-")[1])
					.append("', '").append(dataValue.getKey().split("-")[2])
					.append("', ").append(amount)
					.append(")")
					.toString();
			
			stInsert.addBatch(insertCGUKD);
		}
	}
	
	/**
	 * Clears STATO and ERRORI on the given header; a failure is only logged, so extract goes on to
	 * the error check even when the reset did not apply.
	 */
	private static void resetAnomalyStatusCGUKT(BigDecimal progressiveId) {
		String updateCGUKT = new StringBuilder("UPDATE ").append(CGUKT)
				.append(" SET STATO = '', ERRORI = ''")
				.append(" WHERE PROGID = ").append(progressiveId)
				.toString();
		try (PreparedStatement stUpdateCGUKT = StatementFactory.newPreparedStatement(updateCGUKT);){
			stUpdateCGUKT.executeUpdate();
		} catch(SQLException sqlException) {
			log.error(new StringBuilder("Errore in pulizia stato e campo errori nel file CGUKT00F ").append(sqlException).append(", causato da ").append(updateCGUKT).toString());
		}
	}
	
	/**
	 * Opens a read-only statement and binds fromDate and toDate as one pair per BETWEEN, in text
	 * order; dateRanges 2 fills parameters 1 to 4 as from, to, from, to. If binding fails it
	 * closes the statement before rethrowing, since the caller's try-with-resources never received
	 * it.
	 */
	private static PreparedStatement newDateRangeStatement(String sql, int dateRanges, String fromDate, String toDate) throws SQLException {
		PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql);
		try {
			int i = 0;
			for(int range = 0; range < dateRanges; range++) {
				ps.setString(++i, fromDate);
				ps.setString(++i, toDate);
			}
			return ps;
		} catch(SQLException sqlException) {
			ps.close();
			throw sqlException;
		}
	}
	
	/**
	 * Builds the join fragments on SMTAB; each one picks entries by XTIPTB and tests single
	 * characters of XDATTB at fixed positions, so ledger rows without a matching entry drop out of
	 * the inner join.
	 */
	private static void prepareSql() {
		// Keeps only VAT codes that have a 01CI entry with '*' at position 109; built once for
		// CGMOV's code column and once for CGMPI's.
		addInclusoTabCiCgmov = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABCI ON TABCI.XTIPTB = '01CI' AND CGMOV.CDIVCM = TABCI.XCODTB AND SUBSTR(TABCI.XDATTB, 109, 1) = '*'")
				.toString();
		
		addInclusoTabCiCgmpi = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABCI ON TABCI.XTIPTB = '01CI' AND CGMPI.CDIVPI = TABCI.XCODTB AND SUBSTR(TABCI.XDATTB, 109, 1) = '*'")
				.toString();
		
		// Register fragments: position 51 must be non-blank in all four, while position 57 must be
		// blank here and in the CGMPI copy, and 'A' in the other two.
		addVenditeTabGiCgmov = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABGI ON TABGI.XTIPTB = '01GI' AND CGMOV.TPGICM = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) = ''")
				.append(" AND SUBSTR(TABGI.XDATTB, 51, 1) <> ''")
				.toString();
		
		addAcquistiTabGiCgmov = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABGI ON TABGI.XTIPTB = '01GI' AND CGMOV.TPGICM = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) = 'A'")
				.append(" AND SUBSTR(TABGI.XDATTB, 51, 1) <> ''")
				.toString();
		
		addVenditeTabGiCgmpi = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABGI ON TABGI.XTIPTB = '01GI' AND CGMPI.TPGIPI = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) = ''")
				.append(" AND SUBSTR(TABGI.XDATTB, 51, 1) <> ''")
				.toString();
		
		addAcquistiTabGiCgmpi = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABGI ON TABGI.XTIPTB = '01GI' AND CGMPI.TPGIPI = TABGI.XCODTB AND SUBSTR(TABGI.XDATTB, 57, 1) = 'A'")
				.append(" AND SUBSTR(TABGI.XDATTB, 51, 1) <> ''")
				.toString();
		
		// Refers to the alias CGANA, so it only works inside a query that joins CGANA under that
		// name.
		addCeeTabIo = new StringBuilder("INNER JOIN ").append(SMTAB)
				.append(" AS TABIO ON TABIO.XTIPTB = '01IO' AND CGANA.CISOCA = TABIO.XCODTB AND SUBSTR(TABIO.XDATTB, 150, 1) = 'C'")
				.toString();
	}

}
