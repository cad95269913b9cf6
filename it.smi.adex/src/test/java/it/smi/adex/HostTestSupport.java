package it.smi.adex;

import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import it.smi.adex.installation.Installer;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.event.EventManager;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

/** Signs on once per test JVM to the host stand-in (a fresh folder) and seeds or reads its tables. */
public final class HostTestSupport {

	private static boolean signedOn;

	private HostTestSupport() {
	}

	public static synchronized void signOn() throws Exception {
		if (signedOn)
			return;
		System.setProperty("adex.host.dir", Files.createTempDirectory("adex-host").toString());
		System.setProperty("aes.key.file", Files.createTempDirectory("adex-aes").resolve("aes.key").toString());
		ConnectionFactory.getInstance().login("localhost", "ADEXDEMO", "demo");
		EventManager.registerObserver(new Installer());
		signedOn = true;
	}

	/** The qualified name LIB.FILE of a host file. */
	public static String file(String name) throws Exception {
		return SqlLibrary.getInstance().getFileLibraryName(name);
	}

	/** Runs an update with "{FILE}" placeholders replaced by LIB.FILE and the values bound as parameters. */
	public static int exec(String sql, Object... values) throws Exception {
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(qualify(sql))) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			return ps.executeUpdate();
		}
	}

	/** Runs a query the same way and returns its rows. */
	public static List<Object[]> rows(String sql, Object... values) throws Exception {
		List<Object[]> out = new ArrayList<>();
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(qualify(sql))) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] r = new Object[n];
					for (int c = 0; c < n; c++)
						r[c] = rs.getObject(c + 1);
					out.add(r);
				}
			}
		}
		return out;
	}

	/** A row's values, trimmed, separated by a space. */
	public static String line(Object[] row) {
		StringBuilder b = new StringBuilder();
		for (Object o : row)
			b.append(' ').append(String.valueOf(o).trim());
		return b.substring(1);
	}

	private static String qualify(String sql) throws Exception {
		StringBuilder b = new StringBuilder();
		int i = 0, j;
		while ((j = sql.indexOf('{', i)) >= 0) {
			int k = sql.indexOf('}', j);
			b.append(sql, i, j).append(file(sql.substring(j + 1, k)));
			i = k + 1;
		}
		return b.append(sql.substring(i)).toString();
	}
}
