// Stand-in for the maker's usage library: appends each usage record, with its time, to a local log file.
package it.smi.usage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

public final class UsageLogger {

	/** The system property usage.log overrides the file. */
	private static final Path FILE = Paths.get(System.getProperty("usage.log",
			Paths.get(System.getProperty("user.home"), ".adex", "usage.log").toString()));

	private UsageLogger() {
	}

	public static synchronized void log(UsageInfo info) throws IOException {
		Files.createDirectories(FILE.toAbsolutePath().getParent());
		Files.write(FILE, (LocalDateTime.now() + "\t" + info + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
