/*
 * Runs consistency checks on the box totals of one VAT declaration and records the outcome on its
 * header row. Each check sums IMPODETT per RIFIMPO code in the detail table for the given
 * declaration id and compares two of those sums. Each check returns either an empty string or an
 * error message followed by ";". boxErrorsCheck first marks the header with STATO "A" and empty
 * ERRORI, then joins the results of checkBox5, checkBox86 and checkBox97 in that order and writes
 * the joined text back. SQL failures are rethrown with the query text and end up logged by
 * boxErrorsCheck, which still returns the messages gathered so far.
 */
package it.smi.adex.utils.vatDeclaration;

import it.smi.adex.enums.BoxReferenceGbType;
import it.smi.adex.enums.ErrorMsgGbType;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class VatDeclarationCheckData {
	//Tabelle di testata e dettaglio della dichiarazione
	private static final String	CGUKT					= SqlLibrary.getInstance().getFileLibraryName("CGUKT00F");
	/**
	 * Both table names are resolved once through SqlLibrary when the class loads and are
	 * concatenated into every SQL string below.
	 */
	private static final String	CGUKD					= SqlLibrary.getInstance().getFileLibraryName("CGUKD00F");

	private static final Logger	log						= Logger.getLogger(VatDeclarationCheckData.class);

	/**
	 * Sums the B3 and B4 detail amounts of one declaration and returns the GB01 message with ";"
	 * appended, or "" when the check passes.
	 */
	private static String checkBox5(BigDecimal progId) throws SQLException {
		// Controllo box5 (che sia maggiore o uguale a zero)
		String selectCgukdForCheckBox5Query = "SELECT SUM(IMPODETT) AS IMPODETT, RIFIMPO FROM "
				+ CGUKD
				+ " WHERE PROGTST = ? AND (RIFIMPO ='B4' OR RIFIMPO = 'B3')"
				+ " GROUP BY RIFIMPO";
		// Boxes with no detail rows keep these zero defaults, so a declaration without B3 or B4
		// rows is compared as if that box were 0.
		BigDecimal subtraction = BigDecimal.ZERO;
		BigDecimal box3 = BigDecimal.ZERO;
		BigDecimal box4 = BigDecimal.ZERO;
		try (PreparedStatement pstmtCgukdForCheckBox5 = StatementFactory.newReadOnlyPreparedStatement(selectCgukdForCheckBox5Query)) {
			pstmtCgukdForCheckBox5.setBigDecimal(1, progId);
			try (ResultSet generalRs = pstmtCgukdForCheckBox5.executeQuery()) {
				// GROUP BY RIFIMPO yields at most one row per code, so each box variable is
				// assigned at most once; a code mapped by BoxReferenceGbType.fromValue to any
				// other constant falls to default and is ignored.
				while (generalRs.next()) {
					BoxReferenceGbType inpoRifName = BoxReferenceGbType.fromValue(generalRs.getString("RIFIMPO"));
					switch (inpoRifName) {
						case BOX3:
							box3 = generalRs.getBigDecimal("IMPODETT");
							break;
						case BOX4:
							box4 = generalRs.getBigDecimal("IMPODETT");
							break;
						default:
							break;
					}
				}
			}
		} catch (SQLException ex) {
			// The caught exception is folded into the message text together with the failing
			// query, so callers see only this new SQLException.
			throw new SQLException("Errore in controllo BOX5: " + ex + ", causata da " + selectCgukdForCheckBox5Query);
		}

		// Example: box3 = 100 and box4 = 130 give |100 - 130| = 30.
		subtraction = box3.subtract(box4).abs();
		if (subtraction.compareTo(BigDecimal.ZERO) < 0) {
			return ErrorMsgGbType.fromValue("GB01").getValue().concat(";");
		}
		return "";
	}

	/**
	 * Returns GB02 plus ";" when box8 is greater than box6; passes when box6 is greater than or
	 * equal to box8.
	 */
	private static String checkBox86(BigDecimal progId) throws SQLException {
		// Controllo box6 (che sia maggiore o uguale al box 8)
		String selectCgukdForCheckBox86Query = "SELECT SUM(IMPODETT) AS IMPODETT, RIFIMPO FROM "
				+ CGUKD
				+ " WHERE PROGTST = ? AND (RIFIMPO ='B6' OR RIFIMPO ='B8')"
				+ " GROUP BY RIFIMPO ";
		BigDecimal box6 = BigDecimal.ZERO;
		BigDecimal box8 = BigDecimal.ZERO;
		try (PreparedStatement pstmtCgukdForCheckBox86 = StatementFactory.newReadOnlyPreparedStatement(selectCgukdForCheckBox86Query)) {
			pstmtCgukdForCheckBox86.setBigDecimal(1, progId);
			try (ResultSet generalRs = pstmtCgukdForCheckBox86.executeQuery()) {
				while (generalRs.next()) {
					BoxReferenceGbType inpoRifName = BoxReferenceGbType.fromValue(generalRs.getString("RIFIMPO"));
					switch (inpoRifName) {
						case BOX6:
							box6 = generalRs.getBigDecimal("IMPODETT");
							break;
						case BOX8:
							box8 = generalRs.getBigDecimal("IMPODETT");
							break;
						default:
							break;
					}
				}
			}
		} catch (SQLException ex) {
			throw new SQLException("Errore in controllo box8 minore box6: " + ex + ", causata da " + selectCgukdForCheckBox86Query);
		}

		// Equal totals pass, since compareTo returns 0; for example box6 = 500 and box8 = 500 adds
		// no message.
		if (box8.compareTo(box6) > 0) {
			return ErrorMsgGbType.fromValue("GB02").getValue().concat(";");
		}
		return "";
	}

	/**
	 * Returns GB03 plus ";" when box9 is greater than box7; passes when box7 is greater than or
	 * equal to box9.
	 */
	private static String checkBox97(BigDecimal progId) throws SQLException {
		// Controllo box9(che sia maggiore o uguale al box7)
		String selectCgukdForCheckBox97Query = "SELECT SUM(IMPODETT) AS IMPODETT, RIFIMPO FROM "
				+ CGUKD
				+ " WHERE PROGTST = ? AND (RIFIMPO ='B9' OR RIFIMPO ='B7')"
				+ " GROUP BY RIFIMPO ";
		BigDecimal box7 = BigDecimal.ZERO;
		BigDecimal box9 = BigDecimal.ZERO;

		try (PreparedStatement pstmtCgukdForCheckBox97Query = StatementFactory.newReadOnlyPreparedStatement(selectCgukdForCheckBox97Query)) {
			pstmtCgukdForCheckBox97Query.setBigDecimal(1, progId);
			try (ResultSet generalRs = pstmtCgukdForCheckBox97Query.executeQuery()) {
				while (generalRs.next()) {
					BoxReferenceGbType inpoRifName = BoxReferenceGbType.fromValue(generalRs.getString("RIFIMPO"));
					switch (inpoRifName) {
						case BOX9:
							box9 = generalRs.getBigDecimal("IMPODETT");
							break;
						case BOX7:
							box7 = generalRs.getBigDecimal("IMPODETT");
							break;
						default:
							break;
					}
				}
			}
		} catch (SQLException ex) {
			throw new SQLException("Errore in controllo box9 minore box7: " + ex + ", causata da " + selectCgukdForCheckBox97Query);
		}

		if (box9.compareTo(box7) > 0) {
			return ErrorMsgGbType.fromValue("GB03").getValue().concat(";");
		}
		return "";
	}

	/**
	 * Checks that |box1| / |box6| stays at or below 0.20, returning the GB04 message with ";" on
	 * failure and "" otherwise.
	 */
	private static String checkBox16(BigDecimal progId) throws SQLException {
		// Controllo box1/box6 (che sia minore o uguale al 20%)
		String selectCgukdForCheckBox16Query = "SELECT SUM(IMPODETT) AS IMPODETT, RIFIMPO FROM "
				+ CGUKD
				+ " WHERE PROGTST = ? AND (RIFIMPO ='B1' OR RIFIMPO ='B6')"
				+ " GROUP BY RIFIMPO ";
		BigDecimal box1 = BigDecimal.ZERO;
		BigDecimal box6 = BigDecimal.ZERO;
		try (PreparedStatement pstmtCgukdForCheckBox16 = StatementFactory.newReadOnlyPreparedStatement(selectCgukdForCheckBox16Query)) {
			pstmtCgukdForCheckBox16.setBigDecimal(1, progId);
			try (ResultSet generalRs = pstmtCgukdForCheckBox16.executeQuery()) {
				while (generalRs.next()) {
					BoxReferenceGbType inpoRifName = BoxReferenceGbType.fromValue(generalRs.getString("RIFIMPO"));
					switch (inpoRifName) {
						case BOX1:
							box1 = generalRs.getBigDecimal("IMPODETT");
							break;
						case BOX6:
							box6 = generalRs.getBigDecimal("IMPODETT");
							break;
						default:
							break;
					}
				}
			}
		} catch (SQLException ex) {
			throw new SQLException("Errore in controllo box1/box6 minore uguale al 20%: " + ex + ", causata da " + selectCgukdForCheckBox16Query);
		}

		// A zero box6, including the case where there are no B6 rows, is reported as GB04 here,
		// which also keeps the division below from throwing ArithmeticException on a zero divisor.
		if (box6.compareTo(BigDecimal.ZERO) == 0) {
			return ErrorMsgGbType.fromValue("GB04").getValue().concat(";");
		}

		// The quotient is rounded half-up to 2 significant digits and then to 2 decimal places;
		// for example 30 / 200 gives 0.15 and passes, -50 / 200 gives 0.25 and fails, and 7 / 1000
		// gives 0.007, which becomes 0.01.
		BigDecimal result = (box1.abs()).divide((box6.abs()), new MathContext(2, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
		if (result.compareTo(new BigDecimal(0.20)) > 0) {
			return ErrorMsgGbType.fromValue("GB04").getValue().concat(";");
		}
		return "";
	}

	/**
	 * Same ratio check as checkBox16 but for |box4| / |box7|, reporting GB05.
	 */
	private static String checkBox47(BigDecimal progId) throws SQLException {
		// Controllo box4/box7 (che sia minore o uguale al 20%)
		String selectCgukdForCheckBox47Query = "SELECT SUM(IMPODETT) AS IMPODETT, RIFIMPO FROM "
				+ CGUKD
				+ " WHERE PROGTST = ? AND (RIFIMPO ='B4' OR RIFIMPO ='B7')"
				+ " GROUP BY RIFIMPO ";
		BigDecimal box4 = BigDecimal.ZERO;
		BigDecimal box7 = BigDecimal.ZERO;
		try (PreparedStatement pstmtCgukdForCheckBox47 = StatementFactory.newReadOnlyPreparedStatement(selectCgukdForCheckBox47Query)) {
			pstmtCgukdForCheckBox47.setBigDecimal(1, progId);
			try (ResultSet generalRs = pstmtCgukdForCheckBox47.executeQuery()) {

				while (generalRs.next()) {
					BoxReferenceGbType inpoRifName = BoxReferenceGbType.fromValue(generalRs.getString("RIFIMPO"));
					switch (inpoRifName) {
						case BOX4:
							box4 = generalRs.getBigDecimal("IMPODETT");
							break;
						case BOX7:
							box7 = generalRs.getBigDecimal("IMPODETT");
							break;
						default:
							break;
					}
				}
			}
		} catch (SQLException ex) {
			throw new SQLException("Errore in controllo box4/box7 minore uguale al 20%: " + ex + ", causata da " + selectCgukdForCheckBox47Query);
		}

		// A zero box7, including the case with no B7 rows, is reported as GB05 without dividing.
		if (box7.compareTo(BigDecimal.ZERO) == 0) {
			return ErrorMsgGbType.fromValue("GB05").getValue().concat(";");
		}

		BigDecimal result = (box4.abs()).divide((box7.abs()), new MathContext(2, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
		if (result.compareTo(new BigDecimal(0.20)) > 0) {
			return ErrorMsgGbType.fromValue("GB05").getValue().concat(";");
		}
		return "";
	}

	/**
	 * Writes the status and error text to the header row whose PROGID matches; it uses a writable
	 * statement, unlike the read-only ones used by the checks.
	 */
	private static void updateStatusAndErrorsFields(BigDecimal progId, String errors, String status) throws SQLException {
		String updateS = "UPDATE " + CGUKT + " SET STATO = ?, ERRORI = ?" + " WHERE PROGID = ?";
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateS)) {
			// The pre-incremented counter binds STATO, ERRORI and PROGID as parameters 1, 2 and 3,
			// matching the placeholder order in updateS; reordering the set calls would swap the
			// columns.
			int paramCountUpdate = 0;
			ps.setString(++paramCountUpdate, status);
			ps.setString(++paramCountUpdate, errors);
			ps.setBigDecimal(++paramCountUpdate, progId);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new SQLException("Errore in aggiornamento file testata dopo controlli: " + ex + ", causata da " + updateS);
		}
	}

	/**
	 * Checks the box error group of the given declaration
	 * 
	 * @param progId current transaction ID
	 * @return the errors message string
	 */

	public static String boxErrorsCheck(BigDecimal progId) {
		String errors = "";
		try {
			// Resetting the header first means that if a check throws, the row stays with STATO
			// "A" and empty ERRORI, because the final update below is skipped.
			updateStatusAndErrorsFields(progId, "", "A");
			// Each check contributes "" or one message ending in ";", so failing checkBox86 and
			// checkBox97 gives "<GB02 text>;<GB03 text>;".
			errors = errors.concat(checkBox5(progId));
			errors = errors.concat(checkBox86(progId));
			errors = errors.concat(checkBox97(progId));
			// STATO "" marks a declaration with no messages; any message leaves it "A".
			updateStatusAndErrorsFields(progId, errors, errors.isEmpty() ? "" : "A");
		} catch (SQLException ex) {
			// The exception is logged and not rethrown, so the caller gets only the messages
			// gathered before the failing step; for example, if checkBox86 throws, it gets only
			// checkBox5's result.
			log.error("Errore in fase di controllo " + ex.getMessage());
		}
		return errors;
	}

}
