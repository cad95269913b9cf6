// Stand-in for Nebula GridViewer: a JFace table viewer whose rows are the GridItems of a Grid.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.AbstractTableViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

public class GridTableViewer extends AbstractTableViewer {
	private final Grid grid;

	public GridTableViewer(Composite parent) {
		this(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
	}

	public GridTableViewer(Composite parent, int style) {
		this(new Grid(parent, style));
	}

	public GridTableViewer(Grid grid) {
		this.grid = grid;
		hookControl(grid);
	}

	public Grid getGrid() {
		return grid;
	}

	public Grid getTable() {
		return grid;
	}

	public Control getControl() {
		return grid;
	}

	protected ViewerRow internalCreateNewRowPart(int style, int rowIndex) {
		// Unlike Nebula's viewer, which appends through the two-argument GridItem constructor when
		// rowIndex is negative, this stub always passes rowIndex on.
		return getViewerRowFromItem(new GridItem(grid, style, rowIndex));
	}

	protected ViewerRow getViewerRowFromItem(Widget item) {
		// This stub makes a new GridViewerRow on each call, while Nebula's viewer keeps one cached
		// row and points it at the item with setItem.
		return new GridViewerRow((GridItem) item);
	}

	protected Widget getColumnViewerOwner(int columnIndex) {
		if (columnIndex < 0 || columnIndex > 0 && columnIndex >= grid.getColumnCount())
			return null;
		return grid.getColumnCount() == 0 ? grid : grid.getColumn(columnIndex);
	}

	protected Item getItemAt(Point point) {
		return grid.getItem(point);
	}

	protected int doGetColumnCount() {
		return grid.getColumnCount();
	}

	protected ColumnViewerEditor createViewerEditor() {
		return new GridViewerEditor(this, new ColumnViewerEditorActivationStrategy(this), ColumnViewerEditor.DEFAULT);
	}

	protected int doIndexOf(Item item) {
		return grid.indexOf((GridItem) item);
	}

	protected int doGetItemCount() {
		return grid.getItemCount();
	}

	protected void doSetItemCount(int count) {
		grid.setItemCount(count);
	}

	protected Item[] doGetItems() {
		return grid.getItems();
	}

	protected Widget doGetColumn(int index) {
		return grid.getColumn(index);
	}

	protected Item doGetItem(int index) {
		return grid.getItem(index);
	}

	protected Item[] doGetSelection() {
		return grid.getSelection();
	}

	protected int[] doGetSelectionIndices() {
		return grid.getSelectionIndices();
	}

	protected void doClearAll() {
		grid.clearAll();
	}

	protected void doResetItem(Item item) {
		grid.clear(grid.indexOf((GridItem) item));
	}

	protected void doRemove(int start, int end) {
		grid.remove(start, end);
	}

	protected void doRemoveAll() {
		grid.removeAll();
	}

	protected void doRemove(int[] indices) {
		grid.remove(indices);
	}

	protected void doShowItem(Item item) {
		grid.showItem((GridItem) item);
	}

	protected void doDeselectAll() {
		grid.deselectAll();
	}

	protected void doSetSelection(Item[] items) {
		GridItem[] g = new GridItem[items.length];
		System.arraycopy(items, 0, g, 0, items.length);
		grid.setSelection(g);
	}

	protected void doShowSelection() {
		grid.showSelection();
	}

	protected void doSetSelection(int[] indices) {
		grid.setSelection(indices);
	}

	protected void doClear(int index) {
		grid.clear(index);
	}

	protected void doSelect(int[] indices) {
		grid.select(indices);
	}
}
