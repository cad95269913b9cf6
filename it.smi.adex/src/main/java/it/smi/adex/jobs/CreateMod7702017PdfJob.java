package it.smi.adex.jobs;

import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import it.smi.adex.export.ConnectionWrapper;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SQLReportDataFactory;

public class CreateMod7702017PdfJob extends CreateMod770PdfJob {

	/**
	 * Record file name; SqlLibrary turns it into the qualified table name used in the query.
	 */
	private static final String FILE_770_RECORD_I = "C770Y16F";
	protected String reporti_path;
	/**
	 * Template page used under odd report pages; even pages use the page after it.
	 */
	private int pdfPageI;

	public CreateMod7702017PdfJob(String name, String year, String orse, String type, String prog, String cdFisc,
			String denom, boolean draft) {
		super(name, year, orse, type, prog, cdFisc, denom, draft);

		// Paths are bundle-relative and are resolved through FileLocator when used.
		template_path = "report/770_2017_mod.pdf";
		reportb_path = "report/770-2017-B-pag2.prpt";
		reportd_path = "report/770-2017-D-pag21.prpt";
		reporti_path = "report/770-2017-I-pag27.prpt";

		pdfPageB = 2;
		pdfPageD = 21;
		pdfPageI = 27;
	}

	@Override
	protected void beforeCloseDocument(PdfCopy copy, boolean draft, PdfReader dreader,ArrayList<Integer> prcedds) throws Exception {

		// report per i quadri i
		Bundle bundle = FrameworkUtil.getBundle(CreateMod770PdfJob.class);
		URL fileURL = FileLocator.resolve(bundle.getEntry(reporti_path));

		File reportFile = SettingsUtils.getFile(fileURL);

		MasterReport report_i;
		// The stream is closed as soon as readReport has parsed the definition.
		try (FileInputStream stream = new FileInputStream(reportFile)) {
			report_i = readReport(stream);
		}

		ArrayList<Integer> prceddsI = new ArrayList<Integer>();

		// preparazione query
		String fileI = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_I);
		// Inner query: one row per distinct form key for the current year, orse, prog and type,
		// taken from rows with an empty sospyy.
		String isql = String.format(
				"select distinct y.anfoyy, y.orseyy, y.nufoyy, y.tpinyy, y.PRMOyy, y.CDFIYY from %1$s y where anfoyy = %2$s and orseyy = '%3$s' and nufoyy = %4$s and tpinyy = '%5$s'  and sospyy = ''",
				fileI, year, orse, prog, type);
		StringBuilder fieldI = new StringBuilder();
		StringBuilder joinI = new StringBuilder();

