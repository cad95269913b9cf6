// Stand-in for Nebula Grid: a Composite over an SWT Table (the rows) under a header it draws through header renderers; table events reach its listeners with GridItems.
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TypedListener;

public class Grid extends Composite {
	static final String KEY = Grid.class.getName();
	final Table table;
	final List<GridColumn> columns = new ArrayList<>();
	final List<GridColumnGroup> groups = new ArrayList<>();
	final List<GridItem> items = new ArrayList<>();
	private boolean headerVisible, forwarding, cellRenderersHooked;
	private int headerHeight, groupHeight;
	private Image checked, unchecked, grayedOn, grayedOff;
	private boolean splitterVisible;
	private String toolTip;
	private GridColumn pressed, hover, resizing;
	private int resizeX, resizeWidth, paintedOffset;
	private final GridHeaderRenderer defaultHeader = new DefaultHeader();

	public Grid(Composite parent, int style) {
		super(parent, (style & SWT.BORDER) | SWT.DOUBLE_BUFFERED);
		// Horizontal and vertical scroll bars are always requested here, whatever the style,
		// unlike Nebula Grid, which shows them only when SWT.H_SCROLL or SWT.V_SCROLL is in the
		// style; the rows are also a native SWT Table here, while Nebula Grid draws its rows
		// itself.
		table = new Table(this, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL
				| (style & (SWT.SINGLE | SWT.MULTI | SWT.CHECK | SWT.HIDE_SELECTION)));
		table.setHeaderVisible(false);
		super.setLayout(new GridTableLayout());
		defaultHeader.setDisplay(getDisplay());
		addListener(SWT.Paint, e -> paintHeader(e.gc));
		for (int t : new int[] { SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.MouseExit, SWT.MouseDoubleClick })
			addListener(t, this::headerEvent);
		for (int t : new int[] { SWT.Selection, SWT.DefaultSelection, SWT.MouseDown, SWT.MouseUp, SWT.MouseDoubleClick,
				SWT.MouseMove, SWT.MouseHover, SWT.KeyDown, SWT.KeyUp, SWT.MenuDetect, SWT.FocusIn, SWT.FocusOut })
			table.addListener(t, this::forward);
		if (table.getHorizontalBar() != null)
			table.getHorizontalBar().addListener(SWT.Selection, e -> redrawHeader());
		table.addListener(SWT.Paint, e -> {
			if (hOffset() != paintedOffset)
				redrawHeader();
		});
		addListener(SWT.Dispose, e -> {
			if (checked != null)
				for (Image i : new Image[] { checked, unchecked, grayedOn, grayedOff })
					i.dispose();
		});
		updateHeaderHeight();
	}

	protected void checkSubclass() {
	}

	// ---- table events seen as grid events

	private void forward(Event e) {
		if (e.type == SWT.MouseMove)
			cellToolTip(e.x, e.y);
		if (e.type == SWT.MouseDown && e.button == 1 && toggleCheck(e))
			return;
		Event ev = new Event();
		ev.detail = e.detail;
		ev.x = e.x;
		ev.y = e.y;
		ev.width = e.width;
		ev.height = e.height;
		ev.button = e.button;
		ev.count = e.count;
		ev.stateMask = e.stateMask;
		ev.character = e.character;
		ev.keyCode = e.keyCode;
		ev.keyLocation = e.keyLocation;
		ev.time = e.time;
		ev.doit = e.doit;
		ev.text = e.text;
		ev.item = e.item instanceof TableItem ? (GridItem) e.item.getData(KEY) : e.item;
		if (e.type == SWT.Selection && e.detail == SWT.CHECK)
			ev.index = 0;
		if (e.type != SWT.MenuDetect && e.type != SWT.Selection && e.type != SWT.DefaultSelection) {
			Point p = table.getLocation();
			ev.x += p.x;
			ev.y += p.y;
		}
		forwarding = true;
		try {
			notifyListeners(e.type, ev);
		} finally {
			forwarding = false;
		}
		e.doit = ev.doit;
	}

