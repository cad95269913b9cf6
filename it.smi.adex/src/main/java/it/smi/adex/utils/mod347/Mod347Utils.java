/*
 * Static helpers for a Mod347 workflow kept in database tables: a header table (CG347T0F), detail
 * rows (CG347D0F), property rows (CG347I0F), a confirmation log (CG347S0F) and a settings table
 * (SMTAB00F). Each query is built by joining a library-qualified table name from SqlLibrary with a
 * caller-supplied clause, run through StatementFactory, and any SQLException is rethrown with the
 * failing SQL in its message. State is shared through static fields: the cached Galileo version,
 * the zip entry name that unzipBytes sets and showFile reads, and four totals. The totals are
 * filled by getInfoDetailFile or getPropertiesFileInfo and read through the getters, so the
 * filling call must come first.
 */
package it.smi.adex.utils.mod347;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347ErrorMsgType;
import it.smi.adex.enums.Mod347ProgressStatusEnum;
import it.smi.adex.enums.Mod347StatusTypeEnum;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.installation.galileoversions.AbstractInstaller.SmiVersion;
import it.smi.adex.jobs.CreateMod347TextJob;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;

public class Mod347Utils {

	private static final Logger log = Logger.getLogger(Mod347Utils.class);

	private static final String SMTAB00F = "SMTAB00F";
	private static final String CG347S0F = "CG347S0F";
	private static final String CG347D0F = "CG347D0F";
	private static final String CG347I0F = "CG347I0F";
	private static final String CG347T0F = "CG347T0F";
	/**
	 * Cached result of AbstractInstaller.getSmiVersion(); null until the first retrieval succeeds.
	 */
	private static SmiVersion galileoVersion = null;
	/**
	 * Name of the first entry in the zip that was unzipped last; written by unzipBytes and used by
	 * showFile to name the extracted file.
	 */
	private static String outputFileName;
	/**
	 * Number of grouped, non-suspended detail rows and the sum of their amounts, recomputed by
	 * getInfoDetailFile.
	 */
	private static BigDecimal detailRecCountNotSusp = BigDecimal.ZERO;
	private static BigDecimal detailTotOpAmountNotSusp = BigDecimal.ZERO;
	/**
	 * Property row count and amount total, filled by getPropertiesFileInfo and reset to zero by
	 * the four-argument updateHeaderFile.
	 */
	private static BigDecimal propertiesRecCount = BigDecimal.ZERO;
	private static BigDecimal operationsTotalAmountCommPremisesRental =  BigDecimal.ZERO;

	/**
	 * Turns a date into a 14-digit year-month-day-hour-minute-second string, which confirmData
	 * stores as a number in DATAORA.
	 */
	private static final DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Used only for the format-then-parse round trip in confirmData; the parsed date is then
	 * passed through formatter, so only whole seconds reach the database.
	 */
	private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
	private static final String ZIP = ".zip";
	private static final String TXT = ".txt";

	/**
	 * Controllo la versione di Galileo
	 */
	public static void retrievingGalileoVersion() throws Exception {
		// The failure is rethrown as a plain Exception that carries only the text of the cause;
		// galileoVersion keeps its earlier value.
		try {
			galileoVersion = AbstractInstaller.getSmiVersion();
		} catch (Exception e) {
			throw new Exception("Errore in reperimento versione di Galileo: " + e);
		}
	}

	/**
	 *
	 * @return SmiVersion con la versione di Galileo in uso
	 * @throws Exception
	 */
	public static SmiVersion getGalileoVersion() throws Exception {
		// The lookup runs lazily: the first call queries the installer and later calls reuse the
		// cached value, while a failed lookup leaves the field null so the next call tries again.
		if (galileoVersion == null)
			retrievingGalileoVersion();
		return galileoVersion;
	}

