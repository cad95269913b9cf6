/*
 * Asks for a year, checks that the CG347T0F table has no rows for that year, and then runs the
 * extractor with send type B under a progress dialog. okPressed drives the flow. checkPreExtract
 * parses the typed year into yearBD, and stateExtract and the extraction both read that field, so
 * the check must run first. The dialog closes only when the extraction returns without an
 * exception.
 */
package it.smi.adex.views.mod347;

import it.smi.adex.Messages;
import it.smi.adex.enums.Mod347SendTypeEnum;
import it.smi.adex.utils.mod347.Mod347DataExtractor;
import it.smi.adex.utils.mod347.Mod347Utils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class Mod347ExtractDialog extends TrayDialog {

	private static final Logger log = Logger.getLogger(Mod347ExtractDialog.class);
	private static final String CG347T0F = "CG347T0F";

	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private FormattedText year = null;

	/**
	 * Starts at zero and is set only inside checkPreExtract, from the typed value.
	 */
	private BigDecimal yearBD = BigDecimal.ZERO;

	public Mod347ExtractDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);

	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);
		// The toolkit is created with the field and released only here, when the dialog area is
		// disposed.
		container.addDisposeListener(e -> formToolkit.dispose());

		formToolkit.adapt(container);

		// Two equal-width columns: the label goes in the first and the year field in the second.
		container.setLayout(new GridLayout(2, true));
		getShell().setText(Messages.estrai);

		Label labelYear = formToolkit.createLabel(container, Messages.anno + ": ");
		labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		year = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		// The pattern has no grouping separator, so the year is shown as plain digits.
		year.setFormatter(new NumberFormatter("###0"));
		year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Defaults to the previous calendar year.
		year.setValue(Calendar.getInstance().get(Calendar.YEAR) - 1);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla, false);
	}

	private boolean checkPreExtract() {
		// Built before validation and opened only on a failure path, parented to whichever shell
		// is active.
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
		mb.setText(Messages.errore);
		// A null value and an empty string both count as a missing year.
		if (!(year.getValue() == null || year.getValue().equals(""))) {
			yearBD = new BigDecimal(year.getValue().toString());
			String anno = year.getValue().toString();
			// The year is copied into yearBD before this check, so yearBD holds the typed value
			// even when the year is rejected. With the "###0" pattern a year like 2023 passes,
			// while 999 or 20234 is refused.
			if (anno.length() != 4) {
				mb.setMessage(Messages.itannoerrato);
				mb.open();
				return false;
			}
			if (!stateExtract()) {
				mb.setMessage(Messages.estrazionepresente);
				mb.open();
				return false;
			}
			return true;
		} else {
			mb.setMessage(Messages.itannomancante);
			mb.open();
			return false;
		}
	}

	/**
	 * Returns true only when no CG347T0F row exists for yearBD. A SQLException is logged and
	 * counted as "present", so the caller refuses to extract.
	 */
	private boolean stateExtract() {
		
		try {
			// The numeric year is appended straight into the condition. For example, 2023 gives "
			// WHERE ANNO = 2023".
			if (!Mod347Utils.checkIfRecordPresent(CG347T0F, " WHERE ANNO = " + yearBD)) {
				return true;
			}
		} catch (SQLException e) {
			log.error("Errore in verifica presenza record per estazione dati, anno : " + year.getValue()
					+ e.getMessage());
		}
		return false;
	}

	@Override
	protected void okPressed() {

		// A failed check leaves the dialog open so the year can be corrected.
		if (!checkPreExtract())
			return;

		// The progress dialog is only opened and closed around the call, and extract runs on the
		// calling thread.
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
		monitor.open();
		try {
			log.debug("Inizio estrazione per anno: " + yearBD);
			// Extraction errors are logged and shown, and the dialog stays open.
			Mod347DataExtractor.extract(Mod347SendTypeEnum.B, yearBD);
			log.debug("Fine estrazione per anno: " + yearBD);
		} catch (Exception e) {
			log.error(
					"Errore in chiamata estrattore per anno: " + yearBD + ", causata da: " + e.getMessage());
			// The monitor is closed before the error box opens, on both the failure and success
			// paths.
			monitor.close();
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR);
			mb.setText(Messages.errore);
			mb.setMessage(Messages.errore + ": " + e.getMessage());
			mb.open();
			return;
		}
		monitor.close();
		// Closes the dialog only after a successful extraction.
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, which the user can enlarge because the constructor adds
		// SWT.RESIZE.
		return new Point(300, 200);
	}
}
