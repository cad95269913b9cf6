/*
 * Builds the read query and the write-back for a table that maps internal payment codes to payment
 * codes and an omit flag stored in FTPAP55F. The constructor always registers FTPAP55F. For SAP
 * firms it then joins BTABE00F, otherwise SMTAB00F, and computes XCODTB, DESC_GAL, TABPACP,
 * ATTIVO, FOUND and OMETTI. setValue sorts each edited record into the inherited inserted,
 * modified or deleted list. persist later runs those lists against FTPAP55F in the order delete,
 * update, insert.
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

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;
import org.pentaho.reporting.libraries.base.util.StringUtils;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class PaymentMethodProviderCantieri extends AbstractExtensionProvider {
	
	
	
	private Table<?> SMTAB;
	private Table<Record> BTABE;
	private final Table<Record> FTPAP;


	// Static, so the library name is resolved once when the class loads, not per instance.
	private static final String deleteQuery = String.format("delete from %1$s where tabgacp = ?",
			SqlLibrary.getInstance().getFileLibraryName("FTPAP55F"));

	private static final String updateQuery = String.format("update %1$s set tabpacp = ?, flometti = ? where tabgacp = ?",
			SqlLibrary.getInstance().getFileLibraryName("FTPAP55F"));

	private static final String insertQuery = String.format("insert into %1$s (tabpacp,tabgacp,flometti) values (?, ?, ?)",
			SqlLibrary.getInstance().getFileLibraryName("FTPAP55F"));

	public PaymentMethodProviderCantieri() {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();

		FTPAP = Factory.table(lib.getFileLibraryName("FTPAP55F")).as("FTPAP55F");
		tables.put("FTPAP55F", FTPAP);
		
		// FLOMETTI "S" reads as "1". Anything else reads as "0", including null when no FTPAP55F
		// row joined.
		Field<String> omettiField = Factory.decode().when(F(FTPAP, "FLOMETTI",String.class).eq(Factory.val("S")), "1")
				.otherwise("0");
		
		if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP)) {
			BTABE = Factory.table(lib.getFileLibraryName("BTABE00F")).as("BTABE00F");
			tables.put("BTABE00F", BTABE);

			 calculated.put("XCODTB", F(BTABE, "TBELE"));
			 calculated.put("DESC_GAL", Factory.substring(F(BTABE, "TBDAT", String.class), 9, 40));
			 calculated.put("TABPACP", Factory.coalesce(F(FTPAP, "TABPACP", String.class), Factory.val("")));
			 // SAP rows are always reported as active.
			 calculated.put("ATTIVO",  Factory.val("1")); //TODO verifica se SAP non abbia ATTIVO
			
			matrix.addEqual(BTABE, "TBELE", FTPAP, "TABGACP");
			
		} else {
			
			SMTAB = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("SMTAB00F");
			tables.put("SMTAB00F", SMTAB);
			
			// a blank flag at position 140 of XDATTB marks an active entry
			Field<String> attivoField = Factory.substring(F("SMTAB00F", "XDATTB",String.class), 140, 1);
			
			calculated.put("XCODTB", F("SMTAB00F", "XCODTB"));
			calculated.put("DESC_GAL", Factory.substring(F("SMTAB00F", "XDATTB",String.class), 9, 40));
			calculated.put("TABPACP", Factory.coalesce(F("FTPAP55F", "TABPACP",String.class), Factory.val("")));
			calculated.put("ATTIVO", Factory.decode().when(attivoField.eq(Factory.val(" ")), "1")
					.otherwise("0"));
			
			matrix.addEqual(SMTAB, "XCODTB", FTPAP, "TABGACP");
			 
		}

		// FOUND is 0 when TABPACP is null, which is the case when no FTPAP55F row joined.
		// Otherwise it is 1.
		calculated.put("FOUND", Factory.decode().when(F(FTPAP, "TABPACP", String.class).isNull(), Factory.val(0)).otherwise(Factory.val(1)));
		
		calculated.put("OMETTI", omettiField);
		
		defaultOrder = new String[] { "XCODTB" };

	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {

		SelectOrderByStep s;
		
		 // When the payments view is enabled, rows come from FTPAP55F alone, with no join.
		 if(YardEnvironment.usaViewPagamenti()) {
			 
			 s = select.from(FTPAP);
			 
		 }else {
		
			if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP)) {
				// Keeps BTABE00F rows with TBCDA "000" and TBTIP "TGCP" whose character 132 of
				// TBDAT is a blank or "C".
				s = select.from(BTABE).leftOuterJoin(FTPAP).on(matrix.get(BTABE, FTPAP))
						.where(F("BTABE00F", "TBCDA",String.class).eq("000")).and(F("BTABE00F", "TBTIP",String.class).eq("TGCP"))
						.and(Factory.substring(F("BTABE00F", "TBDAT", String.class), 132, 1)
								.in(" ", "C"));
			} else {

				// The left join keeps every SMTAB00F row of type 01CP, mapped or not.
				s = select.from(SMTAB).leftOuterJoin(FTPAP).on(matrix.get(SMTAB, FTPAP))
						.where(F("SMTAB00F", "XTIPTB",String.class).eq("01CP"));
			}
		}

		return s;
	}

	@Override
	public void persist() {

		// Nothing is opened when no record was queued by setValue.
		if (!isDirty())
			return;

		PreparedStatement ps = null;

		try {

			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (final SimpleRecord item : deleted) {
					ps.setString(1, (String) item.get("XCODTB"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				deleted.clear();
			}

			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (final SimpleRecord item : modified) {
					ps.setString(1, (String) item.get("TABPACP"));
					// A Boolean true OMETTI is written as "S". Anything else is written as an
					// empty flag.
					ps.setString(2, getOmettiValue(item.get("OMETTI")));
					ps.setString(3, (String) item.get("XCODTB"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				modified.clear();
			}

			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for (final SimpleRecord item : inserted) {
					// The insert lists tabpacp before tabgacp, so the parameter order differs from
					// the update.
					ps.setString(1, (String) item.get("TABPACP"));
					ps.setString(2, (String) item.get("XCODTB"));
					ps.setString(3, getOmettiValue(item.get("OMETTI")));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				inserted.clear();
			}

		} catch (final Exception e) {
			throw new RuntimeException(e);
		} finally {
			StatementFactory.close(ps);
		}

	}

	// Converts the OMETTI cell to the stored flag: "S" only for Boolean true, and "" for null,
	// false or any other type.
	private String getOmettiValue(Object val) {
		if (val == null)
			return "";
		if (val instanceof Boolean && (boolean) val) {
			return "S";
		}
		return "";
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return (boolean) me.get("FOUND");
	}

	// Queues the record, then, when the edit empties TABPACP or turns OMETTI off while the other
	// is already empty, drops a pending insert or turns a pending update into a delete. Example: a
	// found row with TABPACP set and OMETTI false is in modified; clearing TABPACP gives
	// isSDIEmpty and isOmettiEmpty both true, so the row moves to deleted and persist removes it
	// from FTPAP55F.
	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {
		// A null new value never counts as unchanged, so clearing to null still queues the record.
		if (newValue != null && newValue.equals(me.get(val)))
			return;

		// A record without an FTPAP55F row can only be inserted. A found one is taken off deleted,
		// since a fresh edit supersedes a pending delete.
		if (!alreadyExists(me)) {
			if (!inserted.contains(me)) {
				inserted.add(me);
			}
		} else {
			if (deleted.contains(me))
				deleted.remove(me);
			if (!modified.contains(me))
				modified.add(me);
		}

		if (newValue instanceof String && StringUtils.isEmpty((String) newValue)
				|| (newValue instanceof Boolean && !(boolean) newValue)) {

			boolean isSDIEmpty;
			boolean isOmettiEmpty;

			// The edited field is the one known to be empty. The other field is read from the
			// record's current value.
			if (getMetadata().get(val).getFullFieldName().equals("TABPACP")) {
				isSDIEmpty = true;
				isOmettiEmpty = StringUtils.isEmpty(getOmettiValue(me.get("OMETTI")));
			} else {
				isOmettiEmpty = true;
				isSDIEmpty = StringUtils.isEmpty((String) me.get("TABPACP"));
			}

			if (isSDIEmpty && isOmettiEmpty) {
				if (inserted.contains(me)) {
					inserted.remove(me);
				}
				if (modified.contains(me)) {
					deleted.add(me);
					modified.remove(me);
				}
			}

		}

		// Stored last, after the lists are updated.
		me.set(val, newValue);
	}

}
