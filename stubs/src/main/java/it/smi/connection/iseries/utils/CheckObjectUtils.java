// Stand-in for the maker's IBM i connection library: object existence checks on the host stand-in.
package it.smi.connection.iseries.utils;

import ibmi.Host;

public class CheckObjectUtils {
	/** True when the object of that type is in the library (*LIBL: in the library list). */
	public static boolean checkObjExistence(String obj, String lib, String type) {
		String l = Host.clean(lib);
		return l.isEmpty() || l.equals("*LIBL") ? !Host.findLibrary(obj, type).isEmpty() : Host.exists(l, obj, type);
	}
}
