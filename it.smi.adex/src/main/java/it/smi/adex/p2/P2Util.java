/*
 * Resolves which p2 repository to use and runs the update itself. checkForUpdates points an
 * UpdateOperation at a single repository for both artifacts and metadata, stores decrypted
 * credentials for its host in secure preferences, and resolves the update. When installation is
 * requested, it downloads the site's change log and asks the installer whether customized objects
 * block the update. It then shows an abort message or a confirmation on the display thread through
 * syncExec before running the provisioning job. The repository URI comes from the installed
 * version, a cached -UpdateSite argument, or the fallback constant.
 */
package it.smi.adex.p2;

import it.smi.adex.installation.Installer;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.installation.galileoversions.InstallerInterface;
import it.smi.adex.p2.net.ProxyHandler;
import it.smi.adex.utils.ExitCompliantConfirmDialog;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.crypt.symmetric.TripleDES;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.jfree.util.Log;
import org.osgi.framework.Version;

/**
 * Utility class of P2 related methods
 * 
 */
public class P2Util {

	/**
	 * Caches the version-less lookup in getRepoUri; once it is set, later version-less calls
	 * return it without rereading the application arguments.
	 */
	private static URI uriUpdateSite;
	
	/**
	 * Shows the blocking objects in an error box; checkForUpdates runs it on the display thread
	 * through syncExec.
	 */
	private static final class abortUpdate implements Runnable
	{
	    private String customizedObjectList;
		@Override
		public void run()
		{
			// Picks the parent shell: the active shell, else the last shell of the current
			// display, else a temporary shell that is disposed once the box closes.
			Shell s = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			if ( s == null )
			{
				if  ( Display.getCurrent().getShells().length > 0 )
						s = Display.getCurrent().getShells()[Display.getCurrent().getShells().length - 1];
			}
			Shell created = null;
			if ( s == null )
				s = created = new Shell( );
			MessageBox mb = new MessageBox( s, SWT.OK | SWT.ICON_ERROR );
			mb.setText( "Aggiornamento" );
			mb.setMessage("Impossibile effettuare l'aggiornamento, sono stati rilevati i seguenti impedimenti:\n" + customizedObjectList + 
			        "\n\nPer effettuare l'aggiornamento è necessario l'intervento di un tecnico." +
					"Il programma continuerà a funzionare con la versione precedente, attenzione che eventuali aggiornamenti fiscali non saranno operativi.");
			mb.open();
			if ( created != null )
				created.dispose();
		}
        public abortUpdate( String customizedObjectList )
        {
            this.customizedObjectList = customizedObjectList;
        }
	}

	/**
	 * Asks the user to confirm installation and keeps the answer for the caller to read after
	 * syncExec returns; response stays false until run completes.
	 */
	private static final class confirmUpdate implements Runnable
	{
		private boolean response;
		private Installer.CustomizedObjects custObj;
		/**
		 * Set only when the exit-list dialog was shown, which lets checkForUpdates report a
		 * refusal there as ERROR rather than CANCEL.
		 */
		private boolean isUserCodeRequest = false;
		
		public confirmUpdate(Installer.CustomizedObjects co)
		{
		    custObj=co;
		}
		
		@Override
		public void run()
		{
			// Chooses the parent shell the same way abortUpdate does.
			Shell s = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			if ( s == null )
			{
				if  ( Display.getCurrent().getShells().length > 0 )
						s = Display.getCurrent().getShells()[Display.getCurrent().getShells().length - 1];
			}
			Shell created = null;
			if ( s == null )
				s = created = new Shell( );
			// A non-empty exit list switches to the dialog that takes the unlock code and version
			// instead of the plain OK/Cancel box.
			if ( custObj != null && custObj.getCustExitList()!= null && !custObj.getCustExitList().isEmpty() )
			{
                isUserCodeRequest = true;
                List<String> exitList = custObj.getCustExitList();
				response = ExitCompliantConfirmDialog.open( s, exitList, custObj.getUnlockCode(), custObj.getVersion() );
			}
			else
			{
    			MessageBox mb = new MessageBox( s, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION );
    			mb.setText( "Aggiornamento" );
    			mb.setMessage("E' stato rilevato un aggiornamento del programma.\nPremere OK per per procedere all'installazione o Annulla per uscire da Fiscality");
    			response = mb.open() == SWT.OK;
			}
			if ( created != null )
				created.dispose();
		}
		public boolean isOk()
		{
			return response;
		}
		public boolean isUserCodeRequest()
		{
		    return isUserCodeRequest;
		}
	}
	
