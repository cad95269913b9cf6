/*
 * Shows every SMTAB00F row of type "01GI", left-joined to CGDTG00F on XCODTB = CDGAGI, and edits
 * the one-letter FLESGI flag as two switches: "CGDTG00F.FLESGI" (flag "S") and SPLIT (flag "P").
 * setValue puts each edited record into the inserted, modified or deleted set depending on whether
 * a CGDTG00F row exists (FOUND) and whether both switches end up off. persist runs deletes, then
 * updates, then inserts, turning the switches back into "S", "P" or a blank. inputChanged reloads
 * the rows and discards every pending change.
 */
package it.smi.adex.contentproviders.communicationinvoicedata;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * 
 * ExcludingVATRegistersContentProvider - content provider per la configurazione dei registri
 * IVA esclusi (S) o in split (P).
 * 
 */
public class ExcludingVATRegistersContentProvider extends GenericsContentProvider implements
        IStructuredContentProvider {
	
	/**
	 * Pending changes not yet written; being HashSets, a record added twice is stored once under
	 * SimpleRecord's equals/hashCode.
	 */
	private final HashSet<SimpleRecord> inserted = new java.util.HashSet<SimpleRecord>();
    private final HashSet<SimpleRecord> deleted = new java.util.HashSet<SimpleRecord>();
    private final HashSet<SimpleRecord> modified = new java.util.HashSet<SimpleRecord>();
    private final Table<?> SMTAB;
    private final Table<?> CGDTG;
    private final TMatrix matrix = new TMatrix();
    private final String[] defaultOrder;
    private final Map<String, Field<?>> calculated;
    /**
     * Maps bare table names to their aliased tables for getAlias; a name missing from this map
     * makes getAlias throw a NullPointerException.
     */
    private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
    private final static Logger log = Logger
			.getLogger(ExcludingVATRegistersContentProvider.class);
    private String insertQuery = null;
    private String deleteQuery = null;
    private String updateQuery = null;
      
    
    /**
     * 
     * ExcludingVATRegistersContentProvider - costruttore.
     * 
     */
    public ExcludingVATRegistersContentProvider() {
        super(new Metadata());
        SqlLibrary lib = SqlLibrary.getInstance();

        
        // Aliased to the bare file name so field references and record keys such as
        // "SMTAB00F.XCODTB" resolve whatever library holds the file.
        SMTAB = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("SMTAB00F");
        CGDTG = Factory.table(lib.getFileLibraryName("CGDTG00F")).as("CGDTG00F");

        tables.put("SMTAB00F", SMTAB);
        tables.put("CGDTG00F", CGDTG);


        // Left-join condition; CGDTG00F columns are null for registers with no CDGAGI row.
        matrix.addEqual(SMTAB, "XCODTB", CGDTG, "CDGAGI");
        
        defaultOrder = new String[] {
            "SMTAB00F.XCODTB"
        };
        
        calculated = new HashMap<String, Field<?>>();
        // FOUND is 0 when no CGDTG00F row matched and 1 otherwise; setValue reads it as a Boolean
        // to choose between insert and update.
        calculated.put("FOUND", Factory.decode().when(F("CGDTG00F","CDGAGI").isNull(),Factory.val(0)).otherwise(Factory.val(1)));
        // This key takes the real column's name but holds "1" only when FLESGI is "S". For
        // example, a stored "P" gives this field "0" and SPLIT "1", and a blank or missing flag
        // gives "0" to both.
        calculated.put("CGDTG00F.FLESGI", Factory.decode().when(F("CGDTG00F", "FLESGI", String.class).equal("S"),Factory.val("1")).otherwise(Factory.val("0")));
        calculated.put("SPLIT", Factory.decode().when(F("CGDTG00F", "FLESGI", String.class).equal("P"),Factory.val("1")).otherwise(Factory.val("0")));
        // Description taken as 20 characters of XDATTB from position 9 (1-based).
        calculated.put("DESC_GAL", Factory.substring(
 		       F("SMTAB00F", "XDATTB", String.class), 9, 20));
        // TIPO_REG is the single character at XDATTB position 57, and LIQUI the one at position
        // 51; both are display only and persist never writes them.
        calculated.put("TIPO_REG", Factory.substring(
  		       F("SMTAB00F", "XDATTB", String.class), 57, 1));
        calculated.put("LIQUI", Factory.substring(
   		       F("SMTAB00F", "XDATTB", String.class), 51, 1));


        buildPersistenceQuery();
    }
    
    /* (non-Javadoc)
     * @see it.smi.adex.contentproviders.generics.GenericsContentProvider#getProviderQuery(org.jooq.SelectSelectStep)
     */
    @Override
    protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
    	// Only the table type is filtered, so every "01GI" register appears whether or not it has
    	// a CGDTG00F row.
    	return
        select
        .from(SMTAB)
    	.leftOuterJoin(CGDTG).on(matrix.get(SMTAB, CGDTG))
        .where(
        			F("SMTAB00F", "XTIPTB", String.class).eq("01GI")
        			);
    }
    
    
    /**
     * Costruisce le query per il salvataggio dei dati sul db
     */
    private void buildPersistenceQuery() {
        // Query di inserimento
        insertQuery = String.format(
                "insert into %1$s (cdgagi, flesgi) values (?, ?)",
                SqlLibrary.getInstance().getFileLibraryName("CGDTG00F")
        );

        // Query di cancellazione
        deleteQuery = String.format(
                "delete from %1$s where cdgagi = ?",
                SqlLibrary.getInstance().getFileLibraryName("CGDTG00F")
        );


        // Query di update
        updateQuery = String.format(
                "update %1$s set flesgi = ? where cdgagi = ?",
                SqlLibrary.getInstance().getFileLibraryName("CGDTG00F")
        );
    }

    
    /**
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    @Override
    public void dispose() {
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
     *      java.lang.Object, java.lang.Object)
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // A null input keeps the current rows and any pending changes.
        if (newInput == null)
            return;
        // The pending sets are cleared after the reload because they refer to records that are no
        // longer shown.
        reload();
        inserted.clear();
        modified.clear();
        deleted.clear();
    }

    /* (non-Javadoc)
     * @see it.smi.adex.contentproviders.generics.GenericsContentProvider#getAlias(java.lang.String)
     */
    @Override
    protected String getAlias(String tableName) {
        return tables.get(tableName).toString();
    }

    /* (non-Javadoc)
     * @see it.smi.adex.contentproviders.generics.GenericsContentProvider#getDefaultOrder()
     */
    @Override
    protected String[] getDefaultOrder() {
        return defaultOrder;
    }

    /* (non-Javadoc)
     * @see it.smi.adex.contentproviders.generics.GenericsContentProvider#getCalculatedFields()
     */
    @Override
    protected Map<String, Field<?>> getCalculatedFields() {
        return calculated;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    @Override
    public Object[] getElements(Object input) {
    	return getRecords().toArray();
    }

    /**
     * Indica se ci sono record inseriti, modificati o cancellati da salvare.
     */
	@Override
	public boolean isDirty() {
		return !inserted.isEmpty()
		|| !deleted.isEmpty()
		|| !modified.isEmpty();
	}
	    
    /**
	 * Salva sul db le cancellazioni, le modifiche e gli inserimenti pendenti;
	 * il flag viene scritto come "S" (escluso), "P" (split) o blank.
	 */
	public void persist() {
		if (!isDirty()) return;
		PreparedStatement ps = null;
		try {
			// Deletes run first, then updates, then inserts. Each set is cleared only after its
			// whole batch succeeds, so a failure leaves the current set and every later set
			// pending.
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);				
	            for (SimpleRecord item : deleted) {
	                ps.setString(1, (String)item.get("SMTAB00F.XCODTB"));
	                ps.executeUpdate();
	            }
				deleted.clear();
			}
			if (!modified.isEmpty()) {
				// One variable holds the statement of each batch, so the previous batch's
				// statement is closed before it is replaced.
				if (ps != null)
					ps.close();
				ps = StatementFactory.newPreparedStatement(updateQuery);
	            for (SimpleRecord item : modified) {
	            	// The exclusion switch is checked before split, so a record with both switches
	            	// on is written as "S"; with neither on the flag is a single space.
	            	if ((Boolean) item.get("CGDTG00F.FLESGI"))
	            		ps.setString(1, "S");
	            	else if ((Boolean) item.get("SPLIT"))
	            		ps.setString(1, "P");
	            	else
	            		ps.setString(1, " ");
	                    
	                // The SMTAB00F code is the key because the join equates XCODTB with CDGAGI.
	                ps.setString(2, (String)item.get("SMTAB00F.XCODTB"));
	                ps.executeUpdate();
	            }
				modified.clear();
			}
			if (!inserted.isEmpty()) {
				if (ps != null)
					ps.close();
				ps = StatementFactory.newPreparedStatement(insertQuery);
	            for (SimpleRecord item : inserted) {
	            	// Column order follows insertQuery (cdgagi, flesgi); the flag value is chosen
	            	// with the same S-before-P rule as the update.
	            	ps.setString(1, (String)item.get("SMTAB00F.XCODTB"));
	            	
	            	if ((Boolean) item.get("CGDTG00F.FLESGI"))
	            		ps.setString(2, "S");
	            	else if ((Boolean) item.get("SPLIT"))
	            		ps.setString(2, "P");
	            	else
	            		ps.setString(2, " ");
	                ps.executeUpdate();
	            }
				inserted.clear();
			}
		} catch (Exception x) {
			// The error is logged and rethrown, and isDirty stays true.
			log.error("Errore nel salvataggio dei dati : " + x);
			// The original exception is wrapped unchanged, and the sets not yet cleared stay
			// pending.
			throw new RuntimeException(x);
		} finally {
			try {
				// A failure while closing the last statement is only logged, so it never hides the
				// exception thrown from the try block.
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				log.error("Errore in chiusura cursore-salvataggio dei dati : "
						+ e);
			}
		}
                
	}

	/**
	 * @return the inserted
	 */
	public HashSet<SimpleRecord> getInserted() {
		// Returns the live set, so a caller's changes to it directly change what persist will
		// write.
		return inserted;
	}

	/**
	 * @return the modified
	 */
	public HashSet<SimpleRecord> getModified() {
		return modified;
	}

	/**
	 * @return the deleted
	 */
	public HashSet<SimpleRecord> getDeleted() {
		return deleted;
	}

	/**
	 * True for a pending insert or update; a pending delete is reported by isDeleted.
	 */
	public boolean isTouched(SimpleRecord me) {
		if (inserted.contains(me) || modified.contains(me)) return true;
		return false;
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	/**
	 * Cancels a pending insert but leaves a pending update in place; persist runs the delete
	 * before the update.
	 */
	public void addDeleted(SimpleRecord record) {
		inserted.remove(record);
		deleted.add(record);
	}

	public void addInsert(SimpleRecord record) {
		inserted.add(record);
	}

	public void addModify(SimpleRecord record) {
		modified.add(record);
	}

	/**
	 * Records an edit of column val. The record is first classified as insert or update, turning
	 * both switches off can then turn that into no change or a delete, and only then is the value
	 * stored.
	 */
	public void setValue(int val, SimpleRecord me, Object newValue) {
		// An unchanged value is ignored, but a null new value always goes on.
		if (newValue != null && newValue.equals(me.get(val))) return;
		// With no CGDTG00F row the edit becomes an insert. With a row it becomes an update and
		// cancels any pending delete of the same record.
		if (!(Boolean)me.get("FOUND")) {
			if (!inserted.contains(me)) inserted.add(me);
		} else {
			if (deleted.contains(me)) deleted.remove(me);
			if (!modified.contains(me)) modified.add(me);
		}

		// Se è l'attributo che decide se il record è in qualche modo marcato, e se
		// disattivandolo tutti i campi di questo dovessero essere nulli/vuoti
		if (getMetadata().get(val).getFullFieldName().equals("CGDTG00F.FLESGI")
		|| getMetadata().get(val).getFullFieldName().equals("SPLIT")) {
			// Works out the switch values after the edit: the edited switch takes newValue and the
			// other keeps the record's current value. A null counts as off.
			Boolean esclu = (Boolean)me.get(getMetadata().getMetadataIndex("CGDTG00F.FLESGI"));
			if (getMetadata().get(val).getFullFieldName().equals("CGDTG00F.FLESGI"))
				esclu = (Boolean)newValue;
			Boolean split = (Boolean)me.get(getMetadata().getMetadataIndex("SPLIT"));
			if (getMetadata().get(val).getFullFieldName().equals("SPLIT"))
				split = (Boolean)newValue;
			// For example, unchecking FLESGI on an existing row with SPLIT already off drops the
			// update and queues a delete of the CGDTG00F row. On a new row the pending insert is
			// just dropped and nothing is deleted.
			if ((esclu == null || !esclu) && (split == null || !split)) {
				if (inserted.contains(me)) inserted.remove(me);
				if (modified.contains(me)) modified.remove(me);
				if (!deleted.contains(me) && (Boolean) me.get("FOUND"))
					deleted.add(me);
			}
		}

		// The value is stored last, so the comparison at the top of the method still saw the old
		// value.
		me.set(val, newValue);
	}
}
