// Stand-in for Nebula Grid: a grid column over an SWT TableColumn; its header is drawn by the grid through a header renderer, SWT.CHECK shows check boxes in its cells.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TypedListener;

/**
 * Unlike Nebula's GridColumn, which the custom-drawn Grid lays out and paints itself, this one
 * creates an SWT TableColumn in the grid's table and hands it the text, width, alignment, resizing
 * and moving, passing on only the alignment style bits; hiding it sets that table column's width
 * to 0 and keeps the last width, which getWidth reports while the column stays hidden.
 */
public class GridColumn extends Item {
	private final Grid parent;
	private GridColumnGroup group;
	final TableColumn column;
	private final boolean check;
	private int sort = SWT.NONE, minimumWidth;
	private boolean visible = true, resizeable = true;
	private int lastWidth = 75;
	private GridHeaderRenderer headerRenderer;
	private GridCellRenderer cellRenderer;
	private String headerTooltip;

	public GridColumn(Grid parent, int style) {
		this(parent, style, parent.getColumnCount());
	}

	public GridColumn(Grid parent, int style, int index) {
		super(parent, style);
		this.parent = parent;
		check = (style & SWT.CHECK) != 0;
		column = new TableColumn(parent.table, style & (SWT.LEFT | SWT.RIGHT | SWT.CENTER), index);
		column.setWidth(lastWidth);
		column.setData(Grid.KEY, this);
		column.addListener(SWT.Resize, e -> {
			parent.columnResized();
			notifyListeners(SWT.Resize, new org.eclipse.swt.widgets.Event());
		});
		column.addListener(SWT.Move, e -> notifyListeners(SWT.Move, new org.eclipse.swt.widgets.Event()));
		parent.columns.add(index, this);
		parent.updateHeaderHeight();
	}

	public GridColumn(GridColumnGroup group, int style) {
		this(group.getParent(), style, insertIndex(group));
		this.group = group;
		group.columns.add(this);
	}

	private static int insertIndex(GridColumnGroup group) {
		GridColumn[] cols = group.getColumns();
		return cols.length == 0 ? group.getParent().getColumnCount() : group.getParent().indexOf(cols[cols.length - 1]) + 1;
	}

	protected void checkSubclass() {
	}

	public Grid getParent() {
		return parent;
	}

	public GridColumnGroup getColumnGroup() {
		return group;
	}

	public boolean isCheck() {
		return check;
	}

	public void setText(String text) {
		super.setText(text == null ? "" : text);
		column.setText(getText());
		parent.updateHeaderHeight();
	}

	public void setImage(Image image) {
		super.setImage(image);
		parent.updateHeaderHeight();
	}

	public int getWidth() {
		return visible ? column.getWidth() : lastWidth;
	}

	public void setWidth(int width) {
		lastWidth = width;
		if (visible)
			column.setWidth(width);
	}

	public int getMinimumWidth() {
		return minimumWidth;
	}

	public void setMinimumWidth(int minimumWidth) {
		this.minimumWidth = minimumWidth;
		if (getWidth() < minimumWidth)
			setWidth(minimumWidth);
	}

	public int getAlignment() {
		return column.getAlignment();
	}

	public void setAlignment(int alignment) {
		if (column.getAlignment() != alignment)
			column.setAlignment(alignment);
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
		parent.redraw();
	}

	public boolean getVisible() {
		return visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		if (this.visible == visible)
			return;
		if (!visible)
			lastWidth = column.getWidth();
		this.visible = visible;
		column.setResizable(visible && resizeable);
		column.setWidth(visible ? lastWidth : 0);
		notifyListeners(visible ? SWT.Show : SWT.Hide, new org.eclipse.swt.widgets.Event());
	}

	public boolean getResizeable() {
		return resizeable;
	}

	public void setResizeable(boolean resizeable) {
		this.resizeable = resizeable;
		column.setResizable(resizeable && visible);
	}

	public void setMoveable(boolean moveable) {
		column.setMoveable(moveable);
	}

	public String getHeaderTooltip() {
		return headerTooltip;
	}

	public void setHeaderTooltip(String tooltip) {
		headerTooltip = tooltip;
	}

	public GridHeaderRenderer getHeaderRenderer() {
		return headerRenderer;
	}

	public void setHeaderRenderer(GridHeaderRenderer renderer) {
		headerRenderer = renderer;
		if (renderer != null)
			renderer.setDisplay(getDisplay());
		parent.updateHeaderHeight();
	}

	public GridCellRenderer getCellRenderer() {
		return cellRenderer;
	}

	public void setCellRenderer(GridCellRenderer renderer) {
		cellRenderer = renderer;
		if (renderer != null) {
			renderer.setDisplay(getDisplay());
			renderer.setCheck(check);
			renderer.setAlignment(getAlignment());
			parent.hookCellRenderers();
		}
	}

	/** The header cell of this column in the grid's coordinates, or null when it cannot be seen. */
	public Rectangle getVisibleBounds() {
		Rectangle r = parent.getHeaderBounds(this);
		if (r == null || r.width <= 0)
			return null;
		Rectangle area = parent.getClientArea();
		return r.x + r.width <= area.x || r.x >= area.x + area.width ? null : r;
	}

	public void pack() {
		column.pack();
	}

	public void addControlListener(ControlListener listener) {
		TypedListener l = new TypedListener(listener);
		addListener(SWT.Resize, l);
		addListener(SWT.Move, l);
	}

	public void removeControlListener(ControlListener listener) {
		removeListener(SWT.Resize, listener);
		removeListener(SWT.Move, listener);
	}

	public void addSelectionListener(SelectionListener listener) {
		addListener(SWT.Selection, new TypedListener(listener));
	}

	public void removeSelectionListener(SelectionListener listener) {
		removeListener(SWT.Selection, listener);
	}

	public void dispose() {
		if (isDisposed())
			return;
		parent.columns.remove(this);
		if (group != null)
			group.columns.remove(this);
		if (!column.isDisposed())
			column.dispose();
		super.dispose();
		parent.updateHeaderHeight();
	}
}
