/*
 * Asks for an acceptance send code and writes it into IDFICC of every CGDTC00F row whose CDFRCC
 * equals the supplier code given to the constructor, also setting TPINCC to 'M'. The field starts
 * with the trimmed sendCode and accepts up to 18 characters. On OK the value is trimmed and
 * refused if empty, and the user must confirm with Messages.confermaSDI before the update runs. A
 * database error leaves the dialog open.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.Messages;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/*
 * Assegnazione del codice invio di accettazione al fornitore
 */
public class SendCheckCodeDialog extends TrayDialog {

	// Form
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());

	// Logger
	private static final Logger log = Logger.getLogger(SendCheckCodeDialog.class);

	private FormattedText typeinvio = null;
	
	String sendCode = "";
	String fornitureCode = "";
	
	public SendCheckCodeDialog(Shell parentShell, String sendCode,String fornitureCode) {
		super(parentShell);
		this.sendCode = sendCode;
		this.fornitureCode = fornitureCode;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The toolkit belongs to this dialog, and its resources are released when the container is
		// disposed.
		container.addDisposeListener(e -> formToolkit.dispose());

		formToolkit.adapt(container);
		// Two equal-width columns: the label on the left and the field on the right.
		container.setLayout(new GridLayout(2, true));
		getShell().setText("Assegna codice invio di accettazione");

		Label labelSendCode = formToolkit.createLabel(container, "Codice invio di accettazione:");
		labelSendCode.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		typeinvio = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		typeinvio.getControl().setTextLimit(18);
		typeinvio.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		typeinvio.setValue(sendCode.trim());
		
		return container;
	}

	// Files
	public static String CGDTC00F = "CGDTC00F";
	
	// Fields
	public static final String CGDTC00F_CDFRCC = "CDFRCC"; //CODICE FORNITORE
	
	@Override
	protected void okPressed() {
		try {
			String sql = "update  " + SqlLibrary.getInstance().getFileLibraryName(CGDTC00F)
					+ " SET IDFICC = ?, TPINCC = 'M'"
					+ " where CDFRCC = ?";

			// The statement is prepared before validation, and try-with-resources still closes it
			// on the early returns.
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql)) {
				
				// A blank or all-space entry shows an error box and leaves the dialog open for
				// correction.
				if (typeinvio.getValue().toString().trim().equals("")) {
					MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
					mb.setMessage("Codice errato. Inserire un codice valido.");
					mb.open();
					return;
				}
					
				// Declining closes the dialog directly, without the update and without going
				// through the superclass okPressed.
				if (!MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),
						"Assegna codice invio di accettazione", Messages.confermaSDI)) {
					close();
					return;
				}

				ps.setString(1, typeinvio.getValue().toString().trim());
				// Both values are trimmed, so spaces around the supplier code do not affect the
				// match.
				ps.setString(2, fornitureCode.trim());
				ps.execute();
			} catch (SQLException e) {
				log.error("errore all'ok di sendcheckCodeDialog: " + e
						+ " causato da " + sql);
				// After the error message the dialog stays open, so the user can retry.
				MessageDialog.openError(getShell(), "Assegna codice invio di accettazione",
						"Errore durante il salvataggio del codice.");
				return;
			}
			
			super.okPressed();
		} catch (Throwable t) {
			// Any throwable leaves okPressed unchanged through rethrow.
			throw rethrow(t);
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 150);
	}

	public String getYear() {
		// Returns the field's current value untrimmed, unlike the trimmed value that okPressed
		// saves.
		return this.typeinvio.getValue().toString();
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
