package it.smi.adex.itvatdeclaration.xml;

import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Frontispiece data of the periodic VAT return read from the archives (ABFIS00F, ABFIS15V, CGLQS00F, CGLQA00F)
 * by initialize, and the header updates of CGLQT00F after the XML is written. Getters give null for a blank value.
 */
public class ReadingArchivesVatDeclarationIT {

	private static String annoImposta, partitaIVA, codiceFiscale, codiceFiscaleDichiarante, codiceCaricaDichiarante,
			codiceFiscaleSocieta, cfintermediario, impegnoPrestazione, dataImpegno, firmaIntermediario, subfornitura, codiceDichiarante;

	/** progId is not needed to read the frontispiece; dataImpegnoRichiesta (ddMMyyyy) is used when CGLQS00F asks for the date at creation. */
	public static void initialize(List<String> progId, BigDecimal daMese, BigDecimal aMese, BigDecimal trimestre, BigDecimal anno,
			String dataImpegnoRichiesta) throws Exception {
		Map<String, String> company = ITVatDeclarationUtils.retrievingCompanyData();
		Map<String, String> abfis01 = new java.util.HashMap<>();
		try {
			abfis01 = ITVatDeclarationUtils.retrievingAbfis01();
		} catch (SQLException e) {
			// ABFIS15V without the declaring company's codes: those fields stay empty
		}
		Map<String, String> subject = ITVatDeclarationUtils.getSubjectDeclaration();
		annoImposta = anno.toString();
		partitaIVA = blank(company.get("PIVAABP"));
		codiceFiscale = blank(company.get("CDFIABP"));
		codiceFiscaleDichiarante = blank(company.get("CDFRABP"));
		String caricaDichiarante = blank(company.get("CDCRABP"));
		codiceCaricaDichiarante = codiceFiscaleDichiarante == null || caricaDichiarante == null
				|| "00".equals(caricaDichiarante) ? null : String.valueOf(Integer.parseInt(caricaDichiarante));
		codiceDichiarante = blank(abfis01.get("CDDIABP"));
		codiceFiscaleSocieta = blank(abfis01.get("FIDIABP"));
		boolean impegno = subject.get("IMPPRE") != null && !"0".equals(subject.get("IMPPRE"));
		cfintermediario = impegno ? blank(subject.get("CFINTE")) : null;
		impegnoPrestazione = impegno ? subject.get("IMPPRE") : null;
		firmaIntermediario = impegno && !"0".equals(subject.get("FORFIR")) ? "1" : null;
		dataImpegno = !impegno ? null : "1".equals(subject.get("RICHDTIMP")) ? blank(dataImpegnoRichiesta)
				: "1".equals(subject.get("DTIMP")) ? new SimpleDateFormat("ddMMyyyy").format(new Date()) : null;
		subfornitura = ITVatDeclarationUtils.getSubfornitura(daMese, aMese, trimestre, anno) ? "1" : null;
	}

	private static String blank(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	/** Sets the module number of the CGLQT00F rows chosen by where (e.g. " PROGID IN (1, 2)"); null blanks it. */
	public static void setNModulo(String where, String nModulo) throws SQLException {
		String sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F") + " SET NMODULO = ? WHERE " + where;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.setString(1, nModulo == null ? "" : nModulo);
			ps.executeUpdate();
		}
	}

	/** Stores the checked file in the CGLQT00F rows of supply prog and marks them sent (I). */
	public static void setXmlFile(String prog, File xmlFile) throws Exception {
		String sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGLQT00F")
				+ " SET NOMEFILE = ?, FILEBLOB = ?, STATO = 'I' WHERE PROGFILE = ?";
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
			ps.setString(1, xmlFile.getName());
			ps.setBytes(2, Files.readAllBytes(xmlFile.toPath()));
			ps.setBigDecimal(3, new BigDecimal(prog));
			ps.executeUpdate();
		}
	}

	public static String getAnnoImposta() { return annoImposta; }
	public static String getPartitaIVA() { return partitaIVA; }
	public static String getCodiceFiscale() { return codiceFiscale; }
	public static String getCodiceFiscaleDichiarante() { return codiceFiscaleDichiarante; }
	public static String getCodiceCaricaDichiarante() { return codiceCaricaDichiarante; }
	public static String getCodiceFiscaleSocieta() { return codiceFiscaleSocieta; }
	public static String getCfintermediario() { return cfintermediario; }
	public static String getImpegnoPrestazione() { return impegnoPrestazione; }
	public static String getDataImpegno() { return dataImpegno; }
	static String getFirmaIntermediario() { return firmaIntermediario; }
	static String getSubfornitura() { return subfornitura; }
	static String getCodiceDichiarante() { return codiceDichiarante; }
}