	private void cellToolTip(int x, int y) {
		TableItem ti = table.getItem(new Point(x, y));
		String tip = null;
		if (ti != null)
			for (int c = 0; c < Math.max(1, columns.size()); c++)
				if (cell(ti, c, false).contains(x, y))
					tip = ((GridItem) ti.getData(KEY)).getToolTipText(c);
		tip = tip != null ? tip : toolTip;
		if (!java.util.Objects.equals(tip, table.getToolTipText()))
			table.setToolTipText(tip);
	}

	/** Shift that brings a TableItem's cell x into the scrolled view (the toolkit may report it unscrolled). */
	private int xShift(TableItem ti, int c) {
		int start = 0, off = hOffset();
		for (int i : table.getColumnOrder()) {
			if (i == c)
				break;
			start += table.getColumn(i).getWidth();
		}
		int x = ti.getBounds(c).x;
		return Math.abs(x - start) < Math.abs(x - start + off) ? -off : 0;
	}

	/** Bounds of a cell in the table's coordinates, and with image true of its image. */
	Rectangle cell(TableItem ti, int c, boolean image) {
		Rectangle r = image ? ti.getImageBounds(c) : ti.getBounds(c);
		if (c < table.getColumnCount())
			r.x += xShift(ti, c);
		return r;
	}

	private boolean toggleCheck(Event e) {
		TableItem ti = table.getItem(new Point(e.x, e.y));
		if (ti == null)
			return false;
		for (int c = 0; c < columns.size(); c++) {
			if (!columns.get(c).isCheck())
				continue;
			Rectangle r = cell(ti, c, true), b = cell(ti, c, false);
			if (r.width == 0)
				r = b;
			if (r.contains(e.x, e.y) || b.contains(e.x, e.y) && Math.abs(e.x - r.x - r.width / 2) <= 10) {
				GridItem gi = (GridItem) ti.getData(KEY);
				gi.setChecked(c, !gi.getChecked(c));
				Event s = new Event();
				s.item = gi;
				s.detail = SWT.CHECK;
				s.index = c;
				notifyListeners(SWT.Selection, s);
				return true;
			}
		}
		return false;
	}

	Image checkImage(boolean on, boolean gray) {
		if (checked == null) {
			checked = box(true, false);
			unchecked = box(false, false);
			grayedOn = box(true, true);
			grayedOff = box(false, true);
		}
		return gray ? on ? grayedOn : grayedOff : on ? checked : unchecked;
	}

	private Image box(boolean on, boolean gray) {
		Image img = new Image(getDisplay(), 13, 13);
		GC gc = new GC(img);
		gc.setBackground(getDisplay().getSystemColor(gray ? SWT.COLOR_WIDGET_BACKGROUND : SWT.COLOR_LIST_BACKGROUND));
		gc.fillRectangle(0, 0, 13, 13);
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		gc.drawRectangle(0, 0, 12, 12);
		if (on) {
			gc.setLineWidth(2);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
			gc.drawPolyline(new int[] { 3, 6, 5, 9, 10, 3 });
		}
		gc.dispose();
		return img;
	}

	void hookCellRenderers() {
		if (cellRenderersHooked)
			return;
		cellRenderersHooked = true;
		table.addListener(SWT.PaintItem, e -> {
			if (e.index < 0 || e.index >= columns.size())
				return;
			GridCellRenderer r = columns.get(e.index).getCellRenderer();
			if (r == null)
				return;
			GridItem gi = (GridItem) e.item.getData(KEY);
			r.setColumn(e.index);
			r.setBounds(((TableItem) e.item).getBounds(e.index));
			r.setSelected((e.detail & SWT.SELECTED) != 0);
			r.setFocus((e.detail & SWT.FOCUSED) != 0);
			r.setHover((e.detail & SWT.HOT) != 0);
			r.paint(e.gc, gi);
		});
	}

	// ---- header

	private int headerTotal() {
		return headerVisible ? groupHeight + headerHeight : 0;
	}

	private GridHeaderRenderer renderer(GridColumn c) {
		return c.getHeaderRenderer() != null ? c.getHeaderRenderer() : defaultHeader;
	}

