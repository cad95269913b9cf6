/*
 * Loads one row per yard of the current company, left-joined to the yard's extension row, and
 * records user edits in three pending sets until they are written back to the extension table. The
 * base content provider's query is shaped by three overrides: getProviderQuery supplies the join
 * and filter, getDefaultOrder the ordering and getCalculatedFields the computed columns. setValue
 * decides for each edited record whether it needs an insert, an update or a delete, based on its
 * FOUND flag. persist runs the prepared SQL for each non-empty set and clears it, and inputChanged
 * reloads and drops all pending edits.
 */
package it.smi.adex.cantieri.views.mapping.customerextens;

import it.smi.adex.cantieri.utils.YardEnvironment;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectConditionStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

public class CustomerExtensionYardProvider extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * Pending writes. setValue puts a record in inserted only when it has no extension row, and in
	 * modified or deleted only when it has one; it moves a record between modified and deleted so
	 * that it is never in both.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();

	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();

	/**
	 * Maps each unaliased table name to its aliased table, for getAlias.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;

	/**
	 * Both tables are aliased to their plain file names, so qualified names such as BCANT00F.CNAZI
	 * resolve whatever library getFileLibraryName prefixes.
	 */
	private final Table<Record> BCANT; //CANTIERI
	private final Table<?> FTPAE; //ESTENSIONI CANTIERI

	private final TMatrix matrix = new TMatrix();

	private final String[] defaultOrder;
	private final Map<String, Field<?>> calculated;

	public CustomerExtensionYardProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();

		BCANT = Factory.table(lib.getFileLibraryName("BCANT00F")).as("BCANT00F");

		FTPAE = Factory.table(lib.getFileLibraryName("FTPAE55F")).as("FTPAE55F");

		tables.put("BCANT00F", BCANT);
		tables.put("FTPAE55F", FTPAE);

		// These three column pairs make up the join key; persist binds the same three values,
		// taken from record positions 0 to 2.
		matrix.addEqual(BCANT, "CNAZI", FTPAE, "CDDITTA");
		matrix.addEqual(BCANT, "CNCOM", FTPAE, "CDCOMME");
		matrix.addEqual(BCANT, "CNCOD", FTPAE, "CDCANT");

		defaultOrder = new String[] { "BCANT00F.CNAZI", "BCANT00F.CNCOM", "BCANT00F.CNCOD" };

		calculated = new HashMap<String, Field<?>>();
		// A yard without a matching extension row shows an empty office code instead of null.
		calculated.put("FTPAE55F.CODIPA", Factory.coalesce((Field<String>) F("FTPAE55F", "CODIPA"), Factory.val("")));
		calculated.put("DESC_CANT", Factory.concat(
				new Field[] { Factory.field("BCANT00F.CNNOM", String.class),
						Factory.field("BCANT00F.CNCL1", String.class), Factory.field("BCANT00F.CNCL2", String.class) }));

		// Any state other than C becomes A; under standard SQL CASE rules a null CNCAC also falls
		// to the otherwise branch and becomes C.
		calculated.put("BCANT00F.CNCAC",
				Factory.decode().when(F("BCANT00F", "CNCAC", String.class).notEqual(Factory.val("C")),
						Factory.val("A")).otherwise(Factory.val("C")));

		calculated.put("FTPAE55F.DTIPA", Factory.coalesce((Field<String>) F("FTPAE55F", "DTIPA"), Factory.val(0)));

		// Maps the stored flag to "1" when it is Y and to "0" for any other value, including null.
		calculated.put("NOSPPA", Factory.decode().when(F("FTPAE55F", "NOSPPA", String.class).equal("Y"),
				Factory.val("1")).otherwise(Factory.val("0")));

		// FOUND is 0 whenever CODIPA is null, which covers every yard with no joined extension
		// row, and 1 otherwise.
		calculated.put("FOUND",
				Factory.decode().when(((Field<String>) F("FTPAE55F", "CODIPA")).isNull(), Factory.val(0))
						.otherwise(Factory.val(1)));

		// The three statements are formatted once here, with the table library resolved at
		// construction.
		buildPersistenceQuery();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input leaves both the data and the pending edits untouched.
		if (newInput == null) {
			return;
		}

		// Pending edits are discarded after a reload, since the reloaded records replace those the
		// sets refer to.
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
		// Only the two names registered in tables are accepted; any other name makes tables.get
		// return null and the toString call throws NullPointerException.
		return tables.get(tableName).toString();
	}
	
	@Override
	protected SelectConditionStep getProviderQuery(SelectSelectStep select) {
		// The join also requires an empty CODCLI, so only extension rows with no customer code
		// match; the insert, update and delete statements use the same empty CODCLI.
		return select
				.from(new TableLike[] {BCANT}) //CANTIERI
				.leftOuterJoin(FTPAE) //ESTENSIONI CANTIERI
				.on(matrix.get(BCANT, FTPAE).and(
						Factory.field("FTPAE55F.CODCLI", String.class).eq(Factory.val(""))))
				.where(F(BCANT, "CNAZI", String.class).eq(Factory.val(YardEnvironment.getAzienda() ) )); 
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

	@Override
	public boolean isDirty() {
		return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
	}

	public boolean isTouched(SimpleRecord record) {
		if (inserted.contains(record) || deleted.contains(record) || modified.contains(record)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isDeleted(SimpleRecord record) {
		return deleted.contains(record);
	}

	/**
	 * Records one edit at the given record position and tracks what persist must write for it.
	 */
	public void setValue(int val, SimpleRecord record, Object value) {
		// Setting the same non-null value again is a no-op; a null value always goes through.
		if (value != null && value.equals(record.get(val))) {
			return;
		}

		// Example: on a row with FOUND true, clearing the office code first adds the record to
		// modified, and the block below then moves it to deleted; typing a new code afterwards
		// takes it out of deleted and puts it back into modified.
		if (!(Boolean) record.get(CustomerExtensionYardView.FOUND_FTPAE)) {
			if (!inserted.contains(record)) {
				inserted.add(record);
			}
		} else {
			if (deleted.contains(record)) {
				deleted.remove(record);
			}

			if (!modified.contains(record)) {
				modified.add(record);
			}
		}

		// an existing extension whose office code is cleared is removed instead of updated
		if (val == CustomerExtensionYardView.idxColIPA && (Boolean) record.get(CustomerExtensionYardView.FOUND_FTPAE)
				&& (value == null || ((String) value).isEmpty()) && modified.contains(record)) {
			deleted.add(record);
			modified.remove(record);
		}

		// The new value is stored only after tracking, so the check below compares against the
		// incoming value rather than the stored one.
		record.set(val, value);
	}

	@SuppressWarnings("nls")
	private void buildPersistenceQuery() {
		// Seven columns and six placeholders: CODCLI is written as the empty literal that the join
		// condition expects.
		insertQuery = String
				.format("insert into %1$s (CDDITTA,CODCLI,CDCOMME,CDCANT,CODIPA,DTIPA,NOSPPA) values (?, '', ?, ?, ?, ?,?)",
						SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));

		deleteQuery = String.format("delete from %1$s where CDDITTA = ? AND CODCLI = '' AND CDCOMME = ? AND CDCANT = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));

		updateQuery = String
				.format("update %1$s set CODIPA = ?, DTIPA = ?, NOSPPA = ? where CDDITTA = ? AND CODCLI = '' AND CDCOMME = ? AND CDCANT = ?",
						SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));
	}

	/**
	 * Deletes run first, then updates, then inserts. Each set is cleared after its statements.
	 */
	public void persist() {

		// Runs deletes, then updates, then inserts, each through its own prepared statement.
		if (!isDirty()) { return; }

		PreparedStatement ps = null;
		try {
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (SimpleRecord item : deleted) {
					// Positions 0 to 2 hold the three key columns, in the order of the first three
					// metadata columns.
					ps.setString(1, (String) item.get(0));
					ps.setString(2, (String) item.get(1));
					ps.setString(3, (String) item.get(2));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				deleted.clear();
			}

			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (SimpleRecord item : modified) {
					ps.setString(1, (String) item.get(CustomerExtensionYardView.idxColIPA));

					// text dates are dd/MM/yyyy, stored as yyyyMMdd
					BigDecimal date = new BigDecimal(0);
					// A typed date is dd/MM/yyyy: characters 0-2 are the day, 3-5 the month and
					// 6-10 the year, and they are rearranged into the numeric yyyyMMdd form.
					if (item.get(CustomerExtensionYardView.idxColData) instanceof String) {
						String data = (String) item.get(CustomerExtensionYardView.idxColData);
						String giorno = data.substring(0, 2);
						String mese = data.substring(3, 5);
						String anno = data.substring(6, 10);
						String dataNum = anno + mese + giorno;

						date = new BigDecimal(dataNum);
					} else if (item.get(CustomerExtensionYardView.idxColData) instanceof Date) {
						final DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",
								ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
						dateFormatter.setValue(item.get(CustomerExtensionYardView.idxColData));

						date = new BigDecimal(dateFormatter.getEditString());
					}

					ps.setBigDecimal(2, date);
					ps.setString(3, getNoSplitValue(item.get(CustomerExtensionYardView.idxColSplit)));

					ps.setString(4, (String) item.get(0));
					ps.setString(5, (String) item.get(1));
					ps.setString(6, (String) item.get(2));

					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				modified.clear();
			}

			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for (SimpleRecord item : inserted) {

					ps.setString(1, (String) item.get(0));
					ps.setString(2, (String) item.get(1));
					ps.setString(3, (String) item.get(2));
					ps.setString(4, (String) item.get(CustomerExtensionYardView.idxColIPA));

					// On insert the date is read as a String only; a null or empty value stores 0.
					String data = (String) item.get(CustomerExtensionYardView.idxColData);
					String dataNum = "0";
					if (data != null && !data.equals("")) {
						String giorno = data.substring(0, 2);
						String mese = data.substring(3, 5);
						String anno = data.substring(6, 10);

						dataNum = anno + mese + giorno;
					}

					ps.setBigDecimal(5, new BigDecimal(dataNum));
					ps.setString(6, getNoSplitValue(item.get(CustomerExtensionYardView.idxColSplit)));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				inserted.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			StatementFactory.close(ps);
		}
	}

	/**
	 * Converts the split-payment cell to its stored form: a String passes through unchanged, true
	 * becomes "Y", and false, null or any other type becomes "".
	 */
	private String getNoSplitValue(Object noSplitObject) {
		String noSplit = "";
		if (noSplitObject instanceof String) {
			noSplit = (String) noSplitObject;
		} else if (noSplitObject instanceof Boolean) {
			if ((Boolean) noSplitObject) {
				noSplit = "Y";
			}
		}
		
		return noSplit;
	}
}
