// Stand-in for Pentaho classic reporting: any named element of a report definition.
package org.pentaho.reporting.engine.classic.core;

public interface ReportElement {
	String getName();
}
