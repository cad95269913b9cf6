package it.smi.adex.contentproviders.communicationinvoicedata;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * 
 * DocumentTypeContentProvider - Content provider per la gestione dei padri delle
 * tipologia di documento.
 *
 */
public class DocumentTypeContentProvider extends GenericsContentProvider implements
        IStructuredContentProvider {

    /**
     * Pending changes not yet written to the database; being HashSets, a record added twice is
     * stored once under SimpleRecord's equals/hashCode.
     */
    private final HashSet<SimpleRecord> inserted = new java.util.HashSet<SimpleRecord>();
    private final HashSet<SimpleRecord> deleted = new java.util.HashSet<SimpleRecord>();
    private final HashSet<SimpleRecord> modified = new java.util.HashSet<SimpleRecord>();
    private final Table<?> SMTAB;
    private final Table<?> CGDTU;
    private final TMatrix matrix = new TMatrix();
    private final String[] defaultOrder;
    private final Map<String, Field<?>> calculated;
    /**
     * Maps the bare table names used in field references to their aliased tables; getAlias looks
     * names up here, so a name missing from this map makes getAlias throw a NullPointerException.
     */
    private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
    private String insertQuery = null;
    private String deleteQuery = null;
    private String updateQuery = null;
            
    
    /**
     * 
     * DocumentTypeContentProvider - Costruttore.
     * 
     */
    public DocumentTypeContentProvider() {
        super(new Metadata());
        SqlLibrary lib = SqlLibrary.getInstance();

       
        // The physical name comes from the library lookup, but the alias is the bare file name, so
        // F("SMTAB00F", ...) and record keys such as "SMTAB00F.XCODTB" resolve whatever library
        // holds the file.
        SMTAB = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("SMTAB00F");
        CGDTU = Factory.table(lib.getFileLibraryName("CGDTU00F")).as("CGDTU00F");

        tables.put("SMTAB00F", SMTAB);
        tables.put("CGDTU00F", CGDTU);


        // Sets the left-join condition used by getProviderQuery; CGDTU00F columns are null for
        // table codes with no TABGACA row.
        matrix.addEqual(SMTAB, "XCODTB", CGDTU, "TABGACA");
        

        defaultOrder = new String[] {
            "SMTAB00F.XCODTB"
        };
                     
        calculated = new HashMap<String, Field<?>>();
        // FOUND is 0 when the join found no CGDTU00F row and 1 otherwise; setValue reads it as a
        // Boolean to choose between insert and update.
        calculated.put("FOUND", Factory.decode().when(F("CGDTU00F","TABGACA").isNull(),Factory.val(0)).otherwise(Factory.val(1)));
        // Description taken as 20 characters of XDATTB starting at position 9 (SQL positions are
        // 1-based, so positions 9 to 28).
        calculated.put("DESC_GAL", Factory.substring(
        		   F("SMTAB00F", "XDATTB", String.class), 9, 20));

        // Runs after the tables are set up; the three SQL strings are fixed for the life of the
        // provider.
        buildPersistenceQuery();
    }

    /* (non-Javadoc)
     * @see it.smi.adex.contentproviders.generics.GenericsContentProvider#getProviderQuery(org.jooq.SelectSelectStep)
     */
    @Override
    protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
        return
            select.from(SMTAB)
            .leftOuterJoin(CGDTU).on(matrix.get(SMTAB, CGDTU))
            .where(
            		F("SMTAB00F", "XTIPTB", String.class).eq("01CA")
            		.and(
            				F("SMTAB00F", "XDATTB", String.class)
            				.substring(29,2).trim().in("F", "A", "I")));
    }

    /**
     * Costruisce le query per il salvataggio dei dati sul db
     */
    private void buildPersistenceQuery() {
        // Query di inserimento
        insertQuery = String.format(
                "insert into %1$s (tabgaca, tabpaca) values (?, ?)",
                SqlLibrary.getInstance().getFileLibraryName("CGDTU00F")
        );

        // Query di cancellazione
        deleteQuery = String.format(
                "delete from %1$s where tabgaca = ?",
                SqlLibrary.getInstance().getFileLibraryName("CGDTU00F")
        );


        // Query di update
        updateQuery = String.format(
                "update %1$s set tabpaca = ? where tabgaca = ?",
                SqlLibrary.getInstance().getFileLibraryName("CGDTU00F")
        );
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    @Override
    public void dispose() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // A null input leaves the current rows and any pending changes untouched.
        if (newInput == null) return;

        // Reloading replaces the rows, so the pending sets are cleared with it because they refer
        // to records that are no longer shown.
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
    	// Returns the rows loaded by the base class through getProviderQuery; the input argument
    	// is not used.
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
     * Salva sul db le cancellazioni, le modifiche e gli inserimenti pendenti.
     */
	public void persist() {
		// Nothing pending means no statement is opened at all.
		if (!isDirty()) return;
		PreparedStatement ps = null;

		try {
			
			// Deletes run first, then updates, then inserts. Each set is cleared only after its
			// whole batch succeeds, so if a statement fails the current set and every later set
			// stay pending and isDirty stays true.
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);				
	            for (SimpleRecord item : deleted) {
	                // The SMTAB00F code is the key for CGDTU00F because the join equates XCODTB
	                // with TABGACA.
	                ps.setString(1, (String)item.get("SMTAB00F.XCODTB"));
	                ps.executeUpdate();
	            }
	            StatementFactory.close(ps);
				deleted.clear();
			}
			
			
			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
	            for (SimpleRecord item : modified) {
	        		// The parameter order follows updateQuery: the new TABPACA first, then the key
	        		// in the where clause.
	        		ps.setString(1, (String)item.get("CGDTU00F.TABPACA"));
	                ps.setString(2, (String)item.get("SMTAB00F.XCODTB"));
	                ps.executeUpdate();
	            }
	            StatementFactory.close(ps);
				modified.clear();
			}
			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
	            for (SimpleRecord item : inserted) {
	                // The parameter order follows insertQuery's column list (tabgaca, tabpaca).
	                ps.setString(1, (String)item.get("SMTAB00F.XCODTB"));
	        		ps.setString(2, (String)item.get("CGDTU00F.TABPACA"));
	                ps.executeUpdate();
	            }
	            StatementFactory.close(ps);
				inserted.clear();
			}
				
		} catch (Exception x) {
			// The error is printed and rethrown unchecked; isDirty stays true.
			x.printStackTrace();
			throw new RuntimeException(x);
		}
		finally{
			// Releases the statement of whichever batch was open when an exception was thrown.
			StatementFactory.close(ps);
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
	 * True for a record with a pending insert or update; a pending delete is reported separately
	 * by isDeleted.
	 */
	public boolean isTouched(SimpleRecord me) {
		if (inserted.contains(me) || modified.contains(me)) return true;
		return false;
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	/**
	 * Cancels a pending insert but leaves any pending update in place; persist runs the delete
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
	 * Records an edit of column val. The record is first classified as insert or update, a blank
	 * TABPACA can then turn that into no change or a delete, and only after that is the value
	 * stored.
	 */
	public void setValue(int val, SimpleRecord me, Object newValue) {
		// An unchanged value is ignored, but a null new value always goes on, even when the old
		// value is also null.
		if (newValue != null && newValue.equals(me.get(val))) return;
		// With no CGDTU00F row the edit becomes an insert. With a row it becomes an update and
		// cancels any pending delete of the same record.
		if (!(Boolean)me.get("FOUND")) {
			if (!inserted.contains(me)) inserted.add(me);
		} else {
			if (deleted.contains(me)) deleted.remove(me);
			if (!modified.contains(me)) modified.add(me);
		}

		// Se è l'attributo che decide se il record è in qualche modo marcato, e se
		// disattivandolo tutti i campi di questo dovessero essere nulli/vuoti
		if (getMetadata().get(val).getFullFieldName().equals("CGDTU00F.TABPACA")) {
			// For example, clearing TABPACA to spaces on an existing row moves the record from
			// modified to deleted, so persist removes its CGDTU00F row. On a new row the pending
			// insert is simply dropped.
			String tipDoc = (String)me.get(getMetadata().getMetadataIndex("CGDTU00F.TABPACA"));
			if (getMetadata().get(val).getFullFieldName().equals("CGDTU00F.TABPACA"))
				tipDoc = (String)newValue;
			if (tipDoc == null || tipDoc.trim().isEmpty()) {
				if (inserted.contains(me)) inserted.remove(me);
				if (modified.contains(me)) {
					deleted.add(me);
					modified.remove(me);
				}
			}
		}
		// The value is stored last, so the comparison above still saw the old value.
		me.set(val, newValue);
	}

}
