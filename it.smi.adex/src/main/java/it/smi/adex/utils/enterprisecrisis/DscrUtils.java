/*
 * Validates and recalculates the monthly DSCR data of one analysis, keyed by its progressive
 * number, in a set of working tables. checkPreImport confirms that the configured analysis exists
 * in ABPAR00F, has the expected one-character schema and has twelve periods in RBIRP00F whose ends
 * match the caller's dates. updateTotalRowCRDIT00F rebuilds the total, balance and ratio rows of
 * CRDIT00F from its 'DT' detail rows, and addIndexCRDII00F copies the twelfth-period ratio and
 * totals into CRDII00F. Rectification rows in CRDITM0F are summed per item and added to or
 * subtracted from the detail amounts through one JDBC batch, and they can be copied over from the
 * latest earlier closed analysis whose period labels overlap. All members are static; the only
 * shared state is the logger and the two date formats used by updateCRDIA00F.
 */
package it.smi.adex.utils.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.enums.DscrSchemaEnum;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Classe di utility per il calcolo Dscr
 *
 */
public class DscrUtils {

	/**
	 * Table names passed to SqlLibrary.getFileLibraryName, which gives the qualified name used in
	 * each query; several queries pass the same names as string literals instead of these
	 * constants, so a rename has to change both forms.
	 */
	public static final String CRDIA00F = "CRDIA00F";
	public static final String CRDII00F = "CRDII00F";
	public static final String CRDIRT0F = "CRDIRT0F";
	public static final String CRDIT00F = "CRDIT00F";
	public static final String CRDITM0F = "CRDITM0F";
	public static final String RBANR00F = "RBANR00F";
	public static final String RBIRP00F = "RBIRP00F";

	private static final Logger log = Logger.getLogger(DscrUtils.class);

	/**
	 * SQL LIKE pattern: '%' matches any suffix, so every PGMCPA value that begins with RBIR
	 * qualifies in the ABPAR00F lookups.
	 */
	private static final String PROGRAM_NAME = "RBIR%";

	/**
	 * Used only by updateCRDIA00F to turn the current time into a 14-digit yyyyMMddHHmmss number.
	 * SimpleDateFormat keeps mutable state, so these shared instances must not be used by two
	 * threads at the same time.
	 */
	private static final DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * With SimpleDateFormat, 'S' is milliseconds, so nine S letters print the milliseconds
	 * zero-padded to nine digits and parse them back as milliseconds. The round trip in
	 * updateCRDIA00F keeps seconds exactly, and nothing finer reaches the stored value.
	 */
	private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");

	// voci di totalizzazione per schema T2

	/** Voce per schema T2: totale numeratore */
	public static final BigDecimal GALILEO_TOTNUM = new BigDecimal("230");

	/** Voce per schema T2: totale denominatore */
	public static final BigDecimal GALILEO_TOTDEN = new BigDecimal("300");

	// voci di totalizzazione per indice DSCR

	/** Voce totale numeratore per calcolo indice DSCR */
	public static final BigDecimal TOTNUM_IDX = new BigDecimal("999995");

	/** Voce totale denominatore per calcolo indice DSCR */
	public static final BigDecimal TOTDEN_IDX = new BigDecimal("999996");

	/** Voce Totale Saldo Finale */
	public static final BigDecimal FINAL_BALANCE = new BigDecimal("99999");

	/** Voce Totale Saldo Iniziale */
	public static final BigDecimal OPENING_BALANCE = new BigDecimal("-1");

	public static final BigDecimal EXPIRED = new BigDecimal("-2");

	/** Voce DSCR */
	public static final BigDecimal DSCR = new BigDecimal("999999");

	/** Soglia DSCR */
	public static final BigDecimal SOGLIA_DSCR = new BigDecimal(1);

	/** Tipo schema */
	public static final String TPSCHEMA = "TPSCHEMA";

	/** Colonna schema di riclassificazione DSCR */
	public static final String RCDSCR = "RCDSCR";

	/** Colonna analisi DSCR */
	public static final String ANLDSCR = "ANLDSCR";

	/**
	 * Tipo riga "DT": dati
	 */
	public static final String DETAIL_ROW = "DT";

	/**
	 * Metodo che verifica la presenza dell'analisi in Galileo, il tipo di schema di riclassificazione e la
	 * corrispondenza dei periodi
	 *
	 */
	public static boolean checkPreImport(AbstractInstaller.SmiVersion galileoVersion, BigDecimal analisysProg, ArrayList<BigDecimal> date) {
		// Assigned only by the two checks below; the method returns true as soon as no further
		// check applies.
		boolean ok;

		// Both settings are trimmed right away, so the getters must return non-null strings. An
		// empty analysis name skips every check and the method returns true; an empty schema name
		// leaves only the presence check.
		String analisiDscr = SettingsUtils.getInstance().getAnalisiDscr().trim();
		String nomeSchema = SettingsUtils.getInstance().getNomeSchema().trim();

		// verifica presenza analisi in Galileo
		if (analisiDscr != null && !analisiDscr.trim().isEmpty()) {
			// A missing analysis, or a query error, returns false without a dialog here, because
			// checkAnalisysPresentGalileo only logs.
			ok = checkAnalisysPresentGalileo(analisiDscr);
			if (!ok) {
				return false;
			}
		}

		// controllo tipo e nome schema di Galileo
		if ((analisiDscr != null && !analisiDscr.trim().isEmpty()) && (nomeSchema != null && !nomeSchema.trim().isEmpty())) {
			// The schema check shows its own error dialog when the first character stored for the
			// analysis differs from nomeSchema; when no row is found it returns false silently.
			ok = checkReclTypeWithGalileo(analisiDscr, nomeSchema);
			if (!ok) {
				return false;
			} else {

				// verifica se i periodi presenti coincidono con quelli di Galileo
				ArrayList<BigDecimal> periods = retrivePeriods(analisiDscr, nomeSchema);

				// caso di numero di periodi < 12 o non coincidenti a quelli di Galileo
				if (periods.size() < 12) {
					// Display.getCurrent() gives null when the caller is not on the SWT UI thread,
					// so every dialog path in this class must run on that thread.
					MessageDialog.openError(
							Display.getCurrent().getActiveShell(), 
							Messages.proceduraimportazionedscr, 
							String.format(Messages.msgdscrperiodonoannuale, analisiDscr));
					return false;
				} else {
					// retrivePeriods sorts the periods ascending, so only the first and twelfth
					// are compared with date.get(0) and date.get(11); the periods in between, and
					// any beyond the twelfth, are not checked. date must hold at least twelve
					// entries or get throws IndexOutOfBoundsException. Equality is
					// BigDecimal.equals, so 202401 and 202401.0 would count as different because
					// their scales differ.
					if (!periods.get(0).equals(date.get(0)) || !periods.get(11).equals(date.get(11))) {
						MessageDialog.openError(
								Display.getCurrent().getActiveShell(), 
								Messages.proceduraimportazionedscr, 
								String.format(Messages.msgdscrperiodononvalido, analisiDscr));
						return false;
					}
				}
			}

		}

		return true;
	}

	/**
	 * Metodo che verifica la presenza dell'analisi in Galileo.
	 *
	 */
	private static boolean checkAnalisysPresentGalileo(String analisysName) {

		boolean isPresent = false;

		// Counts the ABPAR00F rows whose PGMCPA matches PROGRAM_NAME and whose MBRCPA equals the
		// analysis name exactly, with no trimming done in SQL.
		String analisysSelect = new StringBuilder()

				.append("SELECT COUNT(*) ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABPAR00F"))
				.append(" WHERE ").append("PGMCPA LIKE ? AND MBRCPA = ?")

