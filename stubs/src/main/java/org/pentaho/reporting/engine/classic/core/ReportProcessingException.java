// Stand-in for Pentaho classic reporting: failure while running a report.
package org.pentaho.reporting.engine.classic.core;

public class ReportProcessingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReportProcessingException(String message) {
		super(message);
	}

	public ReportProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
