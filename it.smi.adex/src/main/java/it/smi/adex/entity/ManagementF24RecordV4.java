/*
 * Maps one row of table F24V400F, keyed by a header progressive (PROGTST) and a row progressive
 * (PROGID), to a mutable object and back. The two-key constructor loads the matching row through
 * getFromDB and sets isNew from the result. saveIt later reads isNew to choose between INSERT and
 * UPDATE, so that flag must match whether the row exists. For new rows, setKeysToDB picks the next
 * PROGID under a header before saving. Two enums describe the record's fields as ordered length
 * and type pairs, with and without a leading operation identifier.
 */
package it.smi.adex.entity;

import it.smi.adex.jobs.ManagementF24CreateTextJob;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * The two enums and the SQL builders list the same columns in the same order; a column added in
 * one place must be added in all of them.
 */
public class ManagementF24RecordV4 extends FiscalityEntity {

	// costanti
	public enum ManagementF24RecordV4Enum implements ManagementF24CreateTextJob.TableField {
		/**
		 * Field order here is the order of the constants, and each length is a width. The lengths
		 * add up to 68 (4+1+1+1+1+3+15+4+4+4+15+15).
		 */
		CODENTE(4, String.class), FLRAVOPE(1, BigDecimal.class), FLIMMVAR(1, BigDecimal.class),
		FLACC(1, BigDecimal.class), FLSALDO(1, BigDecimal.class), NUMIMM(3, BigDecimal.class),
		DETRABIT(15, BigDecimal.class), CODTRIB(4, String.class), RATEA(4, String.class),
		ANNORIF(4, BigDecimal.class), IMPODEB(15, BigDecimal.class), IMPOCRED(15, BigDecimal.class);

		private int length;
		private Class<?> type;

		private ManagementF24RecordV4Enum(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() {
			return length;
		}

		@Override
		public Class<?> getType() {
			return type;
		}
	};

	/**
	 * Same fields and widths as ManagementF24RecordV4Enum with IDEOPE (18) put first, so the total
	 * width is 86 instead of 68.
	 */
	public enum ManagementF24RecordV4EnumFirst implements ManagementF24CreateTextJob.TableField {
		IDEOPE(18, String.class), CODENTE(4, String.class), FLRAVOPE(1, BigDecimal.class),
		FLIMMVAR(1, BigDecimal.class), FLACC(1, BigDecimal.class), FLSALDO(1, BigDecimal.class),
		NUMIMM(3, BigDecimal.class), DETRABIT(15, BigDecimal.class), CODTRIB(4, String.class),
		RATEA(4, String.class), ANNORIF(4, BigDecimal.class), IMPODEB(15, BigDecimal.class),
		IMPOCRED(15, BigDecimal.class);

		private int length;
		private Class<?> type;

		private ManagementF24RecordV4EnumFirst(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() {
			return length;
		}

		@Override
		public Class<?> getType() {
			return type;
		}
	};

	// variabili di classe
	private final Logger log = Logger.getLogger(ManagementF24RecordV4.class);
	/**
	 * Logical table name; the statements never use it directly but resolve it through
	 * getFileLibrary.
	 */
	private final String TABLE = "F24V400F";

	private String operationID;
	private String institutionProvinceMunicipalityCode;
	private BigDecimal activeRepentance;
	private BigDecimal variedProperties;
	private BigDecimal account;
	private BigDecimal balance;
	private BigDecimal propertiesNumber;
	private BigDecimal deductionHouse;
	private String taxCode;
	private String installment;
	private BigDecimal referenceYear;
	private BigDecimal debitAmount;
	private BigDecimal creditAmount;
	private String userModification;
	private BigDecimal dateTimeModification;
	/**
	 * Together with progressiveID this forms the row key used by every WHERE clause and by
	 * deleteRecordForProgHeader alone.
	 */
	private BigDecimal progressiveHeader;
	private BigDecimal progressiveID;
	/**
	 * Decides INSERT versus UPDATE in saveIt; constructors set it, and setNew lets callers
	 * override it.
	 */
	private boolean isNew;

