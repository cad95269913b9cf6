/*
 * Loads the attachment rows of one invoice from the FTPAU55F table (aliased T1) into a JFace
 * structured viewer and holds user edits in three pending sets until persist writes them. setWhere
 * stores the five invoice key values that getProviderQuery filters on, and inputChanged calls
 * reload and then empties the pending sets. The overridden hooks give the superclass the alias,
 * query, calculated fields and default order it asks for. addInsert, addDelete and setValue fill
 * the sets, and persist replays them through JDBC prepared statements. sizeTotal sums the stored
 * sizes of an invoice's attachments, and showFile copies one stored attachment into the temp
 * directory.
 */
package it.smi.adex.cantieri.views;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ManagementAttachmentsContentProviderCantieri extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * Maps a plain table name to its aliased jOOQ table for getAlias; only FTPAU55F is registered,
	 * so any other name makes getAlias throw a NullPointerException.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	/**
	 * Grid columns stored by position through setGridColumns.
	 */
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();

	private final Table<?> FTPAU;

	/**
	 * Column name to jOOQ field, built with the inherited F helper; the entries without a type
	 * argument are the numeric and size columns.
	 */
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;
	
	/**
	 * Invoice key used by getProviderQuery; each stays null until setWhere is called.
	 */
	private String cddt;
	private BigDecimal date;
	private BigDecimal num;
	private String giva;
	private String nfat;
	
	/**
	 * Pending changes, matched by SimpleRecord equality; persist turns each set into deletes,
	 * updates or inserts and empties it.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	
	/**
	 * SQL text built once in the constructor; its parameter order must match the set calls in
	 * persist.
	 */
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	
	public ManagementAttachmentsContentProviderCantieri(final Metadata metadata) {
		super(metadata);
		SqlLibrary lib = SqlLibrary.getInstance();
		
		// getProviderQuery names its columns as T1.xxx, so this alias and that text must stay in
		// step.
		FTPAU = Factory.table(lib.getFileLibraryName("FTPAU55F")).as("T1");
		tables.put("FTPAU55F", FTPAU);

		calculated = new HashMap<String, Field<?>>();
		calculated.put("CDDTFAT", F("FTPAU55F", "CDDTFAT", String.class));
		calculated.put("NOMEALL", F("FTPAU55F", "NOMEALL", String.class));
		calculated.put("EXTALL", F("FTPAU55F", "EXTALL", String.class));
		calculated.put("DESCALL", F("FTPAU55F", "DESCALL", String.class));
		calculated.put("DATAFAT", F("FTPAU55F", "DATAFAT"));
		calculated.put("NUMFAT", F("FTPAU55F", "NUMFAT"));
		calculated.put("GIVAFAT", F("FTPAU55F", "GIVAFAT", String.class));
		calculated.put("PROGRIGA", F("FTPAU55F", "PROGRIGA"));
		calculated.put("COMPALL", F("FTPAU55F", "COMPALL", String.class));
		calculated.put("DIMALL", F("FTPAU55F", "DIMALL"));
		calculated.put("NFATFAT", F("FTPAU55F", "NFATFAT"));
		// Rows sort by attachment name, then by line number.
		defaultOrder = new String[] { "NOMEALL", "PROGRIGA"};
		
		setDistinct(true);
		buildPersistenceQuery();
	}
	
	/**
	 * Only stores the key and reloads nothing, so it has to run before the viewer input changes
	 * for the new filter to take effect.
	 */
	public void setWhere(String cddt,BigDecimal date, BigDecimal num,String giva,String nfat){
		this.cddt = cddt;
		this.date = date;
		this.num = num;
		this.giva = giva;
		this.nfat = nfat;
		
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input keeps the current rows and leaves pending changes in place.
		if (newInput == null)
			return;
		
		// Reload first, then drop the pending changes, since they refer to rows that were just
		// replaced.
		reload();
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	@Override 
	public Object[] getElements(Object inputElement) { 
		return getRecords().toArray(); 
	}

	@Override
	protected String getAlias(String tableName) {
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		
		// All five key values are ANDed, so a row shows only when it matches the whole invoice key
		// set by setWhere.
		return select.from(FTPAU).where(Factory.field("T1.CDDTFAT", String.class).equal(cddt)).and(Factory.field("T1.NUMFAT", BigDecimal.class).equal(num).and(Factory.field("T1.DATAFAT", BigDecimal.class).equal(date).and(Factory.field("T1.GIVAFAT", String.class).equal(giva)).and(Factory.field("T1.NFATFAT", String.class).equal(nfat))));
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}

	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}

	@Override
	public boolean isDirty() {
		return !inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
	}

	/**
	 * Deleted records are not counted here; isRemove reports those.
	 */
	public boolean isInsertOrModify(SimpleRecord me) {
		if (inserted.contains(me) || modified.contains(me)) {
			return true;
		}
		return false;
	}

	public boolean isRemove(SimpleRecord me) {
		return deleted.contains(me);
	}
	
	protected void setGridColumns(int index, GridColumn element)
	{
		this.alGridColumns.add(index, element);
	}


	public void addInsert (SimpleRecord record) {
		inserted.add(record);
	}

	/**
	 * A record that was never saved leaves inserted but is still added to deleted, so persist runs
	 * a delete for its key as well.
	 */
	public void addDelete (SimpleRecord record) {
		if (inserted.contains(record)) {
			inserted.remove(record);
		}
		deleted.add(record);
	}

	/**
	 * Changes a field and files the record as pending; a newValue of null throws a
	 * NullPointerException, and an unchanged value does nothing.
	 */
	public void setValue(String field, SimpleRecord me, String newValue) {
		if (newValue.equals(me.get(field))) {
			return;
		}
		// Clearing a field counts as deleting the row: setValue("DESCALL", r, "") on a saved row
		// puts r in deleted. A row still pending insert stays in inserted only, since its insert
		// will carry the new value.
		if (newValue.isEmpty()) {
			if (!inserted.contains(me)) {
				deleted.add(me);
			}
		} else {
			if (!inserted.contains(me)) {
				modified.add(me);
			}
		}
		// The value is written in every changed case, including the one that marks the row for
		// deletion.
		me.set(field, newValue);
	}


	/**
	 * The update changes only NOMEALL and DESCALL; the other columns form the key in its where
	 * clause.
	 */
	private void buildPersistenceQuery() {
		// prepare insert query
		insertQuery = String.format("insert into %1$s (CDDTFAT, DATAFAT, NUMFAT, GIVAFAT, NFATFAT, PROGRIGA, NOMEALL, COMPALL, EXTALL, DESCALL, BLOBALL, DIMALL) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
		// prepare delete query
		deleteQuery = String.format("delete from %1$s where CDDTFAT = ? and DATAFAT = ? and NUMFAT = ? and GIVAFAT = ? and NFATFAT = ? and PROGRIGA = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
		// prepare update query
		updateQuery = String.format("update %1$s set NOMEALL = ?, DESCALL = ? where CDDTFAT = ? and DATAFAT = ? and NUMFAT = ? and GIVAFAT = ? and NFATFAT = ? and PROGRIGA = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
		
	}


	/**
	 * Writes all pending changes, or does nothing when isDirty is false.
	 */
	public void persist() {
		if (!isDirty())
			return;

		// One statement variable is reused for each kind, so the finally block closes whichever
		// one was opened last.
		PreparedStatement ps = null;
		try {
			// Deletes run first, then updates, then inserts. Each set is cleared only after every
			// statement of its kind has run, but each insert leaves its set as soon as it has run,
			// so after an exception the rest stays pending and isDirty stays true.
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (SimpleRecord item : deleted) {
					
					// The record's DATAFAT is formatted as eight digits (year, month, day) and
					// parsed into a BigDecimal, because the column is bound as a number.
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale()); //$NON-NLS-1$
					dateFormatter.setValue(item.get("DATAFAT"));
					
					ps.setString(1, (String)item.get("CDDTFAT"));
					ps.setBigDecimal(2, new BigDecimal (dateFormatter.getEditString()));
					ps.setBigDecimal(3, (BigDecimal)item.get("NUMFAT"));
					ps.setString(4,(String)item.get("GIVAFAT"));
					ps.setString(5,(String)item.get("NFATFAT"));
					ps.setBigDecimal(6,(BigDecimal)item.get("PROGRIGA"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				deleted.clear();
			}

			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (SimpleRecord item : modified) {
					ps.setString(1, (String)item.get("NOMEALL"));
					ps.setString(2, (String)item.get("DESCALL"));
					
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale()); //$NON-NLS-1$
					dateFormatter.setValue(item.get("DATAFAT"));

					ps.setString(3, (String)item.get("CDDTFAT"));
					ps.setBigDecimal(4, new BigDecimal (dateFormatter.getEditString()));
					ps.setBigDecimal(5, (BigDecimal)item.get("NUMFAT"));
					ps.setString(6,(String)item.get("GIVAFAT"));
					ps.setString(7,(String)item.get("NFATFAT"));
					ps.setBigDecimal(8,(BigDecimal)item.get("PROGRIGA"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				modified.clear();
			}
			
			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
				// An explicit iterator lets each record leave inserted as soon as its row is
				// written.
				for (Iterator<SimpleRecord> it = inserted.iterator(); it.hasNext();) {
					SimpleRecord item = it.next();
					PreparedStatement psMax;
					int prog = 0;
					String sqlMax = String.format("select MAX(PROGRIGA) from %1$s where CDDTFAT = ? and DATAFAT = ? and NUMFAT = ? and GIVAFAT = ? and NFATFAT = ?",
					SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
					psMax = StatementFactory.newPreparedStatement(sqlMax);
					
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale()); //$NON-NLS-1$
					dateFormatter.setValue(item.get("DATAFAT"));

					ResultSet rsMax = null;
					try {
					psMax.setString(1, (String)item.get("CDDTFAT"));
					psMax.setBigDecimal(2,new BigDecimal (dateFormatter.getEditString()));
					psMax.setBigDecimal(3, (BigDecimal)item.get("NUMFAT"));
					psMax.setString(4,(String)item.get("GIVAFAT"));
					psMax.setString(5,(String)item.get("NFATFAT"));
					rsMax = psMax.executeQuery();
					while (rsMax.next()) {
						prog = rsMax.getInt(1);
					}
					} finally {
						StatementFactory.close(rsMax,psMax);
					}
					prog += 1;
					
					byte[] blob; 
					String path = (String)item.get("PATH");
					  
					ps.setString(1, (String)item.get("CDDTFAT"));
					ps.setBigDecimal(2, new BigDecimal (dateFormatter.getEditString()));
					ps.setBigDecimal(3, (BigDecimal)item.get("NUMFAT"));
					ps.setString(4,(String)item.get("GIVAFAT"));
					ps.setString(5,(String)item.get("NFATFAT"));
					ps.setBigDecimal(6, new BigDecimal(prog));
					ps.setString(7,(String)item.get("NOMEALL"));
					ps.setString(8,(String)item.get("COMPALL"));
					// EXTALL is taken from the extension of the record's PATH, not from a record
					// field.
					ps.setString(9,FilenameUtils.getExtension(path).trim());
					ps.setString(10,(String)item.get("DESCALL"));
					// The blob is created on the statement factory's connection and filled with
					// the bytes of the file at PATH.
					Blob fileBlob = StatementFactory.getConnection().createBlob();
					blob = byteArrayFromFile(path);
					fileBlob.setBytes(1,blob);
					ps.setBlob(11,fileBlob);
					// DIMALL must be held as a Long in the record, or this cast throws a
					// ClassCastException.
					ps.setBigDecimal(12, new BigDecimal((Long)item.get("DIMALL")));
					
					ps.executeUpdate();
					it.remove();
				}
				StatementFactory.close(ps);
				inserted.clear();
			}
		} catch (Exception x) {
			x.printStackTrace();
			throw new RuntimeException(x.getMessage(), x);
		} finally {
			StatementFactory.close(ps);
		}
	}

	/**
	 * Reads the whole file into an array sized by file.length(), looping because a single read can
	 * return fewer bytes than asked. Any error is printed and null is returned.
	 */
	private byte[] byteArrayFromFile(String fileName){
	    try{                                              
	        File file = new File(fileName);             
	        FileInputStream fis = new FileInputStream(file);
	        byte incoming_file_data[] = new byte[(int)file.length()];
	        int file_length = (int) file.length();
	        int read = 0;
	        while (read < file_length) {
	            int n = fis.read(incoming_file_data, read, file_length - read);
	            if (n < 0) throw new IOException("Unexpected end of file: " + fileName);
	            read += n;
	        }
	        fis.close();
	        return  incoming_file_data;
	    }catch(Exception err){
	        err.printStackTrace();
	        return null;                                    
	    } 
	}
	
	/**
	 * Takes its key as arguments rather than from setWhere, with the date as a java.util.Date. It
	 * returns 0 when nothing matches (SUM yields NULL and getInt reads 0) or when an error is
	 * printed.
	 */
	public int sizeTotal (String cddt,Date date,BigDecimal num,String giva,String nfat){
		int size = 0;
		PreparedStatement psSum = null;
		ResultSet rsMax = null;
		try{
		String sqlSum = String.format("select SUM(DIMALL) from %1$s where CDDTFAT = ? and DATAFAT = ? and NUMFAT = ? and GIVAFAT = ? and NFATFAT = ?",
		SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
		psSum = StatementFactory.newPreparedStatement(sqlSum);
		
		DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale()); //$NON-NLS-1$
		dateFormatter.setValue(date);

		psSum.setString(1, cddt);
		psSum.setBigDecimal(2,new BigDecimal (dateFormatter.getEditString()));
		psSum.setBigDecimal(3, num);
		psSum.setString(4,giva);
		psSum.setString(5,nfat);
		rsMax = psSum.executeQuery();
		while (rsMax.next()) {
			size = rsMax.getInt(1);
		}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			StatementFactory.close(rsMax,psSum);
		}
		return size;
	}
	
	/**
	 * Fetches the name, extension and blob for the record's full key and writes the bytes to
	 * name.ext in the temp directory. It returns that File, or null when no row matches or an
	 * error is printed.
	 */
	public File showFile (SimpleRecord record){

		  File cf = null;
		  PreparedStatement ps = null;
		  ResultSet rs = null;
		
		try{
		
		String sql = String.format("select NOMEALL, EXTALL, BLOBALL from %1$s where DATAFAT = ? and NUMFAT = ? and GIVAFAT = ? and NFATFAT = ? and PROGRIGA = ? and CDDTFAT = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
		ps = StatementFactory.newPreparedStatement(sql);

		DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale()); //$NON-NLS-1$
		dateFormatter.setValue(record.get("DATAFAT"));

		ps.setBigDecimal(1, new BigDecimal (dateFormatter.getEditString()));
		ps.setBigDecimal(2, (BigDecimal)record.get("NUMFAT"));
		ps.setString(3,(String)record.get("GIVAFAT"));
		ps.setString(4,(String)record.get("NFATFAT"));
		ps.setBigDecimal(5, (BigDecimal)record.get("PROGRIGA"));
		ps.setString(6, (String)record.get("CDDTFAT"));
		rs = ps.executeQuery();
		  while (rs.next())
		  {
		   String name = rs.getString(1); 
		   String ext = rs.getString(2);
		   Blob blob  = rs.getBlob(3);
		   byte[] fileBlob = blob.getBytes(1, (int) blob.length()); 
		   
		   // getName drops any directory part of the stored name, and the canonical parent check
		   // below throws when the resulting path does not sit directly in the temp directory;
		   // that exception is caught below, so null is returned.
		   String fileTemp = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + FilenameUtils.getName(name.trim()+"."+ext.trim());
		   File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		   File target = new File(fileTemp);
		   if (!tmpDir.equals(target.getCanonicalFile().getParentFile())) {
			   throw new IOException("Invalid attachment name: " + fileTemp);
		   }
		    cf = target;
		   
			// An existing temp file of the same name is overwritten.
			try (OutputStream out = new FileOutputStream(fileTemp)) {
				out.write(fileBlob);
			}

		  }
		  return cf;
		  
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			StatementFactory.close(rs, ps);
		}
		return cf;
	
	}
}
