/*
 * Shows a modal login window for the system given to setSystem. It checks the user and password
 * against the host and, if they are accepted, runs the installer for the operation given to
 * setOperationType. Both setters must be called before open, because createContents reads them for
 * the title and the prompt. The result is left in the static returnedLoginStatus: the constructor
 * resets it to 1 and only a successful Login sets it to 0, so callers read it after the blocking
 * open returns.
 */
package it.smi.adex.installation;

import com.ibm.as400.access.AS400;

import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.installation.galileoversions.InstallerInterface;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks a user allowed to install (user and password on the given system) and runs the
 * installation or update of the program's objects the installation check asked for.
 */
public class InstallationLogin extends ApplicationWindow {

	/**
	 * 0 = installation done, 1 = cancelled.
	 */
	public static int returnedLoginStatus = 1;

	private String system;
	private AbstractInstaller.OperationType operationType = AbstractInstaller.OperationType.NONE;
	private Text userName;
	private Text password;
	private Label messages;

	public InstallationLogin(Shell parentShell) {
		super(parentShell);
		returnedLoginStatus = 1;
		// Blocking makes open return only after the window closes, when returnedLoginStatus holds
		// the outcome.
		setBlockOnOpen(true);
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public void setOperationType(AbstractInstaller.OperationType operationType) {
		this.operationType = operationType;
	}

	@Override
	protected int getShellStyle() {
		// Modal, with a close box, but not resizable and with no minimise or maximise.
		return SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL;
	}

	@Override
	protected Control createContents(Composite parent) {
		Shell shell = getShell();
		// Any operation type other than INSTALL, including the default NONE, shows
		// "Aggiornamento".
		shell.setText(operationType == AbstractInstaller.OperationType.INSTALL ? "Installazione" : "Aggiornamento");
		parent.setLayout(new GridLayout(1, true));
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		c.setLayout(new GridLayout(2, false));
		Label info = new Label(c, SWT.NONE);
		info.setText("Inserire un utente autorizzato all'installazione sul sistema " + system);
		GridDataFactory.fillDefaults().span(2, 1).applyTo(info);
		new Label(c, SWT.NONE).setText("User");
		userName = new Text(c, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(userName);
		new Label(c, SWT.NONE).setText("Password");
		password = new Text(c, SWT.BORDER | SWT.PASSWORD);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(password);
		messages = new Label(c, SWT.WRAP);
		messages.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
		// The width hint keeps a long error message wrapping within 320 pixels instead of widening
		// the window.
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).hint(320, SWT.DEFAULT).applyTo(messages);
		Button ok = new Button(c, SWT.PUSH);
		ok.setText("Login");
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(true, false).applyTo(ok);
		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// On failure the window stays open with the error shown, so the user can retry.
				if (install()) {
					returnedLoginStatus = 0;
					close();
				}
			}
		});
		Button cancel = new Button(c, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				returnedLoginStatus = 1;
				close();
			}
		});
		// Pressing Enter in either field triggers Login.
		shell.setDefaultButton(ok);
		return parent;
	}

	private boolean install() {
		// The user name is trimmed but the password is taken exactly as typed.
		if (userName.getText().trim().isEmpty() || password.getText().isEmpty()) {
			messages.setText("Utente e password obbligatori");
			getShell().layout(true, true);
			return false;
		}
		String user = userName.getText().trim().toUpperCase();
		try {
			// Authenticating first means wrong credentials fail here, before the installer runs.
			// The connection is dropped in finally because the installer opens its own.
			AS400 as400 = new AS400(system, user, password.getText());
			try {
				as400.authenticate(user, password.getText());
			} finally {
				as400.disconnectAllServices();
			}
			// The installer is the one for the host's ERP version, and it receives the same
			// system, upper-cased user and password.
			AbstractInstaller.getSmiVersion().getInstaller().install(operationType,
					new InstallerInterface.SystemCredential(system, user, password.getText()));
			return true;
		} catch (Exception e) {
			// Some exceptions carry no message; the class name is shown instead, and the re-layout
			// lets the label grow to fit the text.
			messages.setText(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
			getShell().layout(true, true);
			return false;
		}
	}
}
