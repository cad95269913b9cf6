package it.smi.adex.utils.itVatDeclaration;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.VatDepositErrorMsgEnum;
import it.smi.adex.enums.VatDepositStatusTypeEnum;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;

public class VatDepositUtils {

	private static final Logger log = Logger.getLogger(VatDepositUtils.class);
	/**
	 * Timestamps are written as 14 digits (yyyyMMddHHmmss) and parsed into a BigDecimal, so
	 * DTORACONF stores a number rather than a date.
	 */
	private static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private static final String CGLQC00F = "CGLQC00F";
	private static final String CGLQT00F = "CGLQT00F";
	private static final String CGLQD00F = "CGLQD00F";
	/**
	 * Read once and then cached for the whole JVM. If the lookup throws, that call uses monthly
	 * and the lookup is retried on the next call.
	 */
	private static Boolean isQuarter;

	/**
	 * @return true se il modulo è scaduto, false altrimenti
	 */
	public static boolean isModuleExpired() {
		boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
		boolean vatDeclITModuleExpired = FiscalityEnvironment.isVatDeclarationITModuleExpired();
		if (baseModuleExpired || vatDeclITModuleExpired) {
			return true;
		}
		return false;
	}

	/**
	 * Ritorna true se il record è presente, non in sola lettura e con stato diverso da A
	 * @param rec record
	 * @param isReadOnly sola lettura
	 */
	public static boolean isViewEnabled(SimpleRecord rec, boolean isReadOnly) {
		// A null record or read-only mode disables the view. STATO is trimmed so that a
		// blank-padded value still compares equal to the A code.
		if (rec != null && !isReadOnly
				&& !rec.getString(CGLQC00F + ".STATO").trim().equals(VatDepositStatusTypeEnum.A.getValue())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Componi il messaggio di errore
	 * @param errors - codici di errore separati da ';'
	 * @return stringa del messaggio di errore
	 */
	public static String getMessageError(String errors){
		// Each code separated by ';' becomes its own line. For example, two codes give two " -
		// description\n" lines.
		String[] errorCodesArray = errors.split(";");
		String tooltip = "";
		for (String errorCode : errorCodesArray) {
			tooltip = tooltip.concat(" - " + VatDepositErrorMsgEnum.fromValue(errorCode).getDescription() + "\n");
		}
		return tooltip;
	}	

	/**
	 * Verifica se nella tabella è presente il record in base alla where condition passata
	 * @param fileName - tabella in cui cercare
	 * @param whereAdd - where condition
	 * @return <code>true</code> se il record è presente altrimenti <code>false</code>
	 * @throws SQLException
	 */
	public static boolean checkIfRecordPresent(final String fileName, final String whereAdd) throws SQLException {
		boolean exist = false;
		// whereAdd is appended verbatim after the table name, so it must start with a space, e.g.
		// " WHERE ...".
		final String existingCheck = "SELECT COUNT(*) FROM "
				+ SqlLibrary.getInstance().getFileLibraryName(fileName) + whereAdd;

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(existingCheck);
			 ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				// COUNT(*) always returns one row. Any non-zero count means the record exists.
				exist = rs.getInt(1) != 0;
			}
		}
		return exist;
	}
	
