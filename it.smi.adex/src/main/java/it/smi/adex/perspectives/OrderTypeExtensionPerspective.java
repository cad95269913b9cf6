/*
 * Builds a fixed page layout with the editor area hidden and places no folders or views.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class OrderTypeExtensionPerspective implements IPerspectiveFactory{

	public static final String ID = "it.smi.adex.p.OrderTypeExtension";

	/**
	 * Define the initial layout for a page.  
	 */  
	public void createInitialLayout(IPageLayout layout) {  
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
