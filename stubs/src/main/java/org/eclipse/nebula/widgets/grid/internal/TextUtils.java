// Stand-in for Nebula Grid: shortens a text with "..." to fit a width.
package org.eclipse.nebula.widgets.grid.internal;

import org.eclipse.swt.graphics.GC;

public class TextUtils {
	public static String getShortString(GC gc, String text, int width) {
		if (text == null || text.isEmpty() || gc.textExtent(text).x <= width)
			return text;
		String dots = "...";
		if (gc.textExtent(dots).x > width)
			return "";
		int n = text.length();
		while (n > 0 && gc.textExtent(text.substring(0, n) + dots).x > width)
			n--;
		return text.substring(0, n) + dots;
	}
}
