/*
 * Shows a resizable dialog saying the update host could not be reached. The failure reason is
 * formatted into a label, and a link opens the proxy preferences through ProxyHandler. Callers
 * must call setAllowRetryButton and setHideNonProxyPreferences before open, because
 * createDialogArea and createButtonsForButtonBar read those flags when they build the controls.
 * When retry is allowed, a Retry button sets the retry flag and ends the dialog through okPressed.
 * After open returns, getUserPressedRetry tells the caller whether to try again.
 */
package it.smi.adex.p2.dialogs;

import it.smi.adex.Labels;
import it.smi.adex.p2.net.ProxyHandler;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class HostUnreachableDialog extends Dialog {
	private String reason;
	private boolean allowRetryButton;
	private boolean hideNonProxyPreferences;
	/**
	 * Stays false unless the Retry button is pressed, so a dialog closed by Close or the window
	 * close box reports no retry.
	 */
	private boolean retry;
	
	public HostUnreachableDialog(Shell parentShell, String reason) {
		super(parentShell);
		this.setShellStyle(SWT.CLOSE | SWT.RESIZE);
		this.reason = reason;
		setHideNonProxyPreferences(false);
		retry = false;
	}
	
	public void setAllowRetryButton(boolean allow) {
		allowRetryButton = allow;
	}
	
	public boolean getUserPressedRetry() {
		return retry;
	}

	
	public boolean getHideNonProxyPreferences() {
		return hideNonProxyPreferences;
	}

	public void setHideNonProxyPreferences(boolean hideNonProxyPreferences) {
		this.hideNonProxyPreferences = hideNonProxyPreferences;
	}

	@Override
	public void create() {
		super.create();
		getShell().setText("Ricerca aggiornamenti in corso...");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.verticalSpacing = 10;
		gl.marginWidth = 20;
		gl.marginHeight = 20;
		c.setLayout(gl);
		
		Label l = new Label(c, SWT.WRAP);
		l.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// The reason is substituted into the format string from Labels, so that label must hold
		// exactly the placeholder this single argument fills.
		l.setText(String.format(Labels.UPDATE_HOST_UNREACHABLE, reason));
		
		Composite proxy = new Composite(c, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(LayoutConstants.getSpacing().x, 0).applyTo(proxy);
		proxy.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		Link link = new Link(proxy, SWT.NONE);
		link.setText("Controllare la connessione ad internet, ed eventualmente verificare le <a>impostazioni Proxy</a>");
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The field is read at click time, so the value set before opening decides whether
				// only the proxy page is shown.
				ProxyHandler.i().openProxyPreferenceDialog(hideNonProxyPreferences);
			}
		});
		
		if(allowRetryButton) {
			l = new Label(c, SWT.NONE);
			l.setText("Riprovare?");
		}
		
		return c;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close is the default button only when there is no Retry button, and it closes directly
		// without touching the retry flag.
		Button closeBtn = createButton(parent, IDialogConstants.CLOSE_ID, "Chiudi", !allowRetryButton);
		closeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
		
		if(allowRetryButton) {
			Button retryBtn = createButton(parent, IDialogConstants.RETRY_ID, "Riprova", allowRetryButton);
			retryBtn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					retry = true;
					// The flag is set before okPressed, which closes the dialog, so it is already
					// true when open returns.
					okPressed();
				}
			});
		}
	}
}
