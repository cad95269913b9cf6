/*
 * Talks to the Discovery XChange HTTP service. Every request URL is built by query from the
 * service base plus the company's VAT number, the optional tax code and name/value pairs. call
 * sends the request with Basic credentials, as a GET, or as a POST when a body is given. props
 * parses each reply as key=value lines and takes a code from the HTTP status when the body carries
 * none; ok compares that code with E_000. Login only checks the credentials, so no session is held
 * and each request re-sends the stored username and password. The received-invoice list is paged
 * through receivedOffset, which getReceivedFattura advances and downloadReceivedFattura moves
 * back.
 */
package it.smi.adex.xcuploader;

import it.smi.adex.exception.NotificheException;
import it.smi.adex.exception.TrasmissioneException;
import it.smi.adex.utils.AbstractSuiteConnector;
import it.smi.adex.utils.FatturaPAInt;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Connettore verso il servizio Discovery XChange: trasmissione delle fatture attive, stato delle
 * notifiche SDI, elenco e download delle fatture ricevute, invio degli estremi contabili e
 * download della configurazione PDF. Protocollo HTTP semplice (descritto in
 * resources/wsdl/fattura_XC.wsdl): credenziali in Basic authentication, partita IVA e codice
 * fiscale dell'azienda come parametri, risposte in formato chiave=valore (codice esito "code",
 * "E_000" = ok). L'indirizzo del servizio è quello della proprietà di sistema adex.xc.url o, in
 * sua assenza, quello indicato nel WSDL.
 */
public class XCSuiteConnector extends AbstractSuiteConnector {

	private static final Logger log = Logger.getLogger(XCSuiteConnector.class);

	public static final String URL_PROPERTY = "adex.xc.url";
	private static final String WSDL = "resources/wsdl/fattura_XC.wsdl";
	private static final String OK = "E_000";
	/**
	 * Page size of the received-invoice list, taken from the system property adex.xc.batch with 50
	 * when unset.
	 */
	private static final int BATCH = Integer.getInteger("adex.xc.batch", 50);

	/**
	 * One client per connector with a 20-second connect timeout; each request also gets a
	 * 60-second overall timeout in call.
	 */
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
	private final String codiceFiscale;
	private boolean loggedIn = false;
	/**
	 * Position within the list of still-new received invoices, kept across getReceivedFattura
	 * calls on this instance.
	 */
	private int receivedOffset = 0;
	/**
	 * Total reported by the last listing, updated even when that listing returns no items.
	 */
	private long invoicesNumber = 0;

	public XCSuiteConnector(String username, String password, Connection jdbcConn, String userAs400, String partitaIva) {
		// Passes a null tax code, so query never adds the cf parameter.
		this(username, password, jdbcConn, userAs400, partitaIva, null);
	}

	public XCSuiteConnector(String username, String password, Connection jdbcConn, String userAs400, String partitaIva, String codiceFiscale) {
		this.username = username;
		this.password = password;
		this.jdbcConn = jdbcConn;
		this.userAs400 = userAs400;
		// Sent as the vat parameter on every request.
		this.idFiscale = partitaIva;
		this.codiceFiscale = codiceFiscale;
	}

