/*
 * Preference page that edits one settings row per firm: output folder paths, two self-billing
 * accounts, two transmitter codes and a create-Excel flag. loadWidget binds the widgets from the
 * XWT layout by name. loadData fills a map from the database through getPreference and copies its
 * values into the widgets. On save, setPreference copies the widget values back into a map and
 * saveData writes that map as an INSERT or UPDATE on FTPSET55F. saveData and performApply share
 * countMessagePref to decide which of them shows the success message.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.views.itVatDeclaration.ItVatDeclarationSelfBillCustomerSupplierDialog;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class ItVatDeclarationSettingsPrefPage extends AdexPreferencePage {
	
	/**
	 * Root composite found in the layout and returned by getWidgetComposite.
	 */
	private Composite contents;
	
    /**
     * Mode codes handed to the account chooser dialog by the customer and supplier buttons.
     */
    private final String CUSTOMER = "C";
    private final String SUPPLIER = "F";
    private final String SELFBILL_CUSTOMER = "CLIAUTOIT";
    private final String SELFBILL_SUPPLIER = "FORAUTOIT";
    
	private Text windowsPathTxt;
	private Text linuxPathTxt;
	private Text osxPathTxt;
	private Text batPathTxt;
	
	private Group autoInvoiceGroupInfo;
	private Group groupBat;
	
	private Text selfBillCustomerTxt;
	private Text selfBillSupplierTxt;
	
	private Button winDirectoryPath;
	private Button linuxDirectoryPath;
	private Button osxDirectoryPath;
	private Button batDirectoryPath;
	
	private Button selfBillCustomerButton;
	private Button selfBillSupplierButton;

	private Text nationIdTxt;
	private Text transmCodeTxt;
	private Button createExcel;
	
	private Group groupCreateExcel;
	
	/**
	 * Result of visualizzaMessPref(1) from the last save, or 0 after a failed save. saveData shows
	 * the success message when it is exactly 1 and performApply when it is above 1, so the message
	 * appears only once.
	 */
	private int countMessagePref;
	
	private static final Logger log = Logger.getLogger(ItVatDeclarationSettingsPrefPage.class);

	@Override
	protected Control createContents(final Composite parent) {
		// Every widget field used below is assigned only in loadWidget, so loadWidget must have
		// run by the time the base call returns.
		super.createContents(parent);
		
		// Enable/Disable fields
	    windowsPathTxt.setEnabled(true);
	    linuxPathTxt.setEnabled(true);
	    osxPathTxt.setEnabled(true);
	    batPathTxt.setEnabled(true);

	    winDirectoryPath.setEnabled(true);
	    linuxDirectoryPath.setEnabled(true);
	    osxDirectoryPath.setEnabled(true);
	    batDirectoryPath.setEnabled(true);
	    
	    // The self-billing account texts are read-only, so these values change only through the
	    // chooser buttons below.
	    selfBillCustomerTxt.setEnabled(false);
	    selfBillSupplierTxt.setEnabled(false);

	    selfBillCustomerButton.setEnabled(true);
	    selfBillSupplierButton.setEnabled(true);
		
		// Returns the given parent, not the contents composite.
		return parent;
	}
	
	@Override
	protected void addListener() {
		
		// Add listeners
		addButtonListener();

	}
	
	private void addButtonListener() {
		
		// Each directory button opens the dialog at the folder already typed in its text field. A
		// cancelled dialog returns null, which leaves the text unchanged.
		winDirectoryPath.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
		        dlg.setFilterPath(windowsPathTxt.getText());
		        dlg.setText(Messages.selezionadirectory);
		        
		        String dir = dlg.open();
		        if (dir != null) {
		        	windowsPathTxt.setText(dir);
	        	}
			}
		});
		
		linuxDirectoryPath.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
		        dlg.setFilterPath(linuxPathTxt.getText());
		        dlg.setText(Messages.selezionadirectory);
		        
		        String dir = dlg.open();
		        if (dir != null) {
		        	linuxPathTxt.setText(dir);
	        	}
			}
		});
		
		osxDirectoryPath.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
		        dlg.setFilterPath(osxPathTxt.getText());
		        dlg.setText(Messages.selezionadirectory);
		        
		        String dir = dlg.open();
		        if (dir != null) {
		        	osxPathTxt.setText(dir);
	        	}
			}
		});

		batDirectoryPath.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
		        dlg.setFilterPath(batPathTxt.getText());
		        dlg.setText(Messages.selezionadirectory);

		        String dir = dlg.open();
		        if (dir != null) {
		        	batPathTxt.setText(dir);
	        	}
			}
		});

		selfBillCustomerButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The dialog opens in customer mode with code "C"; the supplier button below uses
				// "F".
				ItVatDeclarationSelfBillCustomerSupplierDialog selfBillCustomerSupplierDialog = new ItVatDeclarationSelfBillCustomerSupplierDialog(Display.getCurrent().getActiveShell(), CUSTOMER);
				int ok = selfBillCustomerSupplierDialog.open();
                // Only OK copies the account. The account is read through a
                // static getter, not from this dialog instance.
                if(ok == Window.OK)
                {
                	selfBillCustomerTxt.setText(ItVatDeclarationSelfBillCustomerSupplierDialog.getAccount());
                }				
			}
		});
		
		selfBillSupplierButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				ItVatDeclarationSelfBillCustomerSupplierDialog selfBillCustomerSupplierDialog = new ItVatDeclarationSelfBillCustomerSupplierDialog(Display.getCurrent().getActiveShell(), SUPPLIER);
				int ok = selfBillCustomerSupplierDialog.open();
                // Cancel or close leaves the supplier text as it was.
                if(ok == Window.OK)
                {
                	selfBillSupplierTxt.setText(ItVatDeclarationSelfBillCustomerSupplierDialog.getAccount());
                }				
			}
		});			
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected <K> Class<K> getPreferencePageXtwName() {
		// Returns this page's own class, cast to the caller's type parameter; the unchecked cast
		// is what the suppression covers.
		return (Class<K>)ItVatDeclarationSettingsPrefPage.class;
	}
	
	@Override
	protected void loadWidget(Control prefPageControl) {
		// Widgets are looked up by their names in the layout. A name missing from the layout gives
		// null, and the later setEnabled or setText call on that field would throw.
		contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
		groupBat = (Group) XWT.findElementByName(prefPageControl, "groupBat");
		// The batch-path group is always hidden, yet its text is still loaded and saved like the
		// other paths.
		groupBat.setVisible(false);

		windowsPathTxt = (Text) XWT.findElementByName(prefPageControl, "windowsPath");
		linuxPathTxt = (Text) XWT.findElementByName(prefPageControl, "linuxPath");
		osxPathTxt = (Text) XWT.findElementByName(prefPageControl, "osxPath");
		batPathTxt = (Text) XWT.findElementByName(prefPageControl, "batPath");

		winDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "winButton");
		linuxDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "linuxButton");
		osxDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "osxButton");
		batDirectoryPath = (Button) XWT.findElementByName(prefPageControl, "batButton");
		
		autoInvoiceGroupInfo = (Group) XWT.findElementByName(prefPageControl, "groupAutoInvoice");
		// The auto-invoice group is shown only when retrievingAutoInvoiceDataArea returns false.
		boolean visible = !ITVatDeclarationUtils.retrievingAutoInvoiceDataArea();
		autoInvoiceGroupInfo.setVisible(visible);
		selfBillCustomerTxt = (Text) XWT.findElementByName(prefPageControl, "selfBillCustomer");
		selfBillSupplierTxt = (Text) XWT.findElementByName(prefPageControl, "selfBillSupplier");
		selfBillCustomerButton = (Button) XWT.findElementByName(prefPageControl, "selfBillCustomerButton");
		selfBillSupplierButton = (Button) XWT.findElementByName(prefPageControl, "selfBillSupplierButton");
		
		nationIdTxt = (Text) XWT.findElementByName(prefPageControl, "transmNat");
		transmCodeTxt = (Text) XWT.findElementByName(prefPageControl, "transmCode");
		
		groupCreateExcel = (Group) XWT.findElementByName(prefPageControl, "groupCreateExcel");
		createExcel = (Button) XWT.findElementByName(prefPageControl, "createExcel");
	}

	@Override
	protected Composite getWidgetComposite() {
		return this.contents;
	}
	
    @Override
	protected void loadData(Map<String, Object> originalMap) {
        // The map is filled from the database first, so the checks below see fresh values. If no
        // row exists, no keys are added and every widget keeps its layout default.
        getPreference(originalMap);
		if(originalMap.containsKey("WINPATHIT")) {
			windowsPathTxt.setText(originalMap.get("WINPATHIT").toString());}
		if(originalMap.containsKey("LINPATHIT")) {
			linuxPathTxt.setText(originalMap.get("LINPATHIT").toString());}
		if(originalMap.containsKey("OSXPATHIT")) {
			osxPathTxt.setText(originalMap.get("OSXPATHIT").toString());}
		if(originalMap.containsKey("BATPATHIT")) {
			batPathTxt.setText(originalMap.get("BATPATHIT").toString());}
		if(originalMap.containsKey("CLIAUTOIT")) {
			selfBillCustomerTxt.setText(originalMap.get("CLIAUTOIT").toString());}
		if(originalMap.containsKey("FORAUTOIT")) {
			selfBillSupplierTxt.setText(originalMap.get("FORAUTOIT").toString());}
		if(originalMap.containsKey("CODTRAIT")) {
			nationIdTxt.setText(originalMap.get("CODTRAIT").toString());}
		if(originalMap.containsKey("IDTRAIT")) {
			transmCodeTxt.setText(originalMap.get("IDTRAIT").toString());}
		if(originalMap.containsKey("CREAXLSX")) {
			//Controllo se possibile impostare la true o la false in base al valore salvato nel file pref
			createExcel.setSelection((Boolean) originalMap.get("CREAXLSX"));
			originalMap.put("CREAXLSX", (createExcel.getSelection() ? "S" : ""));
		}
	}

	@Override
	protected void getPreference(Map<String, Object> originalMap) {
		// Only the first row of the settings query is read. An SQLException is logged and leaves
		// the map as it was.
		try(PreparedStatement readPs = StatementFactory.newReadOnlyPreparedStatement(SettingsUtils.getSettingsFile());
			ResultSet rs = readPs.executeQuery();){
			if(rs.next()) {
				originalMap.put("WINPATHIT", rs.getString("WINPATHIT").trim());
				originalMap.put("LINPATHIT", rs.getString("LINPATHIT").trim());
				originalMap.put("OSXPATHIT", rs.getString("OSXPATHIT").trim());
				originalMap.put("BATPATHIT", rs.getString("BATPATHIT").trim());
				originalMap.put("CLIAUTOIT", rs.getString("CLIAUTOIT").trim());
				originalMap.put("FORAUTOIT", rs.getString("FORAUTOIT").trim());
				originalMap.put("CODTRAIT", rs.getString("CODTRAIT").trim());
				originalMap.put("IDTRAIT", rs.getString("IDTRAIT").trim());
				// After trimming, a blank CREAXLSX becomes false and any other text becomes true;
				// for example, " S " trims to "S" and gives true.
				if (rs.getString("CREAXLSX").trim().equals("")) {
					originalMap.put("CREAXLSX", false);
				} else {
					originalMap.put("CREAXLSX", true);
				}
			}
		}catch (SQLException e) {
			log.error("Errore nel reperimento delle informazioni dal file: " + e);
		}
		
	}

	@Override
	protected void setPreference(Map<String, Object> updateMap) {
		// Uses the same keys as getPreference, with the text trimmed. The checkbox becomes "S"
		// when ticked and "" otherwise, matching what the table stores.
		updateMap.put("WINPATHIT", windowsPathTxt.getText().trim());
		updateMap.put("LINPATHIT", linuxPathTxt.getText().trim());
		updateMap.put("OSXPATHIT", osxPathTxt.getText().trim());
		updateMap.put("BATPATHIT", batPathTxt.getText().trim());	
		updateMap.put("CLIAUTOIT", selfBillCustomerTxt.getText().trim());
		updateMap.put("FORAUTOIT", selfBillSupplierTxt.getText().trim());
		updateMap.put("CODTRAIT", nationIdTxt.getText().trim());
		updateMap.put("IDTRAIT", transmCodeTxt.getText().trim());
		updateMap.put("CREAXLSX", (createExcel.getSelection() ? "S" : ""));
	}
	
	@Override
	protected void saveData(Map<String, Object> updateMap) {
		// The column order here must match the setString order below: nine placeholders, then the
		// selected firm code, which is written into the SQL as a literal.
		StringBuffer insert = new StringBuffer();
		insert.append("INSERT INTO");
		insert.append(" ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append("(");
		insert.append("WINPATHIT" 	+ ",");
		insert.append("LINPATHIT" 	+ ",");
		insert.append("OSXPATHIT" 	+ ",");
		insert.append("BATPATHIT" 	+ ",");
		insert.append("CLIAUTOIT" 	+ ",");
		insert.append("FORAUTOIT" 	+ ",");
		insert.append("CODTRAIT" 	+ ",");
		insert.append("IDTRAIT" 	+ ",");
		insert.append("CREAXLSX" 	+ ",");
		insert.append("CDDITTA");
		insert.append(") VALUES(?,?,?,?,?,?,?,?,?,");
		insert.append(" '").append(SettingsUtils.getSelectedFirm()).append("')");
		
		// Sets the same nine columns in the same order. getFirmClause is appended to limit the
		// update to the current firm's row.
		StringBuffer update = new StringBuffer();
		update.append("UPDATE");
		update.append(" ").append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F"));
		update.append(" SET ");
		update.append("WINPATHIT" 	+ " = ?, ");
		update.append("LINPATHIT" 	+ " = ?, ");
		update.append("OSXPATHIT" 	+ " = ?, ");
		update.append("BATPATHIT" 	+ " = ?, ");
		update.append("CLIAUTOIT" 	+ " = ?, ");
		update.append("FORAUTOIT" 	+ " = ?, ");
		update.append("CODTRAIT" 	+ " = ?, ");
		update.append("IDTRAIT" 	+ " = ?, ");
		update.append("CREAXLSX" 	+ " = ? ");
		
		update.append(SettingsUtils.getFirmClause());
		
		// Pre-increment binds parameters 1 to 9, which is the order of the column lists above.
		int i = 0;
		// Nothing is written unless the page reports changes.
		if(isDirty()) {
			// justHaveRecord selects UPDATE when a row already exists, otherwise INSERT.
			try(PreparedStatement ps = StatementFactory.newPreparedStatement(justHaveRecord() ? update.toString() : insert.toString());){
				ps.setString(++i, updateMap.get("WINPATHIT").toString());
				ps.setString(++i, updateMap.get("LINPATHIT").toString());
				ps.setString(++i, updateMap.get("OSXPATHIT").toString());
				ps.setString(++i, updateMap.get("BATPATHIT").toString());
				ps.setString(++i, updateMap.get("CLIAUTOIT").toString());
				ps.setString(++i, updateMap.get("FORAUTOIT").toString());
				ps.setString(++i, updateMap.get("CODTRAIT").toString());
				ps.setString(++i, updateMap.get("IDTRAIT").toString());
				ps.setString(++i, updateMap.get("CREAXLSX").toString());
				ps.execute();
				// The settings are refreshed before checkExistPath so that the path check uses the
				// values just saved.
				SettingsUtils.getInstance().refreshSettings();
				// An invalid path only triggers an information message; the save itself stands.
				if (!ITVatDeclarationUtils.checkExistPath()) {
					MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(),
	         				   getTitle(), Messages.gbpercorsoperilsistemaoperativononvalido, SWT.NONE);
				}
				// saveData shows the success message itself only when visualizzaMessPref(1)
				// returns exactly 1; larger counts are left to performApply.
				countMessagePref = visualizzaMessPref(1);
				if (countMessagePref == 1 ) {
					MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(),
	         				   getTitle(), Messages.salvataggioimpprefeffettuato, SWT.NONE);
				}
			}catch(SQLException e) {
				log.error("Errore durante il salvataggio dei dati: " + e);
				// Resetting the count to 0 keeps performApply from reporting success after this
				// error.
				countMessagePref = 0;
				MessageDialog.open(MessageDialog.ERROR, Display.getCurrent().getActiveShell(),
						   getTitle(), e.getLocalizedMessage(), SWT.NONE);
			}
		}
	}
	
	@Override
	protected void performApply() {
		super.performApply();
		// countMessagePref is read after the base apply has run. Only values above 1 show the
		// message here, because saveData already shows it for exactly 1.
		if (countMessagePref > 1) {
		MessageDialog.open(MessageDialog.INFORMATION, Display.getCurrent().getActiveShell(),
				   getTitle(), Messages.salvataggioimpprefeffettuato, SWT.NONE);
		}
	}
}
