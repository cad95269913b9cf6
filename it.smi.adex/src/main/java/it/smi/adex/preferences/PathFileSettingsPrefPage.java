/*
 * Edits per-firm base directories for Windows, Linux and macOS on one preference page, together
 * with a choice of what happens after a PDF is created. The three paths live in a database table
 * row keyed by the selected firm. getPreference reads them into a map, loadData copies that map
 * into the text fields, and setPreference copies the trimmed field texts back into an update map.
 * saveData then writes that map with an UPDATE when justHaveRecord() is true, or an INSERT
 * otherwise. The after-PDF choice is kept apart, as the integer afterPdfCreate in an Eclipse
 * instance-scope preference store, and both performApply and performOk write it. Each browse
 * button opens a directory chooser that fills the path field for its platform.
 */
package it.smi.adex.preferences;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * <h2>Pagina Impostazioni-percorsi file</h2>
 */
public class PathFileSettingsPrefPage extends AdexPreferencePage {

	/**
	 * Root composite, found by name in loadWidget and returned by getWidgetComposite; it is null
	 * until loadWidget runs.
	 */
	private Composite contents;
	/**
	 * Path fields, found by name in loadWidget; each one is filled by the browse button for the
	 * same platform.
	 */
	private Text windowsPathLITxt;
	private Text linuxPathLITxt;
	private Text osxPathLITxt;

