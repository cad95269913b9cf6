// Stand-in for the maker's chart library: shows a JFreeChart in SWT (drawn to an image on a canvas; mouse drag zooms, a leftward drag restores).
package it.smi.palmax.chart.utils;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.Zoomable;

public class ChartComposite extends Composite {

	private final JFreeChart chart;
	private final Canvas canvas;
	private final ChartRenderingInfo info = new ChartRenderingInfo();
	private boolean domainZoomable;
	private boolean rangeZoomable;
	private Point dragStart;

	public ChartComposite(Composite parent, int style, JFreeChart chart) {
		super(parent, style);
		this.chart = chart;
		setLayout(new FillLayout());
		canvas = new Canvas(this, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		canvas.addListener(SWT.Paint, e -> paint(e.gc));
		canvas.addListener(SWT.MouseDown, e -> dragStart = new Point(e.x, e.y));
		canvas.addListener(SWT.MouseUp, e -> {
			if (dragStart != null)
				zoom(dragStart, new Point(e.x, e.y));
			dragStart = null;
		});
		// a null chart (no data yet) shows an empty canvas
		if (chart != null)
			chart.addChangeListener(e -> {
				if (!canvas.isDisposed())
					canvas.getDisplay().asyncExec(() -> {
						if (!canvas.isDisposed())
							canvas.redraw();
					});
			});
	}

	public void setDomainZoomable(boolean flag) {
		domainZoomable = flag;
	}

	public void setRangeZoomable(boolean flag) {
		rangeZoomable = flag;
	}

	private void paint(GC gc) {
		Rectangle area = canvas.getClientArea();
		if (chart == null || area.width <= 0 || area.height <= 0)
			return;
		BufferedImage awt = chart.createBufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB, info);
		ImageData data = new ImageData(area.width, area.height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		int[] row = new int[area.width];
		for (int y = 0; y < area.height; y++) {
			awt.getRGB(0, y, area.width, 1, row, 0, area.width);
			data.setPixels(0, y, area.width, row, 0);
		}
		Image image = new Image(gc.getDevice(), data);
		gc.drawImage(image, 0, 0);
		image.dispose();
	}

	private void zoom(Point from, Point to) {
		if (chart == null || !(chart.getPlot() instanceof Zoomable) || Math.abs(to.x - from.x) < 10 && Math.abs(to.y - from.y) < 10)
			return;
		Zoomable plot = (Zoomable) chart.getPlot();
		PlotRenderingInfo pinfo = info.getPlotInfo();
		Rectangle2D area = pinfo.getDataArea();
		Point2D source = new Point2D.Double(from.x, from.y);
		if (to.x < from.x || to.y < from.y) {
			if (domainZoomable && plot.isDomainZoomable())
				plot.zoomDomainAxes(0, pinfo, source);
			if (rangeZoomable && plot.isRangeZoomable())
				plot.zoomRangeAxes(0, pinfo, source);
			return;
		}
		double x0 = Math.max(area.getMinX(), Math.min(from.x, area.getMaxX())), x1 = Math.max(area.getMinX(), Math.min(to.x, area.getMaxX()));
		double y0 = Math.max(area.getMinY(), Math.min(from.y, area.getMaxY())), y1 = Math.max(area.getMinY(), Math.min(to.y, area.getMaxY()));
		if (domainZoomable && plot.isDomainZoomable() && x1 > x0)
			plot.zoomDomainAxes((x0 - area.getMinX()) / area.getWidth(), (x1 - area.getMinX()) / area.getWidth(), pinfo, source);
		if (rangeZoomable && plot.isRangeZoomable() && y1 > y0)
			plot.zoomRangeAxes((area.getMaxY() - y1) / area.getHeight(), (area.getMaxY() - y0) / area.getHeight(), pinfo, source);
	}
}
