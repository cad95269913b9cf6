// Stand-in for IBM Toolbox for Java (jt400): a refused sign-on on the host stand-in.
package com.ibm.as400.access;

public class AS400SecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public AS400SecurityException(String message) {
		super(message);
	}
}
