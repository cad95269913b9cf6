// Stand-in for Pentaho classic reporting: a runnable report job writing to an output processor.
package org.pentaho.reporting.engine.classic.core.layout.output;

import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.event.ReportProgressListener;

public interface ReportProcessor {
	void setHandleInterruptedState(boolean handleInterruptedState);

	boolean isHandleInterruptedState();

	void addReportProgressListener(ReportProgressListener listener);

	void processReport() throws ReportProcessingException;

	void close();
}
