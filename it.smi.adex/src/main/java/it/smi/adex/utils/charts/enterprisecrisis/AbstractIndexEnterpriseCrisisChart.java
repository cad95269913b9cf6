/*
 * Base for single-value dial charts. It keeps a value, a threshold and two display flags. getChart
 * derives the scale bounds and step from how far the value lies from the threshold, then passes
 * them to ChartsFactory.createDialChart. Subclasses supply getKey and may override getTitle.
 */
package it.smi.adex.utils.charts.enterprisecrisis;

import it.smi.adex.utils.charts.ChartsFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultValueDataset;

public abstract class AbstractIndexEnterpriseCrisisChart {

	private final Double dataValue;
	private final Double treshold;
	private final Boolean exceedTreshold;
	private final Boolean decimalShow;
	public AbstractIndexEnterpriseCrisisChart(Double dataValue, Double treshold, Boolean exceedTreshold, Boolean decimalShow) {
		this.dataValue = dataValue;
		this.treshold = treshold;
		this.exceedTreshold = exceedTreshold;
		this.decimalShow = decimalShow;
	}
	
	
	public abstract String getKey();
	
	public DefaultValueDataset getDataValue() {
		return new DefaultValueDataset(dataValue);
	}
	
	public Double getTreshold() {
		return treshold;
	}
	
	public Boolean getExceedTreshold() {
		return exceedTreshold;
	}
	
	public String getTitle() {
		return "";
	}
	 
	public Boolean getDecimalShow() {
		return decimalShow;
	}
	
	public JFreeChart getChart() {
		BigDecimal min = BigDecimal.ZERO;
		BigDecimal max = BigDecimal.ZERO;
		int i = 0;
		// A null value is treated as zero when scaling, while its label stays null. Building the
		// BigDecimal from the Double's string keeps the decimal digits as printed.
		final BigDecimal value = getDataValue().getValue() != null ? new BigDecimal(getDataValue().getValue().toString()) : BigDecimal.ZERO;
		final String valueChart = getDataValue().getValue() != null ? new BigDecimal(getDataValue().getValue().toString()).toString() : null;
		BigDecimal intervallo; 
		
		// treshold must be non-null because it is unboxed here. Example: with value 20 and
		// threshold 10, the step 10/4 = 2.5 rounds to 3, min is 10 - 3 = 7, and max advances 10,
		// 13, 16, 19, 22, stopping once it passes 20.
		if(value.compareTo(BigDecimal.valueOf(treshold.doubleValue())) > 0) {  
			intervallo = value.subtract(new BigDecimal(treshold.doubleValue()));
			// A MathContext precision of 0 means unlimited precision, so dividing by 4 is exact.
			// Any step of 2 or less is then raised to 2.
			intervallo = intervallo.divide(new BigDecimal(4),new MathContext(0, RoundingMode.HALF_UP));
		    intervallo = intervallo.compareTo(new BigDecimal(2))<=0? new BigDecimal(2) : intervallo;
		    intervallo = intervallo.setScale(0, RoundingMode.HALF_UP);
			min = new BigDecimal(treshold.doubleValue()).subtract(intervallo);
			
			while(max.compareTo(value)<=0) {
				i++;
				max = min.add(intervallo.multiply(new BigDecimal(i)));
			} 

			min = min.setScale(0, RoundingMode.UP);
			max = max.setScale(0, RoundingMode.UP);
		} else { 
			// When the value is at or below the threshold, the step is not rounded to a whole
			// number and the bounds keep two decimals. Example: with value 1.2 and threshold 1.5,
			// the step 0.075 is raised to 2 and min is -0.8. Max goes to 1.2, then 3.2, which
			// passes the threshold, so the bounds are -0.80 and 3.20.
			intervallo = new BigDecimal(treshold.doubleValue()).subtract(value);  
			intervallo = intervallo.divide(new BigDecimal(4),new MathContext(0, RoundingMode.HALF_UP));
		    intervallo = intervallo.compareTo(new BigDecimal(2))<=0? new BigDecimal(2) : intervallo;
			min = value.subtract(intervallo);
			 
			while(max.compareTo(BigDecimal.valueOf(treshold.doubleValue()))<=0) {
				i++;
				max = min.add(intervallo.multiply(new BigDecimal(i)));
			}
			min = min.setScale(2, RoundingMode.UP);
			max = max.setScale(2, RoundingMode.UP);
		}
		
		return ChartsFactory.createDialChart(getTitle(), valueChart, getDataValue(), min.doubleValue(), max.doubleValue(), intervallo.doubleValue(), 9, treshold, getExceedTreshold(), decimalShow);
	}
}
