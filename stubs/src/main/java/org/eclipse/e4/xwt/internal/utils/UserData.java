// Stand-in for e4 XWT: maps a created layout element to its SWT widget.
package org.eclipse.e4.xwt.internal.utils;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Widget;

public class UserData {
	/** The element itself when it is a widget, a viewer's control, otherwise null. */
	public static Widget getWidget(Object element) {
		if (element instanceof Widget)
			return (Widget) element;
		if (element instanceof Viewer)
			return ((Viewer) element).getControl();
		return null;
	}
}
