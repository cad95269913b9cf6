// Stand-in for Nebula Grid: base of the renderers the grid calls to measure and paint a column header (value = the GridColumn).
package org.eclipse.nebula.widgets.grid;

public abstract class GridHeaderRenderer extends AbstractRenderer {
}
