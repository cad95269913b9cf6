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

public class CreateMod7702021PdfJob extends CreateMod770PdfJob {

	/**
	 * Logical names given to SqlLibrary.getFileLibraryName to get the table name used in the FROM
	 * and join clauses of each section's SQL.
	 */
	private static final String FILE_770_RECORD_D = "C770D16F";
	private static final String FILE_770_RECORD_I = "C770Y16F";
	private static final String FILE_770_RECORD_J = "C770J16F";

	/**
	 * Bundle-relative .prpt paths, resolved through FileLocator in beforeCloseDocument.
	 */
	protected String reportd_path;
	protected String reporti_path;
	protected String reportj_path;

	private int pdfPageI;
	private int pdfPageJ;

	/**
	 * These fields are assigned after super(...), so they replace any values the superclass
	 * constructor set.
	 */
	public CreateMod7702021PdfJob(String name, String year, String orse, String type, String prog, String cdFisc,
			String denom, boolean draft) {
		super(name, year, orse, type, prog, cdFisc, denom, draft);
		template_path = "report/770_2021_mod.pdf";
		reportb_path = "report/770-2021-B-pag2.prpt";
		reportd_path = "report/770-2021-D-pag22.prpt";
		reporti_path = "report/770-2021-I-pag29.prpt";
		reportj_path = "report/770-2021-J-pag20.prpt";

		pdfPageB = 2;
		pdfPageD = 22;
		pdfPageI = 29;
		pdfPageJ = 20;
	}

	/**
	 * The incoming dreader is replaced by the rendered D output before it is read. The caller's
	 * prcedds list gains one entry per D row, and that list later decides whether D pages are
	 * appended.
	 */
	@Override
	protected void beforeCloseDocument(PdfCopy copy, boolean draft, PdfReader dreader, ArrayList<Integer> prcedds) throws Exception {

		// Bundle entries are looked up in the bundle that holds CreateMod770PdfJob.
		Bundle bundle = FrameworkUtil.getBundle(CreateMod770PdfJob.class);
		URL fileURL = FileLocator.resolve(bundle.getEntry(reportd_path));

		File reportFile = SettingsUtils.getFile(fileURL);
		FileInputStream stream = new FileInputStream(reportFile);
		MasterReport report_d;
		try
		{
			report_d = readReport(stream);
		}
		finally
		{
			stream.close();
		}

		fileURL = FileLocator.resolve(bundle.getEntry(reporti_path));

		reportFile = SettingsUtils.getFile(fileURL);
		stream = new FileInputStream(reportFile);
		MasterReport report_i;
		try
		{
			report_i = readReport(stream);
		}
		finally
		{
			stream.close();
		}

		fileURL = FileLocator.resolve(bundle.getEntry(reportj_path));

		reportFile = SettingsUtils.getFile(fileURL);
		stream = new FileInputStream(reportFile);
		MasterReport report_j;
		try
		{
			report_j = readReport(stream);
		}
		finally
		{
			stream.close();
		}

		ArrayList<Integer> prceddsI = new ArrayList<>();
		ArrayList<Integer> prceddsJ = new ArrayList<>();

//		--------creo la parte D
		String fileD = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_D );

		// The inner query yields one row per distinct header combination and leaves out rows whose
		// manudd is X or Y. When cdFisc is null the cfpcdd filter is dropped, and the sixth format
		// argument is simply not used.
		String dsql = "select distinct d.anfodd, d.orsedd, d.nufodd, d.tpindd, d.CDFIDD, d.PRMODD, d.CFSODD, d.EVECDD"
				+ " from %1$s d"
				+ " where anfodd = %2$s and orsedd = '%3$s' and nufodd = %4$s and tpindd = '%5$s' "
				+ (cdFisc==null?"":"and cfpcdd = '%6$s'")
				+ " and manudd <> 'X' and manudd <> 'Y'" ;

		// Positional specifiers bind fileD to %1$s through cdFisc to %6$s. year and prog are
		// inserted unquoted, while orse, type and cdFisc sit inside quotes.
		dsql = String.format(dsql, fileD, year, orse, prog, type, cdFisc);

		StringBuilder fieldD = new StringBuilder();
		StringBuilder joinD = new StringBuilder();

