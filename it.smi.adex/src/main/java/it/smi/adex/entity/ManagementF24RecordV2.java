/*
 * Maps rows of table F24V200F, each keyed by a header progressive (PROGTST) and a detail
 * progressive (PROGID), to an object holding the CODSEDE, CAUSCONT, MATINPS, DADATA, ADATA,
 * IMPODEB, IMPOCRED, UTENTE and DATAORA columns. The two-key constructor loads a row through
 * getFromDB and sets isNew from whether it was found. saveIt then issues an INSERT when isNew is
 * true and otherwise an UPDATE on the same two keys. setKeysToDB sets PROGID to one more than the
 * highest stored under a header, and two delete methods remove either one row or every row of a
 * header. Every statement is built on getTable, so all of them target the table name SqlLibrary
 * resolves for F24V200F.
 */
package it.smi.adex.entity;

import it.smi.adex.jobs.ManagementF24CreateTextFileJob;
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
 * CLASSE ENTITY SULLA TABELLA F24V200F
 */
public class ManagementF24RecordV2 extends FiscalityEntity
{

    /**
     * Describes seven of the table's columns to the text-building job through the TableField
     * interface, each with a length and a Java type; for example CODSEDE is 4 long and typed
     * BigDecimal, while DADATA and ADATA are 6 long and typed AnnoMese. Neither key column nor
     * UTENTE or DATAORA appears here.
     */
    public static enum ManagementF24RecordV2Enum implements ManagementF24CreateTextJob.TableField
    {
        CODSEDE  (4, BigDecimal.class),
        CAUSCONT (4, String.class),
        MATINPS  (17, String.class),
        DADATA   (6, ManagementF24CreateTextFileJob.AnnoMese.class),
        ADATA    (6, ManagementF24CreateTextFileJob.AnnoMese.class),
        IMPODEB  (15, BigDecimal.class),
        IMPOCRED (15, BigDecimal.class);
        
        /**
         * Set once by the enum constructor and returned unchanged by the two overridden getters.
         */
        private int length;
        private Class<?> type;
        
