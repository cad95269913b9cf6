package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Pagina delle preferenze che gestisce i percorsi dei file da salvare per l'IVA
 * 
 *
 */
public class ImmediateVatDataSettingsPrefPage extends AdexPreferencePage {

	private Composite contents;
	private Text windowsPathTxt;
	private Text linuxPathTxt;
	private Text osxPathTxt;
	private Button winDirectoryPath;
	private Button linuxDirectoryPath;
	private Button osxDirectoryPath;

	private static final Logger log = Logger.getLogger(ImmediateVatDataSettingsPrefPage.class);

	@Override
	protected Control createContents(Composite parent) {
		// The fields enabled below are assigned only in loadWidget, so this call must have run it
		// before they are used.
		super.createContents(parent);

		// Fare in modo che di default siano abilitati per tutti gli utenti.
		windowsPathTxt.setEnabled(true);
		linuxPathTxt.setEnabled(true);
		osxPathTxt.setEnabled(true);
		winDirectoryPath.setEnabled(true);
		linuxDirectoryPath.setEnabled(true);
		osxDirectoryPath.setEnabled(true);

		return parent;
	}

	@Override
	protected void addListener() {
		addButtonListener();
	}

	/**
	 * The three listeners are identical except for the text field they read from and write to.
	 */
	private void addButtonListener() {
		winDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display
						.getCurrent().getActiveShell());

				// Set the initial filter path according
				// to anything they've selected or typed in
				dlg.setFilterPath(windowsPathTxt.getText());

				// Change the title bar text
				dlg.setText(Messages.selezionadirectory);

				// Now open the dialog and wait for it to return
				String dir = dlg.open();
				// DirectoryDialog.open returns null when the dialog is cancelled, so the typed
				// path is kept.
				if (dir != null) {
					// The user selected a directory.
					// Update the filename text box.
					windowsPathTxt.setText(dir);
				}
			}
		});

		linuxDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display
						.getCurrent().getActiveShell());

				// Set the initial filter path according
				// to anything they've selected or typed in
				dlg.setFilterPath(linuxPathTxt.getText());

				// Change the title bar text
				dlg.setText(Messages.selezionadirectory);

				// Now open the dialog and wait for it to return
				String dir = dlg.open();
				if (dir != null) {
					// The user selected a directory.
					// Update the filename text box.
					linuxPathTxt.setText(dir);
				}
			}
		});

		osxDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display
						.getCurrent().getActiveShell());

				// Set the initial filter path according
				// to anything they've selected or typed in
				dlg.setFilterPath(osxPathTxt.getText());

				// Change the title bar text
				dlg.setText(Messages.selezionadirectory);

				// Now open the dialog and wait for it to return
				String dir = dlg.open();
				if (dir != null) {
					// The user selected a directory.
					// Update the filename text box.
					osxPathTxt.setText(dir);
				}
			}
		});
	}

	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) ImmediateVatDataSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		contents = (Composite) XWT
				.findElementByName(prefPageControl, "prefPageComp");
		windowsPathTxt = (Text) XWT.findElementByName(prefPageControl,
				"windowsPath");
		linuxPathTxt = (Text) XWT.findElementByName(prefPageControl,
				"linuxPath");
		osxPathTxt = (Text) XWT.findElementByName(prefPageControl, "osxPath");
		winDirectoryPath = (Button) XWT.findElementByName(prefPageControl,
				"winButton");
		linuxDirectoryPath = (Button) XWT.findElementByName(prefPageControl,
				"linuxButton");
		osxDirectoryPath = (Button) XWT.findElementByName(prefPageControl,
				"osxButton");
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// The map is refilled from the settings row first. If there is no row, the keys stay
		// absent and the text fields keep their current content.
		getPreference(originalMap);
		if (originalMap.containsKey("WINPATHS"))
			windowsPathTxt.setText(originalMap.get("WINPATHS").toString());
		if (originalMap.containsKey("LINPATHS"))
			linuxPathTxt.setText(originalMap.get("LINPATHS").toString());
		if (originalMap.containsKey("OSXPATHS"))
			osxPathTxt.setText(originalMap.get("OSXPATHS").toString());
	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet rs = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());

			// Only the first row of the settings query is read. With no row, nothing is put into
			// the map.
			if (rs.next()) {
				originalMap.put("WINPATHS", rs.getString("WINPATHS").trim());
				originalMap.put("LINPATHS", rs.getString("LINPATHS").trim());
				originalMap.put("OSXPATHS", rs.getString("OSXPATHS").trim());
			}

		} catch (SQLException e) {
			// The error is only logged, so the page then shows whatever the map already held.
			log.error("Errore nel reperimento delle informazioni dal file: "
					+ e);
		} finally {
			StatementFactory.close(rs, readSt);
		}
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		// Paths are trimmed here and on read, so a blank field is stored as an empty string.
		updateMap.put("WINPATHS", windowsPathTxt.getText().trim());
		updateMap.put("LINPATHS", linuxPathTxt.getText().trim());
		updateMap.put("OSXPATHS", osxPathTxt.getText().trim());
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		PreparedStatement st = null;
		ResultSet rs = null;

		// The new row gets CDDITTA set to the selected firm, while the update is limited by the
		// firm clause. This keeps both statements working on the same firm's row.
		String insertQuery = "INSERT INTO "
				+ SqlLibrary.getInstance().getFileLibraryName("FTPSET55F") + "(" + "WINPATHS"
				+ "," + "LINPATHS" + "," + "OSXPATHS" + "," + "CDDITTA"
				+ ") VALUES(?,?,?, '" + SettingsUtils.getSelectedFirm() + "')";
		StringBuilder updateQuery = new StringBuilder("UPDATE ");
		updateQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		updateQuery.append(" SET ");
		updateQuery.append("WINPATHS").append(" = ? ,");
		updateQuery.append("LINPATHS").append(" = ? ,");
		updateQuery.append("OSXPATHS").append(" = ? ");
		updateQuery.append(SettingsUtils.getFirmClause());

		try {
			// Both statements list WINPATHS, LINPATHS and OSXPATHS in the same order, so the
			// parameter indexes 1 to 3 bind correctly whichever one is chosen.
			if(justHaveRecord()){
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
			}else{
				st = StatementFactory.newPreparedStatement(insertQuery);
			}
			st.setString(1, updateMap.get("WINPATHS").toString());
			st.setString(2, updateMap.get("LINPATHS").toString());
			st.setString(3, updateMap.get("OSXPATHS").toString());
			st.execute();

		} catch (SQLException e) {
			log.error("Errore durante il salvataggio dei dati: "
					+ e);
			saveFailed = true;
			MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
		} finally {
			StatementFactory.close(rs, st);
		}
	}

}
