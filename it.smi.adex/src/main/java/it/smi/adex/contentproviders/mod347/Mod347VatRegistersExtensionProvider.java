/*
 * Lists the SMTAB00F table entries of type "01GI", left-joined to their optional row in the
 * CG347G0F extension table, and writes edits of that row back. The constructor registers both
 * tables, the join on XCODTB = TABGAGI, the calculated columns and the default order, and
 * getProviderQuery uses them to build the select. setValue sorts each edited record into the
 * inserted, modified or deleted list, using alreadyExists to tell rows that already have an
 * extension row from new ones. persist then turns those lists into JDBC DELETE, UPDATE and INSERT
 * statements built from the three query methods.
 */
package it.smi.adex.contentproviders.mod347;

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
import org.jooq.impl.Factory;

public class Mod347VatRegistersExtensionProvider extends
		AbstractExtensionProvider {

	private static final Logger log = Logger.getLogger(Mod347VatRegistersExtensionProvider.class);
	private final Table<Record> CG347G;
	private final Table<Record> SMTAB;
	
	private final String TABLE_TYPE_GI = "01GI";
	
	private final String extensionTableName = "CG347G0F";
	private final String smtabTableName = "SMTAB00F";
	private final String extensionTable = SqlLibrary.getInstance().getFileLibraryName(extensionTableName);
	
	public Mod347VatRegistersExtensionProvider() {
		super(new Metadata());
		
		SqlLibrary lib = SqlLibrary.getInstance();
		SMTAB = Factory.table(lib.getFileLibraryName(smtabTableName)).as(smtabTableName);
		tables.put(smtabTableName, SMTAB);
		
		CG347G = Factory.table(lib.getFileLibraryName(extensionTableName)).as(extensionTableName);
		tables.put(extensionTableName, CG347G);
		
		// The join key matches the entry code in SMTAB00F with TABGAGI in the extension table, and
		// getProviderQuery reads it back through matrix.get.
		matrix.addEqual(SMTAB, "XCODTB", CG347G, "TABGAGI");
		
		calculated = new HashMap<String, Field<?>>();
		// In the left join, TABGAGI is null only when no extension row matched, so FOUND is 0 for
		// entries that have never been extended and 1 for the others.
		calculated.put("FOUND", Factory.decode().when(F(CG347G, "TABGAGI", String.class).isNull(), Factory.val(0)).otherwise(Factory.val(1)));
		// A missing TPOPE becomes an empty string, so the trim calls in setValue and persist see
		// "" and not null for entries without an extension row.
		calculated.put("CG347G0F.TPOPE", Factory.coalesce(F(CG347G, "TPOPE", String.class), Factory.val("")));
		// SQL substring is 1-based, so this takes the 20 characters from position 9 through 28 of
		// XDATTB.
		calculated.put("DESC_GAL", Factory.substring(F(SMTAB, "XDATTB", String.class), 9, 20));
		// A single character at position 57 of XDATTB.
		calculated.put("TIPO_REG", Factory.substring(F(SMTAB, "XDATTB", String.class), 57, 1));
		// The flag is 0 when ESCLESTR is null or empty and 1 for any other content; persist writes
		// it back as "S" or "".
		calculated.put("CG347G0F.ESCLESTR", Factory.decode().when(F(CG347G, "ESCLESTR", String.class).isNull().or(F(CG347G, "ESCLESTR", String.class).equal("")), Factory.val(0)).otherwise(Factory.val(1)));
		defaultOrder = new String[]{"SMTAB00F.XCODTB"};
	
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The outer join keeps every "01GI" entry, including those that have no extension row yet.
		return select.from(SMTAB).leftOuterJoin(CG347G).on(matrix.get(SMTAB, CG347G)).where(F(SMTAB, "XTIPTB", String.class).eq(TABLE_TYPE_GI));
	}

	protected String getInsertQuery() {
		// Parameter order is TABGAGI, TPOPE, ESCLESTR, and the insert loop in persist binds values
		// in this same order.
		return String.format("INSERT INTO %1$s (TABGAGI, TPOPE, ESCLESTR) VALUES (?, ?, ?)", extensionTable);
	}

	protected String getDeleteQuery() {
		return String.format("DELETE FROM %1$s WHERE TABGAGI = ?", extensionTable);
	}

	protected String getUpdateQuery() {
		// The key is the third parameter here, after the two data columns, which is why the update
		// loop binds XCODTB last.
		return String.format("UPDATE %1$s SET TPOPE = ?, ESCLESTR = ? WHERE TABGAGI = ?", extensionTable);
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return ((Boolean) me.get("FOUND")).booleanValue();
	}

	/**
	 * Runs deletes, then updates, then inserts. Each list is cleared only after all of its
	 * statements succeed. A failure is logged and passed to the caller, and the failing list and
	 * any later lists stay queued.
	 */
	@Override
	public void  persist() {
		// Returns before any statement is prepared when isDirty reports nothing to save.
		if(!isDirty())
			return;
		try{
			// Holds the name of the phase being run, so the wrapped message at the inner catch
			// says whether the delete, update or insert step failed.
			String item = "";
			try {
				if(!deleted.isEmpty()){
					item = "cancellazione";
					try (
						PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery());
					) {
						for(SimpleRecord rec: deleted){
							ps.setString(1, ((String)rec.get("SMTAB00F.XCODTB")).trim());
							ps.executeUpdate();
						}
						deleted.clear();
					}
				} 

				if(!modified.isEmpty()){
					item = "aggiornamento";
					try (
						PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery());
					) {
						// The index is reset to 0 after each record, so every executeUpdate binds
						// parameters 1 to 3 again.
						int i = 0;
						for(SimpleRecord rec: modified){
							ps.setString(++i, ((String)rec.get("CG347G0F.TPOPE")).trim());
							Boolean excludedFromExtraction = ((Boolean)rec.get("CG347G0F.ESCLESTR"));
							// true is stored as "S" and false as an empty string.
							ps.setString(++i, excludedFromExtraction ? "S" : "");
							ps.setString(++i, ((String)rec.get("SMTAB00F.XCODTB")).trim());
							ps.executeUpdate();
							i = 0;
						}
						modified.clear();
					}
				}

				if(!inserted.isEmpty()){
					item = "inserimento";
					try (
						PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertQuery());
					) {
						int i = 0;
						for(SimpleRecord rec: inserted){
							ps.setString(++i, ((String)rec.get("SMTAB00F.XCODTB")).trim());
							ps.setString(++i, ((String)rec.get("CG347G0F.TPOPE")).trim());
							Boolean excludedFromExtraction = ((Boolean)rec.get("CG347G0F.ESCLESTR"));
							ps.setString(++i, excludedFromExtraction ? "S" : "");
							ps.executeUpdate();
							i = 0;
						}
						inserted.clear();
					}
				}
				
			} catch (Exception e) {
				// The original exception is only concatenated into the text here; the outer catch
				// logs it and rethrows it as an unchecked RuntimeException.
				throw new Exception("problema in " + item + " record file " + extensionTableName + " - anagrafica dell'estensione tabella Registri IVA: " + e);
			}	
		} catch (Exception x) {
			log.error("Errore nel salvataggio dei dati: " + x.getMessage());
			throw new RuntimeException(x.getMessage(), x);
		}
	}

	@Override
	public void setValue(int index, SimpleRecord me, Object value) {
		// A non-null value equal to the current one changes nothing and queues nothing; a null
		// value always goes through.
		if(value != null && value.equals(me.get(index))) return;
		
		
		// record non ancora presente nella tabella di estensione
		if(!alreadyExists(me)){
			// A record without an extension row is queued for insert only when the new value is a
			// Boolean or a non-blank string, so typing spaces into TPOPE of a new entry does not
			// create a row.
			if (!inserted.contains(me)) {
				if(value instanceof Boolean)
					inserted.add(me);
				
				if(value instanceof String && !((String) value).trim().isEmpty())
					inserted.add(me);
			}
			
		} else {
			// For an existing row, any edit cancels a pending delete and queues an update; the
			// check below may move it back to deleted.
			if(deleted.contains(me))
				deleted.remove(me);
			
			if(!modified.contains(me))
				modified.add(me);
		}
		
		// se entrambi i campi dell'estensione restano vuoti il record va eliminato
		if(getMetadata().get(index).isEditable() && 
				(index == me.getMetadata().getMetadataIndex("CG347G0F.TPOPE") &&
				StringUtils.isEmpty((String)value) && 
				!((String)me.get("CG347G0F.TPOPE")).trim().isEmpty() && 
				!((Boolean)me.get("CG347G0F.ESCLESTR")) ||
				index == me.getMetadata().getMetadataIndex("CG347G0F.ESCLESTR") &&
				((value == null || !((Boolean)value))&& ((String)me.get("CG347G0F.TPOPE")).trim().isEmpty() && ((Boolean)me.get("CG347G0F.ESCLESTR"))))){
			// The tests compare against the values still stored in the record, because me.set runs
			// last. Example: TPOPE holds "X" and ESCLESTR is false, and the user clears TPOPE; the
			// record leaves inserted, or moves from modified to deleted.
			if(inserted.contains(me))
				inserted.remove(me);
			if(modified.contains(me)){
				deleted.add(me);
				modified.remove(me);
			}
		}
		
		// Stored after the list changes so the checks above could still see the previous values.
		me.set(index, value);
		
	}
	
}
