// Stand-in for IBM Toolbox for Java (jt400): a value that does not fit its host data type.
package com.ibm.as400.access;

public class ExtendedIllegalArgumentException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;
	public static final int LENGTH_NOT_VALID = 1;

	public ExtendedIllegalArgumentException(String argument, int returnCode) {
		super(argument + ": length not valid");
	}
}
