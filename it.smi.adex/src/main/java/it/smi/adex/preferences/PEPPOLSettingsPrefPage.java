/*
 * Edits one firm's settings row for the transmission service. The row holds either a service
 * provider with two user/password pairs and an identifier or, when a checkbox is ticked, three
 * per-OS folder paths. loadWidget binds the widgets by their XWT names and fills the provider
 * combo. loadData calls getPreference to copy the first query row into a map keyed by column name,
 * then copies that map into the widgets, decrypting the password blobs. setPreference copies the
 * widgets back into a map, and saveData updates or inserts the row, encrypting the passwords.
 * createContents and the checkbox listener decide which group of fields is editable.
 */
package it.smi.adex.preferences;

import it.smi.adex.ixconfiguration.ReadResources;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.adexutils.SettingsUtils.FatturaServiceProviderType;
import it.smi.adex.views.SendReceiveView;
import it.smi.ix.WebSuitePeppolConnector;
import it.smi.palmax.crypt.symmetric.aes.Aes;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PEPPOLSettingsPrefPage extends AdexPreferencePage {

	/**
	 * Logs under the SendReceiveView category, so the test-button debug messages appear there
	 * rather than under this class.
	 */
	private static final Logger log = Logger.getLogger(SendReceiveView.class);

	/**
	 * Shown only when the connection test returns true.
	 */
	private final String connectionTestSuccess = "Connessione al servizio di trasmissione eseguita con successo.";
	/**
	 * Used both for a false test result (warning dialog) and for any exception during the test
	 * (error dialog).
	 */
	private final String connectionErrorMessage = "Impossibile connettersi al servizio di trasmissione.\nContattare l'amministratore.";

	private Composite contents;
	private Combo serviceProviderCombo;
	private Text userText;
	private Text firmIdText;
	private Text passwordText;
	// XC
	private Text userXCText;
	/**
	 * Second user/password pair, stored in SETUSERF and SETPWDBF; the first pair uses SETUSERP and
	 * SETPWDBP.
	 */
	private Text passwordXCText;
	/**
	 * Checkbox saved as "1"/"0" in NOIXCHKP; its state decides whether the provider fields or the
	 * folder-path fields are enabled.
	 */
	private Button noIxButton;

	/**
	 * Folder paths per operating system, stored in WINPATHP, LINPATHP and OSXPATHP and editable
	 * only while the checkbox is ticked.
	 */
	private Text windowsPathTxt;
	private Text linuxPathTxt;
	private Text osxPathTxt;

	private Button winDirectoryPath;
	private Button linuxDirectoryPath;
	private Button osxDirectoryPath;

	private Button testConnectionButton;

	@Override
	protected Control createContents(Composite parent) {
		// Must run before the enable logic because every field read below has to hold a bound
		// widget, and the checkbox its loaded state, by the time this call returns.
		super.createContents(parent);
		// The checkbox state at this point decides which fields are enabled: checked enables the
		// three folder paths and their buttons and disables the service-provider fields, unchecked
		// does the opposite. The noIxButton listener in addListener repeats the same mapping, so the two must be
		// kept in step.
		if (!this.noIxButton.getSelection()) {
			this.serviceProviderCombo.setEnabled(true);
			this.userText.setEnabled(true);
			this.firmIdText.setEnabled(true);
			this.passwordText.setEnabled(true);
			this.testConnectionButton.setEnabled(true);
			this.userXCText.setEnabled(true);
			this.passwordXCText.setEnabled(true);
			this.windowsPathTxt.setEnabled(false);
			this.linuxPathTxt.setEnabled(false);
			this.osxPathTxt.setEnabled(false);
			this.winDirectoryPath.setEnabled(false);
			this.linuxDirectoryPath.setEnabled(false);
			this.osxDirectoryPath.setEnabled(false);
		} else {
			this.serviceProviderCombo.setEnabled(false);
			this.userText.setEnabled(false);
			this.firmIdText.setEnabled(false);
			this.passwordText.setEnabled(false);
			this.testConnectionButton.setEnabled(false);
			this.userXCText.setEnabled(false);
			this.passwordXCText.setEnabled(false);
			this.windowsPathTxt.setEnabled(true);
			this.linuxPathTxt.setEnabled(true);
			this.osxPathTxt.setEnabled(true);
			this.winDirectoryPath.setEnabled(true);
			this.linuxDirectoryPath.setEnabled(true);
			this.osxDirectoryPath.setEnabled(true);
		}
		return parent;
	}

	@Override
	protected void addListener() {
		// Needed as well as the check in createContents because SWT does not send selection events
		// for programmatic setSelection calls, so loadData's update of the checkbox never reaches
		// this listener; only user clicks do.
		this.noIxButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!PEPPOLSettingsPrefPage.this.noIxButton.getSelection()) {
					PEPPOLSettingsPrefPage.this.serviceProviderCombo.setEnabled(true);
					PEPPOLSettingsPrefPage.this.userText.setEnabled(true);
					PEPPOLSettingsPrefPage.this.firmIdText.setEnabled(true);
					PEPPOLSettingsPrefPage.this.passwordText.setEnabled(true);
					PEPPOLSettingsPrefPage.this.testConnectionButton.setEnabled(true);
					PEPPOLSettingsPrefPage.this.userXCText.setEnabled(true);
					PEPPOLSettingsPrefPage.this.passwordXCText.setEnabled(true);
					PEPPOLSettingsPrefPage.this.windowsPathTxt.setEnabled(false);
					PEPPOLSettingsPrefPage.this.linuxPathTxt.setEnabled(false);
					PEPPOLSettingsPrefPage.this.osxPathTxt.setEnabled(false);
					PEPPOLSettingsPrefPage.this.winDirectoryPath.setEnabled(false);
					PEPPOLSettingsPrefPage.this.linuxDirectoryPath.setEnabled(false);
					PEPPOLSettingsPrefPage.this.osxDirectoryPath.setEnabled(false);
				} else {
					PEPPOLSettingsPrefPage.this.serviceProviderCombo.setEnabled(false);
					PEPPOLSettingsPrefPage.this.userText.setEnabled(false);
					PEPPOLSettingsPrefPage.this.firmIdText.setEnabled(false);
					PEPPOLSettingsPrefPage.this.passwordText.setEnabled(false);
					PEPPOLSettingsPrefPage.this.testConnectionButton.setEnabled(false);
					PEPPOLSettingsPrefPage.this.userXCText.setEnabled(false);
					PEPPOLSettingsPrefPage.this.passwordXCText.setEnabled(false);
					PEPPOLSettingsPrefPage.this.windowsPathTxt.setEnabled(true);
					PEPPOLSettingsPrefPage.this.linuxPathTxt.setEnabled(true);
					PEPPOLSettingsPrefPage.this.osxPathTxt.setEnabled(true);
					PEPPOLSettingsPrefPage.this.winDirectoryPath.setEnabled(true);
					PEPPOLSettingsPrefPage.this.linuxDirectoryPath.setEnabled(true);
					PEPPOLSettingsPrefPage.this.osxDirectoryPath.setEnabled(true);
				}
			}
		});
		// Chained here so the directory and test buttons get their listeners whenever addListener
		// is called.
		addButtonListener();
	}

	private void addButtonListener() {
		this.winDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Display.getCurrent() is non-null here because selection listeners run on the UI
				// thread.
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				// Set the initial filter path according
				// to anything they've selected or typed in
				dlg.setFilterPath(PEPPOLSettingsPrefPage.this.windowsPathTxt.getText());

				// Change the title bar text
				dlg.setText("Seleziona directory...");

				// Open the Directory Dialog
				String dir = dlg.open();
				// open() returns null when the user cancels, so the field keeps its previous text.
				if (dir != null) {
					// Set the text box to the new selection
					PEPPOLSettingsPrefPage.this.windowsPathTxt.setText(dir);
				}
			}
		});
		this.linuxDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				// Set the initial filter path according
				// to anything they've selected or typed in
				dlg.setFilterPath(PEPPOLSettingsPrefPage.this.linuxPathTxt.getText());

				// Change the title bar text
				dlg.setText("Seleziona directory...");

				// Open the Directory Dialog
				String dir = dlg.open();
				if (dir != null) {
					// Set the text box to the new selection
					PEPPOLSettingsPrefPage.this.linuxPathTxt.setText(dir);
				}
			}
		});
		this.osxDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				// Set the initial filter path according
				// to anything they've selected or typed in
				dlg.setFilterPath(PEPPOLSettingsPrefPage.this.osxPathTxt.getText());

				// Change the title bar text
				dlg.setText("Seleziona directory...");

				// Open the Directory Dialog
				String dir = dlg.open();
				if (dir != null) {
					// Set the text box to the new selection
					PEPPOLSettingsPrefPage.this.osxPathTxt.setText(dir);
				}
			}
		});
		this.testConnectionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String title = "Test connessione servizio di trasmissione";
				Shell activeShell = Display.getCurrent().getActiveShell();
				try {
					// The provider comes from the stored settings through SettingsUtils, not from
					// the combo, so an unsaved change in the combo is not what gets tested.
					boolean isArxivar = ReadResources.isIXServiceProviderPeppol(SettingsUtils.getInstance()
							.getServiceProviderPEPPOL().getValue());
					// Called with the same flag before testConnection; its return value is not
					// used.
					WebSuitePeppolConnector.get(isArxivar);
					Boolean isOk = WebSuitePeppolConnector.testConnection(isArxivar);
					// Unboxing a null result throws a NullPointerException, which the catch below
					// turns into the error dialog.
					if (isOk) {
						log.debug("Login effettuato");
						MessageDialog.openInformation(activeShell, title,
								PEPPOLSettingsPrefPage.this.connectionTestSuccess);
					} else {
						log.debug("Login non riuscito");
						MessageDialog.openWarning(activeShell, title,
								PEPPOLSettingsPrefPage.this.connectionErrorMessage);
					}
				} catch (Exception ex) {
					MessageDialog.openError(activeShell, title, PEPPOLSettingsPrefPage.this.connectionErrorMessage);
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns this class as the page's XWT key; the cast is unchecked only because of the generic
	 * K.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) PEPPOLSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		// Each name must match an element in the XWT layout; an unmatched name leaves the field
		// null, and createContents then fails on it.
		this.contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		this.serviceProviderCombo = (Combo) XWT.findElementByName(prefPageControl, "serviceProvider");
		this.userText = (Text) XWT.findElementByName(prefPageControl, "user");
		this.passwordText = (Text) XWT.findElementByName(prefPageControl, "passwd");
		this.userXCText = (Text) XWT.findElementByName(prefPageControl, "userXC");
		this.passwordXCText = (Text) XWT.findElementByName(prefPageControl, "passwdXC");
		this.firmIdText = (Text) XWT.findElementByName(prefPageControl, "firmID");
		this.noIxButton = (Button) XWT.findElementByName(prefPageControl, "noIXChk");
		this.windowsPathTxt = (Text) XWT.findElementByName(prefPageControl, "windowsPath");
		this.linuxPathTxt = (Text) XWT.findElementByName(prefPageControl, "linuxPath");
		this.osxPathTxt = (Text) XWT.findElementByName(prefPageControl, "osxPath");
		this.winDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "winButton");
		this.linuxDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "linuxButton");
		this.osxDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "osxButton");
		this.testConnectionButton = (Button) XWT.findElementByName(prefPageControl, "connTest");

		// The items are the enum constant names in declaration order, so a combo index equals the
		// constant's ordinal. Both select(ordinal()) and setPreference's valueOf(getText()) rely
		// on this.
		String[] items = Arrays.stream(FatturaServiceProviderType.values()).map(Enum::name)
				.toArray(i -> new String[i]);
		this.serviceProviderCombo.setItems(items);
		this.serviceProviderCombo.select(FatturaServiceProviderType.DISCOVERY_XChange.ordinal());
	}

	/**
	 * Returns the "prefPageComp" composite found in loadWidget.
	 */
	@Override
	protected Composite getWidgetComposite() {
		return this.contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// Fills the map from the database first; each key below is present only if a row was
		// found.
		getPreference(originalMap);

		// fromValue maps the stored code back to a constant; if it throws, the combo keeps the
		// DISCOVERY_XChange selection set in loadWidget.
		if (originalMap.containsKey("SERVTRAPEP")) {
			try {
				this.serviceProviderCombo.select(FatturaServiceProviderType
						.fromValue((String) originalMap.get("SERVTRAPEP")).ordinal());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.serviceProviderCombo.select(FatturaServiceProviderType.DISCOVERY_XChange.ordinal());
		}
		if (originalMap.containsKey("SETUSERP")) {
			this.userText.setText(originalMap.get("SETUSERP").toString());
		}
		if (originalMap.containsKey("PEPPOLID")) {
			this.firmIdText.setText(originalMap.get("PEPPOLID").toString());
			// setMessage only sets hint text, so the field's value stays empty and an empty
			// PEPPOLID is saved unless the user types one.
			if (StringUtils.isEmpty(this.firmIdText.getText())) {
				this.firmIdText.setMessage(SettingsUtils.getPartitaIva());
			}
		}
		if (originalMap.containsKey("SETPWDBP")) {
			// A NULL blob column is stored in the map as null by getPreference and shown as an
			// empty field.
			if (originalMap.get("SETPWDBP") == null) {
				this.passwordText.setText("");
			} else {
				// Decrypted bytes are turned into a String with the platform default charset and
				// trimmed, matching the trimmed plain text that saveData encrypts.
				this.passwordText.setText(new String(Aes.decrypt((byte[]) originalMap.get("SETPWDBP"))).trim());
			}
		}
		if (originalMap.containsKey("SETUSERF")) {
			this.userXCText.setText(originalMap.get("SETUSERF").toString());
		}
		if (originalMap.containsKey("SETPWDBF")) {
			if (originalMap.get("SETPWDBF") == null) {
				this.passwordXCText.setText("");
			} else {
				this.passwordXCText.setText(new String(Aes.decrypt((byte[]) originalMap.get("SETPWDBF"))).trim());
			}
		}
		if (originalMap.containsKey("NOIXCHKP")) {
			// getPreference stores this key as a Boolean, so the cast unboxes it.
			this.noIxButton.setSelection((boolean) (originalMap.get("NOIXCHKP")));
		}
		if (originalMap.containsKey("WINPATHP")) {
			this.windowsPathTxt.setText(originalMap.get("WINPATHP").toString());
		}
		if (originalMap.containsKey("LINPATHP")) {
			this.linuxPathTxt.setText(originalMap.get("LINPATHP").toString());
		}
		if (originalMap.containsKey("OSXPATHP")) {
			this.osxPathTxt.setText(originalMap.get("OSXPATHP").toString());
		}
	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		// Reads only the first row of the query from SettingsUtils.getSettingsFile(); extra rows
		// are ignored, and with no row the map is left unchanged.
		Statement readSt = null;
		ResultSet rs = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			if (rs.next()) {
				String provider = rs.getString("SERVTRAPEP");
				provider = provider == null ? null : provider.trim();
				// Falls back to DISCOVERY_XChange only when both the provider and SETUSERP are
				// blank. For example, provider " " with user "" gives the default, but provider
				// null with user "abc" puts null in the map.
				if ((provider == null || provider.trim().isEmpty()) && rs.getString("SETUSERP").trim().isEmpty()) {
					provider = FatturaServiceProviderType.DISCOVERY_XChange.getValue();
				}
				originalMap.put("SERVTRAPEP", provider);
				originalMap.put("SETUSERP", rs.getString("SETUSERP").trim());
				originalMap.put("PEPPOLID", rs.getString("PEPPOLID").trim());
				// JDBC blob positions start at 1, so this copies the whole blob; its length is
				// cast to int.
				Blob pwdBlob = rs.getBlob("SETPWDBP");
				if (pwdBlob != null) {
					originalMap.put("SETPWDBP", pwdBlob.getBytes(1, (int) pwdBlob.length()));
				} else {
					originalMap.put("SETPWDBP", null);
				}
				originalMap.put("SETUSERF", rs.getString("SETUSERF").trim());
				Blob pwdBlobXC = rs.getBlob("SETPWDBF");
				if (pwdBlobXC != null) {
					originalMap.put("SETPWDBF", pwdBlobXC.getBytes(1, (int) pwdBlobXC.length()));
				} else {
					originalMap.put("SETPWDBF", null);
				}
				// Any trimmed value other than "0" counts as ticked, so "1" and " 1 " both give
				// true.
				originalMap.put("NOIXCHKP", !rs.getString("NOIXCHKP").trim().equals("0"));
				originalMap.put("WINPATHP", rs.getString("WINPATHP").trim());
				originalMap.put("LINPATHP", rs.getString("LINPATHP").trim());
				originalMap.put("OSXPATHP", rs.getString("OSXPATHP").trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Closes both objects whether or not the query failed.
			StatementFactory.close(rs, readSt);
		}
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		// Turns the combo text back into a constant and saves its stored code, not the constant
		// name; this depends on the combo items being the enum names from loadWidget.
		updateMap.put("SERVTRAPEP",
				FatturaServiceProviderType.valueOf(this.serviceProviderCombo.getText()).getValue());
		updateMap.put("SETUSERP", this.userText.getText().trim());
		updateMap.put("PEPPOLID", this.firmIdText.getText().trim());
		// A blank password becomes null, which saveData writes as SQL NULL. Otherwise the trimmed
		// plain text stays in the map until saveData encrypts it.
		updateMap.put("SETPWDBP",
				this.passwordText.getText().trim().isEmpty() ? null : this.passwordText.getText().trim());
		updateMap.put("SETUSERF", this.userXCText.getText().trim());
		updateMap.put("SETPWDBF",
				this.passwordXCText.getText().trim().isEmpty() ? null : this.passwordXCText.getText().trim());
		// Written as "1"/"0" text to match the "0" check in getPreference.
		updateMap.put("NOIXCHKP", this.noIxButton.getSelection() ? "1" : "0");
		updateMap.put("WINPATHP", this.windowsPathTxt.getText().trim());
		updateMap.put("LINPATHP", this.linuxPathTxt.getText().trim());
		updateMap.put("OSXPATHP", this.osxPathTxt.getText().trim());
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		PreparedStatement st = null;
		ResultSet rs = null;
		// The insert and update list the same ten columns in the same order, so one set of
		// parameter indices (1 to 10) serves both. The insert adds CDDITTA as a literal from
		// SettingsUtils.getSelectedFirm().
		String insertQuery = new StringBuilder("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append("(").append("SETUSERP")
				.append(",").append("SETPWDBP").append(",").append("NOIXCHKP").append(",").append("WINPATHP")
				.append(",").append("LINPATHP").append(",").append("OSXPATHP").append(",").append("PEPPOLID")
				.append(",").append("SETUSERF").append(",").append("SETPWDBF").append(",").append("SERVTRAPEP")
				.append(",").append("CDDITTA")
				.append(") VALUES(?,?,?,?,?,?,?,?,?,?, '").append(SettingsUtils.getSelectedFirm()).append("')")
				.toString();
		// Limited to the selected firm by the clause from SettingsUtils.getFirmClause().
		String updateQuery = new StringBuilder("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append(" SET ").append("SETUSERP")
				.append(" = ? ,").append("SETPWDBP").append(" = ? ,").append("NOIXCHKP").append(" = ? ,")
				.append("WINPATHP").append(" = ? ,").append("LINPATHP").append(" = ? ,").append("OSXPATHP")
				.append(" = ? ,").append("PEPPOLID").append(" = ? ,").append("SETUSERF").append(" = ? ,")
				.append("SETPWDBF").append(" = ? ,").append("SERVTRAPEP").append(" = ? ")
				.append(SettingsUtils.getFirmClause()).toString();
		try {
			// Updates when justHaveRecord() reports an existing row and inserts otherwise.
			if (justHaveRecord()) {
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
			} else {
				st = StatementFactory.newPreparedStatement(insertQuery);
			}
			// Every key bound with toString() here must be non-null; only the two passwords may be
			// null, and setPreference supplies all ten.
			st.setString(1, updateMap.get("SETUSERP").toString());
			if (updateMap.get("SETPWDBP") == null) {
				st.setNull(2, java.sql.Types.BLOB);
			} else {
				// Encrypts the plain text and binds the bytes as a blob stream; loadData reverses
				// this with Aes.decrypt.
				st.setBlob(2, new ByteArrayInputStream(Aes.encrypt(updateMap.get("SETPWDBP").toString())));
			}
			st.setString(3, updateMap.get("NOIXCHKP").toString());
			st.setString(4, updateMap.get("WINPATHP").toString());
			st.setString(5, updateMap.get("LINPATHP").toString());
			st.setString(6, updateMap.get("OSXPATHP").toString());
			st.setString(7, updateMap.get("PEPPOLID").toString());
			st.setString(8, updateMap.get("SETUSERF").toString());
			if (updateMap.get("SETPWDBF") == null) {
				st.setNull(9, java.sql.Types.BLOB);
			} else {
				st.setBlob(9, new ByteArrayInputStream(Aes.encrypt(updateMap.get("SETPWDBF").toString())));
			}
			st.setString(10, updateMap.get("SERVTRAPEP").toString());
			st.execute();
		} catch (SQLException e) {
			// The failure is reported by dialog and not rethrown, so the caller continues as if
			// the save had been done.
			e.printStackTrace();
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Impostazioni PEPPOL",
					"Impossibile salvare le impostazioni.\nContattare l'amministratore.");
		} finally {
			StatementFactory.close(rs, st);
		}
	}

}
