/*
 * Collects a received-date range, supplier filters and print options in a dialog, then queries the
 * received electronic invoices that match and schedules a background job that previews or creates
 * one combined PDF. On OK, okPressed validates the dates and calls getInvoicesMapWithFilters,
 * which reads the widgets through the public getters and builds the SQL. ReimDB then checks that
 * every XML file exists before the job is scheduled; the constructor flag chooses between the
 * preview job and the create job. The tag field and the integration-document checkbox are built
 * only when the SAP setting is off, and otherwise their getters fall back to null and false.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.jobs.CreateReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.jobs.PreviewReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReimDB;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;
import it.smi.palmax.widgets.basic.DateChooserCombo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.StringFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The widget fields stay null until createDialogArea runs, so the getters below only work once the
 * dialog area has been built.
 */
public class PdfDocumentParametersDialog extends TrayDialog {

	private static final Logger log = Logger.getLogger(PdfDocumentParametersDialog.class);

	/**
	 * Created together with the dialog and disposed by the dispose listener that createDialogArea
	 * adds to the container.
	 */
	private FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private static final int SUPPLIER_CODE_LENGTH = 10;
	private final String fileNotFoundError = "Non è stato possibile generare il pdf, almeno un file xml non è stato trovato. Procedere nuovamente con il download della fattura ricevuta.";

	/**
	 * Produces fixed-width eight-digit strings, so okPressed can compare two dates with compareTo
	 * and the query can use them directly as BETWEEN bounds.
	 */
	private static SimpleDateFormat iso8DateFormat = new SimpleDateFormat("yyyyMMdd");

	private DateChooserCombo fromDate;
	private DateChooserCombo toDate;
	private FormattedText supplierCode = null;
	private FormattedText tagsSupplier = null;
	private Button includeIntegrationDocumentsButton = null;
	private Button includeAlreadyPrintedButton = null;
	private Button printerBackFrontButton = null;
	/**
	 * Chooses both the shell title and which PDF job okPressed schedules.
	 */
	private boolean calledFromPreview;

	public PdfDocumentParametersDialog(Shell parentShell, boolean calledFromPreview) 
	{
		super(parentShell);
		// Adds resizing to the style inherited from TrayDialog.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.calledFromPreview = calledFromPreview;
	}

