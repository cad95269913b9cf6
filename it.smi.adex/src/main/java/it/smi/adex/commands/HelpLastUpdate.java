package it.smi.adex.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.program.Program;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * This class implements the action of the button which launches the Fiscality wiki for last Updates
 *
 */
public class HelpLastUpdate extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			// The version comes from the bundle that loads this class. A failure here is printed
			// and the command still returns null.
			Version version = FrameworkUtil.getBundle(this.getClass()).getVersion();
			openNews(version);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void openNews(Version version) {
		// The anchor ends with the full version string. For example, version 1.2.3 opens the
		// anchor Rilascio_versione_1.2.3.
		Program.launch("https://learning.example/wiki/access_redirect.html?Fiscality_ultimi_aggiornamenti#Rilascio_versione_"+version.toString()); //$NON-NLS-1$
	}
}
