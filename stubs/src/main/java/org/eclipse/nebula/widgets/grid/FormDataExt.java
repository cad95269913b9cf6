// Stand-in for a grid-package layout datum: a child of a Grid marked exclude is placed by its owner, not by the grid's layout.
package org.eclipse.nebula.widgets.grid;

public class FormDataExt {
	public boolean exclude;
}
