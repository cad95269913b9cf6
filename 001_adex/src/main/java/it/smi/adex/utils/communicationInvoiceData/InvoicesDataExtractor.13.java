package it.smi.adex.utils.communicationInvoiceData;

import it.smi.adex.wrapper.ProgramPersonalizedCommunicationInvoiceDataWrapper;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.nebula.widgets.formattedtext.DateFormatter;

public class InvoicesDataExtractor {
	//	Data formatter (yyyyMMdd)	
	private static DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

	//	Current date/time
	private static Date date = Calendar.getInstance().getTime();

	//	Cursor of CGMOVC00F records
	private static ResultSet rsCgmovC = null;

	//	Insert statement of CGDTD00F records
	private static PreparedStatement psInsD = null;
	//	Update statement of CGDTD00F records
	private static PreparedStatement psUpdD = null;

	//	Update query of CGDTB00F records for TD12 files
	private static String updateCgdtb00ftd12 = "";
	//	Update statement of CGDTB00F records (TD12 file)
	private static PreparedStatement psUpdC = null;

	//	New progressive
	private static BigDecimal newProgressive = null;
	//	Document total flag
	private static boolean isTotalZero = false;


	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(InvoicesDataExtractor.class);


	/**
	 * Writes the account rows; if the insert fails, the existing row is updated instead
	 * 
	 * @param year
	 * @param month
	 * @param i
	 * @param sendType
	 * @param rowNumber
	 * @return the row number, incremented when the document total is zero
	 */
	private static BigDecimal writeCgdtd00f(String year, String month, int i, String sendType, BigDecimal rowNumber){
		// Anything thrown other than SQLException ends in the outer catch without logging, and
		// rowNumber is returned as last assigned.
		try {
			try {
				// The caller must have positioned rsCgmovC on the current record and prepared
				// psInsD, psUpdD and newProgressive, since all are read from static state.
				psInsD.setBigDecimal(1, new BigDecimal(year));
				psInsD.setBigDecimal(2, new BigDecimal(month));
				psInsD.setString(3, sendType);
				psInsD.setBigDecimal(4, newProgressive);
				psInsD.setString(5, rsCgmovC.getString("TPGICL"));
				psInsD.setString(6, rsCgmovC.getString("AAPRCL"));
				psInsD.setBigDecimal(7, rsCgmovC.getBigDecimal("NONPCL"));
				psInsD.setBigDecimal(8, new BigDecimal(i));
				// Amounts keep their sign only when TGIOCL is "A"; otherwise they are negated, so
				// IMPOCL 100.00 with TGIOCL "D" is written as -100.00. The fallback update applies
				// the same rule.
				if (!rsCgmovC.getString("TGIOCL").equals("A")) {
					psInsD.setBigDecimal(9, (rsCgmovC.getBigDecimal("IMPOCL")).multiply(new BigDecimal(-1)));
				}
				else {
					psInsD.setBigDecimal(9, (rsCgmovC.getBigDecimal("IMPOCL")));
				}
				if (!rsCgmovC.getString("TGIOCL").equals("A")) {
					psInsD.setBigDecimal(10, (rsCgmovC.getBigDecimal("IMPSCL")).multiply(new BigDecimal(-1)));
				}
				else {
					psInsD.setBigDecimal(10, (rsCgmovC.getBigDecimal("IMPSCL")));
				}
				psInsD.setBigDecimal(11, rsCgmovC.getBigDecimal("ALIQCL"));
				psInsD.setString(12, rsCgmovC.getString("NATUCL"));
				// With a zero document total, parameter 23 takes the running row number instead of
				// NATUCL. For example, rowNumber 5 writes "5" and the method returns 6.
				if (isTotalZero) {
					psInsD.setString(23, rowNumber.toString());
					rowNumber = new BigDecimal(rowNumber.intValue() + 1);
				}
				else {
					psInsD.setString(23, rsCgmovC.getString("NATUCL"));
				}

				psInsD.setBigDecimal(13, new BigDecimal(0));
				psInsD.setString(14, "");
				psInsD.setString(15, "");
				psInsD.setString(16, "");
				psInsD.setString(17, "");
				dateFormatter.setValue(date);
				psInsD.setBigDecimal(18, new BigDecimal(dateFormatter.getEditString()));
				psInsD.setBigDecimal(19, new BigDecimal(0));
				psInsD.setString(20, ConnectionFactory.getInstance().getCurrentISeriesConnection().getUserLogin());
				psInsD.setString(21, "");
				psInsD.setBigDecimal(22, new BigDecimal(0));
				// The insert is tried first. Any failure, such as an existing key, falls back to
				// updating only the two amounts on the row keyed by year, month, sendType,
				// newProgressive, TPGICL, AAPRCL, NONPCL, ALIQCL and NATUCL.
				try {
					psInsD.executeUpdate();	
				}
				catch(Exception e) {
					if (!rsCgmovC.getString("TGIOCL").equals("A")) {
						psUpdD.setBigDecimal(1, (rsCgmovC.getBigDecimal("IMPOCL")).multiply(new BigDecimal(-1)));
					}
					else {
						psUpdD.setBigDecimal(1, (rsCgmovC.getBigDecimal("IMPOCL")));
					}
					if (!rsCgmovC.getString("TGIOCL").equals("A")) {
						psUpdD.setBigDecimal(2, (rsCgmovC.getBigDecimal("IMPSCL")).multiply(new BigDecimal(-1)));
					}
					else {
						psUpdD.setBigDecimal(2, (rsCgmovC.getBigDecimal("IMPSCL")));
					}
					psUpdD.setBigDecimal(3, new BigDecimal(year));
					psUpdD.setBigDecimal(4, new BigDecimal(month));
					psUpdD.setString(5, sendType);
					psUpdD.setBigDecimal(6, newProgressive);
					psUpdD.setString(7, rsCgmovC.getString("TPGICL"));
					psUpdD.setString(8, rsCgmovC.getString("AAPRCL"));
					psUpdD.setBigDecimal(9, rsCgmovC.getBigDecimal("NONPCL"));
					psUpdD.setBigDecimal(10, rsCgmovC.getBigDecimal("ALIQCL"));
					psUpdD.setString(11, rsCgmovC.getString("NATUCL"));
					psUpdD.executeUpdate();
				}
			}
			catch (SQLException e) {
				log.error("Errore in assegnazione valori a statement per scrittura conti in CGDTD00F: " //$NON-NLS-1$ 
						+ e);
			}
		}
		catch (Throwable e) {
		}
		return rowNumber;
	}


