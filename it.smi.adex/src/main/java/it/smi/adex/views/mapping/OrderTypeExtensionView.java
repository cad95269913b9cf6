/*
 * Workbench view that lists order types with one editable extra code per row, backed by an
 * OrderTypeExtensionProvider that tracks pending inserts, updates and deletes. createPartControl
 * fills the provider's own metadata with four columns whose order fixes the record positions 0 to
 * 3 that the label providers, the editor and the provider's setValue and persist all index by
 * number. Edits and deletions only mark rows in the provider; nothing reaches the database until
 * Save calls persist. The dirty state shown by the workbench and the close prompt both read the
 * provider's sets.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Images;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.ColumnSelectionEnabler;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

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
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class OrderTypeExtensionView extends ViewPart implements ISaveablePart2 {
	public static final String ID = "it.smi.adex.v.OrderTypeExtension";

	public static final String COD_TPOR = "COD_TPOR";
	public static final String DESC_TPOR = "DESC_TPOR";

	/**
	 * Qualified with the table alias, unlike the two calculated columns above, which the provider
	 * registers under these bare names.
	 */
	public static final String TABUNGO = "FTPEN55F.TABUNGO";

	/**
	 * Must equal the calculated field key in the provider, whose setValue reads this column as a
	 * Boolean to choose between the insert and update sets.
	 */
	public static final String FOUND_FTPEN = "FOUND";

	private GridTableViewer viewer;
	/**
	 * Created with the view, so the provider's table references and SQL text are built before
	 * createPartControl runs.
	 */
	private final OrderTypeExtensionProvider provider = new OrderTypeExtensionProvider();

	private class SaveAction extends Action {

		public SaveAction() {
			super();
			this.setText("Salva");
			this.setToolTipText("Salva");
			this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run() {
			// Moving focus to the grid closes any open cell editor first, so its value goes
			// through setValue before the provider's state is read.
			viewer.getControl().forceFocus();
			if (checkData()) {
				// The monitor is unused by doSave. If persist throws, the reload below is skipped
				// and the unsaved sets stay pending.
				doSave(null);

				GridWrapper gw = GridWrapper.get(viewer);
				// Reloading after the save makes the grid show the stored rows, including the
				// FOUND flag of rows just inserted.
				gw.reload();
			}
		}
	}

	private class ReloadAction extends Action {

		public ReloadAction() {
			super();
			this.setText("Ricarica");
			this.setToolTipText("Ricarica");
			this.setImageDescriptor(Images
					.getDescriptor("icons/arrow_refresh.png")); //$NON-NLS-1$
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			ricarica();
		}
	}

	private class DeleteAction extends Action {

		public DeleteAction() {
			super();
			this.setText("Elimina");
			this.setToolTipText("Elimina");
			this.setImageDescriptor(Images.getDescriptor("icons/trash.gif")); //$NON-NLS-1$
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			IStructuredSelection ss = (IStructuredSelection) viewer
					.getSelection();
			// Deleted rows stay visible until the next reload; they are only marked in the
			// provider.
			Object[] objs = ss.toArray();
			for (Object o : objs) {
				delete((SimpleRecord) o);
			}
			// Null properties refresh the whole row, so column 0 picks up the cross icon.
			viewer.update(objs, null);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void createPartControl(Composite parent) {
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());

		Grid table = (Grid) XWT.findElementByName(context, "table"); //$NON-NLS-1$
		viewer = new GridTableViewer(table);

		// The provider's own Metadata instance, so the columns added below are the ones its
		// setValue looks up by position.
		Metadata metadata = provider.getMetadata();
		GridWrapper gw = new GridWrapper(viewer, metadata);

		metadata.add(new ColumnMetadata("Tipo ordine", COD_TPOR, DataType.STRING,
				false, true, null, true, false, 100));
		// Position 0 must be the order type code: persist binds record index 0 as the key for
		// insert, update and delete.
		gw.setLabelProvider(COD_TPOR, new GridCellLabelProvider(0, provider,
				metadata.get(0)));

		metadata.add(new ColumnMetadata("Descrizione tipo ordine", DESC_TPOR,
				DataType.STRING, false, true, null, true, false, 250));
		gw.setLabelProvider(DESC_TPOR, new GridCellLabelProvider(1, provider,
				metadata.get(1)));

		// Position 2 holds the value persist writes; the editor below passes this index to the
		// provider.
		metadata.add(new ColumnMetadata("Tipo ordine UN CL 1001", TABUNGO,
				DataType.STRING, true, true, "", true, false, 200));
		gw.setLabelProvider(TABUNGO, new GridCellLabelProvider(2, provider,
				metadata.get(2)));

		gw.setEditor(TABUNGO, new EditingSupport(viewer) {

			TextCellEditor tce;

			{
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}

			@Override
			protected void setValue(Object element, Object value) {

				Assert.isTrue(element instanceof SimpleRecord
						&& (value instanceof String));
				String val = (String) value;
				// Index 2 is hard-coded; it must match the position of the TABUNGO column added
				// above.
				provider.setValue(2, (SimpleRecord) element, val);
				// Refreshes the row so the pencil or cross on column 0 reflects the new pending
				// state.
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return record.get(2);
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text) tce.getControl()).setTextLimit(40);
				return tce;
			}

			@Override
			protected boolean canEdit(Object element) {
				// Every row is editable, including rows marked for deletion; editing a row whose
				// FOUND is true takes it out of the deleted set again.
				return true;
			}
		});

		// Position 3, the calculated FOUND flag; it is not edited and not written by persist.
		metadata.add(new ColumnMetadata("trovato", FOUND_FTPEN, DataType.BOOL, false,
				true, false, false, true, 10));

		// The provider's getElements returns its loaded records, whatever the input object is.
		viewer.setContentProvider(provider);

		Action reload = new ReloadAction();
		this.getViewSite().getActionBars().getToolBarManager().add(reload);

		Action delete = new DeleteAction();
		this.getViewSite().getActionBars().getToolBarManager().add(delete);

		Action save = new SaveAction();
		this.getViewSite().getActionBars().getToolBarManager().add(save);

		gw.apply("");

		ColumnSelectionEnabler.enableFor(viewer);
		gw.getTrackerManager().setOpen(true);

		gw.reload();
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Same object as the provider field, set as content provider in createPartControl.
		OrderTypeExtensionProvider cp = (OrderTypeExtensionProvider) viewer
				.getContentProvider();
		cp.persist();
	}

	public boolean checkData() {
		// Always true, so Save never stops here.
		return true;
	}

	/**
	 * @param record
	 *            record to delete.
	 */
	private void delete(SimpleRecord record) {
		OrderTypeExtensionProvider cp = (OrderTypeExtensionProvider) viewer
				.getContentProvider();
		cp.addDeleted(record);
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		// Needs createPartControl to have run, since viewer is assigned there.
		return ((OrderTypeExtensionProvider) viewer.getContentProvider())
				.isDirty();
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
	public int promptToSaveOnClose() {
		OrderTypeExtensionProvider cp = (OrderTypeExtensionProvider) viewer
				.getContentProvider();
		// When nothing is pending, DEFAULT is returned without asking; any button outside the
		// three also falls through to DEFAULT.
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(),
					SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			switch (mb.open()) {
			case SWT.YES:
				return ISaveablePart2.YES;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			default:
				break;
			}
		}

		return ISaveablePart2.DEFAULT;
	}

	/**
	 * Renders the value at one record position as text, and for position 0 also the row's
	 * pending-change icon.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider {

		protected final int position;
		protected final OrderTypeExtensionProvider provider;
		protected final ColumnMetadata metadata;
		protected final boolean isMap;
		protected final String[] mapValues;

		public GridCellLabelProvider(int position,
				OrderTypeExtensionProvider provider, ColumnMetadata metadata) {
			this(position, provider, metadata, false, null);
		}

		public GridCellLabelProvider(int position,
				OrderTypeExtensionProvider provider,
				ColumnMetadata metadata, boolean isMap,
				String[] mapValues) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;

			this.isMap = isMap;
			this.mapValues = mapValues;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Records the provider reports as fake are left blank.
				if (provider
						.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				Object elem = ((SimpleRecord) cell.getElement())
						.get(position);
				if (metadata.getDataType() == DataType.DATE) {
					if (elem != null
							&& (elem instanceof String && elem != "")) {
						cell.setText(elem.toString());
					} else {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8
								.format(elem) : ""); //$NON-NLS-1$
					}
				} else if (metadata.getDataType() == DataType.DECIMAL) {
					// The pattern has no grouping, so only the decimal comma shows, with up to
					// four fraction digits: 1234.5 becomes "1234,5" and -3.25 becomes "-3,25".
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
							Locale.getDefault());
					otherSymbols.setGroupingSeparator('.');
					otherSymbols.setDecimalSeparator(',');
					DecimalFormat df = new DecimalFormat(
							"########0.####;-########0.####", otherSymbols);
					cell.setText(elem != null ? df.format(elem) : ""); //$NON-NLS-1$
				} else {
					if (isMap) {
						// Map values are 1-based strings, so "2" selects mapValues[1]; every
						// provider in this view uses the three-argument constructor, so isMap is
						// false here.
						int index = Integer.parseInt((String) elem) - 1;
						cell.setText(elem != null ? mapValues[index] : "");
					} else {
						cell.setText(elem != null ? elem.toString() : ""); //$NON-NLS-1$
					}
				}

				if (position == 0) {
					// Touched is checked first, so a record in the deleted set that is also
					// pending insert or update shows the pencil.
					if (provider
							.isTouched((SimpleRecord) cell.getElement())) {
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

	public OrderTypeExtensionProvider getProvider() {
		return provider;
	}

	/**
	 * Reloads without saving first; pending changes are not written here.
	 */
	private void ricarica() {
		GridWrapper gw = GridWrapper.get(viewer);
		gw.reload();
	}
}
