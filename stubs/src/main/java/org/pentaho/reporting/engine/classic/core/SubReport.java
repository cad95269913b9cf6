// Stand-in for Pentaho classic reporting: a report nested in a band of another report.
package org.pentaho.reporting.engine.classic.core;

public class SubReport extends AbstractReportDefinition {
}
