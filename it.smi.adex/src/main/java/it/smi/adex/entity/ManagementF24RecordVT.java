/*
 * Holds one summary row of table F24VT00F, keyed by a header progressive and a row progressive.
 * Each row carries debit and credit totals, a balance and a P/N sign for six sections, plus an
 * overall balance. setAmounts builds these rows: it deletes the header's stored rows, reads each
 * section table for that header, groups the rows by a fixed count per section, and adds the totals
 * into mapTotal entries keyed by group number. The nested enums implement
 * ManagementF24CreateTextJob.TableField and give each summary column's name, width and type.
 */
package it.smi.adex.entity;

import it.smi.adex.enums.ManagementF24CheckListElement;
import it.smi.adex.jobs.ManagementF24CreateTextJob;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * One instance works either as a single summary row (loaded, built or inserted) or as the builder
 * whose mapTotal collects one summary row per group number.
 */
public class ManagementF24RecordVT extends FiscalityEntity
{
	private final Logger log = Logger.getLogger(ManagementF24RecordVT.class);
	/**
	 * Logical table name; getFileLibrary resolves it through SqlLibrary into the name used in
	 * every SQL statement here.
	 */
	private final String TABLE = "F24VT00F"; 
	/**
	 * PROGTST, shared with the section tables; it is the only filter for delete and for the
	 * section reads.
	 */
	private BigDecimal progHeader;
	/**
	 * PROGRIGA; in built rows it is the group number (1, 2, ...) from getAmountsMap.
	 */
	private BigDecimal progRow;                                                           
	/**
	 * Each of the six sections has four fields in the same pattern: debit total, credit total,
	 * sign and balance, where balance = debit total − credit total.
	 */
	private BigDecimal debitTotalRevenue;   								    
	private BigDecimal creditTotalRevenue;  								    
	/**
	 * Holds "P" or "N" as set by setSign, or the trimmed SEGNOSE value when loaded from the
	 * database.
	 */
	private String signRevenue;                                                 
	private BigDecimal balanceRevenue;                                    				    
	private BigDecimal debitTotalInps;   								    
	private BigDecimal creditTotalInps;  								    
	private String signInps;                                                    
	private BigDecimal balanceInps;     						
	private BigDecimal debitTotalRegions;   								    
	private BigDecimal creditTotalRegions;  								    
	private String signRegions;                                                 
	private BigDecimal balanceRegions;    								    
	private BigDecimal debitTotalImu;   								    
	private BigDecimal creditTotalImu;  								    
	private String signImu;                                                     
	private BigDecimal balanceImu;                                     			    
	private BigDecimal debitTotalInail;   								    
	private BigDecimal creditTotalInail;  								    
	private String signInail;                                                   
	private BigDecimal balanceInail;                                      			    
	private BigDecimal debitTotalOther;   								    
	private BigDecimal creditTotalOther;  								    
	private String signOther;                                                   
	private BigDecimal balanceOther;      								    
	/**
	 * Sum of all section balances computed for this row number; maps to SALDOF24.
	 */
	private BigDecimal finalBalance;    
	/**
	 * Decides whether saveIt inserts; saveIt does nothing at all when it is false.
	 */
	private boolean isNew;
	/**
	 * Summary rows being built by setAmounts, keyed by group number; all six sections write into
	 * the same entries, so entry 1 collects the first group of every section.
	 */
	private HashMap<BigDecimal, ManagementF24RecordVT> mapTotal;
	
	/**
	 * Column layout of the first section in the summary row; the constant names double as column
	 * names in setData, and the order matches the insert column list. The four sibling enums below
	 * repeat the layout for the other sections.
	 */
	public enum ManagementF24RecordVTEnumSE implements ManagementF24CreateTextJob.TableField
	{	
		TOTDEBSE(15, BigDecimal.class),
		TOTCREDSE(15, BigDecimal.class),
		SEGNOSE(1, String.class),
		SALDOSE(15, BigDecimal.class);
		private int length;
		private Class<?> type;
		
		private ManagementF24RecordVTEnumSE(int length, Class<?> type) 
		{
			this.length = length;
			this.type = type;
		}
		public int getLength() 
		{
			return length;
		}
		public Class<?> getType() 
		{
			return type;
		}
		
	}
	
	public enum ManagementF24RecordVTEnumSI implements ManagementF24CreateTextJob.TableField
	{
		TOTDEBSI(15, BigDecimal.class),
		TOTCREDSI(15, BigDecimal.class),
		SEGNOSI(1, String.class),
		SALDOSI(15, BigDecimal.class);
		private int length;
		private Class<?> type;
		
