/*
 * Builds a chart from the given time series and a separate threshold dataset, with its y-axis
 * labelled in the default locale's currency. The constructor passes the series and upper domain
 * bound to the superclass and builds the y label once. getChart then hands dataset, title, label,
 * bound and threshold to ChartsFactory.createXYBarLineChart.
 */
package it.smi.adex.utils.charts.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.utils.charts.ChartsFactory;

import java.time.LocalDate;
import java.util.Currency;
import java.util.Locale;

import org.jfree.chart.JFreeChart;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.data.time.TimeSeriesCollection;

public class NetAssetsChart extends AbstractEnterpriseCrisisChart
{
	private final Currency currency;
	private final String yLabel;
	private final TimePeriodValuesCollection datasetTreshold;
	private final boolean title;

	public NetAssetsChart(TimeSeriesCollection dataset, LocalDate upperDomainBound, TimePeriodValuesCollection netAssetsTresholdTs, boolean title)
	{
		super(dataset, upperDomainBound);
		// The default locale must carry a country with a currency, else getInstance throws
		// IllegalArgumentException; the currency is fixed here, so later locale changes leave the
		// label as built.
		this.currency = Currency.getInstance(Locale.getDefault());
		// Yields "name (symbol)", for instance "Euro (€)" with an English display locale.
		this.yLabel = String.format("%1$s (%2$s)", currency.getDisplayName(), currency.getSymbol());
		this.datasetTreshold = netAssetsTresholdTs;
		this.title = title;
	}

	@Override
	public String getTitle()
	{
		// The flag lets callers build the chart without a title: false gives an empty string.
		if (title)
			return Messages.patrimonionetto;
		return "";
	}

	@Override
	public String getXLabel()
	{
		return "";
	}

	@Override
	public String getYLabel()
	{
		return yLabel;
	}

	@Override
	public JFreeChart getChart()
	{
		// Goes through getTitle and getYLabel so the title flag and the currency label reach the
		// chart.
		return ChartsFactory.createXYBarLineChart(getDataset(), getTitle(), getYLabel(), getUpperDomainBound(), datasetTreshold);
	}

	@Override
	public String getKey()
	{
		return "IMM_PATNET";
	}
}
