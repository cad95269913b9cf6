// Stand-in for IBM Toolbox for Java (jt400): JDBC connections to the host stand-in's database for a signed-on AS400.
package com.ibm.as400.access;

import ibmi.Host;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class AS400JDBCDriver {
	public Connection connect(AS400 system, Properties info, String schema) throws SQLException {
		try {
			system.connectService(AS400.DATABASE);
		} catch (AS400SecurityException e) {
			throw new SQLException(e.getMessage(), "08004", e);
		}
		Connection c = Host.newConnection();
		if (schema != null && !schema.trim().isEmpty())
			try (Statement st = c.createStatement()) {
				st.execute("SET SCHEMA " + Host.clean(schema));
			}
		return c;
	}
}
