// Stand-in for the maker's public-administration directory library: looks fiscal codes up in a local directory file (CSV: fiscal code;office code;start date).
package it.smi.ldap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class OpenData {

	/** The directory file; the system property ipa.directory overrides the one shipped with the stand-ins. */
	private static final String RESOURCE = "/ldap/ipa-directory.csv";

	private OpenData() {
	}

	/** The first office listed for each fiscal code found; codes not in the directory are left out. */
	public static HashMap<String, IPABean> findInformation(List<String> fiscalCodes) throws IOException {
		Set<String> wanted = new HashSet<>(fiscalCodes);
		HashMap<String, IPABean> found = new HashMap<>();
		String file = System.getProperty("ipa.directory");
		try (InputStream in = file != null ? new FileInputStream(file) : OpenData.class.getResourceAsStream(RESOURCE)) {
			if (in == null)
				throw new FileNotFoundException(RESOURCE);
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.split(";", -1);
				if (line.startsWith("#") || f.length < 2)
					continue;
				String cf = f[0].trim();
				if (wanted.contains(cf) && !found.containsKey(cf))
					found.put(cf, new IPABean(f[1].trim(), f.length > 2 ? f[2].trim() : ""));
			}
		}
		return found;
	}
}
