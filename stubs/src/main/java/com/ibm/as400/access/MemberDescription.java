// Stand-in for IBM Toolbox for Java (jt400): a member of a multi-member file of the host stand-in.
package com.ibm.as400.access;

public class MemberDescription {
	public static final int MEMBER_NAME = 3;
	private final String file, member;

	MemberDescription(String file, String member) {
		this.file = file;
		this.member = member;
	}

	/** MEMBER_NAME (3): the member's name. */
	public Object getValue(int attribute) {
		if (attribute != MEMBER_NAME)
			throw new IllegalArgumentException("attribute " + attribute);
		return member;
	}

	public String getFile() {
		return file;
	}
}
