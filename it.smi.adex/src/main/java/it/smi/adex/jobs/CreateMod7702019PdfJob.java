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

public class CreateMod7702019PdfJob extends CreateMod770PdfJob {

	private static final String FILE_770_RECORD_I = "C770Y16F";
	private static final String FILE_770_RECORD_J = "C770J16F";

	protected String reporti_path;
	protected String reportj_path;

	private int pdfPageI;
	private int pdfPageJ;


	/**
	 * Paths are entries relative to the root of the bundle that contains CreateMod770PdfJob.
	 */
	public CreateMod7702019PdfJob(String name, String year, String orse, String type, String prog,String cdFisc,String denom, boolean draft) {
		super(name, year, orse, type, prog, cdFisc, denom, draft);
		template_path = "report/770_2019_mod.pdf";// cambio il riferimento al file del report
		reportb_path = "report/770-2019-B-pag2.prpt";// cambio il riferimento al file del report
		reportd_path = "report/770-2019-D-pag22.prpt";// cambio il riferimento al file del report
		reporti_path = "report/770-2019-I-pag28.prpt";// cambio il riferimento al file del report
		reportj_path = "report/770-2019-J-pag20.prpt";// cambio il riferimento al file del report
		pdfPageB = 2; // Questa indica da quale pagina viene presa la sezione B del report template
		pdfPageD = 22; // Questa volta prendo la sezione delle righe D
		pdfPageI = 28;
		pdfPageJ = 20;
	}

	@Override
	protected void beforeCloseDocument(PdfCopy copy, boolean draft, PdfReader dreader, ArrayList<Integer> prcedds) throws Exception {

		// The bundle is looked up through the parent class, so every report and template path
		// resolves inside that bundle.
		Bundle bundle = FrameworkUtil.getBundle(CreateMod770PdfJob.class);
		URL fileURL = FileLocator.resolve(bundle.getEntry(reporti_path));
		File reportFile = SettingsUtils.getFile(fileURL);
		final MasterReport report_i;
		// The file stream is only needed while the report definition is parsed, so it closes
		// straight after.
		try (final FileInputStream stream = new FileInputStream(reportFile)) {
			report_i = readReport(stream);
		}


		fileURL = FileLocator.resolve(bundle.getEntry(reportj_path));
		reportFile = SettingsUtils.getFile(fileURL);
		final MasterReport report_j;
		try (final FileInputStream stream2 = new FileInputStream(reportFile)) {
			report_j = readReport(stream2);
		}

		// These collect the PRMO key of each returned row, but they are only checked for emptiness
		// when pages are appended.
		ArrayList<Integer> prceddsI = new ArrayList<>();

		ArrayList<Integer> prceddsJ = new ArrayList<>();

		final String fileI = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_I);

		String isql = String.format("select distinct y.anfoyy, y.orseyy, y.nufoyy, y.tpinyy, y.PRMOyy, y.CDFIYY, y.CFSIYY, y.EVECYY from %1$s y where anfoyy = %2$s and orseyy = '%3$s' and nufoyy = %4$s and tpinyy = '%5$s'  and sospyy = ''", fileI, year, orse, prog, type);

		//impostazione della query di righe I nel datafactory
		StringBuilder fieldI = new StringBuilder();
		StringBuilder joinI = new StringBuilder();

		// Builds five groups of columns, one per joined copy i1..i5, each suffixed with its
		// number, so CGDNYY3 comes from i3. Coalesce turns a missing joined row into '' or 0.
		for (int i = 1; i <= 5; i++) {

			if (i > 1) {
				fieldI.append(",");
			}

			String prefix = "i" + i;

			fieldI.append(
					  "coalesce(" + prefix + ".CGDNYY, '') as CGDNYY" + i
					+ ", " 
					+ "coalesce(" + prefix + ".NOMPYY, '') as NOMPYY" + i
					+ ", "
					+ "coalesce(" + prefix + ".SESSYY, '') as SESSYY" + i 
					+ ", "
					+ "coalesce(" + prefix + ".DTNAYY, 0) as DTNAYY" + i 
					+ ", "
					+ "coalesce(" + prefix + ".CDESYY, '') as CDESYY" + i 
					+ ", "
					+ "coalesce(" + prefix + ".LOCEYY, '') as LOCEYY" + i
					+ ", "
					+ "coalesce(" + prefix + ".INDEYY, '') as INDEYY" + i
					+ ", "
					+ "coalesce(" + prefix + ".CDSEYY, 0) as CDSEYY" + i
					+ ", "
					+ "coalesce(" + prefix + ".CAUSYY, '') as CAUSYY" + i 
					+ ", "
					+ "coalesce(" + prefix + ".TOACYY, 0) as TOACYY" + i 
					+ ", " 
					+ "coalesce(" + prefix + ".NNSGYY, 0) as NNSGYY" + i
					+ ", "
					+ "coalesce(" + prefix + ".ASNSYY, 0) as ASNSYY" + i 
					+ ", "
					+ "coalesce(" + prefix + ".IMPOYY, 0) as IMPOYY" + i 
					+ ", "
					+ "coalesce(" + prefix + ".RTIMYY, 0) as RTIMYY" + i
					+ ", "
					+ "coalesce(" + prefix + ".RTSOYY, 0) as RTSOYY" + i
			);
			// Each join matches the base row on year, orse, prmo, type and number, and takes the
			// row whose prsyyy is i + 15, so i1 reads 16 and i5 reads 20.
			joinI.append(
					" Left join " + fileI + " as " + prefix + " on " + " i0.ANFOYY = " + prefix + ".ANFOYY "
							+ " and i0.ORSEYY=" + prefix + ".ORSEYY"  +  " and i0.PRMOYY=" + prefix + ".PRMOYY "
							+ " and i0.TPINYY=" + prefix + ".TPINYY " + " and i0.NUFOYY=" + prefix + ".NUFOYY "
							+ " and " + prefix + ".SOSPYY = ''" + " and " + prefix + ".prsyyy="  + (i + 15 ) );
		}

