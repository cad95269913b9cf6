/*
 * Exports the application log through UIUtils.ExportLog, passing the workbench's active shell. The
 * handler returns null.
 */
package it.smi.adex.commands;

import it.smi.adex.utils.UIUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Exports the application log.
 */
public class ZipLogCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Shell shell = display.getActiveShell();
		UIUtils.ExportLog(shell);
		return null;
	}
}
