/*
 * Lists customer and supplier accounts (CGPCO00F rows with CLFOCP C or F) joined to CGANA00F and,
 * through left joins, to FTPAE55F and CGDTB00F rows, exposing 0/1 flags computed from their
 * columns. Edits made through setValue or the add methods are recorded in three pending sets,
 * which isDirty reports. persist writes those sets to FTPAE55F with SQL prepared in the
 * constructor. A new viewer input reloads the rows and discards every pending edit.
 */
package it.smi.adex.contentproviders.communicationinvoicedata;

import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;
import static org.jooq.impl.Factory.value;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectConditionStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class CustomerSupplierExtensionProvider extends GenericsContentProvider implements IStructuredContentProvider {
	
	/**
	 * Pending edits per record; membership depends on the equals and hashCode of SimpleRecord.
	 */
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	
	private final static Logger log = Logger.getLogger(CustomerSupplierExtensionProvider.class);
	/**
	 * Bound as CDDITTA in the FTPAE55F join and in all three persistence statements, so reads and
	 * writes use the same value.
	 */
	private final String ditta = "";
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();

	
	
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	
	// TABELLE DI LAVORO
	private final Table<?> CGPCO;
	private final Table<?> FTPAE;
	private final Table<?> CGANA;
	private final Table<?> CGDTB;
		
	private final TMatrix matrix = new TMatrix();
	private final String[] defaultOrder;
	private final Map<String, Field<?>> calculated;

	public CustomerSupplierExtensionProvider() {	
		super(new Metadata());
		final SqlLibrary lib = SqlLibrary.getInstance();

		CGPCO = table(lib.getFileLibraryName("CGPCO00F")).as("CGPCO00F");
		CGANA = table(lib.getFileLibraryName("CGANA00F")).as("CGANA00F");
		FTPAE = table(lib.getFileLibraryName("FTPAE55F")).as("FTPAE55F");
		CGDTB = table(lib.getFileLibraryName("CGDTB00F")).as("CGDTB00F");
		// -----------------------------------------
		tables.put("CGPCO00F", CGPCO);
		tables.put("FTPAE55F", FTPAE);
		tables.put("CGANA00F", CGANA);
		tables.put("CGDTB00F", CGDTB);
		// -----------------------------------------
		matrix.addEqual(CGPCO, "CONTCP", CGANA, "CONTCA");
		// With the line above, these link CONTCP to CONTCA, CODCLI and CONTBB; getProviderQuery
		// reads each condition back with matrix.get.
		matrix.addEqual(CGPCO, "CONTCP", FTPAE, "CODCLI");
		matrix.addEqual(CGPCO, "CONTCP", CGDTB, "CONTBB");
		// ------------------------------------------
		defaultOrder = new String[] { "CGPCO00F.CONTCP" };
	
		// -----------------------------------------	
		calculated = new HashMap<String, Field<?>>(); 
		calculated.put("ESC_ALLE", 
			    decode()
			    .when(F("CGANA00F", "FLALCA", String.class).equal("1"), val("1"))
			    .otherwise(val("0")));
		
		// FOUND is 0 when the left join finds no FTPAE55F row, leaving ESTRAICDF null, and 1
		// otherwise; setValue uses it to choose between insert and update.
		calculated.put("FOUND", 
		 		decode()
		 		.when(F("FTPAE55F","ESTRAICDF").isNull(), val(0))
		 		.otherwise(val(1)));
		
		calculated.put("DOGANA", 
			    decode()
			    .when(F("CGANA00F", "FLALCA", String.class).equal("2"), val("1"))
			    .otherwise(val("0")));
		
		calculated.put("ESTRAICDF", 
			    decode()
			    .when(F("FTPAE55F", "ESTRAICDF", String.class).equal("1"), val("1"))
			    .otherwise(val("0")));
		
		calculated.put("DATI_AGG", 
			    decode()
			    .when(F("FTPAE55F", "INDISTAO", String.class).notEqual("").
			    		   or(F("FTPAE55F", "IDFISRAF", String.class).notEqual("")), val("1"))
			    .otherwise(val("0")));
		
		calculated.put("PUB_AMM", 
			    decode()
			    .when(F("FTPAE55F", "CODIPA", String.class).notEqual("")
			    		.and(F("FTPAE55F", "PAOPRIV", String.class).equal("")), val("1"))
			    .otherwise(val("0")));
		
		// Compared with a single blank, the value the delete statement writes into FORNAUTEC.
		calculated.put("FORNAUTEC", 
			    decode()
			    .when(F("FTPAE55F", "FORNAUTEC", String.class).notEqual(" "), val("1"))
			    .otherwise(val("0")));
		// ------------------------------------------
		buildPersistenceQuery ();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput == null) {
			return;
		}
		reload();
		// The pending sets are cleared after reload, so unsaved edits are dropped when the input
		// changes.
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
		return tables.get(tableName).toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected SelectConditionStep getProviderQuery(SelectSelectStep select) {

		// The extra ON terms restrict FTPAE55F to ditta and CGDTB00F to zero ANNOBB, MESEBB and
		// PROGBB with TPIVBB ''; since they sit in ON, accounts without such rows still appear,
		// with null columns.
		SelectConditionStep s = select
				.from(CGPCO)
				.join(CGANA).on(matrix.get(CGPCO, CGANA)) 
				.leftOuterJoin(FTPAE).on(matrix.get(CGPCO, FTPAE))
				.and(field("CDDITTA", String.class).eq(value(ditta, String.class)))
				.leftOuterJoin(CGDTB).on(matrix.get(CGPCO, CGDTB))
				.and(field("ANNOBB", Integer.class).eq(0))
				.and(field("MESEBB", Integer.class).eq(0))
				.and(field("TPIVBB", String.class).eq(""))
				.and(field("PROGBB", Integer.class).eq(0))
				
				.where(field("CLFOCP", String.class).eq(val("C")).
						   or(field("CLFOCP", String.class).eq(val("F")))
					);

		return s;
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

	public boolean isTouched(SimpleRecord me) {
		// Records only in the deleted set do not count as touched.
		if (inserted.contains(me) || modified.contains(me)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	/**
	 * Taking the record out of the other sets makes persist handle it only in the delete step.
	 */
	public void addDeleted(SimpleRecord record) {
		modified.remove(record);
		inserted.remove(record);
		deleted.add(record);
	}

	/**
	 * Unlike setValue, this and addModify check neither FOUND nor the other sets, so a record can
	 * end up both inserted and modified.
	 */
	public void addInsert(SimpleRecord record) {
		inserted.add(record);
	}

	public void addModify(SimpleRecord record) {
		modified.add(record);
	}
	
	public void setValue (int val, SimpleRecord me, Object newValue) {
		// A null newValue always counts as a change; an equal value marks nothing and writes
		// nothing.
		if (newValue == null || !newValue.equals(me.get(val))) {
			// FOUND has to hold a Boolean here: false queues an insert, while true removes the
			// record from deleted and queues an update; a null FOUND throws NullPointerException
			// on unboxing.
			if (!(Boolean)me.get("FOUND")) {
				if (!inserted.contains(me)) {
					inserted.add(me);
				}					
			} else {					
				if (deleted.contains(me)) {
					deleted.remove(me);
				}
				if (!modified.contains(me)) {
					modified.add(me);
				}
			}
			me.set(val, newValue);
		}
		
	}
	
	/**
	 * Runs once from the constructor, so the FTPAE55F library name is resolved at construction.
	 */
	private void buildPersistenceQuery () {
		final SqlLibrary lib = SqlLibrary.getInstance();

		insertQuery = String.format(
				"insert into %1$s (estraicdf,CODCLI, CDDITTA) values (?,?,?) ",
				lib.getFileLibraryName("FTPAE55F"));

		// Delete blanks the extension columns of the existing FTPAE55F row instead of removing it,
		// so the row stays behind.
		deleteQuery = String.format(
				"UPDATE %1$s SET INDISTAO = ' ', CIVISTAO = ' ', CAPSTAO = ' ', COMUSTAO = ' ', PROVSTAO = ' ', NAZISTAO = ' ', "
				+ "IDFISRAF = ' ', IDCODRAF = ' ', DENOMRAF = ' ', NOMERAF = ' ', COGNRAF = ' ' , FORNAUTEC = ' ', ESTRAICDF = ' ' "
				+ "where CODCLI = ? AND CDDITTA = ?",
				lib.getFileLibraryName("FTPAE55F"));
		
		updateQuery = String.format(
				"update %1$s set estraicdf = ? where CODCLI = ? AND CDDITTA = ?",
				lib.getFileLibraryName("FTPAE55F"));
	
	}
	
	/**
	 * Order is delete, update, insert. Each set is cleared only after its statements succeed; a
	 * failure is logged and rethrown, so the failed set and the later ones stay pending.
	 */
	public void persist() {
		
		if (!isDirty()) {
			return;
		}

		if (!deleted.isEmpty()) {
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(deleteQuery)) {
				for (SimpleRecord item : deleted) {
					// Column 0 of the record is cast to String and bound as CODCLI; any other type
					// there throws ClassCastException.
					ps.setString(1, (String) item.get(0));
					ps.setString(2, ditta);					
					ps.executeUpdate();
				}
			} catch (Exception e) {
				log.error("Errore in cancellazione "+ deleteQuery );
				throw new RuntimeException(e);
			}
			deleted.clear();
		}
		
		if (!modified.isEmpty()) {
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(updateQuery)) {
				for (SimpleRecord item : modified) {
					// ESTRAICDF is written as "1" only when the record holds Boolean true,
					// otherwise as ''; a null ESTRAICDF throws NullPointerException.
					ps.setString(1, item.get("ESTRAICDF").equals(true) ? "1":"");
					ps.setString(2, (String) item.get(0));
					ps.setString(3, ditta);
					ps.executeUpdate();
				}
			} catch (Exception e) {
				log.error("Errore in modifica " + updateQuery);
				throw new RuntimeException(e);
			}
			modified.clear();
		}

		
		if (!inserted.isEmpty()) {
			try (PreparedStatement ps = StatementFactory.newPreparedStatement(insertQuery)) {
				for (SimpleRecord item : inserted) {
					ps.setString(1, item.get("ESTRAICDF").equals(true) ? "1":"");
					ps.setString(2, (String) item.get(0));
					ps.setString(3, ditta);
					ps.executeUpdate();
				}
			} catch (Exception e) {
				log.error("Errore in inserimento "+insertQuery);
				throw new RuntimeException(e);
			}
			inserted.clear();
		}
	}
	
	/**
	 * Returns the live set, not a copy, so changes made by callers alter what persist writes.
	 */
	public HashSet<SimpleRecord> getInserted(){
		return inserted;
	}
	
	public HashSet<SimpleRecord> getModified(){
		return modified;
	}
	
	public HashSet<SimpleRecord> getDeleted(){
		return deleted;
	}

	
}
