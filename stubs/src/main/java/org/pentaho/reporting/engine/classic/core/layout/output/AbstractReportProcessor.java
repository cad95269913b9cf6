// Stand-in for Pentaho classic reporting: runs a report: each (sub)report's query with the report parameters, rows to the output.
package org.pentaho.reporting.engine.classic.core.layout.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableModel;

import org.pentaho.reporting.engine.classic.core.AbstractReportDefinition;
import org.pentaho.reporting.engine.classic.core.Band;
import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportElement;
import org.pentaho.reporting.engine.classic.core.ReportInterruptedException;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.SubReport;
import org.pentaho.reporting.engine.classic.core.event.ReportProgressEvent;
import org.pentaho.reporting.engine.classic.core.event.ReportProgressListener;
import org.pentaho.reporting.engine.classic.core.filter.types.bands.BandType;
import org.pentaho.reporting.engine.classic.core.function.OutputFunction;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableOutputProcessor;

public abstract class AbstractReportProcessor implements ReportProcessor {
	private static final int LOADING = 1, OUTPUT = 3;
	private final MasterReport report;
	private final PageableOutputProcessor outputProcessor;
	private final List<ReportProgressListener> listeners = new ArrayList<>();
	private boolean handleInterruptedState;

	protected AbstractReportProcessor(MasterReport report, PageableOutputProcessor outputProcessor) throws ReportProcessingException {
		if (report == null || outputProcessor == null)
			throw new ReportProcessingException("A report and an output processor are required");
		this.report = report;
		this.outputProcessor = outputProcessor;
	}

	protected abstract OutputFunction createLayoutManager();

	public PageableOutputProcessor getOutputProcessor() {
		return outputProcessor;
	}

	public void setHandleInterruptedState(boolean handleInterruptedState) {
		this.handleInterruptedState = handleInterruptedState;
	}

	public boolean isHandleInterruptedState() {
		return handleInterruptedState;
	}

	public void addReportProgressListener(ReportProgressListener listener) {
		listeners.add(listener);
	}

	protected void checkInterrupted() throws ReportInterruptedException {
		if (handleInterruptedState && Thread.currentThread().isInterrupted())
			throw new ReportInterruptedException("Current thread [" + Thread.currentThread().getName() + "] is interrupted");
	}

	/**
	 * The stub makes one pass straight to output, while Pentaho's report processor first paginates
	 * the report and then replays it to the output processor.
	 */
	public void processReport() throws ReportProcessingException {
		OutputFunction out = createLayoutManager();
		fire(0, LOADING, 0, 0, out);
		out.startReport(report.getName(), report.getParameterValues());
		process(report, null, out);
		out.endReport();
		fire(2, OUTPUT, 0, 0, out);
	}

	private void process(AbstractReportDefinition definition, DataFactory inherited, OutputFunction out) throws ReportProcessingException {
		checkInterrupted();
		DataFactory factory = definition.getDataFactory() != null ? definition.getDataFactory() : inherited;
		if (factory != null) {
			List<String> names = Arrays.asList(factory.getQueryNames());
			String query = definition.getQuery() != null ? definition.getQuery() : names.isEmpty() ? null : names.get(0);
			// a query the factory does not serve (e.g. a section missing from a simplified invoice) lists nothing
			if (query != null && names.contains(query)) {
				fire(1, LOADING, 0, 0, out);
				// Every query, including a subreport's, runs once with the master report's
				// parameter values, unlike Pentaho, where a subreport in an item band runs for
				// each parent row with its mapped parameters.
				TableModel table = factory.queryData(query, report.getParameterValues());
				String[] columns = new String[table.getColumnCount()];
				for (int c = 0; c < columns.length; c++)
					columns[c] = table.getColumnName(c);
				String title = definition == report ? null : definition.getName();
				out.startTable(title == null || title.isEmpty() ? query : title, columns);
				// rows are read in order, once, re-reading the count: some models only know it as they go
				for (int r = 0; r < table.getRowCount(); r++) {
					checkInterrupted();
					Object[] values = new Object[columns.length];
					for (int c = 0; c < columns.length; c++)
						values[c] = table.getValueAt(r, c);
					out.addRow(values);
					if (r % 100 == 0)
						fire(1, OUTPUT, r + 1, table.getRowCount(), out);
				}
			}
		}
		for (ReportElement band : definition.getChildElementsByType(BandType.INSTANCE))
			for (SubReport subReport : ((Band) band).getSubReports())
				process(subReport, factory, out);
	}

	private void fire(int kind, int activity, int row, int maximumRow, OutputFunction out) {
		ReportProgressEvent event = new ReportProgressEvent(this, activity, row, maximumRow, out.getPageCount());
		for (ReportProgressListener l : listeners) {
			if (kind == 0)
				l.reportProcessingStarted(event);
			else if (kind == 1)
				l.reportProcessingUpdate(event);
			else
				l.reportProcessingFinished(event);
		}
	}

	public void close() {
		outputProcessor.close();
	}
}
