// Stand-in for IBM Toolbox for Java (jt400): a user profile kept by the host stand-in.
package com.ibm.as400.access;

import ibmi.Host;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;

public class User {
	public static final String SPECIAL_AUTHORITY_ALL_OBJECT = "*ALLOBJ";
	private final AS400 system;
	private final String name;
	private Map<String, String> row;

	public User(AS400 system, String name) {
		this.system = system;
		this.name = Host.clean(name);
	}

	public AS400 getSystem() {
		return system;
	}

	public String getName() {
		return name;
	}

	private Map<String, String> row() throws Exception {
		if (row == null && (row = Host.userProfile(name)) == null)
			throw new ObjectDoesNotExistException("User profile " + name + " does not exist.");
		return row;
	}

	public boolean exists() throws Exception {
		return Host.userProfile(name) != null;
	}

	public String[] getSpecialAuthority() throws Exception {
		String s = row().get("SPCAUT");
		return s.isEmpty() ? new String[0] : s.split("\\s+");
	}

	public String getGroupProfileName() throws Exception {
		return row().get("GRPPRF").isEmpty() ? "*NONE" : row().get("GRPPRF");
	}

	public String getGroupAuthority() throws Exception {
		return row().get("GRPAUT").isEmpty() ? "*NONE" : row().get("GRPAUT");
	}

	public String getUserClassName() throws Exception {
		return row().get("USRCLS");
	}

	public String getStatus() throws Exception {
		return row().get("STATUS");
	}

	/**
	 * In this stub this is true whenever PWDEXPDAT holds a date, unlike jt400, where it reports
	 * the profile's set-password-to-expire flag (PWDEXP) and not an expiry date.
	 */
	public boolean isPasswordSetExpire() throws Exception {
		return !row().get("PWDEXPDAT").isEmpty();
	}

	public int getDaysUntilPasswordExpire() throws Exception {
		return isPasswordSetExpire() ? (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(row().get("PWDEXPDAT")))) : -1;
	}
}
