/*
 * Builds the enterprise crisis PDF for one analysis and opens it. The bundled Pentaho report
 * definition is loaded, then the SQL data factory of the master report and of every subreport
 * found is replaced with one bound to a new AS400 JDBC connection, keeping only each factory's
 * first query. Charts are rendered to temporary PNGs whose paths become report parameters.
 * `doTheWork` renders the report, and a post-process stamps a draft page over each page when the
 * analysis is a draft. The chart PNGs are deleted in `finally`, while the generated PDF is left in
 * place.
 */
package it.smi.adex.jobs;

import com.ibm.as400.access.AS400JDBCDriver;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import it.smi.adex.Messages;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.charts.enterprisecrisis.AbstractEnterpriseCrisisChart;
import it.smi.adex.utils.charts.enterprisecrisis.EnterpriseCrisisChartUtils;
import it.smi.adex.views.itVatDeclaration.DockerFileOpener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.jfree.chart.ChartUtilities;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.CompoundDataFactory;
import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.Element;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.RootLevelBand;
import org.pentaho.reporting.engine.classic.core.Section;
import org.pentaho.reporting.engine.classic.core.SubReport;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SQLReportDataFactory;
import org.pentaho.reporting.engine.classic.core.util.ReportParameterValues;

public class EnterpriseCrisisCreateReportPdfJob extends CreatePdfJob {

	private final static Logger LOG = Logger.getLogger(EnterpriseCrisisCreateReportPdfJob.class);

	private final static String REPORT_PATH = "report/enterprise_crisis_report.prpt";
	private final String DRAFT_PATH = "report/bozza_light.pdf";

	/**
	 * Pixel size of every chart PNG written for the report.
	 */
	private static final int WIDTH = 1200;
	private static final int HEIGHT = 600;

	/**
	 * Only the keys "STATOANL" and "DATAANL" are read from this map.
	 */
	private final Map<String, String> analisysInfoMap;
	/**
	 * Passed to the report as the `APROGRIGA` parameter.
	 */
	private final BigDecimal analysisId;

