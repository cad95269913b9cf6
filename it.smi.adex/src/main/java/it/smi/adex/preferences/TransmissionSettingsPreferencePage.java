/*
 * Preference page for two transmission settings, the IDPAETRA and IDCODTRA columns of the settings
 * table, shown in two text fields. loadWidget binds the fields, loadData calls getPreference and
 * copies the values it found, setPreference puts the trimmed field texts into updateMap, and
 * saveData writes them. saveData uses an UPDATE when justHaveRecord reports an existing row and an
 * INSERT otherwise, and closes its statement in a finally block.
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
import java.util.Map;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class TransmissionSettingsPreferencePage extends AdexPreferencePage {

	private Composite contents;
	private Text nationIdTxt;
	private Text transmCodeTxt;

	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		
		return (Class<K>) TransmissionSettingsPreferencePage.class;
	}

	@Override
	protected void loadWidget(Control prefPageControl) {
		
		// These names must match the elements of the page's XWT layout.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		nationIdTxt = (Text) XWT.findElementByName(prefPageControl, "transmNat");
		transmCodeTxt = (Text) XWT.findElementByName(prefPageControl, "transmCode");
	}

	@Override
	protected Composite getWidgetComposite() {
		
		return contents;
	}

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		
		getPreference(originalMap);
		// The keys exist only when getPreference read a row, so with no row the fields keep their
		// current text.
		if(originalMap.containsKey("IDPAETRA")){
			nationIdTxt.setText(originalMap.get("IDPAETRA").toString());
		}
		if(originalMap.containsKey("IDCODTRA")){
			transmCodeTxt.setText(originalMap.get("IDCODTRA").toString());
		}
	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {

		Statement readSt = null;
		ResultSet rs = null;

		try {
			// Only the first row is read. On SQLException the map gets no keys and the page can't
			// be confirmed, so the unread values are not overwritten; rs and readSt are closed in
			// either case.
			readSt = StatementFactory.newReadOnlyStatement();
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			if (rs.next()) {
				originalMap.put("IDPAETRA",rs.getString("IDPAETRA").trim());
				originalMap.put("IDCODTRA",rs.getString("IDCODTRA").trim());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			setErrorMessage("Errore nella lettura delle impostazioni: " + e.getMessage());
			setValid(false);
		} finally {
			StatementFactory.close(rs, readSt);
		}
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		// Values are trimmed before saving, matching the trim applied on read.
		updateMap.put("IDPAETRA", nationIdTxt.getText().trim());
		updateMap.put("IDCODTRA", transmCodeTxt.getText().trim());		
	}

	@Override
	protected void saveData(Map<String, Object> updateMap) {
		
		PreparedStatement st = null;
		ResultSet rs = null;
		
		// The firm code is joined into the INSERT as a literal; the UPDATE instead ends with the
		// firm clause from SettingsUtils.
		String insertQuery = new StringBuilder("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append("(").append("IDPAETRA").append(",").append("IDCODTRA").append(",").append("CDDITTA")
					.append(") VALUES(?,?, '").append(SettingsUtils.getSelectedFirm()).append("')").toString();
		String updateQuery = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"))
				.append(" SET ").append("IDPAETRA").append(" = ? ,").append("IDCODTRA").append(" = ? ").append(SettingsUtils.getFirmClause()).toString();
		try {
			// Both branches bind the same two values in the same order, nation id first and
			// transmission code second.
			if(this.justHaveRecord()){
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
				st.setString(1,updateMap.get("IDPAETRA").toString());
				st.setString(2,updateMap.get("IDCODTRA").toString());   
			}else{
				st = StatementFactory.newPreparedStatement(insertQuery);
				st.setString(1,updateMap.get("IDPAETRA").toString());
				st.setString(2,updateMap.get("IDCODTRA").toString()); 
			}
			st.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			// A failed write shows an error dialog after the stack trace is printed.
			MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
		} finally {
			StatementFactory.close(rs, st);
		}		
	}
}
