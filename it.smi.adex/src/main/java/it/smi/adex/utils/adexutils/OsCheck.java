/*
 * Detects the operating system once from os.name and caches it in a static field.
 */
package it.smi.adex.utils.adexutils;

import java.util.Locale;

/**
 * Tells the operating system the program runs on, from the os.name system property.
 */
public final class OsCheck {

	public enum OSType {
		Windows, MacOS, Linux, Other
	}

	private static OSType detectedOS;

	private OsCheck() {
	}

	public static OSType getOperatingSystemType() {
		if (detectedOS == null) {
			String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
			// "darwin" contains "win", so the Mac test must come before the Windows test.
			if (os.contains("mac") || os.contains("darwin"))
				detectedOS = OSType.MacOS;
			else if (os.contains("win"))
				detectedOS = OSType.Windows;
			else if (os.contains("nux") || os.contains("nix") || os.contains("aix"))
				detectedOS = OSType.Linux;
			else
				detectedOS = OSType.Other;
		}
		return detectedOS;
	}
}