	@Override
	protected Control createDialogArea(Composite parent) 
	{
		Control label;
		Composite container = (Composite) super.createDialogArea(parent);
		formToolkit.adapt(container);
		// Ties the toolkit's lifetime to the dialog area, so its resources are released when the
		// dialog closes.
		container.addDisposeListener(e -> formToolkit.dispose());
		// Two equal-width columns, so each label is followed by its input on the same row.
		container.setLayout(new GridLayout(2, true));

		getShell().setText(calledFromPreview ? Messages.anteprimadocumentopdfcumulativo : Messages.creazionedocumentopdfcumulativo);

		//Formatter per la data usati per poter effettuare la validazione della stessa
		DateFormatter fromDateFormatterAD = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		// Each date field gets its own formatter, built from the date format and locale of the
		// current iSeries connection profile, with the two-digit year pivot taken from UIUtils.
		fromDateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate()); 
		DateFormatter toDateFormatterAD = new DateFormatter(ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getDateFormat(),ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
		toDateFormatterAD.set2DigitYearStart(UIUtils.getTwoDigitStartDate()); 

		//data DA
		label = formToolkit.createLabel(container,"Da data ricezione: ");
		label.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		fromDate = new DateChooserCombo(container, 34816,Locale.ITALIAN){
			@Override
				protected Image getImage(){
					return Images.get("icons/calendar.png");
				}
			};
		fromDate.setFormatter(fromDateFormatterAD);
		// Both dates default to today, so pressing OK at once selects invoices received today.
		fromDate.setValue(new Date());

		//data A
		label = formToolkit.createLabel(container,"A data ricezione: ");
		label.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		toDate = new DateChooserCombo(container, 34816,Locale.ITALIAN){
			@Override
				protected Image getImage(){
					return Images.get("icons/calendar.png");
				}
			};
		toDate.setFormatter(toDateFormatterAD);
		toDate.setValue(new Date());

		//codice fornitore
		label = formToolkit.createLabel(container,"Fornitore: ");
		label.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false)); 
		supplierCode = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
		// Typing is capped at SUPPLIER_CODE_LENGTH characters.
		supplierCode.getControl().setTextLimit(SUPPLIER_CODE_LENGTH);
		supplierCode.setFormatter(new StringFormatter());
		supplierCode.getControl().setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false)); 
	
		// With the SAP setting enabled, tagsSupplier and includeIntegrationDocumentsButton stay
		// null, and their getters return null and false.
		if (!SettingsUtils.getInstance().isFatElePassSAPEnabled()) {
			//tags fornitore
			label = formToolkit.createLabel(container,"Tags fornitore: ");
			label.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false)); 
			tagsSupplier = new FormattedText(formToolkit.createText(container, "", SWT.BORDER));
			tagsSupplier.getControl().setTextLimit(1000);
			tagsSupplier.setFormatter(new StringFormatter());
			tagsSupplier.getControl().setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false)); 
	
			//check documenti d'integrazione (TD16, TD17, TD18, TD19, TD28): true se si vogliono includere tali documenti, false altrimenti
			label = formToolkit.createLabel(container,"Includi documenti di integrazione: ");
			label.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false)); 
			includeIntegrationDocumentsButton = formToolkit.createButton(container, "", SWT.CHECK);
			formToolkit.adapt(includeIntegrationDocumentsButton, true, true);
		}

		//check per includere anche le fatture (con dicitura stampata) già stampate: true se si vogliono includere tali fatture
		label = formToolkit.createLabel(container,"Includi già stampati: ");
		label.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false)); 
		includeAlreadyPrintedButton = formToolkit.createButton(container, "", SWT.CHECK);
		formToolkit.adapt(includeAlreadyPrintedButton, true, true);
		
		//check per stampante fronte retro
		label = formToolkit.createLabel(container,"Fronte retro: ");
		label.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false)); 
		printerBackFrontButton = formToolkit.createButton(container, "", SWT.CHECK);
		formToolkit.adapt(printerBackFrontButton, true, true);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) 
	{
		createButton(parent, IDialogConstants.OK_ID, "Ok", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Annulla", false);
	}

	@Override
	protected void okPressed() 
	{
		// Checked first because getDate formats the value without testing it for null.
		if (fromDate.getValue() == null || toDate.getValue() == null) {
			MessageDialog.openError(getShell(), getShell().getText(), "Inserire l'intervallo di date.");
			return;
		}
		// valido le date
		String fromDateFormatted = getDate(fromDate);
		String toDateFormatted = getDate(toDate);
			
		// Fixed-width year, month and day digits compare character by character in the same order
		// as time, so a string comparison is enough to reject a start date after the end date.
		if (fromDateFormatted.compareTo(toDateFormatted) > 0) {
			MessageDialog.openError(getShell(), getShell().getText(), "Data errata.");
			return;
		}

		// data presa in forma ISO a 8 caratteri (yyyyMMdd)
		Map<String, String> invoicesMap = getInvoicesMapWithFilters(fromDateFormatted, toDateFormatted);
		boolean xmlNotExistError = false;

		// When no invoice matches, no job is scheduled, but the dialog still closes through
		// super.okPressed below.
		if (!invoicesMap.isEmpty()) {
			xmlNotExistError = ReimDB.checkXmlExist(invoicesMap);
			
			if (xmlNotExistError) {
				MessageDialog.openError(getShell(), getShell().getText(), fileNotFoundError);

				// After the error the management view, if it is open, is reloaded so its list
				// matches the files actually present.
				IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().
						getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesManagement");				
				if (view != null) {
					ReceivedElectronicInvoicesManagementView managementView = (ReceivedElectronicInvoicesManagementView) view;
					managementView.ricarica();
				}
			}
			else {
				try {
					// Both jobs receive the same map and the same duplex choice; only the job
					// class and its title differ.
					if (calledFromPreview)
						new PreviewReceivedElectronicInvoicesReportPdfJob("Anteprima documento pdf...", invoicesMap, false, true, getPrinterBackFront()).schedule();
					else
						new CreateReceivedElectronicInvoicesReportPdfJob("Creazione documento pdf...", invoicesMap, false, true, getPrinterBackFront()).schedule();
				} 
				catch (Exception e1) {
					// A failure to start the job is only logged, and the dialog still closes.
					log.error("Errore avviando il job di anteprima o creazione del documento pdf cumulativo: "+e1.getMessage(),e1);
				}	
			}
		}

		// Reached on every path except the two date errors, which keep the dialog open.
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() 
	{
		return new Point(490, 350);
	}

	public String getDate(DateChooserCombo date) 
	{
		return iso8DateFormat.format(date.getValue());
	}

	public String getSupplierCode() 
	{
		// Trimmed, so a field holding only spaces counts as empty and adds no supplier filter.
		return supplierCode.getValue().toString().trim();
	}
	
	public String getTagsSupplier() 
	{
		if (tagsSupplier != null)
			return tagsSupplier.getValue().toString().trim();
		else 
			return null;
	}

	public boolean includeIntegrationDocuments() 
	{
		// Returns false when the checkbox was never built, which makes getInvoicesMapWithFilters
		// exclude the integration document types.
		if (includeIntegrationDocumentsButton != null)
			return includeIntegrationDocumentsButton.getSelection();
		else 
			return false;
	}
	
	public boolean includeAlreadyPrinted() 
	{
		return includeAlreadyPrintedButton.getSelection();
	}
	
	public boolean getPrinterBackFront() 
	{
		return printerBackFrontButton.getSelection();
	}

	private Map<String, String>  getInvoicesMapWithFilters(String fromDateFormatted, String toDateFormatted)
	{
		// Each table name is resolved to its library-qualified name before it is placed in the
		// query text.
		String C_FTXCI00F = SqlLibrary.getInstance().getFileLibraryName("FTXCI00F");
		String C_FTXCF00F = SqlLibrary.getInstance().getFileLibraryName("FTXCF00F");
		String C_FTFPE00F = SqlLibrary.getInstance().getFileLibraryName("FTFPE00F");
		Map<String, String> invoicesMap = new LinkedHashMap<>();
		String whereAdditional = "";

		// The left joins let invoices without a row in FTFPE00F still match; the tag filter then
		// needs FTE.TAGS, so such rows drop out only when tags are given.
		String selectInvoices = "SELECT FI.PROGID, FF.PROGFATT, FI.NOMEXML, FI.DATARICE, FF.DATAFATT, FI.EXTID FROM " + C_FTXCF00F + " FF " +
				"LEFT JOIN " + C_FTXCI00F + " FI ON FF.PROGID = FI.PROGID " +
				"LEFT JOIN " + C_FTFPE00F + " FTE ON FI.CONTO = FTE.CODCLI " +
				"WHERE FI.DATARICE BETWEEN " + fromDateFormatted + " AND " + toDateFormatted;

		// Quotes are doubled for SQL, so a code typed as A'B is sent as A''B.
		if (getSupplierCode() != null && !getSupplierCode().equals("")) {
			// escape degli apici
			whereAdditional = " AND FI.CONTO = '"+getSupplierCode().replace("'", "''")+"'";
			selectInvoices = selectInvoices.concat(whereAdditional);
		}
		if (getTagsSupplier() != null && !getTagsSupplier().equals("")) {
			// escape degli apici
			whereAdditional = " AND UPPER(FTE.TAGS) LIKE '%"+getTagsSupplier().toUpperCase().replace("'", "''")+"%'"; 
			selectInvoices = selectInvoices.concat(whereAdditional);
		}
		if (!includeIntegrationDocuments()) {
			whereAdditional = " AND FF.TIPODOCU NOT IN ('TD16', 'TD17', 'TD18', 'TD19', 'TD28')";
			selectInvoices = selectInvoices.concat(whereAdditional);
		}		
		// A blank PDF flag selects only invoices not yet printed; ticking the checkbox also admits
		// those whose flag is S.
		if (includeAlreadyPrinted())
			whereAdditional = " AND FF.PDF IN ('', 'S')";
		else 
			whereAdditional = " AND FF.PDF = ''";
		// The ORDER BY is appended after every filter, so the filters stay inside the WHERE
		// clause.
		selectInvoices = selectInvoices.concat(whereAdditional).concat(" ORDER BY FI.DATARICE, FF.DATAFATT, FI.EXTID");

		try (PreparedStatement ps = StatementFactory.newPreparedStatement(selectInvoices);
			 ResultSet rs = ps.executeQuery()) {
			// Each key joins the trimmed PROGID and PROGFATT with a semicolon, for example 12;3,
			// and maps to the XML file name; the LinkedHashMap keeps the ORDER BY sequence, and a
			// repeated key keeps its first position but takes the later file name.
			while (rs.next())
				invoicesMap.put(new StringBuilder().append(rs.getString("PROGID").trim()).append(";").append(rs.getString("PROGFATT").trim()).toString(), rs.getString("NOMEXML").trim());
		} catch (Exception e) {
			// On failure the caller gets an empty map, so okPressed schedules no job after this
			// error message.
			log.error("Errore nel reperimento delle fatture da passare alla mappa per la creazione del pdf cumulativo: " + e);
			MessageDialog.openError(getShell(), getShell().getText(), "Errore nel reperimento delle fatture.");
			return new LinkedHashMap<>();
		}
		
		return invoicesMap;
	}
}
