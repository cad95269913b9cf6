package it.smi.adex.export;

import java.sql.Connection;

import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.ConnectionProvider;

/**
 * Hands the program's shared connection to a report's SQL data factory. The connection stays
 * owned by the program: the report never closes it.
 */
public class ConnectionWrapper implements ConnectionProvider {
	private final Connection connection;

	public ConnectionWrapper(Connection connection) {
		this.connection = connection;
	}

	@Override
	public Connection createConnection() {
		return connection;
	}
}
