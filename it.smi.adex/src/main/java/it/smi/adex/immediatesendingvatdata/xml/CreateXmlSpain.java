/*
 * Reads one extraction's header row and its unsent document rows, maps each row into the
 * SuministroLR JAXB tree and writes at most two files: rows with EMRCBB "DTE" go to the _E file
 * and every other row goes to the _R file. createXml drives the whole run. iva builds the VAT
 * lines, sujeta wraps them in the Sujeta/NoExenta levels, and idOtro, text, date and amount
 * convert single columns. The files are written and validated before the UPDATE marks the rows
 * sent, so an exception at any earlier step leaves them unsent for a later run and a .log is
 * written instead.
 */
package it.smi.adex.immediatesendingvatdata.xml;

import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.vatdeclarationgb.xml.ValidationErrorHandler;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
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

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes the SII files of one extraction (CGETA00F header, CGETB00F documents not yet sent): one
 * SuministroLRFacturasEmitidas for the issued (DTE) and one SuministroLRFacturasRecibidas for the received (DTR)
 * documents, validated against SuministroLR_2021.xsd; the documents written are marked sent (STATBB 'I').
 */
public class CreateXmlSpain {

	/**
	 * whereAgg narrows the documents (" AND (...)" on CGETB00F columns, or ""). Returns true when a file could not be
	 * written; the reason goes to a .log file beside it in the Spain directory of the preferences.
	 */
	public static boolean createXml(String anno, String mese, String tpiv, BigDecimal prog, boolean xmlError, String whereAgg) {
		String dir = SettingsUtils.getInstance().getNoIxServiceDirectoryPathSpain();
		// mese is trimmed and zero-padded to two digits, and prog is printed with
		// BigDecimal.toString: anno "A", mese " 7", tpiv "T " and prog 12 give "A07_T_12". anno is
		// used here untrimmed, unlike in setKey.
		String name = anno + String.format("%02d", Integer.parseInt(mese.trim())) + "_" + tpiv.trim() + "_" + prog;
		// Every failure below, including a missing header, a bad number in the key or a null
		// column hit by trim, ends in the catch: it writes the .log and returns true.
		try {
			SuministroLR.Cabecera cabecera = new SuministroLR.Cabecera();
			cabecera.tipoComunicacion = tpiv.trim();
			// The header is read on the same four-part key as the documents; without a header row
			// the method throws before any file is written.
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement("SELECT DENOAA, PIVAAA FROM "
					+ SqlLibrary.getInstance().getFileLibraryName("CGETA00F") + " WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ?")) {
				setKey(ps, anno, mese, tpiv, prog);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						throw new Exception("testata CGETA00F non trovata");
					cabecera.titular.nombreRazon = rs.getString("DENOAA").trim();
					cabecera.titular.nif = rs.getString("PIVAAA").trim();
				}
			}
			SuministroLR.FacturasEmitidas emitidas = new SuministroLR.FacturasEmitidas();
			SuministroLR.FacturasRecibidas recibidas = new SuministroLR.FacturasRecibidas();
			// One Cabecera object serves both roots; each root is marshalled on its own, so
			// sharing it only means both files carry the same header.
			emitidas.cabecera = recibidas.cabecera = cabecera;
			String cgetb = SqlLibrary.getInstance().getFileLibraryName("CGETB00F");
			// The same WHERE text feeds both the SELECT and the final UPDATE, so the rows marked
			// 'I' are matched by the same key, status and whereAgg filter. STATBB <> 'I' keeps
			// rows already sent out of a new run. whereAgg is appended as it is, so it must start
			// with " AND" or be empty.
			String where = " WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ? AND STATBB <> 'I'" + whereAgg;
			// The sort by document date, then series, becomes the order of the registro elements
			// in each file.
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement("SELECT * FROM " + cgetb + where + " ORDER BY DTFTBB, SERIBB")) {
				setKey(ps, anno, mese, tpiv, prog);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						// Any value other than "DTE" is treated as a received document.
						boolean issued = rs.getString("EMRCBB").trim().equals("DTE");
						SuministroLR.Registro r = new SuministroLR.Registro();
						r.periodoLiquidacion.ejercicio = rs.getBigDecimal("ANNOBB").toPlainString();
						// MESEBB 3 becomes "03", because the period is always two digits.
						r.periodoLiquidacion.periodo = String.format("%02d", rs.getBigDecimal("MESEBB").intValue());
						// text turns a blank NIF into null, and idOtro returns null when the NIF
						// is present. The two are therefore exclusive, and because null fields are
						// not written, exactly one of NIF and IDOtro appears.
						r.idFactura.idEmisorFactura.nif = text(rs, "NIEMBB");
						r.idFactura.idEmisorFactura.idOtro = idOtro(rs, "EM");
						r.idFactura.numSerieFacturaEmisor = rs.getString("SERIBB").trim();
						r.idFactura.fechaExpedicionFacturaEmisor = date(rs.getBigDecimal("DTFTBB"));
						SuministroLR.Factura f = new SuministroLR.Factura();
						f.tipoFactura = rs.getString("TPFTBB").trim();
						f.claveRegimenEspecialOTrascendencia = rs.getString("TPO1BB").trim();
						f.importeTotal = amount(rs.getBigDecimal("IMPOBB"));
						f.descripcionOperacion = rs.getString("DSUPBB").trim();
						f.contraparte = new SuministroLR.Persona();
						f.contraparte.nombreRazon = rs.getString("DENCBB").trim();
						f.contraparte.nif = text(rs, "NICOBB");
						f.contraparte.idOtro = idOtro(rs, "CO");
						if (issued) {
							// goods (or the whole invoice) in AL/IM/IS, services in AS/IS/SS 21-26 when split by operation type (DESGBB "DO")
							SuministroLR.Desglose entrega = sujeta(rs.getString("CLSOBB"), iva(rs, true, 1, "AL", "IM", "IS"));
							f.tipoDesglose = new SuministroLR.Desglose();
							// With "DO", services come from column groups 21 to 26 with subjection
							// type CLS2BB, and goods come from groups 1 to 6 with CLSOBB. A side
							// with no non-zero base is null and is omitted.
							if (rs.getString("DESGBB").trim().equals("DO")) {
								f.tipoDesglose.desgloseTipoOperacion = new SuministroLR.Desglose();
								f.tipoDesglose.desgloseTipoOperacion.prestacionServicios = sujeta(rs.getString("CLS2BB"), iva(rs, true, 21, "AS", "IS", "SS"));
								f.tipoDesglose.desgloseTipoOperacion.entrega = entrega;
							} else
								f.tipoDesglose.desgloseFactura = entrega;
							r.facturaExpedida = f;
							emitidas.registro.add(r);
						} else {
							// Received documents carry the VAT lines directly in DesgloseFactura,
							// with no Sujeta/NoExenta levels, and iva fills cuotaSoportada for
							// them.
							f.desgloseFactura = new SuministroLR.Desglose();
							f.desgloseFactura.desgloseIVA = iva(rs, false, 1, "AL", "IM", "IS");
							f.fechaRegContable = date(rs.getBigDecimal("DTRGBB"));
							f.cuotaDeducible = amount(rs.getBigDecimal("IVDTBB"));
							r.facturaRecibida = f;
							recibidas.registro.add(r);
						}
					}
				}
			}
			List<File> files = new ArrayList<>();
			// A file is written only for a group that has rows. An extraction with nothing unsent
			// writes no file, still runs the UPDATE, and returns false.
			if (!emitidas.registro.isEmpty())
				files.add(write(emitidas, new File(dir, name + "_E.xml")));
			if (!recibidas.registro.isEmpty())
				files.add(write(recibidas, new File(dir, name + "_R.xml")));
			// This runs only after every file has been written and validated, because any
			// exception from write jumps past it to the catch.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement("UPDATE " + cgetb + " SET STATBB = 'I'" + where)) {
				setKey(ps, anno, mese, tpiv, prog);
				ps.executeUpdate();
			}
			return false;
		} catch (Exception e) {
			// Files.write with no options creates or overwrites the log. Its text is the
			// exception's toString, encoded in the platform's default charset.
			try {
				Files.write(new File(dir, name + ".log").toPath(), ("Errore in creazione xml: " + e).getBytes());
			} catch (Exception e1) {
				// the caller reports the error anyway
			}
			return true;
		}
	}

	/**
	 * The parameters follow the column order of both WHERE clauses: year, month, type,
	 * progressive. anno and mese are trimmed and parsed as BigDecimal, so a non-numeric value
	 * throws here.
	 */
	private static void setKey(PreparedStatement ps, String anno, String mese, String tpiv, BigDecimal prog) throws Exception {
		ps.setBigDecimal(1, new BigDecimal(anno.trim()));
		ps.setBigDecimal(2, new BigDecimal(mese.trim()));
		ps.setString(3, tpiv.trim());
		ps.setBigDecimal(4, prog);
	}

	/** The VAT lines with a base of the six groups from the first: rate, base and quota columns named prefix + number + "BB". */
	private static SuministroLR.DesgloseIVA iva(ResultSet rs, boolean issued, int first, String rate, String base, String quota) throws Exception {
		SuministroLR.DesgloseIVA iva = new SuministroLR.DesgloseIVA();
		// Scans six column groups from first: with first 1, base "IM" and i 3, the column read is
		// IM03BB; with first 21 the groups are 21 to 26.
		for (int i = first; i < first + 6; i++) {
			BigDecimal b = rs.getBigDecimal(String.format("%s%02dBB", base, i));
			// A zero base means the group is unused, and it adds no DetalleIVA.
			if (b.signum() == 0)
				continue;
			SuministroLR.DetalleIVA d = new SuministroLR.DetalleIVA();
			d.tipoImpositivo = amount(rs.getBigDecimal(String.format("%s%02dBB", rate, i)));
			d.baseImponible = amount(b);
			// Both branches read the same quota column; only the target element differs between
			// issued (repercutida) and received (soportada).
			if (issued)
				d.cuotaRepercutida = amount(rs.getBigDecimal(String.format("%s%02dBB", quota, i)));
			else
				d.cuotaSoportada = amount(rs.getBigDecimal(String.format("%s%02dBB", quota, i)));
			iva.detalleIVA.add(d);
		}
		return iva;
	}

	/** Sujeta/NoExenta with the subjection type (S1, S2) and the lines, or null without lines. */
	private static SuministroLR.Desglose sujeta(String tipoNoExenta, SuministroLR.DesgloseIVA iva) {
		// Returning null rather than an empty level lets the caller omit Entrega or
		// PrestacionServicios entirely when it has no lines.
		if (iva.detalleIVA.isEmpty())
			return null;
		SuministroLR.Desglose noExenta = new SuministroLR.Desglose(), sujeta = new SuministroLR.Desglose(), d = new SuministroLR.Desglose();
		noExenta.tipoNoExenta = tipoNoExenta.trim();
		noExenta.desgloseIVA = iva;
		sujeta.noExenta = noExenta;
		d.sujeta = sujeta;
		return d;
	}

	/** The foreign identification (columns CI, TP, ID + k + BB) of a party without a Spanish NIF (NI + k + BB), else null. */
	private static SuministroLR.IDOtro idOtro(ResultSet rs, String k) throws Exception {
		// k selects the party: "EM" for the issuer, "CO" for the counterpart. The columns read are
		// NIEMBB, CIEMBB, TPEMBB, IDEMBB or their CO forms.
		if (text(rs, "NI" + k + "BB") != null)
			return null;
		SuministroLR.IDOtro o = new SuministroLR.IDOtro();
		// A blank country code becomes null and is omitted, while the type and id are kept even
		// when they are blank after trimming.
		o.codigoPais = text(rs, "CI" + k + "BB");
		o.idType = rs.getString("TP" + k + "BB").trim();
		o.id = rs.getString("ID" + k + "BB").trim();
		return o;
	}

	private static String text(ResultSet rs, String column) throws Exception {
		// Blank text becomes null so that JAXB writes no element for it.
		String s = rs.getString(column).trim();
		return s.isEmpty() ? null : s;
	}

	/** yyyyMMdd as dd-MM-yyyy. */
	private static String date(BigDecimal yyyymmdd) {
		// Padding to eight digits keeps a short value aligned: 1020304 becomes "01020304" and
		// gives "04-03-0102".
		String d = String.format("%08d", yyyymmdd.intValue());
		return d.substring(6, 8) + "-" + d.substring(4, 6) + "-" + d.substring(0, 4);
	}

	private static String amount(BigDecimal value) {
		// Two decimals with HALF_UP: 21 gives "21.00" and 10.005 gives "10.01".
		return value.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
	}

	private static File write(Object root, File xml) throws Exception {
		Marshaller marshaller = JAXBContext.newInstance(root.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		// The file is marshalled first, and the file on disk is then validated.
		marshaller.marshal(root, xml);
		// When there is no OSGi bundle, the schema comes from the classpath. Inside OSGi, the
		// bundle URL from ReadResources is resolved by FileLocator to a URL the SchemaFactory can
		// open.
		URL xsd = FrameworkUtil.getBundle(CreateXmlSpain.class) == null ? CreateXmlSpain.class.getResource("/resources/SuministroLR_2021.xsd")
				: FileLocator.resolve(ReadResources.getDatiFatturaSpainXMLXSD());
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator();
		// Whatever ValidationErrorHandler throws propagates to createXml, which then skips the
		// UPDATE.
		validator.setErrorHandler(new ValidationErrorHandler());
		validator.validate(new StreamSource(xml));
		return xml;
	}
}
