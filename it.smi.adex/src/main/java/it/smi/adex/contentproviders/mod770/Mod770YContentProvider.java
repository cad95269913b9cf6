/*
 * Lists the C770Y16F rows that match one year, model, type and progressive number, given through
 * setFilter. The filter setters only store values; getProviderQuery reads them when inputChanged
 * reloads the rows. Two calculated flags come from STATYY: ANOMALY is "1" for "A" and DA_VALIDARE
 * is "1" for "V", and no row can have both set. Unlike the other providers in this package,
 * isDirty always returns false, even though the shared selection set is still cleared on each new
 * input.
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

public class Mod770YContentProvider extends GenericsContentProvider implements
		IStructuredContentProvider {

	/**
	 * Keyed by table name; getAlias returns the alias registered here.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	
	/**
	 * tabella modello
	 */
	private final Table<?> C770Y16F;
	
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
	 * These filter fields stay null or false until setFilter and setFilterSuspended run.
	 */
	private String model;
	private String type;
	private BigDecimal prog;
	private boolean showSuspended;
	
	public Mod770YContentProvider(Metadata metadata, HashSet<SimpleRecord> elementSelect) {
		super(metadata);
		this.elementSelect = elementSelect;
		
		SqlLibrary lib = SqlLibrary.getInstance();
		C770Y16F = Factory.table(lib.getFileLibraryName("C770Y16F")).as("C770Y16F");
		tables.put("C770Y16F", C770Y16F);
		
		calculated = new HashMap<String, Field<?>>();
		//ANOMALIA
		calculated.put("ANOMALY", Factory.decode().value(F("C770Y16F", "STATYY", String.class)).when("A","1").otherwise("0"));
		//DA VALIDARE
		calculated.put("DA_VALIDARE", Factory.decode().value(F("C770Y16F", "STATYY", String.class)).when("V","1").otherwise("0"));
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
		// The two branches differ only in the SOSPYY condition added when suspended rows are
		// hidden.
		SelectConditionStep s;

		if(showSuspended){
			// year and prog are unboxed with intValue, so setFilter must run before the rows are
			// reloaded, or this throws NullPointerException.
			s = select.from(C770Y16F)
					.where(F(C770Y16F.getName(),"ANFOYY",Integer.class).eq(year.intValue()))
					.and(F(C770Y16F.getName(),"ORSEYY",String.class).eq(model))
					.and(F(C770Y16F.getName(),"TPINYY",String.class).eq(type))
					.and(F(C770Y16F.getName(),"NUFOYY",Integer.class).eq(prog.intValue()));
					
		} else {
			s = select.from(C770Y16F)
				.where(F(C770Y16F.getName(),"ANFOYY",Integer.class).eq(year.intValue()))
				.and(F(C770Y16F.getName(),"ORSEYY",String.class).eq(model))
				.and(F(C770Y16F.getName(),"TPINYY",String.class).eq(type))
				.and(F(C770Y16F.getName(),"NUFOYY",Integer.class).eq(prog.intValue()))
				.and(F(C770Y16F.getName(),"SOSPYY",String.class).ne("S"));
	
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
		// Always false, so a selection in the shared set never marks this provider as having
		// unsaved changes.
		return false;
	}

	protected void setGridColumns(int index, GridColumn element) {
		// Inserts at index and shifts the columns after it; an index greater than the current size
		// throws.
		alGridColumns.add(index, element);
	}

	public void setFilter(BigDecimal YY_RIFERIMENTO_INIZIALE,
			String ORSEYY_CARRELLO, String TPINYY_CARRELLO,
			BigDecimal NUFOYY_CARRELLO) {
		// Only stores the filter; it applies on the next reload.
		this.year = YY_RIFERIMENTO_INIZIALE;
		this.model = ORSEYY_CARRELLO;
		this.type = TPINYY_CARRELLO;
		this.prog = NUFOYY_CARRELLO;
	}

	public void setFilterSuspended(boolean showSuspended) {
		// true shows every matching row, and false hides rows whose SOSPYY is "S" or null.
		this.showSuspended = showSuspended;
	}

}
