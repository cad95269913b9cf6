// Stand-in for Nebula GridViewer: a JFace viewer column over a GridColumn; a CheckEditingSupport gets the ticks of its check boxes.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class GridViewerColumn extends ViewerColumn {
	private final GridColumn column;
	private CheckEditingSupport checkSupport;
	private Listener checkListener;

	public GridViewerColumn(GridTableViewer viewer, int style) {
		this(viewer, new GridColumn(viewer.getGrid(), style));
	}

	public GridViewerColumn(GridTableViewer viewer, int style, int index) {
		this(viewer, new GridColumn(viewer.getGrid(), style, index));
	}

	public GridViewerColumn(GridTableViewer viewer, GridColumn column) {
		super(viewer, column);
		this.column = column;
	}

	public GridColumn getColumn() {
		return column;
	}

	public void setEditingSupport(EditingSupport editingSupport) {
		checkSupport = editingSupport instanceof CheckEditingSupport ? (CheckEditingSupport) editingSupport : null;
		Grid grid = column.getParent();
		if (checkSupport != null && checkListener == null) {
			checkListener = this::checked;
			grid.addListener(SWT.Selection, checkListener);
		}
		super.setEditingSupport(editingSupport);
	}

	private void checked(Event e) {
		Grid grid = column.getParent();
		if (checkSupport == null || e.detail != SWT.CHECK || e.index != grid.indexOf(column) || !(e.item instanceof GridItem))
			return;
		GridItem item = (GridItem) e.item;
		if (!checkSupport.check(item.getData(), item.getChecked(e.index)))
			item.setChecked(e.index, !item.getChecked(e.index));
	}
}
