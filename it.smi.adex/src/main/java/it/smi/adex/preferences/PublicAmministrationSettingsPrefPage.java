/*
 * Preference page where the user either picks an e-invoicing service provider from a combo or,
 * with the check box ticked, types or browses a directory path for each of Windows, Linux and
 * macOS. loadWidget looks the widgets up by name in the XWT layout and fills the combo. loadData
 * reads the stored settings row into a map through getPreference and pushes those values into the
 * widgets. setPreference gathers the widget values into a map, and saveData writes them with an
 * UPDATE when a record already exists or an INSERT otherwise. The check box drives enableService,
 * so the combo and the path controls are never enabled together.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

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
import org.eclipse.swt.widgets.Text;

public class PublicAmministrationSettingsPrefPage extends AdexPreferencePage {
	private Composite contents;
	private Combo serviceProviderCombo;
	private Button noIxButton;
	private Text windowsPathTxt, linuxPathTxt, osxPathTxt;

	private Button winDirectoryPath, linuxDirectoryPath, osxDirectoryPath;


	@Override

	protected Control createContents(Composite parent) {
		super.createContents(parent);
		// Once the widgets hold their loaded values, this sets the enabled state to match the
		// check box; it dereferences the widget fields, so they must already be assigned when
		// super.createContents returns.
		enableService(noIxButton.getSelection());
		return parent;
	}
	
	/**
	 * With enableWS true (check box ticked) the combo is disabled and the three path fields and
	 * browse buttons are enabled; with false the reverse holds.
	 */
	private void enableService(boolean enableWS) {
		serviceProviderCombo.setEnabled(!enableWS);
		windowsPathTxt.setEnabled(enableWS);
		linuxPathTxt.setEnabled(enableWS);
		osxPathTxt.setEnabled(enableWS);
		winDirectoryPath.setEnabled(enableWS);
		linuxDirectoryPath.setEnabled(enableWS);
		osxDirectoryPath.setEnabled(enableWS);

	}


	@Override
	protected void addListener() {
		noIxButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs on every toggle, so the enabled state keeps following the check box after
				// the initial load.
				enableService(noIxButton.getSelection());
			}
		});

		addButtonListener();
	}

	private void addButtonListener() {

		winDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// The three browse handlers are identical except for their text field: the dialog
				// opens at the field's current text and writes back only a non-null result, so
				// cancelling keeps the old path.
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());

				// Set the initial directory
				dlg.setFilterPath(windowsPathTxt.getText());
				// Set the dialog title
				dlg.setText("Seleziona directory...");

				// Calling open() will open and run the dialog.
				// It will return the selected directory, or
				// null if user cancels
				String dir = dlg.open();
				if (dir != null) {
					windowsPathTxt.setText(dir);
				}
			}

		});
		
		linuxDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());

				// Set the initial directory
				dlg.setFilterPath(linuxPathTxt.getText());
				// Set the dialog title
				dlg.setText("Seleziona directory...");

				// Calling open() will open and run the dialog.
				// It will return the selected directory, or
				// null if user cancels
				String dir = dlg.open();
				if (dir != null) {
					linuxPathTxt.setText(dir);
				}
			}

		});		

		osxDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());

				// Set the initial directory
				dlg.setFilterPath(osxPathTxt.getText());
				// Set the dialog title
				dlg.setText("Seleziona directory...");

				// Calling open() will open and run the dialog.
				// It will return the selected directory, or
				// null if user cancels
				String dir = dlg.open();
				if (dir != null) {
					osxPathTxt.setText(dir);
				}
			}

		});		

		
	}



	/**
	 * @return the class type of pref page
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) PublicAmministrationSettingsPrefPage.class;
	}


	@Override
	protected void loadWidget(Control prefPageControl) {
		// Each string must match an element name in the page's XWT layout, because every field is
		// found by that name.
		contents = (Composite) XWT.findElementByName(prefPageControl,"prefPageComp");
		serviceProviderCombo = (Combo) XWT.findElementByName(prefPageControl,"serviceProvider");
		noIxButton = (Button) XWT.findElementByName(prefPageControl,"noIXChk");
		windowsPathTxt = (Text) XWT.findElementByName(prefPageControl,"windowsPath");
		linuxPathTxt = (Text) XWT.findElementByName(prefPageControl,"linuxPath");
		osxPathTxt = (Text) XWT.findElementByName(prefPageControl,"osxPath");

		winDirectoryPath =(Button) XWT.findElementByName(prefPageControl,"winButton");
		linuxDirectoryPath =(Button) XWT.findElementByName(prefPageControl,"linuxButton");
		osxDirectoryPath =(Button) XWT.findElementByName(prefPageControl,"osxButton");
		
		// The combo items are the enum constant names in declaration order, so an item index
		// equals the constant's ordinal; loadData selects by ordinal and setPreference maps the
		// text back with valueOf, and both depend on this match.
		String[] items = Arrays.stream(SettingsUtils.FatturaServiceProviderType.values())
			      .map(Enum::name)
			      .toArray(String[]::new);
		
		serviceProviderCombo.setItems(items);
		// Default selection, used until loadData replaces it.
		serviceProviderCombo.select(SettingsUtils.FatturaServiceProviderType.DISCOVERY_XChange.ordinal());

	}


	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}


	@Override
	protected void loadData(Map<String, Object> originalMap) {
		getPreference(originalMap);
		// The map holds the stored value rather than the enum name, so fromValue converts it; if
		// that throws, the trace is printed and the combo keeps its current selection.
		if(originalMap.containsKey("SERVTRAPA")) {
			try {
				serviceProviderCombo.select(SettingsUtils.FatturaServiceProviderType.fromValue((String) originalMap.get("SERVTRAPA")).ordinal());

			}catch(Exception e) {e.printStackTrace();}

		}else
			serviceProviderCombo.select(SettingsUtils.FatturaServiceProviderType.DISCOVERY_XChange.ordinal());
		
		
		if(originalMap.containsKey("NOIXCHK")) {
			// getPreference stores NOIXCHK as a Boolean, whereas setPreference writes it as the
			// string "1" or "0".
			noIxButton.setSelection((Boolean) originalMap.get("NOIXCHK"));
		}
		

		// Each path field is overwritten only when its key exists; otherwise it keeps its current
		// text.
		if(originalMap.containsKey("WINPATH"))
			windowsPathTxt.setText(originalMap.get("WINPATH").toString());
		if(originalMap.containsKey("LINPATH"))
			linuxPathTxt.setText(originalMap.get("LINPATH").toString());
		if(originalMap.containsKey("OSXPATH"))
			osxPathTxt.setText(originalMap.get("OSXPATH").toString());

	}


	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet rs = null;
		
		
		
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			// Only the first row of the settings query is read; with no rows the map is left
			// unchanged.
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());

			if (rs.next()) {

				originalMap.put("SETUSER",rs.getString("SETUSER").trim());
				originalMap.put("SETUSERF",rs.getString("SETUSERF").trim());
				// After trimming, any value except "0" counts as ticked, so "1" and "S" both give
				// true.
				boolean noIx = !rs.getString("NOIXCHK").trim().equals("0");
				originalMap.put("NOIXCHK", noIx);
				
				String provider = rs.getString("SERVTRAPA").trim();
				// The provider falls back to the DISCOVERY_XChange value only when SETUSER is
				// blank as well; for example, SERVTRAPA "" with SETUSER "ABC" keeps "", which
				// loadData then passes to fromValue.
				if((provider == null || provider.trim().isEmpty()) && rs.getString("SETUSER").trim().isEmpty())
					provider = SettingsUtils.FatturaServiceProviderType.DISCOVERY_XChange.getValue();
				
				originalMap.put("SERVTRAPA", provider);
				
				originalMap.put("WINPATH",rs.getString("WINPATH").trim());
				originalMap.put("LINPATH",rs.getString("LINPATH").trim());
				originalMap.put("OSXPATH",rs.getString("OSXPATH").trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// The page can't be confirmed, so the unread settings are not overwritten.
			setErrorMessage("Errore nella lettura delle impostazioni: " + e.getMessage());
			setValid(false);
			return;
		} finally {
			// Runs on both the normal path and the early return from the catch, so the result set
			// and statement are always closed.
			StatementFactory.close(rs,readSt);
		}		

	}


	@Override
	protected void setPreference(Map<String, Object> updateMap) {

		// Encodes the check box as "1" or "0", the inverse of the decoding in getPreference.
		updateMap.put("NOIXCHK",noIxButton.getSelection() ? "1" : "0");
		// valueOf works on the combo text because the items are enum names; getValue then gives
		// the form that is stored in the table.
		updateMap.put("SERVTRAPA",SettingsUtils.FatturaServiceProviderType.valueOf(serviceProviderCombo.getText()).getValue());
		updateMap.put("WINPATH",windowsPathTxt.getText().trim());
		updateMap.put("LINPATH",linuxPathTxt.getText().trim());
		updateMap.put("OSXPATH",osxPathTxt.getText().trim());
	}


	@Override
	protected void saveData(Map<String, Object> updateMap) {
		PreparedStatement st = null;
		ResultSet rs = null;

	    // The firm code is written straight into the VALUES list, which leaves five placeholders
	    // in column order: NOIXCHK, WINPATH, LINPATH, OSXPATH, SERVTRAPA.
	    String insertQuery =
		        new StringBuilder("INSERT INTO ")
	            .append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
		        .append("(").append("NOIXCHK").append(",").append("WINPATH")
		     	.append(",").append("LINPATH").append(",").append("OSXPATH")
		        .append(",").append("SERVTRAPA")
		      	.append(",").append("CDDITTA")
		        .append(") VALUES(?,?,?,?,?, '").append(SettingsUtils.getSelectedFirm()).append("')")
		        .toString();


	    // The SET placeholders follow the same column order as the insert, so the binding code
	    // below serves both statements; the firm clause limits the update to the selected firm.
	    String updateQuery = 
	    		new StringBuilder("UPDATE ")
	            .append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
	            .append(" SET ")
	            .append("NOIXCHK").append(" = ?")
	            .append(",").append("WINPATH").append(" = ? ")
	            .append(",").append("LINPATH").append(" = ? ")
	            .append(",").append("OSXPATH").append(" = ? ")
	            .append(",").append("SERVTRAPA").append(" = ?")
	            .append(SettingsUtils.getFirmClause())
	            .toString();
	    
	    try {
			// justHaveRecord chooses between updating the existing row and inserting a new one.
			if (justHaveRecord()) {
				st = StatementFactory.newPreparedStatement(updateQuery
						.toString());
			} else {
				st = StatementFactory.newPreparedStatement(insertQuery);
				

			}
			// Pre-incrementing gives JDBC's 1-based indexes 1 to 5; each key must be present in
			// updateMap, which setPreference ensures.
			int i = 0;
			
			st.setString(++i, updateMap.get("NOIXCHK").toString());
			st.setString(++i, updateMap.get("WINPATH").toString());
			st.setString(++i, updateMap.get("LINPATH").toString());
			st.setString(++i, updateMap.get("OSXPATH").toString());
			st.setString(++i, updateMap.get("SERVTRAPA").toString());
			
			st.execute();
			
		} catch (SQLException e) {
			e.printStackTrace();
			// On failure the user sees an error dialog and the method returns; the finally block
			// still closes the statement.
			MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
			return;
		} finally {
			StatementFactory.close(rs,st);
		}
		

	}


}
