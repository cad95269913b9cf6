/*
 * Supplies every row of C770A16F to a JFace structured viewer, with no filter and no default
 * order. Each row gets a constant calculated column FLSEL with the value "0". The selection set
 * comes from the caller and is shared with it: a new input clears it and reloads, and isDirty
 * reports true while it holds any record. Rows to paint grey are kept in a set that the caller
 * fills through addGreyElement and reads through getGreyMap.
 */
package it.smi.adex.contentproviders.mod770;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class Mod770AContentProvider extends GenericsContentProvider implements
		IStructuredContentProvider {

	/**
	 * Maps each table name to its aliased table; getAlias returns the aliased table's toString.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	
	/**
	 * lista delle righe da mettere in grigio
	 */
	private final HashSet<Object> gray = new HashSet<Object>();
	
	/**
	 * tabella modello
	 */
	private final Table<?> C770A16F;
	
	/**
	 * campi calcolati
	 */
	private final Map<String, Field<?>> calculated;
	
	/**
	 * default order
	 */
	private final String[] defaultOrder;
	
	/**
	 * riferimento ai records selezionati
	 */
	private final HashSet<SimpleRecord> elementSelect;
	
	public Mod770AContentProvider(Metadata metadata, HashSet<SimpleRecord> elementSelect) {
		super(metadata);
		this.elementSelect = elementSelect;
		
		SqlLibrary lib = SqlLibrary.getInstance();
		// The alias "T1" differs from the "C770A16F" key used in tables.
		C770A16F = Factory.table(lib.getFileLibraryName("C770A16F")).as("T1");
		tables.put("C770A16F", C770A16F);
		
		calculated = new HashMap<String, Field<?>>();
		// FLSEL is the same literal "0" on every row.
		calculated.put("FLSEL", Factory.val("0"));
		defaultOrder = new String[]{};
		setDistinct(false);
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input keeps the current records and the current selection.
		if(newInput == null) return;
		elementSelect.clear();
		reload();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName) {
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.from(C770A16F);
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}

	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}
	
	@Override
	public boolean isDirty() {
		return !elementSelect.isEmpty();
	}

	protected void setGridColumns(int index, GridColumn element) {
		// List.add shifts later columns right and throws IndexOutOfBoundsException if index is
		// greater than the current size.
		alGridColumns.add(index, element);
	}

	public void addGreyElement(Object element) {
		gray.add(element);
	}
	
	public HashSet<Object> getGreyMap() {
		return gray;
	}

}
