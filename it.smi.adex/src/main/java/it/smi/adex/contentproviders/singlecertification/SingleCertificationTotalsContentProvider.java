/*
 * Builds one row of summed amounts for each distinct C770HH value, taken from CGU15H0F rows that
 * match year, type and prog and whose MANUHH is neither "X" nor "Y". After the superclass fetches
 * a page, fetchPageRecords may append a grand-total row. That row comes from a separate JDBC query
 * with the same filter but no grouping, and its values are mapped onto the metadata's loadable
 * columns in order. setFilter must be called before the query is built, because getProviderQuery
 * dereferences year and prog.
 */
package it.smi.adex.contentproviders.singlecertification;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectHavingStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

/*
 * Singola certificazione redditi di lavoro dipendente
 */
public class SingleCertificationTotalsContentProvider extends GenericsContentProvider implements IStructuredContentProvider  {

	private final HashMap<String,Table<?>> tables = new HashMap<String,Table<?>>();

	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	private final Table<?> CGU15H0F;
	/**
	 * A second alias of the same physical table, registered under CGU15H0FU so that getAlias can
	 * resolve that name.
	 */
	private final Table<?> CGU15H0FUnion;

	private final Map<String, Field<?>> calculated;
	
	private final String[] defaultOrder;
	
	private BigDecimal  year;
	private String      type;
	private BigDecimal  prog;
	
	
	
	public SingleCertificationTotalsContentProvider(Metadata metadata){
		super(metadata);
		
		SqlLibrary lib = SqlLibrary.getInstance();
		CGU15H0F      = Factory.table(lib.getFileLibraryName("CGU15H0F")).as("CGU15H0F");
		CGU15H0FUnion = Factory.table(lib.getFileLibraryName("CGU15H0F")).as("CGU15H0FU");
		
		tables.put("CGU15H0F",CGU15H0F);
		tables.put("CGU15H0FU",CGU15H0FUnion);
		
		calculated = new HashMap<String, Field<?>>();
		calculated.put("C770HH", F("CGU15H0F","C770HH",String.class));
		
		// Each amount is summed within its C770HH group.
		calculated.put("TOACHH",  Factory.sum(F("CGU15H0F","TOACHH",Double.class)));// totale acconti
		calculated.put("SONCHH",  Factory.sum(F("CGU15H0F","SONCHH",Double.class)));// conguaglio
		calculated.put("SONSHH",  Factory.sum(F("CGU15H0F","SONSHH",Double.class)));
		calculated.put("IMPOHH",  Factory.sum(F("CGU15H0F","IMPOHH",Double.class)));// totale trattenute irpef
		calculated.put("IMRUHH",  Factory.sum(F("CGU15H0F","IMRUHH",Double.class)));// irpef su redditi correnti
		calculated.put("IMRIHH",  Factory.sum(F("CGU15H0F","IMRIHH",Double.class)));// irpef su redditi relativi
		calculated.put("IMRSHH",  Factory.sum(F("CGU15H0F","IMRSHH",Double.class)));// irpef su somme elargite
		
		defaultOrder = new String[]{"C770HH"};
		
		setDistinct(false);
	}
	
	@Override
	public void dispose() {	
	}
	
