/*
 * Preference page with three radio buttons that pick one of three preview modes, stored as a
 * single letter under PREVIEW_MODE_PEPPOL in the plug-in preference store. createContents builds
 * the XWT layout, registers the default X, and selects the button that matches the stored letter;
 * performOk writes the letter of the selected button back. The static queries let other code test
 * the mode without the page.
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

public class PEPPOLPreviewPrefPage extends PreferencePage implements IWorkbenchPreferencePage {

	private static final String PREVIEW_MODE = "PREVIEW_MODE_PEPPOL"; //$NON-NLS-1$
	private Button[] previewMode;

	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	protected Control createContents(Composite parent) {

		Control prefPageControl = UIUtils.createWidgetFromXWT(parent, getClass());
		Composite contents = (Composite) XWT.findElementByName(prefPageControl, "prefPageComp");

		Composite c = new Composite(contents, SWT.NONE);
		c.setLayout(new GridLayout(1, true));
		// Index order ties buttons to letters: 0 is J, 1 is B and 2 is X, in both loadData and
		// saveData.
		previewMode = new Button[3];
		previewMode[0] = (Button) XWT.findElementByName(prefPageControl, "htmlButton");

		previewMode[1] = (Button) XWT.findElementByName(prefPageControl, "xmlButton");
		previewMode[2] = (Button) XWT.findElementByName(prefPageControl, "xmlNoStyleButton");
		// applicazione valori default
		defaultData();

		// caricamento dei dati dal preference store
		loadData();
		GridDataFactory.fillDefaults().grab(true, true).applyTo(prefPageControl);
		return parent;
	}

	private static void defaultData() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// setto i valori di default nel preference store
		store.setDefault(PREVIEW_MODE, "X"); //$NON-NLS-1$

	}

	/**
	 * Any letter other than J or B, including the default X, selects the third button.
	 */
	private void loadData() {
		IPreferenceStore store = this.getPreferenceStore();
		if (store.getString(PREVIEW_MODE).equals("J")) { //$NON-NLS-1$
			previewMode[0].setSelection(true);
		} else if (store.getString(PREVIEW_MODE).equals("B")) { //$NON-NLS-1$
			previewMode[1].setSelection(true);
		} else {
			previewMode[2].setSelection(true);
		}

	}

	@Override
	public boolean performOk() {
		// salvataggio dati
		saveData();
		return super.performOk();
	}

	/**
	 * If neither of the first two buttons is selected, the letter saved is X.
	 */
	private void saveData() {
		IPreferenceStore store = this.getPreferenceStore();
		// salva il valore del bottone
		if (previewMode[0].getSelection()) {
			store.setValue(PREVIEW_MODE, "J"); //$NON-NLS-1$
		} else if (previewMode[1].getSelection()) {
			store.setValue(PREVIEW_MODE, "B"); //$NON-NLS-1$
		} else {
			store.setValue(PREVIEW_MODE, "X"); //$NON-NLS-1$
		}
	}

	/**
	 * Each of the three queries registers the default first, so with nothing stored they answer as
	 * for X.
	 */
	public static boolean isJavaPreviewMode() {
		defaultData();
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		return store.getString(PREVIEW_MODE).equals("J"); //$NON-NLS-1$
	}

	public static boolean isBrowserPreviewMode() {
		defaultData();
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		return store.getString(PREVIEW_MODE).equals("B");
	}

	public static boolean isXMLPreviewMode() {
		defaultData();
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		return store.getString(PREVIEW_MODE).equals("X");
	}

	/**
	 * Unlike the three queries above, this one does not register the default before reading.
	 */
	public static String getPreviewMode() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		return store.getString(PREVIEW_MODE);
	}

}
