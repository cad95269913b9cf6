/*
 * Checks, before a balance import, that the reclassification settings agree with the Galileo
 * parameter file ABPAR00F. checkPreImport is the entry point and returns false at the first failed
 * check, often after an error dialog. For V50 only the checks in checksInCommon run. For other
 * versions it requires CE and SP analysis names, confirms each analysis exists, compares the
 * DATAANL date from EnterpriseCrisisUtils.getInfoAnalisys with the year and month stored in
 * DATIPA, matches the reclassification type, then runs checksInCommon. The analytic setting picks
 * the PGMCPA pattern and the DATIPA offsets that the query helpers read. Each query helper catches
 * SQLException, logs it with the SQL text and reports failure.
 */
package it.smi.adex.utils.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Has only static members; each query helper selects from ABPAR00F with a LIKE pattern on PGMCPA
 * and the analysis name in MBRCPA.
 */
public class CheckBalanceImport {

	private static final Logger log = Logger.getLogger(CheckBalanceImport.class);
	/**
	 * Bound to PGMCPA with LIKE; the trailing % matches any suffix, so the account pattern matches
	 * both BBI1 and BBI1RCP rows.
	 */
	private static final String ACCOUNT_PROGRAM_NAME = "BBI1%";
	private static final String ANALYTIC_PROGRAM_NAME = "ANI9J%";
	/**
	 * Exact trimmed program names; the date check reads the year one way for a BBI1RCP row and
	 * another way for other rows.
	 */
	private static final String BBI1 = "BBI1";
	private static final String BBI1RCP = "BBI1RCP";
	/**
	 * Passed to EnterpriseCrisisUtils: the CE and SP filters are used when the two types are
	 * checked separately, and the combined filter when one check covers both.
	 */
	private static final String SCHEMA_TYPE_CE_FILTER = " WHERE TPSCHEMA = 'CE'";
	private static final String SCHEMA_TYPE_SP_FILTER = " WHERE TPSCHEMA = 'SP'";
	private static final String SCHEMA_TYPE_FILTER = " WHERE TPSCHEMA IN ('CE', 'SP')";

	/**
	 * Maps the HEXMESE text read by checkCoherenceAnalisysDate to a month number from 1 to 12; a
	 * key not in the map gives null.
	 */
	@SuppressWarnings("serial")
	private static final Map<Object, Object> monthTranscodingMap = new HashMap<Object, Object>() {{
		put("001C", new BigDecimal(1)); // gennaio
		put("006B", new BigDecimal(2)); // febbraio
		put("004C", new BigDecimal(3)); // marzo
		put("00D3", new BigDecimal(4)); // aprile
		put("0048", new BigDecimal(5)); // maggio
		put("0093", new BigDecimal(6)); // giugno
		put("00BB", new BigDecimal(7)); // luglio
		put("002C", new BigDecimal(8)); // agosto
		put("0004", new BigDecimal(9)); // settembre
		put("010C", new BigDecimal(10)); // ottobre
		put("011C", new BigDecimal(11)); // novembre
		put("016B", new BigDecimal(12)); // dicembre
	}};

	/**
	 * Maps the HEXANNO text to a year from 2015 to 2040; a key not listed gives null, which the
	 * date check logs as outside the handled range.
	 */
	@SuppressWarnings("serial")
	private static final Map<Object, Object> yearTranscodingMap = new HashMap<Object, Object>() {{
		put("020148", new BigDecimal(2015));
		put("020193", new BigDecimal(2016));
		put("0201BB", new BigDecimal(2017));
		put("02012C", new BigDecimal(2018));
		put("020104", new BigDecimal(2019));
		put("02020C", new BigDecimal(2020));
		put("02021C", new BigDecimal(2021));
		put("02026B", new BigDecimal(2022));
		put("02024C", new BigDecimal(2023));
		put("0202D3", new BigDecimal(2024));
		put("020248", new BigDecimal(2025));
		put("020293", new BigDecimal(2026));
		put("0202BB", new BigDecimal(2027));
		put("02022C", new BigDecimal(2028));
		put("020204", new BigDecimal(2029));
		put("02030C", new BigDecimal(2030));
		put("02031C", new BigDecimal(2031));
		put("02036B", new BigDecimal(2032));
		put("02034C", new BigDecimal(2033));
		put("0203D3", new BigDecimal(2034));
		put("020348", new BigDecimal(2035));
		put("020393", new BigDecimal(2036));
		put("0203BB", new BigDecimal(2037));
		put("02032C", new BigDecimal(2038));
		put("020304", new BigDecimal(2039));
		put("02040C", new BigDecimal(2040));
	}};

