/*
 * Builds the fixed F24 perspective only when the version from
 * ITVatDeclarationUtils.getGalileoVersion() sorts after SmiVersion.V60. Otherwise it shows an
 * error dialog and closes itself. In the enabled case a list view sits on the left with a
 * checklist beneath it, and every other view is registered as a placeholder that appears only once
 * opened. createInitialLayout and closePerspective share no state. Every failure path, whether a
 * wrong version or an exception while reading the version or building the layout, ends in
 * closePerspective, which defers the close to the UI queue.
 */
package it.smi.adex.perspectives;

import it.smi.adex.Messages;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;
import org.eclipse.ui.PlatformUI;

public class ManagementF24Perspective implements IPerspectiveFactory {
	
	public static final String ID = "it.smi.adex.p.ManagementF24Perspective";
	private static final Logger log = Logger.getLogger(ManagementF24Perspective.class);
	
	/** 
	* Define the initial layout for a page.  
	*/  
	@Override
	public void createInitialLayout(IPageLayout layout) {  
		layout.setEditorAreaVisible(false);
		// A fixed layout stops parts being moved or zoomed and makes the initial views
		// non-closeable, which is why several placeholder views below are made closeable one by
		// one.
		layout.setFixed(true);
		try {
			// Compares the two toString() texts with String.compareTo, so the order is by
			// character, not by number. A version equal to V60 also takes the error branch, and a
			// null version throws at toString and lands in the catch below.
			if (ITVatDeclarationUtils.getGalileoVersion().toString().
					compareTo(AbstractInstaller.SmiVersion.V60.toString()) > 0){
				// primo box (formato lista)
				IFolderLayout managementF24FolderOne = layout.createFolder("managementF24Folder", 
						IPageLayout.LEFT, 0.25f, layout.getEditorArea());
				// Each Form or Detail placeholder folder below is split off the right of this
				// folder at 0.50, so the reference part on the left keeps half. Each section
				// folder is then split off the bottom of its form folder at 0.50, giving a
				// detail-above, list-below pair per section.
				managementF24FolderOne.addView("it.smi.adex.v.ManagementF24ListOfProxiesView");
				
				IPlaceholderFolderLayout managementF24PersonalData = 
						layout.createPlaceholderFolder("ManagementF24PersonalData", 
							IPageLayout.RIGHT, 0.50f, "managementF24Folder");
				managementF24PersonalData.addPlaceholder("it.smi.adex.v.ManagementF24PersonalData");
				
				// getViewLayout looks up the id just passed to addPlaceholder, so it must come
				// after that call. setCloseable(true) overrides the fixed layout's default. Only
				// the detail views and the summary view get it; the section views placed beneath
				// them keep the non-closeable default.
				layout.getViewLayout("it.smi.adex.v.ManagementF24PersonalData").setCloseable(true);
		
				IPlaceholderFolderLayout managementF24AccountingDataForm = 
						layout.createPlaceholderFolder("ManagementF24RevenueSectionForm", 
							IPageLayout.RIGHT, 0.50f, "managementF24Folder");
				managementF24AccountingDataForm.addPlaceholder("it.smi.adex.v.ManagementF24RevenueSectionDetail");
				
				layout.getViewLayout("it.smi.adex.v.ManagementF24RevenueSectionDetail").setCloseable(true);
		
				IPlaceholderFolderLayout managementF24AccountingData = 
						layout.createPlaceholderFolder("ManagementF24RevenueSection", 
							IPageLayout.BOTTOM, 0.50f, "ManagementF24RevenueSectionForm");
				managementF24AccountingData.addPlaceholder("it.smi.adex.v.ManagementF24RevenueSection");
				
				IPlaceholderFolderLayout managementF24InpsSectionForm = 
						layout.createPlaceholderFolder("ManagementF24InpsSectionForm", 
							IPageLayout.RIGHT, 0.50f, "managementF24Folder");
				managementF24InpsSectionForm.addPlaceholder("it.smi.adex.v.ManagementF24InpsSectionDetail");
				
				layout.getViewLayout("it.smi.adex.v.ManagementF24InpsSectionDetail").setCloseable(true);
				IPlaceholderFolderLayout managementF24InpsSection = 
						layout.createPlaceholderFolder("ManagementF24InpsSection", 
							IPageLayout.BOTTOM, 0.50f, "ManagementF24InpsSectionForm");
				managementF24InpsSection.addPlaceholder("it.smi.adex.v.ManagementF24InpsSection");
				
				IPlaceholderFolderLayout managementF24RegionsSectionForm = 
						layout.createPlaceholderFolder("ManagementF24RegionsSectionForm", 
							IPageLayout.RIGHT, 0.50f, "managementF24Folder");
				managementF24RegionsSectionForm.addPlaceholder("it.smi.adex.v.ManagementF24RegionsSectionDetail");
				
				layout.getViewLayout("it.smi.adex.v.ManagementF24RegionsSectionDetail").setCloseable(true);
				IPlaceholderFolderLayout managementF24RegionsSection = 
						layout.createPlaceholderFolder("ManagementF24RegionsSection", 
							IPageLayout.BOTTOM, 0.50f, "ManagementF24RegionsSectionForm");
				managementF24RegionsSection.addPlaceholder("it.smi.adex.v.ManagementF24RegionsSection");
				
				IPlaceholderFolderLayout managementF24ImuSectionAndOtherLocalTaxesForm = 
						layout.createPlaceholderFolder("ManagementF24ImuSectionAndOtherLocalTaxesForm", 
							IPageLayout.RIGHT, 0.50f, "managementF24Folder");
				managementF24ImuSectionAndOtherLocalTaxesForm.addPlaceholder("it.smi.adex.v.ManagementF24ImuSectionAndOtherLocalTaxesDetail");
				
				layout.getViewLayout("it.smi.adex.v.ManagementF24ImuSectionAndOtherLocalTaxesDetail").setCloseable(true);
				IPlaceholderFolderLayout managementF24ImuSectionAndOtherLocalTaxes = 
						layout.createPlaceholderFolder("ManagementF24ImuSectionAndOtherLocalTaxes", 
							IPageLayout.BOTTOM, 0.50f, "ManagementF24ImuSectionAndOtherLocalTaxesForm");
				managementF24ImuSectionAndOtherLocalTaxes.addPlaceholder("it.smi.adex.v.ManagementF24ImuSectionAndOtherLocalTaxes");
				
				IPlaceholderFolderLayout managementF24InailSectionForm = 
						layout.createPlaceholderFolder("ManagementF24InailSectionForm", 
							IPageLayout.RIGHT, 0.50f, "managementF24Folder");
				managementF24InailSectionForm.addPlaceholder("it.smi.adex.v.ManagementF24InailSectionDetail");
				
				layout.getViewLayout("it.smi.adex.v.ManagementF24InailSectionDetail").setCloseable(true);
				IPlaceholderFolderLayout managementF24InailSection = 
						layout.createPlaceholderFolder("ManagementF24InailSection", 
							IPageLayout.BOTTOM, 0.50f, "ManagementF24InailSectionForm");
				managementF24InailSection.addPlaceholder("it.smi.adex.v.ManagementF24InailSection");
				
				IPlaceholderFolderLayout managementF24SectionOtherSocialSecurityAndInsuranceBodiesForm = 
						layout.createPlaceholderFolder("ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesForm", 
							IPageLayout.RIGHT, 0.50f, "managementF24Folder");
				managementF24SectionOtherSocialSecurityAndInsuranceBodiesForm.addPlaceholder("it.smi.adex.v.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetail");
				
				layout.getViewLayout("it.smi.adex.v.ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesDetail").setCloseable(true);
				IPlaceholderFolderLayout managementF24SectionOtherSocialSecurityAndInsuranceBodies = 
						layout.createPlaceholderFolder("ManagementF24SectionOtherSocialSecurityAndInsuranceBodies", 
							IPageLayout.BOTTOM, 0.50f, "ManagementF24SectionOtherSocialSecurityAndInsuranceBodiesForm");
				managementF24SectionOtherSocialSecurityAndInsuranceBodies.addPlaceholder("it.smi.adex.v.ManagementF24SectionOtherSocialSecurityAndInsuranceBodies");
				
				IPlaceholderFolderLayout managementF24SummaryData = 
						layout.createPlaceholderFolder("ManagementF24SummaryData", 
							IPageLayout.RIGHT, 0.50f, "managementF24Folder");
				managementF24SummaryData.addPlaceholder("it.smi.adex.v.ManagementF24Summary");
				
				layout.getViewLayout("it.smi.adex.v.ManagementF24Summary").setCloseable(true);
	
				// Unlike the sections, the summary view sits in the upper folder and its detail
				// folder goes beneath it at 0.5.
				IPlaceholderFolderLayout managementF24SummaryDataForm = 
						layout.createPlaceholderFolder("ManagementF24SummaryDataForm", 
								IPageLayout.BOTTOM, 0.5f, "ManagementF24SummaryData");
				managementF24SummaryDataForm.addPlaceholder("it.smi.adex.v.ManagementF24SummaryDetail");

				//terzo box
				IFolderLayout managementF24CheckList = layout.createFolder("managementF24CheckList", 
						IPageLayout.BOTTOM, 0.75f, "managementF24Folder");
				// For a BOTTOM split the upper reference part keeps the ratio, so the list keeps
				// the top 75% of its column and the checklist gets the bottom 25%.
				managementF24CheckList.addView("it.smi.adex.v.ManagementF24CheckList");
			}else{
				String messageError = Messages.gestionef24nonpresenteconquestaversionedigalileo;
				// Display.getCurrent() is the calling thread's display, so this relies on running
				// on the UI thread. openError blocks until dismissed, and only then is the close
				// queued.
				MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.F24, messageError);
				closePerspective();
			}
		} catch (Exception e) {
			// Closing after logging means a layout left half-built by an exception is not kept
			// open as the active perspective.
			log.error(e.getMessage(), e);
			closePerspective();
		}
	}  
	
	private void closePerspective() {
		// asyncExec queues the close on the UI thread so it runs after createInitialLayout has
		// returned and the page has finished opening this perspective.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The perspective is read from the active page when the runnable runs, not
				// captured here. The arguments true and false save dirty parts and keep the page
				// itself open.
				IPerspectiveDescriptor pd = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage().getPerspective();
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closePerspective(pd, true, false);
			}
		});
	}
}
