package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki for letters intent
 *
 */
public class HelpLettIntentCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the declarations of intent section of the Fiscality wiki. The .27 in the anchor is
		// part of the heading id.
		Program.launch("https://learning.example/wiki/access_redirect.html?Fiscality#Dichiarazioni_d.27Intento"); //$NON-NLS-1$
		return null;
	}

}
