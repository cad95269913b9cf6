// Stand-in for IBM Toolbox for Java (jt400): an object missing on the host stand-in.
package com.ibm.as400.access;

public class ObjectDoesNotExistException extends Exception {
	private static final long serialVersionUID = 1L;

	public ObjectDoesNotExistException(String message) {
		super(message);
	}
}
