/*
 * Archives invoice records on an IBM i system: it counts a file's rows and those dated up to a
 * limit date, copies the matching rows into a backup file, deletes them from the source, and
 * stores archiving dates in FTPSET55F and CXLVL00F. The FPE variants link rows by PROGID to
 * FTXCI00F and filter on DATARICE. The FTE variants link to FTPAF55F and filter on DTFTFM, with
 * FTPAU55F and FTPBU55F matched on invoice key columns instead of PROGID.
 * checkFileSpaceTotalRecord estimates the bytes to move by scaling each file's size by the share
 * of rows selected, and compares that with the space left below 85% of the system ASP. The insert
 * and the delete use the same filter, so the backup insert must run before the delete, or nothing
 * is left to copy. The static fields aspUsed and recordNumberToDelete are overwritten on each
 * check, so their getters reflect only the most recent call.
 */
package it.smi.adex.utils;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.SystemStatus;

import it.smi.adex.Messages;
import it.smi.adex.enums.WithDescriptionAndValue;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Classe che contiene metodi condivisi da altre classi
 *
 */
public class ArchivingInvoicesUtils {

	/**
	 * Backup file name that makes insertRecordBackupFTE check duplicates on the invoice key
	 * columns, because it is compared with the backup name and not the source name.
	 */
	private static final String FTPBU55F = "FTPBU55F";
	/**
	 * Source file name that makes the FTE count and delete match FTPAF55F on invoice key columns
	 * instead of PROGID.
	 */
	private static final String FTPAU55F = "FTPAU55F";

	private static final Logger log = Logger.getLogger(ArchivingInvoicesUtils.class);

	public static boolean attachmentCrypt = false;

	/**
	 * Percentage of the system ASP in use, written by checkFileSpaceTotalRecord and returned by
	 * getAs400; it stays zero until a check has run.
	 */
	private static BigDecimal aspUsed = BigDecimal.ZERO;
	/**
	 * Overwritten by every fileSize call, so after a multi-file check it holds the count for the
	 * last file in the array; it is null before any call.
	 */
	private static BigDecimal recordNumberToDelete;

	/**
	 * Enumerativo con gli esiti del controllo dello spazio
	 *
	 */
	public enum continueEnum implements WithDescriptionAndValue {

		/**
		 * Result when rows exist and the estimated size fits in the headroom; its description is
		 * empty.
		 */
		BLANK("0", ""),
		ASFULL("1", "Lo spazio utilizzato \u00e8 superiore all' 85%, impossibile continuare."),
		/**
		 * Returned when the estimated size is zero, either because no row matches the limit date
		 * or because a file has no rows.
		 */
		NOTRECORD("2", "Non ci sono record per la data scelta.");

		private final String value;

		private final String description;

		private continueEnum(final String value, final String desc) {
			this.value = value;
			this.description = desc;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getValue() {
			return value;
		}
	}

	/**
	 * Metodo che restituisce il numero di tutti i record presenti sul file da archiviare
	 *
	 */
	public static int countFilesRecords(String fileLibrary,String fileName)throws Exception{
		// Library and file name are concatenated into the SQL text, so they must be valid
		// identifiers. Any failure is rethrown as a plain Exception carrying the cause's text and
		// the query; the trailing return 0 applies only if the result set has no row.
		String selectCountFTXC = "SELECT COUNT(*) AS CONT FROM " + fileLibrary + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName;

		try (PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectCountFTXC)) {
			try (ResultSet rsSelect = psSelect.executeQuery()) {
				if (rsSelect.next()) {
					return rsSelect.getInt("CONT");
				}
			}
		} catch (Exception e) {
			throw new Exception("Errore in reperimento numero di record " + e + " causata da " + selectCountFTXC);
		}
		return 0;
	}

