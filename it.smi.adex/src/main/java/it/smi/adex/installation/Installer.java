package it.smi.adex.installation;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ObjectLockListEntry;

import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.installation.galileoversions.InstallerInterface.SystemCredential;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.ProgrammerProfileUserLoginParameterDialog;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.event.Observes;

import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

/**
 * Checks, before an update, what of the customer's own on the host the update would touch.
 */
public class Installer {

	/**
	 * What an update would touch: objects that block it (customised programs, changed files in
	 * use) and customer exits, which need the unlock code.
	 */
	public static class CustomizedObjects {
		private final String altObjectList;
		private final List<String> custExitList;
		private String unlockCode;
		private String version;

		public CustomizedObjects(String altObjectList, List<String> custExitList) {
			this.altObjectList = altObjectList;
			this.custExitList = custExitList;
		}

		public String getAltObjectList() {
			return altObjectList;
		}

		public List<String> getCustExitList() {
			return custExitList;
		}

		public String getUnlockCode() {
			return unlockCode;
		}

		public void setUnlockCode(String unlockCode) {
			this.unlockCode = unlockCode;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}

	/**
	 * The credential of a programmer user (*PGMR with *ALLOBJ) for the host checks of an update:
	 * asked to the user when ask is true (no service user is set up), null otherwise or when the
	 * user cancels.
	 */
	public static SystemCredential getServiceCredential(boolean ask, boolean checkAllObj, boolean useServiceUser) {
		if (!ask)
			return null;
		final SystemCredential[] credential = new SystemCredential[1];
		Display.getDefault().syncExec(() -> {
			ProgrammerProfileUserLoginParameterDialog dlg = new ProgrammerProfileUserLoginParameterDialog(null);
			dlg.setBlockOnOpen(true);
			dlg.open();
			if (dlg.getReturnedLoginStatus() == 0)
				credential[0] = dlg.getSystemCredential();
		});
		return credential[0];
	}

	/**
	 * Null when the update touches nothing of the customer's.
	 */
	public CustomizedObjects getCustomizedObject(String[] pgmList, Map<Version, List<String>> fileList, String[] exitList,
			SystemCredential credential) throws Exception {
		AbstractInstaller installer = AbstractInstaller.getSmiVersion().getInstaller();
		String dataLibrary = SettingsUtils.getLibreriaCorrente();
		String[] libraries = { installer.getLibPersonalizzazioniComuni(), installer.getLibPersonalizzazioni(dataLibrary) };
		List<String> alt = new ArrayList<>();
		List<String> exits = new ArrayList<>();
		for (String lib : libraries) {
			installer.checkPersonalizzazioni(lib, pgmList, alt);
			installer.checkPersonalizzazioni(lib, exitList, exits);
		}
		AS400 as400 = credential == null ? null : new AS400(credential.getSystem(), credential.getUser(), credential.getPassword());
		try {
			Version installerVersion = AbstractInstaller.getInstallerVersion();
			if (fileList != null)
				for (Map.Entry<Version, List<String>> files : fileList.entrySet())
					if (files.getKey().compareTo(installerVersion) > 0)
						for (String file : files.getValue()) {
							ObjectLockListEntry[] locks = AbstractInstaller.checkObjLock(file, dataLibrary, "FILE", as400, false);
							if (locks != null && locks.length > 0)
								alt.add(dataLibrary + "/" + file + " in uso");
						}
		} finally {
			if (as400 != null)
				as400.disconnectAllServices();
		}
		if (alt.isEmpty() && exits.isEmpty())
			return null;
		return new CustomizedObjects(String.join("\n", alt), exits);
	}

	/**
	 * Answers whether the program's master file (FTPSET55F) is in the library list.
	 */
	public void existArt55(@Observes @Annotations.ExistArt55 Annotations.ExistArt55Event event) {
		try {
			String library = SqlLibrary.getInstance().getLibrary("FTPSET55F");
			event.setExistArt55(library != null && !library.trim().isEmpty());
		} catch (Exception e) {
			event.setExistArt55(false);
		}
	}
}
