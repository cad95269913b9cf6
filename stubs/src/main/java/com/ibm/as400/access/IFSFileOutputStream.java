// Stand-in for IBM Toolbox for Java (jt400): writes a file of the host stand-in's integrated file system.
package com.ibm.as400.access;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

public class IFSFileOutputStream extends FilterOutputStream {
	public IFSFileOutputStream(IFSFile file) throws IOException {
		super(open(file));
	}

	private static FileOutputStream open(IFSFile file) throws IOException {
		file.local().getParentFile().mkdirs();
		return new FileOutputStream(file.local());
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
