/*
 * Sets up a perspective whose layout is fixed and whose editor area is hidden, with no views
 * added.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class CustomerExtensionPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.CustomerExtension"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
