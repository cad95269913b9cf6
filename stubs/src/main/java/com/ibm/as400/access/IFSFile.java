// Stand-in for IBM Toolbox for Java (jt400): a file of the host stand-in's integrated file system (a folder under its directory).
package com.ibm.as400.access;

import ibmi.Host;

import java.io.File;

public class IFSFile {
	private final AS400 system;
	private final String path;

	public IFSFile(AS400 system, String path) {
		this.system = system;
		this.path = path;
	}

	public AS400 getSystem() {
		return system;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return local().getName();
	}

	File local() {
		return new File(Host.ifsRoot(), path.replace('\\', '/').replaceFirst("^/+", ""));
	}

	public boolean exists() {
		return local().exists();
	}

	public boolean isFile() {
		return local().isFile();
	}

	public boolean isDirectory() {
		return local().isDirectory();
	}

	public long length() {
		return local().length();
	}

	public boolean delete() {
		return local().delete();
	}

	public boolean mkdirs() {
		return local().mkdirs();
	}
}
