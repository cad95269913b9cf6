// Stand-in for Pentaho classic reporting: the logical page being drawn (its number).
package org.pentaho.reporting.engine.classic.core.layout.model;

public class LogicalPageBox {
	private final int pageNumber;

	public LogicalPageBox(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
