/*
 * Lets the user pick an accounting transaction from CGMOV00F and write its year, VAT registry,
 * operation number, registration date and protocol into the FTXCF00F row of a received invoice.
 * The constructor only stores the invoice's data. createDialogArea builds the grid columns
 * according to the installed version, adds filters built from that data and loads the rows.
 * okPressed copies the chosen row into the selected* fields and checks date, supplier and document
 * number. It then makes sure no other invoice already uses that transaction, updates the invoice,
 * may schedule a PDF job, refreshes any open invoice views and closes.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider.ColumnFilter;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.SelectProtocolAccountingTransactionProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.jobs.CreateReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.utils.Annotations;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.utils.reverseinvoicesintegration.ReverseInvoicesIntegrationUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.enums.FilterOperator;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.event.Event;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog di selezione del movimento di prima nota per l'aggiornamento di FTXCF00F
 *
 */
public class SelectProtocolAccountingTransactionDialog extends Dialog {
	
	/**
	 * Built in createDialogArea from the column metadata; holds the filters and the dirty flag
	 * that ricarica reads.
	 */
	SelectProtocolAccountingTransactionProvider provider;
	String supplier = "";
	BigDecimal documentDate;
	BigDecimal receivingDate;
	/**
	 * Column keys for both the metadata and the filters; okPressed reads the record with the same
	 * strings written as literals, so a renamed key must be changed in both places.
	 */
	private final String CGMOV00F_AAPRCM="CGMOV00F.AAPRCM";
	private final String CGMOV00F_TPGICM="CGMOV00F.TPGICM";
	private final String CGMOV00F_NONPCM="CGMOV00F.NONPCM";
	private final String CGMOV00F_DTRGCM="CGMOV00F.DTRGCM";
	private final String CGMOV00F_NPROCM="CGMOV00F.NPROCM";
	private final String CGMOV00F_NRDOCM="CGMOV00F.NRDOCM";
	private final String CGMOV00F_NDOCCM="CGMOV00F.NDOCCM";
	private final String CGMOV00F_DTDOCM="CGMOV00F.DTDOCM";
	private final String CGMOV00F_CONTCM="CGMOV00F.CONTCM";
	private GridTableViewer viewer;
	/**
	 * Together with invoiceId, identifies the FTXCF00F row to update (PROGID and PROGFATT), and
	 * builds the key of the PDF job map.
	 */
	private BigDecimal progressiveId = null;
	private BigDecimal invoiceId = null;
	/**
	 * The selected* fields stay at their defaults until okPressed fills them from the chosen grid
	 * row.
	 */
	private String selectedYear="";
	private String selectedVatRegistry="";
	private BigDecimal selectedNumber=null;
	private BigDecimal selectedProtocol=null;
	private BigDecimal selectedDate=null;
	private BigDecimal selectedDocumentDate=null;
	private String selectedSupplier="";
	private String xmlName="";
	private String attriDoc="";
	private String idPaeseCedente="";
	/**
	 * Compared with the extended document number from V901504 on; numberInvoiceNum is compared on
	 * older versions.
	 */
	private String numberInvoice = "";
	private BigDecimal numberInvoiceNum = BigDecimal.ZERO;
	private String selectedNumberInvoice = null;
	/**
	 * Holds whichever of numberInvoice or numberInvoiceNum the version picks, so the number check
	 * compares against one value.
	 */
	private String number = "";	
	/**
	 * Set in createDialogArea and read in okPressed to skip the supplier filter, the field checks
	 * and to choose the UPDATE.
	 */
	private boolean isInvoiceSanMarino = false;
	private static final Logger log = Logger.getLogger(SelectProtocolAccountingTransactionDialog.class);
	
	/**
	 * Costruttore del dialogo
	 */
	protected SelectProtocolAccountingTransactionDialog(Shell parentShell, BigDecimal progressiveId, BigDecimal invoiceId, String supplier, BigDecimal documentDate, BigDecimal receivingDate, String xmlName, String attriDoc, String numberInvoice, BigDecimal numberInvoiceNum, String idPaeseCedente) {
		super(parentShell);
		// Adds resizing to the default dialog shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.progressiveId = progressiveId;
		this.invoiceId = invoiceId;
		this.supplier = supplier;
		this.documentDate = documentDate;
		this.receivingDate = receivingDate;
		this.xmlName = xmlName;
		this.attriDoc = attriDoc;
		this.numberInvoice = numberInvoice;
		this.numberInvoiceNum = numberInvoiceNum;
		this.idPaeseCedente = idPaeseCedente;
	}

