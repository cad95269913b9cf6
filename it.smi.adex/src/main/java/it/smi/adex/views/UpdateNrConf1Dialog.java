/*
 * Shows a small dialog that asks for one whole number in a single field, with form-toolkit
 * styling, sized to 400 by 150 pixels. Pressing Ok copies the field's value into a string that
 * `getSelection` returns after the dialog closes. Cancelling leaves that string empty.
 */
package it.smi.adex.views;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class UpdateNrConf1Dialog extends TrayDialog {

  /**
   * Each dialog owns its own toolkit. The dispose listener set in `createDialogArea` releases it
   * together with the dialog area.
   */
  private FormToolkit formToolkit = new FormToolkit(Display.getDefault());

  private FormattedText text = null;

  /**
   * Stays "" unless Ok was pressed, so callers can treat an empty result as "nothing entered".
   */
  private String selection = "";
  
  public UpdateNrConf1Dialog ( Shell parentShell ) {
    super(parentShell);
  }

  @Override
  protected Control createDialogArea (   Composite parent ) {
    Composite container = (Composite) super.createDialogArea(parent);
    container.addDisposeListener(e -> formToolkit.dispose());
    formToolkit.adapt(container);

    container.setLayout(new GridLayout(2,true));
    getShell().setText("Aggiornamento numero conferma parte 1");

    Label labelNumber = formToolkit.createLabel(container, "Numero conferma parte 1:");
    labelNumber.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    
    text = new FormattedText(formToolkit.createText(container, ""));
    // The pattern of seventeen '#' accepts digits only, with no grouping or decimal part.
    text.setFormatter(new NumberFormatter("#################"));
    text.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    formToolkit.adapt(text.getControl(), true, true);
    
    return container;
  }

  @Override
  protected void createButtonsForButtonBar (   Composite parent ) {
    createButton(parent, IDialogConstants.OK_ID, "Ok", true);
    createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
  }

  @Override
  protected void okPressed () {
    Object value = text.getValue();
    // An empty field gives a null value, which is stored as "" rather than the text "null".
    selection = value == null ? "" : value.toString();
    super.okPressed();
  }

  @Override
  protected Point getInitialSize (    ) {
    return new Point(400, 150);
  }

  public String getSelection (    ) {
    return selection;
  }
}
