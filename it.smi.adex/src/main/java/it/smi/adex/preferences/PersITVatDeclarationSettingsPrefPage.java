/*
 * Edits one text value, PRGPERLQI, in the selected firm's row of the settings table, and confirms
 * a successful save with an information dialog. getPreference reads the value with a read-only
 * prepared statement, and loadData shows it. setPreference puts the trimmed text into the update
 * map. saveData writes only when the page is dirty, choosing UPDATE or INSERT through
 * justHaveRecord(). After a write the shared settings are refreshed and countMessagePref takes the
 * result of visualizzaMessPref(1). A count of 1 shows the confirmation inside saveData, while a
 * count above 1 makes performApply show it once the superclass has finished.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class PersITVatDeclarationSettingsPrefPage extends AdexPreferencePage 
{
	
	private Composite contents;
	
	private Text personalizedProgramTxt;
	/**
	 * Holds the count returned by visualizzaMessPref(1) at the last write, or 0 when the last
	 * saveData wrote nothing. It decides whether
	 * saveData or performApply shows the message.
	 */
	private int countMessagePref;
	
	private static final Logger log = Logger.getLogger(PersITVatDeclarationSettingsPrefPage.class);
	
	/**
	 * Only delegates to the superclass and returns the given parent.
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		super.createContents(parent);
		return parent;
	}
	
	@Override
	protected void addListener() 
	{
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName()
	{
		return (Class<K>) PersITVatDeclarationSettingsPrefPage.class;
	}
	
	@Override
	protected void loadWidget(Control prefPageControl)
	{
		// The composite is looked up as itVatDeclarationPersSettings, not prefPageComp, so the XWT
		// layout must use that name.
		contents = (Composite) XWT.findElementByName(prefPageControl, "itVatDeclarationPersSettings"); //$NON-NLS-1$
		personalizedProgramTxt = (Text) XWT.findElementByName(prefPageControl, "personalizedProgram"); 	 //$NON-NLS-1$
	}
	
   @Override
   protected Composite getWidgetComposite()
   {
      return contents;
   }
	
	@Override
	protected void loadData(Map<String, Object> originalMap) 
	{
		getPreference(originalMap);
		// The key is missing when no row exists or the read failed, and the field then keeps its
		// text.
		if(originalMap.containsKey("PRGPERLQI")) 
			personalizedProgramTxt.setText(originalMap.get("PRGPERLQI").toString());
	}
	
	@Override
	protected void getPreference(Map<String, Object> originalMap) 
	{
		try 
		{
			// The try-with-resources closes both the statement and the result set, even if
			// executeQuery or rs.next throws. The outer try catches an SQLException from either
			// and only logs it.
			try (PreparedStatement readPs = StatementFactory.newReadOnlyPreparedStatement(SettingsUtils.getSettingsFile()); 
					ResultSet rs = readPs.executeQuery()) {
				if (rs.next()) 
					originalMap.put("PRGPERLQI", rs.getString("PRGPERLQI").trim());									
			}
		} catch (SQLException e) {
			log.error("Errore nel reperimento delle informazioni dal file: " + e);
		}		
	}
	
	@Override
	protected void setPreference(Map<String, Object> updateMap) 
	{
		updateMap.put("PRGPERLQI", personalizedProgramTxt.getText().trim());
	}
	
	@Override
	protected void saveData(Map<String, Object> updateMap) 
	{
		StringBuilder insertQuery = new StringBuilder("INSERT INTO ");
		insertQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		insertQuery.append("(");
		insertQuery.append("PRGPERLQI");
		insertQuery.append(",");
		insertQuery.append("CDDITTA");
		insertQuery.append(")");
		insertQuery.append(" VALUES");
		insertQuery.append("(");
		insertQuery.append("?");
		insertQuery.append(",");
		insertQuery.append(" '");
		insertQuery.append(SettingsUtils.getSelectedFirm());
		insertQuery.append("'");
		insertQuery.append(")");

		StringBuilder updateQuery = new StringBuilder("UPDATE ");
		updateQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		updateQuery.append(" SET ");
		updateQuery.append("PRGPERLQI");
		updateQuery.append(" = ?");
		updateQuery.append(SettingsUtils.getFirmClause());


		// i is incremented before binding, so the value goes to parameter 1, the only placeholder
		// in both statements.
		int i = 0;
		// Writes only when isDirty() is true. Otherwise nothing is stored and countMessagePref
		// stays 0.
		countMessagePref = 0;
		if (isDirty()) 
		{
			// justHaveRecord() picks UPDATE or INSERT; the try-with-resources closes the statement
			// whether or not execute succeeds.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(justHaveRecord() ? updateQuery.toString() : insertQuery.toString()))
			{
					i++;
					ps.setString(i, updateMap.get("PRGPERLQI").toString()); //$NON-NLS-1$
					ps.execute();
					//Aggiornamento delle preference contenute nel costrutto
					SettingsUtils.getInstance().refreshSettings();	
					// A count of 1 shows the confirmation here. Larger counts are left to
					// performApply, so neither path shows the dialog twice for one save.
					countMessagePref = visualizzaMessPref(1);
					if(countMessagePref == 1) {
						MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, SWT.NONE);	
					}
					
			} 
			catch (SQLException e)
			{
				  // An SQLException thrown before the count is taken leaves countMessagePref at 0,
				  // so performApply adds no confirmation on top of this error dialog.
				  log.error("Errore durante il salvataggio dei dati: "+e);							
				  MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati, SWT.NONE);
			} 
		}	
	}
	
	@Override
	protected void performApply() {
		super.performApply();
		// Read after super.performApply returns, so it reflects any saveData run during that call;
		// a count of 1 was already confirmed inside saveData.
		if(countMessagePref > 1) {
			MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(), getTitle(), Messages.salvataggioimpprefeffettuato, SWT.NONE);	
		}
	}
	
}
