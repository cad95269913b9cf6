package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki for CertUni
 *
 */
public class HelpCertUniCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the Certificazione Unica section of the Fiscality wiki in the default browser.
		// Returns null because the handler has no result.
		Program.launch("https://learning.example/wiki/access_redirect.html?Fiscality#Certificazione_Unica"); //$NON-NLS-1$
		return null;
	}

}
