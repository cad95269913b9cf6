/*
 * Maps one row of the F24V300F table, keyed by PROGTST and PROGID, to this object and reads,
 * inserts, updates and deletes it through prepared statements whose SQL is built by the
 * get*Instruction methods. The two-key constructor loads the row and sets isNew from whether it
 * was found, and saveIt later uses isNew to choose INSERT or UPDATE. setKeysToDB assigns the next
 * PROGID under a header before a new row is saved. The nested enum gives the data column names
 * read from a ResultSet, along with the lengths and types exposed through
 * ManagementF24CreateTextJob.TableField.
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

public class ManagementF24RecordV3 extends FiscalityEntity {
    private final Logger log = Logger.getLogger(ManagementF24RecordV3.class);

    /**
     * setData(ResultSet) reads each constant's name() as a column label, so renaming a constant
     * changes which column is read; length and type are only returned through the TableField
     * getters.
     */
    public enum ManagementF24RecordV3Enum implements ManagementF24CreateTextJob.TableField {
        CODREG(2, BigDecimal.class), // Codice ente o codice regione di versamento
        CODTRIB(4, String.class), // Codice tributo per il versamento unitario
        RATEA(4, String.class), // Rateazione/mese di riferimento
        ANNORIF(4, BigDecimal.class), // Anno di riferimento
        IMPODEB(15, BigDecimal.class), // Importo a debito versato
        IMPOCRED(15, BigDecimal.class); // Importo a credito compensato

        private int length;
        private Class<?> type;

        ManagementF24RecordV3Enum(int length, Class<?> type) {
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
     * Used as the lookup key passed to SqlLibrary and in log and error texts; the SQL itself uses
     * getTable().
     */
    private final String TABLE = "F24V300F";

    // DB record values
    private BigDecimal regionCode; // Codice ente o codice regione di versamento
    private String taxCode; // Codice tributo per il versamento unitario
    private String installment; // Rateazione/mese di riferimento
    private BigDecimal referenceYear; // Anno di riferimento
    private BigDecimal debitAmount; // Importo a debito versato
    private BigDecimal creditAmount; // Importo a credito compensato
    private String userModification;
    private BigDecimal dateTimeModification;
    // Keys
    private BigDecimal progressiveHeader;
    /**
     * Together with progressiveHeader (PROGTST) this forms the two-column key bound in every WHERE
     * built from getWhereInstruction.
     */
    private BigDecimal progressiveID;

    /**
     * Chooses the branch in saveIt: true runs INSERT and false runs UPDATE.
     */
    private boolean isNew; // entity is new or not

    /**
     * Only exposed through the static getter; no instance code reads it.
     */
    private static int sectionNumberForTxt = 4;

    /**
     * Marks the entity as new and leaves every field null; create(ResultSet) builds its result
     * through this constructor.
     */
    public ManagementF24RecordV3() {
        this.isNew = true;
    }

    /**
     * Does not read the database, so the data fields and progressiveID stay null while isNew is
     * false. This is enough for deleteRecordForProgHeader, which binds only the header.
     */
    public ManagementF24RecordV3(BigDecimal progressiveHeader) {
        setProgressiveHeader(progressiveHeader);

        this.isNew = false;
    }

    /**
     * isNew becomes true only when no row matches both keys; a read failure escapes as
     * IllegalStateException from getFromDB instead.
     */
    public ManagementF24RecordV3(BigDecimal progressiveHeader, BigDecimal progressiveID) {
        setProgressiveHeader(progressiveHeader);
        setProgressiveID(progressiveID);

        this.isNew = !getFromDB(progressiveHeader, progressiveID);
    }

    private void setData(BigDecimal regionCode, String taxCode, String installment, BigDecimal referenceYear, BigDecimal debitAmount, BigDecimal creditAmount, String userModification,
                        BigDecimal dateTimeModification) {
        setRegionCode(regionCode);
        setTaxCode(taxCode);
        setInstallment(installment);
        setReferenceYear(referenceYear);
        setDebitAmount(debitAmount);
        setCreditAmount(creditAmount);
        setUserModification(userModification);
        setDateTimeModification(dateTimeModification);
    }

    public BigDecimal getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(BigDecimal regionCode) {
        this.regionCode = regionCode;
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

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getFileLibrary() {
        return SqlLibrary.getInstance().getFileLibraryName(TABLE);
    }

    /**
     * Ignores this instance's state. The returned object keeps isNew true and null keys, because
     * setData(ResultSet) reads neither PROGTST nor PROGID.
     */
    public ManagementF24RecordV3 create(ResultSet rs) throws SQLException {
        ManagementF24RecordV3 rV3 = new ManagementF24RecordV3();
        rV3.setData(rs);

        return rV3;
    }

    /**
     * Sets only progressiveID, to MAX(PROGID)+1 for the given header; progressiveHeader must be
     * set separately. For example, an existing maximum of 7 gives 8. Errors are logged and
     * rethrown unchanged.
     */
    public void setKeysToDB(BigDecimal progressiveHeader) throws Exception {
        try {
            try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(getMaxKeysFileInstruction())) {
                int i = 0;

                ps.setBigDecimal(++i, ifNull(progressiveHeader));

                try (
                        ResultSet rs = ps.executeQuery()
                ) {
                    if (rs.next()) {
                        // MAX over no matching rows still returns one row holding NULL, which maps
                        // to ZERO here, so the first record under a header gets PROGID 1.
                        setProgressiveID(Optional.ofNullable(rs.getBigDecimal("PROGID")).orElse(BigDecimal.ZERO).add(BigDecimal.ONE));
                    }
                }
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" rather than failing while
            // the log line is built.
            String error = String.valueOf(e.getMessage());
            if (e instanceof SQLException) {
                error = error.concat(String.valueOf(((SQLException) e).getLocalizedMessage()));
            }
            // The original exception is rethrown after logging, so callers see the same type.
            log.error("Errore in valorizzazione chiavi per scrittura a DB, file ".concat(TABLE).concat(", ").concat(error), e);
            throw e;
        }
    }

    private boolean getFromDB(BigDecimal progressiveHeader, BigDecimal progressiveID) {
        boolean found = false;
        // Any failure here is logged and rethrown unchecked, so the constructor never treats an
        // unread record as new.
        try (PreparedStatement readSt = StatementFactory.newReadOnlyPreparedStatement(new StringBuilder().append("SELECT * FROM ").append(getTable().concat(getWhereInstruction())).toString())) {
            int i = 0;
            // The binding order, header then ID, must follow the PROGTST then PROGID order in
            // getWhereInstruction.
            readSt.setBigDecimal(++i, ifNull(progressiveHeader));
            readSt.setBigDecimal(++i, ifNull(progressiveID));
            try (ResultSet rs = readSt.executeQuery()) {
                // Only the first matching row is read. setData overwrites all eight data fields
                // but leaves the keys as they were passed in.
                if (rs.next()) {
                    found = true;
                    setData(rs);
                }
            }
        } catch (
                Exception e) {
            String error = String.valueOf(e.getMessage());
            if (e instanceof SQLException) {
                error = error.concat(String.valueOf(((SQLException) e).getLocalizedMessage()));
            }
            log.error("Errore in reperimento dati da ".concat(TABLE).concat(", ").concat(error), e);
            throw new IllegalStateException("Errore in reperimento dati da ".concat(TABLE), e);
        }
        return found;
    }

    /**
     * The two trailing columns, UTENTE and DATAORA, are read by literal name. trim() is called
     * directly on every string column, so a NULL in CODTRIB, RATEA or UTENTE raises
     * NullPointerException.
     */
    public void setData(ResultSet rs) throws SQLException {
        setData(
                rs.getBigDecimal(ManagementF24RecordV3Enum.CODREG.name()),
                rs.getString(ManagementF24RecordV3Enum.CODTRIB.name()).trim(),
                rs.getString(ManagementF24RecordV3Enum.RATEA.name()).trim(),
                rs.getBigDecimal(ManagementF24RecordV3Enum.ANNORIF.name()),
                rs.getBigDecimal(ManagementF24RecordV3Enum.IMPODEB.name()),
                rs.getBigDecimal(ManagementF24RecordV3Enum.IMPOCRED.name()),
                rs.getString("UTENTE").trim(),
                rs.getBigDecimal("DATAORA")
        );
    }

    /**
     * isNew is not changed after a successful insert, so a second call on the same object runs the
     * INSERT again.
     */
    @Override
    void saveIt() throws Exception {
        int i = 0;
        if (isNew) {
            // The ten bindings follow the column list in getInsertInstruction exactly, with the
            // two keys first.
            try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertInstruction())) {
                ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
                ps.setBigDecimal(++i, ifNull(this.progressiveID));
                ps.setBigDecimal(++i, ifNull(this.regionCode));
                ps.setString(++i, ifNull(this.taxCode));
                ps.setString(++i, ifNull(this.installment));
                ps.setBigDecimal(++i, ifNull(this.referenceYear));
                ps.setBigDecimal(++i, ifNull(this.debitAmount));
                ps.setBigDecimal(++i, ifNull(this.creditAmount));
                ps.setString(++i, ifNull(this.userModification));
                ps.setBigDecimal(++i, ifNull(this.dateTimeModification));

                ps.execute();
            } catch (Exception e) {
                throw e;
            }
        } else {
            // The eight SET values are bound first, then the two keys for the WHERE clause
            // appended last by getUpdateInstruction.
            try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateInstruction())) {
                ps.setBigDecimal(++i, ifNull(this.regionCode));
                ps.setString(++i, ifNull(this.taxCode));
                ps.setString(++i, ifNull(this.installment));
                ps.setBigDecimal(++i, ifNull(this.referenceYear));
                ps.setBigDecimal(++i, ifNull(this.debitAmount));
                ps.setBigDecimal(++i, ifNull(this.creditAmount));
                ps.setString(++i, ifNull(this.userModification));
                ps.setBigDecimal(++i, ifNull(this.dateTimeModification));
                ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
                ps.setBigDecimal(++i, ifNull(this.progressiveID));

                ps.execute();
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Removes every row sharing this progressiveHeader, whatever its PROGID.
     */
    public void deleteRecordForProgHeader() throws SQLException {
        String deleteQuery = new StringBuilder().append(getDeleteInstruction()).append(" WHERE PROGTST = ?").toString();
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(deleteQuery)) {
            int i = 0;
            ps.setBigDecimal(++i, ifNull(this.progressiveHeader));

            ps.executeUpdate();
        } catch (SQLException ex) {
            // The SQLException is wrapped with the header value in the message, and the cause is
            // kept.
            throw new SQLException("Errore in cancellazione file F24V3 per progressivo testata: " + this.progressiveHeader, ex);
        }
    }

    /**
     * Removes at most the single row matching both keys.
     */
    public void deleteRecord() throws SQLException {
        String deleteQuery = new StringBuilder().append(getDeleteInstruction()).append(getWhereInstruction()).toString();
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(deleteQuery)) {
            int i = 0;
            ps.setBigDecimal(++i, ifNull(this.progressiveHeader));
            ps.setBigDecimal(++i, ifNull(this.progressiveID));

            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new SQLException("Errore in cancellazione file F24V3 per progressivo testata: " + this.progressiveHeader + ", progressivo ID: " + this.progressiveID, ex);
        }
    }

    @Override
    String getTable() {
        return getFileLibrary();
    }

    /**
     * Takes one parameter, the header. The alias PROGID is the label setKeysToDB reads the result
     * by.
     */
    public String getMaxKeysFileInstruction() {
        return new StringBuilder()
                .append("SELECT MAX(PROGID) AS PROGID FROM ").append(getTable())
                .append(" WHERE PROGTST = ? ")
                .toString();
    }

    /**
     * Begins with a space so it can be appended directly after a table name or SET list. It is
     * shared by the read, update and delete statements, all of which bind header then ID.
     */
    public String getWhereInstruction() {
        return new StringBuilder()
                .append(" WHERE PROGTST = ?")
                .append(" AND PROGID = ?")
                .toString();
    }

    /**
     * Ten placeholders, in the same order as the bindings in saveIt's insert branch.
     */
    public String getInsertInstruction() {
        return new StringBuilder()
                .append("INSERT INTO ").append(getTable())
                .append("(PROGTST, PROGID, CODREG, CODTRIB, RATEA,")
                .append(" ANNORIF, IMPODEB, IMPOCRED,")
                .append(" UTENTE, DATAORA) VALUES(")
                .append("?, ?, ?, ?, ?, ")
                .append("?, ?, ?, ?, ?)")
                .toString();
    }

    /**
     * Eight SET placeholders followed by the two key placeholders from getWhereInstruction.
     */
    public String getUpdateInstruction() {
        return new StringBuilder()
                .append("UPDATE ").append(getTable()).append(" SET CODREG = ?, CODTRIB = ?, RATEA = ?,")
                .append(" ANNORIF = ?, IMPODEB = ?, IMPOCRED = ?,")
                .append(" UTENTE = ?, DATAORA = ?")
                .append(getWhereInstruction())
                .toString();
    }

    /**
     * Carries no WHERE clause itself; both delete methods append one before running it.
     */
    public String getDeleteInstruction() {
        return new StringBuilder()
                .append("DELETE FROM ").append(getTable())
                .toString();
    }
}
