/*
 * Holds the Z row of table F24Z000F, keyed by PROGTST, with its two counts NRECV and NRECM, and
 * describes that row's fixed-width text layout through the nested enum. An instance is either
 * built empty as new or loaded by header number through getFromDB, which fills the fields via
 * setData. saveIt then inserts only while isNew is true, and deleteRecord removes the rows for the
 * header. Every SQL statement takes its table name from getTable, which resolves TABLE through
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

import org.apache.log4j.Logger;

public class ManagementF24RecordZ extends FiscalityEntity {

	/**
	 * Each constant gives a width and a Java type through the TableField interface; the widths add
	 * up to 1 + 14 + 9 + 9 + 1864 + 1 = 1898 characters.
	 */
	public enum ManagementF24RecordZEnum implements ManagementF24CreateTextJob.TableField {
		TPRIGA(1, String.class),
		FILLER01(14, String.class),
		NRECV(9, BigDecimal.class),
		NRECM(9, BigDecimal.class),
		FILLER02(1864, String.class),
		FILLER03(1, String.class);

		private int length;
		private Class<?> type;

		private ManagementF24RecordZEnum (int length, Class<?> type) {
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
	}

	private final Logger log = Logger.getLogger(ManagementF24RecordZ.class);

	/**
	 * Unqualified table name, passed to SqlLibrary by getFileLibrary to get the name used in SQL;
	 * it also appears in the read error log.
	 */
	private final String TABLE = "F24Z000F";
	private String rowType;
	private BigDecimal recordNumberV;
	private BigDecimal recordNumberM;
	private BigDecimal progressiveHeader;

	/**
	 * Decides whether saveIt inserts; the no-argument constructor, and so create, always start it
	 * as true.
	 */
	private boolean isNew;

	public ManagementF24RecordZ() {
		setRowType("Z");
		isNew = true;
	}

	/**
	 * Loads the stored row for this header. isNew stays true when no row is found; a failed read
	 * is logged by getFromDB and thrown.
	 */
	public ManagementF24RecordZ(BigDecimal progressiveHeader) throws SQLException {
		setProgressiveHeader(progressiveHeader);
		setRowType("Z");
		isNew = !getFromDB(progressiveHeader);
	}

	private void setData(String rowType,
						 BigDecimal recordNumberV,
						 BigDecimal recordNumberM) {
		setRowType(rowType);
		setRecordNumberV(recordNumberV);
		setRecordNumberM(recordNumberM);
	}

	public String getRowType() {
		return rowType;
	}

	public void setRowType(String rowType) {
		this.rowType = rowType;
	}

	public BigDecimal getRecordNumberV() {
		return recordNumberV;
	}

	public void setRecordNumberV(BigDecimal recordNumberV) {
		this.recordNumberV = recordNumberV;
	}

	public BigDecimal getRecordNumberM() {
		return recordNumberM;
	}

	public void setRecordNumberM(BigDecimal recordNumberM) {
		this.recordNumberM = recordNumberM;
	}

	public BigDecimal getProgressiveHeader() {
		return progressiveHeader;
	}

	public void setProgressiveHeader(BigDecimal progressiveHeader) {
		this.progressiveHeader = progressiveHeader;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getFileLibrary() {
		return SqlLibrary.getInstance().getFileLibraryName(TABLE);
	}

	/**
	 * Builds a fresh instance instead of filling this one; setData copies only row type and the
	 * two counts, so the result carries no progressiveHeader and keeps isNew true.
	 */
	public ManagementF24RecordZ create(ResultSet rs) throws SQLException {
		ManagementF24RecordZ rZ = new ManagementF24RecordZ();
		rZ.setData(rs);
		return rZ;
	}

	/**
	 * Reads only the first row matching PROGTST and returns true if one exists. Exceptions are
	 * logged and rethrown, so a failure never looks like "not found".
	 */
	private boolean getFromDB(BigDecimal progressiveHeader) throws SQLException {
		boolean ret = false;
		try {
			// Query text is SELECT * FROM <table> WHERE PROGTST = ?, with the header number as its
			// only parameter.
			try (PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement(new StringBuilder("SELECT * FROM ").append(getTable().concat(getWhereInstruction())).toString())) {
				int i = 0;
				readSt.setBigDecimal(++i, ifNull(progressiveHeader));

				try (ResultSet rs = readSt.executeQuery()) {
					if (rs.next()) {
						ret = true;
						setData(rs);
					}
				}
			}
		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null" so concat cannot fail; for
			// SQL errors the localized message is appended as well.
			String error = String.valueOf(e.getMessage());
			if (e instanceof SQLException) {
				error = error.concat(String.valueOf(((SQLException) e).getLocalizedMessage()));
			}
			log.error("Errore in reperimento dati da ".concat(TABLE).concat(error), e);
			throw e;
		}
		return ret;
	}

	public void setData(ResultSet rs) throws SQLException {
		// TPRIGA is trimmed before it is stored, while NRECV and NRECM are kept as read; PROGTST
		// is not read back.
		setData(rs.getString("TPRIGA").trim(),
				rs.getBigDecimal("NRECV"),
				rs.getBigDecimal("NRECM"));
	}

	@Override
	void saveIt() throws Exception {
		try {
			// When isNew is false nothing is written, so an existing row is never updated here.
			if (isNew) {
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertInstruction())) {
					int i = 0;
					// Bind order must follow the column list in getInsertInstruction: PROGTST,
					// TPRIGA, NRECV, NRECM.
					ps.setBigDecimal(++i, ifNull(progressiveHeader));
					ps.setString(++i, ifNull(rowType));
					ps.setBigDecimal(++i, ifNull(recordNumberV));
					ps.setBigDecimal(++i, ifNull(recordNumberM));
					ps.execute();
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public void deleteRecord() throws SQLException {
		try {
			// Deletes all rows whose PROGTST equals the header; an SQL failure is rethrown with
			// the header number in the message and the original exception as cause.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteInstruction())) {
				int i = 0;
				ps.setBigDecimal(++i, ifNull(progressiveHeader));
				ps.executeUpdate();
			}
		} catch (SQLException ex) {
			throw new SQLException("Errore in cancellazione file F24z per progTestata: "
						  								  .concat(String.valueOf(progressiveHeader)), ex);
		}
	}

	@Override
	String getTable() {
		return getFileLibrary();
	}

	/**
	 * Shared by the read and delete statements, so both bind exactly one parameter, the header
	 * number.
	 */
	public String getWhereInstruction() {
		return " WHERE PROGTST = ?";
	}

	public String getInsertInstruction() {
		return new StringBuilder("INSERT INTO ").append(getTable()).append("(PROGTST, TPRIGA, NRECV, NRECM) VALUES(")
				.append("?, ?, ?, ?)").toString();
	}

	public String getDeleteInstruction() {
		return new StringBuilder("DELETE FROM ").append(getTable()).append(getWhereInstruction()).toString();
	}
}
