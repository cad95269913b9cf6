// Stand-in for Nebula Grid: draws the sort arrow of a column header (up when selected, down otherwise).
package org.eclipse.nebula.widgets.grid.internal;

import org.eclipse.nebula.widgets.grid.AbstractRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Fills a 7-by-4 default triangle over its bounds, pointing up when selected and down otherwise.
 */
public class SortArrowRenderer extends AbstractRenderer {
	public SortArrowRenderer() {
		setSize(7, 4);
	}

	public void paint(GC gc, Object value) {
		Rectangle b = getBounds();
		gc.setBackground(getDisplay() != null ? getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW) : gc.getForeground());
		int[] up = { b.x, b.y + b.height, b.x + b.width, b.y + b.height, b.x + b.width / 2, b.y };
		int[] down = { b.x, b.y, b.x + b.width, b.y, b.x + b.width / 2, b.y + b.height };
		gc.fillPolygon(isSelected() ? up : down);
	}

	public Point computeSize(GC gc, int wHint, int hHint, Object value) {
		return getSize();
	}

	public boolean notify(int event, Point point, Object value) {
		return false;
	}
}
