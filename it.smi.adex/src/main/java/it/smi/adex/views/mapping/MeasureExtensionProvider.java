/*
 * Content provider for a measure-unit mapping table: it reads CSTAB rows whose key starts with
 * "01MI", left-joined to FTPEM55F on characters 5 and 6 of that key, and saves edits to FTPEM55F.
 * setValue, or the addInsert, addModify and addDeleted helpers, collect pending records in three
 * sets, and persist writes them as delete, update and insert statements. A new non-null input
 * reloads the rows and empties the sets. persist reads records by position, binding index 0 as
 * TABGAMI and index 2 as TABUNMI, so the record column order matters.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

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

/**
 * The Class Content Provider MeasureExtension Viewer
 * 
 */

public class MeasureExtensionProvider extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * Pending rows awaiting persist; membership uses SimpleRecord's equals and hashCode.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	private final Table<?> CSTAB, FTPEM;
	private final String[] defaultOrder;
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private String insertQuery = null, deleteQuery = null, updateQuery = null;
	private final Map<String, Field<?>> calculated;

	public MeasureExtensionProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();

		CSTAB = Factory.table(lib.getFileLibraryName("CSTAB")).as("CSTAB");
		FTPEM = Factory.table(lib.getFileLibraryName("FTPEM55F")).as("FTPEM55F");

		tables.put("CSTAB", CSTAB);
		tables.put("FTPEM55F", FTPEM);

		// Orders by the calculated COD_UM field, not a table column.
		defaultOrder = new String[] { "COD_UM" };

		calculated = new HashMap<String, Field<?>>();
		// 0 when no FTPEM55F row matched the join, 1 otherwise; setValue reads it to choose insert
		// or update.
		calculated.put("FOUND",
				Factory.decode().when(F("FTPEM55F", "TABGAMI").isNull(), Factory.val(0)).otherwise(Factory.val(1)));
		// For a key "01MIXY", start 5 and length 2 give "XY", the same expression the join uses.
		calculated.put("COD_UM", Factory.substring(F("CSTAB", "K00001", String.class), 5, 2));
		calculated.put("DESC_UM", Factory.substring(F("CSTAB", "F00002", String.class), 9, 20));
		buildPersistenceQuery();
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The left outer join keeps every 01MI row, so units without a mapping still appear with
		// FOUND 0.
		return select.from(CSTAB)
				.leftOuterJoin(FTPEM)
				.on(F("CSTAB", "K00001", String.class).substring(5, 2).eq(F("FTPEM55F", "TABGAMI", String.class)))
				.where(F("CSTAB", "K00001", String.class).like("01MI%"));
	}

	/**
	 * Statements target the library-qualified FTPEM55F name, with TABGAMI as the key for delete
	 * and update.
	 */
	private void buildPersistenceQuery() {
		insertQuery = String.format("insert into %1$s (TABGAMI, TABUNMI) values (?, ?)",
				SqlLibrary.getInstance().getFileLibraryName("FTPEM55F"));

		deleteQuery = String.format("delete from %1$s where TABGAMI = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPEM55F"));

		updateQuery = String.format("update %1$s set TABUNMI = ? where TABGAMI = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPEM55F"));
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input keeps the current rows and pending sets.
		if (newInput == null)
			return;

		// Reloading and then clearing discards any unsaved edits together with the old rows.
		reload();
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	@Override
	protected String getAlias(String tableName) {
		// Throws NullPointerException for any name other than CSTAB or FTPEM55F, the only keys put
		// in tables.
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

	@Override
	public Object[] getElements(Object input) {
		return getRecords().toArray();
	}

	@Override
	public boolean isDirty() {
		// True when at least one of the three sets holds a record.
		return !(inserted.isEmpty() && deleted.isEmpty() && modified.isEmpty());
	}

	/**
	 * Runs deletes, then updates, then inserts. On an exception the error is printed and rethrown
	 * unchecked, and the sets not yet cleared keep their pending records.
	 */
	public void persist() {

		if (!isDirty())
			return;

		PreparedStatement ps = null;
		try {
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (SimpleRecord item : deleted) {
					ps.setString(1, (String) item.get(0));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				deleted.clear();
			}
			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (SimpleRecord item : modified) {
					// Update binds position 2 as the new TABUNMI and position 0 as the TABGAMI
					// key.
					ps.setString(1, (String) item.get(2));
					ps.setString(2, (String) item.get(0));

					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				modified.clear();
			}
			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);

				for (SimpleRecord item : inserted) {
					ps.setString(1, (String) item.get(0));
					ps.setString(2, (String) item.get(2));

					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				inserted.clear();
			}

		} catch (Exception x) {
			x.printStackTrace();
			throw new RuntimeException(x);
		} finally {
			StatementFactory.close(ps);
		}
	}

	/**
	 * These getters hand out the live sets, so callers changing them change what persist writes.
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
	 * True when the record is pending insert or update; pending deletes do not count.
	 */
	public boolean isTouched(SimpleRecord me) {
		return !(!inserted.contains(me) && !modified.contains(me));
	}

	public boolean isDeleted(SimpleRecord me) {

		return deleted.contains(me);
	}
	
	/**
	 * Taking the record out of inserted keeps persist from both deleting and inserting it.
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
	 * Same bookkeeping as InstallmentTypeProvider.setValue, except that only an identity field set
	 * to null or to text that trims to empty drops the row.
	 */
	public void setValue(int val, SimpleRecord me, Object newValue) {

		if (newValue != null && newValue.equals(me.get(val)))
			return;

		// FOUND false means no stored row, so the record is queued for insert; otherwise it leaves
		// deleted and is queued for update.
		if (!((boolean) me.get("FOUND"))) {
			if (!inserted.contains(me))
				inserted.add(me);
		} else {

			if (deleted.contains(me))
				deleted.remove(me);
			if (!modified.contains(me))
				modified.add(me);
		}

		// clearing the identity field removes the mapping
		if (getMetadata().get(val).isIdentity())
			if (newValue == null || ((String) newValue).trim().isEmpty()) {
				if (inserted.contains(me))
					inserted.remove(me);
				if (modified.contains(me)) {
					deleted.add(me);
					modified.remove(me);
				}
			}

		// The new value is stored even when the row moved to deleted, so the record shows the
		// cleared text.
		me.set(val, newValue);
	}

}
