/*
 * Shows an editable grid that pairs each packing code and description with a 60-character UN/ECE
 * Rec 21 packing code, backed by one PackingExtensionProvider. That provider serves as the content
 * provider, the target of the label providers and the editor, and the holder of touched and
 * deleted state. createPartControl builds columns whose order must match record indices 0 to 2,
 * then adds reload, delete and save toolbar actions and loads the data. Save, dirty checks and the
 * close prompt all read or flush the same provider.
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

public class PackingExtensionView extends ViewPart implements ISaveablePart2
{
	private GridTableViewer viewer;
	/**
	 * Single provider instance shared by the viewer, every label provider, the editor and
	 * getProvider, so edits and deletions are tracked in one place.
	 */
	private final PackingExtensionProvider provider = new PackingExtensionProvider();

	public static final String ID = "it.smi.adex.v.PackingExtension";

	public static final String COD_IMBALLO = "SPANA00F.CDIMSP";
	public static final String DESC_IMBALLO = "SPANA00F.DSARSP";
	public static final String CDIMBPA = "FTPEB55F.CDIMBPA";
	public static final String FOUND_FTPEB = "FOUND";

	public PackingExtensionView()
	{
	}

	public void createPartControl(Composite parent)
	{
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);

		Metadata metadata = provider.getMetadata();
		GridWrapper gw = new GridWrapper(viewer, metadata);

		// Each label provider reads metadata.get(n) right after the add, so the columns must be
		// added in this order for record index n to line up with column n.
		metadata.add(new ColumnMetadata("Imballo", COD_IMBALLO, DataType.STRING, false, true, null, true, false, 70));
		gw.setLabelProvider(COD_IMBALLO, new GridCellLabelProvider(0, provider, metadata.get(0)));

		metadata.add(new ColumnMetadata("Descrizione imballo", DESC_IMBALLO, DataType.STRING, false, true, null, true, false,
				300));
		gw.setLabelProvider(DESC_IMBALLO, new GridCellLabelProvider(1, provider, metadata.get(1)));

		metadata.add(new ColumnMetadata("Imballo codifica UN/ECE Rec 21", CDIMBPA, DataType.STRING, true, true, "", true,
				false, 250));
		gw.setLabelProvider(CDIMBPA, new GridCellLabelProvider(2, provider, metadata.get(2)));
		// Only the CDIMBPA column is editable; canEdit returns true for every row.
		gw.setEditor(CDIMBPA, new EditingSupport(viewer)
		{
			TextCellEditor tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);

			@Override
			protected void setValue(Object element, Object value)
			{
				// The text editor only yields Strings, so any other value or element type trips
				// the assertion before the provider is touched.
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);

				String val = (String) value;
				// The provider records the change on the row and its tracking state; update with
				// null properties then redraws the whole row, so the edit-state icon in column 0
				// refreshes too.
				provider.setValue(2, (SimpleRecord) element, val);
				getViewer().update(element, null);
			}

			@Override
			protected Object getValue(Object element)
			{
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord) element;
				return record.get(2);
			}

			@Override
			protected CellEditor getCellEditor(Object element)
			{
				((Text) tce.getControl()).setTextLimit(60);
				return tce;
			}

			@Override
			protected boolean canEdit(Object element)
			{
				return true;
			}
		});

		// Extra BOOL column at index 3 with no label provider; the grid gets no visible renderer
		// for it here.
		metadata.add(new ColumnMetadata("trovato", FOUND_FTPEB, DataType.BOOL, false, true, false, false, true, 10));

		viewer.setContentProvider(provider);

		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		Action delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);

		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		// Runs only after all metadata, the content provider and the actions are in place, so the
		// wrapper sees the complete column set before the first reload.
		gw.apply("");
		ColumnSelectionEnabler.enableFor(viewer);

		gw.getTrackerManager().setOpen(true);
		gw.reload();
	}

	private class SaveAction extends Action
	{
		public SaveAction()
		{
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		@Override
		public void run()
		{
			// Moving focus off any open cell editor lets its pending value be applied before the
			// save reads the provider.
			viewer.getControl().forceFocus();

			// checkData always returns true here, so every click saves and then reloads from the
			// database, which drops the edit-state icons.
			if (checkData())
			{
				doSave(null);
				GridWrapper.get(viewer).reload();
			}
		}
	}

	private class ReloadAction extends Action
	{
		public ReloadAction()
		{
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run()
		{
			viewer.getControl().forceFocus();
			ricarica();
		}
	}

	private class DeleteAction extends Action
	{
		public DeleteAction()
		{
			setText("Elimina");
			setToolTipText("Elimina");
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		@Override
		public void run()
		{
			viewer.getControl().forceFocus();

			// Selected rows are only marked as deleted in the provider, not removed from the grid.
			// update redraws them so they show the cross icon until the next save or reload; an
			// empty selection does nothing.
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			for (Object o : objs)
				delete((SimpleRecord) o);
			viewer.update(objs, null);
		}
	}

	/**
	 * The monitor is not used; SaveAction passes null. The provider decides what, if anything, to
	 * write.
	 */
	public void doSave(IProgressMonitor monitor)
	{
		PackingExtensionProvider cp = (PackingExtensionProvider) viewer.getContentProvider();
		cp.persist();
	}

	public boolean checkData()
	{
		return true;
	}

	private void delete(SimpleRecord record)
	{
		PackingExtensionProvider cp = (PackingExtensionProvider) viewer.getContentProvider();
		cp.addDeleted(record);
	}

	@Override
	public void doSaveAs()
	{
	}

	public boolean isDirty()
	{
		return ((PackingExtensionProvider) viewer.getContentProvider()).isDirty();
	}

	public boolean isSaveAsAllowed()
	{
		return false;
	}

	public boolean isSaveOnCloseNeeded()
	{
		return true;
	}

	public void setFocus()
	{
	}

	/**
	 * Asks only when the provider is dirty. Any dialog result other than the three listed, and any
	 * clean state, falls through to DEFAULT.
	 */
	public int promptToSaveOnClose()
	{
		PackingExtensionProvider cp = (PackingExtensionProvider) viewer.getContentProvider();
		if (cp.isDirty())
		{
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(this.getTitle());
			mb.setMessage("Il contenuto è stato modificato. Salvare?");
			switch (mb.open())
			{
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
	 * Turns the value at a fixed record index into cell text. Only the first column also shows an
	 * edit-state icon.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider
	{
		protected final int position;
		protected final PackingExtensionProvider provider;
		protected final ColumnMetadata metadata;
		protected final boolean isMap;
		protected final String[] mapValues;

		public GridCellLabelProvider(int position, PackingExtensionProvider provider, ColumnMetadata metadata)
		{
			this(position, provider, metadata, false, null);
		}

		public GridCellLabelProvider(int position, PackingExtensionProvider provider, ColumnMetadata metadata, boolean isMap, String[] mapValues)
		{
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.isMap = isMap;
			this.mapValues = mapValues;
		}

		@Override
		public void update(ViewerCell cell)
		{
			if (cell.getElement() instanceof SimpleRecord)
			{
				// Fake records are skipped entirely, so their cells keep whatever text and image
				// they already had.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;

				Object elem = ((SimpleRecord) cell.getElement()).get(position);

				if (metadata.getDataType() == DataType.DATE)
				{
					if (elem != null && elem instanceof String && elem != "")
					{
						cell.setText(elem.toString());
					}
					else
					{
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
					}
				}
				else if (metadata.getDataType() == DataType.DECIMAL)
				{
					// Decimals get ',' as separator and up to four fraction digits with no
					// grouping in the pattern. For example, 1234.5 shows as "1234,5" and -0.123456
					// as "-0,1235".
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
					otherSymbols.setGroupingSeparator('.');
					otherSymbols.setDecimalSeparator(',');

					DecimalFormat df = new DecimalFormat("########0.####;-########0.####", otherSymbols);
					cell.setText(elem != null ? df.format(elem) : "");
				}
				else if (isMap)
				{
					int index = Integer.parseInt((String) elem) - 1;
					cell.setText(elem != null ? mapValues[index] : "");
				}
				else
				{
					// All three columns built in this view are STRING, so they take this branch;
					// null shows as an empty cell.
					cell.setText(elem != null ? elem.toString() : "");
				}

				if (position == 0)
				{
					// A touched record shows the pencil even if it is also marked deleted, because
					// the touched check comes first.
					if (provider.isTouched((SimpleRecord) cell.getElement()))
						cell.setImage(Images.get("icons/pencil.png"));
					else if (provider.isDeleted((SimpleRecord) cell.getElement()))
						cell.setImage(Images.get("icons/cross.png"));
					else
						cell.setImage(null);
				}
			}
		}
	}

	public PackingExtensionProvider getProvider()
	{
		return provider;
	}

	private void ricarica()
	{
		GridWrapper.get(viewer).reload();
	}
}
