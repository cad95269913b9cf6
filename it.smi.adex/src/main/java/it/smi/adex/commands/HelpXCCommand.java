package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the XC wiki
 *
 */
public class HelpXCCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Opens the main page of the XC wiki, which is a different wiki from the Fiscality one.
		Program.launch("https://wiki.example/wikiXC/r/r.html?page=Pagina_principale"); //$NON-NLS-1$
		return null;
	}

}
