/*
 * Edits one firm's settings row in the FTPSET55F table. A checkbox switches between picking a
 * service provider from a combo and typing nine folder paths (Windows, Linux and OS X variants for
 * three groups), and each path has a button that opens a directory chooser. Data moves through two
 * maps whose keys are the table's column names. getPreference reads a row into originalMap and
 * loadData copies it into the widgets. setPreference copies the widgets into updateMap, and
 * saveData writes it with an UPDATE when justHaveRecord reports an existing row, otherwise with an
 * INSERT.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.adexutils.SettingsUtils.FatturaServiceProviderType;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class PrivateSettingsPrefPage extends AdexPreferencePage
{
    
    /**
     * The composite named prefPageComp in the XWT layout, handed out by getWidgetComposite; null
     * until loadWidget runs.
     */
    private Composite contents;
    private Combo serviceProviderCombo;
    /**
     * Checkbox that decides which inputs are usable (see enableService); saved in NOIXCHKR as "1"
     * or "0".
     */
    private Button noIxButton;
    /**
     * First path triple, keyed WINPATHR, LINPATHR and OSXPATHR, each paired with one of the three
     * buttons declared after it.
     */
    private Text windowsPathTxt;
    private Text linuxPathTxt;
    private Text osxPathTxt;
    private Button winDirectoryPath;
    private Button linuxDirectoryPath;
    private Button osxDirectoryPath;
    /**
     * Second triple, keyed SBWPATH, SBLPATH and SBOPATH; their group is left out of the layout
     * when self billing is off, yet they are still loaded and saved.
     */
    private Text sbWindowsPathTxt;
    private Text sbLinuxPathTxt;
    private Text sbOsxPathTxt;
    private Group fornGroup;
    private Button sbWinDirectoryPath;
    private Button sbLinuxDirectoryPath;
    private Button sbOsxDirectoryPath;
    /**
     * Third triple, keyed WINPATHINF, LINPATHINF and OSXPATHINF, found in the layout under names
     * ending in INFAT.
     */
    private Button winDirectoryPathReverseInvoices;
    private Button linuxDirectoryPathReverseInvoices;
    private Button osxDirectoryPathReverseInvoices;
    private Text windowsPathTxtReverseInvoices;
    private Text linuxPathTxtReverseInvoices;
    private Text osxPathTxtReverseInvoices;
    
    
    @Override
    protected Control createContents(Composite parent)
    {
        // noIxButton is read next, so the base call must already have filled the widget fields
        // through loadWidget; the enabled states then follow the checkbox as it stands.
        super.createContents(parent);
        enableService(noIxButton.getSelection());
        return parent;
    }

    /**
     * true (checkbox checked) disables the provider combo and enables all nine path fields and
     * their nine buttons; false does the reverse. It touches every one of these fields without
     * null checks, so it can only run after loadWidget.
     */
    private void enableService(boolean enableWS)
    {
        serviceProviderCombo.setEnabled(!enableWS);
        windowsPathTxt.setEnabled(enableWS);
        linuxPathTxt.setEnabled(enableWS);
        osxPathTxt.setEnabled(enableWS);
        winDirectoryPath.setEnabled(enableWS);
        linuxDirectoryPath.setEnabled(enableWS);
        osxDirectoryPath.setEnabled(enableWS);
        sbWindowsPathTxt.setEnabled(enableWS);
        sbLinuxPathTxt.setEnabled(enableWS);
        sbOsxPathTxt.setEnabled(enableWS);
        sbWinDirectoryPath.setEnabled(enableWS);
        sbLinuxDirectoryPath.setEnabled(enableWS);
        sbOsxDirectoryPath.setEnabled(enableWS);
        windowsPathTxtReverseInvoices.setEnabled(enableWS);
        linuxPathTxtReverseInvoices.setEnabled(enableWS);
        osxPathTxtReverseInvoices.setEnabled(enableWS);
        winDirectoryPathReverseInvoices.setEnabled(enableWS);
        linuxDirectoryPathReverseInvoices.setEnabled(enableWS);
        osxDirectoryPathReverseInvoices.setEnabled(enableWS);
    }
    
    @Override
    protected void addListener()
    {
        // Re-applies enableService on every toggle so the combo and path widgets follow the
        // checkbox's current state.
        noIxButton.addSelectionListener(new SelectionAdapter()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                enableService(noIxButton.getSelection());
            }
            
        });
        addButtonListener();
    }
    
    
    private void addButtonListener()
    {
        // All nine browse buttons share this pattern: open a DirectoryDialog on the active shell,
        // start it at the folder typed in the paired Text, and replace that text only when a
        // folder is chosen, because open returns null on cancel.
        winDirectoryPath.addSelectionListener(new SelectionAdapter()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
                dlg.setFilterPath(windowsPathTxt.getText());
                dlg.setText("Seleziona directory...");
                String dir = dlg.open();
                if(dir != null) 
                    windowsPathTxt.setText(dir);
            }
            
        });
        
        linuxDirectoryPath.addSelectionListener(new SelectionAdapter()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
                dlg.setFilterPath(linuxPathTxt.getText());
                dlg.setText("Seleziona directory...");
                String dir = dlg.open();
                if(dir != null) 
                    linuxPathTxt.setText(dir);
            }
            
        });
        osxDirectoryPath.addSelectionListener(new SelectionAdapter()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
                dlg.setFilterPath(osxPathTxt.getText());
                dlg.setText("Seleziona directory...");
                String dir = dlg.open();
                if(dir != null) 
                    osxPathTxt.setText(dir);
            }
            
        });
        
        // Same pattern for the second triple; the chosen folder goes into the matching sb field.
        sbWinDirectoryPath.addSelectionListener(new SelectionAdapter()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());

                dlg.setFilterPath(sbWindowsPathTxt.getText());
                dlg.setText("Seleziona directory...");
                String dir = dlg.open();
                if(dir != null) 
                    sbWindowsPathTxt.setText(dir);
                
            }
            
        });
        
        sbLinuxDirectoryPath.addSelectionListener(new SelectionAdapter()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());

                dlg.setFilterPath(sbLinuxPathTxt.getText());
                dlg.setText("Seleziona directory...");
                String dir = dlg.open();
                if(dir != null) 
                    sbLinuxPathTxt.setText(dir);
                
            }
            
        });
        sbOsxDirectoryPath.addSelectionListener(new SelectionAdapter()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
                dlg.setFilterPath(sbOsxPathTxt.getText());
                dlg.setText("Seleziona directory...");
                String dir = dlg.open();
                if(dir != null) 
                	sbOsxPathTxt.setText(dir);
            }
            
        });
        
        // Same pattern for the third triple, writing into the reverse-invoice fields.
        winDirectoryPathReverseInvoices.addSelectionListener(new SelectionAdapter()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
               DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
               dlg.setFilterPath(windowsPathTxtReverseInvoices.getText());
               dlg.setText("Seleziona directory...");
               String dir = dlg.open();
               if(dir != null) 
            	   windowsPathTxtReverseInvoices.setText(dir);
            }
            
        });
        
        linuxDirectoryPathReverseInvoices.addSelectionListener(new SelectionAdapter()
        {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
               DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
               dlg.setFilterPath(linuxPathTxtReverseInvoices.getText());
               dlg.setText("Seleziona directory...");
               String dir = dlg.open();
               if(dir != null) 
            	   linuxPathTxtReverseInvoices.setText(dir);
            }
            
        });
        osxDirectoryPathReverseInvoices.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
                dlg.setFilterPath(osxPathTxtReverseInvoices.getText());
                dlg.setText("Seleziona directory...");
                String dir = dlg.open();
                if(dir != null) 
                	osxPathTxtReverseInvoices.setText(dir);
            }
            
        });
        
    }
    
    @Override
    protected <K> Class<K> getPreferencePageXtwName()
    {
        // Returns this page's own class, passed back as Class<K> through an unchecked cast.
        return (Class<K>) PrivateSettingsPrefPage.class;
    }
    
    @Override
    protected void loadWidget(Control prefPageControl)
    {
        // Widgets are found by their names in the XWT layout, so a rename there needs the matching
        // string changed here.
        contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
        serviceProviderCombo = (Combo) XWT.findElementByName(prefPageControl, "serviceProvider");
        noIxButton = (Button) XWT.findElementByName(prefPageControl, "noIXChk");
        windowsPathTxt = (Text) XWT.findElementByName(prefPageControl, "windowsPath");
        linuxPathTxt = (Text) XWT.findElementByName(prefPageControl, "linuxPath");
        osxPathTxt = (Text) XWT.findElementByName(prefPageControl, "osxPath");
        winDirectoryPath = (Button)XWT.findElementByName(prefPageControl, "winButton");
        linuxDirectoryPath =(Button)XWT.findElementByName(prefPageControl, "linuxButton");
        osxDirectoryPath =(Button)XWT.findElementByName(prefPageControl, "osxButton");
        sbWindowsPathTxt = (Text) XWT.findElementByName(prefPageControl, "sbWindowsPath");
        sbLinuxPathTxt = (Text) XWT.findElementByName(prefPageControl, "sbLinuxPath");
        sbOsxPathTxt = (Text) XWT.findElementByName(prefPageControl, "sbOsxPath");
        fornGroup =  (Group)XWT.findElementByName(prefPageControl, "GroupFornitori");
        sbWinDirectoryPath =(Button)XWT.findElementByName(prefPageControl, "sbWinButton");
        sbLinuxDirectoryPath =(Button)XWT.findElementByName(prefPageControl, "sbLinuxButton");
        sbOsxDirectoryPath =(Button)XWT.findElementByName(prefPageControl, "sbOsxButton");
        
        
        // Setting exclude on fornGroup's GridData stops the grid layout from giving it space when
        // self billing is disabled. The flag is set in both branches so it reflects the current
        // setting each time this runs, and the cast requires the group's layout data to be
        // GridData.
        if(!SettingsUtils.getInstance().isSelfBillingEnabled())
        	((GridData) fornGroup.getLayoutData()).exclude=true;
        else
        	((GridData) fornGroup.getLayoutData()).exclude=false;
        
       // Items are the enum constant names in declaration order, so combo index n is the constant
       // with ordinal n. loadData relies on this when selecting by ordinal, and setPreference
       // relies on it when turning getText back into a constant; DISCOVERY_XChange is preselected
       // as the fallback.
       String[] items= Arrays.stream(FatturaServiceProviderType.values()).map(Enum::name).toArray(String[]::new);
       serviceProviderCombo.setItems(items);
       serviceProviderCombo.select(FatturaServiceProviderType.DISCOVERY_XChange.ordinal());
       
       // enableService and the browse listeners use these six fields as well, so they must be
       // found before either runs.
       windowsPathTxtReverseInvoices = (Text) XWT.findElementByName(prefPageControl, "windowsPathINFAT");
       linuxPathTxtReverseInvoices = (Text) XWT.findElementByName(prefPageControl, "linuxPathINFAT");
       osxPathTxtReverseInvoices = (Text) XWT.findElementByName(prefPageControl, "osxPathINFAT");
       winDirectoryPathReverseInvoices =(Button)XWT.findElementByName(prefPageControl, "winButtonINFAT");
       linuxDirectoryPathReverseInvoices =(Button)XWT.findElementByName(prefPageControl, "linuxButtonINFAT");
       osxDirectoryPathReverseInvoices =(Button)XWT.findElementByName(prefPageControl, "osxButtonINFAT");
       
    }
    
    @Override
    protected Composite getWidgetComposite()
    {
        // The prefPageComp composite captured by loadWidget, or null before that.
        return this.contents;
    }
    
    @Override
    protected void loadData(Map<String, Object> originalMap)
    {
        // Fills originalMap from the database first, then copies each present key into its widget;
        // a key missing from the map (no row read, or an SQL error) leaves that widget unchanged.
        getPreference(originalMap);
        if (originalMap.containsKey("SERVTRAPR")) {
			try {
				// The stored value is mapped back to a constant whose ordinal picks the combo
				// item; if fromValue throws, the trace is printed and the combo keeps its current
				// selection.
				serviceProviderCombo.select(
						SettingsUtils.FatturaServiceProviderType.fromValue((String) originalMap.get("SERVTRAPR")).ordinal());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// Without a SERVTRAPR entry, for example when getPreference found no row, the combo
			// falls back to DISCOVERY_XChange.
			serviceProviderCombo.select(SettingsUtils.FatturaServiceProviderType.DISCOVERY_XChange.ordinal());
		}
        // NOIXCHKR arrives from getPreference as a Boolean, which the Button overload needs; the
        // nine path keys arrive as trimmed strings and use the Text overload.
        setButtonValue("NOIXCHKR", noIxButton, originalMap);
        setButtonValue("WINPATHR", windowsPathTxt, originalMap);
        setButtonValue("LINPATHR", linuxPathTxt, originalMap);
        setButtonValue("OSXPATHR", osxPathTxt, originalMap);
        setButtonValue("SBWPATH", sbWindowsPathTxt, originalMap);
        setButtonValue("SBLPATH", sbLinuxPathTxt, originalMap);
        setButtonValue("SBOPATH", sbOsxPathTxt, originalMap);
        setButtonValue("WINPATHINF", windowsPathTxtReverseInvoices, originalMap);
        setButtonValue("LINPATHINF", linuxPathTxtReverseInvoices, originalMap);
        setButtonValue("OSXPATHINF", osxPathTxtReverseInvoices, originalMap);
    }
    
    /**
     * Changes the checkbox only when the key exists; the value must be a Boolean, or the cast
     * throws ClassCastException.
     */
    private void setButtonValue(String key, Button button, Map<String, Object> originalMap)
    {
        if(originalMap.containsKey(key))
        {
            button.setSelection((Boolean)originalMap.get(key));
        }
    }
    
    /**
     * Writes the value's toString into the field when the key exists, otherwise leaves the field
     * as it was.
     */
    private void setButtonValue(String key, Text text, Map<String, Object> originalMap)
    {
        if(originalMap.containsKey(key))
        {
            text.setText(originalMap.get(key).toString());
        }
    }
    
    @Override
    protected void getPreference(Map<String, Object> originalMap)
    {
        Statement readSt = null;
        ResultSet rs = null;
        try
        {
            // Runs the settings query returned by SettingsUtils on a read-only statement. Only the
            // first row is used, and when there is no row originalMap is left untouched.
            readSt = StatementFactory.newReadOnlyStatement();
            rs = readSt.executeQuery(SettingsUtils.getSettingsFile());
            if (rs.next())
            {
                String provider = rs.getString("SERVTRAPR").trim();
				// Example: if SERVTRAPR and SETUSER are both blank, the value becomes
				// DISCOVERY_XChange's; if SERVTRAPR is blank but SETUSER is not, the empty string
				// is kept and later passed to fromValue in loadData.
				if ((provider==null || provider.trim().isEmpty()) &&
						rs.getString("SETUSER").trim().isEmpty()) {
					provider = FatturaServiceProviderType.DISCOVERY_XChange.getValue();
				}
                originalMap.put("SERVTRAPR",provider);
                // The trimmed column "0" gives false and any other text, such as "1", gives true;
                // setPreference turns it back into "1" or "0".
                originalMap.put("NOIXCHKR", !(rs.getString("NOIXCHKR").trim().equals("0")));
                setMapValue(originalMap, "WINPATHR", rs);
                setMapValue(originalMap, "LINPATHR", rs);
                setMapValue(originalMap, "OSXPATHR", rs);
                setMapValue(originalMap, "SBWPATH", rs);
                setMapValue(originalMap, "SBLPATH", rs);
                setMapValue(originalMap, "SBOPATH",rs);
                setMapValue(originalMap, "WINPATHINF", rs);
                setMapValue(originalMap, "LINPATHINF", rs);
                setMapValue(originalMap, "OSXPATHINF",rs);
                
               
            }
        }
        catch (SQLException e)
        {
            // After an SQL error the page can't be confirmed, so the unread settings are not
            // overwritten.
            e.printStackTrace();
            setErrorMessage("Errore nella lettura delle impostazioni: " + e.getMessage());
            setValid(false);
        }
        finally
        {
            // Runs on every path, including after an exception, so the statement and result set
            // are always released.
            StatementFactory.close(rs, readSt);
        }
    }
    
    /**
     * Stores the trimmed column under a key equal to the column name and returns the key's
     * previous mapping; this is why map keys and column names are the same strings throughout.
     */
    public Object setMapValue(Map<String, Object> originalMap, String key, ResultSet rs) throws SQLException
    {
        return originalMap.put(key, rs.getString(key).trim());
    }
    
    @Override
    protected void setPreference(Map<String, Object> updateMap)
    {
        // Every value is put as a String because saveData binds each with setString.
        updateMap.put("NOIXCHKR", (noIxButton.getSelection() ? "1" : "0"));
        // The combo text is a constant name (see loadWidget); valueOf turns it back into the
        // constant, and its stored value is written, the reverse of fromValue in loadData.
        updateMap.put("SERVTRAPR", SettingsUtils.FatturaServiceProviderType.valueOf(serviceProviderCombo.getText()).getValue());
        updateMap.put("WINPATHR", windowsPathTxt.getText().trim());
        updateMap.put("LINPATHR", linuxPathTxt.getText().trim());
        updateMap.put("OSXPATHR", osxPathTxt.getText().trim());
        updateMap.put("SBWPATH", sbWindowsPathTxt.getText().trim());
        updateMap.put("SBLPATH", sbLinuxPathTxt.getText().trim());
        updateMap.put("SBOPATH", sbOsxPathTxt.getText().trim());
        updateMap.put("WINPATHINF", windowsPathTxtReverseInvoices.getText().trim());
        updateMap.put("LINPATHINF", linuxPathTxtReverseInvoices.getText().trim());
        updateMap.put("OSXPATHINF", osxPathTxtReverseInvoices.getText().trim());
    }
    
    @Override
    protected void saveData(Map<String, Object> updateMap)
    {
        PreparedStatement st = null;
        ResultSet rs = null;
        // CDDITTA is not a parameter: the selected firm code is written into the SQL text between
        // quotes, so the INSERT has eleven placeholders, the same number as the UPDATE.
        StringBuilder insertQuery = new StringBuilder("INSERT INTO ")
                .append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append("(")
                .append("NOIXCHKR").append(",")
                .append("WINPATHR").append(",")
                .append("LINPATHR").append(",")
                .append("OSXPATHR").append(",")
                .append("SERVTRAPR").append(",")
                .append("SBWPATH").append(",")
                .append("SBLPATH").append(",")
                .append("SBOPATH").append(",")
                .append("WINPATHINF").append(",")
                .append("LINPATHINF").append(",")
                .append("OSXPATHINF").append(",")
                .append("CDDITTA").append(") VALUES(?,?,?,?,?,?,?,?,?,?,?, '")
                .append(SettingsUtils.getSelectedFirm()).append("')");
        // The WHERE part comes from SettingsUtils.getFirmClause, appended straight after the last
        // assignment, so only the rows it matches change.
        StringBuilder updateQuery = new StringBuilder("UPDATE ")
                .append(SqlLibrary.getInstance().getFileLibraryName("FTPSET55F")).append(" SET ")
                .append("NOIXCHKR").append(" = ? ").append(",")
                .append("WINPATHR").append(" = ? ").append(",")
                .append("LINPATHR").append(" = ? ").append(",")
                .append("OSXPATHR").append(" = ? ").append(",")
                .append("SERVTRAPR").append(" = ?").append(",")
                .append("SBWPATH").append(" = ? ").append(",")
                .append("SBLPATH").append(" = ? ").append(",")
                .append("SBOPATH").append(" = ? ").append(",")
                .append("WINPATHINF").append(" = ? ").append(",")
                .append("LINPATHINF").append(" = ? ").append(",")
                .append("OSXPATHINF").append(" = ? ")
                .append(SettingsUtils.getFirmClause());
        
        try
        {
            
            // justHaveRecord picks UPDATE or INSERT; one set of bindings serves both because both
            // list the eleven columns in the same order.
            if (justHaveRecord()) {
                st = StatementFactory.newPreparedStatement(updateQuery.toString());
            } else {
                st = StatementFactory.newPreparedStatement(insertQuery.toString());
            }
            
            // Bound by position, so this order must match the column lists: i is 1 for NOIXCHKR, 5
            // for SERVTRAPR and 11 for OSXPATHINF. Every key must be present in updateMap
            // (setPreference puts all eleven), or toString fails on null.
            int i=0;
            st.setString(++i, updateMap.get("NOIXCHKR").toString());
            st.setString(++i, updateMap.get("WINPATHR").toString());
            st.setString(++i, updateMap.get("LINPATHR").toString());
            st.setString(++i, updateMap.get("OSXPATHR").toString());
            st.setString(++i, updateMap.get("SERVTRAPR").toString());
            st.setString(++i, updateMap.get("SBWPATH").toString());
            st.setString(++i, updateMap.get("SBLPATH").toString());
            st.setString(++i, updateMap.get("SBOPATH").toString());
            st.setString(++i, updateMap.get("WINPATHINF").toString());
            st.setString(++i, updateMap.get("LINPATHINF").toString());
            st.setString(++i, updateMap.get("OSXPATHINF").toString());
            st.execute();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            // A failed write is printed and shown in an error dialog; the exception is not
            // rethrown.
            MessageDialog.openError(getShell(), getTitle(), Messages.erroreduranteilsalvataggiodeidati);
        }
        finally
        {
            StatementFactory.close(rs, st);
        }
        
    }

}
