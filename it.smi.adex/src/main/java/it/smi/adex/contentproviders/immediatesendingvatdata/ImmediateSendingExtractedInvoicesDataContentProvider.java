/*
 * Supplies the rows of a JFace structured viewer from table CGETB00F, filtered to one year, month,
 * type and progressive number, with extra computed columns. The constructor builds a map from
 * column name to jOOQ expression. The overridden hooks getCalculatedFields, getProviderQuery and
 * getDefaultOrder hand that map, the FROM/WHERE clause and the sort columns to the inherited query
 * logic, and getElements returns the result of getRecords. setFilter must run before any query is
 * built, because getProviderQuery calls intValue on year, month and prog.
 */
package it.smi.adex.contentproviders.immediatesendingvatdata;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SelectConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

public class ImmediateSendingExtractedInvoicesDataContentProvider
		extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * Maps each table key to its aliased table for getAlias; a name not in the map makes get
	 * return null, and toString then throws NullPointerException.
	 */
	private final HashMap<String,Table<?>> tables=new HashMap<String,Table<?>>();

	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	private final Table<?> CGETB00F;
	private final Table<?> CGETC00F;
	private final TMatrix matrix;
	/**
	 * Column name to SQL expression; because HashMap.put replaces, only the last put for a key
	 * counts, so DOGABB, A_DOG, RETTBB and ANNUBB end up as the decode expressions below, not the
	 * first entries.
	 */
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;
	/**
	 * Set owned by the caller and shared with it; inputChanged empties it and isDirty reports
	 * whether it holds anything.
	 */
	private final HashSet<SimpleRecord> elementSelect;
	private BigDecimal year;
	private BigDecimal month;
	private String type;
	private BigDecimal prog;
	/**
	 * When false, getProviderQuery also drops rows whose MANUBB is "X" or "Y".
	 */
	private boolean showSuspended;

	@SuppressWarnings({ })
	public ImmediateSendingExtractedInvoicesDataContentProvider(
			Metadata metadata, HashSet<SimpleRecord> elementSelect)
			throws SQLException {
		super(metadata);

		this.matrix=new TMatrix();
		this.elementSelect = elementSelect;
		SqlLibrary lib = SqlLibrary.getInstance();
		// The alias equals the map key, so the rest of the query can name "CGETB00F" whatever
		// library prefix getFileLibraryName adds.
		CGETB00F = Factory.table(lib.getFileLibraryName("CGETB00F")).as("CGETB00F");
		CGETC00F = Factory.table(lib.getFileLibraryName("CGETC00F")).as("CGETC00F");

		tables.put("CGETB00F", CGETB00F);
		tables.put("CGETC00F", CGETC00F);
		
		 calculated = new HashMap<>();
		 calculated.put("FLSEL", Factory.val("0"));
		 calculated.put("DOGABB",F("CGETB00F", "DOGABB", String.class));
		 calculated.put("EMRCBB",F("CGETB00F", "EMRCBB", String.class));
		 calculated.put("CONTBB",F("CGETB00F", "CONTBB", String.class));
		 calculated.put("DENCBB",F("CGETB00F", "DENCBB", String.class));
		 calculated.put("CDOGBB",F("CGETB00F", "CDOGBB", String.class));
		 calculated.put("RETTBB",F("CGETB00F", "RETTBB", String.class));
		 calculated.put("ANNUBB",F("CGETB00F", "ANNUBB", Double.class));
		 calculated.put("DTFTBB",F("CGETB00F", "DTFTBB", Double.class));
		 calculated.put("SERIBB",F("CGETB00F", "SERIBB", String.class));
		 calculated.put("TPFTBB",F("CGETB00F", "TPFTBB", String.class));
		 calculated.put("DSTFBB",F("CGETB00F", "DSTFBB", String.class));
		 calculated.put("IMPOBB",F("CGETB00F", "IMPOBB", Double.class));
		 calculated.put("DTRGBB",F("CGETB00F", "DTRGBB", Double.class));
		 calculated.put("TPGIBB",F("CGETB00F", "TPGIBB", String.class));
		 calculated.put("AAPRBB",F("CGETB00F", "AAPRBB", String.class));
		 calculated.put("NONPBB",F("CGETB00F", "NONPBB", Double.class));
		 calculated.put("CDFRBB",F("CGETB00F", "CDFRBB", String.class));
		 calculated.put("NMFLBB",F("CGETB00F", "NMFLBB", String.class));
		 calculated.put("ANNOBB",F("CGETB00F", "ANNOBB", Double.class));
		 calculated.put("MESEBB",F("CGETB00F", "MESEBB", Double.class));
		 calculated.put("TPIVBB",F("CGETB00F", "TPIVBB", String.class));
		 calculated.put("PROGBB",F("CGETB00F", "PROGBB", Double.class));
		 calculated.put("MANUBB",F("CGETB00F", "MANUBB", String.class));
		 // Placeholder only; the decode put for A_DOG a few lines down replaces it.
		 calculated.put("A_DOG", Factory.val("0"));
		 calculated.put("ERROBB",F("CGETB00F", "ERROBB", String.class));
		 calculated.put("STATBB",F("CGETB00F", "STATBB", String.class));
		 // A_DOG shows "A" when DOGABB is "A", blank otherwise
		calculated.put("A_DOG",
				Factory.decode()
						.value(F("CGETB00F", "DOGABB", String.class)).when("A", "A")
						.otherwise(" "));

		 // Turns DOGABB into a flag: "A" gives "1", a single space gives "0".
		 calculated.put("DOGABB",
 				Factory.decode()
 						.when(F("CGETB00F", "DOGABB", String.class).notEqual(" "), Factory.val("1"))
 						.otherwise(Factory.val("0")));
		 // "1" only when STATBB is exactly "A", so rows with any other status read "0".
		 calculated.put("ANOMALY",
				Factory.decode()
						.value(F("CGETB00F", "STATBB", String.class)).when("A", "1")
						.otherwise("0"));
		 // Flags whether NMFLBB holds a value: a match with the empty literal gives "0", anything
		 // else gives "1".
		 calculated.put("DOC_INV",
					Factory.decode()
							.value(F("CGETB00F", "NMFLBB", String.class)).when("", "0")
							.otherwise("1"));
		 // "S" gives "1"; every other value, blank included, gives "0".
		 calculated.put("RETTBB",
					Factory.decode()
							.when(F("CGETB00F", "RETTBB", String.class).equal("S"), Factory.val("1"))
							.otherwise(Factory.val("0")));
		 // Reads ANNUBB as an integer so 0 maps to "0" and any other number to "1"; ANNUBB_NUM
		 // keeps the raw number, because this key now holds the flag.
		 calculated.put("ANNUBB",
	 				Factory.decode()
	 						.when(F("CGETB00F", "ANNUBB", Integer.class).equal(0), Factory.val("0"))
	 						.otherwise(Factory.val("1")));
		 calculated.put("ANNUBB_NUM", F("CGETB00F", "ANNUBB", Double.class));
			 			 
		// Correlated scalar subquery: for each CGETB00F row it counts the CGETC00F rows matching
		// on year, month, type, progressive, TPGI, AAPR, NONP and ANNU with TPFTCC "G"; asField
		// lets the count sit in the select list as one value per row.
		Field<?> res1=factory
				.selectCount() 
				.from(CGETC00F)
				.where(F(CGETC00F.getName(), "ANNOCC", Integer.class).eq(F(CGETB00F.getName(), "ANNOBB", Integer.class)))
				.and(F(CGETC00F.getName(), "MESECC", Integer.class).eq(F(CGETB00F.getName(), "MESEBB", Integer.class)))
				.and(F(CGETC00F.getName(), "TPIVCC", String.class).eq(F(CGETB00F.getName(), "TPIVBB", String.class)))
				.and(F(CGETC00F.getName(), "PROGCC", Integer.class).eq(F(CGETB00F.getName(), "PROGBB", Integer.class)))
				.and(F(CGETC00F.getName(), "TPGICC", String.class).eq(F(CGETB00F.getName(), "TPGIBB", String.class)))
				.and(F(CGETC00F.getName(), "AAPRCC", String.class).eq(F(CGETB00F.getName(), "AAPRBB", String.class)))
				.and(F(CGETC00F.getName(), "NONPCC", Integer.class).eq(F(CGETB00F.getName(), "NONPBB", Integer.class)))
				.and(F(CGETC00F.getName(), "ANNUCC", Integer.class).eq(F(CGETB00F.getName(), "ANNUBB", Integer.class)))
				.and(F(CGETC00F.getName(), "TPFTCC", String.class).eq(Factory.value("G",String.class)))
				.asField();

		  // The flag column is a constant "0", and the count from res1 goes to the _STR column.
		  calculated.put("DATI_FATT_RAGGR", Factory.val("0"));
	      calculated.put("DATI_FATT_RAGGR_STR", res1);      

	      // Same correlation as res1, but it counts detail rows with TPFTCC "R".
	      Field<?> res2=factory
					.selectCount() 
					.from(CGETC00F)
					.where(F(CGETC00F.getName(), "ANNOCC", Integer.class).eq(F(CGETB00F.getName(), "ANNOBB", Integer.class)))
					.and(F(CGETC00F.getName(), "MESECC", Integer.class).eq(F(CGETB00F.getName(), "MESEBB", Integer.class)))
					.and(F(CGETC00F.getName(), "TPIVCC", String.class).eq(F(CGETB00F.getName(), "TPIVBB", String.class)))
					.and(F(CGETC00F.getName(), "PROGCC", Integer.class).eq(F(CGETB00F.getName(), "PROGBB", Integer.class)))
					.and(F(CGETC00F.getName(), "TPGICC", String.class).eq(F(CGETB00F.getName(), "TPGIBB", String.class)))
					.and(F(CGETC00F.getName(), "AAPRCC", String.class).eq(F(CGETB00F.getName(), "AAPRBB", String.class)))
					.and(F(CGETC00F.getName(), "NONPCC", Integer.class).eq(F(CGETB00F.getName(), "NONPBB", Integer.class)))
					.and(F(CGETC00F.getName(), "ANNUCC", Integer.class).eq(F(CGETB00F.getName(), "ANNUBB", Integer.class)))
					.and(F(CGETC00F.getName(), "TPFTCC", String.class).eq(Factory.value("R",String.class)))
					.asField();
			
		  // As for DATI_FATT_RAGGR, the flag is a constant "0" and the count from res2 goes to the
		  // _STR column.
		  calculated.put("DATI_FATT_RETT", Factory.val("0"));
	      calculated.put("DATI_FATT_RETT_STR", res2); 	      
		 	     
	       // "1" when any of the fifteen columns CA01BB to CA15BB differs from a single space, for
	       // example only CA07BB set; "0" when all fifteen are blank.
	       calculated.put("DATI_IMM",
					Factory.decode()
					.when(
							F("CGETB00F", "CA01BB", String.class).notEqual(" ")
							.or(F("CGETB00F", "CA02BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA03BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA04BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA05BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA06BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA07BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA08BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA09BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA10BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA11BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA12BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA13BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA14BB", String.class).notEqual(" "))
							.or(F("CGETB00F", "CA15BB", String.class).notEqual(" "))
							, Factory.val("1"))
					.otherwise(Factory.val("0")));
	      
		 calculated.put("DESGBB",F("CGETB00F", "DESGBB", String.class));
 


		// Sort by CONTBB, then DTFTBB, then SERIBB, unless the inherited logic is given another
		// order.
		defaultOrder = new String[]{"CONTBB", "DTFTBB", "SERIBB"};
		setDistinct(false);
	}

	@Override
	public void dispose() {
	}

	//Azzero l'elemento selezione
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input leaves the selection and the loaded records untouched.
		if (newInput == null) return;
		// The selection is cleared before the reload, so after a new input isDirty reads false.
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
		SelectConditionStep where;
		// Both branches share the four key filters from setFilter; a null year, month or prog
		// throws NullPointerException here.
		if (showSuspended) {
			where=select.from(CGETB00F)
					.where(F(CGETB00F.getName(), "ANNOBB", Integer.class).eq(year.intValue()))
					.and(F(CGETB00F.getName(), "MESEBB", Integer.class).eq(month.intValue()))
					.and(F(CGETB00F.getName(), "TPIVBB", String.class).eq(type))
					.and(F(CGETB00F.getName(), "PROGBB", Integer.class).eq(prog.intValue()));
		}
		else {
			where=select.from(CGETB00F)
					.where(F(CGETB00F.getName(), "ANNOBB", Integer.class).eq(year.intValue()))
					.and(F(CGETB00F.getName(), "MESEBB", Integer.class).eq(month.intValue()))
					.and(F(CGETB00F.getName(), "TPIVBB", String.class).eq(type))
					.and(F(CGETB00F.getName(), "PROGBB", Integer.class).eq(prog.intValue()))
					.and(F(CGETB00F.getName(), "MANUBB", String.class).ne("X"))
					.and(F(CGETB00F.getName(), "MANUBB", String.class).ne("Y"))
					;
		}

		return where;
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
		// Dirty means at least one row is selected, not that data was edited.
		return !elementSelect.isEmpty();
	}

	protected void setGridColumns(int i, GridColumn element) {
		// List.add(int, E) shifts later columns right; i must lie between 0 and the current size,
		// or IndexOutOfBoundsException is thrown.
		alGridColumns.add(i, element);
	}

	
	/**
	 * Only stores the values; they take effect the next time a query is built, for example through
	 * inputChanged and reload.
	 */
	public void setFilter(BigDecimal year,
			BigDecimal month,
			String type,
			BigDecimal prog) {
		this.year=year;
		this.month=month;
		this.type=type;
		this.prog=prog;
	}
	/**
	 * Like setFilter, this only affects the next query; the rows already loaded keep their old
	 * filter.
	 */
	public void setFilterSuspended(boolean showSuspended) {
		this.showSuspended=showSuspended;

	}
}
