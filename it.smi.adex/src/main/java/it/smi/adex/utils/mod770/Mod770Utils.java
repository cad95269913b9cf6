/*
 * Runs the database operations on one 770 supply, keyed by year, ORSE code, send type and
 * progressive number, across the A, B, D, Y and J tables. It also picks the year-specific text or
 * PDF job class. Most SQL strings are static and built when the class loads, and one query list is
 * filled lazily on first use. Every method that changes a D or Y record's suspension or status
 * then calls AggiornaStatoRecordA, so the A record's status always follows from its D and Y
 * records. Confirmation writes status 'C' on A, B, D and Y in a fixed order.
 */
package it.smi.adex.utils.mod770;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.jobs.CreateMod7702017PdfJob;
import it.smi.adex.jobs.CreateMod7702017TextJob;
import it.smi.adex.jobs.CreateMod7702018PdfJob;
import it.smi.adex.jobs.CreateMod7702018TextJob;
import it.smi.adex.jobs.CreateMod7702019PdfJob;
import it.smi.adex.jobs.CreateMod7702019TextJob;
import it.smi.adex.jobs.CreateMod7702020PdfJob;
import it.smi.adex.jobs.CreateMod7702020TextJob;
import it.smi.adex.jobs.CreateMod7702021PdfJob;
import it.smi.adex.jobs.CreateMod7702021TextJob;
import it.smi.adex.jobs.CreateMod7702022PdfJob;
import it.smi.adex.jobs.CreateMod7702022TextJob;
import it.smi.adex.jobs.CreateMod7702023PdfJob;
import it.smi.adex.jobs.CreateMod7702023TextJob;
import it.smi.adex.jobs.CreateMod7702024PdfJob;
import it.smi.adex.jobs.CreateMod7702024TextJob;
import it.smi.adex.jobs.CreateMod7702025PdfJob;
import it.smi.adex.jobs.CreateMod7702025TextJob;
import it.smi.adex.jobs.CreateMod770PdfJob;
import it.smi.adex.jobs.CreateMod770TextJob;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Shell;

public class Mod770Utils
{

    /**
     * Version codes returned by getVersion and used as case labels in getTextJob and
     * getMod770PdfJob, so each value must match what getVersion produces.
     */
    private final static String M77017="77017";
    private final static String M77018="77018";
    private final static String M77019="77019";
    private final static String M77020="77020";
    private final static String M77021="77021";
    private final static String M77022="77022";
    private final static String M77023="77023";
    private final static String M77024="77024";
    private final static String M77025="77025";

    /**
     * Supply status codes as stored in the status columns, with 'C' for confirmed, 'A' for
     * anomalous and 'V' for to-be-verified, the same values AggiornaStatoRecordA and the confirm
     * queries write.
     */
    public enum StatoFornitura {Confermata("C"), Estratta(" "), Inviata("I"), DaVerificare("V"), Anomala("A");
        private String valore;
        private StatoFornitura(String tipo) {
            this.valore = tipo;
        }
        public String getValue() {
            return valore;
        }
        /**
         * Trims the code and compares it case-insensitively with each constant's value in
         * declaration order, returning null for a null or unmatched code.
         */
        public static StatoFornitura fromString(String codice) {
            if (codice != null) {
                for (StatoFornitura b : StatoFornitura.values()) {
                    if (codice.trim().equalsIgnoreCase(b.getValue())) {
                        return b;
                    }
                }
            }
            return null;
        } }

    /**
     * Send-type codes, matched by fromString with the same trim and case-insensitive rules as
     * StatoFornitura.
     */
    public enum TipoInvio {PrimoInvio("I"), Integrativo("N"), Correttivo("C");
        private String valore;
        private TipoInvio(String tipo) {
            this.valore = tipo;
        }
        public String getValue() {
            return valore;
        }
        public static TipoInvio fromString(String codice) {
            if (codice != null) {
                for (TipoInvio b : TipoInvio.values()) {
                    if (codice.trim().equalsIgnoreCase(b.getValue())) {
                        return b;
                    }
                }
            }
            return null;
        } }

