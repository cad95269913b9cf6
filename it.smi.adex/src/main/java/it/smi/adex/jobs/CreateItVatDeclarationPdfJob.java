/*
 * Produces the periodic VAT declaration PDF in two passes. First it fills the Pentaho report
 * ivaPeriodica.prpt from two named tables built from the header map and the VP list. Then it
 * stamps bundled PDF template pages beneath the rendered pages, optionally overlays a draft page,
 * and prepends the template's first page. The result goes to a temp file, which is opened in
 * place, opened from the declaration directory, or copied into that directory, depending on
 * isActionCalled and the afterPdfCreate preference. Any failure is logged and returned as an error
 * status.
 */
package it.smi.adex.jobs;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import it.smi.adex.utils.adexutils.SettingsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.TableDataFactory;

public class CreateItVatDeclarationPdfJob extends CreatePdfJob{

	private static final Logger LOG = Logger.getLogger(CreateItVatDeclarationPdfJob.class);
	
	/**
	 * These names serve both as keys in the TableDataFactory and as the selector passed to each
	 * ItVatDeclarationTableModel.
	 */
	public static final String INTESTAZIONE="INTESTAZIONE";
	public static final String QUADRO_VP="QUADRO_VP";
	
	private final String TEMPLATE_PATH="report/Modello_IVA_Periodica.pdf";
	private final String REPORT_PATH="report/ivaPeriodica.prpt";
	private final String DRAFT_PATH="report/bozza.pdf";
	/**
	 * When true, page 1 of bozza.pdf is drawn over every report page.
	 */
	private boolean draft;
	private Map<String, String> headerMap;
	private List<Map<String, Object>> refVPList;
	String fileName;
	/**
	 * Chooses both the temp file prefix and what happens to the PDF once it is written.
	 */
	boolean isActionCalled;

