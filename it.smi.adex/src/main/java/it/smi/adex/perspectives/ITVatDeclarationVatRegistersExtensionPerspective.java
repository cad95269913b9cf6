/*
 * Creates a perspective with a hidden editor area and a fixed layout, adding no views of its own;
 * ID names it.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ITVatDeclarationVatRegistersExtensionPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.ITVatDeclarationVatRegistersExtension"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
