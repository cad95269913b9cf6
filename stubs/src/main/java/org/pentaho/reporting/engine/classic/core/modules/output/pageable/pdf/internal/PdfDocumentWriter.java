// Stand-in for Pentaho classic reporting: writes the PDF with iText: title, parameters, then each query's rows
// (a table up to 8 columns, else one "COLUMN: value" line a row).
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.internal;

import java.io.OutputStream;
import java.util.List;

import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.layout.model.LogicalPageBox;
import org.pentaho.reporting.engine.classic.core.layout.model.PhysicalPageBox;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

public class PdfDocumentWriter {
	private static final int MAX_TABLE_COLUMNS = 8;
	private static final Font TITLE = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14);
	private static final Font HEADING = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10);
	private static final Font LABEL = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 8);
	private static final Font TEXT = FontFactory.getFont(FontFactory.HELVETICA, 8);
	private final PdfOutputProcessorMetaData metaData;
	private final OutputStream outputStream;
	private Document document;
	private PdfPTable table;
	private String[] columns;
	private int rows;
	private int pages;

	/**
	 * The resource manager is dropped here because this stub loads no images or other resources,
	 * whereas Pentaho's writer passes it on to load them.
	 */
	public PdfDocumentWriter(PdfOutputProcessorMetaData metaData, OutputStream outputStream, ResourceManager resourceManager) {
		this.metaData = metaData;
		this.outputStream = outputStream;
	}

	protected PdfLogicalPageDrawable createLogicalPageDrawable(LogicalPageBox logicalPage, PhysicalPageBox page) {
		return new PdfLogicalPageDrawable(logicalPage, page);
	}

	public void open(String title, List<String[]> parameters) throws ReportProcessingException {
		document = new Document(metaData.getPageSize(), 36, 36, 36, 40);
		try {
			PdfWriter writer = PdfWriter.getInstance(document, outputStream);
			writer.setCloseStream(false);
			writer.setPageEvent(new PdfPageEventHelper() {
				@Override
				public void onStartPage(PdfWriter w, Document d) {
					pages = w.getPageNumber();
					Rectangle size = d.getPageSize();
					// The drawable only paints beneath iText's flowing paragraphs and tables,
					// whereas in Pentaho the logical page drawable renders the whole laid-out page
					// content itself.
					createLogicalPageDrawable(new LogicalPageBox(pages), new PhysicalPageBox(size.getWidth(), size.getHeight()))
							.draw(w.getDirectContentUnder());
				}
			});
			document.open();
			document.add(new Paragraph(title, TITLE));
			if (!parameters.isEmpty()) {
				PdfPTable list = new PdfPTable(2);
				list.setHorizontalAlignment(Element.ALIGN_LEFT);
				list.setSpacingBefore(6);
				for (String[] p : parameters) {
					list.addCell(new Phrase(p[0], LABEL));
					list.addCell(new Phrase(p[1], TEXT));
				}
				document.add(list);
			}
		} catch (DocumentException e) {
			throw new ReportProcessingException("PDF not written: " + e.getMessage(), e);
		}
	}

	public void startTable(String title, String[] columns) throws ReportProcessingException {
		endTable();
		this.columns = columns;
		rows = 0;
		Paragraph heading = new Paragraph(title, HEADING);
		heading.setSpacingBefore(10);
		heading.setSpacingAfter(4);
		add(heading);
		if (columns.length > 0 && columns.length <= MAX_TABLE_COLUMNS) {
			table = new PdfPTable(columns.length);
			table.setWidthPercentage(100);
			table.setHeaderRows(1);
			for (String c : columns)
				table.addCell(new Phrase(c, LABEL));
		}
	}

	public void addRow(String[] cells) throws ReportProcessingException {
		rows++;
		if (table != null) {
			for (String c : cells)
				table.addCell(new Phrase(c, TEXT));
			return;
		}
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < cells.length; i++)
			line.append(columns[i]).append(": ").append(cells[i]).append("   ");
		add(new Paragraph(line.toString().trim(), TEXT));
	}

	private void endTable() throws ReportProcessingException {
		if (columns != null && rows == 0)
			add(new Paragraph("(no rows)", TEXT));
		else if (table != null)
			add(table);
		table = null;
		columns = null;
	}

	private void add(Element element) throws ReportProcessingException {
		try {
			document.add(element);
		} catch (DocumentException e) {
			throw new ReportProcessingException("PDF not written: " + e.getMessage(), e);
		}
	}

	public int getPageCount() {
		return pages;
	}

	public void close() throws ReportProcessingException {
		if (document != null && document.isOpen()) {
			endTable();
			document.close();
		}
	}
}