        private ManagementF24RecordV2Enum(int length, Class<?> type) {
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
    
	private final Logger log     = Logger.getLogger(ManagementF24RecordV2.class);
    /**
     * Bare table name; getFileLibrary passes it to SqlLibrary, and every SQL string uses that
     * result instead of this value.
     */
    private final String TABLE   = "F24V200F";

	private BigDecimal headquartersCode; //-->CODSEDE
	private String causalContribution ; //-->CAUSCONT
	private String registerINPS ; //-->MATINPS -- MATRICOLA INPS
	private BigDecimal referencePeriodFrom ; //-->DADATA -- PERIODO DI RIFERIMENTO DAL
	private BigDecimal referencePeriodTo ; //-->ADATA -- PERIODO DI RIFERIMENTO AL
	private BigDecimal debitAmount ; //-->IMPODEB -- IMPORTO A DEBITO
	private BigDecimal creditAmount ; //-->IMPOCRED -- IMPORTO A CREDITO
	private String userModification; //--Utente di modifica-->UTENTE
	private BigDecimal dateTimeModification; //--DataOra di modifica-->DATAORA
	private BigDecimal progressiveHeader ; //-->PROGTST
	private BigDecimal progressiveID ; //-->PROGID

	/**
	 * Chooses the statement in saveIt: true gives an INSERT of both keys and all data, false gives
	 * an UPDATE matched on both keys.
	 */
	private boolean isNew;
    /**
     * Static, so it is shared by every instance, and it is read only through
     * getSectionNumberForTxt.
     */
    private static int sectionNumberForTxt = 4;
	
	/**
	 * Starts with no keys and no data, so a later saveIt inserts unless setNew(false) is called
	 * first.
	 */
	public ManagementF24RecordV2() {
		this.isNew = true;
	}
	
	/**
	 * Sets only the header key and marks the record existing without reading the table, which is
	 * enough for deleteRecordForProgHeader; saveIt on such a record would run an UPDATE.
	 */
	public ManagementF24RecordV2(BigDecimal progressiveHeader) {
		setProgressiveHeader(progressiveHeader);
		this.isNew = false;
	}


	public ManagementF24RecordV2(BigDecimal progressiveHeader, BigDecimal progressiveID) {
		setProgressiveHeader(progressiveHeader);
		setProgressiveID(progressiveID);
		// The record counts as new unless a row with both keys was found. A read error is logged
		// and thrown by getFromDB, so a failed read never leaves the record marked new.
		this.isNew = !getFromDB(progressiveHeader, progressiveID);
	}



	/**
	 * Copies the nine data columns into the fields, leaving both keys and isNew untouched.
	 */
	private void setData(BigDecimal headquartersCode, 
			 String causalContribution, 
			 String registerINPS,
			 BigDecimal referencePeriodFrom,
			 BigDecimal referencePeriodTo,
			 BigDecimal debitAmount,
			 BigDecimal creditAmount,
			 String userModification, 
			 BigDecimal dateTimeModification) {
		
		setHeadquartersCode(headquartersCode);
		setCausalContribution(causalContribution);
		setRegisterINPS(registerINPS);
		setReferencePeriodFrom(referencePeriodFrom);
		setReferencePeriodTo(referencePeriodTo);
		setDebitAmount(debitAmount);
		setCreditAmount(creditAmount);
		setUserModification(userModification); 
		setDateTimeModification(dateTimeModification); 
	}



	/**
	 * @return the headquartersCode
	 */
	public BigDecimal getHeadquartersCode() {
		return headquartersCode;
	}
	/**
	 * @param headquartersCode the headquartersCode to set
	 */
	public void setHeadquartersCode(BigDecimal headquartersCode) {
		this.headquartersCode = headquartersCode;
	}
	/**
	 * @return the causalContribution
	 */
	public String getCausalContribution() {
		return causalContribution;
	}
	/**
	 * @param causalContribution the causalContribution to set
	 */
	public void setCausalContribution(String causalContribution) {
		this.causalContribution = causalContribution;
	}
	/**
	 * @return the registerINPS
	 */
	public String getRegisterINPS() {
		return registerINPS;
	}
	/**
	 * @param registerINPS the registerINPS to set
	 */
	public void setRegisterINPS(String registerINPS) {
		this.registerINPS = registerINPS;
	}
	/**
	 * @return the referencePeriodFrom
	 */
	public BigDecimal getReferencePeriodFrom() {
		return referencePeriodFrom;
	}
	/**
	 * @param referencePeriodFrom the referencePeriodFrom to set
	 */
	public void setReferencePeriodFrom(BigDecimal referencePeriodFrom) {
		this.referencePeriodFrom = referencePeriodFrom;
	}
	/**
	 * @return the referencePeriodTo
	 */
	public BigDecimal getReferencePeriodTo() {
		return referencePeriodTo;
	}
	/**
	 * @param referencePeriodTo the referencePeriodTo to set
	 */
	public void setReferencePeriodTo(BigDecimal referencePeriodTo) {
		this.referencePeriodTo = referencePeriodTo;
	}
	/**
	 * @return the debitAmount
	 */
	public BigDecimal getDebitAmount() {
		return debitAmount;
	}
	/**
	 * @param debitAmount the debitAmount to set
	 */
	public void setDebitAmount(BigDecimal debitAmount) {
		this.debitAmount = debitAmount;
	}
	/**
	 * @return the creditAmount
	 */
	public BigDecimal getCreditAmount() {
		return creditAmount;
	}
	/**
	 * @param creditAmount the creditAmount to set
	 */
	public void setCreditAmount(BigDecimal creditAmount) {
		this.creditAmount = creditAmount;
	}
	/**
	 * @return the userModification
	 */
	public String getUserModification() {
		return userModification;
	}
	/**
	 * @param userModification the userModification to set
	 */
	public void setUserModification(String userModification) {
		this.userModification = userModification;
	}
	/**
	 * @return the dateTimeModification
	 */
	public BigDecimal getDateTimeModification() {
		return dateTimeModification;
	}
	/**
	 * @param dateTimeModification the dateTimeModification to set
	 */
	public void setDateTimeModification(BigDecimal dateTimeModification) {
		this.dateTimeModification = dateTimeModification;
	}
	/**
	 * @return the progressiveHeader
	 */
	public BigDecimal getProgressiveHeader() {
		return progressiveHeader;
	}
	/**
	 * @param progressiveHeader the progressiveHeader to set
	 */
	public void setProgressiveHeader(BigDecimal progressiveHeader) {
		this.progressiveHeader = progressiveHeader;
	}
	/**
	 * @return the progressiveId
	 */
	public BigDecimal getProgressiveID() {
		return progressiveID;
	}
	/**
	 * @param progressiveID the progressiveId to set
	 */
	public void setProgressiveID(BigDecimal progressiveID) {
		this.progressiveID = progressiveID;
	}

	public static int getSectionNumberForTxt() {
	    return sectionNumberForTxt;
    }

	@Override
    /**
     * @return the isNew
     */
    public boolean isNew() {
    	return isNew;
    }

	/**
	 * @param isNew the isNew to set
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	

	public String getFileLibrary() {
		return  SqlLibrary.getInstance().getFileLibraryName(this.TABLE);
	}

	/**
	 * The new instance comes from the no-argument constructor and setData(rs) does not read
	 * PROGTST or PROGID, so the returned record carries no keys and stays marked new.
	 */
	public ManagementF24RecordV2 create(ResultSet rs) throws SQLException {
		ManagementF24RecordV2 rV200 = new ManagementF24RecordV2();
		
		rV200.setData(rs);
		
		return rV200;
	}
	
	/**
	 * Only progressiveID changes here; progressiveHeader is used as the query parameter and is not
	 * stored.
	 */
	public void setKeysToDB(BigDecimal progressiveHeader) throws Exception {
		try {
			try (
					PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(getMaxKeysFileInstruction());
			) {
				int i = 0;
				ps.setBigDecimal(++i, ifNull(progressiveHeader) );
				
				try ( 
						ResultSet rs = ps.executeQuery();
				) {
					if(rs.next()) {					
							// MAX over a header with no rows yields SQL NULL, which becomes zero
							// and then 1; if the highest PROGID stored is 7, the record gets 8.
							setProgressiveID(Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO).add(BigDecimal.ONE) );
									
					    }
				}
			}
		} catch (Exception e) {
			// The log text joins the message and, for SQL errors, the localized message; the
			// original exception is then rethrown unchanged.
			String error = String.valueOf(e.getMessage());
			if (e instanceof SQLException)
				error = error.concat(String.valueOf(((SQLException)e).getLocalizedMessage()));
			this.log.error("Errore in valorizzazione chiavi per scrittura a DB, file ".concat(TABLE).concat(", ").concat(error), e);
			throw e;
		}
	}
	
