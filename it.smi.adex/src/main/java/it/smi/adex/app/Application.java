/*
 * Starts the desktop application by showing a login dialog. The workbench runs only if login
 * succeeds and the default connection is authenticated. After the workbench closes normally, the
 * installer is asked whether an installation operation is needed, unless closing was forced or the
 * profile has no active modules. If one is needed, a fresh display hosts an installation login,
 * and success returns a restart. stop closes a running workbench on its UI thread.
 */
package it.smi.adex.app;

import it.smi.adex.installation.InstallationLogin;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.login.LoginShell;
import it.smi.adex.utils.FiscalityEnvironment;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.i18n.Translated;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.connection.interfaces.IConnection;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {

	/* (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			// Signals the platform that the application is running before the login dialog opens.
			context.applicationRunning();

			LoginShell shell = new LoginShell(display.getActiveShell());
			shell.open();
			// The login result is read from a static field after open returns; any nonzero value
			// ends the application without starting the workbench.
			if (LoginShell.returnedLoginStatus != 0) {
				return IApplication.EXIT_OK;
			}


			IConnection con = ConnectionFactory.getInstance().getDefaultConnection();
			// A null or unauthenticated connection falls through to the plain EXIT_OK below.
			if (con != null && con.isAuthenticate()) {
				Activator.getDefault().startSplash();
				Translated.translateExtensionPoints();
				int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
				// A restart requested by the workbench skips the installation check entirely.
				if (returnCode == PlatformUI.RETURN_RESTART)
					return IApplication.EXIT_RESTART;

				System.out.println("...in chiusura controllo licenze per installazione");
				if (!SettingsUtils.isForcedClose() && !con.getProfile().getActiveModules().isEmpty()) {
					try {
						AbstractInstaller.OperationType operation = AbstractInstaller.getSmiVersion().getInstaller().checkInstallation(true);
						if (operation != AbstractInstaller.OperationType.NONE) {
							System.out.println("Imposto proxy per installazione");
							FiscalityEnvironment.setInstallProxyData("https://updates.vendor.example/palmax_newinfo/PalmaxNewInfoServlet_fiscality");

							// The old display is disposed before a new one is created; the
							// reassigned variable means the finally block disposes the replacement
							// display.
							display.dispose();

							display = PlatformUI.createDisplay();
							InstallationLogin installLogin = new InstallationLogin(null);
							installLogin.setSystem(con.getSystem());
							installLogin.setOperationType(operation);
							installLogin.open();

							// Status 0 from the installation login requests a restart; otherwise
							// settings are reloaded and the application exits normally.
							if (InstallationLogin.returnedLoginStatus == 0)
								return IApplication.EXIT_RESTART;
							SettingsUtils.getInstance().refreshSettings();
						}
					} catch (Exception e) {
						// Any failure in the check or installation is printed and the application
						// still returns EXIT_OK.
						e.printStackTrace();
						//log e ignora
					}
				}
				return IApplication.EXIT_OK;
			}

			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}
	/* (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
		// Nothing to close when no workbench is running, for example after a failed login.
		if (!PlatformUI.isWorkbenchRunning())
			return;
		
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// Closing runs synchronously on the UI thread; the disposed check avoids touching a
		// display that was already torn down.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
		
	}
}
