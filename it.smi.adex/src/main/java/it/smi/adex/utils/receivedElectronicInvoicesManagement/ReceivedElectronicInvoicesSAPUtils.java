package it.smi.adex.utils.receivedElectronicInvoicesManagement;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Assegnazione estremi contabili for SAP firms. The supplier account that ReceivedElectronicInvoicesSAPReimDB
 * writes into FTXCI00F.CONTO (the SAP supplier code from GOFFE00F) is looked up among the first rows of the
 * registrations in CGMOV00F on a purchase VAT registry, matching document number and date.
 */
public class ReceivedElectronicInvoicesSAPUtils {

	private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesSAPUtils.class);

	private static final String C_FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
	private static final String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");
	private static final String C_CGMOV00F = SqlLibrary.getInstance().getFileLibraryName("CGMOV00F");
	private static final String C_SMTAB00F = SqlLibrary.getInstance().getFileLibraryName("SMTAB00F");

	/**
	 * Invoices still without an operation number (NONPFF = 0, as the SAP check list counts them), with a
	 * supplier account, downloaded and to be accounted, each with the one registration that matches it.
	 * A registration earlier than the receipt date only fits a self-billed invoice (A, CC).
	 */
	private static final String selectInvoices = "SELECT FF.PROGID, FF.PROGFATT, MIN(AAPRCM) AS ANNO, MIN(TPGICM) AS REGISTRO,"
			+ " MIN(NONPCM) AS NUMERO, MIN(DTRGCM) AS DATAREG, MIN(NPROCM) AS PROTOC FROM " + C_FTXCF00F + " FF"
			+ " INNER JOIN " + C_FTXCI00F + " FI ON FF.PROGID = FI.PROGID"
			+ " INNER JOIN " + C_CGMOV00F + " ON (CASE WHEN CONSCM <> '' THEN CONSCM ELSE CONTCM END) = FI.CONTO"
			+ " AND DTDOCM = FF.DATAFATT AND TRIM(UPPER(NDOCCM)) = TRIM(UPPER(FF.NUMEFATT)) AND NRRGCM = 1 AND TPGICM <> ''"
			+ " AND (FF.ATTRIDOC IN ('A', 'CC') OR DTRGCM >= FI.DATARICE)"
			+ " INNER JOIN " + C_SMTAB00F + " ON TPGICM = XCODTB AND XTIPTB = '01GI' AND SUBSTR(XDATTB, 57, 1) = 'A'"
			+ " WHERE FF.NONPFF = 0 AND FF.ATTRIDOC NOT IN ('AN', 'DN', 'PM') AND FI.CONTO <> '' AND FI.DOWNLOAD = 'S'"
			+ " GROUP BY FF.PROGID, FF.PROGFATT HAVING COUNT(*) = 1 ORDER BY FF.PROGID DESC, FF.PROGFATT";

	private static final String selectAssigned = "SELECT COUNT(*) AS CONT FROM " + C_FTXCF00F
			+ " WHERE AAPRFF = ? AND TPGIFF = ? AND NONPFF = ?";

	/**
	 * Writes the registration found for each invoice through ReimDB.protocolUpdate, skipping a registration
	 * already given to another invoice, and returns how many invoices were assigned.
	 */
	public static int retrieveInvoices(IProgressMonitor monitor) throws Exception {
		List<Object[]> found = new ArrayList<Object[]>();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectInvoices);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				found.add(new Object[] { rs.getBigDecimal("PROGID"), rs.getBigDecimal("PROGFATT"), rs.getString("ANNO").trim(),
						rs.getString("REGISTRO").trim(), rs.getBigDecimal("NUMERO"), rs.getBigDecimal("DATAREG"), rs.getBigDecimal("PROTOC") });
			}
		}
		monitor.beginTask("Assegnazione estremi contabili...", found.size());
		int assigned = 0;
		for (Object[] f : found) {
			if (monitor.isCanceled()) break;
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(selectAssigned)) {
				ps.setString(1, (String) f[2]);
				ps.setString(2, (String) f[3]);
				ps.setBigDecimal(3, (BigDecimal) f[4]);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next() && rs.getInt("CONT") != 0) {
						monitor.worked(1);
						continue;
					}
				}
			}
			ReimDB.protocolUpdate((BigDecimal) f[0], (BigDecimal) f[1], (String) f[2], (String) f[3], (BigDecimal) f[4],
					(BigDecimal) f[5], (BigDecimal) f[6]);
			assigned++;
			monitor.worked(1);
		}
		log.debug("Estremi contabili assegnati: " + assigned);
		monitor.done();
		return assigned;
	}
}
