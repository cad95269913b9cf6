/*
 * Shows articles in an editable Nebula grid where each row can be given a mapped article type code
 * and value, two PEPPOL text fields and several check flags. createPartControl builds the widget
 * from XWT and registers every column through addMetadataCol, which picks a label provider and
 * editor from the column's data type and mapping flag. Edits, deletions and dirty state are kept
 * by the shared ArticlesExtensionProvider; checkData validates pending rows before doSave persists
 * them. Selecting a row pushes its article code into the temperature, risk and
 * administration-reference views when they are open. The static column indexes are set only after
 * all columns are added, so rendering and editing depend on createPartControl having finished.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.ArticlesType;
import it.smi.adex.enums.ArticlesValue;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.enums.WithDescriptionAndValue;
import it.smi.adex.utils.ColumnSelectionEnabler;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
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
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.CheckEditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ArticlesExtensionView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "it.smi.adex.v.ArticlesExtension";

	public static final String COD_ARTICOLO ="MGART00F.CDARMA";
	
	public static final String DESC_ARTICOLO = "MGART00F.DSARMA";
	public static final String TIPO_PARTE_ART = "MGART00F.TPSTMA";

	public static final String COD_TIPO_PA = "FTPAY55F.CDTIPOPA";

	public static final String DESC_TIPO_PA = "DESC_PA";

	public static final String TESTO_TIPO = "FTPAY55F.CDVALOPA";

	public static final String FOUND_FTPAY = "FOUND";

	public static final String INFO_AGG = "FTPAY55F.INFORAGG";

	public static final String COD_TRATT = "FTPAY55F.CDGESPEL";

	/**
	 * Combo choices for the type column; EnumSet.allOf returns constants in ordinal order, so the
	 * combo index i+1 always matches the constant with ordinal i.
	 */
	static final Object[] keys = EnumSet.allOf(ArticlesType.class).toArray();

	/**
	 * Combo choices for the value column when the type code is CARB, in the same ordinal order as
	 * keys.
	 */
	static final Object[] keysCarb = EnumSet.allOf(ArticlesValue.class).toArray();
	
	/** Tooltip hiding delay. */
	static final int TOOLTIP_HIDE_DELAY = 300;
	/** Tooltip showing delay. */
	static final int TOOLTIP_SHOW_DELAY = 1000;

	public static final String FOUND_TEMP = "FOUND_T";
	
	public static final String FOUND_RISK = "FOUND_R";

	
	/**
	 * Type code for which the value column is chosen from a fixed list instead of typed freely;
	 * compared with equals against the record's type cell.
	 */
	private static final String CARB_TYPE = "CARB";

	private GridTableViewer viewer;
	
	/**
	 * Single provider instance, used both as the viewer's content provider and by every label
	 * provider and editor, so all of them see the same pending changes.
	 */
	private final ArticlesExtensionProvider provider = new ArticlesExtensionProvider();

	/**
	 * Index of the last column added with the mapping flag. It starts at -2 so that idxMap+1 never
	 * equals 0; with -1 the very first column would be taken for a mapping description.
	 */
	private int idxMap = -2;
	
	/**
	 * Static so the static MapEditingSupport can read it; each createPartControl overwrites it, so
	 * all instances share the last values computed.
	 */
	private static int idxCod_Tipo;

	private static int idxTesto_Tipo;
	
	@Override
	public void createPartControl(Composite parent) {
		// The grid comes from the XWT layout and is looked up by its name "table"; the viewer must
		// exist before addMetadataCol runs, because the editors it creates are bound to it.
		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass());
		Grid table = (Grid) XWT.findElementByName(context, "table");
		viewer = new GridTableViewer(table);
		
		Metadata metadata = provider.getMetadata();
		final GridWrapper gw = new GridWrapper(viewer, metadata);

		// Column order sets the metadata indexes; a mapping column must be followed directly by
		// its description column, which addMetadataCol detects as idxMap+1.
		addMetadataCol(metadata, new ColumnMetadata("Codice Galileo", 	COD_ARTICOLO	, DataType.STRING, 	false, true, null, 	true, false, 	150), gw, 0, false);
		addMetadataCol(metadata, new ColumnMetadata("Descrizione Galileo", 	DESC_ARTICOLO	, DataType.STRING, 	false, true, null, 	true, false, 	300), gw, 0, false);
		addMetadataCol(metadata, new ColumnMetadata("Tipo Parte", 		TIPO_PARTE_ART	, DataType.STRING, 	false, true, null, 	true, false, 	50), gw, 0, false);
		addMetadataCol(metadata, new ColumnMetadata("Tipo Articolo FE", 		COD_TIPO_PA, DataType.STRING, true, true, "", 	false, false, 	100), gw, 0, true);//questa e' la mappatura
		addMetadataCol(metadata, new ColumnMetadata("Descrizione Tipo", 		DESC_TIPO_PA, DataType.STRING, false, false, null, 	true, false, 	250), gw, 0, false);
		addMetadataCol(metadata, new ColumnMetadata("Valore Tipo Articolo FE", 		TESTO_TIPO, DataType.STRING, true, true, "", 	false, false, 200), gw, 35, true);
		addMetadataCol(metadata, new ColumnMetadata("trovato", 		FOUND_FTPAY, DataType.BOOL, false, true, false, 	false, true, 10), gw, 0, false);

		//PEPPOL
		//DISABILITO L'EDIT DELLA PEPPOL
		boolean workField = !SettingsUtils.getInstance().isPEPPOLEnabled();
		
		addMetadataCol(metadata, new ColumnMetadata("Informazioni aggiuntive PEPPOL", INFO_AGG, DataType.STRING, true, true, "", 	false, workField, 150), gw, 1000, false);
		addMetadataCol(metadata, new ColumnMetadata("Codice trattamento (UNCL4079) PEPPOL", COD_TRATT, DataType.STRING, true, true, "", 	false, workField, 200), gw, 60, false);
		
		addMetadataCol(metadata, new ColumnMetadata("Temp.", FOUND_TEMP, DataType.BOOL, false, true, false, 	false, false, 60), gw, 0, false);
		addMetadataCol(metadata, new ColumnMetadata("Rischio", FOUND_RISK, DataType.BOOL, false, true, false, 	false, false, 60), gw, 0, false);


		// Looked up only after every column is added, and before the content provider is set and
		// reload runs, so label providers and editors have valid indexes by the first paint.
		idxTesto_Tipo = provider.getMetadata().getMetadataIndex(TESTO_TIPO);
		idxCod_Tipo = provider.getMetadata().getMetadataIndex(COD_TIPO_PA);

		viewer.setContentProvider(provider);
		

		// On every selection change the temperature and risk views are refreshed only if findView
		// shows they are already open; the administration-reference check is done inside
		// openAdministrativeReference.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				
				
				IViewPart temperaturesView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ArticlesTemperaturesExtension");
				if(temperaturesView != null)
					openTemperatures(true);
				IViewPart riskView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ArticlesRiskExtension");
				if(riskView != null)
					openRisk(true);

				openAdministrativeReference(true);

			}
		});		
		
		
		Menu menuPopup = new Menu(viewer.getControl());
		viewer.getControl().setMenu(menuPopup);
		
		final MenuItem popupTemperature = new MenuItem(menuPopup, SWT.NONE);
		popupTemperature.setText("Temperature");
		popupTemperature.setImage(Images.get(Images.TEMPERATURE));
		popupTemperature.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openTemperatures(false);
			}
		});	
		
		final MenuItem popupRischio = new MenuItem(menuPopup, SWT.NONE);
		popupRischio.setText("Rischio");
		popupRischio.setImage(Images.get(Images.WARNING));
		popupRischio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openRisk(false);
			}
		});	
		
		final MenuItem popupRifAmm = new MenuItem(menuPopup, SWT.NONE);
		popupRifAmm.setText(Messages.riferimentoamministrazione);
		popupRifAmm.setImage(Images.get(Images.TEXT_EDIT));
		popupRifAmm.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openAdministrativeReference(false);
			}
		});	
		
	
		// Enablement is recomputed each time the menu opens: temperature and risk need a selected
		// row and PEPPOL enabled, while the administration reference needs only a selected row.
		menuPopup.addMenuListener(new MenuListener() {			
			@Override
			public void menuShown(MenuEvent e) {
				boolean temperatureEnabled = true;
				boolean rischioEnabled = true;;
				
				IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
				Object[] objs = ss.toArray();
				if (objs.length == 0)
					temperatureEnabled = rischioEnabled = false;
				
				boolean enablePeppolInteraction = SettingsUtils.getInstance().isPEPPOLEnabled();
				if(!enablePeppolInteraction) temperatureEnabled = rischioEnabled = false;
				popupTemperature.setEnabled(temperatureEnabled);
				popupRischio.setEnabled(rischioEnabled);
				
				popupRifAmm.setEnabled(objs.length > 0);
			}			
			@Override
			public void menuHidden(MenuEvent e) {
			}
		});
		
		Action reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		Action delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);

		Action save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);
		
		// The content provider is already set at this point, so reload can fill the grid.
		gw.apply("");
		ColumnSelectionEnabler.enableFor(viewer);
		gw.getTrackerManager().setOpen(true);		
		gw.reload();
	}

	/**
	 * Adds one column to the metadata and binds its rendering and editing. Because the new column
	 * is last, its index is getColumnsCount()-1. BOOL columns get a check renderer; other columns
	 * get GridCellLabelProvider and, if editable, a combo/text editor for mapping columns or a
	 * length-limited text editor otherwise. Example with an empty metadata at the start: the type
	 * column lands at 3 and sets idxMap to 3, so the next column, 4, gets isMapDesc true; the
	 * value column at 5 sets idxMap to 5 first, so 5+1==5 is false for itself.
	 */
	private void addMetadataCol(Metadata metadata, ColumnMetadata columnMetadata, final GridWrapper gw, int nChars, boolean isMap) {
		
		metadata.add(columnMetadata);

		int idxCol = metadata.getColumnsCount()-1;
		if (isMap)
			idxMap = idxCol;

		if (columnMetadata.getDataType() == DataType.BOOL){
			// For check columns setValue does not write the value into the record; it only redraws
			// the row, which FlagCheckProvider then repaints from the stored Boolean.
			gw.setEditor(columnMetadata.getFullFieldName(), new CheckEditingSupport(viewer) {
				@Override
				public void setValue(Object element, Object value) {
					viewer.update(element, null);
				}
			});
			gw.setLabelProvider(columnMetadata.getFullFieldName(), new FlagCheckProvider(idxCol,provider));
		}	
		else{
			gw.setLabelProvider(columnMetadata.getFullFieldName(), new GridCellLabelProvider(idxCol,provider,columnMetadata,isMap,idxMap+1==idxCol));
			if (columnMetadata.isEditable()){
				if(isMap)
					gw.setEditor(columnMetadata.getFullFieldName(), new MapEditingSupport(viewer,idxCol,provider));
				else
					gw.setEditor(columnMetadata.getFullFieldName(), new ExtEditingSupport(viewer,idxCol,provider, nChars));
			}
		}
	}

	private class SaveAction extends Action {
		public SaveAction() {
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
			setText("Salva");
		}

		@Override
		public void run() {
			// Taking focus first makes any cell editor still open lose focus and apply its value,
			// so the pending edit is included in the check and the save.
			viewer.getControl().forceFocus();
			if (checkData()) {
				doSave(null);
				// Reloaded after persisting so the grid shows the stored data and the provider's
				// change sets are rebuilt from it.
				GridWrapper.get(viewer).reload();
			}
		}
	}
	
	private class ReloadAction extends Action {
		public ReloadAction() {
			setToolTipText("Ricarica");
			setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
			setText("Ricarica");
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			GridWrapper.get(viewer).reload();
		}
	}
	
	private class DeleteAction extends Action {
		public DeleteAction() {
			setToolTipText("Elimina");
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
			setText("Elimina");
		}

		@Override
		public void run() {
			// Deletion only marks the selected records in the provider; they stay in the grid,
			// drawn with the cross icon by the update below, until save or reload.
			viewer.getControl().forceFocus();
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			for (Object o: objs ){
				delete((SimpleRecord) o);
			}
			viewer.update(objs, null);
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		ArticlesExtensionProvider cp = (ArticlesExtensionProvider) viewer.getContentProvider();
		cp.persist();
	}

	/**
	 * Both the modified and the inserted records must have the type code and the value either both
	 * blank or both filled after trimming. Example: type "X" with value "  " fails. The first
	 * failing record shows an error box and returns false, so nothing is saved.
	 */
	public boolean checkData(){
		MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		ArticlesExtensionProvider provider = (ArticlesExtensionProvider) viewer.getContentProvider();
		final HashSet<SimpleRecord> modified = provider.getModified();
		if(!modified.isEmpty()){
			for (SimpleRecord simpleRecord : modified) {
				String tipoPA = (String) simpleRecord.get(COD_TIPO_PA);
				String valPA = (String) simpleRecord.get(TESTO_TIPO);
				if(tipoPA.trim().isEmpty()&&!valPA.trim().isEmpty()||
						!tipoPA.trim().isEmpty()&&valPA.trim().isEmpty()){
					mb.setText(getTitle());
					mb.setMessage("Inserire sia il tipo che il testo");
					mb.open();
					return false;
				}
			}			
		}
		final HashSet<SimpleRecord> inserted = provider.getInserted();
		if(!inserted.isEmpty()){
			for (SimpleRecord simpleRecord : inserted) {
				String tipoPA = (String) simpleRecord.get(COD_TIPO_PA);
				String valPA = (String) simpleRecord.get(TESTO_TIPO);
				if(tipoPA.trim().isEmpty()&&!valPA.trim().isEmpty()||
						!tipoPA.trim().isEmpty()&&valPA.trim().isEmpty()){
					mb.setText(getTitle());
					mb.setMessage("Inserire sia il tipo che il testo");
					mb.open();
					return false;
				}
			}			
		}
		return true;
	}
	
	private void delete(SimpleRecord record) {
		ArticlesExtensionProvider cp = (ArticlesExtensionProvider) viewer.getContentProvider();
		cp.addDeleted(record);
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		// The workbench reads this to show the unsaved marker and decide on prompting, so it
		// follows the provider's own change tracking.
		return ((ArticlesExtensionProvider)viewer.getContentProvider()).isDirty();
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
	 * Only prompts when the provider is dirty and maps the SWT button to the matching
	 * ISaveablePart2 answer; otherwise DEFAULT leaves the decision to the workbench.
	 */
	@Override
	public int promptToSaveOnClose() {
		ArticlesExtensionProvider cp = (ArticlesExtensionProvider) viewer.getContentProvider();
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(),SWT.YES | SWT.NO | SWT.CANCEL);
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
	 * Renders text and status icons for non-check columns. A mapping-description column shows the
	 * description of the code in the column before it; a mapping column gets an error icon when
	 * its code is unknown; the first column also shows the row state.
	 */
	private class GridCellLabelProvider extends CellLabelProvider {
		protected final int position;
		protected final ArticlesExtensionProvider provider;
		protected final ColumnMetadata metadata;
		private boolean isMapCol;
		private boolean isMapDescription;
		
		public GridCellLabelProvider(int position, ArticlesExtensionProvider provider, ColumnMetadata metadata, boolean mapping, boolean isMapDesc) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.isMapCol = mapping;
			this.isMapDescription = isMapDesc;
		}
		
		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Fake records are skipped entirely, so their cells keep whatever text and image
				// they had.
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				
				Object elem = ((SimpleRecord) cell.getElement()).get(position);
				SimpleRecord sr = (SimpleRecord) cell.getElement();
				if (isMapDescription){ 
					
					// The description column reads the code from the mapping column immediately to
					// its left. An empty code gives an empty text; an unknown code leaves the
					// description cell's own value, since the exception is swallowed.
					String val = sr.get(position-1).toString();
					if (!val.isEmpty()){
						try {
							if (position == idxTesto_Tipo)
								elem = Enum.valueOf(ArticlesValue.class, val).getDescription();
							else
								elem = Enum.valueOf(ArticlesType.class, val).getDescription();
						} catch (IllegalArgumentException e) {
						}
					}
					else
						elem = "";
					
				}else{
				
					if (isMapCol){
						String val = sr.get(position).toString();
						// The image is cleared before checking because cells are reused and could
						// still show an earlier error icon.
						cell.setImage(null);
						if (!val.isEmpty()){
							try {
								
								if (position == idxTesto_Tipo){
									
									// The value column is only checked against the ArticlesValue
									// list when its row's type is CARB; any other type accepts
									// free text with no icon.
									if (sr.get(idxCod_Tipo).equals(CARB_TYPE)){
										
										boolean found = false;
										for (ArticlesValue t : ArticlesValue.values()) {

											if (t.getValue().equals(val))
												found = true;

										}
										if (!found)		
											cell.setImage(Images.get("icons/error.png"));
									}
								}
								else{
									// only validates the code: an unknown one throws and gets the error icon
									Enum.valueOf(ArticlesType.class, val).getDescription();
								}
							} catch (IllegalArgumentException e) {
								cell.setImage(Images.get("icons/error.png"));
							}
						}
					}
	
				}
				
				if (metadata.getDataType() == DataType.DATE){
					if (elem != null && elem instanceof String && elem != ""){
						cell.setText(elem.toString());
					}
					else
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
				}
				else
					cell.setText(elem != null ? elem.toString() : "");
				// Row state is shown only in the first column; a touched record takes precedence
				// over a deleted one.
				if(position == 0){
					if (provider.isTouched((SimpleRecord) cell.getElement()))
						cell.setImage(Images.get("icons/pencil.png"));
					else if (provider.isDeleted((SimpleRecord) cell.getElement()))
						cell.setImage(Images.get("icons/cross.png"));
					else
						cell.setImage(null);
				}
			}
		}
		
		
		@Override
		public String getToolTipText(Object element) {
			return "";
		}		
	}
	
	/**
	 * Plain text editor for editable non-mapping columns; nChars is applied as the text limit each
	 * time editing starts, for example 1000 characters for the PEPPOL additional information and
	 * 60 for the treatment code.
	 */
	private class ExtEditingSupport extends EditingSupport {

		private TextCellEditor tce;

		private int idxCol;

		private ArticlesExtensionProvider provider;

		private int nChars;

		public ExtEditingSupport(GridTableViewer viewer, int idxCol, ArticlesExtensionProvider provider, int nChars) {
			super(viewer);
			tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			this.idxCol = idxCol;
			this.provider = provider;
			this.nChars = nChars;
		}
		
		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord && value instanceof String);
			String val = (String) value;
			// The change goes through the provider rather than straight into the record so the
			// provider can track the row as modified.
			provider.setValue(idxCol, (SimpleRecord) element,val);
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
			((Text)tce.getControl()).setTextLimit(nChars);
			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}
	
	/**
	 * Editor for mapping columns. The type column always uses a read-only combo; the value column
	 * uses the combo only when the row's type is CARB and a free text editor otherwise, so
	 * getValue, setValue and getCellEditor all repeat the same test to stay consistent.
	 */
	private static class MapEditingSupport extends EditingSupport {
		
		private int idxCol;

		private ArticlesExtensionProvider provider;

		private final ComboBoxCellEditor cbce;

		private TextCellEditor tce;

		private boolean isValueCol;

		private Object[] keysM;

		public MapEditingSupport(GridTableViewer viewer, int idxCol, ArticlesExtensionProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			// Whether this editor serves the value column is decided once from the column's field
			// name, which also picks the combo's list.
			this.isValueCol = provider.getMetadata().get(idxCol).getFullFieldName().equals(TESTO_TIPO);
			
			if (isValueCol){
				keysM = keysCarb;
			}
			else
				keysM = keys;

			// Index 0 of the combo means no mapping, so every choice is shifted by one: constant i
			// appears at index i+1.
			String items[] = new String[keysM.length + 1];
			items[0] = "nessuna mappatura";
			for (int i = 0; i < keysM.length; i++) {
				if (keysM[i] instanceof WithDescription)
					items[i + 1] = ((WithDescription) keysM[i]).getDescription();
				else
					items[i + 1] = keysM[i].toString();
			}
			
			cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY);
			
			if (isValueCol){
				// The text editor is only needed for the value column, because for the type column
				// the combo branch is always taken.
				tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			}
		
		}
		
		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord sr = (SimpleRecord) element;
			// In combo mode the value is the selected index: 0 stores an empty string, and n
			// stores getValue() of keysM[n-1], e.g. index 2 stores the value of the second
			// constant. In text mode the typed string is stored as is.
			if (!isValueCol || sr.get(idxCod_Tipo).equals(CARB_TYPE)){
				int val = (int) value;
				provider.setValue(idxCol, (SimpleRecord) element, val>0?((WithDescriptionAndValue)keysM[val-1]).getValue():"");
			}
			else{
				String val = (String) value;
				provider.setValue(idxCol, (SimpleRecord) element, val);
			}
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord sr = (SimpleRecord) element;
			// Converts the stored code back to a combo index. For the value column the
			// ArticlesValue whose getValue matches gives ordinal+1; for the type column the code
			// is read as an ArticlesType constant name. An empty or unmatched code gives 0.
			if (!isValueCol || sr.get(idxCod_Tipo).equals(CARB_TYPE)){
				String value = (String) sr.get(idxCol);
				if (value.isEmpty())
					return 0;
				if (isValueCol){
					for (ArticlesValue t : ArticlesValue.values()) {
						
						if (t.getValue().equals(value))
							return t.ordinal()+1;
						
					}
					return 0;
				}
				else {
					try {
						return Enum.valueOf(ArticlesType.class, value).ordinal()+1;
					} catch (IllegalArgumentException e) {
						return 0;
					}
				}
			}
			else{
				// For a value column whose type is not CARB, the raw text is returned for the text
				// editor.
				return sr.get(idxCol);
			}
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			
			SimpleRecord sr = (SimpleRecord) element;
			if (!isValueCol || sr.get(idxCod_Tipo).equals(CARB_TYPE))
				return cbce;
			else
				return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}

	/**
	 * Shows a record's Boolean field as the check state of the grid item in this cell's column;
	 * fake records are left untouched.
	 */
	private static class FlagCheckProvider extends CellLabelProvider {
		private int position;
		private GenericsContentProvider provider;
		
		public FlagCheckProvider(int idxCol, GenericsContentProvider provider) {
			this.position = idxCol;
			this.provider = provider;
		}
		
		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				if (provider.isFakeRecord((SimpleRecord) cell.getElement()))
					return;
				SimpleRecord elem = (SimpleRecord) cell.getElement();
				((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), (Boolean)elem.get(position));
			}
		}
	}

	/**
	 * Uses the first selected record's article code. With reload, VIEW_CREATE creates the view if
	 * needed without bringing it to the front, so selection changes don't steal focus; without it,
	 * showView activates the view. An empty selection does nothing, and a PartInitException is
	 * only printed.
	 */
	private void openTemperatures(boolean reload) {
		try {
			
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			if (objs.length == 0)
				return;
			SimpleRecord recordSelezionato = (SimpleRecord) objs[0];
			String articolo = (String) recordSelezionato.get("MGART00F.CDARMA");
			ArticlesTemperaturesExtensionView temperatureView = null;
			if (!reload)
				temperatureView = (ArticlesTemperaturesExtensionView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.ArticlesTemperaturesExtension");
			else
				temperatureView = (ArticlesTemperaturesExtensionView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.ArticlesTemperaturesExtension", null, IWorkbenchPage.VIEW_CREATE);
			temperatureView.setInput(articolo);
		} catch (PartInitException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Same flow as openTemperatures, targeting the risk view with the first selected article code.
	 */
	private void openRisk(boolean reload) {
		try {
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			if (objs.length == 0)
				return;
			SimpleRecord recordSelezionato = (SimpleRecord) objs[0];
			String articolo = (String) recordSelezionato.get("MGART00F.CDARMA");
			ArticlesRiskExtensionView rischioView = null;
			if (!reload)
				rischioView = (ArticlesRiskExtensionView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.ArticlesRiskExtension");
			else
				rischioView = (ArticlesRiskExtensionView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("it.smi.adex.v.ArticlesRiskExtension", null, IWorkbenchPage.VIEW_CREATE);
			rischioView.setInput(articolo);
		} catch (PartInitException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Unlike the other two, the open check is done here: with reload set, the method returns early
	 * when the view is not open, so a selection change never opens it; the popup menu calls it
	 * with reload false and may open it.
	 */
	private void openAdministrativeReference(boolean reload) {
		try {
			
			if (reload){
				/* Controllo se è aperta la view di Inserimento Riferimento Amministrazione: in caso contrario la voce
				 * del menu di popup può solamente aprirla->il reload dei dati deve avvenire solo se la view è
				 * già aperta. */
				IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("it.smi.adex.v.ArticleAdministrationReference");
				if(view == null)
					return;
			}

			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			if (objs.length == 0)
				return;
			SimpleRecord recordSelezionato = (SimpleRecord) objs[0];
			String articolo = (String) recordSelezionato.get("MGART00F.CDARMA");
			ArticleAdministrationReferenceView adminRefView = null;
			if (reload)
				adminRefView = (ArticleAdministrationReferenceView) PlatformUI
						.getWorkbench()
						.getActiveWorkbenchWindow()
						.getActivePage()
						.showView("it.smi.adex.v.ArticleAdministrationReference", null, IWorkbenchPage.VIEW_CREATE);
			else
				adminRefView = (ArticleAdministrationReferenceView) PlatformUI
						.getWorkbench()
						.getActiveWorkbenchWindow()
						.getActivePage()
						.showView("it.smi.adex.v.ArticleAdministrationReference");
			// The article code is passed as a filter rather than an input, so the target view
			// filters its own data by this article.
			adminRefView.setFilter(articolo);
		} catch (PartInitException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the same provider instance that backs the grid, so callers see its pending changes.
	 */
	public ArticlesExtensionProvider getProvider() {
		return provider;
	}
}
