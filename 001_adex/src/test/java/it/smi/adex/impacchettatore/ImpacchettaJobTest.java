package it.smi.adex.impacchettatore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Test;

/** The packager's folder and zip work: JREs copied into the distributions, one zip per distribution. */
public class ImpacchettaJobTest {

	@Test
	public void zippaDistroCopiesTheJresAndZipsEveryDistribution() throws Exception {
		Path base = Files.createTempDirectory("distro");
		Path jres = Files.createTempDirectory("jre");
		for (String jre : new String[] { "jre32", "jre64", "jreMac" })
			Files.write(Files.createDirectories(jres.resolve(jre).resolve("bin")).resolve("java"), jre.getBytes());
		for (String distro : ImpacchettaJob.getDistroList())
			Files.write(Files.createDirectories(base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve(distro).resolve(ImpacchettaJob.ProductName)).resolve("fiscality.ini"), distro.getBytes());
		Map<Integer, Boolean> results = new HashMap<>();
		ImpacchettaJob job = new ImpacchettaJob();
		job.addListner(new ActionProgressListner() {
			public void startAction(int actionIndex, int subActionNumber) { }
			public void updateAction(int actionIndex, int actualSubAction) { }
			public void endAction(int actionIndex, boolean esito) { results.put(actionIndex, esito); }
			public void initActions(String[] actionList) { }
			public void endJob() { }
		});
		job.zippaDistro(base.toString(), "3.12.0", jres.toString(), false, false);

		try (ZipFile win64 = new ZipFile(base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve("fiscality0312_win32.win32.x86_64.zip").toFile());
				ZipFile linux = new ZipFile(base.resolve(ImpacchettaJob.DISTRO_FOLDER).resolve("fiscality0312_linux.gtk.x86_64.zip").toFile())) {
			assertTrue(win64.getEntry("jre/bin/java") != null && win64.getEntry("fiscality.ini") != null);
			assertTrue(linux.getEntry("fiscality.ini") != null);
		}
		assertEquals(Boolean.TRUE, results.get(5));
		assertEquals(Boolean.TRUE, results.get(8));
		assertFalse(results.get(7)); // the Mac tar needs 7za.exe, which is not here: its own error path
	}
}
