/*
 * Edits a table's mapping column with a read-only combo box whose first entry means "no mapping"
 * and whose other entries follow keys in order. setValue turns combo position i into keys[i-1] as
 * text, or an empty string for position 0, and hands it to the provider. getValue turns a stored
 * string back into a position through the abstract getMapIndex.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;

public abstract class AbstractExtensionDynamicMapView extends AbstractExtensionView {

	/**
	 * Filled once during construction from getKeysMap; the combo items and the position-to-key
	 * lookup in setValue both depend on this order.
	 */
	protected Object keys[] = getKeysMap();

	/**
	 * Must return the combo position of a stored key string, which is its index in keys plus one,
	 * because position 0 is the no-mapping entry.
	 */
	protected abstract int getMapIndex(String value);
	
	@Override
	protected abstract void defineMetadata();
	
	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer,int idxCol, AbstractExtensionProvider provider) {
		return new MapEditingSupport(viewer,idxCol,provider);
	}
	
	protected Object [] getKeysMap() {
		return keys;
	}

	private class MapEditingSupport extends EditingSupport {

		private int         idxCol;
		private final ComboBoxCellEditor cbce;

		public MapEditingSupport(GridTableViewer viewer,int idxc, AbstractExtensionProvider provider) {
			super(viewer);
			this.idxCol = idxc;
			// One slot more than keys because slot 0 holds the no-mapping label; a key that has a
			// description is shown as its text, a dash and the description.
			String [] items = new String[keys.length+1];
			items[0] = Messages.nessunamappatura;
			for (int i=0;i<keys.length;i++) {
				if (keys[i] instanceof WithDescription) {
					items[i+1] = keys[i].toString()+" - "+((WithDescription)keys[i]).getDescription();
				}	else {
					items[i+1] = keys[i].toString();
				}
			}
			cbce = new ComboBoxCellEditor(viewer.getGrid(), items, SWT.READ_ONLY );

		}

		protected void setValue(Object element, Object value) {
			Assert.isTrue((element instanceof SimpleRecord && value instanceof Integer));
			int val = (Integer)value;			
			// Example: position 0 stores an empty string, while position 3 stores
			// keys[2].toString().
			getProvider().setValue(idxCol, (SimpleRecord)element,val > 0 ? keys[val-1].toString() : "");
			getViewer().update(element, null);
		}

		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);

			String value = (String)((SimpleRecord)element).get(idxCol);
			if (value.isEmpty())
				return 0;
			return getMapIndex(value);
		}

		protected CellEditor getCellEditor(Object element) {
			return cbce;
		}

		protected boolean canEdit(Object element) {
			return true;
		}
	}

}
