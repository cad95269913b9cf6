/*
 * Mapping view whose keys are all the constants of the enum returned by getMappingClass. EnumSet
 * iterates in ordinal order, so keys[i] is the constant with ordinal i, and getMapIndex can return
 * the ordinal plus one as the combo position, slot 0 being the no-mapping entry. The nested
 * editing support builds the combo from keys and converts between combo positions and stored
 * constant names, passing each write to the provider.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.Messages;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.WithDescription;

import java.util.EnumSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.nebula.jface.gridviewer.GridTableViewer;
import org.eclipse.swt.SWT;

public abstract class AbstractExtensionMapView<K extends Enum<K> > extends AbstractExtensionView {

	protected final Object keys[] = getKeysMap();

	@Override
	protected abstract void defineMetadata();
	
	protected abstract Class<K> getMappingClass();

	@Override
	protected EditingSupport getMapEditingSupport(GridTableViewer viewer,int idxCol, AbstractExtensionProvider provider) {
		return new MapEditingSupport(viewer,idxCol,provider);
	}

	protected Object [] getKeysMap() {
		return EnumSet.allOf(getMappingClass()).toArray();
	}

    @Override
    protected WithDescription getMappingDescription(String val) {
	// Enum.valueOf throws IllegalArgumentException when val names no constant, and the cast
	// requires the enum to implement WithDescription.
	return (WithDescription) Enum.valueOf(getMappingClass(),val);
    }

    protected int getMapIndex(String value) {
	// Example: a stored name whose constant has ordinal 2 maps to combo position 3.
	return Enum.valueOf(getMappingClass(),value).ordinal()+1;
    }
    
	private class MapEditingSupport extends EditingSupport {

		private int         idxCol;
		private final ComboBoxCellEditor cbce;

		public MapEditingSupport(GridTableViewer viewer,int idxc, AbstractExtensionProvider provider) {
			super(viewer);
			this.idxCol = idxc;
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
			// getMapIndex later reads this text back with Enum.valueOf, so the constant's toString
			// must equal its name.
			getProvider().setValue(idxCol, (SimpleRecord)element,val > 0 ? keys[val-1].toString() : "");
			getViewer().update(element, null);
		}

		protected Object getValue(Object element) {
			Assert.isTrue(element instanceof SimpleRecord);

			String value = (String)((SimpleRecord)element).get(idxCol);
			// An empty cell selects the no-mapping entry; the stored value must not be null.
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
