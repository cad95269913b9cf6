/*
 * Sets up the single certification perspective: the editor area is hidden, the layout is fixed,
 * and no views are added.
 */
package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class SingleCertificationPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.SingleCertification";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}
}
