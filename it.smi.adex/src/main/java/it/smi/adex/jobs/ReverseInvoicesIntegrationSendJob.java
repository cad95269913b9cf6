/*
 * Runs as a background job over the selected reverse-charge invoice records. For each record it
 * either asks for a preview or first reserves an invoice number, then passes the record's id to a
 * GestoreWS handler through elabora. In a non-preview run, getInvoiceNumber reads FTPAF55F and
 * CGIGN00F to pick the next number and writes it to the invoice row. Once the handler returns,
 * updateNumeratorFiles either resets that number (on error) or advances the counter (on success).
 * Per-record messages go into a static map shared by every instance. At the end a view refresh is
 * posted to the UI thread, and an event that re-enables sending is fired on every exit.
 */
package it.smi.adex.jobs;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.preferences.PreviewPrefPage;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.GestoreWS;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UsageLogHelper;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * job per creare e/o inviare i file xml al servizio andex
 *
 */
public class ReverseInvoicesIntegrationSendJob extends Job implements ISchedulingRule, JobWithSelection {

	private static final Logger log = Logger.getLogger (ReverseInvoicesIntegrationSendJob.class);
	final GridWrapper wrapper;
	final Object input;	
	/**
	 * Static, so every job writes to the same map; run clears it at start, so only the latest
	 * run's messages remain. Keys use SimpleRecord equals/hashCode, not the identity comparator.
	 */
	private static final HashMap<SimpleRecord, String> errors = new HashMap<SimpleRecord, String> ();
	private boolean soloAnteprima = false;
	private String privateNameField;
	private String stateNameField;
	private String progidNameField;
	private String tipodocuNameField;
	private String datafattNameField;
	protected final TreeSet<SimpleRecord> selection;
	
	public ReverseInvoicesIntegrationSendJob( String name, GridTableViewer viewer, HashSet<SimpleRecord> list, boolean justPreview, String privateNameField, String stateNameField, String progidNameField, String tipodocuNameField, String datafattNameField ) {
		super(name);
		wrapper = GridWrapper.get(viewer);
		// Records the identity comparator treats as equal collapse into one entry, and the loop in
		// run visits them in comparator order.
		selection = new TreeSet<SimpleRecord> (wrapper.getProvider ().getMetadata ().createIdentityComparator ());
		for ( SimpleRecord o : list ) {
			selection.add (o);
		}
		input = viewer.getInput();		
		soloAnteprima = justPreview;
		this.privateNameField = privateNameField;
		this.stateNameField = stateNameField;
		this.progidNameField = progidNameField;
		this.tipodocuNameField = tipodocuNameField;
		this.datafattNameField = datafattNameField;
		// The job is its own scheduling rule; together with isConflicting, no two of these jobs
		// run at the same time.
		setRule (this);
	}
	
	protected IStatus run (IProgressMonitor monitor) {
		String testo;
		try {
			if(soloAnteprima){
				testo = "Anteprima fattura...";
			} else if(isServiceDisabled()) {
				testo = "Estrazione xml...";
			} else {
				testo = "Estrazione xml e invio fatture...";			
			}
			// The total is the selection size, but skipped records never call worked(1), so the
			// bar may not reach the end.
			monitor.beginTask( testo , selection.size ());
			errors.clear();
			Map<Integer,Exception> risultatoElaborazione = new HashMap<Integer,Exception> ();
			HashMap<Integer, ArrayList<SimpleRecord>> sel = new HashMap<Integer, ArrayList<SimpleRecord>> ();
			// Makes the duplicate-number dialog appear at most once per run, while every record
			// without a number is still skipped.
			boolean isEntered = true;
			for ( SimpleRecord elem : selection ) {
				// Cancelling skips the usage log and the refresh, but the finally block still
				// fires the enable event.
				if ( monitor.isCanceled ()) { return Status.CANCEL_STATUS; }
				// The id is parsed from the field's text; a non-numeric value throws and ends the
				// run through the outer catch.
				int key = Integer.valueOf(String.valueOf( elem.get( progidNameField ) ));
				List<Integer> FatturePA = new ArrayList<Integer>();				
				String numefatt = "";
				String tipodocu = "";
				String datafatt = "";
				
				if(!soloAnteprima){
					tipodocu = String.valueOf( elem.get( tipodocuNameField ) );
					// The first four characters are taken as the year. A shorter value throws, the
					// outer catch ends the whole run, and an error status is returned.
					datafatt = String.valueOf( elem.get( datafattNameField ) ).substring(0, 4);
					// Returns "O" plus an existing number, a freshly reserved counter value, or
					// Messages.nonattribuito when no number could be taken.
					numefatt = getInvoiceNumber ( key, tipodocu, datafatt );
					if(numefatt.equals(Messages.nonattribuito)){
						if(isEntered){
							// syncExec blocks the job thread until the user closes the dialog.
							PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
								public void run() {
									MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.integrazionefattureinreversecharge, Messages.msgnumerodocumentoduplicato);							
								}
							});													
						}
						isEntered = false;
						continue;
					}
				}
				
