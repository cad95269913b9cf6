package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Sets up the virtual stamps perspective: the editor area is hidden, the layout is fixed, and no
 * views are added.
 */
public class VirtualStampsPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.VirtualStamps";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}
}
