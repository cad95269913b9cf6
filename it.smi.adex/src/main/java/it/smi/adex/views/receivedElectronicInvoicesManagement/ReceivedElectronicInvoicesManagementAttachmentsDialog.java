/*
 * Builds a dialog that loads the attachment records of one invoice, identified by the two ids
 * passed in, into a Nebula grid. It lets the user open the selected attachments with the desktop's
 * default application. The column Metadata is shared by the GridWrapper, the content provider and
 * the label providers, so columns must be registered before those are created. Reloading goes
 * through ricarica, which asks for confirmation when the provider holds unsaved changes, and
 * closing reuses that check. Static helpers format byte counts as readable sizes and open a file
 * chooser.
 */
package it.smi.adex.views.receivedElectronicInvoicesManagement;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.receivedElectronicInvoicesManagement.ReceivedElectronicInvoicesManagementAttachmentsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.QueryColumnTrackerManager;

import java.awt.Desktop;
import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;

public class ReceivedElectronicInvoicesManagementAttachmentsDialog extends TrayDialog {

	// costanti per determinare i nomi delle colonne
	public static final String NOMEALL = "NOMEALL";
	public static final String EXTALL = "EXTALL";
	public static final String DESCALL = "DESCALL";
	public static final String DIMALL = "DIMALL";
	public static final String PROGRIGA = "PROGRIGA";
	public static final String COMPALL = "COMPALL";
	public static final String PATH = "PATH";
	
	private  GridTableViewer viewer;
	private Control context; 

	/**
	 * Supplies rows to the viewer; the label providers and the popup menu also query it for row
	 * state and for file extraction.
	 */
	private ReceivedElectronicInvoicesManagementAttachmentsContentProvider provider;

	private ToolItem ricarica;

	/**
	 * Column definitions in insertion order; their indexes are the positions used to read values
	 * from each SimpleRecord.
	 */
	private final Metadata M = new Metadata();
	
	/**
	 * Static and shared by all instances; every constructor call reruns compressionType(), which
	 * overwrites the same keys with the same names.
	 */
	private static final HashMap<Integer, String> compressionType = new HashMap<Integer, String>();
	
	private static final String[] compressionValid = {"ZIP"};

	private long sizeTotal = 0;
	
	/**
	 * 4 * 1,048,576 + 512 * 1024 = 4,718,592 bytes.
	 */
	private static final long DIM_MAX = 1024*1024*4 + 512 * 1024;// 4.5MB
	
	private String progId = "";
	
	private String progFatt = "";
	
	private static final Logger log = Logger.getLogger(ReceivedElectronicInvoicesManagementAttachmentsDialog.class);
	
	// unità di misure
	private static final long KB = (1024);
    /**
     * Each unit is 1024 times the previous one; TB is 1024^4 = 1,099,511,627,776, which still fits
     * in a long.
     */
    private static final long MB = (KB*KB);
    private static final long GB = (MB*KB);
    private static final long TB = (GB*KB);
	
