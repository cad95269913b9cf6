/*
 * Toolbar action with a refresh icon and tooltip; its run calls the static
 * EnterpriseCrisisChecklistView.setRefresh, so the reload is carried out by that view.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Images;
import it.smi.adex.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;

class RefreshAction extends Action {

	private final TableViewer viewer;

	public RefreshAction(TableViewer viewer) {
		this.viewer = viewer;

		setId("refresh");
		setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		setToolTipText(Messages.ricarica);
	}

	@Override
	public void run() {

        EnterpriseCrisisChecklistView.setRefresh();
	}

}
