/*
 * Adapts the shared time-series chart for employees' late payments. The constructor flag decides
 * whether getTitle returns Messages.ritardopagamentodipendenti or an empty string. The Y axis is
 * labelled "%", and getKey returns the fixed identifier IMM_RITDIP.
 */
package it.smi.adex.utils.charts.enterprisecrisis;

import it.smi.adex.Messages;

import java.time.LocalDate;

import org.jfree.data.time.TimeSeriesCollection;

public class EmployeesLatePaymentChart extends AbstractEnterpriseCrisisChart {

	/*
	 *  Factory for employees late payment time series chart
	 *  
	 */
	
	private final boolean title;
	
	public EmployeesLatePaymentChart(TimeSeriesCollection dataset, LocalDate upperDomainBound, boolean title) {
		super(dataset, upperDomainBound);
		this.title = title;
	}

	@Override
	public String getTitle() {
		if(title) {
			return Messages.ritardopagamentodipendenti;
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
		return "IMM_RITDIP";
	}
}