	public ReceivedElectronicInvoicesManagementAttachmentsDialog(Shell parentShell, String progId, String progFatt) {
		super(parentShell);
		this.progId = progId;
		this.progFatt = progFatt;
		compressionType();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText("Gestione allegati");
		
		this.context = UIUtils
				.createWidgetFromXWT(parent, this.getClass());
		context.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The names "table" and "ricarica" must exist in the XWT layout loaded for this class, or
		// the lookups return nothing to cast.
		Grid table = (Grid) XWT.findElementByName(context, "table");

		this.viewer = new GridTableViewer(table);
		viewer.setUseHashlookup(true);
		
		ricarica = (ToolItem) XWT.findElementByName(context, "ricarica");
		ricarica.setImage(Images.get("icons/arrow_refresh.png"));
		
	    Menu menuPopup =  new Menu(viewer.getControl());
	    viewer.getControl().setMenu(menuPopup);
	    MenuItem popupVisualizza = new MenuItem(menuPopup,SWT.NONE);
	    popupVisualizza.setText("Visualizza allegato");
	    popupVisualizza.setImage(Images.get("icons/showPreview.gif"));
	    // For each selected record, the provider turns the record into a File, which is handed to
	    // the default application and scheduled for deletion when the JVM exits.
	    popupVisualizza.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection(); 
                for (Object o : ss.toArray()){
                	// Without desktop support the loop does nothing and shows no message.
                	if (Desktop.isDesktopSupported()) {
                		try {
                			File file = provider.showFile((SimpleRecord) o);
                			Desktop desktop = Desktop.getDesktop();
                			desktop.open(file);
                			file.deleteOnExit();
                		} catch (Exception e) {
                			// A failure on one record is logged and the remaining selected records
                			// are still tried.
                			log.error("Errore in visualizzazione allegati: " + e.getMessage());
                			continue;
                		}
                	}
                }
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		GridWrapper gw = new GridWrapper(viewer, M);
		
		// Registered before the provider is built, because the provider and the label providers
		// look up indexes in this same Metadata.
		M.add(new ColumnMetadata("Nome", NOMEALL, DataType.STRING, true, true, null, true, false, 300));
		M.add(new ColumnMetadata("Estensione", EXTALL, DataType.STRING, false, true, null, true, false, 80));
		M.add(new ColumnMetadata("Descrizione", DESCALL, DataType.STRING, true, true, null, true, false, 200));
		M.add(new ColumnMetadata("Dimensione", DIMALL, DataType.DECIMAL, false, true, null, false, false, 80));
		M.add(new ColumnMetadata("Progressivo", PROGRIGA, DataType.DECIMAL, false, true, null, true, true, 100));
		M.add(new ColumnMetadata("Path file", PATH, DataType.STRING, false, false, null, true, true, 100));
		M.add(new ColumnMetadata("Compressione", COMPALL, DataType.STRING, false, true, null, true, true, 100));

		provider = new ReceivedElectronicInvoicesManagementAttachmentsContentProvider(M, this.progId, this.progFatt);
		

		// Only five columns get a label provider; PATH and COMPALL have none.
		gw.setLabelProvider(NOMEALL, new GridCellLabelProvider(M.getMetadataIndex(NOMEALL), provider, M.getMetadata(NOMEALL)));
		gw.setLabelProvider(EXTALL, new GridCellLabelProvider(M.getMetadataIndex(EXTALL), provider, M.getMetadata(EXTALL)));
		gw.setLabelProvider(DESCALL, new GridCellLabelProvider(M.getMetadataIndex(DESCALL), provider, M.getMetadata(DESCALL)));
		gw.setLabelProvider(PROGRIGA, new GridCellLabelProvider(M.getMetadataIndex(PROGRIGA), provider, M.getMetadata(PROGRIGA)));
		gw.setLabelProvider(DIMALL, new GridCellLabelProvider(M.getMetadataIndex(DIMALL), provider, M.getMetadata(DIMALL)));
		
		viewer.setContentProvider(provider);

		// The content provider must already be set, since apply and reload populate the grid
		// through it.
		gw.apply("");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);

		gw.reload();
		// listener per l'evento di click sul bottone
		this.addListenerButton();

