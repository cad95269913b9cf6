/*
 * Shows article temperature rows in an editable Nebula grid, with edits and deletions held in the
 * content provider until the user saves. createPartControl builds the layout from XWT and
 * registers the column metadata in a fixed order, because label providers and editors reach cells
 * by hard-coded indexes 0 to 6. Each editor writes through provider.setValue and refreshes its
 * row. Delete only marks records, and Save calls persist and then reloads. New opens a dialog that
 * inserts on its own, so the grid is reloaded afterwards. The dirty flag and the close prompt both
 * read the provider.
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
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.formattedtext.BigDecimalFormatter;
import org.eclipse.nebula.widgets.formattedtext.FormattedTextCellEditor;
import org.eclipse.nebula.widgets.grid.Grid;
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

public class ArticlesTemperaturesExtensionView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.ArticlesTemperaturesExtension";
    public static final String CDARTIC = "FTPEX55F.CDARTIC";
    public static final String PRORIGA= "FTPEX55F.PRORIGA";
    public static final String ATTRIBUT = "FTPEX55F.ATTRIBUT";    
    public static final String UMTEMPER = "FTPEX55F.UMTEMPER";
    public static final String TPTEMPER = "FTPEX55F.TPTEMPER";
    public static final String TEMPERAT = "FTPEX55F.TEMPERAT";
    public static final String FOUND_FTPEX = "FOUND";
    
	/**
	 * Used twice: as the editor's input pattern and as the negative subpattern of the grid's
	 * display format, so both show at most four decimals.
	 */
	private static final String TEMP_FORMATTER = "-########0.####";

    private GridTableViewer viewer;
	
    private final ArticlesTemperaturesExtensionProvider provider = new ArticlesTemperaturesExtensionProvider();
    
	public void createPartControl(Composite parent) {
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());

		/*
		 * Grid
		 */
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
        Metadata metadata = provider.getMetadata();
        GridWrapper gw = new GridWrapper(viewer, metadata);
        
		// Each add appends, and the code below reads metadata.get(n) and record.get(n) with fixed
		// n: ATTRIBUT is 2, UMTEMPER 3, TPTEMPER 4, TEMPERAT 5. Reordering these adds would make
		// every column read another field.
		metadata.add(new ColumnMetadata("Articolo", CDARTIC, DataType.STRING, false, true, null, true, true, 150));
		metadata.add(new ColumnMetadata("Progressivo", PRORIGA, DataType.DECIMAL, false, true, null, true, true, 150));
        metadata.add(new ColumnMetadata("Attributo temperatura", ATTRIBUT, DataType.STRING, true, true, null, true, false, 130));
        // Position 2 is also the column that draws each row's pencil or cross status icon.
        gw.setLabelProvider(ATTRIBUT, new GridCellLabelProvider(2, provider, metadata.get(2)));
        gw.setEditor(ATTRIBUT, new EditingSupport(viewer) {
    		TextCellEditor tce;
    		{
    			// One editor instance is created on the grid and reused for every row of this
    			// column.
    			tce = new TextCellEditor(ArticlesTemperaturesExtensionView.this.viewer.getGrid(), SWT.NONE);
    		}

    		protected void setValue(Object element, Object value) {
    			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
    			String val = (String) value;
   				// The provider stores the value, and the update repaints the row so the label
   				// provider can show the changed-row icon.
   				provider.setValue(2, (SimpleRecord) element, val);
    			getViewer().update(element, null);
    		};
    		
    		protected Object getValue(Object element) {
    			Assert.isTrue(element instanceof SimpleRecord);
    			SimpleRecord record = (SimpleRecord) element;
    			return record.get(2);
    		};

    		// The length limit is set again each time, before the shared editor is handed out;
    		// this column allows 60 characters.
    		protected CellEditor getCellEditor(Object element) {
    			((Text) tce.getControl()).setTextLimit(60);
    			return tce;
    		};

    		protected boolean canEdit(Object element) {
    				return true;
    		};
    	});
    	
        metadata.add(new ColumnMetadata("Unità misura temperatura (UN/ECE Rec 20)", UMTEMPER, DataType.STRING, true, true, null, true, false, 237));    
        gw.setLabelProvider(UMTEMPER, new GridCellLabelProvider(3, provider, metadata.get(3)));
        gw.setEditor(UMTEMPER, new EditingSupport(viewer) {
    		TextCellEditor tce;
    		{
    			tce = new TextCellEditor(ArticlesTemperaturesExtensionView.this.viewer.getGrid(), SWT.NONE);
    		}

    		protected void setValue(Object element, Object value) {
    			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
    			String val = (String) value;
   				provider.setValue(3, (SimpleRecord) element, val);
    			getViewer().update(element, null);
    		};
    		
    		protected Object getValue(Object element) {
    			Assert.isTrue(element instanceof SimpleRecord);
    			SimpleRecord record = (SimpleRecord) element;
    			return record.get(3);
    		};

    		// Same pattern as the attribute column, but with a 20-character limit.
    		protected CellEditor getCellEditor(Object element) {
    			((Text) tce.getControl()).setTextLimit(20);
    			return tce;
    		};

    		protected boolean canEdit(Object element) {
    				return true;
    		};
    	});
        
        metadata.add(new ColumnMetadata("Tipo", TPTEMPER, DataType.STRING, true, true, null, false, false, 160));    
        // Records store this column as a 1-based code string, so "1" is shown as Temperatura and
        // "3" as Temperatura massima; the array order defines that mapping.
        String[] tipoValues = {"Temperatura", "Temperatura minima","Temperatura massima"};
        gw.setLabelProvider(TPTEMPER, new GridCellLabelProvider(4, provider, metadata.get(4), true,  tipoValues));
        gw.setEditor(TPTEMPER, new MapEditingSupport(viewer, 4 ,provider, tipoValues));

        metadata.add(new ColumnMetadata("Temperatura", TEMPERAT, DataType.DECIMAL, true, true, null, false, false, 90));    
        gw.setLabelProvider(TEMPERAT, new GridCellLabelProvider(5, provider, metadata.get(5)));
        gw.setEditor(TEMPERAT, new EditingSupport(viewer) {
    		FormattedTextCellEditor tce;
    		{
    			tce = new FormattedTextCellEditor(ArticlesTemperaturesExtensionView.this.viewer.getGrid(), SWT.NONE);
    		}
    		
    		protected void setValue(Object element, Object value) {
    			Assert.isTrue(element instanceof SimpleRecord);
    			// Unlike the text columns, the value is passed on without a type check; it is
    			// whatever the formatted editor returns.
    			provider.setValue(5, (SimpleRecord) element, value);
    			getViewer().update(element, null);
    		};
    		
    		protected Object getValue(Object element) {
    			Assert.isTrue(element instanceof SimpleRecord);
    			SimpleRecord record = (SimpleRecord) element;
				return record.get(5);
    		};

    		protected CellEditor getCellEditor(Object element) {
    			// A new formatter is installed each time the editor is requested, so the editor
    			// always uses TEMP_FORMATTER.
    			tce.setFormatter(new BigDecimalFormatter(TEMP_FORMATTER));
    			return tce;
    		};

    		protected boolean canEdit(Object element) {
    				return true;
    		};
    	});

    	// This column gets neither a label provider nor an editor; it only completes the metadata
    	// at index 6.
    	metadata.add(new ColumnMetadata("trovato", FOUND_FTPEX, DataType.BOOL, false, true, false, false, true, 10));    

    	// The provider is set only after all columns and editors are configured, so the first load
    	// already sees the full metadata.
    	viewer.setContentProvider(provider);

		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		Action newRecord = new NewAction();
		getViewSite().getActionBars().getToolBarManager().add(newRecord);

		Action delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);
		
		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		gw.apply("");
		ColumnSelectionEnabler.enableFor(viewer);
		gw.getTrackerManager().setOpen(true);
		// Rows are loaded only after the content provider, trackers and column selection are in
		// place.
		gw.reload();
	}

	
	
	/**
	 * Persists the provider's pending changes and then reloads, so the grid shows the database
	 * state after the save.
	 */
	private class SaveAction extends Action {
		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}

		public void run() {
			// Moving focus to the grid takes it from any open cell editor, so its pending value
			// reaches the provider before checkData and persist run.
			viewer.getControl().forceFocus();
			if (checkData()) {
				doSave(null);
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
			viewer.getControl().forceFocus();
			ricarica();
		}
	}

	private class NewAction extends Action {
		public NewAction() {
			setText("Nuovo");
			setToolTipText("Nuovo");
			setImageDescriptor(Images.getDescriptor("icons/newfile_wiz.gif"));

		}

		/**
		 * The dialog inserts the row into the database itself, so the grid is reloaded only on OK;
		 * on Cancel nothing changes.
		 */
		public void run() {
			ArticlesTemperaturesNewDialog newDialog = new ArticlesTemperaturesNewDialog(
					Display.getCurrent().getActiveShell(), ArticlesTemperaturesExtensionView.this.getProvider().getFiltroArticolo());
			newDialog.create();
			int returnCode = newDialog.open();
			if (returnCode == Dialog.OK) {
				ricarica();
			}
		}

	}

	private class DeleteAction extends Action {
		public DeleteAction() {
			setText("Elimina");
			setToolTipText("Elimina");
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		/**
		 * Records are only marked as deleted in the provider; nothing is removed until Save, and
		 * the update repaints the rows so the cross icon appears.
		 */
		public void run() {
			viewer.getControl().forceFocus();

			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			for (Object o : objs) {
				delete((SimpleRecord) o);
			}
			viewer.update(objs, null);
		}
	}

	
	@Override
	public void doSave(IProgressMonitor monitor) {
		ArticlesTemperaturesExtensionProvider cp = (ArticlesTemperaturesExtensionProvider)viewer.getContentProvider();
		cp.persist();
	}
	
	/**
	 * No validation is done here yet; SaveAction always proceeds to save.
	 */
	public boolean checkData() {
		return true;
	}
	
	private void delete(SimpleRecord record) {
		ArticlesTemperaturesExtensionProvider cp = (ArticlesTemperaturesExtensionProvider)viewer.getContentProvider();
		cp.addDeleted(record);
	}
	
	/**
	 * Left empty because isSaveAsAllowed returns false.
	 */
	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return ((ArticlesTemperaturesExtensionProvider)viewer.getContentProvider()).isDirty();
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
	 * Asks only when the provider has unsaved changes and maps the SWT button to the matching
	 * ISaveablePart2 code. With no changes, DEFAULT leaves the choice to the workbench.
	 */
	@Override
	public int promptToSaveOnClose () {
		ArticlesTemperaturesExtensionProvider cp = (ArticlesTemperaturesExtensionProvider)viewer.getContentProvider();
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(this.getTitle());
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
	 * Picks the cell text by checking in this order: date type, decimal type, coded map column,
	 * then plain toString. Null values become an empty string.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider {

		protected final int position;
		protected final ArticlesTemperaturesExtensionProvider provider;
		protected final ColumnMetadata metadata;
		
		protected final boolean isMap;
		protected final String[] mapValues;

		public GridCellLabelProvider(int position, ArticlesTemperaturesExtensionProvider provider, ColumnMetadata metadata) {
			this(position, provider, metadata, false, null);
		}
		
		public GridCellLabelProvider(int position, ArticlesTemperaturesExtensionProvider provider, ColumnMetadata metadata, boolean isMap, String[] mapValues) {
			super();
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.isMap = isMap;
			this.mapValues = mapValues;
		}
				
		@Override
		public void update(ViewerCell cell) {
			if (!(cell.getElement() instanceof SimpleRecord)) {
				return;
			}
			
			// Fake records are left blank, without text or icon.
			if (provider.isFakeRecord((SimpleRecord) cell.getElement())) {
				return;
			}
			
			Object elem = ((SimpleRecord) cell.getElement()).get(position);
			if (metadata.getDataType() == DataType.DATE) {
				// A date held as a string is shown as it is; any other non-null value goes through
				// localeDateFormat8.
				if(elem != null && elem instanceof String && elem != "") {
					cell.setText(elem.toString());
				}else {
					cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
				}
			} else
				if (metadata.getDataType() == DataType.DECIMAL) {
				// The separators are fixed whatever the default locale is. For example, 1234.56789
				// shows as "1234,5679" and -3.25 as "-3,25". The pattern has no grouping, so the
				// '.' grouping separator never appears.
				DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
				// fixed separators regardless of the default Locale
				otherSymbols.setGroupingSeparator('.');
				otherSymbols.setDecimalSeparator(',');
				DecimalFormat df = new DecimalFormat("########0.####;"+TEMP_FORMATTER, otherSymbols);
				cell.setText(elem != null ? df.format(elem) : "");
			} else
				if (isMap) {
					// Turns the stored 1-based code into its label: "2" gives mapValues[1],
					// "Temperatura minima".
					cell.setText(elem != null ? mapValues[Integer.parseInt(((String) elem))-1] : "");
			} else {
				cell.setText(elem != null ? elem.toString() : "");
			}

			// Only the attribute column carries the status icon. A touched record shows the pencil
			// even if it is also marked as deleted.
			if (position == 2) {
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
	
	/**
	 * Edits a coded column with a read-only combo. The combo uses 0-based indexes and records
	 * store 1-based code strings, so getValue subtracts one and setValue adds one.
	 */
	private static class MapEditingSupport extends EditingSupport {

		private int idxCol;
		private ArticlesTemperaturesExtensionProvider provider;

		private String[] values;
		private final ComboBoxCellEditor cbce;

		public MapEditingSupport(GridTableViewer viewer, int idxCol, ArticlesTemperaturesExtensionProvider provider,
				String[] values) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			this.values = values;
			cbce = new ComboBoxCellEditor(viewer.getGrid(), this.values, SWT.READ_ONLY);
		}
		
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord && value instanceof Integer);
			int val =  (Integer) value;
			// Combo index 2 is stored as "3".
			provider.setValue(idxCol, (SimpleRecord) element, String.valueOf(val+1));
			getViewer().update(element, null);
		};
		
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			String value = (String) ((SimpleRecord) element).get(idxCol);
			// A stored "3" selects combo index 2.
			return Integer.parseInt(value)-1;
		};

		protected CellEditor getCellEditor(Object element) {
			return cbce;
		};

		protected boolean canEdit(Object element) {
			return true;
		};
	};
	
	public ArticlesTemperaturesExtensionProvider getProvider() {
		return provider;
	}	
	
	/**
	 * Reloads the grid through the GridWrapper registered for this viewer.
	 */
	private void ricarica() {
		GridWrapper.get(viewer).reload();
	}

	/**
	 * The article filter set here is also passed to the new-row dialog, so new rows go to the
	 * article being shown.
	 */
	public void setInput(String articolo) {
		getProvider().setFiltroArticolo(articolo);
		ricarica();
	}
	
}
