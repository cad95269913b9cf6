// Stand-in for Nebula GridViewer: the JFace row of a GridItem.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

public class GridViewerRow extends ViewerRow {
	private GridItem item;

	GridViewerRow(GridItem item) {
		this.item = item;
	}

	public Rectangle getBounds(int columnIndex) {
		return item.getBounds(columnIndex);
	}

	public Rectangle getBounds() {
		Grid g = item.getParent();
		Rectangle r = item.getBounds(0);
		for (int i = 1; i < g.getColumnCount(); i++)
			r = r.union(item.getBounds(i));
		return r;
	}

	public Widget getItem() {
		return item;
	}

	void setItem(GridItem item) {
		this.item = item;
	}

	public int getColumnCount() {
		return item.getParent().getColumnCount();
	}

	public Image getImage(int columnIndex) {
		return item.getImage(columnIndex);
	}

	public void setImage(int columnIndex, Image image) {
		item.setImage(columnIndex, image);
	}

	public String getText(int columnIndex) {
		return item.getText(columnIndex);
	}

	public void setText(int columnIndex, String text) {
		item.setText(columnIndex, text);
	}

	public Color getBackground(int columnIndex) {
		return item.getBackground(columnIndex);
	}

	public void setBackground(int columnIndex, Color color) {
		item.setBackground(columnIndex, color);
	}

	public Color getForeground(int columnIndex) {
		return item.getForeground(columnIndex);
	}

	public void setForeground(int columnIndex, Color color) {
		item.setForeground(columnIndex, color);
	}

	public Font getFont(int columnIndex) {
		return item.getFont(columnIndex);
	}

	public void setFont(int columnIndex, Font font) {
		item.setFont(columnIndex, font);
	}

	public Control getControl() {
		return item.getParent();
	}

	public ViewerRow getNeighbor(int direction, boolean sameLevel) {
		Grid g = item.getParent();
		// Here any direction but ABOVE counts as below, while Nebula's row, like JFace's TableRow,
		// throws IllegalArgumentException for a direction other than ABOVE or BELOW.
		int i = g.indexOf(item) + (direction == ABOVE ? -1 : 1);
		return i < 0 || i >= g.getItemCount() ? null : new GridViewerRow(g.getItem(i));
	}

	public TreePath getTreePath() {
		return new TreePath(new Object[] { item.getData() });
	}

	public Object clone() {
		return new GridViewerRow(item);
	}

	public Object getElement() {
		return item.getData();
	}

	protected int getVisualIndex(int creationIndex) {
		int[] order = item.getParent().getColumnOrder();
		for (int i = 0; i < order.length; i++)
			if (order[i] == creationIndex)
				return i;
		return creationIndex;
	}

	protected int getCreationIndex(int visualIndex) {
		int[] order = item.getParent().getColumnOrder();
		return visualIndex >= 0 && visualIndex < order.length ? order[visualIndex] : visualIndex;
	}
}
