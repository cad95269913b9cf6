// Stand-in for Nebula FormattedText: free text kept as typed.
package org.eclipse.nebula.widgets.formattedtext;

public class StringFormatter extends AbstractFormatter {
	protected String format(Object v, boolean e) {
		return v == null ? "" : v.toString();
	}

	protected Object parse(String s) {
		return s;
	}

	public void parseText(String s) {
		text = s == null ? "" : s;
		value = text;
		valid = true;
	}

	public void setValue(Object v) {
		super.setValue(v == null ? "" : v.toString());
	}

	public boolean isEmpty() {
		return value == null || value.toString().isEmpty();
	}

	public Class<?> getValueType() {
		return String.class;
	}
}
