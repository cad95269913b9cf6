/*
 * Paints grid column headers with a two-band gradient, an optional image, multi-line text, an
 * optional sort arrow and right and bottom border lines. The gradient colours are blended once
 * from the list-selection colour and white into a static ColorRegistry that all instances share,
 * with a paler set used when the column is selected. Both paint and computeSize reserve a strip of
 * trackerHeight pixels at the bottom, read from the grid's QueryColumnTrackerManager, and the sort
 * arrow is drawn only when that strip is empty.
 */
package it.smi.adex.widgets;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridHeaderRenderer;
import org.eclipse.nebula.widgets.grid.internal.SortArrowRenderer;
import org.eclipse.nebula.widgets.grid.internal.TextUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ColorUtil;

public class ColumnHeaderRenderer extends GridHeaderRenderer {

    /**
     * Pixel padding used by both paint and computeSize, so changing a value moves the drawing and
     * the measured size together.
     */
    protected static int leftMargin = 6;
    protected static int rightMargin = 6;
    protected static int topMargin = 3;
    protected static int bottomMargin = 3;
    protected static int arrowMargin = 6;
    protected static int imageSpacing = 3;  
    
    /**
     * Shared by all instances; null means the colours below have not been built yet.
     */
    private static ColorRegistry colorRegistry;
    
    protected static Color color1;
    protected static Color color2;    
    protected static Color color3;
    protected static Color color4;
    
    protected static Color color1_sel;
    protected static Color color2_sel;
    protected static Color color3_sel;
    protected static Color color4_sel;
    
