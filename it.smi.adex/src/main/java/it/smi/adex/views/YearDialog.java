/*
 * Modal dialog that asks for a year in a number field prefilled with the current year. After open,
 * the caller reads getSelection, which holds the typed year as text only if OK was pressed with a
 * value, and an empty string otherwise.
 */
package it.smi.adex.views;

import java.util.Calendar;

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
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class YearDialog extends TrayDialog {
	
	private FormToolkit formToolkit;
	private FormattedText text;
	private String selection;

	public YearDialog(Shell parentShell) {
		super(parentShell);
		// The toolkit is created with the dialog and disposed by the listener added in
		// createDialogArea when the container goes away.
		this.formToolkit = new FormToolkit(Display.getDefault());
		this.text = null;
		this.selection = "";
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt(container);
		container.setLayout(new GridLayout(2, true));
		getShell().setText("Richiesta anno d'esercizio");
		Label labelYear = formToolkit.createLabel(container, "Anno d'esercizio:");
		labelYear.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Text text2 = formToolkit.createText(container, "");
		text = new FormattedText(text2);
		// The "####" pattern gives the field room for four digits.
		text.setFormatter(new NumberFormatter("####"));
		text.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The current year is taken from the default Calendar, so pressing OK at once returns that
		// year.
		text.setValue(Calendar.getInstance().get(Calendar.YEAR));
		formToolkit.adapt(text.getControl(), true, true);
		return container;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Ok", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
	}

	protected void okPressed() {
		// The text is read only on OK. After Cancel, selection stays the empty string set in the
		// constructor.
		// An empty year keeps the dialog open: the caller needs a number.
		if (text.getValue() == null)
			return;
		selection = text.getValue().toString();
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		// The initial size is fixed, whatever size the controls would prefer.
		return new Point(300, 150);

	}

	public String getSelection() {
		return selection;
	}
}
