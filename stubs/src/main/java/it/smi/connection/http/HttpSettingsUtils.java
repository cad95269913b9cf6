// Stand-in for the maker's connection library: gives an HttpSettings the proxy kept in the program's settings (FTPSET55F PRX* or proxy.properties).
package it.smi.connection.http;

import it.smi.adex.utils.adexutils.SettingsUtils;

public final class HttpSettingsUtils {

	private HttpSettingsUtils() {
	}

	public static void initHttpProxySettings(HttpSettings http) {
		SettingsUtils s = SettingsUtils.getInstance();
		String host = s.getProxyHost() == null ? null : s.getProxyHost().trim();
		if (host == null || host.isEmpty()) {
			http.setProxy(null, -1, null, null, false);
			return;
		}
		String door = s.getProxyDoor() == null ? "" : s.getProxyDoor().trim();
		int port = door.matches("\\d{1,5}") ? Integer.parseInt(door) : -1;
		if (s.neededProxyLogin())
			http.setProxy(host, port, s.getProxyUser() == null ? null : s.getProxyUser().trim(), s.getProxyPwd(), s.isProxyNtlm());
		else
			http.setProxy(host, port, null, null, false);
	}
}
