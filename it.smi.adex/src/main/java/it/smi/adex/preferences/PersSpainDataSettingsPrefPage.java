/*
 * Edits two text values, PRGPERSS1 and PRGPERSS2, held in the selected firm's row of the settings
 * table. getPreference reads the first row of the settings query into a map, and loadData shows
 * the values. setPreference puts the trimmed texts into the update map. saveData writes them with
 * an UPDATE when justHaveRecord() is true, or otherwise with an INSERT that carries the firm code.
 * Read and write errors are logged through log4j, and a failed save also opens an error dialog.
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

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class PersSpainDataSettingsPrefPage extends AdexPreferencePage {
	/**
	 * Root composite and two text fields, found by name in loadWidget; getWidgetComposite hands
	 * back the composite.
	 */
	private Composite contents;
	private Text progPers1;
	private Text progPers2;

	private static final Logger log = Logger.getLogger(PersSpainDataSettingsPrefPage.class);

	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName()
	{
		return (Class<K>) PersSpainDataSettingsPrefPage.class;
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

		// When no row exists nothing is put into the map. Unlike the PRGPERSF page, the fields are
		// then not cleared and keep their text.
		if (originalMap.containsKey("PRGPERSS1")) //$NON-NLS-1$
			progPers1.setText(originalMap.get("PRGPERSS1").toString()); //$NON-NLS-1$
		if (originalMap.containsKey("PRGPERSS2")) //$NON-NLS-1$
			progPers2.setText(originalMap.get("PRGPERSS2").toString()); //$NON-NLS-1$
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
		try
		{
			readSt = StatementFactory.newReadOnlyStatement();
			// Only the first row is read, and each column is trimmed before it goes into the map.
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			// Check if a record has been found
			if (rs.next())
			{
				originalMap.put("PRGPERSS1", rs.getString("PRGPERSS1").trim());
				originalMap.put("PRGPERSS2", rs.getString("PRGPERSS2").trim());
			}

		} catch (SQLException e)
		{
			// A failure is only logged, so the page opens with whatever keys were put before the
			// error.
			log.error("Errore nel reperimento delle informazioni dal file: " + e);
		} finally
		{
			StatementFactory.close(rs, readSt);
		}
	}


	@Override
	protected void setPreference(Map<String, Object> updateMap)
	{
		updateMap.put("PRGPERSS1", progPers1.getText().trim());
		updateMap.put("PRGPERSS2", progPers2.getText().trim());
	}

	/**
	 * Performs the storage of preference data to file.
	 */
	@Override
	protected void saveData(Map<String, Object> updateMap)
	{
		PreparedStatement st = null;
		ResultSet rs = null;

		// The INSERT takes the two values at positions 1 and 2 and writes the selected firm into
		// CDDITTA as a quoted literal.
		StringBuilder insertQuery = new StringBuilder("INSERT INTO ");
		insertQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		insertQuery.append("(");
		insertQuery.append("PRGPERSS1"); //$NON-NLS-1$
		insertQuery.append(",");
		insertQuery.append("PRGPERSS2"); //$NON-NLS-1$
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

		// The UPDATE binds the same two positions and uses getFirmClause to pick the firm's row,
		// so one set of setString calls serves both statements.
		StringBuilder updateQuery = new StringBuilder("UPDATE ");
		updateQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		updateQuery.append(" SET ");
		updateQuery.append("PRGPERSS1"); //$NON-NLS-1$
		updateQuery.append(" = ? ");
		updateQuery.append(",");
		updateQuery.append("PRGPERSS2"); //$NON-NLS-1$
		updateQuery.append(" = ? ");
		updateQuery.append(SettingsUtils.getFirmClause());

		try
		{
			if (justHaveRecord()) // update
			{
				st = StatementFactory.newPreparedStatement(updateQuery.toString());
			} else // insert
			{
				st = StatementFactory.newPreparedStatement(insertQuery.toString());
			}

			// Expects setPreference to have filled both keys; a missing one would throw
			// NullPointerException at toString.
			st.setString(1, updateMap.get("PRGPERSS1").toString()); //$NON-NLS-1$
			st.setString(2, updateMap.get("PRGPERSS2").toString()); //$NON-NLS-1$

			st.execute();

		} catch (SQLException e)
		{
			 log.error("Errore durante il salvataggio dei dati: "+ e);
			 MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
		} finally
		{
			// Closes the prepared statement whether execute succeeded or not.
			StatementFactory.close(rs, st);
		}
	}
}
