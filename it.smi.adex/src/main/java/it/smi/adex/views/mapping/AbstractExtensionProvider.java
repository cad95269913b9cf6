/*
 * Holds the records of a mapping table and tracks pending changes in three sets (inserted,
 * modified and deleted), which isDirty and the concrete persist implementation read. Cell edits
 * arrive through setValue, which asks the subclass whether the record already exists in the source
 * view and moves it between the sets. Setting an editable column to blank retracts an insert or
 * turns a modification into a deletion. A new non-null viewer input triggers reload and clears all
 * three sets, discarding pending changes.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.jooq.Field;
import org.jooq.Table;

public abstract class AbstractExtensionProvider extends GenericsContentProvider implements IStructuredContentProvider {

	protected final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	protected final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	protected final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	protected final HashMap<String,Table<?> > tables = new HashMap<String,Table<?> > ();
	protected final TMatrix matrix = new TMatrix();
	protected String[] defaultOrder;
	protected Map<String, Field<?> > calculated = new HashMap<String,Field<?> > ();

	public AbstractExtensionProvider(Metadata metadata)	{
		super(metadata);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {		
		// A null input leaves both the records and the pending sets untouched.
		if (newInput==null)
			return;
		reload();		
		inserted.clear();		
		modified.clear();		
		deleted.clear();		
	}

	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}
	
	@Override
	protected Map<String, Field<?> > getCalculatedFields() {
		return calculated;
	}

	@Override
	public Object[] getElements(Object input) {
		return getRecords().toArray();
	}

	@Override
	public boolean isDirty() {
		return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
	}
	
	public HashSet<SimpleRecord> getInserted() {
		return inserted;
	}

	public HashSet<SimpleRecord> getModified() {
		return modified;
	}

	public HashSet<SimpleRecord> getDeleted() {
		return deleted;
	}

	public boolean isTouched(SimpleRecord me) {
		return  (inserted.contains(me) || modified.contains(me));
	}

	public boolean isDeleted(SimpleRecord me) {
		return  deleted.contains(me);
	}

	/**
	 * A record that was inserted and is then deleted leaves inserted but is still added to
	 * deleted; it is not removed from modified.
	 */
	public void addDeleted(SimpleRecord record) {
		inserted.remove(record);
		deleted.add(record);		
	}

	public void addInsert(SimpleRecord record) {
		inserted.add(record);		
	}
	public void addModify(SimpleRecord record) {
		modified.add(record);		
	}


	public void setValue(int val,SimpleRecord me, Object newValue) {		  
		// Writing the current value again changes nothing, and a null value is never treated as
		// unchanged.
		if (newValue != null && newValue.equals(me.get(val)))
			return;
		// Records unknown to the source view count as inserts; known ones count as modifications
		// and cancel any pending delete.
		if (!alreadyExists(me)) {				
				if (!inserted.contains(me))
					inserted.add(me);
		}
		else {
			if (deleted.contains(me)) deleted.remove(me);				
			if (!modified.contains(me))
				modified.add(me);
		}
		// Example: an existing record whose editable column is set to "  " is first added to
		// modified and then moved to deleted, while a new record cleared the same way only leaves
		// inserted. Non-null values are cast to String here.
		if (getMetadata().get(val).isEditable() && (newValue == null || ((String)newValue).trim().isEmpty()) ) {
			if (inserted.contains(me)) {
				inserted.remove(me);
			}
			if (modified.contains(me)) {
				deleted.add(me); modified.remove(me);
			}
		}

		me.set(val, newValue);
	}

	//Chiede al provider il singolo recod esiste nella view di origine 
	protected abstract boolean alreadyExists(SimpleRecord record);
	
	@Override
	protected String getAlias(String tableName) {
		// The name must be a key of tables; an unregistered name yields null before toString is
		// called.
		return tables.get(tableName).toString();
	}
	public abstract void persist();


}
