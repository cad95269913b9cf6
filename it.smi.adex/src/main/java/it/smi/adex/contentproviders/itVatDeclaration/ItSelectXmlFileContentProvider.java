/*
 * Lists the CGLQT00F extract records whose STATO equals the value of ItExtractStatusType.I, one
 * row per PROGFILE, ANNO and NOMEFILE group. Each row carries the highest quarter, the first and
 * last month, the highest status and the record count. The JFace viewer calls inputChanged, which
 * reloads through the superclass, and then getElements, which returns the loaded records. isDirty
 * always answers false, so the list is never treated as edited.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.enums.ItExtractStatusType;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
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

public class ItSelectXmlFileContentProvider extends GenericsContentProvider implements IStructuredContentProvider {

	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();

	private final Table<?> CGLQT00F;

	private final String[] defaultOrder;
	private final Map<String, Field<?>> calculated;

	
	public ItSelectXmlFileContentProvider(Metadata metadata) {
		super(metadata);

		SqlLibrary library=SqlLibrary.getInstance();

		CGLQT00F = Factory.table(library.getFileLibraryName("CGLQT00F")).as("CGLQT00F");

		tables.put("CGLQT00F", CGLQT00F);

		calculated = new HashMap<String, Field<?>>();
		// Each computed column aggregates over the rows of one file group: MINMESE and MAXMESE
		// give its month range, and NRECORD gives its row count.
		calculated.put("CGLQT00F.TRIMESTRE", (Factory.val((Factory.max(F(CGLQT00F.getName(),"TRIMESTRE",BigDecimal.class))))));
		calculated.put("MINMESE", (Factory.val((Factory.min(F(CGLQT00F.getName(),"MESE",BigDecimal.class))))));
		calculated.put("MAXMESE", (Factory.val((Factory.max(F(CGLQT00F.getName(),"MESE",BigDecimal.class))))));
		calculated.put("CGLQT00F.STATO", (Factory.val((Factory.max(F(CGLQT00F.getName(),"STATO",BigDecimal.class))))));
		calculated.put("NRECORD", (Factory.val((Factory.count()))));
		
		defaultOrder = new String[] { };
		setDistinct(false);
	}

	@Override
	public void dispose() { }
	
	@Override
	protected Object[] getDefaultOrder2() {
		// Pairs of a column key and a flag: the sort runs by year, first month, quarter, file name
		// and then status, and only STATO carries true.
		return new Object[]{ "CGLQT00F.ANNO",false,
								"MINMESE",false,
								"CGLQT00F.TRIMESTRE",false,
								"CGLQT00F.NOMEFILE",false,
								"CGLQT00F.STATO",true, 
							};
	}

	@Override
	protected String getAlias(final String table) {
		// Only CGLQT00F is registered, so any other key returns null from the map and causes a
		// NullPointerException.
		return tables.get(table).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		SelectOrderByStep selectOrderByStep= select
				.from(CGLQT00F)
				.where(F(CGLQT00F.getName(),"STATO", String.class)
					.eq(ItExtractStatusType.I.getValue()))
				.groupBy(F(CGLQT00F.getName(),"PROGFILE", String.class),
							F(CGLQT00F.getName(),"ANNO", String.class),
							F(CGLQT00F.getName(),"NOMEFILE", String.class));
		return selectOrderByStep;
	}

	protected String[] getDefaultOrder() {
		return defaultOrder;
	}
		
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}	
	
	@Override
	public Object[] getElements(Object inputElement) {
		// inputElement is ignored; the elements are whatever the last load put in the record list.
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
	
	protected void setGridColumns(int position, GridColumn gridColumn) {
		// Inserts at the given position, so position must lie between 0 and the current size, or
		// add throws IndexOutOfBoundsException.
		alGridColumns.add(position,gridColumn);
	}
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input triggers no reload, so the records from the previous load stay in place.
		if (newInput==null)
			return;
		reload();
	}
}
