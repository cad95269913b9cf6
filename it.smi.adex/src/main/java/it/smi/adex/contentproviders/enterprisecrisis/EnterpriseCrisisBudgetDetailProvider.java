/*
 * Shows the nonzero budget adjustments (IMPORETT) of CRDIB00F for the one analysis whose PROGANL
 * equals progId. A computed DESCR_VOCE uses TITRIF, falling back to DESCVOCE when TITRIF is empty.
 * fetchPageRecords gathers all fetched rows, runs a separate GROUP BY CODVOCE query for the
 * totals, and rebuilds data so each CODVOCE's detail rows are followed by a total row. Nothing is
 * ever saved: persist is empty.
 */
package it.smi.adex.contentproviders.enterprisecrisis;

import it.smi.adex.Messages;
import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jooq.Record;
import org.jooq.impl.Factory;

public class EnterpriseCrisisBudgetDetailProvider extends AbstractExtensionProvider
	{
		
		private final String CRDIBTableName = "CRDIB00F";
		 private final org.jooq.Table<Record> CRDIB;
		 /**
		  * Holds fetched detail rows while a fetchPageRecords call builds its result; it is left
		  * empty when the call returns.
		  */
		 private ArrayList<SimpleRecord> data1 = new ArrayList<SimpleRecord>();
		 
		 private static final Logger log = Logger.getLogger(EnterpriseCrisisBudgetDetailProvider.class);
		 /**
		  * Filters both the viewer query and the totals query to one analysis.
		  */
		 private BigDecimal progId=null;
		 public EnterpriseCrisisBudgetDetailProvider(Metadata metadata,BigDecimal progId)
		  {
		   super(metadata);
		   SqlLibrary lib = SqlLibrary.getInstance();
		   
		   this.progId=progId;
		   this.CRDIB = Factory.table(lib.getFileLibraryName(CRDIBTableName)).as(CRDIBTableName);
		   this.tables.put(CRDIBTableName, this.CRDIB);
		   this.calculated = new HashMap<String, org.jooq.Field<?>>();
		   
		  this.calculated.put("DESCR_VOCE",Factory.decode()
			
			 .when(F(this.CRDIB, "TITRIF", String.class).eq(""), F(this.CRDIB, "DESCVOCE", String.class))
			.otherwise(F(this.CRDIB, "TITRIF", String.class)));
			
		   
		   this.defaultOrder = new String[]{"CRDIB00F.CODVOCE","CRDIB00F.PROGRICL"};
		   
		   
		   
		   
		  
			this.setDistinct(false);
		  }
		 @Override
			 protected org.jooq.SelectOrderByStep getProviderQuery(org.jooq.SelectSelectStep select)
				 {
				 
				  return select
					
					 .from(CRDIB)
					
					 .where(F(CRDIB, "IMPORETT", BigDecimal.class).notEqual(BigDecimal.ZERO))
					 
					 .and(F( CRDIB, "PROGANL",BigDecimal.class).eq(this.progId));

		
				 }
		 
		 
			/**
			 * Every record counts as existing.
			 */
			@Override
			 protected boolean alreadyExists(SimpleRecord me)
				{
				 return true;
				}
			@Override
				public void persist()
					{
					 
					}		
			
			
			
			
			@SneakyThrows
			@Override
			 public boolean fetchPageRecords()
				 {
				 // Every branch copies the current page into data1. fetch() is then called until
				 // isEof(), except when the page has between 2 and pageSize-1 rows and super
				 // reported eof.
				 boolean eof = super.fetchPageRecords();
				 if (this.data.size() > 1
				  && this.data.size() < pageSize.intValue())
					 {
					 if (eof)
						 {
						 data1.addAll(data);
						 }
					 else
						 {
						 data1.addAll(data);
						 while (!isEof())
							 {
							 fetch();
							 }
						 }
					
					 }
				 else
					 {
					 data1.addAll(data);
					 while (!isEof())
						 {
						 fetch();
						 }
					 }
				
				 ArrayList<SimpleRecord> data_tot = new ArrayList<SimpleRecord>();
				
				 // Uses the same filters as getProviderQuery, so each sum covers exactly the
				 // detail rows shown for that CODVOCE.
				 String query1 = "SELECT CODVOCE, " +
				  "SUM(IMPORETT) AS IMPORETT, " +
				   "COUNT(*) AS COUNT "+
				  " FROM "+SqlLibrary.getInstance().getFileLibraryName(CRDIBTableName) +
				  " WHERE PROGANL = ? "+
				  "AND IMPORETT<>0 "+
				  "GROUP BY CODVOCE "+
				  "ORDER BY CODVOCE" ;
				
				
				 int i=0;
				 Metadata d = this.getMetadata();
				 SimpleRecord os=new SimpleRecord(d);
				
				 try ( PreparedStatement ps = StatementFactory.newReadOnlyPreparedStatement(query1))
					{
					 ps.setBigDecimal(++i,progId);
					 try ( ResultSet rs = ps.executeQuery())
						{
						 while (rs.next())
							 {
							 
							 //processo i valori,li inserisco in record temporanee
							 os = new SimpleRecord(d);
							 BigDecimal codiceVoce=rs.getBigDecimal("CODVOCE");
							 for(int c = 0; c<d.getColumnsCount(); ++c)
								 {
								 final ColumnMetadata cm = d.get(c);
								
								 switch ( cm.getFullFieldName().toString())
									 {
									 case "CRDIB00F.CODVOCE":
										 os.set(c, codiceVoce);
										 break;
										 
										 
									 case "CRDIB00F.NOTARETT":
										 os.set(c, Messages.totalerettifiche);
										 break;
										
									 case "CRDIB00F.IMPORETT":
										 os.set(c, rs.getBigDecimal("IMPORETT"));
										 break;
									 default:
										 	os.set(c, cm.getIfNull());
									 }
								
								 }
							 // compareTo rather than equals, so values such as 5 and 5.0 match.
							 for(final SimpleRecord sti : this.data1)
							 {
								
								 if 
								 (sti.getBigDecimal("CRDIB00F.CODVOCE").compareTo(codiceVoce) == 0) //record appartenenti a quel codvoce
									{
									 data_tot.add(sti);
									}
								
							 }
							 // The total is added only when the group contributed detail rows.
							 // Example: CODVOCE 10 with details 40 and 60 gives rows 40, 60, then
							 // a total of 100.
							 if (data_tot.size() != 0 && data_tot.get(data_tot.size()-1).getBigDecimal("CRDIB00F.CODVOCE").compareTo(os.getBigDecimal("CRDIB00F.CODVOCE"))==0)
								 {
								 data_tot.add(os);
								 }
							 
							 }
						}
					}
				 catch (SQLException e1)
					{
					 // On failure the detail rows are kept in fetched order, without totals.
					 log.error("Errore in calcolo righe di totale delle rettifiche", e1);
					 data_tot.clear();
					 data_tot.addAll(this.data1);
					}
				
				 data1.clear();
				
				 this.data1.addAll(data_tot);
				 data_tot.clear();
				
				
				 // data is replaced by the rebuilt list. removeAll then drops those same objects
				 // from data1, so the next call starts from an empty buffer.
				 this.data.clear();
				 this.data.addAll(this.data1);
				 this.data1.removeAll(this.data);
				 // Returns true whatever eof flag super reported.
				 return true;
				
				 }


	}
