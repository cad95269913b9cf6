// Stand-in for the maker's REST utilities: the proxy (host and port) to use for an address; no host means a direct connection.
package it.smi.palmax.restutils;

public class ProxyData {

	private final String host;
	private final int port;

	public ProxyData(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String toString() {
		return host == null ? "DIRECT" : host + ":" + port;
	}
}
