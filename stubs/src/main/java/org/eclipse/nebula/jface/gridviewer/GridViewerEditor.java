// Stand-in for Nebula GridViewer: places a JFace cell editor (a child of the grid) over the edited cell and keeps it there.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;

class GridViewerEditor extends ColumnViewerEditor {
	private Control editor;
	private GridItem item;
	private int column;
	private CellEditor.LayoutData layoutData;

	GridViewerEditor(GridTableViewer viewer, ColumnViewerEditorActivationStrategy strategy, int feature) {
		super(viewer, strategy, feature);
		Grid g = viewer.getGrid();
		SelectionAdapter follow = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				place();
			}
		};
		g.getVerticalScrollBarProxy().addSelectionListener(follow);
		g.getHorizontalScrollBarProxy().addSelectionListener(follow);
		g.addListener(SWT.Resize, e -> place());
	}

	protected void setEditor(Control w, Item item, int columnNumber) {
		editor = w;
		this.item = (GridItem) item;
		column = columnNumber;
		if (w != null)
			w.moveAbove(null);
		place();
	}

	private void place() {
		if (editor == null || editor.isDisposed() || item == null || item.isDisposed())
			return;
		Rectangle r = item.getBounds(column);
		if (layoutData != null) {
			// This stub ignores grabHorizontal, unlike Nebula's GridEditor: the editor is never
			// narrower than the cell here, so a width of 50 with minimumWidth 20 stays 50.
			int w = Math.max(r.width, layoutData.minimumWidth);
			if (layoutData.minimumHeight > 0)
				r.height = Math.max(r.height, layoutData.minimumHeight);
			if (layoutData.horizontalAlignment == SWT.RIGHT)
				r.x += r.width - w;
			else if (layoutData.horizontalAlignment == SWT.CENTER)
				r.x += (r.width - w) / 2;
			r.width = w;
		}
		editor.setBounds(r);
	}

	protected void setLayoutData(CellEditor.LayoutData layoutData) {
		this.layoutData = layoutData;
	}

	/**
	 * Empty in this stub, while Nebula's editor moves the grid's focus item and column to the
	 * edited cell.
	 */
	protected void updateFocusCell(ViewerCell focusCell, ColumnViewerEditorActivationEvent event) {
	}
}
