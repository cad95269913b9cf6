// Stand-in for the maker's licence library: asks whether to contact the licence service (OK or Cancel).
package it.smi.palmax.license.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class WantContactServiceDialog extends Dialog {

	private final String title;
	private final String message;

	public WantContactServiceDialog(Shell parent, String title, String message) {
		super(parent);
		this.title = title;
		this.message = message;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Label label = new Label(area, SWT.WRAP);
		label.setText(message == null ? "" : message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return area;
	}
}