				// Holds just this record's id, so the handler is called once per record.
				FatturePA.add( key );
				// "R" marks the record as private, and this flag picks the handler and the final
				// state.
				boolean privato = elem.get ( privateNameField ).equals("R");				
				/***
				 * Richiamo metodo principale di creazione file XML per fatture
				 * in reverse
				 */
				GestoreWS ges = WSCSelector.getWS( privato) ;
				// Replaced on every record; only the entry for this key is read below.
				risultatoElaborazione = ges.elabora( FatturePA, soloAnteprima, PreviewPrefPage.isJavaPreviewMode(), true );
				
				// With no entry for the key, the record keeps its state, its message and its
				// number files unchanged.
				if(risultatoElaborazione.containsKey(key)){
					Exception err = risultatoElaborazione.get( key );
					if (err != null ) {
						setMessage( err.getMessage(), elem );
						// Numbers starting with "O" were assigned earlier, so they are kept; a new
						// number is reset on the invoice row and the counter stays where it was.
						if(!soloAnteprima && !numefatt.startsWith("O")){
							updateNumeratorFiles ( key, tipodocu, datafatt, numefatt, true );
						}
					} else {
						setMessage( null, elem );
						if(!soloAnteprima){
							if ( SettingsUtils.getInstance().useFatturaService(privato) ){
								elem.set( stateNameField, "A" );
							} else {
								elem.set( stateNameField, "V" );
							}
							// numefatt is only the counter part, e.g. NRPAR 41 gives "42", which
							// becomes the new NRPAR.
							if(StringUtils.isNotEmpty( numefatt ) && !numefatt.startsWith("O") ){
								updateNumeratorFiles ( key, tipodocu, datafatt, numefatt, false );
							}
						}
					}
				}
				
