/*
 * Builds the barcode type grid by reading the CSTAB entries whose key starts with "01TE" and
 * left-joining each one to its optional FTPA555F extension row, whose TABGATE holds the rest of
 * that key. Calculated fields cut the code and descriptions out of fixed positions of the CSTAB
 * columns, and turn the extension's presence and its flag into 0/1 values. setValue sorts each
 * edited row into the inherited inserted, modified and deleted sets. persist later replays those
 * sets on FTPA555F, keyed by the trimmed code.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.StringUtils;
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
import org.jooq.impl.Factory;

public class BarcodeTypeExtensionProvider extends AbstractExtensionProvider {
	private static final Logger log = Logger.getLogger(BarcodeTypeExtensionProvider.class);

	private final Table<Record> FTPA5;
	private final Table<Record> TABTE;

	private final String extensionTableName = "FTPA555F";
	private final String cstabTableName = "CSTAB";

	public BarcodeTypeExtensionProvider() {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();

		/*
		 * inizializzo le tabelle
		 */
		this.FTPA5 = Factory.table(lib.getFileLibraryName(extensionTableName)).as("FTPA5");
		this.TABTE = Factory.table(lib.getFileLibraryName(cstabTableName)).as("TAB_TE");

		/*
		 * imposto l'elenco delle tabelle
		 */
		this.tables.put(extensionTableName, FTPA5);
		this.tables.put(cstabTableName, TABTE);

		/*
		 * campi calcolati
		 */
		this.calculated = new HashMap<String, Field<?>>();
		// FOUND is 1 only when the left join found an extension row, because an unmatched join
		// leaves TABGATE null; alreadyExists reads it to choose between insert and update.
		this.calculated.put(BarcodeTypeExtensionView.FOUND,
				Factory.decode().when(F(FTPA5, "TABGATE", String.class).isNull(), Factory.val(0)).otherwise(Factory.val(1)));
		// Substring positions are 1-based, so for a key "01TEAB…" positions 5 and 6 give "AB", the
		// part after the "01TE" prefix; coalesce turns a missing value into an empty string.
		this.calculated.put(BarcodeTypeExtensionView.CODICE_GALILEO, Factory.coalesce(F(TABTE, "K00001", String.class).substring(5, 2), Factory.val("")));
		// Characters 41 to 60 of F00002 give the description, and characters 9 to 18 give the raw
		// barcode type, which the view maps to a readable name.
		this.calculated.put(BarcodeTypeExtensionView.DESC_GALILEO, Factory.coalesce(F(TABTE, "F00002", String.class).substring(41, 20), Factory.val("")));
		this.calculated.put(BarcodeTypeExtensionView.TIPO_BARCODE, Factory.coalesce(F(TABTE, "F00002", String.class).substring(9, 10), Factory.val("")));
		this.calculated.put(BarcodeTypeExtensionView.DESC_TIPO_BARCODE, Factory.coalesce(F(FTPA5, "DESCCIBC", String.class), Factory.val("")));
		// The flag counts as set whenever FLESFATT is neither null nor empty, which matches
		// persist writing "S" for true and an empty string for false.
		this.calculated.put(BarcodeTypeExtensionView.ESPONI_IN_FATTURA, Factory.decode().when(F(FTPA5, "FLESFATT", String.class).isNull().or(F(FTPA5, "FLESFATT", String.class).equal("")), Factory.val(0)).otherwise(Factory.val(1)));
		
		/*
		 * ordinamento
		 */
		this.defaultOrder = new String[] { BarcodeTypeExtensionView.CODICE_GALILEO };

	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The join rebuilds the full CSTAB key as "01TE" + TABGATE, so an extension with TABGATE
		// "AB" matches key "01TEAB", and rows with a null TABGATE never match.
		return select.from(TABTE)
				.leftOuterJoin(FTPA5)
				.on(F(FTPA5, "TABGATE", String.class).isNotNull().and(F(TABTE, "K00001", String.class)
						.eq(Factory.val("01TE").concat(F(FTPA5, "TABGATE", String.class)))))
				.where(F(TABTE, "K00001", String.class).like(Factory.val("01TE%")));
	}

	protected String getInsertQuery() {
		return String.format("INSERT INTO %1$s (TABGATE, DESCCIBC, FLESFATT) VALUES (?, ?, ?)",
				SqlLibrary.getInstance().getFileLibraryName(this.extensionTableName));
	}

	protected String getDeleteQuery() {
		return String.format("DELETE FROM %1$s WHERE TABGATE = ?",
				SqlLibrary.getInstance().getFileLibraryName(this.extensionTableName));
	}

	/**
	 * The key is the third parameter here, after description and flag, so the update block binds
	 * it last; in the insert it comes first.
	 */
	protected String getUpdateQuery() {
		return String.format("UPDATE %1$s SET DESCCIBC = ?, FLESFATT = ? WHERE TABGATE = ?",
				SqlLibrary.getInstance().getFileLibraryName(this.extensionTableName));
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// Relies on the FOUND work field holding a Boolean once it is loaded into the record.
		return (boolean) me.get(BarcodeTypeExtensionView.FOUND);
	}
	
	@Override
	public void persist() {
		if (!this.isDirty())
			return; 

		try {

			// The order is deletes, then updates, then inserts. Each set is cleared only after all
			// its rows succeed. If one fails, that set and the later ones stay pending, and the
			// error is logged and passed to the caller.
			if (!this.deleted.isEmpty()) {
				try {
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery())) {
						int pars;
						for (SimpleRecord item : this.deleted) {
							pars = 0;
							// The code is trimmed so that trailing blanks in the displayed value
							// do not keep it from matching TABGATE.
							ps.setString(++pars, ((String) item.get(BarcodeTypeExtensionView.CODICE_GALILEO)).trim());
							ps.executeUpdate();
						}
						this.deleted.clear();
					}
				} catch (Exception e) {
					// Each stage wraps its failure in a message that names the table and the
					// stage; the outer catch then logs it and rethrows it unchecked.
					throw new Exception("problema in cancellazione record file " + extensionTableName
							+ " - anagrafica dell'estensione tabella Tipo barcode: " + e.getMessage());
				}
			}

			if (!this.modified.isEmpty()) {
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())) {
					int pars;
					String desc;
					Boolean eFatt;
					for (SimpleRecord item : this.modified) {
						pars = 0;
						desc = ((String) item.get(BarcodeTypeExtensionView.DESC_TIPO_BARCODE)).trim();
						ps.setString(++pars, desc);
						eFatt = (Boolean) item.get(BarcodeTypeExtensionView.ESPONI_IN_FATTURA);
						// The flag is stored as "S" or an empty string, the two values the
						// ESPONI_IN_FATTURA calculated field reads back as 1 and 0.
						ps.setString(++pars, eFatt ? "S" : "");
						ps.setString(++pars, ((String) item.get(BarcodeTypeExtensionView.CODICE_GALILEO)).trim());
						ps.executeUpdate();
					}
					this.modified.clear();
				} catch (Exception e) {
					throw new Exception("problema in aggiornamento record file " + extensionTableName
							+ " - anagrafica dell'estensione tabella Tipo barcode: " + e.getMessage());
				}
			}

			if (!this.inserted.isEmpty()) {
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertQuery())) {
					int pars;
					String desc;
					Boolean eFatt;
					for (SimpleRecord item : this.inserted) {
						pars = 0;
						ps.setString(++pars, ((String) item.get(BarcodeTypeExtensionView.CODICE_GALILEO)).trim());
						desc = ((String) item.get(BarcodeTypeExtensionView.DESC_TIPO_BARCODE)).trim();
						ps.setString(++pars, desc);
						eFatt = (Boolean) item.get(BarcodeTypeExtensionView.ESPONI_IN_FATTURA);
						ps.setString(++pars, eFatt ? "S" : "");
						ps.executeUpdate();
					}
					this.inserted.clear();
				} catch (Exception e) {
					throw new Exception("problema in inserimento record file " + extensionTableName
							+ " - anagrafica dell'estensione tabella Tipo barcode: " + e.getMessage());
				}
			}
			
		} catch (Exception x) {
			log.error("Errore nel salvataggio dei dati: " + x.getMessage(), x);
			throw new RuntimeException(x.getMessage(), x);
		}
	}

	@Override
	public void setValue(int index, SimpleRecord me, Object newValue) {

		// A value equal to the current one queues nothing; a null new value always goes through.
		if (null != newValue && newValue.equals(me.get(index)))
			return;

		// A row without an extension is queued for insert only when the new value is a Boolean or
		// non-blank text, so typing only spaces does not create it. An existing row is queued for
		// update and withdrawn from any pending delete.
		if (!alreadyExists(me)) {
			if (!this.inserted.contains(me)) {
				if (newValue instanceof Boolean)
					this.inserted.add(me);
				if (newValue instanceof String && !((String) newValue).trim().isEmpty())
					this.inserted.add(me);
			}
		} else {
			if (this.deleted.contains(me))
				this.deleted.remove(me);
			if (!this.modified.contains(me))
				this.modified.add(me);
		}

		// After an edit to either editable extension column, the row's values are worked out as
		// they will be after the change. If the description would be empty and the flag off, a
		// pending insert is dropped and a pending update becomes a delete. Example: clearing the
		// description "EAN" on an existing row whose flag is off moves it from modified to
		// deleted, so persist issues a DELETE.
		if (getMetadata().get(index).isEditable() && (getMetadata().get(index).getFullFieldName()
				.equals(BarcodeTypeExtensionView.DESC_TIPO_BARCODE)
				|| getMetadata().get(index).getFullFieldName().equals(BarcodeTypeExtensionView.ESPONI_IN_FATTURA))) {
			String descTypeBarcode = (String) me.get(BarcodeTypeExtensionView.DESC_TIPO_BARCODE);
			Boolean showOnTheInvoice = (Boolean) me.get(BarcodeTypeExtensionView.ESPONI_IN_FATTURA);
			switch (getMetadata().get(index).getFullFieldName()) {
			case BarcodeTypeExtensionView.DESC_TIPO_BARCODE:
				descTypeBarcode = (String) newValue;
				break;
			case BarcodeTypeExtensionView.ESPONI_IN_FATTURA:
				showOnTheInvoice = (Boolean) newValue;
				break;
			}
			if (StringUtils.isEmpty(descTypeBarcode) && (showOnTheInvoice == null || showOnTheInvoice == false)) {
				if (this.inserted.contains(me))
					this.inserted.remove(me);
				if (this.modified.contains(me)) {
					this.deleted.add(me);
					this.modified.remove(me);
				}
			}
		}
		// The record changes last, so the checks above still see the old value in me.
		me.set(index, newValue);
	}
}
