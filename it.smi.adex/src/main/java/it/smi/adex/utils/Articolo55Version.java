/*
 * Chooses between format version strings "01.02.01" and "01.02.00" from two launch arguments read
 * once at class load, a settings switch, and the current time compared with two fixed instants.
 */
package it.smi.adex.utils;

import it.smi.adex.utils.adexutils.SettingsUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.eclipse.core.runtime.Platform;

public class Articolo55Version {

	// se true si forza l'utilizzo della nuova versione dell'art. 55
	private static boolean isV121Forced = false;
	// se true si forza l'utilizzo esclusivo della nuova versione dell'art. 55
	private static boolean isV121ExclusiveTimeForced = false;

	private static Calendar newVersionStartDate = null;

	public static Calendar newVersionExclusiveDate;

	static {

		List<String> argList = Arrays.asList(Platform.getApplicationArgs());

		isV121Forced = argList.contains("-Version121");
		isV121ExclusiveTimeForced = argList.contains("-Version121ExclusiveTime");

		newVersionStartDate = Calendar.getInstance();
		newVersionStartDate.clear();
		// Calendar months are zero-based; the preceding clear() zeroes milliseconds and other
		// fields so the instant is exact.
		newVersionStartDate.set(2020, 9, 1, 0, 0, 0);

		newVersionExclusiveDate = Calendar.getInstance();
		newVersionExclusiveDate.clear();
		newVersionExclusiveDate.set(2021, 0, 1, 0, 0, 0);
    }

	public static boolean isVersionV121() {
		// The -Version121 flag or the exclusive period wins over the setting. If reading the
		// setting throws, the error is only printed and the start-date check decides.
		if (isV121Forced || isV121ExclusiveTime()) {
			return true;
		} else {
			try {
				if (!SettingsUtils.isNewFEXMLActive()) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (Calendar.getInstance().after(newVersionStartDate)) {
				return true;
			} else {
				return false;
			}
		}
    }

    public static String getCurrentVersion() {
		if (isV121ExclusiveTime() || isVersionV121()) {
            return "01.02.01";
        } else {
			return "01.02.00";
        }
    }

	public static boolean isV121ExclusiveTime() {
		if (isV121ExclusiveTimeForced) {
			return true;
		}

		// Strictly after the instant, so the exact instant still counts as before.
		if (Calendar.getInstance().compareTo(newVersionExclusiveDate) > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static Calendar getMandatoryNewVersionStartDate() {
		return newVersionExclusiveDate;
	}

}
