package it.smi.adex.installation.galileoversions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.osgi.framework.Version;

/**
 * What the program asks of the installer of its host objects.
 */
public interface InstallerInterface {

	/**
	 * The version of the program's objects installed in the current data library ("0.0.0" when
	 * none is).
	 */
	String getSystemInstalledVersion() throws Exception;

	/**
	 * What the installation of the current data library needs: NONE when it is up to date.
	 */
	AbstractInstaller.OperationType checkInstallation(boolean verbose) throws Exception;

	/**
	 * The service user set up for the installations; null when none is.
	 */
	ServiceUserChoice getServiceUserChoice();

	/**
	 * The objects an update changes: from the update site's change log (site) or from the
	 * installer's own.
	 */
	ChangedObjectList getChangedObjectList(boolean site) throws Exception;

	public static class SystemCredential {
		private final String system;
		private final String user;
		private final String password;

		public SystemCredential(String system, String user, String password) {
			this.system = system;
			this.user = user;
			this.password = password;
		}

		public String getSystem() {
			return system;
		}

		public String getUser() {
			return user;
		}

		public String getPassword() {
			return password;
		}
	}

	public static class ServiceUserChoice {
		private final Boolean enabled;
		private final boolean checkAllObj;

		public ServiceUserChoice(Boolean enabled, boolean checkAllObj) {
			this.enabled = enabled;
			this.checkAllObj = checkAllObj;
		}

		public Boolean isEnabled() {
			return enabled;
		}

		public boolean checkAllObjEnabled() {
			return checkAllObj;
		}
	}

	/**
	 * A change log: VERSION=x.y.z, PGM_x.y.z and EXIT_x.y.z list the programs and exits of that
	 * version, every TABLE_v the files changed in version v (comma separated).
	 */
	public static class ChangedObjectList {
		private static final String VERSION = "VERSION";
		private static final String TABLE = "TABLE_";
		private final String version;
		private final String[] pgmList;
		private final String[] exitList;
		private final Map<Version, List<String>> tableMap = new TreeMap<>();
		private final String unlockCode;

		public ChangedObjectList(Properties changeLog, String unlockCode) {
			version = changeLog.getProperty(VERSION, "0.0.0").trim();
			pgmList = split(changeLog.getProperty("PGM_" + version));
			exitList = split(changeLog.getProperty("EXIT_" + version));
			for (String key : changeLog.stringPropertyNames())
				if (key.startsWith(TABLE) && split(changeLog.getProperty(key)).length > 0)
					tableMap.put(Version.parseVersion(key.substring(TABLE.length())),
							new ArrayList<>(Arrays.asList(split(changeLog.getProperty(key)))));
			this.unlockCode = unlockCode;
		}

		private static String[] split(String list) {
			return list == null || list.trim().isEmpty() ? new String[0] : list.trim().split("\\s*,\\s*");
		}

		public String getVersion() {
			return version;
		}

		public String[] getPgmList() {
			return pgmList;
		}

		public String[] getExitList() {
			return exitList;
		}

		public Map<Version, List<String>> getTableMap() {
			return tableMap;
		}

		public String getUnlockCode() {
			return unlockCode;
		}
	}
}
