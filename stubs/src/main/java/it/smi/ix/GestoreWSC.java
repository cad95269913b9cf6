// Stand-in for the maker's invoice send manager (it.smi.ix): builds the FatturaPA XML from the FTPA*55F tables, checks it against the XSD and hands it to the connector or the no-service folder.
package it.smi.ix;

import it.smi.adex.utils.FatturaPAInt;
import it.smi.adex.utils.GestoreWS;
import it.smi.adex.utils.PerspectiveNameEnum;
import it.smi.adex.utils.WebSuiteConnector;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.ixutils.Base36;
import it.smi.adex.utils.ixutils.DB;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class GestoreWSC implements GestoreWS {

	private static final String NS = "http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2";
	private final Connection con;
	private final WebSuiteConnector wsc;

	public GestoreWSC(Connection con, WebSuiteConnector wsc) {
		this.con = con;
		this.wsc = wsc;
	}

	/** Generated invoice: file name, progressivo invio, XML, private (B2B) or PA. */
	static class Fattura implements FatturaPAInt {
		int id;
		String nome;
		String progInvio;
		byte[] xml;
		boolean privato;
		Path file;

		public Integer getProgID() {
			return id;
		}

		public Path getFatturaPAXML() {
			return file;
		}

		public String getProgInvio() {
			return progInvio;
		}
	}

	@Override
	public Map<Integer, Exception> elabora(List<Integer> progIDs, boolean anteprima, boolean anteprimaJava, boolean integration) {
		Map<Integer, Exception> res = new HashMap<>();
		for (Integer id : progIDs) {
			try {
				Fattura f = crea(id);
				List<String> errori = valida(f.xml);
				if (anteprima) {
					anteprima(f);
					res.put(id, null);
					continue;
				}
				String stato = DB.getInvoiceStatus(id);
				if (!errori.isEmpty()) {
					DB.updateStatus(con, "E", id);
					DB.writeError(id, errori);
					throw new Exception("XML della fattura non valido: " + errori.get(0));
				}
				if (!SettingsUtils.getInstance().useFatturaService(f.privato)) {
					File dir = cartella(f.privato, integration);
					if (dir == null)
						throw new Exception("Percorso di salvataggio XML inesistente");
					Files.write(new File(dir, f.nome).toPath(), f.xml);
					DB.updateStatus("V", id, f.nome, f.progInvio, "", "", stato);
				} else {
					if (!stato.matches("T|E|R"))
						throw new Exception("Fattura in stato " + stato + ": trasmissione non consentita");
					f.file = new File(IXSuiteConnector.store("out"), f.nome).toPath();
					Files.write(f.file, f.xml);
					if (!wsc.isLoggedIn())
						wsc.login();
					if (!DB.setInvoiceStatusAndExtId("A", id, stato, "PENDING"))
						throw new Exception("Fattura già in trasmissione");
					wsc.uploadFattura(f);
				}
				res.put(id, null);
			} catch (Exception e) {
				res.put(id, e);
			}
		}
		return res;
	}

	@Override
	public String zippa(int progID, boolean integration) throws Exception {
		Fattura f = crea(progID);
		File dir = cartella(f.privato, integration);
		File zip = new File(dir != null ? dir : IXSuiteConnector.store("zip"), f.nome.replace(".xml", ".zip"));
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry(f.nome));
			zos.write(f.xml);
			zos.putNextEntry(new ZipEntry("errori.txt"));
			zos.write(DB.getFtError(progID).getBytes(StandardCharsets.UTF_8));
		}
		return zip.getAbsolutePath();
	}

	private static File cartella(boolean privato, boolean integration) {
		String path = SettingsUtils.getInstance().getNoIxServiceDirectoryPath(
				integration ? PerspectiveNameEnum.INFAT : privato ? PerspectiveNameEnum.FTE : PerspectiveNameEnum.FTEPA);
		return path != null && new File(path.trim()).isDirectory() ? new File(path.trim()) : null;
	}

	private void anteprima(Fattura f) throws Exception {
		File xml = File.createTempFile("anteprima_", "_" + f.nome);
		Files.write(xml.toPath(), f.xml);
		File out = xml;
		URL xsl = getClass().getClassLoader().getResource("resources/fatturapa_v1.2.xsl");
		if (xsl != null) {
			out = new File(xml.getPath().replace(".xml", ".html"));
			TransformerFactory.newInstance().newTransformer(new StreamSource(xsl.toString())).transform(new StreamSource(xml), new StreamResult(out));
		}
		org.eclipse.swt.program.Program.launch(out.getAbsolutePath());
	}

	private static List<String> valida(byte[] xml) throws Exception {
		List<String> errori = new ArrayList<>();
		URL xsd = GestoreWSC.class.getClassLoader().getResource("resources/fatturapa_v1.2.xsd");
		if (xsd == null)
			return errori;
		Validator v = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator();
		v.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) {
				errori.add(e.getMessage());
			}

			public void fatalError(SAXParseException e) {
				errori.add(e.getMessage());
			}
		});
		v.validate(new StreamSource(new ByteArrayInputStream(xml)));
		return errori;
	}

	// ---------------------------------------------------------------- XML

	private List<Map<String, String>> rows(String table, String where, Object... params) throws SQLException {
		List<Map<String, String>> list = new ArrayList<>();
		try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(table) + " WHERE " + where)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Map<String, String> m = new LinkedHashMap<>();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
						m.put(rs.getMetaData().getColumnName(c).toUpperCase(), rs.getString(c) == null ? "" : rs.getString(c).trim());
					list.add(m);
				}
			}
		}
		return list;
	}

	Fattura crea(int id) throws Exception {
		List<Map<String, String>> ti = rows(DB.INTESTAZIONE, "PROGID = ?", id);
		List<Map<String, String>> corpi = rows(DB.CORPO_FATTURA, "PROGID = ? ORDER BY PROGFATT", id);
		if (ti.isEmpty() || corpi.isEmpty())
			throw new Exception("Dati della fattura " + id + " non trovati");
		Map<String, String> t = ti.get(0);
		Fattura f = new Fattura();
		f.id = id;
		f.privato = "R".equals(t.get("PAOPRIV"));
		String formato = or(t.get("FORMTRAS"), f.privato ? "FPR12" : "FPA12");
		f.progInvio = or(t.get("PROGRESS"), new Base36().convert(id));
		String paeseTra = or(t.get("IDPAETRA"), or(t.get("IDPAECED"), "IT"));
		String codTra = or(t.get("IDCODTRA"), t.get("IDCODCED"));
		f.nome = paeseTra + codTra + "_" + f.progInvio + ".xml";

		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = d.createElementNS(NS, "p:FatturaElettronica");
		root.setAttribute("versione", formato);
		d.appendChild(root);
		Element h = add(root, "FatturaElettronicaHeader");
		Element dt = add(h, "DatiTrasmissione");
		idFiscale(add(dt, "IdTrasmittente"), paeseTra, codTra);
		text(dt, "ProgressivoInvio", f.progInvio);
		text(dt, "FormatoTrasmissione", formato);
		text(dt, "CodiceDestinatario", or(t.get("CODIDEST"), f.privato ? "0000000" : "999999"));
		opt(dt, "PECDestinatario", t.get("MAILPEC"));
		Element ced = add(h, "CedentePrestatore");
		Element da = add(ced, "DatiAnagrafici");
		idFiscale(add(da, "IdFiscaleIVA"), or(t.get("IDPAECED"), "IT"), t.get("IDCODCED"));
		opt(da, "CodiceFiscale", t.get("CODFICED"));
		anagrafica(da, t, "CED");
		text(da, "RegimeFiscale", or(t.get("REGIFISC"), "RF01"));
		sede(add(ced, "Sede"), t, "CED");
		Element ces = add(h, "CessionarioCommittente");
		da = add(ces, "DatiAnagrafici");
		if (!t.getOrDefault("IDCODCES", "").isEmpty())
			idFiscale(add(da, "IdFiscaleIVA"), or(t.get("IDPAECES"), "IT"), t.get("IDCODCES"));
		opt(da, "CodiceFiscale", t.get("CODFICES"));
		anagrafica(da, t, "CES");
		sede(add(ces, "Sede"), t, "CES");

		for (Map<String, String> c : corpi) {
			Element b = add(root, "FatturaElettronicaBody");
			Element dg = add(add(b, "DatiGenerali"), "DatiGeneraliDocumento");
			text(dg, "TipoDocumento", or(c.get("TIPODOCU"), "TD01"));
			text(dg, "Divisa", or(c.get("DIVISA"), "EUR"));
			String data = c.getOrDefault("DATAFATT", "");
			text(dg, "Data", data.length() == 8 ? data.substring(0, 4) + "-" + data.substring(4, 6) + "-" + data.substring(6) : data);
			text(dg, "Numero", c.get("NUMEFATT"));
			if (!c.getOrDefault("IMPOTOT", "").isEmpty())
				text(dg, "ImportoTotaleDocumento", importo(c.get("IMPOTOT")));
			Element bs = add(b, "DatiBeniServizi");
			Map<String, BigDecimal[]> riepilogo = new LinkedHashMap<>();
			for (Map<String, String> l : rows(DB.DETTAGLIO_LINEA_ARTICOLO, "PROGID = ? AND PROGFATT = ? ORDER BY LINEA", id, c.get("PROGFATT"))) {
				Element dl = add(bs, "DettaglioLinee");
				text(dl, "NumeroLinea", new BigDecimal(l.get("LINEA")).toBigInteger().toString());
				text(dl, "Descrizione", l.get("DESCARTI"));
				text(dl, "PrezzoUnitario", importo(l.get("PREZZOUNI")));
				text(dl, "PrezzoTotale", importo(l.get("PREZZOTOT")));
				text(dl, "AliquotaIVA", importo(l.get("ALIQUOIVA")));
				opt(dl, "Natura", l.get("NATURARIG"));
				BigDecimal[] r = riepilogo.computeIfAbsent(importo(l.get("ALIQUOIVA")) + ";" + l.getOrDefault("NATURARIG", ""), k -> new BigDecimal[] { BigDecimal.ZERO });
				r[0] = r[0].add(new BigDecimal(or(l.get("PREZZOTOT"), "0")));
			}
			List<Map<String, String>> riep = rows(DB.RIEPILOGO_IVA, "PROGID = ? AND PROGFATT = ? ORDER BY PROGRIGA", id, c.get("PROGFATT"));
			if (riep.isEmpty())
				for (Map.Entry<String, BigDecimal[]> r : riepilogo.entrySet()) {
					String[] k = r.getKey().split(";", -1);
					BigDecimal imposta = r.getValue()[0].multiply(new BigDecimal(k[0])).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
					riep.add(Map.of("IVATOT", k[0], "NATURATOT", k[1], "IMPOIMPO", r.getValue()[0].toPlainString(), "IMPOSTA", imposta.toPlainString(), "RIFENORM", ""));
				}
			for (Map<String, String> r : riep) {
				Element dr = add(bs, "DatiRiepilogo");
				text(dr, "AliquotaIVA", importo(r.get("IVATOT")));
				opt(dr, "Natura", r.get("NATURATOT"));
				text(dr, "ImponibileImporto", importo(r.get("IMPOIMPO")));
				text(dr, "Imposta", importo(r.get("IMPOSTA")));
				opt(dr, "RiferimentoNormativo", r.get("RIFENORM"));
			}
		}
		Transformer tr = TransformerFactory.newInstance().newTransformer();
		tr.setOutputProperty(OutputKeys.INDENT, "yes");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		tr.transform(new DOMSource(d), new StreamResult(bos));
		f.xml = bos.toByteArray();
		return f;
	}

	private static String or(String v, String def) {
		return v == null || v.isEmpty() ? def : v;
	}

	private static String importo(String v) {
		return new BigDecimal(or(v, "0")).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static Element add(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}

	private static void text(Element parent, String name, String value) {
		add(parent, name).setTextContent(value == null ? "" : value);
	}

	private static void opt(Element parent, String name, String value) {
		if (value != null && !value.isEmpty())
			text(parent, name, value);
	}

	private static void idFiscale(Element e, String paese, String codice) {
		text(e, "IdPaese", paese);
		text(e, "IdCodice", codice);
	}

	private static void anagrafica(Element da, Map<String, String> t, String s) {
		Element a = add(da, "Anagrafica");
		if (!t.getOrDefault("DENOM" + s, "").isEmpty())
			text(a, "Denominazione", t.get("DENOM" + s));
		else {
			text(a, "Nome", t.get("NOME" + s));
			text(a, "Cognome", t.get("COGNO" + s));
		}
	}

	private static void sede(Element e, Map<String, String> t, String s) {
		text(e, "Indirizzo", t.get("INDI" + s));
		text(e, "CAP", t.get("CAP" + s));
		text(e, "Comune", t.get("COMU" + s));
		opt(e, "Provincia", t.get("PROV" + s));
		text(e, "Nazione", or(t.get("NAZI" + s), "IT"));
	}
}
