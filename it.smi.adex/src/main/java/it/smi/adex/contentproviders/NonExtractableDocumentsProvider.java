/*
 * Provides a read-only query over a subquery aliased FAT. FAT holds the FTPAF documents that have
 * no matching FTFTE row under the exclusion rules and that are dated from the selected firm's
 * datainb2b onward. The constructor picks tables and the source of the firm code depending on
 * whether MODA mode is active. It builds the subquery once, registers it in the inherited table
 * and calculated-field maps, and sets the default ordering. Every later query, the distinct
 * customer list included, selects from that same subquery.
 */
package it.smi.adex.contentproviders;

import static org.jooq.impl.Factory.coalesce;
import static org.jooq.impl.Factory.decode;
import static org.jooq.impl.Factory.field;
import static org.jooq.impl.Factory.notExists;
import static org.jooq.impl.Factory.substring;
import static org.jooq.impl.Factory.table;
import static org.jooq.impl.Factory.val;
import static org.jooq.impl.Factory.value;

import it.smi.adex.data.Metadata;
import it.smi.adex.data.SimpleRecord;
import it.smi.adex.utils.FTESynchronization;
import it.smi.adex.utils.adexutils.SettingsUtils;
import it.smi.adex.views.mapping.AbstractExtensionProvider;
import it.smi.connection.iseries.utils.CheckObjectUtils;
import it.smi.palmax.sqlutility.SqlLibrary;
import it.smi.palmax.sqlutility.jdbc.StatementFactory;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.stream.Stream;

import org.jooq.Comparator;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Select;
import org.jooq.SelectOrderByStep;
import org.jooq.SelectSelectStep;
import org.jooq.Table;

public class NonExtractableDocumentsProvider extends AbstractExtensionProvider implements WithCustomerList {

	/**
	 * Subquery aliased FAT, built in the constructor; every query from this provider reads from
	 * it.
	 */
	private final Table<Record> FTMOV;
	/**
	 * Customer column of FAT: CDCFFM in MODA mode, CIFAFMA otherwise.
	 */
	Field<String> customerCode;

	public NonExtractableDocumentsProvider() {
		this(new Metadata());
	}

