/*
 * Defines a perspective with the editor area hidden and a fixed layout, adding no views; ID holds
 * its identifier.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

//the initial perspective
public class InitialPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.Initial"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {

		layout.setEditorAreaVisible(false);
		layout.setFixed(true);

	}

}
