// Stand-in for Pentaho classic reporting: output function passing the report content to its renderer.
package org.pentaho.reporting.engine.classic.core.layout.output;

import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.function.OutputFunction;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableRenderer;
import org.pentaho.reporting.engine.classic.core.util.ReportParameterValues;

/**
 * Forwards each call unchanged to the renderer given by setRenderer, which must be called before
 * any other method.
 */
public class DefaultOutputFunction implements OutputFunction {
	private PageableRenderer renderer;

	public void setRenderer(PageableRenderer renderer) {
		this.renderer = renderer;
	}

	public void startReport(String title, ReportParameterValues parameters) throws ReportProcessingException {
		renderer.startReport(title, parameters);
	}

	public void startTable(String title, String[] columns) throws ReportProcessingException {
		renderer.startTable(title, columns);
	}

	public void addRow(Object[] values) throws ReportProcessingException {
		renderer.addRow(values);
	}

	public void endReport() throws ReportProcessingException {
		renderer.endReport();
	}

	public int getPageCount() {
		return renderer.getPageCount();
	}
}
