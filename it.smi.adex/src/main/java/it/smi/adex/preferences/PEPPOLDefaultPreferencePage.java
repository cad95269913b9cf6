/*
 * Reads the selected firm's settings row into a map, shows it in a text field, and writes the
 * field back with a parameterised UPDATE. loadWidget must run first, because loadData,
 * setPreference and the error dialog use the widgets it looks up. saveData reads the value that
 * setPreference put into the same map.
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

import org.eclipse.e4.xwt.XWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Edits DFTBOLP in the selected firm's FTPSET55F row.
 */
public class PEPPOLDefaultPreferencePage extends AdexPreferencePage {

	private Composite contents;

	private Text dftBollTxt;

	@Override
	@SuppressWarnings("unchecked")
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) PEPPOLDefaultPreferencePage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");

		dftBollTxt = (Text) XWT.findElementByName(prefPageControl, "dftBoll");

	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		getPreference(originalMap);
		// The key is present only when the settings query returned a row.
		if (originalMap.containsKey("DFTBOLP")) {
			dftBollTxt.setText(originalMap.get("DFTBOLP").toString());
		}
	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {

		Statement readSt = null;
		ResultSet rs = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			// Only the first returned row is read. If there is no row or the query fails, the map
			// gets no DFTBOLP key and the field keeps its XWT text.
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			if (rs.next()) {
				// Trimmed, so padding spaces in the stored value never reach the text field.
				originalMap.put("DFTBOLP", rs.getString("DFTBOLP").trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs, readSt);
		}

	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		// Trimmed the same way as on load, so a value that is loaded and saved unchanged writes
		// back the same string.
		updateMap.put("DFTBOLP", dftBollTxt.getText().trim());

	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {

		PreparedStatement st = null;
		ResultSet rs = null;

		// The single placeholder takes the text. The firm clause goes straight after it, which
		// limits the update to the selected firm's rows.
		String updateQuery = new StringBuilder().append("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append(" SET ")
				.append("DFTBOLP").append(" = ?")
				.append(SettingsUtils.getFirmClause()).toString();
		try {
			// Only an existing firm row is updated. If the firm has none, the typed value is not
			// stored.
			if (justHaveRecord()) {
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
				st.setString(1, updateMap.get("DFTBOLP").toString());
				st.execute();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// The error is printed and shown with the driver's message but not rethrown, so the
			// caller cannot tell that the save failed.
			MessageBox box = new MessageBox(contents.getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setMessage("Errore durante il salvataggio dei dati: " + e.getMessage());
			box.open();
		} finally {
			StatementFactory.close(rs, st);
		}

	}
}
