/*
 * Binds a GridTableViewer to its Metadata and a QueryColumnTrackerManager, and stores itself in
 * the grid's data so the static get methods can recover the wrapper from a viewer or grid. Records
 * load lazily: scrolling, arrow or page-down keys and reload() keep asking the content provider to
 * fetch while the bottom visible row is a placeholder record. Callers register editors and label
 * providers by field name, then call apply(), which builds the columns from metadata, attaches
 * those objects or a default GridCellLabelProvider, installs renderers and adds an export menu
 * item.
 */
package it.smi.adex.widgets;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.utils.NotifierManager;
import it.smi.adex.widgets.grid.export.GridExportDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.jface.gridviewer.GridViewerColumn;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridColumnGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Classe che mantiene insieme una tabella con il suo contentprovider ed un tracker del layout delle colonne.
 */
public class GridWrapper
{
	//
	// Members
	//
	final GridTableViewer viewer;
	/**
	 * Tracker positions depend on column layout, so grid resizes, horizontal scrolling and column
	 * resizes all call repositionTrackers.
	 */
	private final QueryColumnTrackerManager trackerManager;
	private final Metadata metadata;
	/**
	 * Sparse lists indexed by metadata column index; null means no custom editor or provider, and
	 * they are read only by apply().
	 */
	private final ArrayList<EditingSupport> editors = new ArrayList<EditingSupport>();
	private final ArrayList<CellLabelProvider> providers = new ArrayList<CellLabelProvider>();