		// Each pass adds 15 columns suffixed with the pass number and a left join on alias i<n>
		// with prsyyy = n + 15. For example, pass 3 yields CGDNYY3 from alias i3 matched on prsyyy
		// 18. coalesce gives '' or 0 when no such row exists, so report fields are never null.
		for (int i = 1; i <= 5; i++) {
			if (i > 1) {
				fieldI.append(",");
			}
			String prefix = "i" + i;
			fieldI.append("coalesce(").append(prefix).append(".CGDNYY, '') as CGDNYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".NOMPYY, '') as NOMPYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".SESSYY, '') as SESSYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".DTNAYY, 0) as DTNAYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".CDESYY, '') as CDESYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".LOCEYY, '') as LOCEYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".INDEYY, '') as INDEYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".CDSEYY, 0) as CDSEYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".CAUSYY, '') as CAUSYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".TOACYY, 0) as TOACYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".NNSGYY, 0) as NNSGYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".ASNSYY, 0) as ASNSYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".IMPOYY, 0) as IMPOYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".RTIMYY, 0) as RTIMYY").append(i).append(", ")
					.append("coalesce(").append(prefix).append(".RTSOYY, 0) as RTSOYY").append(i);

			joinI.append(" Left join ").append(fileI).append(" as ").append(prefix).append(" on ")
					.append(" i0.ANFOYY = ").append(prefix).append(".ANFOYY ").append(" and i0.ORSEYY=").append(prefix)
					.append(".ORSEYY").append(" and i0.PRMOYY=").append(prefix).append(".PRMOYY ")
					.append(" and i0.TPINYY=").append(prefix).append(".TPINYY ").append(" and i0.NUFOYY=")
					.append(prefix).append(".NUFOYY ").append(" and ").append(prefix).append(".SOSPYY = ''")
					.append(" and ").append(prefix).append(".prsyyy=").append(i + 15);
		}
		// The inner query becomes alias i0, whose keys the five joins match on; rows come out
		// ordered by form number.
		isql = "select i0.*," + fieldI.toString() + " from (" + isql + ") as i0" + joinI.toString() + " order by prmoyy";

		// The SQL is run here only to collect form numbers; the report runs it again through its
		// own data factory.
		try (PreparedStatement  ps = StatementFactory
				.newReadOnlyStreamStatement(isql);) {
			ResultSet rs = ps.executeQuery();
				int prmoyy = rs.findColumn("PRMOYY");
				while (rs.next()) {
					prceddsI.add(rs.getBigDecimal(prmoyy).intValue());
				}
		}
		// The report reads its rows through the query named "default", which is given the same
		// SQL.
		SQLReportDataFactory dataFactory = new SQLReportDataFactory(
				new ConnectionWrapper(StatementFactory.getConnection()));
		dataFactory.setQuery("default", isql);
		report_i.setDataFactory(dataFactory);
		// esecuzione dei report

		ByteArrayOutputStream ireportos = new ByteArrayOutputStream();
		monitor.subTask("Report I");
		// Renders report_i into ireportos as PDF bytes.
		doTheWork(report_i, null, monitor, ireportos);
		byte[] iReportBytes = ireportos.toByteArray();

		PdfReader iReader = new PdfReader(iReportBytes);
		FileInputStream draftTemplateIs = null;
		PdfReader draftTemplate = null;

		URL templateUrl = FileLocator
				.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry(template_path));
		File templateFile = SettingsUtils.getFile(templateUrl);
		// Closed in the finally block below, together with the draft stream if one was opened.
		FileInputStream fis = new FileInputStream(templateFile);
		try {
		PdfReader template = new PdfReader(fis);
		
		// The draft overlay is page 1 of report/bozza.pdf, stamped over each page's content.
		if (draft) {
			URL draftUrl = FileLocator
					.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry("report/bozza.pdf"));
			File draftFile = SettingsUtils.getFile(draftUrl);
			draftTemplateIs = new FileInputStream(draftFile);
			draftTemplate = new PdfReader(draftTemplateIs);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(iReader, out);
		// pagine dispari sul modello pdfPageI, pagine pari sul modello successivo
		for (int i = 1; i <= iReader.getNumberOfPages(); i++) {
			// The template goes under the content so the report text stays visible. With pdfPageI
			// 27, report page 1 uses page 27, page 2 uses 28, and page 3 uses 27 again.
			stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, i % 2 == 0 ? pdfPageI + 1 : pdfPageI), 0, 0);
			if (draft) {
				stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
			}
		}
		// Closing the stamper writes the stamped PDF into out, which is then reopened as iReader
		// for copying.
		stamper.close();
		iReader.close();

		iReader = new PdfReader(out.toByteArray());
		out = new ByteArrayOutputStream();
		} finally {
			// The nested finally closes fis even if closing the draft stream throws.
			try {
				if (draftTemplateIs != null) {
					draftTemplateIs.close();
				}
			} finally {
				fis.close();
			}
		}
		
		// Pages are appended only when the query returned at least one form; otherwise the
		// rendered pages are dropped.
		for (int d = 1; !prceddsI.isEmpty() && d <= iReader.getNumberOfPages(); d++) {
			copy.addPage(copy.getImportedPage(iReader, d));
		}
		// Releases the reader's data held by copy once all its pages are imported.
		copy.freeReader(iReader);
		
	}
}
