/*
 * Creates a perspective that hides the editor area and fixes the layout without adding views; ID
 * holds its identifier.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class DeclarationIntentLettersPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.DeclarationIntentLetters"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
