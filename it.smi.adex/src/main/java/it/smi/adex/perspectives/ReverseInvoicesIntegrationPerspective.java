/*
 * Builds a fixed layout with no editor area for the reverse invoice integration perspective, but
 * only when ReverseInvoicesIntegrationUtils reports a module activation date. If there is no date,
 * the code shows an error and opens the settings preference page so the user can enter it. It then
 * schedules the perspective to close, and the two views are never added.
 */
package it.smi.adex.perspectives;

import it.smi.adex.Messages;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ReverseInvoicesIntegrationPerspective implements IPerspectiveFactory {

	public static final String ID = "it.smi.adex.p.ReverseInvoicesIntegration";
	private final String PREFERENCE_ID = "reverseInvoicesIntegrationSettingsPageID";
	
	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		
		if (!ReverseInvoicesIntegrationUtils.isModuleActivationDatePresent()) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.integrazionefattureinreversecharge, Messages.datadiattivazionemancante);
			// syncExec waits for its runnable, and the preference dialog is modal, so the user
			// finishes with the settings page before the close below is queued.
			Display.getCurrent().syncExec(new Runnable() {
				@Override
				public void run() {
					PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(), PREFERENCE_ID, null, null);
					if (dialog != null) {
						dialog.open();
					}
				}
			});
			// asyncExec runs the close after createInitialLayout has returned. It then closes
			// whatever perspective is active on the page, and closePage false keeps the page open.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					IPerspectiveDescriptor pd = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective();
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closePerspective(pd, true, false);
				}
			});
		} else {
			// The list view goes in a folder to the left of the hidden editor area, and the form
			// view goes in a folder to its right.
			IFolderLayout areverseInvoiceIntegrationFolder = layout.createFolder("ReverseInvoiceIntegrationFolder", IPageLayout.LEFT, 0.6f, layout.getEditorArea()); //$NON-NLS-1$
			areverseInvoiceIntegrationFolder.addView("it.smi.adex.v.ReverseInvoicesIntegration"); //$NON-NLS-1$

			IFolderLayout rightFolderReverseInvoiceIntegrationForm = layout.createFolder("rightFolderReverseInvoiceIntegrationForm", IPageLayout.RIGHT, 0.4f, layout.getEditorArea()); //$NON-NLS-1$
			rightFolderReverseInvoiceIntegrationForm.addView("it.smi.adex.v.ReverseInvoicesIntegrationForm"); //$NON-NLS-1$
		}
	}
}
