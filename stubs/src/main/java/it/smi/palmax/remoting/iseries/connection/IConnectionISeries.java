// Stand-in for the maker's IBM i connection library: a connection to an IBM i host (host object and JDBC).
package it.smi.palmax.remoting.iseries.connection;

import com.ibm.as400.access.AS400;

import it.smi.palmax.connection.interfaces.IConnection;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnectionISeries extends IConnection {
	AS400 getConnection();

	Connection getJDBCConnection() throws SQLException;
}
