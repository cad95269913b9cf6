// Stand-in for IBM Toolbox for Java (jt400): a host data type converting Java values to and from host bytes.
package com.ibm.as400.access;

public interface AS400DataType {
	int getByteLength();

	byte[] toBytes(Object javaValue);

	Object toObject(byte[] data);

	Object toObject(byte[] data, int offset);
}
