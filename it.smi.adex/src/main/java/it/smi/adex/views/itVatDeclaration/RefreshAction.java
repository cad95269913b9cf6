/*
 * Toolbar action with the refresh icon and reload tooltip; running it calls the static
 * ManagementF24CheckListView.setRefresh.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;

class RefreshAction extends Action {
	
	public RefreshAction(TableViewer viewer) {
		setId("refresh");
		setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		setToolTipText(Messages.ricarica);
	}
	
	@Override
	public void run() {
		ManagementF24CheckListView.setRefresh();
	}
}
