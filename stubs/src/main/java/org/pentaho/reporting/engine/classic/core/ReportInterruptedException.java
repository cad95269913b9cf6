// Stand-in for Pentaho classic reporting: a report run stopped on request.
package org.pentaho.reporting.engine.classic.core;

public class ReportInterruptedException extends ReportProcessingException {
	private static final long serialVersionUID = 1L;

	public ReportInterruptedException(String message) {
		super(message);
	}
}
