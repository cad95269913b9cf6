/*
 * Builds a PDF from database rows for one year, type and prog, and optionally for one cdFisc/prog2
 * pair. Pentaho reports B, D and H are rendered to bytes. A page of a bundled PDF form is laid
 * under each rendered page, with an optional draft watermark on top, and the pages are then
 * interleaved into one file. The constructor picks the form, the report files and the form page
 * numbers from the version derived from the year and from whether cdFisc is null. run then loads,
 * queries, renders, stamps and merges in that order. Failures while resolving resources in the
 * constructor set errorPrint, which makes run end without output.
 */
package it.smi.adex.jobs;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import it.smi.adex.export.ConnectionWrapper;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.singleCertification.SingleCertificationUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.TableDataFactory;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SQLReportDataFactory;

public class CreateSingleCertificationPdfJob extends CreatePdfJob {

	/* Paths */
	private static final String DRAFT_PATH = "report/bozza.pdf";
	/**
	 * Bundle-relative entry paths set by the constructor; in the cdFisc branch for versions other
	 * than CU2015, reportb_path stays null because no B report is printed there.
	 */
	private String template_path = null;
	private String reportb_path = null;
	private String reportd_path = null;
	private String reporth_path = null;
	/**
	 * Non-null only in the cdFisc branch for versions other than CU2015, and being non-null is
	 * what makes run append the instruction pages at the end.
	 */
	private String instructioTemplate_path = null;

	private final String year;
	private final String type;
	private final String prog;
	private final String cdFisc;
	private final String prog2;
	private final String denom;
	private final String version;
	private final boolean draft;
	private boolean printTitle;
	private boolean printSignature;
	/**
	 * 1-based page numbers of the form used as background for each report's pages; pdfPageB stays
	 * 0 in the cdFisc branch, where printTitle is forced off so it is never read.
	 */
	private int pdfPageB;
	private int pdfPageD;
	private int pdfPageH;
	private Bundle bundle;
	/**
	 * Scratch holder reused for every resolved URL; only the last value assigned survives.
	 */
	private URL fileURL;
	/**
	 * Set when resolving the layout fails, so run returns without producing anything.
	 */
	private boolean errorPrint;

