/*
 * Reads enterprise-crisis analysis rows, newest first, from four joined tables and turns them into
 * nine time-series charts, one per indicator. getCharts runs QUERY once and keeps only rows dated
 * up to the requested yyyyMMdd date. It converts each row's date to a JFreeChart Month through
 * getMonthAndYear and spreads the row's values over a main series, an all-analyses series and a
 * threshold series for each chart. addKeepingClosed decides, in all-analyses mode, whether a null
 * point may be written over a month that already has one. The series are then grouped into
 * collections and wrapped in chart objects that share an upper domain bound, taken from the date
 * or from the newest row.
 */
package it.smi.adex.utils.charts.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.utils.enterprisecrisis.DscrUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.data.time.Month;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class EnterpriseCrisisChartUtils {

    private static final Logger LOG = Logger.getLogger(EnterpriseCrisisChartUtils.class);
    /**
     * Format used to parse anlDate in getCharts; dataanl and dtdscr are read as integers with the
     * same digit layout.
     */
    private static final String PATTERN = "yyyyMMdd";
    /**
     * The four table names are resolved through SqlLibrary once, when the class is loaded, and are
     * substituted into QUERY in the order %1$s to %4$s.
     */
    private static final String CRDIA00F = SqlLibrary.getInstance().getFileLibraryName("crdia00f");
    private static final String CRDII00F = SqlLibrary.getInstance().getFileLibraryName("crdii00f");
    private static final String CRDID00F = SqlLibrary.getInstance().getFileLibraryName("crdid00f");
    private static final String CRDIF00F = SqlLibrary.getInstance().getFileLibraryName("crdif00f");
    /**
     * The inner join on i drops analyses that have no matching i row, while the left joins on d
     * and f leave rit_dip and rit_forn NULL when no row matches. The descending order on dataanl
     * matters to getCharts: the first row kept sets the default upper bound, and when one month
     * has several analyses, the rows read later overwrite the earlier points.
     */
    public static final String QUERY = String.format("select dataanl, patnetto, idxsost, idxadg, idxeqfnz, idxlqt, idxipt, spatnetto, sidxsost, sidxadg, sidxeqfnz, sidxlqt, sidxipt, ammrtb, dbtfnscad, densost, denadg, deneqfnz, denlqt, denipt, d.idxrtdpag as rit_dip, f.idxrtdpag as rit_forn, i.idxdscr, i.dtdscr, i.sdscr, i.dendscr, STATOANL from %1$s a join %2$s i on progriga = i.proganl "
            + "left join %3$s d on progriga = d.proganl left join %4$s f on progriga = f.proganl order by dataanl desc", CRDIA00F, CRDII00F, CRDID00F, CRDIF00F);

    /**
     * Splits an eight-digit yyyyMMdd integer into an entry whose key is the month and whose value
     * is the year, which is the argument order that Month(int, int) expects.
     */
    public static AbstractMap.SimpleEntry<Integer, Integer> getMonthAndYear(int s) {
        // floor(log10(s)) + 1 counts decimal digits, so only values from 10000000 to 99999999
        // pass. Zero fails too, because log10(0) is negative infinity, which casts to
        // Integer.MIN_VALUE.
        if (s < 0 || ((int) Math.log10(s) + 1) != 8) {
            String msg = "Data non valida: " + s;
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // Dividing by 100 drops the two day digits. Dividing the result by 100 again leaves the
        // four year digits, and the remainder keeps the two month digits.
        int noDay = s / 100;
        int year = noDay / 100;
        int month = noDay % 100;
        return new AbstractMap.SimpleEntry<Integer, Integer>(month, year);
    }

    /** An open analysis (null value) does not replace the point a closed analysis of the same month already put. */
    private static void addKeepingClosed(TimeSeries series, Month month, BigDecimal value) {
        // In descending date order, a closed analysis read before an open one for the same month
        // keeps its value. A non-null value always overwrites, so among several closed analyses of
        // one month, the last one read wins.
        if (value != null || series.getDataItem(month) == null) series.addOrUpdate(month, value);
    }

    /**
     * Builds the nine charts in a fixed order from every analysis up to anlDate, which is
     * yyyyMMdd, or from all analyses when anlDate is null. With allAnalysis, each chart also gets
     * a series of every analysis, and non-CS points in the main series become null unless a
     * CS analysis of the same month has one. On SQLException it logs and returns an empty list.
     */
    public static List<AbstractEnterpriseCrisisChart> getCharts(String anlDate, boolean allAnalysis) {
        // Each chart gets three series: a main series of closed (CS) values, an all-analyses
        // series that joins its collection only when allAnalysis is set, and a threshold series.
        // Net assets keeps its threshold in TimePeriodValues instead of a TimeSeries.
        TimeSeries netAssetsSeries = new TimeSeries(Messages.patrimonionetto);
        TimeSeries netAssetsAll = new TimeSeries(Messages.analisiinredazione);
        TimePeriodValues netAssetsTreshold = new TimePeriodValues(Messages.soglia);
        TimeSeries dscrSeries = new TimeSeries(Messages.dscr);
        TimeSeries dscrAll = new TimeSeries(Messages.analisiinredazione);
        TimeSeries dscrTresholdSeries = new TimeSeries(Messages.soglia);
        TimeSeries suppliersLatePaymentSeries = new TimeSeries(Messages.ritardipagamentifornitori);
        TimeSeries suppliersAll = new TimeSeries(Messages.analisiinredazione);
        TimeSeries suppliersLatePaymentTresholdSeries = new TimeSeries(Messages.soglia);
        TimeSeries employeesLatePaymentSeries = new TimeSeries(Messages.ritardopagamentodipendenti);
        TimeSeries employeesAll = new TimeSeries(Messages.analisiinredazione);
        TimeSeries employeesLatePaymentTresholdSeries = new TimeSeries(Messages.soglia);
        TimeSeries financialStabilitySeries = new TimeSeries(Messages.equilibrioform);
        TimeSeries financialAll = new TimeSeries(Messages.analisiinredazione);
        TimeSeries financialStabilityTresholdSeries = new TimeSeries(Messages.soglia);
        TimeSeries liquiditySeries = new TimeSeries(Messages.liquidita);
        TimeSeries liquidityAll = new TimeSeries(Messages.analisiinredazione);
        TimeSeries liquidityTresholdSeries = new TimeSeries(Messages.soglia);
        TimeSeries financialChargesSeries = new TimeSeries(Messages.sostenibilitadeglionerifinanziari);
        TimeSeries financialChargesAll = new TimeSeries(Messages.analisiinredazione);
        TimeSeries financialChargesTresholdSeries = new TimeSeries(Messages.soglia);
        TimeSeries capitalAdeguacySeries = new TimeSeries(Messages.adeguatezzapatrimoniale);
        TimeSeries capitalAll = new TimeSeries(Messages.analisiinredazione);
        TimeSeries capitalAdeguacyTresholdSeries = new TimeSeries(Messages.soglia);
        TimeSeries debtSeries = new TimeSeries(Messages.indebitamentoprevidenzialeetributario);
        TimeSeries debtAll = new TimeSeries(Messages.analisiinredazione);
        TimeSeries debtTresholdSeries = new TimeSeries(Messages.soglia);
        // When anlDate is null, both bounds start as null and are filled from the first qualifying
        // row inside the loop.
        LocalDate upperBound = (anlDate == null) ? null : LocalDate.parse(anlDate, DateTimeFormatter.ofPattern(PATTERN));
        // The DSCR chart takes its bound from the entry at index 11 of the list
        // DscrUtils.getNextDates returns for anlDate, not from anlDate itself.
        LocalDate dscrUpperBound = (anlDate == null) ? null : DscrUtils.getNextDates(anlDate).get(11);

        // Try-with-resources closes the result set and the statement. A SQLException thrown while
        // the statement is created is also caught by the catch below.
        try (PreparedStatement stm = StatementFactory.newReadOnlyPreparedStatement(QUERY)) {
            try (ResultSet rs = stm.executeQuery()) {
                while (rs.next()) {
                    // considero solo le analisi fino alla data richiesta
                    if (anlDate == null || (anlDate != null && new BigDecimal(anlDate).compareTo(new BigDecimal(rs.getInt("dataanl"))) >= 0)) {
                        // An invalid dataanl throws IllegalArgumentException, which the
                        // SQLException handler does not catch, so it leaves getCharts.
                        AbstractMap.SimpleEntry<Integer, Integer> e = getMonthAndYear(rs.getInt("dataanl"));
                        Month month = new Month(e.getKey(), e.getValue());
                        // Rows arrive newest first, so only the newest kept row sets this bound:
                        // the first day of the month after it, with December rolling into January
                        // of the next year through plusMonths.
                        if (upperBound == null) {
                            upperBound = LocalDate.of(month.getYearValue(), month.getMonth(), 1).plusMonths(1);
                        }
                        // In all-analyses mode, every row feeds the all-analyses series and the
                        // threshold. A non-CS row gives the main series a null point unless that
                        // month already has one.
                        if (allAnalysis) {
                            netAssetsAll.addOrUpdate(month, rs.getBigDecimal("patnetto"));
                            // TimePeriodValues.add appends rather than replaces, so several
                            // analyses in one month leave several net-assets threshold points for
                            // that month.
                            netAssetsTreshold.add(month, rs.getBigDecimal("spatnetto"));
                            BigDecimal value = rs.getString("STATOANL").equals("CS") ? rs.getBigDecimal("patnetto") : null;
                            addKeepingClosed(netAssetsSeries, month, value);
                        } else if (rs.getString("STATOANL").equals("CS")) {
                            netAssetsTreshold.add(month, rs.getBigDecimal("spatnetto"));
                            netAssetsSeries.addOrUpdate(month, rs.getBigDecimal("patnetto"));
                        }
                        // DSCR points are placed on the month of dtdscr, not dataanl, and only for
                        // rows whose dendscr is non-zero. The first such row sets the DSCR bound
                        // when anlDate is null.
                        if (BigDecimal.ZERO.compareTo(rs.getBigDecimal("dendscr")) != 0) {
                            AbstractMap.SimpleEntry<Integer, Integer> dscrDate = getMonthAndYear(rs.getInt("dtdscr"));
                            Month dscrMonth = new Month(dscrDate.getKey(), dscrDate.getValue());
                            if (dscrUpperBound == null) {
                                dscrUpperBound = LocalDate.of(dscrMonth.getYearValue(), dscrMonth.getMonth(), 1).plusMonths(1);
                            }
                            if (allAnalysis) {
                                dscrAll.addOrUpdate(dscrMonth, rs.getBigDecimal("idxdscr"));
                                // addOrUpdate keeps one threshold per month, and the last row read
                                // for that month decides it.
                                dscrTresholdSeries.addOrUpdate(dscrMonth, rs.getBigDecimal("sdscr"));
                                BigDecimal value = rs.getString("STATOANL").equals("CS") ? rs.getBigDecimal("idxdscr") : null;
                                addKeepingClosed(dscrSeries, dscrMonth, value);
                            } else if (rs.getString("STATOANL").equals("CS")) {
                                dscrTresholdSeries.addOrUpdate(dscrMonth, rs.getBigDecimal("sdscr"));
                                dscrSeries.addOrUpdate(dscrMonth, rs.getBigDecimal("idxdscr"));
                            }
                        }
                        // getDouble returns 0 for SQL NULL, so a row with a NULL or zero column
                        // here contributes nothing to the suppliers chart. Each chart below
                        // applies the same test to its own column.
                        if (rs.getDouble("dbtfnscad") != 0) {
                            if (allAnalysis) {
                                // The suppliers threshold is the constant 100 rather than a column
                                // value. The employees chart below uses the constant 50.
                                suppliersLatePaymentTresholdSeries.addOrUpdate(month, 100);
                                // rit_forn comes from the left-joined f table, so an analysis
                                // without an f row adds a null point.
                                suppliersAll.addOrUpdate(month, rs.getBigDecimal("rit_forn"));
                                BigDecimal value = rs.getString("STATOANL").equals("CS") ? rs.getBigDecimal("rit_forn") : null;
                                addKeepingClosed(suppliersLatePaymentSeries, month, value);
                            } else if (rs.getString("STATOANL").equals("CS")) {
                                suppliersLatePaymentTresholdSeries.addOrUpdate(month, 100);
                                suppliersLatePaymentSeries.addOrUpdate(month, rs.getBigDecimal("rit_forn"));
                            }
                        }
                        if (rs.getDouble("ammrtb") != 0) {
                            if (allAnalysis) {
                                employeesLatePaymentTresholdSeries.addOrUpdate(month, 50);
                                // rit_dip comes from the left-joined d table and is null when no d
                                // row matches.
                                employeesAll.addOrUpdate(month, rs.getBigDecimal("rit_dip"));
                                BigDecimal value = rs.getString("STATOANL").equals("CS") ? rs.getBigDecimal("rit_dip") : null;
                                addKeepingClosed(employeesLatePaymentSeries, month, value);
                            } else if (rs.getString("STATOANL").equals("CS")) {
                                employeesLatePaymentTresholdSeries.addOrUpdate(month, 50);
                                employeesLatePaymentSeries.addOrUpdate(month, rs.getBigDecimal("rit_dip"));
                            }
                        }
                        // The remaining five charts follow one pattern: a non-zero denominator
                        // column gates the chart, the s-prefixed column gives the threshold and
                        // the idx column gives the plotted value.
                        if (rs.getDouble("deneqfnz") != 0) {
                            if (allAnalysis) {
                                financialStabilityTresholdSeries.addOrUpdate(month, rs.getBigDecimal("sidxeqfnz"));
                                financialAll.addOrUpdate(month, rs.getBigDecimal("idxeqfnz"));
                                BigDecimal value = rs.getString("STATOANL").equals("CS") ? rs.getBigDecimal("idxeqfnz") : null;
                                addKeepingClosed(financialStabilitySeries, month, value);
                            } else if (rs.getString("STATOANL").equals("CS")) {
                                financialStabilityTresholdSeries.addOrUpdate(month, rs.getBigDecimal("sidxeqfnz"));
                                financialStabilitySeries.addOrUpdate(month, rs.getBigDecimal("idxeqfnz"));
                            }
                        }
                        if (rs.getDouble("denlqt") != 0) {
                            if (allAnalysis) {
                                liquidityTresholdSeries.addOrUpdate(month, rs.getBigDecimal("sidxlqt"));
                                liquidityAll.addOrUpdate(month, rs.getBigDecimal("idxlqt"));
                                BigDecimal value = rs.getString("STATOANL").equals("CS") ? rs.getBigDecimal("idxlqt") : null;
                                addKeepingClosed(liquiditySeries, month, value);
                            } else if (rs.getString("STATOANL").equals("CS")) {
                                liquidityTresholdSeries.addOrUpdate(month, rs.getBigDecimal("sidxlqt"));
                                liquiditySeries.addOrUpdate(month, rs.getBigDecimal("idxlqt"));
                            }
                        }
                        if (rs.getDouble("densost") != 0) {
                            if (allAnalysis) {
                                financialChargesTresholdSeries.addOrUpdate(month, rs.getBigDecimal("sidxsost"));
                                financialChargesAll.addOrUpdate(month, rs.getBigDecimal("idxsost"));
                                BigDecimal value = rs.getString("STATOANL").equals("CS") ? rs.getBigDecimal("idxsost") : null;
                                addKeepingClosed(financialChargesSeries, month, value);
                            } else if (rs.getString("STATOANL").equals("CS")) {
                                financialChargesTresholdSeries.addOrUpdate(month, rs.getBigDecimal("sidxsost"));
                                financialChargesSeries.addOrUpdate(month, rs.getBigDecimal("idxsost"));
                            }

                        }
                        if (rs.getDouble("denadg") != 0) {
                            if (allAnalysis) {
                                capitalAdeguacyTresholdSeries.addOrUpdate(month, rs.getBigDecimal("sidxadg"));
                                capitalAll.addOrUpdate(month, rs.getBigDecimal("idxadg"));
                                BigDecimal value = rs.getString("STATOANL").equals("CS") ? rs.getBigDecimal("idxadg") : null;
                                addKeepingClosed(capitalAdeguacySeries, month, value);
                            } else if (rs.getString("STATOANL").equals("CS")) {
                                capitalAdeguacyTresholdSeries.addOrUpdate(month, rs.getBigDecimal("sidxadg"));
                                capitalAdeguacySeries.addOrUpdate(month, rs.getBigDecimal("idxadg"));
                            }
                        }
                        if (rs.getDouble("denipt") != 0) {
                            if (allAnalysis) {
                                debtTresholdSeries.addOrUpdate(month, rs.getBigDecimal("sidxipt"));
                                debtAll.addOrUpdate(month, rs.getBigDecimal("idxipt"));
                                BigDecimal value = rs.getString("STATOANL").equals("CS") ? rs.getBigDecimal("idxipt") : null;
                                addKeepingClosed(debtSeries, month, value);
                            } else if (rs.getString("STATOANL").equals("CS")) {
                                debtTresholdSeries.addOrUpdate(month, rs.getBigDecimal("sidxipt"));
                                debtSeries.addOrUpdate(month, rs.getBigDecimal("idxipt"));
                            }
                        }

                    }

                }

                // In each collection, the main series comes first, the all-analyses series second
                // when present, and the threshold last.
                TimeSeriesCollection netAssetsTs = new TimeSeriesCollection();
                netAssetsTs.addSeries(netAssetsSeries);
                if (allAnalysis) netAssetsTs.addSeries(netAssetsAll);

                // The net-assets threshold stays in its own collection and reaches the chart as a
                // separate argument.
                TimePeriodValuesCollection netAssetsTresholdTs = new TimePeriodValuesCollection();
                netAssetsTresholdTs.addSeries(netAssetsTreshold);

                TimeSeriesCollection dscrTs = new TimeSeriesCollection();
                dscrTs.addSeries(dscrSeries);
                if (allAnalysis) dscrTs.addSeries(dscrAll);
                dscrTs.addSeries(dscrTresholdSeries);

                TimeSeriesCollection suppliersLatePaymentTs = new TimeSeriesCollection();
                suppliersLatePaymentTs.addSeries(suppliersLatePaymentSeries);
                if (allAnalysis) suppliersLatePaymentTs.addSeries(suppliersAll);
                suppliersLatePaymentTs.addSeries(suppliersLatePaymentTresholdSeries);

                TimeSeriesCollection employeesLatePaymentTs = new TimeSeriesCollection();
                employeesLatePaymentTs.addSeries(employeesLatePaymentSeries);
                if (allAnalysis) employeesLatePaymentTs.addSeries(employeesAll);
                employeesLatePaymentTs.addSeries(employeesLatePaymentTresholdSeries);

                TimeSeriesCollection financialStabilityTs = new TimeSeriesCollection();
                financialStabilityTs.addSeries(financialStabilitySeries);
                if (allAnalysis) financialStabilityTs.addSeries(financialAll);
                financialStabilityTs.addSeries(financialStabilityTresholdSeries);

                TimeSeriesCollection liquidityTs = new TimeSeriesCollection();
                liquidityTs.addSeries(liquiditySeries);
                if (allAnalysis) liquidityTs.addSeries(liquidityAll);
                liquidityTs.addSeries(liquidityTresholdSeries);

                TimeSeriesCollection financialChargesTs = new TimeSeriesCollection();
                financialChargesTs.addSeries(financialChargesSeries);
                if (allAnalysis) financialChargesTs.addSeries(financialChargesAll);
                financialChargesTs.addSeries(financialChargesTresholdSeries);

                TimeSeriesCollection capitalAdeguacyTs = new TimeSeriesCollection();
                capitalAdeguacyTs.addSeries(capitalAdeguacySeries);
                if (allAnalysis) capitalAdeguacyTs.addSeries(capitalAll);
                capitalAdeguacyTs.addSeries(capitalAdeguacyTresholdSeries);

                TimeSeriesCollection debtTs = new TimeSeriesCollection();
                debtTs.addSeries(debtSeries);
                if (allAnalysis) debtTs.addSeries(debtAll);
                debtTs.addSeries(debtTresholdSeries);
                // anlDate == null is passed as the title flag, so chart titles appear only when no
                // date was requested. Only the DSCR chart receives dscrUpperBound.
                NetAssetsChart netAssetsChart = new NetAssetsChart(netAssetsTs, upperBound, netAssetsTresholdTs, anlDate == null);
                DscrChart dscrChart = new DscrChart(dscrTs, dscrUpperBound, anlDate == null);
                SuppliersLatePaymentChart suppliersLatePaymentChart = new SuppliersLatePaymentChart(suppliersLatePaymentTs, upperBound, anlDate == null);
                EmployeesLatePaymentChart employeesLatePaymentChart = new EmployeesLatePaymentChart(employeesLatePaymentTs, upperBound, anlDate == null);
                FinancialStabilityChart financialStabilityChart = new FinancialStabilityChart(financialStabilityTs, upperBound, anlDate == null);
                LiquidityChart liquidityChart = new LiquidityChart(liquidityTs, upperBound, anlDate == null);
                FinancialChargesChart financialCharges = new FinancialChargesChart(financialChargesTs, upperBound, anlDate == null);
                CapitalAdeguacyChart capitalAdeguacyChart = new CapitalAdeguacyChart(capitalAdeguacyTs, upperBound, anlDate == null);
                DebtChart debtChart = new DebtChart(debtTs, upperBound, anlDate == null);
                // The list has a fixed size and always holds the nine charts in this order.
                return Arrays.asList(netAssetsChart, dscrChart, suppliersLatePaymentChart, employeesLatePaymentChart, financialStabilityChart, liquidityChart, financialCharges, capitalAdeguacyChart, debtChart);
            }
        } catch (SQLException e) {
            // The caller cannot tell a database failure from an empty result except through the
            // log.
            LOG.error(e);
            return Collections.emptyList();
        }
    }

}
