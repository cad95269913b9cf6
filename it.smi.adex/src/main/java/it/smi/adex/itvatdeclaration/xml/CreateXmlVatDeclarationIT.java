/*
 * Builds a Fornitura from two sources: the frontispiece values that
 * ReadingArchivesVatDeclarationIT.initialize loads into its static fields, and the CGLQT00F rows
 * whose PROGID is in the given list, with one Modulo per row in MESE, TRIMESTRE order. It then
 * takes the next PROGFILE number, marshals the supply to a file named from the fiscal code and
 * that number, and validates it against the schema. A failure in writing or validating is logged
 * and returns "E" with no row changed. Only after validation passes are the rows updated, each
 * with the shared PROGFILE and its own module number, so the table and the file agree on the
 * module order.
 */
package it.smi.adex.itvatdeclaration.xml;

import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.vatdeclarationgb.xml.ValidationErrorHandler;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes the periodic VAT return supply (one Modulo per confirmed CGLQT00F row) into the directory of the
 * preferences, validates it against fornituraIvp_2018_v1.xsd and records the supply number, module numbers and
 * frontispiece in those rows.
 */
public class CreateXmlVatDeclarationIT {

	private static final Logger log = Logger.getLogger(CreateXmlVatDeclarationIT.class);

	/** Returns "supplyNumber;filePath", or "E" when nothing could be written. */
	public static String createXml(List<String> progid, BigDecimal daMese, BigDecimal aMese, BigDecimal trimestre, BigDecimal anno,
			String dataImpegno) throws Exception {
		// An empty list returns before initialize runs; going on would build an IN () clause with
		// no placeholders.
		if (progid.isEmpty())
			return "E";
		String cglqt = SqlLibrary.getInstance().getFileLibraryName("CGLQT00F");
		// initialize must run before any getter below, because the getters only read the static
		// fields it sets.
		ReadingArchivesVatDeclarationIT.initialize(progid, daMese, aMese, trimestre, anno, dataImpegno);
		Fornitura fornitura = new Fornitura();
		Fornitura.Frontespizio f = fornitura.comunicazione.frontespizio;
		f.codiceFiscale = ReadingArchivesVatDeclarationIT.getCodiceFiscale();
		f.annoImposta = ReadingArchivesVatDeclarationIT.getAnnoImposta();
		f.partitaIVA = ReadingArchivesVatDeclarationIT.getPartitaIVA();
		f.cfDichiarante = ReadingArchivesVatDeclarationIT.getCodiceFiscaleDichiarante();
		f.codiceCaricaDichiarante = ReadingArchivesVatDeclarationIT.getCodiceCaricaDichiarante();
		f.codiceFiscaleSocieta = ReadingArchivesVatDeclarationIT.getCodiceFiscaleSocieta();
		f.cfIntermediario = ReadingArchivesVatDeclarationIT.getCfintermediario();
		f.impegnoPresentazione = ReadingArchivesVatDeclarationIT.getImpegnoPrestazione();
		f.dataImpegno = ReadingArchivesVatDeclarationIT.getDataImpegno();
		f.firmaIntermediario = ReadingArchivesVatDeclarationIT.getFirmaIntermediario();

		List<BigDecimal> progidModuli = new ArrayList<>();
		// One placeholder per id, e.g. three ids give "?, ?, ?". Each id must parse as a number,
		// or new BigDecimal throws NumberFormatException.
		String in = String.join(", ", progid.stream().map(p -> "?").toArray(String[]::new));
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement("SELECT * FROM " + cglqt + " WHERE PROGID IN (" + in + ") ORDER BY MESE, TRIMESTRE")) {
			for (int i = 0; i < progid.size(); i++)
				ps.setBigDecimal(i + 1, new BigDecimal(progid.get(i)));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Fornitura.Modulo m = new Fornitura.Modulo();
					// Module numbers count from 1 in the order the rows arrive: the first row is
					// module 1 and the third is module 3.
					m.numeroModulo = BigInteger.valueOf(fornitura.comunicazione.datiContabili.modulo.size() + 1);
					// A row with a non-zero TRIMESTRE is quarterly and gets only Trimestre;
					// otherwise only Mese is set, so just one of the two elements is written.
					if (rs.getBigDecimal("TRIMESTRE").signum() != 0)
						m.trimestre = rs.getBigDecimal("TRIMESTRE").toBigInteger();
					else
						m.mese = rs.getBigDecimal("MESE").toBigInteger();
					m.subfornitura = ReadingArchivesVatDeclarationIT.getSubfornitura();
					// A blank or "0" VP1EECC leaves the element out; any other code is written
					// trimmed.
					m.eventiEccezionali = rs.getString("VP1EECC").trim().isEmpty() || rs.getString("VP1EECC").trim().equals("0") ? null : rs.getString("VP1EECC").trim();
					// A flag, not an amount: "1" when VP1OSTR is non-zero, omitted otherwise.
					m.operazioniStraordinarie = rs.getBigDecimal("VP1OSTR").signum() != 0 ? "1" : null;
					m.totaleOperazioniAttive = amount(rs.getBigDecimal("VP2OATT"));
					m.totaleOperazioniPassive = amount(rs.getBigDecimal("VP3OPASS"));
					m.ivaEsigibile = amount(rs.getBigDecimal("VP4IVESIG"));
					m.ivaDetratta = amount(rs.getBigDecimal("VP5IVDETR"));
					// Due and credit VAT come from two separate columns; amount writes each as a
					// positive value, or omits it when zero.
					m.ivaDovuta = amount(rs.getBigDecimal("VP6IVDOVP"));
					m.ivaCredito = amount(rs.getBigDecimal("VP6IVDOVN"));
					m.debitoPrecedente = amount(rs.getBigDecimal("VP7DEBPP"));
					m.creditoPeriodoPrecedente = amount(rs.getBigDecimal("VP8CREPP"));
					m.creditoAnnoPrecedente = amount(rs.getBigDecimal("VP9CREAP"));
					m.versamentiAutoUE = amount(rs.getBigDecimal("VP10VERUE"));
					m.creditiImposta = amount(rs.getBigDecimal("VP11CREIMP"));
					m.interessiDovuti = amount(rs.getBigDecimal("VP12INTDOV"));
					// The method code is written as an integer, e.g. 2.00 gives "2"; zero omits
					// it.
					m.metodo = rs.getBigDecimal("VP13MTDAC").signum() != 0 ? rs.getBigDecimal("VP13MTDAC").toBigInteger().toString() : null;
					m.acconto = amount(rs.getBigDecimal("VP13ACCDOV"));
					m.importoDaVersare = amount(rs.getBigDecimal("VP14IVVERP"));
					m.importoACredito = amount(rs.getBigDecimal("VP14IVVERN"));
					fornitura.comunicazione.datiContabili.modulo.add(m);
					// Each PROGID is kept at the same index as its Modulo, so in the update loop
					// index i gets module number i + 1.
					progidModuli.add(rs.getBigDecimal("PROGID"));
				}
			}
		}

		BigDecimal progFile;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement("SELECT MAX(PROGFILE) AS PROGFILE FROM " + cglqt);
				ResultSet rs = ps.executeQuery()) {
			// The next supply number is the table maximum plus one, e.g. 41 gives 42. MAX yields
			// NULL on an empty table, which gives 1.
			progFile = (rs.next() && rs.getBigDecimal("PROGFILE") != null ? rs.getBigDecimal("PROGFILE") : BigDecimal.ZERO).add(BigDecimal.ONE);
		}
		// The number is padded to five digits, e.g. 42 gives <codiceFiscale>_LI_00042.xml.
		File xml = new File(SettingsUtils.getInstance().getDirectoryPathITVatDeclaration(),
				f.codiceFiscale + "_LI_" + String.format("%05d", progFile.intValue()) + ".xml");
		try {
			Marshaller marshaller = JAXBContext.newInstance(Fornitura.class).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(fornitura, xml);
			// Outside an OSGi bundle getBundle returns null and the schema is read from the class
			// path; inside one, the bundle resource URL is resolved through FileLocator.
			URL xsd = FrameworkUtil.getBundle(CreateXmlVatDeclarationIT.class) == null
					? CreateXmlVatDeclarationIT.class.getResource("/resources/ItVatDeclaration/fornituraIvp_2018_v1.xsd")
					: FileLocator.resolve(ReadResources.getVatDeclarationITfornituraXSD());
			Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator();
			validator.setErrorHandler(new ValidationErrorHandler());
			validator.validate(new StreamSource(xml));
		} catch (Exception e) {
			// Any file already written stays on disk, but CGLQT00F is left untouched and the
			// caller gets "E".
			log.error("Errore in creazione/validazione xml " + xml + ": " + e);
			return "E";
		}

		String update = "UPDATE " + cglqt + " SET PROGFILE = ?, NMODULO = ?, CFINTE = ?, DTIMP = ?, IMPPRE = ?, FORFIR = ?, FLAGSUB = ?,"
				+ " CDFRABP = ?, PIVAABP = ?, CDCRABP = ?, CDFIABP = ?, CDDIABP = ?, FIDIABP = ? WHERE PROGID = ?";
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(update)) {
			for (int i = 0; i < progidModuli.size(); i++) {
				// The values follow the placeholders of update in order, and the last one fills
				// WHERE PROGID. The module number is stored as the text of i + 1.
				Object[] values = { progFile, String.valueOf(i + 1), f.cfIntermediario, f.dataImpegno, f.impegnoPresentazione,
						f.firmaIntermediario, ReadingArchivesVatDeclarationIT.getSubfornitura(), f.cfDichiarante, f.partitaIVA,
						f.codiceCaricaDichiarante, f.codiceFiscale, ReadingArchivesVatDeclarationIT.getCodiceDichiarante(),
						f.codiceFiscaleSocieta, progidModuli.get(i) };
				// Null values, such as a blank field from initialize, are stored as empty strings
				// rather than SQL NULL.
				for (int k = 0; k < values.length; k++)
					ps.setObject(k + 1, values[k] == null ? "" : values[k]);
				ps.executeUpdate();
			}
		}
		// On success the result is "number;path", e.g. "42;<dir>/<codiceFiscale>_LI_00042.xml".
		return progFile + ";" + xml.getPath();
	}

	/** Non-zero amounts as "1234,56"; zero gives null so the element is left out. */
	private static String amount(BigDecimal value) {
		// The sign is dropped, the scale is set to 2 with HALF_UP, and the point becomes a comma:
		// -1234.565 gives "1234,57", and 0.00 gives null.
		return value == null || value.signum() == 0 ? null : value.abs().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString().replace('.', ',');
	}
}
