/*
 * Lists the rows of SMTAB00F whose XTIPTB is "01GI", each left-joined to its extension row in
 * CGLQG00F by XCODTB = TABGAGI, and adds columns cut from fixed positions of XDATTB. setValue
 * accepts edits only for some registers and queues each edited record in the inherited inserted,
 * modified or deleted list. Which list it uses depends on whether the joined extension row exists.
 * persist turns those lists into JDBC DELETE, UPDATE and INSERT statements on CGLQG00F, keyed by
 * the trimmed XCODTB.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.enums.VatRegistersDeclarationEnum;
import it.smi.adex.enums.VatRegistersTypeEnum;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ItVatRegistersExtensionProvider extends AbstractExtensionProvider {

	private final String extensionTableName = "CGLQG00F";
	private final String SMTABTableName = "SMTAB00F";
	/**
	 * Library-qualified name used in the hand-written SQL of the insert, update and delete
	 * statements; reads go through the jOOQ alias CGLQG instead.
	 */
	private final String extensionTable = SqlLibrary.getInstance().getFileLibraryName(extensionTableName);

	private final Table<Record> SMTAB;
	private final Table<Record> CGLQG;

	
	private static final org.apache.log4j.Logger log = Logger.getLogger(ItVatRegistersExtensionProvider.class);
	
	public ItVatRegistersExtensionProvider() {

		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();

		SMTAB = Factory.table(lib.getFileLibraryName(SMTABTableName)).as(SMTABTableName);
		CGLQG = Factory.table(lib.getFileLibraryName(extensionTableName)).as(extensionTableName);

		
		tables.put(SMTABTableName, SMTAB);
		tables.put(extensionTableName, CGLQG);
		
		// Registers the join condition that getProviderQuery fetches back with matrix.get.
		matrix.addEqual(SMTAB, "XCODTB", CGLQG, "TABGAGI");

		defaultOrder = new String[] { "SMTAB00F.XCODTB" };

		calculated = new HashMap<>();
		// FOUND is 0 when the left join matched no CGLQG00F row, so TABGAGI comes back null, and 1
		// otherwise; alreadyExists reads it to choose between queueing an insert and an update.
		calculated.put("FOUND", Factory.decode().when(F(CGLQG, "TABGAGI", String.class).isNull(), Factory.val(0)).otherwise(Factory.val(1)));
		// SQL substring positions start at 1, so DESC_GAL is characters 9 to 28 of XDATTB. LIQUI
		// and TIPO_REG below are the single characters at positions 51 and 57, which setValue
		// checks before accepting an edit.
		calculated.put("DESC_GAL", Factory.substring(F(SMTABTableName, "XDATTB", String.class), 9, 20) );
		calculated.put("TIPO_REG", Factory.substring(F(SMTABTableName, "XDATTB", String.class), 57, 1) );
		calculated.put("LIQUI", Factory.substring(F(SMTABTableName, "XDATTB", String.class), 51, 1) );
		// Registers without an extension row read FLAGSP as 0 instead of null.
		calculated.put(extensionTableName + ".FLAGSP", Factory.coalesce(F(CGLQG, "FLAGSP", Boolean.class), Factory.val(0)));

	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The left outer join keeps every 01GI register, including those with no CGLQG00F row yet.
		return select.from(SMTAB).leftOuterJoin(CGLQG).on(matrix.get(SMTAB, CGLQG))
				.where(F(SMTAB, "XTIPTB", String.class).eq("01GI"));
	}

	protected String getInsertQuery() {
		return String.format("INSERT INTO %1$s (TABGAGI, FLAGSP) VALUES (?,?)", extensionTable);
	}

	protected String getDeleteQuery() {
		return String.format("DELETE FROM %1$s WHERE TABGAGI = ?", extensionTable);
	}

	/**
	 * Unlike the insert, the flag is the first parameter and the key the second; persist binds
	 * them in these orders.
	 */
	protected String getUpdateQuery() {
		return String.format("UPDATE %1$s SET FLAGSP = ?  WHERE TABGAGI = ?", extensionTable);
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return (boolean) me.get("FOUND");
	}

	/**
	 * Runs deletes, then updates, then inserts. A list is cleared only after all its rows are
	 * written, and a failure skips the later steps. The failure is logged and rethrown unchecked,
	 * so unwritten changes stay queued.
	 */
	@Override
	public void persist() {
		try {
			if (isDirty()) {
				try {
					if (!super.deleted.isEmpty()) {
						try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery())) {
							for (SimpleRecord item : super.deleted) {
								// Every statement binds the same trimmed XCODTB, so a row written
								// by an insert is matched by later updates and deletes.
								ps.setString(1, ((String)item.get("SMTAB00F.XCODTB")).trim());
								ps.executeUpdate();
							}
							super.deleted.clear();
						}
					}

				} catch (Exception e) {
					// Only the cause's text is kept in the message; the outer catch logs that
					// message and rethrows it as a RuntimeException.
					throw new Exception("problema in cancellazione record file CGLQG00F - anagrafica dell'estensione tabella registri IVA " + e);
				}
				try {
					if (!super.modified.isEmpty()) {
						try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())) {
							for (SimpleRecord item : super.modified) {
								int i = 0;
								Boolean split = (Boolean) item.get("CGLQG00F.FLAGSP");
								String regIVA = ((String) item.get("SMTAB00F.XCODTB")).trim();

								// The flag is stored as a decimal: true is written as 1 and false
								// as 0.
								ps.setBigDecimal(++i, (split == false) ? BigDecimal.ZERO : BigDecimal.ONE);
								ps.setString(++i, regIVA);

								ps.executeUpdate();

							}
							super.modified.clear();
						}
					}

				} catch (Exception e) {
					throw new Exception("problema in aggiornamento record file CGLQG00F - anagrafica dell'estensione tabella registri IVA " + e);
				}

				try {
					if (!super.inserted.isEmpty()) {
						try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertQuery())) {
							for (SimpleRecord item : super.inserted) {
								int i = 0;
								Boolean split = (Boolean) item.get("CGLQG00F.FLAGSP");
								String regIVA = ((String) item.get("SMTAB00F.XCODTB")).trim();

								ps.setString(++i, regIVA);
								ps.setBigDecimal(++i, (split == false) ? BigDecimal.ZERO : BigDecimal.ONE);
								

								ps.executeUpdate();

							}
							super.inserted.clear();
						}
					}

				} catch (Exception e) {
					throw new Exception("problema in inserimento record file CGLQG00F - anagrafica dell'estensione tabella registri IVA " + e);
				}
			}
		} catch (Exception x) {
			log.error("Errore nel salvataggio dei dati: " + x.getMessage());
			throw new RuntimeException(x.getMessage(), x);
		}
	}

	
	@Override
	public void setValue(int index, SimpleRecord me, Object newValue) {
		// An unchanged non-null value is ignored; a null value always goes on to the checks below.
		if (newValue != null && newValue.equals(me.get(index))) {
			return;
		}

		// The edit is dropped, without storing the value, unless LIQUI maps to declaration type B
		// and TIPO_REG maps to register type V.
		if (!(VatRegistersDeclarationEnum.fromValue(me.get("LIQUI").toString()).equals(VatRegistersDeclarationEnum.B)
				&& VatRegistersTypeEnum.fromValue(me.get("TIPO_REG").toString()).equals(VatRegistersTypeEnum.V)))
			return;

		// With no extension row yet, the record is queued for insert only for a Boolean or a
		// non-blank String; any other value is stored below without being queued.
		if (!alreadyExists(me)) {
			if (!inserted.contains(me)) {
				if (newValue instanceof Boolean)
					inserted.add(me);
				if (newValue instanceof String && !((String) newValue).trim().isEmpty()) {
					inserted.add(me);
				}
			}
		} else {
			// An existing row cancels any pending delete and is queued once for update.
			if (deleted.contains(me))
				deleted.remove(me);

			if (!modified.contains(me)) {
				modified.add(me);
			}
		}

		// clearing a previously set split flag removes the extension record
		if (getMetadata().get(index).isEditable()
				&& index == me.getMetadata().getMetadataIndex("CGLQG00F.FLAGSP")) {
			// This runs before the new value is stored, so me still holds the old flag. Example:
			// the flag is true and the user sets false. An unsaved record just leaves inserted. An
			// existing one, queued in modified above, moves to deleted, and persist removes its
			// row.
			if ((newValue == null || (boolean) newValue == false)
					&& (boolean) me.get("CGLQG00F.FLAGSP") == true) {

				if (inserted.contains(me))
					inserted.remove(me);

				if (modified.contains(me)) {
					deleted.add(me);
					modified.remove(me);
				}
			}
		}
		me.set(index, newValue);

	}
}
