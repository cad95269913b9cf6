package it.smi.adex.workbenchtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Starts the assembled runtime (product/target/rcp, copied to target/rcp with this fragment added) with the test
 * application under the current DISPLAY and expects exit code 0: every menu perspective and view opens, or its failure
 * is listed in expected-failures.txt. Output: target/workbenchtest.log.
 */
public class WorkbenchTest {

	@Test
	public void everyMenuPerspectiveAndViewOpens() throws Exception {
		Path module = Paths.get("").toAbsolutePath(), target = module.resolve("target"), rcp = target.resolve("rcp");
		Path product = module.resolve("../../product/target/rcp").normalize();
		assertTrue("build the runtime first: " + product, Files.isDirectory(product.resolve("plugins")));
		delete(rcp);
		// not the workspace, nor the OSGi and registry caches a start of the program leaves in configuration's folders
		Path cfg = product.resolve("configuration");
		try (Stream<Path> files = Files.walk(product)) {
			for (Path p : (Iterable<Path>) files.filter(p -> !p.startsWith(product.resolve("workspace"))
					&& !(p.startsWith(cfg) && p.getNameCount() > cfg.getNameCount() + 1))::iterator)
				Files.copy(p, rcp.resolve(product.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
		}
		// the fragment (this module's classes folder, a directory bundle) joins the runtime only here
		Path ini = rcp.resolve("configuration/config.ini");
		String config = new String(Files.readAllBytes(ini), StandardCharsets.UTF_8).replace("osgi.bundles=\\\n",
				"osgi.bundles=\\\n reference:file:" + target.resolve("classes") + ",\\\n");
		assertTrue("no osgi.bundles in " + ini, config.contains(target.resolve("classes").toString()));
		Files.write(ini, config.getBytes(StandardCharsets.UTF_8));
		Path tmp = Files.createTempDirectory("adex-wbt"), log = target.resolve("workbenchtest.log");
		Files.createDirectories(tmp.resolve("home"));
		// the opener of web pages, PDFs and folders (GIO's default application): appends what it is given to launched.txt
		Path opener = tmp.resolve("opener.sh"), apps = Files.createDirectories(tmp.resolve("xdg/data/applications"));
		Files.write(opener, ("#!/bin/sh\necho \"$1\" >> '" + tmp.resolve("launched.txt") + "'\n").getBytes(StandardCharsets.UTF_8));
		opener.toFile().setExecutable(true);
		String[] types = { "x-scheme-handler/http", "x-scheme-handler/https", "application/pdf", "inode/directory" };
		Files.write(apps.resolve("wbt-opener.desktop"), ("[Desktop Entry]\nType=Application\nName=Opener\nExec=" + opener + " %u\nMimeType="
				+ String.join(";", types) + ";\n").getBytes(StandardCharsets.UTF_8));
		Files.write(Files.createDirectories(tmp.resolve("xdg/config")).resolve("mimeapps.list"),
				("[Default Applications]\n" + String.join("=wbt-opener.desktop\n", types) + "=wbt-opener.desktop\n").getBytes(StandardCharsets.UTF_8));
		ProcessBuilder run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dadex.host.dir=" + tmp.resolve("host"), "-Duser.home=" + tmp.resolve("home"),
				"-Dadex.workbenchtest.expected=" + module.resolve("expected-failures.txt"), "-Dadex.workbenchtest.seed=" + module.resolve("seed.sql"),
				"-Dadex.workbenchtest.launched=" + tmp.resolve("launched.txt"),
				"-jar", rcp.resolve("plugins/org.eclipse.equinox.launcher.jar").toString(), "-clean", "-consoleLog", "-nosplash",
				"-data", tmp.resolve("workspace").toString(), "-application", "it.smi.adex.workbenchtest")
				.redirectErrorStream(true).redirectOutput(log.toFile());
		run.environment().put("XDG_DATA_HOME", tmp.resolve("xdg/data").toString());
		run.environment().put("XDG_CONFIG_HOME", tmp.resolve("xdg/config").toString());
		Process p = run.start();
		boolean ended = p.waitFor(25, TimeUnit.MINUTES);
		if (!ended)
			p.destroyForcibly().waitFor();
		for (String line : Files.readAllLines(log, StandardCharsets.ISO_8859_1))
			if (line.startsWith("[wbt] "))
				System.out.println(line);
		delete(tmp);
		assertTrue("the workbench test did not end, see " + log, ended);
		assertEquals("failures not in expected-failures.txt, see " + log, 0, p.exitValue());
	}

	private static void delete(Path dir) throws Exception {
		if (Files.exists(dir))
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
	}
}
