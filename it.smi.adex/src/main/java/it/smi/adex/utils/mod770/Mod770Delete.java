/*
 * Deletes one row, found by five key values, from one of two tables, then refreshes the status of
 * the related record through Mod770Utils.AggiornaStatoRecordA. The table name is qualified through
 * SqlLibrary. The D and Y paths differ only in table and column names. A method returns true only
 * when both the delete and the status update succeed. An SQLException is swallowed and reported as
 * false.
 */
package it.smi.adex.utils.mod770;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class Mod770Delete {

	public static boolean deleteData(BigDecimal year, String model,
			String type, BigDecimal prog, BigDecimal prog2) {
		return deleteRecordD(year, model, type, prog, prog2);
	}

	/**
	 * The five parameters bind, in order, to the five placeholders of the WHERE clause.
	 */
	private static boolean deleteRecordD(BigDecimal year, String model,
			String type, BigDecimal prog, BigDecimal prog2) {
		PreparedStatement ps = null;
		boolean restStatus = false;

		String sql = "delete from "
			+ SqlLibrary.getInstance().getFileLibraryName("C770D16F")
			+ " where anfodd = ? AND ORSEDD = ?"
			+ " and tpindd = ?"
			+ " and NUFOdd = ?"
			+ " and PRRIDD = ?";

		try {
			ps = StatementFactory.newPreparedStatement(sql);
			ps.setBigDecimal(1, year);
			ps.setString(2, model);
			ps.setString(3, type);
			ps.setBigDecimal(4, prog);
			ps.setBigDecimal(5, prog2);
			ps.execute();
			// Set to true even when no row matched, because neither the result of execute nor the
			// update count is checked.
			restStatus = true;
		} catch (SQLException e) {
			restStatus = false;
		} finally {
			// Runs on both success and failure, so the statement is handed back even when execute
			// throws.
			StatementFactory.close(new Statement[] { ps });
		}

		if (restStatus){
			// Runs only after a successful delete. prog2 is not passed here, so the status update
			// is keyed on the first four values only.
			restStatus = Mod770Utils.AggiornaStatoRecordA(year,model,type,prog);
		}

		return restStatus;
	}

	public static boolean deleteDataY(BigDecimal year, String model,
			String type, BigDecimal prog, BigDecimal prog2) {
		return deleteRecordY(year, model, type, prog, prog2);
	}

	/**
	 * Same flow as deleteRecordD, but against the Y table and its own column names.
	 */
	private static boolean deleteRecordY(BigDecimal year, String model,
			String type, BigDecimal prog, BigDecimal prog2) {
		PreparedStatement ps = null;
		boolean restStatus = false;

		String sql = "delete from "
		+ SqlLibrary.getInstance().getFileLibraryName("C770Y16F")
		+ " where ANFOYY = ? AND ORSEYY = ?"
		+ " and TPINYY = ?"
		+ " and NUFOYY = ?"
		+ " and PRRIYY = ?";

		try {
			ps = StatementFactory.newPreparedStatement(sql);
			ps.setBigDecimal(1, year);
			ps.setString(2, model);
			ps.setString(3, type);
			ps.setBigDecimal(4, prog);
			ps.setBigDecimal(5, prog2);
			ps.execute();
			restStatus = true;
		} catch (SQLException e) {
			restStatus = false;
		} finally {
			StatementFactory.close(new Statement[] { ps });
		}

		if (restStatus){
			restStatus = Mod770Utils.AggiornaStatoRecordA(year,model,type,prog);
		}

		return restStatus;
	}

}
