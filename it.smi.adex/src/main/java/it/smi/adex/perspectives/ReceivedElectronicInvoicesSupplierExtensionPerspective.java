/*
 * Defines a perspective whose initial layout only hides the editor area and locks the layout,
 * placing no views in this code.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ReceivedElectronicInvoicesSupplierExtensionPerspective implements
		IPerspectiveFactory {
	
	public static final String ID = "it.smi.adex.p.ReceivedElectronicInvoicesSupplierExtension";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
