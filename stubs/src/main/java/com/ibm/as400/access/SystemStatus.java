// Stand-in for IBM Toolbox for Java (jt400): host status; the system ASP is the disk holding the host stand-in's folder.
package com.ibm.as400.access;

import ibmi.Host;

import java.io.File;

public class SystemStatus {
	private final AS400 system;

	public SystemStatus(AS400 system) {
		this.system = system;
	}

	public AS400 getSystem() {
		return system;
	}

	public float getPercentSystemASPUsed() {
		File d = Host.dir();
		return d.getTotalSpace() == 0 ? 0f : 100f * (d.getTotalSpace() - d.getUsableSpace()) / d.getTotalSpace();
	}

	/** System ASP capacity in megabytes. */
	public int getSystemASP() {
		return (int) (Host.dir().getTotalSpace() / (1024 * 1024));
	}
}
