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

public class CreateMod7702020PdfJob extends CreateMod770PdfJob {

	/**
	 * The logical table name is turned into a physical name by SqlLibrary.getFileLibraryName and
	 * written into the FROM clause.
	 */
	private static final String FILE_770_RECORD_I = "C770Y16F";

	private static final String FILE_770_RECORD_J = "C770J16F";

	protected String reporti_path;

	protected String reportj_path;

	/**
	 * This is the 1-based template page placed under odd report pages of section I; even pages use
	 * the page after it.
	 */
	private int pdfPageI;

	/**
	 * This 1-based template page is placed under every section J page.
	 */
	private int pdfPageJ;

	public CreateMod7702020PdfJob(String name, String year, String orse, String type, String prog, String cdFisc,
			String denom, boolean draft) {
		super(name, year, orse, type, prog, cdFisc, denom, draft);
		// These values replace the parent's defaults. Each path is relative to the bundle root and
		// is resolved through FileLocator.
		template_path = "report/770_2020_mod.pdf";
		reportb_path = "report/770-2020-B-pag2.prpt";
		reportd_path = "report/770-2020-D-pag22.prpt";
		reporti_path = "report/770-2020-I-pag28.prpt";
		reportj_path = "report/770-2020-J-pag20.prpt";
		pdfPageB = 2;
		pdfPageD = 22;
		pdfPageI = 28;
		pdfPageJ = 20;
	}

	@Override
	protected void beforeCloseDocument(PdfCopy document, boolean bozza, PdfReader rd, ArrayList<Integer> prcedds)
			throws Exception {
		// The bundle is found through the parent class, and each entry is turned into a File by
		// SettingsUtils.getFile.
		Bundle bundle = FrameworkUtil.getBundle(CreateMod770PdfJob.class);
		URL url = FileLocator.resolve(bundle.getEntry(reporti_path));
		File file = SettingsUtils.getFile(url);
		MasterReport r;
		try (FileInputStream fis = new FileInputStream(file)) {
			r = readReport(fis);
		}
		// Generazione Sezione J
		url = FileLocator.resolve(bundle.getEntry(reportj_path));
		file = SettingsUtils.getFile(url);
		MasterReport r_j;
		try (FileInputStream fis = new FileInputStream(file)) {
			r_j = readReport(fis);
		}
		// These key lists only decide whether a section's pages are copied into the document.
		ArrayList<Integer> prceddsi = new ArrayList<>();
		ArrayList<Integer> prceddsj = new ArrayList<>();
		// estraggo i prmo
		String fIName = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_I);
		String isql_i = "select distinct y.anfoyy, y.orseyy, y.nufoyy, y.tpinyy, y.PRMOyy, y.CDFIYY, y.CFSIYY, y.EVECYY from %1$s y where anfoyy = %2$s and orseyy = '%3$s' and nufoyy = %4$s and tpinyy = '%5$s'  and sospyy = ''";

		isql_i = String.format(isql_i, fIName, this.year, this.orse, this.prog, this.type);

		StringBuilder strFields = new StringBuilder();
		StringBuilder strJoin = new StringBuilder();