	/**
	 * Precedence: a given version builds a versioned URI, e.g. 1.2.3 gives the base URL followed
	 * by "1.2.3/". Without a version it uses the cached URI, then the value after -UpdateSite,
	 * then REPO_STR.
	 */
	public static URI getRepoUri(Version installedVersion) throws URISyntaxException {
	    if (null!=installedVersion) {
	        return new URI("https://updates.example/update/Adex_".concat(installedVersion.toString().concat("/")));
	    }
        try {
            if (uriUpdateSite!=null)
                return uriUpdateSite;
            // Any exception here, such as -UpdateSite being the last argument or its value not
            // parsing as a URI, is swallowed and the fallback is used.
            List<String> argList = Arrays.asList(Platform.getApplicationArgs());
            int idx = argList.indexOf("-UpdateSite");
            String updateSite = null;
            if( idx != -1 )
                updateSite = argList.get(idx+1);
            if( updateSite != null && !updateSite.trim().isEmpty() )
            {
                uriUpdateSite = new URI(updateSite);
                return uriUpdateSite;
            }
        }
        catch( Exception e ) {}
        uriUpdateSite = new URI( P2Consts.REPO_STR );	 
	    return uriUpdateSite;
	}
	/**
	 * Appends the folder name straight onto the install location URL text, e.g. file:/opt/app/
	 * gives file:/opt/app/p2, so the result depends on that URL ending with a slash.
	 */
	public static URI getAgentUri() throws URISyntaxException {
		return new URI(new StringBuilder(Platform.getInstallLocation().getURL().toString())
		.append(P2Consts.AGENT_FOLDER_STR).toString());
	}
	
	/**
	 * Stores the decrypted username and password with encryption enabled under a node keyed by the
	 * repository host. For example, host updates.example gives the node
	 * org.eclipse.equinox.p2.repository/updates.example.
	 */
	public static void setRepoCredentials(URI uri) throws StorageException, GeneralSecurityException {
		if (!P2Consts.REPO_CREDENTIALS_USED)
			return;
		String nodeKey= new StringBuilder("org.eclipse.equinox.p2.repository/").append(uri.getHost()).toString();
		ISecurePreferences sPrefs = SecurePreferencesFactory.getDefault();
		String user= TripleDES.getDecryptAsString(P2Consts.REPO_USER_CRYPTED);
		String pass= TripleDES.getDecryptAsString(P2Consts.REPO_PWD_CRYPTED);
		ISecurePreferences credentialNode= sPrefs.node(nodeKey);
		credentialNode.put("username", user, true);
		credentialNode.put("password", pass, true);
	}
	
	/**
	 * Check-only form: nothing is installed and the version-less repository lookup is used; any
	 * non-OK resolution, including a cancelled one, gives false.
	 */
	public static boolean checkForUpdates(IProvisioningAgent agent, IProgressMonitor monitor) throws OperationCanceledException, InvocationTargetException, URISyntaxException, ProvisionException, StorageException, GeneralSecurityException {
	    return checkForUpdates(agent, monitor,false,null).isOK();
	}
	
	
	public static IStatus checkForUpdates(IProvisioningAgent agent, IProgressMonitor monitor,boolean installUpdates,Version v) throws OperationCanceledException, URISyntaxException, InvocationTargetException, ProvisionException, StorageException, GeneralSecurityException {
		URI repo = P2Util.getRepoUri(v);
		// Falls back through the workbench display, the current thread's display and the default
		// display, because the dialogs below need a display for syncExec.
		Display display = PlatformUI.getWorkbench().getDisplay();
		if ( display == null )
			display = Display.getCurrent();
		if ( display == null )
			display = Display.getDefault();
		ProvisioningSession session = new ProvisioningSession(agent);
		UpdateOperation operation = new UpdateOperation(session);
		// The same repository is the source for both artifacts and metadata, and its credentials
		// are stored before resolving.
		operation.getProvisioningContext().setArtifactRepositories(new URI[] {repo });
		operation.getProvisioningContext().setMetadataRepositories(new URI[] {repo });
		setRepoCredentials(repo);
		// 200 ticks are split in two: 100 for resolution and 100 for the provisioning job.
		SubMonitor sub = SubMonitor.convert(monitor, "Ricerca aggiornamenti in corso...", 200);
		IStatus status = operation.resolveModal(sub.newChild(100));
		// Nothing-to-update and cancellation return before any download or dialog; with
		// installUpdates false the resolution status is returned as is.
		if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE)
			return status;
		if (status.getSeverity() == IStatus.CANCEL)
			return new Status(IStatus.CANCEL, "it.smi.adex", "Operazione annullata dall'utente");
		if( !installUpdates )
		    return status;
		
