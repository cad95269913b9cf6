// Stand-in for IBM Toolbox for Java (jt400): a record of host data types laid end to end.
package com.ibm.as400.access;

public class AS400Structure implements AS400DataType {
	private final AS400DataType[] members;

	public AS400Structure(AS400DataType[] members) {
		this.members = members;
	}

	public int getByteLength() {
		int n = 0;
		for (AS400DataType m : members)
			n += m.getByteLength();
		return n;
	}

	public byte[] toBytes(Object javaValue) {
		Object[] values = (Object[]) javaValue;
		byte[] out = new byte[getByteLength()];
		int at = 0;
		for (int i = 0; i < members.length; i++) {
			byte[] b = members[i].toBytes(values[i]);
			System.arraycopy(b, 0, out, at, b.length);
			at += members[i].getByteLength();
		}
		return out;
	}

	public Object toObject(byte[] data) {
		return toObject(data, 0);
	}

	public Object toObject(byte[] data, int offset) {
		Object[] out = new Object[members.length];
		for (int i = 0; i < members.length; i++) {
			out[i] = members[i].toObject(data, offset);
			offset += members[i].getByteLength();
		}
		return out;
	}
}
