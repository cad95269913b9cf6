/*
 * Runs the declaration-of-intent letters text file job against the host tables and checks the
 * written file and the table updates it leaves. The first test seeds one A row, one Z row and
 * three B letters, selects two letters through a content provider shown in a grid viewer, runs the
 * job from DeclarationIntentUtils.getTextJob and reads the file back from the letters directory in
 * the settings. The second test calls insertTypeB on the older text file action by reflection and
 * checks the operation flags it writes into a B record.
 */
package it.smi.adex.utils.declarationIntent;

import static it.smi.adex.HostTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import it.smi.adex.contentproviders.DeclarationIntentLettersSendReceiveContentProvider;
import it.smi.adex.UiTestSupport;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.CreateTextFileJob;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.CreateTextFileAction_;

public class DeclarationIntentTextFileTest {

	@Test
	public void textFileHoldsTheChosenLettersOfThisRun() throws Exception {
		signOn();
		// The temporary directory is written into LILPATH, and refreshSettings rereads the
		// settings so that getLettIntDirectoryPath, used at the end to find the file, reflects the
		// update.
		File dir = Files.createTempDirectory("li").toFile();
		exec("UPDATE {FTPSET55F} SET LILPATH = ?", dir.getPath());
		SettingsUtils.getInstance().refreshSettings();
		// Emptying the four tables makes the file's record sequence and the final row counts
		// depend only on the rows seeded below.
		for (String t : new String[] { "CGI15A0F", "CGI15B0F", "CGI15Z0F", "CGI15I0F" })
			exec("DELETE FROM {" + t + "}");
		BigDecimal today = SettingsUtils.getBDToday(), nufo = new BigDecimal(6);
		// NUFOII starts at 5 while the A and Z rows carry 6; the asserts at the end expect NUFOII
		// to become 6 and the two sent letters to carry NUFOBB 6.
		exec("INSERT INTO {CGI15I0F} (NUFOII) VALUES (5)");
		exec("INSERT INTO {CGI15A0F} (TIREAA, CDFIAA, NUFOAA, DTESAA) VALUES ('A', '01234567890', ?, ?)", nufo, today);
		exec("INSERT INTO {CGI15Z0F} (TIREZZ, NUFOZZ, DTESZZ) VALUES ('Z', ?, ?)", nufo, today);
		// Each row fills NPROBB, NONPBB, DENFBB, IM01BB, DIINBB and PRT1BB in that order; only
		// letter 2 has DIINBB 1 and a nonzero PRT1BB, and letter 3 is the one left out of the
		// selection.
		Object[][] letters = { { 1, "2024/1", "ALFA SRL", 50000, 0, 0 }, { 2, "2024/2", "BETA SPA", 80000, 1, new BigDecimal("25031012345678901") }, { 3, "2024/3", "GAMMA SNC", 1000, 0, 0 } };
		for (Object[] l : letters)
			exec("INSERT INTO {CGI15B0F} (TIREBB, LTRTBB, NPROBB, NONPBB, DENFBB, IM01BB, DIINBB, PRT1BB, STATBB) VALUES ('B', 'A', ?, ?, ?, ?, ?, ?, 'E')", l);
		Metadata md = new Metadata();
		md.add(new ColumnMetadata("Lettera", "LTRTBB", DataType.STRING, false, 50));
		md.add(new ColumnMetadata("Numero", "NPROBB", DataType.DECIMAL, false, 50));
		md.add(new ColumnMetadata("Stato", "STATBB", DataType.STRING, false, 50));
		DeclarationIntentLettersSendReceiveContentProvider p = new DeclarationIntentLettersSendReceiveContentProvider(md, new HashSet<>());
		Shell shell = new Shell(Display.getDefault());
		GridTableViewer viewer = UiTestSupport.show(new GridTableViewer(shell), md, p);
		HashSet<SimpleRecord> sel = new HashSet<>();
		// Every record the provider returns goes into the selection except NPROBB 3, so the job
		// gets letters 1 and 2.
		for (Object r : p.getElements(null))
			if (!((SimpleRecord) r).get("NPROBB").toString().equals("3"))
				sel.add((SimpleRecord) r);
		HashMap<String, Boolean> flags = new HashMap<>();
		// ESPOBB is the only one of the six flags set to true; after the run letter 1 is expected
		// to hold ESPOBB 1 and CADIBB 0.
		for (String f : new String[] { "CADIBB", "ESPOBB", "CEINBB", "CESMBB", "OPASBB", "OPSTBB" })
			flags.put(f, f.equals("ESPOBB"));
		Job job = DeclarationIntentUtils.getTextJob("Creazione file .txt...", viewer, sel, flags);
		job.schedule();
		// join blocks until the scheduled job ends, so the file and the table updates exist before
		// anything is read.
		job.join();
		shell.dispose();
		List<String> txt = Files.readAllLines(new File(SettingsUtils.getInstance().getLettIntDirectoryPath(), CreateTextFileJob.getFileName().getName()).toPath());
		// The first character of each line gives the sequence A, B, B, Z: one B per selected
		// letter, so selecting letter 3 or dropping the Z record changes the string.
		assertEquals("ABBZ", txt.stream().map(l -> l.substring(0, 1)).collect(Collectors.joining()));
		// The second and third lines are the two B records; joining them lets the checks ignore
		// which letter is written first.
		String b12 = txt.get(1) + txt.get(2);
		assertTrue(b12.contains("ALFA SRL") && b12.contains("BETA SPA") && !b12.contains("GAMMA"));
		// the supplementary declaration's flag and its 17-digit protocol, whole
		assertTrue(b12, b12.contains("125031012345678901"));
		// After the run the counter holds 6, exactly the two selected letters carry NUFOBB 6,
		// letter 1 is in state I, and letter 3 stays in state E.
		assertEquals(6, ((BigDecimal) rows("SELECT NUFOII FROM {CGI15I0F}").get(0)[0]).intValue());
		List<Object[]> b = rows("SELECT STATBB, ESPOBB, CADIBB FROM {CGI15B0F} WHERE NUFOBB = 6 ORDER BY NPROBB");
		assertEquals(2, b.size());
		assertEquals("I 1 0", b.get(0)[0].toString().trim() + " " + b.get(0)[1] + " " + b.get(0)[2]);
		assertEquals("E", rows("SELECT STATBB FROM {CGI15B0F} WHERE NPROBB = 3").get(0)[0].toString().trim());
	}

