/*
 * Counts the records of a given year in FTMOV00F and MGMOF00F that are still incomplete and turns
 * each non-zero count into an error code from VatDepositErrorMsgEnum. The constructor does all the
 * work by calling checkData, which picks SQL fragments by installed version and receipt settings.
 * It then runs four COUNT(*) queries in a fixed order: invoices, DDT, receptions and receipts.
 * Each query that finds rows appends its code and ";" to the shared concatenateCodesError field,
 * which getConcatenateCodesError returns afterwards, and which stays empty when no query matches.
 */
package it.smi.adex.utils.itVatDeclaration;

import it.smi.adex.enums.VatDepositErrorMsgEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CheckPreExtractionWithActualMethod {
	private final String FTMOV = "FTMOV00F";
	private final String MGMOF = "MGMOF00F";
	/**
	 * Filled in place by the four presence checks and reset at the start of checkData. It can only
	 * be read once the constructor has returned, because any failure propagates out of the
	 * constructor.
	 */
	private String concatenateCodesError;

	public CheckPreExtractionWithActualMethod(BigDecimal year, boolean isQuarter) throws Exception {
		checkData(year, isQuarter);
	}

	/**
	 * Metodo che riceve in input l'anno e la tipologia di
	 * liquidazione (trimestrale/mensile). Raccoglie i codici di errore se
	 * saranno presenti registrazioni non complete.
	 * 
	 * @param year
	 * @param isQuarter
	 * @throws Exception
	 */

	private void checkData(BigDecimal year, boolean isQuarter) throws Exception {
		// Reset first because every presence check appends with concat, which would throw on a
		// null string.
		concatenateCodesError = "";
		String periodicity = isQuarter ? "trimestrale" : "mensile";
		String filterDate = getFilterDate(year, isQuarter);
		try {
			// Each WHERE fragment chosen below must start with " WHERE ", because the queries
			// append their other conditions as " AND ..." right after it. An empty fragment is
			// only tolerated for receipts, whose query is then skipped.
			String joinOnCstab = "", joinOnCstabForReceipts = "";

			String excludeInvoicesProforma = "", includeNotes = "", includeReceipts = "";
			// The two version strings are compared lexicographically. At or below V800000 the
			// document type is read straight from TDOCFM and the DDT query gets no CSTAB join.
			// Above it, CSTAB is joined on '01DD' plus TDOCFM, and the type is character 10 of
			// F00002.
			if (ITVatDeclarationUtils.getGalileoVersion().toString()
					.compareTo(AbstractInstaller.SmiVersion.V800000.toString()) <= 0) {
				excludeInvoicesProforma = " WHERE TDOCFM <> 'P'";
				includeNotes = " WHERE TDOCFM = 'B'";
				// isInclusionRowsReceipt wins when both receipt settings are on. With neither
				// setting on, includeReceipts stays empty.
				if (SettingsUtils.getInstance().isInclusionRowsReceipt()) {
					includeReceipts = " WHERE TDOCFM = 'S'";
				} else if (SettingsUtils.getInstance().isInclusionRowOfAccountingOfReceipts()) {
					joinOnCstabForReceipts = new StringBuilder(" INNER JOIN ")
							.append(SqlLibrary.getInstance().getFileLibraryName("CSTAB"))
							.append(" ON K00001 = CONCAT('01DD', TDOCFM)").toString();

					// Filtriamo per gli scontrini ancora non contabilizzati
					includeReceipts = " WHERE SUBSTR(F00002, 54, 1) = 'C'";
				}
			} else {
				joinOnCstab = new StringBuilder(" INNER JOIN ")
						.append(SqlLibrary.getInstance().getFileLibraryName("CSTAB"))
						.append(" ON K00001 = CONCAT('01DD', TDOCFM)").toString();
				joinOnCstabForReceipts = joinOnCstab;
				excludeInvoicesProforma = " WHERE SUBSTR(F00002, 10, 1) <> 'P'";
				includeNotes = " WHERE SUBSTR(F00002, 10, 1) = 'B'";
				if (SettingsUtils.getInstance().isInclusionRowsReceipt()) {
					includeReceipts = " WHERE SUBSTR(F00002, 10, 1) = 'S'";
				} else if (SettingsUtils.getInstance().isInclusionRowOfAccountingOfReceipts()) {
					// Filtriamo per gli scontrini ancora non contabilizzati
					includeReceipts = " WHERE SUBSTR(F00002, 54, 1) = 'C'";
				}
			}
			// Fatture emesse ma non contabilizzate
			presenceCheckInvoicesIssuedNotAccounted(year, filterDate, periodicity, excludeInvoicesProforma);

			// DDT stampati e fatturabili ma non ancora fatturati
			presenceCheckDDTPrintedAndBillableButNotInvoicedYet(year, filterDate, periodicity, joinOnCstab,
					includeNotes);

			// Ricevimenti con fattura non contabilizzate
			presenceCheckUnaccountedForReceptions(year, filterDate, periodicity);

			// Scontrini stampati
			presenceCheckPrintedReceipts(year, filterDate, periodicity, joinOnCstabForReceipts, includeReceipts);

		} catch (Exception ex) {
			// Only the message is carried over, so the original exception's type and stack trace
			// are not attached to the new one.
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Appends fixed month-day digits to the year's string form. For year 2024 this gives "BETWEEN
	 * 20241001 AND 20241220" when quarterly and "BETWEEN 20241201 AND 20241220" when monthly, and
	 * each query places the clause after its own date column.
	 */
	private String getFilterDate(BigDecimal year, boolean isQuarter) {
		StringBuilder filterDate = null;
		if (isQuarter) {
			filterDate = new StringBuilder("BETWEEN ").append(year).append("1001 AND ").append(year).append("1220");
		} else {
			filterDate = new StringBuilder("BETWEEN ").append(year).append("1201 AND ").append(year).append("1220");
		}
		return filterDate.toString();
	}

	private void presenceCheckInvoicesIssuedNotAccounted(BigDecimal year, String filterDate, String periodicity,
			String excludeInvoicesProforma) throws Exception {
		// This query always joins CSTAB itself, whatever joinOnCstab holds, so on older versions
		// the TDOCFM test and the F00002 test both apply. It also requires FLSFFM set, FLCGFM
		// blank, character 54 of F00002 other than 'C', and an NRFTFM other than 0 and 9999999.
		StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(FTMOV)).append(" INNER JOIN ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CSTAB"))
				.append(" ON K00001 = CONCAT('01DD', TDOCFM)").append(excludeInvoicesProforma)
				.append(" AND SUBSTR(F00002, 54, 1) <> 'C'")
				.append(" AND FLSFFM <> '' AND FLCGFM = '' AND NRFTFM <> 0 AND NRFTFM <> 9999999").append(" AND DTIVFM ")
				.append(filterDate);
		try {
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(query.toString());
					ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// A non-zero count appends the CDERR1 value followed by ";". A zero count
					// leaves the field unchanged.
					concatenateCodesError = concatenateCodesError.concat(rs.getInt(1) != 0
							? new StringBuilder(String.valueOf(VatDepositErrorMsgEnum.CDERR1.getValue()))
									.append(";").toString()
							: "");
				}
			}
		} catch (Exception ex) {
			// Wraps any failure, SQL errors included, in a message that names the year and
			// periodicity; checkData then rethrows it once more.
			throw new Exception(
					"Errore in verifica presenza fatture emesse ma non contabilizzate, per anno " + year
							+ " e periodicità liquidazione " + periodicity + ", causato da " + ex.getMessage());
		}
	}
	
	
	private void presenceCheckDDTPrintedAndBillableButNotInvoicedYet(BigDecimal year, String filterDate,
			String periodicity, String joinOnCstab, String includeNotes) throws Exception {
		// The date tested falls back from DTIVFM to DTTRFM to DTBOFM and takes the first non-zero
		// one, so a row with DTIVFM 0 and DTTRFM 20241005 is judged on 20241005. On older versions
		// joinOnCstab is empty, so no join is made here.
		StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(FTMOV)).append(joinOnCstab).append(includeNotes)
				.append(" AND FLSFFM = '' AND FLSBFM <> '' AND NRFTFM <> 9999999")
				.append(" AND CASE WHEN DTIVFM <> 0 THEN DTIVFM ELSE")
				.append(" CASE WHEN DTTRFM <> 0 THEN DTTRFM ELSE DTBOFM END END ").append(filterDate);
		try {
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(query.toString());
					ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					concatenateCodesError = concatenateCodesError.concat(rs.getInt(1) != 0
							? new StringBuilder(String.valueOf(VatDepositErrorMsgEnum.CDERR2.getValue()))
									.append(";").toString()
							: "");
				}
			}
		} catch (Exception ex) {
			throw new Exception(
					"Errore in verifica presenza DDT stampati e fatturabili ma non ancora fatturati, per anno " + year
							+ " e periodicità liquidazione " + periodicity + ", causato da " + ex.getMessage());
		}
	}

	private void presenceCheckUnaccountedForReceptions(BigDecimal year, String filterDate, String periodicity)
			throws Exception {
		// Receptions come from MGMOF00F with no join or version-dependent fragment, so this query
		// carries its own WHERE.
		StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(MGMOF))
				.append(" WHERE FLCGMF = '' AND NRFTMF <> 0 AND NRFTMF <> 9999999").append(" AND DTFTMF ")
				.append(filterDate);
		try {
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(query.toString());
					ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					concatenateCodesError = concatenateCodesError.concat(rs.getInt(1) != 0
							? new StringBuilder(String.valueOf(VatDepositErrorMsgEnum.CDERR3.getValue()))
									.append(";").toString()
							: "");
				}
			}
		} catch (Exception ex) {
			throw new Exception(
					"Errore in verifica presenza ricevimenti con fattura non contabilizzati, per anno " + year
							+ " e periodicità liquidazione " + periodicity + ", causato da " + ex.getMessage());
		}
	}

	private void presenceCheckPrintedReceipts(BigDecimal year, String filterDate, String periodicity,
			String joinOnCstabForReceipts, String includeReceipts) throws Exception {
		// Senza impostazioni di inclusione degli scontrini non c'è nulla da verificare
		if (includeReceipts.isEmpty()) {
			return;
		}
		// Filtro aggiuntivo in base alle impostazioni di inclusione degli scontrini
		String addFilter = "";
		// The settings are read again here with the same precedence as in checkData. Rows-receipt
		// mode requires NRFTFM equal to 9999999 and a non-zero NRBOFM, while accounting mode
		// requires an NRFTFM other than 0 and 9999999.
		if (SettingsUtils.getInstance().isInclusionRowsReceipt()) {
			addFilter = " AND FLSBFM <> '' AND FLSFFM <> '' AND NRBOFM <> 0 AND NRFTFM = 9999999";
		}

		else if (SettingsUtils.getInstance().isInclusionRowOfAccountingOfReceipts()) {
			addFilter = " AND FLSFFM <> '' AND NRFTFM <> 0 AND NRFTFM <> 9999999";
		}

		StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(FTMOV)).append(joinOnCstabForReceipts)
				.append(includeReceipts).append(addFilter).append(" AND DTFTFM ").append(filterDate);
		try {
			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(query.toString());
					ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					concatenateCodesError = concatenateCodesError.concat(rs.getInt(1) != 0
							? new StringBuilder(String.valueOf(VatDepositErrorMsgEnum.CDERR4.getValue()))
									.append(";").toString()
							: "");
				}
			}
		} catch (Exception ex) {
			throw new Exception("Errore in verifica presenza scontrini stampati, per anno " + year
					+ " e periodicità liquidazione " + periodicity + ", causato da " + ex.getMessage());
		}
	}

	/**
	 * Codes appear in check order, each followed by ";". For example, when only the invoice and
	 * reception checks find rows, the result is the CDERR1 value, ";", the CDERR3 value and ";".
	 */
	public String getConcatenateCodesError() {
		return concatenateCodesError;
	}

}
