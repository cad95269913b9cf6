/*
 * Builds an editable grid view over a MappingContentProvider so each record's column 2 can be
 * mapped to a constant of an enum. createPartControl loads the layout through XWT and adds each
 * column from defineMetadata to the provider's metadata. Each column gets a label provider, and
 * editable columns also get a combo box listing "no mapping" followed by every enum constant.
 * Picking an entry calls the provider's setValue, which records the change. Save runs persist and
 * then reloads, and Reload only reloads. The dirty state and the prompt on close are answered from
 * the provider.
 */
package it.smi.adex.views.mapping.generics;

import it.smi.adex.Images;
import it.smi.adex.app.Activator;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.DataType;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;
import it.smi.adex.utils.UIUtils;
import it.smi.adex.widgets.GridWrapper;
import it.smi.adex.widgets.QueryColumnTracker;
import it.smi.adex.widgets.QueryColumnTrackerManager;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.xwt.XWT;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class MappingViewPart<K extends Enum<K>> extends ViewPart implements ISaveablePart2{

	private GridTableViewer viewer;
	
	protected abstract Class<K> getMappingClass();
	
	/**
	 * This field initializer runs during construction, before the subclass constructor body, so
	 * getMappingClass must not depend on subclass fields set there. EnumSet iterates in ordinal
	 * order, so keys[i] is the constant whose ordinal is i.
	 */
	protected final Object[] keys = EnumSet.allOf(getMappingClass()).toArray();
		
	protected abstract List<ColumnMetadata> defineMetadata();
	
	protected abstract MappingContentProvider getProvider();
	
	@Override
	public void createPartControl(Composite parent) {

		Control context = UIUtils.createWidgetFromXWT(parent, MappingViewPart.class);
		
		Grid table = (Grid) XWT.findElementByName(context,"table");
		viewer = new GridTableViewer(table);
		Metadata M = getProvider().getMetadata();
		GridWrapper gw = new GridWrapper(viewer, M);
	    
		// i is the column's position in the record, so the columns must follow record order:
		// position 2 is the mapped value and position 3 is its description.
		int i=0;
		for (final ColumnMetadata metadata : defineMetadata()) {

			M.add(metadata);
			gw.setLabelProvider(metadata.getFullFieldName(), new GridCellLabelProvider<K>(i++, getProvider(), metadata, getMappingClass()));
			if (metadata.isEditable()) {
				gw.setEditor(metadata.getFullFieldName(), new EditingSupport(viewer) {
	
					private final ComboBoxCellEditor cbce;
					{
						// la voce 0 indica l'assenza di mappatura, le successive sono le chiavi dell'enum
						final String[] items = new String[keys.length+1];
						// Index 0 is reserved, so the combo index of each constant is its ordinal
						// plus 1.
						items[0] = "nessuna mappatura";
						for (int i=0; i<keys.length; i++){
							// Constants that implement WithDescription are shown as "NAME -
							// description".
							if (keys[i] instanceof WithDescription)
								items[i+1] = keys[i].toString() +" - "+ ((WithDescription)keys[i]).getDescription();
							else
								items[i+1] = keys[i].toString();
						}
						cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY);
					}
					
					@Override
					protected void setValue(Object element, Object value) {
						Assert.isTrue(element instanceof SimpleRecord && value instanceof Integer);
						int val = ((Integer) value).intValue();
						// Example: combo index 3 stores keys[2].toString(), and index 0 stores "",
						// which the provider treats as removing the mapping.
						getProvider().setValue(((SimpleRecord) element), val>0 ? keys[val-1].toString() : "");
						// Refreshing the row updates the pencil icon in column 0 and the
						// description in column 3.
						getViewer().update(element, null);
					}
	
					@Override
					protected Object getValue(Object element) {
						Assert.isTrue(element instanceof SimpleRecord);

						// Use value
						String value = (String)((SimpleRecord)element).get(2);
						if (value.isEmpty()) {
							return 0;
						}
						else {
							try {
								// This is the inverse of setValue. A stored value that is not a
								// constant falls back to 0, and the label provider marks that cell
								// with an error icon.
								return Enum.valueOf(getMappingClass(),value).ordinal()+1;
							} catch (IllegalArgumentException e) {
								return 0;
							}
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
				});
			}
		}
		
		viewer.setContentProvider(getProvider());
		
		IToolBarManager tbm = this.getViewSite().getActionBars().getToolBarManager();
		tbm.add(new ReloadAction());
		tbm.add(new SaveAction());
		gw.apply("");
		QueryColumnTrackerManager tm = GridWrapper.get(viewer).getTrackerManager();
		tm.setOpen(true);
		gw.reload();
	}
	
	/**
	 * Draws a cell from the record value at its column position, with extra handling for the value
	 * (position 2) and description (position 3) columns.
	 */
	private static class GridCellLabelProvider<K extends Enum<K>> extends CellLabelProvider {
		protected final int position;
		protected final MappingContentProvider provider;
		protected final ColumnMetadata metadata;
		protected final Class<K> mappingClass;
		public GridCellLabelProvider(int position, MappingContentProvider provider, ColumnMetadata metadata, Class<K> mappingClass) {
			this.position = position;
			this.provider = provider;
			this.metadata = metadata;
			this.mappingClass = mappingClass;
		}
		@Override
		public void update(ViewerCell cell) {
			if (cell.getElement() instanceof SimpleRecord) {
				
				// Records the provider reports as fake get no text or image.
				if (provider.isFakeRecord((SimpleRecord)cell.getElement())) return;

				Object elem = ((SimpleRecord)cell.getElement()).get(position);
				if (position == 3) {
					String val = ((SimpleRecord)cell.getElement()).get(2).toString();
					if (!val.isEmpty()) {
						try {
							// Position 3 shows the description of the constant named in column 2,
							// which assumes the enum implements WithDescription. If the value is
							// not a constant, the raw column 3 value stays.
							elem = ((WithDescription) Enum.valueOf(mappingClass,val)).getDescription();
						} catch (IllegalArgumentException t) {
							// do nothing
						}
					}
					else {
						elem = "";
					}
				}
				else if (position == 2) {
					String val = ((SimpleRecord)cell.getElement()).get(2).toString();

					// The image is reset first so that a value that has become valid loses an
					// error icon set earlier.
					cell.setImage(null);
					// valore non presente nell'enum: segnala errore
					if (!val.isEmpty()) {
						try {
							((WithDescription) Enum.valueOf(mappingClass,val)).getDescription();
						} catch (IllegalArgumentException t) {
							// The lookup above only tests whether the value is a constant of the
							// enum.
							cell.setImage(Images.get("icons/error.png"));
						}
					}

				}
				if(metadata.getDataType() == DataType.DATE){
					// Dates go through localeDateFormat8, and a null value shows as empty text.
					cell.setText(elem !=null ? QueryColumnTracker.localeDateFormat8.format(elem): "");
				}else {
					cell.setText(elem != null? elem.toString() : "");
				}
				// Column 0 shows a pencil on records that sit in any of the provider's pending
				// sets.
				if (position == 0)
					cell.setImage(provider.isTouched((SimpleRecord)cell.getElement()) ? Activator.getDefault().getImageRegistry().get("icons/pencil.png") : null);
			}
		}
		
	}

	@Override
	public void setFocus() {
		viewer.getGrid().setFocus();
	}

	private class SaveAction extends Action {
		public SaveAction() {
			setText("Salva");
			setToolTipText("Salva");
			setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		}
		@Override
		public void run() {
			// Taking focus from the grid lets an active cell editor apply its pending value before
			// saving.
			MappingViewPart.this.viewer.getControl().forceFocus();
			doSave(null);
			GridWrapper.get(viewer).reload();
		}
	}
	private class ReloadAction extends Action {
		public ReloadAction() {
			setText("Ricarica");
			setToolTipText("Ricarica");
			setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("it.smi.adex", "icons/arrow_refresh.png"));
		}
		@Override
		public void run() {
			MappingViewPart.this.viewer.getControl().forceFocus();
			GridWrapper.get(viewer).reload();
		}
	}


	@Override
	public void doSave(IProgressMonitor monitor) {
		// The viewer and its content provider exist only after createPartControl has run.
		MappingContentProvider<?> cp = (MappingContentProvider<?>) viewer.getContentProvider();

		cp.persist();
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Because this always returns true, the workbench asks promptToSaveOnClose whenever the
		// part is dirty.
		return true;
	}

	@Override
	public boolean isDirty() {
		return ((MappingContentProvider<?>)viewer.getContentProvider()).isDirty();
	}

	@Override
	public int promptToSaveOnClose() {
		MappingContentProvider<?> cp = (MappingContentProvider<?>) viewer.getContentProvider();
		if (cp.isDirty()) {
			MessageBox mb = new MessageBox(viewer.getControl().getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
			mb.setText(getTitle());
			mb.setMessage("Il contenuto \u00e8 stato modificato. Salvare?");
			// The SWT button codes are mapped onto the matching ISaveablePart2 answers.
			switch (mb.open()) {
			case SWT.YES:
				return ISaveablePart2.YES;
			case SWT.NO:
				return ISaveablePart2.NO;
			case SWT.CANCEL:
				return ISaveablePart2.CANCEL;
			}
		}
		// DEFAULT is returned when nothing is dirty or the dialog returns some other code.
		return ISaveablePart2.DEFAULT;
	}
}
