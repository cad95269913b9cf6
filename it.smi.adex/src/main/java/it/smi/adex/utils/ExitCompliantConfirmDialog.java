package it.smi.adex.utils;

import it.smi.adex.utils.adexutils.SettingsUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Confirmation of an update when the customer has exit programs the update may touch. The update
 * goes on only with the version's unlock code, which a technician gives after checking the exits;
 * once entered, the version stays unlocked (SettingsUtils.setUnlockInstallation).
 */
public class ExitCompliantConfirmDialog extends TitleAreaDialog {

	private final List<String> exitList;
	private final String unlockCode;
	private Text codeText;

	private ExitCompliantConfirmDialog(Shell parentShell, List<String> exitList, String unlockCode) {
		super(parentShell);
		this.exitList = exitList;
		this.unlockCode = unlockCode;
	}

	/**
	 * The unlock code of an installer version: 8 hex digits of the CRC32 of the version text.
	 */
	public static String getUnlockCode(String version) {
		CRC32 crc = new CRC32();
		crc.update(String.valueOf(version).getBytes(StandardCharsets.UTF_8));
		return String.format("%08X", crc.getValue());
	}

	/**
	 * True when the update may go on: the version was unlocked before or the right code is typed.
	 */
	public static boolean open(Shell shell, List<String> exitList, String unlockCode, String version) {
		if (SettingsUtils.getUnlockInstallation(version))
			return true;
		ExitCompliantConfirmDialog dlg = new ExitCompliantConfirmDialog(shell, exitList, unlockCode);
		if (dlg.open() != IDialogConstants.OK_ID)
			return false;
		SettingsUtils.setUnlockInstallation(version);
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText("Aggiornamento");
		setTitle("Aggiornamento con exit personalizzate");
		setMessage("Sono presenti exit personalizzate: per procedere inserire il codice di sblocco fornito dal tecnico.");
		Composite c = new Composite(area, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		c.setLayout(new GridLayout(2, false));
		Text list = new Text(c, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL);
		list.setText(String.join("\n", exitList));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 120;
		list.setLayoutData(gd);
		new Label(c, SWT.NONE).setText("Codice di sblocco");
		codeText = new Text(c, SWT.BORDER);
		codeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		codeText.addModifyListener(e -> getButton(IDialogConstants.OK_ID).setEnabled(isCodeOk()));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	private boolean isCodeOk() {
		return unlockCode != null && unlockCode.equalsIgnoreCase(codeText.getText().trim());
	}
}