		private ManagementF24RecordVTEnumSI(int length, Class<?> type) 
		{
			this.length = length;
			this.type = type;
		}
		
		public int getLength() 
		{
			return length;
		}
		public Class<?> getType() 
		{
			return type;
		}
		
	}
	
	public enum ManagementF24RecordVTEnumSR implements ManagementF24CreateTextJob.TableField
	{
		TOTDEBSR(15, BigDecimal.class),
		TOTCREDSR(15, BigDecimal.class),
		SEGNOSR(1, String.class),
		SALDOSR(15, BigDecimal.class);
		private int length;
		private Class<?> type;
		
		private ManagementF24RecordVTEnumSR(int length, Class<?> type) 
		{
			this.length = length;
			this.type = type;
		}
		
		public int getLength() 
		{
			return length;
		}
		public Class<?> getType() 
		{
			return type;
		}
		
	}
	
	public enum ManagementF24RecordVTEnumSM implements ManagementF24CreateTextJob.TableField
	{
		TOTDEBSM(15, BigDecimal.class),
		TOTCREDSM(15, BigDecimal.class),
		SEGNOSM(1, String.class),
		SALDOSM(15, BigDecimal.class);
		private int length;
		private Class<?> type;
		
		private ManagementF24RecordVTEnumSM(int length, Class<?> type) 
		{
			this.length = length;
			this.type = type;
		}
		
		public int getLength() 
		{
			return length;
		}
		public Class<?> getType() 
		{
			return type;
		}
		
	}
	
	public enum ManagementF24RecordVTEnumSN implements ManagementF24CreateTextJob.TableField
	{
		TOTDEBSN(15, BigDecimal.class),
		TOTCREDSN(15, BigDecimal.class),
		SEGNOSN(1, String.class),
		SALDOSN(15, BigDecimal.class);
		private int length;
		private Class<?> type;
		
		private ManagementF24RecordVTEnumSN(int length, Class<?> type) 
		{
			this.length = length;
			this.type = type;
		}
		
		public int getLength() 
		{
			return length;
		}
		public Class<?> getType() 
		{
			return type;
		}
		
	}
	
	/**
	 * Last section's columns plus a 50-character FILLER03 and SALDOF24 (the final balance);
	 * FILLER03 has no field and is neither read nor inserted by this class.
	 */
	public enum ManagementF24RecordVTEnumSA implements ManagementF24CreateTextJob.TableField
	{	
		TOTDEBSA(15, BigDecimal.class),
		TOTCREDSA(15, BigDecimal.class),
		SEGNOSA(1, String.class),
		SALDOSA(15, BigDecimal.class),
		FILLER03(50, String.class),
		SALDOF24(15, BigDecimal.class);
		private int length;
		private Class<?> type;
		
		private ManagementF24RecordVTEnumSA(int length, Class<?> type) 
		{
			this.length = length;
			this.type = type;
		}
		
		public int getLength() 
		{
			return length;
		}
		public Class<?> getType() 
		{
			return type;
		}
		
	}	
	
	/**
	 * Used for map entries and by create; these instances start as new, so saveIt inserts them.
	 */
	public ManagementF24RecordVT()
	{
		mapTotal = new HashMap<>();
		isNew = true;
	}

	/**
	 * Loads the row for the header and row pair. If none is found, the instance counts as new; a
	 * failed read is thrown.
	 */
	public ManagementF24RecordVT(BigDecimal progressiveHeader, BigDecimal progRow) throws SQLException 
	{
		mapTotal = new HashMap<>();
		setProgHeader(progressiveHeader);
		setProgRow(progRow);
		// getFromDB returns false when no row exists; the instance then counts as new, and saveIt
		// would insert it.
		isNew = !getFromDB(progressiveHeader, progRow);
	}
	
	/**
	 * Sets only the header and leaves isNew at Java's default false, so saveIt writes nothing
	 * unless setNew(true) is called; this form suits calling setAmounts or
	 * deleteRecordForProgHeader.
	 */
	public ManagementF24RecordVT(BigDecimal progressiveHeader) throws SQLException 
	{
		mapTotal = new HashMap<>();
		setProgHeader(progressiveHeader);		
	}