	/**
	 * Funzione che ritorna un boolean passandogli
	 *  un progressivo del documento, un protresivo dettaglio, 
	 *  che ritona un boolean per vedere se il record
	 *   ha trovato quel documento e quel dettaglio
	 * @param progHeader
	 * @param progID
	 * @return
	 */
	private boolean getFromDB(BigDecimal progHeader, BigDecimal progID) {
		int i = 0;
		boolean r = false;
		// Exceptions are logged and rethrown unchecked; false means only that no row was found.
		try {
			// The statement is SELECT * FROM, then the table, then the shared WHERE clause, so
			// progHeader must be bound first and progID second.
			try (
					PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(new StringBuilder("SELECT * FROM ").append(getTable().concat(getWhereInstruction())).toString());
			) {
				ps.setBigDecimal(++i, ifNull(progHeader) );
				ps.setBigDecimal(++i, ifNull(progID) );
				
				try ( 
						ResultSet rs = ps.executeQuery();
				) {
					if(rs.next()) {		
						r = true;
						// Only the first matching row is copied, and only its data columns; the
						// keys stay as the caller passed them.
						setData(rs);
					    }
				}
			}
		} catch (Exception e) {
			String error = String.valueOf(e.getMessage());
			if (e instanceof SQLException)
				error = error.concat(String.valueOf(((SQLException)e).getLocalizedMessage()));
			this.log.error("Errore in reperimento dati da ".concat(TABLE).concat(", ").concat(error), e);
			throw new IllegalStateException("Errore in reperimento dati da ".concat(TABLE), e);
		}
		return r;
	}
	
	/**
	 * The three string columns are trimmed, so each must hold a non-null value in the row.
	 */
	public void setData(ResultSet rs) throws SQLException {
		setData(	rs.getBigDecimal("CODSEDE"),
					 rs.getString("CAUSCONT").trim(),
					 rs.getString("MATINPS").trim(),
					 rs.getBigDecimal("DADATA"),
					 rs.getBigDecimal("ADATA"),
					 rs.getBigDecimal("IMPODEB"),
					 rs.getBigDecimal("IMPOCRED"),
					 rs.getString("UTENTE").trim(),
					 rs.getBigDecimal("DATAORA"));
	}
	
