/*
 * Opens a PDF guide packaged in the "it.smi.adex.help" bundle with the desktop's default program.
 * The bundle entry is resolved to a file-system path and passed to Program.launch. IO and URI
 * errors are printed and swallowed, so execute returns null in every case.
 */
package it.smi.adex.commands;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.program.Program;
import org.osgi.framework.Bundle;

/**
 * This class implements the action of the button which launches the guideline for the IX Import
 *
 */
public class HelpIXCommand extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException  {
	    try{
			Bundle bundle = Platform.getBundle("it.smi.adex.help");
			URL fileURL = bundle.getEntry(PDF_PATH);
			fileURL = FileLocator.resolve(fileURL);
			// The three-argument URI constructor quotes characters, such as spaces, that the
			// resolved path may contain raw; File(URI) needs that well-formed URI.
			File file = new File(new URI(fileURL.getProtocol(), fileURL.getPath(), null));
			Program.launch(file.getAbsolutePath());
	    } catch (IOException e1) {
			e1.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	    return null;
	}
	
	/**
	 * Path relative to the root of the help bundle.
	 */
	public static final String PDF_PATH = "doc/GuidaIX.pdf";

}