	public GridWrapper(GridTableViewer viewer, Metadata metadata)
	{
		this.viewer = viewer;
		Grid grid = viewer.getGrid();
		// The key "__WRAPPER" is what both static get methods read back.
		grid.setData("__WRAPPER", this);
		trackerManager = new QueryColumnTrackerManager(viewer);
		this.metadata = metadata;
		grid.addControlListener(new ControlAdapter()
		{
			@Override
			public void controlResized(ControlEvent e)
			{
				getTrackerManager().repositionTrackers();
			}
		});
		grid.getVerticalScrollBarProxy().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Fetches repeatedly until the bottom visible row is a real record or lies past
				// the record count, then refreshes once only if something was fetched.
				boolean fetched = false;
				int bottom = viewer.getGrid().getBottomIndex();
				while (bottom < getProvider().getRecordCount() && getProvider().isFakeRecord(bottom))
				{
					getProvider().fetch();
					fetched = true;
				}
				if (fetched)
					viewer.refresh();
			}
		});
		grid.getHorizontalScrollBarProxy().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				getTrackerManager().repositionTrackers();
			}
		});
		grid.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Only downward keys trigger loading, and each key press fetches at most once.
				if (e.keyCode == SWT.PAGE_DOWN || e.keyCode == SWT.ARROW_DOWN)
				{
					// Controlla se per caso siamo arrivati in fondo alla tabella
					if (getProvider().isFakeRecord(grid.getBottomIndex()))
					{
						getProvider().fetch();
						viewer.refresh();
					}
				}
			}
		});
	}

	public QueryColumnTrackerManager getTrackerManager()
	{
		return trackerManager;
	}

	public static GridWrapper get(GridTableViewer viewer)
	{
		return (GridWrapper) viewer.getGrid().getData("__WRAPPER");
	}

	public static GridWrapper get(Grid grid)
	{
		return (GridWrapper) grid.getData("__WRAPPER");
	}

	public GridTableViewer getViewer()
	{
		return viewer;
	}

	public GenericsContentProvider getProvider()
	{
		return (GenericsContentProvider) viewer.getContentProvider();
	}

	public void reload()
	{
		reload(false);
	}

	/**
	 * Scrolls to the top, then passes a new timestamp as input, so the input always differs and
	 * the viewer rebuilds. It then fills the visible area by fetching until the bottom row is
	 * real. The fill loop is skipped on an empty grid, and selecting row 0 is optional.
	 */
	public void reload(boolean selectFirstRecord)
	{
		viewer.getGrid().setTopIndex(0);
		viewer.setInput(System.currentTimeMillis()); // forza viewer.refresh
		GenericsContentProvider gcp = (GenericsContentProvider) viewer.getContentProvider();
		if (viewer.getGrid().getItemCount() > 0)
			while (gcp.isFakeRecord(viewer.getGrid().getBottomIndex()))
			{
				gcp.fetch();
				viewer.refresh();
			}
		NotifierManager.newsChecker();
		if (selectFirstRecord)
			viewer.getGrid().setSelection(0);
	}

	public void setEditor(String fullfieldName, EditingSupport support)
	{
		// Unknown field names are ignored. The list is padded with nulls up to the index; for
		// example, index 3 on an empty list adds four nulls and then sets slot 3.
		int index = metadata.getMetadataIndex(fullfieldName);
		if (index < 0)
			return;
		while (editors.size() <= index)
			editors.add(null);
		editors.set(index, support);
	}
	/**
	 * Also pads the list, and returns null both for unknown fields and for fields without an
	 * editor.
	 */
	public EditingSupport getEditor(String fullfieldName)
	{
		int index = metadata.getMetadataIndex(fullfieldName);
		if (index < 0)
			return null;
		while (editors.size() <= index)
			editors.add(null);
		return editors.get(index);
	}
	public void setLabelProvider(String fullfieldName, CellLabelProvider support)
	{
		int index = metadata.getMetadataIndex(fullfieldName);
		if (index < 0)
			return;
		while (providers.size() <= index)
			providers.add(null);
		providers.set(index, support);
	}
	public CellLabelProvider getLabelProvider(String fullfieldName)
	{
		int index = metadata.getMetadataIndex(fullfieldName);
		if (index < 0)
			return null;
		while (providers.size() <= index)
			providers.add(null);
		return providers.get(index);
	}

	/**
	 * Builds columns with no column groups.
	 */
	public void apply(String appl) // per colorare maturati
	{
		apply(appl, null);
	}

	/**
	 * Workfield columns get no grid column, but i still follows the metadata index, so registered
	 * editors and providers stay aligned. A new group starts when column i's group name differs
	 * from column i-1's or i-1 has none; for example, with {2:"X", 3:"X", 5:"X"}, columns 2 and 3
	 * share one group and 5 starts another. Each call adds another export menu item.
	 */
	public void apply(String appl, Map<Integer,String> groupMap) // per colorare maturati
	{
		List<ColumnMetadata> cms = metadata.getColumns();
		GenericsContentProvider gcp = (GenericsContentProvider) viewer.getContentProvider();
		GridColumnGroup gcg = null;
		GridColumn gc = null;
		GridViewerColumn tvc = null;
		for (int i = 0; i < cms.size(); i++)
		{
			ColumnMetadata cm = cms.get(i);
			if (!cm.isWorkfield())
			{
				if (Objects.nonNull(groupMap) &&  groupMap.containsKey(i)) {
					if ( !groupMap.containsKey(i-1) || !groupMap.get(i).equals(groupMap.get(i-1)) ) {
						gcg = new GridColumnGroup(viewer.getGrid(),SWT.NONE);
						gcg.setText(groupMap.get(i));
					}
					// BOOL editor columns are created as centred check columns, both inside and
					// outside groups.
					gc = new GridColumn(gcg,cm.getCellEditorType() == DataType.BOOL ? SWT.CHECK | SWT.CENTER : SWT.NONE);
					tvc = new GridViewerColumn(viewer,gc);
				} else {
					tvc = new GridViewerColumn(viewer,cm.getCellEditorType() == DataType.BOOL ? SWT.CHECK | SWT.CENTER : SWT.NONE);
					gc = tvc.getColumn();
				}

				ColumnMetadata.set(cm, gc);
				gc.setText(cm.getTitle());
				gc.setWidth(cm.getColumnWidth());
				// Falls back to a GridCellLabelProvider that carries the appl code, which chooses
				// its icon and colouring behaviour.
				tvc.setLabelProvider(i < providers.size() && providers.get(i) != null ? providers.get(i) : new GridCellLabelProvider(i, gcp, cm, appl));
				if (i < editors.size() && editors.get(i) != null)
					tvc.setEditingSupport(editors.get(i));
			}
		}
		ControlAdapter ctrlAdapt = new ControlAdapter()
		{
			public void controlResized(ControlEvent e)
			{
				GridColumn column = (GridColumn) e.widget;
				// The wrapper is found from the column's parent grid, so one adapter instance
				// serves every column.
				GridWrapper.get(column.getParent()).getTrackerManager().repositionTrackers();
			}
		};
		// Renderers and the resize listener go on every column in the grid, including any added
		// before this call.
		for (GridColumn gridColumn : viewer.getGrid().getColumns())
		{
			gridColumn.setHeaderRenderer(new ColumnHeaderRenderer());
			gridColumn.setCellRenderer(new CellRenderer());
			gridColumn.addControlListener(ctrlAdapt);
		}
		
		// Creates a popup menu only if the control has none, so an existing menu keeps its items
		// and gains the export entry.
		if (viewer.getControl().getMenu() == null)
			viewer.getControl().setMenu(new Menu(viewer.getControl()));

		Menu menuPopup = viewer.getControl().getMenu();
		MenuItem popupSel = new MenuItem(menuPopup, SWT.NONE);

		popupSel.setText(Messages.esportadati);
		popupSel.setImage(Images.get("icons/export.gif"));

		popupSel.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{				
				GridExportDialog ed = new GridExportDialog(GridWrapper.this, false);
				ed.open();
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
	}

	public GridColumn getColumnByFieldName(String fieldName)
	{
		int index = getColumnIndexByFieldName(fieldName);
		// The grid column is found through the metadata stored on each column. Unknown names return null.
		if (index >= 0)
			return viewer.getGrid().getColumns()[index];
		return null;
	}

	/**
	 * Toolbar or menu action that opens the same export dialog as the popup item; its ID is the
	 * localized label text.
	 */
	public static class ExportAllData extends Action
	{
		public static final String ID = Messages.esportadati;
		GridWrapper grid;

		public ExportAllData(GridWrapper gridWrapper)
		{
			grid = gridWrapper;
		}

		public void run()
		{				
			GridExportDialog ed = new GridExportDialog(grid, false);
			ed.open();
		}

		public String getId()
		{
			return ID;
		}

		@Override
		public ImageDescriptor getImageDescriptor()
		{
			return Images.getDescriptor("icons/export.gif");
		}
	}

	/**
	 * Compares full field names ignoring case. The result is a grid column position, which can
	 * differ from the metadata index when apply() skipped workfields. Returns -1 when no column
	 * matches.
	 */
	public int getColumnIndexByFieldName(String fieldName)
	{
		for (int i = 0; i < viewer.getGrid().getColumns().length; i++)
		{
			ColumnMetadata md = (ColumnMetadata) viewer.getGrid().getColumns()[i].getData("__METADATA");
			if (md.getFullFieldName().equalsIgnoreCase(fieldName))
				return i;
		}
		return -1;

	}
}
