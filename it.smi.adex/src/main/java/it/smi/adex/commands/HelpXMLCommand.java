package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;

/**
 * This class implements the action of the button which launches the Fiscality wiki for XML Files
 *
 */
public class HelpXMLCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try{
			// The anchor must match the section id exactly, including its trailing characters. Any
			// launch error is printed, and the handler returns null.
			Program.launch("https://learning.example/wiki/access_redirect.html?Fiscality#Collegamento_Tag_Xml_-_Tabelle_di_Fiscality_e_Relativi_Exit.C2.A0"); //$NON-NLS-1$
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