	private Button winDirectoryPath;
	private Button linuxDirectoryPath;
	private Button osxDirectoryPath;
	/**
	 * Choices for afterPdfCreate: btnOpenViewer stands for 0, btnOpenFolder for 1 and btnDontOpen
	 * for 2.
	 */
	private Button btnDontOpen;
	private Button btnOpenFolder;
	private Button btnOpenViewer;

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		// Each call builds a new store over the instance scope node "it.smi.adex". So
		// afterPdfCreate is kept in Eclipse instance preferences, not in the database table that
		// holds the paths.
		return new ScopedPreferenceStore(InstanceScope.INSTANCE, "it.smi.adex");
	}

	@Override
	protected Control createContents(Composite parent)
	{
		// The widget fields used below are null until loadWidget has assigned them, so this code
		// relies on super.createContents having done that first.
		super.createContents(parent);

		windowsPathLITxt.setEnabled(true);
		linuxPathLITxt.setEnabled(true);
		osxPathLITxt.setEnabled(true);
		winDirectoryPath.setEnabled(true);
		linuxDirectoryPath.setEnabled(true);
		osxDirectoryPath.setEnabled(true);

		// A stored 1, for example, selects only btnOpenFolder. A value outside 0 to 2 leaves all
		// three unselected, and a later apply then stores 2, because neither of the first two is
		// selected.
		int open = getPreferenceStore().getInt("afterPdfCreate");
		btnOpenViewer.setSelection( open==0 );
		btnOpenFolder.setSelection( open==1 );
		btnDontOpen.setSelection( open==2 );

		// Returns the parent that was passed in, not a new control.
		return parent;

	}


	@Override
	protected void performApply() {

		// Checks viewer first, then folder; anything else, including no selection at all, becomes
		// 2. The store is written before delegating to the superclass.
		int open;
		if (btnOpenViewer.getSelection())
		{
			open = 0;
		}
		else if (btnOpenFolder.getSelection())
		{
			open = 1;
		}
		else
		{
			open = 2;
		}
		getPreferenceStore().setValue("afterPdfCreate", open);

		super.performApply();
	}

	@Override
	public boolean performOk()
	 {
		// Same 0/1/2 mapping as performApply, so pressing OK stores the choice too; the value is
		// set before super.performOk runs.
		int open;
		if (btnOpenViewer.getSelection())
		{
			open = 0;
		}
		else if (btnOpenFolder.getSelection())
		{
			open = 1;
		}
		else
		{
			open = 2;
		}
		getPreferenceStore().setValue("afterPdfCreate", open);
		return super.performOk();
	}

	@Override
	protected void addListener() {

		winDirectoryPath.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The chooser opens in the directory currently typed in the field. A null result
				// means the dialog was cancelled, and the field keeps its text.
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(windowsPathLITxt.getText());
				dlg.setText("Seleziona directory...");
				String dir = dlg.open();
				if (dir != null)
				{
					windowsPathLITxt.setText(dir);
				}
			}
		});

		linuxDirectoryPath.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Same as the Windows listener, but reads and fills the Linux field.
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(linuxPathLITxt.getText());
				dlg.setText("Seleziona directory...");
				String dir = dlg.open();
				if (dir != null)
				{
					linuxPathLITxt.setText(dir);
				}
			}
		});

		osxDirectoryPath.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Same again, for the macOS field.
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(osxPathLITxt.getText());
				dlg.setText("Seleziona directory...");
				String dir = dlg.open();
				if (dir != null)
				{
					osxPathLITxt.setText(dir);
				}
			}
		});
	}

	/**
	 * Gets the preference page xtw name.
	 *
	 * @return the preference page xtw name
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) PathFileSettingsPrefPage.class;
	}

	/**
	 * Load widget.
	 *
	 * @param prefPageControl
	 *            the pref page control
	 */
	@Override
	protected void loadWidget(Control prefPageControl) {
		// Every name here must match an element in the page's XWT layout.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");

		windowsPathLITxt = (Text) XWT.findElementByName(prefPageControl, "windowsPath");
		linuxPathLITxt = (Text) XWT.findElementByName(prefPageControl, "linuxPath");
		osxPathLITxt = (Text) XWT.findElementByName(prefPageControl, "osxPath");
		winDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "winButton");
		linuxDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "linuxButton");
		osxDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "osxButton");

		btnOpenViewer = (Button) XWT.findElementByName(prefPageControl, "btnOpenViewer");
		btnOpenFolder = (Button) XWT.findElementByName(prefPageControl, "btnOpenFolder");
		btnDontOpen = (Button) XWT.findElementByName(prefPageControl, "btnDontOpen");
	}

	/**
	 * Gets the widget composite.
	 *
	 * @return the widget composite
	 */
	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	/**
	 * Load data.
	 *
	 * @param originalMap
	 *            the original map
	 */
	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// Fills originalMap from the database first. A key is absent when no row was found or the
		// query failed before the puts; in that case the field keeps its current text.
		getPreference(originalMap);
		if (originalMap.containsKey("LIWPATH")) {
			windowsPathLITxt.setText(originalMap.get("LIWPATH").toString());
		}

		if (originalMap.containsKey("LILPATH")) {
			linuxPathLITxt.setText(originalMap.get("LILPATH").toString());
		}

		if (originalMap.containsKey("LIOPATH")) {
			osxPathLITxt.setText(originalMap.get("LIOPATH").toString());
		}
	}

	/**
	 * Used to get the stored value for the preference.
	 *
	 * @param originalMap
	 *            the original map
	 */
	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet rs = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			// SettingsUtils.getSettingsFile() supplies the whole query text, and only the first
			// row it returns is read.
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			// Check if a record has been found
			if (rs.next()) {
				// Values are trimmed of surrounding blanks before they go into the map.
				originalMap.put("LIWPATH", rs.getString("LIWPATH").trim());
				originalMap.put("LILPATH", rs.getString("LILPATH").trim());
				originalMap.put("LIOPATH", rs.getString("LIOPATH").trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Closes the result set and the statement whether or not the query succeeded.
			StatementFactory.close(rs, readSt);
		}
	}

	/**
	 * Used to set the stored value for the preference.
	 *
	 * @param updateMap
	 *            the update map
	 */
	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		// Trimmed the same way getPreference trims, so saved values match what is read back later.
		updateMap.put("LIWPATH", windowsPathLITxt.getText().trim());
		updateMap.put("LILPATH", linuxPathLITxt.getText().trim());
		updateMap.put("LIOPATH", osxPathLITxt.getText().trim());
	}

	/**
	 * Performs the storage of preference data to file.
	 */
	@Override
	protected void saveData(Map<String, Object> updateMap) {
		PreparedStatement st = null;
		ResultSet rs = null;

		// The INSERT has three placeholders for the paths and puts the selected firm into CDDITTA
		// as a quoted literal, giving INSERT INTO TABLE(LIWPATH,LILPATH,LIOPATH,CDDITTA)
		// VALUES(?,?,?, 'firm').
		StringBuilder insertQuery = new StringBuilder("INSERT INTO ");
		insertQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		insertQuery.append("(");
		insertQuery.append("LIWPATH");
		insertQuery.append(",");
		insertQuery.append("LILPATH");
		insertQuery.append(",");
		insertQuery.append("LIOPATH");
		insertQuery.append(",");
		insertQuery.append("CDDITTA");
		insertQuery.append(")");
		insertQuery.append(" VALUES");
		insertQuery.append("(");
		insertQuery.append("?,?,?");
		insertQuery.append(",");
		insertQuery.append(" '");
		insertQuery.append(SettingsUtils.getSelectedFirm());
		insertQuery.append("'");
		insertQuery.append(")");

		// The UPDATE sets the same three columns and picks the row with the clause from
		// getFirmClause. Both statements therefore take the paths at positions 1 to 3, in the same
		// order.
		StringBuilder updateQuery = new StringBuilder("UPDATE ");
		updateQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		updateQuery.append(" SET ");
		updateQuery.append("LIWPATH");
		updateQuery.append(" = ? ");
		updateQuery.append(",");
		updateQuery.append("LILPATH");
		updateQuery.append(" = ? ");
		updateQuery.append(",");
		updateQuery.append("LIOPATH");
		updateQuery.append(" = ? ");
		updateQuery.append(SettingsUtils.getFirmClause());

		try {
			// justHaveRecord() chooses between the two statements; the bindings below fit either
			// one because the placeholders match.
			if (justHaveRecord()) { // update
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
			} else { // insert
				st = StatementFactory.newPreparedStatement(insertQuery.toString());
			}
			// Relies on setPreference having put all three keys; a missing key would throw
			// NullPointerException at toString.
			st.setString(1, updateMap.get("LIWPATH").toString());
			st.setString(2, updateMap.get("LILPATH").toString());
			st.setString(3, updateMap.get("LIOPATH").toString());
			st.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			// On failure the exception text is shown to the user.
			MessageDialog.openError(getShell(), "Errore", "Impossibile salvare i percorsi file: " + e.getMessage());

		} finally {
			StatementFactory.close(rs, st);
		}
	}

};
