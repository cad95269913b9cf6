// Stand-in for Pentaho classic reporting: draws a page's own layer: the white page background (optional) and the page number.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.internal;

import java.awt.Color;

import org.pentaho.reporting.engine.classic.core.layout.model.LogicalPageBox;
import org.pentaho.reporting.engine.classic.core.layout.model.PhysicalPageBox;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;

public class PdfLogicalPageDrawable {
	private final LogicalPageBox logicalPage;
	private final PhysicalPageBox page;
	private boolean drawPageBackground = true;

	public PdfLogicalPageDrawable(LogicalPageBox logicalPage, PhysicalPageBox page) {
		this.logicalPage = logicalPage;
		this.page = page;
	}

	public void setDrawPageBackground(boolean drawPageBackground) {
		this.drawPageBackground = drawPageBackground;
	}

	/**
	 * Only a white background and the page number are drawn here, while Pentaho's drawable renders
	 * the boxes, text and images of the laid-out logical page.
	 */
	public void draw(PdfContentByte content) {
		if (drawPageBackground) {
			content.saveState();
			content.setColorFill(Color.WHITE);
			content.rectangle(0, 0, page.getWidth(), page.getHeight());
			content.fill();
			content.restoreState();
		}
		try {
			content.beginText();
			content.setFontAndSize(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false), 7);
			content.showTextAligned(PdfContentByte.ALIGN_CENTER, String.valueOf(logicalPage.getPageNumber()), page.getWidth() / 2, 20, 0);
			content.endText();
		} catch (Exception e) {
			throw new ExceptionConverter(e);
		}
	}
}
