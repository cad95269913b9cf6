/*
 * Shows and saves the settings for received electronic invoices, held in the selected firm's row
 * of FTPSET55F. loadWidget looks up the widgets built from the XWT layout, and addButtonListener
 * wires them and fills the two combos, so the widgets must be loaded before listeners are added.
 * getPreference reads the row into a map, using Booleans for check boxes. loadData pushes that map
 * into the widgets and rewrites the check-box entries to the "S"/"" strings that setPreference
 * produces. On save, saveData checks the values, compares them with a fresh read of the row, then
 * updates or inserts it; isErrorBlocked and countMessagePref carry the outcome to performOk and
 * performApply. Two buttons also run archive maintenance: a realignment job fed by invoiceMap, and
 * a one-time step recorded in DTCONTV8.
 */
package it.smi.adex.preferences;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.enums.OverwriteDocumentsType;
import it.smi.adex.enums.ReceivedElectronicInvoicesDocumentType;
import it.smi.adex.enums.SmbProtocolVersionForce;
import it.smi.adex.jobs.RealignmentInvoicesJob;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.adex.views.receivedElectronicInvoicesManagement.CreatePdfToDocumentManageDialog;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Preference page whose widgets come from an XWT layout rather than being built in code. The only
 * widget created here is the activation date chooser.
 */
public class ReceivedInvoicesManagementSettingsPrefPage extends AdexPreferencePage {

