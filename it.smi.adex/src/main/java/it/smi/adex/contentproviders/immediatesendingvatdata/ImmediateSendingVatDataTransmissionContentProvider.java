/*
 * Lists every row of table CGETA00F, aliased T1, for a JFace structured viewer, with no where
 * clause. Rows are sorted by default on year, month, state, type and progressive. The caller's
 * elementSelect set is kept by reference and stands for the dirty state. isDirty is true while
 * that set is non-empty, and each non-null input change empties it before reloading. A grey
 * element set and a grid column list are filled and read only through the methods shown.
 */
package it.smi.adex.contentproviders.immediatesendingvatdata;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ImmediateSendingVatDataTransmissionContentProvider extends GenericsContentProvider implements
		IStructuredContentProvider {

	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	private final HashSet<Object> gray = new HashSet<Object>();
	private final Table<?> CGETA00F;

	private final TMatrix matrix = new TMatrix();
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;
	/**
	 * This is the caller's own set, not a copy, so clearing it here also empties it for the
	 * caller.
	 */
	private final HashSet<SimpleRecord> elementSelect;

	public ImmediateSendingVatDataTransmissionContentProvider(Metadata metadata, HashSet<SimpleRecord> elementSelect) {
		super(metadata);
		this.elementSelect = elementSelect;
		// Strutture usate
		final SqlLibrary lib = SqlLibrary.getInstance();
		CGETA00F = Factory.table(lib.getFileLibraryName("CGETA00F")).as("T1");

		// Popolo la tabella di alias di tabelle
		tables.put("CGETA00F", CGETA00F);

		// Colonne calcolate
		calculated = new HashMap<String, Field<?>>();
		// FLSEL is the constant "0" for every row and is not read from the table.
		calculated.put("FLSEL", Factory.val("0"));
		calculated.put("ANNOAA", F("CGETA00F", "ANNOAA", Double.class));
		calculated.put("MESEAA", F("CGETA00F", "MESEAA", Double.class));
		calculated.put("LIQUAA", F("CGETA00F", "LIQUAA", String.class));
		calculated.put("TPIVAA", F("CGETA00F", "TPIVAA", String.class));
		calculated.put("PROGAA", F("CGETA00F", "PROGAA", Double.class));
		calculated.put("DTESAA", F("CGETA00F", "DTESAA", Double.class));
		calculated.put("DXMLAA", F("CGETA00F", "DXMLAA", Double.class));
		calculated.put("STATAA", F("CGETA00F", "STATAA", String.class));

		// Colonne di ordinamento di default
		defaultOrder = new String[] { "ANNOAA", "MESEAA", "STATAA", "TPIVAA", "PROGAA" };

		// Niente distinct
		setDistinct(false);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput == null) {
			return;
		}
		// Clearing before the reload makes isDirty false for the new input.
		this.elementSelect.clear();
		this.reload();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return this.getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName) {
		return this.tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.from(CGETA00F);
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return this.calculated;
	}

	@Override
	protected String[] getDefaultOrder() {
		return this.defaultOrder;
	}

	@Override
	protected Object[] getDefaultOrder2() {
		// Pairs each name of getDefaultOrder with a boolean in the same order: ANNOAA and MESEAA
		// take false, the others true. Keep both lists in step when columns change.
		return new Object[] { "ANNOAA", false, "MESEAA", false, "STATAA", true, "TPIVAA", true, "PROGAA", true };
	}

	@Override
	public boolean isDirty() {
		return elementSelect.isEmpty() ? false : true;
	}

	protected void setGridColumns(int index, GridColumn element) {
		// ArrayList.add at an index shifts later columns right; an index above the current size
		// throws IndexOutOfBoundsException.
		alGridColumns.add(index, element);
	}

	public void addGreyElement(Object element) {
		// A HashSet stores repeated elements once; getGreyMap hands out this same live set.
		gray.add(element);
	}

	public HashSet<Object> getGreyMap() {
		return gray;
	}
}
