/*
 * Classifies an enterprise crisis analysis as high, medium or low degree of risk and stores the
 * result. determinesDegreeOfRisk loads the analysis, index, tax-debt and questionnaire maps
 * through EnterpriseCrisisUtils, then runs the high, medium and low checks, which report back only
 * through three static flags; the first flag found true in that order wins. The checks combine
 * index alerts, tax-debt alerts, questionnaire answers and three per-analysis table lookups
 * (employee payment delays, supplier payment delays, bank exposure), and a settings flag decides
 * whether the SO, AD, EQ, LQ and IN indices also count. The result either updates only the risk
 * degree or closes the analysis, hides the charts view and fires a list refresh event.
 */
package it.smi.adex.utils.enterprisecrisis;

import it.smi.adex.enums.EnterpriseCrisisIndexEnum;
import it.smi.adex.enums.EnterpriseCrisisTaxDebtsEnum;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class CheckDegreeOfRisk {

	private final static Logger log = Logger.getLogger(CheckDegreeOfRisk.class);

	/**
	 * Fired only after an analysis is closed, so that listeners bound to
	 * EnterpriseCrisisAnalysisListRefresh reload the analysis list.
	 */
	private static final Event<Annotations.EnterpriseCrisisAnalysisListRefreshEvent> event = new Event<Annotations.EnterpriseCrisisAnalysisListRefreshEvent>(
			new Class[] { Annotations.EnterpriseCrisisAnalysisListRefresh.class });

	/**
	 * Logical table names; each query resolves the real library-qualified name through SqlLibrary
	 * at call time.
	 */
	private static final String CRDID00F = "CRDID00F";
	private static final String CRDIF00F = "CRDIF00F";
	private static final String CRDIA00F = "CRDIA00F";
	private static final String CRDIE00F = "CRDIE00F";
	/**
	 * Codes written to GRDINSCR; an empty string is written instead when none of the three flags
	 * ends up true.
	 */
	private static final String BASSO = "B";
	private static final String MEDIO = "M";
	private static final String ALTO = "A";
	/**
	 * Value written to STATOANL by updateAnalisys, so every non-"only degree" run leaves the
	 * analysis closed.
	 */
	private static final String CONCLUSA = "CS"; // ANALISI CHIUSA

	/**
	 * Used together with df in updateAnalisys to turn the current time into a 14-digit
	 * yyyyMMddHHmmss number for DTORACHIU.
	 */
	private static final DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");

	/**
	 * Outputs of the three set methods, read back by determinesDegreeOfRisk; they are static, so
	 * each run must reset them before evaluating.
	 */
	private static boolean highDegreeOfRisk = false;
	private static boolean mediumDegreeOfRisk = false;
	private static boolean lowDegreeOfRisk = false;

	/*
	 * determinesDegreeOfRisk:: determina il grado di rischio per analisi crisi
	 * aziendale.
	 */

	public static void determinesDegreeOfRisk(BigDecimal analisysProg, boolean updateOnlyDegreeOfRisk) {

		// Reset first so flags left over from a previous analysis cannot leak into this one.
		highDegreeOfRisk = false;
		mediumDegreeOfRisk = false;
		lowDegreeOfRisk = false;
		String degreeOfRisk = "";

		Map<String, String> analisysInfoMap = EnterpriseCrisisUtils.getInfoAnalisys(analisysProg);
		Map<String, BigDecimal> analisysIndexMap = EnterpriseCrisisUtils.infoIndexAnalisy(analisysProg);
		Map<String, Object> analisysTaxDebtsMap = EnterpriseCrisisUtils.infoTaxDebtsAnalisy(analisysProg);

		boolean isQuesCorrected;
      	try {
			Map<String, Object> questionnaireFinalQuesMap = EnterpriseCrisisUtils.getInfoQuestionnaireFinalQues(analisysProg);
			isQuesCorrected = EnterpriseCrisisUtils.getCorrectResQuestionnaire(analisysProg);
			// If any of the four maps is empty, nothing is evaluated or written and the method
			// returns silently.
			if (!analisysInfoMap.isEmpty() && !analisysIndexMap.isEmpty() && !analisysTaxDebtsMap.isEmpty()
					&& !questionnaireFinalQuesMap.isEmpty()) {

				// Settato Alto gdr
				setHighDegreeOfRisk(analisysProg, analisysIndexMap, questionnaireFinalQuesMap, analisysTaxDebtsMap);

				// Settato Medio gdr
				setMediumDegreeOfRisk(analisysProg, analisysIndexMap, questionnaireFinalQuesMap, isQuesCorrected);

				// Settato Basso gdr
				setLowDegreeOfRisk(analisysProg, analisysIndexMap, questionnaireFinalQuesMap, analisysTaxDebtsMap,
						isQuesCorrected);

				// Setto variabile con grado di rischio in base al flag di
				// valorizzazione
				// degli indici (e calcolatrice) oppure solo una certa
				// condizione
				if (highDegreeOfRisk) {
					// Priority is high, then medium, then low. For example, with high false and
					// both medium and low true, the result is "M".
					degreeOfRisk = ALTO;

				} else if (mediumDegreeOfRisk) {
					degreeOfRisk = MEDIO;
				} else if (lowDegreeOfRisk) {
					degreeOfRisk = BASSO;
				}
	
				// true writes only the risk degree; false also closes the analysis and refreshes
				// the UI, which needs an active workbench window.
				if (updateOnlyDegreeOfRisk) {
					// aggiorna solo grado di rischio
					EnterpriseCrisisUtils.updateDegreeOfRisk(analisysProg, degreeOfRisk);
				} else {
					// cosl'analisi (aggiornata di gradodi rischio)e refresh
					// storico
					updateAnalisys(analisysProg, degreeOfRisk);
					// The charts view is hidden before the refresh event, so it does not keep
					// showing data for the analysis just closed.
					IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					IViewPart view = wp.findView("it.smi.adex.v.EnterpriseCrisisChartsView");
					wp.hideView(view);
					Annotations.EnterpriseCrisisAnalysisListRefreshEvent enterpriseCrisisAnalysisListRefreshEvent = new Annotations.EnterpriseCrisisAnalysisListRefreshEvent();
					event.fire(enterpriseCrisisAnalysisListRefreshEvent);
				}
			}
		} catch (SQLException e1) {
			// SQL failures from any check or update are only logged; the caller gets no signal,
			// and the flags may be partly set.
			log.error(e1.getMessage());
		}

	}

	/*
	 * Settato basso grado di rischio in analisi
	 */
	private static void setLowDegreeOfRisk(BigDecimal analisysProg, Map<String, BigDecimal> analisysIndexMap,
			Map<String, Object> questionnaireFinalQuesMap, Map<String, Object> analisysTaxDebtsMap,
			boolean isQuesCorrected) throws SQLException {
		// The ternary binds loosest: if a CRDIT00F row exists for this analysis and DSCR is in
		// alert, the result is false; otherwise every following condition must hold (PT at or
		// above its threshold, RSPDMN equal to RSPCNT, questionnaire corrected, no delays or
		// exposure, no INPS, INAIL, ADE or RISCOSSIONE alert).
		boolean otherCondition = (EnterpriseCrisisUtils.checkIfRecordPresent("CRDIT00F",
				" WHERE PROGANL = " + analisysProg)
				&& EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.DSCR, analisysIndexMap, null))
				? false
				: true && analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue())
						.compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold())) >= 0
				&& questionnaireFinalQuesMap.get("RSPDMN").toString()
						.equals(questionnaireFinalQuesMap.get("RSPCNT").toString())
				&& isQuesCorrected && !checkDelayPaymentEmployee(analisysProg)
				&& !checkDelayPaymentSuppliers(analisysProg) && !checkExhibits(analisysProg)
				&& (!EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.INPS, analisysTaxDebtsMap,
						null)
						&& !EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.INAIL,
								analisysTaxDebtsMap, null)
						&& !EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.ADE, analisysTaxDebtsMap,
								null)
						&& !EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE,
								analisysTaxDebtsMap, null));

		// Without the index-and-calculator setting only the base condition counts; with it, SO,
		// AD, EQ, LQ and IN must also all be free of alerts.
		if (!SettingsUtils.getInstance().getFlagIndexAndCalc() && otherCondition) {
			lowDegreeOfRisk = true;
		} else if (SettingsUtils.getInstance().getFlagIndexAndCalc() && otherCondition
				&& !EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.SO, analisysIndexMap, null)
				&& !EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.AD, analisysIndexMap, null)
				&& !EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.EQ, analisysIndexMap, null)
				&& !EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.LQ, analisysIndexMap, null)
				&& !EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.IN, analisysIndexMap, null)) {
			lowDegreeOfRisk = true;
		} else {
			lowDegreeOfRisk = false;
		}

	}

	/*
	 * Settato medio grado di rischio in analisi
	 */
	private static void setMediumDegreeOfRisk(BigDecimal analisysProg, Map<String, BigDecimal> analisysIndexMap,
			Map<String, Object> questionnaireFinalQuesMap, boolean isQuesCorrected) {
		// Medium base case: all questions answered (RSPDMN equals RSPCNT as strings),
		// questionnaire not corrected, and PT at or above its threshold.
		boolean otherCondition = (questionnaireFinalQuesMap.get("RSPDMN").toString()
				.equals(questionnaireFinalQuesMap.get("RSPCNT").toString()) && isQuesCorrected == false
				&& analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue())
						.compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold())) >= 0);

		// With the index-and-calculator setting on, a single alert on SO, AD, EQ, LQ or IN is
		// enough for medium, even without the base condition.
		if (!SettingsUtils.getInstance().getFlagIndexAndCalc() && otherCondition) {
			mediumDegreeOfRisk = true;
		} else if (SettingsUtils.getInstance().getFlagIndexAndCalc() && (otherCondition
				|| EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.SO, analisysIndexMap, null)
				|| EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.AD, analisysIndexMap, null)
				|| EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.EQ, analisysIndexMap, null)
				|| EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.LQ, analisysIndexMap, null)
				|| EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.IN, analisysIndexMap, null))) {
			mediumDegreeOfRisk = true;
		} else {
			mediumDegreeOfRisk = false;
		}
	}

	/*
	 * Settato alto grado di rischio in analisi
	 */
	private static void setHighDegreeOfRisk(BigDecimal analisysProg, Map<String, BigDecimal> analisysIndexMap,
			Map<String, Object> questionnaireFinalQuesMap, Map<String, Object> analisysTaxDebtsMap) throws SQLException {

		// Any one trigger is enough: CRDIT00F row with DSCR alert, PT below its threshold
		// (compareTo returns -1), RSPDMN differing from RSPCNT (the == false applies to the equals
		// result), any employee or supplier delay or bank exposure, or any of the four tax-debt
		// alerts.
		boolean otherCondition = (EnterpriseCrisisUtils.checkIfRecordPresent("CRDIT00F",
				" WHERE PROGANL = " + analisysProg)
				&& EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.DSCR, analisysIndexMap, null)
				|| analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getValue())
						.compareTo(analisysIndexMap.get(EnterpriseCrisisIndexEnum.PT.getThreshold())) == -1
				|| questionnaireFinalQuesMap.get("RSPDMN").toString()
						.equals(questionnaireFinalQuesMap.get("RSPCNT").toString())
				== false || checkDelayPaymentSuppliers(analisysProg) || checkDelayPaymentEmployee(analisysProg)
				|| checkExhibits(analisysProg)
				|| EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.INPS, analisysTaxDebtsMap, null)
				|| EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.INAIL, analisysTaxDebtsMap, null)
				|| EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.ADE, analisysTaxDebtsMap, null)
				|| EnterpriseCrisisUtils.isTaxDebtsAllert(EnterpriseCrisisTaxDebtsEnum.RISCOSSIONE, analisysTaxDebtsMap,
						null));

		// With the setting on, high is also reached when SO, AD, EQ, LQ and IN are all in alert at
		// once; one or some of them only reach medium.
		if (!SettingsUtils.getInstance().getFlagIndexAndCalc() && otherCondition) {
			highDegreeOfRisk = true;
		} else if (SettingsUtils.getInstance().getFlagIndexAndCalc() && (otherCondition
				|| (EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.SO, analisysIndexMap, null)
						&& EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.AD, analisysIndexMap, null)
						&& EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.EQ, analisysIndexMap, null)
						&& EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.LQ, analisysIndexMap, null)
						&& EnterpriseCrisisUtils.isIndexAllert(EnterpriseCrisisIndexEnum.IN, analisysIndexMap, null)))) {
			highDegreeOfRisk = true;
		} else {
			highDegreeOfRisk = false;
		}
	}

	/**
	 * Get ritardi addetti
	 * 
	 * @return
	 * @throws SQLException
	 */

	private static boolean checkDelayPaymentEmployee(BigDecimal analisysProg) throws SQLException {

		// Only the first row returned for the analysis is examined; no row means no delay.
		String ritardoAddetti = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDID00F)
				+ " WHERE PROGANL = ?";
		int paramIndex = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(ritardoAddetti);) {
			ps.setBigDecimal(++paramIndex, analisysProg);

			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					// True when AMMRTB is zero and DBTRSCAD is positive, or when IDXRTDPAG
					// is strictly above 50. For example, 50 gives false and 50.01 gives true.
					if ((rs.getBigDecimal("DBTRSCAD").compareTo(BigDecimal.ZERO) > 0
									&& rs.getBigDecimal("AMMRTB").compareTo(BigDecimal.ZERO) == 0)
							|| rs.getBigDecimal("IDXRTDPAG").compareTo(new BigDecimal(50)) == 1) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Get rirtardi fornitori
	 * 
	 * @return
	 * @throws SQLException
	 */
	private static boolean checkDelayPaymentSuppliers(BigDecimal analisysProg) throws SQLException {

		// Reads the supplier delay row for the analysis; as with employees, only the first row
		// counts.
		String ritardoFornitori = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIF00F)
				+ " WHERE PROGANL = ?";
		int paramIndex = 0;

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(ritardoFornitori);) {
			ps.setBigDecimal(++paramIndex, analisysProg);

			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					// True when DBTFSCAD is positive and DBTFNSCAD is zero, or when IDXRTDPAG is
					// strictly above 100. For example, 100 gives false and 100.5 gives true.
					if ((rs.getBigDecimal("DBTFSCAD").compareTo(BigDecimal.ZERO) > 0
							&& rs.getBigDecimal("DBTFNSCAD").compareTo(BigDecimal.ZERO) == 0)
							|| rs.getBigDecimal("IDXRTDPAG").compareTo(new BigDecimal(100)) == 1) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Get esposizione Bnaca
	 * 
	 * @return
	 * @throws SQLException
	 */

	private static boolean checkExhibits(BigDecimal analisysProg) throws SQLException {
		// Reads the bank exposure row for the analysis; no row means no exposure problem.
		String esposizione = "SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(CRDIE00F)
				+ " WHERE PROGANL = ?";
		int paramIndex = 0;

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(esposizione);) {
			ps.setBigDecimal(++paramIndex, analisysProg);
			try (ResultSet rs = ps.executeQuery();) {

				if (rs.next()) {
					// True when ESPCONBAN is positive and TOTESP is zero, or when PERESPSCA is at
					// least 5; unlike the delay checks the bound is inclusive, so exactly 5 gives
					// true.
					if ((rs.getBigDecimal("ESPCONBAN").compareTo(BigDecimal.ZERO) > 0
							&& rs.getBigDecimal("TOTESP").compareTo(BigDecimal.ZERO) == 0)
							|| rs.getBigDecimal("PERESPSCA").compareTo(new BigDecimal(5)) >= 0) {
						return true;
					}
				}
			}
		}

		return false;

	}

	/**
	 * Update con chiusura analisi
	 * 
	 * @param degreeOfRisk
	 * @throws SQLException
	 */

	private static void updateAnalisys(BigDecimal analisysProg, String degreeOfRisk) throws SQLException {
		// The user name is stored upper-cased in UTENCHIU.
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		BigDecimal dateTimeCurrent;
		try {
			// Formats the current time with df, parses it back and reformats it as yyyyMMddHHmmss,
			// giving a 14-digit number; if parsing fails, zero is stored instead.
			dateTimeCurrent = new BigDecimal(formatter.format(df.parse(df.format(new Date()))));
		} catch (ParseException e) {
			log.error("Problema in reperimento data-ora corrente: " + e);
			dateTimeCurrent = BigDecimal.ZERO;
		}

		// The analysis is matched on PROGRIGA, using the same progressive that the checks match
		// against PROGANL.
		String updateAnl = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CRDIA00F)
				+ " SET GRDINSCR = ?, STATOANL = ?, UTENCHIU = ?, DTORACHIU = ?" + " WHERE PROGRIGA = ?";

		int paramIndex = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateAnl)) {
			ps.setString(++paramIndex, degreeOfRisk);
			ps.setString(++paramIndex, CONCLUSA);
			ps.setString(++paramIndex, currentUser);
			ps.setBigDecimal(++paramIndex, dateTimeCurrent);
			ps.setBigDecimal(++paramIndex, analisysProg);

			ps.executeUpdate();
		} catch (SQLException e) {
			// The original SQLException is included only as text in the new message, together with
			// the progressive and the SQL string.
			throw new SQLException("Errore in aggiornamento grado di rischio e chiusura analisi con progressivo "
					+ analisysProg + ", sql: " + updateAnl + ", causato da " + e);
		}

	}

}
