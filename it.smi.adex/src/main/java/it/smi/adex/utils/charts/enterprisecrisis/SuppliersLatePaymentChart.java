/*
 * Supplies the title, a "%" y-axis label and the key "IMM_RITFORN" for a chart over the given time
 * series, leaving the x label and chart building to the superclass.
 */
package it.smi.adex.utils.charts.enterprisecrisis;

import it.smi.adex.Messages;

import java.time.LocalDate;

import org.jfree.data.time.TimeSeriesCollection;

public class SuppliersLatePaymentChart extends AbstractEnterpriseCrisisChart
{
	private final boolean title;

	public SuppliersLatePaymentChart(TimeSeriesCollection dataset, LocalDate upperDomainBound, boolean title)
	{
		super(dataset, upperDomainBound);
		this.title = title;
	}

	@Override
	public String getTitle()
	{
		// Without the flag the title is an empty string.
		if (title)
			return Messages.ritardipagamentifornitori;
		return "";
	}

	@Override
	public String getYLabel()
	{
		return "%";
	}

	@Override
	public String getKey()
	{
		return "IMM_RITFORN";
	}
}
