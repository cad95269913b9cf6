/*
 * Lists CGMOV00F accounting movements with NRRGCM = 1, each joined to its SMTAB00F table entry,
 * for selection in a JFace viewer. The constructor resolves both tables through SqlLibrary, keys
 * them by name for getAlias, and defines a derived CONTCM column and the default CONTCM order. The
 * GenericsContentProvider base obtains these through the overridden hooks. A non-null input
 * triggers reload(), and getElements returns the current getRecords() contents regardless of the
 * input.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.palmax.org.jooq.datasources.TMatrix;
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

public class SelectProtocolAccountingTransactionProvider extends GenericsContentProvider
		implements IStructuredContentProvider {
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList();
	private final Table<?> CGMOV00F;
	private final Table<?> SMTAB00F;
	private final TMatrix matrix = new TMatrix();
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;

	public SelectProtocolAccountingTransactionProvider(final Metadata metadata) {
		super(metadata);
		SqlLibrary lib = SqlLibrary.getInstance();
		this.CGMOV00F = Factory.table(lib.getFileLibraryName("CGMOV00F")).as("CGMOV00F");
		this.SMTAB00F = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("SMTAB00F");
		tables.put("CGMOV00F", CGMOV00F);
		tables.put("SMTAB00F", SMTAB00F);
		calculated = new HashMap<String, Field<?>>();

		// DECODE(`CGMOV00F`.`CONSCM`,'', `CGMOV00F`.`CONTCM` , `CGMOV00F`.`CONSCM`) AS
		// "`CGMOV00F`.`CONTCM`"
		calculated.put("CGMOV00F.CONTCM", Factory.decode()
				.when(F("CGMOV00F", "CONSCM", String.class).notEqual(""), F("CGMOV00F", "CONSCM", String.class))
				.otherwise(F("CGMOV00F", "CONTCM", String.class)));
		
		defaultOrder = new String[] {
				"CONTCM" };
		setDistinct(false);
	}

	public void dispose() {

	}

	/**
	 * tableName must be "CGMOV00F" or "SMTAB00F"; any other name makes get return null, and
	 * toString then throws a NullPointerException.
	 */
	@Override
	protected String getAlias(String tableName) {
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// Join and filter are raw SQL strings, so jOOQ does not check the unqualified column
		// names, and each must exist in only one of the two tables. The SUBSTR filter reads an
		// SMTAB00F column, so a movement without a matching entry gets NULL there and is dropped
		// even though the join is an outer one.
		return select
				.from(CGMOV00F)
				.leftOuterJoin(SMTAB00F)
				.on("XCODTB = TPGICM")
				.and("XTIPTB = '01GI'")
				.where("NRRGCM = 1")
				.and("SUBSTR(XDATTB, 57, 1) = 'A'")
				;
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

	protected void setGridColumns(final int index, final GridColumn element) {
		this.alGridColumns.add(index, element);
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		if (newInput == null)
			return;

		reload();
	}
}
