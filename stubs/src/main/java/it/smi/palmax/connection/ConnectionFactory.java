// Stand-in for the maker's connection library: keeps the signed-on connection to the IBM i host stand-in.
package it.smi.palmax.connection;

import it.smi.connection.iseries.connection.SystemIConnection;
import it.smi.palmax.connection.interfaces.IConnection;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

public class ConnectionFactory {
	private static final ConnectionFactory INSTANCE = new ConnectionFactory();
	private SystemIConnection current;

	public static ConnectionFactory getInstance() {
		return INSTANCE;
	}

	/** Signs on (system, user, password) and makes it the current and default connection; a refused sign-on throws. */
	public synchronized IConnectionISeries login(String system, String user, String password) throws Exception {
		current = new SystemIConnection(system, user, password);
		return current;
	}

	public synchronized void logout() {
		if (current != null)
			current.getConnection().disconnectAllServices();
		current = null;
	}

	public IConnectionISeries getCurrentISeriesConnection() {
		return current;
	}

	public IConnection getDefaultConnection() {
		return current;
	}
}
