// Stand-in for Pentaho libbase: string helpers.
package org.pentaho.reporting.libraries.base.util;

public final class StringUtils {
	private StringUtils() {
	}

	/** True for null, "" and text made only of blanks. */
	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
