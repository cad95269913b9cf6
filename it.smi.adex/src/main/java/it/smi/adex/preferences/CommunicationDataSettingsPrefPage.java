/*
 * Edits the settings row of the selected firm in the FTPSET55F table and runs the archiving of the
 * four CGDT files. The settings are user, encrypted password, a connection checkbox, three per-OS
 * paths and a new-layout flag. loadWidget binds the XWT widgets by name. loadData fills a map
 * through getPreference and turns some entries into the strings that setPreference builds from the
 * widgets. saveData turns that map into an INSERT or an UPDATE. The datiMancanti and countMessage
 * fields, set in saveData, decide what performOk returns and whether performApply or the
 * connection test go further. The archive button copies records selected by a confirmed limit date
 * into CGDB backup files and deletes them from the originals, with an in-progress marker set for
 * the length of the run.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.sdiuploader.CheckConnectionXC;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.ArchivingInvoicesProfileUserLoginParameterDialog;
import it.smi.adex.views.ProgressBarDemo;
import it.smi.adex.views.communicationinvoicedata.ArchivingCommunicationInvoicesDataLimitDateParameterDialog;
import it.smi.adex.views.communicationinvoicedata.ArchivingCommunicationInvoicesUtils;
import it.smi.palmax.crypt.symmetric.aes.Aes;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.formattedtext.DateTimeFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class CommunicationDataSettingsPrefPage extends AdexPreferencePage {
	/**
	 * Source files to archive. Each backup name replaces the first four characters with CGDB, so
	 * CGDTA00F pairs with CGDBA00F; files[0] also selects the data library.
	 */
	public final static String[] files = {"CGDTA00F", "CGDTB00F", "CGDTC00F", "CGDTD00F"};

	private static final Logger log = Logger.getLogger(CommunicationDataSettingsPrefPage.class);
	private static String sql = "";
	private static PreparedStatement ps = null;

    private Composite contents;
	private Text userText;
	private Text passwordText;
	private Button noIxButton;
	private Text windowsPathTxt;
	private Text linuxPathTxt;
	private Text osxPathTxt;
	private Button winDirectoryPath;
	private Button linuxDirectoryPath;
	private Button osxDirectoryPath;
	private Group newTracciato;
	private Button  newTracciatoCDF;
	private Button testConnectionButton;
	/**
	 * Set true by saveData when the connection checkbox is selected but user or password is empty;
	 * it makes performOk return false and stops the connection test.
	 */
	private boolean datiMancanti;
	
	/**
	 * Result of visualizzaMessPref in saveData: 1 means saveData shows the saved message itself,
	 * above 1 leaves it to performApply, and 0 after a SQL error suppresses it.
	 */
	private int countMessage;
	//Archiviazione CDF
	private Group archivingGroup;
	private Button archivingInvoice;
	private Label dataLimiteText;
	/**
	 * Read-only MM/yyyy display of the last archiving limit, filled by loadData and after a
	 * successful archiving run.
	 */
	private FormattedText dataLimiteDate;
	
	@Override
	protected Control createContents(Composite parent) {
		// The fields used below are assigned only in loadWidget, so they must already be bound
		// when the base call returns.
		super.createContents(parent);
		
		// Initial enabling matches the checkbox listener in addListener: user, password and test
		// button are usable only while the checkbox is selected, and the paths, directory buttons
		// and new-layout checkbox are always enabled.
		if(noIxButton.getSelection()){
			userText.setEnabled(true);
			passwordText.setEnabled(true);
			testConnectionButton.setEnabled(true);
		}
		else{			
			userText.setEnabled(false);
			passwordText.setEnabled(false);	
			testConnectionButton.setEnabled(false);
		}
		windowsPathTxt.setEnabled(true);
		linuxPathTxt.setEnabled(true);
		osxPathTxt.setEnabled(true);
		
	    winDirectoryPath.setEnabled(true); 
	    linuxDirectoryPath.setEnabled(true); 
	    osxDirectoryPath.setEnabled(true);
	    
	    newTracciatoCDF.setEnabled(true);
		
	    // clear() zeroes every field, including milliseconds, so the cutoff is an exact instant;
	    // Calendar months are zero-based, so month 0 is January. From that instant on the
	    // new-layout group is hidden.
	    Calendar newVersionExclusiveDate = Calendar.getInstance();
		newVersionExclusiveDate.clear();
		newVersionExclusiveDate.set(2021, 0, 1, 0, 0, 0);
		
		if(Calendar.getInstance().compareTo(newVersionExclusiveDate)>=0){
			newTracciato.setVisible(false);
		}else{
			newTracciato.setVisible(true);
		}
		
		return parent;
		
	}

	@Override
	protected void addListener() {
		// Keeps the login fields in step with the checkbox whenever it is toggled; the path
		// widgets are re-enabled on every toggle whatever its state.
		noIxButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				if(noIxButton.getSelection()){
					userText.setEnabled(true);
					passwordText.setEnabled(true);
					testConnectionButton.setEnabled(true);
				}
				else{			
					userText.setEnabled(false);
					passwordText.setEnabled(false);	
					testConnectionButton.setEnabled(false);
				}
				windowsPathTxt.setEnabled(true);
				linuxPathTxt.setEnabled(true);
				osxPathTxt.setEnabled(true);
				
				winDirectoryPath.setEnabled(true);
				linuxDirectoryPath.setEnabled(true);
				osxDirectoryPath.setEnabled(true);
			}
		});		
		addButtonListener();
	}

	/**
	 * Each directory button opens a chooser that starts at its text field's current path and
	 * writes the choice back; cancelling returns null and leaves the field unchanged.
	 */
	private void  addButtonListener(){

		winDirectoryPath.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath (windowsPathTxt.getText());
				dlg.setText ("Seleziona directory...");
				String dir = dlg.open();
				if (dir != null) {
					windowsPathTxt.setText(dir);			
				}
			}
		});

		linuxDirectoryPath.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath (linuxPathTxt.getText());
				dlg.setText ("Seleziona directory...");
				String dir = dlg.open();
				if (dir != null) {
					linuxPathTxt.setText(dir);			
				}
			}
		});

		osxDirectoryPath.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath (osxPathTxt.getText());
				dlg.setText ("Seleziona directory...");
				String dir = dlg.open();
				if (dir != null) {
					osxPathTxt.setText(dir);			
				}
			}
		});
		
		testConnectionButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				// Saves first so the check uses the stored values, and runs the check only if
				// saveData found user and password filled in. saveData skips its saved message
				// while this button has focus.
				performOk();
				if(!datiMancanti){					
					CheckConnectionXC.checkConnectionXC(true);
				}
			}
		});
		
		/*
		 * Archiviazione delle fatture CDF
		 */
		archivingInvoice.addSelectionListener(new SelectionAdapter() {
			// Stops if a run is marked in progress or the backup-file check fails. Otherwise it
			// asks for a login and a limit date, copies each file's records to its backup, deletes
			// them from every original, and stores the limit date.
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Apertura libreria dati
				String libraryNameFiscaliy = SqlLibrary.getInstance()
						.getLibrary(files[0]);
				// The library found for the first source file is reused for every file, backup and
				// marker below.
				log.debug("La libreria dati fiscality è : "
						+ libraryNameFiscaliy);

				Display display = PlatformUI.createDisplay();
				Shell shell = new Shell(display.getActiveShell());
				
				ArchivingInvoicesProfileUserLoginParameterDialog profileUserLoginParameterDialog = new ArchivingInvoicesProfileUserLoginParameterDialog(shell);

				ArchivingCommunicationInvoicesDataLimitDateParameterDialog limitDateParameterDialog = new ArchivingCommunicationInvoicesDataLimitDateParameterDialog(shell);
				
				JFrame frame = new JFrame("ProgressBar");
				// One step per copy, one per delete and one final step: 2 * 4 + 1 = 9 for the four
				// files.
				int progressLenght = (2 * files.length + 1);
				ProgressBarDemo progressBar = new ProgressBarDemo(progressLenght,frame);
				progressBar.setOpaque(true); //content panes must be opaque
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.setUndecorated(false);
				frame.setContentPane(progressBar);
				frame.setSize(500,550);
				// Lets finally clear the marker only after setLimitDateWip has actually run and
				// the run did not reach its normal end.
				boolean wipSet = false;
				
			try {	
				
				
				// If checkArchivingWip reports DTARICCDF as in progress, nothing is changed; the
				// return still passes through finally, which disposes the shell.
				if (ArchivingCommunicationInvoicesUtils.checkArchivingWip(libraryNameFiscaliy, "DTARICCDF")) {
					MessageDialog
							.openError(shell, getTitle(),
									Messages.msgbloccoarchiviazioneincorso);
					return;
				}
				// Builds each backup name by index, e.g. CGDTB00F becomes CGDBB00F at position 1.
				// Checking stops at the first name for which checkIfFileExist returns false, and
				// any such name aborts with an error.
				String[] fileCopy = new String[files.length];
				boolean msg = false;
				for(String file: files){
					fileCopy[Arrays.asList(files).indexOf(file)]="CGDB"+file.substring(4);
					if(!msg){
						if(!ArchivingCommunicationInvoicesUtils.checkIfFileExist(libraryNameFiscaliy, fileCopy[Arrays.asList(files).indexOf(file)])){
							msg=true;
						}
					}
				}
				if(msg){
					MessageDialog.openError(getShell(), getTitle(), Messages.msgfilebackuparchiviazionepresenti);
					return;
				}
				// Only a login status of 0 continues. The connection it returns goes to the date
				// dialog and later to the space check.
				profileUserLoginParameterDialog.open();
				if (profileUserLoginParameterDialog.getReturnedLoginStatus() == 0) {
					limitDateParameterDialog.setConn(profileUserLoginParameterDialog.getReturnedConn());
					limitDateParameterDialog.setLibrary(libraryNameFiscaliy);
					limitDateParameterDialog.open();
				
					/*
					 * Procedo con la copia solo se la data limite è stata confermata.
					 */
					if (limitDateParameterDialog.getReturnedLimitDateStatus() == 0) {
						// The in-progress limit date is written before any record is copied. It is
						// reset to zero after every copy and delete has finished, or when the run
						// stops early.
						ArchivingCommunicationInvoicesUtils
								.setLimitDateWip(
										libraryNameFiscaliy,
										new BigDecimal(
												limitDateParameterDialog
														.getReturnedLimitDate()));
						wipSet = true;
						
						int progressStep = 0;
						frame.setVisible(true);
						progressBar.setVisible(true);
						// Step 0 shows the bar with the start time before any copy.
						progressBar.iterate(progressStep, "Inizio procedura di copia - "+ UIUtils.toUiDateTime(Calendar.getInstance().getTime()));

						for (String file : files) {
							progressStep = progressStep + 1;
							// Per file, BLANK copies into the backup and ASFULL stops the whole
							// run with the bar filled. Any other value skips the copy but still
							// reports progress.
							ArchivingCommunicationInvoicesUtils.continueEnum checkFileSpaceTotalRecord = ArchivingCommunicationInvoicesUtils.checkFileSpaceTotalRecord(profileUserLoginParameterDialog.getReturnedConn(), limitDateParameterDialog.getReturnedLimitDate(),libraryNameFiscaliy,file,null);	
							if(checkFileSpaceTotalRecord.getValue().equals(ArchivingCommunicationInvoicesUtils.continueEnum.BLANK.getValue())){
								ArchivingCommunicationInvoicesUtils
										.insertRecordBackup(
												libraryNameFiscaliy,
												file,
												limitDateParameterDialog.getReturnedLimitDate(),
												libraryNameFiscaliy,
												fileCopy[Arrays.asList(files).indexOf(file)]);
							}else if(checkFileSpaceTotalRecord.getValue().equals(ArchivingCommunicationInvoicesUtils.continueEnum.ASFULL.getValue())){
								// wipSet is still true here, so finally resets the marker; no
								// original record has been deleted at this point.
								progressBar.iterate(progressLenght, "Per la data scelta lo spazio in as400 non basta");
								return;
							}							
							progressBar
									.iterate(
											progressStep,
											ArchivingCommunicationInvoicesUtils
													.getRecordNumberForFile()
													+ " record copiati dal file "
													+ file
													+" nel file "
													+ fileCopy[Arrays.asList(files).indexOf(file)]);
						}
						
						// Deletion starts only after every file has been copied, so an exception
						// during copying leaves all originals untouched. These steps run from 5 to
						// 8.
						for (String file : files) {
							ArchivingCommunicationInvoicesUtils
									.deleteRecordFileOriginal(libraryNameFiscaliy, file,
											limitDateParameterDialog.getReturnedLimitDate());
							progressStep = progressStep + 1;
							progressBar.iterate(progressStep, "Aggiornamento record file "+ file );
						}
						
						// Stores the confirmed limit and zeroes the marker in one call, so wipSet
						// is cleared right after to keep finally from writing the marker again.
						ArchivingCommunicationInvoicesUtils
								.setLimitDateAndLimitDateWip(
										libraryNameFiscaliy,
										limitDateParameterDialog
												.getReturnedLimitDate(),
										BigDecimal.ZERO);
						wipSet = false;
						String dateString = limitDateParameterDialog.getReturnedLimitDate().toString();
						
						// Data limite nel formato MMyyyy, completata con zeri iniziali
						if (dateString.toString().length() < 6) {
							// Pads the MMyyyy number to six digits, e.g. 32021 becomes 032021.
							dateString = "000000".substring(0, 6 - dateString.toString().length())
									+ dateString.toString();
						}	
						// Characters 2 to 5 give the year and 0 to 1 the month, with the day fixed
						// to 1: 032021 gives year 2021, month 3.
						Date dateValue=Date.valueOf(LocalDate.of(Integer.valueOf(dateString.substring(2, 6)), Integer.valueOf(dateString.substring(0, 2)), 1));
						dataLimiteDate.setValue(dateValue);						
						
						// The bar ignores this counter and is set straight to its full length.
						progressStep = progressStep + 1;
						progressBar.iterate(progressLenght,"Lavoro concluso correttamente - "+ UIUtils.toUiDateTime(Calendar.getInstance().getTime()));
						}
				}
			} catch (Exception e1) {
				// Any exception ends the run here and its message is shown in the bar. If it came
				// from the delete loop, earlier files may already be deleted while finally still
				// zeroes the marker.
				log.error("Errore in archiviazione fatture CDF"+e1.getMessage());
				progressBar.iterate(progressLenght, "Errore in archiviazione"+e1.getMessage());
			} finally {
				// Zeroes the marker only when this run set it and did not finish. A failure there
				// is logged and not rethrown, so the shell is still disposed.
				if (wipSet) {
					try {
						ArchivingCommunicationInvoicesUtils.setLimitDateWip(libraryNameFiscaliy, BigDecimal.ZERO);
					} catch (Exception e2) {
						log.error("Errore in archiviazione fatture CDF"+e2.getMessage());
					}
				}
				shell.dispose();
			} 

            }});
				
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		// Returns this page's own class, cast unchecked to the caller's type parameter K.
		return (Class<K>) CommunicationDataSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		// Binds each field to the widget with the given XWT name; every other method assumes these
		// fields are set.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		userText = (Text) XWT.findElementByName(prefPageControl, "user");
		passwordText = (Text) XWT.findElementByName(prefPageControl, "passwd");
		noIxButton = (Button) XWT.findElementByName(prefPageControl, "noIXChk");
		windowsPathTxt = (Text) XWT.findElementByName(prefPageControl, "windowsPath");
		linuxPathTxt = (Text) XWT.findElementByName(prefPageControl, "linuxPath");
		osxPathTxt= (Text) XWT.findElementByName(prefPageControl, "osxPath");
		winDirectoryPath= (Button) XWT.findElementByName(prefPageControl, "winButton");
		linuxDirectoryPath= (Button) XWT.findElementByName(prefPageControl, "linuxButton");
		osxDirectoryPath= (Button) XWT.findElementByName(prefPageControl, "osxButton");
		testConnectionButton = (Button) XWT.findElementByName(prefPageControl, "connTest");
		newTracciato = (Group) XWT.findElementByName(prefPageControl, "newTracciato");
		newTracciatoCDF = (Button) XWT.findElementByName(prefPageControl, "newTracciatoCDF");
		archivingGroup = (Group) XWT.findElementByName(prefPageControl, "archGroup");
		archivingInvoice = (Button) XWT.findElementByName(prefPageControl, "archCDF");
		dataLimiteText= (Label) XWT.findElementByName(prefPageControl, "dataLimiteText");
		dataLimiteText.setText(Messages.periodolimite+":");
		// Wraps the plain text widget so a java.sql.Date shows as MM/yyyy. It is read-only, so
		// only code sets the value.
		dataLimiteDate = new FormattedText((Text) XWT.findElementByName(prefPageControl, "dataLimiteDate"));
		dataLimiteDate.setFormatter(new DateTimeFormatter("MM/yyyy"));
		dataLimiteDate.getControl().setEditable(false);
		
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// Fills the map from the database first, then rewrites some entries in place so they match
		// what setPreference builds from the widgets.
		getPreference(originalMap);
		
		/*
		 * Visualizzo i dati presenti o in DB oppure per come sono stato selezionati dall'user (Ok o Applica)
		 */
		if(originalMap.containsKey("SETUSERF")){
			userText.setText(originalMap.get("SETUSERF").toString());
		}
		if(originalMap.containsKey("SETPWDBF")){
			if(originalMap.get("SETPWDBF")==null){
				passwordText.setText("");
			}else{
				// The stored bytes are AES-decrypted and trimmed, and the map then holds the plain
				// string instead of the bytes.
				passwordText.setText(new String(Aes.decrypt((byte[]) originalMap.get("SETPWDBF"))).trim());
				originalMap.put("SETPWDBF", passwordText.getText().trim());
			}
		}
		if(originalMap.containsKey("NOIXCHKF")){
			noIxButton.setSelection((Boolean) originalMap.get("NOIXCHKF"));
			// The Boolean read from the database becomes "0" when selected and "1" otherwise, as
			// setPreference writes it.
			originalMap.put("NOIXCHKF", (noIxButton.getSelection()) ? "0" : "1");
		}
		if(originalMap.containsKey("WINPATHF")){
			windowsPathTxt.setText(originalMap.get("WINPATHF").toString());
		}
		if(originalMap.containsKey("LINPATHF")){
			linuxPathTxt.setText(originalMap.get("LINPATHF").toString());
		}
		if(originalMap.containsKey("OSXPATHF")){
			osxPathTxt.setText(originalMap.get("OSXPATHF").toString());
		}
		if(originalMap.containsKey("ATTIVACDF")){
			newTracciatoCDF.setSelection((originalMap.get("ATTIVACDF").toString()).equals("S"));
			// Any stored value other than S becomes the empty string.
			originalMap.put("ATTIVACDF", newTracciatoCDF.getSelection() ? "S" : "");
		}
		try{
		if(originalMap.containsKey("DTULARCDF")){			
			// Zero clears the field. A null value or a month outside 1 to 12 throws, and the catch
			// below also clears it.
			if(!(new BigDecimal((originalMap.get("DTULARCDF").toString())).compareTo(BigDecimal.ZERO)==0)){
				Date dateValue=Date.valueOf(LocalDate.of(1990, 1, 1));
				String dateString = originalMap.get("DTULARCDF").toString();
				// The stored number is MMyyyy without leading zeros, e.g. 122020 or 52021; shorter
				// values are left-padded to six digits before splitting.
				if (dateString.toString().length() < 6) {
					dateString = "000000".substring(0, 6 - dateString.toString().length())
							+ dateString.toString();
				}	
				dateValue=Date.valueOf(LocalDate.of(Integer.valueOf(dateString.substring(2, 6)), Integer.valueOf(dateString.substring(0, 2)), 1));
				dataLimiteDate.setValue(dateValue);
			}else{
				dataLimiteDate.setValue(null);
			}
		}		
		}catch(Exception e){
			dataLimiteDate.setValue(null);
		}
	}

	@Override
	/* Reperisco i dati dal DB.
	 * 
	 */
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet rs = null;
		try {
			// Only the first row of the settings query is read. Without a row the defaults below
			// apply, with the new layout on (S) and a zero archiving date.
			readSt = StatementFactory.newReadOnlyStatement();
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());

			if (rs.next()) {
				originalMap.put("SETUSERF", rs.getString("SETUSERF").trim());
				Blob pwdBlb = rs.getBlob("SETPWDBF");				
				if (pwdBlb != null) {
					// Blob offsets start at 1, so this copies the whole content.
					originalMap.put("SETPWDBF",pwdBlb.getBytes(1, (int) pwdBlb.length()));
				} else {
					originalMap.put("SETPWDBF", null);
				}
				// A stored "0" means the checkbox is selected.
				originalMap.put("NOIXCHKF", (rs.getString("NOIXCHKF").trim().equals("0")));
				originalMap.put("WINPATHF", rs.getString("WINPATHF").trim());
				originalMap.put("LINPATHF", rs.getString("LINPATHF").trim());
				originalMap.put("OSXPATHF", rs.getString("OSXPATHF").trim());
				originalMap.put("ATTIVACDF", rs.getString("ATTIVACDF").trim());
				originalMap.put("DTULARCDF", rs.getBigDecimal("DTULARCDF"));
				
			} else {

				originalMap.put("SETUSERF", "");
				originalMap.put("SETPWDBF", null);
				originalMap.put("NOIXCHKF", false);
				originalMap.put("WINPATHF", "");
				originalMap.put("LINPATHF", "");
				originalMap.put("OSXPATHF", "");
				originalMap.put("ATTIVACDF", "S");
				originalMap.put("DTULARCDF", BigDecimal.ZERO);
			}

		} catch (SQLException e) {
			// After a SQL error the map keeps whatever was put before the failure, and no defaults
			// are added.
			log.error("Errore in reperimento delle informazioni dal file FTPSET55F: "+e);
		} finally {
			StatementFactory.close(rs, readSt);
		}
	}

	@Override
	/*
	 * Imposto i dati presenti nei field per poi salvarli
	 */
	protected void setPreference(Map<String, Object> updateMap) {	
		updateMap.put("SETUSERF", userText.getText().trim());
		updateMap.put("SETPWDBF", (passwordText.getText().trim().isEmpty()) ? null : passwordText.getText().trim());
		updateMap.put("NOIXCHKF", (noIxButton.getSelection()) ? "0" : "1");
		updateMap.put("WINPATHF", windowsPathTxt.getText().trim());
		updateMap.put("LINPATHF", linuxPathTxt.getText().trim());
		updateMap.put("OSXPATHF", osxPathTxt.getText().trim());
		updateMap.put("ATTIVACDF", (newTracciatoCDF.getSelection()) ? "S" : "");
	}

	@Override
	/*
	 * Metodo che permette di salvare o aggiornare la scelta sul file FTPSET55F
	 */
	protected void saveData(Map<String, Object> updateMap) {
		PreparedStatement st = null;
		ResultSet rs = null;
		// Reset on each save so the result of an earlier check does not linger.
		datiMancanti = false;


		// The INSERT binds seven values and appends the selected firm code as a literal for
		// CDDITTA.
		String insertQuery = "INSERT INTO "
				+ SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")
				+ "("
				+ "SETUSERF"
				+ ","
				+ "SETPWDBF"
				+ ","
				+ "NOIXCHKF"
				+ ","
				+ "WINPATHF"
				+ ","
				+ "LINPATHF"
				+ ","
				+ "OSXPATHF"
				+ ","
				+ "ATTIVACDF"
				+ ","
				+ "CDDITTA"
				+ ") VALUES(?,?,?,?,?,?,?, '"
				+SettingsUtils.getSelectedFirm()+"')";	
		
		// The UPDATE sets the same seven columns in the same order, so the bindings below serve
		// both statements. The firm clause limits it to the selected firm's row.
		String updateQuery = "UPDATE "
				+ SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")
				+ " SET "
				+ "SETUSERF"
				+ " = ? ,"
				+ "SETPWDBF"
				+ " = ? ,"
				+ "NOIXCHKF"
				+ " = ? ,"
				+ "WINPATHF"
				+ " = ? ,"
				+ "LINPATHF"
				+ " = ? ,"
				+ "OSXPATHF"
				+ " = ? ,"
				+ "ATTIVACDF"
				+ " = ? "
				+ SettingsUtils.getFirmClause();

		try {

			// justHaveRecord chooses between updating the existing row and inserting a new one.
			if (justHaveRecord()){
				st = StatementFactory.newPreparedStatement(updateQuery.toString());			
			}
			else{
				st = StatementFactory.newPreparedStatement(insertQuery);				
			}
			st.setString(1, updateMap.get("SETUSERF").toString());
			// setPreference turns an empty password into null, which is stored as SQL NULL; any
			// other value is AES-encrypted into the blob.
			if (updateMap.get("SETPWDBF")==null){			
				st.setNull(2,java.sql.Types.BLOB);				
			}
			else{
				st.setBlob(2,new ByteArrayInputStream(Aes.encrypt(updateMap.get("SETPWDBF").toString())));
			}			
			st.setString(3, updateMap.get("NOIXCHKF").toString());
			st.setString(4, updateMap.get("WINPATHF").toString());
			st.setString(5, updateMap.get("LINPATHF").toString());
			st.setString(6, updateMap.get("OSXPATHF").toString());
			st.setString(7, updateMap.get("ATTIVACDF").toString());			

			
			// With the checkbox selected ("0"), both user and password are required. The flag
			// changes only the messages and the results of performOk and the connection test; the
			// write below still happens when the page is dirty.
			if(updateMap.get("NOIXCHKF").toString().trim().equals("0") && (userText.getText().trim().equals("") || passwordText.getText().trim().equals(""))){
				datiMancanti = true;
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
				mb.setMessage(Messages.usrpwdmancanti);			
				mb.open();
			}				
			// Nothing is written unless the page reports changes.
			if(isDirty()){
				st.execute();
				// The info message is skipped when data is missing or when the save came from the
				// test button.
				if(!datiMancanti && !testConnectionButton.isFocusControl()){
					countMessage=visualizzaMessPref(1);
					if(countMessage==1){
						MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
						mb.setText("Impostazioni aziendali");
						mb.setMessage(Messages.salvataggioimpprefeffettuato);
						mb.open();
					}
				}
			}
		} catch (SQLException e) {
			log.error("Errore in inserimento o modifica record su FTPSET55F: "+e);
			// Reset so performApply shows no success message after a failed save.
			countMessage = 0;
			MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
		} finally {
			StatementFactory.close(rs, st);
		}
	}
	
	@Override
	public boolean performOk(){
		// Lets the base class run the save, then returns false when saveData found user or
		// password missing, which keeps the preference dialog from closing.
		super.performOk();
		if(datiMancanti)
			return false;
		else
			return true;
	}
	
	/*
	 * Messaggio di salvataggio effettuato quando non già visualizzato in saveData.
	 */
	@Override
	protected void performApply() {
		// Shows the saved message only when required data was present and saveData did not show it
		// (countMessage above 1).
		super.performApply();
		if(!datiMancanti){
			if(countMessage>1){
				MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
				mb.setText("Impostazioni aziendali");
				mb.setMessage(Messages.salvataggioimpprefeffettuato);
				mb.open();
			}
		}
		
	}

}
