// Stand-in for the maker's SQL library: statements on the one shared autocommit connection to the host stand-in.
package it.smi.palmax.sqlutility.jdbc;

import com.ibm.as400.access.AS400;

import ibmi.Host;
import it.smi.palmax.connection.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class StatementFactory {
	private StatementFactory() {
	}

	public static Connection getConnection() throws SQLException {
		return Host.connection();
	}

	public static AS400 getAS400() {
		return ConnectionFactory.getInstance().getCurrentISeriesConnection() != null
				? ConnectionFactory.getInstance().getCurrentISeriesConnection().getConnection() : new AS400();
	}

	public static PreparedStatement newPreparedStatement(String sql) throws SQLException {
		return getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	/** Scrollable (last, getRow, beforeFirst). */
	public static PreparedStatement newReadOnlyPreparedStatement(String sql) throws SQLException {
		return getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	/** Forward-only; updates run through it too. */
	public static PreparedStatement newReadOnlyStreamStatement(String sql) throws SQLException {
		return getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public static Statement newStatement() throws SQLException {
		return getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	public static Statement newReadOnlyStatement() throws SQLException {
		return getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	public static void close(Statement... statements) {
		close(null, statements);
	}

	public static void close(ResultSet rs, Statement... statements) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			// already closed
		}
		if (statements != null)
			for (Statement s : statements)
				try {
					if (s != null)
						s.close();
				} catch (SQLException e) {
					// already closed
				}
	}
}
