/*
 * Lays out the CustomerExtensionCantieri perspective with no editor area and a fixed layout whose
 * initial views cannot be closed.
 */
package it.smi.adex.cantieri.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class CustomerExtensionCantieriPerspective implements IPerspectiveFactory {

    public static final String ID = "it.smi.adex.cantieri.p.CustomerExtensionCantieri";

    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        layout.setFixed(true);
    }

}
