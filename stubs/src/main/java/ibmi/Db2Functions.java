// Stand-in for the IBM i host: DB2 built-in functions the database engine lacks, as Java routines.
package ibmi;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Db2Functions {
	private Db2Functions() {
	}

	/** DIGITS: the absolute value's digits, zero-padded to the precision, without sign or decimal point. */
	public static String digits(BigDecimal v, int precision, int scale) {
		if (v == null)
			return null;
		String d = v.setScale(scale, RoundingMode.DOWN).unscaledValue().abs().toString();
		StringBuilder b = new StringBuilder();
		for (int i = d.length(); i < precision; i++)
			b.append('0');
		return b.append(d).toString();
	}
}