		// The loop builds five left joins on the same table, aliased i1 to i5, each matching the
		// row with prsyyy = i + 15, so 16 to 20. Each alias adds 15 columns with the index as
		// suffix; for example, i3 (prsyyy 18) gives CGDNYY3. coalesce turns a missing slot into ''
		// or 0.
		for (int i = 1; i <= 5; i++) {
			if (i > 1) {
				strFields.append(",");
			}

			// alias
			String alias = "i" + i;

			strFields.append(
					new StringBuilder().append("coalesce(").append(alias).append(".CGDNYY, '') as CGDNYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".NOMPYY, '') as NOMPYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".SESSYY, '') as SESSYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".DTNAYY, 0) as DTNAYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".CDESYY, '') as CDESYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".LOCEYY, '') as LOCEYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".INDEYY, '') as INDEYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".CDSEYY, 0) as CDSEYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".CAUSYY, '') as CAUSYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".TOACYY, 0) as TOACYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".NNSGYY, 0) as NNSGYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".ASNSYY, 0) as ASNSYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".IMPOYY, 0) as IMPOYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".RTIMYY, 0) as RTIMYY").append(i)
							.append(", ").append("coalesce(").append(alias).append(".RTSOYY, 0) as RTSOYY").append(i)
							.toString());

			strJoin.append(new StringBuilder()
					.append(" Left join ").append(fIName).append(" as ").append(alias).append(" on ")
					.append(" i0.ANFOYY = ").append(alias).append(".ANFOYY ")
					.append(" and i0.ORSEYY=").append(alias).append(".ORSEYY")
					.append(" and i0.PRMOYY=").append(alias).append(".PRMOYY ")
					.append(" and i0.TPINYY=").append(alias).append(".TPINYY ")
					.append(" and i0.NUFOYY=").append(alias).append(".NUFOYY ")
					.append(" and ").append(alias).append(".SOSPYY = ''").append(" and ").append(alias).append(".prsyyy=")
					.append(i + 15)
					.toString()
			);
		}

		// The distinct query becomes the derived table i0, so each module produces one row that
		// holds its five slots.
		isql_i = "select i0.*," + strFields.toString() + " from (" + isql_i + ") as i0" + strJoin.toString()
				+ " order by prmoyy";

		// The query runs once here only to collect keys. The report runs it again through the data
		// factory.
		try (PreparedStatement stm = StatementFactory.newReadOnlyStreamStatement(isql_i)) {
			ResultSet rs = stm.executeQuery();
			int p = rs.findColumn("PRMOYY");
			while (rs.next()) {
				prceddsi.add(rs.getBigDecimal(p).intValue());
			}
		}

		SQLReportDataFactory dataFactory = new SQLReportDataFactory(
				new ConnectionWrapper(StatementFactory.getConnection()));

		dataFactory.setQuery("default", isql_i);
		r.setDataFactory(dataFactory);

		ByteArrayOutputStream ireportos = new ByteArrayOutputStream();

		monitor.subTask("Report I");
		// Conversione
		doTheWork(r, null, monitor, ireportos);

		byte[] report_i = ireportos.toByteArray();

		fIName = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_J);

		// The J query returns one row per distinct J module, sorted by prmojj, and has no
		// sospension filter.
		String jsql = "select distinct j.anfojj, j.orsejj, j.nufojj, j.tpinjj, j.PRMOjj, j.CDFIJJ, j.CFSIJJ, j.SSRTJJ from %1$s j where anfojj = %2$s and orsejj = '%3$s' and nufojj = %4$s and tpinjj = '%5$s' order by prmojj";

		jsql = String.format(jsql, fIName, this.year, this.orse, this.prog, this.type);

		try (PreparedStatement stm = StatementFactory.newReadOnlyStreamStatement(jsql)) {
			ResultSet rs = stm.executeQuery();
			int p = rs.findColumn("PRMOJJ");
			while (rs.next()) {
				prceddsj.add(rs.getBigDecimal(p).intValue());
			}
		}

		dataFactory.setQuery("default", jsql);
		r_j.setDataFactory(dataFactory);

		ByteArrayOutputStream jreportos = new ByteArrayOutputStream();

		monitor.subTask("Report J");
		// Conversione
		doTheWork(r_j, null, monitor, jreportos);

		byte[] report_j = jreportos.toByteArray();

		PdfReader reader_i = new PdfReader(report_i);
		PdfReader reader_j = new PdfReader(report_j);

		// The template is read once and serves as the background for both sections.
		URL tUrl = FileLocator
				.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry(template_path));
		File tFile = SettingsUtils.getFile(tUrl);
		FileInputStream ftis = new FileInputStream(tFile);
		PdfReader template;
		try {
			template = new PdfReader(ftis);
		} finally {
			ftis.close();
		}

		FileInputStream bts = null;
		PdfReader bozzaTemplate = null;

		if (bozza) {
			URL bUrl = FileLocator
					.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry("report/bozza.pdf"));
			File bFile = SettingsUtils.getFile(bUrl);
			bts = new FileInputStream(bFile);
			try {
				bozzaTemplate = new PdfReader(bts);
			} finally {
				bts.close();
			}
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(reader_i, bos);
		// Report pages alternate between two template pages: page 1 gets 28, page 2 gets 29, and
		// page 3 gets 28 again.
		for (int i = 1; i <= reader_i.getNumberOfPages(); i++) {
			stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, i % 2 == 0 ? this.pdfPageI + 1 : this.pdfPageI), 0, 0);
			if (bozza) {
				stamper.getOverContent(i).addTemplate(stamper.getImportedPage(bozzaTemplate, 1), 0, 0);
			}
		}
		// The stamper is closed so the stamped bytes are complete before they are reopened as the
		// new reader_i.
		stamper.close();
		reader_i.close();
		reader_i = new PdfReader(bos.toByteArray());

		bos = new ByteArrayOutputStream();
		stamper = new PdfStamper(reader_j, bos);
		for (int i = 1; i <= reader_j.getNumberOfPages(); i++) {
			// Section J uses a single template page for all of its pages.
			stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, this.pdfPageJ), 0, 0);
			if (bozza) {
				stamper.getOverContent(i).addTemplate(stamper.getImportedPage(bozzaTemplate, 1), 0, 0);
			}
		}
		stamper.close();
		reader_j.close();
		reader_j = new PdfReader(bos.toByteArray());

		bos = new ByteArrayOutputStream();

		// The order of these three loops sets the final page order: J, then the parent's rd pages,
		// then I. If a key list is empty, that whole block is skipped, even when the report
		// produced pages.
		for (int i = 1; !prceddsj.isEmpty() && i <= reader_j.getNumberOfPages(); i++) {
			document.addPage(document.getImportedPage(reader_j, i));
		}
		// freeReader is called after each reader's last page has been imported.
		document.freeReader(reader_j);

		for (int i = 1; !prcedds.isEmpty() && i <= rd.getNumberOfPages(); i++) {
			document.addPage(document.getImportedPage(rd, i));
		}
		document.freeReader(rd);

		for (int i = 1; !prceddsi.isEmpty() && i <= reader_i.getNumberOfPages(); i++) {
			document.addPage(document.getImportedPage(reader_i, i));
		}
		document.freeReader(reader_i);

	}
}