	/** Height of the column header (renderers measured again, e.g. when their content grew). */
	public void updateHeaderHeight() {
		if (isDisposed())
			return;
		GC gc = new GC(this);
		try {
			int h = gc.getFontMetrics().getHeight() + 8;
			for (GridColumn c : columns)
				h = Math.max(h, renderer(c).computeSize(gc, c.getWidth(), SWT.DEFAULT, c).y);
			headerHeight = h;
			groupHeight = groups.isEmpty() ? 0 : gc.getFontMetrics().getHeight() + 8;
		} finally {
			gc.dispose();
		}
		layout(true);
		redraw();
	}

	public int getHeaderHeight() {
		return headerTotal();
	}

	public int getGroupHeaderHeight() {
		return headerVisible ? groupHeight : 0;
	}

	Rectangle getHeaderBounds(GridColumn col) {
		if (!headerVisible)
			return null;
		int x = table.getLocation().x - hOffset();
		for (int i : table.getColumnOrder()) {
			GridColumn c = columns.get(i);
			int w = c.column.getWidth();
			if (c == col)
				return new Rectangle(x, groupHeight, w, headerHeight);
			x += w;
		}
		return null;
	}

	private int hOffset() {
		ScrollBar hb = table.getHorizontalBar();
		return hb != null && hb.getVisible() ? hb.getSelection() : 0;
	}

	private void redrawHeader() {
		if (headerVisible)
			redraw(0, 0, getClientArea().width, headerTotal(), false);
	}

	void columnResized() {
		redrawHeader();
	}

	private void paintHeader(GC gc) {
		if (!headerVisible)
			return;
		Rectangle area = getClientArea();
		paintedOffset = hOffset();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(0, 0, area.width, headerTotal());
		for (GridColumnGroup g : groups) {
			Rectangle u = null;
			for (GridColumn c : g.columns) {
				Rectangle r = getHeaderBounds(c);
				if (r != null && r.width > 0)
					u = u == null ? r : u.union(r);
			}
			if (u == null)
				continue;
			Rectangle r = new Rectangle(u.x, 0, u.width, groupHeight);
			gc.setClipping(r);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			String s = org.eclipse.nebula.widgets.grid.internal.TextUtils.getShortString(gc, g.getText(), r.width - 8);
			gc.drawString(s, r.x + Math.max(4, (r.width - gc.textExtent(s).x) / 2), r.y + 4, true);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
			gc.drawLine(r.x + r.width - 1, r.y, r.x + r.width - 1, r.y + r.height - 1);
			gc.drawLine(r.x, r.y + r.height - 1, r.x + r.width - 1, r.y + r.height - 1);
			gc.setClipping((Rectangle) null);
		}
		for (int i : table.getColumnOrder()) {
			GridColumn c = columns.get(i);
			Rectangle r = getHeaderBounds(c);
			if (r == null || r.width <= 0 || r.x > area.width || r.x + r.width < 0)
				continue;
			GridHeaderRenderer rd = renderer(c);
			rd.setBounds(r);
			rd.setHover(c == hover);
			rd.setMouseDown(c == pressed);
			rd.setSelected(false);
			gc.setClipping(r);
			rd.paint(gc, c);
			gc.setClipping((Rectangle) null);
		}
	}

	private GridColumn columnAt(int x, int y) {
		if (y < groupHeight || y >= headerTotal())
			return null;
		for (GridColumn c : columns) {
			Rectangle r = getHeaderBounds(c);
			if (r != null && r.contains(x, y))
				return c;
		}
		return null;
	}

	private GridColumn edgeAt(int x, int y) {
		if (y < groupHeight || y >= headerTotal())
			return null;
		for (GridColumn c : columns) {
			Rectangle r = getHeaderBounds(c);
			if (r != null && c.getResizeable() && c.getVisible() && Math.abs(r.x + r.width - x) <= 3)
				return c;
		}
		return null;
	}

