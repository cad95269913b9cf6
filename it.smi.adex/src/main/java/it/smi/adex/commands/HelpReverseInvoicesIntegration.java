package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki for reverse charge invoices integration
 *
 */
public class HelpReverseInvoicesIntegration extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the reverse charge invoice integration page of the wiki in the system default
		// browser.
		Program.launch("https://learning.example/wiki/access_redirect.html?Integrazione_fatture_in_reverse_charge"); //$NON-NLS-1$
		return null;
	}

}
