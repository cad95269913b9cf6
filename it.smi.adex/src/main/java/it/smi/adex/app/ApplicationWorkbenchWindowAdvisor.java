/*
 * Sets up the main workbench window: it builds the title, recolours the window from a database
 * value, and then runs start-up checks before the user can work. The order is preWindowOpen, then
 * postWindowCreate, then postWindowOpen, which queues setUpApplication on the UI thread.
 * setUpApplication runs the p2 auto-update and licence check through update(), checks the
 * installation, prunes preference pages for modules that are not enabled, and may offer release
 * notes. update() and checkLicense() share the FiscalityStatus result: a status that is not OK
 * closes or restarts the workbench and stops the rest of the set-up. checkLicense also stores the
 * active and expired modules on the connection profile.
 */
package it.smi.adex.app;

import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.commands.HelpLastUpdate;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.installation.galileoversions.InstallerInterface;
import it.smi.adex.p2.P2UiUtil;
import it.smi.adex.p2.P2Util;
import it.smi.adex.p2.net.ProxyHandler;
import it.smi.adex.splashscreen.SplashScreen;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.whereami.WhereAmI;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.connection.profile.Profile;
import it.smi.palmax.license.Labels;
import it.smi.palmax.license.LicenseManager;
import it.smi.palmax.license.ui.LicenseUI;
import it.smi.palmax.license.ui.WantContactServiceDialog;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.restutils.ProxyData;
import it.smi.palmax.restutils.ProxyDataProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.pentaho.reporting.libraries.base.util.StringUtils;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
	
	/**
	 * Preference keys: FISCALITY_VERSION remembers the bundle version last seen, and SHOW_UPDATE
	 * asks setUpApplication to offer release notes.
	 */
	private static final String FISCALITY_VERSION = "FISCALITY_VERSION";
	private static final String SHOW_UPDATE = "SHOW_UPDATE";

	/**
	 * Result of a licence check: isOK decides whether the application may keep running, and
	 * message is optional text shown to the user as a warning (when OK) or an error (when not).
	 */
	public static class FiscalityStatus {
		private final boolean isOK;
		private final String message;
		public FiscalityStatus(String message, boolean ok) {
			this.message = message;
			isOK = ok;
		}
		public static FiscalityStatus of(String message, boolean ok) {
			return new FiscalityStatus(message, ok);
		}
		
		/**
		 * Maps a licence status to what the application does. Null means no licence and blocks
		 * start-up. EXPIRED and FY_MODULE_EXPIRED let the application run with a warning,
		 * FY_MODULE_MISSING blocks it, and any other value is OK with no message.
		 */
		private static FiscalityStatus of(LicenseManager.LicenseStatus status) {
			if (status == null) {
				return of(Labels.MsgMissingLicense, false);
			}
			switch (status) {
			case EXPIRED:
				return of("La licenza del modulo FY è scaduta. Alcune funzionalità non saranno disponibili.", true);
			case FY_MODULE_MISSING:
				return of("Manca la licenza del modulo FY.", false);
			case FY_MODULE_EXPIRED:
				return of("La licenza del modulo FY è scaduta. Alcune funzionalità non saranno disponibili.", true);
			default:
				return of(null, true);
			}
		}

		/**
		 * A null status counts as KO, so a missing result never lets start-up go on.
		 */
		public static boolean isKO(FiscalityStatus appStatus) {
			return appStatus == null || !appStatus.isOK();
		}
		
		/**
		 * True when the status blocks start-up or carries a message, for example an expired module
		 * (OK, with a message); checkLicense then attempts a licence update.
		 */
		public static boolean needUpdate(FiscalityStatus appStatus) {
			return isKO(appStatus) || isThereMessage(appStatus);
		}
		
		private boolean isOK() {
			return isOK;
		}
		
		static boolean isThereMessage(FiscalityStatus fisc) {
			return fisc != null && !StringUtils.isEmpty(fisc.getMessage());
		}
		
		String getMessage() {
			return message;
		}
		
		/**
		 * The status message doubles as the dialog title when there is one; otherwise a generic
		 * licence-check label is used.
		 */
		public static String getTitle(FiscalityStatus appStatus) {
			if (isThereMessage(appStatus)) {
				return appStatus.getMessage();
			} 
			return Labels.LicenseUpdateCheck;
		}
		
		
	}
	private static final Logger log = Logger
			.getLogger(ApplicationWorkbenchWindowAdvisor.class);
	/**
	 * Name, library list and object type that getRagioneSociale combines into the path of the data
	 * area it reads.
	 */
	public static final String DATA_AREA_SOCIETA = "TABSA";
	public static final String LIBL = "*LIBL";
	public static final String DTAARA = "DTAARA";

	/**
	 * Fired at the end of refreshActiveModule, once the preference pages have been pruned.
	 */
	private final Event<Annotations.ApplicationStartedEvent> evento = new Event<>(Annotations.ApplicationStarted.class);

	public ApplicationWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(
			IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	/**
	 * Runs before the window opens: it hides the cool bar and status line, builds the title,
	 * starts image and colour caches, and notes whether the bundle version has changed.
	 */
	public void preWindowOpen() {

		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

		configurer.setShowCoolBar(false);// toglie la toolbar

		configurer.setShowStatusLine(false);
		// The title is the application label, the bundle version, the library resolved for CSTAB
		// and the company name, separated by " - ".
		configurer.setTitle((new StringBuilder(String.valueOf(Messages.adeguamentifiscali)))
				.append(" - V ")
				.append(FrameworkUtil.getBundle(this.getClass()).getVersion()
						.toString())
				.append(" - ")
				.append(SqlLibrary.getInstance().getLibrary("CSTAB"))
				.append(" - ").append(this.getRagioneSociale()).toString());
		// When a forced "today" date is set, it is appended to the title so the user can see the
		// application is not using the real date.
		if (SettingsUtils.getForcedToday() != null) {
			configurer.setTitle(configurer.getTitle().concat(" - ").concat(
					UIUtils.fromBDToString(SettingsUtils.getForcedToday())));
		}
		configurer.setShowProgressIndicator(true);
		IPreferenceStore prefStore = PlatformUI.getPreferenceStore();
		prefStore.setValue(IWorkbenchPreferenceConstants.SHOW_OPEN_ON_PERSPECTIVE_BAR, false);
		Images.init();
		Colors.init(PlatformUI.getWorkbench().getDisplay());
		
	
		
		// On the first run, or when the stored version differs from the current bundle version,
		// the new version is recorded and SHOW_UPDATE is set to true, so the release-notes
		// question appears once per version.
		if (!prefStore.contains(FISCALITY_VERSION) || 
				!prefStore.getString(FISCALITY_VERSION).equals(FrameworkUtil.getBundle(this.getClass()).getVersion()
						.toString())) {
			prefStore.setValue(FISCALITY_VERSION, 
					FrameworkUtil.getBundle(this.getClass()).getVersion()
					.toString());
			prefStore.setValue(SHOW_UPDATE, true);
		}

	}

	/**
	 * Reads the Galileo environment colour as an RGB triple, or returns null when the library or
	 * the row is absent. The library is WRKPALMAX9 if it exists, otherwise WRK<jpatch>PAL when
	 * isCsvRunning is true; otherwise it is S90<jpatch>PAL, so a jpatch of 5 gives S905PAL.
	 */
	private int [] getColorGalileo(Profile profile) throws SQLException {
		  String library = "";
		  int [] r = null;
		  int c = -1;
		  if (WhereAmI.isCsvRunning()) {
			  // Recupero il colore dalla libreria del Galileo del profilo
			  if (SqlLibrary.getInstance().existsSchema("WRKPALMAX9")) {
				  library = "WRKPALMAX9";
			  } else {
				  library = "WRK"+profile.getJPatch()+"PAL";
			  }
		  } else {
		  		library = String.format("S90%dPAL", profile.getJPatch());
		  }
		  // The table is read only if the library exists, so a missing library leaves c at -1 and
		  // the method returns null instead of failing on SQL.
		  if (SqlLibrary.getInstance().existsSchema(library)) {
			  // The row is chosen by environment code, which is bound to the library name resolved
			  // for CGMOV00F; only the first matching row is used.
			  String selectColorGalileo = "SELECT CDEVEV, ECOLEV FROM "+library+".ABATENVS0F" + " WHERE CDEVEV = ?";
			  try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectColorGalileo)) {
					int i = 0;
					ps.setString(++i, SqlLibrary.getInstance().getLibrary("CGMOV00F"));
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							c = rs.getInt("ECOLEV");
						}
					}
				}
		  }
		  // Worked example: c = 255128064 gives t = 128064, red = 255, blue = 64 and green =
		  // (128064 - 64) / 1000 = 128. A SQL NULL in ECOLEV reads as 0 through getInt, which
		  // gives black.
		  if (c != -1) {
			  r = new int[3];
			  // colore codificato come rrrgggbbb
			  int t = c % 1000000;
			  r[0] = (c - t)/1000000;  // rrr
			  r[2] = t % 1000; // bbb
			  r[1] = (t - r[2])/1000; // ggg
		  }
		  return r;
	}
	
	/**
	 * Ends the splash progress and, only when the profile's Galileo version equals 900, paints the
	 * window with the colour from getColorGalileo.
	 */
	@Override
	public void postWindowCreate() {
		super.postWindowCreate();
		SplashScreen.getInstance().endProgress();
		Color colour = null;
		try {
			Profile profile = ConnectionFactory.getInstance().getDefaultConnection().getProfile();
			if (profile.getGalileoVersion() != null
					&& profile.getGalileoVersion().equals(900)) {
				int [] clrs = getColorGalileo(profile);
				if (clrs != null) {
					colour = Colors.get(clrs[0], clrs[1], clrs[2]);
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					Control control = shell.getChildren()[4];
					// Only the shell's first child and everything below it are recoloured.
					colora(shell.getChildren()[0], 0, colour);
				}
			}
		} catch(Exception e) {
			// Any failure while getting or applying the colour is logged and leaves the default
			// colours, so it never stops start-up.
			log.error("Errore in reperimento colore da JGalileo, causato da "+e.getMessage(), e);
		}
	}
  
	/**
	 * Sets the background recursively through every nested Composite; l is passed down unchanged.
	 */
	protected void colora(Control control, int l, Color colour) {
		  	control.setBackground(colour);
			if (control instanceof Composite) {
				for (Control cch : ((Composite) control).getChildren()) {
					colora(cch,l,colour);
				}
			}
	}

	/**
	 * The splash is closed first, and set-up is queued with asyncExec so it runs after the window
	 * has finished opening.
	 */
	public void postWindowOpen() {
		SplashScreen.getInstance().close();
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				setUpApplication();

			}
		});

	}

	@Override
	public void postWindowClose() {

		super.postWindowClose();

	}

	/**
	 * Start-up sequence. Each step that closes or restarts the workbench returns at once, so later
	 * checks never run on a window that is shutting down.
	 */
	private void setUpApplication() {

		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				if (SettingsUtils.openNetworkPreferense()) {
					ProxyHandler.i().openProxyPreferenceDialog(false);
				}
				// The first update() call passes null as the installed version. A true result
				// means the workbench is restarting or closing, so the forced-close flag is set
				// and set-up stops.
				boolean inChiusura = update(null);
				if (inChiusura) {
					 SettingsUtils.setForcedClose();
					 return;
				}
				InstallerInterface inst = null;
				try {
					inst = AbstractInstaller.getSmiVersion().getInstaller();
					Version systemVer = Version.parseVersion(inst
							.getSystemInstalledVersion());
					Version installerV = AbstractInstaller.getInstallerVersion();
					// A second update runs only when the system-installed version is newer than
					// the installer with the same major. For example, 3.4.0 against 3.2.1 triggers
					// it, but 4.0.0 against 3.9.0 does not.
					if (systemVer.compareTo(installerV) > 0
							&& systemVer.getMajor() == installerV.getMajor()) {
						inChiusura = update(systemVer);
						if (inChiusura) {
							 SettingsUtils.setForcedClose();
							 return;
						}
					}

				} catch (Exception e1) {
					// Any failure while reading versions is shown to the user and closes the
					// application, because the installation state is unknown.
					log.error(e1);
					e1.printStackTrace();
					MessageDialog.openInformation(null,
							Messages.esitocontrolloinstallazione,
							e1.getMessage());
					SettingsUtils.setForcedClose();
					PlatformUI.getWorkbench().close();
					return;
				}

				try {
					AbstractInstaller.OperationType check = inst
							.checkInstallation(true);
					
					// Any installation operation other than NONE closes the workbench, leaving
					// that work to be done outside this session.
					if (check != AbstractInstaller.OperationType.NONE) {
						PlatformUI.getWorkbench().close();
						return;
					}
				} catch (Exception e) {
					log.error(e);
					e.printStackTrace();
					MessageDialog.openInformation(null,
							Messages.esitocontrolloinstallazione,
							e.getMessage());
					SettingsUtils.setForcedClose();
					PlatformUI.getWorkbench().close();
					return;
				}


				// Runs only after the licence check, which has stored the active modules on the
				// profile used to decide which preference pages stay.
				refreshActiveModule();

				IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
				if (configurer.getWindow().getShell() != null) {
					configurer.getWindow().getShell().setMaximized(true);

				}
				IPreferenceStore prefStore = PlatformUI.getPreferenceStore();
				// The dialog is given the preference store and the SHOW_UPDATE key, so its "don't
				// ask again" toggle is saved under that key; Yes opens the news for the current
				// bundle version.
				if (prefStore.getBoolean(SHOW_UPDATE)) {
		               try {
							MessageDialogWithToggle dlg = MessageDialogWithToggle.openYesNoQuestion(Display
									.getCurrent().getActiveShell(), Messages.novita,
									Messages.sidesideravisualizzarelenovita,
									Messages.nonchiederlopiu, false, prefStore, SHOW_UPDATE);
							if (dlg.getReturnCode() == IDialogConstants.YES_ID) {
								HelpLastUpdate.openNews(FrameworkUtil.getBundle(getClass()).getVersion());
							}
		               }catch(Throwable e) {
		            	   e.printStackTrace();
		               }

					}

			}
		});

	}

	/**
	 * Returns true when the workbench is restarting or closing, and false when start-up may
	 * continue.
	 */
	public boolean update(Version installedVersion) {
		// lancio l'autoaggiornamento
		if (!"Eclipse".equals(System.getProperty("eclipse.launcher.name"))){
			log.debug("...Inizio update");
			if (SettingsUtils.openNetworkPreferense()) {
				ProxyHandler.i().openProxyPreferenceDialog(false);
			}
			IStatus status =P2UiUtil.autoUpdate(installedVersion);
			log.debug("...Fine update");
			String msg = P2Util.getMessageFromStatus(status);
			log.debug("...esito auto-update : " + msg);
			// An OK status means an update was installed: the user is told and the workbench
			// restarts.
			if (status.isOK()){
				SettingsUtils.setForcedClose();
				MessageDialog.openInformation(null,"", msg);
				PlatformUI.getWorkbench().restart();
				return true;
			}
			// A cancelled update closes the application; any other status is only printed, and
			// start-up goes on to the licence check.
			if (status.getSeverity() == IStatus.CANCEL) {
				SettingsUtils.setForcedClose();
				PlatformUI.getWorkbench().close();
				return true;
			}
			if (msg != null) {
				System.out.println(msg);
			}
		}
		
		FiscalityStatus licenseStatus;
		System.out.println("Controllo licenze");
		// The current iSeries connection is cast directly, so checkLicense receives the profile of
		// that connection.
		IConnectionISeries connection = (IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection();
		try {
			licenseStatus = checkLicense(connection);
		} catch (SQLException | IOException e) {
			// SQL or I/O failures become a blocking status that carries the exception message, so
			// the user sees the cause before the application closes.
			licenseStatus = FiscalityStatus.of(e.getMessage(), false);
		}

		// A message is shown as a warning if the status still allows running, and as an error if
		// it blocks start-up.
		if (FiscalityStatus.isThereMessage(licenseStatus)) {
			if (licenseStatus.isOK()) {
				MessageDialog.openWarning(null, "", licenseStatus.getMessage());
			} else {
				MessageDialog.openError(null, "", licenseStatus.getMessage());
			}
		} 
		// A blocking status, including null, closes the workbench whether or not a message was
		// shown.
		if(FiscalityStatus.isKO(licenseStatus)) {
			SettingsUtils.setForcedClose();
			PlatformUI.getWorkbench().close();
			return true;
		}
		return false;
	}

	/**
	 * Returns the company name for the title, or an empty string.
	 */
	private String getRagioneSociale() {
		String output = "";
		try {
			// If the yard module is active, its company name wins; any exception there falls
			// through to reading the data area.
			if (SettingsUtils.isCantieriActive(false)) {
				return YardEnvironment.getDenominazioneAzienda();
			}
		} catch (Exception e) {
			// Nop
		}
		try {
			IConnectionISeries connection = (IConnectionISeries) ConnectionFactory
					.getInstance().getCurrentISeriesConnection();
			QSYSObjectPathName Path = new QSYSObjectPathName(LIBL,
					DATA_AREA_SOCIETA, DTAARA);
			CharacterDataArea dataArea = new CharacterDataArea(
					connection.getConnection(), Path.getPath());
			// The name is characters 23 to 56 of the data area, trimmed; a shorter value throws,
			// and the catch then returns an empty string.
			output = dataArea.read().substring(23, 57).trim();
		} catch (Exception e) {
			// Nop
		}
		return output;
	}
	
	// rimuove le pagine di preferenze dei moduli non abilitati
	private void refreshActiveModule() {
		// Each flag combines the settings that enable a module; a page shared by several modules
		// is removed only when none of them is enabled.
		SettingsUtils sett = SettingsUtils.getInstance();
		boolean fatturazionePA = sett.isArt55Enabled() || sett.isArt55CantieriEnabled();
		boolean privati = sett.isPrivatiEnabled() || sett.isPrivatiCantieriEnabled();
		boolean art55 = fatturazionePA || privati;
		boolean peppol = sett.isPEPPOLEnabled();
		boolean certUni = sett.isCertUniEnabled();
		boolean lettInt = sett.isLettIntentEnabled();
		boolean mod770 = sett.isMod770Enabled();
		boolean comDatFat = sett.isComDatiFatEnabled();
		boolean invioIva = sett.isImmediateVatEnabled();
		boolean fatElePass = sett.isFatElePassEnabled();
		boolean vatDeclarationGb = sett.isVatDeclarationGbEnabled();
		boolean enterpriseCrisis = sett.isEnterpriseCrisisEnabled();
		boolean vatDeclarationIt = sett.isVatDeclarationItEnabled();
		boolean mod347 = sett.isMod347Enabled();
		boolean reverseInvoicesIntegration = sett.isReverseInvoicesIntegrationEnabled();
		boolean receivedInvoicesWithoutXC = sett.isReceivedInovicesWithoutXCEnabled();
		boolean fatElePassSAP = sett.isFatElePassSAPEnabled();

		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		// Connection and transmission pages serve both article 55 and PEPPOL, so they are removed
		// only when both are off.
		if (!art55 && !peppol) {
			pm.remove("connectionSettings");
			pm.remove("transmissionSettings");
		}
		if (!art55) 
			pm.remove("article55Preferences");
		// Sub-pages are removed through find; if the parent page was removed just above, find
		// returns null and nothing more happens.
		if (!fatturazionePA) {
			IPreferenceNode node = pm.find("article55Preferences");
			if (node != null)
				node.remove("fatturazionePAPreferences");
		}
		// With private billing off, its page and the reverse-invoices sub-page go; with private
		// billing on, the sub-page stays only when reverse-invoices integration is enabled.
		IPreferenceNode node = pm.find("article55Preferences");
		if (node != null) {
			if (!privati) {
				node.remove("privatiPreferences");
				node.remove("reverseInvoicesIntegrationPreferences");
			}
			else if (!reverseInvoicesIntegration) {
				node.remove("reverseInvoicesIntegrationPreferences");
			}
		}
		if (!peppol) 
			pm.remove("PEPPOLPreferences");
		// The letters-of-intent page stays if any of letters of intent, CertUni or 770 is enabled.
		if (!lettInt && !certUni && !mod770)
			pm.remove("LettIntentSettingsPageID");
		if (!comDatFat)
			pm.remove("CommunicationDataPreferences");
		if (!invioIva)
			pm.remove("ImmediateVatDataPreferences");
		if (!mod770)
			pm.remove("MOD770Preferences");
		if (!fatElePass && !fatElePassSAP) 
			pm.remove("receivedElectronicInvoicesManagementID");
		if (!vatDeclarationGb)
			pm.remove("VatDeclarationGbPreferences");
		if (!enterpriseCrisis)
			pm.remove("EnterpriseCrisisPreferences");
		if (!vatDeclarationIt)
			pm.remove("ITVatDeclarationPreferences");
		if (!mod347)
			pm.remove("Mod347Preferences");
		if (!reverseInvoicesIntegration)
			pm.remove("ReverseInvoicesIntegrationPreferences");
		if (!receivedInvoicesWithoutXC)
			pm.remove("receivedInvoicesManagementID");
		
		// Fired last, so listeners run with the preference tree already pruned.
		evento.fire(new Annotations.ApplicationStartedEvent());
		}

	/**
	 * Checks the licence for the current data library and, when needed, tries to update it, first
	 * silently and then by asking the user. The result decides whether update() lets start-up
	 * continue.
	 */
	private FiscalityStatus checkLicense(IConnectionISeries connection) throws SQLException, IOException {
		Profile profile = connection.getProfile();
		// Licence version and data library are set on the profile before they are read back for
		// every licence call below.
		profile.setLicenseVersion("1.0.0");
		profile.setDataLibraryName(SettingsUtils.getLibreriaCorrente());
		
		String ibmiSerial = profile.getAsSerial();
		String licenseVersion = profile.getLicenseVersion();
		String dataLibraryName = profile.getDataLibraryName();
		try {
			LicenseManager licenseManager = LicenseManager.getInstance();
			// The VAT number passed to the licence manager is looked up by the current data
			// library; a missing entry passes null.
			Map<String, String> envToVatMap = profile.getDataLibrariesVatNumbers();
			LicenseManager.LicenseStatus status = licenseManager.getEnvironmentsAndStatuses(ibmiSerial, licenseVersion,
					dataLibraryName, envToVatMap.get(dataLibraryName));
			Shell shell = getWindowConfigurer().getWindow().getShell();

			FiscalityStatus appStatus = FiscalityStatus.of(status);
			boolean forcedCheck = licenseManager.isUpdateCheckNeeded();
			String message = null;
			String title = null;
			// An update is attempted when the status needs it, or when the licence manager
			// requests a forced check even though the status is fine. The title and message come
			// from the status in the first case, and from fixed labels in the second.
			if (FiscalityStatus.needUpdate(appStatus) || forcedCheck) {
				String licenseRepoAddress = licenseManager.getLicenseRepoAddress();
				if (FiscalityStatus.needUpdate(appStatus)) {
					message = String.format(Labels.MsgWantToContactDeployService, ibmiSerial, dataLibraryName,
							envToVatMap.get(dataLibraryName));
					title = FiscalityStatus.getTitle(appStatus);
				} else {
					title = Labels.Attention;
					message = Labels.MsgForcedUpdateRequired;
				}

				ProxyData proxyData = ProxyDataProvider.getFromSystemForAddress(licenseRepoAddress);
				// The last argument is true unless the check was forced. When the silent update
				// succeeds, the status is read again without asking the user.
				if (LicenseUI.silentUpdate(shell, ibmiSerial, licenseVersion, envToVatMap, proxyData, !forcedCheck)) {
					status = licenseManager.getEnvironmentsAndStatuses(ibmiSerial, licenseVersion, dataLibraryName,
							envToVatMap.get(dataLibraryName));
				} else {
					/*
					 * Aggiornamento silenzioso fallito quindi chiedo se l'utente vuole aggiornare
					 * la licenza e se si procedo
					 */
					int returnCode = licenseUpdateWithQuestion(shell, title, message, ibmiSerial, licenseVersion,
							dataLibraryName, envToVatMap, licenseRepoAddress);

					// uscita ravvicinata
					if (returnCode == 8) {
						// Code 8 means the user declined the update: the result blocks start-up
						// and has no message, so update() closes without a further dialog.
						return FiscalityStatus.of(null, false);
					}
					status = licenseManager.getEnvironmentsAndStatuses(ibmiSerial, licenseVersion, dataLibraryName,
							envToVatMap.get(dataLibraryName));
				}
				// The status is read again after any update attempt, so the returned result
				// reflects the licence as it now stands.
				return FiscalityStatus.of(status);
			}

		} finally {
			// The finally block runs on every return and on exceptions, so the profile always gets
			// its active modules and expired modules. Failures while reading expirations are
			// printed and ignored.
			List<String> activeModules = LicenseManager.retrieveActiveModules(ibmiSerial, licenseVersion,
					dataLibraryName);
			profile.setActiveModules(activeModules);
			
			try {
				Map<String, Map<String, Date>> expMod = LicenseManager.getModuleExpirations(ibmiSerial, licenseVersion,
						dataLibraryName);
				if (expMod != null) {
					Map<String,Date> expDataLibMod = expMod.get(dataLibraryName);
					if (expDataLibMod != null) {
						// Only modules of the current data library whose expiration date counts as
						// expired are stored as expired.
						profile.setExpiredModules(expDataLibMod.entrySet().stream().
								filter(m -> LicenseManager.isExpired (m.getValue())).
								map(m -> m.getKey()).
								collect(Collectors.toSet()));
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reached only when no update was needed: start-up continues with no message.
		return FiscalityStatus.of(null, true);
	}

	/**
	 * Asks whether to contact the licence service and, if the user agrees, runs the update. It
	 * returns 8 when the user cancels, 4 when the update failed for the current environment, and 0
	 * otherwise; checkLicense tests only for 8.
	 */
	private int licenseUpdateWithQuestion(Shell shell, String title, String message, String ibmiSerial,
			String licenseVersion, String currentEnv, Map<String, String> envToVatMap, String licenseServiceAddress) {
		WantContactServiceDialog msg = new WantContactServiceDialog(shell, title, message);
		msg.open();

		if (msg.getReturnCode() == IDialogConstants.CANCEL_ID) {
			// l'utente ha rifiutato l'aggiornamento
			return 8;
		}

		ProxyData proxyData = ProxyDataProvider.getFromSystemForAddress(licenseServiceAddress);
		Set<String> failedEnvs = LicenseUI.update(shell, ibmiSerial, licenseVersion, envToVatMap, proxyData);
		// Failures for other environments do not count; only a failure for the current environment
		// gives 4.
		if (!failedEnvs.isEmpty() && failedEnvs.contains(currentEnv)) {
			return 4;
		}
		return 0;

	}

}
