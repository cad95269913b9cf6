package it.smi.adex.workbenchtest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.Statement;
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

	/** As the login does (the yard firm is chosen per area); then every function flag and every licence module on (the test sets the profile's modules). */
	private static void signOn() throws Exception {
		// the exchange service's stand-in, as the host's: local, in a folder of this run
		System.setProperty("xc.stub.dir", Paths.get(System.getProperty("user.home"), "xc").toString());
		if (System.getProperty(XCSuiteConnector.URL_PROPERTY) == null)
			System.setProperty(XCSuiteConnector.URL_PROPERTY, XCServer.start().getURL());
		IConnectionISeries con = ConnectionFactory.getInstance().login("localhost", "ADEXDEMO", "demo");
		String library = SqlLibrary.getInstance().getLibrary("FTPSET55F");
		if (library == null || library.trim().isEmpty())
			library = con.getProfile().getDataLibraryName();
		SettingsUtils.setLibreriaCorrente(library == null ? null : library.trim());
		SettingsUtils.setPartitaIva(con.getProfile().getDataLibrariesVatNumbers().get(SettingsUtils.getLibreriaCorrente()));
		flags(1, FLAGS);
		// rows the screens need (seed.sql beside expected-failures.txt: statements ending in ';', {FILE} = its library)
		String seed = System.getProperty("adex.workbenchtest.seed");
		if (seed != null && Files.exists(Paths.get(seed)))
			for (String sql : new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\n|$)"))
				if (!sql.trim().isEmpty())
					try (Statement st = StatementFactory.newStatement()) {
						st.executeUpdate(qualify(sql.trim()));
					}
		// an account on the exchange service's stand-in (it takes any non-empty credentials)
		try (PreparedStatement ps = StatementFactory.newPreparedStatement("UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")
				+ " SET SETUSER = ?, SETPWDB = ?, SETUSERF = ?, SETPWDBF = ?")) {
			for (int i = 1; i <= 4; i += 2) {
				ps.setString(i, "wbt");
				ps.setBytes(i + 1, Aes.encrypt("wbt"));
			}
			ps.executeUpdate();
		}
		List<String> modules = new ArrayList<>();
		for (SettingsUtils.Modulo m : SettingsUtils.Modulo.values())
			modules.add(m.getValue());
		con.getProfile().setActiveModules(modules);
		SettingsUtils.getInstance().refreshSettings();
	}

	private static String qualify(String sql) throws Exception {
		Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(sql);
		StringBuilder b = new StringBuilder();
		while (m.find())
			m.appendReplacement(b, Matcher.quoteReplacement(SqlLibrary.getInstance().getFileLibraryName(m.group(1))));
		return m.appendTail(b).toString();
	}

	/** Enters or leaves a menu area whose screens need the host set otherwise than for the rest. */
	static void area(String area, boolean enter) throws Exception {
		if ("FPESAP".equals(area) || "FATELEPASS".equals(area)) // each refuses to run beside the other
			flags(enter ? 0 : 1, "FPESAP".equals(area) ? SettingsUtils.FATTURAZIONE_PASSIVA : SettingsUtils.FATTURAZIONE_PASSIVA_SAP);
		else if ("ART55CANTIERI".equals(area)) { // the yard variant on (firm record 4, position 473), its firm chosen as the login does
			try (PreparedStatement ps = StatementFactory.newPreparedStatement("UPDATE " + SqlLibrary.getInstance().getFileLibraryName("ABAZI00F")
					+ " SET DATIPA = SUBSTR(DATIPA, 1, 472) || ? || SUBSTR(DATIPA, 474) WHERE NRRGPA = 4")) {
				ps.setString(1, enter ? "S" : "N");
				ps.executeUpdate();
			}
			if (SettingsUtils.isCantieriActive(true)) {
				List<Firm> firms = Firm.GetAziende(true);
				YardEnvironment.setSingleFirm(firms.size() == 1);
				if (!firms.isEmpty())
					YardEnvironment.setFirm(firms.get(0).codiceAzienda, firms.get(0).denominazioneAzienda, firms.get(0));
			}
		}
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
