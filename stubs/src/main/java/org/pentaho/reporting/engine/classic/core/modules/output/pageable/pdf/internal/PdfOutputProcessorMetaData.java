// Stand-in for Pentaho classic reporting: PDF page settings from the report configuration (paper, orientation).
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.internal;

import java.util.Properties;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

public class PdfOutputProcessorMetaData {
	private final Rectangle pageSize;

	public PdfOutputProcessorMetaData(Properties configuration) {
		Rectangle size = PageSize.getRectangle(configuration.getProperty("paper", "A4"));
		pageSize = "landscape".equalsIgnoreCase(configuration.getProperty("orientation")) ? size.rotate() : size;
	}

	public Rectangle getPageSize() {
		return pageSize;
	}
}
