// Stand-in for Pentaho classic reporting: the physical sheet a page is drawn on (size in points).
package org.pentaho.reporting.engine.classic.core.layout.model;

public class PhysicalPageBox {
	private final float width;
	private final float height;

	public PhysicalPageBox(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
