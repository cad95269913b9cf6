// Stand-in for the IBM i host: its database (embedded HSQLDB), library list, data areas, objects, user profiles and IFS folder.
package ibmi;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Host {
	/** Folder of the host (database files and IFS root); default ~/.adex-host. */
	public static final String DIR = "adex.host.dir";
	/** Data library (schema) of the ERP files; default ADEXDAT. */
	public static final String DATA_LIBRARY = "adex.host.datalib";
	/** Further libraries of the library list, comma separated. */
	public static final String LIBRARY_LIST = "adex.host.libl";
	/** Demo profile seeded when the profile table is created (defaults ADEXDEMO / demo). */
	public static final String USER = "adex.host.user", PASSWORD = "adex.host.password";

	private static Connection raw, shared;

	private Host() {
	}

	public static File dir() {
		File d = new File(System.getProperty(DIR, System.getProperty("user.home") + File.separator + ".adex-host"));
		d.mkdirs();
		return d;
	}

	public static File ifsRoot() {
		File d = new File(dir(), "ifs");
		d.mkdirs();
		return d;
	}

	public static String dataLibrary() {
		return System.getProperty(DATA_LIBRARY, "ADEXDAT").trim().toUpperCase(Locale.ROOT);
	}

	/**
	 * On IBM i the library list also holds system libraries such as QSYS, but this stub's list is
	 * only the data library and then the libraries named in adex.host.libl, in that order and
	 * without duplicates.
	 */
	public static List<String> libraryList() {
		Set<String> l = new LinkedHashSet<>();
		l.add(dataLibrary());
		for (String s : System.getProperty(LIBRARY_LIST, "").split(","))
			if (!s.trim().isEmpty())
				l.add(s.trim().toUpperCase(Locale.ROOT));
		return new ArrayList<>(l);
	}

	/** The one shared autocommit connection; all SQL passes through the DB2 rewrite. Closing it does nothing. */
	public static synchronized Connection connection() throws SQLException {
		if (shared == null || raw().isClosed())
			shared = Db2Connection.wrap(raw(), true);
		return shared;
	}

	/** A separate connection on the same database (closed by its user). */
	public static Connection newConnection() throws SQLException {
		raw();
		Connection c = DriverManager.getConnection(url(), "SA", "");
		try (Statement st = c.createStatement()) {
			st.execute("SET SCHEMA " + dataLibrary());
		}
		return Db2Connection.wrap(c, false);
	}

	private static String url() {
		return "jdbc:hsqldb:file:" + new File(dir(), "db").getAbsolutePath().replace('\\', '/') + "/ibmi;sql.syntax_db2=true;sql.avg_scale=10;hsqldb.write_delay=false";
	}

	static synchronized Connection raw() throws SQLException {
		if (raw == null || raw.isClosed()) {
			String mc = System.getProperty("hsqldb.method_class_names", "");
			if (!mc.contains("ibmi.Db2Functions"))
				System.setProperty("hsqldb.method_class_names", (mc.isEmpty() ? "" : mc + ";") + "ibmi.Db2Functions.*");
			try {
				Class.forName("org.hsqldb.jdbc.JDBCDriver");
			} catch (ClassNotFoundException e) {
				throw new SQLException(e);
			}
			raw = DriverManager.getConnection(url(), "SA", "");
			raw.setAutoCommit(true);
			setUp(raw);
		}
		return raw;
	}

	private static void setUp(Connection c) throws SQLException {
		try (Statement st = c.createStatement()) {
			st.execute("SET DATABASE SQL CHARACTER LITERAL FALSE"); // as on DB2, a string constant is a VARCHAR (COALESCE(CHAR(1) column, '') may give '')
			for (String s : new String[] { "QSYS", "QSYS2", "SYSIBM", "QTEMP", dataLibrary() })
				if (!existsSchema(c, s))
					st.execute("CREATE SCHEMA " + s + " AUTHORIZATION DBA");
			if (!exists(c, "SYSIBM", "SYSDUMMY1"))
				st.execute("CREATE VIEW SYSIBM.SYSDUMMY1 AS SELECT CAST('Y' AS CHAR(1)) AS IBMREQD FROM (VALUES(0))");
			if (!exists(c, "QSYS2", "SYSTABLES"))
				st.execute("CREATE VIEW QSYS2.SYSTABLES AS SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_SCHEMA AS SYSTEM_TABLE_SCHEMA, TABLE_NAME AS SYSTEM_TABLE_NAME,"
						+ " CASE WHEN TABLE_TYPE = 'VIEW' THEN 'V' ELSE 'T' END AS TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES"
						+ " WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS')");
			if (!exists(c, "QSYS2", "SYSCOLUMNS"))
				st.execute("CREATE VIEW QSYS2.SYSCOLUMNS AS SELECT TABLE_SCHEM AS TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, TYPE_NAME AS DATA_TYPE, COLUMN_SIZE AS LENGTH,"
						+ " DECIMAL_DIGITS AS NUMERIC_SCALE, ORDINAL_POSITION, COALESCE(REMARKS, '') AS COLUMN_TEXT FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS"
						+ " WHERE TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS')");
			if (!exists(c, "SYSIBM", "SQLCOLUMNS"))
				st.execute("CREATE VIEW SYSIBM.SQLCOLUMNS AS SELECT * FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS WHERE TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS')");
			try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_NAME = 'DIGITS'")) {
				rs.next();
				if (rs.getInt(1) == 0)
					st.execute("CREATE FUNCTION PUBLIC.DIGITS(V DECIMAL(31,10), P INT, S INT) RETURNS VARCHAR(31) LANGUAGE JAVA DETERMINISTIC NO SQL"
							+ " EXTERNAL NAME 'CLASSPATH:ibmi.Db2Functions.digits'");
			}
			st.execute("SET SCHEMA " + dataLibrary());
		}
		runScripts(c);
	}

	/** Runs the DDL scripts listed in /ibmi/scripts.txt: a CREATE TABLE runs when its table is missing, an INSERT ... VALUES only when its table was just created, other statements always. */
	private static void runScripts(Connection c) throws SQLException {
		InputStream idx = Host.class.getResourceAsStream("/ibmi/scripts.txt");
		if (idx == null)
			return;
		Pattern create = Pattern.compile("(?is)\\s*CREATE\\s+TABLE\\s+(\\w+)\\.(\\w+).*");
		Pattern insert = Pattern.compile("(?is)\\s*INSERT\\s+INTO\\s+(\\w+)\\.(\\w+)\\s*(\\([^)]*\\))?\\s*VALUES\\b.*");
		try (BufferedReader index = new BufferedReader(new InputStreamReader(idx, StandardCharsets.UTF_8)); Statement st = c.createStatement()) {
			String name;
			Set<String> created = new HashSet<>();
			while ((name = index.readLine()) != null) {
				if (name.trim().isEmpty() || name.startsWith("#"))
					continue;
				for (String sql : script(name.trim())) {
					Matcher m = create.matcher(sql);
					if (m.matches()) {
						if (!exists(c, m.group(1).toUpperCase(), m.group(2).toUpperCase())) {
							st.execute(sql);
							created.add(m.group(1).toUpperCase() + "." + m.group(2).toUpperCase());
						}
						continue;
					}
					m = insert.matcher(sql);
					if (!m.matches() || created.contains(m.group(1).toUpperCase() + "." + m.group(2).toUpperCase()))
						st.execute(sql);
				}
			}
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
	}

	private static List<String> script(String name) throws java.io.IOException {
		List<String> out = new ArrayList<>();
		InputStream in = Host.class.getResourceAsStream("/ibmi/" + name);
		if (in == null)
			return out;
		StringBuilder b = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.trim().startsWith("--"))
					continue;
				b.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String s = b.toString().trim();
					out.add(substitute(s.substring(0, s.length() - 1)));
					b.setLength(0);
				}
			}
		}
		return out;
	}

	private static String substitute(String sql) {
		String user = System.getProperty(USER, "ADEXDEMO").trim().toUpperCase(Locale.ROOT);
		return sql.replace("${DATLIB}", dataLibrary()).replace("${USER}", user)
				.replace("${PWDHASH}", hash(user, System.getProperty(PASSWORD, "demo")));
	}

	public static String hash(String user, String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((user.toUpperCase(Locale.ROOT) + ":" + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d)
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean existsSchema(Connection c, String schema) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
			ps.setString(1, schema);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	static boolean exists(Connection c, String schema, String table) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
			ps.setString(1, schema);
			ps.setString(2, table);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	public static boolean existsSchema(String schema) {
		try {
			return existsSchema(raw(), clean(schema));
		} catch (SQLException e) {
			return false;
		}
	}

	public static boolean existsFile(String library, String file) {
		try {
			return exists(raw(), clean(library), clean(file));
		} catch (SQLException e) {
			return false;
		}
	}

	/** Library of the library list that holds the object, or "" when none does. Files are tables/views, other objects are in QSYS.OBJECTS. */
	public static String findLibrary(String name, String type) {
		for (String lib : libraryList())
			if (exists(lib, name, type))
				return lib;
		return "";
	}

	public static boolean exists(String library, String name, String type) {
		String t = clean(type).replace("*", "");
		if (t.isEmpty() || t.equals("FILE"))
			if (existsFile(library, name))
				return true;
		try (PreparedStatement ps = raw().prepareStatement("SELECT 1 FROM QSYS.OBJECTS WHERE LIB = ? AND NAME = ? AND (TYPE = ? OR ? = '')")) {
			ps.setString(1, clean(library));
			ps.setString(2, clean(name));
			ps.setString(3, t);
			ps.setString(4, t);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return true;
			}
			if (t.isEmpty() || t.equals("DTAARA"))
				return dataArea(library, name) != null;
		} catch (SQLException e) {
			return false;
		}
		return false;
	}

	public static String clean(String s) {
		return s == null ? "" : s.replace("\"", "").trim().toUpperCase(Locale.ROOT);
	}

	/** Value of a data area (library *LIBL searches the library list), or null when it does not exist. */
	public static String dataArea(String library, String name) throws SQLException {
		List<String> libs = library == null || clean(library).equals("*LIBL") || clean(library).equals("%LIBL%") ? libraryList() : List.of(clean(library));
		for (String lib : libs)
			try (PreparedStatement ps = raw().prepareStatement("SELECT VAL FROM QSYS.DTAARA WHERE LIB = ? AND NAME = ?")) {
				ps.setString(1, lib);
				ps.setString(2, clean(name));
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next())
						return rs.getString(1);
				}
			}
		return null;
	}

	/**
	 * On IBM i, changing a data area that does not exist fails, but this stub creates it through
	 * MERGE; with *LIBL or an empty library, a data area found on no library of the list is put in
	 * the data library.
	 */
	public static void writeDataArea(String library, String name, String value) throws SQLException {
		String lib = clean(library);
		if (lib.equals("*LIBL") || lib.isEmpty()) {
			lib = dataLibrary();
			for (String l : libraryList())
				if (dataArea(l, name) != null) {
					lib = l;
					break;
				}
		}
		try (PreparedStatement ps = raw().prepareStatement("MERGE INTO QSYS.DTAARA D USING (VALUES(?, ?, ?)) V(L, N, X) ON D.LIB = V.L AND D.NAME = V.N"
				+ " WHEN MATCHED THEN UPDATE SET D.VAL = V.X WHEN NOT MATCHED THEN INSERT (LIB, NAME, VAL) VALUES (V.L, V.N, V.X)")) {
			ps.setString(1, lib);
			ps.setString(2, clean(name));
			ps.setString(3, value);
			ps.executeUpdate();
		}
	}

	/** Checks a user profile's password; the profile (see userProfile) or null when refused. */
	public static Map<String, String> signOn(String user, String password) throws SQLException {
		Map<String, String> p = userProfile(user);
		if (p == null || password == null || !p.get("PWDHASH").equals(hash(clean(user), password)) || !"*ENABLED".equals(p.get("STATUS")))
			return null;
		return p;
	}

	/** Columns of the user profile row (USRPRF, PWDHASH, STATUS, USRCLS, SPCAUT, GRPPRF, GRPAUT, PWDEXPDAT, TEXT), trimmed; null when none. */
	public static Map<String, String> userProfile(String user) throws SQLException {
		try (PreparedStatement ps = raw().prepareStatement("SELECT * FROM QSYS.USRPRF WHERE USRPRF = ?")) {
			ps.setString(1, clean(user));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				Map<String, String> r = new HashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					r.put(rs.getMetaData().getColumnName(i), rs.getString(i) == null ? "" : rs.getString(i).trim());
				return r;
			}
		}
	}
}
