/*
 * Lists the VAT registers stored as type 01GI rows of SMTAB00F whose register-type character
 * matches VatRegistersTypeEnum.A, left-joined to the CGIGG00F extension table, and saves edits of
 * the inclusion flag into that extension table. setValue sorts each edited record into the
 * inherited inserted, modified and deleted lists, depending on whether the join found an extension
 * row. persist then writes those lists to the database with prepared statements. The register code
 * XCODTB in SMTAB00F is the key CDGAGI in CGIGG00F, and every statement binds the trimmed register
 * code.
 */
package it.smi.adex.contentproviders.reverseinvoicesintegration;

import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.substring;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.VatRegistersTypeEnum;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class ReverseInvoicesIntegrationVatRegistersExtensionProvider extends AbstractExtensionProvider {
	private static final Logger log = Logger.getLogger(ReverseInvoicesIntegrationVatRegistersExtensionProvider.class);

	private final Table<Record> CGIGG;
	private final Table<Record> SMTAB;

	private final String TABLE_TYPE_GI = "01GI";

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The left outer join keeps registers that have no extension row; their CGIGG columns come
		// back null, and the FOUND and FLINCL expressions turn those nulls into 0.
		return select.from(SMTAB).leftOuterJoin(CGIGG).on(matrix.get(SMTAB, CGIGG)).where(F(SMTAB, "XTIPTB", String.class).eq(TABLE_TYPE_GI))
				.and(substring(F(SMTAB, "XDATTB", String.class), 57, 1).eq(VatRegistersTypeEnum.A.getValue())) ;
	}

	private final String extensionTableName = "CGIGG00F";
	private final String smtabTableName = "SMTAB00F";

	public ReverseInvoicesIntegrationVatRegistersExtensionProvider() {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		SMTAB = table(lib.getFileLibraryName(smtabTableName)).as("SMTAB00F");
		CGIGG = table(lib.getFileLibraryName(extensionTableName)).as("CGIGG00F");

		tables.put(smtabTableName, (Table<?>) SMTAB);
		tables.put(extensionTableName, (Table<?>) CGIGG);

		// Join condition used by getProviderQuery: SMTAB00F.XCODTB = CGIGG00F.CDGAGI.
		matrix.addEqual(SMTAB, "XCODTB", CGIGG, "CDGAGI");

		calculated = new HashMap<String, Field<?>>();
		// FOUND is 1 when the join matched an extension row and 0 otherwise; alreadyExists reads
		// it to choose between update and insert.
		calculated.put("FOUND", decode().when(F(CGIGG, "CDGAGI", String.class).isNull(), val(0))
													.otherwise(val(1)));
		// Fixed-position slices of the XDATTB text, with 1-based SQL positions: 20 characters
		// starting at position 9, and single characters at positions 57 and 51.
		calculated.put("DESC_GAL", substring(F(SMTAB, "XDATTB", String.class), 9, 20));
		calculated.put("TIPO_REGISTRO", substring(F(SMTAB, "XDATTB", String.class), 57, 1));
		calculated.put("LIQUIDAZIONE", substring(F(SMTAB, "XDATTB", String.class), 51, 1));
		// A null FLINCL (no extension row) and a blank FLINCL both read as 0, and any other value
		// reads as 1, which matches the S or empty string that persist writes.
		calculated.put("CGIGG00F.FLINCL", decode()
				.when(F(CGIGG, "FLINCL", String.class).isNull().or(F(CGIGG, "FLINCL", String.class).equal("")), val(0))
				.otherwise(val(1)));

		defaultOrder = new String[]{"SMTAB00F.XCODTB"};
	}

	protected String getInsertQuery() {
		return String.format(
				"INSERT INTO %1$s (CDGAGI, FLINCL) VALUES (?, ?)",
				SqlLibrary.getInstance().getFileLibraryName(extensionTableName)
		);
	}

	protected String getDeleteQuery() {
		return String.format(
				"DELETE FROM %1$s WHERE CDGAGI = ?",
				SqlLibrary.getInstance().getFileLibraryName(extensionTableName)
		);
	}

	protected String getUpdateQuery() {
		return String.format(
				"UPDATE %1$s SET FLINCL = ? WHERE CDGAGI = ?",
				SqlLibrary.getInstance().getFileLibraryName(extensionTableName)
		);
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return (Boolean) me.get("FOUND");
	}

	@Override
	public void persist() {
		if (!isDirty()) return;
		// A failure in any stage is logged and rethrown unchecked. Later stages do not run, and the
		// failing stage keeps its pending records.
		try {
			// Stages run in the order delete, update, insert, and each stage reuses one prepared
			// statement for all of its records.
			if (!deleted.isEmpty()) {
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery())) {
					for (SimpleRecord item : deleted) {
						// The register code is trimmed before binding, the same way inserts trim
						// it, so the WHERE clause meets the stored CDGAGI key.
						ps.setString(1, ((String) item.get("SMTAB00F.XCODTB")).trim());
						ps.executeUpdate();
					}
					deleted.clear();
				} catch (Exception e) {
					throw new Exception("problema in cancellazione record file " + extensionTableName + " - anagrafica dell'estensione tabella Registri IVA: " + e);
				}
			}
			if (!modified.isEmpty()) {
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())) {
					for (SimpleRecord item : modified) {
						int i = 0;

						Boolean included = (Boolean) item.get("CGIGG00F.FLINCL");
						// Parameters follow getUpdateQuery, with the flag first and the key
						// second; true is written as S and false as the empty string.
						ps.setString(++i, included ? "S" : "");

						String vatRegister = ((String) item.get("SMTAB00F.XCODTB")).trim();
						ps.setString(++i, vatRegister);

						ps.executeUpdate();
					}
					modified.clear();
				} catch (Exception e) {
					throw new Exception("problema in aggiornamento record file " + extensionTableName + " - anagrafica dell'estensione tabella Registri IVA: " + e);
				}
			}
			if (!inserted.isEmpty()) {
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertQuery())) {
					for (SimpleRecord item : inserted) {
						int i = 0;

						String vatRegister = ((String) item.get("SMTAB00F.XCODTB")).trim();
						ps.setString(++i, vatRegister);

						Boolean included = (Boolean) item.get("CGIGG00F.FLINCL");
						ps.setString(++i, included ? "S" : "");

						ps.executeUpdate();
					}
					inserted.clear();
				} catch (Exception e) {
					throw new Exception("problema in inserimento record file " + extensionTableName + " - anagrafica dell'estensione tabella Registri IVA: " + e);
				}
			}
		} catch (Exception x) {
			log.error("Errore nel salvataggio dei dati: " + x.getMessage());
			throw new RuntimeException(x.getMessage(), x);
		}
	}

	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {
		// An unchanged non-null value leaves both the record and the pending lists untouched.
		if (newValue != null && newValue.equals(me.get(val))) return;

		// A record without an extension row is queued for insert only when the new value is a
		// Boolean or a non-blank String. A record with an existing row is queued for update and
		// taken off the delete list.
		if (!alreadyExists(me)) {
			if (!inserted.contains(me)) {
				if (newValue instanceof Boolean) {
					inserted.add(me);
				}
				if (newValue instanceof String && !((String) newValue).trim().isEmpty()) {
					inserted.add(me);
				}
			}
		} else {
			if (deleted.contains(me)) {
				deleted.remove(me);
			}
			if (!modified.contains(me)) {
				modified.add(me);
			}
		}
		// Togliendo il flag di inclusione il record dell'estensione non va inserito o va cancellato
		if (getMetadata().get(val).isEditable()) {
			if (val == me.getMetadata().getMetadataIndex(extensionTableName + ".FLINCL")) {
				// Clearing a flag that is currently set drops a pending insert and turns a pending
				// update into a delete. Example: an existing row has FLINCL true and the user
				// unchecks it; the branch above adds it to modified, here it moves to deleted, and
				// persist removes the CGIGG00F row.
				if ((newValue == null || !((Boolean) newValue)) && ((Boolean) me.get(extensionTableName + ".FLINCL"))) {
					if (inserted.contains(me)) {
						inserted.remove(me);
					}
					if (modified.contains(me)) {
						deleted.add(me);
						modified.remove(me);
					}
				}
			}
		}
		// The value is stored last because the FLINCL check above must read the previous value
		// from the record.
		me.set(val, newValue);
	}
}