	/**
	 *
	 * @return true se il modulo base o il modulo Mod347 sono scaduti
	 */
	public static boolean isModuleExpired() {
		// Both flags are read before they are combined, so each check always runs; the result is
		// true if either module has expired.
		boolean baseModuleExpired = FiscalityEnvironment.isBaseModuleExpired();
		boolean mod347ModuleExpired = FiscalityEnvironment.isMod347ModuleExpired();

		if(baseModuleExpired || mod347ModuleExpired) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Check if file is empty
	 *
	 * @return TRUE if at least one record is found, FALSE otherwise
	 * @throws SQLException
	 */
	public static boolean checkIfRecordPresent(String fileName, String whereAdd) throws SQLException {

		// valorizzo per record presente di default false
		boolean exist = false;
		// costruisco stringa verifica per l'esistenza
		String existingCheck = new StringBuilder("SELECT COUNT(*) FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName(fileName)).append(whereAdd)
			.toString();

		// whereAdd is appended straight after the table name, so it must begin with a space, e.g.
		// " WHERE PROGTST = 5"; an empty string counts every row.
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(existingCheck);
			 ResultSet rs = ps.executeQuery();) {

			if (rs.next()) {
				// Any count other than zero means present; if no row comes back, the default false
				// is kept.
				exist = rs.getInt(1) != 0;
			}
		} catch (SQLException e) {
			// The new exception carries the old one only as text in its message, together with the
			// SQL that failed.
			throw new SQLException(new StringBuilder("Errore nel verificare se esiste un record nel file ")
					.append(fileName).append(", ").append(e).append(", causato da ").append(existingCheck)
					.toString());
		}
		return exist;
	}

	/**
	 * Check if flag for enabling view is active
	 *
	 * @param isRecOfConfirmPresent true if confirm record present, false otherwise
	 * @return if func return true the view is enabled, hidden otherwise
	 */
	 public static boolean isViewEnabled(boolean isRecOfConfirmPresent) {
		// The view is enabled only while no confirmation record exists.
		return !isRecOfConfirmPresent;
	}

	/**
	 *
	 * @param fileName
	 * @return Maximum progId present in file name passed as param
	 * @throws SQLException
	 */
	public static BigDecimal getMaxProgID(String fileName, String whereAdd) throws SQLException {

		// Same clause convention as checkIfRecordPresent; MAX over an empty selection still
		// returns one row holding NULL.
		String selectMaxProgID = new StringBuilder("SELECT MAX(PROGID) AS PROGID FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(fileName)).append(whereAdd)
				.toString();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectMaxProgID);
			 ResultSet rs = ps.executeQuery();) {

			if (rs.next()) {
				// A NULL maximum becomes ZERO, so with no matching rows the result is zero and a
				// caller that adds one starts at 1.
				return Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO);
			}
		} catch (SQLException e) {
			throw new SQLException(new StringBuilder("Errore in reperimento massimo progressivo ID: ")
					.append(e).append(", causato da ").append(selectMaxProgID).toString());
		}

