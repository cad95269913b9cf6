/*
 * Keeps table FTPAFE55F, or FTPAFM55F when the moda setting is on, in step with a current source
 * file and a history source file, limited to rows dated on or after a start date. Static
 * initialization picks the moda source files and columns, builds every SQL string once, sets the
 * company code and computes the start date. go() then runs the delete, update and insert
 * statements, binding only the company code and the start date. Each statement has its own try
 * block, so a failing step is logged and the later steps still run. refreshStartDate can move the
 * window, because the SQL text never contains the date itself.
 */
package it.smi.adex.utils;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.connection.iseries.utils.CheckObjectUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.jfree.util.Log;

public class FTESynchronization {

	private static final String keyFieldFTMOV = "CDDTFM,TDOCFM,NRDFFM";
	/**
	 * The left join can leave the FA columns null, so FTDIFMA becomes '' and CIFAFMA falls back to
	 * CDCFFM. For example, a row with no FA match gets CIFAFMA equal to its own CDCFFM.
	 */
	private static final String dataFieldFTMOV = "CDCFFM,CSPEFM,FLINFM,DTFTFM,NRFTFM,GIVAFM,FLCGFM,FLSFFM,"
			+ "COALESCE(FTDIFMA, '') FTDIFMA ,CASE WHEN COALESCE(CIFAFMA, '') = '' THEN CDCFFM ELSE CIFAFMA END CIFAFMA";
	/**
	 * Keys come first, then data. The INSERTs give no column list, so this order must match the
	 * column order of FTPAFE55F.
	 */
	private static final String fieldFTMOV = keyFieldFTMOV + ","
			+ dataFieldFTMOV;
	/**
	 * Holds the same data columns by their output names. It is used both as the UPDATE target list
	 * and to select from the aliased subselect, so it must keep the order of dataFieldFTMOV.
	 */
	private static final String dataFieldFTFTE="CDCFFM,CSPEFM,FLINFM,DTFTFM,NRFTFM,GIVAFM,FLCGFM,FLSFFM,FTDIFMA,CIFAFMA";
	private static final String ftmovJoinCond = " ON F0.CDDTFM = FA.CDDTFMA AND F0.TDOCFM = FA.TDOCFMA AND F0.NRDFFM = FA.NRDFFMA";
	/**
	 * Has no WHERE clause. Callers either append baseFilter or wrap it as a subselect correlated
	 * on the three keys.
	 */
	private static final String queryFTMOV = " SELECT "
			+ fieldFTMOV
			+ " FROM "
			+ SqlLibrary.getInstance().getFileLibraryName("FTMOV00F") + " AS F0"
			+ " LEFT JOIN "
			+ SqlLibrary.getInstance().getFileLibraryName("FTMOVA0F") + " AS FA"
			+ ftmovJoinCond;

	/**
	 * Takes two placeholders, company code then start date. Rows are left out when NRFTFM is zero
	 * or less, NRFTFM is 9999999, or FLSFFM is anything other than '*'.
	 */
	private static final String baseFilter = "F0.CDDTFM = ? AND F0.DTFTFM >= ? AND F0.NRFTFM >0 AND F0.NRFTFM <> 9999999 AND F0.FLSFFM = '*'";

	private static final String queryFTBKM = " SELECT "
			+ fieldFTMOV
			+ " FROM "
			+ SqlLibrary.getInstance().getFileLibraryName("FTBKM00F") + " AS F0"
			+ " LEFT JOIN "
			+ SqlLibrary.getInstance().getFileLibraryName("FTBKMA0F") + " AS FA"
			+ ftmovJoinCond; 
	
	/**
	 * Correlated on all three key columns, so an INSERT adds only keys not already in FTPAFE55F,
	 * and running go() again adds no duplicates.
	 */
	private static final String notExists = "NOT EXISTS (SELECT 1 FROM "
			+ SqlLibrary.getInstance().getFileLibraryName("FTPAFE55F") + " AS FY"
			+ " WHERE F0.CDDTFM = FY.CDDTFM"
			+ " AND F0.TDOCFM = FY.TDOCFM" + " AND F0.NRDFFM = FY.NRDFFM)";

	private static final String InsertAttuali = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("FTPAFE55F")
			+ queryFTMOV + " WHERE " + baseFilter + " AND " + notExists;

