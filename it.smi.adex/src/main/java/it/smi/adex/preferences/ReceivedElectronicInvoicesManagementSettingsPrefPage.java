/*
 * Builds a preference page, laid out from an XWT definition, for received electronic invoices. It
 * loads the settings row of FTPSET55F for the selected firm into a map, shows it in the widgets,
 * and writes the edited values back with an UPDATE or an INSERT. The widget fields stay null until
 * loadWidget binds them, so the listeners wired by addButtonListener and the loading code depend
 * on it. Those listeners start maintenance work: archive realignment, a one-shot assignment of
 * references, an integration check, archiving that copies and then deletes rows across the files
 * in files, a PDF model update, and connection tests. getPreference fills the map that loadData
 * reads, and setPreference fills the map that saveData checks and binds. The fields
 * annullChangeDate, isChangeDate and countMessagePref carry the outcome of saveData to performOk
 * and performApply.
 */
package it.smi.adex.preferences;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.OverwriteDocumentsType;
import it.smi.adex.enums.ReceivedElectronicInvoicesDocumentType;
import it.smi.adex.enums.ReceivedElectronicInvoicesFilter;
import it.smi.adex.enums.SmbProtocolVersionForce;
import it.smi.adex.jobs.ControlAndIntegrationOfInvoicesToBeIntegratedJob;
import it.smi.adex.jobs.RealignmentInvoicesJob;
import it.smi.adex.jobs.WSCSelector;
import it.smi.adex.utils.ArchivingInvoicesUtils;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.PdfUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.adex.views.ArchivingInvoicesProfileUserLoginParameterDialog;
import it.smi.adex.views.ProgressBarDemo;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ArchivingReceivedInvoicesLimitDateParameterDialog;
import it.smi.adex.views.receivedElectronicInvoicesManagement.CreatePdfToDocumentManageDialog;
import it.smi.adex.views.receivedElectronicInvoicesManagement.CustomServerPathDialog;
import it.smi.adex.views.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementView;
import it.smi.connection.http.HttpSettings;
import it.smi.connection.http.HttpSettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.crypt.symmetric.aes.Aes;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

