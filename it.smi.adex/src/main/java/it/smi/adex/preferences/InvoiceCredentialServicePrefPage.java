/*
 * Preference page for two pairs of invoice-transmission credentials, one used with the
 * FORNITORE_ESTERNO provider and one with DISCOVERY_XChange. loadWidget binds the XWT widgets by
 * name. getPreference reads the firm's settings row into a map, keeping each password as raw blob
 * bytes, and loadData decrypts those bytes with Aes into the text fields. On save, setPreference
 * copies the trimmed field values back into a map, and saveData encrypts the passwords and either
 * updates or inserts the FTPSET55F row depending on justHaveRecord. Each test button checks its
 * own pair against the matching provider and reports the result in a message box.
 */
package it.smi.adex.preferences;

import it.smi.adex.jobs.WSCSelector;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.adexutils.SettingsUtils.FatturaServiceProviderType;
import it.smi.adex.views.SendReceiveView;
import it.smi.palmax.crypt.symmetric.aes.Aes;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Pagina delle preferenze che gestisce l'inserimento di user e password per la
 * trasmissione delle fatture elettroniche
 * 
 */
public class InvoiceCredentialServicePrefPage extends AdexPreferencePage {

	private static final Logger log = Logger
			.getLogger(SendReceiveView.class);
	
	/**
	 * Shown by testConnection; connectionErrorMessage also serves as the prefix when an
	 * exception's text is appended.
	 */
	private final String connectionTestSuccess = "Connessione al servizio di trasmissione eseguita con successo.";
	private final String connectionErrorMessage = "Impossibile connettersi al servizio di trasmissione.\nContattare l'amministratore.";
	
	private Composite contents;
	private Text userText;
	private Text passwordText;
	private Button testConnectionButton;
	private Text userXCText;
	private Text passwordXCText;
	private Button testXCConnectionButton;

	@Override
	protected Control createContents(Composite parent) {
		super.createContents(parent);

		return parent;
	}

	@Override
	protected void addListener() {
		addButtonListener();
	}

