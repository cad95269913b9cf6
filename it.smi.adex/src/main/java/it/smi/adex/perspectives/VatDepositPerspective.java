/*
 * Builds the VAT deposit perspective as three views in a row: a menu, a deposit list and a detail
 * form. The views are added only when neither the moda nor the cantieri setting is active and the
 * version from ITVatDeclarationUtils is not V50. Otherwise the code shows an error that names the
 * first blocking condition and closes the perspective. Any exception during the checks or the
 * layout is logged and also closes it.
 */
package it.smi.adex.perspectives;

import it.smi.adex.Messages;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;

public class VatDepositPerspective implements IPerspectiveFactory {
	public static final String ID = "it.smi.adex.p.VatDepositPerspective";
	private static final Logger log = Logger.getLogger(VatDepositPerspective.class);
	
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		
		try {
			final boolean isModaActived = SettingsUtils.isModaActive();
			final boolean isCantieriActived = SettingsUtils.isCantieriActive(false);
		// Both flags are read before this test so the else branch can tell which condition blocked
		// the views. When both flags are set, the moda message wins.
		if ( !isModaActived
				&& !isCantieriActived
				&& !ITVatDeclarationUtils.getGalileoVersion().equals(AbstractInstaller.SmiVersion.V50)) { 

			IFolderLayout menuFolder = layout.createFolder("menuFolder", IPageLayout.LEFT, 0.99f, layout.getEditorArea()); //$NON-NLS-1$
			menuFolder.addView("it.smi.adex.v.Menu");
			
			// Each folder is split off the one created before it, so the views run from left to
			// right: menu, deposit list, detail form.
			IFolderLayout vatDepositFolder = layout.createFolder("vatDepositFolder", IPageLayout.RIGHT, 0.25f, "menuFolder"); //$NON-NLS-1$ 
			vatDepositFolder.addView("it.smi.adex.v.VatDepositView");
			
			 IFolderLayout vatDepositDetailRightFolder = layout.createFolder("vatDepositDetailRightFolder", IPageLayout.RIGHT, 0.55f, "vatDepositFolder"); //$NON-NLS-1$ 
			 vatDepositDetailRightFolder.addView("it.smi.adex.v.VatDepositFormView");
		} else {
			String messageError = "";
			if (isModaActived) {
				messageError = Messages.gestioneaccontoivanonpresentepermoda;
			} else if (isCantieriActived) {
				messageError = Messages.gestioneaccontoivanonpresentepercantieri;
			} else {
				messageError = Messages.gestioneaccontoivanonpresenteconquestaversionedigalileo;
			}
			// openError is modal, so the close is queued only after the user dismisses the
			// message.
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.accontoiva, messageError);
			closePerspective();
		}
		} catch (Exception e) {
			// A failure reading the settings or the version, or building the layout, leads to the
			// same close as a blocked configuration.
			log.error(e.getMessage(), e);
			closePerspective();
		}
		
	}
	
	/**
	 * Queued with asyncExec so the close runs after createInitialLayout has returned. It closes
	 * whatever perspective is active on the page at that moment, and closePage false keeps the
	 * page itself open.
	 */
	private void closePerspective() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				IPerspectiveDescriptor pd = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective();
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closePerspective(pd, true, false);
			}
		});
	}

	
}
