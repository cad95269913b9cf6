/*
 * Shows received electronic invoices in a resizable Nebula grid, limited to one SDI id or, when
 * opened from the action, to rows whose ABDOC01J.PATDDO equals an empty string. createDialogArea
 * builds a refresh button, the grid, a popup menu, the column metadata and the content provider,
 * adds one filter chosen by isActionCalling, and loads the data. The popup item calls
 * ReceivedElectronicInvoicesUtils.createPdf for each selected record. It then schedules one
 * CreateReceivedElectronicInvoicesReportPdfJob that covers every record whose PDF was created. The
 * dialog creates no OK or Cancel button, and ricarica reloads the grid after confirmation when
 * there are pending changes.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.DocumentManagementVerificationProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.jobs.CreateReceivedElectronicInvoicesReportPdfJob;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.QueryColumnTrackerManager;
import it.smi.palmax.enums.FilterOperator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class DocumentManagementVerificationDialog extends Dialog {
	
	private static final Logger log = Logger.getLogger(DocumentManagementVerificationDialog.class);
		
	/**
	 * This field is assigned in createDialogArea, so ricarica depends on the dialog area having
	 * been created first.
	 */
	DocumentManagementVerificationProvider provider;
	private boolean isActionCalling; // verifica se il dialog viene aperto dall'azione "Verifica stato documentale" oppure dopo l'invio di una singola fattura
	/**
	 * The filter reads idSdi only when isActionCalling is false, and the two-argument constructor
	 * leaves it null.
	 */
	private String idSdi;
	
	/**
	 * Each key is a table.column name; it serves both as the column id in the metadata and as the
	 * key for reading values from a SimpleRecord.
	 */
	private final String ABDOC01J_BARCD1 = "ABDOC01J.BARCD1";
	private final String ABDOC01J_PATDDO = "ABDOC01J.PATDDO";	
	private final String FTXCI00F_EXTID = "FTXCI00F.EXTID";
	private final String FTXCF00F_TPGIFF = "FTXCF00F.TPGIFF";
	private final String FTXCF00F_NPROFF = "FTXCF00F.NPROFF";
	private final String FTXCF00F_DTRGFF = "FTXCF00F.DTRGFF";
	private final String FTXCF00F_NONPFF = "FTXCF00F.NONPFF";	
	private final String FTXCF00F_AAPRFF = "FTXCF00F.AAPRFF";
	private final String FTXCI00F_CONTO = "FTXCI00F.CONTO";
	private final String FTXCF00F_DATAFATT = "FTXCF00F.DATAFATT";
	private final String FTXCF00F_NUMEFATT = "FTXCF00F.NUMEFATT";
	private final String FTXCI00F_PROGID = "FTXCI00F.PROGID";
	private final String FTXCF00F_PROGFATT = "FTXCF00F.PROGFATT";
	private final String FTXCI00F_NOMEXML = "FTXCI00F.NOMEXML";

	private GridTableViewer viewer;
	private Image clipImage = Images.get("icons/icon_attachment.gif");
	
	/**
	 * This constructor leaves idSdi null, so with isActionCalling false the EXTID filter would
	 * compare against null.
	 */
	protected DocumentManagementVerificationDialog(Shell parentShell, boolean isActionCalling) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.isActionCalling = isActionCalling;
	}
	
	protected DocumentManagementVerificationDialog(Shell parentShell, boolean isActionCalling, String idSdi) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.isActionCalling = isActionCalling;
		this.idSdi = idSdi;
	}

	@Override
	protected Point getInitialSize() {
		// The starting size is fixed at 1000 by 500, whatever the content needs.
		return new Point(1000, 500);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// JFace's Dialog.createDialogArea returns a composite with a GridLayout, which is why the
		// children below use GridData.
		Composite composite = (Composite) super.createDialogArea(parent);
		
		// Composite contenente il pulsante di Refresh
		Composite buttonComposite = new Composite(composite, SWT.PUSH);
		GridLayout gridLayout = new GridLayout(1, true);
		buttonComposite.setLayout(gridLayout);
		// Right and top alignment places the refresh button in the top right corner, above the
		// grid.
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

		// Aggiunge il pulsante di Refresh
		Button refreshButton = new Button(buttonComposite, SWT.PUSH);
		refreshButton.setToolTipText("Ricarica");
		refreshButton.setImage(Images.get("icons/arrow_refresh.png"));
		refreshButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	ricarica();
            }
        });

		// SWT.MULTI lets the user select several rows, and the popup action processes all of them
		// in one run.
		Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		grid.setLayoutData(gridData);

		viewer = new GridTableViewer(grid);
		viewer.setUseHashlookup(true);		
		
		// menù pop-up del pannello della griglia principale
		final Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		
		// menu pop-up -> crea i pdf delle fatture selezionate con barcode e avvia il job per la gestione documentale.
    	final MenuItem popupCreazioneDocumentoPdfPerDocumentale = new MenuItem(menuPopup, SWT.NONE);
    	popupCreazioneDocumentoPdfPerDocumentale.setText(Messages.creazionedocumentopdfperdocumentale);
    	popupCreazioneDocumentoPdfPerDocumentale.setImage(clipImage);
    	popupCreazioneDocumentoPdfPerDocumentale.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selection is read when the item is clicked, not when the menu opens.
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				// toArray gives an Object[] held as Object, and the loop below casts it back.
				Object firstSelected = ss.toArray();
								
				// The first loop checks every selected record before any PDF is created, so one
				// record without a barcode shows the error and stops the whole action.
				List<SimpleRecord> recordSelectedList = new ArrayList<SimpleRecord>();
				
			    // Each key is "PROGID;PROGFATT;barcodePath[0]" and each value is the trimmed
			    // NOMEXML. Example: PROGID 12, PROGFATT 1 and path P give key "12;1;P". A repeated
			    // key replaces the earlier value.
			    Map<String, String> invoicesMap = new HashMap<String, String>();
			    for (Object obj : (Object[])firstSelected) {
							
					SimpleRecord record = (SimpleRecord) obj;
					
					if (record.get(ABDOC01J_BARCD1) == null || record.get(ABDOC01J_BARCD1).toString().isEmpty()) {
						MessageDialog.openError(viewer.getGrid().getShell(), viewer.getGrid().getShell().getText(), "Attenzione! Funzione non eseguibile. Selezionare solo fatture con Barcode.");
						return;
					}
					
					// raccoglie tutti i record selezionati(selezione multipla)
					recordSelectedList.add(record);
			    }
					
				// Itera la lista dei record selezionati dalla griglia.
			    for (SimpleRecord sr : recordSelectedList) {

			    	// The registration date becomes a number by formatting it with
			    	// QueryColumnTracker.iso8DateFormat and parsing the result as a BigDecimal.
			    	// Records where createPdf returns false are skipped without a message.
			    	boolean	isProcessSuccessful = ReceivedElectronicInvoicesUtils.createPdf(new BigDecimal(QueryColumnTracker.iso8DateFormat.format(sr.get(FTXCF00F_DTRGFF))), sr.get(FTXCI00F_PROGID).toString(), sr.get(FTXCF00F_PROGFATT).toString());
			    	if (isProcessSuccessful) {
			    		// barcodePath[0] is read right after each record's createPdf call, so the
			    		// key holds whatever that shared array contains at that moment.
			    		invoicesMap.put( sr.get(FTXCI00F_PROGID).toString().concat(";").concat(sr.get(FTXCF00F_PROGFATT).toString()).concat(";").concat(ReceivedElectronicInvoicesUtils.barcodePath[0]), sr.get(FTXCI00F_NOMEXML).toString().trim() );		    		
			    	}
			    }
			    
			    // Verifica se ci sono valori da processare.
			    if ( !invoicesMap.isEmpty() ) {			    		
			    	// Avvia il Job di creazione documenti PDF passando la mappatura "documento" - "file"  per ciascuna fattura.
			    	new CreateReceivedElectronicInvoicesReportPdfJob("Creazione documenti pdf per gestione documentale...", invoicesMap, true, false, false).schedule();
			    }
			}	
			 
			@Override
			public void widgetDefaultSelected(SelectionEvent e) { }
       });
    	
    	// ascolta il menu pop-up
    	menuPopup.addMenuListener(new MenuListener() {
		 @Override
		 public void menuShown(MenuEvent e) {
    		 IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
    		 Object[] objs = ss.toArray();
    		 // An empty selection disables the item. Otherwise only the first selected record's
    		 // barcode decides it, and the rest are checked when the item is clicked.
    		 if (objs.length == 0)
    			 popupCreazioneDocumentoPdfPerDocumentale.setEnabled(false);
    		 else {
	    		 SimpleRecord record = (SimpleRecord) objs[0]; // record della prima selezione.
	    		 if (record.get(ABDOC01J_BARCD1) == null || record.get(ABDOC01J_BARCD1).toString().isEmpty())
	       			  popupCreazioneDocumentoPdfPerDocumentale.setEnabled(false);
	    		 else
	    			  popupCreazioneDocumentoPdfPerDocumentale.setEnabled(true);
    		 }
    	 }
		 @Override
		 public void menuHidden(MenuEvent e) {  }});
	
		// The same Metadata drives the GridWrapper and the provider, and the order of the add
		// calls sets the column order.
		Metadata M = new Metadata();
		GridWrapper gw = new GridWrapper(viewer,M);
		M.add(new ColumnMetadata("Barcode", ABDOC01J_BARCD1, DataType.STRING, false, true, null, false, false, 150));
		M.add(new ColumnMetadata("Immagine", ABDOC01J_PATDDO, DataType.STRING, false, true, null, false, false, 150));
		M.add(new ColumnMetadata("Id SDI", FTXCI00F_EXTID, DataType.STRING, false, true, null, false, false, 95));
		M.add(new ColumnMetadata("Registro\rIVA", FTXCF00F_TPGIFF, DataType.STRING, false, true, null, false, false, 90));
		M.add(new ColumnMetadata("Numero\rprotocollo", FTXCF00F_NPROFF, DataType.DECIMAL, false, true, null, false, false, 125));
		M.add(new ColumnMetadata("Data\rregistrazione", FTXCF00F_DTRGFF, DataType.DATE, false, true, null, false, false, 130));
		M.add(new ColumnMetadata("Numero\roperazione", FTXCF00F_NONPFF, DataType.DECIMAL, false, true, null, false, false, 130));
		M.add(new ColumnMetadata("Anno\roperazione", FTXCF00F_AAPRFF, DataType.STRING, false, true, null, false, false, 130));
		M.add(new ColumnMetadata("Fornitore", FTXCI00F_CONTO, DataType.STRING, false, true, null, false, false, 90));
		M.add(new ColumnMetadata("Data\rdocumento", FTXCF00F_DATAFATT, DataType.DATE, false, true, null, false, false, 120));
		M.add(new ColumnMetadata("Numero\rdocumento", FTXCF00F_NUMEFATT, DataType.STRING, false, true, null, false, false, 140));
		M.add(new ColumnMetadata("Id", FTXCI00F_PROGID, DataType.DECIMAL, false, true, null, false, true, 70));
		M.add(new ColumnMetadata("Posizione documento\rnel file ricevuto", FTXCF00F_PROGFATT, DataType.DECIMAL, false, true, null, false, true, 160));
		M.add(new ColumnMetadata("File ricevuto", FTXCI00F_NOMEXML, DataType.STRING, false, true, null, false, true, 230));

		// Inizializzo il content provider
		provider = new DocumentManagementVerificationProvider(M);
		// The provider must be set before gw.apply and the filters, which depend on it.
		viewer.setContentProvider(provider);
		
		// Inizializzo il metadata
		gw.apply("");

		// The column tracker is opened before the first reload.
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);

		//	Filtra la griglia
		List<Object> values = new ArrayList<Object>();
		// The action filter keeps rows whose PATDDO equals an empty string; the single-invoice
		// filter keeps rows whose EXTID equals idSdi.
		if (this.isActionCalling) {
			values.add("");
	        provider.addFilter(new GenericsContentProvider.ColumnFilter(ABDOC01J_PATDDO,FilterOperator.EqualTo, values.toArray()));
		}
		else {
			values.clear();
			values.add(idSdi);
	        provider.addFilter(new GenericsContentProvider.ColumnFilter(FTXCI00F_EXTID,FilterOperator.EqualTo, values.toArray()));

		}
		
		// Reloading after the filter is added means the first rows shown are already filtered.
		gw.reload();
		return composite;
	}

	// content di una cella
	public class GridCellLabelProvider extends CellLabelProvider { 
		protected int position;
		protected GenericsContentProvider provider;
		protected ColumnMetadata metadata;
		protected String appl;
		
		public GridCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.appl = appl;
		}	

		@Override
		public void update(ViewerCell cell) {
			// Elements that are not SimpleRecords, and fake records, leave the cell text
			// untouched; a null value is shown as an empty string.
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord)cell.getElement())) return;
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				cell.setText(elem != null ? elem.toString() : "");				
			}
		}
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Returning null for OK and Cancel means the button bar never gets these two buttons, and
		// getButton returns null for their ids.
		if (id == IDialogConstants.OK_ID) {
			return null;
		}
		if (id == IDialogConstants.CANCEL_ID) {
			return null;			
		}
		return super.createButton(parent, id, label, defaultButton);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Verifica stato documentale");
	}
	
	public void ricarica(){
		// With no pending changes the grid reloads without asking; otherwise it reloads only when
		// the message box returns SWT.OK.
		if( !provider.isDirty() ||  UIUtils.showReloadMessageBox(viewer.getGrid().getShell())==SWT.OK) {
			GridWrapper.get(viewer).reload();
			// Selecting index 0 after a reload highlights the first row.
			viewer.getGrid().setSelection(0);	
		}
		// The tracker is refreshed even when the user declines the reload.
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
}
