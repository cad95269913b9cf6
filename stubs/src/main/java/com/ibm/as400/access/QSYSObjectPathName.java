// Stand-in for IBM Toolbox for Java (jt400): IFS path names of library objects (/QSYS.LIB/LIB.LIB/OBJ.TYPE).
package com.ibm.as400.access;

public class QSYSObjectPathName {
	private final String library, object, type;

	public QSYSObjectPathName(String library, String object, String type) {
		this.library = library.trim().toUpperCase();
		this.object = object.trim().toUpperCase();
		this.type = type.trim().toUpperCase().replace("*", "");
	}

	/**
	 * Unlike jt400, which throws IllegalPathNameException on a malformed path, this stub accepts
	 * any string; a one-part path gives library QSYS.
	 */
	public QSYSObjectPathName(String path) {
		String[] p = path.toUpperCase().replaceFirst("^/QSYS\\.LIB/?", "").split("/");
		String obj = p[p.length - 1];
		library = p.length > 1 ? p[0].replaceFirst("\\.LIB$", "").replace("%LIBL%", "*LIBL") : "QSYS";
		object = obj.contains(".") ? obj.substring(0, obj.lastIndexOf('.')) : obj;
		type = obj.contains(".") ? obj.substring(obj.lastIndexOf('.') + 1) : "";
	}

	public static String toPath(String library, String object, String type) {
		return new QSYSObjectPathName(library, object, type).getPath();
	}

	public String getPath() {
		String lib = library.equals("*LIBL") ? "%LIBL%" : library;
		return "/QSYS.LIB/" + (lib.equals("QSYS") ? "" : lib + ".LIB/") + object + "." + type;
	}

	public String getLibraryName() {
		return library.replace("%LIBL%", "*LIBL");
	}

	public String getObjectName() {
		return object;
	}

	public String getObjectType() {
		return type;
	}
}
