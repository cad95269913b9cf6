// Stand-in for Pentaho classic reporting: target of a paged report: takes the laid-out text and makes pages.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.base;

import java.util.List;

import org.pentaho.reporting.engine.classic.core.ReportProcessingException;

public abstract class PageableOutputProcessor {
	public abstract void startDocument(String title, List<String[]> parameters) throws ReportProcessingException;

	public abstract void startTable(String title, String[] columns) throws ReportProcessingException;

	public abstract void addRow(String[] cells) throws ReportProcessingException;

	public abstract void endDocument() throws ReportProcessingException;

	public abstract int getPageCount();

	public abstract void close();
}
