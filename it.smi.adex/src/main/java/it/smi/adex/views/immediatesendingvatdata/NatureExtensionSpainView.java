/*
 * An Eclipse view that shows and edits nature records in a Nebula grid, backed by a
 * NatureExtensionSpainProvider that loads the rows, tracks touched, inserted and deleted records,
 * and persists them. createPartControl appends sixteen columns to the provider's metadata through
 * addMetadataCol, which picks a label provider and an editor for each column from its data type
 * and mapping flag. Four mapping columns store an enum constant chosen from a combo, and the
 * column after each one shows that constant's description. The toolbar's reload, delete and save
 * actions, and the ISaveablePart2 methods, work through the provider's dirty state.
 */
package it.smi.adex.views.immediatesendingvatdata;

import it.smi.adex.Images;
import it.smi.adex.Messages;
import it.smi.adex.contentproviders.immediatesendingvatdata.NatureExtensionSpainProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.NatureL7;
import it.smi.adex.enums.NatureL9;
import it.smi.adex.enums.NatureNS;
import it.smi.adex.enums.NatureTC;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class NatureExtensionSpainView extends ViewPart implements ISaveablePart2 {

	/**
	 * Identifier under which this view is registered with the workbench.
	 */
	public static final String ID = "it.smi.adex.v.NatureExtensionSpain";

	/**
	 * Field names that key the columns in the metadata and in each SimpleRecord;
	 * MapEditingSupport.canEdit reads SIGLA and ALIQU through them.
	 */
	public static final String COD_NAT    = "SMTAB00F.XCODTB";
	public static final String DESC_NAT   = "DESC_GAL";
	public static final String INCLUSO    = "INCLUSO";
	public static final String ALIQU      = "ALIQU";
	public static final String BNIVCI     = "CGETN00F.BNIVCI";
	public static final String SIGLA      = "SIGLA";
	public static final String ALIQ_REC   = "ALIQ_REC";
	public static final String ESENCI     = "CGETN00F.ESENCI";
	public static final String DESC_ESENCI= "DESC_ESENCI";
	public static final String NONSCI     = "CGETN00F.NONSCI";
	public static final String DESC_NONSCI= "DESC_NONSCI";
	public static final String ASSOCI     = "CGETN00F.ASSOCI";
	public static final String DESC_ASSOCI= "DESC_ASSOCI";
	public static final String TPCECI     = "CGETN00F.TPCECI";
	public static final String DESC_TPCECI= "DESC_TPCECI";
	public static final String FOUND      = "FOUND";

	/**
	 * EnumSet.allOf iterates in ordinal order, so keys[i] is the constant with ordinal i and
	 * appears as combo item i + 1, because item 0 is reserved for "no mapping".
	 */
	static final Object[] keys  = EnumSet.allOf(getMappingClass()).toArray(); 
	static final Object[] keys1 = EnumSet.allOf(getMappingClass1()).toArray();
	static final Object[] keys2 = EnumSet.allOf(getMappingClass2()).toArray();
	static final Object[] keys3 = EnumSet.allOf(getMappingClass3()).toArray();

	public Action reload = null;
	public Action delete = null;
	public Action save = null;

	private GridTableViewer viewer;

	private final NatureExtensionSpainProvider provider = new NatureExtensionSpainProvider();

	/**
	 * Index of the last mapped column added; starting at -2 keeps idxMap + 1 at -1, so no real
	 * column counts as a mapping description before the first mapped column is added.
	 */
	private int idxMap = -2;

	@Override
	public void createPartControl(Composite parent) {
		Control context = UIUtils.createWidgetFromXWT(parent, this.getClass() , Messages.class);
		Grid table = (Grid) XWT.findElementByName(context, "table");
		this.viewer = new GridTableViewer(table); 

		// Columns are appended to this metadata, so each column's index is its place in the
		// sequence of addMetadataCol calls below.
		final Metadata metadata = provider.getMetadata();
		GridWrapper gw = new GridWrapper(viewer, metadata);

		// Columns get indexes 0 to 15 in call order; the fixed indexes 2, 4 and 6 used below and 7
		// to 14 used by MapEditingSupport and GridCellLabelProvider match this order, so inserting
		// or moving a column shifts them.
		addMetadataCol(metadata, new ColumnMetadata(Messages.codicegalileo, COD_NAT, 
				DataType.STRING, false, true, null, true,false,125), gw, 0, false);

		addMetadataCol(metadata, new ColumnMetadata(Messages.descrizionegalileo, DESC_NAT, 
				DataType.STRING, false, true, null, true,false,150), gw, 0, false);

		addMetadataCol(metadata, new ColumnMetadata(Messages.inclusoneglielenchiclientifornitori, INCLUSO, 
				DataType.BOOL, false, true, Boolean.FALSE,false,false,150), gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(Messages.aliquota, ALIQU, 
				DataType.DECIMAL, false, true, null, true,false,90), gw, 0, false);

		addMetadataCol(metadata, new ColumnMetadata(Messages.benedainvestimento, BNIVCI, 
				DataType.BOOL, true, true, Boolean.FALSE,false,false,160), gw, 0, false);

		addMetadataCol(metadata, new ColumnMetadata(Messages.sigladinonassoggettamento, SIGLA, 
				DataType.STRING, false, true, null, true,false,150), gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(Messages.aliquotarecargo, ALIQ_REC, 
				DataType.BOOL, false, true, Boolean.FALSE,false,false,80), gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(Messages.tipoesenzione, ESENCI, 
				DataType.STRING, true, true, "",true,false,150), gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(Messages.descrizionetipoesenzione, DESC_ESENCI, 
				DataType.STRING, false, false, null, true,false,240), gw, 0, false);

		addMetadataCol(metadata, new ColumnMetadata(Messages.tipononsoggetto, NONSCI, 
				DataType.STRING, true, true, "", true,false,150), gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(Messages.descrizionetipononsoggetto, DESC_NONSCI, 
				DataType.STRING, false, false, null, true,false,240), gw, 0, false);

		addMetadataCol(metadata, new ColumnMetadata(Messages.classificazionesoggezione, ASSOCI, 
				DataType.STRING, true, true, "", false,false,250), gw, 100, true);

		addMetadataCol(metadata, new ColumnMetadata(Messages.descrizioneclassificazionesoggezione, DESC_ASSOCI, 
				DataType.STRING, false, false, null, true,false,240), gw, 0, false);

		addMetadataCol(metadata, new ColumnMetadata(Messages.tipocessione, TPCECI, 
				DataType.STRING, true, true, "", false,false,250), gw, 0, true);

		addMetadataCol(metadata, new ColumnMetadata(Messages.descrizionetipocessione, DESC_TPCECI, 
				DataType.STRING, false, false, null, true,false,240), gw, 0, false);

		addMetadataCol(metadata, new ColumnMetadata(Messages.trovato, FOUND, 
				DataType.BOOL, false, true, false, false, true,10), gw, 0, false);

		// Check columns get their label provider again here, and INCLUSO and ALIQ_REC get an
		// editor whose setValue only redraws the row and never writes to the record.
		gw.setLabelProvider(ALIQ_REC, new GridCellCheckProvider(6, provider, metadata.get(6)));		
		gw.setEditor(ALIQ_REC, new CheckEditingSupport(viewer) {
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});		

		gw.setLabelProvider(INCLUSO, new GridCellCheckProvider(2, provider, metadata.get(2)));		
		gw.setEditor(INCLUSO, new CheckEditingSupport(viewer) {
			public void setValue(Object element, Object value) {
				viewer.update(element, null);
			}
		});		

		gw.setLabelProvider(BNIVCI, new GridCellCheckProvider(4, provider, metadata.get(4)));
		// The viewer's content provider is the same object as the provider field, so the casts of
		// getContentProvider() elsewhere in the view reach it.
		viewer.setContentProvider(provider);

		reload = new ReloadAction();
		getViewSite().getActionBars().getToolBarManager().add(reload);

		delete = new DeleteAction();
		getViewSite().getActionBars().getToolBarManager().add(delete);		

		save = new SaveAction();
		getViewSite().getActionBars().getToolBarManager().add(save);

		final String filter = "";
		gw.apply(filter);

		gw.getTrackerManager().setOpen(true);
		// First load, done only after the content provider and all columns are in place.
		gw.reload();
	}

	/**
	 * NatureL9 feeds columns 7 and 8 (ESENCI), NatureNS columns 9 and 10 (NONSCI), NatureL7
	 * columns 11 and 12 (ASSOCI) and NatureTC columns 13 and 14 (TPCECI).
	 */
	static Class<NatureL9> getMappingClass(){return NatureL9.class;}
	static Class<NatureNS> getMappingClass1(){return NatureNS.class;}
	static Class<NatureL7> getMappingClass2(){return NatureL7.class;}
	static Class<NatureTC> getMappingClass3(){return NatureTC.class;}

	/**
	 * Adds one column to the metadata and registers its label provider and editor in the wrapper;
	 * nChars is used only when the column gets a text editor.
	 */
	private void addMetadataCol(Metadata metadata, ColumnMetadata columnMetadata, GridWrapper gw, int nChars, boolean isMap) {
		metadata.add(columnMetadata);
		// The column just added is the last one, so on the third call the count is 3 and idxCol is
		// 2.
		final int idxCol = metadata.getColumnsCount() - 1;

		// Recorded before the label provider is built, so a mapped column is not flagged as its
		// own description.
		if(isMap)
			idxMap = idxCol;

		boolean bloccaEditInModifica = columnMetadata.isIdentity();
		// Boolean columns are drawn as check boxes; an editable one writes through
		// GridCheckEditingSupport, while a read-only one gets an editor that only redraws the row.
		if (columnMetadata.getDataType() == DataType.BOOL) {
			if (columnMetadata.isEditable()) {
				gw.setEditor(columnMetadata.getFullFieldName(),
						new GridCheckEditingSupport(viewer, idxCol, getProvider(), columnMetadata.getTrueValue(), bloccaEditInModifica)); 
			} else {
				gw.setEditor(columnMetadata.getFullFieldName(), new CheckEditingSupport(viewer) {
					public void setValue(Object element, Object value) {
						viewer.update(element, null);
					}
				});
			}
			gw.setLabelProvider(columnMetadata.getFullFieldName(), new GridCellCheckProvider(
					idxCol, getProvider(), columnMetadata));
		} else {
			// The flag is true for the column right after the last mapped one, e.g. DESC_ESENCI at
			// index 8 after ESENCI at 7, which then shows the description of the code stored one
			// column to its left.
			gw.setLabelProvider(columnMetadata.getFullFieldName(), new GridCellLabelProvider(idxCol, provider, columnMetadata, isMap, idxMap+1==idxCol));
			// Only editable mapped columns get an editor here: the four mapping fields get a
			// combo, any other one (SIGLA) a text editor limited to nChars; other non-boolean
			// columns stay without an editor.
			if (columnMetadata.isEditable() && isMap){
				if(columnMetadata.getFullFieldName().equals(ESENCI) || columnMetadata.getFullFieldName().equals(NONSCI) || columnMetadata.getFullFieldName().equals(ASSOCI)
						|| columnMetadata.getFullFieldName().equals(TPCECI))
				gw.setEditor(columnMetadata.getFullFieldName(), new MapEditingSupport(viewer, idxCol, provider));
				else
					gw.setEditor(columnMetadata.getFullFieldName(), new ExtEditingSupport(viewer, idxCol, provider, nChars));			}
		}
	}

	/**
	 * Action di salvataggio delle modifiche
	 */
	private class SaveAction extends Action {
		public SaveAction() {
			this.setText(Messages.salva);
			this.setToolTipText(Messages.salva);
			this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));

		}

		@Override
		public void run() {
			// Taking focus first makes an open cell editor lose focus, which in JFace's default
			// handling commits its value before the data is checked and saved.
			viewer.getControl().forceFocus();
			if(checkData()){
				doSave(null);
				// Reloading after persist shows the stored state and drops the provider's pending
				// changes.
				GridWrapper.get(viewer).reload();
			}
		}

	}

	/**
	 * Action di ricarica della visualizzazione corrente 
	 */
	private class  ReloadAction extends Action {

		public  ReloadAction() {
			this.setText(Messages.ricarica);
			this.setToolTipText(Messages.ricarica);
			this.setImageDescriptor(Images.getDescriptor("icons/arrow_refresh.png"));
		}

		@Override
		public void run() {
			ricarica();		
		}
	}	

	/**
	 * Action di cancellazione delle righe selezionate
	 */
	private class DeleteAction extends Action {
		public DeleteAction() {
			this.setText(Messages.elimina);
			this.setToolTipText(Messages.elimina);
			this.setImageDescriptor(Images.getDescriptor("icons/trash.gif"));
		}

		@Override
		public void run() {
			viewer.getControl().forceFocus();
			// Rows are only marked as deleted in the provider; they stay visible until the next
			// save and reload.
			IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
			Object[] objs = ss.toArray();
			for (Object o : objs) {
				delete((SimpleRecord)o);	
			}
			// Redraws the selected rows so column 0 shows the cross icon for each deleted record.
			viewer.update (objs, null);
		}
	}		

	/**
	 * Reloads when nothing is pending, or when the user confirms with OK that pending changes may
	 * be discarded; otherwise the data is left as it is.
	 */
	public void ricarica() {
		if (!provider.isDirty() || (UIUtils.showReloadMessageBox(viewer.getGrid().getShell()) == SWT.OK)) {
			GridWrapper.get(viewer).reload();
			viewer.getGrid().setSelection(0); 	//seleziono il primo record del db...
			this.refreshActionState();				
		}
		// Runs whether or not the reload happened.
		GridWrapper.get(viewer).getTrackerManager().refreshTracker();
	}

	/**
	 * Riapplica lo stato di abilitazione corrente delle azioni
	 */
	public void refreshActionState() {
		reload.setEnabled(reload.isEnabled());
		save.setEnabled(save.isEnabled());
		delete.setEnabled(delete.isEnabled());
	}

	/**
	 * Metodo di salvataggio
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		// Writes the provider's pending inserts, updates and deletes; the progress monitor is not
		// used.
		NatureExtensionSpainProvider cp = (NatureExtensionSpainProvider)viewer.getContentProvider();
		cp.persist();
	}

	/**
	 * Every path returns true, so SaveAction always goes on to save.
	 */
	public boolean checkData(){
		MessageBox mb = new MessageBox (Display.getCurrent ().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
		NatureExtensionSpainProvider provider = (NatureExtensionSpainProvider)viewer.getContentProvider();
		HashSet<SimpleRecord> modified = provider.getModified();
		if (!modified.isEmpty()) {
			for (SimpleRecord record : modified) {

			}

		}
		HashSet<SimpleRecord> inserted  =  provider.getInserted();
		if (!inserted.isEmpty()){
			for (SimpleRecord record : inserted)			
			{
			}return true;
		}
		return true;
	}

	/**
	 * Cancello il record
	 */
	private void delete(SimpleRecord record) {
		// The record is removed from storage only when doSave calls persist.
		NatureExtensionSpainProvider cp = (NatureExtensionSpainProvider)viewer.getContentProvider();
		cp.addDeleted(record);
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		// Dirty state lives only in the provider, so the workbench's save prompts follow its
		// tracked changes.
		return ((NatureExtensionSpainProvider)viewer.getContentProvider()).isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Returning true makes the workbench call promptToSaveOnClose when the view closes.
		return true;
	}

	@Override
	public void setFocus() {

	}

	/**
	 * Controllo se il contentprovider è stato modificato (ISaveAblePart2)
	 */
	@Override
	public int promptToSaveOnClose() {
		NatureExtensionSpainProvider cp = (NatureExtensionSpainProvider)viewer.getContentProvider();
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage(Messages.ilcontenutoestatomodificato);
			// Each dialog button maps to the matching ISaveablePart2 answer; a clean provider, or
			// a dialog closed without a button, yields DEFAULT.
			switch (mb.open()) {
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;

			case SWT.YES:
				return ISaveablePart2.YES;

			case SWT.NO:
				return ISaveablePart2.NO;
			default:
				break;
			}
		}
		return ISaveablePart2.DEFAULT; // !Ignora! se non dirty
	}

	/**
	 * Label provider delle celle
	 *
	 */
	private class GridCellLabelProvider extends CellLabelProvider {

		protected final int position;
		protected final NatureExtensionSpainProvider provider;
		protected final ColumnMetadata metadata;
		/**
		 * Set for columns that store a mapping code.
		 */
		private boolean isMapCol;
		/**
		 * Set for the column that shows the description of the mapping code stored one column to
		 * its left.
		 */
		private boolean isMapDescription;

		public GridCellLabelProvider(int position, NatureExtensionSpainProvider contentProvider, ColumnMetadata metadata, boolean mapping, boolean isMapDesc) {
			this.position = position;
			this.provider = contentProvider;
			this.metadata = metadata;
			this.isMapCol = mapping;
			this.isMapDescription = isMapDesc;
		}

		/**
		 * Fake records are left blank; for other rows the text comes from the record value at
		 * position, replaced by an enum description for description columns, and column 0 also
		 * gets a status icon.
		 */
		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {

				if (provider.isFakeRecord((SimpleRecord)cell.getElement())) //uscita immediata nel caso di un fake record (fittizio di una tabella)
					return;


				Object elem = ((SimpleRecord)cell.getElement()).get(position);
				if(isMapDescription){ // colonna di descrizione di una mappatura
					// For position 8 the code is read from column 7 and looked up by name in
					// NatureL9; a code that names no constant leaves elem as the column's own
					// stored value.
					String val = ((SimpleRecord)cell.getElement()).get(position -1).toString(); // codice della mappatura
					if(!val.isEmpty()){
						try{
							if(position == 8)
								elem = ((WithDescription)Enum.valueOf(getMappingClass(), val)).getDescription();
							if(position == 10)
								elem = ((WithDescription)Enum.valueOf(getMappingClass1(), val)).getDescription();
							if(position == 12)
								elem = ((WithDescription)Enum.valueOf(getMappingClass2(), val)).getDescription();
							if(position == 14)
								elem = ((WithDescription)Enum.valueOf(getMappingClass3(), val)).getDescription();
						}catch (IllegalArgumentException ex) {
							//Elemento non trovato
						}
					}else{
						// An empty code shows an empty description.
						elem = "";
					}
				}else if(isMapCol){
					String val = ((SimpleRecord)cell.getElement()).get(position).toString();
					if(!val.isEmpty()){
						try{
							if(position == 8)
								((WithDescription)Enum.valueOf(getMappingClass(), val)).getDescription();
							if(position == 10)
								((WithDescription)Enum.valueOf(getMappingClass1(), val)).getDescription();
							if(position == 12)
								((WithDescription)Enum.valueOf(getMappingClass2(), val)).getDescription();
							if(position == 14)
								((WithDescription)Enum.valueOf(getMappingClass3(), val)).getDescription();
						}catch (IllegalArgumentException ex) {
							//Elemento non trovato
						}
					}
				}

				// Dates stored as strings are shown as they are; other non-null values are
				// formatted with localeDateFormat8, and null shows an empty cell.
				if (metadata.getDataType() == DataType.DATE) {
					if(elem != null && elem instanceof String && elem != "") 
						cell.setText(elem.toString());
					else
						cell.setText(elem != null ? QueryColumnTracker.localeDateFormat8.format(elem) : "");
				}
				else 
					cell.setText(elem != null ? elem.toString() : "");

				// Status icon: pencil for a touched record, cross for a deleted one that is not
				// touched, none otherwise.
				if (position == 0) {
					if (position == 0) {
						if (provider.isTouched((SimpleRecord)cell.getElement()))
							cell.setImage(Images.get("icons/pencil.png"));
						else if (provider.isDeleted((SimpleRecord)cell.getElement()))
							cell.setImage(Images.get("icons/cross.png"));
						else 
							cell.setImage(null);
					}
				}
			}
		}			
	}


	/**
	 * Free-text editor for one column, writing through the provider so the change is tracked.
	 */
	private class ExtEditingSupport extends EditingSupport {
		private TextCellEditor tce;
		private int idxCol;
		private NatureExtensionSpainProvider provider;
		private int nChars;

		public ExtEditingSupport(GridTableViewer viewer, int idxCol, NatureExtensionSpainProvider provider, int nChars) {
			super(viewer);
			this.tce = new TextCellEditor(viewer.getGrid(), SWT.NONE);
			this.idxCol = idxCol;
			this.provider = provider;
			this.nChars=nChars;
		}

		@Override
		protected void setValue(Object element, Object value) {
			// The text editor returns a String, and the value is stored as that String.
			Assert.isTrue(element instanceof SimpleRecord && (value instanceof String));
			String val= (String)value;
			provider.setValue(idxCol, (SimpleRecord)element, val);
			this.getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);

			SimpleRecord record = (SimpleRecord)element;
			// TextCellEditor expects a String, so the column must hold a String value.
			return record.get(idxCol);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {

			((Text)tce.getControl()).setTextLimit(nChars); //lunghezza massima

			return tce;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}


	/**
	 * Combo editor for the four mapping columns; item 0 means no mapping, item i + 1 the enum
	 * constant keys[i], and the record stores the constant's toString() or "" for item 0.
	 */
	private static class MapEditingSupport extends EditingSupport {
		private int idxCol;
		private NatureExtensionSpainProvider provider;
		private ComboBoxCellEditor cbce;

		public MapEditingSupport(GridTableViewer viewer, int idxCol, NatureExtensionSpainProvider provider) {
			super(viewer);
			this.idxCol = idxCol;
			this.provider = provider;


			// Only indexes 7, 9, 11 and 13 build a combo; for any other index cbce stays null.
			if (idxCol == 7) {

				// calcolo dinamico della lista di combo 
				String[] items = new String[keys.length + 1];
				items[0] = Messages.nessunamappatura;

				for (int i = 0; i < keys.length; i++) {
					// Constants that carry a description show as "code - description", the rest as
					// their code alone.
					if(keys[i] instanceof WithDescription)
						items[i + 1] = keys[i].toString() + " - " + ((WithDescription)keys[i]).getDescription();
					else
						items[i + 1] = keys[i].toString();
				}

				this.cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.NONE | SWT.READ_ONLY);
			}

			if (idxCol == 9 ) {

				// calcolo dinamico della lista di combo 
				String[] items = new String[keys1.length + 1];
				items[0] = Messages.nessunamappatura;

				for (int i = 0; i < keys1.length; i++) {
					if(keys1[i] instanceof WithDescription)
						items[i + 1] = keys1[i].toString() + " - " + ((WithDescription)keys1[i]).getDescription();
					else
						items[i + 1] = keys1[i].toString();
				}

				this.cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.NONE | SWT.READ_ONLY);
			}	

			if (idxCol == 11 ) {

				// calcolo dinamico della lista di combo 
				String[] items = new String[keys2.length + 1];
				items[0] = Messages.nessunamappatura;

				for (int i = 0; i < keys2.length; i++) {
					if(keys2[i] instanceof WithDescription)
						items[i + 1] = keys2[i].toString() + " - " + ((WithDescription)keys2[i]).getDescription();
					else
						items[i + 1] = keys2[i].toString();
				}

				this.cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.NONE | SWT.READ_ONLY);
			}	

			if (idxCol == 13 ) {

				// calcolo dinamico della lista di combo 
				String[] items = new String[keys3.length + 1];
				items[0] = Messages.nessunamappatura;

				for (int i = 0; i < keys3.length; i++) {
					if(keys3[i] instanceof WithDescription)
						items[i + 1] = keys3[i].toString() + " - " + ((WithDescription)keys3[i]).getDescription();
					else
						items[i + 1] = keys3[i].toString();
				}

				this.cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.NONE | SWT.READ_ONLY);
			}	
		}

		@Override
		protected void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord && (value instanceof Integer));
			int val= (int)value;

			// Choosing item 3 stores keys[2].toString(); getValue maps it back to ordinal 2 + 1 =
			// 3 as long as toString() returns the constant's name, which Enum.valueOf requires.
			if (idxCol == 7) { 
				provider.setValue(idxCol, (SimpleRecord)element, val > 0 ? keys[val -1].toString() : "");
				this.getViewer().update(element, null);
			}
			if (idxCol == 9) { 
				provider.setValue(idxCol, (SimpleRecord)element, val > 0 ? keys1[val -1].toString() : "");
				this.getViewer().update(element, null);
			}
			if (idxCol == 11) { 
				provider.setValue(idxCol, (SimpleRecord)element, val > 0 ? keys2[val -1].toString() : "");
				this.getViewer().update(element, null);
			}
			if (idxCol == 13) { 
				provider.setValue(idxCol, (SimpleRecord)element, val > 0 ? keys3[val -1].toString() : "");
				this.getViewer().update(element, null);
			}

		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);

			// Expects a String in the cell. "" maps to item 0, and so does any text that is not a
			// constant name of the column's enum.
			String value = (String)((SimpleRecord)element).get(idxCol);

			// An empty code selects item 0, "no mapping".
			if (value.isEmpty())
				return 0;
			try {
			if (idxCol == 7) 
				return Enum.valueOf(getMappingClass(), value).ordinal() + 1;
			if (idxCol == 9) 
				return Enum.valueOf(getMappingClass1(), value).ordinal() + 1;
			if (idxCol == 11) 
				return Enum.valueOf(getMappingClass2(), value).ordinal() + 1;
			if (idxCol == 13) 
				return Enum.valueOf(getMappingClass3(), value).ordinal() + 1;
			return Enum.valueOf(getMappingClass(), value).ordinal() + 1;
			} catch (IllegalArgumentException ex) {
				//Elemento non trovato
				return 0;
			}
		}

		@Override
		protected CellEditor getCellEditor(Object element) {

			return cbce;
		}

		/**
		 * Decides from the row's SIGLA and ALIQU text whether the mapping can be chosen; ALIQU is
		 * compared as text, so only a value printing exactly "0.00" counts as zero.
		 */
		@Override
		protected boolean canEdit(Object element) {
			String s = (String)((SimpleRecord)element).get(idxCol);
			// Column 7 is editable for SIGLA equal to the "esente" or "nonimponibile" message, or
			// for ALIQU "0.00" when SIGLA is not the "nonsoggetto" message.
			if (idxCol == 7) {

				// a seconda di sigla e aliquota si abilita o disabilita la scelta
				if(((SimpleRecord)element).get(SIGLA).toString().equals(Messages.esente) || ((SimpleRecord)element).get(SIGLA).toString().equals(Messages.nonimponibile) || 
						(((SimpleRecord)element).get(ALIQU).toString().equals("0.00") && !((SimpleRecord)element).get(SIGLA).toString().equals(Messages.nonsoggetto)))
					return true;	
				else
					return false;
			}else if(idxCol == 9){
				// Column 9 is editable only when SIGLA equals the "nonsoggetto" message.
				if(((SimpleRecord)element).get(SIGLA).toString().equals(Messages.nonsoggetto))
					return true;
				else
					return false;
			}else if(idxCol == 11){
				// Column 11 is editable only for a non-zero ALIQU; column 13 and any other index
				// are always editable.
				if(((SimpleRecord)element).get(ALIQU).toString().equals("0.00"))
					return false;
				else
					return true;
			}
			return true;
		}
	}

	public NatureExtensionSpainProvider getProvider() {
		return provider;
	}

	/**
	 * Draws a boolean column as the grid item's check box at the cell's column.
	 */
	private static class GridCellCheckProvider extends CellLabelProvider {

		protected final int position;
		protected final NatureExtensionSpainProvider provider;
		protected final ColumnMetadata metadata;

		public GridCellCheckProvider(int position, NatureExtensionSpainProvider provider, ColumnMetadata metadata) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
		}

		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {

				if (provider.isFakeRecord((SimpleRecord)cell.getElement()))
					return;
				// The value at position must be a non-null Boolean, since it is cast and unboxed
				// for setChecked.
				Object elem = ((SimpleRecord)cell.getElement()).get(position);

				((GridItem)cell.getItem()).setChecked(cell.getColumnIndex(), (Boolean)elem);
			}

		}

	}


	/**
	 * Check editor for editable boolean columns that can store a column-specific true value
	 * instead of a Boolean.
	 */
	private class GridCheckEditingSupport extends CheckEditingSupport {

		private int idxCol;
		private Object trueValue;

		public GridCheckEditingSupport(ColumnViewer viewer, int idxCol, NatureExtensionSpainProvider provider, Object trueValue, boolean isIdentity) {
			super(viewer);
			this.idxCol = idxCol;
			this.trueValue = trueValue;
		}

		/**
		 * Converts the check state to the stored value and writes it through the provider, then
		 * redraws the row.
		 */
		public void setValue(Object element, Object value) {
			Assert.isTrue(element instanceof SimpleRecord && (value instanceof Boolean));
			SimpleRecord sr = (SimpleRecord)element;
			if(isEditable(sr.getMetadata().get(idxCol), sr))
			{
				ColumnMetadata col = ((SimpleRecord)element).getMetadata().get(idxCol);
				if (col.getTrueValue() == null)
					getProvider().setValue(idxCol, (SimpleRecord)element, value);
				else {
					// With a true value of "S", checking stores "S" and unchecking stores ""; with
					// a non-String true value unchecking stores 0; with no true value the Boolean
					// itself is stored.
					Object newVal = null;
					if ((Boolean)value)
						newVal = col.getTrueValue();
					else
						if (col.getTrueValue() instanceof String)
							newVal = "";
						else
							newVal = 0;
					getProvider().setValue(idxCol, (SimpleRecord)element, newVal);
				}
			}
			this.getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);
			SimpleRecord record = (SimpleRecord)element;
			if (record.get(idxCol) == null)
				return false;
			if (record.get(idxCol) instanceof String)
				return ((String)record.get(idxCol)).equals(trueValue);
			else
				if (record.get(idxCol) instanceof Boolean)
					return record.get(idxCol);
			return null;
		}

		@Override
		protected boolean canEdit(Object element) {
			// Always false, so the viewer never opens this editor for a cell.
			return false;
		}

	}
	/**
	 * Returns true for every column and record, so GridCheckEditingSupport.setValue always writes
	 * the new value.
	 */
	private boolean isEditable(ColumnMetadata columnMetadata, SimpleRecord sr) {
		return true;
	}
}
