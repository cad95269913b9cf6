// Stand-in for IBM Toolbox for Java (jt400): lists objects of the host stand-in by library, name and type (*ALL / *LIBL allowed).
package com.ibm.as400.access;

import ibmi.Host;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ObjectList {
	private final AS400 system;
	private final String library, name, type;
	private List<ObjectDescription> objects;

	public ObjectList(AS400 system, String library, String name, String type) {
		this.system = system;
		this.library = Host.clean(library);
		this.name = Host.clean(name);
		this.type = Host.clean(type).replace("*", "");
	}

	public void load() throws Exception {
		objects = new ArrayList<>();
		String sql = "SELECT TABLE_SCHEMA, TABLE_NAME, 'FILE' FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA','SYSTEM_LOBS','QSYS','QSYS2','SYSIBM','QTEMP')"
				+ " UNION SELECT LIB, NAME, TYPE FROM QSYS.OBJECTS UNION SELECT LIB, NAME, 'DTAARA' FROM QSYS.DTAARA";
		try (PreparedStatement ps = Host.connection().prepareStatement("SELECT * FROM (" + sql + ") O(L, N, T) ORDER BY L, N"); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String l = rs.getString(1).trim(), n = rs.getString(2).trim(), t = rs.getString(3).trim();
				// A name is matched whole, so a generic name such as ABC* lists only an object
				// named exactly that. jt400 treats it as a prefix.
				if ((library.equals("*ALL") || library.equals("ALL") || (library.equals("*LIBL") ? Host.libraryList().contains(l) : library.equals(l)))
						&& (name.equals("*ALL") || name.equals(n)) && (type.equals("ALL") || type.equals(t)))
					objects.add(new ObjectDescription(system, l, n, t));
			}
		}
	}

	public int getLength() throws Exception {
		if (objects == null)
			load();
		return objects.size();
	}

	public ObjectDescription[] getObjects(int index, int length) throws Exception {
		if (objects == null)
			load();
		int from = Math.max(index, 0), n = length <= 0 ? objects.size() - from : Math.min(length, objects.size() - from);
		return objects.subList(from, from + n).toArray(new ObjectDescription[0]);
	}

	public void close() {
		objects = null;
	}
}
