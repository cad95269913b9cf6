/*
 * Generates the Mod347 fixed-width text file for one declaration, identified by the record's
 * CG347T0F.PROGID, using the export job it extends. doInsertion writes three kinds of records in a
 * fixed order: the header row, the aggregated detail rows and the property rows. Each record comes
 * from a SQL query over CG347T0F, CG347D0F or CG347I0F and is laid out by one of the three
 * field-layout enums. After the parent run, if the zip file exists, the job records the file info
 * and confirms the declaration with status I. It then refreshes the declarations list and shows a
 * message on the UI thread.
 */
package it.smi.adex.jobs;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Mod347ProgressStatusEnum;
import it.smi.adex.enums.TipoManutenzione;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.mod347.Mod347Utils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Numbering comes from getMaxIDFile, which reads the largest IDFILE across all of CG347T0F. Both
 * the file prefix and the header's IDFILEC column use that value plus one.
 */
public class CreateMod347TextJob extends CreateSpainTextFileJob {

    private final Logger log = Logger.getLogger(CreateMod347TextJob.class);
    /**
     * Fired inside the UI-thread runnable at the end of run so that views showing the declarations
     * list reload once a file has been produced.
     */
    private final Event<Annotations.Mod347DeclarationsListRefreshEvent> eventDeclarationsList = new Event<>(Annotations.Mod347DeclarationsListRefresh.class);

