// Stand-in for Pentaho classic reporting: base of the elements a report definition is built from.
package org.pentaho.reporting.engine.classic.core;

public abstract class Element implements ReportElement {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