	/**
	 * Bind order must follow the column order of getInsertInstruction or getUpdateInstruction
	 * exactly, since parameters are set by position.
	 */
	@Override
	void saveIt() throws Exception {
		int i = 0; 
		if (this.isNew) {
			try (
					PreparedStatement	ps = StatementFactory.newPreparedStatement(getInsertInstruction());
			) {
				// Eleven parameters, keys first, matching the INSERT column list PROGTST, PROGID,
				// then the data columns.
				ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
				ps.setBigDecimal(++i, ifNull(this.progressiveID));
				ps.setBigDecimal(++i, ifNull(this.headquartersCode));
				ps.setString(++i, ifNull(this.causalContribution));
				ps.setString(++i, ifNull(this.registerINPS));
				ps.setBigDecimal(++i, ifNull(this.referencePeriodFrom));
				ps.setBigDecimal(++i, ifNull(this.referencePeriodTo));
				ps.setBigDecimal(++i, ifNull(this.debitAmount));
				ps.setBigDecimal(++i, ifNull(this.creditAmount));
				ps.setString(++i, ifNull(this.userModification));
				ps.setBigDecimal(++i, ifNull(this.dateTimeModification));
				ps.execute();
			} catch (Exception e) {
				throw e;
			}
		} else {
			try( 
					PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateInstruction());	
			) {

				// The nine SET columns come first, in the order written in getUpdateInstruction.
				ps.setBigDecimal(++i, ifNull(this.headquartersCode));
				ps.setString(++i, ifNull(this.causalContribution));
				ps.setString(++i, ifNull(this.registerINPS));
				ps.setBigDecimal(++i, ifNull(this.referencePeriodFrom));
				ps.setBigDecimal(++i, ifNull(this.referencePeriodTo));
				ps.setBigDecimal(++i, ifNull(this.debitAmount));
				ps.setBigDecimal(++i, ifNull(this.creditAmount));
				ps.setString(++i, ifNull(this.userModification));
				ps.setBigDecimal(++i, ifNull(this.dateTimeModification));

				// The keys go last because the WHERE clause is appended after the SET list.
				ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
				ps.setBigDecimal(++i, ifNull(this.progressiveID));

				ps.execute();
			} catch (Exception e) {
				throw e;
			}
		}
	}

    /**
     * Deletes every row whose PROGTST equals this record's header, whatever its PROGID; an SQL
     * error is rethrown wrapped, with the header value in the message.
     */
    public void deleteRecordForProgHeader() throws SQLException 
	{
    	    	
		String	instr = getDeleteInstruction()+" WHERE PROGTST = ?" ;
		try 
		{
			try (
					PreparedStatement ps= StatementFactory.newPreparedStatement(instr);
			) 
			{	
				int i = 0;
				ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
				ps.executeUpdate();
				
			}
		}
		catch (SQLException e)
		{
			throw new SQLException("Errore in cancellazione file F24V2 per progressivo testata: "+progressiveHeader, e);
		}
		
	}
	
    
    /**
     * Deletes at most the one row matching both keys; an SQL error is rethrown wrapped, with both
     * key values in the message.
     */
    public void deleteRecord() throws SQLException 
	{
    	    	
		String	instr = getDeleteInstruction()+getWhereInstruction() ;
		try 
		{
			try (
					PreparedStatement ps= StatementFactory.newPreparedStatement(instr);
			) 
			{	
				int i = 0;
				ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
				ps.setBigDecimal(++i, ifNull(this.progressiveID));
				ps.executeUpdate();
				
			}
		}
		catch (SQLException e)
		{
			throw new SQLException("Errore in cancellazione file F24V2 per progressivo testata: "+progressiveHeader+", progressivo  ID: "+progressiveID, e);
		}
		
	}
	
	/***********INSTRUCTION****************/		

	@Override
	String getTable() {
		// Each SQL string below is built on this name, so changing it moves every read, write and
		// delete together.
		return this.getFileLibrary();
	}

	/**
	 * Yields one row even when the header has no details, because MAX with no GROUP BY always
	 * returns one row.
	 */
	public String getMaxKeysFileInstruction() {
		return new StringBuilder(
				"SELECT MAX(PROGID) AS PROGID FROM ").append(getTable()).append(" WHERE PROGTST = ? ").toString();
	}	
	
	/**
	 * Starts with a space because callers append it directly after a table name or SET list;
	 * header binds first, then ID.
	 */
	public String getWhereInstruction() {
		return new StringBuilder(
				" WHERE PROGTST = ? AND PROGID = ?").toString();
	}
	
	/**
	 * Column order here fixes the parameter order used in the insert branch of saveIt.
	 */
	public String getInsertInstruction() {
		return new StringBuilder(
				"INSERT INTO ").append(getTable())
				.append("(PROGTST, PROGID, CODSEDE, CAUSCONT, MATINPS, DADATA, ADATA, IMPODEB, IMPOCRED, ")
                .append(" UTENTE, DATAORA) VALUES(")	
		        .append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();
	}

	/**
	 * Nine SET parameters followed by the two WHERE keys, eleven in total.
	 */
	public String getUpdateInstruction() {
		return new StringBuilder(
				"UPDATE ")
		         .append(getTable())
		         .append(" SET CODSEDE = ?, CAUSCONT = ?, MATINPS = ?, DADATA = ?,")
		         .append(" ADATA = ?, IMPODEB = ?, IMPOCRED = ?,")
		         .append(" UTENTE = ?, DATAORA = ?")	
		         .append(getWhereInstruction()).toString();
	}
	
	
	/**
	 * Has no WHERE of its own; each delete method appends its own condition before running it.
	 */
	public String getDeleteInstruction() {
		return new StringBuilder(
				"DELETE FROM ").append(getTable()).toString();
	}
	

}
