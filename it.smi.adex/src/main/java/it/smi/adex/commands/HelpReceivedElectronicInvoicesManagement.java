package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki for passive electronic invoices management
 *
 */
public class HelpReceivedElectronicInvoicesManagement extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the received electronic invoices page of the wiki in the system default browser.
		Program.launch("https://learning.example/wiki/access_redirect.html?Fatturazione_elettronica_passiva"); //$NON-NLS-1$
		return null;
	}

}
