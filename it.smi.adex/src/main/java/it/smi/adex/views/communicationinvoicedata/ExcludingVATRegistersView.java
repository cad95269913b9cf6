/*
 * Shows a grid of VAT registers in an Eclipse view, where each row can be flagged as excluded from
 * data extraction or as split payment, with toolbar actions to reload, delete and save.
 * createPartControl builds the grid from an XWT layout, appends the columns to the content
 * provider's metadata, and attaches label providers and editors for each column. Edits, deletions
 * and inserts are tracked by the shared content provider, which answers isDirty and writes changes
 * in persist. Saving first runs checkData, which rejects any changed or inserted record that has
 * both flags set.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.communicationinvoicedata.ExcludingVATRegistersContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;

import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ExcludingVATRegistersView extends ViewPart implements ISaveablePart2 {
	public static final String ID = "it.smi.adex.v.ExcludingVATRegisters";
	/**
	 * These strings serve both as the full field names given to ColumnMetadata and as the keys
	 * passed to SimpleRecord.get and the label providers' name checks.
	 */
	public static final String	COD_GAL = 		"SMTAB00F.XCODTB";
	public static final String	DESC_GAL = 		"DESC_GAL";
	public static final String	TIPO_REG = 		"TIPO_REG";
	public static final String	LIQUI = 		"LIQUI";
	public static final String	FL_ESCLU = 		"CGDTG00F.FLESGI";
	public static final String	SPLIT = 		"SPLIT";
	public static final String FOUND = "FOUND";
	private GridTableViewer viewer;
	private final ExcludingVATRegistersContentProvider provider = new ExcludingVATRegistersContentProvider();

	/**
	 * With -2, idxMap+1 is -1, which no column index equals, so no column is treated as a map
	 * description until a map column is added. If a map column lands at index 3, idxMap becomes 3
	 * and the column added next at index 4 gets isMapDescription true.
	 */
	private int idxMap = -2;

	public Action reload = null;
	public Action delete = null;
	public Action save = null;

	
	/**
	 * Columns must be added in this order: the check providers below read fixed record positions,
	 * and the positions are assigned from the column count at each add.
	 */
	public void createPartControl(Composite parent) {
		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass(), Messages.class);
		Grid table = (Grid) XWT.findElementByName(context, "table");

		viewer = new GridTableViewer(table);
		Metadata metadata = provider.getMetadata();
		GridWrapper gw = new GridWrapper(viewer, metadata);

		this.addMetadataCol(metadata, new ColumnMetadata(Messages.codicegalileo, COD_GAL, DataType.STRING, false, true, null, true, false, 110), gw, 0, false);
		this.addMetadataCol(metadata, new ColumnMetadata(Messages.descrizionegalileo, DESC_GAL, DataType.STRING, false, true, null, true, false, 210), gw, 0, false);
		this.addMetadataCol(metadata, new ColumnMetadata(Messages.tiporegistro, TIPO_REG, DataType.STRING, false, true, null, true, false, 120), gw, 0, false);
		this.addMetadataCol(metadata, new ColumnMetadata(Messages.liquidazione, LIQUI, DataType.STRING, false, true, null, true, false, 120), gw, 0, false);

		this.addMetadataCol(metadata, new ColumnMetadata(Messages.esclusodaestrazionedati, FL_ESCLU, DataType.BOOL, false, true, false, true, false, 200), gw, 0, false);
		// Position 4 matches FL_ESCLU's index when the provider's metadata starts with no columns:
		// COD_GAL 0, DESC_GAL 1, TIPO_REG 2, LIQUI 3, FL_ESCLU 4.
		gw.setLabelProvider(FL_ESCLU, new GridCellCheckProvider(4, provider, metadata.getMetadata(FL_ESCLU)));
		gw.setEditor(FL_ESCLU, new CheckEditingSupport(viewer){

			// Maps the stored flag to a checkbox state: null gives false, the string "S" gives
			// true and any other string false, a Boolean is returned unchanged, and any other type
			// yields null.
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(FL_ESCLU)==null) {
					return false;
				}
				if (record.get(FL_ESCLU) instanceof String) {
					return ((String) record.get(FL_ESCLU)).equals("S");
				} else
				if (record.get(FL_ESCLU) instanceof Boolean) {
					return record.get(FL_ESCLU);
				}
				return null;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			// Writes through the provider by looking up the column index from the record's own
			// metadata, so the change is tracked as an edit; the row is then refreshed so its
			// label providers redraw.
			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				SimpleRecord record = (SimpleRecord) element;
				provider.setValue(record.getMetadata().getMetadataIndex(FL_ESCLU), record, value);
				getViewer().update(element, null);
			}

		});
		
		// FOUND sits at index 5 between the two check columns, which is why SPLIT's check provider
		// reads position 6.
		this.addMetadataCol(metadata, new ColumnMetadata(Messages.trovato, FOUND, DataType.BOOL, false, true, false, false, true, 10), gw, 0, false);
		this.addMetadataCol(metadata, new ColumnMetadata(Messages.splitPayment, SPLIT, DataType.BOOL, false, true, false, true, false, 180), gw, 0, false);
		gw.setLabelProvider(SPLIT, new GridCellCheckProvider(6, provider, metadata.getMetadata(SPLIT)));
		gw.setEditor(SPLIT, new CheckEditingSupport(viewer){

			// Same mapping as the exclusion flag, except the string that means checked is "P".
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				if (record.get(SPLIT)==null) {
					return false;
				}
				if (record.get(SPLIT) instanceof String) {
					return ((String) record.get(SPLIT)).equals("P");
				} else
				if (record.get(SPLIT) instanceof Boolean) {
					return record.get(SPLIT);
				}
				return null;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			public void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof Boolean);
				SimpleRecord record = (SimpleRecord) element;
				provider.setValue(record.getMetadata().getMetadataIndex(SPLIT), record, value);
				getViewer().update(element, null);
			}

		});

		// Set after all columns exist, so the viewer fetches rows only once the column label
		// providers and editors are in place.
		viewer.setContentProvider(provider);
	
		reload = new ReloadAction();
		this.getViewSite().getActionBars().getToolBarManager().add(reload);

		delete = new DeleteAction();
		this.getViewSite().getActionBars().getToolBarManager().add(delete);

		save = new SaveAction();
		this.getViewSite().getActionBars().getToolBarManager().add(save);

		// Applies an empty filter, opens the tracker, then loads the rows for the first display.
		gw.apply("");
		gw.getTrackerManager().setOpen(true);
		gw.reload();

	}
	
	/**
	 * The new column's index is the column count after the add, so with a fresh metadata the first
	 * column gets 0. Every call in this class passes isMap false and nChars 0.
	 */
	private void addMetadataCol(Metadata metadata, ColumnMetadata columnMetadata, GridWrapper gw, int nChars, boolean isMap) {
		metadata.add(columnMetadata);
		int idxCol = metadata.getColumnsCount() - 1;
		if (isMap) {
			idxMap = idxCol;
		}
		gw.setLabelProvider(columnMetadata.getFullFieldName(), new GridCellLabelProvider(idxCol, provider, columnMetadata, isMap, idxMap+1 == idxCol));
		if (columnMetadata.isEditable()) {
			gw.setEditor(columnMetadata.getFullFieldName(), new ExtEditingSupport(viewer, idxCol, provider, nChars));
		}
	} // addMetadataCol

	private class SaveAction extends Action {

		public SaveAction() {
			setText(Messages.salva);
			setToolTipText(Messages.salva);
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run() {
			// Moves focus to the grid so an open cell editor loses focus before the data is
			// checked and saved.
			viewer.getControl().forceFocus();
			if (checkData())
			{
				// Save happens only when no changed or inserted record breaks the single-flag
				// rule; after persisting, the grid reloads from the source.
				doSave(null);
				GridWrapper.get(viewer).reload();
			}
		}

	}

	private class ReloadAction extends Action {

		public ReloadAction() {
			setText(Messages.ricarica);
			setToolTipText(Messages.ricarica);
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		public void run() {
			ricarica();
		}

	}
	
	/**
	 * When the provider has no pending changes the grid reloads at once; otherwise it reloads only
	 * if the user confirms with OK, and unsaved edits are then dropped. The tracker is refreshed
	 * in both cases.
	 */
	public void ricarica(){
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {			
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
			refreshActionState();
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	public void refreshActionState(){
	  // Re-applies each action's current enabled state without changing it.
	  reload.setEnabled(reload.isEnabled());
	  save.setEnabled(save.isEnabled());
	  delete.setEnabled(delete.isEnabled());
	}
	
	private class DeleteAction extends Action {

		public DeleteAction() {
			setText(Messages.elimina);
			setToolTipText(Messages.elimina);
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		@Override
		public void run() {

			viewer.getControl().forceFocus();

			// Every selected record is only marked as deleted in the provider; nothing is removed
			// until a save persists the change.
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			for (Object o : objs) {
				delete((SimpleRecord) o);
			}
			// Refreshing the rows lets the label provider show the deletion mark on the code
			// column.
			viewer.update(objs, null);
		}

	}

	/**
	 * The monitor is not used, so a null argument, as passed by SaveAction, is accepted.
	 */
	public void doSave(IProgressMonitor monitor) {
		ExcludingVATRegistersContentProvider cp = (ExcludingVATRegistersContentProvider) viewer.getContentProvider();
		cp.persist();
	}

	// A record may not have both the split payment and the exclusion check set
	public boolean checkData() {
    	MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.OK |
                SWT.ICON_ERROR);
	    ExcludingVATRegistersContentProvider provider = (ExcludingVATRegistersContentProvider) viewer.getContentProvider();
	    HashSet<SimpleRecord> modified = provider.getModified();
		if (!modified.isEmpty()) {
			Iterator<SimpleRecord> iterator = modified.iterator();
			while (iterator.hasNext()) {
				SimpleRecord item = iterator.next();
				if (((Boolean)item.get(SPLIT)) && ((Boolean)item.get(FL_ESCLU))) {
					mb.setText(this.getTitle());
					mb.setMessage("E' possibile selezionare un solo check alla volta.");
					mb.open();
					return false;
				}	
			}
		}
	    HashSet<SimpleRecord> inserted = provider.getInserted();
		if (!inserted.isEmpty()) {
			Iterator<SimpleRecord> iterator = inserted.iterator();
			while (iterator.hasNext()) {
				SimpleRecord item = iterator.next();
				if (((Boolean)item.get(SPLIT)) && ((Boolean)item.get(FL_ESCLU))) {
					mb.setText(this.getTitle());
					mb.setMessage("E' possibile selezionare un solo check alla volta.");
					mb.open();
					return false;
				}	
			}

		}
		return true;
	}

	private void delete(SimpleRecord record) {
		ExcludingVATRegistersContentProvider cp = (ExcludingVATRegistersContentProvider) viewer.getContentProvider();
		cp.addDeleted(record);

	}


	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return ((ExcludingVATRegistersContentProvider) viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public void setFocus() {

	}

	/**
	 * Asks only when the provider is dirty, mapping the three buttons to the matching save-part
	 * answers; a clean view returns DEFAULT and lets the workbench decide.
	 */
	public int promptToSaveOnClose() {

		ExcludingVATRegistersContentProvider cp = (ExcludingVATRegistersContentProvider) viewer.getContentProvider();
		if (cp.isDirty()) {

			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(this.getTitle());
			mb.setMessage(Messages.ilcontenutoestatomodificato);
			switch (mb.open()) {
			case SWT.YES:
				return ISaveablePart2.YES;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}
		}

		return ISaveablePart2.DEFAULT;

	}
	
	/**
	 * Draws a boolean column as a grid checkbox by reading a fixed record position rather than a
	 * field name; the position must match the column's index in the metadata.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider {

		protected final int position;
		protected final ExcludingVATRegistersContentProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellCheckProvider(int position, ExcludingVATRegistersContentProvider provider, ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}


		@Override
		public void update(ViewerCell cell) {

			if (cell.getElement() instanceof SimpleRecord) {
				// Rows the provider reports as fake are left undrawn.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), ((Boolean)elem).booleanValue());
							
			}

		}

	}

	private class GridCellLabelProvider extends CellLabelProvider {

		protected final int position;
		protected final ExcludingVATRegistersContentProvider provider;
		protected final ColumnMetadata metadata;
		private boolean isMapCol;
		private boolean isMapDescription;

		public GridCellLabelProvider(int position, ExcludingVATRegistersContentProvider provider, ColumnMetadata metadata, boolean mapping, boolean isMapDesc) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.isMapCol = mapping;
			this.isMapDescription = isMapDesc;
		}

		@Override
		public void update(ViewerCell cell) {

			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				if (metadata.getDataType() == DataType.DATE) {
					// A date column that already holds a non-blank string shows it as is; any
					// other value is formatted with the locale date format, and null shows as
					// empty.
					if (elem != null && elem instanceof String && (!elem.toString().trim().isEmpty())){ // Ritorna la stringa se è valorizzato con una stringa
						cell.setText(elem.toString());						
					}
					else {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");						
					}
				}
				else {
					// Register type codes become labels: "A" purchases, "C" receipts, and an empty
					// code sales. Any other code leaves the cell text as it was.
					if(metadata.getFullFieldName().equals(TIPO_REG)) {
						if (elem.toString().equals("A")) {
							cell.setText(Messages.acquisti);
						} else if (elem.toString().equals("C")) {
							cell.setText(Messages.corrispettivi);
						} else if (elem.toString().equals("")) {
							cell.setText(Messages.vendite);
						}
					}
					else {
						// Settlement codes become labels: "+" VAT payable, "-" VAT credit, an
						// empty code excluded; other codes leave the text as it was.
						if (metadata.getFullFieldName().equals(LIQUI)) {
							if (elem.toString().equals("+")) {
								cell.setText(Messages.ivaadebito);
							} else if (elem.toString().equals("-")) {
								cell.setText(Messages.ivacredito);
							} else if (elem.toString().equals("")) {
								cell.setText(Messages.escluso);
							}
						}
						else {
							cell.setText(elem != null ? elem.toString() : "");
						}
					}					
				}

				
				// Only the code column carries the row status image. Touched is checked before
				// deleted, so a record that is both shows the pencil; a record that is neither has
				// its image cleared, which matters because cells are reused.
				if (metadata.getFullFieldName().equals(COD_GAL)) {
					if (metadata.getFullFieldName().equals(COD_GAL)) {					
						if (provider.isTouched((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/pencil.png"));
						}
						else if (provider.isDeleted((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/cross.png"));
						}
						else {
							cell.setImage(null);												
						}
					}					
				}
			} // if

		}

	}
	
	/**
	 * Text editor for one column: values read and written by column index through the provider, so
	 * edits are tracked as changes. One TextCellEditor is made per column and reused for every
	 * row.
	 */
	private class ExtEditingSupport extends EditingSupport {

		private TextCellEditor tce;
		private int idxCol;
		private ExcludingVATRegistersContentProvider provider;
		private int nChars;

		public ExtEditingSupport(GridTableViewer viewer, int idxCol, ExcludingVATRegistersContentProvider provider, int nChars) {
			super(viewer);
			tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			this.idxCol = idxCol;
			this.provider = provider;
			this.nChars = nChars;
		}

		protected void setValue(Object element, Object value) {
			// Only string values are accepted; the value is stored as typed, with no trimming or
			// conversion.
			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
			String val = (String) value;
			provider.setValue(idxCol, (SimpleRecord) element, val);
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord record = (SimpleRecord) element;
			return record.get(idxCol);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			((Text) tce.getControl()).setTextLimit(nChars);
			return tce;

		}

		@Override
		protected boolean canEdit(Object element) {

			return true;
		}

	}

	/**
	 * Gives callers the same provider instance the viewer uses, so they see the tracked edits,
	 * inserts and deletions.
	 */
	public ExcludingVATRegistersContentProvider getProvider() {
		return provider;
	}

}