	/**
	 * Assigns every field in the order the columns appear in the table; shared by
	 * setData(ResultSet) so loaded rows and built rows fill the same fields.
	 */
	private void setData(BigDecimal progHeader, BigDecimal progRow, BigDecimal debitTotalRevenue, BigDecimal creditTotalRevenue,
			String signRevenue, BigDecimal balanceRevenue, BigDecimal debitTotalInps, BigDecimal creditTotalInps,
			String signInps, BigDecimal balanceInps, BigDecimal debitTotalRegions, BigDecimal creditTotalRegions,
			String signRegions, BigDecimal balanceRegions, BigDecimal debitTotalImu, BigDecimal creditTotalImu,
			String signImu, BigDecimal balanceImu, BigDecimal debitTotalInail, BigDecimal creditTotalInail,
			String signInail, BigDecimal balanceInail, BigDecimal debitTotalOther, BigDecimal creditTotalOther,
			String signOther, BigDecimal balanceOther, BigDecimal finalBalance) 
	{
		
		
		setProgHeader(progHeader);
		setProgRow(progRow);
		setDebitTotalRevenue(debitTotalRevenue);
		setCreditTotalRevenue(creditTotalRevenue);
		setSignRevenue(signRevenue);
		setBalanceRevenue(balanceRevenue);
		setDebitTotalInps(debitTotalInps);
		setCreditTotalInps(creditTotalInps);
		setSignInps(signInps);
		setBalanceInps(balanceInps);
		setDebitTotalRegions(debitTotalRegions);
		setCreditTotalRegions(creditTotalRegions);
		setSignRegions(signRegions);
		setBalanceRegions(balanceRegions);
		setDebitTotalImu(debitTotalImu);
		setCreditTotalImu(creditTotalImu);
		setSignImu(signImu);
		setBalanceImu(balanceImu);
		setDebitTotalInail(debitTotalInail);
		setCreditTotalInail(creditTotalInail);
		setSignInail(signInail);
		setBalanceInail(balanceInail);
		setDebitTotalOther(debitTotalOther);
		setCreditTotalOther(creditTotalOther);
		setSignOther(signOther);
		setBalanceOther(balanceOther);
		setFinalBalance(finalBalance);

	}
	
	/**
	 * Read by saveIt to choose between inserting and doing nothing.
	 */
	@Override
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	/**
	 * Gives the table name that getTable, and so all SQL built here, uses.
	 */
	public String getFileLibrary()
	{
		return SqlLibrary.getInstance().getFileLibraryName(TABLE);
	}
	
	/**
	 * Builds a separate instance from the ResultSet's current row; the caller must already have
	 * moved the cursor. The result counts as new, so saving it would insert a duplicate of the row
	 * it came from.
	 */
	public ManagementF24RecordVT create(ResultSet rs) throws SQLException
	{
		ManagementF24RecordVT rVT = new ManagementF24RecordVT();
		rVT.setData(rs);
		return rVT;
	}
	
