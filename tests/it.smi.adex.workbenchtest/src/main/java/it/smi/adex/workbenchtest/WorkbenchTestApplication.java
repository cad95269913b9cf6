package it.smi.adex.workbenchtest;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import it.smi.adex.app.ApplicationWorkbenchWindowAdvisor;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.i18n.Translated;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

/**
 * Test application (it.smi.adex.workbenchtest): signs on to the host stand-in, turns every module on, opens the
 * workbench with its own advisor (no update or licence check runs) and lets {@link ViewsCheck} open every menu
 * perspective and its views. Exit code 0 when every failure is listed in the expected-failures file.
 */
public class WorkbenchTestApplication implements IApplication {

	static final String[] FLAGS = { SettingsUtils.ART55, SettingsUtils.PRIVATI, SettingsUtils.LETTINTENT, SettingsUtils.CERTUNI,
			SettingsUtils.PEPPOL, SettingsUtils.MOD770, SettingsUtils.COMDATFAT, SettingsUtils.INVIOIVA, SettingsUtils.ART55_CANTIERI,
			SettingsUtils.PRIVATI_CANTIERI, SettingsUtils.FATTURAZIONE_PASSIVA, SettingsUtils.SELFBILLING, SettingsUtils.LIQIVAGB,
			SettingsUtils.CRISI_IMPRESA, SettingsUtils.LIQIVAIT, SettingsUtils.MOD347, SettingsUtils.INFAT,
			SettingsUtils.FATTURAZIONE_PASSIVA_NOT_XC, SettingsUtils.FATTURAZIONE_PASSIVA_SAP };

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			context.applicationRunning();
			signOn();
			Translated.translateExtensionPoints();
			ViewsCheck check = new ViewsCheck(System.getProperty("adex.workbenchtest.expected"));
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					// the program's window (title, images, colours, menus) without its update and licence check
					return new ApplicationWorkbenchWindowAdvisor(configurer) {
						public void postWindowOpen() {
							PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
								check.run(getWindowConfigurer().getWindow());
								PlatformUI.getWorkbench().close();
							});
						}
					};
				}

				public String getInitialWindowPerspectiveId() {
					return "it.smi.adex.p.Initial";
				}
			});
			return check.exitCode();
		} finally {
			display.dispose();
		}
	}

	/** As the login does; then every function flag and every licence module on (the test sets the profile's modules). */
	private static void signOn() throws Exception {
		IConnectionISeries con = ConnectionFactory.getInstance().login("localhost", "ADEXDEMO", "demo");
		String library = SqlLibrary.getInstance().getLibrary("FTPSET55F");
		if (library == null || library.trim().isEmpty())
			library = con.getProfile().getDataLibraryName();
		SettingsUtils.setLibreriaCorrente(library == null ? null : library.trim());
		flags(1, FLAGS);
		List<String> modules = new ArrayList<>();
		for (SettingsUtils.Modulo m : SettingsUtils.Modulo.values())
			modules.add(m.getValue());
		con.getProfile().setActiveModules(modules);
		SettingsUtils.getInstance().refreshSettings();
	}

	/** Sets function flags of the authorisations (FTPAAB55F, every user) and reloads the settings. */
	static void flags(int value, String... columns) throws Exception {
		StringBuilder sql = new StringBuilder("UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTPAAB55F") + " SET ");
		for (int i = 0; i < columns.length; i++)
			sql.append(i == 0 ? "" : ", ").append(columns[i]).append(" = ?");
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql.toString())) {
			for (int i = 0; i < columns.length; i++)
				ps.setInt(i + 1, value);
			ps.executeUpdate();
		}
		SettingsUtils.getInstance().refreshSettings();
	}

	public void stop() {
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> PlatformUI.getWorkbench().close());
	}
}