	/**
	 * Procedura di cancellazione nelle tabelle CGLQC00F, CGLQT00F, CGLQD00F
	 * relativamente al record passato.
	 * 
	 * 0 - Cancella CGLQD00F in base ai valori del record (PROGTST)
	 * 1 - Cancella CGLQT00F in base ai valori del record (PROGID)
	 * 2 - Cancella CGLQC00F in base ai valori del record (ANNO)
	 */
	public static boolean deleteExtraction(SimpleRecord record) {

		// 0 - Cancella CGLQD00F in base ai valori del progressivo del record (PROGTST)
		final String deleteDetailVatDecl = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(CGLQD00F)
				+ " WHERE " + "PROGTST" + " IN (?, ?)";

		// 1 - Cancella CGLQT00F in base ai valori del progressivo del record (PROGID)
		final String deleteVatDecl = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(CGLQT00F)
				+ " WHERE " + "PROGID" + " IN (?, ?)";

		// 2 - Cancella CGLQC00F in base ai valori anno del record (ANNO)
		final String deleteVatDeposit = "DELETE FROM " + SqlLibrary.getInstance().getFileLibraryName(CGLQC00F)
				+ " WHERE " + "ANNO" + " = ?";

		int i = 0;

		try (PreparedStatement psDeleteDetailVatDecl = StatementFactory.newPreparedStatement(deleteDetailVatDecl);
				PreparedStatement psDeleteVatDecl = StatementFactory.newPreparedStatement(deleteVatDecl);
				PreparedStatement psDeleteVatDeposit = StatementFactory.newPreparedStatement(deleteVatDeposit);) {
			
			// Rows matching either the forecasting or the actual progressive are deleted in one
			// statement, so both methods' data go together.
			psDeleteDetailVatDecl.setBigDecimal(++i, record.getBigDecimal("CGLQC00F.PROGMTPREV"));
			psDeleteDetailVatDecl.setBigDecimal(++i, record.getBigDecimal("CGLQC00F.PROGMTEFF"));
			// Each prepared statement numbers its parameters from 1, so the counter is reset
			// before binding the next one.
			i = 0;
			psDeleteVatDecl.setBigDecimal(++i, record.getBigDecimal("CGLQC00F.PROGMTPREV"));
			psDeleteVatDecl.setBigDecimal(++i, record.getBigDecimal("CGLQC00F.PROGMTEFF"));
			i = 0;
			psDeleteVatDeposit.setBigDecimal(++i, record.getBigDecimal("CGLQC00F.ANNO"));

			// Runs details, then headers, then the deposit row, in the documented order. If a
			// later statement fails, this method returns false after the earlier deletes have
			// already executed.
			psDeleteDetailVatDecl.executeUpdate();

			psDeleteVatDecl.executeUpdate();

			psDeleteVatDeposit.executeUpdate();
			
			return true;
		} catch (SQLException e) {
			log.error("Errore in cancellazione acconto anno "+record+", "+e.getMessage(),e);
			return false;
		}

	}

