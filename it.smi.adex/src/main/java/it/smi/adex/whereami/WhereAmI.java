package it.smi.adex.whereami;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;

/**
 * Where the program runs: hosted by the maker's service centre (CSV) or at a customer's site, and
 * whether the hosted copy is a demo. Read once from whereami.properties in the installation
 * folder (keys CSV and DEMO, true/false); without the file the program runs at a customer's site.
 */
public class WhereAmI {

	private static final String WHEREAMI_PROPERTIES = "whereami.properties";
	private static Properties properties;

	private static synchronized Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
			try {
				if (Platform.getInstallLocation() != null) {
					File file = new File(Platform.getInstallLocation().getURL().getFile(), WHEREAMI_PROPERTIES);
					if (file.isFile())
						try (InputStream in = new FileInputStream(file)) {
							properties.load(in);
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return properties;
	}

	public static boolean isCsvRunning() {
		return Boolean.parseBoolean(getProperties().getProperty("CSV", "false").trim());
	}

	public static boolean isDemoMode() {
		return isCsvRunning() && Boolean.parseBoolean(getProperties().getProperty("DEMO", "false").trim());
	}
}