	private static final String InsertStorici = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("FTPAFE55F")
			+ queryFTBKM + " WHERE " + baseFilter + " AND " + notExists;
	private static final String condF0_FY = " WHERE F0.CDDTFM = FY.CDDTFM AND F0.TDOCFM = FY.TDOCFM AND F0.NRDFFM = FY.NRDFFM";
	/**
	 * Binds no parameters. Every target row whose key exists in FTMOV00F gets its data columns
	 * rewritten from the joined source, whatever its date or company code.
	 */
	private static final String updateAttuali = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTPAFE55F") + " AS FY"
			+ " SET (" + dataFieldFTFTE + ") = ( SELECT " + dataFieldFTFTE + " FROM (" + queryFTMOV + ") AS F0"
			+ condF0_FY + ")" + " WHERE EXISTS( SELECT 1 FROM " + SqlLibrary.getInstance().getFileLibraryName("FTMOV00F")
			+ " AS F0 " + condF0_FY + ")";

	/**
	 * Runs after updateAttuali in go(), so a key present in both sources ends up with the history
	 * values.
	 */
	private static final String updateStorici = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTPAFE55F") + " AS FY"
			+ " SET (" + dataFieldFTFTE + ") = ( SELECT " + dataFieldFTFTE + " FROM (" + queryFTBKM + ") AS F0"
			+ condF0_FY + ")" + " WHERE EXISTS( SELECT 1 FROM " + SqlLibrary.getInstance().getFileLibraryName("FTBKM00F")
			+ " AS F0 " + condF0_FY + ")";

	/**
	 * Removes target rows whose key no longer passes baseFilter in either source. It takes four
	 * placeholders: the company code and the start date for each of the two subqueries.
	 */
	private static final String delete = "DELETE FROM "
			+ SqlLibrary.getInstance().getFileLibraryName("FTPAFE55F")
			+ " AS FY"
			+ " WHERE NOT EXISTS( SELECT 1 FROM "
			+ SqlLibrary.getInstance().getFileLibraryName("FTMOV00F")
			+ " AS F0 "
			+ " WHERE F0.CDDTFM = FY.CDDTFM AND F0.TDOCFM = FY.TDOCFM AND F0.NRDFFM = FY.NRDFFM"
			+ " AND "
			+ baseFilter
			+ ")"
			+ " AND NOT EXISTS( SELECT 1 FROM "
			+ SqlLibrary.getInstance().getFileLibraryName("FTBKM00F")
			+ " AS F0 "
			+ " WHERE F0.CDDTFM = FY.CDDTFM AND F0.TDOCFM = FY.TDOCFM AND F0.NRDFFM = FY.NRDFFM"
			+ " AND "
			+ baseFilter
			+ ")";

	private static BigDecimal bdStartDate;
	private static Date startDate;

	private static String ditta;

	/**
	 * Read once in the first static block. It decides which set of statements go() runs.
	 */
	private static boolean isModaActive=false;
	//DATI MODA
	private static String dataFieldModa = "CDCFFM,CSPEFM,DTFTFM,NRFTFM,GIVAFM,FLCGFM,FLSFFM";	
	private static String actualFileForModa = "";
	private static String histFileForModa = "";
	/**
	 * Always names GIVAFM in the UPDATE list. The moda selects supply it either from the file or
	 * as the blank literal aliased GIVAFM.
	 */
	private static final String dataFieldFTFTM="CDCFFM,CSPEFM,DTFTFM,NRFTFM,GIVAFM,FLCGFM,FLSFFM";
	
	private static final String keyFieldActualForModa="ANNOFM, TPDOFM ,NRDFFM";
	/**
	 * These blank finals are assigned after the try/catch in the static block, so they get a value
	 * even when resolving the moda files throws.
	 */
	private static final String fieldActualForModa;
	
	private static final String queryActualForModa;

	/**
	 * Takes one placeholder, the start date, because moda mode applies no company filter.
	 */
	private static final String baseFilterModa = "F0.DTFTFM >= ? AND F0.NRFTFM >0 AND F0.NRFTFM <> 9999999 AND F0.FLSFFM = '*'";


	private static final String queryHistForModa;

	private static final String notExistsModa;
	
	private static final String InsertAttualiModa;

	private static final String InsertStoriciModa;
	private static final String condF0_FYModa = " WHERE F0.ANNOFM = FY.ANNOFM AND F0.TPDOFM = FY.TPDOFM AND F0.NRDFFM = FY.NRDFFM";
	private static final String updateAttualiModa;

	private static final String updateStoriciModa;

	private static final String deleteModa;
	
	
	private static final String SQL_FIELD_CONTENT_ASSIST = 
			"select COLUMN_NAME, COLUMN_TEXT from QSYS2.SYSCOLUMNS where TABLE_SCHEMA = ? and TABLE_NAME = ? and COLUMN_NAME = ?";
	

	
	
