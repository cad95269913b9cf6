/*
 * Static helpers that report environment state: the installed version, whether the virtual stamp
 * is configured and installed, a per-user flag that hides the virtual stamp message, proxy
 * settings for an installation repository, and license expiry per module. The version and the two
 * virtual stamp checks are computed on first call and cached in static fields for the life of the
 * class. The message flag lives in the FTPABV55F file, so showVirtualStampMessage turns false only
 * after setVirtualStampMessageStatus(false) has inserted a row for the current user. The expiry
 * checks ask the default connection's profile on every call.
 */
package it.smi.adex.utils;

import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.installation.galileoversions.AbstractInstaller.SmiVersion;
import it.smi.adex.utils.adexutils.AdexProxyData;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.adexutils.SettingsUtils.Modulo;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.connection.interfaces.IConnection;
import it.smi.palmax.license.ui.Activator;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class FiscalityEnvironment {
	private static final Logger log = Logger.getLogger(FiscalityEnvironment.class);
	private static final String SHOW_BV_MESSAGE_FILE = "FTPABV55F";

	private static final String DTAARA_BOLLO_VIRTUALE = "DSBOLVIR";
	private static final String DTAARA_BOLLO_VIRTUALE_MODA = "DSBOLVIL";
	/**
	 * Null means not yet read; a failed read keeps it null, so the next call retries.
	 */
	private static AbstractInstaller.SmiVersion smiVersion = null;
	/**
	 * Boxed so that null marks "not yet computed". Once set, even to false after an error, the
	 * value is returned without querying again.
	 */
	private static Boolean virtualStampActive, virtualStampInstalled;
	/**
	 * Built when the class loads, from the locale of the current iSeries connection's profile, so
	 * that connection must exist before the class is first used. The pattern yields a 14-digit
	 * number, which is stored in DATABV.
	 */
	private static SimpleDateFormat isoDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss",
			ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

	public static SmiVersion getSmiVersion() {

		if (smiVersion == null) {
			try {
				smiVersion = AbstractInstaller.getSmiVersion();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return smiVersion;
	}
	
	public static boolean isVirtualStampActive() {
		if (virtualStampActive != null)
			return virtualStampActive;
		else {
			// rileva lo stato delle impostazioni
			virtualStampActive = false;
			String smtab = SqlLibrary.getInstance().getFileLibraryName("SMTAB00F");
			// Reads nine characters starting at position 108 of XDATTB from the row with type 01BR
			// and code BR.
			String sqlSmtabBR = "select SUBSTR(XDATTB, 108 , 9) from " + smtab + " where XTIPTB ='01BR' AND XCODTB ='BR'";
			try (Statement st = StatementFactory.newReadOnlyStatement();
					ResultSet rs = st.executeQuery(sqlSmtabBR);) {
				// viene letto solo il primo record
				if (rs.next()) {
					String importoBollo = rs.getString(1);
					// A blank value or nine zeros counts as inactive; any other content, such as
					// "000000150", counts as active.
					virtualStampActive = !(importoBollo.trim().isEmpty() || importoBollo.equals("000000000"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return virtualStampActive;
		}
	}
	
	public static boolean isVirtualStampProtocolInstalled() {
		if(virtualStampInstalled != null)
			return virtualStampInstalled;
		else {
			virtualStampInstalled = false;
			try {
				String dtaara = FiscalityEnvironment.DTAARA_BOLLO_VIRTUALE;
				// When MODA is active, the check looks for the DSBOLVIL data area instead of
				// DSBOLVIR.
				if(SettingsUtils.isModaActive())
					dtaara = FiscalityEnvironment.DTAARA_BOLLO_VIRTUALE_MODA;
				virtualStampInstalled = AbstractInstaller.checkObjExistence(dtaara, "", "DTAARA");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return virtualStampInstalled;
		}
	}
	
	public static boolean showVirtualStampMessage() {
		boolean showMessage = true;
		String bvTable = SqlLibrary.getInstance().getFileLibraryName(SHOW_BV_MESSAGE_FILE);
		String sqlBV = "select 1 from "+bvTable+" where USERBV = ?";
		String user = StatementFactory.getAS400().getUserId();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = StatementFactory.newPreparedStatement(sqlBV);
			st.setString(1, user);
			rs = st.executeQuery();
			// A row for the user means the message has been turned off. No row, or an exception,
			// leaves showMessage true so the message is shown.
			showMessage = !rs.next();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs, st);
		}
		return showMessage;
	}

	public static void setVirtualStampMessageStatus(Boolean show) {
		// Only false writes a row; true returns at once, so this method never removes an existing
		// row. show is unboxed, so null throws here.
		if(show)
			return;
		String query = "INSERT INTO " + SqlLibrary.getInstance().getFileLibraryName(SHOW_BV_MESSAGE_FILE)+
				"  (USERBV, DATABV) values (?,?)";
		// The current time formatted through the shared formatter as yyyyMMddHHmmss and read as a
		// BigDecimal.
		BigDecimal oggi = new BigDecimal(isoDateFormatter.format(new Date()));
		
		PreparedStatement pstmt = null; 
		try {
			String user = StatementFactory.getAS400().getUserId();
			pstmt = StatementFactory.newPreparedStatement(query);
			pstmt.setString(1, user);
			pstmt.setBigDecimal(2, oggi);
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(pstmt);
		}
	}
	
	
	/**
	 * Asks the OSGi IProxyService which proxies apply to the repository URL and copies the first
	 * one's host, port and, when authentication is required, user and password into a new
	 * AdexProxyData. With no proxy or any error, the object is returned as constructed.
	 */
	public static AdexProxyData getInstallProxyData(String repoAddress) {
		AdexProxyData pd = new AdexProxyData();
		try {
			@SuppressWarnings("restriction")
			BundleContext context = Activator.getDefault().getBundle().getBundleContext();
			@SuppressWarnings("restriction")
			ServiceReference<?> reference = context.getServiceReference(IProxyService.class);
			@SuppressWarnings("restriction")
			IProxyService service = (IProxyService) context.getService(reference);
			log.debug("reperisco proxy per url "+repoAddress);
			URL u = new URL(repoAddress);
			IProxyData[] data = service.select(u.toURI());
			// The service reference is released right after select, since only the returned proxy
			// data is used afterwards.
			context.ungetService(reference);
			if(data.length>0) {
				 IProxyData d = data[0];
				 pd.setProxyAddr(d.getHost());
				 pd.setPort(String.valueOf(d.getPort()));
				 log.debug(String.format("reperito proxy %s porta %s",pd.getProxyAddr(), pd.getPort()));
				 if(d.isRequiresAuthentication()) {
					 pd.setUser(d.getUserId());
					 pd.setPwd(d.getPassword());
					 System.out.println("proxy con autenticazione "+pd.getUser());
				 }
				 
			} else {
				log.debug("nessun proxy attivo per url "+repoAddress);			}
		}catch(Exception e) {
			e.printStackTrace();
			log.error("errore in reperimento impostazioni proxy per installazione", e);
		}
		return pd;
	}
	
	public static void setInstallProxyData(String repoAddress) {
		// Resolves the proxy as above and hands the result, possibly empty, to SettingsUtils.
		SettingsUtils.setInstallProxyData(getInstallProxyData(repoAddress));
	}
	
	/**
	 * Each expiry check below fetches the default connection and asks its profile whether the
	 * license for the given Modulo code has expired.
	 */
	public static boolean isSpainModuleExpired() {
		IConnection connection = ConnectionFactory.getInstance().getDefaultConnection();
		return connection.getProfile().isExpired(Modulo.SPAGNA.getValue());
	}
	
	public static boolean isB2BExpired() {
		IConnection connection = ConnectionFactory.getInstance().getDefaultConnection();
		return connection.getProfile().isExpired(Modulo.B2B.getValue());
	}
	
	public static boolean isBaseModuleExpired() {
		IConnection connection = ConnectionFactory.getInstance().getDefaultConnection();
		return connection.getProfile().isExpired(Modulo.BASE.getValue());
	}
	
	public static boolean isFPEModuleExpired() {
		IConnection connection = ConnectionFactory.getInstance().getDefaultConnection();
		return connection.getProfile().isExpired(Modulo.RICEVUTE.getValue());
	}
	
	public static boolean isReceivedInvoicesWithoutXCModuleExpired() {
		IConnection connection = ConnectionFactory.getInstance().getDefaultConnection();
		return connection.getProfile().isExpired(Modulo.RICEVUTENOTXC.getValue());
	}
	
	
	public static boolean isVatDeclarationGBModuleExpired() {
		IConnection connection = ConnectionFactory.getInstance().getDefaultConnection();
		return connection.getProfile().isExpired(Modulo.LIQGB.getValue());
	}
	
	public static boolean isEnterpriseCrisisModuleExpired() {
		IConnection connection = ConnectionFactory.getInstance().getDefaultConnection();
		return connection.getProfile().isExpired(Modulo.CRIMPR.getValue());
	}
	
	public static boolean isVatDeclarationITModuleExpired() {
		IConnection connection = ConnectionFactory.getInstance().getDefaultConnection();
		return connection.getProfile().isExpired(Modulo.LIQIT.getValue());
	}
	public static boolean isMod347ModuleExpired() {
		IConnection connection = ConnectionFactory.getInstance().getDefaultConnection();
		return connection.getProfile().isExpired(Modulo.SPAGNA.getValue());
	}
	
}
