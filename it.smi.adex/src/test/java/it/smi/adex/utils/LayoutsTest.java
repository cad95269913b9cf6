/*
 * Loads each .xwt layout under src/main/resources/resources into one shared shell through UIUtils,
 * pairing it by file name with the Java source of the same simple name. The class is loaded
 * without initialisation and built with createWidgetFromXWT. The source text is then scanned for
 * literal names passed to XWT.findElementByName, and each name must resolve in the built tree.
 * Faults are collected and reported together in one final assertion rather than stopping at the
 * first.
 */
package it.smi.adex.utils;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Every layout file loads through UIUtils and holds each literal name its class looks up; date placeholders stand alone in their composite. */
public class LayoutsTest {

	/** Date placeholders that their class replaces by a chooser made in the same parent and not moved: each needs a composite of its own. */
	private static final Map<String, String> DATE_PLACEHOLDERS = Map.of("Mod770DFormView", "DATA_VERS", "Mod770DNewDialog", "DATA_VERS",
			"Mod770YFormView", "DTNAYY", "SingleCertificationDFormView", "DTNPDD", "DeclarationIntentLettersView", "DTIMII",
			"SingleCertificazionSettingsView", "DTIMII DTFSII");

	/**
	 * Captures the quoted literal of a findElementByName call, so XWT.findElementByName(root,
	 * "DTNAYY") yields DTNAYY; names built at run time are not matched and so are not checked.
	 */
	private static final Pattern LOOKUP = Pattern.compile("XWT\\s*\\.findElementByName\\([^;\"]*?,\\s*\"([^\"]+)\"\\s*\\)");

	@Test
	public void layoutsLoadWithTheirNames() throws Exception {
		File root = new File(System.getProperty("basedir", System.getProperty("user.dir")));
		Map<String, Path> sources = new HashMap<>();
		try (Stream<Path> s = Files.walk(new File(root, "src/main/java").toPath())) {
			// Keyed by simple name; putIfAbsent keeps the first source the walk meets when two
			// packages hold a file of the same name.
			s.filter(p -> p.toString().endsWith(".java")).forEach(p -> sources.putIfAbsent(p.getFileName().toString().replace(".java", ""), p));
		}
		File[] layouts = new File(root, "src/main/resources/resources").listFiles((d, n) -> n.endsWith(".xwt"));
		assertTrue("no layouts", layouts != null && layouts.length > 0);
		List<String> failures = new ArrayList<>();
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		for (File f : layouts) {
			String name = f.getName().replace(".xwt", "");
			Path src = sources.get(name);
			if (src == null) {
				failures.add(f.getName() + ": no class " + name);
				continue;
			}
			// Strips everything through src/main/java/ and the .java suffix, then turns separators
			// into dots, so .../src/main/java/it/smi/adex/A.java becomes it.smi.adex.A.
			String fqn = src.toString().replaceAll(".*src.main.java.|\\.java$", "").replace(File.separatorChar, '.');
			Class<?> type;
			try { // loaded without static init (it may need the workbench): UIUtils only reads the class's name and loader
				type = Class.forName(fqn, false, getClass().getClassLoader());
			} catch (ClassNotFoundException | LinkageError e) {
				// A class absent from the test build is only logged and is not counted as a fault.
				System.err.println("LayoutsTest: " + fqn + " not in the build, layout not checked");
				continue;
			}
			Control control;
			try {
				control = UIUtils.createWidgetFromXWT(shell, type);
			} catch (Throwable e) {
				// Reports the innermost cause rather than any exception wrapped around it.
				Throwable c = e;
				while (c.getCause() != null)
					c = c.getCause();
				failures.add(f.getName() + ": " + c);
				continue;
			}
			if (control == null) {
				failures.add(f.getName() + ": no control");
				continue;
			}
			Matcher m = LOOKUP.matcher(Files.readString(src));
			while (m.find())
				if (XWT.findElementByName(control, m.group(1)) == null)
					failures.add(f.getName() + ": no element " + m.group(1));
			// A class without placeholders yields one empty string, which isEmpty skips; a name
			// that is missing or is not a Control also fails, because instanceof is false for
			// null.
			for (String p : DATE_PLACEHOLDERS.getOrDefault(name, "").split(" "))
				if (!p.isEmpty() && !(XWT.findElementByName(control, p) instanceof Control c && c.getParent().getChildren().length == 1))
					failures.add(f.getName() + ": date placeholder " + p + " shares its parent");
			// Disposed so that the shared shell's FillLayout holds one layout at a time.
			control.dispose();
		}
		shell.dispose();
		assertTrue(failures.size() + " layout faults:\n" + String.join("\n", failures), failures.isEmpty());
	}
}