	/**
	 * Clears the subject fields of the CGDTB00F records linked to TD12 documents
	 * 
	 * @param numero
	 * @param tipoconto
	 * @param anno
	 * @param mese
	 * @param sendtype
	 */
	public static void aggiornamentofileb(String numero, String tipoconto, String anno, String mese, String sendtype){
		try {
			// numero is concatenated into column names, so it is checked first; an invalid value
			// is logged and no update runs.
			if (!isColumnNamePart(numero)) {
				throw new SQLException("Numero colonna non valido: " + numero); //$NON-NLS-1$
			}
			// Only rows that have a CGDTC00F record of type TD12 with status other than 'I' on the
			// same year, month, send type, progressive and account are cleared.
			updateCgdtb00ftd12 = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGDTB00F") +  //$NON-NLS-1$ //$NON-NLS-2$
			" set CIS" + numero + "BB = '', PIV" + numero + "BB = '', CDF" + numero + "BB = '', DEN" + numero + "BB = '', NOM" + numero + "BB = '', "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			" COG" + numero + "BB = '', IND" + numero + "BB = '', NUM" + numero + "BB = '', CAP" + numero + "BB = '', COM" + numero + "BB = '', "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
			" PRO" + numero + "BB = '', NAZ" + numero + "BB = '', STI" + numero + "BB = '', STN" + numero + "BB = '', STC" + numero + "BB = '', " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
			" STO" + numero + "BB = '', STP" + numero + "BB = '', STZ" + numero + "BB = '', RFI" + numero + "BB = '', RFC" + numero + "BB = '', "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			" RFD" + numero + "BB = '', RFN" + numero + "BB = '', RFG" + numero + "BB = '' WHERE EXISTS( SELECT DISTINCT(CONTCC) FROM " + SqlLibrary.getInstance().getFileLibraryName("CGDTC00F") +  //$NON-NLS-1$ //$NON-NLS-2$
			" WHERE ANNOBB=ANNOCC AND MESEBB=MESECC AND TPIVBB=TPIVCC AND PROGBB=PROGCC AND CONTBB=CONTCC " +  //$NON-NLS-1$
			" AND TPDCCC='TD12' AND STATCC<>'I') AND ANNOBB=? AND MESEBB=? AND TPIVBB=? AND CLFOBB = ?"; //$NON-NLS-1$
			psUpdC = StatementFactory.newPreparedStatement(updateCgdtb00ftd12); 
			// A non-numeric anno or mese throws NumberFormatException, which this catch does not
			// handle.
			psUpdC.setBigDecimal(1, new BigDecimal(anno.trim()));
			psUpdC.setBigDecimal(2, new BigDecimal(mese.trim()));
			psUpdC.setString(3, sendtype);
			psUpdC.setString(4, tipoconto);
			psUpdC.executeUpdate();
		}
		catch (SQLException e) {
			log.error("Errore in aggiornamento file CGDTB00F per TD12: " //$NON-NLS-1$ 
					+ e);
		}
		finally {
			// The statement is closed and nulled on every path, so each call prepares its own.
			try {
				// chiusura cursore
				if (psUpdC != null) psUpdC.close();
				psUpdC = null;
			}
			catch (SQLException e) {
				log.error("Errore in chiusura cursori - in aggiornamento file CGDTB00F per TD12: " //$NON-NLS-1$
						+ e);
			} 
		}
	}


