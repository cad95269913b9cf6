/*
 * A modal login window asks for a user and password on the current iSeries system and confirms
 * them only if the user passes a series of checks. When Login is pressed, checkData runs these
 * checks in order: the user field must not be empty, then checkCredential signs on and checkUser
 * inspects the profile, then spaceAvailable checks how much of the system ASP is in use. The conn
 * field is set by checkCredential and then used by spaceAvailable, so the two must run in that
 * order. On success the window saves a SystemCredential, sets the status to 0 and closes. Callers
 * read the result through the getters once open returns.
 */
package it.smi.adex.views;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SystemStatus;
import com.ibm.as400.access.User;

import it.smi.adex.Images;
import it.smi.adex.installation.galileoversions.InstallerInterface;
import it.smi.palmax.connection.ConnectionFactory;

import org.apache.log4j.Logger;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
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

public class ArchivingInvoicesProfileUserLoginParameterDialog extends ApplicationWindow {
	private final static Logger log = Logger.getLogger(ArchivingInvoicesProfileUserLoginParameterDialog.class);
	private Shell shell;
	private AS400 conn;
	private Text userName;
	private Text password;
	private Button okButton;
	private Button cancelButton;
	private Label messages;
	/**
	 * 1 means not confirmed; only a Login that passes checkData sets it to 0, so Cancel or closing
	 * the window leaves it at 1.
	 */
	private int returnedLoginStatus = 1;
	/**
	 * Read once at construction from the current iSeries connection; every sign-on and the saved
	 * credential use this system name.
	 */
	private String system = ConnectionFactory.getInstance().getCurrentISeriesConnection().getSystem();
	/**
	 * Stays null until a Login succeeds.
	 */
	private InstallerInterface.SystemCredential systemCredential;
	private static final String ERRORE_ALL_OBJ = "L'utente inserito deve avere l'autorizzazione speciale *ALLOBJ";
	private final static String ERRORE_PGMR = "L'utente inserito deve essere di classe *PGMR";

	public ArchivingInvoicesProfileUserLoginParameterDialog(final Shell shell) {
		super(shell);
	}

	@Override
	public void create() {
		super.create();
		// Window.open calls create before it checks the blocking flag, so setting it here makes
		// open wait until the window closes.
		setBlockOnOpen(true);
	}

	@Override
	protected int getShellStyle() {
		return SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
	}

