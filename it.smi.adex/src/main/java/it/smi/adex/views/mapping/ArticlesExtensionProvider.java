/*
 * Lists every article from MGART00F with left-joined rows from FTPAY55F, FTPEX55F and FTPEY55F,
 * and tracks edits to the FTPAY55F values in three pending sets that persist writes back over
 * JDBC. Each joined table is scoped in the ON clause to the ditta and cliente fields, and FOUND,
 * FOUND_T and FOUND_R tell per table whether a row matched. setValue files a record as insert,
 * update or delete from its FOUND flag and from whether its four payment fields end up blank. A
 * non-null input to inputChanged reloads and drops all pending changes.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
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

public class ArticlesExtensionProvider extends GenericsContentProvider
		implements IStructuredContentProvider {

	// persistence
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();

	private final String ditta = "";
	private final String cliente = "";

	// tables
	private final Table<?> MGART;
	private final Table<?> FTPAY;
	private final Table<?> FTPEX;
	private final Table<?> FTPEY;

	// joins matrix
	private final TMatrix matrix = new TMatrix();

	private final String[] defaultOrder;
	private final Map<String, Field<?>> calculated;
	/**
	 * Alias-to-table map read by getAlias; its four keys are the only names getAlias accepts.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;

	public ArticlesExtensionProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();
		// aliased tables for this query
		MGART = Factory.table(lib.getFileLibraryName("MGART00F"))
				.as("MGART00F");
		FTPAY = Factory
				.table(lib.getFileLibraryName("FTPAY55F")).as(
						"FTPAY55F");
		FTPEX = Factory
				.table(lib.getFileLibraryName("FTPEX55F")).as(
						"FTPEX55F");
		FTPEY = Factory
				.table(lib.getFileLibraryName("FTPEY55F")).as(
						"FTPEY55F");

		tables.put("MGART00F", MGART);
		tables.put("FTPAY55F", FTPAY);
		tables.put("FTPEX55F", FTPEX);
		tables.put("FTPEY55F", FTPEY);

		// joins
		matrix.addEqual(MGART, "CDARMA", FTPAY,
				"CDARTIC");
		matrix.addEqual(MGART, "CDARMA", FTPEX,
				"CDARTIC");
		matrix.addEqual(MGART, "CDARMA", FTPEY,
				"CDARTIC");

		defaultOrder = new String[] { "MGART00F.CDARMA" };
		calculated = new HashMap<String, Field<?>>();
		// Each flag is 1 when the outer join found a row for the article in that table and 0
		// otherwise; setValue reads FOUND as a Boolean.
		calculated.put("FOUND", Factory.decode()
				.when(F("FTPAY55F",
						"CDARTIC").isNull(), Factory.val(0))
				.otherwise(Factory.val(1)));
		calculated.put("FOUND_T", Factory.decode()
				.when(F("FTPEX55F",
						"CDARTIC").isNull(), Factory.val(0))
				.otherwise(Factory.val(1)));
		calculated.put("FOUND_R", Factory.decode()
				.when(F("FTPEY55F",
						"CDARTIC").isNull(), Factory.val(0))
				.otherwise(Factory.val(1)));

		setDistinct(true);

		// The statement texts depend only on the resolved FTPAY55F name, so they are built once
		// here.
		buildPersistenceQuery();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// With no WHERE and all company and customer tests in the ON clauses, articles lacking any
		// extension row are still listed.
		return select
				.from(MGART)
				.leftOuterJoin(FTPAY)
				.on(matrix.get(MGART, FTPAY))
				.and(F(FTPAY.getName(), "CDDITTA", String.class)
						.eq(Factory.value(ditta, String.class)))
				.and(F(FTPAY.getName(), "CODCLI", String.class)
						.eq(Factory.value(cliente, String.class)))
				.leftOuterJoin(FTPEX)
				.on(matrix.get(MGART, FTPEX))
				.and(F(FTPEX.getName(), "CDDITTA", String.class)
						.eq(Factory.value(ditta, String.class)))
				.and(F(FTPEX.getName(), "CODCLI", String.class)
						.eq(Factory.value(cliente, String.class)))
				.leftOuterJoin(FTPEY)
				.on(matrix.get(MGART, FTPEY))
				.and(F(FTPEY.getName(), "CDDITTA", String.class)
						.eq(Factory.value(ditta, String.class)))
				.and(F(FTPEY.getName(), "CODCLI", String.class)
						.eq(Factory.value(cliente, String.class)));
	}

	private void buildPersistenceQuery() {

		insertQuery = String
				.format("insert into %1$s (CDARTIC,CDTIPOPA, CDVALOPA, INFORAGG, CDGESPEL) values (?, ?, ?, ?, ?)",
						SqlLibrary.getInstance().getFileLibraryName(
								"FTPAY55F"));

		// Writes match the company and customer literals in the SQL text, not the ditta and
		// cliente fields; FTPEX55F and FTPEY55F are only read.
		deleteQuery = String.format(
				"delete from %1$s where CDARTIC = ? and CDDITTA = '' and CODCLI =''",
				SqlLibrary.getInstance().getFileLibraryName(
						"FTPAY55F"));

		updateQuery = String
				.format("update %1$s set CDTIPOPA = ?, CDVALOPA = ?, INFORAGG = ?, CDGESPEL = ? where CDARTIC = ? and CDDITTA = '' and CODCLI =''",
						SqlLibrary.getInstance().getFileLibraryName(
								"FTPAY55F"));

	}

	@Override
	public void dispose() {
		// do nothing here
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput == null) {
			return;
		}
		// Reload and then clearing both discard pending edits, so callers must persist first to
		// keep them.
		reload();
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	@Override
	protected String getAlias(String field) {
		// Any name not registered in tables gives null from the map, and toString then throws.
		return tables.get(field).toString();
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
		return !(inserted.isEmpty() && deleted.isEmpty() && modified.isEmpty());
	}

	/**
	 * Runs deletes, then updates, then inserts. A failure is printed and rethrown unchecked, and
	 * the set being written plus the later sets stay pending.
	 */
	public void persist() {
		if (!isDirty())
			return;

		PreparedStatement ps = null;
		try {
			// DELETE
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (SimpleRecord item : deleted) {
					// Index 0 is the article code, and setValue ties 3, 5, 7 and 8 to CDTIPOPA,
					// CDVALOPA, INFORAGG and CDGESPEL; changing the metadata column order breaks
					// these bindings.
					ps.setString(1, (String) item.get(0)); // cdartic
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				deleted.clear();
			}
			// UPDATE
			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (SimpleRecord item : modified) {
					ps.setString(1, (String) item.get(3)); // tipo pagamento
					ps.setString(2, (String) item.get(5)); // val pag
					ps.setString(3, (String) item.get(7)); // inforagg
					ps.setString(4, (String) item.get(8)); // agg esp
					ps.setString(5, (String) item.get(0)); // cdartic
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				modified.clear();
			}
			// INSERT
			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for (SimpleRecord item : inserted) {
					ps.setString(1, (String) item.get(0)); // cdartic
					ps.setString(2, (String) item.get(3)); // tipo pagamento
					ps.setString(3, (String) item.get(5)); // val pag
					ps.setString(4, (String) item.get(7)); // inforagg
					ps.setString(5, (String) item.get(8)); // agg esp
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
	 * Returns the live set, not a copy, so callers change the provider's pending state directly.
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
		if (inserted.contains(me) || modified.contains(me))
			return true;
		return false;
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	/**
	 * Deleting cancels a pending insert, since that row was never written; a pending modify is
	 * left in place.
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
	 * val is the index of the edited column; newValue and the four stored payment fields are cast
	 * to String, so they must be strings, and the stored ones non-null.
	 */
	public void setValue(int val, SimpleRecord me, Object newValue) {

		// if there is no change in value then leave everything the same
		if (newValue != null && newValue.equals(me.get(val))) {
			return;
		}

		// se l' elemento ? stato trovato nel file lo metto in modifica
		// altrimenti lo metto in inserimento
		if (!(Boolean) me.get("FOUND")) {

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

		// azzera l' inserimento se tutti i valori sono vuoti o cambiati
		if ((newValue == null
				|| ((String) newValue).trim().isEmpty())
				&& (((String) me.get("FTPAY55F.CDTIPOPA"))
						.trim().isEmpty() || val == 3)
				&& (((String) me.get("FTPAY55F.CDVALOPA")).trim()
						.isEmpty() || val == 5)
				&& (((String) me.get("FTPAY55F.INFORAGG")).trim()
						.isEmpty() || val == 7)
				&& (((String) me.get("FTPAY55F.CDGESPEL")).trim()
						.isEmpty() || val == 8)) {
			if (inserted.contains(me)) {
				inserted.remove(me);
			}
			// se l' elemento dell' inserimento ? nel file lo inserisco nel
			// cancellazione e lo elimino dalle modifiche
			if (modified.contains(me)) {
				deleted.add(me);
				modified.remove(me);
			}
		}

		me.set(val, newValue);
	}

}
