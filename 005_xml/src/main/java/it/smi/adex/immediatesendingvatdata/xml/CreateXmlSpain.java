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
		String name = anno + String.format("%02d", Integer.parseInt(mese.trim())) + "_" + tpiv.trim() + "_" + prog;
		try {
			SuministroLR.Cabecera cabecera = new SuministroLR.Cabecera();
			cabecera.tipoComunicacion = tpiv.trim();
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
			emitidas.cabecera = recibidas.cabecera = cabecera;
			String cgetb = SqlLibrary.getInstance().getFileLibraryName("CGETB00F");
			String where = " WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ? AND STATBB <> 'I'" + whereAgg;
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement("SELECT * FROM " + cgetb + where + " ORDER BY DTFTBB, SERIBB")) {
				setKey(ps, anno, mese, tpiv, prog);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						boolean issued = rs.getString("EMRCBB").trim().equals("DTE");
						SuministroLR.Registro r = new SuministroLR.Registro();
						r.periodoLiquidacion.ejercicio = rs.getBigDecimal("ANNOBB").toPlainString();
						r.periodoLiquidacion.periodo = String.format("%02d", rs.getBigDecimal("MESEBB").intValue());
						r.idFactura.idEmisorFactura.nif = rs.getString("NIEMBB").trim();
						r.idFactura.numSerieFacturaEmisor = rs.getString("SERIBB").trim();
						r.idFactura.fechaExpedicionFacturaEmisor = date(rs.getBigDecimal("DTFTBB"));
						SuministroLR.Factura f = new SuministroLR.Factura();
						f.tipoFactura = rs.getString("TPFTBB").trim();
						f.claveRegimenEspecialOTrascendencia = rs.getString("CLSOBB").trim();
						f.importeTotal = amount(rs.getBigDecimal("IMPOBB"));
						f.descripcionOperacion = rs.getString("DSTFBB").trim();
						f.contraparte = new SuministroLR.Persona();
						f.contraparte.nombreRazon = rs.getString("DENCBB").trim();
						f.contraparte.nif = rs.getString("NICOBB").trim();
						SuministroLR.DesgloseIVA iva = new SuministroLR.DesgloseIVA();
						for (int i = 1; i <= 6; i++) {
							BigDecimal base = rs.getBigDecimal(String.format("IM%02dBB", i));
							if (base.signum() == 0)
								continue;
							SuministroLR.DetalleIVA d = new SuministroLR.DetalleIVA();
							d.tipoImpositivo = amount(rs.getBigDecimal(String.format("AL%02dBB", i)));
							d.baseImponible = amount(base);
							if (issued)
								d.cuotaRepercutida = amount(rs.getBigDecimal(String.format("IS%02dBB", i)));
							else
								d.cuotaSoportada = amount(rs.getBigDecimal(String.format("IS%02dBB", i)));
							iva.detalleIVA.add(d);
						}
						SuministroLR.Desglose desglose = new SuministroLR.Desglose();
						desglose.desgloseIVA = iva;
						if (issued) {
							desglose.tipoNoExenta = "S1";
							SuministroLR.Desglose sujeta = new SuministroLR.Desglose(), factura = new SuministroLR.Desglose();
							sujeta.noExenta = desglose;
							factura.sujeta = sujeta;
							f.tipoDesglose = new SuministroLR.Desglose();
							f.tipoDesglose.desgloseFactura = factura;
							r.facturaExpedida = f;
							emitidas.registro.add(r);
						} else {
							f.desgloseFactura = desglose;
							f.fechaRegContable = date(rs.getBigDecimal("DTRGBB"));
							f.cuotaDeducible = amount(rs.getBigDecimal("IVDTBB"));
							r.facturaRecibida = f;
							recibidas.registro.add(r);
						}
					}
				}
			}
			List<File> files = new ArrayList<>();
			if (!emitidas.registro.isEmpty())
				files.add(write(emitidas, new File(dir, name + "_E.xml")));
			if (!recibidas.registro.isEmpty())
				files.add(write(recibidas, new File(dir, name + "_R.xml")));
			try (PreparedStatement ps = StatementFactory.newPreparedStatement("UPDATE " + cgetb + " SET STATBB = 'I'" + where)) {
				setKey(ps, anno, mese, tpiv, prog);
				ps.executeUpdate();
			}
			return false;
		} catch (Exception e) {
			try {
				Files.write(new File(dir, name + ".log").toPath(), ("Errore in creazione xml: " + e).getBytes());
			} catch (Exception e1) {
				// the caller reports the error anyway
			}
			return true;
		}
	}

	private static void setKey(PreparedStatement ps, String anno, String mese, String tpiv, BigDecimal prog) throws Exception {
		ps.setBigDecimal(1, new BigDecimal(anno.trim()));
		ps.setBigDecimal(2, new BigDecimal(mese.trim()));
		ps.setString(3, tpiv.trim());
		ps.setBigDecimal(4, prog);
	}

	/** yyyyMMdd as dd-MM-yyyy. */
	private static String date(BigDecimal yyyymmdd) {
		String d = String.format("%08d", yyyymmdd.intValue());
		return d.substring(6, 8) + "-" + d.substring(4, 6) + "-" + d.substring(0, 4);
	}

	private static String amount(BigDecimal value) {
		return value.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
	}

	private static File write(Object root, File xml) throws Exception {
		Marshaller marshaller = JAXBContext.newInstance(root.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.marshal(root, xml);
		URL xsd = FrameworkUtil.getBundle(CreateXmlSpain.class) == null ? CreateXmlSpain.class.getResource("/resources/SuministroLR_2021.xsd")
				: FileLocator.resolve(ReadResources.getDatiFatturaSpainXMLXSD());
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator();
		validator.setErrorHandler(new ValidationErrorHandler());
		validator.validate(new StreamSource(xml));
		return xml;
	}
}
