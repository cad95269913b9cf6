/*
 * Preference page that shows one label with a message text and has no settings of its own.
 */
package it.smi.adex.preferences;

import it.smi.adex.Messages;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class NoContentPrefPage extends PreferencePage implements
		IWorkbenchPreferencePage {

	@Override
	protected Control createContents(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.espanderelavocepervisualizzarelerelativepreferenze);

		return parent;
	}

	public void init(IWorkbench workbench) {
		// JFace requires this call before the page controls are created. It hides the Restore
		// Defaults and Apply buttons, because this page has nothing to save.
		noDefaultAndApplyButton();
	}

}
