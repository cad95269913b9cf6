// Stand-in for the maker's connection library: a signed-on connection to a host.
package it.smi.palmax.connection.interfaces;

import it.smi.palmax.connection.profile.Profile;

public interface IConnection {
	Profile getProfile();

	String getCurrentUser();

	String getUserLogin();

	String getSystem();

	boolean isAuthenticate();
}
