// Stand-in for the maker's logging library: the log4j log file (the root logger's file appender, or one added on a local file).
package it.smi.palmax.logging;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class LoggingUtils {

	private LoggingUtils() {
	}

	/** The folder of the log file, as a URL. */
	public static URL getLogPath() {
		try {
			return logFile().getAbsoluteFile().getParentFile().toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getLogFileName() {
		return logFile().getName();
	}

	/** The system property log.file names the file used when log4j writes to none. */
	private static synchronized File logFile() {
		Logger root = Logger.getRootLogger();
		for (Enumeration<?> e = root.getAllAppenders(); e.hasMoreElements();) {
			Object a = e.nextElement();
			if (a instanceof FileAppender && ((FileAppender) a).getFile() != null)
				return new File(((FileAppender) a).getFile());
		}
		File f = new File(System.getProperty("log.file", new File(new File(System.getProperty("user.home"), ".adex"), "adex.log").getPath()));
		f.getAbsoluteFile().getParentFile().mkdirs();
		try {
			root.addAppender(new FileAppender(new PatternLayout("%d %-5p [%c] %m%n"), f.getPath(), true));
		} catch (IOException e) {
			root.error("Log file " + f + " not writable", e);
		}
		return f;
	}
}
