/*
 * Totals CGLQD00F amounts per register for one PROGTST and RIFVP, for display in a JFace viewer.
 * The constructor builds the two aliases, the SMTAB00F join pair and two aggregate fields.
 * getProviderQuery groups the rows by REGIVA, and getCalculatedFields, getDefaultOrder and
 * getAlias expose the pieces the query needs. getElements hands the records from getRecords to the
 * viewer. inputChanged reloads on each non-null input, and isDirty is always false, so nothing is
 * saved.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.max;
import static org.jooq.impl.Factory.substring;
import static org.jooq.impl.Factory.sum;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class ItVatDeclarationTotalsForRegisterProvider extends GenericsContentProvider implements IStructuredContentProvider {

	private static final Logger log = Logger.getLogger(ItVatDeclarationTotalsForRegisterProvider.class);
	
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	
	private final Table<?> CGLQD;
	private final Table<?> SMTAB;
	private final TMatrix matrix = new TMatrix();
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;
	
	private final String TABLE_NAME_CGLQD = "CGLQD00F";
	private final String TABLE_NAME_SMTAB = "SMTAB00F";
	/**
	 * Type code matched against SMTAB00F.XTIPTB inside the join condition.
	 */
	private final String TABLE_TYPE_GI = "01GI";
	private String progIdT;
	private String refVpT;
	
	public ItVatDeclarationTotalsForRegisterProvider(Metadata metadata, String progIdT, String refVpT) {
		super(metadata);

		this.progIdT = progIdT;
		this.refVpT = refVpT;

		SqlLibrary lib = SqlLibrary.getInstance();

		CGLQD = table(lib.getFileLibraryName(TABLE_NAME_CGLQD)).as(TABLE_NAME_CGLQD);
		SMTAB = table(lib.getFileLibraryName(TABLE_NAME_SMTAB)).as(TABLE_NAME_SMTAB);
		
		tables.put(TABLE_NAME_CGLQD, CGLQD);
		tables.put(TABLE_NAME_SMTAB, SMTAB);
		
		//-- matrice relazioni
		matrix.addEqual(SMTAB, "XCODTB", CGLQD, "REGIVA");

		//-- informazioni relative ai campi calcolati
		calculated = new HashMap<String, Field<?>>();
		// SUM is needed because the query groups by REGIVA; each row gives the total IMPODETT of
		// one register.
		calculated.put("IMPOSUM", sum(F(CGLQD.getName(), "IMPODETT", BigDecimal.class)));
		// Wrapped in MAX because XDATTB is not grouped; coalesce gives an empty description when a
		// register has no SMTAB00F row. Characters 9 to 28 of XDATTB are taken.
		calculated.put("DESC_REG_IVA", max(coalesce(substring(F(SMTAB.getName(), "XDATTB", String.class), 9, 20), val(""))));
			
		//-- default order
		defaultOrder = new String[] {
				TABLE_NAME_CGLQD + ".REGIVA"
		};

		//--
		setDistinct(false);
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	@Override
	protected String getAlias(String tableName) {
		// Only CGLQD00F and SMTAB00F are mapped; any other name returns null from the map and the
		// toString call throws NullPointerException.
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The XTIPTB = 01GI test sits in ON rather than WHERE; in WHERE it would drop the
		// registers lacking a description row, which the left join keeps. progIdT is parsed with
		// new BigDecimal each time the query is built, so a non-numeric string throws
		// NumberFormatException then.
		return select
				//-- tabelle
				.from(CGLQD)
				//-- left join
				.leftOuterJoin(SMTAB).on(
						matrix.get(SMTAB, CGLQD)
						.and( F(SMTAB.getName(), "XTIPTB", String.class).eq(TABLE_TYPE_GI))
				)
				//-- clausola WHERE
				.where(
						F(CGLQD.getName(), "PROGTST", BigDecimal.class).compare(org.jooq.Comparator.EQUALS, new BigDecimal(progIdT))
						.and(F(CGLQD.getName(), "RIFVP", String.class).eq(refVpT))
				)
				.groupBy(F(CGLQD.getName(), "REGIVA", String.class))
				;
	}
	
	@Override
	protected String[] getDefaultOrder() {
		// Ordering by REGIVA, the grouping column, is a sort key the grouped query can use.
		return defaultOrder;
	}
	
	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}

	/**
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object input) {
		return getRecords().toArray();
	}

	@Override
	public boolean isDirty() {
		// Always false: this view is read-only, so the provider never reports pending changes.
		return false;
	}

	protected void setGridColumns(int index, GridColumn element) {
		// ArrayList.add(index, element) shifts later columns right and throws
		// IndexOutOfBoundsException when index exceeds the current size.
		alGridColumns.add(index, element);
	}
	
	/**
	 * Ricarica i record a ogni nuovo input non nullo.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input skips the reload and keeps the current records.
		if (newInput == null) {
			return;
		}
		reload();
	}
}