	/**
	 * Checks that the value only contains characters allowed in a column name
	 * 
	 * @param value
	 * @return true if the value is not empty and made of letters and digits only
	 */
	private static boolean isColumnNamePart(String value){
		if (value == null || value.length() == 0) {
			return false;
		}
		// Character.isLetterOrDigit also accepts non-ASCII letters and digits.
		for (int k = 0; k < value.length(); k++) {
			if (!Character.isLetterOrDigit(value.charAt(k))) {
				return false;
			}
		}
		return true;
	}




	/**
	 * Calls the personalized program (pre extraction)
	 * 
	 * @param year
	 * @param month
	 * @param sendType
	 * @param progressive
	 */
	private static void personalizedProgramPreExtraction(BigDecimal year, BigDecimal month, String sendType, BigDecimal progressive){
		ProgramPersonalizedCommunicationInvoiceDataWrapper pgmPreExtraction = 
			new ProgramPersonalizedCommunicationInvoiceDataWrapper();

		// "PR" marks the pre-extraction call to the personalized program.
		pgmPreExtraction.invoke("PR", year, month, sendType, progressive);
	}


	/**
	 * Calls the personalized program (post extraction)
	 * 
	 * @param year
	 * @param month
	 * @param sendType
	 * @param progressive
	 */
	private static void personalizedProgramPostExtraction(BigDecimal year, BigDecimal month, String sendType, BigDecimal progressive){
		ProgramPersonalizedCommunicationInvoiceDataWrapper pgmPostExtraction = 
			new ProgramPersonalizedCommunicationInvoiceDataWrapper();

		// "PO" marks the post-extraction call to the personalized program.
		pgmPostExtraction.invoke("PO", year, month, sendType, progressive);
	}


	
}
