/*
 * Supplies the rows for an article mapping view by selecting articles from MGART00F left-joined to
 * their FTPAY55F rows on CDARMA = CDARTIC. It also adds a calculated FOUND column, which is 0 when
 * no FTPAY55F row matched and 1 otherwise. The constructor registers the tables, the join
 * condition, the default order and FOUND in state inherited from AbstractExtensionProvider, then
 * prebuilds the SQL that persist uses. persist writes the inherited pending deleted, modified and
 * inserted records back to FTPAY55F, and alreadyExists reads FOUND to tell stored rows from new
 * ones.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;

import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ArticlesExtensionProviderNew extends AbstractExtensionProvider {

	private final String ditta="";
	private final String cliente="";
	private final Table<?> MGART;
	private final Table<?> FTPAY;
	

	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	
	public ArticlesExtensionProviderNew() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();
		MGART = Factory.table(lib.getFileLibraryName("MGART00F")).as("MGART00F");
		FTPAY = Factory.table(lib.getFileLibraryName("FTPAY55F")).as("FTPAY55F");
		
		tables.put("MGART00F", this.MGART);
		tables.put("FTPAY55F", this.FTPAY);
		// The join condition is kept in the matrix under this table pair, and getProviderQuery
		// fetches it with the same pair.
		matrix.addEqual(this.MGART, "CDARMA", this.FTPAY, "CDARTIC");
		
		defaultOrder=new String[] {"MGART00F.CDARMA"};
		

		// A null CDARTIC can only come from the left join finding no FTPAY55F row, so FOUND marks
		// articles that have no mapping yet.
		calculated.put("FOUND", Factory.decode().when(	F("FTPAY55F","CDARTIC").isNull(),	Factory.val(0)).
																otherwise(Factory.val(1)));
		// Must run in the constructor, because persist uses these strings without checking them.
		buildPersistenceQuery();
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The company and client conditions are chained onto the ON clause with and(). They narrow
		// which FTPAY55F rows join without removing articles, so an article with no match still
		// appears with null FTPAY55F columns.
		return select.
	            	 from(this.MGART).
	            	 leftOuterJoin(this.FTPAY).on(this.matrix.get(this.MGART, this.FTPAY)).
	            	 and(Factory.field("CDDITTA",String.class).eq(Factory.value(ditta,String.class))).
	            	 and(Factory.field("CODCLI",String.class).eq(Factory.value(cliente,String.class)));
	}

	/**
	 * Table names are resolved through SqlLibrary, so the writes target the same library-qualified
	 * file that the query reads.
	 */
	private void buildPersistenceQuery(){
		this.insertQuery = String.format("insert into %1$s (CDARTIC,CDTIPOPA, CDVALOPA) values (?, ?, ?)",SqlLibrary.getInstance().getFileLibraryName("FTPAY55F"));
		this.deleteQuery = String.format("delete from %1$s where CDARTIC = ? and CDDITTA = '' and CODCLI =''",SqlLibrary.getInstance().getFileLibraryName("FTPAY55F"));
		this.updateQuery = String.format("update %1$s set CDTIPOPA = ?, CDVALOPA = ? where CDARTIC = ? and CDDITTA = '' and CODCLI =''",SqlLibrary.getInstance().getFileLibraryName("FTPAY55F"));
	}
	
	  @Override
	public void persist(){
			// Each set is cleared only after all of its statements ran. After an exception, the
			// failed set and the later ones stay pending and the error is printed and rethrown.
			if (!this.isDirty()) return;

			// One variable is shared by all three blocks, so the finally block closes whichever
			// statement was open when an exception was thrown.
			PreparedStatement ps = null;
			try {

				if(!this.deleted.isEmpty()){
					ps = StatementFactory.newPreparedStatement(this.deleteQuery);
					for(SimpleRecord item:this.deleted){
						// Records are read by position. 0, 3 and 5 are the positions at which
						// ArticlesExtensionViewNew declares the article code, PA type code and PA
						// value columns.
						ps.setString(1, (String)item.get(0));
						ps.executeUpdate();
					}
					StatementFactory.close(ps);
					this.deleted.clear();
				}

				if(!this.modified.isEmpty()){
					ps = StatementFactory.newPreparedStatement(this.updateQuery);
					for(SimpleRecord item:this.modified){
						// The SET values are bound first and the article key last, matching the
						// placeholder order of updateQuery.
						ps.setString(1, (String)item.get(3));
						ps.setString(2, (String)item.get(5));
						ps.setString(3, (String)item.get(0));
						ps.executeUpdate();
					}
					StatementFactory.close(ps);
					this.modified.clear();
				}

				if(!this.inserted.isEmpty()){
					ps = StatementFactory.newPreparedStatement(this.insertQuery);
					for(SimpleRecord item:this.inserted){
						ps.setString(1, (String)item.get(0));
						ps.setString(2, (String)item.get(3));
						ps.setString(3, (String)item.get(5));
						ps.executeUpdate();
					}
					StatementFactory.close(ps);
					this.inserted.clear();					
				}
			}catch (Exception x) {
				x.printStackTrace();
				throw new RuntimeException(x);
			}finally{
				StatementFactory.close(ps);	
			}			
		}

		@Override
		protected boolean alreadyExists(SimpleRecord me){
			// This unboxes FOUND directly, so the value must be a non-null Boolean.
			return (Boolean)me.get("FOUND");
		}

}
