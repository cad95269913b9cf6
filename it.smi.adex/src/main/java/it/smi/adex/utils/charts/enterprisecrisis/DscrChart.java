/*
 * Adapts the shared time-series chart for the debt service coverage ratio. The constructor flag
 * decides whether getTitle returns Messages.dscr or an empty string. The Y axis is labelled "%",
 * and getKey returns the fixed identifier IMM_DSCR.
 */
package it.smi.adex.utils.charts.enterprisecrisis;

import it.smi.adex.Messages;

import java.time.LocalDate;

import org.jfree.data.time.TimeSeriesCollection;

public class DscrChart extends AbstractEnterpriseCrisisChart {

	/*
	 *  Factory for debt service coverage ratio time series chart
	 *  
	 */
	
	private final boolean title;
	
	public DscrChart(TimeSeriesCollection dataset, LocalDate upperDomainBound, boolean title) {
		super(dataset, upperDomainBound);
		this.title = title;
	}

	@Override
	public String getTitle() {
		if(title) {
			return Messages.dscr;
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
		return "IMM_DSCR";
	}
}
