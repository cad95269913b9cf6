// Stand-in for the maker's REST utilities: asks the JVM's proxy selector which proxy serves an address.
package it.smi.palmax.restutils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

public final class ProxyDataProvider {

	private ProxyDataProvider() {
	}

	public static ProxyData getFromSystemForAddress(String address) {
		try {
			for (Proxy p : ProxySelector.getDefault().select(URI.create(address))) {
				if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
					InetSocketAddress a = (InetSocketAddress) p.address();
					return new ProxyData(a.getHostString(), a.getPort());
				}
			}
		} catch (IllegalArgumentException | NullPointerException e) {
			// no usable address: direct connection
		}
		return new ProxyData(null, -1);
	}
}
