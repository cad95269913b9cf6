// Stand-in for the maker's licence library: always refuses (no licence found, no active modules, no module dates).
package it.smi.palmax.license;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class LicenseManager {

	public enum LicenseStatus {
		EXPIRED, FY_MODULE_MISSING, FY_MODULE_EXPIRED
	}

	private static final LicenseManager INSTANCE = new LicenseManager();

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	/** No licence is ever found: null. */
	public LicenseStatus getEnvironmentsAndStatuses(String serial, String version, String dataLibrary, String vatNumber) {
		return null;
	}

	public boolean isUpdateCheckNeeded() {
		return false;
	}

	/** The licence service: the system property license.service, this machine by default. */
	public String getLicenseRepoAddress() {
		return System.getProperty("license.service", "http://localhost/license");
	}

	public static List<String> retrieveActiveModules(String serial, String version, String dataLibrary) {
		return Collections.emptyList();
	}

	public static Map<String, Map<String, Date>> getModuleExpirations(String serial, String version, String dataLibrary) {
		return Collections.emptyMap();
	}

	/** A module date is expired when missing or before today. */
	public static boolean isExpired(Date expiration) {
		return expiration == null || expiration.before(new Date());
	}
}
