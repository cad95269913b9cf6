/*
 * Lists the VAT code entries of SMTAB00F whose XTIPTB is 01CI, left-joined to the extension table
 * CGUKI00F on the code. It also derives a description, a rate, an included flag and a FOUND
 * marker. setValue records each grid edit in the inherited inserted, modified and deleted lists,
 * and chooses the list by FOUND, which is 1 when a CGUKI00F row already exists for the code.
 * persist then writes these lists to CGUKI00F with plain JDBC statements. Deletes run first, then
 * updates, then inserts.
 */
package it.smi.adex.contentproviders.vatDeclarationGb;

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

/**
 * Estensione dei Codici IVA (Gestione tabelle->Codici IVA).
 */
public class VatCodesExtensionProvider extends AbstractExtensionProvider {

	final private static Logger log = Logger.getLogger(VatCodesExtensionProvider.class);
	final private String extensionTableName = "CGUKI00F";
	final private String SMTABTableName = "SMTAB00F";
	/**
	 * Library-qualified name, used in the hand-written SQL strings rather than the jOOQ table.
	 */
	final private String extensionTable = SqlLibrary.getInstance().getFileLibraryName(extensionTableName);
	final private Table<Record> SMTAB;
	final private Table<Record> CGUKI;

	public VatCodesExtensionProvider() {

		super(new Metadata());
		
		SqlLibrary lib = SqlLibrary.getInstance();		
		SMTAB = Factory.table(lib.getFileLibraryName(SMTABTableName)).as(SMTABTableName);
		CGUKI = Factory.table(lib.getFileLibraryName(extensionTableName)).as(extensionTableName);
		tables.put(SMTABTableName, SMTAB);
		tables.put(extensionTableName, CGUKI);
		
	    // Join condition XCODTB = TABGACI, read back in getProviderQuery for the left outer join.
	    matrix.addEqual(SMTAB, "XCODTB", CGUKI, "TABGACI");
	    defaultOrder = new String[] {SMTABTableName+'.'+"XCODTB"};
		
		calculated = new HashMap<String, Field<?>>();		
	    // After the left join, a NULL TABGACI means the code has no CGUKI00F row, so FOUND is 0;
	    // otherwise it is 1.
	    calculated.put("FOUND",Factory.decode().when(F(CGUKI, "TABGACI", String.class).isNull(),Factory.val(0)).otherwise(Factory.val(1)));
		// Takes 20 characters of XDATTB starting at position 9, counting from 1 as SQL does.
		calculated.put("DESC_GAL", Factory.substring(F( SMTABTableName,"XDATTB", String.class) , 9, 20));
		// Reads characters 29–32 of XDATTB as a number and divides by 100, keeping two decimals:
		// "0200" gives 2.00.
		calculated.put("ALIQU", Factory.field("DECIMAL(DECIMAL(SUBSTR(XDATTB, 29, 4), 4)/ 100, 4, 2)"));
		//1 se in posizione 109 di XDATTB c'è '*', altrimenti 0
		calculated.put("INCLUSO",Factory.decode().when(F( SMTABTableName,"XDATTB", String.class).substring(109, 1).equal("*"),Factory.val(1)).otherwise(Factory.val(0)));
		// Codes without an extension row read TIPOCESS as "" rather than NULL, so the String casts
		// and trim() calls in setValue and persist get a value.
		calculated.put("CGUKI00F.TIPOCESS", Factory.coalesce(F(CGUKI, "TIPOCESS", String.class), Factory.val("")));
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select
				.from(SMTAB)
				.leftOuterJoin(CGUKI).on(matrix.get(SMTAB, CGUKI))
				.where(F(SMTAB, "XTIPTB", String.class).eq("01CI"));
				
	}

	protected String getInsertQuery() {
		// Parameter 1 is the code and parameter 2 is TIPOCESS, the order set in the insert loop.
		return String.format("INSERT INTO %1$s (TABGACI, TIPOCESS) VALUES (?, ?)",extensionTable);
	}

	protected String getDeleteQuery() {
		return String.format("DELETE FROM %1$s WHERE TABGACI = ?",extensionTable);
	}

