// Stand-in for the maker's licence plug-in activator: gives the bundle that holds the stand-ins.
package it.smi.palmax.license.ui;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public final class Activator {

	private static final Activator DEFAULT = new Activator();

	private Activator() {
	}

	public static Activator getDefault() {
		return DEFAULT;
	}

	public Bundle getBundle() {
		return FrameworkUtil.getBundle(Activator.class);
	}
}
