package it.smi.adex.app;

import it.smi.adex.installation.Installer;
import it.smi.adex.splashscreen.SplashScreen;
import it.smi.palmax.event.EventManager;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "it.smi.adex";

	// The shared instance
	private static Activator plugin;

	// Answers the ExistArt55 event for the whole session
	private final Installer art55Observer = new Installer();

	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		EventManager.registerObserver(art55Observer);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		EventManager.removeObserver(art55Observer);
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Shows the splash screen while the workbench starts; the window advisor ends and closes it.
	 */
	public void startSplash() {
		SplashScreen splash = SplashScreen.getInstance();
		splash.open();
		splash.setMessage("Avvio in corso...");
	}
}
