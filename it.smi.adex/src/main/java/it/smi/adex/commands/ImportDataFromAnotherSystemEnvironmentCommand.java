/*
 * Puts the data-import dialog behind a programmer-profile login. The login dialog opens first on
 * the active shell. The import dialog opens only when the login reports status 0, and it receives
 * the system credential that the login dialog collected. Any other status ends the command without
 * importing, and execute returns null either way.
 */
package it.smi.adex.commands;

import it.smi.adex.views.ImportDataFromAnotherSystemEnvironmentParameterDialog;
import it.smi.adex.views.ProgrammerProfileUserLoginParameterDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the import dialog after a successful programmer profile login.
 */
public class ImportDataFromAnotherSystemEnvironmentCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Shell shell = display.getActiveShell();
		//start check credentials
		
		ProgrammerProfileUserLoginParameterDialog cpl = new ProgrammerProfileUserLoginParameterDialog(shell);
		cpl.open();
		// 0 = login successful
		if (cpl.getReturnedLoginStatus() == 0) {
			// The credential comes from the login that just succeeded, so the import uses that
			// profile.
			ImportDataFromAnotherSystemEnvironmentParameterDialog data = new ImportDataFromAnotherSystemEnvironmentParameterDialog(shell,cpl.getSystemCredential());
			data.open();
		}
		
		return null;
	}

}
