// Stand-in for IBM Toolbox for Java (jt400): a message the host returned for a command or program call.
package com.ibm.as400.access;

public class AS400Message {
	private final String id, text;

	public AS400Message(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getID() {
		return id;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return id + " " + text;
	}
}
