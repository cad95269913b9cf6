/*
 * Edits two text values, PRGPERSF1 and PRGPERSF2, held in the selected firm's row of the settings
 * table. getPreference reads that row into a map and defaults both values to empty strings when
 * the row is missing. loadData copies the values into the two text fields, and setPreference puts
 * the trimmed texts into the update map. saveData writes them back with an UPDATE when
 * justHaveRecord() is true, or otherwise with an INSERT that carries the firm code.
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

public class PersComDataSettingsPrefPage extends AdexPreferencePage {
	/**
	 * Root composite and the two text fields; all are found by name in loadWidget and are null
	 * before that.
	 */
	private Composite contents;
	private Text progPers1;
	private Text progPers2;
	
	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName()
	{
		return (Class<K>) PersComDataSettingsPrefPage.class;
	}
	
	/**
	 * Load widget.
	 *
	 * @param prefPageControl
	 *            the pref page control
	 */
	@Override
	protected void loadWidget(Control prefPageControl)
	{
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp"); //$NON-NLS-1$
		progPers1 = (Text) XWT.findElementByName(prefPageControl, "progPers1"); //$NON-NLS-1$
		progPers2 = (Text) XWT.findElementByName(prefPageControl, "progPers2"); //$NON-NLS-1$
	}
	
	
	/**
	 * Gets the widget composite.
	 *
	 * @return the widget composite
	 */
	@Override
	protected Composite getWidgetComposite()
	{
		return contents;
	}
	
	/**
	 * Load data.
	 *
	 * @param originalMap
	 *            the original map
	 */
	@Override
	protected void loadData(Map<String, Object> originalMap) 
	{
		getPreference(originalMap);
		
		// After a query that ran without error both keys are present, because getPreference puts
		// empty strings when no row exists. After an SQLException they may be missing, and the
		// fields then keep their text.
		if (originalMap.containsKey("PRGPERSF1")) //$NON-NLS-1$
			progPers1.setText(originalMap.get("PRGPERSF1").toString()); //$NON-NLS-1$
		if (originalMap.containsKey("PRGPERSF2")) //$NON-NLS-1$
			progPers2.setText(originalMap.get("PRGPERSF2").toString()); //$NON-NLS-1$
	}
	
	/**
	 * Used to get the stored value for the preference.
	 *
	 * @param originalMap
	 *            the original map
	 */
	@Override
	protected void getPreference(Map<String, Object> originalMap) 
	{
		Statement readSt = null;
		ResultSet rs = null;
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			// Only the first row returned by the settings query is used.
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			// Check if a record has been found
			if (rs.next()) 
			{
				originalMap.put("PRGPERSF1", rs.getString("PRGPERSF1").trim()); //$NON-NLS-1$ //$NON-NLS-2$
				originalMap.put("PRGPERSF2", rs.getString("PRGPERSF2").trim()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				// Empty defaults make both fields show blank when the firm has no row yet.
				originalMap.put("PRGPERSF1", "");
				originalMap.put("PRGPERSF2", "");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs, readSt);
		}
	}


	@Override
	protected void setPreference(Map<String, Object> updateMap) 
	{
		// saveData reads these two keys and expects both to be present.
		updateMap.put("PRGPERSF1", progPers1.getText().trim()); //$NON-NLS-1$
		updateMap.put("PRGPERSF2", progPers2.getText().trim()); //$NON-NLS-1$
	}
	
	/**
	 * Performs the storage of preference data to file.
	 */
	@Override
	protected void saveData(Map<String, Object> updateMap) 
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		
		// The firm code goes into the INSERT as a quoted literal; the two placeholders take
		// PRGPERSF1 and PRGPERSF2 in that order.
		StringBuilder insertQuery = new StringBuilder("INSERT INTO ");
		insertQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		insertQuery.append("(");
		insertQuery.append("PRGPERSF1"); //$NON-NLS-1$
		insertQuery.append(",");
		insertQuery.append("PRGPERSF2"); //$NON-NLS-1$
		insertQuery.append(",");
		insertQuery.append("CDDITTA");
		insertQuery.append(")");
		insertQuery.append(" VALUES");
		insertQuery.append("(");
		insertQuery.append("?");
		insertQuery.append(",");
		insertQuery.append("?");
		insertQuery.append(",");
		insertQuery.append(" '");
		insertQuery.append(SettingsUtils.getSelectedFirm());
		insertQuery.append("'");
		insertQuery.append(")");
		
		// The UPDATE binds the same two values at positions 1 and 2 and appends getFirmClause to
		// select the firm's row.
		StringBuilder updateQuery = new StringBuilder("UPDATE ");
		updateQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		updateQuery.append(" SET ");
		updateQuery.append("PRGPERSF1"); //$NON-NLS-1$
		updateQuery.append(" = ? ");
		updateQuery.append(",");
		updateQuery.append("PRGPERSF2"); //$NON-NLS-1$
		updateQuery.append(" = ? ");
		updateQuery.append(SettingsUtils.getFirmClause());
		
		try {
			if (justHaveRecord()) {	// update
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
			} else {				// insert
				st = StatementFactory.newPreparedStatement(insertQuery.toString());
			}
			st.setString(1, updateMap.get("PRGPERSF1").toString()); //$NON-NLS-1$
			st.setString(2, updateMap.get("PRGPERSF2").toString()); //$NON-NLS-1$
			st.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			// Errors are reported with the page title and a localized message, not the raw
			// exception text.
			MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
		} finally {
			StatementFactory.close(rs, st);
		}
	}
}
