/*
 * Base for Eclipse jobs that render Pentaho reports to PDF. readReport parses a .prpt file from a
 * stream. doTheWork renders the report through a PDF output processor that skips page backgrounds,
 * stops when the progress monitor is cancelled, and feeds progress back into this job, which
 * listens for report progress. Each job is its own scheduling rule: it contains only itself and
 * conflicts with nothing. launchFileProgram copies a finished file on the UI thread and opens it.
 */
package it.smi.adex.jobs;

import it.smi.adex.export.PageableReportProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.PlatformUI;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportInterruptedException;
import org.pentaho.reporting.engine.classic.core.event.ReportProgressEvent;
import org.pentaho.reporting.engine.classic.core.event.ReportProgressListener;
import org.pentaho.reporting.engine.classic.core.layout.model.LogicalPageBox;
import org.pentaho.reporting.engine.classic.core.layout.model.PhysicalPageBox;
import org.pentaho.reporting.engine.classic.core.layout.output.ReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.PdfOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.internal.PdfDocumentWriter;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.internal.PdfLogicalPageDrawable;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.internal.PdfOutputProcessorMetaData;
import org.pentaho.reporting.libraries.resourceloader.Resource;
import org.pentaho.reporting.libraries.resourceloader.ResourceException;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public abstract class CreatePdfJob extends Job implements ISchedulingRule, ReportProgressListener {
    /**
     * doTheWork sets this before rendering starts, and the progress callbacks rely on it being
     * set.
     */
    protected IProgressMonitor monitor;
    
    public CreatePdfJob(String name) {
        super(name);
    }
    
    /**
     * Reads the whole stream into memory in 4 KB chunks and parses it as a MasterReport. The
     * caller owns and closes the stream, and the engine must already be booted.
     */
    protected static MasterReport readReport(InputStream stream) throws IOException, ResourceException {
        // leggere il report prpt come byte[]
        ResourceManager manager= new ResourceManager();
        manager.registerDefaults();
        
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        int numread;
        
        while ((numread = stream.read(buffer)) > 0) {
            baos.write(buffer, 0, numread);
        }
        
        byte[] bytes = baos.toByteArray();
        Resource resource = manager.createDirectly(bytes, MasterReport.class);
        return (MasterReport)resource.getResource();
        
    }
    
    /**
     * Sets the monitor field used by the progress callbacks. With no postProcess the PDF goes
     * straight to finalOutput; otherwise it is buffered and handed over. A failure or a cancel
     * closes finalOutput and is rethrown, so the caller does not take the file for a finished PDF.
     */
    protected final void doTheWork(MasterReport report,
            ReportPostProcess postProcess, IProgressMonitor pmd, OutputStream finalOutput) throws IOException, ResourceException
    {
        try {
            monitor = pmd;
            OutputStream pdfOutput = (postProcess == null) ? finalOutput : new ByteArrayOutputStream();

            // Page backgrounds are turned off so that report pages do not hide whatever is stamped
            // beneath them, such as the 770 template.
            PdfOutputProcessor outputProc = new PdfOutputProcessor(report.getConfiguration(), pdfOutput,
                    report.getResourceManager()) {
                protected PdfDocumentWriter createPdfDocumentWriter() {
                    return new PdfDocumentWriter((PdfOutputProcessorMetaData) getMetaData(),
                            getOutputStream(), getResourceManager()) {
                        protected PdfLogicalPageDrawable createLogicalPageDrawable(
                                LogicalPageBox logicalPage, PhysicalPageBox page) {
                            PdfLogicalPageDrawable d = super.createLogicalPageDrawable(logicalPage, page);
                            d.setDrawPageBackground(false);
                            return d;
                        }
                    };
                }
            };

            // The report processor is the Pentaho engine
            ReportProcessor proc = new PageableReportProcessor(report, outputProc) {

                // Read by Pentaho engine before processing next page
                protected void checkInterrupted() throws ReportInterruptedException {

                    // Runs only once handling is enabled below. A cancelled monitor raises
                    // ReportInterruptedException, which ends up in the catch below, so the output
                    // is closed and the error rethrown.
                    if (isHandleInterruptedState()) {
                        if (pmd.isCanceled())
                        {
                            throw new ReportInterruptedException(
                                    "Current thread ["
                                    + Thread.currentThread().getName()
                                    + "]is interrupted. Returning.");
                        }
                      }

                }
            };
            // Without this flag the override above never checks for a cancel.
            proc.setHandleInterruptedState(true);
            
            // Read by progress listeners
            proc.addReportProgressListener(this);
            
            // RUN!
            try {
                // The processor is closed in finally, so a failed render still releases it before
                // the exception reaches the outer catch.
                proc.processReport();
            } finally {
                proc.close();
            }
            if (postProcess != null) {
                postProcess.postProcess(pmd, ((ByteArrayOutputStream) pdfOutput).toByteArray(), finalOutput);
            }
            // finalOutput is closed on success and on failure, so callers must not write to it
            // afterwards.
            finalOutput.close();
        } catch (Exception e1) {
            e1.printStackTrace();
            finalOutput.close();
            // Checked and runtime failures alike leave as RuntimeException, so callers must catch
            // more than the declared exceptions.
            throw new RuntimeException(e1.getMessage(), e1);
        }
    }

    /**
     * True only for this very rule, so no other rule is treated as nested inside it.
     */
    public boolean contains(ISchedulingRule rule) {
        if (rule == this)
          return true;
        
        return false;
    }
    

    /**
     * Never reports a conflict, so this rule alone never keeps two jobs from running at once.
     */
    public boolean isConflicting(ISchedulingRule rule) {
        return false;
    }
    
    /**
     * Receives the rendered PDF bytes and must write the final result to finalOutput, which
     * doTheWork closes afterwards.
     */
    protected interface ReportPostProcess {
       public void postProcess(IProgressMonitor monitor, byte[] data, OutputStream finalOutput) throws Exception;
    }
    
    /**
     * Indexed by the event's activity code; code 0 has an empty label.
     */
    private final String[] activities = {"", "Caricamento dati...", "Impaginazione...", "Creazione documento..."};
    private final String subText = "Pagina: %1$s - riga: %2$s / %3$s";
    /**
     * State kept between progress events so that only the increase in rows is reported as work
     * done.
     */
    private int lastActivity = -1;
    private int lastTotalCount = -1;
    private int lastRow = -1;
    
    /**
     * A new activity restarts the task with its maximum row count and resets lastRow. A changed
     * maximum restarts the task and reports the current row in full. Otherwise only the gain is
     * reported, e.g. rows 10 then 25 of 100 give worked(10), then worked(15).
     */
    private void updateMonitor(ReportProgressEvent event) {

        String st = String.format(subText, event.getPage() , event.getRow(), event.getMaximumRow());
        
        if (lastActivity != (event.getActivity())) {
            monitor.beginTask(activities[event.getActivity()], event.getMaximumRow());
            lastTotalCount = event.getMaximumRow();
            lastRow = 0;
            lastActivity = event.getActivity();
        }
        if (event.getMaximumRow() != lastTotalCount) {
            monitor.beginTask(activities[event.getActivity()], event.getMaximumRow());
            monitor.worked(event.getRow());
            lastTotalCount = event.getMaximumRow();
        } else
            monitor.worked(event.getRow()-lastRow);
        
        monitor.subTask(st);
        
        lastRow = event.getRow();
    }

    @Override
    public void reportProcessingStarted(ReportProgressEvent event) {
        updateMonitor(event);
    }

    @Override
    public void reportProcessingUpdate(ReportProgressEvent event) {
        updateMonitor(event);
    }

    @Override
    public void reportProcessingFinished(ReportProgressEvent event) {
        updateMonitor(event);
    }
    
    /**
     * Runs later on the display thread, so the caller does not wait. The temp file is copied into
     * path, replacing any file of the same name, and then the temp file itself, not the copy, is
     * opened with the system's program. Failures are only printed.
     */
    protected static void launchFileProgram (final String path, final File tempOut) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                try {
                    Path sorgente = Paths.get(tempOut.getPath());
                    String s = path + File.separator + sorgente.getFileName();
                    Path destinazione = Paths.get(s);
                    Files.copy(sorgente, destinazione, StandardCopyOption.REPLACE_EXISTING);
                    Program.launch(sorgente.toString());

                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        
    }
    

}
