/*
 * Builds one PDF of letters of intent for each template version found among the selected records,
 * and lays the pages of that version's PDF template beneath every report page. `run` first groups
 * the NUFOBB values of the selected records by version in `modelliLI`. Then, for each version, it
 * loads the matching Pentaho report from the bundle and swaps its data factory for an SQL one
 * restricted to those numbers. It renders the report through `doTheWork` and stamps the template
 * pages in the post-process callback. Any failure is turned into an ERROR status.
 */
package it.smi.adex.jobs;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import it.smi.adex.data.SimpleRecord;
import it.smi.adex.export.ConnectionWrapper;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.declarationIntent.DeclarationIntentUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.CompoundDataFactory;
import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SQLReportDataFactory;

/**
 * Job per la creazione del PDF delle lettere di intento
 * Sotto ogni pagina di ogni lettera vengono poste le pagine del modello PDF della versione corrispondente
 */
public class CreateIntentLettersPdfJob extends CreatePdfJob {
	
	private static final String REPORT_PATH = "report/LetteraIntento_%s.prpt";
	private static final String TEMPLATE_PATH = "report/LI_modello_%s.pdf";
	private final SimpleRecord[] selection;
	private final boolean withCover;
	/**
	 * Maps each template version to a comma-separated list of NUFOBB values, filled by the first
	 * loop of run and read by the second; it is an instance field and is not emptied between runs.
	 */
	private final HashMap<String, StringBuilder> modelliLI = new HashMap<>();
	
	public CreateIntentLettersPdfJob(String name, SimpleRecord[] cp, boolean withCover) {
		super(name);
		this.selection = cp;
		this.withCover = withCover;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask("Creazione pdf...", selection.length);
			
			for(SimpleRecord record : selection) {
				if(monitor.isCanceled()) return Status.CANCEL_STATUS;
	        	// A record is kept when at least one of NUFOBB and DTESBB is set; only records
	        	// with both null are skipped.
	        	if(record.get("NUFOBB") == null && record.get("DTESBB") == null) continue;
	    		StringBuilder numfo = null;
	    		String versioneLI = DeclarationIntentUtils.getVersion(record);
	    		if(modelliLI.containsKey(versioneLI)) {
	    			numfo = modelliLI.get(versioneLI);
	    		} else {
	    			numfo = new StringBuilder();
	    			modelliLI.put(versioneLI, numfo );
	    		}
	    		// Every number is followed by ", ", so the numbers 12 and 15 give "12, 15, ", and
	    		// the last two characters are cut off when the WHERE clause is built.
	    		numfo.append(record.get("NUFOBB")).append(", ");
			}
			
			File dir = new File(SettingsUtils.getInstance().getLettIntDirectoryPath());
			if(!dir.exists())
				dir.mkdirs();
			
			for(Map.Entry<String, StringBuilder> entry : modelliLI.entrySet()) {
				String modelVersion = entry.getKey();
				String numfoList = entry.getValue().toString();
				// For the list "12, 15, " this produces " WHERE NUFOBB IN (12, 15)", which is
				// appended to the report's own query.
				String where = new StringBuilder(" WHERE NUFOBB IN (")
					.append(numfoList.substring(0, numfoList.length()-2))
					.append(")").toString();
				
				// The reporting engine must be started before the report file is parsed; it is
				// started again for each version.
				ClassicEngineBoot.getInstance().start();
				
				Bundle bundle = FrameworkUtil.getBundle(getClass());
				// The version is put into REPORT_PATH, so a version V loads
				// report/LetteraIntento_V.prpt from this bundle.
				URL fileURL = FileLocator.resolve(bundle.getEntry(String.format(REPORT_PATH, modelVersion)));
				File reportFile = SettingsUtils.getFile(fileURL);
				
				MasterReport report;
				try (FileInputStream stream = new FileInputStream(reportFile)) {
					report = readReport(stream);
				}
				
				DataFactory df = report.getDataFactory();
				if (df instanceof CompoundDataFactory)
				{
					// Only the first child of a compound factory is used, and the cast to SQLReportDataFactory below requires it
					// to be an SQL factory.
					df = ((CompoundDataFactory) df).get(0);
				}
		
				SQLReportDataFactory dataFactory = new SQLReportDataFactory(new ConnectionWrapper(StatementFactory.getConnection()));
				SQLReportDataFactory origDataFactory = (SQLReportDataFactory)df;
				String name = origDataFactory.getQueryNames()[0];
				// The original query plus the WHERE clause goes through String.format, so the
				// query's format specifier gets the library-qualified CGI15B0F name. Only the
				// first query name is copied to the new factory.
				dataFactory.setQuery(name, String.format(origDataFactory.getQuery(name) + where, SqlLibrary.getInstance().getFileLibraryName("CGI15B0F")));
				report.setDataFactory(dataFactory);
				
				// Each version gets its own temporary PDF, and that file is what launchFileProgram
				// is given.
				File tempOut = File.createTempFile("intento_" + modelVersion + "_", ".pdf");
				FileOutputStream fos = new FileOutputStream(tempOut);
				doTheWork(report, new ReportPostProcess() {
					
					@Override
					public void postProcess(IProgressMonitor monitor,
							byte[] pdfAsBytes, OutputStream stream)
							throws Exception {
						URL templateUrl = FileLocator.resolve(FrameworkUtil.getBundle(CreateIntentLettersPdfJob.class).getEntry(String.format(TEMPLATE_PATH, modelVersion)));
						File templateFile = SettingsUtils.getFile(templateUrl);
						FileInputStream templateInput = new FileInputStream(templateFile);
						PdfReader templateReader = null;
						PdfReader reportReader = null;
						try {
						templateReader = new PdfReader(templateInput);
						reportReader = new PdfReader(pdfAsBytes);
			            
			            PdfStamper stamper = new PdfStamper(reportReader, stream);
			            
			            int nPages = reportReader.getNumberOfPages();
			            
			            //copia sotto ogni pagina la pagina 2 o 3 del modello, alternandole
			            for (int i = 0; i < nPages; ++i) {
			                // Report pages alternate between template pages 2 and 3: the first
			                // report page gets page 2, the second gets page 3, the third gets page
			                // 2 again. The template therefore needs at least three pages.
			                PdfImportedPage page = stamper.getImportedPage(templateReader, (i % 2) == 0 ? 2 : 3);
			                PdfContentByte content = stamper.getUnderContent(i + 1);
			                content.addTemplate(page, 0, 0);
			            }
			            
			            //solo se selezionato, inserisce la prima pagina IN testa
			            if(withCover) {
				            PdfImportedPage page = stamper.getImportedPage(templateReader, 1);
				            // The cover is inserted after the loop, so the loop's indices still
				            // point at report pages; the inserted blank page 1 then receives
				            // template page 1 as its under-content.
				            stamper.insertPage(1, page.getBoundingBox());
				            PdfContentByte content = stamper.getUnderContent(1);
				            content.addTemplate(page, 0, 0);
			            }
			            
			            // Closing the stamper writes the merged PDF to the stream, so it has to
			            // happen before the readers are closed in the finally block.
			            stamper.close();
						} finally {
			            if (templateReader != null) templateReader.close();
			            if (reportReader != null) reportReader.close();
			            templateInput.close();
						}
					}
				}, monitor, fos);
			    launchFileProgram(SettingsUtils.getInstance().getLettIntDirectoryPath(), tempOut);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(), "Errore nella creazione del pdf", t);
		}
		return Status.OK_STATUS;
	}
}
