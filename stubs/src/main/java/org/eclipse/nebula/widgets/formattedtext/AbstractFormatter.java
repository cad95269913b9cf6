// Stand-in for Nebula FormattedText: common value keeping of the formatters.
package org.eclipse.nebula.widgets.formattedtext;

public abstract class AbstractFormatter implements ITextFormatter {
	protected Object value;
	protected String text = "";
	protected boolean valid = true;

	protected abstract String format(Object v, boolean edit);

	protected abstract Object parse(String s) throws Exception;

	public String getEditString() {
		return valid ? format(value, true) : text;
	}

	public String getDisplayString() {
		return valid ? format(value, false) : text;
	}

	public Object getValue() {
		return valid ? value : null;
	}

	public void setValue(Object v) {
		value = v;
		valid = true;
		text = format(v, true);
	}

	public void parseText(String s) {
		text = s == null ? "" : s;
		if (text.trim().isEmpty()) {
			value = null;
			valid = true;
			return;
		}
		try {
			value = parse(text.trim());
			valid = true;
		} catch (Exception e) {
			valid = false;
		}
	}

	public boolean accepts(String s) {
		return true;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isEmpty() {
		return valid ? value == null : text.trim().isEmpty();
	}

	public void clear() {
		setValue(null);
	}
}
