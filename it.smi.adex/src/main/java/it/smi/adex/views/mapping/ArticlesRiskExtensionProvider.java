/*
 * Acts as a JFace content provider for the FTPEY55F rows of one article, inner-joined to MGART00F
 * on CDARTIC = CDARMA and ordered by PRORIGA. Unlike the extension providers, it keeps its own
 * pending inserted, modified and deleted sets and its own table and join state. setFiltroArticolo
 * should be called before the viewer input changes, because inputChanged reloads with the current
 * filter and then discards all pending edits. setValue sorts each cell edit into the sets, and
 * persist writes them to FTPEY55F as deletes, then updates, then inserts.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ArticlesRiskExtensionProvider extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * These are hash sets, so a record is tracked at most once per set, by SimpleRecord's equals
	 * and hashCode.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	
	private final Table<?> FTPEY;
	private final Table<?> MGART;
	
	private final TMatrix matrix = new TMatrix();

	private final String[] defaultOrder;
	
	private final HashMap<String,Table<?>> tables = new HashMap<String,Table<?>>();
	
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	
	private final Map<String,Field<?>> calculated;
	
	private String filtroArticolo;
	
	public ArticlesRiskExtensionProvider() {
		super(new Metadata());
		
		SqlLibrary lib = SqlLibrary.getInstance();
		
		FTPEY = Factory.table(lib.getFileLibraryName("FTPEY55F")).as("FTPEY55F");
		MGART = Factory.table(lib.getFileLibraryName("MGART00F")).as("MGART00F");
		
		tables.put("FTPEY55F", this.FTPEY);
		tables.put("MGART00F", this.MGART);
	
		matrix.addEqual(this.FTPEY, "CDARTIC", this.MGART, "CDARMA");
		defaultOrder=new String[] {"FTPEY55F.PRORIGA"};
		
		calculated = new HashMap<String,Field<?>>() ;
		calculated.put("FOUND", Factory.decode().when(F("FTPEY55F","CDARTIC").isNull(),Factory.val(0)).otherwise(Factory.val(1)));
		buildPersistenceQuery();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The inner join drops FTPEY55F rows that have no matching MGART00F article. The where
		// clause keeps only rows whose CDARTIC equals filtroArticolo.
		return select.
	            	 from(this.FTPEY).
	            	 join(this.MGART).on(this.matrix.get(this.FTPEY, this.MGART)).
	            	 where(Factory.field(this.FTPEY.getName() + ".CDARTIC").equal(filtroArticolo));
	}
	

	/**
	 * Rows are keyed by CDARTIC plus PRORIGA. The update binds the six SET values before the two
	 * key values.
	 */
	private void buildPersistenceQuery(){
		this.insertQuery = String.format("insert into %1$s (CDARTIC, PRORIGA, IDTIPO, SCHUNDG, CDUNDG, DENTECH, CATEGOR, IDCLASSE) values (?, ?, ?, ?, ?, ?, ?, ?)",SqlLibrary.getInstance().getFileLibraryName("FTPEY55F"));
		this.deleteQuery = String.format("delete from %1$s where CDARTIC = ? and PRORIGA = ? and CDDITTA = '' and CODCLI =''",SqlLibrary.getInstance().getFileLibraryName("FTPEY55F"));
		this.updateQuery = String.format("update %1$s set IDTIPO = ?, SCHUNDG = ?, CDUNDG = ?, DENTECH = ?, CATEGOR = ?, IDCLASSE = ? where CDARTIC = ? and PRORIGA = ? and CDDITTA = '' and CODCLI =''",SqlLibrary.getInstance().getFileLibraryName("FTPEY55F"));
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input is ignored, so the current records and pending edits are left as they were.
		if (newInput == null)
			return;
		// Reloading comes before clearing, and any edits made under the previous input are dropped
		// without being written.
		this.reload();
		this.inserted.clear();
		this.modified.clear();
		this.deleted.clear();
	}

	@Override
	protected String getAlias(String tableName) {
		// Only FTPEY55F and MGART00F are registered. Any other name gets null from the map and
		// throws NullPointerException.
		return tables.get(tableName).toString();
	}
	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}
	
	@Override
	protected Map<String,Field<?>> getCalculatedFields(){
		return calculated;
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		return this.getRecords().toArray();
	}

	@Override
	public boolean isDirty(){
		return !(this.inserted.isEmpty() && 
				this.deleted.isEmpty() && 
				this.modified.isEmpty());
	}
	
	public void persist(){
		// Runs deletes, then updates, then inserts. Each set is cleared only after all of its
		// statements ran. After an exception, the remaining sets stay pending and the error is
		// printed and rethrown.
		if (!this.isDirty()) return;

		PreparedStatement ps = null;
		try {

			if(!this.deleted.isEmpty()){
				ps = StatementFactory.newPreparedStatement(this.deleteQuery);
				for(SimpleRecord item:this.deleted){
					// Record positions: 0 is CDARTIC (String), 1 is PRORIGA (BigDecimal), and 2 to
					// 7 are IDTIPO through IDCLASSE, all as Strings.
					ps.setString(1, (String)item.get(0));
					ps.setBigDecimal(2, (BigDecimal)item.get(1));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				this.deleted.clear();
			}

			if(!this.modified.isEmpty()){
				ps = StatementFactory.newPreparedStatement(this.updateQuery);
				for(SimpleRecord item:this.modified){
					ps.setString(1, (String)item.get(2));
					ps.setString(2, (String)item.get(3));
					ps.setString(3, (String)item.get(4));
					ps.setString(4, (String)item.get(5));
					ps.setString(5, (String)item.get(6));
					ps.setString(6, (String)item.get(7));
					ps.setString(7, (String)item.get(0));
					ps.setBigDecimal(8, (BigDecimal)item.get(1));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				this.modified.clear();
			}

			if(!this.inserted.isEmpty()){
				ps = StatementFactory.newPreparedStatement(this.insertQuery);
				for(SimpleRecord item:this.inserted){
					ps.setString(1, (String)item.get(0));
					ps.setBigDecimal(2, (BigDecimal)item.get(1));
					ps.setString(3, (String)item.get(2));
					ps.setString(4, (String)item.get(3));
					ps.setString(5, (String)item.get(4));
					ps.setString(6, (String)item.get(5));
					ps.setString(7, (String)item.get(6));
					ps.setString(8, (String)item.get(7));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				this.inserted.clear();					
			}
		}
		catch (Exception x) {
			x.printStackTrace();
			throw new RuntimeException(x);
		}
		finally{
			StatementFactory.close(ps);	
		}			
	}

	/**
	 * These getters return the live sets, not copies, so callers that change them change what
	 * persist will write.
	 */
	public HashSet<SimpleRecord> getInserted() {
		return inserted;
	}
	public HashSet<SimpleRecord> getModified() {
		return modified;
	}
	public HashSet<SimpleRecord> getDeleted() {
		return deleted;
	}

	/**
	 * Deleted records do not count as touched.
	 */
	public boolean isTouched(SimpleRecord me){
		if (this.inserted.contains(me) || this.modified.contains(me)){
			return true;
		}else{
			return false;
		}
	}
	public boolean isDeleted(SimpleRecord me){
		return this.deleted.contains(me);
	}
	
	public void addDeleted(SimpleRecord record){
		deleted.add(record);	
	}
	public void addInsert(SimpleRecord record){
		this.inserted.add(record);	
	}
	public void addModify(SimpleRecord record){
		this.modified.add(record);
	}
	
	/**
	 * Example: a stored row (FOUND true) whose identity column is set to "" is first added to
	 * modified, then moved to deleted, and "" is still stored in the record. A new row whose
	 * identity column is cleared is added to inserted and then removed, leaving nothing pending.
	 */
	public void setValue(int val, SimpleRecord me, Object newValue){
		
		// A null newValue skips this test, so setting null always goes on to record a change.
		if (newValue != null && newValue.equals(me.get(val))){ 
			return; //il dato non è cambiato
		}

		// FOUND is unboxed here, so it must be a non-null Boolean. False sends the record to
		// inserted, and true moves it from deleted to modified.
		if (!(Boolean)me.get("FOUND")) { //new object
			if (!this.inserted.contains(me)){
				this.inserted.add(me);
			}
		}
		else {
			if (deleted.contains(me))
				deleted.remove(me);

			if (!this.modified.contains(me))
				this.modified.add(me);
		}

		// The identity test casts newValue to String, so identity columns must hold Strings.
		if(getMetadata().get(val).isIdentity() && (newValue == null || ((String)newValue).trim().isEmpty())){
			if (this.inserted.contains(me)){
				this.inserted.remove(me);
			}
			if (modified.contains(me)) {
				this.deleted.add(me);
				modified.remove(me);
			}
		}
		// The value is stored last, whatever happened to the sets above.
		me.set(val, newValue);
	}

	public void setFiltroArticolo(String filtroArticolo) {
		this.filtroArticolo = filtroArticolo;
	}

	public String getFiltroArticolo() {
		return filtroArticolo;
	}
	
	
}
