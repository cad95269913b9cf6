package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki for 770 
 *
 */
public class Help770Command extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the 770 section of the Fiscality wiki in the system default browser. The text
		// after # selects the section.
		Program.launch("https://learning.example/wiki/access_redirect.html?Fiscality#Estrazione_770"); //$NON-NLS-1$
		return null;
	}

}
