// Stand-in for IBM Toolbox for Java (jt400): reads a file of the host stand-in's integrated file system.
package com.ibm.as400.access;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public class IFSFileInputStream extends FilterInputStream {
	public IFSFileInputStream(IFSFile file) throws IOException {
		super(new FileInputStream(file.local()));
	}
}
