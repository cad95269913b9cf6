/*
 * Lists the VAT codes, which are the SMTAB rows whose XTIPTB is "01CI", left-joined to the CG347C
 * extension table on XCODTB = TABGACI. It adds calculated columns for existence, description,
 * rate, an optional recargo flag, TPOPE and ESCLESTR. setValue queues edited records in `inserted`
 * when no extension row exists, or in `modified` when one does. It moves them to the delete queue
 * once both TPOPE and ESCLESTR would become empty. persist then runs DELETE, UPDATE and INSERT in
 * that order, each keyed on the trimmed XCODTB.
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

public class Mod347VatCodesExtensionProvider extends AbstractExtensionProvider {
	private static final Logger log = Logger.getLogger(Mod347VatCodesExtensionProvider.class);
	
	private final Table<Record> CG347C;
	private final Table<Record> SMTAB;
	
    private final String TABLE_TYPE_CI = "01CI";
    
    private final String extensionTableName = "CG347C0F";
    private final String smtabTableName = "SMTAB00F";
    private final String extensionTable = SqlLibrary.getInstance().getFileLibraryName(extensionTableName);
    
    /**
     * When recaricoFlag is true, an extra ALIQUOTA_RECARGO column is calculated.
     */
    public Mod347VatCodesExtensionProvider(boolean recaricoFlag){
    	super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		
		SMTAB = Factory.table(lib.getFileLibraryName(smtabTableName)).as(smtabTableName);
		CG347C = Factory.table(lib.getFileLibraryName(extensionTableName)).as(extensionTableName);
		
		tables.put(smtabTableName, SMTAB);
		tables.put(extensionTableName, CG347C);
		
		matrix.addEqual(SMTAB, "XCODTB", CG347C, "TABGACI");
		
		calculated = new HashMap<String, Field<?>>();
		// After the left join, TABGACI is null exactly when the code has no CG347C row. FOUND is
		// then 0, otherwise 1, and alreadyExists reads this flag.
		calculated.put("FOUND", Factory.
				decode().
					when(F(CG347C, "TABGACI", String.class).isNull(), Factory.val(0)).
					otherwise(Factory.val(1))); 
		// Takes 20 characters of XDATTB starting at position 9; SQL substring positions start at
		// 1.
		calculated.put("DESC_GAL", Factory.
				substring(F(SMTAB, "XDATTB", String.class), 9, 20)); 
		// Raw SQL that reads 4 characters of XDATTB from position 29 as a number and divides by
		// 100 into DECIMAL(4,2). For example, "2100" becomes 21.00.
		calculated.put("ALIQU", Factory.
				field("DECIMAL(DECIMAL(SUBSTR(XDATTB, 29, 4), 4)/ 100, 4, 2)")); 
		if(recaricoFlag) { 
			/* se il carattere 120 di XDATTB vale S il codice IVA ha un valore di recargo */
			calculated.put("ALIQUOTA_RECARGO", Factory.
					decode().when(Factory.substring(F(SMTAB, "XDATTB", String.class), 120, 1).eq("S"), Factory.val(1)).otherwise(Factory.val(0)));		
		}
		// Codes without an extension row show TPOPE as "" rather than null, so the trim calls in
		// setValue and persist see a string.
		calculated.put(extensionTableName+".TPOPE", Factory.
				coalesce(F(CG347C, "TPOPE", String.class), 
				new Field[] { Factory.val("")}));
		// Gives 0 when ESCLESTR is null or empty and 1 otherwise. persist writes the value back as
		// "S" when the record holds true and as "" when it holds false.
		calculated.put(extensionTableName+".ESCLESTR", Factory.
				decode().
					when(F(CG347C, "ESCLESTR", String.class).isNull().or(F(CG347C, "ESCLESTR", String.class).equal("")), Factory.val(0)).
					otherwise(Factory.val(1))); 

		defaultOrder = new String[] { smtabTableName+".XCODTB"};
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// The left join keeps VAT codes that have no extension row, so they can be edited and
		// later inserted.
		return select.from(SMTAB).leftOuterJoin(CG347C)
					 .on(matrix.get(SMTAB, CG347C))
					 .where(F(SMTAB, "XTIPTB", String.class).eq(TABLE_TYPE_CI)); // recupero solo i codici IVA
	}
	
    protected String getInsertQuery() {
    	// Bind order: code, TPOPE, ESCLESTR.
    	return String.format("INSERT INTO %1$s (TABGACI, TPOPE, ESCLESTR) VALUES (?, ?, ?)", extensionTable);
    }
    
    protected String getDeleteQuery() {
    	return String.format("DELETE FROM %1$s WHERE TABGACI = ?", extensionTable);  
    }
    
    protected String getUpdateQuery() {
    	// Bind order: TPOPE, ESCLESTR, then the TABGACI key.
    	return String.format("UPDATE %1$s SET TPOPE = ?, ESCLESTR = ? WHERE TABGACI = ?", extensionTable);  
    }
    
	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// True means a CG347C row was joined for this code.
		return ((boolean)me.get("FOUND")); // indica se il record esiste nel file di estensione
	}

	@Override
	public void persist()  {
		if (!isDirty()) return;
		
    	try {
			/*** 1. gestione cancellazione */
			if (!deleted.isEmpty()) {
				try {
					// Removes the extension row whose TABGACI equals the trimmed SMTAB code.
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery())) {
						SimpleRecord item;
						String codiceIva;
						
						for (Iterator<SimpleRecord> iter = deleted.iterator(); iter.hasNext(); ) {
							item = iter.next();
							codiceIva = ((String) item.get(smtabTableName+".XCODTB")).trim();
							ps.setString(1, codiceIva);
							ps.executeUpdate();
						}
						deleted.clear();
					}
				} catch (Exception e) {
					throw new Exception("problema in cancellazione record file "+extensionTableName+" - anagrafica dell'estensione tabella Codici IVA: "+e);
				}
			}
			
			/*** 2. gestione update */
			if (!modified.isEmpty()) {
				try {
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())) {
						SimpleRecord item;
						String tipoOperazioneValue;
						String tipoOperazione;
						String esclusioneSterilizzazioneValue;
						String codiceIva;
						
						for (Iterator<SimpleRecord> iter = modified.iterator(); iter.hasNext(); ) {
							item = iter.next();
							
							int i = 0;
							
							tipoOperazioneValue = (String) item.get(extensionTableName+".TPOPE");
							tipoOperazione = tipoOperazioneValue.trim();
							ps.setString(++i, tipoOperazione);
							// Boolean true is stored as "S" and false as "".
							esclusioneSterilizzazioneValue = (Boolean) item.get(extensionTableName+".ESCLESTR") ? "S" : "";
							ps.setString(++i, esclusioneSterilizzazioneValue);
							codiceIva = ((String) item.get(smtabTableName+".XCODTB")).trim();
							ps.setString(++i, codiceIva);
							ps.executeUpdate();
						}
						modified.clear();
					}
				} catch (Exception e) {
					throw new Exception("problema in aggiornamento record file "+extensionTableName+" - anagrafica dell'estensione tabella Codici IVA: "+e);
				}
			}
			
			/*** 3. gestione inserimento */
			if (!inserted.isEmpty()) {
				try {
					try (PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertQuery())) {
						SimpleRecord item;
						String codiceIva;
						
						for (Iterator<SimpleRecord> iter = inserted.iterator(); iter.hasNext(); ) {
							item = iter.next();
							
							int i = 0;
							
							codiceIva = ((String) item.get(smtabTableName+".XCODTB")).trim();
							ps.setString(++i, codiceIva);
							
							String tipoOperazioneValue = (String) item.get(extensionTableName+".TPOPE");
							String tipoOperazione = tipoOperazioneValue.trim();
							ps.setString(++i, tipoOperazione);
							
							boolean esclusioneSterilizzazione = (Boolean) item.get(extensionTableName+".ESCLESTR");
							ps.setString(++i, esclusioneSterilizzazione ? "S" : "");
							
							ps.executeUpdate();
						}
						// Each list is cleared only after all its rows succeed. A failure leaves
						// the list pending, skips later steps and is passed to the caller.
						inserted.clear();
					}
				} catch (Exception e) {
					throw new Exception("problema in inserimento record file "+extensionTableName+" - anagrafica dell'estensione tabella Codici IVA: "+e);
				}
			}
    	} catch(Exception ex) {
    		log.error("Errore nel salvataggio dei dati: " + ex.getMessage());
    		throw new RuntimeException(ex.getMessage(), ex);
    	}
	}

	@Override
	public void setValue(int index, SimpleRecord me, Object value) {
		// Returns early when the value is unchanged; a null value always goes on.
		if (value != null && value.equals(me.get(index))) {
			return;
		}		

		boolean alreadyExists = alreadyExists(me);
		// A record with no extension row is queued for insert on any Boolean edit, or on a String
		// edit that is not blank. Typing "  " into TPOPE of such a code queues nothing.
		if (!alreadyExists) {
			if (!inserted.contains(me)) { 
				if (value instanceof Boolean)
					inserted.add(me);
				if (value instanceof String && !((String) value).trim().isEmpty())
					inserted.add(me);
			}
		} else {
			// An existing record leaves the delete queue and is queued once for update.
			if (deleted.contains(me))
				deleted.remove(me);
			if(!modified.contains(me))
				modified.add(me);
		}
		
		// The condition reads the old values, because me.set runs last. The first branch matches
		// when TPOPE is cleared while it held text and ESCLESTR is false. The second matches when
		// ESCLESTR goes from true to false or null while TPOPE is blank. Either way both fields
		// would end up empty, so the record leaves `inserted`.
		if  (getMetadata().get(index).isEditable() &&
			 ((index ==  me.getMetadata().getMetadataIndex(extensionTableName+".TPOPE") && 
			 StringUtils.isEmpty((String) value) && !((String) me.get(extensionTableName+".TPOPE")).trim().isEmpty() 
			 && !(boolean)me.get(extensionTableName+".ESCLESTR")) 
			 || index ==  me.getMetadata().getMetadataIndex(extensionTableName+".ESCLESTR") && 
			 (value == null || !((boolean) value)) && ((String) me.get(extensionTableName+".TPOPE")).trim().isEmpty() 
			 && (boolean)me.get(extensionTableName+".ESCLESTR"))) {
			/* tipo operazione ed esclusione risultano entrambi vuoti: il record non va inserito
			 * e, se esiste nel file di estensione, va cancellato */
			if (inserted.contains(me))
				inserted.remove(me);
			// Only records that already have an extension row reach `modified`, so only those are
			// turned into a DELETE.
			if (modified.contains(me)) {
				deleted.add(me);
				modified.remove(me);
			}
		}

		// The value is stored last, so that the checks above compare against the previous
		// contents.
		me.set(index, value);
	}

}
