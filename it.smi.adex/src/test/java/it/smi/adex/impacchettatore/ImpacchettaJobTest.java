/*
 * Tests the packager in two steps. The first opens ImpacchettaShell from a project folder of a
 * temporary workspace and reads its widgets through UiTestSupport.field, checking the product
 * version, the installer's change lists and unlock code, and which plug-ins changed since their
 * export. It then presses the packaging button with a folder that does not exist. The second
 * drives ImpacchettaJob.zippaDistro over temporary distribution and JRE folders, then checks the
 * resulting zips and the outcome recorded for each action by a listener.
 */
package it.smi.adex.impacchettatore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import it.smi.adex.UiTestSupport;
import it.smi.adex.utils.ExitCompliantConfirmDialog;

/** The packager's window on its developer workspace, and its folder and zip work: JREs copied into the distributions, one zip per distribution. */
public class ImpacchettaJobTest {

	/**
	 * Opened as its main does, from a project of the workspace: the product's version, the installer's change lists
	 * and unlock code, and the plug-ins below the product's version with files changed since their last export.
	 */
	@Test
	public void theWindowShowsTheReleaseAndThePluginsChangedSinceTheirExport() throws Exception {
		Path ws = Files.createTempDirectory("workspace");
		// The product file sets the release version, 3.12.0.
		Files.write(Files.createDirectories(ws.resolve("it.smi.adex")).resolve("product.product"), "<product version=\"3.12.0\"/>".getBytes());
		plugin(ws, "it.smi.adex", "3.12.0");
		// The installer is at 7.1.3, while the change-log keys below use 7.1.0; the window is
		// expected to show the 7.1.0 entries and unlock code.
		plugin(ws, "it.smi.adex.installer", "7.1.3");
		Files.write(Files.createDirectories(ws.resolve("it.smi.adex.installer/resources_installer/rpg")).resolve("changeLog.properties"),
				"PGM_7.1.0=FTPA,FTPE\nTABLE_7.1.0=FTPSET55F\nEXIT_7.1.0=FTPAEXITIN\n".getBytes());
		// The help plug-in is below the product's version, so its newer files must be reported.
		plugin(ws, "it.smi.adex.help", "3.11.0");
		Files.write(ws.resolve("it.smi.adex.help/guide.pdf"), "changed".getBytes()); // after its export (none recorded: 2018)
		Files.write(ws.resolve("it.smi.adex/changed.txt"), "changed".getBytes()); // at the product's version: not reported
		// user.dir points at the project folder only while the window is created and opened;
		// finally restores it even if opening throws.
		String dir = System.getProperty("user.dir");
		System.setProperty("user.dir", ws.resolve("it.smi.adex").toString());
		ImpacchettaShell window = new ImpacchettaShell(new Shell(Display.getDefault()));
		try {
			window.create();
			// With blocking off, open returns at once instead of running the event loop, so the
			// test can read the widgets.
			window.setBlockOnOpen(false);
			window.open();
		} finally {
			System.setProperty("user.dir", dir);
		}
		assertEquals("3.12.0", ((Text) UiTestSupport.field(window, "prodVersionTxt")).getText());
		assertEquals("FTPA,FTPE", ((Text) UiTestSupport.field(window, "rpgListTxt")).getText());
		assertEquals("FTPSET55F", ((Text) UiTestSupport.field(window, "fileListTxt")).getText());
		assertEquals("FTPAEXITIN", ((Text) UiTestSupport.field(window, "exitListTxt")).getText());
		assertEquals(ExitCompliantConfirmDialog.getUnlockCode("7.1.0"), ((Text) UiTestSupport.field(window, "unlockCodeTxt")).getText());
		String[] changed = ((List) UiTestSupport.field(window, "listaPlug")).getItems();
		// Exactly one entry, naming both the plug-in and the changed file.
		assertTrue(changed.length == 1 && changed[0].contains("it.smi.adex.help") && changed[0].contains("guide.pdf"));
		Label messages = (Label) UiTestSupport.field(window, "messages");
		// The message warns that there are changes that will not be released.
		assertTrue(messages.getText().contains("modifiche che non verranno rilasciate"));
		((Text) UiTestSupport.field(window, "impPathTxt")).setText(ws.resolve("missing").toString()); // packaging into no folder
		((Button) UiTestSupport.field(window, "impButton")).notifyListeners(SWT.Selection, new Event());
		// Packaging into a folder that does not exist stops with this message, as spelled in the
		// code.
		assertEquals("Il percorso non esite", messages.getText());
		window.close();
	}

	private static void plugin(Path ws, String name, String version) throws Exception {
		Path manifest = Files.write(Files.createDirectories(ws.resolve(name).resolve("META-INF")).resolve("MANIFEST.MF"),
				("Manifest-Version: 1.0\nBundle-SymbolicName: " + name + "\nBundle-Version: " + version + "\n").getBytes());
		// Modified time 0 makes every file written later count as changed since the export.
		manifest.toFile().setLastModified(0); // released with the first delivery
	}

	@Test
	public void zippaDistroCopiesTheJresAndZipsEveryDistribution() throws Exception {
		Path base = Files.createTempDirectory("distro");
		Path jres = Files.createTempDirectory("jre");
		// Three JRE folders, each with a bin/java file holding its own name.
		for (String jre : new String[] { "jre32", "jre64", "jreMac" })
			Files.write(Files.createDirectories(jres.resolve(jre).resolve("bin")).resolve("java"), jre.getBytes());
		// One folder per distribution, each holding its product folder with a fiscality.ini.
		for (String distro : ImpacchettaJob.getDistroList())
			Files.write(Files.createDirectories(base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro).resolve(ImpacchettaJob.ProductName)).resolve("fiscality.ini"), distro.getBytes());
		Map<Integer, Boolean> results = new HashMap<>();
		ImpacchettaJob job = new ImpacchettaJob();
		// Only endAction matters: it records each action's outcome by index.
		job.addListner(new ActionProgressListner() {
			public void startAction(int actionIndex, int subActionNumber) { }
			public void updateAction(int actionIndex, int actualSubAction) { }
			public void endAction(int actionIndex, boolean esito) { results.put(actionIndex, esito); }
			public void initActions(String[] actionList) { }
			public void endJob() { }
		});
		// Version "3.12.0" yields zip names starting "fiscality0312_".
		job.zippaDistro(base.toString(), "3.12.0", jres.toString(), false, false);

		try (ZipFile win64 = new ZipFile(base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve("fiscality0312_win32.win32.x86_64.zip").toFile());
				ZipFile linux = new ZipFile(base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve("fiscality0312_linux.gtk.x86_64.zip").toFile())) {
			// The 64-bit Windows zip holds the copied JRE under jre/ and the product files at its
			// root.
			assertTrue(win64.getEntry("jre/bin/java") != null && win64.getEntry("fiscality.ini") != null);
			assertTrue(linux.getEntry("fiscality.ini") != null);
		}
		// Actions 5 and 8 must succeed; action 7 must end with false, and unboxing throws
		// NullPointerException if it never ended.
		assertEquals(Boolean.TRUE, results.get(5));
		assertEquals(Boolean.TRUE, results.get(8));
		assertFalse(results.get(7)); // the Mac tar needs 7za.exe, which is not here: its own error path
	}
}
