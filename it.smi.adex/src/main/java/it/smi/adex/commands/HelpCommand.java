package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki
 *
 */
public class HelpCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the electronic invoicing XML section of the Fiscality wiki in the system default
		// browser.
		Program.launch("https://learning.example/wiki/access_redirect.html?Fiscality#Fatturazione_elettronica_XML"); //$NON-NLS-1$
		return null;
	}

}