		// Wraps the base query as i0, which yields one row per base key with up to five detail
		// rows flattened into columns.
		isql = "select i0.*," + fieldI.toString() + " from (" + isql + ") as i0" + joinI.toString() + " order by prmoyy";


		// Runs the query once only to collect the PRMOYY values; the report's data factory later
		// runs the same SQL again.
		try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(isql)) {
			ResultSet rs = ps.executeQuery();

			final int prmoyyColumn = rs.findColumn("PRMOYY");

			while (rs.next()) {
				prceddsI.add(rs.getBigDecimal(prmoyyColumn).intValue());
			}
		}

		SQLReportDataFactory dataFactory = new SQLReportDataFactory(new ConnectionWrapper(StatementFactory.getConnection()));

		dataFactory.setQuery("default", isql);

		report_i.setDataFactory(dataFactory);

		ByteArrayOutputStream ireportos = new ByteArrayOutputStream();
		monitor.subTask("Report I");

		doTheWork(report_i, null, monitor, ireportos);

		byte[] iReportBytes = ireportos.toByteArray();


		final String fileJ = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_J);

		String jsql = String.format("select distinct j.anfojj, j.orsejj, j.nufojj, j.tpinjj, j.PRMOjj, j.CDFIJJ, j.CFSIJJ, j.SSRTJJ from %1$s j where anfojj = %2$s and orsejj = '%3$s' and nufojj = %4$s and tpinjj = '%5$s' order by prmojj", fileJ, year, orse, prog, type);

		try (PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(jsql)) {
			ResultSet rs = ps.executeQuery();


			final int prmojjColumn = rs.findColumn("PRMOJJ");

			while (rs.next()) {
				prceddsJ.add(rs.getBigDecimal(prmojjColumn).intValue());
			}

		}

		dataFactory.setQuery("default", jsql);

		report_j.setDataFactory(dataFactory);

		ByteArrayOutputStream jreportos = new ByteArrayOutputStream();
		monitor.subTask("Report J");

		doTheWork(report_j, null, monitor, jreportos);

		byte[] jReportBytes = jreportos.toByteArray();

		// The rendered PDFs are read back so that the template pages can be stamped underneath
		// them.
		PdfReader iReader = new PdfReader(iReportBytes);
		PdfReader jReader = new PdfReader(jReportBytes);

		URL templateUrl = FileLocator.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry(template_path));
		File templateFile = SettingsUtils.getFile(templateUrl);

		// Both template streams are closed in the finally block, even when stamping fails.
		FileInputStream fis = new FileInputStream(templateFile);
		FileInputStream draftTemplateIs = null;
		try {
		PdfReader template = new PdfReader(fis);

		PdfReader draftTemplate = null;
		
		if (draft) {
			URL draftUrl = FileLocator.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry("report/bozza.pdf"));
			File draftFile = SettingsUtils.getFile(draftUrl);
			draftTemplateIs = new FileInputStream(draftFile);
			draftTemplate = new PdfReader(draftTemplateIs);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		PdfStamper stamper = new PdfStamper(iReader, out);

		for (int i = 1; i <= iReader.getNumberOfPages(); i++) {
			// Odd pages take template page pdfPageI and even pages take pdfPageI + 1, so with 28:
			// page 1 gets 28, page 2 gets 29, page 3 gets 28 again.
			stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, i % 2 == 0 ? pdfPageI + 1 : pdfPageI ), 0, 0);
			if (draft) {
				// In draft mode the first page of bozza.pdf is drawn over the content as a
				// watermark.
				stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
			}
		}
		// Closing the stamper completes out. The bytes are then reopened as iReader so that
		// PdfCopy can import the stamped pages.
		stamper.close();
		iReader.close();
		// Faccio diventare questo il nuovo reader cosi concateno le pagine
		iReader = new PdfReader(out.toByteArray());
		// Re-inizializzo il byte array stream
		out = new ByteArrayOutputStream();


		stamper = new PdfStamper(jReader, out);

		for (int i = 1; i <= jReader.getNumberOfPages(); i++) {
			// Every J page uses the same background, template page pdfPageJ.
			stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, pdfPageJ), 0, 0);
			if (draft) {
				stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
			}
		}
		stamper.close();
		jReader.close();
		// Faccio diventare questo il nuovo reader cosi concateno le pagine
		jReader = new PdfReader(out.toByteArray());
		// Re-inizializzo il byte array stream
		out = new ByteArrayOutputStream();

		} finally {
		if (draftTemplateIs != null) {
			draftTemplateIs.close();
		}
		fis.close();
		}


			// J pages are appended only when the J query returned rows; otherwise the rendered J
			// output is dropped.
			for(int j = 1; !prceddsJ.isEmpty() && j <= jReader.getNumberOfPages(); j++) {
				copy.addPage(copy.getImportedPage(jReader, j));
			}

		// Releases what the copy holds for this reader once its pages are written.
		copy.freeReader(jReader);

		// The D pages come from the caller and are gated by its prcedds list in the same way.
		for(int d = 1; !prcedds.isEmpty() && d <= dreader.getNumberOfPages(); d++) {
			copy.addPage(copy.getImportedPage(dreader, d ));
		}

		copy.freeReader(dreader);

		for(int i = 1; !prceddsI.isEmpty() && i <= iReader.getNumberOfPages(); i++) {
			copy.addPage(copy.getImportedPage(iReader, i));
		}

		copy.freeReader(iReader);

	}




}
