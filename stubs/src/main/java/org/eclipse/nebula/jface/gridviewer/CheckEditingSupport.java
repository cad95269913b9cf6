// Stand-in for Nebula GridViewer: editing of a check column; ticking a cell's box hands the new Boolean to setValue.
package org.eclipse.nebula.jface.gridviewer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;

public abstract class CheckEditingSupport extends EditingSupport {
	public CheckEditingSupport(ColumnViewer viewer) {
		super(viewer);
	}

	protected CellEditor getCellEditor(Object element) {
		return null;
	}

	protected boolean canEdit(Object element) {
		return true;
	}

	protected Object getValue(Object element) {
		return null;
	}

	/** Called by the column when the box of element's cell was ticked: setValue keeps the tick or redraws the stored state (canEdit only concerns cell editors). */
	boolean check(Object element, boolean checked) {
		setValue(element, checked);
		return true;
	}
}
