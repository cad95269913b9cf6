/*
 * Supplies a JFace viewer with every CGUKD00F row that matches four filter values: PROGTST,
 * RIFIMPO, REGIVA and CODIVA. setFilter stores these values in public static fields, so they are
 * shared by all instances and must be set before the viewer's input changes. Setting a non-null
 * input then triggers reload, which runs getProviderQuery. getElements hands the loaded records to
 * the viewer. MANUDETT is reduced to 0 or 1, and rows are sorted by register, VAT code and PROGID.
 * isDirty always returns false, so the provider never reports pending edits.
 */
package it.smi.adex.contentproviders.vatDeclarationGb;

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
import org.jooq.Comparator;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class HistoryDetailDialogContentProvider extends GenericsContentProvider implements IStructuredContentProvider{
	
	/**
	 * Holds only CGUKD00F; getAlias looks names up here.
	 */
	private final HashMap<String,Table<?>> tables = new HashMap<String,Table<?>>();
	/**
	 * Filled by setGridColumns; List.add(index, ...) throws IndexOutOfBoundsException when the
	 * index is greater than the current size.
	 */
	private final ArrayList<GridColumn> alGridColumns=new ArrayList<GridColumn>();	
	private final Table<?> CGUKD;
	private final Map<String,Field<?>> calculated;
	private final String[] defaultOrder;
	
	/**
	 * Public static filter values, shared by every instance and written by setFilter.
	 */
	public static String progIdT;
	public static String rifImpoT;
	public static String regIvaD;
	public static String codIvaD;
	
	public  HistoryDetailDialogContentProvider(Metadata metadata){
		super(metadata);
		
		SqlLibrary lib = SqlLibrary.getInstance();
		CGUKD = Factory.table(lib.getFileLibraryName("CGUKD00F")).as("CGUKD00F");
		tables.put("CGUKD00F",CGUKD);
		
		calculated = new HashMap<String,Field<?>>();
		// MANUDETT becomes 1 only when it equals exactly 1. Any other value, including NULL, falls
		// to the otherwise branch and gives 0.
		calculated.put("CGUKD00F.MANUDETT", Factory.decode().
				when(F("CGUKD00F","MANUDETT",BigDecimal.class).
						compare(Comparator.EQUALS,BigDecimal.ONE),Factory.val(1)).
				otherwise(Factory.val(0)));
		
		defaultOrder = new String[] {"CGUKD00F.REGIVA", "CGUKD00F.CODIVA", "CGUKD00F.PROGID"};
		
		// Duplicate rows are kept rather than merged.
		setDistinct(false);
		
	}

	public void dispose() {
		
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input leaves the records already loaded in place.
		if (newInput==null)
			return;
		else
			reload();
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		// Returns the records from the last reload; it does not run a query.
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String tablename) {
	// A table name other than CGUKD00F gets null from the map, so toString throws a
	// NullPointerException.
	return tables.get(tablename).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		
		// All four conditions are combined with AND, so a row must match every filter value to be
		// listed.
		return select
				.from(CGUKD)
				.where(F(CGUKD.getName(), "PROGTST", String.class).eq(progIdT).
						and(F(CGUKD.getName(), "RIFIMPO", String.class).eq(rifImpoT).
								and(F(CGUKD.getName(), "REGIVA", String.class).eq(regIvaD)).
								and(F(CGUKD.getName(), "CODIVA", String.class).eq(codIvaD))));
				
	}
	
	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}
	
	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}
	
	protected void setGridColumns(int index, GridColumn element){
		alGridColumns.add(index, element);
	}
	
	/**
	 * Call this before setting the viewer's input: reload reads these static fields when it builds
	 * the query.
	 */
	public void setFilter(String progId, String rifImpo, String regIva, String codIva) {
		progIdT = progId;
		rifImpoT = rifImpo;
		regIvaD = regIva;
		codIvaD = codIva;
	}
	
	@Override
	public boolean isDirty() {
		return false;
	}
	
}
