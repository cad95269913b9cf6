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
import java.math.BigDecimal;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SQLReportDataFactory;

public class CreateMod7702018PdfJob extends CreateMod770PdfJob {
	
	private static final String FILE_770_RECORD_I = "C770Y16F";
	private static final String FILE_770_RECORD_J = "C770J16F";
	
	
	protected String reporti_path;
	protected String reportj_path;
	
	private int pdfPageI;
	private int pdfPageJ;
	
	/**
	 * The paths and page numbers are set after super, so they replace any values the parent
	 * constructor assigned.
	 */
	public CreateMod7702018PdfJob(String name,String year, String orse, String type, String prog, String cdFisc, String denom, boolean draft) {
		super(name,year, orse, type, prog, cdFisc, denom, draft);
		template_path = "report/770_2018_mod.pdf";
		reportb_path = "report/770-2018-B-pag2.prpt";
		reportd_path = "report/770-2018-D-pag22.prpt";
		reporti_path  = "report/770-2018-I-pag28.prpt";
		reportj_path  = "report/770-2018-J-pag20.prpt";

		pdfPageB =2;
		pdfPageD =22;
		pdfPageI =28;
		pdfPageJ =20;
	}
	

	
	/**
	 * Called with the output copy, the reader of the already generated D section and its
	 * progressive list; the page order written here is J, then D, then I.
	 */
	@Override
	protected void beforeCloseDocument(PdfCopy copy, boolean draft, PdfReader dreader, ArrayList<Integer> prcedds) throws Exception {
		
	
		/**
		 * LETTERA I
		 */
		
		Bundle ibundle = FrameworkUtil.getBundle(CreateMod770PdfJob.class);
		// resolve turns the bundle entry into a URL that SettingsUtils can map to a file on disk.
		URL ifileURL = FileLocator.resolve(ibundle.getEntry(reporti_path));
		File ireportFile = SettingsUtils.getFile(ifileURL);
		MasterReport report_i;
		// The stream is closed once the report definition has been parsed.
		try (FileInputStream ireportfis = new FileInputStream(ireportFile)) {
			report_i = readReport(ireportfis);
		}
		
		/**
		 * LETTERA J
		 */
		URL jfileURL = FileLocator.resolve(ibundle.getEntry(reportj_path));
		File jreportFile = SettingsUtils.getFile(jfileURL);
		MasterReport report_j;
		try (FileInputStream jreportfis = new FileInputStream(jreportFile)) {
			report_j = readReport(jreportfis);
		}
		
		//Progressive numbers of the I and J records found; an empty list means the section's pages are not added
		ArrayList<Integer> prceddsI = new ArrayList<Integer>();
		ArrayList<Integer> prceddsJ = new ArrayList<Integer>();
		
		
		String fileI = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_I);
		// sqlNumber throws on a non-numeric year or prog, for example " 2018 " becomes 2018 while
		// "20a8" fails. sospyy = '' keeps only unsuspended rows, and distinct leaves one row per
		// form key.
		String isql = String.format("select distinct y.anfoyy, y.orseyy, y.nufoyy, y.tpinyy, y.PRMOyy, y.CDFIYY, y.CFSIYY, y.EVECYY from %1$s y where anfoyy = %2$s and orseyy = '%3$s' and nufoyy = %4$s and tpinyy = '%5$s'  and sospyy = ''", fileI,sqlNumber(year),sqlString(orse),sqlNumber(prog),sqlString(type) );
		
		StringBuilder fieldI = new StringBuilder(); 
		StringBuilder joinI = new StringBuilder();

