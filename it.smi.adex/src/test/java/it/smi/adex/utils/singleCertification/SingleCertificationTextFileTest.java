/*
 * Builds the single-certification text file for one supply through the job that
 * SingleCertificationUtils.getTextJob returns, then checks the file and the states it leaves. The
 * export folder is first pointed at a new temporary directory and the settings reloaded, so the
 * job writes there. One 2024 supply is seeded with A, B and Z rows and a D and an H row for each
 * of two percipients. The supply is selected through a grid viewer over an A-table content
 * provider, and the job is scheduled and joined so the checks see its finished output.
 */
package it.smi.adex.utils.singleCertification;

import static it.smi.adex.HostTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import it.smi.adex.contentproviders.singlecertification.SingleCertificationAContentProvider;
import it.smi.adex.UiTestSupport;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.CreateTextFileJob;
import it.smi.adex.utils.adexutils.SettingsUtils;

public class SingleCertificationTextFileTest {

	@Test
	public void textFileHoldsTheSupplysPercipientsAndMarksItSent() throws Exception {
		signOn();
		File dir = Files.createTempDirectory("cu").toFile();
		// The settings are read from FTPSET55F, so refreshSettings must follow this update for the
		// job to write into the temporary directory.
		exec("UPDATE {FTPSET55F} SET LILPATH = ?", dir.getPath());
		SettingsUtils.getInstance().refreshSettings();
		for (String t : new String[] { "CGU15A0F", "CGU15B0F", "CGU15D0F", "CGU15H0F", "CGU15Z0F" })
			exec("DELETE FROM {" + t + "}");
		BigDecimal y = new BigDecimal(2024);
		exec("INSERT INTO {CGU15A0F} (TIREAA, ANFOAA, TPINAA, NUFOAA, CDFIAA) VALUES ('A', ?, 'O', 1, '01234567890')", y);
		exec("INSERT INTO {CGU15B0F} (TIREBB, ANFOBB, TPINBB, NUFOBB, CDFIBB, DENOBB) VALUES ('B', ?, 'O', 1, '01234567890', 'ROSSI SPA')", y);
		exec("INSERT INTO {CGU15Z0F} (TIREZZ, ANFOZZ, TPINZZ, NUFOZZ) VALUES ('Z', ?, 'O', 1)", y);
		Object[][] perc = { { "RSSMRA80A01H501U", "ROSSI", 1000 }, { "VRDLGU70B02F205X", "VERDI", 2000 } };
		for (Object[] p : perc) {
			// The tax code goes into both CFPCDD and CFPC2DD, and the surname into COGPDD.
			exec("INSERT INTO {CGU15D0F} (TIREDD, ANFODD, TPINDD, NUFODD, CDFIDD, CFPCDD, CFPC2DD, PRCEDD, COGPDD) VALUES ('D', ?, 'O', 1, '01234567890', ?, ?, 1, ?)", y, p[0], p[0], p[1]);
			exec("INSERT INTO {CGU15H0F} (TIREHH, ANFOHH, TPINHH, NUFOHH, CDFIHH, CFPCHH, PRCEHH, C770HH, TOACHH) VALUES ('H', ?, 'O', 1, '01234567890', ?, 1, 'A', ?)", y, p[0], p[2]);
		}
		Metadata md = new Metadata();
		md.add(new ColumnMetadata("Anno", "ANFOAA", DataType.DECIMAL, false, 50));
		md.add(new ColumnMetadata("Tipo", "TPINAA", DataType.STRING, false, 50));
		md.add(new ColumnMetadata("Progressivo", "NUFOAA", DataType.DECIMAL, false, 50));
		md.add(new ColumnMetadata("Stato", "STATAA", DataType.STRING, false, 50));
		// The provider starts from an empty set and loads the A rows for the four metadata
		// columns.
		SingleCertificationAContentProvider p = new SingleCertificationAContentProvider(md, new HashSet<>());
		Shell shell = new Shell(Display.getDefault());
		GridTableViewer viewer = UiTestSupport.show(new GridTableViewer(shell), md, p);
		HashSet<SimpleRecord> sel = new HashSet<>();
		// The selection holds the first and only A record, supply 1.
		sel.add((SimpleRecord) p.getElements(null)[0]);
		Job job = SingleCertificationUtils.getTextJob("Creazione file .txt...", viewer, sel);
		job.schedule();
		// join waits for the job to end, so the file and the state updates exist before the
		// checks.
		job.join();
		shell.dispose();
		List<String> txt = Files.readAllLines(new File(SettingsUtils.getInstance().getSingleCertDirectoryPath(), CreateTextFileJob.getFileName().getName()).toPath());
		// The first character of each line gives the record order: A, B, then D and H for each
		// percipient, then Z, which makes "ABDHDHZ".
		assertEquals("ABDHDHZ", txt.stream().map(l -> l.substring(0, 1)).collect(Collectors.joining()));
		String all = String.join("", txt);
		assertTrue(all.contains("ROSSI SPA") && all.contains("RSSMRA80A01H501U") && all.contains("VRDLGU70B02F205X") && all.contains("2000"));
		// Writing the file sets the supply's A state and both D states to I.
		assertEquals("I", rows("SELECT STATAA FROM {CGU15A0F}").get(0)[0].toString().trim());
		assertEquals(2, rows("SELECT * FROM {CGU15D0F} WHERE STATDD = 'I'").size());
	}
}
