/*
 * Runs a Pentaho MasterReport through the reporting engine's AbstractReportProcessor, sending the
 * laid-out result to a PageableOutputProcessor, so the report comes out as separate pages.
 */
package it.smi.adex.export;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.function.OutputFunction;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;
import org.pentaho.reporting.engine.classic.core.layout.output.DefaultOutputFunction;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableRenderer;

public class PageableReportProcessor extends AbstractReportProcessor {
  public PageableReportProcessor( final MasterReport report,
                                  final PageableOutputProcessor outputTarget ) throws ReportProcessingException {
    super( report, outputTarget );
  }

  @Override
  protected OutputFunction createLayoutManager() {
    final DefaultOutputFunction pageableOutputFunction = new DefaultOutputFunction();
    // The renderer is built on the processor passed to the constructor, so the engine's layout
    // pass breaks content into pages for that processor's output.
    pageableOutputFunction.setRenderer( new PageableRenderer( getOutputProcessor() ) );
    return pageableOutputFunction;
  }
}
