// Stand-in for the maker's IBM i connection library: a signed-on connection to the IBM i host stand-in.
package it.smi.connection.iseries.connection;

import com.ibm.as400.access.AS400;

import ibmi.Host;
import it.smi.palmax.connection.profile.Profile;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SystemIConnection implements IConnectionISeries {
	private final AS400 as400;
	private final Profile profile;

	/** Signs on to the host; a wrong user or password throws. */
	public SystemIConnection(String system, String user, String password) throws Exception {
		as400 = new AS400(system, user, password);
		as400.connectService(AS400.COMMAND);
		profile = new Profile(as400.getUserId());
		profile.setAsSerial(System.getProperty("adex.host.serial", "ADEX000"));
		profile.setDataLibraryName(Host.dataLibrary());
		// the ERP release and patch installed on the host
		profile.setGalileoVersion(Integer.getInteger("adex.host.erp.release", 900));
		profile.setGalileoPatch(System.getProperty("adex.host.erp.patch", "1519"));
		for (String lib : Host.libraryList())
			profile.getDataLibrariesVatNumbers().put(lib, getVatNumbers(lib));
	}

	public AS400 getConnection() {
		return as400;
	}

	public Connection getJDBCConnection() throws SQLException {
		return Host.connection();
	}

	public Profile getProfile() {
		return profile;
	}

	public String getCurrentUser() {
		return as400.getUserId();
	}

	public String getUserLogin() {
		return as400.getUserId();
	}

	public String getSystem() {
		return as400.getSystemName();
	}

	public boolean isAuthenticate() {
		return as400.isConnected();
	}

	/** VAT number of the firm kept in a data library (ABFIS00F.PIVAFI), "" when there is none. */
	public String getVatNumbers(String lib) throws SQLException {
		if (!Host.existsFile(lib, "ABFIS00F"))
			return "";
		try (PreparedStatement ps = Host.connection().prepareStatement("SELECT PIVAFI FROM " + Host.clean(lib) + ".ABFIS00F FETCH FIRST 1 ROWS ONLY");
				ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getString(1).trim() : "";
		}
	}
}
