package it.smi.adex.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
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
 * Content provider pairing CSTAB order types with FTPEN55F rows. Edits are kept in the inserted,
 * modified and deleted sets and only reach the database when persist runs.
 */
public class OrderTypeExtensionProvider extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * A record's set decides which statement persist runs for it. setValue keeps a record in at
	 * most one of inserted or modified.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	private final Table<?> CSTAB;
	private final Table<?> FTPEN;
	private final String[] defaultOrder;
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	private final Map<String, Field<?>> calculated;

	public OrderTypeExtensionProvider() {
		super(new Metadata());

		// initialize tables mappings
		SqlLibrary lib = SqlLibrary.getInstance();
		CSTAB = Factory.table(lib.getFileLibraryName("CSTAB")).as("CSTAB");
		FTPEN = Factory.table(lib.getFileLibraryName("FTPEN55F")).as("FTPEN55F");
		tables.put("CSTAB", CSTAB);
		tables.put("FTPEN55F", FTPEN);

		defaultOrder = new String[] { "COD_TPOR" };

		calculated = new HashMap<String, Field<?>>();
		// FOUND is 0 when the outer join found no FTPEN55F row (TABGAGO null), else 1. setValue
		// uses it to pick insert or update.
		calculated.put("FOUND",
				(Field<?>) Factory.decode().when(F("FTPEN55F", "TABGAGO").isNull(), Factory.val(0))
						.otherwise(Factory.val(1)));

		// One character at position 5 of K00001 (SQL substring is 1-based). For example, "01GOA "
		// gives "A".
		calculated.put(OrderTypeExtensionView.COD_TPOR,
				(Field<?>) Factory.substring(F("CSTAB", "K00001", String.class), 5, 1));

		calculated.put(OrderTypeExtensionView.DESC_TPOR,
				(Field<?>) Factory.substring(F("CSTAB", "F00002", String.class), 9, 20));

		buildPersistenceQuery();

	}

	// Note that the join, in this case, is an outer join. In this way, if there
	// are no corresponding records in the target table, the fields will be
	// null
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The join matches that same one-character code against TABGAGO. The filter keeps keys
		// starting "01GO" whose sixth character is blank.
		return select
				.from(CSTAB)
				.leftOuterJoin(FTPEN)
				.on(F("CSTAB", "K00001", String.class).substring(5, 1).eq(
						(F("FTPEN55F", "TABGAGO", String.class))))
				.where(
						F("CSTAB", "K00001", String.class).like("01GO%").and(
								F("CSTAB", "K00001", String.class).substring(6, 1).eq(" ")));
	}

	private void buildPersistenceQuery() {
		// Column 0 (the code) fills TABGAGO and column 2 fills TABUNGO. persist binds them in that
		// order.
		insertQuery = String.format("insert into %1$s (TABGAGO, TABUNGO) values (?, ?)", SqlLibrary
				.getInstance().getFileLibraryName("FTPEN55F"));
		deleteQuery = String.format("delete from %1$s where TABGAGO = ?", SqlLibrary.getInstance()
				.getFileLibraryName("FTPEN55F"));
		updateQuery = String.format("update %1$s set TABUNGO = ? where TABGAGO = ?", SqlLibrary
				.getInstance().getFileLibraryName("FTPEN55F"));
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The method can be called with a null viewer (during dispose) or a
		// null input
		if (newInput == null) {
			return;
		}

		// Pending sets are cleared after the reload, because the old records are no longer shown.
		reload();
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	@Override
	protected String getAlias(String tableName) {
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
		return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
	}

	public void persist() {
		if (!isDirty()) {
			return;
		}

		PreparedStatement ps = null;
		try {
			// Each set is cleared only after all its statements ran. If one throws, the exception
			// is printed and rethrown, that set and the later ones stay pending, and isDirty stays
			// true.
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
			// Closes the statement left open when a loop threw before its own close.
			StatementFactory.close(ps);
		}
	}

	/**
	 * Returns the live set, so changes made through it change what persist writes.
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
	 * Rows marked only for deletion do not count as touched.
	 */
	public boolean isTouched(SimpleRecord me) {
		if (inserted.contains(me) || modified.contains(me)) {
			return true;
		}

		return false;
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	public void addDeleted(SimpleRecord record) {
		this.inserted.remove(record);
		this.deleted.add(record);
	}

	public void addInsert(SimpleRecord record) {
		this.inserted.add(record);
	}

	public void addModify(SimpleRecord record) {
		this.modified.add(record);
	}

	/**
	 * Update a row according to the user editing. If the FOUND column is false,
	 * then the data has to be inserted, otherwise it will be updated. If an
	 * identity column is set to null or empty, a pending insert is dropped and a
	 * pending update becomes a delete.
	 * 
	 * @param val
	 *          column position
	 * @param me
	 *          current data
	 * @param newValue
	 *          element to add, modify or delete
	 */
	public void setValue(int val, SimpleRecord me, Object newValue) {
		// if modified and the value is the same, do nothing
		if (newValue != null && newValue.equals(me.get(val))) {
			// A null value never returns early here, so clearing a cell always goes through the
			// bookkeeping.
			return;
		}

		// No FTPEN55F row yet, so the row is inserted. FOUND must be non-null, because it is
		// unboxed here.
		if ((Boolean) me.get("FOUND") == false) {
			if (!inserted.contains(me)) {
				inserted.add(me);
			}
		} else {
			// Editing a row marked for deletion turns it back into an update.
			if (deleted.contains(me)) {
				deleted.remove(me);
			}

			if (!modified.contains(me)) {
				modified.add(me);
			}
		}

		final ColumnMetadata col = getMetadata().get(val);
		// For identity columns the value must be a String. A blank or null value drops a pending
		// insert and turns a pending update into a delete.
		if (col.isIdentity() && (newValue == null || ((String) newValue).trim().isEmpty())) {
			// cancello questa come se fosse una modifica
			if (inserted.contains(me)) {
				inserted.remove(me);
			}
			if (modified.contains(me)) {
				deleted.add(me);
				modified.remove(me);
			}
		}

		// if they are different, update the value
		me.set(val, newValue);
	}
}
