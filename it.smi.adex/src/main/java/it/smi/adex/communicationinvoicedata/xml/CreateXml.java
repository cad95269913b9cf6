/*
 * Builds the invoice-data XML for the extracted documents and writes it to files in the configured
 * directory. createXml reads the company's VAT number and fiscal code once, then makes two passes,
 * issued ("E") and received ("R"). Each pass queries the joined document rows, groups them by
 * counterpart through soggetto, fills one body per document with summaries from riepiloghi, and
 * records each document's key in docs. write then marshals one DatiFattura, checks its size,
 * validates it against the schema and, when asked, stamps the documents with file name and
 * position. Annulment extractions produce one small file per document instead.
 */
package it.smi.adex.communicationinvoicedata.xml;

import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.vatdeclarationgb.xml.ValidationErrorHandler;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes the communication of invoice data of the selected extractions (CGDTC00F documents joined to their
 * CGDTB00F customer or supplier, CGDTD00F VAT summaries) into the directory of the preferences, validated against
 * datiFattura_v2.1.xsd: one DTE file for issued and one DTR file for received documents, or one ANN file per
 * document of an annulment extraction (type A). With updateDB the documents are marked sent with file and position.
 */
public class CreateXml {

	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes, compared in write with the length of the marshalled file.
	 */
	private static final long MAX_SIZE = 5 * 1024 * 1024;

