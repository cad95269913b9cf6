// Stand-in for the maker's crypt library: holds no key and decodes nothing; the text comes back as given.
package it.smi.palmax.crypt.symmetric;

public final class TripleDES {

	private TripleDES() {
	}

	public static String getDecryptAsString(String crypted) {
		return crypted;
	}
}
