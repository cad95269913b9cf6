package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki
 *
 */
public class HelpCommunicationInvoicesData extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the invoice data communication page in the default browser. This page has no
		// Fiscality section anchor.
		Program.launch("https://learning.example/wiki/access_redirect.html?Comunicazione_dati_fatture"); //$NON-NLS-1$
		return null;
	}

}
