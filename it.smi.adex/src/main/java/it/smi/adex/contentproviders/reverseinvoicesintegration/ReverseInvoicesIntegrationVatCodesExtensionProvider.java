/*
 * Lists the VAT code entries of SMTAB00F (rows of type "01CI") left-joined with their extension
 * rows in CGIGC00F and FTPAN55F, and saves the user's edits back to both extension files. The
 * constructor builds the table aliases, the join conditions and the calculated columns that
 * getProviderQuery selects. setValue sorts each edited row into pending sets: the inherited
 * inserted, modified and deleted sets for CGIGC00F, and insertedFTPAN and modifiedFTPAN for
 * FTPAN55F. It decides between insert and update with the FOUND and FOUNDFTPAN flags. persist
 * turns these sets into SQL, and isDirty, isTouched and inputChanged take the FTPAN sets into
 * account alongside the inherited state.
 */
package it.smi.adex.contentproviders.reverseinvoicesintegration;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.Viewer;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReverseInvoicesIntegrationVatCodesExtensionProvider extends
		AbstractExtensionProvider {
	
	private static final Logger log = Logger
			.getLogger(ReverseInvoicesIntegrationVatCodesExtensionProvider.class);
	/**
	 * Rows that need a new or changed FTPAN55F row are kept apart from the inherited sets, which
	 * persist writes to CGIGC00F only. Being hash sets, a row is queued at most once, as judged by
	 * SimpleRecord equality.
	 */
	protected final HashSet<SimpleRecord> insertedFTPAN = new HashSet<SimpleRecord>();
	protected final HashSet<SimpleRecord> modifiedFTPAN = new HashSet<SimpleRecord>();
	/**
	 * The aliases are the bare file names, so calculated keys such as "CGIGC00F.TIPODOCU" match
	 * the columns the query yields.
	 */
	private final Table<Record> CGIGC, SMTAB, FTPAN;
	private final String TABLE_TYPE_CI = "01CI";
	private final String extensionTableName = "CGIGC00F";
	private final String smtabTableName = "SMTAB00F";
	private final String ftpanTableName = "FTPAN55F";

	public ReverseInvoicesIntegrationVatCodesExtensionProvider() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();

		// getFileLibraryName supplies the name used in the FROM clause, and the alias hides it
		// from column keys.
		SMTAB = Factory.table(lib.getFileLibraryName(smtabTableName)).as(smtabTableName);
		FTPAN = Factory.table(lib.getFileLibraryName(ftpanTableName)).as(ftpanTableName);
		CGIGC = Factory.table(
				lib.getFileLibraryName(extensionTableName)).as(extensionTableName);
		
		tables.put(smtabTableName, SMTAB);
		tables.put(ftpanTableName, FTPAN);
		tables.put(extensionTableName, CGIGC);
		// Both extension files join on the SMTAB code: XCODTB equals CGIGC00F.CDGACI and
		// FTPAN55F.TABGACI. getProviderQuery reads these conditions back with matrix.get.
		matrix.addEqual(SMTAB, "XCODTB", CGIGC, "CDGACI");
		matrix.addEqual(SMTAB, "XCODTB", FTPAN, "TABGACI");

		calculated = new HashMap<String, Field<?>>();
		// FOUND is 1 when the left join matched a CGIGC00F row and 0 otherwise; alreadyExists
		// reads it back as a Boolean.
		calculated
				.put("FOUND",
						Factory.decode()
								.when(F(CGIGC, "CDGACI", String.class).isNull(),
										Factory.val(0))
								.otherwise(Factory.val(1)));
		calculated
		.put("FOUNDFTPAN",
				Factory.decode()
						.when(F(FTPAN, "TABGACI", String.class).isNull(),
								Factory.val(0))
						.otherwise(Factory.val(1)));
		// Takes 20 characters of XDATTB starting at position 9.
		calculated.put("DESC_GAL",
				Factory.substring(F(SMTAB, "XDATTB", String.class), 9, 20));
		// Reads 4 characters at position 29 as an integer and divides by 100 with two decimals;
		// for example "2200" becomes 22.00.
		calculated.put("ALIQUOTA",
				Factory.field("DECIMAL(DECIMAL(SUBSTR(XDATTB, 29, 4), 4)/ 100, 4, 2)"));
		// Coalescing to "" gives rows without an FTPAN55F match a non-null TABPACI, which persist
		// trims.
		calculated.put("FTPAN55F.TABPACI", Factory
				.coalesce(F(FTPAN, "TABPACI", String.class), Factory.val("")));
		calculated.put("CGIGC00F.TIPODOCU", Factory
				.coalesce(F(CGIGC, "TIPODOCU", String.class), Factory.val("")));
		// The file stores the flag as "S" or ""; null or empty maps to 0 and anything else to 1.
		// persist writes a Boolean back as "S" or "".
		calculated
				.put("CGIGC00F.FLINCL",
						Factory.decode()
								.when(F(CGIGC, "FLINCL", String.class).isNull()
										.or(F(CGIGC, "FLINCL", String.class).equal("")),
										Factory.val(0))
								.otherwise(Factory.val(1)));
		calculated
		.put("CGIGC00F.FLINCRCM",
				Factory.decode()
						.when(F(CGIGC, "FLINCRCM", String.class).isNull()
								.or(F(CGIGC, "FLINCRCM", String.class).equal("")),
								Factory.val(0))
						.otherwise(Factory.val(1)));

		defaultOrder = new String[] { "SMTAB00F.XCODTB" };
	}

	/**
	 * The left outer joins keep every SMTAB entry of type 01CI even when it has no extension rows;
	 * the FOUND flags tell which ones do.
	 */
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select
				.from(SMTAB)
				.leftOuterJoin(FTPAN)
				.on(matrix.get(SMTAB, FTPAN))
				.leftOuterJoin(CGIGC)
				.on(matrix.get(SMTAB, CGIGC))
				.where(F(SMTAB, "XTIPTB", String.class).eq(TABLE_TYPE_CI));
	}

	/**
	 * The parameter order is key, TIPODOCU, FLINCL, FLINCRCM, which is the order persist binds
	 * them in.
	 */
	protected String getInsertQuery() {
		return String
				.format("INSERT INTO %1$s (CDGACI, TIPODOCU, FLINCL, FLINCRCM) VALUES (?, ?, ?, ?)",
						SqlLibrary.getInstance().getFileLibraryName(extensionTableName));
	}

	protected String getInsertFTPANQuery() {
		return String
				.format("INSERT INTO %1$s (TABGACI, TABPACI) VALUES (?, ?)",
						SqlLibrary.getInstance().getFileLibraryName(ftpanTableName));
	}
	
	/**
	 * persist has no delete query for FTPAN55F, so those rows stay when a CGIGC00F row is removed.
	 */
	protected String getDeleteQuery() {
		return String.format("DELETE FROM %1$s WHERE CDGACI = ?", SqlLibrary
				.getInstance().getFileLibraryName(extensionTableName));
	}

	protected String getUpdateQuery() {
		return String
				.format("UPDATE %1$s SET TIPODOCU = ?, FLINCL = ?, FLINCRCM = ? WHERE CDGACI = ?",
						SqlLibrary.getInstance().getFileLibraryName(extensionTableName));
	}

	protected String getUpdateFTPANQuery() {
		return String
				.format("UPDATE %1$s SET TABPACI = ? WHERE TABGACI = ?",
						SqlLibrary.getInstance().getFileLibraryName(ftpanTableName));
	}
	
	/**
	 * The record must carry a non-null FOUND, or unboxing throws.
	 */
	protected boolean alreadyExists(SimpleRecord me) {
		return (Boolean) me.get("FOUND");
	}
	protected boolean alreadyExistsFTPAN(SimpleRecord me) {
		return (Boolean) me.get("FOUNDFTPAN");
	}

	public boolean isDirty() {
		return super.isDirty() || !insertedFTPAN.isEmpty() || !modifiedFTPAN.isEmpty();
	}

	public boolean isTouched(SimpleRecord me) {
		return super.isTouched(me) || insertedFTPAN.contains(me) || modifiedFTPAN.contains(me);
	}
	
	/**
	 * Pending FTPAN55F changes are dropped on new input, so they never apply to rows of a
	 * different input.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		super.inputChanged(viewer, oldInput, newInput);
		insertedFTPAN.clear();
		modifiedFTPAN.clear();
	}

	/**
	 * Order is delete, update, insert for CGIGC00F, then update and insert for FTPAN55F. Each set
	 * is cleared only after all its rows ran. On the first failure the rest is skipped, and the
	 * error is logged and rethrown unchecked, so the remaining sets stay pending and isDirty
	 * stays true.
	 */
	public void persist() {
		// Nothing is pending, so no statement is opened.
		if (!isDirty())
			return;
		try {

			// Deleted
			if (!deleted.isEmpty()) {
				// One prepared statement is reused for every row of the set and is closed when the
				// block ends.
				try (PreparedStatement statement = StatementFactory
						.newPreparedStatement(getDeleteQuery())) {
					for (SimpleRecord item : deleted) {
						// The key comes from the SMTAB code, which is the value CGIGC00F.CDGACI
						// joins on.
						statement.setString(1,
								((String) item.get(smtabTableName + ".XCODTB")).trim());
						statement.executeUpdate();				
					}
					deleted.clear();
				} catch (Exception e1) {
					// The cause's text is wrapped here, and the outer catch logs it and rethrows
					// it unchecked.
					throw new Exception(
							"problema in cancellazione record file "
									+ extensionTableName + " - anagrafica dell'estensione tabella Codici IVA: " + e1);
				}
			}

			// Updated
			if (!modified.isEmpty()) {
				try (PreparedStatement statement = StatementFactory
						.newPreparedStatement(getUpdateQuery())) {
					for (SimpleRecord item : modified) {
						int i = 0;

						String tipodocu = (((String) item.get(extensionTableName + ".TIPODOCU")).trim());
						statement.setString(++i, tipodocu);
						Boolean isIncluded = ((Boolean) item.get(extensionTableName + ".FLINCL"));
						statement.setString(++i, isIncluded ? "S" : "");
						Boolean isIncludedForMixedRevCharge = ((Boolean) item.get(extensionTableName + ".FLINCRCM"));
						statement.setString(++i, isIncludedForMixedRevCharge ? "S" : "");
						
						// The key is bound last because it fills the WHERE placeholder after the
						// three SET values.
						String tabgaci = ((String) item.get(smtabTableName + ".XCODTB")).trim();
						statement.setString(++i, tabgaci);
						
						
						statement.executeUpdate();
					}
					modified.clear();
				} catch (Exception e1) {
					throw new Exception(
							"problema in aggiornamento record file "
									+ extensionTableName + " - anagrafica dell'estensione tabella Codici IVA: " + e1);
				}
			}

			// Insert
			if (!inserted.isEmpty()) {
				try (PreparedStatement statement = StatementFactory
						.newPreparedStatement(getInsertQuery())) {
					for (SimpleRecord item : inserted) {
						int i = 0;
						// The new CDGACI takes the SMTAB code, since no CGIGC00F row exists yet to
						// supply it.
						String tabgaci = ((String) item.get(smtabTableName + ".XCODTB")).trim();
						statement.setString(++i, tabgaci);
						String tipodocu = ((String) item.get(extensionTableName + ".TIPODOCU")).trim();
						statement.setString(++i, tipodocu);
						Boolean isIncluded = ((Boolean) item.get(extensionTableName + ".FLINCL"));
						statement.setString(++i, isIncluded ? "S" : "");
						Boolean isIncludedForMixedRevCharge = ((Boolean) item.get(extensionTableName + ".FLINCRCM"));
						statement.setString(++i, isIncludedForMixedRevCharge ? "S" : "");
						

						statement.executeUpdate();
					}
					inserted.clear();
				} catch (Exception e1) {
					throw new Exception(
							"problema in inserimento record file "
									+ extensionTableName + " - anagrafica dell'estensione tabella Codici IVA: " + e1);
				}
			}
			
			// FTPAN55F is written only after all three CGIGC00F sets have succeeded.
			if (!modifiedFTPAN.isEmpty()) {
				try (PreparedStatement statement = StatementFactory
						.newPreparedStatement(getUpdateFTPANQuery())) {
					for (SimpleRecord item : modifiedFTPAN) {
						int i = 0;
						String tabpaci = (((String) item.get(ftpanTableName + ".TABPACI")).trim());
						statement.setString(++i, tabpaci);
						String tabgaci = ((String) item.get(smtabTableName + ".XCODTB")).trim();
						statement.setString(++i, tabgaci);
													
						statement.executeUpdate();
					}
					modifiedFTPAN.clear();
				} catch (Exception e1) {
					throw new Exception(
							"problema in aggiornamento record file "
									+ ftpanTableName + " - anagrafica dell'estensione Tipo natura dalla tabella Codici IVA: " + e1);
				}
			}
			
			if (!insertedFTPAN.isEmpty()) {
				try (PreparedStatement statement = StatementFactory
						.newPreparedStatement(getInsertFTPANQuery())) {
					for (SimpleRecord item : insertedFTPAN) {
						int i = 0;
						String tabgaci = ((String) item.get(smtabTableName + ".XCODTB")).trim();
						statement.setString(++i, tabgaci);
						String tabpaci = (((String) item.get(ftpanTableName + ".TABPACI")).trim());
						statement.setString(++i, tabpaci);
						statement.executeUpdate();
					}
					insertedFTPAN.clear();
				} catch (Exception e1) {
					throw new Exception(
							"problema in inserimento record file FTPAN - anagrafica dell'estensione tabella Tipo Natura da Codici IVA: " + e1);
				}
			}			
		} catch (Exception x) {
			log.error("Errore nel salvataggio dei dati: " + x.getMessage());
			throw new RuntimeException(x.getMessage(), x);
		}
	}

	@Override
	public void setValue(int index, SimpleRecord me, Object newValue) {
		// Work is done only when the value changes; a null new value always counts as a change.
		if (newValue == null || !newValue.equals(me.get(index))) {
			if (!alreadyExists(me)) {
				if (!inserted.contains(me)) {
					// On a row with no extension record, any Boolean queues an insert, but a
					// String does so only when it is not blank. Blanking a text cell on a missing
					// row therefore queues nothing.
					if (newValue instanceof Boolean) {
						inserted.add(me);
					}
					if (newValue instanceof String && !((String) newValue).trim().isEmpty()) {
						inserted.add(me);
					}
				}
			} else {
				// Editing a row that was queued for deletion revives it as an update.
				if (deleted.contains(me))
					deleted.remove(me);
				if (!modified.contains(me))
					modified.add(me);
			}
			
			// The FTPAN55F side is classified the same way but has no delete path.
			if (!alreadyExistsFTPAN(me)) {
				if (!insertedFTPAN.contains(me)) {
					if (newValue instanceof Boolean) {
						insertedFTPAN.add(me);
					}
					if (newValue instanceof String && !((String) newValue).trim().isEmpty()) {
						insertedFTPAN.add(me);
					}
				}
			} else {
				if (!modifiedFTPAN.contains(me))
					modifiedFTPAN.add(me);
			}
			if (getMetadata().get(index).isEditable()) {
				String tipodocu = null;
				// For the edited column the new value is used; the others are read from the
				// record, because me.set runs only at the end.
				if (index == me.getMetadata().getMetadataIndex(extensionTableName + ".TIPODOCU")) {
					tipodocu = (String) newValue;
				} else {
					// Visualization
					tipodocu = (String) me.get(extensionTableName + ".TIPODOCU");
				}
				Boolean included = false;
				if (index == me.getMetadata().getMetadataIndex(extensionTableName + ".FLINCL")) {
					included = (newValue != null && ((Boolean) newValue));
				} else {
					// Visualization
					included = (Boolean) me.get(extensionTableName + ".FLINCL");
				}
				
				Boolean includedForMixedRevCharge = false;
				if (index == me.getMetadata().getMetadataIndex(extensionTableName + ".FLINCRCM")) {
					includedForMixedRevCharge = (newValue != null && ((Boolean) newValue));
				} else {
					// Visualization
					includedForMixedRevCharge = (Boolean) me.get(extensionTableName + ".FLINCRCM");
				}

				// When TIPODOCU is empty and both flags are false, the extension row holds
				// nothing. A pending insert is dropped, and a pending update becomes a delete. For
				// example, clearing TIPODOCU "X" on an existing row with both flags off moves it
				// from modified to deleted.
				if (StringUtils.isEmpty(tipodocu) && !included && !includedForMixedRevCharge) {
					if (inserted.contains(me))
						inserted.remove(me);
					if (modified.contains(me)) {
						deleted.add(me);
						modified.remove(me);
					}
				}
			}
			// The new value is stored last so that the checks above still see the old values.
			me.set(index, newValue);
		}
	}
}
