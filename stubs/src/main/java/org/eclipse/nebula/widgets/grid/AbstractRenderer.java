// Stand-in for Nebula Grid: state shared by the header, cell and arrow renderers (bounds, display, hover/pressed/selected).
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractRenderer {
	private Rectangle bounds = new Rectangle(0, 0, 0, 0);
	private Display display;
	private boolean hover, mouseDown, selected, focus;

	public abstract void paint(GC gc, Object value);

	public abstract Point computeSize(GC gc, int wHint, int hHint, Object value);

	public abstract boolean notify(int event, Point point, Object value);

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle r) {
		bounds = new Rectangle(r.x, r.y, r.width, r.height);
	}

	public void setBounds(int x, int y, int width, int height) {
		bounds = new Rectangle(x, y, width, height);
	}

	public Point getSize() {
		return new Point(bounds.width, bounds.height);
	}

	public void setSize(int width, int height) {
		bounds.width = width;
		bounds.height = height;
	}

	public void setLocation(int x, int y) {
		bounds.x = x;
		bounds.y = y;
	}

	public Display getDisplay() {
		return display;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	public boolean isHover() {
		return hover;
	}

	public void setHover(boolean hover) {
		this.hover = hover;
	}

	public boolean isMouseDown() {
		return mouseDown;
	}

	public void setMouseDown(boolean mouseDown) {
		this.mouseDown = mouseDown;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isFocus() {
		return focus;
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
	}
}
