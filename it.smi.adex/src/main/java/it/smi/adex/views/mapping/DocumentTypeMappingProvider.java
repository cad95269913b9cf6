/*
 * Gives a table model that joins the code-table entries of one area to the FTPA255F extension
 * table, and writes the user's edits back to FTPA255F. The constructor registers both tables, the
 * join pair and the calculated columns with the AbstractExtensionProvider base, and
 * getProviderQuery builds the select from them. setValue sorts each edited SimpleRecord into the
 * inserted, modified or deleted lists, based on whether its FTPA255F row already existed and what
 * was entered. persist later replays those lists as SQL.
 */
package it.smi.adex.views.mapping;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.TableLike;
import org.jooq.impl.Factory;

public class DocumentTypeMappingProvider extends AbstractExtensionProvider {

	private static final String extensionTableName = "FTPA255F";
	/**
	 * Only code-table rows whose key K00001 starts with this value are listed.
	 */
	private static final String TIPO_TAB = "01DD";
	
	/**
	 * Area codes, compared after trimming with a record's AREA; CLIENTE trims to an empty string.
	 */
	public static final String CLIENTE = " ";
	public static final String FORNITORE = "A";
	public static final String TERZISTA = "T";
	
	private final Table<Record> CSTAB;
	private final Table<Record> FTPA2;
	private Field<String> areaField;
	private String area;
	private String tabella = SqlLibrary.getInstance().getFileLibraryName(extensionTableName);
	/**
	 * Metadata column indexes, -1 until setValue looks them up on its first call.
	 */
	private int includiPos = -1;
	private int areaPos = -1;
	private int mailPos = -1;
	private int ufficioPos = -1;
	
	
	public DocumentTypeMappingProvider(String area) {
		this(area, new Metadata());
	}
	
	public DocumentTypeMappingProvider(String area,Metadata metadata) {
		super(metadata);
		
		SqlLibrary lib = SqlLibrary.getInstance();
		this.area = area;
		
		// When SettingsUtils.isModaActive() is true, CMTAB is read instead of CSTAB but keeps the
		// CSTAB alias, so every other reference stays the same.
		if (SettingsUtils.isModaActive()) {
			CSTAB = Factory.table(lib.getFileLibraryName("CMTAB")).as("CSTAB");
		} else {
			CSTAB = Factory.table(lib.getFileLibraryName("CSTAB")).as("CSTAB");
		}
		
		FTPA2 = Factory.table(lib.getFileLibraryName(extensionTableName)).as(extensionTableName);
		
		tables.put("CSTAB", CSTAB);
		tables.put("FTPA255F", FTPA2);
		
		// Character 6 of K00001 holds the area; SQL substring positions start at 1.
		areaField = Factory.substring(F(CSTAB, "K00001", String.class), 6, 1);
		matrix.addEqual(CSTAB, "COD", FTPA2, "TABDDCOD");
		defaultOrder = new String[] { "CSTAB.COD" };
		
		calculated = new HashMap<String, Field<?>>();
		// The left join yields null FTPA255F columns for codes that have no mapping, and these
		// calculated columns show them as empty strings.
		calculated.put("FTPA255F.TIPODOCU", Factory.coalesce(F(extensionTableName,"TIPODOCU", String.class), new Field[] { Factory.val("") }));
		calculated.put("FTPA255F.FSELFBIL", Factory.coalesce(F(extensionTableName,"FSELFBIL", String.class), new Field[] { Factory.val("") }));
		calculated.put("FTPA255F.CODIDEST", Factory.coalesce(F(extensionTableName,"CODIDEST", String.class), new Field[] { Factory.val("") }));
		calculated.put("FTPA255F.MAILPEC", Factory.coalesce(F(extensionTableName,"MAILPEC", String.class), new Field[] { Factory.val("") }));
		calculated.put("AREA", F(CSTAB, "AREA", String.class));
		// FOUND is 1 when the left join matched an FTPA255F row and 0 otherwise; alreadyExists
		// reads it to choose between an update and an insert.
		calculated.put("FOUND", Factory.decode().when(F( FTPA2, "TABDDCOD", String.class).isNull(), Factory.val(Integer.valueOf(0))).otherwise(Factory.val(Integer.valueOf(1))));
		
	}
	
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {
		
		// For a K00001 whose characters 1 to 4 equal TIPO_TAB and whose character 6 equals the
		// area, character 5 becomes COD and character 6 becomes AREA. DESC_GAL is the 20
		// characters of F00002 starting at position 11. The subquery is aliased CSTAB so the join
		// and the column names above still apply.
		Table<Record> SUBQUERY = factory.select(new Field[] { Factory.substring(F(CSTAB, "K00001", String.class), 5, 1).as("COD"),
												areaField.as("AREA"),
												Factory.substring(F(CSTAB, "F00002", String.class), 11, 20).as("DESC_GAL") })
									.from(new TableLike[] { CSTAB })
									.where(new Condition[] { Factory.substring(F(CSTAB, "K00001", String.class), 1, 4).eq(TIPO_TAB).and(areaField.eq(area)) })
									.asTable()
									.as("CSTAB");
		
		// The left join keeps codes that have no FTPA255F row. A match needs both the code and the
		// area to be equal, because deletes and updates key FTPA255F rows by that pair.
		return select.from(new TableLike[] { SUBQUERY })
				.leftOuterJoin(FTPA2)
				.on(new Condition[] { matrix.get(CSTAB, FTPA2).and(F(FTPA2, "TABDDAREA", String.class).eq(F(CSTAB, "AREA", String.class))) });
				
		
	}
	
