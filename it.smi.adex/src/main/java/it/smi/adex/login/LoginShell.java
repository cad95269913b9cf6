/*
 * Shows a modal login window that blocks on open and reports its outcome in the static
 * returnedLoginStatus. Pressing Login runs login, which requires all three fields, signs on, picks
 * the data library and VAT number, and, when the yard environment is active, calls chooseFirm. A
 * failure is shown in the red messages label and leaves the window open. With several firms, the
 * first successful press only reveals the firm combo, so the user picks one and presses Login
 * again, which signs on again.
 */
package it.smi.adex.login;

import it.smi.adex.Messages;
import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.entity.Firm;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.remoting.iseries.connection.IConnectionISeries;
import it.smi.palmax.sqlutility.SqlLibrary;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import java.util.List;

/**
 * Login to the host: system, user and password are checked by signing on; on success the
 * connection becomes the program's default connection and the data library the current library.
 */
public class LoginShell extends ApplicationWindow {

	/**
	 * 0 = login done, 1 = cancelled (also when the window is closed).
	 */
	public static int returnedLoginStatus = 1;

	private Shell shell;
	private Text system;
	private Text userName;
	private Text password;
	private Label firmLabel;
	private Combo firm;
	private Label messages;

	/**
	 * The status is static, so it is reset here; otherwise a 0 left by an earlier login would read
	 * as success even if this window is closed.
	 */
	public LoginShell(Shell parentShell) {
		super(parentShell);
		returnedLoginStatus = 1;
		setBlockOnOpen(true);
	}

	@Override
	protected int getShellStyle() {
		// No resize, minimise or maximise flags, so the window keeps the size pack gives it.
		return SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL;
	}

	@Override
	protected Control createContents(Composite parent) {
		shell = getShell();
		shell.setText(Messages.adeguamentifiscali + " - Login");
		parent.setLayout(new GridLayout(1, true));
		Composite contents = new Composite(parent, SWT.NONE);
		contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		contents.setLayout(new GridLayout(2, false));

		system = field(contents, "Sistema", SWT.BORDER);
		userName = field(contents, Messages.utente, SWT.BORDER);
		password = field(contents, "Password", SWT.BORDER | SWT.PASSWORD);
		// the firm, asked only where the yard environment works on more than one
		firmLabel = new Label(contents, SWT.NONE);
		firmLabel.setText("Azienda");
		firm = new Combo(contents, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(firm);
		// Hidden and excluded from the layout until chooseFirm finds more than one firm.
		showFirm(false);

		messages = new Label(contents, SWT.WRAP);
		messages.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
		// The width hint of 320 makes long errors wrap inside the two-column span instead of
		// widening the window.
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).hint(320, SWT.DEFAULT).applyTo(messages);

		Composite buttons = new Composite(contents, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.END, SWT.BEGINNING).span(2, 1).grab(true, false).applyTo(buttons);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(buttons);
		Button okButton = new Button(buttons, SWT.PUSH);
		okButton.setText("Login");
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (login()) {
					returnedLoginStatus = 0;
					close();
				}
			}
		});
		Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(Messages.annulla);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				returnedLoginStatus = 1;
				close();
			}
		});
		// Pressing Enter in any field acts like pressing Login.
		shell.setDefaultButton(okButton);
		system.setFocus();
		return parent;
	}

	/**
	 * The yard environment works on one firm of BDITT00F: the only one, else the one chosen in the
	 * combo, which is shown at the first login and asked for before the second.
	 */
	private boolean chooseFirm() {
		List<Firm> firms = Firm.GetAziende(true);
		YardEnvironment.setSingleFirm(firms.size() == 1);
		// Returning false keeps the window open; the next press re-runs login and arrives here
		// with a selection.
		if (firms.size() > 1 && firm.getSelectionIndex() < 0) {
			firm.removeAll();
			for (Firm f : firms)
				firm.add(f.denominazioneAzienda);
			showFirm(true);
			showError("Scegliere l'azienda");
			return false;
		}
		if (!firms.isEmpty()) {
			// With exactly one firm the combo is never filled and its index is -1, so Math.max
			// turns it into 0.
			Firm chosen = firms.get(Math.max(firm.getSelectionIndex(), 0));
			YardEnvironment.setFirm(chosen.codiceAzienda, chosen.denominazioneAzienda, chosen);
		}
		return true;
	}

	private void showFirm(boolean visible) {
		for (Control c : new Control[] { firmLabel, firm }) {
			c.setVisible(visible);
			// The exclude flag lets a hidden row take no space in the grid; setVisible alone would
			// leave a gap.
			GridData data = c.getLayoutData() instanceof GridData ? (GridData) c.getLayoutData() : new GridData();
			data.exclude = !visible;
			c.setLayoutData(data);
		}
		// During createContents the shell is not shown yet and sizes itself when opened, so it is
		// packed only once visible.
		if (shell.isVisible())
			shell.pack();
	}

	private Text field(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		GridDataFactory.fillDefaults().grab(true, false).hint(200, SWT.DEFAULT).applyTo(text);
		return text;
	}

	private boolean login() {
		messages.setText("");
		// Fields are checked in screen order, so focus goes to the first empty one.
		for (Text t : new Text[] { system, userName, password })
			if (t.getText().trim().isEmpty()) {
				showError(Messages.campoobbligatorio);
				t.setFocus();
				return false;
			}
		String sys = system.getText().trim();
		// The user is trimmed and upper-cased, but the password is passed exactly as typed.
		String user = userName.getText().trim().toUpperCase();
		try {
			IConnectionISeries con = ConnectionFactory.getInstance().login(sys, user, password.getText());
			// the data library: the one holding the program's master file, else the profile's
			String library = SqlLibrary.getInstance().getLibrary("FTPSET55F");
			if (library == null || library.trim().isEmpty())
				library = con.getProfile().getDataLibraryName();
			SettingsUtils.setLibreriaCorrente(library == null ? null : library.trim());
			// the VAT number of the firm whose data library was chosen
			SettingsUtils.setPartitaIva(con.getProfile().getDataLibrariesVatNumbers().get(SettingsUtils.getLibreriaCorrente()));
			// The sign-on has already happened, so a false result here leaves the connection and
			// library set.
			return !SettingsUtils.isCantieriActive(true) || chooseFirm();
		} catch (Exception e) {
			// Some exceptions carry no message, so the class name is shown instead of an empty
			// label.
			showError(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
			password.setText("");
			password.setFocus();
			return false;
		}
	}

	private void showError(String text) {
		messages.setText(text);
		// Re-laying out and packing lets the window grow to fit a longer message or the newly
		// shown firm row.
		shell.layout(true, true);
		shell.pack();
	}
}
