/*
 * Defines a perspective with the editor area hidden, a fixed layout and no views of its own.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class DocumentTypePerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.DocumentType"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
