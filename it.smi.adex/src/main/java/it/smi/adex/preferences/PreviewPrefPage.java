/*
 * Lets the user choose between two preview modes, kept under one key in the plug-in's preference
 * store: the first button maps to "J" and any other state to "B". createContents builds the page
 * from its XWT layout, registers "J" as the default and shows the stored value. performOk writes
 * the selection back. isJavaPreviewMode reads the same key statically, without the page being
 * open.
 */
package it.smi.adex.preferences;

import it.smi.adex.app.Activator;
import it.smi.adex.utils.UIUtils;

import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreviewPrefPage extends PreferencePage implements IWorkbenchPreferencePage
{

    /**
     * PREVIEW_MODE is the store key; "J" and "B" are the only values this page writes, and any
     * stored value other than "J" selects the second button.
     */
    private static final String BROWSER_MODE = "B";
    private static final String PREVIEW_MODE = "PREVIEW_MODE";
    private static final String JAVA_MODE = "J";
     
    /**
     * Index 0 is the control named htmlButton and stands for "J"; index 1 (xmlButton) stands for
     * everything else. Set in createContents, which must run before performDefaults or performOk
     * dereference it.
     */
    private Button[] previewMode;
    
    @Override
    public void init(IWorkbench workbench)
    {
        // Uses the same store that defaultData and isJavaPreviewMode fetch from Activator, so all
        // three read and write one key.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        
    }
    
    @Override
    protected Control createContents(Composite parent)
    {
      
        Control prefPageControl = UIUtils.createWidgetFromXWT(parent, this.getClass());
        
        /** Compositi padri per layout */
        Composite contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");
        
        Composite c = new Composite(contents, SWT.NONE);
        c.setLayout(new GridLayout(1, true));
        
        previewMode = new Button[2];
        
        previewMode[0] = (Button) XWT.findElementByName(prefPageControl, "htmlButton");
        previewMode[1] = (Button) XWT.findElementByName(prefPageControl, "xmlButton");

        
        // The default must be registered before loadData, so a store with nothing saved returns
        // "J" and the first button is selected.
        defaultData();
        loadData();
        GridDataFactory.fillDefaults().grab(true, true).applyTo(prefPageControl);
        
        return parent;
    }
    
    @Override
    protected void performDefaults()
    {
        defaultData();
        // Reads the registered default, not the current value; nothing is stored until performOk
        // calls saveData.
        boolean javaDefault = getPreferenceStore().getDefaultString(PREVIEW_MODE).equals(JAVA_MODE);
        previewMode[0].setSelection(javaDefault);
        previewMode[1].setSelection(!javaDefault);
    }
    
    private static void defaultData()
    {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setDefault(PREVIEW_MODE, JAVA_MODE);
    }
    
    private void loadData()
    {
        IPreferenceStore store = getPreferenceStore();
        
        if (store.getString(PREVIEW_MODE).equals(JAVA_MODE))
        {
            previewMode[0].setSelection(true);
            previewMode[1].setSelection(false);
        }
        else
        {
            previewMode[0].setSelection(false);
            previewMode[1].setSelection(true);
        }
    }
    
    @Override
    public boolean performOk()
    {
        saveData();
        return super.performOk();
    }
    
    private void saveData()
    {
        IPreferenceStore store = getPreferenceStore();
        
        // Only the first button is checked: when it is unselected, "B" is saved whatever the
        // second button's state.
        if (previewMode[0].getSelection())
            store.setValue(PREVIEW_MODE, JAVA_MODE);
        else
            store.setValue(PREVIEW_MODE, BROWSER_MODE);
    }
    
    public static boolean isJavaPreviewMode()
    {
        // Registers the default on every call, so a caller gets true when nothing was ever saved,
        // even if the page was never opened.
        defaultData();
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        
        return store.getString(PREVIEW_MODE).equals(JAVA_MODE);
    }
    
}
