// Stand-in for Nebula Grid: a titled group of adjacent columns, drawn as one header cell above them.
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Item;

/**
 * Keeps only its title and its column list; unlike Nebula's group, it has no expanded or collapsed
 * state.
 */
public class GridColumnGroup extends Item {
	private final Grid parent;
	final List<GridColumn> columns = new ArrayList<>();

	public GridColumnGroup(Grid parent, int style) {
		super(parent, style);
		this.parent = parent;
		parent.groups.add(this);
		parent.updateHeaderHeight();
	}

	protected void checkSubclass() {
	}

	public Grid getParent() {
		return parent;
	}

	public GridColumn[] getColumns() {
		return columns.toArray(new GridColumn[0]);
	}

	public void setText(String text) {
		super.setText(text == null ? "" : text);
		parent.redraw();
	}

	public void dispose() {
		if (isDisposed())
			return;
		parent.groups.remove(this);
		for (GridColumn c : columns.toArray(new GridColumn[0]))
			c.dispose();
		super.dispose();
		parent.updateHeaderHeight();
	}
}
