package it.smi.adex.utils;

import it.smi.adex.Messages;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Progress dialog with its own texts in the program's language (title from the labels, "Annulla")
 * instead of the toolkit's defaults.
 */
public class TranslateProgressMonitorDialog extends ProgressMonitorDialog {

	public TranslateProgressMonitorDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.operazioneincorso != null ? Messages.operazioneincorso : "Operazione in corso");
	}

	@Override
	protected void createCancelButton(Composite parent) {
		super.createCancelButton(parent);
		cancel.setText("Annulla");
	}
}
