package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki for PEPPOL discipline
 *
 */
public class HelpPEPPOLCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the PEPPOL section of the Fiscality wiki in the default browser. The anchor must
		// match the heading exactly.
		Program.launch("https://learning.example/wiki/access_redirect.html?Fiscality#Peppol_-_Bolle_alla_PA_Regione_Emilia_Romagna"); //$NON-NLS-1$
		return null;
	}

}