	/** Indirizzo base del servizio: proprietà di sistema, altrimenti l'indirizzo del WSDL. */
	public static String getServiceURL() {
		// Read on each call; when the property is unset, the WSDL is parsed again for every
		// request URL built.
		String url = System.getProperty(URL_PROPERTY);
		if (StringUtils.isEmpty(url)) {
			try (InputStream in = XCSuiteConnector.class.getClassLoader().getResourceAsStream(WSDL)) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				// Matches an address element in any namespace and uses the location attribute of
				// the first one; with none, the URL becomes empty.
				NodeList nl = dbf.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "address");
				url = nl.getLength() > 0 ? ((Element) nl.item(0)).getAttribute("location") : "";
			} catch (Exception e) {
				log.error("Indirizzo Discovery XChange non reperibile dal WSDL: " + e);
				url = "";
			}
		}
		// Dropping one trailing slash lets paths that start with "/" be appended directly, e.g.
		// base ".../xc/" plus "/login" gives ".../xc/login".
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public static String getServerURL() {
		return getServiceURL() + "/webgui/index";
	}

	public static String getServerURLRicevute() {
		return getServiceURL() + "/webgui/ricevute";
	}

	public static String getServerURLDDT() {
		return getServiceURL() + "/webgui/ddt";
	}

	@Override
	public SettingsUtils.FatturaServiceProviderType getProviderType() {
		return SettingsUtils.FatturaServiceProviderType.DISCOVERY_XChange;
	}

	// ---------------------------------------------------------------- HTTP

	private String query(String path, String... params) {
		// Example: query("/invoices/state", "name", "a.xml") gives base +
		// "/invoices/state?vat=V&name=a.xml", where V is the encoded VAT number.
		StringBuilder sb = new StringBuilder(getServiceURL()).append(path).append("?vat=").append(enc(idFiscale));
		if (!StringUtils.isEmpty(codiceFiscale))
			sb.append("&cf=").append(enc(codiceFiscale));
		// Varargs are read as name/value pairs; only values are URL-encoded, and an unpaired last
		// name is dropped.
		for (int i = 0; i + 1 < params.length; i += 2)
			sb.append('&').append(params[i]).append('=').append(enc(params[i + 1]));
		return sb.toString();
	}

	private static String enc(String s) {
		// A null becomes empty and values are trimmed before UTF-8 encoding.
		return URLEncoder.encode(s == null ? "" : s.trim(), StandardCharsets.UTF_8);
	}

	private HttpResponse<byte[]> call(String user, String pwd, String url, byte[] body) throws Exception {
		// Null user or password parts count as empty in the "user:password" pair encoded for the
		// Basic header.
		String auth = Base64.getEncoder().encodeToString(((user == null ? "" : user) + ":" + (pwd == null ? "" : pwd)).getBytes(StandardCharsets.UTF_8));
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).header("Authorization", "Basic " + auth);
		// A non-null body makes the request a POST with an octet-stream body; otherwise the
		// builder's default GET is sent.
		if (body != null)
			b.header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(body));
		return client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private Properties callProps(String url, byte[] body) throws Exception {
		return props(call(username, password, url, body));
	}

	private static Properties props(HttpResponse<byte[]> r) throws Exception {
		Properties p = new Properties();
		p.load(new StringReader(new String(r.body(), StandardCharsets.UTF_8)));
		// A body with no code key gets E_000 for status 200 and E_ plus the status otherwise, e.g.
		// 404 gives "E_404".
		if (p.getProperty("code") == null)
			p.setProperty("code", r.statusCode() == 200 ? OK : "E_" + r.statusCode());
		return p;
	}

	private static boolean ok(Properties p) {
		return OK.equals(p.getProperty("code"));
	}

	private static String error(Properties p) {
		// Builds "code message", with an empty message when the reply has none.
		return p.getProperty("code") + " " + p.getProperty("message", "");
	}

	// ---------------------------------------------------------------- sessione

	@Override
	public String testConnectionWithError(String user, String pwd) {
		try {
			// Uses the given credentials, not the stored ones, and returns the raw code; transport
			// failures are rethrown unchecked, and testConnection turns them into false.
			return props(call(user, pwd, query("/login"), null)).getProperty("code");
		} catch (Exception e) {
			log.error("Connessione a Discovery XChange non riuscita: " + e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean login() throws Exception {
		return login(username, password);
	}

	@Override
	public boolean login(String user, String pwd) throws Exception {
		// The stored credentials change only after the service returns E_000; on any other code
		// login throws and the old ones stay.
		String code = testConnectionWithError(user, pwd);
		loggedIn = OK.equals(code);
		if (!loggedIn)
			throw new Exception("Accesso a Discovery XChange non riuscito (" + code + ")");
		username = user;
		password = pwd;
		return true;
	}

	@Override
	public void logout() throws Exception {
		// Only the flag is cleared; the service is not called.
		loggedIn = false;
	}

	@Override
	public boolean isLoggedIn() {
		return loggedIn;
	}

	@Override
	public Boolean testConnection(String user, String pwd) {
		try {
			return OK.equals(testConnectionWithError(user, pwd));
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- fatture attive

	@Override
	public String sendFattura(FatturaPAInt fattura) throws Exception {
		String name = fattura.getFatturaPAXML().getFileName().toString();
		Properties p;
		try {
			// The POST body is the raw XML file bytes; the file name, send progressive and PROGID
			// travel as parameters.
			p = callProps(query("/invoices", "name", name, "progInvio", fattura.getProgInvio(), "progId", String.valueOf(fattura.getProgID())),
					Files.readAllBytes(fattura.getFatturaPAXML()));
		} catch (Exception e) {
			// Transport or file-read failures are reported separately from a refusal by the
			// service.
			throw new TrasmissioneException("Servizio Discovery XChange non raggiungibile: " + e.getMessage(), "sendFattura() - " + e);
		}
		if (!ok(p))
			throw new TrasmissioneException("Trasmissione rifiutata da Discovery XChange: " + error(p), "sendFattura() - " + error(p), p.getProperty("code"));
		// Returns the service's id for the invoice, or null if the reply has no id key.
		return p.getProperty("id");
	}

	@Override
	protected StatoFattura riceviInformazioniFattura(Integer progID, String nomeFile, String extID, String numeroFattura) throws Exception {
		// A blank external id or the literal PENDING makes the lookup go by file name instead of
		// id.
		boolean byName = StringUtils.isEmpty(extID) || "PENDING".equals(extID.trim());
		Properties p = callProps(byName ? query("/invoices/state", "name", nomeFile) : query("/invoices/state", "id", extID), null);
		if (!ok(p))
			throw new NotificheException("Stato fattura " + numeroFattura + " non disponibile: " + error(p), "riceviInformazioniFattura() - " + error(p));
		StatoFattura sf = new StatoFattura();
		// A missing state defaults to "", which toStato maps to A.
		String sdi = p.getProperty("state", "");
		sf.setStato(toStato(sdi));
		sf.setExternalId(p.getProperty("id"));
		List<String> msg = new ArrayList<>();
		// Messages are read as message.0, message.1 and so on, stopping at the first missing
		// index.
		for (int i = 0; p.getProperty("message." + i) != null; i++)
			msg.add(p.getProperty("message." + i));
		// For MC an explanatory message is appended after the service's own messages.
		if ("MC".equals(sdi))
			msg.add("Mancata consegna: la fattura è a disposizione del destinatario nel cassetto fiscale");
		sf.setMessaggi(msg);
		if (!StringUtils.isEmpty(p.getProperty("deliveryDate")))
			sf.setDataConsegna(new SimpleDateFormat("yyyyMMdd").parse(p.getProperty("deliveryDate")));
		if (!StringUtils.isEmpty(p.getProperty("sdiId"))) {
			sf.setIdSDI(p.getProperty("sdiId"));
			// sdiDate is parsed whenever sdiId is present, so the service sends both together.
			sf.setDateSDI(new SimpleDateFormat("yyyyMMddHHmmss").parse(p.getProperty("sdiDate")));
		}
		return sf;
	}

	@Override
	protected StatoFattura riceviInformazioniFatturaIntegration(Integer progID, String nomeFile, String extID, String numeroFattura) throws Exception {
		return riceviInformazioniFattura(progID, nomeFile, extID, numeroFattura);
	}

	/** Esito SDI (RC consegna, MC mancata consegna, DT decorrenza termini, NE esito committente, NS scarto) in stato fattura. */
	static String toStato(String sdi) {
		// Delivered, lapsed-term, AT and accepted (NE_EC01) outcomes map to V; a rejection (NS or
		// NE_EC02) maps to R; anything else, including "", maps to A.
		switch (sdi) {
		case "RC":
		case "MC":
		case "DT":
		case "AT":
		case "NE_EC01":
			return "V";
		case "NS":
		case "NE_EC02":
			return "R";
		default:
			return "A";
		}
	}

	// ---------------------------------------------------------------- fatture ricevute

	/**
	 * Restituisce il blocco successivo delle fatture ricevute non ancora scaricate (chiave id SDI,
	 * valore "nomeFile;dataRicezione") o null quando non ce ne sono altre. Una fattura scaricata
	 * esce dall'elenco delle nuove: l'offset conta solo quelle già elencate e rimaste nuove.
	 */
	@Override
	public Map<String, String> getReceivedFattura() throws Exception {
		// Asks for at most BATCH still-new invoices starting at receivedOffset.
		Properties p = callProps(query("/received", "onlyNew", "true", "offset", String.valueOf(receivedOffset), "max", String.valueOf(BATCH)), null);
		if (!ok(p))
			throw new Exception("Elenco fatture ricevute non disponibile: " + error(p));
		invoicesNumber = Long.parseLong(p.getProperty("total", "0"));
		int count = Integer.parseInt(p.getProperty("count", "0"));
		// A null result tells the caller that paging is over.
		if (count == 0)
			return null;
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < count; i++) {
			// Each item is "id;name;date"; the id becomes the key and "name;date" the value.
			String[] item = p.getProperty("item." + i).split(";");
			map.put(item[0], item[1] + ";" + item[2]);
		}
		// The offset moves past the items just listed so the next call returns the following page.
		receivedOffset += count;
		return map;
	}

	public long getInvoicesNumber() {
		return invoicesNumber;
	}

	@Override
	public boolean haveNewInvoice() {
		try {
			// max 0 asks only for the total of new invoices, with no items.
			Properties p = callProps(query("/received", "onlyNew", "true", "max", "0"), null);
			return ok(p) && Long.parseLong(p.getProperty("total", "0")) > 0;
		} catch (Exception e) {
			log.error("Verifica nuove fatture ricevute non riuscita: " + e);
			return false;
		}
	}

	/**
	 * Scarica l'XML della fattura (chiave id SDI, valore "nomeFile;progressivo") nel campo BLOBXML
	 * della sua intestazione in FTXCI00F. Restituisce il messaggio d'errore, vuoto se riuscito.
	 */
	@Override
	public String downloadReceivedFattura(Map.Entry<String, String> fatturaPassiva) throws Exception {
		String[] value = fatturaPassiva.getValue().split(";");
		// A missing or zero progressive returns "" without downloading, e.g. "a.xml;0".
		if (value.length < 2 || new BigDecimal(value[1].trim()).signum() == 0)
			return "";
		HttpResponse<byte[]> r = call(username, password, query("/received/file", "id", fatturaPassiva.getKey()), null);
		if (r.statusCode() != 200)
			return "Download non riuscito: " + error(props(r));
		// A downloaded invoice leaves the new list, so the offset moves back by one, never below
		// zero. Example: after listing 50 and downloading 3, the next page starts at 47.
		receivedOffset = Math.max(0, receivedOffset - 1);
		// Stores the XML in the header row whose PROGID is the progressive from the value, in the
		// library that SqlLibrary resolves for FTXCI00F.
		String sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTXCI00F") + " SET BLOBXML = ? WHERE PROGID = ?";
		try (PreparedStatement ps = jdbcConn.prepareStatement(sql)) {
			ps.setBinaryStream(1, new ByteArrayInputStream(r.body()), r.body().length);
			ps.setBigDecimal(2, new BigDecimal(value[1].trim()));
			if (ps.executeUpdate() == 0)
				return "Intestazione fattura " + value[1].trim() + " non trovata";
		}
		return "";
	}

	/**
	 * Invia a Discovery XChange gli estremi contabili dei documenti in stato F e li segna come
	 * trasferiti; restituisce il numero di documenti elaborati.
	 */
	@Override
	public int sendDataToXC(IProgressMonitor monitor, List<InvoiceInformations> listOfDocumentsFromSend) {
		int done = 0;
		// The task size is the whole list, and every document advances it by one, including those
		// skipped for status.
		monitor.beginTask("Trasferimento estremi contabili a Discovery XChange...", listOfDocumentsFromSend.size());
		for (InvoiceInformations ii : listOfDocumentsFromSend) {
			// Cancelling stops the loop; the return value counts only what was sent before the
			// cancel.
			if (monitor.isCanceled())
				break;
			monitor.worked(1);
			if (!"F".equals(ii.getStatus()))
				continue;
			// Fields are joined with ';' in a fixed order; the invoice number is trimmed, or left
			// empty when blank.
			String row = String.join(";", String.valueOf(ii.getIdSdi()), ii.getAttrDoc(), ii.getRegistrationDate(), String.valueOf(ii.getProtocolNumber()),
					ii.getVatRegistry(), String.valueOf(ii.getOperationNumber()), ii.getOperationYear(), StringUtils.isEmpty(ii.getInvoiceNumber()) ? "" : ii.getInvoiceNumber().trim(),
					ii.getInvoiceDate(), ii.getAccount());
			try {
				Properties p = callProps(query("/references", "id", String.valueOf(ii.getIdSdi())), row.getBytes(StandardCharsets.UTF_8));
				if (!ok(p)) {
					log.error("Estremi contabili rifiutati per id SDI " + ii.getIdSdi() + ": " + error(p));
					continue;
				}
				// A document is marked transferred only after the service accepts it; refused or
				// failed documents are logged and neither marked nor counted.
				ReimDB.setTransferredInvoice(ii.getProgressiveId().toString(), ii.getInvoiceId().toString());
				done++;
			} catch (Exception e) {
				log.error("Invio estremi contabili non riuscito per id SDI " + ii.getIdSdi() + ": " + e);
			}
		}
		monitor.done();
		return done;
	}

	// ---------------------------------------------------------------- PDF

	@Override
	public String downloadPdf(String wrkspcPath) throws Exception {
		HttpResponse<byte[]> r = call(username, password, query("/pdf/config"), null);
		if (r.statusCode() != 200)
			return error(props(r));
		// The configuration archive is written as config.zip in the workspace folder, replacing
		// any existing file of that name.
		Files.write(Paths.get(wrkspcPath, "config.zip"), r.body());
		return "";
	}

	@Override
	public String[] versionPdf() {
		try {
			Properties p = callProps(query("/pdf/version"), null);
			// Returns the reply code and version; on an exception it returns the exception text
			// and an empty version.
			return new String[] { p.getProperty("code"), p.getProperty("version", "") };
		} catch (Exception e) {
			return new String[] { e.toString(), "" };
		}
	}

	// ---------------------------------------------------------------- comunicazione dati fatture

	/**
	 * Stato di un file della comunicazione dati fatture: {avanzamento (TPINCC), id file SDI}, o
	 * null se il servizio non lo conosce.
	 */
	public String[] getStatoFileDatiFattura(String nomeFile) throws Exception {
		Properties p = callProps(query("/datifattura/state", "name", nomeFile), null);
		// Returns null when the code is not E_000, which covers both an unknown file and any other
		// failure.
		return ok(p) ? new String[] { p.getProperty("state", ""), p.getProperty("idFile", "") } : null;
	}
}