	/**
	 * Prendo in input un record ma ignoro il suo valore
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {		
		if(newInput==null) return;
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
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select){
		
		// In SQL, a null MANUHH makes both "<>" tests unknown, so such rows are excluded as well.
		// Grouping by C770HH yields one output row per distinct value.
		SelectHavingStep s =  
		 select
			 .from(new TableLike<?>[]{ CGU15H0F })
			 .where(F(CGU15H0F.getName(),"MANUHH",String.class).ne("X"))
			 .and(F(CGU15H0F.getName(),"MANUHH",String.class).ne("Y"))
			 .and(F(CGU15H0F.getName(),"ANFOHH",Integer.class).eq(year.intValue()))
			 .and(F(CGU15H0F.getName(),"TPINHH",String.class).eq(type))
			 .and(F(CGU15H0F.getName(),"NUFOHH",Integer.class).eq(prog.intValue()))
			 .groupBy(new Field[]{ F(CGU15H0F.getName(),"C770HH",String.class) });
		 
		 return s;
	}
	
	
	/**
	 * Aggiunge in coda una riga con i totali generali quando la pagina contiene piu' righe
	 */
	@Override
	public boolean fetchPageRecords() {
		// The superclass fills data with the page first; the totals logic only inspects the
		// result.
		boolean result = super.fetchPageRecords();
		
		// A total is appended only when the fetch succeeded and the page has at least two rows but
		// fewer than pageSize. For example, with pageSize 50, three rows get a total, while one
		// row or a full page of 50 rows get none.
		if((data.size() > 1)&&(data.size() < pageSize)&&result) {
			BigDecimal toachh = null;
			BigDecimal sonchh = null; 
			BigDecimal sonshh = null; 
			BigDecimal impohh = null; 
			BigDecimal imruhh = null;
			BigDecimal imrihh = null;
			BigDecimal imrshh = null;

			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try {
			// Uses the same filter as getProviderQuery but has no GROUP BY, so each sum spans
			// every C770HH group. The values are bound as parameters in the order ANFOHH, TPINHH,
			// NUFOHH.
			String sql = new StringBuilder("SELECT SUM(TOACHH), SUM(SONCHH), SUM(SONSHH), SUM(IMPOHH), SUM(IMRUHH), SUM(IMRIHH), SUM(IMRSHH) FROM ").
							append(SqlLibrary.getInstance().getFileLibraryName("CGU15H0F")).
								append(" WHERE MANUHH <> 'X' AND MANUHH <> 'Y' AND ANFOHH = ? AND TPINHH = ? AND NUFOHH = ?").
									toString();

			ps = StatementFactory.newReadOnlyPreparedStatement(sql);
			
			
			ps.setBigDecimal(1, year);
			ps.setString(2,type);
			ps.setBigDecimal(3, prog);
			
			rs = ps.executeQuery();
			
			// An aggregate query without GROUP BY normally returns one row, with null sums when
			// nothing matches. If no row comes back, the page is left exactly as fetched.
			if(!rs.next()){
				return result;
			}
			// Read by position, so these indexes must follow the SELECT list order.
			toachh = rs.getBigDecimal(1);
			sonchh = rs.getBigDecimal(2); 
			sonshh = rs.getBigDecimal(3); 
			impohh = rs.getBigDecimal(4); 
			imruhh = rs.getBigDecimal(5);
			imrihh = rs.getBigDecimal(6);
			imrshh = rs.getBigDecimal(7);
			
			
			} catch (Exception e) {
				// On failure no totals row is appended.
				e.printStackTrace();
				// On failure the superclass result is returned unchanged.
				return result;
			} finally {
			// Runs on every exit path, including the early returns above.
			StatementFactory.close(rs,ps);
			}
			
		
		// Consumed in order by the loadable columns: a blank label in the first loadable column,
		// then the seven sums. More than eight loadable columns would make get(count++) throw
		// IndexOutOfBoundsException.
		ArrayList<Object> totalValues = new ArrayList<Object>();
		
		totalValues.add(" ");
		totalValues.add(toachh);
		totalValues.add(sonchh);
		totalValues.add(sonshh);
		totalValues.add(impohh);
		totalValues.add(imruhh);
		totalValues.add(imrihh);
		totalValues.add(imrshh);

		Metadata metadata = getMetadata();
		SimpleRecord os  = new SimpleRecord(metadata);
		
		int count = 0;
		for(int j=0; j<metadata.getColumnsCount(); j++) {
			ColumnMetadata cm = metadata.get(j);
			// Non-loadable columns take their ifNull default and consume no value.
			if (!cm.isLoadable()) {
				os.set(j, cm.getIfNull());
			} else {
				Object obj = totalValues.get(count++);
				if (obj!=null) {
					switch(cm.getDataType()) {
						// Trailing whitespace is stripped, so the " " label becomes "". A BOOL
						// column is true only when the text is "1".
						case STRING: obj = obj.toString().replaceAll("\\s+$",""); break;
						case BOOL: obj = "1".equals(obj.toString());
					}
				} else {
					// Null sums, such as when no row matched, are replaced by the column's ifNull
					// value.
					obj = cm.getIfNull();
				}
				os.set(j, obj);
			}
		}
		// The total row is added after the page rows, making it the last element returned by
		// getElements.
		data.add(os);
		return true;
		}
		return result;
	}

	
	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}
	
	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}
	
	protected void setGridColumns(int index, GridColumn element) {
		 this.alGridColumns.add(index, element);
	}

	/**
	 * Only stores the keys; getProviderQuery and fetchPageRecords both read them.
	 */
	public void setFilter(BigDecimal year, String type, BigDecimal prog) {
		this.year     = year;
		this.type     = type;
		this.prog     = prog;
	}

	@Override
	public boolean isDirty() {
		return false;
	}
}
