// Stand-in for the Revenue Agency's site of the control procedures, as utils.ADEControlProceduresUtil downloads them: a local HTTP server (127.0.0.1) serving the association table and the control programs' jars.
package stubs.ade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The table (one JSON object a line: codiceFornitura, descrizione, link, mainControllo, mainDiagnostico) lists
 * SUPPTELEM, whose jar holds the programs (ControlProgram, DiagnosticProgram), and each supply, whose jar holds its
 * rules (fornitura.properties: an XML supply's schema, shipped with the program, or a text supply's record types).
 * Jars are packed on request from this server's own classes. Port: system property ade.stub.port (0 = any free port).
 */
public class ADEServer {

	static final String TABLE = "TabellaAssociazioniControlli.json";
	private final HttpServer server;

	public ADEServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ade", this::handle);
	}

	public static ADEServer start() throws IOException {
		ADEServer s = new ADEServer(Integer.getInteger("ade.stub.port", 0));
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Control procedures stand-in, association table on " + start().getURL());
	}

	/** The association table's address. */
	public String getURL() {
		return base() + TABLE;
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ade/";
	}

	/** Supply code and description to the rules of its control. */
	static Map<String, String[]> supplies() {
		Map<String, String[]> m = new LinkedHashMap<>();
		m.put("IVP18", new String[] { "Comunicazione liquidazioni periodiche IVA", "schema=fornituraIvp_2018_v1.xsd" });
		m.put("F24A0", new String[] { "Modello F24 telematico", "tipiRecord=AMVZ" });
		for (int yy = 21; yy <= Year.now().getValue() % 100 + 1; yy++) {
			m.put("770" + yy, new String[] { "Modello 770/20" + yy, "tipiRecord=ABDIJZ" });
			m.put("CUR" + yy, new String[] { "Certificazione unica 20" + yy, "tipiRecord=ABDHZ" });
		}
		return m;
	}

	private void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/ade/".length());
		Map<String, String[]> supplies = supplies();
		byte[] body;
		if (name.equals(TABLE)) {
			StringBuilder sb = new StringBuilder(line("SUPPTELEM", "Supporto telematico", "", ""));
			for (Map.Entry<String, String[]> e : supplies.entrySet())
				sb.append(line(e.getKey(), e.getValue()[0], ControlProgram.class.getName(), DiagnosticProgram.class.getName()));
			body = sb.toString().getBytes(StandardCharsets.UTF_8);
		} else if (name.equals("SUPPTELEM.jar"))
			body = jar(null, ControlProgram.class.getSimpleName() + ".class", DiagnosticProgram.class.getSimpleName() + ".class");
		else if (name.endsWith(".jar") && supplies.containsKey(name.substring(0, name.length() - 4))) {
			String code = name.substring(0, name.length() - 4), rules = supplies.get(code)[1];
			body = jar("codice=" + code + "\n" + rules + "\n", rules.startsWith("schema=") ? rules.substring(7) : null);
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private String line(String code, String description, String control, String diagnostic) {
		return String.format("{\"codiceFornitura\": \"%s\", \"descrizione\": \"%s\", \"link\": [\"%s%s.jar\"], \"mainControllo\": \"%s\", \"mainDiagnostico\": \"%s\"}%n",
				code, description, base(), code, control, diagnostic);
	}

	/**
	 * A jar holding the rules (as fornitura.properties, if given) and the named files: classes of this package, or
	 * else the program's shipped schemas.
	 */
	private static byte[] jar(String rules, String... files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			if (rules != null) {
				jar.putNextEntry(new JarEntry("fornitura.properties"));
				jar.write(rules.getBytes(StandardCharsets.ISO_8859_1));
			}
			for (String f : files) {
				if (f == null)
					continue;
				boolean cls = f.endsWith(".class");
				jar.putNextEntry(new JarEntry(cls ? "stubs/ade/" + f : f));
				try (InputStream in = ADEServer.class.getResourceAsStream(cls ? f : "/resources/ItVatDeclaration/" + f)) {
					in.transferTo(jar);
				}
			}
		}
		return bytes.toByteArray();
	}
}
