// Stand-in for the maker's widgets library: a check box (an SWT check button).
package it.smi.palmax.widgets.basic;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CCheckBox extends Button {

	public CCheckBox(Composite parent, int style) {
		super(parent, style | SWT.CHECK);
	}

	@Override
	protected void checkSubclass() {
	}
}
