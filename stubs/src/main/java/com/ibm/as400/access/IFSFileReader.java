// Stand-in for IBM Toolbox for Java (jt400): reads text from a file of the host stand-in's integrated file system.
package com.ibm.as400.access;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class IFSFileReader extends InputStreamReader {
	public IFSFileReader(IFSFile file) throws IOException {
		super(new FileInputStream(file.local()), StandardCharsets.UTF_8);
	}
}
