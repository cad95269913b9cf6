/*
 * A toolbar action with a refresh icon and tooltip. Running it ignores the stored viewer and calls
 * the static Mod347ChecklistView.setRefresh.
 */
package it.smi.adex.views.mod347;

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
		Mod347ChecklistView.setRefresh();
	}
}
