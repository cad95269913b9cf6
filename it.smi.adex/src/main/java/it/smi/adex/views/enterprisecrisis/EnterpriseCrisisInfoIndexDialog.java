/*
 * A JFace dialog that lists, in a Nebula grid, the records its content provider loads for one
 * progAnl value and one index type, and titles the window with the index type's description.
 * createDialogArea defines six columns in a Metadata, builds the provider from that metadata,
 * attaches a label provider to each column, then loads the rows through the GridWrapper. The
 * refresh button and ricarica use the viewer and provider fields, which are set only in
 * createDialogArea, so ricarica needs the dialog area to exist first. The OK button is suppressed,
 * while the other default buttons are kept.
 */
package it.smi.adex.views.enterprisecrisis;

import it.smi.adex.Colors;
import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.enterprisecrisis.EnterpriseCrisisInfoIndexDialogProvider;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.EnterpriseCrisisIndexEnum;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridCellLabelProvider;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTrackerManager;

import java.math.BigDecimal;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EnterpriseCrisisInfoIndexDialog extends Dialog {
	
	private GridTableViewer viewer;
	private EnterpriseCrisisInfoIndexDialogProvider provider;
	private BigDecimal progAnl;
	private EnterpriseCrisisIndexEnum indexType;
	
	/**
	 * Full field names that key both the column metadata and the values read from each
	 * SimpleRecord; DESCR_VOCE alone has no table prefix.
	 */
	public static final String PROGANL = "CRDIB00F.PROGANL";
	public static final String COD_VOCE = "CRDIB00F.CODVOCE";
	public static final String DESC_VOCE = "CRDIB00F.DESCVOCE";
	public static final String TITRIF = "CRDIB00F.TITRIF";
	public static final String DESCR_VOCE = "DESCR_VOCE";
	public static final String IMPO_BLN= "CRDIB00F.IMPOBLN";
	
	/**
	 * Adds SWT.RESIZE to the inherited shell style so the user can resize the dialog; both
	 * arguments are stored for the provider created in createDialogArea.
	 */
	public EnterpriseCrisisInfoIndexDialog(Shell parentShell, BigDecimal progAnl, EnterpriseCrisisIndexEnum indexType) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.progAnl = progAnl;
		this.indexType = indexType;		
	}

	/**
	 * Fixed starting size in pixels, used in place of a size computed from the contents.
	 */
	protected Point getInitialSize(){
		return new Point(920, 600);
	}	
	
	protected Control createDialogArea(Composite parent) 
	{
		final Composite composite = (Composite) super.createDialogArea(parent);
		getShell().setText(indexType.getDescription());
		
		
		//Button Refresh
		final Button button = new Button(composite, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		button.setImage(Images.get("icons/arrow_refresh.png"));
		button.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) {
				ricarica();
			}
		});

		// The layout data lets the grid fill all the space left under the refresh button,
		// scrolling both ways when rows or columns overflow.
		final Grid grid = new Grid(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		grid.setHeaderVisible(true);
		grid.setSplitterVisible(false);
		final GridData gridData=new GridData(SWT.FILL,SWT.FILL,true,true);
		grid.setLayoutData(gridData);

		viewer = new GridTableViewer(grid);
		viewer.setUseHashlookup(true);

		final Metadata M = new Metadata();
		final GridWrapper gw = new GridWrapper(viewer,M);
	
		
		// Creo la metadata
		M.add(new ColumnMetadata(Messages.progressivo, PROGANL,DataType.DECIMAL,false,true,0, false, true, 100));  
		// The order of the add calls fixes each column's index, which setLabelProvider later looks
		// up by field name.
		M.add(new ColumnMetadata(Messages.voce, COD_VOCE,DataType.STRING,false,true,0, false, false, 120));
	    M.add(new ColumnMetadata(Messages.descrizionevoce, DESC_VOCE,DataType.STRING,false,true,"", false, true, 540));
	    M.add(new ColumnMetadata(Messages.vocedititolo, TITRIF,DataType.STRING,false,true,"", false, true, 540));
	    // Uses the same header text as the TITRIF column.
	    M.add(new ColumnMetadata(Messages.vocedititolo, DESCR_VOCE,DataType.STRING,false,true,"", false, false, 540));
	    M.add(new ColumnMetadata(Messages.importo, IMPO_BLN,DataType.DECIMAL,false,true,0, false, false, 200));

	
		// Must be built before the setLabelProvider calls, which pass this field into every cell
		// provider and would otherwise hand them null.
		provider = new EnterpriseCrisisInfoIndexDialogProvider(M,progAnl,indexType);
		
		setLabelProvider(M, gw, PROGANL, true);  
		setLabelProvider(M, gw, COD_VOCE, false);
		setLabelProvider(M, gw, DESC_VOCE, false);
		setLabelProvider(M, gw, TITRIF, false);
		setLabelProvider(M, gw, DESCR_VOCE, false);
		setLabelProvider(M, gw, IMPO_BLN, false);

		// The content provider is set before apply and reload so that the first load reads its
		// rows through it.
		viewer.setContentProvider(provider);
		gw.apply("N");
		
		final QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
				tm.setOpen(false);
		
		gw.reload();
		
		return composite;
	}
	
	
	
	@Override
	protected org.eclipse.swt.widgets.Button createButton(org.eclipse.swt.widgets.Composite parent, int id, java.lang.String label, boolean defaultButton){
		// Returning null for OK_ID means the inherited button bar creates no OK button; every
		// other id is created normally.
		if(id==IDialogConstants.OK_ID)
			return null;
		else
			return super.createButton(parent, id, label, defaultButton);
	} 

	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
	}
	
	
	private void setLabelProvider(Metadata M,GridWrapper gw,String fullfieldName,boolean check)
	{
		// check is true only for PROGANL, so that column gets GridCellCheckProvider and the other
		// five columns get ACellLabelProvider with the same "N" value.
		gw.setLabelProvider(fullfieldName, check ?
		new GridCellCheckProvider(M.getMetadataIndex(fullfieldName),provider,M.getMetadata(fullfieldName)) : 
			new ACellLabelProvider(M.getMetadataIndex(fullfieldName),provider,M.getMetadata(fullfieldName),"N"));
	}
	
	/**
	 * Its update leaves the cell as it is and does not call the inherited update; records the
	 * provider reports as fake return early.
	 */
	private class GridCellCheckProvider extends  GridCellLabelProvider
	{
		public GridCellCheckProvider(int position,GenericsContentProvider provider, ColumnMetadata metadata) {
			super(position,provider,metadata ,"N");
		}
		@Override
		public void update(final ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord)
			{
				if (provider.isFakeRecord((SimpleRecord)cell.getElement()))
				{
					return;
				}
				final SimpleRecord element = (SimpleRecord) cell.getElement();
			}
		}
	}
	
	public class ACellLabelProvider extends  GridCellLabelProvider
	{
		/**
		 * The fields are assigned again after super; update below reads position, provider and
		 * metadata.
		 */
		public ACellLabelProvider(int position,GenericsContentProvider provider, ColumnMetadata metadata,String appl) {
			super(position, provider, metadata, appl);
			this.position=position;
			this.provider = provider;
			this.metadata=metadata;
			this.appl=appl;
		}
		
		@Override
		public void update(final ViewerCell cell) {
			
			// The inherited update runs first, so the text, colour and alignment set below are
			// applied after it.
			super.update(cell);
			
			if (cell.getElement() instanceof SimpleRecord)
			{
				if (provider.isFakeRecord((SimpleRecord)cell.getElement()))
				{
					return;
				}
				final SimpleRecord elem = (SimpleRecord) cell.getElement();
			
				// A PROGANL value that prints as "0" gives the whole row a distinct background;
				// since the colour is set on the GridItem, every column's provider sets it again
				// for that row.
				if(elem.get(PROGANL)!=null
					&& elem.get(PROGANL).toString().equals("0")){
					final GridItem gitem = (GridItem)cell.getViewerRow().getItem();
					gitem.setBackground(Colors.get("DCFFE1"));
				}
				
				// Only the amount column is reformatted: the value at this column's position is
				// shown with thousands grouping and two decimals, and the column is right-aligned
				// on each cell update.
				if(metadata.getFullFieldName().equals(IMPO_BLN)){
					
					NumberFormatter formatter = new NumberFormatter("#,###,###,###,##0.00");
					cell.setText(formatter.format( (elem.get(position)) ));	
					
					((GridItem)cell.getItem()).getParent().getColumn(cell.getColumnIndex()).setAlignment(SWT.RIGHT);
				}
			}
		}		
	}

	
	
	/**
	/** Metodo  ricarica()	
	/** Ricarica 
	/**/
	public void ricarica(){
		// With no pending changes the grid reloads at once; otherwise it reloads only if the user
		// answers YES to the confirmation box, and the first row is then selected.
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell())==SWT.YES) {
			
			GridWrapper.get(viewer).reload();
			
			viewer.getGrid().setSelection(0);
		}
	}
}
