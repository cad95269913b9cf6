/*
 * Adapts the shared time-series chart for capital adeguacy. The constructor flag decides whether
 * getTitle returns Messages.adeguatezzapatrimoniale or an empty string. The Y axis is labelled
 * "%", and getKey returns the fixed identifier IMM_ADEGPAT.
 */
package it.smi.adex.utils.charts.enterprisecrisis;

import it.smi.adex.Messages;

import java.time.LocalDate;

import org.jfree.data.time.TimeSeriesCollection;

public class CapitalAdeguacyChart extends AbstractEnterpriseCrisisChart {

	/*
	 *  Factory for capital adeguacy time series chart
	 *  
	 */
	
	private final boolean title;
	
	public CapitalAdeguacyChart(TimeSeriesCollection dataset, LocalDate upperDomainBound, boolean title) {
		super(dataset, upperDomainBound);
		this.title = title;
	}

	@Override
	public String getTitle() {
		if(title) {
			return Messages.adeguatezzapatrimoniale;
		} else {
			return "";
		}
	}

	@Override
	public String getYLabel() {
		return "%";
	}
	
	@Override
	public String getKey() {
		return "IMM_ADEGPAT";
	}
}