	/**
	 * whereExtract selects the documents to send on CGDTB00F/CGDTC00F columns with one CLFOBB placeholder per
	 * extraction (n of them); where, whereB and whereIDFICC are the other key forms of the same selection. Returns ""
	 * when done, "E" on an error (written to a .log file in the directory), "S" when a file exceeds 5 MB.
	 */
	public static String createXml(String where, String whereExtract, String whereB, String whereIDFICC, int n, String tpiv, boolean updateDB) {
		// Resolved before the try so the catch block can write its log into the same directory;
		// base is the prefix of every file name, data files and log alike.
		String dir = SettingsUtils.getInstance().getNoIxServiceDirectoryPathComDatiFat();
		String base = "IT" + SettingsUtils.getInstance().getIdFiscale() + "_DF_";
		try {
			String ana = "";
			// Only the first row of ABFIS00F is read, joined as "PIVAFI;CDFIFI"; with no row ana
			// stays "" and idCodice becomes the empty string.
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement("SELECT PIVAFI, CDFIFI FROM " + SqlLibrary.getInstance().getFileLibraryName("ABFIS00F"));
					ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					ana = rs.getString("PIVAFI").trim() + ";" + rs.getString("CDFIFI").trim();
			}
			// The same Soggetto object serves both passes: cedente of the DTE and cessionario of
			// the DTR.
			DatiFattura.Soggetto ditta = new DatiFattura.Soggetto();
			ditta.identificativiFiscali.idFiscaleIVA = new DatiFattura.IdFiscaleIVA();
			ditta.identificativiFiscali.idFiscaleIVA.idPaese = "IT";
			ditta.identificativiFiscali.idFiscaleIVA.idCodice = ana.split(";", -1)[0];
			// split with limit -1 keeps a trailing empty field, so "X;" gives ["X", ""] and an
			// empty fiscal code becomes null and is left out. The isEmpty test comes first because
			// "" splits to one element and index 1 would throw.
			ditta.identificativiFiscali.codiceFiscale = ana.isEmpty() || ana.split(";", -1)[1].isEmpty() ? null : ana.split(";", -1)[1];
			String result = "";
			// Issued documents first, then received; an error or an oversized file in the first
			// pass returns before the second pass runs.
			for (String emrc : new String[] { "E", "R" }) {
				// Counterparts keyed by CONTBB, documents by their four-part id; LinkedHashMap
				// keeps query order, which sets both the order in the XML and the positions
				// written back.
				Map<String, DatiFattura.Soggetto> soggetti = new LinkedHashMap<>();
				Map<String, Object[]> docs = new LinkedHashMap<>();
				// The n placeholders of whereExtract come before the EMRCCC one, which is why
				// EMRCCC is bound at n + 1.
				String sql = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") + " JOIN "
						+ SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " ON ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB"
						+ " AND PROGCC = PROGBB AND CONTCC = CONTBB WHERE (" + whereExtract + ") AND EMRCCC = ? ORDER BY CONTBB, DTDCCC, NRDCCC";
				try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
					// Each extraction placeholder gets "C" in the issued pass and "F" in the
					// received pass; e.g. with n = 2 and emrc "R", parameters 1 and 2 are "F" and
					// parameter 3 is "DTR".
					for (int i = 1; i <= n; i++)
						ps.setString(i, emrc.equals("E") ? "C" : "F");
					ps.setString(n + 1, "DT" + emrc);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							// The first row of a CONTBB builds the counterpart from column block 2
							// when issued or block 1 when received; later rows of the same CONTBB
							// reuse it. soggetto wraps SQL errors as unchecked because this lambda
							// cannot throw checked ones.
							DatiFattura.Soggetto s = soggetti.computeIfAbsent(rs.getString("CONTBB"), k -> soggetto(rs, emrc.equals("E") ? "2" : "1"));
							DatiFattura.Body body = new DatiFattura.Body();
							body.datiGenerali.tipoDocumento = rs.getString("TPDCCC").trim();
							body.datiGenerali.data = date(rs.getBigDecimal("DTDCCC"));
							body.datiGenerali.numero = rs.getString("NDOCCC").trim();
							// The registration date is written only for received documents.
							if (emrc.equals("R"))
								body.datiGenerali.dataRegistrazione = date(rs.getBigDecimal("DTRGCC"));
							// One more query per document reads its VAT summaries while rs stays
							// on the current row.
							riepiloghi(rs, body);
							(emrc.equals("E") ? s.bodyDTE : s.bodyDTR).add(body);
							// Key TPGICC|AAPRCC|NONPCC|ANNUCC, value {ANNOCC, MESECC, TPIVCC,
							// PROGCC, trimmed IDFOCC, POSOCC}; write splits the key and reads
							// these slots to build its UPDATE, so both layouts must change
							// together. A repeated key replaces the value but keeps its first
							// position.
							docs.put(rs.getString("TPGICC") + "|" + rs.getString("AAPRCC") + "|" + rs.getBigDecimal("NONPCC") + "|" + rs.getBigDecimal("ANNUCC"),
									new Object[] { rs.getBigDecimal("ANNOCC"), rs.getBigDecimal("MESECC"), rs.getString("TPIVCC"), rs.getBigDecimal("PROGCC"),
											rs.getString("IDFOCC").trim(), rs.getBigDecimal("POSOCC") });
						}
					}
				}
				// A pass with no documents writes no file.
				if (docs.isEmpty())
					continue;
				// Annulment: one file per document, each naming the earlier file and position it
				// cancels; the counterparts and bodies built above are not used.
				if (tpiv.trim().equals("A")) {
					for (Map.Entry<String, Object[]> doc : docs.entrySet()) {
						DatiFattura df = header();
						df.ann = new DatiFattura.Ann();
						df.ann.idFile = (String) doc.getValue()[4];
						// A zero POSOCC leaves Posizione out of the file.
						df.ann.posizione = ((BigDecimal) doc.getValue()[5]).signum() == 0 ? null : ((BigDecimal) doc.getValue()[5]).toBigInteger();
						// Map.of builds a one-entry map, so each annulled document is written back
						// with position 1.
						result = write(df, dir, base, Map.of(doc.getKey(), doc.getValue()), updateDB);
						if (!result.isEmpty())
							return result;
					}
					continue;
				}
				// Issued: the company is the single cedente and the counterparts are the
				// cessionari; received is the mirror image.
				DatiFattura df = header();
				if (emrc.equals("E")) {
					df.dte = new DatiFattura.Dte();
					df.dte.cedentePrestatore = ditta;
					df.dte.cessionarioCommittente.addAll(soggetti.values());
				} else {
					df.dtr = new DatiFattura.Dtr();
					df.dtr.cessionarioCommittente = ditta;
					df.dtr.cedentePrestatore.addAll(soggetti.values());
				}
				// One file holds every counterpart and document of the pass.
				result = write(df, dir, base, docs, updateDB);
				if (!result.isEmpty())
					return result;
			}
			// Reached only when every write returned "" or both passes were empty, so the result
			// here is "".
			return result;
		} catch (Exception e) {
			// SQL, JAXB, schema and number-format failures all end here; Files.write truncates by
			// default, so the log holds only the latest error.
			try {
				Files.write(new File(dir, base + "errori.log").toPath(), ("Errore in creazione xml: " + e).getBytes());
			} catch (Exception e1) {
				// the caller reports "E" anyway
			}
			return "E";
		}
	}

	/**
	 * Returns a DatiFattura with only the version set, unless the preference charge code is a
	 * nonzero number; then the declarant header carries the fiscal id and that code. E.g. "" or
	 * "0" gives no header, "2" gives Carica 2, and a non-numeric code throws so createXml returns
	 * "E".
	 */
	private static DatiFattura header() {
		DatiFattura df = new DatiFattura();
		String carica = SettingsUtils.getInstance().getChargeCode();
		if (carica != null && !carica.isEmpty() && new BigDecimal(carica).signum() != 0) {
			df.header = new DatiFattura.Header();
			df.header.dichiarante.codiceFiscale = SettingsUtils.getInstance().getIdFiscale();
			df.header.dichiarante.carica = new BigInteger(carica);
		}
		return df;
	}

	/** The counterpart: block 2 of CGDTB00F (customer) for issued, block 1 (supplier) for received documents. */
	private static DatiFattura.Soggetto soggetto(ResultSet rs, String k) {
		try {
			DatiFattura.Soggetto s = new DatiFattura.Soggetto();
			// IdFiscaleIVA is written only when the VAT column is not blank, its country taken
			// from the CIS column of the same block; k picks the block, e.g. "2" reads PIV2BB,
			// CIS2BB and CDF2BB.
			if (!rs.getString("PIV" + k + "BB").trim().isEmpty()) {
				s.identificativiFiscali.idFiscaleIVA = new DatiFattura.IdFiscaleIVA();
				s.identificativiFiscali.idFiscaleIVA.idPaese = rs.getString("CIS" + k + "BB").trim();
				s.identificativiFiscali.idFiscaleIVA.idCodice = rs.getString("PIV" + k + "BB").trim();
			}
			s.identificativiFiscali.codiceFiscale = text(rs, "CDF" + k + "BB");
			s.altriDatiIdentificativi = new DatiFattura.AltriDati();
			s.altriDatiIdentificativi.denominazione = text(rs, "DEN" + k + "BB");
			s.altriDatiIdentificativi.nome = text(rs, "NOM" + k + "BB");
			s.altriDatiIdentificativi.cognome = text(rs, "COG" + k + "BB");
			// Sede is created only when an address exists; its other parts may still be null and
			// are then omitted.
			if (text(rs, "IND" + k + "BB") != null) {
				DatiFattura.Sede sede = s.altriDatiIdentificativi.sede = new DatiFattura.Sede();
				sede.indirizzo = text(rs, "IND" + k + "BB");
				sede.numeroCivico = text(rs, "NUM" + k + "BB");
				sede.cap = text(rs, "CAP" + k + "BB");
				sede.comune = text(rs, "COM" + k + "BB");
				sede.provincia = text(rs, "PRO" + k + "BB");
				sede.nazione = text(rs, "NAZ" + k + "BB");
			}
			// Both lists start empty; createXml fills only the one matching the pass, and an empty
			// list produces no elements.
			s.bodyDTE = new java.util.ArrayList<>();
			s.bodyDTR = new java.util.ArrayList<>();
			return s;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the CGDTD00F summaries of one document, in IDRGDD order, and adds one Riepilogo per
	 * row to body.
	 */
	private static void riepiloghi(ResultSet doc, DatiFattura.Body body) throws Exception {
		String sql = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTD00F") + " WHERE ANNODD = ? AND MESEDD = ? AND TPIVDD = ?"
				+ " AND PROGDD = ? AND TPGIDD = ? AND AAPRDD = ? AND NONPDD = ? AND ANNUDD = ? ORDER BY IDRGDD";
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql)) {
			int k = 0;
			// The eight key values are copied from the document row in the order of the WHERE
			// placeholders, keeping their JDBC types.
			for (String c : new String[] { "ANNOCC", "MESECC", "TPIVCC", "PROGCC", "TPGICC", "AAPRCC", "NONPCC", "ANNUCC" })
				ps.setObject(++k, doc.getObject(c));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					DatiFattura.Riepilogo r = new DatiFattura.Riepilogo();
					// setScale(2) without a rounding mode throws ArithmeticException when a value
					// has nonzero digits past the second decimal; 22 becomes 22.00.
					r.imponibileImporto = rs.getBigDecimal("IMIPDD").setScale(2);
					r.imposta.imposta = rs.getBigDecimal("IMPODD").setScale(2);
					r.imposta.aliquota = rs.getBigDecimal("ALIQDD").setScale(2);
					r.natura = text(rs, "NATUDD");
					// A zero DETRDD leaves Detraibile out; any other value is written with two
					// decimals.
					r.detraibile = rs.getBigDecimal("DETRDD").signum() == 0 ? null : rs.getBigDecimal("DETRDD").setScale(2);
					r.deducibile = text(rs, "DEDUDD");
					// Exigibility is a document column, so every summary of the document repeats
					// it.
					r.esigibilitaIVA = text(doc, "ESIGCC");
					body.datiRiepilogo.add(r);
				}
			}
		}
	}

	/** Marshals, validates and, with updateDB, marks the documents sent; "" when done, "S" when over 5 MB. */
	private static String write(DatiFattura df, String dir, String base, Map<String, Object[]> docs, boolean updateDB) throws Exception {
		// The suffix is System.nanoTime modulo 36^5 written in base 36, padded with zeros to five
		// characters and upper-cased; e.g. a remainder of 35 gives "0000Z". The name without
		// ".xml" is also what CDFRCC receives.
		String name = base + String.format("%5s", Long.toString(System.nanoTime() % 60466176L, 36)).replace(' ', '0').toUpperCase();
		File xml = new File(dir, name + ".xml");
		// The file is marshalled before the size check because its length is known only once
		// written.
		Marshaller marshaller = JAXBContext.newInstance(DatiFattura.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.marshal(df, xml);
		// An oversized file is deleted and none of its documents is updated.
		if (xml.length() > MAX_SIZE) {
			xml.delete();
			return "S";
		}
		// Outside an OSGi bundle the schema is read from the classpath; inside one, the bundle
		// resource is resolved to a URL the SchemaFactory can open.
		URL xsd = FrameworkUtil.getBundle(CreateXml.class) == null ? CreateXml.class.getResource("/resources/datiFattura_v2.1.xsd")
				: FileLocator.resolve(ReadResources.getDatiFatturaXMLXSD());
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator();
		validator.setErrorHandler(new ValidationErrorHandler());
		// Validation runs on the written file before any database update, so if validate throws,
		// no document of this file is marked.
		validator.validate(new StreamSource(xml));
		if (updateDB) {
			String sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") + " SET STATCC = 'I', NMFLCC = ?, CDFRCC = ?, POSICC = ?"
					+ " WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = ? AND PROGCC = ? AND TPGICC = ? AND AAPRCC = ? AND NONPCC = ? AND ANNUCC = ?";
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
				// pos counts from 1 in docs order, giving each document its place in the file.
				int pos = 0;
				for (Map.Entry<String, Object[]> doc : docs.entrySet()) {
					// split takes a regular expression, hence the escaped pipe.
					String[] key = doc.getKey().split("\\|");
					// Eleven values for the three SET and eight WHERE placeholders, in order;
					// NONPCC and ANNUCC are rebuilt from their text in the key.
					Object[] v = { xml.getName(), name, BigDecimal.valueOf(++pos), v(doc, 0), v(doc, 1), v(doc, 2), v(doc, 3), key[0], key[1],
							new BigDecimal(key[2]), new BigDecimal(key[3]) };
					for (int k = 0; k < v.length; k++)
						ps.setObject(k + 1, v[k]);
					ps.executeUpdate();
				}
			}
		}
		return "";
	}

	/**
	 * Slot i of a docs value: 0 ANNOCC, 1 MESECC, 2 TPIVCC, 3 PROGCC.
	 */
	private static Object v(Map.Entry<String, Object[]> doc, int i) {
		return doc.getValue()[i];
	}

	/**
	 * Trimmed column text, or null when blank so that JAXB omits the element.
	 */
	private static String text(ResultSet rs, String column) throws Exception {
		String s = rs.getString(column).trim();
		return s.isEmpty() ? null : s;
	}

	/** yyyyMMdd as yyyy-MM-dd. */
	private static String date(BigDecimal yyyymmdd) {
		// Zero-padding to eight digits keeps the slices aligned; e.g. 1020304 becomes "01020304"
		// and then "0102-03-04".
		String d = String.format("%08d", yyyymmdd.intValue());
		return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8);
	}
}
