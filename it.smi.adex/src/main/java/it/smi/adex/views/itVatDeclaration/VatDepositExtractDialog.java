/*
 * Dialog that asks for a year, defaulting to the current one, and starts a VAT deposit extraction
 * job for it. okPressed runs checkPreExtraction, which requires a four-digit year, no existing
 * CGLQC00F history row for that year, and configured auto-invoice client and supplier data. A bad
 * year or an existing row shows an error and leaves the dialog open. Missing auto-invoice data or
 * a database error closes it as cancelled.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Messages;
import it.smi.adex.jobs.VatDepositExtractJob;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.itVatDeclaration.ITVatDeclarationUtils;
import it.smi.adex.utils.itVatDeclaration.VatDepositUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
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

public class VatDepositExtractDialog extends TrayDialog {

	private final static Logger log = Logger.getLogger(VatDepositExtractDialog.class);
	
	/**
	 * Created in the constructor and disposed together with the dialog-area container.
	 */
	private FormToolkit formToolkit;
	private FormattedText year = null;
	
	/**
	 * Set by checkPreExtraction once the year passes the length check; later used in the duplicate
	 * query, the error log and the job.
	 */
	private BigDecimal yearDB = BigDecimal.ZERO;
	private final String CGLQC00F = "CGLQC00F";
		
	public VatDepositExtractDialog(Shell parentShell) {
		super(parentShell);
		formToolkit = new FormToolkit(Display.getDefault());
		this.setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.addDisposeListener(e -> formToolkit.dispose());
		formToolkit.adapt(container);
		// Two equal-width columns: the year label, then its field.
		container.setLayout(new GridLayout(2, true));
		getShell().setText(Messages.estrai);
		Label labelYear = formToolkit.createLabel(container, Messages.anno+": ");
		labelYear.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		year = new FormattedText(formToolkit.createText(container, "", SWT.BORDER) ); 
		// No grouping separator, so a year such as 2024 yields the four-character string the
		// length check expects.
		year.setFormatter(new NumberFormatter("###0"));
		year.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		year.setValue(Calendar.getInstance().get(Calendar.YEAR));
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.ok, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.annulla,false);
	}
		
	private boolean checkPreExtraction() throws SQLException {
		
		// Controllo che l'anno sia di 4 cifre
		if (year.getValue() == null || year.getValue().toString().length() != 4) {
			MessageDialog.openError(getShell(), getShell().getText(),
					Messages.itannoerrato);
			return false;
		}
		yearDB = new BigDecimal(year.getValue().toString());
		
		// Controllo se in CGLQC00F vi sia gia' un record di storico per l'anno
		if (VatDepositUtils.checkIfRecordPresent(CGLQC00F, " WHERE ANNO = "+yearDB)) {
			MessageDialog.openError(getShell(), getShell().getText(),
					Messages.messaggioestrazionegiapresenteperilperiodorichiesto);
			return false;			
		}
		
		// Controllo se in area dati di Autofattura sono presenti cliente e fornitore di autofattura: se non presenti nessuna estrazione verra' effettuata
		if (!ITVatDeclarationUtils.retrievingAutoInvoiceDataArea()
				&& (SettingsUtils.getInstance().getCliAutoITVatDeclaration().trim().isEmpty()
				|| SettingsUtils.getInstance().getForAutoITVatDeclaration().trim().isEmpty())) {
			MessageDialog.openError(getShell(), getShell().getText(),
					Messages.itmsgmancaautofattura);
			// Closes the dialog as cancelled instead of letting the user retry.
			cancelPressed();
			return false;
		}		
		return true;
	}
	
	@Override
	protected void okPressed() {
		
		try {
			if (!checkPreExtraction()) return;
		} catch (SQLException e) {
			log.error( new StringBuilder("Errore in verifica presenza record per estrazione dati, anno: ")
					.append(yearDB).append(", ").append(e.getMessage()).toString()
					,e);
			// A database error during the checks is logged with the year and closes the dialog as
			// cancelled.
			cancelPressed();
			return;
		}
		
		// The job gets the validated year and a new grid viewer on the dialog's shell; it is built
		// before super.okPressed closes the dialog.
		new VatDepositExtractJob(new GridTableViewer(getShell()), yearDB);
		super.okPressed();
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed starting size; the constructor adds SWT.RESIZE, so the user can enlarge it.
		return new Point(300,200);
	}
		
}
