// Stand-in for Nebula FormattedText: a NumberFormatter whose value is a BigDecimal.
package org.eclipse.nebula.widgets.formattedtext;

import java.math.BigDecimal;
import java.util.Locale;

public class BigDecimalFormatter extends NumberFormatter {
	public BigDecimalFormatter() {
		super();
	}

	public BigDecimalFormatter(String editPattern) {
		super(editPattern);
	}

	public BigDecimalFormatter(String editPattern, String displayPattern) {
		super(editPattern, displayPattern);
	}

	public BigDecimalFormatter(String editPattern, String displayPattern, Locale loc) {
		super(editPattern, displayPattern, loc);
	}

	protected Object convert(BigDecimal n) {
		return n;
	}

	public Class<?> getValueType() {
		return BigDecimal.class;
	}
}