		String customizedObjectList = null;
		Installer.CustomizedObjects custObj = null;
		// A failure while checking customizations becomes a non-empty list text, which aborts the
		// update just as real customizations would.
		try
		{
		    custObj = checkSafeUpdate(v);
	        if( custObj != null )
	            customizedObjectList = custObj.getAltObjectList();
		}
		catch( Exception e )
		{
		    Log.error( e );
            customizedObjectList = "(lista irreperibile) \n : "+defaultIfNull(e.getMessage(),"")+"\n dettagli: "+defaultIfNull(e.getCause(),"");
		}
		// Any non-empty list stops the update after the abort message; a null result from
		// checkSafeUpdate goes on to confirmation.
		if( customizedObjectList!= null && !customizedObjectList.isEmpty() )
		{
			display.syncExec( new abortUpdate(customizedObjectList) );
			return new Status(IStatus.ERROR, "it.smi.adex", "Aggiornamento non installabile");
		}
		confirmUpdate confirm = new confirmUpdate(custObj);
		display.syncExec(confirm);
		// A refusal returns ERROR when the exit-list dialog was shown and CANCEL for the plain
		// box.
		if( confirm != null )
		    if( !confirm.isOk() )
    		    if( confirm.isUserCodeRequest() )
    		        return new Status(IStatus.ERROR, "it.smi.adex", "Operazione annullata dall'utente");
    		    else
    		        return new Status(IStatus.CANCEL, "it.smi.adex", "Operazione annullata dall'utente");
		
