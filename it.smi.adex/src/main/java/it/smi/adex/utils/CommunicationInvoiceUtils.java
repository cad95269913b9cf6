/*
 * Decides whether version V211 applies, from the same two launch arguments Articolo55Version
 * reads, the new CDF XML setting and two fixed instants.
 */
package it.smi.adex.utils;

import it.smi.adex.utils.adexutils.SettingsUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.eclipse.core.runtime.Platform;

public class CommunicationInvoiceUtils {

	// se true si forza l'utilizzo della nuova versione
	private static boolean isV121Forced = false;
	// se true si forza l'utilizzo esclusivo della nuova versione
	private static boolean isV121ExclusiveTimeForced = false;

	private static Calendar newVersionStartDate = null;

	public static Calendar newVersionExclusiveDate;

	static {

		List<String> argList = Arrays.asList(Platform.getApplicationArgs());

		isV121Forced = argList.contains("-Version121");
		isV121ExclusiveTimeForced = argList.contains("-Version121ExclusiveTime");

		newVersionStartDate = Calendar.getInstance();
		newVersionStartDate.clear();
		newVersionStartDate.set(2020, 9, 1, 0, 0, 0);

		newVersionExclusiveDate = Calendar.getInstance();
		newVersionExclusiveDate.clear();
		newVersionExclusiveDate.set(2021, 0, 1, 0, 0, 0);
    }

	public static boolean isVersionV211() {
		// Here the -Version121 flag only counts when the new CDF XML setting is on, while the
		// exclusive period or its flag suffices on its own.
		if ((isV121Forced && SettingsUtils.isNewCDFXMLActive()) || isVersionV211Only()) {
			return true;
		} else {
			// >= lets the exact start instant count, unlike the strict comparisons in
			// Articolo55Version.
			if (Calendar.getInstance().compareTo(newVersionStartDate) >= 0 && SettingsUtils.isNewCDFXMLActive()) {
				return true;
			} else {
				return false;
			}
		}
    }

	public static boolean isVersionV211Only() {
		if (isV121ExclusiveTimeForced) {
			return true;
		}

		if (Calendar.getInstance().compareTo(newVersionExclusiveDate) >= 0) {
			return true;
		} else {
			return false;
		}
	}

}
