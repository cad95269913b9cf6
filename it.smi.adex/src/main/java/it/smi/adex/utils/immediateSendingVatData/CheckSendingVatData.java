/*
 * Validates the CGETA00F and CGETB00F rows of one year, inclusive month range, send type and
 * progressive, and reports whether any still blocks XML generation. check loads one supplier code
 * from FTPAE55F and clears the 'A' states a previous run left. It then runs a fixed sequence of
 * UPDATE statements that mark offending rows with 'A', most CGETB00F ones also appending a code
 * such as 'M003;' to ERROBB. Each step reuses the static statement ps inside its own try block, so
 * a failing statement is logged and the next one still runs. Failures of the flagging steps and a
 * closing COUNT over CGETB00F set the static flag that check returns.
 */
package it.smi.adex.utils.immediateSendingVatData;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Holds only static members and is used through check without an instance. Every value kept
 * between the steps of one call lives in the static fields below, and the next call overwrites it.
 */
public class CheckSendingVatData {
    
    private static final Logger log = Logger.getLogger(CheckSendingVatData.class);
    
    /**
     * Statement shared by every step of check. Each step assigns it, executes it, closes it in its
     * finally block and sets it back to null.
     */
    private static PreparedStatement ps = null;
    
    /**
     * Result of the closing COUNT query in check, the only step of that method that reads rows.
     * Its finally block closes it before closing ps.
     */
    private static ResultSet rs = null;
    
    private static PreparedStatement ps1 = null;
    
    private static String sql = null;
    
    private static String sql1 = null;
    
    /**
     * Answer being built by check. It is reset to false at the start of each call and switched to
     * true by a failing flagging statement or by a non-zero final count. Nothing sets it back to
     * false later in the same call, so one true stays until the method returns.
     */
    private static Boolean xmlCanNotGenerated = false;    
    
    /**
     * Used only by retrievingAutoInvoiceSupplier together with the cursor below, and closed in
     * that method's finally block; the steps of check use ps and rs instead.
     */
    private static PreparedStatement psAutoInvoiceSupplier = null;

    private static ResultSet rsAutoInvoiceSupplier = null;
    
    /**
     * Supplier code read from CODCLI by retrievingAutoInvoiceSupplier and later bound as parameter
     * 6 of the extractor-only supplier check. It holds the empty string when the lookup finds no
     * row.
     */
    private static String autoInvoiceSupplier = "";
    
    private static String selectAutoInvoiceSupplier = "";
    
    /**
     * Loads autoInvoiceSupplier with CODCLI from the first FTPAE55F row whose FORNAUTEC is 'S'. It
     * neither returns a value nor throws, because an SQLException is only logged. It never touches
     * xmlCanNotGenerated, so a failed lookup does not by itself make check return true.
     */
    private static void retrievingAutoInvoiceSupplier() {
        
        try {
            
            // The table name comes from getFileLibraryName and the filter has no parameter
            // markers, so the statement is executed without any binding.
            selectAutoInvoiceSupplier =
                "SELECT CODCLI FROM " + SqlLibrary.getInstance().getFileLibraryName("FTPAE55F") + " WHERE FORNAUTEC = 'S'";
            
            psAutoInvoiceSupplier = StatementFactory.newPreparedStatement(selectAutoInvoiceSupplier);
            
            rsAutoInvoiceSupplier = psAutoInvoiceSupplier.executeQuery();
            
            // Cleared only after the query has run, so a successful query always discards the
            // value read by an earlier call. If preparing or executing throws first, the earlier
            // value stays in place.
            autoInvoiceSupplier = "";
            
            // Only the first row is read. With no ORDER BY, the database decides which of several
            // matching rows comes first. With no row at all, the field keeps the empty string set
            // just above.
            if (rsAutoInvoiceSupplier.next()) {
                autoInvoiceSupplier = rsAutoInvoiceSupplier.getString("CODCLI");
            }
            
        } catch (SQLException ex) {
            // A lookup failure is logged and swallowed, and check carries on with whatever value
            // the field holds.
            log.error("Errore in reperimento fornitore autofattura: " + ex);
        } finally {
            try {
                // Either field may be null if preparation failed on a first call, or may still
                // hold an object closed by an earlier call. The null and isClosed tests cover both
                // cases before close is called.
                if (rsAutoInvoiceSupplier != null && !rsAutoInvoiceSupplier.isClosed()) {
                    rsAutoInvoiceSupplier.close();
                }
                if (psAutoInvoiceSupplier != null && !psAutoInvoiceSupplier.isClosed()) {
                    psAutoInvoiceSupplier.close();
                }
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursori - reperimento fornitore autofattura: " + ex);
            }
        }
        
    }
    
    /**
     * Binds the five placeholders that open every query in check, in the order year, fromMonth,
     * toMonth, sendType, progressive. Each WHERE clause starts with ANNO = ?, MESE >= ?, MESE <=
     * ?, TPIV = ?, PROG = ? on its own table's columns. The month range is therefore inclusive at
     * both ends: fromMonth "01" and toMonth "03" select months 01, 02 and 03. A query with more
     * markers, such as the supplier check, binds the extra ones itself after this call.
     */
    private static void bindPeriod(PreparedStatement statement, String year, String fromMonth, String toMonth, String sendType,
        String progressive) throws SQLException {
        statement.setString(1, year);
        statement.setString(2, fromMonth);
        statement.setString(3, toMonth);
        statement.setString(4, sendType);
        statement.setString(5, progressive);
    }
    
