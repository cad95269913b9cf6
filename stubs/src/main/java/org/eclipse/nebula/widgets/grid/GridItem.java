// Stand-in for Nebula Grid: a grid row over an SWT TableItem; check columns show the checked state as a box image.
package org.eclipse.nebula.widgets.grid;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableItem;

/**
 * Unlike Nebula's GridItem, which the custom-drawn Grid paints, this one keeps text, colors and
 * fonts on an SWT TableItem in the grid's table, and shows the checked and grayed state of an
 * SWT.CHECK column as an image taken from the grid rather than a drawn box.
 */
public class GridItem extends Item {
	private final Grid parent;
	final TableItem item;
	private final Map<Integer, Boolean> checks = new HashMap<>();
	private final Map<Integer, Image> images = new HashMap<>();
	private final Map<Integer, String> tooltips = new HashMap<>();
	private boolean grayed;

	public GridItem(Grid parent, int style) {
		this(parent, style, -1);
	}

	public GridItem(Grid parent, int style, int index) {
		super(parent, style);
		this.parent = parent;
		if (index < 0 || index > parent.getItemCount())
			index = parent.getItemCount();
		item = new TableItem(parent.table, SWT.NONE, index);
		item.setData(Grid.KEY, this);
		parent.items.add(index, this);
		for (GridColumn c : parent.columns)
			if (c.isCheck())
				showCheck(parent.indexOf(c));
	}

	protected void checkSubclass() {
	}

	public Grid getParent() {
		return parent;
	}

	public String getText() {
		return getText(0);
	}

	public void setText(String text) {
		setText(0, text);
	}

	public String getText(int column) {
		return item.getText(column);
	}

	public void setText(int column, String text) {
		item.setText(column, text == null ? "" : text);
	}

	public Image getImage() {
		return getImage(0);
	}

	public void setImage(Image image) {
		setImage(0, image);
	}

	public Image getImage(int column) {
		return images.get(column);
	}

	/**
	 * In a check column the image is stored but not shown, because the check image fills that
	 * cell's only image slot, whereas Nebula draws both.
	 */
	public void setImage(int column, Image image) {
		images.put(column, image);
		if (!isCheckColumn(column))
			item.setImage(column, image);
	}

	public boolean getChecked() {
		return getChecked(0);
	}

	public void setChecked(boolean checked) {
		setChecked(0, checked);
	}

	public boolean getChecked(int column) {
		if (column == 0 && (parent.table.getStyle() & SWT.CHECK) != 0)
			return item.getChecked();
		return Boolean.TRUE.equals(checks.get(column));
	}

	public void setChecked(int column, boolean checked) {
		if (column == 0 && (parent.table.getStyle() & SWT.CHECK) != 0)
			item.setChecked(checked);
		checks.put(column, checked);
		showCheck(column);
	}

	public boolean getGrayed() {
		return grayed;
	}

	/** Grays the row's check box (column 0). */
	public void setGrayed(boolean grayed) {
		this.grayed = grayed;
		if ((parent.table.getStyle() & SWT.CHECK) != 0)
			item.setGrayed(grayed);
		showCheck(0);
	}

	public String getToolTipText(int column) {
		return tooltips.get(column);
	}

	public void setToolTipText(int column, String text) {
		tooltips.put(column, text);
	}

	private boolean isCheckColumn(int column) {
		return column >= 0 && column < parent.columns.size() && parent.columns.get(column).isCheck();
	}

	void showCheck(int column) {
		if (isCheckColumn(column))
			item.setImage(column, parent.checkImage(getChecked(column), column == 0 && grayed));
	}

	public Color getBackground() {
		return item.getBackground();
	}

	public void setBackground(Color color) {
		item.setBackground(color);
	}

	public Color getBackground(int column) {
		return item.getBackground(column);
	}

	public void setBackground(int column, Color color) {
		item.setBackground(column, color);
	}

	public Color getForeground() {
		return item.getForeground();
	}

	public void setForeground(Color color) {
		item.setForeground(color);
	}

	public Color getForeground(int column) {
		return item.getForeground(column);
	}

	public void setForeground(int column, Color color) {
		item.setForeground(column, color);
	}

	public Font getFont() {
		return item.getFont();
	}

	public void setFont(Font font) {
		item.setFont(font);
	}

	public Font getFont(int column) {
		return item.getFont(column);
	}

	public void setFont(int column, Font font) {
		item.setFont(column, font);
	}

	/** Bounds of a cell in the grid's coordinates. */
	public Rectangle getBounds(int column) {
		Rectangle r = parent.cell(item, column, false);
		Rectangle t = parent.table.getBounds();
		int b = parent.table.getBorderWidth();
		return new Rectangle(r.x + t.x + b, r.y + t.y + b, r.width, r.height);
	}

	void clearAll() {
		checks.clear();
		images.clear();
		tooltips.clear();
		grayed = false;
		item.setGrayed(false);
		for (int i = 0; i < Math.max(1, parent.columns.size()); i++) {
			item.setText(i, "");
			item.setImage(i, null);
			showCheck(i);
		}
		item.setBackground(null);
		item.setForeground(null);
		item.setFont(null);
		item.setChecked(false);
	}

	public void dispose() {
		if (isDisposed())
			return;
		parent.items.remove(this);
		if (!item.isDisposed())
			item.dispose();
		super.dispose();
	}
}
