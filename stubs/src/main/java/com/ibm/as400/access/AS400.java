// Stand-in for IBM Toolbox for Java (jt400): a sign-on to the IBM i host stand-in (user profiles kept by ibmi.Host).
package com.ibm.as400.access;

import ibmi.Host;

public class AS400 {
	public static final int FILE = 0, PRINT = 1, COMMAND = 2, DATAQUEUE = 3, DATABASE = 4, RECORDACCESS = 5, CENTRAL = 6, SIGNON = 7;
	private String systemName, userId, password;
	private boolean connected;

	public AS400() {
		this("localhost");
	}

	public AS400(String systemName) {
		this.systemName = systemName;
	}

	public AS400(String systemName, String userId, String password) {
		this(systemName);
		setUserId(userId);
		this.password = password;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getUserId() {
		return userId == null ? "" : userId;
	}

	public void setUserId(String userId) {
		this.userId = userId == null ? null : Host.clean(userId);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Checks user and password against the host's user profiles; throws when refused. */
	public boolean authenticate(String user, String pwd) throws AS400SecurityException {
		try {
			if (Host.signOn(user, pwd) == null)
				throw new AS400SecurityException("CPF22E2 Password not correct for user profile " + Host.clean(user) + ".");
		} catch (java.sql.SQLException e) {
			throw new AS400SecurityException(e.getMessage());
		}
		return true;
	}

	public void connectService(int service) throws AS400SecurityException {
		if (!connected) {
			authenticate(getUserId(), password);
			connected = true;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnectAllServices() {
		connected = false;
	}
}
