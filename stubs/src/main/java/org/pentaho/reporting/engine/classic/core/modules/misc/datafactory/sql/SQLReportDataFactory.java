// Stand-in for Pentaho classic reporting: named SQL queries run over JDBC; ${NAME} takes report parameter NAME as a ? value.
package org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.DataRow;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;

/**
 * Keeps named SQL texts in insertion order; queryData rewrites each ${NAME} as ?, binds the
 * parameter row's NAME value (null without a row), runs it on the fixed connection or on one from
 * the provider, and copies every row into a table headed by the column labels.
 */
public class SQLReportDataFactory implements DataFactory {
	private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]+)\\}");
	private final Connection connection;
	private final ConnectionProvider connectionProvider;
	private final Map<String, String> queries = new LinkedHashMap<>();

	public SQLReportDataFactory(Connection connection) {
		this.connection = connection;
		this.connectionProvider = null;
	}

	public SQLReportDataFactory(ConnectionProvider connectionProvider) {
		this.connection = null;
		this.connectionProvider = connectionProvider;
	}

	public void setQuery(String name, String sql) {
		if (sql == null)
			queries.remove(name);
		else
			queries.put(name, sql);
	}

	public String getQuery(String name) {
		return queries.get(name);
	}

	public String[] getQueryNames() {
		return queries.keySet().toArray(new String[0]);
	}

	public TableModel queryData(String query, DataRow parameters) throws ReportProcessingException {
		String sql = queries.get(query);
		if (sql == null)
			throw new ReportProcessingException("No query named " + query);
		List<String> names = new ArrayList<>();
		Matcher m = PARAMETER.matcher(sql);
		StringBuffer jdbcSql = new StringBuffer();
		while (m.find()) {
			names.add(m.group(1).trim());
			m.appendReplacement(jdbcSql, "?");
		}
		m.appendTail(jdbcSql);
		try {
			Connection c = connection != null ? connection : connectionProvider != null ? connectionProvider.createConnection() : null;
			if (c == null)
				throw new ReportProcessingException("No connection for the query " + query);
			// the connection belongs to the caller: it is left open
			try (PreparedStatement ps = c.prepareStatement(jdbcSql.toString())) {
				for (int i = 0; i < names.size(); i++)
					ps.setObject(i + 1, parameters == null ? null : parameters.get(names.get(i)));
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					String[] columns = new String[md.getColumnCount()];
					for (int i = 0; i < columns.length; i++)
						columns[i] = md.getColumnLabel(i + 1);
					DefaultTableModel table = new DefaultTableModel(columns, 0);
					while (rs.next()) {
						Object[] row = new Object[columns.length];
						for (int i = 0; i < columns.length; i++)
							row[i] = rs.getObject(i + 1);
						table.addRow(row);
					}
					return table;
				}
			}
		} catch (SQLException e) {
			throw new ReportProcessingException("Query " + query + " failed: " + e.getMessage(), e);
		}
	}
}
