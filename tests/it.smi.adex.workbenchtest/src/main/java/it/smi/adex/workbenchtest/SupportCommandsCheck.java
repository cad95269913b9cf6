package it.smi.adex.workbenchtest;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.Command;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.osgi.framework.FrameworkUtil;

import it.smi.adex.commands.ZipLogCommand;
import it.smi.palmax.logging.LoggingUtils;

/**
 * The support commands of the Help menu, run through the command registry as the menu runs them: every help command
 * hands its page or guide to the system's opener (WorkbenchTest makes a script the opener of web pages, PDFs and
 * folders; it appends what it is given to the file named by adex.workbenchtest.launched), and the log export saves
 * the log in the zip named in its save dialog (filled in with xdotool) and opens the zip's folder.
 */
class SupportCommandsCheck {

	private static final String HELP = "it.smi.adex.commands.Help", SAVE_TITLE = "Salva log con nome";
	private final ViewsCheck views;
	private final Path launched = Paths.get(System.getProperty("adex.workbenchtest.launched"));

	SupportCommandsCheck(ViewsCheck views) {
		this.views = views;
	}

	void run() {
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		TreeSet<String> help = new TreeSet<>();
		for (Command c : commands.getDefinedCommands())
			if (c.getId().startsWith(HELP))
				help.add(c.getId());
		check("help commands", help.size() == 15 ? null : "15 help commands expected, registered: " + help);
		for (String id : help)
			check(id, () -> {
				String opened = execute(id);
				if (opened == null)
					return "nothing opened";
				if (id.endsWith("HelpIXCommand"))
					return opened.endsWith("/doc/GuidaIX.pdf") && new File(path(opened)).isFile() ? null : "not the IX guide: " + opened;
				String version = "Rilascio_versione_" + FrameworkUtil.getBundle(ZipLogCommand.class).getVersion();
				if (id.endsWith("HelpLastUpdate") && !opened.endsWith(version))
					return "not the notes of this version (" + version + "): " + opened;
				return opened.startsWith("https://") ? null : "not a web page: " + opened;
			});
		check("it.smi.adex.commands.ZipLogCommand", this::exportLog);
	}

	/** The log export, its save dialog answered with a zip path in a new folder: the zip holds the log, the folder is opened. */
	private String exportLog() throws Exception {
		String marker = "workbench test log export " + System.nanoTime();
		Logger.getLogger(getClass()).info(marker); // before the export's first look at the log: the log is written from the start
		Path log = Paths.get(new URI(LoggingUtils.getLogPath().toString())).resolve(LoggingUtils.getLogFileName());
		Path zip = Files.createTempDirectory(Paths.get(System.getProperty("user.home")), "log-export").resolve("log.zip");
		if (xdotool(5, "version") != 0)
			return "xdotool, which answers the save dialog, does not run";
		Thread typist = new Thread(() -> { // types the path, then saves once GTK has taken every key; a dialog left open is closed
			for (int i = 0; i < 5 && !Files.exists(zip) && xdotool(90, "search", "--sync", "--onlyvisible", "--name", SAVE_TITLE) == 0; i++) {
				pause(1000);
				xdotool(30, "search", "--onlyvisible", "--name", SAVE_TITLE, "windowfocus", "--sync", "%1", "key", "ctrl+a", "type", zip.toString());
				pause(3000);
				xdotool(5, "search", "--onlyvisible", "--name", SAVE_TITLE, "windowfocus", "%1", "key", "Return");
				pause(2000);
			}
			xdotool(5, "search", "--onlyvisible", "--name", SAVE_TITLE, "windowfocus", "%1", "key", "Escape");
		});
		typist.setDaemon(true);
		typist.start();
		String opened = execute("it.smi.adex.commands.ZipLogCommand");
		if (!Files.exists(zip))
			return "no zip saved (xdotool answers the save dialog)";
		try (ZipFile z = new ZipFile(zip.toFile())) {
			ZipEntry e = z.getEntry(log.getFileName().toString());
			if (e == null || !new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).contains(marker))
				return "the zip does not hold the log " + log + " with its last line";
		}
		return opened != null && path(opened).equals(zip.getParent().toString()) ? null : "the zip's folder not opened: " + opened;
	}

	/** Runs a command as its menu entry does and returns what it handed to the opener (waits up to 10 s), or null. */
	private String execute(String id) throws Exception {
		int before = lines().size();
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
		Display display = Display.getCurrent();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			List<String> now = lines();
			if (now.size() > before)
				return now.get(now.size() - 1);
			if (!display.readAndDispatch())
				Thread.sleep(50);
		}
		return null;
	}

	private List<String> lines() throws Exception {
		return Files.exists(launched) ? Files.readAllLines(launched) : new ArrayList<>();
	}

	private static String path(String opened) {
		return opened.startsWith("file:") ? Paths.get(URI.create(opened)).toString() : opened;
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	private static int xdotool(int seconds, String... args) {
		List<String> cmd = new ArrayList<>(List.of("xdotool"));
		cmd.addAll(List.of(args));
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor(seconds, TimeUnit.SECONDS))
				return p.exitValue();
			p.destroyForcibly();
		} catch (Exception e) {
			System.out.println("[wbt] xdotool: " + e);
		}
		return -1;
	}

	private void check(String id, Callable<String> step) {
		String reason;
		try {
			reason = step.call();
		} catch (Throwable t) {
			reason = "thrown: " + t;
		}
		check(id, reason);
	}

	private void check(String id, String reason) {
		if (reason == null)
			System.out.println("[wbt] OK command " + id);
		else
			views.unexpected("command " + id + " " + reason);
	}
}
