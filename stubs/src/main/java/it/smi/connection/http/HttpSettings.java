// Stand-in for the maker's connection library: address, credentials and proxy of an HTTP resource, applied to a commons-httpclient 3.1 client.
package it.smi.connection.http;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

public abstract class HttpSettings {

	public enum CHECK_RESULT {
		OK, HTTP_ERROR
	}

	private String address;
	private String user;
	private String password;
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;
	private boolean proxyNtlm;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Proxy to go through (null host: none); a null user means the proxy needs no login. */
	void setProxy(String host, int port, String user, String password, boolean ntlm) {
		this.proxyHost = host;
		this.proxyPort = port;
		this.proxyUser = user;
		this.proxyPassword = password;
		this.proxyNtlm = ntlm;
	}

	/** Applies the proxy and the credentials to the client. */
	public void setHttpSettings(HttpClient client) {
		if (proxyHost != null && !proxyHost.isEmpty()) {
			client.getHostConfiguration().setProxy(proxyHost, proxyPort);
			if (proxyUser != null && !proxyUser.isEmpty()) {
				Credentials c;
				if (proxyNtlm) {
					int slash = proxyUser.indexOf('\\');
					c = new NTCredentials(proxyUser.substring(slash + 1), proxyPassword, proxyHost, slash < 0 ? "" : proxyUser.substring(0, slash));
				} else
					c = new UsernamePasswordCredentials(proxyUser, proxyPassword);
				client.getState().setProxyCredentials(AuthScope.ANY, c);
			}
		}
		if (user != null && !user.isEmpty()) {
			client.getParams().setAuthenticationPreemptive(true);
			client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
		}
	}

	/** OK when a GET of the address answers 200. */
	public CHECK_RESULT checkHttp() {
		GetMethod get = new GetMethod(address);
		try {
			HttpClient client = new HttpClient();
			setHttpSettings(client);
			return client.executeMethod(get) == HttpStatus.SC_OK ? CHECK_RESULT.OK : CHECK_RESULT.HTTP_ERROR;
		} catch (Exception e) {
			return CHECK_RESULT.HTTP_ERROR;
		} finally {
			get.releaseConnection();
		}
	}
}
