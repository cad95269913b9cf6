/*
 * Lets the user set two options with selectable buttons and stores each as "S" or an empty string
 * in the selected firm's FTPSET55F row. getPreference reads the row into a map, and loadData
 * selects each button whose value is "S". setPreference turns the buttons back into "S" or "", and
 * saveData writes them with an UPDATE or an INSERT. The success message comes from saveData or
 * from performApply, depending on the counter returned by visualizzaMessPref.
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class VatDepositSettingsPrefPage extends AdexPreferencePage {
	private static final Logger log = Logger.getLogger(VatDepositSettingsPrefPage.class);

	private Composite contents;
	private Button buttonRowOfAccountingOfReceipts;
	private Button buttonRowsReceipt;

	/**
	 * Holds the last visualizzaMessPref(1) result. A value of 1 shows the success dialog in
	 * saveData, a value above 1 shows it in performApply, and 0 after a failed save shows none.
	 */
	private int countMessagePref;

	@Override
	protected Control createContents(final Composite parent) {
		super.createContents(parent);

		return parent;
	}

	/**
	 * No listeners are needed: the buttons are only read, in setPreference.
	 */
	@Override
	protected void addListener() {
	}

	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) VatDepositSettingsPrefPage.class;
	}

	@Override
	protected void loadWidget(final Control prefPageControl) {
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");

		buttonRowOfAccountingOfReceipts = (Button) XWT.findElementByName(prefPageControl, "buttonRowOfAccountingOfReceipts");
		buttonRowsReceipt = (Button) XWT.findElementByName(prefPageControl, "buttonRowsReceipt");
	}

	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}

	@Override
	protected void loadData(final Map<String, Object> originalMap) {
		getPreference(originalMap);
		// Any stored value other than exactly "S", including "s" or an empty string, leaves the
		// button unselected. The casts rely on getPreference putting String values.
		if (originalMap.containsKey("INCRGCSCON"))
			this.buttonRowOfAccountingOfReceipts.setSelection(((String) originalMap.get("INCRGCSCON")).equals("S"));
		if (originalMap.containsKey("INCRGSCON"))
			this.buttonRowsReceipt.setSelection(((String) originalMap.get("INCRGSCON")).equals("S"));
	}

	@Override
	protected void getPreference(final Map<String, Object> originalMap) {
		try (PreparedStatement readPs = StatementFactory
				.newReadOnlyPreparedStatement(SettingsUtils.getSettingsFile());
				ResultSet rs = readPs.executeQuery();) {

			if (rs.next()) {
				originalMap.put("INCRGCSCON", rs.getString("INCRGCSCON").trim());
				originalMap.put("INCRGSCON", rs.getString("INCRGSCON").trim());
			} else {
				// When no row exists, the first button starts selected and the second unselected,
				// rather than both empty.
				originalMap.put("INCRGCSCON", "S");
				originalMap.put("INCRGSCON", "");
			}
		} catch (SQLException e) {
			log.error("Errore nel reperimento delle informazioni dal file delle preferenze, FTPSET55F: " + e.getMessage(), e);
		}
	}

	@Override
	protected void setPreference(final Map<String, Object> updateMap) {
		// An unselected button is stored as an empty string, which loadData reads back as
		// unselected because it tests only for "S".
		updateMap.put("INCRGCSCON", buttonRowOfAccountingOfReceipts.getSelection() ? "S" : "");
		updateMap.put("INCRGSCON", buttonRowsReceipt.getSelection() ? "S" : "");
	}

	@Override
	protected void saveData(final Map<String, Object> updateMap) {
		// Both statements take INCRGCSCON first and INCRGSCON second, matching the two setString
		// calls. The insert writes the firm code as a literal, and the update appends the firm
		// clause.
		String insRecord = new StringBuilder("INSERT INTO ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append("(").append("INCRGCSCON").append(", ").append("INCRGSCON").append(", ").append("CDDITTA").append(") VALUES(?, ?, '").append(SettingsUtils.getSelectedFirm()).append("')").toString();

		String updateQuery = new StringBuilder("UPDATE ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append(" SET ").append("INCRGCSCON").append(" = ?, ").append("INCRGSCON").append(" = ? ").append(SettingsUtils.getFirmClause()).toString();

		// Nothing is written unless isDirty() is true. UPDATE is used when justHaveRecord()
		// returns true, and INSERT otherwise.
		if (isDirty()) {
			try (PreparedStatement ps = StatementFactory
					.newPreparedStatement(justHaveRecord() 
					? updateQuery 
					: insRecord)) {
				int paramIndex = 0;
				ps.setString(++paramIndex, updateMap.get("INCRGCSCON").toString());
				ps.setString(++paramIndex, updateMap.get("INCRGSCON").toString());
				ps.execute();
				countMessagePref = visualizzaMessPref(1);
				if (countMessagePref == 1)
					MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, MessageDialog.OK);
			} catch (SQLException e) {
				log.error("Errore in scrittura/aggiornamento file FTPSET55F: " + e.getMessage(), e);
				// Zeroing the counter stops performApply from reporting success after the failed
				// write.
				countMessagePref = 0;
				MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);

			}
		}
	}

	@Override
	protected void performApply() {
		// The count is checked after the base apply returns, so any saveData it led to has already
		// set it.
		super.performApply();
		if (countMessagePref > 1)
			MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, MessageDialog.OK);
	}

}
