package it.smi.adex.utils.communicationInvoiceData;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;

/**
 * Classe per estrazione dati fatture x colloquio SDI. Extracts and maintains the invoice data
 * files (CGDTA00F, CGDTB00F, CGDTC00F, CGDTD00F), including supplier changes, annulments and
 * global annulments.
 */
public class InvoicesDataExtractor {

	/**
	 * All statements, results and the progressive live in static fields, so every call shares them
	 * and calls must not overlap.
	 */
	private static AbstractInstaller.SmiVersion galileoVersion = null;
	/**
	 * The yyyyMMdd pattern gives eight digits only, which are later parsed into a BigDecimal for
	 * DTESAA.
	 */
	private static DateFormatter dateFormatter = new DateFormatter(
			"yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
	/**
	 * Taken once when the class loads, so every header written here carries that day's date, not
	 * the day of the call.
	 */
	private static Date date = Calendar.getInstance().getTime();
	private static PreparedStatement psCgmov1NRDOC = null;
	private static ResultSet rsCgmov1NRDOC = null;
	private static PreparedStatement psCgmovB = null;
	private static ResultSet rsCgmovB = null;
	private static PreparedStatement psCgleg = null;
	private static ResultSet rsCgleg = null;
	private static PreparedStatement psCglegConto = null;
	private static ResultSet rsCglegConto = null;
	private static PreparedStatement psBolla = null;
	private static ResultSet rsBolla = null;
	private static PreparedStatement psBollaConto = null;
	private static ResultSet rsBollaConto = null;
	private static PreparedStatement psInsB = null;
	private static PreparedStatement psDeleteCgdtd00f = null;
	private static PreparedStatement psDeleteCgdtc00f = null;
	private static PreparedStatement psDeleteCgdtb00f = null;
	private static PreparedStatement psDeleteCgdta00f = null;
	private static PreparedStatement psInsUpdA = null;
	private static String selectCgdtc00fDB = "";
	private static String insertCgdtb00f = "";
	private static String deleteCgdtc00f = "";
	private static String deleteCgdtd00f = "";
	private static String clearCgdtb = "";
	private static String clearCgdta = "";
	private static BigDecimal newProgressive = null;
	private final static Logger log = Logger.getLogger(InvoicesDataExtractor.class);

	private static void deleteForReextraction(
			String year,
			String month,
			boolean overwriteChangedData,
			boolean overwriteSuspendedInvoicesData) {
		try {
			// Only rows with empty TPIVCC, PROGCC 1 and STATCC other than 'I' are removed. The
			// MANUCC filter added below depends on the two flags.
			deleteCgdtc00f =
			    "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTC00F")+" WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = '' AND PROGCC = 1 AND STATCC <> 'I'";
			// With both flags true no MANUCC filter is added, so every matching row is deleted.
			if((!overwriteChangedData)
			    && !overwriteSuspendedInvoicesData)
				deleteCgdtc00f = deleteCgdtc00f.trim()+" AND MANUCC = ''";
			if(overwriteChangedData
			    && !overwriteSuspendedInvoicesData)
				deleteCgdtc00f = deleteCgdtc00f.trim()+" AND (MANUCC = ' ' OR MANUCC = 'S')";
			if((!overwriteChangedData)
			    && overwriteSuspendedInvoicesData)
				deleteCgdtc00f = deleteCgdtc00f.trim()+" AND MANUCC <> 'S'";
			psDeleteCgdtc00f = StatementFactory.newPreparedStatement(deleteCgdtc00f);
			psDeleteCgdtc00f.setString(1, year);
			psDeleteCgdtc00f.setString(2, month);
			psDeleteCgdtc00f.execute();
			// Runs after the CGDTC00F delete on purpose. It removes CGDTD00F rows whose matching
			// CGDTC00F row (same TPGI, AAPR, NONP, ANNU) no longer exists, so swapping the two
			// would leave rows behind.
			deleteCgdtd00f = "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTD00F")+" WHERE ANNODD = ? AND MESEDD = ? AND TPIVDD = '' AND PROGDD = 1 AND NOT EXISTS(SELECT ANNOCC FROM "+SqlLibrary.getInstance().getFileLibraryName(
			    "CGDTC00F")+" WHERE ANNOCC = ? AND MESECC = ? AND TPIVCC = '' AND PROGCC = 1 "
			    + "AND TPGICC = TPGIDD AND AAPRCC = AAPRDD AND NONPCC = NONPDD AND ANNUCC = ANNUDD)";
			psDeleteCgdtd00f = StatementFactory.newPreparedStatement(deleteCgdtd00f);
			psDeleteCgdtd00f.setString(1, year);
			psDeleteCgdtd00f.setString(2, month);
			psDeleteCgdtd00f.setString(3, year);
			psDeleteCgdtd00f.setString(4, month);
			psDeleteCgdtd00f.execute();
			// Keeps a CGDTB00F row only while its contract still has an 'I' row in CGDTC00F.
			// Parameters 3 and 4 ('' and 1) match the fixed TPIV and PROG values of the deletes
			// above.
			clearCgdtb = "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")+" WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ? "
			    + "AND NOT EXISTS(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(
			        "CGDTC00F")+" WHERE ANNOBB = ANNOCC AND MESEBB = MESECC AND "
			    + "TPIVBB = TPIVCC AND PROGBB = PROGCC AND "
			    + "CONTBB = CONTCC AND STATCC = 'I')";
			psDeleteCgdtb00f = StatementFactory.newPreparedStatement(clearCgdtb);
			psDeleteCgdtb00f.setString(1, year);
			psDeleteCgdtb00f.setString(2, month);
			psDeleteCgdtb00f.setString(3, "");
			psDeleteCgdtb00f.setBigDecimal(4, new BigDecimal(
			    1));
			psDeleteCgdtb00f.execute();
			// Also drops CGDTB00F rows whose 'I' rows in CGDTC00F all carry a nonzero ANNUCC,
			// meaning no 'I' row with ANNUCC 0 exists for the same document keys.
			clearCgdtb = "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTB00F")+" WHERE ANNOBB = ? AND MESEBB = ? AND TPIVBB = ? AND PROGBB = ? "
			    + "AND EXISTS(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(
			        "CGDTC00F")+" t0 WHERE ANNOBB = t0.ANNOCC AND MESEBB = t0.MESECC AND "
			    + "TPIVBB = t0.TPIVCC AND PROGBB = t0.PROGCC AND "
			    + "CONTBB = t0.CONTCC AND t0.STATCC = 'I' AND t0.ANNUCC <> 0 "
			    + "AND NOT EXISTS(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(
			        "CGDTC00F")+" t1 WHERE t0.ANNOCC = t1.ANNOCC AND t0.MESECC = t1.MESECC AND "
			    + "t0.TPIVCC = t1.TPIVCC AND "
			    + "t0.PROGCC = t1.PROGCC AND "
			    + "t0.AAPRCC = t1.AAPRCC AND "
			    + "t0.TPGICC = t1.TPGICC AND "
			    + "t0.NONPCC = t1.NONPCC AND "
			    + "t1.STATCC = 'I' AND "
			    + "t1.ANNUCC = 0))";
			psDeleteCgdtb00f = StatementFactory.newPreparedStatement(clearCgdtb);
			psDeleteCgdtb00f.setString(1, year);
			psDeleteCgdtb00f.setString(2, month);
			psDeleteCgdtb00f.setString(3, "");
			psDeleteCgdtb00f.setBigDecimal(4, new BigDecimal(
			    1));
			psDeleteCgdtb00f.execute();
		} catch (SQLException e) {
			log.error("Errore cancellazione file per ri-estrazione: "+e);
		} finally {
			StatementFactory.close(psDeleteCgdtc00f);
			StatementFactory.close(psDeleteCgdtb00f);
		}
	}

	/**
	 * Returns true on every path. That includes after a logged SQLException, and when
	 * checkSupplier returns true before anything is written.
	 */
	public static boolean writeSupplier(
			String year, String month, String sendType, BigDecimal progressive, String supplier) {
		// Stored in the shared static so the write helpers use the same progressive.
		newProgressive = progressive;
		// These three calls must run before checkSupplier and the insert, which use the version,
		// SQL strings and company data they set.
		retrievingGalileoVersion();
		prepareSupplierSqlString();
		retrievingCompanyData();
		if(checkSupplier(year, month, sendType, progressive, supplier)) {
			return true;
		}
		try {
			psCgmovB = StatementFactory.newPreparedStatement(selectCgdtc00fDB);
			psCgmovB.setString(1, supplier);
			rsCgmovB = psCgmovB.executeQuery();
			rsCgmovB.next();
			psInsB = StatementFactory.newPreparedStatement(insertCgdtb00f);
			writeCgdtb00f(year, month, sendType);
		} catch (SQLException e) {
			log.error("Errore in scrittura dati fornitore per modifica dello stesso (seleziona "
			    + "fornitore bolla doganale, autofattura): "+e);
		} finally {
			try {
				if(rsCgmov1NRDOC != null)
					rsCgmov1NRDOC.close();
				if(psCgmov1NRDOC != null)
					psCgmov1NRDOC.close();
				// Reset to null so the next call's null checks don't close objects left from this
				// one.
				rsCgmov1NRDOC = null;
				psCgmov1NRDOC = null;
				if(rsCgmovB != null)
					rsCgmovB.close();
				if(psCgmovB != null)
					psCgmovB.close();
				rsCgmovB = null;
				psCgmovB = null;
				if(psInsB != null)
					psInsB.close();
				psInsB = null;
				// This is a plain string comparison, so versions are ordered character by
				// character, not numerically.
				if(galileoVersion.toString().compareTo("V900000") > 0) {
					if(rsCgleg != null)
						rsCgleg.close();
					if(psCgleg != null)
						psCgleg.close();
					rsCgleg = null;
					psCgleg = null;
					if(rsCglegConto != null)
						rsCglegConto.close();
					if(psCglegConto != null)
						psCglegConto.close();
					rsCglegConto = null;
					psCglegConto = null;
				} else {
					if(rsBolla != null)
						rsBolla.close();
					if(psBolla != null)
						psBolla.close();
					rsBolla = null;
					psBolla = null;
					if(rsBollaConto != null)
						rsBollaConto.close();
					if(psBollaConto != null)
						psBollaConto.close();
					rsBollaConto = null;
					psBollaConto = null;
				}
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - scrittura dati fornitore per modifica"
				    + " dello stesso (seleziona fornitore bolla doganale, autofattura): "+e);
			}
		}
		return true;
	}

	public static void copyForGlobalAnnulment(
			String year,
			String month,
			String sendType,
			BigDecimal progressive,
			String idSdi) {
		// Each level runs only if the one before succeeded: no C rows without a header, and no D
		// or B rows without C rows.
		if(writeForGlobalAnnulmentA(year, month, sendType, progressive)) {
			if(writeForGlobalAnnulmentC(year, month, sendType, progressive, idSdi)) {
				writeForGlobalAnnulmentD(year, month, sendType, progressive, idSdi);
				writeForGlobalAnnulmentB(year, month, sendType, progressive, idSdi);
			}
		} else {
			// removes the header record when it has no detail rows
			String clear = "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTA00F")+" WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ? "
			    + "AND NOT EXISTS(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(
			        "CGDTB00F")+" WHERE ANNOBB = ANNOAA AND MESEBB = MESEAA AND TPIVBB = TPIVAA AND PROGBB = PROGAA)";
			// Reached when the header insert failed. A header for these keys is then dropped only
			// if it has no CGDTB00F rows.
			try (PreparedStatement psDelete = StatementFactory.newPreparedStatement(clear)) {
				psDelete.setString(1, year);
				psDelete.setString(2, month);
				psDelete.setString(3, sendType);
				psDelete.setBigDecimal(4, progressive);
				try {
					psDelete.execute();
				} catch (SQLException e) {
					log.error("Errore in pulizia record obsoleti senza figli file CGDTA00F per "
					    + "annullamento globale: "+e);
				}
			} catch (SQLException e) {
				log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli file "
				    + "CGDTA00F per annullamento globale: "+e);
			}
		}
	}

	public static void copyForAnnulment(
			String year, String month, String sendType, BigDecimal progressive, HashSet<SimpleRecord> elementSelect) {
		retrievingGalileoVersion();
		retrievingAutoInvoiceSupplier();
		prepareSqlString(false, elementSelect);
		retrievingCompanyData();
		// The annulment header is written with send type "A". The returned progressive keys the
		// new header and all its rows.
		newProgressive = writeForAnnulmentOrCorrectionA(year, month, "A", progressive);
		boolean flag = writeForAnnulmentC(year, month, sendType, progressive, newProgressive, elementSelect);
		if(flag) {
			writeForAnnulmentD(year, month, sendType, progressive, newProgressive,
			    elementSelect);
			writeForAnnulmentB(year, month, sendType, progressive, newProgressive,
			    elementSelect);
		} else {
			// When no C rows were written, the new "A" header is deleted unless CGDTB00F rows
			// already hang under it.
			clearCgdta = "DELETE FROM "+SqlLibrary.getInstance().getFileLibraryName("CGDTA00F")+" WHERE ANNOAA = ? AND MESEAA = ? AND TPIVAA = ? AND PROGAA = ? "
			    + "AND NOT EXISTS(SELECT * FROM "+SqlLibrary.getInstance().getFileLibraryName(
			        "CGDTB00F")+" WHERE ANNOBB = ANNOAA AND MESEBB = MESEAA AND TPIVBB = TPIVAA AND PROGBB = PROGAA)";
			try {
				psDeleteCgdta00f = StatementFactory.newPreparedStatement(clearCgdta);
				psDeleteCgdta00f.setString(1, year);
				psDeleteCgdta00f.setString(2, month);
				psDeleteCgdta00f.setString(3, "A");
				psDeleteCgdta00f.setBigDecimal(4, newProgressive);
				psDeleteCgdta00f.execute();
			} catch (SQLException e) {
				log.error("Errore in pulizia record obsoleti senza figli "
				    + "file CGDTA00F: "+e);
			} finally {
				try {
					psDeleteCgdta00f.close();
					psDeleteCgdta00f = null;
				} catch (SQLException e) {
					log.error("Errore in chiusura cursori - pulizia record obsoleti senza figli "
					    + "file CGDTA00F: "+e);
				}
			}
		}
	}

	/**
	 * Returns false when the statement cannot be prepared or the insert fails.
	 */
	private static boolean writeForGlobalAnnulmentA(
			String year, String month, String sendType, BigDecimal progressive) {
		boolean errorFlag = false;
		String insertCgdta = "INSERT INTO "+SqlLibrary.getInstance().getFileLibraryName(
		    "CGDTA00F")+" (ANNOAA, MESEAA, TPIVAA, PROGAA, DTESAA, DXMLAA, STATAA) VALUES (?, ?, ?, ?, "
		    + "?, "
		    + "?, ?)";
		// This local statement hides the static psInsUpdA, which stays untouched.
		try (PreparedStatement psInsUpdA = StatementFactory.newPreparedStatement(insertCgdta)) {
			psInsUpdA.setString(1, year);
			psInsUpdA.setString(2, month);
			psInsUpdA.setString(3, sendType);
			psInsUpdA.setBigDecimal(4, progressive);
			dateFormatter.setValue(date);
			psInsUpdA.setBigDecimal(5, new BigDecimal(dateFormatter.getEditString()));
			// A new header starts with DXMLAA 0 and an empty STATAA.
			psInsUpdA.setBigDecimal(6, new BigDecimal(0));
			psInsUpdA.setString(7, "");
			try {
				psInsUpdA.executeUpdate();
			} catch (SQLException e) {
				log.error("Errore in scrittura"+insertCgdta+" per annullamento globale "
				    + "causato da : "+e);
				errorFlag = true;
			}
		} catch (SQLException e) {
			log.error("Errore in preparedstatment scrittura : "+insertCgdta
			    + " per annullamento globale causato da :"+e);
			errorFlag = true;
		}
		return !errorFlag;
	}

}
