/*
 * Preference page that runs two database service procedures and shows the last invoice archiving
 * limit date. The realign button adds to FTFIS00F the sales invoice rows from FTPAF55F, joined
 * with FTPAI55F, whose key is not yet there. The archive button runs the FTE archiving: it checks
 * that no run is in progress and that every backup copy file exists, asks for a login and a limit
 * date, and sets a WIP limit date. It then copies each listed file into its backup, deletes the
 * originals and stores the new limit date. loadWidget binds the widgets from the XWT layout,
 * addListener wires the buttons, and loadData fills the date labels from the settings query.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.utils.ArchivingInvoicesUtils;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.ArchivingInvoicesProfileUserLoginParameterDialog;
import it.smi.adex.views.ArchivingSendInvoicesLimitDateParameterDialog;
import it.smi.adex.views.ProgressBarDemo;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ServiceProcedurePrefPage extends AdexPreferencePage {

	/**
	 * Key looked up in SqlLibrary; the library it resolves to is used for every archived file and
	 * for the WIP flag.
	 */
	private static final String FTPAI55F = "FTPAI55F";
	private static final Logger log = Logger.getLogger(ServiceProcedurePrefPage.class);
	private static final String FTFIS00F = "FTFIS00F";
	/**
	 * Files archived, in this order, by both the copy loop and the delete loop. Each backup name
	 * swaps the first four characters for FTPB, so FTPAX55F is copied into FTPBX55F.
	 */
	public static final String[] files = {"FTPAX55F","FTPAA55F","FTPAB55F","FTPAD55F","FTPAG55F","FTPAJ55F","FTPAK55F",
													"FTPAM55F","FTPAO55F","FTPA155F","FTPAS55F","FTPAT55F","FTPAV55F",
													"FTPAZ55F","FTPA355F","FTPAL55F","FTPAU55F","FTPAQ55F","FTPAI55F","FTPAF55F"};
	
	private Composite contents;
	private Label blanck;
	private Button realignButton;
	
	private Group archivingGroup;
	private Button archivingInvoice;
	private Label dataLimiteText;
	private Label dataLimiteDate;
	
	
	public ServiceProcedurePrefPage() {
	}

	/**
	 * Create contents of the preference page.
	 * @param parent
	 */
	@Override
	protected Control createContents(Composite parent) {
		super.createContents(parent);
		return parent;
	}
	
	@Override
	protected void addListener() {
		addButtonListener();
	}
	
	
	/**
	 * Uses realignButton and archivingInvoice, so loadWidget must have set them before this runs.
	 */
	private void addButtonListener() {
		realignButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) {
				realigner();
			}
		});
		
		archivingInvoice.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) {
				
					final String libraryNameFiscaliy = SqlLibrary.getInstance().getLibrary(FTPAI55F);
					log.debug("La libreria dati fiscality è : " + libraryNameFiscaliy);
					final Display display = PlatformUI.createDisplay();
					final Shell shell = new Shell(display.getActiveShell());
					ArchivingInvoicesProfileUserLoginParameterDialog profileUserLoginParameterDialog = new ArchivingInvoicesProfileUserLoginParameterDialog(shell);
					ArchivingSendInvoicesLimitDateParameterDialog sendInvoicesLimitDateParameterDialog = new ArchivingSendInvoicesLimitDateParameterDialog(shell);	
					JFrame frame = new JFrame("ProgressBar");
					// One progress step for each copy, one for each delete and one for the end, so
					// 20 files give 41. The abort, error and final messages pass this full value.
					int progressLenght = (files.length*2)+1;
					final ProgressBarDemo progressBar = new ProgressBarDemo(progressLenght, frame);
			        progressBar.setOpaque(true);
					frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			        frame.setUndecorated(false);
			        frame.setContentPane(progressBar);
			        frame.setSize(500, 550);
			        // True only while a WIP limit date has been written and not yet cleared; the
			        // finally block resets the date only in that case.
			        boolean wipSet = false;
			        
					try {
						// The procedure runs only when checkArchivingWip reports no run in
						// progress for DTARICFTE; otherwise the error at the else branch is shown.
						if (!ArchivingInvoicesUtils.checkArchivingWip(libraryNameFiscaliy, "DTARICFTE"))
						{
							boolean msg = false;
							String fileCopy[] = new String[files.length];
							for(String file: files)
							{
								// indexOf finds the file's own slot because the names in files are
								// unique.
								fileCopy[Arrays.asList(files).indexOf(file)] = "FTPB"+file.substring(4);
								// msg becomes true at the first backup file that does not exist,
								// and later files are not checked.
								if(!msg && !ArchivingInvoicesUtils.checkIfFileExist(libraryNameFiscaliy, fileCopy[Arrays.asList(files).indexOf(file)]))
								{
									msg = true;
								}
							}			
							if(msg)
							{
								MessageDialog.openError(getShell(), getTitle(), Messages.msgfilebackuparchiviazionepresenti);
								// Returning inside the try still runs the finally block, which
								// disposes the shell; wipSet is still false here, so nothing is
								// reset.
								return;
									
							}
							profileUserLoginParameterDialog.open();
							// A status of zero means the login succeeded; its connection is handed
							// to the date dialog for the later checks.
							if (profileUserLoginParameterDialog.getReturnedLoginStatus() == 0){	
								sendInvoicesLimitDateParameterDialog.setConn(profileUserLoginParameterDialog.getReturnedConn());
								sendInvoicesLimitDateParameterDialog.setLibrary(libraryNameFiscaliy);
								sendInvoicesLimitDateParameterDialog.open();
								if (sendInvoicesLimitDateParameterDialog.getReturnedLimitDateStatus() == 0){
									 // The WIP limit date is written before any copy. It is reset
									 // after every copy and delete has finished, or when the run
									 // stops early.
									 ArchivingInvoicesUtils.setLimitDateWip(libraryNameFiscaliy,sendInvoicesLimitDateParameterDialog.getReturnedLimitDate(), ArchivingInvoicesUtils.progNameEnum.FTE);
									 wipSet = true;
									 // Counts progress steps: the copy loop takes it from 1 to 20
									 // and the delete loop from 21 to 40.
									 int iterarorFile = 0;
										frame.setVisible(true);
									    progressBar.setVisible(true);
									    progressBar.iterate(iterarorFile, "Inizio procedura di copia - "+UIUtils.toUiDateTime(Calendar.getInstance().getTime()));
										for( String file: files)
										{
											iterarorFile++;
											ArchivingInvoicesUtils.continueEnum continueBackUp =  ArchivingInvoicesUtils.checkFileSpaceTotalRecord(profileUserLoginParameterDialog.getReturnedConn(), sendInvoicesLimitDateParameterDialog.getReturnedLimitDate()
																											, libraryNameFiscaliy, file, null,ArchivingInvoicesUtils.progNameEnum.FTE);
											// BLANK copies the file's records up to the limit date
											// into its backup; any other value but ASFULL skips
											// the copy and still reports progress.
											if(continueBackUp.getValue().equals(ArchivingInvoicesUtils.continueEnum.BLANK.getValue()))
											{
												ArchivingInvoicesUtils.insertRecordBackupFTE(libraryNameFiscaliy, file, 
														sendInvoicesLimitDateParameterDialog.getReturnedLimitDate(), libraryNameFiscaliy, fileCopy[Arrays.asList(files).indexOf(file)]);
											}else if (continueBackUp.getValue().equals(ArchivingInvoicesUtils.continueEnum.ASFULL.getValue()))
											{
												progressBar.iterate(progressLenght,"Per la data scelta lo spazio in as400 non basta");
												// Stops after some files may already be copied; the
												// delete loop is not reached, and the finally block
												// clears the WIP date.
												return;
											}
											// The record count is read from ArchivingInvoicesUtils
											// after the check and copy for this file.
											progressBar.iterate(iterarorFile,ArchivingInvoicesUtils.getRecordNumberForFile()+" record copiati dal file "+file+" nel file "+fileCopy[Arrays.asList(files).indexOf(file)]);
												
										}
										// Originals are deleted only after every file has been
										// checked and copied without an abort or exception.
										for( String file: files)
										{
											ArchivingInvoicesUtils.deleteRecordFileOriginalFTE(libraryNameFiscaliy, file, (sendInvoicesLimitDateParameterDialog.getReturnedLimitDate()));
											iterarorFile++;
											progressBar.iterate(iterarorFile,"Aggiornamento record file "+file);

										}
										// Stores the limit date and sets the WIP date to zero in
										// one call, so wipSet is cleared and the finally block
										// does not reset it again.
										ArchivingInvoicesUtils.setLimitDateAndLimitDateWipFTE(libraryNameFiscaliy, sendInvoicesLimitDateParameterDialog.getReturnedLimitDate(), BigDecimal.ZERO);
										wipSet = false;
										// Shows the new limit date on the page without reloading
										// the settings.
										dataLimiteDate.setText(UIUtils.fromBDToString(sendInvoicesLimitDateParameterDialog.getReturnedLimitDate()));
										iterarorFile++;
										progressBar.iterate(progressLenght, "Lavoro concluso correttamente - "+UIUtils.toUiDateTime(Calendar.getInstance().getTime()));
								}																					
							}
						}else
						{
							MessageDialog.openError(shell, getTitle(), Messages.msgbloccoarchiviazioneincorso);
						}
								
						
					} catch (Exception e1) {
						// Any failure is reported only in the log and on the progress bar; the
						// finally block still clears the WIP date if it was set.
						log.error("Errore in archiviazione fatture FTE"+e1.getMessage());						
						progressBar.iterate(progressLenght, "Errore in archiviazione"+e1.getMessage());
					} finally {
						if (wipSet) {
							try {
								ArchivingInvoicesUtils.setLimitDateWip(libraryNameFiscaliy, BigDecimal.ZERO, ArchivingInvoicesUtils.progNameEnum.FTE);
							} catch (Exception e2) {
								log.error("Errore in archiviazione fatture FTE"+e2.getMessage());
							}
						}
						shell.dispose();
					}
			
			}
		});
		
	}

	
	
	/**
	 * Confirms with the user, loads the keys of the rows already in FTFIS00F, then batches one
	 * insert for each FTPAF55F sales row with a new key.
	 */
	private void realigner()
	{
		String fileExist = SqlLibrary.getInstance().getLibrary(FTFIS00F);
		// An empty library name for FTFIS00F ends the procedure with an error before any query is
		// built.
		if (   !(StringUtils.isNotEmpty(fileExist.trim())) )
		{
			MessageDialog.openError(getShell(), getTitle(), Messages.ftfis00fmancante);
			return;
		}
		// The user can cancel here; nothing has been opened or queried yet.
		if(!MessageDialog.openQuestion(getShell(), getTitle(), Messages.laproceduradiriallineamentoimpiegadiversiminuti))
		{
			return;
		}
		
		ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(getShell());
		progressMonitorDialog.open();
		// The current connection user, in upper case, is written into PROFFE of every inserted
		// row.
		String profile = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
		
		// library is reassigned to FTPAF55F below, but both FTFIS00F query strings are built first and
		// keep this value.
		String library = SqlLibrary.getInstance().getFileLibraryName(FTFIS00F);
		String currentValuesQuery = 
				  "select CDDTFE,DTFTFE,NRFTFE,GIVAFE,NFATFE,CIFAFE AS a from " + library;
		String query = 
				  "insert into " + library + " (PROFFE,CDDTFE,DTFTFE,NRFTFE,GIVAFE,NFATFE,CIFAFE,STATFE,EDITFE)"
				  + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		library = SqlLibrary.getInstance().getFileLibraryName("FTPAF55F");
		String library2 = SqlLibrary.getInstance().getFileLibraryName("FTPAI55F");
		
		// Only sales rows (VENDACQU 'V') with an empty STORFM are read, newest PROGID first.
		String selectFTPAQuery = "SELECT  a.CDDTFM,a.DTFTFM,a.NRFTFM,a.GIVAFM,a.NFATFM,a.CDCFFM,b.STATOTRAS FROM "+library+" AS a join "+library2+" AS b ON a.PROGID = b.PROGID "
				+ " WHERE a.VENDACQU = 'V' AND a.STORFM = '' ORDER BY a.PROGID DESC";
		
		ResultSet rs;
		
    	ResultSet rsCurrent;
    	
    	// Holds the keys of existing FTFIS00F rows and gains each inserted key, so a key repeated
    	// in FTPAF55F is inserted once, from its highest PROGID row.
    	HashSet<String> allRows = new HashSet<String>();
    	String key;
    	boolean concluded = false;
		
		try (PreparedStatement psFTPAF = StatementFactory.newReadOnlyPreparedStatement(selectFTPAQuery);
				PreparedStatement psCurrentQuery = StatementFactory.newReadOnlyPreparedStatement(currentValuesQuery);
				PreparedStatement psInsert = StatementFactory.newPreparedStatement(query)) {
			rsCurrent = psCurrentQuery.executeQuery();
			while (rsCurrent.next()) {
				// The column order here must match the key built from each FTPAF55F row below, with CIFAFE paired
				// with CDCFFM.
				key = rsCurrent.getString(1)+rsCurrent.getString(2)+rsCurrent.getString(3)+rsCurrent.getString(4)+rsCurrent.getString(5)+rsCurrent.getString(6);
				allRows.add(key);
			}
			
			rs = psFTPAF.executeQuery();

			while (rs.next()) {
				String CDDTFM = rs.getString("CDDTFM");
				String DTFTFM = rs.getString("DTFTFM");
				String NRFTFM = rs.getString("NRFTFM");
				String GIVAFM = rs.getString("GIVAFM");
				String NFATFM = rs.getString("NFATFM");
				String CDCFFM = rs.getString("CDCFFM");
				
				// skip invoices already present in FTFIS00F
				key = CDDTFM+DTFTFM+NRFTFM+GIVAFM+NFATFM+ CDCFFM;
				// add returns false when the key is already in the set, which skips both existing
				// rows and repeats within this run.
				if (!allRows.add(key)) continue;
				
				psInsert.setString(1, profile);
				psInsert.setString(2, CDDTFM);
				psInsert.setString(3, DTFTFM);
				psInsert.setString(4, NRFTFM);
				psInsert.setString(5, GIVAFM);
				psInsert.setString(6, NFATFM);
				psInsert.setString(7, CDCFFM);
				
				String STATOTRAS = rs.getString("STATOTRAS");
				psInsert.setString(8, STATOTRAS);
				// EDITFE is S when the transmission state is R and N for any other state.
				if (STATOTRAS.equals("R")){
					psInsert.setString(9, "S");
				}
				else psInsert.setString(9, "N");
				
				psInsert.addBatch();
			}
			// All inserts are sent in one batch; concluded is set only if the batch and every
			// query before it complete without an SQLException.
			psInsert.executeBatch();
			concluded = true;
		} 
		 catch (SQLException e) {
			 // The stack trace is printed here, and concluded stays false, so the finally block
			 // shows the error message.
			 e.printStackTrace();
		} finally {
			// The progress dialog closes first on every path, then the success or error message is
			// shown.
			progressMonitorDialog.close();
			if (concluded)
				MessageDialog.openInformation(getShell(), getTitle(), Messages.riallineamentoconcluso);
			else
				MessageDialog.openError(getShell(), getTitle(), "Errore in riallineamento");
		}
	}
	
	
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		// Returns this class as the key the base page uses to find its XWT layout.
		return (Class<K>) ServiceProcedurePrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		// Each name must match an element name in the layout, or the field is left without its
		// widget.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		realignButton = (Button) XWT.findElementByName(prefPageControl, "realButt");;
		archivingGroup = (Group) XWT.findElementByName(prefPageControl, "archGroup");;
		archivingInvoice = (Button) XWT.findElementByName(prefPageControl, "archFTE");
		dataLimiteText = (Label) XWT.findElementByName(prefPageControl, "dataLimiteText");
		dataLimiteDate = (Label) XWT.findElementByName(prefPageControl, "dataLimiteDate");
		
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void getPreference(Map<String, Object> preferenceHashMap) {
		// Reads the first row of the settings query and stores DTULARFTE, or zero when the query
		// returns no rows. On an SQLException the key is not put in the map.
		Statement st = null;
		ResultSet rs = null;
		try {
			st = StatementFactory.newReadOnlyStatement();
			rs = st.executeQuery(SettingsUtils.getSettingsFile());
			if (rs.next()) {
				preferenceHashMap.put("DTULARFTE", rs.getBigDecimal("DTULARFTE"));
			}else 
			{
				preferenceHashMap.put("DTULARFTE", BigDecimal.ZERO);
			}
		} catch (SQLException e) {
			log.error("Errore in reperimento delle informazioni dal file FTPSET55F: " + e);
		} finally {
			StatementFactory.close(rs, st);
		}
	}

	@Override
	protected void setPreference(Map<String, Object> preferenceHashMap) {

	}

	@Override
	protected void saveData(Map<String, Object> preferenceHashMap) {

	}

	@Override
	protected void loadData(Map<String, Object> preferenceHashMap) {
		getPreference(preferenceHashMap);
		// If getPreference failed, the key is absent and both labels keep their current text.
		if(preferenceHashMap.containsKey("DTULARFTE"))
		{
			String dataLimíteDateText = "00/00/0000";
			// A stored value of 0 means no archiving has run yet, and the label then shows
			// 00/00/0000.
			if(!preferenceHashMap.get("DTULARFTE").toString().equals("0"))
				dataLimíteDateText = UIUtils.fromBDToString(new BigDecimal(preferenceHashMap.get("DTULARFTE").toString()));
			dataLimiteText.setText(Messages.datafatturalimite+":");
			dataLimiteDate.setText(dataLimíteDateText);
		}
	}

}
