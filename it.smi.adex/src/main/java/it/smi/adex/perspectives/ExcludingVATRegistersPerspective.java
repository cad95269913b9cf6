package it.smi.adex.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

//VIEWS INTENDED TO PROCESS VAT DECLARATIONS:
//CRUD EXCLUDING VAT REGISTERS FOR EACH VAT DECLARATION SUBJECT
public class ExcludingVATRegistersPerspective implements IPerspectiveFactory {

	/**
	 * Fixed layout with the editor area hidden; no views are added here.
	 */
	public static final String ID = "it.smi.adex.p.ExcludingVATRegisters"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}

}
