/*
 * Maps one detail row of the F24V100F table, keyed by PROGTST and PROGID, to a mutable object and
 * reads, writes and deletes it through JDBC prepared statements from StatementFactory. The isNew
 * flag decides whether saveIt issues an INSERT or an UPDATE. The two-key constructor sets that
 * flag by trying a read first, while a caller building a fresh row can use setKeysToDB to take the
 * next PROGID under a header before saving. SQL text comes from the get*Instruction helpers, and
 * every method binds parameters positionally in the same order as the columns and placeholders
 * those helpers produce. The two nested enums list columns, each with a length and Java type,
 * through the TableField interface of ManagementF24CreateTextJob.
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

public class ManagementF24RecordV1 extends FiscalityEntity {

    /**
     * Each constant pairs a column name of this table with a length and a Java type, returned
     * through getLength and getType. The set covers the data columns read by setData(rs) except
     * CODUFFI, CODATTO, UTENTE and DATAORA.
     */
    public enum ManagementF24RecordV1Enum implements ManagementF24CreateTextJob.TableField {

        CODTRIB         (4, String.class),
        NUMCER          (16, String.class),
        RATREGPROV      (4, String.class),
        ANNORIF         (4, BigDecimal.class),
        IMPODEB         (15, BigDecimal.class),
        IMPOCRED        (15, BigDecimal.class);
        
        private int length;
        private Class<?> type;

        private ManagementF24RecordV1Enum(int length, Class<?> type) {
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

    // Come ManagementF24RecordV1Enum, con in testa CODUFFI e CODATTO
    public enum ManagementF24RecordV1EnumFirst implements ManagementF24CreateTextJob.TableField {

        CODUFFI         (3, String.class),
        /**
         * CODATTO is typed BigDecimal, matching the deedCode field and the getBigDecimal read in
         * setData(rs); the six constants after it keep the same lengths and types as in
         * ManagementF24RecordV1Enum.
         */
        CODATTO         (11, BigDecimal.class), 

        CODTRIB         (4, String.class),
        NUMCER          (16, String.class),
        RATREGPROV      (4, String.class),
        ANNORIF         (4, BigDecimal.class),
        IMPODEB         (15, BigDecimal.class),
        IMPOCRED        (15, BigDecimal.class);

        private int length;
        private Class<?> type;

        private ManagementF24RecordV1EnumFirst(int length, Class<?> type) {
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

    /**
     * Used only by setKeysToDB and getFromDB; the delete methods report failures by wrapping the
     * exception instead of logging.
     */
    private final Logger log = Logger.getLogger(ManagementF24RecordV1.class);

    /**
     * Logical name handed to SqlLibrary and used in log and exception text; the SQL itself uses
     * the resolved name from getTable.
     */
    private final String TABLE = "F24V100F";

    private String financialOfficeCode;
    private BigDecimal deedCode;
    private String taxCode;
    private String certificationNumber;
    private String installmentRegionProvince;
    private BigDecimal referenceYear;
    private BigDecimal debitAmount;
    private BigDecimal creditAmount;
    /**
     * UTENTE and DATAORA are written from these two fields as they stand; nothing in this class
     * fills them in before saveIt.
     */
    private String userModification;
    private BigDecimal dateTimeModification;

    /**
     * Together these form the row key bound to PROGTST and PROGID in every WHERE clause and in the
     * INSERT.
     */
    private BigDecimal progressiveHeader;
    private BigDecimal progressiveID;

    /**
     * True selects the INSERT branch of saveIt, false the UPDATE branch.
     */
    private boolean isNew;

    /**
     * Static and not final, so the value is shared by every instance and exposed only through
     * getSectionNumberForTxt.
     */
    private static int sectionNumberForTxt = 6;

    /**
     * Starts with every field null and isNew true; create(ResultSet) builds records this way.
     */
    public ManagementF24RecordV1() {
        this.isNew = true;
    }

    /**
     * Marks the record as existing without reading the database, so a later saveIt issues an
     * UPDATE for PROGTST = header and whatever PROGID has been set, overwriting the data columns
     * with this object's current values.
     */
    public ManagementF24RecordV1(BigDecimal progressiveHeader) {
        this.setProgressiveHeader(progressiveHeader);
        this.isNew = false;
    }

    public ManagementF24RecordV1(BigDecimal progressiveHeader, BigDecimal progressiveID) {
        this.setProgressiveHeader(progressiveHeader);
        this.setProgressiveID(progressiveID);
        // getFromDB returns false when no row matches, and this record is then marked new, so
        // saveIt will INSERT rather than UPDATE. A failed read throws an unchecked exception.
        this.isNew = !getFromDB(progressiveHeader, progressiveID);
    }

    /**
     * Argument order follows the column order of the table's data columns, CODUFFI through
     * DATAORA, and setData(rs) relies on it when passing the values it reads.
     */
    private void setData(
        String financialOfficeCode, BigDecimal deedCode, String taxCode, String certificationNumber, 
        String installmentRegionProvince, BigDecimal referenceYear, BigDecimal debitAmount, BigDecimal creditAmount, 
        String userModification, BigDecimal dateTimeModification
    ) {
        setFinancialOfficeCode(financialOfficeCode);
        setDeedCode(deedCode);
        setTaxCode(taxCode);
        setCertificationNumber(certificationNumber);
        setInstallmentRegionProvince(installmentRegionProvince);
        setReferenceYear(referenceYear);
        setDebitAmount(debitAmount);
        setCreditAmount(creditAmount);
        setUserModification(userModification);
        setDateTimeModification(dateTimeModification);
    }

    public String getFinancialOfficeCode() {
        return financialOfficeCode;
    }

    public void setFinancialOfficeCode(String financialOfficeCode) {
        this.financialOfficeCode = financialOfficeCode;
    }

    public BigDecimal getDeedCode() {
        return deedCode;
    }

    public void setDeedCode(BigDecimal deedCode) {
        this.deedCode = deedCode;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public String getCertificationNumber() {
        return certificationNumber;
    }

    public void setCertificationNumber(String certificationNumber) {
        this.certificationNumber = certificationNumber;
    }

    public String getInstallmentRegionProvince() {
        return installmentRegionProvince;
    }

    public void setInstallmentRegionProvince(String installmentRegionProvince) {
        this.installmentRegionProvince = installmentRegionProvince;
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
        return this.isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
    
    /**
     * Resolves the name of F24V100F through the shared SqlLibrary instance on each call; getTable
     * delegates here, so every statement built by this class uses the result.
     */
    public String getFileLibrary() {
    	return SqlLibrary.getInstance().getFileLibraryName(TABLE);
    }
    
	/**
	 * The returned record has isNew true and null progressive keys, because setData(rs) reads only
	 * the data columns and never PROGTST or PROGID.
	 */
	public ManagementF24RecordV1 create(ResultSet rs) throws SQLException {
		ManagementF24RecordV1 rV1 = new ManagementF24RecordV1();
		rV1.setData(rs);
		return rV1;
	}

    /**
     * Assigns only progressiveID; the header passed in is used for the query but not stored, so
     * progressiveHeader must be set on this record separately before saving.
     */
    public void setKeysToDB(BigDecimal progressiveHeader) throws Exception {

        int incremental = 0;

        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(getMaxKeysFileInstruction())) {

            ps.setBigDecimal(++incremental, ifNull(progressiveHeader));

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // MAX over no matching rows yields NULL, which becomes zero here, so the first
                    // row under a header gets PROGID 1; if the highest existing PROGID is 7, the
                    // new one is 8.
                    setProgressiveID(
                        Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO).add(BigDecimal.ONE)
                    );
                }
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" rather than failing; for
            // SQLExceptions the localized message is appended as well.
            String error = String.valueOf(e.getMessage());
            if (e instanceof SQLException)  
                error = error.concat(String.valueOf(((SQLException) e).getLocalizedMessage()));
            log.error("Errore in valorizzazione chiavi per scrittura a DB, file ".concat(TABLE).concat(", ").concat(error), e);
            // The original exception is rethrown after logging, so the caller sees the same
            // checked type.
            throw e;
        }
    }

    /**
     * Returns true and copies the data columns into this object only when a row with both keys
     * exists; any failure is logged and rethrown unchecked as IllegalStateException.
     */
    private boolean getFromDB(BigDecimal progressiveHeader, BigDecimal progressiveID) {

        boolean retVal = false;
        int incremental = 0;

       
        // The WHERE clause supplies two placeholders, bound below in the order PROGTST then
        // PROGID.
        try (PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement(new StringBuilder("SELECT * FROM ").append(getTable().concat(getWhereInstruction())).toString())) {

            readSt.setBigDecimal(++incremental, ifNull(progressiveHeader));
            readSt.setBigDecimal(++incremental, ifNull(progressiveID));

            try (ResultSet rs = readSt.executeQuery()) {
                if (rs.next()) {
                    retVal = true;
                    this.setData(rs);
                }
            }
        } catch (Exception e) {
            String error = String.valueOf(e.getMessage());
            if (e instanceof SQLException)  
                error = error.concat(String.valueOf(((SQLException) e).getLocalizedMessage()));
            log.error("Errore in reperimento dati da ".concat(TABLE).concat(", ").concat( error), e);
            throw new IllegalStateException("Errore in reperimento dati da ".concat(TABLE), e);
        }

        return retVal;
    }

	/**
	 * String columns are trimmed directly, so a NULL in CODUFFI, CODTRIB, NUMCER, RATREGPROV or
	 * UTENTE raises a NullPointerException here; numeric columns may be null.
	 */
	public void setData(ResultSet rs) throws SQLException {

        setData(
                rs.getString("CODUFFI").trim(),
                rs.getBigDecimal("CODATTO"),
                rs.getString("CODTRIB").trim(),
                rs.getString("NUMCER").trim(),
                rs.getString("RATREGPROV").trim(),
                rs.getBigDecimal("ANNORIF"),
                rs.getBigDecimal("IMPODEB"),
                rs.getBigDecimal("IMPOCRED"),
                rs.getString("UTENTE").trim(),
                rs.getBigDecimal("DATAORA")
        );
    }

	@Override
	void saveIt() throws Exception {

        int incremental = 0;

        // The twelve bindings must follow the column list of getInsertInstruction exactly: the two
        // keys first, then the ten data columns.
        if (isNew) {
            try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertInstruction())) {
                ps.setBigDecimal(++incremental, ifNull(progressiveHeader));
                ps.setBigDecimal(++incremental, ifNull(progressiveID));
                ps.setString(++incremental, ifNull(financialOfficeCode));
                ps.setBigDecimal(++incremental, ifNull(deedCode));
                ps.setString(++incremental, ifNull(taxCode));
                ps.setString(++incremental, ifNull(certificationNumber));
                ps.setString(++incremental, ifNull(installmentRegionProvince));
                ps.setBigDecimal(++incremental, ifNull(referenceYear));
                ps.setBigDecimal(++incremental, ifNull(debitAmount));
                ps.setBigDecimal(++incremental, ifNull(creditAmount));
                ps.setString(++incremental, ifNull(userModification));
                ps.setBigDecimal(++incremental, ifNull(dateTimeModification));
                ps.execute();
            } catch (Exception e) {
                throw e;
            }
        } else {
            // In the UPDATE the ten SET values come first and the two keys last, matching the
            // placeholders of getUpdateInstruction followed by getWhereInstruction.
            try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateInstruction())) {
                ps.setString(++incremental, ifNull(financialOfficeCode));
                ps.setBigDecimal(++incremental, ifNull(deedCode));
                ps.setString(++incremental, ifNull(taxCode));
                ps.setString(++incremental, ifNull(certificationNumber));
                ps.setString(++incremental, ifNull(installmentRegionProvince));
                ps.setBigDecimal(++incremental, ifNull(referenceYear));
                ps.setBigDecimal(++incremental, ifNull(debitAmount));
                ps.setBigDecimal(++incremental, ifNull(creditAmount));
                ps.setString(++incremental, ifNull(userModification));
                ps.setBigDecimal(++incremental, ifNull(dateTimeModification));
                ps.setBigDecimal(++incremental, ifNull(progressiveHeader));
                ps.setBigDecimal(++incremental, ifNull(progressiveID));
                ps.execute();
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Deletes every row under this header, whatever its PROGID; progressiveID is not used here.
     */
    public void deleteRecordForProgHeader() throws SQLException {
        String instruction = getDeleteInstruction() + " WHERE PROGTST = ?";
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(instruction)) {
            int incremental = 0;
            ps.setBigDecimal(++incremental, ifNull(progressiveHeader));
            ps.executeUpdate();
        } catch (SQLException ex) {
            // The SQLException is wrapped in a new one carrying the header value, with the
            // original kept as its cause.
            throw new SQLException("Errore in cancellazione file F24V1 per progressivo testata: " + progressiveHeader, ex);
        }
    }
    

    /**
     * Removes at most the single row matching both keys; executeUpdate's row count is discarded,
     * so a missing row passes silently.
     */
    public void deleteRecord() throws SQLException {
        String instruction = getDeleteInstruction() + getWhereInstruction();
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(instruction)  ) {
            int incremental = 0;
            ps.setBigDecimal(++incremental, ifNull(progressiveHeader));
            ps.setBigDecimal(++incremental, ifNull(progressiveID));
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new SQLException("Errore in cancellazione file F24V1 per progressivo testata: " + progressiveHeader + ", progressivo ID: " + progressiveID, ex);
        }
    }

    /**
     * Every statement in this class builds its table name from this method rather than from TABLE
     * directly.
     */
    @Override
    String getTable() {
        return getFileLibrary();
    }

    /**
     * Used by setKeysToDB with one placeholder for PROGTST; the alias PROGID is the column label
     * that method reads.
     */
    public String getMaxKeysFileInstruction() {
        return new StringBuilder("SELECT  MAX(PROGID) AS PROGID FROM ").append(getTable()).append(" WHERE PROGTST = ?").toString();
    }

    /**
     * Shared by getFromDB, getUpdateInstruction and deleteRecord, each of which binds PROGTST
     * first and PROGID second.
     */
    public String getWhereInstruction() {
        return " WHERE PROGTST = ? AND PROGID = ?";
    }

    /**
     * Twelve columns and twelve placeholders; adding a column means changing both lists and the
     * INSERT binding sequence in saveIt together.
     */
    public String getInsertInstruction() {
        return new StringBuilder("INSERT INTO ").append(getTable())
                .append("(PROGTST, PROGID, CODUFFI, CODATTO, CODTRIB, NUMCER, RATREGPROV,")
                .append(" ANNORIF, IMPODEB, IMPOCRED,")
                .append(" UTENTE, DATAORA) VALUES(")
                .append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                .toString();
    }

    /**
     * Ten SET placeholders followed by the two from the WHERE clause, twelve parameters in all.
     */
    public String getUpdateInstruction() {
        return new StringBuilder("UPDATE ").append(getTable())
                .append(" SET CODUFFI = ?, CODATTO = ?, CODTRIB = ?, NUMCER = ?, RATREGPROV = ?,")
                .append(" ANNORIF = ?, IMPODEB = ?, IMPOCRED = ?,")
                .append(" UTENTE = ?, DATAORA = ?")
                .append(getWhereInstruction())
                .toString();
    }

    /**
     * Carries no WHERE clause; both delete methods append their own condition before executing.
     */
    public String getDeleteInstruction() {
    	return new StringBuilder("DELETE FROM ").append(getTable()).toString();
    }

}
