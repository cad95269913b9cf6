/*
 * Feeds a grid with customer rows by joining CGADE00F to CGANA00F and outer-joining the FTPAE55F
 * extension table, with calculated fields that turn nulls and flags into plain values. Edits are
 * tracked in three record sets: setValue puts each edited row in one of them, based on FOUND and
 * on whether the IPA code or date was cleared. persist later writes the sets back to FTPAE55F in a
 * fixed order: deletes, then updates, then inserts, then a cleanup delete. A new non-null input
 * reloads the rows and drops all pending edits.
 */
package it.smi.adex.views.mapping.customerextens;

import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.palmax.connection.ConnectionFactory;
import it.smi.palmax.org.jooq.datasources.TMatrix;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Field;
import org.jooq.SelectConditionStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class CustomerExtensionReceiverProvider  extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * Pending changes for the next persist, which handles deleted first, then modified, then
	 * inserted.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	private final String ditta = "";
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	/**
	 * Maps each plain table name to its aliased Table, for getAlias.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	private String deleteDirtyRecordQuery = null;


	private final Table<?> CGADE;
	private final Table<?> CGANA;
	private final Table<?> FTPAE;
	/**
	 * Holds the join conditions read back in getProviderQuery.
	 */
	private final TMatrix matrix = new TMatrix();
	private final String[] defaultOrder;
	/**
	 * Expressions returned by getCalculatedFields, keyed by qualified column name or, for FOUND,
	 * by a bare name.
	 */
	private final Map<String,Field<?>> calculated;


	public CustomerExtensionReceiverProvider() {

		super(new Metadata());

		SqlLibrary lib = SqlLibrary.getInstance();
		CGADE = table(lib.getFileLibraryName("CGADE00F")).as("CGADE00F");
		CGANA = table(lib.getFileLibraryName("CGANA00F")).as("CGANA00F");
		FTPAE = table(lib.getFileLibraryName("FTPAE55F")).as("FTPAE55F");

		tables.put("CGADE00F", CGADE);
		tables.put("CGANA00F", CGANA);
		tables.put("FTPAE55F", FTPAE);

		matrix.addEqual(CGADE, "CDGCDE", CGANA, "CONTCA");
		// Links the customer's CONTDE to the extension row's CODCLI key.
		matrix.addEqual(CGADE, "CONTDE", FTPAE, "CODCLI");

		defaultOrder = new String[] { "CGADE00F.CONTDE" };

		calculated = new HashMap<String,Field<?>>();

		// FTPAE55F is outer joined, so its columns are null for customers with no extension row;
		// coalesce turns them into "" or 0.
		calculated.put("FTPAE55F.CODIPA",coalesce(F("FTPAE55F", "CODIPA"), val("")));

		calculated.put("FTPAE55F.DTIPA",coalesce(F("FTPAE55F", "DTIPA"), val(0)));

		// A null NOSPPA fails the equality test and falls to otherwise, giving "0".
		calculated.put("FTPAE55F.NOSPPA",decode().when( F("FTPAE55F", "NOSPPA", String.class).equal("Y"), val("1")).otherwise(val("0")));

		// FOUND is 0 when CODIPA is null, which covers customers with no matching extension row,
		// and 1 otherwise.
		calculated.put("FOUND",decode().when( F("FTPAE55F", "CODIPA").isNull(), val(0)).otherwise(val(1)));

		calculated.put("FTPAE55F.COMTAG",decode().when( F("FTPAE55F", "COMTAG", String.class).equal("S"), val("1")).otherwise(val("0")));

		calculated.put("FTPAE55F.COMTPDATO", coalesce(F("FTPAE55F", "COMTPDATO"), val("")));
		
		calculated.put("FTPAE55F.PEPPOL",decode().when( F("FTPAE55F", "PEPPOL", String.class).equal("S"), val("1")).otherwise(val("0")));
		
		calculated.put("FTPAE55F.DTIPEPPOL",coalesce(F("FTPAE55F", "DTIPEPPOL"), val(0)));

		// persist relies on these SQL strings, so they are built once here.
		buildPersistenceQuery();

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input keeps the current rows and any pending edits.
		if (newInput == null)
			return;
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
	protected String getAlias(String tableName)
	{
		// Only the three names registered in the constructor are keys; any other name gives null
		// and a NullPointerException.
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectConditionStep getProviderQuery(SelectSelectStep select)
	{
		// The left outer join keeps customers that have no FTPAE55F row.
		return (SelectConditionStep) select.from(CGADE).
				join(CGANA).on(matrix.get(CGADE, CGANA)).
				leftOuterJoin(FTPAE).on(matrix.get(CGADE, FTPAE));
	}

	@Override
	protected String[] getDefaultOrder()
	{
		return defaultOrder;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields()
	{
		return calculated;
	}

	public void dispose() {
	}

	protected void setGridColumns(int index, GridColumn element)
	{
		// ArrayList.add needs 0 <= index <= size, so columns must be added without gaps or it
		// throws IndexOutOfBoundsException.
		alGridColumns.add(index, element);
	}

	@Override
	public boolean isDirty() {
		return (!inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty());
	}

	public boolean isTouched(SimpleRecord me) {
		if (inserted.contains(me) || modified.contains(me)) {
			return true;
		}
		return false;
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	public void addDeleted(SimpleRecord record)
	{
		// A record never stored is dropped from inserted so persist does not write it.
		inserted.remove(record);
		deleted.add(record);
	}

	public void addInsert(SimpleRecord record)
	{
		inserted.add(record);
	}

	public void addModify(SimpleRecord record)
	{
		modified.add(record);
	}

	/**
	 * An equal value is ignored, and null always counts as a change. For a row whose FOUND is
	 * false, the record joins inserted. Otherwise the record leaves deleted and joins modified.
	 * Clearing column 3 or 4 then undoes that: a new row leaves inserted, and a stored row moves
	 * from modified to deleted. The new value is stored last.
	 */
	public void setValue(int val, SimpleRecord me, Object newValue) {

		if (newValue == null || !newValue.equals(me.get(val))) {

			if (!(Boolean) me.get("FOUND")) {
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

			// an empty IPA code or date drops the extension record
			if (val == 3 || val == 4) {
				// Values for columns 3 and 4 must be Strings or null here, or the cast throws.
				if (newValue == null || ((String)newValue).trim().isEmpty()) {

					if (inserted.contains(me)) {
						inserted.remove(me);
					}
					if (modified.contains(me)) {
						deleted.add(me);
						modified.remove(me);
					}
				}
			}

			me.set(val, newValue);

		}

	}	


	private void buildPersistenceQuery() {

		insertQuery = String.format("insert into %1$s (" + "CODCLI," + "CODIPA,"
				+ "DTIPA," + "NOSPPA," + "CDDITTA," + "COMTAG,"+ "COMTPDATO,"+ "PEPPOL," + "DTIPEPPOL) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));

		deleteQuery = String.format("delete from %1$s where CODCLI = ? AND CDDITTA = ?", SqlLibrary
				.getInstance().getFileLibraryName("FTPAE55F"));

		updateQuery = String.format("update %1$s set CODIPA = ?, DTIPA = ?, NOSPPA = ?, COMTAG = ?, COMTPDATO = ?, PEPPOL = ?, "
				+ "DTIPEPPOL = ? where CODCLI = ? AND CDDITTA = ?", SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));
		
		// Removes every FTPAE55F row with an empty CODIPA, not just the rows edited here.
		deleteDirtyRecordQuery = String.format("delete from %1$s where CODIPA = ''", SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));

	}


	public void persist() {

		if (!isDirty())
			return;

		PreparedStatement ps = null;
		PreparedStatement psAfter = null;

		// Each set is cleared only after its whole batch has run. On an exception the error is
		// printed and rethrown unchecked; the failing set and all later ones stay pending, and the
		// cleanup query is skipped.
		try {

			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				for (SimpleRecord item : deleted) {
					ps.setString(1, (String)item.get(0));
					ps.setString(2, "");
					ps.executeUpdate();
				}
				StatementFactory.close(ps);

				deleted.clear();
				
			}

			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				for (SimpleRecord item : modified) {
					
					// Column indexes: 0 CODCLI, 3 CODIPA, 4 DTIPA, 5 NOSPPA, 7 COMTAG, 8
					// COMTPDATO, 9 PEPPOL, 10 DTIPEPPOL.
					ps.setString(1, (String)item.get(3));
					
					BigDecimal date= new BigDecimal(0);
					
					// dd/MM/yyyy text or Date, stored as yyyyMMdd number
					if (item.get(4) instanceof String)
					{
						String data = (String)item.get(4);
						// Takes characters 0-1 as day, 3-4 as month and 6-9 as year, then joins
						// them as year, month, day. Strings shorter than 10 characters keep 0, and
						// non-digits make BigDecimal throw NumberFormatException.
						if (data.length() >= 10) 
						{
							String giorno = data.substring(0, 2);
							String mese = data.substring(3, 5);
							String anno = data.substring(6, 10);
							String dataNum = anno + mese + giorno;
							date = new BigDecimal(dataNum);
						}
					}
					else if (item.get(4) instanceof Date)
					{
						// A Date goes through a yyyyMMdd formatter that uses the locale of the
						// current connection profile.
						DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
						dateFormatter.setValue(item.get(4));
						date = new BigDecimal(dateFormatter.getEditString());					
					}
					
					ps.setBigDecimal(2, date);
					
					
					ps.setString(3, getNoSplitValue(item.get(5)));
					ps.setString(4, getCommentiTagSpecificiValue(item.get(7)));
		
					ps.setString(5, (String)item.get(8));
					
					ps.setString(6, getPEPPOLValue(item.get(9)));
					
					// Reset so that DTIPEPPOL does not reuse the DTIPA value.
					date= new BigDecimal(0);
					if (item.get(10) instanceof String)
					{
						String data = (String)item.get(10);
						if (data.length() >= 10) 
						{
							String giorno = data.substring(0, 2);
							String mese = data.substring(3, 5);
							String anno = data.substring(6, 10);
							String dataNum = anno + mese + giorno;
							date = new BigDecimal(dataNum);
						}
					}
					else if (item.get(10) instanceof Date)
					{
						DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
						dateFormatter.setValue(item.get(10));
						date = new BigDecimal(dateFormatter.getEditString());					
					}
					
					ps.setBigDecimal(7, date);
					ps.setString(8, (String) item.get(0));
					ps.setString(9, "");
					ps.executeUpdate();
				}
				StatementFactory.close(ps);

				modified.clear();
			}

			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
				for (SimpleRecord item : inserted) {
					ps.setString(1, (String) item.get(0));
					ps.setString(2, (String)item.get(3));
					
					// This path casts columns 4 and 10 to String, so it expects text or null
					// there. Null, empty or short text gives 0.
					String data = (String)item.get(4);
					String dataNum = "0";
					if ((data != null) && !data.equals("")  && data.length() >= 10) {
						String giorno = data.substring(0, 2);
						String mese = data.substring(3, 5);
						String anno = data.substring(6, 10);
						dataNum = anno + mese + giorno;
					}
					
					ps.setBigDecimal(3, new BigDecimal(dataNum));
					
				
					
					ps.setString(4, getNoSplitValue(item.get(5)));
					ps.setString(5, "");
					
					ps.setString(6, getCommentiTagSpecificiValue(item.get(7)));
					
					ps.setString(7, (String) item.get(8));
					
					ps.setString(8, getPEPPOLValue(item.get(9)));
					
					data = (String)item.get(10);
					dataNum = "0";
					if ((data != null) && !data.equals("")  && data.length() >= 10) {
						String giorno = data.substring(0, 2);
						String mese = data.substring(3, 5);
						String anno = data.substring(6, 10);
						dataNum = anno + mese + giorno;
					}
					
					ps.setBigDecimal(9, new BigDecimal(dataNum));
					ps.executeUpdate();
				}
				StatementFactory.close(ps);

				inserted.clear();
			}
			
			// Runs only after all three sets have been written without error.
			psAfter = StatementFactory.newPreparedStatement(deleteDirtyRecordQuery);
			psAfter.executeUpdate();
			StatementFactory.close(psAfter);

		} catch (Exception x) {
			x.printStackTrace();
			throw new RuntimeException(x);
		}	finally {
			StatementFactory.close(ps);
			if (psAfter != null)
				StatementFactory.close(psAfter);
		}

	}
	

	/**
	 * A String passes through unchanged, and Boolean true becomes "Y". Anything else, including
	 * false and null, becomes "". This matches the "Y" test on NOSPPA in the constructor.
	 */
	private String getNoSplitValue(Object noSplitObject)
	{
		String noSplit = "";
		if (noSplitObject instanceof  String) {
			noSplit = (String)noSplitObject;
		}
		else if (noSplitObject instanceof Boolean) {
			if ((Boolean)noSplitObject)
				noSplit = "Y";
		}
		
		return noSplit;
	}
	
	/**
	 * Same rule as getNoSplitValue but true becomes "S", matching the COMTAG test in the
	 * constructor.
	 */
	private String getCommentiTagSpecificiValue(Object commentiTagSpecificiObject)
	{
		String commentiTagSpecifici ="";
		if (commentiTagSpecificiObject instanceof String) {
			commentiTagSpecifici = (String)commentiTagSpecificiObject;						
		}
		else if (commentiTagSpecificiObject instanceof Boolean) {
			if ((Boolean)commentiTagSpecificiObject) {
				commentiTagSpecifici = "S";						
			}
		}
		
		return commentiTagSpecifici;
	}
	
	/**
	 * True becomes "S", matching the PEPPOL test in the constructor; a String passes through, and
	 * anything else gives "".
	 */
	private String getPEPPOLValue(Object PEPPOLObject)
	{
		String PEPPOL ="";
		if (PEPPOLObject instanceof String) {
			PEPPOL = (String)PEPPOLObject;						
		}
		else if (PEPPOLObject instanceof Boolean) {
			if ((Boolean)PEPPOLObject) {
				PEPPOL = "S";						
			}
		}
		
		return PEPPOL;
	}
	
	

	/**
	 * These return the live sets, so a caller's changes affect the next persist and isDirty.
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

}