	private static final Logger log = Logger.getLogger(ReceivedInvoicesManagementSettingsPrefPage.class);
	/**
	 * Shared by every instance of the page. loadData uses it to parse stored yyyyMMdd values and
	 * then reads the result back from its calendar. The focus listener uses it to format the
	 * chosen date for comparison.
	 */
	private static SimpleDateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Built when the class loads, so a current connection with a profile must already exist by
	 * then. setPreference uses it to turn the chosen date into an eight-digit yyyyMMdd number.
	 */
	private static DateFormatter isoDateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());

	private Composite contents;
	private Text windowsSourcePathTxt;
	private Text linuxSourcePathTxt;
	private Text osxSourcePathTxt;
	private Button winDirectorySourcePath;
	private Button linuxDirectorySourcePath;
	private Button osxDirectorySourcePath;
	private Text windowsDestPathTxt;
	private Text linuxDestPathTxt;
	private Text osxDestPathTxt;
	private Button winDirectoryDestPath;
	private Button linuxDirectoryDestPath;
	private Button osxDirectoryDestPath;
	private Button richCodForButton;
	private Button convMaiuscRichCodForButton;
	/**
	 * Cleared at the start of every save and set when a check fails or the SQL fails; performOk
	 * reads it to keep the page open.
	 */
	private boolean isErrorBlocked;
	/**
	 * Text shown by documentalTest when both the active check and the connection test pass; the
	 * next field holds the text for the failure case.
	 */
	private final String documentalTestSuccessMessage = "Impostazioni documentale passivo corrette.";
	private final String documentalTestErrorMessage = "Impostazioni documentale passivo errate.";
	/**
	 * Check box for the PDF archive option. Its state enables or disables the activation date,
	 * both combos and the PDF dialog button.
	 */
	private Button DOCPDFFPE;
	private Label WarningImage;
	private Label Warning;
	/**
	 * Loaded when the page is constructed and placed on WarningImage in createContents.
	 */
	private Image warningImage = Images.get("icons/error.png");
	private DateChooserCombo activationPdfDate;
	private Combo DOCSS;
	private Combo smbProtocolVersion;
	private Button PDFDocumentaleButton;
	private Button docTestButton;
	private Button realignmentInvoices;
	/**
	 * Static, so its contents outlive any one page instance and are shared by all of them. The
	 * same holds for invoicesMapCX below, which invoiceMap clears and refills before each
	 * realignment.
	 */
	private static Map<String, String> invoicesMapBlob = new HashMap<>();
	private static Map<String, String> invoicesMapCX = new HashMap<>();
	private Button realignmentEstremi;
	private Button ALLPDFS;
	private Button ALLPDFM;
	private Button ALLPDFD;
	/**
	 * Set in saveData from visualizzaMessPref(1) and reset to 0 when the SQL fails. saveData shows
	 * the "saved" box itself when the value is 1, and performApply shows it when the value is
	 * above 1.
	 */
	private int countMessagePref;
	
	/**
	 * Runs the base class's setup and then fills in the warning label. Warning and WarningImage
	 * must already be assigned when super.createContents returns, or these calls throw a
	 * NullPointerException.
	 */
	@Override
	protected Control createContents(Composite parent) {
		super.createContents(parent);
		Warning.setText("Impostazioni documentale passivo errate");
		WarningImage.setImage(warningImage);
		return parent;
	}

	@Override
	protected void addListener() {
		addButtonListener();
	}

	/**
	 * Registers every listener and also fills the two combos with their items and first
	 * selections. The widgets must already be assigned by loadWidget.
	 */
	private void addButtonListener() {
		// Each of the six path buttons works the same way. It opens a directory dialog that starts
		// at the field's current text and writes the chosen folder back into that field.
		winDirectorySourcePath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(windowsSourcePathTxt.getText());
				dlg.setText(Messages.selezionadirectory);
				String dir = dlg.open();
				// open returns null when the user cancels, so the field keeps its previous text.
				if (dir != null) {
					windowsSourcePathTxt.setText(dir);
				}
			}
		});
		linuxDirectorySourcePath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(linuxSourcePathTxt.getText());
				dlg.setText(Messages.selezionadirectory);
				String dir = dlg.open();
				if (dir != null) {
					linuxSourcePathTxt.setText(dir);
				}
			}
		});
		osxDirectorySourcePath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(osxSourcePathTxt.getText());
				dlg.setText(Messages.selezionadirectory);
				String dir = dlg.open();
				if (dir != null) {
					osxSourcePathTxt.setText(dir);
				}
			}
		});
		// The destination-path buttons below follow the same pattern as the source-path buttons
		// above, each bound to its own text field.
		winDirectoryDestPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(windowsDestPathTxt.getText());
				dlg.setText(Messages.selezionadirectory);
				String dir = dlg.open();
				if (dir != null) {
					windowsDestPathTxt.setText(dir);
				}
			}
		});
		linuxDirectoryDestPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(linuxDestPathTxt.getText());
				dlg.setText(Messages.selezionadirectory);
				String dir = dlg.open();
				if (dir != null) {
					linuxDestPathTxt.setText(dir);
				}
			}
		});
		osxDirectoryDestPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(osxDestPathTxt.getText());
				dlg.setText(Messages.selezionadirectory);
				String dir = dlg.open();
				if (dir != null) {
					osxDestPathTxt.setText(dir);
				}
			}
		});
		// The upper-case conversion box is only enabled while richCodFor is checked. Its checked
		// state is not cleared here, so setPreference still saves it when it is disabled.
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
		// Asks for confirmation, rebuilds invoicesMapCX, opens a progress dialog and constructs
		// RealignmentInvoicesJob. The job gets a new GridTableViewer on the active shell, both
		// maps and the open dialog.
		realignmentInvoices.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), getTitle(), "La procedura di riallineamento archivi potrà impiegare diversi minuti, procedere?")) {
					return;
				}
				// invoiceMap refills invoicesMapCX only. invoicesMapBlob is passed to the job as it
				// is.
				invoiceMap();
				Shell shell = getShell();
				ProgressMonitorDialog monitor1 = new ProgressMonitorDialog(shell);
				monitor1.open();
				new RealignmentInvoicesJob("Riallineamento archivi...", new GridTableViewer(Display.getCurrent().getActiveShell()), true, invoicesMapBlob, invoicesMapCX, monitor1);
			}
		});
		// Runs the "assign references" step that is meant to be done once. loadData enables this
		// button only while DTCONTV8 is 0, and a successful run stores today's date there, so the
		// button stays disabled in later sessions too.
		realignmentEstremi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "Assegna estremi per numero documento breve", "Attenzione! La procedura selezionata è eseguibile una sola volta e al termine verrà disabilitata. Si desidera procedere?")) {
					return;
				}
				if(!MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "Assegna estremi per numero documento breve", "L'esecuzione potrà impiegare diversi minuti, si desidera procedere?")) {
					return;
				}	
				Shell shell = getShell();
				ProgressMonitorDialog monitor1 = new ProgressMonitorDialog(shell);
				monitor1.open();
				// The progress dialog is only on screen while the invoices are retrieved; it
				// closes as soon as the count comes back.
				int invoicesNumber = ReceivedElectronicInvoicesUtils.retrieveInvoices(ReimDB.retrieveMinimumDate(), null, true);
				monitor1.close();
				// A count of zero leaves DTCONTV8 and the button untouched, so the step can be run
				// again later.
				if (invoicesNumber != 0) {
					try {
						updateRialEstremi();
						realignmentEstremi.setEnabled(false);
						MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Assegna estremi per numero documento breve", "Procedura conclusa");
					} catch (Exception e1) {
						log.error("Errore in aggiornamento data per esecuzione assegna estremi per numero documento breve in V9 : " + e1);
					}
				} else {
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Assegna estremi per numero documento breve", "Attenzione!\rNon è stato elaborato alcun documento. La funzione sarà rieseguibile successivamente.");
				}
			}
		});
		// Clearing the box empties the date, resets SMB to AUTO, sets DOCSS to NNATT and disables
		// these widgets plus the PDF button. Checking it sets the date to today and preselects SS,
		// because saveData rejects NNATT while the box is on. The PDF button is not re-enabled
		// here; the date focus check or documentalTest does that.
		DOCPDFFPE.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(!DOCPDFFPE.getSelection()) {
					activationPdfDate.setEnabled(false);
					activationPdfDate.setValue(null);
					smbProtocolVersion.select(SmbProtocolVersionForce.AUTO.getIndex());
					smbProtocolVersion.setEnabled(false);
					DOCSS.select(OverwriteDocumentsType.NNATT.getIndex());
					DOCSS.setEnabled(false);
					PDFDocumentaleButton.setEnabled(false);
				} else {
					activationPdfDate.setEnabled(true);
					activationPdfDate.setValue(new Date());
					smbProtocolVersion.select(SmbProtocolVersionForce.AUTO.getIndex());
					smbProtocolVersion.setEnabled(true);
					DOCSS.select(OverwriteDocumentsType.SS.getIndex());
					DOCSS.setEnabled(true);
				}
			}
		});
		// Any change to DOCSS or to the SMB version disables the PDF dialog button. Only the date
		// focus check or documentalTest enable it again.
		DOCSS.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PDFDocumentaleButton.setEnabled(false);			
			}
		});
		smbProtocolVersion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PDFDocumentaleButton.setEnabled(false);			
			}
		});
		// On focus loss, the shown date is formatted as yyyyMMdd and compared as text with the
		// stored DOCDTFPE, which is read again from the database each time. If there is no stored
		// row, the stored value is null, its text is "null" and never matches, so the PDF button
		// is disabled.
		activationPdfDate.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {}

			@Override
			public void focusLost(FocusEvent event) {
				if (activationPdfDate.getValue() != null && iso8DateFormat.format(activationPdfDate.getValue()).equals(String.valueOf(retrieveActivationPdfDate()))) {
					PDFDocumentaleButton.setEnabled(true);
				} else {
					PDFDocumentaleButton.setEnabled(false);
				}
			}
		});
		// Items follow the declaration order of each enum. The selections below use getIndex as
		// the combo position, so each getIndex must match the value's place in values().
		String[] items = Arrays.stream(OverwriteDocumentsType.values()).map(OverwriteDocumentsType::getName).toArray(String[]::new);
		DOCSS.setItems(items);
		String[] smbProtocolVersionItems = Arrays.stream(SmbProtocolVersionForce.values()).map(SmbProtocolVersionForce::getName).toArray(String[]::new);
		smbProtocolVersion.setItems(smbProtocolVersionItems);
		String dbValue;
		// Defaults for the first selection: a missing overwrite setting counts as "S" and a
		// missing SMB version counts as "".
		if (SettingsUtils.getInstance().getOverwriteDocument() == null) {
			dbValue = "S";
		} else {
			dbValue = SettingsUtils.getInstance().getOverwriteDocument();
		}
		String smbVersionDbValue;
		if (SettingsUtils.getInstance().getSmbProtocolVersion() == null) {
			smbVersionDbValue = "";
		} else {
			smbVersionDbValue = SettingsUtils.getInstance().getSmbProtocolVersion();
		}
		DOCSS.select(OverwriteDocumentsType.fromValue(dbValue).getIndex());
		smbProtocolVersion.select(SmbProtocolVersionForce.fromValue(smbVersionDbValue).getIndex());

		PDFDocumentaleButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CreatePdfToDocumentManageDialog createPdfToDocumentManageDialog = new CreatePdfToDocumentManageDialog(Display.getCurrent().getActiveShell());
				createPdfToDocumentManageDialog.open();
			}
		});
		// performOk runs before the test. saveData checks docTestButton.isFocusControl() so that,
		// on this path, it skips its own "settings wrong" error and leaves the report to
		// documentalTest.
		docTestButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				performOk();
				documentalTest();
			}
		});
	}

	/**
	 * The base class expects a Class<K>, so this class is returned through an unchecked cast.
	 */
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) ReceivedInvoicesManagementSettingsPrefPage.class;
	}

	/**
	 * Each of the three scrolled areas gets its inner composite as content, stretches in both
	 * directions, and takes that composite's preferred size as its minimum. All three share one
	 * control adapter. Widgets are looked up by their XWT names; a name that is missing yields
	 * null, and a widget of another type makes the cast fail.
	 */
	@Override
	protected void loadWidget(Control prefPageControl) {
		ControlListener defFormCtrlAdap = new ElectronicInvoiceExtractionSettingsPrefPage.DefaultFormControlAdapter(250);
		Composite cmp = (Composite) XWT.findElementByName(prefPageControl, "layoutComposite");
		ScrolledComposite scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutComposite");
		scmp.setContent(cmp);
		scmp.setExpandHorizontal(true);
		scmp.setExpandVertical(true);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		cmp = (Composite) XWT.findElementByName(prefPageControl, "layoutComposite_2");
		scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutComposite_2");
		scmp.setContent(cmp);
		scmp.setExpandHorizontal(true);
		scmp.setExpandVertical(true);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		// Opens the page on the first tab.
		CTabFolder table = (CTabFolder) XWT.findElementByName(prefPageControl, "headClient");
		table.setSelection(0);

		cmp = (Composite) XWT.findElementByName(prefPageControl, "layoutComposite_3");
		scmp = (ScrolledComposite) XWT.findElementByName(prefPageControl, "scrLayoutComposite_3");
		scmp.setContent(cmp);
		scmp.setExpandHorizontal(true);
		scmp.setExpandVertical(true);
		scmp.setMinSize(cmp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scmp.addControlListener(defFormCtrlAdap);
		
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		windowsSourcePathTxt = (Text) XWT.findElementByName(prefPageControl, "windowsSourcePath");
		linuxSourcePathTxt = (Text) XWT.findElementByName(prefPageControl, "linuxSourcePath");
		osxSourcePathTxt = (Text) XWT.findElementByName(prefPageControl, "osxSourcePath");
		windowsDestPathTxt = (Text) XWT.findElementByName(prefPageControl, "windowsDestPath");
		linuxDestPathTxt = (Text) XWT.findElementByName(prefPageControl, "linuxDestPath");
		osxDestPathTxt = (Text) XWT.findElementByName(prefPageControl, "osxDestPath");
		winDirectorySourcePath = (Button) XWT.findElementByName(prefPageControl, "winSourcePathButton");
		linuxDirectorySourcePath = (Button) XWT.findElementByName(prefPageControl, "linuxSourcePathButton");
		osxDirectorySourcePath = (Button) XWT.findElementByName(prefPageControl, "osxSourcePathButton");
		winDirectoryDestPath = (Button) XWT.findElementByName(prefPageControl, "winDestPathButton");
		linuxDirectoryDestPath = (Button) XWT.findElementByName(prefPageControl, "linuxDestPathButton");
		osxDirectoryDestPath = (Button) XWT.findElementByName(prefPageControl, "osxDestPathButton");
		richCodForButton = (Button) XWT.findElementByName(prefPageControl, "richCodFor");
		convMaiuscRichCodForButton = (Button) XWT.findElementByName(prefPageControl, "convMaiuscRichCodFor");
		DOCPDFFPE = (Button) XWT.findElementByName(prefPageControl, "DOCPDFFPE");
		docTestButton = (Button) XWT.findElementByName(prefPageControl, "docTest");
		smbProtocolVersion = (Combo) XWT.findElementByName(prefPageControl, "smbProtocol");
		Composite cDatePdfAct = (Composite) XWT.findElementByName(prefPageControl, "docDateComposite");
		GridData cDateActPdfLayoutData = new GridData();
		cDateActPdfLayoutData.horizontalAlignment = SWT.LEFT;
		cDateActPdfLayoutData.horizontalSpan = 1;
		cDatePdfAct.setLayoutData(cDateActPdfLayoutData);
		cDatePdfAct.setLayout(new GridLayout(1, false));
		// The date chooser is built in code inside docDateComposite, with an overridden getImage
		// that supplies the calendar icon.
		activationPdfDate = new DateChooserCombo(cDatePdfAct, 34816, Locale.ITALIAN) {
			protected Image getImage() {
				return Images.get("icons/calendar.png");
			}
		};
		// Display format and locale come from the current connection's profile, and two-digit
		// years are resolved from UIUtils.getTwoDigitStartDate().
		DateFormatter datePdfFormatterAD = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		datePdfFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		activationPdfDate.setFormatter(datePdfFormatterAD);
		// Starts at today. loadData later clears it when DOCPDFFPE is off, or replaces it with a
		// stored non-zero DOCDTFPE.
		activationPdfDate.setValue(new Date());
		DOCSS = (Combo) XWT.findElementByName(prefPageControl, "DOCSS");
		PDFDocumentaleButton = (Button) XWT.findElementByName(prefPageControl, "PDFDocumentale");
		Warning = (Label) XWT.findElementByName(prefPageControl, "Warning");
		WarningImage = (Label) XWT.findElementByName(prefPageControl, "WarningImage");
		ALLPDFS = (Button) XWT.findElementByName(prefPageControl, "ALLPDFS");
		ALLPDFM = (Button) XWT.findElementByName(prefPageControl, "ALLPDFM");
		ALLPDFD = (Button) XWT.findElementByName(prefPageControl, "ALLPDFD");
		realignmentInvoices = (Button) XWT.findElementByName(prefPageControl, "realiInvoice");
		realignmentEstremi = (Button) XWT.findElementByName(prefPageControl, "realiEstremi");
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	/**
	 * Fills the map with getPreference and then moves it into the widgets. Check-box entries
	 * arrive as Booleans and are replaced with "S"/"" (RICCODF with "S"/"N"), so the map ends up
	 * in the same string form as setPreference's map.
	 */
	@Override
	protected void loadData(Map<String, Object> originalMap) {
		getPreference(originalMap);
		if (originalMap.containsKey("WINPATHFEP")) {
			windowsSourcePathTxt.setText(originalMap.get("WINPATHFEP").toString());
		} 
		if (originalMap.containsKey("LINPATHFEP")) {
			linuxSourcePathTxt.setText(originalMap.get("LINPATHFEP").toString());
		} 
		if (originalMap.containsKey("OSXPATHFEP")) {
			osxSourcePathTxt.setText(originalMap.get("OSXPATHFEP").toString());
		} 
		if (originalMap.containsKey("WPATHDFEP")) {
			windowsDestPathTxt.setText(originalMap.get("WPATHDFEP").toString());
		} 
		if (originalMap.containsKey("LPATHDFEP")) {
			linuxDestPathTxt.setText(originalMap.get("LPATHDFEP").toString());
		} 
		if (originalMap.containsKey("OPATHDFEP")) {
			osxDestPathTxt.setText(originalMap.get("OPATHDFEP").toString());
		} 
		// The warning stays visible unless the archive is reported active and the connection test
		// passes.
		if (SettingsUtils.isDocumentale82Active() && ReceivedElectronicInvoicesUtils.testConnection()) {
			WarningImage.setVisible(false);
			Warning.setVisible(false);
		} else {
			WarningImage.setVisible(true);
			Warning.setVisible(true);
		}
		if (originalMap.containsKey("DOCPDFFPE")) {
			// The key is only present when the column held "" or "S". Any other stored value
			// leaves the check box in its layout default.
			DOCPDFFPE.setSelection((Boolean) originalMap.get("DOCPDFFPE"));
			originalMap.put("DOCPDFFPE", DOCPDFFPE.getSelection() ? "S" : "");
		}
		// This mirrors the DOCPDFFPE listener, with one difference: the PDF dialog button is
		// enabled only if the archive is active and reachable.
		if (DOCPDFFPE.getSelection()) {
			activationPdfDate.setEnabled(true);
			smbProtocolVersion.setEnabled(true);
			DOCSS.setEnabled(true);
			if (SettingsUtils.isDocumentale82Active() && ReceivedElectronicInvoicesUtils.testConnection()) {
				PDFDocumentaleButton.setEnabled(true);
			} else {
				PDFDocumentaleButton.setEnabled(false);
			}
		} else {
			smbProtocolVersion.select(SmbProtocolVersionForce.AUTO.getIndex());
			smbProtocolVersion.setEnabled(false);
			DOCSS.select(OverwriteDocumentsType.NNATT.getIndex());
			DOCSS.setEnabled(false);
			activationPdfDate.setEnabled(false);
			activationPdfDate.setValue(null);
			PDFDocumentaleButton.setEnabled(false);
		}
		// A stored 0 means no activation date, so the chooser keeps today. A parse failure is only
		// printed, and the chooser keeps its current value.
		if (originalMap.containsKey("DOCDTFPE") && DOCPDFFPE.getSelection()) {
			try {
				if(!originalMap.get("DOCDTFPE").toString().equals("0")) {
					iso8DateFormat.parse(originalMap.get("DOCDTFPE").toString());
					// parse updates the formatter's own calendar; reading that calendar gives the
					// parsed day as a Date.
					activationPdfDate.setValue(iso8DateFormat.getCalendar().getTime());
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (originalMap.containsKey("DOCSSFPE") && DOCPDFFPE.getSelection()) {
			DOCSS.setText(originalMap.get("DOCSSFPE").toString());
			// The item that is finally shown is picked by fromValue on the stored code, not by the
			// text set just above. The same applies to the SMB combo below.
			DOCSS.select(OverwriteDocumentsType.fromValue(originalMap.get("DOCSSFPE").toString()).getIndex());
		}
		if (originalMap.containsKey("SMBVRFPE") && DOCPDFFPE.getSelection()) {
			
			smbProtocolVersion.setText(originalMap.get("SMBVRFPE").toString());
			smbProtocolVersion.select(SmbProtocolVersionForce.fromValue(originalMap.get("SMBVRFPE").toString()).getIndex());
		}
		if (originalMap.containsKey("ALLPDFS")) {
			ALLPDFS.setSelection((Boolean) originalMap.get("ALLPDFS"));
			originalMap.put("ALLPDFS", ALLPDFS.getSelection() ? "S" : "");
		}
		if (originalMap.containsKey("ALLPDFM")) {
			ALLPDFM.setSelection((Boolean) originalMap.get("ALLPDFM"));
			originalMap.put("ALLPDFM", ALLPDFM.getSelection() ? "S" : "");
		}
		if (originalMap.containsKey("ALLPDFD")) {
			ALLPDFD.setSelection((Boolean) originalMap.get("ALLPDFD"));
			originalMap.put("ALLPDFD", ALLPDFD.getSelection() ? "S" : "");
		}
		// A DTCONTV8 of 0 means the one-time step has not run yet, so the button is enabled. Any
		// stored date disables it.
		if (originalMap.containsKey("DTCONTV8")) {
			realignmentEstremi.setEnabled(originalMap.get("DTCONTV8").toString().equals("0"));
		}
		boolean isConvMaiuscEnabled;
		// Only "S" and "N" put RICCODF into the map. With any other value the key is absent,
		// richCodFor keeps its default and the upper-case box is disabled.
		if (originalMap.containsKey("RICCODF")) {
			boolean isRequestForCoding = (boolean) originalMap.get("RICCODF");
			richCodForButton.setSelection(isRequestForCoding);
			isConvMaiuscEnabled = isRequestForCoding;
			originalMap.put("RICCODF", richCodForButton.getSelection() ? "S" : "N");
		} else {
			isConvMaiuscEnabled = false;
		}
		if (originalMap.containsKey("CNVUPPRCCD")) {
			convMaiuscRichCodForButton.setEnabled(isConvMaiuscEnabled);
			convMaiuscRichCodForButton.setSelection((Boolean) originalMap.get("CNVUPPRCCD"));
			originalMap.put("CNVUPPRCCD", convMaiuscRichCodForButton.getSelection() ? "S" : "");
		}
	}

	@Override
	@SneakyThrows
	protected void getPreference(Map<String, Object> originalMap) {
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(SettingsUtils.getSettingsFile())) {
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					originalMap.put("WINPATHFEP", rs.getString("WINPATHFEP").trim());
					originalMap.put("LINPATHFEP", rs.getString("LINPATHFEP").trim());
					originalMap.put("OSXPATHFEP", rs.getString("OSXPATHFEP").trim());
					originalMap.put("WPATHDFEP", rs.getString("WPATHDFEP").trim());
					originalMap.put("LPATHDFEP", rs.getString("LPATHDFEP").trim());
					originalMap.put("OPATHDFEP", rs.getString("OPATHDFEP").trim());
					// Three cases: "" maps to false, "S" maps to true, and any other value leaves
					// the key out; loadData checks for the key before using it. ALLPDFS, ALLPDFM
					// and ALLPDFD below use the same three-case rule.
					if (rs.getString("DOCPDFFPE").trim().equals("")) {
						originalMap.put("DOCPDFFPE", false);
					} else if (rs.getString("DOCPDFFPE").trim().equals("S")) {
						originalMap.put("DOCPDFFPE", true);
					}
					originalMap.put("SMBVRFPE", rs.getString("SMBVRFPE").trim());
					originalMap.put("DOCDTFPE", rs.getBigDecimal("DOCDTFPE"));
					originalMap.put("DOCSSFPE", rs.getString("DOCSSFPE").trim());
					originalMap.put("UTENDOC", rs.getString("UTENDOC").trim());
					originalMap.put("DATORADOC", rs.getBigDecimal("DATORADOC"));
					if (rs.getString("ALLPDFS").trim().equals("")) {
						originalMap.put("ALLPDFS", false);
					} else if (rs.getString("ALLPDFS").trim().equals("S")) {
						originalMap.put("ALLPDFS", true);
					}
					if (rs.getString("ALLPDFM").trim().equals("")) {
						originalMap.put("ALLPDFM", false);
					} else if (rs.getString("ALLPDFM").trim().equals("S")) {
						originalMap.put("ALLPDFM", true);
					}
					if (rs.getString("ALLPDFD").trim().equals("")) {
						originalMap.put("ALLPDFD", false);
					} else if (rs.getString("ALLPDFD").trim().equals("S")) {
						originalMap.put("ALLPDFD", true);
					}
					originalMap.put("DTCONTV8", rs.getBigDecimal("DTCONTV8"));
					if (rs.getString("RICCODF").trim().equals("N")) {
						originalMap.put("RICCODF", false);
					} else if (rs.getString("RICCODF").trim().equals("S")) {
						originalMap.put("RICCODF", true);
					}
					// Unlike the other flags, any non-blank value counts as true here.
					originalMap.put("CNVUPPRCCD", !rs.getString("CNVUPPRCCD").trim().equals(""));
				} else {
					originalMap.put("WINPATHFEP", "");
					originalMap.put("LINPATHFEP", "");
					originalMap.put("OSXPATHFEP", "");
					originalMap.put("WPATHDFEP", "");
					originalMap.put("LPATHDFEP", "");
					originalMap.put("OPATHDFEP", "");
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
				}
			}
		} catch (SQLException e) {
			log.error("Errore in reperimento delle informazioni dal file FTPSET55F: " + e);
		}
	}

	/**
	 * Collects the widget values as strings. Check boxes become "S" or "" (RICCODF "S" or "N"),
	 * and combo text is mapped back to codes through fromName.
	 */
	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		updateMap.put("WINPATHFEP", windowsSourcePathTxt.getText().trim());
		updateMap.put("LINPATHFEP", linuxSourcePathTxt.getText().trim());
		updateMap.put("OSXPATHFEP", osxSourcePathTxt.getText().trim());
		updateMap.put("WPATHDFEP", windowsDestPathTxt.getText().trim());
		updateMap.put("LPATHDFEP", linuxDestPathTxt.getText().trim());
		updateMap.put("OPATHDFEP", osxDestPathTxt.getText().trim());
		updateMap.put("DOCPDFFPE", DOCPDFFPE.getSelection() ? "S" : "");
		// Three cases: a chosen date becomes its yyyyMMdd number; no date with DOCPDFFPE off
		// becomes today's number; no date with DOCPDFFPE on becomes 0, which saveData then rejects
		// as a missing date.
		if (activationPdfDate.getValue() != null) {
			Date date = activationPdfDate.getValue();
			isoDateFormatter.setValue(date);
			updateMap.put("DOCDTFPE", new BigDecimal(isoDateFormatter.getEditString()));
		} else if(updateMap.get("DOCPDFFPE").equals("")) {
			isoDateFormatter.setValue(new Date());
			updateMap.put("DOCDTFPE", new BigDecimal(isoDateFormatter.getEditString()));
		} else {
			updateMap.put("DOCDTFPE", BigDecimal.ZERO);
		}
		updateMap.put("DOCSSFPE", OverwriteDocumentsType.fromName(DOCSS.getText()).getValue());
		updateMap.put("SMBVRFPE", SmbProtocolVersionForce.fromName(smbProtocolVersion.getText()).getValue());
		updateMap.put("ALLPDFS", ALLPDFS.getSelection() ? "S" : "");
		updateMap.put("ALLPDFM", ALLPDFM.getSelection() ? "S" : "");
		updateMap.put("ALLPDFD", ALLPDFD.getSelection() ? "S" : "");
		updateMap.put("RICCODF", richCodForButton.getSelection() ? "S" : "N");
		updateMap.put("CNVUPPRCCD", convMaiuscRichCodForButton.getSelection() ? "S" : "");
	}

	/**
	 * Builds both an INSERT and an UPDATE with the same column order, so parameters 1 to 17 mean
	 * the same thing in either one. It then runs the UPDATE when justHaveRecord() is true and the
	 * INSERT otherwise.
	 */
	@Override
	@SneakyThrows
	protected void saveData(Map<String, Object> updateMap) {
		StringBuilder insertBuilder = new StringBuilder();
		insertBuilder.append("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append("(").append("WINPATHFEP");
		insertBuilder.append(",").append("LINPATHFEP");
		insertBuilder.append(",").append("OSXPATHFEP");
		insertBuilder.append(",").append("WPATHDFEP");
		insertBuilder.append(",").append("LPATHDFEP");
		insertBuilder.append(",").append("OPATHDFEP");
		insertBuilder.append(",").append("DOCPDFFPE");
		insertBuilder.append(",").append("DOCDTFPE");
		insertBuilder.append(",").append("DOCSSFPE");
		insertBuilder.append(",").append("UTENDOC");
		insertBuilder.append(",").append("DATORADOC");
		insertBuilder.append(",").append("ALLPDFS");
		insertBuilder.append(",").append("ALLPDFM");
		insertBuilder.append(",").append("ALLPDFD");
		insertBuilder.append(",").append("SMBVRFPE");
		insertBuilder.append(",").append("RICCODF");
		insertBuilder.append(",").append("CNVUPPRCCD");
		insertBuilder.append(",").append("CDDITTA");
		// Seventeen placeholders; CDDITTA is filled with the selected firm directly. The UPDATE
		// below limits itself with getFirmClause instead.
		insertBuilder.append(") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'").append(SettingsUtils.getSelectedFirm()).append("')");
		StringBuilder updateQueryBuilder = new StringBuilder();
		updateQueryBuilder.append("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append(" SET ");
		updateQueryBuilder.append("WINPATHFEP").append(" = ? ,");
		updateQueryBuilder.append("LINPATHFEP").append(" = ? ,");
		updateQueryBuilder.append("OSXPATHFEP").append(" = ? ,");
		updateQueryBuilder.append("WPATHDFEP").append(" = ? ,");
		updateQueryBuilder.append("LPATHDFEP").append(" = ? ,");
		updateQueryBuilder.append("OPATHDFEP").append(" = ? ,");
		updateQueryBuilder.append("DOCPDFFPE").append(" = ? ,");
		updateQueryBuilder.append("DOCDTFPE").append(" = ? ,");
		updateQueryBuilder.append("DOCSSFPE").append(" = ? ,");
		updateQueryBuilder.append("UTENDOC").append(" = ? ,");
		updateQueryBuilder.append("DATORADOC").append(" = ? ,");
		updateQueryBuilder.append("ALLPDFS").append(" = ? ,");
		updateQueryBuilder.append("ALLPDFM").append(" = ? ,");
		updateQueryBuilder.append("ALLPDFD").append(" = ? ,");
		updateQueryBuilder.append("SMBVRFPE").append(" = ? ,");
		updateQueryBuilder.append("RICCODF").append(" = ? ,");
		updateQueryBuilder.append("CNVUPPRCCD").append(" = ? ");
		updateQueryBuilder.append(SettingsUtils.getFirmClause());
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(justHaveRecord() ? updateQueryBuilder.toString() : insertBuilder.toString())) {
			ps.setString(1, updateMap.get("WINPATHFEP").toString());
			ps.setString(2, updateMap.get("LINPATHFEP").toString());
			ps.setString(3, updateMap.get("OSXPATHFEP").toString());
			ps.setString(4, updateMap.get("WPATHDFEP").toString());
			ps.setString(5, updateMap.get("LPATHDFEP").toString());
			ps.setString(6, updateMap.get("OPATHDFEP").toString());
			ps.setString(12, updateMap.get("ALLPDFS").toString());
			ps.setString(13, updateMap.get("ALLPDFM").toString());
			ps.setString(14, updateMap.get("ALLPDFD").toString());
			ps.setString(16, updateMap.get("RICCODF").toString());
			ps.setString(17, updateMap.get("CNVUPPRCCD").toString());
			// DOCDTFPE is written only while DOCPDFFPE is "S"; otherwise 0 is stored, which
			// replaces the today value setPreference puts in when the box is off.
			if (updateMap.get("DOCDTFPE") != null && updateMap.get("DOCPDFFPE").equals("S")) {
				ps.setBigDecimal(8, (BigDecimal) updateMap.get("DOCDTFPE"));
			} else {
				ps.setBigDecimal(8, BigDecimal.ZERO);
			}
			// isErrorBlocked is reset on every save and set again by the validations below or by a
			// failed save.
			// performOk reads it after super.performOk to decide whether to return false.
			isErrorBlocked = false;
			// Parameters 7, 9, 10, 11 and 15 are set only inside this branch, and the statement
			// runs only here. When nothing is dirty, nothing is written.
			if (isDirty()) {
				Map<String, Object> originalMap = new HashMap<String, Object>();
				// Fresh copy of the stored row used for the change checks. Its DOCPDFFPE is still
				// a Boolean, which is why the comparison further down casts it and turns it into
				// "S" or "".
				getPreference(originalMap);
				ps.setString(7, updateMap.get("DOCPDFFPE").toString());
				ps.setString(9, updateMap.get("DOCSSFPE").toString());
				/*
				 * Se il campo DOCPDFFPE è selezionato e non è stata inserita la data di attivazione
				 */
				if (!updateMap.get("DOCPDFFPE").toString().equals("") && activationPdfDate.getValue() == null) {
					// This branch and the NNATT branch below both skip ps.execute(), so nothing is
					// saved, and both set isErrorBlocked so that performOk returns false.
					MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Attenzione! Data di attivazione del documentale per Galileo non valida.", SWT.NONE);
					isErrorBlocked = true;
					/*
					 * Se il campo DOCPDFFPE è selezionato e il campo DOCSSFPE ha valore uguale a 'NNATT'
					 */
				} else if (!updateMap.get("DOCPDFFPE").equals("") && updateMap.get("DOCSSFPE").equals(OverwriteDocumentsType.NNATT.getValue())) {
					MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Attenzione! Scegliere un valore diverso da bianco", SWT.NONE);
					isErrorBlocked = true;
				} else {
					/*
					 * Se è stato modificato il campo DOCDTFPE e il documentale è attivo e funzionante
					 */
					if (!updateMap.get("DOCPDFFPE").toString().equals("") && !updateMap.get("DOCDTFPE").equals(originalMap.get("DOCDTFPE")) && SettingsUtils.isDocumentale82Active() && ReceivedElectronicInvoicesUtils.testConnection()) {
						// setDate turns the stored yyyyMMdd number into dd/MM/yyyy for the
						// message.
						MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Il documento PDF della fattura verrà agganciato ai movimenti contabili con data registrazione maggiore uguale a " + setDate(updateMap.get("DOCDTFPE")) + ".", SWT.NONE);
						isErrorBlocked = false;
					}
					/*
					 * Se sono state modificati i valori dei campi DOCSSFPE o DOCPDFFPE o DOCDTFPE o SMBVRFPE allora salvataggio dei dati utente
					 */
					if (!updateMap.get("DOCSSFPE").equals(originalMap.get("DOCSSFPE")) || !updateMap.get("DOCPDFFPE").equals((((boolean) originalMap.get("DOCPDFFPE")) ? "S" : "")) || !updateMap.get("DOCDTFPE").equals(originalMap.get("DOCDTFPE")) || !updateMap.get("SMBVRFPE").equals(originalMap.get("SMBVRFPE"))) {
						// When any of DOCSSFPE, DOCPDFFPE, DOCDTFPE or SMBVRFPE changed, UTENDOC
						// and DATORADOC record the upper-cased current user and the current time.
						// Otherwise the stored values are written back unchanged.
						String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
						DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
						// The current time is parsed back through df and reformatted as
						// yyyyMMddHHmmss, giving a 14-digit number with the year first. If parsing
						// fails, date stays "0" and DATORADOC is saved as 0.
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS");
						String date = "0";
						try {
							date = formatter.format(df.parse(df.format(new Date())));
						} catch (ParseException e1) {
							log.error("Errore in reperimento data modifica documentale sovrascrittura: " + e1);
						}
						ps.setString(10, currentUser);
						ps.setBigDecimal(11, new BigDecimal(date));
					} else {
						// Carries over the previous user and timestamp, so a save that changes
						// none of the four fields leaves the audit pair as it was.
						ps.setString(10, originalMap.get("UTENDOC").toString());
						ps.setBigDecimal(11, (BigDecimal) originalMap.get("DATORADOC"));
					}
					ps.setString(15, updateMap.get("SMBVRFPE").toString());
					// Shown only when a new, non-blank SMB version has been chosen; going back to
					// "" gives no message.
					if(!updateMap.get("SMBVRFPE").equals(originalMap.get("SMBVRFPE")) && !updateMap.get("SMBVRFPE").toString().equals("")) {
						MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Si è scelto di forzare il protocollo di comunicazione samba.\nVerificare con l'amministratore di sistema che l'impostazione scelta sia corretta.", SWT.NONE);
					}
					/*
					 * Se il campo DOCPDFFPE è selezionato, sono stati modificati i campi DOCSSFPE o DOCDTFPE o SMBVRFPE,
					 * il documentale non è attivo o non è raggiungibile e non è stato appena premuto il bottone Test documentale
					 */
					if (!docTestButton.isFocusControl() && (!SettingsUtils.isDocumentale82Active() || !ReceivedElectronicInvoicesUtils.testConnection()) && updateMap.get("DOCPDFFPE").equals("S") && (!(updateMap.get("DOCSSFPE").equals(originalMap.get("DOCSSFPE"))) || !(updateMap.get("DOCDTFPE").equals(originalMap.get("DOCDTFPE"))) || !(updateMap.get("SMBVRFPE").equals(originalMap.get("SMBVRFPE"))))) {
						// This error is only a notice: the save still goes ahead, and
						// isErrorBlocked is not set.
						MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), "Documentale per Galileo", "Attenzione! Impostazioni documentale passivo errate. Il documento PDF non verrà generato ai fini del documentale.", SWT.NONE);
					}
					ps.execute();
					// When visualizzaMessPref returns 1 the confirmation is shown here;
					// performApply handles values above 1.
					countMessagePref = visualizzaMessPref(1);
					if (countMessagePref == 1) {
						MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mb.setText("Impostazioni aziendali");
						mb.setMessage(Messages.salvataggioimpprefeffettuato);
						mb.open();
					}
				}
			}
		} catch (SQLException e) {
			// A failed save shows an error, resets the counter so performApply stays silent, and
			// blocks OK.
			log.error("Errore in inserimento o modifica record su FTPSET55F: " + e);
			countMessagePref = 0;
			isErrorBlocked = true;
			MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
		}
	}
	
	/**
	 * Metodo che gestisce il test per verificare le impostazioni del documentale
	 */
	private void documentalTest() {
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_INFORMATION | SWT.OK);
		mb.setText("Test documentale");
		SettingsUtils.clearToDocumental();
		ReceivedElectronicInvoicesUtils.clearToDocumental();
		// Both clear calls come before the check. The result toggles the warning, and the PDF
		// button is enabled only when the check passes and DOCPDFFPE is checked.
		if (SettingsUtils.isDocumentale82Active() && ReceivedElectronicInvoicesUtils.testConnection()) {
			PDFDocumentaleButton.setEnabled(DOCPDFFPE.getSelection());
			WarningImage.setVisible(false);
			Warning.setVisible(false);
			mb.setMessage(documentalTestSuccessMessage);
		} else {
			PDFDocumentaleButton.setEnabled(false);
			WarningImage.setVisible(true);
			Warning.setVisible(true);
			mb.setMessage(documentalTestErrorMessage);
		}
		mb.open();
	}
	
	/**
	 * Metodo che setta la data di attivazione del documentale in un formato leggibile all'utente
	 * @param object data di attivazione del documentale
	 * @return data leggibile all'utente
	 */
	private String setDate(Object object) {
		// Parses the eight yyyyMMdd digits and reorders them as dd/MM/yyyy. If parsing fails, the
		// error is logged and an empty string is returned.
		DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		String date = "";
		try {
			date = df.format(formatter.parse(object.toString()));
		} catch (ParseException e) {
			log.error("Errore in conversione data attivazione documentale: " + e);
		}
		return date;
	}
	
	/**
	 * documentalTest's button also calls this method and ignores what it returns.
	 */
	@Override
	public boolean performOk() {
		super.performOk();
		// Returning false keeps the page open after saveData blocked the save or the save failed.
		if (isErrorBlocked) {
			return false;
		}
		return true;
	}
	
	/**
	 * Together with saveData, this shows the "saved" box for a counter of 1 from saveData or above
	 * 1 from here, never both; 0 shows nothing.
	 */
	@Override
	protected void performApply() {
		super.performApply();
		if (countMessagePref > 1) {
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			mb.setText("Impostazioni aziendali");
			mb.setMessage(Messages.salvataggioimpprefeffettuato);
			mb.open();
		}
	} 

	/**
	 * Metodo che popola la map invoicesMapCX con gli estremi (NOMEXML;PROGID) delle fatture ricevute scaricate (DOWNLOAD = 'S')
	 * con NPROFF uguale a zero, escludendo i tipi documento TD16, TD17, TD18, TD19 e TD28
	 */
	@SneakyThrows
	private void invoiceMap() {
		// Emptied first, so the map holds only the current query's results.
		invoicesMapCX.clear();
		// The LEFT JOIN keeps downloaded headers that have no FTXCF00F row. Their NPROFF and
		// TIPODOCU come back null and are skipped by the null checks below.
		String sql = new StringBuilder("SELECT FI.EXTID, FI.NOMEXML, FI.PROGID, FI.BLOBXML, FF.NPROFF, FF.ATTRIDOC, FF.TIPODOCU FROM ")
		.append(SqlLibrary.getInstance().getFileLibraryName("FTXCI00F")).append(" AS FI LEFT JOIN ")
		.append(SqlLibrary.getInstance().getFileLibraryName("FTXCF00F")).append(" AS FF ON FF.PROGID = FI.PROGID WHERE FI.DOWNLOAD = 'S'")
		.toString();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql);
				ResultSet rs = ps.executeQuery();) {
			while (rs.next()) {
				if(rs.getBigDecimal("NPROFF") != null && rs.getString("TIPODOCU") != null && !rs.getString("TIPODOCU").equals(ReceivedElectronicInvoicesDocumentType.TD16.getValue()) && !rs.getString("TIPODOCU").equals(ReceivedElectronicInvoicesDocumentType.TD17.getValue()) && !rs.getString("TIPODOCU").equals(ReceivedElectronicInvoicesDocumentType.TD18.getValue()) && !rs.getString("TIPODOCU").equals(ReceivedElectronicInvoicesDocumentType.TD19.getValue()) && !rs.getString("TIPODOCU").equals(ReceivedElectronicInvoicesDocumentType.TD28.getValue())) {
					// compareTo ignores scale, so stored values of 0 and 0.00 both count as zero,
					// while equals would treat them as different.
					if (rs.getBigDecimal("NPROFF").compareTo(BigDecimal.ZERO) == 0) {
						// Keyed by trimmed EXTID, so a repeated EXTID keeps the last row read. The
						// value has the form NOMEXML;PROGID.
						invoicesMapCX.put(rs.getString("EXTID").trim(), rs.getString("NOMEXML").trim() + ";" + rs.getString("PROGID").trim());
					}
				}
			}
		} catch (SQLException e) {
			// A failure is only logged, and the map keeps whatever was added before it.
			log.error("Errore in reperimento estremi fatture da riscaricare per riallineamento archivi: " + e);
		}
	}
	
	/**
	 * Metodo che reperisce la data di attivazione del documentale
	 * @return data attivazione in formato BigDecimal contenente la data in formato ISO
	 */
	@SneakyThrows
	private BigDecimal retrieveActivationPdfDate() {
		// Returns null when FTPSET55F has no row for the selected firm. Otherwise it returns its
		// DOCDTFPE.
		BigDecimal activationDate = null;
		String sql = new StringBuilder("SELECT DOCDTFPE FROM ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(SettingsUtils.getFirmClause())
				.toString();
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				activationDate = rs.getBigDecimal("DOCDTFPE");
			}
		} catch (SQLException e) {
			// An SQL failure also returns null, which the date focus check treats as "no match"
			// and so disables the PDF dialog button.
			log.error("Errore nel reperimento della data di attivazione del documentale: " + e + ", causata da " + sql);
		}
		return activationDate;
	}
	
	/**
	 * Metodo che salva la data odierna nel campo DTCONTV8 del file FTPSET55F
	 * @throws SQLException in caso di errore nell'aggiornamento
	 */
	@SneakyThrows
	private void updateRialEstremi() throws SQLException {
		// Today's ISO date with the dashes removed gives a yyyyMMdd number, written to the
		// selected firm's row of FTPSET55F.
		BigDecimal activationDate = new BigDecimal(LocalDate.now().toString().replace("-", ""));	
		// Updates every row the firm clause matches. With no matching row nothing changes and no
		// error is raised, yet the caller still disables the button.
		String sql = new StringBuilder("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(" SET DTCONTV8 = ?")
				.append(SettingsUtils.getFirmClause())
				.toString();			
		try (PreparedStatement updatePs = StatementFactory.newPreparedStatement(sql)) {
			updatePs.setBigDecimal(1, activationDate);
			updatePs.executeUpdate();
		}
	}
}
