// Stand-in for the maker's licence library: licence updates, which always fail (no licence service).
package it.smi.palmax.license.ui;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;

import it.smi.palmax.restutils.ProxyData;

public final class LicenseUI {

	private LicenseUI() {
	}

	/** The silent update fails: false. */
	public static boolean silentUpdate(Shell shell, String serial, String version, Map<String, String> envToVat, ProxyData proxy, boolean quiet) {
		return false;
	}

	/** The manual update fails for every environment: all of them are returned as failed. */
	public static Set<String> update(Shell shell, String serial, String version, Map<String, String> envToVat, ProxyData proxy) {
		return envToVat == null ? new HashSet<>() : new HashSet<>(envToVat.keySet());
	}
}