				.toString();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(analisysSelect);) {

			ps.setString(++i, PROGRAM_NAME);
			ps.setString(++i, analisysName);

			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					// Any count above zero means present; COUNT(*) always returns one row, so
					// rs.next() is true even when nothing matches.
					isPresent = (rs.getInt(1) == 0) ? false : true;
				}
			}

		} catch (SQLException ex) {
			// A query failure is logged and reported as "absent", so checkPreImport stops with
			// false and the user sees no message.
			log.error("Errore nel verificare se analisi " + analisysName + " è presente in Galileo: " + ex + ", causato da " + analisysSelect);
			isPresent = false;
		}

		return isPresent;

	}

	/**
	 * Metodo che verifica il tipo di schema riclassificazione riportato in Galileo.
	 *
	 */
	private static boolean checkReclTypeWithGalileo(String analisysName, String reclType) {

		// Takes only the first character of DATIPA from the first matching row, so only a
		// one-character reclType can ever be equal to it.
		String reclTypeSel = new StringBuilder()

				.append("SELECT SUBSTR(DATIPA, 1, 1) AS RECL ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName("ABPAR00F"))
				.append(" WHERE ").append("PGMCPA LIKE ? AND MBRCPA = ?")

				.toString();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(reclTypeSel);) {

			ps.setString(++i, PROGRAM_NAME);
			ps.setString(++i, analisysName);

			try (ResultSet rs = ps.executeQuery();) {
				// analisi non trovata
				if (!rs.next()) {
					// No ABPAR00F row for this analysis yields false with no dialog;
					// checkPreImport normally runs the presence check first, so this case is rare
					// there.
					return false;
				}

				// The stored character is trimmed before the comparison, and reclType arrives
				// already trimmed from checkPreImport; a blank first character becomes an empty
				// string and matches nothing.
				if (!rs.getString("RECL").trim().equals(reclType)) {
					MessageDialog.openError(
							Display.getCurrent().getActiveShell(), Messages.importazionebilancio,
							String.format(Messages.msgimporbilschemadiricldifferentedaquellodellaanalisi, analisysName));
					return false;
				}
			}
		} catch (SQLException ex) {
			log.error("Errore in reperimento schema di riclassificazione analisi " + analisysName + " di Galileo, " + ex + ", causato da " + reclTypeSel);
			// SQL errors are logged and reported as a mismatch, with no dialog.
			return false;
		}

		return true;

	}

	/**
	 * Metodo che recupera i periodi indicati nell'analisi
	 *
	 */
	public static ArrayList<BigDecimal> retrivePeriods(String analisiDscr, String nomeSchema) {

		// The result starts empty and grows one element per distinct PERIRW, in ascending order
		// thanks to ORDER BY.
		ArrayList<BigDecimal> periods = new ArrayList<>();

		String selectPeriod = new StringBuilder()
				.append("SELECT DISTINCT(PERIRW) FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("RBIRP00F"))
				.append(" WHERE CDRCRW = ?")
				.append(" AND NOMERW = ?")
				.append(" ORDER BY PERIRW")

				.toString();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(selectPeriod);) {

			// The first placeholder is CDRCRW, so the schema name is bound before the analysis
			// name, the reverse of the parameter order of this method.
			ps.setString(++i, nomeSchema);
			ps.setString(++i, analisiDscr);

			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					if (periods == null) {
						periods = new ArrayList<>();
					}

					// DISTINCT makes each period appear once, however many rows share it.
					periods.add(rs.getBigDecimal("PERIRW"));
				}

			}

		} catch (SQLException ex) {
			// After a query error the list holds whatever was read before the failure, possibly
			// nothing, and checkPreImport then reports fewer than twelve periods.
			log.error("Problema nel recuperare i periodi indicati nell'analisi " + ex + ", causato da " + selectPeriod);
		}

		return periods;

	}

	/**
	 * Metodo che aggiorna CRDIA00F
	 *
	 * @param analisysProg
	 * @param dscrImportFlag
	 * @param dscrClose
	 *
	 * @throws SQLException
	 *
	 */
	public static void updateCRDIA00F(BigDecimal analisysProg, String dscrImportFlag, String dscrClose) throws SQLException {

		// The user name is upper-cased before it is written to UTENDSCR.
		String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		BigDecimal dateTimeCurrent;
		try {
			// The current time goes through df and back to a Date, then formatter prints it as
			// yyyyMMddHHmmss digits; for example, 14:30:05 ends the number in 143005. If parsing
			// fails the timestamp is stored as zero and the update still runs.
			dateTimeCurrent = new BigDecimal(formatter.format(df.parse(df.format(new Date()))));
		} catch (ParseException ex) {
			log.error("Problema in reperimento data-ora corrente di importazione: " + ex);
			dateTimeCurrent = BigDecimal.ZERO;
		}

		String updDscr = null;

		// Exactly one flag column is written: the import flag wins whenever it is non-null, and
		// dscrClose is used only when dscrImportFlag is null.
		if (dscrImportFlag != null) {
			updDscr = new StringBuilder()

					.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName(CRDIA00F))
					.append(" SET ").append("DSCRIMPORT = ?, UTENDSCR = ?, DTORADSCR = ?")
					.append(" WHERE ").append("PROGRIGA = ?")

					.toString();

		} else if (dscrClose != null) {
			updDscr = new StringBuilder()

					.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName(CRDIA00F))
					.append(" SET ").append("DSCRCHIU = ?, UTENDSCR = ?, DTORADSCR = ?")
					.append(" WHERE ").append("PROGRIGA = ?")

					.toString();
		}

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updDscr);) {

			// The binding repeats the branch above so that placeholder 1 always receives the value
			// of the column the SQL text names.
			if (dscrImportFlag != null) {
				ps.setString(++i, dscrImportFlag);
			} else if (dscrClose != null) {
				ps.setString(++i, dscrClose);
			}
			ps.setString(++i, currentUser);
			ps.setBigDecimal(++i, dateTimeCurrent);

			ps.setBigDecimal(++i, analisysProg);

			ps.executeUpdate();

		} catch (SQLException ex) {
			// The driver's exception is folded into the message text together with the SQL, not
			// attached as a cause.
			throw new SQLException("Errore in aggiornamento flag dscr " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + updDscr);
		}
	}

	/**
	 * Metodo che aggiunge l'indice di dscr all'analisi
	 *
	 * @param analisysProg
	 * @param date
	 * @throws SQLException
	 */
	public static void addIndexCRDII00F(BigDecimal analisysProg, BigDecimal date, DscrSchemaEnum tpSchema, boolean isDeleted) throws SQLException {

		// Stays empty when isDeleted is true, because the zeroing path below needs no source
		// values.
		HashMap<BigDecimal, BigDecimal> idxDen = new HashMap<>();
		if (!isDeleted) {
			// The map holds the IMP12 value of the DSCR, TOTNUM_IDX and TOTDEN_IDX rows, that is,
			// the twelfth period written by updateTotalRowCRDIT00F; a code without a row is
			// absent, so get returns null and that null is bound.
			idxDen = dscrCRDIT00F(analisysProg, tpSchema);
		}

		String sql = null;

		// Acts as an upsert on PROGANL: an existing row is updated, or zeroed when isDeleted, and
		// a new row is inserted only when isDeleted is false, so deleting an analysis that has no
		// index row writes nothing.
		if (existCRDII00F(analisysProg)) {

			sql = new StringBuilder()

					.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDII00F"))
					.append(" SET ").append("IDXDSCR = ?, DTDSCR = ?, NUMDSCR = ?, DENDSCR = ?")
					.append(" WHERE ").append("PROGANL = ?")

					.toString();

			int i = 0;
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);) {
				if (!isDeleted) {
					ps.setBigDecimal(++i, idxDen.get(DSCR));
					ps.setBigDecimal(++i, date);
					ps.setBigDecimal(++i, idxDen.get(TOTNUM_IDX));
					ps.setBigDecimal(++i, idxDen.get(TOTDEN_IDX));
				} else {
					// Deletion keeps the CRDII00F row but sets the index, date, numerator and
					// denominator to zero.
					ps.setBigDecimal(++i, BigDecimal.ZERO);
					ps.setBigDecimal(++i, BigDecimal.ZERO);
					ps.setBigDecimal(++i, BigDecimal.ZERO);
					ps.setBigDecimal(++i, BigDecimal.ZERO);
				}
				ps.setBigDecimal(++i, analisysProg);

				ps.executeUpdate();

			} catch (SQLException ex) {
				throw new SQLException("Errore in aggiornamento record indice dscr " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + sql);
			}
		} else if (!isDeleted) {

			// The INSERT lists DENDSCR before NUMDSCR, the reverse of the UPDATE above; the
			// bindings below follow this column order.
			sql = new StringBuilder()

					.append("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName("CRDII00F"))
					.append(" (PROGANL, IDXDSCR, DTDSCR, DENDSCR, NUMDSCR)")
					.append(" VALUES(?,?,?,?,?)")

					.toString();

			int i = 0;
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);) {
				ps.setBigDecimal(++i, analisysProg);
				ps.setBigDecimal(++i, idxDen.get(DSCR));
				ps.setBigDecimal(++i, date);
				// Denominator first, then numerator, to line up with the INSERT column list.
				ps.setBigDecimal(++i, idxDen.get(TOTDEN_IDX));
				ps.setBigDecimal(++i, idxDen.get(TOTNUM_IDX));

				ps.execute();

			} catch (SQLException ex) {
				throw new SQLException("Errore in inserimento indice dscr " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + sql);
			}
		}

	}

	/**
	 * Metodo che cancella le registrazioni eventualmente già presenti da importazioni precedenti in relazione allo
	 * stesso periodo
	 *
	 * @param analisysProg
	 *
	 * @throws SQLException
	 */
	public static void deleteCRDITM0F(BigDecimal analisysProg, String addRectifiesPreviousAnalysis) throws SQLException {

		// The extra filter is appended verbatim after "PROGANL = ?", so it must be either an empty
		// string or a fragment that starts with a space and a connective such as " AND ..."; a
		// null would be appended as the text "null".
		String delete = new StringBuilder()

				.append("DELETE FROM ").append(SqlLibrary.getInstance().getFileLibraryName(CRDITM0F))
				.append(" WHERE ").append("PROGANL = ?")

				.append(addRectifiesPreviousAnalysis)

				.toString();

		int i = 0;
		// Deletes every CRDITM0F row of the analysis that matches the filter, across all schemas
		// and items.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(delete);) {
			ps.setBigDecimal(++i, analisysProg);
			ps.executeUpdate();

		} catch (SQLException ex) {
			throw new SQLException("Errore in cancellazione rettifiche per il calcolo dscr, " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + delete);
		}

	}

	/**
	 * Metodo che pulisce gli importi rettificati precedentemente immessi
	 *
	 * @param analisysProg
	 *
	 * @throws SQLException
	 */
	public static void clearRectifiesCRDIT00F(BigDecimal analisysProg) throws SQLException {

		// Zeroes the twelve amounts of every CRDIT00F row of the analysis, whatever its row type
		// or schema, including total and balance rows.
		String rectifiesClearUpdate = new StringBuilder()

				.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName(CRDIT00F))
				.append(" SET ")
				.append("IMPO1 = 0, IMPO2 = 0, IMPO3 = 0, IMPO4 = 0, IMPO5 = 0, IMPO6 = 0,")
				.append(" IMPO7 = 0, IMPO8 = 0, IMPO9 = 0, IMP10 = 0, IMP11 = 0, IMP12 = 0")
				.append(" WHERE ").append("PROGANL = ?")

				.toString();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(rectifiesClearUpdate);) {
			ps.setBigDecimal(++i, analisysProg);
			ps.executeUpdate();

		} catch (SQLException ex) {
			throw new SQLException("Errore in pulizia importi rettificati, " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + rectifiesClearUpdate);
		}

	}

	/**
	 * Metodo che verifica se esistono rettifiche per il calcolo dscr dell'analisi
	 *
	 * @param analisysProg
	 *
	 * @throws SQLException
	 */
	public static boolean existCRDITM0F(BigDecimal analisysProg, String addRectifiesPreviousAnalysis) throws SQLException {

		boolean exist = false;

		// The analysis number is written into the SQL text rather than bound, and the extra filter
		// follows the same rules as in deleteCRDITM0F.
		String existSelect = new StringBuilder()

				.append("SELECT COUNT(*) ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName(CRDITM0F))
				.append(" WHERE ").append("PROGANL = ").append(analisysProg)

				.append(addRectifiesPreviousAnalysis)

				.toString();

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(existSelect);) {

			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					// COUNT(*) yields exactly one row, so the loop runs once and the result is
					// true whenever at least one rectification matches.
					exist = (rs.getInt(1) == 0) ? false : true;
				}
			}

		} catch (SQLException ex) {
			throw new SQLException("Errore in controllo esistenza rettifiche per il calcolo dscr, " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + existSelect);
		}

		return exist;

	}

	/**
	 * Metodo che reperisce i dati necessari per il calcolo del dscr
	 *
	 * @param analisysProg
	 * @throws SQLException
	 */
	public static HashMap<BigDecimal, BigDecimal> dscrCRDIT00F(BigDecimal analisysProg, DscrSchemaEnum tpSchema) throws SQLException {

		// Maps CODVOCE to IMP12 for the three codes listed in the IN clause; codes with no row are
		// absent from the map.
		HashMap<BigDecimal, BigDecimal> hm = new HashMap<>();

		// tpSchema is written into the SQL through its toString() value inside quotes, so that
		// text must equal the stored TPSCHEMA value.
		String sql = new StringBuilder()
				.append("SELECT CODVOCE, IMP12 FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" WHERE PROGANL = ").append(analisysProg)
				.append(" AND TPSCHEMA = '").append(tpSchema.toString()).append("'")
				.append(" AND CODVOCE IN ( ").append(DSCR).append(", ").append(TOTNUM_IDX).append(", ").append(TOTDEN_IDX).append(")")

				.toString();

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql);) {

			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					hm.put(rs.getBigDecimal(1), rs.getBigDecimal(2));
				}
			}

		} catch (SQLException ex) {
			throw new SQLException("Errore in reperimento dati per indice dscr " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + sql);
		}

		return hm;

	}

	/**
	 * Returns CODVOCE mapped to whether the analysis has CRDITM0F rows for that item. GROUP BY
	 * emits only groups that have rows, so every value stored is true, and an item without
	 * rectifications is simply missing from the map.
	 */
	public static HashMap<BigDecimal, Boolean> existMapCRDITM0F(BigDecimal analisysProg) throws SQLException {

		HashMap<BigDecimal, Boolean> exist = new HashMap<>();

		String existSelect = new StringBuilder()

				.append("SELECT CODVOCE, COUNT(*) ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName(CRDITM0F))
				.append(" WHERE ").append("PROGANL = ").append(analisysProg)
				.append(" GROUP BY CODVOCE")

				.toString();

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(existSelect);) {

			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					exist.put(rs.getBigDecimal(1), (rs.getInt(2) == 0) ? false : true);
				}
			}

		} catch (SQLException ex) {
			throw new SQLException("Errore in controllo esistenza importi modificati per il calcolo dscr " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + existSelect);
		}

		return exist;

	}

	/**
	 * Metodo che verifica se esiste tupla in CRDII00F relativa all'indice di dscr
	 *
	 * @param analisysProg
	 *
	 * @throws SQLException
	 */
	public static boolean existCRDII00F(BigDecimal analisysProg) throws SQLException {

		// Only the presence of a CRDII00F row is checked; addIndexCRDII00F uses it to choose
		// between UPDATE and INSERT.
		boolean exist = false;

		String existSelect = new StringBuilder()

				.append("SELECT COUNT(*) ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName(CRDII00F))
				.append(" WHERE ").append("PROGANL = ").append(analisysProg)

				.toString();

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(existSelect);) {

			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					exist = (rs.getInt(1) == 0) ? false : true;
				}
			}

		} catch (SQLException ex) {
			throw new SQLException("Errore in controllo esistenza record indici " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + existSelect);
		}

		return exist;

	}

	/**
	 * Metodo che aggiorna i totali di schema del dscr
	 *
	 * @throws SQLException
	 */
	public static void updateTotalRowCRDIT00F(BigDecimal analisysProg, DscrSchemaEnum tpSchema) throws SQLException {

		// The numIdx and denIdx variables hold cumulative sums from period 1 through period k. The
		// numImpo and denImpo variables hold the single-period sums. For example, monthly
		// numerator sums of 10, 20 and 30 give numIdxImpo1..3 of 10, 30 and 60.
		BigDecimal numIdxImpo1 = BigDecimal.ZERO;
		BigDecimal numIdxImpo2 = BigDecimal.ZERO;
		BigDecimal numIdxImpo3 = BigDecimal.ZERO;
		BigDecimal numIdxImpo4 = BigDecimal.ZERO;
		BigDecimal numIdxImpo5 = BigDecimal.ZERO;
		BigDecimal numIdxImpo6 = BigDecimal.ZERO;
		BigDecimal numIdxImpo7 = BigDecimal.ZERO;
		BigDecimal numIdxImpo8 = BigDecimal.ZERO;
		BigDecimal numIdxImpo9 = BigDecimal.ZERO;
		BigDecimal numIdxImp10 = BigDecimal.ZERO;
		BigDecimal numIdxImp11 = BigDecimal.ZERO;
		BigDecimal numIdxImp12 = BigDecimal.ZERO;

		BigDecimal denIdxImpo1 = BigDecimal.ZERO;
		BigDecimal denIdxImpo2 = BigDecimal.ZERO;
		BigDecimal denIdxImpo3 = BigDecimal.ZERO;
		BigDecimal denIdxImpo4 = BigDecimal.ZERO;
		BigDecimal denIdxImpo5 = BigDecimal.ZERO;
		BigDecimal denIdxImpo6 = BigDecimal.ZERO;
		BigDecimal denIdxImpo7 = BigDecimal.ZERO;
		BigDecimal denIdxImpo8 = BigDecimal.ZERO;
		BigDecimal denIdxImpo9 = BigDecimal.ZERO;
		BigDecimal denIdxImp10 = BigDecimal.ZERO;
		BigDecimal denIdxImp11 = BigDecimal.ZERO;
		BigDecimal denIdxImp12 = BigDecimal.ZERO;

		BigDecimal numImpo1 = BigDecimal.ZERO;
		BigDecimal numImpo2 = BigDecimal.ZERO;
		BigDecimal numImpo3 = BigDecimal.ZERO;
		BigDecimal numImpo4 = BigDecimal.ZERO;
		BigDecimal numImpo5 = BigDecimal.ZERO;
		BigDecimal numImpo6 = BigDecimal.ZERO;
		BigDecimal numImpo7 = BigDecimal.ZERO;
		BigDecimal numImpo8 = BigDecimal.ZERO;
		BigDecimal numImpo9 = BigDecimal.ZERO;
		BigDecimal numImp10 = BigDecimal.ZERO;
		BigDecimal numImp11 = BigDecimal.ZERO;
		BigDecimal numImp12 = BigDecimal.ZERO;

		// preparazione query di calcolo totali numeratore
		String totNumSelect = new StringBuilder()

				.append(" SELECT SUM(IMPO1), SUM(IMPO2), SUM(IMPO3), SUM(IMPO4), SUM(IMPO5), SUM(IMPO6),")
				.append(" SUM(IMPO7), SUM(IMPO8), SUM(IMPO9), SUM(IMP10), SUM(IMP11), SUM(IMP12) ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" WHERE ").append("PROGANL = ").append(analisysProg)
				.append(" AND TPRIGA = 'DT'")
				.append(" AND TNUMDEN = 'N'")

				.toString();

		// A SUM query without GROUP BY returns one row. With no matching 'DT' rows every SUM is
		// NULL, getBigDecimal returns null and the first add throws NullPointerException, so the
		// analysis needs at least one 'N' and one 'D' detail row. A detail row with a NULL amount
		// is ignored by SUM.
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(totNumSelect);) {

			try (ResultSet rs = ps.executeQuery();) {

				while (rs.next()) {
					numImpo1 = rs.getBigDecimal(1);
					numIdxImpo1 = numImpo1;

					numImpo2 = rs.getBigDecimal(2);
					numIdxImpo2 = numImpo1.add(numImpo2);

					numImpo3 = rs.getBigDecimal(3);
					numIdxImpo3 = numImpo1.add(numImpo2).add(numImpo3);

					numImpo4 = rs.getBigDecimal(4);
					numIdxImpo4 = numImpo1.add(numImpo2).add(numImpo3).add(numImpo4);

					numImpo5 = rs.getBigDecimal(5);
					numIdxImpo5 = numImpo1.add(numImpo2).add(numImpo3).add(numImpo4).add(numImpo5);

					numImpo6 = rs.getBigDecimal(6);
					numIdxImpo6 = numImpo1.add(numImpo2).add(numImpo3).add(numImpo4).add(numImpo5).add(numImpo6);

					numImpo7 = rs.getBigDecimal(7);
					numIdxImpo7 = numImpo1.add(numImpo2).add(numImpo3).add(numImpo4).add(numImpo5).add(numImpo6).add(numImpo7);

					numImpo8 = rs.getBigDecimal(8);
					numIdxImpo8 = numImpo1.add(numImpo2).add(numImpo3).add(numImpo4).add(numImpo5).add(numImpo6).add(numImpo7).add(numImpo8);

					numImpo9 = rs.getBigDecimal(9);
					numIdxImpo9 = numImpo1.add(numImpo2).add(numImpo3).add(numImpo4).add(numImpo5).add(numImpo6).add(numImpo7).add(numImpo8).add(numImpo9);

					numImp10 = rs.getBigDecimal(10);
					numIdxImp10 = numImpo1.add(numImpo2).add(numImpo3).add(numImpo4).add(numImpo5).add(numImpo6).add(numImpo7).add(numImpo8).add(numImpo9).add(numImp10);

					numImp11 = rs.getBigDecimal(11);
					numIdxImp11 = numImpo1.add(numImpo2).add(numImpo3).add(numImpo4).add(numImpo5).add(numImpo6).add(numImpo7).add(numImpo8).add(numImpo9).add(numImp10).add(numImp11);

					numImp12 = rs.getBigDecimal(12);
					numIdxImp12 = numImpo1.add(numImpo2).add(numImpo3).add(numImpo4).add(numImpo5).add(numImpo6).add(numImpo7).add(numImpo8).add(numImpo9).add(numImp10).add(numImp11).add(numImp12);
				}
			}

		} catch (SQLException ex) {
			throw new SQLException("Errore in fase di calcolo numeratore " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + totNumSelect);
		}

		BigDecimal denImpo1 = BigDecimal.ZERO;
		BigDecimal denImpo2 = BigDecimal.ZERO;
		BigDecimal denImpo3 = BigDecimal.ZERO;
		BigDecimal denImpo4 = BigDecimal.ZERO;
		BigDecimal denImpo5 = BigDecimal.ZERO;
		BigDecimal denImpo6 = BigDecimal.ZERO;
		BigDecimal denImpo7 = BigDecimal.ZERO;
		BigDecimal denImpo8 = BigDecimal.ZERO;
		BigDecimal denImpo9 = BigDecimal.ZERO;
		BigDecimal denImp10 = BigDecimal.ZERO;
		BigDecimal denImp11 = BigDecimal.ZERO;
		BigDecimal denImp12 = BigDecimal.ZERO;

		// preparazione query di calcolo totali denominatore
		String totDenSelect = new StringBuilder()

				.append(" SELECT SUM(IMPO1), SUM(IMPO2), SUM(IMPO3), SUM(IMPO4), SUM(IMPO5), SUM(IMPO6),")
				.append(" SUM(IMPO7), SUM(IMPO8), SUM(IMPO9), SUM(IMP10), SUM(IMP11), SUM(IMP12) ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" WHERE ").append("PROGANL = ").append(analisysProg)
				.append(" AND TPRIGA = 'DT'")
				.append(" AND TNUMDEN = 'D'")

				.toString();

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(totDenSelect);) {

			try (ResultSet rs = ps.executeQuery();) {

				// Same cumulative pattern as the numerator: denIdxImpoK is the sum of the 'D' sums
				// for periods 1..K.
				while (rs.next()) {
					denImpo1 = rs.getBigDecimal(1);
					denIdxImpo1 = denImpo1;

					denImpo2 = rs.getBigDecimal(2);
					denIdxImpo2 = denImpo1.add(denImpo2);

					denImpo3 = rs.getBigDecimal(3);
					denIdxImpo3 = denImpo1.add(denImpo2).add(denImpo3);

					denImpo4 = rs.getBigDecimal(4);
					denIdxImpo4 = denImpo1.add(denImpo2).add(denImpo3).add(denImpo4);

					denImpo5 = rs.getBigDecimal(5);
					denIdxImpo5 = denImpo1.add(denImpo2).add(denImpo3).add(denImpo4).add(denImpo5);

					denImpo6 = rs.getBigDecimal(6);
					denIdxImpo6 = denImpo1.add(denImpo2).add(denImpo3).add(denImpo4).add(denImpo5).add(denImpo6);

					denImpo7 = rs.getBigDecimal(7);
					denIdxImpo7 = denImpo1.add(denImpo2).add(denImpo3).add(denImpo4).add(denImpo5).add(denImpo6).add(denImpo7);

					denImpo8 = rs.getBigDecimal(8);
					denIdxImpo8 = denImpo1.add(denImpo2).add(denImpo3).add(denImpo4).add(denImpo5).add(denImpo6).add(denImpo7).add(denImpo8);

					denImpo9 = rs.getBigDecimal(9);
					denIdxImpo9 = denImpo1.add(denImpo2).add(denImpo3).add(denImpo4).add(denImpo5).add(denImpo6).add(denImpo7).add(denImpo8).add(denImpo9);

					denImp10 = rs.getBigDecimal(10);
					denIdxImp10 = denImpo1.add(denImpo2).add(denImpo3).add(denImpo4).add(denImpo5).add(denImpo6).add(denImpo7).add(denImpo8).add(denImpo9).add(denImp10);

					denImp11 = rs.getBigDecimal(11);
					denIdxImp11 = denImpo1.add(denImpo2).add(denImpo3).add(denImpo4).add(denImpo5).add(denImpo6).add(denImpo7).add(denImpo8).add(denImpo9).add(denImp10).add(denImp11);

					denImp12 = rs.getBigDecimal(12);
					denIdxImp12 = denImpo1.add(denImpo2).add(denImpo3).add(denImpo4).add(denImpo5).add(denImpo6).add(denImpo7).add(denImpo8).add(denImpo9).add(denImp10).add(denImp11).add(denImp12);
				}
			}

		} catch (SQLException ex) {

			throw new SQLException("Errore in fase di calcolo denominatore " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + totDenSelect);

		}

		// lavorazione totali righe 230 e 300
		BigDecimal voceTotNum = null;
		BigDecimal voceTotDen = null;
		int i = 0;

		// Only schema T2 has the GALILEO_TOTNUM and GALILEO_TOTDEN rows; they receive the
		// per-period sums, not the cumulative ones. Other schemas skip straight to the balance
		// rows.
		if (tpSchema.equals(DscrSchemaEnum.T2)) {

			voceTotNum = GALILEO_TOTNUM;
			voceTotDen = GALILEO_TOTDEN;

			// preparazione query di aggiornamento numeratore
			String updTotNum = new StringBuilder()

					.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
					.append(" SET ")
					.append("IMPO1 = ?, IMPO2 = ?, IMPO3 = ?, IMPO4 = ?, IMPO5 = ?, IMPO6 = ?,")
					.append(" IMPO7 = ?, IMPO8 = ?, IMPO9 = ?, IMP10 = ?, IMP11 = ?, IMP12 = ?")
					.append(" WHERE ")
					.append("CODVOCE = ").append(voceTotNum).append(" AND PROGANL = ?")

					.toString();

			i = 0;
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(updTotNum);) {

				// Single-period numerator sums, one per period column, followed by the analysis
				// number in the last placeholder.
				ps.setBigDecimal(++i, numImpo1);
				ps.setBigDecimal(++i, numImpo2);
				ps.setBigDecimal(++i, numImpo3);
				ps.setBigDecimal(++i, numImpo4);
				ps.setBigDecimal(++i, numImpo5);
				ps.setBigDecimal(++i, numImpo6);
				ps.setBigDecimal(++i, numImpo7);
				ps.setBigDecimal(++i, numImpo8);
				ps.setBigDecimal(++i, numImpo9);
				ps.setBigDecimal(++i, numImp10);
				ps.setBigDecimal(++i, numImp11);
				ps.setBigDecimal(++i, numImp12);

				ps.setBigDecimal(++i, analisysProg);

				ps.executeUpdate();

			} catch (SQLException ex) {
				throw new SQLException("Errore in aggiornamento dei totali numeratore " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + updTotNum);
			}

			// preparazione query di aggiornamento denominatore
			String updTotDen = new StringBuilder()

					.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
					.append(" SET ")
					.append("IMPO1 = ?, IMPO2 = ?, IMPO3 = ?, IMPO4 = ?, IMPO5 = ?, IMPO6 = ?,")
					.append(" IMPO7 = ?, IMPO8 = ?, IMPO9 = ?, IMP10 = ?, IMP11 = ?, IMP12 = ?")
					.append(" WHERE ")
					.append("CODVOCE = ").append(voceTotDen).append(" AND PROGANL = ?")

					.toString();

			i = 0;
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(updTotDen);) {

				// Single-period denominator sums, with their sign kept as stored.
				ps.setBigDecimal(++i, denImpo1);
				ps.setBigDecimal(++i, denImpo2);
				ps.setBigDecimal(++i, denImpo3);
				ps.setBigDecimal(++i, denImpo4);
				ps.setBigDecimal(++i, denImpo5);
				ps.setBigDecimal(++i, denImpo6);
				ps.setBigDecimal(++i, denImpo7);
				ps.setBigDecimal(++i, denImpo8);
				ps.setBigDecimal(++i, denImpo9);
				ps.setBigDecimal(++i, denImp10);
				ps.setBigDecimal(++i, denImp11);
				ps.setBigDecimal(++i, denImp12);

				ps.setBigDecimal(++i, analisysProg);

				ps.executeUpdate();

			} catch (SQLException ex) {
				throw new SQLException("Errore in aggiornamento dei totali denominatore " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + updTotDen);
			}

		}

		// recupero saldo iniziale del primo periodo
		BigDecimal saldoI1 = BigDecimal.ZERO;
		// Reads IMPO1 of the OPENING_BALANCE row as the opening balance of period 1; if there is
		// no such row saldoI1 stays zero, and if there are several the last one read wins.
		String saldo1Select = new StringBuilder()

				.append(" SELECT IMPO1 ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" WHERE ").append("PROGANL = ").append(analisysProg)
				.append(" AND CODVOCE = ").append(OPENING_BALANCE)

				.toString();

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(saldo1Select);) {

			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					saldoI1 = rs.getBigDecimal(1);
				}
			}

		} catch (SQLException ex) {
			throw new SQLException("Errore in fase di recupero primo saldo " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + saldo1Select);
		}

		// preparazione query di aggiornamento numeratore per calcolo indici
		String updTotNumIdx = new StringBuilder()

				.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" SET ")
				.append("IMPO1 = ?, IMPO2 = ?, IMPO3 = ?, IMPO4 = ?, IMPO5 = ?, IMPO6 = ?,")
				.append(" IMPO7 = ?, IMPO8 = ?, IMPO9 = ?, IMP10 = ?, IMP11 = ?, IMP12 = ?")
				.append(" WHERE ")
				.append("CODVOCE = ").append(TOTNUM_IDX).append(" AND PROGANL = ?")

				.toString();

		i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updTotNumIdx);) {

			// Period k receives the opening balance plus the cumulative numerator; for example,
			// saldoI1 = 100 with numerator sums of 10 and 20 gives 110 and 130. The DSCR loop
			// below computes the same values.
			ps.setBigDecimal(++i, saldoI1.add(numIdxImpo1));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImpo2));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImpo3));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImpo4));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImpo5));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImpo6));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImpo7));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImpo8));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImpo9));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImp10));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImp11));
			ps.setBigDecimal(++i, saldoI1.add(numIdxImp12));

			ps.setBigDecimal(++i, analisysProg);

			ps.executeUpdate();

		} catch (SQLException ex) {
			throw new SQLException("Errore in aggiornamento dei totali numeratore per calcolo indici " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + updTotNumIdx);
		}

		// preparazione query di aggiornamento denominatori per calcolo indici
		String updTotDenIdx = new StringBuilder()

				.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" SET ")
				.append("IMPO1 = ?, IMPO2 = ?, IMPO3 = ?, IMPO4 = ?, IMPO5 = ?, IMPO6 = ?,")
				.append(" IMPO7 = ?, IMPO8 = ?, IMPO9 = ?, IMP10 = ?, IMP11 = ?, IMP12 = ?")
				.append(" WHERE ")
				.append("CODVOCE = ").append(TOTDEN_IDX).append(" AND PROGANL = ?")

				.toString();

		i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updTotDenIdx);) {

			// The cumulative denominator is stored as an absolute value, so a cumulative total of
			// -50 becomes 50; the DSCR divisions below use the same absolute value.
			ps.setBigDecimal(++i, denIdxImpo1.abs());
			ps.setBigDecimal(++i, denIdxImpo2.abs());
			ps.setBigDecimal(++i, denIdxImpo3.abs());
			ps.setBigDecimal(++i, denIdxImpo4.abs());
			ps.setBigDecimal(++i, denIdxImpo5.abs());
			ps.setBigDecimal(++i, denIdxImpo6.abs());
			ps.setBigDecimal(++i, denIdxImpo7.abs());
			ps.setBigDecimal(++i, denIdxImpo8.abs());
			ps.setBigDecimal(++i, denIdxImpo9.abs());
			ps.setBigDecimal(++i, denIdxImp10.abs());
			ps.setBigDecimal(++i, denIdxImp11.abs());
			ps.setBigDecimal(++i, denIdxImp12.abs());

			ps.setBigDecimal(++i, analisysProg);

			ps.executeUpdate();

		} catch (SQLException ex) {
			throw new SQLException("Errore in aggiornamento dei totali denominatori per calcolo indici " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + updTotDenIdx);
		}

		// totali
		BigDecimal saldoF1 = saldoI1.add(numImpo1).add(denImpo1);
		BigDecimal saldoF2 = saldoF1.add(numImpo2).add(denImpo2);
		BigDecimal saldoF3 = saldoF2.add(numImpo3).add(denImpo3);
		BigDecimal saldoF4 = saldoF3.add(numImpo4).add(denImpo4);
		BigDecimal saldoF5 = saldoF4.add(numImpo5).add(denImpo5);
		BigDecimal saldoF6 = saldoF5.add(numImpo6).add(denImpo6);
		BigDecimal saldoF7 = saldoF6.add(numImpo7).add(denImpo7);
		BigDecimal saldoF8 = saldoF7.add(numImpo8).add(denImpo8);
		BigDecimal saldoF9 = saldoF8.add(numImpo9).add(denImpo9);
		BigDecimal saldoF10 = saldoF9.add(numImp10).add(denImp10);
		BigDecimal saldoF11 = saldoF10.add(numImp11).add(denImp11);
		BigDecimal saldoF12 = saldoF11.add(numImp12).add(denImp12);

		// preparazione query di aggiornamento dei saldi iniziali per ogni periodo
		String updSaldoIniziale = new StringBuilder()

				.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" SET ")
				.append("IMPO2 = ?, IMPO3 = ?, IMPO4 = ?, IMPO5 = ?, IMPO6 = ?,")
				.append(" IMPO7 = ?, IMPO8 = ?, IMPO9 = ?, IMP10 = ?, IMP11 = ?, IMP12 = ?")
				.append(" WHERE ")
				.append("CODVOCE = " + OPENING_BALANCE).append(" AND PROGANL = ?")

				.toString();
		// The opening balance of period k+1 is the closing balance of period k, so IMPO2..IMP12
		// receive saldoF1..saldoF11. IMPO1 is left as it is, which keeps saldoI1 the same when
		// this method runs again, and saldoF12 has no opening slot.
		i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updSaldoIniziale);) {

			ps.setBigDecimal(++i, saldoF1);
			ps.setBigDecimal(++i, saldoF2);
			ps.setBigDecimal(++i, saldoF3);
			ps.setBigDecimal(++i, saldoF4);
			ps.setBigDecimal(++i, saldoF5);
			ps.setBigDecimal(++i, saldoF6);
			ps.setBigDecimal(++i, saldoF7);
			ps.setBigDecimal(++i, saldoF8);
			ps.setBigDecimal(++i, saldoF9);
			ps.setBigDecimal(++i, saldoF10);
			ps.setBigDecimal(++i, saldoF11);

			ps.setBigDecimal(++i, analisysProg);

			ps.executeUpdate();

		} catch (SQLException ex) {
			throw new SQLException("Errore in aggiornamento dei saldi iniziali " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + updSaldoIniziale);
		}

		// preparazione query di aggiornamento dei saldi finali per ogni periodo
		String updSaldoFinale = new StringBuilder()

				.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" SET ")
				.append("IMPO1 = ?, IMPO2 = ?, IMPO3 = ?, IMPO4 = ?, IMPO5 = ?, IMPO6 = ?,")
				.append(" IMPO7 = ?, IMPO8 = ?, IMPO9 = ?, IMP10 = ?, IMP11 = ?, IMP12 = ?")
				.append(" WHERE ").append("CODVOCE = ").append(FINAL_BALANCE).append(" AND PROGANL = ?")

				.toString();
		// All twelve closing balances go to the FINAL_BALANCE row, so its IMP12 equals saldoF12.
		i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updSaldoFinale);) {

			ps.setBigDecimal(++i, saldoF1);
			ps.setBigDecimal(++i, saldoF2);
			ps.setBigDecimal(++i, saldoF3);
			ps.setBigDecimal(++i, saldoF4);
			ps.setBigDecimal(++i, saldoF5);
			ps.setBigDecimal(++i, saldoF6);
			ps.setBigDecimal(++i, saldoF7);
			ps.setBigDecimal(++i, saldoF8);
			ps.setBigDecimal(++i, saldoF9);
			ps.setBigDecimal(++i, saldoF10);
			ps.setBigDecimal(++i, saldoF11);
			ps.setBigDecimal(++i, saldoF12);

			ps.setBigDecimal(++i, analisysProg);

			ps.executeUpdate();

		} catch (SQLException ex) {
			throw new SQLException("Errore in aggiornamento dei saldi finali " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + updSaldoFinale);
		}

		// DSCR

		BigDecimal dscr1 = BigDecimal.ZERO;
		BigDecimal dscr2 = BigDecimal.ZERO;
		BigDecimal dscr3 = BigDecimal.ZERO;
		BigDecimal dscr4 = BigDecimal.ZERO;
		BigDecimal dscr5 = BigDecimal.ZERO;
		BigDecimal dscr6 = BigDecimal.ZERO;
		BigDecimal dscr7 = BigDecimal.ZERO;
		BigDecimal dscr8 = BigDecimal.ZERO;
		BigDecimal dscr9 = BigDecimal.ZERO;
		BigDecimal dscr10 = BigDecimal.ZERO;
		BigDecimal dscr11 = BigDecimal.ZERO;
		BigDecimal dscr12 = BigDecimal.ZERO;

		// The period sums are gathered into lists so that the loop below can take a running total
		// by index.
		List<BigDecimal> numImpoList = new ArrayList<>();
		numImpoList.add(numImpo1);
		numImpoList.add(numImpo2);
		numImpoList.add(numImpo3);
		numImpoList.add(numImpo4);
		numImpoList.add(numImpo5);
		numImpoList.add(numImpo6);
		numImpoList.add(numImpo7);
		numImpoList.add(numImpo8);
		numImpoList.add(numImpo9);
		numImpoList.add(numImp10);
		numImpoList.add(numImp11);
		numImpoList.add(numImp12);
		List<BigDecimal> denImpoList = new ArrayList<>();
		denImpoList.add(denImpo1);
		denImpoList.add(denImpo2);
		denImpoList.add(denImpo3);
		denImpoList.add(denImpo4);
		denImpoList.add(denImpo5);
		denImpoList.add(denImpo6);
		denImpoList.add(denImpo7);
		denImpoList.add(denImpo8);
		denImpoList.add(denImpo9);
		denImpoList.add(denImp10);
		denImpoList.add(denImp11);
		denImpoList.add(denImp12);

		BigDecimal numImpoToAnlDate = BigDecimal.ZERO;
		BigDecimal denImpoToAnlDate = BigDecimal.ZERO;

		// The running totals repeat numIdxImpo and denIdxImpo one period at a time, so each ratio
		// pairs with the TOTNUM_IDX and TOTDEN_IDX values written above.
		for (int k = 0; k < 12; k++) {

			numImpoToAnlDate = numImpoToAnlDate.add(numImpoList.get(k));
			denImpoToAnlDate = denImpoToAnlDate.add(denImpoList.get(k));

			// A cumulative denominator of zero would make divide throw ArithmeticException, so
			// that period keeps its ZERO ratio. For example, if nothing is posted to 'D' until
			// period 3, dscr1 and dscr2 stay 0.
			if (denImpoToAnlDate.compareTo(BigDecimal.ZERO) != 0) {
				switch (k) {
				case 0:
					// BigDecimal.divide(BigDecimal, int) takes a rounding mode here, not a scale.
					// The quotient keeps the scale of the dividend. A
					// dividend of 160.00 divided by 30 gives 5.33, while an integer dividend of
					// 160 would give 5. Each period's ratio is (opening balance + cumulative
					// numerator) / |cumulative denominator|, the same pair written to TOTNUM_IDX
					// and TOTDEN_IDX for that period.
					dscr1 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 1:
					dscr2 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 2:
					dscr3 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 3:
					dscr4 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 4:
					dscr5 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 5:
					dscr6 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 6:
					dscr7 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 7:
					dscr8 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 8:
					dscr9 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 9:
					dscr10 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 10:
					dscr11 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				case 11:
					dscr12 = saldoI1.add(numImpoToAnlDate).divide(denImpoToAnlDate.abs(), BigDecimal.ROUND_HALF_UP);
					break;
				}
			}
		}

		// preparazione query di aggiornamento dscr
		String updDscr = new StringBuilder()

				.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" SET ")
				.append("IMPO1 = ?, IMPO2 = ?, IMPO3 = ?, IMPO4 = ?, IMPO5 = ?, IMPO6 = ?,")
				.append(" IMPO7 = ?, IMPO8 = ?, IMPO9 = ?, IMP10 = ?, IMP11 = ?, IMP12 = ?")
				.append(" WHERE ")
				.append("CODVOCE = ").append(DSCR).append(" AND PROGANL = ?")

				.toString();

		// Writes the twelve ratios to the DSCR row; addIndexCRDII00F later reads IMP12 of this row
		// as the analysis index.
		i = 0;
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(updDscr);) {

			ps.setBigDecimal(++i, dscr1);
			ps.setBigDecimal(++i, dscr2);
			ps.setBigDecimal(++i, dscr3);
			ps.setBigDecimal(++i, dscr4);
			ps.setBigDecimal(++i, dscr5);
			ps.setBigDecimal(++i, dscr6);
			ps.setBigDecimal(++i, dscr7);
			ps.setBigDecimal(++i, dscr8);
			ps.setBigDecimal(++i, dscr9);
			ps.setBigDecimal(++i, dscr10);
			ps.setBigDecimal(++i, dscr11);
			ps.setBigDecimal(++i, dscr12);

			ps.setBigDecimal(++i, analisysProg);

			ps.executeUpdate();

		} catch (SQLException ex) {
			throw new SQLException("Errore in aggiornamento del calcolo dscr " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + updDscr);
		}

	}

	/**
	 * Metodo che esegue la somma di tutti gli importi delle voci per il calcolo del dscr
	 *
	 * @param analisysProg
	 * @param tpSchema
	 * @param codVoce
	 * @throws SQLException
	 */
	public static BigDecimal[] allSumCRDITM0F(BigDecimal analisysProg, DscrSchemaEnum tpSchema, BigDecimal codVoce, String addRectifiesPreviousAnalysis)
			throws SQLException {

		// All elements stay null if the query returns no row, and a SUM over no matching rows
		// returns one row of NULLs, so an all-null array means the item has no rectifications.
		BigDecimal[] numImpo = new BigDecimal[12];

		// preparazione query di somma delle rettifiche
		String allSumSelect = new StringBuilder()

				.append(" SELECT SUM(IMPO1), SUM(IMPO2), SUM(IMPO3), SUM(IMPO4), SUM(IMPO5), SUM(IMPO6),")
				.append(" SUM(IMPO7), SUM(IMPO8), SUM(IMPO9), SUM(IMP10), SUM(IMP11), SUM(IMP12) ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName(CRDITM0F))
				.append(" WHERE ").append("PROGANL = ").append(analisysProg)
				.append(" AND TPSCHEMA = '").append(tpSchema).append("'")
				.append(" AND CODVOCE = ").append(codVoce)

				.append(addRectifiesPreviousAnalysis)

				.toString();

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(allSumSelect);) {

			try (ResultSet rs = ps.executeQuery();) {

				while (rs.next()) {

					numImpo[0] = rs.getBigDecimal(1);
					numImpo[1] = rs.getBigDecimal(2);
					numImpo[2] = rs.getBigDecimal(3);
					numImpo[3] = rs.getBigDecimal(4);
					numImpo[4] = rs.getBigDecimal(5);
					numImpo[5] = rs.getBigDecimal(6);
					numImpo[6] = rs.getBigDecimal(7);
					numImpo[7] = rs.getBigDecimal(8);
					numImpo[8] = rs.getBigDecimal(9);
					numImpo[9] = rs.getBigDecimal(10);
					numImpo[10] = rs.getBigDecimal(11);
					numImpo[11] = rs.getBigDecimal(12);
				}
			}

		} catch (SQLException ex) {
			throw new SQLException("Errore in fase di reperimento somma delle rettifiche " + ex + ", per analisi con progressivo riga " + analisysProg + ", causato da " + allSumSelect);
		}

		return numImpo;

	}

	/**
	 * Metodo che calcola e restituisce una lista delle prossime 12 date successive rispetto a quella passata come
	 * parametro
	 *
	 * @param dateStr
	 */
	public static List<LocalDate> getNextDates(String dateStr) {

		// Parses the date strictly as yyyyMMdd; any other layout goes to the catch and yields an
		// empty list.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

		// trasformo in LocalDate la data specificata
		LocalDate startingDate = null;
		try {
			startingDate = LocalDate.parse(dateStr, formatter);
		} catch (DateTimeParseException ex) {
			log.error("Data non valida: [" + dateStr + "]", ex);
			// The empty list returned here is immutable, so callers must not add to it.
			return Collections.emptyList();
		}

		// preparo lista contenente le 12 date nuove
		List<LocalDate> dates = new ArrayList<>();

		// creo 12 date di fine mese successive alla data specificata
		for (int i = 1; i <= 12; i++) {
			// plusMonths may move the day, but YearMonth.from drops it and atEndOfMonth gives the
			// last day of that month. A start date in the last month of a year therefore yields
			// the month-ends of January through December of the following year.
			dates.add(YearMonth.from(startingDate.plusMonths(i)).atEndOfMonth());
		}

		return dates;
	}
	
	/**
	 * Returns TPSCHEMA, RCDSCR and ANLDSCR of the analysis under those same key names, as the
	 * objects the driver returns. MAX with GROUP BY PROGANL collapses all rows to one, so
	 * differing values across rows resolve to the largest; with no rows the map is empty.
	 */
	public static Map<String, Object> getInfoDSCRAnalysisSelected(BigDecimal analysisProg) throws SQLException {

		String infoDSCRSelect = new StringBuilder()
				.append("SELECT MAX(TPSCHEMA) AS TPSCHEMA, MAX(RCDSCR) AS RCDSCR, MAX(ANLDSCR) AS ANLDSCR FROM ").append(SqlLibrary.getInstance().getFileLibraryName(CRDIT00F))
				.append(" WHERE PROGANL = ?").append(" GROUP BY PROGANL")
				.toString();

		Map<String, Object> infoDSCRMap = new HashMap<>();

		int i = 0;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(infoDSCRSelect)) {

			ps.setBigDecimal(++i, analysisProg);

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					infoDSCRMap.put(TPSCHEMA, rs.getObject(TPSCHEMA));
					infoDSCRMap.put(RCDSCR, rs.getObject(RCDSCR));
					infoDSCRMap.put(ANLDSCR, rs.getObject(ANLDSCR));
				}
			}

		} catch (SQLException ex) {
			throw new SQLException("Problema nel reperimento informazioni DSCR per analisi con progressivo " + analysisProg + ", " + ex + ", causato da " + infoDSCRSelect);
		}

		return infoDSCRMap;
	}
	
	/**
	 * Searches CRDIT00F joined to CRDIA00F for the most recent earlier analysis (DATAANL below
	 * analysisDate, ordered descending, first row only) that is closed (DSCRCHIU = 'S'), has the
	 * same TPSCHEMA, RCDSCR and ANLDSCR, and has any of its twelve period labels among the
	 * selected periods. It then copies that analysis's rectifications under the selected analysis.
	 */
	public static boolean getRectifiesPreviousAnalysis(BigDecimal analysisProg, BigDecimal analysisDate, ArrayList<BigDecimal> periods, Map<String, Object> infoDSCRAnlSelectedMap) throws SQLException {

		String selDSCRInfoPrevAnalysis = new StringBuilder()
				.append("SELECT MAX(CRDIA.PROGRIGA) AS PROGANL, MAX(CRDIA.DATAANL) AS DATAANL, MAX(CRDIT.TPSCHEMA) AS TPSCHEMA,")
				.append(" MAX(CRDIT.RCDSCR) AS RCDSCR, MAX(CRDIT.ANLDSCR) AS ANLDSCR, ")
				.append("MAX(CRDIT.LBLIMPO1) AS PERIODO1, MAX(CRDIT.LBLIMPO2) AS PERIODO2, MAX(CRDIT.LBLIMPO3) AS PERIODO3, ")
				.append("MAX(CRDIT.LBLIMPO4) AS PERIODO4, MAX(CRDIT.LBLIMPO5) AS PERIODO5, MAX(CRDIT.LBLIMPO6) AS PERIODO6, ")
				.append("MAX(CRDIT.LBLIMPO7) AS PERIODO7, MAX(CRDIT.LBLIMPO8) AS PERIODO8, MAX(CRDIT.LBLIMPO9) AS PERIODO9, ")
				.append("MAX(CRDIT.LBLIMP10) AS PERIODO10, MAX(CRDIT.LBLIMP11) AS PERIODO11, MAX(CRDIT.LBLIMP12) AS PERIODO12 ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName(CRDIT00F)).append(" AS CRDIT ")
				.append("INNER JOIN ").append(SqlLibrary.getInstance().getFileLibraryName(CRDIA00F)).append(" AS CRDIA ")
				.append("ON ").append("CRDIT.PROGANL = CRDIA.PROGRIGA ")
				.append("WHERE ")
				.append("CRDIA.DSCRCHIU = 'S' AND CRDIT.TPSCHEMA = ? AND CRDIT.RCDSCR = ? AND CRDIT.ANLDSCR = ? AND ")
				.append("CRDIA.DATAANL < ? AND (")
				.append("CRDIT.LBLIMPO1 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMPO2 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMPO3 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMPO4 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMPO5 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMPO6 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMPO7 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMPO8 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMPO9 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMP10 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMP11 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) OR ")
				.append("CRDIT.LBLIMP12 IN(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)) ")
				.append("GROUP BY CRDIT.PROGANL ORDER BY DATAANL DESC FETCH FIRST 1 ROWS ONLY")
				.toString();

		int i = 0;
		boolean analysisPresent = true;
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selDSCRInfoPrevAnalysis);) {

			// String.valueOf turns a missing map entry into the text "null", so an empty info map
			// searches for that literal value and finds nothing.
			ps.setString(++i, String.valueOf(infoDSCRAnlSelectedMap.get("TPSCHEMA")).trim());
			ps.setString(++i, String.valueOf(infoDSCRAnlSelectedMap.get("RCDSCR")).trim());
			ps.setString(++i, String.valueOf(infoDSCRAnlSelectedMap.get("ANLDSCR")).trim());
			ps.setBigDecimal(++i, analysisDate);

			// The SQL has 4 + 12 × 12 = 148 placeholders, and this loop binds the whole periods
			// list once for each of the twelve IN lists, so periods must hold exactly twelve
			// entries for the count to match. Each period is bound as its string form.
			for (int k = 1; k <= 12; k++) {
				for (BigDecimal period : periods) {
					ps.setString(++i, String.valueOf(period));
				}
			}

			try (ResultSet rs = ps.executeQuery();) {
				// The first six labels are read directly; labels 7 to 12 are replaced by ZERO when
				// empty, so the list always holds twelve entries, and in
				// insertRectifiesPreviousAnalysis position k+1 stays period k+1.
				if (rs.next()) {
					ArrayList<BigDecimal> periodsPreviousAnalysis = new ArrayList<>();
					periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO1"));
					periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO2"));
					periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO3"));
					periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO4"));
					periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO5"));
					periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO6"));
					if (!StringUtils.isEmpty(rs.getString("PERIODO7"))) {
						periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO7"));
					} else {
						periodsPreviousAnalysis.add(BigDecimal.ZERO);
					}
					if (!StringUtils.isEmpty(rs.getString("PERIODO8"))) {
						periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO8"));
					} else {
						periodsPreviousAnalysis.add(BigDecimal.ZERO);
					}
					if (!StringUtils.isEmpty(rs.getString("PERIODO9"))) {
						periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO9"));
					} else {
						periodsPreviousAnalysis.add(BigDecimal.ZERO);
					}
					if (!StringUtils.isEmpty(rs.getString("PERIODO10"))) {
						periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO10"));
					} else {
						periodsPreviousAnalysis.add(BigDecimal.ZERO);
					}
					if (!StringUtils.isEmpty(rs.getString("PERIODO11"))) {
						periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO11"));
					} else {
						periodsPreviousAnalysis.add(BigDecimal.ZERO);
					}
					if (!StringUtils.isEmpty(rs.getString("PERIODO12"))) {
						periodsPreviousAnalysis.add(rs.getBigDecimal("PERIODO12"));
					} else {
						periodsPreviousAnalysis.add(BigDecimal.ZERO);
					}
					BigDecimal previousAnalysisProg = rs.getBigDecimal("PROGANL");

					// This call runs inside the try, so its failures also lead to the error dialog
					// and rethrow below.
					insertRectifiesPreviousAnalysis(analysisProg, previousAnalysisProg, periods, periodsPreviousAnalysis);
				} else {
					// When no earlier closed analysis qualifies, the user sees an information
					// dialog and the method returns false; nothing is inserted.
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
							Messages.dscr,
							Messages.msganalisinontrovatadacuiereditarelerettifiche);
					analysisPresent = false;
				}
			}
		} catch (SQLException ex) {
			// An error dialog is shown before the exception is rethrown, and the rethrown
			// exception keeps only the original message text.
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					Messages.dscr,
					Messages.msgnonpossibileereditarerettifiche);
			throw new SQLException("Problema in reperimento rettifiche analisi precedente: " + ex.getMessage());
		}

		return analysisPresent;
		
	}
	
	private static void insertRectifiesPreviousAnalysis(BigDecimal analysisProg, BigDecimal previousAnalysisProg,
			ArrayList<BigDecimal> periodsSelectedAnalysis, ArrayList<BigDecimal> periodsPreviousAnalysis) throws SQLException {
		// selectedPeriodNumber is checked only for -1; its value does not change the shift.
		// previousPeriodNumber is the 1-based position in the previous analysis.
		int selectedPeriodNumber = -1;
		int previousPeriodNumber = 0;
		String addAmountFields = "";
		String considerRectifies = "";
		boolean checkPeriod = false;
		// Walks the previous analysis's periods in its own order and stops at the first one found
		// among the selected periods; getRectifiesPreviousAnalysis picks only analyses where some
		// label matches, so a match is expected.
		for (BigDecimal periodPreviousAnalysis : periodsPreviousAnalysis) {
			previousPeriodNumber++;
			selectedPeriodNumber = periodsSelectedAnalysis.indexOf(periodPreviousAnalysis);
			
			if (selectedPeriodNumber == -1) {
				continue;
			}
			
			checkPeriod = true;
			
			// If match position p is found, the previous columns from p to 12 are shifted to start
			// at IMPO1 and zero-filled at the end. For example, p = 4 copies IMPO4..IMP12 into
			// IMPO1..IMPO9 and sets IMP10..IMP12 to 0, and only rows with some non-zero amount
			// from IMPO4 onward are copied.
			switch (previousPeriodNumber) {
				case 1:
					addAmountFields = "IMPO1, IMPO2, IMPO3, IMPO4, IMPO5, IMPO6, IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12";
					considerRectifies = " AND (IMPO1 <> 0 OR IMPO2 <> 0 OR IMPO3 <> 0 OR IMPO4 <> 0 OR IMPO5 <> 0 OR IMPO6 <> 0 OR IMPO7 <> 0 OR IMPO8 <> 0 OR IMPO9 <> 0 OR IMP10 <> 0 OR IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 2:
					addAmountFields = "IMPO2, IMPO3, IMPO4, IMPO5, IMPO6, IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12, 0";
					considerRectifies = " AND (IMPO2 <> 0 OR IMPO3 <> 0 OR IMPO4 <> 0 OR IMPO5 <> 0 OR IMPO6 <> 0 OR IMPO7 <> 0 OR IMPO8 <> 0 OR IMPO9 <> 0 OR IMP10 <> 0 OR IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 3:
					addAmountFields = "IMPO3, IMPO4, IMPO5, IMPO6, IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12, 0, 0";
					considerRectifies = " AND (IMPO3 <> 0 OR IMPO4 <> 0 OR IMPO5 <> 0 OR IMPO6 <> 0 OR IMPO7 <> 0 OR IMPO8 <> 0 OR IMPO9 <> 0 OR IMP10 <> 0 OR IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 4:
					addAmountFields = "IMPO4, IMPO5, IMPO6, IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12, 0, 0, 0";
					considerRectifies = " AND (IMPO4 <> 0 OR IMPO5 <> 0 OR IMPO6 <> 0 OR IMPO7 <> 0 OR IMPO8 <> 0 OR IMPO9 <> 0 OR IMP10 <> 0 OR IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 5:
					addAmountFields = "IMPO5, IMPO6, IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12, 0, 0, 0, 0";
					considerRectifies = " AND (IMPO5 <> 0 OR IMPO6 <> 0 OR IMPO7 <> 0 OR IMPO8 <> 0 OR IMPO9 <> 0 OR IMP10 <> 0 OR IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 6:
					addAmountFields = "IMPO6, IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12, 0, 0, 0, 0, 0";
					considerRectifies = " AND (IMPO6 <> 0 "
							+ " OR IMPO7 <> 0 OR IMPO8 <> 0 OR IMPO9 <> 0 OR IMP10 <> 0 OR IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 7:
					addAmountFields = "IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12, 0, 0, 0, 0, 0, 0";
					considerRectifies = " AND (IMPO7 <> 0 OR IMPO8 <> 0 OR IMPO9 <> 0 OR IMP10 <> 0 OR IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 8:
					addAmountFields = "IMPO8, IMPO9, IMP10, IMP11, IMP12, 0, 0, 0, 0, 0, 0, 0";
					considerRectifies = " AND (IMPO8 <> 0 OR IMPO9 <> 0 OR IMP10 <> 0 OR IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 9:
					addAmountFields = "IMPO9, IMP10, IMP11, IMP12, 0, 0, 0, 0, 0, 0, 0, 0";
					considerRectifies = " AND (IMPO9 <> 0 OR IMP10 <> 0 OR IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 10:
					addAmountFields = "IMP10, IMP11, IMP12, 0, 0, 0, 0, 0, 0, 0, 0, 0";
					considerRectifies = " AND (IMP10 <> 0 OR IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 11:
					addAmountFields = "IMP11, IMP12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0";
					considerRectifies = " AND (IMP11 <> 0 OR IMP12 <> 0)";
					break;
				case 12:
					addAmountFields = "IMP12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0";
					considerRectifies = " AND IMP12 <> 0";
					break;
				default:
					break;
			}
			
			if (checkPeriod) {
				break;
			}
		}

		// INSERT ... SELECT copies each qualifying CRDITM0F row of the previous analysis under the
		// selected analysis number, keeping user, timestamp, item, note and schema columns, and
		// sets RETTPRE to 'S' on every copied row.
		String insertRectifies = new StringBuilder()
				.append("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName(CRDITM0F))
				.append(" (USERM, DTTMM, PROGANL, PROGRICL, TPSCHEMA, CODVOCE, DESCVOCE, IMPO1, IMPO2, IMPO3, IMPO4, IMPO5, IMPO6,")
				.append(" IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12, NOTARETT, RCDSCR, ANLDSCR, RETTPRE)")
				.append(" SELECT USERM, DTTMM, ").append(analysisProg).append(", PROGRICL, TPSCHEMA, CODVOCE, DESCVOCE, ")
				.append(addAmountFields)
				.append(", NOTARETT, RCDSCR, ANLDSCR, 'S'")
				.append(" FROM ").append(SqlLibrary.getInstance().getFileLibraryName(CRDITM0F)).append(" ")
				.append("WHERE PROGANL = ").append(previousAnalysisProg).append(considerRectifies)
				.toString();

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(insertRectifies);) {

			ps.executeUpdate();

		} catch (SQLException ex) {
			throw new SQLException(" errore in inserimento rettifiche, " + ex);
		}
	}

	/**
	 * Prepara una lista con i dati dalla tabella CRDIT
	 *
	 * @param analysisProg
	 *
	 * @throws SQLException
	 */
	@SuppressWarnings("resource")
	public static List<CRDITRecToRectPreviousAnalysis> prepareCRDITRecordsList(BigDecimal analysisProg) throws SQLException {

		// Reads every 'DT' row of the analysis; SELECT * lets the constructor pick the item code,
		// the trimmed schema and the twelve amounts by column name.
		String crditRecordSelect = new StringBuilder()

				.append("SELECT * ")
				.append("FROM ").append(SqlLibrary.getInstance().getFileLibraryName(CRDIT00F))
				.append(" WHERE ").append("PROGANL = ? AND TPRIGA = ?")

				.toString();

		int i = 0;
		List<CRDITRecToRectPreviousAnalysis> crditRecordsList = new ArrayList<>();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(crditRecordSelect);) {

			ps.setBigDecimal(++i, analysisProg);
			ps.setString(++i, DETAIL_ROW);

			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					crditRecordsList.add(new CRDITRecToRectPreviousAnalysis(rs.getBigDecimal("CODVOCE"), rs.getString("TPSCHEMA").trim(),
							rs.getBigDecimal("IMPO1"), rs.getBigDecimal("IMPO2"), rs.getBigDecimal("IMPO3"),
							rs.getBigDecimal("IMPO4"), rs.getBigDecimal("IMPO5"), rs.getBigDecimal("IMPO6"),
							rs.getBigDecimal("IMPO7"), rs.getBigDecimal("IMPO8"), rs.getBigDecimal("IMPO9"),
							rs.getBigDecimal("IMP10"), rs.getBigDecimal("IMP11"), rs.getBigDecimal("IMP12")));
				}
			}

		} catch (SQLException ex) {
			throw new SQLException("Problema in preparazione lista record CRDIT, " + ex + ", causato da " + crditRecordSelect);
		}

		return crditRecordsList;

	}

	/**
	 * Prepara gli update da eseguire nella tabella CRDIT00F
	 *
	 * @param stUpdate
	 * @param crditRecordsList
	 * @throws SQLException
	 */
	@SuppressWarnings("resource")
	public static void prepareAllUpdateCRDIT(BigDecimal analysisProg, List<CRDITRecToRectPreviousAnalysis> crditRecordsList, Statement stUpdate, boolean addRectPreviousAnalysis, String addRectPreviousAnalysisFilter)
			throws SQLException {

		// ciclo elementi della lista
		for (CRDITRecToRectPreviousAnalysis s : crditRecordsList) {

			// For each detail row, sums its CRDITM0F rectifications for the same analysis, schema
			// and item, limited by the caller's filter; the schema code is converted back through
			// DscrSchemaEnum.fromCode.
			BigDecimal[] allSumCRDITM0F = allSumCRDITM0F(analysisProg, DscrSchemaEnum.fromCode(s.getTpSchema()), s.getCodvoce(), addRectPreviousAnalysisFilter);

			// All twelve sums are null only when no rectification row matched, so those detail
			// rows get no UPDATE in the batch.
			boolean notExistRectForEntry = allSumCRDITM0F[0] == null && allSumCRDITM0F[1] == null && allSumCRDITM0F[2] == null && allSumCRDITM0F[3] == null &&
					allSumCRDITM0F[4] == null && allSumCRDITM0F[5] == null && allSumCRDITM0F[6] == null && allSumCRDITM0F[7] == null &&
					allSumCRDITM0F[8] == null && allSumCRDITM0F[9] == null &&  allSumCRDITM0F[10] == null && allSumCRDITM0F[11] == null;

			if (notExistRectForEntry) {
				continue;
			}

			// Adding applies the rectifications and subtracting removes them, with a null sum
			// counted as zero. For example, IMPO1 = 100 with a sum of 15 becomes 115 when adding
			// and 85 when subtracting, so subtracting with the same filter after adding brings
			// back 100. The list objects are changed in place.
			if (addRectPreviousAnalysis) {
				s.setImpo1(s.getImpo1().add((allSumCRDITM0F[0] != null) ? allSumCRDITM0F[0] : BigDecimal.ZERO));
				s.setImpo2(s.getImpo2().add((allSumCRDITM0F[1] != null) ? allSumCRDITM0F[1] : BigDecimal.ZERO));
				s.setImpo3(s.getImpo3().add((allSumCRDITM0F[2] != null) ? allSumCRDITM0F[2] : BigDecimal.ZERO));
				s.setImpo4(s.getImpo4().add((allSumCRDITM0F[3] != null) ? allSumCRDITM0F[3] : BigDecimal.ZERO));
				s.setImpo5(s.getImpo5().add((allSumCRDITM0F[4] != null) ? allSumCRDITM0F[4] : BigDecimal.ZERO));
				s.setImpo6(s.getImpo6().add((allSumCRDITM0F[5] != null) ? allSumCRDITM0F[5] : BigDecimal.ZERO));
				s.setImpo7(s.getImpo7().add((allSumCRDITM0F[6] != null) ? allSumCRDITM0F[6] : BigDecimal.ZERO));
				s.setImpo8(s.getImpo8().add((allSumCRDITM0F[7] != null) ? allSumCRDITM0F[7] : BigDecimal.ZERO));
				s.setImpo9(s.getImpo9().add((allSumCRDITM0F[8] != null) ? allSumCRDITM0F[8] : BigDecimal.ZERO));
				s.setImp10(s.getImp10().add((allSumCRDITM0F[9] != null) ? allSumCRDITM0F[9] : BigDecimal.ZERO));
				s.setImp11(s.getImp11().add((allSumCRDITM0F[10] != null) ? allSumCRDITM0F[10] : BigDecimal.ZERO));
				s.setImp12(s.getImp12().add((allSumCRDITM0F[11] != null) ? allSumCRDITM0F[11] : BigDecimal.ZERO));
			} else {
				s.setImpo1(s.getImpo1().subtract((allSumCRDITM0F[0] != null) ? allSumCRDITM0F[0] : BigDecimal.ZERO));
				s.setImpo2(s.getImpo2().subtract((allSumCRDITM0F[1] != null) ? allSumCRDITM0F[1] : BigDecimal.ZERO));
				s.setImpo3(s.getImpo3().subtract((allSumCRDITM0F[2] != null) ? allSumCRDITM0F[2] : BigDecimal.ZERO));
				s.setImpo4(s.getImpo4().subtract((allSumCRDITM0F[3] != null) ? allSumCRDITM0F[3] : BigDecimal.ZERO));
				s.setImpo5(s.getImpo5().subtract((allSumCRDITM0F[4] != null) ? allSumCRDITM0F[4] : BigDecimal.ZERO));
				s.setImpo6(s.getImpo6().subtract((allSumCRDITM0F[5] != null) ? allSumCRDITM0F[5] : BigDecimal.ZERO));
				s.setImpo7(s.getImpo7().subtract((allSumCRDITM0F[6] != null) ? allSumCRDITM0F[6] : BigDecimal.ZERO));
				s.setImpo8(s.getImpo8().subtract((allSumCRDITM0F[7] != null) ? allSumCRDITM0F[7] : BigDecimal.ZERO));
				s.setImpo9(s.getImpo9().subtract((allSumCRDITM0F[8] != null) ? allSumCRDITM0F[8] : BigDecimal.ZERO));
				s.setImp10(s.getImp10().subtract((allSumCRDITM0F[9] != null) ? allSumCRDITM0F[9] : BigDecimal.ZERO));
				s.setImp11(s.getImp11().subtract((allSumCRDITM0F[10] != null) ? allSumCRDITM0F[10] : BigDecimal.ZERO));
				s.setImp12(s.getImp12().subtract((allSumCRDITM0F[11] != null) ? allSumCRDITM0F[11] : BigDecimal.ZERO));
			}

			// qui preparo l'elenco delle queries update da eseguire in batch
			String updateCGLQT = new StringBuilder()

					.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName(CRDIT00F))
					.append(" SET ")
					.append("(IMPO1, IMPO2, IMPO3, IMPO4, IMPO5, IMPO6,")
					.append(" IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12)")
					.append(" = ")
					.append("(").append(s.getImpo1()).append(", ")
					.append(s.getImpo2()).append(", ")
					.append(s.getImpo3()).append(", ")
					.append(s.getImpo4()).append(", ")
					.append(s.getImpo5()).append(", ")
					.append(s.getImpo6()).append(", ")
					.append(s.getImpo7()).append(", ")
					.append(s.getImpo8()).append(", ")
					.append(s.getImpo9()).append(", ")
					.append(s.getImp10()).append(", ")
					.append(s.getImp11()).append(", ")
					.append(s.getImp12()).append(")")
					.append(" WHERE ").append("PROGANL = ").append(analysisProg)
					.append(" AND CODVOCE = ").append(s.getCodvoce())

					.toString();

			// The statement carries the new amounts as literal values and matches on PROGANL and
			// CODVOCE only, without TPSCHEMA, so every row of that item in the analysis receives
			// these amounts. It is only queued here; the caller runs the batch.
			stUpdate.addBatch(updateCGLQT);

		}
	}

	/**
	 * Esegue gli update delle rettifiche DSCR alla tabella CRDIT00F
	 *
	 * @param analisysProg
	 * @param crditRecordsList
	 * @throws SQLException
	 */
	public static boolean executeAllUpdateCRDIT(BigDecimal analisysProg, List<CRDITRecToRectPreviousAnalysis> crditRecordsList, boolean addRectPreviousAnalysis, String addRectPreviousAnalysisFilter)
			throws SQLException {

		boolean allMatch = false;
		// One Statement holds the whole batch and is closed when the try ends, whether the batch
		// succeeds or fails.
		try (Statement statementBatch = StatementFactory.newStatement();) {

			prepareAllUpdateCRDIT(analisysProg, crditRecordsList, statementBatch, addRectPreviousAnalysis, addRectPreviousAnalysisFilter);
			int[] resultQueryDb = statementBatch.executeBatch();

			// Every update count must be zero or more; a count of zero, where no row matched,
			// still passes, while Statement.SUCCESS_NO_INFO (-2) fails the test. An empty batch
			// gives an empty stream, so allMatch is true.
			allMatch = IntStream.of(resultQueryDb).allMatch(x -> x >= 0);

		} catch (SQLException ex) {
			throw new SQLException("Problema in aggiunta di almeno un comando sql alla lista di comandi, o nell'esecuzione batch di almeno "
					+ "un comando sql, causata da " + ex);
		}

		// This check sits outside the try, so its exception reaches the caller as it is; the
		// method therefore returns only true.
		if (!allMatch) {
			throw new SQLException("Errore in scrittura file a DB - CRDIT00F, in quanto almeno una riga non è stata scritta.");
		}

		return allMatch;

	}

	/**
	 * Verifica se gli importi passati sono diversi da quelli presenti in CRDIT00F per la voce indicata
	 *
	 * @param analisysProg
	 * @param codVoce
	 * @param imp1
	 * @param imp2
	 * @param imp3
	 * @param imp4
	 * @param imp5
	 * @param imp6
	 * @param imp7
	 * @param imp8
	 * @param imp9
	 * @param imp10
	 * @param imp11
	 * @param imp12
	 */
	public static boolean checkDifferentImpoCRDIT(BigDecimal analisysProg, BigDecimal codVoce, BigDecimal imp1,
			BigDecimal imp2, BigDecimal imp3, BigDecimal imp4, BigDecimal imp5, BigDecimal imp6, BigDecimal imp7, BigDecimal imp8,
			BigDecimal imp9, BigDecimal imp10, BigDecimal imp11, BigDecimal imp12) throws SQLException {

		boolean different = false;

		// Reads the CRDIT00F row of the analysis and item; if several rows match, for example one
		// per schema, only the first one returned is compared.
		String checkSelect = new StringBuilder()

				.append("SELECT * FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
				.append(" WHERE PROGANL = ").append(analisysProg).append(" AND CODVOCE = ").append(codVoce)

				.toString();

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(checkSelect);) {

			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					// compareTo ignores scale, so 5.0 and 5.00 count as equal; the twelve
					// arguments and stored amounts must be non-null, or compareTo throws
					// NullPointerException.
					if (rs.getBigDecimal("IMPO1").compareTo(imp1) != 0 || rs.getBigDecimal("IMPO2").compareTo(imp2) != 0
							|| rs.getBigDecimal("IMPO3").compareTo(imp3) != 0 || rs.getBigDecimal("IMPO4").compareTo(imp4) != 0
							|| rs.getBigDecimal("IMPO5").compareTo(imp5) != 0 || rs.getBigDecimal("IMPO6").compareTo(imp6) != 0
							|| rs.getBigDecimal("IMPO7").compareTo(imp7) != 0 || rs.getBigDecimal("IMPO8").compareTo(imp8) != 0
							|| rs.getBigDecimal("IMPO9").compareTo(imp9) != 0 || rs.getBigDecimal("IMP10").compareTo(imp10) != 0
							|| rs.getBigDecimal("IMP11").compareTo(imp11) != 0 || rs.getBigDecimal("IMP12").compareTo(imp12) != 0) {

						// Any single period that differs is enough; when no row exists the method
						// returns false, the same as "no difference".
						different = true;
					}
				}
			}
		} catch (SQLException ex) {
			throw new SQLException("Errore in controllo importi differenti rettifiche DSCR " + ex + ", per analisi con progressivo riga " + analisysProg
					+ ", per codice voce " + codVoce + ", causato da " + checkSelect);
		}

		return different;

	}

}
