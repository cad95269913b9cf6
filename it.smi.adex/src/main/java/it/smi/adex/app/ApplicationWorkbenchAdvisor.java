/*
 * Configures the workbench so each new window shows a perspective bar and uses non-traditional
 * tabs, with ApplicationWorkbenchWindowAdvisor handling the window. The first window opens the
 * perspective with id it.smi.adex.p.Initial.
 */
package it.smi.adex.app;

import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		configurer.setShowPerspectiveBar(true);
		// Written to the shared workbench preference store each time a window advisor is created,
		// not only once.
		PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_TRADITIONAL_STYLE_TABS, false);
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return "it.smi.adex.p.Initial";
	}

}
