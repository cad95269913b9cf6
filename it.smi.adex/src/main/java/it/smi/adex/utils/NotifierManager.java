package it.smi.adex.utils;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.commands.HelpLastUpdate;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * The news button of the views: it shows whether the release news of the installed version are
 * still to be read (the workbench preference SHOW_UPDATE) and opens them.
 */
public class NotifierManager {

	private static final String SHOW_UPDATE = "SHOW_UPDATE";
	private static final Set<Action> actions = Collections.newSetFromMap(new WeakHashMap<>());

	private NotifierManager() {
	}

	public static void addNotifyAction(IViewSite site) {
		Action action = new Action(Messages.novita) {
			@Override
			public void run() {
				if (hasNews()) {
					HelpLastUpdate.openNews(FrameworkUtil.getBundle(NotifierManager.class).getVersion());
					PlatformUI.getPreferenceStore().setValue(SHOW_UPDATE, false);
					newsChecker();
				} else {
					MessageDialog.openInformation(site.getShell(), Messages.novita, Messages.noncisononovita);
				}
			}
		};
		action.setImageDescriptor(Images.getDescriptor(Images.NOTIFY));
		site.getActionBars().getToolBarManager().add(action);
		site.getActionBars().updateActionBars();
		synchronized (actions) {
			actions.add(action);
		}
		newsChecker();
	}

	/**
	 * Brings every news button up to date.
	 */
	public static void newsChecker() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		boolean news = hasNews();
		synchronized (actions) {
			for (Action a : actions)
				a.setToolTipText(news ? Messages.sidesideravisualizzarelenovita : Messages.noncisononovita);
		}
	}

	private static boolean hasNews() {
		return PlatformUI.getPreferenceStore().getBoolean(SHOW_UPDATE);
	}
}