	public CreateSingleCertificationPdfJob(final String name, final String year, final String type, final String prog,
			final String cdFisc, final String prog2, final String denom, final boolean draft,
			final boolean printTitle,
			final boolean printSignature) {
		super(name);
		this.year = year;
		this.type = type;
		this.prog = prog;
		this.cdFisc = cdFisc;
		this.prog2 = prog2;
		this.denom = denom;
		this.draft = draft;
		// May be overridden to false below in the cdFisc branch, regardless of the argument.
		this.printTitle = printTitle;
		this.printSignature = printSignature;
		errorPrint=false;
		String printErrorMessage="La stampa non può essere prodotta per l'anno richiesto.";
		
		// Every layout choice below depends on this value.
		version = SingleCertificationUtils.getVersion(this.year);
		bundle = FrameworkUtil.getBundle(CreateSingleCertificationPdfJob.class);

		// CU2015 uses one fixed layout whatever cdFisc is, so no instruction pages are ever
		// appended for it.
		if (version.equals("CU2015")) {
			template_path = "report/CU_2015_mod.pdf";
			reportb_path = "report/reportb.prpt";
			reportd_path = "report/reportd.prpt";
			reporth_path = "report/reporth.prpt";

			pdfPageB = 1;
			pdfPageD = 3;
			pdfPageH = 7;
		} else {
			try {
				// A null cdFisc selects the ordinary form (files ending in O); otherwise the
				// simplified form (files ending in S or reusing pag3O) plus an instructions file.
				if (cdFisc == null) {
					template_path = String.format("report/%s_mod.pdf", version);
					reportb_path = String.format("report/reportb-%s-pag1O.prpt", version);
					reportd_path = String.format("report/reportd-%s-pag3O.prpt", version);
					reporth_path = String.format("report/reporth-%s-pag12O.prpt", version);

					/*
					 * Pagine del modello per le sezioni B e D immutate, pagina iniziale per la
					 * sezione H variabile a seconda della versione
					 */
					switch (version) {
						case "CU2024":
						case "CU2025":
						case "CU2026":
							pdfPageH = 14;
							pdfPageB = 1;
							pdfPageD = 3;
							break;
						case "CU2020":
						case "CU2021":
						case "CU2022":
						case "CU2023":
							pdfPageH = 13;
							pdfPageB = 1;
							pdfPageD = 3;
							break;
						default:
							pdfPageH = 12;
							pdfPageB = 1;
							pdfPageD = 3;
							break;
					}
					// The resolved URLs are discarded; these calls only make a missing or
					// unresolvable entry fail here, inside the try, instead of later in run.
					fileURL = FileLocator.resolve(bundle.getEntry(template_path));
					fileURL = FileLocator.resolve(bundle.getEntry(reportb_path));
					fileURL = FileLocator.resolve(bundle.getEntry(reportd_path));
					fileURL = FileLocator.resolve(bundle.getEntry(reporth_path));
				} else {
					instructioTemplate_path = String.format("report/%s_istruzioni.pdf", version);
					template_path = String.format("report/%s_mod_simplified.pdf", version);
					reporth_path = String.format("report/reporth-%s-pag6S.prpt", version);

					// The simplified layout has no title page, so report B is neither loaded nor
					// queried.
					this.printTitle = false;

					/*
					 * Pagina del modello per la sezione D fissa, pagina iniziale per la sezione H
					 * variabile a seconda della versione
					 */
					switch (version) {
						case "CU2024":
						case "CU2025":
						case "CU2026":
							reportd_path = String.format("report/reportd-%s-pag1S.prpt", version);
							pdfPageD = 1;
							pdfPageH = 8;
							break;
						case "CU2021":
						case "CU2022":
						case "CU2023":
							reportd_path = String.format("report/reportd-%s-pag1S.prpt", version);
							pdfPageD = 1;
							pdfPageH = 7;
							break;
						case "CU2020":
							reportd_path = String.format("report/reportd-%s-pag3O.prpt", version);
							pdfPageD = 1;
							pdfPageH = 7;
							break;
						default:
							reportd_path = String.format("report/reportd-%s-pag3O.prpt", version);
							pdfPageD = 1;
							pdfPageH = 6;
							break;
					}
					fileURL = FileLocator.resolve(bundle.getEntry(instructioTemplate_path));
					fileURL = FileLocator.resolve(bundle.getEntry(template_path));
					fileURL = FileLocator.resolve(bundle.getEntry(reportd_path));
					fileURL = FileLocator.resolve(bundle.getEntry(reporth_path));
				}
			} catch (Throwable e1) {
				// Any Throwable from the resolution above ends up here, and the job is then marked
				// so run produces no file.
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "ATTENZIONE", printErrorMessage);
				errorPrint=true;
			}
		}
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		FileInputStream draftTemplateIs = null;
		FileInputStream istruzioniTemplateIs = null;
		try {
			// Reports success even though no file is created, since the user was already shown the
			// error dialog.
			if(errorPrint){
				return Status.OK_STATUS;
			}
			monitor.beginTask("Creazione pdf...", IProgressMonitor.UNKNOWN);
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}

			// The Pentaho engine must be booted before any report is read or rendered.
			ClassicEngineBoot.getInstance().start();

			// The directory is created up front because the final copy or launch step writes into
			// it.
			File dir = new File(SettingsUtils.getInstance().getSingleCertDirectoryPath());
			if (!dir.exists()) {
				dir.mkdirs();
			}


			// Title
			MasterReport report_b = null;

			// Detail
			fileURL = FileLocator.resolve(bundle.getEntry(reportd_path));
			File reportFile = SettingsUtils.getFile(fileURL);
			MasterReport report_d;
			try (FileInputStream stream = new FileInputStream(reportFile)) {
				report_d = readReport(stream);
			}

			// Footer
			fileURL = FileLocator.resolve(bundle.getEntry(reporth_path));
			reportFile = SettingsUtils.getFile(fileURL);
			MasterReport report_h;
			try (FileInputStream stream = new FileInputStream(reportFile)) {
				report_h = readReport(stream);
			}
			
