/*
 * Runs the database and dialog helpers for single certifications, which are kept in the tables
 * CGU15A0F, CGU15B0F, CGU15D0F, CGU15H0F and CGU15Z0F and keyed by year, type and number, plus tax
 * code and progressive at row level. One group of methods changes status or maintenance flags: it
 * confirms every table of a filing, suspends or restores a recipient in D and H, and flags D and H
 * rows that share a C770HH value. Another group reads data back: it checks protocols, reads status
 * pairs and reads the first C770HH cause. getVersion turns a year into a model label, and
 * getTextJob uses that label to choose which text-export job class to build. The only shared state
 * is the lazily built list of confirmation updates.
 */
package it.smi.adex.utils.singleCertification;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.SuspensionReason;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.jobs.CreateSingleCertificationTextJob;
import it.smi.adex.jobs.CreateSingleCertificationTextJob2017;
import it.smi.adex.jobs.CreateSingleCertificationTextJob2018;
import it.smi.adex.jobs.CreateSingleCertificationTextJob2021;
import it.smi.adex.jobs.CreateSingleCertificationTextJob2022;
import it.smi.adex.jobs.CreateSingleCertificationTextJob2025;
import it.smi.adex.jobs.CreateSingleCertificationTextJob2026;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.wrapper.CGCEU15Wrapper;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class SingleCertificationUtils {

    /**
     * Used only by setFieldFileZ, which logs its SQL failures instead of throwing them.
     */
    private static final Logger log = Logger.getLogger(SingleCertificationUtils.class);

    /**
     * All labels have the same length, so the plain string compareTo in getTextJob orders them by
     * year.
     */
    private static final String CU2015 = "CU2015";
    private static final String CU2017 = "CU2017";
    private static final String CU2018 = "CU2018";
    private static final String CU2019 = "CU2019";
    private static final String CU2020 = "CU2020";
    private static final String CU2021 = "CU2021";
    private static final String CU2022 = "CU2022";
    private static final String CU2023 = "CU2023";
    private static final String CU2024 = "CU2024";
    private static final String CU2025 = "CU2025";
    private static final String CU2026 = "CU2026";

    /**
     * A and D are public so callers can pass them as the file argument of getStatus, which tests
     * it against CGU15A0F.
     */
    public static String CGU15A0F = "CGU15A0F";
    private static String CGU15B0F = "CGU15B0F";
    public static String CGU15D0F = "CGU15D0F";
    private static String CGU15H0F = "CGU15H0F";

    /**
     * Filled on the first confirmSingleCertification call with the four status updates, in the
     * order A, B, D, H.
     */
    private static List<String> qryToExecute = null;

    /**
     * These strings are built in the static initializer, so SqlLibrary must already resolve
     * library names when this class is first loaded; each one sets status 'C' on every row of one
     * filing key.
     */
    private static String updAQry = new StringBuilder("update ")
            .append(SqlLibrary.getInstance().getFileLibraryName(CGU15A0F))
            .append(" set STATAA = 'C' where anfoaa = ? and TPINAA = ? and NUFOAA = ?")
            .toString();
    private static String updBQry = new StringBuilder("update ")
            .append(SqlLibrary.getInstance().getFileLibraryName(CGU15B0F))
            .append(" set STATBB = 'C' where anfobb = ? and TPINbb = ? and NUFObb = ?")
            .toString();
    private static String updDQry = new StringBuilder("update ")
            .append(SqlLibrary.getInstance().getFileLibraryName(CGU15D0F))
            .append(" set STATDD = 'C' where anfodd = ? and TPINdd = ? and NUFOdd = ?")
            .toString();
    private static String updHQry = new StringBuilder("update ")
            .append(SqlLibrary.getInstance().getFileLibraryName(CGU15H0F))
            .append(" set STATHH = 'C' where anfohh = ? and TPINhh = ? and NUFOhh = ?")
            .toString();

    /**
     * Runs the four confirmation updates with the same three parameters (year, type, number) and
     * marks every row of that filing as 'C' in tables A, B, D and H.
     */
    public static void confirmSingleCertification(BigDecimal year,
                                                  String type, BigDecimal prog) throws SQLException {
        // The list is built on first use, so later calls reuse the same four SQL strings.
        if(qryToExecute == null){
            initQryList();
        }
        PreparedStatement ps = null;
        // An SQLException stops the loop and is rethrown after the statement is closed, and
        // updates for tables earlier in the list have already been executed by then.
        for (String qry : qryToExecute) {
            try {
                ps = StatementFactory.newPreparedStatement(qry);
                ps.setBigDecimal(1, year);
                ps.setString(2, type);
                ps.setBigDecimal(3, prog);
                ps.execute();
            } finally {
                // Closing happens inside the loop, so each statement is released before ps is
                // reused for the next table.
                StatementFactory.close(ps);
            }
        }
    }

    private static void initQryList() {
        qryToExecute = new ArrayList<>();
        qryToExecute.add(updAQry);
        qryToExecute.add(updBQry);
        qryToExecute.add(updDQry);
        qryToExecute.add(updHQry);
    }

    /**
     * Returns false when D holds any row of the filing whose MANUDD is neither 'Y' nor 'X' and
     * that has PRT1DD or PRT2DD equal to zero; with no such row it returns true.
     */
    public static boolean haveAllCertificationProtocol(BigDecimal year, String type, BigDecimal prog) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean indietro = true;
        try {
            ps = StatementFactory
                    .newPreparedStatement(
                            new StringBuilder("SELECT * FROM ")
                                    .append(SqlLibrary.getInstance().getFileLibraryName("CGU15D0F"))
                                    .append(" WHERE ANFODD = ? AND TPINDD = ? AND NUFODD = ?")
                                    .append(" AND MANUDD <> 'Y' AND MANUDD <> 'X' AND (PRT1DD = 0 or PRT2DD = 0)")
                                    .toString());
            ps.setBigDecimal(1, year);
            ps.setString(2, type);
            ps.setBigDecimal(3, prog);
            rs = ps.executeQuery();
            // One matching row is enough to decide, so the result set is not read any further.
            if (rs.next()) {
                indietro = false;
            }
        } catch (SQLException e) {
            // A query failure gives the same false as a row that lacks a protocol.
            indietro = false;
        } finally {
            StatementFactory.close(ps);
        }
        return indietro;
    }

    /**
     * Reads the recipient's MANUDD flag from D, works out the new flag for a suspend or a restore,
     * and then writes that flag and the reason code to both D and H; it returns false on
     * SQLException.
     */
    public static boolean sospendiRipristinaPercipiente(boolean sospendi,
                                                        BigDecimal year, String type, BigDecimal prog, String codFisc,
                                                        BigDecimal prog2, SuspensionReason motivo) throws Exception {
        PreparedStatement ps = null;
        try {
            String motivoSospensione = "";
            // A reason is recorded only when suspending, and a restore writes "" so the stored
            // reason is cleared.
            if (sospendi)
                if (motivo != null)
                    motivoSospensione = motivo.getCode();
            String sql = new StringBuilder("select manudd from ")
                    .append(SqlLibrary.getInstance().getFileLibraryName(CGU15D0F))
                    .append(" where anfodd = ? and tpindd = ? and NUFOdd = ? AND CFPCDD = ? and PRCEDD = ? ").toString();
            ps = StatementFactory.newPreparedStatement(sql);
            ps.setBigDecimal(1, year);
            ps.setString(2, type);
            ps.setBigDecimal(3, prog);
            ps.setString(4, codFisc);
            ps.setBigDecimal(5, prog2);
            ResultSet rs = ps.executeQuery();
            // The query matches on all five key fields, and only the first row's flag is read.
            rs.next();
            String manu = rs.getString(1);
            rs.close();
            ps.close();
            rs = null;
            ps = null;
            String newManu = null;
            // Suspend: a Manutenzionato flag becomes ManutenzionatoSospeso, and any other flag
            // becomes Sospeso.
            if (sospendi) {
                if (manu.equals(TipoManutenzione.Manutenzionato.getFlag()))
                    newManu = TipoManutenzione.ManutenzionatoSospeso.getFlag();
                else
                    newManu = TipoManutenzione.Sospeso.getFlag();

            } else {
                // Restore is allowed only from a suspended flag; this plain Exception is not an
                // SQLException, so it reaches the caller instead of becoming false.
                // ManutenzionatoSospeso goes back to Manutenzionato, and anything else becomes
                // NonManutenzionato.
                if (!TipoManutenzione.fromString(manu).isSospeso())
                    throw new Exception("Non è possibile Ripristinare il percipiente perchè NON è Sospeso");
                if (manu.equals(TipoManutenzione.ManutenzionatoSospeso.getFlag()))
                    newManu = TipoManutenzione.Manutenzionato.getFlag();
                else
                    newManu = TipoManutenzione.NonManutenzionato.getFlag();
            }
            // D is updated before H, so if the H update fails, D already holds the new flag when
            // false is returned.
            sql = new StringBuilder("update ").append(SqlLibrary.getInstance().getFileLibraryName(CGU15D0F))
                    .append(" SET manudd = ?, mosodd = ? ")
                    .append(" where anfodd = ? and tpindd = ? and NUFOdd = ? AND CFPCDD = ? and PRCEDD = ? ").toString();
            ps = StatementFactory.newPreparedStatement(sql);
            int i = 0;
            ps.setString(++i, newManu);
            ps.setString(++i, motivoSospensione);
            ps.setBigDecimal(++i, year);
            ps.setString(++i, type);
            ps.setBigDecimal(++i, prog);
            ps.setString(++i, codFisc);
            ps.setBigDecimal(++i, prog2);
            ps.execute();
            ps.close();
            ps = null;

            // The H filter has no PRMOHH condition, so every H row of this recipient and
            // progressive gets the same flag and reason.
            sql = new StringBuilder("update ").append(SqlLibrary.getInstance().getFileLibraryName(CGU15H0F))
                    .append(" SET manuhh = ?, mosohh = ?")
                    .append(" where anfohh = ? and tpinhh = ? and NUFOhh = ? AND CFPChh = ? and PRCEhh = ? ").toString();
            ps = StatementFactory.newPreparedStatement(sql);
            i = 0;
            ps.setString(++i, newManu);
            ps.setString(++i, motivoSospensione);
            ps.setBigDecimal(++i, year);
            ps.setString(++i, type);
            ps.setBigDecimal(++i, prog);
            ps.setString(++i, codFisc);
            ps.setBigDecimal(++i, prog2);
            ps.execute();
            ps.close();
            ps = null;
        } catch (SQLException e) {
            return false;
        } finally {
            StatementFactory.close(ps);
        }
        return true;
    }

    /**
     * Passes action "R", the filing key, blank and zero placeholders, and three notice settings
     * from SettingsUtils to the wrapper; it returns true no matter what the invocation does.
     */
    public static boolean AggiornaStatoRecordA(BigDecimal year, String type, BigDecimal prog) {
        CGCEU15Wrapper cgi15 = new CGCEU15Wrapper();
        cgi15.invoke("R", type, year, "", prog, "", BigDecimal.ZERO,
                SettingsUtils.getInstance().getNoticeCodeToExemptionCode(),
                new BigDecimal(SettingsUtils.getInstance().getNoticeRowToExemptionCode()),
                new BigDecimal(SettingsUtils.getInstance().getNoticeRowParticularCases()));
        return true;
    }

    /**
     * Restituisce la versione del modello Certificazione Unica a seconda dell'anno
     * della Certificazione
     */
    public static String getVersion(BigDecimal year) {
        // intValue drops any fraction, so 2016.7 is treated as 2016.
        return getVersion(year.intValue());
    }

    /**
     * A string that does not parse, including null, for which Integer.parseInt also throws
     * NumberFormatException, prints a stack trace and gives null instead of a label.
     */
    public static String getVersion(String year) {
        int x = 0;
        try {
            x = Integer.parseInt(year);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return getVersion(x);
    }

    /**
     * The label is one year after the input: 2016 gives CU2017 and 2024 gives CU2025, while every
     * year up to 2014 gives CU2015.
     */
    public static String getVersion(int year) {
        if(year <= 2014){
            return CU2015;
        }else {
            return "CU".concat(String.valueOf(year+1));
        }
    }

    /**
     * Picks the export job class from the year (ANFOAA) of one changed record and passes the same
     * three arguments to its constructor.
     */
    public static Job getTextJob(String path, GridTableViewer percipientViewer, HashSet<SimpleRecord> changedSimpleRecords) {
        // The set must not be empty; with several records, the hash-set order decides which
        // record's year is used.
        String versionCU = getVersion(String.valueOf(((SimpleRecord) changedSimpleRecords.toArray()[0]).get("ANFOAA")));
        // Labels are compared as strings, so CU2018 and later (years from 2017 on) first run the
        // FI02ZZ update on table Z.
        if(versionCU.compareTo(CU2018) >=0) {
            setFieldFileZ();
        }
        // Several labels share a job: for example year 2018 gives CU2019 and then the 2018 job,
        // and year 2023 gives CU2024 and then the 2022 job.
        switch (versionCU) {
            case CU2017:
                return new CreateSingleCertificationTextJob2017(path, percipientViewer, changedSimpleRecords);
            case CU2018:
            case CU2019:
            case CU2020:
                return new CreateSingleCertificationTextJob2018(path, percipientViewer, changedSimpleRecords);
            case CU2021:
                return new CreateSingleCertificationTextJob2021(path, percipientViewer, changedSimpleRecords);
            case CU2022:
            case CU2023:
            case CU2024:
                return new CreateSingleCertificationTextJob2022(path, percipientViewer, changedSimpleRecords);
            case CU2025:
                return new CreateSingleCertificationTextJob2025(path, percipientViewer, changedSimpleRecords);
            case CU2026:
                return new CreateSingleCertificationTextJob2026(path, percipientViewer, changedSimpleRecords);
            // CU2015, CU2016 and any label after CU2026 fall here.
            default:
                return new CreateSingleCertificationTextJob(path, percipientViewer, changedSimpleRecords);
        }
    }

    /**
     * Fills FI02ZZ with '000000000' on every Z row from year 2017 on where the field holds a
     * single space, so rows that are already set stay untouched.
     */
    public static void setFieldFileZ() {
        String sql;
        PreparedStatement stZ = null;
        try {
            sql = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("CGU15Z0F"))
                    .append(" SET FI02ZZ = '000000000' ").append(" WHERE ANFOZZ >= 2017 AND FI02ZZ = ' '").toString();
            stZ = StatementFactory.newPreparedStatement(sql);
            stZ.execute();
        } catch (SQLException e) {
            // The error is only logged, so getTextJob goes on and builds its job even when this
            // update fails.
            log.error(new StringBuilder("Errore in aggiornamento campo FI02ZZ del file CGU15Z0F ").append(e).toString());
        } finally {
            if (stZ != null)
                StatementFactory.close(stZ);
        }
    }

    /**
     * Returns C770HH from the H row of the given recipient whose PRMOHH is 1, or "" when there is
     * no such row; SQL errors propagate to the caller.
     */
    public static String getCausRecordFromUpdate(BigDecimal anfo, String tpin, BigDecimal nufo, String cfpc, BigDecimal prce) throws SQLException {
        String selectCaus = new StringBuilder("SELECT * FROM ")
                .append(SqlLibrary.getInstance().getFileLibraryName(CGU15H0F))
                .append(" WHERE ANFOHH = ? and TPINHH = ? and NUFOHH = ? and CFPCHH = ? and PRCEHH = ? and PRMOHH = 1")
                .toString();
        try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectCaus)) {
            int i = 0;
            ps.setBigDecimal(++i, anfo);
            ps.setString(++i, tpin);
            ps.setBigDecimal(++i, nufo);
            ps.setString(++i, cfpc);
            ps.setBigDecimal(++i, prce);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Only the first matching row is used.
                    return rs.getString("C770HH");
                }
            }
        }
        return "";
    }

    /**
     * setAddD and setAddH are inserted as raw text right after the DATA assignment, so they must
     * start with a comma and contain no '?', because the eleven parameter positions below are
     * fixed.
     */
    public static void updateManuFlagRecDAndH(String setAddD, String setAddH, BigDecimal anfo, String tpin, BigDecimal nufo, String cfpc, String c770) throws SQLException {
        // The CASE keeps 'S' for rows that are blank or already 'S' and sets 'Y' on every other
        // row; for example 'X' becomes 'Y'.
        String updateManuFlag = new StringBuilder("UPDATE ")
                .append(SqlLibrary.getInstance().getFileLibraryName(CGU15H0F))
                .append(" set MANUHH = CASE WHEN (MANUHH = '' or MANUHH = 'S') THEN 'S' ELSE 'Y' END,")
                .append(" UTENHH = ?, DATAHH = ?").append(setAddH).append(" WHERE ANFOHH = ? and TPINHH = ? and NUFOHH = ? and CFPCHH = ?")
                .append(" and PRCEHH IN (SELECT PRCEHH FROM ")
                .append(SqlLibrary.getInstance().getFileLibraryName(CGU15H0F))
                .append(" WHERE ANFOHH = ? and TPINHH = ? and NUFOHH = ? and CFPCHH = ? and C770HH = ?)")
                .toString();

        // H is updated first, and the D update's subquery reads H, so any change setAddH makes to
        // C770HH is already visible when D selects its progressives.
        try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateManuFlag)) {
            int i = 0;
            // The user column is filled with the current iSeries connection user in upper case,
            // for example a user "ab" is stored as "AB".
            ps.setString(++i, ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser().toUpperCase());
            ps.setBigDecimal(++i, UIUtils.fromDateToBigDecimal(null));
            ps.setBigDecimal(++i, anfo);
            ps.setString(++i, tpin);
            ps.setBigDecimal(++i, nufo);
            ps.setString(++i, cfpc);
            ps.setBigDecimal(++i, anfo);
            ps.setString(++i, tpin);
            ps.setBigDecimal(++i, nufo);
            ps.setString(++i, cfpc);
            ps.setString(++i, c770);
            ps.executeUpdate();
        }
        updateManuFlag = new StringBuilder("UPDATE ")
                .append(SqlLibrary.getInstance().getFileLibraryName(CGU15D0F))
                .append(" set MANUDD = CASE WHEN (MANUDD = '' or MANUDD = 'S') THEN 'S' ELSE 'Y' END,")
                .append(" UTENDD = ?, DATADD = ?").append(setAddD)
                .append(" WHERE ANFODD = ? and TPINDD = ? and NUFODD = ? and CFPCDD = ?")
                .append(" and PRCEDD IN (SELECT PRCEHH FROM ")
                .append(SqlLibrary.getInstance().getFileLibraryName(CGU15H0F))
                .append(" WHERE ANFOHH = ? and TPINHH = ? and NUFOHH = ? and CFPCHH = ? and C770HH = ?)")
                .toString();

        try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateManuFlag)) {
            int i = 0;
            ps.setString(++i, ConnectionFactory.getInstance().getCurrentISeriesConnection().getCurrentUser().toUpperCase());
            ps.setBigDecimal(++i, UIUtils.fromDateToBigDecimal(null));
            ps.setBigDecimal(++i, anfo);
            ps.setString(++i, tpin);
            ps.setBigDecimal(++i, nufo);
            ps.setString(++i, cfpc);
            ps.setBigDecimal(++i, anfo);
            ps.setString(++i, tpin);
            ps.setBigDecimal(++i, nufo);
            ps.setString(++i, cfpc);
            ps.setString(++i, c770);
            ps.executeUpdate();
        }
    }

    /**
     * Reads the status and maintenance pair from A when file equals CGU15A0F, and from D for any
     * other value.
     */
    public static SomeCertField getStatus(Annotations.SCStatusChangedEvent event, String file) {
        String sql;
        PreparedStatement ps = null;
        SomeCertField fields = null;
        try {
            // A is keyed by the filing only, while D also needs the recipient's tax code and
            // progressive.
            if (file.equals(CGU15A0F))
                sql = new StringBuilder("select STATAA, MANUAA from ")
                        .append(SqlLibrary.getInstance().getFileLibraryName(CGU15A0F))
                        .append(" where anfoaa = ? and tpinaa = ? and NUFOaa = ?")
                        .toString();
            else
                sql = new StringBuilder("select STATDD, MANUDD from ")
                        .append(SqlLibrary.getInstance().getFileLibraryName(CGU15D0F))
                        .append(" where anfodd = ? and tpindd = ? and NUFOdd = ? AND CFPCDD = ? and PRCEDD = ? ")
                        .toString();
            ps = StatementFactory.newPreparedStatement(sql);

            ps.setBigDecimal(1, event.getAnno());
            ps.setString(2, event.getTipo());
            ps.setBigDecimal(3, event.getNumeroFornitura());
            // Parameters 4 and 5 are bound only for the D query, which matches the extra
            // placeholders in that SQL.
            if (!file.equals(CGU15A0F)) {
                ps.setString(4, event.getPercipiente());
                ps.setBigDecimal(5, event.getProgressivo());
            }
            ResultSet rs = ps.executeQuery();
            rs.next();
            fields = new SomeCertField();
            fields.setStatus(rs.getString(1));
            fields.setManut(rs.getString(2));

            rs.close();
            ps.close();
            rs = null;
            ps = null;

        } catch (SQLException e) {
            return fields;
        } finally {
            StatementFactory.close(ps);
        }
        return fields;
    }

    /**
     * Holds the status and maintenance strings read by getStatus; both stay null until they are
     * set.
     */
    public static class SomeCertField {

        private String status = null;
        private String manut = null;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getManut() {
            return manut;
        }

        public void setManut(String manut) {
            this.manut = manut;
        }

    }

    /**
     * Shows an information dialog when the base module licence has expired, and returns true in
     * that case so the caller can skip the send.
     */
    public static boolean isSendFunctionDisabled(String dialogTitle, Shell parentShell) {
        boolean licenzaScaduta = FiscalityEnvironment.isBaseModuleExpired();
        if (licenzaScaduta) {
            MessageDialog.openInformation(parentShell, dialogTitle, Messages.licenzascadutafunzionenoneeseguibilecontrollarelepreferenze);
        }
        return licenzaScaduta;
    }

    /**
     * This overload passes a null MessageBox, so it must be called with noMessageBox true.
     */
    public static boolean isValidCode(boolean noMessageBox, String coGLB32,
                                      BigDecimal impGLB43) {
        return isValidCode(noMessageBox, null, coGLB32, impGLB43);
    }

    public static boolean isValidCode(boolean noMessageBox, MessageBox mb,
                                      String coGLB32, BigDecimal impGLB43) {
        // These are the codes allowed for GLB32 when the GLB43 amount is not zero; a match is
        // exact and compares strings.
        String values[] = "2/4/6/8/9/13/14/15/16/17/20/21/22/23/24/25/26"
                .split("/");
        // L'importo GLB43 deve considerarsi valorizzato se è maggiore di zero o
        // nel caso in cui sia uguale a zero ma il campo GLB32 sia
        // valorizzato a 0.
        // Nel primo caso, il campo GLB32 deve essere uno dei valori previsti
        // nella funzione e questa restituisce tru, mentre
        // se il valore di GLB32 e' 0 la funzione restituisce true; in tutti gli
        // altri casi la funzione restituisce false.
        boolean glb32ReturnValue = false;
        for (String value : values) {
            if (value.equals(coGLB32)) {
                glb32ReturnValue = true;
                break;
            }
        }
        // With amount 0 only code "0" is valid, and with a non-zero amount the code must be in the
        // list: 0 and "0" give true, 100 and "13" give true, 100 and "0" give false, and 0 and
        // "13" give false. compareTo ignores scale, so 0.00 counts as zero.
        if (impGLB43.compareTo(BigDecimal.ZERO) == 0 && !coGLB32.equals("0")
                || impGLB43.compareTo(BigDecimal.ZERO) != 0
                && !glb32ReturnValue) {
            if (noMessageBox) {
                return false;
            } else {
                // The box is shown only when messages are allowed, and the result is false either
                // way.
                mb.setMessage("Il codice non è un valore ammesso.");
                mb.open();
                return false;
            }
        }
        return true;
    }

}