		// Reached only if the query returns no row at all.
		return BigDecimal.ZERO;
	}

	/**
	 * Check if flag recargo is managed
	 *
	 * @return TRUE if recargo flag is active, FALSE otherwise
	 * @throws Exception
	 */
	public static boolean isRecargoManagementActiveDV() throws Exception {

		boolean recargoFlagActive = false;

		// On V50 the settings table is not read and the flag is reported as off.
		if (!getGalileoVersion().equals(SmiVersion.V50)) {
			// Reads the single character at 1-based position 134 of XDATTB in the row with type
			// 01DV and code D.
			String selectDVTable = new StringBuilder("SELECT SUBSTRING(XDATTB, 134, 1) AS FLAGRECARGO FROM ")
					.append(SqlLibrary.getInstance().getFileLibraryName(SMTAB00F))
					.append(" WHERE XTIPTB='01DV' AND XCODTB='D'")
					.toString();

			try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectDVTable);
				 ResultSet rs = ps.executeQuery();) {

				if (rs.next()) {
					// Only "S" turns the flag on; any other character, or no matching row, leaves
					// it false.
					if (rs.getString("FLAGRECARGO").equals("S"))
						recargoFlagActive = true;
					else
						recargoFlagActive = false;
				}
			} catch (SQLException e) {
				throw new SQLException(new StringBuilder("Problema in reperimento flag gestione recargo: ")
						.append(e).append(", causato da ").append(selectDVTable).toString());
			}
		}
		else
			recargoFlagActive = false;

		return recargoFlagActive;
	}

	/**
	 *
	 * @param headerProgId
	 * @param progressStatusValue
	 * @throws SQLException
	 */
	public static void confirmData(BigDecimal headerProgId, Mod347ProgressStatusEnum progressStatusValue) throws SQLException {

		// The upper-cased user of the default connection is stored in UTENTE.
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();

		BigDecimal dateTimeCurrent;
		try {
			// The current time is formatted to the df pattern, parsed back, and formatted as 14
			// digits, e.g. year, month, day, hour, minute and second digits joined into a single
			// number. If parsing fails, DATAORA is stored as zero.
			dateTimeCurrent = new BigDecimal(formatter.format(df.parse(df.format(new Date()))));
		} catch (ParseException e) {
			log.error("Problema in reperimento data ora corrente: " + e);
			dateTimeCurrent = BigDecimal.ZERO;
		}

		// Each call inserts one new row and checks for no existing one, so confirming twice for
		// the same header leaves two log rows.
		String insertRecSql = new StringBuilder("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CG347S0F))
				.append("(PROGTST, TPOPER, UTENTE, DATAORA)")
				.append(" VALUES (?, ?, ?, ?)")
				.toString();

		// i is incremented before each bind, so the parameters take positions 1 to 4 in the same
		// order as the column list.
		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertRecSql)) {

			ps.setBigDecimal(++i, headerProgId);
			ps.setString(++i, progressStatusValue.getValue());
			ps.setString(++i, currentUser);
			ps.setBigDecimal(++i, dateTimeCurrent);

			ps.executeUpdate();

		} catch (SQLException e) {
			throw new SQLException(new StringBuilder("Errore in inserimento record di conferma nel file " + CG347S0F + ", ")
					.append(e).append(", causato da ").append(insertRecSql).toString());
		}
	}

	/**
	 *
	 * @param fileName
	 * @param whereAdd
	 * @throws SQLException
	 */
	public static void deleteRecords(String fileName, String whereAdd) throws SQLException {

		// whereAdd must be a full clause beginning with a space; an empty string deletes every row
		// of the table.
		String deleteRecSql = new StringBuilder("DELETE FROM ")
			.append(SqlLibrary.getInstance().getFileLibraryName(fileName)).append(whereAdd)
			.toString();
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(deleteRecSql)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new SQLException(new StringBuilder("Errore in cancellazione record dal file ").append(fileName)
					.append(", ").append(e).append(", causato da ").append(deleteRecSql).toString());
		}
	}

	/**
	 * Updates record of file CG347D0F
	 *
	 * @param status
	 * @param where
	 * @param suspend
	 * @throws SQLException
	 */
	 public static void modifyStatusRecord(String status, String where, boolean suspend, boolean modify, boolean restore) throws SQLException {

		// If none of suspend, modify or restore is true, manu stays empty and MANUSOSP is set to
		// an empty string. When more than one is true, suspend wins over modify and modify wins
		// over restore.
		String manu = "";

		// Suspending keeps any maintenance mark: Manutenzionato becomes ManutenzionatoSospeso, and
		// every other status becomes Sospeso.
		if (suspend) {
			switch (TipoManutenzione.fromString(status)) {
				case Manutenzionato:
					manu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
					break;

				default:
					manu = TipoManutenzione.Sospeso.getFlag();
					break;
			}
		}else if(modify){
			// Modifying keeps any suspension: Sospeso becomes ManutenzionatoSospeso, and every
			// other status becomes Manutenzionato.
			switch (TipoManutenzione.fromString(status)) {
				case Sospeso:
					manu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
					break;

				default:
					manu = TipoManutenzione.Manutenzionato.getFlag();
					break;
			}
		}else if(restore){
			// Restoring removes only the suspension: ManutenzionatoSospeso goes back to
			// Manutenzionato, and every other status becomes NonManutenzionato.
			switch (TipoManutenzione.fromString(status)) {
				case ManutenzionatoSospeso:
					manu = TipoManutenzione.Manutenzionato.getFlag();
					break;

				default:
					manu = TipoManutenzione.NonManutenzionato.getFlag();
					break;
			}
		}

		// where must be a complete clause beginning with a space and must not contain
		// placeholders, because only the MANUSOSP value is bound.
		String updateRecSql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName(CG347D0F))
			.append(" SET MANUSOSP = ? ").append(where)
			.toString();
		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateRecSql)) {

			ps.setString(++i, manu);
			ps.executeUpdate();

		} catch (SQLException e) {
			throw new SQLException(new StringBuilder("Errore in aggiornamento manutenzione record nel file ")
					.append(CG347D0F).append(", ")
					.append(e).append(", causato da ").append(updateRecSql).toString());
		}
	}

	/**
	 * Updates status in header file CG347T0F
	 *
	 * @param statusValue
	 * @param errors
	 * @param whereAdd
	 * @throws SQLException
	 */
	public static void updateStatusHeaderFile(Mod347StatusTypeEnum statusValue, String errors, String whereAdd) throws SQLException {

		// whereAdd is a complete clause that is appended as given; errors is trimmed before it is
		// stored, so it must not be null.
		String statusUpdate = new StringBuilder("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CG347T0F))
				.append(" SET STATO = ?, ERRORI = ? ")
				.append(whereAdd).toString();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(statusUpdate)) {

			ps.setString(++i, statusValue.getValue());
			ps.setString(++i, errors.trim());

			ps.executeUpdate();

		} catch (SQLException e) {
			throw new SQLException(new StringBuilder("Errore in aggiornamento stato record nel file ").append(CG347T0F).append(", ")
				.append(e).append(", causato da ").append(statusUpdate).toString());
		}
	}

	/**
	 * Updates new created file CG347T0F
	 *
	 * @param isCancelSending
	 * @param recordHeader
	 * @param zipTempOut
	 * @throws Exception
	 */
	public static void updateInfoFileCreated(boolean isCancelSending, SimpleRecord recordHeader, File zipTempOut) throws Exception {

		// Both branches bind the same five parameters in this order, and the row is found by the
		// header record's PROGID.
		String infoFileUpdate = new StringBuilder("UPDATE ")
			.append(SqlLibrary.getInstance().getFileLibraryName(CG347T0F))
			.append(" SET STATO = ?, IDFILE = ?, NOMEFILE = ?, FILEBLOB = ?")
			.append(" WHERE PROGID = ?").toString();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(infoFileUpdate)) {

			// Cancelling clears the row: status and file name become empty strings, IDFILE becomes
			// zero and the blob becomes NULL.
			if(isCancelSending) {
				Blob blobFile = null;
				ps.setString(++i, "");
				ps.setBigDecimal(++i, BigDecimal.ZERO);
				ps.setString(++i, "");
				ps.setBlob(++i, blobFile);
				ps.setBigDecimal(++i, recordHeader.getBigDecimal(CG347T0F + ".PROGID"));
			} else {
				// The blob is created on StatementFactory's connection and filled with the whole
				// zip file; Blob positions start at 1.
				Blob blobFile = StatementFactory.getConnection().createBlob();
				blobFile.setBytes(1, byteArrayFromFile(zipTempOut));
				// The zip name must be a number followed by an extension, e.g. "123.zip" gives
				// IDFILE 123 and NOMEFILE "123.txt". A name with no dot, or with a non-numeric
				// part before the dot, throws inside the try and comes out as the wrapped
				// Exception.
				int characterPosition = zipTempOut.getName().lastIndexOf(".");
				ps.setString(++i, Mod347StatusTypeEnum.I.getValue());
				ps.setBigDecimal(++i, new BigDecimal(zipTempOut.getName().substring(0, characterPosition)));
				// replace changes every occurrence of ".zip" in the name, not only the one at the
				// end.
				ps.setString(++i, zipTempOut.getName().replace(ZIP, TXT));
				ps.setBlob(++i, blobFile);
				ps.setBigDecimal(++i, recordHeader.getBigDecimal(CG347T0F + ".PROGID"));
			}

			ps.executeUpdate();

		} catch (Exception e) {
			// Any failure, including reading the file or parsing the name, is rethrown as a plain
			// Exception whose message includes the SQL.
			throw new Exception(new StringBuilder("Errore in aggiornamento informazioni file creato, ")
					.append(e).append(", causato da ").append(infoFileUpdate).toString());
		}
	}

	/**
	 * Shows file generated and returns the path of unziped file
	 *
	 * @param recHeader
	 * @throws Exception
	 */
	public static File showFile(SimpleRecord recHeader) throws Exception {

		// Stays null when no header row matches or FILEBLOB is NULL, so callers must check the
		// result.
		File cf = null;
		String fileBlobSelect = String.format(new StringBuilder("SELECT FILEBLOB FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CG347T0F)).append(" WHERE PROGID = ?")
				.toString()
		);

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(fileBlobSelect)) {
			ps.setBigDecimal(++i, recHeader.getBigDecimal(CG347T0F + ".PROGID"));

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {

					Blob blob = rs.getBlob("FILEBLOB");
					if(blob != null) {
						// The whole blob is read from position 1, and its length is cast to int.
						byte[] blobFile = blob.getBytes(1, (int) blob.length());
						// unzipBytes sets outputFileName as a side effect; the next line depends
						// on it, so this call must come first.
						byte[] blobFileUnzipped = unzipBytes(blobFile);
						// The file is written to the JVM temp directory under the zip entry's
						// name, and any existing file with that name is overwritten.
						String fileTemp = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + outputFileName;
						cf = new File(fileTemp);
						try (OutputStream out = new FileOutputStream(fileTemp)) {
							out.write(blobFileUnzipped);
						}
					}
				}
			}
		}
		return cf;
	}

	/**
	 * Unzip byte array
	 *
	 * @param input
	 * @throws Exception
	 */
	private static byte[] unzipBytes(byte[] input) throws Exception {

		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipInputStream zis = new ZipInputStream(bais)) {

			// Only the first entry is read, and any further entries are ignored. An archive with
			// no entries returns null here, and the resulting failure is rethrown through the
			// catch below.
			ZipEntry ze = zis.getNextEntry();
			outputFileName = ze.getName();
			byte[] buf = new byte[1024];
			// ZipInputStream.read returns -1 at the end of the entry, which ends the copy loop.
			int len = zis.read(buf);
			while (len > 0) {
				baos.write(buf, 0, len);
				len = zis.read(buf);
			}

			zis.closeEntry();
		} catch (Exception e) {
			throw new Exception("Problema nell'unzip del contenuto del file blob, " + e);
		}

		return baos.toByteArray();
	}

	/**
	 * Returns file as byte array
	 *
	 * @param zipTempOut
	 * @throws Exception
	 */
	private static byte[] byteArrayFromFile(File zipTempOut) throws Exception {
		byte[] incoming_file_data = null;
		try (FileInputStream fis = new FileInputStream(zipTempOut)) {

			// The buffer is sized from the file length cast to int; readFully throws if the stream
			// ends before that many bytes are read.
			int fileLength = (int) zipTempOut.length();
			incoming_file_data = new byte[fileLength];
			new DataInputStream(fis).readFully(incoming_file_data, 0, fileLength);

		} catch (Exception e) {
			throw new Exception("Problema in lettura file zip per memorizzazione su campo blob, " + e);
		}

		return incoming_file_data;
	}

	/**
	 * flag must be a non-null Boolean, or unboxing throws; true gives "X" and false gives an empty
	 * string.
	 */
	static public String convertValueToString(Object flag) {
		if ((Boolean) flag) {
			return "X";
		}
		return "";
	}

	/**
	 * Get a Job to create a text file
	 *
	 * @param text
	 * @param rec
	 * @return Job
	 */
	public static Job getTextJob(String text, SimpleRecord rec) {
		// The job is only created; it does not run until the caller schedules it.
		return new CreateMod347TextJob(text, rec);
	}

	/**
	 * Register total count & amount values of properties & special sections
	 *
	 * @param progIdHeader
	 * @throws SQLException
	 */
	public static void getInfoDetailFile(BigDecimal progIdHeader) throws SQLException {

		// Both totals are reset first, so results from an earlier header never add up across
		// calls.
		detailRecCountNotSusp = BigDecimal.ZERO;
		detailTotOpAmountNotSusp = BigDecimal.ZERO;

		// Two grouped sums are joined with UNION ALL. Rows with an empty INVSEP are grouped by the
		// shorter key list and rows with a non-empty INVSEP by the longer one, and both halves
		// skip the two suspended MANUSOSP flags. Each group gives one row, which reads as IMPOPANN
		// because the first SELECT names the column.
		String detailFileSelect = new StringBuilder("SELECT  SUM(IMPOPANN) AS IMPOPANN FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CG347D0F))
				.append(" WHERE PROGTST = ? AND INVSEP = ''")
				.append(" AND MANUSOSP NOT IN (?, ?) ")
				.append("GROUP BY NIFDICH, DENOM, TPOPE, NIFRAPLEG, CODPROV, CODISO, CODOPCOM, NIFOPCOM ")
				.append("UNION ALL ")
				.append("SELECT SUM(IMPOPANN) FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CG347D0F))
				.append(" WHERE PROGTST = ? AND INVSEP <> ''")
				.append(" AND MANUSOSP NOT IN (?, ?) ")
				.append("GROUP BY NIFDICH, DENOM, TPOPE, OPESIC, AFFLOCCOM, VENDIMM, CONTANTI, ")
				.append("IVACASSA, INVSOGPAS, OPDOG, NIFRAPLEG, CODPROV, CODISO, ESCONT, CODOPCOM, NIFOPCOM")
				.toString();

		// Six parameters: the header id and the two suspended flags, bound once for each half of
		// the union in the same order.
		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(detailFileSelect)) {
			ps.setBigDecimal(++i, progIdHeader);
			ps.setString(++i, TipoManutenzione.Sospeso.getFlag());
			ps.setString(++i, TipoManutenzione.ManutenzionatoSospeso.getFlag());

			ps.setBigDecimal(++i, progIdHeader);
			ps.setString(++i, TipoManutenzione.Sospeso.getFlag());
			ps.setString(++i, TipoManutenzione.ManutenzionatoSospeso.getFlag());

			try (ResultSet rs = ps.executeQuery()) {
				while(rs.next()) {
					// The count is the number of groups, not raw rows. For example, three detail
					// rows sharing every key in the grouping give one result row, so the count
					// rises by 1 and the amount by their combined sum.
					detailRecCountNotSusp = detailRecCountNotSusp.add(BigDecimal.ONE);
					detailTotOpAmountNotSusp = detailTotOpAmountNotSusp.add(rs.getBigDecimal("IMPOPANN"));
				}
			}
		} catch (SQLException e) {
			throw new SQLException(new StringBuilder("problema in reperimento informazioni dal file ")
					.append(CG347D0F).append(", ").append(e).append(", causato da ").append(detailFileSelect)
					.toString());
		}
	}

	/**
	 * Register total count & amount values of components & special sections
	 *
	 * @throws SQLException
	 */
	public static void getPropertiesFileInfo(BigDecimal progIdHeader) throws SQLException {

		// Both values are reset to zero before the query, so a failure leaves zeros rather than
		// stale figures.
		propertiesRecCount = BigDecimal.ZERO;
		operationsTotalAmountCommPremisesRental = BigDecimal.ZERO;

		String propFileSelect = new StringBuilder("SELECT COUNT(*) AS CONT, SUM(IMPOPER) AS IMPTOTALC FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CG347I0F))
				.append(" WHERE PROGTST = ?")
				.toString();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(propFileSelect)) {
			ps.setBigDecimal(++i, progIdHeader);

			try (ResultSet rs = ps.executeQuery()) {
				if(rs.next()) {
					// COUNT(*) always returns one row, but SUM is NULL when no rows match, so the
					// amount is read only when the count is not zero and stays ZERO otherwise.
					propertiesRecCount = rs.getBigDecimal("CONT");
					if(propertiesRecCount.compareTo(BigDecimal.ZERO) != 0) {
						operationsTotalAmountCommPremisesRental = rs.getBigDecimal("IMPTOTALC");
					}
				}
			}
		} catch (SQLException e) {
			throw new SQLException(new StringBuilder("problema in reperimento informazioni dal file ")
					.append(CG347I0F).append(", ").append(e).append(", causato da ").append(propFileSelect)
					.toString());
		}
	}

	/*Getters*/
	public static BigDecimal getDetailRecCountNotSusp() {
		// The getters return the last values computed, which are zero until the matching filling
		// method has run.
		return detailRecCountNotSusp;
	}
	public static BigDecimal getDetailTotOpAmountNotSusp() {
		return detailTotOpAmountNotSusp;
	}
	public static BigDecimal getPropertiesRecCount() {
		return propertiesRecCount;
	}
	public static BigDecimal getOperationsTotalAmountCommPremisesRental() {
		return operationsTotalAmountCommPremisesRental;
	}

	/**
	 * Check if there are errors in the details records
	 *
	 * @param progHeader
	 * @return true if there are details record in error, false otherwise
	 * @throws SQLException
	 */
	public static boolean getDetailErrors(BigDecimal progHeader) throws SQLException {

		boolean errors = false;

		// Counts the header's detail rows that have a non-empty ERRORI, leaving out both suspended
		// MANUSOSP flags.
		String countErrorsSelect = new StringBuilder("SELECT COUNT(*) AS CONT FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CG347D0F))
				.append(" WHERE PROGTST = ? AND ERRORI<>'' AND MANUSOSP NOT IN (?, ?) ")
				.toString();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(countErrorsSelect)) {
			ps.setBigDecimal(++i, progHeader);
			ps.setString(++i, TipoManutenzione.Sospeso.getFlag());
			ps.setString(++i, TipoManutenzione.ManutenzionatoSospeso.getFlag());

			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					// Any count above zero means the header has detail errors.
					errors = (rs.getBigDecimal("CONT").compareTo(BigDecimal.ZERO) != 0);
				}
			}
		} catch (SQLException e) {
			throw new SQLException(new StringBuilder("problema in reperimento numero record in errore dal file ")
					.append(CG347D0F).append(", ").append(e).append(", causato da ").append(countErrorsSelect)
					.toString());
		}

		return errors;
	}

	/**
	 * Update records file CG347T0F with status & errors message
	 * (verified or verified with errors)
	 *
	 * @param recHeader
	 * @throws SQLException
	 */
	public static void updateHeaderFile(SimpleRecord recHeader) throws SQLException {

		// The header id comes from the record's CG347T0F.PROGID field, and getDetailErrors decides
		// which status is written.
		BigDecimal progHeader = recHeader.getBigDecimal(CG347T0F + ".PROGID");
		boolean errors = getDetailErrors(progHeader);
		// With errors the header gets status A and the S04 message; without errors it gets status
		// B and an empty message. Both updates skip header rows whose ERRORI equals the S01
		// message, so those rows keep their status.
		if(errors) {
			Mod347Utils.updateStatusHeaderFile(Mod347StatusTypeEnum.A, Mod347ErrorMsgType.S04.getValue(), new StringBuilder(" WHERE PROGID= ").append(progHeader).append(" AND ERRORI <> '").append(Mod347ErrorMsgType.S01.getValue()).append("'").toString());
		} else {
			Mod347Utils.updateStatusHeaderFile(Mod347StatusTypeEnum.B, "", new StringBuilder(" WHERE PROGID= ").append(progHeader).append(" AND ERRORI <> '").append(Mod347ErrorMsgType.S01.getValue()).append("'").toString());
		}
	}

	/**
	 * Updates components fields of header file
	 *
	 * @param progIdHeader
	 * @param fieldsName
	 * @param recordsNumber
	 * @param amountsTotal
	 * @throws SQLException
	 */
	 public static void updateHeaderFile(BigDecimal progIdHeader, String fieldsName, BigDecimal recordsNumber, BigDecimal amountsTotal) throws SQLException {

		// Resets the same static totals that getPropertiesFileInfo fills, so the property getters
		// return zero after this call.
		propertiesRecCount = BigDecimal.ZERO;
		operationsTotalAmountCommPremisesRental = BigDecimal.ZERO;

		// fieldsName must supply a SET clause with exactly two placeholders and a trailing space,
		// because "WHERE" is appended directly. For example, " SET A = ?, B = ? " gives "UPDATE
		// ... SET A = ?, B = ? WHERE PROGID = ?".
		String headerFileUpdate = new StringBuilder("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CG347T0F))
				.append(fieldsName).append("WHERE PROGID = ?")
				.toString();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(headerFileUpdate)) {

			// The binding order must match the placeholders: the record count first, then the
			// amount total, then the header PROGID.
			ps.setBigDecimal(++i, recordsNumber);
			ps.setBigDecimal(++i, amountsTotal);
			ps.setBigDecimal(++i, progIdHeader);

			ps.executeUpdate();

		} catch (SQLException e) {
			throw new SQLException(new StringBuilder("problema in aggiornamento record file ").append(CG347T0F)
					.append(", ").append(e).append(", causato da ").append(headerFileUpdate).toString());
		}

	}

}
