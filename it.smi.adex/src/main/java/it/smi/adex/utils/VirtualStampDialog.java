/*
 * Shows a warning dialog with one OK button, using a title and text taken from Messages, and adds
 * a checkbox labelled to hide the message in future. On close it stores whether the warning should
 * keep showing in FiscalityEnvironment.
 */
package it.smi.adex.utils;

import it.smi.adex.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class VirtualStampDialog extends MessageDialog {

  private Button buttonHideMessage;

  public VirtualStampDialog(Shell parentShell) {
    super(parentShell, Messages.bollovirtuale, null, Messages.attenzionenonestatonstallatoilprotocollodelbollovirtuale, MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL }, 0);
  }

  @Override
  protected Control createCustomArea(Composite parent) {
    buttonHideMessage = new Button(parent, SWT.CHECK);
    buttonHideMessage.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
    buttonHideMessage.setBounds(0, 34, 16, 20);
    buttonHideMessage.setBackground(parent.getBackground());
    buttonHideMessage.setText("Non mostrare più");
 
    return buttonHideMessage;
  }

  @Override
  public boolean close() {
    // Stores the inverse of the checkbox, so ticking it saves false. This relies on
    // createCustomArea having built the button.
    FiscalityEnvironment.setVirtualStampMessageStatus(!buttonHideMessage.getSelection());
    return super.close();
  }

  public static void show() {
    // Display.getCurrent() is non-null only on the SWT UI thread, so show() must be called from
    // there.
    new VirtualStampDialog(Display.getCurrent().getActiveShell()).open();
  }
}
