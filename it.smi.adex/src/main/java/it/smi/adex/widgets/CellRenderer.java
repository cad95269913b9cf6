package it.smi.adex.widgets;

import org.eclipse.nebula.widgets.grid.GridCellRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Cell renderer paired with ColumnHeaderRenderer: draws the right and bottom border lines of each
 * cell, so the columns stay separated like the headers above them.
 */
public class CellRenderer extends GridCellRenderer {

	@Override
	public void paint(GC gc, Object value) {
		super.paint(gc, value);
		Rectangle b = getBounds();
		Display display = getDisplay() != null ? getDisplay() : Display.getCurrent();
		gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawLine(b.x + b.width - 1, b.y, b.x + b.width - 1, b.y + b.height - 1);
		gc.drawLine(b.x, b.y + b.height - 1, b.x + b.width - 1, b.y + b.height - 1);
	}
}
