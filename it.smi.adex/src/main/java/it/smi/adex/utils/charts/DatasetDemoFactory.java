/*
 * Supplies fixed sample data for the charts. Each static method builds one TimeSeries keyed by a
 * Messages text or a currency symbol, adds hard-coded values for quarter-end months, and wraps it
 * as the only series of a new TimeSeriesCollection. Nothing is cached or shared, so every call
 * returns a fresh collection that the caller may change. The first two methods are declared to
 * return TimeSeriesCollection and the rest XYDataset, so a caller that needs the collection type
 * from one of the latter must cast.
 */
package it.smi.adex.utils.charts;

import it.smi.adex.Messages;

import java.util.Currency;
import java.util.Locale;

import org.jfree.data.time.Month;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

public class DatasetDemoFactory {

	/**
	 * Private because the class only holds static methods and is never instantiated.
	 */
	private DatasetDemoFactory() {}
	
	/**
	 * Six points from September 2019 to December 2020, one per quarter end, peaking at 6.7 in
	 * December 2019 and then falling to 0.9.
	 */
	public static TimeSeriesCollection getDscrDemoDataset() {
        final var series = new TimeSeries(Messages.dscr);
        // Month takes the month number first and the year second. Adding a second value for a
        // period already in the series makes TimeSeries.add throw a SeriesException, so each month
        // may appear only once per series.
        series.add(new Month(9, 2019), 4.5D);
        series.add(new Month(12, 2019), 6.7D);
        series.add(new Month(3, 2020), 3.2D);
        series.add(new Month(6, 2020), 2.5D);
        series.add(new Month(9, 2020), 1.3D);
        series.add(new Month(12, 2020), 0.9D);

        final var dataset = new TimeSeriesCollection();
        dataset.addSeries(series);
        
        return dataset;
	}
	
	public static TimeSeriesCollection getNetAssetsDemoDataset() {
		// The series key is the currency symbol of the JVM default locale, so it changes with that
		// setting. Currency.getInstance throws IllegalArgumentException when the locale has no
		// supported country, for example a language-only locale.
		final var series = new TimeSeries(Currency.getInstance(Locale.getDefault()).getSymbol());
        series.add(new Month(9, 2019), 985637D);
        series.add(new Month(12, 2019), 1543258D);
        // The negative value makes this series cross zero. Unlike the other samples, it has four
        // points and ends in June 2020.
        series.add(new Month(3, 2020), -1500000D);
        series.add(new Month(6, 2020), 4502585D);

        final var dataset = new TimeSeriesCollection();
        dataset.addSeries(series);
        
        return dataset;
	}
	
	/**
	 * Zero for the first two quarters, then rising to 110 by December 2020. The next method
	 * follows the same pattern with different middle values.
	 */
	public static XYDataset getLateSupPaymentDemoDataset() {
		final var series = new TimeSeries(Messages.ritardipagamentifornitori);
        series.add(new Month(9, 2019), 0D);
        series.add(new Month(12, 2019), 0D);
        series.add(new Month(3, 2020), 10D);
        series.add(new Month(6, 2020), 50D);
        series.add(new Month(9, 2020), 70D);
        series.add(new Month(12, 2020), 110D);

        final var dataset = new TimeSeriesCollection();
        dataset.addSeries(series);
        
        return dataset;
	}
	
	public static XYDataset getLateEmplPaymentDemoDataset() {
		final var series = new TimeSeries(Messages.ritardopagamentodipendenti);
        series.add(new Month(9, 2019), 0D);
        series.add(new Month(12, 2019), 0D);
        series.add(new Month(3, 2020), 25D);
        series.add(new Month(6, 2020), 53D);
        series.add(new Month(9, 2020), 65D);
        series.add(new Month(12, 2020), 110D);

        final var dataset = new TimeSeriesCollection();
        dataset.addSeries(series);
        
        return dataset;
	}
	
	/**
	 * Starts at 125, drops below 100 in September 2020 (89.8), and ends at 95.4.
	 */
	public static XYDataset getFinancialStabilityDemoDataset() {
		final var series = new TimeSeries(Messages.equilibrioform);
        series.add(new Month(9, 2019), 125D);
        series.add(new Month(12, 2019), 112.5D);
        series.add(new Month(3, 2020), 108D);
        series.add(new Month(6, 2020), 101.4D);
        series.add(new Month(9, 2020), 89.8D);
        series.add(new Month(12, 2020), 95.4D);

        final var dataset = new TimeSeriesCollection();
        dataset.addSeries(series);
        
        return dataset;
	}
	
	public static XYDataset getLiquidityDemoDataset() {
		final var series = new TimeSeries(Messages.liquiditaform);
        series.add(new Month(9, 2019), 3D);
        series.add(new Month(12, 2019), 5D);
        series.add(new Month(3, 2020), 4D);
        series.add(new Month(6, 2020), 2D);
        series.add(new Month(9, 2020), 1.2D);
        series.add(new Month(12, 2020), 0.7D);

        final var dataset = new TimeSeriesCollection();
        dataset.addSeries(series);
        
        return dataset;
	}
	
	public static XYDataset getFinancialChargesDemoDataset() {
		final var series = new TimeSeries(Messages.sostenibilitadeglionerifinanziari);
        series.add(new Month(9, 2019), 2.8D);
        series.add(new Month(12, 2019), 3D);
        series.add(new Month(3, 2020), 2.6D);
        series.add(new Month(6, 2020), 3.8D);
        series.add(new Month(9, 2020), 2.1D);
        series.add(new Month(12, 2020), 2.7D);

        final var dataset = new TimeSeriesCollection();
        dataset.addSeries(series);
        
        return dataset;
	}
	
	public static XYDataset getCapitalAdeguacyDemoDataset() {
		final var series = new TimeSeries(Messages.adeguatezzapatrimoniale);
        series.add(new Month(9, 2019), 15D);
        series.add(new Month(12, 2019), 12.3D);
        series.add(new Month(3, 2020), 9.4D);
        series.add(new Month(6, 2020), 7.96D);
        series.add(new Month(9, 2020), 4.9D);
        series.add(new Month(12, 2020), 5.3D);

        final var dataset = new TimeSeriesCollection();
        dataset.addSeries(series);
        
        return dataset;
	}
	
	
	/**
	 * Holds at 5 through 2019, peaks at 8 in June 2020 and ends at 2.
	 */
	public static XYDataset getDebtDemoDataset() {
		final var series = new TimeSeries(Messages.indebitamentoprevidenzialeetributario);
        series.add(new Month(9, 2019), 5D);
        series.add(new Month(12, 2019), 5D);
        series.add(new Month(3, 2020), 7D);
        series.add(new Month(6, 2020), 8D);
        series.add(new Month(9, 2020), 5D);
        series.add(new Month(12, 2020), 2D);

        final var dataset = new TimeSeriesCollection();
        dataset.addSeries(series);
        
        return dataset;
	}
	
}
