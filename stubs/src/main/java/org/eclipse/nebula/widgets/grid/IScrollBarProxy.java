// Stand-in for Nebula Grid: access to one of the grid's scroll bars.
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.events.SelectionListener;

public interface IScrollBarProxy {
	void addSelectionListener(SelectionListener listener);

	void removeSelectionListener(SelectionListener listener);

	int getSelection();

	void setSelection(int selection);

	boolean getVisible();
}
