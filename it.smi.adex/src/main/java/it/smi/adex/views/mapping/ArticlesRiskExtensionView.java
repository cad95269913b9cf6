/*
 * Shows article rows in an editable Nebula grid inside an Eclipse view, and keeps the grid's
 * columns, cell editors and label providers in step with one shared ArticlesRiskExtensionProvider.
 * Columns are appended to the provider's metadata in a fixed order, and each editor and label
 * provider reads and writes the record slot whose index matches that order: 0 and 1 are read-only,
 * 2 to 7 are editable text, and 8 is a boolean column. Edits and deletions go through the
 * provider, which also serves as the viewer's content provider and reports the dirty state.
 * Toolbar actions reload, open a creation dialog, mark the selected rows as deleted, or persist
 * and then reload. The ISaveablePart2 methods ask the user before close only when the provider is
 * dirty.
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
import org.eclipse.jface.window.Window;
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

/**
 * Workbench view whose save state comes from the provider rather than from the view itself.
 */
public class ArticlesRiskExtensionView extends ViewPart implements ISaveablePart2 {
	
	public static final String ID = "it.smi.adex.v.ArticlesRiskExtension";
	/**
	 * Column keys qualified by the table prefix; the same key names a column both in
	 * ColumnMetadata and in GridWrapper's setLabelProvider and setEditor calls.
	 */
	public static final String CDARTIC = "FTPEY55F.CDARTIC";
	public static final String PRORIGA = "FTPEY55F.PRORIGA";
    public static final String IDTIPO = "FTPEY55F.IDTIPO";
	public static final String SCHUNDG = "FTPEY55F.SCHUNDG";
	public static final String CDUNDG = "FTPEY55F.CDUNDG";
	public static final String DENTECH = "FTPEY55F.DENTECH";
	public static final String CATEGOR = "FTPEY55F.CATEGOR";
	public static final String IDCLASSE = "FTPEY55F.IDCLASSE";

	public static final String FOUND_FTPEY = "FOUND";

	
	private GridTableViewer viewer;
	
