package it.smi.adex.p2.dialogs;

import it.smi.adex.Labels;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Progress dialog of the update search and installation.
 */
public class P2ProgressMonitorDialog extends ProgressMonitorDialog {

	public P2ProgressMonitorDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Labels.CHECKING_FOR_UPDATES);
	}
}
