/*
 * A modal dialog lets the user change the name of a sent file: the field is prefilled with the
 * trimmed current name and limited to 40 characters. On OK a blank name is rejected; otherwise
 * NMFLCC is updated for the rows whose CDFRCC matches the supply code. The dialog closes only
 * after the update succeeds.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;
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
 * schermata modal per rinominare un file inviato
 */
public class RenameFileSendDialog extends TrayDialog
{
	private static final Logger log = Logger.getLogger(RenameFileSendDialog.class);
	/**
	 * Created with the dialog and disposed by the container's dispose listener, so its resources
	 * last as long as the widgets.
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());

	//declarations widgets
	private FormattedText rfilename = null;
	/**
	 * fileName only prefills the field; fornitureCode is the key of the update.
	 */
	String fileName = "";
	String fornitureCode = "";

	public RenameFileSendDialog(Shell parentShell, String fileName, String fornitureCode)
	{
		super(parentShell);
		this.fileName = fileName;
		this.fornitureCode = fornitureCode;
	}

	// Builds the dialog widgets
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(e -> formToolkit.dispose());

		formToolkit.adapt(container);

		container.setLayout(new GridLayout(1, true));
		getShell().setText("Rinomina file inviato");

		// label file name
		Label labelName = formToolkit.createLabel(container, "Nome file inviato:");
		labelName.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER, true, false));
		// field file name
		rfilename = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		// Names longer than 40 characters cannot be typed into the field.
		rfilename.getControl().setTextLimit(40);
		rfilename.getControl().setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, false));
		rfilename.setValue(fileName.trim());
		return container;
	}

	public static String CGDTC00F = "CGDTC00F";
	public static final String CGDTC00F_CDFRCC = "CDFRCC";

	@Override
	protected void okPressed()
	{
		// The table name is qualified with its library, and both values are bound as parameters
		// rather than joined into the text.
		String sql = "update  "+SqlLibrary.getInstance().getFileLibraryName(CGDTC00F)+" SET NMFLCC = ? "+ " where CDFRCC = ?";
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql))
		{
			// verifico nome file non vuoto
			if(rfilename.getValue().toString().trim().equals("")) {
				// A blank name shows an error and returns before the update, leaving the dialog
				// open.
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(),SWT.ICON_ERROR);
				mb.setMessage("Nome file errato. Inserire un nome file valido.");
				mb.open();
				return;
			}
			ps.setString(1, rfilename.getValue().toString().trim());
			// Every row whose CDFRCC equals the trimmed code receives the new name.
			ps.setString(2, fornitureCode.trim());
			ps.execute();
		}
		catch (SQLException ex)
		{
			// On an SQL error the failure is logged and shown, and the dialog stays open.
			log.error("errore nell'aggiornamento di CGDTC00F: " + ex + " causata da " + sql);
			MessageBox mb = new MessageBox(getShell(),SWT.ICON_ERROR);
			mb.setMessage("Errore nell'aggiornamento del nome file.");
			mb.open();
			return;
		}
		// Reached only after a successful update, so the dialog closes with OK only once the new
		// name is written.
		super.okPressed();
	}

	@Override
	protected Point getInitialSize()
	{
		return new Point(400, 180);
	}

	/**
	 * Returns the field's current value as typed, without trimming.
	 */
	public String getYear()
	{
		return rfilename.getValue().toString();
	}

}
