/*
 * Builds an empty fixed layout and calls FTESynchronization.go() each time the layout is created.
 * A failure is printed to standard error and does not stop the perspective from opening.
 */
package it.smi.adex.perspectives;

import it.smi.adex.utils.FTESynchronization;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class NonExtractableDocumentsPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.NonExtractableDocuments";

	/**
	 * Define the initial layout for a page.
	 */
	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		try {
			FTESynchronization.go();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
