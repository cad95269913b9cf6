/*
 * Builds ready-styled JFreeChart charts for the application: line and bar charts over a monthly
 * time axis, flat and 3D pies, and a dial gauge with a two-coloured threshold band. Each public
 * static method creates or receives a plot, then sets its renderers, colours, axes, markers,
 * tooltips and white background before returning the chart. The time-based charts share a
 * one-month tick unit, the month-year formats and getBounds, which turns an optional upper date
 * into a fixed seventeen-month window; without a date the axis auto-ranges. CustomXYBarRenderer
 * colours bars by the sign of their value and installs its own tooltip.
 */
package it.smi.adex.utils.charts;

import it.smi.adex.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.AbstractMap.SimpleEntry;
import java.util.Date;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.PieDataset;
import org.jfree.data.general.ValueDataset;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.StandardGradientPaintTransformer;
import org.jfree.ui.TextAnchor;
import org.jfree.util.Rotation;

public class ChartsFactory {

	/**
	 * Width in months of the window that getBounds builds back from the upper date; 17 is one year
	 * and five months, so a window ending in month M of year Y starts in month M-5 of year Y-1
	 * (e.g. June back to January of the previous year).
	 */
	private static final int MONTHS_TO_SUBSTRACT = 17;

	/**
	 * Short month-year format for axis tick labels and for the nested renderer's tooltip; given a
	 * Number it formats it as epoch milliseconds.
	 */
	static final SimpleDateFormat MMM_YYYY = new SimpleDateFormat("MMM-yyyy");
	/**
	 * Full month name with year, used in line tooltips; the X values are epoch milliseconds, which
	 * SimpleDateFormat accepts as a Number.
	 */
	private static final SimpleDateFormat MMMM_YYYY = new SimpleDateFormat("MMMM-yyyy");
	/**
	 * Grouped with exactly two decimals, used by the createXYBarLineChart tooltips.
	 */
	private static final DecimalFormat formatterNumber = new DecimalFormat("###,##0.00");
	private static final Font TITLE_FONT = new Font("Serif", Font.BOLD, 18);
	private static final Font TRESHOLD_FONT = new Font("Serif", Font.PLAIN, 12);;

	/**
	 * Not instantiable; everything is reached through the static methods.
	 */
	private ChartsFactory() {
	}

