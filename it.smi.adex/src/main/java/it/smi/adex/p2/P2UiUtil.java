/*
 * Drives an interactive update from the UI. autoUpdate lazily obtains a p2 provisioning agent from
 * the OSGi service registry and repeats a reachability check on the repository until it succeeds
 * or the user declines to retry. It then runs P2Util.checkForUpdates inside a forked progress
 * dialog. The worker thread hands its status back through the lock-guarded updateResult field, and
 * the caller reads a copy once the dialog returns. The static agent is shared across these steps
 * and is stopped and cleared at the end of each run, so the next call builds a fresh one.
 */
package it.smi.adex.p2;

import it.smi.adex.app.Activator;
import it.smi.adex.p2.dialogs.HostUnreachableDialog;
import it.smi.adex.p2.dialogs.P2ProgressMonitorDialog;
import it.smi.adex.p2.net.ProxyHandler;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * Utility class of P2 and UI related methods
 * 
 */
public class P2UiUtil {

	 /**
	  * Called from the dialog's worker thread; it shares the lock with getUpdateResultCopy so the
	  * UI thread sees the stored status.
	  */
	 private static void setUpdateResult(IStatus aUpdateStatus){
	    	synchronized(LOCK){updateResult = aUpdateStatus;}
	    }
	    /**
	     * Rebuilds a new Status from the stored fields while holding the lock, so it must run
	     * after setUpdateResult has stored a status.
	     */
	    private static IStatus getUpdateResultCopy(){
	    	IStatus out;
	    	synchronized(LOCK){
	    		out = new Status(updateResult.getSeverity(), updateResult.getPlugin(), updateResult.getCode(), updateResult.getMessage(), updateResult.getException() );
	    	}
	    	return out;
	    }
	
	/**
	 * Shared by initAgent, the worker runnable and autoUpdate's cleanup; null means no agent is
	 * live.
	 */
	private static IProvisioningAgent agent;
	private static final Object LOCK = new Object();
	private static final Logger log= Logger.getLogger(P2UiUtil.class);
	private static IStatus updateResult;
	
	/**
	 * Returns OK at once when an agent already exists. Otherwise it looks up the
	 * IProvisioningAgentProvider service and asks it for an agent with a null location. It returns
	 * an ERROR status, leaving agent null, when the service is missing or creation throws.
	 */
	private static IStatus initAgent() {
		IStatus status = Status.OK_STATUS;
		if (agent != null)
			return status;
		BundleContext fBundleContext= Activator.getDefault().getBundle().getBundleContext();
		ServiceReference<?> serviceReference = fBundleContext.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
		if (null != serviceReference) {
			IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) fBundleContext.getService(serviceReference);
			try {
				agent = agentProvider.createAgent(null);
			} catch (ProvisionException e) {
				status = new Status(IStatus.ERROR, "it.smi.adex", "Errore nella creazione dell'agente di aggiornamento",e);
			}
		} else {
			status = new Status(IStatus.ERROR, "it.smi.adex", "Impossibile ottenere il servizio di aggiornamento");
		}
		return status;
	}

	public static IStatus autoUpdate(final Version installedVerion) {
		IStatus status = initAgent();
		log.debug("aggiornamento dell'applicazione");
		// no agent was created, nothing to stop
		if (!status.isOK())
			return status;
		try {
			String result=null;
            // Repeats only while the repository is unreachable and the user presses Retry; a null
            // result means reachable and leaves through the break.
            do {
                result=isReachableWithUserMessage(P2Util.getRepoUri(installedVerion),null);
                boolean retry=false;
                if (result!=null) {
                    HostUnreachableDialog dlg=new HostUnreachableDialog(null,result);
                    dlg.setAllowRetryButton(true);
                    dlg.setHideNonProxyPreferences(false);
                    dlg.open();
                    retry=dlg.getUserPressedRetry();

                } //fine if result!=null
                if (!retry) break;
            } while (true);
            
			// The runnable is forked and cancelable; run blocks until the worker finishes, so the
			// copy taken afterwards reflects the worker's result.
			P2ProgressMonitorDialog dlg= new P2ProgressMonitorDialog(null);
			dlg.run(true, true, new IRunnableWithProgress() {
				
				// This local status shadows the outer one. Any Exception from checkForUpdates
				// becomes an ERROR status carrying its message, or "Generic error" when the
				// message is null, so setUpdateResult is still reached.
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					IStatus status;
                    try {
                        log.debug("CheckForUpdates");
                        status = P2Util.checkForUpdates(agent, monitor,true,installedVerion);
                        log.debug("CheckForUpdates Status : "+status);
                    } catch (Exception e) {
                        e.printStackTrace();
                        String msg="Generic error";
                        if (null!=e.getMessage())
                            msg=e.getMessage();
                        status=new Status(IStatus.ERROR,"it.smi.adex",msg,e);
                    }
					setUpdateResult(status);
				}
			});
			status=getUpdateResultCopy();
			
		} catch (Exception e) {
			// Catches dialog failures and exceptions from the reachability loop, such as the
			// RuntimeException rethrown by isReachableWithUserMessage or a malformed repository
			// URI.
			status = new Status(IStatus.ERROR, "it.smi.adex", "Errore",e);
		}
		// Reached after both success and failure once the agent exists, so each run ends with no
		// live agent.
		agent.stop();
		agent=null;
		return status;
	}
	
	/**
	 * Returns null when ProxyHandler reports the URI reachable, otherwise its error text. The
	 * check runs on the calling thread, since fork is false, is not cancelable and shows an
	 * indeterminate progress bar. A failure inside it is rethrown unchecked. After an interruption
	 * the method returns whatever was stored, null if nothing was.
	 */
	public static String isReachableWithUserMessage(final URI uri, Shell parent) {
        // A one-element array lets the anonymous runnable write back, since captured locals must
        // be effectively final.
        final String[] result = new String[1];

        ProgressMonitorDialog dlg = new ProgressMonitorDialog(parent);
        try {
            dlg.run(false, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                	monitor.beginTask("Controllo raggiungibilità indirizzo di aggiornamento", IProgressMonitor.UNKNOWN);
                    result[0] = ProxyHandler.i().isReachable(uri);
                }
            });
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getTargetException());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0];
    }

}