	static {
	//effettuato una volta 
		try {
			isModaActive=SettingsUtils.isModaActive();
	//BEGIN DATI MODA		
			if(CheckObjectUtils.checkObjExistence("FTLMOV00F", SqlLibrary.getInstance().getLibrary("FTLMOV00F"),  "FILE")) {
	// Ditta nella 55, nessun filtro su ditta
				actualFileForModa =SqlLibrary.getInstance().getFileLibraryName("FTLMOV00F");
				histFileForModa =SqlLibrary.getInstance().getFileLibraryName("FTLBKM00F");
			} else {
				actualFileForModa =SqlLibrary.getInstance().getFileLibraryName("FTMOV00F");
				histFileForModa =SqlLibrary.getInstance().getFileLibraryName("FTBKM00F");
				// If the column is missing, or the catalog query fails, a blank literal aliased
				// GIVAFM is used instead. This keeps the INSERT and UPDATE column lists the same
				// shape.
				if (!existsField ( "FTMOV00F","GIVAFM") ) {
					//cioè la versione del File non è aggiornata 
					dataFieldModa = "CDCFFM,CSPEFM,DTFTFM,NRFTFM,' ' GIVAFM,FLCGFM,FLSFFM";
				}
			}
	//END DATI MODA
		} catch (Exception e) {
			// keep the defaults gathered so far
		} 

		// built after the source files and fields have been resolved
		fieldActualForModa=keyFieldActualForModa+","+dataFieldModa;

		queryActualForModa = " SELECT "
				+ fieldActualForModa
				+ " FROM "+actualFileForModa+" AS F0";

		queryHistForModa = " SELECT "
				+ fieldActualForModa
				+ " FROM "
				+ histFileForModa + " AS F0";

		notExistsModa =  "NOT EXISTS (SELECT 1 FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("FTPAFM55F") + " AS FY"
				+ " WHERE F0.ANNOFM = FY.ANNOFM"
				+ " AND F0.TPDOFM = FY.TPDOFM" + " AND F0.NRDFFM = FY.NRDFFM)";

		// The moda inserts bind only the start date. Their key correlation against FTPAFM55F stops
		// repeated runs from adding a key twice.
		InsertAttualiModa = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("FTPAFM55F")
				+ queryActualForModa + " WHERE " + baseFilterModa + " AND " + notExistsModa;

		InsertStoriciModa = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName("FTPAFM55F")
				+ queryHistForModa + " WHERE " + baseFilterModa + " AND " + notExistsModa;

		updateAttualiModa = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTPAFM55F") + " AS FY"
				+ " SET (" + dataFieldFTFTM + ") = ( SELECT " + dataFieldFTFTM + " FROM (" + queryActualForModa + ") AS F0"
				+ condF0_FYModa + ")" + " WHERE EXISTS( SELECT 1 FROM " + actualFileForModa
				+ " AS F0 " + condF0_FYModa + ")";

		updateStoriciModa = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTPAFM55F") + " AS FY"
				+ " SET (" + dataFieldFTFTM + ") = ( SELECT " + dataFieldFTFTM + " FROM (" + queryHistForModa + ") AS F0"
				+ condF0_FYModa + ")" + " WHERE EXISTS( SELECT 1 FROM " + histFileForModa
				+ " AS F0 " + condF0_FYModa + ")";

		// Takes two placeholders, the start date for each source subquery.
		deleteModa = "DELETE FROM "
				+ SqlLibrary.getInstance().getFileLibraryName("FTPAFM55F")
				+ " AS FY"
				+ " WHERE NOT EXISTS( SELECT 1 FROM "
				+ actualFileForModa
				+ " AS F0 "
				+ " WHERE F0.ANNOFM = FY.ANNOFM AND F0.TPDOFM = FY.TPDOFM AND F0.NRDFFM = FY.NRDFFM"
				+ " AND "
				+ baseFilterModa
				+ ")"
				+ " AND NOT EXISTS( SELECT 1 FROM "
				+ histFileForModa
				+ " AS F0 "
				+ " WHERE F0.ANNOFM = FY.ANNOFM AND F0.TPDOFM = FY.TPDOFM AND F0.NRDFFM = FY.NRDFFM"
				+ " AND "
				+ baseFilterModa
				+ ")";
	}
	
	//effettuato una volta 
	static {
		// Fixed company code, bound only into the non-moda statements.
		ditta = "01";
		// Runs after the first static block, because Java executes static initializers in textual
		// order.
		refreshStartDate(SettingsUtils.getInstance().getMesiDiSincronizzazioneFattureAttive());
	}

