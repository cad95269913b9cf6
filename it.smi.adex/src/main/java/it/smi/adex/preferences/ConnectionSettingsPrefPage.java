/*
 * Edits the proxy connection settings (host, port, login flag, user, password, NTLM flag) kept in
 * the selected firm's FTPSET55F row. loadData has getPreference fill originalMap and then the
 * widgets. setPreference reads the widgets back, and saveData binds the map into an UPDATE when
 * justHaveRecord finds the row, otherwise an INSERT. The password is stored as AES-encrypted bytes
 * in a BLOB: getPreference keeps the raw bytes, loadData decrypts them for display, and saveData
 * encrypts the plain text again. The login check box enables or disables the user, password and
 * NTLM widgets.
 */
package it.smi.adex.preferences;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.crypt.symmetric.aes.Aes;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class ConnectionSettingsPrefPage extends AdexPreferencePage {
	private Composite contents;
	private Text proxyHostTxt;
	private Text proxyPortTxt;
	private Button proxyLogChk;
	private Text proxyUserTxt;
	private Text proxyPwdTxt;
	/**
	 * A Button whose selection state is stored as the NTLM flag.
	 */
	private Button proxyNtlmTxt;

	@SuppressWarnings("unchecked")
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) ConnectionSettingsPrefPage.class;
	}

	/**
	 * SetEnable dei campi in base alla configurazione
	 */
	@Override
	protected Control createContents(Composite parent) {
		super.createContents(parent);
		// Unchecking login only disables the three widgets and keeps their values. setPreference
		// still reads them, so they are saved anyway.
		if(!proxyLogChk.getSelection()){
			proxyUserTxt.setEnabled(false);
			proxyPwdTxt.setEnabled(false);
			proxyNtlmTxt.setEnabled(false);
		}
		else{
			proxyUserTxt.setEnabled(true);
			proxyPwdTxt.setEnabled(true);
			proxyNtlmTxt.setEnabled(true);
		}
		
		return parent;
    }
	
	/**
	 * Applies the same enabling rule as createContents each time the login box is toggled.
	 */
	protected void addListener() {
		proxyLogChk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(!proxyLogChk.getSelection()){
					proxyUserTxt.setEnabled(false);
					proxyPwdTxt.setEnabled(false);
					proxyNtlmTxt.setEnabled(false);
				}
				else{
					proxyUserTxt.setEnabled(true);
					proxyPwdTxt.setEnabled(true);
					proxyNtlmTxt.setEnabled(true);
				}
			}
		});
	}
	
	@Override
	protected void loadWidget(Control prefPageControl) {
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		proxyHostTxt = (Text) XWT.findElementByName(prefPageControl, "proxyHost");
		proxyPortTxt = (Text) XWT.findElementByName(prefPageControl, "proxyPort");
		proxyLogChk = (Button) XWT.findElementByName(prefPageControl, "proxyLogin");
		proxyUserTxt = (Text) XWT.findElementByName(prefPageControl, "proxyUser");
		proxyPwdTxt = (Text) XWT.findElementByName(prefPageControl, "proxyPwd");
		proxyNtlmTxt = (Button) XWT.findElementByName(prefPageControl, "proxyNtlm");
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// When the query finds no row, getPreference adds no keys. The containsKey tests below
		// then leave every widget as it was.
		getPreference(originalMap);
		
		if (originalMap.containsKey("PRXHOST"))
			proxyHostTxt.setText(originalMap.get("PRXHOST").toString());
		if (originalMap.containsKey("PRXPORT"))
			proxyPortTxt.setText(originalMap.get("PRXPORT").toString());
		if (originalMap.containsKey("PRXLOGIN"))
			proxyLogChk.setSelection((Boolean) originalMap.get("PRXLOGIN"));
		if (originalMap.containsKey("PRXUSER"))
			proxyUserTxt.setText(originalMap.get("PRXUSER").toString());
		
		if (originalMap.containsKey("PRXPWD"))
		{
			// A present key with a null value stands for a NULL BLOB and shows an empty field.
			// Otherwise the bytes are decrypted, turned into a String with the platform default
			// charset, and trimmed.
			if (originalMap.get("PRXPWD") == null)
				proxyPwdTxt.setText("");
			else
			{
				proxyPwdTxt.setText(new String(Aes.decrypt((byte[]) originalMap.get("PRXPWD")))
					.trim());
			}
		}
		
		if (originalMap.containsKey("PRXNTLM"))
			proxyNtlmTxt.setSelection((Boolean) originalMap.get("PRXNTLM"));

		
	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet rs = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			if (rs.next()) {
							
				originalMap.put("PRXHOST", rs.getString("PRXHOST").trim());
				originalMap.put("PRXPORT", rs.getString("PRXPORT").trim());
				// Flags are read as text, and any trimmed value other than "0" counts as true.
				originalMap.put("PRXLOGIN", rs.getString("PRXLOGIN").trim().equals("0") == false);
				originalMap.put("PRXUSER", rs.getString("PRXUSER").trim());

				Blob pwdBlb = rs.getBlob("PRXPWD");
				if(pwdBlb != null)
				{
					// JDBC Blob offsets start at 1, so this reads the whole BLOB. Its length is
					// cast to int.
					originalMap.put("PRXPWD", pwdBlb.getBytes(1, (int) pwdBlb.length()));
				}
				else
				{
					originalMap.put("PRXPWD", null);
				}
				
				originalMap.put("PRXNTLM", rs.getString("PRXNTLM").trim().equals("0") == false);
				
					
			} 
			
		} catch (SQLException e) {
			// Errors are only printed, and originalMap may be left partly filled.
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs, readSt);
		}		
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		updateMap.put("PRXHOST", proxyHostTxt.getText().trim());
		updateMap.put("PRXPORT", proxyPortTxt.getText().trim());
		updateMap.put("PRXLOGIN", proxyLogChk.getSelection());
		updateMap.put("PRXUSER", proxyUserTxt.getText().trim());
		// A blank or whitespace-only password is stored as null, which saveData turns into SQL
		// NULL instead of encrypting an empty string.
		updateMap.put("PRXPWD", proxyPwdTxt.getText().trim().isEmpty() ? null : proxyPwdTxt.getText().trim());
		updateMap.put("PRXNTLM", proxyNtlmTxt.getSelection());
		
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		PreparedStatement st = null;
		ResultSet rs = null;
		StringBuilder insertQuery = new StringBuilder();
		StringBuilder updateQuery = new StringBuilder();

		insertQuery.append("INSERT INTO ");
		insertQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		insertQuery.append("(");
		
		insertQuery.append("PRXHOST");
		insertQuery.append(","); insertQuery.append("PRXPORT");
		insertQuery.append(","); insertQuery.append("PRXLOGIN");
		insertQuery.append(","); insertQuery.append("PRXUSER");
		insertQuery.append(","); insertQuery.append("PRXPWD");
		insertQuery.append(","); insertQuery.append("PRXNTLM");
		insertQuery.append(","); insertQuery.append("CDDITTA");
		insertQuery.append(") ");
		insertQuery.append("VALUES(?,?,?,?,?,?, '"+SettingsUtils.getSelectedFirm()+"')");
		
		updateQuery.append("UPDATE ");
		updateQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		updateQuery.append(" SET ");
		
		updateQuery.append("PRXHOST");
		updateQuery.append(" = ? ,"); updateQuery.append("PRXPORT");
		updateQuery.append(" = ? ,"); updateQuery.append("PRXLOGIN");
		updateQuery.append(" = ?,");  updateQuery.append("PRXUSER");
		updateQuery.append(" = ?,");  updateQuery.append("PRXPWD");
		updateQuery.append("= ? ,");  updateQuery.append("PRXNTLM");
		updateQuery.append("= ? ");
		updateQuery.append(SettingsUtils.getFirmClause());

		try {
		
				// Both statements list the six columns in the same order, so one set of bindings
				// below serves either.
				if (justHaveRecord()) {
					st = StatementFactory.newPreparedStatement(updateQuery.toString());
					
				} else {
					st = StatementFactory.newPreparedStatement(insertQuery.toString());
				}
				

				st.setString(1, updateMap.get("PRXHOST").toString());			
				st.setString(2, updateMap.get("PRXPORT").toString());						
				// The Boolean flags go back to "1"/"0", the form getPreference compares against
				// "0".
				st.setString(3, ((Boolean) updateMap.get("PRXLOGIN")) ? "1" : "0");			
				st.setString(4, updateMap.get("PRXUSER").toString());
								
				if(updateMap.get("PRXPWD") == null) {
					st.setNull(5, java.sql.Types.BLOB);	
				}
				else {
					// The plain text is encrypted and its bytes are wrapped in a stream for the
					// BLOB parameter.
					st.setBlob(5, new ByteArrayInputStream(Aes.encrypt(updateMap.get("PRXPWD").toString())));
				} 
				st.setString(6, ((Boolean) updateMap.get("PRXNTLM")) ? "1" : "0");
				st.execute();

		} catch (SQLException e) {
			e.printStackTrace();
			// The error box is parented to the page's own shell and shows the driver's message.
			MessageBox box = new MessageBox(contents.getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setMessage("Errore durante il salvataggio dei dati: " + e.getMessage());
			box.open();
		} finally {
			StatementFactory.close(rs, st);
		}		
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}	
}
