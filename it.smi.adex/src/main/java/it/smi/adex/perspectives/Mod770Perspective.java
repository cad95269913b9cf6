/*
 * Builds a fixed page layout with the editor area hidden and no folders or views added.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Mod770Perspective implements IPerspectiveFactory {
	
	public static final String ID = "it.smi.adex.p.Mod770";
	
	public Mod770Perspective() {
	
	}
	
	/** 
	 * Define the initial layout for a page.  
	 */  
	@Override
	public void createInitialLayout(IPageLayout layout) {  
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}
}