	private void addButtonListener() {
		// Each button tests the text currently typed in its own pair of fields, so credentials can
		// be checked before they are saved.
		testConnectionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				testConnection(FatturaServiceProviderType.FORNITORE_ESTERNO,
						userText.getText(), passwordText.getText());
			}
		});
		testXCConnectionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				testConnection(FatturaServiceProviderType.DISCOVERY_XChange,
						userXCText.getText(), passwordXCText.getText());
			}
		});
	}

	/**
	 * Gets the client for the provider from WSCSelector and asks it to log in; because the message
	 * box opens in finally, the user sees a result for success, refusal and any exception alike.
	 */
	private void testConnection(final FatturaServiceProviderType provider,
			String user, String password) {
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(),
				SWT.ICON_INFORMATION | SWT.OK);
		mb.setText("Test connessione servizio di trasmissione");
		try {
			Boolean isOk = null;
			isOk = WSCSelector.getWSC(provider).testConnection(user, password);

			if (isOk) {
				mb.setMessage(connectionTestSuccess);
				log.debug("Login effettuato");
			} else {
				mb.setMessage(connectionErrorMessage);
				log.debug("Login non riuscito");
			}
		} catch (Exception e) {
			String text = connectionErrorMessage + "\n" + e.getMessage();
			// The cause's message is concatenated directly after the exception message, with no
			// separator between them.
			if (e.getCause() != null && e.getCause().getMessage() != null)
				text = text.concat(e.getCause().getMessage());
			mb.setMessage(text);
			e.printStackTrace();
		} finally {
			mb.open();
		}
	}

	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) InvoiceCredentialServicePrefPage.class;
	}

	/**
	 * Each name must match an element in the page's XWT layout; a name that is not found leaves
	 * its field null.
	 */
	@Override
	protected void loadWidget(Control prefPageControl) {
		contents = (Composite) XWT
				.findElementByName(prefPageControl, "prefPageComp");
		userText = (Text) XWT.findElementByName(prefPageControl, "user");
		passwordText = (Text) XWT.findElementByName(prefPageControl, "passwd");
		testConnectionButton = (Button) XWT.findElementByName(prefPageControl,
				"connTest");

		userXCText = (Text) XWT.findElementByName(prefPageControl, "userXC");
		passwordXCText = (Text) XWT.findElementByName(prefPageControl,
				"passwdXC");
		testXCConnectionButton = (Button) XWT.findElementByName(
				prefPageControl, "connTestXC");

	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// The map is filled from the database first; a field whose key is absent (no settings row)
		// keeps its current text.
		getPreference(originalMap);
		if (originalMap.containsKey("SETUSER"))
			userText.setText(originalMap.get("SETUSER").toString());
		// A key whose value is null comes from a NULL blob column and clears the field; the else
		// belongs to the inner if, so decryption runs only on non-null bytes, and the decrypted
		// text is trimmed.
		if (originalMap.containsKey("SETPWDB"))
			if (originalMap.get("SETPWDB") == null)
				passwordText.setText("");
			else
				passwordText.setText(new String(Aes.decrypt((byte[]) originalMap
						.get("SETPWDB"))).trim());

		if (originalMap.containsKey("SETUSERF"))
			userXCText.setText(originalMap.get("SETUSERF").toString());
		if (originalMap.containsKey("SETPWDBF"))
			if (originalMap.get("SETPWDBF") == null)
				passwordXCText.setText("");
			else
				passwordXCText
						.setText(new String(Aes
								.decrypt((byte[]) originalMap.get("SETPWDBF")))
								.trim());
	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet rs = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			// Only the first row returned by the settings query is read; trim is called directly,
			// so both user columns are expected to be non-null.
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());

			if (rs.next()) {
				originalMap.put("SETUSER", rs.getString("SETUSER").trim());
				Blob pwdBlb = rs.getBlob("SETPWDB");
				if (pwdBlb != null) {
					// Blob positions are 1-based, so getBytes(1, length) copies the whole blob.
					originalMap.put("SETPWDB",
							pwdBlb.getBytes(1, (int) pwdBlb.length()));
				} else {
					originalMap.put("SETPWDB", null);

				}

				originalMap.put("SETUSERF", rs.getString("SETUSERF").trim());
				Blob xcPwdBlb = rs.getBlob("SETPWDBF");
				if (xcPwdBlb != null) {
					originalMap.put("SETPWDBF",
							xcPwdBlb.getBytes(1, (int) xcPwdBlb.length()));
				} else {
					originalMap.put("SETPWDBF", null);

				}

			}

		} catch (SQLException e) {
			// The error is only printed; any keys already put stay in the map, so loadData shows
			// whatever was read before the failure.
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs, readSt);
		}
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		updateMap.put("SETUSER", userText.getText().trim());
		// A blank password is stored as null, so saveData writes SQL NULL instead of encrypting an
		// empty string, and a reload then shows an empty field.
		updateMap.put("SETPWDB", passwordText.getText().trim().isEmpty() ? null
				: passwordText.getText().trim());

		updateMap.put("SETUSERF", userXCText.getText().trim());
		updateMap.put("SETPWDBF",
				passwordXCText.getText().trim().isEmpty() ? null
						: passwordXCText.getText().trim());
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		PreparedStatement st = null;
		ResultSet rs = null;

		// The insert supplies CDDITTA as a literal from the selected firm, while the update limits
		// itself to that firm through getFirmClause.
		String insertQuery = "INSERT INTO "
				+ SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") + "(" + "SETUSER"
				+ "," + "SETPWDB" + "," + "SETUSERF" + "," + "SETPWDBF" + ","
				+ "CDDITTA" + ") VALUES(?,?,?,?, '"
				+ SettingsUtils.getSelectedFirm() + "')";

		StringBuilder updateQuery = new StringBuilder("UPDATE ");
		updateQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		updateQuery.append(" SET ");
		updateQuery.append("SETUSER").append(" = ? ,");
		updateQuery.append("SETPWDB").append(" = ? ,");
		updateQuery.append("SETUSERF").append(" = ? ,");
		updateQuery.append("SETPWDBF").append(" = ? ");
		updateQuery.append(SettingsUtils.getFirmClause());

		try {
			// justHaveRecord decides between update and insert; both statements list the same four
			// columns in the same order, so one binding sequence serves both.
			if (justHaveRecord()) {
				st = StatementFactory.newPreparedStatement(updateQuery
						.toString());
			} else {
				st = StatementFactory.newPreparedStatement(insertQuery);
			}

			// The pre-incremented counter gives SETUSER index 1, SETPWDB 2, SETUSERF 3 and
			// SETPWDBF 4, and it advances even when setNull is used.
			int i = 0;
			st.setString(++i, updateMap.get("SETUSER").toString());
			// The password text is encrypted to bytes with Aes.encrypt and passed as a blob
			// stream; loadData reverses this with Aes.decrypt.
			if (updateMap.get("SETPWDB") == null)
				st.setNull(++i, Types.BLOB);
			else
				st.setBlob(
						++i,
						new ByteArrayInputStream(Aes.encrypt(updateMap.get(
								"SETPWDB").toString())));

			st.setString(++i, updateMap.get("SETUSERF").toString());
			if (updateMap.get("SETPWDBF") == null)
				st.setNull(++i, Types.BLOB);
			else
				st.setBlob(
						++i,
						new ByteArrayInputStream(Aes.encrypt(updateMap.get(
								"SETPWDBF").toString())));

			st.execute();
		} catch (SQLException e) {
			// Failures are printed and reported to the user in a message box.
			e.printStackTrace();
			MessageBox mb = new MessageBox(Display.getCurrent()
					.getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("Salvataggio credenziali");
			mb.setMessage("Impossibile salvare le credenziali.\n"
					+ e.getMessage());
			mb.open();
		} finally {
			StatementFactory.close(rs, st);
		}
	}

}
