// Stand-in for Nebula Grid: a cell renderer the grid calls after the row's own drawing of a cell (value = the GridItem; bounds = the cell).
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

public abstract class GridCellRenderer extends AbstractRenderer {
	private int column, alignment = SWT.LEFT;
	private boolean check;

	public void paint(GC gc, Object value) {
	}

	public Point computeSize(GC gc, int wHint, int hHint, Object value) {
		GridItem item = (GridItem) value;
		Point p = gc.textExtent(item.getText(column));
		return new Point(wHint == SWT.DEFAULT ? p.x + 6 : wHint, hHint == SWT.DEFAULT ? p.y + 4 : hHint);
	}

	public boolean notify(int event, Point point, Object value) {
		return false;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