	/**
	 * Returns true only if every check for the given version passes; analisysProg selects the
	 * analysis whose DATAANL is read. Settings are read again on each call, and names and types
	 * are compared after trim.
	 */
	static public boolean checkPreImport(AbstractInstaller.SmiVersion galileoVersion, BigDecimal analisysProg) {

		String ceReclType = SettingsUtils.getInstance().getTipoRiclassificatoCe();
		String spReclType = SettingsUtils.getInstance().getTipoRiclassificatoSp();

		// V50 skips the analysis checks; differing CE and SP types are each verified with their
		// own filter, and equal types with the combined filter.
		if(galileoVersion.equals(AbstractInstaller.SmiVersion.V50)) {
			boolean differentReclTypes = !ceReclType.trim().equals(spReclType.trim());
			if(!checksInCommon(differentReclTypes, ceReclType.trim(), spReclType.trim())) {
				return false;
			}
		} else {
			String ceAnalisysName = SettingsUtils.getInstance().getAnalisiCe();
			String spAnalisysName = SettingsUtils.getInstance().getAnalisiSp();

			// Both names must be set before any query runs; otherwise the import stops with a
			// dialog.
			if(StringUtils.isEmpty(ceAnalisysName) || StringUtils.isEmpty(spAnalisysName)) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.msgmancaanalisiimpbilancio);
				return false;
			}

			// Fetched before the branch; an empty map later ends the check with no dialog.
			Map<String, String> analisysInfoMap = EnterpriseCrisisUtils.getInfoAnalisys(analisysProg);

