/*
 * Supplies a JFace structured viewer with one row per communication read from CGDTC00F, keeping
 * only rows where CDFRCC and IDFICC are non-empty, TPIVCC is empty and STATCC is not 'C'. The base
 * provider combines the grouped query body from getProviderQuery, the select list from the
 * calculated map and the sort from the default-order methods. A non-null input change triggers
 * reload, and getElements then hands the loaded records to the viewer. No cell is editable, so
 * isDirty always returns false.
 */
package it.smi.adex.contentproviders.communicationinvoicedata;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectHavingConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class GlobalAnnulmentContentProvider extends GenericsContentProvider implements IStructuredContentProvider
{
	// tabelle join
	private final HashMap<String, Table<?>> tables						= new HashMap<String, Table<?>>();
	// Colonna provvisoria per l'introduzione della colonna checkbox
	private final ArrayList<GridColumn> alGridColumns					= new ArrayList<GridColumn>();
	private final Table<?>				CGDTC00F;
	private final Map<String, Field<?>>	calculated;
	private final String[]				defaultOrder;

	public GlobalAnnulmentContentProvider(Metadata metadata)
	{
		super(metadata);
		SqlLibrary lib = SqlLibrary.getInstance();
		// The alias equals both the map key and the table name passed to F, so
		// getAlias("CGDTC00F") and every grouped field refer to the same table.
		CGDTC00F = Factory.table(lib.getFileLibraryName("CGDTC00F")).as("CGDTC00F");
		tables.put("CGDTC00F", CGDTC00F);

		calculated = new HashMap<String, Field<?>>();
		calculated.put("ANNOCC", F("CGDTC00F", "ANNOCC", BigDecimal.class));
		// Columns outside the GROUP BY must be aggregates, so MESEINI and MESEFINE give the first
		// and last month of each group. For example, rows with MESECC 3, 5 and 7 give MESEINI 3
		// and MESEFINE 7.
		calculated.put("MESEINI", Factory.min(F("CGDTC00F", "MESECC", BigDecimal.class)));
		calculated.put("MESEFINE", Factory.max(F("CGDTC00F", "MESECC", BigDecimal.class)));
		calculated.put("EMRCCC", F("CGDTC00F", "EMRCCC", String.class));
		calculated.put("TPIVCC", F("CGDTC00F", "TPIVCC", String.class));
		calculated.put("CDFRCC", F("CGDTC00F", "CDFRCC", String.class));
		calculated.put("NMFLCC", F("CGDTC00F", "NMFLCC", String.class));
		calculated.put("IDFICC", F("CGDTC00F", "IDFICC", String.class));
		calculated.put("TPINCC", F("CGDTC00F", "TPINCC", String.class));

		defaultOrder = new String[] { "ANNOCC", "CDFRCC" };

		// Duplicate keys are already collapsed by the GROUP BY in getProviderQuery.
		setDistinct(false);
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// A null input is ignored. Any other input triggers a reload, whatever it contains.
		if (newInput == null) return;
		reload();
	}

	@Override
	public Object[] getElements(Object inputElement)
	{
		// The input element is not used; the rows are whatever the last reload fetched.
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName)
	{
		// An unregistered table name has no entry here, so get returns null and toString throws
		// NullPointerException.
		return tables.get(tableName).toString();
	}

	/**
	 * Compone il corpo della query: filtro su CGDTC00F, raggruppamento per
	 * comunicazione e solo i gruppi senza documenti annullati (MIN(ANNUCC) = 0).
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select)
	{
		// Worked case for the HAVING clause: a group whose rows all have ANNUCC 0 gives MIN 0 and
		// is kept, while a group whose rows all have ANNUCC 1 gives MIN 1 and is dropped.
		SelectHavingConditionStep s = select
				.from(CGDTC00F)
				.where(F(CGDTC00F.getName(),"CDFRCC", String.class).notEqual("").toString()) 
				.and(F(CGDTC00F.getName(),"IDFICC", String.class).notEqual("").toString())
				.and(F(CGDTC00F.getName(),"TPIVCC", String.class).equal("").toString())
				.and(F(CGDTC00F.getName(),"STATCC", String.class).notEqual("C").toString())
				.groupBy(F("CGDTC00F","ANNOCC", BigDecimal.class),
						F("CGDTC00F","EMRCCC", String.class),
						F("CGDTC00F","TPIVCC", String.class),
						F("CGDTC00F","CDFRCC", String.class),
						F("CGDTC00F","NMFLCC", String.class),
						F("CGDTC00F","IDFICC", String.class),
						F("CGDTC00F","TPINCC", String.class))
				.having(F("CGDTC00F", "ANNUCC", BigDecimal.class).min().eq(BigDecimal.ZERO));
		return s;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields()
	{
		return calculated;
	}

	@Override
	protected String[] getDefaultOrder()
	{
		return defaultOrder;
	}

	@Override
	protected Object[] getDefaultOrder2()
	{
	    // Entries alternate a column key and a boolean flag, following the same year-then-CDFRCC
	    // order as defaultOrder; both flags are false here.
	    return new Object[] { 
	    		"ANNOCC", false,
	            "CDFRCC", false
	        };
	}
	
	@Override
	public boolean isDirty()
	{
		return false;
	}

	protected void setGridColumns(int index, GridColumn element)
	{
		// ArrayList.add(index, ...) shifts later columns to the right and throws
		// IndexOutOfBoundsException when index is greater than the current size.
		alGridColumns.add(index, element);
	}
}
