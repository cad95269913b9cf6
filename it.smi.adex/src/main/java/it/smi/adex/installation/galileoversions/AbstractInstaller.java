package it.smi.adex.installation.galileoversions;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectLockListEntry;
import com.ibm.as400.access.QSYSObjectPathName;

import it.smi.adex.utils.ExitCompliantConfirmDialog;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.connection.profile.Profile;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * Installer of the program's objects (programs, files, data areas) in the host's libraries, for
 * the ERP version found on the host. The installed version of a data library is kept in its data
 * area DSART55DAT; a data library with the master file FTPSET55F and no data area is at 1.0.0.
 */
public abstract class AbstractInstaller implements InstallerInterface {

	private static final Logger log = Logger.getLogger(AbstractInstaller.class);

	public enum OperationType {
		NONE, INSTALL, UPDATE
	}

	/**
	 * The ERP versions, by release and lowest patch; names compare in version order.
	 */
	public enum SmiVersion {
		V18(18, ""), V50(500, ""), V60(600, ""), V800000(800, ""), V80J412(800, "J412"), V901504(900, ""), V901519(900, "1519");

		private final int release;
		private final String patch;

		private SmiVersion(int release, String patch) {
			this.release = release;
			this.patch = patch;
		}

		public AbstractInstaller getInstaller() {
			return new AbstractInstaller(this) {
			};
		}

		static SmiVersion of(Integer release, String patch) {
			SmiVersion found = null;
			String p = patch == null ? "" : patch.trim();
			for (SmiVersion v : values())
				if (release != null && v.release == release && (found == null || p.compareTo(v.patch) >= 0))
					found = v;
			if (found == null)
				throw new IllegalStateException("Versione del gestionale non riconosciuta: " + release + " " + p);
			return found;
		}
	}

	private static final String DTAARA_VERSION = "DSART55DAT";
	public static final String[] elencoRPG = { "FTPA", "FTAU", "FTPE", "CGIVI15", "CGCEU15" };
	public static final String[] elencoRPGCantieri = { "FTPACAN", "FTPACANP" };
	public static final String[] fileList = { "FTPSET55F", "FTPAAB55F", "FTPABV55F", "FTPBU55F", "FTPA155F", "FTPA255F",
			"FTPA355F", "FTPA455F", "FTPA555F", "FTPAA55F", "FTPAB55F", "FTPAC55F", "FTPAD55F", "FTPAE55F", "FTPAF55F",
			"FTPAFE55F", "FTPAFM55F", "FTPAG55F", "FTPAH55F", "FTPAI55F", "FTPAJ55F", "FTPAK55F", "FTPAL55F", "FTPAM55F",
			"FTPAN55F", "FTPAO55F", "FTPAP55F", "FTPAQ55F", "FTPAR55F", "FTPAS55F", "FTPAT55F", "FTPAU55F", "FTPAV55F",
			"FTPAW55F", "FTPAX55F", "FTPAY55F", "FTPAZ55F", "FTPEA55F", "FTPEB55F", "FTPEC55F", "FTPED55F", "FTPEE55F",
			"FTPEF55F", "FTPEFN55F", "FTPEI55F", "FTPEJ55F", "FTPEL55F", "FTPEM55F", "FTPEN55F", "FTPEO55F", "FTPEP55F",
			"FTPER55F", "FTPES55F", "FTPET55F", "FTPEU55F", "FTPEV55F", "FTPEX55F", "FTPEY55F", "FTPAE55V", "FTPAN55V",
			"FTPAP55V", "FTPEP55V", DTAARA_VERSION };

	private static final String DTAARA = "DTAARA";
	private static final String FILE = "FILE";
	private static final String MASTER_FILE = "FTPSET55F";
	private static SmiVersion smiVersion;

	protected final SmiVersion version;

	protected AbstractInstaller(SmiVersion version) {
		this.version = version;
	}

	/**
	 * The ERP version of the host, from the signed-on profile; read once.
	 */
	public static synchronized SmiVersion getSmiVersion() {
		if (smiVersion == null) {
			Profile profile = ConnectionFactory.getInstance().getDefaultConnection().getProfile();
			smiVersion = SmiVersion.of(profile.getGalileoVersion(), profile.getGalileoPatch());
		}
		return smiVersion;
	}

	/**
	 * The ERP version of a library: an ERP object library SMI<release>OBJ names its release
	 * (SMI5OBJ is V50, SMI60OBJ V60, SMI18OBJ V18); the current data library has the signed-on
	 * version; any other library cannot tell.
	 */
	public static SmiVersion getSmiVersion(String library) {
		String lib = library == null ? "" : library.trim().toUpperCase();
		Matcher m = Pattern.compile("SMI(\\d+)OBJ").matcher(lib);
		if (m.matches())
			return SmiVersion.valueOf("V" + (m.group(1).length() == 1 ? m.group(1) + "0" : m.group(1)));
		if (lib.equals(SettingsUtils.getLibreriaCorrente()))
			return getSmiVersion();
		throw new IllegalArgumentException("Versione del gestionale non rilevabile per la libreria " + lib);
	}

	/**
	 * The version of this installer: the program's bundle version without qualifier.
	 */
	public static Version getInstallerVersion() {
		Bundle bundle = FrameworkUtil.getBundle(AbstractInstaller.class);
		if (bundle == null)
			return Version.emptyVersion;
		Version v = bundle.getVersion();
		return new Version(v.getMajor(), v.getMinor(), v.getMicro());
	}

	/**
	 * The folder where the update site's change log is downloaded to.
	 */
	public static URL getObjectChangeLogURL() throws Exception {
		File dir = Platform.getStateLocation(FrameworkUtil.getBundle(AbstractInstaller.class)).toFile();
		dir.mkdirs();
		return dir.toURI().toURL();
	}

