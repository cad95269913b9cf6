/*
 * Loads payment-type code rows left-joined to the FTPAW55F mapping table and writes user edits
 * back with plain JDBC statements. setValue sorts each edited record into the inherited inserted,
 * modified or deleted sets according to FOUND and to whether the row ends up with neither XML code
 * nor omit flag. persist then flushes those sets, so every edit must go through setValue before
 * persist. The code table is SMTAB00F, or under a cantieri SAP setup a query on BTABE00F shaped to
 * look the same.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.Firm;
import it.smi.adex.utils.adexutils.SettingsUtils;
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
import org.pentaho.reporting.libraries.base.util.StringUtils;

public class InstallmentTypeProvider extends AbstractExtensionProvider {

	private final Table<Record> SMTAB, FTPAW;
	/**
	 * Built once when the class loads; TABGAET holds the Galileo code and is the key for delete
	 * and update.
	 */
	private final static String insertQuery = String.format("insert into %1$s (TABPAET, TABGAET, flomettiR) values (?, ?, ?)",
			SqlLibrary.getInstance().getFileLibraryName("FTPAW55F"));

	private final static String deleteQuery = String.format("delete from %1$s where TABGAET = ?",
			SqlLibrary.getInstance().getFileLibraryName("FTPAW55F"));

	private final static String updateQuery = String.format("update %1$s set TABPAET = ?, flomettiR = ? where TABGAET = ?",
			SqlLibrary.getInstance().getFileLibraryName("FTPAW55F"));

	public InstallmentTypeProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();

		// table definition
		if (SettingsUtils.isCantieriActive(false) && YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP)) {
			Table<Record> BTABE = Factory.table(lib.getFileLibraryName("BTABE00F"));
			SMTAB = factory
					.select(F(BTABE, "TBELE", String.class).as("XCODTB"), Factory.val("01ET").as("XTIPTB"),
							F(BTABE, "TBDAT", String.class).as("XDATTB"))
					.from(BTABE).where(F(BTABE, "TBCDA", String.class).eq("000")
							.and(F(BTABE, "TBTIP", String.class).eq("TGET")))
					.asTable().as("SMTAB00F");
		} else
			SMTAB = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("SMTAB00F");

		FTPAW = Factory.table(lib.getFileLibraryName("FTPAW55F")).as("FTPAW55F");

		tables.put("SMTAB00F", SMTAB);
		tables.put("FTPAW55F", FTPAW);

		// join on
		matrix.addEqual(SMTAB, "XCODTB", FTPAW, "TABGAET");
		// default order
		defaultOrder = new String[] { "SMTAB00F.XCODTB" };
		// calculated fields
		calculated = new HashMap<String, Field<?>>();
		// Characters 9 to 28 of XDATTB: start 9, length 20.
		calculated.put("DESC_GAL", Factory.substring(F("SMTAB00F", "XDATTB", String.class), 9, 20));
		// Rows without a stored mapping show an empty XML code rather than null.
		calculated.put("FTPAW55F.TABPAET",
				Factory.coalesce(F("FTPAW55F", "TABPAET", String.class), Factory.val("")));
		// 0 when the left join found no FTPAW55F row, 1 otherwise; alreadyExists reads this flag.
		calculated.put("FOUND", Factory.decode().when(F(FTPAW, "TABPAET", String.class).isNull(), Factory.val(0)).
				otherwise(Factory.val(1)));
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The left outer join keeps every 01ET code row, mapped or not.
		return select.from(SMTAB).leftOuterJoin(FTPAW).on(matrix.get(SMTAB, FTPAW)).where(F("SMTAB00F", "XTIPTB", String.class).eq("01ET"));
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return (boolean) me.get("FOUND");
	}

	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {

		// A non-null value equal to the current one changes nothing; null always goes on.
		if (newValue != null && newValue.equals(me.get(val)))
			return;

		// No stored row means an insert; a stored row is taken out of deleted and queued for
		// update.
		if (!alreadyExists(me)) {
			if (!inserted.contains(me))
				inserted.add(me);
		} else {

			if (deleted.contains(me))
				deleted.remove(me);
			if (!modified.contains(me))
				modified.add(me);
		}

		// When the edit leaves both XML code and omit flag empty, the row is dropped: a pending
		// insert is forgotten and a pending update becomes a delete. For example, a stored row
		// with TABPAET set and FLOMETTIR empty moves from modified to deleted when TABPAET is
		// cleared.
		if(StringUtils.isEmpty((String)newValue)) {
			boolean isSDIEmpty, isOmettiEmpty;

			// The edited field counts as empty; the other is read from the record, which still
			// holds its current value.
			if(getMetadata().get(val).getFullFieldName().equals("FTPAW55F.TABPAET")) {
				isSDIEmpty = true; 
				isOmettiEmpty = StringUtils.isEmpty((String)me.get("FTPAW55F.FLOMETTIR"));
			} else { 
				isOmettiEmpty = true;
				isSDIEmpty = StringUtils.isEmpty((String)me.get("FTPAW55F.TABPAET"));
			}


			if (isSDIEmpty && isOmettiEmpty) {
				if (inserted.contains(me))
					inserted.remove(me);
				if (modified.contains(me)) {
					deleted.add(me);
					modified.remove(me);
				}
			}
		}

		// Written last, so the checks above see the record as it was before this edit.
		me.set(val, newValue);
	}

	@Override
	public void persist() {

		if (!isDirty())
			return;

		PreparedStatement ps = null;
		try {
			// Runs deletes, then updates, then inserts. A set is cleared only after all of its
			// statements have run. On an exception the error is passed to the caller, statements
			// already executed stay applied, and the remaining sets are kept.
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (SimpleRecord item : deleted) {
					// The Galileo code XCODTB is bound as TABGAET, the key of the mapping row.
					ps.setString(1, (String) item.get("SMTAB00F.XCODTB"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				deleted.clear();
			}
			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (SimpleRecord item : modified) {
					ps.setString(1, (String) item.get("FTPAW55F.TABPAET"));
					ps.setString(2, (String) item.get("FTPAW55F.FLOMETTIR"));
					ps.setString(3, (String) item.get("SMTAB00F.XCODTB"));

					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				modified.clear();
			}
			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);

				for (SimpleRecord item : inserted) {
					ps.setString(1, (String) item.get("FTPAW55F.TABPAET"));
					// Parameter order follows the insert column list: XML code, Galileo code, omit
					// flag.
					ps.setString(2, (String) item.get("SMTAB00F.XCODTB"));
					ps.setString(3, (String) item.get("FTPAW55F.FLOMETTIR"));

					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				inserted.clear();
			}

		} catch (Exception x) {
			x.printStackTrace();
			throw new RuntimeException(x);
		} finally {
			// Closes the statement still open if an exception interrupted a loop.
			StatementFactory.close(ps);
		}
	}
}
