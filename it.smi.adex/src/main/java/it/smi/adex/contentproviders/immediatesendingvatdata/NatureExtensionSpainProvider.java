/*
 * Backs a JFace structured viewer with the SMTAB00F rows whose XTIPTB is "01CI", left-joined on
 * XCODTB = CDGACI to CGETN00F, plus several values cut out of the XDATTB text. Edits arrive
 * through setValue. It sorts each record into the inserted, modified or deleted sets, depending on
 * whether a CGETN00F row was found and whether the five editable CGETN00F columns end up empty.
 * persist then writes those sets to CGETN00F with delete, update and insert statements built once
 * in the constructor. A new non-null viewer input reloads the rows and discards every pending
 * change.
 */
package it.smi.adex.contentproviders.immediatesendingvatdata;

import it.smi.adex.Messages;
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

public class NatureExtensionSpainProvider extends GenericsContentProvider
 implements IStructuredContentProvider {

  /**
   * These sets hold pending changes to CGETN00F. isDirty is true while any of them is non-empty,
   * and persist empties each one after writing it.
   */
  private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
  private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
  private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();

  private final String ditta = "";
  private final String cliente = "";

  /**
   * Library-qualified tables aliased SMTAB00F and CGETN00F; every field reference in this class
   * uses these alias names.
   */
  private final Table<?> SMTAB;
  private final Table<?> FTPAN;


  private final TMatrix matrix = new TMatrix();

  private final String[] defaultOrder;

  private final Map<String, Field<?>> calculated;

  private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
  private static final Logger log = Logger
   .getLogger(NatureExtensionSpainProvider.class);
  private String insertQuery = null;
  private String deleteQuery = null;
  private String updateQuery = null;

  public NatureExtensionSpainProvider() {
   super(new Metadata());
   final SqlLibrary lib = SqlLibrary.getInstance();
   SMTAB = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("SMTAB00F");
   FTPAN = Factory.table(lib.getFileLibraryName("CGETN00F")).as("CGETN00F");

   tables.put("SMTAB00F", SMTAB);
   tables.put("CGETN00F", FTPAN);

   // relazioni tra tabelle
   matrix.addEqual(SMTAB, "XCODTB", FTPAN, "CDGACI");


   defaultOrder = new String[] {"SMTAB00F.XCODTB"};

   // Definisco i campi calcolati
   calculated = new HashMap<String, Field<?>>();
   
   // FOUND is 0 when the left join found no CGETN00F row (CDGACI is null) and 1 otherwise.
   // setValue reads it to choose between an insert and an update.
   calculated.put(
    "FOUND", // booleano se il record esite in CGETN00F
    Factory.decode().when(F("CGETN00F", "CDGACI").isNull(), Factory.val(0))
     .otherwise(Factory.val(1)));

   // jOOQ substring is 1-based and takes a length, so this covers characters 9 to 28 of XDATTB.
   calculated.put(
    "DESC_GAL", // estratto all'interno di SMTAB00F.XDATTB
    Factory.substring(F("SMTAB00F", "XDATTB", String.class), 9, 20));

   
   
   // Gives 1 when character 109 of XDATTB is an asterisk, otherwise 0.
   calculated.put(
    "INCLUSO", // estratto all'interno di SMTAB00F.XDATTB
    Factory.decode().when(F("SMTAB00F", "XDATTB", String.class).substring(109,1).equal("*"), Factory.val(1))
             .otherwise(Factory.val(0)));

   // Raw SQL: the four characters from position 29 become a 4-digit DECIMAL, are divided by 100
   // and are cast to DECIMAL(4,2), so for example "2100" yields 21.00.
   calculated.put(
    "ALIQU", // estratto all'interno di SMTAB00F.XDATTB
    Factory.field("DECIMAL(DECIMAL(SUBSTR(XDATTB, 29, 4), 4)/ 100, 4, 2)")); 

   // Characters 111-112 of XDATTB pick one of three trimmed message texts for "ES", "NI" or "NS";
   // any other code gives an empty string.
   calculated.put(
    "SIGLA",
    Factory.decode().when(F("SMTAB00F", "XDATTB",String.class).substring(111,2).equal("ES"),
     Factory.trim(Messages.esente))
      .when(F("SMTAB00F", "XDATTB",String.class).substring(111,2).equal("NI"),Factory.trim(Messages.nonimponibile))
      .when(F("SMTAB00F", "XDATTB",String.class).substring(111,2).equal("NS"),
       Factory.trim(Messages.nonsoggetto)).otherwise(Factory.trim("")));
      
   // Gives 0 when character 120 of XDATTB is a blank and 1 for any other character.
   calculated.put(
    "ALIQ_REC",
    Factory.decode().when(F("SMTAB00F", "XDATTB",String.class).substring(120,1).equal(" "),Factory.val(0))
     .otherwise(Factory.val(1)));
   
   // Registered under the column's full name, so a missing row or "N" reads as 0 and any other
   // stored value reads as 1. setValue and persist treat this field as a Boolean, and persist
   // writes it back as "S" or "N".
   calculated.put("CGETN00F.BNIVCI"// 1 se bene da investimento
     , Factory.decode().when(
       F("CGETN00F", "BNIVCI", String.class).isNull()
         .or(F("CGETN00F", "BNIVCI", String.class).eq("N")),
       Factory.val(0)).otherwise(Factory.val(1)));
       
   
   // Creo le query di inserimento, aggiornamento, cancellazione
   buildPersistenceQuery();
  }

  @Override
  protected SelectOrderByStep getProviderQuery(
   final SelectSelectStep select) {
   // The left outer join keeps each matching SMTAB00F row even when it has no CGETN00F row; in
   // that case the CGETN00F columns are null and FOUND is 0.
   return select.from(SMTAB).leftOuterJoin(FTPAN)
    .on(matrix.get(SMTAB, FTPAN))
    .where(F("SMTAB00F", "XTIPTB", String.class).eq("01CI"));
  }


  /**
   * All three statements target the library-qualified CGETN00F and are keyed by CDGACI. persist
   * binds parameters in exactly the column order written here, so the two must change together.
   */
  private void buildPersistenceQuery() {
   insertQuery = String.format(
    "insert into %1$s (CDGACI, ESENCI, NONSCI, ASSOCI, TPCECI, BNIVCI) values " +
            "(?, ?, ?, ?, ?, ?)",
            SqlLibrary.getInstance().getFileLibraryName("CGETN00F"));
   deleteQuery = String.format(
    "delete from %1$s where CDGACI = ?",
    SqlLibrary.getInstance().getFileLibraryName("CGETN00F"));
   updateQuery = String
    .format("update %1$s set ESENCI = ?, NONSCI = ?, ASSOCI = ?, TPCECI = ?, BNIVCI = ? " +
    		"where CDGACI = ?",
     SqlLibrary.getInstance().getFileLibraryName("CGETN00F"));
  }

  @Override
  public void dispose() {}

  @Override
  public void inputChanged(final Viewer viewer, final Object oldInput,
   final Object newInput) {
   // A null input leaves the current rows and the pending sets untouched.
   if (newInput == null) {
    return;
   }
   reload();
   // Pending changes are dropped after the reload because they refer to the records of the
   // previous input.
   inserted.clear();
   modified.clear();
   deleted.clear();
  }

  @Override
  protected String getAlias(final String tableName) {
   // Only SMTAB00F and CGETN00F are registered in tables.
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
  public Object[] getElements(final Object input) {
   // The input argument is ignored; the records come from the last load done by the superclass.
   return getRecords().toArray();
  }

  @Override
  public boolean isDirty() {
   return !inserted.isEmpty() || !deleted.isEmpty()
    || !modified.isEmpty();
  }

  /**
   * Runs deletes, then updates, then inserts. A set is cleared only after all its rows are
   * written, so if an error stops it partway, that set and later ones stay pending and isDirty()
   * stays true. The error is logged and rethrown.
   */
  public void persist() {
   if (!isDirty()) {
    return;
   }
   PreparedStatement ps = null;
   try {
    if (!deleted.isEmpty()) {
     // Deletes bind only the key: SMTAB00F.XCODTB goes into CDGACI.
     ps = StatementFactory.newPreparedStatement(deleteQuery);
     for (final SimpleRecord item : deleted) {
     
      ps.setString(1, (String) item.get("SMTAB00F.XCODTB"));
      ps.executeUpdate();
     }
     deleted.clear();
    }
    if (!modified.isEmpty()) {
     // The previous statement is closed before ps is pointed at a new one, because the finally
     // block closes only the last one.
     if (ps != null) {
      ps.close();
     }
     ps = StatementFactory.newPreparedStatement(updateQuery);
     for (final SimpleRecord item : modified) {
      ps.setString(1, (String) item.get("CGETN00F.ESENCI"));
      ps.setString(2, (String) item.get("CGETN00F.NONSCI"));
      ps.setString(3, (String) item.get("CGETN00F.ASSOCI"));
      ps.setString(4, (String) item.get("CGETN00F.TPCECI"));
      // The Boolean flag is stored as "S" for true and "N" for false.
      ps.setString(5, (Boolean) item.get("CGETN00F.BNIVCI") ? "S" : "N");
      // Here the key is the last parameter, while in the insert it is the first.
      ps.setString(6, (String) item.get("SMTAB00F.XCODTB"));
      ps.executeUpdate();
     }
     modified.clear();
    }
    if (!inserted.isEmpty()) {
     if (ps != null) {
      ps.close();
     }
     ps = StatementFactory.newPreparedStatement(insertQuery);
     for (final SimpleRecord item : inserted) {
      ps.setString(1, (String) item.get("SMTAB00F.XCODTB"));
      ps.setString(2, (String) item.get("CGETN00F.ESENCI"));
      ps.setString(3, (String) item.get("CGETN00F.NONSCI"));
      ps.setString(4, (String) item.get("CGETN00F.ASSOCI")); 
      ps.setString(5, (String) item.get("CGETN00F.TPCECI")); 
      ps.setString(6, (Boolean) item.get("CGETN00F.BNIVCI") ? "S" : "N");
      ps.executeUpdate();
     }
     inserted.clear();
    }
   } catch (final Exception x) {
    log.error("Errore nel salvataggio dei dati : "
     + x);
    throw new RuntimeException(x);
   } finally {
    try {
     if (ps != null && !ps.isClosed()) {
      ps.close();
     }
    } catch (final SQLException e) {
     log.error("Errore in chiusura cursore-salvataggio dei dati : "
      + e);
    }
   }
  }

  /**
   * These getters return the live sets, not copies, so a caller that changes them also changes
   * isDirty and what persist writes.
   */
  public HashSet<SimpleRecord> getInserted() {
   return inserted;
  }


  public HashSet<SimpleRecord> getModified() {
   return modified;
  }

  public HashSet<SimpleRecord> getDeleted() {
   return deleted;
  }

  /**
   * True for records waiting to be inserted or updated; a record that is only waiting for deletion
   * gives false.
   */
  public boolean isTouched(final SimpleRecord me) {
   if (inserted.contains(me) || modified.contains(me)) {
    return true;
   }
   return false;
  }

  public boolean isDeleted(final SimpleRecord me) {
   return deleted.contains(me);
  }

  public void addDeleted(final SimpleRecord record) {
   // A record queued for insert is withdrawn before it is queued for deletion.
   inserted.remove(record);
   deleted.add(record);
  }

  public void addInsert(final SimpleRecord record) {
   inserted.add(record);
  }

  public void addModify(final SimpleRecord record) {
   modified.add(record);
  }


  /**
   * val indexes both the record and the metadata. The record is classified first and the new value
   * is stored at the end, so the checks below still see the old value in me.
   */
  public void setValue(final int val, final SimpleRecord me,
   final Object newValue) {
   // Se inizialmente non era trovato allora si accoda ad
   // "inserted"
   // Se era gia trovato
   // Se contenuto in "deleted"
   // allora viene rimosso dalla lista "deleted"
   // se non contenuto in "modified"
   // allora viene accodato
   if (newValue != null && newValue.equals(me.get(val))) {
    return;
   }
   // FOUND false means no CGETN00F row exists yet, so the edit becomes an insert. Otherwise the
   // existing row is updated and any pending delete of it is cancelled.
   if (!(Boolean)me.get("FOUND")) {
    if (!inserted.contains(me)) {
     inserted.add(me);
    }
   } else {
    if (deleted.contains(me)) {
     deleted.remove(me);
    }
    if (!modified.contains(me)) {
     modified.add(me);
    }
   }
   // Only an edit to one of the five editable CGETN00F columns can leave the row empty.
   if(getMetadata().get(val).getFullFieldName().equals("CGETN00F.ESENCI")||
           getMetadata().get(val).getFullFieldName().equals("CGETN00F.NONSCI")||
           getMetadata().get(val).getFullFieldName().equals("CGETN00F.ASSOCI")||
           getMetadata().get(val).getFullFieldName().equals("CGETN00F.TPCECI")||
           getMetadata().get(val).getFullFieldName().equals("CGETN00F.BNIVCI")){  	   
	   // Collects the five values as they will be after this edit, substituting newValue for the
	   // edited one. The final else covers BNIVCI, since only five names pass the test above.
	   String esente = (String) me.get(getMetadata().getMetadataIndex("CGETN00F.ESENCI"));
	   String nonsog = (String) me.get(getMetadata().getMetadataIndex("CGETN00F.NONSCI"));
	   String classsog = (String) me.get(getMetadata().getMetadataIndex("CGETN00F.ASSOCI"));	   
	   String tipocess = (String) me.get(getMetadata().getMetadataIndex("CGETN00F.TPCECI"));
	   Boolean beneDaInvest = (Boolean) me.get(getMetadata().getMetadataIndex("CGETN00F.BNIVCI"));
	   if(getMetadata().get(val).getFullFieldName().equals("CGETN00F.ESENCI")){
		   esente= (String) newValue;
	   }else if(getMetadata().get(val).getFullFieldName().equals("CGETN00F.NONSCI")){
           nonsog= (String) newValue;
	   }else if(getMetadata().get(val).getFullFieldName().equals("CGETN00F.ASSOCI")){
		   classsog= (String) newValue;
       }else if(getMetadata().get(val).getFullFieldName().equals("CGETN00F.TPCECI")){
    	   tipocess= (String) newValue;
       }else{
    	   beneDaInvest= (Boolean) newValue;
       }
	   
	   // When all four texts are null or blank and the flag is null or false, the CGETN00F row has
	   // no content: a pending insert is dropped and a pending update becomes a delete. For
	   // example, clearing ESENCI on a found row whose other four fields are already empty moves
	   // it from modified to deleted.
	   if(  (esente == null || esente.trim().isEmpty()) &&
       			(nonsog == null ||  nonsog.trim().isEmpty() )&& 
       			(classsog == null ||  classsog.trim().isEmpty() )&&
       			(tipocess == null ||  tipocess.trim().isEmpty() )&&
       			(beneDaInvest == null ||  !beneDaInvest )      		  
       			){
           if (inserted.contains(me)) {
	    	   inserted.remove(me);
	    	   }
	       if (modified.contains(me)){
	    	   deleted.add(me);
	    	   modified.remove(me);
	    	   }
	       }        
	   }     					
   
   // The value is stored even when the record has just been queued for deletion, so the record
   // shows the cleared field.
   me.set(val, newValue);
  }

}