	public static boolean checkObjExistence(String objectName, String libName, String objectType) {
		return checkObjExistence(objectName, libName, objectType, null);
	}

	public static boolean checkObjExistence(String objectName, String libName, String objectType, AS400 connection) {
		return checkObjLock(objectName, libName, objectType, connection, true) != null;
	}

	/**
	 * The locks on an object (a blank library means *LIBL; a null connection the current one).
	 * With justExists an existing object gives an empty array; a missing object gives null.
	 */
	public static ObjectLockListEntry[] checkObjLock(String objectName, String libName, String objectType, AS400 connection,
			boolean justExists) {
		try {
			AS400 conn = connection != null ? connection
					: ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
			if (objectName.isEmpty())
				return null;
			ObjectDescription objD = new ObjectDescription(conn, libName.isEmpty() ? "*LIBL" : libName, objectName, objectType);
			if (!objD.exists())
				return null;
			return justExists ? new ObjectLockListEntry[0] : objD.getObjectLockList();
		} catch (Exception e) {
			log.error("Problema nel verificare l'esistenza di un oggetto: " + e);
		}
		return null;
	}

	public static String getMessageText(CommandCall commandCall) {
		AS400Message[] messages = commandCall.getMessageList();
		if (messages == null)
			return "";
		return Stream.of(messages).map(AS400Message::getText).collect(Collectors.joining(" "));
	}

	@Override
	public String getSystemInstalledVersion() throws Exception {
		return getDataLibraryVersion(SettingsUtils.getLibreriaCorrente(), null);
	}

	private static String getDataLibraryVersion(String dataLibrary, AS400 as400) throws Exception {
		String output = "0.0.0";
		if (dataLibrary == null || dataLibrary.trim().isEmpty())
			return output;
		if (checkObjExistence(MASTER_FILE, dataLibrary, FILE, as400))
			output = "1.0.0";
		if (checkObjExistence(DTAARA_VERSION, dataLibrary, DTAARA, as400))
			output = new CharacterDataArea(as400 != null ? as400 : currentAS400(),
					new QSYSObjectPathName(dataLibrary, DTAARA_VERSION, DTAARA).getPath()).read().trim();
		return output;
	}

	private static AS400 currentAS400() {
		return ((IConnectionISeries) ConnectionFactory.getInstance().getCurrentISeriesConnection()).getConnection();
	}

	@Override
	public OperationType checkInstallation(boolean verbose) throws Exception {
		if (SettingsUtils.noCheckInstall())
			return OperationType.NONE;
		Version system = Version.parseVersion(getSystemInstalledVersion());
		Version installer = getInstallerVersion();
		OperationType op = system.equals(Version.emptyVersion) ? OperationType.INSTALL
				: system.compareTo(installer) < 0 ? OperationType.UPDATE : OperationType.NONE;
		if (verbose)
			log.info("Controllo installazione " + version + ": libreria " + SettingsUtils.getLibreriaCorrente() + " alla versione "
					+ system + ", installer " + installer + " -> " + op);
		return op;
	}

	/**
	 * Installs or updates the program's objects of the current data library with the given
	 * credential, then marks the library with the installer version.
	 */
	public void install(OperationType operation, SystemCredential credential) throws Exception {
		String dataLibrary = SettingsUtils.getLibreriaCorrente();
		AS400 as400 = new AS400(credential.getSystem(), credential.getUser(), credential.getPassword());
		try {
			as400.connectService(AS400.COMMAND);
			// a missing data area is created before writing
			CharacterDataArea area = new CharacterDataArea(as400, new QSYSObjectPathName(dataLibrary, DTAARA_VERSION, DTAARA).getPath());
			if (!checkObjExistence(DTAARA_VERSION, dataLibrary, DTAARA, as400))
				area.create();
			area.write(getInstallerVersion().toString());
			log.info(operation + " della libreria " + dataLibrary + " alla versione " + getInstallerVersion());
		} finally {
			as400.disconnectAllServices();
		}
	}

	@Override
	public ServiceUserChoice getServiceUserChoice() {
		return null;
	}

	@Override
	public ChangedObjectList getChangedObjectList(boolean site) throws Exception {
		Properties changeLog = new Properties();
		URL url = site ? new File(new File(getObjectChangeLogURL().toURI()), "siteChangeLog.properties").toURI().toURL()
				: FrameworkUtil.getBundle(AbstractInstaller.class).getEntry("/resources/changeLog.properties");
		if (url != null)
			try (InputStream in = url.openStream()) {
				changeLog.load(in);
			}
		String v = changeLog.getProperty("VERSION", "0.0.0").trim();
		return new ChangedObjectList(changeLog, ExitCompliantConfirmDialog.getUnlockCode(v));
	}

	/**
	 * Library of the customisations shared by every data library: the ERP's PERS library.
	 */
	public String getLibPersonalizzazioniComuni() {
		return version.release >= 900 ? "S90PERS" : "PERS";
	}

	/**
	 * Library of the customisations of one data library: its name with the last letter P.
	 */
	public String getLibPersonalizzazioni(String dataLibrary) {
		if (dataLibrary == null || dataLibrary.trim().isEmpty())
			return "";
		String lib = dataLibrary.trim();
		return lib.substring(0, Math.min(lib.length(), 9)) + "P";
	}

	/**
	 * Adds to found, as LIB/NAME, the programs of the list that the library overrides.
	 */
	public void checkPersonalizzazioni(String library, String[] programs, List<String> found) {
		if (library == null || library.trim().isEmpty())
			return;
		for (String pgm : programs)
			if (checkObjExistence(pgm, library.trim(), "PGM"))
				found.add(library.trim() + "/" + pgm);
	}
}
