/*
 * Lists SMTAB00F rows of type 01CI, each left-joined to its optional CGLQI00F row on XCODTB =
 * TABGACI, and lets the user edit the two extension flags ESCLATT and ESCLPASS. setValue sorts
 * each edited record into the inherited inserted, modified and deleted lists. It uses the FOUND
 * column to tell whether an extension row already exists. persist then turns those lists into
 * DELETE, UPDATE and INSERT statements keyed on the trimmed XCODTB. When the edit clears the last
 * non-blank flag, the record is queued for deletion instead of update.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.substring;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.StringUtils;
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

public class ItVatCodesExtensionProvider extends AbstractExtensionProvider {
	
	private static final Logger log = Logger.getLogger(ItVatCodesExtensionProvider.class);
	
	/*
	 * TABELLE 
	 */
	
	//-- tabelle
	private final String extensionTableName = "CGLQI00F";
	private final String SMTABTableName = "SMTAB00F";
	
	//-- qualifiche
	private final String extensionTable = SqlLibrary.getInstance().getFileLibraryName(extensionTableName);
	
	//-- alias
	private final Table<Record> SMTAB;
	private final Table<Record> CGLQI;
	
	public ItVatCodesExtensionProvider() {
		//-- richiamo passando eventualmente i metadati
		super(new Metadata());
		
		//-- istanza di SqlLibrary
		SqlLibrary lib = SqlLibrary.getInstance();

		//-- alias
		SMTAB = table(lib.getFileLibraryName(SMTABTableName)).as(SMTABTableName);
		CGLQI = table(lib.getFileLibraryName(extensionTableName)).as(extensionTableName);
		
		//-- tabelle
		tables.put(SMTABTableName, SMTAB);
		// The join pair registered next is read back in getProviderQuery as the ON condition; rows
		// with no CGLQI00F match keep every CGLQI column null.
		tables.put(extensionTableName, CGLQI);

		//-- matrice relazioni
		matrix.addEqual(SMTAB, "XCODTB", CGLQI, "TABGACI");
		
		//-- default order
		defaultOrder = new String[] {
				SMTABTableName + ".XCODTB"
		};
		
		//-- calculated fields
		calculated = new HashMap<String, Field<?>>();
		// FOUND is 0 when the left join found no CGLQI00F row (TABGACI null) and 1 otherwise;
		// alreadyExists reads it to choose between the insert path and the update path.
		calculated.put("FOUND", decode()
				.when(F(CGLQI, "TABGACI", String.class).isNull(), val(0))
				.otherwise(val(1))
			);
			
		// SQL SUBSTRING is 1-based, so this takes characters 9 to 28 of XDATTB, ending just before
		// the four characters ALIQU reads from position 29.
		calculated.put("DESC_GAL", substring(F(SMTABTableName, "XDATTB", String.class), 9, 20));
		// Raw SQL: the four characters from position 29 are read as a number, divided by 100 and
		// cast to DECIMAL(4,2); for example 2200 gives 22.00. XDATTB is left unqualified here,
		// unlike the other fields.
		calculated.put("ALIQU", field("DECIMAL(DECIMAL(SUBSTR(XDATTB, 29, 4), 4)/ 100, 4, 2)"));
		// Coalescing to an empty string keeps rows without an extension row from yielding null
		// here, which the trim() calls in setValue and persist would fail on.
		calculated.put(extensionTableName + ".ESCLATT", coalesce(F(CGLQI, "ESCLATT", String.class), val("")));
		calculated.put(extensionTableName + ".ESCLPASS", coalesce(F(CGLQI, "ESCLPASS", String.class), val("")));
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select
				//-- tabelle
				.from(SMTAB).leftOuterJoin(CGLQI).on(matrix.get(SMTAB, CGLQI))
				//-- clausola WHERE
				.where(F(SMTAB, "XTIPTB", String.class).eq("01CI"))
				;
	}
	
	/*
	 * qui le stringhe per INSERT, DELETE e UPDATE
	 */
	protected String getInsertQuery() {
		// Uses the library-qualified table name rather than the alias. Parameter order TABGACI,
		// ESCLATT, ESCLPASS must match the bindings in the insert loop of persist.
		return String.format("INSERT INTO %1$s (TABGACI, ESCLATT, ESCLPASS) VALUES (?, ?, ?)", extensionTable);
	}
	
	protected String getDeleteQuery() {
		return String.format("DELETE FROM %1$s WHERE TABGACI = ?", extensionTable);
	}
	
	protected String getUpdateQuery() {
		// Here the key comes last: ESCLATT, ESCLPASS, then TABGACI, matching the order bound in
		// the update loop of persist.
		return String.format("UPDATE %1$s SET ESCLATT = ? , ESCLPASS =? WHERE TABGACI = ?", extensionTable);
	}

	/*
	 * il campo FOUND è un calculated valorizzato attraverso la LEFT JOIN: se è a zero (0) il record
	 * non è presente sulla tabella di estensione
	 */
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return (Boolean) me.get("FOUND");
	}

	/**
	 * Deletes run first, then updates, then inserts. A list is cleared only after all its rows
	 * have run. On failure the message is logged and rethrown unchecked, so the failing list and
	 * the later ones keep their pending records. The loop body runs once.
	 */
	@Override
	public void persist() {
		while (true) {
			if (!isDirty())
				return;

			try {

				if (!deleted.isEmpty()) {
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery())) {

						for (SimpleRecord item : deleted) {
							// The key is taken from SMTAB00F.XCODTB, the left side of the join,
							// which holds a value even when the CGLQI00F columns are null.
							String TABGACI = ((String) item.get(SMTABTableName + ".XCODTB")).trim();

							ps.setString(1, TABGACI);
							ps.executeUpdate();
						}
						deleted.clear();
						
					}  catch (Exception e) {
						// Wraps the cause's text in a checked exception so the outer catch logs it
						// once and turns it into a RuntimeException.
						throw new Exception("problema in cancellazione record file " + extensionTableName + " - anagrafica dell'estensione tabella codici IVA " + e);
					}
				}

				if (!modified.isEmpty()) {
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())) {

						for (SimpleRecord item : modified) {
							// The index restarts for each record so the three ++i calls bind
							// parameters 1, 2 and 3.
							int i = 0;
							String ESCLATT = ((String) item.get(extensionTableName + ".ESCLATT")).trim();
							String ESCLPASS = ((String) item.get(extensionTableName + ".ESCLPASS")).trim();
							String TABGACI = ((String) item.get(SMTABTableName + ".XCODTB")).trim();

							ps.setString(++i, ESCLATT);
							ps.setString(++i, ESCLPASS);
							ps.setString(++i, TABGACI);
							
							ps.executeUpdate();
						}
						modified.clear();
					}  catch (Exception e) {
						throw new Exception("problema in aggiornamento record file " + extensionTableName + " - anagrafica dell'estensione tabella codici IVA " + e);
					}
				}

				if (!inserted.isEmpty()) {
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertQuery())) {

						for (SimpleRecord item : inserted) {
							int i = 0;
							String ESCLATT = ((String) item.get(extensionTableName + ".ESCLATT")).trim();
							String ESCLPASS = ((String) item.get(extensionTableName + ".ESCLPASS")).trim();
							String TABGACI = ((String) item.get(SMTABTableName + ".XCODTB")).trim();

							ps.setString(++i, TABGACI);
							ps.setString(++i, ESCLATT);
							ps.setString(++i, ESCLPASS);

							ps.executeUpdate();
						}
						inserted.clear();

					}  catch (Exception e) {
						throw new Exception("problema in inserimento record file " + extensionTableName + " - anagrafica dell'estensione tabella codici IVA " + e);
					}
				}

				break;
			} catch (Exception x) {
				log.error("Errore nel salvataggio dei dati: " + x.getMessage());
				throw new RuntimeException(x.getMessage(), x);
			}

		}
	}
	
	/**
	 * Records a cell edit and queues the record for persist. An unchanged non-null value returns
	 * at once. Without an extension row, the record is queued for insert only when the new value
	 * is a Boolean or a non-blank string, so blanking a flag on a new row queues nothing. With an
	 * extension row, the record leaves the delete list and joins the update list. The check
	 * further down reads the old values, because me.set runs last.
	 */
	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {
		
		//--
		if (newValue != null
		&& newValue.equals(me.get(val)))
			return;
		
		//--
		if (!alreadyExists(me)) {
			if (!inserted.contains(me)) {
				if (newValue instanceof Boolean)
					inserted.add(me);
				
				if (newValue instanceof String
				&& !((String) newValue).trim().isEmpty())
					inserted.add(me);
			}
		} else {
			// Editing a row already queued for deletion cancels the delete and turns it back into
			// an update.
			if (deleted.contains(me)) {
				deleted.remove(me);
			}
			if (!modified.contains(me))
				modified.add(me);
		}
		
		// True when an editable ESCLATT or ESCLPASS is being blanked while it is the only
		// non-blank flag; e.g. ESCLATT "X", ESCLPASS "" and ESCLATT set to empty. The record then
		// leaves the insert list, and a queued update becomes a delete.
		if (getMetadata().get(val).isEditable()
		&& (
			(val == me.getMetadata().getMetadataIndex(extensionTableName + ".ESCLATT") && StringUtils.isEmpty((String) newValue) && !((String) me.get(extensionTableName + ".ESCLATT")).trim().isEmpty() && ((String) me.get(extensionTableName + ".ESCLPASS")).trim().isEmpty())
		||	(val == me.getMetadata().getMetadataIndex(extensionTableName + ".ESCLPASS") && StringUtils.isEmpty((String) newValue) && !((String) me.get(extensionTableName + ".ESCLPASS")).trim().isEmpty() && ((String) me.get(extensionTableName + ".ESCLATT")).trim().isEmpty())
		)) {
			if (inserted.contains(me)) {
				inserted.remove(me);
			}

			if (modified.contains(me)) {
				deleted.add(me);
				modified.remove(me);
			}
		}
		
		// The value is stored only after the checks above, so they compare against the previous
		// contents.
		me.set(val, newValue);

	}
}