	public EnterpriseCrisisCreateReportPdfJob(BigDecimal analysisId, Map<String, String> analisysInfoMap) {
		super(Messages.creazionereport); 
		this.analysisId = analysisId;
		this.analisysInfoMap = analisysInfoMap;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		monitor.beginTask(Messages.creadocumentopdf, IProgressMonitor.UNKNOWN);

		// Cancellation is checked only here, before any work starts.
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		ClassicEngineBoot.getInstance().start();
		final Bundle bundle = FrameworkUtil.getBundle(EnterpriseCrisisCreateReportPdfJob.class);
		MasterReport masterReport;
		AS400JDBCDriver driver = new AS400JDBCDriver();
		Properties prop = new Properties();
		prop.setProperty("extended metadata", "true");
		prop.setProperty("prompt", "false");
		// Declared outside the try so that `finally` can still delete the chart files when an
		// exception aborts the job.
		final Set<String> tmpFilesPaths = new HashSet<>();

		prop.setProperty("naming","system");

		// The connection closes when this block ends, so rendering through the new data factories
		// must finish inside it.
		try(Connection jdbcConnection = driver.connect(it.smi.palmax.sqlutility.jdbc.StatementFactory.getAS400(), prop, null)){
		    
			URL url = FileLocator.resolve(bundle.getEntry(REPORT_PATH));
			File f = SettingsUtils.getFile(url);
			try (FileInputStream fio = new FileInputStream(f)) {
				masterReport = this.readReport(fio);
			}
			DataFactory dataFactory = masterReport.getDataFactory();
			SQLReportDataFactory reportDataFactory;

			// A compound factory is reduced to its first child. Any factory that is not SQL-based
			// fails the cast below, and the job then ends with an error status.
			if (dataFactory instanceof CompoundDataFactory) {
				dataFactory = ((CompoundDataFactory)dataFactory).get(0);
			}
			{
				reportDataFactory = new SQLReportDataFactory(jdbcConnection);
				final SQLReportDataFactory originalDataFactory = (SQLReportDataFactory) dataFactory;
				// Only the first query name is copied. Other queries in the original factory are
				// not carried over.
				final String queryName = originalDataFactory.getQueryNames()[0];
				reportDataFactory.setQuery(queryName, originalDataFactory.getQuery(queryName));
				masterReport.setDataFactory(reportDataFactory);
			}

			// Throws if `STATOANL` is absent, which the catch turns into an error status. The
			// value "RZ" selects draft mode.
			boolean draft=analisysInfoMap.get("STATOANL").equals("RZ");
			final List<AbstractEnterpriseCrisisChart> charts = EnterpriseCrisisChartUtils.getCharts(analisysInfoMap.get("DATAANL"),draft);
			final ReportParameterValues reportParams = masterReport.getParameterValues();
			reportParams.put("APROGRIGA", this.analysisId);
			reportParams.put("DIR_PATH", FileLocator.resolve(bundle.getEntry("/report")).getPath());


			for (final AbstractEnterpriseCrisisChart c : charts) {
				// Each run of whitespace in the title becomes one underscore, so "Cash flow" gives
				// a name like `crisi_d_impresa_Cash_flow<random>.png`.
				final File tmpFile = File.createTempFile("crisi_d_impresa_"+c.getTitle().replaceAll("\\s+","_"), ".png");

				try (OutputStream fos = new FileOutputStream(tmpFile)) {
					ChartUtilities.writeChartAsPNG(fos, c.getChart(), WIDTH, HEIGHT);
					// The parameter key comes from the chart, so each chart fills its own slot in
					// the report.
					reportParams.put(c.getKey(), tmpFile.getAbsolutePath());
					LOG.info("Salvato file temporaneo: " + tmpFile.getAbsolutePath());
					tmpFilesPaths.add(tmpFile.getAbsolutePath());
				}
			}

			// Replace dataFactory for subreports too
			for (SubReport sr : getSubReports(masterReport)) {
				// Same swap as for the master report, repeated for each subreport that
				// `getSubReports` returns.
				dataFactory = sr.getDataFactory();
				SQLReportDataFactory srDataFactory;
				if (dataFactory instanceof CompoundDataFactory) {
					dataFactory = ((CompoundDataFactory)dataFactory).get(0);
				}
				{
					srDataFactory = new SQLReportDataFactory(jdbcConnection);
					final SQLReportDataFactory originalDataFactory = (SQLReportDataFactory) dataFactory;
					final String queryName = originalDataFactory.getQueryNames()[0];
					srDataFactory.setQuery(queryName, originalDataFactory.getQuery(queryName));
					sr.setDataFactory(srDataFactory);
				}
			}

			final File tmp = File.createTempFile("report_crisi_d_impresa_", ".pdf");

			try (OutputStream fos = new FileOutputStream(tmp)) {
				this.doTheWork(masterReport, new CreatePdfJob.ReportPostProcess() {

					@Override
					public void postProcess(IProgressMonitor monitor, byte[] pdfAsBytes, OutputStream fos) throws Exception {

						//Apply draft watermark on each page
						PdfReader reportReader = new PdfReader(pdfAsBytes);
						// The stamper writes the stamped PDF to `fos`. Nothing is flushed until
						// `stamper.close()`.
						PdfStamper stamper = new PdfStamper(reportReader, fos);

						int nPages = reportReader.getNumberOfPages();

						PdfReader draftTemplate=null;
						// The template is read once, and its first page is reused on every report
						// page.
						if ( draft) {
							final URL url = FileLocator.resolve(FrameworkUtil.getBundle(EnterpriseCrisisCreateReportPdfJob.class).getEntry(DRAFT_PATH));
							File f = SettingsUtils.getFile(url);
							try(FileInputStream fio = new FileInputStream(f)){
								draftTemplate = new PdfReader(fio);
							}
						}

						
						for (int i = 0; i < nPages; i++) {

							if (draft) {
								// PDF pages are 1-based, hence `i + 1`. The template is placed at
								// origin (0,0) over the page content.
								stamper.getOverContent(i + 1)
								.addTemplate(stamper.getImportedPage(draftTemplate, 1), 0, 0);

							}
						}

						// `draftTemplate` is null when the analysis is not a draft, so the guard
						// is required.
						if (draft) {
						draftTemplate.close();
						}

						stamper.close();

						reportReader.close();

					}

				}, monitor, fos);
			}

			final java.nio.file.Path sorgente = Paths.get(tmp.getPath());


			// fine del codice per generare il report
			// specifico  distinguere quello che dobbiamo fare in base al sistema operativo
			final String osName = System.getProperty("os.name").toLowerCase();
			final boolean isLinux = osName.contains("linux");
			// Only the Linux branch calls `monitor.done()`. There the file opener runs later on
			// the UI thread via `asyncExec`.
			if (isLinux) {
				monitor.done();
				Display.getDefault().asyncExec(() -> {
					DockerFileOpener.open(sorgente.toString());
				});

			} else {
				Program.launch(sorgente.toString());
			}

			return Status.OK_STATUS;

		} catch (Exception e) {
			LOG.error(e);
			// The returned status carries the bundle name, the exception message and the cause.
			return new Status(IStatus.ERROR, bundle.getSymbolicName(), e.getMessage(), e);
		} finally {
			// Runs on success and failure alike. A failed deletion is logged, and the loop
			// continues with the next path.
			for (final String p : tmpFilesPaths) {
				try {
					java.nio.file.Files.deleteIfExists(Paths.get(p));
					LOG.info("Cancellato file temporaneo: " + p);
				} catch (Exception ex) {
					LOG.error(ex);
				}
			}
		}

	}

	/**
	 * Scans the master report, then scans each subreport found there once more into the same set.
	 * It iterates over a copy because the set grows during the scan. Subreports found in that
	 * second pass are not scanned again, so collection covers two levels.
	 */
	private Set<SubReport> getSubReports(final MasterReport masterReport) {

		final Set<SubReport> subReports = new HashSet<>();
		final Set<SubReport> subReportsTotal = new HashSet<>();

		recurseToFindAllSubReports(masterReport, subReports);
		subReportsTotal.addAll(subReports);

		for (final SubReport sub : subReportsTotal) {
			// Can't use the iterator because it would prevent to use
			// recurseToFindAllSubReports, which modifies the set of subreports.
			recurseToFindAllSubReports(sub, subReports);
		}

		return subReports;
	}

	/**
	 * Depth-first walk of the section's elements. Root-level bands contribute their subreports,
	 * and nested sections are walked recursively. The set drops duplicates.
	 */
	private void recurseToFindAllSubReports(final Section section, final Set<SubReport> subReports) {

		final int elementCount = section.getElementCount();

		for (int i = 0; i < elementCount; i++) {
			final Element e = section.getElement(i);
			if (e instanceof RootLevelBand) {
				for (final SubReport s : ((RootLevelBand) e).getSubReports()) {
					subReports.add(s);
				}
			}
			if (e instanceof Section) {
				recurseToFindAllSubReports((Section) e, subReports);
			}
		}
	}
}
