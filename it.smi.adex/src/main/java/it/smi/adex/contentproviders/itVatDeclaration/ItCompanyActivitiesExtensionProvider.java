/*
 * Lists every SMTAB00F row of table type 01AA, left-joined to its optional extension row in
 * CGLQA00F, and lets the user edit the extension's TIPTRM and two flags. The constructor registers
 * both tables, the join key and the computed columns. getProviderQuery builds the page query, and
 * fetchPageRecords appends one extra row read from the extension key "DFT". setValue sorts each
 * edited record into the inserted, modified and deleted queues shared with the superclass, and
 * persist later turns those queues into DELETE, UPDATE and INSERT statements against CGLQA00F.
 */
package it.smi.adex.contentproviders.itVatDeclaration;

import it.smi.adex.data.ColumnMetadata;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.StringUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

public class ItCompanyActivitiesExtensionProvider extends AbstractExtensionProvider {
	
	private final static Logger log = Logger.getLogger(ItCompanyActivitiesExtensionProvider.class);
	
	/**
	 * Shown as the description when SMTAB00F supplies none, and used as the description of the
	 * "DFT" row that fetchPageRecords appends.
	 */
	private final String DEFAULT_DESCRIPTION = "DEFAULT";
	
	private final String extensionTableName = "CGLQA00F";
	private final String SMTABTableName = "SMTAB00F";
	/**
	 * Library-qualified name of CGLQA00F, formatted into the SQL of the insert, update and delete
	 * queries.
	 */
	private final String extensionTable = SqlLibrary.getInstance().getFileLibraryName(extensionTableName);
	
	// Tabelle
	private final Table<Record> SMTAB;
	private final Table<Record> CGLQA;
	
	public ItCompanyActivitiesExtensionProvider(){
		super(new Metadata());	
		
		SqlLibrary sqlLibrary = SqlLibrary.getInstance();
		SMTAB = Factory.table(sqlLibrary.getFileLibraryName(SMTABTableName)).as(SMTABTableName);
		CGLQA = Factory.table(sqlLibrary.getFileLibraryName(extensionTableName)).as(extensionTableName);
		
		// Mappe joins
		tables.put(SMTABTableName, SMTAB);
		tables.put(extensionTableName, CGLQA);
		
		// Join key: SMTAB00F.XCODTB matches CGLQA00F.TABGAAA, and getProviderQuery reads it back
		// through matrix.get.
		matrix.addEqual(SMTAB, "XCODTB", CGLQA, "TABGAAA");
		
		defaultOrder = new String[] { "SMTAB00F.XCODTB" };
		
		calculated = new HashMap<String, Field<?>> ();
		// FOUND is 0 when the left join found no extension row (TABGAAA is null) and 1 otherwise;
		// alreadyExists reads it to choose between insert and update.
		calculated.put("FOUND", Factory.decode().when(F(CGLQA, "TABGAAA", String.class).isNull(), Factory.val(0)).otherwise(Factory.val(1)));
		
		// The code falls back to TABGAAA, so a row still has a key when only the extension side
		// supplies one.
		calculated.put("SMTAB00F.XCODTB", Factory.coalesce(F(SMTAB, "XCODTB", String.class), F(CGLQA, "TABGAAA", String.class)));
		// The description is XDATTB from position 9 onward, or "DEFAULT" when that is null.
		calculated.put("DESC_GAL", Factory.coalesce(Factory.substring(F(SMTABTableName, "XDATTB", String.class), 9), Factory.val(DEFAULT_DESCRIPTION)));
		
		// Rows without an extension start with an empty TIPTRM and flags of 0 instead of nulls.
		calculated.put("CGLQA00F.TIPTRM", Factory.coalesce(F(CGLQA, "TIPTRM", String.class), Factory.val("")));
		calculated.put("CGLQA00F.FLAGINT", Factory.coalesce(F(CGLQA, "FLAGINT", BigDecimal.class), Factory.val(0)));
		calculated.put("CGLQA00F.FLAGSUB", Factory.coalesce(F(CGLQA, "FLAGSUB", BigDecimal.class), Factory.val(0)));
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		// Because the join is a left outer join, every SMTAB00F row of table type 01AA appears,
		// with or without a matching extension row.
		return select.from(SMTAB)
				.leftOuterJoin(CGLQA).on(matrix.get(SMTAB, CGLQA))
				.where(F(SMTAB, "XTIPTB", String.class).eq("01AA"));
	}
	
