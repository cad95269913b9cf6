/*
 * Maps one row of table F24V600F to an entity. Each row is keyed by a header progressive (PROGTST)
 * and a row progressive (PROGID), and the entity can be loaded, numbered, inserted or updated, and
 * deleted. The two-key constructor loads the row through getFromDB and marks the object new when
 * no row exists. saveIt then picks an INSERT or an UPDATE from that flag, and setKeysToDB computes
 * the next free PROGID under a header. All SQL is built on the library-qualified table name from
 * SqlLibrary, and every statement binds its parameters in the exact column order of its text.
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

public class ManagementF24RecordV6 extends FiscalityEntity
{
	private final Logger      log     = Logger.getLogger( ManagementF24RecordV6.class );
	/**
	 * Bare table name; getFileLibrary asks SqlLibrary for its library-qualified form, which every
	 * statement in this class uses through getTable.
	 */
	private final String      TABLE   = "F24V600F";   //tabella contenente i record V6

	private BigDecimal    institutionCode, locationCode, debitAmount, creditAmount, dateTimeModification;
	private BigDecimal    progressiveHeader, progressiveID, referencePeriodFrom, referencePeriodTo;
	private String        headquartersCode, contributionCausal, userModification;

	/**
	 * Chooses INSERT (true) or UPDATE (false) in saveIt; each constructor sets it and setNew can
	 * change it later.
	 */
	private boolean isNew;

	/**
	 * Static, so shared by every instance; in this class it is only read, through
	 * getSectionNumberForTxt.
	 */
	private static int      sectionNumberForTxt   = 2;    //sezione record per inserimento testo

	public ManagementF24RecordV6() { this.isNew      = true; }

	/**
	 * Sets only the header key and marks the object as existing without reading the database;
	 * deleteRecordForProgHeader needs nothing more than this key.
	 */
	public ManagementF24RecordV6( BigDecimal progressiveHeader )
	{
		setProgressiveHeader( progressiveHeader );
		this.isNew = false;
	}

	/**
	 * 
	 * @param progressiveHeader BigDecimal chiave primaria 1
	 * @param progressiveID BigDecimal chiave primaria 2
	 * 
	 * se non trovo record in db, isNew = true
	 */
	public ManagementF24RecordV6( BigDecimal progressiveHeader, BigDecimal progressiveID )
	{
		setProgressiveHeader( progressiveHeader );
		setProgressiveID( progressiveID );
		// Read errors are logged in getFromDB and rethrown as an unchecked exception, so a record
		// that could not be read is never treated as new.
		this.isNew = ! getFromDB( progressiveHeader, progressiveID );
	}

	/**
	 * Copies the ten non-key columns; the keys PROGTST and PROGID are never set here.
	 */
	private void setData( BigDecimal institutionCode, String headquartersCode, String contributionCausal, BigDecimal locationCode,
			BigDecimal referencePeriodFrom, BigDecimal referencePeriodTo, BigDecimal debitAmount, BigDecimal creditAmount,
			String userModification, BigDecimal dateTimeModification )
	{

		setInstitutionCode( institutionCode );
		setHeadquartersCode( headquartersCode );
		setContributionCausal( contributionCausal );
		setLocationCode( locationCode );
		setReferencePeriodFrom( referencePeriodFrom );
		setReferencePeriodTo( referencePeriodTo );
		setDebitAmount( debitAmount );
		setCreditAmount( creditAmount );
		setUserModification( userModification );
		setDateTimeModification( dateTimeModification );

	}

	public BigDecimal getInstitutionCode()                 { return institutionCode; }   
	public void       setInstitutionCode(BigDecimal institutionCode) { this.institutionCode = institutionCode; }

	public String getHeadquartersCode()                    { return headquartersCode; }   
	public void   setHeadquartersCode(String headquartersCode) { this.headquartersCode = headquartersCode; }

	public String getContributionCausal()                  { return contributionCausal; }   
	public void   setContributionCausal(String contributionCausal) { this.contributionCausal = contributionCausal; }

	public BigDecimal getLocationCode()                           { return locationCode; }   
	public void       setLocationCode(BigDecimal locationCode) { this.locationCode = locationCode; }

	public BigDecimal getReferencePeriodFrom()                          { return referencePeriodFrom; }   
	public void       setReferencePeriodFrom(BigDecimal referencePeriodFrom) { this.referencePeriodFrom = referencePeriodFrom; }

	public BigDecimal getReferencePeriodTo()                          { return referencePeriodTo; }   
	public void       setReferencePeriodTo(BigDecimal referencePeriodTo) { this.referencePeriodTo = referencePeriodTo; }

	public BigDecimal getDebitAmount()                       { return debitAmount; }   
	public void       setDebitAmount(BigDecimal debitAmount) { this.debitAmount = debitAmount; }

	public BigDecimal getCreditAmount()                        { return creditAmount; }   
	public void       setCreditAmount(BigDecimal creditAmount) { this.creditAmount = creditAmount; }

	public String getUserModification()                     { return userModification; }   
	public void   setUserModification(String userModification) { this.userModification = userModification; }

	public BigDecimal getDateTimeModification()                            { return dateTimeModification; }   
	public void       setDateTimeModification(BigDecimal dateTimeModification) { this.dateTimeModification = dateTimeModification; }

	public BigDecimal getProgressiveHeader()                            { return progressiveHeader; }   
	public void       setProgressiveHeader(BigDecimal progressiveHeader) { this.progressiveHeader = progressiveHeader; }   

	public BigDecimal getProgressiveID()                       { return progressiveID; }   
	public void       setProgressiveID(BigDecimal progressiveID) { this.progressiveID = progressiveID; }   

	public static int getSectionNumberForTxt() { return sectionNumberForTxt; }

	@Override
	public boolean isNew( ) { return isNew; }

	public void setNew( boolean isNew ) { this.isNew = isNew; }

	public String getFileLibrary() { return SqlLibrary.getInstance().getFileLibraryName(TABLE); }

	/**
	 * Builds a fresh instance from the row rs is positioned on; the no-argument constructor marks
	 * it new, and because setData reads no key columns the result has null header and ID keys.
	 */
	public ManagementF24RecordV6 create( final ResultSet rs ) throws SQLException
	{
		final ManagementF24RecordV6 rV6 = new ManagementF24RecordV6();
		rV6.setData( rs );

		return rV6;
	}

	/**
	 * Fixed-width text layout: each constant gives a field width and the type used to format it;
	 * widths sum to 4+5+4+9+6+6+15+15 = 64 characters.
	 */
	public enum ManagementF24RecordV6EnumFirst implements ManagementF24CreateTextJob.TableField
	{
		CODENTE( 4, BigDecimal.class ),       // chiave primaria proveniente da chiave F24 v1
		CODSEDE( 5, String.class ),           // chiave primaria proveniente da chiave F24 v1
		CAUSCONT( 4, String.class ),          // causale contributo
		CODPOS( 9, BigDecimal.class ),        // codice ufficio/codice INPS
		DADATA( 6, ManagementF24CreateTextFileJob.AnnoMese.class ),          // da periodo di rif.
		ADATA( 6, ManagementF24CreateTextFileJob.AnnoMese.class ),           // a   periodo di rif.
		IMPODEB( 15, BigDecimal.class ),      // importo a debito
		IMPOCRED( 15, BigDecimal.class );     // importo a credito

		private int   length;
		private Class<?> type;

		ManagementF24RecordV6EnumFirst( final int length, final Class<?> type ) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() { return length; }

		@Override
		public Class<?> getType() { return type; }
	}

	/**
	 * Same fields as ManagementF24RecordV6EnumFirst without the leading CODENTE, so widths sum to
	 * 64 - 4 = 60 characters.
	 */
	public enum ManagementF24RecordV6Enum implements ManagementF24CreateTextJob.TableField
	{                     
		CODSEDE( 5, String.class ),           // chiave primaria proveniente da chiave F24 v1
		CAUSCONT( 4, String.class ),          // causale contributo
		CODPOS( 9, BigDecimal.class ),        // codice ufficio/codice INPS
		DADATA( 6, ManagementF24CreateTextFileJob.AnnoMese.class ),          // da periodo di rif.
		ADATA( 6, ManagementF24CreateTextFileJob.AnnoMese.class ),           // a   periodo di rif.
		IMPODEB( 15, BigDecimal.class ),          // importo a debito
		IMPOCRED( 15, BigDecimal.class );         // importo a credito

		private int   length;
		private Class<?> type;

		ManagementF24RecordV6Enum( final int length, final Class<?> type ) {
			this.length = length;
			this.type = type;
		}

		@Override
		public int getLength() { return length; }

		@Override
		public Class<?> getType() { return type; }
	}

	/**
	 * setta i dati del record da inviare per immagazzinarli a DB		
	 *  utilizza il max id per progressivo testata corrente, è collegato al chiamante, +1
	 *  
	 * @param progressiveHeader
	 * @throws Exception
	 */
	public void setKeysToDB( BigDecimal progressiveHeader ) throws Exception
	{
		// Exceptions raised while preparing or binding this statement propagate without passing
		// through the log call below, which only covers execution and reading.
		try ( PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement( getMaxKeysFileInstruction() ) )
		{
			int z = 0;
			ps.setBigDecimal( ++z, ifNull(progressiveHeader) );

			try ( ResultSet rs = ps.executeQuery( ) ) {
				// An aggregate with no matching rows still returns one row holding NULL, which
				// Optional turns into zero, so the first ID under a header is 1; an existing
				// maximum of 7 gives 8. Only progressiveID changes; the header field keeps
				// whatever value it had.
				if( rs.next() ) {
					this.setProgressiveID((Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO)).add(BigDecimal.ONE));
				}
			}
			catch ( Exception e ) {
				final String message = String.valueOf(e.getMessage());
				log.error( "Errore in valorizzazione chiavi per scrittura a DB, file ".concat(TABLE).concat(", ").concat(message), e );
				throw e;
			}
		}
	}

	private boolean getFromDB( BigDecimal progressiveHeader, BigDecimal progressiveID )
	{
		boolean answer = false;

		try
		{
			int z = 0;

			// The placeholders come from getWhereInstruction, so PROGTST is bound first and PROGID
			// second.
			try ( PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement( new StringBuilder("SELECT * FROM ").append(getTable().concat(getWhereInstruction())).toString() ) ) {   
				ps.setBigDecimal( ++z, ifNull(progressiveHeader ));
				ps.setBigDecimal( ++z, ifNull(progressiveID ));

				try ( ResultSet rs = ps.executeQuery( ) ) {

					// Only the first matching row is copied into this object; the key fields keep
					// the values the constructor set.
					if( rs.next() )
					{
						answer = true;
						setData( rs );
					}
				}
			}
		}
		catch ( Exception e ) {
			final String message = String.valueOf(e.getMessage());
			// Errors are logged and rethrown unchecked; false means only that no row was found.
			log.error( "Errore in reperimento dati da ".concat(TABLE).concat(", ").concat(message), e );
			throw new IllegalStateException( "Errore in reperimento dati da ".concat(TABLE), e );
		}

		return answer;
	}

	public void setData( final ResultSet rs ) throws SQLException 
	{
		// CODSEDE, CAUSCONT and UTENTE are trimmed of surrounding blanks; a NULL in any of these
		// three columns makes trim throw NullPointerException. Key columns are not read.
		setData(  rs.getBigDecimal("CODENTE"), 
				rs.getString( "CODSEDE" ).trim(), 
				rs.getString( "CAUSCONT" ).trim(), 
				rs.getBigDecimal("CODPOS"), 
				rs.getBigDecimal("DADATA"), 
				rs.getBigDecimal("ADATA"), 
				rs.getBigDecimal("IMPODEB"), 
				rs.getBigDecimal("IMPOCRED"), 
				rs.getString( "UTENTE" ).trim(), 
				rs.getBigDecimal("DATAORA") );

	}

	/**
	 * inserisce o modifica in db
	 * @throws Exception
	 */
	@Override
	void saveIt() throws Exception
	{
		int z = 0;

		// The insert binds the two keys first, matching the column list of getInsertInstruction;
		// reordering these calls would store values in the wrong columns.
		if( isNew )  //db inserting
		{
			try( PreparedStatement ps = StatementFactory.newPreparedStatement( getInsertInstruction() ) )
			{
				ps.setBigDecimal ( ++z, ifNull(progressiveHeader) ); 
				ps.setBigDecimal ( ++z, ifNull(progressiveID) );     
				ps.setBigDecimal ( ++z, ifNull(institutionCode) );     
				ps.setString     ( ++z, ifNull(headquartersCode) );     
				ps.setString     ( ++z, ifNull(contributionCausal) );     
				ps.setBigDecimal ( ++z, ifNull(locationCode) );
				ps.setBigDecimal ( ++z, ifNull(referencePeriodFrom) );     
				ps.setBigDecimal ( ++z, ifNull(referencePeriodTo) );     
				ps.setBigDecimal ( ++z, ifNull(debitAmount) );     
				ps.setBigDecimal ( ++z, ifNull(creditAmount) );     
				ps.setString     ( ++z, ifNull(userModification) );     
				ps.setBigDecimal ( ++z, ifNull(dateTimeModification) );     

				ps.execute( );
			}
			catch ( Exception e ) { throw e; }
		}
		else     //db updating
		{
			// The update binds the ten data fields for the SET clause and then the two keys for
			// the WHERE clause, so both keys must already be set; an update that matches no row
			// changes nothing and raises no error.
			try( PreparedStatement ps = StatementFactory.newPreparedStatement( getUpdateInstruction() ) )
			{
				ps.setBigDecimal ( ++z, ifNull(institutionCode) );     
				ps.setString     ( ++z, ifNull(headquartersCode) );     
				ps.setString     ( ++z, ifNull(contributionCausal) );     
				ps.setBigDecimal ( ++z, ifNull(locationCode) );
				ps.setBigDecimal ( ++z, ifNull(referencePeriodFrom) );     
				ps.setBigDecimal ( ++z, ifNull(referencePeriodTo) );     
				ps.setBigDecimal ( ++z, ifNull(debitAmount) );     
				ps.setBigDecimal ( ++z, ifNull(creditAmount) );     
				ps.setString     ( ++z, ifNull(userModification) );     
				ps.setBigDecimal ( ++z, ifNull(dateTimeModification) );     
				ps.setBigDecimal ( ++z, ifNull(progressiveHeader) ); 
				ps.setBigDecimal ( ++z, ifNull(progressiveID) );     

				ps.execute( );
			}
			catch ( Exception e ) { throw e; }
		}
	} // saveIt

	/**
	 * cancella tutti i record relativi al progressivo testata.
	 */
	public void deleteRecordForProgHeader() throws SQLException
	{
		// Removes every row under the current header, whatever its PROGID; only progressiveHeader
		// needs to be set.
		final String deleteInstruction = new StringBuilder(getDeleteInstruction()).append(" WHERE PROGTST = ?").toString();

		try( PreparedStatement ps = StatementFactory.newPreparedStatement( deleteInstruction ) )
		{
			int z = 0;
			ps.setBigDecimal( ++z, ifNull(progressiveHeader) ); 
			ps.executeUpdate( );
		}
		catch ( SQLException ex )
		{
			// The new exception keeps the original as its cause and adds the header value to the
			// message.
			throw new SQLException("Errore in cancellazione file F24V6 per progressivo testata: ".concat(String.valueOf(getProgressiveHeader())),ex);
		}
	}

	public void deleteRecord() throws SQLException
	{
		// Deletes the single row identified by both keys, using the same WHERE text as reads and
		// updates.
		final String deleteInstruction = new StringBuilder( getDeleteInstruction() ).append( getWhereInstruction() ).toString();

		try( PreparedStatement ps = StatementFactory.newPreparedStatement( deleteInstruction ) )
		{
			int z = 0;
			ps.setBigDecimal( ++z, ifNull(progressiveHeader) ); 
			ps.setBigDecimal( ++z, ifNull(progressiveID) );     
			ps.executeUpdate();
		}
		catch ( SQLException ex )
		{
			throw new SQLException("Errore in cancellazione file F24V6 per progressivo testata: ".concat(String.valueOf(getProgressiveHeader())).concat(", progressivo id: ").concat(String.valueOf(getProgressiveID())), ex);
		}
	}

	@Override
	String getTable() { return getFileLibrary(); }

	public String getMaxKeysFileInstruction()
	{
		// MAX(PROGID) is aliased back to PROGID so setKeysToDB can read it by that column name.
		return new StringBuilder("SELECT MAX(PROGID) AS PROGID FROM ").append(getTable()).append( " WHERE PROGTST = ? " ).toString();
	}

	public String getWhereInstruction()
	{
		// Leading and trailing blanks let this text be appended directly after a table name or a
		// SET list; every caller binds the header before the ID.
		return " WHERE PROGTST = ? AND PROGID = ? ";
	}

	public String getInsertInstruction()
	{
		// Twelve columns and twelve placeholders, in the same order saveIt binds them for a new
		// record.
		return new StringBuilder("INSERT INTO ").append(getTable()).
				append("(PROGTST, PROGID, CODENTE, CODSEDE, CAUSCONT, CODPOS, DADATA, ADATA,").
				append(" IMPODEB, IMPOCRED, ").
				append(" UTENTE, DATAORA) VALUES(").
				append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();
	}

	public String getUpdateInstruction()
	{
		// Ten SET placeholders followed by the two WHERE placeholders give twelve parameters,
		// bound in this order by saveIt.
		return new StringBuilder("UPDATE ").append(getTable()).
				append(" SET CODENTE = ?, CODSEDE = ?, CAUSCONT = ?, CODPOS = ?, DADATA = ?, ADATA = ?,").
				append(" IMPODEB = ?, IMPOCRED = ?,").
				append(" UTENTE = ?, DATAORA = ?").append(getWhereInstruction()).toString();
	}

	/**
	 * Carries no WHERE clause of its own; each delete method appends the one it needs.
	 */
	public String getDeleteInstruction() { return new StringBuilder("DELETE FROM ").append(getTable()).toString(); }
}
