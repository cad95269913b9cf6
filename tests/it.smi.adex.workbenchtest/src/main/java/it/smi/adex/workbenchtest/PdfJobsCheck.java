/*
 * Each check seeds rows through exec, builds one PDF job, runs it on the UI thread and reads back
 * the PDFs it wrote to the temp folder. run performs six such checks in a fixed order. The crisis
 * report check depends on the analysis and balance rows that the financial statement check inserts
 * earlier, so their order matters. Every check adds to one of two shared counters, ok and failed,
 * which run prints in its final summary line.
 */
package it.smi.adex.workbenchtest;

import static it.smi.adex.workbenchtest.WorkbenchTestApplication.exec;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.CreateIntentLettersPdfJob;
import it.smi.adex.jobs.CreateItVatDeclarationPdfJob;
import it.smi.adex.jobs.CreateSingleCertificationPdfJob;
import it.smi.adex.jobs.EnterpriseCrisisCreateReportPdfJob;
import it.smi.adex.jobs.FinancialStatementPdfJob;
import it.smi.adex.utils.enterprisecrisis.EnterpriseCrisisUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.utils.mod770.Mod770Utils;

/**
 * Runs each PDF job that reads its templates from the bundle, as its screen schedules it, on two seeded items, and
 * looks for the seeded values in the text of the PDF it writes (the jobs' temporary file). A failure counts as an
 * unexpected failure of the workbench test.
 */
class PdfJobsCheck {

	/**
	 * The analysis number is shared by three checks. The financial statement check inserts it into
	 * CRDIA00F. The VAT check passes it to getMapHeaderInfo, and the crisis report check reuses
	 * it.
	 */
	private static final BigDecimal ANL = new BigDecimal(901);
	private final ViewsCheck views;
	private int ok, failed;

	PdfJobsCheck(ViewsCheck views) {
		this.views = views;
	}

	void run() {
		check("intent letters", "intento_", () -> {
			Metadata md = new Metadata();
			md.add(new ColumnMetadata("Numero fornitura", "NUFOBB", DataType.DECIMAL, true, true, null, false, false, 100));
			md.add(new ColumnMetadata("Data estrazione", "DTESBB", DataType.DATE, true, true, null, false, false, 100));
			SimpleRecord[] letters = new SimpleRecord[2];
			for (int i = 0; i < 2; i++) {
				// Each row's values depend on i. For example, i = 0 seeds supply 901 with amount
				// 4711 and the text "Merce WBT 0", and these are among the strings later searched
				// for in the PDF.
				exec("INSERT INTO {CGI15B0F} (NUFOBB, NPROBB, DTESBB, IM01BB, DSARBB) VALUES (?, ?, 20240115, ?, ?)", 901 + i, 901 + i, 4711 + i,
						"Merce WBT " + i);
				// Each record carries only the two columns declared in md, the supply number and
				// the extraction date. These match the keys of the row just seeded.
				letters[i] = new SimpleRecord(md);
				letters[i].set("NUFOBB", new BigDecimal(901 + i));
				letters[i].set("DTESBB", new java.text.SimpleDateFormat("yyyyMMdd").parse("20240115"));
			}
			return new CreateIntentLettersPdfJob("Stampa dichiarazione definitiva...", letters, true);
		}, "Merce WBT 0", "Merce WBT 1", "4711", "4712");
		check("single certification", "CU_", () -> {
			exec("INSERT INTO {CGU15B0F} (ANFOBB, NUFOBB, TPINBB, DENOBB) VALUES (2024, 901, 'O', 'Sostituto WBT')");
			for (int i = 1; i <= 2; i++) {
				exec("INSERT INTO {CGU15D0F} (ANFODD, NUFODD, TPINDD, PRCEDD, CFPCDD, COGPDD) VALUES (2024, 901, 'O', ?, ?, ?)", i, "WBTCF0000000000" + i,
						"Percipiente WBT " + i);
				exec("INSERT INTO {CGU15H0F} (ANFOHH, NUFOHH, TPINHH, PRCEHH, CFPCHH, PRMOHH) VALUES (2024, '901', 'O', ?, ?, 1)", i, "WBTCF0000000000" + i);
			}
			return new CreateSingleCertificationPdfJob("Creazione report PDF...", "2024", "O", "901", null, null, null, false, true, false);
		}, "Sostituto WBT", "Percipiente WBT 1", "Percipiente WBT 2");
		check("model 770", "M770_", () -> {
			exec("INSERT INTO {C770B16F} (ANFOBB, ORSEBB, NUFOBB, TPINBB, DENOBB) VALUES (2024, 'O', 901, 'O', 'Sostituto 770 WBT')");
			for (int i = 1; i <= 2; i++)
				exec("INSERT INTO {C770D16F} (ANFODD, ORSEDD, NUFODD, TPINDD, PRMODD, PRSTDD, CDFIDD, CTRIDD) VALUES (2024, 'O', 901, 'O', ?, 2, ?, ?)", i,
						"WBT770CF0000000" + i, "10" + i + "9");
			return Mod770Utils.getMod770PdfJob("Creazione report PDF...", "2024", "O", "O", "901", null, null, false);
		}, "Sostituto 770 WBT", "WBT770CF00000001", "WBT770CF00000002");
		check("periodic VAT return", "IVP_WBT_", () -> {
			for (int m = 1; m <= 2; m++)
				exec("INSERT INTO {CGLQT00F} (PROGID, PROGFILE, ANNO, MESE, TRIMESTRE, STATO, CFINTE, NOMEFILE, VP2OATT) VALUES (901, 901, 2024, ?, 1, 'I', 'WBTCFINTE0000001', 'IVP_WBT.xml', ?)",
						m, 321 + m);
			Map<String, String> header = new HashMap<>();
			header.put("ANNO", "2024");
			List<Map<String, Object>> vp = ITVatDeclarationUtils.getMapHeaderInfo("I", BigDecimal.ZERO, ANL, header);
			return new CreateItVatDeclarationPdfJob("Creazione report PDF...", false, header, vp, "IVP_WBT.xml", true);
		}, "WBTCFINTE0000001", "322", "323");
		check("financial statement", "prospetto_contabile_", () -> { // the analysis and its balance, for the crisis report too
			exec("INSERT INTO {CRDIA00F} (PROGRIGA, DATAANL, NOMEANL, STATOANL) VALUES (?, 20241231, 'Analisi WBT', 'AP')", ANL);
			for (int i = 1; i <= 2; i++)
				exec("INSERT INTO {CRDIB00F} (PROGANL, PROGRICL, TPSCHEMA, CODVOCE, DESCVOCE, TPRIGA, IMPOBLNG, IMPOBLN) VALUES (?, ?, 'SP', ?, ?, 'DT', ?, ?)",
						ANL, i, 30 * i, "Voce WBT " + i, 5000 + i, 5000 + i);
			return new FinancialStatementPdfJob(ANL);
		}, "Analisi WBT", "Voce WBT 1", "Voce WBT 2", "5001", "5002");
		// This check also expects "Voce WBT 2", which is seeded by the financial statement check
		// above, not here.
		check("crisis report", "report_crisi_d_impresa_", () -> {
			for (int i = 1; i <= 2; i++)
				exec("INSERT INTO {CRDIQ00F} (PROGANL, PROGGRP, PROGRIGA, DOMANDA, RSPCNT, RSPDMN) VALUES (?, 1, ?, ?, 'S', 'S')", ANL, i, "Domanda WBT " + i);
			return new EnterpriseCrisisCreateReportPdfJob(ANL, EnterpriseCrisisUtils.getInfoAnalisys(ANL));
		}, "Analisi WBT", "Domanda WBT 1", "Domanda WBT 2", "Voce WBT 2");
		System.out.println(String.format("[wbt] SUMMARY %d pdf jobs ok, %d failed", ok, failed));
	}

