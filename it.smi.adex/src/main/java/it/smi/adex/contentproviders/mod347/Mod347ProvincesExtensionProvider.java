/*
 * Lists every CG347P row, ordered by DESCPROV, and writes edits of TABGAVP back with an UPDATE
 * keyed on CDPROV. Rows are never inserted or deleted here, because alreadyExists always returns
 * true. setValue places each edited record in `modified`, or in `deleted` when a non-empty TABGAVP
 * is cleared. persist then runs the deleted set first and the modified set second, clearing each
 * set only after its loop completes. A failure in either phase is logged and rethrown as a
 * RuntimeException.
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
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class Mod347ProvincesExtensionProvider extends AbstractExtensionProvider {
	private static final Logger log = Logger.getLogger(Mod347ProvincesExtensionProvider.class);
	
	private final Table<Record> CG347P;
	
    private final String extensionTableName = "CG347P0F";
    /**
     * Library-qualified table name that getUpdateQuery puts into the SQL. It is computed at field
     * initialisation, before the constructor body runs.
     */
    private final String extensionTable = SqlLibrary.getInstance().getFileLibraryName(extensionTableName);
    
    public Mod347ProvincesExtensionProvider(){
    	super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		
		CG347P = Factory.table(lib.getFileLibraryName(extensionTableName)).as(extensionTableName);
		
		tables.put(extensionTableName, CG347P);
		
		calculated = new HashMap<String, Field<?>>();

		defaultOrder = new String[] { extensionTableName+".DESCPROV"};
	}
    
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.from(CG347P);
	}

    protected String getUpdateQuery() {
    	// Parameter 1 is the new TABGAVP and parameter 2 the CDPROV key; both persist loops bind
    	// them in that order.
    	return String.format("UPDATE %1$s SET TABGAVP = ? WHERE CDPROV = ?", extensionTable);  
    }
    
	@Override
	public void persist()  {
		if (!isDirty()) return;
		
    	try {
			/*** 1. gestione cancellazione che vuol dire aggiornare a BLANK le campo TABGAVP */
			if (!deleted.isEmpty()) {
				try {
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())) {
						SimpleRecord item;
						String codiceProvincia;
						
						int i = 0;
						
						for (Iterator<SimpleRecord> iter = deleted.iterator(); iter.hasNext(); ) {
							// The counter is reset for each record so that binding always restarts
							// at parameter 1.
							i = 0;
							item = iter.next();
							ps.setString(++i, "");
							codiceProvincia = ((String) item.get(extensionTableName+".CDPROV")).trim();
							ps.setString(++i, codiceProvincia);
							ps.executeUpdate();
						}
						// The set is cleared only after every row has executed, so a failure
						// leaves it pending for a later persist.
						deleted.clear();
					}
				} catch (Exception e) {
					throw new Exception("problema in cancellazione mappatura record file "+extensionTableName+" - anagrafica dell'estensione tabella Province: "+e);
				}
			}
			
			/*** 2. gestione update */
			if (!modified.isEmpty()) {
				try {
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())) {
						SimpleRecord item;
						String codiceProvinciaVp;
						String codiceProvincia;
						int i = 0;
						
						for (Iterator<SimpleRecord> iter = modified.iterator(); iter.hasNext(); ) {
							i = 0;
							item = iter.next();

							codiceProvinciaVp = ((String) item.get(extensionTableName + ".TABGAVP")).trim();
							ps.setString(++i, codiceProvinciaVp);
							
							codiceProvincia = ((String) item.get(extensionTableName + ".CDPROV")).trim();
							ps.setString(++i, codiceProvincia);
							
							ps.executeUpdate();
						}
						modified.clear();
					}
				} catch (Exception e) {
					throw new Exception("problema in aggiornamento record file "+extensionTableName+" - anagrafica dell'estensione tabella Province: "+e);
				}
			}
    	} catch(Exception ex) {
    		// Failures are logged and passed to the caller.
    		log.error("Errore nel salvataggio dei dati: " + ex.getMessage());
    		// Rethrown unchecked because persist declares no checked exceptions; the cause is
    		// kept.
    		throw new RuntimeException(ex.getMessage(), ex);
    	}
	}
	
	@Override
	public void setValue(int index, SimpleRecord me, Object value) {
		// Returns early when the value is unchanged. A null value always goes on, because it
		// cannot be compared this way.
		if (value != null && value.equals(me.get(index))) {
			return;
		}		

		boolean alreadyExists = alreadyExists(me);
		// This branch always runs, so any edit takes the record out of `deleted` and adds it once
		// to `modified`.
		if (alreadyExists) {
			if (deleted.contains(me))
				deleted.remove(me);
			if(!modified.contains(me))
				modified.add(me);
		}
		
		// The record moves to `deleted` only when an editable TABGAVP cell is set to an empty
		// value while its stored value is still non-blank. Because me.set runs afterwards, me.get
		// here returns the old value. Example: "MA" changed to "" moves the record to `deleted`,
		// and persist then writes "" for its CDPROV.
		if  (getMetadata().get(index).isEditable() &&
			 index ==  me.getMetadata().getMetadataIndex(extensionTableName+".TABGAVP") &&
			 StringUtils.isEmpty((String) value) && !((String) me.get(extensionTableName+".TABGAVP")).trim().isEmpty() 
			 && modified.contains(me)) {
			
			deleted.add(me);
			modified.remove(me);
		}

		me.set(index, value);
	}
	
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return true; // in questo file di estensione viene creato un record per ogni provincia quindi al massimo possiamo solo "aggiornare"...
	}
}