		// Each pass adds a left join on the same table for one detail row, so a missing row still
		// yields defaults through coalesce. For example, i=3 joins alias i3 on prsyyy 18 and
		// exposes CGDNYY3 through RTSOYY3.
		for(int i=1;i<=5;i++){//joins the records with prsyyy 16..20 as columns suffixed 1..5
			if(i>1)
				fieldI.append(",");
			
			String app = "i"+i;
			fieldI.append(
					"coalesce(" + 		app + ".CGDNYY, '') as CGDNYY" + i + ", " +
					"coalesce(" + 		app + ".NOMPYY, '') as NOMPYY" + i + ", " +
					"coalesce(" + 		app + ".SESSYY, '') as SESSYY" + i + ", " +
					"coalesce(" + 		app + ".DTNAYY, 0) as DTNAYY" + i + ", " +
					"coalesce(" + 		app + ".CDESYY, '') as CDESYY" + i + ", " +
					"coalesce(" + 		app + ".LOCEYY, '') as LOCEYY" + i + ", " +
					"coalesce(" + 		app + ".INDEYY, '') as INDEYY" + i + ", " +
					"coalesce(" + 		app + ".CDSEYY, 0) as CDSEYY" + i + ", " +
					"coalesce(" + 		app + ".CAUSYY, '') as CAUSYY" + i + ", " +
					"coalesce(" + 		app + ".TOACYY, 0) as TOACYY" + i + ", " +
					"coalesce(" + 		app + ".NNSGYY, 0) as NNSGYY" + i + ", " +
					"coalesce(" + 		app + ".ASNSYY, 0) as ASNSYY" + i + ", " +
					"coalesce(" + 		app + ".IMPOYY, 0) as IMPOYY" + i + ", " +					
					"coalesce(" + 		app + ".RTIMYY, 0) as RTIMYY" + i + ", " +			
					"coalesce(" + 		app + ".RTSOYY, 0) as RTSOYY" + i
			);
			joinI.append(
				" Left join " + fileI + " as " + app + 
				" on  i0.ANFOYY = " + app + ".ANFOYY " +
				" and i0.ORSEYY=" + app + ".ORSEYY" +
				" and i0.PRMOYY=" + app + ".PRMOYY " +
				" and i0.TPINYY=" + app + ".TPINYY " +
				" and i0.NUFOYY=" + app + ".NUFOYY " +
				" and " +  app + ".SOSPYY = ''" +
				" and " + app + ".prsyyy=" + (i+15)
			);
		}
			
		// The distinct query becomes the derived table i0, so each output row is one form record
		// widened with its five detail slots.
		isql = "select i0.*," + fieldI.toString() + " from (" + isql + ") as i0" + joinI.toString() + " order by prmoyy";
		
		// The query runs once only to collect the PRMOYY values; the report runs the same SQL
		// again through its data factory.
		try(PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(isql); ) {
			ResultSet rs = ps.executeQuery();
			int prmoyy = rs.findColumn("PRMOYY");
			while (rs.next()) {
				// intValue drops any fractional part of the progressive.
				prceddsI.add(rs.getBigDecimal(prmoyy).intValue());
			}
		}
		SQLReportDataFactory dataFactory = new SQLReportDataFactory(new ConnectionWrapper(StatementFactory.getConnection()));
		
		
		
		dataFactory.setQuery("default", isql);
		report_i.setDataFactory(dataFactory);
		ByteArrayOutputStream ireportos = new ByteArrayOutputStream();
		monitor.subTask("Report I");
		// The rendered PDF is written into ireportos, and its bytes feed the PdfReader below.
		doTheWork(report_i, null, monitor, ireportos);
		byte iReportBytes[] = ireportos.toByteArray();
		
		
		String fileJ = SqlLibrary.getInstance().getFileLibraryName(FILE_770_RECORD_J);
		// Unlike section I, the J query has no suspension filter and no detail joins.
		String jsql  = String.format("select distinct j.anfojj, j.orsejj, j.nufojj, j.tpinjj, j.PRMOjj, j.CDFIJJ, j.CFSIJJ, j.SSRTJJ from %1$s j where anfojj = %2$s and orsejj = '%3$s' and nufojj = %4$s and tpinjj = '%5$s' order by prmojj", fileJ,sqlNumber(year),sqlString(orse),sqlNumber(prog),sqlString(type) );
		
		try(PreparedStatement ps = StatementFactory.newReadOnlyStreamStatement(jsql); ) {
			ResultSet rs = ps.executeQuery();
			int prmojj = rs.findColumn("PRMOJJ");
			while (rs.next()) {
				prceddsJ.add(rs.getBigDecimal(prmojj).intValue());
			}
		}
				
