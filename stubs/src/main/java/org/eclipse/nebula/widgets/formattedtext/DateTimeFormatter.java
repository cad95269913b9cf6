// Stand-in for Nebula FormattedText: date-and-time values with one pattern.
package org.eclipse.nebula.widgets.formattedtext;

import java.util.Locale;

public class DateTimeFormatter extends DateFormatter {
	public DateTimeFormatter(String editPattern) {
		super(editPattern);
	}

	public DateTimeFormatter(String editPattern, Locale loc) {
		super(editPattern, loc);
	}

	public DateTimeFormatter(String editPattern, String displayPattern, Locale loc) {
		super(editPattern, displayPattern, loc);
	}
}
