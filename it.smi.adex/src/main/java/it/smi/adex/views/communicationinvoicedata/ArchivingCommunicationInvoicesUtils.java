/*
 * Supports archiving rows of four paired files on an IBM i system. It checks whether the rows up
 * to a month/year limit fit within 85% of system storage, copies those rows into backup files,
 * deletes them from the originals, and writes limit values into FTPSET55F. fileNameEnum gives each
 * original file a two-letter suffix that the SQL builders append to ANNO and MESE to form column
 * names. checkFileSpaceTotalRecord drives fileSize, which calls both count methods. The results
 * are left in two static fields, read back through getAs400 and getRecordNumberForFile. Every
 * limit string is six characters: two for the month, then four for the year.
 */
package it.smi.adex.views.communicationinvoicedata;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.SystemStatus;

import it.smi.adex.enums.WithDescriptionAndValue;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ArchivingCommunicationInvoicesUtils {
	/**
	 * Percentage of system storage in use, set by checkFileSpaceTotalRecord and returned by
	 * getAs400. It is shared by all callers and stays zero until the first successful check.
	 */
	private static BigDecimal AS400_USED = BigDecimal.ZERO;
	/**
	 * Rows to archive for the file most recently measured by fileSize. When several files are
	 * measured in a loop, only the last file's count survives.
	 */
	private static BigDecimal RCDNBR_TO_DELETE;

	/**
	 * Each constant holds the suffix used in column names (value), the original file name
	 * (description) and the backup file name (descBackup).
	 */
	public enum fileNameEnum implements WithDescriptionAndValue {
		CGDTA("AA", "CGDTA00F", "CGDBA00F"), CGDTB("BB", "CGDTB00F",
				"CGDBB00F"), CGDTC("CC", "CGDTC00F",
				"CGDBC00F"), CGDTD("DD", "CGDTD00F", "CGDBD00F");

		private final String value;
		private final String description;
		private final String descBackup;

		fileNameEnum(String value, String desc, String DescBk) {
			this.value = value;
			this.description = desc;
			this.descBackup = DescBk;
		}

		public String getDescription() {
			return description;
		}

		public String getValue() {
			return value;
		}

		public String getDescriptionBackup() {
			return descBackup;
		}

		/**
		 * Looks up a constant by original file name after trimming both sides, so trailing blanks
		 * in the argument still match. It returns null for null or for an unknown name, and
		 * callers that then call getValue on the result fail.
		 */
		public static fileNameEnum getToDescription(String desc) {
			if (desc == null)
				return null;
			for (fileNameEnum s : values())
				if (s.getDescription().trim().equals(desc.trim()))
					return s;
			return null;
		}

		/**
		 * Same lookup as getToDescription, but matched against the backup file name.
		 */
		public static fileNameEnum getToDescriptionBackup(String desc) {
			if (desc == null)
				return null;
			for (fileNameEnum s : values())
				if (s.getDescriptionBackup().trim().equals(desc.trim()))
					return s;
			return null;
		}
	}

	/**
	 * Outcome of checkFileSpaceTotalRecord: BLANK means archiving can go on, ASFULL means the
	 * estimate exceeds the storage allowed, and NOTRECORD means there is nothing to archive.
	 */
	public enum continueEnum implements WithDescriptionAndValue {
		BLANK("0", ""), ASFULL("1",
				"Lo spazio utilizzato è superiore all' 85%, impossibile continuare."), NOTRECORD(
				"2", "Non ci sono record per il periodo scelto.");

		private final String value;
		private final String description;

		continueEnum(String value, String desc) {
			this.value = value;
			this.description = desc;
		}

		public String getDescription() {
			return description;
		}

		public String getValue() {
			return value;
		}
	}

	/* Ritorna la funzione che mi dice quanti record contiene un file */
	public static int countFilesRecords(String libraryNameFile,
			String fileNameName) throws Exception {
		SqlLibrary sqlLibrary = SqlLibrary.getInstance();
		String selectCount = "SELECT COUNT(*) AS CONT FROM "
				+ libraryNameFile
				+ sqlLibrary.getFileLibrarySeparator()
				+ fileNameName;
		// Wraps any failure, including a missing file, in a plain Exception whose message carries
		// the SQL text.
		try (PreparedStatement psSelect = StatementFactory
				.newReadOnlyPreparedStatement(selectCount)) {
			try (ResultSet rsSelect = psSelect.executeQuery();) {
				if (rsSelect.next()) {
					return rsSelect.getInt("CONT");
				} else
					return 0;
			}
		} catch (Exception e) {
			throw new Exception(
					"Errore in reperimento numero di record " + e
							+ " causata da " + selectCount);
		}
	}

	/* Ritorna quanti record di un file sono da archiviare fino alla data limite */
	public static int countFilesRecordsToDelete(String libraryNameFile,
			String fileNameName, String dataLimite, fileNameEnum fileenumName)
			throws Exception {

		SqlLibrary sqlLibrary = SqlLibrary.getInstance();

		String selectCountFTXC;
		// Counts rows of the given file whose key matches a CGDTA00F row with STATAA='C' inside
		// the window. The WHERE clause filters on A's columns, so B rows with no matching A row
		// are not counted. The B key columns are built from the enum suffix, for example B.ANNOBB
		// for CGDTB.
		selectCountFTXC = "SELECT COUNT(*) AS CONT FROM "
				+ libraryNameFile
				+ sqlLibrary.getFileLibrarySeparator()
				+ fileNameName
				+ " AS B"
				+ " LEFT JOIN "
				+ libraryNameFile
				+ sqlLibrary.getFileLibrarySeparator()
				+ "CGDTA00F "
				+ " AS A ON A.ANNOAA = B.ANNO"
				+ fileenumName.getValue()
				+ " AND A.MESEAA = B.MESE"
				+ fileenumName.getValue()
				+ " AND A.TPIVAA = B.TPIV"
				+ fileenumName.getValue()
				+ " AND A.PROGAA = B.PROG"
				+ fileenumName.getValue()
				+ " WHERE (A.ANNOAA < ? OR( A.MESEAA <= ? AND  A.ANNOAA = ?)) AND A.STATAA='C'";
		try (PreparedStatement psSelect = StatementFactory
				.newReadOnlyPreparedStatement(selectCountFTXC)) {
			int i = 0;
			// Parameters are taken from dataLimite by position: characters 2–5 give the year, and
			// characters 0–1 give the month. For month 06 and year Y, rows match when the year is
			// below Y, or the year is Y and the month is at most 6. A string shorter than six
			// characters throws, and the error is wrapped below.
			psSelect.setBigDecimal(++i, new BigDecimal(dataLimite.substring(2,
					6)));
			psSelect.setBigDecimal(++i, new BigDecimal(dataLimite.substring(0,
					2)));
			psSelect.setBigDecimal(++i, new BigDecimal(dataLimite.substring(2,
					6)));

			try (ResultSet rsSelect = psSelect.executeQuery();) {
				if (rsSelect.next()) {
					return rsSelect.getInt("CONT");
				} else
					return 0;
			}

		} catch (Exception e) {
			throw new Exception(
					"Errore in reperimento numero di record " + e
							+ " causata da " + selectCountFTXC);
		}
	}

	/* Imposta la data di archiviazione in corso in FTPSET55F */
	public static void setLimitDateWip(String strLibreria, BigDecimal dataLimite)
			throws Exception {
		String strUpdate = "UPDATE ";
		strUpdate += strLibreria
				+ SqlLibrary.getInstance().getFileLibrarySeparator();
		// Only DTARICCDF is set, and the update is narrowed by whatever clause
		// SettingsUtils.getFirmClause returns. A nonzero value here is what checkArchivingWip
		// looks for.
		strUpdate += "FTPSET55F SET DTARICCDF = ? "
				+ SettingsUtils.getFirmClause();

		try (PreparedStatement updatePs = StatementFactory
				.newPreparedStatement(strUpdate);) {
			int indice = 0;
			updatePs.setBigDecimal(++indice, dataLimite);
			updatePs.executeUpdate();
		} catch (Exception exc) {
			throw new Exception(
					"Errore in aggiornamento data archiviazione in corso nel file FTPSET55F: "
							+ exc + " causata da " + strUpdate);
		}
	}

	/* Inserimento in files di backup */
	public static void insertRecordBackup(String libraryFileName,
			String fileName, String dataLimite, String libraryFileNameBk,
			String fileNameBk) throws Exception {

		String where = "";

		// fileNameBk must be one of the enum's backup names. A null lookup result makes the switch
		// throw NullPointerException before the try, so that error is not wrapped with the SQL
		// text.
		switch (fileNameEnum.getToDescriptionBackup(fileNameBk)) {
		// Each case compares the full key columns of that file pair, so NOT EXISTS skips rows
		// already copied and a rerun adds no duplicates.
		case CGDTA:
			where = " WHERE FT.ANNOAA = BK.ANNOAA AND FT.MESEAA = BK.MESEAA AND FT.TPIVAA = BK.TPIVAA AND FT.PROGAA = BK.PROGAA ";
			break;
		case CGDTB:
			where = " WHERE FT.ANNOBB = BK.ANNOBB AND FT.MESEBB = BK.MESEBB AND FT.TPIVBB = BK.TPIVBB AND FT.PROGBB = BK.PROGBB AND FT.CONTBB=BK.CONTBB ";
			break;
		case CGDTC:
			where = " WHERE FT.ANNOCC = BK.ANNOCC AND FT.MESECC = BK.MESECC AND FT.TPIVCC = BK.TPIVCC AND FT.PROGCC = BK.PROGCC AND FT.TPGICC = BK.TPGICC AND FT.AAPRCC = BK.AAPRCC AND FT.NONPCC = BK.NONPCC AND FT.ANNUCC = BK.ANNUCC";
			break;
		case CGDTD:
			where = " WHERE FT.ANNODD = BK.ANNODD AND FT.MESEDD = BK.MESEDD AND FT.TPIVDD = BK.TPIVDD AND FT.PROGDD = BK.PROGDD AND FT.TPGIDD = BK.TPGIDD AND FT.AAPRDD = BK.AAPRDD AND FT.NONPDD = BK.NONPDD AND FT.ALIQDD = BK.ALIQDD AND FT.NATEDD = BK.NATEDD AND FT.ANNUDD = BK.ANNUDD";
			break;
		default:
			break;
		}

		String meseString = "MESE"
				+ fileNameEnum.getToDescription(fileName).getValue();
		String annoString = "ANNO"
				+ fileNameEnum.getToDescription(fileName).getValue();

		// The limit values are written into the SQL text as literals, not bound as parameters. The
		// window matches the one in deleteRecordFileOriginal, and rows whose month or year is zero
		// are excluded in both.
		String strInsert = "INSERT INTO ";
		strInsert += libraryFileNameBk
				+ SqlLibrary.getInstance().getFileLibrarySeparator()
				+ fileNameBk
				+ " ( SELECT * FROM "
				+ libraryFileName
				+ SqlLibrary.getInstance().getFileLibrarySeparator()
				+ fileName
				+ " AS FT "
				+ " WHERE ((" + annoString + " < "
				+ new BigDecimal(dataLimite.substring(2, 6)) + ") OR ("
				+ meseString + " <= "
				+ new BigDecimal(dataLimite.substring(0, 2)) + " AND "
				+ annoString + " = "
				+ new BigDecimal(dataLimite.substring(2, 6)) + ")) AND "
				+ meseString + " <> 0 AND " + annoString + " <> 0 AND "
				+ " NOT EXISTS (SELECT * FROM " + libraryFileNameBk
				+ SqlLibrary.getInstance().getFileLibrarySeparator()
				+ fileNameBk + " BK " + where + "))";
		try (PreparedStatement st = StatementFactory
				.newPreparedStatement(strInsert)) {
			st.execute();
		} catch (Exception exc) {
			throw new Exception(
					"Errore in insermento record nel file di copia: " + exc
							+ " causata da " + strInsert);
		}
	}

	/*
	 * valuta se esiste il file
	 */
	public static boolean checkIfFileExist(String nomeLibreria, String nomeFile)
			throws SQLException {
		String sqlFilePresent;
		// Looks the name up in the catalog view returned by getSysTables. The presence of any row
		// means the file exists.
		sqlFilePresent = "SELECT * FROM "
				+ SqlLibrary.getInstance().getSysTables()
				+ " WHERE TABLE_SCHEMA = ?" + " AND TABLE_NAME = ?";
		try (PreparedStatement spuFilePresent = StatementFactory
				.newReadOnlyPreparedStatement(sqlFilePresent)) {
			int indice = 0;
			spuFilePresent.setString(++indice, nomeLibreria);
			spuFilePresent.setString(++indice, nomeFile);

			try (ResultSet rsFilePresent = spuFilePresent.executeQuery();) {
				if (rsFilePresent.next()) {
					return true;
				} else
					return false;
			}

		} catch (SQLException e) {
			throw new SQLException(
					"problema nel determinare se il file esiste " + e
							+ ", causato da " + sqlFilePresent);
		}

	}

	/* cancellazione dal file originale */
	public static void deleteRecordFileOriginal(String libraryFileName,
			String fileNameToDelete, String dataLimite) throws Exception {
		// Uses the same window and zero-exclusion as insertRecordBackup, but without the key check
		// against the backup. A caller must copy first, or the deleted rows are lost.
		String meseString = "MESE"
				+ fileNameEnum.getToDescription(fileNameToDelete).getValue();
		String annoString = "ANNO"
				+ fileNameEnum.getToDescription(fileNameToDelete).getValue();
		String strDelete;
		strDelete = "DELETE FROM "
				+ libraryFileName
				+ SqlLibrary.getInstance().getFileLibrarySeparator()
				+ fileNameToDelete
				+ " WHERE (("
				+ annoString
				+ " < ? )"
				+ "OR ("
				+ meseString
				+ " <= ? AND "
				+ annoString
				+ " = ?)) "
				+ " AND "
				+ meseString
				+ " <> 0 AND  "
				+ annoString
				+ " <> 0 ";
		try (PreparedStatement psSelect = StatementFactory
				.newPreparedStatement(strDelete)) {
			int i = 0;
			psSelect.setBigDecimal(++i, new BigDecimal(dataLimite.substring(2,
					6)));
			psSelect.setBigDecimal(++i, new BigDecimal(dataLimite.substring(0,
					2)));
			psSelect.setBigDecimal(++i, new BigDecimal(dataLimite.substring(2,
					6)));
			psSelect.executeUpdate();

		} catch (Exception exp) {
			throw new Exception("Errore in cancellazione record da file "
					+ fileNameToDelete + "," + exp + ", causata da " + strDelete);
		}

	}

	/* Aggiorna i files di controllo */
	public static void setLimitDateAndLimitDateWip(String strLibreria,
			String dataLimite, BigDecimal dataLimiteWip) throws Exception {
		String strUpdate = "UPDATE ";
		strUpdate += strLibreria
				+ SqlLibrary.getInstance().getFileLibrarySeparator();
		// Sets DTULARCDF to the limit, parsed whole as a number, and replaces DTARICCDF with
		// dataLimiteWip, for example zero to clear an archiving run marked in progress.
		strUpdate += "FTPSET55F SET DTULARCDF = ?, DTARICCDF = ? "
				+ SettingsUtils.getFirmClause();

		try (PreparedStatement updatePs = StatementFactory
				.newPreparedStatement(strUpdate);) {
			int indice = 0;
			updatePs.setBigDecimal(++indice, new BigDecimal(dataLimite));
			updatePs.setBigDecimal(++indice, dataLimiteWip);
			updatePs.executeUpdate();
		} catch (Exception exc) {
			throw new Exception(
					"Errore in aggiornamento date archiviazione nel file FTPSET55F: "
							+ exc + " causata da " + strUpdate);
		}
	}

	/*
	 * si assicura che non ci sono archiviazioni in corso
	 */
	public static boolean checkArchivingWip(String nomeLibreria, String filedName)
			throws SQLException {
		String sqlFilePresent;
		// filedName is inserted directly as a column name. The method returns true as soon as any
		// FTPSET55F row has a nonzero value in it, without applying the firm clause.
		sqlFilePresent = "SELECT * FROM " + nomeLibreria
				+ SqlLibrary.getInstance().getFileLibrarySeparator()
				+ "FTPSET55F WHERE " + filedName + " <> 0 ";
		try (PreparedStatement spuFilePresent = StatementFactory
				.newReadOnlyPreparedStatement(sqlFilePresent)) {
			try (ResultSet rsFilePresent = spuFilePresent.executeQuery();) {
				if (rsFilePresent.next()) {
					return true;

				} else
					return false;
			}

		} catch (SQLException e) {
			throw new SQLException(
					"Errore in reperimento data archiviazione in corso" + e
							+ ", causato da " + sqlFilePresent);
		}

	}

	/**
	 * Estimates the storage needed either for a single file, or for every name in lista when
	 * fileName is null, and compares it with the room left below 85% usage. It also refreshes
	 * AS400_USED and RCDNBR_TO_DELETE as side effects.
	 */
	public static continueEnum checkFileSpaceTotalRecord(AS400 sistem,
			String dataLimite,
			String libraryFileName, String fileName, String[] lista)
			throws Exception {

		SystemStatus ss = new SystemStatus(sistem);
		BigDecimal AS400_TOT = BigDecimal.ZERO;
		try {
			// getSystemASP is scaled by 1,000,000 so that it sits on the same scale as the
			// per-file values. For example, 1000 becomes 1,000,000,000.
			AS400_TOT = new BigDecimal(ss.getSystemASP())
					.multiply(new BigDecimal(1000000));
			AS400_USED = new BigDecimal(ss.getPercentSystemASPUsed());
		} catch (Exception e) {

			throw new Exception(
					"problema in reperimento informazioni macchina, "
							+ " causata da " + e);
		}

		/* 85 è la percentuale oltre la quale non posso archiviare */
		BigDecimal available_as400DiskMemory = AS400_TOT.multiply(
				new BigDecimal(85).subtract(AS400_USED)).divide(
				new BigDecimal(100), 2, RoundingMode.HALF_UP);

		BigDecimal totalFileSize = BigDecimal.ZERO;
		try {
			if (fileName == null) {
				// A name that is not in the enum gives a null constant, and the count query then
				// fails. That error is rewrapped below, keeping only its message.
				for (String file : lista) {

					totalFileSize = totalFileSize.add(fileSize(
							libraryFileName,
							file, dataLimite,
							fileNameEnum.getToDescription(file)));

				}
			} else
				totalFileSize = fileSize(libraryFileName, fileName,
						dataLimite,
						fileNameEnum.getToDescription(fileName));
		} catch (Exception e) {

			throw new Exception(
					"problema in reperimento informazioni file, "
							+ " causata da " + e.getMessage());
		}
		// The zero check comes first, so an empty selection returns NOTRECORD even when storage is
		// already full. compareTo returns 1 only when the estimate is strictly larger.
		if (totalFileSize.compareTo(BigDecimal.ZERO) == 0)
			return continueEnum.NOTRECORD;
		else if (totalFileSize.compareTo(available_as400DiskMemory) == 1)
			return continueEnum.ASFULL;
		else {

			return continueEnum.BLANK;
		}

	}

	public static BigDecimal getAs400() {
		return AS400_USED;
	}

	/**
	 * Prorates the file's attribute-701 value by the share of rows to archive. For a value of
	 * 10,000, 200 rows in total and 50 to archive, the result is 50 × 10,000 / 200 = 2500.00.
	 */
	protected static BigDecimal fileSize(String libraryFileName,
			String fileName, String dataLimite, fileNameEnum fileNameEnum)
			throws Exception {

		ObjectDescription file = new ObjectDescription(
				StatementFactory.getAS400(), libraryFileName, fileName, "FILE");

		BigDecimal byteFile = BigDecimal.ZERO;
		try {
			byteFile = new BigDecimal(file.getValue(701).toString());
		} catch (Exception e) {
			throw new Exception(
					"problema in reperimento peso file " + fileName
							+ ", " + "  causata da " + e);
		}

		BigDecimal RCDNBRTOT = new BigDecimal(countFilesRecords(
				libraryFileName,
				fileName));
		// The field is reset before counting, so a failing count leaves zero rather than the
		// previous file's figure.
		RCDNBR_TO_DELETE = BigDecimal.ZERO;

		BigDecimal rcdnbrToDelete = new BigDecimal(countFilesRecordsToDelete(
				libraryFileName,
				fileName, dataLimite, fileNameEnum));
		RCDNBR_TO_DELETE = rcdnbrToDelete;

		// Returns zero when either count is zero. This avoids dividing by an empty file and
		// signals NOTRECORD upstream.
		if (rcdnbrToDelete.compareTo(BigDecimal.ZERO) == 0
				|| RCDNBRTOT.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		} else
			return rcdnbrToDelete.multiply(byteFile).divide(RCDNBRTOT, 2, RoundingMode.HALF_UP);
	}

	public static BigDecimal getRecordNumberForFile() {
		return RCDNBR_TO_DELETE;
	}

}
