// Stand-in for the maker's logging library: the log4j log file, the root logger's file appender that log4j.properties (stand-in data) sets up at the start.
package it.smi.palmax.logging;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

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

	private static File logFile() {
		for (Enumeration<?> e = Logger.getRootLogger().getAllAppenders(); e.hasMoreElements();) {
			Object a = e.nextElement();
			if (a instanceof FileAppender && ((FileAppender) a).getFile() != null)
				return new File(((FileAppender) a).getFile());
		}
		return null;
	}
}