	/**
	 * Reperimento della grandezza iniziale del dialog.
	 */
	protected Point getInitialSize() {
		try {
			// The version names are compared as strings; from V901504 the dialog is wider to make
			// room for the protocol and extended number columns.
			if (AbstractInstaller.getSmiVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString())>=0)
				return new Point(850, 500);
			else return new Point(750, 500);
		}
		catch (Exception e)
		{
			log.error("Errore in reperimento versione di galileo dal dialogo di selezione estremi movimento contabile: " + e);
			// If the version can't be read, a width between the two is used.
			return new Point(800, 500);
		}
	}
	
	/**
	 * Creazione dialogo
	 */
	protected Control createDialogArea(Composite parent) {
		// The utility is asked only when the sender country is "SM"; any other country leaves the
		// flag false. idPaeseCedente must not be null here.
		if(idPaeseCedente.equals("SM"))
			isInvoiceSanMarino = ReceivedElectronicInvoicesUtils.isInvoiceSanMarino(progressiveId, invoiceId);
		else
			isInvoiceSanMarino = false;
		
		Composite composite = (Composite) super.createDialogArea(parent);
		Button button = new Button(composite, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		// The refresh button calls ricarica, which asks before dropping unsaved grid changes.
		button.setImage(Images.get("icons/arrow_refresh.png"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ricarica();
			}
		});
		Grid grid = new Grid(composite, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(gridData);

		viewer = new GridTableViewer(grid);
		// Hash lookup lets the viewer find items by element quickly, at the cost of elements
		// needing stable equals and hashCode.
		viewer.setUseHashlookup(true);

		Metadata M = new Metadata();
		final GridWrapper gw = new GridWrapper(viewer, M);

		// A "\r" in a label splits the header over two lines; the last argument is the column
		// width.
		M.add(new ColumnMetadata("Anno\roperazione", CGMOV00F_AAPRCM, DataType.STRING, false, true, null, false, false, 80));
		M.add(new ColumnMetadata("Registro\rIVA", CGMOV00F_TPGICM, DataType.STRING, false, true, null, false, false, 80));
		M.add(new ColumnMetadata("Numero\roperazione", CGMOV00F_NONPCM, DataType.DECIMAL, false, true, null, false, false, 80));
		M.add(new ColumnMetadata("Data\rregistrazione", CGMOV00F_DTRGCM, DataType.DATE, false, true, null, false, false, 110));
		try {
			// The protocol column exists only from V901504; if the version lookup fails it is left
			// out and the grid just lacks it.
			if (AbstractInstaller.getSmiVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString())>=0)
				M.add(new ColumnMetadata("Numero\rprotocollo IVA", CGMOV00F_NPROCM, DataType.DECIMAL, false, true, null, false, false, 80));
		}
		catch (Exception e)
		{
			log.error("Errore in reperimento versione di galileo dal dialogo di selezione estremi movimento contabile: " + e);
		}
		M.add(new ColumnMetadata("Data\rdocumento", CGMOV00F_DTDOCM, DataType.DATE, false, true, null, false, false, 100));
		try {
			// Newer versions show the extended document number (NDOCCM), older ones the plain one
			// (NRDOCM); okPressed reads the same column per version. On a failed lookup neither is
			// added.
			if (AbstractInstaller.getSmiVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString())>=0)
				M.add(new ColumnMetadata("Numero\rdocumento esteso", CGMOV00F_NDOCCM, DataType.DECIMAL, false, true, null, false, false, 130));
			else M.add(new ColumnMetadata("Numero\rdocumento", CGMOV00F_NRDOCM, DataType.DECIMAL, false, true, null, false, false, 100));
		}
		catch (Exception e)
		{
			log.error("Errore in reperimento versione di galileo dal dialogo di selezione estremi movimento contabile: " + e);
		}
		M.add(new ColumnMetadata("Conto", CGMOV00F_CONTCM, DataType.STRING, false, true, null, false, false, 120));

		// The provider is created only after every column is in the metadata.
		provider = new SelectProtocolAccountingTransactionProvider(M);
		viewer.setContentProvider(provider);
		
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(final DoubleClickEvent event) {
				// Double-clicking a row runs the same checks and update as the OK button.
				okPressed();
			}
		});
		gw.apply("");
		
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		
		// The list is cleared and refilled for each filter; toArray passes its current values to
		// the filter.
		List<Object> values = new ArrayList<Object>();
		values.add("");
		//escludo le registrazioni senza registro IVA
		provider.addFilter(new ColumnFilter(CGMOV00F_TPGICM, FilterOperator.DifferentFrom, values.toArray()));
		
		//se le FTXCF sono di tipo "A" o la fattura è di San Marino non filtro per fornitore
		if(!attriDoc.equals("A") && isInvoiceSanMarino == false)
		{
			// Keeps only transactions whose account equals the invoice's supplier.
			values.clear();
			values.add(supplier);
			provider.addFilter(new ColumnFilter(CGMOV00F_CONTCM, FilterOperator.EqualTo, values.toArray()));
		}
		
		//non "A", "CC" non posso associare la FTXCF<->RegistrazioneContabile se la RegistrazioneContabile è precedente alla ricezione
		if(!attriDoc.equals("A") && !attriDoc.equals("CC"))
		{
			// Keeps only transactions registered on or after the receiving date, the same rule
			// okPressed enforces.
			values.clear();
			values.add(receivingDate);
			provider.addFilter(new ColumnFilter(CGMOV00F_DTRGCM, FilterOperator.GreaterOrEqualTo, values.toArray()));
		}	
		
		values.clear();
		values.add(documentDate);
		// The document date filter is always added, also for San Marino invoices, though okPressed
		// then skips its own date check for them.
		provider.addFilter(new ColumnFilter(CGMOV00F_DTDOCM, FilterOperator.EqualTo, values.toArray()));
		
		// Loads rows once all filters are set.
		gw.reload();
		
		try
		{
			// Preselects the first row so OK works at once; with an empty grid the failure is only
			// logged.
			viewer.getGrid().setSelection(0);
		}
		catch(Exception e)
		{
			log.error("Errore in selezione primo record dal dialogo di selezione estremi movimento contabile: " + e);
		}

      return composite;
	}

	/**
	 * Provider della cella
	 *
	 */
	public class GridCellLabelProvider extends CellLabelProvider {

		/**
		 * Index of the value to show within each SimpleRecord.
		 */
		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;

		public GridCellLabelProvider(final int position, final GenericsContentProvider provider, final ColumnMetadata metadata, final String appl) {
			this.position=position;
			this.provider=provider;
			this.metadata=metadata;
			this.appl=appl;
		}

		public void update(ViewerCell cell) {
			// Fake records get no text; for the rest a null value shows as an empty string.
			if (provider.isFakeRecord((SimpleRecord) cell.getElement())) return;
			Object elem = ((SimpleRecord) cell.getElement()).get(position);
			cell.setText(elem != null ? elem.toString(): "");
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
	    super.configureShell(newShell);
	    // Error and question boxes reuse this title through getShell().getText().
	    newShell.setText("Ricerca registrazioni contabili");
	}
	
	@Override
	@SneakyThrows
    protected void okPressed() {
		String sql="";

        IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
        // With nothing selected, an error is shown and the dialog stays open.
        if(ss.isEmpty())
        {
        	MessageDialog.openError(getShell(), getShell().getText(), "Selezionare almeno una registrazione contabile.");
    	 	return;  
        }
        
        // Only the first selected element is used.
        Object obj = ss.toArray()[0];
        if(obj instanceof SimpleRecord){
        	SimpleRecord record = (SimpleRecord)obj;
        	
        	//estremi selezionati
        	selectedYear = (String)record.get("CGMOV00F.AAPRCM");
        	selectedVatRegistry = (String)record.get("CGMOV00F.TPGICM");
        	// The operation number is rebuilt from its text, so any numeric type the record holds
        	// becomes a BigDecimal.
        	selectedNumber = new BigDecimal(record.get("CGMOV00F.NONPCM").toString());
        	// The date is formatted with the tracker's iso8 format and parsed as a number, so it
        	// can be compared with documentDate.
        	selectedDocumentDate = new BigDecimal(QueryColumnTracker.iso8DateFormat.format(record.get("CGMOV00F.DTDOCM")));
        	try
        	{
        		if (AbstractInstaller.getSmiVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString())>=0)
        		{
        			// From V901504 the protocol comes from NPROCM and the invoice's text number is
        			// compared with NDOCCM.
        			selectedProtocol = new BigDecimal(record.get("CGMOV00F.NPROCM").toString());
        			selectedNumberInvoice = (String)record.get("CGMOV00F.NDOCCM");
            		number = numberInvoice;
        		}
        		else {
        			// On older versions the operation number serves as protocol and NRDOCM is
        			// compared with the numeric invoice number as text.
        			selectedProtocol = selectedNumber;
        			selectedNumberInvoice = record.get("CGMOV00F.NRDOCM").toString();
            		number = numberInvoiceNum.toString();
        		}
        	}
        	catch (Exception e)
        	{
    			// After a failed lookup selectedNumberInvoice can still be null, so the number
    			// check below fails in its try and reports it.
    			log.error("Errore in reperimento versione di galileo dal dialogo di selezione estremi movimento contabile: " + e);
        	}
        	// Registration date, converted like the document date; it is compared with
        	// receivingDate below and written to DTRGFF.
        	selectedDate = new BigDecimal(QueryColumnTracker.iso8DateFormat.format(record.get("CGMOV00F.DTRGCM")));
        	selectedSupplier = (String)record.get("CGMOV00F.CONTCM");
        }

    	//se la fattura è di tipo "A" o "CC" non controllo la data registrazione<->data ricezione
        if(selectedDate.compareTo(receivingDate)==-1 && !attriDoc.equals("A") && !attriDoc.equals("CC"))
        {
        	MessageDialog.openError(getShell(), getShell().getText(), "La data di registrazione non può essere precedente alla data di ricezione.");
    	 	return; 
        }
        
        // San Marino invoices skip the document date, supplier and document number checks.
        if (!isInvoiceSanMarino)
        {
	        //data documento
	        if(selectedDocumentDate.compareTo(documentDate)!=0)
	        {
	        	MessageDialog.openError(getShell(), getShell().getText(), "La data del documento non corrisponde con la data documento della registrazione contabile selezionata.");
	     	 	return; 
	        }
	        
	        //fornitore
	        if(!selectedSupplier.equals(supplier))
	        {
	        	//se la fattura è di tipo "A" chiedo conferma invece di bloccare
	        	if(!attriDoc.equals("A"))
	        	{
	        		MessageDialog.openError(getShell(), getShell().getText(), "Il fornitore associato alla fattura non corrisponde a quello della registrazione contabile selezionata.");
	     	 		return; 
	        	}
	        	else
	        	{
	        		// Answering no keeps the dialog open without updating.
	        		if(!MessageDialog.openQuestion(getShell(), getShell().getText(), "Il fornitore non corrisponde. Si vuole procedere comunque?"))
	        			return;
	        	}
	        } 
	      
	        //Numero documento     
	        try
	        {
		        // Trimmed, case-insensitive comparison. Any exception in this block, including a
		        // failed version lookup, is logged and shown, and the update is not done.
		        if(!selectedNumberInvoice.trim().toUpperCase().equals(this.number.trim().toUpperCase()))
		        {
		        	//Dalla versione V901504 si deve avere una perfetta corrispondenza, altrimenti occorre fare un controllo più blando
		        	if (AbstractInstaller.getSmiVersion().toString().compareTo(AbstractInstaller.SmiVersion.V901504.toString())>=0)
		        	{
				    	// From V901504 any difference after trimming and uppercasing is refused.
				    	MessageDialog.openError(getShell(), getShell().getText(), "Il numero documento della fattura non corrisponde con il numero documento della registrazione contabile selezionata.");
				     	return;
		        	}
		        	else
		        	{
		        		//Se il numero di documento selezionato contiene quello effettivo della fattura, o viceversa, lascio fare l'associazione
		        		if (!(selectedNumberInvoice.trim().toUpperCase().contains(this.number.trim().toUpperCase()) || this.number.trim().toUpperCase().contains(selectedNumberInvoice.trim().toUpperCase())))
		        		{
					    	// Reached only when neither uppercased, trimmed number contains the
					    	// other; e.g. a registration "ft 12/a " and invoice "12" become "FT
					    	// 12/A" and "12", which contains it, so no error.
					    	MessageDialog.openError(getShell(), getShell().getText(), "Il numero documento della fattura non corrisponde con il numero documento della registrazione contabile selezionata.");
					     	return;
		        		}
		        	}
		        }
	        }
	        catch (Exception e)
        	{
    			// The failure is logged, shown to the user, and the dialog stays open without
    			// updating.
    			log.error("Errore in assegna estremi pop-up per reperimento versione per controllo numero documento galileo con numero documento fiscality: " + e);
    			MessageDialog.openError(getShell(), getShell().getText(), "Impossibile verificare il numero documento della registrazione contabile selezionata.");
    			return;
        	}
        }
        
        //controllo esistenza protocollo IVA/numero operazione
        String select = "SELECT " + "NUMEFATT, DATAFATT" + " FROM " + SqlLibrary.getInstance().getFileLibraryName("FTXCF00F") + " WHERE AAPRFF = ? AND TPGIFF= ? AND NONPFF= ?";
		try {
			// Each nested try/finally closes its statement or result set even when a step returns
			// early or throws.
			PreparedStatement psSelect = StatementFactory.newPreparedStatement(select);
			try {
				psSelect.setString(1, selectedYear);
				psSelect.setString(2, selectedVatRegistry);
				psSelect.setBigDecimal(3, selectedNumber);
				try {
					ResultSet rsSelect = psSelect.executeQuery();
					try {
						if (rsSelect.next()) {
							
							// DATAFATT is read as text of at least eight characters: the first
							// four are the year, then month and day, shown as day/month/year.
							String year = rsSelect.getString("DATAFATT").substring(0, 4);
							String month = rsSelect.getString("DATAFATT").substring(4, 6);
							String day = rsSelect.getString("DATAFATT").substring(6, 8);
							
							MessageDialog.openError(getShell(), getShell().getText(), "Registrazione contabile già associata alla fatttura " + rsSelect.getString("NUMEFATT").trim() + " del " + day + "/" + month + "/" + year);
							return;
						} 
						
						// San Marino invoices need a confirmation, and their UPDATE also sets
						// STORFM to 'P'; both variants set STATOF to 'C'.
						if(isInvoiceSanMarino) {
						     if(!MessageDialog.openQuestion(getShell(), getShell().getText(), "Attenzione! Si richiede di forzare gli estremi del documento. Procedere?"))
						    	 return;		
						     sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTXCF00F") + 
					        		" SET AAPRFF = ?, TPGIFF= ?, NONPFF= ?, DTRGFF= ?, NPROFF = ?, STATOF = 'C', STORFM='P' WHERE PROGID = ? AND PROGFATT = ?";
						} else {
							 sql = "UPDATE " + SqlLibrary.getInstance().getFileLibraryName("FTXCF00F") + 
						        		" SET AAPRFF = ?, TPGIFF= ?, NONPFF= ?, DTRGFF= ?, NPROFF = ?, STATOF = 'C' WHERE PROGID = ? AND PROGFATT = ?";
						}
					    
						try {
							// Parameters 1 to 5 fill the SET list in order, 6 and 7 the WHERE
							// keys.
							PreparedStatement ps = StatementFactory.newPreparedStatement(sql);
							try {
								ps.setString(1, selectedYear);
								ps.setString(2, selectedVatRegistry);
								ps.setBigDecimal(3, selectedNumber);
								ps.setBigDecimal(4, selectedDate);
								ps.setBigDecimal(5, selectedProtocol);
								ps.setBigDecimal(6, progressiveId);
								ps.setBigDecimal(7, invoiceId);
								ps.execute();
								
								// The extraction runs after the update inside the same try, so its
								// SQL errors are reported like an update failure.
								if (ReverseInvoicesIntegrationUtils.isCallExtractFromFpe(progressiveId,invoiceId,receivingDate)) {
									ReverseInvoicesIntegrationUtils.exctractCallFromFpe(selectedYear, selectedVatRegistry, selectedNumber, BigDecimal.ZERO, selectedDate, receivingDate,"",progressiveId,invoiceId);
								}
							} finally {
								ps.close();
							}
						} catch (SQLException e1) {
							// SQL errors are logged and shown, and the dialog stays open.
							log.error("Errore in aggiornamento file FTXCF00F dal dialogo di selezione estremi movimento contabile: " + e1 + "causato da " + sql);
							// The error is logged with the failing statement and shown, and the
							// dialog stays open.
							MessageDialog.openError(getShell(), getShell().getText(), "Errore in aggiornamento della fattura con gli estremi della registrazione contabile selezionata.");
							return;
						}
					} finally {
						rsSelect.close();
					}
				} catch (SQLException e1) {
					// A failing duplicate query stops before any update.
					log.error("Errore in aggiornamento file FTXCF00F dal dialogo di selezione estremi movimento contabile: " + e1 + "causato da " + select);
					MessageDialog.openError(getShell(), getShell().getText(), "Errore in aggiornamento della fattura con gli estremi della registrazione contabile selezionata.");
					return;
				}
			} finally {
				psSelect.close();
			}
		} catch (SQLException e1) {
			log.error("Errore in aggiornamento file FTXCF00F dal dialogo di selezione estremi movimento contabile: " + e1 + "causato da " + select);
			MessageDialog.openError(getShell(), getShell().getText(), "Errore in aggiornamento della fattura con gli estremi della registrazione contabile selezionata.");
			return;
		}
	
		// The PDF job is scheduled only when createPdf returns true for the new registration date.
		if(ReceivedElectronicInvoicesUtils.createPdf(selectedDate,progressiveId.toString(),invoiceId.toString()))
			documentale();

       	// The received electronic invoices view is reloaded directly if it is open in the active
       	// page.
       	IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedElectronicInvoicesManagement");
        if(view != null){
			ReceivedElectronicInvoicesManagementView invoicesView = (ReceivedElectronicInvoicesManagementView)view;
			invoicesView.ricarica();
        }
        
        // The other invoices view is refreshed by firing an event instead of a direct call.
        IViewPart viewWithoutXC = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ReceivedInvoicesManagement");
        if(viewWithoutXC != null){
        	Event<Annotations.ReceivedInvoicesManagementViewRefreshEvent> eventRefresh = new Event<Annotations.ReceivedInvoicesManagementViewRefreshEvent>(Annotations.ReceivedInvoicesManagementViewRefresh.class);
        	Annotations.ReceivedInvoicesManagementViewRefreshEvent refreshEvent = new Annotations.ReceivedInvoicesManagementViewRefreshEvent();
        	eventRefresh.fire(refreshEvent);
        }
	
	// Closes the dialog only after every check and the update succeeded; each early return leaves
	// it open.
	super.okPressed();
	}
	
	
	/**
	 * Builds a one-entry map for the PDF job: the key joins progressiveId, invoiceId and the first
	 * barcode path with ";", e.g. "5;12;" plus that path, and the value is the XML file name.
	 */
	private void documentale(){
		Map<String, String> invoicesMap = new HashMap<String, String>();
		invoicesMap.clear();
		invoicesMap.put(progressiveId.toString().concat(";").concat(invoiceId.toString()).concat(";").concat(ReceivedElectronicInvoicesUtils.barcodePath[0]),xmlName);
		Job job = new CreateReceivedElectronicInvoicesReportPdfJob("Creazione documento pdf per gestione documentale...", invoicesMap, true, false, false);
		// Schedules the job to run in the background, so okPressed does not wait for the PDF.
		job.schedule();
	}
	
	/**
	 * Aggiornamento dati in griglia
	 */
	public void ricarica() {
		// Reloads when the grid has no unsaved changes, or when the user confirms with OK in the
		// reload box, then reselects the first row.
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK ) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
		}
		// The tracker is refreshed whether or not a reload took place.
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
	
}