    /**
     * Runs every check for the rows selected by the five period keys and returns the flag.
     * whereAggiuntiva is appended as raw SQL directly after the fifth marker, so it must be empty
     * or begin with a space and a connective such as AND, and it must carry no markers of its own.
     * A null filter makes check throw NullPointerException. Before the final count, year,
     * fromMonth and progressive go through new BigDecimal for AggiornaStatoRecordA, so non-numeric
     * text throws NumberFormatException out of this method.
     */
    public static boolean check(String year, String fromMonth, String toMonth, String sendType, String progressive, String whereAggiuntiva,
        boolean isExtractorCalling) {
        
        // Must be reset first because the flag is static and would otherwise carry a true from the
        // previous call into this one.
        xmlCanNotGenerated = false;
        
        // Looked up before any update and on every call, even though only the extractor-only
        // supplier step reads the result.
        retrievingAutoInvoiceSupplier();

        // Clears STATAA for CGETA00F rows of the period that are still in 'A', so the two CGETA00F
        // checks below start from unmarked rows; rows with any other STATAA keep their value. This
        // statement ignores whereAggiuntiva and so covers the whole period.
        try {
            
            // inizializza lo stato del file A
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETA00F") + " SET STATAA = '' WHERE ANNOAA = ? AND MESEAA >= ?"
                    + " AND MESEAA <= ? AND TPIVAA = ? AND PROGAA = ? AND STATAA = 'A'";
            
            ps = StatementFactory.newPreparedStatement(sql);
            bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
            
            ps.executeUpdate();
            
        } catch (Exception ex) {
            // Caught as Exception and only logged. A failing reset leaves xmlCanNotGenerated
            // untouched, and the following steps still run on whatever states the rows already
            // had.
            log.error("Errore inizializzazione stato del file A: " + ex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                // With ps set to null, if the next step fails before it assigns ps, that step's
                // finally block sees null and skips close instead of acting on this closed
                // statement. Every later step repeats the same pattern.
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - inizializzazione stato del file A: " + ex);
            }
        }
        
        // Clears both STATBB and ERROBB, but only on CGETB00F rows whose STATBB is 'A'. This keeps
        // codes from a previous run from piling up, because the checks below append to ERROBB
        // rather than overwrite it. Rows in any other state keep their ERROBB unchanged.
        try {
            
            // inizializza i campi stato ed errore del file B
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = '', ERROBB = '' " + "WHERE ANNOBB = ?"
                    + " AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND STATBB = 'A'";
            
            // With a filter, the text is appended before preparing; otherwise both branches
            // prepare, bind and execute the same way. The same two-branch shape recurs in most
            // steps below, and in each one the filter narrows which rows are cleared or flagged.
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (Exception ex) {
            // As with the CGETA00F reset, a failure here is logged without setting the flag.
            log.error("Errore inizializzazione campi stato ed errore del file B: " + ex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore chiusura cursore - inizializzazione campi stato ed errore del file B: " + ex);
            }
        }
        
        // lancia il check solo dall'estrattore
        if (isExtractorCalling) {
            
            // Extractor only: every CGETB00F row of the period with DOGABB 'A' is moved to 'S', so
            // DOGABB no longer counts in the final query unless the customs step below sets it
            // back to 'A'. With a non-empty whereAggiuntiva this step still runs on the filtered
            // rows but the customs step does not, so those rows stay at 'S'.
            try {
                
                // se doganale inizializza il campo DOGABB
                sql =
                    "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET DOGABB = 'S' " + "WHERE ANNOBB = ? AND MESEBB >= ?"
                        + " AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ? AND DOGABB = 'A'";
                
                if (!whereAggiuntiva.trim().equals("")) {
                    sql += whereAggiuntiva;
                    ps = StatementFactory.newPreparedStatement(sql);
                    bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                    ps.executeUpdate();
                } else {
                    ps = StatementFactory.newPreparedStatement(sql);
                    bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                    ps.executeUpdate();
                }
                
            } catch (Exception ex) {
                // Like the resets, this step catches Exception and only logs, leaving the flag
                // unchanged.
                log.error("Errore inizializzazione campo documento dogana del file B: " + ex);
            } finally {
                try {
                    if (ps != null) {
                        ps.close();
                    }
                    ps = null;
                } catch (SQLException ex) {
                    log.error("Errore in chiusura cursore - inizializzazione campo documento dogana del file B: " + ex);
                }
            }
            
        } // fine IF
        
        // lancia il check solo se chiamato da estrattore e senza condizioni aggiuntive
        if (isExtractorCalling && whereAggiuntiva.trim().equals("")) {
            
            // Runs only for an extractor call without a filter. Rows at 'S' whose CDOGBB equals
            // CONTBB get both STATBB and DOGABB set to 'A'. Example: a row with DOGABB 'A' and
            // equal CDOGBB and CONTBB goes from 'A' to 'S' to 'A' and is counted at the end. With
            // different codes it stays at 'S' and is not counted through DOGABB.
            try {
                
                // bolla doganale e relativo fornitore
                sql =
                    "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', DOGABB = 'A' " + "WHERE ANNOBB = ?"
                        + " AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                        + " AND DOGABB = 'S' AND  CDOGBB = CONTBB";
                
                if (!whereAggiuntiva.trim().equals("")) {
                    sql += whereAggiuntiva;
                    ps = StatementFactory.newPreparedStatement(sql);
                    bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                    ps.executeUpdate();
                } else {
                    ps = StatementFactory.newPreparedStatement(sql);
                    bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                    ps.executeUpdate();
                }
                
            } catch (SQLException ex) {
                log.error("Errore su bolla doganale e relativo fornitore: " + ex);
                // This step and every CGETB00F check after it catch SQLException and set the flag,
                // so a statement that cannot run makes check return true even if no row was
                // marked. The resets, the DOGABB step and the CGETA00F checks only log.
                xmlCanNotGenerated = true;
            } finally {
                try {
                    if (ps != null) {
                        ps.close();
                    }
                    ps = null;
                } catch (SQLException ex) {
                    log.error("Errore in chiusura cursore - bolla doganale e relativo fornitore: " + ex);
                }
            }
            
        } // fine IF
        
        // Extractor only: marks with STATBB 'A' every row of the period whose CONTBB equals the
        // supplier code loaded at the start of check. No code is appended to ERROBB here, so
        // ERROBB does not record why these rows were marked.
        if (isExtractorCalling) {
            
            // lancia il check solo dall'estrattore
            try {
                // fornitore autofattura - verifica in base alla tabella FTPAE55F
                sql =
                    "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A' " + "WHERE ANNOBB = ? AND MESEBB >= ?"
                        + " AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ? AND CONTBB = ?";
                
                if (!whereAggiuntiva.trim().equals("")) {
                    sql += whereAggiuntiva;
                    ps = StatementFactory.newPreparedStatement(sql);
                    bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                    // Parameter 6 follows the five bound by bindPeriod and fills CONTBB = ?. Any
                    // filter text comes after this marker in the statement.
                    ps.setString(6, autoInvoiceSupplier);
                    ps.executeUpdate();
                } else {
                    ps = StatementFactory.newPreparedStatement(sql);
                    bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                    ps.setString(6, autoInvoiceSupplier);
                    ps.executeUpdate();
                }
                
            } catch (SQLException ex) {
                log.error("Errore in fornitore autofattura: " + ex);
                xmlCanNotGenerated = true;
            } finally {
                try {
                    if (ps != null) {
                        ps.close();
                    }
                    ps = null;
                } catch (SQLException ex) {
                    log.error("Errore in chiusura cursore - fornitore autofattura: " + ex);
                }
            }
        }
        
        // Marks CGETA00F rows of the period with STATAA 'A' when DENOAA equals a single blank.
        // Like the reset of that table, it takes no filter, and a failure is caught as Exception
        // and only logged.
        try {
            
            // nome azienda mancante (file A)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETA00F") + " SET STATAA = 'A' " + "WHERE ANNOAA = ? AND MESEAA >= ?"
                    + " AND MESEAA <= ? AND TPIVAA = ? AND PROGAA = ? AND DENOAA = ' '";
            
            ps = StatementFactory.newPreparedStatement(sql);
            bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
            
            ps.executeUpdate();
            
        } catch (Exception ex) {
            // Logged only; a failure here does not change the returned flag.
            log.error("Errore nome azienda mancante del file A: " + ex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - nome azienda mancante del file A: " + ex);
            }
        }
        
        // Same shape as the DENOAA check, applied to PIVAAA. No code is kept on CGETA00F; only
        // STATAA changes.
        try {
            // Partita IVA mancante (file A)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETA00F") + " SET STATAA = 'A' " + "WHERE ANNOAA = ? AND MESEAA >= ?"
                    + " AND MESEAA <= ? AND TPIVAA = ? AND PROGAA = ? AND PIVAAA = ' '";
            
            ps = StatementFactory.newPreparedStatement(sql);
            bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
            
            ps.executeUpdate();
            
        } catch (Exception ex) {
            log.error("Errore partita IVA mancante del file A: " + ex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - partita IVA mancante del file A: " + ex);
            }
        }
        
        // First of the CGETB00F checks that append a code. SET concatenates the trimmed ERROBB
        // with 'M001;', so codes gather in the order the steps run, not in numeric order. The row
        // is marked when NIEMBB is empty and at least one of TPEMBB and IDEMBB is empty. For
        // example, NIEMBB '', TPEMBB '02', IDEMBB '' is marked, while a row with a filled NIEMBB
        // never is.
        try {
            // NIF emittente mancante quando non sono valorizzati tipo ID emittente e ID emittente (tipo messaggio M001)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M001;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND (NIEMBB = '' AND (TPEMBB = '' OR IDEMBB = ''))";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore NIF emittente mancante quando non sono valorizzati tipo ID emittente e ID emittente: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - NIF emittente mancante quando non sono valorizzati tipo ID emittente e ID emittente: " + ex);
            }
        }
        
        // Same test as M001, applied to NICOBB, TPCOBB and IDCOBB. A row with NIEMBB, TPEMBB,
        // NICOBB and TPCOBB all empty fails both and ends with ERROBB 'M001;M002;'.
        try {
            // NIF controparte mancante quando non sono valorizzati tipo ID controparte e ID controparte (tipo messaggio M002)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M002;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND (NICOBB = '' AND (TPCOBB = '' OR IDCOBB = ''))";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore NIF controparte mancante quando non sono valorizzati tipo ID controparte e ID controparte: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - NIF controparte mancante quando non sono valorizzati tipo ID controparte e ID controparte: " + ex);
            }
        }
        