		return context;
	}
	public class GridCellLabelProvider extends CellLabelProvider {
		protected final int position;
		final protected ReceivedElectronicInvoicesManagementAttachmentsContentProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellLabelProvider(int position, ReceivedElectronicInvoicesManagementAttachmentsContentProvider provider, ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Fake records are skipped, so their cells keep whatever text and image they
				// already had.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				
				// DATE values use the shared locale format; other values use toString, and null
				// becomes an empty string.
				if (this.metadata.getDataType() == DataType.DATE) {
					cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
				} else {
					cell.setText(elem != null ? elem.toString() : "");
				}
				
				// Only the cell at position 0 shows the row state: a pencil for inserted or
				// modified rows, a cross for rows marked for removal, and no image otherwise,
				// which also clears an icon from an earlier state.
				if(position == 0) {
					if(provider.isInsertOrModify((SimpleRecord) cell.getElement())) {
						cell.setImage(Images.get("icons/pencil.png"));
					} else if(provider.isRemove((SimpleRecord) cell.getElement())) {
						cell.setImage(Images.get("icons/cross.png"));
					} else {
						cell.setImage(null);
					}
				}
			}
		}
	}
	
	private class FlagCheckProvider extends GridCellLabelProvider {

		public FlagCheckProvider(int i, ReceivedElectronicInvoicesManagementAttachmentsContentProvider provider, ColumnMetadata metadata) {
			super(i, provider, metadata);
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}

				SimpleRecord elem = (SimpleRecord) cell.getElement();
				// A null value counts as unchecked; any non-null value must be a Boolean or the
				// cast fails.
				Boolean auto = (Boolean) (elem.get(position) == null ? false : elem.get(position));
				((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), auto);
			}
		}
	}
	
	public void addListenerButton() {
		ricarica.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ricarica();
			}
		});
	}
	
	/**
	 * Returns true only when the grid was reloaded, meaning the provider had no pending changes or
	 * the user confirmed with OK. The tracker is refreshed in both cases.
	 */
	private boolean ricarica() {
		boolean ric = false;
		if (!this.provider.isDirty() || UIUtils
				.showReloadMessageBox(this.viewer.getGrid().getShell()) == SWT.OK) {
			ric = true;
			GridWrapper.get(this.viewer).reload();
		}
		GridWrapper.get(this.viewer).getTrackerManager().refreshTracker();
		return ric;
	}
	
	/**
	 * Returns the chosen path, or null if the user cancels.
	 */
	public static String openFileDialog() {
		FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.NONE);
		return dialog.open();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, "Chiudi", false);
	}

	/**
	 * Chiudi, the only button, maps to CANCEL_ID and so goes through close.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CANCEL_ID) {
			close();
		}
	}
	
	/**
	 * If the user declines to discard pending changes, the dialog stays open and false is
	 * returned. A dialog with no pending changes is reloaded once before it closes.
	 */
	@Override
	public boolean close() {
		boolean ricarica = ricarica();
		if(ricarica) {
			return super.close();
		} else {
			return false;
		}
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(700, 450);
	}
	

	/**
	 * Fills the shared map from numeric codes to compression names and returns it.
	 */
	private static HashMap<Integer, String> compressionType()
	{
		compressionType.put(8, "DEFLATE");
		compressionType.put(9, "DEFLATE64");
		compressionType.put(0x0C, "BZIP2");
		compressionType.put(0x0E, "LZMA");
		compressionType.put(0x62, "PPMD");
		return compressionType;
	}
	
	

	/**
	 * Picks the largest unit not above the value. For 1536 bytes, TB, GB and MB are too large and
	 * KB matches, giving "1.5 KB"; 500 bytes falls through to divider 1 and gives "500 B".
	 */
	public static String convertToStringRepresentation(final long value){
	    final long[] dividers = new long[] { TB, GB, MB, KB, 1 };
	    final String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };
	    // Zero and negative values return "0" with no unit, so the loop always finds a divider for
	    // the rest.
	    if(value < 1)
	        return "0";
	    String result = null;
	    for(int i = 0; i < dividers.length; i++){
	        final long divider = dividers[i];
	        if(value >= divider){
	            result = format(value, divider, units[i]);
	            break;
	        }
	    }
	    return result;
	}
	private static String format(final long value,
	        final long divider,
	        final String unit){
	    final double result =
	        divider > 1 ? (double) value / (double) divider : (double) value;
	    // Keeps at most one decimal and groups thousands per the default locale; 1,048,575 bytes
	    // is 1023.999 KB, shown as "1,024 KB" in an English locale.
	    return new DecimalFormat("#,##0.#").format(result) + " " + unit;
	}
}
