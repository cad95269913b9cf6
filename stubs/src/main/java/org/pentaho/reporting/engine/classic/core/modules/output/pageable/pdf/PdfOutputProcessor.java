// Stand-in for Pentaho classic reporting: paged output written as PDF (through iText) to a stream.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf;

import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.internal.PdfDocumentWriter;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.internal.PdfOutputProcessorMetaData;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class PdfOutputProcessor extends PageableOutputProcessor {
	private final PdfOutputProcessorMetaData metaData;
	private final OutputStream outputStream;
	private final ResourceManager resourceManager;
	private PdfDocumentWriter writer;

	/**
	 * The settings arrive as plain java.util.Properties in this stub, while Pentaho's PDF output
	 * processor takes the report's Configuration object.
	 */
	public PdfOutputProcessor(Properties configuration, OutputStream outputStream, ResourceManager resourceManager) {
		this.metaData = new PdfOutputProcessorMetaData(configuration);
		this.outputStream = outputStream;
		this.resourceManager = resourceManager;
	}

	public PdfOutputProcessorMetaData getMetaData() {
		return metaData;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	protected PdfDocumentWriter createPdfDocumentWriter() {
		return new PdfDocumentWriter(metaData, outputStream, resourceManager);
	}

	public void startDocument(String title, List<String[]> parameters) throws ReportProcessingException {
		writer = createPdfDocumentWriter();
		writer.open(title, parameters);
	}

	public void startTable(String title, String[] columns) throws ReportProcessingException {
		writer.startTable(title, columns);
	}

	public void addRow(String[] cells) throws ReportProcessingException {
		writer.addRow(cells);
	}

	public void endDocument() throws ReportProcessingException {
		writer.close();
	}

	public int getPageCount() {
		return writer == null ? 0 : writer.getPageCount();
	}

	public void close() {
		try {
			if (writer != null)
				writer.close();
		} catch (ReportProcessingException e) {
			// a document that failed half-way is left as it is
		}
	}
}
