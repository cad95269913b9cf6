/*
 * Lays out the enterprise crisis perspective in a fixed layout with the editor hidden. The
 * analysis list sits at left with a checklist and a progress view stacked under it. A right folder
 * opens on the charts view and holds six placeholder views.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class EnterpriseCrisisPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.EnterpriseCrisisPerspective"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);

		//Analysis list
		IFolderLayout topLeftFolder = layout.createFolder("analysisListFolder", IPageLayout.RIGHT, 0.99f, layout.getEditorArea()); //$NON-NLS-1$
		// Because the editor area is hidden, this folder fills the page and the later folders are
		// carved out of it.
		topLeftFolder.addView("it.smi.adex.v.EnterpriseCrisisAnalysisList"); //$NON-NLS-1$

		//Charts, Budget management, Index Calculation
		IFolderLayout topRightFolder = layout.createFolder("topRightFolder", IPageLayout.RIGHT, (float) 0.30, "analysisListFolder"); //$NON-NLS-1$ //$NON-NLS-2$
		// Ratio 0.30 leaves 30% of the width to the analysis list and 70% to this folder.
		topRightFolder.addView("it.smi.adex.v.EnterpriseCrisisChartsView"); //$NON-NLS-1$
		// A fixed layout keeps views from being closed, so each right-folder view is made
		// closeable explicitly.
		layout.getViewLayout("it.smi.adex.v.EnterpriseCrisisChartsView").setCloseable(true); //$NON-NLS-1$
		// A placeholder reserves the spot, so the view opens in this folder only when it is shown
		// later.
		topRightFolder.addPlaceholder("it.smi.adex.v.EnterpriseCrisisBudgetManagement"); //$NON-NLS-1$
		layout.getViewLayout("it.smi.adex.v.EnterpriseCrisisBudgetManagement").setCloseable(true); //$NON-NLS-1$
		topRightFolder.addPlaceholder("it.smi.adex.v.EnterpriseCrisisIndexCalculation"); //$NON-NLS-1$
		layout.getViewLayout("it.smi.adex.v.EnterpriseCrisisIndexCalculation").setCloseable(true); //$NON-NLS-1$
		//Questionario
		topRightFolder.addPlaceholder("it.smi.adex.v.EnterpriseCrisisQuestionnaire"); //$NON-NLS-1$
		layout.getViewLayout("it.smi.adex.v.EnterpriseCrisisQuestionnaire").setCloseable(true); //$NON-NLS-1$
		//Delay payments
		topRightFolder.addPlaceholder("it.smi.adex.v.EnterpriseCrisisDelayPaymentEmployee"); //$NON-NLS-1$
		layout.getViewLayout("it.smi.adex.v.EnterpriseCrisisDelayPaymentEmployee").setCloseable(true); //$NON-NLS-1$
		topRightFolder.addPlaceholder("it.smi.adex.v.EnterpriseCrisisDelayPaymentSuppliers"); //$NON-NLS-1$
		layout.getViewLayout("it.smi.adex.v.EnterpriseCrisisDelayPaymentSuppliers").setCloseable(true); //$NON-NLS-1$
		//DSCR
		topRightFolder.addPlaceholder("it.smi.adex.v.EnterpriseCrisisDSCR"); //$NON-NLS-1$
		layout.getViewLayout("it.smi.adex.v.EnterpriseCrisisDSCR").setCloseable(true); //$NON-NLS-1$

		// Bottom
		IFolderLayout bottomFolder = layout.createFolder("checklistFolder", IPageLayout.BOTTOM, (float) 0.60, "analysisListFolder"); //$NON-NLS-1$ //$NON-NLS-2$
		bottomFolder.addView("it.smi.adex.v.EnterpriseCrisisChecklist"); //$NON-NLS-1$

		// The ratios split the left column: the list keeps 60%, the checklist gets 0.40 times 0.65
		// = 26%, and the progress view gets 14%.
		IFolderLayout progressViewFolder = layout.createFolder("progressViewFolder", IPageLayout.BOTTOM, (float) 0.65, "checklistFolder"); //$NON-NLS-1$ //$NON-NLS-2$
		progressViewFolder.addView("org.eclipse.ui.views.ProgressView");

	}

}