		dataFactory.setQuery("default", jsql);
		report_j.setDataFactory(dataFactory);
		ByteArrayOutputStream jreportos = new ByteArrayOutputStream();
		monitor.subTask("Report J");
		doTheWork(report_j, null, monitor, jreportos);
		byte jReportBytes[] = jreportos.toByteArray();
	
		
		/**
		 * Each generated page is laid over its page of the model template,
		 * with the draft watermark on top when requested.
		 */
		
		PdfReader iReader = new PdfReader(iReportBytes);
		PdfReader jReader = new PdfReader(jReportBytes);
		
		/**
		 * Open the template
		 */
		URL fileURLTemplate = FileLocator.resolve(FrameworkUtil.getBundle(CreateMod770PdfJob.class).getEntry(template_path));
		File f = SettingsUtils.getFile(fileURLTemplate);
		// The stream is closed right after the template has been read.
		FileInputStream fis = new FileInputStream(f);
		PdfReader template;
		try {
			template = new PdfReader(fis);
		} finally {
			fis.close();
		}
		
		FileInputStream bf = null;
		PdfReader draftTemplate = null;
		
		// In draft mode the first page of bozza.pdf is later laid over every generated page.
		if(draft){
			Bundle bundle = FrameworkUtil.getBundle(CreateMod770PdfJob.class);
			URL draftInputStreamUrl = FileLocator.resolve(bundle.getEntry("report/bozza.pdf"));
			File draftFile = SettingsUtils.getFile(draftInputStreamUrl);
			bf = new FileInputStream(draftFile);
			try {
				draftTemplate = new PdfReader(bf);
			} finally {
				bf.close();
			}
		}
		
		
		/**
		 * Report I
		 */
		
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Under content places the template page behind the report output. Odd pages use pdfPageI
		// and even pages use the following page: pages 1, 2 and 3 get template pages 28, 29 and
		// 28.
		PdfStamper stamper = new PdfStamper(iReader, out);
		for (int i = 1; i <= iReader.getNumberOfPages(); i++) {
			if((i%2) == 0)
				stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, pdfPageI+1), 0, 0);
			else
				stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, pdfPageI),0, 0);
			
			if(draft){
				stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1),0, 0);
			}
		}
		stamper.close();
		iReader.close();		
		// The stamped bytes are reopened so the copy imports the finished pages rather than the
		// unstamped report.
		iReader = new PdfReader(out.toByteArray());
		
		
		/**
		 * Report J
		 **/
		 
		out = new ByteArrayOutputStream();
		stamper = new PdfStamper(jReader, out);
		for (int i = 1; i <= jReader.getNumberOfPages(); i++) {
			// Every J page uses the same template page, 20.
			stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(template, pdfPageJ),0, 0);
			if(draft){
				stamper.getOverContent(i).addTemplate(stamper.getImportedPage(draftTemplate, 1),0, 0);
			}
		}
		stamper.close();
		jReader.close();
		
		jReader = new PdfReader(out.toByteArray());
		out = new ByteArrayOutputStream();
		
		// An empty progressive list stops the loop before its first page, so the section is left
		// out entirely.
		for(int j=1; !prceddsJ.isEmpty() && j<=jReader.getNumberOfPages(); j++){
			copy.addPage(copy.getImportedPage(jReader, j));
		}
		// Releases the reader's resources in the copy once all its pages are imported.
		copy.freeReader(jReader);
		
		// The D section is included or skipped according to the caller's prcedds.
		for(int d=1;!prcedds.isEmpty() && d<=dreader.getNumberOfPages();d++){
			copy.addPage(copy.getImportedPage(dreader, d));
		}	
		copy.freeReader(dreader);
		
		for(int i=1; !prceddsI.isEmpty() && i<=iReader.getNumberOfPages(); i++){
			copy.addPage(copy.getImportedPage(iReader, i));
		}
		copy.freeReader(iReader);
		
		
	}
	
	/**
	 * Doubles single quotes for use inside a SQL literal, so O'X becomes O''X. A null value
	 * becomes the text "null".
	 */
	private static String sqlString(String value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Trims the value and rewrites it in plain form, so "1E+3" becomes 1000. A null or non-numeric
	 * value throws.
	 */
	private static String sqlNumber(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}
	
}
