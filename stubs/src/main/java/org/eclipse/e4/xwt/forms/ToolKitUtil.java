// Stand-in for e4 XWT forms: gives controls placed inside a ui.forms Form the form toolkit's look.
package org.eclipse.e4.xwt.forms;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ToolKitUtil {
	private static final Map<Display, FormToolkit> toolkits = new HashMap<>();

	/** Adapts the control to its display's FormToolkit when it sits in a Form; elsewhere leaves it as it is. */
	public static void adapt(Control control) {
		for (Composite p = control.getParent(); p != null; p = p.getParent()) {
			if (p instanceof Form) {
				FormToolkit toolkit = toolkits.computeIfAbsent(control.getDisplay(), d -> {
					d.disposeExec(() -> toolkits.remove(d).dispose());
					return new FormToolkit(d);
				});
				if (control instanceof Composite)
					toolkit.adapt((Composite) control);
				else
					toolkit.adapt(control, true, true);
				return;
			}
		}
	}
}
