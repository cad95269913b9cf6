/*
 * Checks whether an update URI can be reached and can also download it, returning null on success
 * or else a short error text. File URIs are checked and copied locally. Other URIs ask the Eclipse
 * proxy service for a proxy, then run an HttpClient GET whose credential provider holds proxy and
 * repository credentials. Before the proxy lookup, a one-time migration copies secure storage
 * entries into the default secure preferences when the command line points the keyring somewhere
 * else. A preference flag records that the migration is done. The class also opens the workbench
 * preference dialog on the network proxy page, optionally showing only that page.
 */
package it.smi.adex.p2.net;

import it.smi.adex.app.Activator;
import it.smi.adex.p2.P2Consts;
import it.smi.palmax.crypt.symmetric.TripleDES;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.auth.RFC2617Scheme;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ProxyHandler {
	/**
	 * ID of the workbench network preference page, used both to filter nodes and to preselect the
	 * page.
	 */
	private static String PROXY_PAGE_ID = "org.eclipse.ui.net.NetPreferences"; 
	
	private ProxyHandler() {}
	private static final ProxyHandler singletonHolder = new ProxyHandler();
	
	/**
	 * Returns the eagerly created single instance; the class keeps no per-call state in fields.
	 */
	public static ProxyHandler i() {
		return singletonHolder;
	}
	
	public String isReachable(URI uri) {
		// A null target means only reachability is tested and nothing is written.
		return isReachableWithDownload(uri, null);
	}
	
	/**
	 * 
	 * @param uri endpoint to check
	 * @return null if reachable, else an error message
	 */
	public String isReachableWithDownload(URI uri, File toFile) {
		// Any scheme starting with "file" is handled locally, and existence alone counts as
		// reachable. A failed copy is only printed and still returns null.
		if(uri.getScheme().startsWith("file")) {
			File fromFile = new File(uri);
			if (fromFile.exists()) {
				if(toFile != null) {
					try {
						Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			} else {
				return "Repository locale di aggiornamento non trovato";
			}
		}
		
		// Runs the secure storage migration before the proxy service is queried.
		checkSecureStorageChanged();

		Bundle bundle = Activator.getDefault().getBundle();
		BundleContext context = bundle.getBundleContext();
		ServiceReference<?> reference = context.getServiceReference(IProxyService.class);
		IProxyService service;
		// If no proxy service is registered, this falls through to a direct connection.
		if (reference != null) {
			service = (IProxyService)context.getService(reference);
			IProxyData[] data = service.select(uri);
			context.ungetService(reference);
			// Only the first proxy entry is used; an empty result leads to the direct call below.
			if (data.length > 0) {
				IProxyData d = data[0];
				int port = -1;
				String address = null, user = null, pwd = null;
				address = d.getHost();
				port = d.getPort();
				// Credentials are read only when the proxy requires authentication. Otherwise user
				// and pwd stay null and no proxy credentials are set.
				if (d.isRequiresAuthentication()) {
					user = d.getUserId();
					pwd = d.getPassword();
				}
				return testHttpConnectionWithDownload(uri, address, port, user, pwd, toFile);
			}
		}
		return testHttpConnectionWithDownload(uri, null, -1, null, null, toFile);
	}
	
	private String testHttpConnectionWithDownload(URI uri, String proxyAddress, int proxyPort, String proxyUser, String proxyPwd, File toFile) {
		System.out.println("...C'\u00e8 il rilascio della Connessione HTTP");
	    HttpClient client = new HttpClient();
	    String uriStr = uri.toASCIIString();
	    GetMethod method = new GetMethod(uriStr);
	    
	    CustomCredentialProvider ccp = new CustomCredentialProvider();
	    boolean setProvider = false;
	    
	    // setting proxy
		if (proxyAddress != null && proxyPort >= 0) {
	    	// A proxy is set only when both an address and a non-negative port exist; the caller
	    	// passes -1 to mean none.
	    	client.getHostConfiguration().setProxy(proxyAddress, proxyPort);
	    	if (proxyUser != null && proxyPwd != null) {
	    		String utenteProxyTemp = proxyUser.trim().replace("/", "\\");
	    		String user = proxyUser;
	    		String domain = "";
	    		if(utenteProxyTemp.contains("\\")) {
	    			user = utenteProxyTemp.substring(utenteProxyTemp.indexOf("\\")+1);
	    			domain = utenteProxyTemp.substring(0, utenteProxyTemp.indexOf("\\"));
	    		}
	    	    ccp.setProxyUser(user);
	    	    ccp.setProxyPassword(proxyPwd);
	    	    ccp.setProxyDomain(domain);
	    	    setProvider = true;
	    	}
	    }
		// Up to 3 retries on recoverable I/O errors; false means a request already sent in full is
		// not retried.
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
		
		// setting auth
		String user = "", pass = "";
		try {
			// Repository credentials come from two encrypted constants. If decryption fails, the
			// method returns before any request, giving the exception message or the class name
			// when the message is blank.
			user = TripleDES.getDecryptAsString("daMjQEeF1bZGvPS6XRK+kYVxaYmv4dxzLGcaBeZj/y0=");
			pass = TripleDES.getDecryptAsString("YKTz7xlQnPc1deuY2GpbgKrXEPdvFm1vjhaF7+BW3CLjvYXKMkl6bQ==");
		} catch(Exception e) {
			e.printStackTrace();
			return (e.getMessage() == null || e.getMessage().trim().isEmpty() ? e.getClass().getSimpleName() : e.getMessage());
		}
		
        ccp.setRepoUser(user);
	    ccp.setRepoPassword(pass);
	    // Because repository credentials are always set, the provider is always installed from
	    // here on.
	    setProvider = true;
	    
	    // setting credential provider
	    if(setProvider) client.getParams().setParameter("http.authentication.credential-provider", ccp);
		
		try {
	        // Only 200 counts as success. Any other status returns its reason phrase, for example
	        // 404 gives "Not Found".
	        int statusCode = client.executeMethod(method);
	        if (statusCode == HttpStatus.SC_OK) {
	        	if(toFile != null) {
	        		// downloadTo releases the connection itself on both its paths.
	        		return downloadTo(method, toFile);
	        	} else {
	        		method.releaseConnection();
		    		System.out.println("Rilascio della Connessione HTTP");
			        return null;
	        	}
	        } else {
	        	method.releaseConnection();
		        return HttpStatus.getStatusText(statusCode);
	        }
	    } catch (UnknownHostException e) {
	        method.releaseConnection();
	        // An unknown host is reported by the class name "UnknownHostException" rather than by
	        // its message.
	        return UnknownHostException.class.getSimpleName();
	    } catch (IOException e) {
			e.printStackTrace();
			method.releaseConnection();
	        // Other I/O errors return their message, or "Unhandled exception" when it is blank.
	        return (e.getMessage() == null || e.getMessage().trim().isEmpty() ? "Unhandled exception" : e.getMessage());
	    }
	}
	
	private String downloadTo(GetMethod method, File toFile) {
		// Removes any existing target first, then streams the response body into it. The
		// connection is released whether the copy succeeds or fails.
		if(toFile.exists()) toFile.delete();
		try (OutputStream outputStream = new FileOutputStream(toFile)) {
			IOUtils.copy(method.getResponseBodyAsStream(), outputStream);
		} catch (Exception e) {
			e.printStackTrace();
			method.releaseConnection();
			return e.getMessage();
		}
		method.releaseConnection();
		return null;
	}
	
	public int openProxyPreferenceDialog(boolean hideNonProxyPages) {
		// Uses the calling thread's display, or the default one, to find the active shell for the
		// dialog.
		Display d = Display.getCurrent();
		if(d == null) d = Display.getDefault();
		PreferenceManager mng = PlatformUI.getWorkbench().getPreferenceManager();
		// When hiding is requested, a new manager holding only the proxy node replaces the full
		// one. If the node is not found, the full manager is kept.
		if(hideNonProxyPages) {
			PreferenceManager mngCopy = new PreferenceManager();
			// PRE_ORDER walks nested nodes too, so the proxy page is found even when it is not
			// top-level.
			List<?> elements = mng.getElements(PreferenceManager.PRE_ORDER);
			for (Object obj : elements) {
				IPreferenceNode node = (IPreferenceNode) obj;
				if (node.getId().equals(PROXY_PAGE_ID)) {
					mngCopy.addToRoot(node);
					mng = mngCopy;
					break;
				}
			}
		}
		PreferenceDialog dlg = new PreferenceDialog(d.getActiveShell(), mng);
		dlg.setSelectedNode(PROXY_PAGE_ID);
		// Returns the dialog's return code from open.
		return dlg.open();
	}
	
	private void checkSecureStorageChanged() {
		// The flag makes the migration run once. It is set only at the end, so an IOException, or
		// a keyring matching the known file, leaves it unset and the check repeats on the next
		// call.
		if (Activator.getDefault().getPreferenceStore().getBoolean("secureStorageChanged")) return;

		File secureStorage = P2Consts.ECLIPSE_SECURE_STORAGE;
		if (secureStorage.exists()) {
			// A -eclipse.keyring argument with a value replaces the location compared against,
			// with "@user.home" expanded.
			String value = findParamInArgs(Platform.getCommandLineArgs(), "-eclipse.keyring");
			if (value != null && !value.isEmpty()) {
				secureStorage = new File(resolvePath(value));
			}

			// When the keyring already is the known file, there is nothing to copy.
			if (secureStorage.equals(P2Consts.ECLIPSE_SECURE_STORAGE)) return;

			try {
				Map<String, Object> params = new HashMap<>();
				// Opens the known file without prompting the user, using the fixed provider's key
				// as the default password.
				params.put("org.eclipse.equinox.security.storage.promptUser", Boolean.FALSE);
				params.put("org.eclipse.equinox.security.storage.defaultPassword", new ProxyAuthPasswordProvider().getPassword(null, 0));
				ISecurePreferences toPref = SecurePreferencesFactory.getDefault();
				// Copies from the known file into the default secure preferences, which follow the
				// -eclipse.keyring location.
				ISecurePreferences fromPref = SecurePreferencesFactory.open(P2Consts.ECLIPSE_SECURE_STORAGE.toURI().toURL(), params);
				deepCopyPref(fromPref, toPref);
			} catch(IOException e) {
				e.printStackTrace();
				return;
			}
		}
		
		Activator.getDefault().getPreferenceStore().setValue("secureStorageChanged", true);
	}

	private String resolvePath(String path) {
		// For example, "@user.home/.keyring" with user.home "/home/u" becomes "/home/u/.keyring".
		return path.replace("@user.home", System.getProperty("user.home"));
	}
	
	private void deepCopyPref(ISecurePreferences from, ISecurePreferences to) {
		// Copies recursively: each value keeps its encrypted flag, and a key that fails is printed
		// and skipped.
		if(from == null || to == null) return;
		for(String key : from.keys()) {
			try {
				to.put(key, from.get(key, ""), from.isEncrypted(key));
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		for(String child : from.childrenNames()) {
			deepCopyPref(from.node(child), to.node(child));
		}
	}
	
	private String findParamInArgs(String[] args, String paramName) {
		// Finds the first match. It returns the next argument unless that is missing or starts
		// with "-", in which case it returns "". For example, {"-eclipse.keyring","/k"} gives "/k"
		// and {"-eclipse.keyring","-clean"} gives "". It returns null when the flag is absent.
		int index = -1;
		for (int i = 0; i < args.length && index == -1; i++) {
			if (args[i].equals(paramName)) {
				index = i;
			}
		}
		if (index < 0)
			return null;
		if (index < args.length - 1 && !args[index + 1].startsWith("-"))
			return args[index + 1];
		return "";
	}
	
	/**
	 * Answers HttpClient authentication challenges, choosing proxy or repository credentials by
	 * the proxy flag. One instance is made per request.
	 */
	private class CustomCredentialProvider implements CredentialsProvider{
		
	    private String proxyUser;
        private String proxyPassword;
        private String proxyDomain;
        private String user;
        private String password;
        /**
         * Counts proxy challenges only, for the life of this provider, which is one request.
         */
        private int attempts = 0;
        

	    public Credentials getCredentials(AuthScheme authscheme, final String host, int port, boolean proxy) throws CredentialsNotAvailableException {
	        // With no scheme, no credentials are offered.
	        if (authscheme == null) {
	            return null;
	        }else if(proxy){
	            attempts++;
	            // The 50th proxy challenge throws instead of answering, which ends repeated
	            // attempts with rejected credentials.
	            if(attempts >= 50){
	                throw new CredentialsNotAvailableException("Numero di tentativi di connessione al proxy raggiunto, verificare le credenziali di autenticazione");
	            }
	        }

	        // For NTLM, the proxy uses the domain split from the user name, while the repository
	        // passes the host as both host and domain.
	        if (authscheme instanceof NTLMScheme) {
	            if(proxy)
	                return new NTCredentials(proxyUser, proxyPassword, host, proxyDomain);
	            else
	                return new NTCredentials(user, password, host, host);
	        }else if (authscheme instanceof RFC2617Scheme) {
	            // RFC2617Scheme covers Basic and Digest, and both get plain user and password
	            // credentials.
	            if(proxy)
	                return new UsernamePasswordCredentials(proxyUser, proxyPassword);
	            else
	                return new UsernamePasswordCredentials(user, password);
	        }else{
	            // Any other scheme is refused with its name in the message.
	            throw new CredentialsNotAvailableException("Schema di autenticazione non supportato : " + authscheme.getSchemeName());
	        }
	    }

	    public void setProxyUser(String proxyUser) {
	        this.proxyUser = proxyUser;
	    }

	    public void setProxyPassword(String proxyPassword) {
	        this.proxyPassword = proxyPassword;
	    }

	    public void setProxyDomain(String proxyDomain) {
	        this.proxyDomain = proxyDomain;
	    }

	    public void setRepoUser(String user) {
	        this.user = user;
	    }

	    public void setRepoPassword(String password) {
	        this.password = password;
	    }
		
	}
}
