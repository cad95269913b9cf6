package it.smi.adex.utils;

/**
 * Null-safe string helpers. A null string counts as empty and is passed through unchanged.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** The first len characters, or the whole string when it is shorter. */
	public static String left(String s, int len) {
		return org.apache.commons.lang.StringUtils.left(s, len);
	}

	/** Pads on the left with pad up to size characters, e.g. ("7", 2, "0") gives "07". */
	public static String leftPad(String s, int size, String pad) {
		return org.apache.commons.lang.StringUtils.leftPad(s, size, pad);
	}

	public static String repeat(String s, int times) {
		return org.apache.commons.lang.StringUtils.repeat(s, times);
	}

	/** Removes trailing whitespace only, e.g. "AB  " gives "AB". */
	public static String rightTrim(String s) {
		return org.apache.commons.lang.StringUtils.stripEnd(s, null);
	}

	/** Removes leading and trailing whitespace, e.g. " AB " gives "AB". */
	public static String trim(String s) {
		return org.apache.commons.lang.StringUtils.trim(s);
	}
}