	public CreateItVatDeclarationPdfJob(String name,final boolean draft,Map<String, String> headerMap, List<Map<String, Object>> refVPList,String fileName, boolean isActionCalled) {
		super(name);
		this.draft=draft;
		this.headerMap=headerMap;
		this.refVPList=refVPList;
		// fileName must not be null, because it is trimmed here.
		this.fileName=fileName.trim();
		this.isActionCalled=isActionCalled;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try{
			monitor.beginTask("Creazione pdf...", IProgressMonitor.UNKNOWN);
			// 1- controllo se fire cancel
			if (monitor.isCanceled())
				return Status.CANCEL_STATUS;
			// 2- avvio l engine
			ClassicEngineBoot.getInstance().start();
			
			File dir=new File(SettingsUtils.getInstance().getDirectoryPathITVatDeclaration());
			if (!dir.exists() ) {
				dir.mkdirs();	
			}

			Bundle b=FrameworkUtil.getBundle(this.getClass());
			// 3- apro il report come file
			URL fileUrl = FileLocator.resolve(b.getEntry(REPORT_PATH));
			File reportFile  = SettingsUtils.getFile(fileUrl);
			MasterReport report;
			try (FileInputStream is=new FileInputStream(reportFile)){
				report = readReport(is);
			}

			// 4- creo la tabella
			TableDataFactory tdf=new TableDataFactory(INTESTAZIONE, new ItVatDeclarationTableModel(INTESTAZIONE,headerMap,refVPList));
			tdf.addTable(QUADRO_VP, new ItVatDeclarationTableModel(QUADRO_VP,headerMap,refVPList));
			report.setDataFactory(tdf);

			File temp =null ;
			// File.createTempFile needs a prefix of at least three characters. For example,
			// "dich.xml" gives the prefix "dich_", but "a.xml" gives "a_", which throws and ends
			// as an error status.
			if(!isActionCalled)
				temp=File.createTempFile("BozzaDichiarazioneIvaIT_", ".pdf");
			else{
				int indexPosition=fileName.lastIndexOf(".");
				String baseName = indexPosition >= 0 ? fileName.substring(0,indexPosition) : fileName;
				temp=File.createTempFile(baseName+"_", ".pdf");
			}
			try (FileOutputStream baos = new FileOutputStream(temp)){
				
				doTheWork(report, new CreatePdfJob.ReportPostProcess() {
					@Override
					public void postProcess(IProgressMonitor monitor, byte[] pdfAsBytes, OutputStream outputStream)
							throws Exception {
						//merge con il template PDF
						URL templateUrl = FileLocator.resolve(FrameworkUtil.getBundle(this.getClass()).getEntry(TEMPLATE_PATH));
						File templateFile = SettingsUtils.getFile(templateUrl);
						try (FileInputStream iss=new FileInputStream(templateFile)){
							
							// 1- leggo il template
							PdfReader tmpltPDFReader=new PdfReader(iss);

							// 2- leggo il report
							PdfReader reportPDFReader=new PdfReader(pdfAsBytes);
							// The count is read before insertPage runs, so the loop only touches
							// the report's own pages.
							int nPages = reportPDFReader.getNumberOfPages();

							PdfStamper ps=new PdfStamper(reportPDFReader, outputStream);

							PdfReader pdfDraft=null;
							if (draft){
								java.net.URL draftUrl = FileLocator.resolve(FrameworkUtil.getBundle(CreateItVatDeclarationPdfJob.class).getEntry(DRAFT_PATH));
								File draftFile = SettingsUtils.getFile(draftUrl);
								try (FileInputStream inputStream=new FileInputStream(draftFile)){
									pdfDraft=new PdfReader(inputStream);
								}
							}

							// The first report page gets template page 2 underneath and every
							// later page gets template page 3. For example, three report pages are
							// underlaid with template pages 2, 3 and 3.
							for (int i=0; i<nPages; i++) {
								int tmpltPageNdx;
								if (i == 0)
									tmpltPageNdx=2;
								else
									tmpltPageNdx=3;
								PdfImportedPage importedPage = ps.getImportedPage(tmpltPDFReader, tmpltPageNdx);
								// Stamper pages are 1-based, hence i + 1.
								PdfContentByte under = ps.getUnderContent(i + 1);
								under.addTemplate(importedPage, 0, 0);
								if (draft) {
									PdfImportedPage importPage=ps.getImportedPage(pdfDraft, 1);
									ps.getOverContent(i + 1).addTemplate(importPage, 0, 0);
								}
							}
							// Inserting after the loop keeps the loop's page numbers aligned with
							// the report. For example, three report pages become four, with
							// template page 1 first.
							PdfImportedPage importedPage=ps.getImportedPage(tmpltPDFReader, 1);
							ps.insertPage(1,importedPage.getBoundingBox());
							PdfContentByte under = ps.getUnderContent(1);
							under.addTemplate(importedPage, 0, 0);
							
							if (draft) {
								pdfDraft.close();
							}
							// Closing the stamper writes the merged PDF to outputStream; the
							// readers are closed only afterwards.
							ps.close();

							reportPDFReader.close();
							tmpltPDFReader.close();
						}
					}
				}, monitor, baos);
			}

			if(!isActionCalled)
				launchFileProgram(temp.getParentFile().getAbsolutePath(), temp);
			else{
				IPreferenceStore ps = new ScopedPreferenceStore(InstanceScope.INSTANCE, "it.smi.adex");
				// A value of 0 is also what getInt returns when the key has neither a value nor a
				// default.
				int afterPdfCreate = ps.getInt("afterPdfCreate");
				if(afterPdfCreate==0)
					launchFileProgram(SettingsUtils.getInstance().getDirectoryPathITVatDeclaration(), temp);
				else{
					Path sorgente = Paths.get(temp.getPath());
					// fileName is the declaration's XML file, which lies in the same directory: the
					// copy takes its base name with the .pdf extension.
					int indexPosition=fileName.lastIndexOf(".");
		            String s=SettingsUtils.getInstance().getDirectoryPathITVatDeclaration() + File.separator
		            		+ (indexPosition >= 0 ? fileName.substring(0,indexPosition) : fileName) + ".pdf";
		            Path destinazione = Paths.get(s);
		            // REPLACE_EXISTING overwrites an earlier PDF of the same name. The temp file
		            // itself stays where it is.
		            Files.copy(sorgente, destinazione, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}catch(Throwable t){
			// Every Throwable, errors included, is logged with its stack trace and returned as
			// an error status.
			LOG.error("Problema in generazione PDF: " + t, t);
			return new Status(IStatus.ERROR, "it.smi.adex", "Problema in generazione PDF", t);
		}
		// The OK status is reached only after the PDF has been written and then opened or copied.
		return Status.OK_STATUS;
	}
}
