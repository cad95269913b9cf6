/*
 * Shows the attachments of one invoice, stored in FTXCU00F under the alias T1 and selected by the
 * progId and progFatt values given to the constructor. Row listing goes through the
 * GenericsContentProvider hooks, while showFile and sizeTotal go straight to JDBC through
 * StatementFactory. showFile reads one attachment's name, extension and blob and writes the bytes
 * to a file in the JVM temp directory. sizeTotal sums DIMALL over the attachments that match an
 * invoice key of document code, date, number and GIVAFAT.
 */
package it.smi.adex.contentproviders.receivedElectronicInvoicesManagement;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ReceivedElectronicInvoicesManagementAttachmentsContentProvider extends GenericsContentProvider
																			 implements IStructuredContentProvider
{
	private final HashMap<String,Table<?>> tables = new HashMap<String,Table<?>>();
	private final ArrayList<GridColumn>    alGridColumns = new ArrayList<GridColumn>();
	
	private final Table<?> FTXCU;
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;
	/**
	 * Both must be numeric text: getProviderQuery and showFile pass them to new BigDecimal, which
	 * throws NumberFormatException otherwise.
	 */
	private String progId = "" ;
	private String progFatt = "" ;
					
	
	public ReceivedElectronicInvoicesManagementAttachmentsContentProvider(Metadata metadata, String progId, String progFatt)
	{
		super(metadata);

		this.progId   = progId ;
		this.progFatt = progFatt ;
		SqlLibrary lib = SqlLibrary.getInstance() ;

		 // getAlias finds this table under the key FTXCU00F, but its SQL alias is T1, and
		 // getProviderQuery writes its conditions against T1 directly.
		 FTXCU = Factory.table(lib.getFileLibraryName("FTXCU00F")).as("T1") ;
		 
		tables.put("FTXCU00F", FTXCU);
		
		calculated = new HashMap<String, Field<?>>() ;
		calculated.put("CDDTFAT", F("FTXCU00F" , "CDDTFAT", String.class) );
		calculated.put("NOMEALL", F("FTXCU00F" , "NOMEALL", String.class) );
		calculated.put("EXTALL",  F("FTXCU00F" , "EXTALL", String.class) );
		calculated.put("DESCALL", F("FTXCU00F" , "DESCALL", String.class) );
		calculated.put("PROGRIGA",F("FTXCU00F" , "PROGRIGA") ); 
		calculated.put("COMPALL", F("FTXCU00F" , "COMPALL", String.class) );
		calculated.put("DIMALL", F("FTXCU00F" , "DIMALL"));
		
		// Attachments are ordered by name, and rows that share a name are ordered by PROGRIGA.
		defaultOrder = new String[] {"NOMEALL","PROGRIGA"} ;
		
		// DISTINCT is on, so identical rows across the selected columns appear once.
		setDistinct(true) ;
	}
	
	public void dispose() 
	{

	}

	public void inputChanged(Viewer viewer, Object oldValue, Object newValue) 
	{
		
		if (newValue == null) 
			return;
		
		reload() ;
	}
	
	@Override
	public Object[] getElements(Object inputElement) 
	{	
		
		return this.getRecords().toArray();
	}
	
	@Override
	protected String getAlias(String tableName)
	{
		return tables.get(tableName).toString() ;
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select)
	{		
		// The two strings are parsed again on every query build, so both values stay fixed for the
		// life of the provider.
		return select.from(FTXCU)
				   .where(Factory.field("T1.PROGID",BigDecimal.class).equal(new BigDecimal(progId)))
				   .and(Factory.field("T1.PROGFATT",BigDecimal.class).equal(new BigDecimal(progFatt)));
	}
				   
	@Override
	protected Map<String, Field<?>> getCalculatedFields() 
	{
		return calculated ;
	}

	@Override
	protected String[] getDefaultOrder() 
	{
		return defaultOrder;
	}

	
	@Override
	public boolean isDirty()
	{
		return false ;
	}
	
	protected void setGridColumns(int index, GridColumn element) 
	{
		alGridColumns.add(index, element) ;
	}

	/**
	 * Returns the file written for the row whose PROGRIGA matches the record, or null if no row
	 * matches; if several rows match, each is written and the last one is returned. The cast of
	 * PROGRIGA happens before the try, so a wrong type propagates unwrapped.
	 */
	public File showFile(SimpleRecord record) throws Exception
	{
		File cf = null ;
		ResultSet rs = null ;
		BigDecimal progRiga =  (BigDecimal)record.get("PROGRIGA") ; 
		
		String sql = String.format("SELECT NOMEALL, EXTALL, BLOBALL FROM %1$s WHERE PROGID = ? AND PROGFATT = ? AND PROGRIGA = ?", 
      			   SqlLibrary.getInstance().getFileLibraryName("FTXCU00F")) ;
		
		
		try (PreparedStatement ps = StatementFactory.newPreparedStatement(sql);)
		{
			ps.setBigDecimal(1, new BigDecimal(progId) );
			ps.setBigDecimal(2, new BigDecimal(progFatt)) ;
			ps.setBigDecimal(3, progRiga);
	
			rs = ps.executeQuery() ;
	
			while (rs.next())
			{
				String name = rs.getString(1) ;
				String  ext = rs.getString(2) ;
				
				// retrieve the file data
	            Blob blob = rs.getBlob(3); 
	            // The whole blob is loaded into memory at once; JDBC blob positions start at 1,
	            // and the length is cast to int.
	            byte[] fileBlob = blob.getBytes(1, (int) blob.length());
	            name = name.replaceAll("[/\\\\]","_"); //Tolgo eventuali / e \ dal nome files altrimenti non riesce a costruirlo nella directory tmpdir
	            ext = ext.replaceAll("[/\\\\]","_");
	            // write the bytes to a file 
	            String fileTemp = System.getProperty("java.io.tmpdir")+System.getProperty("file.separator") + name.trim()+"."+ext.trim(); 
	            cf = new File(fileTemp) ;
	            File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
	            // The canonical parent of the target must be the canonical temp directory,
	            // otherwise an exception is thrown before any bytes are written.
	            if (!tmpDir.equals(cf.getCanonicalFile().getParentFile()))
	            	throw new Exception("nome allegato non valido: " + name);
	            // An existing temp file with the same name is overwritten.
	            try (OutputStream out = new FileOutputStream(fileTemp))
	            {
	            /*
	             * Scrivo i byte[] (file BLOB) nell'OutputStream (file temporaneo)
	             */
	            out.write(fileBlob);
	            }
			}
		}
		catch(Exception e)
		{
			// Every failure, including the invalid-name check, is rethrown as one Exception whose
			// message holds only the cause's toString; the cause itself is not attached.
			throw new Exception("problema in fase di reperimento allegati o di creazione dei file allegati: " + e );
		}
		finally
		{
			// Only the ResultSet is closed here; the statement is closed by the
			// try-with-resources.
			try
			{
				if (rs != null)
					rs.close();
			}
			catch(SQLException e)
			{
				throw new Exception("errore in chiusura cursore che cicla sugli allegati: " + e);
			}
		}
			
		return cf ;
	}
	
	public boolean isInsertOrModify(SimpleRecord me)
	{
		// Always false: attachments cannot be inserted or modified through this provider.
		return false ;
	}

	public boolean isRemove(SimpleRecord me)
	{
		// Always false: attachments cannot be removed through this provider.
		return false ;
	}
	
	/**
	 * Sizes the array from the file length, fills it with a single read call, and returns null
	 * after printing the stack trace on any exception.
	 */
	private byte[] byteArrayFromFile(String fileName)
	{
		try
		{
			File file;
		    file = new File(fileName);
		    FileInputStream fis = new FileInputStream(file);
		    int fileLength = (int)file.length();
		    
		    // create the byte array to hold the data
		    byte[] incoming_file_data = new byte[fileLength];
		    
		    // read in the bytes
		    fis.read(incoming_file_data,0,fileLength);
		    
		    fis.close();
		    return  incoming_file_data ;
		}
		catch(Exception err)
		{
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the summed DIMALL as an int, or 0 when nothing matches or the query fails.
	 */
	public int sizeTotal(String cddt, Date data, BigDecimal num, String giva)
	{
		int size = 0 ;
		PreparedStatement psSum = null ;
		ResultSet rsMax = null ;
		
		
		try
		{
			String sqlSum = String.format("select SUM(DIMALL) from %1$s where CDDTFAT = ? and DATAFAT = ? and NUMFAT = ? and GIVAFAT = ?",
										   SqlLibrary.getInstance().getFileLibraryName("FTXCU00F")) ;
		
			psSum = StatementFactory.newPreparedStatement(sqlSum) ;
			
				
			// The date is formatted as yyyyMMdd using the locale of the current iSeries connection
			// profile, then passed as a BigDecimal, so DATAFAT is compared as an eight-digit
			// number.
			DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			dateFormatter.setValue(data);
			
			psSum.setString(1,cddt) ;
			psSum.setBigDecimal(2, new BigDecimal(dateFormatter.getEditString())) ;
			psSum.setBigDecimal(3, num) ;
			psSum.setString(4,giva) ;
			
			
			
			rsMax = psSum.executeQuery() ;
			
			// SUM returns a single row; when no rows match it is SQL NULL, which getInt reads as
			// 0.
			while(rsMax.next())
			{
				size = rsMax.getInt(1);
			}
			
			// Closed here on the normal path; the finally block also covers paths that throw.
			StatementFactory.close(rsMax,psSum) ;
			 
			return size ;
		}
		catch (Exception e) 
		{
			// Exceptions are printed and swallowed, so a failure before the read leaves size at 0.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (rsMax != null)
					rsMax.close();
				if (psSum != null)
					psSum.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		
		return size ;
	}
	
}
