/*
 * Supplies a JFace structured viewer with SMTAB00F rows of type 01CI, left-joined to FTPAN55F on
 * XCODTB = TABGACI and extended with computed columns, and tracks edits to the FTPAN55F side in
 * three pending sets. The overridden hooks give GenericsContentProvider the join, default order,
 * computed columns and table aliases, and getElements returns the records from the last reload.
 * Edits go through setValue, which uses the FOUND column to choose between insert and update, and
 * turns a row whose FTPAN55F fields are all empty into a delete. persist writes those sets with
 * the SQL built in the constructor, and a new non-null input reloads and drops any pending
 * changes.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.Nature;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

public class NatureExtensionProvider extends GenericsContentProvider implements IStructuredContentProvider {
	/**
	 * Pending changes per record; as HashSets, adding a record twice keeps one entry, and
	 * membership follows SimpleRecord's equals and hashCode.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();

	private final String ditta = "";
	private final String cliente = "";
	
	/**
	 * Aliased to the bare file names, so the join and computed expressions can use "SMTAB00F" and
	 * "FTPAN55F" whatever name getFileLibraryName returns.
	 */
	private final Table<?> SMTAB;
	private final Table<?> FTPAN;

	private final TMatrix matrix = new TMatrix();
	private final String[] defaultOrder;
	private final Map<String, Field<?>> calculated;

	/**
	 * Keyed by bare file name; getAlias resolves names through this map.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	/**
	 * Filled once by buildPersistenceQuery during construction.
	 */
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;

	public NatureExtensionProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();
		SMTAB = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("SMTAB00F");
		FTPAN = Factory.table(lib.getFileLibraryName("FTPAN55F")).as("FTPAN55F");
		tables.put("SMTAB00F", SMTAB);
		tables.put("FTPAN55F", FTPAN);
		// Matriche
		matrix.addEqual(SMTAB, "XCODTB", FTPAN, "TABGACI");
		defaultOrder = new String[] { "SMTAB00F.XCODTB" };
		calculated = new HashMap<String, Field<?>>();
		// FOUND is 0 when the left join matched no FTPAN55F row and 1 otherwise; setValue reads it
		// to choose insert or update.
		calculated.put("FOUND", Factory.decode().when(F("FTPAN55F", "TABGACI").isNull(), Factory.val(0)).otherwise(Factory.val(1)));
		// Takes 20 characters of XDATTB starting at position 9.
		calculated.put("DESC_GAL", Factory.substring(F("SMTAB00F", "XDATTB", String.class), 9, 20));
		// Yields 1 when the single character at position 109 of XDATTB is "*", else 0.
		calculated.put("INCLUSO", Factory.decode().when(F("SMTAB00F", "XDATTB", String.class).substring(109, 1).equal("*"), Factory.val(1)).otherwise(Factory.val(0)));
		// Raw SQL: four characters from position 29 become a decimal divided by 100, so "0220"
		// gives 220, then 2.20 as DECIMAL(4,2).
		calculated.put("ALIQU", Factory.field("DECIMAL(DECIMAL(SUBSTR(XDATTB, 29, 4), 4)/ 100, 4, 2)"));
		// Null or empty maps to 0 and anything else to 1; persist writes true as "S" and false as
		// "", so a written flag reads back as the matching 1 or 0.
		calculated.put("FTPAN55F.FLIVAEST", Factory.decode().when(F("FTPAN55F", "FLIVAEST", String.class).isNull().or(F("FTPAN55F", "FLIVAEST", String.class).eq("")), Factory.val(0)).otherwise(Factory.val(1)));
		calculated.put("FTPAN55F.FLINVCONT", Factory.decode().when(F("FTPAN55F", "FLINVCONT", String.class).isNull().or(F("FTPAN55F", "FLINVCONT", String.class).eq("")), Factory.val(0)).otherwise(Factory.val(1)));
		// Runs in the constructor so the SQL strings are set before any persist call.
		this.buildPersistenceQuery();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The outer join keeps every 01CI row even without an FTPAN55F row; such rows come back
		// with FOUND 0.
		return select.from(SMTAB).leftOuterJoin(FTPAN).on(matrix.get(SMTAB, FTPAN)).where(F("SMTAB00F", "XTIPTB", String.class).eq("01CI"));
	}

	private void buildPersistenceQuery() {
		// ISTRUZIONI SQL
		insertQuery = String.format("insert into %1$s (tabgaci, tabpaci, rifnorm, flivaest, tpnatest, rfnormest, flinvcont) values (?, ?, ?, ?, ?, ?, ?)",
				SqlLibrary.getInstance().getFileLibraryName("FTPAN55F"));
		// Delete and update are keyed on tabgaci alone, so they touch the FTPAN55F row for that
		// code.
		deleteQuery = String.format("delete from %1$s where tabgaci = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAN55F"));
		updateQuery = String.format("update %1$s set tabpaci = ?, rifnorm = ?, flivaest = ?, tpnatest = ?, rfnormest = ?, flinvcont = ? where tabgaci = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAN55F"));
	}

	@Override
	public void dispose() {
	}
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input skips the reload and leaves the pending sets as they are.
		if (newInput == null) return;
		// Ricarica
		this.reload();
		// Cleared after the reload, so edits not yet persisted are discarded.
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	@Override
	protected String getAlias(String tableName) {
		// A name missing from the map gives null here and toString throws NullPointerException.
		return tables.get(tableName).toString();
	}

	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}

	public Object[] getElements(Object input) {
		// The input argument is ignored; the records are those loaded by the last reload.
		return getRecords().toArray();
	}

	@Override
	public boolean isDirty() {
		// persist returns at once when this is false.
		return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
	}
	
	/**
	 * Writes pending changes in the order deletes, updates, inserts. A failure is rethrown as a
	 * RuntimeException. It stops the remaining stages, and every set not yet cleared keeps its
	 * records, except inserts already written, so a later call re-runs them.
	 */
	public void persist() {
		if (!isDirty()) return;
		PreparedStatement ps = null;
		try {
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for(SimpleRecord item : deleted) {
					int i = 0;
					// The key comes from SMTAB00F.XCODTB, which the join equates with
					// FTPAN55F.TABGACI.
					ps.setString(++i, (String) item.get("SMTAB00F.XCODTB"));
					ps.executeUpdate();
					
				}
				StatementFactory.close(ps);
				deleted.clear();
			}
			
			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for(SimpleRecord item : modified) {
					int i = 0;
					ps.setString(++i, (String) item.get("FTPAN55F.TABPACI"));
					ps.setString(++i, (String) item.get("FTPAN55F.RIFNORM"));
					// Booleans are stored as "S" or ""; a null value fails unboxing with
					// NullPointerException, which the catch below rethrows as RuntimeException.
					ps.setString(++i, ((Boolean) item.get("FTPAN55F.FLIVAEST")) ? "S" : "");
					ps.setString(++i, (String) item.get("FTPAN55F.TPNATEST"));
					ps.setString(++i, (String) item.get("FTPAN55F.RFNORMEST"));
					ps.setString(++i, ((Boolean) item.get("FTPAN55F.FLINVCONT")) ? "S" : "");
					ps.setString(++i, (String) item.get("SMTAB00F.XCODTB"));
					ps.executeUpdate();
					
				}
				StatementFactory.close(ps);
				modified.clear();
			}
			
			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
				// An explicit iterator lets each record leave the set right after its insert, so
				// after a failure only the unwritten ones remain.
				for(Iterator<SimpleRecord> it = inserted.iterator(); it.hasNext();) {
					SimpleRecord item = it.next();
					int i = 0;
					ps.setString(++i, (String) item.get("SMTAB00F.XCODTB"));
					ps.setString(++i, (String) item.get("FTPAN55F.TABPACI"));
					ps.setString(++i, (String) item.get("FTPAN55F.RIFNORM"));
					ps.setString(++i, ((Boolean) item.get("FTPAN55F.FLIVAEST")) ? "S" : "");
					ps.setString(++i, (String) item.get("FTPAN55F.TPNATEST"));
					ps.setString(++i, (String) item.get("FTPAN55F.RFNORMEST"));
					ps.setString(++i, ((Boolean) item.get("FTPAN55F.FLINVCONT")) ? "S" : "");
					ps.executeUpdate();
					it.remove();
				}
				StatementFactory.close(ps);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			// Closes the statement of a stage that failed before reaching its own close.
			StatementFactory.close(ps);
		}
	}

	/**
	 * The live sets are returned, so a caller changing them changes what persist writes.
	 */
	public HashSet<SimpleRecord> getInserted() {
		return this.inserted;
	}

	public HashSet<SimpleRecord> getModified() {
		return this.modified;
	}

	public HashSet<SimpleRecord> getDeleted() {
		return this.deleted;
	}

	/**
	 * Records pending deletion do not count.
	 */
	public boolean isTouched(SimpleRecord me) {
		return inserted.contains(me) || modified.contains(me);
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	/**
	 * Dropping it from inserted means a record never written is not inserted later; the modified
	 * set is left unchanged.
	 */
	public void addDeleted(SimpleRecord record) {
		inserted.remove(record);
		deleted.add(record);
	}

	public void addInsert(SimpleRecord record) {
		inserted.add(record);
	}

	public void addModify(SimpleRecord record) {
		modified.add(record);
	}

	/**
	 * index is a metadata column index used both for the record and for getMetadata(); a null
	 * newValue never takes the early return.
	 */
	public void setValue(int index, SimpleRecord me, Object newValue) {
		// Se il nuovo valore è uguale a quello attuale non c'è nulla da fare
		if (newValue != null && newValue.equals(me.get(index))) return;
		// Record non presente in FTPAN55F: da inserire, altrimenti da modificare
		if (!(Boolean) me.get("FOUND")) {
			if (!inserted.contains(me)) {
				inserted.add(me);
			}
		} else {
			// Editing a found record that was pending deletion turns it back into an update.
			if (deleted.contains(me)) {
				deleted.remove(me);
			}
			if (!modified.contains(me)) {
				modified.add(me);
			}
		}
		// Only these six FTPAN55F columns trigger the rules and the empty check; any other column
		// is still marked and set below.
		if (
				getMetadata().get(index).getFullFieldName().equals("FTPAN55F.TABPACI") ||
				getMetadata().get(index).getFullFieldName().equals("FTPAN55F.RIFNORM") ||
				getMetadata().get(index).getFullFieldName().equals("FTPAN55F.FLIVAEST") ||
				getMetadata().get(index).getFullFieldName().equals("FTPAN55F.TPNATEST") ||
				getMetadata().get(index).getFullFieldName().equals("FTPAN55F.RFNORMEST") ||
				getMetadata().get(index).getFullFieldName().equals("FTPAN55F.FLINVCONT")
		) {
			// The record still holds the old value, so these locals take the current values with
			// the edited one swapped in by the switch.
			String codPA = (String) me.get(getMetadata().getMetadataIndex("FTPAN55F.TABPACI"));
			String rifNorm = (String) me.get(getMetadata().getMetadataIndex("FTPAN55F.RIFNORM"));
			Boolean ivaEstera = (Boolean) me.get(getMetadata().getMetadataIndex("FTPAN55F.FLIVAEST"));
			String tpNatImpEstera = (String) me.get(getMetadata().getMetadataIndex("FTPAN55F.TPNATEST"));
			String rifNormImpEstera = (String) me.get(getMetadata().getMetadataIndex("FTPAN55F.RFNORMEST"));
			Boolean inversioneContabile = (Boolean) me.get(getMetadata().getMetadataIndex("FTPAN55F.FLINVCONT"));
			switch (getMetadata().get(index).getFullFieldName()) {
			case "FTPAN55F.TABPACI" : codPA = (String) newValue; break;
			case "FTPAN55F.RIFNORM" : rifNorm = (String) newValue; break;
			case "FTPAN55F.FLIVAEST" : ivaEstera = (Boolean) newValue; break;
			case "FTPAN55F.TPNATEST" : tpNatImpEstera = (String) newValue; break;
			case "FTPAN55F.RFNORMEST" : rifNormImpEstera = (String) newValue; break;
			case "FTPAN55F.FLINVCONT" : inversioneContabile = (Boolean) newValue; break;
			}
			// 1.) Se "FLIVAEST" è settato, allora "TABPACI" diventa "N7", altrimenti "TPNATEST" e "RFNORMEST" vengono svuotati
			if (getMetadata().get(index).getFullFieldName().equals("FTPAN55F.FLIVAEST")) {
				if (ivaEstera == true) {
					me.set(getMetadata().getMetadataIndex("FTPAN55F.TABPACI"), Nature.N7.getValue());
				} else {
					// The locals are cleared too, so the empty check below sees these fields as
					// empty.
					me.set(getMetadata().getMetadataIndex("FTPAN55F.TPNATEST"), "");
					me.set(getMetadata().getMetadataIndex("FTPAN55F.RFNORMEST"), "");
					tpNatImpEstera = "";
					rifNormImpEstera = "";
				}
			}
			// 2.) Se "TABPACI" non è "N2_1", allora "FLINVCONT" viene disattivato
			if (getMetadata().get(index).getFullFieldName().equals("FTPAN55F.TABPACI")) {
				// Any code other than the N2_1 value, including null or empty, turns FLINVCONT
				// off.
				if (!Nature.N2_1.getValue().equals(codPA)) {
					me.set(getMetadata().getMetadataIndex("FTPAN55F.FLINVCONT"), false);
					inversioneContabile = false;
				}
			}
			// Se tutti i campi sono vuoti il record non va salvato
			if (
					(codPA == null || codPA.trim().isEmpty()) && 
					(rifNorm == null || rifNorm.trim().isEmpty()) && 
					(ivaEstera == null || ivaEstera == false) && 
					(tpNatImpEstera == null || tpNatImpEstera.trim().isEmpty()) && 
					(rifNormImpEstera == null || rifNormImpEstera.trim().isEmpty()) && 
					(inversioneContabile == null || inversioneContabile == false)
			) {
					if (inserted.contains(me)) inserted.remove(me);
					if (modified.contains(me)) {
						deleted.add(me);
						modified.remove(me);
					}
			}
		}
		// Written last, after the rules' side effects on other columns.
		me.set(index, newValue);
	}

}
