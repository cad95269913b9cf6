// Stand-in for IBM Toolbox for Java (jt400): a character data area kept by the host stand-in.
package com.ibm.as400.access;

import ibmi.Host;

public class CharacterDataArea {
	private final AS400 system;
	private final QSYSObjectPathName path;

	public CharacterDataArea(AS400 system, String path) {
		this.system = system;
		this.path = new QSYSObjectPathName(path);
	}

	public AS400 getSystem() {
		return system;
	}

	public String getPath() {
		return path.getPath();
	}

	public String read() throws ObjectDoesNotExistException, java.sql.SQLException {
		// Reads through Host without signing the system on. jt400 connects with the system first.
		String v = Host.dataArea(path.getLibraryName(), path.getObjectName());
		if (v == null)
			throw new ObjectDoesNotExistException(path.getPath() + ": object does not exist.");
		return v;
	}

	public void create() throws java.sql.SQLException {
		Host.writeDataArea(path.getLibraryName(), path.getObjectName(), "");
	}

	public void write(String value) throws java.sql.SQLException {
		Host.writeDataArea(path.getLibraryName(), path.getObjectName(), value);
	}
}