        // Marks rows whose SERIBB is empty. Starting from ERROBB '' after the reset, a row that
        // already failed M001 becomes 'M001;M003;'.
        try {
            // numero fattura mancante (tipo messaggio M003)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M003;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND SERIBB = ''";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore numero fattura mancante: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - numero fattura mancante: " + ex);
            }
        }
        
        // Marks rows with an empty TPFTBB. The later M015, M027, M028 and M031 checks compare
        // TPFTBB against fixed lists, so a row with an empty TPFTBB can pick up those codes as
        // well as 'M005;'.
        try {
            // tipo fattura mancante (tipo messaggio M005)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M005;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND TPFTBB = ''";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore tipo fattura mancante: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - tipo fattura mancante: " + ex);
            }
        }
        
        // IMPRBB and IMSRBB must be both zero or both non-zero. Example: IMPRBB 50 with IMSRBB 0
        // matches the second branch and is marked, while 50 and 11, or 0 and 0, pass.
        try {
            // Imponibile fatture rettificate e imposta fatture rettificate entrambi
            // presenti oppure assenti (tipo messaggio M006)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M006;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND ((IMPRBB = 0 AND IMSRBB <> 0) OR (IMPRBB <> 0 AND IMSRBB = 0))";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore Imponibile fatture rettificate e imposta fatture rettificate entrambi presenti oppure assenti: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - Imponibile fatture rettificate e imposta fatture rettificate entrambi presenti oppure assenti: "
                    + ex);
            }
        }
        
        // Marks rows with an empty TPO1BB. The later TPO1BB tests in M017, M018, M026 and M031
        // then see that empty value too; M017, for instance, treats it as different from '06'.
        try {
            // Tipo operazione mancante (tipo messaggio M007)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M007;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND TPO1BB = ''";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore tipo operazione mancante: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - tipo operazione mancante: " + ex);
            }
        }
        
        // Marks rows with an empty DSUPBB, appending 'M008;' after whatever codes the earlier
        // steps of this run added.
        try {
            // Descrizione operazione mancante (tipo messaggio M008)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M008;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND DSUPBB = ''"; // Descrizione operazioni
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore descrizione operazione mancante: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - descrizione operazione mancante: " + ex);
            }
        }
        
        // Marks rows with an empty DENCBB with 'M009;'. The checks up to here do not test EMRCBB,
        // so they apply to 'DTE' and 'DTR' rows alike, unlike the reverse-charge checks that
        // follow.
        try {
            // nome o denominazione controparte mancante (tipo messaggio M009)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M009;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND DENCBB = ''"; // Denominazione/cognome/nome
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore nome o denominazione controparte mancante: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - nome o denominazione controparte mancante: " + ex);
            }
        }
        
        // Only 'DTR' rows: AJ01BB, IJ01BB and SJ01BB must be all zero or all non-zero, because
        // each OR branch fires when one of them is zero while another is not. Example: AJ01BB 100,
        // IJ01BB 0, SJ01BB 22 matches the IJ01BB branch and gets 'M020;', while 100, 10, 22 or 0,
        // 0, 0 pass. A row matching several branches still gets the code once, because it is one
        // UPDATE.
        try {
            // Reverse charge 1 per acquisti (tipo messaggio M020)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M020;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND (EMRCBB = 'DTR'" + // Documento tipo ricevuta per
                                                              // le fatture ricevute
                    " AND ((AJ01BB = 0 AND (IJ01BB <> 0 OR SJ01BB <> 0))" + // Imponibile
                                                                            // inversione
                                                                            // soggetto
                                                                            // passivo 1
                                                                            // / Importo
                                                                            // IVA
                                                                            // indetraibile
                                                                            // reverse
                                                                            // charge
                                                                            // 1 /
                                                                            // Importo
                                                                            // IVA
                                                                            // detraibile
                                                                            // reverse
                                                                            // charge
                                                                            // 1
                    " OR (IJ01BB = 0 AND (AJ01BB <> 0 OR SJ01BB <> 0))" + // Importo
                                                                          // IVA
                                                                          // indetraibile
                                                                          // reverse
                                                                          // charge 1
                                                                          // /
                                                                          // Imponibile
                                                                          // inversione
                                                                          // soggetto
                                                                          // passivo
                                                                          // 1 /
                                                                          // Importo
                                                                          // IVA
                                                                          // detraibile
                                                                          // reverse
                                                                          // charge
                                                                          // 1
                    " OR (SJ01BB = 0 AND (AJ01BB <> 0 OR IJ01BB <> 0))))"; // Importo
                                                                           // IVA
                                                                           // detraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 1/Importo
                                                                           // IVA
                                                                           // indetraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 1/Imponibile
                                                                           // inversione
                                                                           // soggetto
                                                                           // passivo
                                                                           // 1
                        
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore Reverse charge 1 per acquisti: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - Reverse charge 1 per acquisti: " + ex);
            }
        }
        
        // Same all-zero-or-all-non-zero rule on AJ02BB, IJ02BB and SJ02BB, with code 'M021;'. The
        // six reverse-charge checks run independently, so a 'DTR' row with a bad first and second
        // set ends with 'M020;M021;'.
        try {
            // Reverse charge 2 per acquisti (tipo messaggio M021)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M021;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND (EMRCBB = 'DTR' AND " + // Documento tipo ricevuta
                                                                  // per le fatture ricevute
                    "((AJ02BB = 0 AND (IJ02BB <> 0 OR SJ02BB <> 0))" + // Imponibile
                                                                       // inversione
                                                                       // soggetto
                                                                       // passivo 2 /
                                                                       // Importo
                                                                       // IVA
                                                                       // indetraibile
                                                                       // reverse
                                                                       // charge 2 /
                                                                       // Importo IVA
                                                                       // detraibile
                                                                       // reverse
                                                                       // charge 2
                    " OR (IJ02BB = 0 AND (AJ02BB <> 0 OR SJ02BB <> 0))" + // Importo
                                                                          // IVA
                                                                          // indetraibile
                                                                          // reverse
                                                                          // charge 2
                                                                          // /
                                                                          // Imponibile
                                                                          // inversione
                                                                          // soggetto
                                                                          // passivo
                                                                          // 2 /
                                                                          // Importo
                                                                          // IVA
                                                                          // detraibile
                                                                          // reverse
                                                                          // charge
                                                                          // 2
                    " OR (SJ02BB = 0 AND (AJ02BB <> 0 OR IJ02BB <> 0))))"; // Importo
                                                                           // IVA
                                                                           // detraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 2 /
                                                                           // Importo
                                                                           // IVA
                                                                           // indetraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 2 /
                                                                           // Imponibile
                                                                           // inversione
                                                                           // soggetto
                                                                           // passivo
                                                                           // 2
                                                                           
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore Reverse charge 2 per acquisti: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - Reverse charge 2 per acquisti: " + ex);
            }
        }
        
        // Third set, AJ03BB, IJ03BB and SJ03BB, with code 'M022;'. The condition differs from the
        // M020 one only in the column suffix and the code, so a change to the rule has to be made
        // in all six statements.
        try {
            // Reverse charge 3 per acquisti (tipo messaggio M022)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M022;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND (EMRCBB = 'DTR' AND " + // Documento tipo ricevuta
                                                                  // per le fatture ricevute
                    "((AJ03BB = 0 AND (IJ03BB <> 0 OR SJ03BB <> 0))" + // Imponibile
                                                                       // inversione
                                                                       // soggetto
                                                                       // passivo 3 /
                                                                       // Importo
                                                                       // IVA
                                                                       // indetraibile
                                                                       // reverse
                                                                       // charge 3 /
                                                                       // Importo IVA
                                                                       // detraibile
                                                                       // reverse
                                                                       // charge 3
                    " OR (IJ03BB = 0 AND (AJ03BB <> 0 OR SJ03BB <> 0))" + // Importo
                                                                          // IVA
                                                                          // indetraibile
                                                                          // reverse
                                                                          // charge 3
                                                                          // /
                                                                          // Imponibile
                                                                          // inversione
                                                                          // soggetto
                                                                          // passivo
                                                                          // 3 /
                                                                          // Importo
                                                                          // IVA
                                                                          // detraibile
                                                                          // reverse
                                                                          // charge
                                                                          // 3
                    " OR (SJ03BB = 0 AND (AJ03BB <> 0 OR IJ03BB <> 0))))"; // Importo
                                                                           // IVA
                                                                           // detraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 3 /
                                                                           // Importo
                                                                           // IVA
                                                                           // indetraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 3 /
                                                                           // Imponibile
                                                                           // inversione
                                                                           // soggetto
                                                                           // passivo
                                                                           // 3
                        
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore Reverse charge 3 per acquisti: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - Reverse charge 3 per acquisti: " + ex);
            }
        }
        
        // Fourth set, AJ04BB, IJ04BB and SJ04BB, with code 'M023;'. Example: AJ04BB 0, IJ04BB 0,
        // SJ04BB 5 matches both the AJ04BB and the IJ04BB branches and is marked once.
        try {
            // Reverse charge 4 per acquisti (tipo messaggio M023)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M023;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND (EMRCBB = 'DTR' AND " + // Documento tipo ricevuta
                                                                  // per le fatture ricevute
                    "((AJ04BB = 0 AND (IJ04BB <> 0 OR SJ04BB <> 0))" + // Imponibile
                                                                       // inversione
                                                                       // soggetto
                                                                       // passivo 4 /
                                                                       // Importo
                                                                       // IVA
                                                                       // indetraibile
                                                                       // reverse
                                                                       // charge 4 /
                                                                       // Importo IVA
                                                                       // detraibile
                                                                       // reverse
                                                                       // charge 4
                    " OR (IJ04BB = 0 AND (AJ04BB <> 0 OR SJ04BB <> 0))" + // Importo
                                                                          // IVA
                                                                          // indetraibile
                                                                          // reverse
                                                                          // charge 4
                                                                          // /
                                                                          // Imponibile
                                                                          // inversione
                                                                          // soggetto
                                                                          // passivo
                                                                          // 4 /
                                                                          // Importo
                                                                          // IVA
                                                                          // detraibile
                                                                          // reverse
                                                                          // charge
                                                                          // 4
                    " OR (SJ04BB = 0 AND (AJ04BB <> 0 OR IJ04BB <> 0))))"; // Importo
                                                                           // IVA
                                                                           // detraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 4 /
                                                                           // Importo
                                                                           // IVA
                                                                           // indetraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 4 /
                                                                           // Imponibile
                                                                           // inversione
                                                                           // soggetto
                                                                           // passivo
                                                                           // 4
                                                                           
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore Reverse charge 4 per acquisti: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - Reverse charge 4 per acquisti: " + ex);
            }
        }
        
        // Fifth set, AJ05BB, IJ05BB and SJ05BB, with code 'M024;'. 'DTE' rows are never touched by
        // these checks, whatever their amounts.
        try {
            // Reverse charge 5 per acquisti (tipo messaggio M024)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M024;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND (EMRCBB = 'DTR' AND " + // Documento tipo ricevuta
                                                                  // per le fatture ricevute
                    "((AJ05BB = 0 AND (IJ05BB <> 0 OR SJ05BB <> 0))" + // Imponibile
                                                                       // inversione
                                                                       // soggetto
                                                                       // passivo 5 /
                                                                       // Importo
                                                                       // IVA
                                                                       // indetraibile
                                                                       // reverse
                                                                       // charge 5 /
                                                                       // Importo IVA
                                                                       // detraibile
                                                                       // reverse
                                                                       // charge 5
                    " OR (IJ05BB = 0 AND (AJ05BB <> 0 OR SJ05BB <> 0))" + // Importo
                                                                          // IVA
                                                                          // indetraibile
                                                                          // reverse
                                                                          // charge 5
                                                                          // /
                                                                          // Imponibile
                                                                          // inversione
                                                                          // soggetto
                                                                          // passivo
                                                                          // 5 /
                                                                          // Importo
                                                                          // IVA
                                                                          // detraibile
                                                                          // reverse
                                                                          // charge
                                                                          // 5
                    " OR (SJ05BB = 0 AND (AJ05BB <> 0 OR IJ05BB <> 0))))"; // Importo
                                                                           // IVA
                                                                           // detraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 5 /
                                                                           // Importo
                                                                           // IVA
                                                                           // indetraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 5 /
                                                                           // Imponibile
                                                                           // inversione
                                                                           // soggetto
                                                                           // passivo
                                                                           // 5
                                                                           
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore Reverse charge 5 per acquisti: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - Reverse charge 5 per acquisti: " + ex);
            }
        }
        
        // Sixth and last set, AJ06BB, IJ06BB and SJ06BB, with code 'M025;'. The EMRCBB = 'DTR'
        // test sits inside the outer parenthesis together with the three branches, so it applies
        // to all of them.
        try {
            // Reverse charge 6 per acquisti (tipo messaggio M025)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M025;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND (EMRCBB = 'DTR' AND " + // Documento tipo ricevuta
                                                                  // per le fatture ricevute
                    "((AJ06BB = 0 AND (IJ06BB <> 0 OR SJ06BB <> 0))" + // Imponibile
                                                                       // inversione
                                                                       // soggetto
                                                                       // passivo 6 /
                                                                       // Importo
                                                                       // IVA
                                                                       // indetraibile
                                                                       // reverse
                                                                       // charge 6 /
                                                                       // Importo IVA
                                                                       // detraibile
                                                                       // reverse
                                                                       // charge 6
                    " OR (IJ06BB = 0 AND (AJ06BB <> 0 OR SJ06BB <> 0))" + // Importo
                                                                          // IVA
                                                                          // indetraibile
                                                                          // reverse
                                                                          // charge 6
                                                                          // /
                                                                          // Imponibile
                                                                          // inversione
                                                                          // soggetto
                                                                          // passivo
                                                                          // 6 /
                                                                          // Importo
                                                                          // IVA
                                                                          // detraibile
                                                                          // reverse
                                                                          // charge
                                                                          // 6
                    " OR (SJ06BB = 0 AND (AJ06BB <> 0 OR IJ06BB <> 0))))"; // Importo
                                                                           // IVA
                                                                           // detraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 6 /
                                                                           // Importo
                                                                           // IVA
                                                                           // indetraibile
                                                                           // reverse
                                                                           // charge
                                                                           // 6 /
                                                                           // Imponibile
                                                                           // inversione
                                                                           // soggetto
                                                                           // passivo
                                                                           // 6
                                                                           
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore Reverse charge 6 per acquisti: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - Reverse charge 6 per acquisti: " + ex);
            }
        }
        
        // Marks rows whose IMPOBB is exactly zero with 'M014;', whatever EMRCBB holds. A negative
        // total passes this check.
        try {
            // Totale fattura mancante (tipo messaggio M014)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M014;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND IMPOBB = 0";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore totale fattura mancante: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - totale fattura mancante: " + ex);
            }
        }
        
        // Only 'DTE' rows: a non-zero IM01BB with an empty CLSOBB gets 'M010;'. Example: IM01BB
        // 1000 with CLSOBB '' is marked, while IM01BB 0 passes whatever CLSOBB holds.
        try {
            // Se presente imponibile IVA deve essere presente
            // Classificazione soggezione(per vendite) (tipo messaggio M010)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M010;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND EMRCBB = 'DTE' AND IM01BB <> 0 AND CLSOBB = ''";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore se presente imponibile IVA deve essere presente Classificazione soggezione(per vendite): " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - se presente imponibile IVA deve essere presente Classificazione soggezione(per vendite): " + ex);
            }
        }
        
        // Same test on IS21BB and CLS2BB for 'DTE' rows, with code 'M011;'.
        try {
            // Se presente imponibile IVA 1 - Servizi deve essere presente anche
            // Classificazione soggezione(Est. tipo natura)- (tipo messaggio M011)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M011;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND EMRCBB = 'DTE' AND IS21BB <> 0 AND CLS2BB = ''";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore se presente imponibile IVA 1 - Servizi deve essere presente anche " + "Classificazione soggezione(Est. tipo natura): " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore chiusura cursore - se presente imponibile IVA 1 - Servizi deve essere presente anche "
                    + "Classificazione soggezione(Est. tipo natura): " + ex);
            }
        }
        
        // A TPFTBB outside the six listed types, with any of IMPRBB, IMSRBB or RCRTBB non-zero,
        // gets 'M015;'. Example: TPFTBB 'F1' with RCRTBB 3 is marked, while TPFTBB 'R2' with the
        // same amounts passes.
        try {
            // Imponibile fattura, imposta fattura e imposta recargo possono
            // essere presenti solo se tipo fattura uguale a F4, R1, R2, R3, R4 o R5
            // (tipo messaggio M015)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M015;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND ((TPFTBB <> 'F4' AND TPFTBB <> 'R1' AND TPFTBB <> 'R2' AND TPFTBB <> 'R3' AND TPFTBB <> 'R4' AND TPFTBB <> 'R5') "
                    + " AND (IMPRBB <> 0 OR IMSRBB <> 0 OR RCRTBB <> 0))"; // Imponibile
                                                                           // fattura /
                                                                           // Imposta
                                                                           // fattura
                                                                           // /
                                                                           // Imposta
                                                                           // recargo
                                                                           
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore Imponibile fattura, imposta fattura e imposta recargo possono essere presenti solo se tipo fattura "
                + "uguale a F4, R1, R2, R3, R4 o R5: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - Imponibile fattura, imposta fattura e imposta recargo possono essere presenti "
                    + "solo se tipo fattura uguale a F4, R1, R2, R3, R4 o R5: " + ex);
            }
        }
        
        // TPRTBB 'S' requires both IMPRBB and IMSRBB to be non-zero. This overlaps M006: TPRTBB
        // 'S', IMPRBB 0, IMSRBB 10 fails both, and ERROBB reads 'M006;M016;' in step order.
        try {
            // Imponibile fattura e imposta fattura obbligatori se tipo rettifica
            // uguale a S (tipo messaggio M016)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M016;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND TPRTBB = 'S' AND (IMPRBB = 0 OR IMSRBB = 0)";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore imponibile fattura e imposta fattura obbligatori se tipo rettifica uguale a S: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - imponibile fattura e imposta fattura obbligatori se tipo rettifica uguale a S: " + ex);
            }
        }
        
        // Marks any row with a non-zero IMFTBB unless TPO1BB is '06'; an empty TPO1BB counts as
        // not '06'.
        try {
            // Imponibile gruppo IVA valorizzato solo se tipo operazione 1 uguale a
            // 06 (tipo messaggio M017)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M017;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND TPO1BB <> '06' AND IMFTBB <> 0"; // Imponibile
                                                                           // gruppo
                                                                           // IVA
                                                                           
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore imponibile gruppo IVA valorizzato solo se tipo operazione 1 uguale a 06: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - imponibile gruppo IVA valorizzato solo se tipo operazione 1 uguale a 06: " + ex);
            }
        }
        
        // The first group holds when TPO1BB is neither '12' nor '13' and both TPO2BB and TPO3BB
        // are empty. The row is then marked if any of CA01BB to CA15BB is non-empty. Example:
        // TPO1BB '01', empty TPO2BB and TPO3BB, and a filled CA07BB is marked. The same row with
        // TPO2BB filled, or with TPO1BB '12', passes.
        try {
            // Dati immobili possono essere presenti solo se tipo
            // operazioni 1 uguale a 12 o 13 oppure se valorizzati tipo operazione 2
            // oppure tipo operazione 3
            // (tipo messaggio M018)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M018;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND ((TPO1BB <> '12' AND TPO1BB <> '13' AND TPO2BB = '' AND TPO3BB = '') " + // tipo
                                                                                                                  // opeazione
                                                                                                                  // 1 -
                                                                                                                  // 2
                                                                                                                  // -
                                                                                                                  // 3
                    " AND (CA01BB <> '' OR CA02BB <> '' OR CA03BB <> '' OR CA04BB <> '' OR CA05BB <> '' OR CA06BB <> ''" + // CodiceImmobile1
                                                                                                                            // -
                                                                                                                            // CodiceImmobile6
                    " OR CA07BB <> '' OR CA08BB <> '' OR CA09BB <> '' OR CA10BB <> '' OR CA11BB <> '' OR CA12BB <> ''" + // CodiceImmobile7
                                                                                                                         // -
                                                                                                                         // CodiceImmobile12
                    " OR CA13BB <> '' OR CA14BB <> '' OR CA15BB <> '' ))"; // CodiceImmobile13
                                                                           // -
                                                                           // CodiceImmobile15
                                                                           
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore dati immobili possono essere presenti solo se tipo operazioni 1 uguale a 12 o 13 "
                + "oppure se valorizzati tipo operazione 2 oppure tipo operazione 3: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - dati immobili possono essere presenti solo se tipo operazioni 1 uguale a 12 o 13 "
                    + "oppure se valorizzati tipo operazione 2 oppure tipo operazione 3: " + ex);
            }
        }
        
        // Only 'DTE' rows with TPO1BB '08': marked when INS2BB and SNS2BB are both zero. Example:
        // INS2BB 0 with SNS2BB 40 passes, while both at 0 gets 'M019;'.
        try {
            // Valorizzato almeno un importo non soggetto regola localizzazione o
            // importo non soggetto regola localizzazione (servizi) se tipo
            // operazione 1 uguale a 08 (tipo messaggio M019)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M019;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND (TPO1BB = '08' AND (INS2BB = 0 AND SNS2BB = 0) " + // INS2
                                                                                             // -
                                                                                             // SNS2
                    "AND EMRCBB='DTE')"; // DTE
                        
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore valorizzato almeno un importo non soggetto regola localizzazione o importo non soggetto regola localizzazione (servizi) "
                + "se tipo operazione 1 uguale a 08: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - valorizzato almeno un importo non soggetto regola localizzazione o importo non soggetto "
                    + "regola localizzazione (servizi) se tipo operazione 1 uguale a 08: " + ex);
            }
        }
        
        // For TPO1BB '05', TPO2BB and TPO3BB may each hold only '01', '11', '12', '13' or a single
        // blank; either one outside that list marks the row. Example: TPO2BB '01' with TPO3BB '02'
        // is marked because of TPO3BB.
        try {
            // valori ammessi di tipo operazione 2 e tipo operazione 3 per la tipo
            // operazione 1 = 05 (tipo messaggio M026)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M026;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND TPO1BB = '05' AND ((TPO2BB <> '01' AND TPO2BB <> '11' AND TPO2BB <> '12' AND TPO2BB <> '13' AND TPO2BB <> ' ') "
                    + " OR (TPO3BB <> '01' AND TPO3BB <> '11' AND TPO3BB <> '12' AND TPO3BB <> '13' AND TPO3BB <> ' '))";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore su valori ammessi di tipo operazione 2 e tipo operazione 3: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - valori ammessi di tipo operazione 2 e tipo operazione 3: " + ex);
            }
        }
        
        // Same rule for TPO1BB '06', with '11' to '15' plus a single blank allowed. The four M026
        // statements test different TPO1BB values, so a row collects 'M026;' at most once from
        // them.
        try {
            // valori ammessi di tipo operazione 2 e tipo operazione 3 per la tipo
            // operazione 1 = 06 (tipo messaggio M026)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M026;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND TPO1BB = '06' AND ((TPO2BB <> '11' AND TPO2BB <> '12' AND TPO2BB <> '13' AND TPO2BB <> '14' AND TPO2BB <> '15' AND TPO2BB <> ' ') "
                    + " OR (TPO3BB <> '11' AND TPO3BB <> '12' AND TPO3BB <> '13' AND TPO3BB <> '14' AND TPO3BB <> '15' AND TPO3BB <> ' '))";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore su valori ammessi di tipo operazione 2 e tipo operazione 3: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - valori ammessi di tipo operazione 2 e tipo operazione 3: " + ex);
            }
        }
        
        // For TPO1BB '07' the allowed values are '01', '03', '05', '09', '11' to '15' and a single
        // blank. Example: TPO2BB '09' with TPO3BB '02' is marked because '02' is not listed.
        try {
            // valori ammessi di tipo operazione 2 e tipo operazione 3 per la tipo
            // operazione 1 = 07 (tipo messaggio M026)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M026;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND TPO1BB = '07' AND ((TPO2BB <> '01' AND TPO2BB <> '03' AND TPO2BB <> '05' AND TPO2BB <> '09' AND TPO2BB <> '11'"
                    + " AND TPO2BB <> '12' AND TPO2BB <> '13' AND TPO2BB <> '14' AND TPO2BB <> '15' AND TPO2BB <> ' ' ) "
                    + " OR (TPO3BB <> '01' AND TPO3BB <> '03' AND TPO3BB <> '05' AND TPO3BB <> '09' AND TPO3BB <> '11'"
                    + " AND TPO3BB <> '12' AND TPO3BB <> '13' AND TPO3BB <> '14' AND TPO3BB <> '15' AND TPO3BB <> ' '))";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore su valori ammessi di tipo operazione 2 e tipo operazione 3: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - valori ammessi di tipo operazione 2 e tipo operazione 3: " + ex);
            }
        }
        
        // For TPO1BB '11', '12' or '13', only '08', '15' or a single blank are allowed in TPO2BB
        // and TPO3BB. TPO1BB values other than these and '05', '06', '07' are not checked by any
        // M026 step.
        try {
            // valori ammessi di tipo operazione 2 e tipo operazione 3 per la tipo
            // operazione 1 = 11 o 12 o 13 (tipo messaggio M026)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M026;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND ((TPO1BB = '11' OR TPO1BB = '12' OR TPO1BB = '13') AND ((TPO2BB <> '08' AND TPO2BB <> '15' AND TPO2BB <> ' ') "
                    + " OR (TPO3BB <> '08' AND TPO3BB <> '15' AND TPO3BB <> ' '))) ";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore su valori ammessi di tipo operazione 2 e tipo operazione 3: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - valori ammessi di tipo operazione 2 e tipo operazione 3: " + ex);
            }
        }
        
        // Marks rows whose TPFTBB is not 'F3' when CGETC00F holds a row with TPFTCC 'G' matching
        // the same ANNO, MESE, TPIV, PROG, TPGI, AAPR, NONP and ANNU values. The correlated EXISTS
        // only tests presence, so one matching row or many give the same result. A row with no
        // match passes whatever its TPFTBB.
        try {
            // Se la tabella CGETC00F contiene un riferimento di fattura raggruppata
            // (TPFTCC = G), il tipo fattura deve essere uguale a F3.
            // Per le fatture poste in A il tipo fattura è diverso da F3.
            // (tipo messaggio M027)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M027;') "
                    + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                    + " AND TPFTBB <> 'F3' " + "AND EXISTS (SELECT TPFTCC FROM "
                    + SqlLibrary.getInstance().getFileLibraryName("CGETC00F") + " WHERE TPFTCC = 'G' " + // tipo
                                                                                                         // fattura
                                                                                                         // =
                                                                                                         // G
                    " AND ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB AND PROGCC = PROGBB AND TPGICC = TPGIBB " + "AND AAPRCC = AAPRBB AND "
                    + "NONPCC = NONPBB AND ANNUCC = ANNUBB) " + whereAggiuntiva;
                    
            // This query and the M028 one close with ') ' and append whereAggiuntiva
            // unconditionally. An empty filter adds nothing, so no branch on it is needed.
            ps = StatementFactory.newPreparedStatement(sql);
            bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
            
            ps.executeUpdate();
            
        } catch (SQLException ex) {
            log.error("Errore controllo presenza fatture raggruppate per tipo fattura uguale a F3: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - presenza fatture raggruppate per tipo fattura uguale a F3: " + ex);
            }
        }
        
        // Marks rows whose TPFTBB is not 'F4' or 'R1' to 'R5' when CGETC00F has a matching row
        // with TPFTCC 'R', joined on the same eight key columns as M027. Example: TPFTBB 'F1' with
        // one matching 'R' row is marked, while TPFTBB 'R3' passes.
        try {
            // Se la tabella CGETC00F contiene una fattura rettificata (TPFTCC = R),
            // il tipo fattura deve essere uguale a F4, R1, R2, R3, R4 o R5.
            // (tipo messaggio M028)
            sql =
                "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M028;') "
                + "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? "
                + "AND PROGBB = ?"
                + " AND ((TPFTBB <> 'F4' AND TPFTBB <> 'R1' AND TPFTBB <> 'R2' AND TPFTBB <> 'R3' AND TPFTBB <> 'R4' AND TPFTBB <> 'R5')" +
                " AND EXISTS (SELECT TPFTCC FROM " + SqlLibrary.getInstance().getFileLibraryName("CGETC00F") + " WHERE TPFTCC = 'R' " +
                "AND ANNOCC = ANNOBB AND MESECC = MESEBB AND TPIVCC = TPIVBB " +
                "AND PROGCC = PROGBB AND TPGICC = TPGIBB " +
                "AND AAPRCC = AAPRBB AND NONPCC = NONPBB AND ANNUCC = ANNUBB)) " + whereAggiuntiva;
            
            ps = StatementFactory.newPreparedStatement(sql);
            bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
            
            ps.executeUpdate();
            
        } catch (SQLException ex) {
            log.error("Errore controllo presenza fatture rettificate per tipo fattura uguale a F4, R1, R2, R3, R4 o R5: " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - presenza fatture rettificate per tipo fattura uguale a F4, R1, R2, R3, R4 o R5: " + ex);
            }
        }
        
        // Only 'DTR' rows: marked when IJ01BB and IM01BB are both zero. Example: IJ01BB 0 with
        // IM01BB 200 passes.
        try {
            // Su fatture ricevute deve essere presente almeno uno tra imponibile
            // inversione soggetto passivo 1 e imponibile IVA 1 (tipo messaggio M029)
            sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + 
                " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M029;') " +
                "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? " +
                "AND TPIVBB = ? " +
                "AND PROGBB = ? " +
                "AND EMRCBB = 'DTR' AND (IJ01BB = 0 AND IM01BB = 0)";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore su fatture ricevute: presenza di almeno uno di questi campi, " +
                "imponibile inversione soggetto passivo / imponibile IVA 1" + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - su fatture ricevute: " + 
                    "presenza di almeno uno di questi campi, " +
                    "imponibile inversione soggetto passivo / imponibile IVA 1" + ex);
            }
        }
        
        // Only 'DTE' rows: marked when IM01BB, INS1BB, INS2BB, IMESBB, IS21BB, SNS1BB, SNS2BB and
        // IME2BB are all zero; one non-zero amount is enough to pass. It shares 'M029;' with the
        // 'DTR' step above. Their EMRCBB tests never both hold, so a row gets the code at most
        // once from the pair.
        try {
            // Su fatture emesse almeno uno tra imponibile IVA, non soggetto regola territorio, 
            // non imponibile/esente IVA, non soggetto IVA deve essere diverso da zero (tipo messaggio M029)
            sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + 
                " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M029;') " +
                "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? " +
                "AND TPIVBB = ? " +
                "AND PROGBB = ? " +
                "AND EMRCBB = 'DTE' AND (IM01BB = 0 AND  INS1BB = 0 AND INS2BB = 0 AND IMESBB = 0 AND IS21BB = 0 AND SNS1BB = 0" + 
                " AND SNS2BB = 0 AND IME2BB = 0)";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore su fatture emesse: imponibile IVA non reperito" + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - su fatture emesse: imponibile IVA non reperito" + ex);
            }
        }

        // Only 'DTE' rows: fourteen pairs are tested, each pairing a type column with its amount,
        // from TPESBB with IMESBB through TPE27BB with IME27BB. A pair with an empty type and a
        // non-zero amount marks the row, while an empty type with a zero amount is allowed.
        // Example: TPES3BB '' with IMES3BB 20 is marked.
        try {
            // Su fatture emesse, se è presente un imponibile deve esserci relativo tipo esente (tipo messaggio M030)
            sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") +
                " SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M030;') " +
                "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? AND TPIVBB = ? AND PROGBB = ?"
                + " AND EMRCBB = 'DTE' AND (" +
                " (TPESBB = '' AND  IMESBB <> 0) OR" +
                " (TPES2BB = '' AND  IMES2BB <> 0) OR" +
                " (TPES3BB = '' AND  IMES3BB <> 0) OR" +
                " (TPES4BB = '' AND  IMES4BB <> 0) OR" +
                " (TPES5BB = '' AND  IMES5BB <> 0) OR" +
                " (TPES6BB = '' AND  IMES6BB <> 0) OR" +
                " (TPES7BB = '' AND  IMES7BB <> 0) OR" +
                " (TPE2BB = '' AND  IME2BB <> 0) OR" +
                " (TPE22BB = '' AND  IME22BB <> 0) OR" +
                " (TPE23BB = '' AND  IME23BB <> 0) OR" +
                " (TPE24BB = '' AND  IME24BB <> 0) OR" +
                " (TPE25BB = '' AND  IME25BB <> 0) OR" +
                " (TPE26BB = '' AND  IME26BB <> 0) OR" +
                " (TPE27BB = '' AND  IME27BB <> 0))";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore su fatture emesse: imponibile IVA non reperito" + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - su fatture emesse: imponibile IVA non reperito" + ex);
            }
        }
        

        // Only 'DTR' rows where any of TPO1BB, TPO2BB or TPO3BB is '09'. The row is marked if
        // TPFTBB is outside 'F1' and 'R1' to 'R4', or if TPEMBB is not '02'. Example: TPO2BB '09',
        // TPFTBB 'F1', TPEMBB '01' is marked through TPEMBB; with TPEMBB '02' it passes.
        try {
            // Su fatture ricevute se tipo operazione è uguale a 09 il tipo fattura
            // deve essere F1, R1, R2, R3 o R4 e il tipo ID deve essere 02 (tipo messaggio M031)
            sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " " +
                "SET STATBB = 'A', ERROBB = CONCAT(TRIM(ERROBB),'M031;') " +
                "WHERE ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ?" +
                " AND TPIVBB = ? AND PROGBB = ? " +
                "AND EMRCBB = 'DTR' AND (TPO1BB = '09' OR TPO2BB = '09' OR TPO3BB = '09') " +
                "AND (TPFTBB NOT IN ('F1', 'R1', 'R2', 'R3', 'R4') OR TPEMBB <> '02')";
            
            if (!whereAggiuntiva.trim().equals("")) {
                sql += whereAggiuntiva;
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            } else {
                ps = StatementFactory.newPreparedStatement(sql);
                bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
                ps.executeUpdate();
            }
            
        } catch (SQLException ex) {
            log.error("Errore su fatture ricevute: se tipo operazione vale 09, il tipo fattura può essere F1, R1, R2, R3, R4 " +
                "e il tipo ID controparte deve essere 02, " + ex);
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - su fatture ricevute: se tipo operazione vale 09, " +
                    "il tipo fattura può essere F1, R1, R2, R3, R4 e il tipo ID controparte deve essere 02, " + ex);
            }
        }
        
        // aggiorna lo stato dei record del file A

        ImmediateSendingExtractedInvoicesDataUtils.AggiornaStatoRecordA(new BigDecimal(year), new BigDecimal(fromMonth), sendType, new BigDecimal(progressive));
        
        // verifica ora se deve ancora essere generato o no l'xml
        // controlla lo stato dei singoli record su CGETB00F; se esiste anche un
        // singolo
        // record in stato A allora l'xml non può essere comunque generato
        
        try {
            // Counts CGETB00F rows of the period still marked by STATBB 'A' or DOGABB 'A', leaving
            // out rows whose MANUBB is 'X' or 'Y'. The filter is appended straight after the fifth
            // marker, so it narrows the count the same way it narrowed the checks. CGETA00F states
            // are not part of this count.
            sql =
                "SELECT COUNT(*) AS CONTA FROM " + SqlLibrary.getInstance().getFileLibraryName("CGETB00F") + " " + "WHERE (STATBB = 'A' OR DOGABB = 'A') "
                    + "AND MANUBB <> 'X' AND MANUBB <> 'Y' " + "AND ANNOBB = ? AND MESEBB >= ? AND MESEBB <= ? "
                    + "AND TPIVBB = ? AND PROGBB = ?" + whereAggiuntiva;
            ps = StatementFactory.newPreparedStatement(sql);
            bindPeriod(ps, year, fromMonth, toMonth, sendType, progressive);
            
            rs = ps.executeQuery();
            
            // COUNT(*) returns one row, so next is expected to succeed. A count of zero leaves the
            // flag as the earlier steps set it.
            if (rs.next()) {
                if (rs.getInt("CONTA") != 0) {
                    // Example: two marked rows, both with MANUBB 'X', and no others give a count
                    // of 0, so those rows alone do not make check return true.
                    xmlCanNotGenerated = true;
                }
            }
            
        } catch (SQLException ex) {
            log.error("Errore nel verificare se è possibile generare l'xml: " + ex);
            // When the deciding count cannot be read, the answer falls back to true.
            xmlCanNotGenerated = true;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - verificare se è possibile generare l'xml: " + ex);
            }
            // A separate try, so ps is still closed even if closing rs threw.
            try {
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (SQLException ex) {
                log.error("Errore in chiusura cursore - verificare se è possibile generare l'xml: " + ex);
            }
        }
        
        // False only when none of the steps that set the flag on failure threw SQLException and
        // the final count was zero; otherwise true.
        return xmlCanNotGenerated;
    }
    
}
