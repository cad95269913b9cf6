/*
 * Shows a yes/no message dialog with a link under the message that opens the workbench preferences
 * at a given page. The static open builds it on the active window's shell and turns the pressed
 * button into a boolean. The static openPreferenceDialog can also be used on its own, with any
 * preference page id.
 */
package it.smi.adex.views;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class WantWithPreferenceLinkDialog extends MessageDialog {

	private String title;
	private String prefID;
	private String linkMessage;

	public WantWithPreferenceLinkDialog(Shell parentShell, String title, String message, String prefID, String linkMessage, boolean warning) {
		// The warning flag only switches the dialog icon between warning and question. The buttons
		// are "Si" at index 0, which is also the default, and "No" at index 1.
		super(parentShell, title, null, message, warning ? MessageDialog.WARNING : MessageDialog.QUESTION, new String[] {"Si", "No"}, 0);
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		this.title = title;
		this.prefID = prefID;
		this.linkMessage = linkMessage; 
	}

	@Override
	public void create() {
		super.create();
		getShell().setText(title);
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite compositeLink = new Composite(parent, SWT.NONE);
		GridLayoutFactory
			.fillDefaults()
			.spacing(LayoutConstants.getSpacing().x, 0)
			.applyTo(compositeLink);
		compositeLink.setLayoutData(new GridData(SWT.LEFT , SWT.END, true, false));

		Link link = new Link(compositeLink, SWT.NONE);
		// The whole linkMessage becomes a single anchor, so any click on the text opens the
		// preferences.
		link.setText("<a>" + linkMessage + "</a>");
		link.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				openPreferenceDialog();
			}
		});
		
		// The link composite is already attached to parent. The value returned is whatever the
		// superclass gives.
		return super.createCustomArea(parent);
	}
	
	
	public int openPreferenceDialog() {
		return openPreferenceDialog(prefID);
	}

	public static int openPreferenceDialog(String prefID) {
		Display d = PlatformUI.getWorkbench().getDisplay();
		PreferenceManager mng = PlatformUI.getWorkbench().getPreferenceManager();
		// When this is called from the link, the active shell is this message dialog's shell, so
		// the preferences open on top of it.
		PreferenceDialog dlg = new PreferenceDialog(d.getActiveShell(), mng);
		dlg.setSelectedNode(prefID);
		return dlg.open();
	}

	public static boolean open(final String title, final String message, final String prefID, final String linkMessage, final boolean warning) {

		MessageDialog dialog = new WantWithPreferenceLinkDialog(PlatformUI
				.getWorkbench()
				.getActiveWorkbenchWindow()
				.getShell(), title,
				message,
				prefID,
				linkMessage,warning);
		// open returns the index of the pressed button, and MessageDialog.OK is 0, the index of
		// "Si". Pressing "No" or closing the shell gives false.
		if ( dialog.open() == MessageDialog.OK) {
			return true;
		}
		return false;
	}

}
