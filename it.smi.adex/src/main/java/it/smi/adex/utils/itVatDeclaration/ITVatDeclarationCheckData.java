/*
 * Checks period VAT totals computed elsewhere against the figures stored for the same year and
 * period in a table resolved through SqlLibrary. checkData first calls retrievalData, which loads
 * one matching row into static fields. It then tests five map entries against those fields and
 * collects an error code for each mismatch. Both methods share the static fields, so a result
 * depends on the last retrieval made by any caller.
 */
package it.smi.adex.utils.itVatDeclaration;

import it.smi.adex.enums.ItErrorMsgType;
import it.smi.adex.enums.ItVPReferenceEnum;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ITVatDeclarationCheckData {

	/**
	 * Amounts from the last row read. They stay at zero until a row is found, and they keep their
	 * earlier values when a later read finds none.
	 */
	private static BigDecimal IVAesi = BigDecimal.ZERO;
	private static BigDecimal IVAdet = BigDecimal.ZERO;
	private static BigDecimal IVAdovp = BigDecimal.ZERO;
	private static BigDecimal IVAdovn = BigDecimal.ZERO;
	private static BigDecimal acconto = BigDecimal.ZERO;
	private static BigDecimal IVAdavers = BigDecimal.ZERO;
	private static BigDecimal IVAacredito = BigDecimal.ZERO;
	/**
	 * True only when the last retrievalData matched a row; checkData runs no comparison while it
	 * is false.
	 */
	private static Boolean exsGalieo = false;
	private static String errore = "";

	@SneakyThrows
	public static void retrievalData(BigDecimal anno, BigDecimal periodo) throws SQLException {
		StringBuffer query = new StringBuffer()
								.append("SELECT * ")
								.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CGIVP00F")).append(" ")
								.append("WHERE FLDEVP ='S' AND AAOPVP = ? AND MMOPVP = ?");
		String queryString = query.toString();
		try(PreparedStatement queryStmt=StatementFactory.newReadOnlyPreparedStatement(queryString)) {
			queryStmt.setBigDecimal(1, anno);
			queryStmt.setBigDecimal(2, periodo);
			try(ResultSet rsDownloadReport = queryStmt.executeQuery();) {
				// Only the first matching row is read; any further rows are ignored.
				if (rsDownloadReport.next()) {
					exsGalieo = true;
					IVAesi = rsDownloadReport.getBigDecimal("IVESVP");	//! IVA ESIGIBILE PERIODO
					IVAdet = rsDownloadReport.getBigDecimal("IVDTVP");	//! IVA DETRATTA PERIODO
					IVAdovp = rsDownloadReport.getBigDecimal("IVDBVP");	//! IVA DOVUTA PERIODO POSITIVA
					IVAdovn = rsDownloadReport.getBigDecimal("IVCRVP");	//! IVA DOVUTA PERIODO NEGATIVA
					acconto = rsDownloadReport.getBigDecimal("ACVEVP");	//! ACCONTO VERSATO IN SEDE ANALITICA
					IVAdavers = rsDownloadReport.getBigDecimal("IVDVVP");	//! IVA A DEBITO VERSATO O A CREDITO UTILIZZATO
					IVAacredito = rsDownloadReport.getBigDecimal("SDICVP");	//! IVA A CREDITO
				}else {
					exsGalieo = false;
				}
			}
		} catch (Exception e) {
			// Any failure becomes an SQLException whose message holds the original exception's
			// text and the query; the original is not attached as its cause.
			throw new SQLException("errore in reperimento informazioni da Galileo per controlli: " + e + ", causato da sql: " + queryString);
		}
	}
	
	/**
	 * Returns the codes IT01 to IT05 in that order, each followed by a semicolon, or an empty
	 * string when everything matches or no row exists. Each VP key used must be present in
	 * totalMap and each compared column must be non-null, or a NullPointerException is thrown.
	 */
	public static String checkData(Map<String, BigDecimal> totalMap, BigDecimal anno, BigDecimal periodo) throws SQLException {
		retrievalData(anno,periodo);
		errore = "";
		if(exsGalieo) {
			//	! IVA ESIGIBILE PERIODO
			if( totalMap.get(ItVPReferenceEnum.VP4.getValue()).compareTo(IVAesi) != 0 ){
				errore = errore.concat(ItErrorMsgType.IT01.getValue() + ";");
			}
			
			//	! IVA DETRATTA PERIODO
			if( totalMap.get(ItVPReferenceEnum.VP5.getValue()).compareTo(IVAdet) != 0 ){
				errore = errore.concat(ItErrorMsgType.IT02.getValue() + ";");
			}
	
			//	! IVA DOVUTA PERIODO
			if (totalMap.get(ItVPReferenceEnum.VP6.getValue()).signum() == 1 ) {
				if( totalMap.get(ItVPReferenceEnum.VP6.getValue()).compareTo(IVAdovp) != 0){
					errore = errore.concat(ItErrorMsgType.IT03.getValue() + ";");
				}
			} else if (totalMap.get(ItVPReferenceEnum.VP6.getValue()).signum() == -1 ){
				if (totalMap.get(ItVPReferenceEnum.VP6.getValue()).abs().compareTo(IVAdovn) != 0){
					errore = errore.concat(ItErrorMsgType.IT03.getValue() + ";");
				}
			}
			
			//! ACCONTO VERSATO IN SEDE ANALITICA
			if( totalMap.get(ItVPReferenceEnum.VP13.getValue()).compareTo(acconto) != 0 ){
				errore = errore.concat(ItErrorMsgType.IT04.getValue() + ";");
			}
			
			//	! IVA A DEBITO VERSATA O A CREDITO UTILIZZATO
			if (totalMap.get(ItVPReferenceEnum.VP14.getValue()).signum() == 1 ) {
				if( totalMap.get(ItVPReferenceEnum.VP14.getValue()).compareTo(IVAdavers) != 0 ){
					errore = errore.concat(ItErrorMsgType.IT05.getValue() + ";");
				}
	
			} else if (totalMap.get(ItVPReferenceEnum.VP14.getValue()).signum() == -1 ){
				if (totalMap.get(ItVPReferenceEnum.VP14.getValue()).abs().compareTo(IVAacredito) != 0){
					errore = errore.concat(ItErrorMsgType.IT05.getValue() + ";");
				}
			}
		}
		return errore;
	}
}
