package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

//VIEWS INTENDED TO PROCESS VAT DECLARATIONS:
//MANAGEMENT OF INFORMATIONS FOR INTENTS LETTERS
public class ManagementDeclarationIntentLettersPerspective implements IPerspectiveFactory {

	/**
	 * Fixed layout with the editor area hidden; this factory places no views.
	 */
	public static final String ID = "it.smi.adex.p.ManagementDeclarationIntentLetters"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
