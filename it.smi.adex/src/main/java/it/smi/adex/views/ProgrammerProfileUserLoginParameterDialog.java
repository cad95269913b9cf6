/*
 * Modal window that asks for the name and password of a user on the system of the current IBM i
 * connection. Login first authenticates through an AS400 connection, then reads the user profile.
 * The profile is accepted only if its password has not expired, it holds *ALLOBJ directly or
 * through its group, and its class is *PGMR; any failure message appears in red and the window
 * stays open. On success the status becomes 0 and a SystemCredential holding the system, user and
 * password is kept. Cancel or closing the window leaves status 1 and no credential; callers read
 * both getters after open returns.
 */
package it.smi.adex.views;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.User;

import it.smi.adex.Images;
import it.smi.adex.installation.galileoversions.InstallerInterface;
import it.smi.palmax.connection.ConnectionFactory;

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

/**
 * Dialog da utilizzare nell'installazione per accedere ai dati del profilo utente 
 *
 */
public class ProgrammerProfileUserLoginParameterDialog extends ApplicationWindow {
	
	private Shell shell;
	private Text userName;
	private Text password;
	private Button okButton;
	private Button cancelButton;
	private Label messages;

	/**
	 * Starting at 1 means closing the window from the title bar also reads as cancelled.
	 */
	private int returnedLoginStatus = 1; // 0 = login confermato, 1 = annullato
	/**
	 * The system name is read once when the dialog object is constructed.
	 */
	private String system = ConnectionFactory.getInstance().getCurrentISeriesConnection().getSystem();

	private InstallerInterface.SystemCredential systemCredential;
	
	private static final String ERRORE_ALL_OBJ = "L'utente inserito deve avere l'autorizzazione speciale *ALLOBJ";
	private static final String ERRORE_PGMR = "L'utente inserito deve essere di classe *PGMR";
	
	public ProgrammerProfileUserLoginParameterDialog(Shell parentShell) {
		super(parentShell);
	}
	
	 public void create() {
	    super.create();
	    // Blocking makes open wait until the window closes, so the getters are read only after the
	    // user has decided.
	    setBlockOnOpen(true);
	 }
	
	protected int getShellStyle() {
		return SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL;
	}
	
	@Override
	protected Control createContents(Composite parent) {
		shell = getShell();
		shell.setImage(Images.get("icons/import_arrow.png"));
		GridLayout gl = new GridLayout(1, true);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		parent.setLayout(gl);
		
		
		shell.setText("Importazione dati");
		
		Composite contents = new Composite(parent, SWT.NONE);
		contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		contents.setLayout(new GridLayout(2, false));
		
		Label info = new Label(contents, SWT.NONE);
		info.setText("Inserire un utente di classe *PGMR");
		GridDataFactory.fillDefaults().span(2, 2).grab(true, false).applyTo(info);
		
		Label separator = new Label(contents, SWT.HORIZONTAL
				| SWT.SEPARATOR);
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
		messages.setForeground(getShell().getDisplay().getSystemColor(
				SWT.COLOR_RED));
		GridDataFactory.fillDefaults().grab(true, false).span(2, 8).applyTo(messages);

		messages.setText("");
		
		Composite buttons = new Composite(contents, SWT.NONE);
		
		GridData butGD = new GridData(SWT.END, SWT.BEGINNING, true, false);
		butGD.horizontalSpan = 2;
		buttons.setLayoutData(butGD);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false)
				.applyTo(buttons);

		okButton = new Button(buttons, SWT.PUSH);
		okButton.setText("Login");
		okButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				messages.setText("");
				shell.layout();

				// The fields and the Login button are disabled before closing so no second login
				// can start.
				if (checkData()) {
					userName.setEnabled(false);
					password.setEnabled(false);
					okButton.setEnabled(false);

					returnedLoginStatus = 0;
					systemCredential = new InstallerInterface.SystemCredential(system,
							userName.getText(), password.getText());
					close();
				}
			}
		});

		cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				returnedLoginStatus = 1;
				close();
			}
		});

		// Pressing Enter in any field triggers Login.
		contents.getShell().setDefaultButton(okButton);
		
		return parent;	
		
	}


	/**
	 * An empty user name stops before any connection is made. Otherwise the message of any
	 * exception from checkCredential becomes the red text; for example, a *USER-class profile that
	 * holds *ALLOBJ shows ERRORE_PGMR.
	 */
	private boolean checkData() {

		if(userName.getText().isEmpty()) {
			messages.setText("Utente errato");
			shell.layout();
			return false;			
		}
		try {
			checkCredential(system, userName.getText(),
					password.getText(), true);
			return true;
		} catch (Exception e) {
			messages.setText(e.getMessage());
			shell.layout();
			return false;
		}
	}


	public int getReturnedLoginStatus() {
		return returnedLoginStatus;
	}


	public InstallerInterface.SystemCredential getSystemCredential() {
		return systemCredential;
	}
	
	private InstallerInterface.SystemCredential checkCredential(String sistema, String userName,
			String password, boolean checkAllObj) throws Exception {

		// Authentication runs before any profile is read, so wrong credentials fail with the AS400
		// message. The user id and password are then set so the User object can be read as that
		// user. The finally block disconnects on both success and failure.
		AS400 conn = new AS400(sistema);
		try {
			conn.authenticate(userName, password);
		} catch (Exception e1) {
			throw e1;
		}
		try {
			conn.setUserId(userName);
			conn.setPassword(password);
			User userProfile = new User(conn, userName);
			checkUser(userProfile, checkAllObj);
		} catch (Exception e) {
			throw e;
		} finally {
			conn.disconnectAllServices();
		}
		return new InstallerInterface.SystemCredential(sistema, userName, password);
	}

	/**
	 * The checks run in order: expiry, then *ALLOBJ, then class, so the first rule that fails
	 * decides the message. Expiry is tested only when the password is set to expire, and zero days
	 * left counts as expired.
	 */
	private void checkUser(User userProfile, boolean checkAllObj)
			throws Exception {

		if (userProfile.isPasswordSetExpire())
			// se la pwd è settata a scadere !
			if (userProfile.getDaysUntilPasswordExpire() == 0) // 0 -> già
																// scaduta !
				throw new Exception("PASSWORD SCADUTA");

		if (checkAllObj) {
			boolean isAllObj = false;
			String[] specialAuthorities = userProfile.getSpecialAuthority();
			// *ALLOBJ is accepted directly or through the group profile. If the group profile
			// cannot be read, only the user's own authorities count.
			for (String s : specialAuthorities) {
				if (s.equals(User.SPECIAL_AUTHORITY_ALL_OBJECT))
					isAllObj = true;
			}

			try {
				if (!isAllObj) {
					String groupName = userProfile.getGroupProfileName();
					// A group name of *NONE means the profile has no group, so no group lookup is
					// made.
					if (groupName != null && !"*NONE".equals(groupName)) {
						User groupProfile = new User(userProfile.getSystem(), groupName);
						for (String s : groupProfile.getSpecialAuthority()) {
							if (s.equals(User.SPECIAL_AUTHORITY_ALL_OBJECT))
								isAllObj = true;
						}
					}
				}
			} catch (Exception e) {
				// Group Authority non disponibile
			}

			if (!isAllObj) {
				throw new Exception(ERRORE_ALL_OBJ);
			}
		}
		// The class is compared as an exact string with *PGMR.
		if (!userProfile.getUserClassName().equals("*PGMR"))
			throw new Exception(ERRORE_PGMR);
	}
	
}
