/*
 * Shows a small dialog with one text field, prefilled with the trimmed current send code, and on
 * OK writes the entered value into one row of a database table. That row is chosen by the year,
 * month, type, progressive number and trimmed forniture code given to the constructor.
 * createDialogArea builds the field and okPressed runs the update. The dialog closes only when the
 * update raises no SQLException; otherwise the error message is shown and the dialog stays open.
 */
package it.smi.adex.views.immediatesendingvatdata;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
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

public class SendCheckCodeSpainDialog extends TrayDialog {
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	/**
	 * Assigned in createDialogArea, so okPressed and getYear rely on the dialog area having been
	 * created first.
	 */
	private FormattedText typeinvio = null;
	BigDecimal year = null;
	BigDecimal month = null;
	String type = "";
	BigDecimal prog = null;
	/**
	 * createDialogArea calls sendCode.trim() and okPressed calls fornitureCode.trim(), so passing
	 * null for either to the constructor ends in a NullPointerException.
	 */
	String sendCode = "";
	String fornitureCode = "";

	public SendCheckCodeSpainDialog(Shell parentShell, BigDecimal year, BigDecimal month, String type, BigDecimal prog, String sendCode, String fornitureCode) {
		super(parentShell);

		this.year = year;
		this.month = month;
		this.type = type;
		this.prog = prog;
		this.sendCode = sendCode;
		this.fornitureCode = fornitureCode;
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		formToolkit.adapt(container);
		// Two equal-width columns: the label goes in the first and the text field in the second.
		container.setLayout(new GridLayout(2, true));
		getShell().setText("Assegna codice invio");

		Label labelSendCode = formToolkit.createLabel(container, "Codice invio:");//$NON-NLS-1$
		labelSendCode.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		typeinvio = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		// The field accepts at most 18 typed characters.
		typeinvio.getControl().setTextLimit(18);
		typeinvio.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		typeinvio.setValue(sendCode.trim());

		return container;
	}
	
	public static String CGETB00F = "CGETB00F";
	public static final String CGETB00F_CDFRBB = "CDFRBB";

	protected void okPressed() {
		PreparedStatement ps = null;

		try {			
			// Only the table name is resolved through SqlLibrary; the new value and the five key
			// columns are bound as parameters 1 to 6 in the order set below.
			String sql = new StringBuilder("update  ")
				.append(SqlLibrary.getInstance().getFileLibraryName(CGETB00F))
				.append(" SET NMFLBB = ? ")
				.append(" where ANNOBB = ? AND MESEBB = ? and TPIVBB = ? and PROGBB = ? AND CDFRBB = ?")
				.toString();
			
			ps = StatementFactory.newPreparedStatement(sql);
			// The value is trimmed before writing, so spaces typed around the code are not stored.
			ps.setString(1, typeinvio.getValue().toString().trim());
			ps.setBigDecimal(2, year);
			ps.setBigDecimal(3, month);
			ps.setString(4, type);
			ps.setBigDecimal(5, prog);
			ps.setString(6, fornitureCode.trim());
			// An update that matches no row completes without error, so the dialog still closes.
			ps.execute();
			ps.close();
			ps = null;
		} catch (SQLException e1) {
			MessageDialog.openError(getShell(), "Assegna codice invio", e1.getMessage());
			return;
		} finally {
			// The finally block runs on every path, including the early return after the error
			// dialog, so the statement is handed to StatementFactory.close even when execute
			// fails.
			StatementFactory.close(new Statement[] { ps });
		}

		// Reached only when the update ran without SQL errors; otherwise the error is shown and the
		// dialog stays open.
		super.okPressed();
	}

	protected Point getInitialSize() {
		return new Point(450, 150);
	}
	
	/**
	 * Returns the current untrimmed text of the send-code field, while okPressed stores the
	 * trimmed value.
	 */
	public String getYear() {
		return typeinvio.getValue().toString();
	}

}
