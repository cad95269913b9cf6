/*
 * Backs a grid of customer e-invoicing settings: the constructor builds, for one of three
 * environments, the jOOQ tables, join conditions and calculated column expressions, and
 * getProviderQuery turns them into the select the superclass loads. The environment checks always
 * run in the same order (customer view first, then SAP firm type, then the default
 * CGPCO00F/CGANA00F path), so each branch only touches tables it has set up. Edits go through
 * setValue, which sorts each record into the inserted, modified or deleted set. persist then
 * writes those sets to FTPAE55F as deletes, then updates, then inserts, and calls
 * ChannelFindingUtils.syncroPID for each written record. inputChanged reloads and drops all
 * pending changes.
 */
package it.smi.adex.cantieri.views.mapping.customerextens;

import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.substring;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;

import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.contentproviders.generics.GenericsContentProvider;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.entity.Firm;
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
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.nebula.widgets.formattedtext.DateFormatter;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SelectConditionStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class CustomerExtensionProviderCantieri extends GenericsContentProvider implements
		IStructuredContentProvider {

	/**
	 * Pending changes, keyed by SimpleRecord equality; they are emptied by inputChanged, and by
	 * persist once each group has been written.
	 */
	private final HashSet<SimpleRecord> inserted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> deleted = new HashSet<SimpleRecord>();
	private final HashSet<SimpleRecord> modified = new HashSet<SimpleRecord>();

	private final ArrayList<GridColumn> alGridColumns = new ArrayList<GridColumn>();
	/**
	 * Alias name to table, filled only with the tables of the branch chosen in the constructor;
	 * getAlias can resolve only these names.
	 */
	private final HashMap<String, Table<?>> tables = new HashMap<String, Table<?>>();

	private final String[] defaultOrder;
	private String insertQuery = null;
	private String deleteQuery = null;
	private String updateQuery = null;
	private String updateAdditionalDataQuery = null;

	private final Table<Record> CGPCO;
	private final Table<Record> FTPAE;
	/**
	 * Assigned only on the SAP path, so it stays null for the other two environments, which never
	 * read it.
	 */
	private Table<Record> GOFFE;
	private final Table<Record> CGANA;

	/**
	 * Column key to SQL expression, built once in the constructor and handed out by
	 * getCalculatedFields.
	 */
	private final Map<String, Field<?>> calculated;
	/**
	 * Holds equality join conditions registered with addEqual in the constructor and read back
	 * with get in getProviderQuery.
	 */
	private final TMatrix matrix = new TMatrix();

	/**
	 * Set only on the SAP path: OFCOD from position 3 on (SQL substring is 1-based, so the first
	 * two characters are dropped), used both as CONTCP and as the join key to CODCLI.
	 */
	private Field<String> gofCli;

	@SuppressWarnings("all")
	public CustomerExtensionProviderCantieri() {
		super(new Metadata());
		SqlLibrary lib = SqlLibrary.getInstance();
		CGPCO = table(lib.getFileLibraryName("CGPCO00F")).as(
				"CGPCO00F");
		CGANA = table(lib.getFileLibraryName("CGANA00F")).as("CGANA00F");
		Field<String> fieldIsoCode;
		// The ISO country field comes from the view, from GOFFE00F or from CGANA00F, in the same
		// order of checks used below; GOFFE is created here because the SAP defaults need it
		// before the table map is filled.
		if (YardEnvironment.usaViewClienti()) {
			fieldIsoCode = F("FTPAE55V", "CISOCA", String.class);
		} else if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP) ) {
			GOFFE = table(lib.getFileLibraryName("GOFFE00F")).as(
					"GOFFE00F");
			fieldIsoCode = F(GOFFE, "OFISO", String.class);
		} else {
			fieldIsoCode = F(CGANA, "CISOCA", String.class);
		}
		// An empty ISO code matches neither condition, so customers with no country fall through
		// to the "otherwise" defaults.
		Condition condPrivNotForeign = fieldIsoCode.eq(val( "IT" ));
		Condition condPrivForeign = fieldIsoCode.notEqual(val(""))
				.and(fieldIsoCode.notEqual(val("IT")));
		// The setting is read once and built into the SQL as a constant, so a later settings
		// change only takes effect in a new provider.
		Condition checkForeignInvoices = val(  SettingsUtils.getInstance().isForeignInvoices() ).eq(true);
		// Default office code for customers with no FTPAE row: ISO "IT" gives "0000000", ISO "FR"
		// with foreign invoices enabled gives "XXXXXXX", and anything else gives "".
		Field<String> defIPA = decode()
				.when(condPrivNotForeign
					,val("0000000")
				 ).when(checkForeignInvoices.and(condPrivForeign)
					,val("XXXXXXX")			
				 ).otherwise(
					val("")
				 );
		// Default start date, chosen by the same two conditions: the B2B start date for domestic
		// customers, the foreign-invoice start date for foreign ones, otherwise zero.
		Field<BigDecimal> defDateIpa = decode()
				.when(condPrivNotForeign
					,val( SettingsUtils.getInstance().getDataAvvioB2B() )
				 ).when(checkForeignInvoices.and(condPrivForeign)
					,val( SettingsUtils.getInstance().getStartDateForeignInvoices() )			 
				 ).otherwise(
					val(BigDecimal.ZERO)
				 );
		// These defaults mark the same two customer groups with "1" (PAOPRIV uses null instead of
		// "0") and apply only when the left join found no FTPAE row.
		Field<String> defSplit = decode()
				.when(condPrivNotForeign.or(checkForeignInvoices.and(condPrivForeign))
					,val("1")
				 ).otherwise(
					val("0")
				 );
		Field<String> defComTag = decode()
				.when(condPrivNotForeign.or(checkForeignInvoices.and(condPrivForeign))
					,val("1")
				 ).otherwise(
					val("0")
				 );
		Field<String> defComDato = decode()
				.when(condPrivNotForeign.or(checkForeignInvoices.and(condPrivForeign))
					,val("Commenti")
				 ).otherwise(
					val("")
				 );
		Field<String> defPaoPriv = decode()
				.when(condPrivNotForeign.or(checkForeignInvoices.and(condPrivForeign))
					,val("1")
				 ).otherwise(
					val((String)null)
				 );

		calculated = new HashMap<String, Field<?>>();
		// All three branches fill the same keys, except ATTIVO, which the view branch does not
		// define.
		if (YardEnvironment.usaViewClienti()) {
			FTPAE = table(lib.getFileLibraryName("FTPAE55V"));
			tables.put("FTPAE55V", FTPAE);
			// The view already exposes the final columns, so most values are taken as they are,
			// and the one-letter flags are turned into "1"/"0".
			calculated.put("CODIPA", F("FTPAE55V", "CODIPA"));
			calculated.put("DTIPA", F("FTPAE55V", "DTIPA"));
			calculated.put("CONTCP", F("FTPAE55V", "CONTCP"));
			calculated.put("DSCOCP", F("FTPAE55V", "DSCOCP"));
			calculated.put("CISOCA", F("FTPAE55V", "CISOCA"));
			calculated.put("PIVACA", F("FTPAE55V", "PIVACA"));
			calculated.put("CDFICA", F("FTPAE55V", "CDFICA"));
			calculated.put("NOSPPA", decode()
					.when(F("FTPAE55V", "NOSPPA", String.class).equal("Y"),
							val("1"))
					.otherwise(val("0")));
			calculated.put("FOUND", F("FTPAE55V", "FOUND"));
			calculated.put("COMTAG", decode()
					.when(F("FTPAE55V", "COMTAG", String.class).equal("S"),
							val("1"))
					.otherwise(val("0")));
			calculated.put("COMTPDATO", coalesce(
					F("FTPAE55V", "COMTPDATO"), val("")));
			calculated.put("PAOPRIV", decode()
					.when(F("FTPAE55V", "PAOPRIV", String.class).equal("R"),
							val("1"))
					.otherwise(val("0")));
			calculated.put("DATI_AGG",
					decode().when(F("FTPAE55V", "INDISTAO", String.class)
							.notEqual("").or(
									F("FTPAE55V", "IDFISRAF", String.class)
											.notEqual("")), val("1"))
							.otherwise(val("0")));
			calculated.put("MAILPEC", F("FTPAE55V", "MAILPEC"));
			calculated.put("ESCLUSOFE", F("FTPAE55V", "ESCLUSOFE"));
		} else if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP) ) {
			// FTPAE55F is linked to GOFFE00F on firm code here; the customer, job and site keys
			// are added in getProviderQuery.
			FTPAE = table(lib.getFileLibraryName("FTPAE55F")).as("FTPAE55F");
			gofCli = substring(F(GOFFE, "OFCOD", String.class), 3);
			tables.put("GOFFE00F", GOFFE);
			tables.put("FTPAE55F", FTPAE);
			matrix.addEqual(GOFFE, "OFAZI", FTPAE, "CDDITTA");
			calculated.put("CODIPA",
					coalesce(F(FTPAE, "CODIPA", String.class), defIPA));
			calculated.put("DTIPA",
					coalesce(F(FTPAE, "DTIPA", BigDecimal.class), defDateIpa));
			calculated.put("CONTCP", gofCli);
			calculated.put("DSCOCP",
					F(GOFFE, "OFRAG", String.class));
			calculated.put("CISOCA", F(GOFFE, "OFISO", String.class));
			calculated.put("PIVACA", F(GOFFE, "OFPIV", String.class));
			calculated.put("CDFICA",
					F(GOFFE, "OFCFI", String.class));
			// Three-way flag: a null NOSPPA (no FTPAE row) takes the computed default, "Y" gives
			// "1", and any other stored value gives "0".
			calculated.put("NOSPPA", decode()
					.when(F(FTPAE, "NOSPPA", String.class).isNull(), defSplit)
					.when(F(FTPAE, "NOSPPA", String.class).equal("Y"), val("1"))
					.otherwise(val("0")));
			// FOUND is 0 when the left join matched no FTPAE row; setValue relies on it to choose
			// between insert and update.
			calculated.put("FOUND",
					decode().when(F(FTPAE, "CODIPA", String.class).isNull(), val(0))
							.otherwise(val(1)));
			calculated.put("COMTAG", decode()
					.when(F(FTPAE, "COMTAG", String.class).isNull(), defComTag)
					.when(F(FTPAE, "COMTAG", String.class).equal("S"), val("1"))
					.otherwise(val("0")));
			calculated.put("COMTPDATO",
					coalesce(F(FTPAE, "COMTPDATO",String.class), defComDato));
			calculated.put("PAOPRIV", decode()
					.when(F(FTPAE, "PAOPRIV", String.class).isNull(), defPaoPriv)
					.when(F(FTPAE, "PAOPRIV", String.class).equal("R"), val("1"))
					.otherwise(val("0")));
			calculated
					.put("DATI_AGG",
							decode()
									.when(F(FTPAE, "INDISTAO", String.class).notEqual("")
											.or(F(FTPAE, "IDFISRAF", String.class)
													.notEqual("")), val("1"))
									.otherwise(val("0")));
			calculated.put("MAILPEC", coalesce(
					F(FTPAE, "MAILPEC", String.class), val("")));
			calculated.put("ESCLUSOFE", decode()
					.when(F(FTPAE, "ESCLUSOFE", String.class).equal("S"),
							val("1"))
					.otherwise(val("0")));
			// On the SAP path every customer counts as active.
			calculated.put("ATTIVO", val("1"));
		} else {
			// Default path: chart of accounts rows joined to customer master data on account code,
			// with FTPAE55F linked by CODCLI.
			FTPAE = table(lib.getFileLibraryName("FTPAE55F")).as("FTPAE55F");
			tables.put("CGPCO00F", CGPCO);
			tables.put("FTPAE55F", FTPAE);
			tables.put("CGANA00F", CGANA);
			matrix.addEqual(CGPCO, "CONTCP", CGANA, "CONTCA");
			matrix.addEqual(CGPCO, "CONTCP", FTPAE, "CODCLI");
			calculated.put("CODIPA",
					coalesce(F("FTPAE55F", "CODIPA"), defIPA));
			calculated.put("DTIPA",
					coalesce(F("FTPAE55F", "DTIPA", BigDecimal.class), defDateIpa));
			calculated.put("CONTCP",
					F("CGPCO00F", "CONTCP"));
			calculated.put("DSCOCP",
					F("CGPCO00F", "DSCOCP"));
			calculated.put("CISOCA", F("CGANA00F", "CISOCA"));
			calculated.put("PIVACA", F("CGANA00F", "PIVACA"));
			calculated.put("CDFICA", F("CGANA00F", "CDFICA"));
			calculated.put("NOSPPA", decode()
					.when(F("FTPAE55F", "NOSPPA", String.class).isNull(), defSplit)
					.when(F("FTPAE55F", "NOSPPA", String.class).equal("Y"),
							val("1"))
					.otherwise(val("0")));
			calculated.put("FOUND", decode()
					.when(F("FTPAE55F", "CODIPA").isNull(), val(0))
					.otherwise(val(1)));
			calculated.put("COMTAG", decode()
					.when(F("FTPAE55F", "COMTAG", String.class).isNull(), defComTag)
					.when(F("FTPAE55F", "COMTAG", String.class).equal("S"),
							val("1"))
					.otherwise(val("0")));
			calculated.put("COMTPDATO",
					coalesce(F("FTPAE55F", "COMTPDATO"), defComDato));
			calculated.put("PAOPRIV", decode()
					.when(F("FTPAE55F", "PAOPRIV", String.class).isNull(),
							defPaoPriv)
					.when(F("FTPAE55F", "PAOPRIV", String.class).equal("R"),
							val("1"))
					.otherwise(val("0")));
			calculated
					.put("DATI_AGG",
							decode()
									.when(F("FTPAE55F", "INDISTAO", String.class).notEqual("")
											.or(F("FTPAE55F", "IDFISRAF", String.class)
													.notEqual("")), val("1"))
									.otherwise(val("0")));
			calculated.put("MAILPEC", coalesce(
					F("FTPAE55F", "MAILPEC"), val("")));
			calculated.put("ESCLUSOFE", decode()
					.when(F("FTPAE55F", "ESCLUSOFE", String.class).equal("S"),
							val("1"))
					.otherwise(val("0")));
			// A customer is active when GESTCP holds a single blank.
			calculated.put("ATTIVO", decode()
					.when(F("CGPCO00F", "GESTCP", String.class).equal(" "),
							val("1"))
					.otherwise(val("0")));
		}
		defaultOrder = new String[] { "CONTCP" };
		// The persistence SQL depends only on the library name, so it is built once here.
		buildPersistenceQuery();
	}

	/**
	 * A null input leaves records and pending changes as they are; otherwise any unsaved edits are
	 * discarded after the reload.
	 */
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		if (newInput == null) {
			return;
		}
		reload();
		inserted.clear();
		modified.clear();
		deleted.clear();
	}

	/**
	 * Returns the records the superclass loaded during the last reload.
	 */
	public Object[] getElements(final Object inputElement) {
		return getRecords().toArray();
	}

	@Override
	protected String getAlias(String aliasname) {
		return tables.get(aliasname).toString();
	}

	@Override
	protected SelectConditionStep getProviderQuery(final SelectSelectStep select) {

		SelectConditionStep s = null;
		if (YardEnvironment.usaViewClienti()) {
			// In the view every row carries CDDITTA, so filtering on the current firm is enough.
			s = select.from(FTPAE).where(
					field("CDDITTA", String.class).eq(val(YardEnvironment.getAzienda())));
		} else if (YardEnvironment.getTipoAzienda().equals(Firm.FirmType.SAP) ) {
			// Only GOFFE rows of type "C" for the current firm are listed.
			s = select.from(GOFFE).leftOuterJoin(FTPAE).on(matrix.get(GOFFE, FTPAE)
					.and(F(FTPAE, "CODCLI", String.class).eq(gofCli))
					.and(F(FTPAE, "CDCOMME", String.class).eq(val("")))
					.and(F(FTPAE, "CDCANT", String.class).eq(val(""))))
					.where(F(GOFFE, "OFTIP", String.class).eq(val("C"))
							.and(F(GOFFE, "OFAZI", String.class).eq(val(YardEnvironment.getAzienda()))));
		} else {
			// The firm filter is wrapped in coalesce so that rows whose FTPAE side is null (no
			// extension yet) still pass as belonging to the current firm.
			s = select
					.from(CGPCO)
					.join(CGANA)
					.on(matrix.get(CGPCO, CGANA))
					.leftOuterJoin(FTPAE)
					.on(matrix
							.get(CGPCO, FTPAE)
							.and(
									field("FTPAE55F.CDDITTA",
											String.class).eq(val(YardEnvironment.getAzienda())))
							.and(
									field("FTPAE55F.CDCOMME",
											String.class).eq(val("")))
							.and(
									field("FTPAE55F.CDCANT",
											String.class).eq(val(""))))
					.where(field("CLFOCP", String.class).eq(val("C")).and(
							coalesce(field("CDDITTA", String.class), val(YardEnvironment.getAzienda()))
									.eq(val(YardEnvironment.getAzienda()))));
		}
		return s;

	}

	@Override
	protected String[] getDefaultOrder() {
		return defaultOrder;
	}

	@Override
	protected Map<String, Field<?>> getCalculatedFields() {
		return this.calculated;
	}

	/**
	 * No resources are held here; statements are closed inside persist.
	 */
	public void dispose() {
	}

	/**
	 * List.add with an index throws when the index is past the current size, so columns must be
	 * registered in ascending index order from 0.
	 */
	protected void setGridColumns(int index, GridColumn element) {
		alGridColumns.add(index, element);
	}

	public boolean isDirty() {
		return (!inserted.isEmpty() || !deleted.isEmpty() || !modified.isEmpty());
	}

	/**
	 * Records pending deletion do not count as touched.
	 */
	public boolean isTouched(SimpleRecord me) {
		if (inserted.contains(me) || modified.contains(me)) {
			return true;
		}
		return false;
	}

	public boolean isDeleted(SimpleRecord me) {
		return deleted.contains(me);
	}

	/**
	 * A record that was only pending insertion is dropped from that set, but it is still queued
	 * for deletion.
	 */
	public void addDeleted(SimpleRecord record) {
		inserted.remove(record);
		deleted.add(record);
	}

	/**
	 * Unlike setValue, these two methods do not check or update the other sets.
	 */
	public void addInsert(SimpleRecord record) {
		inserted.add(record);
	}

	public void addModify(SimpleRecord record) {
		modified.add(record);
	}

	/**
	 * Classifies the record before storing newValue: the four values that decide whether anything
	 * is left to save are each taken from newValue when that column is the one being edited, and
	 * from the record otherwise, because the record still holds the old value.
	 */
	public void setValue(int val, SimpleRecord me, final Object newValue) {

		// Check if newValue is equal to the previous one.
		// If so do nothing and return.
		if (newValue != null && newValue.equals(me.get(val))) {
			return;
		}

		// FOUND must be a Boolean here; false means no FTPAE row exists yet, so any change must
		// become an insert.
		boolean insert = !((Boolean) me.get("FOUND"));

		boolean privati = false;
		if (val == CustomerExtensionViewCantieri.idxPaoPriv) {

			// A Boolean true converts to "R" and a non-empty string is kept, so either counts as
			// private.
			privati = !getPrivatiValue(newValue).trim().isEmpty();

		}
		else
			privati = ((Boolean) me.get(CustomerExtensionViewCantieri.idxPaoPriv) ); 
		
		String codiceUfficio = "";
		if (val == CustomerExtensionViewCantieri.idxIpa) {
			codiceUfficio = newValue == null ? "" : ((String) newValue).trim();
		} else {
			codiceUfficio = ((String) me.get(CustomerExtensionViewCantieri.idxIpa)).trim();
		}
		
		String mailPEC = "";
		if (val == CustomerExtensionViewCantieri.idxMail) {
			mailPEC = newValue == null ? "" : ((String) newValue).trim();
		} else {
			mailPEC = ((String) me.get(CustomerExtensionViewCantieri.idxMail)).trim();
		}
		
		Boolean esclusoFE = false;
		if (val == CustomerExtensionViewCantieri.idxEsclusoFE) {
			esclusoFE = (Boolean) newValue;
		} else {
			esclusoFE = ((Boolean) me.get(CustomerExtensionViewCantieri.idxEsclusoFE)).booleanValue();
		}
		
		// Nothing left to store: the record is dropped instead of saved.
		if (!esclusoFE && codiceUfficio.isEmpty() && (!privati || mailPEC.isEmpty())) {
			if (insert) {
				if (inserted.contains(me)) {
					inserted.remove(me);
				}
			} else {
				if (!deleted.contains(me)) {
					deleted.add(me);
				}
				if (modified.contains(me)) {
					modified.remove(me);
				}
			}
		} else {
			// A stored record that gets data again moves from deleted back to modified.
			if (insert) {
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
		}

		// Only in the end I change value.
		me.set(val, newValue);
	}

	@SuppressWarnings("deprecation")
	private void buildPersistenceQuery() {

		insertQuery = String
				.format(
						"insert into %1$s (CDDITTA,CODCLI,CODIPA,DTIPA,CDCOMME,CDCANT,NOSPPA,COMTAG,COMTPDATO,PAOPRIV,MAILPEC,ESCLUSOFE) values (?, ?, ?, ?, '' , '', ?, ?, ?, ?, ?, ?)",
						SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));
		deleteQuery = String
				.format(
						"delete from %1$s where CDDITTA = ? and CODCLI = ? and CDCOMME = '' and CDCANT = ''",
						SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));
		updateQuery = String
				.format(
						"update %1$s set CODIPA = ?, DTIPA = ?, NOSPPA = ?, COMTAG = ?, COMTPDATO = ?, PAOPRIV = ?, MAILPEC = ?, ESCLUSOFE = ? where CDDITTA = ? and CODCLI = ? and CDCOMME = '' and CDCANT = ''",
						SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));
		updateAdditionalDataQuery=String
				.format(
						"update %1$s set INDISTAO = ?, CIVISTAO = ?, CAPSTAO = ?, COMUSTAO = ?, PROVSTAO = ?, NAZISTAO = ?, IDFISRAF = ?, IDCODRAF = ?, DENOMRAF = ?, NOMERAF = ?, COGNRAF = ? where CDDITTA = ? and CODCLI = ? and CDCOMME = '' and CDCANT = ''",
						SqlLibrary.getInstance().getFileLibraryName("FTPAE55F"));
	}

	/**
	 * Groups run in the order delete, update, insert. Each set is cleared only after all its
	 * statements have run, so if one fails the RuntimeException leaves that group and the later
	 * ones pending, while earlier groups have already been cleared.
	 */
	public void persist() {
		if (!isDirty()) {
			return;
		}

		PreparedStatement ps = null;
		PreparedStatement psAfter=null;
		PreparedStatement psad = null;
		try {
			if (!deleted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(deleteQuery);
				// The firm always comes from the current environment, and the customer from the
				// account column of the record.
				for (SimpleRecord item2 : deleted) {
					String ditta = YardEnvironment.getAzienda(), conto;
					conto = (String) item2.get(CustomerExtensionViewCantieri.idxConto);
					ps.setString(1, ditta);
					ps.setString(2, conto);
					ps.executeUpdate();
					ChannelFindingUtils.syncroPID(ditta, conto, "", "");
				}
				StatementFactory.close(ps);
				deleted.clear();
			}

			if (!modified.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(updateQuery);
				// The additional-data statement is prepared for every update batch but runs only
				// for records whose private value is empty.
				psad = StatementFactory.newPreparedStatement(updateAdditionalDataQuery);
				for (SimpleRecord item2 : modified) {
					int i = 0;
					String esclusoFE = getEsclusoValue(item2.get(CustomerExtensionViewCantieri.idxEsclusoFE));
					String codiceUfficio = ((String) item2.get(CustomerExtensionViewCantieri.idxIpa))
							.trim();
					boolean privato;
					String privati = getPrivatiValue(item2.get(CustomerExtensionViewCantieri.idxPaoPriv));
					// For a non-private customer the office code is cut to 6 characters, so
					// "ABCDEFG" becomes "ABCDEF". For a private, non-excluded customer with no
					// code, a code is derived from CISOCA the same way as defIPA: "IT" gives
					// "0000000", "" gives "", and "FR" gives "XXXXXXX".
					if (!privati.equals("R")) {
						privato=false;
						if (codiceUfficio.length() > 6) {
							codiceUfficio = codiceUfficio.substring(0, 6);
						}
					} else {
						privato=true;
						if (!(esclusoFE.equals("S")) && codiceUfficio.trim().isEmpty()) {
							switch ((String) item2.get("CISOCA")) {
							case "IT":
								codiceUfficio = "0000000";
								break;
							case "":
								codiceUfficio = "";
								break;
							default:
								codiceUfficio = "XXXXXXX";
								break;
							}
						}
					}
					
					// i walks the placeholders in the order of the SET list and then the two WHERE
					// keys, 1 to 10.
					ps.setString(++i, codiceUfficio);
					BigDecimal date = getDateFromItem(item2.get(CustomerExtensionViewCantieri.idxDTIPA));
					
					// A string or Date in the DTIPA column is turned into a yyyyMMdd number, and a
					// zero is replaced by the start date that matches the customer type.
					ps.setBigDecimal(++i, getDataAvvioFE(date,privato,esclusoFE));

					ps.setString(++i, getNoSplitValue(item2.get(CustomerExtensionViewCantieri.idxSplit)));
					
					ps.setString(++i, getCommentiTagSpecificiValue(item2.get(CustomerExtensionViewCantieri.idxTagCom)));
					
					ps.setString(++i, (String) item2.get(CustomerExtensionViewCantieri.idxTipoComm));
					
					ps.setString(++i, privati);
					
					// The PEC mail is kept only for private customers and blanked for all others.
					if (privati.equals("R")) {
						ps.setString(++i, (String) item2.get(CustomerExtensionViewCantieri.idxMail));
					} else {
						ps.setString(++i, "");
					}
					ps.setString(++i,esclusoFE);
					
					String ditta = YardEnvironment.getAzienda();
					String conto = (String) item2.get(CustomerExtensionViewCantieri.idxConto);
					ps.setString(++i, ditta);
					ps.setString(++i, conto);
					ps.executeUpdate();
					// When the record has no private value, all 11 additional-data columns of the
					// same row are cleared, with firm and customer as the last two parameters.
					if (privati.trim().isEmpty()) {
						psad.setString(1, "");
						psad.setString(2, "");
						psad.setString(3, "");						
						psad.setString(4, "");						
						psad.setString(5, "");						
						psad.setString(6, "");						
						psad.setString(7, "");											
						psad.setString(8, "");						
						psad.setString(9, "");						
						psad.setString(10, "");						
						psad.setString(11, "");			
						psad.setString(12, ditta);	
						psad.setString(13, conto);
						psad.executeUpdate();											
					}
					ChannelFindingUtils.syncroPID(ditta, conto, "", "");
				}
				StatementFactory.close(ps);
				modified.clear();
			}

			if (!inserted.isEmpty()) {
				ps = StatementFactory.newPreparedStatement(insertQuery);
				// Same value conversions as the update, but with fixed positions that follow the
				// insert's column list.
				for (SimpleRecord item2 : inserted) {
					String ditta = YardEnvironment.getAzienda();
					ps.setString(1, ditta);
					String conto = (String) item2.get(CustomerExtensionViewCantieri.idxConto);
					ps.setString(2, conto);
					String esclusoFE = (getEsclusoValue(item2.get(CustomerExtensionViewCantieri.idxEsclusoFE)));
					String codiceUfficio = ((String) item2.get(CustomerExtensionViewCantieri.idxIpa))
							.trim();
					boolean privato;
					String privati = getPrivatiValue(item2.get(CustomerExtensionViewCantieri.idxPaoPriv));
					if (!privati.equals("R")) {
						privato=false;
						if (codiceUfficio.length() > 6) {
							codiceUfficio = codiceUfficio.substring(0, 6);
						}
					} else {
						privato=true;
						if (!(esclusoFE.equals("S")) && codiceUfficio.trim().isEmpty()) {
							switch ((String) item2.get("CISOCA")) {
							case "IT":
								codiceUfficio = "0000000";
								break;
							case "":
								codiceUfficio = "";
								break;
							default:
								codiceUfficio = "XXXXXXX";
								break;
							}
						}
					}
					ps.setString(3, codiceUfficio);

					BigDecimal date = getDateFromItem(item2.get(CustomerExtensionViewCantieri.idxDTIPA));
					ps.setBigDecimal(4, getDataAvvioFE(date, privato,esclusoFE));

					ps.setString(5, getNoSplitValue(item2.get(CustomerExtensionViewCantieri.idxSplit)));
					
					ps.setString(6, getCommentiTagSpecificiValue(item2.get(CustomerExtensionViewCantieri.idxTagCom)));

					ps.setString(7, (String) item2.get(CustomerExtensionViewCantieri.idxTipoComm));
					
					// Only the insert looks at these settings: with the setting disabled PAOPRIV
					// is always "R"; with it enabled the record's value is written if the customer
					// is excluded or private customers are enabled; otherwise a single blank is
					// written.
					if (!SettingsUtils.getInstance().isArt55CantieriEnabled()) {
						ps.setString(8, "R");
					} else if (esclusoFE.equals("S")||SettingsUtils.getInstance().isPrivatiCantieriEnabled()) {
						ps.setString(8, privati);
					} else {
						ps.setString(8, " ");
					}
					
					if (privati.equals("R")) {
						ps.setString(9, (String) item2.get(CustomerExtensionViewCantieri.idxMail));
					} else {
						ps.setString(9, "");
					}
					ps.setString(10,esclusoFE);
					ps.executeUpdate();
					ChannelFindingUtils.syncroPID(ditta, conto, "", "");
				}
				StatementFactory.close(ps);
				inserted.clear();
			}
			StatementFactory.close(psAfter);
		} catch (Exception x) {
			throw new RuntimeException(x);
		} finally {
			StatementFactory.close(ps);
			StatementFactory.close(psad);
		}
	}
	
	/**
	 * A string must be at least 10 characters long, with the day in characters 0-1, the month in
	 * 3-4 and the year in 6-9; these are joined as year, month, day. Shorter strings and other
	 * types give 0, and non-digits in those places make the BigDecimal constructor throw.
	 */
	public BigDecimal getDateFromItem(Object obj) {
		BigDecimal date = new BigDecimal(0);
		if (obj instanceof String) {
			String data = ((String) obj);
			if (data.length() >= 10) {
				String giorno = data.substring(0, 2), mese = data.substring(3, 5), anno = data
						.substring(6, 10);
				String dataNum = anno + mese + giorno;
				date = new BigDecimal(dataNum);
			}
		} else if (obj instanceof Date) {

			// A Date is formatted as yyyyMMdd with the locale of the current iSeries connection
			// profile.
			DateFormatter dateFormatter = new DateFormatter("yyyyMMdd",
					ConnectionFactory.getInstance().getCurrentISeriesConnection().getProfile()
							.getLocale());
			dateFormatter.setValue(obj);
			date = new BigDecimal(dateFormatter.getEditString());
		}
		return date;
	}

	/**
	 * Excluded customers always get 0. A null or zero date is replaced by the B2B start date for
	 * private customers and by the FE start date for the others. Any other date is returned
	 * unchanged.
	 */
	private BigDecimal getDataAvvioFE(BigDecimal data, boolean privato,String esclusoFE) {
		if (esclusoFE.equals("S")) {
			return BigDecimal.ZERO;
		}
		if (privato) {
			if (data == null || data.intValue() == 0) {
				return SettingsUtils.getInstance().getDataAvvioB2B();
			}
		}else
		{
			if (data == null || data.intValue() == 0) {
				return new BigDecimal(SettingsUtils.getDataAvvioFE());
			}
		}
		return data;
	}

	/**
	 * These four converters share a rule: a String passes through unchanged, a Boolean true
	 * becomes the code letter ("S", "R", "Y", "S"), and anything else, including null or false,
	 * becomes "".
	 */
	private String getEsclusoValue(Object val) {
		String escluso = "";
		if (val instanceof String) {
			escluso = (String) val;
		} else if (val instanceof Boolean && (Boolean) val) {
			escluso = "S";
		}
		return escluso;
	}
	
	private String getPrivatiValue(Object privatiObject) {
		String privati = "";
		if (privatiObject instanceof String) {
			privati = (String) privatiObject;
		} else if (privatiObject instanceof Boolean && (Boolean) privatiObject) {
			privati = "R";
		}
		return privati;
	}
	
	private String getNoSplitValue(Object noSplitObject) {
		String noSplit = "";
		if (noSplitObject instanceof String) {
			noSplit = (String) noSplitObject;
		} else if (noSplitObject instanceof Boolean && (Boolean) noSplitObject) {
			noSplit = "Y";
		}
		return noSplit;
	}
	
	private String getCommentiTagSpecificiValue(Object commentiTagSpecificiObject) {
		String commentiTagSpecifici= "";
		if (commentiTagSpecificiObject instanceof String) {
			commentiTagSpecifici= (String) commentiTagSpecificiObject;
		} else if (commentiTagSpecificiObject instanceof Boolean && (Boolean) commentiTagSpecificiObject) {
			commentiTagSpecifici= "S";
		}
		return commentiTagSpecifici;
	}

	/**
	 * These return the live sets, so changes made by callers change what persist will write.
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
