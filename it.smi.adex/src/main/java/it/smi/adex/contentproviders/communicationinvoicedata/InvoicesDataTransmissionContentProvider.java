/*
 * Lists every row of CGDTA00F, aliased T1, for a viewer whose rows can be marked for selection;
 * the query itself applies no filter. The caller passes in the elementSelect set, which this
 * provider shares rather than owns. inputChanged empties that set before each reload, and isDirty
 * reports true as long as the set holds any record. A separate gray set collects the elements the
 * caller marks through addGreyElement and reads back through getGreyMap.
 */
package it.smi.adex.contentproviders.communicationinvoicedata;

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

public class InvoicesDataTransmissionContentProvider extends GenericsContentProvider implements IStructuredContentProvider
{
	// tabelle
	private final HashMap<String, Table<?>> tables			= new HashMap<String, Table<?>>();
	// Colonna provvisoria per l'introduzione della colonna checkbox
	private final ArrayList<GridColumn> alGridColumns		= new ArrayList<GridColumn>();
	private final HashSet<Object>gray						= new HashSet<Object>();
	private final Table<?>				CGDTA00F;
	// matrice join
	private final TMatrix				matrix				= new TMatrix();
	private final Map<String, Field<?>>	calculated;
	private final String[]				defaultOrder;
	private final HashSet<SimpleRecord>	elementSelect;

	public InvoicesDataTransmissionContentProvider(Metadata metadata, HashSet<SimpleRecord>elementSelect)
	{
		super(metadata);
		this.elementSelect = elementSelect;
		SqlLibrary lib = SqlLibrary.getInstance();
		// Lookups in tables use the key "CGDTA00F", while the generated SQL uses the alias T1.
		CGDTA00F = Factory.table(lib.getFileLibraryName("CGDTA00F")).as("T1");
		tables.put("CGDTA00F", CGDTA00F);
		// ATTRIBUTI CALCOLATI
		calculated = new HashMap<String, Field<?>>();

		// Every row starts with the selection flag set to the constant "0", because the query
		// never reads a stored value for this column.
		calculated.put("FLSEL", Factory.val("0")); // Flag di selezione della riga

		calculated.put("ANNOAA", F("CGDTA00F", "ANNOAA", Double.class));
		calculated.put("MESEAA", F("CGDTA00F", "MESEAA", Double.class));
		calculated.put("TPIVAA", F("CGDTA00F", "TPIVAA", String.class));
		calculated.put("PROGAA", F("CGDTA00F", "PROGAA", Double.class));
		calculated.put("DTESAA", F("CGDTA00F", "DTESAA", Double.class));
		calculated.put("DXMLAA", F("CGDTA00F", "DXMLAA", Double.class));
		calculated.put("STATAA", F("CGDTA00F", "STATAA", String.class));

		defaultOrder = new String[] {"ANNOAA","MESEAA","STATAA","TPIVAA","PROGAA"};

		setDistinct(false);
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		if (newInput == null) return;
		// The shared selection is emptied before reloading, so no record from the old input stays
		// selected and isDirty becomes false.
		elementSelect.clear();
		reload();
	}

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
		return select.from(CGDTA00F);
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
	    // The flags pair with the default order: year and month get false, while status, type and
	    // progressive get true.
	    return new Object[] { 
	    		"ANNOAA", false,
	            "MESEAA", false,
	            "STATAA", true,
	            "TPIVAA", true,
	            "PROGAA", true
	        };
	}

	@Override
	public boolean isDirty()
	{
		// Dirty means that at least one row is selected, not that any value has changed.
		return !elementSelect.isEmpty();
	}

	protected void setGridColumns(int index, GridColumn element)
	{
		alGridColumns.add(index, element);
	}

	public void addGreyElement(Object element)
	{
		// The gray set is not cleared by inputChanged, so grey marks survive reloads.
		gray.add(element);
	}

	public HashSet<Object> getGreyMap()
	{
		// This returns the field itself, so any change the caller makes affects this provider.
		return gray;
	}
	
	
}