	/** The 2015 text file writes the operations checked in its dialog into each B record, not the stored ones. */
	@Test
	public void oldTextFileWritesTheCheckedOperations() throws Exception {
		signOn();
		UiTestSupport.images();
		exec("DELETE FROM {CGI15B0F}");
		// The stored row has CADIBB 1, while the map below checks only ESPOBB, so the written
		// flags can only match if they come from the map.
		exec("INSERT INTO {CGI15B0F} (TIREBB, LTRTBB, NPROBB, CADIBB) VALUES ('B', 'A', 1, 1)");
		CreateTextFileAction_ action = new CreateTextFileAction_();
		HashMap<String, Boolean> checked = new HashMap<>();
		for (String f : new String[] { "CADIBB", "ESPOBB", "CEINBB", "CESMBB", "OPASBB", "OPSTBB" })
			checked.put(f, f.equals("ESPOBB"));
		// Puts the checked map into the action's selection field; the expected 010000 follows the
		// order of this array with only ESPOBB, the second entry, set.
		UiTestSupport.set(action, CreateTextFileAction_.class, "selection", checked);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// insertTypeB is called with the stream as its only argument and must return true.
		assertEquals(true, UiTestSupport.call(action, "insertTypeB", out));
		// the six operations follow the 824 characters of the fields before them
		assertEquals("010000", out.toString("US-ASCII").substring(824, 830));
	}
}
