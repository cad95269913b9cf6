package it.smi.adex.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

public class ArticlesExtensionPerspective implements IPerspectiveFactory 
{

	public static final String ID = "it.smi.adex.p.ArticlesExtension"; //$NON-NLS-1$
	
	public void createInitialLayout(IPageLayout layout) 
	{
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		
		/*****************************************
		 *
		 * creo il layout di sistem solitamente in una perspective
		 *
		 *****************************************/
		
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.99f, layout.getEditorArea()); //$NON-NLS-1$
		left.addView("it.smi.adex.v.Menu"); //$NON-NLS-1$

		// The left part keeps 0.2 of the width, so the menu gets 20% and the articles view 80%.
		IFolderLayout right = layout.createFolder("right", IPageLayout.RIGHT, 0.2f, "left"); //$NON-NLS-1$ //$NON-NLS-2$
		right.addView("it.smi.adex.v.ArticlesExtension"); //$NON-NLS-1$

		/*************************************\
		 * 
		 * bottom definisco un folder vuoto per ridurre l'occupazione di aree
		 *   quando la vista non e' aperta
		 * 
		\*************************************/
		IPlaceholderFolderLayout bottom = layout.createPlaceholderFolder("bottom", IPageLayout.BOTTOM, 0.5f, "right"); //$NON-NLS-1$ //$NON-NLS-2$
		
		bottom.addPlaceholder("it.smi.adex.v.ArticlesTemperaturesExtension"); //$NON-NLS-1$
		bottom.addPlaceholder("it.smi.adex.v.ArticlesRiskExtension"); //$NON-NLS-1$
		// metto ben evidente le reference con l'amministrazione 
		bottom.addPlaceholder("it.smi.adex.v.ArticleAdministrationReference"); //$NON-NLS-1$
		
		// Placed after their placeholders, so they can be closed.
		layout.getViewLayout("it.smi.adex.v.ArticlesTemperaturesExtension").setCloseable(true); //$NON-NLS-1$
		layout.getViewLayout("it.smi.adex.v.ArticlesRiskExtension").setCloseable(true); //$NON-NLS-1$
		layout.getViewLayout("it.smi.adex.v.ArticleAdministrationReference").setCloseable(true); //$NON-NLS-1$
		
		
	}

}
