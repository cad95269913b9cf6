/*
 * Returns a fixed layout with the editor area hidden and nothing else placed in it: no views,
 * folders or placeholders.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class CommunicationNaturePerspective implements IPerspectiveFactory 
{

	public static final String ID = "it.smi.adex.p.CommunicationNature"; //$NON-NLS-1$
	
	public void createInitialLayout(IPageLayout layout) 
	{
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