	protected String getInsertQuery() {
		return String.format("insert into %1$s (TABDDCOD, TIPODOCU,TABDDAREA, CODIDEST, FSELFBIL, MAILPEC) values (?, ?, ?, ?, ?, ?)", tabella);
	}

	protected String getDeleteQuery() {
		return String.format("delete from %1$s where TABDDCOD = ? AND TABDDAREA = ?", tabella);
	} 

	/**
	 * Parameter order is the four values first, then the code and area key; persist binds them in
	 * this order.
	 */
	protected String getUpdateQuery() {
		return String.format("update %1$s set TIPODOCU = ? , CODIDEST = ? , FSELFBIL = ? , MAILPEC = ? where TABDDCOD = ? AND TABDDAREA = ?", tabella);
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return (Boolean) me.get("FOUND");
	}

	/**
	 * Runs deletes, then updates, then inserts, all keyed by code and area. A list is cleared only
	 * after all its rows succeed. On an exception the remaining lists are kept and the error is
	 * rethrown unchecked.
	 */
	@Override
	public void persist() {
		if (!isDirty())
			return;
		
		PreparedStatement ps = null;
		try {
			if(!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(getDeleteQuery());
				for (SimpleRecord item : deleted) {
					ps.setString(1, (String) item.get("CSTAB.COD"));
					ps.setString(2, (String) item.get("AREA"));
					ps.executeUpdate();
				}
				StatementFactory.close(new Statement[] { ps });
				deleted.clear();
			}
			
			if(!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(getUpdateQuery());
				for (SimpleRecord item : modified) {
					
					int i = 0;
					ps.setString(++i, (String) item.get("FTPA255F.TIPODOCU"));
					ps.setString(++i, (String) item.get("FTPA255F.CODIDEST"));
					ps.setString(++i, (String) item.get("FTPA255F.FSELFBIL"));
					ps.setString(++i, (String) item.get("FTPA255F.MAILPEC"));
					ps.setString(++i, (String) item.get("CSTAB.COD"));
					ps.setString(++i, (String) item.get("AREA"));
					ps.executeUpdate();
				}
				StatementFactory.close(new Statement[] { ps });
				modified.clear();
			}
			
			if(!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(getInsertQuery());
				for (SimpleRecord item : inserted) {
					
					int i = 0;
					ps.setString(++i, (String) item.get("CSTAB.COD"));
					ps.setString(++i, (String) item.get("FTPA255F.TIPODOCU"));
					ps.setString(++i, (String) item.get("AREA"));
					ps.setString(++i, (String) item.get("FTPA255F.CODIDEST"));
					ps.setString(++i, (String) item.get("FTPA255F.FSELFBIL"));
					ps.setString(++i, (String) item.get("FTPA255F.MAILPEC"));
					ps.executeUpdate();
				}
				StatementFactory.close(new Statement[] { ps });
				inserted.clear();
			}
		} catch (Exception x) {
			x.printStackTrace();
			throw new RuntimeException(x);
		} finally {
			StatementFactory.close(new Statement[] { ps });
		}
	}

	/**
	 * Unchanged values are ignored. A record with no FTPA255F row yet is queued for insert; an
	 * existing one is queued for update and taken off the delete list.
	 */
	@Override
	public void setValue(int val, SimpleRecord me, Object newValue) {
		// If the value was already the same, let's do nothing..
		if (newValue != null && newValue.equals(me.get(val))) {
			return;
		}

		// If we update ever an already existing record, we have to move it from
		// the appropriate list
		if (! alreadyExists(me)) {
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
		
		if (includiPos == -1) {
			includiPos = getMetadata().getMetadataIndex("FTPA255F.FSELFBIL");
			areaPos = getMetadata().getMetadataIndex("AREA");
			mailPos = getMetadata().getMetadataIndex("FTPA255F.MAILPEC");
			ufficioPos = getMetadata().getMetadataIndex("FTPA255F.CODIDEST");
		}
		
		// Se un campo modificabile dell'area cliente o il flag includi viene svuotato il record deve essere eliminato
		if (getMetadata().get(val).isEditable() && (((String) me.get(areaPos)).trim().equals(CLIENTE.trim()) || val == includiPos) && (newValue == null || (((String) newValue)).trim().isEmpty())) {
			if(inserted.contains(me)) {
				inserted.remove(me);
			}
			
			if(modified.contains(me)) {
				deleted.add(me);
				modified.remove(me);
			}
		}
		
		/*Nel caso PEC sia valorizzato e Ufficio vuoto riempio con 0000000*/
		if(val == mailPos && newValue != null && !((String) newValue).trim().isEmpty()) {
			String uff = (String) me.get(ufficioPos);
			if(uff == null || uff.trim().isEmpty()) {
				me.set(ufficioPos, "0000000");
			}
		}
		
		/*Forzo a true includi in fatturazione elettronica se è fornitore*/
		if(((String) me.get(areaPos)).trim().equals(FORNITORE.trim())) {
			if(modified.contains(me) || inserted.contains(me)) {
				me.set(includiPos, "S");
			}
		}
		// The new value is set last, after the checks above have read the record's earlier state.
		me.set(val, newValue);
	}

	
	
}
