/*
 * A resizable dialog lists accounts in a Nebula grid, with code, description, VAT number and ISO
 * code columns. The rows come from ItVatDeclarationSelfBillCustomerSupplierProvider, filtered by
 * the given account type. On OK, the trimmed code of the first selected record is stored in a
 * static field that callers read through getAccount after the dialog closes. The refresh button
 * reloads the grid through GridWrapper and asks for confirmation first when the provider reports
 * unsaved changes.
 */
package it.smi.adex.views.itVatDeclaration;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.contentproviders.itVatDeclaration.ItVatDeclarationSelfBillCustomerSupplierProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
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

public class ItVatDeclarationSelfBillCustomerSupplierDialog extends Dialog {
	
	// ------------------------
    // -- ATTRIBUTES
    // ------------------------
    private static final Logger log = Logger.getLogger(ItVatDeclarationSelfBillCustomerSupplierDialog.class);
    
    private GridTableViewer viewer;
    private ItVatDeclarationSelfBillCustomerSupplierProvider provider;
    private String accountType;
    /**
     * Shared by all instances and never reset. A cancel, or OK with nothing selected, leaves the
     * previous choice here, and it starts as "".
     */
    private static String account= "";
    
    /**
     * Column keys used both for the grid metadata and for reading the chosen record in okPressed.
     */
    public static final String 	CGPCO00F_CONTCP = "CONTCP";
	public static final String 	CGPCO00F_DSCOCP = "DSCOCP";
	public static final String 	CGANA00F_PIVACA = "PIVACA";
	public static final String 	CGANA00F_CISOCA = "CISOCA";
	
    
	   // ------------------------
    // -- CONSTRUCTOR(S)
    // ------------------------
	
    public ItVatDeclarationSelfBillCustomerSupplierDialog(Shell parentShell, String accountType) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        // accountType must not be null, because configureShell calls equals on it.
        this.accountType = accountType;
    }
    
    @Override
    protected Point getInitialSize() {
        return new Point(800, 500);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // reload button
        Button button = new Button(composite, SWT.PUSH);
        button.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
        button.setImage(Images.get(Images.REFRESH));
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ricarica();
            }
        });
        
        // grid
        Grid grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        grid.setHeaderVisible(true);
        grid.setSplitterVisible(false);
        
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        grid.setLayoutData(gridData);
        
        viewer = new GridTableViewer(grid);
        viewer.setUseHashlookup(true);
        
        Metadata M = new Metadata();
        
        GridWrapper gw = new GridWrapper(viewer, M);
        
        M.add(new ColumnMetadata("Conto", CGPCO00F_CONTCP, DataType.STRING, false, true, null, true, false, 120));
        M.add(new ColumnMetadata("Descrizione conto", CGPCO00F_DSCOCP, DataType.STRING, false, true, null, false,
                false, 350));
        M.add(new ColumnMetadata("Partita IVA", CGANA00F_PIVACA, DataType.STRING, false, true, null, false, false, 120));
        M.add(new ColumnMetadata("Codice ISO", CGANA00F_CISOCA, DataType.STRING, false, true, null, false, false, 120));
        
        // The provider receives the same metadata as the grid and the account type chosen by the
        // caller.
        provider = new ItVatDeclarationSelfBillCustomerSupplierProvider(M, this.accountType);
        viewer.setContentProvider(provider);
        
        gw.apply("");
        
        QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
        tm.setOpen(true);
        
        // Selecting the first row may fail, for example if the grid is empty. The error is only
        // logged, and the dialog still opens.
        try {
            this.viewer.getGrid().setSelection(0);
        } catch (Exception e) {
            log.error("Errore in selezione primo record dal dialogo di selezione conto dal piano dei conti: " + e);
        }
        
        gw.reload();
        
        return composite;
    }
    
    /**
     * Renders one cell as the string form of the record's value at position, using an empty string
     * for null.
     */
    public class GridCellLabelProvider extends CellLabelProvider {
        
        
        protected int position;
        protected GenericsContentProvider provider;
        @SuppressWarnings("unused")
		protected ColumnMetadata metadata;
        @SuppressWarnings("unused")
		protected String appl;
        
        public GridCellLabelProvider(int position, GenericsContentProvider provider, ColumnMetadata metadata, String appl) {
            super();
            this.position = position;
            this.provider = provider;
            this.metadata = metadata;
            this.appl = appl;
        }
        
        @Override
        public void update(ViewerCell cell) {
            // Rows the provider marks as fake are left untouched.
            if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
                return;
            }
            
            Object elem = ((SimpleRecord) cell.getElement()).get(position);
            cell.setText(elem != null ? elem.toString() : "");
        }
    }
    
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Only "C" gives the customer title; any other value gives the supplier title.
        if(this.accountType.equals("C")){
        	newShell.setText("Selezione cliente autofattura extra-cee");
        }
        else{
        	newShell.setText("Selezione fornitore autofattura extra-cee");
        }
    }
    
    @Override
    protected void okPressed() {
    	
        IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
        
        // Only the first selected element is used. An empty selection yields null and fails the
        // instanceof check, so account keeps its old value.
        Object obj = ss.isEmpty() ? null : ss.toArray()[0];
        if (obj instanceof SimpleRecord) {
            SimpleRecord record = (SimpleRecord) obj;
            // A null code would throw here, before super.okPressed, so the dialog would stay open.
            account  = ((String) record.get(CGPCO00F_CONTCP)).trim();
            
        }
        super.okPressed();
    }
    
    public static String getAccount() {
		return account;
	}

    public void ricarica() {
        // Because of the short-circuit, the confirmation box appears only when the provider is
        // dirty. The reload runs when it is clean or the user answers OK.
        if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
            GridWrapper.get(viewer).reload();
            this.viewer.getGrid().setSelection(0);
        }
        // The tracker is refreshed whether or not the reload happened.
        GridWrapper.get(viewer).getTrackerManager().refreshTracker();
    }
}
