// Stand-in for IBM Toolbox for Java (jt400): runs CL commands on the host stand-in. The data commands work on its
// database (CPYF ... MBROPT(*REPLACE|*ADD), CLRPFM, CRTLIB, DLTF, CHGDTAARA); any other command is refused with a message.
package com.ibm.as400.access;

import ibmi.Host;

import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandCall {
	private AS400 system;
	private String command;
	private AS400Message[] messageList = new AS400Message[0];

	public CommandCall(AS400 system) {
		this.system = system;
	}

	public CommandCall(AS400 system, String command) {
		this(system);
		this.command = command;
	}

	public AS400 getSystem() {
		return system;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public AS400Message[] getMessageList() {
		return messageList;
	}

	public boolean run() throws AS400SecurityException {
		return run(command);
	}

	public boolean run(String command) throws AS400SecurityException {
		this.command = command;
		String c = command.trim().toUpperCase();
		String verb = c.split("[\\s(]")[0];
		// Opens a Host connection without signing the system on. jt400 connects and authenticates
		// the system first, which can throw AS400SecurityException.
		try (Connection con = Host.newConnection(); Statement st = con.createStatement()) {
			switch (verb) {
			case "CPYF":
				String from = file(c, "FROMFILE"), to = file(c, "TOFILE");
				if (!"*ADD".equals(param(c, "MBROPT")))
					st.executeUpdate("DELETE FROM " + to);
				st.executeUpdate("INSERT INTO " + to + " SELECT * FROM " + from);
				break;
			case "CLRPFM":
				st.executeUpdate("DELETE FROM " + file(c, "FILE"));
				break;
			case "DLTF":
				st.execute("DROP TABLE " + file(c, "FILE"));
				break;
			case "CRTLIB":
				st.execute("CREATE SCHEMA " + param(c, "LIB") + " AUTHORIZATION DBA");
				break;
			case "CHGDTAARA":
				String[] d = param(c, "DTAARA").split("/");
				String value = command.replaceFirst("(?is).*VALUE\\('?(.*?)'?\\)\\s*$", "$1");
				Host.writeDataArea(d.length > 1 ? d[0] : "*LIBL", d[d.length - 1], value);
				break;
			default:
				messageList = new AS400Message[] { new AS400Message("CPD0030", "Command " + verb + " not found on this host.") };
				return false;
			}
			messageList = new AS400Message[] { new AS400Message("CPC0000", "Command " + verb + " completed.") };
			return true;
		} catch (Exception e) {
			// Any failure here becomes a CPF9999 message and false. jt400 returns false when the
			// command itself fails, but throws on connection or I/O errors.
			messageList = new AS400Message[] { new AS400Message("CPF9999", e.getMessage()) };
			return false;
		}
	}

	private static String param(String c, String key) {
		Matcher m = Pattern.compile("\\b" + key + "\\(\\s*([^)]*?)\\s*\\)").matcher(c);
		return m.find() ? m.group(1) : "";
	}

	private static String file(String c, String key) {
		String f = param(c, key);
		return f.contains("/") ? f.replace('/', '.') : Host.findLibrary(f, "FILE") + "." + f;
	}
}
