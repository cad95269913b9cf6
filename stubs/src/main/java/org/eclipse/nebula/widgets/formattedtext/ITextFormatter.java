// Stand-in for Nebula FormattedText: what a FormattedText asks of its formatter.
package org.eclipse.nebula.widgets.formattedtext;

public interface ITextFormatter {
	String getEditString();
	String getDisplayString();
	Object getValue();
	void setValue(Object value);
	boolean isValid();
	boolean isEmpty();
	Class<?> getValueType();
	/** Reads the value from text typed by the user (edit form). */
	void parseText(String text);
	/** True if the text may be typed into the field (partial input included). */
	boolean accepts(String text);
}
