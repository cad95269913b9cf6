/*
 * Checks that Base36.convert returns five base-36 digits, most significant first: 35 gives Z, 36
 * gives 10, 36 to the fifth wraps to 00000, and null gives null.
 */
package it.smi.adex.utils.ixutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class Base36Test {

	@Test
	public void convertsToFiveDigitsMostSignificantFirst() {
		Base36 b = new Base36();
		assertEquals("00000", b.convert(0));
		assertEquals("0000Z", b.convert(35));
		assertEquals("00010", b.convert(36));
		assertEquals("000ZZ", b.convert(1295));
		assertEquals("00000", b.convert(36 * 36 * 36 * 36 * 36));
		assertNull(b.convert(null));
	}
}
