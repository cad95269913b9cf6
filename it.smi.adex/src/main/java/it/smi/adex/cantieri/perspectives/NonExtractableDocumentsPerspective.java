/*
 * Prepares the NonExtractableDocuments perspective by turning off the editor area and fixing the
 * layout, so its views cannot be rearranged or closed.
 */
package it.smi.adex.cantieri.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class NonExtractableDocumentsPerspective implements IPerspectiveFactory {

    public static final String ID = "it.smi.adex.cantieri.p.NonExtractableDocuments";

    /**
     * Creates the initial layout for a page.
     */
    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        layout.setFixed(true);
    }

}