	protected String getUpdateQuery() {
		// Here TIPOCESS is parameter 1 and the code is parameter 2, the reverse of the insert.
		return String.format("UPDATE %1$s SET TIPOCESS = ? WHERE TABGACI = ?",extensionTable);
	}
	
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		/** the records in the grid either
		 * are already present in the CGUKI00F table
		 * or not
		 * so to check their existence is enought to check if
		 * the record in CGUKI00F is present in grid
		 * if not it's a new Record
		 */
		return (boolean)me.get("FOUND");
	}
	
	@Override
	public void persist(){		
		// With no pending changes, no statement is prepared.
		if (!isDirty()){
			return;
		}		
		try {			
			// Each list is cleared only after all its statements succeed. On a failure that list
			// and the later ones stay pending, and the error is logged and rethrown.
			if (!deleted.isEmpty()) {
				// One prepared statement serves every deletion in the list.
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery())){
					for (SimpleRecord item : deleted) {						
							ps.setString(1, ((String)item.get("SMTAB00F.XCODTB")).trim());//senza trim() non cancella nulla
							ps.executeUpdate();
					}
					deleted.clear();
				} catch (Exception e) {
					throw new Exception("problema in cancellazione record file "+extensionTableName+" - anagrafica dell'estensione tabella codici IVA "+e);
				}				
			}			
			if (!modified.isEmpty()) {
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())){
					for (SimpleRecord item : modified) {
						int i = 0 ;
						// Both values are trimmed, so padding from the fixed-width columns is not
						// written back.
						String typeOfAssignment = ((String)item.get("CGUKI00F.TIPOCESS")).trim();
						String vatCode = ((String)item.get("SMTAB00F.XCODTB")).trim();
						ps.setString(++i, typeOfAssignment);
						ps.setString(++i, vatCode);						
						ps.executeUpdate();						
					}
					modified.clear();
				} catch (Exception e) {
					throw new Exception("problema in aggiornamento record file "+extensionTableName+" - anagrafica dell'estensione tabella codici IVA "+e);
				}				
			}
			
			if (!inserted.isEmpty()) {
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertQuery())) {
					for (SimpleRecord item : inserted) {						
						int i = 0 ;
						String typeOfAssignment = ((String)item.get("CGUKI00F.TIPOCESS")).trim();
						String vatCode = ((String)item.get("SMTAB00F.XCODTB")).trim();
						ps.setString(++i, vatCode);
						ps.setString(++i, typeOfAssignment);				
						ps.executeUpdate();							
					}
					inserted.clear();
				} catch (Exception e) {
					throw new Exception("problema in inserimento record file "+extensionTableName+" - anagrafica dell'estensione tabella codici IVA "+e);
				}				
			}			
		} catch (Exception x) {
			log.error("Errore nel salvataggio dei dati: " + x.getMessage());
			// Rethrown unchecked with the cause attached; the message carries the text of the
			// inner exception.
			throw new RuntimeException("Errore nel salvataggio dei dati: " + x.getMessage(), x);
		}
	}
	
	
	@Override
	public void setValue(int col, SimpleRecord me, Object value) {
		// An unchanged non-null value does nothing. A null value always goes through the
		// bookkeeping.
		if(value!=null && value.equals(me.get(col)))
			return;
		// A code without an extension row is queued for insert only for a Boolean or a non-blank
		// String, so typing blanks into a new row creates nothing.
		if(!alreadyExists(me)){
			if(!inserted.contains(me)){
				if(value instanceof Boolean)
					inserted.add(me);
				if(value instanceof String)
					if(!((String)value).trim().isEmpty())
						inserted.add(me);
			}
		}
		else{			
			// An edited existing row leaves the delete queue and is queued for update.
			if(deleted.contains(me))
				deleted.remove(me);
			if(!modified.contains(me))
				modified.add(me);
			}
		//svuotando TIPOCESS il record esistente va cancellato invece che aggiornato
		if (this.getMetadata().get(col).isEditable()){
			if (col == me.getMetadata().getMetadataIndex("CGUKI00F.TIPOCESS")){
				// Example: a code whose TIPOCESS is "A" is cleared to "". FOUND is 1, so it was
				// just added to modified above; here it moves to deleted, and persist issues a
				// DELETE instead of an UPDATE.
				if (StringUtils.isEmpty((String)value)&&!((String) me.get("CGUKI00F.TIPOCESS")).trim().isEmpty()){
					if(inserted.contains(me))
							inserted.remove(me);
						if(modified.contains(me)){
							deleted.add(me);
							modified.remove(me);
						}
				}
				
			}
		}
		// Stored last, because the check above must still read the previous TIPOCESS from the
		// record.
		me.set(col, value);
	}
}
