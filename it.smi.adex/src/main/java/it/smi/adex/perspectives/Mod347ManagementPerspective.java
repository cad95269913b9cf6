/*
 * Builds the fixed Mod347 perspective. A declarations list sits on the left, with a checklist and
 * the workbench progress view stacked under it. Three placeholder folders to its right hold
 * declarant, customer/supplier, property, operations and summary views, which appear only once
 * opened. Each placeholder view is made closeable after it is registered, overriding the fixed
 * layout's default.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

public class Mod347ManagementPerspective implements IPerspectiveFactory {
	
	public static final String ID = "it.smi.adex.p.Mod347ManagementPerspective";
	
	public Mod347ManagementPerspective() {
	
	}
	
	/** 
	 * Define the initial layout for a page.  
	 */  
	@Override
	public void createInitialLayout(IPageLayout layout) {  
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);

		IFolderLayout topLeftFolder = layout.createFolder("declarationsListFolder", 
				IPageLayout.LEFT, 0.99f, layout.getEditorArea());
	    topLeftFolder.addView("it.smi.adex.v.Mod347DeclarationsList");
	    
	    IPlaceholderFolderLayout topRightFolderDeclarantDataAndSummary = layout.createPlaceholderFolder("topRightFolderDeclarantData", 
				IPageLayout.RIGHT, 0.42f, "declarationsListFolder");
	    IPlaceholderFolderLayout topRightFolderPropDataAndCustSupplDetail = layout.createPlaceholderFolder("topRightFolderPropDataAndCustSupplDetail", 
				IPageLayout.RIGHT, 0.25f, "declarationsListFolder");
	    IPlaceholderFolderLayout bottomFolderOperationsDetail = layout.createPlaceholderFolder("bottomFolderOperationsDetail", 
	    												IPageLayout.BOTTOM, 0.5f, "topRightFolderPropDataAndCustSupplDetail");
	    // Two folders hold two placeholders each, as tabs: declarant data with summary, and
	    // customers/suppliers detail with properties data. Each getViewLayout call must follow its
	    // addPlaceholder.
	    topRightFolderDeclarantDataAndSummary.addPlaceholder("it.smi.adex.v.Mod347DeclarantData");
	    //per rendere chiudibile l'element dentro la Folder Placeholder
	    layout.getViewLayout("it.smi.adex.v.Mod347DeclarantData").setCloseable(true);
	    topRightFolderPropDataAndCustSupplDetail.addPlaceholder("it.smi.adex.v.Mod347CustomersSuppliersDetail");

	    //per rendere chiudibile l'element dentro la Folder Placeholder
	    layout.getViewLayout("it.smi.adex.v.Mod347CustomersSuppliersDetail").setCloseable(true);
	    bottomFolderOperationsDetail.addPlaceholder("it.smi.adex.v.Mod347OperationsDetail");
	  //per rendere chiudibile l'element dentro la Folder Placeholder
	    layout.getViewLayout("it.smi.adex.v.Mod347OperationsDetail").setCloseable(true);
	    topRightFolderPropDataAndCustSupplDetail.addPlaceholder("it.smi.adex.v.Mod347PropertiesData");
	  //per rendere chiudibile l'element dentro la Folder Placeholder
	    layout.getViewLayout("it.smi.adex.v.Mod347PropertiesData").setCloseable(true);
	    topRightFolderDeclarantDataAndSummary.addPlaceholder("it.smi.adex.v.Mod347Summary");
	    //per rendere chiudibile l'element dentro la Folder Placeholder
	    layout.getViewLayout("it.smi.adex.v.Mod347Summary").setCloseable(true);
	    IFolderLayout checklistFolder = layout.createFolder("checklistFolder", 
	    				 IPageLayout.BOTTOM, 0.6f, "declarationsListFolder");
	    checklistFolder.addView("it.smi.adex.v.Mod347Checklist");
		IFolderLayout progressViewFolder = layout.createFolder("progressViewFolder", IPageLayout.BOTTOM,
				0.7f, "checklistFolder");
		progressViewFolder.addView("org.eclipse.ui.views.ProgressView");
	}
}
