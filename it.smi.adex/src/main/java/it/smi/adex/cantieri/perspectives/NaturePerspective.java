/*
 * Gives the Nature perspective a page layout without an editor area, fixed so that its parts
 * cannot be moved, zoomed or closed.
 */
package it.smi.adex.cantieri.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class NaturePerspective implements IPerspectiveFactory {

    public static final String ID = "it.smi.adex.cantieri.p.Nature";

    /**
     * Creates the initial layout for a page.
     */
    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        layout.setFixed(true);
    }

}
