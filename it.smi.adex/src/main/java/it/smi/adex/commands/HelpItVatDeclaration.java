package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki for IVA declaration
 *
 */
public class HelpItVatDeclaration extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the periodic VAT settlement page of the wiki in the system default browser.
		Program.launch("https://learning.example/wiki/access_redirect.html?Liquidazione_periodica_IVA"); //$NON-NLS-1$
		return null;
	}

}
