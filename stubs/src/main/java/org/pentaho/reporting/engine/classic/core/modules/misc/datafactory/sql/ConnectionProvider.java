// Stand-in for Pentaho classic reporting: supplies the JDBC connection an SQL data factory queries.
package org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionProvider {
	Connection createConnection() throws SQLException;
}