	/**
	 * Builds a vertical line chart over a month axis with legend and tooltips; a null upperBound
	 * lets the X axis auto-range, otherwise it is fixed to the getBounds window.
	 */
	public static JFreeChart createXYChart(XYDataset dataset, String title, String xLablel, String yLabel, LocalDate upperBound) {

		JFreeChart chart = ChartFactory.createXYLineChart(title, xLablel, yLabel, dataset, PlotOrientation.VERTICAL, true, true, false);

		XYPlot plot = chart.getXYPlot();
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setSeriesPaint(0, Color.BLUE);
		renderer.setSeriesStroke(0, new BasicStroke(2.0f));
		// Colours depend on the series count: with three or more series, index 1 is orange and
		// index 2 red; with one or two, index 1 is red. So two series draw blue then red, three
		// draw blue, orange, red, and any series past index 2 keeps the renderer's default paint.
		if (dataset.getSeriesCount() > 2) {
			renderer.setSeriesPaint(1, Color.ORANGE);
			renderer.setSeriesStroke(1, new BasicStroke(2.0f));
			renderer.setSeriesPaint(2, Color.RED);
			renderer.setSeriesStroke(2, new BasicStroke(1.8f));
		} else {
			renderer.setSeriesPaint(1, Color.RED);
			renderer.setSeriesStroke(1, new BasicStroke(1.8f));
		}
		renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator() {
			private static final long serialVersionUID = 1504300651914505889L;

			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				Number nbr = dataset.getX(series, item);
				// The doubled percent sign prints a literal % after the Y value, e.g. a
				// month-year, then "= 12.5 %".
				return String.format("%1$s = %2$s %%", MMMM_YYYY.format(nbr), dataset.getY(series, item));
			}
		});

		// assegna intervallo asse X
		DateAxis xAxis = new DateAxis();
		// Automatic tick selection is off so the fixed one-month unit below applies, giving one
		// tick and label per month.
		xAxis.setAutoTickUnitSelection(false); // seleziona manualmete il
												// tick mark
		xAxis.setTickUnit(new DateTickUnit(DateTickUnitType.MONTH, 1));
		xAxis.setDateFormatOverride(MMM_YYYY);

		if (upperBound == null) {
			xAxis.setAutoRange(true);
		} else {
			SimpleEntry<Date, Date> bounds = getBounds(upperBound);
			xAxis.setRange(bounds.getKey(), bounds.getValue());
		}

		// inizializza Plot
		plot.setDomainAxis(xAxis);

		plot.setRenderer(renderer);

		plot.setBackgroundPaint(Color.white);

		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.BLACK);

		plot.setDomainGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.BLACK);

		plot.setNoDataMessage(Messages.nessundatodavisualizzare);

		plot.setRangePannable(true);
		plot.setDomainPannable(true);

		// seleziona auto asse Y
		plot.getRangeAxis().setAutoRange(true);

		// The range axis is swapped for a new auto-ranging NumberAxis labelled yLabel, so the
		// setting made on the factory's axis just above does not carry over.
		NumberAxis yAxis = new NumberAxis(yLabel);
		yAxis.setAutoRange(true);
		plot.setRangeAxis(yAxis);

		// set legend border to none
		chart.getLegend().setFrame(BlockBorder.NONE);

		chart.setTitle(new TextTitle(title, TITLE_FONT));

		return chart;

	}

	/**
	 * Builds a monthly bar chart with a black zero line and a labelled red threshold line at
	 * tresholdValue; upperBound behaves as in createXYChart.
	 */
	public static JFreeChart createXYBarChart(TimeSeriesCollection dataset, String title, String yLabel, LocalDate upperBound,
			double tresholdValue) {

		// Passing true as the date-axis flag makes the factory build a DateAxis domain, which the
		// cast further down relies on.
		JFreeChart chart = ChartFactory.createXYBarChart(title, "", true, yLabel, dataset, PlotOrientation.VERTICAL, true, true, false);

		XYPlot plot = chart.getXYPlot();
		// The factory's renderer is an XYBarRenderer; it is restyled with flat bars, no shadow and
		// no outline, series 0 blue and series 1 orange.
		XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
		renderer.setSeriesPaint(0, Color.BLUE);
		renderer.setSeriesPaint(1, Color.ORANGE);
		renderer.setBarPainter(new StandardXYBarPainter());
		renderer.setShadowVisible(false);
		renderer.setDrawBarOutline(false);

		plot.setBackgroundPaint(Color.white);

		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.BLACK);

		plot.setDomainGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.BLACK);

		plot.setNoDataMessage(Messages.nessundatodavisualizzare);

		plot.setRenderer(new CustomXYBarRenderer());

		plot.setRangePannable(true);
		plot.setDomainPannable(true);

		// This factory renderer replaces the CustomXYBarRenderer set just above and is the one the
		// plot draws with.
		plot.setRenderer(renderer);

		DateAxis xAxis = (DateAxis) plot.getDomainAxis();
		xAxis.setAutoTickUnitSelection(false); // seleziona
												// manualmete il
												// tick
												// mark
		xAxis.setTickUnit(new DateTickUnit(DateTickUnitType.MONTH, 1));
		// MIDDLE puts each monthly tick at the centre of its month, so a label sits under the
		// middle of a month-long bar.
		xAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
		xAxis.setDateFormatOverride(MMM_YYYY);

		if (upperBound == null)
			xAxis.setAutoRange(true);
		else {
			SimpleEntry<Date, Date> bounds = getBounds(upperBound);
			xAxis.setRange(bounds.getKey(), bounds.getValue());
		}

		// seleziona auto asse Y
		plot.getRangeAxis().setAutoRange(true);

		// add ValueMarker
		Marker zeroValueMarker = new ValueMarker(0d);
		zeroValueMarker.setPaint(Color.BLACK);
		zeroValueMarker.setStroke(new BasicStroke(1.9f));
		// Zero line separating positive from negative bars.
		plot.addRangeMarker(zeroValueMarker);

		Marker treshold = new ValueMarker(tresholdValue);
		treshold.setPaint(Color.RED);
		treshold.setStroke(new BasicStroke(2.0f));
		// Label uses the default-locale number format, e.g. 1234.5 shows as 1,234.5 in an English
		// locale.
		treshold.setLabel(String.valueOf(NumberFormat.getInstance().format(tresholdValue)));
		treshold.setLabelAnchor(RectangleAnchor.BOTTOM_LEFT);
		treshold.setLabelTextAnchor(TextAnchor.TOP_LEFT);
		treshold.setLabelPaint(Color.RED);
		treshold.setLabelFont(TRESHOLD_FONT);
		plot.addRangeMarker(treshold);

		// set legend border to none
		chart.getLegend().setFrame(BlockBorder.NONE);

		chart.setTitle(new TextTitle(title, TITLE_FONT));

		return chart;
	}

	/**
	 * Flat pie with legend and tooltips but no URLs, on a white background.
	 */
	public static JFreeChart createPieChart(PieDataset dataset, String title){

		// crea il chart utilizzando il dataset creato
		JFreeChart chart = ChartFactory.createPieChart(
				title,
				dataset,
				true, // legend?
				true, // tooltips?
				false // URLs?
				);

		PiePlot plot = (PiePlot) chart.getPlot(); 
		// The start angle set next is in degrees, where the library's default of 90 is twelve
		// o'clock, so 0 places the first slice edge at three o'clock.
		plot.setBackgroundPaint(Color.white); 

		// inizio in alto a sinistra
		plot.setStartAngle(0);

		// set legend border to none
		chart.getLegend().setFrame(BlockBorder.NONE);

		return chart;
	}

	public static JFreeChart createPie3DChart(PieDataset dataset, String title) {

		JFreeChart chart = ChartFactory.createPieChart3D(
				title,
				dataset,
				true, // legend?
				true, // tooltips?
				false // URLs?
				);

		// Same start angle as the flat pie; slices run clockwise, and a foreground alpha of 0.5
		// draws them half transparent.
		PiePlot3D plot = (PiePlot3D) chart.getPlot(); 
		//inizio in alto a sinistra
		plot.setStartAngle(0);
		plot.setBackgroundPaint(Color.white); 
		// rotazione in senso orario
		plot.setDirection(Rotation.CLOCKWISE);
		plot.setForegroundAlpha(0.5f);

		// set legend border to none
		chart.getLegend().setFrame(BlockBorder.NONE);

		return chart;
	}

	/**
	 * Builds a gauge with one needle for the dataset value, a scale from lowerBound to startAngle
	 * and a band split at soglia. Boolean arguments are unboxed, so a null segnosoglia or
	 * deciamlShow throws NullPointerException.
	 */
	public static JFreeChart createDialChart(
			String title, String textAnnotation, ValueDataset dataset, 
			double lowerBound, double startAngle, double tickIncrement, 
			int minorTickCount, double soglia, Boolean segnosoglia,Boolean deciamlShow) {

		//		CODICE PER CERCHIO APERTO
		DialPlot dialPlot = new DialPlot();
		dialPlot.setDataset(dataset);
		dialPlot.setDialFrame(new StandardDialFrame());

		// annotation
		// TODO to formatter
		if(textAnnotation != null){
			// textAnnotation must be numeric text or Double.valueOf throws NumberFormatException;
			// e.g. "1234.5" is shown as 1,234.50 in an English locale, at 0.65 of the dial radius.
			double amount = Double.valueOf(textAnnotation);
			DecimalFormat twoPlaces = new DecimalFormat("###,##0.00");
			textAnnotation = twoPlaces.format(amount);
			DialTextAnnotation textLayer = new DialTextAnnotation(textAnnotation);
			textLayer.setFont(new Font("Dialog", Font.PLAIN, 12));
			textLayer.setPaint(Color.BLACK);
			textLayer.setRadius(0.65);
			dialPlot.addLayer(textLayer);
		}

		// Argument order is lower bound, upper bound, start angle, extent, major increment, minor
		// count: startAngle is used as the scale's upper value, the dial starts at -120 degrees
		// and the negative extent sweeps 300 degrees clockwise. The 50 and 4 are replaced by the
		// two setters that follow.
		StandardDialScale scale = new StandardDialScale(lowerBound, startAngle, -120, -300, 50d, 4);
		scale.setMajorTickIncrement(tickIncrement);
		scale.setMinorTickCount(minorTickCount);
		scale.setTickRadius(0.84);
		scale.setMajorTickLength(0.07);
		scale.setMinorTickLength(0.03);
		scale.setMinorTickPaint(Color.BLACK);
		scale.setMajorTickPaint(Color.BLACK);
		scale.setTickLabelOffset(0.28);
		scale.setTickLabelFont(new Font("arial", Font.PLAIN, 9));
		// Tick labels get two decimals when deciamlShow is true, whole numbers otherwise.
		if(deciamlShow)
			scale.setTickLabelFormatter(new DecimalFormat("###,##0.00"));
		else
			scale.setTickLabelFormatter(new DecimalFormat("###,##0"));
		scale.setTickLabelPaint(Color.BLACK);
		dialPlot.addScale(0, scale);

		// set cap
		DialCap dialCap = new DialCap();
		dialPlot.setCap(dialCap);

		// add sogliaDialRange
		if(segnosoglia){
			// With segnosoglia true, the band from soglia to the scale's upper value is red and
			// the band from soglia to lowerBound green. E.g. lowerBound 0, upper 200, soglia 150:
			// 150 to 200 red, 0 to 150 green.
			StandardDialRange firstRange = new StandardDialRange(soglia, startAngle, Color.red);
			// Both bands use inner 0.87 and outer 0.85 radii, a thin ring just outside the tick
			// radius of 0.84.
			firstRange.setInnerRadius(0.87);
			firstRange.setOuterRadius(0.85);
			dialPlot.addLayer(firstRange);

			StandardDialRange secondRange = new StandardDialRange(soglia, lowerBound, Color.green);
			secondRange.setInnerRadius(0.87);
			secondRange.setOuterRadius(0.85);
			dialPlot.addLayer(secondRange);
		}
		else{
			// Same split with the colours swapped: red toward lowerBound, green toward the upper
			// value.
			StandardDialRange firstRange = new StandardDialRange(soglia, lowerBound, Color.red);
			firstRange.setInnerRadius(0.87);
			firstRange.setOuterRadius(0.85);
			dialPlot.addLayer(firstRange);

			StandardDialRange secondRange = new StandardDialRange(soglia, startAngle, Color.green);
			secondRange.setInnerRadius(0.87);
			secondRange.setOuterRadius(0.85);
			dialPlot.addLayer(secondRange);
		}

		// set background
		GradientPaint gradientPaint = new GradientPaint(new Point(), Color.WHITE, new Point(), Color.WHITE);
		DialBackground background = new DialBackground(gradientPaint);
		background.setGradientPaintTransformer(new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
		dialPlot.setBackground(background);

		// set DialPointer
		DialPointer.Pointer pointer = new DialPointer.Pointer();
		// The needle reads dataset 0, the only one set on this plot; it is hidden when the value
		// is null so no needle shows for a missing reading.
		pointer.setDatasetIndex(0);
		pointer.setFillPaint(Color.BLACK);
		if (dataset.getValue() == null)
			pointer.setVisible(false);
		else
			pointer.setVisible(true);
		dialPlot.addPointer(pointer);

		dialPlot.getDataset().getValue();

		JFreeChart chart = new JFreeChart(title, dialPlot);
		chart.setBackgroundPaint(Color.WHITE);

		return chart;
	}

	/**
	 * Bar renderer that colours each bar by the sign of its value and always installs its own
	 * tooltip.
	 */
	static class CustomXYBarRenderer extends XYBarRenderer {
		private static final long serialVersionUID = 8291394574965416997L;

		public CustomXYBarRenderer() {

			// The overridden setBaseToolTipGenerator ignores its argument, so passing null here
			// still installs the custom tooltip.
			setBaseToolTipGenerator(null); // installa il tooltip personalizzato

			setBarPainter(new StandardXYBarPainter());
			setDrawBarOutline(true);
			setShadowVisible(false);

			// A null generator means no item labels are drawn on the bars.
			setBaseItemLabelGenerator(null); // disattiva

		}

		@Override
		public Paint getItemPaint(int row, int column) {

			// Reads the plot's primary dataset rather than one picked by renderer index; row is
			// the series and column the item. A null Y value throws NullPointerException.
			XYDataset dataset = getPlot().getDataset();

			Number y = dataset.getYValue(row, column);

			// Negative values give red, zero and positive give blue; e.g. -0.5 is red and 0 is
			// blue.
			if (y.doubleValue() < 0)
				return Color.RED;
			else
				return Color.BLUE;
		}

		@Override
		public void setBaseToolTipGenerator(XYToolTipGenerator generator) {

			// Whatever generator is passed in is discarded in favour of this one.
			super.setBaseToolTipGenerator(new StandardXYToolTipGenerator() {
				private static final long serialVersionUID = 1504300651914505889L;

				@Override
				public String generateToolTip(XYDataset dataset, int row, int column) {

					double x = dataset.getXValue(row, column);

					Number y = dataset.getY(row, column);

					// Shows the short month-year, the Y value in the default-locale number format,
					// then the range axis label as a unit.
					return String.format("%1$s = %2$s %3$s", MMM_YYYY.format(x), NumberFormat.getNumberInstance().format(y),
							getPlot().getRangeAxis().getLabel());
				}
			});
		}
	}

	/**
	 * Returns (start, end) as Dates at local midnight in the system zone, end being upperBound and
	 * start 17 months earlier; minusMonths clamps to the last valid day, e.g. a 31st landing in a
	 * 30-day month becomes the 30th.
	 */
	private static SimpleEntry<Date, Date> getBounds(LocalDate upperBound) {

		Date lowerBoundDate = Date.from(upperBound.minusMonths(MONTHS_TO_SUBSTRACT).atStartOfDay(ZoneId.systemDefault()).toInstant());
		Date upperBoundDate = Date.from(upperBound.atStartOfDay(ZoneId.systemDefault()).toInstant());

		return new SimpleEntry<Date, Date>(lowerBoundDate, upperBoundDate);
	}

	/**
	 * Overlays bars from datasetBar and a red threshold line from datasetTreshold on one month
	 * axis and one value axis. Both datasets need at least one series, because the legend reads
	 * series 0 of each.
	 */
	public static JFreeChart createXYBarLineChart(TimeSeriesCollection datasetBar, String title, final String yLabel,
			LocalDate upperBound, TimePeriodValuesCollection datasetTreshold) {

		// DATA AXIS
		DateAxis domainAxis = new DateAxis();
		domainAxis.setAutoTickUnitSelection(false); // seleziona manualmete
		// il tick mark
		domainAxis.setTickUnit(new DateTickUnit(DateTickUnitType.MONTH, 1));
		domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
		domainAxis.setDateFormatOverride(MMM_YYYY);
		if (upperBound == null) {
			domainAxis.setAutoRange(true);
		} else {
			SimpleEntry<Date, Date> bounds = getBounds(upperBound);
			domainAxis.setRange(bounds.getKey(), bounds.getValue());
		}

		// VALUE AXIS
		NumberAxis rangeAxis = new NumberAxis(yLabel);
		rangeAxis.setAutoRange(true);

		// TIME SERIES BAR
		XYItemRenderer rendererBar = new XYBarRenderer();
		rendererBar.setBaseToolTipGenerator(new StandardXYToolTipGenerator() {
			private static final long serialVersionUID = 1504300651914505889L;

			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				Number nbr = dataset.getX(series, item);
				// yLabel is appended as a unit and Y uses formatterNumber, e.g. 1234.5 becomes
				// 1,234.50 in an English locale.
				return String.format("%1$s = %2$s %3$s", MMMM_YYYY.format(nbr), formatterNumber.format(dataset.getY(series, item)), yLabel);
			}
		});
		((XYBarRenderer) rendererBar).setBarPainter(new StandardXYBarPainter());
		((XYBarRenderer) rendererBar).setShadowVisible(false);
		((XYBarRenderer) rendererBar).setDrawBarOutline(false);
		((XYBarRenderer) rendererBar).setSeriesPaint(0, Color.BLUE);
		((XYBarRenderer) rendererBar).setSeriesPaint(1, Color.ORANGE);

		// TIME SERIES LINEA
		XYItemRenderer rendererLine = new XYLineAndShapeRenderer();
		rendererLine.setBaseToolTipGenerator(new StandardXYToolTipGenerator() {
			private static final long serialVersionUID = 1504300651914505889L;

			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				Number nbr = dataset.getX(series, item);
				return String.format("%1$s = %2$s %3$s", MMMM_YYYY.format(nbr), formatterNumber.format(dataset.getY(series, item)), yLabel);
			}
		});

		// SOGLIA LINEA
		rendererLine.setSeriesPaint(0, Color.red);

		// new plot
		XYPlot plot = new XYPlot(datasetTreshold, domainAxis, rangeAxis, rendererLine);
		plot.setDataset(1, datasetBar);
		plot.setRenderer(1, rendererBar);

		// set plot
		plot.setBackgroundPaint(Color.white);

		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(Color.BLACK);

		plot.setDomainGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.BLACK);

		plot.setNoDataMessage(Messages.nessundatodavisualizzare);

		plot.setRangePannable(true);
		plot.setDomainPannable(true);

		// crea il chart utilizzando il dataset creato
		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		chart.setBackgroundPaint(Color.white);

		// Fixed legend items replace the automatic ones: bar series 0 in blue, series 1 in orange
		// only when present, then the threshold's series 0 in red, matching the renderer paints; a
		// third bar series gets no entry.
		LegendItemCollection leg = new LegendItemCollection();
		leg.add(new LegendItem(datasetBar.getSeries(0).getKey().toString(), Color.BLUE));
		if (datasetBar.getSeriesCount() > 1)
			leg.add(new LegendItem(datasetBar.getSeries(1).getKey().toString(), Color.ORANGE));
		leg.add(new LegendItem(datasetTreshold.getSeries(0).getKey().toString(), Color.RED));
		plot.setFixedLegendItems(leg);

		// set legend border to none
		chart.getLegend().setFrame(BlockBorder.NONE);

		// Replaces the constructor's title to apply TITLE_FONT; the constructor's true legend flag
		// is what makes getLegend above non-null.
		chart.setTitle(new TextTitle(title, TITLE_FONT));

		return chart;

	}

}
