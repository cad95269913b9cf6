/*
 * Sets up a perspective with the editor area hidden and a fixed layout, adding no views; ID holds
 * its identifier.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ITVatDeclarationVatCodesExtensionPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.ITVatDeclarationVatCodesExtension"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
