// Stand-in for IBM Toolbox for Java (jt400): the members of a file. On the host stand-in, member M of file F is the
// table F__M beside F (F itself is the first member, named F).
package com.ibm.as400.access;

import ibmi.Host;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class MemberList {
	private final AS400 system;
	private final String library, file;
	private final List<MemberDescription> members = new ArrayList<>();

	public MemberList(AS400 system, String library, String file) {
		this.system = system;
		this.library = Host.clean(library);
		this.file = Host.clean(file);
	}

	public AS400 getSystem() {
		return system;
	}

	public void load() throws Exception {
		members.clear();
		if (!Host.existsFile(library, file))
			throw new ObjectDoesNotExistException(library + "/" + file + ": object does not exist.");
		members.add(new MemberDescription(file, file));
		try (PreparedStatement ps = Host.connection().prepareStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME LIKE ? ESCAPE '\\' ORDER BY 1")) {
			ps.setString(1, library);
			ps.setString(2, file + "\\_\\_%");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					members.add(new MemberDescription(file, rs.getString(1).substring(file.length() + 2)));
			}
		}
	}

	public MemberDescription[] getMemberDescriptions() {
		return members.toArray(new MemberDescription[0]);
	}
}