	public NonExtractableDocumentsProvider(final Metadata metadata) {
		super(metadata);
		final SqlLibrary lib = SqlLibrary.getInstance();

		final Table<Record> FTPAF, FTFTE;
		final Table<Record> TABDD = table(lib.getFileLibraryName("CSTAB")).as("TAB_DD");
		final Table<Record> CGPCO = table(lib.getFileLibraryName("CGPCO00F")).as("CGPCO");
		final Table<Record> TABGI = table(lib.getFileLibraryName("SMTABAR55V")).as("TAB_GI");
		final Table<Record> CGANA = table(lib.getFileLibraryName("CGANA00F")).as("CGANA");
		final Table<Record> FTPSET = table(lib.getFileLibraryName("FTPSET55F")).as("FTPSET");

		final Field<String> ditta;

		if (FTESynchronization.isModaActive()) {
			FTPAF = table(lib.getFileLibraryName("FTPAFM55F")).as("FTPAF");
			ditta = value("01"); // tutte le fatture MODA sono alla ditta "01"
			// In MODA mode the view FTLFTE55V is used only when file FTLMOV00F exists in its
			// library; otherwise FTFTE55V is used, as in the non-MODA case.
			if (CheckObjectUtils.checkObjExistence("FTLMOV00F", lib.getLibrary("FTLMOV00F"), "FILE"))
				FTFTE = table(lib.getFileLibraryName("FTLFTE55V")).as("FTLFTE");
			else
				FTFTE = table(lib.getFileLibraryName("FTFTE55V")).as("FTFTE");
		} else {
			FTPAF = table(lib.getFileLibraryName("FTPAFE55F")).as("FTPAF");
			FTFTE = table(lib.getFileLibraryName("FTFTE55V")).as("FTFTE");
			// Outside MODA the firm comes from each FTPAF row, so the existence check below is
			// correlated on the firm as well.
			ditta = F(FTPAF, "CDDTFM", String.class);
		}
		final Condition notForeignInvoicesCond = F(FTFTE, "CODICEISO", String.class).eq("IT");
		// Foreign case: the ISO code is set and is not IT, FLGFATTEST is S, and the document date
		// is on or after DTFATTEST.
		final Condition foreignInvoicesCond = F(FTFTE, "CODICEISO", String.class).notEqual("")
				.and(F(FTFTE, "CODICEISO", String.class).notEqual("IT"))
				.and(F(FTFTE, "FLGFATTEST", String.class).eq("S"))
				.and(F(FTFTE, "DTFTFM", BigDecimal.class).compare(Comparator.GREATER_OR_EQUAL,
						F(FTFTE, "DTFATTEST", BigDecimal.class)));

		// An FTPAF row passes when there is no FTFTE row with the same firm, number, date and
		// GIVAFM that has STATO other than B, or has DTAVVIOSERV set, or has DTAVVIOSERV null with
		// the Italian or the foreign condition true. The row must also be dated on or after
		// FTPSET.datainb2b of the selected firm.
		final Condition where = notExists(
				factory.select().from(FTFTE).where(F(FTFTE, "CDDTFM", String.class).eq(ditta)
						.and(F(FTFTE, "NRFTFM", BigDecimal.class).eq(F(FTPAF, "NRFTFM", BigDecimal.class)))
						.and(F(FTFTE, "DTFTFM", BigDecimal.class).eq(F(FTPAF, "DTFTFM", BigDecimal.class)))
						.and(F(FTFTE, "GIVAFM", String.class).eq(F(FTPAF, "GIVAFM", String.class)))
						.and(F(FTFTE, "STATO", String.class).ne("B").or(F(FTFTE, "DTAVVIOSERV", BigDecimal.class)
								.isNull()
								.and(notForeignInvoicesCond.or(foreignInvoicesCond)).or(F(FTFTE, "DTAVVIOSERV", BigDecimal.class).isNotNull())))))
				.and(F(FTPAF, "DTFTFM", BigDecimal.class).ge(F(FTPSET, "datainb2b", BigDecimal.class)));

		// FTPSET è unita sulla riga dell'azienda scelta per leggerne i parametri
		if (FTESynchronization.isModaActive())
			FTMOV = factory.select().from(FTPAF)
					.join(CGPCO).on(F(CGPCO, "CONTCP", String.class).eq(F(FTPAF, "CDCFFM", String.class)))
					.leftOuterJoin(TABGI).on(F(TABGI, "XCODTB", String.class).eq(F(FTPAF, "GIVAFM", String.class)))
					.join(CGANA).on(F(CGANA, "CONTCA", String.class).eq(F(CGPCO, "CONTCP", String.class)))
					.join(FTPSET).on(F(FTPSET, "CDDITTA", String.class).eq(val(SettingsUtils.getSelectedFirm()))).where(where.and(F(FTPAF, "TPDOFM", String.class).ne(val("P"))))
					.asTable().as("FAT");
		else
			FTMOV = factory.select().from(FTPAF)
					.leftOuterJoin(TABDD)
					.on(F(TABDD, "K00001", String.class).eq(val("01DD").concat(F(FTPAF, "TDOCFM", String.class))))
					.join(CGPCO).on(F(CGPCO, "CONTCP", String.class).eq(F(FTPAF, "CIFAFMA", String.class)))
					.join(TABGI).on(F(TABGI, "XCODTB", String.class).eq(F(FTPAF, "GIVAFM", String.class)))
					.join(CGANA).on(F(CGANA, "CONTCA", String.class).eq(F(CGPCO, "CONTCP", String.class)))
					.join(FTPSET).on(F(FTPSET, "CDDITTA", String.class).eq(val(SettingsUtils.getSelectedFirm()))).where(where
							.and(coalesce(substring(F(TABDD, "F00002", String.class), 10, 1), F(FTPAF, "TDOCFM", String.class)).ne(val("P"))))
					.asTable()
					.as("FAT");

		// Follows the column each branch joins to CGPCO, so the customer list and the CDCFFM alias
		// report the same code.
		customerCode = FTESynchronization.isModaActive() ? F(FTMOV, "CDCFFM", String.class) : F(FTMOV, "CIFAFMA", String.class);

		// FAT also drops type P. MODA tests TPDOFM directly. The other branch uses the 10th
		// character of the CSTAB row keyed '01DD' plus TDOCFM, falling back to TDOCFM when no row
		// joins; for example, TDOCFM 'FA' looks up '01DDFA'.
		tables.put("FAT", FTMOV);

		calculated = new HashMap<String, Field<?>>();
		// FLCG is 0 when FLCGFM equals the empty string and 1 for any other value.
		calculated.put("FLCG", decode(F(FTMOV, "FLCGFM", String.class), "", 0, 1));
		calculated.put("CDCFFM", customerCode); // codice cliente esposto sempre come CDCFFM
		// Each name resolves against the FAT alias or the calculated CDCFFM.
		defaultOrder = new String[] { "FAT.GIVAFM", "FAT.NRFTFM", "CDCFFM" };
	}

	@Override
	protected SelectOrderByStep getProviderQuery(final SelectSelectStep select) {
		// The caller's select list is applied to FAT with no further conditions added here.
		return select.from(FTMOV);
	}

	@Override
	public void persist() {
		// this provider is read only
	}

	@Override
	protected boolean alreadyExists(SimpleRecord me) {
		// this provider is read only - always existing rows
		return true;
	}

	@Override
	public Stream<Record> getCustomerListForUpdateChannel() throws SQLException {

		// The fields refer to the columns of the FAT subquery, so each customer and
		// CSPEFM pair is returned once.
		final SelectSelectStep select = factory.selectDistinct(customerCode.as("CDCFFM"), field("CSPEFM"));
		// Reuses the provider query, so the distinct list is computed over the same filtered FAT
		// rows.
		Select<Record> records = (Select<Record>) this.getProviderQuery(select);
		// The connection is set on the shared factory just before fetching. The select is then
		// wrapped as a derived table, and its rows are returned as a stream.
		factory.setConnection(StatementFactory.getConnection());
		return factory.fetch(table(records)).stream();
	}
}
