/*
 * Supplies the rows of table CGI15B0F, aliased T1, to a JFace structured viewer. The constructor
 * registers the table, maps each output column name to a jOOQ field and sets the default order.
 * The map holds mostly direct columns, plus a constant flag and a decoded flag. These values reach
 * GenericsContentProvider through the getCalculatedFields, getDefaultOrder, getAlias and
 * getProviderQuery overrides. A non-null new input clears the shared selection set and reloads,
 * and getElements returns the records that were loaded.
 */
package it.smi.adex.contentproviders;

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

/**
 * This is a content provider for the LettIntentSendReceive.
 * Reads the intent letters from table CGI15B0F.
 *
 */
public class DeclarationIntentLettersSendReceiveContentProvider extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * Keyed by the plain table name; getAlias looks names up here, and only "CGI15B0F" is
	 * registered, so any other name makes getAlias throw NullPointerException.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	/**
	 * Filled through addGreyElement; as a HashSet it stores equal elements once.
	 */
	private final HashSet<Object> gray = new HashSet<Object>();
	private final Table<?> CGI15B0F;
	private final TMatrix matrix = new TMatrix();
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder ;
	/**
	 * Owned by the caller and kept by reference, so the clearing in inputChanged is visible to the
	 * caller.
	 */
	private final HashSet<SimpleRecord> elementSelect;

	
	public DeclarationIntentLettersSendReceiveContentProvider(Metadata metadata, HashSet<SimpleRecord> elementSelect) {
		super(metadata);
		this.elementSelect = elementSelect;
		SqlLibrary lib  = SqlLibrary.getInstance();
		// Stored under its plain name while carrying the alias T1, which getAlias returns through
		// toString.
		this.CGI15B0F = Factory.table(lib.getFileLibraryName("CGI15B0F")).as("T1");
		tables.put("CGI15B0F", this.CGI15B0F);
		//Calculated Fields
		this.calculated = new HashMap<String, Field<?>>();
		// A constant string "0" in every row rather than a table column.
		this.calculated.put("FLSEL",Factory.val("0"));
		this.calculated.put("AAESBB",F("CGI15B0F","AAESBB",Double.class));
		this.calculated.put("NONPBB",F("CGI15B0F","NONPBB",String.class));
		// Integer FLDOBB 0 becomes "0" and 1 becomes "1". With no otherwise branch, any other
		// value, such as 2 or null, yields SQL NULL.
		this.calculated.put("FLDOBB",Factory.decode().when(F("CGI15B0F","FLDOBB",Integer.class).eq(0),"0").when(F("CGI15B0F","FLDOBB",Integer.class).eq(1),"1"));
		this.calculated.put("STATBB",F("CGI15B0F","STATBB",String.class));
		this.calculated.put("CDCFBB",F("CGI15B0F","CDCFBB",String.class));
		this.calculated.put("PIVFBB",F("CGI15B0F","PIVFBB",String.class));
		this.calculated.put("CODFBB",F("CGI15B0F","CODFBB",String.class));
		this.calculated.put("NOMFBB",F("CGI15B0F","NOMFBB",String.class));
		this.calculated.put("DENFBB",F("CGI15B0F","DENFBB",String.class));
		this.calculated.put("SESFBB",F("CGI15B0F","SESFBB",String.class));
		this.calculated.put("ANNRBB",F("CGI15B0F","ANNRBB",Double.class));
		this.calculated.put("IM01BB",F("CGI15B0F","IM01BB",Double.class));
		this.calculated.put("IMFIBB",F("CGI15B0F","IMFIBB",Double.class));
		this.calculated.put("DTINBB",F("CGI15B0F","DTINBB",String.class));
		this.calculated.put("DTFIBB",F("CGI15B0F","DTFIBB",String.class));
		this.calculated.put("CADIBB",F("CGI15B0F","CADIBB",Double.class));
		this.calculated.put("ESPOBB",F("CGI15B0F","ESPOBB",Double.class));
		this.calculated.put("CEINBB",F("CGI15B0F","CEINBB",Double.class));
		this.calculated.put("CESMBB",F("CGI15B0F","CESMBB",Double.class));
		this.calculated.put("OPASBB",F("CGI15B0F","OPASBB",Double.class));
		this.calculated.put("OPSTBB",F("CGI15B0F","OPSTBB",Double.class));
		this.calculated.put("NUFOBB",F("CGI15B0F","NUFOBB",Double.class));
		this.calculated.put("DTESBB",F("CGI15B0F","DTESBB",String.class));
		this.calculated.put("LTRTBB",F("CGI15B0F","LTRTBB",String.class));
		this.calculated.put("NPROBB",F("CGI15B0F","NPROBB",Double.class));
		this.calculated.put("CONTBB",F("CGI15B0F","CONTBB",String.class));
		this.calculated.put("NUP1BB",F("CGI15B0F","NUP1BB",Double.class));
		this.calculated.put("NUP2BB",F("CGI15B0F","NUP2BB",Double.class));
		this.calculated.put("DSARBB",F("CGI15B0F","DSARBB",String.class));
		

		//default order 
		this.defaultOrder = new String[] {"LTRTBB","NPROBB"};
		//end Calculated Fields
		this.setDistinct(false);		
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input returns early and leaves both the selection set and the loaded records as
		// they were.
		if(newInput == null) {
			return;
		}
		// The selection is emptied before the reload, so no entry still refers to a record of the
		// previous input.
		elementSelect.clear();
		reload();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Returns what the last reload loaded; inputElement itself is not read.
		return getRecords().toArray();
	}	
	
	@Override
	protected String getAlias(String tableName) {
		return tables.get(tableName).toString();
	}
		
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// Selects from CGI15B0F alone, with no join or filter added here.
		return select.from(this.CGI15B0F);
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
		// Dirty means at least one record is in the shared selection set.
		return !this.elementSelect.isEmpty();
	}

	/**
	 * i must lie in 0..size; later columns shift right.
	 */
	protected void setGridColumns(int i, GridColumn element) {
		alGridColumns.add(i, element);
	}

	
	public void addGreyElement(Object element) {
		gray.add(element);
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public HashSet<Object> getGreyMap() {
		return gray;
	}

}
