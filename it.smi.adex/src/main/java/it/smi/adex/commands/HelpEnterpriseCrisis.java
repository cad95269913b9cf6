package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki for enterprise crisis 
 *
 */
public class HelpEnterpriseCrisis extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the enterprise crisis page of the wiki in the system default browser. The handler
		// returns null.
		Program.launch("https://learning.example/wiki/access_redirect.html?Crisi_di_impresa"); //$NON-NLS-1$
		return null;
	}

}
