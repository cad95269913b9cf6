/*
 * Builds an editable grid query that pairs codes read from CSTAB (or CMTAB) with mapping rows in
 * FTPAC55F, and writes grid edits back to FTPAC55F. The constructor registers the tables, the join
 * rule and the calculated fields that the inherited machinery uses. getProviderQuery then selects
 * the CSTAB rows for one area and left-joins their mappings. persist replays the inherited
 * deleted, modified and inserted lists through the SQL from the three get*Query methods, and its
 * bindings must follow their placeholder order. Each instance is tied to the area given when it is
 * built.
 */
package it.smi.adex.views.mapping;

import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.substring;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.sql.PreparedStatement;
import java.util.HashMap;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class TransferMappingProvider extends AbstractExtensionProvider {

	/**
	 * Area codes are compared with the seventh character of K00001 and stored in FCLIFOR; the
	 * first one is a single space.
	 */
	public static final String CLIENTE = " ";
	public static final String FORNITORE = "F";
	public static final String TERZISTA = "T";
	
	private final Table<Record> CSTAB;
	private final Table<Record> FTPAC;
	private Field<String> areaField ;
	private String area;

	public TransferMappingProvider(String area) {
		this(area, new Metadata());
	}

	public TransferMappingProvider(String area, Metadata metadata) {

		super(metadata);
		
		final SqlLibrary lib = SqlLibrary.getInstance();
		this.area = area;
		
		// Both branches alias the table as CSTAB, so every later reference works whichever
		// physical table is read.
		if(SettingsUtils.isModaActive()){
			this.CSTAB = table(lib.getFileLibraryName("CMTAB")).as("CSTAB");
		}else{
			this.CSTAB = table(lib.getFileLibraryName("CSTAB")).as("CSTAB");
		}
		
		this.FTPAC = table(lib.getFileLibraryName("FTPAC55F")).as("FTPAC55F");

		tables.put("CSTAB", CSTAB);
		tables.put("FTPAC55F", FTPAC);
		
	
		// SQL substring is 1-based, so this takes the single seventh character of K00001; for
		// example "01MBX1F" yields "F".
		areaField = org.jooq.impl.Factory.substring(F(CSTAB, "K00001", String.class), 7, 1);

		matrix.addEqual(CSTAB, "COD", FTPAC, "TABGAMB");

		defaultOrder = new String[] { "CSTAB.COD" };

		calculated = new HashMap<String, Field<?>>();
		// Unmapped rows have a null TABPAMB after the outer join, and coalescing turns it into an
		// empty string.
		calculated.put("FTPAC55F.TABPAMB", coalesce(F("FTPAC55F", "TABPAMB", String.class), val("")));
		calculated.put("AREA", F(CSTAB, "AREA", String.class));
		// 1 se la riga ha una corrispondenza in FTPAC55F, usato da alreadyExists
		calculated.put(
				"FOUND",
				decode()
					.when(F(FTPAC, "TABPAMB", String.class).isNull(), val(0))
					.otherwise(val(1))
		);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	protected SelectOrderByStep getProviderQuery(SelectSelectStep select) {

		// The subquery takes the alias CSTAB, so F(CSTAB, ...) and the matrix join resolve against
		// its COD, AREA and DESC_GAL columns. It keeps only rows whose first four K00001
		// characters equal the constant and whose area matches this provider; "01MBX1F" gives COD
		// "X1" and AREA "F".
		@SuppressWarnings("deprecation")
		final Table<Record> SUBQUERY = factory
				.select(
						substring(F(CSTAB, "K00001", String.class), 5, 2).as("COD"),
						areaField.as("AREA"),
						substring(F(CSTAB, "F00002", String.class), 9, 20).as("DESC_GAL")
				)
				.from(CSTAB)
				.where(substring(F(CSTAB, "K00001", String.class), 1, 4).eq("01MB").and(areaField.eq(area)))
				.asTable().as("CSTAB");

		// The left outer join keeps every code even when it has no FTPAC55F row, and the FOUND and
		// coalesced fields rely on that.
		return select.from(SUBQUERY)
				.leftOuterJoin(FTPAC)
				.on(matrix.get(CSTAB, FTPAC).and(F(FTPAC, "FCLIFOR", String.class).eq(F(CSTAB, "AREA", String.class))));
	}

	protected String getInsertQuery() {
		return String.format(
				"insert into %1$s (tabgamb, tabpamb,FCLIFOR,TABGACI) values (?, ?, ?, ?)",
				SqlLibrary.getInstance().getFileLibraryName("FTPAC55F")
		);
	}

	/**
	 * persist binds COD to tabgamb and the record's AREA to FCLIFOR, so a mapping row is keyed by
	 * code plus area.
	 */
	protected String getDeleteQuery() {
		return String.format(
				"delete from %1$s where tabgamb = ? AND FCLIFOR = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAC55F")
		);

	}

	/**
	 * Keyed the same way as the delete; only tabpamb and TABGACI can change.
	 */
	protected String getUpdateQuery() {
		return String.format(
				"update %1$s set tabpamb = ?,  TABGACI = ? where tabgamb = ? AND FCLIFOR = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAC55F")
		);

	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		return Boolean.class.cast(me.get("FOUND"));
	}

	@Override
	public void persist() {

		// Nothing is prepared or executed when no record has changed.
		if(!this.isDirty()) return;

		PreparedStatement ps = null;

		// Deletes run before inserts, so a code removed and re-added in one save is deleted before
		// it is inserted again. A list is cleared only after all its statements have run. On an
		// exception the later phases are skipped, their lists are kept, and the error is printed
		// and rethrown to the caller.
		try{

			if(!this.deleted.isEmpty()){
				ps = StatementFactory.newPreparedStatement(getDeleteQuery());

				for(SimpleRecord item : this.deleted){
					ps.setString(1, (String)item.get("CSTAB.COD"));
					ps.setString(2, (String)item.get("AREA"));
					ps.executeUpdate();
				}

				StatementFactory.close(ps);
				deleted.clear();
			}

			if(!this.modified.isEmpty()){

				ps = StatementFactory.newPreparedStatement(getUpdateQuery());

				for(SimpleRecord item : this.modified){
					ps.setString(1, (String)item.get("FTPAC55F.TABPAMB"));
					ps.setString(2, (String)item.get("FTPAC55F.TABGACI"));
					ps.setString(3, (String)item.get("CSTAB.COD"));
					ps.setString(4, (String)item.get("AREA"));
					ps.executeUpdate();
				}

				StatementFactory.close(ps);
				modified.clear();

			}

			if(!this.inserted.isEmpty()){
				ps = StatementFactory.newPreparedStatement(getInsertQuery());

				for(SimpleRecord item : this.inserted){
					ps.setString(1, (String)item.get("CSTAB.COD"));
					ps.setString(2, (String)item.get("FTPAC55F.TABPAMB"));
					ps.setString(3, (String)item.get("AREA"));
					ps.setString(4, (String)item.get("FTPAC55F.TABGACI"));
					ps.executeUpdate();
				}

				StatementFactory.close(ps);
				inserted.clear();

			}

		}catch (Exception x){
			x.printStackTrace();
			throw new RuntimeException(x);
		}finally{
			StatementFactory.close(ps);
		}

	}

}
