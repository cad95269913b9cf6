/*
 * Builds a fixed perspective with the editor area hidden, and adds no views, folders or
 * placeholders to the layout.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Art55Perspective implements IPerspectiveFactory 
{

	public static final String ID = "it.smi.adex.p.Art55"; //$NON-NLS-1$
	
	public void createInitialLayout(IPageLayout layout) 
	{
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	
	}

}