    /**
     * Table names passed to SqlLibrary.getFileLibraryName to build the qualified names used in
     * every query below.
     */
    private static String FILEA="C770A16F";
    private static String FILEB="C770B16F";
    private static String FILED="C770D16F";
    private static String FILEY="C770Y16F";


    /**
     * Confirmation update list, left null until the first confirmMod770 call fills it through
     * initQryList.
     */
    private static List<String> qryToExecute=null;
    /**
     * Built during class initialization, so SqlLibrary must already be able to resolve these table
     * names when Mod770Utils is first touched. Every statement binds the four supply keys in the
     * order year, ORSE, send type, progressive, except updStatoA, which binds the new status
     * first, and sqlD and sqlY, which bind a status value fifth.
     */
    private static String
            updAQry=new StringBuilder("update ").append(SqlLibrary.getInstance().getFileLibraryName(FILEA))
                    .append(" set STATAA = 'C' where anfoaa = ? and ORSEAA = ? and TPINAA = ? and NUFOAA = ?").toString(),
            updBQry=new StringBuilder("update ").append(SqlLibrary.getInstance().getFileLibraryName(FILEB))
                    .append(" set STATBB = 'C' where anfobb = ? and ORSEBB = ? and TPINbb = ? and NUFObb = ?").toString(),
            updDQry=new StringBuilder("update ").append(SqlLibrary.getInstance().getFileLibraryName(FILED))
                    .append(" set STATDD = 'C' where anfodd = ? and ORSEDD = ? and TPINdd = ? and NUFOdd = ?").toString(),
            updYQry=new StringBuilder("update ").append(SqlLibrary.getInstance().getFileLibraryName(FILEY))
                    .append(" set STATYY = 'C' where ANFOYY = ? and ORSEYY = ? and TPINYY = ? and NUFOYY = ?").toString(),
            sqlD=new StringBuilder("SELECT COUNT(*) FROM ").append(SqlLibrary.getInstance().getFileLibraryName(FILED))
                    .append(" WHERE ANFODD = ? AND ORSEDD = ? AND TPINDD = ? AND NUFODD = ? AND MANUDD NOT IN ('X' , 'Y') AND STATDD = ?").toString(),
            sqlY=new StringBuilder("SELECT COUNT(*) FROM ").append(SqlLibrary.getInstance().getFileLibraryName(FILEY))
                    .append(" WHERE ANFOYY = ? AND ORSEYY = ? AND TPINYY = ? AND NUFOYY = ? AND SOSPYY <> 'S' AND STATYY = ?").toString(),
            updStatoA=new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName(FILEA))
                    .append(" SET STATAA = ? WHERE ANFOAA = ? and ORSEAA = ? and TPINAA = ? and NUFOAA = ?").toString(),
            sqlStatoRecordA=new StringBuilder("SELECT STATAA FROM ").append(SqlLibrary.getInstance().getFileLibraryName(FILEA))
                    .append(" WHERE ANFOAA = ? AND ORSEAA = ? AND TPINAA = ? AND NUFOAA = ?").toString(),
            sqlValidaRecordY=new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName(FILEY))
                    .append(" SET STATYY = ' ' WHERE ANFOYY = ? AND ORSEYY = ? AND TPINYY = ? AND NUFOYY = ? AND PRRIYY = ?").toString();

    /**
     * Runs the A, B, D and Y updates one after another with the same four key values. An
     * SQLException from any of them propagates, and the updates after it in the list are not run.
     */
    public static void confirmMod770(BigDecimal year, String model, String type, BigDecimal prog)
            throws SQLException {
        // Conferma la fornitura impostando lo stato 'C' sui record A, B, D e Y
        if (qryToExecute==null)
            initQryList();
        PreparedStatement ps=null;
        // A new statement is created for each query and closed in the finally block before the
        // next one starts.
        for (String qry: qryToExecute)
            try {
                ps=StatementFactory.newPreparedStatement(qry);
                ps.setBigDecimal(1, year);
                ps.setString(2, model);
                ps.setString(3, type);
                ps.setBigDecimal(4, prog);
                ps.execute();
            }
            finally {
                StatementFactory.close(ps);
            }
    }

    /**
     * Fixes the update order A, B, D, Y used by confirmMod770.
     */
    private static void initQryList() {
        qryToExecute=new ArrayList<String>();
        qryToExecute.add(updAQry);
        qryToExecute.add(updBQry);
        qryToExecute.add(updDQry);
        qryToExecute.add(updYQry);
    }

    /**
     * Switches one D record, chosen by the supply keys plus PRRIDD, between a suspended and a
     * non-suspended maintenance flag, then recomputes the A status. Asking to suspend an already
     * suspended record, or to restore one that is not suspended, throws a plain Exception with an
     * Italian message to the caller. An SQLException makes the method return false instead.
     */
    public static boolean sospendiRipristinaPercipiente(boolean sospendi, BigDecimal year, String model, String type, BigDecimal prog, BigDecimal prog2) throws Exception {
        PreparedStatement ps=null;
        try {
            String sql="select manudd from "+SqlLibrary.getInstance().getFileLibraryName(FILED)
                    +" where anfodd = ? AND ORSEDD = ? and tpindd = ? and NUFOdd = ? AND PRRIDD = ?";
            ps=StatementFactory.newPreparedStatement(sql);
            ps.setBigDecimal(1, year);
            ps.setString(2, model);
            ps.setString(3, type);
            ps.setBigDecimal(4, prog);
            ps.setBigDecimal(5, prog2);
            ResultSet rs=ps.executeQuery();
            rs.next();
            String manu=rs.getString(1);
            rs.close();
            // Closing and nulling the first statement here leaves the finally block to close only
            // the update statement created next.
            ps.close();
            rs=null;
            ps=null;

            String newManu=null;
            // Suspending keeps the maintained distinction: Manutenzionato becomes
            // ManutenzionatoSospeso, and any other unsuspended flag becomes Sospeso.
            if (sospendi) {
                if (TipoManutenzione.fromString(manu).isSospeso())
                    throw new Exception("Non \u00e8 possibile Sospendere il percipiente perch\u00e8 \u00e8 gi\u00e0 Sospeso");
                if (manu.equals(TipoManutenzione.Manutenzionato.getFlag()))
                    newManu=TipoManutenzione.ManutenzionatoSospeso.getFlag();
                else
                    newManu=TipoManutenzione.Sospeso.getFlag();
            }
            else {
                // Restoring reverses it: ManutenzionatoSospeso returns to Manutenzionato, and any
                // other suspended flag returns to NonManutenzionato.
                if (!TipoManutenzione.fromString(manu).isSospeso())
                    throw new Exception("Non \u00e8 possibile Ripristinare il percipiente perch\u00e8 NON \u00e8 Sospeso");
                if (manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag()))
                    newManu=TipoManutenzione.Manutenzionato.getFlag();
                else
                    newManu=TipoManutenzione.NonManutenzionato.getFlag();
            }

            sql="update "+SqlLibrary.getInstance().getFileLibraryName(FILED)+" SET manudd = ? "
                    +" where anfodd = ? AND ORSEDD = ? and tpindd = ? and NUFOdd = ? AND PRRIDD = ?";
            ps=StatementFactory.newPreparedStatement(sql);

            ps.setString(1, newManu);
            ps.setBigDecimal(2, year);
            ps.setString(3, model);
            ps.setString(4, type);
            ps.setBigDecimal(5, prog);
            ps.setBigDecimal(6, prog2);

            ps.execute();
            ps.close();
            ps=null;

            // Needed because sqlD skips records whose maintenance flag is 'X' or 'Y', so changing
            // the flag can change the A status.
            AggiornaStatoRecordA(year, model, type, prog);

            return true;
        }
        catch (SQLException e) {
            return false;
        }
        finally {
            StatementFactory.close(ps);
        }
    }

    /**
     * Same suspend and restore flow as for D records, but on the SOSPYY column of one Y record,
     * where 'S' means suspended and restoring writes a single space.
     */
    public static boolean sospendiRipristinaY(boolean sospendi, BigDecimal year, String model, String type, BigDecimal prog, BigDecimal prog2) throws Exception {
        PreparedStatement ps=null;
        try {
            String sql="select SOSPYY from "+SqlLibrary.getInstance().getFileLibraryName(FILEY)
                    +" where ANFOYY = ? AND ORSEYY = ? and TPINYY = ? and NUFOYY = ? AND PRRIYY = ?";
            ps=StatementFactory.newPreparedStatement(sql);
            ps.setBigDecimal(1, year);
            ps.setString(2, model);
            ps.setString(3, type);
            ps.setBigDecimal(4, prog);
            ps.setBigDecimal(5, prog2);
            ResultSet rs=ps.executeQuery();
            rs.next();
            String sosp=rs.getString(1);
            rs.close();
            ps.close();
            rs=null;
            ps=null;

            String newSosp=null;
            if (sospendi) {
                // Compared exactly, without trimming, so only the value "S" counts as suspended.
                if (sosp.equals("S"))
                    throw new Exception("Non \u00e8 possibile Sospendere il percipiente perch\u00e8 \u00e8 gi\u00e0 Sospeso");
                newSosp="S";
            }
            else {
                if (!sosp.equals("S"))
                    throw new Exception("Non \u00e8 possibile Ripristinare il percipiente perch\u00e8 NON \u00e8 Sospeso");
                newSosp=" ";
            }

            sql="update "+SqlLibrary.getInstance().getFileLibraryName(FILEY)+" SET SOSPYY = ? "
                    +" where ANFOYY = ? AND ORSEYY = ? and TPINYY = ? and NUFOYY = ? AND PRRIYY = ?";
            ps=StatementFactory.newPreparedStatement(sql);

            ps.setString(1, newSosp);
            ps.setBigDecimal(2, year);
            ps.setString(3, model);
            ps.setString(4, type);
            ps.setBigDecimal(5, prog);
            ps.setBigDecimal(6, prog2);

            ps.execute();
            ps.close();
            ps=null;

            // sqlY counts only Y records whose SOSPYY is not 'S', so suspending or restoring can
            // change the A status.
            AggiornaStatoRecordA(year, model, type, prog);

            return true;
        }
        catch (SQLException e) {
            return false;
        }
        finally {
            StatementFactory.close(ps);
        }
    }

    /**
     * Derives the A status from its D and Y records in priority order and writes it. Any counted
     * anomalous D record gives 'A'. Otherwise any counted anomalous Y record gives 'A', otherwise
     * any counted Y record in 'V' gives 'V', and otherwise an empty string is written. For
     * example, with no anomalous D or Y records and two Y records in 'V', the D count is 0, the
     * first Y count is 0, the second is 2, and STATAA becomes 'V'. Returns false, after printing
     * the error, on the first SQLException.
     */
    public static boolean AggiornaStatoRecordA(BigDecimal year, String model, String type, BigDecimal prog) {
        String stato="";
        try {
            try (PreparedStatement ps=StatementFactory.newReadOnlyPreparedStatement(sqlD);) {
                int count=0;
                int i=1;
                ps.setBigDecimal(i++, year);
                ps.setString(i++, model);
                ps.setString(i++, type);
                ps.setBigDecimal(i++, prog);
                // Se esiste almeno un record D in stato 'A' (escluse le manutenzioni 'X' e 'Y')
                // allora lo stato della A va ad 'A'nomala
                ps.setString(i++, "A");
                try (ResultSet rs=ps.executeQuery();) {
                    rs.next();
                    count=rs.getInt(1);
                }
                if (count>0)
                    stato="A";
            }
        }
        catch (SQLException e1) {
            e1.printStackTrace();
            return false;
        }

        // The Y queries run only when no anomalous D record was found, because 'A' from D already
        // takes priority.
        if (stato.equals(""))
            try (PreparedStatement ps=StatementFactory.newReadOnlyPreparedStatement(sqlY);) {
                int count=0;
                int i=1;
                ps.setBigDecimal(i++, year);
                ps.setString(i++, model);
                ps.setString(i++, type);
                ps.setBigDecimal(i++, prog);
                // i is not incremented here, so the second query below rebinds the same fifth
                // parameter to "V" and reuses the statement.
                ps.setString(i, "A");
                try (ResultSet rs=ps.executeQuery();) {
                    rs.next();
                    count=rs.getInt(1);
                }
                if (count>0)
                    stato="A";
                else {
                    // Ripeto il conteggio, ma stavolta cerco i percipienti aggregati
                    // con stato Verificare. Serve solo che la A passi a 'Verificare'
                    ps.setString(i, "V");
                    try (ResultSet rs=ps.executeQuery();) {
                        rs.next();
                        count=rs.getInt(1);
                    }
                    if (count>0)
                        stato="V";
                }
            }
            catch (SQLException e) {
                e.printStackTrace();
                return false;
            }

        // Always written, so a status from an earlier run is replaced by an empty string once no
        // anomalous or to-be-verified records remain.
        try (PreparedStatement ps=StatementFactory.newPreparedStatement(updStatoA);) {
            int i=1;
            ps.setString(i++, stato);
            ps.setBigDecimal(i++, year);
            ps.setString(i++, model);
            ps.setString(i++, type);
            ps.setBigDecimal(i++, prog);
            ps.execute();
            return true;
        }
        catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps a year to a version code, which is the following year's code from 2016 on. For example,
     * 2016 gives "77017", 2023 gives "77024" and every year from 2024 on gives "77025". Earlier
     * years fall through to "770" plus year+1, so 2015 yields "7702016", which matches no case
     * label and selects the default job classes.
     */
    public static String getVersion(int year) {
        if (year>=2024)
            return M77025;
        if (year>=2023)
            return M77024;
        if (year>=2022)
            return M77023;
        if (year>=2021)
            return M77022;
        if (year>=2020)
            return M77021;
        if (year>=2019)
            return M77020;
        if (year==2018)
            return M77019;
        if (year==2017)
            return M77018;
        if (year==2016)
            return M77017;
        // default
        return "770"+String.valueOf(year+1);
    }
    /**
     * Integer.parseInt throws NumberFormatException for a year string that is not an integer.
     */
    public static String getVersion(String year) {
        return getVersion(Integer.parseInt(year));
    }

    public static Job getTextJob(String path, GridTableViewer gtvM770A, HashSet<SimpleRecord> simpleRecords, boolean annullaForz) {
        // The year comes from the ANFOAA field of whichever record the set's iteration returns
        // first. An empty set fails with ArrayIndexOutOfBoundsException before any job is built.
        switch(getVersion(String.valueOf(simpleRecords.toArray(new SimpleRecord [0])[0].get("C770A16F.ANFOAA")))) {
            case M77017:
                return new CreateMod7702017TextJob(path, gtvM770A, simpleRecords, annullaForz);
            case M77018:
                return new CreateMod7702018TextJob(path, gtvM770A, simpleRecords, annullaForz);
            case M77019:
                return new CreateMod7702019TextJob(path, gtvM770A, simpleRecords, annullaForz);
            case M77020:
                return new CreateMod7702020TextJob(path, gtvM770A, simpleRecords, annullaForz);
            case M77021:
                return new CreateMod7702021TextJob(path, gtvM770A, simpleRecords, annullaForz);
            case M77022:
                return new CreateMod7702022TextJob(path, gtvM770A, simpleRecords, annullaForz);
            case M77023:
                return new CreateMod7702023TextJob(path, gtvM770A, simpleRecords, annullaForz);
            case M77024:
                return new CreateMod7702024TextJob(path, gtvM770A, simpleRecords, annullaForz);
            case M77025:
                return new CreateMod7702025TextJob(path, gtvM770A, simpleRecords, annullaForz);
            // DEFAULT
            default:
                return new CreateMod770TextJob(path, gtvM770A, simpleRecords, annullaForz);
        }
    }

    public static Job getMod770PdfJob(String path,

                                      String anno, String company, String tipoIntegrazione,

                                      String progFornitura, String codfisc, String denoIntesta,

                                      boolean verificaPrimaAnnullamento) {
        // Same year-to-class mapping as getTextJob, with anno parsed by getVersion(String).
        switch(getVersion(anno)) {
            case M77017:
                return new CreateMod7702017PdfJob(path, anno, company, tipoIntegrazione, progFornitura, codfisc, denoIntesta, verificaPrimaAnnullamento);
            case M77018:
                return new CreateMod7702018PdfJob(path, anno, company, tipoIntegrazione, progFornitura, codfisc, denoIntesta, verificaPrimaAnnullamento);
            case M77019:
                return new CreateMod7702019PdfJob(path, anno, company, tipoIntegrazione, progFornitura, codfisc, denoIntesta, verificaPrimaAnnullamento);
            case M77020:
                return new CreateMod7702020PdfJob(path, anno, company, tipoIntegrazione, progFornitura, codfisc, denoIntesta, verificaPrimaAnnullamento);
            case M77021:
                return new CreateMod7702021PdfJob(path, anno, company, tipoIntegrazione, progFornitura, codfisc, denoIntesta, verificaPrimaAnnullamento);
            case M77022:
                return new CreateMod7702022PdfJob(path, anno, company, tipoIntegrazione, progFornitura, codfisc, denoIntesta, verificaPrimaAnnullamento);
            case M77023:
                return new CreateMod7702023PdfJob(path, anno, company, tipoIntegrazione, progFornitura, codfisc, denoIntesta, verificaPrimaAnnullamento);
            case M77024:
                return new CreateMod7702024PdfJob(path, anno, company, tipoIntegrazione, progFornitura, codfisc, denoIntesta, verificaPrimaAnnullamento);
            case M77025:
                return new CreateMod7702025PdfJob(path, anno, company, tipoIntegrazione, progFornitura, codfisc, denoIntesta, verificaPrimaAnnullamento);
            // DEFAULT
            default:
                return new CreateMod770PdfJob(path, anno, company, tipoIntegrazione, progFornitura, codfisc, denoIntesta, verificaPrimaAnnullamento);
        }
    }
    /**
     * Returns true only when an A record exists and its trimmed STATAA is "C". A missing record or
     * an SQLException, which is printed, gives false.
     */
    public static boolean isRecordAConfirmed(BigDecimal year, String model, String type, BigDecimal prog) {
        boolean confirmed=false;
        try (PreparedStatement ps=StatementFactory.newReadOnlyPreparedStatement(sqlStatoRecordA);) {
            int i=1;
            ps.setBigDecimal(i++, year);
            ps.setString(i++, model);
            ps.setString(i++, type);
            ps.setBigDecimal(i++, prog);
            try (ResultSet rs=ps.executeQuery();) {
                if (rs.next()) {
                    String stato=rs.getString(1);
                    // Trimmed because the status is compared as stored, and a padded "C" still
                    // counts as confirmed.
                    if (stato.trim().equals("C"))
                        confirmed=true;
                }
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return confirmed;
    }
    /**
     * Clears the status of one Y record, chosen by the supply keys plus PRRIYY, by writing a
     * single space, then recomputes the A status. The result reflects only the Y update and
     * ignores whether the recomputation succeeded.
     */
    public static boolean validateRecordY(BigDecimal year, String model, String type, BigDecimal prog1, BigDecimal prog2) {
        try (PreparedStatement ps=StatementFactory.newPreparedStatement(sqlValidaRecordY);) {
            int i=1;
            ps.setBigDecimal(i++, year);
            ps.setString(i++, model);
            ps.setString(i++, type);
            ps.setBigDecimal(i++, prog1);
            ps.setBigDecimal(i++, prog2);
            ps.execute();
        }
        catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        AggiornaStatoRecordA(year, model, type, prog1);
        return true;
    }
    /**
     * The UNION query takes eight parameters, which are the four supply keys for the D part
     * followed by the same four for the Y part.
     */
    private static final String sqlModify=
            "SELECT 1 FROM "+SqlLibrary.getInstance().getFileLibraryName(FILED)+
                    " WHERE ANFODD = ? AND ORSEDD = ? AND TPINDD = ? AND NUFODD = ? AND MANUDD = 'S'"+
                    " UNION "+
                    "SELECT 1 FROM "+SqlLibrary.getInstance().getFileLibraryName(FILEY)+
                    " WHERE ANFOYY = ? AND ORSEYY = ? AND TPINYY = ? AND NUFOYY = ? AND SOSPYY <> 'S' AND MANUYY = 'S'";

    public static boolean isModify(BigDecimal year, String model, String type, BigDecimal prog) {
        // return true if there's at least one record D with MANUDD = 'S' or one not suspended record Y with MANUYY = 'S'
        boolean modify=false;
        try (PreparedStatement ps=StatementFactory.newReadOnlyPreparedStatement(sqlModify);) {
            int i=1;
            ps.setBigDecimal(i++, year);
            ps.setString(i++, model);
            ps.setString(i++, type);
            ps.setBigDecimal(i++, prog);
            // Second binding of the keys, for the Y half of the UNION.
            ps.setBigDecimal(i++, year);
            ps.setString(i++, model);
            ps.setString(i++, type);
            ps.setBigDecimal(i++, prog);
            try (ResultSet rs=ps.executeQuery();) {
                modify=rs.next();
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return modify;
    }

    /**
     * Builds one J record for each group of Y rows, grouped by the listed columns with RTIMYY
     * summed into SSRTJJ. It then sets CQSSBB on the matching B record to 1 if at least one J
     * insert succeeded, or 0 otherwise. Returns true only when an insert succeeded and the B
     * update also went through.
     */
    public static boolean createRecord_J(String whereY, BigDecimal year, String orse, String type, BigDecimal prog) {
        PreparedStatement stB=null, stJ=null;
        Statement stY=null;
        ResultSet rsY=null;
        int rigaJ=0;
        boolean trovatoJ=false;
        try {
            stY=StatementFactory.newReadOnlyStatement();
            // whereY is pasted between the table name and GROUP BY, so it must be empty or a
            // complete clause including the WHERE keyword. It is joined in before String.format
            // runs, so format also parses it.
            rsY=stY.executeQuery(String.format(
                    "SELECT CFSIYY, CDFIYY, SPUTYY, SPU2YY, PRSWYY, ORSEYY, STATYY, ANFOYY, NUFOYY, TPINYY, " +
                            "SUM(RTIMYY) AS SUMRTIM FROM %1$s "+whereY+" " +
                            "GROUP BY CFSIYY, CDFIYY, SPUTYY, SPU2YY, PRSWYY, ORSEYY, STATYY, ANFOYY, NUFOYY, TPINYY",
                    SqlLibrary.getInstance().getFileLibraryName("C770Y16F")));
            while (rsY.next()) {
                // Incremented before the insert is tried, so PRRIJJ numbers start at 1 and a
                // failed row leaves a gap: with three groups where the second fails, the J rows
                // get 1 and 3.
                rigaJ++;
                String codFiscaleSostImp=rsY.getString("CFSIYY");
                BigDecimal sommaRitImp=rsY.getBigDecimal("SUMRTIM");
                try {
                    String sqlInsertJ=String
                            .format("INSERT INTO %1$s (TIREJJ, CDFIJJ, PRMOJJ, SPUTJJ, SPU2JJ, PRSWJJ, ORSEJJ, STATJJ, ANFOJJ, NUFOJJ, PRRIJJ, PRSSJJ," +
                                            " TPINJJ, CFSIJJ, SSRTJJ) VALUES('J', ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?)",
                                    SqlLibrary.getInstance().getFileLibraryName("C770J16F"));

                    stJ=StatementFactory.newPreparedStatement(sqlInsertJ);

                    int i=0;
                    stJ.setString(i+=1, rsY.getString("CDFIYY").trim());
                    stJ.setString(i+=1, rsY.getString("SPUTYY").trim());
                    stJ.setString(i+=1, rsY.getString("SPU2YY").trim());
                    stJ.setString(i+=1, rsY.getString("PRSWYY").trim());
                    stJ.setString(i+=1, rsY.getString("ORSEYY").trim());
                    stJ.setString(i+=1, rsY.getString("STATYY").trim());
                    stJ.setBigDecimal(i+=1, rsY.getBigDecimal("ANFOYY"));
                    stJ.setBigDecimal(i+=1, rsY.getBigDecimal("NUFOYY"));
                    stJ.setBigDecimal(i+=1, new BigDecimal(rigaJ));
                    stJ.setString(i+=1, rsY.getString("TPINYY").trim());
                    stJ.setString(i+=1, codFiscaleSostImp.trim());
                    stJ.setBigDecimal(i+=1, sommaRitImp);

                    stJ.executeUpdate();
                    trovatoJ=true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    StatementFactory.close(stJ);
                }
            }
            // Runs even when no group was found, so CQSSBB is reset to 0 for a supply with no
            // matching Y rows.
            String sqlUpdateB="UPDATE "+SqlLibrary.getInstance().getFileLibraryName("C770B16F")+" SET CQSSBB = ? "+
                    "WHERE ANFOBB = ? AND ORSEBB = ? AND TPINBB = ? AND NUFOBB = ?";
            stB=StatementFactory.newPreparedStatement(sqlUpdateB);
            stB.setBigDecimal(1, trovatoJ?BigDecimal.ONE:BigDecimal.ZERO);
            stB.setBigDecimal(2, year);
            stB.setString(3, orse);
            stB.setString(4, type);
            stB.setBigDecimal(5, prog);
            stB.executeUpdate();
        }
        catch (SQLException e) {
            e.printStackTrace();
            trovatoJ=false;
        }
        catch (Throwable e) {
            // any other error also gives false
            trovatoJ=false;
        }
        finally {
            StatementFactory.close(rsY, stY);
            StatementFactory.close(stB);
        }
        return trovatoJ;
    }

    /**
     * Deletes every J record of the supply, so it can run before createRecord_J to avoid duplicate
     * PRRIJJ numbers. Errors are printed and swallowed, and the caller gets no result.
     */
    public static void deleteRecord_J(BigDecimal year, String orse, String type, BigDecimal prog) {
        PreparedStatement stJ=null;
        try {
            String whereJ="WHERE ANFOJJ = ? AND ORSEJJ = ? AND TPINJJ = ? AND NUFOJJ = ?";
            String sqlDeleteJ=String
                    .format("DELETE FROM %1$s "+whereJ,
                            SqlLibrary.getInstance().getFileLibraryName("C770J16F"));
            stJ=StatementFactory.newPreparedStatement(sqlDeleteJ);
            stJ.setBigDecimal(1, year);
            stJ.setString(2, orse);
            stJ.setString(3, type);
            stJ.setBigDecimal(4, prog);
            stJ.executeUpdate();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            StatementFactory.close(stJ);
        }
    }

    /**
     * Returns true, after showing an information dialog titled with m770, when the base module
     * licence has expired. Otherwise it returns false without showing anything.
     */
    public static boolean isSendFunctionDisabled(String m770, Shell shell) {
    	boolean isDemo = FiscalityEnvironment.isBaseModuleExpired();
    	if(isDemo) {
    		MessageDialog.openInformation(shell, m770, Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
    		return true;
    	}
		return false;
	}
}
