/*
 * Shows nature-mapping records in a Nebula grid inside an Eclipse view, and lets the user edit
 * them, mark them for deletion and save them. createPartControl defines the columns one at a time
 * through addMetadataCol. That method appends each column to the provider's metadata and picks a
 * label provider and editor by data type and by whether the column holds a nature code. Every
 * editor writes through the one NatureExtensionProvider, which holds the records and their
 * touched, inserted, modified and deleted state; the label providers read those records to draw
 * text, check marks and status icons. Saving runs checkData before the provider persists and the
 * grid reloads, and ISaveablePart2 reports unsaved changes to the workbench.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Nature;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class NatureExtensionView extends ViewPart implements ISaveablePart2 {
	
	public static final String ID = "it.smi.adex.v.NatureExtension";
	
	/**
	 * These keys serve two purposes: they read record values through SimpleRecord.get(String), and
	 * they name the columns that editors and label providers are registered under in GridWrapper.
	 */
	public static final String COD_NAT = "SMTAB00F.XCODTB";
	public static final String DESC_NAT = "DESC_GAL";
	public static final String ALIQU = "ALIQU";
	public static final String IVA_ESTERA = "FTPAN55F.FLIVAEST";
	public static final String INVERSIONE_CONTABILE = "FTPAN55F.FLINVCONT";
	public static final String COD_PA = "FTPAN55F.TABPACI";
	public static final String DESC_PA = "DESC_PA";
	public static final String RIF_NORM = "FTPAN55F.RIFNORM";
	public static final String TP_NAT_IMP_ESTERA = "FTPAN55F.TPNATEST";
	public static final String DESC_TP_NAT_IMP_ESTERA = "DESC_TP_NAT_IMP_ESTERA";
	public static final String RIF_NORM_IMP_ESTERA = "FTPAN55F.RFNORMEST";
	public static final String INCLUSO="INCLUSO";
	 static final String INCLUSOValue = "S";
	public static final String FOUND="FOUND";
	
	/**
	 * The mapping combo and the label provider share this ordered array: combo entry i+1 stands
	 * for keys[i], so the order must not change between building the combo and reading a
	 * selection.
	 */
	static Nature[] keys = Nature.getValidNatures();

	/**
	 * These are created in createPartControl, so they stay null until the part control exists.
	 */
	public Action reload = null;
	public Action delete = null;
	public Action save = null;
	
	private GridTableViewer viewer;
	/**
	 * Every label provider and editor works on this single provider; after setContentProvider it
	 * is also what viewer.getContentProvider() returns.
	 */
	private final NatureExtensionProvider provider = new NatureExtensionProvider();
	
	/**
	 * Holds the index of the most recently added column flagged as a mapping. Starting at -2 makes
	 * idxMap+1 equal -1, so no column can count as a mapping description before a mapping column
	 * has been added.
	 */
	private int idxMap = -2;
	
	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
	
		// The layout built here must declare a Grid named "table" for the lookup and cast below.
		Control context = UIUtils.createWidgetFromXWT(parent, getClass());
		
		Grid table = (Grid) XWT.findElementByName(context, "table");
		
		viewer = new GridTableViewer(table);
		
		Metadata metadata = provider.getMetadata();
		
		GridWrapper gw = new GridWrapper(viewer, metadata);
		
		
		
		// Column order matters, because each column's index is its position in the metadata and
		// label providers and editors read record values by that index. A text column added right
		// after a mapping column becomes that mapping's description, as "Descrizione natura" does
		// after "Tipo natura". An nChars of 100 sets the editor text limit of the two normative
		// reference columns.
		addMetadataCol(metadata, new ColumnMetadata("Codice Galileo",COD_NAT,DataType.STRING,false,true,null,true,false,125), gw, 0,false);
		addMetadataCol(metadata, new ColumnMetadata("Descrizione Galileo"	,DESC_NAT,DataType.STRING,false,true,null,true,false,150), gw, 0,false);
		addMetadataCol(metadata, new ColumnMetadata("Aliquota", ALIQU	,DataType.DECIMAL,false,true,null,true,false,100), gw, 0,false);
		addMetadataCol(metadata, new ColumnMetadata("IVA estera",IVA_ESTERA,DataType.BOOL,true,true,false,false,false,100), gw, 0,false);
		addMetadataCol(metadata, new ColumnMetadata("Inversione\rcontabile"	,INVERSIONE_CONTABILE,DataType.BOOL,true,true,false,false,false,100), gw,0, false);
		addMetadataCol(metadata, new ColumnMetadata("Tipo natura",COD_PA	,DataType.STRING,true,true,"",true,false,100), gw, 0,true);
		addMetadataCol(metadata, new ColumnMetadata("Descrizione natura",DESC_PA	,DataType.STRING,false,false,null,true,false,240), gw, 0,false);
		addMetadataCol(metadata, new ColumnMetadata("Riferimento normativo",RIF_NORM,DataType.STRING,true,true,"",false,false,625), gw, 100,false);
		addMetadataCol(metadata, new ColumnMetadata("Tipo natura\rimposta estera"	,TP_NAT_IMP_ESTERA,DataType.STRING,true,true,"",false,false,100), gw, 0, true);
        addMetadataCol(metadata, new ColumnMetadata("Descrizione natura\rimposta estera",DESC_TP_NAT_IMP_ESTERA,DataType.STRING,false,false,"",false,false,240), gw, 0, false); 
        addMetadataCol(metadata, new ColumnMetadata("Riferimento normativo\rimposta estera",RIF_NORM_IMP_ESTERA,DataType.STRING,true,true,"",false,false,625), gw, 100, false); 
		addMetadataCol(metadata, new ColumnMetadata("trovato",FOUND,DataType.BOOL,false,true,false,false,true,10), gw, 0, false); 		
		// This column is flagged as a mapping, but as a BOOL column it gets the check editor and
		// check label provider; the flag only moves idxMap.
		addMetadataCol(metadata, new ColumnMetadata("Incluso negli elenchi\rclienti/fornitori",INCLUSO,DataType.BOOL,false,true,Boolean.FALSE, false,false,150), gw,  0,true); 	
			
		viewer.setContentProvider(provider);
		
		reload =new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);
		delete =new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);
		save =new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);		
		
		// Loading comes last, once columns, content provider and toolbar actions exist; this
		// direct reload does not show the unsaved-changes prompt that ricarica shows.
		gw.apply("");
		gw.getTrackerManager().setOpen(true);
		gw.reload();
	}
	
	
	static Class<Nature> getMappingClass() {
		return Nature.class;
	}

	/**
	 * Adds the column to the metadata and registers its label provider and editor.
	 * 
	 * @param metadata
	 * @param columnMetadata
	 * @param gw
	 * @param nChars text limit of the editor
	 * @param isMap true if the column holds a nature mapping
	 */
	private void addMetadataCol(Metadata metadata, ColumnMetadata columnMetadata, GridWrapper gw, int nChars, boolean isMap) {
		metadata.add(columnMetadata);
		// The new column is last in the metadata, so its index is the count minus one; this is the
		// value index handed to its label provider and editor.
		int idxCol = metadata.getColumnsCount()-1;
		if(isMap){
			 idxMap = idxCol;
		}
		
		boolean bloccaEditInModifica = columnMetadata.isIdentity();
		// An editable Boolean column gets GridCheckEditingSupport. A read-only one gets a
		// CheckEditingSupport whose setValue only redraws the row, so a click stores nothing and
		// the check mark returns to the stored value.
		if(columnMetadata.getCellEditorType() == DataType.BOOL) {
			if(columnMetadata.isEditable()) {
				gw.setEditor(columnMetadata.getFullFieldName(), new GridCheckEditingSupport(viewer,idxCol, getProvider(), columnMetadata.getTrueValue(),  bloccaEditInModifica ));					
			} else {
				gw.setEditor(columnMetadata.getFullFieldName(), new CheckEditingSupport(viewer) {
					public void setValue(Object element, Object value) {
						//niente	
						viewer.update(element, null);
					}
				});					
			}
			gw.setLabelProvider(columnMetadata.getFullFieldName(), new GridCellCheckProvider(idxCol, getProvider(), columnMetadata));
		} else {
			// The last argument is true only for the column added right after the latest mapping
			// column. For example, with a mapping column at index 5, the column at index 6 shows
			// the description of the code stored in column 5.
			gw.setLabelProvider(columnMetadata.getFullFieldName(), new GridCellLabelProvider(idxCol,provider,columnMetadata,isMap,(idxMap+1)==idxCol));
			if (columnMetadata.isEditable()) {
				// Editable mapping columns use a read-only combo of valid natures; other editable
				// text columns use a free text editor limited to nChars.
				if(isMap){
					gw.setEditor(columnMetadata.getFullFieldName(), new MapEditingSupport(viewer,idxCol,provider));
				} else {
					gw.setEditor(columnMetadata.getFullFieldName(), new ExtEditingSupport(viewer,idxCol,provider,nChars));
				}
			}
		}					
	}
	

	
	
	private class SaveAction extends Action {
		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ETOOL_SAVE_EDIT"));
		}

		public void run() {
			
			// Taking focus away from an open cell editor lets it apply its value before the
			// records are checked.
			viewer.getControl().forceFocus();
			if(checkData()){
				// Records are persisted and reloaded only when checkData passes; otherwise the
				// error dialog has already been shown and all edits stay in the grid.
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
			ricarica();
		}
	}

	private class DeleteAction extends Action {
				
		public DeleteAction() {
			setText("Elimina");
			setToolTipText("Elimina");
			setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		public void run() {
			viewer.getControl().forceFocus();
			// Each selected element is cast to SimpleRecord and marked deleted in the provider.
			// The rows stay in the grid, and the update redraws them so the first column shows the
			// cross icon, unless the record is also touched.
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			Object[] objs = ss.toArray();
			for(Object o : objs) {
				delete((SimpleRecord) o);
			}
			viewer.update(objs, null);
		}

	}
	

	public void ricarica(){
		// The reload runs only when there are no unsaved changes or the user confirms with OK; it
		// then selects the first row.
		if (!provider.isDirty() || UIUtils.showReloadMessageBox(viewer.getGrid().getShell())==SWT.OK) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0);
			refreshActionState();
		}
		
		// The tracker is refreshed even when the user declines the reload.
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	public void refreshActionState() {
		reload.setEnabled(reload.isEnabled());
		save.setEnabled(save.isEnabled());
		delete.setEnabled(delete.isEnabled());
	}
	
	/**
	 * Scrive i dati sul database
	 */
	public void doSave(IProgressMonitor monitor) {
		// Persists whatever the provider holds without calling checkData, so only SaveAction
		// validates first; a save the workbench starts after promptToSaveOnClose answers YES comes
		// here directly. The monitor is not used, and SaveAction passes null.
		NatureExtensionProvider cp = (NatureExtensionProvider) viewer.getContentProvider();
		cp.persist();		
	}
	
	/**
	 * Verifica i dati
	 */
	public boolean checkData() {
	
		//verifico se è settato il tipo natura imposta estera se si opzionato IVA estera
		HashSet<SimpleRecord> modified = getProvider().getModified();
		// Modified records are scanned first, then inserted ones. The first record with IVA estera
		// set and a blank foreign-tax nature type shows the error and returns false; the value is
		// trimmed, so "  " counts as blank. IVA_ESTERA must hold a non-null Boolean and
		// TP_NAT_IMP_ESTERA a non-null String, because both are cast and used directly.
		if(!modified.isEmpty()){
			for (SimpleRecord item : modified) {	
				if((Boolean)item.get(IVA_ESTERA)){
					if(((String)item.get(TP_NAT_IMP_ESTERA)).trim().isEmpty()){
						MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), Messages.seivaesteraimpostareancheiltiponaturaimpostaestera);
						return false;
					}
				}
			}
		}
		// Inserted records get the same rule, but only after every modified record has passed.
		HashSet<SimpleRecord> inserted = getProvider().getInserted(); 
		if(!inserted.isEmpty()){			
			for (SimpleRecord item : inserted) {			
				if((Boolean)item.get(IVA_ESTERA)){
					if(((String)item.get(TP_NAT_IMP_ESTERA)).trim().isEmpty()){
						MessageDialog.openError(viewer.getGrid().getShell(), getTitle(), Messages.seivaesteraimpostareancheiltiponaturaimpostaestera);
						return false;
					}
				}
			}
		}
		return true;
	}
	

	
	
	private void delete(SimpleRecord record) {
		// This only records the deletion in the provider; nothing is removed from the viewer here.
		NatureExtensionProvider cp = (NatureExtensionProvider) viewer.getContentProvider();
		cp.addDeleted(record);		
	}

	public void doSaveAs() {
	}

	public boolean isDirty() {
		// Needs createPartControl to have run, because the provider is reached through the viewer.
		return ((NatureExtensionProvider) viewer.getContentProvider()).isDirty(); 
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Always true, so the workbench consults isDirty and promptToSaveOnClose when the part closes.
	 */
	public boolean isSaveOnCloseNeeded() {
		return true;
	}

	public void setFocus() {
		
	}

	public int promptToSaveOnClose() {
		NatureExtensionProvider cp = (NatureExtensionProvider) viewer.getContentProvider();
		// With no unsaved changes, DEFAULT is returned without a dialog. Otherwise the Yes, No and
		// Cancel buttons map one to one to the ISaveablePart2 answers, and any other result also
		// falls back to DEFAULT.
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

	public void setFilter(GenericsContentProvider.ColumnFilter cf) {
		// The filter is added before ricarica, so if the user declines the reload prompt, the
		// filter stays on the provider while the grid still shows the old rows.
		provider.addFilter(cf);
		ricarica();
	}

	
	@SuppressWarnings("deprecation")
	private class GridCellLabelProvider extends CellLabelProvider {
		
		protected final int position;
		protected final NatureExtensionProvider provider;
		protected final ColumnMetadata metadata;	
		private boolean isMapCol; 
		private boolean isMapDescription; 

		public GridCellLabelProvider(int position, NatureExtensionProvider provider, ColumnMetadata metadata, boolean mapping, boolean isMapDesc) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.isMapCol = mapping;
			this.isMapDescription = isMapDesc;
		}

		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				// Fake records get no text or image from this provider.
				if(provider.isFakeRecord((SimpleRecord)cell.getElement())) {
					return;
				}			
				Object elem = ((SimpleRecord)cell.getElement()).get(position);			
				// A description column shows the description of the nature whose code sits in the
				// column just before it, not its own stored value. An empty code shows a blank,
				// and a code that Nature.fromValue rejects leaves the stored value displayed.
				if(isMapDescription){
					String val;
					val = ((SimpleRecord)cell.getElement()).get(position-1).toString();
					if(!val.isEmpty()){
						try {
							elem = Nature.fromValue(val).getDescription();
						} catch (IllegalArgumentException e) {
							//non esiste un mapping
						}
					} else {
						elem = "";
					}
				} else if(isMapCol){
					final String val;
					val = ((SimpleRecord)cell.getElement()).get(position).toString();
					if(val.isEmpty()) {
						if(cell.getImage()!=null)cell.setImage(null);
					} else {
						 try{
							 Optional<Nature> any = Arrays.stream(keys).filter(k-> {
								 return k.getValue().equals(val);
							 }).findFirst();
							 if(!any.isPresent()) {
								 cell.setImage(Images.get("icons/error.png"));
							 } else if(cell.getImage()!=null) {
								cell.setImage(null);
						 	 } 
						 }catch(Exception e){
							 cell.setImage(Images.get("icons/error.png"));
						 }
					
					}
				}
				
				// Date columns show a non-empty string as stored and format any other non-null
				// value with localeDateFormat8.
				if(metadata.getDataType() == DataType.DATE) {
					if(elem != null && elem instanceof java.lang.String && elem!="") {
						cell.setText(elem.toString());
					}
					else cell.setText((elem!=null? QueryColumnTracker.localeDateFormat8.format(elem):""));
				} else {
					cell.setText((elem!=null)?elem.toString():"");	
				}
				//se è la prima colonna
				if(position==0) {
					if(position==0) {
						//se è in modifica
						if(provider.isTouched((SimpleRecord)cell.getElement())) {
							cell.setImage(Images.get("icons/pencil.png"));	
						}
						//se è da cancellare
						else if(provider.isDeleted((SimpleRecord)cell.getElement())) {
							cell.setImage(Images.get("icons/cross.png"));
						}
						//se vergine
						else {
							cell.setImage(null);	
						}
					}

				}	
			}
		}
	}

	@SuppressWarnings("deprecation")
	private class ExtEditingSupport extends EditingSupport {
		
		private TextCellEditor tce;
		private int idxCol;
		private NatureExtensionProvider provider;
		private int nChars;

		public ExtEditingSupport(GridTableViewer viewer, int idxCol, NatureExtensionProvider provider, int nChars) {
			super(viewer);
			// Each column has one text editor, reused for every row.
			this.tce = new TextCellEditor(viewer.getGrid(),SWT.NONE);
			this.idxCol = idxCol;
			this.provider = provider;
			this.nChars = nChars;
		}

		protected void setValue(Object element, Object value) {
			Assert.isTrue((element instanceof SimpleRecord) && (value instanceof String));		
			String val = (String)value;
			// Stores the value through the provider, then redraws the whole row so the status icon
			// and any description cell refresh.
			provider.setValue(idxCol, (SimpleRecord) element, val);
			getViewer().update(element, null);
		}

		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord rec = (SimpleRecord) element;
			return rec.get(idxCol);	
		}

		protected CellEditor getCellEditor(Object element) {
			((Text)tce.getControl()).setTextLimit(nChars);
			return tce;
		}

		protected boolean canEdit(Object element) {
			return true;
		}
	};
	
	@SuppressWarnings("deprecation")
	private static class MapEditingSupport extends EditingSupport {
		
		private int idxCol;
		private NatureExtensionProvider provider;
		private final ComboBoxCellEditor cbce;

		public MapEditingSupport(GridTableViewer viewer, int idxCol, NatureExtensionProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;
			
		    // la prima voce corrisponde a nessuna mappatura
		    String[] items = new String[NatureExtensionView.keys.length+1];
		    items[0] = "nessuna mappatura";
		    
		    for(int i=0;i<keys.length;i++){
		    	
		    	 if (NatureExtensionView.keys[i] instanceof Nature) {
		    		 items[i+1] = NatureExtensionView.keys[i].getValue()+" - "+NatureExtensionView.keys[i].getDescription();
		    	 } else {
		    		 items[i+1] = keys[i].toString(); 
		    	 }			
			}
		    
		    this.cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY);
		    
		}

		protected void setValue(Object element, Object value) {
			Assert.isTrue((element instanceof SimpleRecord) && (value instanceof Integer));		
			int val = (Integer)value;
			// For example, index 3 stores keys[2].getValue(), while index 0, or -1 when nothing is
			// selected, stores an empty string.
			provider.setValue(idxCol, (SimpleRecord) element, (val >0 ? NatureExtensionView.keys[val-1].getValue(): "") );
			getViewer().update(element, null);
			
		}

		protected Object getValue(Object element) {
			
			Assert.isTrue(element instanceof SimpleRecord);
			// The stored code must be a non-null String. An empty code, or one not among keys,
			// maps to entry 0, so opening the combo on an unknown code shows no mapping.
			String value = (String) (((SimpleRecord) element).get(idxCol));
			
			if(value.isEmpty()) return 0;     // nessuna mappatura
			
			OptionalInt nat = IntStream.range(0, keys.length).filter(i->{
				return NatureExtensionView.keys[i].getValue().equals(value);
			}).findFirst();
			if(nat.isPresent()) return nat.getAsInt()+1;
			return 0; // nessuna mappatura
		}

		protected CellEditor getCellEditor(Object element) {
			return cbce;
		}

		protected boolean canEdit(Object element) {
			return true;
		}
	};

	
	

	public NatureExtensionProvider getProvider() {
		return provider;
	}	
	
	/**
	 * Draws only the check mark; fake records are skipped.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider {
		
		protected final int position;
		protected final NatureExtensionProvider provider;
		protected final ColumnMetadata metadata;
		
		public GridCellCheckProvider(int position, NatureExtensionProvider provider, ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				SimpleRecord elem = (SimpleRecord)cell.getElement();				

				if(provider.isFakeRecord((SimpleRecord)cell.getElement())) {
					return;
				}

				// The stored value must be a non-null Boolean, because it is cast and unboxed to
				// set the item's check state for this column.
				Object value = elem.get(position);
				((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), ((Boolean)value).booleanValue());
			}
		}


	}

	/**
	 * Check editor for editable Boolean columns. canEdit returns false, so the viewer never opens
	 * a cell editor; the check toggle reaches setValue, which applies isEditable and the column's
	 * true value.
	 */
	@SuppressWarnings("deprecation")
	private class GridCheckEditingSupport extends CheckEditingSupport {
		
		private int idxCol;
		private Object trueValue;

		
		public GridCheckEditingSupport(ColumnViewer viewer, int idxCol, NatureExtensionProvider provider, Object trueValue, boolean isIdentity) {
			super(viewer);
			this.idxCol = idxCol;
			this.trueValue = trueValue;
		}

		@Override
		public void setValue(Object element, Object value) {
			Assert.isTrue((element instanceof SimpleRecord) && (value instanceof Boolean));
			SimpleRecord sr = (SimpleRecord)element;
			// A refused toggle stores nothing, but the row is still redrawn below, so the check
			// mark returns to the stored value. When the column has a true value, checking stores
			// it and unchecking stores "" for a String true value or 0 otherwise; when it has
			// none, the Boolean is stored as is.
			if (	isEditable(sr.getMetadata().get(idxCol), sr)) {
				
				ColumnMetadata col = ((SimpleRecord)element).getMetadata().get(idxCol);
				if(col.getTrueValue()==null) {
					NatureExtensionView.this.getProvider().setValue(idxCol, (SimpleRecord)element, value);
				} else {
					Object newVal=null;
					if(((Boolean)value).booleanValue()) {
						newVal = col.getTrueValue();
					} else if(col.getTrueValue() instanceof String) {
						newVal="";
					} else {
						newVal=0;
					}
					NatureExtensionView.this.getProvider().setValue(idxCol, (SimpleRecord)element, newVal);
				}
			}
			

			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord rec = (SimpleRecord) element;
			// A null value reads as unchecked, a String is checked only when it equals the true
			// value captured at construction, and any other type gives null.
			if(rec.get(idxCol)==null) return false;
			if(rec.get(idxCol) instanceof String) {
				return ((String)rec.get(idxCol)).equals(trueValue);
			} else if(rec.get(idxCol) instanceof Boolean ) {
				return (Boolean) rec.get(idxCol);
			} else {
				return null;
			}

		}

		@Override
		protected boolean canEdit(Object element) {
			return false;
		}

		
	}
	
	/**
	 * IVA estera and Inversione contabile exclude each other. IVA estera is locked while
	 * Inversione contabile is set, and Inversione contabile is locked while IVA estera is set or
	 * while COD_PA differs from N2_1's value; for example, an empty COD_PA keeps it locked. Both
	 * flags must be non-null Booleans and COD_PA a non-null String.
	 */
	private boolean isEditable(ColumnMetadata columnMetadata, SimpleRecord sr) {
		if(columnMetadata.getFullFieldName().equals(IVA_ESTERA) && ((Boolean)sr.get(INVERSIONE_CONTABILE)).booleanValue()) return false;
		if(columnMetadata.getFullFieldName().equals(INVERSIONE_CONTABILE) && (((Boolean)sr.get(IVA_ESTERA)).booleanValue() || !((String)sr.get(COD_PA)).equals(Nature.N2_1.getValue()))) return false;
		return true;
	}
	
}