	/**
	 * Metodo che restituisce il numero dei record da archiviare fino alla data limite
	 *
	 */
	public static int countFilesRecordsToDeleteFPE(String libFile,String fileName, BigDecimal limitDate) throws Exception {
		// The WHERE tests a column of the left-joined FTXCI00F, so source rows without a matching
		// PROGID have a null DATARICE and are not counted, which makes the join behave as an inner
		// join.
		String selectCountFTXC = "SELECT COUNT(*) AS CONT FROM " + libFile + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName + " AS A "
				+ "LEFT JOIN " + libFile + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTXCI00F  AS I ON A.PROGID = I.PROGID "
				+ "WHERE I.DATARICE <= ?";
		int index = 0;
		try (PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectCountFTXC)) {
			psSelect.setBigDecimal(++index, limitDate);
			try (ResultSet rsSelect = psSelect.executeQuery()) {
				if (rsSelect.next()) {
					return rsSelect.getInt("CONT");
				}
			}
		} catch (Exception e) {
			throw new Exception("Errore in reperimento numero di record " + e + " causata da " + selectCountFTXC);
		}
		return 0;
	}

	/**
	 * Metodo che restituisce il numero dei record da archiviare fino alla data limite
	 *
	 */
	public static int countFilesRecordsToDeleteFTE(String libFile,String fileName, BigDecimal limitDate) throws Exception {
		String selectCountFTPA = "";

		// FORNFAT is compared with CDCFFM only when VENDACQU is 'A'; otherwise FORNFAT must be an
		// empty string. For example, VENDACQU 'A' with CDCFFM 'C01' matches only FORNFAT 'C01'.
		if(fileName.equals(FTPAU55F)) {
			selectCountFTPA = "SELECT COUNT(*) AS CONT FROM " + libFile + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName + " AS A "
					+ "LEFT JOIN " + libFile + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTPAF55F  AS F "
					+ "ON  A.CDDTFAT = F.CDDTFM AND A.DATAFAT=F.DTFTFM AND A.NUMFAT=F.NRFTFM"
					+ " AND A.GIVAFAT=F.GIVAFM AND"
					+ " A.FORNFAT=CASE WHEN TRIM(VENDACQU) = 'A' THEN F.CDCFFM ELSE '' END"
					+ " AND A.NFATFAT=F.NFATFM"
					+ " WHERE F.DTFTFM <= ?";
		}else {
			// The other FTE files carry PROGID, so they are linked to FTPAF55F directly and
			// filtered on the invoice date DTFTFM.
			selectCountFTPA = "SELECT COUNT(*) AS CONT FROM " + libFile + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName + " AS A "
					+ "LEFT JOIN " + libFile + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTPAF55F  AS F ON A.PROGID = F.PROGID "
					+ "WHERE F.DTFTFM <= ?";
		}

		int index = 0;
		try (PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectCountFTPA)) {
			psSelect.setBigDecimal(++index, limitDate);
			try (ResultSet rsSelect = psSelect.executeQuery()) {
				if (rsSelect.next()) {
					return rsSelect.getInt("CONT");
				}
			}
		} catch (Exception e) {
			throw new Exception("Errore in reperimento numero di record " + e + " causata da " + selectCountFTPA);
		}
		return 0;
	}

	/**
	 * Metodo che aggiorna la data di archiviazione in corso
	 *
	 */
	public static void setLimitDateWip(final String libName, final BigDecimal limitDate,final progNameEnum progName) throws Exception {
		// The column name is built from the enum's toString, which is the constant name, giving
		// DTARICFPE or DTARICFTE. getValue is not used here, so the value "0" of FPE never reaches
		// the SQL.
		String update = "UPDATE " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTPSET55F SET DTARIC" + progName
				+ " = ? " + SettingsUtils.getFirmClause();

		int index = 0;

		try (PreparedStatement updatePs = StatementFactory.newPreparedStatement(update)) {
			updatePs.setBigDecimal(++index, limitDate);
			updatePs.executeUpdate();
		} catch (Exception e) {
			throw new Exception("Errore in aggiornamento data archiviazione in corso nel file FTPSET55F: " + e + " causata da " + update);
		}
	}

	/**
	 * Metodo che inserisce i record sul file di backup
	 *
	 */
	public static void insertRecordBackupFPE(final String libName,final String fileName, final BigDecimal limitDate,final String libraryFileNameBk, final String fileNameBk)throws Exception {
		// limitDate is written into the SQL text in its BigDecimal toString form, not bound as a
		// parameter. SELECT FT.* requires the backup file to have the same columns in the same
		// order as the source. NOT EXISTS on PROGID skips rows already copied, so rerunning after
		// a failed delete adds only the missing rows.
		String insertRecord = ""
				+ "INSERT INTO " + libraryFileNameBk + SqlLibrary.getInstance().getFileLibrarySeparator() + fileNameBk
				+ " ( SELECT FT.*"
				+ " FROM " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName + " as FT"
				+ " left join " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTXCI00F as FTI"
				+ " on FT.progid = FTI.progid"
				+ " where FTI.datarice <= " + limitDate
				+ " AND NOT EXISTS (SELECT * FROM " + libraryFileNameBk + SqlLibrary.getInstance().getFileLibrarySeparator() + fileNameBk
				+ " BC WHERE BC.PROGID = FT.PROGID))";

		try (PreparedStatement st = StatementFactory.newPreparedStatement(insertRecord)) {
			st.execute();
		} catch (Exception e) {
			throw new Exception("Errore in insermento record nel file di copia: " + e + " causata da " + insertRecord);
		}
	}

	/**
	 * Metodo che inserisce i record sul file di backup
	 *
	 */
	public static void insertRecordBackupFTE(final String libName,final String fileName, final BigDecimal limitDate,final String libraryFileNameBk, final String fileNameBk)throws Exception {
		String insertRecord = "";

		// The branch tests the backup file name. FTPBU55F rows have no PROGID, so an existing copy
		// is detected through all six invoice key columns.
		if(fileNameBk.equals(FTPBU55F)) {
			insertRecord = "INSERT INTO " + libraryFileNameBk + SqlLibrary.getInstance().getFileLibrarySeparator() + fileNameBk
					+ " ( SELECT FT.*"
					+ " FROM " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName + " as FT"
					+ " left join " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTPAF55F as FTT on"
					+ " FT.CDDTFAT = FTT.CDDTFM AND FT.DATAFAT=FTT.DTFTFM AND FT.NUMFAT=FTT.NRFTFM"
					+ " AND FT.GIVAFAT=FTT.GIVAFM AND"
					+ " FT.FORNFAT=CASE WHEN TRIM(VENDACQU) = 'A' THEN FTT.CDCFFM ELSE '' END"
					+ " AND FT.NFATFAT=FTT.NFATFM"
					+ " where FTT.DTFTFM <= " + limitDate
					+ " AND NOT EXISTS (SELECT * FROM " + libraryFileNameBk + SqlLibrary.getInstance().getFileLibrarySeparator() + fileNameBk
					+ " BC WHERE"
					+ " BC.CDDTFAT = FT.CDDTFAT AND BC.DATAFAT=FT.DATAFAT AND BC.NUMFAT=FT.NUMFAT"
					+ " AND BC.GIVAFAT=FT.GIVAFAT AND BC.FORNFAT=FT.FORNFAT AND BC.NFATFAT=FT.NFATFAT))";
		}else {
			insertRecord = "INSERT INTO " + libraryFileNameBk + SqlLibrary.getInstance().getFileLibrarySeparator() + fileNameBk
					+ " ( SELECT FT.*"
					+ " FROM " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName + " as FT"
					+ " left join " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTPAF55F as FTT on FT.progid = FTT.progid"
					+ " where FTT.DTFTFM <= " + limitDate
					+ " AND NOT EXISTS (SELECT * FROM " + libraryFileNameBk + SqlLibrary.getInstance().getFileLibrarySeparator() + fileNameBk
					+ " BC WHERE BC.PROGID = FT.PROGID))";
		}

		try (PreparedStatement st = StatementFactory.newPreparedStatement(insertRecord)) {
			st.execute();
		} catch (Exception e) {
			throw new Exception("Errore in insermento record nel file di copia: " + e + " causata da " + insertRecord);
		}
	}

	/**
	 * Metodo che verifica se il file esiste
	 *
	 */
	public static boolean checkIfFileExist(String libName, String objName) throws SQLException{

		// Returns true when at least one catalog row matches the schema and table name exactly as
		// passed, case included. A failure is rethrown as SQLException with the query text.
		String selectFileExist =  "SELECT * FROM " + SqlLibrary.getInstance().getSysTables()
				+ " WHERE TABLE_SCHEMA = ?" + " AND TABLE_NAME = ?";

		int index = 0;
		try (PreparedStatement psFilePresent = StatementFactory.newReadOnlyPreparedStatement(selectFileExist)) {
			psFilePresent.setString(++index, libName);
			psFilePresent.setString(++index, objName);

			try(ResultSet rsFilePresent = psFilePresent.executeQuery()){
				if(rsFilePresent.next()) {
					return true;
				}else {
					return false;
				}
			}
		} catch (SQLException e) {
			throw new SQLException("problema nel determinare se il file CGLEG00F esiste " + e + ", causato da " + selectFileExist);
		}
	}

	/**
	 * Metodo che cancella i record sul file originale
	 *
	 */
	public static void deleteRecordFileOriginalFPE(final String libName,final String fileName,final BigDecimal limitDate) throws Exception{

		// Uses the same FTXCI00F date filter as the FPE count and insert. With the same limitDate,
		// it removes exactly the rows the count reported and the insert copied.
		String deleteRecord = ""
				+ "DELETE FROM " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName + " "
				+ "AS A WHERE A.PROGID IN ( "
				+ "SELECT A.PROGID FROM " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName + " AS A "
				+ "LEFT JOIN " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTXCI00F" + " AS I "
				+ "ON A.PROGID = I.PROGID "
				+ "WHERE I.DATARICE <= ?)";

		int index = 0;
		try (PreparedStatement psSelect = StatementFactory.newPreparedStatement(deleteRecord)) {
			psSelect.setBigDecimal(++index, limitDate);
			psSelect.executeUpdate();
		} catch (Exception e) {
			throw new Exception("Errore in cancellazione record da file " + fileName + "," + e + ", causata da " + deleteRecord);
		}
	}

	/**
	 * Metodo che cancella i record sul file originale
	 *
	 */
	public static void deleteRecordFileOriginalFTE(final String libName,final String fileName,final BigDecimal limitDate) throws Exception{

		String deleteRecord = "";

		// Each U row is deleted when the correlated subquery finds an FTPAF55F row matching U's
		// invoice key, including the VENDACQU rule on FORNFAT, with DTFTFM at or before the limit.
		if(fileName.equals(FTPAU55F)) {
			deleteRecord = "DELETE FROM " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() +  fileName + " AS U "
					+ "WHERE EXISTS (SELECT 1 "
					+ "FROM " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() +  fileName + " AS A "
					+ "LEFT JOIN " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTPAF55F " + "AS F "
					+ "ON A.CDDTFAT = F.CDDTFM AND A.DATAFAT=F.DTFTFM AND A.NUMFAT=F.NRFTFM"
					+ " AND A.GIVAFAT=F.GIVAFM AND"
					+ " A.FORNFAT=CASE WHEN TRIM(VENDACQU) = 'A' THEN F.CDCFFM ELSE '' END"
					+ " AND A.NFATFAT=F.NFATFM"
					+ " WHERE U.CDDTFAT = F.CDDTFM AND U.DATAFAT=F.DTFTFM AND U.NUMFAT=F.NRFTFM "
					+ "\tAND U.GIVAFAT=F.GIVAFM AND U.FORNFAT=CASE WHEN TRIM(VENDACQU) = 'A' THEN F.CDCFFM ELSE '' END"
					+ " AND U.NFATFAT=F.NFATFM"
					+ " AND F.DTFTFM <= ?)";
		}else {
			deleteRecord = "DELETE FROM " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName + " "
					+ "AS A WHERE A.PROGID IN ( "
					+ "SELECT A.PROGID FROM " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + fileName + " AS A "
					+ "LEFT JOIN " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTPAF55F" + " AS F "
					+ "ON A.PROGID = F.PROGID "
					+ "WHERE F.DTFTFM <= ?)";
		}
		int index = 0;
		try (PreparedStatement psSelect = StatementFactory.newPreparedStatement(deleteRecord)) {
			psSelect.setBigDecimal(++index, limitDate);
			psSelect.executeUpdate();
		} catch (Exception e) {
			throw new Exception("Errore in cancellazione record da file " + fileName + "," + e + ", causata da " + deleteRecord);
		}
	}

	/**
	 * Metodo che aggiorna la data di ultima archiviazione e quella in corso
	 *
	 */
	public static void setLimitDateAndLimitDateWipFPE(String libName, BigDecimal limitDate,BigDecimal limitDateWip) throws Exception {
		// Sets the last-archived date and the in-progress date in one statement. Passing zero as
		// limitDateWip makes checkArchivingWip on DTARICFPE report no archiving in progress,
		// because it looks for nonzero values.
		String update = "UPDATE " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTPSET55F SET DTULARFPE = ?, DTARICFPE = ? "
				+ SettingsUtils.getFirmClause();

		int index = 0;

		try (PreparedStatement updatePs = StatementFactory.newPreparedStatement(update)) {
			updatePs.setBigDecimal(++index, limitDate);
			updatePs.setBigDecimal(++index, limitDateWip);
			updatePs.executeUpdate();
		} catch (Exception e) {
			throw new Exception("Errore in aggiornamento date archiviazione nel file FTPSET55F: " + e + " causata da " + update);
		}
	}

	/**
	 * Metodo che aggiorna la data di ultima archiviazione e quella in corso
	 *
	 */
	public static void setLimitDateAndLimitDateWipFTE(String libName, BigDecimal limitDate,BigDecimal limitDateWip) throws Exception {
		// Same as the FPE update, but it writes the DTULARFTE and DTARICFTE columns.
		String update = "UPDATE " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTPSET55F SET DTULARFTE = ?, DTARICFTE = ? "
				+ SettingsUtils.getFirmClause();

		int index = 0;

		try (PreparedStatement updatePs = StatementFactory.newPreparedStatement(update)) {
			updatePs.setBigDecimal(++index, limitDate);
			updatePs.setBigDecimal(++index, limitDateWip);
			updatePs.executeUpdate();
		} catch (Exception e) {
			throw new Exception("Errore in aggiornamento date archiviazione nel file FTPSET55F: " + e + " causata da " + update);
		}
	}

	/**
	 * Metodo che aggiorna le date per il file di Galileo
	 *
	 */
	public static void setGalileoDate(final String libName,final BigDecimal limitDate) throws Exception{
		// The row with level 0 is inserted first. Any insert failure, not only an existing row,
		// leads to the UPDATE on LIVELV = 0, and the first error is logged only at debug level.
		// Only an update failure reaches the caller.
		String insertRecord =   "INSERT INTO " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "CXLVL00F (LIVELV, DATALV , DESCLV , FL01LV) "
				+ " VALUES ( ?, ?, ?, ?)";
		int index = 0;
		try (PreparedStatement st = StatementFactory.newPreparedStatement(insertRecord)) {
			st.setBigDecimal(++index, BigDecimal.ZERO);
			st.setBigDecimal(++index, limitDate);
			st.setString(++index, Messages.archiviazionefattureelettronichericevute);
			st.setString(++index, "S");
			st.execute();
		} catch (Exception e) {
			// record gia' presente: si aggiorna quello esistente
			log.debug("Errore in insermento record nel file di Galileo: " + e + " causata da " + insertRecord);
			String updateRecord =   "UPDATE " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "CXLVL00F SET DATALV = ? , FL01LV = ? "
					+ "WHERE LIVELV = ?";
			index = 0;
			try (PreparedStatement st = StatementFactory.newPreparedStatement(updateRecord)) {
				st.setBigDecimal(++index, limitDate);
				st.setString(++index, "S");
				st.setBigDecimal(++index, BigDecimal.ZERO);
				st.execute();
			} catch (Exception updateError) {
				throw new Exception("Errore in update record nel file di Galileo: " + updateError + " causata da " + updateRecord);
			}
		}
	}

	/**
	 * Metodo per cercare data di archiviazione in corso
	 *
	 */
	public static boolean checkArchivingWip(String libName, String filedName) throws SQLException{

		// The field name is concatenated as a column name. The query has no firm clause, so a
		// nonzero value in any FTPSET55F row makes the method return true.
		String selectFileExist =  "SELECT * FROM " + libName + SqlLibrary.getInstance().getFileLibrarySeparator() + "FTPSET55F WHERE "
				+ filedName + " <> 0 ";

		try (PreparedStatement psFilePresent = StatementFactory.newReadOnlyPreparedStatement(selectFileExist)) {

			try(ResultSet rsFilePresent = psFilePresent.executeQuery()){
				if(rsFilePresent.next()) {
					return true;
				}else {
					return false;
				}
			}
		} catch (SQLException e) {
			throw new SQLException("Errore in reperimento data archiviazione in corso" + e + ", causato da " + selectFileExist);
		}
	}

	/**
	 * Enumerativo che richiama il nome programma
	 *
	 */
	public enum progNameEnum implements WithDescriptionAndValue {

		/**
		 * The switch in fileSize and the DTARIC column suffix use the constant names FPE and FTE,
		 * not these values.
		 */
		FPE("0", "Fatturazione elettronica passiva"),
		FTE("FTE", "Fatturazione elettronica");

		private final String value;

		private final String description;

		private progNameEnum(final String value, final String desc) {
			this.value = value;
			this.description = desc;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getValue() {
			return value;
		}
	}

	/**
	 * Metodo che verifica lo spazio disponibile sul sistema per i record da archiviare
	 *
	 */
	public static continueEnum checkFileSpaceTotalRecord(final AS400 conn,final BigDecimal limitDate,String libFile, final String fileName,String[] files,final progNameEnum programName) throws Exception {
		// Uses the connection passed in, while fileSize reads object descriptions through
		// StatementFactory.getAS400().
		final SystemStatus ss = new SystemStatus(conn);
		BigDecimal aspTotal = BigDecimal.ZERO;

		try {
			// getSystemASP reports megabytes, so multiplying by 1,000,000 gives bytes; aspUsed is
			// kept as a percentage, for example 60 for sixty percent.
			aspTotal = new BigDecimal(ss.getSystemASP()).multiply(new BigDecimal(1000000));
			aspUsed = new BigDecimal(ss.getPercentSystemASPUsed());
		} catch (final Exception e) {
			throw new Exception("problema in reperimento informazioni macchina,  causata da " + e);
		}

		// spazio ancora disponibile fino all'85% dell'ASP di sistema
		final BigDecimal as400Size = (aspTotal.multiply((new BigDecimal(85)).subtract(aspUsed))).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
		// Headroom example: an ASP of 1000 MB gives 1,000,000,000 bytes; with 60% used, 1e9 × (85
		// − 60) / 100 = 250,000,000 bytes. Above 85% used, the headroom is negative, so any
		// nonzero estimate returns ASFULL.
		BigDecimal fileTotalSize = BigDecimal.ZERO;
		try {
			// A null fileName means the sizes of every file in the array are summed, so the array
			// must not be null in that case.
			if(fileName == null) {
				for (String file : files) {
					fileTotalSize  = fileTotalSize.add(ArchivingInvoicesUtils.fileSize(libFile, file, limitDate,programName));
				}
			}else {
				fileTotalSize = ArchivingInvoicesUtils.fileSize(libFile, fileName, limitDate,programName);
			}
		} catch (final Exception e) {
			throw new Exception("problema in reperimento informazioni file,  causata da " + e.getMessage());
		}

		// A zero total ends the check as NOTRECORD before the space comparison, even when the
		// system is over 85%.
		if (fileTotalSize.compareTo(BigDecimal.ZERO) == 0) {
			return continueEnum.NOTRECORD;
		} else {

			// Only a strictly larger estimate fails; an estimate equal to the headroom returns
			// BLANK.
			if (fileTotalSize.compareTo(as400Size) == 1) {
				return continueEnum.ASFULL;
			} else {
				return continueEnum.BLANK;
			}
		}
	}

	/**
	 * Metodo get per l'utilizzo del asp
	 *
	 */
	public static BigDecimal getAs400(){
		// Returns the used percentage stored by the last checkFileSpaceTotalRecord call, not a
		// size; it is zero before any check.
		return aspUsed;
	}

	/**
	 * Metodo per cercare la dimensione dei record da archiviare del file
	 *
	 */
	protected static BigDecimal fileSize(String libFile, final String fileName, BigDecimal limitDate,progNameEnum programName) throws Exception {

		final ObjectDescription file = new ObjectDescription(StatementFactory.getAS400(), libFile, fileName, "FILE");
		BigDecimal fileSize = BigDecimal.ZERO;

		try {
			// The attribute value is converted through its string form into a BigDecimal, and that
			// number is scaled below as the file size.
			fileSize = new BigDecimal(file.getValue(701).toString());
		} catch (final Exception e) {
			throw new Exception("problema in reperimento peso file " + fileName  + ",   causata da " + e);
		}

		// The total row count is the divisor of the proportional estimate, so it is read before
		// the count of rows to move.
		BigDecimal recordNumberTotal = new BigDecimal(ArchivingInvoicesUtils.countFilesRecords(libFile, fileName));

		recordNumberToDelete = BigDecimal.ZERO;
		// A null programName throws a NullPointerException at the switch. Each constant selects
		// the count query that matches its join rules.
		switch (programName) {
		case FPE:
			recordNumberToDelete = new BigDecimal(ArchivingInvoicesUtils.countFilesRecordsToDeleteFPE(libFile, fileName, limitDate));

			break;

		case FTE:
			recordNumberToDelete = new BigDecimal(ArchivingInvoicesUtils.countFilesRecordsToDeleteFTE(libFile, fileName, limitDate));
			break;
		default:
			recordNumberToDelete = BigDecimal.ZERO;
			break;
		}

		// Checking both counts for zero avoids dividing by zero and returns zero when nothing
		// matches.
		if(recordNumberToDelete.compareTo(BigDecimal.ZERO) == 0 || recordNumberTotal.compareTo(BigDecimal.ZERO) == 0) {
			return  BigDecimal.ZERO;
		}else {
			// Example: with a size of 10,000,000, 1000 total rows and 250 selected, 250 ×
			// 10,000,000 / 1000 = 2,500,000.00, rounded half up to two decimals.
			return  recordNumberToDelete.multiply(fileSize).divide(recordNumberTotal,2, RoundingMode.HALF_UP);
		}
	}

	/**
	 * Metodo get per il numero di record da archiviare dell'ultimo file esaminato
	 *
	 */
	public static BigDecimal getRecordNumberForFile(){
		// Returns the count from the latest fileSize call; after a multi-file check, that is the
		// last file in the array, and it is null if no check has run.
		return recordNumberToDelete;
	}
}