			// report_b stays null unless printTitle is set, and every later use of B is guarded by
			// the same flag.
			if(printTitle){
				fileURL = FileLocator.resolve(bundle.getEntry(reportb_path));
				reportFile = SettingsUtils.getFile(fileURL);
				try (FileInputStream stream = new FileInputStream(reportFile)) {
					report_b = readReport(stream);
				}
			}
			
			byte[] breportBytes = null;

			if (printTitle) {
				// Binds only the first three keys, in the same order setQueryParameters uses, so
				// the title ignores cdFisc and prog2.
				try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(String.format(
						"select b.* from %1$s b where b.anfobb = ? and b.nufobb = ? and b.tpinbb = ?",
						SqlLibrary.getInstance().getFileLibraryName("CGU15B0F")))) {
		
					ps.setString(1, year);
					ps.setString(2, prog);
					ps.setString(3, type);
		
					ResultSet rs = ps.executeQuery();
					// The ResultSet is consumed during rendering, so doTheWork must finish inside
					// this try before the statement is closed.
					TableDataFactory tdf = new TableDataFactory("default", new MyTableModel(rs));
		
					report_b.setDataFactory(tdf);
		
					ByteArrayOutputStream breportos = new ByteArrayOutputStream();
		
					monitor.subTask("Report B");
					doTheWork(report_b, null, monitor, breportos);
					breportBytes = breportos.toByteArray();
				}

			}
			

			/*
			 * leggere l'elenco delle pagine in ordine
			 */
			ArrayList<Integer> prcedds = new ArrayList<Integer>();
			ArrayList<Integer> prcehhs = new ArrayList<Integer>();
			String dsql;
			// Without a signature, empty NOMRBB and COGRBB columns are selected so report D sees
			// the same column set either way.
			if (!printSignature) {
				dsql = "select d.*, '' as NOMRBB, '' as COGRBB from %1$s d";
			} else {
				 // The %1$s here is left as a placeholder for the D file name filled in below; the
				 // B file name is appended directly.
				 dsql = new StringBuilder("select d.*, b.nomrbb, b.cogrbb from %1$s d").append(" left join ")
							.append(SqlLibrary.getInstance().getFileLibraryName("CGU15B0F"))
							.append(" b on d.anfodd = b.anfobb and " + "d.tpindd = b.tpinbb and d.nufodd = b.nufobb")
							.toString();
			}
			// The result has three placeholders, or five when cdFisc is set, matching
			// setQueryParameters, and it orders rows by prcedd so row order matches page order in
			// report D.
			dsql = new StringBuilder(String.format(dsql, SqlLibrary.getInstance().getFileLibraryName("CGU15D0F")))
					.append(" where anfodd = ? and nufodd = ? and tpindd = ? ")
					.append(cdFisc == null ? "" : "and cfpcdd = ? and prcedd = ?")
					.append(" and manudd <> 'X'" + " and manudd <> 'Y' order by prcedd").toString();
			// First pass only records each row's prcedd, in order; the merge later treats page d
			// of report D as belonging to the d-th entry.
			try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(dsql)) {
				setQueryParameters(ps);
				ResultSet rs = ps.executeQuery();
				int prcedd = rs.findColumn("PRCEDD");
				while (rs.next()) {
					prcedds.add(rs.getBigDecimal(prcedd).intValue());
				}
			}

			/*
			 * stampo il report solo per PRCEDD = prcedd_request (prog2)
			 */

			byte[] dreportBytes;
			// The same query runs again because the first ResultSet was read to the end; the same
			// parameters yield the same rows and order for rendering.
			try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(dsql)) {
				setQueryParameters(ps);
				ResultSet rs = ps.executeQuery();
				report_d.setDataFactory(new TableDataFactory("default", new MyTableModel(rs)));

				ByteArrayOutputStream dreportos = new ByteArrayOutputStream();

				monitor.subTask("Report D");
				doTheWork(report_d, null, monitor, dreportos);
				dreportBytes = dreportos.toByteArray();
			}

			// Ordered by prcehh first, so all H pages sharing one prcehh are contiguous, as the
			// merge loop needs.
			String hsql = new StringBuilder(String.format("select * from %1$s where ",
					SqlLibrary.getInstance().getFileLibraryName("CGU15H0F")))
					.append("anfohh = ? and nufohh = ? and" + " tpinhh = ? ")
					.append(cdFisc == null ? "" : "and cfpchh = ? and prcehh = ?")
					.append(" and manuhh <> 'X' and manuhh <> 'Y' order by prcehh, cfpchh, prmohh").toString();
			// Records prcehh per H row in page order; the merge treats page h of report H as the
			// h-th entry.
			try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(hsql)) {
				setQueryParameters(ps);
				ResultSet rs = ps.executeQuery();
				int prcehh = rs.findColumn("PRCEHH");
				while (rs.next()) {
					prcehhs.add(rs.getBigDecimal(prcehh).intValue());
				}
			}
			byte[] hreportBytes;
			try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(hsql)) {
				setQueryParameters(ps);
				ResultSet rs = ps.executeQuery();
				report_h.setDataFactory(new TableDataFactory("default", new MyTableModel(rs)));

				ByteArrayOutputStream hreportos = new ByteArrayOutputStream();

				monitor.subTask("Report H");
				doTheWork(report_h, null, monitor, hreportos);
				hreportBytes = hreportos.toByteArray();
			}

			String fileId = null;

			if (cdFisc == null)
				fileId = year;
			else {
				fileId = Normalizer.normalize(denom, Normalizer.Form.NFD).replaceAll("[\\W\\s]+", "_");
				if (fileId.length() > 32)
					fileId = fileId.substring(0, 32);
			}

			// Created in the system temp directory with a generated middle part, for example
			// CU_2023_<random>.pdf.
			File tempOut = File.createTempFile("CU_" + fileId + "_", ".pdf");
			fos = new FileOutputStream(tempOut);
			PdfReader hreader = new PdfReader(hreportBytes);
			PdfReader dreader = new PdfReader(dreportBytes);
			PdfReader breader = null;

			if (printTitle) {
				breader = new PdfReader(breportBytes);
			}

			URL templateUrl = FileLocator
					.resolve(FrameworkUtil.getBundle(CreateSingleCertificationPdfJob.class).getEntry(template_path));
			File templateFile = SettingsUtils.getFile(templateUrl);
			fis = new FileInputStream(templateFile);
			// This reader stays open through all three stamping passes, because each one imports a
			// page from it.
			PdfReader template = new PdfReader(fis);

			PdfReader draftTemplate = null;

			if (draft) {
				URL draftUrl = FileLocator.resolve(
						FrameworkUtil.getBundle(CreateSingleCertificationPdfJob.class).getEntry(DRAFT_PATH));
				File draftFile = SettingsUtils.getFile(draftUrl);
				draftTemplateIs = new FileInputStream(draftFile);
				draftTemplate = new PdfReader(draftTemplateIs);
			}

			// Each report page gets the form page underneath and, for drafts, page 1 of the
			// watermark on top; the stamped bytes are then re-read so the copier imports the
			// stamped pages.
			if (printTitle) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PdfStamper stamper = new PdfStamper(breader, out);
				for (int i = 1; i <= breader.getNumberOfPages(); ++i) {
					stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, pdfPageB), 0, 0);
					if (draft) {
						stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
					}
				}
				stamper.close();
				breader.close();
				breader = new PdfReader(out.toByteArray());
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PdfStamper stamper = new PdfStamper(dreader, out);
			for (int i = 1; i <= dreader.getNumberOfPages(); ++i) {
				stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, pdfPageD), 0, 0);
				if (draft) {
					stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
				}
			}
			stamper.close();
			dreader.close();
			dreader = new PdfReader(out.toByteArray());

			out = new ByteArrayOutputStream();
			stamper = new PdfStamper(hreader, out);
			for (int i = 1; i <= hreader.getNumberOfPages(); ++i) {
				stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, pdfPageH), 0, 0);
				if (draft) {
					stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
				}
			}
			stamper.close();
			hreader.close();
			hreader = new PdfReader(out.toByteArray());

			if (draft) {
				draftTemplateIs.close();
			}

			// The form stream is closed only after every stamper has been closed, since closing a
			// stamper is what writes the imported form pages out.
			fis.close();

			// The output page size is taken from the first stamped D page.
			Document document = new Document(dreader.getPageSize(1));
			PdfCopy copy = new PdfCopy(document, fos);

			document.open();

			if (printTitle) {
				// Only the first page of report B is used as the title page.
				copy.addPage(copy.getImportedPage(breader, 1));
			}

			// Each D page is followed by the H pages whose prcehh equals that page's prcedd. For
			// example, prcedds [1,2] and prcehhs [1,1,2] give D1, H1, H2, D2, H3. H pages are
			// consumed only forward, so an H value with no matching D row stops all later H pages.
			// With no D rows, no D or H page is copied.
			int h = 1;
			for (int d = 1; (!prcedds.isEmpty() && d <= dreader.getNumberOfPages()); ++d) {
				copy.addPage(copy.getImportedPage(dreader, d));
				while (!prcehhs.isEmpty() && h <= hreader.getNumberOfPages()
						&& prcedds.get(d - 1).intValue() == prcehhs.get(h - 1).intValue()) {
					copy.addPage(copy.getImportedPage(hreader, h));
					++h;
				}
			}

			if (printTitle) {
				// Releases each reader's data from the copier once all of its pages have been
				// added.
				copy.freeReader(breader);
			}
			copy.freeReader(dreader);
			copy.freeReader(hreader);

			// Instruction pages are appended after all data pages, unstamped.
			if (instructioTemplate_path != null) {

				PdfReader istruzioniTemplate = null;

				URL istruzionitUrl = FileLocator.resolve(FrameworkUtil
						.getBundle(CreateSingleCertificationPdfJob.class).getEntry(instructioTemplate_path));
				File istruzioniFile = SettingsUtils.getFile(istruzionitUrl);
				istruzioniTemplateIs = new FileInputStream(istruzioniFile);
				istruzioniTemplate = new PdfReader(istruzioniTemplateIs);

				for (int i = 1; i <= istruzioniTemplate.getNumberOfPages(); ++i) {
					copy.addPage(copy.getImportedPage(istruzioniTemplate, i));
				}
				istruzioniTemplateIs.close();

			}

			document.close();
			fos.close();

			/*
			 * Controlla lo switch che indica l'azione al termine del processo di stampa
			 */
			ScopedPreferenceStore pref = new ScopedPreferenceStore(InstanceScope.INSTANCE, "it.smi.adex");
			// An unset preference reads as 0, so the default is to launch with the output
			// directory and the temp file.
			int i = pref.getInt("afterPdfCreate");

			if (i == 0) {
				/* 0 apri la cartella */
				launchFileProgram(SettingsUtils.getInstance().getSingleCertDirectoryPath(), tempOut);
			} else {
				/*
				 * 1 salva nella cartella indicata con il nome del file pdf e basta copia il
				 * tempOutput con Files.copy
				 */
				Path sorgente = Paths.get(tempOut.getPath());
				// The copy keeps the temp file's generated name and overwrites a file of the same
				// name.
				Path destinazione = Paths.get(
						SettingsUtils.getInstance().getSingleCertDirectoryPath() + File.separator + sorgente.getFileName());
				Files.copy(sorgente, destinazione, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Throwable t) {
			// Any failure, including SQL and PDF errors, becomes an ERROR status carrying the
			// throwable instead of propagating.
			t.printStackTrace();
			return new Status(IStatus.ERROR, bundle.getSymbolicName(), "Errore durante la creazione del pdf.", t);
		} finally {
			// Some of these streams were already closed on the success path; closeQuietly ignores
			// the resulting IOException, and null is also tolerated.
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(draftTemplateIs);
			IOUtils.closeQuietly(istruzioniTemplateIs);
		}

		return Status.OK_STATUS;
	}

	/**
	 * Binds year, prog and type in the order of the anfo, nufo and tpin conditions, and binds
	 * cdFisc and prog2 only when the query text has the two extra placeholders, which the D and H
	 * builders add under the same cdFisc test.
	 */
	private void setQueryParameters(PreparedStatement ps) throws SQLException {
		ps.setString(1, year);
		ps.setString(2, prog);
		ps.setString(3, type);
		if (cdFisc != null) {
			ps.setString(4, cdFisc);
			ps.setString(5, prog2);
		}
	}

}
