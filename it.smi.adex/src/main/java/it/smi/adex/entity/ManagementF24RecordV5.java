/*
 * Maps one row of table F24V500F to an entity. The row is keyed by a header progressive (PROGTST)
 * and a row progressive (PROGID), and the entity loads, numbers, saves and deletes itself. The
 * constructor chosen sets isNew: the no-argument form marks the record new, the header-only form
 * marks it existing, and the two-key form asks the database. setKeysToDB picks the next PROGID for
 * a header, and saveIt then runs an INSERT or an UPDATE depending on isNew. The SQL text for every
 * statement is built around getTable, which resolves the table's library-qualified name through
 * SqlLibrary.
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

import lombok.Getter;

import org.apache.log4j.Logger;

public class ManagementF24RecordV5 extends FiscalityEntity {

	private final Logger log = Logger.getLogger(ManagementF24RecordV5.class);
	/**
	 * Bare file name: statements go through getTable to get the qualified name, while log and
	 * error messages use this bare name.
	 */
	private final String TABLE = "F24V500F";

	private BigDecimal headquartersCode;
	private BigDecimal firmCode;
	private BigDecimal controlCodeFirmCode;
	private BigDecimal referenceNumber;
	private String causal;
	private BigDecimal debitAmount;
	private BigDecimal creditAmount;
	private String userModification;
	private BigDecimal dateTimeModification;
	private BigDecimal progressiveHeader;
	private BigDecimal progressiveID;
	/**
	 * Chooses the INSERT or the UPDATE branch in saveIt; nothing in this class changes it after
	 * construction except setNew.
	 */
	private boolean isNew;

	/**
	 * Exposes seven columns with a length and a Java type through the TableField interface. The
	 * key columns PROGTST and PROGID and the UTENTE and DATAORA columns are not listed.
	 */
	public enum ManagementF24RecordV5Enum implements ManagementF24CreateTextJob.TableField {
		CODSEDE(5, BigDecimal.class),
		CODDITTA(8, BigDecimal.class),
		CODCONT(2, BigDecimal.class),
		NUMRIF(6, BigDecimal.class),
		CAUS(1, String.class),
		IMPODEB(15, BigDecimal.class),
		IMPOCRED(15, BigDecimal.class);

		private ManagementF24RecordV5Enum(int length, Class<?> type) {
			this.length = length;
			this.type = type;
		}
		
    @Getter
    private int length;
    @Getter
    private Class<?> type;
	}

	private static int sectionNumberForTxt = 3;

	public ManagementF24RecordV5() {
		this.isNew = true;
	}

	/**
	 * Marks the record as existing without reading it. saveIt will then UPDATE, and deleteRecord
	 * binds progressiveID in its WHERE clause, so progressiveID must be set before either call;
	 * deleteRecordForProgHeader needs only the header.
	 */
	public ManagementF24RecordV5(BigDecimal progressiveHeader) {
		this.setProgressiveHeader(progressiveHeader);
		this.isNew = false;
	}

	/**
	 * The record counts as new only when no row with this header and id is found, and saveIt then
	 * inserts. getFromDB logs read errors and rethrows them unchecked.
	 */
	public ManagementF24RecordV5(BigDecimal progressiveHeader, BigDecimal progressiveID) {
		this.setProgressiveHeader(progressiveHeader);
		this.setProgressiveID(progressiveID);	
		this.isNew = !getFromDB(progressiveHeader, progressiveID);
	}

	/**
	 * The argument order matches the column order read by the public setData(ResultSet), which is
	 * its only caller.
	 */
	private void setData(BigDecimal headquartersCode,
			BigDecimal firmCode,
			BigDecimal controlCodeFirmCode,
			BigDecimal referenceNumber,
			String causal,
			BigDecimal debitAmount,
			BigDecimal creditAmount,
			String userModification,
			BigDecimal dateTimeModification) {

		this.setHeadquartersCode(headquartersCode);
		this.setFirmCode(firmCode);
		this.setControlCodeFirmCode(controlCodeFirmCode);
		this.setReferenceNumber(referenceNumber);
		this.setCausal(causal);
		this.setDebitAmount(debitAmount);
		this.setCreditAmount(creditAmount);
		this.setUserModification(userModification);
		this.setDateTimeModification(dateTimeModification);	
	}

	public BigDecimal getHeadquartersCode() {
		return headquartersCode;
	}

	public void setHeadquartersCode(BigDecimal headquartersCode) {
		this.headquartersCode = headquartersCode;
	}

	public BigDecimal getFirmCode() {
		return firmCode;
	}

	public void setFirmCode(BigDecimal firmCode) {
		this.firmCode = firmCode;
	}

	public BigDecimal getControlCodeFirmCode() {
		return controlCodeFirmCode;
	}

	public void setControlCodeFirmCode(BigDecimal controlCodeFirmCode) {
		this.controlCodeFirmCode = controlCodeFirmCode;
	}

	public BigDecimal getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(BigDecimal referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public String getCausal() {
		return causal;
	}

	public void setCausal(String causal) {
		this.causal = causal;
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
	 * Resolved again through the SqlLibrary singleton on every call, and getTable relies on it for
	 * each SQL string.
	 */
	public String getFileLibrary() {
		return SqlLibrary.getInstance().getFileLibraryName(TABLE);
	}
	
	/**
	 * Does not use this instance's state. The returned object comes from the no-argument
	 * constructor, so isNew stays true, and setData(rs) reads neither PROGTST nor PROGID, so both
	 * keys stay unset. The caller must already have positioned rs on a row.
	 */
	public ManagementF24RecordV5 create(ResultSet rs) throws SQLException {
		ManagementF24RecordV5 rV5 = new ManagementF24RecordV5();
		rV5.setData(rs);
		return rV5;
	}

	/**
	 * Sets only progressiveID; the argument is used just for the query, and this.progressiveHeader
	 * is not touched. Example: if the highest PROGID under the header is 4, the id becomes 5; with
	 * no rows MAX yields null, which becomes 0 and then 1.
	 */
	public void setKeysToDB(BigDecimal progressiveHeader) throws Exception{

		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(getMaxKeysFileInstruction()))
		{

			int i = 0;
			ps.setBigDecimal(++i, ifNull(progressiveHeader));

			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next()) {
					this.setProgressiveID(Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO).add(BigDecimal.ONE));				
				}

			} catch (Exception ex) {
				String error = String.valueOf(ex.getMessage());
				if (ex instanceof SQLException) {
					error = error.concat(String.valueOf(((SQLException) ex).getLocalizedMessage()));
				}
				log.error("Errore in valorizzazione chiavi per scrittura a DB, file ".
						concat(TABLE).concat(", ").
						concat(error), ex);
				throw ex;
			}
		}
	}

	/**
	 * Keys are not reloaded because the constructor has already set them. Any failure is logged
	 * and rethrown as IllegalStateException, so the constructor declares no checked exception.
	 */
	private boolean getFromDB(BigDecimal progressiveHeader, BigDecimal progressiveID) {
		boolean found = false;
		try (PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement(
				new StringBuilder("SELECT * FROM ").
				append(getTable().concat(this.getWhereInstruction())).
				toString()
				))
		{
			int i = 0;
			readSt.setBigDecimal(++i, ifNull(progressiveHeader));
			readSt.setBigDecimal(++i, ifNull(progressiveID));

			try (ResultSet rs = readSt.executeQuery()) {
				// Only the first matching row is read, so the PROGTST and PROGID pair is treated
				// as identifying one row.
				if (rs.next()) {
					found = true;
					this.setData(rs);
				}
			}
		} catch (Exception ex) {
			String error = String.valueOf(ex.getMessage());
			if (ex instanceof SQLException) {
				error = error.concat(String.valueOf(((SQLException) ex).getLocalizedMessage()));
			}
			log.error("Errore in reperimento dati da ".
					concat(TABLE).concat(", ").
					concat(error), ex);
			throw new IllegalStateException("Errore in reperimento dati da ".concat(TABLE), ex);
		}
		return found;
	}

	/**
	 * CAUS and UTENTE are trimmed. A null value in either column makes trim throw
	 * NullPointerException, which getFromDB turns into IllegalStateException.
	 */
	public void setData(ResultSet rs) throws SQLException {

		this.setData(rs.getBigDecimal("CODSEDE"),
				rs.getBigDecimal("CODDITTA"),
				rs.getBigDecimal("CODCONT"),
				rs.getBigDecimal("NUMRIF"),
				rs.getString("CAUS").trim(),
				rs.getBigDecimal("IMPODEB"),
				rs.getBigDecimal("IMPOCRED"),
				rs.getString("UTENTE").trim(),
				rs.getBigDecimal("DATAORA"));	
	}

	@Override
	void saveIt() throws Exception{
		int i = 0;
		if (this.isNew)
		{
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertInstruction()))
			{
				ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
				ps.setBigDecimal(++i, ifNull(this.progressiveID));
				ps.setBigDecimal(++i, ifNull(this.headquartersCode));
				ps.setBigDecimal(++i, ifNull(this.firmCode));
				ps.setBigDecimal(++i, ifNull(this.controlCodeFirmCode));
				ps.setBigDecimal(++i, ifNull(this.referenceNumber));
				ps.setString(++i, ifNull(this.causal));
				ps.setBigDecimal(++i, ifNull(this.debitAmount));
				ps.setBigDecimal(++i, ifNull(this.creditAmount));
				ps.setString(++i, ifNull(this.userModification));
				ps.setBigDecimal(++i, ifNull(this.dateTimeModification));

				ps.execute();
			} catch(Exception ex) {
				throw ex;
			}
		} else
		{
			// Nine SET values are bound first, then PROGTST and PROGID for the WHERE clause
			// appended by getUpdateInstruction.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateInstruction()))
			{
				ps.setBigDecimal(++i, ifNull(this.headquartersCode));
				ps.setBigDecimal(++i, ifNull(this.firmCode));
				ps.setBigDecimal(++i, ifNull(this.controlCodeFirmCode));
				ps.setBigDecimal(++i, ifNull(this.referenceNumber));
				ps.setString(++i, ifNull(this.causal));
				ps.setBigDecimal(++i, ifNull(this.debitAmount));
				ps.setBigDecimal(++i, ifNull(this.creditAmount));
				ps.setString(++i, ifNull(this.userModification));
				ps.setBigDecimal(++i, ifNull(this.dateTimeModification));
				ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
				ps.setBigDecimal(++i, ifNull(this.progressiveID));

				ps.execute();
			} catch(Exception ex) {
				throw ex;
			}
		}
	}

	/**
	 * Removes every row under the header whatever progressiveID holds. An SQLException is
	 * rewrapped with the header value in the message.
	 */
	public void deleteRecordForProgHeader() throws SQLException {
		String sql = getDeleteInstruction() + " WHERE PROGTST = ?";

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql))
		{
			int i = 0;
			ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
			ps.executeUpdate();

		} catch (SQLException e) {
			throw new SQLException("Errore in cancellazione file F24V5 per progressivo testata: " + this.progressiveHeader, e);
		}
	}

	/**
	 * Removes at most the single row matching both keys; if no row matches, executeUpdate simply
	 * affects nothing.
	 */
	public void deleteRecord() throws SQLException {
		String sql = getDeleteInstruction() + getWhereInstruction();
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql))
		{
			int i = 0;
			ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
			ps.setBigDecimal(++i, ifNull(this.progressiveID));
			ps.executeUpdate();

		} catch (SQLException e) {
			throw new SQLException("Errore in cancellazione file F24V5 per progressivo testata: " + this.progressiveHeader + ", progressivo id: " + this.progressiveID, e);
		}
	}

	@Override
	String getTable()	{
		return this.getFileLibrary();
	}

	/**
	 * An aggregate with no GROUP BY returns one row even when no rows match, so setKeysToDB finds
	 * a row to read with a null PROGID.
	 */
	public String getMaxKeysFileInstruction() {
		return new StringBuilder("SELECT MAX(PROGID) AS PROGID FROM ").
				append(this.getTable()).
				append(" WHERE PROGTST = ?").
				toString();
	}

	/**
	 * The leading space lets this string follow a table name or a SET list directly; its two
	 * placeholders take the header first, then the id.
	 */
	public String getWhereInstruction() {
		return " WHERE PROGTST = ? AND PROGID = ? ";
	}

	/**
	 * Eleven placeholders, one for each listed column; this column order fixes the insert branch's
	 * bind sequence in saveIt.
	 */
	public String getInsertInstruction() {
	    return new StringBuilder("INSERT INTO ").
	        append(this.getTable()).
	        append("(PROGTST, PROGID, CODSEDE, CODDITTA, CODCONT, NUMRIF, CAUS,").
	        append(" IMPODEB, IMPOCRED,").
	        append(" UTENTE, DATAORA) VALUES(").
	        append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").
	        toString();
	  }	
	public String getUpdateInstruction() {
	    return new StringBuilder("UPDATE ").
	        append(this.getTable()).
	        append(" SET CODSEDE = ?, CODDITTA = ?, CODCONT = ?, NUMRIF = ?, CAUS = ?,").
	        append(" IMPODEB = ?, IMPOCRED = ?,").
	        append(" UTENTE = ?, DATAORA = ?").
	        append(this.getWhereInstruction()).
	        toString();

	  }
	
	public String getDeleteInstruction() {
		return new StringBuilder("DELETE FROM ").
				append(this.getTable()).
				toString();	
	}
}
