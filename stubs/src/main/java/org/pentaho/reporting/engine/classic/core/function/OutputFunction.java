// Stand-in for Pentaho classic reporting: receives the report's content (title, parameters, tables, rows) in order.
package org.pentaho.reporting.engine.classic.core.function;

import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.util.ReportParameterValues;

public interface OutputFunction {
	void startReport(String title, ReportParameterValues parameters) throws ReportProcessingException;

	void startTable(String title, String[] columns) throws ReportProcessingException;

	void addRow(Object[] values) throws ReportProcessingException;

	void endReport() throws ReportProcessingException;

	int getPageCount();
}
