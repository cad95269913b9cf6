package it.smi.adex.workbenchtest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import it.smi.adex.app.ApplicationWorkbenchWindowAdvisor;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.entity.Firm;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.i18n.Translated;
import it.smi.adex.xcuploader.XCSuiteConnector;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.crypt.symmetric.aes.Aes;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import stubs.xc.XCServer;

/**
 * Test application (it.smi.adex.workbenchtest): signs on to the host stand-in, turns every module on, opens the
 * workbench with its own advisor (no update or licence check runs), runs the Help menu's commands
 * ({@link SupportCommandsCheck}) and lets {@link ViewsCheck} open every menu
 * perspective and its views. Exit code 0 when every failure is listed in the expected-failures file.
 */
public class WorkbenchTestApplication implements IApplication {

	private static final String[] FLAGS = { SettingsUtils.ART55, SettingsUtils.PRIVATI, SettingsUtils.LETTINTENT, SettingsUtils.CERTUNI,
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
								new SupportCommandsCheck(check).run(); // the Help menu's commands, before the views' dialog closer runs
								check.run(getWindowConfigurer().getWindow());
								new PdfJobsCheck(check).run(); // the PDF jobs that read their templates from the bundle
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

	/**
	 * Seeds a fresh host (every function flag on, an exchange-service account, seed.sql), then signs on as the login does
	 * (the yard firm is chosen per area) and sets the profile's licence modules: all of them.
	 */
	private static void signOn() throws Exception {
		// the exchange service's stand-in, as the host's: local, in a folder of this run
		System.setProperty("xc.stub.dir", Paths.get(System.getProperty("user.home"), "xc").toString());
		if (System.getProperty(XCSuiteConnector.URL_PROPERTY) == null)
			System.setProperty(XCSuiteConnector.URL_PROPERTY, XCServer.start().getURL());
		ConnectionFactory.getInstance().login("localhost", "ADEXDEMO", "demo"); // creates the host's files
		StringBuilder set = new StringBuilder();
		for (String flag : FLAGS)
			set.append(set.length() == 0 ? "" : ", ").append(flag).append(" = 1");
		exec("UPDATE {FTPAAB55F} SET " + set);
		exec("UPDATE {FTPSET55F} SET SETUSER = ?, SETPWDB = ?, SETUSERF = ?, SETPWDBF = ?", "wbt", Aes.encrypt("wbt"), "wbt", Aes.encrypt("wbt"));
		// rows the screens need (seed.sql beside expected-failures.txt: statements ending in ';', {FILE} = LIB.FILE)
		String seed = System.getProperty("adex.workbenchtest.seed");
		if (seed != null && Files.exists(Paths.get(seed)))
			for (String sql : new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\n|$)"))
				if (!sql.trim().isEmpty())
					exec(sql.trim());
		IConnectionISeries con = ConnectionFactory.getInstance().login("localhost", "ADEXDEMO", "demo");
		String library = SqlLibrary.getInstance().getLibrary("FTPSET55F");
		if (library == null || library.trim().isEmpty())
			library = con.getProfile().getDataLibraryName();
		SettingsUtils.setLibreriaCorrente(library == null ? null : library.trim());
		SettingsUtils.setPartitaIva(con.getProfile().getDataLibrariesVatNumbers().get(SettingsUtils.getLibreriaCorrente()));
		List<String> modules = new ArrayList<>();
		for (SettingsUtils.Modulo m : SettingsUtils.Modulo.values())
			modules.add(m.getValue());
		con.getProfile().setActiveModules(modules);
		SettingsUtils.getInstance().refreshSettings();
	}

	/** Enters or leaves a menu area whose screens need the host set otherwise than for the rest. */
	static void area(String area, boolean enter) throws Exception {
		if ("FPESAP".equals(area) || "FATELEPASS".equals(area)) { // each refuses to run beside the other
			exec("UPDATE {FTPAAB55F} SET " + ("FPESAP".equals(area) ? SettingsUtils.FATTURAZIONE_PASSIVA : SettingsUtils.FATTURAZIONE_PASSIVA_SAP)
					+ " = ?", enter ? 0 : 1);
			SettingsUtils.getInstance().refreshSettings();
		} else if ("ART55CANTIERI".equals(area)) { // the yard variant on (firm record 4, position 473), its firm chosen as the login does
			exec("UPDATE {ABAZI00F} SET DATIPA = SUBSTR(DATIPA, 1, 472) || ? || SUBSTR(DATIPA, 474) WHERE NRRGPA = 4", enter ? "S" : "N");
			if (SettingsUtils.isCantieriActive(true)) {
				List<Firm> firms = Firm.GetAziende(true);
				YardEnvironment.setSingleFirm(firms.size() == 1);
				if (!firms.isEmpty())
					YardEnvironment.setFirm(firms.get(0).codiceAzienda, firms.get(0).denominazioneAzienda, firms.get(0));
			}
		}
	}

	/** Runs an update with "{FILE}" replaced by LIB.FILE and the values bound as parameters. */
	static void exec(String sql, Object... values) throws Exception {
		Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(sql);
		StringBuilder b = new StringBuilder();
		while (m.find())
			m.appendReplacement(b, Matcher.quoteReplacement(SqlLibrary.getInstance().getFileLibraryName(m.group(1))));
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(m.appendTail(b).toString())) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	public void stop() {
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> PlatformUI.getWorkbench().close());
	}
}
