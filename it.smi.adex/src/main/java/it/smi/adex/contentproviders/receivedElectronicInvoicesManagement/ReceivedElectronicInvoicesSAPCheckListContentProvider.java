/*
 * Supplies the rows of table FTXCKL0F to a viewer, leaving out PRIORI 0, 10, 30 and 50, with no
 * calculated fields and PRIORI as default order. The superclass calls back getProviderQuery,
 * getAlias and the order methods, and inputChanged clears the caller's selection set before
 * reloading.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import static org.jooq.impl.Factory.table;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class ReceivedElectronicInvoicesSAPCheckListContentProvider extends GenericsContentProvider implements
		IStructuredContentProvider {

	/**
	 * getAlias looks names up here; only FTXCKL0F is registered, so any other name throws a
	 * NullPointerException.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	private final HashSet<Object> gray = new HashSet<Object>();

	private final Table<?> FTXCKL0F;

	private final Map<String, Field<?>> calculated;

	private final String[] defaultOrder;

	private final HashSet<SimpleRecord> elementSelect;

	public ReceivedElectronicInvoicesSAPCheckListContentProvider(Metadata metadata, HashSet<SimpleRecord> elementSelect) {

		super(metadata);
		this.elementSelect = elementSelect;

		SqlLibrary lib = SqlLibrary.getInstance();

		FTXCKL0F = table(lib.getFileLibraryName("FTXCKL0F")).as("FTXCKL0F");

		tables.put("FTXCKL0F", FTXCKL0F);

		// Left empty, so the superclass gets no derived columns from this provider.
		calculated = new HashMap<String, Field<?>>();

		// Unqualified column name, while getDefaultOrder2 uses "FTXCKL0F.PRIORI".
		defaultOrder = new String[] { "PRIORI" };
		
		// Single table with no joins, so no duplicate rows arise here.
		setDistinct(false);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput == null) return;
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

		SelectConditionStep s = null;
		// A NULL PRIORI fails both comparisons and is excluded as well, while 20 or 40 would pass.
		s = select.from(FTXCKL0F).where(F(FTXCKL0F.getName(), "PRIORI", BigDecimal.class).notEqual(new BigDecimal(0)))
				.and(F(FTXCKL0F.getName(), "PRIORI", BigDecimal.class).notIn(new BigDecimal(30), new BigDecimal(10),new BigDecimal(50)));

		return s;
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
	protected Object[] getDefaultOrder2() {
		return new Object[] {"FTXCKL0F.PRIORI",true};
	}

	@Override
	public boolean isDirty() {
		// Dirty whenever the caller's selection holds anything; inputChanged empties it on each
		// non-null input.
		return !elementSelect.isEmpty();
	}

	protected void setGridColumns(int index, GridColumn element) {
		alGridColumns.add(index, element);
	}

	public void addGreyElement(Object element) {
		gray.add(element);
	}

	public HashSet<Object> getGreyMap() {
		return gray;
	}
}
