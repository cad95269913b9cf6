/*
 * Toolbar action with the refresh icon and the "ricarica" tooltip that recomputes the checklist
 * icons by calling the view's static setRefresh.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.Messages;

import org.eclipse.jface.action.Action;

/**Refresh tabellone elenco attivita fatture ricevute**/
class RefreshAction extends Action {

	public RefreshAction() {
		setId("refresh");
		setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		setToolTipText(Messages.ricarica);
	}

	public void run() {
		ReceivedInvoicesCheckListView.setRefresh();
	}
}
