// Stand-in for Nebula FormattedText: numbers typed and shown with DecimalFormat patterns; a leading '-' allows negatives.
package org.eclipse.nebula.widgets.formattedtext;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

public class NumberFormatter extends AbstractFormatter {
	protected final DecimalFormat edit, display;
	protected final boolean signed;
	protected final int intDigits, fracDigits;
	protected final DecimalFormatSymbols symbols;

	public NumberFormatter() {
		this("-###,###,###,##0.##");
	}

	public NumberFormatter(String editPattern) {
		this(editPattern, null, Locale.getDefault());
	}

	public NumberFormatter(String editPattern, Locale loc) {
		this(editPattern, null, loc);
	}

	public NumberFormatter(String editPattern, String displayPattern) {
		this(editPattern, displayPattern, Locale.getDefault());
	}

	public NumberFormatter(String editPattern, String displayPattern, Locale loc) {
		symbols = DecimalFormatSymbols.getInstance(loc == null ? Locale.getDefault() : loc);
		signed = editPattern.startsWith("-");
		String p = signed ? editPattern.substring(1) : editPattern;
		edit = new DecimalFormat(p, symbols);
		display = displayPattern == null ? edit : new DecimalFormat(displayPattern.startsWith("-") ? displayPattern.substring(1) : displayPattern, symbols);
		int dot = p.indexOf('.');
		String ip = dot < 0 ? p : p.substring(0, dot);
		intDigits = ip.replaceAll("[^#0]", "").length();
		fracDigits = dot < 0 ? 0 : p.substring(dot + 1).replaceAll("[^#0]", "").length();
		edit.setParseBigDecimal(true);
		display.setParseBigDecimal(true);
	}

	public String format(Object v) {
		return format(v, false);
	}

	protected String format(Object v, boolean e) {
		if (v == null || v instanceof String && ((String) v).trim().isEmpty())
			return "";
		if (v instanceof String)
			v = new BigDecimal(((String) v).trim());
		return (e ? edit : display).format(v);
	}

	protected Object parse(String s) throws Exception {
		BigDecimal n = read(edit, s);
		if (n == null)
			n = read(display, s);
		if (n == null || !signed && n.signum() < 0)
			throw new java.text.ParseException(s, 0);
		return convert(n.setScale(Math.min(Math.max(n.scale(), 0), fracDigits), java.math.RoundingMode.HALF_UP));
	}

	private static BigDecimal read(DecimalFormat f, String s) {
		ParsePosition pos = new ParsePosition(0);
		Object n = f.parse(s, pos);
		return pos.getIndex() == s.length() ? (BigDecimal) n : null;
	}

	protected Object convert(BigDecimal n) {
		if (fracDigits == 0)
			return n.longValue();
		return n.doubleValue();
	}

	public boolean accepts(String s) {
		int ints = 0, fracs = 0;
		boolean frac = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c)) {
				if (frac)
					fracs++;
				else if (ints > 0 || c != '0')
					ints++;
			} else if (c == symbols.getDecimalSeparator() && fracDigits > 0 && !frac)
				frac = true;
			else if (c == '-' && signed && i == 0)
				continue;
			else if (c != symbols.getGroupingSeparator())
				return false;
		}
		return ints <= intDigits && fracs <= fracDigits;
	}

	public Class<?> getValueType() {
		return Number.class;
	}
}