	/**
	 * Static, so it is shared by every instance; only a getter is shown.
	 */
	private static int sectionNumberForTxt = 4;

	/** Costruttore di default */
	public ManagementF24RecordV4() {
		// A blank record has no row yet, so saving it inserts.
		isNew = true;
	}

	/**
	 * Costruttore da progressivo
	 * 
	 * @param progressiveHeader
	 */
	public ManagementF24RecordV4(BigDecimal progressiveHeader) {
		// Sets only the header key and reads nothing, yet marks the record as existing; saving
		// such an object runs an UPDATE with a null PROGID argument.
		setProgressiveHeader(progressiveHeader);
		isNew = false;
	}

	/**
	 * Costruttore da progressivi testata e pagamento
	 * 
	 * @param progressiveHeader
	 * @param progressiveID
	 */
	public ManagementF24RecordV4(BigDecimal progressiveHeader, BigDecimal progressiveID) {
		setProgressiveHeader(progressiveHeader);
		setProgressiveID(progressiveID);
		// getFromDB returns false when no row matches, and the record then counts as new, so saveIt
		// will INSERT. A failed read throws an unchecked exception.
		isNew = !getFromDB(progressiveHeader, progressiveID);
	}

	/* metodo per la valorizzazione dei campi da database */
	private void setData(String operationID, String institutionProvinceMunicipalityCode,
			BigDecimal activeRepentance, BigDecimal variedProperties, BigDecimal account, BigDecimal balance,
			BigDecimal propertiesNumber, BigDecimal deductionHouse, String taxCode, String installment,
			BigDecimal referenceYear, BigDecimal debitAmount, BigDecimal creditAmount, String userModification,
			BigDecimal dateTimeModification) {
		// Copies all non-key columns in one call; the two key fields are left as they were.
		setOperationID(operationID);
		setInstitutionProvinceMunicipalityCode(institutionProvinceMunicipalityCode);
		setActiveRepentance(activeRepentance);
		setVariedProperties(variedProperties);
		setAccount(account);
		setBalance(balance);
		setPropertiesNumber(propertiesNumber);
		setDeductionHouse(deductionHouse);
		setTaxCode(taxCode);
		setInstallment(installment);
		setReferenceYear(referenceYear);
		setDebitAmount(debitAmount);
		setCreditAmount(creditAmount);
		setUserModification(userModification);
		setDateTimeModification(dateTimeModification);
	}

	public String getOperationID() {
		return operationID;
	}

	public void setOperationID(String operationID) {
		this.operationID = operationID;
	}

	public String getInstitutionProvinceMunicipalityCode() {
		return institutionProvinceMunicipalityCode;
	}

	public void setInstitutionProvinceMunicipalityCode(String institutionProvinceMunicipalityCode) {
		this.institutionProvinceMunicipalityCode = institutionProvinceMunicipalityCode;
	}

	public BigDecimal getActiveRepentance() {
		return activeRepentance;
	}

	public void setActiveRepentance(BigDecimal activeRepentance) {
		this.activeRepentance = activeRepentance;
	}

	public BigDecimal getVariedProperties() {
		return variedProperties;
	}

	public void setVariedProperties(BigDecimal variedProperties) {
		this.variedProperties = variedProperties;
	}

	public BigDecimal getAccount() {
		return account;
	}

	public void setAccount(BigDecimal account) {
		this.account = account;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}

	public BigDecimal getPropertiesNumber() {
		return propertiesNumber;
	}

	public void setPropertiesNumber(BigDecimal propertiesNumber) {
		this.propertiesNumber = propertiesNumber;
	}

	public BigDecimal getDeductionHouse() {
		return deductionHouse;
	}

	public void setDeductionHouse(BigDecimal deductionHouse) {
		this.deductionHouse = deductionHouse;
	}

	public String getTaxCode() {
		return taxCode;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}

	public String getInstallment() {
		return installment;
	}

	public void setInstallment(String installment) {
		this.installment = installment;
	}

	public BigDecimal getReferenceYear() {
		return referenceYear;
	}

	public void setReferenceYear(BigDecimal referenceYear) {
		this.referenceYear = referenceYear;
	}

