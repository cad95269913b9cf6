/*
 * Lists SMTAB00F entries of type 01CA, left-joined to CGETO00F on XCODTB = CDGACA, and keeps
 * pending edits in three sets until persist writes them. setValue picks the set by the FOUND flag:
 * a row with no CGETO00F match is queued for insert and a matched row is queued for update.
 * persist runs deletes, then updates, then inserts, each batch with its own prepared statement,
 * and empties each set after its batch. Changing the viewer input reloads the rows and discards
 * every pending edit.
 */
package it.smi.adex.contentproviders.immediatesendingvatdata;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class DocumentTypeSpainContentProvider extends GenericsContentProvider implements IStructuredContentProvider {
	/**
	 * These sets rely on SimpleRecord equality, so a record is queued at most once per set.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	private final Table<?> SMTAB;
	private final Table<?> CGETO;
	private final TMatrix matrix = new TMatrix();
	private final String[] defaultOrder;
	private final Map<String, Field<?>> calculated;
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	private static final Logger log = Logger.getLogger(DocumentTypeSpainContentProvider.class);

	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;

	public DocumentTypeSpainContentProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();

		this.SMTAB = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("SMTAB00F");
		this.CGETO = Factory.table(lib.getFileLibraryName("CGETO00F")).as("CGETO00F");

		tables.put("SMTAB00F", SMTAB);
		tables.put("CGETO00F", CGETO);

		// Join condition used by getProviderQuery: SMTAB00F.XCODTB must match CGETO00F.CDGACA.
		matrix.addEqual(SMTAB, "XCODTB", CGETO, "CDGACA");

		defaultOrder = new String[] { "SMTAB00F.XCODTB" };

		calculated = new HashMap<String, Field<?>>();
		// FOUND is 0 when the left join found no CGETO00F row and 1 otherwise; setValue uses it to
		// choose between insert and update.
		calculated.put("FOUND", Factory.decode().when(F("CGETO00F", "CDGACA").isNull(), Factory.val(0)).otherwise(Factory.val(1)));
		// DESC_GAL takes 20 characters of XDATTB, starting at position 9.
		calculated.put("DESC_GAL", Factory.substring(F("SMTAB00F", "XDATTB", String.class), 9, 20));

		// The statements are built once, with the library names resolved at construction.
		buildPersistenceQuery();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// Entries without a mapping row are still listed, with empty CGETO00F columns. An entry
		// qualifies only when the two characters at XDATTB position 29, once trimmed, are F, A or
		// I.
		return select.from(SMTAB).
				leftOuterJoin(CGETO).
				on(matrix.get(SMTAB, CGETO)).
				where(F("SMTAB00F","XTIPTB",String.class).eq("01CA").
						and(F("SMTAB00F","XDATTB",String.class).substring(29, 2).trim().in("F","A","I")));
	}

	private void buildPersistenceQuery() {
		// The key CDGACA comes first, followed by the nine data columns; persist fills them from
		// SMTAB00F.XCODTB and the CGETO00F fields.
		insertQuery = String.format("insert into %1$s (cdgaca, tdfrca, tdfeca, tprtca, ofr1ca, ofr2ca, ofr3ca, ofe1ca, ofe2ca, ofe3ca) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", SqlLibrary.getInstance().getFileLibraryName("CGETO00F"));

		deleteQuery = String.format("delete from %1$s where cdgaca = ?", SqlLibrary.getInstance().getFileLibraryName("CGETO00F"));

		// The nine data columns come first and the key is in position 10, matching the update loop
		// in persist.
		updateQuery = String.format("update %1$s set tdfrca = ?, tdfeca = ?, tprtca = ?, ofr1ca = ?, ofr2ca = ?, ofr3ca = ?, ofe1ca = ?, ofe2ca = ?, ofe3ca = ?" +
				"where cdgaca = ?", SqlLibrary.getInstance().getFileLibraryName("CGETO00F"));
	}

	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input keeps the current rows and the pending edits.
		if (newInput == null)
			return;

		// The pending sets are cleared after the reload so that no record outside the new rows
		// gets written.
		reload();
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	@Override
	protected String getAlias(final String tableName) {
		// Only SMTAB00F and CGETO00F are registered, so any other name finds no table.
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
	public Object[] getElements(Object inputElement) {
		return getRecords().toArray();
	}

	@Override
	public boolean isDirty() {
		return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
	}

	public void persist() {
		if (!isDirty())
			return;

		PreparedStatement ps = null;

		try {
			// Each batch clears its own set only after all of its rows have been executed. If one
			// fails, that set and the later sets keep their records, while the batches already run
			// stay written.
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (SimpleRecord item : deleted) {
					// The delete removes only the CGETO00F mapping row keyed by the entry code;
					// the SMTAB00F entry itself is left untouched.
					ps.setString(1, (String) item.get("SMTAB00F.XCODTB"));
					ps.executeUpdate();
				}

				deleted.clear();
			}

			if (!modified.isEmpty()) {
				// The previous batch's statement is closed before a new one is opened.
				if (ps != null)
					ps.close();
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (SimpleRecord item : modified) {
					ps.setString(1, (String) item.get("CGETO00F.TDFRCA"));
					ps.setString(2, (String) item.get("CGETO00F.TDFECA"));
					ps.setString(3, (String) item.get("CGETO00F.TPRTCA"));
					ps.setString(4, (String) item.get("CGETO00F.OFR1CA"));
					ps.setString(5, (String) item.get("CGETO00F.OFR2CA"));
					ps.setString(6, (String) item.get("CGETO00F.OFR3CA"));
					ps.setString(7, (String) item.get("CGETO00F.OFE1CA"));
					ps.setString(8, (String) item.get("CGETO00F.OFE2CA"));
					ps.setString(9, (String) item.get("CGETO00F.OFE3CA"));
					ps.setString(10, (String) item.get("SMTAB00F.XCODTB"));
					ps.executeUpdate();
				}

				modified.clear();
			}

			if (!inserted.isEmpty()) {
				if (ps != null)
					ps.close();
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for (SimpleRecord item : inserted) {
					ps.setString(1, (String) item.get("SMTAB00F.XCODTB"));
					ps.setString(2, (String) item.get("CGETO00F.TDFRCA"));
					ps.setString(3, (String) item.get("CGETO00F.TDFECA"));
					ps.setString(4, (String) item.get("CGETO00F.TPRTCA"));
					ps.setString(5, (String) item.get("CGETO00F.OFR1CA"));
					ps.setString(6, (String) item.get("CGETO00F.OFR2CA"));
					ps.setString(7, (String) item.get("CGETO00F.OFR3CA"));
					ps.setString(8, (String) item.get("CGETO00F.OFE1CA"));
					ps.setString(9, (String) item.get("CGETO00F.OFE2CA"));
					ps.setString(10, (String) item.get("CGETO00F.OFE3CA"));
					ps.executeUpdate();
				}

				inserted.clear();
			}
		} catch (Exception x) {
			log.error("Errore nel salvataggio dei dati : " + x);
			// The error is logged and rethrown unchecked to the caller.
			throw new RuntimeException(x);
		} finally {
			try {
				// Closes the statement left open by the last batch, or by a batch that failed
				// partway through.
				if(ps != null && !ps.isClosed()) {
					ps.close();
				}
			} catch (SQLException e) {
				log.error("Errore in chiusura cursore-salvataggio dei dati : " + e);
			}
		}
	}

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
		return inserted.contains(me) || modified.contains(me);
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	public void addDeleted(SimpleRecord o) {
		// A record deleted before its insert was persisted is dropped from inserted, but it stays
		// in modified if it was already there.
		inserted.remove(o);
		deleted.add(o);
	}

	public void addInsert(SimpleRecord o) {
		inserted.add(o);
	}

	public void addModify(SimpleRecord o) {
		modified.add(o);
	}

	public void setValue(int val, SimpleRecord me, Object newValue) {
		// An equal value is ignored; a null new value always counts as a change.
		if (newValue != null && newValue.equals(me.get(val)))
			return;

		// With no CGETO00F row yet, the edit becomes an insert. Otherwise it becomes an update and
		// cancels any pending delete of the same record.
		if (!((Boolean) me.get("FOUND"))) {
			if (!inserted.contains(me))
				inserted.add(me);
		} else {
			if (deleted.contains(me)) {
				deleted.remove(me);
			}
			if (! modified.contains(me)) {
				modified.add(me);
			}
		}
		me.set(val, newValue);
	}
}