		// one block of columns and one left join for each detail row (prstdd 2..13)
		for(int i=2; i <= 13; i++)
		{
			// A comma goes before every column block except the first, so the select list has no
			// leading separator.
			if(i>2)
			{
				fieldD.append(",");
			}

			// Alias d2 through d13: each i gets its own alias, and every column name carries i as
			// a suffix, e.g. PERIDD2 through PERIDD13. The coalesce calls return 0 or blanks when
			// no detail row exists for that i.
			String prefix = "d" + i;

			fieldD
				.append("coalesce(").append(prefix).append(".PERIDD, 0) as PERIDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".RIOPDD, 0) as RIOPDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".CRECDD, 0) as CRECDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".RNV1DD, 0) as RNV1DD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".VECCDD, 0) as VECCDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".RNV3DD, 0) as RNV3DD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".IVERDD, 0) as IVERDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".INTEDD, 0) as INTEDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".RAVVDD, 0) as RAVVDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".NOTEDD, SPACE(15)) as NOTEDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".CTRIDD, SPACE(6)) as CTRIDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".TESODD, 0) as TESODD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".DTVEDD, 0) as DTVEDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".SPCNDD, SPACE(2)) as SPCNDD").append(i).append(", ")
				.append("coalesce(").append(prefix).append(".SPCIDD, 0) as SPCIDD").append(i)
			;

			// Each left join matches the header row d0 on its five key columns and picks the
			// single detail row whose prstdd equals i, applying the same X/Y exclusion.
			joinD
				.append(" Left join ").append(fileD).append(" as ").append(prefix).append(" on ")
				.append(" d0.ANFODD = ").append(prefix).append(".ANFODD ")
				.append(" and d0.ORSEDD=").append(prefix).append(".ORSEDD").append(" and d0.PRMODD=").append(prefix).append(".PRMODD ")
				.append(" and d0.TPINDD=").append(prefix).append(".TPINDD ").append(" and d0.NUFODD=").append(prefix).append(".NUFODD ")
				.append(" and ").append(prefix).append(".MANUDD <> 'X' and ").append(prefix).append(".MANUDD <> 'Y'")
				.append(" and ").append(prefix).append(".prstdd=").append(i);
		}

		// The result has the form "select d0.*, <columns> from (<inner query>) as d0 <joins> order
		// by prmodd".
		dsql = new StringBuilder("select d0.*,").append(fieldD.toString()).append(" from (")
				.append(dsql).append(") as d0")
				.append(joinD.toString())
				.append(" order by prmodd").toString();

		// This pass only collects PRMODD values; the report runs the same SQL again through the
		// data factory.
		try(PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(dsql);)
		{
			ResultSet rs = ps.executeQuery();
			int prmodd = rs.findColumn("PRMODD");

			while(rs.next())
			{
				prcedds.add(rs.getBigDecimal(prmodd).intValue());
			}
		}

		SQLReportDataFactory dataFactory = new SQLReportDataFactory(new ConnectionWrapper(StatementFactory.getConnection()));
		dataFactory.setQuery("default", dsql);
		report_d.setDataFactory(dataFactory);

		ByteArrayOutputStream dreportos = new ByteArrayOutputStream();
		monitor.subTask("Report D");
		doTheWork(report_d, null, monitor, dreportos);

		byte[] dReportBytes = dreportos.toByteArray();

//		--------creo la parte I

		String fileI = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_I);

		String isql = "select distinct y.anfoyy, y.orseyy, y.nufoyy, y.tpinyy, y.PRMOyy, y.CDFIYY, y.CFSIYY, y.EVECYY"
			+ " from %1$s y"
			+ " where anfoyy = %2$s and orseyy = '%3$s' and nufoyy = %4$s and tpinyy = '%5$s'  and sospyy = ''" ;

		isql = String.format(isql, fileI, year, orse, prog, type);

		StringBuilder fieldI = new StringBuilder();
		StringBuilder joinI = new StringBuilder();

		// one block of columns and one left join for each detail row (prsyyy 16..20)
		for(int  i = 1; i <= 5; i++)
		{
			if(i>1)
			{
				fieldI.append(",");
			}

			String prefix = "i" + i;

			fieldI
			.append("coalesce(").append(prefix).append(".CGDNYY, '') as CGDNYY").append(i).append(", ")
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
			.append("coalesce(").append(prefix).append(".RTSOYY, 0) as RTSOYY").append(i)
			;

			joinI
				.append(" Left join ").append(fileI).append(" as ").append(prefix).append(" on ")
				.append(" i0.ANFOYY = ").append(prefix).append(".ANFOYY ")
				.append(" and i0.ORSEYY=").append(prefix).append(".ORSEYY").append(" and i0.PRMOYY=").append(prefix).append(".PRMOYY ")
				.append(" and i0.TPINYY=").append(prefix).append(".TPINYY ").append(" and i0.NUFOYY=").append(prefix).append(".NUFOYY ")
				.append(" and ").append(prefix).append(".SOSPYY = ''")
				.append(" and ").append(prefix).append(".prsyyy=").append((i+15));
		}

		isql = new StringBuilder("select i0.*,").append(fieldI.toString()).append(" from (")
				.append(isql).append(") as i0")
				.append(joinI.toString())
				.append(" order by prmoyy").toString();

		try(PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(isql);)
		{
			ResultSet rs = ps.executeQuery();
			int prmoyy = rs.findColumn("PRMOYY");

			while(rs.next())
			{
				prceddsI.add(rs.getBigDecimal(prmoyy).intValue());
			}
		}

		dataFactory.setQuery("default", isql);
		report_i.setDataFactory(dataFactory);

		ByteArrayOutputStream ireportos = new ByteArrayOutputStream();
		monitor.subTask("Report I");
		doTheWork(report_i, null, monitor, ireportos);

		byte[] iReportBytes = ireportos.toByteArray();

