// Stand-in for Nebula FormattedText: dates typed with an edit pattern and shown with a display pattern.
package org.eclipse.nebula.widgets.formattedtext;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter extends AbstractFormatter {
	protected final SimpleDateFormat edit, display;

	public DateFormatter() {
		this(((SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)).toPattern());
	}

	public DateFormatter(String editPattern) {
		this(editPattern, null, Locale.getDefault());
	}

	public DateFormatter(String editPattern, Locale loc) {
		this(editPattern, null, loc);
	}

	public DateFormatter(String editPattern, String displayPattern) {
		this(editPattern, displayPattern, Locale.getDefault());
	}

	public DateFormatter(String editPattern, String displayPattern, Locale loc) {
		if (loc == null)
			loc = Locale.getDefault();
		edit = new SimpleDateFormat(editPattern, loc);
		edit.setLenient(false);
		display = displayPattern == null ? edit : new SimpleDateFormat(displayPattern, loc);
		display.setLenient(false);
	}

	public void set2DigitYearStart(Date start) {
		edit.set2DigitYearStart(start);
		if (display != edit)
			display.set2DigitYearStart(start);
	}

	public void setValue(Object v) {
		if (v instanceof String) {
			parseText((String) v);
			if (!valid)
				throw new IllegalArgumentException("Not a date: " + v);
			return;
		}
		if (v != null && !(v instanceof Date) && !(v instanceof java.util.Calendar))
			throw new IllegalArgumentException("Not a date: " + v);
		super.setValue(v);
	}

	public String format(Object v) {
		return format(v, false);
	}

	protected String format(Object v, boolean e) {
		if (v == null)
			return "";
		if (v instanceof java.util.Calendar)
			v = ((java.util.Calendar) v).getTime();
		return (e ? edit : display).format(v);
	}

	/**
	 * Any text may be typed, since accepts is inherited from AbstractFormatter and always answers
	 * true, and the whole text is then parsed strictly, first with the edit pattern and then with
	 * the display pattern; Nebula's date formatters instead edit through a fixed input mask.
	 */
	protected Object parse(String s) throws Exception {
		Date d = read(edit, s);
		if (d == null)
			d = read(display, s);
		if (d == null)
			throw new java.text.ParseException(s, 0);
		return d;
	}

	private static Date read(SimpleDateFormat f, String s) {
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(s, pos);
		return pos.getIndex() == s.length() ? d : null;
	}

	public Class<?> getValueType() {
		return Date.class;
	}
}