	@Override
	protected Control createContents(final Composite parent) {
		// apply layout & constraints to parent: only one column
		shell = getShell();
		shell.setImage(Images.get("icons/file_change.gif"));
		GridLayout gl = new GridLayout(1, true);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		parent.setLayout(gl);

		// set some shell props
		shell.setText("Archiviazione");

		// add some information & inputs
		// set layout dinamico
		Composite contents = new Composite(parent, SWT.NONE);
		contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		contents.setLayout(new GridLayout(2, false));
		Label info = new Label(contents, SWT.NONE);
		info.setText("Inserire un utente di classe *PGMR");
		GridDataFactory.fillDefaults().span(2, 2).grab(true, false).applyTo(info);
		Label separator = new Label(contents, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().span(2, 2).grab(true, false).applyTo(separator);
		Label labelUser = new Label(contents, SWT.NONE);
		labelUser.setText("User");
		userName = new Text(contents, SWT.BORDER);
		userName.setFocus();
		GridDataFactory.fillDefaults().grab(true, false).applyTo(userName);
		Label labelPass = new Label(contents, SWT.NONE);
		labelPass.setText("Password");
		password = new Text(contents, SWT.BORDER);
		password.setEchoChar('*');
		GridDataFactory.fillDefaults().grab(true, false).applyTo(password);
		messages = new Label(contents, SWT.WRAP);
		messages.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
		// Error text from checkData is shown here in red, across both columns.
		GridDataFactory.fillDefaults().grab(true, false).span(2, 8).applyTo(messages);
		messages.setText("");

		// add login & cancel buttons
		Composite buttons = new Composite(contents, SWT.NONE);
		GridData butGD = new GridData(SWT.END, SWT.BEGINNING, true, false);
		butGD.horizontalSpan = 2;
		buttons.setLayoutData(butGD);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(buttons);

		okButton = new Button(buttons, SWT.PUSH);
		okButton.setText("Login");
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Clears any old error before checking again, and lays the shell out again so the
				// label resizes.
				messages.setText("");
				shell.layout();
				if (checkData()) {
					// The fields are disabled before being read, but their text is still available
					// for the credential built next.
					userName.setEnabled(false);
					password.setEnabled(false);
					okButton.setEnabled(false);
					returnedLoginStatus = 0;
					systemCredential = new InstallerInterface.SystemCredential(system, userName.getText(), password.getText());
					close();
				}
			}
		});

		cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				returnedLoginStatus = 1;
				close();
			}
		});

		// Pressing Enter triggers Login.
		contents.getShell().setDefaultButton(okButton);

		return parent;
	}

	/**
	 * The checks run in a fixed order because spaceAvailable uses the connection that
	 * checkCredential creates; the first failure writes its message and returns false.
	 */
	private boolean checkData() {
		if (userName.getText().isEmpty()) {
			messages.setText("Utente errato");
			shell.layout();
			return false;
		}

		try {
			// The returned credential is not used here. Any sign-on, expiry, authority or class
			// failure is thrown, and its message is shown as the error.
			checkCredential(system, userName.getText(), password.getText(), true);
		} catch (Exception e) {
			messages.setText(e.getMessage());
			shell.layout();
			return false;
		}

		if (!spaceAvailable()) {
			messages.setText("Spazio non disponibile per l'archiviazione.");
			shell.layout();
			return false;
		}

		return true;
	}

	private boolean spaceAvailable() {
		// Uses the conn that checkCredential just created, so it must not run before that method.
		SystemStatus ss = new SystemStatus(conn);
		try {
			float aspUsed = ss.getPercentSystemASPUsed();
			// The test is negated, so exactly 85.0 fails as well as anything above it: 84.9 passes
			// and 85.0 does not. A NaN value also fails.
			if (!(aspUsed < 85.0f)) {
				return false;
			}
		} catch (Exception e) {
			log.error("Errore in reperimento spazio utilizzato " + e);
			return false;
		} finally {
			// Disconnects whatever the outcome, including when reading the status throws.
			conn.disconnectAllServices();
		}
		return true;
	}

	// getters

	public int getReturnedLoginStatus() {
		return returnedLoginStatus;
	}

	public InstallerInterface.SystemCredential getSystemCredential() {
		return systemCredential;
	}

	/**
	 * Each call builds a new AS400 object and replaces conn, so getReturnedConn returns the one
	 * from the latest attempt. If authenticate throws, the exception leaves before any profile is
	 * read.
	 */
	private InstallerInterface.SystemCredential checkCredential(final String sistema, String userName, String password, boolean checkAllObj) throws Exception {
		this.conn = new AS400(sistema);

		try {
			conn.authenticate(userName, password);
		} catch (Exception e1) {
			throw e1;
		}

		try {
			// Sets the user and password on the connection so the User lookups below run under
			// these credentials.
			conn.setUserId(userName);
			conn.setPassword(password);

			User userProfile = new User(conn, userName);
			checkUser(userProfile, checkAllObj);

		} catch (Exception e) {
			throw e;
		} finally {
			// Services are disconnected whether or not the checks pass, but conn still holds the
			// object for spaceAvailable and getReturnedConn.
			conn.disconnectAllServices();
		}
		return new InstallerInterface.SystemCredential(sistema, userName, password);
	}

	private void checkUser(User userProfile, boolean checkAllObj) throws Exception {
		// Expiry is checked only when the profile has a password expiry set; zero days left
		// rejects the user.
		if (userProfile.isPasswordSetExpire()) {
			if (userProfile.getDaysUntilPasswordExpire() == 0) {
				throw new Exception("PASSWORD SCADUTA");
			}
		}
		if (checkAllObj) {
			boolean isAllObj = false;
			// Scans every special authority; a single *ALLOBJ entry is enough.
			for (String s : userProfile.getSpecialAuthority()) {
				if (s.equals(User.SPECIAL_AUTHORITY_ALL_OBJECT)) {
					isAllObj = true;
				}
			}

			// An error reading the group profile's special authorities is swallowed, so isAllObj
			// stays false and the profile is rejected with ERRORE_ALL_OBJ.
			try {
				if (!isAllObj) {
					String groupProfileName = userProfile.getGroupProfileName();
					// The group profile is looked up only when the user itself lacks *ALLOBJ and a
					// group is named.
					if (!groupProfileName.equals("*NONE")) {
						for (String s : new User(conn, groupProfileName).getSpecialAuthority()) {
							if (s.equals(User.SPECIAL_AUTHORITY_ALL_OBJECT)) {
								isAllObj = true;
							}
						}
					}
				}
			} catch (Exception e) {
			}
			if (!isAllObj) {
				throw new Exception(ERRORE_ALL_OBJ);
			}
		}

		// The class check runs last and applies even when checkAllObj is false.
		if (!userProfile.getUserClassName().equals("*PGMR"))
			throw new Exception(ERRORE_PGMR);
	}

	/**
	 * Null until a Login has been tried; after the checks run, its services have been
	 * disconnected.
	 */
	public AS400 getReturnedConn() {
		return conn;
	}
}