//		--------creo la parte J

		String fileJ = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_J);

		// Section J needs no detail joins, so its distinct rows are sorted directly by prmojj.
		String jsql = "select distinct j.anfojj, j.orsejj, j.nufojj, j.tpinjj, j.PRMOjj, j.CDFIJJ, j.CFSIJJ, j.SSRTJJ"
			+ " from %1$s j"
			+ " where anfojj = %2$s and orsejj = '%3$s' and nufojj = %4$s and tpinjj = '%5$s' order by prmojj";

		jsql = String.format(jsql, fileJ, year, orse, prog, type);

		try(PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(jsql);)
		{
			ResultSet rs = ps.executeQuery();
			int prmojj = rs.findColumn("PRMOJJ");

			while(rs.next())
			{
				prceddsJ.add(rs.getBigDecimal(prmojj).intValue());
			}
		}

		dataFactory.setQuery("default", jsql);
		report_j.setDataFactory(dataFactory);

		ByteArrayOutputStream jreportos = new ByteArrayOutputStream();
		monitor.subTask("Report J");
		doTheWork(report_j, null, monitor, jreportos);

		byte[] jReportBytes = jreportos.toByteArray();

		// ----------- concateno parte D ------------
		dreader = new PdfReader(dReportBytes);

		PdfReader iReader = new PdfReader(iReportBytes);
		PdfReader jReader = new PdfReader(jReportBytes);

		// The template is opened once and supplies the background pages for all three sections.
		// Its stream is closed in the finally block after all stamping is done.
		URL templateUrl = FileLocator.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry(template_path));
		File templateFile = SettingsUtils.getFile(templateUrl);
		FileInputStream fis = new FileInputStream(templateFile);
		FileInputStream draftTemplateIs = null;
		try
		{
		PdfReader template = new PdfReader(fis);

		PdfReader draftTemplate = null;
		// Page 1 of report/bozza.pdf is stamped over each page's content only in draft mode;
		// otherwise draftTemplate stays null.
		if(draft)
		{
			URL draftUrl = FileLocator.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry("report/bozza.pdf"));
			File draftFile = SettingsUtils.getFile(draftUrl);
			draftTemplateIs = new FileInputStream(draftFile);
			draftTemplate = new PdfReader(draftTemplateIs);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(dreader, out);

		// With pdfPageD = 22, page 1 takes template page 22, page 2 takes page 23 and page 3 takes
		// page 22 again. Under-content places the form beneath the report text.
		for (int i = 1; i <= dreader.getNumberOfPages(); i++)
		{
			// odd pages use the first template page, even pages the following one
			stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, (i % 2 == 0) ? pdfPageD + 1 : pdfPageD),
					0, 0);
			if (draft)
			{
				stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
			}
		}
		// Closing the stamper writes the stamped PDF into out. Reopening dreader from those bytes
		// makes the later PdfCopy import the stamped pages rather than the bare report.
		stamper.close();
		dreader.close();

		dreader = new PdfReader(out.toByteArray());

		// ----------- concateno parte I ------------
		out = new ByteArrayOutputStream();
		stamper = new PdfStamper(iReader, out);

		for (int i = 1; i <= iReader.getNumberOfPages(); i++)
		{
			// With pdfPageI = 29, pages alternate between template pages 29 and 30.
			stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, (i % 2 == 0) ? pdfPageI + 1 : pdfPageI),
					0, 0);
			if (draft)
			{
				stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
			}
		}
		stamper.close();
		iReader.close();

		iReader = new PdfReader(out.toByteArray());

		// ----------- concateno parte J ------------
		out = new ByteArrayOutputStream();
		stamper = new PdfStamper(jReader, out);

		for (int i = 1; i <= jReader.getNumberOfPages(); i++)
		{
			// Every J page uses the same template page, pdfPageJ = 20, whatever its parity.
			stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, pdfPageJ), 0, 0);
			if (draft)
			{
				stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);
			}
		}
		stamper.close();
		jReader.close();

		jReader = new PdfReader(out.toByteArray());

		out = new ByteArrayOutputStream();
		}
		finally
		{
			// The draft stream exists only when draft is set, so it is closed only if it was
			// opened.
			if (draftTemplateIs != null)
			{
				draftTemplateIs.close();
			}
			fis.close();
		}

//		 JUNGIAMO I REPORT (skippando la sezione B)
		for (int j = 1; !prceddsJ.isEmpty() && j <= jReader.getNumberOfPages(); j++)
		{
			copy.addPage(copy.getImportedPage(jReader, j));
		}
		copy.freeReader(jReader);
		// D pages depend on prcedds, which holds the D keys collected above plus any entries the
		// caller already put in it.
		for (int d = 1; !prcedds.isEmpty() && d <= dreader.getNumberOfPages(); d++)
		{
			copy.addPage(copy.getImportedPage(dreader, d));
		}

		copy.freeReader(dreader);
		for (int i = 1; !prceddsI.isEmpty() && i <= iReader.getNumberOfPages(); i++)
		{
			copy.addPage(copy.getImportedPage(iReader, i));
		}
		copy.freeReader(iReader);
	}

}