				if ( sel.containsKey( key )) {
					 sel.get( key ).add( elem );
				}
				else {
					ArrayList<SimpleRecord> value = new ArrayList<SimpleRecord> ();
					value.add( elem );
					sel.put (Integer.valueOf(String.valueOf(elem.get(progidNameField))), value );
				}
				monitor.worked(1);
			}
			
			// traccia l'accesso alla funzione
			if(!soloAnteprima){
				// Usage is logged only for non-preview runs that reach the end of the loop.
				UsageLogHelper.log();
			}
			
			if (! wrapper.getViewer().getControl().isDisposed()) {
				// asyncExec does not wait, so the job can finish before the view refreshes.
				wrapper.getViewer().getControl().getDisplay().asyncExec( new Runnable () {
					public void run () {
						Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent> event = new Event<Annotations.ReverseInvoicesIntegrationViewRefreshEvent>( Annotations.ReverseInvoicesIntegrationViewRefresh.class );
						Annotations.ReverseInvoicesIntegrationViewRefreshEvent refreshReverseInvoicesIntegrationView = new Annotations.ReverseInvoicesIntegrationViewRefreshEvent ();
						event.fire (refreshReverseInvoicesIntegrationView);
					}
				});
			}		
		} catch (Throwable t) {
			// Any failure ends the whole run with an ERROR status; records already handled keep
			// their database updates.
			log.error(new StringBuilder("Errore in esecuzione del job di anteprima/creazione invio xml: ").append(t.getMessage()).toString() );
			t.printStackTrace();
			return new Status(IStatus.ERROR, ReverseInvoicesIntegrationSendJob.class.getName(), "Errore in esecuzione del job di anteprima/creazione invio xml: " + t.getMessage(), t);
		} finally {
			// Fires on every exit (success, cancel or error), so the send action is re-enabled
			// each time.
			Event<Annotations.EnabledSendReverseInvoiceIntegrationEvent> evento = new Event<Annotations.EnabledSendReverseInvoiceIntegrationEvent>(Annotations.EnabledSendReverseInvoiceIntegration.class);
			Annotations.EnabledSendReverseInvoiceIntegrationEvent enabledSend = new Annotations.EnabledSendReverseInvoiceIntegrationEvent();
			evento.fire(enabledSend);
		}
		return Status.OK_STATUS;
	}
	
	
	/**
	 * Restituisce il prossimo numero fattura
	 */
	private String getInvoiceNumber( int progid, String tipodocu, String datafatt) throws SQLException	{
		String cgign00fFile = SqlLibrary.getInstance().getFileLibraryName( "CGIGN00F" );
		String ftpaf55fFile = SqlLibrary.getInstance().getFileLibraryName( "FTPAF55F" );
		String numefatt = "";
		String toReturn = Messages.nonattribuito;
		// try-with-resources closes all three statements, including on the exception path.
		try ( 
				PreparedStatement ftpaf = StatementFactory.newReadOnlyPreparedStatement( "SELECT * FROM " + ftpaf55fFile + " WHERE PROGID=? FETCH FIRST 1 ROWS ONLY" );
				PreparedStatement cgign = StatementFactory.newReadOnlyPreparedStatement( "SELECT * FROM " + cgign00fFile + " AS N"
					+ " LEFT JOIN " +ftpaf55fFile+ " AS F ON N.TIPODOCU = F.TIPODOCU AND N.ANNO = DECIMAL(SUBSTR(CHAR(F.DATAFATT), 1, 4), 4, 0)"
					+ " AND STORFM ='' AND TRIM(F.NUMEFATT) ="
					+ " CASE  WHEN N.POSPRE = '' THEN (TRIM(N.PREF) CONCAT TRIM(CHAR(DECIMAL(TRIM(N.NRPAR))+1))) "
					+ " ELSE (TRIM(CHAR(DECIMAL(TRIM(N.NRPAR))+1)) CONCAT TRIM(N.PREF)) END"
					+ " WHERE N.TIPODOCU= ?  AND N.ANNO= ? AND PROGID IS NULL" );
				PreparedStatement updateFtpaf = StatementFactory.newPreparedStatement("UPDATE " + ftpaf55fFile + " SET NUMEFATT=? WHERE PROGID=?");
			)	{			
				ftpaf.setString( 1, String.valueOf( progid ) );
				ResultSet rsFt = ftpaf.executeQuery();
				// FETCH FIRST 1 means this loop runs at most once.
				while(rsFt.next()){
					//Se è presente, OK
					if(!rsFt.getString("NUMEFATT").trim().equals(Messages.nonattribuito)){
						toReturn = "O"+rsFt.getString("NUMEFATT").trim();
						break;
					}
					// The join keeps a numerator row only when no invoice of the same type and
					// year, with blank STORFM, already holds the candidate next number. Example:
					// PREF "A", blank POSPRE, NRPAR 41 gives candidate "A42". If "A42" is taken,
					// PROGID is not null, no row comes back, and the result stays nonattribuito.
					cgign.setString( 1, tipodocu );
					cgign.setString( 2, datafatt );
					ResultSet rsCg = cgign.executeQuery();
					while(rsCg.next()){
						long newNumefatt = rsCg.getLong("NRPAR");
						// Blank POSPRE puts the prefix before the number and "S" puts it after;
						// any other value leaves numefatt empty, so nothing is written.
						if(rsCg.getString( "POSPRE" ).trim().equals("")){
							numefatt = rsCg.getString("PREF").trim()+String.valueOf(newNumefatt+1);
							// Returns the counter value without the prefix, because the caller
							// writes it to NRPAR.
							toReturn = String.valueOf(newNumefatt+1);
						} else if(rsCg.getString( "POSPRE" ).trim().equals("S")){
							numefatt = String.valueOf(newNumefatt+1)+rsCg.getString("PREF").trim();
							toReturn = String.valueOf(newNumefatt+1);
						}
						if(!numefatt.equals("")){
							updateFtpaf.setString(1, numefatt);
							updateFtpaf.setString(2, String.valueOf( progid ));
							// The full number is written to the invoice before the handler runs;
							// if the handler fails, run resets it through updateNumeratorFiles.
							updateFtpaf.executeUpdate();
						}
					}
				}
			} catch (SQLException sqlEx) {
				log.error(new StringBuilder("Errore in fase di reperimento e scrittura numeratore fattura: ").append(sqlEx.getMessage()).toString(), sqlEx);
				// An SQL failure yields nonattribuito, so run skips the record and shows the
				// duplicate-number dialog.
				toReturn = Messages.nonattribuito;
			}
			return toReturn;
	}
	
	/**
	 * Procedura di aggiornamento del file fatture e numeratore
	 */
	private void updateNumeratorFiles(int progid, String tipodocu, String datafatt, String newNumeFatt, Boolean error) throws SQLException{
		String cgign00fFile = SqlLibrary.getInstance().getFileLibraryName( "CGIGN00F" );
		String ftpaf55fFile = SqlLibrary.getInstance().getFileLibraryName( "FTPAF55F" );
		try (
			PreparedStatement updateCg = StatementFactory.newPreparedStatement("UPDATE " + cgign00fFile + " SET NRPAR=? WHERE TIPODOCU=? AND ANNO=?");
			PreparedStatement updateFtpaf = StatementFactory.newPreparedStatement("UPDATE " + ftpaf55fFile + " SET NUMEFATT=? WHERE PROGID=?");			
		) {
			// error true clears the invoice's number; otherwise the counter for this type and year
			// is set to newNumeFatt.
			if(error){
				updateFtpaf.setString(1, Messages.nonattribuito);
				updateFtpaf.setString(2, String.valueOf( progid ));
				updateFtpaf.executeUpdate();
			}else {
				updateCg.setString(1, newNumeFatt);
				updateCg.setString(2, tipodocu);
				updateCg.setString(3, datafatt);
				updateCg.executeUpdate();
			}
			
		} catch (SQLException sqlEx){
			// SQL failures are only logged, so the run goes on with the next record.
			log.error(new StringBuilder("Errore in fase di recupero numero fattura: ").append(sqlEx.getMessage()).toString(), sqlEx);  
		}
	}
	
	private void setMessage( String message, SimpleRecord elem ) {
		if ( message != null && ! message.isEmpty ()) {
			// The first message for a record is kept; later ones do not replace it.
			if ( ! errors.containsKey( elem ) ) {
				errors.put( elem, message );
			}
		}
		else {
			// A null or empty message clears any message stored for the record.
			if ( errors.containsKey( elem )) {
				errors.remove( elem );
			}
		}
	}
	
	public static HashMap<SimpleRecord, String> getErrors() {
		// Hands out the shared map itself, so callers see entries change while a job runs.
		return errors;
	}

	/**
	 * @see org.eclipse.core.runtime.jobs.ISchedulingRule#contains(org.eclipse.core.runtime.jobs.ISchedulingRule)
	 */
	public boolean contains ( ISchedulingRule rule ) {
		if ( rule == this ) { return true; }
		return false;
	}

	/**
	 * @see org.eclipse.core.runtime.jobs.ISchedulingRule#isConflicting(org.eclipse.core.runtime.jobs.ISchedulingRule)
	 */
	public boolean isConflicting ( ISchedulingRule rule ) {
		// Any instance conflicts with any other, this one included, so these jobs run one at a
		// time.
		return rule instanceof ReverseInvoicesIntegrationSendJob;
	}
	
	protected boolean isServiceDisabled() {
		return ! SettingsUtils.getInstance().useFatturaService( true );
	}

	public TreeSet<SimpleRecord> getSelection() {
		// Returns the live set built in the constructor.
		return selection;
	}
	
}