	/**
	 * Single instance shared by the content provider, every label provider and every editor, so
	 * record state and the article filter live in one place.
	 */
	private final ArticlesRiskExtensionProvider provider =
		new ArticlesRiskExtensionProvider();
	
	
	@Override
	public void createPartControl(Composite parent) {
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		
		// The wrapper is built on the provider's metadata before any column is added; gw.apply("")
		// runs only after every column has been registered.
		Metadata metadata = provider.getMetadata();
		GridWrapper gw = new GridWrapper(viewer, metadata);
		
		// Positions 0 and 1 (article and progressive) get no editor or custom label provider here.
		metadata.add(new ColumnMetadata(
				"Articolo",
				CDARTIC,
				DataType.STRING,
				false, true, null, true, true, 150));
		
		metadata.add(new ColumnMetadata(
				"Progressivo",
				PRORIGA,
				DataType.DECIMAL,
				false, true, null, true, true, 150));
		
		metadata.add(new ColumnMetadata(
			    "ID (UN)",
				IDTIPO,
				DataType.STRING,
				true, true, null, false, false, 80));
		
		// The position argument and metadata.get(2) must both match this column's index in the
		// metadata, because the label provider reads record slot 2.
		gw.setLabelProvider(IDTIPO, new GridCellLabelProvider(2, provider, metadata.get(2)));
		
		// Edits are written through provider.setValue instead of straight into the record, and
		// then the row is refreshed so its text and status icon are redrawn.
		gw.setEditor(IDTIPO, new EditingSupport(viewer) {
			TextCellEditor tce;
			{
				// One TextCellEditor per column, created once in the instance initializer and
				// reused for every row.
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}
			@Override
			protected void setValue(Object element, Object value) {
				// Assert.isTrue throws when its condition is false, so an element that is not a
				// SimpleRecord, or a value that is not a String, aborts the edit.
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(2, (SimpleRecord)element, val);
				getViewer().update(element, null);
			}
			
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return record.get(2);
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text)tce.getControl()).setTextLimit(40);
				return tce;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				// Every row is editable, whatever its touched or deleted state.
				return true;
			}
		});

		metadata.add(new ColumnMetadata(
			    "List ID UNDG",
				SCHUNDG,
				DataType.STRING,
				true, true, null, true, false, 90));
		
		// Same pattern as the ID column, for slot 3 with a 20-character limit.
		gw.setLabelProvider(SCHUNDG, new GridCellLabelProvider(3, provider, metadata.get(3)));
		
		gw.setEditor(SCHUNDG, new EditingSupport(viewer) {
			TextCellEditor tce;
			{
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}
			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(3, (SimpleRecord)element, val);
				getViewer().update(element, null);
			}
			
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return record.get(3);
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text)tce.getControl()).setTextLimit(20);
				return tce;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		
		metadata.add(new ColumnMetadata(
			    "Codice UNDG",
				CDUNDG,
				DataType.STRING,
				true, true, null, true, false, 90));
		
		// Same pattern for slot 4, capped at 60 characters.
		gw.setLabelProvider(CDUNDG, new GridCellLabelProvider(4, provider, metadata.get(4)));
		
		gw.setEditor(CDUNDG, new EditingSupport(viewer) {
			TextCellEditor tce;
			{
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}
			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(4, (SimpleRecord)element, val);
				getViewer().update(element, null);
			}
			
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return record.get(4);
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text)tce.getControl()).setTextLimit(60);
				return tce;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		
		metadata.add(new ColumnMetadata(
			    "Denominazione tecnica",
				DENTECH,
				DataType.STRING,
				true, true, null, false, false, 150));
		
		// Same pattern for slot 5, capped at 60 characters.
		gw.setLabelProvider(DENTECH, new GridCellLabelProvider(5, provider, metadata.get(5)));
		
		gw.setEditor(DENTECH, new EditingSupport(viewer) {
			TextCellEditor tce;
			{
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}
			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(5, (SimpleRecord)element, val);
				getViewer().update(element, null);
			}
			
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return record.get(5);
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text)tce.getControl()).setTextLimit(60);
				return tce;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		
		metadata.add(new ColumnMetadata(
			    "Categoria",
				CATEGOR,
				DataType.STRING,
				true, true, null, false, false, 130));
		
		// Same pattern for slot 6, capped at 60 characters.
		gw.setLabelProvider(CATEGOR, new GridCellLabelProvider(6, provider, metadata.get(6)));
		
		gw.setEditor(CATEGOR, new EditingSupport(viewer) {
			TextCellEditor tce;
			{
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}
			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(6, (SimpleRecord)element, val);
				getViewer().update(element, null);
			}
			
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return record.get(6);
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text)tce.getControl()).setTextLimit(60);
				return tce;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		
		metadata.add(new ColumnMetadata(
			    "ID classe rischio",
				IDCLASSE,
				DataType.STRING,
				true, true, null, true, false, 130));
		
		// Same pattern for slot 7, capped at 60 characters.
		gw.setLabelProvider(IDCLASSE, new GridCellLabelProvider(7, provider, metadata.get(7)));
		
		gw.setEditor(IDCLASSE, new EditingSupport(viewer) {
			TextCellEditor tce;
			{
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}
			@Override
			protected void setValue(Object element, Object value) {
				Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
				String val = (String)value;
				provider.setValue(7, (SimpleRecord)element, val);
				getViewer().update(element, null);
			}
			
			@Override
			protected Object getValue(Object element) {
				Assert.isTrue(element instanceof SimpleRecord);
				SimpleRecord record = (SimpleRecord)element;
				return record.get(7);
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				((Text)tce.getControl()).setTextLimit(60);
				return tce;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		
		
		// Position 8 is a boolean column that defaults to false and has no custom label provider
		// or editor.
		metadata.add(new ColumnMetadata(
			"trovato", 
			FOUND_FTPEY,
			DataType.BOOL, 
			false, true, Boolean.valueOf(false), false, true, 10));
		
		// Set only after all columns are defined, so the provider sees the complete metadata.
		viewer.setContentProvider(provider);
		
		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		
		Action newRecord = new NewAction();
		getViewSite().getActionBars().getToolBarManager().add(newRecord);
		
		Action delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);
		
		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		
		// Order matters: the columns are applied first, then column selection and the tracker are
		// enabled, and the data is loaded last into the configured grid.
		gw.apply("");
		ColumnSelectionEnabler.enableFor(viewer);
		gw.getTrackerManager().setOpen(true);
		gw.reload();
	}
	
	private class SaveAction extends Action {

		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}
		
		@Override
		public void run() {
			// Moving focus to the grid takes it from any open text cell editor, and JFace applies
			// an editor's value when it loses focus, so a pending edit is included in the save.
			viewer.getControl().forceFocus();
			
			// checkData always returns true, so every click persists and then reloads the grid
			// from the source.
			if(checkData()) {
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
		
		@Override
		public void run() {
			// The same focus change applies any pending edit before the reload.
			viewer.getControl().forceFocus();
			
			// Reload di tutto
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
		 * Passes the provider's current article filter to the dialog; Display.getCurrent() is
		 * non-null only on the UI thread, where toolbar actions run.
		 */
		@Override
		public void run() {
			// Apertura pop-up
			ArticlesRiskNewDialog newDialog = new ArticlesRiskNewDialog(
					Display.getCurrent().getActiveShell(),
					getProvider().getFiltroArticolo());
			newDialog.create();
			int returnCode = newDialog.open();
			
	         // The grid reloads only when the dialog returns Window.OK; any other return code leaves it as
	         // it is.
	         if (returnCode == Window.OK) {
	        	 // ricarico la griglia
	        	 ricarica();
			}
			
		}
	}
	
	
	/**
	 * Hands each selected record to the provider as deleted rather than removing it from the grid,
	 * then redraws those rows so the cross icon appears.
	 */
	private class DeleteAction extends Action {
		
		public DeleteAction() {
			setText("Elimina");
			setToolTipText("Elimina");
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}
		
		@Override
		public void run() {
			viewer.getControl().forceFocus();
			
			IStructuredSelection ss =
				(IStructuredSelection)viewer.getSelection();
			Object[] objs = ss.toArray();
			for(Object o : objs) {
				// Each selected element is cast to SimpleRecord, so any other element type throws
				// ClassCastException; an empty selection deletes nothing.
				delete((SimpleRecord)o);
			}
			viewer.update(objs, null);
		}
	}	
	
	
	
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		// The cast succeeds because createPartControl installs the provider as the content
		// provider.
		ArticlesRiskExtensionProvider cp = (ArticlesRiskExtensionProvider)viewer.getContentProvider();
		cp.persist();
	}
	
	/**
	 * Public hook that SaveAction calls before saving; it performs no checks and always returns
	 * true.
	 */
	public boolean checkData() {
		// nessun controllo sui dati
		return true;
	}
	
	private void delete(SimpleRecord record) {
		ArticlesRiskExtensionProvider cp = (ArticlesRiskExtensionProvider)viewer.getContentProvider();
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
		// Delegates to the provider, which holds the edit and delete state.
		return ((ArticlesRiskExtensionProvider)viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Always true; whether the user is actually asked depends on promptToSaveOnClose.
		return true;
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Maps the three message-box buttons onto the ISaveablePart2 answers; when the provider is not
	 * dirty, or the box returns any other code, it returns DEFAULT.
	 */
	@Override
	public int promptToSaveOnClose() {
		ArticlesRiskExtensionProvider cp = (ArticlesRiskExtensionProvider)viewer.getContentProvider();
		if(cp.isDirty()) {
			MessageBox mb =
				new MessageBox(viewer.getControl().getShell(), SWT.YES|SWT.NO|SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto \u00e8 stato modificato. Salvare?");
			switch(mb.open()) {
			case SWT.YES: return ISaveablePart2.YES;
			case SWT.NO: return ISaveablePart2.NO;
			case SWT.CANCEL: return ISaveablePart2.CANCEL;
			}
		}
		
		return ISaveablePart2.DEFAULT;
	}

	
	/**
	 * Renders one record slot as text according to the column's data type, and draws the
	 * row-status icon in the ID column.
	 */
	private static class GridCellLabelProvider extends CellLabelProvider {
		protected final int position;
		protected final ArticlesRiskExtensionProvider provider;
		protected final ColumnMetadata metadata;
		/**
		 * Every instance built in this view uses the three-argument constructor, so isMap is false
		 * and mapValues is null.
		 */
		protected final boolean isMap;
		protected final String[] mapValues;
		
		public GridCellLabelProvider(int position, ArticlesRiskExtensionProvider provider, ColumnMetadata metadata) {
			this(position, provider, metadata, false, null);
		}
		
		public GridCellLabelProvider(int position, ArticlesRiskExtensionProvider provider,
				ColumnMetadata metadata, boolean isMap, String[] mapValues) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.isMap = isMap;
			this.mapValues = mapValues;
		}
		
		@Override
		public void update(ViewerCell cell) {
			if(cell.getElement() instanceof SimpleRecord) {
				// Fake records are skipped entirely, leaving the cell's text and image unchanged.
				if(provider.isFakeRecord((SimpleRecord)cell.getElement())) {
					return;
				}
				
				Object elem = ((SimpleRecord)cell.getElement()).get(position);
				
				// A date held as a String is shown as it is; any other non-null value goes through
				// the tracker's date format, and null shows as empty.
				if(metadata.getDataType() == DataType.DATE) {
					if(elem != null && (elem instanceof String) && (elem!="")) {
						cell.setText(elem.toString());
					} else {
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
					}
				} else if(metadata.getDataType() == DataType.DECIMAL) {
					// Decimal separator ',' with no grouping in the pattern: 12.5 shows as "12,5",
					// 3 as "3", -7.25 as "-7,25", and 1.23456 is rounded to four decimals as
					// "1,2346".
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		            	otherSymbols.setGroupingSeparator('.');
		            	otherSymbols.setDecimalSeparator(',');
		            	
		            	// maschera: fino a 4 decimali, i decimali non presenti non vengono visualizzati
		            	DecimalFormat df = new DecimalFormat("########0.####;-########0.####", otherSymbols);
		            	cell.setText(elem != null ? df.format(elem) : "");
				} else if(isMap) {
					// Codes are 1-based strings, so "2" selects mapValues[1].
					int index = Integer.parseInt((String)elem)-1;
					cell.setText(elem != null ? mapValues[index] : "");
				} else {
					cell.setText(elem != null ? elem.toString() : "");
				}
				
				// colonna IDTIPO
				if (position == 2) {
					if(provider.isTouched((SimpleRecord)cell.getElement())) {
						cell.setImage(Images.get("icons/pencil.png"));
					} else if(provider.isDeleted((SimpleRecord)cell.getElement())) {
						cell.setImage(Images.get("icons/cross.png"));
					} else {
						cell.setImage(null);
					}
				}
			}
		}
	}
	
	/**
	 * Public access to the shared provider, used by NewAction to read the article filter.
	 */
	public ArticlesRiskExtensionProvider getProvider() {
		return this.provider;
	}

	
	/**
	 * Reloads through the GridWrapper attached to the viewer, which repopulates it from the
	 * provider.
	 */
	private void ricarica() {
		GridWrapper.get(viewer).reload();
	}

	/**
	 * Stores the article in the provider, where NewAction also reads it, and then reloads the
	 * grid.
	 */
	public void setInput(String articolo) {
		// imposto l'articolo
		getProvider().setFiltroArticolo(articolo);
		ricarica();
	}


}