	@Override
	public boolean fetchPageRecords() {
		// Loads the normal page first, so the default row below lands after it.
		boolean loadNextRecords = super.fetchPageRecords();
		
		final String retrieveRecord = "SELECT TABGAAA, TIPTRM, FLAGINT, FLAGSUB FROM " + SqlLibrary.getInstance().getFileLibraryName(extensionTableName) + " WHERE TABGAAA = ?";
		ArrayList<Object> extensionFields = new ArrayList<Object>();
		
		try {
			try (PreparedStatement retrieveRecordStatement = StatementFactory.newReadOnlyPreparedStatement(retrieveRecord);) {
				int k = 0;
				retrieveRecordStatement.setString(++k, "DFT"); //Default
				
				try (ResultSet rs = retrieveRecordStatement.executeQuery();) {
					// With no "DFT" row, the page is returned unchanged.
					if(!rs.next())
						return loadNextRecords;
					// These six values must match the loadable metadata columns in order: code,
					// description, TIPTRM, FLAGINT, FLAGSUB and FOUND.
					extensionFields.add(rs.getString("TABGAAA").trim());
					extensionFields.add(DEFAULT_DESCRIPTION);
					extensionFields.add(rs.getString("TIPTRM").trim());
					extensionFields.add(rs.getBigDecimal("FLAGINT"));
					extensionFields.add(rs.getBigDecimal("FLAGSUB"));
					  
					// FOUND is set to 1, so alreadyExists treats the default row as stored and
					// edits to it become updates rather than inserts.
					extensionFields.add(BigDecimal.ONE);
				}
			}

			Metadata meta = getMetadata();
			SimpleRecord me = new SimpleRecord(meta);
			int k = 0;
			// Non-loadable columns take their null default and consume no value, while each
			// loadable column takes the next list entry; a seventh loadable column would therefore
			// make get throw IndexOutOfBoundsException.
			for (int i = 0; i < meta.getColumnsCount(); i++) {
				ColumnMetadata cm = meta.get(i);
				if(!cm.isLoadable()) {
					me.set(i, cm.getIfNull());
				}
				else {
					Object o = extensionFields.get(k++);
					if (o!=null) {
						switch (cm.getDataType()) {
						case STRING: {
							String value = o.toString();
							// Only trailing whitespace is removed, e.g. "Q1  " becomes "Q1".
							o = value.replaceAll("\\s+$", "");
							break;
						}
						case BOOL: {
							String value = o.toString();
							// A flag is true only when its text is exactly "1", so BigDecimal.ONE
							// maps to true and 0 maps to false.
							o = "1".equals(value);
							break;
						}
						default: break;
						}
					}
					else
						o = cm.getIfNull();

					me.set(i, o);
				}
			}

			// The default row is appended on every call in which the "DFT" lookup succeeds.
			data.add(me);

		} catch (SQLException sqlEx) {
			// A failed lookup is only logged: the page keeps the rows already loaded and gets no
			// default row.
			log.error("Problema in reperimento record di default " + sqlEx + ", causato da " + retrieveRecord);
		}
		
		// Both branches yield the superclass result, so the extra row does not change whether more
		// pages are reported.
		if(data.size()>1 && data.size() < pageSize && loadNextRecords)
			return true;
		else return loadNextRecords;
	}
	
	protected String getInsertQuery(){
		// The placeholder order is code, TIPTRM, FLAGINT, FLAGSUB, and persist binds values in the
		// same order.
		String query = "INSERT INTO %1$s (TABGAAA, TIPTRM, FLAGINT, FLAGSUB) VALUES (?, ?, ?, ?)";
		return String.format(query, extensionTable);
	}
	
	protected String getDeleteQuery(){
		String query = "DELETE FROM %1$s WHERE TABGAAA = ?";
		return String.format(query, extensionTable);
	}

	protected String getUpdateQuery(){
		// The key is the last placeholder, so persist binds TIPTRM, FLAGINT and FLAGSUB before the
		// code.
		String query = "UPDATE %1$s " +
						"SET TIPTRM = ?, " +
						"FLAGINT = ?, " +
						"FLAGSUB = ? " + 
						"WHERE TABGAAA = ?";
		return String.format(query, extensionTable);
	}
	
	@Override
	protected boolean alreadyExists(final SimpleRecord me) {
		// Casts FOUND to Boolean, so that column must be loaded as a boolean; the default row gets
		// true from its trailing BigDecimal.ONE.
		return ((Boolean) me.get("FOUND")).booleanValue();
	}
	
