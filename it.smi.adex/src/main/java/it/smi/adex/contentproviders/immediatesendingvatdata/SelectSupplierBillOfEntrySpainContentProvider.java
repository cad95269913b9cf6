/*
 * Read-only JFace content provider that lists the CGPCO00F rows whose CLFOCP equals "F". It
 * exposes CONTCP, DSCOCP and CLFOCP and sorts by CONTCP, then DSCOCP, by default. The overridden
 * hooks give the table, filter, fields and order to the superclass, and getElements returns the
 * records it loads. A new non-null input reloads them, and isDirty always returns false because no
 * edits are recorded here.
 */
package it.smi.adex.contentproviders.immediatesendingvatdata;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class SelectSupplierBillOfEntrySpainContentProvider extends GenericsContentProvider
		implements IStructuredContentProvider {

	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	private final Table<?> CGPCO00F;


	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	public SelectSupplierBillOfEntrySpainContentProvider(final Metadata metadata) {
		super(metadata);

		final SqlLibrary lib = SqlLibrary.getInstance();
		CGPCO00F = Factory.table(lib.getFileLibraryName("CGPCO00F")).as("CGPCO00F");

		tables.put("CGPCO00F", CGPCO00F);
	
		// Definisco i campi calcolati
		calculated = new HashMap<String, Field<?>>();

		// Each column is registered under its bare name as a plain CGPCO00F field, and
		// defaultOrder refers to these names.
		calculated.put("CONTCP", F("CGPCO00F", "CONTCP", String.class));
		calculated.put("DSCOCP", F("CGPCO00F", "DSCOCP", String.class));
		calculated.put("CLFOCP", F("CGPCO00F", "CLFOCP", String.class));
		defaultOrder = new String[] { "CONTCP", "DSCOCP" };

		setDistinct(false);	
	}

	@Override
	public void dispose() {
	}

	@Override
	protected String getAlias(final String tableName) {
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(final SelectSelectStep select) {
		// solo i fornitori
		 return select
				.from(CGPCO00F)
		.where(F(CGPCO00F.getName(), "CLFOCP", String.class).eq("F"));
	}

	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}

	@Override
	public Object[] getElements(final Object input) {
		return getRecords().toArray();
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean fetchPageRecords() {
		return super.fetchPageRecords();
	}

	/**
	 * ArrayList.add with an index inserts the column and shifts later ones right; an index above
	 * the current size throws IndexOutOfBoundsException.
	 */
	protected void setGridColumns(final int index, final GridColumn element) {
		alGridColumns.add(index, element);
	}


	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput,
			final Object newInput) {
		// A null input keeps the current rows; there are no pending changes to clear.
		if (newInput == null) {
			return;
		}
		reload();
	}
}
