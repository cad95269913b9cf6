/*
 * Maps one row of the F24V000F table, keyed by PROGTST, to a record whose text fields and payment
 * date can be loaded, inserted, updated or deleted. The constructor that takes an ID runs a
 * lookup, copies the first matching row in through setData, and sets isNew to whether no row
 * matched. saveIt then runs an INSERT when isNew is true and an UPDATE otherwise. The two nested
 * enums give each field a width and a Java type for the text job's layout, and several constant
 * names also serve as the column names read from a result set.
 */
package it.smi.adex.entity;

import it.smi.adex.jobs.ManagementF24CreateTextJob;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class ManagementF24RecordV extends FiscalityEntity {

	private final Logger log = Logger.getLogger(ManagementF24RecordV.class);
	
	/**
	 * Logical file name handed to SqlLibrary to resolve the real table name; it is also quoted in
	 * error messages.
	 */
	private final String TABLE = "F24V000F";
	
	private String rowType;
	private String taxpayerTaxCode;
	private String moduleProgressive;
	private String userSpace;
	private String userSpaceFor24;
	private String modelType;
	private BigDecimal paymentDate;

	private BigDecimal progressiveID;
	/**
	 * Chooses INSERT over UPDATE in saveIt. It is true after the no-argument constructor and after
	 * create, and after the ID constructor only when no row matched.
	 */
	private boolean isNew;
	/**
	 * Set only by getFromDB when the query fails, and checked by the ID constructor right after
	 * the lookup.
	 */
	private Exception lookupError;
	
	/**
	 * Widths and types of the fields that come before the date. TPRIGA, CDFISFOR, PROGMOD,
	 * SPINFAGG, SPINFF24 and TPMOD are also read by name as columns in setData(ResultSet), so
	 * renaming them changes the column looked up. The widths add up to 90.
	 */
	public enum ManagementF24RecordVEnumStart implements ManagementF24CreateTextJob.TableField {
		TPRIGA 		(1, 	String.class),
		CDFISFOR 	(16, 	String.class),
		PROGMOD 	(8, 	BigDecimal.class),
		SPINFAGG 	(3, 	String.class),
		FILLER01 	(25, 	String.class),
		SPINFF24 	(20, 	String.class),
		FILLER02 	(16, 	String.class),
		TPMOD 		(1, 	String.class);
		
		private int length;
		private Class<?> type;
		
		private ManagementF24RecordVEnumStart(int len, Class<?> type) {
			this.length = len;
			this.type = type;
		}
		
		@Override
		public int getLength() {
			return this.length;
		}
		
		@Override
		public Class<?> getType() {
			return this.type;
		}
	};
	
	/**
	 * Trailing fields, whose widths add up to 91. Only DATAVERS is read from the database; the two
	 * fillers have no matching member field.
	 */
	public enum ManagementF24RecordVEnumFinish implements ManagementF24CreateTextJob.TableField {
		DATAVERS 	(8, 	Date.class),
		FILLER04 	(82, 	String.class),
		FILLER05 	(1, 	String.class);
	
		private int length;
		private Class<?> type;
		
		private ManagementF24RecordVEnumFinish(int len, Class<?> type) {
			this.length = len;
			this.type = type;
		}
		
		@Override
		public int getLength() {
			return this.length;
		}
		
		@Override
		public Class<?> getType() {
			return this.type;
		}
	};

	public ManagementF24RecordV()  {
		setRowType("V");
		this.isNew = true;
	}
	public ManagementF24RecordV(BigDecimal progID) throws SQLException  {

		setProgressiveID(progID);
		// "V" is only a default: when a row exists, the lookup overwrites it with the stored
		// TPRIGA.
		setRowType("V");
		// The record counts as new only when no row matches; a failed lookup is raised to the caller.
		this.isNew = !getFromDB(progID);
		if (this.lookupError != null) {
			throw new SQLException("Errore in reperimento dati da " + TABLE, this.lookupError);
		}
	}
	
	/**
	 * Assigns all seven values in one call. Because setData(ResultSet) reads every column before
	 * calling this, a read failure leaves the fields untouched.
	 */
	private void setData(String rowType, String taxpayerTaxCode, String moduleProgressive,
						 String userSpace, String userSpaceFor24, String modelType,
						 BigDecimal paymentDate) {
		
		setRowType(rowType);
		setTaxpayerTaxCode(taxpayerTaxCode);
		setModuleProgressive(moduleProgressive);
		setUserSpace(userSpace);
		setUserSpaceFor24(userSpaceFor24);
		setModelType(modelType);
		setPaymentDate(paymentDate);
	}
	
	////////////
	// GETTER //
	////////////
	
	public String getRowType() {
		return rowType;
	}
	
	public String getTaxpayerTaxCode() {
		return taxpayerTaxCode;
	}
	
	public String getModuleProgressive() {
		return moduleProgressive;
	}
	
	public String getUserSpace() {
		return userSpace;
	}
	
	public String getUserSpaceFor24() {
		return userSpaceFor24;
	}
	
	public String getModelType() {
		return modelType;
	}
	
	public BigDecimal getPaymentDate() {
		return paymentDate;
	}

	public BigDecimal getProgressiveID() {
		return progressiveID;
	}
	
	
	////////////
	// SETTER //
	////////////
	
	public void setRowType(String rowType) {
		this.rowType = rowType;
	}
	
	public void setTaxpayerTaxCode(String taxpayerTaxCode) {
		this.taxpayerTaxCode = taxpayerTaxCode;
	}
	
	public void setModuleProgressive(String moduleProgressive) {
		this.moduleProgressive = moduleProgressive;
	}
	
	public void setUserSpace(String userSpace) {
		this.userSpace = userSpace;
	}
	
	public void setUserSpaceFor24(String userSpaceFor24) {
		this.userSpaceFor24 = userSpaceFor24;
	}
	
	public void setModelType(String modelType) {
		this.modelType = modelType;
	}
	
	public void setPaymentDate(BigDecimal paymentDate) {
		this.paymentDate = paymentDate;
	}
	
	public void setProgressiveID(BigDecimal progid) {
		this.progressiveID = progid;
	}
	
	
	@Override
	public boolean isNew() {
		return this.isNew;
	}
	
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public String getFileLibrary() {
		return SqlLibrary.getInstance().getFileLibraryName(TABLE);
	}
	
	/**
	 * The new instance keeps isNew true, and its progressive ID is not taken from the row. Saving
	 * it therefore inserts, unless setProgressiveID and setNew(false) are called first.
	 */
	public ManagementF24RecordV create(ResultSet rs) throws SQLException{
		ManagementF24RecordV rectTypeV = new ManagementF24RecordV();
		rectTypeV.setData(rs);
		return rectTypeV;
	}
	
	/**
	 * Never throws: a failure is logged and kept in lookupError for the constructor to raise. It
	 * returns true only when a row was found and copied into this object. Only the first matching
	 * row is used.
	 */
	private boolean getFromDB(BigDecimal progressiveId) {
		
		boolean resultFound = false;
		ResultSet resultSet = null;
		
		// The query becomes SELECT * FROM <resolved table> WHERE PROGTST = ?, with its single
		// parameter bound to the given ID.
		try (PreparedStatement pStmt = StatementFactory.newReadOnlyPreparedStatement(
				"SELECT * FROM " + this.getTable().concat(this.getWhereInstruction()));){
			
			int i = 0;
			pStmt.setBigDecimal(++i, ifNull(progressiveId));
			
			try (ResultSet rs = pStmt.executeQuery()) {
				if(rs.next()) {
					// resultFound is set before the copy, so if setData throws, this still returns
					// true; the constructor then raises the stored error anyway.
					resultFound = true;
					resultSet = rs;
					setData(resultSet);
				}
			}
			
			
		} catch (Exception e) {
			
			String error = String.valueOf(e.getMessage());
			
			/* gestione particolare per l'eccezione SQL */
			if(e instanceof SQLException) {
				// For an SQLException the localized message is appended after the plain message,
				// so the logged text can contain it twice.
				error = error.concat(String.valueOf(((SQLException)e).getLocalizedMessage()));
			}
			
			this.log.error("Errore in reperimento dati da ".concat(TABLE).concat(error), e);
			this.lookupError = e;
		}
		
		return resultFound;
	}
	
	/**
	 * Reads the current row by column name: SPINFAGG goes to userSpace and SPINFF24 to
	 * userSpaceFor24, while PROGTST is not read. Each text column is trimmed at once, so a null in
	 * any of them throws NullPointerException, which getFromDB catches and stores like an SQL
	 * error.
	 */
	public void setData(ResultSet rs) throws SQLException{
		setData(
			rs.getString(ManagementF24RecordVEnumStart.TPRIGA.name()).trim(),
			rs.getString(ManagementF24RecordVEnumStart.CDFISFOR.name()).trim(),
			rs.getString(ManagementF24RecordVEnumStart.PROGMOD.name()).trim(),
			rs.getString(ManagementF24RecordVEnumStart.SPINFAGG.name()).trim(),
			rs.getString(ManagementF24RecordVEnumStart.SPINFF24.name()).trim(),
			rs.getString(ManagementF24RecordVEnumStart.TPMOD.name()).trim(),
			rs.getBigDecimal(ManagementF24RecordVEnumFinish.DATAVERS.name())
		);
	}
	
	@Override
	void saveIt()  throws Exception {
		
		// Parameter counter. The INSERT binds the ID as index 1 and the date as 8; the UPDATE
		// binds the seven SET values as 1 to 7 and the ID as 8 for the WHERE clause.
		int i=0;
		
		if(this.isNew){
			
			try(PreparedStatement pStmt = StatementFactory.newPreparedStatement(this.getInsertInstruction());) {
			
				pStmt.setBigDecimal(++i, ifNull(this.progressiveID));
				pStmt.setString(++i, ifNull(this.rowType));
				pStmt.setString(++i, ifNull(this.taxpayerTaxCode));
				pStmt.setString(++i, ifNull(this.moduleProgressive));
				pStmt.setString(++i, ifNull(this.userSpace));
				pStmt.setString(++i, ifNull(this.userSpaceFor24));
				pStmt.setString(++i, ifNull(this.modelType));
				pStmt.setBigDecimal(++i, ifNull(this.paymentDate));
				
				pStmt.execute();
	
			}catch (Exception e) {
				
				
				// Rethrown unchanged; try-with-resources still closes the statement.
				throw e;
					
			}
			
		} else {
			
			try(PreparedStatement pStmt = StatementFactory.newPreparedStatement(this.getUpdateInstruction())) {
			
				pStmt.setString(++i, ifNull(this.rowType));
				pStmt.setString(++i, ifNull(this.taxpayerTaxCode));
				pStmt.setString(++i, ifNull(this.moduleProgressive));
				pStmt.setString(++i, ifNull(this.userSpace));
				pStmt.setString(++i, ifNull(this.userSpaceFor24));
				pStmt.setString(++i, ifNull(this.modelType));
				pStmt.setBigDecimal(++i, ifNull(this.paymentDate));
				pStmt.setBigDecimal(++i, ifNull(this.progressiveID));					
				
				pStmt.execute();
	
			}catch (Exception e) {
					
				throw e;
				
			}
		}
	}
	
	/**
	 * Removes the row whose PROGTST equals progressiveID. The update count is ignored, so an ID
	 * with no row ends without error; an SQL failure is rewrapped with the ID in its message.
	 */
	public void deleteRecord() throws SQLException{
		
		try(PreparedStatement pStmt = StatementFactory.newPreparedStatement(this.getDeleteInstruction())) {
			int i = 0;
			pStmt.setBigDecimal(++i, ifNull(this.progressiveID));
			pStmt.executeUpdate();
		
		} catch(SQLException ex) {
			throw new SQLException("Errore in cancellazione file F24V per progID: " + progressiveID, ex);
		}
	}

	@Override
	String getTable() {
		return this.getFileLibrary();
	}
	
	public String getWhereInstruction() {
		return " WHERE PROGTST = ?";
	}
	
	public String getInsertInstruction() {
		// Column order here must match the bind order in saveIt, with PROGTST first.
		return "INSERT INTO "+ getTable() +
			   "(PROGTST, TPRIGA, CDFISFOR, PROGMOD, SPINFAGG, SPINFF24, TPMOD, DATAVERS) VALUES(" +
			   "?, ?, ?, ?, ?, ?, ?, ?)";
	
	}
	
	public String getUpdateInstruction() {
		// The ID is bound last because the WHERE clause follows the seven SET columns.
		return "UPDATE "+ getTable() + " SET TPRIGA = ?, CDFISFOR = ?, PROGMOD = ?, SPINFAGG = ?, SPINFF24 = ?," +
			   " TPMOD = ?, DATAVERS = ?" + getWhereInstruction();
	}
	
	public String getDeleteInstruction() {
		return "DELETE FROM "+ getTable() + getWhereInstruction();
	}
}
