/*
 * Sets up a perspective with a hidden editor area and fixed layout, adding no views; ID holds its
 * identifier string.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

//CRUD INSTALMENT TYPE
public class InstallmentTypePerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.InstallmentType"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
