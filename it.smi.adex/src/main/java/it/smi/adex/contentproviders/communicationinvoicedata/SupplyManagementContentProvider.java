/*
 * Builds a read-only, grouped summary of the CGDTC00F table for a JFace viewer: one row per year
 * and per combination of the grouped text columns, with MESEINI and MESEFINE giving the lowest and
 * highest MESECC in that group. Rows with an empty CDFRCC are left out. The constructor registers
 * the aliased table and the selected expressions. The base class uses getProviderQuery,
 * getCalculatedFields and the default order to run the query on reload. getElements then hands the
 * loaded records to the viewer.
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
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.impl.Factory;

public class SupplyManagementContentProvider extends GenericsContentProvider implements IStructuredContentProvider
{
	/**
	 * getAlias needs a name registered here; any other name gives null, and calling toString on it
	 * throws NullPointerException.
	 */
	private final HashMap<String, org.jooq.Table<?>> tables = new HashMap<String, org.jooq.Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	private final org.jooq.Table<?> CGDTC00F;

	/**
	 * Selected column names mapped to their expressions; every entry is either a GROUP BY column
	 * or an aggregate, so the grouped query stays valid.
	 */
	private final Map<String, org.jooq.Field<?>> calculated;
	private final String[] defaultOrder;

	public SupplyManagementContentProvider(Metadata metadata)
	{
		super(metadata);

		SqlLibrary lib = SqlLibrary.getInstance();

		CGDTC00F = Factory.table(lib.getFileLibraryName("CGDTC00F")).as(
				"CGDTC00F");
		tables.put("CGDTC00F", CGDTC00F);

		calculated = new HashMap<String, org.jooq.Field<?>>();
		calculated.put("ANNOCC", F("CGDTC00F", "ANNOCC", BigDecimal.class));
		// Example: a group whose rows have MESECC 3, 7 and 11 yields MESEINI 3 and MESEFINE 11.
		calculated.put("MESEINI",
				Factory.min(F("CGDTC00F", "MESECC", BigDecimal.class)));
		calculated.put("MESEFINE",
				Factory.max(F("CGDTC00F", "MESECC", BigDecimal.class)));
		calculated.put("EMRCCC", F("CGDTC00F", "EMRCCC", String.class));
		calculated.put("TPIVCC", F("CGDTC00F", "TPIVCC", String.class));
		calculated.put("CDFRCC", F("CGDTC00F", "CDFRCC", String.class));
		calculated.put("NMFLCC", F("CGDTC00F", "NMFLCC", String.class));
		calculated.put("IDFICC", F("CGDTC00F", "IDFICC", String.class));
		calculated.put("TPINCC", F("CGDTC00F", "TPINCC", String.class));

		defaultOrder = new String[] { "ANNOCC", "CDFRCC" };

		// GROUP BY already yields one row per group key, so no DISTINCT is requested.
		setDistinct(false);
	}

	public void dispose()
	{

	}

	/**
	 * A null input keeps the records already loaded; any other input re-runs the query.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		if (newInput == null)
			return;

		reload();
	}

	/**
	 * The argument is not used; the viewer gets whatever the last reload fetched.
	 */
	@Override
	public Object[] getElements(Object inputElement)
	{
			return getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName)
	{
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select)
	{
		// The condition is handed to where as rendered SQL text, not as a condition object.
		return select
				.from(CGDTC00F)
		// non voglio visualizzare righe con CDFRCC vuoto
		.where(F(CGDTC00F.getName(), "CDFRCC", String.class).notEqual("")
				.toString())
		.groupBy(F("CGDTC00F", "ANNOCC", BigDecimal.class),
				F("CGDTC00F", "EMRCCC", String.class),
				F("CGDTC00F", "TPIVCC", String.class),
				F("CGDTC00F", "CDFRCC", String.class),
				F("CGDTC00F", "NMFLCC", String.class),
				F("CGDTC00F", "IDFICC", String.class),
				F("CGDTC00F", "TPINCC", String.class));
	}

	@Override
	protected Map<String, org.jooq.Field<?>> getCalculatedFields()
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
		// Same columns as getDefaultOrder, each paired with a boolean flag.
		return new Object[] { "ANNOCC", false, "CDFRCC", false };
	}

	/**
	 * List.add with an index greater than the current size throws IndexOutOfBoundsException.
	 */
	protected void setGridColumns(int index, GridColumn element)
	{
		alGridColumns.add(index, element);
	}

	/**
	 * The rows are aggregates and never edited, so there is never anything to save.
	 */
	@Override
	public boolean isDirty()
	{
		return false;
	}
}
