/*
 * Supplies a JFace structured viewer with the rows of table CGU15H0F that match one full key:
 * year, type, prog, fiscal code and certificate progressive. The constructor builds the map from
 * output column names to field expressions, including the ANOMALIA flag derived from STATHH, and
 * the default sort keys. It hands these to GenericsContentProvider through the overridden
 * getCalculatedFields, getDefaultOrder, getAlias and getProviderQuery. setFilter must run before
 * getProviderQuery is called, because that method calls intValue() on year, prog and progCert,
 * which stay null until then.
 */
package it.smi.adex.contentproviders.singlecertification;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.palmax.sqlutility.SqlLibrary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

/*
 * Singola certificazione redditi di lavoro dipendente
 */
public class SingleCertificationHContentProvider extends GenericsContentProvider implements IStructuredContentProvider {

	
	/**
	 * Registry of table aliases keyed by name; getAlias reads it, and an unregistered name makes
	 * it throw NullPointerException.
	 */
	private final HashMap<String,Table<?>> tables = new HashMap<String,Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	private final Table<?> CGU15H0F; 

	/**
	 * Output column name mapped to the field expression that produces it; getCalculatedFields
	 * returns this same map.
	 */
	private final Map<String, Field<?>> calculated;
	
	private final String[] defaultOrder;
	
	/**
	 * Filter keys, null until setFilter is called.
	 */
	private BigDecimal  year;
	private String      type;
	private BigDecimal  prog;
	private String      fiscCodPerc;
	private BigDecimal  progCert;
	
	
	public SingleCertificationHContentProvider(Metadata metadata){
		super(metadata);
		
		SqlLibrary lib = SqlLibrary.getInstance();
		// Resolves the physical name through SqlLibrary and aliases it as CGU15H0F, so the
		// F("CGU15H0F", ...) references below match the FROM clause.
		this.CGU15H0F = Factory.table(lib.getFileLibraryName("CGU15H0F")).as("CGU15H0F");
		
		this.tables.put("CGU15H0F", CGU15H0F);
		
		calculated = new HashMap<String, Field<?>>();
		calculated.put("ANFOHH", F("CGU15H0F","ANFOHH",String.class));
		calculated.put("TPINHH", F("CGU15H0F","TPINHH",String.class));
		calculated.put("NUFOHH", F("CGU15H0F","NUFOHH",String.class));
		// SQL CASE on STATHH: "A" gives "1", and any other value gives "0"; a null STATHH also
		// falls to "0", since it never equals "A".
		calculated.put("ANOMALIA",Factory.decode().value(F("CGU15H0F","STATHH",String.class)).when("A","1").otherwise("0"));
		calculated.put("STATHH", F("CGU15H0F","STATHH",String.class));
		calculated.put("CFPCHH", F("CGU15H0F","CFPCHH",String.class));
		calculated.put("PRCEHH", F("CGU15H0F","PRCEHH",String.class));
		calculated.put("MANUHH", F("CGU15H0F","MANUHH",String.class));
		calculated.put("C770HH", F("CGU15H0F","C770HH",String.class));
		
		calculated.put("ANNOHH", F("CGU15H0F","ANNOHH",Double.class));// esercizio di riferimento
		calculated.put("ANTIHH", F("CGU15H0F","ANTIHH",Double.class));// anticipazione
		calculated.put("TOACHH", F("CGU15H0F","TOACHH",Double.class));// totale acconti
		calculated.put("SONCHH", F("CGU15H0F","SONCHH",Double.class));// conguaglio
		calculated.put("CODNHH", F("CGU15H0F","CODNHH",Double.class));
		calculated.put("SONSHH", F("CGU15H0F","SONSHH",Double.class));
		calculated.put("IMPOHH", F("CGU15H0F","IMPOHH",Double.class));// totale trattenute irpef
		calculated.put("IMRUHH", F("CGU15H0F","IMRUHH",Double.class));// irpef su redditi correnti
		calculated.put("IMRIHH", F("CGU15H0F","IMRIHH",Double.class));// irpef su redditi relativi
		calculated.put("IMRSHH", F("CGU15H0F","IMRSHH",Double.class));// irpef su somme elargite
		
		
		calculated.put("ADROHH", F("CGU15H0F","ADROHH",Double.class));
		calculated.put("ADRIHH", F("CGU15H0F","ADRIHH",Double.class));
		calculated.put("ADRSHH", F("CGU15H0F","ADRSHH",Double.class));
		calculated.put("ADCOHH", F("CGU15H0F","ADCOHH",Double.class));
		calculated.put("ADCIHH", F("CGU15H0F","ADCIHH",Double.class));
		calculated.put("ADCSHH", F("CGU15H0F","ADCSHH",Double.class));
		calculated.put("IMPPHH", F("CGU15H0F","IMPPHH",Double.class));// totale imposte
		calculated.put("IMRPHH", F("CGU15H0F","IMRPHH",Double.class));

		calculated.put("CPDAHH", F("CGU15H0F","CPDAHH",Double.class));// contributi previdenziali dovuti
		calculated.put("CPLAHH", F("CGU15H0F","CPLAHH",Double.class));
		calculated.put("SPRIHH", F("CGU15H0F","SPRIHH",Double.class));
		calculated.put("RIRIHH", F("CGU15H0F","RIRIHH",Double.class));// riduzioni imposta
		calculated.put("PROTHH", F("CGU15H0F","PROTHH",String.class));// protocollo interno
		calculated.put("PRMOHH", F("CGU15H0F","PRMOHH",String.class));// progressivo di controllo
		
		
		
		
		// Rows sort by fiscal code, then certificate progressive, then PRMOHH.
		defaultOrder = new String[]{"CFPCHH","PRCEHH","PRMOHH"};
		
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
		// A null input leaves the current records untouched instead of reloading.
		if(newInput==null) return;
		reload();
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		// The argument is ignored; the rows come from whatever getRecords currently holds.
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName) {
		// The alias is the string form of the registered jOOQ table.
		return tables.get(tableName).toString();
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select){
		
		// Exact match on all five keys; year, prog and progCert are cut to int, so for example
		// 2015.7 is compared as 2015.
		SelectConditionStep s = 
		 select
			 .from(new TableLike<?>[]{ CGU15H0F })
			 .where(F(CGU15H0F.getName(),"ANFOHH",Integer.class).eq(year.intValue()))
			 .and(F(CGU15H0F.getName(),"TPINHH",String.class).eq(type))
			 .and(F(CGU15H0F.getName(),"NUFOHH",Integer.class).eq(prog.intValue()))
			 .and(F(CGU15H0F.getName(),"CFPCHH",String.class).eq(fiscCodPerc))
			 .and(F(CGU15H0F.getName(),"PRCEHH",Integer.class).eq(progCert.intValue()));
		 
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
	
	protected void setGridColumns(int index, GridColumn element) {
		 this.alGridColumns.add(index, element);
	}


	/**
	 * Only stores the keys; no query runs here.
	 */
	public void setFilter(BigDecimal year, String type, BigDecimal prog, String fiscCodPerc, BigDecimal progCert) {
		this.year        = year;
		this.type        = type;
		this.prog        = prog;
		this.fiscCodPerc = fiscCodPerc;
		this.progCert    = progCert;
	}

	@Override
	public boolean isDirty() {
		// Always false, so the provider never reports unsaved changes.
		return false;
	}

}