		// Installs only when resolution was OK; a non-OK resolution status is returned without
		// installing, even after the user confirmed.
		if (status.isOK()) {
			ProvisioningJob job = operation.getProvisioningJob(sub);
			if (job==null) {
				return new Status(IStatus.ERROR, "it.smi.adex", "Aggiornamento impossibile da dentro l'IDE di Eclipse!");
			}
			status= job.runModal(sub.newChild(100));
			// Cancellation during installation is signalled by an exception, unlike cancellation
			// during resolution, which returns a CANCEL status.
			if (status.getSeverity() == IStatus.CANCEL)
				throw new OperationCanceledException();
		}
		return status;
	}
	
	/**
	 * Downloads the site's change log first, so a download failure throws before the installer is
	 * consulted. It returns null when nothing changed or when the change-log version is not newer
	 * than the system version. Otherwise it returns the installer's customized objects for the
	 * changed programs, tables and exits, with the unlock code and version attached.
	 */
	private static Installer.CustomizedObjects checkSafeUpdate( Version v ) throws Exception {
	    try {
    	    downloadFile(AbstractInstaller.getObjectChangeLogURL(), "changeLog.properties", "siteChangeLog.properties",v);
        
        	InstallerInterface installer;
        	InstallerInterface.ChangedObjectList changedObjects;
        	boolean checkAllObj = true;
        	boolean userServiceUser = false;
        	try 
        	{
        		installer = AbstractInstaller.getSmiVersion().getInstaller();
        		InstallerInterface.ServiceUserChoice serviceChoice = installer.getServiceUserChoice();
        		// Without a service-user choice, all objects are checked and the service user
        		// stays off.
        		checkAllObj = serviceChoice == null || serviceChoice.checkAllObjEnabled();
        		userServiceUser = serviceChoice != null && Boolean.TRUE.equals( serviceChoice.isEnabled() );
        		
        		changedObjects = installer.getChangedObjectList(true);
        	}
			catch( Exception e )
			{
			    Log.error( e );
				throw e;
			}
		    String[] pgmList = changedObjects.getPgmList();
		    Map<Version, List<String>> fileList = changedObjects.getTableMap();
			String[] exitList = changedObjects.getExitList();
		    
			boolean isFileChanged = false;
			// Only table entries keyed by a version newer than the installer version count. With
			// installer 2.0.0, a key of 2.1.0 sets the flag and a key of 1.9.0 does not.
			if ( fileList != null && fileList.size() > 0 )
		    {
				Version installerVersion = AbstractInstaller.getInstallerVersion();
				for( Map.Entry<Version, List<String>> table : fileList.entrySet() )
		        	if( table.getKey().compareTo(installerVersion) > 0 )
		        	{
		        		isFileChanged = true;
		        		break;
		        	}
		    }
    		    
			if( ( pgmList == null || pgmList.length == 0 ) && !isFileChanged && ( exitList == null || exitList.length == 0 ) )
			    return null;
            
			Installer.CustomizedObjects customized = null;
			// The baseline is the given version, or the system's installed version string when
			// none is given. A change log of 3.1 against system 3.0 looks up customizations, while
			// 3.0 against 3.0 returns null.
			Version systemVer = Objects.isNull(v) ? Version.parseVersion(AbstractInstaller.getSmiVersion().getInstaller().getSystemInstalledVersion()) : v;
            if(Version.parseVersion(changedObjects.getVersion()).compareTo( systemVer )> 0 ) 
            {
	            InstallerInterface.SystemCredential serviceCredential = Installer.getServiceCredential(true, checkAllObj, userServiceUser);
                Installer installerObj = new Installer();
				customized = installerObj.getCustomizedObject( pgmList, fileList, exitList, serviceCredential );
		             
	        	if( customized != null)
	        	{
	        		customized.setUnlockCode(changedObjects.getUnlockCode());
	        		customized.setVersion(changedObjects.getVersion());
	        	}
            }
            
			return customized;
	    }
		catch( Exception ex_ )
		{		
			Log.error( ex_ );
			Exception ex = ex_;
			// A NullPointerException is replaced by a plain Exception with a fixed message and no
			// cause, and that message then appears in the abort text built by checkForUpdates.
			if (ex instanceof java.lang.NullPointerException) {
			  ex = new Exception( "Errore generico in verifica presenza di personalizzazioni (null)" );
			}


			throw ex;
		}
	}

	/**
	 * Resolves the bundle URL, then fetches sourceFile from the path chosen by getRepoUri into the
	 * file SettingsUtils gives for targetFile. For example, base path /update/Adex_1.2.3/ with
	 * changeLog.properties fetches /update/Adex_1.2.3/changeLog.properties. It returns only when
	 * ProxyHandler reports no error and the target exists, and throws otherwise.
	 */
	public static void downloadFile(URL url, String sourceFile, String targetFile, Version v) throws Exception 
	{
	    url = FileLocator.resolve(url);
		File toFile = SettingsUtils.getFile( url, targetFile );
		URI baseURI= getRepoUri(v);
		URI fileURI = new URI(baseURI.getScheme(),baseURI.getHost(),new StringBuilder(String.valueOf(baseURI.getPath())).append(sourceFile).toString(),null);
        String errorText=ProxyHandler.i().isReachableWithDownload(fileURI, toFile);
		if (null==errorText && toFile.exists())
			return;
		throw new Exception(new StringBuilder("file ").append(toFile.getName()).append(" non trovato").toString());
	}
	
	/**
	 * ERROR and the other severities use the status message when present. OK always gets the
	 * success text. INFO with the nothing-to-update code gets the up-to-date text, and any other
	 * INFO returns its own message.
	 */
	public static String getMessageFromStatus(IStatus status)  {
		switch (status.getSeverity()) {
		case IStatus.ERROR:
			if (null!=status.getMessage())
				return status.getMessage();
			return "Errore durante l'operazione di aggiornamento";
		case IStatus.OK:
			return "Aggiornamento completato con successo. L'applicazione verrà riavviata";
		case IStatus.INFO:
			if (status.getCode()==UpdateOperation.STATUS_NOTHING_TO_UPDATE)
				return "L'applicazione è già aggiornata all'ultima versione";
			return status.getMessage();
		default:
		    if (null!=status.getMessage())
	            return status.getMessage();
			return "";
		}
	}

	/**
	 * Keeps the word "null" out of the abort text when an exception has no message or cause.
	 */
	public static Object defaultIfNull( Object object, Object defaultValue )
	{
		return object != null ? object : defaultValue;
	}
	
	
}
