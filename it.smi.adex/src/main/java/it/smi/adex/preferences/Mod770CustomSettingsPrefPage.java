/*
 * Preference page that loads three settings from the first row of the settings query into a text
 * field and two check boxes, and writes them back to the FTPSET55F table for the selected firm.
 * Data moves from the database into a map in getPreference, from that map into the widgets in
 * loadData, from the widgets into a second map in setPreference, and from that map into SQL in
 * saveData. The two flags are Boolean in the loaded map but BigDecimal one or zero in the update
 * map. SQL errors are printed and shown in an error box instead of being thrown.
 */
package it.smi.adex.preferences;

import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class Mod770CustomSettingsPrefPage extends AdexPreferencePage {

	private Composite contents;

	private Text progPers;
	private Button callBefore;
	private Button callAfter;

	@Override
	@SuppressWarnings("unchecked")
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) Mod770CustomSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		// Widgets are found by the names given in the XWT layout, so these strings must match the
		// names used there.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");

		progPers = (Text) XWT.findElementByName(prefPageControl, "progPers");
		callBefore = (Button) XWT.findElementByName(prefPageControl, "callBeforeChk");
		callAfter = (Button) XWT.findElementByName(prefPageControl, "callAfterChk");
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	/**
	 * Uses contents to find the shell, so it only works after loadWidget has run; the driver's
	 * message goes on a new line under the given text.
	 */
	private void showSqlError(String message, SQLException e) {
		MessageBox box = new MessageBox(contents.getShell(), SWT.ICON_ERROR | SWT.OK);
		box.setMessage(message + "\n" + e.getMessage());
		box.open();
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// The map is filled from the database first. Each widget changes only when its key is
		// present, so when the query returns no row the widgets keep their current values.
		getPreference(originalMap);
		if (originalMap.containsKey("M770CUSPGM")) {
			progPers.setText(originalMap.get("M770CUSPGM").toString());
		}
		if (originalMap.containsKey("M770CALLA")) {
			callBefore.setSelection((Boolean) originalMap.get("M770CALLA"));
		}
		if (originalMap.containsKey("M770CALLB")) {
			callAfter.setSelection((Boolean) originalMap.get("M770CALLB"));
		}
	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet rs = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			if (rs.next()) {
				originalMap.put("M770CUSPGM", rs.getString("M770CUSPGM").trim());
				// A non-zero column value becomes true and a zero becomes false; for example, 1
				// gives true.
				originalMap.put("M770CALLA", !rs.getBigDecimal("M770CALLA").equals(BigDecimal.ZERO));
				originalMap.put("M770CALLB", !rs.getBigDecimal("M770CALLB").equals(BigDecimal.ZERO));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			showSqlError("Errore nel reperimento dei dati: i valori mostrati non sono quelli salvati.", e);
		} finally {
			StatementFactory.close(rs, readSt);
		}
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		updateMap.put("M770CUSPGM", progPers.getText().trim());
		// Reverses the conversion in getPreference: true becomes 1 and false becomes 0. saveData
		// casts these values to BigDecimal, so they must stay BigDecimal.
		updateMap.put("M770CALLA", callBefore.getSelection() ? BigDecimal.ONE : BigDecimal.ZERO);
		updateMap.put("M770CALLB", callAfter.getSelection() ? BigDecimal.ONE : BigDecimal.ZERO);
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {

		PreparedStatement st = null;
		ResultSet rs = null;

		// The firm code is written into the VALUES list as a quoted literal, so only the first
		// three values are bound parameters.
		String insertQuery = new StringBuilder("INSERT INTO ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append("(")
				.append("M770CUSPGM")
				.append(",")
				.append("M770CALLA")
				.append(",")
				.append("M770CALLB")
				.append(",")
				.append("CDDITTA")
				.append(") VALUES(?,?,?, '")
				.append(SettingsUtils.getSelectedFirm()).append("')")
				.toString();
		String updateQuery = new StringBuilder("UPDATE ")
				.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(" SET ")
				.append("M770CUSPGM").append(" = ? ,")
				.append("M770CALLA").append(" = ?,")
				.append("M770CALLB").append(" = ? ")
				.append(SettingsUtils.getFirmClause())
				.toString();
		try {
			// Updates when justHaveRecord() reports an existing row and inserts otherwise. Both
			// statements take the same three parameters in the same order, so the setters below
			// work for either one.
			if (justHaveRecord()) {
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
			} else {
				st = StatementFactory.newPreparedStatement(insertQuery);
			}
			st.setString(1, updateMap.get("M770CUSPGM").toString());
			st.setBigDecimal(2, (BigDecimal) updateMap.get("M770CALLA")); //boolean map
			st.setBigDecimal(3, (BigDecimal) updateMap.get("M770CALLB")); //boolean map
			st.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			showSqlError("Errore durante il salvataggio dei dati.", e);
		} finally {
			StatementFactory.close(rs, st);
		}
	}
}
