/*
 * Supplies the rows of a customer/supplier extension grid and writes the user's edits back to the
 * FTPAE55F file. The read side works through the GenericsContentProvider hooks: getProviderQuery
 * joins CGPCO00F to CGANA00F, left-joins FTPAE55F (and CGINF00F when enabled), and
 * getCalculatedFields substitutes defaults where FTPAE55F has no row. Edits flow through setValue,
 * which files each touched record into one of three pending sets; persist then turns those sets
 * into delete, update and insert statements prepared by buildPersistenceQuery. inputChanged
 * reloads and empties the sets, so unsaved changes are discarded on a new input.
 */
package it.smi.adex.views.mapping.customerextens;

import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;
import static org.jooq.impl.Factory.value;

import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.installation.galileoversions.AbstractInstaller;
import it.smi.adex.utils.ChannelFindingUtils;
import it.smi.adex.utils.adexutils.SettingsUtils;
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
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectConditionStep;
import org.jooq.SelectOnConditionStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class CustomerExtensionProvider extends GenericsContentProvider implements IStructuredContentProvider {

	/**
	 * Pending changes, keyed by record identity: inserted holds rows with no FTPAE55F row yet,
	 * deleted and modified hold rows that already have one; persist drains them.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>(); 
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();
	
	/**
	 * Bound as CDDITTA in the FTPAE55F join condition and in every delete and update statement.
	 */
	private final String ditta = "";
	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	/**
	 * The four SQL strings are built once in the constructor by buildPersistenceQuery and reused
	 * on every persist call.
	 */
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	private String updateAdditionalDataQuery = null;
	private final Table<?> CGPCO;
	private final Table<?> FTPAE;
	private final Table<?> CGANA;
	/**
	 * Left null unless isCGINF is true, so every use of CGINF is guarded by that flag.
	 */
	private Table<Record> CGINF;
	/**
	 * Holds the column equalities used as join conditions; getProviderQuery reads them back with
	 * matrix.get for each pair of tables.
	 */
	private final TMatrix matrix = new TMatrix();
	private final String[] defaultOrder;
	/**
	 * Maps a column key (alias.column or a bare name such as FOUND) to the SQL expression the
	 * generic provider selects in its place.
	 */
	private final Map<String, Field<?>> calculated;
	private CustomerExtensionView view;

	private String type;
	/**
	 * True only for supplier type "F" when the self-billing fiscal-regime sheet setting is
	 * non-blank; it enables the CGINF00F alias, join and REG_FISC value.
	 */
	private boolean isCGINF = false;
	private final String schedaRegfisc;

	  public CustomerExtensionProvider(
	      CustomerExtensionView view, String type) {
	    super(new Metadata());

	    this.view = view;
	    final SqlLibrary lib = SqlLibrary.getInstance();
	    this.type = type;
	    schedaRegfisc = SettingsUtils.getInstance().getSchedaNotRegimefiscSelfBilling();

	    // isCGINF must be settled before the table aliases and join equalities below, since both
	    // are created conditionally on it.
	    if (this.type.equals("F") && schedaRegfisc != null && !schedaRegfisc.trim().isEmpty()) {
	      isCGINF = true;
	    }

	    CGPCO = table(lib.getFileLibraryName("CGPCO00F")).as("CGPCO00F");
	    CGANA = table(lib.getFileLibraryName("CGANA00F")).as("CGANA00F");
	    FTPAE = table(lib.getFileLibraryName("FTPAE55F")).as("FTPAE55F");
	    if (isCGINF) {
	      CGINF = table(lib.getFileLibraryName("CGINF00F")).as("CGINF00F");
	    }
	    tables.put("CGPCO00F", CGPCO);
	    tables.put("FTPAE55F", FTPAE);
	    tables.put("CGANA00F", CGANA);
	    if (isCGINF) {
	      tables.put("CGINF00F", CGINF);
	    }

	    // Every extra table joins on the account code CONTCP, matched to CONTCA, CODCLI or CONTCF
	    // respectively.
	    matrix.addEqual(CGPCO, "CONTCP", CGANA, "CONTCA");
	    matrix.addEqual(CGPCO, "CONTCP", FTPAE, "CODCLI");
	    if (isCGINF) {
	      matrix.addEqual(CGPCO, "CONTCP", CGINF, "CONTCF");
	    }

	    defaultOrder = new String[] { "CGPCO00F.CONTCP", };
	    // CISOCA "IT" marks a domestic party; any other non-empty CISOCA counts as foreign, and an
	    // empty one matches neither condition.
	    final Condition condPrivNotForeign = F("CGANA00F", "CISOCA", String.class).eq(val("IT"));
	    final Condition condPrivForeign = F("CGANA00F", "CISOCA", String.class).notEqual(val("")).and(F("CGANA00F", "CISOCA", String.class).notEqual(val("IT")));
	    // A constant condition fixed at construction from the settings, so changing the
	    // foreign-invoice setting takes effect only for a newly created provider.
	    final Condition checkForeignInvoices = val(SettingsUtils.getInstance().isForeignInvoices()).eq(true);

	    // Defaults used when FTPAE55F has no value: domestic rows and, if foreign invoicing is on,
	    // foreign rows get a default office code and start date; all other rows get "" or zero.
	    final Field<String> defIPA = decode().when(condPrivNotForeign, val("0000000"))
	        .when(checkForeignInvoices.and(condPrivForeign), val("XXXXXXX")).otherwise(val(""));
	    final Field<BigDecimal> defDateIpa = decode()
	        .when(condPrivNotForeign, val(SettingsUtils.getInstance().getDataAvvioB2B()))
	        .when(checkForeignInvoices.and(condPrivForeign), val(SettingsUtils.getInstance().getStartDateForeignInvoices()))
	        .otherwise(val(BigDecimal.ZERO));
	    // The split, comment-tag, comment-type and private flags share one rule: domestic, or
	    // foreign with foreign invoicing enabled, gets the "1"/"Commenti" default, otherwise null,
	    // "0" or "".
	    final Field<String> defSplit = decode().when(condPrivNotForeign.or(checkForeignInvoices.and(condPrivForeign)), val("1")).otherwise(val(null));
	    final Field<String> defComTag = decode().when(condPrivNotForeign.or(checkForeignInvoices.and(condPrivForeign)), val("1")).otherwise(val("0"));
	    final Field<String> defComDato = decode().when(condPrivNotForeign.or(checkForeignInvoices.and(condPrivForeign)), val("Commenti")).otherwise(val(""));
	    final Field<String> defPaoPriv = decode().when(condPrivNotForeign.or(checkForeignInvoices.and(condPrivForeign)), val("1")).otherwise(val(null));

	    // @formatter:off
			calculated = new HashMap<String, Field<?>>();
			// coalesce keeps a stored CODIPA and falls back to defIPA only when the FTPAE55F
			// column is null, which is the case for every row with no FTPAE55F match.
			calculated.put("FTPAE55F.CODIPA"
					, coalesce(F("FTPAE55F", "CODIPA"),defIPA));
			calculated.put("FTPAE55F.DTIPA"
					, coalesce(F("FTPAE55F", "DTIPA",BigDecimal.class),defDateIpa));
			// Turns the stored letter into a "1"/"0" flag for the grid: null takes the computed
			// default, "Y" becomes "1", any other value "0".
			calculated.put("FTPAE55F.NOSPPA", 
					decode()
					.when(F("FTPAE55F", "NOSPPA",String.class).isNull(), defSplit)
					.when(F("FTPAE55F", "NOSPPA",String.class).equal("Y"), val("1"))
					.otherwise(val("0")));
					
			// FOUND is 1 when the left join matched an FTPAE55F row (CODIPA not null) and 0
			// otherwise; setValue reads it to choose between insert and update.
			calculated.put("FOUND"
					, decode().when(F("FTPAE55F", "CODIPA").isNull(), val(0)).otherwise(val(1)));

			calculated.put("FTPAE55F.COMTAG", 
					decode()
					.when(F("FTPAE55F", "COMTAG",String.class).isNull(), defComTag)
					.when(F("FTPAE55F", "COMTAG",String.class).equal("S"), val("1"))
					.otherwise("0"));

			calculated.put("FTPAE55F.COMTPDATO"
				  , coalesce(F("FTPAE55F", "COMTPDATO"),defComDato));

			calculated.put("FTPAE55F.PEPPOL"
				  , decode()
					.when(F("FTPAE55F", "PEPPOL",String.class).equal("S"), val("1"))
					.otherwise(val("0")));

			calculated.put("FTPAE55F.DTIPEPPOL"
					, coalesce(F("FTPAE55F", "DTIPEPPOL"),val(0)));

			calculated.put("FTPAE55F.PAOPRIV"
					, decode()
					.when(F("FTPAE55F", "PAOPRIV",String.class).isNull(), defPaoPriv)
					.when(F("FTPAE55F", "PAOPRIV",String.class).equal("R"), val("1"))
					.otherwise(val("0")));

			// DATI_AGG is "1" when either the stable-organisation address INDISTAO or the
			// fiscal-representative id IDFISRAF is non-empty.
			calculated.put("DATI_AGG"
					,decode().when(
					
					((F("FTPAE55F", "INDISTAO",String.class)).notEqual("")).or(
			        (F("FTPAE55F", "IDFISRAF",String.class)).notEqual(""))
	
					, val("1")).otherwise(val("0")));

			calculated.put("FTPAE55F.ESCLUSOFE", 
					decode()
					.when(F("FTPAE55F", "ESCLUSOFE",String.class).isNull(), F("FTPAE55F", "ESCLUSOFE",String.class))
					.when(F("FTPAE55F", "ESCLUSOFE",String.class).equal("S"), val("1"))
					.otherwise(val("0")));			
			// REG_FISC exists only for type "F"; without the CGINF join it is a constant "" so the
			// column still resolves.
			if(type.equals("F")) {
			    Field<String> regFiscField;
			    if(isCGINF)
			      regFiscField = F(CGINF,"INFOCF",String.class);
			    else regFiscField = val("");
				calculated.put("REG_FISC", regFiscField);
			}

	    // ATTIVO is "1" only when GESTCP is a single blank.
	    calculated.put("ATTIVO", decode().when(F("CGPCO00F", "GESTCP", String.class).equal(" "), val("1")).otherwise(val("0")));
	    // Must run last in the constructor, after the fields it relies on are set, because persist
	    // uses the prepared query strings.
	    buildPersistenceQuery();
	  }

	/**
	 * A null input leaves state untouched; otherwise the data is reloaded and all pending changes
	 * are dropped so they can't refer to stale records.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput == null) return;
		reload();
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	public Object[] getElements(Object inputElement) {
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String tableName) {
		// Returns the alias registered in the constructor; a name not put into tables (e.g.
		// CGINF00F when isCGINF is false) yields null and the toString call throws.
		return tables.get(tableName).toString();
	}

	@Override
	protected SelectConditionStep getProviderQuery(SelectSelectStep select) {
		// CGANA00F is an inner join, so accounts without a registry row are omitted; FTPAE55F is a
		// left join so accounts lacking extension data still appear.
		SelectOnConditionStep sel = select
				.from(CGPCO)
				.join(CGANA)
				.on(matrix.get(CGPCO, CGANA))
				.leftOuterJoin(FTPAE)
				.on(matrix.get(CGPCO, FTPAE))
				.and(field("CDDITTA", String.class).eq(value(ditta, String.class)));
		// The CGINF join is narrowed to the configured sheet code and row number so at most the
		// intended info row is attached per account.
		if (isCGINF) {
			final int riga = SettingsUtils.getInstance().getRigaSchedaNotRegimefiscSelfBilling();
			sel.leftOuterJoin(CGINF).on(
					matrix.get(CGPCO, CGINF).and(F(CGINF, "CDTBCF", String.class).eq(val(schedaRegfisc)))
							.and(F(CGINF, "NRRGCF", Integer.class).eq(val(riga))));
		}
		// type selects the account kind through CLFOCP ("C" or "F" as used in this class).
		SelectConditionStep s = sel.where(field("CLFOCP", String.class).eq(val(type)));
	    AbstractInstaller.SmiVersion v = null;
	    try {
	    	v = AbstractInstaller.getSmiVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    // For type "C" an alternative CLFOCP = "D" is or-ed onto the where step unless the version
	    // is V50; a failed version lookup leaves v null, which also takes this branch.
	    if (type.equals("C") && v != AbstractInstaller.SmiVersion.V50)
	        s.or(field("CLFOCP", String.class).eq(val("D")));	      
		return s;
	}

	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return calculated;
	}

	@Override
	public void dispose() {}

	protected void setGridColumns(int index, GridColumn element) {
		this.alGridColumns.add(index, element);
	}

	@Override
	public boolean isDirty() {
		// Dirty as soon as any of the three pending sets holds a record.
		return (!inserted.isEmpty()) || (!deleted.isEmpty())
				|| (!modified.isEmpty());
	}

	public boolean isTouched(SimpleRecord me) {
		if (inserted.contains(me) || modified.contains(me)) return true;
		return false;
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	/**
	 * Removing from inserted first means a record created and then deleted before saving produces
	 * no SQL at all.
	 */
	public void addDeleted(SimpleRecord record) {
		inserted.remove(record);
		deleted.add(record);
	}

	public void addInsert(SimpleRecord record) {
		inserted.add(record);
	}

	public void addModify(SimpleRecord record) {
		modified.add(record);
	}

	/**
	 * val is a column index into the record; if the new value equals the current one nothing is
	 * recorded, though a null newValue always proceeds.
	 */
	public void setValue(int val, SimpleRecord me, Object newValue) {
		if (newValue != null && newValue.equals(me.get(val))) return;
		// FOUND false means no FTPAE55F row exists, so any change must become an insert rather
		// than an update or delete.
		final boolean insert = !(Boolean) me.get("FOUND");
		// For each of the four deciding fields the incoming value is used if it is the column
		// being edited, otherwise the record's current value; the stored values must be non-null
		// Boolean or String or the casts and unboxing fail.
		final boolean privati;
		if (val == view.idxPaoPriv)
			privati = !getPrivatiValue(newValue).trim().isEmpty();
		else privati = (Boolean) me.get(view.idxPaoPriv);

		final String codiceUfficio;
		if (val == view.idxIpa) codiceUfficio = newValue == null ? "" : ((String) newValue).trim();
		else codiceUfficio = ((String) me.get(view.idxIpa)).trim();

		final String mailPEC;
		if (val == view.idxMail) mailPEC = newValue == null ? "" : ((String) newValue).trim();
		else mailPEC = ((String) me.get(view.idxMail)).trim();

		final Boolean esclusoFE;
		if (val == view.idxEsclusoFE) esclusoFE = (Boolean) newValue;
		else esclusoFE = (Boolean) me.get(view.idxEsclusoFE);

		// A row counts as empty when it is not excluded, has no office code, and is either not
		// private or has no PEC mail; e.g. code "", private true, mail "x" is not empty, so an
		// existing row goes to modified.
		if (!esclusoFE && codiceUfficio.isEmpty() && (!privati || mailPEC.isEmpty())) {
			// An empty new row is just forgotten, while an empty existing row is scheduled for
			// deletion and dropped from the updates.
			if (insert) {
				if (inserted.contains(me)) inserted.remove(me);
			} else {
				if (!deleted.contains(me)) deleted.add(me);
				if (modified.contains(me)) modified.remove(me);
			}
		} else {
			if (insert) {
				if (!inserted.contains(me)) inserted.add(me);
			} else {
				if (deleted.contains(me)) deleted.remove(me);
				if (!modified.contains(me)) modified.add(me);
			}
		}
		// The record is updated only after the sets are adjusted, so the checks above compare
		// against the old value.
		me.set(val, newValue);
	}

	/**
	 * All four statements target the FTPAE55F file resolved through the library lookup;
	 * placeholder order here fixes the parameter indexes used in persist.
	 */
	private void buildPersistenceQuery() {
		insertQuery = String.format(
						"insert into %1$s (CODCLI,CODIPA,DTIPA,NOSPPA,CDDITTA,COMTAG,COMTPDATO,PEPPOL,DTIPEPPOL,PAOPRIV,MAILPEC,ESCLUSOFE,LBARTCLI,LBARTFOR,LBTARIC,LBEAN,ALLFATCO) values "+
						"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));

		deleteQuery = String.format(
				"delete from %1$s where CODCLI = ? AND CDDITTA = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));

		updateQuery = String.format(
						"update %1$s set " +
						"CODIPA = ?, " +
						"DTIPA = ?, " +
						"NOSPPA = ?, " +
						"COMTAG = ?, " +
						"COMTPDATO = ?, " +
						"PEPPOL = ?, " +
						"DTIPEPPOL = ?, " +
						"PAOPRIV = ?, " +
						"MAILPEC = ?, " +
						"ESCLUSOFE = ?, " +
						"LBARTCLI=?, LBARTFOR=?, LBTARIC=?, LBEAN=?, ALLFATCO=? " +
						"where " +
						"CODCLI = ? AND CDDITTA = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));
		updateAdditionalDataQuery = String.format(
						"update %1$s set " +
						"INDISTAO = ?, CIVISTAO = ?, CAPSTAO = ?, COMUSTAO = ?, PROVSTAO = ?, NAZISTAO = ?, IDFISRAF = ?, IDCODRAF = ?, DENOMRAF = ?, NOMERAF = ?, COGNRAF = ? " +
						"where " +
						"CODCLI = ? AND CDDITTA = ?",
				SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));

	}

	/**
	 * The order is deletes, then updates, then inserts. Each set is cleared only after its whole
	 * loop succeeds. After an exception the error is printed and rethrown unchecked, and the
	 * remaining sets stay pending for the next call.
	 */
	public void persist() {
		if (!isDirty()) return;
		PreparedStatement ps = null;
		PreparedStatement psad = null;
		try {
			SimpleRecord item;
			if (!deleted.isEmpty()) {
				// Each deleted account is also passed to syncroPID with empty values after its row
				// is removed.
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				final Iterator<SimpleRecord> iter = deleted.iterator();
				while (iter.hasNext()) {
					item = iter.next();
					final String conto = (String) item.get(view.idxConto);
					ps.setString(1, conto);
					ps.setString(2, ditta);
					ps.executeUpdate();
					ChannelFindingUtils.syncroPID(ditta, conto, "", "");
				}
				StatementFactory.close(ps);
				deleted.clear();
			}
			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				psad = StatementFactory.newPreparedStatement(updateAdditionalDataQuery);
				final Iterator<SimpleRecord> iter = modified.iterator();
				while (iter.hasNext()) {
					item = iter.next();

					// i is pre-incremented before every bind, so the binds must follow the exact
					// column order of updateQuery, with CODCLI and CDDITTA last in the where
					// clause.
					int i = 0;
					final String esclusoFE = getEsclusoValue(item.get(view.idxEsclusoFE));
					final String codiceUfficio = ((String) item.get(view.idxIpa)).trim();
					final String privati = getPrivatiValue(item.get(view.idxPaoPriv));
					final boolean privato;
					// Non-private rows keep at most the first six characters of the office code,
					// e.g. "ABCDEFG" is saved as "ABCDEF".
					if (!(privati.equals("R"))) {
						privato = false;
						if (codiceUfficio.length() > 6)
							ps.setString(++i, codiceUfficio.substring(0, 6));
						else
							ps.setString(++i, codiceUfficio);
					} else {
						privato = true;
						
						// A private, non-excluded row without a code gets a code chosen from
						// CISOCA, the same three outcomes as defIPA in the constructor.
						if (!esclusoFE.equals("S") && codiceUfficio.trim().isEmpty()) {
							switch ((String)item.get("CGANA00F.CISOCA")) {
							case "IT":
								ps.setString(++i,"0000000");
								break;
							case "":
								ps.setString(++i, "");
								break;
							default:
								ps.setString(++i, "XXXXXXX");
								break;
							}
						} else ps.setString(++i, codiceUfficio);
					}
					// The stored start date falls back to a settings default when the grid holds
					// zero, unless the row is excluded.
					BigDecimal date = getDateFromItem(item.get(view.idxDTIPA));
					ps.setBigDecimal(++i, getDataAvvioFE(date, privato, esclusoFE));
					ps.setString(++i, getNoSplitValue(item.get(view.idxSplit)));
					ps.setString(++i, getCommentiTagSpecificiValue(item.get(view.idxTagCom)));
					ps.setString(++i, (String) item.get(view.idxTipoComm));

					ps.setString(++i, getPEPPOLValue(item.get(view.idxPeppol)));
					date = getDateFromItem(item.get(view.idxDataPeppol));
					ps.setBigDecimal(++i, date);
					ps.setString(++i, privati);
					// The PEC mail is only stored for private rows ("R"); all others save an empty
					// mail.
					if (privati.equals("R")) 
						ps.setString(++i, (String) item.get(view.idxMail));
					 else
						ps.setString(++i, "");
					
					ps.setString(++i, esclusoFE);
					ps.setString(++i, (String) item.get(view.idxLabelArtCli));
					ps.setString(++i, (String) item.get(view.idxLabelArtFor));
					ps.setString(++i, (String) item.get(view.idxLabelTARIC));
					ps.setString(++i, (String) item.get(view.idxLabelEAN));
					Object allega = item.get(view.idxAllega);
					ps.setString(++i, allega == null ? "" : (String) allega);
					
					final String conto = (String) item.get(view.idxConto);
					ps.setString(++i, conto);
					ps.setString(++i, ditta);

					ps.executeUpdate();
										
					// A non-private row that now has an office code has its stable-organisation
					// and fiscal-representative fields blanked through the second statement.
					if (privati.trim().isEmpty() && !(codiceUfficio.trim().isEmpty())) {
						// Clear the additional data of the record
						psad.setString(1,"");                  // INDISTAO
						psad.setString(2,"");                  // CIVISTAO
						psad.setString(3,"");                  // CAPSTAO
						psad.setString(4,"");                  // COMUSTAO
						psad.setString(5,"");                  // PROVSTAO
						psad.setString(6,"");                  // NAZISTAO
						psad.setString(7,"");                  // IDFISRAF
						psad.setString(8,"");                  // IDCODRAF
						psad.setString(9,"");               // DENOMRAF
						psad.setString(10,"");                 // NOMERAF
						psad.setString(11,"");                 // COGNRAF
						psad.setString(12,(String) item.get(view.idxConto)); // Codice Cliente
						psad.setString(13,ditta);              // Ditta
						
						psad.executeUpdate();
					}
					ChannelFindingUtils.syncroPID(ditta, conto, "", "");
				}
				StatementFactory.close(ps);
				StatementFactory.close(psad);

				modified.clear();
			}
			if (!inserted.isEmpty()) {
				// Inserts use fixed parameter indexes 1 to 17 in the column order of insertQuery,
				// CODCLI first.
				ps = StatementFactory.newPreparedStatement(insertQuery);
				final Iterator<SimpleRecord> iter = inserted.iterator();
				while (iter.hasNext()) {
					item = iter.next();
					final String conto = (String) item.get(view.idxConto);
					ps.setString(1, conto);
					final int i;
					
					final String esclusoFE = getEsclusoValue(item.get(view.idxEsclusoFE));
					final String codiceUfficio = ((String) item.get(view.idxIpa)).trim();
					final String privati = getPrivatiValue(item.get(view.idxPaoPriv));
					final boolean privato;
					// Office-code handling mirrors the update branch: truncation for non-private
					// rows, CISOCA-based code for private rows lacking one.
					if (!(privati.equals("R"))) {
						privato = false;
						if (codiceUfficio.length() > 6)
							ps.setString(2, codiceUfficio.substring(0, 6));
						else
							ps.setString(2, codiceUfficio);
					} else {
						privato = true;
						if (!esclusoFE.equals("S") && codiceUfficio.trim().isEmpty()) {
							switch ((String)item.get("CGANA00F.CISOCA")) {
							case "IT":
								ps.setString(2,"0000000");
								break;
							case "":
								ps.setString(2, "");
								break;
							default:
								ps.setString(2, "XXXXXXX");
								break;
							}
						} else ps.setString(2, codiceUfficio);
					}
					BigDecimal date = getDateFromItem(item.get(view.idxDTIPA));
					ps.setBigDecimal(3, getDataAvvioFE(date, privato, esclusoFE));
					ps.setString(4, getNoSplitValue(item.get(view.idxSplit)));
					// Index 5 is CDDITTA, bound here to a literal rather than to the ditta field
					// used by the update and delete.
					ps.setString(5, "");
					ps.setString(6, getCommentiTagSpecificiValue(item.get(view.idxTagCom)));
					ps.setString(7, (String) item.get(view.idxTipoComm));
					ps.setString(8, getPEPPOLValue(item.get(view.idxPeppol)));
					date = getDateFromItem(item.get(view.idxDataPeppol));
					ps.setBigDecimal(9, date);

					// PAOPRIV on insert depends on settings: without Art. 55 it is always "R";
					// with it the private flag is kept only if the row is excluded or the private
					// feature is on, otherwise a single blank.
					if (!SettingsUtils.getInstance().isArt55Enabled()) {
						ps.setString(10, "R");
					} else if (esclusoFE.equals("S") || SettingsUtils.getInstance().isPrivatiEnabled())
						ps.setString(10, privati);
					else
						ps.setString(10, " ");

					if (privati.equals("R")) 
						ps.setString(11, (String) item.get(view.idxMail));
					 else
						ps.setString(11, "");
					
					ps.setString(12, esclusoFE);
					
					// The remaining five label and attachment columns follow index 12, at 13 to
					// 17.
					i = 12;
					ps.setString(i + 1, (String) item.get(view.idxLabelArtCli));
					ps.setString(i + 2, (String) item.get(view.idxLabelArtFor));
					ps.setString(i + 3, (String) item.get(view.idxLabelTARIC));
					ps.setString(i + 4, (String) item.get(view.idxLabelEAN));
					
					Object allega = item.get(view.idxAllega);
					ps.setString(i + 5, allega == null ? "" : (String) allega);
					ps.executeUpdate();
					ChannelFindingUtils.syncroPID(ditta, conto, "", "");
				}
				StatementFactory.close(ps);

				inserted.clear();
			}
		} catch (Exception x) {
			x.printStackTrace();
			throw new RuntimeException(x);
		} finally {
			StatementFactory.close(ps);
			StatementFactory.close(psad);
		}
	}

	/**
	 * Accepts either display text or a Date and yields a yyyyMMdd number; anything else, including
	 * null, yields zero.
	 */
	public BigDecimal getDateFromItem(Object obj) {
		
		BigDecimal date = new BigDecimal(0);
		if (obj instanceof String) {
			String data = (String) obj;
			// Text is read as two-digit day, two-digit month and four-digit year at fixed offsets
			// with one separator each, e.g. "DD/MM/YYYY" becomes YYYYMMDD; shorter text stays zero
			// and non-digits make the BigDecimal constructor throw.
			if (data.length() >= 10) {
				String giorno = data.substring(0, 2);
				String mese = data.substring(3, 5);
				String anno = data.substring(6, 10);
				String dataNum = anno + mese + giorno;
				date = new BigDecimal(dataNum);
			}
		} else if (obj instanceof Date) {
			// Dates are formatted with the current iSeries connection profile locale, so that
			// connection must exist when persist runs.
			final DateFormatter dateFormatter = new DateFormatter("yyyyMMdd", ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile().getLocale());
			dateFormatter.setValue(obj);
			date = new BigDecimal(dateFormatter.getEditString());
		}
		return date;
	}

	/**
	 * Excluded rows always store zero; otherwise a null or zero date is replaced by the B2B start
	 * date for private rows or the general e-invoicing start date for the rest.
	 */
	private BigDecimal getDataAvvioFE(BigDecimal data, boolean privato, String esclusoFE) {
		if (esclusoFE.equals("S")) return BigDecimal.ZERO;
		if (privato) {
			if (data == null || data.intValue() == 0)
				return SettingsUtils.getInstance().getDataAvvioB2B();
		} else {
			if (data == null || data.intValue() == 0)
				return new BigDecimal(SettingsUtils.getDataAvvioFE());
		}
		return data;
	}

	/**
	 * These converters map grid values to stored flags: strings pass through unchanged, Boolean
	 * true becomes the column's letter ("R", "S", "Y"), and false, null or other types become "".
	 */
	private String getPrivatiValue(Object privatiObject) {
		String privati = "";
		if (privatiObject instanceof String)
			privati = (String) privatiObject;
		else if (privatiObject instanceof Boolean && (Boolean) privatiObject) privati = "R";
		return privati;
	}

	private String getEsclusoValue(Object val) {
		String escluso = "";
		if (val instanceof String) escluso = (String) val;
		else if (val instanceof Boolean && (Boolean) val) escluso = "S";
		return escluso;
	}

	private String getNoSplitValue(Object noSplitObject) {
		String noSplit = "";
		if (noSplitObject instanceof String)
			noSplit = (String) noSplitObject;
		else if (noSplitObject instanceof Boolean && (Boolean) noSplitObject) 
			noSplit = "Y";
		return noSplit;
	}

	private String getCommentiTagSpecificiValue(Object commentiTagSpecificiObject) {
		String commentiTagSpecifici = "";
		if (commentiTagSpecificiObject instanceof String)
			commentiTagSpecifici = (String) commentiTagSpecificiObject;
		else if (commentiTagSpecificiObject instanceof Boolean && (Boolean) commentiTagSpecificiObject) 
			commentiTagSpecifici = "S";
		return commentiTagSpecifici;
	}

	private String getPEPPOLValue(Object PEPPOLObject) {
		String PEPPOL = "";
		if (PEPPOLObject instanceof String)
			PEPPOL = (String) PEPPOLObject;
		else if (PEPPOLObject instanceof Boolean && (Boolean) PEPPOLObject)
			PEPPOL = "S";
		return PEPPOL;
	}
	

	/**
	 * The live sets are returned, so callers that change them change what persist will write.
	 */
	public HashSet<SimpleRecord> getInserted() {
		return this.inserted;
	}
	public HashSet<SimpleRecord> getModified() {
		return this.modified;
	}
	public HashSet<SimpleRecord> getDeleted() {
		return this.deleted;
	}
}