	@Override
	public void setValue(int column, SimpleRecord record, Object value) {
		// Writing the value already held is ignored, but a null value always goes through.
		if(value != null && value.equals(record.get(column)))
			return;

		if(!alreadyExists(record)){
			// A record without an extension row is queued for insert only on a Boolean or a
			// non-blank String, so typing only blanks into a new row queues nothing.
			if(!inserted.contains(record)){
					if(value instanceof Boolean)
						inserted.add(record);
					if((value instanceof String) && !((String)value).trim().isEmpty())
						inserted.add(record);
			}
		} else {
			// An edit to a stored record cancels any pending delete and queues an update instead.
			if(deleted.contains(record))
				deleted.remove(record);
			if(!modified.contains(record))
				modified.add(record);
		}
		
		// Se sto provando a mettere a null la descrizione del tipo trimestre e in precedenza c'era una descrizione, disambiguare la modifica
		if(getMetadata().get(column).isEditable() && column == record.getMetadata().getMetadataIndex("CGLQA00F.TIPTRM")) {
			// Clearing a TIPTRM that held text drops a pending insert and turns a pending update
			// into a delete, so the extension row is removed. This check runs before record.set,
			// so record.get still returns the old text.
			if(StringUtils.isEmpty((String)value)) {
				if(!((String) record.get("CGLQA00F.TIPTRM")).trim().isEmpty()) {
					if(inserted.contains(record))
						inserted.remove(record);
					if(modified.contains(record)) {
						deleted.add(record);
						modified.remove(record);
					}
				}
			}
		}
		
		record.set(column, value);
	}
	
	@Override
	public void persist() {
		// Order is delete, update, insert. Each queue is cleared only after all of its statements
		// succeed. A failure skips the remaining queues, keeps them pending and is passed to the caller.
		if(!isDirty()) {
			return;
		}

		try {
			if(!deleted.isEmpty()){
				try {
					try(
							PreparedStatement ps = StatementFactory.newPreparedStatement(getDeleteQuery());
					) {
						for (SimpleRecord me : deleted) {
								// Deletes by the trimmed code, which comes from XCODTB or, failing
								// that, TABGAAA.
								ps.setString(1, ((String)me.get("SMTAB00F.XCODTB")).trim());
								ps.executeUpdate();
						}
						deleted.clear();
					}
				} catch (Exception ex) {
					throw new Exception("problema in cancellazione record file " + extensionTableName + " - anagrafica dell'estensione tabella attività aziendali " + ex);
				}
			}
			if(!modified.isEmpty()) {
				try {
					try(
							PreparedStatement ps = StatementFactory.newPreparedStatement(getUpdateQuery());
					) {
						for (SimpleRecord me : modified) {
							int a = 0;
							String tipTrm = ((String)me.get("CGLQA00F.TIPTRM")).trim();
							ps.setString(++a, tipTrm);
							
							Boolean isInt = (Boolean) me.get("CGLQA00F.FLAGINT");
							// Flags are stored as 1 or 0; a null flag fails on unboxing and is
							// reported as an update failure.
							ps.setBigDecimal(++a, isInt ? BigDecimal.ONE : BigDecimal.ZERO);

							Boolean isSub = (Boolean) me.get("CGLQA00F.FLAGSUB");
							ps.setBigDecimal(++a, isSub ? BigDecimal.ONE : BigDecimal.ZERO);

							String codAtv = ((String)me.get("SMTAB00F.XCODTB")).trim();
							ps.setString(++a, codAtv);
							ps.executeUpdate();
						}
						modified.clear();
					}
				} catch (Exception ex) {
					throw new Exception("problema in aggiornamento record file " + extensionTableName + " - anagrafica dell'estensione tabella attività aziendali " + ex);
				}
			}
			if(!inserted.isEmpty()) {
				try {
					try(
							PreparedStatement ps = StatementFactory.newPreparedStatement(getInsertQuery());
					) {
						for (SimpleRecord me : inserted) {
							int a = 0;
							String codAtv = ((String)me.get("SMTAB00F.XCODTB")).trim();
							ps.setString(++a, codAtv);

							String tipTrm = ((String)me.get("CGLQA00F.TIPTRM")).trim();
							ps.setString(++a, tipTrm);

							Boolean isInt = (Boolean) me.get("CGLQA00F.FLAGINT");
							ps.setBigDecimal(++a, isInt ? BigDecimal.ONE : BigDecimal.ZERO);

							Boolean isSub = (Boolean) me.get("CGLQA00F.FLAGSUB");
							ps.setBigDecimal(++a, isSub ? BigDecimal.ONE : BigDecimal.ZERO);
							ps.executeUpdate();
						}
						inserted.clear();
					}
				} catch (Exception ex) {
					throw new Exception("problema in inserimento record file " + extensionTableName + " - anagrafica dell'estensione tabella attività aziendali " + ex);
				}
			}
		}
		catch(Exception x) {
			// Each inner catch records which statement type failed; here the error is logged and
			// rethrown unchecked to the caller.
			log.error("Errore nel salvataggio dei dati: " + x.getMessage());
			throw new RuntimeException(x.getMessage(), x);
		}
	}
}
