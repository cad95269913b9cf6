/*
 * Creates a fixed page layout with the editor area hidden; no views, folders or placeholders are
 * placed in it.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class BarcodeTypePerspective implements IPerspectiveFactory 
{

	public static final String ID = "it.smi.adex.p.BarcodeType"; //$NON-NLS-1$
	
	public void createInitialLayout(IPageLayout layout) 
	{
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
