// Stand-in for the invoice exchange service: a local HTTP server (127.0.0.1) over folders, speaking the protocol of xcuploader.XCSuiteConnector.
package stubs.xc;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Folders under the root (system property xc.stub.dir): users.properties (user=password;vat,vat,
 * optional: without it any non-empty credentials are accepted), pdf/config.zip and
 * pdf/version.txt, and per firm VAT number: sent/ (uploaded invoices, id.xml + id.properties with
 * their SDI state), received/ (invoices placed for download, .index.properties holds their ids),
 * references/ (accounting references sent back), datifattura/ (name.properties with state and
 * idFile of invoice-data supplies). Port: system property xc.stub.port (0 = any free port).
 */
public class XCServer {

	private final File root;
	private final HttpServer server;

	public XCServer(int port, File root) throws IOException {
		this.root = root;
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/xc", this::handle);
	}

	public static XCServer start() throws IOException {
		XCServer s = new XCServer(Integer.getInteger("xc.stub.port", 0), new File(System.getProperty("xc.stub.dir", System.getProperty("java.io.tmpdir") + "/xc-stub")));
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("XC stand-in on " + start().getURL());
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/xc";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String kv : raw.split("&")) {
					int i = kv.indexOf('=');
					q.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			String path = ex.getRequestURI().getPath().substring("/xc".length());
			byte[] body = ex.getRequestBody().readAllBytes();
			String vat = q.getOrDefault("vat", "");
			String code = authenticate(ex.getRequestHeaders().getFirst("Authorization"), vat);
			if (code != null) {
				reply(ex, 401, props("code", code, "message", "Accesso negato"));
				return;
			}
			File firm = new File(root, vat);
			synchronized (this) {
				route(ex, path, q, body, firm);
			}
		} catch (Exception e) {
			reply(ex, 500, props("code", "E_500", "message", String.valueOf(e)));
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> q, byte[] body, File firm) throws Exception {
		switch (path) {
		case "/login":
			reply(ex, 200, props("code", "E_000"));
			break;
		case "/invoices":
			reply(ex, 200, upload(new File(firm, "sent"), q.get("name"), q, body));
			break;
		case "/invoices/state": {
			File f = findSent(new File(firm, "sent"), q.get("id"), q.get("name"));
			if (f == null)
				reply(ex, 404, props("code", "E_404", "message", "Fattura non trovata"));
			else {
				Properties p = load(f);
				p.setProperty("code", "E_000");
				reply(ex, 200, p);
			}
			break;
		}
		case "/received":
			reply(ex, 200, listReceived(new File(firm, "received"), Boolean.parseBoolean(q.get("onlyNew")),
					Integer.parseInt(q.getOrDefault("offset", "0")), Integer.parseInt(q.getOrDefault("max", "50"))));
			break;
		case "/received/file": {
			File dir = new File(firm, "received");
			File f = receivedFile(dir, q.get("id"));
			if (f == null) {
				reply(ex, 404, props("code", "E_404", "message", "Fattura ricevuta non trovata"));
				break;
			}
			Properties idx = load(new File(dir, ".index.properties"));
			idx.setProperty(f.getName() + ".downloaded", "true");
			store(idx, new File(dir, ".index.properties"));
			send(ex, 200, Files.readAllBytes(f.toPath()));
			break;
		}
		case "/references": {
			File dir = new File(firm, "received");
			if (receivedFile(dir, q.get("id")) == null) {
				reply(ex, 404, props("code", "E_404", "message", "Fattura ricevuta non trovata"));
				break;
			}
			File refs = new File(firm, "references");
			refs.mkdirs();
			Files.write(new File(refs, q.get("id") + ".txt").toPath(), body);
			reply(ex, 200, props("code", "E_000"));
			break;
		}
		case "/datifattura/state": {
			File f = new File(new File(firm, "datifattura"), q.getOrDefault("name", "") + ".properties");
			Properties p = f.isFile() ? load(f) : props("code", "E_404", "message", "File non trovato");
			p.putIfAbsent("code", "E_000");
			reply(ex, 200, p);
			break;
		}
		case "/pdf/config": {
			File f = new File(root, "pdf/config.zip");
			if (f.isFile())
				send(ex, 200, Files.readAllBytes(f.toPath()));
			else
				reply(ex, 404, props("code", "E_404", "message", "Configurazione PDF non disponibile"));
			break;
		}
		case "/pdf/version": {
			File f = new File(root, "pdf/version.txt");
			reply(ex, 200, f.isFile() ? props("code", "E_000", "version", Files.readString(f.toPath()).trim()) : props("code", "E_404"));
			break;
		}
		default:
			reply(ex, 404, props("code", "E_404", "message", "Operazione sconosciuta " + path));
		}
	}

