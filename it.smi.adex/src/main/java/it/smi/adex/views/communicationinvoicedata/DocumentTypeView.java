/*
 * Shows an editable grid of records that pair a source code and its description with a document
 * type, the type's description and a found flag, inside an Eclipse view. The single content
 * provider created in the constructor supplies the rows, records edits and deletions, and reports
 * the dirty state. The view then writes pending changes with the Save action or when closing
 * through the ISaveablePart2 prompt. The document type column is edited through a combo built from
 * the DocumentType enum, and the column after it shows the description of the chosen constant.
 */
package it.smi.adex.views.communicationinvoicedata;

import it.smi.adex.Images;
import it.smi.adex.contentproviders.communicationinvoicedata.DocumentTypeContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.DocumentType;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;

import java.util.EnumSet;
import java.util.HashSet;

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
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class DocumentTypeView extends ViewPart implements ISaveablePart2 {
	public static final String ID = "it.smi.adex.v.DocumentType";

	/**
	 * Field names under which the columns are registered; the grid wrapper keys label providers
	 * and editors by these names.
	 */
	public static final String COD_GAL = "SMTAB00F.XCODTB";
	public static final String DESC_GAL = "DESC_GAL";
	
	public static final String TIP_DOC = "CGDTU00F.TABPACA";
	public static final String DESC_TIP_DOC = "DESC_TIP_DOC";
	
	public static final String FOUND = "FOUND";

	/**
	 * Every DocumentType constant in ordinal order, because EnumSet iterates that way; combo entry
	 * i+1 stands for keys[i], so combo index n and ordinal n-1 refer to the same constant.
	 */
	static final Object[] keys = EnumSet.allOf(getMappingClass()).toArray();

	/**
	 * Created in createPartControl and null until then, so refreshActionState must not run before
	 * the part control exists.
	 */
	public Action reload = null;
	public Action delete = null;
	public Action save = null;

	private GridTableViewer viewer;

	/**
	 * The one provider shared by the viewer, every label provider and both editing supports, so
	 * edits, deletions and dirty state are tracked in one place.
	 */
	private final DocumentTypeContentProvider provider;
	
	/**
	 * Starts at -2 so that idxMap+1 is -1 and no column added before the mapped one is taken as
	 * its description column; once the mapped column sets idxMap to its own index, only the next
	 * column matches.
	 */
	private int idxMap = -1 - 1;

	@SuppressWarnings("unchecked")
	public DocumentTypeView() {
		this.provider = new DocumentTypeContentProvider();
	}

	@Override
	public void createPartControl(Composite parent) {
		Control control = UIUtils.createWidgetFromXWT(parent, this.getClass());

		Grid table = (Grid) XWT.findElementByName(control, "table");

		viewer = new GridTableViewer(table);
		Metadata metadata = provider.getMetadata();
		GridWrapper gw = new GridWrapper(viewer, metadata);

		// Order matters: the description column reads the mapped code at position-1, so
		// DESC_TIP_DOC must come directly after TIP_DOC, the only column added with isMap true.
		addMetadataCol(metadata, new ColumnMetadata("Codice Galileo", COD_GAL, DataType.STRING, false, true, null, true, false, 120), gw, 0, false);
		addMetadataCol(metadata, new ColumnMetadata("Descrizione Galileo", DESC_GAL, DataType.STRING, false, true, null, true, false, 210), gw, 0, false);
		addMetadataCol(metadata, new ColumnMetadata("Tipo documento", TIP_DOC, DataType.STRING, true, true, "", true, false, 180), gw, 0, true);
		addMetadataCol(metadata, new ColumnMetadata("Descrizione tipo documento", DESC_TIP_DOC, DataType.STRING, false, false, null, true, false, 210), gw, 0, false);
				
		addMetadataCol(metadata, new ColumnMetadata("trovato", FOUND, DataType.BOOL, false, true, false, false, true, 10), gw, 0, false);
		
		// Set after all columns are registered, so the viewer has every label provider and editor
		// in place when it asks for rows.
		viewer.setContentProvider(provider);

		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		
		delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);

		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		gw.apply("");
		gw.getTrackerManager().setOpen(true);
		gw.reload();
	}

	/**
	 * Static so that the static keys initializer and the static MapEditingSupport can reach the
	 * enum class without a view instance.
	 */
	static Class<DocumentType> getMappingClass() {
		return DocumentType.class;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addMetadataCol(Metadata metadata, ColumnMetadata columnMetadata, GridWrapper gw, int nChars, boolean isMap) {
		metadata.add(columnMetadata);

		// Index of the column just added, used by its label provider and editor to read and write
		// that slot in each SimpleRecord.
		int idxCol = metadata.getColumnsCount() - 1;
		if (isMap) {
			idxMap = idxCol;
		}
		gw.setLabelProvider(columnMetadata.getFullFieldName(), new GridCellLabelProvider(idxCol, provider, columnMetadata, isMap, idxMap+1==idxCol));
		// Only editable columns get an editor: the mapped column gets the combo, every other
		// column gets a text editor limited to nChars.
		if (columnMetadata.isEditable()) {
			if (isMap) {
				gw.setEditor(columnMetadata.getFullFieldName(), new MapEditingSupport(viewer, idxCol, provider));
			} else {
				gw.setEditor(columnMetadata.getFullFieldName(), new ExtEditingSupport(viewer, idxCol, provider, nChars));
			}
		}
	}

	private class SaveAction extends Action {
		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().
					getSharedImages().getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}
		public void run() {
			// Moving focus to the grid takes it from any open cell editor, so a pending edit is
			// applied before the data is checked and persisted.
			viewer.getControl().forceFocus();
			if (checkData()) {
				doSave(null);
				// Reloads after persisting so the grid shows the stored state.
				GridWrapper.get(viewer).reload();
			}
		}
	}
	
	private class ReloadAction extends Action {
		public ReloadAction() {
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		public void run() {
			ricarica();
		}

	}

	/**
	 * metodo di reload della vista
	 */
	public void ricarica() {
		// Reloads straight away when nothing is pending; otherwise only if the user confirms in
		// the box and it returns SWT.OK. The tracker is refreshed in both cases.
		if (!provider.isDirty() ||
				UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK) {
			GridWrapper.get(viewer).reload();
			// Puts the selection back on the first row after the reload.
			viewer.getGrid().setSelection(0);
			refreshActionState();
		}
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}
	
	/**
	 * metodo di aggiornamento della vista
	 */
	public void refreshActionState() {
		// Re-applies each action's current enabled state; nothing is recomputed here.
		reload.setEnabled(reload.isEnabled());
		save.setEnabled(save.isEnabled());
		delete.setEnabled(delete.isEnabled());
	}

	
	private class DeleteAction extends Action {
		public DeleteAction() {
			setText("Elimina");
			setToolTipText("Elimina");
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		public void run() {
			viewer.getControl().forceFocus();
			// Each selected element is cast to SimpleRecord, so the selection is expected to hold
			// only records.
			IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
			Object[] objs = ss.toArray();
            for(Object o : objs) {
                SimpleRecord rec = (SimpleRecord)o;
				delete(rec);
			}
			// Rows are only marked as deleted in the provider, not removed; redrawing them lets
			// the label provider show the cross icon in the first column.
			viewer.update(objs, null);
		}

	}

	/**
	 * The monitor is ignored, so SaveAction can pass null; all pending changes are written by the
	 * provider.
	 */
	public void doSave(IProgressMonitor monitor) {
		DocumentTypeContentProvider cp = (DocumentTypeContentProvider)viewer.getContentProvider();
		cp.persist();
	}
	
	/**
	 * metodo di check sui dati della vista
	 * @return boolean
	 */
	public boolean checkData() {
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		DocumentTypeContentProvider provider = (DocumentTypeContentProvider)viewer.getContentProvider();
		HashSet<SimpleRecord> modified = provider.getModified();
		if (!modified.isEmpty()) {
			for (SimpleRecord it : modified) {
			}
		}
		HashSet<SimpleRecord> inserted = provider.getInserted();
		if (!inserted.isEmpty()) {
			for (SimpleRecord it : inserted) {
			}
			return true;
		}
		return true;
	}
	
	private void delete(SimpleRecord record) {
		DocumentTypeContentProvider cp = (DocumentTypeContentProvider)viewer.getContentProvider();
		cp.addDeleted(record);
	}

	public void doSaveAs() {

	}

	public boolean isDirty() {
		return ((DocumentTypeContentProvider)viewer.getContentProvider()).isDirty();
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Returning true makes the workbench ask this part about saving on close, which leads to
	 * promptToSaveOnClose.
	 */
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Maps the three buttons to the matching ISaveablePart2 answers; a clean provider, or a dialog
	 * closed without one of those buttons, gives DEFAULT.
	 */
	public int promptToSaveOnClose() {
		DocumentTypeContentProvider cp = (DocumentTypeContentProvider)viewer.getContentProvider();
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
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
	 * Draws one column, chosen by position; it can also act as the mapped column (error icon) or
	 * as its description column (enum description).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private class GridCellLabelProvider extends CellLabelProvider {

		protected final int position;

		protected final DocumentTypeContentProvider provider;

		protected final ColumnMetadata metadata;
		
		private boolean isMapCol;

		private boolean isMapDescription;
		
		public GridCellLabelProvider(int position, DocumentTypeContentProvider contentProvider, ColumnMetadata metadata, boolean mapping, boolean isMapDesc) {
			this.position = position;
			this.provider = contentProvider;
			this.metadata = metadata;
			this.isMapCol = mapping;
			this.isMapDescription = isMapDesc;
		}

		@Override
		public void update(ViewerCell cell) {

			if (cell.getElement() instanceof SimpleRecord) {
				// Fake records are left without text or icons.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				if (isMapDescription) {
					// The description column reads the code from the column before it; a code that
					// is no constant name leaves elem as this column's own value, and an empty
					// code shows an empty cell.
					String val = ((SimpleRecord) cell.getElement()).get(position-1).toString();
					if (!val.isEmpty()) {
						try {
							elem = Enum.valueOf(getMappingClass(), val).getDescription();
						} catch (IllegalArgumentException ex) {
							 
						}  
					} else {
						elem = "";
					}
			    } else if (isMapCol) {
					// The lookup only tests the code: a non-empty value that is not a constant
					// name, for example a code removed from the enum, gets the error icon, and an
					// empty value gets none.
					String val = ((SimpleRecord) cell.getElement()).get(position).toString();
					cell.setImage(null);
					if (!val.isEmpty()) {
						try { 
							Enum.valueOf(getMappingClass(), val).getDescription();
						} catch (IllegalArgumentException ex) {
							cell.setImage(Images.get("icons/error.png"));
						}
					}
				}

				if (metadata.getDataType() == DataType.DATE) {
					// In date columns a non-empty String is shown as it is and any other value is
					// formatted as a date.
					if (elem != null && (elem instanceof String && elem != "")) {
						cell.setText((elem).toString());
					} else {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : ""); 
					}
				} else {
					cell.setText(elem != null ? elem.toString() : ""); 
				}

				if (position == 0) {
					if (position == 0) {
						// The first column carries the row state icon: touched is checked first,
						// so a touched row shows the pencil even if it is also deleted.
						if (provider.isTouched((SimpleRecord) cell.getElement())) {
							cell.setImage(Images.get("icons/pencil.png"));
						} else if (provider.isDeleted((SimpleRecord) cell
								.getElement())) {
							cell.setImage(Images.get("icons/cross.png"));
						} else {
							cell.setImage(null);
						}
					}
				}
			}
		}
	}

	private class ExtEditingSupport extends EditingSupport {
		private TextCellEditor tce;

		private int idxCol;

		private DocumentTypeContentProvider provider;

		private int nChars;

		public ExtEditingSupport(GridTableViewer viewer, int idxCol, DocumentTypeContentProvider provider, int nChars) {
			super(viewer);
			tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			this.idxCol = idxCol;
			this.provider = provider;
			this.nChars = nChars;
		}

		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord
					&& value instanceof String);
			String val = (String)value;
			// Writes through the provider rather than into the record, so the change counts toward
			// the provider's dirty state, then redraws the row.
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

	@SuppressWarnings("unchecked")
	private static class MapEditingSupport extends EditingSupport {
		private int idxCol;

		private DocumentTypeContentProvider provider;

		private final ComboBoxCellEditor cbce;

		public MapEditingSupport(GridTableViewer viewer, int idxCol, DocumentTypeContentProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			// Entry 0 is an empty string meaning no type, so the list is one longer than keys;
			// constants that implement WithDescription are listed as "NAME - description".
			String[] items = new String[keys.length + 1];
			items[0] = "";
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] instanceof WithDescription) {
					items[i+1] = keys[i].toString() + " - " + ((WithDescription) keys[i]).getDescription();
				} else {
					items[i+1] = keys[i].toString();
				}
			}
			cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY);
		}

		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord
					&& value instanceof Integer);
			int val = (Integer)value;
			// Index 0 stores an empty string and index n stores keys[n-1]: choosing entry 3 stores
			// the text of the third constant.
			provider.setValue(idxCol, (SimpleRecord) element, val > 0 ? keys[val-1].toString() : "");
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			String value = (String)((SimpleRecord)element).get(idxCol);
			// An empty code, or a code that is no constant name, selects entry 0; otherwise the
			// ordinal plus one matches the entry built for that constant.
			if (value.isEmpty()) {
				return 0;
			}
			try {
				return Enum.valueOf(getMappingClass(), value).ordinal() + 1 ;
			} catch (IllegalArgumentException ex) {
				return 0;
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

	/**
	 * Returns the same provider that the viewer uses as its content provider.
	 */
	public DocumentTypeContentProvider getProvider() {
		return provider;
	}

}
