/*
 * Supplies the rows of an invoice list: VBFTE invoices of the current company that have no
 * matching qualifying row in the send/receive base table, together with document type, VAT
 * register, customer and yard data. The constructor creates the table aliases, registers join
 * equalities in matrix and output expressions in calculated. getProviderQuery then attaches FROM,
 * joins and filters to a select whose columns the caller chooses. getCustomerListForUpdateChannel
 * reuses that same query body to list distinct customer codes.
 */
package it.smi.adex.cantieri.views;

import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.substring;
import static org.jooq.impl.Factory.val;

import it.smi.adex.cantieri.utils.YardEnvironment;
import it.smi.adex.contentproviders.WithCustomerList;
import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.stream.Stream;

import org.jooq.Comparator;
import org.jooq.Condition;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;
import org.jooq.impl.Factory;

/**
 * Implements WithCustomerList so the customer codes behind the listed invoices can be fetched for
 * the channel update.
 */
public class NonExtractableDocumentsProviderCantieri extends 
		AbstractExtensionProvider implements WithCustomerList {

	/**
	 * Aliased handles to each physical file, created once in the constructor and reused by every
	 * query, so alias names stay consistent across joins and subqueries.
	 */
	private Table<Record> VBFTE;
	private Table<Record> LFTPD;
	private Table<Record> CGPCO;
	private Table<Record> SMTAB;
	private Table<Record> CGANA;
	private Table<Record> BCANT;
	private Table<Record> VCANC;
	private Table<Record> FTPSET;

	public NonExtractableDocumentsProviderCantieri() {
		this(new Metadata());
	}

	public NonExtractableDocumentsProviderCantieri(Metadata metadata) {
		super(metadata);
		
		// SqlLibrary turns each file name into its library-qualified name, and each table gets a
		// short alias; SMTAB is aliased TABGI, so generated SQL refers to it by that name.
		SqlLibrary lib = SqlLibrary.getInstance();
		/**
		 * Tabelle
		 */
		VBFTE = Factory.table(lib.getFileLibraryName("VBFTE00F")).as("VBFTE");
		CGPCO = Factory.table(lib.getFileLibraryName("CGPCO00F")).as("CGPCO");
		LFTPD = Factory.table(lib.getFileLibraryName("LFTPD00F")).as("LFTPD");
		CGANA = Factory.table(lib.getFileLibraryName("CGANA00F")).as("CGANA");
		SMTAB = Factory.table(lib.getFileLibraryName("SMTAB00F")).as("TABGI");
		BCANT = Factory.table(lib.getFileLibraryName("BCANT00F")).as("BCANT");
		VCANC = Factory.table(lib.getFileLibraryName("VCANC00F")).as("VCANC");
		FTPSET = Factory.table(lib.getFileLibraryName("FTPSET55F")).as("FTPSET");
		
		
		// Tables are keyed by physical file name; FTPSET is not put in this map and is used only
		// by the explicit join in getProviderQuery.
		tables.put("VBFTE00F", VBFTE);
		tables.put("LFTPD00F", LFTPD);
		tables.put("CGPCO00F", CGPCO);
		tables.put("CGANA00F", CGANA);
		tables.put("SMTAB00F", SMTAB);
		tables.put("BCANT00F", BCANT);
		tables.put("VCANC00F", VCANC);

		/**
		 * Condizioni
		 */
		matrix.addEqual(VBFTE, "TFAZI", LFTPD, "TDAZI");
		// matrix.get later returns the registered condition for a table pair, which the query uses
		// for the LFTPD, CGANA, SMTAB, BCANT and VCANC joins.
		matrix.addEqual(VBFTE, "TFTPD", LFTPD, "TDCDO");
		matrix.addEqual(VBFTE, substring(F(VBFTE, "TFCLS", String.class), 3).toString(), CGPCO, "CONTCP");
		matrix.addEqual(LFTPD, "TDREG", SMTAB, "XCODTB");
		matrix.addEqual(CGANA, "CONTCA", CGPCO, "CONTCP");
		// BCANT and VCANC are both keyed on company and yard code; BCANT also on TFCOM, VCANC also
		// on the full customer code TFCLS.
		matrix.addEqual(VBFTE, "TFAZI", BCANT, "CNAZI");
		matrix.addEqual(VBFTE, "TFCOM", BCANT, "CNCOM");
		matrix.addEqual(VBFTE, "TFCAN", BCANT, "CNCOD");
		matrix.addEqual(VBFTE, "TFAZI", VCANC, "CCAZI");
		matrix.addEqual(VBFTE, "TFCLS", VCANC, "CCCLI");
		matrix.addEqual(VBFTE, "TFCAN", VCANC, "CCCAN");
		/**
		 * Mappa
		 */
		calculated.put("TFDTF", F(VBFTE, "TFDTF"));
		calculated.put("TFTPD", F(VBFTE, "TFTPD"));
		calculated.put("TDREG", F(LFTPD, "TDREG", String.class));
		// SQL SUBSTRING is 1-based, so start 9 with length 20 takes characters 9 through 28 of
		// XDATTB; when no SMTAB value is found the description becomes an empty string.
		calculated.put("DESC_GIVA", coalesce(substring(F(SMTAB, "XDATTB", String.class), 9, 20), val("")));
		calculated.put("TFNRF", F(VBFTE, "TFNRF"));
		// The exposed customer code drops the first two characters, so a stored value of eight
		// characters becomes its last six, the same form used to join CGPCO.
		calculated.put("TFCLS", substring(F(VBFTE, "TFCLS", String.class),3));
		calculated.put("TFAZI", F(VBFTE, "TFAZI", String.class));
		calculated.put("TFFL2", F(VBFTE, "TFFL2", String.class));
		calculated.put("TFTPN", F(VBFTE, "TFTPN"));
		
		calculated.put("DSCOCP", F(CGPCO, "DSCOCP"));
		calculated.put("CISOCA", F(CGANA, "CISOCA", String.class));
		calculated.put("PIVACA", F(CGANA, "PIVACA", String.class));
		calculated.put("COMMESSA", F(VBFTE, "TFCOM", String.class));
		calculated.put("CANTIERE", F(VBFTE, "TFCAN", String.class));
		// The yard description prefers the BCANT name, falls back to the VCANC description, then
		// to an empty string when neither outer join matched.
		calculated.put("DESC_CANTIERE", coalesce(F(BCANT, "CNNOM", String.class), F(VCANC, "CCDES", String.class), val("")));

		defaultOrder = new String[] { "TDREG", "TFNRF", "TFCLS" };
	}

	/**
	 * Works on the select passed in and returns it, so the same joins and filters serve both the
	 * list and the customer-code query.
	 */
	@Override
	protected SelectOrderByStep getProviderQuery(
			SelectSelectStep select) {

		// FAT55 is the send/receive base table aliased FATE, referenced only inside the NOT EXISTS
		// subquery.
		Table<Record> FAT55 = SendReceiveContentProviderCantieri.getBaseTable(factory).as(
				"FATE");
		// Condizioni per escludere la fatture verso l'estero
		Condition notForeignInvoicesCond = F(FAT55, "CODICEISO", String.class)
				.eq("IT");
		// A row counts as foreign only when its ISO code is set and differs from IT, FLGFATTEST is
		// S, and the invoice date is on or after DTFATTEST.
		Condition foreignInvoicesCond = F(FAT55, "CODICEISO", String.class)
				.notEqual("")
				.and(F(FAT55, "CODICEISO", String.class).notEqual("IT"))
				.and(F(FAT55, "FLGFATTEST", String.class).eq("S"))
				.and(F(FAT55, "TFDTF", BigDecimal.class).compare(
						Comparator.GREATER_OR_EQUAL,
						F(FAT55, "DTFATTEST", BigDecimal.class)));

		
		// CGPCO is joined on TFCLS from its third character, the same key the matrix registers.
		// SMTAB rows are limited to type 01GI. BCANT and VCANC are outer joins, so invoices
		// without a yard still appear. FTPSET is joined on the settings row of the firm, and each
		// invoice is checked against its datainb2b. A document stays listed only if no
		// FAT55 row with the same company, date, number and numerator has a STATO other than B, a
		// set DTAVVIOSERV, or an ISO code meeting either condition above.
		return select
				.from(VBFTE)
				.join(LFTPD)
				.on(matrix.get(VBFTE, LFTPD))
				.join(CGPCO)
				.on(substring(F(VBFTE, "TFCLS", String.class), 3).eq(F(CGPCO, "CONTCP", String.class)))
				.join(CGANA).on(matrix.get(CGANA, CGPCO))
				.join(SMTAB).on(matrix.get(LFTPD, SMTAB)).and(F(SMTAB, "XTIPTB", String.class).eq(val("01GI")))
				.leftOuterJoin(BCANT).on(matrix.get(VBFTE,BCANT))
				.leftOuterJoin(VCANC).on(matrix.get(VBFTE,VCANC))
				.join(FTPSET).on(F(FTPSET, "CDDITTA", String.class).eq(val(SettingsUtils.getSelectedFirm())))
				.where(F(VBFTE, "TFNRF", BigDecimal.class).greaterThan(new BigDecimal(0))
				.and(F(VBFTE, "TFNRF", BigDecimal.class).notEqual(new BigDecimal(9999999)))
				.and(F(VBFTE, "TFDTF", BigDecimal.class).greaterOrEqual(F(FTPSET, "datainb2b",BigDecimal.class)))
				.and(F(VBFTE, "TFFL1", String.class).notEqual(" "))
				.and(F(VBFTE, "TFAZI", String.class).equal(val(YardEnvironment.getAzienda())))
				.andNotExists(factory.select().from(FAT55)
				.where(F(FAT55, "TFAZI", String.class).eq(F(VBFTE, "TFAZI", String.class))
						.and(F(FAT55, "TFDTF", BigDecimal.class).eq(F(VBFTE, "TFDTF", BigDecimal.class)))
						.and(F(FAT55, "TFNRF", BigDecimal.class).eq(F(VBFTE, "TFNRF", BigDecimal.class)))
						.and(F(FAT55, "TFTPN", BigDecimal.class).eq(F(VBFTE, "TFTPN", BigDecimal.class)))
						.and(F(FAT55, "STATO", String.class).ne("B")
							.or(
								(F(FAT55, "DTAVVIOSERV", BigDecimal.class).isNull()).and((notForeignInvoicesCond).or(foreignInvoicesCond))
									.or(F(FAT55, "DTAVVIOSERV", BigDecimal.class).isNotNull()))))
				));
	}

	/**
	 * Nothing is written by this provider.
	 */
	@Override
	public void persist() {

	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// Every record is reported as already existing.
		return true;
	}

	@Override
	public Stream<Record> getCustomerListForUpdateChannel() throws SQLException {
		// Selects distinct left-trimmed raw TFCLS values, unlike the mapped TFCLS column that
		// drops two characters; the empty string second column gives each row two fields.
		SelectSelectStep select = factory.selectDistinct(field("TFCLS",
				String.class).ltrim(), val("", String.class));
		// The returned step is ignored because the jOOQ builder adds the FROM, joins and WHERE
		// onto select itself, and the SQL rendered below depends on that.
		getProviderQuery(select);
		factory.setConnection(StatementFactory.getConnection());
		// getSQL(true) inlines bind values, so the company, firm and constants travel as literals
		// in the fetched SQL text.
		Result<Record> result = factory.fetch(select.getSQL(true));
		return result.stream();
	}

}
