/*
 * Edits the F24 settings kept in the FTPSET55F settings row for the selected firm: which IBAN
 * table to use, a signatory-check flag, and one directory path each for Windows, Linux and macOS.
 * loadWidget looks the widgets up by name in the XWT layout, and the listener and data methods
 * then dereference those fields. getPreference reads the row into a map and loadData copies that
 * map into the widgets. setPreference copies widget values back into a map, and saveData writes it
 * with an UPDATE or an INSERT when the page is dirty. countMessagePref carries the result of
 * visualizzaMessPref from saveData to performApply to decide where the success message appears.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.enums.ManagementF24IbanTableEnum;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class ManagementF24SettingsPrefPage extends AdexPreferencePage {

	private static final Logger log = Logger.getLogger(ManagementF24SettingsPrefPage.class);
	private Composite contents;
	private Combo widgetComboTableGetIban;
	private Button widgetButtonCheckSignatory;
	private Text widgetTextWindowsPath;
	private Button widgetButtonWindowsPath;
	private Text widgetTextLinuxPath;
	private Button widgetButtonLinuxPath;
	private Text widgetTextOsxPath;
	private Button widgetButtonOsxPath;
	/**
	 * Holds what visualizzaMessPref(1) returned on the last successful save, or 0 after a failed
	 * one; saveData shows the success dialog when it is 1, and performApply shows it when it is
	 * above 1.
	 */
	private int countMessagePref;
	

	@Override
	protected Control createContents(Composite parent) {
		// Adds nothing to the superclass and hands back the parent composite as the page control.
		super.createContents(parent);
		return parent;
	}
	
	
	@Override
	protected void addListener() {
		addButtonListener();
	}

	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) ManagementF24SettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		widgetComboTableGetIban = (Combo) XWT.findElementByName(prefPageControl, "comboTableGetIban");
		// Combo items are the enum descriptions in values() order, so item n stands for the n-th
		// constant; select(0) is the default that stays when the map holds no TBIBANF24 entry.
		final String[] valuesComboTableGetIban = Arrays.stream(ManagementF24IbanTableEnum.values())
				.map(ManagementF24IbanTableEnum::getDescription).toArray(String[]::new);
		widgetComboTableGetIban.setItems(valuesComboTableGetIban);
		widgetComboTableGetIban.select(0);
		widgetButtonCheckSignatory = (Button) XWT.findElementByName(prefPageControl, "buttonCheckSignatory");
		widgetTextWindowsPath = (Text) XWT.findElementByName(prefPageControl, "textWindowsPath");
		widgetButtonWindowsPath = (Button) XWT.findElementByName(prefPageControl, "buttonWindowsPath");
		widgetTextLinuxPath = (Text) XWT.findElementByName(prefPageControl, "textLinuxPath");
		widgetButtonLinuxPath = (Button) XWT.findElementByName(prefPageControl, "buttonLinuxPath");
		widgetTextOsxPath = (Text) XWT.findElementByName(prefPageControl, "textOsxPath");
		widgetButtonOsxPath = (Button) XWT.findElementByName(prefPageControl, "buttonOsxPath");
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	/**
	 * The three handlers differ only in their text field: each opens a directory dialog starting
	 * at the field's current text and writes back the chosen directory, while cancelling (null)
	 * leaves the field unchanged.
	 */
	private void addButtonListener() {
		widgetButtonWindowsPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(widgetTextWindowsPath.getText());
				dlg.setText(Messages.selezionadirectory);
				String dir = dlg.open();
				if (dir != null) {
					widgetTextWindowsPath.setText(dir);
				}
			}
		});

		widgetButtonLinuxPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(widgetTextLinuxPath.getText());
				dlg.setText(Messages.selezionadirectory);
				String dir = dlg.open();
				if (dir != null) {
					widgetTextLinuxPath.setText(dir);
				}
			}
		});

		widgetButtonOsxPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(widgetTextOsxPath.getText());
				dlg.setText(Messages.selezionadirectory);
				String dir = dlg.open();
				if (dir != null) {
					widgetTextOsxPath.setText(dir);
				}
			}
		});
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {

		// Fills originalMap first, so the checks below normally find all five keys; if the read
		// threw SQLException none are added, and the widgets keep what loadWidget gave them.
		getPreference(originalMap);

		if (originalMap.containsKey("TBIBANF24")) {
			// The stored code is turned into its enum constant, and getIndex is used as the combo
			// position, so it has to match that constant's place in values(); with no row the code
			// "EB" is looked up.
			widgetComboTableGetIban.select(ManagementF24IbanTableEnum.fromValue((String) originalMap.get("TBIBANF24")).getIndex());
		}

		if (originalMap.containsKey("VERSFIRF24")) {
			// Only the exact value "S" checks the box; the default "" or any other value leaves it
			// unchecked, matching the "S"/"" pair written by setPreference.
			widgetButtonCheckSignatory.setSelection(((String) originalMap.get("VERSFIRF24")).equals("S"));
		}

		if (originalMap.containsKey("WINPATHF24")) {
			widgetTextWindowsPath.setText(originalMap.get("WINPATHF24").toString());
		}

		if (originalMap.containsKey("LINPATHF24")) {
			widgetTextLinuxPath.setText(originalMap.get("LINPATHF24").toString());
		}

		if (originalMap.containsKey("OSXPATHF24")) {
			widgetTextOsxPath.setText(originalMap.get("OSXPATHF24").toString());
		}
	}
	
	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		// Statement and result set are both closed by try-with-resources, and only the first row
		// is read.
		try (final PreparedStatement readPs = StatementFactory.newReadOnlyPreparedStatement(SettingsUtils.getSettingsFile());
				final ResultSet rs = readPs.executeQuery();) {
			if (rs.next()) {
				originalMap.put("TBIBANF24", rs.getString("TBIBANF24").trim());
				originalMap.put("VERSFIRF24", rs.getString("VERSFIRF24").trim());
				originalMap.put("WINPATHF24", rs.getString("WINPATHF24").trim());
				originalMap.put("LINPATHF24", rs.getString("LINPATHF24").trim());
				originalMap.put("OSXPATHF24", rs.getString("OSXPATHF24").trim());
			} else {
				// With no row yet the defaults are table code "EB", flag off and empty paths.
				originalMap.put("TBIBANF24", "EB");
				originalMap.put("VERSFIRF24", "");
				originalMap.put("WINPATHF24", "");
				originalMap.put("LINPATHF24", "");
				originalMap.put("OSXPATHF24", "");
			}
		} catch (final SQLException e) {
			// Failure is only logged, and originalMap may be left without any of the five keys.
			log.error(new StringBuilder("Errore nel reperimento delle informazioni dal file delle preferenze, FTPSET55F: ").append(e.getMessage()).toString(), e);
		}
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		// The selection index goes back through fromIndex to the stored code, the reverse of the
		// mapping in loadData.
		updateMap.put("TBIBANF24", ManagementF24IbanTableEnum.fromIndex(widgetComboTableGetIban.getSelectionIndex()).getValue());
		updateMap.put("VERSFIRF24", widgetButtonCheckSignatory.getSelection() ? "S" : "");
		updateMap.put("WINPATHF24", widgetTextWindowsPath.getText().trim());
		updateMap.put("LINPATHF24", widgetTextLinuxPath.getText().trim());
		updateMap.put("OSXPATHF24", widgetTextOsxPath.getText().trim());
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		// The INSERT takes the five values as parameters and writes CDDITTA from the selected firm
		// as a literal in the SQL text.
		final String insertQuery = new StringBuilder("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append("(").append("TBIBANF24").append(", ").append("VERSFIRF24").append(", ").append("WINPATHF24")
				.append(", ").append("LINPATHF24").append(", ").append("OSXPATHF24").append(", ").append("CDDITTA")
				.append(") VALUES(?, ?, ?, ?, ?, '").append(SettingsUtils.getSelectedFirm()).append("')")
				.toString();
		// The UPDATE sets the same five columns in the same order, limited by the firm clause from
		// SettingsUtils, so one set of parameter bindings fits either statement.
		final String updateQuery = new StringBuilder("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(" SET ").append("TBIBANF24").append(" = ?, ").append("VERSFIRF24").append(" = ?, ")
				.append("WINPATHF24").append(" = ?, ").append("LINPATHF24").append(" = ?, ")
				.append("OSXPATHF24").append(" = ? ")
				.append(SettingsUtils.getFirmClause())
				.toString();
		// Nothing is written unless isDirty() reports a change.
		if (isDirty()) {
			try (final PreparedStatement ps = StatementFactory
					.newPreparedStatement(justHaveRecord() ? updateQuery : insertQuery);) {
				// i is pre-incremented, so the values bind to parameters 1 to 5: TBIBANF24,
				// VERSFIRF24, WINPATHF24, LINPATHF24, OSXPATHF24.
				int i = 0;
				ps.setString(++i, updateMap.get("TBIBANF24").toString());
				ps.setString(++i, updateMap.get("VERSFIRF24").toString());
				ps.setString(++i, updateMap.get("WINPATHF24").toString());
				ps.setString(++i, updateMap.get("LINPATHF24").toString());
				ps.setString(++i, updateMap.get("OSXPATHF24").toString());
				ps.execute();
				countMessagePref = visualizzaMessPref(1);
				if(countMessagePref == 1) {
					MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, SWT.NONE);
				}
			} catch (final SQLException e) {
				// On failure the SQL message goes to the log with the exception and into an error
				// dialog, and the count is reset to 0 so performApply shows no success message.
				final String errorMessage = new StringBuilder("Errore in scrittura/aggiornamento file FTPSET55F: ")
						.append(e.getMessage()).toString();
				log.error(errorMessage, e);
				countMessagePref = 0;
				MessageDialog.openError(Display.getCurrent().getActiveShell(), getTitle(), errorMessage);
			}
		}
	}
	
	@Override
	protected void performApply() {
		// Reads whatever count the last saveData left; a value above 1 gets its success dialog
		// here rather than in saveData.
		super.performApply();
		if(countMessagePref > 1) {
		MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, SWT.NONE);
		}
	}


}
