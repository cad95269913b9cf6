/*
 * Defines the financial-charges sustainability chart. It passes the dataset and upper domain bound
 * to AbstractEnterpriseCrisisChart, returns its title only when the flag is set (an empty string
 * otherwise), labels the Y axis "%" and reports a fixed key.
 */
package it.smi.adex.utils.charts.enterprisecrisis;

import it.smi.adex.Messages;

import java.time.LocalDate;

import org.jfree.data.time.TimeSeriesCollection;

public class FinancialChargesChart extends AbstractEnterpriseCrisisChart {
    private final boolean title;

    public FinancialChargesChart(TimeSeriesCollection dataset, LocalDate upperDomainBound, boolean title) {
        super(dataset, upperDomainBound);
        this.title = title;
    }

    @Override
    public String getTitle() {
        if (title) return Messages.sostenibilitadeglionerifinanziari;
        return "";
    }

    @Override
    public String getYLabel() {
        return "%";
    }

    @Override
    public String getKey() {
        return "IMM_SOSTFIN";
    }

}