    /**
     * The constructor runs a database query through getMaxIDFile. With an empty table, the maximum
     * is the default 3470000000000, so filePrefix becomes "3470000000001".
     */
    public CreateMod347TextJob(String name, SimpleRecord rec) {
        super("S", name, rec);
        filePrefix = this.getMaxIDFile().add(BigDecimal.ONE).toString();
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // The inherited run goes first. Its status is what this method returns unless the monitor
        // is cancelled, so failures in the bookkeeping below do not change the reported result.
        IStatus status = super.run(monitor);

        // On cancellation the method returns before any database update, and no refresh event or
        // dialog is scheduled.
        if (monitor.isCanceled())
            return Status.CANCEL_STATUS;

        File file = new File(zipFilePath);

        // Bookkeeping only happens when a zip path was set and the file is really on disk.
        // Otherwise the declaration is neither marked nor confirmed, but the dialog below is still
        // shown.
        if (StringUtils.isNotEmpty(zipFilePath) && file.exists()) {
            try {
                Mod347Utils.updateInfoFileCreated(false, record, file);

                // Moves the declaration with this PROGID to progress status I. It runs only after
                // the file info update above has not thrown.
                Mod347Utils.confirmData(record.getBigDecimal("CG347T0F.PROGID"), Mod347ProgressStatusEnum.I);

                // Progress advances by a single unit, and only when both database steps succeeded.
                monitor.worked(1);

            } catch (Exception e) {
                // Only the message is logged. The exception is swallowed, so the job still returns
                // the parent's status and the dialog still appears.
                log.error(e.getMessage());
            }
        }

        // The job body runs off the display thread, so firing the event and opening the dialog are
        // queued with asyncExec to run later on the SWT UI thread. run returns without waiting for
        // them.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                Annotations.Mod347DeclarationsListRefreshEvent event = new Annotations.Mod347DeclarationsListRefreshEvent();
                eventDeclarationsList.fire(event);

                // Display.getCurrent() is called inside the runnable, where the UI display is
                // current, so it yields the shell for the information dialog.
                MessageDialog.openInformation(Display.getCurrent().getActiveShell(), Messages.creazionefile347,
                        Messages.msgcreazionefilesequenzaattivita347);
            }
        });

        return status;
    }

    @Override
    protected IStatus prepare(IProgressMonitor monitor) {
        // Preparation here only checks for cancellation, and reports OK otherwise.
        if (monitor.isCanceled())
            return Status.CANCEL_STATUS;

        return Status.OK_STATUS;
    }

    @Override
    protected String getDirectoryPath() {
        // The output directory comes from the Mod347 setting rather than a path built by the job.
        return SettingsUtils.getInstance().getDirectoryPathMod347();
    }

    // Header record layout

    private enum HeaderType implements TableField {
        /**
         * Header field order and widths, in declared order. The widths add up to 500 characters,
         * the same total as the detail and property layouts, so widening one field without
         * shrinking a filler changes the record length. The header query supplies aliases with
         * these names, such as MOD347, IDFILEC, STOTIMPO, SIMPTOTALC, FILLER1 and SELLOELEC.
         */
        TPREG(1, BigDecimal.class), MOD347(3, BigDecimal.class), ANNO(4, BigDecimal.class), NIFDICH(9,
                String.class), DENOM(40, String.class), TPTRASM(1, String.class), TELPERS(9,
                        BigDecimal.class), DENPERS(40, String.class), IDFILEC(13, BigDecimal.class), INVIOC(1,
                                String.class), INVIOS(1, String.class), IDFILEANT(13, BigDecimal.class), NRECDET(9,
                                        BigDecimal.class), STOTIMPO(1, String.class), TOTIMPO(15,
                                                BigDecimal.class), NTOTIMM(9, BigDecimal.class), SIMPTOTALC(1,
                                                        String.class), IMPTOTALC(15, BigDecimal.class), FILLER1(205,
                                                                StringFiller.class), NIFRAPLEG(9, String.class), FILLER2(88,
                                                                        StringFiller.class), SELLOELEC(13,
                                                                                StringFiller.class);

        private final int len;
        private final Class<?> type;

        HeaderType(int len, Class<?> type) {
            this.len = len;
            this.type = type;
        }

        @Override
        public int getLength() {
            return this.len;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }
    }

    // Detail record layout

    private enum DetailType implements TableField {
        /**
         * Detail field layout, whose widths also total 500 characters. Each amount field is
         * preceded by a one-character sign field (SIMP...) that the detail query sets to a blank
         * or 'N'. TIPOHOLA is fixed to 'D' by the query.
         */
        TIPREG(1, BigDecimal.class), MOD347(3, BigDecimal.class), ANNOT(4, BigDecimal.class), NIFDICHT(9,
                String.class), NIFDICH(9, String.class), NIFRAPLEG(9, String.class), DENOM(40,
                        String.class), TIPOHOLA(1, String.class), CODPROV(2, BigDecimal.class), CODISO(2,
                                String.class), FILLER1(1, StringFiller.class), TPOPE(1, String.class), SIMPOPANN(1,
                                        String.class), IMPOPANN(15, BigDecimal.class), OPESIC(1, String.class), AFFLOCCOM(
                                                1, String.class), IMPCONT(15, BigDecimal.class), SIMPTSMIMM(1, String.class), IMPTSMIMM(
                                                        15, BigDecimal.class), ESCONT(4, BigDecimal.class), SIMPOP1TRM(1,
                                                                String.class), IMPOP1TRM(15, BigDecimal.class), SIMPIM1TRM(1, String.class), IMPIM1TRM(
                                                                        15, BigDecimal.class), SIMPOP2TRM(1, String.class), IMPOP2TRM(15,
                                                                                BigDecimal.class), SIMPIM2TRM(1, String.class), IMPIM2TRM(15,
                                                                                        BigDecimal.class), SIMPOP3TRM(1, String.class), IMPOP3TRM(15,
                                                                                                BigDecimal.class), SIMPIM3TRM(1, String.class), IMPIM3TRM(15,
                                                                                                        BigDecimal.class), SIMPOP4TRM(1, String.class), IMPOP4TRM(15,
                                                                                                                BigDecimal.class), SIMPIM4TRM(1, String.class), IMPIM4TRM(15,
                                                                                                                        BigDecimal.class), CODOPCOM(2, String.class), NIFOPCOM(15,
                                                                                                                                String.class), IVACASSA(1, String.class), INVSOGPAS(1,
                                                                                                                                        String.class), OPDOG(1,
                                                                                                                                                String.class), SIMPIVCASS(1,
                                                                                                                                                        String.class), IMPIVCASS(15,
                                                                                                                                                                BigDecimal.class), FILLER2(
                                                                                                                                                                        201, StringFiller.class);

        private final int len;
        private final Class<?> type;

        DetailType(int len, Class<?> type) {
            this.len = len;
            this.type = type;
        }

        @Override
        public int getLength() {
            return this.len;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }
    }

    // Property record layout

    private enum PropertyType implements TableField {
        /**
         * Property field layout, also 500 characters in total. TIPOHOLA is fixed to 'I' and
         * SIMPOPER carries the sign of IMPOPER.
         */
        TIPREG(1, BigDecimal.class), MOD347(3, BigDecimal.class), ANNOT(4, BigDecimal.class), NIFDICHT(9,
                String.class), NIFPROP(9, String.class), NIFRAPLEG(9, String.class), DENOM(40, String.class), TIPOHOLA(1,
                        String.class), FILLER1(22, StringFiller.class), SIMPOPER(1, String.class), IMPOPER(15,
                                BigDecimal.class), SITIMM(1, BigDecimal.class), RIFCATAS(25, String.class), TPVIA(5,
                                        String.class), NOMEVIA(50, String.class), TPNUME(3, String.class), NUMCASA(5,
                                                String.class), QLFNUM(3, String.class), STABILE(3, String.class), CONDOM(3,
                                                        String.class), SCALA(3, String.class), PIANO(3, String.class), PORTA(3,
                                                                String.class), INDCOMPL(40, String.class), CITTA(30, String.class), COMUNE(30,
                                                                        String.class), CODCOM(5,
                                                                                String.class), CODPROV(2, BigDecimal.class), CAP(5,
                                                                                        String.class), FILLER2(167, StringFiller.class);

        private final int len;
        private final Class<?> type;

        PropertyType(int len, Class<?> type) {
            this.len = len;
            this.type = type;
        }

        @Override
        public int getLength() {
            return this.len;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }
    }

    // Table names
    private final String CG347T0F = "CG347T0F";
    /**
     * Bare table names. SqlLibrary.getFileLibraryName turns each into the name used in the FROM
     * clauses below.
     */
    private final String CG347D0F = "CG347D0F";
    private final String CG347I0F = "CG347I0F";

    private boolean insertHeaderType(OutputStream os) {

        // The ID is queried again at write time rather than reusing filePrefix. If the current
        // maximum is 3470000000005, IDFILEC becomes "3470000000006".
        String idFile = this.getMaxIDFile().add(BigDecimal.ONE).toString();

        // Reads the header row for this PROGID and adds derived columns. A negative TOTIMPO such
        // as -150 gives STOTIMPO 'N', while zero or more gives a blank. TPINVIO 'C' fills INVIOC
        // with 'C' and leaves INVIOS empty, and 'S' does the reverse.
        String sql = new StringBuilder("SELECT T.*, '347' AS MOD347, ' ' AS FILLER1, ' ' AS FILLER2, '").append(idFile)
                .append("' AS IDFILEC, ").append("' ' AS SELLOELEC, CASE WHEN TOTIMPO >= 0 THEN ' ' ELSE 'N' END AS STOTIMPO, ")
                .append("CASE WHEN IMPTOTALC >= 0 THEN ' ' ELSE 'N' END AS SIMPTOTALC, ")
                .append("CASE WHEN TPINVIO = 'C' THEN 'C' ELSE '' END AS INVIOC, ")
                .append("CASE WHEN TPINVIO = 'S' THEN 'S' ELSE '' END AS INVIOS FROM ")
                .append(SqlLibrary.getInstance().getFileLibraryName(CG347T0F)).append(" AS T WHERE PROGID = ")
                .append(record.getBigDecimal("CG347T0F.PROGID")).toString();

        // The boolean comes straight from insertType and decides, in doInsertion, whether the
        // detail and property records are written.
        return insertType(sql, HeaderType.class, os);
    }

    private boolean insertDetailType(OutputStream os) {

        // Two SELECTs joined by UNION ALL, so their select lists must stay in the same column
        // order and count. Rows with empty INVSEP are grouped per counterparty key, with flags
        // merged by MAX. Rows with non-empty INVSEP are also grouped by the flag columns, ESCONT,
        // VENDIMM and CONTANTI, which keeps them as separate lines. Both branches drop rows whose
        // MANUSOSP is the Sospeso or ManutenzionatoSospeso flag. IMPCONT and ESCONT are kept only
        // when summed IMPCONT exceeds 6000: 4000 + 2500 gives 6500 and MAX(ESCONT), while 3000 +
        // 2000 gives 0 and 0. Sign flags use the group sums, so 100 and -300 give 'N'. The join
        // keeps only the header row matching the PROGID filter, and MIN lets its ANNO and NIFDICH
        // appear next to the GROUP BY.
        String sql = new StringBuilder(
                "SELECT MIN(D.TIPREG) AS TIPREG, '347' AS MOD347, MIN(T.ANNO) AS ANNOT, MIN(T.NIFDICH) AS NIFDICHT, D.NIFDICH, D.NIFRAPLEG, D.DENOM, 'D' AS TIPOHOLA, D.CODPROV, D.CODISO, ' ' AS FILLER1, ' ' AS FILLER2, D.TPOPE, CASE WHEN SUM(D.IMPOPANN) >= 0 THEN ' ' ELSE 'N' END AS SIMPOPANN, SUM(D.IMPOPANN) AS IMPOPANN, MAX(D.OPESIC) AS OPESIC, MAX(D.AFFLOCCOM) AS AFFLOCCOM, CASE WHEN SUM(D.IMPCONT) > 6000 THEN SUM(D.IMPCONT) ELSE 0 END AS IMPCONT, CASE WHEN SUM(D.IMPTSMIMM) >= 0 THEN ' ' ELSE 'N' END AS SIMPTSMIMM, SUM(D.IMPTSMIMM) AS IMPTSMIMM, CASE WHEN SUM(D.IMPCONT) > 6000 THEN MAX(D.ESCONT) ELSE 0 END AS ESCONT, CASE WHEN SUM(D.IMPOP1TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPOP1TRM, CASE WHEN SUM(D.IMPIM1TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPIM1TRM, CASE WHEN SUM(D.IMPOP2TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPOP2TRM, CASE WHEN SUM(D.IMPIM2TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPIM2TRM, CASE WHEN SUM(D.IMPOP3TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPOP3TRM, CASE WHEN SUM(D.IMPIM3TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPIM3TRM, CASE WHEN SUM(D.IMPOP4TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPOP4TRM, CASE WHEN SUM(D.IMPIM4TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPIM4TRM, SUM(D.IMPOP1TRM) AS IMPOP1TRM, SUM(D.IMPIM1TRM) AS IMPIM1TRM, SUM(D.IMPOP2TRM) AS IMPOP2TRM, SUM(D.IMPIM2TRM) AS IMPIM2TRM, SUM(D.IMPOP3TRM) AS IMPOP3TRM, SUM(D.IMPIM3TRM) AS IMPIM3TRM, SUM(D.IMPOP4TRM) AS IMPOP4TRM, SUM(D.IMPIM4TRM) AS IMPIM4TRM, D.CODOPCOM, D.NIFOPCOM, MAX(D.IVACASSA) AS IVACASSA, MAX(D.INVSOGPAS) AS INVSOGPAS, MAX(D.OPDOG) AS OPDOG, CASE WHEN SUM(D.IMPIVCASS) >= 0 THEN ' ' ELSE 'N' END AS SIMPIVCASS, SUM(D.IMPIVCASS) AS IMPIVCASS FROM ")
                        .append(SqlLibrary.getInstance().getFileLibraryName(CG347D0F)).append(" AS D INNER JOIN ")
                        .append(SqlLibrary.getInstance().getFileLibraryName(CG347T0F)).append(" AS T ON D.PROGTST = T.PROGID ")
                        .append("WHERE PROGTST = ").append(record.getBigDecimal("CG347T0F.PROGID"))
                        .append(" AND INVSEP = '' AND MANUSOSP NOT IN ('").append(TipoManutenzione.Sospeso.getFlag())
                        .append("', '").append(TipoManutenzione.ManutenzionatoSospeso.getFlag()).append("') ")
                        .append("GROUP BY D.NIFDICH, D.DENOM, D.TPOPE, D.NIFRAPLEG, D.CODPROV, D.CODISO, D.CODOPCOM, D.NIFOPCOM")
                        .append(" UNION ALL ")
                        .append("SELECT MIN(D.TIPREG) AS TIPREG, '347' AS MOD347, MIN(T.ANNO) AS ANNOT, MIN(T.NIFDICH) AS NIFDICHT, ")
                        .append("D.NIFDICH, D.NIFRAPLEG, D.DENOM, 'D' AS TIPOHOLA, D.CODPROV, D.CODISO, ' ' AS FILLER1, ' ' AS FILLER2, ")
                        .append("D.TPOPE, CASE WHEN SUM(D.IMPOPANN) >= 0 THEN ' ' ELSE 'N' END AS SIMPOPANN, ")
                        .append("SUM(D.IMPOPANN) AS IMPOPANN, D.OPESIC, D.AFFLOCCOM, ")
                        .append("CASE WHEN SUM(D.IMPCONT) > 6000 THEN SUM(D.IMPCONT) ELSE 0 END AS IMPCONT, ")
                        .append("CASE WHEN SUM(D.IMPTSMIMM) >= 0 THEN ' ' ELSE 'N' END AS SIMPTSMIMM, ")
                        .append("SUM(D.IMPTSMIMM) AS IMPTSMIMM, CASE WHEN SUM(D.IMPCONT) > 6000 THEN D.ESCONT ELSE 0 END AS ESCONT, ")
                        .append("CASE WHEN SUM(D.IMPOP1TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPOP1TRM, ")
                        .append("CASE WHEN SUM(D.IMPIM1TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPIM1TRM, ")
                        .append("CASE WHEN SUM(D.IMPOP2TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPOP2TRM, ")
                        .append("CASE WHEN SUM(D.IMPIM2TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPIM2TRM, ")
                        .append("CASE WHEN SUM(D.IMPOP3TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPOP3TRM, ")
                        .append("CASE WHEN SUM(D.IMPIM3TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPIM3TRM, ")
                        .append("CASE WHEN SUM(D.IMPOP4TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPOP4TRM, ")
                        .append("CASE WHEN SUM(D.IMPIM4TRM) >= 0 THEN ' ' ELSE 'N' END AS SIMPIM4TRM, ")
                        .append("SUM(D.IMPOP1TRM) AS IMPOP1TRM, SUM(D.IMPIM1TRM) AS IMPIM1TRM, SUM(D.IMPOP2TRM) AS IMPOP2TRM, ")
                        .append("SUM(D.IMPIM2TRM) AS IMPIM2TRM, SUM(D.IMPOP3TRM) AS IMPOP3TRM, SUM(D.IMPIM3TRM) AS IMPIM3TRM, ")
                        .append("SUM(D.IMPOP4TRM) AS IMPOP4TRM, SUM(D.IMPIM4TRM) AS IMPIM4TRM, D.CODOPCOM, D.NIFOPCOM, ")
                        .append("D.IVACASSA, D.INVSOGPAS, D.OPDOG, ")
                        .append("CASE WHEN SUM(D.IMPIVCASS) >= 0 THEN ' ' ELSE 'N' END AS SIMPIVCASS, ")
                        .append("SUM(D.IMPIVCASS) AS IMPIVCASS FROM ")
                        .append(SqlLibrary.getInstance().getFileLibraryName(CG347D0F)).append(" AS D INNER JOIN ")
                        .append(SqlLibrary.getInstance().getFileLibraryName(CG347T0F)).append(" AS T ON D.PROGTST = T.PROGID ")
                        .append("WHERE PROGTST = ").append(record.getBigDecimal("CG347T0F.PROGID"))
                        .append(" AND INVSEP <> '' AND MANUSOSP NOT IN ('").append(TipoManutenzione.Sospeso.getFlag())
                        .append("', '").append(TipoManutenzione.ManutenzionatoSospeso.getFlag()).append("') ")
                        .append("GROUP BY D.NIFDICH, D.DENOM, D.TPOPE, D.OPESIC, D.AFFLOCCOM, D.VENDIMM, D.CONTANTI, D.IVACASSA, ")
                        .append("D.INVSOGPAS, D.OPDOG, D.NIFRAPLEG, D.CODPROV, D.CODISO, D.ESCONT, D.CODOPCOM, D.NIFOPCOM")
                        .toString();
        // Detail rows come out in the order the union query returns them, since no ORDER BY is
        // given.
        return insertType(sql, DetailType.class, os);
    }

    private boolean insertPropertyType(OutputStream os) {
        // One property record per CG347I0F row of this declaration, with no grouping and no
        // suspension filter, unlike the detail query. ANNOT and NIFDICHT are copied from the
        // joined header row.
        String sql = new StringBuilder(
                "SELECT I.*, '347' AS MOD347, T.ANNO AS ANNOT, T.NIFDICH AS NIFDICHT, 'I' AS TIPOHOLA, ' ' AS FILLER1, ' ' AS FILLER2, CASE WHEN IMPOPER >= 0 THEN ' ' ELSE 'N' END AS SIMPOPER FROM ")
                        .append(SqlLibrary.getInstance().getFileLibraryName(CG347I0F)).append(" AS I INNER JOIN ")
                        .append(SqlLibrary.getInstance().getFileLibraryName(CG347T0F)).append(" AS T ON I.PROGTST = T.PROGID")
                        .append(" WHERE PROGTST = ").append(record.getBigDecimal("CG347T0F.PROGID")).toString();
        // This is the last step of doInsertion, so its result is the job's final insertion result.
        return insertType(sql, PropertyType.class, os);
    }

    private BigDecimal getMaxIDFile() {
        // The maximum is taken over every declaration in CG347T0F, not just this PROGID, so file
        // IDs keep increasing across declarations.
        String selectMaxIDFile = new StringBuilder("SELECT MAX(IDFILE) AS IDFILE FROM ")
                .append(SqlLibrary.getInstance().getFileLibraryName("CG347T0F")).toString();
        // Fallback base, returned when the query gives no usable value or fails. Callers add one,
        // so the first file ID is 3470000000001.
        BigDecimal maxIDFile = new BigDecimal("3470000000000");
        try {
            try (PreparedStatement psSelect = StatementFactory.newReadOnlyPreparedStatement(selectMaxIDFile)) {
                try (ResultSet rsSelect = psSelect.executeQuery()) {
                    if (rsSelect.next()) {
                        // MAX() yields NULL on an empty table: keep the default then
                        BigDecimal idFile = rsSelect.getBigDecimal("IDFILE");
                        // A stored maximum of zero is treated like a missing value, so numbering
                        // restarts from the default base instead of producing ID 1.
                        maxIDFile = idFile == null || idFile.compareTo(BigDecimal.ZERO) == 0 ? maxIDFile
                                : idFile;
                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors are logged with the query text and not rethrown, so the constructor and
            // insertHeaderType continue with the default base.
            log.error("Errore in reperimento massimo ID file: " + e + ", causato da " + selectMaxIDFile);
        }
        return maxIDFile;
    }

    @Override
    protected boolean doInsertion(boolean res, OutputStream fos) {
        res = res && insertHeaderType(fos);
        res = res && insertDetailType(fos);
        return res && insertPropertyType(fos);
    }
}