@SuppressWarnings("restriction")
public class ReceivedElectronicInvoicesManagementSettingsPrefPage extends AdexPreferencePage{
	private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesManagementSettingsPrefPage.class);
	/**
	 * Names of the nineteen files archived together. Each backup name is formed by replacing the
	 * first four characters with "FTXB", so "FTXCA00F" pairs with "FTXBA00F". The archiving
	 * progress bar sizes itself as twice this length plus one.
	 */
	public static final String[] files = {"FTXCA00F", "FTXCB00F", "FTXCD00F", "FTXCG00F", "FTXCJ00F", "FTXCK00F", "FTXCM00F", "FTXCO00F", "FTXCR00F", "FTXCS00F",
			   "FTXCT00F", "FTXCV00F", "FTXCZ00F", "FTXCY00F", "FTXCL00F", "FTXCU00F", "FTXCQ00F", "FTXCF00F", "FTXCI00F"};
	private Composite contents;

	private Text userText;
	private Text passwordText;
	private Button testConnectionButton;
	private final String connectionTestSuccess = "Connessione al servizio di trasmissione eseguita con successo.";
	private final String connectionErrorMessage = "Impossibile connettersi al servizio di trasmissione.\nContattare l'amministratore.";
	private final String documentalTestSuccessMessage = "Impostazioni documentale passivo corrette.";
	private final String documentalTestErrorMessage = "Impostazioni documentale passivo errate.";
	private Button realignmentInvoices;
	/**
	 * Filled by invoiceMap and handed to RealignmentInvoicesJob. Both maps are static, so every
	 * instance of this page shares them, and invoiceMap clears them before each fill.
	 */
	private static Map<String,String> invoicesMapBlob = new HashMap<String,String>();
	private static Map<String,String> invoicesMapCX = new HashMap<String,String>();
	private Button realignmentEstremi;
	private Button checkInvoicesToIntegrateButton;
	private Button archivingInvoice;
	private Label dataLimiteText;
	private Label dataLimiteDate;
	private Button updatePDF;
	private Button XCPDF;
	/**
	 * Holds the last message handed to PdfUtils.error by the PDF update listener. Each failure
	 * branch overwrites it just before that call.
	 */
	private String erroreXc = "";

	private Combo ColumnCobo;
	private Text ValuesText;

	private Group downloadGroup;
	private Group supplierGroup;
	private Group realineamentGroup;
	private Group V9Group;
	private Group integrationGroup;
	private Button DOCPDFFPE;
	private Label WarningImage;
	private Label Warning;
	private Image warningImage = Images.get("icons/error.png");
	private DateChooserCombo activationPdfDate;

	private Combo DOCSS;
	private Combo smbProtocolVersion;
	private Button PDFDocumentaleButton;
	private Button docTestButton;
	private Button customServerPathButton;
	private Label checkPathLabel;
	private Image textEditImage = Images.get("icons/text_edit.png");
	private DateChooserCombo activationDate;
	/**
	 * Shared static yyyyMMdd formatter. loadData parses the stored eight-digit dates with it and
	 * then reads the result back through its calendar. The PDF date focus listener formats with it
	 * to compare against the saved value.
	 */
	static SimpleDateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Built when the class is initialised, so a current connection with a profile must already
	 * exist at that moment. setPreference uses it to turn the chosen dates into eight-digit
	 * numbers.
	 */
	static DateFormatter isoDateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
	private Button ALLPDFS, ALLPDFM, ALLPDFD;
	/**
	 * Reset at each saveData call. It becomes true once a save has passed every check, and it
	 * decides whether saveData or performApply shows the saved message.
	 */
	private boolean isChangeDate;
	/**
	 * Holds the result of visualizzaMessPref(1) after a successful execute, or 0 after an SQL
	 * error. performApply shows its message only when this is above 1 and isChangeDate is false.
	 */
	private int countMessagePref;
	/**
	 * Set by any check in saveData that refuses the save. It makes performOk return false.
	 */
	private boolean annullChangeDate;
	private Button richCodForButton;
	private Button convMaiuscRichCodForButton;

	@Override
	protected Control createContents(Composite parent) {
		// When both the SAP module and the non-SAP module are enabled, the page shows an error and
		// returns the bare parent without building any widgets.
		if(SettingsUtils.getInstance().isFatElePassSAPEnabled() && SettingsUtils.getInstance().isFatElePassEnabled()) {
			MessageDialog.openError(getShell(), getTitle(), "Attenzione! Sono stati abilitati contemporaneamente i moduli FPE per cantieri SAP e FPE.");
			return parent;
		}
		super.createContents(parent);
		// The general activation date stays editable only while it is empty. Once a value is
		// loaded it cannot be changed here, and saveData also locks it after a save goes ahead.
		activationDate.setEnabled(activationDate.getValue() == null);
		//inizializzo la gestione delle icone
		Warning.setText("Impostazioni documentale passivo errate");
		WarningImage.setImage(warningImage);
		// The custom server path icon is handled only outside SAP mode. This matches the listener
		// registration in addButtonListener and the hidden controls in loadWidget.
		if(!SettingsUtils.getInstance().isFatElePassSAPEnabled())
			refreshIconCustomServerPath();
		return parent; 
	}

	@Override
	protected void addListener() {
		addButtonListener();
	}

	private void addButtonListener() {
		// The upper-case conversion option is usable only while its parent option is checked.
		// loadData applies the same rule on load.
		richCodForButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(richCodForButton.getSelection()) {
					convMaiuscRichCodForButton.setEnabled(true);
				} else {
					convMaiuscRichCodForButton.setEnabled(false);
				}
			}
		});

		testConnectionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// performOk runs first, so the current values go through the save path before the
				// test. The test then uses the user and password typed in the fields.
				performOk();
				testConnection(SettingsUtils.FatturaServiceProviderType.DISCOVERY_XChange, userText.getText(), passwordText.getText());
			}
		});

		realignmentInvoices.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A single confirmation is needed. Answering no leaves both maps and the monitor
				// untouched.
				if(!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), ReceivedElectronicInvoicesManagementSettingsPrefPage.this.getTitle(), "La procedura di riallineamento archivi potrà impiegare diversi minuti, procedere?"))return;
				// invoiceMap must run before the job so that both static maps hold the rows for
				// this run.
				invoiceMap();
				Shell shell = getShell();
		        //inizializzo le barre di avanzamento lavori
				ProgressMonitorDialog monitor1 = new ProgressMonitorDialog(shell);
		        monitor1.open();
		        // The job receives a fresh grid viewer on the active shell, the two filled maps
		        // and the monitor that was just opened.
		        new RealignmentInvoicesJob("Riallineamento archivi...",new GridTableViewer(Display.getCurrent().getActiveShell()), true, invoicesMapBlob, invoicesMapCX,monitor1);
			}
		});

		realignmentEstremi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Two confirmations guard the one-shot assignment. Refusing either one returns
				// before any monitor is opened.
				if(!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "Assegna estremi per numero documento breve", "Attenzione! La procedura selezionata è eseguibile una sola volta e al termine verrà disabilitata. Si desidera procedere?"))return;
				if(!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "Assegna estremi per numero documento breve", "L'esecuzione potrà impiegare diversi minuti, si desidera procedere?"))return;
				Shell shell = getShell();
				//inizializzo le barre di avanzamento lavori
				ProgressMonitorDialog monitor1 = new ProgressMonitorDialog(shell);
		        monitor1.open();
				
				// Retrieves invoices starting from the minimum date given by ReimDB. A count of
				// zero leaves DTCONTV8 untouched, so the button stays enabled and the procedure
				// can run again.
				int invoicesNumber = ReceivedElectronicInvoicesUtils.retrieveInvoices(ReimDB.retrieveMinimumDate(), null, true);	
				monitor1.close();
				if(invoicesNumber!=0) {
					try {
						// updateRialEstremi writes today's date into DTCONTV8. loadData enables
						// this button only while DTCONTV8 is "0", so after a successful run it
						// stays disabled on later loads too. An exception here is only logged, and
						// the button stays enabled.
						updateRialEstremi();
						realignmentEstremi.setEnabled(false);
						MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Assegna estremi per numero documento breve", "Procedura conclusa");
					} catch (Exception e1) {
						log.error("Errore in aggiornamento data per esecuzione assegna estremi per numero documento breve in V9 : " + e1);
					}
				} else {
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Assegna estremi per numero documento breve", "Attenzione!" + "\r" + "Non è stato elaborato alcun documento. La funzione sarà rieseguibile successivamente.");
				}
			}
		});

		checkInvoicesToIntegrateButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell activeShell = Display.getCurrent().getActiveShell();
				// Without a module activation date the user is sent to the reverse integration
				// settings page instead of running the check. Nothing opens if the dialog cannot
				// be created.
				if(!ReverseInvoicesIntegrationUtils.isModuleActivationDatePresent()) {	
					MessageDialog.openError(activeShell, getTitle(), Messages.datadiattivazionemancante);
					
					PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
							Display.getCurrent().getActiveShell(),
							"reverseInvoicesIntegrationSettingsPageID", 
							null, null);
					if(dialog != null)
						dialog.open();
				} else {
					if(!MessageDialog.openQuestion(activeShell, Messages.controllofattureseintegratecorrettamente, Messages.msglaprocedurapotraimpiegarediversiminutiprocedere))return;
					
					//controllo ed integrazione delle fatture ancora da integrare
					new ControlAndIntegrationOfInvoicesToBeIntegratedJob(new GridTableViewer(activeShell));

					// After the job, the invoices view is reloaded if it is already open. If the
					// view is not open, nothing else happens.
					IViewPart viewPartReceivedElectronicInvoices = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesManagement");
					if (viewPartReceivedElectronicInvoices != null) { 
						ReceivedElectronicInvoicesManagementView viewReceivedElectronicInvoices = (ReceivedElectronicInvoicesManagementView) viewPartReceivedElectronicInvoices;
						viewReceivedElectronicInvoices.ricarica();
					}
				}
			}
		});

		archivingInvoice.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Resolves the library of the fiscal files and, when present, the other library
				// whose CXLVL00F file receives the limit date at the end.
				String libraryNameFiscaliy = SqlLibrary.getInstance().getLibrary("FTXCF00F");
				String libraryNameGalielo = SqlLibrary.getInstance().getLibrary("CXXCI00F");
				log.debug("La libreria dati fiscality è : " + libraryNameFiscaliy + " Galileo, se presente è, " + libraryNameGalielo);	
				Display display = PlatformUI.createDisplay();
				// All dialogs of this run are parented to this new shell. The finally block
				// disposes it on every exit.
				Shell shell = new Shell(display.getActiveShell());
				ArchivingInvoicesProfileUserLoginParameterDialog profileUserLoginParameterDialog = new ArchivingInvoicesProfileUserLoginParameterDialog(shell);
				ArchivingReceivedInvoicesLimitDateParameterDialog limitDateParameterDialog = new ArchivingReceivedInvoicesLimitDateParameterDialog(shell);

		        //inizializzo le barre di avanzamento lavori
		        JFrame frame = new JFrame("ProgressBar");
		    	// With 19 files this gives 39 steps: one per file for the copy pass, one per file
		    	// for the delete pass, and a final step that the closing message jumps to.
		    	int loopLenght = files.length * 2 + 1; 
		    	int progress = 0;
		    	ProgressBarDemo progressBar = new ProgressBarDemo(loopLenght, frame);
		        progressBar.setOpaque(true); //content panes must be opaque
		        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		        frame.setUndecorated(false);
		        frame.setContentPane(progressBar);
		        frame.setSize(500, 550);
		        // Records whether the in-progress limit date was written, so that the finally
		        // block resets it only in that case.
		        boolean wipSet = false;
		        
				try {	
					//blocco l'archiviazione se ne è già in corso una o se manca qualche file di backup (FTXB...)
					if(ArchivingInvoicesUtils.checkArchivingWip(libraryNameFiscaliy, "DTARICFPE")){
						MessageDialog.openError(shell, getTitle(), Messages.msgbloccoarchiviazioneincorso);
						return ;
					}
					// The flag becomes true as soon as one backup file is not found. The loop
					// stops there and the run is refused with an error.
					boolean backupPresent = false;
					String[] fileCopy = new String[files.length];
					for(String file:files) {
						// The backup name is stored at the same index as its source, for example
						// "FTXCI00F" gives "FTXBI00F". The passes below look it up by that index.
						fileCopy[Arrays.asList(files).indexOf(file)] = new StringBuilder().append("FTXB").append(file.substring(4)).toString();
						if(!backupPresent) {
							if(ArchivingInvoicesUtils.checkIfFileExist(libraryNameFiscaliy, fileCopy[Arrays.asList(files).indexOf(file)])) {
							} else {
								backupPresent = true;
								break;
							}
						}
					}
					if(backupPresent) {
						MessageDialog.openError(ReceivedElectronicInvoicesManagementSettingsPrefPage.this.getShell(), getTitle(), Messages.msgfilebackuparchiviazionepresenti);
						return ;
					}
					// Both dialogs return status 0 to go on. Any other status skips the run, and
					// only the shell is disposed in finally.
					profileUserLoginParameterDialog.open();
					if(profileUserLoginParameterDialog.getReturnedLoginStatus() == 0){
						limitDateParameterDialog.setConn(profileUserLoginParameterDialog.getReturnedConn());
						limitDateParameterDialog.setLibrary(libraryNameFiscaliy);
						limitDateParameterDialog.open();
						if(limitDateParameterDialog.getReturnedLimitDateStatus() == 0){
							// The limit date is marked as in progress before any record moves.
							// The in-progress value is reset to zero when the run ends, also
							// when it stops early.
							ArchivingInvoicesUtils.setLimitDateWip(libraryNameFiscaliy, limitDateParameterDialog.getReturnedLimitDate(), ArchivingInvoicesUtils.progNameEnum.FPE);
							wipSet = true;
							frame.setVisible(true);
							progressBar.setVisible(true);
							progressBar.iterate(progress, new StringBuilder().append("Inizio procedura di copia - ").append(UIUtils.toUiDateTime(Calendar.getInstance().getTime())).toString());
							// The first pass copies the rows selected by the limit date into each
							// backup file. Nothing is deleted until every file has been checked.
							for(String file:files) {
								//controlli sullo spazio occupato in rapporto al record numerabili per ogni file	e sulla possibilità di procedere con la archiviazione
								progress++;
								ArchivingInvoicesUtils.continueEnum checkFileSpaceTotalRecord = ArchivingInvoicesUtils.checkFileSpaceTotalRecord(profileUserLoginParameterDialog.getReturnedConn(), limitDateParameterDialog.getReturnedLimitDate(), libraryNameFiscaliy, file, null, ArchivingInvoicesUtils.progNameEnum.FPE);
								// BLANK means this file is copied. ASFULL stops the whole run
								// before any delete and moves the bar to its last step. Any other
								// value skips the copy for this file and lets the loop go on.
								if(checkFileSpaceTotalRecord.getValue().equals(ArchivingInvoicesUtils.continueEnum.BLANK.getValue())){
									ArchivingInvoicesUtils.insertRecordBackupFPE(libraryNameFiscaliy, file, limitDateParameterDialog.getReturnedLimitDate(), libraryNameFiscaliy, fileCopy[Arrays.asList(files).indexOf(file)]);
								} else {
									if(checkFileSpaceTotalRecord.getValue().equals(ArchivingInvoicesUtils.continueEnum.ASFULL.getValue())) {
										progressBar.iterate(loopLenght, "Per la data scelta lo spazio in as400 non basta");
										return ;
									}
								}
								//step progressbar 
								progressBar.iterate(progress, new StringBuilder().append(ArchivingInvoicesUtils.getRecordNumberForFile()).append(" record copiati dal file ").append(file).append(" nel file ").append(fileCopy[Arrays.asList(files).indexOf(file)]).toString());
							}
							// The second pass deletes the rows for the same limit date from each
							// original file. It runs only if the first pass reached its end.
							for(String file:files) {
								ArchivingInvoicesUtils.deleteRecordFileOriginalFPE(libraryNameFiscaliy, file, limitDateParameterDialog.getReturnedLimitDate());
								progress++;
								//step progressbar 
								progressBar.iterate(progress, new StringBuilder().append("Aggiornamento record file ").append(file).toString());
							}
							//recupero info su library galileo e archivio
							if(ArchivingInvoicesUtils.checkIfFileExist(libraryNameGalielo, "CXLVL00F")){
								ArchivingInvoicesUtils.setGalileoDate(libraryNameGalielo,limitDateParameterDialog.getReturnedLimitDate());
							} 
							// This write stores the limit date and clears the in-progress value
							// together. wipSet is then cleared so that finally does not write the
							// value again. The label then shows the new limit date.
							ArchivingInvoicesUtils.setLimitDateAndLimitDateWipFPE(libraryNameFiscaliy,limitDateParameterDialog.getReturnedLimitDate(),BigDecimal.ZERO);
							wipSet = false;
							dataLimiteDate.setText(UIUtils.fromBDToString(limitDateParameterDialog.getReturnedLimitDate()));
							progress++;
							//step progressbar 
							progressBar.iterate(loopLenght, new StringBuilder().append("Lavoro concluso correttamente - ").append(UIUtils.toUiDateTime(Calendar.getInstance().getTime())).toString());		
						}
					} 
				} catch (Exception e1) {
					log.error("Errore in archiviazione fatture FPE" + e1.getMessage());
					progressBar.iterate(loopLenght, new StringBuilder().append("Errore in archiviazione").append(e1.getMessage()).toString());
					return;
				} finally {
					if (wipSet) {
						try {
							ArchivingInvoicesUtils.setLimitDateWip(libraryNameFiscaliy, BigDecimal.ZERO, ArchivingInvoicesUtils.progNameEnum.FPE);
						} catch (Exception e2) {
							log.error("Errore in archiviazione fatture FPE" + e2.getMessage());
						}
					}
					shell.dispose();
				}
			}
		});

		XCPDF.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The update button follows the XCPDF checkbox. loadData sets the same state on
				// load.
				if(!XCPDF.getSelection()) {
					updatePDF.setEnabled(false);
				} else {
					updatePDF.setEnabled(true);
				}
			}
		});

		DOCPDFFPE.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unchecking resets the documental settings to the off state: no PDF date, the
				// AUTO protocol, the NNATT overwrite choice, and all related controls disabled.
				// Checking enables them, copies the general activation date into the PDF date and
				// selects SS. It leaves the PDF creation button as it was, so that button stays
				// off until the documental test or a reload enables it.
				if(!DOCPDFFPE.getSelection()) {
					docTestButton.setEnabled(false);
					activationPdfDate.setEnabled(false);
					activationPdfDate.setValue(null);
					smbProtocolVersion.select(SmbProtocolVersionForce.AUTO.getIndex());
					smbProtocolVersion.setEnabled(false);
					DOCSS.select(OverwriteDocumentsType.NNATT.getIndex());
					DOCSS.setEnabled(false);
					PDFDocumentaleButton.setEnabled(false);
					customServerPathButton.setEnabled(false);
					checkPathLabel.setEnabled(false);
				} else {
					docTestButton.setEnabled(true);
					activationPdfDate.setEnabled(true);
					activationPdfDate.setValue(activationDate.getValue());
					smbProtocolVersion.select(SmbProtocolVersionForce.AUTO.getIndex());
					smbProtocolVersion.setEnabled(true);
					DOCSS.select(OverwriteDocumentsType.SS.getIndex());
					DOCSS.setEnabled(true);
					customServerPathButton.setEnabled(true);
					checkPathLabel.setEnabled(true);
				}
			}
		});

		updatePDF.addSelectionListener(new SelectionAdapter() {
			//Fattura New 	File zip 	node-server.zip
			//Documentale Passivo Nuovo 	File zip 	config.zip
			//Percorsi originali	File txt	percorsi.txt
			String wrkspcPath = ReceivedElectronicInvoicesUtils.wrkSpace();
			File pathPercorsi = new File((new StringBuilder().append(wrkspcPath).append("percorsi.txt").toString()));

			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell shell = getShell();
				//inizializzo le barre di avanzamento lavori
				ProgressMonitorDialog monitor1 = new ProgressMonitorDialog(shell);
				// The monitor is built before asking, but it is opened only after the user agrees.
				if(!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), getTitle(), "Si sta eseguendo la procedura di aggiornamento PDF, procedere?"))return;
		        monitor1.open();
		        try {
		        	// readOld works on the paths file first. On failure, PdfUtils.error receives
		        	// the message, the paths file and the monitor, and the update stops; every
		        	// later failure branch follows the same pattern.
		        	PdfUtils.readOld(pathPercorsi);
		        } catch (Exception e2) {	
		        	erroreXc = "Errore in archivizione modello in uso";
					log.debug("Errore in aggiornamento creazione PDF - lettura e spostamento file old " + e2);
					PdfUtils.error(erroreXc, pathPercorsi, monitor1);
					return ;
				}
		        File wrkspacezip = new File((new StringBuilder().append(wrkspcPath).append("node-server.zip").toString()));
		        File wrkspacezipXC = new File((new StringBuilder().append(wrkspcPath).append("config.zip").toString()));
		        //Se il file percorsi non esiste cancello i file zip scaricati precedentemente
		        if(!pathPercorsi.exists()) {
		        	if(wrkspacezip.exists()) {
		        		wrkspacezip.delete();
		        	}
		        	if(wrkspacezipXC.exists()) {
		        		wrkspacezipXC.delete();
		        	}
		        }

				// The two archives are handled in order: node-server.zip after proxy setup and an
				// HTTP check, then config.zip by download. Each archive is fetched and unpacked
				// only when it is not already on disk, the first with true and the second with
				// false as the third unzip argument.
				if(!wrkspacezip.exists()) {
					//creo una classe che mi permette di accedere alle impostazioni configurate di http, tra cui i settings di proxy aziendale
					PdfUtils ivm =  new PdfUtils();
					/* Verifica proxy */
					log.info("Controllo proxy settings");
					HttpSettingsUtils.initHttpProxySettings(ivm);	

					log.info("Controllo connessione http");
					if(ivm.checkHttp() != HttpSettings.CHECK_RESULT.OK) {
						erroreXc = "Mancata connessione al servizio";
						log.debug("Errore in creazione PDF - reperimento informazioni dal centro ricerche salvato in: " + wrkspcPath);
						PdfUtils.error(erroreXc, pathPercorsi, monitor1);
						return ;
					}
					log.info("Connessione avvenuta con successo");
					// If the archive is still absent after the check, the monitor closes and the
					// update ends without any message.
					if(!wrkspacezip.exists())	{
						if (monitor1 != null) {
							monitor1.close();
						}
						return;
					}
					//estraggo il file node-server.zip
					try {
						PdfUtils.unzip(wrkspcPath + "node-server.zip" , wrkspcPath, true);
					} catch (Exception e1) {
						erroreXc = "Errore in unzip del file scaricato dal Centro Ricerche";
						log.debug("Errore in creazione PDF - per unzip file dal centro ricerche salvato in: " + wrkspcPath);
						PdfUtils.error(erroreXc, pathPercorsi, monitor1);
						return ;
					}
				}
				if(!wrkspacezipXC.exists()) {
					//scarico da XC il file config.zip
					try {
						PdfUtils.downloadPdfXc(wrkspcPath);
					} catch (Exception e1) {	
						erroreXc = "Mancata connessione a Discovery XChange";
						log.debug("Errore in creazione PDF - per download file zip da XC salvato in: " + wrkspcPath);
						PdfUtils.error(erroreXc, pathPercorsi, monitor1);
						return ;
					} 
					if(!wrkspacezipXC.exists())	{
						if (monitor1 != null) {
							monitor1.close();
						}
						return;
					}
					try {
						PdfUtils.unzip(wrkspcPath + "config.zip" , wrkspcPath, false);
					} catch (Exception e1) {
						erroreXc = "Errore in unzip del file scaricato da Discovery XChange";
						log.debug("Errore in aggiornamento PDF -  unzip file di XC salvato in: " + wrkspcPath);
						PdfUtils.error(erroreXc, pathPercorsi, monitor1);
						return ;
					}
				}
				// A false result from readFile and an exception both end with the same message.
				// Old files are removed by deleteFileOld only on success.
				if(pathPercorsi.exists()) {
					try {
						if(!PdfUtils.readFile(pathPercorsi)) {
							erroreXc = "Errore in aggiornamento modello";
							log.debug("Errore in aggiornamento PDF -  lettura file percorsi: " + pathPercorsi);
							PdfUtils.error(erroreXc, pathPercorsi, monitor1);
							return ;
						}
						PdfUtils.deleteFileOld();
					} catch (Exception e1) {
						erroreXc = "Errore in aggiornamento modello";
						log.debug("Errore in aggiornamento PDF -  lettura file percorsi per cancellazione file old: " + pathPercorsi);
						PdfUtils.error(erroreXc, pathPercorsi, monitor1);
						return ;
					}
				}
				//Se è presente Galileo gli invio i file
				if(StringUtils.isNotEmpty(SqlLibrary.getInstance().getLibrary("CXXCP00F"))) {
					List<String> listFilePath = PdfUtils.fileNameToCx(pathPercorsi);
					try {
						PdfUtils.sendPdfToCx(listFilePath);
					} catch (Exception e1) {
						erroreXc = "Errore in aggiornamento modello";
						log.debug("Errore in aggiornamento PDF -  scrittura file Galileo Fatturazione elettronica passiva ");
						PdfUtils.error(erroreXc, pathPercorsi, monitor1);
						return ;
					} 
				}
				// The success message opens while the monitor is still open. The monitor closes
				// after the user dismisses the message.
				MessageDialog.openInformation(Display.getCurrent().getActiveShell(), ReceivedElectronicInvoicesManagementSettingsPrefPage.this.getTitle(),"Aggiornamento concluso.");
				monitor1.close();
			}
		});

		DOCSS.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Changing the overwrite choice, or the protocol below, disables PDF creation. It
				// stays disabled until a reload, a focus check on a matching date, or a passing
				// documental test enables it again.
				PDFDocumentaleButton.setEnabled(false);
			}
		});

		smbProtocolVersion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PDFDocumentaleButton.setEnabled(false);
			}
		});

		activationPdfDate.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				// Enables PDF creation only when the shown PDF date, formatted as yyyyMMdd, equals
				// the DOCDTFPE value saved for the firm. An empty chooser keeps the button off. A
				// missing saved row gives null, which becomes the text "null" and never matches.
				if(activationPdfDate.getValue() != null && iso8DateFormat.format(activationPdfDate.getValue()).equals(String.valueOf(retrieveActivationPdfDate())))
					PDFDocumentaleButton.setEnabled(true);
				else
					PDFDocumentaleButton.setEnabled(false);
				
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				
			}
		});
		
		//inizializzo la combo con la lista dei valori
		String[] items = Arrays.stream(OverwriteDocumentsType.values())
		                   .map(OverwriteDocumentsType::getName).toArray(String[]::new);
		// Items follow the order of the enum's values(), and selection uses each constant's
		// getIndex.
		DOCSS.setItems(items);
		
		//inizializzo la combo con la lista dei valori
		String[] smbProtocolVersionItems = Arrays.stream(SmbProtocolVersionForce.values())
		                   .map(SmbProtocolVersionForce::getName).toArray(String[]::new);
		smbProtocolVersion.setItems(smbProtocolVersionItems);

	    // A null stored value falls back to "S" for the overwrite choice and to an empty string
	    // for the protocol before the enum lookup. loadData later replaces both from the settings
	    // row when the documental option is on.
	    String dbValue = (SettingsUtils.getInstance().getOverwriteDocument() == null ? "S" : SettingsUtils.getInstance().getOverwriteDocument());
	    String smbVersionDbValue = (SettingsUtils.getInstance().getSmbProtocolVersion() == null ? "" : SettingsUtils.getInstance().getSmbProtocolVersion());
 		
	    DOCSS.select(OverwriteDocumentsType.fromValue(dbValue).getIndex());
	    smbProtocolVersion.select(SmbProtocolVersionForce.fromValue(smbVersionDbValue).getIndex());
		
		PDFDocumentaleButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CreatePdfToDocumentManageDialog createPdfToDocumentManageDialog = new CreatePdfToDocumentManageDialog(Display.getCurrent().getActiveShell());
				createPdfToDocumentManageDialog.open();
			}
		});

		docTestButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				performOk();
				documentalTest();
			}
		});

		// The listener is registered only outside SAP mode, where loadWidget leaves the button
		// visible.
		if(!SettingsUtils.getInstance().isFatElePassSAPEnabled()) {
			customServerPathButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					CustomServerPathDialog customServerPathDialog = new CustomServerPathDialog(getShell());
					
					int ok = customServerPathDialog.open();
					// Settings are re-read and the path icon refreshed only when the dialog closes
					// with OK.
					if(ok == Window.OK) {
						refreshIconCustomServerPath();
					}
				}
			});
		}

		//inizializzo la combo con la lista dei valori
		String[] columnFilterItem = Arrays.stream(ReceivedElectronicInvoicesFilter.values())
                .map(ReceivedElectronicInvoicesFilter::getName).toArray(String[]::new);
		ColumnCobo.setItems(columnFilterItem);
		// A null stored column filter is looked up as an empty string.
		String dbColumnValue = (SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter() == null ? "" : SettingsUtils.getInstance().getReceivedElectronicInvoicesColumnFilter());
		ColumnCobo.select(ReceivedElectronicInvoicesFilter.fromValue(dbColumnValue).getIndex());

		ValuesText.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				// Filter values are turned to upper case when the field loses focus. setPreference
				// then stores the text trimmed.
				ValuesText.setText(ValuesText.getText().toUpperCase().toString());
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				
			}
		});

		realineamentGroup.addMouseListener(new MouseListener(){
			@Override
			public void mouseUp(MouseEvent e) {
			}
			@Override
			public void mouseDown(MouseEvent e) {
			}
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				//il doppio click con CTRL+SHIFT riabilita il riallineamento archivi
				if ((e.stateMask & SWT.CTRL) != 0 && ((e.stateMask & SWT.SHIFT) != 0)) {
					realignmentInvoices.setEnabled(true);
				}
			}
		});
	}

	//Tab riallineamento archivi fat cedenti/prest
	private void invoiceMap() {
		invoicesMapBlob.clear();
		invoicesMapCX.clear();
		// Joins FTXCI00F with FTXCF00F on PROGID and keeps rows whose DOWNLOAD is 'S'. Because of
		// the left join, the FF columns are null when no FTXCF00F row matches, and the second test
		// rejects such rows.
		String sql = new StringBuilder()
				.append("SELECT FI.EXTID, FI.NOMEXML, FI.PROGID, FI.BLOBXML, FF.NPROFF, FF.ATTRIDOC, FF.TIPODOCU FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTXCI00F"))
				.append(" AS FI LEFT JOIN ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTXCF00F"))
				.append(" AS FF ON FF.PROGID = FI.PROGID WHERE FI.DOWNLOAD = 'S'")
				.toString();
		try (Statement ps = StatementFactory.newStatement();
				ResultSet rsSelect = ps.executeQuery(sql);){
			while(rsSelect.next()) {
				if(rsSelect.getBlob("BLOBXML") == null) { 
					// The key is the trimmed EXTID and the value is "NOMEXML;PROGID". A repeated
					// EXTID overwrites the earlier entry. Both maps are static and this method
					// empties them first.
					invoicesMapBlob.put(rsSelect.getString("EXTID").trim(),rsSelect.getString("NOMEXML").trim() + ";" + rsSelect.getString("PROGID").trim());
				}
				// A row enters the second map only when all of these hold: ATTRIDOC, NPROFF and
				// TIPODOCU are present; TIPODOCU is none of TD16, TD17, TD18, TD19 or TD28;
				// ATTRIDOC is none of AN, DN or PM; and NPROFF is zero by compareTo, so 0.00 also
				// counts. The same row can land in both maps.
				if(rsSelect.getString("ATTRIDOC") != null && rsSelect.getBigDecimal("NPROFF") != null && rsSelect.getString("TIPODOCU") != null && !rsSelect.getString("TIPODOCU").equals(ReceivedElectronicInvoicesDocumentType.TD16.getValue()) && !rsSelect.getString("TIPODOCU").equals(ReceivedElectronicInvoicesDocumentType.TD17.getValue()) && !rsSelect.getString("TIPODOCU").equals(ReceivedElectronicInvoicesDocumentType.TD18.getValue()) && !rsSelect.getString("TIPODOCU").equals(ReceivedElectronicInvoicesDocumentType.TD19.getValue()) && !rsSelect.getString("TIPODOCU").equals(ReceivedElectronicInvoicesDocumentType.TD28.getValue()) && !rsSelect.getString("ATTRIDOC").equals("AN") && !rsSelect.getString("ATTRIDOC").equals("DN") && !rsSelect.getString("ATTRIDOC").equals("PM") && rsSelect.getBigDecimal("NPROFF").compareTo(BigDecimal.ZERO) == 0) {
					invoicesMapCX.put(rsSelect.getString("EXTID").trim(),rsSelect.getString("NOMEXML").trim() + ";" + rsSelect.getString("PROGID").trim());
				}
			}
		}catch(SQLException e) {
			// On an SQL error the maps keep whatever rows were read before it, and the caller
			// still starts the job.
			log.error("Errore in reperimento estremi fattura da riscaricare per riallineamento file BLOB: " + e);
		}
	}

	/**
	 * Gets the client for the provider from WSCSelector and shows one message box in every case:
	 * the success text for true, and the error text for false or for any exception. The box opens
	 * in finally.
	 */
	private void testConnection(SettingsUtils.FatturaServiceProviderType provider, String user, String password) {
		/*Creo un messageDialog che verrà aperto successivamente*/
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK | SWT.ICON_INFORMATION);
		mb.setText("Test connessione servizio di trasmissione");
		try {
			/*Valorizzo una boolean per verificare la connessione*/
			Boolean isOk = WSCSelector.getWSC(provider).testConnection(user, password);

			if (isOk) {
				mb.setMessage(connectionTestSuccess);
				log.debug("Login effettuato");
			} else {
				mb.setMessage(connectionErrorMessage);
				log.debug("Login non riuscito");
			}
		} catch (Exception e) {
			mb.setMessage(connectionErrorMessage);
		} finally {
			mb.open();
		}
	}

	//test documentale passivo. Se ok è consentito produrre le pdf ed eseguire il caricamento nella libreria del documentale
	private void documentalTest() {
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK | SWT.ICON_INFORMATION);
		mb.setText("Test documentale");
		SettingsUtils.clearToDocumental();
		ReceivedElectronicInvoicesUtils.clearToDocumental();
		if(!SettingsUtils.isDocumentale82Active() || !ReceivedElectronicInvoicesUtils.testConnection()) {
			PDFDocumentaleButton.setEnabled(false);
			WarningImage.setVisible(true);
			Warning.setVisible(true);
			mb.setMessage(documentalTestErrorMessage);
		} else {
			PDFDocumentaleButton.setEnabled(DOCPDFFPE.getSelection());
			WarningImage.setVisible(false);
			Warning.setVisible(false);
			mb.setMessage(documentalTestSuccessMessage);
		}
		mb.open();
	}

	/**
	 * Reloads the settings first, then shows the icon only when the user, server and directory for
	 * the custom path are all non-empty.
	 */
	private void refreshIconCustomServerPath() {
		SettingsUtils.getInstance().refreshSettings();
		if(StringUtils.isEmpty(SettingsUtils.getInstance().getUserCustomForDocumental()) || StringUtils.isEmpty(SettingsUtils.getInstance().getSrvCustomForDocumental()) || StringUtils.isEmpty(SettingsUtils.getInstance().getDirCustomForDocumental())) {
			checkPathLabel.setVisible(false);
		} else {
			checkPathLabel.setVisible(true);
		}
	}

	/**
	 * Returns this class as the key for the XWT layout. The cast is unchecked because the caller
	 * chooses K.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) ReceivedElectronicInvoicesManagementSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {		
		// One control adapter instance is shared by all three scrolled areas.
		ControlListener defFormCtrlAdap = new ElectronicInvoiceExtractionSettingsPrefPage.DefaultFormControlAdapter(250);
		Composite cmp = (Composite) XWT.findElementByName(prefPageControl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutComposite");
		// Each scrolled area shows its inner composite and takes that composite's preferred size
		// as its minimum, so scrollbars appear once the page is smaller than that.
		scmp.setContent(cmp);
		scmp.setExpandHorizontal(true);
		scmp.setExpandVertical(true);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		downloadGroup = (Group) XWT.findElementByName(prefPageControl, "downloadGroup");
		supplierGroup = (Group) XWT.findElementByName(prefPageControl, "supplierGroup");
		
		cmp = (Composite) XWT.findElementByName(prefPageControl, "layoutComposite_2");
		scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutComposite_2");
		scmp.setContent(cmp);
		scmp.setExpandHorizontal(true);
		scmp.setExpandVertical(true);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		CTabFolder table = (CTabFolder) XWT.findElementByName(prefPageControl, "headClient");
		// The page opens on the first tab.
		table.setSelection(0);
		
		cmp = (Composite) XWT.findElementByName(prefPageControl, "layoutComposite_3");
		scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutComposite_3");
		scmp.setContent(cmp);
		scmp.setExpandHorizontal(true);
		scmp.setExpandVertical(true);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		customServerPathButton = (Button) XWT.findElementByName(prefPageControl, "customServerPath");
		
		checkPathLabel = (Label) XWT.findElementByName(prefPageControl, "checkDati");
		checkPathLabel.setImage(textEditImage);
		checkPathLabel.setToolTipText(Messages.ilserverepersonalizzato);
		
		realineamentGroup = (Group) XWT.findElementByName(prefPageControl, "realineamentGroup");
		
		V9Group = (Group) XWT.findElementByName(prefPageControl, "V9Group");
		
		integrationGroup = (Group) XWT.findElementByName(prefPageControl, "integrationGroup");

		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");

		userText = (Text) XWT.findElementByName(prefPageControl, "user");
		passwordText = (Text) XWT.findElementByName(prefPageControl, "passwd");
		
		realignmentInvoices = (Button) XWT.findElementByName(prefPageControl, "realiInvoice");
		realignmentEstremi = (Button) XWT.findElementByName(prefPageControl, "realiEstremi");	
		checkInvoicesToIntegrateButton = (Button) XWT.findElementByName(prefPageControl, "checkInvoicesToIntegrateButton");
		archivingInvoice = (Button) XWT.findElementByName(prefPageControl, "archFPE");
		dataLimiteText = (Label) XWT.findElementByName(prefPageControl, "dataLimiteText");
		dataLimiteDate = (Label) XWT.findElementByName(prefPageControl, "dataLimiteDate");
		XCPDF = (Button) XWT.findElementByName(prefPageControl, "XCPDFFPE");
		updatePDF = (Button) XWT.findElementByName(prefPageControl, "updatePDF");
		DOCPDFFPE = (Button) XWT.findElementByName(prefPageControl, "DOCPDFFPE");
		docTestButton = (Button) XWT.findElementByName(prefPageControl, "docTest");
		smbProtocolVersion = (Combo) XWT.findElementByName(prefPageControl, "smbProtocol");
		Composite cDatePdfAct = (Composite) XWT.findElementByName(prefPageControl, "docDateComposite");
	    GridData cDateActPdfLayoutData = new GridData();
	    cDateActPdfLayoutData.horizontalAlignment = SWT.LEFT;
	    cDateActPdfLayoutData.horizontalSpan = 1;
	    cDatePdfAct.setLayoutData(cDateActPdfLayoutData);
	    cDatePdfAct.setLayout(new GridLayout(1, false));
	    // The PDF date chooser sits in a one-column composite. Its formatter uses the date format
	    // and locale of the current connection profile, with the two-digit year start from
	    // UIUtils.
	    activationPdfDate = new DateChooserCombo(cDatePdfAct, 34816, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		DateFormatter datePdfFormatterAD = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());		
	    datePdfFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		activationPdfDate.setFormatter(datePdfFormatterAD);
		DOCSS = (Combo) XWT.findElementByName(prefPageControl, "DOCSS");
		PDFDocumentaleButton = (Button) XWT.findElementByName(prefPageControl, "PDFDocumentale");	
		Warning = (Label) XWT.findElementByName(prefPageControl, "Warning");
		WarningImage = (Label) XWT.findElementByName(prefPageControl, "WarningImage");
		testConnectionButton = (Button) XWT.findElementByName(prefPageControl, "connTest");	
		richCodForButton = (Button) XWT.findElementByName(prefPageControl, "richCodFor");
		convMaiuscRichCodForButton = (Button) XWT.findElementByName(prefPageControl, "convMaiuscRichCodFor");
	    Composite cDateAct = (Composite) XWT.findElementByName(prefPageControl, "DateComposite");
	    GridData cDateActLayoutData = new GridData();
	    cDateActLayoutData.horizontalAlignment = SWT.LEFT;
	    cDateActLayoutData.horizontalSpan = 2;
	    cDateAct.setLayoutData(cDateActLayoutData);
	    cDateAct.setLayout(new GridLayout(2, false));
	    // The general date uses a two-column composite, with the label first and then the chooser,
	    // formatted the same way as the PDF date.
	    Label lDateAct = new Label(cDateAct, SWT.NONE);
	    lDateAct.setText("Data di attivazione"); 
	    activationDate = new DateChooserCombo(cDateAct, 34816, Locale.ITALIAN) {
			@Override
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		DateFormatter dateFormatterAD = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());		
	    dateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		activationDate.setFormatter(dateFormatterAD);
		ALLPDFS = (Button) XWT.findElementByName(prefPageControl, "ALLPDFS");
		ALLPDFM = (Button) XWT.findElementByName(prefPageControl, "ALLPDFM");
		ALLPDFD = (Button) XWT.findElementByName(prefPageControl, "ALLPDFD");
		
		ColumnCobo = (Combo) XWT.findElementByName(prefPageControl, "ColumnCobo");
		ValuesText = (Text) XWT.findElementByName(prefPageControl, "ValuesText");
		ValuesText.setToolTipText("Separare i valori con la virgola");
		// In SAP mode, the download, supplier, V9 and integration groups and the custom path
		// controls are hidden. exclude makes the grid layout give them no space, and archive
		// realignment is also disabled.
		if(SettingsUtils.getInstance().isFatElePassSAPEnabled()){
			downloadGroup.setVisible(false);
			supplierGroup.setVisible(false);
			((GridData)downloadGroup.getLayoutData()).exclude = true;
			((GridData)supplierGroup.getLayoutData()).exclude = true;
			realignmentInvoices.setEnabled(false);
			V9Group.setVisible(false);
			integrationGroup.setVisible(false);
			((GridData)V9Group.getLayoutData()).exclude = true;
			((GridData)integrationGroup.getLayoutData()).exclude = true;
			customServerPathButton.setVisible(false);
			checkPathLabel.setVisible(false);
			((GridData)customServerPathButton.getLayoutData()).exclude = true;
			((GridData)checkPathLabel.getLayoutData()).exclude = true;
		}
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// getPreference fills the map first, and each block below runs only for keys it put there.
		getPreference(originalMap);

		if(originalMap.containsKey("SETUSERF")) {
			userText.setText(originalMap.get("SETUSERF").toString());
		}
		
		/*carica la password dal database*/
		if(originalMap.containsKey("SETPWDBF")) {
			if(originalMap.get("SETPWDBF") == null) {
				passwordText.setText("");
			} else {
				/*Decripto prima di impostare la password letta dal database*/
				passwordText.setText(new String(Aes.decrypt((byte [])originalMap.get("SETPWDBF"))).trim());
				/*reimposto nella mappa la password in chiaro, così il confronto con quella inserita avviene tra testi in chiaro*/
				originalMap.put("SETPWDBF", passwordText.getText().trim());
			}
		}
		if(originalMap.containsKey("DTFTPE")) {
			try { 
				// A stored "0" means no date and leaves the chooser empty. Otherwise the
				// eight-digit yyyyMMdd value is parsed and read back from the formatter's
				// calendar. A parse error is only printed.
				if(!originalMap.get("DTFTPE").toString().equals("0")) {
					iso8DateFormat.parse(originalMap.get("DTFTPE").toString());
					activationDate.setValue(iso8DateFormat.getCalendar().getTime());
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// The boolean from getPreference is replaced by "S" or "" so that the map holds the same
		// form setPreference writes for this key. The other checkboxes below are converted the
		// same way.
		if(originalMap.containsKey("XCPDFFPE")) {
			XCPDF.setSelection((boolean)originalMap.get("XCPDFFPE"));
			originalMap.put("XCPDFFPE", XCPDF.getSelection() ? "S" :"");
		}
		if(XCPDF.getSelection()) {
			updatePDF.setEnabled(true);
		} else {
			updatePDF.setEnabled(false);
		}
		// The documental check runs on every load, whether or not DOCPDFFPE is checked.
		if(!SettingsUtils.isDocumentale82Active() || !ReceivedElectronicInvoicesUtils.testConnection()) {
			WarningImage.setVisible(true);
			Warning.setVisible(true);
		} else {
			WarningImage.setVisible(false);
			Warning.setVisible(false);
		}		
		if(originalMap.containsKey("DOCPDFFPE")) {
			DOCPDFFPE.setSelection((boolean)originalMap.get("DOCPDFFPE"));
			originalMap.put("DOCPDFFPE", DOCPDFFPE.getSelection() ? "S" : "");
		}
		// This applies the same enabled and disabled states that the DOCPDFFPE listener sets. With
		// the option on, PDF creation also needs a passing documental check.
		if(DOCPDFFPE.getSelection()) {
			docTestButton.setEnabled(true);
			customServerPathButton.setEnabled(true);
			checkPathLabel.setEnabled(true);
			activationPdfDate.setEnabled(true);
			smbProtocolVersion.setEnabled(true);
			DOCSS.setEnabled(true);
			if(!SettingsUtils.isDocumentale82Active() || !ReceivedElectronicInvoicesUtils.testConnection()) {
				PDFDocumentaleButton.setEnabled(false);
			} else {
				PDFDocumentaleButton.setEnabled(true);
			}
		} else {
			smbProtocolVersion.select(SmbProtocolVersionForce.AUTO.getIndex());
			smbProtocolVersion.setEnabled(false);
			DOCSS.select(OverwriteDocumentsType.NNATT.getIndex());
			DOCSS.setEnabled(false);
			activationPdfDate.setEnabled(false);
			activationPdfDate.setValue(null);
			PDFDocumentaleButton.setEnabled(false);
			docTestButton.setEnabled(false);			
			customServerPathButton.setEnabled(false);
			checkPathLabel.setEnabled(false);
		}
		
		// The PDF date, overwrite choice and protocol are taken from the row only while DOCPDFFPE
		// is checked. Otherwise the defaults set just above remain.
		if(originalMap.containsKey("DOCDTFPE") && DOCPDFFPE.getSelection()) {
			try {
				if(!originalMap.get("DOCDTFPE").toString().equals("0")) {
					iso8DateFormat.parse(originalMap.get("DOCDTFPE").toString());
					activationPdfDate.setValue(iso8DateFormat.getCalendar().getTime());
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if(originalMap.containsKey("DOCSSFPE") && DOCPDFFPE.getSelection()) {
			// select by the enum index decides the item finally shown after setText.
			DOCSS.setText(originalMap.get("DOCSSFPE").toString());
			DOCSS.select(OverwriteDocumentsType.fromValue(originalMap.get("DOCSSFPE").toString()).getIndex());
		}
		
		if(originalMap.containsKey("SMBVRFPE") && DOCPDFFPE.getSelection()) {
			smbProtocolVersion.setText(originalMap.get("SMBVRFPE").toString());
			smbProtocolVersion.select(SmbProtocolVersionForce.fromValue(originalMap.get("SMBVRFPE").toString()).getIndex());
		}

		if(originalMap.containsKey("ALLPDFS")) {
			ALLPDFS.setSelection((boolean)originalMap.get("ALLPDFS"));
			originalMap.put("ALLPDFS", ALLPDFS.getSelection() ? "S" : "");
		}

		if(originalMap.containsKey("ALLPDFM")) {
			ALLPDFM.setSelection((boolean)originalMap.get("ALLPDFM"));
			originalMap.put("ALLPDFM", ALLPDFM.getSelection() ? "S" : "");
		}

		if(originalMap.containsKey("ALLPDFD")) {
			ALLPDFD.setSelection((boolean)originalMap.get("ALLPDFD"));
			originalMap.put("ALLPDFD", ALLPDFD.getSelection() ? "S" : "");
		}

		if(originalMap.containsKey("DTCONTV8")) {
			// The assignment button is enabled only while DTCONTV8 is 0, that is, before
			// updateRialEstremi has written a date.
			realignmentEstremi.setEnabled(originalMap.get("DTCONTV8").toString().equals("0") ? true : false);
		}
		
		// Carries the RICCODF flag so the dependent option is enabled only when that flag is set.
		// If the row held neither "S" nor "N", the key is absent and the option stays disabled.
		boolean isConvMaiuscEnabled = false;
		if(originalMap.containsKey("RICCODF")) {
			isConvMaiuscEnabled = (boolean)originalMap.get("RICCODF");
			richCodForButton.setSelection(isConvMaiuscEnabled);
			originalMap.put("RICCODF", richCodForButton.getSelection() ? "S" : "N");
		}
		
		if(originalMap.containsKey("CNVUPPRCCD")) {
			convMaiuscRichCodForButton.setEnabled(isConvMaiuscEnabled);
			convMaiuscRichCodForButton.setSelection((boolean)originalMap.get("CNVUPPRCCD"));
			originalMap.put("CNVUPPRCCD", convMaiuscRichCodForButton.getSelection() ? "S" : "");
		}
		
		if(originalMap.containsKey("DTULARFPE")) {
			// A zero date shows as "00/00/0000". Any other value goes through
			// UIUtils.fromBDToString.
			String fromBDToString = "00/00/0000";
			if(!originalMap.get("DTULARFPE").toString().equals("0"))
				fromBDToString = UIUtils.fromBDToString(new BigDecimal(originalMap.get("DTULARFPE").toString()));
			
		    dataLimiteText.setText(Messages.dataricezionelimite + ":");
		    dataLimiteDate.setText(fromBDToString);
		}
		
		if(originalMap.containsKey("CLMFLTFPE")) {
			ColumnCobo.setText(originalMap.get("CLMFLTFPE").toString());
			ColumnCobo.select(ReceivedElectronicInvoicesFilter.fromValue(originalMap.get("CLMFLTFPE").toString()).getIndex());
		}
		
		if(originalMap.containsKey("VLFLTFPE")) {
			ValuesText.setText(originalMap.get("VLFLTFPE").toString());
		}
		enableCheckInvoicesToIntegrate();
	}

	//Controllo ed integrazione delle fatture da integrare possibile con FPE privati e integrazione fatture passive abilitata
	private void enableCheckInvoicesToIntegrate() {
		// art55 is true whenever privati is, so the button ends up enabled exactly when privati
		// and reverse invoice integration are both on. The two Art55 flags alone never enable it.
		boolean fatturazionePA = SettingsUtils.getInstance().isArt55Enabled() || SettingsUtils.getInstance().isArt55CantieriEnabled();
		boolean privati = SettingsUtils.getInstance().isPrivatiEnabled() || SettingsUtils.getInstance().isPrivatiCantieriEnabled();
		boolean art55 = fatturazionePA ? true : privati ? true : false;

		if(!art55 || !privati || !SettingsUtils.getInstance().isReverseInvoicesIntegrationEnabled())
			checkInvoicesToIntegrateButton.setEnabled(false);
		else
			checkInvoicesToIntegrateButton.setEnabled(true);
	}
		
	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		// Reads only the first row returned by the query from SettingsUtils.getSettingsFile. A
		// flag stored as "S" becomes true and a blank one becomes false. Any other stored value
		// leaves the key out, so loadData leaves that widget as it is. With no row, defaults are
		// written, with DOCPDFFPE and RICCODF true and DOCSSFPE "S".
		Blob pwdBlb;
		ResultSet rs = null;
		Statement readSt = null;

		try {
			readSt = StatementFactory.newReadOnlyStatement();
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			if(rs.next()) {
				originalMap.put("SETUSERF", rs.getString("SETUSERF").trim());
				/*La colonna SETPWDBF è un blob con la password cifrata: qui se ne leggono i byte, la decifratura avviene in loadData.*/
				pwdBlb = rs.getBlob("SETPWDBF");
				if(pwdBlb != null) {
					// Blob positions start at 1, so this copies the whole blob.
					originalMap.put("SETPWDBF", pwdBlb.getBytes(1,(int) pwdBlb.length()));
				} else {
					originalMap.put("SETPWDBF",null);
				}
				originalMap.put("DTFTPE", rs.getBigDecimal("DTFTPE"));	
				if(rs.getString("XCPDFFPE").trim().equals("")) {
					originalMap.put("XCPDFFPE", false);
				} else if(rs.getString("XCPDFFPE").trim().equals("S")) {
					originalMap.put("XCPDFFPE", true);
				}
				if(rs.getString("DOCPDFFPE").trim().equals("")) {
					originalMap.put("DOCPDFFPE", false);
				} else if(rs.getString("DOCPDFFPE").trim().equals("S")) {
					originalMap.put("DOCPDFFPE", true);
				}
				originalMap.put("SMBVRFPE", rs.getString("SMBVRFPE").trim());
				originalMap.put("DOCDTFPE", rs.getBigDecimal("DOCDTFPE"));	
				originalMap.put("DOCSSFPE", rs.getString("DOCSSFPE").trim());	
				originalMap.put("UTENDOC", rs.getString("UTENDOC").trim());
				originalMap.put("DATORADOC", rs.getBigDecimal("DATORADOC"));	
				if(rs.getString("ALLPDFS").trim().equals("")) {
					originalMap.put("ALLPDFS", false);
				} else if(rs.getString("ALLPDFS").trim().equals("S")) {
					originalMap.put("ALLPDFS", true);
				}
				if(rs.getString("ALLPDFM").trim().equals("")) {
					originalMap.put("ALLPDFM", false);
				} else if(rs.getString("ALLPDFM").trim().equals("S")) {
					originalMap.put("ALLPDFM", true);
				}
				if(rs.getString("ALLPDFD").trim().equals("")) {
					originalMap.put("ALLPDFD", false);
				} else if(rs.getString("ALLPDFD").trim().equals("S")) {
					originalMap.put("ALLPDFD", true);
				} 
				originalMap.put("DTCONTV8", rs.getBigDecimal("DTCONTV8"));
				// RICCODF uses "N" for false, unlike the blank used by the other flags.
				if(rs.getString("RICCODF").trim().equals("N")) {
					originalMap.put("RICCODF", false);
				} else if(rs.getString("RICCODF").trim().equals("S")) {
					originalMap.put("RICCODF", true);
				}
				// Any non-blank CNVUPPRCCD value counts as true.
				originalMap.put("CNVUPPRCCD", rs.getString("CNVUPPRCCD").trim().equals("") ? false : true);
				originalMap.put("DTULARFPE", rs.getBigDecimal("DTULARFPE"));	
				originalMap.put("CLMFLTFPE", rs.getString("CLMFLTFPE").trim());
				originalMap.put("VLFLTFPE", rs.getString("VLFLTFPE").trim());
			} else {
				originalMap.put("SETUSERF", "");
				originalMap.put("SETPWDBF", null);
				originalMap.put("DTFTPE", BigDecimal.ZERO);
				originalMap.put("XCPDFFPE", false);
				originalMap.put("DOCPDFFPE", true);
				originalMap.put("SMBVRFPE", "");
				originalMap.put("DOCDTFPE", BigDecimal.ZERO);
				originalMap.put("DOCSSFPE", "S");
				originalMap.put("UTENDOC", "");
				originalMap.put("DATORADOC", BigDecimal.ZERO);
				originalMap.put("ALLPDFS", false);
				originalMap.put("ALLPDFM", false);
				originalMap.put("ALLPDFD", false);
				originalMap.put("DTCONTV8", BigDecimal.ZERO);
				originalMap.put("RICCODF", true);
				originalMap.put("CNVUPPRCCD", false);
				originalMap.put("DTULARFPE", BigDecimal.ZERO);
				originalMap.put("CLMFLTFPE", "");
				originalMap.put("VLFLTFPE", "");
			}
		} catch (SQLException e) {
			log.error("Errore in reperimento delle informazioni dal file FTPSET55F: " + e);
		} finally {
			StatementFactory.close(rs, readSt);
		}
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) { 
		// Fills updateMap in stored form: flags as "S" or "" (RICCODF as "S" or "N"), dates as
		// eight-digit BigDecimals, and combo choices through their enums' getValue. A blank
		// password becomes null, which saveData binds as a null blob.
		updateMap.put("SETUSERF", userText.getText().trim());
		updateMap.put("SETPWDBF", passwordText.getText().trim().isEmpty() ? null : passwordText.getText().trim());	

		// DTFTPE is put only when a date is chosen, so updateMap.get("DTFTPE") is null otherwise,
		// and saveData then refuses the save outside SAP mode.
		if(activationDate.getValue() != null) {
			Date date = activationDate.getValue();
			isoDateFormatter.setValue(date);		
			updateMap.put("DTFTPE", new BigDecimal(isoDateFormatter.getEditString()));
		}
		updateMap.put("XCPDFFPE", XCPDF.getSelection() ? "S" :"");
		updateMap.put("DOCPDFFPE", DOCPDFFPE.getSelection() ? "S" :"");
		// DOCDTFPE is the PDF date when one is chosen. With DOCPDFFPE unchecked it copies DTFTPE,
		// or zero in SAP mode. With DOCPDFFPE checked but no date it is zero, and saveData then
		// refuses the save.
		if(activationPdfDate.getValue() != null) {
			Date date = activationPdfDate.getValue();
			isoDateFormatter.setValue(date);		
			updateMap.put("DOCDTFPE", new BigDecimal(isoDateFormatter.getEditString()));
		} else if(updateMap.get("DOCPDFFPE").equals("")){
			updateMap.put("DOCDTFPE", updateMap.get("DTFTPE"));
			if(SettingsUtils.getInstance().isFatElePassSAPEnabled())
				updateMap.put("DOCDTFPE", BigDecimal.ZERO);
		} else {
			updateMap.put("DOCDTFPE", BigDecimal.ZERO);
		}
		updateMap.put("DOCSSFPE", OverwriteDocumentsType.fromName(DOCSS.getText()).getValue());
		updateMap.put("SMBVRFPE", SmbProtocolVersionForce.fromName(smbProtocolVersion.getText()).getValue());
		updateMap.put("ALLPDFS", ALLPDFS.getSelection() ? "S" :"");
		updateMap.put("ALLPDFM", ALLPDFM.getSelection() ? "S" :"");
		updateMap.put("ALLPDFD", ALLPDFD.getSelection() ? "S" :"");
		updateMap.put("RICCODF", richCodForButton.getSelection() ? "S" : "N");
		updateMap.put("CNVUPPRCCD", convMaiuscRichCodForButton.getSelection() ? "S" :"");
		updateMap.put("CLMFLTFPE", ReceivedElectronicInvoicesFilter.fromName(ColumnCobo.getText()).getValue());
		updateMap.put("VLFLTFPE", ValuesText.getText().trim());
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		PreparedStatement st = null;
		ResultSet rs = null;
		
		// The insert sets CDDITTA to the selected firm as a literal, while the update limits its
		// rows with the firm clause. Both list placeholders 1 to 20 in the same column order, so
		// each index below binds the same column in either statement.
		StringBuilder insertQuery = new StringBuilder()
				.append("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append("(")
				.append("SETUSERF")
				.append(",")
				.append("SETPWDBF")
				.append(",")
				.append("WINPATHFEP")
				.append(",")
				.append("LINPATHFEP")
				.append(",")
				.append("OSXPATHFEP")
				.append(",")
				.append("DTFTPE")
				.append(",")
				.append("XCPDFFPE")
				.append(",")
				.append("DOCPDFFPE")
				.append(",")
				.append("DOCDTFPE")
				.append(",")
				.append("DOCSSFPE")
				.append(",")
				.append("UTENDOC")
				.append(",")
				.append("DATORADOC")
				.append(",")
				.append("ALLPDFS")
				.append(",")
				.append("ALLPDFM")
				.append(",")
				.append("ALLPDFD")
				.append(",")
				.append("SMBVRFPE")
				.append(",")
				.append("RICCODF")
				.append(",")
				.append("CNVUPPRCCD")
				.append(",")
				.append("CLMFLTFPE")
				.append(",")
				.append("VLFLTFPE")
				.append(",")
				.append("CDDITTA")
				.append(") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'")
				.append(SettingsUtils.getSelectedFirm())
				.append("')");
		
		StringBuilder updateQuery = new StringBuilder()
				.append("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(" SET ")
				.append("SETUSERF").append(" = ? ,")
				.append("SETPWDBF").append(" = ? ,")
				.append("WINPATHFEP").append(" = ? ,")
				.append("LINPATHFEP").append(" = ? ,")
				.append("OSXPATHFEP").append(" = ? ,")
				.append("DTFTPE").append(" = ? , ")
				.append("XCPDFFPE").append(" = ? ,")
				.append("DOCPDFFPE").append(" = ? ,")
				.append("DOCDTFPE").append(" = ? ,")
				.append("DOCSSFPE").append(" = ? ,")
				.append("UTENDOC").append(" = ? ,")
				.append("DATORADOC").append(" = ? ,")
				.append("ALLPDFS").append(" = ? ,")
				.append("ALLPDFM").append(" = ? ,")
				.append("ALLPDFD").append(" = ? ,")
				.append("SMBVRFPE").append(" = ? ,")
				.append("RICCODF").append(" = ? ,")
				.append("CNVUPPRCCD").append(" = ? ,")
				.append("CLMFLTFPE").append(" = ? ,")
				.append("VLFLTFPE").append(" = ? ")
				.append(SettingsUtils.getFirmClause());

		try {

			// justHaveRecord decides whether the firm's row is updated or a new row is inserted.
			if (justHaveRecord())
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
			else
				st = StatementFactory.newPreparedStatement(insertQuery.toString());

			// Parameters that do not depend on the checks below are bound first. Parameters 3 to 5
			// always get empty strings.
			st.setString(1, updateMap.get("SETUSERF").toString());
			if(updateMap.get("SETPWDBF") == null) {
				st.setNull(2, java.sql.Types.BLOB);
			} else {
				/*Cifro la password prima di salvarla*/
				st.setBlob(2, new ByteArrayInputStream(Aes.encrypt(updateMap.get("SETPWDBF").toString())));
			}
			st.setString(3, "");
			st.setString(4, "");
			st.setString(5, "");
			if(updateMap.get("DTFTPE") != null) {
				st.setBigDecimal(6, (BigDecimal)updateMap.get("DTFTPE"));
			} else {
				st.setBigDecimal(6, BigDecimal.ZERO);
			}
            st.setString(7, updateMap.get("XCPDFFPE").toString());
			st.setString(13, updateMap.get("ALLPDFS").toString());	
			st.setString(14, updateMap.get("ALLPDFM").toString());
			st.setString(15, updateMap.get("ALLPDFD").toString());	
			st.setString(17, updateMap.get("RICCODF").toString());
			st.setString(18, updateMap.get("CNVUPPRCCD").toString());
			st.setString(19, updateMap.get("CLMFLTFPE").toString());
			st.setString(20, updateMap.get("VLFLTFPE").toString());
            // DOCDTFPE is bound as zero unless DOCPDFFPE is "S" and a date exists. A later check
            // can rebind it.
            if(updateMap.get("DOCDTFPE") != null && updateMap.get("DOCPDFFPE").equals("S")) {
				st.setBigDecimal(9, (BigDecimal)updateMap.get("DOCDTFPE"));
			} else {
				st.setBigDecimal(9, BigDecimal.ZERO);
			}
			isChangeDate = false;
			annullChangeDate = false;
			
			// When nothing is dirty, the method returns without executing. The flags were already
			// reset, so performOk returns true.
			if(!isDirty()) return;

			/*prendo la vecchia mappa*/
			Map<String, Object> originalMap = new HashMap<String, Object>();
			// originalMap is re-read from the database, so the comparisons below are against the
			// stored row, where flags are still booleans.
			getPreference(originalMap);
			st.setString(8,  updateMap.get("DOCPDFFPE").toString());
			st.setString(10, updateMap.get("DOCSSFPE").toString());
			
            // Each check from here shows a dialog, sets annullChangeDate so that performOk returns
            // false, and returns before execute.
            if(updateMap.get("DTFTPE") == null && !SettingsUtils.getInstance().isFatElePassSAPEnabled()) {
            	MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), "Download fatture", "Attenzione! Data di attivazione download fatture mancante.", SWT.NONE);
            	annullChangeDate = true;
				return;
            }
            
            if(!updateMap.get("DOCPDFFPE").toString().equals("") && (activationPdfDate.getValue() == null)) {
            	MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Attenzione! Data di attivazione del documentale per Galileo non valida.", SWT.NONE);
           	annullChangeDate = true;
				return;
	    	}
	    	
	    	if(!updateMap.get("DOCPDFFPE").equals("") && updateMap.get("DOCSSFPE").equals(OverwriteDocumentsType.NNATT.getValue())) {
	    		MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Attenzione! Scegliere un valore diverso da bianco", SWT.NONE);
			annullChangeDate = true;
				return;
	    	}
	    	
	    	// A PDF date earlier than the general activation date is refused. Parameter 9 is
	    	// rebound to the stored value before returning.
	    	if(activationPdfDate.getValue() != null && activationDate.getValue() != null && activationPdfDate.getValue().compareTo(activationDate.getValue()) < 0 && !updateMap.get("DOCPDFFPE").toString().equals("")) {
	    		st.setBigDecimal(9, (BigDecimal)originalMap.get("DOCDTFPE"));
	    		MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Attenzione! Data di attivazione del documentale per Galileo minore della data attivazione download fatture.", SWT.NONE);
             annullChangeDate = true;
				return;
	    	}

			// A changed general activation date needs confirmation, and cancelling refuses the
			// save.
			if (updateMap.get("DTFTPE") != null && !updateMap.get("DTFTPE").equals(originalMap.get("DTFTPE")))
				if(!MessageDialog.openConfirm(Display.getCurrent().getActiveShell(), "Download fatture", Messages.dataattivazioneFPE)) { 
					annullChangeDate = true;
					return;
				}
				
			// From here the save goes ahead, and the activation date chooser is locked.
			isChangeDate = true;
			activationDate.setEnabled(false);
				
	    	// The notice about which accounting movements get the PDF appears only when the
	    	// documental check passes. setDate shows the date as dd/MM/yyyy.
	    	if(!updateMap.get("DOCPDFFPE").toString().equals("") && !updateMap.get("DOCDTFPE").equals(originalMap.get("DOCDTFPE")) && SettingsUtils.isDocumentale82Active() && ReceivedElectronicInvoicesUtils.testConnection()) {
	    		MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Il documento PDF della fattura verrà agganciato ai movimenti contabili con data registrazione maggiore uguale a " + setDate(updateMap.get("DOCDTFPE")) + ".", SWT.NONE);
	    		annullChangeDate = false;
	    	}

			// UTENDOC and DATORADOC record who changed the documental settings and when. A change
			// in the overwrite choice, the DOCPDFFPE flag (the stored boolean turned into "S" or
			// ""), the PDF date or the protocol writes the current user in upper case and the time
			// as a fourteen-digit yyyyMMddHHmmss number. Otherwise the stored pair is kept.
			if(!updateMap.get("DOCSSFPE").equals(originalMap.get("DOCSSFPE")) || !updateMap.get("DOCPDFFPE").equals((boolean)originalMap.get("DOCPDFFPE") ? "S" : "") || !updateMap.get("DOCDTFPE").equals(originalMap.get("DOCDTFPE")) || !updateMap.get("SMBVRFPE").equals(originalMap.get("SMBVRFPE"))) {
				String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
				DateFormat formatter ; 
				formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
				String date = "0";
				try {
					date = formatter.format(df.parse(df.format(new Date())));
				} catch (ParseException e) {
					log.error("Errore in reperimento data modifica documentale sovrascrittura: " + e);
				}
				st.setString(11, currentUser); 
				st.setBigDecimal(12,new BigDecimal(date));
			} else {
				st.setString(11, originalMap.get("UTENDOC").toString());
				st.setBigDecimal(12, (BigDecimal)originalMap.get("DATORADOC"));
			}

			st.setString(16, updateMap.get("SMBVRFPE").toString());
			// Choosing a protocol that is non-blank and different from the stored one only shows a
			// notice; the save continues.
			if(!updateMap.get("SMBVRFPE").equals(originalMap.get("SMBVRFPE")) && !updateMap.get("SMBVRFPE").toString().equals("")) {
				MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Si è scelto di forzare il protocollo di comunicazione samba.\nVerificare con l'amministratore di sistema che l'impostazione scelta sia corretta.", SWT.NONE);
			}
			
			// Warns without stopping the save when the documental check fails, DOCPDFFPE is "S"
			// and a documental setting changed. The warning is skipped while the test button has
			// focus, because that button's listener runs documentalTest right after performOk.
			if(!docTestButton.isFocusControl() && (!SettingsUtils.isDocumentale82Active() || !ReceivedElectronicInvoicesUtils.testConnection()) && (updateMap.get("DOCPDFFPE").equals("S") && (!updateMap.get("DOCSSFPE").equals(originalMap.get("DOCSSFPE")) || !updateMap.get("DOCDTFPE").equals(originalMap.get("DOCDTFPE")) || !updateMap.get("SMBVRFPE").equals(originalMap.get("SMBVRFPE"))))) { 
	    		MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Attenzione! Impostazioni documentale passivo errate. Il documento PDF non verrà generato ai fini del documentale.", SWT.NONE);
			} 
            
			// The filter column and the values must be both set or both empty. A column other than
			// BLANK's value with no values, or values with the BLANK column, blocks execute. For
			// example, the BLANK column with values "" passes.
			if(!updateMap.get("CLMFLTFPE").equals(ReceivedElectronicInvoicesFilter.fromName(ReceivedElectronicInvoicesFilter.BLANK.getName()).getValue()) && updateMap.get("VLFLTFPE").equals("") || (!updateMap.get("VLFLTFPE").equals("") && updateMap.get("CLMFLTFPE").equals(ReceivedElectronicInvoicesFilter.fromName(ReceivedElectronicInvoicesFilter.BLANK.getName()).getValue()))) {
				MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), "Esclusione", "Attenzione! La colonna da filtrare e i valori da escludere devono essere entrambi compilati.", SWT.NONE);
				annullChangeDate = true;
			} else { 
            	st.execute();
            	// isChangeDate is already true whenever execution reaches here, so the saved
            	// message opens after each execute.
            	countMessagePref = visualizzaMessPref(1);
            	if(countMessagePref == 1 || isChangeDate) { 
            		MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
            		mb.setText("Impostazioni aziendali");
            		mb.setMessage(Messages.salvataggioimpprefeffettuato);
            		mb.open();
            	}
			}
		} catch (SQLException e) {
            log.error("Errore in inserimento o modifica record su FTPSET55F: " + e);
            // An SQL error sets countMessagePref to zero, so performApply shows no extra message.
            countMessagePref = 0;
            MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
		} finally {
			StatementFactory.close(rs, st);
		}

		return;
	}

	/**
	 * Turns a yyyyMMdd value into dd/MM/yyyy text. On a parse error it logs and returns an empty
	 * string. The argument must not be null, since its toString is called.
	 */
	private String setDate(Object object) {
		DateFormat formatter ; 
		formatter = new SimpleDateFormat("yyyyMMdd");
		DateFormat df = new SimpleDateFormat ("dd/MM/yyyy");
		String date = "";
		try {
			date = df.format(formatter.parse(object.toString()));
		} catch (ParseException e) {
			log.error("Errore in conversione data attivazione documentale: " + e);
		}
		return date;
	}

	@Override
	public boolean performOk() {
		// Runs the base save first, then returns false when that save was refused by a check, so
		// the preference dialog stays open.
		super.performOk();

		if(annullChangeDate) return false;	
		
		return true;
	}

	@Override
	protected void performApply() {
		// After the base apply, the saved message opens here only when countMessagePref is above 1
		// and no save passed the checks. When a save did pass them, saveData has already shown the
		// message.
		super.performApply();
		
		if(countMessagePref > 1 && !isChangeDate) {
			MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
			mb.setText("Impostazioni aziendali");
			mb.setMessage(Messages.salvataggioimpprefeffettuato);
			mb.open();
		}
	}

	/**
	 * This reads DOCDTFPE from the selected firm's row of FTPSET55F and returns null when there is none.
	 */
	private static BigDecimal retrieveActivationPdfDate() {
		BigDecimal activationDate = null;
		String sql = new StringBuilder()
				.append("SELECT DOCDTFPE FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(SettingsUtils.getFirmClause())
				.toString();
		
		// Only the first matching row is read. An SQL error is logged together with the query and
		// gives null.
		try (Statement st = StatementFactory.newReadOnlyStatement();
			 ResultSet rs = st.executeQuery(sql);){
			if(rs.next()) {
				activationDate = rs.getBigDecimal("DOCDTFPE");
			}	
		} catch (SQLException e) {
			log.error("Errore nel reperimento della data di attivazione: " + e + " causata da " + sql);
		}
		
		return activationDate;
		
	}
	
	private static void updateRialEstremi() throws SQLException {
		// LocalDate.toString gives ISO yyyy-MM-dd, so removing the dashes leaves an eight-digit
		// yyyyMMdd number.
		BigDecimal activationDate = new BigDecimal(LocalDate.now().toString().replace("-", ""));
		String sql = new StringBuilder()
				.append("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(" SET DTCONTV8 = ?" )
				.append(SettingsUtils.getFirmClause())
				.toString();
		
		// Errors propagate to the caller, whose listener logs them and keeps the button enabled.
		try (PreparedStatement updatePs = StatementFactory.newPreparedStatement(sql);){
			updatePs.setBigDecimal(1, activationDate);		
			updatePs.executeUpdate();
		}	
	}
}
