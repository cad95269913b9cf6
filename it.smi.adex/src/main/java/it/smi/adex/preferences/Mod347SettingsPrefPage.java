/*
 * Edits the three directory paths, one each for Windows, Linux and macOS, kept in the FTPSET55F
 * settings row for the selected firm. loadWidget looks the text fields and browse buttons up by
 * name in the XWT layout, and createContents and the listeners use them afterwards. getPreference
 * reads the row into a map and loadData fills the fields from it. setPreference reads the trimmed
 * field text back into a map, and saveData writes it with an UPDATE or an INSERT when the page is
 * dirty, then asks SettingsUtils to refresh. countMessagePref decides whether the success dialog
 * is shown in saveData or in performApply.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * unchecked covers the cast to Class<K> in getPreferencePageXtwName.
 */
@SuppressWarnings({"unchecked", "static-access"})
public class Mod347SettingsPrefPage extends AdexPreferencePage {

	private static final Logger log = Logger.getLogger(Mod347SettingsPrefPage.class);
	private Composite contents;
	private Text windowsPathTxt;
	private Text linuxPathTxt;
	private Text osxPathTxt;
	private Button winDirectoryPath;
	private Button linuxDirectoryPath;
	private Button osxDirectoryPath;
	// Holds what visualizzaMessPref(1) returned on the last successful save, or 0 after a failure;
	// 1 shows the success dialog in saveData, and any value above 1 shows it in performApply.
	private int countMessagePref;