    /**
     * ColorUtil.blend weights the first colour by ratio percent, so 0 gives plain white and 20
     * gives white tinted with 20% of the selection colour. The RGB's string form is the registry
     * key, so equal blends reuse one registry colour instead of allocating another.
     */
    private static Color blend(Color c1, Color c2, int ratio) {
        RGB blend = ColorUtil.blend(c1.getRGB(),c2.getRGB(),ratio);
        String symbolicName = StringConverter.asString(blend);
        Color color = colorRegistry.get(symbolicName);
        if (color == null) {
            colorRegistry.put(symbolicName, blend);
            color = colorRegistry.get(symbolicName);
        }
        return color;     
    }

    
	public ColumnHeaderRenderer()
	{		
		// Only the first instance builds the registry and colours, and later instances reuse the
		// statics. Display.getCurrent() is null off the UI thread and PlatformUI needs a running
		// workbench, so the first instance must be created on the UI thread of the workbench.
		if (colorRegistry == null) {
            this.colorRegistry = new ColorRegistry(PlatformUI.getWorkbench().getDisplay());
            this.color1 = blend(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION), Display.getCurrent().getSystemColor(SWT.COLOR_WHITE), 0);
            this.color2 = blend(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION), Display.getCurrent().getSystemColor(SWT.COLOR_WHITE), 10);
            this.color3 = blend(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION), Display.getCurrent().getSystemColor(SWT.COLOR_WHITE), 15);
            this.color4 = blend(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION), Display.getCurrent().getSystemColor(SWT.COLOR_WHITE), 20);
                
            // The selected set uses smaller ratios (0, 5, 10, 15 against 0, 10, 15, 20), which
            // gives a paler header.
            this.color1_sel = blend(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION), Display.getCurrent().getSystemColor(SWT.COLOR_WHITE), 0);
            this.color2_sel = blend(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION), Display.getCurrent().getSystemColor(SWT.COLOR_WHITE), 5);
            this.color3_sel = blend(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION), Display.getCurrent().getSystemColor(SWT.COLOR_WHITE), 10);
            this.color4_sel = blend(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION), Display.getCurrent().getSystemColor(SWT.COLOR_WHITE), 15);
        }        
				
	}
	
	protected SortArrowRenderer arrowRenderer = new SortArrowRenderer();

	public void paint(GC gc, Object value)
	{
		// Any exception while painting is printed and swallowed, so a header that fails stays
		// partly drawn instead of stopping the grid's paint.
		try{
	
		GridColumn col = (GridColumn) value;
		if(col == null)	return;
		
        // Image and text are placed above this many pixels at the header's bottom.
        QueryColumnTrackerManager qctm = GridWrapper.get(col.getParent()).getTrackerManager();
        int trackerHeight = qctm.getTrackerHeight();
        
        // While the mouse is held down over this header, image, text and arrow shift one pixel
        // right and down.
        boolean drawSelected = isMouseDown() && isHover();

        Color c1=null;
        Color c2=null;
        Color c3=null;
        Color c4=null;
                
        if (isSelected()) {
            c1=this.color1_sel;
            c2=this.color2_sel;
            c3=this.color3_sel;
            c4=this.color4_sel;
        } else {
            c1=this.color1;
            c2=this.color2;
            c3=this.color3;
            c4=this.color4;
        }
                   
        gc.setForeground(c1);
        gc.setBackground(c2);
        // The top half blends c1 into c2 vertically. The bottom band starts at height/2 and is one
        // row taller, so an odd height such as 25 gives bands of 12 and 13 rows with no gap.
        gc.fillGradientRectangle(getBounds().x+0,getBounds().y, getBounds().width, getBounds().height/2, true);
        
        gc.setForeground(c3);
        gc.setBackground(c4);
        gc.fillGradientRectangle(getBounds().x+0,getBounds().y+getBounds().height/2, getBounds().width, getBounds().height/2+1, true);
                                
		int pushedDrawingOffset = 0;
		if(drawSelected) pushedDrawingOffset = 1;
		
		int x = leftMargin;
		
		if(col.getImage() != null){
			gc.drawImage(col.getImage(),
			        getBounds().x+x + pushedDrawingOffset,
					getBounds().y+pushedDrawingOffset + getBounds().height-bottomMargin-col.getImage().getBounds().height-trackerHeight );
			x += col.getImage().getBounds().width+imageSpacing;
		}
		
		// Text width is what remains right of the image, minus the arrow area (arrowMargin on both
		// sides of the arrow) when an arrow will be drawn, otherwise minus rightMargin.
		int width = getBounds().width - x;
		if(col.getSort() != SWT.NONE && trackerHeight <= 0)
			width -= arrowMargin + arrowRenderer.getSize().x + arrowMargin;
		else
			width -= rightMargin;
		
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		
		// support multi-line text in the header
		String[] allText = col.getText().split("\r");
		
		int fontHeight = gc.getFontMetrics().getHeight();
		// Text is bottom-aligned above the tracker strip: with height 40, font height 15, two
		// lines and no tracker, the first line starts 7 pixels below the top.
		int y = getBounds().y + getBounds().height - bottomMargin - fontHeight * allText.length-trackerHeight;
		
		int xStart = x;
		
		for (int i = 0; i < allText.length; i++) {
			
			// Each line is shortened on its own to fit width.
			String text = TextUtils.getShortString(gc, allText[i], width);
			
			if(col.getAlignment() == SWT.RIGHT){
				int len = gc.stringExtent(text).x;
				// A line that already fills width gets no extra offset.
				if(len < width)
					x = x + (width - len);
			}
			else if(col.getAlignment() == SWT.CENTER){
				int len = gc.stringExtent(text).x;
				if(len < width)
					x = x + ((width - len) / 2);
			}
			
			gc.drawString(text, getBounds().x + x + pushedDrawingOffset, y + pushedDrawingOffset, true);
			y += fontHeight;
			// x is reset so that each line is aligned independently.
			x = xStart;
			
		}
		
		if(col.getSort() != SWT.NONE && trackerHeight <= 0){
			// setSelected is true only when the column sorts SWT.UP.
			arrowRenderer.setSelected(col.getSort() == SWT.UP);
			
			// The arrow sits arrowMargin from the right edge and is centred vertically, moving one
			// pixel right and down while pressed.
			if(drawSelected) arrowRenderer.setLocation(
                    getBounds().x+getBounds().width-arrowMargin-arrowRenderer.getBounds().width+1,
                    getBounds().y+0+(getBounds().height-arrowRenderer.getBounds().height-0-0)/2+1);
			else arrowRenderer.setLocation(
			        getBounds().x+getBounds().width-arrowMargin-arrowRenderer.getBounds().width,
		            getBounds().y+0+(getBounds().height-arrowRenderer.getBounds().height-0-0)/2);			
			arrowRenderer.paint(gc, null);
		}
		
        // The right and bottom edge lines use the last pixel column and row inside the bounds.
        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));				
		gc.drawLine(getBounds().x + getBounds().width -1, getBounds().y, getBounds().x+getBounds().width -1, getBounds().y+getBounds().height-1);	
		gc.drawLine(getBounds().x, getBounds().y+getBounds().height-1, getBounds().x+getBounds().width-1, getBounds().y+getBounds().height-1);				
			
	
	} catch (Exception e) {
		e.printStackTrace();
	}
		
}

	/**
	 * Width is the margins plus the text extent, plus the image and its spacing. Height is the
	 * taller of text and image with margins, plus the tracker height, so the header leaves room
	 * for that strip.
	 */
	public Point computeSize(GC gc, int wHint, int hHint, Object value) {
	    GridColumn column = (GridColumn)value;
	    Point extent = gc.textExtent(column.getText());
	    int x = leftMargin + extent.x + rightMargin;
		int y = topMargin + extent.y + bottomMargin;
		if (column.getImage() != null) {
			x += column.getImage().getBounds().width + imageSpacing;
			y = Math.max(y, topMargin + column.getImage().getBounds().height + bottomMargin);
		}
        QueryColumnTrackerManager qctm = GridWrapper.get(column.getParent()).getTrackerManager();
		y += qctm.getTrackerHeight();
		return new Point(x, y);
	}
	
	/**
	 * @return False, since the renderer never handles events.
	 */
	public boolean notify(int eventType, Point coords, Object value) {
		return false;
	}
	
	@Override
	public void setDisplay(Display display) {
		super.setDisplay(display);
		// Keeps the sort arrow renderer on the same display as this renderer.
		arrowRenderer.setDisplay(display);
	}

}
