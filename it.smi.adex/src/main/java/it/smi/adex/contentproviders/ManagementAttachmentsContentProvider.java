/*
 * Lists and edits the attachment rows of table FTPAU55F that belong to one invoice key, given
 * through setWhere, for a JFace viewer. The select comes from the base-class hooks overridden
 * here: an aliased table, a filter, calculated fields and a default order. inputChanged reloads
 * the rows and drops pending edits. Edits collect in three sets through addInsert, addDelete and
 * setValue, and persist writes them with SQL built once in the constructor. Helpers sum stored
 * attachment sizes, read a local file into bytes for upload, and copy a stored blob into the temp
 * folder.
 */
package it.smi.adex.contentproviders;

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

public class ManagementAttachmentsContentProvider extends GenericsContentProvider implements IStructuredContentProvider {	
	/**
	 * Maps the logical table name to its aliased jOOQ table for getAlias. Only "FTPAU55F" is put
	 * here, so any other name gets null from the map and a NullPointerException from toString.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();	
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	private final Table<?> FTPAU;
	private final Map<String, Field<?>> calculated;
	private final String[] defaultOrder;		
	//pk
	private String cddt;
	/**
	 * With cddt, giva and forn these fields form the invoice key that setWhere stores and
	 * getProviderQuery filters on. They stay null until setWhere runs.
	 */
	private BigDecimal date;
	private BigDecimal num;
	private String giva;
	/**
	 * Pending changes since the last reload. inputChanged clears all three, and persist empties
	 * each set once its statements have run.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	/**
	 * Parameterized SQL strings set by buildPersistenceQuery when the object is built. They are
	 * reused on every persist call.
	 */
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	private String forn;
		
	public ManagementAttachmentsContentProvider(Metadata metadata) {		
		super(metadata);
		SqlLibrary lib = SqlLibrary.getInstance();
		// The alias T1 must match the "T1." prefixes that getProviderQuery uses in its conditions.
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
		calculated.put("FORNFAT", F("FTPAU55F", "FORNFAT", String.class));
		calculated.put("PROGRIGA", F("FTPAU55F", "PROGRIGA"));
		calculated.put("COMPALL", F("FTPAU55F", "COMPALL", String.class));
		calculated.put("DIMALL", F("FTPAU55F", "DIMALL"));
		// A CASE expression yields 1 when ALLEGAUTO is 'S' and 0 for any other value. A NULL
		// column also gives 0, because the equality is not true and the otherwise branch applies.
		calculated.put("ALLEGAUTO", Factory.decode().when(F("FTPAU55F", "ALLEGAUTO", String.class).eq(Factory.val("S")), Factory.val(1)).otherwise(Factory.val(0)));		
		defaultOrder = new String[]{"NOMEALL", "PROGRIGA"};
		setDistinct(true);
		buildPersistenceQuery();
	}
	
	/**
	 * Only stores the key, so it must be called before the viewer input changes for the reload to
	 * select the wanted invoice.
	 */
	public void setWhere(String cddt, BigDecimal date, BigDecimal num, String giva, String forn){
		this.cddt = cddt;
		this.date = date;
		this.num = num;
		this.giva = giva;
		this.forn = forn;
	}
	
