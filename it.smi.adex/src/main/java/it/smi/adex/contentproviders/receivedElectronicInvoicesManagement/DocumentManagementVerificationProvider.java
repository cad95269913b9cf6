/*
 * Feeds a JFace structured viewer with rows from a jOOQ query that the inherited
 * GenericsContentProvider runs, by overriding its protected hooks for aliases, the query, the
 * default order and calculated fields. The constructor resolves three tables through SqlLibrary,
 * stores their join column pairs in a TMatrix, and registers null-to-empty replacements for two
 * ABDOC01J columns. getProviderQuery inner-joins FTXCI00F to FTXCF00F, left-joins ABDOC01J and
 * filters the FTXCF00F rows. inputChanged reloads on any non-null input, and getElements hands
 * back the loaded records as an array.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.org.jooq.datasources.TMatrix;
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

public class DocumentManagementVerificationProvider extends GenericsContentProvider
									  	 			implements IStructuredContentProvider
{
	/**
	 * Keyed by the bare file name; getAlias reads from here, so a name not put in the constructor
	 * makes tables.get return null and the toString call throw.
	 */
	private final HashMap<String,Table<?>> tables = new HashMap<String,Table<?>>();
	private final ArrayList<GridColumn>    alGridColumns = new ArrayList<GridColumn>();
	private final Table<?>  FTXCI00F ;
	private final Table<?>  FTXCF00F ;
	private final Table<?>  ABDOC01J ;
	private final TMatrix   matrix   = new TMatrix();
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;
	
	public DocumentManagementVerificationProvider(Metadata metadata)
	{
		super(metadata);
		SqlLibrary lib = SqlLibrary.getInstance() ;

		 // Each table is resolved to its library-qualified name and then aliased back to the bare
		 // name, so columns can be written as "FTXCI00F.EXTID" whatever library holds the file.
		 FTXCI00F = Factory.table(lib.getFileLibraryName("FTXCI00F")).as("FTXCI00F") ;
		 FTXCF00F = Factory.table(lib.getFileLibraryName("FTXCF00F")).as("FTXCF00F") ;
		 ABDOC01J = Factory.table(lib.getFileLibraryName("ABDOC01J")).as("ABDOC01J") ;
		 
		tables.put("FTXCI00F", FTXCI00F) ;
		tables.put("FTXCF00F", FTXCF00F) ;
		tables.put("ABDOC01J", ABDOC01J) ;
		
		// These pairs are what matrix.get returns as ON conditions in getProviderQuery; FTXCF00F
		// is linked to ABDOC01J through three column pairs, so changing one changes which ABDOC01J
		// rows match.
		matrix.addEqual(FTXCI00F, "PROGID", FTXCF00F, "PROGID");
		matrix.addEqual(FTXCF00F, "DTRGFF", ABDOC01J, "DTRGD1");
		matrix.addEqual(FTXCF00F, "TPGIFF", ABDOC01J, "GIVAD1");
		matrix.addEqual(FTXCF00F, "NONPFF", ABDOC01J, "NONPD1");

		
		calculated = new HashMap<String, Field<?>>() ;
		
		// Through the left join an FTXCF00F row with no ABDOC01J match has null here; the decode
		// turns that into an empty string.
		calculated.put("ABDOC01J.BARCD1", 
				Factory.decode().when(F("ABDOC01J" , "BARCD1", String.class).isNull(), "")
								.otherwise(F("ABDOC01J" , "BARCD1", String.class)));
		calculated.put("ABDOC01J.PATDDO", 
				Factory.decode().when(F("ABDOC01J" , "PATDDO", String.class).isNull(), "")
								.otherwise(F("ABDOC01J" , "PATDDO", String.class)));
		
		defaultOrder = new String[] {"FTXCI00F.EXTID"} ;
		// No DISTINCT, so an FTXCF00F row that matches several ABDOC01J rows shows once per match.
		setDistinct(false);
	}
	
	public void dispose()
	{
		
	}
	
	@Override
	protected String getAlias(String tableName)
	{
		return tables.get(tableName).toString() ;
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select)
	{
		// The inner join drops FTXCI00F rows that have no FTXCF00F row, while the left join keeps
		// FTXCF00F rows that have no ABDOC01J row. The activation date is read from SettingsUtils
		// each time the query is built and compared to DTRGFF as a BigDecimal.
		return select
				.from(FTXCI00F)													  // From
				.join(FTXCF00F).on(matrix.get(FTXCI00F, FTXCF00F))				  // Performo la Join su FTXCF00F
				.leftOuterJoin(ABDOC01J).on(matrix.get(FTXCF00F, ABDOC01J))		//...e su ABDOC01J
				.where(F(FTXCF00F.getName(),"AAPRFF",String.class).notEqual("") // Condizioni principali
				.and(F(FTXCF00F.getName(),"TPGIFF",String.class).notEqual("" ))
				.and(F(FTXCF00F.getName(),"NONPFF", BigDecimal.class).ne(BigDecimal.ZERO))
				.and(F(FTXCF00F.getName(),"DTRGFF", BigDecimal.class).greaterOrEqual(SettingsUtils.getActivationPdfDateFatElePass()))) ;
	}
	
	@Override
	protected String[] getDefaultOrder() 
	{
		return defaultOrder ;
	}
	
	@Override
	protected Map<String, Field<?>> getCalculatedFields() 
	{
		return calculated ;
	}

	@Override
	public Object[] getElements(Object input) 
	{
		return this.getRecords().toArray() ;
	}
	
	
	@Override
	public boolean isDirty()
	{
		// Always false: nothing shown here edits rows.
		return false ;
	}
	
	@Override
	public boolean fetchPageRecords()
	{
		return super.fetchPageRecords();
	}
	
	protected void setGridColumns(int index, GridColumn element) 
	{
		alGridColumns.add(index, element) ;
	}
	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
	{
		// A null input, as when the viewer is cleared, keeps the current records and skips the
		// query.
		if (newInput == null) return;
		
		reload() ;
	}
}