	@Override
	protected Control createContents(Composite parent) {
		// The widget fields have to be set by the time super.createContents returns, because all
		// six are enabled right after it with no condition.
		super.createContents(parent);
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

	private void addButtonListener() {
		// Each browse button feeds its paired text field: winDirectoryPath to Windows,
		// linuxDirectoryPath to Linux, osxDirectoryPath to macOS.
		winDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
			    // Set the initial filter path according 
			    // to anything they've selected or typed in
			    dlg.setFilterPath(windowsPathTxt.getText());
			    
			    // Change the title bar text
			    dlg.setText(Messages.selezionadirectory);
			    
			    // Calling open() will open and run the dialog.
			    // It will return the selected directory, or
			    // null if user cancels
			    String dir = dlg.open();
			    if (dir != null) {
			        // Set the text box to the new selection
			    	windowsPathTxt.setText(dir);
			    }
			}
		});
		linuxDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
 			public void widgetSelected(SelectionEvent e) {
			    DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
			    // Set the initial filter path according 
			    // to anything they've selected or typed in
			    dlg.setFilterPath(linuxPathTxt.getText());
			    
			    // Change the title bar text
			    dlg.setText(Messages.selezionadirectory);
			    
			    // Calling open() will open and run the dialog.
			    // It will return the selected directory, or
			    // null if user cancels
			    String dir = dlg.open();
			    if (dir != null) {
			        // Set the text box to the new selection
			    	linuxPathTxt.setText(dir);
			    }
			}
		});
		osxDirectoryPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
			    // Set the initial filter path according 
			    // to anything they've selected or typed in
			    dlg.setFilterPath(osxPathTxt.getText());
			    
			    // Change the title bar text
			    dlg.setText(Messages.selezionadirectory);
			    
			    // Calling open() will open and run the dialog.
			    // It will return the selected directory, or
			    // null if user cancels
			    String dir = dlg.open();
			    if (dir != null) {
			        // Set the text box to the new selection
			    	osxPathTxt.setText(dir);
			    }
			}
		});
		
	}

	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) Mod347SettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		// Element names have to match those in the page layout, and the fields set here are
		// dereferenced later by createContents and the listeners.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		windowsPathTxt = (Text) XWT.findElementByName(prefPageControl, "windowsPath");
		linuxPathTxt = (Text) XWT.findElementByName(prefPageControl, "linuxPath");
		osxPathTxt = (Text) XWT.findElementByName(prefPageControl, "osxPath");
		winDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "winButton");
		linuxDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "linuxButton");
		osxDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "osxButton");
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// Fills originalMap first, so the checks below normally find all three keys; after an
		// SQLException none are added and the fields keep their current text.
		getPreference(originalMap);
		if (originalMap.containsKey("WIN347")) {
			windowsPathTxt.setText(originalMap.get("WIN347").toString());
		}
		if (originalMap.containsKey("LIN347")) {
			linuxPathTxt.setText(originalMap.get("LIN347").toString());
		}
		if (originalMap.containsKey("OSX347")) {
			osxPathTxt.setText(originalMap.get("OSX347").toString());
		}
	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		// Statement and result set are closed by try-with-resources, and only the first row is
		// read.
		try (final PreparedStatement readPs = StatementFactory.newReadOnlyPreparedStatement(SettingsUtils.getSettingsFile());
				final ResultSet rs = readPs.executeQuery();) {
			if (rs.next()) {
				// Column values are trimmed before going into the map.
				originalMap.put("WIN347", rs.getString("WIN347").trim());
				originalMap.put("LIN347", rs.getString("LIN347").trim());
				originalMap.put("OSX347", rs.getString("OSX347").trim());
			} else {
				// With no row yet, all three paths start empty.
				originalMap.put("WIN347", "");
				originalMap.put("LIN347", "");
				originalMap.put("OSX347", "");
			}
		} catch (final SQLException e) {
			// Only the exception text is logged, and the map may be left without the three keys.
			log.error(new StringBuilder("Errore nel reperimento delle informazioni dal file: ").append(e)
					.toString());
		}
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		// Leading and trailing spaces typed into the fields are dropped before saving.
		updateMap.put("WIN347", windowsPathTxt.getText().trim());
		updateMap.put("LIN347", linuxPathTxt.getText().trim());
		updateMap.put("OSX347", osxPathTxt.getText().trim());
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		// The INSERT takes the three paths as parameters and writes CDDITTA from the selected firm
		// as a literal in the SQL text.
		final String insertQuery = new StringBuilder("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append("(").append("WIN347").append(",").append("LIN347").append(",").append("OSX347")
				.append(",").append("CDDITTA").append(") VALUES(?,?,?, '").append(SettingsUtils.getSelectedFirm())
				.append("')").toString();
		// The UPDATE sets the same three columns in the same order, limited by the firm clause
		// from SettingsUtils, so the bindings below fit either statement.
		final String updateQuery = new StringBuilder("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(" SET ").append("WIN347").append(" = ?, ").append("LIN347").append(" = ?, ")
				.append("OSX347").append(" = ?")
				.append(SettingsUtils.getFirmClause()).toString();
		// i is pre-incremented, so WIN347, LIN347 and OSX347 bind to parameters 1, 2 and 3.
		int i = 0;
		// Nothing is written unless isDirty() reports a change.
		if (isDirty()) {
			try (final PreparedStatement ps = StatementFactory
					.newPreparedStatement(justHaveRecord() ? updateQuery.toString() : insertQuery.toString());) {
				ps.setString(++i, updateMap.get("WIN347").toString());
				ps.setString(++i, updateMap.get("LIN347").toString());
				ps.setString(++i, updateMap.get("OSX347").toString());
				ps.execute();
				// Reached only after execute succeeds; an SQLException jumps to the catch and
				// skips the refresh.
				SettingsUtils.getInstance().refreshSettings();
				countMessagePref = visualizzaMessPref(1);
				if(countMessagePref == 1) {
				MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, SWT.NONE);
				}
			} catch (final SQLException e) {
				// On failure a fixed error message is shown rather than the SQL text, and the
				// count is reset to 0 so performApply shows no success message.
				log.error(new StringBuilder("Errore durante il salvataggio dei dati: ").append(e).toString());
				countMessagePref = 0;
				MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati, SWT.NONE);
			}
		}
	}

	@Override
	protected void performApply() {
		// Reads whatever count the last saveData left; above 1, the success dialog appears here
		// instead of in saveData.
		super.performApply();
		if(countMessagePref > 1) {
		MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, SWT.NONE);
		}
	}

	

}
