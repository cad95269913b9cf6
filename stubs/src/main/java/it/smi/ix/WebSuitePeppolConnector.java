// Stand-in for the maker's PEPPOL despatch-advice connector (it.smi.ix): reads the status notifications kept in the local store (ix.store.dir/peppol/notifications).
package it.smi.ix;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.DB;
import it.smi.adex.utils.ixutils.DatiDDT;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A notification is a file notifications/*.properties with fileName, status, addInfo, dateTime
 * (and optionally sysFileName); once recorded in the notification table it moves to
 * notifications/done.
 */
public class WebSuitePeppolConnector {

	private static final Map<Boolean, WebSuitePeppolConnector> connectors = new HashMap<>();

	public static synchronized WebSuitePeppolConnector get(boolean isArxivar) throws Exception {
		if (!testConnection(isArxivar))
			throw new Exception("Credenziali del servizio di trasmissione DDT mancanti");
		return connectors.computeIfAbsent(isArxivar, k -> new WebSuitePeppolConnector());
	}

	public static Boolean testConnection(boolean isArxivar) {
		String user = SettingsUtils.getInstance().getUserIXPEPPOL();
		String pwd = SettingsUtils.getInstance().getPasswordIXPEPPOL();
		return user != null && !user.trim().isEmpty() && pwd != null && !pwd.isEmpty() && IXSuiteConnector.store("peppol").canWrite();
	}

	public void downloadDespatchAdviceStatus(boolean isArxivar, String serviceProvider) throws Exception {
		File dir = IXSuiteConnector.store("peppol/notifications");
		File done = IXSuiteConnector.store("peppol/notifications/done");
		File[] files = dir.listFiles((d, n) -> n.endsWith(".properties"));
		Arrays.sort(files);
		for (File f : files) {
			Properties p = new Properties();
			try (FileReader r = new FileReader(f, StandardCharsets.UTF_8)) {
				p.load(r);
			}
			String fileName = p.getProperty("fileName", "");
			int progID = 0;
			try {
				progID = DB.getDatiDDT(fileName).getId();
			} catch (Exception e) {
				// notifica di un file sconosciuto: registrata senza progressivo
			}
			String id = DB.bookDDTNotification(serviceProvider);
			if (!DB.updateDDTNotification(id, progID, p.getProperty("status", ""), fileName, p.getProperty("sysFileName"),
					p.getProperty("addInfo"), p.getProperty("dateTime", "")))
				DB.deleteDDTNotification(id);
			f.renameTo(new File(done, f.getName()));
			Thread.sleep(2);
		}
	}

	/** Status from the latest notification: PEP_ID delivered (V), other final ones rejected (R), otherwise still sent (A). */
	public DatiDDT verificaStatoDDT(Integer progID) {
		DatiDDT ddt = new DatiDDT();
		try {
			ddt = DB.getDatiDDT(progID);
			String s = ddt.getUpdatedSystemStatus();
			if (s == null)
				return ddt;
			String stato = s.equals("PEP_ID") ? "V" : s.matches("HUB_SE|HUB_PD|HUB_XM|HUB_DR|HUB_CH|PEP_IU") ? "R" : "A";
			DB.updateDDTStatus(stato, progID, null);
			if (stato.equals("R"))
				DB.writeDDTError(progID, Arrays.asList(s + " " + ddt.getAdditionalInfo()));
			ddt.setTransactionStatus(stato);
		} catch (Exception e) {
			ddt.setException(e);
			ddt.setTransactionStatus("");
		}
		return ddt;
	}

	public void logout() {
	}
}