	/** null if accepted, else E_010 unknown user, E_011 wrong password, E_012 VAT number not enabled. */
	private String authenticate(String header, String vat) throws IOException {
		String[] up = { "", "" };
		if (header != null && header.startsWith("Basic "))
			up = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		if (up.length < 2 || up[0].isEmpty())
			return "E_010";
		File users = new File(root, "users.properties");
		if (!users.isFile())
			return up[1].isEmpty() ? "E_011" : vat.isEmpty() ? "E_012" : null;
		String entry = load(users).getProperty(up[0]);
		if (entry == null)
			return "E_010";
		String[] pv = entry.split(";", 2);
		if (!pv[0].equals(up[1]))
			return "E_011";
		return vat.isEmpty() || (pv.length > 1 && !Arrays.asList(pv[1].split(",")).contains(vat)) ? "E_012" : null;
	}

	/** Keeps the invoice; a well-formed FatturaPA with a new name is delivered (RC), anything else discarded (NS). */
	private Properties upload(File dir, String name, Map<String, String> q, byte[] xml) throws Exception {
		dir.mkdirs();
		int id = 1;
		for (String n : dir.list())
			if (n.endsWith(".properties"))
				id = Math.max(id, Integer.parseInt(n.substring(0, n.indexOf('.'))) + 1);
		String error = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			org.w3c.dom.Element r = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml)).getDocumentElement();
			if (!"FatturaElettronica".equals(r.getLocalName()) || r.getAttribute("versione").isEmpty())
				error = "00200 File non conforme al formato";
		} catch (Exception e) {
			error = "00200 File non conforme al formato: " + e.getMessage();
		}
		File prev = findSent(dir, null, name);
		if (error == null && prev != null && !"NS".equals(load(prev).getProperty("state")))
			error = "00002 Nome file duplicato";
		Date now = new Date();
		Properties p = props("id", String.valueOf(id), "name", name, "progId", q.getOrDefault("progId", ""), "progInvio", q.getOrDefault("progInvio", ""),
				"state", error == null ? "RC" : "NS", "sdiId", String.valueOf(id + 1000000), "sdiDate", new SimpleDateFormat("yyyyMMddHHmmss").format(now));
		if (error == null)
			p.setProperty("deliveryDate", new SimpleDateFormat("yyyyMMdd").format(now));
		else
			p.setProperty("message.0", error);
		Files.write(new File(dir, id + ".xml").toPath(), xml);
		store(p, new File(dir, id + ".properties"));
		return props("code", "E_000", "id", String.valueOf(id));
	}

	private File findSent(File dir, String id, String name) throws IOException {
		if (id != null && !id.isEmpty()) {
			File f = new File(dir, id.trim() + ".properties");
			return f.isFile() ? f : null;
		}
		File found = null;
		int best = 0;
		String[] names = dir.list();
		for (String n : names == null ? new String[0] : names)
			if (n.endsWith(".properties") && load(new File(dir, n)).getProperty("name", "").equals(name == null ? "" : name.trim())) {
				int i = Integer.parseInt(n.substring(0, n.indexOf('.')));
				if (i > best) {
					best = i;
					found = new File(dir, n);
				}
			}
		return found;
	}

	/** Received invoice files by id; ids are given in name order the first time a file is listed. */
	private List<File> received(File dir, Properties idx) throws IOException {
		File[] files = dir.listFiles((d, n) -> !n.startsWith(".") && (n.toLowerCase().endsWith(".xml") || n.toLowerCase().endsWith(".p7m")));
		List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
		list.sort((a, b) -> a.getName().compareTo(b.getName()));
		int next = Integer.parseInt(idx.getProperty(".next", "1"));
		for (File f : list)
			if (idx.getProperty(f.getName()) == null)
				idx.setProperty(f.getName(), String.valueOf(next++));
		idx.setProperty(".next", String.valueOf(next));
		if (files != null)
			store(idx, new File(dir, ".index.properties"));
		list.sort((a, b) -> Integer.parseInt(idx.getProperty(a.getName())) - Integer.parseInt(idx.getProperty(b.getName())));
		return list;
	}

	private File receivedFile(File dir, String id) throws IOException {
		Properties idx = load(new File(dir, ".index.properties"));
		for (File f : received(dir, idx))
			if (idx.getProperty(f.getName()).equals(id))
				return f;
		return null;
	}

	private Properties listReceived(File dir, boolean onlyNew, int offset, int max) throws IOException {
		Properties idx = load(new File(dir, ".index.properties"));
		List<File> list = received(dir, idx);
		if (onlyNew)
			list.removeIf(f -> idx.getProperty(f.getName() + ".downloaded") != null);
		Properties p = props("code", "E_000", "total", String.valueOf(list.size()));
		int count = 0;
		for (int i = offset; i < list.size() && count < max; i++, count++) {
			File f = list.get(i);
			p.setProperty("item." + count, idx.getProperty(f.getName()) + ";" + f.getName() + ";" + new SimpleDateFormat("yyyyMMdd").format(new Date(f.lastModified())));
		}
		p.setProperty("count", String.valueOf(count));
		return p;
	}

	private static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i + 1 < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile())
			try (FileReader r = new FileReader(f, StandardCharsets.UTF_8)) {
				p.load(r);
			}
		return p;
	}

	private static void store(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f, StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
	}

	private static void reply(HttpExchange ex, int status, Properties p) throws IOException {
		StringWriter w = new StringWriter();
		p.store(w, null);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		send(ex, status, w.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
