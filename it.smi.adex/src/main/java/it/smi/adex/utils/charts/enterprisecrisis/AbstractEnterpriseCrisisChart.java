/*
 * Base for the time-series charts. It stores a TimeSeriesCollection and an upper date bound, and
 * getChart passes them to ChartsFactory.createXYChart together with the title and axis labels from
 * the overridable getters. Subclasses must supply getKey and may override those getters, which
 * default to empty strings.
 */
package it.smi.adex.utils.charts.enterprisecrisis;

import it.smi.adex.utils.charts.ChartsFactory;

import java.time.LocalDate;

import org.jfree.chart.JFreeChart;
import org.jfree.data.time.TimeSeriesCollection;

public abstract class AbstractEnterpriseCrisisChart {

	/*
	 *  Factory for xy time series charts
	 *  
	 */
	
	private final TimeSeriesCollection dataset;
	private final LocalDate upperDomainBound;
	
	public AbstractEnterpriseCrisisChart(TimeSeriesCollection dataset, LocalDate upperDomainBound) {
		this.dataset = dataset;
		this.upperDomainBound = upperDomainBound;
	}
	
	public TimeSeriesCollection getDataset() {
		return dataset;
	}
	
	
	public String getTitle() {
		return "";
	}
	
	public String getXLabel() {
		return "";
	}
	
	public String getYLabel() {
		return "";
	}

	public LocalDate getUpperDomainBound() {
		return upperDomainBound;
	}
	
	
	public abstract String getKey();
	
	/**
	 * The getters are read on each call, so subclass overrides take effect, and each call builds a
	 * new chart.
	 */
	public JFreeChart getChart() {
		return ChartsFactory.createXYChart(dataset, getTitle(), getXLabel(), getYLabel(), upperDomainBound);
	}
}
