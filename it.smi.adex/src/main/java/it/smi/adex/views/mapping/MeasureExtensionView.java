/*
 * Shows an editable grid of units of measure, with a code, a description and a third column
 * holding a code of up to 20 characters that the user can edit. One MeasureExtensionProvider
 * instance supplies the column metadata, serves as the viewer's content provider, takes edits and
 * deletions, and reports the dirty, touched and deleted state. createPartControl builds the
 * widgets from XWT, registers the columns in order and adds reload, delete and save toolbar
 * actions. Saving persists through the provider and then reloads the grid, and the ISaveablePart2
 * methods use the provider's dirty state to prompt on close.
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

public class MeasureExtensionView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.MeasureExtension"; //$NON-NLS-1$
	public static final String COD_UM = "COD_UM"; //$NON-NLS-1$
	public static final String DESC_UM = "DESC_UM"; //$NON-NLS-1$
	public static final String TABUNMI = "FTPEM55F.TABUNMI"; //$NON-NLS-1$
	public static final String FOUND_FTPEM = "FOUND"; //$NON-NLS-1$

	private GridTableViewer viewer;
	/**
	 * This one instance is passed to the label providers and the editor and is also set as content
	 * provider; doSave, delete, isDirty and promptToSaveOnClose cast getContentProvider() back to
	 * this type, so the two must stay the same object.
	 */
	private final MeasureExtensionProvider provider = new MeasureExtensionProvider();

	public MeasureExtensionView() {
	}

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		final Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		final Grid table = (Grid) XWT.findElementByName(context, "table");

		viewer = new GridTableViewer(table);
		Metadata metadata = provider.getMetadata();

		final GridWrapper gw = new GridWrapper(viewer, metadata);

		// Columns must be added in this order: the index given to each GridCellLabelProvider,
		// metadata.get(i) and record.get(i) all assume code is 0, description is 1 and the TABUNMI
		// code is 2.
		metadata.add(new ColumnMetadata("Unità di misura", COD_UM, DataType.STRING, false, true, null, true, false, 100));
		gw.setLabelProvider(COD_UM, new GridCellLabelProvider(0, provider, metadata.get(0)));

		metadata.add(new ColumnMetadata("Descrizione unità di misura", DESC_UM, DataType.STRING, false, true, null, true, false, 250));
		gw.setLabelProvider(DESC_UM, new GridCellLabelProvider(1, provider, metadata.get(1)));

		metadata.add(new ColumnMetadata("Codice UN/ECE Rec 20", TABUNMI, DataType.STRING, true, true, "", true, false, 200));
		gw.setLabelProvider(TABUNMI, new GridCellLabelProvider(2, provider, metadata.get(2)));
		// TABUNMI is the only column given an editor, and canEdit returns true for every row.
		gw.setEditor(TABUNMI, new EditingSupport(viewer) {
			TextCellEditor tce;

			{
				// One TextCellEditor is created in the instance initializer and reused for every
				// edited cell.
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}

			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String) value;
				// The value is written through the provider, not straight into the record, and the
				// row is then refreshed so its label provider redraws the row, including the
				// pencil icon on touched records.
				provider.setValue(2, (SimpleRecord) element, val);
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
				((Text) tce.getControl()).setTextLimit(20);
				// The 20-character limit is set on the shared Text control each time the editor is
				// requested, before it is returned.
				return tce;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});

		// FOUND_FTPEM gets metadata only, with no label provider or editor registered here.
		metadata.add(new ColumnMetadata("trovato", FOUND_FTPEM, DataType.BOOL, false, true, Boolean.valueOf(false), false, true, 10));

		viewer.setContentProvider(provider);

		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		
		Action delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);

		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		// Data is loaded by the reload at the end, after the wrapper is applied, column selection
		// is enabled and the tracker is opened.
		gw.apply("");
		ColumnSelectionEnabler.enableFor(viewer);
		gw.getTrackerManager().setOpen(true);
		gw.reload();
	}

	private class SaveAction extends Action {
		public SaveAction() {
			super();
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		public void run() {
			// Taking focus away from an open cell editor lets it apply its pending value to the
			// provider before the save reads it.
			viewer.getControl().forceFocus(); // per generare eventuali events
												// con il focus
			if (checkData()) {
				doSave(null);

				GridWrapper.get(viewer).reload();
			}
		}
	}

	private class ReloadAction extends Action {
		public ReloadAction() {
			super();
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		public void run() {
			viewer.getControl().forceFocus(); // per generare eventuali events
												// con il focus

			ricarica();
		}
	}

	private class DeleteAction extends Action {
		public DeleteAction() {
			super();
			setText("Elimina");
			setToolTipText("Elimina");
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		public void run() {
			viewer.getControl().forceFocus(); // per generare eventuali events
												// con il focus

			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();

			// The selection is copied to an array and each record goes to provider.addDeleted;
			// update then redraws those rows so the label provider can show the cross icon for
			// deleted records.
			Object[] objs = ss.toArray();
			for (Object o : objs) {
				delete((SimpleRecord) o);
			}
			viewer.update(objs, null);
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		MeasureExtensionProvider cp = (MeasureExtensionProvider) viewer.getContentProvider();


		// The monitor argument is not used, and SaveAction passes null.
		cp.persist();

	}

	public boolean checkData() {
		return true;
	}

	private void delete(SimpleRecord record) {
		MeasureExtensionProvider cp = (MeasureExtensionProvider) viewer.getContentProvider();
		cp.addDeleted(record);
	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public boolean isDirty() {
		return ((MeasureExtensionProvider) viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Returning true makes the workbench call promptToSaveOnClose when the part is closed.
		return true;
	}

	@Override
	public void setFocus() {

	}

	@Override
	public int promptToSaveOnClose() {
		MeasureExtensionProvider cp = (MeasureExtensionProvider) viewer.getContentProvider();

		// The dialog appears only when the provider is dirty; the three SWT buttons map one to one
		// onto the ISaveablePart2 answers, and any other result, or a clean provider, returns
		// DEFAULT.
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			switch (mb.open()) {
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			case SWT.YES:
				return ISaveablePart2.YES;
			}

		}
		return ISaveablePart2.DEFAULT;
	}

	/**
	 * Renders one column, chosen by position, from a SimpleRecord. With isMap the value is read as
	 * a 1-based index string, so "2" shows mapValues[1]; the constructor used in this view sets
	 * isMap to false.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider {

		protected final int position;
		protected final MeasureExtensionProvider provider;
		protected final ColumnMetadata metadata;
		protected final boolean isMap;
		protected final String[] mapValues;

		public GridCellLabelProvider(int position, MeasureExtensionProvider provider, ColumnMetadata metadata) {
			this(position, provider, metadata, false, null);
		}

		public GridCellLabelProvider(int position, MeasureExtensionProvider provider, ColumnMetadata metadata, boolean isMap,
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
				// Records the provider reports as fake are left blank, with no text or icon.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
					return;
				}
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				if (metadata.getDataType() == DataType.DATE) {
					// For date columns a String value is shown as it is; any other non-null value
					// goes through localeDateFormat8.
					if (elem != null && elem instanceof String && elem != "") {
						cell.setText(elem.toString());
					} else {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : ""); //$NON-NLS-1$;
					}
				} else if (metadata.getDataType() == DataType.DECIMAL) {
					// Decimals use a comma as the decimal separator and show at most four fraction
					// digits; the pattern has no grouping, so for example -3.14159 displays as
					// "-3,1416".
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
					otherSymbols.setGroupingSeparator('.');
					otherSymbols.setDecimalSeparator(',');
					DecimalFormat df = new DecimalFormat("########0.####;-########0.####", otherSymbols);
					cell.setText(elem != null ? df.format(elem) : ""); //$NON-NLS-1$;
				} else if (isMap) {
					int index = Integer.parseInt((String) elem) - 1;
					cell.setText(elem != null ? mapValues[index] : ""); //$NON-NLS-1$;
				} else {
					cell.setText(elem != null ? elem.toString() : ""); //$NON-NLS-1$;
				}
				// Only the first column carries the status icon, and touched takes precedence over
				// deleted when both apply.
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

	public MeasureExtensionProvider getProvider() {
		return provider;
	}

	/**
	 * Reloads through the GridWrapper bound to the viewer, the same wrapper that SaveAction
	 * reloads.
	 */
	private void ricarica() {
		GridWrapper.get(viewer).reload();
	}
}
