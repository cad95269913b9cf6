/*
 * Lists analyses from CRDIA00F and lets the user edit their NOMEANL text. A computed
 * GRADO_DI_RISCHIO column shows GRDINSCR only when STATOANL is "CS", and is empty otherwise.
 * setValue records each edited row in the inherited modified list. persist sends one UPDATE per
 * modified row, keyed by PROGRIGA, and then reloads. Only NOMEANL is written back, whichever field
 * was edited.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jooq.Record;
import org.jooq.impl.Factory;

public class EnterpriseCrisiAnalysisListProvider extends AbstractExtensionProvider
	{
		 private final org.jooq.Table<Record> CRDIA;
		 
		 private static final Logger log = Logger.getLogger(EnterpriseCrisiAnalysisListProvider.class);
			
		 public EnterpriseCrisiAnalysisListProvider()
			 {

			 super(new Metadata());
			 SqlLibrary lib = SqlLibrary.getInstance();
			
			 this.CRDIA = Factory.table(lib.getFileLibraryName("CRDIA00F")).as("CRDIA00F");
			 // tables and calculated are inherited, so the base class sees the aliased table and
			 // computed column under these keys.
			 this.tables.put("CRDIA00F",this.CRDIA);
			
			 this.calculated = new HashMap<String, org.jooq.Field<?>>();
			
		
					
			  this.calculated.put("GRADO_DI_RISCHIO",Factory.decode()
						
					 .when(F(this.CRDIA, "STATOANL", String.class).eq("CS"), F(this.CRDIA, "GRDINSCR", String.class))
					.otherwise(Factory.val("")));
								 
			 

			 }
		 
		
		
			/**
			 * DATAANL is paired with false and STATOANL with true.
			 */
			@Override
			protected Object[] getDefaultOrder2()
				{
				 
			     return new Object[]
				    {
				        
				     "CRDIA00F.DATAANL", false,
				     "CRDIA00F.STATOANL", true
				     
				    };
				
				}

			@Override
			protected org.jooq.SelectOrderByStep getProviderQuery(org.jooq.SelectSelectStep select)
				{

				 // No WHERE clause: every row of the table is listed.
				 return select.from(CRDIA);
		   
				}
		 
		 
				/**
				 * Placeholder order is NOMEANL then PROGRIGA, matching the bindings in persist.
				 */
				protected String getUpdateQuery()
					{
					 SqlLibrary lib = SqlLibrary.getInstance();
					 final String CRDIA00F = lib.getFileLibraryName("CRDIA00F");
					 
					 return String.format(
								"UPDATE %1$s SET NOMEANL = ? WHERE PROGRIGA = ?",
								CRDIA00F);
						
					}
			
			/**
			 * Every record counts as existing, so persist here only issues UPDATEs and never
			 * INSERTs.
			 */
			@Override
				protected boolean alreadyExists(SimpleRecord me)
					{
					 return true;
					}
			
			
			/**
			 * A non-null value equal to the current one changes nothing. A null value is always
			 * applied. A row appears at most once in modified and is taken out of deleted.
			 */
			@Override
				public void setValue(int fieldIndex, SimpleRecord element, Object newValue)
					{
					 if ((newValue != null) && newValue.equals(element.get(fieldIndex)))
						{
							 return;
						}
			
					 if (deleted.contains(element))
						{
							 deleted.remove(element);
						}
			
					 if (!modified.contains(element))
						{
							 modified.add(element);
						}
			
					 element.set(fieldIndex, newValue);
					}
		 
		 
			
		 /**
		  * SneakyThrows lets the checked Exception rethrown below leave persist without declaring
		  * it.
		  */
		 @SneakyThrows
		 @Override
			 public void persist()
				 {
				 if (!isDirty())
					 {
					 return;
					 }

				 try
					 {
					
						 // One statement is reused for all rows and each executeUpdate commits
						 // nothing beyond its own row. A failure partway leaves earlier rows
						 // updated and modified still full.
						 if (!modified.isEmpty())
							 try(PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery()))
								 {
								 for (SimpleRecord sr : modified)
									 {
									 int i = 0;
					
									 // A null NOMEANL is written as an empty string.
									 String dataOper = sr.get("CRDIA00F.NOMEANL") == null ? "" : String.valueOf(sr.get("CRDIA00F.NOMEANL"));
									 // PROGRIGA must hold a BigDecimal, or the cast throws
									 // ClassCastException.
									 BigDecimal idx = (BigDecimal)sr.get("CRDIA00F.PROGRIGA");
					
									 ps.setString(++i,dataOper);
									 ps.setBigDecimal(++i, idx);
									 
											 ps.executeUpdate();
										
									}
					
								 // Cleared only after every update has succeeded.
								 modified.clear();
								}
								catch (Exception e)
									{
										 throw new Exception("problema in aggiornamento record file CRDIA00F - elenco analisi aggiornamento descrizione "+e);
									}
					
					 }
					catch (Exception x)
						{
						 // The wrapped failure ends up here, is logged and rethrown, so the
						 // reload below does not run.
						 log.error("Errore nel salvataggio dei dati: " + x.getMessage());
						 throw x;
						}
					
					 // Re-reads the table, so the list and GRADO_DI_RISCHIO reflect what was
					 // saved.
					 super.reload();
				 }
		

}