	/**
	 * Runs in this order: delete stale keys, refresh current rows, refresh history rows, insert
	 * from current, insert from history. Because the inserts check NOT EXISTS against the target,
	 * a key found in both sources is inserted from the current file, and the history insert then
	 * skips it.
	 */
	public static void go() throws Exception {
		if(isModaActive) {
			try (PreparedStatement stm = StatementFactory
					.newReadOnlyStreamStatement(deleteModa)) {
				// Binds one start date for each NOT EXISTS subquery.
				stm.setBigDecimal(1, bdStartDate);
				stm.setBigDecimal(2, bdStartDate);
				stm.execute();
			} catch (Exception e) {
				Log.error(e);
				e.printStackTrace();
			}
			try (PreparedStatement stm = StatementFactory
					.newReadOnlyStreamStatement(updateAttualiModa)) {
				stm.execute();
			} catch (Exception e) {
				Log.error(e);
				e.printStackTrace();
			}
			try (PreparedStatement stm = StatementFactory
					.newReadOnlyStreamStatement(updateStoriciModa)) {
				stm.execute();
			} catch (Exception e) {
				Log.error(e);
				e.printStackTrace();
			}
			try (PreparedStatement stm = StatementFactory
					.newReadOnlyStreamStatement(InsertAttualiModa)) {
				stm.setBigDecimal(1, bdStartDate);
				stm.execute();
			} catch (Exception e) {
				Log.error(e);
				e.printStackTrace();
			}

			try (PreparedStatement stm = StatementFactory
					.newReadOnlyStreamStatement(InsertStoriciModa)) {
				stm.setBigDecimal(1, bdStartDate);
				stm.execute();
			} catch (Exception e) {
				Log.error(e);
				e.printStackTrace();
			}
		} else {
			
			try (PreparedStatement stm = StatementFactory
					.newReadOnlyStreamStatement(delete)) {
				// Follows the two copies of baseFilter: company, date, company, date.
				stm.setString(1, ditta);
				stm.setBigDecimal(2, bdStartDate);
				stm.setString(3, ditta);
				stm.setBigDecimal(4, bdStartDate);
				stm.execute();
			} catch (Exception e) {
				Log.error(e);
				e.printStackTrace();
			}

			try (PreparedStatement stm = StatementFactory
					.newReadOnlyStreamStatement(updateAttuali)) {
				stm.execute();
			} catch (Exception e) {
				Log.error(e);
				e.printStackTrace();
			}

			try (PreparedStatement stm = StatementFactory
					.newReadOnlyStreamStatement(updateStorici)) {
				stm.execute();
			} catch (Exception e) {
				Log.error(e);
				e.printStackTrace();
			}

			try (PreparedStatement stm = StatementFactory
					.newReadOnlyStreamStatement(InsertAttuali)) {
				// Binds company then date for baseFilter. notExists adds no placeholders.
				stm.setString(1, ditta);
				stm.setBigDecimal(2, bdStartDate);
				stm.execute();
			} catch (Exception e) {
				Log.error(e);
				e.printStackTrace();
			}

			try (PreparedStatement stm = StatementFactory
					.newReadOnlyStreamStatement(InsertStorici)) {
				stm.setString(1, ditta);
				stm.setBigDecimal(2, bdStartDate);
				stm.execute();
			} catch (Exception e) {
				Log.error(e);
				e.printStackTrace();
			}
		}
	}

	public static Date getStartDate() {
		return startDate;
	}
	
	/**
	 * Looks the column up in the QSYS2.SYSCOLUMNS catalog, using the library that SqlLibrary maps
	 * for the file, and returns true if a row matches. Any exception returns false, which callers
	 * cannot tell apart from an absent column.
	 */
	public static boolean existsField(String file, String fieldName) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = StatementFactory.newPreparedStatement(SQL_FIELD_CONTENT_ASSIST);
			ps.setString(1, SqlLibrary.getInstance().getLibrary(file));
			ps.setString(2, file);
			ps.setString(3, fieldName);
			rs = ps.executeQuery();
			return rs.next();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes both objects on every path, including the early returns.
			StatementFactory.close(rs, ps);			
		}

	}


	/**
	 * Example: mesi = 6 on 20 May gives 1 November of the previous year, with the current time of
	 * day kept. A later B2B start date from the settings replaces that date.
	 */
	public static void refreshStartDate(int mesi) {

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -mesi);
		cal.set(Calendar.DATE, 1);
		startDate = cal.getTime();
		// On ParseException the month-based date is kept.
		try {
			Date b2bDate = UIUtils.fromBigDecimalToDate(SettingsUtils
					.getInstance().getDataAvvioB2B());
			if (b2bDate.after(startDate)) {
				startDate = b2bDate;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Computed last, because every statement binds this value rather than startDate, and go()
		// uses it on its next run.
		bdStartDate = UIUtils.fromNotNullDateToBigDecimal(startDate);
	}

	public static boolean isModaActive() {
		return isModaActive;
	}

}
