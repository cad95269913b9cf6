package it.smi.adex.smb2util;

import com.hierynomus.smbj.auth.AuthenticationContext;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

/**
 * Reads the parts of an smb://[domain;]user:password@host/share/path URI: the host, the
 * credentials (URL-encoded in the user info), the share name and the path inside the share.
 */
public final class SmbPathURI {

	private SmbPathURI() {
	}

	public static String getHost(URI uri) {
		return uri.getHost();
	}

	/** The user-info credentials; anonymous when the URI carries none. */
	public static AuthenticationContext getAuthorizationContext(URI uri) throws UnsupportedEncodingException {
		String info = uri.getRawUserInfo();
		if (info == null || info.isEmpty())
			return AuthenticationContext.anonymous();
		int c = info.indexOf(':');
		String user = URLDecoder.decode(c < 0 ? info : info.substring(0, c), "UTF-8");
		String password = c < 0 ? "" : URLDecoder.decode(info.substring(c + 1), "UTF-8");
		String domain = null;
		int d = user.indexOf(';');
		if (d > -1) {
			domain = user.substring(0, d);
			user = user.substring(d + 1);
		}
		return new AuthenticationContext(user, password.toCharArray(), domain);
	}

	/** The first segment of the path, e.g. "docs" for smb://host/docs/a/b.xml. */
	public static String getShareName(URI uri) {
		String path = trim(uri.getPath());
		int s = path.indexOf('/');
		return s < 0 ? path : path.substring(0, s);
	}

	/**
	 * The path inside the share with '\' separators, e.g. "a\b.xml"; "" for the share root. The
	 * raw path is decoded here ("%20" gives a blank, a '+' stays).
	 */
	public static String getShareFullPath(URI uri) throws UnsupportedEncodingException {
		String path = trim(URLDecoder.decode(uri.getRawPath().replace("+", "%2B"), "UTF-8"));
		int s = path.indexOf('/');
		return s < 0 ? "" : trim(path.substring(s + 1)).replace('/', '\\');
	}

	private static String trim(String path) {
		String p = path == null ? "" : path;
		while (p.startsWith("/"))
			p = p.substring(1);
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p;
	}
}
