/*
 * Lists the counterparties in CGPCO00F whose CLFOCP is 'F', each with the CISOCA value from
 * CGANA00F when a matching row exists. The constructor registers the CONTCP = CONTCA equality in
 * the join matrix, and getProviderQuery later reads it back for the ON clause, so the matrix must
 * be filled before the query is built. The base provider takes the select list from the calculated
 * map and sorts by CONTCP, then DSCOCP. A non-null input change triggers reload, and the rows are
 * read-only.
 */
package it.smi.adex.contentproviders.communicationinvoicedata;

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
import org.jooq.SelectConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class SelectSupplierBillOfEntryContentProvider extends GenericsContentProvider implements IStructuredContentProvider
{
	// tabelle join
	private final HashMap<String, Table<?>> tables			= new HashMap<String, Table<?>>();
	// Colonna provvisoria per l'introduzione della colonna checkbox
	private final ArrayList<GridColumn> alGridColumns		= new ArrayList<GridColumn>();
	// tabelle
	private final Table<?>				CGPCO00F;
	private final Table<?>				CGANA00F;
	// matrice join
	private final TMatrix				matrix				= new TMatrix();
	// attributi calcolati
	private final Map<String, Field<?>>	calculated;
	private final String[]				defaultOrder;

	public SelectSupplierBillOfEntryContentProvider(Metadata metadata)
	{
		super(metadata);
		SqlLibrary lib = SqlLibrary.getInstance();
		CGPCO00F = Factory.table(lib.getFileLibraryName("CGPCO00F")).as("CGPCO00F"); // CONTROPARTI
		CGANA00F = Factory.table(lib.getFileLibraryName("CGANA00F")).as("CGANA00F"); // Inf Par. Cons/Stor
		tables.put("CGPCO00F", CGPCO00F);
		tables.put("CGANA00F", CGANA00F);
		// Aggiungo al matrice dei Join le condizioni di Join tra le tabelle
		matrix.addEqual(CGPCO00F,"CONTCP",CGANA00F,"CONTCA");
		// ATTRIBUTI CALCOLATI
		calculated = new HashMap<String, Field<?>>();
		calculated.put("CONTCP", F("CGPCO00F", "CONTCP", String.class));
		calculated.put("DSCOCP", F("CGPCO00F", "DSCOCP", String.class));
		calculated.put("CLFOCP", F("CGPCO00F", "CLFOCP", String.class));
		// CISOCA comes from the outer-joined table, so it is null for counterparties that have no
		// CGANA00F row.
		calculated.put("CISOCA", F("CGANA00F", "CISOCA", String.class));

		defaultOrder = new String[] { "CONTCP", "DSCOCP" };

		setDistinct(false);
	}

	@Override
	public void dispose()
	{
	}

	@Override
	protected String getAlias(String tableName)
	{
		// Only "CGPCO00F" and "CGANA00F" are registered; any other name makes get return null, and
		// toString then throws NullPointerException.
		return tables.get(tableName).toString();
	}

	/**
	 * The left outer join keeps suppliers that have no CGANA00F row. For example, an unmatched
	 * CONTCP gets a null CONTCA, passes the IS NULL branch and appears with a null CISOCA. A
	 * matched row passes the equality branch instead.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select)
	{	
		//SELECT PCO.CONTCP, PCO.DSCOCP, PCO.CLFOCP, ANA.CISOCA    
		//FROM CGPCO00F PCO LEFT OUTER JOIN CGANA00F ANA ON PCO.CONTCP = ANA.CONTCA 
		//WHERE PCO.CLFOCP = 'F'
		
		SelectConditionStep s = select.from(CGPCO00F).leftOuterJoin(CGANA00F)
				.on(matrix.get(CGPCO00F, CGANA00F))
				.where(F(CGPCO00F.getName(),"CLFOCP", String.class).eq("F"))
				.and(F(CGPCO00F.getName(),"CONTCP", String.class).eq(F(CGANA00F.getName(),"CONTCA", String.class))
						.or(F(CGANA00F.getName(),"CONTCA", String.class).isNull()));
		return s;
	}


	@Override
	protected String[] getDefaultOrder()
	{
		return defaultOrder;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields()
	{
		return calculated;
	}

	@Override
	public Object[] getElements(Object input)
	{
		return getRecords().toArray();
	}

	@Override
	public boolean isDirty()
	{
		// Nothing in this list is editable, so there is never anything to persist.
		return false;
	}

	@Override
	public boolean fetchPageRecords()
	{
		// This delegates unchanged to the base class paging.
		return super.fetchPageRecords();
	}

	protected void setGridColumns(int index, GridColumn element)
	{
		// ArrayList.add(index, ...) shifts later columns to the right and throws
		// IndexOutOfBoundsException when index is greater than the current size.
		alGridColumns.add(index, element);
	}

	@Override
	public void inputChanged(Viewer v, Object oldInput, Object newInput)
	{
		// A null input is ignored; any other input reruns the query.
		if (newInput == null) return;
		reload();
	}

}
