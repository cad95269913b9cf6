// Stand-in for Pentaho classic reporting: receives the progress of a report run.
package org.pentaho.reporting.engine.classic.core.event;

public interface ReportProgressListener {
	void reportProcessingStarted(ReportProgressEvent event);

	void reportProcessingUpdate(ReportProgressEvent event);

	void reportProcessingFinished(ReportProgressEvent event);
}
