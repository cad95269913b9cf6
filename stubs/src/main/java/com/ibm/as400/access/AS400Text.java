// Stand-in for IBM Toolbox for Java (jt400): fixed-length text in the host's EBCDIC code page (CCSID 280), blank padded.
package com.ibm.as400.access;

import java.nio.charset.Charset;
import java.util.Arrays;

public class AS400Text implements AS400DataType {
	static final Charset EBCDIC = Charset.isSupported("IBM280") ? Charset.forName("IBM280") : Charset.forName("ISO-8859-1");
	private final int length;

	public AS400Text(int length) {
		this.length = length;
	}

	public AS400Text(int length, AS400 system) {
		// Ignores the system and always uses CCSID 280 (ISO-8859-1 where absent). jt400 takes the
		// CCSID from the system.
		this(length);
	}

	public int getByteLength() {
		return length;
	}

	public byte[] toBytes(Object javaValue) {
		byte[] out = new byte[length];
		Arrays.fill(out, " ".getBytes(EBCDIC)[0]);
		byte[] v = String.valueOf(javaValue).getBytes(EBCDIC);
		System.arraycopy(v, 0, out, 0, Math.min(v.length, length));
		return out;
	}

	public Object toObject(byte[] data) {
		return toObject(data, 0);
	}

	public Object toObject(byte[] data, int offset) {
		return new String(data, offset, Math.min(length, data.length - offset), EBCDIC);
	}
}
