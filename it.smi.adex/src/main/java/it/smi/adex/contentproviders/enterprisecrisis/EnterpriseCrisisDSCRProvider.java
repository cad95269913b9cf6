/*
 * Presents the CRDIT00F rows of one analysis as an editable grid and saves edited amounts in two
 * steps. setValue records each edit twice: the edited row goes into the static dirtyRec set, and a
 * CRDITMRecord in the static CRDITMSet keeps the amounts as first seen plus a per-column
 * difference or note. persist inserts one CRDITM0F row per CRDITMRecord, then updates the CRDIT00F
 * amounts of each dirty row, clears both sets and calls DscrUtils.updateTotalRowCRDIT00F with the
 * analysis and schema. Both sets are static, so every instance of the provider shares the same
 * pending edits.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DscrSchemaEnum;
import it.smi.adex.utils.enterprisecrisis.DscrUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.jooq.Comparator;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class EnterpriseCrisisDSCRProvider extends AbstractExtensionProvider {
    private static final Logger log = Logger.getLogger(EnterpriseCrisisDSCRProvider.class);
    /**
     * Builds the correlated count subquery in the constructor; DB2 is the dialect its SQL is
     * rendered for.
     */
    protected final Factory factory = new Factory(SQLDialect.DB2);
    private String currentUser;
    private String date;

    /**
     * Edited CRDIT00F rows waiting for persist, at most one per CODVOCE and PROGRICL pair; emptied
     * only after a fully successful persist.
     */
    public static final HashSet<SimpleRecord> dirtyRec = new HashSet<>();
    /**
     * One CRDITMRecord per edited CODVOCE and PROGRICL pair. CRDITMRecord does not override equals
     * or hashCode, so the set holds instances by identity and every lookup streams over it
     * comparing the two keys.
     */
    public static final HashSet<CRDITMRecord> CRDITMSet = new HashSet<>();

    private final Table<Record> CRDIT;
    private final Table<Record> CRDITM;
    /**
     * Value of PROGANL that filters the query and is written as PROGANL into both files on
     * persist.
     */
    private final BigDecimal analisysProg;

    public EnterpriseCrisisDSCRProvider(BigDecimal analisysProg) {
        super(new Metadata());
        SqlLibrary lib = SqlLibrary.getInstance();
        this.analisysProg = analisysProg;

        // The alias keeps the short file name, so qualified column names such as CRDIT00F.IMPO1
        // resolve whatever library getFileLibraryName puts in front.
        CRDIT = Factory.table(lib.getFileLibraryName("CRDIT00F")).as("CRDIT00F");
        CRDITM = Factory.table(lib.getFileLibraryName("CRDITM0F")).as("CRDITM0F");

        tables.put("CRDIT00F", CRDIT);
        tables.put("CRDITM0F", CRDITM);

        // VOCE and NOTARETT are exposed as calculated columns holding an empty string, so no
        // column of those names is read from the tables.
        calculated = new HashMap<>();
        calculated.put("VOCE", Factory.val(""));
        calculated.put("NOTARETT", Factory.val(""));
        
        // Counts the CRDITM0F rows of the same record that carry a note
        Field<Integer> recWithNotes = factory.selectCount().from(CRDITM).where(
                F(CRDITM, "PROGANL", BigDecimal.class).compare(Comparator.EQUALS, F(CRDIT, "PROGANL", BigDecimal.class)).and(
                                F(CRDITM, "PROGRICL", BigDecimal.class).compare(Comparator.EQUALS, F(CRDIT, "PROGRICL", BigDecimal.class))
                )
                .and(F(CRDITM, "NOTARETT", String.class).notEqual("")
        )).asField();
        // Because the subquery compares CRDITM0F against CRDIT00F columns, the count is taken per
        // grid row; a note stored as the empty default is not counted.
        calculated.put("USERICON", recWithNotes);

        // Rows come out grouped by item code and, within one code, by PROGRICL.
        defaultOrder = new String[]{"CRDIT00F.CODVOCE", "CRDIT00F.PROGRICL"};

        // Rows are selected as distinct.
        setDistinct(true);

    }

    @Override
    protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
        // Limits the grid to the rows whose PROGANL equals the analysis this provider was built
        // with.
        return select.from(CRDIT)
                .where(F(CRDIT, "PROGANL", BigDecimal.class).compare(Comparator.EQUALS, analisysProg));
    }

    @Override
    protected boolean alreadyExists(SimpleRecord me) {
        // Returns false for any record, whatever its content.
        return false;
    }

    @Override
    public void persist() {
        // Nothing is written, and neither set is touched, when no row has been edited.
        if (!setDirty()) {
            return;
        }
        try {
            if (!dirtyRec.isEmpty()) {
                // Stays null when CRDITMSet is empty, and is then passed that way to the totals
                // update.
                DscrSchemaEnum tpSchema = null;
                // Taken once per call, so every row inserted in one persist carries the same user
                // and the same timestamp.
                setUtenDtora();
                // The 22 placeholders follow the column list; the parameter index i below is
                // bumped in exactly this order, so a column added here needs a setter at the same
                // position.
                String insertSql = String.format("INSERT INTO %1$s (USERM, DTTMM, PROGANL, PROGRICL, "
                        + "TPSCHEMA, RCDSCR, ANLDSCR, CODVOCE, DESCVOCE, IMPO1, IMPO2, IMPO3, "
                        + "IMPO4, IMPO5, IMPO6, IMPO7, IMPO8, IMPO9, IMP10, IMP11, IMP12, NOTARETT)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        SqlLibrary.getInstance().getFileLibraryName("CRDITM0F"));

                try (PreparedStatement psInsert = StatementFactory.newPreparedStatement(insertSql)) {

                    for (CRDITMRecord rec : CRDITMSet) {
                        int i = 0;
                        psInsert.setString(++i, currentUser);
                        // The 14-digit yyyyMMddHHmmss text from setUtenDtora is parsed into a
                        // number for DTTMM.
                        psInsert.setBigDecimal(++i, new BigDecimal(date));

                        psInsert.setBigDecimal(++i, rec.getProganl());
                        psInsert.setBigDecimal(++i, rec.getProgricl());

                        // Overwritten on every pass, so after the loop it holds the schema of the
                        // last record the HashSet iteration returned.
                        tpSchema = DscrSchemaEnum.fromCode(rec.getTpschema());
                        psInsert.setString(++i, rec.getTpschema());
                        psInsert.setString(++i, rec.getRcschema());
                        psInsert.setString(++i, rec.getAnlschema());

                        psInsert.setBigDecimal(++i, rec.getCodvoce());
                        psInsert.setString(++i, rec.getDescvoce());

                        // impo1 to impo12 are the differences computed in setValue, and a column
                        // that was never edited goes in as the ZERO default.
                        psInsert.setBigDecimal(++i, rec.getImpo1());
                        psInsert.setBigDecimal(++i, rec.getImpo2());
                        psInsert.setBigDecimal(++i, rec.getImpo3());
                        psInsert.setBigDecimal(++i, rec.getImpo4());
                        psInsert.setBigDecimal(++i, rec.getImpo5());
                        psInsert.setBigDecimal(++i, rec.getImpo6());
                        psInsert.setBigDecimal(++i, rec.getImpo7());
                        psInsert.setBigDecimal(++i, rec.getImpo8());
                        psInsert.setBigDecimal(++i, rec.getImpo9());
                        psInsert.setBigDecimal(++i, rec.getImpo10());
                        psInsert.setBigDecimal(++i, rec.getImpo11());
                        psInsert.setBigDecimal(++i, rec.getImpo12());
                        psInsert.setString(++i, rec.getNota());

                        // Each record is sent as its own statement, so records inserted before a
                        // failing one are already executed when the exception leaves the loop.
                        psInsert.execute();
                    }
                } catch (Exception e) {
                    // The wrapped exception reaches the outer catch, which only logs it; CRDITMSet
                    // and dirtyRec are both left as they were.
                    throw new Exception("Problema in inserimento importi modificati del record file CRDITM0F "
                            + e);
                }
                // Runs only after every insert succeeded and before the CRDIT00F update is tried,
                // so a failing update leaves dirtyRec pending while CRDITMSet is already empty.
                CRDITMSet.clear();

                // A plain Statement is used because each UPDATE is assembled as literal text and
                // queued with addBatch.
                try (Statement psUpdate = StatementFactory.newStatement()) {
                    for (SimpleRecord item : dirtyRec) {
                        // Rows are matched on CODVOCE, PROGRICL and PROGANL, and the values are
                        // written as literals. A null amount is appended as the text
                        // null and becomes SQL NULL.
                        String upDate = new StringBuilder("UPDATE ")
                                .append(SqlLibrary.getInstance().getFileLibraryName("CRDIT00F"))
                                .append(" SET ")
                                .append("IMPO1 = ").append(item.getBigDecimal("CRDIT00F.IMPO1")).append(", ")
                                .append("IMPO2 = ").append(item.getBigDecimal("CRDIT00F.IMPO2")).append(", ")
                                .append("IMPO3 = ").append(item.getBigDecimal("CRDIT00F.IMPO3")).append(", ")
                                .append("IMPO4 = ").append(item.getBigDecimal("CRDIT00F.IMPO4")).append(", ")
                                .append("IMPO5 = ").append(item.getBigDecimal("CRDIT00F.IMPO5")).append(", ")
                                .append("IMPO6 = ").append(item.getBigDecimal("CRDIT00F.IMPO6")).append(", ")
                                .append("IMPO7 = ").append(item.getBigDecimal("CRDIT00F.IMPO7")).append(", ")
                                .append("IMPO8 = ").append(item.getBigDecimal("CRDIT00F.IMPO8")).append(", ")
                                .append("IMPO9 = ").append(item.getBigDecimal("CRDIT00F.IMPO9")).append(", ")
                                .append("IMP10 = ").append(item.getBigDecimal("CRDIT00F.IMP10")).append(", ")
                                .append("IMP11 = ").append(item.getBigDecimal("CRDIT00F.IMP11")).append(", ")
                                .append("IMP12 = ").append(item.getBigDecimal("CRDIT00F.IMP12"))
                                .append(" WHERE ")
                                .append("CODVOCE = ").append(item.getBigDecimal("CRDIT00F.CODVOCE"))
                                .append(" AND PROGRICL = ").append(item.getBigDecimal("CRDIT00F.PROGRICL"))
                                .append(" AND PROGANL = ").append(analisysProg)
                                .toString();

                        // Only queued here; nothing reaches the database until executeBatch runs.
                        psUpdate.addBatch(upDate);
                    }
                    try {
                        // executeBatch returns one update count per queued statement, in the order
                        // they were added.
                        int[] resultQueryDb = psUpdate.executeBatch();
                        // A count of 0, meaning no row matched the WHERE clause, still passes;
                        // negative codes such as Statement.SUCCESS_NO_INFO or
                        // Statement.EXECUTE_FAILED only cause an error log, and persist goes on to
                        // clear dirtyRec.
                        boolean allMatch = IntStream.of(resultQueryDb).allMatch(x -> x >= 0);
                        if (allMatch == false) {
                            log.error("Errore in aggiornamento file a DB - CRDIT00F per aggiornamento importo");
                        }
                    } catch (SQLException exBatch) {
                        // A batch failure is logged and rethrown, so the pending rows are kept.
                        log.error("Errore nell'esecuzione batch di almeno un comando sql, causato da " + exBatch);
                        // Rethrown into the catch below, which wraps it again so the outer handler
                        // logs it.
                        throw exBatch;
                    }
                    
                } catch (Exception e) {
                    throw new Exception("Problema in aggiornamento campo importo del record file CRDIT00F "
                            + e);
                }
                // Cleared only once the batch has run without throwing.
                dirtyRec.clear();
                // Called after both files are written, so it sees the new amounts.
                DscrUtils.updateTotalRowCRDIT00F(analisysProg, tpSchema);
            }

        } catch (Exception e) {
            // Every failure ends here and is logged; persist never throws to its caller.
            log.error("Errore in persistenza: ", e);
        }
    }

    /**
     * Fills currentUser and date, which persist reads right after calling this.
     */
    private void setUtenDtora() {
        // The user name is upper-cased before it is written to USERM.
        currentUser = ConnectionFactory.getInstance()
                .getDefaultConnection()
                .getCurrentUser()
                .toUpperCase();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // Produces a 14-digit local-time stamp without separators, later parsed by persist into a
        // BigDecimal.
        date = formatter.format(LocalDateTime.now());
    }

    /**
     * Static, so it answers for the edits shared by all instances: true exactly when dirtyRec
     * holds at least one row.
     */
    public static boolean setDirty() {
        if (dirtyRec.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A BigDecimal is returned as is; any other Number goes through doubleValue and
     * BigDecimal.valueOf, so an Integer 5 becomes 5.0, and a long beyond double precision is
     * rounded. Anything else, null or a String included, yields null.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value instanceof Number ? BigDecimal.valueOf(((Number) value).doubleValue()) : null;
    }

    @Override
    public void setValue(int val, SimpleRecord me, Object newValue) {
        // A null newValue always falls through and is processed as an edit.
        if (newValue != null && newValue.equals(me.get(val))) { // No change.
            return;
        }
        // Difference records are only kept while edited rows are pending; a set left without any
        // dirty row is dropped so the originals are captured again from the current row values.
        if (dirtyRec.isEmpty() && !CRDITMSet.isEmpty()) {
            CRDITMSet.clear();
        }

        // The dirty set keeps at most one row per CODVOCE and PROGRICL, and the latest row for
        // the item replaces the earlier one.
        if (dirtyRec.stream().filter(x -> x.getBigDecimal("CRDIT00F.CODVOCE").equals(me.getBigDecimal("CRDIT00F.CODVOCE")) && x.getBigDecimal("CRDIT00F.PROGRICL").equals(me.getBigDecimal("CRDIT00F.PROGRICL"))).findFirst().isPresent()) {
            SimpleRecord record = dirtyRec.stream().filter(x -> x.getBigDecimal("CRDIT00F.CODVOCE").equals(me.getBigDecimal("CRDIT00F.CODVOCE")) && x.getBigDecimal("CRDIT00F.PROGRICL").equals(me.getBigDecimal("CRDIT00F.PROGRICL"))).findFirst().get();
            dirtyRec.remove(record);
            // The rows still in dirtyRec are taken out of modified here and added back, together
            // with me, by the addAll that follows.
            modified.removeAll(dirtyRec);
        }
        dirtyRec.add(me);
        modified.addAll(dirtyRec);

        // Carries only the key fields. Its originals are null and are never read; it is only used
        // to match on CODVOCE and PROGRICL.
        CRDITMRecord crditmRecordTemp = new CRDITMRecord(
                analisysProg,
                me.getBigDecimal("CRDIT00F.PROGRICL"),
                me.getString("CRDIT00F.TPSCHEMA"),
                me.getString("CRDIT00F.RCDSCR"),
                me.getString("CRDIT00F.ANLDSCR"),
                me.getBigDecimal("CRDIT00F.CODVOCE"),
                me.getString("CRDIT00F.DESCVOCE"),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
        );

        // Set by exactly one branch below, either a new record or the one already in CRDITMSet.
        CRDITMRecord crditmRecord = null;

        // Originals are captured only the first time a CODVOCE and PROGRICL pair is seen since the last clear. Later
        // edits reuse that record, so every difference stays relative to the value loaded from the
        // database, not to the previous edit.
        if (CRDITMSet.isEmpty() || !CRDITMSet.stream().filter(x -> x.getCodvoce().equals(crditmRecordTemp.getCodvoce()) && x.getProgricl().equals(crditmRecordTemp.getProgricl())).findFirst().isPresent()) {
            // The originals come from me before me.set runs at the end of this method, so they
            // hold the value shown before this edit.
            crditmRecord = new CRDITMRecord(
                    crditmRecordTemp.getProganl(),
                    crditmRecordTemp.getProgricl(),
                    crditmRecordTemp.getTpschema(),
                    crditmRecordTemp.getRcschema(),
                    crditmRecordTemp.getAnlschema(),
                    crditmRecordTemp.getCodvoce(),
                    crditmRecordTemp.getDescvoce(),
                    me.getBigDecimal("CRDIT00F.IMPO1"),
                    me.getBigDecimal("CRDIT00F.IMPO2"),
                    me.getBigDecimal("CRDIT00F.IMPO3"),
                    me.getBigDecimal("CRDIT00F.IMPO4"),
                    me.getBigDecimal("CRDIT00F.IMPO5"),
                    me.getBigDecimal("CRDIT00F.IMPO6"),
                    me.getBigDecimal("CRDIT00F.IMPO7"),
                    me.getBigDecimal("CRDIT00F.IMPO8"),
                    me.getBigDecimal("CRDIT00F.IMPO9"),
                    me.getBigDecimal("CRDIT00F.IMP10"),
                    me.getBigDecimal("CRDIT00F.IMP11"),
                    me.getBigDecimal("CRDIT00F.IMP12")
            );

            // Added once per pair; later edits of any column of the same item update this same
            // instance.
            CRDITMSet.add(crditmRecord);
        } else {
            // The lookup cannot fail, since the branch above handled the case where no record
            // matches.
            crditmRecord = CRDITMSet.stream().filter(x -> x.getCodvoce().equals(crditmRecordTemp.getCodvoce()) && x.getProgricl().equals(crditmRecordTemp.getProgricl())).findFirst().get();
        }

        // val is the grid column index: 2 to 13 map in order to IMPO1 to IMP12 and 14 to NOTARETT;
        // any other index is only stored in the row.
        switch (val) {
            case 2:
                // Reads the value before this edit. When it equals BigDecimal.ZERO the new value
                // is stored as is, so 0 edited to 30 gives 30; a null or non-numeric newValue then
                // stores null. BigDecimal.equals is scale-sensitive, so a stored 0.00 does not
                // take this branch.
                if (me.getBigDecimal("CRDIT00F.IMPO1").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo1(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    // Otherwise the difference is taken from the captured original: with original
                    // 100, typing 150 gives 50, then typing 120 gives 20, not -30. A non-numeric
                    // newValue leaves the difference unchanged.
                    crditmRecord.setImpo1(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo1()));
                }
                break;
            case 3:
                if (me.getBigDecimal("CRDIT00F.IMPO2").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo2(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo2(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo2()));
                }
                break;
            case 4:
                if (me.getBigDecimal("CRDIT00F.IMPO3").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo3(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo3(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo3()));
                }
                break;
            case 5:
                if (me.getBigDecimal("CRDIT00F.IMPO4").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo4(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo4(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo4()));
                }
                break;
            case 6:
                if (me.getBigDecimal("CRDIT00F.IMPO5").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo5(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo5(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo5()));
                }
                break;
            case 7:
                if (me.getBigDecimal("CRDIT00F.IMPO6").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo6(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo6(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo6()));
                }
                break;
            case 8:
                if (me.getBigDecimal("CRDIT00F.IMPO7").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo7(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo7(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo7()));
                }
                break;
            case 9:
                if (me.getBigDecimal("CRDIT00F.IMPO8").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo8(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo8(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo8()));
                }
                break;
            case 10:
                if (me.getBigDecimal("CRDIT00F.IMPO9").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo9(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo9(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo9()));
                }
                break;
            case 11:
                if (me.getBigDecimal("CRDIT00F.IMP10").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo10(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo10(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo10()));
                }
                break;
            case 12:
                if (me.getBigDecimal("CRDIT00F.IMP11").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo11(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo11(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo11()));
                }
                break;
            case 13:
                if (me.getBigDecimal("CRDIT00F.IMP12").equals(BigDecimal.ZERO)) {
                    crditmRecord.setImpo12(toBigDecimal(newValue));
                } else if(newValue instanceof Number){
                    crditmRecord.setImpo12(toBigDecimal(newValue).subtract(crditmRecord.getOriginalImpo12()));
                }
                break;
            case 14:
                // Only String values reach the note; any other type leaves the previous note in
                // place.
                if (newValue instanceof String){
                    crditmRecord.setNota((String) newValue);
                }
                break;
            default:
                break;

        }
        // Must run after the switch, which reads the value from before the edit to choose between
        // storing the raw value and the difference.
        me.set(val, newValue);
    }

    /**
     * Inner class, so each instance is tied to the provider that created it; persist reads one of
     * these to fill one CRDITM0F row.
     */
    public class CRDITMRecord {

        private BigDecimal proganl;
        private BigDecimal progricl;
        private String tpschema;
        private String rcschema;
        private String anlschema;

        private BigDecimal codvoce;
        private String descvoce;

        /**
         * The ZERO initializers never survive, since the only constructor assigns all twelve
         * originals from its arguments.
         */
        private BigDecimal originalImpo1 = BigDecimal.ZERO;
        private BigDecimal originalImpo2 = BigDecimal.ZERO;
        private BigDecimal originalImpo3 = BigDecimal.ZERO;
        private BigDecimal originalImpo4 = BigDecimal.ZERO;
        private BigDecimal originalImpo5 = BigDecimal.ZERO;
        private BigDecimal originalImpo6 = BigDecimal.ZERO;
        private BigDecimal originalImpo7 = BigDecimal.ZERO;
        private BigDecimal originalImpo8 = BigDecimal.ZERO;
        private BigDecimal originalImpo9 = BigDecimal.ZERO;
        private BigDecimal originalImpo10 = BigDecimal.ZERO;
        private BigDecimal originalImpo11 = BigDecimal.ZERO;
        private BigDecimal originalImpo12 = BigDecimal.ZERO;

        /**
         * Hold what persist writes to IMPO1 to IMP12: either a difference from the original or the
         * new value itself, as chosen in setValue.
         */
        private BigDecimal impo1 = BigDecimal.ZERO;
        private BigDecimal impo2 = BigDecimal.ZERO;
        private BigDecimal impo3 = BigDecimal.ZERO;
        private BigDecimal impo4 = BigDecimal.ZERO;
        private BigDecimal impo5 = BigDecimal.ZERO;
        private BigDecimal impo6 = BigDecimal.ZERO;
        private BigDecimal impo7 = BigDecimal.ZERO;
        private BigDecimal impo8 = BigDecimal.ZERO;
        private BigDecimal impo9 = BigDecimal.ZERO;
        private BigDecimal impo10 = BigDecimal.ZERO;
        private BigDecimal impo11 = BigDecimal.ZERO;
        private BigDecimal impo12 = BigDecimal.ZERO;

        /**
         * Empty by default, so a record with no note edit is inserted with an empty NOTARETT,
         * which the USERICON count ignores.
         */
        private String nota = "";
        
        /**
         * Stores every argument, nulls included; the amount fields keep their ZERO defaults until
         * setValue sets them.
         */
        public CRDITMRecord(BigDecimal proganl, BigDecimal progricl, String tpschema, String rcschema, String anlschema, BigDecimal codvoce, String descvoce, BigDecimal originalImpo1, BigDecimal originalImpo2, BigDecimal originalImpo3, BigDecimal originalImpo4, BigDecimal originalImpo5, BigDecimal originalImpo6, BigDecimal originalImpo7, BigDecimal originalImpo8, BigDecimal originalImpo9, BigDecimal originalImpo10, BigDecimal originalImpo11, BigDecimal originalImpo12) {
            this.proganl = proganl;
            this.progricl = progricl;
            this.tpschema = tpschema;
            this.rcschema = rcschema;
            this.anlschema = anlschema;
            this.codvoce = codvoce;
            this.descvoce = descvoce;
            this.originalImpo1 = originalImpo1;
            this.originalImpo2 = originalImpo2;
            this.originalImpo3 = originalImpo3;
            this.originalImpo4 = originalImpo4;
            this.originalImpo5 = originalImpo5;
            this.originalImpo6 = originalImpo6;
            this.originalImpo7 = originalImpo7;
            this.originalImpo8 = originalImpo8;
            this.originalImpo9 = originalImpo9;
            this.originalImpo10 = originalImpo10;
            this.originalImpo11 = originalImpo11;
            this.originalImpo12 = originalImpo12;
        }
        
        /**
         * Read by persist for the IMPO1 parameter of the insert.
         */
        public BigDecimal getImpo1() {
            return impo1;
        }

        /**
         * Receives whatever setValue computed, including null when toBigDecimal could not convert
         * the edit.
         */
        public void setImpo1(BigDecimal impo1) {
            this.impo1 = impo1;
        }

        public BigDecimal getImpo2() {
            return impo2;
        }

        public void setImpo2(BigDecimal impo2) {
            this.impo2 = impo2;
        }

        public BigDecimal getImpo3() {
            return impo3;
        }

        public void setImpo3(BigDecimal impo3) {
            this.impo3 = impo3;
        }

        public BigDecimal getImpo4() {
            return impo4;
        }

        public void setImpo4(BigDecimal impo4) {
            this.impo4 = impo4;
        }

        public BigDecimal getImpo5() {
            return impo5;
        }

        public void setImpo5(BigDecimal impo5) {
            this.impo5 = impo5;
        }

        public BigDecimal getImpo6() {
            return impo6;
        }

        public void setImpo6(BigDecimal impo6) {
            this.impo6 = impo6;
        }

        public BigDecimal getImpo7() {
            return impo7;
        }

        public void setImpo7(BigDecimal impo7) {
            this.impo7 = impo7;
        }

        public BigDecimal getImpo8() {
            return impo8;
        }

        public void setImpo8(BigDecimal impo8) {
            this.impo8 = impo8;
        }

        public BigDecimal getImpo9() {
            return impo9;
        }

        public void setImpo9(BigDecimal impo9) {
            this.impo9 = impo9;
        }

        public BigDecimal getImpo10() {
            return impo10;
        }

        public void setImpo10(BigDecimal impo10) {
            this.impo10 = impo10;
        }

        public BigDecimal getImpo11() {
            return impo11;
        }

        public void setImpo11(BigDecimal impo11) {
            this.impo11 = impo11;
        }

        public BigDecimal getImpo12() {
            return impo12;
        }

        public void setImpo12(BigDecimal impo12) {
            this.impo12 = impo12;
        }        

        public BigDecimal getProganl() {
            return proganl;
        }


        /**
         * Together with getCodvoce, the key setValue uses to find an existing record in CRDITMSet.
         */
        public BigDecimal getProgricl() {
            return progricl;
        }
        

        /**
         * Passed to DscrSchemaEnum.fromCode in persist, and written to TPSCHEMA.
         */
        public String getTpschema() {
            return tpschema;
        }
        

        public String getRcschema() {
            return rcschema;
        }
        

        public String getAnlschema() {
            return anlschema;
        }
        

        public BigDecimal getCodvoce() {
            return codvoce;
        }
        

        public String getDescvoce() {
            return descvoce;
        }
        

        /**
         * Subtracted from the new amount in setValue when the current IMPO1 is not
         * BigDecimal.ZERO.
         */
        public BigDecimal getOriginalImpo1() {
            return originalImpo1;
        }

        public BigDecimal getOriginalImpo2() {
            return originalImpo2;
        }
        

        public BigDecimal getOriginalImpo3() {
            return originalImpo3;
        }
        

        public BigDecimal getOriginalImpo4() {
            return originalImpo4;
        }
        

        public BigDecimal getOriginalImpo5() {
            return originalImpo5;
        }
        

        public BigDecimal getOriginalImpo6() {
            return originalImpo6;
        }
        

        public BigDecimal getOriginalImpo7() {
            return originalImpo7;
        }
        

        public BigDecimal getOriginalImpo8() {
            return originalImpo8;
        }
        

        public BigDecimal getOriginalImpo9() {
            return originalImpo9;
        }
        

        public BigDecimal getOriginalImpo10() {
            return originalImpo10;
        }
        

        public BigDecimal getOriginalImpo11() {
            return originalImpo11;
        }
        

        public BigDecimal getOriginalImpo12() {
            return originalImpo12;
        }

        /**
         * Written as NOTARETT, the last insert parameter.
         */
        public String getNota() {
            return nota;
        }

        /**
         * Called by setValue only for column 14 with a String value.
         */
        public void setNota(String nota) {
            this.nota = nota;
        }
        
    }

}
