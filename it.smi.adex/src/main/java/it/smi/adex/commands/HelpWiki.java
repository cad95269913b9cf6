package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki
 *
 */
public class HelpWiki extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the Fiscality wiki main page. No anchor is given, so no section is selected.
		Program.launch("https://learning.example/wiki/access_redirect.html?Fiscality"); //$NON-NLS-1$
		return null;
	}

}
