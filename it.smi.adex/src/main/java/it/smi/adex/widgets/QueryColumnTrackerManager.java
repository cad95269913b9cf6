/*
 * Keeps a row of per-column query trackers shown above a grid viewer's header and drives them.
 * setOpen toggles the row. The first opening creates a tracker for each column whose metadata is
 * loadable. Each opening or reposition places every tracker, and shows and refreshes it only if it
 * could be placed. applyTrackers pushes every tracker's value into the viewer's content provider
 * and reloads the grid when any tracker asks for it.
 */
package it.smi.adex.widgets;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.utils.UIUtils;

import java.util.ArrayList;

import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;

public class QueryColumnTrackerManager {
	private boolean open = false;
	/**
	 * Filled once, on the first opening. Closing only hides the trackers, so later openings reuse
	 * the same list and columns added since then get no tracker.
	 */
	ArrayList<QueryColumnTracker> trackers = new ArrayList<QueryColumnTracker>();
	private final GridTableViewer viewer;

	public QueryColumnTrackerManager(GridTableViewer grid) {
		this.viewer = grid;
	}

	public int getTrackerHeight() {
		// The row takes 25 in the header while open and 0 when closed, so the flag must change
		// before updateHeaderHeight runs.
		return open ? 25 : 0;
	}

	public void setOpen(boolean open) {
		if (open == this.open)
			return;
		this.open = open;
		viewer.getGrid().updateHeaderHeight();
		if (open) {
			if (trackers.isEmpty()) {
				Grid grid = viewer.getGrid();
				for (GridColumn gc : grid.getColumns()) {
					ColumnMetadata meta = ColumnMetadata.get(gc);
					if (meta.isLoadable())
						trackers.add(new QueryColumnTracker(gc, SWT.NONE,
								QueryColumnTrackerManager.this));
				}
			}
			for (QueryColumnTracker qct : trackers) {
				final boolean b = qct.positionTracker();
				qct.setVisible(b);
				if (b)
					qct.refreshTracker();
			}
		} else {
			for (QueryColumnTracker qct : trackers) {
				qct.setVisible(false);
			}
		}
		viewer.getGrid().redraw();
		viewer.getGrid().update();
	}

	public boolean isOpen() {
		return open;
	}

	public void repositionTrackers() {
		if (isOpen()) {
			for (QueryColumnTracker qct : trackers) {
				final boolean b = qct.positionTracker();
				qct.setVisible(b);
				if (b)
					qct.refreshTracker();
			}
		} else
			return;
	}

	public void applyTrackers() {
		GenericsContentProvider gcp = (GenericsContentProvider) viewer
				.getContentProvider();
		boolean b = gcp.isDirty();
		if (b)
			gcp.pushFiltersSorters();
		boolean shallReload = false;
		for (QueryColumnTracker qct : trackers) {
			// The non-short-circuit |= makes every tracker apply its value even after one has
			// already asked for a reload.
			shallReload |= qct.applyTracker();
		}
		if (shallReload) {
			// With pending changes in the provider, the user confirms the reload. OK restores the
			// pushed filters and sorters and reloads; cancelling rolls them back.
			if (b) {
				if (UIUtils
						.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
					gcp.popFiltersSorters();
					GridWrapper.get(viewer).reload();
				} else {
					gcp.rollbackFiltersSorters();
				}
			} else {
				GridWrapper.get(viewer).reload();
			}
		}
		refreshTracker();
	}

	public void refreshTracker() {
		for (QueryColumnTracker qct : trackers) {
			qct.refreshTracker();
		}
	}
}