	/**
	 * Exceptions are logged and rethrown; false means only that no row was found.
	 */
	private boolean getFromDB(BigDecimal progressiveHeader, BigDecimal progRow) throws SQLException
	{
		boolean ret=false;
		try 
		{
			// The key placeholders are filled in the order of getWhereForSelectToDB: PROGTST
			// first, then PROGRIGA.
			try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement("SELECT * FROM " + getTable().concat(getWhereForSelectToDB()));) {
				int i=0;
				ps.setBigDecimal(++i, ifNull(progressiveHeader));
				ps.setBigDecimal(++i, ifNull(progRow));
				try(ResultSet rs = ps.executeQuery()){
					// Only the first matching row is read; any further rows with the same key are
					// ignored.
					if (rs.next()) 
					{
						ret=true;
						setData(rs);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// The message joins getMessage and, for SQLException, the localized message;
			// String.valueOf turns a null message into the text "null" rather than failing.
			String errMsg = String.valueOf(e.getMessage());
			if (e instanceof SQLException) errMsg = errMsg.concat(String.valueOf(((SQLException)e).getLocalizedMessage()));
			log.error("Errore in reperimento dati da ".concat(TABLE).concat(errMsg),e);
			throw e;
		}
		return ret;	
	}
		
	/**
	 * Fills this instance from the current row; the sign columns are trimmed, so a padded
	 * one-character value is stored without trailing spaces. FILLER03 is not read.
	 */
	public void setData(ResultSet rs) throws SQLException
	{
		setData
		(	
			rs.getBigDecimal("PROGTST"),
			rs.getBigDecimal("PROGRIGA"),
			rs.getBigDecimal(ManagementF24RecordVTEnumSE.TOTDEBSE.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSE.TOTCREDSE.name()),
			rs.getString(ManagementF24RecordVTEnumSE.SEGNOSE.name()).trim(),
			rs.getBigDecimal(ManagementF24RecordVTEnumSE.SALDOSE.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSI.TOTDEBSI.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSI.TOTCREDSI.name()),
			rs.getString(ManagementF24RecordVTEnumSI.SEGNOSI.name()).trim(),
			rs.getBigDecimal(ManagementF24RecordVTEnumSI.SALDOSI.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSR.TOTDEBSR.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSR.TOTCREDSR.name()),
			rs.getString(ManagementF24RecordVTEnumSR.SEGNOSR.name()).trim(),
			rs.getBigDecimal(ManagementF24RecordVTEnumSR.SALDOSR.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSM.TOTDEBSM.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSM.TOTCREDSM.name()),
			rs.getString(ManagementF24RecordVTEnumSM.SEGNOSM.name()).trim(),
			rs.getBigDecimal(ManagementF24RecordVTEnumSM.SALDOSM.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSN.TOTDEBSN.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSN.TOTCREDSN.name()),
			rs.getString(ManagementF24RecordVTEnumSN.SEGNOSN.name()).trim(),
			rs.getBigDecimal(ManagementF24RecordVTEnumSN.SALDOSN.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSA.TOTDEBSA.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSA.TOTCREDSA.name()),
			rs.getString(ManagementF24RecordVTEnumSA.SEGNOSA.name()).trim(),
			rs.getBigDecimal(ManagementF24RecordVTEnumSA.SALDOSA.name()),
			rs.getBigDecimal(ManagementF24RecordVTEnumSA.SALDOF24.name())
		);
	}
	
	@Override
	void saveIt() throws Exception
	{
		// Existing rows are never updated here; a loaded row (isNew false) is left as it is.
		if(isNew)
		{
			try(PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertInstruction());)
			{
			
				// The 27 parameters follow the column list in getInsertInstruction exactly: the
				// two keys, then four values per section, then SALDOF24; reordering either list
				// would store values in the wrong columns.
				int i=0;
				ps.setBigDecimal(++i, ifNull(progHeader));
				ps.setBigDecimal(++i, ifNull(progRow));
				ps.setBigDecimal(++i, ifNull(debitTotalRevenue));
				ps.setBigDecimal(++i, ifNull(creditTotalRevenue));
				ps.setString(++i, ifNull(signRevenue));
				ps.setBigDecimal(++i, ifNull(balanceRevenue));
				ps.setBigDecimal(++i, ifNull(debitTotalInps));
				ps.setBigDecimal(++i, ifNull(creditTotalInps));
				ps.setString(++i, ifNull(signInps));
				ps.setBigDecimal(++i, ifNull(balanceInps));
				ps.setBigDecimal(++i, ifNull(debitTotalRegions));
				ps.setBigDecimal(++i, ifNull(creditTotalRegions));
				ps.setString(++i, ifNull(signRegions));
				ps.setBigDecimal(++i, ifNull(balanceRegions));
				ps.setBigDecimal(++i, ifNull(debitTotalImu));
				ps.setBigDecimal(++i, ifNull(creditTotalImu));
				ps.setString(++i, ifNull(signImu));
				ps.setBigDecimal(++i, ifNull(balanceImu));
				ps.setBigDecimal(++i, ifNull(debitTotalInail));
				ps.setBigDecimal(++i, ifNull(creditTotalInail));
				ps.setString(++i, ifNull(signInail));
				ps.setBigDecimal(++i, ifNull(balanceInail));
				ps.setBigDecimal(++i, ifNull(debitTotalOther));
				ps.setBigDecimal(++i, ifNull(creditTotalOther));
				ps.setString(++i, ifNull(signOther));
				ps.setBigDecimal(++i, ifNull(balanceOther));
				ps.setBigDecimal(++i, ifNull(finalBalance));
				ps.execute();
			}
			catch (Exception e)
			{
				throw e;
			}
		}
	}

	/**
	 * Removes every summary row for progHeader, whatever its PROGRIGA; a SQLException is rethrown
	 * wrapped, with progHeader added to the message.
	 */
	public void deleteRecordForProgHeader() throws SQLException
	{
		try(PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteInstruction()))
		{
			int i = 0;
			ps.setBigDecimal(++i, ifNull(progHeader));
			ps.executeUpdate();
		}
		catch (SQLException e) 
		{ 
			throw new SQLException("Errore in cancellazione file F24VT per progID: "+ progHeader, e); 
		} 
	}	
	