	@Override
	public void dispose() {}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input skips the reload and also keeps the pending sets as they are.
		if(newInput == null) return;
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
	protected SelectOrderByStep getProviderQuery(SelectSelectStep query) {
		// All five key columns must match. Together they select every attachment row of one
		// invoice, whatever its PROGRIGA.
		return query.from(FTPAU).where(Factory.field("T1.CDDTFAT", String.class).equal(cddt))
			.and(Factory.field("T1.NUMFAT", BigDecimal.class).equal(num)).and(Factory.field("T1.DATAFAT", BigDecimal.class).equal(date))
			.and(Factory.field("T1.GIVAFAT", String.class).equal(giva)).and(Factory.field("T1.FORNFAT", String.class).equal(forn));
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
	
	public boolean isInsertOrModify(SimpleRecord me){
		if(inserted.contains(me) || modified.contains(me)) return true;
		return false;
	}
	
	public boolean isRemove(SimpleRecord me){
		return deleted.contains(me);
	}
	
	/**
	 * Inserts at a position, so index must be between 0 and the current size, or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	protected void setGridColumns(int index, GridColumn element) {
		alGridColumns.add(index, element);
	}
	
	public void addInsert(SimpleRecord record) {		
		inserted.add(record);
	}
	
	public void addDelete(SimpleRecord record) {		
		// Taking a new record out of inserted stops persist from inserting it. It is still added
		// to deleted, so persist runs a delete with whatever key values it holds.
		if(inserted.contains(record)) inserted.remove(record);
		deleted.add(record);		
	}
	
	public void setValue(String field, SimpleRecord me, String newValue) {
		// An unchanged value returns early, and a null newValue throws NullPointerException. An
		// empty string marks a stored record for deletion, and a non-empty one marks it modified.
		// A record still in inserted is marked neither way, because its current values are written
		// whole at insert. Example: clearing DESCALL from "a" to "" on a loaded row puts that row
		// in deleted.
		if(newValue.equals(me.get(field))) return;
		if(newValue.isEmpty()){ if(!inserted.contains(me)) deleted.add(me); }
		else {if(!inserted.contains(me)) modified.add(me);}
		me.set(field, newValue);
	}
	
	private void buildPersistenceQuery() {
		// Twelve placeholders in the listed column order. The insert loop in persist binds them
		// with a running index in that same order.
		insertQuery = String.format("insert into %1$s (CDDTFAT, DATAFAT, NUMFAT, GIVAFAT, FORNFAT, PROGRIGA, " +
									"NOMEALL, COMPALL, EXTALL, DESCALL, BLOBALL, DIMALL) " +
									"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
		deleteQuery = String.format("delete from %1$s where " +
									"CDDTFAT = ? and " +
									"DATAFAT = ? and " +
									"NUMFAT = ? and " +
									"GIVAFAT = ? and " +
									"FORNFAT = ? and " +
									"PROGRIGA = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
		// Only NOMEALL and DESCALL can change. The row is found by the five invoice columns plus
		// PROGRIGA, the same key the delete uses.
		updateQuery = String.format("update %1$s set NOMEALL = ?, DESCALL = ? " +
									"where CDDTFAT = ? and " +
									"DATAFAT = ? and " +
									"NUMFAT = ? and " +
									"GIVAFAT = ? and " +
									"FORNFAT = ? and " +
									"PROGRIGA = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
	}
	
	public void persist() {
		// Deletes run first, then updates, then inserts, so MAX(PROGRIGA) is read after deletions.
		// A set is cleared only after all its statements have run, but each insert leaves its set
		// as soon as it has run. An exception leaves the rest of that set and the later ones
		// pending, and isDirty stays true.
		if(!isDirty()) return;
		PreparedStatement ps = null;
		try {
			if(!deleted.isEmpty()){
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for(SimpleRecord item: deleted) {
					// DATAFAT is formatted as yyyyMMdd and bound as a number, so a day, month and
					// year become one eight-digit value such as 20240305. The same conversion is
					// repeated for the update, the MAX query, the insert, sizeTotal and showFile.
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue(item.get("DATAFAT"));
					ps.setString(1, (String) item.get("CDDTFAT"));
					ps.setBigDecimal(2, new BigDecimal(dateFormatter.getEditString()));
					ps.setBigDecimal(3, (BigDecimal) item.get("NUMFAT"));
					ps.setString(4, (String) item.get("GIVAFAT"));
					ps.setString(5, (String) item.get("FORNFAT"));
					ps.setBigDecimal(6, (BigDecimal) item.get("PROGRIGA"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				deleted.clear();
			}
			if(!modified.isEmpty()){
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for(SimpleRecord item: modified) {
					ps.setString(1, (String) item.get("NOMEALL"));
					ps.setString(2, (String) item.get("DESCALL"));
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue(item.get("DATAFAT"));
					ps.setString(3, (String) item.get("CDDTFAT"));
					ps.setBigDecimal(4, new BigDecimal(dateFormatter.getEditString()));
					ps.setBigDecimal(5, (BigDecimal) item.get("NUMFAT"));
					ps.setString(6, (String) item.get("GIVAFAT"));
					ps.setString(7, (String) item.get("FORNFAT"));
					ps.setBigDecimal(8, (BigDecimal) item.get("PROGRIGA"));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);
				modified.clear();
			}
			if(!inserted.isEmpty()){
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for(Iterator<SimpleRecord> it = inserted.iterator(); it.hasNext();) {
					SimpleRecord item = it.next();
					// next row number: current maximum for this invoice plus one
					int prog = 0;
					String sqlMax = String.format("select MAX(PROGRIGA) from %1$s where " +
							"CDDTFAT = ? and DATAFAT = ? and NUMFAT = ? and GIVAFAT = ? and FORNFAT = ?", SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
					PreparedStatement psMax = StatementFactory.newPreparedStatement(sqlMax);
					ResultSet rsMax = null;
					DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
					dateFormatter.setValue(item.get("DATAFAT"));
					try {
						psMax.setString(1, (String) item.get("CDDTFAT"));
						psMax.setBigDecimal(2, new BigDecimal(dateFormatter.getEditString()));
						psMax.setBigDecimal(3, (BigDecimal) item.get("NUMFAT"));
						psMax.setString(4, (String) item.get("GIVAFAT"));
						psMax.setString(5, (String) item.get("FORNFAT"));
						rsMax = psMax.executeQuery();
						while(rsMax.next()) {
							prog = rsMax.getInt(1);
						}
					} finally {
						StatementFactory.close(rsMax, psMax);
					}
					prog++;
					// PATH is the local file that supplies the blob bytes. Its extension, trimmed,
					// fills EXTALL, so "report.pdf" gives "pdf".
					String path = (String) item.get("PATH");
					int i = 0;
					ps.setString(++i, (String) item.get("CDDTFAT"));
					ps.setBigDecimal(++i, new BigDecimal(dateFormatter.getEditString()));
					ps.setBigDecimal(++i, (BigDecimal) item.get("NUMFAT"));
					ps.setString(++i, (String) item.get("GIVAFAT"));
					ps.setString(++i, (String) item.get("FORNFAT"));
					ps.setBigDecimal(++i, new BigDecimal(prog));
					ps.setString(++i, (String) item.get("NOMEALL"));
					ps.setString(++i, (String) item.get("COMPALL"));
					ps.setString(++i, FilenameUtils.getExtension(path).trim());
					ps.setString(++i, (String) item.get("DESCALL"));
					Blob fileBlob = StatementFactory.getConnection().createBlob();
					fileBlob.setBytes(1, byteArrayFromFile(path));
					ps.setBlob(++i, fileBlob);
					// DIMALL must hold a Long at this point. Any other type fails the cast with
					// ClassCastException, which is then wrapped as described below.
					ps.setBigDecimal(++i, new BigDecimal((Long) item.get("DIMALL")));
					ps.executeUpdate();
					it.remove();
				}
				StatementFactory.close(ps);
				inserted.clear();
			} 
		} catch (Exception x) {
			x.printStackTrace();
			// The stack trace is printed, then the exception is rethrown unchecked with its cause
			// kept, so callers see the failure.
			throw new RuntimeException(x.getMessage(), x);
		} finally {
			// Closes whichever statement was still open when an exception left one of the loops.
			StatementFactory.close(ps);
		}
	}
	
	/**
	 * The length is cast to int, so the file must be under 2 GB to fit the array. The loop repeats
	 * because read may return fewer bytes than asked, and a negative count means the file ended
	 * early. Any exception is printed and the method returns null.
	 */
	private byte[] byteArrayFromFile(String fileName){
		try {
			File file = new File(fileName);
			FileInputStream fis = new FileInputStream(file);
			int fileLength = (int) file.length();
			byte[] incoming_file_data = new byte[fileLength];
			int read = 0;
			while(read < fileLength) {
				int n = fis.read(incoming_file_data, read, fileLength - read);
				if(n < 0) throw new IOException("Unexpected end of file: " + fileName);
				read += n;
			}
			fis.close();
			return incoming_file_data;
		}catch (Exception err){
			err.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sums DIMALL over all attachments of the given invoice. The date comes as a Date here, not
	 * the yyyyMMdd BigDecimal that setWhere takes. The result is 0 when there are no rows, because
	 * SUM returns NULL and getInt reads it as 0. It is also 0 when an exception is printed and
	 * swallowed, and a sum above the int range is not kept by getInt.
	 */
	public int sizeTotal(String cddt, Date date, BigDecimal num, String giva, String forn) {
		int size = 0;
		PreparedStatement psSum = null;
		ResultSet rsMax = null;
		try {
			String sqlSum = String.format("select SUM(DIMALL) from %1$s where " +
					"CDDTFAT = ? and DATAFAT = ? and NUMFAT = ? and GIVAFAT = ? and FORNFAT = ?", SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
			psSum = StatementFactory.newPreparedStatement(sqlSum);
			DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			dateFormatter.setValue(date);
			psSum.setString(1, cddt);
			psSum.setBigDecimal(2, new BigDecimal(dateFormatter.getEditString()));
			psSum.setBigDecimal(3, num);
			psSum.setString(4, giva);
			psSum.setString(5, forn);
			rsMax = psSum.executeQuery();
			while(rsMax.next()) {
				size =  rsMax.getInt(1);
			}
			StatementFactory.close(rsMax, psSum);
			return size;			
		} catch (Exception e) {
			e.printStackTrace();		
		} finally {
			StatementFactory.close(rsMax, psSum);
		}
		return size;
	}
	
	/**
	 * Reads one attachment by its full six-column key and writes its bytes to the temp folder as
	 * name.ext, both trimmed. It returns that File, or null when no row matches or an exception is
	 * printed. A file already there with the same name is overwritten.
	 */
	public File showFile(SimpleRecord record) {	
		File cf = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = String.format("select NOMEALL, EXTALL, BLOBALL from %1$s where " +
					"DATAFAT = ? and NUMFAT = ? and GIVAFAT = ? and FORNFAT = ? and PROGRIGA = ? and CDDTFAT = ?", SqlLibrary.getInstance().getFileLibraryName("FTPAU55F"));
			ps = StatementFactory.newPreparedStatement(sql);
			DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			dateFormatter.setValue(record.get("DATAFAT"));
			ps.setBigDecimal(1, new BigDecimal(dateFormatter.getEditString()));
			ps.setBigDecimal(2, (BigDecimal) record.get("NUMFAT"));
			ps.setString(3, (String) record.get("GIVAFAT"));
			ps.setString(4, (String) record.get("FORNFAT"));
			ps.setBigDecimal(5, (BigDecimal) record.get("PROGRIGA"));
			ps.setString(6, (String) record.get("CDDTFAT"));
			rs = ps.executeQuery();
			while(rs.next()) {
				String name = rs.getString(1), ext = rs.getString(2);
				Blob blob = rs.getBlob(3);
				byte[] fileBlob = blob.getBytes(1, (int) blob.length());
				String tmpDir = System.getProperty("java.io.tmpdir");
				String fileTemp = tmpDir + System.getProperty("file.separator") + name.trim() + "." +  ext.trim();
				File target = new File(fileTemp);
				// Rejects a stored name whose canonical path leaves the temp folder, such as one
				// with a "../" part. The IOException is caught below, so the method returns null.
				if(!isInsideFolder(target, new File(tmpDir))) {
					throw new IOException("Invalid attachment name: " + name.trim() + "." + ext.trim());
				}
				cf = target;
				try (OutputStream out = new FileOutputStream(fileTemp)) {
					out.write(fileBlob);
				}
			}			
			return cf;
		} catch (Exception e) {
			e.printStackTrace();	
		} finally {
			StatementFactory.close(rs, ps);
		}
		return cf;
	}
	
	private boolean isInsideFolder(File file, File folder) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator stops a sibling folder whose name starts with the base, such as
		// "tmp2" next to "tmp", from passing the prefix test.
		if(!base.endsWith(File.separator)) base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
}
