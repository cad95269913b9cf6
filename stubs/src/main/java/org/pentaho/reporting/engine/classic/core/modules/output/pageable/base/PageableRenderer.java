// Stand-in for Pentaho classic reporting: lays the report content out as text (numbers plain, dates dd/MM/yyyy, CHAR trimmed).
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.base;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.util.ReportParameterValues;

/**
 * Turns values into text before passing them to the output processor: null becomes empty,
 * BigDecimal plain, Timestamp with its time, other dates dd/MM/yyyy, anything else trimmed; a null
 * title becomes empty.
 */
public class PageableRenderer {
	private final PageableOutputProcessor outputProcessor;

	public PageableRenderer(PageableOutputProcessor outputProcessor) {
		this.outputProcessor = outputProcessor;
	}

	public void startReport(String title, ReportParameterValues parameters) throws ReportProcessingException {
		List<String[]> list = new ArrayList<>();
		for (String name : parameters.getNames())
			list.add(new String[] { name, format(parameters.get(name)) });
		outputProcessor.startDocument(title == null ? "" : title, list);
	}

	public void startTable(String title, String[] columns) throws ReportProcessingException {
		outputProcessor.startTable(title, columns);
	}

	public void addRow(Object[] values) throws ReportProcessingException {
		String[] cells = new String[values.length];
		for (int i = 0; i < values.length; i++)
			cells[i] = format(values[i]);
		outputProcessor.addRow(cells);
	}

	public void endReport() throws ReportProcessingException {
		outputProcessor.endDocument();
	}

	public int getPageCount() {
		return outputProcessor.getPageCount();
	}

	private static String format(Object value) {
		if (value == null)
			return "";
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		if (value instanceof Timestamp)
			return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format((Date) value);
		if (value instanceof Date)
			return new SimpleDateFormat("dd/MM/yyyy").format((Date) value);
		return String.valueOf(value).trim();
	}
}
