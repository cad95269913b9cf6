/*
 * Reads rows from VCANC00F joined with CGANA00F, each with its matching FTPAE55F values if any,
 * and writes edits of those values back to FTPAE55F. The generic base builds the select from
 * getProviderQuery, getDefaultOrder and getCalculatedFields. setValue files each edited record
 * into one of three pending sets, depending on whether an FTPAE55F row was found for it. persist
 * turns those sets into deletes, updates and inserts, using SQL text built once in the
 * constructor.
 */
package it.smi.adex.cantieri.views.mapping.customerextens;

import static org.jooq.impl.Factory.*;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectConditionStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class CustomerExtensionCustYardProvider extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * After setValue, a record is never in both modified and deleted, and inserted only receives
	 * records whose FOUND was false.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();

	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	
	private final Table<?> VCANC;
	private final Table<?> CGANA;
	private final Table<?> FTPAE;
	/**
	 * Holds the column equalities added below; get(a, b) returns them as a join condition for
	 * getProviderQuery.
	 */
	private final TMatrix matrix = new TMatrix();
	
	private final String[] defaultOrder;
	private final Map<String, Field<?>> calculated;

	public CustomerExtensionCustYardProvider() {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		VCANC = table(lib.getFileLibraryName("VCANC00F")).as("VCANC00F");
		CGANA = table(lib.getFileLibraryName("CGANA00F")).as("CGANA00F");
		FTPAE = table(lib.getFileLibraryName("FTPAE55F")).as("FTPAE55F");

		tables.put("VCANC00F", VCANC);
		tables.put("CGANA00F", CGANA);
		tables.put("FTPAE55F", FTPAE);

		
		// Without these pairs, the left join would match every FTPAE55F row with the same CDCANT
		// and an empty CDCOMME.
		matrix.addEqual(VCANC,"CCAZI", FTPAE, "CDDITTA");
		matrix.addEqual(CGANA,"CONTCA",FTPAE, "CODCLI");
		
		defaultOrder = new String[] {
				"VCANC00F.CCAZI",
				"VCANC00F.CCCLI",
				"VCANC00F.CCCAN"
		};
		
		// Missing FTPAE55F values come back as "" and 0. NOSPPA becomes "1" only when the stored
		// value is "Y", and "0" otherwise. FOUND is 0 when CODIPA is null, which is what the outer
		// join yields when no row matched.
		calculated = new HashMap<String, Field<?>>();
		calculated.put("FTPAE55F.CODIPA",coalesce(F("FTPAE55F","CODIPA"), val("")));
		calculated.put("FTPAE55F.DTIPA",coalesce(F("FTPAE55F","DTIPA"), val(0)));
		calculated.put("NOSPPA",decode().when(F("FTPAE55F","NOSPPA",String.class).equal("Y"), val("1")).otherwise(val("0")));
		calculated.put("FOUND", decode().when(F("FTPAE55F","CODIPA").isNull(), val(0)).otherwise(val(1)));
		
		buildPersistenceQuery(); // chiamo funzione che costruisce stringa insert, update, delete
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input leaves rows and sets as they are. Otherwise the sets are cleared after the
		// reload, so any edits not yet persisted are dropped.
		if (newInput == null) return;
		reload();
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName) {
		// Only the three names put into tables in the constructor resolve; any other name gives
		// null and toString throws NullPointerException.
		return tables.get(tableName).toString();
	}
	
	@Override
	protected SelectConditionStep getProviderQuery(SelectSelectStep select){
		// substring from position 3 drops the first two characters of CCCLI, so "xx123" matches a
		// CONTCA of "123". The outer join keeps rows that have no FTPAE55F match. The empty
		// CDCOMME matches the literal '' used by the write queries.
		return (SelectConditionStep) select 
				.from(VCANC)
				.join(CGANA)
				.on(substring(field("VCANC00F.CCCLI",String.class),3).eq(field("CGANA00F.CONTCA", String.class)))
				.leftOuterJoin(FTPAE)
				.on( matrix.get(CGANA,FTPAE)
						.and(matrix.get(VCANC,FTPAE))
						.and(field("FTPAE55F.CDCANT", String.class).eq(field("VCANC00F.CCCAN",String.class)))
						.and(field("FTPAE55F.CDCOMME", String.class).eq(val("")))); // and CDCOMME
	}
	
	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}
	
	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}
	
	@Override
	public void dispose() {

	}

	protected void setGridColumns(int index, GridColumn element) {
		alGridColumns.add(index, element);
	}

	public boolean isDirty() {
		return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
	}

	/**
	 * Records pending deletion answer false here and are reported by isDeleted instead.
	 */
	public boolean isTouched(SimpleRecord me) {
		if (inserted.contains(me) || modified.contains(me)) return true;
		return false;
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	/**
	 * An equal non-null value is ignored, so re-entering the current value does not dirty the
	 * view; a null value always goes through. A stored row whose column 5 is set to "" moves from
	 * modified to deleted, and typing a value again moves it back to modified. Clearing column 5
	 * of an unstored row keeps it in inserted.
	 */
	public void setValue(int col, SimpleRecord me, Object value) {
		if ((value != null && value.equals(me.get(col)))) {
			return;
		} 
		
		if(!(Boolean)me.get("FOUND")){
			if(!inserted.contains(me)) inserted.add(me);
		}else{
			if(deleted.contains(me))  deleted.remove(me);
			if(!modified.contains(me)) modified.add(me);
		}
		
		if((col == 5) && (Boolean)me.get("FOUND") && (value == null || ((String) value).isEmpty()) && modified.contains(me)){
			deleted.add(me); // aggiungo a deleted
			modified.remove(me); // elimino da modified
		}
		me.set(col, value);
	} 
	
	
	/**
	 * persist binds parameters in exactly this order. Insert takes the three keys, then CODIPA,
	 * DTIPA and NOSPPA; update takes those three values first, then the keys.
	 */
	private void buildPersistenceQuery(){
		 insertQuery = "insert into "+SqlLibrary.getInstance().getFileLibraryName("FTPAE55F")+" (CDDITTA,CODCLI,CDCOMME,CDCANT,CODIPA,DTIPA,NOSPPA) values (?, ?, '', ?, ?, ?, ?)";
		 deleteQuery = "delete from "+SqlLibrary.getInstance().getFileLibraryName("FTPAE55F")+" where CDDITTA = ? AND CODCLI = ? AND CDCOMME = '' AND CDCANT = ?";
		 updateQuery = "update "+SqlLibrary.getInstance().getFileLibraryName("FTPAE55F")+" set CODIPA = ?, DTIPA = ?, NOSPPA = ?  where CDDITTA = ? AND CODCLI = ? AND CDCOMME = '' AND CDCANT = ?";
	}
	

	/**
	 * Record indexes 0, 1 and 2 are bound as the keys, 5 as CODIPA, 6 as DTIPA and 7 as NOSPPA, so
	 * the view's column order must keep these positions.
	 */
	public void persist() {
		if (!isDirty()) return;
		PreparedStatement ps = null;
		try {
				// Runs deletes, then updates, then inserts, each with one prepared statement
				// reused for all its rows. Each set is cleared after its statements.
				if(!deleted.isEmpty()) {
					ps = StatementFactory.newPreparedStatement(deleteQuery);  
					for (SimpleRecord item : deleted) {
						ps.setString(1, (String) item.get(0));// CDDITTA
						ps.setString(2, (String) item.get(1));// CODCLI
						ps.setString(3, (String) item.get(2));// CDCANT
						ps.executeUpdate();
					}
					StatementFactory.close(ps);
					deleted.clear();
				}
				
				if(!modified.isEmpty()) {
						ps = StatementFactory.newPreparedStatement(updateQuery);  
						for (SimpleRecord item : modified) {
							ps.setString(1, (String) item.get(5)); // CODIPA
							
							//Data numerica da spedire al database
							BigDecimal date = new BigDecimal(0);
							//Se nella colonna la data è espressa come stringa
							if(item.get(6) instanceof String){
								// A string is read as dd?MM?yyyy by fixed positions, so dd/MM/yyyy
								// becomes yyyyMMdd. A string shorter than ten characters, or one
								// with non-digits, throws and ends persist through the catch
								// below.
								String data = (String)item.get(6);
								String giorno = data.substring(0,2);
								String mese = data.substring(3,5);
								String anno = data.substring(6,10);
								String dataNum = anno + mese + giorno;
								date = new BigDecimal(dataNum);
							}
							//Se nella colonna la data è espressa come oggetto Date
							else if(item.get(6) instanceof java.util.Date){
								DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
								dateFormatter.setValue(item.get(6));
								date = new BigDecimal(dateFormatter.getEditString());
							}
							
							// If column 6 is null or of any other type, DTIPA is written as 0.
							ps.setBigDecimal(2, date); // DTIPA
							ps.setString(3, getNoSplitValue(item.get(7))); // NOSPPA
							
							ps.setString(4, (String) item.get(0));	// CDDITTA
							ps.setString(5, (String) item.get(1));	// CODCLI
							ps.setString(6, (String) item.get(2));	// CDCANT
							
							ps.executeUpdate();
						}
						StatementFactory.close(ps);
						modified.clear();
					}
					
				if(!inserted.isEmpty()) {
						ps = StatementFactory.newPreparedStatement(insertQuery);  
						for (SimpleRecord item : inserted) {
							ps.setString(1, (String) item.get(0));	// CDDITTA	INPUT
							ps.setString(2, (String) item.get(1));	// CODCLI	INPUT
							ps.setString(3, (String) item.get(2));	// CDCANT	INPUT
							ps.setString(4, (String) item.get(5));	// CODIPA	INPUT
							
							//Data numerica da spedire al database
							BigDecimal date = new BigDecimal(0);
							//Se nella colonna la data è espressa come stringa
							if(item.get(6) instanceof String){
								// The same conversion as in the update loop above.
								String data = (String)item.get(6);
								String giorno = data.substring(0,2);
								String mese = data.substring(3,5);
								String anno = data.substring(6,10);
								String dataNum = anno + mese + giorno;
								date = new BigDecimal(dataNum);
							}
							//Se nella colonna la data è espressa come oggetto Date
							else if(item.get(6) instanceof java.util.Date){
								DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
								dateFormatter.setValue(item.get(6));
								date = new BigDecimal(dateFormatter.getEditString());
							}
							
							ps.setBigDecimal(5, date); // DTIPA INPUT
							ps.setString(6, getNoSplitValue(item.get(7))); // NOSPPA
							ps.executeUpdate();
						}
					StatementFactory.close(ps);
					inserted.clear();
				}						
		} 
		catch (Exception x) {
			// A failure is printed and rethrown. The remaining statements are skipped, and rows
			// already written stay written.
			x.printStackTrace();					
			throw new RuntimeException(x);
		} finally {
			StatementFactory.close(ps);
		}
	}
	
	
	/**
	 * A String is written unchanged and a Boolean true becomes "Y"; false, null and any other type
	 * become "".
	 */
	private String getNoSplitValue(Object noSplitObject) {
		String noSplit = "";
		if (noSplitObject instanceof String) {
			noSplit = (String) noSplitObject;
		} else if (noSplitObject instanceof Boolean && (Boolean)noSplitObject) {
			noSplit = "Y";
		}
		return noSplit;
	}
	
	
	
	
}
