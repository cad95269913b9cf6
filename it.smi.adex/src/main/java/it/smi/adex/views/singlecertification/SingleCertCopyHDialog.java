/*
 * A modal dialog that asks for a causale of at most two characters. okPressed copies the typed
 * text into caus before the base class closes the dialog, and callers read it afterwards through
 * getCausale.
 */
package it.smi.adex.views.singlecertification;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SingleCertCopyHDialog extends TrayDialog {
    private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
    
    private Text causaleText = null;
    
    private String caus = "";

    public SingleCertCopyHDialog(Shell parentShell) {
        super(parentShell);
    }

    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // The toolkit lives as long as the dialog object, so it is disposed together with the
        // dialog area to free the resources it allocated.
        container.addDisposeListener(e -> formToolkit.dispose());
        formToolkit.adapt(container);
        // Two equal-width columns put the label and the text field side by side on one row.
        container.setLayout(new GridLayout(2,true));
        getShell().setText("Richiesta parametri per duplicazione record");
        Label labelCausale = formToolkit.createLabel(container, "Causale");
        labelCausale.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        causaleText = formToolkit.createText(container, "");
        causaleText.setTextLimit(2);
        formToolkit.adapt(causaleText, true, true);
                
        return container;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // With the JFace OK and Cancel ids, the base dialog sends these buttons to
        // okPressed and cancelPressed.
        createButton(parent, IDialogConstants.OK_ID, "Ok", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
    }

    protected void okPressed() {
        // The text must be read before super.okPressed, because that call closes the shell and
        // disposes causaleText.
        caus = causaleText.getText();
        super.okPressed();
    }

    protected Point getInitialSize() {
        return new Point(300, 150);
    }

    /**
     * Returns the empty string if the dialog was cancelled, or if OK was pressed with an empty
     * field.
     */
    public String getCausale() {
        return caus;
    }

}