			BigDecimal anlYear = BigDecimal.ZERO;
			BigDecimal anlMonth = BigDecimal.ZERO;
			// Separate CE and SP analyses each need their own existence, date and schema checks;
			// one shared name is queried once.
			boolean differentAnalisysName = !ceAnalisysName.trim().equals(spAnalisysName.trim());
			if(differentAnalisysName) {
				boolean isCeAnalisysPresent = checkAnalisysPresentGalileo(ceAnalisysName.trim());
				boolean isSpAnalisysPresent = checkAnalisysPresentGalileo(spAnalisysName.trim());
				if(!isCeAnalisysPresent || !isSpAnalisysPresent) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.bilancionontrovato);
					return false;
				} else {
					if(analisysInfoMap.isEmpty()) {
						return false;
					}

					// The first four characters of DATAANL give the year and the next two the
					// month, so a value starting 202306 gives 2023 and 6.
					anlYear = new BigDecimal(analisysInfoMap.get("DATAANL").substring(0, 4));
					anlMonth = new BigDecimal(analisysInfoMap.get("DATAANL").substring(4, 6));

					boolean isCeAnalisysDateCorrect = false;
					// With analytic accounting active, the end of the analysis range in DATIPA is
					// compared instead of the account program's year and month.
					if(!SettingsUtils.getInstance().isAnalyticActived()) {
						isCeAnalisysDateCorrect = checkCoherenceAnalisysDate(anlYear, anlMonth, ceAnalisysName.trim());
					} else {
						isCeAnalisysDateCorrect = checkCoherenceAnalyticAnalisysDate(anlYear, anlMonth, ceAnalisysName.trim());
					}
					
					// CE is checked first, so a CE mismatch stops before any SP dialog appears.
					if(!isCeAnalisysDateCorrect) {
						return false;
					}

					boolean isSpAnalisysDateCorrect = false;
					if(!SettingsUtils.getInstance().isAnalyticActived()) {
						isSpAnalisysDateCorrect = checkCoherenceAnalisysDate(anlYear, anlMonth, spAnalisysName.trim());
					} else {
						isSpAnalisysDateCorrect = checkCoherenceAnalyticAnalisysDate(anlYear, anlMonth, spAnalisysName.trim());
					}
					
					if(!isSpAnalisysDateCorrect) {
						return false;
					}

					// Both types are queried before the result is tested, so a failure in each can
					// show two dialogs.
					boolean isCeReclTypeCorrect = checkReclTypeWithGalileo(ceAnalisysName.trim(), ceReclType.trim());
					boolean isSpReclTypeCorrect = checkReclTypeWithGalileo(spAnalisysName.trim(), spReclType.trim());
					if(!isCeReclTypeCorrect || !isSpReclTypeCorrect) {
						return false;
					}
				}
			} else {
				// Only the CE name is queried, since it equals the SP name after trim.
				boolean isAnalisysPresent = checkAnalisysPresentGalileo(ceAnalisysName.trim());
				if(!isAnalisysPresent) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.bilancionontrovato);
					return false;
				} else {
					if(analisysInfoMap.isEmpty()) {
						return false;
					}

					anlYear = new BigDecimal(analisysInfoMap.get("DATAANL").substring(0, 4));
					anlMonth = new BigDecimal(analisysInfoMap.get("DATAANL").substring(4, 6));

					boolean isAnalisysDateCorrect = false;
					if(!SettingsUtils.getInstance().isAnalyticActived()) {
						isAnalisysDateCorrect = checkCoherenceAnalisysDate(anlYear, anlMonth, ceAnalisysName.trim());
					} else {
						isAnalisysDateCorrect = checkCoherenceAnalyticAnalisysDate(anlYear, anlMonth, ceAnalisysName.trim());
					}
					
					if(!isAnalisysDateCorrect) {
						return false;
					}

					// With one shared analysis only one schema is compared with Galileo, so CE and
					// SP types that differ are rejected before that query.
					if(!ceReclType.trim().equals(spReclType.trim())) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.msgimporbiltiporicldiversi);
						return false;
					} else {
						boolean isReclTypeCorrect = checkReclTypeWithGalileo(ceAnalisysName.trim(), ceReclType.trim());
						if(!isReclTypeCorrect) {
							return false;
						}
					}
				}
			}

			// differentAnalisysName decides whether the types are checked per schema type or
			// together; the untrimmed values passed here are trimmed inside checksInCommon.
			if(!checksInCommon(differentAnalisysName, ceReclType, spReclType)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Counts matching rows: a count above zero means present, while no row or an SQL error means
	 * absent.
	 */
	private static boolean checkAnalisysPresentGalileo(String analisysName) {

		boolean isPresent = false;

		StringBuilder analisysSelect = new StringBuilder();
		analisysSelect.append("SELECT COUNT(*)");
		analisysSelect.append(" FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABPAR00F"));
		analisysSelect.append(" WHERE PGMCPA LIKE ? AND MBRCPA = ?");

		int i = 0;
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(analisysSelect.toString())) {
			// Same pattern choice as the schema check, so both look at the same program's rows.
			ps.setString(++i, (SettingsUtils.getInstance().isAnalyticActived() ? ANALYTIC_PROGRAM_NAME : ACCOUNT_PROGRAM_NAME));
			ps.setString(++i, analisysName);

			try(ResultSet rs = ps.executeQuery()) {
				if(rs.next()) isPresent = rs.getInt(1) == 0 ? false : true;
			}

		} catch (SQLException e) {
			log.error("Errore nel verificare se analisi " + analisysName + " è presente in Galileo: " + e + ", causato da " + analisysSelect);
			isPresent = false;
		}
		return isPresent;
	}

	private static boolean checkCoherenceAnalisysDate(BigDecimal anlYear, BigDecimal anlMonth, String analisysName) {

		boolean isDateCoherence = true;

		StringBuilder anlYearMonthSelect = new StringBuilder();
		// HEXANNO and HEXMESE are the hex text of DATIPA bytes 2 to 4 and 5 to 6, looked up in the
		// transcoding maps; ANNO and MESE turn the leading hex digits straight into numbers for
		// BBI1RCP rows.
		anlYearMonthSelect.append("SELECT TRIM(PGMCPA) AS PGMCPA, SUBSTR(HEX(SUBSTR(DATIPA, 2, 3)),1,6) AS HEXANNO, SUBSTR(HEX(SUBSTR(DATIPA, 5, 2)),1,4) AS HEXMESE, ");
		anlYearMonthSelect.append("DECIMAL(SUBSTR(HEX(SUBSTR(DATIPA, 2, 3)),1,5),4,0) AS ANNO, DECIMAL(SUBSTR(HEX(SUBSTR(DATIPA, 5, 2)),1,3),2,0) AS MESE");
		anlYearMonthSelect.append(" FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABPAR00F"));
		anlYearMonthSelect.append(" WHERE PGMCPA LIKE ? AND MBRCPA = ?");

		int i = 0;
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(anlYearMonthSelect.toString())) {
			// Always the account pattern, because checkPreImport calls this method only when
			// analytic accounting is off.
			ps.setString(++i, ACCOUNT_PROGRAM_NAME);
			ps.setString(++i, analisysName);

			try(ResultSet rs = ps.executeQuery()) {
				// last and getRow give the row count, then beforeFirst rewinds so the next call to
				// next reads the first row.
				rs.last();
				int recordsNumber = rs.getRow();
				rs.beforeFirst();
				// One row and two rows are handled; zero or more than two rows fail with no
				// dialog.
				switch(recordsNumber) {
				case 1:
					if(rs.next()) {
						String programName = rs.getString("PGMCPA");

						// For rows other than BBI1RCP a mismatch only asks for confirmation, and
						// answering yes keeps the check passing.
						if(!programName.equals(BBI1RCP)) {	// BBI1
							String transcodedYear = rs.getString("HEXANNO");
							// A year outside the map fails without a dialog, only a log entry.
							BigDecimal yearVal = (BigDecimal)getYearTranscodingMap().get(transcodedYear);
							if(yearVal == null) {
								log.error("Non è possibile transcodificare l'anno per l'analisi " + analisysName + ", in quanto esso non è all'interno del range degli anni gestiti (2015 - 2040).");
								isDateCoherence = false;
							} else {
								if(anlYear.compareTo(yearVal) == 0) {
									String transcodedMonth = rs.getString("HEXMESE");
									BigDecimal monthVal = (BigDecimal)getMonthTranscodingMap().get(transcodedMonth);
									if(anlMonth.compareTo(monthVal) != 0) {
										if(!UIUtils.getConfirmQuestionMessage(Messages.importazionebilancio, String.format(Messages.dataanalisinoncoerenteconquellapresenteingalileo, analisysName))) {
											isDateCoherence = false;
										}
									}
								} else {
									if(!UIUtils.getConfirmQuestionMessage(Messages.importazionebilancio, String.format(Messages.dataanalisinoncoerenteconquellapresenteingalileo, analisysName))) {
										isDateCoherence = false;
									}
								}
							}
						} else {
							// BBI1RCP rows compare the numeric ANNO and MESE, and a mismatch shows
							// an error with no option to continue.
							if(anlYear.compareTo(rs.getBigDecimal("ANNO")) == 0) {
								if(anlMonth.compareTo(rs.getBigDecimal("MESE")) != 0) {
									MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, String.format(Messages.dataanalisinoncoerenteconquellapresenteingalileo, analisysName));
									isDateCoherence = false;
								}
							} else {
								MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, String.format(Messages.dataanalisinoncoerenteconquellapresenteingalileo, analisysName));
								isDateCoherence = false;
							}
						}
					}
					break;
				case 2:
					while(rs.next()) {
						String programName = rs.getString("PGMCPA");
						// Only the BBI1RCP row of the pair is compared; the other row is passed
						// over.
						if(!programName.equals(BBI1) && programName.equals(BBI1RCP)) {
							BigDecimal yearVal = rs.getBigDecimal("ANNO");
							if(anlYear.compareTo(yearVal) == 0) {
								BigDecimal monthVal = rs.getBigDecimal("MESE");
								if(anlMonth.compareTo(monthVal) != 0) {
									MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, String.format(Messages.dataanalisinoncoerenteconquellapresenteingalileo, analisysName));
									isDateCoherence = false;
								}
							} else {
								MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, String.format(Messages.dataanalisinoncoerenteconquellapresenteingalileo, analisysName));
								isDateCoherence = false;
							}
						}
					}
					break;
				default:
					isDateCoherence = false;
				}
			}
		} catch (SQLException e) {
			log.error("Errore in reperimento anno/mese analisi " + analisysName + " di Galileo, " + e + ", causato da " + anlYearMonthSelect);
			isDateCoherence = false;
		}

		return isDateCoherence;
	}
	
	/**
	 * Used when analytic accounting is active. Only the first row is read, and the check passes
	 * only when AANNO and AMESE equal the analysis year and month: with 2023 and 6, a row with
	 * AANNO 2023 and AMESE 5 fails with a dialog. No row at all fails silently.
	 */
	private static boolean checkCoherenceAnalyticAnalisysDate(BigDecimal anlYear, BigDecimal anlMonth, String analisysName) {

		boolean isDateCoherence = true;

		StringBuilder anlYearMonthSelect = new StringBuilder();
		anlYearMonthSelect.append("SELECT DECIMAL(SUBSTR(DATIPA, 177, 4),4,0) AS DAANNO, DECIMAL(SUBSTR(DATIPA, 181, 2),2,0) AS DAMESE, ");
		anlYearMonthSelect.append("DECIMAL(SUBSTR(DATIPA, 183, 4),4,0) AS AANNO, DECIMAL(SUBSTR(DATIPA, 187, 2),2,0) AS AMESE");
		anlYearMonthSelect.append(" FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABPAR00F"));
		anlYearMonthSelect.append(" WHERE PGMCPA LIKE ? AND MBRCPA = ?");

		int i = 0;
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(anlYearMonthSelect.toString())) {
			ps.setString(++i, ANALYTIC_PROGRAM_NAME);
			ps.setString(++i, analisysName);

			try(ResultSet rs = ps.executeQuery()) {
				if(rs.next()) {
					if(!(anlYear.compareTo(rs.getBigDecimal("AANNO")) == 0 &&
							anlMonth.compareTo(rs.getBigDecimal("AMESE")) == 0)) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, String.format(Messages.dataanalisinoncoerenteconquellapresenteingalileo, analisysName));
						isDateCoherence = false;
					}
				} else isDateCoherence = false;
			}
		} catch (SQLException e) {
			log.error("Errore in reperimento anno/mese analisi " + analisysName + " di Galileo, " + e + ", causato da " + anlYearMonthSelect);
			isDateCoherence = false;
		}

		return isDateCoherence;
	}

	/**
	 * Reads the schema code from DATIPA, one character at position 1 for accounts or four
	 * characters at position 72 for analytic, and compares it after trim with reclType.
	 */
	private static boolean checkReclTypeWithGalileo(String analisysName, String reclType) {

		String programName = "";
		String reclSchema = "";
		if(!SettingsUtils.getInstance().isAnalyticActived()) {
			programName = ACCOUNT_PROGRAM_NAME;
			reclSchema = "SUBSTR(DATIPA, 1, 1)";
		} else {
			programName = ANALYTIC_PROGRAM_NAME;
			reclSchema = "SUBSTR(DATIPA, 72, 4)";
		}
		
		StringBuilder reclTypeSel = new StringBuilder();
		// reclSchema is one of the two fixed expressions chosen above; it goes into the SELECT
		// list as text because a JDBC parameter cannot stand for a column expression.
		reclTypeSel.append("SELECT ").append(reclSchema).append(" AS RECL");
		reclTypeSel.append(" FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABPAR00F"));
		reclTypeSel.append(" WHERE PGMCPA LIKE ? AND MBRCPA = ?");

		int i = 0;
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(reclTypeSel.toString())) {
			ps.setString(++i, programName);
			ps.setString(++i, analisysName);

			try(ResultSet rs = ps.executeQuery()) {
				// Only the first matching row is compared; no row returns false with no dialog.
				if(rs.next()) {
					if(!rs.getString("RECL").trim().equals(reclType)) {
						MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, String.format(Messages.msgimporbilschemadiricldifferentedaquellodellaanalisi, analisysName));
						return false;
					}
				} else return false;
			}
		} catch (SQLException e) {
			log.error("Errore in reperimento schema di riclassificazione analisi " + analisysName + " di Galileo, " + e + ", causato da " + reclTypeSel);
			return false;
		}

		return true;
	}

	/**
	 * When condition is true, CE and SP are verified separately with their own filters; otherwise
	 * only the CE type is checked, with the combined filter. In both cases the
	 * completed-configuration check runs before the connected-entries check, and the first failure
	 * shows its dialog and returns false.
	 */
	private static boolean checksInCommon(boolean condition, String ceReclType, String spReclType) {
		if(condition) {
			boolean isCeReclConfCompleted = EnterpriseCrisisUtils.checkIfReclConfCompleted(ceReclType.trim(), SCHEMA_TYPE_CE_FILTER);
			boolean isSpReclConfCompleted = EnterpriseCrisisUtils.checkIfReclConfCompleted(spReclType.trim(), SCHEMA_TYPE_SP_FILTER);
			if(!isCeReclConfCompleted || !isSpReclConfCompleted) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.almenounavocedelloschemadigalileononestatacollegata);
				return false;
			}

			boolean ceConnEntriesExist = EnterpriseCrisisUtils.checkExistConnEntries(ceReclType.trim(), SCHEMA_TYPE_CE_FILTER);
			boolean spConnEntriesExist = EnterpriseCrisisUtils.checkExistConnEntries(spReclType.trim(), SCHEMA_TYPE_SP_FILTER);
			if(!ceConnEntriesExist || !spConnEntriesExist) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.messaggiovocicollegatemancantiinGalileo);
				return false;
			}
		} else {
			boolean isReclConfCompleted = EnterpriseCrisisUtils.checkIfReclConfCompleted(ceReclType.trim(), SCHEMA_TYPE_FILTER);
			if(!isReclConfCompleted) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.almenounavocedelloschemadigalileononestatacollegata);
				return false;
			}

			boolean connEntriesExist = EnterpriseCrisisUtils.checkExistConnEntries(ceReclType.trim(), SCHEMA_TYPE_FILTER);
			if(!connEntriesExist) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.importazionebilancio, Messages.messaggiovocicollegatemancantiinGalileo);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the shared static map itself, so a caller that changes it changes every later
	 * lookup.
	 */
	public static Map<Object, Object> getYearTranscodingMap() {
		return yearTranscodingMap;
	}

	public static Map<Object, Object> getMonthTranscodingMap() {
		return monthTranscodingMap;
	}
}