	/** Seeds and makes the job as its screen does, runs it and looks for the values in the PDFs it left in the temp folder (prefix: the job's). */
	private void check(String id, String prefix, Callable<Job> make, String... values) {
		// The start time is moved back by 2 s of slack, so a PDF stamped just before this call
		// still counts as written by this job.
		long start = System.currentTimeMillis() - 2000;
		String reason;
		try {
			Job job = make.call();
			job.schedule();
			// Display.getCurrent gives null off the UI thread, so this method must run on the UI
			// thread. Otherwise the loop below throws and the check fails as "thrown".
			Display display = Display.getCurrent();
			long end = System.currentTimeMillis() + 120000, settle = 0;
			// The settle counter only starts counting once the job state is NONE. After that, 20
			// more event passes run, about 1 s when idle at 50 ms each, so the job's queued UI
			// work can still run.
			while (System.currentTimeMillis() < end && (job.getState() != Job.NONE || settle++ < 20)) // then its asyncExec (opening the file)
				if (!display.readAndDispatch())
					Thread.sleep(50);
			StringBuilder text = new StringBuilder();
			List<String> files = new ArrayList<>();
			// Only non-empty PDFs with this check's prefix that were modified since start are
			// read. Their page text is concatenated into one buffer.
			for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles())
				if (f.getName().startsWith(prefix) && f.getName().endsWith(".pdf") && f.lastModified() >= start && f.length() > 0) {
					files.add(f.getName());
					PdfReader reader = new PdfReader(f.getPath());
					// PdfReader numbers its pages from 1.
					for (int p = 1; p <= reader.getNumberOfPages(); p++)
						text.append(new PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
					reader.close();
				}
			List<String> missing = new ArrayList<>();
			// Each expected value is a plain substring search over the text of every matching file
			// together, so a value may come from any page of any of those files.
			for (String v : values)
				if (text.indexOf(v) < 0)
					missing.add(v);
			// The checks for a failure reason run in order: first a job still running at the
			// deadline, then no PDF found (this message shows the job's result), then missing
			// values. A null reason means the check passed.
			reason = job.getState() != Job.NONE ? "not ended in 120 s" : files.isEmpty() ? "no PDF written (" + job.getResult() + ")"
					: missing.isEmpty() ? null : "PDF " + files + " lacks " + missing;
		} catch (Throwable t) {
			reason = "thrown: " + t;
		}
		if (reason == null) {
			ok++;
			System.out.println("[wbt] OK pdf " + id);
		} else {
			failed++;
			views.unexpected("pdf " + id + " " + reason);
		}
	}
}
