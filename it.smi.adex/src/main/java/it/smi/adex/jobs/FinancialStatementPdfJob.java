/*
 * Generates a financial statement PDF for one analysis id and opens it for the user. The bundled
 * Pentaho report is loaded. The data factory of the master report and of every sub-report is then
 * replaced with an SQL factory that copies its first query but runs it on one shared AS400 JDBC
 * connection. The id is set as the report parameter APROGRIGA. The report is rendered into a
 * temporary file through the inherited doTheWork, all inside the connection's try block so the
 * queries can still reach the database. Any exception is logged and returned as an error status
 * instead of being thrown.
 */
package it.smi.adex.jobs;

import com.ibm.as400.access.AS400JDBCDriver;

import it.smi.adex.Messages;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.itVatDeclaration.DockerFileOpener;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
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

public class FinancialStatementPdfJob extends CreatePdfJob {

    private static final Logger LOG = Logger.getLogger(FinancialStatementPdfJob.class);

    private static final String REPORT_PATH = "report/financial_statement.prpt";

    /**
     * Identifier of the analysis to print; it reaches the report only as the APROGRIGA parameter
     * value.
     */
    private final BigDecimal analysisId;

    public FinancialStatementPdfJob(BigDecimal analysisId) {
        super(Messages.creazionereportprospettocontabile);
        this.analysisId = analysisId;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        monitor.beginTask(Messages.creadocumentopdf, IProgressMonitor.UNKNOWN);
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        // The Pentaho engine has to be booted before a report is read or rendered, so this runs
        // before readReport.
        ClassicEngineBoot.getInstance().start();
        Bundle bundle = FrameworkUtil.getBundle(FinancialStatementPdfJob.class);
        AS400JDBCDriver driver = new AS400JDBCDriver();
        Properties prop = new Properties();
        // These are AS400 JDBC driver settings: prompt=false stops a sign-on dialog from opening
        // in a background job, and naming=system selects system naming for table references in the
        // report queries.
        prop.setProperty("extended metadata", "true"); //$NON-NLS-1$
        prop.setProperty("prompt", "false");//$NON-NLS-1$ //$NON-NLS-2$
        prop.setProperty("naming", "system"); //$NON-NLS-1$  //$NON-NLS-2$
        // The connection is closed when this block ends, so every factory built on it can only be
        // used by the rendering inside the block.
        try(Connection jdbcConnection = driver.connect(StatementFactory.getAS400(), prop, null)) {
            URL fileUrl = FileLocator.resolve(bundle.getEntry(REPORT_PATH));
            File reportFile = SettingsUtils.getFile(fileUrl);
            MasterReport masterReport;
            try (FileInputStream stream = new FileInputStream(reportFile)) {
                masterReport = readReport(stream);
            }

            // QUERY PARAMTERS //
            DataFactory df = masterReport.getDataFactory();
            // Only the first child of a compound factory and its first query are kept; a non-SQL
            // factory fails the cast and ends the job with an error.
            if (df instanceof CompoundDataFactory) {
                df = ((CompoundDataFactory) df).get(0);
            }
            // The new factory keeps the report's query text but runs it on this job's connection,
            // not on whatever connection is defined inside the .prpt file.
            SQLReportDataFactory dataFactory = new SQLReportDataFactory(jdbcConnection);
            SQLReportDataFactory origDataFactory = (SQLReportDataFactory) df;
            String name = origDataFactory.getQueryNames()[0];
            dataFactory.setQuery(name, origDataFactory.getQuery(name));
            masterReport.setDataFactory(dataFactory);
            // master parameters (report prompting)
            ReportParameterValues reportRarams = masterReport.getParameterValues();
            // The key must match the parameter name declared in the report for its queries to
            // filter on this analysis.
            reportRarams.put("APROGRIGA", analysisId); //$NON-NLS-1$
            // sub-reports cycle
            for (SubReport sr : getSubReports(masterReport)) {
                df = sr.getDataFactory();
                if (df instanceof CompoundDataFactory) {
                    df = ((CompoundDataFactory) df).get(0);
                }
                dataFactory = new SQLReportDataFactory(jdbcConnection);
                origDataFactory = (SQLReportDataFactory) df;
                name = origDataFactory.getQueryNames()[0];
                dataFactory.setQuery(name, origDataFactory.getQuery(name));
                sr.setDataFactory(dataFactory);
            }
            // The prefix and suffix give a unique .pdf file in the system temp directory, and the
            // .pdf extension lets the system pick a viewer for it.
            File tempOut = File.createTempFile("prospetto_contabile_", ".pdf");
            try (FileOutputStream fos = new FileOutputStream(tempOut)) {
                doTheWork(masterReport, null, monitor, fos);
            }
         // Su Linux usa DockerFileOpener
            Path sorgente = Paths.get(tempOut.getPath());
            String osName = System.getProperty("os.name").toLowerCase();
            boolean isLinux = osName.contains("linux");
            if (isLinux) {
                monitor.done();
                // The job runs off the UI thread, so the opener is queued on the SWT display
                // thread; monitor.done is called first because the open happens asynchronously.
                Display.getDefault().asyncExec(() -> {
                    DockerFileOpener.open(sorgente.toString());
                });
            } else {
                // Opens the file with the application the operating system associates with PDF
                // files.
                Program.launch(sorgente.toString());
            }
        }
        catch(Exception e) {
            LOG.error(e);
            return new Status(IStatus.ERROR, bundle.getSymbolicName(), e.getMessage(), e);
        }
        return Status.OK_STATUS;
    }

    private Set<SubReport> getSubReports(MasterReport masterReport) {
        Set<SubReport> subReports = new HashSet<>();
        recurseToFindAllSubReports(masterReport, subReports);
        return subReports;
    }

    /**
     * Depth-first walk over the section tree. At each level the sub-reports attached to root-level
     * bands are collected, and any child that is itself a Section is searched too. For example, a
     * master whose report header holds sub-report A and whose group holds a band with sub-report B
     * returns both A and B.
     */
    private void recurseToFindAllSubReports(Section section, Set<SubReport> subReports) {
        int elementCount = section.getElementCount();
        for (int i = 0; i < elementCount; i++) {
            Element e = section.getElement(i);
            if (e instanceof RootLevelBand) {
                for (SubReport s : ((RootLevelBand) e).getSubReports()) {
                    subReports.add(s);
                }
            }
            if (e instanceof Section) {
                recurseToFindAllSubReports((Section) e, subReports);
            }
        }
    }

}
