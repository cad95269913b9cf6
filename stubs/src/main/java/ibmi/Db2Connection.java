// Stand-in for the IBM i host: the JDBC connection through which all SQL passes, rewriting DB2 for i syntax the engine lacks.
package ibmi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Db2Connection {
	private static final Set<String> FUNCS = Set.of("CHAR", "DATE", "DECIMAL", "DEC", "INT", "INTEGER", "DIGITS", "SUBSTR", "SUBSTRING");
	private static final Pattern CREATE_ALIAS = Pattern.compile("(?is)\\s*CREATE\\s+ALIAS\\s+QTEMP\\.(\\w+)\\s+FOR\\s+(\\w+)\\.(\\w+)\\s*\\(\\s*(\\w+)\\s*\\)\\s*");
	private static final Pattern DROP_ALIAS = Pattern.compile("(?is)\\s*DROP\\s+ALIAS\\s+QTEMP\\.(\\w+)\\s*");
	private static final Pattern DDL = Pattern.compile("(?is)\\s*(CREATE|ALTER|DROP|DECLARE|SET)\\b.*");
	private static final Pattern COLUMN = Pattern.compile("(?:\"?\\w+\"?\\.)?\"?(\\w+)\"?");

	private Db2Connection() {
	}

	static Connection wrap(Connection c, boolean shared) {
		Connection[] self = new Connection[1];
		self[0] = (Connection) Proxy.newProxyInstance(Db2Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
			String n = m.getName();
			if (n.equals("close") && shared)
				return null;
			if ((n.equals("prepareStatement") || n.equals("prepareCall") || n.equals("nativeSQL")) && a[0] instanceof String)
				a[0] = rewrite((String) a[0]);
			Object r = call(m, c, a);
			if (r instanceof Statement && !(r instanceof PreparedStatement))
				return statement((Statement) r, self[0]);
			if (n.equals("prepareStatement"))
				return prepared((PreparedStatement) r);
			return r;
		});
		return self[0];
	}

	/** As the host's driver, executeBatch with nothing batched runs nothing and answers no counts (the engine refuses it). */
	private static PreparedStatement prepared(PreparedStatement s) {
		int[] batched = { 0 };
		InvocationHandler h = (p, m, a) -> {
			String n = m.getName();
			if (n.equals("addBatch"))
				batched[0]++;
			else if (n.equals("clearBatch"))
				batched[0] = 0;
			else if (n.equals("executeBatch")) {
				if (batched[0] == 0)
					return new int[0];
				batched[0] = 0;
			}
			return call(m, s, a);
		};
		return (PreparedStatement) Proxy.newProxyInstance(Db2Connection.class.getClassLoader(), new Class<?>[] { PreparedStatement.class }, h);
	}

	private static Statement statement(Statement s, Connection owner) {
		InvocationHandler h = (p, m, a) -> {
			String n = m.getName();
			if (n.equals("getConnection"))
				return owner;
			if ((n.startsWith("execute") || n.equals("addBatch")) && a != null && a.length > 0 && a[0] instanceof String)
				a[0] = rewrite((String) a[0]);
			return call(m, s, a);
		};
		return (Statement) Proxy.newProxyInstance(Db2Connection.class.getClassLoader(), new Class<?>[] { Statement.class }, h);
	}

	private static Object call(java.lang.reflect.Method m, Object target, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** DB2 for i to engine SQL: QTEMP aliases become views, infix CONCAT becomes ||, CHAR/DATE/DECIMAL/DEC/INT become casts, DIGITS gets the column's precision, SUBSTR of a numeric column is numeric. */
	public static String rewrite(String sql) {
		Matcher m = CREATE_ALIAS.matcher(sql);
		if (m.matches()) {
			String member = m.group(4).toUpperCase(Locale.ROOT), file = m.group(3).toUpperCase(Locale.ROOT);
			String table = !member.equals(file) && Host.existsFile(m.group(2), file + "__" + member) ? file + "__" + member : file;
			return "CREATE VIEW QTEMP." + m.group(1) + " AS SELECT * FROM " + m.group(2) + "." + table;
		}
		m = DROP_ALIAS.matcher(sql);
		if (m.matches())
			return "DROP VIEW QTEMP." + m.group(1);
		if (DDL.matcher(sql).matches())
			return sql;
		return functions(sql);
	}

	private static String functions(String s) {
		StringBuilder out = new StringBuilder();
		String last = null;
		int i = 0, n = s.length();
		while (i < n) {
			char ch = s.charAt(i);
			if (ch == '\'' || ch == '"') {
				int j = i + 1;
				while (j < n && (s.charAt(j) != ch || (j + 1 < n && s.charAt(j + 1) == ch && j++ > 0)))
					j++;
				out.append(s, i, Math.min(j + 1, n));
				i = j + 1;
				last = ch == '"' ? "\"" : null;
				continue;
			}
			if (Character.isLetter(ch) || ch == '_' || ch == '#' || ch == '$' || ch == '@') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_#$@".indexOf(s.charAt(j)) >= 0))
					j++;
				String w = s.substring(i, j), W = w.toUpperCase(Locale.ROOT);
				int k = j;
				while (k < n && Character.isWhitespace(s.charAt(k)))
					k++;
				boolean paren = k < n && s.charAt(k) == '(';
				boolean qualified = out.length() > 0 && out.charAt(out.length() - 1) == '.';
				if (W.equals("CONCAT") && !paren) {
					out.append("||");
					i = j;
					last = null;
					continue;
				}
				int end = paren && !qualified && !"AS".equals(last) && FUNCS.contains(W) ? close(s, k) : -1;
				if (end > 0) {
					List<String> args = new ArrayList<>();
					for (String arg : split(s.substring(k + 1, end)))
						args.add(functions(arg).trim());
					out.append(replace(W, args));
					i = end + 1;
					last = null;
					continue;
				}
				out.append(w);
				last = W;
				i = j;
				continue;
			}
			if (Character.isDigit(ch)) {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.'))
					j++;
				out.append(s, i, j);
				i = j;
				last = null;
				continue;
			}
			out.append(ch);
			if (!Character.isWhitespace(ch))
				last = null;
			i++;
		}
		return out.toString();
	}

	private static String replace(String f, List<String> a) {
		String x = a.isEmpty() ? "NULL" : a.get(0);
		switch (f) {
		case "CHAR":
			return a.size() > 1 && a.get(1).matches("\\d+") ? "CAST(" + x + " AS CHAR(" + a.get(1) + "))" : "CAST(" + x + " AS VARCHAR(32672))";
		case "DATE":
			return "CAST(" + x + " AS DATE)";
		case "INT":
		case "INTEGER":
			return "CAST(" + x + " AS INTEGER)";
		case "DIGITS":
			// DB2 for i's DIGITS always pads to its argument's precision, but here only a plain
			// column name found in INFORMATION_SCHEMA is padded; any other argument gets precision
			// and scale 0, so its digits come back unpadded.
			return "PUBLIC.DIGITS(" + x + ", " + precision(x) + ")";
		case "SUBSTR":
		case "SUBSTRING":
			String sub = "SUBSTR(" + String.join(", ", a) + ")";
			return precision(x).equals("0, 0") ? sub : "CAST(SUBSTR(CAST(" + x + " AS VARCHAR(31))" + sub.substring(7 + x.length()) + " AS DECIMAL(31,0))";
		default:
			return "CAST(" + x + " AS DECIMAL(" + (a.size() > 1 ? a.get(1) : "15") + "," + (a.size() > 2 ? a.get(2) : "0") + "))";
		}
	}

	/** Precision and scale of a column argument (by column name), "0, 0" (no padding) when unknown. */
	private static String precision(String arg) {
		Matcher m = COLUMN.matcher(arg);
		if (m.matches())
			try (PreparedStatement ps = Host.raw().prepareStatement("SELECT NUMERIC_PRECISION, NUMERIC_SCALE FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME = ?"
					+ " AND NUMERIC_PRECISION IS NOT NULL AND TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') FETCH FIRST 1 ROWS ONLY")) {
				ps.setString(1, m.group(1).toUpperCase(Locale.ROOT));
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next())
						return rs.getInt(1) + ", " + rs.getInt(2);
				}
			} catch (SQLException e) {
				// unknown column: no padding
			}
		return "0, 0";
	}

	private static int close(String s, int open) {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				int j = s.indexOf(c, i + 1);
				if (j < 0)
					return -1;
				i = j;
			} else if (c == '(')
				depth++;
			else if (c == ')' && --depth == 0)
				return i;
		}
		return -1;
	}

	private static List<String> split(String s) {
		List<String> r = new ArrayList<>();
		int depth = 0, from = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				int j = s.indexOf(c, i + 1);
				i = j < 0 ? s.length() : j;
			} else if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (c == ',' && depth == 0) {
				r.add(s.substring(from, i));
				from = i + 1;
			}
		}
		r.add(s.substring(from));
		return r;
	}
}
