/*
 * Lets the CRDIC00F rows be edited, ordered by PROGGRP and then PROGRIGA. FLAGRGTI and FLAGDMNF
 * are shown as 1 or 0 instead of their stored values. setValue puts each changed row in modified
 * and takes it out of deleted. persist then runs the pending deletes before the updates, keying
 * both on the PROGGRP and PROGRIGA pair. Each update also stamps the current user and a numeric
 * timestamp.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class QuestionnaireConfigurationProvider extends AbstractExtensionProvider {
	
	private static final Logger log = Logger.getLogger(QuestionnaireConfigurationProvider.class);

	private final Table<Record> CRDIC;
	
	private final String CRDIC00F = "CRDIC00F";
	
	private final String extensionTable;
	
	private ArrayList<SimpleRecord> allRecordsList = new ArrayList<SimpleRecord>();
	
	public QuestionnaireConfigurationProvider() {
		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		
		extensionTable = lib.getFileLibraryName(CRDIC00F);
		
		CRDIC = Factory.table(lib.getFileLibraryName(CRDIC00F)).as(CRDIC00F);
		
		tables.put(CRDIC00F, CRDIC);
		
		//
		// FIELDS DEFINITIONS
		//
		calculated = new HashMap<>();
		
		// Only the exact value "S" maps to 1. Any other value, null included, maps to 0.
		calculated.put(CRDIC00F+"."+"FLAGRGTI", Factory.decode()
		.when(F(CRDIC00F,"FLAGRGTI", String.class).equal("S") ,  Factory.val(1) )  	    
		.otherwise(Factory.val(0)));
			
		calculated.put(CRDIC00F+"."+"FLAGDMNF",  Factory.decode()
						.when(F(CRDIC00F,"FLAGDMNF", String.class).equal("S") ,  Factory.val(1) )  	    
						.otherwise(Factory.val(0)));
			
		defaultOrder = new String[] { CRDIC00F+"."+"PROGGRP", CRDIC00F+"."+"PROGRIGA"};
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		return select.
						from(CRDIC);
	}
	
	protected String getDeleteQuery(){
		// A row is identified by PROGGRP and PROGRIGA together, and this statement and the update
		// below bind them in that order.
		return String.format("DELETE FROM %1$s WHERE PROGGRP = ? AND PROGRIGA = ?  " ,extensionTable);
	}
	
	protected String getUpdateQuery() {
		return String.format("UPDATE %1$s SET DOMANDA = ?, RSPCNT =?,   UTENMAN=?, DTORAMAN =? WHERE PROGGRP = ? AND PROGRIGA = ?" , extensionTable);		
	}
	

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// Every record is treated as already stored, so the provider never inserts rows.
		return true;
	}
	
	@Override
	public void persist()  {
		if (!isDirty())
			return;

		try{	
			
			// Deletes run before updates. deleted is emptied only once every delete succeeds, so a
			// failure keeps the remaining rows queued.
			if (!deleted.isEmpty()){
				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery())){

					for (SimpleRecord item : deleted){
					
						ps.setBigDecimal(1,  (BigDecimal)item.get("CRDIC00F.PROGGRP") );
						ps.setBigDecimal(2,  (BigDecimal)item.get("CRDIC00F.PROGRIGA") );

						ps.executeUpdate();
					}
					deleted.clear();
										
				}catch (Exception e) {
					throw new Exception("problema in cancellazione record file CRDIC00F - configurazione questionario crisi d'impresa "+e);
				}
			}
			
			if (!modified.isEmpty()){

				try (PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery())){

					for (SimpleRecord item : modified){
						int i = 0;
						
						// The user name is read again for each row and upper-cased before it is
						// stored in UTENMAN.
						String currentUser = ConnectionFactory.getInstance().getDefaultConnection().getCurrentUser().toUpperCase();
						
						DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
					    
					    // The current time is formatted with milliseconds, parsed back, and
					    // reformatted as yyyyMMddHHmmss, so DTORAMAN gets a 14-digit number from
					    // year to second and the milliseconds are dropped.
					    String currDateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
					    BigDecimal date = BigDecimal.ZERO;
					    try {
					    	date = new BigDecimal(formatter.format(df.parse(currDateTime)));
					    }
					    catch (ParseException pe) {
					    	date = BigDecimal.ZERO;
					    }
						
						// A null DOMANDA or RSPCNT throws here. That error is wrapped, logged and
						// passed to the caller, and modified is left as it was.
						String domanda = ((String) item.get("CRDIC00F.DOMANDA")).trim();
						String risposta =((String) item.get("CRDIC00F.RSPCNT")).trim();
						BigDecimal progressivoGroup  = (BigDecimal)item.get("CRDIC00F.PROGGRP");
						BigDecimal ProgressivoRiga  =(BigDecimal)item.get("CRDIC00F.PROGRIGA");
						ps.setString(++i, domanda);
						ps.setString(++i, risposta);
						
						ps.setString(++i, currentUser);
						ps.setBigDecimal(++i, date);
						
						ps.setBigDecimal(++i, progressivoGroup);
						ps.setBigDecimal(++i, ProgressivoRiga);
					 
						ps.executeUpdate();
					}
					// Reached only after all updates succeed. By then the deletes have already run
					// and deleted has been emptied, even if an update then fails.
					modified.clear();
										
				}catch (Exception e) {
					throw new Exception("problema in aggiornamento record file CRDIC00F - configurazione questionario crisi d'impresa "+e);
				}
			}
			
		}catch (Exception x) {
			log.error("Errore nel salvataggio dei dati: "+x.getMessage());
			throw new RuntimeException(x.getMessage(), x);
		}
			
	}
	
	@Override
	public boolean fetchPageRecords() {
		boolean result = super.fetchPageRecords();
		
		// Pages holding between two and pageSize minus one rows are kept as they are. Otherwise
		// fetching continues to EOF. The instance list is emptied after the copy.
		if(data.size() > 1 && data.size() < pageSize && result) { // condizione dettata dal fatto che bisogna gestire il caso in cui 
			allRecordsList.addAll(data);							  // c'è solo un record ed quindi ho perso anche tutta l'info legata
		} else {
			allRecordsList.addAll(data);
			while (!isEof()) {
 				fetch();
 			}
		}
		data.clear();
		data.addAll(allRecordsList);
		allRecordsList.removeAll(data);
		return result;
	}

	@Override
	public void setValue(int val, SimpleRecord me, Object newValue){

		if (newValue != null && newValue.equals(me.get(val))){
			return;
		}
		// Editing a row that was queued for deletion takes it off that queue, so persist updates
		// it instead of deleting it.
		if (deleted.contains(me)){
			deleted.remove(me);
		}
		// Any change, a null value included, queues the row once, whatever the column.
		if (!modified.contains(me)){
			modified.add(me);
		}
		me.set(val, newValue);
	}

}
