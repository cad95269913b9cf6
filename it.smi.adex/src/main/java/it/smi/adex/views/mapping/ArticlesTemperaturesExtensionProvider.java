/*
 * Supplies a viewer with the rows of the table resolved for "FTPEX55F" that belong to one article,
 * joined to "MGART00F" and ordered by ATTRIBUT then PRORIGA. The rows carry a computed FOUND
 * column. Edits are tracked as record references in three pending sets: inserted, modified and
 * deleted. setValue and the add methods fill these sets and isDirty reports whether any is
 * non-empty. persist writes them to the database and clears each set after its statements have
 * run. inputChanged reloads the records and drops all pending edits, so the article filter must be
 * set before new input arrives.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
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

public class ArticlesTemperaturesExtensionProvider extends GenericsContentProvider implements IStructuredContentProvider {

        /**
         * These sets hold pending edits until persist or inputChanged clears them. The add methods
         * put a record in without removing it from the other sets.
         */
        private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
        private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
        private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
        private final org.jooq.Table<?> FTPEX;


        private final org.jooq.Table<?> MGART;

        /**
         * Holds the join condition between the two tables. The constructor registers it and
         * getProviderQuery reads it back.
         */
        private final TMatrix matrix = new TMatrix();

        private final String[] defaultOrder;
        /**
         * Lookup table for getAlias. Only the two tables put here in the constructor are known,
         * and any other name makes getAlias throw NullPointerException.
         */
        private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

        private String insertQuery = null;
        private String deleteQuery = null;
        private String updateQuery = null;
        
        private final Map<String, Field<?>> calculated;

        
        
        private String filtroArticolo;
        
        public ArticlesTemperaturesExtensionProvider() {

            super(new Metadata());

            SqlLibrary lib = SqlLibrary.getInstance();

            FTPEX = Factory.table(lib.getFileLibraryName("FTPEX55F")).as("FTPEX55F");
            MGART = Factory.table(lib.getFileLibraryName("MGART00F")).as("MGART00F");

            tables.put("FTPEX55F", FTPEX);
            tables.put("MGART00F", MGART);

    		matrix.addEqual(FTPEX, "CDARTIC", MGART, "CDARMA");

            defaultOrder = new String[] {"FTPEX55F.ATTRIBUT", "FTPEX55F.PRORIGA"};

            calculated = new HashMap<String, Field<?>>();
            // FOUND is 0 when the FTPEX55F article code is null and 1 otherwise. setValue reads it
            // to tell new rows from stored ones.
            calculated.put("FOUND", Factory.decode().when(F("FTPEX55F", "CDARTIC").isNull(), Factory.val(0)).otherwise(Factory.val(1)));
    
            buildPersistenceQuery();
        }
        
		@Override
		protected SelectOrderByStep getProviderQuery(SelectSelectStep selectStep) {
            // Joins each FTPEX55F row to MGART00F on CDARTIC = CDARMA and keeps only the rows of
            // filtroArticolo.
            return selectStep.from(FTPEX).join(MGART).on(matrix.get(FTPEX, MGART))
                    .where(Factory.field(FTPEX.getName() + "." + "CDARTIC").equal(filtroArticolo));
        }
        
        
        
        private void buildPersistenceQuery() {

            insertQuery = String.format("insert into %1$s (CDARTIC, PRORIGA, ATTRIBUT, UMTEMPER, TPTEMPER, TEMPERAT) " +
                    "values (?, ?, ?, ?, ?, ?)",
                    SqlLibrary.getInstance().getFileLibraryName("FTPEX55F"));

            // Delete and update match a row by article code and PRORIGA, plus the CDDITTA and
            // CODCLI conditions as written. The insert sets only its six columns.
            deleteQuery = String.format("delete from %1$s where CDARTIC = ? and PRORIGA = ? and CDDITTA = '' and CODCLI =''",
                    SqlLibrary.getInstance().getFileLibraryName("FTPEX55F"));

            updateQuery = String.format("update %1$s set ATTRIBUT = ?, UMTEMPER = ?, TPTEMPER = ?, TEMPERAT = ? " +
                    "where CDARTIC = ? and PRORIGA = ? and CDDITTA = '' and CODCLI =''",
                    SqlLibrary.getInstance().getFileLibraryName("FTPEX55F"));
        }

        @Override
        public void dispose() {

            // do nothing
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

            // A null input keeps the loaded records and pending edits. Any other input reloads
            // from the database and discards all unsaved edits.
            if (newInput == null) {
                return;
            }
            reload();
            inserted.clear();
            modified.clear();
            deleted.clear();
        }

        @Override
        protected String getAlias(String tableName) {

            return tables.get(tableName).toString();
        }

        @Override
        protected String[] getDefaultOrder() {

            return defaultOrder;
        }

        @Override
        protected Map<String, Field<?>> getCalculatedFields() {

            return calculated;
        }

        @Override
        public Object[] getElements(Object input) {
        	// Ignores the input and returns the records from the last reload.
        	return getRecords().toArray();
        }

        


        @Override
        public boolean isDirty() {

            return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
        }
        
        public void persist() {

            if(!isDirty())
                return;


            // Writes deletes first, then updates, then inserts. If a statement fails, the
            // exception is wrapped in RuntimeException, and the failing set and all later sets
            // keep their records.
            PreparedStatement ps = null;

            try {

                if(!deleted.isEmpty()) {
                    ps = StatementFactory.newPreparedStatement(deleteQuery);

                    for(SimpleRecord item:deleted) {
                        // Record positions match the insert columns: 0 CDARTIC, 1 PRORIGA, 2
                        // ATTRIBUT, 3 UMTEMPER, 4 TPTEMPER, 5 TEMPERAT.
                        ps.setString(1, (String) item.get(0));
                        ps.setBigDecimal(2, (BigDecimal) item.get(1));
                        ps.executeUpdate();
                    }

                    StatementFactory.close(ps);
                    deleted.clear();
                }

                if(!modified.isEmpty()) {
                    ps = StatementFactory.newPreparedStatement(updateQuery);

                    for(SimpleRecord item:modified) {
                        ps.setString(1, (String) item.get(2));
                        ps.setString(2, (String) item.get(3));
                        ps.setString(3, (String) item.get(4));                        
                        // The update needs the temperature to already be a BigDecimal. The insert
                        // below goes through toString, so it also accepts text such as "12.5".
                        ps.setBigDecimal(4, (BigDecimal) item.get(5));
                        ps.setString(5, (String) item.get(0));
                        ps.setBigDecimal(6, (BigDecimal) item.get(1));
                        ps.executeUpdate();
                    }

                    StatementFactory.close(ps);
                    modified.clear();
                }

                if(!inserted.isEmpty()) {
                    ps = StatementFactory.newPreparedStatement(insertQuery);

                    for(SimpleRecord item:inserted) {
                        ps.setString(1, (String) item.get(0));
                        ps.setBigDecimal(2, (BigDecimal)item.get(1));
                        ps.setString(3, (String) item.get(2));
                        ps.setString(4, (String) item.get(3));
                        ps.setString(5, (String) item.get(4));
                        ps.setBigDecimal(6, new BigDecimal(item.get(5).toString()));
                        ps.executeUpdate();
                    }

                    StatementFactory.close(ps);
                    inserted.clear();
                }
            } catch (Exception x) {
                x.printStackTrace();
                throw new RuntimeException(x);
            } finally {
                StatementFactory.close(ps);
            }
        }
        
        public HashSet<SimpleRecord> getInserted() {

            // Returns the live set, so changes made by callers alter what persist writes.
            return inserted;
        }

        public HashSet<SimpleRecord> getModified() {

            return modified;
        }

        public HashSet<SimpleRecord> getDeleted() {

            return deleted;
        }

        public boolean isTouched(SimpleRecord me) {

            // True only when the record has a pending insert or update; a pending delete does not
            // count.
            if(!inserted.contains(me) && !modified.contains(me))
                return false;

            return true;
        }

        public boolean isDeleted(SimpleRecord me) {

            return deleted.contains(me);
        }

        public void addDeleted(SimpleRecord record) {

            deleted.add(record);
        }

        public void addInsert(SimpleRecord record) {
            inserted.add(record);
        }

        public void addModify(SimpleRecord record) {
            modified.add(record);
        }
        
        public void setValue(int index, SimpleRecord me, Object newValue) {

            // An unchanged non-null value leaves every set untouched, while a null value always
            // goes on.
            if(newValue != null && newValue.equals(me.get(index)))
                return;

            // A record with FOUND false goes to inserted. A found record leaves deleted and joins
            // modified, so editing a deleted record turns it back into an update.
            if(!(Boolean)me.get("FOUND")) {
                if(!inserted.contains(me))
                    inserted.add(me);
            }
            else {
                if(deleted.contains(me))
                    deleted.remove(me);

                if(!modified.contains(me))
                    modified.add(me);
            }

            // clearing an identity column removes the record
            if(getMetadata().get(index).isIdentity() && (newValue == null || ((String) newValue).trim().isEmpty())) {
                // A record that is only pending insert is simply dropped. A found record was just
                // put in modified, so clearing its identity field always ends with it pending
                // delete. The String cast means identity values must be text here.
                if(inserted.contains(me))
                    inserted.remove(me);

                if(modified.contains(me)) {
                    deleted.add(me);
                    modified.remove(me);
                }
            }

            // The value is stored even when the record was dropped or marked for deletion, so the
            // viewer shows the cleared field.
            me.set(index, newValue);
        }

        
        /**
         * Takes effect on the next reload and does not reload by itself.
         */
        public void setFiltroArticolo(String filtroArticolo) {
			this.filtroArticolo = filtroArticolo;
		}
        
        public String getFiltroArticolo() {
			return filtroArticolo;
		}
    }
