/*
 * Loads payment rows of type "01CP" from SMTAB00F, left-joined to their FTPAP55F mapping on XCODTB
 * = TABGACP. It derives description, active and found columns from fixed substrings and join
 * nulls. setValue sorts each edited record into the inserted, modified or deleted lists, using the
 * FOUND column to tell new mappings from existing ones. persist then writes those lists as
 * deletes, updates and inserts keyed on the Galileo code, clearing each list once its statements
 * have run.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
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

public class PaymentMethodProvider extends AbstractExtensionProvider {

	private final Table<?> SMTAB;
	private final Table<Record> FTPAP;

	/**
	 * Built once when the class loads, with the FTPAP55F name resolved through SqlLibrary. Rows
	 * are identified by tabgacp, the Galileo code.
	 */
	private static final String deleteQuery = String.format("delete from %1$s where tabgacp = ?",
			SqlLibrary.getInstance().getFileLibraryName("FTPAP55F"));

	private static final String updateQuery = String.format("update %1$s set tabpacp = ?, flometti = ? where tabgacp = ?",
			SqlLibrary.getInstance().getFileLibraryName("FTPAP55F"));

	private static final String insertQuery = String.format("insert into %1$s (tabpacp,tabgacp,flometti) values (?, ?, ?)",
			SqlLibrary.getInstance().getFileLibraryName("FTPAP55F"));

	public PaymentMethodProvider() {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();

		SMTAB = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("SMTAB00F");

		FTPAP = Factory.table(lib.getFileLibraryName("FTPAP55F")).as("FTPAP55F");

		tables.put("SMTAB00F", SMTAB);
		tables.put("FTPAP55F", FTPAP);

		matrix.addEqual(SMTAB, "XCODTB", FTPAP, "TABGACP");

		defaultOrder = new String[] { "SMTAB00F.XCODTB" };

		// One character at position 140 of XDATTB; SQL substring positions are 1-based.
		Field<String> attivoField = Factory.substring(F("SMTAB00F", "XDATTB", String.class), 140, 1);

		calculated = new HashMap<String, Field<?>>();

		// Forty characters starting at position 9, i.e. characters 9 to 48 of XDATTB.
		calculated.put("DESC_GAL", Factory.substring(F("SMTAB00F", "XDATTB", String.class), 9, 40));
		// Unmapped rows get "" instead of null from the outer join, so the editor and the
		// emptiness checks see a string.
		calculated.put("FTPAP55F.TABPACP", Factory.coalesce(F("FTPAP55F", "TABPACP", String.class), Factory.val("")));

		calculated.put(
				"ATTIVO",
				Factory.decode().when(attivoField.eq(Factory.val(" ")), "1").otherwise("0"));

		// 0 when the left join found no FTPAP55F row, otherwise 1; alreadyExists reads this to
		// choose between insert and update.
		calculated.put(
				"FOUND",
				Factory.decode().when(F(FTPAP, "TABPACP", String.class).isNull(), Factory.val(0)).otherwise(Factory.val(1)));
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.from(SMTAB).leftOuterJoin(FTPAP).on(matrix.get(SMTAB, FTPAP)).where(F("SMTAB00F", "XTIPTB", String.class).eq("01CP"));
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return (Boolean) me.get(PaymentMappingView.FOUND);
	}

	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {
		// An unchanged value returns early, so re-entering the same code does not mark the row
		// dirty.
		if (newValue != null && newValue.equals(me.get(val)))
			return;

		// A row with no stored mapping is queued for insert. An existing row is queued for update,
		// and a pending delete on it is cancelled.
		if (!alreadyExists(me)) {
			if (!inserted.contains(me))
				inserted.add(me);
		} else {
			if (deleted.contains(me))
				deleted.remove(me);
			if (!modified.contains(me))
				modified.add(me);
		}

		// A mapping counts as empty only when both the XML code and the omit flag are empty. The
		// edited column is taken as empty, and the other one is read from the record. For example,
		// an existing row with code "MP05" and omit "" whose code is cleared moves from modified
		// to deleted; a new row in the same case simply leaves inserted and is never written.
		if (StringUtils.isEmpty((String) newValue)) {
			boolean isSDIEmpty;
			boolean isOmettiEmpty;

			if (getMetadata().get(val).getFullFieldName().equals(PaymentMappingView.COD_SDI)) {
				// sono vuoto solo se sono vuoti entrambi
				isSDIEmpty = true;
				isOmettiEmpty = StringUtils.isEmpty((String) me.get(PaymentMappingView.OMETTI));
			} else {
				isOmettiEmpty = true;
				isSDIEmpty = StringUtils.isEmpty((String) me.get(PaymentMappingView.COD_SDI));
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

		// The new value is stored last, so the checks above still saw the record before this
		// change.
		me.set(val, newValue);
	}

	@Override
	public void persist() {
		if (!isDirty())
			return;

		PreparedStatement ps = null;
		try {
			// Deletes run first, then updates, then inserts. Each list is cleared only after all
			// its statements succeed, so a failing phase keeps its list.
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (SimpleRecord item : deleted) {
					ps.setString(1, (String) item.get(PaymentMappingView.COD_GAL));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				deleted.clear();
			}

			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (SimpleRecord item : modified) {
					// Update parameters are (tabpacp, flometti, tabgacp), while the insert below
					// uses (tabpacp, tabgacp, flometti); keep each order matched to its query
					// text.
					ps.setString(1, (String) item.get(PaymentMappingView.COD_SDI));
					ps.setString(2, (String) item.get(PaymentMappingView.OMETTI));
					ps.setString(3, (String) item.get(PaymentMappingView.COD_GAL));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				modified.clear();
			}

			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for (SimpleRecord item : inserted) {
					ps.setString(1, (String) item.get(PaymentMappingView.COD_SDI));
					ps.setString(2, (String) item.get(PaymentMappingView.COD_GAL));
					ps.setString(3, (String) item.get(PaymentMappingView.OMETTI));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				inserted.clear();
			}
		} catch (Exception x) {
			// Any SQL or driver failure surfaces as an unchecked exception to the caller of
			// persist.
			throw new RuntimeException(x);
		} finally {
			// Closes the statement still held if an exception skipped the close inside its phase.
			StatementFactory.close(ps);
		}
	}
}
