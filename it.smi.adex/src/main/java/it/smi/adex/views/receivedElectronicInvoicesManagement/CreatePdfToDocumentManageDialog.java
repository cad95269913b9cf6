/*
 * Lets the user pick a range of registration dates and schedules a background job that builds PDF
 * documents for the received electronic invoices registered in that range. okPressed checks the
 * range and turns both dates into yyyyMMdd strings through getDate. It then calls
 * documentsRetrievalOfPeriod with a BETWEEN clause, which runs a join query, calls
 * ReceivedElectronicInvoicesUtils.createPdf for each row and collects the accepted invoices in a
 * map. After the user confirms, that map is handed to
 * CreateReceivedElectronicInvoicesReportPdfJob.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.enums.OverwriteDocumentsType;
import it.smi.adex.jobs.CreateReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CreatePdfToDocumentManageDialog extends TrayDialog 
{
	private static final Logger log = Logger.getLogger(CreatePdfToDocumentManageDialog.class);
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private static final String DIALOGUE_HEADER = "Creazione documento pdf per documentale";
	/**
	 * The three table names are resolved once, when the class loads, so every dialog instance uses
	 * the same library-qualified names.
	 */
	private static final String FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");
	private static final String FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
	private static final String ABDOC01J = SqlLibrary.getInstance().getFileLibraryName("ABDOC01J");
	/**
	 * Two yyyyMMdd strings compare in the same order as their dates, because every field has a
	 * fixed width and the most significant field comes first; okPressed depends on this for its
	 * string comparison and its BigDecimal conversion.
	 */
	private static SimpleDateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd");

	private DateChooserCombo fromRegistrationDate;
	private DateChooserCombo toRegistrationDate;

	public CreatePdfToDocumentManageDialog(Shell parentShell) 
	{
		super(parentShell);
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
	}
	
	// ----------------------------------------------------------------------
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		Composite container = (Composite) super.createDialogArea(parent);
		formToolkit.adapt(container);
		// The toolkit is disposed together with the container, so its resources are released when
		// the dialog area goes away.
		container.addDisposeListener(e -> formToolkit.dispose());
		
		// Two equal-width columns, each holding a label followed by its date combo.
		container.setLayout(new GridLayout(2, true));
		getShell().setText(DIALOGUE_HEADER);
		
		/** Data da */
		DateFormatter fromRegDateFormatterAD = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		fromRegDateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		
		/** Data a */
		DateFormatter toRegDateFormatterAD = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(), ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		toRegDateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate());
		
	    Label labelFromRegDate = formToolkit.createLabel(container, "Da data registrazione: ");
	    labelFromRegDate.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
	    // The anonymous subclass only supplies the calendar icon; both fields start at today's
	    // date.
	    fromRegistrationDate = new DateChooserCombo(container, 34816, Locale.ITALIAN) 
	    {
			@Override
			protected Image getImage() 
			{
				return Images.get("icons/calendar.png");
			}
		};
		fromRegistrationDate.setFormatter(fromRegDateFormatterAD);
		fromRegistrationDate.setValue(new Date());
		
		Label labelToRegDate = formToolkit.createLabel(container, "A data registrazione: ");
	    labelToRegDate.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
	    toRegistrationDate = new DateChooserCombo(container, 34816, Locale.ITALIAN) 
	    {
			@Override
			protected Image getImage() 
			{
				return Images.get("icons/calendar.png");
			}
		};
		toRegistrationDate.setFormatter(toRegDateFormatterAD);
		toRegistrationDate.setValue(new Date());
			
		return container;
	}

	// ----------------------------------------------------------------------
	@Override
	protected void createButtonsForButtonBar(Composite parent) 
	{
		createButton(parent, IDialogConstants.OK_ID, "Ok", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
	}
	
	@Override
	protected void okPressed() 
	{
		// Both dates must be set; otherwise an error is shown and the dialog stays open.
		if(fromRegistrationDate.getValue() != null && toRegistrationDate.getValue() != null)
		{
			String fromRegDateFormatted = getDate(fromRegistrationDate);
			String toRegDateFormatted = getDate(toRegistrationDate);
			// A start date later than the end date is rejected and the dialog stays open.
			if(fromRegDateFormatted.compareTo(toRegDateFormatted) > 0)
			{
				MessageDialog.openError(getShell(), getShell().getText(), "Data errata.");
				return;
			}
			BigDecimal fromRegDateConvert = new BigDecimal(fromRegDateFormatted);
			// BigDecimal.compareTo returns -1 when the start date is numerically lower than the
			// activation date setting, so ranges that begin before that date are refused.
			if(fromRegDateConvert.compareTo(SettingsUtils.getActivationPdfDateFatElePass()) == -1)
			{
				MessageDialog.openError(getShell(), getShell().getText(), "Da data registrazione inferiore alla data di attivazione documentale per Galileo.");
				return;
			}
			
			// BETWEEN includes both ends of the range, so choosing the same day for both fields
			// selects the invoices of that single day.
			String additionalWhere = " AND FF.DTRGFF BETWEEN " + fromRegDateFormatted + " AND " + toRegDateFormatted;
			Map<String, String> documentsOfPeriodMap = documentsRetrievalOfPeriod(additionalWhere); 
			// A null result means the query failed and the error was already shown, so the dialog
			// stays open.
			if(documentsOfPeriodMap == null)
			{
				return;
			}
			
			if(!documentsOfPeriodMap.isEmpty())
			{
				// Only the wording of the confirmation depends on whether the overwrite setting
				// equals SS; in both cases the same map is passed to the job.
				if(MessageDialog.openConfirm(getShell(), "Creazione documento PDF per documentale", 
					(SettingsUtils.getInstance().getOverwriteDocument().equals(OverwriteDocumentsType.SS.getValue())) 
					? "Attenzione!\rPer tutte le fatture nel periodo indicato verr\u00e0 generato il relativo documento PDF, sostituendo l'eventuale documento gi\u00e0 presente. Procedere?" 
					: "Attenzione!\rPer le sole fatture senza documento collegato nel periodo indicato, verr\u00e0 generato il relativo documento PDF. Procedere?"))
				{
					try 
					{
						// The job runs asynchronously and the dialog does not wait for it; if the
						// job cannot be started, the failure is only logged.
						CreateReceivedElectronicInvoicesReportPdfJob job = new CreateReceivedElectronicInvoicesReportPdfJob(
								"Creazione documenti pdf per gestione documentale...", documentsOfPeriodMap, true, false, false);
						job.schedule();
					} 
					catch (Exception e) 
					{
						log.error("Errore avviando il job di creazione del documento pdf per gestione documentale: " + e);
					}
				}
			}
			else
			{
				MessageDialog.openInformation(getShell(), "Creazione documento PDF per documentale", "Attenzione!\rPer il periodo richiesto non sono presenti fatture da elaborare.");
			}
			
			// Reached after an empty result, a refused confirmation or a scheduled job, so in each
			// of these cases the dialog closes.
			super.okPressed();
		}
		else
		{
			MessageDialog.openError(getShell(), getShell().getText(), "Data errata.");
		}
	}
	
	/**
	 * Reperimento delle fatture del periodo scelto
	 */
	private Map<String, String> documentsRetrievalOfPeriod(String additionalWhere)
	{
		Map<String, String> invoicesMap = new HashMap<String, String>();
		/** Seleziona query */
		String selectFTXCF = "SELECT FI.PROGID, FF.PROGFATT, FI.NOMEXML, FF.DTRGFF FROM " + FTXCF00F + " FF " +
				"INNER JOIN " + FTXCI00F + " FI ON FF.PROGID = FI.PROGID " +
				"INNER JOIN " + ABDOC01J + " ABDOC ON ABDOC.DTRGD1 = FF.DTRGFF " + 
				"AND ABDOC.GIVAD1 = FF.TPGIFF AND ABDOC.NONPD1 = FF.NONPFF " +
				"WHERE FF.DTRGFF <> 0" + additionalWhere + " AND FF.TPGIFF <> '' " +
				"AND FF.NONPFF <> 0 AND ABDOC.BARCD1 <> ''";
		// A row is returned only when the registration date is non-zero, TPGIFF is non-empty,
		// NONPFF is non-zero and a document row matches on date, TPGIFF and NONPFF with a
		// non-empty BARCD1.
		try (PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(selectFTXCF)) 
		{
		    // These variables are overwritten on every row and are only used inside the loop.
		    String progressiveId = "", invoiceId = "";
		    BigDecimal regDate = BigDecimal.ZERO;
		    String xmlName = "";
		    try (ResultSet rs = ps.executeQuery()) 
		    {
		    	while(rs.next())
		    	{
		    		progressiveId = rs.getString("PROGID");
					invoiceId = rs.getString("PROGFATT");
					// Only the XML name is trimmed; a null value here would throw and end up in
					// the catch block, discarding the whole map.
					xmlName = rs.getString("NOMEXML").trim();
					regDate = rs.getBigDecimal("DTRGFF");
		    		/**
		    		 * Creazione dei documenti pdf di ausilio
		    		 */
		    		if(ReceivedElectronicInvoicesUtils.createPdf(regDate, progressiveId, invoiceId))
		    		{
		    			// Only invoices for which createPdf returned true are added. The key has
		    			// the form "PROGID;PROGFATT;path", where the path is read from
		    			// barcodePath[0] straight after the call. A repeated key replaces the
		    			// earlier XML name.
		    			invoicesMap.put(progressiveId.concat(";").concat(invoiceId).concat(";").concat(ReceivedElectronicInvoicesUtils.barcodePath[0]), xmlName);
		    		}
		    	}
		    }
		} 
		catch (Exception e) 
		{
			// On error the user is told, and null keeps the dialog open.
			log.error("Problema nel reperimento dei documenti del periodo scelto: " + e + ", " + "causata da " + selectFTXCF);
			MessageDialog.openError(getShell(), getShell().getText(), "Errore nel reperimento delle fatture.");
			return null;
		}
		
		return invoicesMap;
	}

	@Override
	protected Point getInitialSize() 
	{
		// The initial size is 400 by 200 pixels; the dialog can still be resized because of
		// SWT.RESIZE.
		return new Point(400, 200);
	}
	
	/**
	 * Throws if the combo has no value, which is why okPressed checks both values for null before
	 * calling it.
	 */
	public String getDate(DateChooserCombo date) 
	{
		return iso8DateFormat.format(date.getValue());
	}
	
}
