package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

//VIEWS INTENDED TO PROCESS THE GENERATION OF VAT DECLARATION:
// DATA AND WORKS BEFORE SENDING IMMEDIATELY
public class ImmediateSendingVatDataPerspective implements IPerspectiveFactory {

	/**
	 * Fixed layout with the editor area hidden; no views are added by this factory.
	 */
	public static final String ID = "it.smi.adex.p.ImmediateSendingVatData"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
