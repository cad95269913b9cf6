/*
 * Builds the read query and the write-back for a table that maps internal nature codes to public
 * administration codes stored in FTPAN55F. The constructor reads YardEnvironment and picks one of
 * three sources: the FTPAN55V view, BTABE00F left-joined to FTPAN55F for SAP firms, or SMTAB00F
 * left-joined to FTPAN55F otherwise. Each source registers XCODTB, DESC_GAL, TABPACI, FOUND and
 * RIFNORM in calculated. getProviderQuery repeats the same branching because it uses the tables
 * the constructor set. persist writes the inherited deleted, modified and inserted lists back to
 * FTPAN55F, keyed by XCODTB.
 */
package it.smi.adex.cantieri.views.mapping;

import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.Firm;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.util.HashMap;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class NatureMappingProviderCantieri extends AbstractExtensionProvider {

	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;

	/**
	 * Always built, but it is registered in tables and joined only in the non-SAP branch that does
	 * not use the view.
	 */
	private final Table<?> SMTAB;

	private final Table<Record> FTPAN;

	/**
	 * Assigned only in the SAP branch of the constructor. getProviderQuery reads it only under the
	 * same condition.
	 */
	private Table<Record> BTABE;

	public NatureMappingProviderCantieri() {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();

		SMTAB = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("SMTAB00F");

		calculated = new HashMap<String, Field<?>>();

		// The view already holds the mapped columns, so no join is registered. Every field,
		// DESC_PA included, is read straight from FTPAN55V.
		if (YardEnvironment.usaViewNatura()) {
			FTPAN = Factory.table(lib.getFileLibraryName("FTPAN55V"));

			tables.put("FTPAN55V", FTPAN);

			calculated.put("XCODTB", F("FTPAN55V", "XCODTB"));
			calculated.put("DESC_GAL", F("FTPAN55V", "DESC_GAL"));
			calculated.put("TABPACI", F("FTPAN55V", "TABPACI"));
			calculated.put("DESC_PA", F("FTPAN55V", "DESC_PA"));
			calculated.put("FOUND", F("FTPAN55V", "FOUND"));
			calculated.put("RIFNORM", F("FTPAN55V", "RIFNORM"));
		}else {
			if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP)) {

				FTPAN = Factory.table(lib.getFileLibraryName("FTPAN55F")).as("FTPAN55F");

				BTABE = Factory.table(lib.getFileLibraryName("BTABE00F")).as("BTABE00F");
				
				tables.put("BTABE00F", BTABE);
				tables.put("FTPAN55F", FTPAN);

				// BTABE00F.TBELE must equal FTPAN55F.TABGACI. getProviderQuery fetches this pair
				// through matrix.get to build its ON clause.
				matrix.addEqual(BTABE, "TBELE", FTPAN, "TABGACI");

				// grouped by TBELE, so the joined columns are aggregated
				calculated.put("XCODTB", F(BTABE,"TBELE"));
				// SQL substring is 1-based, so start 9 with length 20 takes characters 9 through
				// 28 of TBDAT as the description.
				calculated.put("DESC_GAL", Factory.max(Factory.substring(F(BTABE, "TBDAT", String.class), 9, 20)));
				calculated.put("TABPACI", Factory.max(Factory.coalesce(F(FTPAN, "TABPACI"), Factory.val(""))));
				// FOUND is 0 when max(TABPACI) over the group is null, for example when no
				// FTPAN55F row joined. Otherwise it is 1. alreadyExists reads this value.
				calculated.put("FOUND", Factory.decode().when(Factory.max(F(FTPAN, "TABPACI")).isNull(), Factory.val(0)).otherwise(Factory.val(1)));
				calculated.put("RIFNORM", Factory.coalesce(Factory.max(F(FTPAN, "RIFNORM")), Factory.val("")));
			} else {
				FTPAN = Factory.table(lib.getFileLibraryName("FTPAN55F")).as("FTPAN55F");

				tables.put("SMTAB00F", SMTAB);
				tables.put("FTPAN55F", FTPAN);

				matrix.addEqual(SMTAB, "XCODTB", FTPAN, "TABGACI");

				calculated.put("XCODTB", F("SMTAB00F", "XCODTB"));
				calculated.put("DESC_GAL", Factory.substring(F("SMTAB00F", "XDATTB", String.class), 9, 20));
				calculated.put("TABPACI", Factory.coalesce(F("FTPAN55F", "TABPACI"), Factory.val("")));
				// Unlike the SAP branch, this tests the join key TABGACI. A joined row whose
				// TABPACI is null therefore still counts as found.
				calculated.put("FOUND", Factory.decode().when(F("FTPAN55F", "TABGACI").isNull(), Factory.val(0)).otherwise(Factory.val(1)));
				calculated.put("RIFNORM", Factory.coalesce(F("FTPAN55F", "RIFNORM"), Factory.val("")));
			}
		}
		// Rows are sorted by the internal code unless the caller asks for another order.
		defaultOrder = new String[] { "XCODTB" };

		// Runs after every branch. The statements always target FTPAN55F, even when reads come
		// from the FTPAN55V view.
		buildPersistenceQuery();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {

		SelectOrderByStep s;

		if (YardEnvironment.usaViewNatura()) {
			s = select.from(FTPAN);
		} else {

			if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP)) {
				// Keeps BTABE00F rows with TBTIP "TGCI", TBCDA "001" and character 157 of TBDAT
				// equal to "C". Grouping by TBELE collapses several FTPAN55F matches into one row.
				s = select.from(BTABE).leftOuterJoin(FTPAN).on(matrix.get(BTABE, FTPAN))
						.where(F(BTABE, "TBTIP", String.class).eq("TGCI"))
						      .and(F(BTABE, "TBCDA", String.class).eq("001"))
						      .and(Factory.substring(F(BTABE, "TBDAT", String.class), 157, 1).eq("C"))
						      .groupBy(F(BTABE,"TBELE",String.class));
			} else {

				// The left join keeps every SMTAB00F row of type 01CI. FTPAN55F columns come back
				// null while no mapping exists yet.
				s = select.from(SMTAB).leftOuterJoin(FTPAN).on(matrix.get(SMTAB, FTPAN))
						.where(F("SMTAB00F", "XTIPTB", String.class).eq("01CI"));
			}
		}
		return s;
	}

	private void buildPersistenceQuery() {
		insertQuery = String.format("insert into %1$s (tabgaci, tabpaci, rifnorm) values (?, ?, ?)",
				SqlLibrary.getInstance().getFileLibraryName("FTPAN55F"));

		deleteQuery = String.format("delete from %1$s where tabgaci = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAN55F"));

		updateQuery = String.format("update %1$s set tabpaci = ?, rifnorm = ? where tabgaci = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAN55F"));

	}

	/**
	 * Runs deletes, then updates, then inserts. Each list is cleared only after all of its rows
	 * have run. An exception is passed to the caller, and any lists not yet cleared keep their
	 * entries.
	 */
	@Override
	public void persist() {

		// Nothing is opened when no record was added, changed or removed.
		if (!isDirty())
			return;

		PreparedStatement ps = null;
		
		try {
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (final SimpleRecord item : deleted) {
					// XCODTB, the internal code, fills the tabgaci key in all three statements.
					ps.setString(1, (String) item.get("XCODTB"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				deleted.clear();
			}

			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (final SimpleRecord item : modified) {
					ps.setString(1, (String) item.get("TABPACI"));
					ps.setString(2, (String) item.get("RIFNORM"));
					ps.setString(3, (String) item.get("XCODTB"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				modified.clear();
			}

			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for (final SimpleRecord item : inserted) {
					ps.setString(1, (String) item.get("XCODTB"));
					ps.setString(2, (String) item.get("TABPACI"));
					ps.setString(3, (String) item.get("RIFNORM"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				inserted.clear();
			}
			
			
		} catch (final Exception e) {
			// Wraps checked SQL errors so that persist needs no throws clause.
			throw new RuntimeException(e);
		} finally {
			StatementFactory.close(ps);
		}

	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// Casts FOUND, which the query computes as 0 or 1, to boolean. The view declares FOUND as
		// a BOOL column.
		return (boolean) me.get("FOUND");
	}

}
