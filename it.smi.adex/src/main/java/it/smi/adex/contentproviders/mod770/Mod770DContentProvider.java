/*
 * Lists the C770D16F rows that match one year, model, type and progressive number, given through
 * setFilter. setFilter and setFilterSuspended only store values; getProviderQuery reads them when
 * the rows are reloaded, which inputChanged triggers. The calculated ANOMALY column marks rows
 * whose STATDD is "A". The selection set is shared with the caller, is cleared on each new input,
 * and makes isDirty true while it holds any record.
 */
package it.smi.adex.contentproviders.mod770;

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
import org.jooq.impl.Factory;

public class Mod770DContentProvider extends GenericsContentProvider implements
		IStructuredContentProvider {

	/**
	 * Keyed by table name; getAlias looks the alias up here.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	
	/**
	 * tabella modello
	 */
	private final Table<?> C770D16F;
	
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
	
	/**
	 * filtri
	 */
	private BigDecimal year;
	/**
	 * These filter fields stay null or false until the setters run.
	 */
	private String model;
	private String type;
	private BigDecimal prog;
	private boolean showSuspended;
	
	public Mod770DContentProvider(Metadata metadata, HashSet<SimpleRecord> elementSelect) {
		super(metadata);
		this.elementSelect = elementSelect;
		
		SqlLibrary lib = SqlLibrary.getInstance();
		C770D16F = Factory.table(lib.getFileLibraryName("C770D16F")).as("C770D16F");
		tables.put("C770D16F", C770D16F);
		
		calculated = new HashMap<String, Field<?>>();
		// ANOMALY is "1" only when STATDD equals "A"; any other value, null included, gives "0".
		calculated.put("ANOMALY", Factory.decode().value(F("C770D16F", "STATDD", String.class)).when("A","1").otherwise("0"));
		defaultOrder = new String[]{};
		setDistinct(false);
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input leaves the records and the selection unchanged.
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
		// Both branches use the same four key filters; only the non-suspended branch adds the
		// MANUDD conditions.
		SelectConditionStep s;

		if(showSuspended){
			// year and prog are unboxed with intValue, so setFilter must have run before this
			// query is built, or it throws NullPointerException.
			s = select.from(C770D16F)
					.where(F(C770D16F.getName(),"ANFODD",Integer.class).eq(year.intValue()))
					.and(F(C770D16F.getName(),"ORSEDD",String.class).eq(model))
					.and(F(C770D16F.getName(),"TPINDD",String.class).eq(type))
					.and(F(C770D16F.getName(),"NUFODD",Integer.class).eq(prog.intValue()));
					
		} else {
			s = select.from(C770D16F)
				.where(F(C770D16F.getName(),"ANFODD",Integer.class).eq(year.intValue()))
				.and(F(C770D16F.getName(),"ORSEDD",String.class).eq(model))
				.and(F(C770D16F.getName(),"TPINDD",String.class).eq(type))
				.and(F(C770D16F.getName(),"NUFODD",Integer.class).eq(prog.intValue()))
				.and(F(C770D16F.getName(),"MANUDD",String.class).ne("X"))
				.and(F(C770D16F.getName(),"MANUDD",String.class).ne("Y"));
	
		}
		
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
	public boolean isDirty() {
		// True as soon as the caller's shared selection holds any record.
		return !elementSelect.isEmpty();
	}

	protected void setGridColumns(int index, GridColumn element) {
		// List.add inserts at index, shifting later columns, and throws if index is greater than
		// the current size.
		alGridColumns.add(index, element);
	}

	public void setFilter(BigDecimal YY_RIFERIMENTO_INIZIALE,
			String ORSEDD_CARRELLO, String TPINDD_CARRELLO,
			BigDecimal NUFODD_CARRELLO) {
		// Only stores the values; the new filter applies the next time the rows are reloaded.
		this.year = YY_RIFERIMENTO_INIZIALE;
		this.model = ORSEDD_CARRELLO;
		this.type = TPINDD_CARRELLO;
		this.prog = NUFODD_CARRELLO;
	}

	public void setFilterSuspended(boolean showSuspended) {
		// true shows every matching row, and false hides rows whose MANUDD is X or Y.
		this.showSuspended = showSuspended;
	}

}
