/*
 * Lists the FTXCKL0F rows, ordered by PRIORI and excluding PRIORI 0 and 30, for a structured
 * viewer, with the query and order supplied through the GenericsContentProvider hooks. It shares a
 * set of selected records with its creator: inputChanged empties it before each reload, and
 * isDirty is true while the set holds anything. A second set records elements marked grey through
 * addGreyElement and is handed out by getGreyMap.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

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

public class ReceivedElectronicInvoicesCheckListContentProvider extends GenericsContentProvider
																  implements IStructuredContentProvider
{
	private final HashMap<String,Table<?>> tables = new HashMap<String,Table<?>>();
	private final ArrayList<GridColumn>    alGridColumns = new ArrayList<GridColumn>();
	/**
	 * Only ever grows here: nothing in this class removes entries, and reloading does not clear
	 * it.
	 */
	private final HashSet<Object>    gray = new HashSet<Object>();
	
	private final Table<?>  FTXCKL0F ;
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;
	/**
	 * The constructor keeps the caller's set itself rather than a copy, so clearing it here also
	 * clears the creator's view of the selection.
	 */
	private final HashSet<SimpleRecord> elementSelect;

	public ReceivedElectronicInvoicesCheckListContentProvider(Metadata metadata , HashSet<SimpleRecord> elementSelect)
	{
		super(metadata);
		this.elementSelect = elementSelect ;
		SqlLibrary lib = SqlLibrary.getInstance() ;
		
		 FTXCKL0F = Factory.table(lib.getFileLibraryName("FTXCKL0F")).as("FTXCKL0F") ; 
		 
		tables.put("FTXCKL0F", FTXCKL0F) ;
		calculated = new HashMap<String, Field<?>>() ;

		// The column is written unqualified here, while getDefaultOrder2 gives the qualified name
		// together with a boolean flag.
		defaultOrder = new String[] {"PRIORI"} ;
		setDistinct(false);
	}

	public void dispose() 
	{

	}

	public void inputChanged(Viewer viewer, Object oldValue, Object newValue) 
	{
		
		if (newValue == null) 
			return;
		
		// Cleared before reloading so selections made on the previous input do not keep isDirty
		// true against the new rows.
		elementSelect.clear() ;
		
		reload() ;
	}

	@Override
	public Object[] getElements(Object inputElement) 
	{
		
		return this.getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName)
	{
		return tables.get(tableName).toString() ;
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select)
	{
		SelectConditionStep s = null ;
		// Both values are excluded by separate conditions, e.g. rows with PRIORI 0, 10, 30 and 40
		// leave 10 and 40.
		s = select
				.from(FTXCKL0F)
				.where(F(FTXCKL0F.getName(),"PRIORI",BigDecimal.class).notEqual(new BigDecimal(0))).and(F(FTXCKL0F.getName(),"PRIORI",BigDecimal.class).notEqual(new BigDecimal(30))) ; 	

		return s;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() 
	{
		return calculated ;
	}
	
	@Override
	protected String[] getDefaultOrder() 
	{
		return defaultOrder ;
	}

	@Override
	protected Object[] getDefaultOrder2() 
	{
		return new Object[] {"FTXCKL0F.PRIORI",true} ;
	}

	@Override
	public boolean isDirty()
	{
		// True exactly when at least one record is selected.
		return (!elementSelect.isEmpty()) ? true : false ;
	}

	protected void setGridColumns(int index, GridColumn element) 
	{
		alGridColumns.add(index, element) ;
	}
	
	public void addGreyElement(Object element)
	{
		this.gray.add(element);
	}

	public HashSet<Object> getGreyMap() 
	{
		return gray ;
	}

}
