/*
 * Defines a perspective with a hidden editor area and a fixed layout, adding no views; ID names
 * it.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ITVatDeclarationPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.ITVatDeclaration"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
