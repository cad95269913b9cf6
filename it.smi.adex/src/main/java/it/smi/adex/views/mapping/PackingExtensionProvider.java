package it.smi.adex.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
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
 * Content provider pairing SPANA00F rows with FTPEB55F through CDIMSP = CDIMBAL. Edits stay in the
 * three sets until persist.
 */
public class PackingExtensionProvider extends GenericsContentProvider implements IStructuredContentProvider {

	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	private final Table<?> SPANA;
	private final Table<?> FTPEB;
	private final TMatrix matrix = new TMatrix();
	private final String[] defaultOrder;
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	private final Map<String, Field<?>> calculated;

	public PackingExtensionProvider() {
		super(new Metadata());

		// initialize tables mappings
		SqlLibrary lib = SqlLibrary.getInstance();
		SPANA = Factory.table(lib.getFileLibraryName("SPANA00F")).as("SPANA00F");
		FTPEB = Factory.table(lib.getFileLibraryName("FTPEB55F")).as("FTPEB55F");
		tables.put("SPANA00F", SPANA);
		tables.put("FTPEB55F", FTPEB);

		// This holds the join condition that matrix.get returns in getProviderQuery.
		matrix.addEqual(SPANA, "CDIMSP", FTPEB, "CDIMBAL");

		defaultOrder = new String[] {
			"SPANA00F.CDIMSP" };

		calculated = new HashMap<String, Field<?>>();
		// FOUND is 0 when no FTPEB55F row matched (CDIMBAL null), else 1. setValue picks insert or
		// update from it.
		calculated.put("FOUND",
				(Field<?>) Factory.decode().when(F("FTPEB55F", "CDIMBAL").isNull(), Factory.val(0)).otherwise(
						Factory.val(1)));

		buildPersistenceQuery();

	}

	// Note that the join, in this case, is an outer join. In this way, if there
	// are no corresponding records in the target table, the fields will be
	// null
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// No filter is applied, so every SPANA00F row is listed, with null FTPEB55F fields where
		// unmatched.
		return select.from(SPANA).leftOuterJoin(FTPEB).on(matrix.get(SPANA, FTPEB));
	}

	private void buildPersistenceQuery() {
		// Column 0 fills CDIMBAL and column 2 fills CDIMBPA, matching the bindings in persist.
		insertQuery = String.format("insert into %1$s (CDIMBAL, CDIMBPA) values (?, ?)", SqlLibrary.getInstance()
				.getFileLibraryName("FTPEB55F"));
		deleteQuery = String.format("delete from %1$s where CDIMBAL = ?", SqlLibrary.getInstance()
				.getFileLibraryName("FTPEB55F"));
		updateQuery = String.format("update %1$s set CDIMBPA = ? where CDIMBAL = ?", SqlLibrary.getInstance()
				.getFileLibraryName("FTPEB55F"));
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

		// Pending sets are cleared after the reload, because the old records are replaced.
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
			// Order is delete, update, insert. A set is cleared only after all its statements ran.
			// If one throws, the error is printed, the rest stays pending, and isDirty stays true.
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
	 * Returns the live set, so changes through it affect persist.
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
	 *            column position
	 * @param me
	 *            current data
	 * @param newValue
	 *            element to add, modify or delete
	 */
	public void setValue(int val, SimpleRecord me, Object newValue) {
		// if modified and the value is the same, do nothing
		if (newValue != null && newValue.equals(me.get(val))) {
			// A null value never returns early, so clearing a cell always reaches the identity
			// check.
			return;
		}

		// No FTPEB55F row yet, so the row is inserted. FOUND must be non-null to unbox.
		if ((Boolean) me.get("FOUND") == false) {
			if (!inserted.contains(me)) {
				inserted.add(me);
			}
		} else {
			// Editing a row marked for deletion makes it an update again.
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
