/*
 * Registers a default of 1 for the afterPdfCreate key in the instance-scope preference store of
 * it.smi.adex.
 */
package it.smi.adex.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Class used to initialize initial value for Path File Preference Page
 */
public class PathFilePrefInitializer extends AbstractPreferenceInitializer {
	
	public static final String AFTER_PDF_CREATION = "afterPdfCreate";


	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore ps = new ScopedPreferenceStore(InstanceScope.INSTANCE, "it.smi.adex");
		// Only sets the default; a value already stored in the instance scope overrides it.
		ps.setDefault(AFTER_PDF_CREATION, 1);
		
	}

}