	@Override
	String getTable() 
	{
		return getFileLibrary();
	}

	/**
	 * One-parameter filter shared by the delete and by the section reads in getAmountsMap, so the
	 * section tables must also have a PROGTST column.
	 */
	public String getWhereInstruction() 
	{
		return  " WHERE PROGTST = ?";
	}
	
	/**
	 * Two-parameter filter used only by getFromDB.
	 */
	public String getWhereForSelectToDB() 
	{
		return  " WHERE PROGTST = ? AND PROGRIGA = ? ";
	}

	/**
	 * Column list and 27 placeholders must stay in step with the binding order in saveIt.
	 */
	public String getInsertInstruction() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(getTable())
			.append(" (PROGTST, PROGRIGA, TOTDEBSE, TOTCREDSE, SEGNOSE, SALDOSE, TOTDEBSI, TOTCREDSI, SEGNOSI, SALDOSI, TOTDEBSR, TOTCREDSR, ")
			.append(" SEGNOSR, SALDOSR, TOTDEBSM, TOTCREDSM, SEGNOSM, SALDOSM, TOTDEBSN, TOTCREDSN, SEGNOSN, SALDOSN, TOTDEBSA, TOTCREDSA, SEGNOSA, SALDOSA, SALDOF24)")
			.append(" VALUES(")
			.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		return sb.toString();
	}
	
	/**
	 * Yields DELETE FROM table WHERE PROGTST = ?, with one parameter bound by
	 * deleteRecordForProgHeader.
	 */
	public String getDeleteInstruction() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ").append(getTable()).append(getWhereInstruction());
		return sb.toString();
	}

	public BigDecimal getProgHeader() {
		return progHeader;
	}

	public void setProgHeader(BigDecimal progHeader) {
		this.progHeader = progHeader;
	}

	public BigDecimal getProgRow() {
		return progRow;
	}

	public void setProgRow(BigDecimal progRow) {
		this.progRow = progRow;
	}

	public BigDecimal getDebitTotalRevenue() {
		return debitTotalRevenue;
	}

	public void setDebitTotalRevenue(BigDecimal debitTotalRevenue) {
		this.debitTotalRevenue = debitTotalRevenue;
	}

	public BigDecimal getCreditTotalRevenue() {
		return creditTotalRevenue;
	}

	public void setCreditTotalRevenue(BigDecimal creditTotalRevenue) {
		this.creditTotalRevenue = creditTotalRevenue;
	}

	public String getSignRevenue() {
		return signRevenue;
	}

	public void setSignRevenue(String signRevenue) {
		this.signRevenue = signRevenue;
	}

	public BigDecimal getBalanceRevenue() {
		return balanceRevenue;
	}

	public void setBalanceRevenue(BigDecimal balanceRevenue) {
		this.balanceRevenue = balanceRevenue;
	}

	public BigDecimal getDebitTotalInps() {
		return debitTotalInps;
	}

	public void setDebitTotalInps(BigDecimal debitTotalInps) {
		this.debitTotalInps = debitTotalInps;
	}

	public BigDecimal getCreditTotalInps() {
		return creditTotalInps;
	}

	public void setCreditTotalInps(BigDecimal creditTotalInps) {
		this.creditTotalInps = creditTotalInps;
	}

	public String getSignInps() {
		return signInps;
	}

	public void setSignInps(String signInps) {
		this.signInps = signInps;
	}

	public BigDecimal getBalanceInps() {
		return balanceInps;
	}

	public void setBalanceInps(BigDecimal balanceInps) {
		this.balanceInps = balanceInps;
	}

	public BigDecimal getDebitTotalRegions() {
		return debitTotalRegions;
	}

	public void setDebitTotalRegions(BigDecimal debitTotalRegions) {
		this.debitTotalRegions = debitTotalRegions;
	}

	public BigDecimal getCreditTotalRegions() {
		return creditTotalRegions;
	}

	public void setCreditTotalRegions(BigDecimal creditTotalRegions) {
		this.creditTotalRegions = creditTotalRegions;
	}

	public String getSignRegions() {
		return signRegions;
	}

	public void setSignRegions(String signRegions) {
		this.signRegions = signRegions;
	}

	public BigDecimal getBalanceRegions() {
		return balanceRegions;
	}

	public void setBalanceRegions(BigDecimal balanceRegions) {
		this.balanceRegions = balanceRegions;
	}

	public BigDecimal getDebitTotalImu() {
		return debitTotalImu;
	}

	public void setDebitTotalImu(BigDecimal debitTotalImu) {
		this.debitTotalImu = debitTotalImu;
	}

	public BigDecimal getCreditTotalImu() {
		return creditTotalImu;
	}

	public void setCreditTotalImu(BigDecimal creditTotalImu) {
		this.creditTotalImu = creditTotalImu;
	}

	public String getSignImu() {
		return signImu;
	}

	public void setSignImu(String signImu) {
		this.signImu = signImu;
	}

	public BigDecimal getBalanceImu() {
		return balanceImu;
	}

	public void setBalanceImu(BigDecimal balanceImu) {
		this.balanceImu = balanceImu;
	}

	public BigDecimal getDebitTotalInail() {
		return debitTotalInail;
	}

	public void setDebitTotalInail(BigDecimal debitTotalInail) {
		this.debitTotalInail = debitTotalInail;
	}

	public BigDecimal getCreditTotalInail() {
		return creditTotalInail;
	}

	public void setCreditTotalInail(BigDecimal creditTotalInail) {
		this.creditTotalInail = creditTotalInail;
	}

	public String getSignInail() {
		return signInail;
	}

	public void setSignInail(String signInail) {
		this.signInail = signInail;
	}

	public BigDecimal getBalanceInail() {
		return balanceInail;
	}

	public void setBalanceInail(BigDecimal balanceInail) {
		this.balanceInail = balanceInail;
	}

	public BigDecimal getDebitTotalOther() {
		return debitTotalOther;
	}

	public void setDebitTotalOther(BigDecimal debitTotalOther) {
		this.debitTotalOther = debitTotalOther;
	}

	public BigDecimal getCreditTotalOther() {
		return creditTotalOther;
	}

	public void setCreditTotalOther(BigDecimal creditTotalOther) {
		this.creditTotalOther = creditTotalOther;
	}

	public String getSignOther() {
		return signOther;
	}

	public void setSignOther(String signOther) {
		this.signOther = signOther;
	}

	public BigDecimal getBalanceOther() {
		return balanceOther;
	}

	public void setBalanceOther(BigDecimal balanceOther) {
		this.balanceOther = balanceOther;
	}

	public BigDecimal getFinalBalance() {
		return finalBalance;
	}

	public void setFinalBalance(BigDecimal finalBalance) {
		this.finalBalance = finalBalance;
	}

	/**
	 * Returns the live map, so changes made by the caller affect this instance.
	 */
	public HashMap<BigDecimal, ManagementF24RecordVT> getTotalMap()
	{
		return mapTotal;
	}

	/**
	 * Puts or replaces the entry for rowNumber; a second call with the same key drops the earlier
	 * record from the map.
	 */
	public void setTotalMap(BigDecimal rowNumber, ManagementF24RecordVT recordTotal)
	{
		this.mapTotal.put(rowNumber, recordTotal);
	}
	
	/**
	 * Rebuilds the summary for a header; afterwards mapTotal holds the new rows, which are stored
	 * only when saveIt is called on each entry.
	 */
	public void setAmounts (BigDecimal progHeader) throws Exception
	{
		setProgHeader(progHeader);
		// The old rows are deleted before the new totals are computed, so a failure in any later
		// section leaves the header with no stored summary rows.
		deleteRecordForProgHeader();
		// Clearing is needed because getAmountsMap adds onto existing entries; without it, a
		// second call would double the totals.
		mapTotal.clear();
		// The last argument is the number of section rows folded into one summary row: 6 for the
		// first section, 4 for the next three, 3 and 2 for the last two.
		getAmountsMap(ManagementF24CheckListElement.SEZIONE_ERARIO, progHeader, 6);
		getAmountsMap(ManagementF24CheckListElement.SEZIONE_INPS, progHeader, 4);
		getAmountsMap(ManagementF24CheckListElement.SEZIONE_REGIONI, progHeader, 4);
		getAmountsMap(ManagementF24CheckListElement.SEZIONE_IMU, progHeader, 4);
		getAmountsMap(ManagementF24CheckListElement.SEZIONE_INAIL, progHeader, 3);
		getAmountsMap(ManagementF24CheckListElement.SEZIONE_ALTRI, progHeader, 2);
	}

	/**
	 * Totals each group of sectionRowsNumber rows of the section into one summary row
	 * and computes its balance and sign.
	 */
	private void getAmountsMap(ManagementF24CheckListElement sectionElement, BigDecimal progressiveHeader, int sectionRowsNumber) throws Exception
	{
		// Reads every row of the section's own table for the header; rows are grouped in the order
		// the query returns them, since there is no ORDER BY.
		try(PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement("SELECT * FROM " + SqlLibrary.getInstance().getFileLibraryName(sectionElement.getFileName()).concat(getWhereInstruction()));)
		{
			int i=0;
			ps.setBigDecimal(++i, ifNull(progressiveHeader));//PROGTST
			try(ResultSet rs = ps.executeQuery();)
			{
				// Group number, and the key of the map entry this group adds into; it restarts at
				// 1 for each section.
				BigDecimal progrow = BigDecimal.ONE;
				// Each pass begins a new group on the row this call has just moved to; the loop
				// ends when no row is left.
				while(rs.next())
				{
					int rows = 1;
					while(rows <= sectionRowsNumber)
					{
						// On the first row of a group the cursor is already placed by the outer
						// loop; later rows call rs.next(). Example with 8 rows and a group size of
						// 6: entry 1 gets rows 1–6, entry 2 gets rows 7–8, and the group stops
						// early at its third row.
						if(rows ==1 || rs.next())
						{
							// The first section to reach a group number creates its entry; later
							// sections find it and add their own fields to it.
							if(!getTotalMap().containsKey(progrow))
							{
								setTotalMap(progrow, new ManagementF24RecordVT());
								getTotalMap().get(progrow).setProgRow(progrow);
								getTotalMap().get(progrow).setProgHeader(progressiveHeader);
							}
							// Each row adds its IMPOCRED to the section's credit total and IMPODEB
							// to its debit total; the running totals are passed through ifNull
							// before the add.
							switch (sectionElement) 
							{
								case SEZIONE_ERARIO:
								{
									getTotalMap().get(progrow).setCreditTotalRevenue
									(
										ifNull(getTotalMap().get(progrow).getCreditTotalRevenue()).add(rs.getBigDecimal(ManagementF24RecordV1.ManagementF24RecordV1Enum.IMPOCRED.name()))
									);
									getTotalMap().get(progrow).setDebitTotalRevenue
									(
										ifNull(getTotalMap().get(progrow).getDebitTotalRevenue()).add(rs.getBigDecimal(ManagementF24RecordV1.ManagementF24RecordV1Enum.IMPODEB.name()))
									);
									break;
								}
								case SEZIONE_INPS:
								{
									getTotalMap().get(progrow).setCreditTotalInps
									(
										ifNull(getTotalMap().get(progrow).getCreditTotalInps()).add(rs.getBigDecimal(ManagementF24RecordV2.ManagementF24RecordV2Enum.IMPOCRED.name()))
									);
									getTotalMap().get(progrow).setDebitTotalInps
									(
										ifNull(getTotalMap().get(progrow).getDebitTotalInps()).add(rs.getBigDecimal(ManagementF24RecordV2.ManagementF24RecordV2Enum.IMPODEB.name()))
									);
									break ;
								}
								case SEZIONE_REGIONI:
								{
									getTotalMap().get(progrow).setCreditTotalRegions
									(
										ifNull(getTotalMap().get(progrow).getCreditTotalRegions()).add(rs.getBigDecimal(ManagementF24RecordV3.ManagementF24RecordV3Enum.IMPOCRED.name()))
									);
									getTotalMap().get(progrow).setDebitTotalRegions
									(
									  ifNull(getTotalMap().get(progrow).getDebitTotalRegions()).add(rs.getBigDecimal(ManagementF24RecordV3.ManagementF24RecordV3Enum.IMPODEB.name()))
									);
									break;
								}	
								case SEZIONE_IMU:
								{
									getTotalMap().get(progrow).setCreditTotalImu
									(
										ifNull(getTotalMap().get(progrow).getCreditTotalImu()).add(rs.getBigDecimal(ManagementF24RecordV4.ManagementF24RecordV4Enum.IMPOCRED.name()))
									);
									getTotalMap().get(progrow).setDebitTotalImu
									(
										ifNull(getTotalMap().get(progrow).getDebitTotalImu()).add(rs.getBigDecimal(ManagementF24RecordV4.ManagementF24RecordV4Enum.IMPODEB.name()))
									);
									break;
								}
								case SEZIONE_INAIL:
								{
									getTotalMap().get(progrow).setCreditTotalInail
									(
										ifNull(getTotalMap().get(progrow).getCreditTotalInail()).add(rs.getBigDecimal(ManagementF24RecordV5.ManagementF24RecordV5Enum.IMPOCRED.name()))
									);
									getTotalMap().get(progrow).setDebitTotalInail
									(
										ifNull(getTotalMap().get(progrow).getDebitTotalInail()).add(rs.getBigDecimal(ManagementF24RecordV5.ManagementF24RecordV5Enum.IMPODEB.name()))
									);
									break;
								}	
								case SEZIONE_ALTRI:
								{
									getTotalMap().get(progrow).setCreditTotalOther
									(
										ifNull(getTotalMap().get(progrow).getCreditTotalOther()).add(rs.getBigDecimal(ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPOCRED.name()))
									);
									getTotalMap().get(progrow).setDebitTotalOther
									(
										ifNull(getTotalMap().get(progrow).getDebitTotalOther()).add(rs.getBigDecimal(ManagementF24RecordV6.ManagementF24RecordV6Enum.IMPODEB.name()))
									);
									break;
								}
								default:
									break;
							}
						}
						else
						{
							// The result set is used up, so this partial group ends; the outer
							// rs.next() then returns false and the loop stops.
							break;
						}
						rows++;
					}
					// Works on the group just totalled; both totals were set inside the loop, so
					// neither is null here.
					BigDecimal balance = BigDecimal.ZERO;
					switch (sectionElement) 
					{
						case SEZIONE_ERARIO:
						{
							// Example: debit 100.00 and credit 150.00 give a balance of −50.00 and
							// sign "N"; debit 80 and credit 80 give 0 and sign "P".
							balance = getTotalMap().get(progrow).getDebitTotalRevenue().subtract(getTotalMap().get(progrow).getCreditTotalRevenue());
							getTotalMap().get(progrow).setSignRevenue(setSign(balance));
							getTotalMap().get(progrow).setBalanceRevenue(balance);
							break;
						}
						case SEZIONE_INPS:
						{
							balance = getTotalMap().get(progrow).getDebitTotalInps().subtract(getTotalMap().get(progrow).getCreditTotalInps());
							getTotalMap().get(progrow).setSignInps(setSign(balance));
							getTotalMap().get(progrow).setBalanceInps(balance);
							break;
						}
						case SEZIONE_REGIONI:
						{
							balance = getTotalMap().get(progrow).getDebitTotalRegions().subtract(getTotalMap().get(progrow).getCreditTotalRegions());
							getTotalMap().get(progrow).setSignRegions(setSign(balance));
							getTotalMap().get(progrow).setBalanceRegions(balance);
							break;
						}	
						case SEZIONE_IMU:
						{
							balance = getTotalMap().get(progrow).getDebitTotalImu().subtract(getTotalMap().get(progrow).getCreditTotalImu());
							getTotalMap().get(progrow).setSignImu(setSign(balance));
							getTotalMap().get(progrow).setBalanceImu(balance);
							break;
						}	
						case SEZIONE_INAIL:
						{
							balance = getTotalMap().get(progrow).getDebitTotalInail().subtract(getTotalMap().get(progrow).getCreditTotalInail());
							getTotalMap().get(progrow).setSignInail(setSign(balance));
							getTotalMap().get(progrow).setBalanceInail(balance);
							break;
						}	
						case SEZIONE_ALTRI:
						{
							balance = getTotalMap().get(progrow).getDebitTotalOther().subtract(getTotalMap().get(progrow).getCreditTotalOther());
							getTotalMap().get(progrow).setSignOther(setSign(balance));
							getTotalMap().get(progrow).setBalanceOther(balance);
							break;
						}
						default:
							break;
					}
					
					// Adds this section's balance to the entry's running total. Example: a
					// first-section balance of −50 and an INPS balance of 30 for the same entry
					// give a final balance of −20. A section with fewer groups leaves its fields
					// unset on the higher entries.
					getTotalMap().get(progrow).setFinalBalance(ifNull(getTotalMap().get(progrow).getFinalBalance()).add(balance));
					// The next group goes into the next entry, so the row numbers within a section
					// are contiguous from 1.
					progrow = progrow.add(BigDecimal.ONE);
				}
			}
		}
		catch (Exception e) 
		{
			// Any failure, including from the database, is rethrown as a plain Exception whose
			// message names the section through getText and adds the original message.
			throw new Exception("errore in calcolo totali per riepilogo, errore in sezione: " + sectionElement.getText() + " " + e.getMessage());
		}
	}
	
	/**
	 * Zero counts as positive: only a negative signum gives "N".
	 */
	private String setSign(BigDecimal balance)
	{
		return balance.signum()==-1 ? "N" : "P";
	}
	
}