	public BigDecimal getDebitAmount() {
		return debitAmount;
	}

	public void setDebitAmount(BigDecimal debitAmount) {
		this.debitAmount = debitAmount;
	}

	public BigDecimal getCreditAmount() {
		return creditAmount;
	}

	public void setCreditAmount(BigDecimal creditAmount) {
		this.creditAmount = creditAmount;
	}

	public String getUserModification() {
		return userModification;
	}

	public void setUserModification(String userModification) {
		this.userModification = userModification;
	}

	public BigDecimal getDateTimeModification() {
		return dateTimeModification;
	}

	public void setDateTimeModification(BigDecimal dateTimeModification) {
		this.dateTimeModification = dateTimeModification;
	}

	public BigDecimal getProgressiveHeader() {
		return progressiveHeader;
	}

	public void setProgressiveHeader(BigDecimal progressiveHeader) {
		this.progressiveHeader = progressiveHeader;
	}

	public BigDecimal getProgressiveID() {
		return progressiveID;
	}

	public void setProgressiveID(BigDecimal progressiveID) {
		this.progressiveID = progressiveID;
	}

	public static int getSectionNumberForTxt() {
		return sectionNumberForTxt;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Asks SqlLibrary for the name to use for TABLE; getTable and so every statement depend on
	 * this lookup.
	 */
	public String getFileLibrary() {
		return SqlLibrary.getInstance().getFileLibraryName(TABLE);
	}

	/**
	 * Builds a separate instance and does not touch this one. The default constructor leaves the
	 * result with isNew true, so saving it would insert, even though the data came from an
	 * existing row.
	 */
	public ManagementF24RecordV4 create(ResultSet rs) throws SQLException {
		ManagementF24RecordV4 rV4 = new ManagementF24RecordV4();
		rV4.setData(rs);
		return rV4;
	}

	/**
	 * Sets progressiveID to one more than the highest PROGID stored for the given header. Call it
	 * before saveIt on a new record so the INSERT gets a free key.
	 */
	public void setKeysToDB(BigDecimal progressiveHeader) throws Exception {
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(getMaxKeysFileInstruction());) {
			int i = 0;
			ps.setBigDecimal(++i, ifNull(progressiveHeader));
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					// MAX over no matching rows still returns one row with NULL, so the first row
					// under a header gets 0 + 1 = 1; with a current maximum of 7 the new ID is 8.
					setProgressiveID(
							Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO).add(BigDecimal.ONE));
				}
			}
		} catch (Exception exception) {
			// The message is built with String.valueOf, so a null message becomes text rather than
			// causing a second exception. For SQL errors the localized message is appended as
			// well.
			String error = String.valueOf(exception.getMessage());
			if(exception instanceof SQLException) {
				error = error.concat(String.valueOf(((SQLException) exception).getLocalizedMessage()));
			}
			log.error("Errore in valorizzazione chiavi per scrittura a DB, file ".concat(TABLE).concat(", ")
					.concat(error), exception);
			// Logs and rethrows the same exception, so callers still see the original type.
			throw exception;
		}
	}

	/**
	 * Metodo per recuperare i dati di un pagamento dato progressivo testata e
	 * progressivo pagamento
	 *
	 */
	private boolean getFromDB(BigDecimal progressiveHeader, BigDecimal progressiveID) {
		// Read failures are logged and rethrown unchecked. found == false means no row matched.
		boolean found = false;
		// found stays false unless a row is read, and the two-key constructor turns that into
		// isNew.
		int i = 0;
		// The statement is SELECT * over the resolved table plus the shared two-key WHERE clause,
		// so the parameter order is header, then ID.
		try (PreparedStatement readSt = StatementFactory
				.newReadOnlyPreparedStatement(new StringBuilder("SELECT * FROM ").append(
						getTable().concat(getWhereInstruction())).toString());) {
			readSt.setBigDecimal(++i, ifNull(progressiveHeader));
			readSt.setBigDecimal(++i, ifNull(progressiveID));

			try (ResultSet rs = readSt.executeQuery();) {
				// The keys form the row key, so at most one row is expected; only the first is
				// read in any case.
				if (rs.next()) {
					found = true;
					this.setData(rs);
				}
			}
		} catch (Exception exception) {
			String error = String.valueOf(exception.getMessage());
			if(exception instanceof SQLException) {
				error = error.concat(String.valueOf(((SQLException) exception).getLocalizedMessage()));
			}
			log.error("Errore in reperimento dati da ".concat(TABLE).concat(", ").concat(error), exception);
			// Wrapped in an unchecked exception because the caller is a constructor that declares
			// no checked exceptions.
			throw new RuntimeException(exception);
		}
		return found;
	}

	/**
	 * Reads the columns by name, so column order in the table does not matter. Each string column
	 * is trimmed of leading and trailing spaces before it is stored; PROGTST and PROGID are not
	 * read here.
	 */
	public void setData(ResultSet rs) throws SQLException {
		setData(rs.getString("IDEOPE").trim(), rs.getString("CODENTE").trim(), rs.getBigDecimal("FLRAVOPE"),
				rs.getBigDecimal("FLIMMVAR"), rs.getBigDecimal("FLACC"), rs.getBigDecimal("FLSALDO"),
				rs.getBigDecimal("NUMIMM"), rs.getBigDecimal("DETRABIT"), rs.getString("CODTRIB").trim(),
				rs.getString("RATEA").trim(), rs.getBigDecimal("ANNORIF"), rs.getBigDecimal("IMPODEB"),
				rs.getBigDecimal("IMPOCRED"),
				rs.getString("UTENTE").trim(), rs.getBigDecimal("DATAORA"));
	}

	@Override
	void saveIt() throws Exception {
		// One counter binds parameters in sequence, so the order of the set calls must match the
		// placeholders in the chosen statement.
		int i = 0;
		if (isNew) {
			// Binds 17 values in the exact column order of getInsertInstruction: the two keys
			// first, then the data columns, then UTENTE and DATAORA.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertInstruction());) {
				ps.setBigDecimal(++i, ifNull(progressiveHeader));
				ps.setBigDecimal(++i, ifNull(progressiveID));
				ps.setString(++i, ifNull(operationID));
				ps.setString(++i, ifNull(institutionProvinceMunicipalityCode));
				ps.setBigDecimal(++i, ifNull(activeRepentance));
				ps.setBigDecimal(++i, ifNull(variedProperties));
				ps.setBigDecimal(++i, ifNull(account));
				ps.setBigDecimal(++i, ifNull(balance));
				ps.setBigDecimal(++i, ifNull(propertiesNumber));
				ps.setBigDecimal(++i, ifNull(deductionHouse));
				ps.setString(++i, ifNull(taxCode));
				ps.setString(++i, ifNull(installment));
				ps.setBigDecimal(++i, ifNull(referenceYear));
				ps.setBigDecimal(++i, ifNull(debitAmount));
				ps.setBigDecimal(++i, ifNull(creditAmount));
				ps.setString(++i, ifNull(userModification));
				ps.setBigDecimal(++i, ifNull(dateTimeModification));
				ps.execute();
			} catch (Exception exception) {
				throw exception;
			}
		} else {
			// The 15 SET values come first and the two keys last, because getUpdateInstruction
			// appends the WHERE clause after the SET list.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateInstruction());) {
				ps.setString(++i, ifNull(operationID));
				ps.setString(++i, ifNull(institutionProvinceMunicipalityCode));
				ps.setBigDecimal(++i, ifNull(activeRepentance));
				ps.setBigDecimal(++i, ifNull(variedProperties));
				ps.setBigDecimal(++i, ifNull(account));
				ps.setBigDecimal(++i, ifNull(balance));
				ps.setBigDecimal(++i, ifNull(propertiesNumber));
				ps.setBigDecimal(++i, ifNull(deductionHouse));
				ps.setString(++i, ifNull(taxCode));
				ps.setString(++i, ifNull(installment));
				ps.setBigDecimal(++i, ifNull(referenceYear));
				ps.setBigDecimal(++i, ifNull(debitAmount));
				ps.setBigDecimal(++i, ifNull(creditAmount));
				ps.setString(++i, ifNull(userModification));
				ps.setBigDecimal(++i, ifNull(dateTimeModification));
				ps.setBigDecimal(++i, ifNull(progressiveHeader));
				ps.setBigDecimal(++i, ifNull(progressiveID));
				ps.execute();
			} catch (Exception exception) {
				throw exception;
			}
		}
	}

	/**
	 * Removes every row under the current header regardless of progressiveID, so only
	 * progressiveHeader needs to be set.
	 */
	public void deleteRecordForProgHeader() throws SQLException {
		String deleteQuery = new StringBuilder(getDeleteInstruction()).append(" WHERE PROGTST = ?").toString();
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(deleteQuery);) {
			int i = 0;
			ps.setBigDecimal(++i, ifNull(progressiveHeader));
			ps.executeUpdate();
		} catch (SQLException ex) {
			// The SQLException is wrapped with the header key in the message and kept as the
			// cause.
			throw new SQLException(new StringBuilder("Errore in cancellazione file F24V4 per progressivo testata: ")
					.append(progressiveHeader).toString(), ex);
		}
	}

	public void deleteRecord() throws SQLException {
		// Deletes at most the one row that matches both keys; both fields must be set first.
		String deleteQuery = new StringBuilder(getDeleteInstruction()).append(getWhereInstruction()).toString();
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(deleteQuery);) {
			int i = 0;
			ps.setBigDecimal(++i, ifNull(progressiveHeader));
			ps.setBigDecimal(++i, ifNull(progressiveID));
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new SQLException(new StringBuilder("Errore in cancellazione file F24V4 per progressivo testata: ")
					.append(progressiveHeader).append(", progressivo ID: ").append(progressiveID).toString(), ex);
		}
	}

	/* costruttore per le query */
	@Override
	String getTable() {
		// Every SQL builder below calls this, so they all target the table name resolved by
		// SqlLibrary.
		return getFileLibrary();
	}

	/**
	 * Returns a single PROGID column aliased so that setKeysToDB can read it by name.
	 */
	public String getMaxKeysFileInstruction() {
		return new StringBuilder("SELECT MAX(PROGID) AS PROGID FROM ").append(getTable())
				.append(" WHERE PROGTST = ? ").toString();
	}

	/**
	 * Shared by the read, update and delete statements; each of them binds header then ID to these
	 * two placeholders.
	 */
	public String getWhereInstruction() {
		return " WHERE PROGTST = ? AND PROGID = ?";
	}

	/**
	 * Lists 17 columns and 17 placeholders; the counts and order must stay in step with the insert
	 * branch of saveIt.
	 */
	public String getInsertInstruction() {
		return new StringBuilder("INSERT INTO ").append(getTable()).append(
				"(PROGTST, PROGID, IDEOPE, CODENTE, FLRAVOPE,").append(
				" FLIMMVAR, FLACC, FLSALDO, NUMIMM, DETRABIT, CODTRIB, RATEA,").append(
				" ANNORIF, IMPODEB, IMPOCRED, ").append(
				" UTENTE, DATAORA) VALUES(").append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
				.toString();
	}

	/**
	 * The SET list leaves out the key columns, so an update never changes PROGTST or PROGID.
	 */
	public String getUpdateInstruction() {
		return new StringBuilder("UPDATE ").append(getTable()).append(
				" SET  IDEOPE = ?, CODENTE = ?, FLRAVOPE = ?,").append(
				" FLIMMVAR = ?, FLACC = ?, FLSALDO = ?, NUMIMM = ?, DETRABIT = ?, CODTRIB = ?, RATEA = ?,").append(
				" ANNORIF = ?, IMPODEB = ?, IMPOCRED = ?,").append(
				" UTENTE = ?, DATAORA = ?").append(getWhereInstruction()).toString();
	}

	/**
	 * Has no WHERE clause of its own; both delete methods append one, and used alone it would
	 * clear the whole table.
	 */
	public String getDeleteInstruction() {
		return new StringBuilder("DELETE FROM ").append(getTable()).toString();
	}

}
