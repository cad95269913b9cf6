/*
 * Eclipse view for mapping each code in the COD_NAT column (with its description and rate) to a
 * communication nature type and flagging whether it is included in the customer/supplier lists.
 * createPartControl loads the XWT layout and appends eight columns to the provider's metadata. It
 * then registers label providers and editors for each column, adds the reload, delete and save
 * toolbar actions, and loads the data. Every edit, deletion and save goes through the one
 * CommunicationNatureExtensionProvider, which is also the viewer's content provider and supplies
 * the dirty state checked on reload and on close. Column positions come from the order of the
 * addMetadataCol calls, and the label providers and editors read record values by those positions.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Images;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.CommunicationNatureType;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;

import java.util.Arrays;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class CommunicationNatureExtensionView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.CommunicationNatureExtension"; //$NON-NLS-1$
	
	private static final Logger log = Logger.getLogger(CommunicationNatureExtensionView.class);
	
	public static final String COD_NAT = "SMTAB00F.XCODTB";
	public static final String DESC_NAT = "DESC_GAL";
	public static final String ALIQU = "ALIQU";
	public static final String COD_PA = "CGDTI00F.TABPACI";
	public static final String DESC_PA = "DESC_PA";
	public static final String RIF_NORM = "CGDTI00F.RIFNORM";
	public static final String INCLUSO = "INCLUSO";
	static final String INCLUSOValue = "S";
	public static final String FOUND = "FOUND";
	
	/**
	 * Valid nature types in a fixed order; the combo editor's item indexes and the label
	 * provider's validity check both depend on this order.
	 */
	static final Object[] keys = CommunicationNatureType.getValidNatures();
	
	public Action reload = null;
	public Action delete = null;
	public Action save = null;
	
	private GridTableViewer viewer;
	private final CommunicationNatureExtensionProvider provider = new CommunicationNatureExtensionProvider();
	
	/**
	 * Position of the most recent mapping column; it starts at -2 so that idxMap + 1 can never
	 * equal the first column index 0, and column 0 is not treated as a mapping description.
	 */
	private int idxMap = -2;
	
	@Override
	public void createPartControl(Composite parent) {
		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass());
		
		Grid table = (Grid) XWT.findElementByName(context, "table");
		
		viewer = new GridTableViewer(table);
		// Columns are appended to the provider's metadata, so each addMetadataCol call below fixes
		// the index of its column: 0 code, 1 description, 2 rate, 3 nature type, 4 nature
		// description, 5 legal reference, 6 found, 7 included.
		final Metadata metadata = provider.getMetadata();
		
		final GridWrapper gw = new GridWrapper(viewer, metadata);
		this.addMetadataCol(metadata, new ColumnMetadata("Codice Galileo", COD_NAT, DataType.STRING,
				false, true, null, true, false, 125), gw, 0, false);
		this.addMetadataCol(metadata, new ColumnMetadata("Descrizione Galileo", DESC_NAT, DataType.STRING,
				false, true, null, true, false, 150), gw, 0, false);
		this.addMetadataCol(metadata, new ColumnMetadata("Aliquota", ALIQU, DataType.DECIMAL,
				false, true, null, true, false, 100), gw, 0, false);
		// Mapping column (isMap true): idxMap becomes 3 and, if editable, it gets the combo editor
		// instead of a text editor.
		this.addMetadataCol(metadata, new ColumnMetadata("Tipo natura", COD_PA, DataType.STRING,
				true, true, "", true, false, 100), gw, 0, true);
		// Registered right after the mapping column, so idxMap + 1 == 4 and its label provider
		// shows the description looked up from the code in column 3.
		this.addMetadataCol(metadata, new ColumnMetadata("Descrizione natura", DESC_PA, DataType.STRING,
				false, false, null, true, false, 240), gw, 0, false);
		// The 100 is the text limit applied by this column's text editor.
		this.addMetadataCol(metadata, new ColumnMetadata("Riferimento normativo", RIF_NORM, DataType.STRING,
				true, true, "", false, false, 625), gw, 100, false);
		this.addMetadataCol(metadata, new ColumnMetadata("trovato", FOUND, DataType.BOOL,
				false, true, false, false, true, 10), gw, 0, false);
		
		// Also passed as a mapping column, so idxMap becomes 7; the check label provider and check
		// editor registered next are set on the same INCLUSO field.
		this.addMetadataCol(metadata, new ColumnMetadata("Incluso negli elenchi\rclienti/fornitori", INCLUSO, DataType.BOOL,
				false, true, Boolean.FALSE, false, false, 150), gw, 0, true);
		// Index 7 and metadata.get(7) rely on INCLUSO being the eighth column added above.
		gw.setLabelProvider(INCLUSO, new GridCellCheckProvider(7, provider, metadata.get(7)));
		// The check editor only redraws the row from its record when toggled.
		gw.setEditor(INCLUSO, new CheckEditingSupport(viewer) {
			@Override
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		}); 		
		viewer.setContentProvider(provider);
		
		// azioni
		reload = new ReloadAction();
		this.getViewSite().getActionBars().getToolBarManager().add(reload);
		
		delete = new DeleteAction();
		this.getViewSite().getActionBars().getToolBarManager().add(delete);
		
		save = new SaveAction();
		this.getViewSite().getActionBars().getToolBarManager().add(save);
		
		gw.apply(""); //$NON-NLS-1$
		gw.getTrackerManager().setOpen(true);
		
		gw.reload();
		
	}

	static Class<CommunicationNatureType> getMappingClass() {
		return CommunicationNatureType.class;
	}
	
	/**
	 * Appends the column, records its index, attaches a label provider, and attaches an editor
	 * when the metadata marks the column editable. isMap picks the combo editor; otherwise a text
	 * editor limited to nChars is used.
	 */
	private void addMetadataCol(Metadata metadata, ColumnMetadata columnMetadata, GridWrapper gw, int nChars, 
			boolean isMap) {
		metadata.add(columnMetadata);
		int idxCol = metadata.getColumnsCount()-1;
		if (isMap) this.idxMap = idxCol;
		gw.setLabelProvider(columnMetadata.getFullFieldName(), 
				new GridCellLabelProvider(idxCol, provider, columnMetadata, isMap, idxMap + 1 == idxCol));
		if (columnMetadata.isEditable()) {
			if (isMap) {
				gw.setEditor(columnMetadata.getFullFieldName(), 
						new MapEditingSupport(viewer, idxCol, provider));
			} else {
				gw.setEditor(columnMetadata.getFullFieldName(), 
						new ExtEditingSupport(viewer, idxCol, provider, nChars));
			}
		}
	}
	
	

	// classi ed event handler interni
	
	private class SaveAction extends Action {
		public SaveAction() {
			this.setText("Salva"); //$NON-NLS-1$
			this.setToolTipText("Salva"); //$NON-NLS-1$
			this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}
		
		@Override
		public void run() {
			// Forcing focus to the grid makes an open cell editor lose focus, so its pending value
			// is applied before saving.
			viewer.getControl().forceFocus();
			if (checkData()) {
				doSave(null);
				// Reloads after persisting so the grid shows the stored state and drops the edit
				// and delete markers.
				GridWrapper.get(viewer).reload();
			}
		}
	}
	
	private class ReloadAction extends Action {
		public ReloadAction() {
			this.setText("Ricarica"); //$NON-NLS-1$
			this.setToolTipText("Ricarica"); //$NON-NLS-1$
			this.setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));	 //$NON-NLS-1$
		}

		@Override
		public void run() {
			ricarica();
		}
	}
	
	private class DeleteAction extends Action {
		public DeleteAction() {
			this.setText("Elimina"); //$NON-NLS-1$
			this.setToolTipText("Elimina"); //$NON-NLS-1$
			this.setImageDescriptor(Images.getDescriptor("icons/trash.gif"));	 //$NON-NLS-1$
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			// Each selected record is only marked in the provider; nothing is written until the
			// next save.
			IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
			SimpleRecord record;
			Object[] objs = ss.toArray();
			for (Object o : objs) {
				record = (SimpleRecord) o;
				delete(record);
			}
			// Redraws the rows so column 0 shows the deleted icon.
			viewer.update(objs, null);
		}
	}
	
	// utilita'
	
	public void ricarica() {
		// Reloads straight away when nothing is pending; with unsaved changes it reloads only if
		// the user confirms with OK, discarding them.
		if (! provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
			refreshActionState();
		}
		// The tracker is refreshed even when the user cancels the reload.
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
	
	public void refreshActionState() {
		reload.setEnabled(reload.isEnabled());
		save.setEnabled(save.isEnabled());
		delete.setEnabled(delete.isEnabled());
	}
	
	/**
	 * The monitor is not used; the content provider writes all pending changes.
	 */
	public void doSave(IProgressMonitor monitor) {
		CommunicationNatureExtensionProvider cp = 
				(CommunicationNatureExtensionProvider) viewer.getContentProvider();
		cp.persist();
	}
	
	public boolean checkData() {
		return true;
	}
		
	
	private void delete(SimpleRecord record) {
		CommunicationNatureExtensionProvider cp = (CommunicationNatureExtensionProvider) viewer.getContentProvider();
		cp.addDeleted(record);
		
	}

	@Override
	public void doSaveAs() {
		
	}
	
	@Override
	public boolean isDirty() {
		return ((CommunicationNatureExtensionProvider) viewer.getContentProvider()).isDirty();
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

	@Override
	public int promptToSaveOnClose() {
		// Asks only when there are unsaved changes and maps the SWT button to the ISaveablePart2
		// answer.
		CommunicationNatureExtensionProvider cp = (CommunicationNatureExtensionProvider) viewer.getContentProvider();
		if (cp.isDirty()) {
			
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			int r = mb.open();
			switch(r) {
			case SWT.YES:
				return ISaveablePart2.YES;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}				
		}
		// Returned when nothing is dirty or the dialog gives no recognised button, leaving the
		// choice to the workbench.
		return ISaveablePart2.DEFAULT;
	}	
	
	/**
	 * Draws a cell from the record value at position. Special handling applies to the mapping
	 * column, its description column and column 0.
	 */
	private class GridCellLabelProvider extends CellLabelProvider {

		protected final int position;
		protected final CommunicationNatureExtensionProvider provider;
		protected final ColumnMetadata metadata;
		private boolean isMapCol;
		private boolean isMapDescription;

		public GridCellLabelProvider(int position, CommunicationNatureExtensionProvider provider,
				ColumnMetadata metadata, boolean mapping, boolean isMapDesc) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.isMapCol = mapping;
			this.isMapDescription = isMapDesc;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {

				// Fake records are left blank.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				
				// For the description column, the code is read from the previous column and
				// replaced by the enum description. If the lookup throws, the record's own value
				// stays; an empty code shows empty text.
				if (isMapDescription) {
					String val = ((SimpleRecord) cell.getElement()).get(position - 1).toString();
					if (!val.isEmpty()) {
						try {
							elem = CommunicationNatureType.fromValue(val.toString()).getDescription();
						} catch (Exception e) {
							log.debug("Valore non presente nell'enum tipo natura");
						}
					} else {
						elem = "";
					}
				} else if (isMapCol) {
					// An empty mapping shows no icon. A code matching no entry of keys, or a
					// failing comparison, shows the error icon.
					String val = ((SimpleRecord) cell.getElement()).get(position).toString();
					if (val.isEmpty()) {
						if (cell.getImage() != null) cell.setImage(null);
					}
					else {
						try {
							if (!Arrays.stream(keys).filter(k -> ((CommunicationNatureType) k).getValue().equals(val)).findFirst().isPresent()) {
								// errore
								cell.setImage(Images.get("icons/error.png"));
							} else {
								if (cell.getImage() != null) cell.setImage(null);
							}
						} catch (Exception e) {
							cell.setImage(Images.get("icons/error.png"));
						}
					}
				}
				
				// For date columns, a non-empty string is shown as is and other values go through
				// the shared date format; null shows empty text.
				if (metadata.getDataType() == DataType.DATE) {
					if (elem != null && elem instanceof String && elem != "") {
						cell.setText(elem.toString());
					}
					else {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");	
					}
				} else {
					cell.setText(elem != null ? elem.toString() : "");
				}
				
				// se col 0
				if (position == 0) {
					if (position == 0) {
						if (provider.isTouched((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/pencil.png"));
						} else if (provider.isDeleted((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/cross.png"));
						} else {
							cell.setImage(null);
						}
					}
				}
			}
		}

	}
	

	
	/**
	 * Text editing for a non-mapping column: reads and writes the record value at idxCol through
	 * the provider, with the text limit set each time the editor opens.
	 */
	private class ExtEditingSupport extends EditingSupport {
		private TextCellEditor tce;
		private int idxCol;
		private CommunicationNatureExtensionProvider provider;
		private int nChars;
		
		public ExtEditingSupport(GridTableViewer viewer, int idxCol, CommunicationNatureExtensionProvider provider, int nChars) {
			super(viewer);
			tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			this.idxCol = idxCol;
			this.provider = provider;
			this.nChars = nChars;
		}

		@Override
		protected void setValue(Object element, Object value) {

			// The text editor always supplies a String; the assertion fails on any other element
			// or value type.
			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
			String val = (String)value;
			provider.setValue(idxCol, (SimpleRecord) element, val);
			this.getViewer().update(element, null);

		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord record = ((SimpleRecord)element);
			return record.get(idxCol);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			((Text)tce.getControl()).setTextLimit(this.nChars);
			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}
	
	/**
	 * Combo editing for a mapping column. Item 0 means no mapping, and item i + 1 stands for
	 * keys[i].
	 */
	private static class MapEditingSupport extends EditingSupport {
		private int idxCol;
		private CommunicationNatureExtensionProvider provider;
		private final ComboBoxCellEditor cbce;

		public MapEditingSupport(GridTableViewer viewer, int idxCol, CommunicationNatureExtensionProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			// One extra slot for the no-mapping item: with 3 keys the items are 0 none, 1, 2 and
			// 3.
			String[] items = new String[keys.length + 1];
			items[0] = "nessuna mappatura";
			for (int i = 0; i < items.length - 1; i++) {
				if (keys[i] instanceof WithDescription) {
					items[i+1] = CommunicationNatureType.fromValue2(keys[i].toString()) + " - " + ((WithDescription)keys[i]).getDescription();
				} else {
					items[i+1] = CommunicationNatureType.fromValue2(keys[i].toString());
				}
			}
			cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY);
		}

		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord && value instanceof Integer);
			int val = (Integer)value;
			// Index 0 or a negative index clears the mapping to ""; index 2 stores the code of
			// keys[1].
			provider.setValue(idxCol, (SimpleRecord) element, 
					val > 0 ? CommunicationNatureType.fromValue2(keys[val - 1].toString()) : "");
			this.getViewer().update(element, null);

		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			// Inverse of setValue: an empty code gives 0, a code equal to that of keys[1] gives 2,
			// and an unknown code gives 0.
			String value = (String)((SimpleRecord)element).get(idxCol);
			if (value.isEmpty())
				return 0;
			else {
				OptionalInt nat = IntStream.range(0, keys.length)
						.filter(i -> CommunicationNatureType.fromValue2(keys[i].toString()).equals(value))
						.findFirst();
				if (nat.isPresent())
					return nat.getAsInt() + 1;
				else return 0;
			}
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return cbce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}

	public CommunicationNatureExtensionProvider getProvider() {
		return provider;
	}
	
	/**
	 * Shows the boolean at position as the checked state of the grid item's column, skipping fake
	 * records.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider {

		protected final int position;
		protected final CommunicationNatureExtensionProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellCheckProvider(int position, CommunicationNatureExtensionProvider provider,
				ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {

				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				// The value is cast to Boolean to set the check mark for this cell's column.
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				((GridItem) cell.getItem()).setChecked(cell.getColumnIndex(), (Boolean) elem);
			}
		}

	}
	
	
}
