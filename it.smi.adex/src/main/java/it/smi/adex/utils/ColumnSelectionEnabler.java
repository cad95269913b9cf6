package it.smi.adex.utils;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Lets the user choose the visible columns of a grid: a right click on the column headers opens a
 * menu with one check item per column; unchecking hides the column. Clicks on the rows keep the
 * grid's own menu.
 */
public final class ColumnSelectionEnabler {

	private ColumnSelectionEnabler() {
	}

	public static void enableFor(GridTableViewer viewer) {
		final Grid grid = viewer.getGrid();
		grid.addListener(SWT.MenuDetect, e -> {
			Point p = grid.toControl(e.x, e.y);
			if (!grid.getHeaderVisible() || p.y < 0 || p.y > grid.getHeaderHeight())
				return;
			e.doit = false;
			Menu menu = new Menu(grid.getShell(), SWT.POP_UP);
			for (final GridColumn column : grid.getColumns()) {
				if (column.getText() == null || column.getText().trim().isEmpty())
					continue;
				MenuItem item = new MenuItem(menu, SWT.CHECK);
				item.setText(column.getText().replace('\r', ' '));
				item.setSelection(column.getVisible());
				item.addListener(SWT.Selection, ev -> column.setVisible(item.getSelection()));
			}
			menu.addListener(SWT.Hide, ev -> grid.getDisplay().asyncExec(menu::dispose));
			menu.setLocation(e.x, e.y);
			menu.setVisible(true);
		});
	}
}