	private void headerEvent(Event e) {
		if (forwarding || !headerVisible)
			return;
		switch (e.type) {
		case SWT.MouseMove:
			if (resizing != null) {
				resizing.setWidth(Math.max(Math.max(resizing.getMinimumWidth(), 4), resizeWidth + e.x - resizeX));
				return;
			}
			setCursor(edgeAt(e.x, e.y) != null ? getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE) : null);
			GridColumn h = columnAt(e.x, e.y);
			if (h != hover) {
				hover = h;
				redrawHeader();
			}
			break;
		case SWT.MouseExit:
			hover = null;
			redrawHeader();
			break;
		case SWT.MouseDown:
			if (e.button != 1)
				return;
			GridColumn edge = edgeAt(e.x, e.y);
			if (edge != null) {
				resizing = edge;
				resizeX = e.x;
				resizeWidth = edge.getWidth();
			} else {
				pressed = columnAt(e.x, e.y);
				redrawHeader();
			}
			break;
		case SWT.MouseUp:
			if (resizing != null) {
				resizing = null;
				return;
			}
			GridColumn c = columnAt(e.x, e.y);
			GridColumn p = pressed;
			pressed = null;
			redrawHeader();
			if (p != null && c == p)
				p.notifyListeners(SWT.Selection, new Event());
			break;
		case SWT.MouseDoubleClick:
			GridColumn d = edgeAt(e.x, e.y);
			if (d != null)
				d.pack();
			break;
		}
	}

	private class DefaultHeader extends GridHeaderRenderer {
		private final org.eclipse.nebula.widgets.grid.internal.SortArrowRenderer arrow = new org.eclipse.nebula.widgets.grid.internal.SortArrowRenderer();

		public void paint(GC gc, Object value) {
			GridColumn c = (GridColumn) value;
			Rectangle b = getBounds();
			gc.setBackground(getDisplay().getSystemColor(isMouseDown() ? SWT.COLOR_WIDGET_LIGHT_SHADOW : SWT.COLOR_WIDGET_BACKGROUND));
			gc.fillRectangle(b);
			int x = b.x + 5, w = b.width - 10;
			if (c.getImage() != null) {
				gc.drawImage(c.getImage(), x, b.y + (b.height - c.getImage().getBounds().height) / 2);
				x += c.getImage().getBounds().width + 3;
				w -= c.getImage().getBounds().width + 3;
			}
			if (c.getSort() != SWT.NONE)
				w -= 12;
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			String s = org.eclipse.nebula.widgets.grid.internal.TextUtils.getShortString(gc, c.getText(), w);
			int tw = gc.textExtent(s).x;
			if (c.getAlignment() == SWT.RIGHT)
				x += Math.max(0, w - tw);
			else if (c.getAlignment() == SWT.CENTER)
				x += Math.max(0, (w - tw) / 2);
			gc.drawString(s, x, b.y + (b.height - gc.getFontMetrics().getHeight()) / 2, true);
			if (c.getSort() != SWT.NONE) {
				arrow.setDisplay(getDisplay());
				arrow.setSelected(c.getSort() == SWT.UP);
				arrow.setLocation(b.x + b.width - 12, b.y + (b.height - 4) / 2);
				arrow.paint(gc, null);
			}
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.drawLine(b.x + b.width - 1, b.y, b.x + b.width - 1, b.y + b.height - 1);
			gc.drawLine(b.x, b.y + b.height - 1, b.x + b.width - 1, b.y + b.height - 1);
		}

		public Point computeSize(GC gc, int wHint, int hHint, Object value) {
			GridColumn c = (GridColumn) value;
			Point p = gc.textExtent(c.getText());
			int h = p.y + 8;
			if (c.getImage() != null)
				h = Math.max(h, c.getImage().getBounds().height + 6);
			return new Point(p.x + 10, h);
		}

		public boolean notify(int event, Point point, Object value) {
			return false;
		}
	}

	private class GridTableLayout extends Layout {
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			Point p = table.computeSize(wHint, hHint == SWT.DEFAULT ? SWT.DEFAULT : Math.max(0, hHint - headerTotal()), flushCache);
			return new Point(p.x, p.y + headerTotal());
		}

		protected void layout(Composite composite, boolean flushCache) {
			Rectangle a = getClientArea();
			table.setBounds(a.x, a.y + headerTotal(), a.width, Math.max(0, a.height - headerTotal()));
			Grid.super.redraw();
		}
	}

	// ---- Control behaviour passed on to the rows

	public void setLayout(Layout layout) {
	}

	public void setMenu(Menu menu) {
		super.setMenu(menu);
		if (table != null) {
			table.setMenu(menu);
		}
	}

	public void setFont(Font font) {
		super.setFont(font);
		if (table != null) {
			table.setFont(font);
			updateHeaderHeight();
		}
	}

	public void setBackground(Color color) {
		super.setBackground(color);
		if (table != null) {
			table.setBackground(color);
		}
	}

	public void setForeground(Color color) {
		super.setForeground(color);
		if (table != null) {
			table.setForeground(color);
		}
	}

	public void setToolTipText(String text) {
		super.setToolTipText(text);
		toolTip = text;
		if (table != null) {
			table.setToolTipText(text);
		}
	}

	public boolean setFocus() {
		return !table.isDisposed() && table.setFocus();
	}

	public boolean forceFocus() {
		return !table.isDisposed() && table.forceFocus();
	}

	public boolean isFocusControl() {
		return !table.isDisposed() && table.isFocusControl();
	}

	public void setRedraw(boolean redraw) {
		super.setRedraw(redraw);
		if (table != null) {
			table.setRedraw(redraw);
		}
	}

	public void redraw() {
		super.redraw();
		if (table != null)
			table.redraw();
	}

	public void update() {
		super.update();
		if (table != null) {
			table.update();
		}
	}

	// ---- header and lines

	public boolean getHeaderVisible() {
		return headerVisible;
	}

	public void setHeaderVisible(boolean visible) {
		headerVisible = visible;
		layout(true);
		redraw();
	}

	public boolean isSplitterVisible() {
		return splitterVisible;
	}

	/** Kept only: this grid draws no splitter. */
	public void setSplitterVisible(boolean visible) {
		splitterVisible = visible;
	}

	public boolean getLinesVisible() {
		return table.getLinesVisible();
	}

	public void setLinesVisible(boolean visible) {
		table.setLinesVisible(visible);
	}

	public int getItemHeight() {
		return table.getItemHeight();
	}

	// ---- columns

	public int getColumnCount() {
		return columns.size();
	}

	public GridColumn[] getColumns() {
		return columns.toArray(new GridColumn[0]);
	}

	public GridColumn getColumn(int index) {
		return columns.get(index);
	}

	public GridColumn getColumn(Point point) {
		GridItem gi = getItem(point);
		if (gi == null)
			return columnAt(point.x, point.y);
		for (int i = 0; i < columns.size(); i++)
			if (gi.getBounds(i).contains(point))
				return columns.get(i);
		return null;
	}

	public int indexOf(GridColumn column) {
		return columns.indexOf(column);
	}

	public GridColumnGroup[] getColumnGroups() {
		return groups.toArray(new GridColumnGroup[0]);
	}

	public int getColumnGroupCount() {
		return groups.size();
	}

	public int[] getColumnOrder() {
		return table.getColumnOrder();
	}

	public void setColumnOrder(int[] order) {
		table.setColumnOrder(order);
		redrawHeader();
	}

	public void showColumn(GridColumn column) {
		table.showColumn(column.column);
		redrawHeader();
	}

	// ---- items

	private GridItem[] grid(TableItem[] tis) {
		GridItem[] r = new GridItem[tis.length];
		for (int i = 0; i < tis.length; i++)
			r[i] = (GridItem) tis[i].getData(KEY);
		return r;
	}

	public int getItemCount() {
		return items.size();
	}

	public void setItemCount(int count) {
		while (items.size() > count)
			items.get(items.size() - 1).dispose();
		while (items.size() < count)
			new GridItem(this, SWT.NONE);
	}

	public GridItem[] getItems() {
		return items.toArray(new GridItem[0]);
	}

	public GridItem getItem(int index) {
		return items.get(index);
	}

	/** The row at a point given in the grid's coordinates. */
	public GridItem getItem(Point point) {
		Point p = table.getLocation();
		TableItem ti = table.getItem(new Point(point.x - p.x, point.y - p.y));
		return ti == null ? null : (GridItem) ti.getData(KEY);
	}

	public int indexOf(GridItem item) {
		return items.indexOf(item);
	}

	public void remove(int index) {
		items.get(index).dispose();
	}

	public void remove(int start, int end) {
		for (int i = end; i >= start; i--)
			items.get(i).dispose();
	}

	public void remove(int[] indices) {
		int[] s = indices.clone();
		java.util.Arrays.sort(s);
		for (int i = s.length - 1; i >= 0; i--)
			if (i == s.length - 1 || s[i] != s[i + 1])
				items.get(s[i]).dispose();
	}

	public void removeAll() {
		table.setRedraw(false);
		try {
			for (int i = items.size() - 1; i >= 0; i--)
				items.get(i).dispose();
		} finally {
			table.setRedraw(true);
		}
	}

	public void clear(int index) {
		items.get(index).clearAll();
	}

	public void clearAll() {
		for (GridItem gi : items)
			gi.clearAll();
	}

	public int getTopIndex() {
		return table.getTopIndex();
	}

	public void setTopIndex(int index) {
		table.setTopIndex(index);
	}

	/** Index of the last row that can be seen, at least partly. */
	public int getBottomIndex() {
		int top = table.getTopIndex();
		if (items.isEmpty())
			return top;
		int rows = (table.getClientArea().height + table.getItemHeight() - 1) / Math.max(1, table.getItemHeight());
		return Math.max(top, Math.min(items.size() - 1, top + rows - 1));
	}

	public void showItem(GridItem item) {
		table.showItem(item.item);
	}

	public void showSelection() {
		table.showSelection();
	}

	// ---- selection

	public GridItem[] getSelection() {
		return grid(table.getSelection());
	}

	/** Selected cells as (column, row) points: every cell of each selected row. */
	public Point[] getCellSelection() {
		// Nebula Grid keeps its own set of selected cells; here selection is by row only, so each
		// column of a selected row counts as selected, and a grid with no columns still gives
		// column 0 for each selected row.
		List<Point> cells = new ArrayList<>();
		for (int row : table.getSelectionIndices())
			for (int c = 0; c < Math.max(1, columns.size()); c++)
				cells.add(new Point(c, row));
		return cells.toArray(new Point[0]);
	}

	public int getSelectionCount() {
		return table.getSelectionCount();
	}

	public int getSelectionIndex() {
		return table.getSelectionIndex();
	}

	public int[] getSelectionIndices() {
		return table.getSelectionIndices();
	}

	public boolean isSelected(int index) {
		return table.isSelected(index);
	}

	public boolean isSelected(GridItem item) {
		return table.isSelected(indexOf(item));
	}

	public void setSelection(int index) {
		table.setSelection(index);
	}

	public void setSelection(int start, int end) {
		table.setSelection(start, end);
	}

	public void setSelection(int[] indices) {
		table.setSelection(indices);
	}

	public void setSelection(GridItem[] sel) {
		TableItem[] tis = new TableItem[sel.length];
		for (int i = 0; i < sel.length; i++)
			tis[i] = sel[i].item;
		table.setSelection(tis);
	}

	public void select(int index) {
		table.select(index);
	}

	public void select(int[] indices) {
		table.select(indices);
	}

	public void selectAll() {
		table.selectAll();
	}

	public void deselect(int index) {
		table.deselect(index);
	}

	public void deselect(int[] indices) {
		table.deselect(indices);
	}

	public void deselectAll() {
		table.deselectAll();
	}

	public void addSelectionListener(SelectionListener listener) {
		TypedListener l = new TypedListener(listener);
		addListener(SWT.Selection, l);
		addListener(SWT.DefaultSelection, l);
	}

	public void removeSelectionListener(SelectionListener listener) {
		removeListener(SWT.Selection, listener);
		removeListener(SWT.DefaultSelection, listener);
	}

	// ---- scroll bars

	public IScrollBarProxy getVerticalScrollBarProxy() {
		return new Proxy(table.getVerticalBar());
	}

	public IScrollBarProxy getHorizontalScrollBarProxy() {
		return new Proxy(table.getHorizontalBar());
	}

	private static class Proxy implements IScrollBarProxy {
		private final ScrollBar bar;

		Proxy(ScrollBar bar) {
			this.bar = bar;
		}

		public void addSelectionListener(SelectionListener l) {
			if (bar != null)
				bar.addSelectionListener(l);
		}

		public void removeSelectionListener(SelectionListener l) {
			if (bar != null)
				bar.removeSelectionListener(l);
		}

		public int getSelection() {
			return bar == null ? 0 : bar.getSelection();
		}

		public void setSelection(int selection) {
			if (bar != null)
				bar.setSelection(selection);
		}

		public boolean getVisible() {
			return bar != null && bar.getVisible();
		}
	}
}
