/*
 * Builds a fixed layout with the editor area hidden and places no folders or views.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class NaturePerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.Nature";

	/**
	 * Define the initial layout for a page.  
	 */  
	@Override
	public void createInitialLayout(IPageLayout layout) {  
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