	/**
	 * UPDATE CGLQC00F
	 * @param year - anno acconto da sbloccare
	 * @return true se l'aggiornamento è riuscito
	 */
	public static boolean unlockExtraction(final BigDecimal year) {
		final String updateSql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGLQC00F)
				+ " SET STATO = ?,"
				+ " UTENCONF = ?,"
				+ " DTORACONF = ?"
				+ " WHERE ANNO = ?";

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateSql)) {

			// Unlocking sets status B and records who did it and when. Amounts already stored are
			// left unchanged.
			ps.setString(++i, VatDepositStatusTypeEnum.B.getValue());
			// The user name is uppercased before it is stored in UTENCONF.
			ps.setString(++i, ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase());
			ps.setBigDecimal(++i,
					new BigDecimal(isoDateTimeFormat.format(Calendar.getInstance().getTime())));
						ps.setBigDecimal(++i, year);

			ps.executeUpdate();
			return true;
		} catch (SQLException e) {
			log.error("Errore in sblocco acconto anno "+year+", "+e.getMessage(),e);
			return false;
		}
	}

	/**
	 * UPDATE CGLQC00F
	 * @param year - anno acconto da confermare
	 * @param mapInfoFromSaveToDb - valori da salvare
	 * @return true se l'aggiornamento è riuscito
	 */
	public static boolean confirmExtraction(final BigDecimal year,final Map<String, BigDecimal> mapInfoFromSaveToDb) {
		final String updateSql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName(CGLQC00F)
		+ " SET STATO = ?,"
		+ " BSMTPREV = ?,"
		+ " ACCMTPREV = ?,"
		+ " ACCMTEFF = ?,"
		+ " UTENCONF = ?,"
		+ " DTORACONF = ?"
		+ " WHERE ANNO = ?";

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateSql)) {

			// Confirming sets status C and writes the three amounts taken from the map together
			// with the user and the timestamp.
			ps.setString(++i, VatDepositStatusTypeEnum.C.getValue());

			ps.setBigDecimal(++i,mapInfoFromSaveToDb.get("BSMTPREV"));

			ps.setBigDecimal(++i,mapInfoFromSaveToDb.get("ACCMTPREV"));

			ps.setBigDecimal(++i,mapInfoFromSaveToDb.get("ACCMTEFF"));

			ps.setString(++i, ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase());
			ps.setBigDecimal(++i,
					new BigDecimal(isoDateTimeFormat.format(Calendar.getInstance().getTime())));
			ps.setBigDecimal(++i, year);

			ps.executeUpdate();
			return true;
		} catch (SQLException e) {
			log.error("Errore in conferma acconto anno "+year+", "+e.getMessage(),e);
			return false;
		}
	}

	/**
	 * Restituisce i totale dell scrittura passata 
	 * @param progVatDecl - progressivo validato
	 * @param monthOrQuarter - 98 se previsionale, altrimenti mese correlato
	 * @return mappa con totali
	 */
	public static Map<String,BigDecimal> getInfoForecastingAndActualMethod(BigDecimal progVatDecl, BigDecimal monthOrQuarter) {

		if (isQuarter == null) {
			try {
				isQuarter = ITVatDeclarationUtils.isQuarterDV();
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}

		Map<String, BigDecimal> totalMap = new HashMap<>();
		
		// Controllo se è presente il progressivo della scrittura
		if (progVatDecl.compareTo(BigDecimal.ZERO) != 0) {
			try {
				// Quarterly totals are limited to the given period. Monthly totals are computed
				// with a null period.
				if (Boolean.TRUE.equals(isQuarter)) {
					// Se trimestrale: totali relativi al periodo passato
					totalMap = ITVatDeclarationUtils.calculateTotals(progVatDecl, monthOrQuarter);
				} else {
					// Se mensile
					totalMap = ITVatDeclarationUtils.calculateTotals(progVatDecl, null);
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				// Se ho generato errore pulisco i valori
				totalMap.clear();
			}
		}
		
		return totalMap;
	}
	
	
	/**
	 * Imposta i valori dei metodi previsionale ed effettivo
	 * @param isCalledFromConfirmFunct - se chiamato dalla funzione di conferma
	 * @param textBaseOfCalcForecasting - text base di calcolo
	 * @param textPercentageForecasting - text percentuale previsionale
	 * @param textDepositForecasting - text acconto previsionale
	 * @param textDepositActual - text acconto effettivo
	 * @param mapInfoVatDep - mappa con totali
	 * @param monthOrQuarter - 98 se previsionale, altrimenti mese correlato
	 * @return mappa con valori da salvare
	 */
	public static Map<String,BigDecimal> setValuesMethodForecastingAndActual(boolean isCalledFromConfirmFunct,FormattedText textBaseOfCalcForecasting, FormattedText textPercentageForecasting, 
			FormattedText textDepositForecasting,FormattedText textDepositActual,Map<String, BigDecimal> mapInfoVatDep, BigDecimal monthOrQuarter) {
		Map<String,BigDecimal> mapInfoFromSaveToDb = new HashMap<>(); 
		// 98 = metodo previsionale
		if (monthOrQuarter.compareTo(new BigDecimal(98)) == 0) {
			// When confirming, values go into the returned map for saving and the widgets are left
			// untouched. Otherwise only the widgets are filled and the returned map stays empty.
			if (isCalledFromConfirmFunct) {
				// A missing key falls back to 0.00 (scale 2), matching the scale of the shown
				// amounts.
				mapInfoFromSaveToDb.put("BSMTPREV",
						!mapInfoVatDep.isEmpty() && mapInfoVatDep.containsKey("BSMTPREV")
								? mapInfoVatDep.get("BSMTPREV")
								: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				mapInfoFromSaveToDb.put("ACCMTPREV",
						!mapInfoVatDep.isEmpty() && mapInfoVatDep.containsKey("ACCMTPREV")
								? mapInfoVatDep.get("ACCMTPREV")
								: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			} else {
				textBaseOfCalcForecasting
						.setValue(!mapInfoVatDep.isEmpty() && mapInfoVatDep.containsKey("BSMTPREV")
								? mapInfoVatDep.get("BSMTPREV")
								: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
				// The percentage is always shown as 88.00. It is never read from the map and is
				// never put into the saved values.
				textPercentageForecasting.setValue(new BigDecimal(88).setScale(2, RoundingMode.HALF_UP));
				textDepositForecasting.setValue(!mapInfoVatDep.isEmpty() && mapInfoVatDep.containsKey("ACCMTPREV")
						? mapInfoVatDep.get("ACCMTPREV")
						: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			}
		} else {
			// Any value other than 98 is treated as the actual method, and only ACCMTEFF is
			// handled.
			if (isCalledFromConfirmFunct) {
				mapInfoFromSaveToDb.put("ACCMTEFF",
						!mapInfoVatDep.isEmpty() && mapInfoVatDep.containsKey("ACCMTEFF")
								? mapInfoVatDep.get("ACCMTEFF")
								: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			} else {
				textDepositActual.setValue(!mapInfoVatDep.isEmpty() && mapInfoVatDep.containsKey("ACCMTEFF")
						? mapInfoVatDep.get("ACCMTEFF")
						: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			}
		}
		return mapInfoFromSaveToDb;
	}

}
