// Stand-in for Pentaho classic reporting: a band directly under a report, which may carry sub-reports.
package org.pentaho.reporting.engine.classic.core;

public interface RootLevelBand {
	SubReport[] getSubReports();
}
