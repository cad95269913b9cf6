// Stand-in for IBM Toolbox for Java (jt400): describes an object of the host stand-in (files are its tables).
package com.ibm.as400.access;

import ibmi.Host;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ObjectDescription {
	public static final int OBJECT_SIZE = 701;
	private final AS400 system;
	private final String library, name, type;

	public ObjectDescription(AS400 system, String library, String name, String type) {
		this.system = system;
		this.library = Host.clean(library);
		this.name = Host.clean(name);
		this.type = Host.clean(type).replace("*", "");
	}

	public ObjectDescription(AS400 system, String path) {
		this(system, new QSYSObjectPathName(path).getLibraryName(), new QSYSObjectPathName(path).getObjectName(), new QSYSObjectPathName(path).getObjectType());
	}

	public AS400 getSystem() {
		return system;
	}

	private String resolved() {
		return library.equals("*LIBL") ? Host.findLibrary(name, type) : library;
	}

	public String getLibrary() {
		return resolved();
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getPath() {
		return QSYSObjectPathName.toPath(library, name, type);
	}

	public boolean exists() {
		String lib = resolved();
		return !lib.isEmpty() && Host.exists(lib, name, type);
	}

	public void refresh() throws ObjectDoesNotExistException {
		if (!exists())
			throw new ObjectDoesNotExistException(getPath() + ": object does not exist.");
	}

	/** OBJECT_SIZE (701): a file's size in bytes, estimated from its rows and row width. */
	public Object getValue(int attribute) throws Exception {
		refresh();
		// Only OBJECT_SIZE is answered, and it is 0 for any non-file. jt400 answers many more
		// attributes and gives real sizes.
		if (attribute != OBJECT_SIZE)
			throw new IllegalArgumentException("attribute " + attribute);
		if (!type.equals("FILE"))
			return 0L;
		long width = 0, rows;
		try (PreparedStatement ps = ibmi.Host.connection().prepareStatement("SELECT COALESCE(SUM(COLUMN_SIZE), 0) FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS WHERE TABLE_SCHEM = ? AND TABLE_NAME = ?")) {
			ps.setString(1, resolved());
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				width = rs.getLong(1);
			}
		}
		try (PreparedStatement ps = ibmi.Host.connection().prepareStatement("SELECT COUNT(*) FROM " + resolved() + "." + name); ResultSet rs = ps.executeQuery()) {
			rs.next();
			rows = rs.getLong(1);
		}
		return rows * width + 4096L;
	}

	public ObjectLockListEntry[] getObjectLockList() throws ObjectDoesNotExistException {
		refresh();
		// Always empty. jt400 lists the jobs that hold locks on the object.
		return new ObjectLockListEntry[0];
	}
}
