/*
 * Defines a perspective with the editor area hidden and a fixed layout, adding no views or
 * folders; ID holds the identifier string for it.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

//VIEWS INTENDED TO PROCESS VAT DECLARATIONS:
// COMPANY_ACTIVITY_EXTENSION
public class ITVatDeclarationCompanyActivitiesExtensionPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.ITVatDeclarationCompanyActivitiesExtension"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
