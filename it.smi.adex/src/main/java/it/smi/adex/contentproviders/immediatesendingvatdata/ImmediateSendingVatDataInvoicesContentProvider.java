/*
 * Supplies the rows of table CGETC00F to a JFace structured viewer and writes the user's edits
 * back to the database. The constructor maps result column names to jOOQ fields and builds the
 * three JDBC statements. These include a decoded TPFTCC label and a DTFTCC date rearranged from
 * AAAAMMGG into GG/MM/AAAA. setFilter must run before getProviderQuery builds a query, because
 * that method calls intValue on the numeric filter values. Callers record edits with addInsert,
 * addModify and addDeleted, isDirty reports whether any are pending, and persist writes them. A
 * non-null input change reloads the rows and drops every pending edit.
 */
package it.smi.adex.contentproviders.immediatesendingvatdata;

import it.smi.adex.Messages;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.immediatesendingvatdata.ImmediateSendingVatDataInvoicesView;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectConditionStep;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ImmediateSendingVatDataInvoicesContentProvider extends GenericsContentProvider implements
		IStructuredContentProvider {

	/**
	 * Keyed by table name; getAlias looks names up here, so a name never put in this map yields
	 * null and a NullPointerException in toString.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	// I tre insiemi tengono traccia delle variazioni di stato dei record
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();

	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	private static final Logger log = Logger.getLogger(ImmediateSendingVatDataInvoicesContentProvider.class);
	private final HashSet<Object> gray = new HashSet<Object>();
	private final Table<?> CGETC00F;

	private final TMatrix matrix = new TMatrix();
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;
	/**
	 * Static, so every instance shares one insert statement, and each constructor overwrites it
	 * through buildPersistenceQuery.
	 */
	private static String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	/**
	 * Filter values stay null until setFilter is called.
	 */
	private BigDecimal year;
	private BigDecimal month;
	private String type;
	private BigDecimal prog;
	private String VATRegister;
	private String yearPrefix;
	private BigDecimal operationNumber;
	private BigDecimal canceledDocument;

	public ImmediateSendingVatDataInvoicesContentProvider(Metadata metadata, HashSet<SimpleRecord> elementSelect) {
		super(metadata);
		// Strutture usate
		final SqlLibrary lib = SqlLibrary.getInstance();
		// The physical name is resolved through SqlLibrary, and the alias CGETC00F is the name the
		// F(...) column references use.
		CGETC00F = Factory.table(lib.getFileLibraryName("CGETC00F")).as("CGETC00F");
		// Popolo la tabella di alias di tabelle
		tables.put("CGETC00F", CGETC00F);

		// Colonne calcolate
		calculated = new HashMap<String, Field<?>>();
		// Numeric columns are typed Double for display, while getProviderQuery compares the same
		// columns as Integer.
		calculated.put("ANNOCC", F("CGETC00F", "ANNOCC", Double.class));
		calculated.put("MESECC", F("CGETC00F", "MESECC", Double.class));
		calculated.put("TPIVCC", F("CGETC00F", "TPIVCC", String.class));
		calculated.put("PROGCC", F("CGETC00F", "PROGCC", Double.class));
		calculated.put("TPGICC", F("CGETC00F", "TPGICC", String.class));
		calculated.put("AAPRCC", F("CGETC00F", "AAPRCC", String.class));
		calculated.put("NONPCC", F("CGETC00F", "NONPCC", Double.class));
		calculated.put("PRFTCC", F("CGETC00F", "PRFTCC", Double.class));
		calculated.put("NRFTCC", F("CGETC00F", "NRFTCC", String.class));
		calculated.put("ANNUCC", F("CGETC00F", "ANNUCC", Double.class));
		// Any TPFTCC value other than "R", including null, shows the raggruppata label, because
		// only an equal comparison selects rettificata.
		calculated.put(
				"TPFTCC",
				Factory
						.decode()
						.when(F("CGETC00F", "TPFTCC", String.class).equal("R"), Factory.val(Messages.rettificata))
						.otherwise(Factory.val(Messages.raggruppata)));
		// avendo la data in AAAAMMGG senza separatori (8 caratteri), con questo
		// codice ottengo GG/MM/AAAA
		calculated
				.put("DTFTCC", F("CGETC00F", "DTFTCC", Double.class).substring(7, 2).concat(new String[] { "/" })
						.concat(new Field[] { F("CGETC00F", "DTFTCC", Double.class).substring(5, 2).concat(new String[] { "/" })
								.concat(new Field[] { F("CGETC00F", "DTFTCC", Double.class).substring(1, 4) }) }));

		// persist relies on the statements built here, so this call must stay in the constructor.
		buildPersistenceQuery();

		// Colonne di ordinamento di default
		defaultOrder = new String[] { "DTFTCC", "PRFTCC" };

		// Niente distinct
		setDistinct(false);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input leaves the loaded records and the pending sets as they are.
		if (newInput == null) {
			return;
		}
		// The sets are cleared after the reload without being written, so a caller must call
		// persist before changing input to keep the edits.
		this.reload();
		this.inserted.clear();
		this.modified.clear();
		this.deleted.clear();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// inputElement is ignored; the result is whatever the last reload loaded.
		return this.getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName) {
		return this.tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// Every filter field must match, so only the invoices of one operation key come back.
		// Numeric filters are compared through intValue, which drops any fractional part.
		final SelectConditionStep s = select
				.from(CGETC00F)
				.where(F(CGETC00F.getName(), "ANNOCC", Integer.class).eq(year.intValue()))
				.and(F(CGETC00F.getName(), "MESECC", Integer.class).eq(month.intValue()))
				.and(F(CGETC00F.getName(), "TPIVCC", String.class).eq(type)).and(F(CGETC00F.getName(), "PROGCC", Integer.class).eq(prog.intValue()))
				.and(F(CGETC00F.getName(), "TPGICC", String.class).eq(VATRegister))
				.and(F(CGETC00F.getName(), "AAPRCC", String.class).eq(yearPrefix))
				.and(F(CGETC00F.getName(), "NONPCC", Integer.class).eq(operationNumber.intValue()))
				.and(F(CGETC00F.getName(), "ANNUCC", Integer.class).eq(canceledDocument.intValue()));
		return s;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return this.calculated;
	}

	@Override
	protected String[] getDefaultOrder() {
		return this.defaultOrder;
	}

	/**
	 * Parameter positions in persist must follow the column order here. The insert takes 12
	 * values. The delete takes 10 key values, with TPFTCC ninth. The update takes the 3 new values
	 * TPFTCC, DTFTCC and NRFTCC followed by the same 10 keys.
	 */
	private void buildPersistenceQuery() {

		insertQuery = String
				.format(new StringBuilder("insert into ")
						.append(SqlLibrary.getInstance().getFileLibraryName("CGETC00F"))
						.append(" (ANNOCC, MESECC, TPIVCC, PROGCC, TPGICC, AAPRCC, NONPCC, PRFTCC ,TPFTCC, NRFTCC, DTFTCC, ANNUCC)")
						.append(" values (?, ?, ?,?,?,?,?,?,?,?,?,?)").toString());
		deleteQuery = String
				.format("delete from %1$s where ANNOCC = ? and MESECC =? and TPIVCC=? and PROGCC=? and TPGICC=? and AAPRCC=? and NONPCC=? and PRFTCC=? and TPFTCC=? and ANNUCC=?",SqlLibrary.getInstance().getFileLibraryName("CGETC00F"));
		updateQuery = String
				.format("update %1$s set TPFTCC = ?, DTFTCC = ?, NRFTCC=? where ANNOCC = ? and MESECC =? and TPIVCC=? and PROGCC=? and TPGICC=? and AAPRCC=? and NONPCC=? and PRFTCC=? and TPFTCC=? and ANNUCC =?",SqlLibrary.getInstance().getFileLibraryName("CGETC00F"));

	}

	@Override
	public boolean isDirty() {
		// True as soon as any one of the three sets holds a record.
		return inserted.isEmpty() && deleted.isEmpty() && modified.isEmpty() ? false : true;
	}

	/**
	 * Rende persistenti su DB le cancellazioni, modifiche e inserimenti
	 * registrati sui record.
	 */
	public void persist() {
		// With nothing pending, no statement is opened.
		if (!isDirty()) {
			return;
		}
		PreparedStatement ps = null;
		try {
			// Deletes run first, then updates, then inserts. An inserted record leaves its set as
			// soon as its statement has run; the other sets are emptied only after all of their
			// statements have run, so a failure leaves the remaining records and the sets after it
			// pending for the next call.
			if (!deleted.isEmpty()) {
				// DELETE
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (Iterator<SimpleRecord> iterator = deleted.iterator(); iterator.hasNext();) {
					final SimpleRecord item = iterator.next();
					ps.setBigDecimal(1, (BigDecimal) item.get("ANNOCC"));
					ps.setBigDecimal(2, (BigDecimal) item.get("MESECC"));
					ps.setString(3, (String) item.get("TPIVCC"));
					ps.setBigDecimal(4, (BigDecimal) item.get("PROGCC"));
					ps.setString(5, (String) item.get("TPGICC"));
					ps.setString(6, (String) item.get("AAPRCC"));
					ps.setBigDecimal(7, (BigDecimal) item.get("NONPCC"));
					ps.setBigDecimal(8, (BigDecimal) item.get("PRFTCC"));
					// TPFTCC is bound from the static ImmediateSendingVatDataInvoicesView.tipo
					// rather than from the record, so a delete only matches rows whose stored type
					// equals that view value.
					ps.setString(9, ImmediateSendingVatDataInvoicesView.tipo);
					ps.setBigDecimal(10, (BigDecimal) item.get("ANNUCC"));
					ps.executeUpdate();
				}
				deleted.clear();
				ps.close();
			}

			if (!modified.isEmpty()) { // UPDATE
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (Iterator<SimpleRecord> iterator = modified.iterator(); iterator.hasNext();) {
					final SimpleRecord item = iterator.next();
					// Positions 1 to 3 carry the new values. Positions 4 to 13 carry the key, and
					// TPFTCC is read again from the same record at position 12.
					ps.setString(1, (String) item.get("TPFTCC"));
					ps.setBigDecimal(2, (BigDecimal) item.get("DTFTCC"));
					ps.setString(3, (String) item.get("NRFTCC"));
					ps.setBigDecimal(4, (BigDecimal) item.get("ANNOCC"));
					ps.setBigDecimal(5, (BigDecimal) item.get("MESECC"));
					ps.setString(6, (String) item.get("TPIVCC"));
					ps.setBigDecimal(7, (BigDecimal) item.get("PROGCC"));
					ps.setString(8, (String) item.get("TPGICC"));
					ps.setString(9, (String) item.get("AAPRCC"));
					ps.setBigDecimal(10, (BigDecimal) item.get("NONPCC"));
					ps.setBigDecimal(11, (BigDecimal) item.get("PRFTCC"));
					ps.setString(12, (String) item.get("TPFTCC"));
					ps.setBigDecimal(13, (BigDecimal) item.get("ANNUCC"));
					ps.executeUpdate();
				}
				modified.clear();
				ps.close();
			}

			if (!inserted.isEmpty()) { // INSERT
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for (Iterator<SimpleRecord> iterator = inserted.iterator(); iterator.hasNext();) {
					final SimpleRecord item = iterator.next();
					ps.setBigDecimal(1, (BigDecimal) item.get("ANNOCC"));
					ps.setBigDecimal(2, (BigDecimal) item.get("MESECC"));
					ps.setString(3, (String) item.get("TPIVCC"));
					ps.setBigDecimal(4, (BigDecimal) item.get("PROGCC"));
					ps.setString(5, (String) item.get("TPGICC"));
					ps.setString(6, (String) item.get("AAPRCC"));
					ps.setBigDecimal(7, (BigDecimal) item.get("NONPCC"));
					ps.setBigDecimal(8, (BigDecimal) item.get("PRFTCC"));
					ps.setString(9, (String) item.get("TPFTCC"));
					ps.setString(10, (String) item.get("NRFTCC"));
					ps.setBigDecimal(11, (BigDecimal) item.get("DTFTCC"));
					ps.setBigDecimal(12, (BigDecimal) item.get("ANNUCC"));
					ps.executeUpdate();
					iterator.remove();
				}
				// The insert branch does not close its statement; the finally block does that.
				inserted.clear();
			}

		} catch (Exception x) {
			// The error is logged and rethrown, so the save action stops before its checks and
			// reload, and isDirty() stays true.
			log.error("Errore nel salvataggio dei dati : " + x);
			throw new RuntimeException(x);
		} finally {
			// Closes whichever statement is still open, whether the try block finished or failed
			// part way through a set.
			try {
				if (ps != null && !ps.isClosed()) {
					ps.close();
				}
			} catch (SQLException e) {
				// A close failure is only logged, so it never replaces an exception already thrown
				// from the try block.
				log.error("Errore in chiusura cursore-salvataggio dei dati : " + e);
			}
		}
	}

	/**
	 * These getters return the live sets, so a caller's changes alter what isDirty reports and
	 * what persist writes.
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
	 * Membership uses SimpleRecord's equals and hashCode, as the add methods do, so an equal
	 * record added twice is kept once.
	 */
	public boolean isTouched(SimpleRecord me) {
		return inserted.contains(me) || modified.contains(me);
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	/**
	 * The record is not removed from inserted or modified. A record held in two sets goes through
	 * both statements, in persist's order of delete, update, insert.
	 */
	public void addDeleted(SimpleRecord record) {
		deleted.add(record);
	}

	public void addInsert(SimpleRecord record) {
		inserted.add(record);
	}

	public void addModify(SimpleRecord record) {
		modified.add(record);
	}

	/**
	 * Only stores the values; the rows change at the next reload.
	 */
	public void setFilter(final BigDecimal year, final BigDecimal month, final String type, final BigDecimal prog, final String VATRegister,
			final String yearPrefix, final BigDecimal operationNumber, final BigDecimal canceledDocument) {
		this.year = year;
		this.month = month;
		this.type = type;
		this.prog = prog;
		this.VATRegister = VATRegister;
		this.yearPrefix = yearPrefix;
		this.operationNumber = operationNumber;
		this.canceledDocument = canceledDocument;
	}

}
