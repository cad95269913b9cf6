/*
 * A password provider for Equinox secure storage that ignores its arguments and always returns a
 * key spec built from one fixed string. ProxyHandler uses it as the default password when it opens
 * a storage file.
 */
package it.smi.adex.p2.net;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;
import org.eclipse.equinox.security.storage.provider.PasswordProvider;

public class ProxyAuthPasswordProvider extends PasswordProvider {
	public PBEKeySpec getPassword(IPreferencesContainer container, int type) {
	    return new PBEKeySpec("password".toCharArray());
	}
}
