/*
 * Holds shared state and accessors for content providers of send/receive grids that also expose a
 * customer list. Subclasses fill the calculated-field map and the default sort order, which the
 * getCalculatedFields and getDefaultOrder overrides return. Subclasses must also supply the
 * customer-list stream. Elements passed to addGreyElement collect in a set exposed by getGreyMap,
 * and isDirty reports whether the selection set holds anything.
 */
package it.smi.adex.contentproviders;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Table;

/**
 * Base content provider for send/receive views with a customer list.
 *
 */
public abstract class AbstractSendReceiveContentProvider extends GenericsContentProvider implements IStructuredContentProvider, WithCustomerList {

	public AbstractSendReceiveContentProvider(Metadata metadata) {
		super(metadata);
	}

	protected HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	protected ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	protected HashSet<Object> gray = new HashSet<Object>();
	protected TMatrix matrix = new TMatrix();
	protected Map<String, Field<?>> calculated;
	protected String[] defaultOrder ;

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}
	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}
	@Override
	public abstract Stream<Record> getCustomerListForUpdateChannel() throws SQLException;
	/**
	 * Not initialized here, and isDirty dereferences it, so a subclass must assign it before
	 * isDirty is called.
	 */
	HashSet<SimpleRecord> elementSelect;
	
	@Override
	public boolean isDirty() {
		return !this.elementSelect.isEmpty();
	}

	/**
	 * Inserts at index i and shifts later columns right; i must lie in 0..size, or ArrayList
	 * throws IndexOutOfBoundsException.
	 */
	protected void setGridColumns(int i, GridColumn element) {
		alGridColumns.add(i, element);
	}

	
	public void addGreyElement(Object element) {
		gray.add(element);
	}

	/**
	 * Returns the live set, not a copy, so changes made by callers show up here.
	 */
	public HashSet<Object> getGreyMap() {
		return gray;
	}

	@Override
	public boolean isEof() {
		return isEof;
	}
}
