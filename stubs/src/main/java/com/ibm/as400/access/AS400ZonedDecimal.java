// Stand-in for IBM Toolbox for Java (jt400): zoned decimal numbers (one digit a byte, sign in the last zone).
package com.ibm.as400.access;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AS400ZonedDecimal implements AS400DataType {
	private final int digits, decimals;

	public AS400ZonedDecimal(int digits, int decimals) {
		// No range check here. jt400 rejects out-of-range digits or decimals with
		// ExtendedIllegalArgumentException.
		this.digits = digits;
		this.decimals = decimals;
	}

	public int getByteLength() {
		return digits;
	}

	public byte[] toBytes(double value) {
		return toBytes(BigDecimal.valueOf(value));
	}

	public byte[] toBytes(Object javaValue) {
		BigDecimal v = javaValue instanceof BigDecimal ? (BigDecimal) javaValue : new BigDecimal(String.valueOf(javaValue).trim());
		String d = v.setScale(decimals, RoundingMode.HALF_UP).unscaledValue().abs().toString();
		if (d.length() > digits)
			throw new ExtendedIllegalArgumentException("javaValue (" + v + ")", ExtendedIllegalArgumentException.LENGTH_NOT_VALID);
		byte[] out = new byte[digits];
		for (int i = 0; i < digits; i++) {
			int p = i - (digits - d.length());
			out[i] = (byte) (0xF0 | (p < 0 ? 0 : d.charAt(p) - '0'));
		}
		if (v.signum() < 0)
			out[digits - 1] = (byte) (0xD0 | (out[digits - 1] & 0x0F));
		return out;
	}

	public Object toObject(byte[] data) {
		return toObject(data, 0);
	}

	public Object toObject(byte[] data, int offset) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < digits; i++)
			b.append((char) ('0' + (data[offset + i] & 0x0F)));
		int zone = (data[offset + digits - 1] >> 4) & 0x0F;
		BigDecimal v = new BigDecimal(new java.math.BigInteger(b.toString()), decimals);
		return zone == 0x0D || zone == 0x0B ? v.negate() : v;
	}

	public double toDouble(byte[] data) {
		return ((BigDecimal) toObject(data)).doubleValue();
	}
}
