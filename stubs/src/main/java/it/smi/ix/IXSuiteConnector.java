// Stand-in for the maker's IX connector (it.smi.ix): keeps sent invoices and their SDI states in a local store (folder of system property ix.store.dir).
package it.smi.ix;

import it.smi.adex.utils.AbstractSuiteConnector;
import it.smi.adex.utils.FatturaPAInt;
import it.smi.adex.utils.adexutils.SettingsUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * sent/id.xml + sent/id.properties (name, progId, state): state is the last SDI outcome (INVIATA
 * until a notification is recorded: RC, MC, DT, NE_EC01 delivered; NS, NE_EC02 discarded), with
 * deliveryDate, sdiId, sdiDate and message.N.
 */
public class IXSuiteConnector extends AbstractSuiteConnector {

	private boolean loggedIn;

	public IXSuiteConnector(String username, String password, Connection jdbcConn, String userAs400) {
		this.username = username;
		this.password = password;
		this.jdbcConn = jdbcConn;
		this.userAs400 = userAs400;
	}

	static File store(String sub) {
		File f = new File(System.getProperty("ix.store.dir", System.getProperty("java.io.tmpdir") + "/ix-store"), sub);
		f.mkdirs();
		return f;
	}

	@Override
	public SettingsUtils.FatturaServiceProviderType getProviderType() {
		return SettingsUtils.FatturaServiceProviderType.FORNITORE_ESTERNO;
	}

	@Override
	public boolean login() throws Exception {
		return login(username, password);
	}

	@Override
	public boolean login(String user, String pwd) throws Exception {
		if (!testConnection(user, pwd))
			throw new Exception("Credenziali del servizio di trasmissione mancanti");
		return loggedIn = true;
	}

	@Override
	public void logout() {
		loggedIn = false;
	}

	@Override
	public boolean isLoggedIn() {
		return loggedIn;
	}

	@Override
	public Boolean testConnection(String user, String pwd) {
		return user != null && !user.trim().isEmpty() && pwd != null && !pwd.isEmpty() && store("sent").canWrite();
	}

	@Override
	public synchronized String sendFattura(FatturaPAInt fattura) throws Exception {
		File dir = store("sent");
		int id = 1;
		for (String n : dir.list())
			if (n.endsWith(".properties"))
				id = Math.max(id, Integer.parseInt(n.substring(0, n.indexOf('.'))) + 1);
		Files.copy(fattura.getFatturaPAXML(), new File(dir, id + ".xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Properties p = new Properties();
		p.setProperty("name", fattura.getFatturaPAXML().getFileName().toString());
		p.setProperty("progId", String.valueOf(fattura.getProgID()));
		p.setProperty("state", "INVIATA");
		try (FileWriter w = new FileWriter(new File(dir, id + ".properties"), StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
		return String.valueOf(id);
	}

	@Override
	protected StatoFattura riceviInformazioniFattura(Integer progID, String nomeFile, String extID, String numeroFattura) throws Exception {
		File f = new File(store("sent"), extID.trim() + ".properties");
		if (!f.isFile())
			throw new Exception("Fattura " + numeroFattura + " non trovata presso il servizio di trasmissione");
		Properties p = new Properties();
		try (FileReader r = new FileReader(f, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		StatoFattura sf = new StatoFattura();
		String s = p.getProperty("state", "");
		sf.setStato(s.matches("RC|MC|DT|AT|NE_EC01") ? "V" : s.matches("NS|NE_EC02") ? "R" : "A");
		List<String> msg = new ArrayList<>();
		for (int i = 0; p.getProperty("message." + i) != null; i++)
			msg.add(p.getProperty("message." + i));
		sf.setMessaggi(msg);
		if (p.getProperty("deliveryDate") != null)
			sf.setDataConsegna(new SimpleDateFormat("yyyyMMdd").parse(p.getProperty("deliveryDate")));
		if (p.getProperty("sdiId") != null) {
			sf.setIdSDI(p.getProperty("sdiId"));
			sf.setDateSDI(p.getProperty("sdiDate") == null ? new Date() : new SimpleDateFormat("yyyyMMddHHmmss").parse(p.getProperty("sdiDate")));
		}
		return sf;
	}

	@Override
	protected StatoFattura riceviInformazioniFatturaIntegration(Integer progID, String nomeFile, String extID, String numeroFattura) throws Exception {
		return riceviInformazioniFattura(progID, nomeFile, extID, numeroFattura);
	}

	/** The external provider hands over no received invoices. */
	@Override
	public Map<String, String> getReceivedFattura() {
		return null;
	}

	@Override
	public String downloadReceivedFattura(Map.Entry<String, String> fatturaPassiva) {
		return "Fatture ricevute non disponibili presso il servizio di trasmissione";
	}
}
