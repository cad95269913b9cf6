/*
 * Edits the transmission settings (country id, transmitter code, substitute fiscal id, charge
 * code) kept in the selected firm's row of FTPSET55F. loadData first has getPreference fill
 * originalMap from the database, then copies the map into the text fields. setPreference copies
 * the fields back into a map, and saveData binds that map into an UPDATE or an INSERT. The noIXChk
 * check box gates the substitute id and charge code fields. saveData leaves errorMessage,
 * countMessage and tmpNoIxButton behind for performOk, performApply and the next loadData to read.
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class CommunicationTransmissionSettingsPreferencePage extends AdexPreferencePage {
	/**
	 * Root composite looked up by name in loadWidget and handed back by getWidgetComposite.
	 */
	private Composite contents;
	private Text nationIdTxt;
	private Text transmCodeTxt;
	private Text transmCodeSostTxt;
	private Text chargeCodeTxt;
	private Button noIxButton;
	
	//mi salvo la selection del check
	private boolean tmpNoIxButton;
	
	/**
	 * Reset at the start of every saveData and set by any failed check or SQLException there;
	 * performOk returns false while it is true.
	 */
	private boolean errorMessage;
	/**
	 * Holds visualizzaMessPref(1) from the last successful save. saveData shows the success box
	 * itself only when it is 1, and performApply only when it is above 1.
	 */
	private int countMessage;
	private final static Logger log = Logger.getLogger(CommunicationTransmissionSettingsPreferencePage.class);
	
	@SuppressWarnings("unchecked")
	protected <K> Class<K> getPreferencePageXtwName() {
		return (Class<K>) CommunicationTransmissionSettingsPreferencePage.class;
	}
	
	@Override
	protected void loadWidget(Control prefPageControl) {
		// Each widget is found by its XWT name, and each cast assumes the named element has that
		// widget type.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		
		nationIdTxt = (Text) XWT.findElementByName(prefPageControl, "transmNat");
		transmCodeTxt = (Text) XWT.findElementByName(prefPageControl, "transmCode");
		transmCodeSostTxt = (Text) XWT.findElementByName(prefPageControl, "transmCodeSost");
		chargeCodeTxt = (Text) XWT.findElementByName(prefPageControl, "chargeCode");
		noIxButton = (Button) XWT.findElementByName(prefPageControl, "noIXChk");
	}
	
	@Override
	protected Composite getWidgetComposite() {
		return contents;
	}
	
	
	/**
	 * SetEnable dei campi in base alla configurazione
	 */
	@Override
	protected Control createContents(Composite parent) {
		// noIxButton is assigned only in loadWidget, so the check below relies on it having been
		// set by the time the super call returns.
		super.createContents(parent);
		// With the check cleared, both dependent fields are emptied and disabled. With it set they
		// are only re-enabled and keep their text.
		if(!noIxButton.getSelection()){
			chargeCodeTxt.setText( "");
			transmCodeSostTxt.setText( "");
			chargeCodeTxt.setEnabled(false);
			transmCodeSostTxt.setEnabled(false);
		}
		else{
			chargeCodeTxt.setEnabled(true);
			transmCodeSostTxt.setEnabled(true);
		}
		return parent;
    }
	
	
	/**
	 * Repeats the createContents rule on every toggle, so clearing the check also erases whatever
	 * was typed in the two dependent fields.
	 */
	protected void addListener() {
		noIxButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(!noIxButton.getSelection()){
					chargeCodeTxt.setText( "");
					transmCodeSostTxt.setText( "");
					chargeCodeTxt.setEnabled(false);
					transmCodeSostTxt.setEnabled(false);
				}
				else{
					chargeCodeTxt.setEnabled(true);
					transmCodeSostTxt.setEnabled(true);
				}
			}
		});
	}
	

	@Override
	protected void loadData(Map<String, Object> originalMap) {
		// Refreshes originalMap from the database before any widget is filled. The containsKey
		// tests below then see the current row or the defaults.
		getPreference(originalMap);
		
		
		if (originalMap.containsKey("IDPACDF"))
			nationIdTxt.setText(originalMap.get("IDPACDF").toString());
		
		if (originalMap.containsKey("IDTRCDF"))
			transmCodeTxt.setText(originalMap.get("IDTRCDF").toString());
		
		if (originalMap.containsKey("IDFISSOS"))
			transmCodeSostTxt.setText(originalMap.get("IDFISSOS").toString());
		
		
		if (originalMap.containsKey("CDCACDF")){
			chargeCodeTxt.setText(originalMap.get("CDCACDF").toString());
			// Normalises the stored charge code so that a blank becomes "0", matching what
			// saveData binds for an empty field. For example, "  " trims to "" and is stored as
			// "0".
			originalMap.put("CDCACDF", chargeCodeTxt.getText().trim().equals("") ? "0" : chargeCodeTxt.getText().trim());
		}
		
		// tmpNoIxButton is written by saveData. While it is true the check is forced on rather
		// than taken from CHECKABILCARICA, so the user's choice survives a failed validation.
		if (!tmpNoIxButton){
			if (originalMap.containsKey("CHECKABILCARICA")){
				noIxButton.setSelection((Boolean) originalMap.get("CHECKABILCARICA"));
			}
		}
		else
			noIxButton.setSelection(true);
			// These lines run after either branch. CHECKABILCARICA becomes the string "1" or "0",
			// the same form setPreference writes. When the check is off, the two dependent fields
			// are blanked and CDCACDF becomes "", overriding the "0" set above.
			originalMap.put("CHECKABILCARICA", (noIxButton.getSelection() ? "1" :  "0"));
			if(!noIxButton.getSelection()){
				chargeCodeTxt.setText("");
				originalMap.put("CDCACDF", chargeCodeTxt.getText().trim());
				transmCodeSostTxt.setText("");
		}
	}

	/**
	 *reperimento di tutte le preferenze del file FTPSET55F
	 */
	protected void getPreference(Map<String, Object> originalMap) {
		Statement readSt = null;
		ResultSet rs = null;
		
		
		// Reads the first row of the query from SettingsUtils.getSettingsFile(). With no row, the
		// defaults are empty strings, a charge code of "0" and the check off. On SQLException the
		// error is only logged, and the map keeps whatever was put before the failure.
		try {
			readSt = StatementFactory.newReadOnlyStatement();
			rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
			if (rs.next()) {
				
				originalMap.put("IDPACDF", rs.getString("IDPACDF").trim());
				originalMap.put("IDTRCDF", rs.getString("IDTRCDF").trim());
				originalMap.put("IDFISSOS", rs.getString("IDFISSOS").trim());
				originalMap.put("CDCACDF", rs.getString("CDCACDF").trim());
				// The check state is derived from the charge code and has no column of its own:
				// any trimmed value other than "0" gives true. For example, "" gives true and "0"
				// gives false.
				originalMap.put("CHECKABILCARICA", rs.getString("CDCACDF").trim().equals("0") == false);
				
			}
			else{
				originalMap.put("IDPACDF", "");
				originalMap.put("IDTRCDF", "");
				originalMap.put("IDFISSOS", "");
				originalMap.put("CDCACDF", "0");
				originalMap.put("CHECKABILCARICA", false);
			}
		} catch (SQLException e) {
			log.error("Errore reperimento delle informazioni dal file FTPSET55F: " + e);
			
		} finally {
			StatementFactory.close(rs, readSt);
		}
		
		
	}

	/**
	 * The check is stored as "1"/"0" so that it compares equal with the form loadData leaves in
	 * originalMap.
	 */
	protected void setPreference(Map<String, Object> updateMap) {
		updateMap.put("IDPACDF", nationIdTxt.getText().trim());
		updateMap.put("IDTRCDF", transmCodeTxt.getText().trim());
		updateMap.put("IDFISSOS", transmCodeSostTxt.getText().trim());
		updateMap.put("CDCACDF",chargeCodeTxt.getText().trim());
		
		
		updateMap.put("CHECKABILCARICA",  noIxButton.getSelection() ? "1" : "0");
		
	}

	
	/**
	 * justHaveRecord chooses between UPDATE, restricted by the firm clause, and INSERT, which
	 * carries the firm code in its VALUES text. Both statements take the same four parameters in
	 * the same order.
	 */
	@Override
	protected void saveData(Map<String, Object> updateMap) {
		
		
		PreparedStatement st = null;
		ResultSet rs = null;
		// Cleared for each save, so a failure from an earlier attempt does not block this one.
		errorMessage = false;
		StringBuilder query = new StringBuilder();
		StringBuilder insertQuery = new StringBuilder();
		StringBuilder updateQuery = new StringBuilder();

		insertQuery.append("INSERT INTO ");
		insertQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		insertQuery.append("(");
		
		insertQuery.append("IDPACDF");
		insertQuery.append(","); insertQuery.append("IDTRCDF");
		insertQuery.append(","); insertQuery.append("IDFISSOS");
		insertQuery.append(","); insertQuery.append("CDCACDF");
		insertQuery.append(",");
		insertQuery.append("CDDITTA");
		insertQuery.append(") ");
		insertQuery.append("VALUES(?,?,?,?, '"+SettingsUtils.getSelectedFirm()+"')");
		
		
		updateQuery.append("UPDATE ");
		updateQuery.append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		updateQuery.append(" SET ");
		
		updateQuery.append("IDPACDF");
		updateQuery.append(" = ? ,"); updateQuery.append("IDTRCDF");
		updateQuery.append(" = ? ,"); updateQuery.append("IDFISSOS");
		updateQuery.append(" = ? ,"); updateQuery.append("CDCACDF");
		updateQuery.append(" = ?");
		updateQuery.append(SettingsUtils.getFirmClause());

		try {
				if (justHaveRecord()) {
					query.append(updateQuery);
					st = StatementFactory.newPreparedStatement(query.toString());
					
					// With the check on, the charge code must not be blank or "0" and the
					// substitute id must not be blank. A failure shows an error and sets
					// errorMessage, but the parameters are still bound below.
					if(noIxButton.getSelection()){	
						if(chargeCodeTxt.getText().trim().equals("0") ||chargeCodeTxt.getText().trim().equals("") || transmCodeSostTxt.getText().trim().equals("")){
							errorMessage = true;
							MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell() , SWT.ICON_ERROR);
							mb.setMessage(Messages.codcaricaidfiscalemancanti);
							mb.open();
							
							//ripristino il valore del check uguale a prima che scattasse l'errore
							tmpNoIxButton = noIxButton.getSelection();
						}
					}
					else  
						tmpNoIxButton = noIxButton.getSelection();
					st.setString(1, updateMap.get("IDPACDF").toString());
					st.setString(2, updateMap.get("IDTRCDF").toString());
					st.setString(3, updateMap.get("IDFISSOS").toString());
					// This test uses the untrimmed text. Whitespace-only input therefore takes the
					// first branch and binds the trimmed "" from updateMap, while only a truly
					// empty field binds "0".
					if (!chargeCodeTxt.getText().equals(""))
						st.setString(4, updateMap.get("CDCACDF").toString());
					else
						st.setString(4, "0");
					
				} else {
					query.append(insertQuery);
					st = StatementFactory.newPreparedStatement(query.toString());
					if(noIxButton.getSelection()){
						if(chargeCodeTxt.getText().trim().equals("0")  ||chargeCodeTxt.getText().trim().equals("") || transmCodeSostTxt.getText().trim().equals("")){
							errorMessage = true;
							MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell() , SWT.ICON_ERROR);
							mb.setMessage(Messages.codcaricaidfiscalemancanti);
							mb.open();
							//ripristino il valore del check uguale a prima che scattasse l'errore
							tmpNoIxButton = noIxButton.getSelection();
						}
					}
					else  
						tmpNoIxButton = noIxButton.getSelection();
					st.setString(1, updateMap.get("IDPACDF").toString());
					st.setString(2, updateMap.get("IDTRCDF").toString());
					st.setString(3, updateMap.get("IDFISSOS").toString());
					if (!chargeCodeTxt.getText().equals(""))
						st.setString(4, updateMap.get("CDCACDF").toString());
					else
						st.setString(4, "0");
				}
				
				// This is checked after binding. The statement below runs only when the page is
				// dirty and no check has failed.
				if(  updateMap.get("IDPACDF").toString().trim().equals("") || updateMap.get("IDTRCDF").toString().trim().equals("")  ) {
					errorMessage = true;
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell() , SWT.ICON_ERROR);
					mb.setMessage(Messages.codISOidfiscalemancanti);
					mb.open();
				} 
				
				if (isDirty() && !errorMessage){
					st.execute();
					if (!errorMessage){
						// A result above 1 leaves the confirmation to performApply.
						countMessage = visualizzaMessPref(1);
						if(countMessage == 1){
							MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
							mb.setText("Impostazioni aziendali");
							mb.setMessage(Messages.salvataggioimpprefeffettuato);
							mb.open();
						}
					}
				}
				
				
				
		
		} catch (SQLException e) {
			// Any SQLException from preparing, binding or executing ends up here and marks the
			// save as failed.
			errorMessage = true;
			MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell() , SWT.ICON_ERROR);
			mb.setMessage(Messages.codcarica);
			mb.open();
		} finally {
			StatementFactory.close(rs, st);
		}
	}
	@Override
	public boolean performOk() {
		// The result comes only from errorMessage as left by the save. The super call's own return
		// value is not used.
		super.performOk();
		if(errorMessage)
			return false;
		return true;
	}
	
	@Override
	protected void performApply() {
		// Complements saveData: the confirmation is shown here only for counts above 1, and only
		// when the save did not fail.
		super.performApply();
		if(!errorMessage)
			if(countMessage>1){
				MessageBox mb = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
				mb.setText("Impostazioni aziendali");
				mb.setMessage(Messages.salvataggioimpprefeffettuato);
				mb.open();
			}
	}
}
