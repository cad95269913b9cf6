// Stand-in for the maker's SQL library: resolves files to LIB.FILE names through the host's library list (SQL naming).
package it.smi.palmax.sqlutility;

import ibmi.Host;

public class SqlLibrary {
	private static final SqlLibrary INSTANCE = new SqlLibrary();

	public static SqlLibrary getInstance() {
		return INSTANCE;
	}

	/** LIB.FILE for the library of the library list holding the file (the data library when none does). */
	public String getFileLibraryName(String file) {
		String lib = getLibrary(file);
		return getFullFileName(lib.isEmpty() ? Host.dataLibrary() : lib, Host.clean(file));
	}

	/** The library holding the file, "" when no library of the list holds it. */
	public String getLibrary(String file) {
		return Host.findLibrary(Host.clean(file), "*FILE");
	}

	public String getFileLibrarySeparator() {
		return ".";
	}

	public String getFullFileName(String library, String file) {
		return library + getFileLibrarySeparator() + file;
	}

	public String getSysTables() {
		return "QSYS2.SYSTABLES";
	}

	public String getSysDummy() {
		return "SYSIBM.SYSDUMMY1";
	}

	public boolean existsSchema(String schema) {
		return Host.existsSchema(schema);
	}

	public boolean existsTable(String library, String file) {
		return Host.existsFile(library, file);
	}
}
