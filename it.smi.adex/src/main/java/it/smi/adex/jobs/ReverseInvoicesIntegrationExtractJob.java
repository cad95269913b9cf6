/*
 * Extracts or deletes the selected records in the background, depending on the isExtract flag.
 * Each record is first checked against the status stored in the database, and records whose status
 * has changed are skipped. Messages per document live in a static map keyed by the view's key
 * element, which the view reads through getMessages. A success removes the entry, and a failure or
 * a skip writes one. After the loop, a deletion with at least one error opens an error dialog, and
 * a view-refresh event is posted. The job is its own scheduling rule and conflicts with any
 * JobWithSelection whose selection overlaps its own.
 */
package it.smi.adex.jobs;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationExtraction;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationExtractionDelete;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.adex.views.reverseinvoicesintegration.ReverseInvoicesIntegrationView;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.event.Event;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ReverseInvoicesIntegrationExtractJob extends Job implements ISchedulingRule, JobWithSelection{

    protected final GridWrapper wrapper;
    protected final TreeSet<SimpleRecord> selection;
    public final Object input;
    protected GridTableViewer viewer;
    protected boolean isExtract;
    protected ReverseInvoicesIntegrationView.TypeMoviments typeMoviments;
    /**
     * Static and not cleared at the start of a run, so messages survive across runs until a
     * success for that key removes them. Access in setMessage is synchronized.
     */
    protected static final HashMap<String, String> docMessages = new HashMap<>();
    private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationExtractJob.class);
    private final String CGLEG00F = "CGLEG00F";
    private final Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent> event = new Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent>(new Class[]{Annotations.ReverseInvoicesIntegrationViewRefresh.class});

    public ReverseInvoicesIntegrationExtractJob(String name, GridTableViewer viewer, HashSet<SimpleRecord> list, boolean isExtract, ReverseInvoicesIntegrationView.TypeMoviments typeMoviments) {
        super(name);
        this.isExtract = isExtract;
        this.typeMoviments = typeMoviments;
        wrapper = GridWrapper.get(viewer);
        // Orders records with the metadata's identity comparator. Records equal under it collapse
        // into one, and isConflicting's contains checks rely on it.
        selection = new TreeSet<>(wrapper.getProvider().getMetadata().createIdentityComparator());
        for (SimpleRecord o: list) {
            selection.add(o);
        }
        this.input = viewer.getInput();
        this.viewer = viewer;
        this.setRule(this);
    }

    protected IStatus run(IProgressMonitor monitor) {
        try {
            ReverseInvoicesIntegrationExtraction esegui;
            // This local shadows the field. The field is the lookup name and the local holds the
            // resolved library, which stays null for deletion.
            String CGLEG00F = null;
            boolean isDeletingError = false;
            if(isExtract) {
                log.debug("Avvio estrazione");
                monitor.beginTask(getName(), selection.size());
                CGLEG00F = SqlLibrary.getInstance().getLibrary(this.CGLEG00F);
            } else {
                log.debug("Avvio cancellazione");
                monitor.beginTask(getName(), selection.size());
            }
            for (SimpleRecord elem: selection) {

                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }

                try {
                    // A missing PROGID or non-numeric text throws here. The catch below then
                    // handles it for this record only.
                    BigDecimal progid = new BigDecimal(elem.get("PROGID").toString());
                    // A PROGID of zero skips the status check altogether.
                    if (progid != null && progid.intValue() != 0) {
                        String stato = (String) elem.get("STATO");
                        String statoDB = ReverseInvoicesIntegrationUtils.getInvoiceStatus(progid.intValue());
                        if (statoDB != null && !statoDB.equals(stato)) {
                            // The only mismatch allowed is shown "E" with database "T". For
                            // example, shown "E" with database "X" records msgstatomodificato and
                            // skips the record. A null database status always proceeds.
                            if (!(statoDB.equals("T") && stato.equals("E"))) {
                                setMessage(Messages.msgstatomodificato, elem);
                                log.debug(Messages.msgstatomodificato);
                                // The continue also skips monitor.worked(1), so skipped records do
                                // not advance progress.
                                continue;
                            }
                        }
                    }

                    if(isExtract) {
                        esegui = new ReverseInvoicesIntegrationExtraction(CGLEG00F, elem, typeMoviments);
                        esegui.extract();
                        // An empty message clears any earlier message for this document.
                        setMessage("", elem);
                    }
                    else {
                        // Only the constructor is called and the instance is dropped, so the
                        // deletion work must happen inside it.
                        new ReverseInvoicesIntegrationExtractionDelete(elem, progid);
                        setMessage("", elem);
                    }
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // Extraction failures are only logged and leave any earlier message in place.
                    // Deletion failures set the dialog flag and a message.
                    if(!isExtract) {
                        isDeletingError = true;
                        setMessage(Messages.errorenellaproceduradicancellazione, elem);
                    }
                }

                monitor.worked(1);
            }

            final Control controlView = wrapper.getViewer().getControl();
            Display display = controlView.getDisplay();

            // The dialog is shown once for the whole run, not once per failed record.
            if(!isExtract && isDeletingError && !controlView.isDisposed()) {
                display.asyncExec(new Runnable() {
                    @Override
                    public void run(){
                        MessageDialog.openError(controlView.getShell(), Messages.elimina,
                                Messages.errorenellaproceduradicancellazione + "\n" + Messages.esportareillogpermaggioridettagli);
                    }
                });
            }
            Thread.sleep(100);
            if (!controlView.isDisposed()) {
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        Annotations.ReverseInvoicesIntegrationViewRefreshEvent refreshReverseInvoicesIntegrationView = new Annotations.ReverseInvoicesIntegrationViewRefreshEvent();
                        event.fire(refreshReverseInvoicesIntegrationView);
                    }
                }); }
        }
        catch (Throwable t) {
            // A Throwable is swallowed and the job still returns OK. The cancel return above skips
            // the final debug log.
            log.error("Errore in esecuzione job: " + t.getMessage());
        }

        log.debug(isExtract ? "Fine procedura di estrazione" : "Fine procedura di cancellazione");

        return Status.OK_STATUS;
    }

    /**
     * Blank text removes the key and any other text overwrites it, so the latest message wins.
     * Synchronized because different jobs whose selections do not overlap may run at the same
     * time.
     */
    protected void setMessage(String message, SimpleRecord elem)  {
        String kEl = ReverseInvoicesIntegrationView.getKeyElement(elem);
        synchronized (docMessages) {
            if(message.trim().isEmpty()){
                if (docMessages.containsKey(kEl))
                    docMessages.remove(kEl);
            }
            else {
                docMessages.put(kEl, message);
            }
        }
    }

    @Override
    public boolean contains(ISchedulingRule rule) {
        if (rule == this)
            return true;
        else
            return false;
    }

    @Override
    public boolean isConflicting(ISchedulingRule rule) {
        if (rule == this) {
            return true;
        } else if (rule instanceof JobWithSelection) {
            Set<SimpleRecord> mySelection = getSelection();
            Set<SimpleRecord> rSelection = ((JobWithSelection) rule).getSelection();
            int mySize = getSelection().size(), rSize = rSelection.size();
            // For larger selections the overlap scan is skipped and a conflict is assumed. For
            // example, 101 × 100 = 10100 conflicts without checking, while 100 × 100 = 10000 is
            // scanned.
            if (mySize * rSize > 10000) {
                return true;
            } else if (mySize < rSize) {
                for (SimpleRecord s : mySelection) {
                    if (rSelection.contains(s))
                        return true;
                }
            } else {
                for (SimpleRecord s : rSelection) {
                    if (mySelection.contains(s))
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public TreeSet<SimpleRecord> getSelection()
    {
        return this.selection;
    }

    /**
     * Returns the live shared map. Callers reading it while a job runs should synchronize on it,
     * as setMessage does.
     */
    public static HashMap<String, String> getMessages(){
        return docMessages;
    }
}
